/*
 * Drives the camera screens end to end through AppTest's helpers. A button on Main opens a camera
 * screen, and shoot makes CameraStub return the bytes of a picture file and settles the autofocus.
 * GatewayStub then reads the barcode in that photo and answers from stubs/catalog.json. Each test
 * checks one outcome of that path: a found book or product, a failed focus, a cancel, a screen
 * that is left, or an upload that is refused.
 */
package com.pelravia;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.pelravia.common.Util;
import com.pelravia.ui.BarcodeViewfinderView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CameraViewTest extends AppTest {

	@Test
	public void bookPhotoOpensTheBook() throws Exception {
		// The 图书 button is expected to leave search_type at 0. GatewayStub answers that with the
		// book's own fields first and its web results after, so the review title sits among the
		// fields.
		WebResultsView results = search("图书", CameraView.class, "book.jpg");
		assertEquals("0", Util.params.get("search_type"));
		assertTrue(text(results, "Java编程入门") != null);
		String html = html(results);
		for (String field : new String[] { "作者:</span>张明", "出版社:</span>示例出版社", "ISBN:</span>9787111213826", "定价:</span>45.00元", "Java编程入门 - 书评" }) {
			assertTrue(field, html.contains(field));
		}
	}

	@Test
	public void pictureSizeIsOneTheCameraLists() throws Exception {
		CameraView camera = camera("图书", CameraView.class).get();
		Camera.Parameters parameters = camera.mCamera.getParameters();
		// Offers three sizes, and the surfaceChanged call makes the screen choose again. The test
		// expects the first listed size, 176x144, to be set.
		parameters.set("picture-size-values", "176x144,640x480,1280x960");
		camera.mCamera.setParameters(parameters);
		camera.surfaceChanged(find(camera, SurfaceView.class).getHolder(), 0, 480, 320);
		assertEquals(camera.mCamera.new Size(176, 144), camera.mCamera.getParameters().getPictureSize());
	}

	@Test
	public void failedFocusTakesNoPicture() throws Exception {
		CameraView camera = camera("图书", CameraView.class).get();
		// With the focus failing, no picture is taken. So nothing opens within settled's 700 ms,
		// and the button keeps the 取消 it showed when the shot began.
		shoot(camera, "book.jpg", false);
		assertNull(settled(camera));
		assertEquals("取消", camera.cameraButton.getText().toString());
	}

	@Test
	public void cancelledSearchOpensNothing() throws Exception {
		// A 300 ms gateway delay keeps the upload running, so the second tap lands before any
		// answer. The cancel must restore 拍摄 and the book prompt and open nothing.
		System.setProperty("gateway.delay", "300");
		CameraView camera = camera("图书", CameraView.class).get();
		shoot(camera, "book.jpg", true);
		camera.cameraButton.performClick();
		assertEquals("拍摄", camera.cameraButton.getText().toString());
		assertEquals("将图书放置于镜头红框范围内拍照", camera.textView.getText().toString());
		assertNull(settled(camera));
	}

	@Test
	public void leavingTheScreenStopsTheUpload() throws Exception {
		System.setProperty("gateway.delay", "300");
		ActivityController<CameraView> controller = camera("图书", CameraView.class);
		shoot(controller.get(), "book.jpg", true);
		// Pausing and stopping during the 300 ms delay must drop the upload, so no results screen
		// follows.
		controller.pause().stop();
		assertNull(settled(controller.get()));
	}

	@Test
	public void failedUploadReturnsToMainWithItsNotice() throws Exception {
		CameraView camera = camera("图书", CameraView.class).get();
		// Without search_type the upload has no such part, and GatewayStub refuses it with status
		// 400. The camera is then expected to start Main, which shows the network notice once and
		// not again on resume.
		Util.params.remove("search_type");
		shoot(camera, "book.jpg", true);
		Intent main = next(camera);
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		ActivityController<Main> controller = org.robolectric.Robolectric.buildActivity(Main.class, main).setup();
		assertEquals("无法访问网络,无法正常使用!", ShadowToast.getTextOfLatestToast());
		controller.pause().resume();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void barcodeButtonScansAProduct() throws Exception {
		ActivityController<BarcodeCameraView> controller = camera("条形码", BarcodeCameraView.class);
		assertEquals("1", Util.params.get("search_type"));
		BarcodeViewfinderView frame = find(controller.get(), BarcodeViewfinderView.class);
		ViewGroup screen = (ViewGroup) frame.getParent();
		// The prompt must come after the frame among their parent's children, so it is drawn over
		// the frame's grey band.
		assertTrue(screen.indexOfChild(text(controller.get(), "将条形码放置于镜头红框范围内拍照")) > screen.indexOfChild(frame));
		shoot(controller.get(), "product.jpg", true);
		WebResultsView results = open(WebResultsView.class, next(controller.get()));
		assertTrue(text(results, "示例矿泉水 550ml 瓶\n条码: 6901234567892") != null);
	}
}
