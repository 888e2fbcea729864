/*
 * Shows an update prompt as a DialogFragment built from its arguments: version name and code, a
 * force flag, download URL, update text and an install flag. onCreateDialog reads these and builds
 * a CustomAlertDialog. Its update button either opens the store page or starts a download,
 * depending on UpdateChecker's store. A forced update drops the ignore button, and its decline
 * button calls UpdateChecker.destoryActivity(). onActivityCreated then sizes and centers the
 * window and swallows all keys.
 */
package com.dralatro.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.dralatro.updatechecker.Store;
import com.dralatro.updatechecker.UpdateChecker;
import com.dralatro.updatechecker.Util;
import com.dralatro.updatechecker.log.UpdateCheckerLog;

public class UpdateDialog extends DialogFragment {

    private String TAG = "UpdateDialog";

    private String mUpdateInfo = null;      //更新信息
    private String mDownloadUrl = null;             //下载url
    private String mApkVersionName;                    //最新版本的版本号
    private String mApkVersionCode;
    private boolean isForceUpdate = false;                  //是否是强制更新
    private boolean mPopInstallActivity = false;
    private Context mContext;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int desWidth = dm.widthPixels;
        int desHeight = dm.heightPixels;
        float density = dm.density;
        // Width is half the screen but at least 310 dp, capped at the screen width. For example, a
        // 1080x1920 screen at density 3 gets max(540, 930) = 930 px wide and 960 px high.
        int width = (int) Math.max(desWidth / 2, 310 * density);
        width = Math.min(width, desWidth);
        Window window = getDialog().getWindow();

        window.setLayout(width, desHeight / 2);

        window.setGravity(Gravity.CENTER);

        // 屏蔽所有按键，包括返回键
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes every key event before the dialog handles it, so back
                // cannot cancel the prompt.
                return true;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mContext = getActivity();

        mApkVersionName = getArguments().getString("ver");
        mApkVersionCode = getArguments().getString("versioncode");
        String forceUpdate = getArguments().getString("force_update");
        // Only the exact string "1" forces the update; null or any other value does not.
        if (TextUtils.equals(forceUpdate, "1")) {
            isForceUpdate = true;
        } else {
            isForceUpdate = false;
        }
        mDownloadUrl = getArguments().getString("url");
        mUpdateInfo = getArguments().getString("update_info");
        // getBoolean gives false when the key is absent.
        mPopInstallActivity = getArguments().getBoolean("popinstall");

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
        if (Util.isEmpty(mUpdateInfo)) {
            mUpdateInfo = "发现新版本,建议您及时更新!\n";
        }
        // The icon is null when the package lookup fails, and create() then hides the image.
        builder.setImage(getApplicationIcon(mContext));
        builder.setTitle("新版本升级")
                .setMessage(mUpdateInfo)
                .setPositiveButton("现在更新", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Compares the hash codes of the two Store values; any store other than
                        // DRALATRO sends the user to the store page instead of downloading.
                        if (UpdateChecker.getStore().hashCode() != Store.DRALATRO.hashCode()) {
                            goToMarket(mContext);
                        } else {
                            UpdateCheckerLog.d(TAG, "start download now");
                            UpdateChecker updateChecker = new UpdateChecker((Activity) mContext);
                            // The download uses a new UpdateChecker bound to the host activity and
                            // the stored arguments; CustomAlertDialog dismisses the prompt after
                            // this returns.
                            updateChecker.startDownload(mDownloadUrl, mApkVersionCode, isForceUpdate, mPopInstallActivity);
                        }
                    }
                }).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining a forced update ends the activity through UpdateChecker, while
                // declining an optional one only closes the dialog.
                if (isForceUpdate) {
                    UpdateChecker.destoryActivity();
                }
            }
        });
        // The ignore option is offered only for a non-forced update, so a forced one cannot be
        // skipped.
        if (!isForceUpdate) {
            builder.setNeutalButton("忽略该版本", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    userHasTappedToNotShowNoticeAgain(mContext, mApkVersionName);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A fragment already shown under the same tag is removed first so prompts do not stack; a
        // null manager skips this and goes to super as it is.
        if (manager != null) {
            if (manager.findFragmentByTag(tag) != null) {
                FragmentTransaction ft = manager.beginTransaction();
                ft.remove(manager.findFragmentByTag(tag));
                ft.commit();
            }
        }
        super.show(manager, tag);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * 启动应用商店，进入应用详情页面
     */
    private static void goToMarket(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // If no app handles this intent, startActivity throws, and the catch below shows a
            // short toast.
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "无法打开！", Toast.LENGTH_SHORT).show();
        }
    }

    private static void userHasTappedToNotShowNoticeAgain(Context context, String versionName) {
        SharedPreferences prefs = context.getSharedPreferences(
                "updateChecker", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // The key is "dontShow" plus the version name, e.g. "dontShow2.1", in the "updateChecker"
        // preferences; commit() writes synchronously.
        editor.putBoolean("dontShow" + versionName, true);
        editor.commit();
    }

    private static Drawable getApplicationIcon(Context context) {
        Drawable ret = null;
        try {
            PackageManager pManager = context.getApplicationContext().getPackageManager();
            ApplicationInfo aInfo = pManager.getApplicationInfo(context.getPackageName(), 0);
            ret = pManager.getApplicationIcon(aInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // null when the package is not found.
        return ret;
    }
}
