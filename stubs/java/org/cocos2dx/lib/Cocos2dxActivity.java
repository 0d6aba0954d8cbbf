/*
 * Stand-in for cocos2d-x's Java layer (Cocos2dxActivity): only the members this project uses.
 * The engine itself is not here: nothing is drawn, and there is no GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    protected static Cocos2dxGLSurfaceView mGLSurfaceView = null;
    protected static Cocos2dxRenderer mCocos2dxRenderer = null;
    protected Cocos2dxActivity that = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        that = this;
        init();
    }

    public void init() {
        mGLSurfaceView = onCreateView();
        setContentView(mGLSurfaceView);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    /**
     * Without an engine there is no GL thread, so the runnable runs at once on the caller's thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
