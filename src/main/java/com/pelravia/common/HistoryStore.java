package com.pelravia.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class HistoryStore {
	private Context context;
	/**
	 * Shared by every instance, so each CREATE TABLE runs at most once per process; IF NOT EXISTS
	 * keeps it harmless when the table survives from an earlier run.
	 */
	static boolean hasbookdb = false;
	static boolean hasbarcodedb = false;
	
	public HistoryStore(Context context){
		this.context = context;
	}
	
	/**
	 * Rejects a null or zero-length image with NullPointerException before the database is opened.
	 */
	public void addBook(byte[] imagedata, String jsonResultString){
		if(imagedata == null || imagedata.length==0){
			throw new NullPointerException("imagedata is null or empty!");
		}
		SQLiteDatabase db = context.openOrCreateDatabase("vsiddb", Context.MODE_PRIVATE, null);
		
		if(!hasbookdb){
			// CREATE TABLE
			String sql = "CREATE TABLE IF NOT EXISTS BOOKHISTORY (ID INTEGER PRIMARY KEY autoincrement, BARCODE TEXT, CREATETIME INTEGER)";
			db.execSQL(sql);
			// Only reached while the flag is false, so the toggle always sets it to true.
			hasbookdb=!hasbookdb;
		}
		
		db.close();
	}
	
	public List listBookHistory(){
		return null;
	}
	
	public List listBarcodeHistroy(){
		return null;
	}
	
	public void addBarcode(String barcode){
		// An empty string passes and is stored.
		if(barcode == null){
			throw new NullPointerException("barcode is null");
		}
		SQLiteDatabase db = context.openOrCreateDatabase("vsiddb", Context.MODE_PRIVATE, null);
		
		if(!hasbarcodedb){
			// CREATE TABLE
			String sql = "CREATE TABLE IF NOT EXISTS BARCODEHISTORY (ID INTEGER PRIMARY KEY autoincrement, BARCODE TEXT, CREATETIME INTEGER)";
			db.execSQL(sql);
			hasbarcodedb=!hasbarcodedb;
		}
		String sql = "INSERT INTO BARCODEHISTORY(BARCODE, CREATETIME) VALUES(?, ?)";
		// CREATETIME is epoch milliseconds, e.g. 1700000000000.
		db.execSQL(sql, new Object[]{barcode, System.currentTimeMillis()});
		db.close();
	}
}
