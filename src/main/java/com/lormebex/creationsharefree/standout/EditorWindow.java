/*
 * Runs a floating window, through the StandOutWindow base, that walks the user through selecting a
 * region of a world and copying it to a zip file through DbInterface. A five-value status (none,
 * started, ended, copying, copied) drives the button labels, the message text and the notification
 * built for DbInterface. onClick advances that status through the start, end and copy handlers.
 * The copy runs as a DbInterface task whose outcome arrives in onTaskComplete, and a copied
 * selection is handed to MainActivity as a zip path plus dimensions. Button clicks and task
 * results share selectCreationStatus, and every transition goes through
 * updateSelectCreationWindow.
 */
package com.lormebex.creationsharefree.standout;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.creationsharefree.EditorListener;
import com.lormebex.creationsharefree.MainActivity;
import com.lormebex.creationsharefree.R;
import com.lormebex.creationsharefree.standout.constants.StandOutFlags;
import com.lormebex.creationsharefree.standout.ui.Window;
import com.cydazo.leveldblib.AsyncTaskListener;
import com.cydazo.leveldblib.DbInterface;
import com.cydazo.leveldblib.EditMapAsync;

import java.io.File;

public class EditorWindow extends StandOutWindow implements AsyncTaskListener, View.OnClickListener {
	private static final int NOTIFICATION_ID = 1234;
    
    
	/**
	 * Action strings for the broadcast filters that createSelectCreationNotification registers,
	 * each on the same receiver.
	 */
	private static final String ACTION_START_SEL = "com.lormebex.creationshare.START_SEL";
    private static final String ACTION_END_SEL = "com.lormebex.creationshare.END_SEL";
    private static final String ACTION_SELECT = "com.lormebex.creationshare.SELECT";
    private static final String ACTION_START_OVER = "com.lormebex.creationshare.START_OVER";
    private static final String ACTION_PASTE = "com.lormebex.creationshare.PASTE";
    private static final String ACTION_USE_THIS = "com.lormebex.creationshare.USE_THIS";
       
    private static final String ACTION_NOTIFICATION_DELETED = "com.lormebex.creationshare.NOTIFICATION_DELETED";
    
    
    public static final int SELECT_STATUS_NONE = 0;
    public static final int SELECT_STATUS_STARTED = 1;
    public static final int SELECT_STATUS_ENDED = 2;
    public static final int SELECT_STATUS_COPYING = 3;
    public static final int SELECT_STATUS_COPIED = 4;
    
    private static final String ACTION_NAME = "action";
    
	public EditorWindow getThis() { return this; }
	
	private NotificationCompat.Builder mBuilder;
	private Notification notification;
	private NotificationManagerCompat notificationManager;
	private EditorListener listener;
	private PendingIntent openCreationSharePendingIntent;
	private BroadcastReceiver mReceiver;
	private boolean mReceiverRegistered = false;
	
	private void updateSelectCreationWindow() {
		updateSelectCreationWindow(selectCreationStatus);
	}
	
