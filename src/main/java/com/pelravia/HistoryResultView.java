/*
 * Shows a user's earlier searches as a page of linked thumbnails. onCreate builds a fixed header
 * of three views on a root RelativeLayout. Each onResume clears the result notification and
 * fetches a JSON array for the stored id on a background thread, turning each object into a
 * key-value map. Then, on the UI thread, it replaces any earlier result view with a WebView
 * holding one linked image per entry, or shows a toast when nothing came back. The header button,
 * the back key and the home key all finish the screen and open the home screen.
 */
package com.pelravia;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravia.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Historical Results shows all the historical results to users.
 */
public class HistoryResultView extends Activity{

	/**
	 * Tag for Log output.
	 */
	private static String TAG = "HistoryResultView";

	/**
	 * Holds the entries last shown; each fetch replaces it on the UI thread with a complete list.
	 */
	List<Map<String, Object>> datas = null;

	/**
	 * This and encoding are passed to loadDataWithBaseURL for the generated page.
	 */
	final String mimeType = "text/html";
	final String encoding = "utf-8";
	/**
	 * Its first three children (title, message, back button) form the fixed header that onResume
	 * keeps when it clears old results.
	 */
	private RelativeLayout root;//the root layout
	
	//Define the method that how to  react when users push back button
	private Button.OnClickListener backClick = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			// Finishing first removes this screen from the back stack, so coming back from the
			// home screen does not return here.
			HistoryResultView.this.finish();
			Intent intent = new Intent();   
			// MAIN with category HOME brings up the device's home screen, not the previous screen
			// of this app.
			intent.setAction( "android.intent.action.MAIN" );   
			intent.addCategory( "android.intent.category.HOME" );
			startActivity(intent);
		}
	}; 
	
	/**
	 * call out by System
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which this method calls last;
		// calling it afterwards throws.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		root = new RelativeLayout(this);
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		root.setLayoutParams(rootParams);
		
		TextView textview = new TextView(this);
		textview.setText(R.string.app_name);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		textview.setLayoutParams(layoutParams);
		textview.setHeight(40);
		textview.setTextSize(25f);
		textview.setTextColor(Color.WHITE);
		textview.setGravity(Gravity.CENTER_HORIZONTAL);
		textview.setBackgroundResource(R.drawable.title_bg);
		root.addView(textview);
		
		Button leftbutton = new Button(this);
		leftbutton.setText("");
		leftbutton.setTextSize(15.0f);
		leftbutton.setWidth(60);
		leftbutton.setHeight(40);
		leftbutton.setBackgroundResource(R.layout.back_button_bg);
		RelativeLayout.LayoutParams leftbuttonparams = new RelativeLayout.LayoutParams(60, 40);
		leftbuttonparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftbuttonparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		leftbuttonparams.topMargin = 3;
		leftbuttonparams.leftMargin = 6;
		leftbutton.setGravity(Gravity.CENTER);
		leftbutton.setLayoutParams(leftbuttonparams);
		leftbutton.setOnClickListener(backClick);
		
		TextView msgtextview = new TextView(this);
		msgtextview.setText("这些是您以前的拍摄搜索...");
		RelativeLayout.LayoutParams msgTitleTextViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// A top margin of 40 puts the message just below the 40-pixel-high title.
		msgTitleTextViewParams.topMargin = 40;
		msgtextview.setLayoutParams(msgTitleTextViewParams);
		msgtextview.setTextSize(15.0f);
		msgtextview.setTextColor(Color.GRAY);
		msgtextview.setGravity(Gravity.CENTER_VERTICAL);
		msgtextview.setBackgroundResource(R.drawable.title_msg_bg);
		root.addView(msgtextview);
		
		// Added after the message, so it becomes child 2, the last of the three header views that
		// onResume keeps, and draws over the title's left edge.
		root.addView(leftbutton);
		root.setBackgroundColor(Color.WHITE);
		super.setContentView(root);
	}

	/**
	 * call out by System
	 */
	@Override
	protected void onResume() {
		
		NotificationManager notis = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the notification that Main posts under the same id, since this screen shows
		// those results.
		notis.cancel(Main.NOTIFY_VS_ID);
		
		// The history is fetched on its own thread, so a slow network does not hold the screen;
		// what came back is shown on the UI thread.
		new Thread() {
			public void run() {
				// Each fetch fills its own list, so a later resume's fetch cannot change it while it is shown.
				final List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
				try {
					// The reply must be a JSON array of objects; any failure in fetching or
					// parsing is only logged, leaving found with whatever entries were added
					// before it, possibly none.
					String str = Util.openWithGet("http://search-gateway.example/ar_gateway/?vsid="+Util.getVsid());
					JSONArray arr = new JSONArray(str);
					for(int i=0; i<arr.length(); i++){
						JSONObject o = arr.getJSONObject(i);
						Map<String, Object> item = new HashMap<String, Object>();
				
						// Copies every key as it is, so an entry lacks any key the server left
						// out; attr then renders such a missing value as the text "null".
						for(Iterator<String> names = o.keys();names.hasNext();){
							String name = names.next();
							item.put(name, o.get(name));
						}
				
						found.add(item);
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
				// Views may only be changed on the UI thread, so the result is handed over with
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						// Drops what the last resume showed: only the title, the message and the back button stay.
						root.removeViews(3, root.getChildCount() - 3);
						datas = found;
						// found is never null, so only the size matters: an empty or failed fetch
						// takes the toast path.
						if(datas != null && datas.size() > 0){
							WebView webView = new WebView(HistoryResultView.this);
							RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
							// 70 pixels clears the 40-pixel title and the message under it.
							webParams.topMargin = 70;
							webView.setLayoutParams(webParams);			
							String htmldata = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><style type=\"text/css\">span.name > a{font-size: 12pt; color: blue;}span.desc, span.rating {font-size: 10pt; color: black;}span.price{font-size: 10pt; color: black; float: right;}span.link{font-size: 9pt; color: #008000;}div.spon{background-color: #DFDFDF;}</style></head><body>";
			
							for(Map<String, Object> i : datas){
								// Each entry becomes a 120 by 147 thumbnail that links to its link
								// with a type parameter appended and has its time as the tooltip;
								// all values pass through attr, so quotes and angle brackets
								// cannot break the markup.
								htmldata += "<a href=\"" + attr(i.get("link") +"&type=iphoneclientlink") + "\" title=\"" + attr(i.get("time")) +"\">"+
									"<img src=\""+attr(i.get("imageurl"))+"\" width=\"120\" height=\"147\" border=\"0\"></a> ";
							}

							htmldata += "</body>";
							// Loads the page as UTF-8 HTML, matching the charset declared in its
							// head.
							webView.loadDataWithBaseURL(null, htmldata, mimeType, encoding, null);
							root.addView(webView);
						} else {
							Toast.makeText(HistoryResultView.this, "no results!", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
		
		super.onResume();
	}
	
	/**
	 * Turns any value, null included, into text with HTML special characters escaped, for use
	 * inside attribute values; for example a"b becomes a&quot;b.
	 */
	private static String attr(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press takes this path, not auto-repeat events; other keys get the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) && event.getRepeatCount() == 0) {
			this.finish();
			Intent intent = new Intent();   
			intent.setAction( "android.intent.action.MAIN" );   
			intent.addCategory( "android.intent.category.HOME" );
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
