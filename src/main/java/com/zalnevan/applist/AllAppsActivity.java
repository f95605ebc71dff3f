/*
 * Shows a dimmed, dialog-like list of installed apps that have a launch intent, and binds the one
 * the user taps to the preference slot named by the intent's "key" extra. A LoadApplications task
 * filters the apps and builds the adapter off the main thread, then sorts the shared applist by
 * label and attaches it. A tap stores the package name, a Base64 PNG icon and the label under key
 * and its "_icon", "_pkgname" and "_name" variants, raises the update flag and closes. The delete
 * button appears only when key already holds a value, and it clears those same four entries.
 */
package com.zalnevan.applist;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevan.Common;
import com.zalnevan.R;

import java.io.ByteArrayOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AllAppsActivity extends ListActivity {
    private PackageManager packageManager    = null;
    private List<ApplicationInfo> applist     = null;
    private ApplicationAdapter listadaptor      = null;
    /**
     * Preference key from the launching intent; every stored or removed entry is this value or
     * this value plus a suffix.
     */
    private String key = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call stays ahead of the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A fresh LayoutParams replaces the window attributes with a background dim of 0.7.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.7f;
        getWindow().setAttributes(params);
        setContentView(R.layout.applist_main);

        key = getIntent().getStringExtra("key");
        packageManager = getPackageManager();
        // The list is not ready yet; the adapter is attached only in onPostExecute, after the
        // views below are wired.
        new LoadApplications().execute();

        TextView title = (TextView)findViewById(R.id.applist_title);
        if (!TextUtils.isEmpty(key)){
            // The title suffix comes from the second underscore-separated part minus its first two
            // characters, e.g. key "a_xy12" gives "F12"; keys without an underscore keep the plain
            // title.
            String[] keys = key.split("_");
            if(keys.length > 1){
                String function = "F" + keys[1].substring(2);
                title.setText(getResources().getString(R.string.applist_title)+" ("+function+")");
            }
        }

        ImageButton closebtn = (ImageButton)findViewById(R.id.applist_close_btn);
        Button deletebtn = (Button)findViewById(R.id.applist_deletebtn);
        Button cancelbtn = (Button)findViewById(R.id.applist_cancelbtn);
        // Delete is offered only when something is already stored under key; otherwise the button
        // is hidden.
        if (!TextUtils.isEmpty(Common.getSharedPreferencesString(key, getApplicationContext()))) {
            deletebtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // All four entries written by onListItemClick are removed, so no icon, package
                    // or name is left behind for the slot.
                    Common.removeSharedPreferences(key, getApplicationContext());
                    Common.removeSharedPreferences(key+"_icon", getApplicationContext());
                    Common.removeSharedPreferences(key+"_pkgname", getApplicationContext());
                    Common.removeSharedPreferences(key+"_name", getApplicationContext());
                    Common.setUpdateFunction(true);
                    finish();
                }
            });
        } else {
            deletebtn.setVisibility(View.GONE);
        }
        closebtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        cancelbtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Orders apps by their labels using the default locale's Collator, so the order follows
     * language rules rather than raw char codes; labels are reloaded on each comparison.
     */
    final Comparator<ApplicationInfo> mComparator = new Comparator<ApplicationInfo>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(ApplicationInfo object1, ApplicationInfo object2) {
            return collator.compare(object1.loadLabel(packageManager), object2.loadLabel(packageManager));
        }
    };

    /**
     * Sorts applist in place; it works only after LoadApplications has filled applist, which stays
     * null before that.
     */
    public void doSort() {
        Collections.sort(applist, mComparator);
    }

    private class LoadApplications extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = null;

        @Override
        protected Void doInBackground(Void... params) {
            // The adapter wraps the same list object, so the sort in onPostExecute also reorders
            // what the adapter shows.
            applist = checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
            listadaptor = new ApplicationAdapter(AllAppsActivity.this, 
                    R.layout.applist_row, applist);
            return null;
        }   

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Sorting before setListAdapter keeps list positions equal to applist indexes, which
            // onListItemClick relies on.
            Collections.sort(applist, mComparator);
            setListAdapter(listadaptor);
            // The dialog is created in onPreExecute, so it normally exists here; the null check
            // only guards the dismiss.
            if (progress!=null)
                progress.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(AllAppsActivity.this, null,
                    "Loading application info...");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
    /**
     * Returns an empty string for a null icon, otherwise the icon as a PNG encoded in Base64 with
     * no line breaks. A BitmapDrawable supplies its own bitmap; any other drawable is drawn into a
     * new ARGB bitmap at its intrinsic size.
     */
    public static String encodeIcon(Drawable icon) {
        String str = new String();
        if(icon != null) {
            Bitmap mask = Bitmap.createBitmap(icon.getIntrinsicWidth(),icon.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
            Bitmap bitmap;
            if (icon instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) icon).getBitmap();
            } else {
                // adaptive or vector icon: draw it into mask
                icon.setBounds(0, 0, mask.getWidth(), mask.getHeight());
                icon.draw(new Canvas(mask));
                bitmap = mask;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();  
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            str = Base64.encodeToString(b, Base64.NO_WRAP);
        } 
        return str;
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position maps straight to applist because the adapter shows that same sorted list.
        final ApplicationInfo listitem = applist.get(position);

        try {
            String packagename = listitem.packageName;
            // The entries are written one by one, so if a later step throws, the earlier ones stay
            // saved, a toast shows the message and the activity stays open.
            Common.saveSharedPreferences(key, true, packagename, getApplicationContext());
            // get icon 
            Drawable icon = null;
            PackageManager packagemanager = getPackageManager();
            icon = packagemanager.getApplicationIcon(packagename);

            Common.saveSharedPreferences(key+"_icon", true, encodeIcon(icon), getApplicationContext());
            Common.saveSharedPreferences(key+"_pkgname", true, packagename, getApplicationContext());
            Common.saveSharedPreferences(key+"_name", true, listitem.loadLabel(packagemanager).toString(), getApplicationContext());
            // The update flag is set only after all four entries are written.
            Common.setUpdateFunction(true);
            finish();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(AllAppsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(AllAppsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps only apps for which the package manager returns a launch intent; an app whose lookup
     * throws is logged and left out instead of ending the scan.
     */
    private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
        ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : list) {
            try {
                if (null != packageManager.getLaunchIntentForPackage(info.packageName)) {
                    applist.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return applist;
    }
}
