/*
 * Main screen that starts one of two search modes; each button stores a search type in Util.params
 * and opens its own camera screen. onCreate lays out a header, a picture, an explanation and two
 * bottom buttons, schedules a timer task that fetches results for the id from Util.getVsid() and
 * posts or clears a notification under NOTIFY_VS_ID, and reads or creates a device id in a local
 * SQLite table. Each resume may start a version check that opens a download page when the server
 * reports a higher number. The options menu opens the help, about and feedback screens.
 */
package com.pelravia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravia.common.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Main screen: starts a book or barcode search and polls for new results.
 */
public class Main extends Activity {
	
	/**
	 * Shared notification id: the timer task posts and cancels under it, and both this screen and
	 * HistoryResultView cancel it on resume.
	 */
	public static final int NOTIFY_VS_ID = 13378;
	/**
	 * Set in onCreate from vsid(); null before that.
	 */
	public static String VSID = null;
	
	/**
	 * version
	 */
	static final String version = "1.5";
	
	public static final float[] BT_SELECTED = new float[]{
		2, 1, 0, 1, 0,
		1, 0, 1, 0, 1,
		0, 1, 0, 1, 0,
		1, 0, 1, 0, 2
	};
	
	public static final float[] BT_NOT_SELECTED = new float[]{
		1, 0, 0, 0, 0,
		0, 1, 0, 0, 0,
		0, 0, 1, 0, 0,
		0, 0, 0, 1, 0
	};

	private RelativeLayout root;//the root view
	
	private String TAG ="Visual Search";
	
	/**
	 * Runs task on its own background thread; onDestroy cancels it.
	 */
	private Timer timer = new Timer();
	
	/**
	 * Written on the timer thread; holds the last raw reply, or null when the fetch itself threw.
	 */
	private String pre_result_json_string = null;
	
	/**
	 * check version by network
	 */
	private Thread versionThread = new Thread(new Runnable(){
		public void run() {
			try {
				String ver = Util.openWithGet("http://app-site.example/ar/ver_cn.html");
				Log.i(TAG, "check program version, last version '"+ver+"' for server");
				// The comparison is between floats, so a reply of "1.10" reads as 1.1 and does not
				// count as newer than "1.5"; a null or non-numeric reply throws and is only
				// logged.
				if(Float.parseFloat(version)<Float.parseFloat(ver.trim())) {
					Uri uri = Uri.parse("http://app-site.example/ar/down.html");
					Intent it  = new Intent(Intent.ACTION_VIEW, uri);
					Main.this.startActivity(it);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getClass() + " " + e.getMessage());
			}
		}
	});

	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		Log.i(TAG, "main: onCreate");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Width in pixels, used for the 60% explanation width and the half-width buttons.
		int screenWidth = display.getWidth();//get screen width

