/*
 * Process-wide singleton that binds DownloadService with BIND_AUTO_CREATE on first use and
 * forwards task calls by URL to the DownloadControl handed over in onServiceConnected.
 */
package cc.solrelor.downloader.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 下载服务管理：绑定 DownloadService，把任务交给它的 DownloadControl
 */
public class ServiceManager {
    private static ServiceManager instance;
    private Context mContext;
    private DownloadControl mDownloadControl;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binding is asynchronous: until this callback runs, and again after a disconnect,
            // mDownloadControl is null, so the forwarding methods need the connection to be up.
            mDownloadControl = ((DownloadService.DownloadBinder) service).getDownloadControl();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadControl = null;
        }
    };

    private ServiceManager(Context context) {
        this.mContext = context;
        mContext.bindService(new Intent(mContext, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public static ServiceManager getInstance(Context context) {
        // The first caller's context is kept for binding and unbinding; contexts passed later are
        // ignored until disConnectService clears the instance.
        if (instance == null) {
            instance = new ServiceManager(context);
        }
        return instance;
    }

    /**
     * 解除绑定，之后的 getInstance 重新绑定
     */
    public void disConnectService() {
        mContext.unbindService(mConnection);
        instance = null;
    }

    public void addTask(String url) {
        mDownloadControl.addTask(url);
    }

    public void pauseTask(String url) {
        mDownloadControl.pauseTask(url);
    }

    public void continueTask(String url) {
        mDownloadControl.continueTask(url);
    }

    public void reAddTask(String url) {
        mDownloadControl.reAddTask(url);
    }
}
