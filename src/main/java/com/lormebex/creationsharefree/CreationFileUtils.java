package com.lormebex.creationsharefree;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that has handles all the properties of on-device creations and file management of on-device creations.
 *
 */
public class CreationFileUtils {
	
	private static final String TAG = "CREATION SHARE";
	private static final String creationsDir = "creations";
	private static final String onDeviceCreationsFileName = "on_device.dat";
	private static final String onDeviceCreationsJSONKey = "creations";
	
	/**
	 * @param context Any context.
	 * @return The folder where on-device creations are stored.
	 */
	public static File getCreationsDir(Context context) {
		return context.getDir(creationsDir, Context.MODE_PRIVATE);
	}
	
	/**
	 * @param context Any context.
	 * @param key The keyID of the creation.
	 * @return The folder path where the given creation is located.
	 */
	public static String getCreationFolderPath(Context context, String key) {
		// The key is used as-is as a path segment, e.g. key "abc" gives "<creations dir>/abc".
		return getCreationsDir(context).getAbsolutePath() + "/" + key;
	}
	
	/**
	 * @param context Any context.
	 * @param creation The creation whose folder path is desired.
	 * @return The folder path where the given creation is located.
	 */
	public static String getCreationFolderPath(Context context, Creation creation) {
		if (creation == null) return null;
		return getCreationFolderPath(context, creation.getKey());
	}
	
	/**
	 * @param context Any context.
	 * @param key The keyID of the creation.
	 * @return The folder where the creation is located.
	 */
	public static File getCreationFolder(Context context, String key) {
		File folder = new File(getCreationFolderPath(context, key));
		
		// mkdir returns false when the folder already exists, so isDirectory lets an existing
		// folder through; null is returned only when there is neither.
		if (!folder.mkdir() && !folder.isDirectory()) {
			Log.e(TAG, "Could not make directory");
			folder = null;
		}
		
		return folder;
	}
	
	/**
	 * @param context Any context.
	 * @param creation The creation whose folder is desired.
	 * @return The folder where the creation is located.
	 */
	public static File getCreationFolder(Context context, Creation creation) {
		if (creation == null) return null;
		return getCreationFolder(context, creation.getKey());
	}

	
	/**
	 * @param context Any context.
	 * @param key The keyID of the creation.
	 * @return The zip file of the creation.
	 */
	public static File getCreationZip(Context context, String key) {
		// This creates the creation folder as a side effect; the zip path is "<creations
		// dir>/<key>/<key>.zip".
		File folder = getCreationFolder(context, key);
		File creationZip = null;
		
		if (folder == null) {
			Log.e(TAG, "Folder does not exist.");
		} else {
			String filePath = folder.getAbsolutePath() + "/" + key + ".zip";
			creationZip = new File(filePath);
		}
		
		return creationZip;
	}
	
	/**
	 * @param context Any context.
	 * @param creation The creation whose zip file is desired.
	 * @return The zip file of the creation.
	 */
	public static File getCreationZip(Context context, Creation creation) {
		if (creation == null) return null;
		return getCreationZip(context, creation.getKey());
	}
	
	/**
	 * @param context Any context.
	 * @param key The keyID of the creation.
	 * @return The temporary zip file of the creation.
	 */
	public static File getTempCreationZip(Context context, String key) {
		// The temporary zip sits directly in the creations dir, not inside the creation's folder,
		// so it never collides with the final zip of the same name.
		File folder = getCreationsDir(context);
		File creationZip = null;
		
		if (folder == null) {
			Log.e(TAG, "Folder does not exist.");
		} else {
			String filePath = folder.getAbsolutePath() + "/" + key + ".zip";
			creationZip = new File(filePath);
		}
		
		return creationZip;
	}
	
	/**
	 * @param context Any context.
	 * @param creation The creation whose zip file is desired.
	 * @return The temporary zip file of the creation.
	 */
	public static File getTempCreationZip(Context context, Creation creation) {
		if (creation == null) return null;
		return getTempCreationZip(context, creation.getKey());
	}
	
	/**
	 * @param context Any context.
	 * @param key The keyID of the creation.
	 * @return true if the creation's folder exists.
	 */
	public static boolean doesCreationFolderExist(Context context, String key) {
		// Unlike getCreationFolder, this only checks and never creates the folder.
		File folder = new File(getCreationFolderPath(context, key));
		return folder.isDirectory();
	}
	
