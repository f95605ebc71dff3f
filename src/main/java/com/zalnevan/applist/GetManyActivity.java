/*
 * Lets the user pick several apps that have a running service and saves them into the free
 * function slots. A GetTopApplications task loads the apps, sorts them, preselects up to the
 * free-slot count and attaches a GetManyAdapter. The adapter keeps its own checked flags. On save
 * they are copied back into the AppData list, which is then passed to GuideCommon.saveFunction. A
 * toast shows how many were saved, and the activity closes one second later.
 */
package com.zalnevan.applist;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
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
import com.zalnevan.guide.GuideCommon;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.WeakRefHandler;

import java.util.Collections;
import java.util.List;

public class GetManyActivity extends ListActivity implements WeakRefHandler.IOnHandlerMessage {
    public final String TAG = "GetManyActivity";

    private List<AppData> applist = null;
    private GetManyAdapter listadaptor = null;
    /**
     * Read once in onCreate; it caps both the preselection and every later toggle.
     */
    private int maxFunctionCount = 0;
    private Context mContext;
    private WeakRefHandler mHandler;
    private Runnable mRunnable;
    private CustomToast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.7f;
        getWindow().setAttributes(params);
        setContentView(R.layout.applist_main);

        mContext = this.getApplicationContext();
        toast = new CustomToast(mContext);
        maxFunctionCount = GuideCommon.getEmtpyFunction(mContext);
        new GetTopApplications().execute();

        TextView title = (TextView)findViewById(R.id.applist_title);
        title.setText(getResources().getString(R.string.getmany_title));

        ImageButton closebtn = (ImageButton)findViewById(R.id.applist_close_btn);
        // The shared applist_main layout is reused: the button with the delete id acts as cancel
        // and the one with the cancel id acts as save, with new labels.
        Button cancelbtn = (Button)findViewById(R.id.applist_deletebtn);
        Button savebtn = (Button)findViewById(R.id.applist_cancelbtn);
        cancelbtn.setText(getResources().getString(R.string.getmany_cancel_btn));
        savebtn.setText(getResources().getString(R.string.getmany_save_btn));

        savebtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (listadaptor != null) {
                    // Toggles change only the adapter's flag array, so the choices are copied back
                    // into each AppData before the list is handed to saveFunction.
                    for (int i = 0; i < applist.size(); i++) {
                        if (listadaptor.getItem(i) != null) {
                            applist.get(i).setAppChoice(listadaptor.getCheckedConfrim(i));
                        }
                    }
                }
                int cnt = GuideCommon.saveFunction(mContext, applist);
                // The toast and the update flag happen only when at least one app was saved.
                if (cnt > 0) {
                    toast.showToast(getResources().getString(R.string.getmany_regist_message, cnt), Toast.LENGTH_LONG);
                    Common.setUpdateFunction(true);
                }
                mRunnable = new Runnable(){
                    @Override
                    public void run() {
                        finish();
                    }
                };
                // finish is posted with a 1000 ms delay on a WeakRefHandler, so the activity stays
                // up about a second after saving whether or not anything was saved.
                mHandler = new WeakRefHandler(GetManyActivity.this);
                mHandler.postDelayed(mRunnable, 1000);
            }
        });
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
     * The handler is used only for the delayed runnable, so messages need no handling.
     */
    public void handleMessage(Message msg) {
    }

    /**
     * Sorts applist in place with the shared GuideCommon comparator; applist is null until loading
     * finishes.
     */
    public void doSort() {
        Collections.sort(applist, GuideCommon.mComparator);
    }

    private class GetTopApplications extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = null;

        @Override
        protected Void doInBackground(Void... params) {
            GetManyRunningApps apps = new GetManyRunningApps(mContext);
            // Runs off the main thread; applist is then only read on the main thread in
            // onPostExecute.
            applist = apps.getAllApps();
            return null;
        }   

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            Collections.sort(applist, GuideCommon.mComparator);
            // preselect as many apps as there are free function slots
            int cnt = 0;
            // Marks the first maxFunctionCount apps in sorted order, e.g. a limit of 3 with 10
            // apps checks the first three, and a limit of 0 checks none.
            for (int i = 0; i < applist.size(); i++) {
                if (cnt < maxFunctionCount) {
                    applist.get(i).setAppChoice(true);
                    cnt++;
                }
            }
            // The adapter copies choice flags when it is built, so it must be created after the
            // preselection loop.
            listadaptor = new GetManyAdapter(GetManyActivity.this, 
                    R.layout.getmanylist_row, applist);
            setListAdapter(listadaptor);
            progress.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(GetManyActivity.this, null,
                    "Loading installed apps..");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The toggle may be undone by the adapter when the limit is exceeded; notifyDataSetChanged
        // redraws the checkboxes either way.
        listadaptor.toggleCheckedItem(position, maxFunctionCount);
        listadaptor.notifyDataSetChanged();
    }
}
