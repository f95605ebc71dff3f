/*
 * A dimmed dialog Activity collects either typed text or a photo from the camera or the album,
 * which is cropped first, plus an optional link. It sends the result back through the Messenger
 * passed in the launching Intent. Which view is visible decides the mode: in text mode the text
 * and link are sent at once. In image mode, UploadTask shrinks the JPEG, encrypts it with
 * fileEncrypt, uploads it, and forwards the id the server returns. Typed text, the photo field and
 * isAddURLString are carried across rotation by onConfigurationChanged, or by onSaveInstanceState
 * together with onCreate. decrypt reverses fileEncrypt using the same key source.
 */
package com.zalnevan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnevan.network.SecureNetworkUtil;
import com.zalnevan.widget.CustomAlertDialog;
import com.zalnevan.widget.MultipartUtility;
import com.zalnevan.widget.WeakRefHandler;
import com.zalnevan.widget.myLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The WeakRefHandler.IOnHandlerMessage contract is met by the empty handleMessage near the end;
 * dialog traffic goes through the dialogHandler field instead.
 */
public class EncodeTextDialog extends Activity implements WeakRefHandler.IOnHandlerMessage {

	static final String TAG = "EncodeTextDialog";

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; both the
	 * camera and album results go on to a crop request that returns as CROP_FROM_CAMERA.
	 */
	private static final int PICK_FROM_CAMERA = 0;
	private static final int PICK_FROM_ALBUM = 1;
	private static final int CROP_FROM_CAMERA  = 2;
	private static final int PICK_CROP_CAMERA = 3;

	private static final int PICK_CURATION_DATA = 4;

	/**
	 * Cropped bitmap chosen by the user, set from the crop result or from saved state. Whether it
	 * is sent depends on isImageData, not on whether this field is null, because removing the
	 * image only hides the view.
	 */
	private Bitmap photo = null;

	/**
	 * Source for the crop: either the camera's output file or the URI picked from the album.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Destination file for the crop output; read back and deleted in onActivityResult.
	 */
	private Uri mProductPhotoUri;

	/**
	 * Set in onCreate and used wherever a Context is needed from listeners, the popup, the adapter
	 * and UploadTask.
	 */
	static Context mContext = null;

	// 메세지 핸들러
	Handler handler;
	/**
	 * Taken from the "messenger" Intent extra; when it is null, OK still closes the dialog in text
	 * mode but nothing is delivered.
	 */
	Messenger messenger;

	private EditText _inputValue;
	private ImageView _inputImageValue;

	//추가 url 스트링
	private String isAddURLString;

	/**
	 * Progress dialog that only dialogHandler creates and dismisses; it is static, so one instance
	 * is shared by whatever posts to that handler.
	 */
	private static ProgressDialog mDialog = null;

	/**
	 * Charset used by fileEncrypt to turn the token string into key and IV bytes.
	 */
	private static Charset CHARSET = Charset.forName("UTF8");

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myLog.d(TAG, "onCreate");

		// Must run before setContentView, because window features cannot be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// applyDimBehind
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// A fresh LayoutParams replaces the window attributes, so only the dim-behind flag at 70%
		// dimming is applied here.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount = 0.70f;
		getWindow().setAttributes(layoutParams);