	/**
	 * @param context Any context.
	 * @param creation The creation whose folder should be checked.
	 * @return true if the creation's folder exists.
	 */
	public static boolean doesCreationFolderExist(Context context, Creation creation) {
		if (creation == null) return false;
		return doesCreationFolderExist(context, creation.getKey());
	}
	
	/**
	 * @param context Any context.
	 * @param key The keyID of the creation whose folder should be deleted.
	 * @return true if the folder has deleted. 
	 */
	public static boolean deleteCreationFolder(Context context, String key) {
		File folder = new File(getCreationFolderPath(context, key));
		// A missing folder counts as already deleted.
		if (!folder.isDirectory()) return true;
		return deleteDir(folder);
	}
	
	/**
	 * @param context Any context.
	 * @param creation The creation whose folder is to be deleted.
	 * @return true if the folder has deleted. 
	 */
	public static boolean deleteCreationFolder(Context context, Creation creation) {
		// A null creation returns false, while a missing folder for a real key returns true.
		if (creation == null) return false;
		return deleteCreationFolder(context, creation.getKey());
	}
	
	/**
	 * @param context Any context.
	 * @param key The keyID of the creation whose zip should be checked.
	 * @return true if the passed-in creation's zip exists.
	 */
	public static boolean doesCreationZipExist(Context context, String key) {
		boolean doesExist = false;
		// The folder is checked first because getCreationZip would otherwise create an empty
		// folder for a creation that is not on the device.
		if (doesCreationFolderExist(context, key)) {
			File zip = getCreationZip(context, key);
			if (zip == null) Log.e(TAG, "Creation Zip is null.");
			else doesExist = zip.exists();
		}
		return doesExist;
	}
	
	/**
	 * @param context Any context.
	 * @param creation The creation whose zip should be checked.
	 * @return true if the passed-in creation's zip exists.
	 */
	public static boolean doesCreationZipExist(Context context, Creation creation) {
		if (creation == null) return false;
		return doesCreationZipExist(context, creation.getKey());
	}
	
	/**
	 * Used to get the file path of a given on-device image.
	 * @param context Any context.
	 * @param key The keyID of the creation that the image belongs to.
	 * @param type "image" or "thumb" to indicate if the thumbnail or full image is desired.
	 * @param number The number of the image desired.
	 * @return The image path on the device. Null if the image doesn't exist on this device.
	 */
	public static String getCreationImagePath(Context context, String key, String type, int number) {
		if (!doesCreationFolderExist(context, key)) return null;
		
		String path = null;
		
		// A type other than "image" or "thumb" leaves path null; a null type throws from the
		// String switch.
		switch(type) {
		case Creation.IMAGE_NORMAL:
			// For example, key "abc", number 2 gives ".../abc/image2.png".
			path = getCreationFolderPath(context, key) + "/image" + number + ".png";
			break;
		case Creation.IMAGE_THUMBNAIL:
			
			path = getCreationFolderPath(context, key) + "/thumb" + number + ".png";
			break;
		}
		
		if (path != null) {
			File file = new File(path);
			// A path is returned only when the file exists on disk.
			if (!file.exists()) {
				path = null;
			}
		}
		
		return path;
	}
	
	/**
	 * @param context Any context.
	 * @return The file which holds all on-device creation data.
	 */
	public static File getOnDeviceCreationsFile(Context context) {
		File folder = getCreationsDir(context);
		File onDeviceCreations = null;
		
		if (folder == null) {
			Log.e(TAG, "Folder does not exist.");
		} else {
			String filePath = folder.getAbsolutePath() + "/" + onDeviceCreationsFileName;
			onDeviceCreations = new File(filePath);
		}
		
		return onDeviceCreations;
	}
	
