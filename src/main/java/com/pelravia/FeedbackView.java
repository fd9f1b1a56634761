/*
 * A feedback screen built in code: a title bar, a subtitle strip, a WebView holding fixed HTML
 * with contact links and a form, and a back button. All children sit in one RelativeLayout and are
 * placed by fixed top margins rather than layout rules, so the 40-pixel title, the subtitle at 40
 * and the form at 65 depend on one another. The form posts the typed text together with hidden
 * fields, one taken from Util.getVsid(), to a remote gateway. The back button replays the back
 * key, so leaving works as with the hardware key.
 */
package com.pelravia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelravia.common.Util;

public class FeedbackView extends Activity {
	private RelativeLayout root;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placed before setContentView, since window features cannot be requested after content is
        // set.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Create view object
        
        this.root = new RelativeLayout(this);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        this.root.setLayoutParams(rootParams);
        
        // Title
        TextView titleTextView = new TextView(this);
        titleTextView.setText(R.string.app_name);
        RelativeLayout.LayoutParams titleTextViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        titleTextView.setLayoutParams(titleTextViewParams);
        // This 40-pixel height is what the subtitle's 40-pixel top margin below relies on to sit
        // just under the title.
        titleTextView.setHeight(40);
        titleTextView.setTextSize(25);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setBackgroundResource( R.drawable.title_bg);
        this.root.addView(titleTextView);

        // Subtitle
        TextView msgtextview = new TextView(this);
        msgtextview.setText("使用反馈");
        msgtextview.setPadding(10, 0, 10, 0);
        RelativeLayout.LayoutParams msgTitleTextViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // Pushes the strip below the 40-pixel title bar; changing one height means changing this
        // margin too.
        msgTitleTextViewParams.topMargin = 40;
        msgtextview.setLayoutParams(msgTitleTextViewParams);
        msgtextview.setTextSize(15);
        msgtextview.setTextColor(Color.BLACK);
        msgtextview.setGravity(Gravity.CENTER_VERTICAL);
        msgtextview.setBackgroundResource( R.drawable.title_msg_bg);
        this.root.addView(msgtextview);


        // Feedback form
        WebView formview = new WebView(this);
        
        // With a null base URL the page has no origin of its own. The vsid value is read once,
        // when the screen is created, and written into a hidden form field, so a later change in
        // Util is not seen until the screen is rebuilt.
        formview.loadDataWithBaseURL(null, 
        		"<html><head>" +
        		"<meta name=\"ContentType\" content=\"text/html;charset=utf-8\"/>" +
        		"</head>" +
        		"<body style=\"font-size: 15px; line-height: 140%\">" +
        		"用户问题，建议，或合作，" +
        		"欢迎联系我们！<br/>" +
        		"客服邮件：<a href='mailto:contact@vendor.example'>contact@vendor.example</a><br/>" +
        		"网址：<a href=\"http://www.vendor.example\">http://www.vendor.example</a><br/><br/>" +
        				"<form method='post' action='http://gateway.example/ar_gateway/'>"+
        				"<textarea style='width:95%;' rows='5' name='content'>请输入你的反馈</textarea>" +
        				"<input type='hidden' name='vsid' value='"+Util.getVsid()+"'><input type='hidden' name='l' value='cn'>"+
        				"<br/><br/><input type='submit' value='提交' style='width:50%;float:right; font-size: 20px;' onclick=\"this.value='提交中...'\">" +
        				"</body></html></form>", 
        		"text/html", "utf-8", null);
        
        formview.setPadding(10, 10, 10, 10);
        RelativeLayout.LayoutParams formParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // Leaves room for the 40-pixel title and the subtitle strip beneath it; the form overlaps
        // them if either grows past 65 pixels.
        formParams.topMargin = 65;
        formview.setLayoutParams(formParams);
        
        this.root.addView(formview);


 
        // Back button
        Button leftbutton = new Button(this);
        // The button shows no text; its look comes from the background resource.
        leftbutton.setText("");
        leftbutton.setTextSize(15);
        leftbutton.setWidth(60);
        leftbutton.setHeight(40);
        leftbutton.setGravity(Gravity.CENTER);
        leftbutton.setBackgroundResource( R.layout.back_button_bg);
        // The fixed 60x40 matches the width and height set on the button itself and the 40-pixel
        // title, so the button fits inside the title bar.
        RelativeLayout.LayoutParams leftbuttonparams = new RelativeLayout.LayoutParams(60, 40);
        leftbuttonparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftbuttonparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        leftbuttonparams.topMargin = 3;
        leftbuttonparams.leftMargin = 6;
        
        leftbutton.setLayoutParams(leftbuttonparams);
        leftbutton.setOnClickListener(backClick);
        // Added last so it is drawn over the title bar and receives its taps.
        this.root.addView(leftbutton);

        
        // The white background is what the black subtitle text is set against.
        this.root.setBackgroundColor(Color.WHITE);
        
        super.setContentView(this.root);
        
    }
	
    private OnClickListener backClick = new Button.OnClickListener() {

		public void onClick(View v) {
			// Feeds a synthetic back-key press and release through dispatchKeyEvent so this button
			// takes the same path as the hardware back key.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Both halves are sent because Activity's default back handling tracks the press on
			// the down event and acts on the up event in newer platform releases.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
    };

}
