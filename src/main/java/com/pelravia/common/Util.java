/*
 * Sends HTTP requests for the app: multipart POST uploads of images or files, and plain GETs, each
 * reading the response body only on 200 OK. The image upload runs on a background thread that
 * tries each gateway URL in turn and reports through UploadCallBack. Static fields hold the latest
 * upload's state for other code to read, and stopUpload detaches a running upload so it skips its
 * callback. Every request carries the device's build properties in its User-Agent.
 */
package com.pelravia.common;

import android.os.Build;
import android.util.Log;

import com.pelravia.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Util {
	private static boolean fileExist = false;
	public static boolean postIsOk = false;
	public static String responseText = "";
	private static String TAG = "uploadUtil";
	private static volatile Thread uploadThread;
	/**
	 * Semicolon-separated KEY=value pairs from android.os.Build, placed inside the brackets of the
	 * User-Agent header of every request.
	 */
	public static String PHONE_BUILD = 
			"MODEL="+Build.MODEL
			+";BOARD="+Build.BOARD
			+";BRAND="+Build.BRAND
			+";DEVICE="+Build.DEVICE
			+";DISPLAY="+Build.DISPLAY
			+";FINGERPRINT="+Build.FINGERPRINT
			+";HOST="+Build.HOST
			+";ID="+Build.ID
			+";PRODUCT="+Build.PRODUCT
			+";TAGS="+Build.TAGS
			+";TIME="+Build.TIME
			+";TYPE="+Build.TYPE
			+";USER="+Build.USER
			+"";
	
	private static List<String> actionUrl = new ArrayList<String>();
	
	static{
		actionUrl.add("http://gateway.example/ar_gateway/?vsid="+getVsid());
	}
	
	/**response code**/
	private static int responseCode;
	public static String postUrl = null;
	
	/**
	 * Shared across uploads: each upload thread writes its three fields here, overwriting the same
	 * keys, and any other entries put by callers are sent too.
	 */
	public static Map<String, String> params = new HashMap<String, String>();
	
	public static String getVsid(){
		return Main.VSID;
	}
	
	/**
	 * Returns right after starting the thread, so the text it returns is read before the upload
	 * finishes; the reply arrives through callBack.
	 */
	public static String doPost(final byte[] imageData, final UploadCallBack callBack){
		postIsOk = false;
		responseText = "";
		uploadThread = new Thread(){
			public void run(){
				Log.i(TAG, "UPLOAD URL:"+actionUrl);
				responseCode = -1;
				responseText = "";
				params.put("type", "json");
				params.put("itemnum", "1");
				params.put("l", "cn");
				
				FormFile file = new FormFile("/camera/"+System.currentTimeMillis()+".jpg", imageData, "Uploadfile", "image/jpeg");
				// URLs are tried in list order; the first that posts without an exception sets
				// responseText and postUrl, and each failure is logged before the next is tried,
				// so if all fail responseText stays empty.
				for(String url : actionUrl){
					try {
						Util.responseText = post(url, params, new FormFile[]{ file });
						postUrl = url;
						break;
					} catch (Exception e) {
						Log.e(TAG, "error:"+e.getClass()+" "+e.getMessage());
						continue;
					}
				}
				// Marks that the attempt finished, whether or not any URL succeeded.
				postIsOk = true;
				// An upload stopped by stopUpload no longer answers.
				if(uploadThread == this){
					callBack.callBack(responseText, Util.responseCode);
				}
			}
		};
		// The field is null here if stopUpload ran after the assignment, and then the thread is
		// never started.
		if(uploadThread!=null){
			uploadThread.start();
		}
		return responseText;
	}
	
	
	public static void stopUpload(){
		Thread thread = uploadThread;
		// The field is cleared before interrupting so that the thread's identity check fails and
		// it does not call back.
		uploadThread = null;
		if(thread != null){
			thread.interrupt();
		}
	}
	
	public static Object[] doPost(String[] filePath) throws Exception{
		String actionUrl = "http://192.168.1.168/upload";
		Map<String, String> params = new HashMap<String, String>();
		params.put("field1", "asdf");
		params.put("field2", new String("\ufffd\ufffd\ufffd\ufffd1234".getBytes()));
		
		List<FormFile> list = new ArrayList<FormFile>();
		
		for(int i=0;i<filePath.length;i++){
			FormFile file = new FormFile(new String(filePath[i].getBytes()), readFileToByteArray(new File(filePath[i])), "file"+i, null);
			list.add(file);
		}
		
		/** send post and store response * */
		String resp = post(actionUrl, params, list.toArray(new FormFile[0]));
		fileExist = new File(filePath[0]).exists();
		// The result pairs the first file's length in bytes, read again from disk, with the
		// server's reply.
		return new Object[]{readFileToByteArray(new File(filePath[0])).length, resp};
	}
	public static boolean getFileExist(){
		return fileExist;
	}
	
	public static byte[] readFileToByteArray(File file) throws IOException{
	    // A null file gives null; otherwise the whole file is copied in 1024-byte chunks.
	    if(file != null) {
	        InputStream in = new FileInputStream(file);
	        ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
	        byte[] buffer = new byte[1024];
	        int len = -1;
	        while((len = in.read(buffer)) != -1) {
	            out.write(buffer, 0, len);
	        }
	        in.close();
	        out.close();
	        return out.toByteArray();
	    }
	    return null;
	}

	private static String BOUNDARY = "---------7d4a6d158c9"; // 数据分隔线

	public static String post(String actionUrl, Map<String, String> params,
			FormFile[] files) throws Exception {
		String MULTIPART_FORM_DATA = "multipart/form-data";
		URL url = new URL(actionUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setReadTimeout(30000);//30s timeout
		conn.setConnectTimeout(30000);
		
		conn.setRequestProperty("Accept","*/*");
		conn.setRequestProperty("Accept-Language","zh-cn");
		conn.setRequestProperty("Accept-Encoding","default");
		conn.setRequestProperty("User-Agent","Google Android["+PHONE_BUILD+"]");
		conn.setRequestProperty("Connection", "Close");
		conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
				+ "; boundary=" + BOUNDARY);

		// Each field becomes one part; for example type=json is written as --boundary, CRLF, the
		// Content-Disposition line with name="type", a blank line, then json and CRLF.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {// 构建表单字段内容
			sb.append("--");
			sb.append(BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\""
					+ entry.getKey() + "\"\r\n\r\n");
			sb.append(entry.getValue());
			sb.append("\r\n");
		}
		DataOutputStream outStream = new DataOutputStream(conn
				.getOutputStream());
		// Header text is encoded with the platform default charset by getBytes, while file bytes
		// are sent unchanged.
		outStream.write(sb.toString().getBytes());// 发送表单字段数据
		
		for (FormFile file : files) {// 发送文件数据
			String disposition = "Content-Disposition: form-data;name=\""
					+ file.getFormname() + "\";filename=\""
					+ file.getFilname() + "\"\r\n";
			String contentHeader = "Content-Type: " + file.getContentType()
					+ "\r\n\r\n";
			StringBuilder fileBuilder = new StringBuilder();
			fileBuilder.append("--");
			fileBuilder.append(BOUNDARY);
			fileBuilder.append("\r\n");
			fileBuilder.append(disposition);
			fileBuilder.append(contentHeader);

			byte[] data = fileBuilder.toString().getBytes();
			outStream.write(data);
			outStream.write(file.getData(), 0, file.getData().length);
			outStream.write("\r\n".getBytes());
		}
		// The boundary with a trailing -- closes the multipart body after all fields and files.
		byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();// 结尾文件标记线
		outStream.write(end_data);
		outStream.flush();
		outStream.close();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Log.i(TAG, "POST DATA, size:"+outStream.size());
		// Only a 200 reply has its body read; for any other status the method returns an empty
		// string and the status stays in responseCode.
		if((responseCode = conn.getResponseCode()) == HttpURLConnection.HTTP_OK) {
			InputStream is = conn.getInputStream();
			int ch;
			while ((ch = is.read()) != -1) {
				bos.write(ch);
			}
			is.close();
			bos.close();
		}
		responseCode = conn.getResponseCode();
		conn.disconnect();
		return new String(bos.toByteArray(), "utf-8");
	}
	
	public static String openWithGet(String url) throws Exception{
		URL connectUrl = new URL(url);
		
		// Each call reads through its own connection and status, so fetches on other threads don't mix;
		// the shared field holds the latest connection until its body has been read.
		HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
		Util.conn = conn;
		conn.setRequestMethod("GET");
		conn.setReadTimeout(30000);//30s timeout
		conn.setConnectTimeout(30000);
		conn.setRequestProperty("Accept","*/*");
		conn.setRequestProperty("Accept-Language","zh-cn");
		conn.setRequestProperty("Accept-Encoding","default");
		conn.setRequestProperty("User-Agent","Google Android["+PHONE_BUILD+"]");
		conn.setRequestProperty("Connection", "Close");
		
		int responseCode = conn.getResponseCode();
		int ch;
		InputStream is;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		if(responseCode==HttpURLConnection.HTTP_OK){
			is = conn.getInputStream();
			while((ch=is.read())!=-1){
				os.write(ch);
			}
			is.close();
		}
		os.close();
		conn.disconnect();
		// Clears the shared field only if no later call has replaced it, so a newer connection
		// stays reachable.
		if(Util.conn == conn){
			Util.conn = null;
		}
		return new String(os.toByteArray(), "utf-8");
	}
	public static HttpURLConnection conn;
	
	public static interface UploadCallBack{
		public void callBack(String text, int responseCode);
	}
}
