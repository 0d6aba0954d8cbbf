/*
 * Stand-in for Cocos Play's library loader: loads the native library the usual way.
 */
package com.chukong.cocosplay.client;

public class CocosLibraryLoader {

    public static void loadLibrary(String name) {
        System.loadLibrary(name);
    }
}
