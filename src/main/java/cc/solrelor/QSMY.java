/*
 * Runs the game activity: the native game library is loaded once, when the class is first
 * initialised, and a GL surface view with a fixed configuration is supplied. A failed library load
 * is only logged, so class initialisation still completes.
 */
package cc.solrelor;

import android.util.Log;

import com.chukong.cocosplay.client.CocosLibraryLoader;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.QsmyActivity;

public class QSMY extends QsmyActivity {

    private static final String TAG = "QSMY";

    static {
        try {
            CocosLibraryLoader.loadLibrary("game");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "could not load library game");
        }
    }

    public QSMY() {
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(that);
        // Requests 5-6-5 RGB with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    public String[] getLibraryNames() {
        return new String[]{"game"};
    }

}
