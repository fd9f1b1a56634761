package com.pelravia;

import android.os.Bundle;
import android.view.View;

import com.pelravia.ui.BarcodeViewfinderView;

/**
 * Barcode capture screen: CameraView's capture and upload, with the barcode frame over the
 * preview and a prompt for the barcode.
 */
public class BarcodeCameraView extends CameraView {

	{
		prompt = "将条形码放置于镜头红框范围内拍照";
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The frame's grey band covers the top edge, so the prompt is drawn after it.
		textView.bringToFront();
	}

	@Override
	View viewfinder() {
		return new BarcodeViewfinderView(this);
	}
}
