package com.cydazo.leveldblib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {
	
	/**
	 * Removes a file or a directory tree. Throws when anything stays behind.
	 */
	public static void delete(File file) throws IOException {
		if (file.exists() && !EditMapAsync.deleteDir(file)){
			throw new IOException("Could not delete " + file);
		}
	}
	
	/**
	 * Copies a file or a directory tree to dest.
	 */
	public static void copy(File src, File dest) throws IOException {
		if (src.isDirectory()){
			if (!dest.isDirectory() && !dest.mkdirs()){
				throw new IOException("Could not create " + dest);
			}
			for (String name : src.list()){
				copy(new File(src, name), new File(dest, name));
			}
		} else {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dest);
				try {
					byte[] buffer = new byte[65536];
					int n;
					while ((n = in.read(buffer)) > 0){
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}
}
