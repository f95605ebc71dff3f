/*
 * Shows the user's purchased in-app products in a dimmed window with fade transitions. onCreate
 * inflates the layout, then setUI wires the close and cancel buttons and loads the status labels,
 * and buylist asks InAppBillingHelper for the purchases of type "inapp". The result comes back
 * through a Handler: when the message's what is 0, one row per purchase is appended through
 * addItem; any other value shows an alert whose OK button closes the activity. setUI runs before
 * buylist, so statusArr is filled before any row needs it.
 */
package com.zalnevan;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnevan.widget.CustomAlertDialog;
import com.zalnevan.widget.myLog;

import java.util.ArrayList;

public class InAppHistoryActivity extends Activity{
	private String TAG = "InAppHistoryActivity";
	
	private Context mContext;
	private Handler mHandler;
	
	/**
	 * Status labels indexed by a purchase's numeric status field, so a status of 0, 1 or 2 picks
	 * one of the three strings.
	 */
	private String[] statusArr;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	    params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    params.dimAmount = 0.7f;
	    getWindow().setAttributes( params );
	    
	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    
	    setContentView(R.layout.inapp_billing_list);
	    
	    mContext = getBaseContext();
	    
	    setUI();
	    buylist();
	}
	
	
	private void setUI() {
		ImageButton btnClose = (ImageButton)findViewById(R.id.purchase_close_btn);
		Button btnCancel = (Button)findViewById(R.id.purchase_cancelbtn);
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.purchase_cancelbtn:
				case R.id.purchase_close_btn:
					// Dropping pending messages before finishing keeps a late billing result from
					// reaching the handler after the activity has closed.
					if (mHandler != null) {
				    	mHandler.removeCallbacksAndMessages(null);
					}
					finish();
					break;
				default :
					break;
				}
			}
		};
		btnClose.setOnClickListener(l);
		btnCancel.setOnClickListener(l);
		
		statusArr = new String[] {getResources().getString(R.string.inapp_buyed_status_item1),
				getResources().getString(R.string.inapp_buyed_status_item2),
				getResources().getString(R.string.inapp_buyed_status_item3)};
	}
	
	private void buylist() {
		InAppBillingHelper billing = new InAppBillingHelper(mContext);
		// The handler is built on the UI thread from onCreate, so handleMessage runs there and may
		// update views directly.
		mHandler = new Handler () {
		    @Override
		    public void handleMessage(Message msg) {
		    	ProgressBar progressBar = (ProgressBar)findViewById(R.id.purchaseProgressBar);
		    	progressBar.setVisibility(View.GONE);
		    	
		    	// A what of 0 means msg.obj holds an ArrayList of String rows, and every other
		    	// value is treated as having no purchases.
		    	if (msg.what == 0) {
		    		ArrayList<String[]> result = (ArrayList<String[]>) msg.obj;
		    		
		    		myLog.d(TAG, "--- handler result list count = "+ result.size());
		    		
		    		LinearLayout lv = (LinearLayout) findViewById(R.id.purchase_body);
		    		for (String[] row : result) {
		    			// Each row is positional: id, name, price, description, date, type,
		    			// status; fields missing at the end become empty strings, so a three-field
		    			// row yields blank description, date and status.
		    			String productId = (row.length > 0) ? row[0] : "";
		    			String productName = (row.length > 1) ? row[1] : "";
		    			String productPrice = (row.length > 2) ? row[2] : "";
		    			String productDesc = (row.length > 3) ? row[3] : "";
		    			String productDate = (row.length > 4) ? row[4] : "";
		    			String productType = (row.length > 5) ? row[5] : "";
		    			String productStatus = (row.length > 6) ? row[6] : "";
		    			
		    			myLog.d(TAG, "--- sku="+productId+", title="+productName+", desc="+
		    					productDesc+", value="+productPrice);
		    			
		    			// The billing helper created in buylist is captured here and reused to
		    			// fetch each product's image by its id.
		    			Drawable productImage = billing.getProductImage(productId);
		    			View v = addItem(productId, productName, productDesc, productPrice, productDate, productStatus, productImage);
		    			lv.addView(v);
		    		}
		    	} else {
		    		alert(getResources().getString(R.string.inapp_no_have_buy_products), true);
		    	}
		    }
		};
		// Purchases arrive asynchronously through mHandler, and the progress bar stays visible
		// until the first message is handled.
		billing.listBuyedProduct("inapp", mHandler);
	}
	
	/**
	 * Returns the text before the first ';', so "Gold Pack;x" gives "Gold Pack"; a null or empty
	 * name, or one starting with ';', comes back unchanged.
	 */
	private String getOnlyName(String name) {
		if (TextUtils.isEmpty(name)) {
			return name;
		}
		String[] split = name.split(";");
		if (split == null || TextUtils.isEmpty(split[0])) {
			return name;
		}
		return split[0];
	}
	
	/**
	 * InApp product list 에 item 을 추가 한다.
	 * @param productId
	 * @param name
	 * @param description
	 * @param price
	 * @param date
	 * @param status
	 * @param photo
	 * @return
	 */
	private View addItem(final String productId, String name, String description,
			String price, String date, String status, Drawable photo) {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; the handler adds the returned row to purchase_body.
		LinearLayout item = (LinearLayout)mInflater.inflate(R.layout.inapp_billing_list_row, null);
		
		TextView nameView = (TextView) item.findViewById(R.id.inapp_product_list_name);
		TextView descriptView = (TextView) item.findViewById(R.id.inapp_product_list_descript);
		TextView priceView = (TextView) item.findViewById(R.id.inapp_product_list_price);
		TextView dateView = (TextView) item.findViewById(R.id.inapp_product_list_date);
		TextView statusView = (TextView) item.findViewById(R.id.inapp_product_list_status);
		ImageView photoView = (ImageView) item.findViewById(R.id.inapp_product_list_image);
		
		nameView.setText(getOnlyName(name));
		descriptView.setText(description);
		
		// The date is a numeric string handed to Common.getDate; an empty string becomes 0, which
		// leaves the date view blank.
		long longDate = (!TextUtils.isEmpty(date)) ? Long.parseLong(date) : 0;
		if (longDate > 0) {
			dateView.setText(Common.getDate(longDate));
		}
		
		
		// An empty status becomes -1, and only values from 0 to statusArr.length - 1 set a label,
		// so "1" shows the second label and "5" leaves the view blank.
		int intStatus = (!TextUtils.isEmpty(status)) ? Integer.parseInt(status) : -1;
		if (intStatus >= 0 && intStatus < statusArr.length) {
			statusView.setText(statusArr[intStatus]);
		}
		
		priceView.setText(price);
		photoView.setImageDrawable(photo);

		item.invalidate();
		return item;
	}
	
	/**
	 * alert 창을 띄운다.
	 * @param msg
	 * @param isFinish
	 */
	private void alert(String msg, final boolean isFinish) {
	    final CustomAlertDialog myDialog = new CustomAlertDialog(this);
	    View.OnClickListener btnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				if (isFinish) finish();
			}
		};
		// A single OK button; its listener dismisses the dialog and also closes the activity when
		// isFinish is true.
		myDialog.setCustomAlertDialog(null, new String[]{ getResources().getString(R.string.btn_ok) }, btnClick);
	    myDialog.setTitle(getResources().getString(R.string.app_name));
	    myDialog.setMessage(msg);
	    myDialog.setButtonHeight(40);
	    myDialog.show();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
}
