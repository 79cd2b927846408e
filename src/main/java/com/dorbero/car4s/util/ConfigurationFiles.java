/*
 * Stores and reads one string as UTF-8 text in a private app file named by file_name.
 */
package com.dorbero.car4s.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class ConfigurationFiles {

	private Context context;
	String file_name;
	public ConfigurationFiles(Context context,String file_name) {
		super();
		this.context = context;
		this.file_name=file_name;
	}
	
	/**
	 * Returns the whole file content, or null when opening or reading fails, including when the
	 * file does not exist yet.
	 */
	public String read() {
		try (FileInputStream in = context.openFileInput(file_name)) {
			// The reader decodes across chunk boundaries, so a multi-byte character stays whole.
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			char[] buffer = new char[1024];
			int hasRead = 0;
			StringBuilder sb = new StringBuilder("");
			while ((hasRead = reader.read(buffer)) > 0) {
				sb.append(buffer, 0, hasRead);
			}
			return sb.toString();

		} catch (Exception e){
			
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces the file's content, and println adds the line separator, so after write("abc") read
	 * returns "abc" followed by that separator. Failures are only printed.
	 */
	public void write(String str) {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(file_name,Context.MODE_PRIVATE);
			PrintStream ps = new PrintStream(fos, false, "UTF-8");
			ps.println(str);
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
