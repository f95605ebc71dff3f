/*
 * Runs a chain of steps, each started from the previous step's success callback. The sign-in
 * redirect gives a code, issueAccessToken trades it for a token, loadBands lists the bands, and a
 * tap on one posts the shared content and closes the activity. Each request goes through send,
 * which wraps an SDK Api in a Volley request and passes the parsed ApiResponse to deliver. Any
 * failure ends in fail, which shows the error. accessToken is the state the steps share: once it
 * is set, getUrl appends it to every non-auth request.
 */
package com.zalnevan.band;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.peldatia.android.bandsdk.api.response.AuthApiResponseDataParser;
import com.peldatia.android.bandsdk.api.response.GameApiResponseDataParser;
import com.peldatia.android.bandsdk.apis.AuthApis_;
import com.peldatia.android.bandsdk.apis.BandApis_;
import com.peldatia.android.bandsdk.entity.AccessToken;
import com.peldatia.android.bandsdk.entity.Bands;
import com.peldatia.band.annotations.api.Api;
import com.peldatia.band.annotations.api.ApiResponse;
import com.peldatia.band.annotations.api.parser.data.ResponseDataParser;
import com.peldatia.band.annotations.api.parser.data.ResponseDataParserFactory;
import com.zalnevan.R;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.myLog;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Posts what ShareDialog shares (extras linkButtonText, subTitle, body, imageUrl) to one of the user's bands:
// BAND sign-in in a WebView, the band list, then the post, all through the BAND SDK's Apis_ sent with Volley.
public class NaverBand extends Activity {
	static final String TAG = "NaverBand";
	static final String REDIRECT_URI = "bandsdkinapp://authorize/app";
	static final String AUTH_HOST = "auth.band.us";
	static final String GAME_HOST = "openapi.band.us";

	static {
		// The static block registers these parsers once, when the class loads, before any response
		// is parsed.
		ResponseDataParserFactory.addParser(new GameApiResponseDataParser());
		ResponseDataParserFactory.addParser(new AuthApiResponseDataParser());
	}

	interface Result<T> {
		void onResult(T data);
	}

