/*
 * Owns at most one MediaPlayer, created by openVideo only when a surface, a source and no player
 * are all present. Because of that check it can be called from the source setters and from
 * surfaceCreated, and playback starts from whichever comes last. Completion, errors and failed
 * opens release the player before telling the game, while finishEnforce releases it without
 * telling.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 播放一段视频（外部文件或assets中的文件）。有了视频源和surface才开始播放；
 * 播放完或出错时通知游戏（QsmyHelper.OnVideoPlayFinished）。
 */
public class QsmyVideoView extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "QsmyVideoView";

	private MediaPlayer mMediaPlayer = null;
	private SurfaceHolder mSurfaceHolder = null;
	private String mFilePath = null;
	private AssetFileDescriptor mAssetFd = null;
	private boolean mPaused = false;

	public QsmyVideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	//播放一个外部文件
	public void setDataSource(String path) {
		mFilePath = path;
		openVideo();
	}

	//播放assets中的文件
	public void setVideo(AssetFileDescriptor afd) {
		mAssetFd = afd;
		openVideo();
	}

	public void pause() {
		mPaused = true;
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	public void resume() {
		mPaused = false;
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
	}

	//强制结束：停止并释放播放器，不通知游戏
	public void finishEnforce() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		release();
	}

	private void openVideo() {
		if (mSurfaceHolder == null || mMediaPlayer != null || (mFilePath == null && mAssetFd == null)) {
			return;
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		try {
			// An asset source wins when both kinds are set.
			if (mAssetFd != null) {
				mMediaPlayer.setDataSource(mAssetFd.getFileDescriptor(), mAssetFd.getStartOffset(), mAssetFd.getLength());
			} else {
				mMediaPlayer.setDataSource(mFilePath);
			}
			mMediaPlayer.setDisplay(mSurfaceHolder);
			// prepare() is synchronous, so the calling thread waits until the media is ready.
			mMediaPlayer.prepare();
			// A pause requested before the player existed is honoured: the player is prepared but
			// only started by resume().
			if (!mPaused) {
				mMediaPlayer.start();
			}
		} catch (Exception e) {
			Log.e(TAG, "play video failed: " + e.getMessage());
			release();
			QsmyHelper.OnVideoPlayFinished();
		}
	}

	//释放播放器并丢掉视频源，之后surface重建也不会再播放
	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mAssetFd != null) {
			try {
				mAssetFd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mAssetFd = null;
		}
		mFilePath = null;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		release();
		QsmyHelper.OnVideoPlayFinished();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "video error: " + what + " " + extra);
		release();
		QsmyHelper.OnVideoPlayFinished();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and the game is told only once.
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		if (mMediaPlayer != null) {
			//从后台回来，换上新的surface
			mMediaPlayer.setDisplay(holder);
		} else {
			openVideo();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		if (mMediaPlayer != null) {
			// The player is kept while the surface is gone, detached from it, and reattached in
			// surfaceCreated.
			mMediaPlayer.setDisplay(null);
		}
	}
}
