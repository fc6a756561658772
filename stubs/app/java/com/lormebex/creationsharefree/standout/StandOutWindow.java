package com.lormebex.creationsharefree.standout;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lormebex.creationsharefree.standout.constants.StandOutFlags;
import com.lormebex.creationsharefree.standout.ui.Window;

/**
 * Small replacement for the StandOut library's StandOutWindow: a service that shows floating
 * windows over other apps. show() adds a Window, holding the view of createAndAttachView, to the
 * WindowManager with the subclass's params and flags, and keeps the service in the foreground with
 * a persistent notification whose intent (getPersistentNotificationIntent) is sent to the service
 * when tapped. Closing removes the window; the service stops when none is left.
 */
public abstract class StandOutWindow extends Service {
	private static final String ACTION_SHOW = "com.lormebex.creationsharefree.standout.SHOW";
	private static final String ACTION_CLOSE = "com.lormebex.creationsharefree.standout.CLOSE";
	private static final String ACTION_CLOSE_ALL = "com.lormebex.creationsharefree.standout.CLOSE_ALL";
	private static final String EXTRA_ID = "id";
	private static final int PERSISTENT_NOTIFICATION_ID = 0x5700;

	private final SparseArray<Window> windows = new SparseArray<Window>();

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id));
	}

	public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
		context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
	}

	public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
		return new Intent(context, cls).setAction(ACTION_CLOSE).putExtra(EXTRA_ID, id);
	}

	public abstract String getAppName();

	public abstract int getAppIcon();

	public abstract void createAndAttachView(int id, FrameLayout frame);

	public abstract StandOutLayoutParams getParams(int id, Window window);

	public abstract String getPersistentNotificationMessage(int id);

	public abstract Intent getPersistentNotificationIntent(int id);

	/**
	 * The StandOutFlags of window id.
	 */
	public int getFlags(int id) {
		return 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int id = intent.getIntExtra(EXTRA_ID, 0);
		if (ACTION_SHOW.equals(intent.getAction())) {
			show(id);
		} else if (ACTION_CLOSE.equals(intent.getAction())) {
			close(id);
		} else if (ACTION_CLOSE_ALL.equals(intent.getAction())) {
			closeWindows();
		}
		// stopSelf(startId) keeps the service when a later start (a show right after a close-all)
		// is already on its way.
		if (windows.size() == 0) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		closeWindows();
		super.onDestroy();
	}

	private void show(int id) {
		if (windows.get(id) != null) {
			return;
		}
		Window window = new Window(this, id);
		createAndAttachView(id, window);
		StandOutLayoutParams params = getParams(id, window);
		if (Utils.isSet(getFlags(id), StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE)) {
			params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		getWindowManager().addView(window, params);
		windows.put(id, window);

		PendingIntent closeIntent = PendingIntent.getService(this, id, getPersistentNotificationIntent(id),
				PendingIntent.FLAG_UPDATE_CURRENT);
		startForeground(PERSISTENT_NOTIFICATION_ID, new NotificationCompat.Builder(this)
				.setSmallIcon(getAppIcon())
				.setContentTitle(getAppName())
				.setContentText(getPersistentNotificationMessage(id))
				.setContentIntent(closeIntent)
				.setOngoing(true)
				.build());
	}

	private void close(int id) {
		Window window = windows.get(id);
		if (window == null) {
			return;
		}
		getWindowManager().removeView(window);
		windows.remove(id);
		if (windows.size() == 0) {
			stopForeground(true);
		}
	}

	private void closeWindows() {
		while (windows.size() > 0) {
			close(windows.keyAt(0));
		}
	}

	private WindowManager getWindowManager() {
		return (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	/**
	 * Params of a floating window of size w x h at (xpos, ypos) from the top left; xpos
	 * Integer.MIN_VALUE centres it horizontally (x is then the offset from the centre). It floats
	 * over other apps and lets touches outside it through to them.
	 */
	public static class StandOutLayoutParams extends WindowManager.LayoutParams {

		public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
			super(w, h, TYPE_PHONE, FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
			if (xpos == Integer.MIN_VALUE) {
				gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				x = 0;
			} else {
				gravity = Gravity.TOP | Gravity.LEFT;
				x = xpos;
			}
			y = ypos;
		}

	}

}
