/*
 * Runs one world-editing operation on a world database directory in the background, and shows
 * progress in a notification or in a progress dialog the caller supplies. Each public action
 * method stores its arguments in fields, records the action code and calls execute, so one
 * instance carries out exactly one action. doInBackground first opens the world to check that it
 * is available. It then applies the edit through EditMap to a working directory from TempDb and
 * swaps directories by renaming: the original goes to a backup path and the edited copy takes the
 * world path. onPostExecute turns the result code into a toast and passes it to the listener,
 * while Progress lets EditMap publish progress on the task.
 */
package com.cydazo.leveldblib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The task's Integer result is one of the codes below: negative values are failures, and values
 * from zero up are successes.
 */
public class EditMapAsync extends AsyncTask<Integer, Integer, Integer> {
	
	 ProgressDialog dialog;
	 
	private Context context;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	private Progress progress;
	/**
	 * Stays 1 unless the four-argument constructor is given a non-null builder, in which case the
	 * caller's id is used so the caller's own notification is updated.
	 */
	private int notificationId = 1;
	private AsyncTaskListener callback;
	private ProgressDialog progressDialog;
	
	//return values
	public static final int ERROR_GENERAL = -1;
	public static final int ERROR_IN_WORLD = -2;
	public static final int ERROR_GENERAL_1 = -3;
	public static final int ERROR_GENERAL_2 = -4;
	/**
	 * Success codes share their numbers with the action codes of the same name.
	 */
	public static final int SUCCESS_COPY = 0;
	public static final int SUCCESS_PASTE = 1;
	public static final int SUCCESS_DELETE = 2;
	public static final int SUCCESS_REPLACE = 3;
	public static final int SUCCESS_REPLACE_ALL = 4;
	public static final int SUCCESS_FILL = 5;
	public static final int SUCCESS_ROTATE = 6;
	public static final int SUCCESS_REPLICATE_UP = 7;
	public static final int SUCCESS_COPY_TO_FILE = 8;
	public static final int SUCCESS_PASTE_FROM_FILE = 9;
	public static final int SUCCESS_SET_FLAT_LAYERS = 10;
	public static final int SUCCESS_UNDO = 11;
	
	
	//actions
	public static final int ACTION_COPY = 0;
	public static final int ACTION_PASTE = 1;
	public static final int ACTION_DELETE = 2;
	public static final int ACTION_REPLACE = 3;
	public static final int ACTION_REPLACE_ALL = 4;
	public static final int ACTION_FILL = 5;
	public static final int ACTION_ROTATE = 6;
	public static final int ACTION_REPLICATE_UP = 7;
	public static final int ACTION_COPY_TO_FILE = 8;
	public static final int ACTION_PASTE_FROM_FILE = 9;
	public static final int ACTION_SET_FLAT_LAYERS = 10;
	public static final int ACTION_UNDO = 11;
	
	/**
	 * Holds -1 until one of the action methods sets it just before execute.
	 */
	private int action = -1;
	

	/**
	 * An empty undoDir means no undo copy is kept: the original world is then moved to the working
	 * directory's path plus "_" and deleted once the swap succeeds.
	 */
	private String dbDir = "", dbDir2 = "", undoDir = "";
	
	/**
	 * The two corners of the selection, passed unchanged to the EditMap call of the chosen action.
	 */
	private int x0 = 0 , y0 = 0, z0 = 0, x1 = 0, y1 = 0, z1 = 0;
	
	private int dx0 = 0 , dy0 = 0, dz0 = 0, dx1 = 0, dy1 = 0, dz1 = 0;
	
	/**
	 * Block A is the block written by fill, replace and replaceAll, and block B is the block that
	 * replace looks for.
	 */
	private int blockAId = -1;
	private int blockADamage = -1;
	private int blockBId = -1;
	private int blockBDamage = -1;
	private int angle = 0;
	private int rot = 0, dirFacing = 0;
	private int[] flatLayers = null;
	
	/**
	 * Passed as is to EditMap.paste and used only by ACTION_PASTE.
	 */
	private byte[][][][] clipboard;
	
