/*
 * Lets the user pick one language from a list fetched through Translate and store it in shared
 * preferences. onCreate reads two preference key names from the intent extras "key" and "desc" and
 * loads the saved code and description under them. It then shows a progress dialog and starts the
 * TRANSLATE_GETLANG task, whose Handler message carries a "result" string. That string is parsed
 * on the main looper into langlist, sorted by name, bound to a LanguageAdapter sharing the same
 * list, and scrolled to the saved entry. Tapping a row marks it chosen; tapping it again, or Save,
 * writes both values back and finishes.
 */
package com.zalnevan.translate;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.widget.myLog;

import java.io.ByteArrayOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LangSelectActivity extends ListActivity {
	private String TAG = "LangSelectActivity";
	/**
	 * Shared with listadaptor, so sorting or indexing it here matches the rows on screen.
	 */
	private List<LangData> langlist = null;
	private LanguageAdapter listadaptor = null;
	/**
	 * Holds preference key names, not values; saveAndFinish writes the new selection under these
	 * same keys.
	 */
	private String key = null;
	private String codeDesc = null;
	/**
	 * Working selection: starts from the saved preferences and follows each row tap until it is
	 * saved.
	 */
	private String selectedLangCode = null;
	private String selectedLangCodeDesc = null;
	private ProgressDialog progress = null;
	private Translate translate;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.7f;
		getWindow().setAttributes(params);
		setContentView(R.layout.langlist_main);
		mContext = getApplicationContext();
        key = getIntent().getStringExtra("key");
		codeDesc = getIntent().getStringExtra("desc");
		translate = new Translate();
		langlist = new ArrayList<>();
		selectedLangCode = Common.getSharedPreferencesString(key, mContext);
		selectedLangCodeDesc = Common.getSharedPreferencesString(codeDesc, mContext);
		// Called when the language-list task posts its message; returning true marks the message
		// as handled.
		Handler handler = new Handler(msg -> {
			String result = msg.getData().getString("result");
			class checkResultData implements Runnable
			{
				@Override
				public void run()
				{
					int pos = 0;
					String[] langlist_array = result.split("\\|"); // entries separated by |
					for( int i = 0; i < langlist_array.length; i++)
					{
						String [] columnData = langlist_array[i].split(":"); // code:name, e.g. en_US:English
						// Entries with no colon and the "auto" code are skipped, so
						// "auto:Detect|en:English|fr:French" gives two rows, en and fr; only the
						// text between the first and second colon becomes the name.
						if( columnData.length > 1 && !("auto".equals(columnData[0])) )
						{
							LangData llData = new LangData();
							llData.setLangCode(columnData[0]);			//en_US
							llData.setLangName(columnData[1]);			//English
							//optimize list display position, get langcode matched then set position
							if( !TextUtils.isEmpty(selectedLangCode) && selectedLangCode.equals(llData.getLangCode()) )
							{
								pos = i;
							}
							langlist.add(llData);
						}
					}

					// The adapter is built before doSort, which still works because doSort
					// reorders the same list in place.
					listadaptor = new LanguageAdapter(LangSelectActivity.this, R.layout.langlist_row, langlist);
					myLog.d(TAG, "-------- pos:"+String.valueOf(pos));
					doSort();
					// the list order changed, so look up the selected entry's position again
					if( !TextUtils.isEmpty(selectedLangCode) )
					{
						for( int j = 0; j < langlist.size(); j++)
						{
							if( selectedLangCode.equals(langlist.get(j).getLangCode()) )
							{
								pos = j;
								break;
							}
						}
					}
					setListAdapter(listadaptor);
					// Flags only the saved code, so its row gets the highlighted background; with
					// no saved code or no match, every row is cleared.
					listadaptor.updateChoose(selectedLangCode, true);
					final float scale = Common.convertDpToPixel(mContext, 250);
					// Scrolls the saved row into view at the Common.convertDpToPixel offset for
					// 250 from the top; pos stays 0 when nothing matched.
					getListView().setSelectionFromTop(pos, (int) scale);
				}
			}

            // Parsing runs 100 ms later on the main looper, while the progress dialog is dismissed
            // right away in this callback.
            Handler h = new Handler(mContext.getMainLooper());
			h.postDelayed(new checkResultData(), 100);
			try
			{
				if( progress != null )
					progress.dismiss();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			return true;
		});
		progress = new ProgressDialog(LangSelectActivity.this);
		progress.setMax(100);
		progress.setMessage("Wait...");
		progress.show();
		// Asynchronous: the list stays empty until handler receives the result.
		translate.runTask(mContext, "", Translate.TRANSLATE_GETLANG, handler);
		//show different title name
		TextView titleName = (TextView) findViewById(R.id.langlist_title);
		// Only "TransTar" and "CopyTransTar" change the title; "TransSrc", an empty key or any
		// other key keep the layout's default.
		if (!TextUtils.isEmpty(key) && !key.equals("TransSrc")) {
			if (key.equals("TransTar")) {
				titleName.setText(getResources().getString(R.string.step42_trans_desc));
			} else if (key.equals("CopyTransTar")) {
				titleName.setText(getResources().getString(R.string.step42_copy_trans_desc));
			}
		}

		ImageButton close_btn = (ImageButton) findViewById(R.id.langlist_close_btn);
		Button savebtn= (Button) findViewById(R.id.langlist_savebtn);
		Button cancelbtn = (Button) findViewById(R.id.langlist_cancelbtn);
		savebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LangSelectActivity.this.saveAndFinish();
			}});
		// Close and Cancel share this listener, which finishes without writing any preference.
		View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LangSelectActivity.this.finish();
				}
		};
		close_btn.setOnClickListener(onClickListener);
		cancelbtn.setOnClickListener(onClickListener);

	}
	
	public void doSort() {
		 Collections.sort(langlist, mComparator);
	 }

	/**
	 * Compares langName with a Collator for the default locale, so the order follows that locale's
	 * rules rather than raw character codes.
	 */
	final Comparator<LangData> mComparator = new Comparator<LangData>() {
		private final Collator   collator = Collator.getInstance();
		@Override
		public int compare(LangData object1, LangData object2) {
			return collator.compare(object1.langName, object2.langName);
		}
	};
	
	/**
	 * Returns the drawable's bitmap as PNG at quality 100, Base64-encoded on one line because of
	 * NO_WRAP; a null drawable gives an empty string. The cast means a non-BitmapDrawable throws
	 * ClassCastException.
	 */
	public static String encodeIcon (Drawable langlist_icon) {
		String iconBytes = new String();
		
		if(langlist_icon!=null){
			BitmapDrawable bDrawable=(BitmapDrawable) langlist_icon;
			Bitmap bitmap = Bitmap.createBitmap(langlist_icon.getIntrinsicWidth(), langlist_icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			bitmap=bDrawable.getBitmap();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);					
			iconBytes = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
		}
		return iconBytes;
	}
	
	/**
	 * Stores selectedLangCode under key and selectedLangCodeDesc under codeDesc, sets Common's
	 * update flag, then closes the activity.
	 */
	public void saveAndFinish() {
		Common.saveSharedPreferences(key, true, selectedLangCode, LangSelectActivity.this.mContext);
		Common.saveSharedPreferences(codeDesc, true, selectedLangCodeDesc, LangSelectActivity.this.mContext);
		Common.setUpdateFunction(true);
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		LangData nameInfo = langlist.get(position);
		try {
			// A second tap on the already chosen row confirms it; a first tap only moves the
			// choice, so preferences change only through saveAndFinish.
			if (nameInfo.choice) {
				LangSelectActivity.this.saveAndFinish();
		    }else{
				v.setSelected(true);
		    	selectedLangCode = nameInfo.langCode;
				selectedLangCodeDesc = nameInfo.langName;
		    	listadaptor.updateChoose(selectedLangCode, true);
		    }		
		}
		catch (Exception e) {
			// Any exception from the branch above is shown as a long toast with its message
			// instead of crashing.
			Toast.makeText(LangSelectActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}


}