		//create a series of layouts
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams titleTextViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams msgTitleTextViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams explainTextViewParams = new RelativeLayout.LayoutParams((int)(screenWidth * 0.6), LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams leftButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rightButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		root = new RelativeLayout(this);
		root.setLayoutParams(containerParams);
		
		TextView textview = new TextView(this);
		textview.setText(R.string.app_name);
		textview.setLayoutParams(titleTextViewParams);
		textview.setHeight(40);
		textview.setTextSize(25f);
		textview.setTextColor(Color.WHITE);
		textview.setGravity(Gravity.CENTER);
		textview.setBackgroundResource(R.drawable.title_bg);//set a background image for this text view.
		root.addView(textview);
		
		TextView msgtextview = new TextView(this);
		msgtextview.setText("手机拍照，自动搜索...");
		msgTitleTextViewParams.topMargin = 40;
		msgtextview.setLayoutParams(msgTitleTextViewParams);
		msgtextview.setTextSize(15f);
		msgtextview.setTextColor(Color.BLACK);
		msgtextview.setGravity(Gravity.CENTER);
		msgtextview.setBackgroundResource(R.drawable.title_msg_bg);//set a background image for this text view.
		root.addView(msgtextview);

		ImageView imageview = new ImageView(this);
		imageview.setImageResource(R.drawable.main);
		imageViewParams.topMargin = 110;
		imageview.setLayoutParams(imageViewParams);
		root.addView(imageview);
		
		TextView explaintextview = new TextView(this);
		explaintextview.setText("使用图片搜索网络.");
		explainTextViewParams.topMargin = 200;
		// Centers the 60% wide text: on a 480-pixel screen the width is 288 and the left margin is
		// (480 - 288) / 2 = 96.
		explainTextViewParams.leftMargin = ((screenWidth - (int)(screenWidth * 0.6)) / 2);
		explaintextview.setLayoutParams(explainTextViewParams);
		explaintextview.setTextSize(17f);
		explaintextview.setTextColor(Color.BLACK);
		explaintextview.setGravity(Gravity.CENTER);
		root.addView(explaintextview);
		
		Button leftbutton = new Button(this);
		leftButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		leftbutton.setLayoutParams(leftButtonParams);
		leftbutton.setText("图书");
		leftbutton.setTextSize(35f);
		// Each button takes half the width, so the two fill the bottom row side by side.
		leftbutton.setWidth(screenWidth / 2);
		leftbutton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				// This button stores search type "0" and the other "1", in the shared Util.params,
				// before its camera screen opens.
				Util.params.put("search_type", "0");
				Intent intent = new Intent(Main.this, CameraView.class);
				startActivity(intent);
			}
		}); 
		
		root.addView(leftbutton);

		Button rightbutton = new Button(this);
		rightButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rightbutton.setLayoutParams(rightButtonParams);
		rightbutton.setText("条形码");
		rightbutton.setTextSize(35f);
		rightbutton.setWidth(screenWidth / 2);
		rightbutton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				Util.params.put("search_type", "1");
				Intent intent = new Intent(Main.this, BarcodeCameraView.class);
				startActivity(intent);
			}
		});
		root.addView(rightbutton);

		root.setBackgroundColor(Color.WHITE);
		super.setContentView(root);
		
		// First run 10 seconds after creation, then once every 24 hours (86,400,000 ms), always on
		// the timer's thread.
		timer.schedule(task, 10*1000l, 24*60*60*1000l);
		
		// Stores the id read from or created in the local table by vsid().
		VSID = vsid();
	}

	/**
	 * Stops the timer with the screen, so a finished or recreated screen leaves no polling thread.
	 */
	@Override
	protected void onDestroy() {
		// Stops future runs of task; a run already in progress still finishes.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back always qualifies, home only on its first press; either way, the superclass is first
		// asked to handle a home key event, and this path runs only when it returns false.
		if ((keyCode == KeyEvent.KEYCODE_BACK || (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0)) && super.onKeyDown(KeyEvent.KEYCODE_HOME, event) == false) {
			this.finish();
			Intent intent = new Intent();   
			intent.setAction( "android.intent.action.MAIN" );   
			intent.addCategory( "android.intent.category.HOME" );
			startActivity(intent);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onResume()
	{
		Log.i(TAG, "onResume()");
		// A missing extra matches nothing; writing "false" back stops the toast from showing again
		// on later resumes with the same intent.
		if(("true").equals(getIntent().getStringExtra("network_error"))) {
			Toast.makeText(this, "无法访问网络,无法正常使用!", Toast.LENGTH_LONG).show();
			getIntent().putExtra("network_error", "false");
		}
		
		// Resumes alternate: one starts the waiting thread and clears the field, the next only
		// creates a fresh thread, which the following resume starts, so the check runs on the
		// first resume and on every second one after it.
		if(versionThread != null && versionThread.getState() == Thread.State.NEW) {
			versionThread.start();
			versionThread = null;
		} else if(versionThread == null) {
			versionThread = new Thread(new Runnable(){
				public void run() {
					try {
						String ver = Util.openWithGet("http://app-site.example/ar/ver_cn.html");
						Log.i(TAG, "check program version, last version '"+ver+"' for server");
						if(Float.parseFloat(version)<Float.parseFloat(ver.trim())) {
							Uri uri = Uri.parse("http://app-site.example/ar/down.html");
							Intent it  = new Intent(Intent.ACTION_VIEW, uri);
							Main.this.startActivity(it);
						}
					} catch (Exception e) {
						Log.e(TAG, e.getClass() + " " + e.getMessage());
					}
				}
			});
		}
		
		// Opening this screen clears any pending result notification.
		NotificationManager notis = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notis.cancel(NOTIFY_VS_ID);
		
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item;
		
		item = menu.add("帮助");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent it = new Intent(Main.this, HelpView.class);
				Main.this.startActivity(it);
				
				return true;
			}
		});
		
		item = menu.add("关于我们");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent it = new Intent(Main.this, AboutUsView.class);
				Main.this.startActivity(it);
				
				return true;
			}
		});
		
		item = menu.add("反馈");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent it = new Intent(Main.this, FeedbackView.class);
				Main.this.startActivity(it);
				
				return true;
			}
		});
		
		return true;
	}
	
	private TimerTask task = new TimerTask(){
		@Override
		public void run() {
			Log.i(TAG, "start visual search task.");
			// Stays 0 when the fetch or the parse fails, which makes this run cancel the
			// notification.
			int count = 0;
			try {
				// Cleared first so that a failed fetch leaves null, not the previous run's reply.
				pre_result_json_string = null;
				String url = "http://search-gateway.example/ar_gateway/?vsid=" + Util.getVsid();
				pre_result_json_string = Util.openWithGet(url);
				Log.i(TAG, "url:"+url);
				Log.i(TAG, "return:"+pre_result_json_string);
				JSONArray arr = new JSONArray(pre_result_json_string);
				count = arr.length();
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			
			NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			// Any non-empty array posts the notification with the entry count in its title and
			// badge number; tapping it opens HistoryResultView. Example: 3 entries give a title
			// starting with "(3)".
			if(count != 0){
				Notification note = new Notification(R.drawable.icon, "有结果了", System.currentTimeMillis());
				PendingIntent i = PendingIntent.getActivity(Main.this, 0, new Intent(Main.this, HistoryResultView.class), 0);
				note.setLatestEventInfo(Main.this, "("+count+")慧眼识图", "你上次的搜索有了新结果", i);
				note.number = count;
				
				mgr.notify(NOTIFY_VS_ID, note);
			} else {
				// An empty array or a failure removes any notification from an earlier run.
				mgr.cancel(NOTIFY_VS_ID);
			}
		}
	};
	
	/**
	 * Returns the id in the first row of VSUSER and creates the database and table if they are
	 * absent. When the table is empty it builds an id from "Android", a yyyyMMddHHmmss timestamp
	 * and a random number from 0 to 9999, then stores it, so later calls return the same id.
	 */
	String vsid() {
		SQLiteDatabase db = openOrCreateDatabase("vsiddb", Context.MODE_PRIVATE, null);
	    String sql = "CREATE TABLE IF NOT EXISTS VSUSER (ID INTEGER PRIMARY KEY autoincrement, VSID TEXT, CREATETIME INTEGER)";
	    db.execSQL(sql);
	    
	    String vsid = null;
	    Cursor cursor = db.rawQuery("SELECT * FROM VSUSER", null);
	    if(cursor.moveToFirst()){
	    	// Column 1 is VSID, after ID at column 0, in the order of the CREATE TABLE.
	    	vsid = cursor.getString(1);
	    } else {
	    	// The random part is not zero-padded, so the id length can vary by up to three
	    	// characters.
	    	vsid = "Android" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (int)(Math.random() * 10000);
	    	db.execSQL("INSERT INTO VSUSER(VSID, CREATETIME) VALUES('" + vsid + "', " + System.currentTimeMillis() + ")");
	    }
	    
	    cursor.close();
	    db.close();
		
		return vsid;
	}
}
