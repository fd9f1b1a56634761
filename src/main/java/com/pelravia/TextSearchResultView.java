/*
 * Shows web search results for a word passed in the starting intent as a tappable list, and opens
 * a tapped row's link with an ACTION_VIEW intent. onResume reads and trims the word, then load()
 * either binds the cached results to the ListView or starts a worker thread that calls getDatas.
 * On success the worker posts back to the UI thread, which stores the results in the cache and
 * calls load() again to bind them. The datas field always holds the list most recently looked up,
 * and the click listener indexes into it by row position.
 */
package com.pelravia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.pelravia.common.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextSearchResultView extends Activity {
	private static String TAG = "TextSearchView";
	private List<Map<String, String>> datas = null;
	private String word = null;
	/**
	 * Holds at most one word's results, because each successful fetch clears it before putting the
	 * new entry.
	 */
	private Map<String, List<Map<String, String>>> cache = new HashMap<String, List<Map<String,String>>>(); 
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The row position matches the index in datas because the adapter was built from that
			// same list.
			Uri uri = Uri.parse(datas.get(position).get("link"));
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textsearch_listview);
	}
	
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		// The word is read again on every resume, so coming back with the same word redisplays
		// from the cache without a new request.
		word = getIntent().getStringExtra("word");
		// A missing or whitespace-only word shows a toast and is set to null, so load() returns at
		// once and nothing is bound.
		if (word == null || "".equals(word.trim()) ) {
			Toast.makeText(this, "搜索内容为空", Toast.LENGTH_LONG).show();
			word = null;
		} else {
			word = word.trim();
			this.setTitle("可视化搜索-" + word);
		}
		load();
		super.onResume();
	}

	private void load() {
		if (word == null) {
			return;
		}
		datas = cache.get(word); // 先从缓冲区获取，如果没有则去读直接读网络
		if (datas == null) { 
			Toast.makeText(this, "正在加载...", Toast.LENGTH_LONG).show();
			// The network is read on its own thread; on the UI thread load() runs again and shows
			// what was cached. A failed search is not cached, so the word loads again next time.
			final String wd = word;
			new Thread() {
				public void run() {
					final List<Map<String, String>> found = getDatas(wd, 20);
					runOnUiThread(new Runnable() {
						public void run() {
							if (found != null) {
								cache.clear(); // 只保存最后查询的内容
								cache.put(wd, found);
								load();
							}
						}
					});
				}
			}.start();
			return;
		}
	
		// The key array and the view-id array pair up by position: name goes to the title view,
		// desc to the text view and link to the link view.
		SimpleAdapter saImageItems = new SimpleAdapter(this, datas,
				R.layout.textsearch_item, new String[] { "name", "desc", "link" },
				new int[] { R.id.ItemTitle, R.id.ItemText, R.id.ItemLink });

		ListView list = (ListView) findViewById(R.id.TextSearchListView);
		
		list.setAdapter(saImageItems);
		
		list.setOnItemClickListener(itemClickListener);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, String>> getDatas(String wd, int webitemnum) {
		String url = "http://gateway.example/ar_gateway/?ac=baidus&word=@word&webitemnum=@num";
    	
    	List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
    	
    	String respStr = "";
    	try {
			// Both placeholders are filled before the request, with the word URL-encoded as UTF-8:
			// for example, the word "a b" with count 20 becomes word=a+b&webitemnum=20.
			respStr = Util.openWithGet(url.replace("@word", URLEncoder.encode(wd, "UTF-8")).replace("@num", String.valueOf(webitemnum))).trim();
			
			// 对JSON数据进行解析
	    	JSONArray arr = new JSONArray(respStr);
	    	
	    	for (int i = 0; i < arr.length(); i++) {
	    		JSONObject o = (JSONObject) arr.get(i);
	    		
	    		Map<String, String> item = new HashMap<String, String>();
	    		Iterator<?> it = o.keys();
	    		while(it.hasNext()) {
	    			String name = (String) it.next();
	    			// getString turns any non-null JSON value into text, so a number such as 5 is
	    			// stored as "5".
	    			item.put(name, o.getString(name));
	    		}
	    		datas.add(item);
	    	}
	    	return datas;
    	} catch (final Exception e) {
    		// The toast is posted to the UI thread because this method is running on the worker
    		// thread.
    		runOnUiThread(new Runnable() {
    			public void run() {
    				Toast.makeText(TextSearchResultView.this, e.getMessage(), Toast.LENGTH_LONG).show();
    			}
    		});
    	}    	
    	return null;
	}
}
