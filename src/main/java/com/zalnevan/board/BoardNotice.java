/*
 * Shows a paged list of board posts for the board named by the "idx" intent extra, fetched as JSON
 * over HTTP. Each onResume clears the list and calls loadFromBoard, which binds a fresh adapter,
 * wires the row-tap and scroll-to-end listeners, and requests the first page. sendRequest shows a
 * progress dialog and hands a signed URL to downloadJSONBoard. That method's handler parses the
 * reply with BoardJSONTask and appends the page to the adapter's list unless the page is already
 * listed. Tapping a row animates its content open or shut, and opening it also records the post as
 * read and starts a view-count update.
 */
package com.zalnevan.board;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.network.CommonHttpConnection;
import com.zalnevan.network.SecureNetworkUtil;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.WeakRefHandler;
import com.zalnevan.widget.myLog;

import java.util.ArrayList;

public class BoardNotice extends Activity implements View.OnClickListener, WeakRefHandler.IOnHandlerMessage {
	final String filename = "/boardJSON_trans.php";
    /**
     * Set in onCreate from whether the device identifier is non-empty; being static, it is shared
     * by every instance of this activity.
     */
    static boolean LoginFlag;
    String boardIndex = "notice";
    /**
     * Cleared when m_cHandler receives message 0.
     */
    boolean m_bFlag = false;
    ListView boardlistview;
    Context mContext;
    String g_username;
    
    WeakRefHandler m_cHandler;
    private static final String TAG = "BoardNotice";
    
    ProgressDialog mProgressDialog;
    CustomToast toast;
    
    String mResponse = null;
    /**
     * True from the start of downloadJSONBoard until the HTTP handler gets a result, so
     * sendRequest ignores a scroll-to-end while a fetch is in flight.
     */
    boolean mStartConnection = false;
    
    /**
     * Starts as the list handed to the adapter, but each successful parse replaces it with the
     * newly parsed page, so the scroll handler reads the last item of the most recent page.
     */
    ArrayList<BoardData> BoardArrayList= null;
    BoardAdapter boardAdapter = null;
    int BoardDataCount = 0;
    
