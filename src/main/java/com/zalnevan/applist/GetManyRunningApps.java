/*
 * Builds the list of apps that have a launcher activity and at least one running service, leaving
 * out this app and any duplicate packages. It queries the launcher activities and the running
 * services, then matches them by package name. Each entry starts unchosen and records the matched
 * service's activeSince value.
 */
package com.zalnevan.applist;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.zalnevan.Common;
import com.zalnevan.widget.myLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GetManyRunningApps {
    String TAG = "GetManyRunningApps";
    Context mContext;

    public GetManyRunningApps(Context context) {
        mContext = context;
    }

    public List<AppData> getAllApps() {
        myLog.d(TAG, "========= getAllApps! =========");
        List<AppData> mApp = new ArrayList<AppData>();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);  
        mainIntent.addCategory (Intent.CATEGORY_LAUNCHER);  
        List<ResolveInfo> pkgAppsList = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service without a cap.
        List<RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
        long timestamp = Calendar.getInstance().getTimeInMillis();
        final Calendar calendar = Calendar.getInstance();

        AppData ad = null;

        String myPkgname = Common.getPackageName(mContext);
        // collect launcher apps that have a running service, excluding this app
        for (ResolveInfo info : pkgAppsList) {
            ApplicationInfo ai = info.activityInfo.applicationInfo;
            // Only the first matching service per launcher activity is used; the break stops the
            // scan after it.
            for(RunningServiceInfo service :  serviceList){
                calendar.setTimeInMillis(timestamp - service.activeSince);
                if (service.service.getPackageName().equals(ai.packageName)) {
                    myLog.d(TAG, "pkg="+ai.packageName+" pkg2=" + service.service.getPackageName() 
                            +", since="+service.activeSince);
                    ad = new AppData();

                    Drawable icon = ai.loadIcon(mContext.getPackageManager());
                    ad.setAppChoice(false);
                    // The label is cast straight to String and becomes the row name.
                    ad.setAppName((String) (ai != null ? mContext.getPackageManager().getApplicationLabel(ai) : "-"));
                    ad.setAppPackageName(ai.packageName);
                    ad.setAppIcon(icon);
                    ad.setRunning(service.activeSince);

                    // Packages with several launcher activities are added only once, and any
                    // package whose name contains this app's package name is skipped.
                    if (!chkExistPackage(mApp, ai.packageName) && !ai.packageName.contains(myPkgname)) {
                        mApp.add(ad);
                    }
                    break;
                }
            }
        }
        return mApp;
    }

    /**
     * Linear scan that returns true at the first entry with the same package name; entries with an
     * empty package name never match.
     */
    public boolean chkExistPackage(List<AppData> mApp, String pkgname) {
        boolean bExistPackage = false;
        for (int i = 0; i < mApp.size(); i++) {
            if (!TextUtils.isEmpty(mApp.get(i).getAppPackageName())) {
                if (mApp.get(i).getAppPackageName().equals(pkgname)) {
                    bExistPackage = true;
                    break;
                }
            }
        }
        return bExistPackage;
    } 
}
