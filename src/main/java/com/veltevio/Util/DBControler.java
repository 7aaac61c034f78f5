/*
 * Stores purchased unlock items in an SQLite file under Constant.DBDIR, encrypting every value
 * with Encryption keyed by the hex MD5 of the Wi-Fi MAC address. The constructor builds the
 * directory, file and RECORD table on first use. After that, each public method opens its own
 * connection, runs one statement and closes it. Rows are inserted with an upload state:
 * getNotUpdateRecord returns those stored as "false", and uploadBuyInfoSuccess switches them to
 * "true".
 */
package com.veltevio.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltevio.Constant.Constant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBControler extends SQLiteOpenHelper {
	private static final String TAG = "DBControler";
	public static final String DATABASE_NAME = "Information.db";
	public static final int DATABASE_VERSION = 1;
	public static final String RECORD_TABLE = "RECORD";
	public static final String PATH = "PATH";
	public static final String APPID = "APPID";
	public static final String UNLOCKITEMID = "UNLOCKITEMID";
	public static final String UPLOADSTATE = "UPLOADSTATE";

	private File file = new File(Constant.DBDIR + DATABASE_NAME);
	private File path = new File(Constant.DBDIR);
	private SQLiteDatabase db;
	private String seedString;

	public DBControler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// The check must run before opening, because openOrCreateDatabase creates the file itself;
		// the check would then pass and the table would never be built.
		if (!file.exists()) {
			onCreate();
		}
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		new MD5Encryption();
		seedString = MD5Encryption.getUid(context);
	}

	public void onCreate() {
		if (!path.exists()) {
			path.mkdirs();
		}
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The primary key on APPID and UNLOCKITEMID allows one row per app and item pair. Values
		// are stored encrypted, so uniqueness is enforced on the ciphertext.
		String sql = "CREATE TABLE " //
				+ RECORD_TABLE + " ( " //
				+ APPID + " text" //
				+ ", " + PATH + " text" //
				+ ", " + UNLOCKITEMID + " text" //
				+ ", " + UPLOADSTATE + " text" //
				+ ",  CONSTRAINT a_u_key primary key  ( " //
				+ APPID + " , " //
				+ UNLOCKITEMID + " ) " //
				+ "  )";
		LogUtil.log(TAG, "建立表的代码如下:" + sql);
		db.execSQL(sql);
		LogUtil.log(TAG, "创建数据库成功");
		db.close();
	}
	
	/**
	 * A repeated appId and unLockItemId pair breaks the primary key, so execSQL throws
	 * SQLException and the method returns false, keeping the first row. Only rows inserted with
	 * uploadState "false" later appear in getNotUpdateRecord.
	 */
	public boolean insertBuyInfo(String appId, String path, String unLockItemId, String uploadState){
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		try{
			db.execSQL(" INSERT INTO " //
					+ RECORD_TABLE //
					+ " VALUES " //
					+ "(" //
					+ "'" + Encryption.encrypt(seedString, appId) + "'" //
					+ " , " //
					+ "'" + Encryption.encrypt(seedString, path) + "'" //
					+ " , " //
					+ "'" + Encryption.encrypt(seedString, unLockItemId) + "'" //
					+ " , " //
					+ "'" + Encryption.encrypt(seedString, uploadState) + "'" //
					+ " ) " //
			);
			LogUtil.log(TAG, "插入RECORD成功");
			db.close();
			return true;
		}catch (SQLException e) {
			LogUtil.log(TAG, "这个产品已经购买过了");
			db.close();
			return false;
		}
	}
	
	/**
	 * Finds rows by encrypting each argument and comparing it with the stored ciphertext, then
	 * sets UPLOADSTATE to an encrypted "true". It returns true even when no row matched, since the
	 * count from update is not read.
	 */
	public boolean uploadBuyInfoSuccess(String appId, String path, String unLockItemId){
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		String where = APPID + 	" =? "
				  + " AND " + PATH + " =? "
				  + " AND " + UNLOCKITEMID + " =? ";
		String[] whereValue = {Encryption.encrypt(seedString, appId), 
				 			   Encryption.encrypt(seedString, path),
				 			   Encryption.encrypt(seedString, unLockItemId)};
		ContentValues cv = new ContentValues();
		cv.put(UPLOADSTATE, Encryption.encrypt(seedString, "true"));
		db.update(RECORD_TABLE, cv, where, whereValue);
		LogUtil.log(TAG, "修改RECORD成功");
		db.close();
		return true;
	}
	
	/**
	 * For example, after insertBuyInfo("a", "p", "x", "false") this returns one map {APPID=a,
	 * PATH=p, UNLOCKITEMID=x}, keyed by the column constants, until uploadBuyInfoSuccess("a", "p",
	 * "x") runs. With no pending rows it returns an empty list.
	 */
	public List<Map<String, String>> getNotUpdateRecord(String appId, String path){
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		Cursor cursor = db.rawQuery(" select " 
							  + APPID
							  + " , " 
							  + PATH 
							  + " , " 
							  + UNLOCKITEMID 
							  + " from "
							  + RECORD_TABLE 
							  + " where " 
							  + APPID + " =? "
							  + " AND "
							  + PATH + " =? "
							  + " AND "
							  + UPLOADSTATE + " =? "
							  , new String[] {Encryption.encrypt(seedString, appId), 
				 			     			  Encryption.encrypt(seedString, path),
				 			     			  Encryption.encrypt(seedString, "false")});
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		while(cursor.moveToNext()) {
			Map<String, String> itemMap = new HashMap<String, String>();
			itemMap.put(APPID, Encryption.decrypt(seedString, cursor.getString(0)));
			itemMap.put(PATH, Encryption.decrypt(seedString, cursor.getString(1)));
			itemMap.put(UNLOCKITEMID, Encryption.decrypt(seedString, cursor.getString(2)));
			list.add(itemMap);
		}
		db.close();
		return list;
	}
	
	/**
	 * Filters by app id alone and returns every decrypted unlock item id for that app, whatever
	 * its upload state.
	 */
	public ArrayList<String> getUnlockItemId(String appid, String path) {
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		Cursor cursor = db.rawQuery(" select " 
					  		  + UNLOCKITEMID 
					  		  + " from "
					  		  + RECORD_TABLE 
					  		  + " where " 
					  		  + APPID + " =? "
					  		  , new String[] {Encryption.encrypt(seedString, appid)});
		ArrayList<String> list = new ArrayList<String>();
		while(cursor.moveToNext()) {
			list.add(Encryption.decrypt(seedString, cursor.getString(0)));
		}
		db.close();
		return list;
	}

	/**
	 * Runs only through SQLiteOpenHelper's getWritableDatabase or getReadableDatabase. It ignores
	 * the database passed in and builds the table in the DBDIR file instead.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		onCreate();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void closeDB() {
	}
}
