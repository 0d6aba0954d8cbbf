/*
 * Downloads one URL to a file on a new thread, resuming from the bytes already on disk when the
 * server answers with a partial response. The constructor records the download in DownloadDao;
 * download() sets the row's status to 1, stores the total size, then sets 2 on success or 3 when
 * it fails. The listener gets progress, finish or error calls on that same thread. pause() and
 * delete() set a volatile flag that the loop checks, after which no more data is written and no
 * callback is made.
 */
package cc.solrelor.downloader.service;

import android.content.Context;

import cc.solrelor.downloader.db.DownloadDao;
import cc.solrelor.downloader.error.DownloadException;
import cc.solrelor.downloader.utils.MD5HashUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

/**
 * 单个下载任务：在后台线程中通过 HTTP 下载，已有部分文件时断点续传
 * 数据库状态：1 下载中，2 已完成，3 暂停（失败也为 3）
 */
public class DownloadTask {
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

    private String mUrl;
    private URL mURL;
    private File mFile;
    private DownloadDao mDao;
    private DownloadTaskListener mListener;
    private volatile boolean mInterrupt = false;    // 暂停或删除后不再写文件、不再回调
    private long mDownloadSize;                    // 已下载大小（含之前已下载的部分）
    private long mTotalSize;                       // 文件总大小
    private int mDownloadPercent;                  // 下载百分比 0~100

    /**
     * 下载回调，在下载线程中调用
     */
    public interface DownloadTaskListener {
        void updateProgress(DownloadTask task);

        void finishDownload(DownloadTask task);

        void errorDownload(DownloadTask task, Throwable error);
    }

    /**
     * 文件名为 url 的 MD5 值加 ".apk"
     */
    public DownloadTask(Context context, String url, String path, DownloadTaskListener listener) throws MalformedURLException {
        // The default name is the lowercase MD5 hex of the URL plus .apk, the same name
        // StorageUtils.installAPK looks for.
        this(context, url, getFileName(url), path, listener);
    }

    public DownloadTask(Context context, String url, String name, String savedPath, DownloadTaskListener listener) throws MalformedURLException {
        this.mUrl = url;
        this.mURL = new URL(url);
        this.mFile = new File(savedPath, name);
        this.mListener = listener;
        this.mDao = new DownloadDao(context);
        // 没有记录时添加
        mDao.addDownloadItem(url, name, savedPath);
    }

    private static String getFileName(String url) {
        try {
            return MD5HashUtil.hashCode(url) + ".apk";
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so the delegating constructor can call this inline, since
            // this(...) must be its first statement.
            throw new RuntimeException(e);
        }
    }

    /**
     * 开始下载（后台线程）
     */
    public void execute() {
        new Thread() {
            @Override
            public void run() {
                download();
            }
        }.start();
    }

    private void download() {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            mDao.updateStatusByUrl(mUrl, 1);
            long previousSize = mFile.exists() ? mFile.length() : 0;
            connection = (HttpURLConnection) mURL.openConnection();
            if (previousSize > 0) {
                // Example: 400 bytes on disk sends Range: bytes=400-, asking for everything from
                // offset 400 to the end.
                connection.setRequestProperty("Range", "bytes=" + previousSize + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                // 服务器上没有该文件
                throw new DownloadException("101");
            }
            // Both sizes are set to the local length, and the throw sends this case through the
            // catch block: status 3, then errorDownload with a DownloadException carrying 100.
            if (code == HTTP_RANGE_NOT_SATISFIABLE) {
                // 文件已下载完成
                mDownloadSize = previousSize;
                mTotalSize = previousSize;
                throw new DownloadException("100");
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                // 服务器返回整个文件，从头下载
                previousSize = 0;
            }
            long remainSize = connection.getContentLengthLong();
            mDownloadSize = previousSize;
            // Example: 400 bytes kept and a 206 with length 600 give a total of 1000 and a
            // starting size of 400; after a 200 with length 1000 the total is also 1000 but
            // counting restarts at 0.
            mTotalSize = previousSize + remainSize;
            mDao.updateTotalSizeByUrl(mUrl, mTotalSize);
            if (mFile.getParentFile().getUsableSpace() < remainSize) {
                // 存储空间不足
                throw new DownloadException("102");
            }

            in = connection.getInputStream();
            // Append only when resuming; with previousSize 0 the stream truncates any existing
            // file.
            out = new FileOutputStream(mFile, previousSize > 0);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                if (mInterrupt) {
                    return;
                }
                out.write(buffer, 0, len);
                mDownloadSize += len;
                // Percent is taken from the full total, so a resumed download jumps straight to
                // its earlier share; the listener fires only when the whole-number percent rises,
                // e.g. from 40 to 41, not on every 8 KB buffer.
                int percent = (int) (mDownloadSize * 100 / mTotalSize);
                if (percent > mDownloadPercent) {
                    mDownloadPercent = percent;
                    mListener.updateProgress(this);
                }
            }
            if (mInterrupt) {
                return;
            }
            mDao.updateStatusByUrl(mUrl, 2);
            mListener.finishDownload(this);
        } catch (Exception e) {
            // Once the flag is set, any failure is swallowed, so no status write or error callback
            // follows a pause or delete.
            if (mInterrupt) {
                return;
            }
            mDao.updateStatusByUrl(mUrl, 3);
            mListener.errorDownload(this, e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 暂停：停止下载，保留已下载的文件以便续传
     */
    public void pause() {
        mInterrupt = true;
        // Status 3 is written here on the caller's thread; the kept file's length is what the next
        // download() resumes from.
        mDao.updateStatusByUrl(mUrl, 3);
    }

    /**
     * 删除：停止下载
     */
    public void delete() {
        // Unlike pause, the database row is not touched here.
        mInterrupt = true;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public int getDownloadPercent() {
        return mDownloadPercent;
    }
}
