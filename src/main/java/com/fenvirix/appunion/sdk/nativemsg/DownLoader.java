/*
 * Downloads videos and APK files over HTTP on background threads and tracks each download by its
 * URL in a shared map of DownloaderBean records. The public entry point downLod looks up the bean
 * for a URL and picks a step from its state: start, restart, report progress, reopen or install.
 * Worker threads do the blocking I/O and post state changes, listener callbacks and notification
 * updates to one Handler, so those run in posting order on the thread whose looper created the
 * singleton. APK downloads also drive one shared notification builder that shows progress, then
 * install, retry or open actions; installation and uninstall results come back through
 * setAPKInstalled and setAPKUninstalled.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.libCore.API.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DownLoader {
    /**
     * Values stored in DownloaderBean.downloadState; downLod switches on them, and only these four
     * cases are handled there.
     */
    public static final int STATE_App_Installed = 3;//安装包已安装
    public static final int STATE_Downloading = 1;// 安装包正在下载
    public static final int STATE_Download_Finish = 2;//安装包下载完成
    public static final int STATE_Download_Fail = -1;//安装包下载失败
    /**
     * Values for DownloaderBean.type; downLod sends every type other than TYPE_Video down the APK
     * path.
     */
    public static final int TYPE_Video = 0;//视频
    public static final int TYPE_Apk = 1;//应用程序

    /**
     * Lazily created singleton; getInstance creates it under the class lock, and its constructor
     * replaces the static bean map.
     */
    public static DownLoader mDownLoader;

    /**
     * The manager and builder are created by initNotification on the handler thread and reused by
     * every APK download, so a later download rebuilds the builder the earlier one was updating.
     */
    public NotificationManager mNotificationManager;
    public Notification.Builder mBuilder;
    /**
     * Keyed by download URL; each bean holds the state, progress, file path, notification id and
     * listener list for that URL.
     */
    public static HashMap<String, DownloaderBean> mBeanMap;
    public String TAG = "VigameNativeDownloader";
    /**
     * Set once DownloadReceiver has been registered for the retry action, so notifyUpdate
     * registers it only once per instance.
     */
    public boolean mAlreadyRegisterNotificationReceiver = false;

    /**
     * Recreating the instance would drop every tracked download, because the static map is
     * replaced here.
     */
    public DownLoader() {
        mBeanMap = new HashMap<>();
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the singleton; every posted runnable in this class runs there, one after another.
     */
    public Handler mHandler = new Handler();
    /**
     * Counts video downloads started in this process; the first one (value 0) clears out old files
     * in the video folder.
     */
    public static int videoTime;
    /**
     * Counts APK downloads started in this process; the first one clears the apk folder, and each
     * new value becomes that download's notification id.
     */
    public static int apkTime;

    /**
     * Removes a file, or walks a directory depth first and deletes its entries; a directory is
     * removed only when it is already empty. Errors are printed and swallowed.
     */
    private void deleteFile(File file) {
        try {
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else {
                    if (file.isDirectory()) {
                        File files[] = file.listFiles();
                        if (null == files || files.length == 0) {
                            file.delete();
                        } else {
                            for (int i = 0; i < files.length; i++) {
                                deleteFile(files[i]);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Double work is avoided by creating the instance inside the class lock; every caller gets the
     * same object and the same handler.
     */
    public static DownLoader getInstance() {
        synchronized (DownLoader.class) {
            if (mDownLoader == null) {
                mDownLoader = new DownLoader();
            }
        }
        return mDownLoader;
    }

    /**
     * Streams the bean's URL into a new timestamped .mp4 file on a new thread; the outcome is
     * posted to the handler, which sets the bean state and calls each listener.
     */
    private void downloadVideo(final Context context, final DownloaderBean bean) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                File videoDir;
                // Prefers the app's external Movies folder and falls back to the internal cache
                // when external storage is not available.
                if (context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) != null) {
                    videoDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath(), "videoDir");
                } else {
                    videoDir = new File(context.getCacheDir().getAbsolutePath(), "videoDir");
                }

                // Holds the class lock so that only the first video download (videoTime 0) wipes
                // the folder, and a later one cannot delete files another thread is writing.
                synchronized (DownLoader.class) {
                    if (videoDir.exists() && videoTime == 0) {
                        deleteFile(videoDir);
                    }
                    videoDir.mkdirs();

                    videoTime++;
                }
                // The millisecond timestamp in the name keeps repeated downloads of the same URL
                // from overwriting each other's files.
                final File videoFile = new File(videoDir.getAbsolutePath(), "video" + System.currentTimeMillis() + ".mp4");
                // State and path are written on the worker thread before the request, so downLod
                // sees STATE_Downloading once this point is reached.
                bean.setDownloadState(STATE_Downloading);
                bean.setPath(videoFile.getAbsolutePath());
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                BufferedInputStream bufferedInputStream = null;
                try {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(bean.getDownloadUrl()).openConnection();
                    // Connect timeout is 30 seconds and read timeout 900000 ms, which is 15
                    // minutes between reads.
                    httpURLConnection.setConnectTimeout(30000);
                    httpURLConnection.setReadTimeout(900000);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("Charset", "utf-8");
                    httpURLConnection.setAllowUserInteraction(true);
                    final int responseCode = httpURLConnection.getResponseCode();
                    // Any status other than 200, redirects included, counts as a failure;
                    // listeners get the code in the message and the thread returns before a file
                    // stream is opened.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                bean.setDownloadState(STATE_Download_Fail);
                                List<DownListener> list = bean.getList();
                                if (list != null) {
                                    for (DownListener listener : list) {
                                        if (listener != null) {
                                            listener.onDownloadFail("视频下载失败,ResponseCode=" + responseCode);
                                        }
                                    }
                                }
                            }
                        });
                        return;
                    }
                    inputStream = httpURLConnection.getInputStream();
                    bufferedInputStream = new BufferedInputStream(inputStream);
                    fileOutputStream = new FileOutputStream(videoFile);
                    byte[] bytes = new byte[1024 * 8];
                    int readSize = 0;
                    // Copies in 8 KB chunks until end of stream; no progress is reported for
                    // videos.
                    while ((readSize = bufferedInputStream.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, readSize);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    bufferedInputStream.close();
                    inputStream.close();
                    // Success is posted only after the streams are closed, so listeners receive a
                    // complete file path.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bean.setDownloadState(STATE_Download_Finish);
                            List<DownListener> list = bean.getList();
                            if (list != null) {
                                for (DownListener listener : list) {
                                    if (listener != null) {
                                        listener.onDownloadSuccess(videoFile.getAbsolutePath(), listener);
                                    }
                                }
                            }
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bean.setDownloadState(STATE_Download_Fail);
                            List<DownListener> list = bean.getList();
                            if (list != null) {
                                for (DownListener listener : list) {
                                    listener.onDownloadFail("视频下载异常" + e.getMessage());
                                }
                            }
                        }
                    });
                } finally {
                    // Closes whatever was opened, covering the error paths; after the normal path
                    // these calls repeat closes already done.
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }
                        if (bufferedInputStream != null) {
                            bufferedInputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Downloads an APK on a new thread with a progress notification, then installs it from the
     * handler; an empty URL fails at once on the calling thread.
     */
    private void downloadApk(final Context context, final DownloaderBean bean) {
        if (!TextUtils.isEmpty(bean.getDownloadUrl())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    InputStream inp = null;//输入流
                    FileOutputStream outputStream = null;//输出流
                    File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    File dir = new File((downloadDir != null ? downloadDir : context.getCacheDir()).getAbsolutePath(), "apk");
                    // Only the first APK download of the process (apkTime 0) clears out old APK
                    // files before the folder is recreated.
                    if (dir.exists() && apkTime == 0) {
                        deleteFile(dir);
                    }
                    dir.mkdirs();
                    final File apkFile = new File(dir.getAbsolutePath(), "app" + System.currentTimeMillis() + ".apk");
                    bean.setDownloadState(STATE_Downloading);
                    bean.setPath(apkFile.getAbsolutePath());

                    // The start toast is posted to the handler, since Toast needs a looper thread.
                    toastMessage(context, context.getResources().getString(R.string.vigame_downloadstart));
                    // Pre-increment gives ids 1, 2, 3 and so on, and the bean keeps its id so
                    // later notify and cancel calls target the same notification.
                    final int notificationId = ++apkTime;
                    bean.setNotificationId(notificationId);
                    try {
                        URL url = new URL(bean.getDownloadUrl());
                        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                        httpUrlConnection.setConnectTimeout(30000);
                        httpUrlConnection.setReadTimeout(900000);
                        httpUrlConnection.setDoInput(true);
                        httpUrlConnection.setRequestMethod("GET");
                        httpUrlConnection.setRequestProperty("Charset", "utf-8");
                        httpUrlConnection.setAllowUserInteraction(true);
                        outputStream = new FileOutputStream(apkFile);

                        int count = 0;//输入流的读取个数
                        long read_size = 0;//读取进度
                        byte[] buf = new byte[1024 * 8];
                        final int errorCode;
                        // The response code is kept in a final local so the failure runnable can
                        // put it into its message.
                        switch (errorCode = httpUrlConnection.getResponseCode()) {
                            case HttpURLConnection.HTTP_OK: {
                                inp = httpUrlConnection.getInputStream();
                                // getContentLength returns -1 when the server sends no length; the
                                // loop then skips progress updates and the step after it jumps
                                // straight to 100.
                                long total_size = httpUrlConnection.getContentLength(); //服务器返回长度
                                // The builder is created by a posted runnable; because the handler
                                // runs posts in order, it exists before any notifyProgress
                                // runnable posted below runs.
                                initNotification(context, bean);
                                BufferedInputStream bufin = new BufferedInputStream(inp);
                                // Progress is reported about once per percent of the total. For
                                // 1,000,000 bytes the step is 10,000: after two 8 KB reads (16,384
                                // bytes) the threshold moves to 20,000 and progress is 100 * 16384
                                // / 1000000 = 1. When the total is under 100 bytes the step is 0,
                                // so every chunk reports.
                                long percent_interval = total_size / 100;
                                int percent_index = 0;
                                notifyDownloading(bean.getDownloadUrl(), percent_index);
                                while ((count = bufin.read(buf)) != -1) {
                                    outputStream.write(buf, 0, count);
                                    // read returns -1 only at end of stream, which ends the loop,
                                    // so count is never negative here.
                                    read_size += Math.abs(count);
                                    if (total_size > 0 && read_size >= percent_interval) {
                                        percent_interval += total_size / 100;
                                        // read_size is a long, so 100 * read_size cannot overflow
                                        // int for large files before the cast.
                                        percent_index = (int) (100 * read_size / total_size);
                                        bean.setProgress(percent_index);
                                        notifyProgress(context, bean, apkFile);
                                        notifyDownloading(bean.getDownloadUrl(), percent_index);
                                    }
                                }
                                // Forces a final 100 when the length was unknown or the last
                                // threshold was never reached; notifyProgress needs 100 to switch
                                // the notification to its install action.
                                if (percent_index != 100) {//服务器未返回长度等，进度未到100
                                    bean.setProgress(100);
                                    notifyProgress(context, bean, apkFile);
                                    notifyDownloading(bean.getDownloadUrl(), 100);
                                }
                                outputStream.flush();
                                bufin.close();
                                inp.close();
                                outputStream.close();
                                // State, install and success callbacks run on the handler after
                                // the 100 percent notification posts, so the bean already has its
                                // app name and package name when installAPK runs.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bean.setDownloadState(STATE_Download_Finish);
                                        installAPK(context, bean, apkFile);
                                        List<DownListener> list = bean.getList();
                                        if (list != null) {
                                            for (DownListener listener : list) {
                                                listener.onDownloadSuccess(apkFile.getAbsolutePath(), listener);
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                            // Any non-200 status builds a notification and turns it into a
                            // tap-to-retry failure notice with the status code.
                            default: {
                                initNotification(context, bean);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bean.setDownloadState(STATE_Download_Fail);
                                        notifyUpdate(context, bean, "App下载失败，点击重新下载", "");
                                        List<DownListener> list = bean.getList();
                                        if (list != null) {
                                            for (DownListener listener : list) {
                                                listener.onDownloadFail("ApK下载失败,connect errorCode=" + errorCode);
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "download apk error=" + e.getMessage());
                        bean.setDownloadState(STATE_Download_Fail);
                        // mBuilder is checked on the worker thread while it is set on the handler
                        // thread, so this only tells whether any APK download has built a
                        // notification before.
                        if (mBuilder == null) {
                            initNotification(context, bean);
                        }
                        notifyUpdate(context, bean, "App下载失败，点击重新下载", "");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<DownListener> list = bean.getList();
                                if (list != null) {
                                    for (DownListener listener : list) {
                                        listener.onDownloadFail("ApK下载失败");
                                    }
                                }
                            }
                        });
                    } finally {
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                            if (inp != null) {
                                inp.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } else {
            // With an empty URL no thread starts; the state, toast and failure callbacks happen
            // right away.
            bean.setDownloadState(STATE_Download_Fail);
            toastMessage(context, "下载地址错误");
            List<DownListener> list = bean.getList();
            if (list != null) {
                for (DownListener listener : list) {
                    listener.onDownloadFail("下载地址错误");
                }
            }
        }

    }

    /**
     * 安装应用
     *
     * @param context
     * @param file
     */
    private void installAPK(Context context, DownloaderBean bean, File file) {
        // If the file is missing, the bean goes back to failed and the notification offers a
        // re-download instead of launching the installer.
        if (!file.exists()) {
            bean.setDownloadState(STATE_Download_Fail);
            notifyUpdate(context, bean, bean.getAppName() + "安装包已经被删除,点击重新下载", "");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N on, file URIs cannot be passed to other apps, so a content URI from the
        // FileProvider with this authority is used with a read grant; FileProvider throws if no
        // provider with that authority is declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".videofileProvider", file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // The bean map is handed to AppInstallReceiver before the installer opens.
        AppInstallReceiver.registerReceiver(context, mBeanMap);
        context.startActivity(intent);
    }

    /**
     * Builds a fresh notification channel and builder on the handler thread, then shows progress 0
     * for the bean's notification id.
     */
    private void initNotification(final Context context, final DownloaderBean bean) {
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The channel id is the current time in seconds, so each call creates a
                        // new silent channel unless two calls fall in the same second.
                        String CHANNEL_ID = "" + System.currentTimeMillis() / 1000;
                        //创建 通知管理器 参数：上下文
                        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                            mChannel.setSound(null, null);//静音

                            mNotificationManager.createNotificationChannel(mChannel);
                            //指定 notification 的 build
                            mBuilder = new Notification.Builder(context, CHANNEL_ID)
                                    .setTicker("App下载");//首次加载显示
                        } else {
                            mBuilder = new Notification.Builder(context)
                                    .setPriority(Notification.PRIORITY_MAX);
                        }

                        //初始化 notification 的 build 指定系统图标、数据、动作
                        mBuilder.setWhen(System.currentTimeMillis())//什么时候显示
                                .setContentTitle(context.getResources().getString(R.string.vigame_downloading_app))
                                .setContentText(context.getResources().getString(R.string.vigame_download_prgress) + "0%")
                                .setOngoing(true)
                                .setProgress(100, 0, false)
                                .setAutoCancel(false);
                        // From Android M on, the small icon is made from the app's own launcher
                        // icon drawn to a bitmap; earlier versions use the bundled drawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Icon icon = Icon.createWithBitmap(getAppIconBitmap(context));
                            mBuilder.setSmallIcon(icon);
                        } else {
                            mBuilder.setSmallIcon(R.drawable.app_icon);
                        }

                        // Passing a null file is only valid because progress is 0 here;
                        // notifyProgress reads the file only at 100.
                        bean.setProgress(0);
                        notifyProgress(context, bean, null);
                    }
                }
        );
    }

    /**
     * Looks up this app's ApplicationInfo and converts its icon drawable to a Bitmap for the
     * notification icon.
     */
    private Bitmap getAppIconBitmap(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        Drawable d = packageManager.getApplicationIcon(applicationInfo);
        return getBitmap(d);
    }

    /**
     * Returns the backing bitmap when there is one; any other drawable is drawn at its intrinsic
     * size onto a new ARGB_8888 bitmap.
     */
    private Bitmap getBitmap(Drawable d) {
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        //自适应图标等非位图图标：绘制成位图
        Bitmap bm = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return bm;
    }


    /**
     * Reposts the bean's notification with a new title and text and picks its tap action from the
     * bean state; exceptions are printed and the update dropped.
     */
    private void notifyUpdate(final Context context, final DownloaderBean bean, final String title, final String text) {
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 设置属性值
                            mBuilder.setProgress(100, bean.getProgress(), false);
                            PackageManager packageManager = context.getPackageManager();
                            PendingIntent pendingIntent;
                            // An installed app gets an action that launches it by the package name
                            // taken from the APK.
                            if (bean.getDownloadState() == STATE_App_Installed) {
                                Intent launchIntent = packageManager.getLaunchIntentForPackage(bean.getPkgName());
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                pendingIntent = PendingIntent.getActivity(context, 100, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            } else {
                                // Every other state gets a retry broadcast carrying the download
                                // URL as its data, which lets DownloadReceiver tell downloads
                                // apart.
                                if (!mAlreadyRegisterNotificationReceiver) {
                                    DownloadReceiver mDownloadReceiver = new DownloadReceiver();
                                    IntentFilter filter = new IntentFilter();
                                    filter.addAction(DownloadReceiver.Action_download_App_Again);
                                    context.registerReceiver(mDownloadReceiver, filter);
                                    mAlreadyRegisterNotificationReceiver = true;
                                }
                                Intent retryIntent = new Intent(context, DownloadReceiver.class);
                                retryIntent.setAction(DownloadReceiver.Action_download_App_Again);
                                retryIntent.setData(Uri.parse(bean.getDownloadUrl()));
                                pendingIntent = PendingIntent.getBroadcast(context, 100, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                // Failure notices disappear when tapped, but a
                                // finished-but-uninstalled notice stays.
                                if (bean.getDownloadState() != STATE_Download_Finish) {
                                    mBuilder.setAutoCancel(true);
                                }
                            }
                            mBuilder.setContentText(text);
                            mBuilder.setContentTitle(title);
                            mBuilder.setContentIntent(pendingIntent);
                            // 发出该通知
                            mNotificationManager.notify(bean.getNotificationId(), mBuilder.build());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Shows the bean's current percentage; at 100 it reads the downloaded archive and turns the
     * notification into an install shortcut.
     */
    private void notifyProgress(final Context context, final DownloaderBean bean, final File file) {
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        mBuilder.setProgress(100, bean.getProgress(), false);
                        mBuilder.setContentText(context.getResources().getString(R.string.vigame_download_prgress) + bean.getProgress() + "%");
                        if (bean.getProgress() == 100) {
                            PackageManager packageManager = context.getPackageManager();

                            String appName = "";
                            String packageName = "";
                            // The archive's ApplicationInfo has no source path, so sourceDir and
                            // publicSourceDir are pointed at the file before loading its label and
                            // icon.
                            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            if (packageInfo != null) {
                                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                                applicationInfo.sourceDir = file.getAbsolutePath();
                                applicationInfo.publicSourceDir = file.getAbsolutePath();
                                appName = packageManager.getApplicationLabel(applicationInfo).toString();
                                packageName = packageInfo.applicationInfo.packageName;
                                // The name and package stored here are later used by installAPK,
                                // openApp and the install and uninstall notices.
                                bean.setAppName(appName);
                                bean.setPkgName(packageName);
                                Drawable applicationIcon = applicationInfo.loadIcon(packageManager);
                                if (applicationIcon != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        Bitmap bm = getBitmap(applicationIcon);
                                        Icon icon = Icon.createWithBitmap(bm);
                                        mBuilder.setSmallIcon(icon);
                                    }
                                }
                            }

                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".videofileProvider", file);
                                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                            } else {
                                installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            }
                            // Tapping the finished notification opens the same installer intent
                            // that installAPK starts directly.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            mBuilder.setContentTitle(appName + context.getResources().getString(R.string.vigame_download_finished));
                            mBuilder.setContentIntent(pendingIntent);
                        }
                        mNotificationManager.notify(bean.getNotificationId(), mBuilder.build());
                    }
                }
        );
    }

    /**
     * Launches the downloaded app by package name, skipping an empty name and this app's own
     * package; when no launch intent exists, the app is treated as uninstalled.
     */
    private void openApp(final Context context, DownloaderBean bean) {

        PackageManager packageManager = context.getPackageManager();
        if (!TextUtils.isEmpty(bean.getPkgName()) && !bean.getPkgName().equals(context.getPackageName())) {
            Intent intent = packageManager.getLaunchIntentForPackage(bean.getPkgName());
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                setAPKUninstalled(context, bean);
            }
        }
    }

    /**
     * Posts the toast to the handler so it can be called from worker threads.
     */
    private void toastMessage(final Context context, final String message) {
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Scans the beans in a linear search for one whose download URL matches; since downLod keys
     * beans by URL this gives the same bean as a map lookup, or null.
     */
    private DownloaderBean getUrlBean(String url) {
        for (String keyString : mBeanMap.keySet()) {
            DownloaderBean bean = mBeanMap.get(keyString);
            if (bean.getDownloadUrl().equals(url)) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Calls onDownloading on each listener of the URL's bean from the handler thread; nothing
     * happens if the URL is not tracked.
     */
    private void notifyDownloading(final String downLoadUrl, final int percentValue) {
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (getUrlBean(downLoadUrl) != null) {
                            List<DownListener> list = getUrlBean(downLoadUrl).getList();
                            if (list != null) {
                                for (DownListener listener : list) {
                                    if (listener != null) {
                                        listener.onDownloading(percentValue);
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Reverse lookup in a string map: returns the first key whose value equals the given one, or
     * an empty string when there is none.
     */
    private String getKey(HashMap<String, String> map, String value) {
        String key = "";
        if (map.containsValue(value)) {
            Iterator<String> it = map.keySet().iterator();
            while (it.hasNext()) {
                key = it.next();
                if (map.get(key).equals(value)) {
                    return key;
                }
            }
        }
        return "";
    }

    /**
     * Marks a tracked download as failed so the next downLod call for that URL starts it again;
     * the URL must already be in the map.
     */
    public void setVideoDownloadFailed(String downLoadUrl) {
        DownloaderBean bean = mBeanMap.get(downLoadUrl);
        bean.setDownloadState(STATE_Download_Fail);
    }

    /**
     * Marks the APK as installed and tells listeners; every registered listener must implement
     * APKDownListener or the cast throws ClassCastException.
     */
    public void setAPKInstalled(Context context, DownloaderBean bean) {
        bean.setDownloadState(STATE_App_Installed);
        for (DownListener listener : bean.getList()) {
            if (listener != null) {
                ((APKDownListener) listener).installed(bean.getPkgName());
            }
        }
        // Skips the notification when the bean's id is -1000 or when no APK notification has been
        // built yet.
        if (bean.getNotificationId() == -1000 || mNotificationManager == null) {
            return;
        }
        notifyUpdate(context, bean, bean.getAppName() + "安装完成，点击打开", "");
    }

    /**
     * Returns the bean to STATE_Download_Finish, so the next downLod call reinstalls from the kept
     * file or downloads it again; listeners must implement APKDownListener.
     */
    public void setAPKUninstalled(Context context, DownloaderBean bean) {
        bean.setDownloadState(STATE_Download_Finish);
        for (DownListener listener : bean.getList()) {
            if (listener != null) {
                ((APKDownListener) listener).uninstalled(bean.getPkgName());
            }
        }
        if (bean.getNotificationId() == -1000 || mNotificationManager == null) {
            return;
        }
        // The notification text offers a re-download when the APK file is gone and a reinstall
        // when it is still on disk.
        if (!new File(bean.getPath()).exists()) {
            notifyUpdate(context, bean, bean.getAppName() + "已经卸载，点击重新下载", "");
        } else {
            notifyUpdate(context, bean, bean.getAppName() + "已经卸载，点击重新安装", "");
        }
    }

    /**
     * Detaches a listener from the bean for that URL; an unknown URL is ignored.
     */
    public void removeListener(String downloadUrl, DownListener downListener) {
        DownloaderBean bean = mBeanMap.get(downloadUrl);
        if (bean != null) {
            bean.getList().remove(downListener);
        }
    }

    /**
     * Starts or resumes the download for a URL according to its bean's state; a given listener is
     * appended to the bean's list, so one listener passed twice is called twice.
     */
    public void downLod(Context context, String url, int type, DownListener downListener) {
        DownloaderBean bean = mBeanMap.get(url);
        if (bean != null) {
            switch (bean.getDownloadState()) {
                // An installed app is opened, and the listener, which must be an APKDownListener,
                // is told it is installed.
                case STATE_App_Installed://安装包已经安装
                    if (downListener != null) {
                        bean.getList().add(downListener);
                    }
                    if (downListener != null) {
                        ((APKDownListener) downListener).installed(bean.getPkgName());
                    }
                    openApp(context, bean);
                    break;
                case STATE_Download_Finish://已经下载完成
                    if (downListener != null) {
                        bean.getList().add(downListener);
                    }
                    // When the earlier file still exists the listener gets success at once, and an
                    // APK is handed to the installer again; otherwise the case falls through to a
                    // fresh download.
                    String path = bean.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists()) {
                            if (downListener != null) {
                                downListener.onDownloadSuccess(path, downListener);
                            }
                            if (bean.getType() == TYPE_Apk) {
                                installAPK(context, bean, file);
                                notifyUpdate(context, bean, bean.getAppName() + "点击安装", "");
                            }
                            break;
                        }
                    }
                    if (bean.getType() == TYPE_Video) {
                        downloadVideo(context, bean);
                    } else {
                        // The old notification for this bean is cleared before the restart, which
                        // gives the bean a new notification id.
                        if (mNotificationManager != null) {
                            mNotificationManager.cancel(bean.getNotificationId());
                        }
                        downloadApk(context, bean);
                    }
                    break;
                // A running download is not started twice; the new listener gets the current
                // percentage and then the later updates.
                case STATE_Downloading://下载中
                    if (downListener != null) {
                        bean.getList().add(downListener);
                        downListener.onDownloading(bean.getProgress());
                    }
                    break;
                case STATE_Download_Fail://下载失败
                    if (downListener != null) {
                        bean.getList().add(downListener);
                    }
                    if (bean.getType() == TYPE_Video) {
                        downloadVideo(context, bean);
                    } else {
                        if (mNotificationManager != null) {
                            mNotificationManager.cancel(bean.getNotificationId());
                        }
                        downloadApk(context, bean);
                    }
                    break;
            }
        } else {
            // A new bean starts in the failed state; the download thread sets it to downloading
            // once it runs.
            DownloaderBean beanNew = new DownloaderBean();
            beanNew.setType(type);
            beanNew.setDownloadState(STATE_Download_Fail);
            if (downListener != null) {
                beanNew.getList().add(downListener);
            }
            beanNew.setDownloadUrl(url);
            mBeanMap.put(url, beanNew);
            if (type == TYPE_Video) {
                downloadVideo(context, beanNew);
            } else {
                downloadApk(context, beanNew);
                Log.i(TAG, "url：" + url);
            }
        }
    }

    /**
     * Polls the URL's progress every 200 ms and delivers it on the handler thread; the task
     * cancels itself after a poll reads 100.
     */
    public void setDownloadProgressListener(final String url, final ProgressListener listener) {
        if (getUrlBean(url) != null) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                               public void run() {
                                   mHandler.post(new Runnable() {
                                       @Override
                                       public void run() {
                                           if (listener != null) {
                                               listener.onProgress(getUrlBean(url).getProgress());
                                           }
                                       }
                                   });
                                   if (getUrlBean(url).getProgress() == 100) {
                                       cancel();
                                   }
                               }
                           },
                    0, 200);
        } else {
            Log.i(TAG, "APK Download not start");
        }

    }

    /**
     * Restarts a tracked download from its notification: cancels the old notification and calls
     * downLod with no new listener, so the existing listeners get the results.
     */
    public void downloadAppAgain(Context context, String downLoadUrl) {
        if (!TextUtils.isEmpty(downLoadUrl)) {
            DownloaderBean beanNew = getUrlBean(downLoadUrl);
            mNotificationManager.cancel(beanNew.getNotificationId());
            downLod(context, beanNew.getDownloadUrl(), beanNew.getType(), null);
        }
    }

    /**
     * Callbacks for one download, called on the handler thread; onDownloadSuccess also receives
     * the listener object itself.
     */
    public interface DownListener {
        void onDownloadSuccess(String path, DownListener listener);

        void onDownloadFail(String Message);

        void onDownloading(int percentValue);
    }

    /**
     * Receives percentages from the polling timer of setDownloadProgressListener.
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Needed for APK downloads that reach the installed or uninstalled states, since those paths
     * cast every listener to this type.
     */
    public interface APKDownListener extends DownListener {
        void installed(String pkgName);

        void uninstalled(String pkgName);
    }
}
