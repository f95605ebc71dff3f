/*
 * Adapts a list of AppData into rows with a checkbox, name and icon for GetManyActivity. Checked
 * state lives in a boolean array seeded from each item's choice when the adapter is built. After
 * that, toggles change only this array, and rows are drawn from it, so the activity must read
 * getCheckedConfrim to learn the user's picks.
 */
package com.zalnevan.applist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevan.R;
import com.zalnevan.widget.CustomToast;

import java.util.List;

public class GetManyAdapter extends ArrayAdapter<AppData> {

    private Context context;
    /**
     * Only a scratch reference for the current getView call; each row's own holder is kept in its
     * view tag.
     */
    private ViewHolder viewHolder = null;
    private List<AppData> appsList = null;
    /**
     * Index-aligned with appsList and sized once in the constructor, so the list must not change
     * length afterwards.
     */
    private boolean[] isCheckedConfrim;
    private CustomToast toast;

    public GetManyAdapter(Context context, int textViewResourceId, List<AppData> appsList) {
        super(context, textViewResourceId, appsList);
        this.context = context;
        this.appsList = appsList;
        isCheckedConfrim = new boolean[appsList.size()];
        for (int i = 0; i < appsList.size(); i++) {
            isCheckedConfrim[i] = appsList.get(i).getAppChoice();
        }
        toast = new CustomToast(context);
    }

    @Override
    public int getCount() {
        return ((appsList != null) ? appsList.size() : 0);
    }

    @Override
    public AppData getItem(int position) {
        return ((appsList != null) ? appsList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Flips the flag, counts all checked rows and undoes the flip if the count passes the limit.
     * For example, with a limit of 2 and two rows checked, checking a third gives a count of 3, so
     * a toast shows and the row reverts. Unchecking lowers the count, so it passes whenever the
     * count was already within the limit.
     */
    public void toggleCheckedItem(int position, int maxFunctionCount) {
        isCheckedConfrim[position] = !isCheckedConfrim[position];
        
        int cnt = 0;
        for (int i = 0; i < isCheckedConfrim.length; i++) {
            if (isCheckedConfrim[i]){
                cnt++;
            }
        }
        // undo the toggle when the limit would be exceeded
        if (cnt > maxFunctionCount) {
            // A limit of zero means no free slots, so a separate message is shown instead of the
            // numeric limit.
            if (maxFunctionCount == 0) {
                toast.showToast(context.getResources().getString(R.string.getmany_exceded_message), Toast.LENGTH_SHORT);
            } else {
                toast.showToast(context.getResources().getString(R.string.getmany_max_exceded, maxFunctionCount), Toast.LENGTH_SHORT);
            }
            isCheckedConfrim[position] = !isCheckedConfrim[position];
        }
    }

    public boolean getCheckedConfrim(int position) {
        return isCheckedConfrim[position];
    }

    class ViewHolder {
        private CheckBox appchoice = null;
        private TextView appname = null;
        private ImageView appicon = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New row views are inflated once and tagged with their holder; recycled views reuse the
        // holder to skip findViewById lookups.
        if (convertView == null) {
            // inflate the layout
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.getmanylist_row, null);

            viewHolder.appchoice   = (CheckBox)convertView.findViewById(R.id.getmany_check);
            viewHolder.appname   = (TextView)convertView.findViewById(R.id.getmany_name);
            viewHolder.appicon   = (ImageView)convertView.findViewById(R.id.getmany_icon);
            convertView.setTag(viewHolder);
        } else {
            // view already defined, retrieve view holder
            viewHolder = (ViewHolder)convertView.getTag();
        }
        AppData appsData = appsList.get(position);

        if (null != appsData) {
            // The checkbox ignores clicks and focus so taps reach the list row and go through
            // toggleCheckedItem, which enforces the limit.
            viewHolder.appchoice.setClickable(false);
            viewHolder.appchoice.setFocusable(false);
            viewHolder.appchoice.setChecked(isCheckedConfrim[position]);
            viewHolder.appname.setText(appsData.getAppName()); 
            viewHolder.appicon.setImageDrawable(appsData.getAppIcon());
        }
        return convertView;
    }
}