	/**
	 * @param context Any context.
	 * @return The file which holds all on-device creation data (as a JSONObject).
	 */
	public static JSONObject getOnDeviceCreationsJObject(Context context) {
		File file = getOnDeviceCreationsFile(context);
		JSONObject jObject = null;
		if (file == null) {
			Log.e(TAG, "File is null.");
		} else if (!file.exists()) {
			// A missing file is created empty and treated as an empty object, so callers get a
			// non-null result on first use.
			try {
				file.createNewFile();
				jObject = new JSONObject();
			} catch (IOException e) {
				Log.e(TAG, "Error creating onDeviceCreations file.");
				e.printStackTrace();
			}
		} else {
			String contents = "";
			try {
				contents = convertStreamToString(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				Log.e(TAG, "onDeviceCreations file not found.");
				e.printStackTrace();
				// Read failures return null, as do parse failures below, so null means the file
				// could not be used, not that it is empty.
				return null;
			} catch (Exception e) {
				Log.e(TAG, "Error reading onDeviceCreations file.");
				e.printStackTrace();
				return null;
			}
			
			// Only a zero-length file counts as empty; convertStreamToString adds a newline per
			// line, so a file holding only whitespace is handed to the parser and gives null.
			if (contents.equals("")) {
				jObject = new JSONObject();
			} else {
				try {
					jObject = new JSONObject(contents);
				} catch (JSONException e) {
					Log.e(TAG, "Error convering onDeviceCreations file to a JSONObject.");
					e.printStackTrace();
				}
			}
		}

		return jObject;
	}
	
	/**
	 * @param context Any context.
	 * @return A list of on-device creations.
	 */
	public static ArrayList<Creation> getOnDeviceCreations(Context context) {
		JSONObject jObject = getOnDeviceCreationsJObject(context);
		if (jObject == null) {
			Log.e(TAG, "JSONObject jObject is null.");
			return null;
		}
		
		// A missing "creations" array gives an empty list; null is returned only when the file
		// itself could not be read or parsed.
		JSONArray jArray = jObject.optJSONArray(onDeviceCreationsJSONKey);
		if (jArray == null) {
			Log.e(TAG, "JSONArray jArray is null.");
			return new ArrayList<Creation>();
		}
		
		ArrayList<Creation> creations = new ArrayList<Creation>();
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject jCreation = jArray.optJSONObject(i);
			// Entries that are not JSON objects are skipped.
			if (jCreation != null) {
				Creation creation = new Creation(jCreation);
				creations.add(creation);
			}
		}
		
		return creations;
	}
	
	/**
	 * @param context Any context.
	 * @param onDeviceCreationsJObject The JSONOBject of all on device creations.
	 * @return true if the information was successfully saved to the file.
	 */
	public static boolean saveOnDeviceCreations(Context context, JSONObject onDeviceCreationsJObject) {
		File file = getOnDeviceCreationsFile(context);
		if (file == null) {
			Log.e(TAG, "File is null.");
			return false;
		} else if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Error creating onDeviceCreations file.");
				e.printStackTrace();
				return false;
			}
		}

		String json = onDeviceCreationsJObject.toString();
		try {
			// FileOutputStream truncates the file, so the whole list is rewritten each time, never
			// appended.
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(json.getBytes());
				fos.flush();
			}
			return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "onDeviceCreations file not found.");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "Error writing to onDeviceCreations file.");
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * @param context Any context.
	 * @param onDeviceCreations The list of on-device creations.
	 * @return true if the information was successfully saved to the file.
	 */
	public static boolean saveOnDeviceCreations(Context context, ArrayList<Creation> onDeviceCreations) {
		// The list is wrapped under the same key getOnDeviceCreations reads back.
		JSONObject jObject = new JSONObject();
		JSONArray jArray = new JSONArray();
		for (Creation creation : onDeviceCreations) {
			jArray.put(creation.toJSON());
		}
		
		try {
			jObject.put(onDeviceCreationsJSONKey, jArray);
			return saveOnDeviceCreations(context, jObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static String convertStreamToString(InputStream is) throws Exception {
	    StringBuilder sb = new StringBuilder();
	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
	      String line = null;
	      while ((line = reader.readLine()) != null) {
	        // Every line, the last included, gets a trailing "\n", so line endings come out as "\n".
	        sb.append(line).append("\n");
	      }
	    }
	    return sb.toString();
	  }
	
	public static void listOnDeviceCreationFiles(Context context) {
		list(getCreationsDir(context), 0);
	}
	
	/**
	 * Logs the tree depth-first, indenting 4 more spaces per level; listFiles returns null for
	 * plain files, which ends the recursion.
	 */
	public static void list(File file, int indent) {
		String padding = "";
		for (int i = 0; i < indent; i++) padding += " ";
		Log.d(TAG, padding + file.getName());
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				list(f, indent + 4);
			}
		}
	}
	
	/**
	 * @param dir The directory to delete.
	 * @return true if the directory was deleted.
	 */
    public static boolean deleteDir(File dir) {
        // Children are deleted before their parent because delete fails on a non-empty directory;
        // the first failure stops the walk and leaves the rest in place.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

}
