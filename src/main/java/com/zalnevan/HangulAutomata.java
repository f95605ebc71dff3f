package com.zalnevan;

import android.view.inputmethod.InputConnection;

import java.util.ArrayDeque;

// the Hangul input methods of the Korean layouts: builds the syllable being typed as the field's composing text
public class HangulAutomata {
	// naratgul: 획추가 (add a stroke) and 쌍자음 (double) turn the last jamo typed
	public static final int KEYCODE_STROKE = -20;
	public static final int KEYCODE_DOUBLE = -21;

	static final String CHO = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
	static final String JONG = "\0ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";
	// a + b = c, three letters each
	static final String FINALS = "ㄱㅅㄳㄴㅈㄵㄴㅎㄶㄹㄱㄺㄹㅁㄻㄹㅂㄼㄹㅅㄽㄹㅌㄾㄹㅍㄿㄹㅎㅀㅂㅅㅄ";
	static final String VOWELS = "ㅗㅏㅘㅗㅐㅙㅗㅣㅚㅜㅓㅝㅜㅔㅞㅜㅣㅟㅡㅣㅢ";
	// naratgul and vega: ㅣ after a vowel
	static final String VOWELS_I = VOWELS + "ㅏㅣㅐㅓㅣㅔㅑㅣㅒㅕㅣㅖㅘㅣㅙㅝㅣㅞ";
	// cheonjiin: ㅣ ㆍ ㅡ, ‥ is ㆍㆍ
	static final String VOWELS_CHEONJIIN = "ㅣㆍㅏㅏㆍㅑㆍㅣㅓㆍㆍ‥‥ㅣㅕㆍㅡㅗ‥ㅡㅛㅡㆍㅜㅜㆍㅠㅡㅣㅢㅏㅣㅐㅓㅣㅔㅑㅣㅒㅕㅣㅖㅗㅣㅚㅚㆍㅘㅘㅣㅙㅜㅣㅟㅠㅣㅝㅝㅣㅞ";
	// single vowel: ㅏ ㅓ ㅗ ㅜ ㅐ ㅔ tapped twice
	static final String DANMOUM = "ㅏㅑ ㅓㅕ ㅗㅛ ㅜㅠ ㅐㅒ ㅔㅖ";
	// key_sw_keyboard 0..5: what a key tapped again right after itself gives (vega's keys as LatinKeyboardView
	// labels them), and the vowels that combine (naratgul's ㅏ key gives ㅓ on its second tap: after ㅜ it is ㅝ at once)
	static final String[] CYCLES = { "", DANMOUM, DANMOUM, "ㄱㅋㄲ ㄴㄹ ㄷㅌㄸ ㅂㅍㅃ ㅅㅎㅆ ㅈㅊㅉ ㅇㅁ", "ㅏㅓ ㅗㅜ",
		"ㄱㅋㄲ ㄴㄹ ㄷㅌㄸ ㅂㅍㅃ ㅁㅅㅆ ㅇㅎ ㅈㅊㅉ ㅏㅑ ㅓㅕ ㅗㅛ ㅜㅠ" };
	static final String[] COMBINE = { VOWELS, VOWELS, VOWELS, VOWELS_CHEONJIIN, VOWELS_I + "ㅜㅏㅝ", VOWELS_I };

	final int mMode;
	// initial, vowel, final, the last jamo typed; and the syllable before each jamo, for delete
	char[] mSyl = new char[4];
	final ArrayDeque<char[]> mHistory = new ArrayDeque<char[]>();
	int mLastKey;
	int mTaps;

	public HangulAutomata(int mode) {
		mMode = mode;
	}

