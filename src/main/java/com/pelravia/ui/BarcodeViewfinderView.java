/*
 * Draws a barcode scanning frame: a red rectangle inset 62 px from each canvas edge, grey bars
 * filling the 62 px margins, and a red horizontal line across the middle. Each draw stores the
 * canvas size in the static width and height and schedules the next draw 100 ms later, so the view
 * keeps redrawing about ten times a second.
 */
package com.pelravia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public final class BarcodeViewfinderView extends View {

	private Paint mPaint = new Paint();
	private Paint gPaint;
	
    public static int width = 0;
    public static int height = 0;
    public static int center_height;
    private static final long ANIMATION_DELAY = 100L;
	
	public BarcodeViewfinderView(Context context) {
		super(context);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(2);
		mPaint.setTextSize(13);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		mPaint.setColor(Color.RED);
		
		gPaint = new Paint();
		gPaint.setAntiAlias(true);
		gPaint.setStrokeWidth(2);
		gPaint.setTextSize(13);
		gPaint.setTextAlign(Paint.Align.RIGHT);
		gPaint.setColor(Color.GRAY);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		width = canvas.getWidth();
		height = canvas.getHeight();
		//条形码框的坐标参量
		
        Point point = new Point(62, height/2);
        Point point2 = new Point(width - 62, height/2);
       
        Point p1 = new Point(62, 62);
        Point p2 = new Point(width - 62, 62);
        Point p3 = new Point(width - 62, height - 62);
        Point p4 = new Point(62, height - 62);
        
		
        // 四条边线
        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, mPaint);
        canvas.drawLine(p2.x, p2.y, p3.x, p3.y, mPaint);
        canvas.drawLine(p3.x, p3.y, p4.x, p4.y, mPaint);
        canvas.drawLine(p4.x, p4.y, p1.x, p1.y, mPaint);

        //条形码框之外的灰色
        canvas.drawRect(new Rect(0, 0, width, 62), gPaint);// top
        canvas.drawRect(new Rect(0, 0, 62, height), gPaint);// left
        canvas.drawRect(new Rect(
                width - 62, 0, width, height), gPaint);// right
        canvas.drawRect(new Rect(
                0, height - 62, width, height), gPaint);// bottom
        
        //扫描线
		canvas.drawLine(point.x, point2.y, point2.x, point2.y, mPaint);
		
		//刷新屏幕
		postInvalidateDelayed(ANIMATION_DELAY, 0, 0, width,
                height);

		return;
	}
}
