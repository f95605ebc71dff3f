// Stand-in for the Kakao SDK's com.kakao.message.template.ContentObject: title, image, link and
// description of a feed template ("setDescrption" is the SDK's own spelling).
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentObject {
	private final JSONObject json = new JSONObject();

	public static Builder newBuilder(String title, String imageUrl, LinkObject link) {
		ContentObject content = new ContentObject();
		try {
			content.json.put("title", title).put("image_url", imageUrl).put("link", link.toJSONObject());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return content.new Builder();
	}

	JSONObject toJSONObject() {
		return json;
	}

	public class Builder {
		public Builder setDescrption(String description) {
			try {
				json.put("description", description);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			return this;
		}

		public ContentObject build() {
			return ContentObject.this;
		}
	}
}
