/*
 * Keeps the shared map of downloads and registers, once per application context, a receiver for
 * package added and removed broadcasts. On each broadcast it looks for every download whose
 * package name matches and tells the DownLoader singleton that the APK was installed or
 * uninstalled. registerReceiver must run before any broadcast arrives, because onReceive reads the
 * static map that it sets.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;

/**
 * 监听应用的安装和卸载
 */
public class AppInstallReceiver extends BroadcastReceiver {
    /**
     * A later call with the same application context returns early, so one receiver handles each
     * broadcast and it is not handled twice.
     */
    private static Context mRegisteredContext;
    private static HashMap<String, DownloaderBean> mBeanMap;

    /**
     * The map is replaced on every call, even when registration is skipped, so the receiver always
     * scans the latest map it was given.
     */
    public static void registerReceiver(Context context, HashMap<String, DownloaderBean> beanMap) {
        mBeanMap = beanMap;
        Context appContext = context.getApplicationContext();
        if (appContext == mRegisteredContext) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" URI, and without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        appContext.registerReceiver(new AppInstallReceiver(), filter);
        mRegisteredContext = appContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For "package:com.example.app" the scheme-specific part is "com.example.app".
        String pkgName = intent.getData().getSchemeSpecificPart();
        // Several downloads may name the same package, so each match is notified, not only the
        // first.
        for (DownloaderBean bean : mBeanMap.values()) {
            if (!pkgName.equals(bean.getPkgName())) {
                continue;
            }
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                DownLoader.getInstance().setAPKInstalled(context, bean);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                DownLoader.getInstance().setAPKUninstalled(context, bean);
            }
        }
    }
}
