/*
 * Mutable holder for one update package: icon resource id, name, package name, download URL and a
 * status code; only the URL and status can be read back.
 */
package cc.solrelor.downloader.utils;

/**
 * 更新包信息
 */
public class APK {
    private int icon;
    private String name;
    private String packageName;
    private String url;
    private int status;                // 状态：0 未下载，1 下载中，2 已完成，3 暂停

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
