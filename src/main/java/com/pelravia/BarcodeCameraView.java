package com.pelravia;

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
	View viewfinder() {
		return new BarcodeViewfinderView(this);
	}
}
