/*
 * Runs a selection workflow from a single notification whose buttons send broadcasts that the
 * inner MyReceiver turns into DbInterface calls: mark a start point, mark an end point in the same
 * world, copy the selection to a zip file, then hand the zip path and dimensions to the
 * EditorListener. The selectCreationStatus field (NONE, STARTED, ENDED, COPYING, COPIED) decides
 * the text and buttons each time the notification is rebuilt. The copy runs asynchronously, and
 * onTaskComplete moves the status to COPIED or back to ENDED. createSelectCreationNotification
 * must be called first, because it creates dbInterface and registers the receiver that the
 * handlers depend on. destroy, or the user dismissing the notification, unregisters the receiver
 * again.
 */
package com.lormebex.creationsharefree;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.cydazo.leveldblib.DbInterface;
import com.cydazo.leveldblib.EditMapAsync;

import java.io.File;

public class EditorNotification implements com.cydazo.leveldblib.AsyncTaskListener {
	private static final String ACTION_START_SEL = "com.lormebex.creationshare.START_SEL";
	private static final String ACTION_END_SEL = "com.lormebex.creationshare.END_SEL";
	private static final String ACTION_PASTE = "com.lormebex.creationshare.PASTE";
	private static final String ACTION_START_OVER = "com.lormebex.creationshare.START_OVER";
	private static final String ACTION_USE_THIS = "com.lormebex.creationshare.USE_THIS";
	private static final String ACTION_SELECT = "com.lormebex.creationshare.SELECT";
	
	private static final String ACTION_NOTIFICATION_DELETED = "com.lormebex.creationshare.NOTIFICATION_DELETED";
	private static final String ACTION_NAME = "action";
	
	/**
	 * One ID is used for every post and cancel and is passed to dbInterface, so each update
	 * replaces the same notification instead of adding a new one.
	 */
	private static final int NOTIFICATION_ID = 1234;
	
	/**
	 * Each broadcast PendingIntent gets its own request code, and FLAG_UPDATE_CURRENT refreshes it
	 * on every rebuild.
	 */
	private static final int REQUEST_CODE_START_SEL = 1001;
	private static final int REQUEST_CODE_END_SEL = 1002;
	private static final int REQUEST_CODE_SELECT = 1003;
	private static final int REQUEST_CODE_START_OVER = 1004;
	private static final int REQUEST_CODE_USE_THIS = 1005;
	private static final int REQUEST_CODE_PASTE = 1006;
	private static final int REQUEST_CODE_NOTIFICATION_DELETED = 9999;
	
	private Notification notification;
	private NotificationCompat.Builder mBuilder;
	private Context context;
	
	private EditorListener listener;
	
	private PendingIntent openCreationSharePendingIntent;
	
	private boolean mReceiverRegistered = false;
	/**
	 * Set to true around a handler call in MyReceiver so that a second start, end or select press
	 * is ignored while one is being processed.
	 */
	private boolean working;
	
	/**
	 * Holds one of the SELECT_STATUS_* values and is written only by
	 * updateSelectCreationNotification(int).
	 */
	private int selectCreationStatus = 0;
	
	/**
	 * These are instance fields, but because they are final ints with constant initializers they
	 * are constant variables, which is what lets the switch statements use them as case labels.
	 */
	public final int SELECT_STATUS_NONE = 0;
	public final int SELECT_STATUS_STARTED = 1;
	public final int SELECT_STATUS_ENDED = 2;
	public final int SELECT_STATUS_COPYING = 3;
	public final int SELECT_STATUS_COPIED = 4;
	
	/**
	 * Both start as empty strings; the end world is compared with the start world so that a
	 * selection cannot span two worlds.
	 */
	private String startSelWorldDb = "";
	private String endSelWorldDb = "";
	
	/**
	 * Stays null, with zero dimensions, until an end selection passes the size check;
	 * ACTION_USE_THIS passes these values to the listener.
	 */
	private String creationZipPath = null;
	private int creationDimX = 0;
	private int creationDimY = 0;
	private int creationDimZ = 0;

	private DbInterface dbInterface;
	private BroadcastReceiver mReceiver;
	private NotificationManagerCompat notificationManager;
	
	private boolean minecraftOpened = false;
	
