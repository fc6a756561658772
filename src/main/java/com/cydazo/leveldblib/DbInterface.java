package com.cydazo.leveldblib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.nbt.NbtUtils;
import org.iq80.leveldb.CompressionType;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import static org.iq80.leveldb.impl.Iq80DBFactory.factory;

/**
 * The app's handle on the most recently played Minecraft PE world: a selection marked at the player's
 * positions, and one EditMapAsync for each copy, paste or undo, reporting to the listener. The
 * constructor only keeps its arguments, so it may run before the context is ready.
 */
public class DbInterface {
	
	private Context context;
	private AsyncTaskListener listener;
	private NotificationCompat.Builder builder;
	private int notificationId = 1;
	private ProgressDialog progressDialog;
	
	/**
	 * The db path of the latest world; null until first needed, "" while none is found.
	 */
	private String latestWorld = null;
	private Toast lastToast;
	
	/**
	 * 0 no selection, 1 started, 2 ended.
	 */
	private int selectionStatus = 0;
	
	private int x0 = 0, y0 = 0, z0 = 0, x1 = 0, y1 = 0, z1 = 0;
	
	public DbInterface(Context context, AsyncTaskListener listener){
		this.context = context;
		this.listener = listener;
	}
	
	public void setNotificationId(int notificationId){
		this.notificationId = notificationId;
	}
	
	public void setNotificationBuilder(NotificationCompat.Builder builder){
		this.builder = builder;
	}
	
	public void setProgressDialog(ProgressDialog progressDialog){
		this.progressDialog = progressDialog;
	}
	
	public int getSelectionStatus(){
		return selectionStatus;
	}
	
	public void clearSelection(){
		selectionStatus = 0;
	}
	
	public void clearEndSelection(){
		if (selectionStatus == 2){
			selectionStatus = 1;
		}
	}
	
	/**
	 * Finds the world whose db (or folder, for an old world) was modified last.
	 */
	public void updateLatestWorld(){
		
		latestWorld = "";
		File newest = null;
		File[] worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds").listFiles();
		
		if (worlds != null){
			for (File world : worlds){
				if (world.isDirectory() && (newest == null || modified(world) > modified(newest))){
					newest = world;
				}
			}
		}
		
		if (newest == null){
			toast(context.getString(R.string.could_not_locate_world_files));
		} else if (!new File(newest, "db").isDirectory()){
			toast(context.getString(R.string.error_old_version));
		} else {
			latestWorld = new File(newest, "db").getPath();
		}
	}
	
	public String getLatestWorld(){
		if (latestWorld == null || latestWorld.equals("")){
			updateLatestWorld();
		}
		return latestWorld;
	}
	
	public void startSelection(){
		int[] position = position(R.string.selection_started_at);
		if (position != null){
			x0 = position[0];
			y0 = position[1];
			z0 = position[2];
			selectionStatus = 1;
		}
	}
	
	public void endSelection(){
		int[] position = position(R.string.selection_ended_at);
		if (position != null){
			x1 = position[0];
			y1 = position[1];
			z1 = position[2];
			selectionStatus = 2;
		}
	}
	
	public int getDimX(){
		return Math.abs(x1 - x0) + 1;
	}
	
	public int getDimY(){
		return Math.abs(y1 - y0) + 1;
	}
	
	public int getDimZ(){
		return Math.abs(z1 - z0) + 1;
	}
	
	public void copySelectionToFile(String zipPath){
		newTask().copyToFile(getLatestWorld(), x0, y0, z0, x1, y1, z1, new File(zipPath));
	}
	
	/**
	 * Pastes a creation file at the player's block, turned by dir (the direction chosen in the app)
	 * and by the player's facing; the world before the paste is kept for undoPaste().
	 */
	public void pasteFromFile(String zipPath, int dir){
		int[] position = position(0);
		if (position == null){
			if (listener != null){
				listener.onTaskComplete(EditMapAsync.ERROR_GENERAL);
			}
		} else {
			newTask().pasteFromFile(getLatestWorld(), position[0], position[1], position[2], dir, position[3], new File(zipPath), undoDir());
		}
	}
	
	public void undoPaste(){
		newTask().undoPaste(getLatestWorld(), undoDir());
	}
	
	private String undoDir(){
		return new File(getLatestWorld()).getPath() + "_undo";
	}
	
	private EditMapAsync newTask(){
		if (progressDialog != null){
			return new EditMapAsync(context, listener, progressDialog);
		} else if (builder != null){
			return new EditMapAsync(context, listener, builder, notificationId);
		}
		return new EditMapAsync(context, listener);
	}
	
	/**
	 * {x, y, z, facing} of the player's block, facing 0..3 from the yaw (0 south, 1 west, 2 north,
	 * 3 east); null when unknown. A messageId other than 0 tells the position (format args x, y, z).
	 */
	private int[] position(int messageId){
		float[] player = readPlayer();
		if (player == null){
			if (!getLatestWorld().equals("")){
				toast(context.getString(R.string.error_getting_position));
			}
			return null;
		}
		int[] position = {(int) Math.floor(player[0]), (int) Math.floor(player[1]), (int) Math.floor(player[2]),
				((int) Math.floor((player[3] + 45) / 90) % 4 + 4) % 4};
		if (messageId != 0){
			toast(context.getString(messageId, position[0], position[1], position[2]));
		}
		return position;
	}
	
	/**
	 * {x, y, z, yaw} of "~local_player", read from a copy of the db because a running game holds the
	 * db itself open; null when it cannot be read.
	 */
	private float[] readPlayer(){
		
		if (getLatestWorld().equals("")){
			return null;
		}
		
		TempDb tempDb = new TempDb(getLatestWorld());
		float[] player = null;
		
		try {
			DB db = factory.open(new File(tempDb.getNewDir()), new Options().createIfMissing(false).compressionType(CompressionType.NONE));
			try {
				NbtMap nbt = (NbtMap) NbtUtils.createReaderLE(new ByteArrayInputStream(db.get("~local_player".getBytes("UTF-8")))).readTag();
				List<Float> pos = nbt.getList("Pos", NbtType.FLOAT);
				List<Float> rotation = nbt.getList("Rotation", NbtType.FLOAT);
				player = new float[]{pos.get(0), pos.get(1), pos.get(2), rotation.get(0)};
			} finally {
				db.close();
			}
		} catch (Exception e) {
			player = null;
		}
		
		tempDb.destroy();
		return player;
	}
	
	private static long modified(File world){
		File db = new File(world, "db");
		return db.exists() ? db.lastModified() : world.lastModified();
	}
	
	/**
	 * Replaces the toast shown before, so a press that looks for a missing world more than once
	 * tells it once.
	 */
	private void toast(String text){
		if (lastToast != null){
			lastToast.cancel();
		}
		lastToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		lastToast.show();
	}
}
