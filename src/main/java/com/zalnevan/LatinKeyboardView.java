/*
 * Draws a soft keyboard on top of the stock KeyboardView rendering, painting each key's label, its
 * long-press hint characters, icon overlays and a pre-rendered function-row layer. Skin-dependent
 * paints, sizes and icon drawables are set by loadViewStatus, which runs at construction, on every
 * layout change, and from onDraw when the skin, function icons, shift or caps-lock state changed
 * since the previous frame. onDraw then calls mDraw, which walks the keyboard's keys using the
 * per-layout label helpers, setIconDrawable and setMoreIconDrawable, and finally draws one
 * FunctionRow bitmap chosen from SoftKeyboard.mKeyCode. The skin number, shift and caps snapshots
 * and the context are static, so every instance shares them.
 */
package com.zalnevan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.zalnevan.setting.Settings;
import com.zalnevan.widget.myLog;

import java.util.Iterator;
import java.util.List;

public class LatinKeyboardView extends KeyboardView {

    // log tag
    final String TAG = "LatinKeyboardView";

    /**
     * Icon drawables held in parallel with Common.SearchIconsCode: slot c is loaded in
     * loadViewStatus only when a key of the current keyboard has code SearchIconsCode[c]. The
     * array is not cleared between loads, so a slot keeps whatever was loaded earlier.
     */
    Drawable[] GDR;
    /**
     * Optional background drawables parallel to GDR, loaded only when SearchIconsDrawableBG[c] is
     * nonzero and the skin number is above 0.
     */
    Drawable[] GDRBG;
    /**
     * Loaded in onMeasure and null before it; setIconDrawable draws it behind the -999 key's icon
     * on skin 9 when no background drawable is given.
     */
    Drawable samsung_4row_bg = null;

    // icon for the search-method key, loaded from settings
    Drawable SearchMethodIcon = null;

    float bfontSize = 22.0f;
    float fontSize = 11.0f;

    /**
     * Main label text size in pixels, read from Common.bfontsize for the current skin; init
     * derives xpadding and ypadding from it.
     */
    float bpaint_dp = 0.0f;
    /**
     * Hint text size in pixels, read from Common.sfontsize; sym_x and sym_y are fractions of it.
     */
    float paint_dp = 0.0f;

    /**
     * skin setting
     */
    Paint bpaint = new Paint();
    /**
     * Monospace paint for the popup hint characters; its colour is entry 11 of the skin row, while
     * labels use entry 2.
     */
    Paint paint = new Paint();
    /**
     * Fills the rectangle behind icon keys; its colour is entry 0 of the skin's KeyButtonSkinBG
     * row.
     */
    Paint bgpaint = new Paint();
    Paint transPaint = new Paint();
    /**
     * Anti-aliased paint for the ellipsized translation texts drawn into the function-row bitmaps.
     */
    TextPaint textPaint = new TextPaint();

    /**
     * Layout adjust setting
     */
    float ypadding, ypadding_modify, ypadding_m2;
    /**
     * Extra vertical shift in pixels, taken from Common.specYpadding, added to hint text, to the
     * main label of keys that have a hint, and to the long-press indicator icons.
     */
    int paddingY = 0;

    /**
     * Recomputed for every labelled key in mDraw as half the label's measured width; init only
     * seeds it.
     */
    float xpadding;

    /**
     * Horizontal unit for placing hint text (paint_dp / 3); for example paint_dp = 30 px gives
     * sym_x = 10 and sym_y = 20.
     */
    float sym_x;
    float sym_y;
    /**
     * Vertical key gap from resources, set in onMeasure; setIconDrawable pushes function-row icons
     * down by it.
     */
    float vgap;

    int mKeySize;
    /**
     * Index into every per-skin table in Common; loadViewStatus clamps it to 0 ..
     * KeyButtonSkinBG.length - 1, so a bad stored value falls back to skin 0.
     */
    static int KeyBackgroundSkinNum;
    /**
     * Shift and caps-lock states seen by the previous onDraw; a mismatch with the current state
     * triggers a reload.
     */
    static boolean bisSHIFT;
    /**
     * Set from isShifted() at the start of every onDraw and read by mDraw to decide uppercasing.
     */
    static boolean isSHIFT;
    static boolean bCapsLock;

    /**
     * Number-row setting read through CatchKeyType on each load.
     */
    int mAddNumbers;        // extra-number row
    /**
     * Which replacement goes on the key right of the space bar; clamped to 0..2, and 0 leaves the
     * key untouched.
     */
    int mAddButton;         // extra-button
    /**
     * Key effect setting clamped to 0..2; only 0 turns on Common's preview flag.
     */
    int mKeyEffect2;

