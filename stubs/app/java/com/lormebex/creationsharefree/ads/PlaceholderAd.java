package com.lormebex.creationsharefree.ads;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.lormebex.creationsharefree.R;

/**
 * Plain stand-in for the interstitial ad that MainActivity.showAd() shows: no ad network is
 * reached. It shows a placeholder dialog (layout ad_placeholder) that the user closes.
 */
public class PlaceholderAd {

	public static void show(Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.ad_placeholder);
		dialog.findViewById(R.id.adClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}