	public EditorNotification(Context context, EditorListener listener) {
		this.context = context;
		this.listener = listener;
		
		working = false;
		
		mReceiver = new MyReceiver();
		
		notificationManager = NotificationManagerCompat.from(context);
		
		// Clears any notification left under the same ID, for example by an earlier instance,
		// before a new one is posted.
		removeNotification();
	}
	
	public void createSelectCreationNotification() {
		// Unregistering first means a repeated call does not register the same receiver twice.
		unregisterReceiver();
		
		openMinecraft();
		
		// A new DbInterface is created on every call with this object as its listener, which is
		// how onTaskComplete receives the copy result.
		dbInterface = new DbInterface(context, this);
		dbInterface.setNotificationId(NOTIFICATION_ID);
		
		IntentFilter startSelIntentFilter = new IntentFilter(ACTION_START_SEL);
		IntentFilter endSelIntentFilter = new IntentFilter(ACTION_END_SEL);
		IntentFilter startOverIntentFilter = new IntentFilter(ACTION_START_OVER);
		IntentFilter useThisIntentFilter = new IntentFilter(ACTION_USE_THIS);
		IntentFilter selectIntentFilter = new IntentFilter(ACTION_SELECT);
		IntentFilter notificationDeletedIntentFilter = new IntentFilter(ACTION_NOTIFICATION_DELETED);
		
		context.registerReceiver(mReceiver, startSelIntentFilter);
		context.registerReceiver(mReceiver, endSelIntentFilter);
		context.registerReceiver(mReceiver, selectIntentFilter);
		context.registerReceiver(mReceiver, startOverIntentFilter);
		context.registerReceiver(mReceiver, useThisIntentFilter);
		context.registerReceiver(mReceiver, notificationDeletedIntentFilter);
		
		mReceiverRegistered = true;
		
		updateSelectCreationNotification(SELECT_STATUS_NONE);
	}
	
	private void updateSelectCreationNotification() {
		updateSelectCreationNotification(selectCreationStatus);
	}
	
	/**
	 * Rebuilds every PendingIntent and action on each call and then picks at most two buttons for
	 * the status; for example, ENDED shows "select" and "start over" with the ended text.
	 */
	private void updateSelectCreationNotification(int status) {
		selectCreationStatus = status;
		
		Intent startSelIntent = new Intent(ACTION_START_SEL);
		PendingIntent startSelPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_START_SEL, startSelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent endSelIntent = new Intent(ACTION_END_SEL);
		PendingIntent endSelPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_END_SEL, endSelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent selectIntent = new Intent(ACTION_SELECT);
		PendingIntent selectPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_SELECT, selectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent startOverIntent = new Intent(ACTION_START_OVER);
		PendingIntent startOverPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_START_OVER, startOverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent useThisIntent = new Intent(ACTION_USE_THIS);
		PendingIntent useThisPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_USE_THIS, useThisIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent notificationDeletedIntent = new Intent(ACTION_NOTIFICATION_DELETED);
		PendingIntent notificationDeletedPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_NOTIFICATION_DELETED, notificationDeletedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent openCreationShareIntent = new Intent(context, MainActivity.class);
		openCreationShareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Opens MainActivity with CLEAR_TOP|SINGLE_TOP so an existing instance is brought forward;
		// the intent is stored for openCreationShare.
		openCreationSharePendingIntent = PendingIntent.getActivity(context, 0, openCreationShareIntent, 0);
		
		NotificationCompat.Action action1 = null;
		NotificationCompat.Action action2 = null;
		
		NotificationCompat.Action startSelAction = new NotificationCompat.Action(R.drawable.ic_action_accept,
				context.getString(R.string.notif_copy_start_selection), startSelPendingIntent);
		
		NotificationCompat.Action endSelAction = new NotificationCompat.Action(R.drawable.ic_action_accept,
				context.getString(R.string.notif_copy_end_selection), endSelPendingIntent);
                
        NotificationCompat.Action selectAction = new NotificationCompat.Action(R.drawable.ic_action_accept,
                context.getString(R.string.notif_copy_select), selectPendingIntent);
        
        NotificationCompat.Action startOverAction = new NotificationCompat.Action(R.drawable.ic_action_accept,
        		context.getString(R.string.notif_copy_start_over), startOverPendingIntent);
        
		NotificationCompat.Action useThisAction = new NotificationCompat.Action(R.drawable.ic_action_accept,
				context.getString(R.string.notif_copy_use_this), useThisPendingIntent);
                
		String contentText = context.getString(R.string.notif_copy_text);
		
		// A status outside 0–4 leaves the generic notif_copy_text and adds no buttons.
		switch(selectCreationStatus) {
		case SELECT_STATUS_NONE: // none
			action1 = startSelAction;
			contentText = context.getString(R.string.notif_copy_status_none_text);
			break;
		case SELECT_STATUS_STARTED: // started
			action1 = endSelAction;
			action2 = startOverAction;
			contentText = context.getString(R.string.notif_copy_status_started_text);
			break;
		case SELECT_STATUS_ENDED:
			action1 = selectAction;
			action2 = startOverAction;
			
			contentText = context.getString(R.string.notif_copy_status_ended_text);
			break;
		// No buttons are shown while copying, so the user cannot press anything until
		// onTaskComplete posts the next state.
		case SELECT_STATUS_COPYING:
			action1 = null;
			action2 = null;
			
			contentText = context.getString(R.string.notif_copy_status_copying_text);
			break;
		case SELECT_STATUS_COPIED:
			action1 = useThisAction;
			action2 = startOverAction;
			
			contentText = context.getString(R.string.notif_copy_status_copied_text);
			break;
		}
		
		// PRIORITY_MAX is set, and the delete intent fires ACTION_NOTIFICATION_DELETED when the
		// user swipes the notification away, which unregisters the receiver.
		mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(context.getString(R.string.notif_copy_title))
			.setContentText(contentText)
			.setPriority(NotificationCompat.PRIORITY_MAX)
			.setDeleteIntent(notificationDeletedPendingIntent);
		
		if(action1 != null) {
			mBuilder.addAction(action1);
		}
		
		if(action2 != null) {
			mBuilder.addAction(action2);
		}
                
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        
        // Gives dbInterface the builder that was just posted, to go with the notification ID set
        // in createSelectCreationNotification.
        dbInterface.setNotificationBuilder(mBuilder);
	}
	
