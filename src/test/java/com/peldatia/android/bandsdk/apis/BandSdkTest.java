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

	/** The response of a server with JSON written with ' for ". */
	private static <T> ApiResponse<T> answer(Api<T> api, int status, String json, boolean gzip) throws Exception {
		Map<String, String> headers = new HashMap<String, String>(Map.of("Content-Type", "application/json; charset=UTF-8"));
		byte[] data = json.replace('\'', '"').getBytes("UTF-8");
		if (gzip) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream z = new GZIPOutputStream(out)) {
				z.write(data);
			}
			data = out.toByteArray();
			headers.put("Content-Encoding", "gzip");
		}
		return api.parseResponse(new NetworkResponse(status, data, headers, false));
	}

	private static <T> T data(Api<T> api, String resultData) throws Exception {
		return answer(api, 200, "{'result_code':1,'result_data':" + resultData + "}", false).getResultData();
	}

	@Test
	public void everyCallBuildsItsRequest() throws Exception {
		Object[][] calls = { // call, method, url with host h
				{ new AuthApis_().authorize("cid", "ko_KR", "a+b/c="), 0, "/oauth2/authorize?response_type=code&client_id=cid"
						+ "&locale=ko_KR&key_hash=a%2Bb%2Fc%3D&redirect_uri=bandsdkinapp://authorize/app" },
				{ new AuthApis_().sendAckForRefreshSuccess("r"), 0, "/oauth2/ack_refresh_token?refresh_token=r" },
				{ new AccountApis_().getProfile(), 0, "/3rd/v2/profile" }, { new AccountApis_().getQuotas(), 0, "/3rd/v1/me/quota" },
				{ new AccountApis_().validateAccessToken(), 0, "/3rd/v1/check_access_token" }, { new AccountApis_().disconnect(), 1, "/3rd/v1/disconnect" },
				{ new FriendApis_().friends(), 0, "/3rd/v2/friends/connected" }, { new BandApis_().bands(), 0, "/3rd/v1/bands" },
				{ new MemberApis_().members("b1", true), 0, "/3rd/v2.1/band/members?band_key=b1&exclude_myself=true" },
				{ new ChatApis_().message("u", "b", "t", "m", "i", "c"), 1, "/3rd/v2.1/chat/message" },
				{ new ChatApis_().invite("u", "b", "t", "m", "i", "c"), 1, "/3rd/v2.1/chat/invite" },
				{ new GuildBandApis_().getPosts("b1", new Page(new HashMap<String, String>(Map.of("after", "p9", "band_key", "x")))), 0,
						"/3rd/v2/guildband/posts?band_key=b1&after=p9" },
				{ new GuildBandApis_().createBand("n"), 1, "/3rd/v2/guildband/create" }, { new GuildBandApis_().leaveBand("b"), 1, "/3rd/v2/guildband/leave" },
				{ new OfficialBandApis_().getNotices("b1", Page.FIRST_PAGE), 0, "/3rd/v2/officialband/notices?band_key=b1" },
				{ new OfficialBandApis_().isOfficialBandMember(), 0, "/3rd/v2/officialband/is_member" },
				{ new OfficialBandApis_().joinOfficialBand(), 1, "/3rd/v2/officialband/join" } };
		for (Object[] c : calls) {
			assertEquals(c[1], ((Api<?>) c[0]).getMethod());
			assertEquals("https://h" + c[2], ((Api<?>) c[0]).getUrl(true, "h"));
		}
		assertEquals("http://h/3rd/v1/bands", new BandApis_().bands().getUrl(false, "h"));

		String unsigned = "/oauth2/token?auth_version=1&client_id=cid&code=c+1&grant_type=authorization_code&timestamp=42";
		String url = new AuthApis_().issueAccessToken("cid", "c 1", 42L, "secret").getUrl(false, "h");
		assertTrue(url, url.startsWith("https://h" + unsigned + "&signature="));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("secret".getBytes("UTF-8"), "HmacSHA256"));
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(unsigned.getBytes("UTF-8"))),
				URLDecoder.decode(url.substring(url.indexOf("&signature=") + 11), "UTF-8"));
		assertTrue(new AuthApis_().refreshAccessToken("cid", "r", 7L, "secret").getUrl(false, "h").startsWith(
				"https://h/oauth2/token?auth_version=1&client_id=cid&grant_type=refresh_token&refresh_token=r&timestamp=7&signature="));

		assertEquals(Map.of("band_key", "b1", "body", "body", "image_url", "http://i/1.jpg", "sub_title", "title", "custom_url", "http://l"),
				new BandApis_().post("b1", "body", "http://i/1.jpg", "title", null, "http://l").getParams()); // the null sub_text is left out
		assertEquals("u", new ChatApis_().invite("u", "b", "t", "m", "i", "c").getParams().get("receiver_key"));
		File photo = new File("p.png");
		Api<Void> join = new GuildBandApis_().joinBand("b1", "me", photo);
		assertEquals(photo, join.getFiles().get("profile_image_file"));
		assertEquals("me", join.getParams().get("name"));
	}

	@Test
	public void responsesParseIntoEntitiesPagesAndErrorCodes() throws Exception {
		Bands bands = answer(new BandApis_().bands(), 200, "{'result_code':1,'result_data':{'bands':[{'band_key':'b1','name':'밴드'},"
				+ "{'band_key':'b2','name':'two'}]}}", true).getResultData();
		assertEquals("b2", bands.getBands().get(1).getBandKey());
		assertEquals("밴드", bands.getBands().get(0).getName());
		assertEquals("Kim", data(new AccountApis_().getProfile(), "{'user_key':'u','name':'Kim'}").getName());
		assertEquals(3, data(new AccountApis_().getQuotas(), "{'post':{'remaining':3}}").getRemaining("post"));
		assertEquals("u2", data(new FriendApis_().friends(), "{'friends':[{'user_key':'u2'}]}").getFriends().get(0).getUserKey());
		assertEquals(2, data(new MemberApis_().members("b", false), "{'members':[{},{}]}").getMembers().size());
		assertEquals("nb", data(new GuildBandApis_().createBand("x"), "{'band_key':'nb'}").getBandKey());
		assertTrue(data(new OfficialBandApis_().isOfficialBandMember(), "{'is_member':true}").isMember());
		assertNull(data(new BandApis_().post("b", "x", null, null, null, null), "{}"));

		Pageable<PostInfo> page = data(new OfficialBandApis_().getPosts("b1", Page.FIRST_PAGE), "{'items':[{'post_key':'p1','content':'hi'}],"
				+ "'paging':{'previous_params':null,'next_params':{'after':'p1'}},'total':5}");
		assertEquals("hi", page.getItems().get(0).getContent());
		assertEquals(5, page.getTotalCount());
		assertTrue(page.hasNextPage());
		assertFalse(page.hasPreviousPage());
		assertEquals("https://h/3rd/v2/officialband/posts?band_key=b1&after=p1", new OfficialBandApis_().getPosts("b1", page.getNextPage()).getUrl(true, "h"));

		ApiResponse<Bands> denied = answer(new BandApis_().bands(), 200, "{'result_code':10401,'result_data':{'message':'invalid access token'}}", false);
		assertEquals(10401, denied.getResultCode());
		assertNull(denied.getResultData());
		assertEquals("invalid access token", denied.getErrorData().getString("message"));

		Api<AccessToken> token = new AuthApis_().issueAccessToken("c", "x", 1L, "s");
		assertEquals("t1", answer(token, 200, "{'access_token':'t1','expires_in':3600}", false).getResultData().getAccessToken());
		ApiResponse<AccessToken> refused = answer(token, 401, "{'error':'invalid_grant'}", false);
		assertEquals(ErrorType.AUTH_ERROR.getErrorCode(), refused.getResultCode());
		assertNull(refused.getResultData().getAccessToken());
	}
}
