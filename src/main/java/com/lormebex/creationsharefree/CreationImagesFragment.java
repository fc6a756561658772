/*
 * Shows a creation's images as swipeable pages, each a zoomable TouchImageView filled by the
 * activity's ImageLoader. The creation comes from the constructor, or after recreation from a JSON
 * string saved in the state bundle, and is turned into the imageURLs array in onCreate. Order
 * matters: onAttach supplies the context used by onCreate and by page inflation, and onCreateView
 * stores the root view that onActivityCreated searches for the pager.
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that shows the on-device creation images in a View Pager and allows the user to flip through the images. It also allows the user to zoom in on these images.
 *
 */
public class CreationImagesFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Starts empty so the adapter reports zero pages when no creation is available.
	 */
	private String[] imageURLs = new String[0];
	private ImageLoader imageLoader;
	private Context context;
	private PagerAdapter mAdapter;
	private MainActivity mainActivity;
	private View view;
	private final String TAG = "CREATION SHARE";
	private Creation creation;
	
	public CreationImagesFragment() {}
	
	/**
	 * When the fragment is recreated from saved state, the creation comes from the bundle, not
	 * from this constructor.
	 */
	public CreationImagesFragment(Creation creation) {
		this.creation = creation;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity)activity;
		context = mainActivity.getApplicationContext();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A restored creation replaces any earlier one; unparsable JSON leaves it null, so
		// imageURLs stays empty.
		if (savedInstanceState != null) {
			try {
				creation = new Creation(new JSONObject(savedInstanceState.getString("creation")));
			} catch (JSONException e) {
				creation = null;
			}
		}
		
		if (creation != null) {
			// Needs the context set in onAttach.
			imageURLs = creation.getImageURLs(context);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		imageLoader = mainActivity.getImageLoader();

		// Relies on the view field set in onCreateView.
		ViewPager pager = (ViewPager) view.findViewById(R.id.view_pager);
		// The adapter reads imageURLs' length; without a creation it stays empty, so no pages show.
		this.mAdapter = new ImagePagerAdapter(imageURLs, imageLoader);
		pager.setAdapter(mAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_creation_images, null);
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (creation != null) {
			// The key must match the one read back in onCreate.
			outState.putString("creation", creation.toJSONString());
		}
	}
	
	public Creation getCreation() { return creation; }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {

		}
	}
	
	private class ImagePagerAdapter extends PagerAdapter {
		
		private String[] imageURLs;
        private int[] mImages;
        private ImageLoader imageLoader;

		public ImagePagerAdapter(String[] imageURLs, ImageLoader imageLoader) {
			this.imageURLs = imageURLs;
            this.imageLoader = imageLoader;
            // Only its length is used, so the page count equals the URL count, and every position
            // indexes imageURLs.
            this.mImages = new int[imageURLs.length];
		}

		@Override
		public int getCount() {
			return mImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The object is the FrameLayout returned by instantiateItem.
			return view == ((FrameLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.zoomable_creation_image, null);

            // This frame, not itemView, is added and returned, which is why isViewFromObject and
            // destroyItem cast the object to FrameLayout.
            FrameLayout imageFrame = (FrameLayout) itemView.findViewById(R.id.imageFrameContainer);
            TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.creationImageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            // With three URLs, positions 0 to 2 load the first to third image.
            imageLoader.displayImage(imageURLs[position], imageView);

            ((ViewPager) container).addView(imageFrame, 0);

            return imageFrame;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((FrameLayout) object);
		}
	}
}
