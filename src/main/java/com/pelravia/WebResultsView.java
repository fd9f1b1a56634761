/*
 * Shows a recognition result sent as a JSON array string in the intent extra "res": element 0
 * describes the recognized item and every later element is a web result. onCreate builds a title
 * bar with a back button as the first child of root. Each onResume removes all children after it,
 * then adds either a name label, a caption and a WebView with an HTML page of item details and
 * result links, or a no-result message. The back button sends synthetic back-key events. The Home
 * key is handled in onKeyDown, and the options menu opens the help, about and feedback screens.
 */
package com.pelravia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebResultsView extends Activity {

	private static String TAG = "WebResults";
	
	/**
	 * The title bar is always this layout's child 0, added in onCreate, and onResume depends on
	 * that index when it clears old content.
	 */
	private RelativeLayout root;
	
	/**
	 * Display width in pixels, read once in onCreate and used to size the image and name views.
	 */
	private int screenWidth;
	
	/**
	 * Rebuilt on each successful resume from array elements 1 onward; each map holds the element's
	 * raw values plus a derived "linksub".
	 */
	List<Map<String, Object>> datas = null;
	
	/**
	 * Last non-null "res" extra seen by onResume.
	 */
	String res;
	
	final String mimeType = "text/html";
	final String encoding = "utf-8";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "main: onCreate");
        
        // 去掉标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        WindowManager windowManager = this.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        
        // 获取设备运行页面宽度
        screenWidth = display.getWidth();
        
        LayoutParams rootParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        root = new RelativeLayout(this);
		root.setLayoutParams(rootParams);
		
		RelativeLayout title = new RelativeLayout(this);
		title.setBackgroundResource(R.drawable.web_result_title_bg);
		title.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView titleTextView = new TextView(this);
		titleTextView.setText(R.string.app_name);
		titleTextView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		titleTextView.setHeight(40);
		titleTextView.setTextSize(25);
		titleTextView.setTextColor(Color.DKGRAY);
		titleTextView.setGravity(Gravity.CENTER);
		title.addView(titleTextView);
		
		Button leftbutton = new Button(this);
        leftbutton.setText("");
        leftbutton.setTextSize(15);
        leftbutton.setWidth(60);
        leftbutton.setHeight(40);
        leftbutton.setBackgroundResource(R.layout.back_button_bg);
        // The 60 by 40 pixel button is pinned to the top-left corner of the title bar. Because
        // both are children of the same RelativeLayout, it sits over the centred title text.
        RelativeLayout.LayoutParams leftbuttonparams = new RelativeLayout.LayoutParams(60,40);
        leftbuttonparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftbuttonparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        leftbuttonparams.topMargin = 3;
        leftbuttonparams.leftMargin = 6;
        leftbutton.setGravity(Gravity.CENTER);
        leftbutton.setLayoutParams(leftbuttonparams);
        leftbutton.setOnClickListener(leftClickListener);
		title.addView(leftbutton);
		
		root.setBackgroundColor(Color.WHITE);
		root.addView(title);
        
        super.setContentView(root);
    }
	private View.OnClickListener leftClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A down and an up event are both sent, so the key goes through onKeyDown and the
			// framework's back handling just as a hardware back press would.
			WebResultsView.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
			WebResultsView.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
		}
		
	};
	@Override
	protected void onResume() {
		Log.i(TAG,"onResume()");
		// Both extras are read again on each resume. An err value only raises a toast and does not
		// stop the rendering below.
		String res = super.getIntent().getStringExtra("res");
		String err = super.getIntent().getStringExtra("err");
		if(res != null) {
			this.res = res;
		}
		if(err != null) {
			Toast.makeText(this, err, Toast.LENGTH_LONG).show();
		}
		// Drops what the last resume showed: only the title bar stays.
		root.removeViews(1, root.getChildCount() - 1);
		try {
			JSONArray arr = new JSONArray(res);
			
			JSONObject o = null;
			// An empty array leaves o null, which sends control to the no-result branch with the
			// generic message.
			if(arr.length() > 0) {
				o = arr.getJSONObject(0);
			}
			// The first element counts as a hit only when it has no "error" key or that key is
			// JSON null; any other error value shows the no-result view.
			if(o != null && o.isNull("error")) {
				
				if(o != null) {
			        ImageView imageview = new ImageView(this);
			        // The constructor's width of 30% of the screen and height of 150 are replaced
			        // at once by 60 by 60.
			        RelativeLayout.LayoutParams imageviewparams = new RelativeLayout.LayoutParams((int)(screenWidth*0.3),150);
			        imageviewparams.width = 60;
			        imageviewparams.height = 60;
			        imageviewparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
			        imageviewparams.topMargin = 45;
			        imageview.setLayoutParams(imageviewparams);
			        imageview.setOnClickListener(imageClickListener);
			        String url = null;
			        // The image URL is the first of imgurl or imageurlall that starts with "http".
			        // Failing both, imageurl is used as given, whatever its prefix. For example,
			        // an imgurl of "/a.jpg" with an imageurlall starting "http" picks imageurlall.
			        if(!o.isNull("imgurl")) {
			        	url = o.getString("imgurl");
			        }
			        if(!(url!=null&&url.startsWith("http"))) {
				        url = null;
				        if(!o.isNull("imageurlall")) {
				        	url = o.getString("imageurlall");
				        }
				        if(!(url!=null&&url.startsWith("http"))) {
				        	url = null;
					        if(!o.isNull("imageurl")) {
					        	url = o.getString("imageurl");
					        }
				        }
			        	
			        }
			        // The chosen URL is written back into element 0, which the HTML builder later
			        // reads again from the array as the same object. Storing null removes the key,
			        // so the img src becomes empty.
			        o.put("imageurl", url);
			        boolean hasImage = false;
			        TextView nametextview = new TextView(this); 
			        // With hasImage false the width is FILL_PARENT. The fixed 150 px height and 40
			        // px top margin place the label just under the title bar.
			        RelativeLayout.LayoutParams textviewparams = new RelativeLayout.LayoutParams(hasImage?(int)(screenWidth*0.7):LayoutParams.FILL_PARENT,150);
			        textviewparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			        textviewparams.topMargin = 40;
			        nametextview.setLayoutParams(textviewparams);
			        // For type "product" the label is name, spec and unit, then a barcode line
			        // from "id"; missing parts become empty strings. For example, name "Milk", no
			        // spec, unit "1L" and id "123" give "Milk  1L" and then the barcode line.
			        // Other types show only the name, and a missing name throws JSONException,
			        // which is caught below.
			        if(!o.isNull("type") && "product".equals(o.getString("type"))) {
			        	nametextview.setText(o.getString("name") + " "
			        			+ (o.isNull("spec") ? "" : o.getString("spec")) + " " 
			        			+ (o.isNull("unit") ? "" :o.getString("unit")) + "\n"
			        			+ (o.isNull("id") ? "" : "条码: " + o.getString("id")));
			        } else {
			        	nametextview.setText(o.getString("name"));
			        }
					nametextview.setTextSize(15);
					nametextview.setPadding(10, 10, 10, 0);
					nametextview.setTextColor(Color.BLACK);
					nametextview.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			        root.addView(nametextview);

					
        			TextView resultstextview = new TextView(this); 
        			resultstextview.setText("搜索结果如下：");
			        //结果提示
        			RelativeLayout.LayoutParams resultparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        			// Top margins of 40, 100 and 130 stack the label, caption and WebView
        			// vertically, since none of them uses a below-rule.
        			resultparams.topMargin = 100;
        			resultstextview.setLayoutParams(resultparams);
        			resultstextview.setTextSize(13);
        			resultstextview.setTextColor(Color.BLACK);
        			resultstextview.setBackgroundResource(R.drawable.web_results_bg);
        			resultstextview.setPadding(6, 6, 6, 6);
        			root.addView(resultstextview);
			        
			        RelativeLayout.LayoutParams listviewparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			        
			        listviewparams.topMargin = 130;
			        datas = new ArrayList<Map<String, Object>>();
			        // The loop starts at 1 because element 0 is the recognized item, not a web
			        // result.
			        for(int i = 1; i < arr.length();i++){
			    		o = arr.getJSONObject(i);
			    		Map<String,Object> item = new HashMap<String,Object>();
			    		Iterator<?> it = o.keys();
			    		while(it.hasNext()) {
			    			String name = (String) it.next();
			    			item.put(name, o.get(name));
			    		}
			    		item.put("linksub", item.get("link").toString()
			    				.substring(0,Math.min(40, item.get("link").toString().length()))
			    				+ "..."
			    				);
			    		if(item.get("linksub").toString().startsWith("http://")){
				    		item.put("linksub", item.get("linksub").toString()
				    				.substring(7));
			    		}
			    		datas.add(item);
			        }
					// The loop above reassigned o, so element 0 is fetched again to build the
					// detail block.
					o = arr.getJSONObject(0);
		            WebView webview = new WebView(this);
		            webview.setLayoutParams(listviewparams);
		            StringBuffer htmlstr = new StringBuffer();
		            htmlstr.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" +
		            		"<style type=\"text/css\">" +
		            		"span.field, div.item, body {font-size: 10pt;}"+
		            		"span.name > a{font-size: 12pt; color: blue;}" +
		            		"span.desc, span.rating {font-size: 10pt; color: black;}" +
		            		"span.price{font-size: 10pt; color: black; float: right;}" +
							"span.link{font-size: 9pt; color: #008000;}" +
							"div.spon{background-color: #DFDFDF;}" +
							"</style>" +
		            		"</head>" +
		            		"<body>");
		            
					// The detail block is chosen by content. Any non-null author gives the book
					// layout, where each empty or blank field is left out, desc is cut to 300
					// characters and followed by "...", and compositeRating is cut to 3 characters
					// and followed by "/" and ratingPeoples. Otherwise, type "isbn" shows the info
					// HTML and a desc cut to 800 characters. Any other type adds no detail block.
					if (!o.isNull("author")) { //如果是书图片的话
						htmlstr.append("<div class=\"item\">" 
								+ "<img src=\"" + (o.isNull("imageurl") ? "" : o.getString("imageurl")) + "\" width=\"150\" height=\"220\" alt=\"图书没有图片\" style=\"float: left; padding: 0px 5px 3px 0px;\"/> "
								+ (!o.isNull("author") && o.getString("author").trim().length() != 0 ? "<span class=\"field\">作者:</span>" + o.getString("author") + "<br/>" : "")
								+ (!o.isNull("press") && o.getString("press").trim().length() != 0 ? "<span class=\"field\">出版社:</span>" + o.getString("press") + "<br/>" : "")
								+ ((!o.isNull("publicationdate") && o.getString("publicationdate").trim().length() != 0) ? "<span class=\"field\">出版日期:</span>" + o.getString("publicationdate") + "<br/>" : "")
								+ ((!o.isNull("workds") && o.getString("workds").trim().length() != 0) ? "<span class=\"field\">字数:</span>" + o.getString("workds") + "<br/>" : "")
								+ (!o.isNull("edition") && o.getString("edition").trim().length() != 0 ? "<span class=\"field\">版次:</span>" + o.getString("edition") + "<br/>" : "")
								+ (!o.isNull("pages") && o.getString("pages").trim().length() != 0 ? "<span class=\"field\">页数:</span>" + o.getString("pages") + "<br/>" : "")
								+ ((!o.isNull("printingtime") && o.getString("printingtime").trim().length() != 0) ? "<span class=\"field\">印刷时间:</span>" + o.getString("printingtime") + "<br/>" : "")
								+ (!o.isNull("folio") && o.getString("folio").trim().length() != 0 ? "<span class=\"field\">开本:</span>" + o.getString("folio") + "<br/>" : "")
								+ (!o.isNull("yinci") && o.getString("yinci").trim().length() != 0 ? "<span class=\"field\">印次:</span>" + o.getString("yinci") + "<br/>" : "")
								+ (!o.isNull("paper") && o.getString("paper").trim().length() != 0 ? "<span class=\"field\">纸张:</span>" + o.getString("paper") + "<br/>" : "")
								+ (!o.isNull("isbn") && o.getString("isbn").trim().length() != 0 ? "<span class=\"field\">ISBN:</span>" + o.getString("isbn") + "<br/>" : "")
								+ (!o.isNull("packaging") && o.getString("packaging").trim().length() != 0 ? "<span class=\"field\">包装:</span>" + o.getString("packaging") + "<br/>" : "")
								+ ((!o.isNull("price") && o.getString("price").trim().length() != 0) ? "<span class=\"field\">定价:</span>" + o.getString("price") + "<br/>" : "")
								+ ((!o.isNull("desc") && o.getString("desc").trim().length() != 0) ? "<span class=\"field\">简介:</span>" + o.getString("desc").substring(0, Math.min(o.getString("desc").length(), 300)) + "...<br/>" : "")
								+ ((!o.isNull("compositeRating") && o.getString("compositeRating").trim().length() != 0) ? "<span class=\"field\">综合评分:</span>" + o.getString("compositeRating").substring(0, Math.min(3, o.getString("compositeRating").length())) + "/" + (!o.isNull("ratingPeoples") && o.getString("ratingPeoples").trim().length() != 0 ? o.getString("ratingPeoples") : "") + "<br/>" : "")
								+ "</div><hr/>");
					} else if (!o.isNull("type") && "isbn".equals(o.getString("type"))) {
						htmlstr.append("<div class=\"item\">" 
								+ "<img src=\"" + (o.isNull("imageurl") ? "" : o.getString("imageurl")) + "\" width=\"150\" height=\"220\" alt=\"图书没有图片\" style=\"float: left; padding: 0px 5px 3px 0px;\"/> "
								+ ((!o.isNull("info")) ? o.getString("info") + "<br/>" : "")
								+ ((!o.isNull("desc") && o.getString("desc").trim().length() != 0) ? "<span class=\"field\">简介:</span>" + o.getString("desc").substring(0, Math.min(o.getString("desc").length(), 800)) + "...<br/>" : "")
								+ "</div><hr/>");
					}
					
					for(Map<String, Object> it : datas) {
						// Rows whose spon is the string "true" use the grey spon class and omit
						// the link line. A price line appears only when result_type is "google
						// shopping".
						htmlstr.append("<div class=\"" + ("true".equals(it.get("spon"))?"spon":"item") + "\">" 
								+ "<span class=\"name\"><a href=\"" + it.get("link") + "\">" + it.get("name") + "</a></span>" 
								+ "<span class=\"desc\"><br/>" + it.get("desc") + "</span><br/>"
								+ ("google shopping".equals(it.get("result_type"))?"<span class=\"price\">价格：" + it.get("price") + "</span><br/>" : "")
								+ ("true".equals(it.get("spon"))?"":"<span class=\"link\">" + it.get("linksub") + "</span>")
								+ "</div><hr/>");
					}
					htmlstr.append("</body></html>");
	
			        // With a null base URL and null history URL, the page is loaded as the HTML
			        // text and UTF-8 encoding given by the fields.
			        webview.loadDataWithBaseURL(null, htmlstr.toString(),mimeType, encoding,null);
			        
			        root.addView(webview);
				}
			} else {
				TextView noresultview = new TextView(this);
				// When there is no first element or it has no barcode, the generic message with
				// photo tips is shown; otherwise the scanned barcode is echoed with a not-found
				// note.
				if(o == null || o.isNull("barcode")){
					noresultview.setText("对不起，没有找到相关结果！" +
							"\n\n\n拍摄注意事项：\n由于拍摄的图片质量决定了搜索结果的准确度。" +
							"请尽量在光线充足的情况下对准物体进行拍摄，" +
							"并将物品置于取景框内。\n");
					noresultview.setTextSize(13);
				} else if(!o.isNull("barcode")){
					noresultview.setText("扫描成功!\n" +
							"结果: " + o.getString("barcode") + "\n\n" +
							"对不起，可能让你失望了！我们没有找到对应条码的相关结果！");
					noresultview.setTextSize(15);
				}
				
				RelativeLayout.LayoutParams  noresultparams= new RelativeLayout.LayoutParams (LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
				noresultparams.topMargin = 50;
				noresultparams.leftMargin = 6;
				noresultview.setLayoutParams(noresultparams);
				noresultview.setTextColor(Color.BLACK);
				root.addView(noresultview);
			}
			
		} catch (JSONException e) {
			// A JSONException anywhere stops the rest of the build, and any views added before it
			// stay on screen.
			Toast.makeText(this, "对不起，没有相关数据！", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		super.onResume();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        switch (keyCode) {  
        	case KeyEvent.KEYCODE_HOME: {
        		// The activity is finished and a MAIN/LAUNCHER intent is started, and returning
        		// true keeps the key from the default handling.
        		finish();
        		Intent intent = new Intent();
    			intent.setAction("android.intent.action.MAIN");
    			intent.addCategory("android.intent.category.LAUNCHER");
    			startActivity(intent);
    			return true;
    		}
        }  
        return super.onKeyDown(keyCode, event);  
    }
	
	private View.OnClickListener imageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// ResultImageView is started with no extras.
			Intent it = new Intent(WebResultsView.this, ResultImageView.class);
			startActivity(it);
			
		}
		
	};

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each of the three menu items starts its own activity, and each listener returns true to
        // mark the click as handled.
        MenuItem item = menu.add("帮助");
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            	Intent it = new Intent(WebResultsView.this, HelpView.class);
    			startActivity(it);
                  return true;
            }
        });
        
        item = menu.add("关于我们");
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
		        Intent it = new Intent(WebResultsView.this, AboutUsView.class);
		        startActivity(it);
		        return true;
            }
        });
        
        item = menu.add("反馈");
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    		public boolean onMenuItemClick(MenuItem item) {
		        Intent it = new Intent(WebResultsView.this, FeedbackView.class);
		        startActivity(it);
		        return true;
            }
        });
        
        return true; 
    }
}