	// a key of the Korean layout; false when it is no Korean letter (the caller handles it)
	public boolean key(InputConnection ic, int code) {
		// cheonjiin and vega: space ends the syllable without typing a space
		if (code == ' ') return (mMode == 3 || mMode == 5) && finish(ic);
		if (ic == null || !(code >= 'ㄱ' && code <= 'ㅣ' || code == 'ㆍ' || code == KEYCODE_STROKE || code == KEYCODE_DOUBLE)) return false;
		String cycle = null;
		for (String c : CYCLES[mMode].split(" ")) {
			if (c.length() > 0 && c.charAt(0) == code) cycle = c;
		}
		mTaps = code == mLastKey ? mTaps + 1 : 0;
		mLastKey = code;
		char j = (char) code;
		boolean turn = cycle != null && mTaps > 0 && !mHistory.isEmpty();
		if (code < 0) {
			int i = (code == KEYCODE_STROKE ? "ㄱㄴㄷㅁㅂㅅㅈㅇㅏㅓㅗㅜ" : "ㄱㄷㅂㅅㅈ").indexOf(mSyl[3]);
			if (i < 0) return true;
			j = (code == KEYCODE_STROKE ? "ㅋㄷㅌㅂㅍㅈㅊㅎㅑㅕㅛㅠ" : "ㄲㄸㅃㅆㅉ").charAt(i);
			turn = true;
		} else if (turn) {
			j = cycle.charAt(mTaps % cycle.length());
		}
		// a turned jamo takes the place of the last one
		if (turn) mSyl = mHistory.pop();
		String done = add(j);
		ic.beginBatchEdit();
		if (done != null) ic.commitText(done, 1);
		ic.setComposingText(text(mSyl), 1);
		ic.endBatchEdit();
		return true;
	}

	// delete: takes the last jamo off the syllable; false when none is composing
	public boolean delete(InputConnection ic) {
		if (mHistory.isEmpty()) return false;
		mSyl = mHistory.pop();
		mLastKey = 0;
		ic.setComposingText(text(mSyl), 1);
		return true;
	}

	// ends the syllable; false when none was composing
	public boolean finish(InputConnection ic) {
		mLastKey = 0;
		if (mHistory.isEmpty()) return false;
		mHistory.clear();
		mSyl = new char[4];
		if (ic != null) ic.finishComposingText();
		return true;
	}

	// adds a jamo to the syllable; returns the text it ends, or null
	String add(char j) {
		char[] s = mSyl;
		mHistory.push(s.clone());
		if (!isVowel(j)) {
			if (s[0] == 0 && s[1] == 0) s[0] = j;
			else if (s[2] != 0 && combine(FINALS, s[2], j) != 0) s[2] = combine(FINALS, s[2], j);
			else if (s[0] != 0 && s[2] == 0 && s[1] >= 'ㅏ' && s[1] <= 'ㅣ' && JONG.indexOf(j) > 0) s[2] = j;
			else return start(j);
		} else if (s[1] == 0) {
			s[1] = j;
		} else if (s[2] == 0 && combine(COMBINE[mMode], s[1], j) != 0) {
			s[1] = combine(COMBINE[mMode], s[1], j);
		} else if (s[2] != 0) {
			// the final (or the second half of a compound final) begins the next syllable
			char next = s[2];
			s[2] = 0;
			for (int i = 0; i < FINALS.length(); i += 3) {
				if (FINALS.charAt(i + 2) == next) {
					s[2] = FINALS.charAt(i);
					next = FINALS.charAt(i + 1);
				}
			}
			String done = start(next);
			mHistory.push(mSyl.clone());
			mSyl[1] = j;
			mSyl[3] = j;
			return done;
		} else {
			return start(j);
		}
		s[3] = j;
		return null;
	}

	// ends the syllable and begins the next with a jamo
	String start(char j) {
		String done = text(mSyl);
		mSyl = isVowel(j) ? new char[] { 0, j, 0, j } : new char[] { j, 0, 0, j };
		mHistory.clear();
		mHistory.push(new char[4]);
		return done;
	}

	static boolean isVowel(char j) {
		return j >= 'ㅏ' && j <= 'ㅣ' || j == 'ㆍ' || j == '‥';
	}

	static char combine(String table, char a, char b) {
		for (int i = 0; i < table.length(); i += 3) {
			if (table.charAt(i) == a && table.charAt(i + 1) == b) return table.charAt(i + 2);
		}
		return 0;
	}

	static String text(char[] s) {
		if (s[0] != 0 && s[1] >= 'ㅏ' && s[1] <= 'ㅣ') {
			return String.valueOf((char) (0xAC00 + (CHO.indexOf(s[0]) * 21 + s[1] - 'ㅏ') * 28 + JONG.indexOf(s[2])));
		}
		return (String.valueOf(s[0]) + s[1]).replace("\0", "");
	}
}
