/*
 * Checks what WebResultsView shows for each kind of gateway answer. The cases are an ISBN entry
 * from the barcode screen, the no-result and unknown-code texts, a body that is not a JSON array,
 * and its menu and back button.
 */
package com.pelravia;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WebResultsViewTest extends AppTest {

	@Test
	public void bookBarcodeShowsItsIsbnEntry() throws Exception {
		// On the barcode screen a book's code comes back with type isbn, and author, press and
		// ISBN are joined by <br/> in its info field.
		WebResultsView results = search("条形码", BarcodeCameraView.class, "book.jpg");
		assertTrue(text(results, "Java编程入门") != null);
		assertTrue(html(results).contains("作者: 张明<br/>出版社: 示例出版社<br/>ISBN: 9787111213826<br/>"));
	}

	@Test
	public void photoWithoutCodeFindsNothing() throws Exception {
		WebResultsView results = search("图书", CameraView.class, "blank.jpg");
		assertTrue(text(results, "对不起，没有找到相关结果！\n\n\n拍摄注意事项：\n由于拍摄的图片质量决定了搜索结果的准确度。"
				+ "请尽量在光线充足的情况下对准物体进行拍摄，并将物品置于取景框内。\n") != null);
	}

	@Test
	public void codeOutsideTheCatalogIsReported() throws Exception {
		// GatewayStub answers an error that carries the barcode, and the screen reports that
		// scanned code.
		WebResultsView results = search("条形码", BarcodeCameraView.class, "unknown.jpg");
		assertTrue(text(results, "扫描成功!\n结果: 4006381333931\n\n对不起，可能让你失望了！我们没有找到对应条码的相关结果！") != null);
	}

	@Test
	public void answerThatIsNoJsonArrayShowsItsToast() {
		open(WebResultsView.class, new Intent().putExtra("res", "<html>502 Bad Gateway</html>"));
		assertEquals("对不起，没有相关数据！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOpensTheOtherScreensAndBackCloses() {
		WebResultsView results = open(WebResultsView.class, new Intent().putExtra("res", "[]"));
		assertEquals(HelpView.class.getName(), menu(results, "帮助").getComponent().getClassName());
		assertEquals(AboutUsView.class.getName(), menu(results, "关于我们").getComponent().getClassName());
		assertEquals(FeedbackView.class.getName(), menu(results, "反馈").getComponent().getClassName());
		back(results);
		assertTrue(results.isFinishing());
	}
}
