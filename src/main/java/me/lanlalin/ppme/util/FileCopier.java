package me.lanlalin.ppme.util;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import me.lanlalin.ppme.ThisApplication;

public class FileCopier
{
    /**
     * 拷贝assets目录的文件到指定路径
     * @param filename 源文件名
     * @param path	目标路径
     * @return 是否拷贝成功
     */
    public static boolean copyAssetToFile(String filename, String path)
    {
    	boolean bRet=false;
    	InputStream in = null;
		OutputStream out = null;
		
	   try 
	   {	
  		  in = ThisApplication.getAssetManager().open(filename);
  		  out = new FileOutputStream(path);
  		  
  		  byte[] buffer = new byte[1024];
  		  int read = 0;
  		  while ((read = in.read(buffer)) > 0)
  		  {
  			  out.write(buffer, 0, read);
  		  }
  		  
  		  in.close();
  		  in = null;
  		  
  		  out.close();
  		  out = null;
  		
  		  bRet=true;
	    } 
	    catch (Exception e)
	    {
		   e.printStackTrace(); 
		   try
		   {
			   if (in != null)
			   {
				   in.close();
				   in = null;
			   }
			   
			   if (out != null)
			   {
				   out.close();
				   out = null;
			   }
		   }
		   catch (Exception e2) 
		   {
			  e2.printStackTrace();
		   }
	    }
	   
	   return bRet;
    }
}
