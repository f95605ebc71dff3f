// Stand-in for the Kakao SDK's com.kakao.message.template.LinkObject: the web links of a KakaoLink template.
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkObject {
	private final JSONObject json = new JSONObject();

	public static Builder newBuilder() {
		return new LinkObject().new Builder();
	}

	JSONObject toJSONObject() {
		return json;
	}

	public class Builder {
		public Builder setWebUrl(String url) {
			return put("web_url", url);
		}

		public Builder setMobileWebUrl(String url) {
			return put("mobile_web_url", url);
		}

		public LinkObject build() {
			return LinkObject.this;
		}

		private Builder put(String key, String value) {
			try {
				json.put(key, value);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			return this;
		}
	}
}