	/**
	 * Central state change: it stores the status, then sets the labels and enables a button only
	 * when it has a label, so COPYING disables both buttons and NONE disables start over. Views
	 * are null-checked because this can run before createAndAttachView inflates them. A status
	 * outside the five constants leaves both buttons disabled and shows the generic copy text.
	 */
	private void updateSelectCreationWindow(int selectStatus) {
		selectCreationStatus = selectStatus;
		
		String buttonActionText = null;
		String buttonStartOverText = null;
		String startSelText = context.getString(R.string.editor_window_start_selection);
		String endSelText = context.getString(R.string.editor_window_end_selection);
		String selectText = context.getString(R.string.editor_window_select);
		String startOverText = context.getString(R.string.editor_window_start_over);
		String useThisText = context.getString(R.string.editor_window_use_this);
		String notificationText = context.getString(R.string.notif_copy_text);
		switch (selectCreationStatus) {
		case SELECT_STATUS_NONE:
			buttonActionText = startSelText;
			notificationText = context.getString(R.string.notif_copy_status_none_text);
			break;
		case SELECT_STATUS_STARTED:
			buttonActionText = endSelText;
			buttonStartOverText = startOverText;
			notificationText = context.getString(R.string.notif_copy_status_started_text);
			break;
		case SELECT_STATUS_ENDED:
			buttonActionText = selectText;
			buttonStartOverText = startOverText;
			notificationText = context.getString(R.string.notif_copy_status_ended_text);
			break;
		case SELECT_STATUS_COPYING:
			buttonActionText = null;
			buttonStartOverText = null;
			notificationText = context.getString(R.string.notif_copy_status_copying_text);
			break;
		case SELECT_STATUS_COPIED:
			buttonActionText = useThisText;
			buttonStartOverText = startOverText;
			notificationText = context.getString(R.string.notif_copy_status_copied_text);
			break;
		default:
			break;
		}
		if(buttonAction != null) {
			if(buttonActionText == null) {
				buttonAction.setText("");
				buttonAction.setEnabled(false);
			} else {
				buttonAction.setText(buttonActionText);
				buttonAction.setEnabled(true);
			}
		}
		if(buttonStartOver != null) {
			if(buttonStartOverText == null) {
				buttonStartOver.setText("");
				buttonStartOver.setEnabled(false);
			} else {
				buttonStartOver.setText(buttonStartOverText);
				buttonStartOver.setEnabled(true);
			}
		}
		if(textViewMessage != null ) {
			textViewMessage.setText(notificationText);
		}
		// A fresh builder is made on each call and handed to dbInterface, so the notification
		// DbInterface shows carries the current status text.
		mBuilder = new NotificationCompat.Builder(context)
	    .setSmallIcon(R.drawable.ic_launcher)
	    .setContentTitle(context.getString(R.string.notif_copy_title))
	    .setContentText(notificationText)
	    .setPriority(NotificationCompat.PRIORITY_MAX);
		dbInterface.setNotificationBuilder(mBuilder);
	}
	
