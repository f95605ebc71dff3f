// Stand-in for the Kakao SDK's com.kakao.kakaolink.v2.KakaoLinkService (KakaoLink v2). sendDefault hands the
// template to KakaoTalk as the real SDK does, with a kakaolink://send intent (template_json, template_args),
// and answers the callback: onSuccess once KakaoTalk has the intent, onFailure when KakaoTalk is not installed.
package com.kakao.kakaolink.v2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.kakao.message.template.FeedTemplate;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import java.util.Map;

import org.json.JSONObject;

public class KakaoLinkService {
	public static final String KAKAOTALK_PACKAGE = "com.kakao.talk";
	private static final KakaoLinkService instance = new KakaoLinkService();

	public static KakaoLinkService getInstance() {
		return instance;
	}

	public void sendDefault(Context context, FeedTemplate template, Map<String, String> serverCallbackArgs,
			ResponseCallback<KakaoLinkResponse> callback) {
		try {
			context.getPackageManager().getPackageInfo(KAKAOTALK_PACKAGE, 0);
			Uri uri = Uri.parse("kakaolink://send?linkver=4.0&template_json=" + Uri.encode(template.toJSONObject().toString())
					+ "&template_args=" + Uri.encode(new JSONObject(serverCallbackArgs).toString()));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(KAKAOTALK_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
			callback.onFailure(new ErrorResult("KakaoTalk is not installed."));
			return;
		}
		callback.onSuccess(new KakaoLinkResponse());
	}
}
