/*
 * Fetches a user's profile page by page. The URL depends on AppConsts.isABC, and an offset field
 * is sent as a string and advanced by incrementOffset.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.AppConsts;
import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONObject;

public class ApiProfile extends BaseApi {

    public final int LIMIT = 20;
    private final String URL = Consts.API.getDomain();
    private int mOffset = 0;

    public ApiProfile() {}

    public ApiProfile(FragmentActivity activity) {
        setActivity(activity);
        // Requests made through this constructor run with progress turned off.
        setIsProgress(false);
    }
	public void getProfile(int userId, CommonCallback<JSONObject> callback) {
        String url = URL + userId + "/profile";
        // In ABC mode the URL is abc/user/{id} instead of {id}/profile.
        if (AppConsts.isABC) {
            url = URL + "abc/user/" + userId;
        }
		Map<String, Object> params = getParams();
        // The offset steps by LIMIT: 0, then 20, then 40 after two incrementOffset calls.
        // clearOffset resets it to 0.
        params.put("offset", "" + mOffset);

		getObject(url, params, callback);
	}

    public void clearOffset() {
        mOffset = 0;
    }

    public void incrementOffset(){
        mOffset += LIMIT;
    }
}
