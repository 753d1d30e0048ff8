/*
 * Holds the state of one download: its URL, its kind, its state, the saved path, its progress, the
 * notification id, the target app's name and package, and the listeners to report to. Every member
 * is a plain getter or setter except the listener list, which is final and has only a getter.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import java.util.ArrayList;
import java.util.List;

public class DownloaderBean {
    private String downloadUrl;
    private int type;//DownLoader.TYPE_Video 或 DownLoader.TYPE_Apk
    private int downloadState;
    private String path;
    private int progress;
    private int notificationId = -1000;//-1000: 没有通知(视频)
    private String appName = "";
    private String pkgName = "";
    /**
     * getList returns this list itself and not a copy, so listeners added or removed through it
     * change the bean.
     */
    private final List<DownLoader.DownListener> list = new ArrayList<>();

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public List<DownLoader.DownListener> getList() {
        return list;
    }
}
