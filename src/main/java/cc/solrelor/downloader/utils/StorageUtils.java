/*
 * Puts downloads in a folder under the external storage root, named by UpadateGame.Downloads, and
 * starts the system installer on a downloaded package whose file name is derived from its URL.
 */
package cc.solrelor.downloader.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.cocos2dx.lib.UpadateGame;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * 存储工具类：下载目录在外部存储上，安装器才能读到安装包
 */
public class StorageUtils {

    /**
     * 下载目录
     */
    public static String getQinsmoonStoragePath(Context context) {
        return getStoragePath();
    }

    /**
     * 创建下载目录
     */
    public static void mkdir() throws IOException {
        File file = new File(getStoragePath());
        // An existing folder is accepted; otherwise a failed mkdirs, which also creates missing
        // parents, raises IOException.
        if (!file.exists() && !file.mkdirs()) {
            throw new IOException("mkdir failed: " + file.getAbsolutePath());
        }
    }

    /**
     * 安装下载好的 APK
     */
    public static void installAPK(Context context, String url) {
        try {
            // Same naming rule as DownloadTask's default name, MD5 of the URL plus .apk, so this
            // finds the file that task wrote.
            String name = MD5HashUtil.hashCode(url) + ".apk";
            File file = new File(getQinsmoonStoragePath(context), name);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), UpadateGame.InstallType);
            // NEW_TASK is needed because the context passed in may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除文件
     */
    public static void delete(File file) {
        file.delete();
    }

    private static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + UpadateGame.Downloads + "/";
    }
}
