/*
 * Checks the home screen: its texts and image, the VSID kept in the vsiddb database across
 * launches, and the version check against the app site. It also checks the timer task that turns
 * GatewayStub's search history for the VSID into a notification, and the timer's end when the
 * screen is destroyed. poll and searched are also used by ScreensTest.
 */
package com.pelravia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import com.pelravia.common.FormFile;
import com.pelravia.common.Util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {

	@Test
	public void launchShowsTheHomeScreenAndKeepsItsVsid() {
		Main main = launch();
		for (String shown : new String[] { "慧眼识图", "手机拍照，自动搜索...", "使用图片搜索网络.", "图书", "条形码" }) {
			assertNotNull(shown, text(main, shown));
		}
		assertNotNull(find(main, ImageView.class).getDrawable());
		String vsid = Main.VSID;
		// The first row of VSUSER must hold the VSID Main exposes. A second launch must keep that
		// same value.
		SQLiteDatabase db = main.openOrCreateDatabase("vsiddb", Context.MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("SELECT VSID FROM VSUSER", null);
		cursor.moveToFirst();
		assertEquals(vsid, cursor.getString(0));
		cursor.close();
		db.close();
		launch();
		assertEquals(vsid, Main.VSID);
	}

	@Test
	public void newerVersionOpensTheDownloadPage() throws Exception {
		// A gateway version of 1.6 is above the app's 1.5, so Main is expected to start a view of
		// the download page. sameVersionOpensNothing keeps the default 1.5 and expects nothing
		// within 700 ms.
		System.setProperty("gateway.version", "1.6");
		Intent download = next(launch());
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://app-site.example/ar/down.html", download.getDataString());
	}

	@Test
	public void sameVersionOpensNothing() throws Exception {
		assertNull(settled(launch()));
	}

	/** Runs Main's timer task as its timer does ten seconds after the start. */
	static NotificationManager poll(Main main) throws Exception {
		// task is private, so reflection reads it. Running it directly skips the timer's
		// ten-second wait.
		java.lang.reflect.Field task = Main.class.getDeclaredField("task");
		task.setAccessible(true);
		((TimerTask) task.get(main)).run();
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Makes a search for the VSID, as a photo upload does. */
	static void searched() throws Exception {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("search_type", "0");
		// Posts the photo to GatewayStub with the VSID in the query, which adds one entry to that
		// VSID's search history.
		Util.post("http://gateway.example/ar_gateway/?vsid=" + Util.getVsid(), fields, new FormFile[] {
				new FormFile("book.jpg", Files.readAllBytes(Paths.get("stubs/pictures/book.jpg")), "Uploadfile", "image/jpeg") });
	}

	@Test
	public void newResultsAreNotified() throws Exception {
		Main main = launch();
		searched();
		searched();
		// Two searches give two history entries. The title is expected to carry the count as (2),
		// and tapping it must open HistoryResultView.
		Notification note = shadowOf(poll(main)).getNotification(Main.NOTIFY_VS_ID);
		assertEquals("(2)慧眼识图", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(HistoryResultView.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void closedScreenStopsItsTimer() throws Exception {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup();
		java.lang.reflect.Field timer = Main.class.getDeclaredField("timer");
		timer.setAccessible(true);
		// After destroy the timer must be cancelled. java.util.Timer throws IllegalStateException
		// when asked to schedule on a cancelled timer.
		controller.pause().stop().destroy();
		assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(controller.get())).schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void noResultsCancelTheNotification() throws Exception {
		Main main = launch();
		NotificationManager notes = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted by hand, with no searches made for this VSID, must be removed by
		// the poll.
		notes.notify(Main.NOTIFY_VS_ID, new Notification());
		assertNull(shadowOf(poll(main)).getNotification(Main.NOTIFY_VS_ID));
	}
}
