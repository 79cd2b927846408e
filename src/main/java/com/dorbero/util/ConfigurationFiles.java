/*
 * Stores one text file in the app's private files directory, reading it back whole and replacing
 * it on write. The constructor first marks that file as just modified, then prunes old files whose
 * names contain ChatLog once the directory holds more than 54 files.
 */
package com.dorbero.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Comparator;

/*
 * ConfigurationFiles 将信息以文本形式存储在本地，并提供读取和覆盖写入。
 */

public class ConfigurationFiles {
	private Context context;
	String file_name;
	
	public ConfigurationFiles(Context cntext, String file_name){
		context = cntext;
		this.file_name = file_name;
		//存储地址
		File filedir = context.getFilesDir();
		File configfile = new File(filedir, file_name);
		long l = System.currentTimeMillis(); 
		configfile.setLastModified(l); 
		//文件数过多时删除最旧的聊天记录文件
		removeCache(filedir.toString());
	}
	
	/*
	 * read()，读取文件中的所有信息，文件内容以String形式上交
	 */
	public String read() {
		// Lines are joined without their line breaks, so text written as two lines reads back as
		// one; a missing file or any other exception gives null, and an empty file gives an empty
		// string.
		FileInputStream in = null;
		try {
			StringBuilder sb = new StringBuilder();
			in = context.openFileInput(file_name);
			BufferedReader bf = new BufferedReader(new InputStreamReader(in,
					"UTF-8"));
			String s = "";
			while ((s = bf.readLine()) != null) {
				sb.append(s);
			}
			return sb.toString();
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
	
	/*
	 * write()，实现文件中内容的覆盖，但是没有检查文件中是否有数据
	 */
	public void write(String info) {
		FileOutputStream out = null;
		OutputStreamWriter writer = null;
		try {
			// MODE_PRIVATE replaces any existing content.
			out = context.openFileOutput(file_name, Context.MODE_PRIVATE);
			writer = new OutputStreamWriter(out, "UTF-8");
			writer.write(info);
			writer.flush();
			writer.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null)
					writer.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	//按最后修改时间升序排列文件
	private class FileLastModifSort implements Comparator<File> {  
		@Override
		public int compare(File file1, File file2) {
			long l1 = file1.lastModified();
			long l2 = file2.lastModified();
			// Compares rather than subtracting, so no long difference is cast to int; older files
			// sort first.
			return l1>l2?1:(l1==l2?0:-1);
		}
		
	}
	
	private boolean removeCache(String dirPath) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		
		int addnum = 50;
		if (files == null) {  
			return true;  
		}  
		// Pruning starts only above 54 files: 60 files gives filenum 10, so the 10 oldest are
		// checked and those with ChatLog in the name deleted; 54 gives 4 and nothing is deleted.
		int filenum = files.length - addnum;
		if (filenum > 4) {
			Arrays.sort(files,new FileLastModifSort());
			for (int i = 0; i < filenum; i++) {  
				if (files[i].getName().contains("ChatLog")) {  
					files[i].delete();  
				}  
			}  
		}
		return true;
	}

}
