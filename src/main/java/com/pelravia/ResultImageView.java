/*
 * Shows the bitmap held in the static currentImage across the whole screen. onCreate sets up an
 * empty, horizontally centered root. Each onResume replaces the root's content with a new
 * ImageView of whatever currentImage holds at that moment, so an image set before the screen comes
 * back is the one shown.
 */
package com.pelravia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * ResultImageView
 *    it manages the behaviors of showing image.
 */
public class ResultImageView extends Activity{
	
	/**
	 * Static and shared; it is read on each resume, and a null value leaves the image view empty.
	 */
	public static Bitmap currentImage = null;
	private RelativeLayout root;
	
	/**
	 * called out by System
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the setContentView call below.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		root = new RelativeLayout(this);
		root.setLayoutParams(rootParams);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		
		super.setContentView(root);
	}
	
	/**
	 * call out by system
	 */
	@Override
	protected void onResume() {
		
		ImageView imageView = new ImageView(this);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		imageView.setLayoutParams(imageParams);
		imageView.setImageBitmap(currentImage);
		
		// Replaces the image that the last resume showed.
		root.removeAllViews();
		root.addView(imageView);
		
		super.onResume();
	}
}
