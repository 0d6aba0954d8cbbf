/*
 * Acts as the launch screen: on first start it shows a notice page in a web dialog and moves on
 * only once the user agrees, while on later starts it goes straight on. Agreement is stored as a
 * false firstStart flag in private preferences, so the dialog keeps appearing until it is accepted
 * once. The next screen is the activity class named by the QsmyMainActivity meta-data entry, with
 * QSMY as the fallback. Declining leads to a reminder dialog that either returns to the notice or
 * exits the process.
 */
package cc.solrelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cc.solrelor.qinsmoon.R;

public class Permission extends Activity {

    private SharedPreferences preferences;
    private String Tag = "Permission";
    protected static String[] needPermissions = {
    };
    private static final int PERMISSON_REQUESTCODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.permission_main);
        preferences = getSharedPreferences("firstStart", MODE_PRIVATE);
        // A missing flag reads as true, so a fresh install or cleared app data shows the agreement
        // dialog.
        boolean firstStart = preferences.getBoolean("firstStart", true);
        if (firstStart) {
            showUserDialog();
        } else {
            jumpActivity();
        }

    }

    /**
     * Falls back to QSMY when the meta-data is empty, names a class that is not an Activity, or
     * names a class that cannot be loaded; in every branch this screen finishes after starting the
     * next one.
     */
    private void jumpActivity() {
        String activityName = getMeteData(Permission.this, "QsmyMainActivity");
        Class cls;
        try {
            if (!TextUtils.isEmpty(activityName)) {
                cls = Class.forName(activityName);
                if (Activity.class.isAssignableFrom(cls)) {
                    Intent intent = new Intent(Permission.this, cls);
                    startActivity(intent);
                    finish();
                } else {
                    startActivity(new Intent(this, QSMY.class));
                    finish();
                }
            } else {
                startActivity(new Intent(this, QSMY.class));
                finish();
            }
        } catch (ClassNotFoundException e) {
            Log.e(Tag, "");
            startActivity(new Intent(this, QSMY.class));
            finish();
        }
    }

    private void userAgree() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("firstStart", false);
        // commit writes synchronously, so the flag is stored before the next activity starts.
        editor.commit();
        jumpActivity();
    }

    /**
     * Returns the application meta-data value for the key as a string, accepting only Integer or
     * String values; any other type, a missing key or a failed lookup gives "". For example, an
     * integer entry 5 comes back as "5".
     */
    private String getMeteData(Context ctx, String metaKey) {
        String metaData = "";
        try {
            ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                Object obj = applicationInfo.metaData.get(metaKey);
                if (obj instanceof Integer) {
                    metaData = String.valueOf(obj);
                } else if (obj instanceof String) {
                    metaData = String.valueOf(obj);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return metaData;
    }

    private String[] getPermissionArrary(Context ctx) {
        String[] permissionArry = {};
        String packageName = ctx.getPackageName();

        PackageInfo packageInfo;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            permissionArry = packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return permissionArry;
    }

    private void showUserDialog() {

        String url = "http://login.game.example/notice/android/index.html";
        String webUrl = getMeteData(this, "qsmy_PerWebUrl");
        // The built-in notice page is used only when the qsmy_PerWebUrl meta-data is empty or
        // absent.
        if(TextUtils.isEmpty(webUrl)){
            webUrl = url;
        }

        final DreamWebDialog dialog = new DreamWebDialog(this,webUrl);
        dialog.setTitle("重要提示");
        // Back and outside touches are both disabled, so the user can only go on through one of
        // the two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The right button is the decline path: it opens the reminder dialog rather than closing
        // the app at once.
        dialog.setRightButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showRemindDialog();
            }
        });

        // The left button records agreement and continues to the next activity.
        dialog.setLeftButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                userAgree();
            }

        });
        dialog.show();
    }

    private void showRemindDialog(){
        final DreamAlertDialog dialog = new DreamAlertDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("尊敬的用户，为了更好的为您提供游戏服务。您需要详细阅读并同意《用户协议》和《隐私协议》，才可以进入游戏哦");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setRightButton("拒绝并退出游戏", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this activity and then ends the whole process, so no later screen
                // starts.
                finish();
                System.exit(0);
            }
        });
        dialog.setLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back builds a fresh notice dialog, so the user can move between the two
                // dialogs any number of times.
                dialog.dismiss();
                showUserDialog();
            }

        });

        dialog.show();


    }


    /**
     * 判断是否有权限
     */
    private boolean isHasPermissions(String[] permissions) {
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_DENIED == pm.checkPermission(permission, packageName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 验证授权结果
     */
    private boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
