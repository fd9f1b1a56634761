/*
 * A help screen built in code: a title bar, a subtitle strip, HTML text in a scroll view, and a
 * back button that replays the back key. The subtitle and text come from the overridable
 * subtitle() and body(), so a subclass can reuse the whole layout with other words. The HTML is
 * turned into styled text with Html.fromHtml, and its links are made tappable. All children share
 * one RelativeLayout and are placed by fixed top margins, the title 40 pixels high and the
 * scrolling text starting at 65.
 */
package com.pelravia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class HelpView extends Activity {
	private RelativeLayout root;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placed before setContentView, since window features cannot be requested once content is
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
        // The 40-pixel height is what the subtitle's 40-pixel top margin counts on.
        titleTextView.setHeight(40);
        titleTextView.setTextSize(25);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setBackgroundResource( R.drawable.title_bg);
        this.root.addView(titleTextView);

        // Subtitle
        TextView msgtextview = new TextView(this);
        // Read through the overridable hook, so a subclass changes this strip without touching the
        // layout code.
        msgtextview.setText(subtitle());
        msgtextview.setPadding(10, 0, 10, 0);
        RelativeLayout.LayoutParams msgTitleTextViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        msgTitleTextViewParams.topMargin = 40;
        msgtextview.setLayoutParams(msgTitleTextViewParams);
        msgtextview.setTextSize(15);
        msgtextview.setTextColor(Color.BLACK);
        msgtextview.setGravity(Gravity.CENTER_VERTICAL);
        msgtextview.setBackgroundResource( R.drawable.title_msg_bg);
        this.root.addView(msgtextview);


        // help 

        TextView helptextview = new TextView(this);
        // Html.fromHtml handles the line breaks and anchors in body(); tags it does not support
        // are not rendered as markup.
        helptextview.setText(Html.fromHtml(body()));

        // Without a movement method the anchors are drawn as links but do nothing when tapped.
        helptextview.setMovementMethod(LinkMovementMethod.getInstance());
        
        helptextview.setPadding(10, 10, 10, 10);
        helptextview.setTextColor(Color.BLACK);
        helptextview.setTextSize(15);
        RelativeLayout.LayoutParams helpParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        helptextview.setLayoutParams(helpParams);
        
        ScrollView scrollView = new ScrollView(this);
        // Filling the parent below the 65-pixel margin keeps long text scrolling inside this view
        // instead of running off the screen.
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        scrollParams.topMargin = 65;
        scrollView.setLayoutParams(scrollParams);
        // A ScrollView holds a single child, so the text view is its only content.
        scrollView.addView(helptextview);
        
        this.root.addView(scrollView);





 
        // Back button
        Button leftbutton = new Button(this);
        leftbutton.setText("");
        leftbutton.setTextSize(15);
        leftbutton.setWidth(60);
        leftbutton.setHeight(40);
        leftbutton.setGravity(Gravity.CENTER);
        leftbutton.setBackgroundResource( R.layout.back_button_bg);
        // The fixed 60x40 matches the width and height set on the button and fits it within the
        // 40-pixel title bar.
        RelativeLayout.LayoutParams leftbuttonparams = new RelativeLayout.LayoutParams(60, 40);
        leftbuttonparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftbuttonparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        leftbuttonparams.topMargin = 3;
        leftbuttonparams.leftMargin = 6;
        
        leftbutton.setLayoutParams(leftbuttonparams);
        leftbutton.setOnClickListener(backClick);
        // Added after the scroll view so it is drawn over the title bar and gets its taps.
        this.root.addView(leftbutton);

        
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

	/**
	 * The strip under the title bar.
	 */
	protected String subtitle() {
		return "使用帮助";
	}

	/**
	 * The HTML of the screen's text.
	 */
	protected String body() {
		// The HTML is built anew on each call; a subclass overriding this should keep to the tags
		// Html.fromHtml understands, such as the line breaks and anchors used here.
		return "示例公司的手机慧眼识图Visual Search是一款"+
				"智能搜索产品。用户只需运行本程序，选择合适的类别，然后将手机对准想识别的"+
				"物体点击“拍摄”按钮，即可得到系统分析搜索结果。<br/><br/>"+
				"目前支持的物品类别：书本，条形码。示例公司会不断的改进本产品，将会支持更多的物品类别"+
				"，提高用户体验。<br/><br/>拍摄注意事项：<br/><br/>由于拍摄的图片质量影响搜索结果的准确度。"+
				"请尽量在光线充足的情况下对准目标物体进行拍摄，并将目标物品置于取景框内。<br/><br/>" +
				"<a href=\"http://download.example/ar/down.html\">点击查看下载更多手机型号版本</a><br/>";
	}
}
