/*
 * Keeps a scan history in the app-private SQLite database "vsiddb", in two tables of the same
 * shape: one for books and one for plain barcodes. Each add opens the database, creates its table
 * once per process, inserts one row stamped with the current time in milliseconds, and closes the
 * database. Listing reads a table's BARCODE column back in insertion order, and gives an empty
 * list while the table does not yet exist.
 */
package com.pelravia.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryStore {
	private static String TAG = "HistoryStore";
	private Context context;
	/**
	 * Static, so shared by every instance: once set, later adds in the same process skip the
	 * CREATE TABLE, and IF NOT EXISTS keeps the first one harmless when the table survives from an
	 * earlier run.
	 */
	static boolean hasbookdb = false;
	static boolean hasbarcodedb = false;
	
	public HistoryStore(Context context){
		this.context = context;
	}
	
	public void addBook(byte[] imagedata, String jsonResultString){
		if(imagedata == null || imagedata.length==0){
			throw new NullPointerException("imagedata is null or empty!");
		}
		SQLiteDatabase db = context.openOrCreateDatabase("vsiddb", Context.MODE_PRIVATE, null);
		
		if(!hasbookdb){
			// CREATE TABLE
			String sql = "CREATE TABLE IF NOT EXISTS BOOKHISTORY (ID INTEGER PRIMARY KEY autoincrement, BARCODE TEXT, CREATETIME INTEGER)";
			db.execSQL(sql);
			hasbookdb=!hasbookdb;
		}
		// The book's barcode is its ISBN, read from the first result as WebResultsView reads it.
		String isbn = null;
		try {
			isbn = new JSONArray(jsonResultString).getJSONObject(0).getString("isbn");
		} catch (JSONException e) {
			Log.e(TAG, "no isbn in " + jsonResultString, e);
		}
		// If the JSON yields no isbn, the row is still inserted with a null BARCODE, which list
		// then returns as a null entry.
		db.execSQL("INSERT INTO BOOKHISTORY(BARCODE, CREATETIME) VALUES(?, ?)", new Object[]{isbn, System.currentTimeMillis()});
		db.close();
	}
	
	public List listBookHistory(){
		return list("BOOKHISTORY");
	}
	
	public List listBarcodeHistroy(){
		return list("BARCODEHISTORY");
	}
	
	/**
	 * The BARCODE column of a history table, oldest first; empty before the table's first add.
	 */
	private List<String> list(String table){
		SQLiteDatabase db = context.openOrCreateDatabase("vsiddb", Context.MODE_PRIVATE, null);
		List<String> barcodes = new ArrayList<String>();
		try {
			Cursor cursor = db.rawQuery("SELECT BARCODE FROM " + table + " ORDER BY ID", null);
			while(cursor.moveToNext()){
				barcodes.add(cursor.getString(0));
			}
			cursor.close();
		} catch (SQLiteException e) {
			// Each table is made by its first add; until then its history holds nothing.
		}
		db.close();
		return barcodes;
	}
	
	public void addBarcode(String barcode){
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
		db.execSQL(sql, new Object[]{barcode, System.currentTimeMillis()});
		db.close();
	}
}
