package com.peldatia.android.bandsdk.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.peldatia.android.bandsdk.api.response.AuthApiResponseDataParser;
import com.peldatia.android.bandsdk.api.response.GameApiResponseDataParser;
import com.peldatia.android.bandsdk.constant.ErrorType;
import com.peldatia.android.bandsdk.entity.AccessToken;
import com.peldatia.android.bandsdk.entity.Bands;
import com.peldatia.android.bandsdk.entity.PostInfo;
import com.peldatia.band.annotations.api.Api;
import com.peldatia.band.annotations.api.ApiResponse;
import com.peldatia.band.annotations.api.Page;
import com.peldatia.band.annotations.api.Pageable;
import com.peldatia.band.annotations.api.parser.data.ResponseDataParserFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class BandSdkTest {

	@BeforeClass
	public static void parsers() {
		// as NaverBand registers them where it sends the requests
		ResponseDataParserFactory.addParser(new GameApiResponseDataParser());
		ResponseDataParserFactory.addParser(new AuthApiResponseDataParser());
	}

	private static void assertRequest(Api<?> api, int method, String url) {
		assertEquals(method, api.getMethod());
		assertEquals(url, api.getUrl(true, "h"));
	}

	private static <T> ApiResponse<T> answer(Api<T> api, int status, String body, boolean gzip) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=UTF-8");
		byte[] data = body.getBytes("UTF-8");
		if (gzip) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream z = new GZIPOutputStream(out);
			z.write(data);
			z.close();
			data = out.toByteArray();
			headers.put("Content-Encoding", "gzip");
		}
		return api.parseResponse(new NetworkResponse(status, data, headers, false));
	}

	@Test
	public void everyCallBuildsItsRequest() throws Exception {
		assertRequest(new AuthApis_().authorize("cid", "ko_KR", "a+b/c="), 0, "https://h/oauth2/authorize?response_type=code&client_id=cid"
				+ "&locale=ko_KR&key_hash=a%2Bb%2Fc%3D&redirect_uri=bandsdkinapp://authorize/app");
		String unsigned = "/oauth2/token?auth_version=1&client_id=cid&code=c+1&grant_type=authorization_code&timestamp=42";
		String url = new AuthApis_().issueAccessToken("cid", "c 1", 42L, "secret").getUrl(false, "h");
		assertTrue(url, url.startsWith("https://h" + unsigned + "&signature="));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("secret".getBytes("UTF-8"), "HmacSHA256"));
		String sig = Base64.getEncoder().encodeToString(mac.doFinal(unsigned.getBytes("UTF-8")));
		assertEquals(sig, URLDecoder.decode(url.substring(url.indexOf("&signature=") + 11), "UTF-8"));
		assertTrue(new AuthApis_().refreshAccessToken("cid", "r", 7L, "secret").getUrl(false, "h")
				.startsWith("https://h/oauth2/token?auth_version=1&client_id=cid&grant_type=refresh_token&refresh_token=r&timestamp=7&signature="));
		assertRequest(new AuthApis_().sendAckForRefreshSuccess("r"), 0, "https://h/oauth2/ack_refresh_token?refresh_token=r");

		assertRequest(new AccountApis_().getProfile(), 0, "https://h/3rd/v2/profile");
		assertRequest(new AccountApis_().getQuotas(), 0, "https://h/3rd/v1/me/quota");
		assertRequest(new AccountApis_().validateAccessToken(), 0, "https://h/3rd/v1/check_access_token");
		assertRequest(new AccountApis_().disconnect(), 1, "https://h/3rd/v1/disconnect");
		assertRequest(new FriendApis_().friends(), 0, "https://h/3rd/v2/friends/connected");
		assertRequest(new MemberApis_().members("b1", true), 0, "https://h/3rd/v2.1/band/members?band_key=b1&exclude_myself=true");
		assertRequest(new BandApis_().bands(), 0, "https://h/3rd/v1/bands");

		Api<Void> post = new BandApis_().post("b1", "body", "http://i/1.jpg", "title", null, "http://l");
		assertRequest(post, 1, "https://h/3rd/v2/band/post");
		Map<String, String> form = new HashMap<String, String>();
		form.put("band_key", "b1");
		form.put("body", "body");
		form.put("image_url", "http://i/1.jpg");
		form.put("sub_title", "title");
		form.put("custom_url", "http://l");
		assertEquals(form, post.getParams()); // the null sub_text is left out
		assertEquals(6, new ChatApis_().invite("u", "b", "t", "m", "i", "c").getParams().size());
		assertRequest(new ChatApis_().message("u", "b", "t", "m", "i", "c"), 1, "https://h/3rd/v2.1/chat/message");

		File photo = new File("p.png");
		Api<Void> join = new GuildBandApis_().joinBand("b1", "me", photo);
		assertEquals(photo, join.getFiles().get("profile_image_file"));
		assertEquals("me", join.getParams().get("name"));
		assertEquals("b1", new GuildBandApis_().leaveBand("b1").getParams().get("band_key"));
		assertEquals("n", new GuildBandApis_().createBand("n").getParams().get("band_name"));
		HashMap<String, String> next = new HashMap<String, String>();
		next.put("after", "p9");
		next.put("band_key", "other");
		assertRequest(new GuildBandApis_().getPosts("b1", new Page(next)), 0, "https://h/3rd/v2/guildband/posts?band_key=b1&after=p9");
		assertRequest(new OfficialBandApis_().getNotices("b1", Page.FIRST_PAGE), 0, "https://h/3rd/v2/officialband/notices?band_key=b1");
		assertRequest(new OfficialBandApis_().joinOfficialBand(), 1, "https://h/3rd/v2/officialband/join");
		assertEquals("http://h/3rd/v2/officialband/is_member", new OfficialBandApis_().isOfficialBandMember().getUrl(false, "h"));
	}

	@Test
	public void responsesParseIntoEntitiesPagesAndErrorCodes() throws Exception {
		ApiResponse<Bands> bands = answer(new BandApis_().bands(), 200,
				"{\"result_code\":1,\"result_data\":{\"bands\":[{\"band_key\":\"b1\",\"name\":\"밴드\"},{\"band_key\":\"b2\",\"name\":\"two\"}]}}", true);
		assertEquals(1, bands.getResultCode());
		assertEquals("b2", bands.getResultData().getBands().get(1).getBandKey());
		assertEquals("밴드", bands.getResultData().getBands().get(0).getName());
		assertEquals("Kim", answer(new AccountApis_().getProfile(), 200, "{\"result_code\":1,\"result_data\":{\"user_key\":\"u\",\"name\":\"Kim\"}}", false).getResultData().getName());
		assertEquals(3, answer(new AccountApis_().getQuotas(), 200, "{\"result_code\":1,\"result_data\":{\"post\":{\"remaining\":3}}}", false).getResultData().getRemaining("post"));
		assertEquals("u2", answer(new FriendApis_().friends(), 200, "{\"result_code\":1,\"result_data\":{\"friends\":[{\"user_key\":\"u2\"}]}}", false).getResultData().getFriends().get(0).getUserKey());
		assertEquals(2, answer(new MemberApis_().members("b", false), 200, "{\"result_code\":1,\"result_data\":{\"members\":[{},{}]}}", false).getResultData().getMembers().size());
		assertEquals("nb", answer(new GuildBandApis_().createBand("x"), 200, "{\"result_code\":1,\"result_data\":{\"band_key\":\"nb\"}}", false).getResultData().getBandKey());
		assertTrue(answer(new OfficialBandApis_().isOfficialBandMember(), 200, "{\"result_code\":1,\"result_data\":{\"is_member\":true}}", false).getResultData().isMember());
		assertNull(answer(new BandApis_().post("b", "x", null, null, null, null), 200, "{\"result_code\":1,\"result_data\":{}}", false).getResultData());

		Pageable<PostInfo> page = answer(new OfficialBandApis_().getPosts("b1", Page.FIRST_PAGE), 200, "{\"result_code\":1,\"result_data\":{\"items\":"
				+ "[{\"post_key\":\"p1\",\"content\":\"hi\"}],\"paging\":{\"previous_params\":null,\"next_params\":{\"after\":\"p1\"}},\"total\":5}}", false).getResultData();
		assertEquals("hi", page.getItems().get(0).getContent());
		assertEquals(5, page.getTotalCount());
		assertTrue(page.hasNextPage());
		assertFalse(page.hasPreviousPage());
		assertEquals("https://h/3rd/v2/officialband/posts?band_key=b1&after=p1", new OfficialBandApis_().getPosts("b1", page.getNextPage()).getUrl(true, "h"));

		ApiResponse<Bands> denied = answer(new BandApis_().bands(), 200, "{\"result_code\":10401,\"result_data\":{\"message\":\"invalid access token\"}}", false);
		assertEquals(10401, denied.getResultCode());
		assertNull(denied.getResultData());
		assertEquals("invalid access token", denied.getErrorData().getString("message"));

		Api<AccessToken> token = new AuthApis_().issueAccessToken("c", "x", 1L, "s");
		assertEquals("t1", answer(token, 200, "{\"access_token\":\"t1\",\"expires_in\":3600}", false).getResultData().getAccessToken());
		ApiResponse<AccessToken> refused = answer(token, 401, "{\"error\":\"invalid_grant\"}", false);
		assertEquals(ErrorType.AUTH_ERROR.getErrorCode(), refused.getResultCode());
		assertNull(refused.getResultData().getAccessToken());
	}
}
