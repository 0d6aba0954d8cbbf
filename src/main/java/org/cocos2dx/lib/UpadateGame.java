/*
 * Shows an update dialog that downloads an APK from one URL through a download service and then
 * passes the finished file to the installer. The constructor stores the context, message and URL;
 * onCreate reads the saved status for that URL, builds the buttons and registers a receiver, and
 * dismissing the dialog disconnects the service and unregisters that receiver. Button clicks move
 * a shared integer status through the add, pause, continue and install steps. DownloadReceiver
 * handles the service's broadcasts by updating the progress button, a single notification with id
 * 0 and the same status. Most of this state is static, so static methods such as autoInstallAPK
 * depend on onCreate having run first.
 */
package org.cocos2dx.lib;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import cc.solrelor.downloader.db.DownloadDao;
import cc.solrelor.downloader.service.ServiceManager;
import cc.solrelor.downloader.utils.APK;
import cc.solrelor.downloader.utils.MD5HashUtil;
import cc.solrelor.downloader.utils.StorageUtils;
import cc.solrelor.qinsmoon.R;

import java.io.File;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

public class UpadateGame extends Dialog {
	  private static final String TAG = "UpadateGame";

	  /**
	   * Notification layout, built by the first broadcast that needs it and reused by later
	   * progress, completion and failure updates. Because it is static, it outlives a single
	   * dialog instance.
	   */
	  private static RemoteViews contentView;
	  /**
	   * Created in onCreate, then changed in place by the receiver and reposted each time under id
	   * 0.
	   */
	  private static Notification notification;
	  private static NotificationManager manager;
	  /**
	   * Static, so each new dialog's constructor replaces the context that the static methods and
	   * the receiver use.
	   */
	  private static Context mContext;
	  private String upadateContent = "";
	  private TextView mUpadateContent;
	  /**
	   * Progress and action button. It is hidden until confirmOnClick, and its label shows either
	   * the download percentage or the install prompt.
	   */
	  private static Button mUpadating;

	  /**
	   * Shown only after a completion broadcast (type 1). Its click deletes the downloaded file
	   * and queues the download again.
	   */
	  private static Button mInstallFailRetry;

	  private Button mComfirm;
	  private Button mCancel;
	  /**
	   * Single download descriptor shared by the click handlers and the receiver. Its status takes
	   * the values 0, 1, 2, 3 and 5 in this class.
	   */
	  private static APK targetApk;
	  private static ServiceManager mServiceManager;
	  private View mView; 
	  private String url = null;
	    private DownloadDao mDao;
	    public static final String Downloads="downloads";
		/**
		 * Used by initData as the name of the APK task.
		 */
		public static final String FileName="qsmy";
		/**
		 * Standard Android MIME type for APK packages.
		 */
		public static final String InstallType="application/vnd.android.package-archive";
	    /**
	     * Static, so registering again replaces the reference that unregisteDownloadReceiver later
	     * uses.
	     */
	    private static DownloadReceiver mReceiver;


	 /**
	  * Only stores its arguments; services, views and the receiver are set up later in onCreate.
	  * The URL given here is the one every later step downloads and installs.
	  */
	 public UpadateGame(Context context, int theme,String text,String _url) {
	    super(context, theme);
	    mContext=context;
	    url=_url;
	    upadateContent=text;
	 }

	
	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
	        super.onCreate(savedInstanceState);
	        manager=(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE); 
	    	// The ticker starts as the connecting text; the layout and click intent are filled in
	    	// later by the receiver.
	    	notification=new Notification(R.drawable.icon,mContext.getResources().getText(R.string.downloadConnecting) ,System.currentTimeMillis()); 
	    	
	        mServiceManager=ServiceManager.getInstance(mContext);
	        mDao=new DownloadDao(mContext);
	        // initData runs before any button exists, so the handlers always read a status loaded
	        // from the DAO. A MalformedURLException is only printed, and the dialog still opens.
	        try {
	            initData();
	        } catch (MalformedURLException ex) {
	            ex.printStackTrace();
	        }      
	     
	     // Touches outside the dialog are ignored, so the buttons or keys decide when it closes.
	     this.setCanceledOnTouchOutside(false);  
	     mView=LayoutInflater.from(this.getContext()).inflate(R.layout.common_dialog, null);
	     mUpadateContent=((TextView)this.mView.findViewById(R.id.upadategame_content_text));
	     mUpadateContent.setText(upadateContent);	     
	     
