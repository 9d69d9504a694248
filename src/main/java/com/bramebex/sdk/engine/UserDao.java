/*
 * Stores login accounts in the user table, encrypting each account and password with Des3Util
 * before writing and decrypting them on read, so every lookup by account compares ciphertext. One
 * shared instance, created by getInstance together with the SdCardDBHelper, serves all callers;
 * each public method opens a writable database, does one operation and closes it. Status "1" marks
 * the logged-in account: insertUser sets it and then setCurrentUser clears it on all other rows,
 * while userOffline clears it for one account. checkUserDBFile picks a storage directory, records
 * the path in sDBpath and copies a prebuilt database from the assets if none is there.
 */
package com.bramebex.sdk.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.security.Des3Util;
import com.bramebex.sdk.utils.AppUtil;
import com.bramebex.sdk.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户表操作
 * 
 */
public class UserDao
{
    private static final String TAG = "UserDao";
    private static UserDao sInstance;
    /**
     * Full path of the database file, set by checkUserDBFile and null until that runs.
     */
    private static String sDBpath; // 数据库路径
    /**
     * Key passed to Des3Util for every encrypt and decrypt; changing it makes existing rows
     * unreadable and unmatched by name lookups.
     */
    private static final String SECRET_KEY = "PLACEHOLDER_SECRET_KEY";//加解密密钥
    
    private static SdCardDBHelper dbHelper;
    /**
     * Same value as SdCardDBHelper.DATABASE_NAME; also the asset name and the file name used by
     * checkUserDBFile.
     */
    public static final String DB_NAME = "lanmao";
    private Context mContext;
    
    private UserDao(Context context)
    {
    	mContext = context;
    }
    
    public static UserDao getInstance(Context context)
    {
        // Lazy singleton: only the first call's context is kept and used for the helper, and
        // contexts passed later are ignored.
        if (null == sInstance) {
            sInstance = new UserDao(context);
            dbHelper = new SdCardDBHelper(new DatabaseContext(context));
        }
        return sInstance;
    }

    /**
     * 获取可写数据库实例
     * 
     * @return
     */
    private SQLiteDatabase getSQLiteDatabase() {
        SQLiteDatabase db = null;
        try {
            // Any failure opening the database is logged and turned into null, so callers must
            // check the result before using it.
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            return null;
        }
        return db;
    }

