/*
 * Stand-in for cocos2d-x's Cocos2dxGLSurfaceView: a GLSurfaceView that keeps the renderer and edit
 * text it is given. No renderer is set, so no GL thread runs.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private Cocos2dxRenderer mCocos2dxRenderer;
    private Cocos2dxEditText mCocos2dxEditText;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mCocos2dxRenderer = renderer;
    }

    public void setCocos2dxEditText(Cocos2dxEditText editText) {
        mCocos2dxEditText = editText;
    }
}
