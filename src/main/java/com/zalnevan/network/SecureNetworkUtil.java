/*
 * Static helpers that report network state (airplane mode, Wi-Fi, mobile, roaming, Wi-Fi MAC) and
 * build or decode encrypted request strings with MCrypt. The URL builders call getEncString, which
 * keys MCrypt with a number followed by Common's IV string. getPrivateEncString and
 * getPrivateDecString key it with getIV, whose number comes from getPrivateKeyNumber.
 * getPrivateKeyNumber and getPrivateKey both read the user_enc_key preference and decrypt the
 * value it points to through getDecPassword, which itself uses getDecString with number 9.
 */
package com.zalnevan.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.widget.myLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * 네트워크 환경들을 체크하는 유틸리티 클래스
 * 
 */
public class SecureNetworkUtil {

    private static final String TAG = "SecureNetworkUtil";
    
    public SecureNetworkUtil() {

    }

    /***
     * 비행모드 확인하기.
     * 
     * @param context
     *            context
     * @return 비행모드일 경우 true 비행모드가 아닐 경우 false
     */
    public static boolean isAirplaneMode(Context context) {
        // Any nonzero setting counts as on; a missing setting lands in the catch and reports
        // false.
        boolean state = false;
        int stateValue = 0;
        try {
        	// Before JELLY_BEAN_MR1 the System constant names the setting; from that release on
        	// the Global constant is used.
        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                stateValue = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
        	}else {
                stateValue = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
        	}
            if(stateValue != 0) {
            	state = true;
            }
        } catch (Settings.SettingNotFoundException e) {
        	state = false;
        }

