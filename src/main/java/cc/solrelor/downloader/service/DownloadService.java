/*
 * Bound service that creates one DownloadControl in onCreate and hands that same instance to every
 * client through a new binder, so all bound callers share it.
 */
package cc.solrelor.downloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 下载服务：持有一个 DownloadControl，通过 Binder 交给绑定方
 */
public class DownloadService extends Service {
    private DownloadControl mDownloadControl;

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadControl = new DownloadControl(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBinder();
    }

    public class DownloadBinder extends Binder {
        public DownloadControl getDownloadControl() {
            return mDownloadControl;
        }
    }
}