	private RequestQueue queue;
	private String accessToken;
	/**
	 * Taken from the intent extras; any of them is null when its extra is absent, and they go
	 * unchanged into the post.
	 */
	private String linkButtonText, subTitle, body, imageUrl;
	private TextView message;
	private ListView bandList;
	CustomToast toast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.naverband);
		toast = new CustomToast(getApplicationContext());
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			linkButtonText = extras.getString("linkButtonText");
			subTitle = extras.getString("subTitle");
			body = extras.getString("body");
			imageUrl = extras.getString("imageUrl");
		}
		try {
			// On a decoding error the text is kept as received.
			if (linkButtonText != null) linkButtonText = URLDecoder.decode(linkButtonText, "UTF-8");
		} catch (Exception e) { e.printStackTrace(); }

		message = (TextView) findViewById(R.id.band_message);
		bandList = (ListView) findViewById(R.id.band_list);
		queue = Volley.newRequestQueue(this);

		final WebView loginView = (WebView) findViewById(R.id.band_login_web);
		loginView.getSettings().setJavaScriptEnabled(true);
		loginView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the app redirect is caught; every other URL, including the sign-in pages,
				// loads in the WebView as usual.
				if (!url.startsWith(REDIRECT_URI)) return false;
				loginView.setVisibility(View.GONE);
				// A redirect without a code parameter reaches issueAccessToken as null, which
				// reports a canceled login.
				issueAccessToken(Uri.parse(url).getQueryParameter("code"));
				return true;
			}
		});
		// The authorize URL carries the client id, the device locale and the signing key hash.
		loginView.loadUrl(getUrl(new AuthApis_().authorize(getString(R.string.band_client_id), Locale.getDefault().toString(), getKeyHash())));
	}

	@Override
	protected void onDestroy() {
		queue.stop();
		super.onDestroy();
	}

	private void issueAccessToken(String code) {
		if (code == null) {
			fail("login canceled");
			return;
		}
		send(new AuthApis_().issueAccessToken(getString(R.string.band_client_id), code, System.currentTimeMillis(),
				getString(R.string.band_secret_key)), new Result<AccessToken>() {
			public void onResult(AccessToken token) {
				// Stored before loadBands so getUrl adds it to the band list request.
				accessToken = token.getAccessToken();
				loadBands();
			}
		});
	}

	private void loadBands() {
		send(new BandApis_().bands(), new Result<Bands>() {
			public void onResult(Bands result) {
				// Kept final so the click listener maps a row position straight to the same band's
				// key.
				final List<Bands.Band> bands = result.getBands();
				List<String> names = new ArrayList<String>();
				for (Bands.Band band : bands) names.add(band.getName());
				message.setText(bands.isEmpty() ? R.string.band_no_bands : R.string.band_choose);
				bandList.setAdapter(new ArrayAdapter<String>(NaverBand.this, android.R.layout.simple_list_item_1, names));
				bandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						post(bands.get(position).getBandKey());
					}
				});
			}
		});
	}

	private void post(String bandKey) {
		// Posting is the last step: success shows a toast and closes the activity, while failure
		// leaves it open with the error shown.
		send(new BandApis_().post(bandKey, body, imageUrl, subTitle, null, linkButtonText), new Result<Void>() {
			public void onResult(Void nothing) {
				toast.showToast(getString(R.string.band_posted));
				finish();
			}
		});
	}

	private <T> void send(final Api<T> api, final Result<T> result) {
		// Method, URL and params all come from the Api, so the same code serves every step; T ties
		// the Api's data type to its Result callback.
		Request<ApiResponse<T>> request = new Request<ApiResponse<T>>(api.getMethod(), getUrl(api), new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// the auth server answers errors with a non-200 status: its body still parses
				if (error.networkResponse != null) {
					try {
						// A parsed error body still goes through deliver, so a failure result code
						// reaches fail with the server's error data.
						deliver(api.parseResponse(error.networkResponse), result);
						return;
					} catch (Exception e) { myLog.e(TAG, "parse: " + e); }
				}
				// Reached for errors without a response or whose body does not parse; the Volley
				// error text is shown.
				fail(String.valueOf(error));
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				// Replaces the default headers with a single gzip Accept-Encoding.
				return Collections.singletonMap("Accept-Encoding", "gzip");
			}

			@Override
			protected Map<String, String> getParams() {
				return api.getParams();
			}

			@Override
			protected Response<ApiResponse<T>> parseNetworkResponse(NetworkResponse response) {
				try {
					// A null cache entry means nothing is stored. A ParseError built from an
					// exception carries no network response, so the error listener sends it
					// straight to fail.
					return Response.success(api.parseResponse(response), null);
				} catch (Exception e) {
					return Response.error(new ParseError(e));
				}
			}

			@Override
			protected void deliverResponse(ApiResponse<T> response) {
				deliver(response, result);
			}
		};
		// No caching, a 10 s timeout and zero retries, so each call is sent once.
		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		queue.add(request);
	}

	private <T> void deliver(ApiResponse<T> response, Result<T> result) {
		// Only RESULT_CODE_SUCCESS reaches the step's callback.
		if (response.getResultCode() == ResponseDataParser.RESULT_CODE_SUCCESS) result.onResult(response.getResultData());
		else fail(response.getResultCode() + " " + response.getErrorData());
	}

	private void fail(String error) {
		myLog.e(TAG, error);
		// Only reports the error; the chain stops because no later step is started.
		message.setText(getString(R.string.band_error, error));
	}

	// The BAND hosts; the setting band.host (host:port) sends every request to that host over plain http
	String getUrl(Api<?> api) {
		String host = System.getProperty("band.host");
		// Without the band.host property the HTTPS host comes from the Api's host name: AUTH maps
		// to AUTH_HOST and every other name to GAME_HOST.
		String url = host == null ? api.getUrl(true, "AUTH".equals(api.getHost()) ? AUTH_HOST : GAME_HOST)
				: api.getUrl(false, host).replaceFirst("^https:", "http:");
		// Auth requests never carry the token, and no request does before it is issued. Others get
		// it with & or ?, depending on whether the URL already has a query, so ".../bands" becomes
		// ".../bands?access_token=...".
		if (accessToken == null || "AUTH".equals(api.getHost())) return url;
		return url + (url.contains("?") ? "&" : "?") + "access_token=" + Uri.encode(accessToken);
	}

	// key_hash: Base64 of the SHA-1 of the app's signing certificate, as BAND registers it
	private String getKeyHash() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// With no signature or on any error this returns an empty string.
			if (info.signatures != null && info.signatures.length > 0) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(info.signatures[0].toByteArray());
				return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
			}
		} catch (Exception e) { e.printStackTrace(); }
		return "";
	}
}
