/*
 * Shows one creation's detail page: name, creator, description, dimensions, a pager of its images,
 * and either a download or a paste button depending on whether the creation is on the device. The
 * creation comes from the constructor or from the JSON saved in onSaveInstanceState. When its
 * description is empty or its user is missing, onCreate requests the full data, and onTaskComplete
 * replaces the held creation with it. Views are looked up in onActivityCreated, so updateCreation
 * and refreshOnDevice depend on that having run first. Install, uninstall and edit events from
 * MainActivity keep the buttons and text current until onDestroy.
 */
package com.lormebex.creationsharefree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class CreationDetailFragment extends Fragment
       implements AsyncTaskListener, View.OnClickListener, CreationRefreshListener, RatingBar.OnRatingBarChangeListener {

    private ImagePagerAdapter mAdapter;
    private MainActivity mainActivity;
    private Context context;
    private View view;
    private Creation creation;
    private final String TAG = "CREATION SHARE";
    private TextView textViewName;
    private TextView textViewDimensions;
    private TextView textViewUser;
    private TextView textViewDescription;
    private Button buttonDownload;
    private Button buttonPaste;
    private String[] imageURLs;
    /**
     * When true, the next creation received replaces the held one instead of being merged into it;
     * updateCreation clears it after one use.
     */
    private boolean replaceCreation = false;
    /**
     * Set once full data has arrived, or at creation time when the creation is already on the
     * device.
     */
    private boolean creationFullyLoaded = false;
    private ImageLoader imageLoader;
    
    /**
     * When the system recreates the fragment with this constructor, onCreate restores the creation
     * from the saved bundle.
     */
    public CreationDetailFragment(){
    }
    
    public CreationDetailFragment(Creation creation){
        this.creation = creation;
    }
    
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be a MainActivity.
        mainActivity = (MainActivity)activity;
        context = mainActivity.getApplicationContext();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null) {
            try {
                // Rebuilds the creation from the JSON string stored under "creation"; a parse
                // error leaves it null, so the setup below is skipped.
                this.creation = new Creation(new JSONObject(savedInstanceState.getString("creation"))); 
            } catch (JSONException e) {
                this.creation = null;
            }
        }
        
        if (creation != null) {            
            mainActivity.setShareIntentCreation(this.creation);
            // details are missing, so request the full creation data
            if (creation.getDescription().equals("") || creation.getUser() == null) {
                this.replaceCreation = true;
                mainActivity.getHttpAsync(this).getCreationData(creation.getKey());
            }
            // The pager's URLs are taken from the creation held now; a later replacement does not
            // change them.
            this.imageURLs = creation.getImageURLs(context);
            
            if (isOnDevice()) {
    			creationFullyLoaded = true;
    		}
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        imageLoader = mainActivity.getImageLoader();
        
        ViewPager pager = (ViewPager) view.findViewById(R.id.view_pager);
        // view is set by onCreateView, which runs before this method.
        mAdapter = new ImagePagerAdapter(this.imageURLs, imageLoader);
        pager.setAdapter(mAdapter);
        
        textViewName = (TextView) view.findViewById(R.id.creationName);
        textViewUser = (TextView) view.findViewById(R.id.creationUser);
        textViewDescription = (TextView) view.findViewById(R.id.creationDescription);
        textViewDimensions = (TextView) view.findViewById(R.id.creationDimensions);
        // Assumes a non-null creation.
        textViewName.setText(creation.getName());
        textViewUser.setText(creation.getCreatorNickname());
        textViewDescription.setText(creation.getDescription());
        textViewDimensions.setText(creation.getDimensionsString(context));
        textViewUser.setOnClickListener(this);
        
        buttonDownload = (Button) view.findViewById(R.id.buttonDownload);
        buttonDownload.setOnClickListener(this);
        buttonPaste = (Button) view.findViewById(R.id.buttonPaste);
        buttonPaste.setOnClickListener(this);
        
        // Registers here so install and uninstall events update the buttons; onDestroy
        // unregisters.
        mainActivity.addCreationRefreshListener(this);
        
        refreshOnDevice();
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_creation_detail, null);
        return view;
    }
    
    @Override
    public void onDestroy() {
        // Kept while on the back stack, so an edit made meanwhile reaches this page.
        mainActivity.removeCreationRefreshListener(this);
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (this.creation != null) {
            // Stored as JSON so onCreate can rebuild the creation after recreation.
            outState.putString("creation", creation.toJSONString());
        }
    }
    
    /**
     * Rechecks on-device state, then shows exactly one of the download and paste buttons. It needs
     * the buttons found in onActivityCreated.
     */
    public void refreshOnDevice() {
		this.creation.recalculateOnDevice();
		
		if (isOnDevice()) {
			buttonDownload.setVisibility(View.GONE);
			buttonPaste.setVisibility(View.VISIBLE);
		} else {
			buttonDownload.setVisibility(View.VISIBLE);
			buttonPaste.setVisibility(View.GONE);
		}
		
		if (mainActivity != null) {
			mainActivity.refreshToolBar();
		}
	}

	public Creation getCreation(){
    	return creation;
    }
    
    public boolean isOnDevice() {
    	return creation.isOnDevice(context);
    }
    
    public boolean isCreationFullyLoaded() {
    	// The same test onCreate uses to decide whether to request the full data.
    	return (getCreation() != null && !getCreation().getDescription().equals("") && getCreation().getUser() != null);
    }
    
    public void updateName(String name) {
		textViewName.setText(name);
	}
	
    /**
     * Replaces or merges according to replaceCreation, then rewrites the four text fields from the
     * held creation rather than the argument, so a merge shows the merged values.
     */
    private void updateCreation(Creation creation) {
		if (replaceCreation) {
			this.creation = creation;
			replaceCreation = false;
		} else {
			this.creation.mergeWith(creation);
		}
		textViewName.setText(this.creation.getName());
		textViewUser.setText(this.creation.getCreatorNickname());
		textViewDescription.setText(this.creation.getDescription());
		textViewDimensions.setText(this.creation.getDimensionsString(context));	
		
		mainActivity.refreshToolBar();
	}
	
	public void download(View v) {
		mainActivity.download(creation, this);
	}
	
	private void viewImagesFullscreen() {
		CreationImagesFragment creationImagesFragment = new CreationImagesFragment(getCreation());
		mainActivity.displayFragment(creationImagesFragment, "CREATION_IMAGES", true);
	}
	
	private void openPastingFragment() {
	    // Rechecked before pasting, so a creation removed since the page opened gives a toast
	    // instead of the paste screen.
	    getCreation().recalculateOnDevice();
	    if (!getCreation().isOnDevice(mainActivity)){
	        mainActivity.showToast(R.string.toast_creation_not_installed);
	    } else {
    	    PasteCreationFragment pasteCreationFragment = new PasteCreationFragment(getCreation());
    	    mainActivity.displayFragment(pasteCreationFragment, "PASTE_CREATION", true);
    	    mainActivity.showAd();
    	}
	}
	
	/*
	 * INTERFACE METHODS
	 */

	@Override
	public void onTaskComplete(HttpAsync httpAsync, int result) {
		JSONObject jObject;
		Creation newCreation;
		
		switch (httpAsync.getAction()) {
			case HttpAsync.ACTION_DOWNLOAD_CREATION_DOWNLOADABLE:
				// Action 3 success: the creation is recorded as on the device and the buttons
				// switch. On failure the request has shown the server's error, if any, and the
				// toast tells it as a row's download does.
				if (httpAsync.wasResponseSuccess()) {
					mainActivity.addOnDeviceCreation(creation);
					refreshOnDevice();
				} else {
					mainActivity.showToast(R.string.toast_download_failed);
				}
				break;
			case HttpAsync.ACTION_GET_CREATION_DATA:
				// A failed response or a missing body leaves the page as it is.
				if (httpAsync.wasResponseSuccess()) {
					jObject = httpAsync.getResponseDataJSONObject();
					if (jObject != null) {
						newCreation = new Creation(jObject);
						updateCreation(newCreation);
						creationFullyLoaded = true;
						
						if (mainActivity != null) {
							mainActivity.refreshToolBar();
						}
					}
				}
				break;
			case HttpAsync.ACTION_RATE_CREATION:
				if (httpAsync.wasResponseSuccess()) {
					// The rating response is read as a creation and passed to updateCreation,
					// which merges it unless replaceCreation is set.
					jObject = httpAsync.getResponseDataJSONObject();
					if (jObject != null) {
						newCreation = new Creation(jObject);
						updateCreation(newCreation);
					}
				}
				break;
		}
	}

	/**
	 * Handles clicks on the user name and on the download and paste buttons.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.creationUser:
				if (mainActivity != null) {
					mainActivity.openViewUsersCreationsFragment(getCreation());
				}
				break;
				
			case R.id.buttonDownload:
				if (mainActivity != null) {
				    download(v);
				    mainActivity.showAd();
    			}
				break;
			case R.id.buttonPaste:
				 openPastingFragment();
				break;
		}
	}
	
	/** Called when the rating changes. */
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Only user-made ratings above zero are sent, truncated to an int, e.g. 3.5 stars sends 3.
		if (fromUser && rating > 0) {
			mainActivity.getHttpAsync(this, true).rateCreation(getCreation().getKey(), (int) rating);
		}
	}

	/*
	 * CREATIONREFRESHLISTENER INTERFACE
	 */
	@Override
	public void onCreationInstalled(Creation creation) {
		refreshOnDevice();
	}

	@Override
	public void onCreationUninstalled(Creation creation) {
		refreshOnDevice();
	}

	@Override
	public void onCreationDeleted(Creation creation) {
	}

	@Override
	public void onRefreshCreations() {
		refreshOnDevice();
	}

	@Override
	public void onCreationUpdated(Creation creation) {
		// Another creation's edit leaves this page as it is.
		if (!creation.getKey().equals(this.creation.getKey())) return;
		// An edit to this creation replaces it whole instead of merging.
		this.replaceCreation = true;
		
		updateCreation(creation);
		
		refreshOnDevice();
	}

	@Override
	public void onSortBy(String sortBy) {
	}

	/*
	 * ImageAdapter code
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] imageURLs;
		private ImageLoader imageLoader;

		private int[] mImages;
        private View.OnClickListener onClickListener;
        
		/**
		 * The page count follows the URL array's length, and a click on any image opens the
		 * full-screen image view for this creation.
		 */
		public ImagePagerAdapter(String[] imageURLs, ImageLoader imageLoader) {
		    this.imageURLs = imageURLs;
		    this.imageLoader = imageLoader;
			this.mImages = new int[imageURLs.length];
			onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewImagesFullscreen();
                }
            };
		}

		@Override
		public int getCount() {
			return mImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the frame, so each page matches its own frame.
			return view == ((FrameLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.creation_image, null);

			FrameLayout frame = (FrameLayout) view.findViewById(R.id.imageFrameContainer);
            ImageView imageView = (ImageView) view.findViewById(R.id.creationImageView);
            imageView.setOnClickListener(onClickListener);
            // Page position indexes imageURLs directly, so position n shows the nth URL.
            imageLoader.displayImage(imageURLs[position], imageView);

			((ViewPager) container).addView(frame, 0);

			return frame;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((FrameLayout) object);
		}

	}

}
