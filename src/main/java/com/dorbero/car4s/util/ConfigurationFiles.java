package com.dorbero.car4s.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Reads and writes a whole text file in the app's private storage as UTF-8.
 */
public class ConfigurationFiles {

	private Context context;
	String file_name;
	public ConfigurationFiles(Context context,String file_name) {
		super();
		this.context = context;
		this.file_name=file_name;
	}
	
	public String read() {
		try {
			FileInputStream in = context.openFileInput(file_name);
			byte[] buffer = new byte[1024];
			int hasRead = 0;
			StringBuilder sb = new StringBuilder("");
			// Decoding each 1024-byte chunk separately can split a multi-byte UTF-8 character
			// across two chunks and garble it.
			while ((hasRead = in.read(buffer)) > 0) {
				sb.append(new String(buffer, 0, hasRead, "UTF-8"));
			}
			return sb.toString();

		} catch (Exception e){
			
			e.printStackTrace();
			// Any failure, including a missing file, returns null rather than an empty string.
			return null;
		}
	}

	public void write(String str) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces the file's contents on every write.
			fos = context.openFileOutput(file_name,Context.MODE_PRIVATE);
			PrintStream ps = new PrintStream(fos, false, "UTF-8");
			// println appends a line separator, so read() returns the stored text with a trailing
			// newline.
			ps.println(str);
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
