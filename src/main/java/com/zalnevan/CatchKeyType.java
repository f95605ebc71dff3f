/*
 * Builds one Android Keyboard per layout in VIEWS, keeps them in a static list whose positions
 * match the KEYVIEW_* constants, and classifies whichever Keyboard is shown by finding that exact
 * object in the list. initKeyLayouts reads the key size, add-button and numbers-row settings and
 * swaps each slot to its add-button variant when asked. When the numbers-row setting allows it in
 * portrait, it splices a fresh numbers row into the layout; in landscape it centres the keys
 * horizontally instead. genKeyTypes needs that list stored through setKeyLayouts; it clears and
 * sets the static is* flags, which getAddNumbersRow and getKeyAddHeight then read. All state is
 * static, so every caller shares one set of layouts and flags.
 */
package com.zalnevan;

import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import com.zalnevan.setting.Settings;
import com.zalnevan.widget.myLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CatchKeyType {
	private static final String TAG = "CatchKeyType";
	public static final int KEYVIEW_QWERTY = 0;
	public static final int KEYVIEW_QWERTY_KOREAN = 1;
	public static final int KEYVIEW_KOREAN = 2;
	public static final int KEYVIEW_KOREAN_SHIFT = 3;
	public static final int KEYVIEW_KOREAN_DANMOUM = 4;	// 한컴단모음
	public static final int KEYVIEW_KOREAN_CHONJIIN = 5;	// 한컴천지인
	public static final int KEYVIEW_KOREAN_CHONJIIN_NUMBER = 6;	// 한컴천지인숫자
	public static final int KEYVIEW_KOREAN_CHONJIIN_SYMBOLS = 7; // 한컴천지인특수문자
	public static final int KEYVIEW_KOREAN_CHONJIIN_SYMBOLS_SHIFT = 8; // 한컴천지인특수문자쉬프트
	public static final int KEYVIEW_SYMBOLS = 9; // 한컴특수
	public static final int KEYVIEW_SYMBOLS_SHIFT = 10;	// 한컴특수1
	public static final int KEYVIEW_NUMBER = 11;	// 숫자키보드
	public static final int KEYVIEW_KOREAN_DANMOUM_SHIFT = 12; // 단모음쉬프트
	public static final int KEYVIEW_KOREAN_CHONJIIN_SHIFT = 13; // 천지인쉬프트
	public static final int KEYVIEW_KOREAN_NARATGUL = 14;	// 나랏글
	public static final int KEYVIEW_KOREAN_VEGA = 15; // 베가
	// Add Button
	public static final int KEYVIEW_KOREAN_ADDBTN = 16;	// 한컴추가버튼
	public static final int KEYVIEW_DANMOUM_ADDBTN = 17;	// 단모음추가버튼
	public static final int KEYVIEW_QWERTY_ADDBTN = 18; // 쿼티추가버튼
	public static final int KEYVIEW_QWERTY_KOREAN_ADDBTN = 19; // 쿼티KOR추가버튼
	public static final int KEYVIEW_KOREAN_SHIFT_ADDBTN = 20; // 쉬프트추가버튼
	// Russian
	public static final int KEYVIEW_RUSSIAN = 21;
	public static final int KEYVIEW_RUSSIAN_SHIFT = 22;
	public static final int KEYVIEW_RUSSIAN_ADDBTN = 23;
	public static final int KEYVIEW_RUSSIAN_SHIFT_ADDBTN = 24;

	/**
	 * Key index where the numbers row is inserted when a layout starts with the -901 row, so the
	 * keys before this index stay above the numbers.
	 */
	public static int FOUNCATION_KEY_MAX = 6;
	public static int KeyboardXmlId;
	/**
	 * The is* flags describe the layout last passed to genKeyTypes; resetStatus clears them all
	 * except mCapsLock, which only setCAPSLOCK changes.
	 */
	public static boolean isQWERTY = false;
	public static boolean isKOREAN = false;
	public static boolean isCHEONJIIN = false;
	public static boolean isDANMOUM = false;
	public static boolean isNUMBER = false;
	public static boolean isSPECIAL = false;
	public static boolean isCHEONJIINSYM = false;
	public static boolean mCapsLock = false;
	public static boolean isNARATGUL = false;
	public static boolean isVEGAGUL = false;
	public static boolean isRUSSIAN = false;
	/**
	 * Filled by setKeyLayouts; position i holds the Keyboard built for slot i of VIEWS, so a list
	 * index can be compared directly with a KEYVIEW_* constant.
	 */
	public static ArrayList<Keyboard> keyLayouts;
	/**
	 * Rebuilt by setNumbersRow each time, because initKeyLayouts moves and resizes its keys for
	 * one layout and splices them into that layout.
	 */
	static LatinKeyboard mNumbersRow;
	// 키보드 xml, 인덱스 = KEYVIEW_* 값
	static int[] VIEWS = { 
		R.xml.qwerty, R.xml.qwerty_korean, R.xml.korean, R.xml.korean_shifted, R.xml.korean_danmoum, R.xml.korean_cheonjiin, 
		R.xml.korean_cheonjiin_number, R.xml.korean_cheonjiin_symbols, R.xml.korean_cheonjiin_symbols_shift, R.xml.symbols, R.xml.symbols_shift, R.xml.number, 
		R.xml.korean_danmoum_shift, R.xml.korean_cheonjiin_shift, R.xml.korean_naratgul, R.xml.korean_vega, R.xml.korean_addbtn, R.xml.korean_danmoum_addbtn,
		R.xml.qwerty_addbtn, R.xml.qwerty_korean_addbtn, R.xml.korean_shifted_addbtn, 
		R.xml.russia, R.xml.russia_shifted, R.xml.russia_addbtn, R.xml.russia_shifted_addbtn
	}; 

	// 1열 숫자 설정이 0 일때 1열 숫자를 추가하는 키보드 타입
	static int[] AllowNumbersKeyboard = {
		VIEWS[KEYVIEW_QWERTY], VIEWS[KEYVIEW_QWERTY_KOREAN], VIEWS[KEYVIEW_KOREAN],
		VIEWS[KEYVIEW_KOREAN_SHIFT], VIEWS[KEYVIEW_KOREAN_DANMOUM], VIEWS[KEYVIEW_KOREAN_DANMOUM_SHIFT],
		VIEWS[KEYVIEW_SYMBOLS], VIEWS[KEYVIEW_SYMBOLS_SHIFT], VIEWS[KEYVIEW_KOREAN_ADDBTN],
		VIEWS[KEYVIEW_DANMOUM_ADDBTN], VIEWS[KEYVIEW_QWERTY_ADDBTN], VIEWS[KEYVIEW_QWERTY_KOREAN_ADDBTN],
		VIEWS[KEYVIEW_KOREAN_SHIFT_ADDBTN],
		VIEWS[KEYVIEW_RUSSIAN], VIEWS[KEYVIEW_RUSSIAN_SHIFT], VIEWS[KEYVIEW_RUSSIAN_ADDBTN],
		VIEWS[KEYVIEW_RUSSIAN_SHIFT_ADDBTN]
	};

	/**
	 * Writes the current layout flags on one debug log line, useful right after genKeyTypes to
	 * check what it set.
	 */
	public static void debugFlags() {
		StringBuffer sb = new StringBuffer("");
		sb.append(" --isQWERTY=" + isQWERTY)
		.append(" --isCHEONJIIN=" + isCHEONJIIN)
		.append(" --isKOREAN=" + isKOREAN)
		.append(" --isDANMOUM=" + isDANMOUM)
		.append(" --isNUMBER=" + isNUMBER)
		.append(" --isSPECIAL=" + isSPECIAL)
		.append(" --isCHEONJIINSYM=" + isCHEONJIINSYM)
		.append(" --isNARATGUL=" + isNARATGUL)
		.append(" --isVEGAGUL=" + isVEGAGUL)
		.append(" --mCapsLock=" + mCapsLock)
		;
		myLog.d(TAG, "debugFlags: "+sb.toString());
	}
	
	/**
	 * Returns a new list and leaves the static list untouched; the caller stores it with
	 * setKeyLayouts. The view kv is used as a scratch holder, so its keyboard is left set to the
	 * last layout built.
	 */
	public static ArrayList<Keyboard> initKeyLayouts(KeyboardView kv, Context context) {
		ArrayList<Keyboard> keyLayouts = new ArrayList<Keyboard>();
		Settings keyboardSetting = new Settings(context);
		
		// key size layout
		int keySize = getKeySizeLayout(keyboardSetting, context);
		// Indexed by getKeySizeLayout's result, so that method's 0..3 range must stay in step with
		// these four entries.
		int[] keySizeLayouts = { 
				R.integer.keyboard_big, R.integer.keyboard_middle, R.integer.keyboard_small, R.integer.keyboard_wide
		}; //	0:big, 1:middle, 2:small, 3:wide
		
		// get addButton layout
		int addButton = keyboardSetting.getAddButton(context.getResources().getString(R.string.key_addbutton));
		// Out-of-range values fall back to 0; 0 selects the plain layouts and 1 or 2 the
		// add-button variants through getRedefineAddbtn.
		if(addButton < 0 || addButton > 2) { addButton = 0; }
		
		// Reset to the portrait size on every build; only the landscape branch below switches it
		// to the landscape size.
		Common.bfontsize = Common.bfontsize_port;

		myLog.e(TAG, "*** initKeyLayouts");
		try {
			setNumbersRow(context);
			List<Keyboard.Key> keys = getNumbersRow();

			for (int i = 0; i < VIEWS.length; i++) {
				// Slot i may be filled from another XML, e.g. with add buttons on, slot
				// KEYVIEW_KOREAN (2) loads VIEWS[16], so genKeyTypes still reports 2 for that
				// keyboard.
				int nKeyLayout = getRedefineAddbtn(i,addButton);
				kv.setKeyboard(new LatinKeyboard(context, VIEWS[nKeyLayout], keySizeLayouts[keySize]));
				int addHeight = 0;
				int height = 0;

				// The numbers row is added only when getAddNumbersRow says 0 for this XML;
				// landscape (keySize 3) never gets it.
				if (getAddNumbersRow(keyboardSetting, context, VIEWS[nKeyLayout]) == 0 && keys != null
						&& keySize != 3 /* 가로모드일때 , 숫자추가 안함*/) {
					height = kv.getKeyboard().getHeight();
					addHeight = (int) (context.getResources().getDimension(R.dimen.key_numbs_height));
					int verticalGap = (int) context.getResources().getDimension(
							R.dimen.key_vertical_gap);

					// 레이아웃마다 숫자 행의 Key 객체를 새로 만든다 (y, height 를 레이아웃별로 바꾸므로)
					setNumbersRow(context);
					keys = getNumbersRow();
					int idx = keys.size();

					// Rebuilt with the original height plus the numbers row height and one
					// vertical gap, so the taller row fits below the existing keys.
					LatinKeyboard latinKeyboard = new LatinKeyboard(context,
							VIEWS[nKeyLayout], keySizeLayouts[keySize],
							height + addHeight + verticalGap);

					// 첫 행이 animoji(-901) 행이면 그 아래에 숫자 행 추가
					if (latinKeyboard.getKeys().get(0).codes[0]  == -901) {
						// The numbers row sits one vertical gap below the -901 row, taking that
						// row's height as its top edge.
						int baseHight = verticalGap + latinKeyboard.getKeys()
								.get(0).height;
						// set numbers row position
						for (int k = 0; k < keys.size(); k++) {
							keys.get(k).y = baseHight;
							keys.get(k).height = addHeight;
						}

						latinKeyboard.getKeys().addAll(FOUNCATION_KEY_MAX,
								keys);
						// idx now points just past the inserted numbers keys; e.g. a 10-key
						// numbers row gives idx 16, so only keys from position 16 on are pushed
						// down.
						idx += FOUNCATION_KEY_MAX;
					} else {
						// Without the -901 row the numbers keys go first and keep the y positions
						// they were loaded with, and every original key is shifted down below.
						latinKeyboard.getKeys().addAll(0, keys);
					}

					// adjustment numbers row
					for (int k = idx; k < latinKeyboard.getKeys().size(); k++) {
						latinKeyboard.getKeys().get(k).y += addHeight;
					}

					kv.setKeyboard(latinKeyboard);

				}
				else if (keySize == 3 && kv.getKeyboard().getKeys().size() > 0) {
					// 가로모드: 키보드 좌우 여백 조정
					
					int[] displaySize = Common.getDisplaySize(context, true);
					addHeight = 0;
					int max_width = 0;
					// Landscape path: the -901 row is dropped and its height, plus one gap, is
					// subtracted from the keyboard height and from every key's y.
					height = kv.getKeyboard().getHeight();

					int verticalGap = (int) context.getResources().getDimension(
							R.dimen.key_wide_vertical_gap);

					// get addHeight from animoji
					if (kv.getKeyboard().getKeys().get(0).codes[0] == -901) {
						addHeight = verticalGap
								+ kv.getKeyboard().getKeys().get(0).height;
					}

					LatinKeyboard latinKeyboard = new LatinKeyboard(context,
							VIEWS[nKeyLayout], keySizeLayouts[keySize], height
									- addHeight);

					if (latinKeyboard.getKeys().get(0).codes[0] == -901) {
						// get base y position
						int baseY = latinKeyboard.getKeys().get(0).y;

						// remove animoji row , -901 code
						int k = 0;
						// Removes keys from the front until the next remaining key lies below
						// baseY, the y of the -901 row.
						for (k = 0; k < latinKeyboard.getKeys().size(); k++) {
							latinKeyboard.getKeys().remove(0);
							if (latinKeyboard.getKeys().get(0).y > baseY)
								break;
						}
					}

					// Row width is the first key's gap plus width and gap of each key sharing the
					// first key's y; the loop stops at the first key on a new row.
					int keyY = latinKeyboard.getKeys().get(0).y;
					max_width = latinKeyboard.getKeys().get(0).gap;
					for (Keyboard.Key key : latinKeyboard.getKeys()) {
						if (key.y != keyY) {
							break;
						}
						max_width += key.width + key.gap;
					}

					int renewal_margin_x = 0; // 여백 : (LCD가로사이즈-전체키의가로사이즈)/2

					if (displaySize != null) {
						// Half the spare width goes on each side; e.g. a display value of 1920 and
						// a row of 1200 gives a margin of 360. The result is negative when the row
						// is wider than that value.
						renewal_margin_x = (displaySize[1] - max_width) / 2;
					}

					for (int k = 0; k < latinKeyboard.getKeys().size(); k++) {
						latinKeyboard.getKeys().get(k).x += renewal_margin_x;
						latinKeyboard.getKeys().get(k).y -= addHeight;
					}

					// Asks for nearest keys only after every key has been moved, so the proximity
					// lookup the platform Keyboard builds from key positions sees the shifted
					// coordinates.
					latinKeyboard.getNearestKeys(0, 0);
					kv.setKeyboard(latinKeyboard);

					Common.bfontsize = Common.bfontsize_land;
				}

				//set layout key type
				kv.invalidateAllKeys();
				// Each stored layout starts unshifted; the slot index, not the shift state, tells
				// plain and shifted layouts apart.
				kv.setShifted(false);
				// Layouts are appended in slot order, so index i here always equals the loop
				// counter and the KEYVIEW_* constant.
				keyLayouts.add(i, kv.getKeyboard());
			}

		} catch (Exception e) {
			// Any exception ends the loop, so the returned list holds only the layouts built
			// before the failure.
			e.printStackTrace();
		}
		return keyLayouts;
	}

	/**
	 * Clears and refills the same list object when one exists, so a reference taken earlier from
	 * getKeyLayouts sees the new layouts.
	 */
	public static void setKeyLayouts(ArrayList<Keyboard> layouts) {
		if (keyLayouts != null)
			keyLayouts.clear();
		else
			keyLayouts = new ArrayList<Keyboard>();

		keyLayouts.addAll(layouts);
	}

	public static void setNumbersRow(Context context) {
		mNumbersRow = new LatinKeyboard(context, R.xml.numbers_key_row);
	}

	/**
	 * Requires setNumbersRow to have run first; otherwise mNumbersRow is null.
	 */
	public static List<Keyboard.Key> getNumbersRow() {
		return mNumbersRow.getKeys(); 
	}

	public static ArrayList<Keyboard> getKeyLayouts() {
		return keyLayouts;
	}

	/**
	 * Maps a layout XML id back to its KEYVIEW_* index; an id not in VIEWS yields 0, the same as
	 * KEYVIEW_QWERTY.
	 */
	public static int getXMLtoINDEX(int xmlid) {
		int idx = 0;
		for (int i = 0; i < VIEWS.length; i++) {
			if (VIEWS[i] == xmlid) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	public static void resetStatus() {
		setIsQWERTY(false);
		setIsKOREAN(false);
		setIsCHEONJIIN(false);
		setIsDANMOUM(false);
		setIsNUMBER(false);
		setIsSPECIAL(false);
		setIsCHEONJIINSYM(false);
		setIsNARATGUL(false);
		setIsVEGAGUL(false);
		setIsRUSSIAN(false);
	}

	/**
	 * Builds and stores the layouts on first use, then classifies the keyboard.
	 */
	public static int genKeyTypes(Context context, KeyboardView kv, Keyboard keyboard) {
		if(getKeyLayouts() == null) {
			setKeyLayouts(CatchKeyType.initKeyLayouts(kv, context));
		}

		return genKeyTypes(keyboard);
	}

	/**
	 * Matches by object identity, so only a Keyboard taken from the stored list is recognised;
	 * anything else returns -1 with every layout flag cleared. Each slot sets one family flag,
	 * except the Cheonjiin symbol slots, which set both isCHEONJIINSYM and isSPECIAL.
	 */
	public static int genKeyTypes(Keyboard keyboard) {
		resetStatus();
		int ret = -1;
		if (getKeyLayouts() != null) {
			try {
				for (int i = 0; i < keyLayouts.size(); i++) {
					if (keyLayouts.get(i) == keyboard) {
						ret = i;
						resetStatus();
						break;
					}
				}

				switch (ret) {
				case KEYVIEW_KOREAN:
				case KEYVIEW_KOREAN_SHIFT:
				case KEYVIEW_KOREAN_ADDBTN:
				case KEYVIEW_KOREAN_SHIFT_ADDBTN:
					setIsKOREAN(true);
					break;
				case KEYVIEW_QWERTY:
				case KEYVIEW_QWERTY_KOREAN:
				case KEYVIEW_QWERTY_ADDBTN:
				case KEYVIEW_QWERTY_KOREAN_ADDBTN:
					setIsQWERTY(true);
					break;

				case KEYVIEW_KOREAN_CHONJIIN:
				case KEYVIEW_KOREAN_CHONJIIN_SHIFT:
					setIsCHEONJIIN(true);
					break;

				case KEYVIEW_KOREAN_DANMOUM:
				case KEYVIEW_KOREAN_DANMOUM_SHIFT:
				case KEYVIEW_DANMOUM_ADDBTN:
					setIsDANMOUM(true);
					break;
				case KEYVIEW_KOREAN_CHONJIIN_NUMBER:
				case KEYVIEW_NUMBER:
					setIsNUMBER(true);
					break;
				case KEYVIEW_KOREAN_CHONJIIN_SYMBOLS:
				case KEYVIEW_KOREAN_CHONJIIN_SYMBOLS_SHIFT:
					setIsCHEONJIINSYM(true);
					setIsSPECIAL(true);
					break;
				case KEYVIEW_SYMBOLS:
				case KEYVIEW_SYMBOLS_SHIFT:
					setIsSPECIAL(true);
					break;
				case KEYVIEW_KOREAN_NARATGUL:
					setIsNARATGUL(true);
					break;
				case KEYVIEW_KOREAN_VEGA:
					setIsVEGAGUL(true);
					break;
				case KEYVIEW_RUSSIAN:
				case KEYVIEW_RUSSIAN_SHIFT:
				case KEYVIEW_RUSSIAN_ADDBTN:
				case KEYVIEW_RUSSIAN_SHIFT_ADDBTN:
					setIsRUSSIAN(true);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public static void setIsQWERTY(boolean b) {
		isQWERTY = b;
	}

	public static boolean getIsQWERTY() {
		return isQWERTY;
	}

	public static void setIsKOREAN(boolean b) {
		isKOREAN = b;
	}

	public static boolean getIsKOREAN() {
		return isKOREAN;
	}

	public static void setIsCHEONJIIN(boolean b) {
		isCHEONJIIN = b;
	}

	public static boolean getIsCHEONJIIN() {
		return isCHEONJIIN;
	}

	public static void setIsDANMOUM(boolean b) {
		isDANMOUM = b;
	}

	public static boolean getIsDANMOUM() {
		return isDANMOUM;
	}

	public static void setIsNUMBER(boolean b) {
		isNUMBER = b;
	}

	public static boolean getIsNUMBER() {
		return isNUMBER;
	}

	public static void setIsSPECIAL(boolean b) {
		isSPECIAL = b;
	}

	public static boolean getIsSPECIAL() {
		return isSPECIAL;
	}

	public static void setIsCHEONJIINSYM(boolean b) {
		isCHEONJIINSYM = b;
	}

	public static boolean getIsCHEONJIINSYM() {
		return isCHEONJIINSYM;
	}

	public static void setCAPSLOCK(boolean b) {
		mCapsLock = b;
	}

	public static boolean getCAPSLOCK() {
		return mCapsLock;
	}

	public static void setIsNARATGUL(boolean b) {
		isNARATGUL = b;
	}

	public static boolean getIsNARATGUL() {
		return isNARATGUL;
	}

	public static void setIsVEGAGUL(boolean b) {
		isVEGAGUL = b;
	}

	public static boolean getIsVEGAGUL() {
		return isVEGAGUL;
	}

	public static void setIsRUSSIAN(boolean b) {
		isRUSSIAN = b;
	}

	public static boolean getIsRUSSIAN() {
		return isRUSSIAN;
	}
	// key size layout : 0:big, 1:middle, 2:small, 3:wide(가로모드)
		public static int getKeySizeLayout(Settings keyboardSetting, Context context) {
			// A stored size outside 0..2 falls back to 0 (big); landscape always returns 3 (wide)
			// whatever the setting says.
			int keySize = keyboardSetting.getKeySize(context.getResources().getString(R.string.key_keysize));
			if (keySize < 0 || keySize > 2) {
				keySize = 0;
			}

			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				keySize = 3;
			}
			return keySize;
		}
	public  <T> boolean contains(final T[] array, final T v) {
	    return Arrays.asList(array).contains(v);
	}
	/**
	 * Returns Common.CHEONJIIN_HEIGHT[nQwerty] when the Hangul keyboard setting is 3, 4 or 5,
	 * using nQwerty as an array index; otherwise the number-layout extra height when the current
	 * layout is numeric, else 0.
	 */
	public static int getKeyAddHeight(Settings keyboardSetting, Context context, int nQwerty) {
		int addHeight = 0;

		boolean isCHEONJIIN = (keyboardSetting.getHanKeyboard(context.getResources().getString(R.string.key_sw_keyboard)) == 3 
				|| keyboardSetting.getHanKeyboard(context.getResources().getString(R.string.key_sw_keyboard)) == 4) 
				|| keyboardSetting.getHanKeyboard(context.getResources().getString(R.string.key_sw_keyboard)) == 5;
		if(isCHEONJIIN) {
			addHeight = Common.CHEONJIIN_HEIGHT[nQwerty];
		} else {
			if(getIsNUMBER())
				addHeight = Common.NUMBER_ADDHEIGHT;
		}

		return addHeight;
	}
	
	// 0 이면 1열 숫자 추가, 1 이면 추가 안함
	public static int getAddNumbersRow(Settings keyboardSetting, Context context, int nQwerty) {
		int retFlag = 1;
		int flag = keyboardSetting.getAddNumbers(context.getResources().getString(R.string.key_addnumbers));
		if(flag < 0 || flag > 1) { flag = 0; }

		boolean isCHEONJIIN = (keyboardSetting.getHanKeyboard(context.getResources().getString(R.string.key_sw_keyboard)) == 3 
				|| keyboardSetting.getHanKeyboard(context.getResources().getString(R.string.key_sw_keyboard)) == 4) 
				|| keyboardSetting.getHanKeyboard(context.getResources().getString(R.string.key_sw_keyboard)) == 5;
		
		// keytype 이 천지인, 숫자이면 1열 숫자 추가 안함
		if(isCHEONJIIN || getIsNUMBER()) {
			retFlag = 1;
		} else {
			if(flag == 0) {
				if(nQwerty > 0) {
					for(int i=0; i< AllowNumbersKeyboard.length; i++) {
						if(AllowNumbersKeyboard[i] == nQwerty) {
							retFlag = 0;
							break;
						}
					}
				} else {
					// Without a usable XML id, the flags from the last genKeyTypes call decide:
					// Korean, single-vowel, QWERTY and non-Cheonjiin symbol layouts get the row.
					if(getIsKOREAN() || getIsDANMOUM() || getIsQWERTY() || (getIsSPECIAL() && !getIsCHEONJIINSYM())) {
						retFlag = 0;
					}
				}
			} else
				retFlag = flag;
			
			
			if(VIEWS[KEYVIEW_SYMBOLS_SHIFT] == nQwerty 
					|| VIEWS[KEYVIEW_SYMBOLS] == nQwerty) {
				retFlag = 0;
			} else if(getIsSPECIAL() && !getIsCHEONJIINSYM()) { // KEYVIEW_SYMBOLS
				retFlag = 0;
			}
		}
		return retFlag;
	}
	
	/**
	 * With add buttons on (flag not 0) each plain slot maps to its add-button twin, and with them
	 * off each add-button slot maps back; any other slot, including the Russian ones, keeps its
	 * own index.
	 */
	public static int getRedefineAddbtn(int idx,int addbtnflag) {
		int nRet = idx;
		
		// add btns and no add btns
		if(addbtnflag != 0) {
			switch (idx) {
			case KEYVIEW_KOREAN:
				nRet = KEYVIEW_KOREAN_ADDBTN;
				break;
			case KEYVIEW_KOREAN_SHIFT:
				nRet = KEYVIEW_KOREAN_SHIFT_ADDBTN;
				break;
			case KEYVIEW_KOREAN_DANMOUM:
				nRet = KEYVIEW_DANMOUM_ADDBTN;
				break;
			case KEYVIEW_QWERTY:
				nRet = KEYVIEW_QWERTY_ADDBTN;
				break;
			case KEYVIEW_QWERTY_KOREAN:
				nRet = KEYVIEW_QWERTY_KOREAN_ADDBTN;
				break;
			}
		} else {
			switch (idx) {
			case KEYVIEW_KOREAN_ADDBTN:
				nRet = KEYVIEW_KOREAN;
				break;
			case KEYVIEW_KOREAN_SHIFT_ADDBTN:
				nRet = KEYVIEW_KOREAN_SHIFT;
				break;
			case KEYVIEW_DANMOUM_ADDBTN:
				nRet = KEYVIEW_KOREAN_DANMOUM;
				break;
			case KEYVIEW_QWERTY_KOREAN_ADDBTN:
				nRet = KEYVIEW_QWERTY_KOREAN;
				break;
			case KEYVIEW_QWERTY_ADDBTN:
				nRet = KEYVIEW_QWERTY;
				break;
			}
		}
		return nRet;
	}
}
