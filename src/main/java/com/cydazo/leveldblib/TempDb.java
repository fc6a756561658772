package com.cydazo.leveldblib;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * A working copy of a world's LevelDB directory, in a folder beside it (dbDir + "_tmp").
 */
public class TempDb {
	
	private File newDir;
	
	public TempDb(String dbDir){
		
		newDir = new File(new File(dbDir).getPath() + "_tmp");
		
		try {
			FileManager.delete(newDir);
			FileManager.copy(new File(dbDir), newDir);
		} catch (IOException e) {
			// the copy then fails to open, which its user reports
			Log.e("LEVELDBLIB", "Could not copy " + dbDir, e);
		}
	}
	
	public String getNewDir(){
		return newDir.getPath();
	}
	
	public void destroy(){
		try {
			FileManager.delete(newDir);
		} catch (IOException e) {
			Log.e("LEVELDBLIB", "Could not remove " + newDir, e);
		}
	}
}
