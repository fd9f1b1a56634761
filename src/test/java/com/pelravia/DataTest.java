/*
 * Checks the data paths below the screens. These are Util.doPost's upload to the /upload path that
 * GatewayStub answers, HistoryStore's book and barcode lists, and the way CameraView packs a
 * bitmap's pixels into bytes. Each test builds its own HistoryStore on the Robolectric
 * application.
 */
package com.pelravia;

import android.content.Intent;
import android.graphics.Bitmap;

import com.pelravia.common.HistoryStore;
import com.pelravia.common.Util;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataTest extends AppTest {

	@Test
	public void fileUploadPostsTheFilesAndFields() throws Exception {
		File photo = new File("stubs/pictures/blank.jpg");
		// GatewayStub's /upload answer lists each part as name=length bytes. answer[0] is expected
		// to equal the photo's length, and a four-byte field1 is sent beside file0.
		Object[] answer = Util.doPost(new String[] { photo.getPath() });
		assertEquals((int) photo.length(), answer[0]);
		assertTrue(answer[1].toString(), answer[1].toString().contains("file0=" + photo.length() + " bytes\n"));
		assertTrue(answer[1].toString().contains("field1=4 bytes\n"));
		assertTrue(Util.getFileExist());
	}

	@Test
	public void aStoreThatHoldsNothingListsEmptyHistories() {
		HistoryStore store = new HistoryStore(RuntimeEnvironment.getApplication());
		assertEquals(Collections.emptyList(), store.listBookHistory());
		assertEquals(Collections.emptyList(), store.listBarcodeHistroy());
	}

	@Test
	public void storedBarcodesComeBackOldestFirst() {
		HistoryStore store = new HistoryStore(RuntimeEnvironment.getApplication());
		store.addBarcode("6901234567892");
		store.addBarcode("4006381333931");
		assertEquals(Arrays.asList("6901234567892", "4006381333931"), store.listBarcodeHistroy());
	}

	@Test
	public void storedBookSearchesComeBackByIsbn() {
		HistoryStore store = new HistoryStore(RuntimeEnvironment.getApplication());
		// Only the first entry has an isbn, so the list is expected to hold that single ISBN.
		store.addBook(new byte[] { 1 }, "[{\"name\": \"Java编程入门\", \"isbn\": \"9787111213826\"}, {\"name\": \"书评\"}]");
		assertEquals(Arrays.asList("9787111213826"), store.listBookHistory());
	}

	@Test
	public void missingImageOrBarcodeIsRefused() {
		HistoryStore store = new HistoryStore(RuntimeEnvironment.getApplication());
		// Each case (a null image, an empty image, a null barcode) must throw
		// NullPointerException. A call that returns reaches fail().
		for (Runnable add : new Runnable[] { () -> store.addBook(null, "[]"), () -> store.addBook(new byte[0], "[]"), () -> store.addBarcode(null) }) {
			try {
				add.run();
				fail();
			} catch (NullPointerException e) {
				// refused
			}
		}
	}

	@Test
	public void pixelsArePackedWithoutOpaqueWhite() {
		// In row order the pixels are white, 0xFF102030, fully transparent black, and white. Both
		// whites are dropped, and the other two keep ARGB byte order, giving FF 10 20 30 then four
		// zeros.
		Bitmap bitmap = Bitmap.createBitmap(new int[] { 0xFFFFFFFF, 0xFF102030, 0x00000000, 0xFFFFFFFF }, 2, 2, Bitmap.Config.ARGB_8888);
		byte[] packed = open(CameraView.class, new Intent()).getBytesFromBitmap(bitmap);
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x10, 0x20, 0x30, 0, 0, 0, 0 }, packed);
	}
}
