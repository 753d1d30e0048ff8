/*
 * Robolectric tests drive the DownLoader singleton against a local HTTP server and check its
 * callbacks, the saved files, notifications, toasts and started activities. setUp clears the
 * singleton's static state and FileProvider's cache. It also starts a server that sends half of
 * each body, waits on a latch and then sends the rest, so a test can look at a download while it
 * is still running before it releases the gate. pumpUntil idles the main looper and sleeps in a
 * loop, so that background transfers and work handed to the main thread can advance until a
 * condition holds.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.libCore.API.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownLoaderTest {
    private static final String DEMO_PKG = "com.fenvirix.demo";
    /**
     * The server sends this for every path that does not end in .apk, and video tests compare the
     * saved bytes against it.
     */
    private static final byte[] VIDEO = "not really a video, but bytes all the same".getBytes();

    private Application app;
    private DownLoader downLoader;
    private HttpServer server;
    private byte[] apk;
    /**
     * The server's handler threads read this and the latch while the test thread changes them, so
     * both are volatile. Any status other than 200 makes the server answer with that code and no
     * body.
     */
    private volatile int status = 200;
    /**
     * A count of zero makes await return at once, so the whole body goes out unless a test
     * installs a latch with a count of one.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Counts every request that reaches the server, so a test can tell an answer served from an
     * existing file apart from a new download.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /** Records each callback of the SDK in the order it comes. */
    static class Recorder implements DownLoader.APKDownListener {
        final List<String> events = new ArrayList<>();

        public void onDownloadSuccess(String path, DownLoader.DownListener listener) {
            events.add("success:" + path);
        }

        public void onDownloadFail(String message) {
            events.add("fail:" + message);
        }

        public void onDownloading(int percentValue) {
            events.add("downloading:" + percentValue);
        }

        public void installed(String pkgName) {
            events.add("installed:" + pkgName);
        }

        public void uninstalled(String pkgName) {
            events.add("uninstalled:" + pkgName);
        }

        boolean has(String prefix) {
            return events.stream().anyMatch(e -> e.startsWith(prefix));
        }

        /**
         * substring(8) drops the eight characters of "success:" and leaves the file path; get()
         * throws if no success was recorded.
         */
        String path() {
            return events.stream().filter(e -> e.startsWith("success:")).findFirst().get().substring(8);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton and the two static time fields makes getInstance build a fresh
        // DownLoader, so downloads and state from an earlier test do not carry over.
        DownLoader.mDownLoader = null;
        DownLoader.videoTime = 0;
        DownLoader.apkTime = 0;
        downLoader = DownLoader.getInstance();
        // FileProvider keeps the roots of an authority in a static map, and each test has new folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // as a device serves the launcher icon that the manifest names
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.app_icon));
        // The demo APK is served for paths ending in .apk, and APK tests compare the saved file
        // against these bytes.
        try (InputStream in = getClass().getResourceAsStream("/demo.apk")) {
            apk = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port, and url() reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (status != 200) {
                // A length of -1 sends the headers with no response body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            byte[] body = exchange.getRequestURI().getPath().endsWith(".apk") ? apk : VIDEO;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing half of the body first lets the client read data and report progress
                // while the rest is held. The 42-byte VIDEO goes out as bytes 0 to 20, and then
                // bytes 21 to 41 once the gate opens.
                out.write(body, 0, body.length / 2);
                out.flush();
                // The 20-second limit lets the response finish even if a test never counts the
                // latch down.
                gate.await(20, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any held response first, so that no handler thread is left waiting when stop(0)
        // closes the server at once.
        gate.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds of about 10 ms, roughly ten seconds, before the final check
        // fails with "timed out".
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs any main-thread work queued just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification posted with that id, or null if there is none.
        return shadowOf(manager).getNotification(id);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Starts the demo APK's download and holds the body back until the notification is built. */
    private Recorder startApk(String url) throws Exception {
        gate = new CountDownLatch(1);
        Recorder listener = new Recorder();
        downLoader.downLod(app, url, DownLoader.TYPE_Apk, listener);
        // Returns once the first progress callback has arrived, while the second half of the body
        // is still held back.
        pumpUntil(() -> listener.has("downloading:"));
        return listener;
    }

    @Test
    public void videoDownloadSavesTheBytesInMovies() throws Exception {
        // an empty folder left by an earlier session
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "videoDir").mkdirs());
        Recorder listener = new Recorder();
        downLoader.downLod(app, url("/clip.mp4"), DownLoader.TYPE_Video, listener);
        pumpUntil(() -> listener.has("success:"));

        File file = new File(listener.path());
        // The video is saved in "videoDir" under the external Movies folder even when that folder
        // already exists, and it is named video followed by digits and .mp4.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "videoDir"), file.getParentFile());
        assertTrue(file.getName().matches("video\\d+\\.mp4"));
        assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void videoDownloadFailsOnAStatusOrAnUnreachableServer() throws Exception {
        status = 404;
        Recorder listener = new Recorder();
        downLoader.downLod(app, url("/gone.mp4"), DownLoader.TYPE_Video, listener);
        pumpUntil(() -> listener.has("fail:"));
        assertEquals(List.of("fail:视频下载失败,ResponseCode=404"), listener.events);

        int closedPort;
        // Binding a free port and closing it at once leaves a port where nothing listens, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Recorder unreachable = new Recorder();
        downLoader.downLod(app, "http://127.0.0.1:" + closedPort + "/x.mp4", DownLoader.TYPE_Video, unreachable);
        pumpUntil(() -> unreachable.has("fail:"));
        // Only the prefix is checked, because the exception text that follows it can vary.
        assertTrue(unreachable.events.get(0).startsWith("fail:视频下载异常"));
    }

    @Test
    public void apkDownloadShowsProgressAndOpensTheInstaller() throws Exception {
        String url = url("/demo.apk");
        // an empty folder left by an earlier session, and the adaptive launcher icon of API 26 and later
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apk").mkdirs());
        // An adaptive icon is used here; the small icon of the notification must still come out as
        // a bitmap icon.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), app.getDrawable(R.drawable.app_icon)));
        Recorder listener = startApk(url);

        assertEquals(app.getString(R.string.vigame_downloadstart), ShadowToast.getTextOfLatestToast());
        Notification downloading = notification(1);
        assertEquals(app.getString(R.string.vigame_downloading_app), title(downloading));
        // The progress notification counts in percent, with a maximum of 100.
        assertEquals(100, downloading.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(Icon.TYPE_BITMAP, downloading.getSmallIcon().getType());

        gate.countDown();
        pumpUntil(() -> listener.has("success:"));
        assertTrue(listener.events.contains("downloading:100"));
        File file = new File(listener.path());
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apk"), file.getParentFile());
        assertTrue(file.getName().matches("app\\d+\\.apk"));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("演示游戏" + app.getString(R.string.vigame_download_finished), title(notification(1)));

        // The installer is opened with ACTION_VIEW and the APK MIME type. Its URI is a content URI
        // from the "<package>.videofileProvider" authority under the "apk" path.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://" + app.getPackageName() + ".videofileProvider/apk/" + file.getName(),
                installer.getData().toString());

        // asked again while the file is there: success at once, and the installer again
        Recorder again = new Recorder();
        downLoader.downLod(app, url, DownLoader.TYPE_Apk, again);
        // This answer comes synchronously, so no pumping is needed to see it.
        assertEquals(List.of("success:" + file.getAbsolutePath()), again.events);
        assertEquals(installer.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void apkDownloadFailsOnAStatusOrAnEmptyUrl() throws Exception {
        status = 404;
        Recorder listener = new Recorder();
        downLoader.downLod(app, url("/gone.apk"), DownLoader.TYPE_Apk, listener);
        pumpUntil(() -> listener.has("fail:"));
        assertEquals(List.of("fail:ApK下载失败,connect errorCode=404"), listener.events);
        assertEquals("App下载失败，点击重新下载", title(notification(1)));

        Recorder empty = new Recorder();
        // An empty URL is rejected synchronously, before any request is made. The toast shows only
        // after the looper idles, so it is posted to the main thread.
        downLoader.downLod(app, "", DownLoader.TYPE_Apk, empty);
        assertEquals(List.of("fail:下载地址错误"), empty.events);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载地址错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void askingAgainAnswersByTheDownloadsState() throws Exception {
        String url = url("/clip.mp4");
        gate = new CountDownLatch(1);
        Recorder first = new Recorder();
        downLoader.downLod(app, url, DownLoader.TYPE_Video, first);
        // The download is watched through the static bean map, which is keyed by URL.
        pumpUntil(() -> DownLoader.mBeanMap.get(url).getDownloadState() == DownLoader.STATE_Downloading);

        Recorder whileDownloading = new Recorder();
        downLoader.downLod(app, url, DownLoader.TYPE_Video, whileDownloading);
        // A caller that asks during the download gets the current progress at once, 0 here. It
        // then receives the same success as the first caller, with the same path.
        assertEquals(List.of("downloading:0"), whileDownloading.events);
        gate.countDown();
        pumpUntil(() -> whileDownloading.has("success:"));
        assertEquals(whileDownloading.path(), first.path());

        Recorder finished = new Recorder();
        downLoader.downLod(app, url, DownLoader.TYPE_Video, finished);
        assertEquals(List.of("success:" + first.path()), finished.events);
        // Only one request was made in total: the second caller joined the running download, and
        // the third was answered from the finished file.
        assertEquals(1, requests.get());

        // Once the download is marked as failed, the next request for the same URL downloads it
        // again, and that is the second request.
        downLoader.setVideoDownloadFailed(url);
        Recorder afterFailure = new Recorder();
        downLoader.downLod(app, url, DownLoader.TYPE_Video, afterFailure);
        pumpUntil(() -> afterFailure.has("success:"));
        assertEquals(2, requests.get());
    }

    @Test
    public void progressListenerHearsUntilOneHundred() throws Exception {
        String url = url("/demo.apk");
        startApk(url);

        List<Integer> progress = new ArrayList<>();
        // The progress listener is attached by URL while the body is still held.
        downLoader.setDownloadProgressListener(url, progress::add);
        gate.countDown();
        pumpUntil(() -> progress.contains(100));
        // Two idle half-second waits add no new values, which shows that reports stop after 100.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        int heard = progress.size();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heard, progress.size());
        assertEquals(100, (int) progress.get(heard - 1));

        // For a URL with no download, only the log line "APK Download not start" is written under
        // TAG.
        downLoader.setDownloadProgressListener(url("/unknown.apk"), progress::add);
        assertTrue(ShadowLog.getLogsForTag(downLoader.TAG).stream().anyMatch(l -> l.msg.equals("APK Download not start")));
    }

    @Test
    public void tapOnTheFailedNotificationDownloadsAgain() throws Exception {
        status = 404;
        Recorder listener = new Recorder();
        downLoader.downLod(app, url("/demo.apk"), DownLoader.TYPE_Apk, listener);
        pumpUntil(() -> listener.has("fail:"));
        Notification failed = notification(1);

        // a tap: Android hands the held broadcast to the receiver that the manifest declares for it
        Intent tap = shadowOf(failed.contentIntent).getSavedIntent();
        String receiver = app.getPackageManager().queryBroadcastReceivers(tap, 0).get(0).activityInfo.name;
        // The server is switched back to 200 before the tap, so that the retried download
        // succeeds.
        status = 200;
        ((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(app, tap);
        pumpUntil(() -> listener.has("success:"));
        // After the retried download succeeds, no notification with id 1 remains.
        assertNull(notification(1));
        assertEquals(2, requests.get());
    }

    @Test
    public void installAndRemovalReachTheListenersAndTheNotification() throws Exception {
        String url = url("/demo.apk");
        Recorder listener = startApk(url);
        gate.countDown();
        pumpUntil(() -> listener.has("success:"));
        ComponentName launcher = new ComponentName(DEMO_PKG, DEMO_PKG + ".Main");
        // A launcher activity is registered for the demo package, so that opening the installed
        // app can resolve to a component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // The receiver registered on the application context matches this package against the
        // download's bean.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + DEMO_PKG)));
        pumpUntil(() -> listener.has("installed:"));
        assertEquals("installed:" + DEMO_PKG, listener.events.get(listener.events.size() - 1));
        assertEquals("演示游戏安装完成，点击打开", title(notification(1)));

        // asked again once installed: the app is opened
        Recorder again = new Recorder();
        shadowOf(app).clearNextStartedActivities();
        // Once the app is installed, asking again gives only the installed callback and starts the
        // app's launcher activity.
        downLoader.downLod(app, url, DownLoader.TYPE_Apk, again);
        assertEquals(List.of("installed:" + DEMO_PKG), again.events);
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + DEMO_PKG)));
        pumpUntil(() -> listener.has("uninstalled:"));
        assertEquals("演示游戏已经卸载，点击重新安装", title(notification(1)));
    }

    @Test
    public void removedListenerHearsNoMore() throws Exception {
        String url = url("/clip.mp4");
        gate = new CountDownLatch(1);
        Recorder listener = new Recorder();
        downLoader.downLod(app, url, DownLoader.TYPE_Video, listener);
        // The listener is removed before the gate opens, so it hears nothing, not even the finish.
        downLoader.removeListener(url, listener);
        gate.countDown();
        pumpUntil(() -> DownLoader.mBeanMap.get(url).getDownloadState() == DownLoader.STATE_Download_Finish);
        assertTrue(listener.events.isEmpty());
    }
}
