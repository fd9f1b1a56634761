/*
 * A full-screen landscape camera screen that shows a live preview under a prompt, a frame overlay
 * and a shutter button, then uploads the captured JPEG. The surface callbacks own the camera:
 * surfaceCreated opens it, surfaceChanged picks a picture size and starts the preview, and
 * surfaceDestroyed stops and releases it. A shutter press turns the same button into a cancel
 * button, autofocuses, takes the picture and posts it through Util.doPost. The shared cancel flag
 * decides whether the upload's reply opens WebResultsView with the response text or Main with a
 * network-error flag, or is dropped.
 */
package com.pelravia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelravia.common.Util;
import com.pelravia.ui.ViewfinderView;

import org.apache.http.HttpStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraView extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = "CameraView";

	private RelativeLayout root;

	Button cameraButton;

	TextView textView;

	int quality;

	Camera mCamera;

	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;

	/**
	 * True from startPreview in surfaceChanged until surfaceDestroyed, so a second surfaceChanged
	 * stops the running preview before reconfiguring it.
	 */
	boolean mPreviewRunning = false;

	/**
	 * What the screen asks the user to frame; BarcodeCameraView asks for the barcode.
	 */
	String prompt = "将图书放置于镜头红框范围内拍照";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Log.i(TAG, "onCreate");

		// Window features must be requested before setContentView, which is why this comes ahead
		// of building the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams surfaceParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		root = new RelativeLayout(this);
		root.setLayoutParams(containerParams);

		mSurfaceView = new SurfaceView(this);
		mSurfaceView.setLayoutParams(surfaceParams);
		root.addView(mSurfaceView);

		textView = new TextView(this);
		textView.setText(prompt);
		textView.setTextSize(18);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textParams.bottomMargin = 5;
		textParams.leftMargin = 5;

		textView.setLayoutParams(textParams);
		root.addView(textView);

		// A RelativeLayout draws later children on top, so the overlay covers the preview and
		// prompt, while the button added after it stays above it and gets the touches.
		View rectview = viewfinder();
		rectview.setLayoutParams(surfaceParams);
		root.addView(rectview);

		cameraButton = new Button(this);
		cameraButton.setText("拍摄");
		RelativeLayout.LayoutParams cameraButtonParams = new RelativeLayout.LayoutParams(
				65, LayoutParams.WRAP_CONTENT);
		cameraButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cameraButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cameraButton.setLayoutParams(cameraButtonParams);
		cameraButton.setOnClickListener(cameraClickListener);
		root.addView(cameraButton);

		super.setContentView(root);

		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// Push-buffer surfaces are what a camera preview needed on older platform releases.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		
	}

	/**
	 * The frame drawn over the preview.
	 */
	View viewfinder() {
		return new ViewfinderView(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Packs pixels as big-endian ints, 4 bytes each, but skips every opaque white pixel. A 2x2
	 * bitmap with one white pixel gives 12 bytes, so the length does not give the dimensions. Any
	 * exception yields null.
	 */
	public byte[] getBytesFromBitmap(Bitmap bmp) {
		byte[] bs = null;
		try {

			int height = bmp.getHeight();
			int width = bmp.getWidth();

			int rgbdata[] = new int[width * height];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// With a stride equal to the width, the pixel at (x, y) lands at index y * width + x,
			// row by row.
			bmp.getPixels(rgbdata, 0, width, 0, 0, width, height);

			for (int i = 0; i < rgbdata.length; i++) {
				if (rgbdata[i] != Color.WHITE)
					dos.writeInt(rgbdata[i]);
			}
			// DataOutputStream writes each int straight into the byte stream with no buffer of its
			// own, so the bytes are all there without a flush.
			return bos.toByteArray();
		} catch (Exception e) {
		}
		return bs;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Cleared by each shutter press and set by cancel; the upload callback reads it to drop a
	 * reply that arrives after the user cancelled.
	 */
	private boolean cancel=false;
	
	/**
	 * One button toggles between capture and cancel by swapping its listener and label; mCamera
	 * must already be open, which surfaceCreated does.
	 */
	private View.OnClickListener cameraClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			cancel=false;
			cameraButton.setText("取消");
			cameraButton.setOnClickListener(cancelListener);
			textView.setText("正在分析...");
			mCamera.autoFocus(focusCallback);

		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			cancel=true;
			// Calls disconnect on the connection Util keeps, if one is set, so the pending upload
			// is cut off.
			if(Util.conn!=null){
				Util.conn.disconnect();
			}
			// Taking a picture stops the preview, so it is restarted here to let the user frame
			// again.
			mCamera.startPreview();
			cameraButton.setOnClickListener(cameraClickListener);
			cameraButton.setText("拍摄");
			textView.setText(prompt);
		}
	};
	
	Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback(){
		public void onAutoFocus(boolean flag,Camera c)
		{
			Log.i(TAG, "onAutoFocus:"+flag);
			// On a failed focus no picture is taken, and the button keeps its cancel role until
			// pressed.
			if(flag)
			{
				// Only the JPEG callback is given, so data arrives as compressed JPEG at the size
				// set in surfaceChanged.
				mCamera.takePicture(null, null, mPictureCallback);
			}
		}
	};
	
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera c) {
			Log.i(TAG, "PICTURE CALLBACK: data.length = " + data.length);
			upload(data);
		}
	};

	public void upload(byte[] data) {
		Log.i(TAG, "doUpload");

		Util.doPost(data, new Util.UploadCallBack() {
			public void callBack(String responseText, int httpStatus) {

				// Either branch starts another screen, so this check keeps a cancelled upload from
				// leaving the camera.
				if(!cancel){

					if (httpStatus == HttpStatus.SC_OK) {
						Intent it = new Intent(CameraView.this,
								WebResultsView.class);
						it.putExtra("res", responseText);
						startActivity(it);

					} else {
						if (dialog1 != null) {
							if (dialog1.isShowing()) {
								dialog1.dismiss();
							}
						}
						Intent i = new Intent(CameraView.this, Main.class);
						i.putExtra("network_error", "true");
						startActivity(i);
					}
				}

			}
		});

	}
	private ProgressDialog dialog1 = null;

	/**
	 * Builds the progress dialog once and hands back the same instance later; any id other than
	 * DIALOG1_KEY gives null.
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case DIALOG1_KEY:
			if (dialog1 == null) {
				dialog1 = new ProgressDialog(this);
				dialog1.setMessage("正在上传...请稍后");
				dialog1.setIndeterminate(true);
				dialog1.setCancelable(true);
			}
			dialog = dialog1;
			break;
		}
		return dialog;
	}

	private static final int DIALOG1_KEY = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		// Resets the capture state each time the screen comes back, for example returning from the
		// results or Main screen after an upload.
		cameraButton.setText("拍摄");
		textView.setText(prompt);
		cameraButton.setOnClickListener(cameraClickListener);
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
		if (dialog1 != null) {
			if (dialog1.isShowing()) {
				dialog1.dismiss();
			}
		}
		// Stops any upload when the screen is no longer visible.
		Util.stopUpload();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (dialog1 != null) {
			if (dialog1.isShowing()) {
				dialog1.dismiss();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (dialog1 != null) {
			if (dialog1.isShowing()) {
				dialog1.dismiss();
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		// The camera stays held from here until surfaceDestroyed releases it.
		mCamera = Camera.open();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i(TAG, "surfaceChanged");
		// stopPreview() must only be called while the preview is running
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}
		Camera.Parameters p = mCamera.getParameters();

		// Cap the picture size at 320x240, falling back to it when unknown
		int width = p.getPictureSize().width>0?p.getPictureSize().width:320;
		// Worked example: a reported 2048x1536 becomes 320x240, while a reported 176x144 stays
		// 176x144, since min keeps the smaller value.
		width=Math.min(width, 320);
		int height = p.getPictureSize().height>0?p.getPictureSize().height:240;
		height=Math.min(height, 240);
		// The camera takes only a size it lists: the largest listed one within the caps, else the
		// smallest listed one.
		List<Camera.Size> sizes = p.getSupportedPictureSizes();
		if (sizes != null && !sizes.isEmpty()) {
			Camera.Size fit = null;
			Camera.Size least = sizes.get(0);
			for (Camera.Size size : sizes) {
				// Sizes are ranked by area; with caps 320x240 and a list of 640x480, 320x240 and
				// 176x144, fit ends as 320x240, and with only 640x480 and 1280x960 listed, fit
				// stays null and least gives 640x480.
				if (size.width <= width && size.height <= height && (fit == null || size.width * size.height > fit.width * fit.height)) {
					fit = size;
				}
				if (size.width * size.height < least.width * least.height) {
					least = size;
				}
			}
			if (fit == null) {
				fit = least;
			}
			width = fit.width;
			height = fit.height;
		}
		
		// When the camera lists no sizes, the capped values are used as they are.
		p.setPictureSize(width,height);
		// The preview format is only read for the log and is never changed.
		int defaultFormat = p.getPreviewFormat();
		String defaultFormatString = p.get("preview-format");
		Log.v(TAG, "Default preview format: " + defaultFormat + "/"
				+ defaultFormatString);
		mCamera.setParameters(p);
		try {
			// A failed display binding is only logged; startPreview still runs below.
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.startPreview();
		mPreviewRunning = true;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
		mCamera.stopPreview();
		mPreviewRunning = false;
		mCamera.release();
	}
}