	private boolean error = false;
	
	private int icon = R.drawable.mcpe_edit_icon;
	
	private File file;
	
	/**
	 * When either flag is true, setContentText leaves the text alone. When a dialog is supplied,
	 * no notification is shown at all.
	 */
	private boolean notificationSupplied = false;
	private boolean progressDialogSupplied = false;
	
	
	/**
	 * Builds a notification with no content intent and no listener, so the result is only shown as
	 * a toast.
	 */
	public EditMapAsync(Context context){
		
		this.context = context;
	
		mNotifyManager =
		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    mBuilder = new NotificationCompat.Builder(context);
		    mBuilder.setContentTitle("World Edit for MCPE");
		    mBuilder.setSmallIcon(icon);
		
		progress = new Progress(this);
	}
	
	
	public EditMapAsync(Context context, AsyncTaskListener callback){
		
		this.context = context;
		this.callback = callback;
	
		mNotifyManager =
		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    mBuilder = new NotificationCompat.Builder(context);
		    mBuilder.setContentTitle("World Edit for MCPE");
		    mBuilder.setSmallIcon(icon);
		    // The content intent wraps an empty Intent, so tapping the notification has no target
		    // activity.
		    mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
		
		progress = new Progress(this);
	}
	
	public EditMapAsync(Context context, AsyncTaskListener callback, ProgressDialog progressDialog){
		
		this.context = context;
		this.callback = callback;
		
		// With a dialog, neither mNotifyManager nor mBuilder is created. Every later use of them
		// is guarded by progressDialogSupplied for this reason.
		if (progressDialog != null){
			
			this.progressDialog = progressDialog;
			progressDialogSupplied = true;
			
		} else {
	
			mNotifyManager =
			        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			mBuilder = new NotificationCompat.Builder(context);
		    mBuilder.setContentTitle("World Edit for MCPE");
		    mBuilder.setSmallIcon(icon);
		    mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));     
			
		}
		
		progress = new Progress(this);
	}
	
	public EditMapAsync(Context context, AsyncTaskListener callback, NotificationCompat.Builder builder, int notificationId){
		
		this.context = context;
		this.callback = callback;
		
		mNotifyManager =
		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// A supplied builder keeps its own title, icon and text, and setContentText will not
		// overwrite it.
		if (builder == null){
		    mBuilder = new NotificationCompat.Builder(context);
		    mBuilder.setContentTitle("World Edit for MCPE");
		    mBuilder.setSmallIcon(icon);
		    mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
		} else {
			
			mBuilder = builder;
			this.notificationId = notificationId;
			notificationSupplied = true;
		}
		
		progress = new Progress(this);
	}
	
	/**
	 * Writes the selection to file. Only the working copy is opened for this, and the world
	 * directory is never replaced.
	 */
	public void copyToFile(
			String dbDir, 
			int x0,
			int y0,
			int z0,
			int x1,
			int y1, 
			int z1,
			File file
			){
				
		action = ACTION_COPY_TO_FILE;
		this.dbDir = dbDir;
		this.file = file;
		this.x0 = x0;
		this.y0 = y0;
		this.z0 = z0;
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
			
	    setContentText("Copying selection");
	    
		// The argument is ignored by doInBackground, which reads everything from fields. An
		// AsyncTask can run only once, so a second action needs a new instance.
		this.execute(0);
		
	}
	
	public void pasteFromFile(
			String dbDir, //destination dbDir
			int x0,
			int y0,
			int z0,
			int rot, //rotation of incoming schematic
			int dirFacing, //facing direction
			File file, //file containing schematic data
			String undoDir //directory for the undo copy
			){

				
		action = ACTION_PASTE_FROM_FILE;
		this.dbDir = dbDir;
		this.file = file;
		this.x0 = x0;
		this.y0 = y0;
		this.z0 = z0;
		this.dirFacing = dirFacing;
		this.rot = rot;
		this.undoDir = undoDir;
			
	    setContentText("Pasting Creation");
	    
		this.execute(0);
		
	}
	
	public void setFlatLayers(
			String dbDir,
			int[] flatLayers, //block ids of the flat layers
			String undoDir  //directory for the undo copy
			){
		
		// A null layer array returns without executing, so no progress, toast or callback follows.
		if (flatLayers != null){
			
			action = ACTION_SET_FLAT_LAYERS;
			this.dbDir = dbDir;
			this.flatLayers = flatLayers;
			this.undoDir = undoDir;
				
		    setContentText("Setting Flat Layers");
		    
			this.execute(0);
		} 
	}
	
	/**
	 * Puts the directory at undoDir back in place of the world. It is meant for an undoDir filled
	 * by an earlier paste or set-flat-layers call.
	 */
	public void undoPaste(
			String dbDir, 
			String undoDir  //directory holding the undo copy
			){
		
		action = ACTION_UNDO;
		this.dbDir = dbDir;
		this.undoDir = undoDir;
			
	    setContentText("Undoing Paste");
	    
		this.execute(0);
	}
	
	/**
	 * Fills the selection fields and starts the task.
	 */
	public void replicateUp(
			String dbDir, 
			int x0,
			int y0,
			int z0,
			int x1,
			int y1, 
			int z1
			){
		
		action = ACTION_REPLICATE_UP;
		this.dbDir = dbDir;
		this.x0 = x0;
		this.y0 = y0;
		this.z0 = z0;
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
		setContentText("Replicating selection");
		this.execute(0);
		
	}
	
	/**
	 * Fills the selection fields and angle, then starts the task.
	 */
	public void rotate(
			String dbDir, 
			int x0,
			int y0,
			int z0,
			int x1,
			int y1, 
			int z1,
			int angle
			){
		
		action = ACTION_ROTATE;
		this.dbDir = dbDir;
		this.x0 = x0;
		this.y0 = y0;
		this.z0 = z0;
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
		this.angle = angle;
		setContentText("Rotating selection");
		this.execute(0);
		
	}
	
	/**
	 * Fills the selection fields and block A, then starts the task.
	 */
	public void fill(
			String dbDir, 
			int x0,
			int y0,
			int z0,
			int x1,
			int y1, 
			int z1,
			int blockAId, //filling block id
			int blockADamage //filling block damage
			){
		
		action = ACTION_FILL;
		this.dbDir = dbDir;
		this.x0 = x0;
		this.y0 = y0;
		this.z0 = z0;
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
		this.blockAId = blockAId;
		this.blockADamage = blockADamage;
		setContentText("Filling selection");
		this.execute(0);
		
	}
	
	public void replaceAll(
			String dbDir, 
			int x0,
			int y0,
			int z0,
			int x1,
			int y1, 
			int z1,
			int blockAId, //replacing block id
			int blockADamage //replacing block damage
			){
		
		action = ACTION_REPLACE_ALL;
		this.dbDir = dbDir;
		this.x0 = x0;
		this.y0 = y0;
		this.z0 = z0;
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
		this.blockAId = blockAId;
		this.blockADamage = blockADamage;
		setContentText("Replacing in selection");
		this.execute(0);
		
	}
	
	public void replace(
			String dbDir, 
			int x0,
			int y0,
			int z0,
			int x1,
			int y1, 
			int z1,
			int blockAId, //replacing block id
			int blockADamage, //replacing block damage
			int blockBId, //replaced block id
			int blockBDamage // replaced block damage
			){
		
		action = ACTION_REPLACE;
		this.dbDir = dbDir;
		this.x0 = x0;
		this.y0 = y0;
		this.z0 = z0;
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
		this.blockAId = blockAId;
		this.blockADamage = blockADamage;
		this.blockBId = blockBId;
		this.blockBDamage = blockBDamage;
		setContentText("Replacing in selection");
		this.execute(0);
		
	}
	
	public void delete(
			String dbDir, 
			int x0,
			int y0,
			int z0,
			int x1,
			int y1, 
			int z1
			){
		
		action = ACTION_DELETE;
		this.dbDir = dbDir;
		this.x0 = x0;
		this.y0 = y0;
		this.z0 = z0;
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
		setContentText("Deleting selection");
		this.execute(0);
		
	}
	
	/**
	 * Fills the selection fields and clipboard, then starts the task.
	 */
	public void paste(
			String dbDir, 
			int x0,
			int y0,
			int z0,
			int x1,
			int y1, 
			int z1,
			byte[][][][] clipboard
			){
		
		action = ACTION_PASTE;
		this.dbDir = dbDir;
		this.x0 = x0;
		this.y0 = y0;
		this.z0 = z0;
		this.x1 = x1;
		this.y1 = y1;
		this.z1 = z1;
		this.clipboard = clipboard;
		setContentText("Pasting selection");
		this.execute(0);
		
	}
		
	
    @Override
    protected void onPreExecute() {
    	if (progressDialogSupplied){
    		// The dialog is put on a 0 to 1000 scale, which is the scale of the values
    		// onProgressUpdate receives. An indeterminate dialog is only shown.
    		if(!progressDialog.isIndeterminate()){
    	         progressDialog.setMax(1000);
	             progressDialog.setProgress(0);
    		}
	         progressDialog.show();
    	} else {
	        // Starts with an empty bar. onProgressUpdate later sets the maximum to 1000.
	        mBuilder.setProgress(100, 0, false);
	        mNotifyManager.notify(notificationId, mBuilder.build());
    	}
        super.onPreExecute();
    }
		
	@Override
	protected Integer doInBackground(Integer... editInts) {
		
		EditMap map;
		EditMap tempMap;
		TempDb tempDb;
		File dbDirNew;
		File worldDir = new File(this.dbDir);
		String tempDbDir;
		int resultCode;
		
		// Undo skips the working copy. It only checks that the world opens, then swaps
		// directories.
		if (action == ACTION_UNDO){
			map = new EditMap(this.dbDir, progress);
			// A world that cannot be opened gives ERROR_IN_WORLD, whose message asks the user to
			// leave the world.
			if (!map.getStatus()){
				resultCode = ERROR_IN_WORLD;
			} else {
				map.close();
				File dbUndo = new File(undoDir);
				if (!dbUndo.exists()){
					resultCode = ERROR_GENERAL;
				} else {
					// The current world is moved aside to dbDir plus "_temp". If that equals
					// undoDir, one more "_" is added so the undo copy is not overwritten, for
					// example dbDir "/w" with undoDir "/w_temp" gives "/w_temp_".
					String dirTemp = dbDir + "_temp";
					
					if (dirTemp.equals(undoDir)){
						dirTemp = dirTemp + "_";
					}
					
					dbDirNew = new File(dirTemp);
					
					// A leftover directory at that path is removed first so the rename below has a
					// free target.
					if (dbDirNew.exists()) {
						try {
							FileManager.delete(dbDirNew);
						} catch (IOException e) {
							return ERROR_GENERAL_2;
						}
					}
					
					if (worldDir.exists()){
						if (!worldDir.renameTo(dbDirNew)){
							return ERROR_GENERAL_2;
						}
					}
					
					// If the undo copy cannot take the world path, the world is renamed back from
					// dirTemp. After a successful undo the replaced world stays at dirTemp.
					if (!dbUndo.renameTo(worldDir)){
						dbDirNew.renameTo(worldDir);
						return ERROR_GENERAL_2;
					} else {
				    	new File(undoDir).delete();
				    }
				    
				    return SUCCESS_UNDO;
				}
			}
		} else {
		    // The world is opened only as a check and closed again before the working directory is
		    // created.
		    map = new EditMap(this.dbDir, progress);
		    	
		    if (!map.getStatus()){
		    	
		    	map.close();
		    	resultCode = ERROR_IN_WORLD;
		    	
		    } else {
		    	
		    	map.close();
		    	
		    	// tempDbDir is kept because the edited directory is later renamed to the world
		    	// path by this name.
		    	tempDb = new TempDb(this.dbDir);
		    	tempDbDir = tempDb.getNewDir();
		    	
		    	tempMap = new EditMap(tempDb.getNewDir(), progress);
		    	
		        // If the working copy cannot be opened, it is closed and destroyed before
		        // ERROR_IN_WORLD is returned.
		        if (!tempMap.getStatus()){
		        	
		        	tempMap.close();
		        	tempDb.destroy();
		        	
		            resultCode = ERROR_IN_WORLD;
		        } else {
		        	//---------------------------------------- ACTIONS ---------------------------------------
		        	
			    	int success_code = ERROR_GENERAL;
			    	
			    	// Every failing case closes tempMap before tempDb.destroy, so the database is
			    	// released before its files are removed. After a failure it returns at once
			    	// and skips the swap.
			    	switch (action){
	
			    		// Copy-to-file is the one case that returns from inside the switch. The
			    		// working directory is deleted directly and the world is never swapped.
			    		case ACTION_COPY_TO_FILE:
			    			Log.d("LEVELDBLIB", "doInBackground 5");
						    if (tempMap.copyToFile(x0, y0, z0, x1, y1, z1, file)){
						        success_code = SUCCESS_COPY_TO_FILE;
						    	tempMap.close();
						    	try {
									FileManager.delete(new File(tempDbDir));
								} catch (IOException e) {
									e.printStackTrace();
									return ERROR_GENERAL_2;
								}
						    	//only a copy was made, the world itself is left untouched
						    	return success_code;
						    } else {
						    	
						    	tempMap.close();
						    	tempDb.destroy();
						    	return ERROR_GENERAL;
						    	
						    }
				    	
			    		case ACTION_PASTE_FROM_FILE:
						    if (tempMap.pasteFromFile(x0, y0, z0, rot, dirFacing, file)){
						        success_code = SUCCESS_PASTE_FROM_FILE;
						    } else {
						    	tempMap.close();
						    	tempDb.destroy();
						    	return ERROR_GENERAL;
						    }
				    	break;	
			    	
			    		case ACTION_SET_FLAT_LAYERS:
						    if (tempMap.setFlatLayers(flatLayers)){
						        success_code = SUCCESS_SET_FLAT_LAYERS;
						    } else {
						    	tempMap.close();
						    	tempDb.destroy();
						    	return ERROR_GENERAL;
						    }
				    	break;	
			    	
		    			case ACTION_REPLICATE_UP:
						    if (tempMap.replicateUp(x0, y0, z0, x1, y1, z1)){
						        success_code = SUCCESS_REPLICATE_UP;
						    } else {
						    	tempMap.close();
						    	tempDb.destroy();
						    	return ERROR_GENERAL;
						    }
		    			break;
		    			
		    			case ACTION_ROTATE:
						    if (tempMap.rotateSelection(x0, y0, z0, x1, y1, z1, angle)){
						        success_code = SUCCESS_ROTATE;
						    } else {
						    	tempMap.close();
						    	tempDb.destroy();
						    	return ERROR_GENERAL;
						    }
		    			break;
		    			
		    			case ACTION_FILL:
						    if (tempMap.fillSelection(x0, y0, z0, x1, y1, z1, blockAId, blockADamage)){
						        success_code = SUCCESS_FILL;
						    } else {
						    	tempMap.close();
						    	tempDb.destroy();
						    	return ERROR_GENERAL;
						    }
		    			break;
			    	
			    		case ACTION_REPLACE_ALL:
						    if (tempMap.replaceAll(x0, y0, z0, x1, y1, z1, blockAId, blockADamage)){
						        success_code = SUCCESS_REPLACE_ALL;
						    } else {
						    	tempMap.close();
						    	tempDb.destroy();
						    	return ERROR_GENERAL;
						    }
			    		break;
			    	
			    		case ACTION_REPLACE:
						    if (tempMap.replace(x0, y0, z0, x1, y1, z1, blockAId, blockADamage, blockBId, blockBDamage)){
						        success_code = SUCCESS_REPLACE;
						    } else {
						    	tempMap.close();
						    	tempDb.destroy();
						    	return ERROR_GENERAL;
						    }
			    		break;
			    	
			    		case ACTION_DELETE:
						    if (tempMap.delete(x0, y0, z0, x1, y1, z1)){
						        success_code = SUCCESS_DELETE;
						    } else {
						    	tempMap.close();
						    	tempDb.destroy();
						    	return ERROR_GENERAL;
						    }
			    		break;
			    	
			    		case ACTION_PASTE:
						    if (tempMap.paste(x0, y0, z0, x1, y1, z1, clipboard)){
						        success_code = SUCCESS_PASTE;
						    } else {
						    	tempMap.close();
						    	tempDb.destroy();
						    	return ERROR_GENERAL;
						    }
			    		break;
			    	}
	
			    	// The edited copy must be closed before its directory is renamed below.
			    	tempMap.close();
					
			        //Check the original world can still be opened before swapping it with the edited copy
			    	tempMap = new EditMap(this.dbDir, progress);
			    	
			    	if (!tempMap.getStatus()){
			            tempDb.destroy();
			            resultCode = ERROR_IN_WORLD;
			    	} else {
			    		
			    		tempMap.close();
			    		
				    	// From here on, the original world is renamed to backupDir and the edited
				    	// copy is renamed into its place.
				    	File originalDir = new File(this.dbDir);
				    	
				    	File backupDir;
				    	
				    	// Without an undo directory, the backup goes next to the working directory
				    	// with a "_" suffix and is removed after success.
				    	if (this.undoDir.equals("")) {
				    		backupDir = new File(tempDbDir + "_");
				    	} else {
				    		backupDir = new File(this.undoDir);
				    	}
			
				    	// An old backup is deleted first so the rename has a free target. If that
				    	// fails, the world is left as it was.
				    	if (backupDir.exists()) {
							try {
								FileManager.delete(backupDir);
							} catch (IOException e) {
								tempDb.destroy();
								return ERROR_GENERAL_2;
							}
						}
				    	
					    
					    // The original is only renamed away if the edited copy can follow. If the
					    // original cannot be moved, the edited copy is discarded and
					    // ERROR_GENERAL_2 is returned.
					    if (originalDir.renameTo(backupDir)){
					    	File editedDir = new File(tempDbDir);
					        if (editedDir.renameTo(new File(dbDir))){
					        	
					        	// With an undoDir, the original stays there so undoPaste can
					        	// restore it.
					        	if (this.undoDir.equals("")) {
					        		//remove the temporary backup of the original world
				        				
				        			File tempBackupDir = new File(tempDbDir + "_");
			        				
				        			if (tempBackupDir.exists()) {
										try {
											FileManager.delete(tempBackupDir);
										} catch (IOException e) {
											// The edit is already in place at this point, but
											// failing to remove the backup still reports
											// ERROR_GENERAL_2.
											return ERROR_GENERAL_2;
										}
									}
					        		
					        	}
			        			
					            resultCode = success_code;
					        } else {
					            // The edited copy could not take the original's place, so the
					            // backup is moved back to the world path.
					            backupDir.renameTo(new File(dbDir));
					            // The backup has been renamed back to the world path, and the
					            // working directory is then destroyed, so the world keeps its old
					            // contents.
					            tempDb.destroy();
					            resultCode = ERROR_GENERAL_1;
					        }
					        
					    } else {
					        tempDb.destroy();
					        resultCode = ERROR_GENERAL_2;
					    }
			        }
		        }
		    }
		}
		
		
	    return resultCode;
	}
	
    @Override
    protected void onProgressUpdate(Integer... progress) {
    	// Values come from Progress.publish on a 0 to 1000 scale. A determinate dialog takes them
    	// directly, and the notification bar is set to the same maximum.
    	if (progressDialogSupplied){
    		if(!progressDialog.isIndeterminate()){
    			progressDialog.setProgress(progress[0]);
    		}
    	} else {
	        mBuilder.setProgress(1000, progress[0], false);
	        mNotifyManager.notify(notificationId, mBuilder.build());
    	}
    }
    
    /**
     * Shows the text in the task's own notification; a supplied notification or progress dialog
     * keeps its own.
     */
    private void setContentText(String text){
	    if (!notificationSupplied && !progressDialogSupplied){
	        mBuilder.setContentText(text);
	    }
    }
    
    @Override
    protected void onPostExecute(Integer result) {
    	
    	String msg = "";
    	
	    // Has effect only for a task-built notification. The text is included by the notify call
	    // below.
	    setContentText("Edit world complete");
	    if (progressDialogSupplied){
	    	progressDialog.dismiss();
	    } else {
	        // A zero maximum and zero progress remove the bar from the notification.
	        mBuilder.setProgress(0,0,false);
	        mNotifyManager.notify(notificationId, mBuilder.build());
	    }
	    
	    // SUCCESS_SET_FLAT_LAYERS, SUCCESS_COPY_TO_FILE aside, has no case here: that result
	    // leaves msg empty, so no toast is shown, but the listener still gets the code.
	    switch (result){
	    	case SUCCESS_COPY:
	    		msg = "---   Finished Copying   ---";
    		break;
	    	case SUCCESS_COPY_TO_FILE:
	    		msg = "---   Finished Selecting Your Creation   ---";
   		    break;
    		case SUCCESS_DELETE:
    			msg = "---   Finished Deleting Selection   ---";
    		break;
    		case SUCCESS_PASTE:
    			msg = "---   Finished Pasting   ---";
    		break;
    		case SUCCESS_PASTE_FROM_FILE:
    			msg = "---   Finished Pasting   ---";
    		break;
    		case SUCCESS_REPLACE:
    			msg = "---   Finished Replacement   ---";
    		break;
    		case SUCCESS_REPLACE_ALL:
    			msg = "---   Finished Replacement   ---";
    		break;
    		case SUCCESS_FILL:
    			msg = "---   Finished Filling Selection   ---";
    		break;
    		case SUCCESS_ROTATE:
    			msg = "---   Finished Rotating Selection   ---";
    		break;
    		case SUCCESS_REPLICATE_UP:
    			msg = "---   Finished Replicating   ---";
    		break;
    		case SUCCESS_UNDO:
    			msg = "---   Finished Undoing   ---";
    		break;
	    	case ERROR_GENERAL_1:
    			msg = "An error occured while editing! [Error Code 101]";
	    	break;
    		case ERROR_GENERAL_2:
	    		msg = "An error occured while editing! [Error Code 102]";
			break;
    		case ERROR_GENERAL:
     			msg = "An error occured while editing! [Error Code 100]";
    		break;
    	    case ERROR_IN_WORLD:
    	        msg = "You must be outside of the world in order to edit!";
    	    break;
	    }
	    
	    // Toasts are shown only when no progress dialog was supplied. With a dialog, the caller
	    // learns the outcome only through the callback.
	    if (!msg.equals("") && !progressDialogSupplied){
	    	     
	    	createToast(msg);
	    	
	    }
	    
	    if(callback != null){
	        callback.onTaskComplete(result); //report the result to the listener
	    }
	    
    	super.onPostExecute(result);
    }


    /**
     * Uses the stored context and a long toast duration.
     */
    public void createToast(String text){
	    Context context = this.context;
	    int duration = Toast.LENGTH_LONG;

	    Toast toast = Toast.makeText(context, text, duration);
	    toast.show();   
    }
    
    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, which leaves the
     * rest in place and returns false. A plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }
    
    /**
     * AsyncTask.publishProgress is protected, so EditMap is handed this wrapper to report progress
     * on the task that created it.
     */
    public class Progress {
    	
    	private EditMapAsync async;
    	
    	public Progress(EditMapAsync async){
    		this.async = async;
    	}
    	
    	public void publish(int val){
    		// The value should be on the 0 to 1000 scale that onPreExecute and onProgressUpdate
    		// use.
    		async.publishProgress(val);
    	}
    }

	
}
