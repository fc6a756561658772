/*
 * Shows one creation's images in a swipeable pager and lets the user paste that creation into a
 * world, then undo or keep the paste. Lifecycle callbacks build on each other in order: onAttach
 * gets the activity and a DbInterface, onCreate restores or prepares the creation and its image
 * URLs, onCreateView inflates the layout, and onActivityCreated wires the pager and buttons to
 * that layout. Paste and undo hand their work to DbInterface, and its result code comes back
 * through onTaskComplete(int). That method and keep() flip pasteEnabled, the single flag that
 * decides whether Paste or Undo and Keep is shown.
 */
package com.lormebex.creationsharefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydazo.leveldblib.DbInterface;
import com.cydazo.leveldblib.EditMapAsync;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class PasteCreationFragment extends Fragment implements AsyncTaskListener, View.OnClickListener, com.cydazo.leveldblib.AsyncTaskListener {
	
	public final static int PASTE_NOTIFICATION_ID = 1100;
	
	private final String TAG = "CREATION SHARE";
	
	private MainActivity mainActivity;
	private Context context;
	private DbInterface dbInterface;
	private Creation creation;
	
	private ViewPager viewPager;
	private PagerAdapter mAdapter;
	private ImageLoader imageLoader;
	/**
	 * Starts empty so the pager has zero pages when no creation is set or restored; onCreate
	 * replaces it before onActivityCreated builds the adapter.
	 */
	private String[] imageURLs = new String[0];
	
	private Button buttonPaste;
	private Button buttonUndo;
	private Button buttonKeep;
	private int icon = R.drawable.ic_launcher;
	
	private View view;
	/**
	 * True while Paste is offered; false after a successful paste, when Undo and Keep are shown
	 * instead.
	 */
	private boolean pasteEnabled = true;
	
	public PasteCreationFragment() {
		
	}
	
	/**
	 * Only this constructor sets a creation; when the system recreates the fragment through the
	 * empty constructor, onCreate rebuilds the creation from the saved JSON.
	 */
	public PasteCreationFragment(Creation creation) {
		this.creation = creation;
	}
	
	/**
	 * Runs before onCreate, which reads mainActivity and context; the cast requires the host
	 * activity to be a MainActivity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Store a reference to the main activity
		this.mainActivity = (MainActivity)activity;
		
		this.context = this.mainActivity.getApplicationContext();
		
		// Setup the database interface
		this.dbInterface = new DbInterface(this.context, this);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// On recreation the saved flag and creation JSON replace constructor state; a JSON parse
		// failure leaves creation null, which skips the rest of this setup.
		if(savedInstanceState!=null) {
			this.pasteEnabled = savedInstanceState.getBoolean("pasteEnabled", true);
			try {
				this.creation = new Creation(new JSONObject(savedInstanceState.getString("creation")));
			}catch(JSONException e) {
				this.creation = null;
			}
		}

		if(this.creation!=null) {
			
			// Update the share creation in case of recreation
			this.mainActivity.setShareIntentCreation(this.creation);
			
			// Download the creation data if it isn't on the device and has no description yet
			if(!this.creation.isOnDevice(this.context)) {
				if(this.creation.getDescription().equals(""))
					this.mainActivity.getHttpAsync(this).getCreationData(this.creation.getKey());
			}
			
			// View pager initialize
			this.imageURLs = this.creation.getImageURLs(this.context);
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Image Loader
		this.imageLoader = this.mainActivity.getImageLoader(); 

		// View pager
		this.viewPager = (ViewPager)this.view.findViewById(R.id.view_pager);
		// Built here because both imageURLs and the image loader are ready by this point; with an
		// empty array the pager shows no pages.
		this.mAdapter = new ImagePagerAdapter(this.imageURLs, this.imageLoader);
		this.viewPager.setAdapter(this.mAdapter);

		// Paste button
		this.buttonPaste = (Button)this.view.findViewById(R.id.buttonPaste);
		this.buttonPaste.setOnClickListener(this);

		// Undo button
		this.buttonUndo = (Button)this.view.findViewById(R.id.buttonUndo);
		this.buttonUndo.setOnClickListener(this);

		// Keep button
		this.buttonKeep = (Button)this.view.findViewById(R.id.buttonKeep);
		this.buttonKeep.setOnClickListener(this);
		
		// Paste help button
		Button buttonOpenPasteHelp = (Button)this.view.findViewById(R.id.buttonOpenPasteHelp);
		buttonOpenPasteHelp.setOnClickListener(this);
		
		// Makes the button visibility match pasteEnabled as soon as the buttons are found.
		this.updateButtons();

	}
	
	/**
	 * The inflated root is kept in this.view because onActivityCreated, which runs later, finds
	 * every widget through it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout
		View view = inflater.inflate(R.layout.fragment_paste_creation, null);
		
		// Setup the view
		this.view = view;
		
		return view;
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//store creation data so it can be restored once recreated
		if(this.creation!=null)
			outState.putString("creation", this.creation.toJSONString());
		// Undo and Keep stay offered after a paste when the fragment is recreated
		outState.putBoolean("pasteEnabled", this.pasteEnabled);
		
	}
	
	public Creation getCreation() {
		return this.creation;
	}
	
	private void viewImagesFullscreen() {
		
		// Display images in new fragment
		CreationImagesFragment creationImagesFragment = new CreationImagesFragment(this.getCreation());
		this.mainActivity.displayFragment(creationImagesFragment, "CREATION_IMAGES", true);
		
	}
	
	private void updateButtons() {

		// Called from onActivityCreated, keep() and onTaskComplete(int); the null checks cover
		// calls made before the buttons are looked up. Example: with pasteEnabled false, Undo and
		// Keep become VISIBLE and Paste becomes GONE.
		if(this.buttonUndo!=null) {
			if(!this.pasteEnabled)
				this.buttonUndo.setVisibility(View.VISIBLE);
			else
				this.buttonUndo.setVisibility(View.GONE);
		}

		if(this.buttonKeep!=null) {
			if(!this.pasteEnabled)
				this.buttonKeep.setVisibility(View.VISIBLE);
			else
				this.buttonKeep.setVisibility(View.GONE);
		}
		
		if(this.buttonPaste!=null) {
			if(this.pasteEnabled)
				this.buttonPaste.setVisibility(View.VISIBLE);
			else
				this.buttonPaste.setVisibility(View.GONE);
		}

	}

	/**
	 * Re-checks the device state first, so a creation removed since the fragment opened gets a
	 * toast instead of a paste. Otherwise the zip path from CreationFileUtils and the current
	 * pager index go to DbInterface, whose result arrives in onTaskComplete(int).
	 */
	public void paste() {
		
		// Recalculate which creations we have on the device
		this.getCreation().recalculateOnDevice();
		
		// If creation is not on the device
		if(!this.getCreation().isOnDevice(this.mainActivity)) {
			this.mainActivity.showToast(R.string.toast_creation_not_installed);
		} else {
			
			// Current position in the view pager
			int dir = this.viewPager.getCurrentItem();

			// Setup notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
			builder.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(this.context.getString(R.string.notif_paste_title))
			.setContentText(this.context.getString(R.string.notif_paste_text))
			.setPriority(NotificationCompat.PRIORITY_MAX);

			// Setup progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this.mainActivity);
			// The user cannot dismiss it, and its horizontal bar is determinate so the paste can
			// report measurable progress.
			progressDialog.setCancelable(false);
			progressDialog.setIcon(R.drawable.ic_launcher);
			progressDialog.setTitle(this.context.getString(R.string.notif_paste_title));
			progressDialog.setMessage(this.context.getString(R.string.notif_paste_text));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);			
			
			// Set the progress dialog
			this.dbInterface.setProgressDialog(progressDialog);
			
			this.dbInterface.pasteFromFile(CreationFileUtils.getCreationZip(context, this.getCreation()).getAbsolutePath(), dir);
			
		}
		
	}

	/**
	 * Reverts the last paste. Success comes back as EditMapAsync.SUCCESS_UNDO in onTaskComplete(int).
	 */
	public void undo() {
		
		// Current position in the view pager
		int dir = this.viewPager.getCurrentItem();

		// Setup notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
		builder.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(this.context.getString(R.string.notif_undo_title))
			.setContentText(this.context.getString(R.string.notif_undo_text))
			.setPriority(NotificationCompat.PRIORITY_MAX);

		// Setup progress dialog
		ProgressDialog progressDialog = new ProgressDialog(this.mainActivity);
		// Unlike the paste dialog, this bar is indeterminate, and undoPaste is called with no file
		// or position.
		progressDialog.setCancelable(false);
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setTitle(this.context.getString(R.string.notif_undo_title));
		progressDialog.setMessage(this.context.getString(R.string.notif_undo_text));
		progressDialog.setIndeterminate(true);			
		
		// Set the progress dialog
		this.dbInterface.setProgressDialog(progressDialog);		
		
		
		this.dbInterface.undoPaste();

	}

	/**
	 * Accepts the pasted result: only the flag and buttons change and no database call is made, so
	 * Undo stops being offered.
	 */
	private void keep() {

		this.pasteEnabled = true;
		this.updateButtons();
		
	}

	@Override
	public void onClick(View v) {

		// Paste also asks the activity to show an ad right after starting the paste; the other
		// buttons only run their own action.
		switch(v.getId()) {
		case R.id.buttonPaste:
			this.paste();
			if(this.mainActivity!=null) {
				this.mainActivity.showAd();
			}
			break;
		case R.id.buttonOpenPasteHelp:
			this.mainActivity.openPasteHelp();
			break;
		case R.id.buttonKeep:
			this.keep();
			break;
		case R.id.buttonUndo:
			this.undo();
			break;
		}

	}
	
	@Override
	public void onTaskComplete(HttpAsync httpAsync, int result) {

		int action = httpAsync.getAction();
		
	}
	
	/**
	 * Handles the EditMapAsync result codes for paste and undo success and for the errors. Any
	 * other code is ignored.
	 */
	@Override
	public void onTaskComplete(int result) {
		// After a successful paste pasteEnabled becomes false, so Undo and Keep replace Paste;
		// after a successful undo it becomes true again.
		switch(result) {
		case EditMapAsync.SUCCESS_PASTE_FROM_FILE:
			
			this.pasteEnabled = false;
			this.updateButtons();
			
			// The dialog needs an activity, so it is skipped when mainActivity is null; the
			// positive button calls back into the activity and the neutral one only closes the
			// dialog.
			if(this.mainActivity!=null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
				builder.setIcon(this.icon);
				builder.setTitle(R.string.app_name);
				
				builder.setMessage(R.string.dialog_paste_success_text);
				
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.open_minecraft, new DialogInterface.OnClickListener() {
		        
					@Override
		            public void onClick(DialogInterface dialog, int which) {
		            	PasteCreationFragment.this.mainActivity.openMinecraft();
		            }
		        });
				builder.setNeutralButton(R.string.okay, null);
				
				AlertDialog dialog = builder.create();
				dialog.show();
				
			}
			break;
		case EditMapAsync.SUCCESS_UNDO:
			this.pasteEnabled = true;
			this.updateButtons();
			this.showDialog(R.string.dialog_undo_success_text);
			break;
		// The three general errors fall through to one general error dialog.
		case EditMapAsync.ERROR_GENERAL:

		case EditMapAsync.ERROR_GENERAL_1:

		case EditMapAsync.ERROR_GENERAL_2:
			this.showDialog(R.string.dialog_error_general_text);
			break;
		case EditMapAsync.ERROR_IN_WORLD:
			this.showDialog(R.string.dialog_error_in_world_text);
			break;
		}
	}
	
	/**
	 * Shared by undo success and the error codes: a cancelable dialog titled with the app name,
	 * with only an OK button, shown only when mainActivity is set.
	 */
	private void showDialog(int messageResourceId) {
		if(this.mainActivity!=null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
			builder.setIcon(this.icon);
			builder.setTitle(R.string.app_name);
			
			builder.setMessage(messageResourceId);
			
			builder.setCancelable(true);
			builder.setNeutralButton(R.string.okay, null);
			
			AlertDialog dialog = builder.create();
			dialog.show();			
		}		
	}

	// Paging
	
	private class ImagePagerAdapter extends PagerAdapter {
		
		/**
		 * Only its length is used, as the page count, so the number of pages equals the number of
		 * URLs.
		 */
		private int[] mImages;
		private String[] imageURLs;
		private ImageLoader imageLoader;
		private View.OnClickListener onClickListener;

		public ImagePagerAdapter(String[] URLs, ImageLoader imageLoader) {
			this.imageURLs = URLs;
			this.imageLoader = imageLoader;
			this.mImages = new int[URLs.length];
			
			this.onClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PasteCreationFragment.this.viewImagesFullscreen();
				}
			};
		}

		@Override
		public int getCount() {
			return this.mImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by the FrameLayout that instantiateItem returns, so a view matches
			// only that same object.
			return view == ((FrameLayout)object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			LayoutInflater inflater = (LayoutInflater)PasteCreationFragment.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.creation_image, null);

			// This FrameLayout is both added to the pager and returned as the page key, so
			// destroyItem removes exactly this view.
			FrameLayout imageFrameContainer = (FrameLayout)view.findViewById(R.id.imageFrameContainer);

			ImageView creationImageView = (ImageView)view.findViewById(R.id.creationImageView);

			// Tapping any image opens all of the creation's images in the fullscreen fragment.
			creationImageView.setOnClickListener(this.onClickListener);

			this.imageLoader.displayImage(this.imageURLs[position], creationImageView);

			((ViewPager) container).addView(imageFrameContainer, 0);

			return imageFrameContainer;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((FrameLayout) object);  
		}

	}	
	
	
}
