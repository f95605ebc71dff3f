/*
 * Lists installed applications, each row showing the app's label and icon loaded through
 * PackageManager.
 */
package com.zalnevan.applist;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnevan.R;

import java.util.List;

public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {
    private final int rowLayout;
    private final PackageManager packageManager;

    public ApplicationAdapter(Context context, int textViewResourceId, List<ApplicationInfo> appsList) {
        super(context, textViewResourceId, appsList);
        // The id passed as textViewResourceId is inflated as the whole row, so that layout must
        // contain app_name and app_icon views.
        rowLayout = textViewResourceId;
        packageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, but the label and icon are loaded from PackageManager again on
        // every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        }
        ApplicationInfo info = getItem(position);
        // A null item leaves a recycled row showing its previous app.
        if (info != null) {
            ((TextView) convertView.findViewById(R.id.app_name)).setText(info.loadLabel(packageManager));
            ((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(info.loadIcon(packageManager));
        }
        return convertView;
    }
}