	/**
	 * The flag check is needed because Android throws IllegalArgumentException when a receiver
	 * that is not registered is unregistered.
	 */
	private void unregisterReceiver() {
		if(mReceiverRegistered) {
			context.unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
	}
	
    /**
     * A null launch intent means the package is not installed; the code handles that through the
     * NameNotFoundException branch, so the method returns false without starting anything.
     */
    public boolean openMinecraft() {
    	PackageManager packageManager = context.getPackageManager();
    	
    	try {
    		Intent i = packageManager.getLaunchIntentForPackage("com.mojang.minecraftpe");
    		
    		if (i == null) {
    			throw new PackageManager.NameNotFoundException();
    		}

    		i.addCategory(Intent.CATEGORY_LAUNCHER);
    		context.startActivity(i);
    		
    		minecraftOpened = true;
    	} catch (PackageManager.NameNotFoundException e) {
    		minecraftOpened = false;
    	}
    	
    	return minecraftOpened;
	}
    
	/**
	 * Returns false if no notification has been built yet, so the PendingIntent is still null, or
	 * if the PendingIntent has been cancelled.
	 */
	public boolean openCreationShare(Context context) {
		if(openCreationSharePendingIntent != null) {
			try {
				openCreationSharePendingIntent.send();
				return true;
			} catch (PendingIntent.CanceledException e) {
				
			}
		}
		
		return false;
	}
	
	/**
	 * Any existing selection is cleared and the latest world is re-read before the start world is
	 * recorded; the notification moves to STARTED only if dbInterface then reports status 1, and
	 * otherwise it stays as it is.
	 */
	public void onStartSelectionPressed() {
		if(dbInterface.getSelectionStatus() != 0) {
			dbInterface.clearSelection();
			dbInterface.updateLatestWorld();
		}
		
		startSelWorldDb = dbInterface.getLatestWorld();
		dbInterface.startSelection();
		
		if(dbInterface.getSelectionStatus() == 1) {
			updateSelectCreationNotification(SELECT_STATUS_STARTED);
		}
	}
	
	/**
	 * Does nothing unless a selection has been started. If the world has changed since the start,
	 * the start_and_end_in_same_world message is shown. A selection wider than 480 in X or Z is
	 * rejected and its end is cleared, leaving the status at STARTED: 500×10×20 is rejected, while
	 * 100×64×100 is stored.
	 */
	public void onEndSelectionPressed(Context context) {
		if (dbInterface.getSelectionStatus() != 0) {
			dbInterface.updateLatestWorld();
			endSelWorldDb = dbInterface.getLatestWorld();
			if (!endSelWorldDb.equals(startSelWorldDb)) {
				displayMessage(R.string.start_and_end_in_same_world);
			} else {
				dbInterface.clearEndSelection();
				dbInterface.endSelection();
				if (dbInterface.getSelectionStatus() == 2) {

					if (dbInterface.getDimX() > 480 || dbInterface.getDimZ() > 480) {
						Toast toast = Toast.makeText(context, R.string.toast_selection_too_large, Toast.LENGTH_LONG);
						toast.show();
						dbInterface.clearEndSelection();
					} else {
						creationDimX = dbInterface.getDimX();
						creationDimY = dbInterface.getDimY();
						creationDimZ = dbInterface.getDimZ();
						
						// The zip goes in the parent directory of the latest world's path.
						creationZipPath = new File(dbInterface.getLatestWorld()).getParent() + "/creation.zip";
						updateSelectCreationNotification(SELECT_STATUS_ENDED);
					}
				}
			}
		}
	}
	
	public void displayMessage(int messageId) {
		displayMessage(context.getString(messageId));
	}

	public void displayMessage(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Static variant that cancels the same ID when the caller has only a Context and no instance.
	 */
	public static void removeNotification(Context context) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	public void removeNotification() {
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	public void destroy(Context context) {
		removeNotification();
		
		unregisterReceiver();
		
		// ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade after the notification has
		// been removed.
		Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.sendBroadcast(it);
	}
	
	public void onNotificationDeleted() {
		unregisterReceiver();
	}
	
	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			switch(action) {
			case ACTION_START_SEL:
				if(!working) {
					working = true;
					onStartSelectionPressed();
					working = false;
				}
				break;
			case ACTION_END_SEL:
				if(!working) {
					working = true;
					onEndSelectionPressed(context);
					working = false;
				}
				break;
			case ACTION_PASTE:
				if(!working) {
					working = true;
					working = false;
				}
				break;
			case ACTION_START_OVER:
				// Only the notification is reset here; the DbInterface selection is cleared the
				// next time start is pressed, because onStartSelectionPressed clears it whenever
				// its status is not 0.
				updateSelectCreationNotification(SELECT_STATUS_NONE);
				break;
			case ACTION_SELECT:
				if(!working) {
					working = true;
					// COPYING is posted before the copy starts so the buttons disappear at once.
					updateSelectCreationNotification(SELECT_STATUS_COPYING);
					// Builds the same path as creationZipPath; the copy finishes later and reports
					// its result through onTaskComplete.
					dbInterface.copySelectionToFile(new File(dbInterface.getLatestWorld()).getParent() + "/creation.zip");
					working = false;
				}
				break;
			case ACTION_USE_THIS:
				// Brings MainActivity forward and then gives the listener the stored zip path and
				// dimensions.
				openCreationShare(context);
				if(listener != null) {
					listener.onSelectionCopied(getThis(), creationZipPath, creationDimX, creationDimY, creationDimZ);
				}
				break;
			case ACTION_NOTIFICATION_DELETED:
				onNotificationDeleted();
				break;
			}
		}
	}
	
	/**
	 * Lets the inner receiver pass the outer instance to the listener.
	 */
	public EditorNotification getThis() {
		return this;
	}

	@Override
	public void onTaskComplete(int result) {
		// Only SUCCESS_COPY_TO_FILE advances to SELECT_STATUS_COPIED; any other result goes back to
		// ENDED so the copy can be retried.
		if(result == EditMapAsync.SUCCESS_COPY_TO_FILE) {
			updateSelectCreationNotification(SELECT_STATUS_COPIED);
		} else {
			updateSelectCreationNotification(SELECT_STATUS_ENDED);
		}
	}
}
