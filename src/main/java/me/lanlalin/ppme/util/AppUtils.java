package me.lanlalin.ppme.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.regex.Pattern;

public class AppUtils
{
    
    /**安装apk包*/
	public static void installApk(Context context,File apkFile)
	{
		//安装应用程序
		if (apkFile != null && apkFile.exists()) {
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        intent.setDataAndType(Uri.fromFile(apkFile),
	                "application/vnd.android.package-archive");
	        context.startActivity(intent);
	    }
	}

	public static String randomString(int numberOfCharacters) {
		final Random r = new Random();
		final char[] Dight = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		final char[] Char = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
		final char[] CHAR = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
		final int LETTER_COUNT = Dight.length + Char.length + CHAR.length;
		final char[] ALL = new char[LETTER_COUNT];
		for (int i = 0; i < LETTER_COUNT; i++) {
			if (i < Dight.length) {
				ALL[i] = Dight[i];
			} else if (i - Dight.length < Char.length) {
				ALL[i] = Char[i - Dight.length];
			} else {
				ALL[i] = CHAR[i - Dight.length - Char.length];
			}
		}
		char[] MyStrings = new char[numberOfCharacters];
		for (int i = 0; i < numberOfCharacters; i++) {
			MyStrings[i] = ALL[Math.abs(r.nextInt()) % LETTER_COUNT];
		}
		return new String(MyStrings);
	}
	
	/** 验证字符串是否是数字 */
	public static boolean isDigits(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}
	
	/**下载文件*/
	public static boolean downloadFile(String urlStr, String fileName) {
		FileOutputStream oos = null;
		InputStream ins = null;
		try {
			
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			
			int fileLen = conn.getContentLength();
			
			ins = conn.getInputStream();
			
			File file = new File(fileName);
			oos = new FileOutputStream(file);
			
			byte[] buffer = new byte[1024];
			int downloadFileLen = 0,readLenth;
			
			while ((readLenth = (ins.read(buffer))) > 0) {
				downloadFileLen += readLenth;
				oos.write(buffer, 0, readLenth);
			}
			
			return true;
		} catch (MalformedURLException e) {
			
		} catch (IOException e) {
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e2) {
					
				}
			}
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e2) {
				}
			}
		}
		return false;
	}
	
	/** MD5快捷方法 */
	public static String md5Quietly(final String rawText) {
		try {
			return CryptoUtils.Digest.md5Hex(rawText);
		} catch (Exception e) {
		}
		return rawText;
	}
}
