/*
 * Hosts the app's main menu and its settings sub-screens in a single Activity. Most menus swap
 * layouts with setContentView instead of starting new activities. onCreate loads the keyboard and
 * translation settings, sends the user to the install guide when setup is incomplete, builds the
 * main menu and starts the ID lookup. Every click goes through onClick, which either starts
 * another activity or calls a menuNN method; that method inflates a sub-screen, highlights the
 * stored choices through selectItem and sets exitCode to 1. selectItem then saves taps through
 * Settings or shared preferences, and the back key and on-screen back buttons use exitCode to
 * return to the main menu first.
 */
package com.zalnevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnevan.board.BoardNotice;
import com.zalnevan.guide.InstallGuide;
import com.zalnevan.guide.TutorialActivity;
import com.zalnevan.network.SecureNetworkUtil;
import com.zalnevan.setting.Settings;
import com.zalnevan.task.GoogleAppIdTask;
import com.zalnevan.translate.Translate;
import com.zalnevan.translate.UpdateTransPointTask;
import com.zalnevan.widget.CustomAlertDialog;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.SpinnerAdapter;
import com.zalnevan.widget.WeakRefHandler;
import com.zalnevan.widget.myLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 메인
 */
public class CKMain extends Activity implements OnClickListener, WeakRefHandler.IOnHandlerMessage {

    private final String TAG = "CKMain";

    // 동작 체크 FLAG
    private int exitCode = 0;

    // 컨텍스트
    private Context mContext;

    /**
     * Created in onCreate and used to fetch the translation language list. finish() clears it,
     * frees it and sets it to null, and its null check keeps a second finish() call from touching
     * it again.
     */
    private Translate translate;

    //타이틀
    private String apptit;

    // IME Name
    private String ime_name;

    // Toast
    public CustomToast mToast;

    // 키보드 설정 값 객체(Settings.java)
    private Settings keyboardSetting;

    // 설정 값: S/W한글자판
    private int mSWHanKeyboard = 0;

    // 설정 값: H/W한글자판
    private int mHWHanKeyboard = 0;

    // 설정 값: 연락처 자동 업데이트
    private int mAutoContact = 0;

    // 설정 값: 다중 연락처 사용 여부 (0:No, 1:Yes)
    private int mMultiContact = 0;

    // 설정 값: 키보드 효과 설정
    private int mKeyEffect = 0;

    // 설정 값: 키보드 스킨 설정
    private int mKeySkin = 0;

    //설정 값: 키보드 효과설정2
    private int mKeyEffect2 = 0;

    //설정 값: 글자 크기 설정
    private int mKeySize = 0;

    //설정값: 펜OS 버튼 활성화
    private int mAddButton = 0;

    // 설정 값: 키보드 종류
    private int mKeyLangType = 0;

    // 설정 값 : 번역 출발언어
    private String mTransSrc;

    // 설정 값 : 번역 도착언어
    private String mTransTar;

    // 설정 값 : 복사 번역 출발언어
    private String mCopyTransSrc;

    // 설정 값 : 복사 번역 도착언어
    private String mCopyTransTar;

    // 설정 값 : 복사 번역 사용여부
    private int mTransCopyTran = 0;   // 0:선택안함, 1:복사후 번역+, 2:복사후 번역바로가기

    // 설정 값 : 복사 번역 자동 전송 여부
    private int mTransAutoSend = 0; // 0:OFF, 1:복사번역 자동전송

    // 설정 값 : 번역 타입
    private int mTransType = 0; // 0: 버블, 1: 문장 치환

    // 설정 값 : 번역 엔진
    private int mTransEngine = 0;

    /**
     * Cached language list in the form code:description joined by '|', for example
     * "en:English|ko:Korean". onCreate empties it after drawing the menu. An empty value makes
     * selectLanguage fetch the list itself, while initLanguage fills it before opening the
     * translation screen.
     */
    private String LanguageListString;

    //설정 값: 번역 저장
    private boolean isTransSave = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        apptit = getResources().getString(R.string.app_name);
        ime_name = mContext.getResources().getString(R.string.ime_name);

        // Settings wraps the keyboard configuration. Each getter takes a preference key string
        // from resources and returns the stored int. menu03, menu04 and menu06 call updateSettings
        // and read these values again before showing them, so the values read here matter mainly
        // for the initial skin number.
        keyboardSetting = new Settings(mContext);
        // 키보드 설정 값에서 한글자판 종류를 읽는다.
        mSWHanKeyboard = keyboardSetting.getHanKeyboard(getString(R.string.key_sw_keyboard));
        mHWHanKeyboard = keyboardSetting.getHanKeyboard(getString(R.string.key_hw_keyboard));

        // 키보드 설정 값에서 자동 연락처 사용여부를 읽는다.
        mAutoContact = keyboardSetting.getAutoContact(getString(R.string.key_ad_autocontact));

        // 키보드 설정 값에서 다중 연락처 사용여부를 읽는다.
        mMultiContact = keyboardSetting.getMultiContact(getString(R.string.key_ad_multicontact));

        // 키보드 설정 값에서 키 효과 설정을 읽는다.
        mKeyEffect = keyboardSetting.getKeyEffect(getString(R.string.key_effect));

        // 키보드 설정 값에서 키 스킨을 읽는다.
        mKeySkin = keyboardSetting.getKeySkin(getString(R.string.key_keyskin));

        //키보드 설정 값에서 키 효과 설정2을 읽는다.
        mKeyEffect2 = keyboardSetting.getKeyEffect(getString(R.string.key_effect2));

        //키보드 설정 값에서 키 사이즈 설정을 읽는다.
        mKeySize = keyboardSetting.getKeyEffect(getString(R.string.key_keysize));

        //키보드 설정 값에서 추가버튼 설정을 읽는다.
        mAddButton = keyboardSetting.getKeyEffect(getString(R.string.key_addbutton));

        // 키보드 설정 값에서 키보드 종류를 읽는다.
        mKeyLangType = keyboardSetting.getKeyLangType(getString(R.string.key_lang_type));

        // 키보드 번역 관련 설정 값을 읽는다.
        getTransSetting();

        // 현재 스킨 번호를 지역변수에 저장. 스킨 적용시 사용
        Common.setSkinNum(mKeySkin);
        mToast = new CustomToast(mContext);

        // Translate is created before the first-run early return, because finish() is called on
        // that path and releases it when it is not null.
        translate = new Translate();

