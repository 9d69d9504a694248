/*
 * Opens the database named by DATABASE_NAME at DATABASE_VERSION and, on first creation, builds the
 * user table with an autoincrement _id and TEXT columns name, logintime, status, sid and uid.
 * onUpgrade leaves the schema unchanged for any version step.
 */
package com.bramebex.sdk.engine;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bramebex.sdk.utils.LogUtil;

public class SdCardDBHelper extends SQLiteOpenHelper {
    
    // 数据库名称
    public static String DATABASE_NAME = "lanmao"; // 数据库名
    public static int DATABASE_VERSION = 1; // 数据库版本
    public static final String TAG = "SdCardDBHelper";

    public SdCardDBHelper(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        Log.e(TAG, "开始创建数据库表");
        // A failed create is printed and logged rather than rethrown, so the exception does not
        // leave onCreate.
        try {
        	LogUtil.e(TAG, "---oncreate---");
			db.execSQL("create table   user("
					+ "_id integer PRIMARY KEY AUTOINCREMENT, " 
					+ "name TEXT NOT　NULL,"
					+ "logintime  TEXT NOT NULL, "
					+" status TEXT NOT NULL,"
					+"sid TEXT NOT　NULL,"
					+"uid TEXT NOT　NULL)"); // 创建用户表
        	Log.e(TAG, "创建离线所需数据库表成功");
		} catch (SQLException se) {
			se.printStackTrace();
			Log.e(TAG, "创建离线所需数据库表失败");
		}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
      
    }
}
