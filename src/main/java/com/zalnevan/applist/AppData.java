/*
 * Plain holder for one app row: whether it is chosen, its label, package name and icon, plus a
 * running value. GetManyRunningApps fills it, and GetManyActivity, GetManyAdapter and GuideCommon
 * read and update it.
 */
package com.zalnevan.applist;

import android.graphics.drawable.Drawable;

public class AppData {
    public boolean choice = false;
    public String appName = null;
    public String appPackageName = null;
    public Drawable appIcon = null;
    /**
     * Filled from a running service's activeSince value by GetManyRunningApps.
     */
    public long running = 0;
    
    public AppData() { };

    public void setAppChoice(boolean choice) {
        this.choice = choice;
    }
    public boolean getAppChoice() {
        return this.choice;
    }
    
    public void setAppName(String appName) {
        this.appName = appName;
    }
    public String getAppName() {
        return this.appName;
    }
    
    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }
    public String getAppPackageName() {
        return this.appPackageName;
    }
    
    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }
    public Drawable getAppIcon() {
        return this.appIcon;
    }
    
    public void setRunning(long running) {
        this.running = running;
    }
    public long getRunning() {
        return this.running;
    }
}
