/*
 * Runs native UI requests (dialogs, video, web views, clipboard, exit) on the thread that owns
 * this Handler's looper. Callers post a Message whose what code picks the action and whose obj
 * carries the payload: a String or one of the nested message classes. The constructor must run
 * first, because it stores the activity and builds the static layouts, the spinner dialog and the
 * helper handler that every later action uses. Video and web view state sits in static fields, so
 * one video view and one current web view reference are shared across instances.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.io.File;
import java.io.IOException;

import cc.solrelor.qinsmoon.R;

public class QsmyHandler extends Handler {
	public final static String TAG = "QsmyHandler";
	
	/**
	 * Message what codes read by handleMessage; a code outside this list falls through the switch
	 * and is ignored.
	 */
	public static final int QSMYHANDLER_SHOW_EDITBOXMULTI_DIALOG = 1;
	public static final int QSMYHANDLER_SHOW_UPADATE_DIALOG = 2;
	public static final int QSMYHANDLER_PLAY_VIDEO = 3;
	public static final int QSMYHANDLER_FINISH_VIDEO_ENFORCE = 4;
	public static final int QSMYHANDLER_DISPLAY_WEBVIEW = 5;
	public static final int QSMYHANDLER_WEBVIEW_UPADATE_URL = 6;
	public static final int QSMYHANDLER_WEBVIEW_REMOVE = 7;
	public static final int QSMYHANDLER_QUIT_GAME = 8;
	public static final int QSMYHANDLER_COPY_CLIPBOARD = 9;
	public static final int QSMYHANDLER_EXIT_GAME = 10;
	private final static String ASSETS_PATH = "assets/";
	/**
	 * Set from display metrics in the constructor, but displayWebView overwrites it with
	 * QsmyHelper.screenHeight each time it runs.
	 */
	private static int windowsHeight;
	private static int windowsWidth;
	/**
	 * Static, so the activity from the most recently constructed handler is the one every instance
	 * uses.
	 */
	private static Activity sContext = null;
	private static QsmyVideoView videoView = null;
	private static LinearLayout m_pWedgeLayout;
	private static LinearLayout m_pWedgeLayoutWebView;
	private static WebView m_webView;
	private static ProgressDialog proDialog;	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that built this QsmyHandler.
	 */
	static Handler proHandler;
    /**
     * What codes for proHandler only; they are a separate space from the QSMYHANDLER codes, so
     * their equal values do not clash.
     */
    private static final int MESSAGE_LOADING = 0;
    private static final int MESSAGE_COMPLETE = 1;
    /**
     * Read by the WebViewClient when a link is clicked, not when the view is created, so a later
     * displayWebView call on this instance changes link handling for earlier web views as well.
     */
    private boolean openInExplorer;
    
    public QsmyHandler(Activity pActivity) {
        QsmyHandler.sContext = pActivity;
        
        //获取屏幕的宽和高
		DisplayMetrics dm = new DisplayMetrics();	
		// getMetrics fills dm with the display size in pixels.
		Display disp = pActivity.getWindowManager().getDefaultDisplay();
		disp.getMetrics(dm);		
		windowsHeight = dm.heightPixels;
		windowsWidth = dm.widthPixels;
		
		//添加video layout
		m_pWedgeLayout = new LinearLayout(pActivity);
		// Full-screen layout that centres its children; playVideo adds the video view here.
		m_pWedgeLayout.setGravity(Gravity.CENTER);
		//設置佈局
		LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		
		m_pWedgeLayoutWebView = new LinearLayout(pActivity);
		m_pWedgeLayoutWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		LayoutParams lpWV = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		//添加到activity中
		pActivity.addContentView(m_pWedgeLayout, lp);		
		// Added after the video layout, so web views draw above any playing video.
		pActivity.addContentView(m_pWedgeLayoutWebView, lpWV);
		
		proDialog = new ProgressDialog(pActivity);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		proDialog.setMessage(pActivity.getResources().getText(R.string.progressDialogMessage));
		// Shows the spinner while a page loads and hides it at completion; it reads the static
		// m_webView, so focus goes to the most recently displayed web view.
		proHandler = new Handler() { 	    
			@Override public void handleMessage(Message msg) {   
			switch (msg.what) { 	    
				case MESSAGE_LOADING:
					proDialog.show();
					break; 
				case MESSAGE_COMPLETE:
					proDialog.hide();
					m_webView.requestFocus();
					break;	
			}	    
			super.handleMessage(msg); 	   
			} 
		};  
    }

    /**
     * Each case casts msg.obj to the payload type it expects; a sender that attaches a different
     * type causes a ClassCastException here.
     */
    public void handleMessage(Message msg) {
    	switch (msg.what) {
			case QSMYHANDLER_SHOW_EDITBOXMULTI_DIALOG:
				showEditBoxMultiDialog(msg);
				break;
			case QSMYHANDLER_SHOW_UPADATE_DIALOG:
				showUpadateDialog(msg);
				break;
			case QSMYHANDLER_PLAY_VIDEO:
				String filename = (String)msg.obj;
				playVideo(filename);				
				break;
			case QSMYHANDLER_FINISH_VIDEO_ENFORCE:
				finishVideoEnforce();
				break;
			case QSMYHANDLER_DISPLAY_WEBVIEW:
			{
				WebViewMessage wvmsg = (WebViewMessage)msg.obj;
				displayWebView(wvmsg.left, wvmsg.top, wvmsg.width, wvmsg.height, wvmsg.openInExplorer);
			}
			break;
			case QSMYHANDLER_WEBVIEW_UPADATE_URL:		
			{
				String strUrl = (String)msg.obj;
				updateURL(strUrl);
			}
			break;
			case QSMYHANDLER_WEBVIEW_REMOVE:
			{
				removeWebView();
			}
			break;
			case QSMYHANDLER_QUIT_GAME:
			{
				quitGame();				
			}
			break;
			case QSMYHANDLER_COPY_CLIPBOARD:
			{
				String copyStr = (String)msg.obj;
				copyToPasteBoard(copyStr);
			}
			break;
			case QSMYHANDLER_EXIT_GAME:
			{
				exitGame();				
			}
			break;
    	}
    }
    
    public void copyToPasteBoard(String src) {
    	ClipboardManager clipboardManager = (ClipboardManager) sContext.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.setText(src);
    }
    
    /**
     * Asks before exiting: cancel only closes the dialog, and confirm runs the same exitGame path
     * as QSMYHANDLER_EXIT_GAME.
     */
    private void quitGame() {
    	new AlertDialog.Builder(sContext)
				.setTitle(R.string.app_name)
				.setMessage(R.string.exitGameDialogMessage)
    			.setNegativeButton(R.string.exitGameDialogCancel,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {  
    	                    dialog.cancel();  
    	                }  
    	                 })  
    	        .setPositiveButton(R.string.exitGameDialogComfir, new DialogInterface.OnClickListener() {  
    	                public void onClick(DialogInterface dialog, int whichButton) {  
    	                    exitGame();  
    	                }  
    	            }).create().show();
    }
    
    /**
     * sContext must be a QsmyActivity or the cast throws; onQuit runs first, then the activity
     * finishes and System.exit ends the process.
     */
    private void exitGame() {
    	((QsmyActivity)sContext).onQuit();
        sContext.finish();
        System.exit(0);
    }
    
    private void showUpadateDialog(Message msg) {
		UpadateDialogMessage upadateDialogMessage = (UpadateDialogMessage)msg.obj;
		String downloadUrl = upadateDialogMessage.downloadUrl;
		// Any URL containing that host, e.g. a store details link, is handed to the system through
		// ACTION_VIEW; every other URL opens the in-app update dialog with the content text.
		if (downloadUrl.indexOf("play.google.com") != -1) {
	        Intent intent = new Intent(); //创建Intent对象
			intent.setAction(Intent.ACTION_VIEW); //为Intent设置Action属性
			intent.setData(Uri.parse(downloadUrl));//为Intent设置DATA属性
			sContext.startActivity(intent);
		} else {
			UpadateGame upadateGame = new UpadateGame(sContext,  
		    		R.style.UpadateDialog, upadateDialogMessage.upadateContent, upadateDialogMessage.downloadUrl);
			upadateGame.show();
		}
    }
    
    private void showEditBoxMultiDialog(Message msg) {
		EditBoxMessage editBoxMsg = (EditBoxMessage)msg.obj;
    	
    	QsmyEditBox editBoxMult = new QsmyEditBox(sContext, editBoxMsg.isMulti, editBoxMsg.content, editBoxMsg.inputMode, editBoxMsg.inputFlag, 
    			editBoxMsg.returnType, editBoxMsg.maxLength, editBoxMsg.left, editBoxMsg.top, editBoxMsg.width, editBoxMsg.height, 
    			editBoxMsg.fontSize, editBoxMsg.fontColorR, editBoxMsg.fontColorG, editBoxMsg.fontColorB, editBoxMsg.screenHeight);
    	editBoxMult.show();
    }
    
    /**
     * Any existing video is stopped and removed first, so only one video view is attached at a
     * time.
     */
    private void playVideo(String filename) {
    	if (videoView != null) {
    		videoView.finishEnforce();
    		m_pWedgeLayout.removeView(videoView);
    		videoView.setVisibility(View.INVISIBLE);
    		videoView = null;
    	}    	
    	videoView = new QsmyVideoView(sContext);    	
		LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		videoView.setLayoutParams(lp);
		m_pWedgeLayout.addView(videoView);
    	// filename must be non-empty. A leading '/' means an absolute file path, the "assets/"
    	// prefix means a packaged asset, and anything else is reported finished at once.
    	if (filename.charAt(0)=='/') {
    		//要播放的是一个外部文件
    		File file = new File(filename);
    		if (!file.exists()) {
    			// Reporting the finish lets the game side carry on instead of waiting for playback
    			// that will never start.
    			QsmyHelper.OnVideoPlayFinished();
    			return;
    		}  
    		videoView.setDataSource(filename);
    	} else if (filename.startsWith(ASSETS_PATH)) {
    		//要播放的是一个assets中的内部文件
    		filename = filename.substring(ASSETS_PATH.length());		
    		try {
				AssetFileDescriptor f = sContext.getAssets().openFd(filename);
				videoView.setVideo(f);
			} catch (IOException e1) {
				QsmyHelper.OnVideoPlayFinished();
				e1.printStackTrace();				
				return;
			}    		
    	} else {
			QsmyHelper.OnVideoPlayFinished();
			return;
		}
		// Puts the video surface in the media overlay layer, above a regular SurfaceView in the
		// same window.
		videoView.setZOrderMediaOverlay(true);
		videoView.requestFocus();
    }
    
    /**
     * Forwards activity lifecycle calls to the current video; it does nothing when no video is
     * playing.
     */
    public void onResume() {
    	if (videoView != null){
    		videoView.resume();
    	}
    }
    
    public void onPause() {
    	if (videoView != null){
    		videoView.pause();
    	}
    }
    
    /**
     * Does nothing when no video is active; otherwise it stops, detaches and clears the shared
     * reference so a later playVideo starts fresh.
     */
    private void finishVideoEnforce() {
		if (videoView != null) {
			videoView.finishEnforce();
    		m_pWedgeLayout.removeView(videoView);
    		videoView.destroyDrawingCache();
    		videoView.setVisibility(View.INVISIBLE);
    		videoView = null;
		}
    }
    
    /**
     * The caller passes WebViewMessage.top as bottom, measured from the screen's bottom edge.
     * topMargin converts it to a top-origin offset: with screenHeight 720 and bottom 600, the view
     * sits 120 pixels from the top.
     */
    private void displayWebView(int left, int bottom, int width, int height, boolean toExplorer) {
    	openInExplorer = toExplorer;
    	m_webView = new WebView(sContext);
    	// Each call adds a new WebView without removing earlier ones; updateURL and removeWebView
    	// act only on the one stored here.
    	m_pWedgeLayoutWebView.addView(m_webView);
    	LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
    			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    	windowsHeight = QsmyHelper.screenHeight;
    	lp.leftMargin = left;
    	lp.topMargin = windowsHeight - bottom;
    	lp.width = width;
    	lp.height = height;    	
    	
		m_webView.setLayoutParams(lp);

		m_webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		// No HTTP cache and no app cache, so every load fetches fresh content.
		m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		m_webView.getSettings().setAppCacheEnabled(false);
		m_webView.getSettings().setSupportZoom(false);
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		m_webView.setHorizontalScrollBarEnabled(false);
		m_webView.requestFocus();
		
		// The spinner is shown before any load begins and is hidden only when progress reaches
		// 100.
		proHandler.sendEmptyMessage(MESSAGE_LOADING);
		m_webView.setWebChromeClient(new WebChromeClient() {  
            @Override  
            public void onProgressChanged(WebView view, int newProgress) {  
                if (newProgress == 100) {
                	proHandler.sendEmptyMessage(MESSAGE_COMPLETE);
                }  
                super.onProgressChanged(view, newProgress);  
            }  
        }); 
		
		m_webView.setWebViewClient(new WebViewClient() {  
			@Override  
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {  
		        // Any SSL error cancels the load instead of proceeding.
		        handler.cancel();  
		    } 
			// Returning true means the WebView never navigates by itself. Links go to
			// QsmyHelper.openUrl when openInExplorer is set; otherwise they load in this view,
			// except that a URL containing "tel:" is dropped.
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            // 点击网页里的链接时，按设置在浏览器中打开，或在当前webView里跳转（tel:链接除外）
				if (openInExplorer) {
					QsmyHelper.openUrl(url);
				} else {				
					if (url.indexOf("tel:") < 0) {
		                view.loadUrl(url);
					}
				}
	            return true;
	        }
		}); 		
    }
    
    /**
     * Requires a prior displayWebView; before it, m_webView is null.
     */
    private void updateURL(String url) {
    	m_webView.loadUrl(url);
    }
    
    /**
     * The view is detached before destroy; m_webView still holds the destroyed instance
     * afterwards.
     */
    private void removeWebView() {
    	m_pWedgeLayoutWebView.removeView(m_webView);
    	m_webView.destroy();
    }
    
    /**
     * obj payload for QSMYHANDLER_SHOW_UPADATE_DIALOG; downloadUrl picks between the system viewer
     * and the in-app dialog.
     */
    public static class UpadateDialogMessage {
    	public String upadateContent;
		public String downloadUrl;
		public UpadateDialogMessage(String _upadateContent, String _downloadUrl) {
			upadateContent = _upadateContent;
			downloadUrl = _downloadUrl;
		}
    }
    
    /**
     * obj payload for QSMYHANDLER_SHOW_EDITBOXMULTI_DIALOG; showEditBoxMultiDialog passes every
     * field unchanged, in this order, to the QsmyEditBox constructor.
     */
    public static class EditBoxMessage {
    	public boolean isMulti;
    	public String content;
    	public int inputMode;
    	public int inputFlag;
    	public int returnType;
    	public int maxLength;
    	public int left;
    	public int top;
    	public int width;
    	public int height;
    	public int fontSize;
    	public int fontColorR;
    	public int fontColorG;
    	public int fontColorB;
    	public int screenHeight;
    	public EditBoxMessage(boolean _isMulti, String _content, int _inputMode, int _inputFlag, int _returnType, int _maxLength, 
    			int _left, int _top, int _width, int _height, int _fontSize, int _fontColorR, int _fontColorG, int _fontColorB, int _screenHeight) {
    		isMulti = _isMulti;
    		content = _content;
    		inputMode = _inputMode;
    		inputFlag = _inputFlag;
    		returnType = _returnType;
    		maxLength = _maxLength;
    		left = _left;
    		top = _top;
    		width = _width;
    		height = _height;
    		fontSize = _fontSize;
    		fontColorR = _fontColorR;
    		fontColorG = _fontColorG;
    		fontColorB = _fontColorB;
    		screenHeight = _screenHeight;
	    }
    }
    
    /**
     * obj payload for QSMYHANDLER_DISPLAY_WEBVIEW; top is used as a distance from the bottom of
     * the screen, as displayWebView computes.
     */
    public static class WebViewMessage {
    	public int left;
    	public int top;
    	public int width;
    	public int height;
    	public boolean openInExplorer;
	    public WebViewMessage(int _left, int _top, int _width, int _height, boolean _openInExplorer) {
	    	left = _left;
	    	top = _top;
	    	width = _width;
	    	height = _height;
	    	openInExplorer = _openInExplorer;
	    }
    }
}
