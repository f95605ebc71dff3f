package com.peldatia.android.bandsdk.apis;

import static org.junit.Assert.*;

import com.android.volley.NetworkResponse;
import com.peldatia.android.bandsdk.api.response.*;
import com.peldatia.android.bandsdk.constant.ErrorType;
import com.peldatia.android.bandsdk.entity.*;
import com.peldatia.band.annotations.api.*;
import com.peldatia.band.annotations.api.parser.data.ResponseDataParserFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BandSdkTest {

	/**
	 * Runs once before the class; these parsers must be registered before any parseResponse in the
	 * tests.
	 */
	@BeforeClass
	public static void parsers() {
		ResponseDataParserFactory.addParser(new GameApiResponseDataParser());
		ResponseDataParserFactory.addParser(new AuthApiResponseDataParser());
	}

	/** JSON written with ' for "; gzip: see NaverBandTest. */
	private static <T> ApiResponse<T> answer(Api<T> api, int status, String json) throws Exception {
		// Every ' becomes ", so no value in these tests can hold an apostrophe.
		byte[] data = json.replace('\'', '"').getBytes("UTF-8");
		// The charset header makes the body decode as UTF-8, which the Korean band name needs;
		// false is notModified.
		return api.parseResponse(new NetworkResponse(status, data, Map.of("Content-Type", "application/json; charset=UTF-8"), false));
	}

	private static <T> T data(Api<T> api, String resultData) throws Exception {
		// Wraps the payload in the envelope with result_code 1, the success code these tests use.
		return answer(api, 200, "{'result_code':1,'result_data':" + resultData + "}").getResultData();
	}

	@Test
	public void everyCallBuildsItsRequest() throws Exception {
		Api<?>[] calls = { new AuthApis_().authorize("cid", "ko_KR", "a+b/c="), new AuthApis_().issueAccessToken("cid", "c 1", 42L, "s"),
				new AuthApis_().refreshAccessToken("cid", "r", 7L, "s"), new AuthApis_().sendAckForRefreshSuccess("r"),
				new AccountApis_().getProfile(), new AccountApis_().getQuotas(), new AccountApis_().validateAccessToken(), new AccountApis_().disconnect(),
				new FriendApis_().friends(), new BandApis_().bands(), new MemberApis_().members("b1", true), new ChatApis_().message("u", "b", "t", "m", "i", "c"),
				new ChatApis_().invite("u", "b", "t", "m", "i", "c"), new GuildBandApis_().getPosts("b1", new Page(new HashMap<String, String>(Map.of("after", "p9",
				"band_key", "x")))), new GuildBandApis_().createBand("n"), new GuildBandApis_().leaveBand("b"), new OfficialBandApis_().getNotices("b1", Page.FIRST_PAGE),
				new OfficialBandApis_().isOfficialBandMember(), new OfficialBandApis_().joinOfficialBand() };
		StringBuilder requests = new StringBuilder();
		for (Api<?> c : calls)
			requests.append(c.getMethod()).append(' ').append(c.getUrl(true, "h")).append('\n');
		assertEquals(("0 /oauth2/authorize?response_type=code&client_id=cid&locale=ko_KR&key_hash=a%2Bb%2Fc%3D&redirect_uri=bandsdkinapp://authorize/app\n"
				+ "0 /oauth2/token?auth_version=1&client_id=cid&code=c+1&grant_type=authorization_code&timestamp=42"
				+ "&signature=fmT1A3gvGPmhQpMHQT1X84%2FdIWYMC72s6KUoRxKCgvs%3D\n" // HmacSHA256 with the secret s, Base64
				+ "0 /oauth2/token?auth_version=1&client_id=cid&grant_type=refresh_token&refresh_token=r&timestamp=7"
				+ "&signature=I0%2FIM8qB5freI23gugcwvOh43s36C6H%2BUET49QGoStk%3D\n"
				+ "0 /oauth2/ack_refresh_token?refresh_token=r\n0 /3rd/v2/profile\n0 /3rd/v1/me/quota\n0 /3rd/v1/check_access_token\n1 /3rd/v1/disconnect\n"
				+ "0 /3rd/v2/friends/connected\n0 /3rd/v1/bands\n0 /3rd/v2.1/band/members?band_key=b1&exclude_myself=true\n1 /3rd/v2.1/chat/message\n"
				+ "1 /3rd/v2.1/chat/invite\n0 /3rd/v2/guildband/posts?band_key=b1&after=p9\n1 /3rd/v2/guildband/create\n1 /3rd/v2/guildband/leave\n"
				+ "0 /3rd/v2/officialband/notices?band_key=b1\n0 /3rd/v2/officialband/is_member\n1 /3rd/v2/officialband/join\n").replace(" /", " https://h/"),
				requests.toString());
		// Map equality ignores order, so only the set of params counts.
		assertEquals(Map.of("band_key", "b1", "body", "body", "image_url", "http://i/1.jpg", "sub_title", "title", "custom_url", "http://l"),
				new BandApis_().post("b1", "body", "http://i/1.jpg", "title", null, "http://l").getParams()); // the null sub_text is left out
		File photo = new File("p.png");
		assertEquals(photo, new GuildBandApis_().joinBand("b1", "me", photo).getFiles().get("profile_image_file"));
	}

	@Test
	public void responsesParseIntoEntitiesPagesAndErrorCodes() throws Exception {
		Bands bands = data(new BandApis_().bands(), "{'bands':[{'band_key':'b1','name':'밴드'},{'band_key':'b2'}]}");
		assertEquals("b2 밴드", bands.getBands().get(1).getBandKey() + " " + bands.getBands().get(0).getName());
		assertEquals(Profile.class, data(new AccountApis_().getProfile(), "{'name':'Kim'}").getClass());
		assertEquals(Quotas.class, data(new AccountApis_().getQuotas(), "{'post':{'remaining':3}}").getClass());
		assertEquals(Friends.class, data(new FriendApis_().friends(), "{'friends':[{'user_key':'u2'}]}").getClass());
		assertEquals(Members.class, data(new MemberApis_().members("b", false), "{'members':[{},{}]}").getClass());
		assertEquals(BandKey.class, data(new GuildBandApis_().createBand("x"), "{'band_key':'nb'}").getClass());
		assertEquals(OfficialBand.class, data(new OfficialBandApis_().isOfficialBandMember(), "{'is_member':true}").getClass());

		// previous_params is null; next_params becomes the next page's query, shown below after
		// band_key.
		Pageable<PostInfo> page = data(new OfficialBandApis_().getPosts("b1", Page.FIRST_PAGE), "{'items':[{'post_key':'p1','content':'hi'}],"
				+ "'paging':{'previous_params':null,'next_params':{'after':'p1'}},'total':5}");
		assertEquals(PostInfo.class, page.getItems().get(0).getClass());
		assertTrue(page.hasNextPage());
		assertEquals("https://h/3rd/v2/officialband/posts?band_key=b1&after=p1", new OfficialBandApis_().getPosts("b1", page.getNextPage()).getUrl(true, "h"));

		// HTTP 200 but a result_code other than 1: the code is kept and result_data becomes the
		// error data.
		ApiResponse<Bands> denied = answer(new BandApis_().bands(), 200, "{'result_code':10401,'result_data':{'message':'bad token'}}");
		assertEquals(10401, denied.getResultCode());
		assertEquals("bad token", denied.getErrorData().getString("message"));

		Api<AccessToken> token = new AuthApis_().issueAccessToken("c", "x", 1L, "s");
		assertEquals("t1", answer(token, 200, "{'access_token':'t1'}").getResultData().getAccessToken());
		// The token endpoint has no envelope: access_token sits at the top level. A 401 maps to
		// AUTH_ERROR, yet getResultData is still non-null.
		ApiResponse<AccessToken> refused = answer(token, 401, "{'error':'invalid_grant'}");
		assertEquals(ErrorType.AUTH_ERROR.getErrorCode(), refused.getResultCode());
		assertNull(refused.getResultData().getAccessToken());
	}

	@Test
	public void plainResultsNumberListsAndWebUrls() throws Exception {
		// With these result types, a one-field object in result_data yields that field's value:
		// {'count':3} gives 3, {'message':'ok'} gives "ok".
		assertEquals(Integer.valueOf(3), data(new Api<Integer>(0, Scheme.HTTPS, "h", "/v1/n", null, null, false, Integer.class, Integer.class), "{'count':3}"));
		assertEquals(List.of(1L, 2L), data(new Api<List>(0, Scheme.HTTPS, "h", "/v1/l", null, null, false, List.class, Long.class), "[1,2]"));
		assertEquals("ok", data(new Api<String>(0, Scheme.HTTPS, "h", "/v1/s", null, null, false, String.class, String.class), "{'message':'ok'}"));
		Api<Boolean> v0 = new Api<Boolean>(0, Scheme.HTTPS, "h", "/api/m2/b", null, null, false, Boolean.class, Boolean.class);
		// A body with only a 'return' string still parses; 'true' becomes Boolean.TRUE.
		assertEquals(Boolean.TRUE, answer(v0, 200, "{'return':'true'}").getResultData());
		// CONDITIONAL resolves to https here; HTTP stays http.
		assertEquals("https://h/u", new WebUrl(Scheme.CONDITIONAL, "h", "/u").getUrl("h"));
		assertEquals("http://h/u", new WebUrl(Scheme.HTTP, "h", "/u").getUrl("h"));
	}
}