		// 애니메이션 설정.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		// 화면 방향에 따라 레이아웃 설정..
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			// The layout is picked from the current orientation; onConfigurationChanged makes the
			// same choice when the device rotates.
			setContentView(R.layout.encode_text_dialog_land);
		}else{
			setContentView(R.layout.encode_text_dialog);
		}

		// 메시지 핸들러 
		if(getIntent() != null) {			
			// Sole channel back to the caller; each send uses a Bundle with "text" and "url" keys.
			messenger = getIntent().getParcelableExtra("messenger");	
		}

		// 컨텍스트 
		mContext = this;
		
		// UI 설정..
		setUI();

		//회전이 되었을때 Activity State Info 가지고 있도록 한다.
		if(savedInstanceState != null){
			myLog.d(TAG, "onCreate - savedInstanceState is not null!");
			// These keys match the ones written in onSaveInstanceState. showInput runs after setUI
			// so the new views already have their listeners when the values are pushed in.
			String curText = savedInstanceState.getString("encode_text_value");
			Bitmap imageValue = savedInstanceState.getParcelable("encode_image_value");
			isAddURLString = savedInstanceState.getString("encode_url_value");
			showInput(curText, imageValue);
		}

	}

	//입력한 글, 선택한 이미지, 링크를 화면에 보여준다.
	private void showInput(String curText, Bitmap imageValue) {
		// The locals shadow the fields of the same names and are looked up fresh, because the
		// layout may have just been replaced.
		EditText _inputValue =  (EditText) findViewById(R.id.encode_text_value);
		ImageView _inputImageValue = (ImageView) findViewById(R.id.encode_image_value);

		// Setting the text fires the TextWatcher installed by setUI, which enables or disables OK
		// to match. An image then overrides this by enabling OK even if the text is empty.
		_inputValue.setText(curText);
		if(imageValue != null){
			photo = imageValue;
			_inputImageValue.setImageBitmap(imageValue);
			_inputImageValue.setVisibility(View.VISIBLE);
			_inputValue.setVisibility(View.GONE);
			((Button) findViewById(R.id.encode_image_setbtn)).setText(getResources().getString(R.string.enc_image_back_btn));
			findViewById(R.id.encode_text_okbtn).setEnabled(true);
			((Button) findViewById(R.id.encode_text_okbtn)).setTextColor(Common.getColor(mContext, R.color.White));
		}
		// A non-empty link switches the link button label and shows the link indicator; an empty
		// or null link leaves the layout's defaults.
		if(!TextUtils.isEmpty(isAddURLString)){
			((Button) findViewById(R.id.encode_url_setbtn)).setText(getResources().getString(R.string.enc_durl_send_btn));
			((ImageView) findViewById(R.id.encode_linkplus_add)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The text is always saved. The bitmap is saved only while the image view is visible, so a
	 * removed photo is not restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		myLog.d(TAG, "onSaveInstanceState");
		EditText _inputValue =  (EditText) findViewById(R.id.encode_text_value);
		ImageView _inputImageValue = (ImageView) findViewById(R.id.encode_image_value);

		//선택한 사진 그대로 보관한다. (뷰의 드로잉 캐시는 뷰가 없어질 때 해제된다)
		Bitmap imageValue = _inputImageValue.getVisibility() == View.VISIBLE ? photo : null;

		outState.putString("encode_text_value", _inputValue.getText().toString());
		outState.putParcelable("encode_image_value", imageValue);
		outState.putString("encode_url_value", isAddURLString);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only logs; the real restoring happens in onCreate from the same Bundle.
		super.onRestoreInstanceState(savedInstanceState);
		myLog.d(TAG, "onSaveInstanceState");
	}

	// UI 설정
	private void setUI() {

		//다이얼로그에 OKBUTTON을 눌렀을때,
		final Button btn = (Button) findViewById(R.id.encode_text_okbtn);
		// Two submit paths. In image mode the upload runs first, and the dialog closes only when
		// its handler reports what == 0. In text mode the text and link are sent at once and the
		// dialog closes even without a messenger.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				//이미지 모드.
				if(isImageData() == true){
					// Created on the UI thread inside onClick, so the task's result message is
					// handled on the main looper.
					UploadTask u = new UploadTask(photo,  new Handler() {
						public void handleMessage(Message msg) {
							super.handleMessage(msg);

							// what 0 means the upload succeeded and obj holds the server id. On
							// failure nothing happens here and the dialog stays open, while
							// dialogHandler shows the error.
							if(msg.what == 0 && messenger != null) {
								// 메시지 전달	
								try {
									Message message = new Message();
									Bundle bundle = new Bundle();

									// In image mode the "text" sent back is the upload id, not the
									// typed text.
									bundle.putString("text", (String) msg.obj);
									bundle.putString("url", getAddURLString());

									message.setData(bundle);
									messenger.send(message);	
								} catch (RemoteException e) {
									e.printStackTrace();
								}	
								myFinish();
							}	
						}				
					});
					u.execute();
				}
				else{
					// 메시지 전달
					if(messenger != null) {
						try {
							Message m = new Message();
							m.what = 0;
							Bundle b = new Bundle();
							b.putString("text", getValue());
							b.putString("url", getAddURLString());

							m.setData(b);
							messenger.send(m);	
						} catch (RemoteException e) {
							e.printStackTrace();
						}	
					}		
					myFinish();
				}


			}
		});

		//사진선택 버튼을 눌렀을때
		final Button imagebtn = (Button) findViewById(R.id.encode_image_setbtn);
		// Acts as a toggle. While an image is shown it clears the image, returns to text input and
		// disables OK. Otherwise it opens the camera/album chooser.
		imagebtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				ImageView _inputImageValue = (ImageView) findViewById(R.id.encode_image_value);

				//백버튼을 누른 것이므로 
				if (_inputImageValue.isShown()) {
					_inputImageValue.setImageBitmap(null);
					_inputImageValue.setVisibility(View.GONE);
					((EditText) findViewById(R.id.encode_text_value)).setVisibility(View.VISIBLE);
					imagebtn.setText(getResources().getString(R.string.enc_image_send_btn));
					// OK stays disabled even if the hidden text box still holds text, since
					// changing visibility does not fire the TextWatcher; the user must edit the
					// text to re-enable it.
					btn.setEnabled(false);
					btn.setTextColor(Common.getColor(mContext, R.color.DarkGreyDisable));
				}
				//사진선택 작업.
				else{
					//이미지 선택시 어떤것을 이용할것인가?
					alert(getResources().getString(R.string.enc_image_howtoget));
				}
			}
		});

		//큐레이션 버튼
		final Button urlbtn = (Button) findViewById(R.id.encode_url_setbtn);
		urlbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button only removes a link that is already set; when no link is set, a
				// click does nothing in this listener.
				if(!TextUtils.isEmpty(isAddURLString)) {
					isAddURLString = "";
					urlbtn.setText(getResources().getString(R.string.enc_url_send_btn));
					((ImageView) findViewById(R.id.encode_linkplus_add)).setVisibility(View.GONE);
				}

			}
		});

		//[X] 버튼을 눌렀을때, 즉 닫기
		((ImageView) findViewById(R.id.encode_text_close_btn)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				myFinish();
			}
		});

		//편집한 텍스트가 있을때, 버튼을 활성화 시킨다.
		((EditText) findViewById(R.id.encode_text_value)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Keeps OK enabled exactly when the text box is non-empty, for example disabled after
			// deleting the last character.
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() == 0) { 
					btn.setEnabled(false); 
					btn.setTextColor(Common.getColor(mContext, R.color.DarkGreyDisable));
				}
				else {
					btn.setEnabled(true); 
					btn.setTextColor(Common.getColor(mContext, R.color.White));
				}
				btn.invalidate();
			}
		});
	}

	public void setAddURLString(String v) {
		isAddURLString = v;
	}

	public String getAddURLString() {
		return isAddURLString;
	}

	/**
	 * Builds a focusable drop-down list 250 dp wide. popUpContents supplies the labels and urls
	 * the values, indexed by the same position, so urls must be at least as long as popUpContents.
	 * Picking an item stores the link, relabels the link button and calls checkSubmit, which may
	 * submit immediately.
	 */
	public PopupWindow popupWindowDogs(final String[] popUpContents, final String[] urls) {

		// initialize a pop up window type
		PopupWindow popupWindow = new PopupWindow(this);

		// the drop down list is a list view       
		ListView listViewDogs = new ListView(this);

		// set our adapter and pass our pop up window contents
		listViewDogs.setAdapter(dogsAdapter(popUpContents));

		// set the item click listener
		listViewDogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// add some animation when a list item was clicked
				Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
				fadeInAnimation.setDuration(10);
				view.startAnimation(fadeInAnimation);


				// The tapped row's position selects the matching entry in urls.
				setAddURLString(urls[position]);

				((Button) findViewById(R.id.encode_url_setbtn)).setText(mContext.getResources().getString(R.string.enc_durl_send_btn));

				//서브밋 체크 다, 여기서 만나야.
				checkSubmit();

				// dismiss the pop up
				popupWindow.dismiss();

			}
		});

		// some other visual settings
		popupWindow.setFocusable(true);

		// convertDpToPixel turns 250 dp into the pixel width PopupWindow expects.
		popupWindow.setWidth((int) Common.convertDpToPixel(mContext, 250));
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		// set the list view as pop up window content
		popupWindow.setContentView(listViewDogs);
		return popupWindow;
	}

	/**
	 * getView ignores convertView and builds a new TextView for every row: 18 sp white text with
	 * 10 px padding.
	 */
	private ArrayAdapter<String> dogsAdapter(String[] dogsArray) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, dogsArray) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// setting the ID and text for every items in the list
				String item = getItem(position);

				// visual settings for the list item
				TextView listItem = new TextView(EncodeTextDialog.this);

				listItem.setText(item);
				listItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				listItem.setPadding(10, 10, 10, 10);
				listItem.setTextColor(Color.WHITE);

				return listItem;
			}
		};

		return adapter;
	}
	
	// 서브밋 체크 
	public void checkSubmit() { 
		EditText _inputValue =  (EditText) findViewById(R.id.encode_text_value);
		String _value = _inputValue.getText() != null ? _inputValue.getText().toString() : null;

		if(!TextUtils.isEmpty(_value)) { 
			Button btn = (Button) findViewById(R.id.encode_text_okbtn);
			btn.performClick();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		myLog.d(TAG, "onConfigurationChanged! - " + newConfig.orientation);

		//새 레이아웃에도 입력한 글, 선택한 이미지, 링크를 그대로 보여준다.
		String curText = ((EditText) findViewById(R.id.encode_text_value)).getText().toString();
		// Mode and text are captured before setContentView, because the new layout replaces these
		// views and their state.
		Bitmap imageValue = isImageData() ? photo : null;

		// Any orientation other than portrait or landscape keeps the current layout, yet setUI and
		// showInput still run on it.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			setContentView(R.layout.encode_text_dialog);
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.encode_text_dialog_land);
		}

		// The listeners must be attached again because the views were recreated; showInput then
		// restores the text, image and link.
		setUI();

		showInput(curText, imageValue);
	}

	// 소프트키보드 핸들링
	public void handleSoftKeyboard(Activity ac, boolean show) { 
		myLog.d(TAG, "handleSoftKeyboard - " + show);
		// The token comes from the root of the decor view, so it belongs to this Activity's
		// window.
		final IBinder windowToken = ac.getWindow().getDecorView().getRootView().getWindowToken();
		final InputMethodManager imm = (InputMethodManager) ac.getSystemService(Context.INPUT_METHOD_SERVICE);

		if(show == false) { 
			// 소프트 키보드 감추기.. 
			imm.hideSoftInputFromWindow(windowToken, 0);
		} else { 
			// 다시 보여주기.. 
			imm.showSoftInputFromInputMethod(windowToken, InputMethodManager.SHOW_FORCED);
		}		
	}

	// myFinish
	public void myFinish() { 
		// Every close path goes through here, so the keyboard call always runs just before finish.
		handleSoftKeyboard(this, true);
		super.finish();
	}

	//이미지 선택 작업시, 
	private void alert(String title) {
		// Chooser with two buttons: index 0 starts the camera and index 1 the album. Each listener
		// dismisses the dialog before launching the action.
		final CustomAlertDialog myDialog = new CustomAlertDialog(this);

		final String[] btnArray = new String[2];
		btnArray[0] =  getResources().getString(R.string.enc_image_photo_text);
		btnArray[1] =  getResources().getString(R.string.enc_image_album_text);
            
	    View.OnClickListener listenerArray[] = new View.OnClickListener[2]; 

	    listenerArray[0] = new View.OnClickListener() {
	 		
            public void onClick(View v) { 
            	  myDialog.dismiss();
            	  doTakePhotoAction();     				  
            }
          };     
          
          listenerArray[1] = new View.OnClickListener() {
	 		
              public void onClick(View v) { 
            	  myDialog.dismiss();
            	  doTakeAlbumAction(); 
            	 }
          };     
          
          myDialog.setCustomAlertDialog(null, btnArray, listenerArray);      
          myDialog.setTitle(title);
          myDialog.setButtonHeight(50);
          myDialog.show();                   
	}
	
	private void alertMessage(String title) {
		// One-button dialog whose title carries the message; dialogHandler uses it to show upload
		// errors.
		final CustomAlertDialog myDialog = new CustomAlertDialog(this);

		final String[] btnArray = new String[1];
		btnArray[0] =  getResources().getString(R.string.btn_ok);
            
	    View.OnClickListener listenerArray[] = new View.OnClickListener[1]; 

	    listenerArray[0] = new View.OnClickListener() {
	 		
            public void onClick(View v) { 
            	  myDialog.dismiss();        				  
            }
          };             
          
          myDialog.setCustomAlertDialog(title, btnArray, listenerArray);      
          myDialog.show();                   
	}
	
	//이미지 모드 인가? 
	private boolean isImageData(){
		
		// Mode test: isShown is true only if the image view and all its ancestors are visible and
		// attached. The fields are refreshed here because layouts can be swapped on rotation.
		_inputValue =  (EditText) findViewById(R.id.encode_text_value);
		_inputImageValue = (ImageView) findViewById(R.id.encode_image_value);
		
		//이미지를 선택하였는가? 만일 true 이면 사진을 선택된것이다. 한개만 
		if (_inputImageValue.isShown()) {
			return true;
		}
		return false;
	}
	
	public String getValue() {
		String value = "";
		
		_inputValue =  (EditText) findViewById(R.id.encode_text_value);
	    _inputImageValue = (ImageView) findViewById(R.id.encode_image_value);
	    // Returns the typed text when the text box is shown, and an empty string when the image is
	    // shown or neither view is shown.
	    if(_inputValue.isShown()) {
	    	value = _inputValue.getText().toString(); 
	    } 
	    else if (_inputImageValue.isShown()) {
	    	value = "";
	    }	    

		return value; 
	}
	
	private void initDefaultPath(){
        // Both file names share one millisecond timestamp, e.g. tmp_<millis>.jpg for the capture
        // and encimg_<millis>.jpg for the crop output, both in external storage root. Each camera
        // or album action calls this, so every attempt gets fresh paths.
        String file_id = String.valueOf(System.currentTimeMillis()) + ".jpg";

        String url = "tmp_" + file_id;
        mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
        
        url = "encimg_" + file_id;
        mProductPhotoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
	}
	private void doTakePhotoAction(){
		initDefaultPath();
		
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its full image to mImageCaptureUri, so the PICK_FROM_CAMERA branch
        // reads that URI rather than the returned Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        startActivityForResult(intent, PICK_FROM_CAMERA);
		
	}
	private void doTakeAlbumAction(){
		// Called here only to set mProductPhotoUri for the crop output; onActivityResult replaces
		// mImageCaptureUri with the picked image.
		initDefaultPath();
		
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
        startActivityForResult(intent, PICK_FROM_ALBUM);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        // 취소되었을 경우 아무런 행위를 하지 않음
        if(resultCode != RESULT_OK) { return; }
         
        myLog.d(TAG, "onActivityResult result... requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Any result other than RESULT_OK has already returned, so each case assumes a completed
        // action.
        switch(requestCode){
            case PICK_CURATION_DATA: 
            	// Stores the returned "link" extra and shows it in the UI; checkSubmit runs 500 ms
            	// later on the main thread, after this callback has returned.
            	String link = data.getExtras().getString("link");
            	setAddURLString(link);
            	
            	((Button) findViewById(R.id.encode_url_setbtn)).setText(mContext.getResources().getString(R.string.enc_durl_send_btn));
            	
            	((ImageView) findViewById(R.id.encode_linkplus_add)).setVisibility(View.VISIBLE);
             	
            	//서브밋 체크 다, 여기서 만나야.
            	new Handler().postDelayed(new Runnable() {
            		@Override public void run() { 
            			checkSubmit();
            		}
            	}, 500);
            	break;
            // No break here: the album case sets the crop source and falls into the camera case,
            // so both paths launch the same crop request.
            case PICK_FROM_ALBUM:
            {
                // 앨범에서 선택한 이미지를 crop 대상으로 사용한다.
                final Uri imageUri = data.getData();
                mImageCaptureUri = imageUri; 
            }
            case PICK_FROM_CAMERA:
            {
				// Crop request on mImageCaptureUri, writing a JPEG to mProductPhotoUri; the answer
				// arrives as CROP_FROM_CAMERA.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(mImageCaptureUri, "image/*");
				intent.putExtra("scale", false);
				intent.putExtra("output", mProductPhotoUri);
	    		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    		// Internal crop intent call
	    		intent.putExtra("noFaceDetection", "false");
				startActivityForResult(intent, CROP_FROM_CAMERA);

                break;
            }
        case CROP_FROM_CAMERA:
                {

                    final Bundle extras = data.getExtras();

                    // Prefers the cropped file on disk and otherwise takes the bitmap in the
                    // "data" extra. photo is not reset first, so if neither yields a bitmap it
                    // keeps any earlier value.
                    File f = new File(mProductPhotoUri.getPath());
                    if(f.exists()){
                        photo = BitmapFactory.decodeFile(mProductPhotoUri.getPath());
                        myLog.d(TAG, "CROP FILE=" + mProductPhotoUri.getPath());
                    }
                    //return-data에 의한 처리
                    else if (extras != null) {
                        photo = extras.getParcelable("data");
                    }
                    
                    if(photo != null){
                    	// Switches to image mode with the same steps showInput uses: hide the text
                    	// box, show the image, relabel the image button and enable OK.
                    	ImageView _inputImageValue = (ImageView) findViewById(R.id.encode_image_value);
                    	((EditText) findViewById(R.id.encode_text_value)).setVisibility(View.GONE);
	            		_inputImageValue.setVisibility(View.VISIBLE);
                        _inputImageValue.setImageBitmap(photo);
                        
                        final Button imagebtn = (Button) findViewById(R.id.encode_image_setbtn);
                        imagebtn.setText(getResources().getString(R.string.enc_image_back_btn));
                         
                                 
			        	final Button btn = (Button) findViewById(R.id.encode_text_okbtn);
			    		btn.setEnabled(true); 
			    		btn.setTextColor(Common.getColor(mContext, R.color.White));
			    	
                    }
                     
                    //임시 파일을 삭제한다.
                    File ff = new File(mImageCaptureUri.getPath());
                    if(ff.exists()){
                        ff.delete();
                    }
                     
                    //임시 파일을 삭제한다.
                    File fff = new File(mProductPhotoUri.getPath());
                    if(fff.exists()){
                        fff.delete();
                    }
                    
                    break;
                }
        }
    } 
	
	
	/**
	 * bitmap 을 base64 string 으로 변경
	 *
	 * @param image
	 * @param compressFormat
	 * @param quality
	 * @return Base64 string
	 */
	public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
	{
		// The bitmap is compressed into memory and the bytes are Base64 encoded with DEFAULT
		// flags, which wrap lines with newlines.
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		image.compress(compressFormat, quality, byteArrayOS);
		return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
	}
	
	
	/**
	 * Shrinks only the longer side to maxResolution and keeps the aspect ratio. For example,
	 * 4000x3000 with a max of 1024 gives a rate of 0.256, so 1024x768. Images already within the
	 * limit keep their size, and a square image uses the height branch.
	 */
	public Bitmap resizeBitmapImage(Bitmap source, int maxResolution)
	{
	    int width = source.getWidth();
	    int height = source.getHeight();
	    int newWidth = width;
	    int newHeight = height;
	    float rate = 0.0f;

	    if(width > height)
	    {
	        if(maxResolution < width)
	        {
	            rate = maxResolution / (float) width;
	            newHeight = (int) (height * rate);
	            newWidth = maxResolution;
	        }
	    }
	    else
	    {
	        if(maxResolution < height)
	        {
	            rate = maxResolution / (float) height;
	            newWidth = (int) (width * rate);
	            newHeight = maxResolution;
	        }
	    }

	    return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
	}
	

	/**
	 * 비트맵을 암호화해서 파일로 저장하고 그 경로를 돌려준다.
	 * @param ctx
	 **/
	public static String fileEncrypt(Context ctx, Bitmap bmp, String filename, int qt) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {

		// The target is external storage plus the directory from the path string resource. A plain
		// file already at that path is deleted and a single directory level is created.
		String save_path = Environment.getExternalStorageDirectory().toString();
		
		//지정된 디렉토리를 만든다. 
        File file = new File(save_path + ctx.getResources().getString(R.string.path));
        if(file.isFile()) file.delete();
        if(!file.isDirectory()) file.mkdir();
		
		String out_filename = save_path + ctx.getResources().getString(R.string.path) + "/" + filename; 

		//비트맵을 가지고, inputStream을 만들어낸다.
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		// The JPEG is compressed at quality qt, which UploadTask may have lowered, and read back
		// through an in-memory stream.
		bmp.compress(Bitmap.CompressFormat.JPEG, qt, byteArrayOS);
		InputStream inputStream = new ByteArrayInputStream(byteArrayOS.toByteArray());
		FileOutputStream fos = new FileOutputStream(out_filename);
		
		try {
			myLog.d(TAG, "-- fileEncrypt - size : " + byteArrayOS.size());
		
			//IV 값을 키와 IV로 사용한다.
	    	String token_key = SecureNetworkUtil.getIV(ctx);
    	
	        // The same token string supplies both key and IV, so its bytes must be exactly 16 long
	        // to work as an AES-128 key and as the 16-byte CBC IV.
	        SecretKeySpec keySpec = new SecretKeySpec(token_key.getBytes(CHARSET), "AES");
	        IvParameterSpec ivPSpec = new IvParameterSpec(token_key.getBytes(CHARSET));

			//iv value was passed, AES CBC interface
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

	        try {cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivPSpec); } catch (InvalidAlgorithmParameterException e) {e.printStackTrace();}
        
	        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		
			int read;
		    byte[] buffer = new byte[8];
		    while ((read = inputStream.read(buffer)) != -1) {
		    	cos.write(buffer, 0, read);
		    }
	    
		    cos.flush();
		    // Closing the cipher stream writes the final padded block; without it the file would
		    // miss its last block.
		    cos.close();
	    
		    inputStream.close();
		} finally {
			fos.close();
		}
        
		// Returns the full path of the encrypted file; the caller owns it and must delete it.
		return out_filename;
	}

	/**
	 * 암호화된 파일을 Bitmap 객체로 생성한다. 
	 * @param inFileName
	 * @return Bitmap
	 **/
	public static Bitmap decrypt(Context ctx, String inFileName) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		// A path that is not an existing file gives null with no error.
		File input_f= new File(inFileName);
		if(!input_f.isFile()) return null;

		FileInputStream fis = new FileInputStream(input_f);
		// Plaintext is written next to the input with a "_dec" suffix, decoded from there, and
		// then the encrypted and decrypted files are both deleted, so a call consumes its input.
		FileOutputStream fos = new FileOutputStream(inFileName + "_dec");

		try {
			//IV 값을 키와 IV로 사용한다.
	        String token_key = SecureNetworkUtil.getIV(ctx);

			// The key and IV come from the same token string as in fileEncrypt; they must produce
			// the same bytes, or decryption fails on padding.
			SecretKeySpec sks = new SecretKeySpec(token_key.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			try {cipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(token_key.getBytes())); } catch (InvalidAlgorithmParameterException e) {e.printStackTrace();}

			CipherInputStream cis = new CipherInputStream(fis, cipher);
			int read;
		    byte[] buffer = new byte[8];
		    while ((read = cis.read(buffer)) != -1) {
		      fos.write(buffer, 0, read);
		    }
		    fos.flush();
		    cis.close();
		} finally {
			fos.close();
			fis.close();
		}

		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    Bitmap bmp = BitmapFactory.decodeFile(inFileName + "_dec", option); 
	    
	    //origin file delete
	    input_f.delete();
	    
	    //dec file delete
	    input_f= new File(inFileName + "_dec");
	    input_f.delete();
		return bmp;
	}

	//다이얼로그 메시지 핸들러.
	WeakRefHandler dialogHandler = new WeakRefHandler(this) {
		@Override
		public void handleMessage(Message msg) {

			String key = msg.getData().getString("key");
			String message = msg.getData().getString("message");

			if("0".equals(key)) {
				if(mDialog != null) { mDialog.dismiss(); mDialog = null; }
				mDialog = new ProgressDialog(EncodeTextDialog.this);
				mDialog.setMessage(message);
				mDialog.setCancelable(false);
				mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// The dialog is not cancelable, so Back is handled here by dismissing it;
						// returning false leaves the event to the default handling.
						if(keyCode == KeyEvent.KEYCODE_BACK) { 
							if(mDialog != null) {
								mDialog.dismiss(); 
								mDialog = null;
							}
						}
						return false;
					}
				});
				mDialog.show(); 
			} else if("1".equals(key)) {
				if(mDialog != null) { 
					mDialog.dismiss();
				}
				mDialog = null;
			} else if("2".equals(key)) {
				// 다이얼로그를 닫고 내용 표시 
				if(mDialog != null) { mDialog.dismiss(); mDialog = null; }		
				
				//에러메시지 표시.
				alertMessage(message);				
			}
		}
	};

	private void dialogMessage(String key, String message) {
		// Packs the key and message into the Bundle that dialogHandler reads.
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putString("key", key);
		b.putString("message", message);
		msg.setData(b);
		dialogHandler.sendMessage(msg);
	}
	
    @Override
	public void handleMessage(Message msg) {
	}



	/**
	 * Uses getByteCount where available and otherwise row bytes times height; for example, 100x100
	 * ARGB_8888 gives 400 * 100 = 40000 bytes.
	 */
	public static long getSizeInBytes(Bitmap bmp) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        return bmp.getByteCount();
	    return bmp.getRowBytes() * bmp.getHeight();
	}
	
	
	

	/**
	 * Compresses, encrypts and uploads the photo off the UI thread, then reports to the given
	 * Handler: what 0 with the id on success, or what 1 with the response text otherwise.
	 */
	private class UploadTask extends AsyncTask<String, String, String> {
        ProgressDialog pDialog; 
        
          String fileName, filePath, encData;
          Bitmap photobitmap, objbitmap;
          String charset, urlString;
          /**
           * The JPEG quality starts at 100 and the size threshold max_size is 4096 KB; the prog
           * fields track progress for onProgressUpdate.
           */
          int  max, qt = 100; 
          float max_size = 4096, prog_max = 0; 
          float prog, prog_cur = 0; 
          Handler handler = null; 
          
          public UploadTask(Bitmap _photobitmap, Handler _handler){
        	  photobitmap = _photobitmap; 
        	  handler = _handler;
          } 

          @Override
          protected void onPreExecute() { 
        	  pDialog = new ProgressDialog(mContext);
        	  pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        		  pDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress, null));	
        	  } else { 
        		  pDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress));		
        	  }
        	  pDialog.setMessage("Analyzing..");
        	  pDialog.show();        	        	  
        	  super.onPreExecute();
          }
          
          @Override 
          protected void onProgressUpdate(String ... progress) { 
 
        	  // Two values mean [message, size in KB]. The first size above 4096 records the
        	  // excess as prog_max, and later sizes show how much of it is gone. For example, 6096
        	  // KB gives prog_max 2000; then 5096 KB leaves 1000, so 100 * (1 - 1000/2000) = 50%.
        	  if(progress.length == 2) {
            	  prog = Float.parseFloat(progress[1]); 

            	  if(prog_max == 0 && prog > max_size) {		  
            		  prog_max = prog - max_size; 
            		  prog_cur = prog - max_size; 
            		  pDialog.setMax(100); 
            	  } else if(prog > max_size) { 
            		  prog_cur = prog - max_size; 
            	  }
            	  
            	  if(prog_max > 0) { 
            		  int _prog = (int) (100 * (1 - prog_cur / prog_max)); 
            		  pDialog.setProgress(_prog);
            	  } 
        	  } else if(progress.length == 3) { 
        		  prog_max = Float.parseFloat(progress[2]); 
            	  prog = Float.parseFloat(progress[1]); 
            	  
            	  pDialog.setMax((int) prog_max); 
            	  pDialog.setProgress((int) prog);
          	  } 
        	  pDialog.setMessage(progress[0]); 
          }
          
          @Override
          protected String doInBackground(String... params) {
        	  StringBuffer buffer = new StringBuffer("");
        	  // A fresh millisecond timestamp names the encrypted file; that name is also sent in
        	  // the URL so the server can match it.
        	  fileName = String.valueOf(System.currentTimeMillis()) + ".dat";
        	  String email = Common.getAccountEmailAddress(EncodeTextDialog.this);
        	  // The Base64 account email has "/" replaced by "_", so the encoded value holds no
        	  // slash inside the URL parameter.
        	  String simpleEmail = Common.getBase64encode(email).replaceAll("/", "_");

			  try {  
        	      urlString = SecureNetworkUtil.getURLwithParams(EncodeTextDialog.this, 
        	    		  getResources().getString(R.string.url_domain) + "/makeEncData.php", 0, simpleEmail + "|" + fileName);
  		          
        	      //photobitmap을 qt 품질로 압축해서 크기를 확인한다. 
        	      ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        	      photobitmap.compress(Bitmap.CompressFormat.JPEG, qt, byteArrayOS);
        	      objbitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArrayOS.toByteArray()));
        	      
        	      // The size is measured in whole KB from the quality-100 JPEG and drives both the
        	      // loop and the progress bar.
        	      max = byteArrayOS.size()/1024;
        	      publishProgress(new String[] { "Analyzing.. " + String.format("%,dKB", max) + " " + qt + "%", String.valueOf(max) });
        	      
        	      //4096KB 초과이면.. 품질을 낮춘다. (최저 50%)
        	      while(max > max_size) { 
        	    	  byteArrayOS = new ByteArrayOutputStream();
        	    	  photobitmap.compress(Bitmap.CompressFormat.JPEG, qt, byteArrayOS);
        	    	  objbitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArrayOS.toByteArray()));
        	    	  
        	    	  max = byteArrayOS.size()/1024;
        	    	  
        	    	  qt = qt - 1; 
        			  
        	    	  publishProgress(new String[] { "Analyzing.. " + String.format("%,dKB", max) + " " + qt + "%", String.valueOf(max) });
        	    	  
        	    	  if(qt <= 50) break; 
        	      }
        	      
        	      publishProgress(new String[] { "Analyzing.. " + String.format("%,dKB", max) + " " + qt + "%", String.valueOf(max) });
        	      //암호화된 파일을 만들어 낸다.			
				  charset = "UTF-8";	
		          objbitmap = null;
		          filePath = fileEncrypt(mContext, photobitmap, fileName, qt);
			  } catch (Exception e) {
				  e.printStackTrace();
			  }
              
              if(pDialog != null) pDialog.dismiss();              
              // If any step above threw, filePath stays null and an empty string returns, which
              // onPostExecute treats as failure.
              if(filePath == null) return buffer.toString();
              // Shows the progress dialog for the network phase through dialogHandler.
              dialogMessage("0", "Processing..");
                            
              try {
                  MultipartUtility multipart = new MultipartUtility(urlString, charset, null);

                  multipart.addHeaderField("User-Agent", "MayOrchard");
                  multipart.addHeaderField("Test-Header", "Header-Value");
                  
                  myLog.d(TAG, "--- Encrypt filePath: " + filePath);
                  // The encrypted file is sent as the "userfile" part, and each response line is
                  // appended with a trailing newline.
                  multipart.addFilePart("userfile", new File(filePath));

                    List<String> response = multipart.finish(); // response from server.

                    for(String line : response) {
                        buffer.append(line + "\n");
                    }
		       } catch (IOException e) {
		    	  e.printStackTrace();
		       } 
              return buffer.toString();
          }
 
          @Override
          protected void onPostExecute(String result) {
        	    super.onPostExecute(result);
        	    myLog.d(TAG, "-- result: " + result);
        	    
        	    Message message = new Message();
        		Bundle bundle = new Bundle();
        		
                // The local encrypted file is deleted whether or not the upload succeeded.
                if(filePath != null) {
                    File f = new File(filePath);
                    f.delete();
                }
                
        	    if(!TextUtils.isEmpty(result) && result.contains("SUCCESS")) {
        	    	// The id is the text between the first and second colon. For example,
        	    	// "SUCCESS:abc123\n" yields "abc123\n", with the newline added while the
        	    	// response was read.
        	    	String id = result.split(":")[1];  
        	    	dialogMessage("1", "Processing encrypting...");
        	    	message.what = 0; 
        	    	message.obj = id; 
        	    } else { 
        	    	// On failure the raw response, possibly empty, is shown in the alert and also
        	    	// passed to the handler with what 1.
        	    	dialogMessage("2", result);
        	    	message.what = 1; 
        	    	message.obj = result; 
        	    } 
        	    if(handler != null) handler.sendMessage(message); 
          }

      }
	

}
