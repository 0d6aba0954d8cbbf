/*
 * Records audio through a single MP3 recorder that all instances share. startRecord creates the
 * directory if needed, deletes any old file at the target path, reconfigures the shared recorder
 * for that path and starts it. stopRecord stops that same recorder. Failures in startRecord are
 * logged, not thrown.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.io.File;

public class Cocos2dxRecorder {

    private static final String TAG = Cocos2dxRecorder.class.getSimpleName();
    private static Cocos2dxMP3Recorder mCocos2dxMP3Recorder = null;

    public void startRecord(String wavePath, String dateTime) {
        try {
            File file = new File(wavePath);
            if (!file.exists()) {
                file.mkdirs();// 创建文件夹
            }

            // Plain concatenation, so wavePath needs a trailing separator: "/a/rec/" + "x.mp3"
            // gives "/a/rec/x.mp3".
            String p = wavePath + dateTime;
            File tmp = new File(p);
            if(tmp.exists()){
                tmp.delete();
            }

            if (mCocos2dxMP3Recorder == null) {
                mCocos2dxMP3Recorder = new Cocos2dxMP3Recorder();
            }
            mCocos2dxMP3Recorder.resetConfig(p, 44100);
            mCocos2dxMP3Recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "Cocos2dxRecorder startRecord failed!" + e.getMessage());
        }
    }

    public void stopRecord() {
        mCocos2dxMP3Recorder.stop();
    }
}
