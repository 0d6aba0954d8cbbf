/*
 * Stand-in for cocos2d-x's Cocos2dxRenderer: nothing is drawn, so there is no GL10 to read.
 */
package org.cocos2dx.lib;

import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer {

    public GL10 getGL10() {
        return null;
    }
}
