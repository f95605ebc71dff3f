/*
 * Stores the apps the user chose into up to nine numbered function slots kept in shared
 * preferences, and counts the slots still empty. Slot keys are Common.FunctionIdx followed by 901
 * to 909. Each filled slot holds the package name under the base key and under "_pkgname", and the
 * app name under "_name". A comparator orders apps by their running value.
 */
package com.zalnevan.guide;

import android.content.Context;
import android.text.TextUtils;

import com.zalnevan.Common;
import com.zalnevan.applist.AppData;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

public class GuideCommon {
	public static void saveFunctionKey(Context context, String preference, int i, List<AppData> appHit) {
		Common.saveSharedPreferences(preference, true, appHit.get(i).getAppPackageName(), context);
		Common.saveSharedPreferences(preference+"_pkgname", true, appHit.get(i).getAppPackageName(), context);
		Common.saveSharedPreferences(preference+"_name", true, appHit.get(i).getAppName(), context);
	}
	
	public static int saveFunction(Context context, List<AppData> appHit) {
		int savefuncCnt = 0;
		if( appHit != null && appHit.size() > 0 ) {

			int nIdx = 0;
			for( int i=1;i<10;i++ ) {
				// Math.abs(9*100+i) gives 901 to 909 for i from 1 to 9.
				String idx = Common.FunctionIdx + String.valueOf(Math.abs(9*100+i));
				// A slot whose base key is non-empty is left as it is.
				if( !TextUtils.isEmpty(Common.getSharedPreferencesString(idx, context)) ) continue;

				for( int n=nIdx; n<appHit.size();n++ ) {
					if( appHit.get(n).getAppChoice() ) {
						saveFunctionKey(context, idx, n, appHit);
						savefuncCnt++;
						// The next search resumes after the app just stored. Example: with slot
						// 901 filled and apps [A chosen, B not, C chosen], A goes to 902, C goes
						// to 903, and 2 is returned.
						nIdx = ++n;
						break;
					}
				}
			}
		}
		return savefuncCnt;
	}
	
	public static int getEmtpyFunction(Context context) {
		int emptymenu = 0;
		String idx = ""; 
		for( int i=1;i<10;i++ ) {
			idx = Common.FunctionIdx + String.valueOf(Math.abs(9*100+i));
			// Checks the "_pkgname" key, so the result ranges from 0 to 9.
			if( TextUtils.isEmpty(Common.getSharedPreferencesString(idx+"_pkgname", context)) ) {
				emptymenu++;
	        }
		}
		return emptymenu;
		
	}
	public final static Comparator<AppData> mComparator = new Comparator<AppData>() {
		private final Collator collator = Collator.getInstance();
 
		@Override
		public int compare(AppData object1, AppData object2) {
			String sz1, sz2;
			// Zero-padding to 30 digits makes text order match numeric order for non-negative
			// values; for example, 5 against 12 compares "...05" with "...12".
			sz1 = String.format("%030d", (int) object1.getRunning());
			sz2 = String.format("%030d", (int) object2.getRunning());
			return collator.compare(sz1, sz2);

		}
	 };
}