        return state;
    }

    /**
     * 현재 WIFI에 연결되어 있는지 확인
     * 
     * @param context
     *            context
     * @return 연결되어 있으면 true 아니면 false
     */
    public static boolean isWifiMode(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo can return null when the device has no network of that type, so null
        // counts as not connected.
        return wifi != null && wifi.isConnected();
    }

    /**
     * 현재 Mobile Network에 연결되어 있는지 확인
     * 
     * @param context
     *            context
     * @return 연결되어 있으면 true 아니면 false
     */
    public static boolean isMobileMode(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.isConnected();
    }

    /**
     * Data Roaming 설정이 되어 있는지 확인
     * 
     * @param context
     *            context
     * @return 설정이 되어 있으면 true 아니면 false
     */
    public static boolean isRoaming(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reports whether the device is roaming on its current network, not the user's data
        // roaming preference.
        if (telManager.isNetworkRoaming()) {
            return true;
        }
        return false;
    }

    /**
     * Mobile Network MAC Address 조회는 지원하지 않으며 항상 null을 Return 한다.
     * 
     * @return null
     */
    public static String getMobileNetworkMACAddress() {
		return null;
	}
    
    public static boolean isDualUsim() {
        return false;
    }

    /**
     * 현재 장치의 Wi-Fi MAC Address를 Return 한다.
     * 
     * @return MAC Address
     */
    public static String getWifiMACAddress(Context context) {

        WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns null when the Wi-Fi service is unavailable.
        if(mainWifi == null) return null;
        WifiInfo info = mainWifi.getConnectionInfo();
        return info.getMacAddress();
    }
    
    public static String getURLwithParams(Context ctx, String url, int no, String username) throws Exception {

    	// Delegates with no extra query string.
    	return getURLwithParams(ctx, url, no, username, null);
    }
    
    /**
     * Builds url?enc=...&no=...&country=..., where enc is username encrypted under a key derived
     * from no, and country is the default locale such as en_US. A non-empty params is appended
     * after a final ampersand. Nothing is URL-encoded, so callers must pass values that need no
     * escaping.
     */
    public static String getURLwithParams(Context ctx, String url, int no, String username, String params) throws Exception {
    	String country = Locale.getDefault().toString();
    	url = url + "?enc=" + getEncString(no, username);
    	url = url + "&no=" + String.valueOf(no);
    	url = url + "&country=" + country;
    	if(!TextUtils.isEmpty(params))
    		url += "&" + params;
    	myLog.d(TAG, "getURLwithParams=" + url);
    	return url;
    }

    /**
     * Same layout as the five-argument form, but enc encrypts the string Common builds from list
     * and params, and params2 is the extra query string.
     */
    public static String getURLwithParams(Context ctx, String url, int no, HashMap<String, String> list, String[] params, String params2) throws Exception {
    	String country = Locale.getDefault().toString();
    	url = url + "?enc=" + getEncString(no, Common.getEncryptStringFromLinkParams(list, params));
    	url = url + "&no=" + String.valueOf(no);
    	url = url + "&country=" + country;
    	if(!TextUtils.isEmpty(params2))
    		url += "&" + params2;
    	myLog.d(TAG, "getURLwithParams=" + url);
    	return url;
    }

    /**
     * The key seed is no's decimal digits followed by Common's IV string, cut to 16 characters.
     * For no = 123 that is "123" plus the first 13 IV characters. The combined string must be at
     * least 16 characters long or substring throws.
     */
    public static String getEncString(int no, String username) throws Exception {
    	String seed = String.valueOf(no) + Common.MYCRYPT_IV(Common.cryptIvs);
    	seed = seed.substring(0, 16);
    	MCrypt mcrypt = new MCrypt(seed);
    	String enc = MCrypt.bytesToHex(mcrypt.encrypt(username));
    	return enc;
    }
    
    /**
     * Mirror of getEncString using the same seed, so both sides must use the same no. Decryption
     * failures are printed and yield null.
     */
    public static String getDecString(int no, String src) {
    	String seed = String.valueOf(no) + Common.MYCRYPT_IV(Common.cryptIvs);
    	seed = seed.substring(0, 16);
    	MCrypt mcrypt = new MCrypt(seed);
    	String dec = null;
		try {
			dec = new String(mcrypt.decrypt(src));
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return dec;
    }
    
    /**
     * Keeps only printable ASCII, codes 32 through 126, so "a\tb" becomes "ab". A null str throws.
     */
    public static String getAsciiFilter(String str) {
        StringBuilder builder = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                if ((ch > 31) && (ch < 127)) {
                        builder.append(ch);
                }
        }
        return builder.toString();
    }

    /**
     * Normalises MCrypt.getNewKey's result to exactly 16 characters. Longer keys are cut. Shorter
     * ones are left-padded with spaces by %16s and the spaces become zeros, so "abc" becomes
     * thirteen zeros followed by abc. Any spaces inside the key are zeroed as well.
     */
    public static String getIV(Context ctx) {
    	long key = getPrivateKeyNumber(ctx);
    	String iv = MCrypt.getNewKey(key);
    	if(iv.length() > 16)
    		iv = iv.substring(0, 16);
    	else
    		iv = String.format("%16s", iv);
    	iv = iv.replaceAll(" ", "0");
    	return iv;
    }
    
    /**
     * Same normalisation with a caller-chosen number. getPrivateDecString passes 9, the default
     * getPrivateKeyNumber returns when no key is stored.
     */
    public static String getIV(Context ctx, int no) {
    	String iv = MCrypt.getNewKey(no);
    	if(iv.length() > 16)
    		iv = iv.substring(0, 16);
    	else
    		iv = String.format("%16s", iv);
    	iv = iv.replaceAll(" ", "0");
    	return iv;
    }
    
    /**
     * Encrypts src under the getIV key. A source over 2000 bytes only triggers a warning toast and
     * is still encrypted. When a private key exists, it is appended after MCrypt.PRIVATE_KEY_PART
     * before encryption, and one v is inserted into the hex result so getPrivateDecString can
     * recognise such text.
     */
    public static String getPrivateEncString(Context ctx, String src) throws Exception {
		String seed = getIV(ctx);
		if(!TextUtils.isEmpty(src)) {
			if(src.getBytes().length > 2000) {
		        Toast.makeText(ctx, ctx.getResources().getString(R.string.enc_text_overflow_size),Toast.LENGTH_LONG).show();
			}
        	myLog.d(TAG, "--- getPrivateEncString String size : " + src.getBytes().length + " byte");
		}
		MCrypt mcrypt = new MCrypt(seed);
		String priKey = getPrivateKey(ctx);
		if(!TextUtils.isEmpty(priKey)) {
			src += MCrypt.PRIVATE_KEY_PART + priKey;
		}
		String enc = MCrypt.bytesToHex(mcrypt.encrypt(src.getBytes()));
		if(!TextUtils.isEmpty(priKey)) {
			// 개인키가 있으면 암호문 임의 위치에 표시 문자 "v"를 끼워 넣는다
			int randIndex = new Random().nextInt(enc.length());
			enc = enc.substring(0, randIndex) + "v" + enc.substring(randIndex);
		}
		return enc;
	}

    /**
     * Reverses getPrivateEncString, and empty input gives "". With a private key and no v marker,
     * the text is decrypted with getIV(ctx, 9) and returned without a key check. With the marker,
     * every v is removed and the plaintext must end in PRIVATE_KEY_PART plus exactly the stored
     * key, otherwise "" is returned. Without a private key, marked text is rejected.
     */
    public static String getPrivateDecString(Context ctx, String encSrc) {
    	
		String seed = getIV(ctx);
		MCrypt mcrypt = new MCrypt(seed);
		String dec = "";
		if(TextUtils.isEmpty(encSrc))
			return "";
		String priKey = getPrivateKey(ctx);
		try {
			boolean useNo = false;
			int randIndex = encSrc.indexOf("v");
			if(!TextUtils.isEmpty(priKey)) {
				if(randIndex <= -1) {
					seed = getIV(ctx, 9);
					mcrypt = new MCrypt(seed);
					useNo = true;
				}else {
					// Removes every v, so the marker is only recoverable if the cipher text itself
					// never contains a v.
					encSrc = encSrc.replaceAll("v", "");
				}
			}else {
				if(randIndex > -1) {
					return "";
				}
			}
			if(mcrypt != null)
				dec = new String(mcrypt.decrypt(encSrc));
			if(!TextUtils.isEmpty(dec)) {
				if(!TextUtils.isEmpty(priKey) && !useNo) {
					int priIdx = dec.indexOf(MCrypt.PRIVATE_KEY_PART);
					if(priIdx > -1) {
						String serInfo = dec.substring(priIdx);
						serInfo = serInfo.replaceAll(MCrypt.PRIVATE_KEY_PART, "");
						dec = dec.substring(0, priIdx);
						if(priKey.equals(serInfo)){
							return dec;
						}
					}
					return "";
				}
			}else{
				dec = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dec;
	}

    /**
     * The decrypted stored key parsed as a long, or 9 when nothing is stored or it decrypts to
     * empty. A stored key that is not a decimal number makes parseLong throw.
     */
    public static long getPrivateKeyNumber(Context ctx) {
    	String password_address = Common.getSharedPreferencesString("user_enc_key", ctx);
    	long no = 9;//default
    	if(!TextUtils.isEmpty(password_address)) {
            String ckAddr = getDecPassword(password_address, ctx);
            if(!TextUtils.isEmpty(ckAddr)) {
            	no = Long.parseLong(ckAddr);
            }
    	}
    	return no;
    }

    /**
     * Same lookup as getPrivateKeyNumber, but returns the text itself, or "" when it is absent.
     */
    public static String getPrivateKey(Context ctx) {
    	String password_address = Common.getSharedPreferencesString("user_enc_key", ctx);
    	if(!TextUtils.isEmpty(password_address)) {
            String ckAddr = getDecPassword(password_address, ctx);
            if(!TextUtils.isEmpty(ckAddr)) {
            	return ckAddr;
            }
    	}
    	return "";
    }

    /**
     * Two-step lookup. password_address names a second preference, user_enc_key_<address>, whose
     * value is decrypted with getDecString(9, ...) and trimmed. Returns "" when either preference
     * is missing or decryption yields nothing.
     */
    private static String getDecPassword(String password_address, Context ctx) {
    	String cipherText = Common.getSharedPreferencesString("user_enc_key_" + password_address, ctx);
        if(!TextUtils.isEmpty(cipherText)) {
            String clearText = getDecString(9, cipherText);
            if(!TextUtils.isEmpty(clearText)){
            	clearText = clearText.trim();
        		return clearText;
            }
        }
        return "";
    }
    
}
