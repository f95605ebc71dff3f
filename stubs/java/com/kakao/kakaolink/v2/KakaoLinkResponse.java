// Stand-in for the Kakao SDK's com.kakao.kakaolink.v2.KakaoLinkResponse: the success answer of sendDefault
// (the real one carries the template id and warnings, which the app does not read).
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse {
}
