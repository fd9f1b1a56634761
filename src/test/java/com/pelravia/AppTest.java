package com.pelravia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import stubs.GatewayStub;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the gateway stand-in, the views a person sees, and the camera flow.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void gateway() throws Exception {
		GatewayStub.start();
		System.setProperty("gateway.version", "1.5");
		System.setProperty("gateway.delay", "0");
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs what background threads hand to the UI thread until the check holds, for at most five seconds. */
	static void await(BooleanSupplier check) throws InterruptedException {
		for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Main launch() {
		return open(Main.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Every view under a view, itself first. */
	static List<View> views(View view) {
		List<View> all = new ArrayList<View>();
		all.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.addAll(views(((ViewGroup) view).getChildAt(i)));
		}
		return all;
	}

	static int count(Activity screen, Class<? extends View> type) {
		int count = 0;
		for (View view : views(screen.getWindow().getDecorView())) {
			count += type.isInstance(view) ? 1 : 0;
		}
		return count;
	}

	static <V extends View> V find(Activity screen, Class<V> type) {
		for (View view : views(screen.getWindow().getDecorView())) {
			if (type.isInstance(view)) {
				return type.cast(view);
			}
		}
		return null;
	}

	/** The view whose text is the given one. */
	static TextView text(Activity screen, String text) {
		return textView(screen, text, true);
	}

	/** The view whose text holds the given part. */
	static TextView containing(Activity screen, String part) {
		return textView(screen, part, false);
	}

	private static TextView textView(Activity screen, String text, boolean whole) {
		for (View view : views(screen.getWindow().getDecorView())) {
			String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
			if (shown != null && (whole ? shown.equals(text) : shown.contains(text))) {
				return (TextView) view;
			}
		}
		return null;
	}

	/** Taps the item of the screen's options menu that has the given title, and gives what it starts. */
	static Intent menu(Activity screen, String title) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				((RoboMenuItem) menu.getItem(i)).click();
			}
		}
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Taps the screen's back button, its only button. */
	static void back(Activity screen) {
		find(screen, Button.class).performClick();
	}

	static String html(Activity screen) {
		return shadowOf(find(screen, WebView.class)).getLastLoadDataWithBaseURL().data;
	}

	/** The screen that the given one starts next, waiting for a background thread to start it. */
	static Intent next(Activity screen) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Intent intent = shadowOf(screen).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Lets a background answer arrive, then gives what it started, if anything. */
	static Intent settled(Activity screen) throws InterruptedException {
		Thread.sleep(700);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Opens the camera screen that a button of Main starts and brings up its surface. */
	static <C extends CameraView> ActivityController<C> camera(String button, Class<C> screen) throws InterruptedException {
		Main main = launch();
		text(main, button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull(intent);
		ActivityController<C> controller = Robolectric.buildActivity(screen, intent).setup();
		SurfaceView surface = find(controller.get(), SurfaceView.class);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
			callback.surfaceChanged(surface.getHolder(), 0, 480, 320);
		}
		return controller;
	}

	/** Taps 拍摄 with the camera seeing the picture, and lets the focus end as given. */
	static void shoot(CameraView camera, String picture, boolean focused) {
		System.setProperty("camera.picture", "stubs/pictures/" + picture);
		camera.cameraButton.performClick();
		shadowOf(camera.mCamera).invokeAutoFocusCallback(focused, camera.mCamera);
	}

	/** The results screen that a photo taken on a camera screen opens. */
	static WebResultsView search(String button, Class<? extends CameraView> screen, String picture) throws InterruptedException {
		CameraView camera = camera(button, screen).get();
		shoot(camera, picture, true);
		Intent results = next(camera);
		assertNotNull(results);
		return open(WebResultsView.class, results);
	}
}
