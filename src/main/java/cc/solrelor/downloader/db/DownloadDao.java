/*
 * Keeps one SQLite row per download URL in download_info, holding its file name, folder,
 * downloaded size, total size and a status code. Each statement runs on a database opened just for
 * it and closed right after, and every public method holds the instance lock, so calls on one
 * DownloadDao do not overlap. DownloadTask adds a row when it is built and updates the size, total
 * and status while it runs. initStatusByUrl maps a finished row to 5 for its callers.
 */
package cc.solrelor.downloader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cc.solrelor.downloader.utils.DownloadItemDBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载记录的数据库操作，一个下载一条记录
 * 状态：0 未下载，1 下载中，2 已完成，3 暂停
 * 每次操作后关闭数据库；下载线程与主线程共用一个实例，所以操作加锁
 */
public class DownloadDao {
    private static final String DB_NAME = "downloader.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "download_info";

    private DBHelper mHelper;

    public DownloadDao(Context context) {
        this.mHelper = new DBHelper(context);
    }

    /**
     * 没有该 url 的记录时添加一条
     */
    public synchronized void addDownloadItem(String url, String name, String savedPath) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The url column is the primary key, so a second call for the same URL is ignored and the
        // existing sizes and status stay; a new row starts at size 0, total 0, status 0.
        db.execSQL("INSERT OR IGNORE INTO " + TABLE + " (url, name, saved_path, size, total_size, status) VALUES (?, ?, ?, 0, 0, 0)",
                new Object[]{url, name, savedPath});
        db.close();
    }

    /**
     * 更新已下载大小
     */
    public synchronized void updateCurrentSizeByUrl(String url, long size) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.execSQL("UPDATE " + TABLE + " SET size = ? WHERE url = ?", new Object[]{size, url});
        db.close();
    }

    /**
     * 更新总大小
     */
    public synchronized void updateTotalSizeByUrl(String url, long totalSize) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.execSQL("UPDATE " + TABLE + " SET total_size = ? WHERE url = ?", new Object[]{totalSize, url});
        db.close();
    }

    /**
     * 更新状态
     */
    public synchronized void updateStatusByUrl(String url, int status) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.execSQL("UPDATE " + TABLE + " SET status = ? WHERE url = ?", new Object[]{status, url});
        db.close();
    }

    /**
     * 重新下载：已下载大小清零，状态置为暂停
     */
    public synchronized void resetSizeStatusByUrl(String url) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Only the record changes; any partial file on disk is left as it is.
        db.execSQL("UPDATE " + TABLE + " SET size = 0, status = 3 WHERE url = ?", new Object[]{url});
        db.close();
    }

    /**
     * 取记录的状态，没有记录时为 0；已完成在更新对话框里记为 5
     */
    public synchronized int initStatusByUrl(String url) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT status FROM " + TABLE + " WHERE url = ?", new String[]{url});
        int status = 0;
        if (cursor.moveToFirst()) {
            // Worked cases: stored 2 returns 5, stored 3 returns 3, stored 1 returns 1; with no
            // row the branch is skipped and 0 is returned.
            status = cursor.getInt(0) == 2 ? 5 : cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return status;
    }

    /**
     * 所有下载记录
     */
    public synchronized List<DownloadItemDBUtil> queryDownloadItems() {
        List<DownloadItemDBUtil> list = new ArrayList<DownloadItemDBUtil>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT url, name, saved_path, status FROM " + TABLE, null);
        while (cursor.moveToNext()) {
            list.add(new DownloadItemDBUtil(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * 按文件实际大小校正记录，文件不存在时已下载大小为 0
     */
    public synchronized void checkDownloadItems() {
        // The nested calls take the same lock again, which Java allows because synchronized is
        // reentrant, so the whole check runs as one locked step.
        List<DownloadItemDBUtil> list = queryDownloadItems();
        for (int i = 0; i < list.size(); i++) {
            DownloadItemDBUtil item = list.get(i);
            // Same path rule as DownloadTask, saved folder plus file name: a 300-byte file sets
            // size to 300, and a missing file sets it to 0.
            File file = new File(item.getmSaved_path(), item.getmName());
            updateCurrentSizeByUrl(item.getmUrl(), file.exists() ? file.length() : 0);
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, name TEXT, saved_path TEXT,"
                    + " size INTEGER, total_size INTEGER, status INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
