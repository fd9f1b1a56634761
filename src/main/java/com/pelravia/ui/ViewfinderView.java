/*
 * Draws four red L-shaped corner marks, each two 15 px strokes meeting at a point inset 45 px from
 * a corner of the canvas, and records the canvas size in the static width and height.
 */
package com.pelravia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public final class ViewfinderView extends View {

	private Paint mPaint = new Paint();
	
    public static int width = 0;
    public static int height = 0;
	
	public ViewfinderView(Context context) {
		super(context);
		
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(2);
		mPaint.setTextSize(13);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		mPaint.setColor(Color.RED);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		canvas.save();
		width = canvas.getWidth();
		height = canvas.getHeight();
		//四个直角
		canvas.drawLine(45, 45, 60, 45, mPaint);
		canvas.drawLine(45, 45, 45, 60, mPaint);
		// On a 480 px wide canvas the top-right mark runs from (420,45) to (435,45) and down to
		// (435,60).
		canvas.drawLine(width - 60, 45, width - 45, 45, mPaint);
		canvas.drawLine(width - 45, 45, width - 45, 60, mPaint);
		canvas.drawLine(45, height - 45, 45, height - 60, mPaint);
		canvas.drawLine(45, height - 45, 60, height - 45, mPaint);
		canvas.drawLine(width - 45, height - 45, width - 45,
				height - 60, mPaint);
		canvas.drawLine(width - 45, height - 45, width - 60,
				height - 45, mPaint);
		canvas.restore();
	}
}
