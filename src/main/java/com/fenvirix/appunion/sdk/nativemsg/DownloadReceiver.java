/*
 * Handles the broadcast sent when the notification for a failed download is tapped. It restarts
 * that download through the DownLoader singleton, using the URL carried as the intent's data
 * string.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 点击下载失败的通知: 重新下载该地址的安装包
 */
public class DownloadReceiver extends BroadcastReceiver {
    public static final String Action_download_App_Again = "com.fenvirix.appunion.sdk.nativemsg.Action_download_App_Again";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Action_download_App_Again.equals(intent.getAction())) {
            DownLoader.getInstance().downloadAppAgain(context, intent.getDataString());
        }
    }
}
