package com.pelravia;

/**
 * About screen: the help screen's title bar, strip and back button around a few lines on the app,
 * its version and its maker.
 */
public class AboutUsView extends HelpView {

	@Override
	protected String subtitle() {
		return "关于我们";
	}

	@Override
	protected String body() {
		return "慧眼识图Visual Search：手机拍照，自动搜索图书和条形码。<br/><br/>" +
				"版本：" + Main.version + "<br/><br/>" +
				"示例公司出品。用户问题，建议，或合作，欢迎联系我们！<br/>" +
				"客服邮件：<a href='mailto:contact@vendor.example'>contact@vendor.example</a><br/>" +
				"网址：<a href=\"http://www.vendor.example\">http://www.vendor.example</a><br/>";
	}
}
