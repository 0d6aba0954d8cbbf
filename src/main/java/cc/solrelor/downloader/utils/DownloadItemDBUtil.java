/*
 * Read-only view of one download_info row as built by DownloadDao.queryDownloadItems: URL, file
 * name, folder and status, with no size fields; the getters return the constructor's values.
 */
package cc.solrelor.downloader.utils;

/**
 * 数据库中的一条下载记录
 */
public class DownloadItemDBUtil {
    private String mUrl;
    private String mName;
    private String mSaved_path;
    private int mStatus;

    public DownloadItemDBUtil(String url, String name, String savedPath, int status) {
        this.mUrl = url;
        this.mName = name;
        this.mSaved_path = savedPath;
        this.mStatus = status;
    }

    public String getmUrl() {
        return mUrl;
    }

    public String getmName() {
        return mName;
    }

    public String getmSaved_path() {
        return mSaved_path;
    }

    public int getmStatus() {
        return mStatus;
    }
}