    /**
     * 插入一条用户数据
     * 
     * @param user
     */
    public void insertUser(UserInfo user) {

        SQLiteDatabase db = getSQLiteDatabase();
        // Returns quietly when the database or either credential is missing; name and sid are NOT
        // NULL columns.
        if (null == db || null == user.uid || null == user.password)
            return;

        try
        {
	        ContentValues values = new ContentValues();
	        
	        // The encrypted uid is both the stored name and the update key, so lookups only match
	        // if Des3Util gives the same ciphertext for the same input.
	        String uidstr = getEncryptStr(user.uid);
			values.put("name", uidstr);
			values.put("sid", getEncryptStr(user.password));
	    
			// Milliseconds since the epoch; findOneUser and getAllUserInfo sort on this column,
			// newest first.
			values.put("logintime", System.currentTimeMillis());
	        values.put("status", "1");
	
	        // Upsert: update the row whose encrypted name matches; result is the number of rows
	        // changed, and 0 means the account is new, so it is inserted. For example, logging in
	        // as A twice leaves one row for A with a fresh logintime.
	        int result = db.update("user", values, "name=?", new String[] { uidstr });
	        LogUtil.e(TAG, "更新用户状态" + user.uid + "---" + result);
	        if (0 == result)
	        {
	            db.insert("user", null, values);
	            LogUtil.e(TAG, "插入用户" + user.uid);
	        }
	        
	        //把其他用户的状态置为非在线
	        setCurrentUser(user.uid);
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, e);
            return;
        }
        finally
        {
            // Closed in finally so the handle is released on every path, including the return from
            // the catch block.
            if (null != db)
                db.close();
        }
    }

    /**
     * 更新用户名字
     * 
     * @param newName
     * @param oldName
     */
    public void updateUserName(String newName, String oldName)
    {
        SQLiteDatabase db = getSQLiteDatabase();
        // Null or empty names leave the table unchanged.
        if (null == db || TextUtils.isEmpty(newName) || TextUtils.isEmpty(oldName)){
        	return;
        }

        try {
            ContentValues values = new ContentValues();
            //新名字
            String name = getEncryptStr(newName);
            values.put("name", name);
            //旧名字
            String oldname = getEncryptStr(oldName);
            // Only the name column changes, so the account keeps its sid, status and logintime;
            // result is 0 when no row has the old name.
            int result = db.update("user", values, "name=?", new String[] { oldname });
            LogUtil.i(TAG, "影响的行数:" + result);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        } finally {
            if (null != db){
            	db.close();
            }
        }
    }

    /**
     * 把账号加密存储
     * 
     * @param str
     * @return
     */
    private String getEncryptStr(String str)
    {
        return Des3Util.encrypt(str,SECRET_KEY);
    }

    /**
     * 把加密信息解密
     * 
     * @param encryptStr
     * @return
     */
    private String getOriginalStr(String encryptStr)
    {
        return Des3Util.decrypt(encryptStr,SECRET_KEY);
    }

    /**
     * 通过登录帐号查询用户是否已经存在
     * 
     * @param uid
     * @return
     */
    public boolean findUserByLoginName(String uid)
    {
        SQLiteDatabase db = getSQLiteDatabase();
        // Matches on the encrypted account; true when at least one row matches, false when the
        // cursor is null or empty.
        Cursor cur = db.query("user", null, "name=?", new String[] { getEncryptStr(uid) }, null, null,
                null);
        try {
          if (cur != null && cur.getCount() > 0) {
				return true;
            }
        } finally {
            if (null != cur) {
                cur.close();
            }
            if (null != db)
                db.close();
        }
        return false;
    }
    
    /**
     * 把除当前用户以外的用户状态置为非在线
     * @param uid
     */
    private void setCurrentUser(String uid)
    {
    	SQLiteDatabase db = getSQLiteDatabase();
    	try
		{
			ContentValues values = new ContentValues();
			// Status "0" means not logged in; "1" is written by insertUser and queried by
			// getCurrentUser.
			values.put("status", "0");
			
			// Updates every row whose name differs from the encrypted uid; with rows A, B and C,
			// setCurrentUser(B) sets A and C to "0" and leaves B unchanged.
			db.update("user", values, "name<>?", new String[] { getEncryptStr(uid) });
		}
		catch (SQLException e)
		{
			LogUtil.e(TAG, e);
		}
		finally
		{
			if (null != db)
				db.close();
		}
    }

    /**
     * 根据用户名，使用户的状态变为非在线
     * 
     * @param uid
     */
    public void userOffline(String uid)
    {
        SQLiteDatabase db = getSQLiteDatabase();

        try
        {
            ContentValues values = new ContentValues();
            values.put("status", "0");
            if (db != null) {
                // Only the matching account's status changes; an unknown uid updates nothing.
                db.update("user", values, "name=?", new String[] { getEncryptStr(uid) });
                 }

           
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, e);
        }
        finally
        {
            if (null != db)
                db.close();
        }
    }

    /**
     * 得到一个一登录用户
     * 
     * @return
     */
    public UserInfo getCurrentUser() {
        SQLiteDatabase db = getSQLiteDatabase();
        if (null == db)
            return null;
        UserInfo user = null;
        Cursor cur = null;
        try {
            LogUtil.i(TAG,"getCurrentUser");
            // Status is stored as text, so the argument "1" matches the value insertUser writes.
            // If several rows are online, the first row the cursor returns is used.
            cur = db.query("user", null, "status=?", new String[] { "1" }, null, null, null);
            if (null != cur && cur.getCount() > 0) {
                cur.moveToFirst();
                user = new UserInfo();
                // Decrypts name and sid back into uid and password, reversing getEncryptStr.
                user.uid = getOriginalStr(cur.getString(cur.getColumnIndex("name")));
                user.password = getOriginalStr(cur.getString(cur.getColumnIndex("sid")));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        } finally {
            if (null != cur)
                cur.close();
            if (null != db)
                db.close();
        }
        return user;
    }

    /**
     * 得到本地最近登录一个用户
     * 
     * @return
     */
    public UserInfo findOneUser() {
        SQLiteDatabase db = getSQLiteDatabase();
        if (null == db)
            return null;

        UserInfo user = null;
        Cursor cur = null;
        try {
            // Sorting by logintime descending puts the most recently saved account first;
            // moveToFirst is false on an empty table, so null is returned.
            cur = db.query("user", null, null, null, null, null,"logintime desc");
            if (null != cur && cur.moveToFirst())
            {
                user = new UserInfo();
                user.uid = getOriginalStr(cur.getString(cur.getColumnIndex("name")));
                user.password = getOriginalStr(cur.getString(cur.getColumnIndex("sid")));
                
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }finally
        {
        	if(null != cur)
        		cur.close();
        	if(null != db)
        		db.close();
        }
        
        return user;
    }

    public List<UserInfo> getAllUserInfo()
    {
        // Returns an empty list, never null, when the database cannot be opened or the query
        // yields nothing.
        List<UserInfo> users = new ArrayList<UserInfo>();
        SQLiteDatabase db = getSQLiteDatabase();
        if (null == db)
            return users;

        Cursor cur = null;
        try
        {
            cur = db.query("user", null, null, null, null, null,"logintime  desc");
            if (null == cur)
                return users;
            while (cur.moveToNext())
            {
                String uid = getOriginalStr(cur.getString(cur.getColumnIndex("name")));
                String sid = getOriginalStr(cur.getString(cur.getColumnIndex("sid")));
                // status holds the text "0" or "1"; getInt reads it as the number 0 or 1.
                int status = cur.getInt(cur.getColumnIndex("status"));
                UserInfo userInfo = new UserInfo(uid, sid);
                userInfo.status = status;
                users.add(userInfo);
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, e);
        }
        finally
        {
            if (null != cur)
                cur.close();
            if (null != db)
                db.close();
        }
        return users;
    }
    
    public void removeUser(String uid)
    {
    	SQLiteDatabase db = getSQLiteDatabase();

        try
        {
            // Deletes by encrypted account; result is the number of rows removed, 0 when the
            // account is absent.
            int result = db.delete("user", "name=?",new String[]{getEncryptStr(uid)});
            if(result>0){
                LogUtil.i(TAG,"删除了用户");
            }else{
                LogUtil.i(TAG,"删除用户失败");
            }
        }
        catch(Exception e)
        {
            LogUtil.e(TAG, e);
        }
        finally
        {
            if (null != db)
                db.close();
        }
    }
    
    /**
     * 判断该用户的数据库文件是否存在，如果不在创建它并复制过来
     */
    public void checkUserDBFile()
    {
        String sdbdir = "";
        // External storage is used only when mounted; otherwise the app's private files directory
        // is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) // 判断sd卡是否存在
        {
            sdbdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/anfeng";
        }
        else
        {
            sdbdir = mContext.getFilesDir().getAbsolutePath();
        }
        File dir = new File(sdbdir);
        // mkdir creates only the last directory level.
        if (!dir.exists())
            dir.mkdir();
        sDBpath = sdbdir + "/"+DB_NAME;
        LogUtil.e(TAG, "sdbPath:" + sDBpath);
        File dbfile = new File(dir, DB_NAME);
        // Copies only when the file is absent, so an existing database is never overwritten by the
        // asset.
        if (null != dbfile && !dbfile.exists())
        {
        	InputStream is = null;
        	FileOutputStream fos = null;
        	
            try
            {
            	is = mContext.getAssets().open(DB_NAME);
            	LogUtil.e(TAG, "数据库大小"+is.available());

            	fos = new FileOutputStream(dbfile);
            	byte[] buffer = new byte[1024];
            	int len = -1;
            	// Copies in 1024-byte chunks until read returns -1 at end of stream, writing only
            	// the len bytes actually read.
            	while(true){
            		len = is.read(buffer);
            		if(len==-1)
            			break;
            		fos.write(buffer, 0, len);
            	}

                LogUtil.e(TAG, "数据库复制成功");
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "数据库复制失败");
                // A failed copy may leave a partial file; deleting it lets the next call try the
                // copy again instead of treating the file as present.
                if(AppUtil.deleteFile(dbfile)){
                	LogUtil.e(TAG, "数据库删除成功");
                }
            }finally{
            	// Both streams are closed here whether the copy succeeded or failed.
            	try {
                	if(null!=fos){
                		fos.close();
                	}
            		if(null != is)
            			is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	
            	
            }

        }
    }
}
