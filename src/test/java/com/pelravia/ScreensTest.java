/*
 * Checks the screens reached from menus, notifications and intents: help, about, feedback, text
 * search, the result image and history. It also checks that each back button finishes its screen.
 * Screens that fetch over the network run with gateway.delay raised, so a test can see them before
 * the answer and then use await to run what the background thread posts to the UI thread.
 */
package com.pelravia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

	@Test
	public void helpShowsItsTextAndLinkAndBackCloses() {
		HelpView help = open(HelpView.class, menu(launch(), "帮助"));
		Spanned text = (Spanned) containing(help, "点击查看下载更多手机型号版本").getText();
		assertTrue(text(help, "使用帮助") != null);
		// The help text is HTML with a link, so its first URLSpan carries the download page
		// address.
		assertEquals("http://download.example/ar/down.html", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
		back(help);
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutShowsTheAppAndBackCloses() {
		AboutUsView about = open(AboutUsView.class, menu(launch(), "关于我们"));
		assertTrue(text(about, "关于我们") != null && text(about, "慧眼识图") != null);
		assertTrue(containing(about, "版本：1.5") != null);
		back(about);
		assertTrue(about.isFinishing());
	}

	@Test
	public void feedbackFormPostsToTheGateway() throws Exception {
		FeedbackView feedback = open(FeedbackView.class, menu(launch(), "反馈"));
		String html = html(feedback);
		// Rebuilds what a browser would post: the form's action, then content, then every hidden
		// input in page order. The last two hidden fields must be vsid and l=cn.
		Matcher action = Pattern.compile("<form method='post' action='([^']*)'>").matcher(html);
		assertTrue(action.find());
		assertEquals("http://gateway.example/ar_gateway/", action.group(1));
		StringBuilder form = new StringBuilder("content=" + URLEncoder.encode("拍照很方便", "UTF-8"));
		Matcher hidden = Pattern.compile("<input type='hidden' name='(\\w+)' value='([^']*)'>").matcher(html);
		while (hidden.find()) {
			form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
		}
		assertTrue(form.toString().endsWith("&vsid=" + Main.VSID + "&l=cn"));
		// GatewayStub reads the content field's length for a plain form POST. A 200 therefore
		// shows that field arrived; without it the handler fails with 500.
		HttpURLConnection post = (HttpURLConnection) new URL(action.group(1)).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		assertEquals(200, post.getResponseCode());
		back(feedback);
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void textSearchListsWhatTheGatewayFindsAndCachesIt() throws Exception {
		// The 2000 ms delay means the list starts without an adapter. The title 可视化搜索-Java shows
		// the word with its spaces trimmed.
		System.setProperty("gateway.delay", "2000");
		ActivityController<TextSearchResultView> controller = Robolectric.buildActivity(TextSearchResultView.class,
				new Intent().putExtra("word", " Java ")).setup();
		TextSearchResultView search = controller.get();
		assertEquals("可视化搜索-Java", search.getTitle().toString());
		ListView list = find(search, ListView.class);
		assertNull("the screen waited for the network", list.getAdapter());
		await(() -> list.getAdapter() != null);
		// One row is expected, and tapping it must start a view intent for that entry's link.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		Intent link = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://books.example/9787111213826", link.getDataString());
		// Resetting toasts first lets the resume check show that the screen keeps its list: no
		// toast, and still one row.
		ShadowToast.reset();
		controller.pause().resume();
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(1, find(search, ListView.class).getAdapter().getCount());
	}

	@Test
	public void blankWordAsksNothing() {
		TextSearchResultView search = open(TextSearchResultView.class, new Intent().putExtra("word", "  "));
		// A word of spaces only is refused with a toast, and the list gets no adapter.
		assertEquals("搜索内容为空", ShadowToast.getTextOfLatestToast());
		assertNull(find(search, ListView.class).getAdapter());
	}

	@Test
	public void resultImageFillsTheScreen() {
		ResultImageView.currentImage = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		ImageView image = find(open(ResultImageView.class, new Intent()), ImageView.class);
		// The very Bitmap object set beforehand must be shown, filling both width and height.
		assertSame(ResultImageView.currentImage, ((BitmapDrawable) image.getDrawable()).getBitmap());
		assertEquals(LayoutParams.MATCH_PARENT, image.getLayoutParams().width);
		assertEquals(LayoutParams.MATCH_PARENT, image.getLayoutParams().height);
	}

	@Test
	public void notificationOpensTheHistory() throws Exception {
		Main main = launch();
		MainTest.searched();
		NotificationManager notes = MainTest.poll(main);
		Notification note = shadowOf(notes).getNotification(Main.NOTIFY_VS_ID);
		// The delay is raised only after the poll, so the poll is answered at once while the
		// history screen has to wait.
		System.setProperty("gateway.delay", "2000");
		HistoryResultView history = open(HistoryResultView.class, shadowOf(note.contentIntent).getSavedIntent());
		// Opening the history from the notification must cancel it.
		assertNull(shadowOf(notes).getNotification(Main.NOTIFY_VS_ID));
		assertNull("the screen waited for the network", find(history, WebView.class));
		await(() -> find(history, WebView.class) != null);
		// Each history link becomes an anchor with &type=iphoneclientlink appended, escaped as
		// HTML, and its imageurl becomes an image.
		assertTrue(html(history).contains("<a href=\"http://books.example/9787111213826&amp;type=iphoneclientlink\""));
		assertTrue(html(history).contains("<img src=\"http://img.example/books/9787111213826.jpg\""));
		back(history);
		assertTrue(history.isFinishing());
		// Back on the history screen also starts the home screen, seen in the HOME category of the
		// next intent.
		assertTrue(shadowOf(history).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void searchAndHistoryFetchedTogetherEachGetTheirOwn() throws Exception {
		launch();
		MainTest.searched();
		// A 1000 ms delay keeps both requests in flight at once. Each screen must still get its
		// own answer: the list its rows, the history its page.
		System.setProperty("gateway.delay", "1000");
		ListView list = find(open(TextSearchResultView.class, new Intent().putExtra("word", "Java")), ListView.class);
		HistoryResultView history = open(HistoryResultView.class, new Intent());
		await(() -> list.getAdapter() != null && find(history, WebView.class) != null);
		assertEquals("Java编程入门", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
		assertNotNull(find(history, WebView.class));
	}

	@Test
	public void historyWithoutSearchesSaysSo() throws Exception {
		launch();
		open(HistoryResultView.class, new Intent());
		// No search was made for this VSID, so GatewayStub answers an empty array and the history
		// screen shows its no-results toast.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("no results!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resumingAgainShowsTheResultsOnce() throws Exception {
		ActivityController<WebResultsView> results = Robolectric.buildActivity(WebResultsView.class,
				new Intent().putExtra("res", "[{\"name\":\"Java编程入门\"}]")).setup();
		results.pause().resume();
		assertEquals(1, count(results.get(), WebView.class));
		launch();
		MainTest.searched();
		ActivityController<HistoryResultView> controller = Robolectric.buildActivity(HistoryResultView.class, new Intent()).setup();
		HistoryResultView history = controller.get();
		await(() -> find(history, WebView.class) != null);
		WebView first = find(history, WebView.class);
		controller.pause().resume();
		// Waits until the WebView is replaced or a second one appears, then requires exactly one.
		await(() -> find(history, WebView.class) != first || count(history, WebView.class) > 1);
		assertEquals(1, count(history, WebView.class));
	}

	@Test
	public void backButtonsCloseOnAModernTarget() {
		// Raising the target level to 35 checks that each listed screen's back button still
		// finishes it.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 35;
		for (Activity screen : new Activity[] { open(HelpView.class, new Intent()), open(FeedbackView.class, new Intent()),
				open(WebResultsView.class, new Intent().putExtra("res", "[]")) }) {
			back(screen);
			assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
		}
	}
}
