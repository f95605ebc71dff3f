// Stand-in for the Kakao SDK's com.kakao.message.template.FeedTemplate: a feed message (content and buttons)
// as the JSON KakaoLink sends to KakaoTalk.
package com.kakao.message.template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedTemplate {
	private final ContentObject content;
	private final JSONArray buttons = new JSONArray();

	private FeedTemplate(ContentObject content) {
		this.content = content;
	}

	public static Builder newBuilder(ContentObject content) {
		return new FeedTemplate(content).new Builder();
	}

	public JSONObject toJSONObject() {
		try {
			return new JSONObject().put("object_type", "feed").put("content", content.toJSONObject()).put("buttons", buttons);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public class Builder {
		public Builder addButton(ButtonObject button) {
			try {
				buttons.put(button.toJSONObject());
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			return this;
		}

		public FeedTemplate build() {
			return FeedTemplate.this;
		}
	}
}