	private Button buttonAction;
	private Button buttonStartOver;
	private TextView textViewMessage;
	
	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}
	@Override
	public int getAppIcon() {
		return android.R.drawable.ic_menu_close_clear_cancel;
	}
	
	/**
	 * The service itself serves as the context for strings, toasts, receivers and activity
	 * launches.
	 */
	private Context context = this;
	private int selectCreationStatus = SELECT_STATUS_NONE;

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.editor_window, frame, true);
		buttonAction = (Button) view.findViewById(R.id.buttonAction);
		buttonAction.setOnClickListener(this);
		buttonStartOver = (Button) view.findViewById(R.id.buttonStartOver);
		buttonStartOver.setOnClickListener(this);
		textViewMessage = (TextView) view.findViewById(R.id.textViewEditorMessage);
		updateSelectCreationWindow();
	}
	
	private String startSelWorldDb = "";
    private String endSelWorldDb = "";
	private String creationZipPath = null;
	private int creationDimX = 0;
	private int creationDimY = 0;
	private int creationDimZ = 0;
	private int screenWidth;
	private int screenHeight;
	
	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		// width is the longer side of the screen
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(displayMetrics);
	    screenWidth = displayMetrics.widthPixels;
	    screenHeight = displayMetrics.heightPixels;
	    int width;
	    if(screenWidth > screenHeight) {
	    	width = screenWidth;
	    } else {
	    	width = screenHeight;
	    }
		int height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		// Width is the longer screen side, so a 720 by 1280 display gives 1280 in either
		// orientation; height wraps the content.
		return new StandOutLayoutParams(id, width, height, Integer.MIN_VALUE, 0);
	}

	@Override
	public int getFlags(int id) {
		// Keeps the base flags and adds body dragging, while keeping the window from taking focus.
		return super.getFlags(id)
				| StandOutFlags.FLAG_BODY_MOVE_ENABLE
				| StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
	}

	@Override
	public String getPersistentNotificationMessage(int id) {
		return getString(R.string.editor_window_close_message);
	}
    
	@Override
    public Intent getPersistentNotificationIntent(int id) {
        // Tapping the persistent notification closes this window rather than opening anything.
        return StandOutWindow.getCloseIntent(this, EditorWindow.class, id);
    }
	
    private DbInterface dbInterface;
    
    public EditorWindow() {
    	// Passes this window as the listener, so onTaskComplete receives the results of tasks
    	// started on this interface.
    	dbInterface = new DbInterface(this, this);
    	dbInterface.setNotificationId(NOTIFICATION_ID);
    }
    
    /**
     * Launches the target app, then replaces dbInterface with a fresh one so no earlier selection
     * carries over. It registers the one receiver for all six actions and resets the window to
     * NONE; mReceiverRegistered records that registration.
     */
    public void createSelectCreationNotification() {
    	openMinecraft();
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
        
        updateSelectCreationWindow(SELECT_STATUS_NONE);
    	
    }
    
    private boolean minecraftOpened = false;
    
    public boolean openMinecraft() {
    
    	PackageManager packageManager = context.getPackageManager();
    	try {
    		Intent i = packageManager.getLaunchIntentForPackage("com.mojang.minecraftpe");
    		// A missing launch intent is handled like an unknown package, so the method returns
    		// false instead of starting anything.
    		if(i == null) {
    			throw new PackageManager.NameNotFoundException();
    		}
    		i.addCategory(Intent.CATEGORY_LAUNCHER);
    		context.startActivity(i);
    		minecraftOpened = true;
    	}
    	catch (PackageManager.NameNotFoundException e) {
    		minecraftOpened = false;
    	}
    	return minecraftOpened;
    }
    
    public boolean openCreationShare() {
    	Intent intent = new Intent(this, MainActivity.class);
    	// NEW_TASK is required to start an activity from a service; CLEAR_TOP with SINGLE_TOP
    	// reuses a running MainActivity instead of stacking a new one.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
    	        Intent.FLAG_ACTIVITY_CLEAR_TOP |
    	        Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	// creationZipPath stays null unless an end selection has passed the size checks, and the
    	// dimensions default to 0.
    	intent.putExtra("creationZipPath", creationZipPath);
    	intent.putExtra("creationDimX", creationDimX);
    	intent.putExtra("creationDimY", creationDimY);
    	intent.putExtra("creationDimZ", creationDimZ);
    	startActivity(intent);
    	return true;
    }
    
    public void onStartSelectionPressed() {
    	// A nonzero status means an earlier selection exists, so it is cleared and the latest
    	// world reloaded before the start world is recorded. This is also how start over, which
    	// only resets the window, gets its old selection discarded.
    	if(dbInterface.getSelectionStatus() != 0){
    		dbInterface.clearSelection();
    		dbInterface.updateLatestWorld();
    	}
    	
        startSelWorldDb = dbInterface.getLatestWorld();
    	
    	dbInterface.startSelection();
    	
    	// The window moves to STARTED only when DbInterface reports status 1; otherwise it stays
    	// at NONE.
    	if(dbInterface.getSelectionStatus() == 1) {
    		updateSelectCreationWindow(SELECT_STATUS_STARTED);
    	}
    }
    
    /**
     * The toasts use the context parameter, not the field; onClick passes this window.
     */
    public void onEndSelectionPressed(Context context) {
    	if(dbInterface.getSelectionStatus() != 0) {
            dbInterface.updateLatestWorld();
            endSelWorldDb = dbInterface.getLatestWorld();
        
            // The start and end must come from the same latest world path; otherwise a message is
            // shown and the status stays STARTED.
            if(!endSelWorldDb.equals(startSelWorldDb)) {

            	displayMessage(R.string.start_and_end_in_same_world);
            } else {
            	dbInterface.clearEndSelection();
            	
            	dbInterface.endSelection();
            	if(dbInterface.getSelectionStatus() == 2) {
        			// Selections wider than 480 on X or Z are rejected, for example 481 by 10 by
        			// 5, as is a single 1 by 1 by 1 block. Either case clears only the end point,
        			// so the user can pick it again. Y has no upper bound here.
        			if(dbInterface.getDimX() > 480 || dbInterface.getDimZ() > 480) {
        				Toast.makeText(context, R.string.toast_selection_too_large, Toast.LENGTH_LONG).show();
        	            dbInterface.clearEndSelection();
        			}
        			else if(dbInterface.getDimX() == 1 && dbInterface.getDimY() == 1 && dbInterface.getDimZ() == 1) {
        				Toast.makeText(context, R.string.toast_selection_too_small, Toast.LENGTH_LONG).show();
        	            dbInterface.clearEndSelection();
        			} else {
        				creationDimX = dbInterface.getDimX();
        				creationDimY = dbInterface.getDimY();
        				creationDimZ = dbInterface.getDimZ();
        				// The zip sits beside the world path: a latest world of /a/b/db gives
        				// /a/b/creation.zip, the same path the copy step in onClick writes to.
        				creationZipPath = new File(dbInterface.getLatestWorld()).getParent() + "/creation.zip";
        				updateSelectCreationWindow(SELECT_STATUS_ENDED);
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
	 * This static form cancels the notification by its id from any context, without a window
	 * instance.
	 */
	public static void removeNotification(Context context) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	public void removeNotification() {
		notificationManager = NotificationManagerCompat.from(context);
		notificationManager.cancel(NOTIFICATION_ID);
	}
	public void destroy(Context context) {
	}

	@Override
	public void onTaskComplete(int result) {
		// SUCCESS_COPY_TO_FILE signals that the selection was copied to the file
		if(result == EditMapAsync.SUCCESS_COPY_TO_FILE) {
			updateSelectCreationWindow(SELECT_STATUS_COPIED);
		} else {
			// Any other result goes back to ENDED, so the copy can be tried again.
			updateSelectCreationWindow(SELECT_STATUS_ENDED);
		}
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buttonAction:
				// working is raised only for the length of each synchronous handler call. COPYING
				// has no case, so presses during the copy do nothing, and its button is disabled
				// anyway.
				switch (selectCreationStatus) {
				case SELECT_STATUS_NONE:
					if(!working) {
						working = true;
						onStartSelectionPressed();
						working = false;
					}
					break;
				case SELECT_STATUS_STARTED:
					if(!working) {
						working = true;
						onEndSelectionPressed(this);
						working = false;
					}
					break;
				case SELECT_STATUS_ENDED:
					if(!working) {
						working = true;
						// COPYING is set before the copy starts, so the buttons stay disabled
						// until onTaskComplete moves to COPIED or back to ENDED.
						updateSelectCreationWindow(SELECT_STATUS_COPYING);
						dbInterface.copySelectionToFile(new File(dbInterface.getLatestWorld()).getParent() + "/creation.zip");
						working = false;
					}
					break;
				case SELECT_STATUS_COPIED:
					openCreationShare();
					break;
				}
				break;
			case R.id.buttonStartOver:
				// Start over only resets the window status; the DbInterface selection stays until
				// the next start press clears it.
				switch (selectCreationStatus) {
				case SELECT_STATUS_NONE:
					break;
				case SELECT_STATUS_STARTED:
					updateSelectCreationWindow(SELECT_STATUS_NONE);
					break;
				case SELECT_STATUS_ENDED:
					updateSelectCreationWindow(SELECT_STATUS_NONE);
					break;
				case SELECT_STATUS_COPIED:
					updateSelectCreationWindow(SELECT_STATUS_NONE);
					break;
				}
				break;
		}
		
	}
	
	private boolean working = false;
	
	
}
