package me.lanlalin.ppme.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class FileUtils
{
	public static void writeText(final CharSequence txt, final File file)
	{
		PrintStream ps = null;
		try
		{
			final File parent = file.getParentFile();
			if (parent != null && !parent.exists())
			{
				parent.mkdirs();
			}
			ps = new PrintStream(file);
			ps.print(txt);
			ps.flush();
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				ps.close();
			}
			catch (Exception e2)
			{
			}
		}
	}

	public static boolean deleteFile(final File file)
	{
		return (file == null) || file.delete();
	}

	public static boolean copyFile(final File src, final File dst)
	{
		boolean ret = false;
		InputStream is = null;
		OutputStream os = null;
		try
		{
			final File parent = dst.getParentFile();
			if (parent != null && !parent.exists())
			{
				parent.mkdirs();
			}
			is = new FileInputStream(src);
			os = new FileOutputStream(dst);
			final byte[] buffer = new byte[1024];
			while (true)
			{
				final int len = is.read(buffer);
				if (len == -1)
				{
					break;
				}
				os.write(buffer, 0, len);
			}
			os.flush();
			ret = true;
		}
		catch (Exception e)
		{
			ret = false;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception er)
				{
				}
			}
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception er)
				{
				}
			}
		}
		return ret;
	}

	public static boolean moveFile(final File src, final File dst)
	{
		return copyFile(src, dst) && deleteFile(src);
	}
}