        // First-run guard. While the InstallGuide preference is empty, the install guide starts in
        // a new task, and this activity finishes and returns. On that launch nothing below runs:
        // no menu, no permission check and no ID lookup.
        if (TextUtils.isEmpty(Common.getSharedPreferencesString("InstallGuide", mContext))) {
            Intent intent = new Intent(this, InstallGuide.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // 키보드 사용 여부
        if (!Common.isUsingCustomInputMethod(mContext)) {
            // These two checks do not return. The guide opens on top with setup11 or setup21 as an
            // extra while this activity goes on to build its main menu underneath. When both
            // conditions hold, both intents are started.
            Intent intent = new Intent(this, InstallGuide.class);
            intent.putExtra("setup11", true);
            startActivity(intent);
        }

        // 기본 키보드 변경 여부
        if (!Common.isDefaultInputMethod(mContext)) {
            Intent intent = new Intent(this, InstallGuide.class);
            intent.putExtra("setup21", true);
            startActivity(intent);
        }

        mainmenu();
        // Emptied after the menu is drawn, so selectLanguage fetches on its own unless
        // initLanguage has filled the cache first.
        LanguageListString = "";

        // Only the constructor's side effects are used; the object is not kept.
        new PermissionCheck(this);

        // 해시키 생성
        Common.getKeyHash(this, "SHA"); // SHA1
        Common.getKeyHash(this, "MD5"); // MD5

        // Runs after the menu is built; its success callback continues with nextInit.
        initGoogleAppId();
    }

    /**
     * Asks GoogleAppIdTask for an ID and reports back through the TaskResultListener. A result is
     * either logged or stored as the new default UUID before nextInit runs.
     */
    public void initGoogleAppId() {

        new GoogleAppIdTask(this, new GoogleAppIdTask.TaskResultListener() {

            @Override
            public void onResulted(String result) {
                myLog.d(TAG, "*** ADID-UUID: " + result);
                // A non-empty result starting with eight zeros is only logged, next to the current
                // default UUID, and is not stored. getDefaultUUID receives a newly generated
                // random UUID as its second argument. Any other result, including an empty one,
                // goes to setNewDefaultUUID.
                if (!TextUtils.isEmpty(result) && result.startsWith("00000000")) {
                    myLog.e(TAG, "*** initGoogleAppId IMPORTANT adid (" + result + ") to (" + Common.getDefaultUUID(CKMain.this, UUID.randomUUID().toString()) + ")");
                } else {
                    Common.setNewDefaultUUID(CKMain.this, result);
                }
                nextInit();
            }

            // On error only a log line is written: no UUID is stored and nextInit is not called.
            @Override
            public void onError(String error) {
                myLog.e(TAG, "*** ADID-UUID - GoogleAppIdTask: " + error);
            }

        }).executeSync();
    }

    private void nextInit() {
    }

    /**
     * Loads the four translation languages and four options from shared preferences into fields,
     * and fills a default for each empty language. Example with device language ko and nothing
     * saved: TransSrc=ko, TransTar=en because the source is not en, CopyTransSrc=ko, and
     * CopyTransTar=en because the copy source equals the device language. If a saved source is en
     * and no target is saved, the target becomes the device language instead. Defaults are not
     * written back to preferences here.
     */
    private void getTransSetting() {
        try {

            // 번역 출발 언어 설정값 가져오기
            mTransSrc = Common.getSharedPreferencesString("TransSrc", mContext);
            if (TextUtils.isEmpty(mTransSrc)) {
                mTransSrc = Common.getLanguageCode(mContext);
            }

            // 번역 도착 언어 설정값 가져오기
            mTransTar = Common.getSharedPreferencesString("TransTar", mContext);
            if (TextUtils.isEmpty(mTransTar)) {
                if (!TextUtils.isEmpty(mTransSrc) && mTransSrc.equals("en")) {
                    mTransTar = Common.getLanguageCode(mContext);
                } else {
                    mTransTar = "en";
                }
            }

            // 복사번역 출발 어어 설정값 가져오기
            mCopyTransSrc = Common.getSharedPreferencesString("CopyTransSrc", mContext);
            if (TextUtils.isEmpty(mCopyTransSrc)) {
                mCopyTransSrc = Common.getLanguageCode(mContext);
            }

            // 복사번역 도착 언어 설정값 가져오기
            mCopyTransTar = Common.getSharedPreferencesString("CopyTransTar", mContext);
            if (TextUtils.isEmpty(mCopyTransTar)) {
                if (!TextUtils.isEmpty(mCopyTransSrc) && mCopyTransSrc.equals(Common.getLanguageCode(mContext))) {
                    mCopyTransTar = "en";
                } else {
                    mCopyTransTar = Common.getLanguageCode(mContext);
                }
            }

            // Defaults when unset are copy translation 1, auto send 1, type 0 and engine 1. menu42
            // uses these values directly as indices into step42LoadSet1, 2, 3 and 5, so stored
            // values must stay within 0–2, 0–1, 0–1 and 0–4.
            mTransCopyTran = Common.getSharedPreferencesInt("TransCopyTran", mContext, 1); //복사 번역 사용여부 기본값 1
            mTransAutoSend = Common.getSharedPreferencesInt("TransAutoSend", mContext, 1); //복사 번역 자동 전송여부 기본값 1:사용함
            mTransType = Common.getSharedPreferencesInt("TransType", mContext, 0);         //번역 타입 기본값 0:버블
            mTransEngine = Common.getSharedPreferencesInt("TransEngine", mContext, 1);         //번역 엔진 기본값 1

        } catch (Exception e) {
            // An exception is only printed; fields read before it keep their new values and the
            // rest keep their previous ones.
            e.printStackTrace();
        }
    }

    /**
     * 화면 구성 : 메인 메뉴
     */
    private void mainmenu() {
        // Rebuilds the whole main menu on each call and replaces whatever sub-screen is showing.
        // Back navigation and theme changes both lead here. It does not change exitCode, so
        // callers that need it reset must do that themselves.
        setContentView(R.layout.main_menu);

        ImageButton menu01 = (ImageButton) findViewById(R.id.menu01);
        ImageButton menu09 = (ImageButton) findViewById(R.id.menu09);
        ImageView menu02 = (ImageView) findViewById(R.id.menu02);
        ImageButton menu03 = (ImageButton) findViewById(R.id.menu03);
        ImageButton menu04 = (ImageButton) findViewById(R.id.menu04);
        ImageButton menu06 = (ImageButton) findViewById(R.id.menu06);
        ImageButton menu07 = (ImageButton) findViewById(R.id.menu07);
        ImageButton menu10 = (ImageButton) findViewById(R.id.menu10);
        ImageView title = (ImageView) findViewById(R.id.luckey_title);

        // Text views are matched by id, not by these local names. Each menuNN_text shows string
        // menuNN, except menu01_text, which shows menu08, and menu02_text, which shows menu01.
        // Html.fromHtml lets those strings carry markup.
        TextView menu01_txt = (TextView) findViewById(R.id.menu01_text);
        TextView menu02_txt = (TextView) findViewById(R.id.menu02_text);
        TextView menu03_txt = (TextView) findViewById(R.id.menu09_text);
        TextView menu04_txt = (TextView) findViewById(R.id.menu03_text);
        TextView menu06_txt = (TextView) findViewById(R.id.menu04_text);
        TextView menu07_txt = (TextView) findViewById(R.id.menu06_text);
        TextView menu08_txt = (TextView) findViewById(R.id.menu07_text);
        TextView menu10_txt = (TextView) findViewById(R.id.menu10_text);

        menu01_txt.setText(Html.fromHtml(getString(R.string.menu08)));
        menu02_txt.setText(Html.fromHtml(getString(R.string.menu01)));
        menu03_txt.setText(Html.fromHtml(getString(R.string.menu09)));
        menu04_txt.setText(Html.fromHtml(getString(R.string.menu03)));
        menu06_txt.setText(Html.fromHtml(getString(R.string.menu04)));
        menu07_txt.setText(Html.fromHtml(getString(R.string.menu06)));
        menu08_txt.setText(Html.fromHtml(getString(R.string.menu07)));
        menu10_txt.setText(Html.fromHtml(getString(R.string.menu10)));

        // The title image and all eight menu buttons share this activity's onClick, which
        // dispatches on view id.
        title.setOnClickListener(this);
        menu01.setOnClickListener(this);
        menu09.setOnClickListener(this);
        menu02.setOnClickListener(this);
        menu03.setOnClickListener(this);
        menu04.setOnClickListener(this);
        menu06.setOnClickListener(this);
        menu07.setOnClickListener(this);
        menu10.setOnClickListener(this);

        TextView copyright = (TextView) findViewById(R.id.copyright);
        copyright.setText(getString(R.string.copyright) + " V" + Common.getVersionInfo(mContext));

    }


    /**
     * One-button dialog whose OK button only dismisses it; buyNow uses it to show the billing
     * reply text.
     */
    private void alertMessage(String result) {
        final CustomAlertDialog myDialog1 = new CustomAlertDialog(this);
        myDialog1.setCustomAlertDialog(result, new String[]{getResources().getString(R.string.btn_ok)},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog1.dismiss();
                    }
                });
        myDialog1.show();
    }


    /**
     * 리스트 아이템 추가(set view)
     *
     * @param name
     * @param descript
     * @param prodImage
     * @return
     */
    private View addItem(final String sku, String name, String descript, String value, Drawable prodImage) {
        // Inflates one product row with no parent, so the caller must attach it; menu01's list
        // handler adds it to product_items. The buy and cancel buttons share one listener, but
        // only the buy id reaches buyNow with this row's sku, so cancel has no action.
        View newView;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        newView = (LinearLayout) inflater.inflate(R.layout.inapp_billing_row, null);

        ImageView imgv = (ImageView) newView.findViewById(R.id.inapp_product_image);
        TextView nameTxt = (TextView) newView.findViewById(R.id.inapp_product_name);
        TextView descripTxt = (TextView) newView.findViewById(R.id.inapp_product_descript);
        TextView valueTxt = (TextView) newView.findViewById(R.id.inapp_product_price);

        imgv.setImageDrawable(prodImage);
        nameTxt.setText(name);
        descripTxt.setText(descript);
        valueTxt.setText(value);

        Button inapp_product_cancelbtn;
        Button inapp_product_buybtn;

        inapp_product_cancelbtn = (Button) newView.findViewById(R.id.inapp_product_cancel);
        inapp_product_buybtn = (Button) newView.findViewById(R.id.inapp_product_buy);

        OnClickListener clickEvent = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.inapp_product_buy) {
                    buyNow(sku);
                }
            }
        };

        inapp_product_buybtn.setOnClickListener(clickEvent);
        inapp_product_cancelbtn.setOnClickListener(clickEvent);

        newView.invalidate();

        return newView;
    }


    /**
     * Starts the billing activity with the sku and a Messenger. Its handler is created here
     * without a looper argument, so it runs on the thread of the click that led here. A reply with
     * what 0 and a non-empty String in obj is shown with alertMessage; any other reply is ignored.
     */
    private void buyNow(String sku) {

        Messenger msger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 0) {
                    String okeys = (String) msg.obj;
                    if (!TextUtils.isEmpty(okeys)) {
                        alertMessage(okeys);
                    }
                }
            }
        });


        Intent intent = new Intent(this, InAppV3BillingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("messenger", msger);
        intent.putExtra("sku", sku);
        startActivity(intent);
    }


    /**
     * Reads the stored point text, decodes it with SecureNetworkUtil.getDecString, trims it and
     * parses it as an int. A missing stored value or an empty decode result returns 0. For
     * example, a decoded " 1500 " gives 1500. Decoded text that is not a base-10 integer makes
     * Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    public int getPoint(Context ctx) {
        int point = 0;
        String pointValue = Common.getSharedPreferencesString(UpdateTransPointTask.MY_TRANSLATE_POINT, ctx);
        if (!TextUtils.isEmpty(pointValue)) {
            pointValue = SecureNetworkUtil.getDecString(9, pointValue);
            if (!TextUtils.isEmpty(pointValue)) {
                point = Integer.parseInt(pointValue.trim());
            }
        }
        return point;
    }


    /**
     * 화면 구성 : 포인트 구매
     */
    private void menu01() {
        // Point purchase screen. It shows the current point balance, requests the in-app product
        // list and fills product_items when the handler receives the list. exitCode becomes 1 so
        // the back key returns to the main menu.
        setContentView(R.layout.guide_step41);


        LinearLayout back = (LinearLayout) findViewById(R.id.step41_backbtn);
        TextView pointbookValue = (TextView) findViewById(R.id.pointbook_value);
        Button pointbookView = (Button) findViewById(R.id.pointbook_view_btn);
        TextView tit = (TextView) findViewById(R.id.guide_step41_tit);
        TextView desc = (TextView) findViewById(R.id.guide_step41);


        tit.setText(Html.fromHtml(getString(R.string.step41_tit, apptit)));
        desc.setText(Html.fromHtml(getResources().getString(R.string.step41_desc)));


        // Groups digits by thousands, for example 1234567 points is shown as 1,234,567.
        DecimalFormat formatter = new DecimalFormat("#,###,###,###");
        pointbookValue.setText(formatter.format(getPoint(mContext)));


        // Kept final because the list handler below also uses it to fetch each product's image.
        final InAppBillingHelper inAppBilling = new InAppBillingHelper().getInAppBillingHelper(this);

        inAppBilling.listProduct("inapp", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what 0 is handled, and obj must then be a list of String arrays. Per
                // product, index 0 is the sku, 1 the price text, 2 the title and 3 the
                // description. A shorter array leaves the missing fields as empty strings; for
                // example, a two-element array gives a row with empty title and description.
                if (msg.what == 0) {
                    ArrayList list = (ArrayList<String[]>) msg.obj;
                    myLog.d(TAG, "*** handler result list count = " + list.size());

                    LinearLayout container = (LinearLayout) findViewById(R.id.product_items);

                    for (String[] state : (ArrayList<String[]>) list) {

                        String sku = "";    //상품 sku(key)
                        String title = "";
                        String desc = "";
                        String value = "";

                        if (state.length > 0) {
                            sku = state[0];
                        }

                        if (state.length > 2) {
                            title = state[2];
                        }

                        if (state.length > 3) {
                            desc = state[3];
                        }

                        if (state.length > 1) {
                            value = state[1];
                        }

                        myLog.d(TAG, "*** sku=" + sku + ", title=" + title + ", desc=" + desc + ", value=" + value);

                        Drawable productImage = inAppBilling.getProductImage(sku);
                        // Only the part of the title before the first ';' is shown, so "100
                        // points;bonus" becomes "100 points". An empty title stays empty because
                        // split returns one empty element.
                        View item = addItem(sku, title.split(";")[0], desc, value, productImage);
                        // container can be null when another layout without product_items has
                        // replaced this screen before the reply arrives; those rows are then
                        // dropped.
                        if (container != null && item != null)
                            container.addView(item);
                    }
                }
            }
        }).build();


        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);

        pointbookView.setOnClickListener(this);

        exitCode = 1; // 서브 메뉴
    }


    /**
     * Opens the purchase history activity with NEW_TASK and CLEAR_TASK; openPointbook below starts
     * the same activity with the same flags.
     */
    private void PurchaseHistory() {
        Intent intent = new Intent(this, InAppHistoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    /**
     * Reached from the point book button on the point purchase screen. Together, NEW_TASK and
     * CLEAR_TASK clear the task that would host the new activity before it starts.
     */
    private void openPointbook() {
        Intent intent = new Intent(this, InAppHistoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    /**
     * 화면 구성 : 사용 가이드 메인화면
     */
    private void menu02() {
        // Usage guide list: nine entries, each opening TutorialActivity at a fixed step. The slide
        // transition is requested before the layout swap.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.guide_step34);

        TextView tit = (TextView) findViewById(R.id.guide_step34_tit);
        TextView desc = (TextView) findViewById(R.id.guide_step34_desc);
        TextView g1 = (TextView) findViewById(R.id.step34_g1);
        TextView g2 = (TextView) findViewById(R.id.step34_g2);
        TextView g3 = (TextView) findViewById(R.id.step34_g3);
        TextView g4 = (TextView) findViewById(R.id.step34_g4);
        TextView g5 = (TextView) findViewById(R.id.step34_g5);
        TextView g6 = (TextView) findViewById(R.id.step34_g6);
        TextView g7 = (TextView) findViewById(R.id.step34_g7);
        TextView g8 = (TextView) findViewById(R.id.step34_g8);
        TextView g9 = (TextView) findViewById(R.id.step34_g9);
        Button next = (Button) findViewById(R.id.step34_next);
        LinearLayout back = (LinearLayout) findViewById(R.id.step34_backbtn);
        ScrollView scroll = (ScrollView) findViewById(R.id.guide_step34_scroll);

        tit.setText(getString(R.string.step34_tit, apptit));
        desc.setText(Html.fromHtml(getString(R.string.step34_desc, apptit)));
        g1.setText(Html.fromHtml(getString(R.string.step34_g1)));
        g2.setText(Html.fromHtml(getString(R.string.step34_g2)));
        g3.setText(Html.fromHtml(getString(R.string.step34_g3)));
        g4.setText(Html.fromHtml(getString(R.string.step34_g4)));
        g5.setText(Html.fromHtml(getString(R.string.step34_g5)));
        g6.setText(Html.fromHtml(getString(R.string.step34_g6)));
        g7.setText(Html.fromHtml(getString(R.string.step34_g7)));
        g8.setText(Html.fromHtml(getString(R.string.step34_g8)));
        g9.setText(Html.fromHtml(getString(R.string.step34_g9)));

        // Maps each guide entry to a tutorial step: g1 0, g2 1, g3 4, g4 5, g5 7, g6 9, g7 11, g8
        // 12, g9 13. For example, tapping step34_g5 starts TutorialActivity with the extra step=7.
        // An id without a case keeps step 0.
        OnClickListener clickEvent = new OnClickListener() {
            @Override
            public void onClick(View view) {
                int step = 0;

                switch (view.getId()) {
                    case R.id.step34_g1:
                        break;
                    case R.id.step34_g2:
                        step = 1;
                        break;
                    case R.id.step34_g3:
                        step = 4;
                        break;
                    case R.id.step34_g4:
                        step = 5;
                        break;
                    case R.id.step34_g5:
                        step = 7;
                        break;
                    case R.id.step34_g6:
                        step = 9;
                        break;
                    case R.id.step34_g7:
                        step = 11;
                        break;
                    case R.id.step34_g8:
                        step = 12;
                        break;
                    case R.id.step34_g9:
                        step = 13;
                        break;
                }

                myLog.d(TAG, " -- step: " + step);

                Intent intent = new Intent(CKMain.this, TutorialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("step", step);
                startActivity(intent);
            }
        };

        g1.setOnClickListener(clickEvent);
        g2.setOnClickListener(clickEvent);
        g3.setOnClickListener(clickEvent);
        g4.setOnClickListener(clickEvent);
        g5.setOnClickListener(clickEvent);
        g6.setOnClickListener(clickEvent);
        g7.setOnClickListener(clickEvent);
        g8.setOnClickListener(clickEvent);
        g9.setOnClickListener(clickEvent);


        // ScrollView 하단 여백을 확보하고 다음단계 버튼은 숨김
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scroll.getLayoutParams();
        // The next button is hidden on this screen, so the scroll view gets a 30 dp bottom margin
        // converted by Common.convertDpToPixel. The cast above needs the scroll view's parent in
        // guide_step34 to be a RelativeLayout.
        params.bottomMargin = (int) Common.convertDpToPixel(mContext, 30);
        scroll.setLayoutParams(params);

        next.setVisibility(View.GONE);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);

        exitCode = 1; // 서브 메뉴
    }


    /**
     * 화면 구성 : 설정3 1.입력 설정
     */
    private void menu03() {
        // Input settings screen with two groups: the Korean software layout, five rows, and the
        // language type, three rows.
        setContentView(R.layout.guide_step31);
        TextView tit = (TextView) findViewById(R.id.guide_step31_tit);
        TextView desc = (TextView) findViewById(R.id.guide_step31);
        ImageButton next = (ImageButton) findViewById(R.id.step31_next);
        LinearLayout back = (LinearLayout) findViewById(R.id.step31_backbtn);
        LinearLayout kb1 = (LinearLayout) findViewById(R.id.step31_type0);
        LinearLayout kb2 = (LinearLayout) findViewById(R.id.step31_type1);
        LinearLayout kb3 = (LinearLayout) findViewById(R.id.step31_type2);
        LinearLayout kb4 = (LinearLayout) findViewById(R.id.step31_type4);
        LinearLayout kb5 = (LinearLayout) findViewById(R.id.step31_type5);

        tit.setText(getString(R.string.step31_tit, apptit));
        desc.setText(getString(R.string.step31));

        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        next.setVisibility(View.GONE);

        kb1.setOnClickListener(this);
        kb2.setOnClickListener(this);
        kb3.setOnClickListener(this);
        kb4.setOnClickListener(this);
        kb5.setOnClickListener(this);
        // The three language rows are looked up inline and use the same onClick as the layout
        // rows.
        findViewById(R.id.step31_type10).setOnClickListener(this);
        findViewById(R.id.step31_type11).setOnClickListener(this);
        findViewById(R.id.step31_type12).setOnClickListener(this);

        // 키보드 설정 값에서 한글자판 종류를 읽어서 현재 선택되어 있음을 표시한다.
        keyboardSetting.updateSettings();
        // updateSettings runs first so the screen shows values that selectItem has just saved.
        // step31LoadSet is indexed by the stored layout value, not by row order: 0 highlights
        // type1, 1 and 2 both highlight type0, 3 highlights type2, 4 type4 and 5 type5. The 0–5
        // check matches its six entries.
        mSWHanKeyboard = keyboardSetting.getHanKeyboard(getString(R.string.key_sw_keyboard));
        if (mSWHanKeyboard >= 0 && mSWHanKeyboard <= 5) {
            selectItem(step31LoadSet, step31LoadSet[mSWHanKeyboard], false);
        }

        mKeyLangType = keyboardSetting.getKeyLangType(getString(R.string.key_lang_type));
        // A stored language type of 0, 1 or 2 highlights type10, type11 or type12. Other values
        // skip selectItem and leave the rows as the layout draws them.
        if (mKeyLangType >= 0 && mKeyLangType <= 2) {
            selectItem(step31LoadLangSet, step31LoadLangSet[mKeyLangType], false);
        }

        exitCode = 1; // 서브 메뉴
    }

    /**
     * 화면 구성 : 설정3 2.번역 설정
     */
    private void menu42() {
        // Translation settings screen: four language spinners and four option groups. It reloads
        // preferences through getTransSetting before showing them, so a rebuild after an engine
        // change shows current values.
        setContentView(R.layout.guide_step42);
        TextView tit = (TextView) findViewById(R.id.guide_step42_tit);
        TextView desc = (TextView) findViewById(R.id.guide_step42);
        ImageButton next = (ImageButton) findViewById(R.id.step42_next);
        LinearLayout back = (LinearLayout) findViewById(R.id.step42_backbtn);

        LinearLayout lang_layout_1 = (LinearLayout) findViewById(R.id.step42_layout_select0);
        LinearLayout lang_layout_2 = (LinearLayout) findViewById(R.id.step42_layout_select1);
        LinearLayout lang_layout_3 = (LinearLayout) findViewById(R.id.step42_layout_select2);
        LinearLayout lang_layout_4 = (LinearLayout) findViewById(R.id.step42_layout_select3);

        LinearLayout kb1 = (LinearLayout) findViewById(R.id.step42_type0);
        LinearLayout kb1_2 = (LinearLayout) findViewById(R.id.step42_type11);
        LinearLayout kb2 = (LinearLayout) findViewById(R.id.step42_type1);
        LinearLayout kb3 = (LinearLayout) findViewById(R.id.step42_type2);
        LinearLayout kb4 = (LinearLayout) findViewById(R.id.step42_type3);
        LinearLayout kb5 = (LinearLayout) findViewById(R.id.step42_type4);
        LinearLayout kb6 = (LinearLayout) findViewById(R.id.step42_type5);
        LinearLayout kb7 = (LinearLayout) findViewById(R.id.step42_type6);
        LinearLayout kb8 = (LinearLayout) findViewById(R.id.step42_type7);
        LinearLayout kb9 = (LinearLayout) findViewById(R.id.step42_type8);
        LinearLayout kb10 = (LinearLayout) findViewById(R.id.step42_type9);
        LinearLayout kb11 = (LinearLayout) findViewById(R.id.step42_type10);

        // Rows step42_type8 and step42_type9 are engines 3 and 4 in step42LoadSet5. They are
        // hidden, so only engines 0 to 2 can be tapped, although a stored 3 or 4 still highlights
        // its hidden row.
        kb9.setVisibility(View.GONE);
        kb10.setVisibility(View.GONE);


        tit.setText(getString(R.string.step42_tit, apptit));
        desc.setText(getString(R.string.step42_desc));

        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        next.setVisibility(View.GONE);

        lang_layout_1.setOnClickListener(this);
        lang_layout_2.setOnClickListener(this);
        lang_layout_3.setOnClickListener(this);
        lang_layout_4.setOnClickListener(this);

        kb1.setOnClickListener(this);
        kb1_2.setOnClickListener(this);
        kb2.setOnClickListener(this);
        kb3.setOnClickListener(this);
        kb4.setOnClickListener(this);
        kb5.setOnClickListener(this);
        kb6.setOnClickListener(this);
        kb7.setOnClickListener(this);
        kb8.setOnClickListener(this);
        kb9.setOnClickListener(this);
        kb10.setOnClickListener(this);
        kb11.setOnClickListener(this);

        // 번역 관련 옵션 표시
        getTransSetting();
        // Each call builds one spinner and preselects the code read just above. It uses
        // LanguageListString, or fetches the list first when the cache is empty.
        selectLanguage(mTransSrc, R.id.step42_spinner_select0);
        selectLanguage(mTransTar, R.id.step42_spinner_select1);
        selectLanguage(mCopyTransSrc, R.id.step42_spinner_select2);
        selectLanguage(mCopyTransTar, R.id.step42_spinner_select3);
        // Stored option values index the arrays directly, with no range check; for example,
        // TransCopyTran 2 highlights step42_type1.
        selectItem(step42LoadSet1, step42LoadSet1[mTransCopyTran], false);
        selectItem(step42LoadSet2, step42LoadSet2[mTransAutoSend], false);
        selectItem(step42LoadSet3, step42LoadSet3[mTransType], false);
        selectItem(step42LoadSet5, step42LoadSet5[mTransEngine], false);

        // Set only after the highlights are applied, and the spinner listeners write to
        // preferences only while it is true. Nothing in this class sets it back to false, so later
        // spinner callbacks on any visit keep saving.
        isTransSave = true;

        exitCode = 1; // 서브 메뉴
    }


    /**
     * 번역언어 스피너 세팅(Set view)
     *
     * @param languages_code
     * @param spinnerID      값을 세팅할 스피너의 실제 ID R.id.xxx
     */
    private void initSpinnerAdapter(String defvalue, String languages_code, final int spinnerID) {
        // Parses languages_code into parallel code and description lists. Entries are split on '|'
        // and each entry on ':'. The code auto is skipped for both target spinners, select1 and
        // select3. Example: "auto:Detect|en:English|ko:Korean" for select1 with defvalue ko gives
        // code [en, ko], descript [English, Korean] and selectedval Korean. Each entry must
        // contain ':' because com[1] is read, and an empty list string returns without touching
        // the spinner.
        final ArrayList<String> code = new ArrayList<String>();
        final ArrayList<String> descript = new ArrayList<String>();
        String selectedval = "";

        if (TextUtils.isEmpty(languages_code)) {
            return;
        }

        String[] comm = languages_code.split("\\|");
        int idx = 0;

        for (int i = 0; i < comm.length; i++) {

            String[] com = comm[i].split(":");

            if (com.length > 0) {
                //도착 언어에서는 자동 감지 제외
                if("auto".equals(com[0]) && (spinnerID == R.id.step42_spinner_select1 || spinnerID == R.id.step42_spinner_select3)){
                    continue;
                }
                // idx grows only for entries that are kept, so list positions stay equal to
                // spinner positions even after auto is skipped.
                descript.add(idx, com[1]);
                code.add(idx, com[0]);
                if (com[0].equals(defvalue)) {
                    selectedval = com[1];
                }
                idx++;
            }
        }


        try {
            String[] descr = new String[descript.size()];
            descr = descript.toArray(descr);
            // The adapter gets only the descriptions. The codes stay in the captured code list,
            // and the listener matches them by position.
            SpinnerAdapter ab = new SpinnerAdapter(CKMain.this, android.R.layout.simple_spinner_item, descr, 15, -1);

            Spinner spin1 = (Spinner) findViewById(spinnerID);

            spin1.setAdapter(ab);

            spin1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
                    myLog.d(TAG, "code.size()=" + code.size() + ", position=" + position);

                    // A selection is saved only when its position lies inside the code list and
                    // isTransSave is set. Each spinner writes its code and its description under a
                    // pair of keys. For example, choosing Korean on select1 sets mTransTar=ko and
                    // stores TransTar=ko and TransTarText=Korean.
                    if (code.size() > position && isTransSave) {
                        myLog.d(TAG, "code.get(position)==(" + code.get(position) + ")");

                        // 출발언어 클릭에 대한 처리
                        if (spinnerID == R.id.step42_spinner_select0) {

                            mTransSrc = code.get(position);
                            Common.saveSharedPreferences("TransSrc", true, mTransSrc, mContext);
                            Common.saveSharedPreferences("TransSrcText", true, descript.get(position), mContext);
                        }
                        // 도착언어 클릭에 대한 처리
                        else if (spinnerID == R.id.step42_spinner_select1) {
                            mTransTar = code.get(position);
                            Common.saveSharedPreferences("TransTar", true, mTransTar, mContext);
                            Common.saveSharedPreferences("TransTarText", true, descript.get(position), mContext);
                        }
                        // 복사출발언어 클릭에 대한 처리
                        else if (spinnerID == R.id.step42_spinner_select2) {
                            mCopyTransSrc = code.get(position);
                            Common.saveSharedPreferences("CopyTransSrc", true, mCopyTransSrc, mContext);
                            Common.saveSharedPreferences("CopyTransSrcText", true, descript.get(position), mContext);
                        }
                        // 복사도착언어 클릭에 대한 처리
                        else if (spinnerID == R.id.step42_spinner_select3) {
                            mCopyTransTar = code.get(position);
                            Common.saveSharedPreferences("CopyTransTar", true, mCopyTransTar, mContext);
                            Common.saveSharedPreferences("CopyTransTarText", true, descript.get(position), mContext);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> av) {
                }
            });

            ab.notifyDataSetChanged();
            // The default is selected by its description. When no code matched defvalue,
            // selectedval stays empty and the adapter's lookup of that empty text decides the
            // position.
            spin1.setSelection(ab.getPosition(selectedval));

        } catch (Exception e) {
            // Exceptions while building the adapter or wiring the spinner, such as a spinner id
            // missing from the layout, are printed and the spinner is left as it was.
            e.printStackTrace();
        }

    }


    /**
     * Spinner 생성
     *
     * @param defvalue  기본으로 선택할 값(code 값)
     * @param spinnerID 스피너 컴포넌트 ID (R.id.xxxx)
     */
    private void selectLanguage(final String defvalue, final int spinnerID) {
        // The handler reads the list string from the message's "result" bundle entry and calls
        // initSpinnerAdapter 100 ms later on the main looper.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                String resultData = msg.getData().getString("result");

                class checkResultData implements Runnable {
                    @Override
                    public void run() {
                        initSpinnerAdapter(defvalue, resultData, spinnerID);
                    }
                }
                Handler mHandler = new Handler(mContext.getMainLooper());
                // Wrapping the Runnable in a Thread does not start a thread: the Handler calls its
                // run() on the main looper, which view updates need. The fetched list is not
                // stored into LanguageListString here, so with an empty cache each of menu42's
                // four calls makes its own request.
                mHandler.postDelayed(new Thread(new checkResultData()), 100);
            }
        };

        if (TextUtils.isEmpty(LanguageListString)) {
            translate.runTask(mContext, "", Translate.TRANSLATE_GETLANG, handler);
        } else {
            initSpinnerAdapter(defvalue, LanguageListString, spinnerID);
        }
    }


    private void setLanguageListString(String languageListString) {
        this.LanguageListString = languageListString;
    }


    /**
     * Entry to translation settings. It always fetches the language list, caches it and then
     * builds the screen with menu42, so all four spinners in that pass use the cache
     * synchronously. selectItem calls it again after an engine change, so the list is fetched
     * again and the screen rebuilt.
     */
    private void initLanguage() {
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                setLanguageListString(msg.getData().getString("result"));
                menu42();
            }
        };
        translate.runTask(mContext, "", Translate.TRANSLATE_GETLANG, handler);
    }


    /**
     * 화면 구성 : 키보드 효과 설정
     */
    private void menu04() {
        // Keyboard effect screen with four groups of three options: effect, effect 2, key size and
        // add button.
        setContentView(R.layout.guide_step32);
        TextView tit = (TextView) findViewById(R.id.guide_step32_tit);
        TextView desc = (TextView) findViewById(R.id.guide_step32);
        ImageButton next = (ImageButton) findViewById(R.id.step32_next);
        LinearLayout back = (LinearLayout) findViewById(R.id.step32_backbtn);
        LinearLayout kb1 = (LinearLayout) findViewById(R.id.step32_type0);
        LinearLayout kb2 = (LinearLayout) findViewById(R.id.step32_type1);
        LinearLayout kb3 = (LinearLayout) findViewById(R.id.step32_type2);
        LinearLayout kb4 = (LinearLayout) findViewById(R.id.step32_type3);
        LinearLayout kb5 = (LinearLayout) findViewById(R.id.step32_type4);
        LinearLayout kb6 = (LinearLayout) findViewById(R.id.step32_type5);
        LinearLayout kb7 = (LinearLayout) findViewById(R.id.step32_type6);
        LinearLayout kb8 = (LinearLayout) findViewById(R.id.step32_type7);
        LinearLayout kb9 = (LinearLayout) findViewById(R.id.step32_type8);
        LinearLayout kb10 = (LinearLayout) findViewById(R.id.step32_type9);
        LinearLayout kb11 = (LinearLayout) findViewById(R.id.step32_type10);
        LinearLayout kb12 = (LinearLayout) findViewById(R.id.step32_type11);

        tit.setText(getString(R.string.step32_tit, apptit));
        desc.setText(getString(R.string.step32));

        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        next.setVisibility(View.GONE);

        kb1.setOnClickListener(this);
        kb2.setOnClickListener(this);
        kb3.setOnClickListener(this);
        kb4.setOnClickListener(this);
        kb5.setOnClickListener(this);
        kb6.setOnClickListener(this);
        kb7.setOnClickListener(this);
        kb8.setOnClickListener(this);
        kb9.setOnClickListener(this);
        kb10.setOnClickListener(this);
        kb11.setOnClickListener(this);
        kb12.setOnClickListener(this);

        // 키보드 설정 값에서 설정 값을 읽어서 현재 선택되어 있음을 표시한다.
        keyboardSetting.updateSettings();
        // Each stored value from 0 to 2 indexes its array; for example, key size 1 highlights
        // step32_type7. Values out of range skip the highlight for that group.
        mKeyEffect = keyboardSetting.getKeyEffect(getString(R.string.key_effect));
        if (mKeyEffect >= 0 && mKeyEffect < 3) {
            selectItem(step32LoadSet, step32LoadSet[mKeyEffect], false);
        }

        mKeyEffect2 = keyboardSetting.getKeyEffect2(getString(R.string.key_effect2));
        if (mKeyEffect2 >= 0 && mKeyEffect2 < 3) {
            selectItem(step32LoadSet2, step32LoadSet2[mKeyEffect2], false);
        }

        mKeySize = keyboardSetting.getKeySize(getString(R.string.key_keysize));
        if (mKeySize >= 0 && mKeySize < 3) {
            selectItem(step32LoadSet3, step32LoadSet3[mKeySize], false);
        }

        mAddButton = keyboardSetting.getAddButton(getString(R.string.key_addbutton));
        if (mAddButton >= 0 && mAddButton < 3) {
            selectItem(step32LoadSet4, step32LoadSet4[mAddButton], false);
        }

        // ScrollView 하단 여백 확보
        ScrollView scroll = (ScrollView) findViewById(R.id.guide_step32_scroll);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scroll.getLayoutParams();
        // 30 dp bottom margin for the scrolling content. As in menu02, this needs a RelativeLayout
        // parent.
        params.bottomMargin = (int) Common.convertDpToPixel(mContext, 30);
        scroll.setLayoutParams(params);

        exitCode = 1; // 서브 메뉴
    }

    /**
     * 화면 구성 : 테마 설정
     */
    private void menu06() {
        // Theme screen with fourteen skin rows. Tapping one saves it and, through selectItem,
        // redraws the main menu shortly after.
        setContentView(R.layout.guide_step35);
        TextView tit = (TextView) findViewById(R.id.guide_step35_tit);
        TextView desc = (TextView) findViewById(R.id.guide_step35);
        ImageButton next = (ImageButton) findViewById(R.id.step35_next);
        LinearLayout back = (LinearLayout) findViewById(R.id.step35_backbtn);
        LinearLayout kb1 = (LinearLayout) findViewById(R.id.step35_type0);
        LinearLayout kb2 = (LinearLayout) findViewById(R.id.step35_type1);
        LinearLayout kb3 = (LinearLayout) findViewById(R.id.step35_type2);
        LinearLayout kb4 = (LinearLayout) findViewById(R.id.step35_type3);
        LinearLayout kb5 = (LinearLayout) findViewById(R.id.step35_type4);
        LinearLayout kb6 = (LinearLayout) findViewById(R.id.step35_type5);
        LinearLayout kb7 = (LinearLayout) findViewById(R.id.step35_type6);
        LinearLayout kb8 = (LinearLayout) findViewById(R.id.step35_type7);
        LinearLayout kb9 = (LinearLayout) findViewById(R.id.step35_type8);
        LinearLayout kb10 = (LinearLayout) findViewById(R.id.step35_type9);
        LinearLayout kb11 = (LinearLayout) findViewById(R.id.step35_type10);
        LinearLayout kb12 = (LinearLayout) findViewById(R.id.step35_type11);
        LinearLayout kb13 = (LinearLayout) findViewById(R.id.step35_type12);
        LinearLayout kb14 = (LinearLayout) findViewById(R.id.step35_type13);

        tit.setText(getString(R.string.step35_tit, apptit));
        desc.setText(getString(R.string.step35));

        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        next.setVisibility(View.GONE);


        kb1.setOnClickListener(this);
        kb2.setOnClickListener(this);
        kb3.setOnClickListener(this);
        kb4.setOnClickListener(this);
        kb5.setOnClickListener(this);
        kb6.setOnClickListener(this);
        kb7.setOnClickListener(this);
        kb8.setOnClickListener(this);
        kb9.setOnClickListener(this);
        kb10.setOnClickListener(this);
        kb11.setOnClickListener(this);
        kb12.setOnClickListener(this);
        kb13.setOnClickListener(this);
        kb14.setOnClickListener(this);

        // 키보드 설정 값에서 설정 값을 읽어서 현재 선택되어 있음을 표시한다.
        keyboardSetting.updateSettings();
        // The stored skin number equals the row index, for example skin 10 highlights
        // step35_type10. The range check uses step35LoadSet.length, so adding a row only needs the
        // array extended.
        mKeySkin = keyboardSetting.getKeySkin(getString(R.string.key_keyskin));
        if (mKeySkin >= 0 && mKeySkin < step35LoadSet.length) {
            selectItem(step35LoadSet, step35LoadSet[mKeySkin], false);
        }

        exitCode = 1; // 서브 메뉴
    }

    /**
     * 화면 구성 : 업데이트 내역
     */
    private void menu07() {
        // Opens the notice board for update notes with request code 1111. No layout is swapped, so
        // exitCode stays unchanged.
        Intent intent = new Intent(this, BoardNotice.class);
        intent.putExtra("idx", "translate_notice");
        startActivityForResult(intent, 1111);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both the request and the result code must be 1111 for this activity to finish. Any other
        // result, including a cancel, keeps it open.
        if (requestCode == 1111 && resultCode == 1111) {
            ((Activity) mContext).finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 입력 설정 한글자판 항목 선택 처리
     */
    int[] step31LoadSet = {
            R.id.step31_type1,
            R.id.step31_type0,
            R.id.step31_type0,
            R.id.step31_type2,
            R.id.step31_type4,
            R.id.step31_type5
    };
    /**
     * The index is the stored language type: 0, 1 and 2 map to type10, type11 and type12, matching
     * what selectItem saves for those rows.
     */
    int[] step31LoadLangSet = {
            R.id.step31_type10,  // 0.영문판
            R.id.step31_type11,  // 1.국제용
            R.id.step31_type12   // 2.모두
    };

    /**
     * 입력 설정 1,2,3 항목 선택 처리
     */
    int[] step32LoadSet = {
            R.id.step32_type0,  // 0.Slide 선택
            R.id.step32_type1,  // 1.Pop-up 선택
            R.id.step32_type2   // 2.Balloon 선택
    };

    /**
     * 입력 설정 1,2,3 항목 선택 처리
     */
    int[] step32LoadSet2 = {
            R.id.step32_type3,  // 0.ON 선택
            R.id.step32_type4,  // 1.OFF 선택
            R.id.step32_type5   // 2.미묘하게 선택
    };

    /**
     * 입력 설정 1,2,3 항목 선택 처리
     */
    int[] step32LoadSet3 = {
            R.id.step32_type6,  // 0.3x2 선택
            R.id.step32_type7,  // 4x2 선택
            R.id.step32_type8   // 5x2 선택
    };

    /**
     * 입력 설정 1,2,3 항목 선택 처리
     */
    int[] step32LoadSet4 = {
            R.id.step32_type9,  // 0.OFF 선택
            R.id.step32_type10,  // 1.펜OS 선택
            R.id.step32_type11   // 2.버튼OS 선택
    };

    /**
     * 테마 항목 선택 처리
     */
    int[] step35LoadSet = {
            R.id.step35_type0,
            R.id.step35_type1,
            R.id.step35_type2,
            R.id.step35_type3,
            R.id.step35_type4,
            R.id.step35_type5,
            R.id.step35_type6,
            R.id.step35_type7,
            R.id.step35_type8,
            R.id.step35_type9,
            R.id.step35_type10,
            R.id.step35_type11,
            R.id.step35_type12,
            R.id.step35_type13
    };

    /**
     * 번역 설정 항목 선택 처리
     */
    int[] step42LoadSet = {
            R.id.step42_spinner_select0,  // 번역할 언어 선택
            R.id.step42_spinner_select1   // 번역 받을 언어 선택
    };

    int[] step42LoadSet4 = {
            R.id.step42_spinner_select2,  // 번역할 언어 선택
            R.id.step42_spinner_select3   // 번역 받을 언어 선택
    };

    /**
     * The index is the stored TransCopyTran value. Row order differs from the id suffixes: value 1
     * is step42_type11 and value 2 is step42_type1, matching what selectItem saves.
     */
    int[] step42LoadSet1 = {
            R.id.step42_type0,  // 0. 선택안함
            R.id.step42_type11, // 1. 복사후 번역+
            R.id.step42_type1   // 2. 복사후 번역바로가기
    };

    /**
     * The index is the stored TransAutoSend value: 0 for type2 and 1 for type3.
     */
    int[] step42LoadSet2 = {
            R.id.step42_type2,  // 0. 자동 전송 OFF
            R.id.step42_type3   // 1. 자동 전송 ON
    };

    /**
     * The index is the stored TransType value: 0 for type4 and 1 for type5.
     */
    int[] step42LoadSet3 = {
            R.id.step42_type4,  // 0. 버블
            R.id.step42_type5   // 1. 문장 치환
    };

    // 번역 엔진 0~4
    int[] step42LoadSet5 = {
            R.id.step42_type10,
            R.id.step42_type6,
            R.id.step42_type7,
            R.id.step42_type8,
            R.id.step42_type9
    };

    /**
     * Highlights one row of a group and, when requre_update is true, saves the choice tied to that
     * row's id. Every non-zero id in views and view_selected must exist as a LinearLayout in the
     * current layout, so this must run after the matching setContentView; a missing id causes a
     * NullPointerException. Screen setup passes false to only show saved state, and clicks pass
     * true.
     */
    private void selectItem(int[] views, int view_selected, boolean requre_update) {

        for (int i = 0; i < views.length; i++) {
            // Zero ids are skipped. Every other row first gets the plain background, so only
            // view_selected ends up highlighted.
            if (views[i] != 0) {
                LinearLayout tmp_view = (LinearLayout) findViewById(views[i]);
                tmp_view.setBackgroundResource(R.drawable.rounded_item_bg);
            }
        }

        if (view_selected != 0) {
            LinearLayout selectVeiw = (LinearLayout) findViewById(view_selected);
            selectVeiw.setBackgroundResource(R.drawable.rounded_item_bg_ov);
        }

        boolean updateMain = false;

        // Maps the tapped row id to a key and a value. Keyboard choices go through saveSetting,
        // while translation options go straight to shared preferences. An id with no case saves
        // nothing.
        if (requre_update) {
            switch (view_selected) {
                // 입력 설정
                // S/W키보드 선택
                case R.id.step31_type0:
                    // The layout value does not follow row order: type0 saves 1, type1 saves 0,
                    // type2 saves 3, type4 saves 4 and type5 saves 5, matching step31LoadSet.
                    saveSetting(getString(R.string.key_sw_keyboard), 1);
                    break;
                case R.id.step31_type1:
                    saveSetting(getString(R.string.key_sw_keyboard), 0);
                    break;
                case R.id.step31_type2:
                    saveSetting(getString(R.string.key_sw_keyboard), 3);
                    break;
                case R.id.step31_type4:
                    saveSetting(getString(R.string.key_sw_keyboard), 4);
                    break;
                case R.id.step31_type5:
                    saveSetting(getString(R.string.key_sw_keyboard), 5);
                    break;
                // Language선택
                case R.id.step31_type10:
                    saveSetting(getString(R.string.key_lang_type), 0);
                    break;
                case R.id.step31_type11:
                    saveSetting(getString(R.string.key_lang_type), 1);
                    break;
                case R.id.step31_type12:
                    saveSetting(getString(R.string.key_lang_type), 2);
                    break;
                // 입력 설정 1
                case R.id.step32_type0:
                    saveSetting(getString(R.string.key_effect), 0);
                    break;
                case R.id.step32_type1:
                    saveSetting(getString(R.string.key_effect), 1);
                    break;
                case R.id.step32_type2:
                    saveSetting(getString(R.string.key_effect), 2);
                    break;
                // 입력 설정 2
                case R.id.step32_type3:
                    saveSetting(getString(R.string.key_effect2), 0);
                    break;
                case R.id.step32_type4:
                    saveSetting(getString(R.string.key_effect2), 1);
                    break;
                case R.id.step32_type5:
                    saveSetting(getString(R.string.key_effect2), 2);
                    break;
                // 입력 설정 3
                case R.id.step32_type6:
                    saveSetting(getString(R.string.key_keysize), 0);
                    break;
                case R.id.step32_type7:
                    saveSetting(getString(R.string.key_keysize), 1);
                    break;
                case R.id.step32_type8:
                    saveSetting(getString(R.string.key_keysize), 2);
                    break;
                // 입력 설정 3(펜OS)
                case R.id.step32_type9:
                    // The three add-button cases also call Common.setUpdateFunction(true) before
                    // saving.
                    Common.setUpdateFunction(true);
                    saveSetting(getString(R.string.key_addbutton), 0);
                    break;
                case R.id.step32_type10:
                    Common.setUpdateFunction(true);
                    saveSetting(getString(R.string.key_addbutton), 1);
                    break;
                case R.id.step32_type11:
                    Common.setUpdateFunction(true);
                    saveSetting(getString(R.string.key_addbutton), 2);
                    break;

                // 테마 설정
                case R.id.step35_type0:
                    // Theme rows update the cached skin number at once and set updateMain, so the
                    // redrawn main menu uses the new skin.
                    Common.setSkinNum(0);
                    saveSetting(getString(R.string.key_keyskin), 0);
                    updateMain = true;
                    break;
                case R.id.step35_type1:
                    Common.setSkinNum(1);
                    saveSetting(getString(R.string.key_keyskin), 1);
                    updateMain = true;
                    break;
                case R.id.step35_type2:
                    Common.setSkinNum(2);
                    saveSetting(getString(R.string.key_keyskin), 2);
                    updateMain = true;
                    break;
                case R.id.step35_type3:
                    Common.setSkinNum(3);
                    saveSetting(getString(R.string.key_keyskin), 3);
                    updateMain = true;
                    break;
                case R.id.step35_type4:
                    Common.setSkinNum(4);
                    saveSetting(getString(R.string.key_keyskin), 4);
                    updateMain = true;
                    break;
                case R.id.step35_type5:
                    Common.setSkinNum(5);
                    saveSetting(getString(R.string.key_keyskin), 5);
                    updateMain = true;
                    break;
                case R.id.step35_type6:
                    Common.setSkinNum(6);
                    saveSetting(getString(R.string.key_keyskin), 6);
                    updateMain = true;
                    break;
                case R.id.step35_type7:
                    Common.setSkinNum(7);
                    saveSetting(getString(R.string.key_keyskin), 7);
                    updateMain = true;
                    break;
                case R.id.step35_type8:
                    Common.setSkinNum(8);
                    saveSetting(getString(R.string.key_keyskin), 8);
                    updateMain = true;
                    break;
                case R.id.step35_type9:
                    Common.setSkinNum(9);
                    saveSetting(getString(R.string.key_keyskin), 9);
                    updateMain = true;
                    break;
                case R.id.step35_type10:
                    Common.setSkinNum(10);
                    saveSetting(getString(R.string.key_keyskin), 10);
                    updateMain = true;
                    break;
                case R.id.step35_type11:
                    Common.setSkinNum(11);
                    saveSetting(getString(R.string.key_keyskin), 11);
                    updateMain = true;
                    break;
                case R.id.step35_type12:
                    Common.setSkinNum(12);
                    saveSetting(getString(R.string.key_keyskin), 12);
                    updateMain = true;
                    break;
                case R.id.step35_type13:
                    Common.setSkinNum(13);
                    saveSetting(getString(R.string.key_keyskin), 13);
                    updateMain = true;
                    break;

                // 번역 설정
                case R.id.step42_type0:
                    // Translation options are written only to preferences. The matching fields
                    // change the next time getTransSetting runs, which menu42 does on every build.
                    Common.saveSharedPreferences("TransCopyTran", 0, mContext);
                    break;
                case R.id.step42_type11:
                    Common.saveSharedPreferences("TransCopyTran", 1, mContext);
                    break;
                case R.id.step42_type1:
                    Common.saveSharedPreferences("TransCopyTran", 2, mContext);
                    break;
                case R.id.step42_type2:
                    Common.saveSharedPreferences("TransAutoSend", 0, mContext);
                    break;
                case R.id.step42_type3:
                    Common.saveSharedPreferences("TransAutoSend", 1, mContext);
                    break;
                case R.id.step42_type4:
                    Common.saveSharedPreferences("TransType", 0, mContext);
                    break;
                case R.id.step42_type5:
                    Common.saveSharedPreferences("TransType", 1, mContext);
                    break;
                case R.id.step42_type10:
                    Common.saveSharedPreferences("TransEngine", 0, mContext);
                    // Comparing with mTransEngine avoids a refetch when the current engine is
                    // tapped again. On a change the field is updated first. initLanguage then
                    // fetches the list again and rebuilds this screen through menu42, which
                    // re-reads all translation settings.
                    if(mTransEngine != 0){
                        mTransEngine = 0;
                        initLanguage();
                    }
                    break;
                case R.id.step42_type6:
                    Common.saveSharedPreferences("TransEngine", 1, mContext);
                    if(mTransEngine != 1){
                        mTransEngine = 1;
                        initLanguage();
                    }
                    break;
                case R.id.step42_type7:
                    Common.saveSharedPreferences("TransEngine", 2, mContext);
                    if(mTransEngine != 2){
                        mTransEngine = 2;
                        initLanguage();
                    }
                    break;
                case R.id.step42_type8:
                    Common.saveSharedPreferences("TransEngine", 3, mContext);
                    if(mTransEngine != 3){
                        mTransEngine = 3;
                        initLanguage();
                    }
                    break;
                case R.id.step42_type9:
                    Common.saveSharedPreferences("TransEngine", 4, mContext);
                    if(mTransEngine != 4){
                        mTransEngine = 4;
                        initLanguage();
                    }
                    break;
            }
        }

        // After a theme change the highlighted row stays visible for 300 ms, then the main menu is
        // rebuilt through a WeakRefHandler created on this activity.
        if (updateMain) { //단순 메뉴 표시 일 때는 화면 리로드 하지 않음
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mainmenu();
                }
            };

            // 선택 화면 보여주고 메뉴 이동
            new WeakRefHandler(this).postDelayed(runnable, 300);
        }
    }


    private void saveSetting(String menu, int value) {

        // Every keyboard selection in selectItem goes through here, so each one both stores its
        // value in the keyboard configuration and raises the restart flag.
        myLog.d(TAG, "saveSetting: settingItem=" + menu + ", settingValue=" + value);

        keyboardSetting.setConfigureData(menu, value);

        // 키보드에 설정 작업이 추가되면 키보드 재시작을 위한 플레그값을 설정한다.
        Common.setRequreRestart(true);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // exitCode counts screen depth: 0 on the main menu and 1 after any menuNN sub-screen. Only
        // back presses on a sub-screen are consumed here.
        boolean runSuper = true;
        myLog.d(TAG, "onKeyDown: event.getRepeatCount()=" + event.getRepeatCount() + ", exitCode=" + exitCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A first back press, with repeat count 0, on a sub-screen lowers exitCode to 0,
            // redraws the main menu and returns true. Example: in theme settings, exitCode 1 goes
            // to 0 and the main menu returns, and the next back press falls through to super,
            // which closes the activity. Held-key repeats and other keys also go to super.
            if (event.getRepeatCount() == 0 && exitCode > 0) {
                exitCode--;
                if (exitCode == 0) {
                    mainmenu(); // 메인
                }
                runSuper = false;
            }
        }
        if (runSuper) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }


    /**
     * Required by WeakRefHandler.IOnHandlerMessage. Messages delivered here are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
    }


    /**
     * 클릭 이벤트 처리
     */
    @Override
    public void onClick(View v) {
        // Single dispatcher for the main menu, every sub-screen's back button and each option row.
        // Row clicks call selectItem with their group's ids and true, so the group is highlighted
        // again and the choice is saved.
        switch (v.getId()) {
            case R.id.luckey_title: // 튜토리얼
                // The title image opens the tutorial with no step extra, unlike the usage guide
                // entry, which passes step 0.
                Intent intent0 = new Intent(this, TutorialActivity.class);
                intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent0);
                break;
            case R.id.menu01: // 번역 설정
                // The translation button fetches the language list first; the screen appears only
                // when the reply arrives.
                initLanguage();
                break;
            case R.id.menu09: // 포인트 구매
                menu01();
                break;
            case R.id.menu02: // 사용 가이드
                Intent intent2 = new Intent(this, TutorialActivity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.putExtra("step", 0);
                startActivity(intent2);
                break;
            case R.id.menu03: // 설정3 1.입력 설정
                menu03();
                break;
            case R.id.menu04: // 키보드 효과 설정
                menu04();
                break;
            case R.id.menu06: // 설정3 4.테마 설정
                menu06();
                break;
            case R.id.menu07: // 업데이트 내역
                menu07();
                break;
            case R.id.menu10: //확인창 없이 app 바로 종료
                // Goes through the overridden finish(), which also releases the translator and
                // raises the restart flag.
                finish();
                break;

            case R.id.pointbook_view_btn:
                openPointbook();
                break;

            case R.id.step41_backbtn:
            case R.id.step34_backbtn:
            case R.id.step31_backbtn:
            case R.id.step32_backbtn:
            case R.id.step35_backbtn:
            case R.id.step42_backbtn:
                // On-screen back buttons reset exitCode directly and redraw the main menu, which
                // gives the same result as the back key.
                exitCode = 0;
                mainmenu();
                break;

            // 설정1 - 키보드 선택
            case R.id.step31_type0:
            case R.id.step31_type1:
            case R.id.step31_type2:
            case R.id.step31_type4:
            case R.id.step31_type5:
                // selectItem highlights by id and saves through its switch, so only the tapped id
                // and the group's members matter, not their order here.
                selectItem(new int[]{
                        R.id.step31_type0, R.id.step31_type1, R.id.step31_type2,
                        R.id.step31_type4, R.id.step31_type5
                }, v.getId(), true);

                break;

            // 설정1 - Language 선택
            case R.id.step31_type10:
            case R.id.step31_type11:
            case R.id.step31_type12:
                selectItem(new int[]{
                        R.id.step31_type10, R.id.step31_type11, R.id.step31_type12
                }, v.getId(), true);
                break;

            // 설정2 - 입력 설정1
            case R.id.step32_type0:
            case R.id.step32_type1:
            case R.id.step32_type2:
                selectItem(new int[]{
                        R.id.step32_type0, R.id.step32_type1, R.id.step32_type2
                }, v.getId(), true);
                break;

            // 설정2 - 입력 설정2
            case R.id.step32_type3:
            case R.id.step32_type4:
            case R.id.step32_type5:
                selectItem(new int[]{
                        R.id.step32_type3, R.id.step32_type4, R.id.step32_type5
                }, v.getId(), true);
                break;

            // 설정2 - 입력 설정3
            case R.id.step32_type6:
            case R.id.step32_type7:
            case R.id.step32_type8:
                selectItem(new int[]{
                        R.id.step32_type6, R.id.step32_type7, R.id.step32_type8
                }, v.getId(), true);
                break;

            // 설정2 - 입력 설정3(펜OS)
            case R.id.step32_type9:
            case R.id.step32_type10:
            case R.id.step32_type11:
                selectItem(new int[]{
                        R.id.step32_type9, R.id.step32_type10, R.id.step32_type11
                }, v.getId(), true);
                break;

            // 설정2 - 테마 설정
            case R.id.step35_type0:
            case R.id.step35_type1:
            case R.id.step35_type2:
            case R.id.step35_type3:
            case R.id.step35_type4:
            case R.id.step35_type5:
            case R.id.step35_type6:
            case R.id.step35_type7:
            case R.id.step35_type8:
            case R.id.step35_type9:
            case R.id.step35_type10:
            case R.id.step35_type11:
            case R.id.step35_type12:
            case R.id.step35_type13:
                selectItem(new int[]{
                        R.id.step35_type0, R.id.step35_type1, R.id.step35_type2,
                        R.id.step35_type3, R.id.step35_type4, R.id.step35_type5, R.id.step35_type6,
                        R.id.step35_type7, R.id.step35_type8, R.id.step35_type9,
                        R.id.step35_type10, R.id.step35_type11, R.id.step35_type12, R.id.step35_type13
                }, v.getId(), true);
                break;

            // 설정4 - 번역 설정1
            case R.id.step42_type0:
            case R.id.step42_type1:
            case R.id.step42_type11:
                // The array follows value order 0, 1, 2 (type0, type11, type1), even though the
                // case labels list them differently.
                selectItem(new int[]{
                        R.id.step42_type0, R.id.step42_type11, R.id.step42_type1
                }, v.getId(), true);
                break;

            // 설정4 - 번역 설정2
            case R.id.step42_type10:
            case R.id.step42_type6:
            case R.id.step42_type7:
            case R.id.step42_type8:
            case R.id.step42_type9:
                // Engine rows: selectItem also fetches the language list again when the engine
                // actually changes.
                selectItem(new int[]{
                        R.id.step42_type10, R.id.step42_type6, R.id.step42_type7,
                        R.id.step42_type8, R.id.step42_type9
                }, v.getId(), true);
                break;

            // 설정4 - 번역 설정3
            case R.id.step42_type2:
            case R.id.step42_type3:
                selectItem(new int[]{
                        R.id.step42_type2, R.id.step42_type3
                }, v.getId(), true);
                break;

            // 설정4 - 번역 설정4
            case R.id.step42_type4:
            case R.id.step42_type5:
                selectItem(new int[]{
                        R.id.step42_type4, R.id.step42_type5
                }, v.getId(), true);
                break;

        }
    }

    /**
     * One-button dialog that only dismisses. The two-argument version below can also finish the
     * activity.
     */
    private void alert(String msg) {
        final CustomAlertDialog myDialog = new CustomAlertDialog(this);
        myDialog.setCustomAlertDialog(
                msg,
                new String[]{mContext.getResources().getString(R.string.btn_ok)},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                    }
                });
        myDialog.show();
    }

    /**
     * When isfinish is true, pressing OK dismisses the dialog and then calls finish(), so the
     * translator is released as well.
     */
    private void alert(String msg, final boolean isfinish) {
        final CustomAlertDialog myDialog = new CustomAlertDialog(this);
        myDialog.setCustomAlertDialog(
                msg,
                new String[]{mContext.getResources().getString(R.string.btn_ok)},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();

                        if (isfinish) {
                            finish();
                        }
                    }
                });
        myDialog.show();
    }


    /**
     * 한국 즉 ko 코드인 경우에만 true, 한국 외 지역에서는 false
     *
     * @return
     */
    public boolean isEnableMenu() {
        // Tests whether the lower-cased device language code is a substring of "ko". "ko" and "KO"
        // return true, and so do "k" and "o"; "en" and "kor" return false. An empty or null code
        // returns false.
        String lang = Common.getLanguageCode(mContext);
        if (!TextUtils.isEmpty(lang) && "ko".contains(lang.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void finish() {
        // Releases the translator once, in the order clearTask, free, then null, so a later call
        // skips it. The restart flag is raised on every finish, whether or not a setting changed,
        // before the Activity finishes.
        if (translate != null) {
            translate.clearTask();
            translate.free();
            translate = null;
        }
        Common.setRequreRestart(true);
        super.finish();
    }
}