	     // Confirm button is the entry point of the flow; confirmOnClick hides it together with
	     // Cancel.
	     mComfirm=((Button)this.mView.findViewById(R.id.upadategame_comfirm_btn));
	     mComfirm.setVisibility(View.VISIBLE);
	     mComfirm.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v)
		    {
		      confirmOnClick();
		    }
		   });

	     mCancel=((Button)this.mView.findViewById(R.id.upadategame_cancel_btn));
	     mCancel.setVisibility(View.VISIBLE);
	     mCancel.setOnClickListener(new View.OnClickListener()
	     {
	        @Override
	         public void onClick(View v)
	         {
	        	 // Dismissing runs the listener set below, which releases the service and the
	        	 // receiver.
	        	 dismiss();
	         }
	      });

	     
	     // Hidden until confirm is pressed; from then on every tap goes through upadateOnClick.
	     mUpadating=((Button)this.mView.findViewById(R.id.upadategame_upadating_btn));
	     mUpadating.setEnabled(true);
	     mUpadating.setVisibility(View.GONE);
	     mUpadating.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {

		       upadateOnClick();
		    }
		   });
	     
	     // Stays hidden until the receiver handles a completion broadcast.
	     mInstallFailRetry=((Button)this.mView.findViewById(R.id.upadategame_installfailretry_btn));
	     mInstallFailRetry.setEnabled(true);
	     mInstallFailRetry.setVisibility(View.GONE);
	     mInstallFailRetry.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
            /**
             * 安装失败时删除安装包并重新下载
             */
			   				installFailRetry();
		    }
		   });
	     this.setContentView(this.mView);
	     // The cleanup here pairs with registerDownloadReceiver at the end of onCreate. Each
	     // dismiss disconnects the service and unregisters the receiver.
	     this.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
	        if (mServiceManager!=null) {
	        	mServiceManager.disConnectService();
	         }
	        unregisteDownloadReceiver();
			}
		});
	     // Registered last, after all buttons have been looked up, because onReceive uses
	     // mUpadating and mInstallFailRetry directly.
	     registerDownloadReceiver();
	 }
	

	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // After the default handling, returns false for the back key when the status is
	        // nonzero and true in every other case. It reads targetApk, so it relies on initData
	        // having created it.
	        super.onKeyDown(keyCode, event);
	        if (keyCode == KeyEvent.KEYCODE_BACK && targetApk.getStatus() != 0)
	            return false;
	        else
	            return true;
	    }
	 

	
     /**
      * 初始化下载任务数据
      * @throws MalformedURLException
      */
    private void initData() throws MalformedURLException {
        // Fills a fresh APK with icon 0, the fixed name and an empty package name. It then copies
        // in the status the DAO reports for this URL, so both click handlers start from that
        // stored value.
        targetApk = new APK();
        targetApk.setIcon(0);
        targetApk.setName(FileName);
        targetApk.setPackageName("");
        targetApk.setUrl(url);
        int status = mDao.initStatusByUrl(url);
        targetApk.setStatus(status);
    }
    
    /**
     * Acts on the loaded status, then switches the dialog to its progress view. Status 0 adds the
     * task, and status 3 continues it. Status 5 installs the file if it exists and otherwise
     * queues it again.
     */
    public void confirmOnClick()
    {
        String text = "";
        mUpadating.setEnabled(true);
        // 状态：0 未下载，3 暂停，5 已完成
        if (targetApk.getStatus() == 0) {
            mServiceManager.addTask(targetApk.getUrl());
            mUpadating.setClickable(false);
        } else if (targetApk.getStatus() == 3) {
            mServiceManager.continueTask(targetApk.getUrl());
            targetApk.setStatus(1);
        } else if (targetApk.getStatus() == 5) {
            try {
                // The file name is the URL's MD5 hash plus ".apk" in the app storage path.
                // upadateOnClick, autoInstallAPK and installFailRetry build the same name, so all
                // of them check one file.
                String name = MD5HashUtil.hashCode(targetApk.getUrl()) + ".apk";
                String path = StorageUtils.getQinsmoonStoragePath(mContext);
                File f = new File(path, name);
                if (f.exists()) {
                    mUpadating.setEnabled(true);
                    mUpadating.setClickable(true);
                    text = (String) mContext.getResources().getText(R.string.installNow);
                    mUpadating.setText(text);
                    // File already present: the button is relabelled as install and the installer
                    // is started directly.
                    StorageUtils.installAPK(mContext, targetApk.getUrl());
                } else {
                    // Status said finished but the file is gone, so the download is queued again
                    // and marked as running (1).
                    mServiceManager.reAddTask(targetApk.getUrl());
                    targetApk.setStatus(1);
                    mUpadating.setClickable(false);
                }
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }
        }
                // Runs after every branch: Confirm and Cancel are hidden and only the progress
                // button stays visible.
                mComfirm.setVisibility(View.GONE);
                mCancel.setVisibility(View.GONE);
       			mUpadating.setVisibility(View.VISIBLE);
       			// Maps the finished code 5 to 2, the code upadateOnClick and the receiver treat as
       			// finished; every other value becomes 1. Example: status 5 with the file present
       			// ends as 2, and status 3 ends as 1.
       			targetApk.setStatus(targetApk.getStatus() == 5 ? 2 : 1);
    }

    /**
     * Toggles the download on each tap of the progress button. For example, status 1 pauses and
     * becomes 3, and a second tap continues and sets it back to 1. Status 2 installs the file or
     * queues it again; any other value, such as 5, does nothing.
     */
    public void upadateOnClick() {
        // 状态：0 未下载，3 暂停，1 下载中，2 已完成
        if (targetApk.getStatus() == 0) {
            mServiceManager.addTask(targetApk.getUrl());
            mUpadating.setClickable(false);
        } else if(targetApk.getStatus() == 3) {
            mServiceManager.continueTask(targetApk.getUrl());
            targetApk.setStatus(1);
        } else if(targetApk.getStatus() == 1) {
            mServiceManager.pauseTask(targetApk.getUrl());
            targetApk.setStatus(3);
        } else if(targetApk.getStatus() == 2) {
             // The button is made tappable again before the file check, so a failed lookup still
             // leaves it usable.
             mUpadating.setEnabled(true);
             mUpadating.setClickable(true);
            try {
                String name = MD5HashUtil.hashCode(targetApk.getUrl()) + ".apk";
                String path = StorageUtils.getQinsmoonStoragePath(mContext);
           	 File f = new File(path, name);
                if(f.exists()){
                autoInstallAPK();
                }else{
                	// The file is missing, so the download is queued again; the status stays 2
                	// until a broadcast changes it.
                	mServiceManager.reAddTask(targetApk.getUrl());
                    mUpadating.setClickable(false);
                }
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * 自动安装APK
     */
    public static void autoInstallAPK() {
        // Static, so the receiver's completion branch and upadateOnClick can both call it. It
        // checks that the file exists again before installing and queues the download again if the
        // file is gone.
        mUpadating.setEnabled(true);
        mUpadating.setClickable(true);
        try {
            String name = MD5HashUtil.hashCode(targetApk.getUrl()) + ".apk";
            String path = StorageUtils.getQinsmoonStoragePath(mContext);
            File file = new File(path, name);
            if(file.exists()){
                StorageUtils.installAPK(mContext, targetApk.getUrl());
            }else{
            	 mServiceManager.reAddTask(targetApk.getUrl());
                 mUpadating.setClickable(false);
            }
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * 安装失败，重试
     */
    public static void installFailRetry() {
        // Deletes the downloaded APK, or shows a toast if it is already gone. In both cases it
        // queues the URL again and hides the retry button. It leaves the status unchanged; later
        // broadcasts update it.
        String text = "";
        String name;
        try {
            name = MD5HashUtil.hashCode(targetApk.getUrl()) + ".apk";
            String path = StorageUtils.getQinsmoonStoragePath(mContext);
            File file = new File(path, name);
            
            if(file.exists()){
            StorageUtils.delete(file);
            }else{
                text = (String) mContext.getResources().getText(R.string.mUpadatingFileNoExist);
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
            // Runs whether or not a file was deleted, so a retry always starts a new download.
            mServiceManager.reAddTask(targetApk.getUrl());
            
            mUpadating.setClickable(false);
            // The retry button is hidden until the next completion broadcast shows it again.
            mInstallFailRetry.setVisibility(View.GONE);
            mInstallFailRetry.setClickable(false);

        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * The action string must match the one onReceive checks. Each call creates a new receiver and
     * stores it in the static field.
     */
    private void registerDownloadReceiver() {
        mReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter("cc.solrelor.downloader.receiver");
        mContext.registerReceiver(mReceiver, filter);
    }
    private void unregisteDownloadReceiver() {
        // Skips unregistering when no receiver was ever created, such as a dismiss before onCreate
        // finished.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }
    /**
     * Inner class, so it reaches the dialog's fields. It handles a broadcast only when its URL
     * extra equals targetApk's URL and then switches on the integer "type" extra.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(null == intent){
                return;
            }
            if(intent.getAction().equals("cc.solrelor.downloader.receiver")){

                // A missing "type" gives -1, which matches no case, so such a broadcast changes
                // nothing.
                int status = intent.getIntExtra("type",-1);
                String downloadUrl = intent.getStringExtra("url");
                // Broadcasts for other URLs are ignored, so only this dialog's download updates
                // its views and status.
                if(downloadUrl.equals(targetApk.getUrl())){
                    // 广播类型：0 下载进度，1 下载完成，5 正在连接，6 下载失败
                    switch(status){
                        // Progress update: refreshes the button label, then builds the
                        // notification on its first use and updates its bar.
                        case 0:
                            String text = "";
                            String progress = intent.getStringExtra("process_progress");
                            mUpadating.setClickable(false);
                            // The value is capped at 99, so a reported 100 shows as 99 until the
                            // completion broadcast arrives.
                            int _progress = Integer.parseInt(progress);
                            if(_progress > 99){
                                _progress = 99;
                            }
                            mUpadating.setEnabled(true);
                            // The percentage is formatted into the label resource, which the
                            // notification text below also uses.
                            text = String.format((String) mContext.getResources().getText(R.string.upadategame_upadating_btn), _progress);
                            mUpadating.setText(text);
                            // Only the first progress broadcast sets up the layout, icon, ticker,
                            // ongoing flag and click intent; later ones reuse them.
                            if (contentView == null) {
                                contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notify_view);
                                contentView.setProgressBar(R.id.pb, 100, 0, false);
                                notification.icon = R.drawable.icon;
                                notification.tickerText = mContext.getResources().getText(R.string.notificationTicker);
                                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                                contentView.setViewVisibility(R.id.pb, View.VISIBLE);
                                notification.contentView = contentView;
                                Class<?> launchActivity;
                                try {
                                    // The launch target is the runtime class of the stored
                                    // context, so tapping the notification opens that same
                                    // component. If lookup fails, the method returns and this
                                    // broadcast's notification update is skipped.
                                    launchActivity = Class.forName(mContext.getClass().getName());
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                Intent notificationIntent = new Intent(mContext, launchActivity);
                                notificationIntent.setAction(Intent.ACTION_MAIN);
                                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                // Request code 0 with FLAG_UPDATE_CURRENT means every branch
                                // replaces the same pending intent instead of adding another.
                                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                notification.contentIntent = contentIntent;
                                manager.notify(0, notification);
                            }
                            // Each progress tick writes the text and bar and reposts with id 0.
                            // The one notification is updated in place rather than stacked.
                            notification.defaults = Notification.DEFAULT_LIGHTS;
                            notification.flags |= Notification.FLAG_ONGOING_EVENT;
                            contentView.setViewVisibility(R.id.pb, View.VISIBLE);
                            text = (String) mContext.getResources().getText(R.string.upadategame_upadating_btn);
                            contentView.setTextViewText(R.id.tv, String.format(text, _progress));
                            contentView.setProgressBar(R.id.pb, 100, _progress, false);
                            notification.contentView = contentView;
                            manager.notify(0, notification);
                            break;
                        // Completion: sets status 2 and the install label, turns the notification
                        // into a dismissable alert, shows the retry button and starts installing.
                        case 1:
                            mUpadating.setEnabled(true);
                            mUpadating.setClickable(true);
                            text = (String) mContext.getResources().getText(R.string.installNow);
                            mUpadating.setText(text);
                            targetApk.setStatus(2);
                            if (contentView == null) {
                                contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notify_view);
                                contentView.setProgressBar(R.id.pb, 100, 0, false);
                                notification.icon = R.drawable.icon;
                                notification.tickerText = mContext.getResources().getText(R.string.notificationTitle);
                                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                                // Clearing the ongoing flag lets the finished notification be
                                // swiped away; ONLY_ALERT_ONCE below limits sound and vibration to
                                // the first post.
                                notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    			notification.flags|= Notification.FLAG_ONLY_ALERT_ONCE;
                                text = (String) mContext.getResources().getText(R.string.downloadedNotification);
                                contentView.setTextViewText(R.id.tv, text);
                                contentView.setProgressBar(R.id.pb, 100, 100, false);
                                contentView.setViewVisibility(R.id.pb, View.GONE);
                                notification.contentView = contentView;
                                Class<?> launchActivity;
                                try {
                                    launchActivity = Class.forName(mContext.getClass().getName());
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                Intent notificationIntent = new Intent(mContext, launchActivity);
                                notificationIntent.setAction(Intent.ACTION_MAIN);
                                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                notification.contentIntent = contentIntent;
                                manager.notify(0, notification);
                            } else if (contentView != null) {
                                text = (String) mContext.getResources().getText(R.string.downloadedNotification);
                                contentView.setTextViewText(R.id.tv, text);
                                contentView.setProgressBar(R.id.pb, 100, 100, false);
                                contentView.setViewVisibility(R.id.pb, View.GONE);
                                notification.contentView = contentView;
                                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                                notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    			notification.flags|= Notification.FLAG_ONLY_ALERT_ONCE;
                    			manager.notify(0, notification);
                            }
                            // Shown beside the install button so that, if installation does not
                            // succeed, the user can delete the file and download again.
                            mInstallFailRetry.setVisibility(View.VISIBLE);
                            mInstallFailRetry.setEnabled(true);
                            mInstallFailRetry.setClickable(true);
                            text = (String) mContext.getResources().getText(R.string.mUpadatingDeleteRetry);
                            mInstallFailRetry.setText(text);
                           // Installation starts as soon as the download finishes, without a
                           // further tap.
                           autoInstallAPK();
                            break;
                        // Failure: the button gets the retry label, and the error text is shown as
                        // a toast when present. The codes 100, 101 and 102 each map to their own
                        // string resource; any other text is shown as is.
                        case 6:
                            text = (String) mContext.getResources().getText(R.string.downloadFailRetry);
                            String errorInfo = intent.getStringExtra("error_info");
                            mUpadating.setEnabled(true);
                            mUpadating.setClickable(true);
                            mUpadating.setText(text);
                            if (!TextUtils.isEmpty(errorInfo)) {
                                if (errorInfo.trim().equals("100")) {
                                    text = (String) mContext.getResources().getText(R.string.mUpadatingFileExist);
                                    Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                                } else if (errorInfo.trim().equals("101")) {
                                    text = (String) mContext.getResources().getText(R.string.mUpadatingFileNoExist);
                                    Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                                } else if (errorInfo.trim().equals("102")) {
                                    text = (String) mContext.getResources().getText(R.string.downloadingNotEnoughStorage);
                                    Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                                }
                                else{
                                	System.out.println(errorInfo);
                                	 Toast.makeText(mContext, errorInfo, Toast.LENGTH_SHORT).show();
                                } 
                            }
                            // Status 3 sends the next tap on the progress button to continueTask.
                            if (targetApk.getUrl().equals(downloadUrl)) {
                                targetApk.setStatus(3);
                            }
                            // A failure can arrive before any progress broadcast, so the
                            // notification may still have to be built here, with its bar hidden.
                            if (contentView == null) {
                                contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notify_view);
                                contentView.setProgressBar(R.id.pb, 100, 0, false);
                                notification.icon = R.drawable.icon;
                                notification.tickerText = mContext.getResources().getText(R.string.notificationTicker);
                                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                                contentView.setViewVisibility(R.id.pb, View.GONE);
                                notification.contentView = contentView;
                                Class<?> launchActivity;
                                try {
                                    launchActivity = Class.forName(mContext.getClass().getName());
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                Intent notificationIntent = new Intent(mContext, launchActivity);
                                notificationIntent.setAction(Intent.ACTION_MAIN);
                                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                notification.contentIntent = contentIntent;
                                manager.notify(0, notification);
                            }
                            // The failure alert is made dismissable and shows the exception text
                            // without a progress bar.
                            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                            notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                            contentView.setViewVisibility(R.id.pb, View.GONE);
                            contentView.setTextViewText(R.id.tv, mContext.getResources().getText(R.string.downloadingException));
                            notification.contentView = contentView;
                            manager.notify(0, notification);
                            break;
                        // Connecting: the button becomes untappable and status 1 is set, so the
                        // next tap, once enabled, pauses the download.
                        case 5:
                            mUpadating.setClickable(false);
                            text = (String) mContext.getResources().getText(R.string.downloadConnecting);
                            mUpadating.setText(text);
                            targetApk.setStatus(1);
                            break;
                    }
                }
            }
        }
    }
}