    /**
     * Code sent to the action listener from onLongPress, with either null or the pressed key's
     * codes.
     */
    static final int KEYCODE_OPTIONS = -100;
    /**
     * Static, so it holds the context of the most recently constructed instance for all of them.
     */
    static Context mContext;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * Registers the layout listener, loads the view state once, then sets the paints and padding
     * values from the stored skin. loadViewStatus sets bpaint, paint and bgpaint as well, and this
     * method sets them again for the same skin, adding transPaint, textPaint and the padding
     * fields that loadViewStatus does not touch.
     */
    void init() {
        myLog.d(TAG, "*** init onLayoutChange!~");
        // Every layout change rebuilds the whole view state, including the function-row bitmaps,
        // so sizes measured in onMeasure reach getFunctionRow on the next layout pass.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                myLog.d(TAG, " -- onLayoutChange!~");

                loadViewStatus(true, true, true, true);
                Common.setResetKeyPosition(false);
            }
        });

        // displayWidth and displayHeight are still 0 here, so the function-row bitmaps built now
        // use getFunctionRow's 720 x 400 fallback size.
        loadViewStatus(true, true, true, true);

        Settings mPref = new Settings(mContext);

        // font size
        int skinNum = mPref.getKeySkin(mContext.getResources().getString(R.string.key_keyskin));
        // Out-of-range skin numbers fall back to 0 so the per-skin table lookups below stay in
        // bounds.
        if (skinNum < 0 || skinNum >= Common.KeyButtonSkinBG.length) {
            skinNum = 0;
        }

        bpaint_dp = Common.convertDpToPixel(mContext, Common.bfontsize[skinNum]);   // dp -> pixel
        paint_dp = Common.convertDpToPixel(mContext, Common.sfontsize[skinNum]);    // dp -> pixel
        float transFontSize = Common.convertDpToPixel(mContext, Common.tfontsize[skinNum]);

        // Label padding is a third of the label text size; for example bpaint_dp = 60 px gives
        // xpadding = ypadding = 20 px.
        xpadding = bpaint_dp / 3.0f;
        ypadding = bpaint_dp / 3.0f;
        ypadding_modify = 0.0f;
        // Fixed 5 dp lift used to separate the hint line from the main label.
        ypadding_m2 = Common.convertDpToPixel(mContext, 5.0f);

        sym_x = paint_dp / 3.0f;
        sym_y = paint_dp / 1.5f;

        // y offset for popup label
        paddingY = (int) Common.convertDpToPixel(mContext, Common.specYpadding[skinNum]);

        bpaint.setTypeface(Typeface.SANS_SERIF);
        bpaint.setTextSize((int) bpaint_dp);
        bpaint.setTextAlign(Paint.Align.CENTER);
        bpaint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[skinNum][2]));

        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize((int) paint_dp);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[skinNum][11]));

        transPaint.setTypeface(Typeface.SANS_SERIF);
        transPaint.setTextSize((int) transFontSize);
        transPaint.setTextAlign(Paint.Align.CENTER);
        transPaint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[skinNum][2]));

        textPaint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[skinNum][2]));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize((int) transFontSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLinearText(true);

        bgpaint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[skinNum][0]));

        // Sized to Common.SearchIconsCode so that icon index c lines up with SearchIconsCode[c] in
        // loadViewStatus and mDraw.
        GDR = new Drawable[Common.SearchIconsCode.length];
        GDRBG = new Drawable[Common.SearchIconsCode.length];

        // preset for functionIcon
        Common.getFunctionIcons(mContext);

        setDrawingCacheEnabled(true);

        if (isInEditMode()) {
            return;
        }
    }


    /**
     * Sets bounds centred on the origin from the intrinsic size, so the caller must translate the
     * canvas to the desired centre. For example, 48 x 32 gives (-24, -16, 24, 16), and an odd
     * width of 47 gives -23..23 because integer division truncates toward zero. It returns the
     * same drawable for chaining.
     */
    public static Drawable boundCenter(Drawable drawable) {
        // calculate left, top, right, bottom to center drawn image
        drawable.setBounds(
                drawable.getIntrinsicWidth() / -2,
                drawable.getIntrinsicHeight() / -2,
                drawable.getIntrinsicWidth() / 2,
                drawable.getIntrinsicHeight() / 2
        );
        return drawable;
    }

    @Override
    protected void onFinishInflate() {
        myLog.w(TAG, "onFinishInflate() test");
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.setClickable(true);
        myLog.w(TAG, "onSizeChanged test (" + w + "," + h + "," + oldw + "," + oldh + ")");
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        displayWidth = MeasureSpec.getSize(widthMeasureSpec);
        displayHeight = this.getKeyboard().getHeight();

        vgap = mContext.getResources().getDimension(R.dimen.key_vertical_gap);  // fixed value from dimen

        // create samsung_4row_bg
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            samsung_4row_bg =  mContext.getResources().getDrawable(R.drawable.samsung_4row_btn_bg, null);
        }
        else {
            samsung_4row_bg =  mContext.getResources().getDrawable(R.drawable.samsung_4row_btn_bg);
        }

        setDrawingCacheEnabled(true);

        invalidateAllKeys();    // redraw all keys
    }

    /**
     * Rebuilds everything that depends on settings and the current keyboard: key-type flags, skin
     * number, function-row bitmaps, the add-button key, the skin preset, the search-method icon,
     * preloaded icon drawables and the paint sizes and colours. Of the four flags, only isFUNC
     * changes what runs.
     */
    private void loadViewStatus(boolean isSKIN, boolean isFUNC, boolean isSHT, boolean isCAP) {
        myLog.d(TAG, "-- loadViewStatus --");

        // Key-type flags must be regenerated first, because the add-button check, the skin preset
        // and the log below all read them.
        CatchKeyType.genKeyTypes(this.getKeyboard());
        Settings mPref = new Settings(mContext);

        // =================
        // ** force setting
        KeyBackgroundSkinNum = 0;
        // =================

        KeyBackgroundSkinNum = mPref.getKeySkin( mContext.getResources().getString(R.string.key_keyskin) );
        if(KeyBackgroundSkinNum < 0 || (KeyBackgroundSkinNum >= Common.KeyButtonSkinBG.length)) {
            KeyBackgroundSkinNum = 0;
        }
        // Publishes the clamped skin number so Common.isChangeSkin can compare against it on later
        // frames.
        Common.setSkinNum(KeyBackgroundSkinNum);

        // The function icon list is refetched only when requested; otherwise the list loaded
        // earlier is reused.
        if(isFUNC) {
            Common.getFunctionIcons(mContext);
        }

        // One full-size layer per highlight position: entry 0 raises no icon, and entry i raises
        // the icon whose item index is i - 1 (see iconposY in getFunctionRow). The loop fills
        // entries 0 through FunctionIcon.size().
        FunctionRow = new Bitmap[11];
        for(int i = 0; i <= Common.FunctionIcon.size(); i++) {
            FunctionRow[i] = getFunctionRow(i);
        }

        myLog.d(TAG, "init - KeyBackgroundSkinNum = " + KeyBackgroundSkinNum);

        mKeyEffect2 = mPref.getKeyEffect2( mContext.getResources().getString(R.string.key_effect2) );
        if(mKeyEffect2 < 0 || mKeyEffect2 > 2) {
            mKeyEffect2 = 0;
        }

        // Passed to the skin preset below.
        int mKeySW = mPref.getHanKeyboard( mContext.getResources().getString(R.string.key_sw_keyboard) );

        // right side button of space-bar setting value
        mAddButton = mPref.getAddButton(mContext.getResources().getString(R.string.key_addbutton));
        if(mAddButton < 0 || mAddButton > 2) {
            mAddButton = 0;
        }

        mAddNumbers = CatchKeyType.getAddNumbersRow(mPref, mContext, 0);

        // Reset to 0.7 on every load; it drops to 0.6 only if an add-button key is replaced below,
        // and mDraw uses it as the search-method icon's size ratio.
        Common.SearchIconsRatio[0] = 0.7f;

        // The stock key preview is turned off unconditionally; Common's flag records whether
        // effect setting 0 is active.
        setPreviewEnabled(false);
        Common.setPreviewFlag(false);
        if(mKeyEffect2 == 0) {
            Common.setPreviewFlag(true);
        }

        if(this.getKeyboard() != null) {
            List<Keyboard.Key> mKeys = this.getKeyboard().getKeys();
            if(mKeys != null) {
                Keyboard.Key keyspace = null;
                // The space key found here is the last key with code 32 and stays null if there is
                // none. On the listed layouts with an add-button chosen, keys with code -998, 63
                // or 64 get the character of ADDBUTTON[mAddButton] as both label and code, so
                // afterwards they match only if that value is itself one of those three codes.
                for (Keyboard.Key mKey : mKeys) {
                    if(mKey.codes[0] == 32) {
                        keyspace = mKey;
                    }

                    if(CatchKeyType.getIsKOREAN() || CatchKeyType.getIsDANMOUM() || CatchKeyType.getIsQWERTY() || CatchKeyType.getIsRUSSIAN()) {
                        if(mAddButton != 0) {   // settings - right side of space-bar (index value)
                            if(mKey.codes[0] == -998 || mKey.codes[0] == 63 || mKey.codes[0] == 64) {   // keycode change
                                mKey.label = String.valueOf((char) Common.ADDBUTTON[mAddButton]);
                                mKey.codes[0] = Common.ADDBUTTON[mAddButton];

                                Common.SearchIconsRatio[0] = 0.6f;
                            }
                        }
                    }
                }
                // Receives the space key, which may be null, and the current special, shift and
                // number states.
                Common.getKeyboarSkinPreset(mContext, keyspace, KeyBackgroundSkinNum, mKeySW, CatchKeyType.getIsSPECIAL(), isSHIFT, CatchKeyType.getIsNUMBER());
                SearchMethodIcon = getSearchMethodIcon();

                // Preloads icons only for codes present on the current keyboard; the break stops
                // at the first matching table entry for each key.
                int vcodeSIZE = Common.SearchIconsCode.length;
                for(Keyboard.Key mKey : mKeys) {
                    for(int c = 0; c < vcodeSIZE; c++) {
                        if(Common.SearchIconsCode[c] == mKey.codes[0]) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                GDR[c] =  mContext.getResources().getDrawable(Common.SearchIconsDrawable[c], null);
                                if(Common.SearchIconsDrawableBG[c] != 0 && KeyBackgroundSkinNum > 0) {
                                    GDRBG[c] =  mContext.getResources().getDrawable(Common.SearchIconsDrawableBG[c], null);
                                }
                            }
                            else {
                                GDR[c] =  mContext.getResources().getDrawable(Common.SearchIconsDrawable[c]);
                                if(Common.SearchIconsDrawableBG[c] != 0 && KeyBackgroundSkinNum > 0) {
                                    GDRBG[c] =  mContext.getResources().getDrawable(Common.SearchIconsDrawableBG[c]);
                                }
                            }
                            break;
                        }
                    }
                }

            }
        }

        // font size
        bpaint_dp = Common.convertDpToPixel(mContext, Common.bfontsize[KeyBackgroundSkinNum]);      // dp -> pixel
        paint_dp = Common.convertDpToPixel(mContext, Common.sfontsize[KeyBackgroundSkinNum]);       // dp -> pixel

        // y offset for popup label
        paddingY = (int) Common.convertDpToPixel(mContext, Common.specYpadding[KeyBackgroundSkinNum]);

        bpaint.setTypeface(Typeface.SANS_SERIF);
        bpaint.setTextSize((int) bpaint_dp);
        bpaint.setTextAlign(Paint.Align.CENTER);
        bpaint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[KeyBackgroundSkinNum][2]));

        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize((int) paint_dp);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[KeyBackgroundSkinNum][11]));

        bgpaint.setColor(mContext.getResources().getColor(Common.KeyButtonSkinBG[KeyBackgroundSkinNum][0]));

        myLog.d(TAG, "=======================");
        myLog.d(TAG, "KEYSTATUS: isQWERTY=" + CatchKeyType.getIsQWERTY() + ", isCHEONJIIN=" + CatchKeyType.getIsCHEONJIIN() + ", isSPECIAL=" + CatchKeyType.getIsSPECIAL() +
                ", isNUMBER=" + CatchKeyType.getIsNUMBER() + ", isSHIFT=" + isSHIFT + ", mCapsLock=" + CatchKeyType.getCAPSLOCK() +
                ", KeyBackgroundSkinNum=" + KeyBackgroundSkinNum);
        myLog.d(TAG, "=======================");
    }



    /**
     * Pre-rendered function-row layers, indexed by highlight position; mDraw draws one of them
     * over the whole view.
     */
    Bitmap[] FunctionRow = null;
    /**
     * Set in onMeasure and 0 before it, which makes getFunctionRow use its fallback size.
     */
    int displayWidth = 0;
    int displayHeight = 0;


    /**
     * Renders the function-row layer for one highlight position into a new ARGB bitmap the size of
     * the view, with 720 x 400 used while the view is unmeasured. Keys with codes -901 down to
     * -910 map to function icons at index |code + 901|, so -901 gives 0 and -910 gives 9. Each
     * icon is drawn through setIconDrawable, and keys -902 and -904 also get a translation text.
     */
    private Bitmap getFunctionRow(int overpos) {

        int mWidth = displayWidth;
        int mHeight = displayHeight;

        if(mWidth <= 0) {
            mWidth = 720;
        }

        if(mHeight <= 0) {
            mHeight = 400;
        }

        myLog.d(TAG, " -- getFunctionRow   width:" + mWidth + ", height:" + mHeight + ", 35dp=" + (int) Common.convertDpToPixel(mContext, 35));

        Bitmap res = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        // Each text falls back from its "...Text" preference key to the shorter key, then to an
        // empty string, so drawText always gets a non-null value.
        String TransTarText = Common.getSharedPreferencesString("TransTarText", mContext);
        if(TextUtils.isEmpty(TransTarText)) {
            TransTarText = Common.getSharedPreferencesString("TransTar", mContext);
            if(TextUtils.isEmpty(TransTarText)) {
                TransTarText = "";
            }
        }

        String CopyTransTarText = Common.getSharedPreferencesString("CopyTransTarText", mContext);
        if(TextUtils.isEmpty(CopyTransTarText)) {
            CopyTransTarText = Common.getSharedPreferencesString("CopyTransTar", mContext);
            if(TextUtils.isEmpty(CopyTransTarText)) {
                CopyTransTarText = "";
            }
        }

        if(this.getKeyboard() != null) {
            List<Keyboard.Key> mKeys = this.getKeyboard().getKeys();

            Canvas mCanvas = new Canvas(res);

            if(mKeys != null) {
                Drawable funcDrawable = null;

                for(Keyboard.Key mKey : mKeys) {
                    if(mKey.codes[0] < -900 && mKey.codes[0] >= -910) {

                        int itemindex;
                        // An empty or missing icon list, or an index past its end, leaves
                        // funcDrawable null and the key is skipped.
                        if (Common.FunctionIcon != null && Common.FunctionIcon.size() > 0) {
                            itemindex = Math.abs(mKey.codes[0]+901);
                            if(itemindex >= 0 && itemindex < Common.FunctionIcon.size()) {
                                funcDrawable = Common.FunctionIcon.get(itemindex);
                            }
                            else {
                                funcDrawable = null;
                            }
                        }
                        else {
                            funcDrawable = null;
                            itemindex = 0;
                        }

                        if(funcDrawable != null) {
                            // Draws the icon centred on the key at ratio SearchIconsRatio[17],
                            // together with its background rectangle, into this layer's bitmap.
                            setIconDrawable(mCanvas, funcDrawable, null, mKey, Common.SearchIconsRatio[17]);

                            int ikey_x = mKey.x;
                            int ikey_y = mKey.y;
                            float imgratio = ((float)mKey.height * Common.SearchIconsRatio[17]) / (float)funcDrawable.getIntrinsicHeight();

                            float tmp_ypdding = mContext.getResources().getDimension(R.dimen.key_prev_bottom_padding) * imgratio;    // get from dimen

                            // The icon of the item selected by overpos gets 5 extra units of
                            // offset, which is what makes the layers differ from one another.
                            int iconposY = ((itemindex + 1) == overpos) ? 5 : 0;
                            int imgOffset = -(int) Common.convertDpToPixel(mContext, (tmp_ypdding+iconposY)/1.8f);      // dp -> convert pixel

                            // size of the icon scaled to the key
                            int iconwidth = (int) ((float) funcDrawable.getIntrinsicWidth() * imgratio);
                            int iconheight = (int) ((float) funcDrawable.getIntrinsicHeight() * imgratio);

                            if (mKey.codes[0] == -902) {    // text-trans
                                // Text is cut with an ellipsis to the key width minus 5 px. The
                                // baseline is y + (height + 2 * ypadding) / 2 - 5; for example,
                                // height 100 and ypadding 20 give y + 65.
                                CharSequence s = TextUtils.ellipsize(TransTarText, textPaint, mKey.width - 5, TextUtils.TruncateAt.END);
                                mCanvas.drawText(s, 0, s.length(), mKey.x + mKey.width / 2, (float) mKey.y + ((float) mKey.height + ypadding * 2.0f) / 2.0f - 5.0f, textPaint);
                            } else if (mKey.codes[0] == -904) { // btn-copy
                                CharSequence s = TextUtils.ellipsize(CopyTransTarText, textPaint, mKey.width - 5, TextUtils.TruncateAt.END);
                                mCanvas.drawText(s, 0, s.length(), mKey.x + mKey.width / 2, (float) mKey.y + ((float) mKey.height + ypadding * 2.0f) / 2.0f - 5.0f, textPaint);
                            }

                            // These bounds are set after drawing, so the bitmap used
                            // setIconDrawable's centred bounds. The same Drawable object from
                            // Common.FunctionIcon is then stored on the key and keeps these
                            // key-anchored bounds afterwards.
                            funcDrawable.setBounds(ikey_x, ikey_y, ikey_x + iconwidth, ikey_y + iconheight + imgOffset);

                            mKey.icon = funcDrawable;
                        }
                    }
                }
            }
        }

        return res;
    }

    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {
        myLog.d(TAG, "onLongPress  = " + popupKey.codes[0]);

        if (popupKey.codes[0] == Keyboard.KEYCODE_SHIFT || popupKey.codes[0] == 10 || popupKey.codes[0] == 9
                || (CatchKeyType.isCHEONJIIN && (popupKey.codes[0] == 33 || popupKey.codes[0] == 44 || popupKey.codes[0] == 46 || popupKey.codes[0] == 63))) {    // 10:enter key
            myLog.d(TAG, "onLongPress catch keys! = " + popupKey.codes[0]);
            return false;
        } else if (popupKey.codes[0] == Keyboard.KEYCODE_DELETE) {
            SoftKeyboard.DELETE_REPEAT = true;
        } else {
            String popup = null;
            if (popupKey.popupCharacters != null) {
                popup = popupKey.popupCharacters.toString();
            }
            if (!TextUtils.isEmpty(popup) && (popup.length() > 1)) {
                getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
                return super.onLongPress(popupKey);
            }

            getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, popupKey.codes);

            return true;
        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        isSHIFT = isShifted();
        boolean isCAPLOCK = CatchKeyType.getCAPSLOCK();

        if (Common.isChangeSkin(KeyBackgroundSkinNum) ||
                Common.isUpdateFunction() ||
                ((bisSHIFT != isSHIFT) || (bCapsLock != isCAPLOCK)) ) {
            myLog.d(TAG, "-- onDraw - reload status");

            loadViewStatus(Common.isChangeSkin(KeyBackgroundSkinNum),
                    Common.isUpdateFunction(),
                    (bisSHIFT != isSHIFT),
                    (bCapsLock != isCAPLOCK));
        }

        bisSHIFT = isSHIFT;
        bCapsLock = isCAPLOCK;

        mDraw(canvas);
    }

    /**
     * Looks only at the first character: a listed code point replaces the whole string with a
     * fixed multi-character label, and any other value returns the input unchanged. s must be
     * non-empty, since charAt(0) is read unguarded. Case 46 is '.', which becomes ".,?!".
     */
    private String getCharsCHEONJIIN(String s) {
        switch(s.charAt(0)) {
            case 12593 :
                s = "\u3131\u314b";
                break;

            case 12596 :
                s = "\u3134\u3139";
                break;

            case 12599 :
                s = "\u3137\u314c";
                break;

            case 12610 :
                s = "\u3142\u314d";
                break;

            case 12613 :
                s = "\u3145\u314e";
                break;

            case 12615 :
            {
                s = "\u3147\u3141";
                break;
            }
            case 12616 :
                s = "\u3148\u314a";
                break;

            case 46 :
            {
                s = ".,?!";
                break;
            }
        }

        return s;
    }

    /**
     * Same first-character lookup as getCharsCHEONJIIN, with two replacements; other input is
     * returned unchanged.
     */
    private String getCharsNARATGUL(String s) {

        switch(s.charAt(0)) {
            case 12623 :
                // 'ㅏ
                s = "\u314F\u3153";
                break;

            case 12631 :
                // 'ㅗ
                s = "\u3157\u315c";
                break;

            default :
                break;
        }

        return s;
    }

    /**
     * Same first-character lookup with eleven replacements. Replaced labels are longer than one
     * character, so mDraw draws them without uppercasing.
     */
    private String getCharsVEGAGUL(String s) {

        switch(s.charAt(0)) {
            case 12593 :
                // 'ㄱ
                s = "\u3131\u314b";
                break;
            case 12596 :
                // 'ㄴ
                s = "\u3134\u3139";
                break;
            case 12599 :
                // 'ㄷ
                s = "\u3137\u314c";
                break;
            case 12610 :
                // 'ㅂ
                s = "\u3142\u314d";
                break;
            case 12615 :
                // 'ㅇ
                s = "\u3147\u314e";
                break;
            case 12609 :
                // 'ㅁ
            {
                s = "\u3141\u3145";
                break;
            }
            case 12616 :
                // 'ㅈ
                s = "\u3148\u314a";
                break;
            case 12623 :
                // 'ㅏ
                s = "\u314F\u3151";
                break;
            case 12627 :
                // 'ㅓ
                s = "\u3153\u3155";
                break;
            case 12631 :
                // 'ㅗ
                s = "\u3157\u315b";
                break;
            case 12636 :
                // 'ㅜ
                s = "\u315c\u3160";
                break;
            case 12643 :
                // 'ㅣ
                s = "\u3163\u3161";
                break;

            default :
                break;
        }

        return s;
    }


    /**
     * Runs per key: label text with an optional hint line, then either the search-method icon, the
     * -998 blanking or a preloaded icon, then a long-press indicator for ALT, space and
     * mode-change keys. After all keys it draws one function-row layer over the whole canvas.
     */
    private Canvas mDraw(Canvas canvas) {
        List<Keyboard.Key> mKeys = getKeyboard().getKeys();

        for(Iterator<Keyboard.Key> mIt = mKeys.iterator(); mIt.hasNext();) {
            Keyboard.Key mKey = mIt.next();

            // The label is preferred; text is used only when the label is empty.
            if(!TextUtils.isEmpty(mKey.label) || mKey.text != null) {
                String s = !TextUtils.isEmpty(mKey.label) ? mKey.label.toString() : mKey.text.toString();
                if(CatchKeyType.isCHEONJIIN) {
                    s = getCharsCHEONJIIN(s);
                }
                else if(CatchKeyType.isNARATGUL) {
                    s = getCharsNARATGUL(s);
                }
                else if(CatchKeyType.isVEGAGUL) {
                    s = getCharsVEGAGUL(s);
                }

                // case qwerty - not add suffix
                if (CatchKeyType.getIsQWERTY() && isSHIFT) {
                    xpadding = bpaint.measureText(s.toUpperCase()) / 2;
                } else {
                    xpadding = bpaint.measureText(s) / 2;
                }

                // Only keys above -900 get text here; function-row keys show their text through
                // the FunctionRow bitmaps instead.
                if (mKey.codes[0] > -900) {
                    // Hint placement per skin: 1 puts it near the top-left, 2 near the top-right,
                    // and any other value near the bottom centre, with paint centre-aligned on
                    // xdex. For example, x = 0, width 100, sym_x 10 and popup "ab" give xoffset =
                    // 2 * 10 / 2 + 10 = 20, so xdex is 10, 50 or 45.
                    int mspecposition = Common.specposition[KeyBackgroundSkinNum];
                    String popup = null;
                    if (mKey.popupCharacters != null) {
                        popup = mKey.popupCharacters.toString();
                    }

                    if (!TextUtils.isEmpty(popup)) {
                        float xoffset = 0;
                        float xdex;
                        float ydex;

                        if (popup.length() > 1) {
                            // Single-character hints get no left shift.
                            xoffset = popup.length() * sym_x / 2.0f + 10.0f;
                        }

                        switch(mspecposition) {
                            case 1 :
                                xdex = mKey.x + (int) (sym_x * 3) - xoffset;
                                ydex = mKey.y + (int) paint_dp + (int) ypadding_m2;
                                break;

                            case 2 :
                                xdex = mKey.x + (mKey.width - (int) (sym_x * 3)) - xoffset;
                                ydex = mKey.y + (int) paint_dp + (int) ypadding_m2;
                                break;

                            default :
                                xdex = mKey.x + (int) ((mKey.width + sym_x - xoffset) / 2);
                                ydex = mKey.y + mKey.height - (sym_y + ypadding_m2);
                                break;
                        }
                        ydex += paddingY;
                        canvas.drawText(popup, xdex, ydex, paint);
                    }

                    // With placement 0 and a hint, the label baseline is lifted by ypadding_m2 and
                    // then shifted by paddingY. With other placements it sits at centre plus
                    // ypadding, with paddingY added only when there is a hint, and the int casts
                    // drop fractional pixels.
                    float dex;
                    if (mspecposition == 0) {
                        if (!TextUtils.isEmpty(popup)) {
                            dex = mKey.y + mKey.height / 2 + ypadding - ypadding_m2;
                            dex += paddingY;
                        } else {
                            dex = mKey.y + mKey.height / 2 + ypadding;
                        }
                    } else {
                        if (!TextUtils.isEmpty(popup)) {
                            dex = mKey.y + (int) (mKey.height / 2.0f) + (int) ypadding;
                            dex += paddingY;
                        }
                        else {
                            dex = mKey.y + (int) (mKey.height / 2.0f) + (int) ypadding;
                        }
                    }

                    // All branches centre the label with bpaint; only a single character on a
                    // shifted QWERTY layout is uppercased first.
                    if (s.length() > 1) {
                        canvas.drawText(s, mKey.x + mKey.width / 2, dex, bpaint);
                    } else {
                        if (CatchKeyType.getIsQWERTY() && isSHIFT) {
                            s = s.toUpperCase();

                            canvas.drawText(s, mKey.x + mKey.width / 2, dex, bpaint);
                        } else {
                            canvas.drawText(s, mKey.x + mKey.width / 2, dex, bpaint);
                        }
                    }
                }
            }

            // Fallback size ratio for icons whose code has no matching table entry.
            float defaultIconsRatio = Common.SearchIconsRatio[17];

            // search-method key
            if(mKey.codes[0] == -999) {
                // reset the search-icon update flag
                if(Common.isUpdateSearchIcon()) {
                    Common.setSearchIcon(false);
                }

                Drawable db = null;
                Drawable imgbg = null;

                db = SearchMethodIcon;

                float suggestMethodRatio = defaultIconsRatio;
                if (db != null) {
                    suggestMethodRatio = Common.SearchIconsRatio[0];
                }

                if(KeyBackgroundSkinNum == 9 || KeyBackgroundSkinNum == 10) {
                    suggestMethodRatio = 0.6f;
                }

                if(db != null) {
                    setIconDrawable(canvas, db, imgbg, mKey, suggestMethodRatio);
                }

            } else if (mKey.codes[0] == -998) {     //  -998 MAL_ACTION_ADDSHOW
                // remove hidden icon
                mKey.codes[0] = 0;
                mKey.label = "";
            } else {
                int vcodeSIZE = Common.SearchIconsCode.length;
                float setSearchIconsRatio = defaultIconsRatio;
                Drawable db = null;
                Drawable imgbg = null;

                // Uses the drawables preloaded in loadViewStatus; the background is used only on
                // skins above 0, matching the loading rule.
                for (int i = 0; i < vcodeSIZE; i++) {
                    if(Common.SearchIconsCode[i] == mKey.codes[0]) {
                        db = GDR[i];
                        if(Common.SearchIconsDrawableBG[i]!= 0 && KeyBackgroundSkinNum > 0) {
                            imgbg = GDRBG[i];
                        }
                        setSearchIconsRatio = Common.SearchIconsRatio[i];
                        break;
                    }
                }
                if(db != null) {
                    setIconDrawable(canvas, db, imgbg, mKey, setSearchIconsRatio);
                }
            }

            // Small long-press indicators: the ALT and space keys get fixed icons, and the
            // mode-change key shows one icon on the special layout outside CHEONJIIN symbols and
            // another elsewhere.
            switch ( mKey.codes[0] ) {
                case Keyboard.KEYCODE_ALT:
                    setMoreIconDrawable(canvas, Common.SMILE_LONG_KEY_ICON_RESID[KeyBackgroundSkinNum], mKey, 0.15f);
                    break;
                case 32:    // spacebar
                    setMoreIconDrawable(canvas, Common.KEYCHANGE_LONG_KEY_ICON_RESID[KeyBackgroundSkinNum], mKey, 0.15f);
                    break;
                case Keyboard.KEYCODE_MODE_CHANGE:
                    if(CatchKeyType.isSPECIAL && !CatchKeyType.isCHEONJIINSYM) {
                        setMoreIconDrawable(canvas, Common.SMILE_LONG_KEY_ICON_RESID[KeyBackgroundSkinNum], mKey, 0.15f);
                    }
                    else {
                        setMoreIconDrawable(canvas, Common.SPEC_LONG_KEY_ICON_RESID[KeyBackgroundSkinNum], mKey, 0.15f);
                    }
                    break;
            }
        }

        int fun_idx = 0;
        if(FunctionRow != null) {
            // The position comes from the last key code: for example, mKeyCode -903 gives num 3,
            // draws FunctionRow[3] (item 2 raised) and resets mKeyCode to 0. The next frame then
            // gives -900, which fails the check, so layer 0 is drawn.
            int num = (Math.abs(SoftKeyboard.mKeyCode) - 900);

            if(num <= FunctionRow.length && num >= 0) {
                fun_idx = num;
                SoftKeyboard.mKeyCode = 0;
            }

            canvas.drawBitmap(FunctionRow[fun_idx], 0, 0, null);
        }

        return canvas;
    }


    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        myLog.d(TAG, "-- dispatchDraw --");
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        myLog.d(TAG, "-- draw --");
    }

    // live search.
    private Drawable getSearchMethodIcon() {
        // get method setting value
        String methodText = Common.getSharedPreferencesString(Common.SearchKEYTEXT, mContext);

        int method = 0;
        if (!TextUtils.isEmpty(methodText)) {
            method = Integer.parseInt(methodText);
        }

        Drawable retDrawable = null;

        if(method != 0) {
            // image
            int vcodeSIZE = Common.SearchIconsCode.length;
            for (int i = 0; i < vcodeSIZE; i++) {
                if(Common.SearchIconsCode[i] == method) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        retDrawable =  mContext.getResources().getDrawable(Common.SearchIconsDrawable[i], null);
                    }
                    else {
                        retDrawable =  mContext.getResources().getDrawable(Common.SearchIconsDrawable[i]);
                    }
                    break;
                }
            }
        }

        return retDrawable;
    }

    /**
     * Scales the icon so its height is key.height times the ratio and centres it on the key. For
     * example, height 120, ratio 0.7 and intrinsic height 48 give a factor of 1.75 and an 84 px
     * icon. The background is drawn first: drbg with the key's current drawable state, else the
     * fixed background for -999 on skin 9, else a bgpaint rectangle for any key except the space
     * bar.
     */
    private void setIconDrawable(Canvas canvas, Drawable dr, Drawable drbg, Keyboard.Key key, float setSearchIconsRatio) {

        // get default dp
        int drawOffset[] = {(int) Common.convertDpToPixel(mContext, 2),
                (int) Common.convertDpToPixel(mContext, 0)};    // dp -> pixel

        float ratio = ((float)key.height * setSearchIconsRatio) / (float)dr.getIntrinsicHeight();
        float centerX = ((float) key.x) + ((float) key.width / 2);
        float centerY = ((float) key.y) + ((float) key.height / 2);

        float iwidth = (float) dr.getIntrinsicWidth() * ratio;
        float iheight = (float) dr.getIntrinsicHeight() * ratio;

        // function-row keys: add the vertical key gap
        if(key.codes[0] < -900 && key.codes[0] >= -910) {
            // The compound assignment converts the float gap to int, so fractional pixels are
            // dropped.
            drawOffset[1] += vgap;
        }

        float left = centerX - (iwidth / 2);
        float top = centerY - (iheight / 2);

        // Passing the key's state lets a stateful background show pressed or checked looks.
        int[] state = key.getCurrentDrawableState();
        if(KeyBackgroundSkinNum >= 0) {
            if(drbg != null) {
                drbg.setState(state);

                drbg.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                drbg.draw(canvas);
            }
            else if(key.codes[0] == -999 && KeyBackgroundSkinNum == 9) {
                // custom 4th row background
                samsung_4row_bg.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                samsung_4row_bg.draw(canvas);
            }
            else if (key.codes[0] != 32) {       // not the spacebar
                canvas.drawRect(key.x, key.y, key.x + key.width, key.y + key.height, bgpaint);
            }

        }

        dr.setBounds((int) left, (int) top + drawOffset[1], (int) (left + iwidth), (int) (top + iheight) + drawOffset[1]);
        dr.draw(canvas);

    }


    /**
     * Draws a small indicator near the key's top edge at sizeRatio of the key height, loading the
     * drawable anew on every call. For example, x = 0, width 100, height 120, a 40 x 40 drawable,
     * skin 1 and 6 dp = 18 px give a factor of 0.45 and an 18 px icon. That places the bounds at
     * (64, 27 + paddingY, 82, 45 + paddingY).
     */
    private void setMoreIconDrawable(Canvas canvas, int res, Keyboard.Key key, float sizeRatio) {
        Drawable dr = null;

        // get default dp
        int drawOffset[] = {(int) Common.convertDpToPixel(mContext, 6), (int) Common.convertDpToPixel(mContext, 6)};	// dp -> pixel

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dr = mContext.getResources().getDrawable(res, null);
        }
        else {
            dr = mContext.getResources().getDrawable(res);
        }

        if (dr == null) {
            return;
        }

        float ratio = ((float) key.height * sizeRatio) / (float) dr.getIntrinsicHeight();

        // On skin 0 the anchor is half of width plus intrinsic width, so it sits near the middle;
        // on other skins it is the key's right edge.
        float right = (KeyBackgroundSkinNum == 0) ? (((float) key.width + (float) dr.getIntrinsicWidth() ) / 2) : ((float) key.width);
        float bottom = drawOffset[0];

        float centerX = key.x + right;
        float centerY = key.y + bottom;

        float iwidth = (float) dr.getIntrinsicWidth() * ratio;
        float iheight = (float) dr.getIntrinsicHeight() * ratio;

        float left = centerX - (iwidth + drawOffset[1]);
        float top = centerY - (iheight / 2);

        dr.setBounds((int) left, (int) top + drawOffset[1] + paddingY, (int) (left + iwidth), (int) (top + iheight) + drawOffset[0] + paddingY);
        dr.draw(canvas);
    }


    /**
     * Only asks the runtime for a garbage collection; no buffer is released here.
     */
    private void freeOffscreenBuffer() {
        System.gc();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        freeOffscreenBuffer();
    }

    /**
     * Public entry for the same collection request.
     */
    public void deallocateMemory() {
        freeOffscreenBuffer();
    }
}
