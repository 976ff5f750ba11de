/*
 * Fetches friend lists with auto_follow=true, paged by an offset that grows by limit. The
 * callback's timeout is raised to 300 seconds first.
 */
package com.brividex.mechikaboola.app.api;

import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.helper.FbHelper;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApiSocialFriend extends BaseApi {

    private final int TIME_OUT = 300 * 1000;  // 300sec
	private final String NOTIFICATION_URL = Consts.API.getDomain() + "user/me/notification";

    public int limit = 20;
    private int mOffset = 0;

    /**
     * Lists friends from user/me/both/friends, sending the current offset.
     */
    public void getForRecommend(CommonCallback<JSONObject> callback) {
        callback.setTimeoutTime(TIME_OUT);
        String url = Consts.API.getDomain() + "user/me/both/friends";
        Map<String, Object> params = getParams();
        params.put("offset", "" + mOffset);
        params.put("auto_follow", "true");

        getObject(url, params, callback);
    }

	public void getForSearchFriend(int snsType, CommonCallback<JSONObject> callback) {
        // 2: Twitter, otherwise Facebook
        String type = (snsType == 2) ? "twitter" : "facebook";
        String url = Consts.API.getDomain() + "user/me/" + type + "/friends";
        callback.setTimeoutTime(TIME_OUT);

        Map<String, Object> params = getParams();
        params.put("offset", "" + mOffset);
        params.put("auto_follow", "true");
		if (snsType == 2) {
            String token = SharedUtil.getTwToken();
            String secret = SharedUtil.getTwSecret();
			// The Twitter credentials are added only when both token and secret are stored.
			// Otherwise the request goes without them.
			if ((token != null) && (secret != null)) {
				params.put("tw_token", SharedUtil.getTwToken());
				params.put("tw_secret", SharedUtil.getTwSecret());
			}
		} else {
            String fb = FbHelper.getAccessToken();
			// Without a Facebook access token, the request is sent with no fb_token.
			if (fb != null) {
				params.put("fb_token", FbHelper.getAccessToken());
			}
		}
		getObject(url, params, callback);
	}

    /**
     * With the default limit of 20, the offset goes 0, 20, 40. Because limit is public, a caller
     * can change the step.
     */
    public void incrementOffset() {
        mOffset += limit;
    }

    public void clearOffset() {
        mOffset = 0;
    }

}