    /**
     * Latest view-count task, kept so a pending or running one can be cancelled when another row
     * is opened.
     */
    BoardCommon.updateViewCountBoardTask uvcb;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.board);
		
		mContext = getBaseContext();
    	toast = new CustomToast(mContext);
    	
    	Bundle bundle = getIntent().getExtras();
    	boardIndex = bundle.getString("idx");
    	// A missing or empty "idx" falls back to the notice board.
    	if(TextUtils.isEmpty(boardIndex))
    		boardIndex = "notice";
	    // The device identifier doubles as the user name sent with every request.
	    g_username = Common.getIMEI(mContext);
	    if(!TextUtils.isEmpty(g_username) && g_username != null) {
			LoginFlag = true;
		}
		else {
			LoginFlag = false;
		}
	    
	    m_cHandler = new WeakRefHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case 0:
						m_bFlag = false;
						break;
				}
			}
	    };
	    
	    BoardArrayList = new ArrayList<BoardData>();
	    
		((ImageView) findViewById(R.id.board_back_icon)).setOnClickListener(this);
		
		// Looked up here because stopCircleProgress calls isShown on it, and that can run as soon
		// as the first request fails.
		progressView = (LinearLayout)findViewById(R.id.progressBarTAB);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Empties the list and refreshes so old rows disappear; loadFromBoard then rebuilds the
		// adapter and asks again for page 0, so every resume reloads from the start.
		if(BoardArrayList != null) {
			BoardArrayList.clear();
			if(boardAdapter != null)
				boardAdapter.notifyDataSetChanged();
		}
		loadFromBoard();
		// boardlistview is assigned inside loadFromBoard, so this call has to come after it.
		boardlistview.invalidateViews();
	}
	
	private void loadFromBoard() {
		boardlistview  = (ListView) findViewById(R.id.notice_listview);
		boardAdapter = new BoardAdapter(mContext, BoardArrayList);
		boardlistview.setAdapter(boardAdapter);
		boardlistview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
	     // Both fades are built once per load and shared by every row's open and close animation.
	     final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	     fadeIn.setInterpolator(new DecelerateInterpolator());
	     fadeIn.setDuration(500);

	     final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
	     fadeOut.setInterpolator(new AccelerateInterpolator());
	     fadeOut.setDuration(500);
	     
	     boardlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	 public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
	    	
	    	 	final TextView contentView = ((TextView)v.findViewById(R.id.notice_content));
	    	 	final TextView noView = ((TextView)v.findViewById(R.id.notice_no));
	    	 	final ImageView new_icon = ((ImageView)v.findViewById(R.id.notice_subj_new_icon));
	    	 	final TextView new_text = ((TextView)v.findViewById(R.id.notice_subj_new_text));
	    	 	String noValue = noView.getText().toString();
	    	 	
	    	 	// A hidden content view is opened: it slides down from minus its own height to
	    	 	// zero while fading in.
	    	 	if(!contentView.isShown()) {
	    	 		Animation animation = new TranslateAnimation(0.0f, 0.0f, -contentView.getHeight(), 0.0f);
	                animation.setDuration(500);
	                
	                AnimationSet as = new AnimationSet(false);
	                as.setFillEnabled(true);
	                as.addAnimation(animation);
	                as.addAnimation(fadeIn);
	                
	                as.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation arg0) {
							// The NEW marker and text are hidden only after the open animation
							// ends.
							if(new_icon.isShown())
			     	 			new_icon.setVisibility(View.GONE);
			     	 		if(new_text.isShown())
			     	 			new_text.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
						}

						@Override
						public void onAnimationStart(Animation arg0) {
						}
	                	
	                });
	                
	                // Made visible before the animation starts so the slide is actually drawn.
	                contentView.setVisibility(View.VISIBLE);
	                contentView.startAnimation(as);
	    	 		
	     	 		// The post is keyed by board index plus the number text shown in the row.
	     	 		BoardCommon.addReadedBoardNumber(mContext, boardIndex, noValue);
	     	 		
	     	 		// Cancels an unfinished earlier view-count task before starting one for this
	     	 		// post.
	     	 		if(uvcb != null && 	(uvcb.getStatus() == AsyncTask.Status.PENDING || uvcb.getStatus() == AsyncTask.Status.RUNNING))
	     	 			uvcb.cancel(true);
	     	 		
	     	 		uvcb = new BoardCommon.updateViewCountBoardTask(BoardNotice.this, mContext);
	     	 		uvcb.execute(new String[]{boardIndex, noValue});
	    	 	}
	    	 	else {
	    	 		// Closing slides the content up by its height and fades it out; it is set to
	    	 		// GONE only at the end, so it keeps its space while animating.
	    	 		Animation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -contentView.getHeight());
	                animation.setDuration(500);
	                
	                AnimationSet as = new AnimationSet(false);
	                as.setFillEnabled(true);
	                as.addAnimation(animation);
	                as.addAnimation(fadeOut);
	                
	                as.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation arg0) {
							contentView.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
						}

						@Override
						public void onAnimationStart(Animation arg0) {
						}
	                	
	                });
	                
	                contentView.startAnimation(as);
	    	 	}
	    	 }
	     });
	     
	     boardlistview.setOnScrollListener(new AbsListView.OnScrollListener() {
	    	boolean lastitemVisibleFlag = false;

	 		@Override
	 		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	 		    // For example, first 10, visible 5 and total 15 gives 15 >= 15, so the last row
	 		    // counts as visible; the total > 0 test keeps an empty list from counting.
	 		    lastitemVisibleFlag = totalItemCount > 0  && (firstVisibleItem + visibleItemCount >= totalItemCount);
	 		}

	 		@Override
	 		public void onScrollStateChanged(AbsListView view, int scrollState) {
	 		    // More data is requested only when scrolling stops with the last row in view and
	 		    // that row's moredata value is positive, passing its number as the paging key.
	 		    if (scrollState == SCROLL_STATE_IDLE && lastitemVisibleFlag) {
	 		    	if(BoardArrayList != null) {
	 		    		if(BoardArrayList.size() > 0) {
	 		    			BoardData data = BoardArrayList.get(BoardArrayList.size()-1);
		 		    		int moreData = data.getMoredata();
		 		    		if(moreData > 0)
		 		    			sendRequest(data.getNo());
	 		    		}
	 		    		else {
	 		    			toast.showToast("No more data!");
	 		    		}
	 		    	}
	 		    }
	 		}
	     });
	     
	     // Page 0 is the first page.
	     sendRequest(0);
	}
	
	private void sendRequest(int no) {
		String params = "idx="+boardIndex;
		// Returns before any progress is shown while another request is running.
		if(mStartConnection)
			return;
		
		startCircleProgress();
		
		try {
			// Builds the URL from the domain resource plus the PHP path, passing the paging
			// number, user name and board index to SecureNetworkUtil.
			String URL = SecureNetworkUtil.getURLwithParams(this, mContext.getResources().getString(R.string.url_domain) + filename, no, g_username, params);
			downloadJSONBoard(URL);
		}
		catch(Exception e) {
			e.printStackTrace();
			// A failure to build or start the request resets the busy flag so a later scroll can
			// retry.
			mStartConnection = false;
			stopCircleProgress();
			toast.showToast("Communication error!");
		}
	}
	
	private void downloadJSONBoard(String url) {
		// Set before the connection starts so overlapping calls to sendRequest are blocked.
		mStartConnection = true;
		WeakRefHandler httpHandler = new WeakRefHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case 1:	// exception
						mStartConnection = false;
						Exception e = (Exception)msg.obj;
						e.printStackTrace();
						
						stopCircleProgress();
						toast.showToast("Communication error!");
						break;
						
					case 2:	// success
						mStartConnection = false;
						if(mResponse != null)
							mResponse = null;
						
						// The raw reply is kept in mResponse and parsed off the UI thread by
						// BoardJSONTask, whose own handler receives either the parsed list or an
						// exception.
						mResponse = (String) msg.obj;
						new BoardJSONTask(mContext, boardIndex, new WeakRefHandler(BoardNotice.this) {
							@Override
							public void handleMessage(Message msg) {
								switch(msg.what) {
									case 1:	// exception
										Exception e = (Exception)msg.obj;
										e.printStackTrace();
										
										stopCircleProgress();
										toast.showToast("JSON parsing error!");
										break;
										
									case 2:	// success
										// After onDestroy the adapter is null, so a late parse
										// result is dropped here.
										if(msg.obj != null && boardAdapter != null) {
											BoardArrayList = (ArrayList<BoardData>)msg.obj;
											if(BoardArrayList.isEmpty()) {
												stopCircleProgress();
												return;
											}
											else {
												// Append the page only if its first item is not listed yet
												BoardData tempArrayData = BoardArrayList.get(0);
												// j equals the list size only if no listed item has
												// the page's first number. For example, with 21 to
												// 30 listed, a page starting at 20 is appended,
												// while a repeated page starting at 30 breaks at j =
												// 0 and is skipped.
												int arrayListSize = boardAdapter.getBoardList().size();
												int j = 0;
												for(j = 0; j < arrayListSize; j++) {
													BoardData arrayData = boardAdapter.getBoardList().get(j);
													if(arrayData.getNo() == tempArrayData.getNo()) {
														break;
													}
												}
												
												if(j >= arrayListSize)
													boardAdapter.getBoardList().addAll(BoardArrayList);
												
												// The refresh is posted to the UI thread so the list
												// view sees the change there.
												runOnUiThread(new Runnable() {
												@Override
												public void run() {
													boardAdapter.notifyDataSetChanged();
												}});
											}
										}
										stopCircleProgress();
										break;
								}
							}}).execute(new String[] { mResponse });
						break;
				}
			}
		};
		
		myLog.d(TAG, "json_board_url: " + url);
		new CommonHttpConnection(mContext, httpHandler, false).get(url);
	}
	
	public void startCircleProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each call creates a new dialog and replaces mDialog; stopCircleProgress
				// dismisses only the one mDialog currently refers to.
				mDialog =  new Dialog(BoardNotice.this, R.style.MyDialog);
				mDialog.addContentView(new ProgressBar(BoardNotice.this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				mDialog.show();
				
			}});
	}
	
	Dialog mDialog;
	/**
	 * Hides all three progress indicators that exist: the inline view, the ProgressDialog and the
	 * dialog from startCircleProgress. Any exception is caught and printed.
	 */
	public void stopCircleProgress() {
		try {
			if(progressView.isShown())
				progressView.setVisibility(LinearLayout.GONE);
			if(mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			if(mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Required by WeakRefHandler.IOnHandlerMessage; this activity does nothing with messages sent
	 * to it directly.
	 */
	@Override
	public void handleMessage(Message msg) {
	}
	
	LinearLayout progressView;
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.board_back_icon: {
				finish();
			}
			break;
			default:
				break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Plays the reverse slide when the activity leaves the screen.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Dismisses any open progress dialog, then drops the list, adapter and view so late
		// callbacks hit the null checks.
		stopCircleProgress();
		BoardArrayList = null;
		boardAdapter = null;
		boardlistview = null;
	}
}
