/*
 * Redirects SQLite files away from the default databases directory. getDatabasePath uses the
 * external storage directory when it is mounted and otherwise the files directory, and it falls
 * back to the files directory when the chosen one cannot be written. Both openOrCreateDatabase
 * overloads resolve their file through getDatabasePath, so every open goes through this choice.
 */
package com.bramebex.sdk.engine;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.bramebex.sdk.utils.LogUtil;

import java.io.File;

/**
 * 交给 SdCardDBHelper 的 Context：把数据库文件放到 UserDao.checkUserDBFile 查找的目录，
 * 有 SD 卡时为 外部存储/anfeng，否则为 getFilesDir()。
 */
public class DatabaseContext extends ContextWrapper {

    private static final String TAG = "DatabaseContext";
    private static final String DIR_NAME = "anfeng";

    public DatabaseContext(Context base) {
        super(base);
    }

    /**
     * 数据库文件路径，目录不存在时创建
     */
    @Override
    public File getDatabasePath(String name) {
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // 判断sd卡是否存在
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DIR_NAME);
        } else {
            dir = getFilesDir();
        }
        // A failed mkdirs is only logged here; the canWrite check below then moves to the
        // fallback, because a missing directory is not writable.
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtil.e(TAG, "创建数据库目录失败:" + dir.getAbsolutePath());
        }
        // canWrite is false both for a directory that was never created and for storage without
        // write permission.
        if (!dir.canWrite()) {
            // SD 卡不可写（如没有存储权限）时退回应用私有目录，保证账号库能打开
            dir = getFilesDir();
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        // The name is appended unchanged, for example "<dir>/user.db" when the name is "user.db".
        return new File(dir, name);
    }

    /**
     * 旧版本 SQLiteOpenHelper 通过这个方法打开数据库
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // mode is ignored; the file is opened or created directly at the redirected path.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {
        // Same redirect as the three-argument overload, with the caller's error handler passed on
        // for corruption handling.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), factory, errorHandler);
    }
}
