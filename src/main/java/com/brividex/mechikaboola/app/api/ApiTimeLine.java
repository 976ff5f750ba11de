/*
 * Fetches movie timelines of seven kinds, chosen by the type given to the constructor. getUrl
 * picks the endpoint for the type, and setParam adds its paging value. Hot, album and tag use an
 * offset, new and search use a timestamp, and home uses a timestamp when logged in and an offset
 * otherwise. Search also sends the key as q.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.AppConsts;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.util.TextUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApiTimeLine extends BaseApi {

	public static final int TYPE_HOME = 1;
	public static final int TYPE_NEW = 2;
	public static final int TYPE_HOT = 3;
	public static final int TYPE_SEARCH = 4;
	public static final int TYPE_TAG = 5;
	public static final int TYPE_ALBUM = 6;
	public static final int TYPE_ONE = 7;

	/**
	 * The offset step: with 10 it goes 0, 10, 20.
	 */
	public int limit = 10;

	private int mType = TYPE_HOME;
	private int mId = 0;
	private int mOffset = 0;
	private int mTimestamp = 0;
	private String mKey;

	public ApiTimeLine(int type, int id, String key, FragmentActivity activity) {
		mType = type;
		mId = id;
		mKey = key;
	}

	public void get(CommonCallback<JSONObject> callback) {
		Map<String, Object> params = getParams();
		params = setParam(params);

		String url = getUrl();
		getObject(url, params, callback);
	}

	public void incrementOffset() {
		mOffset += limit;
	}

	public void setTimestamp(int timestamp) {
		mTimestamp = timestamp;
	}

	/**
	 * Resets both paging values, because a type uses either the offset or the timestamp.
	 */
	public void clearOffset() {
		mOffset = 0;
		mTimestamp = 0;
	}

	private Map<String, Object> setParam(Map<String, Object> params) {
		// TYPE_ONE matches no case here, so it sends neither an offset nor a timestamp.
		switch (mType) {
		case TYPE_HOT:
		case TYPE_ALBUM:
		case TYPE_TAG:
			params.put("offset", "" + mOffset);
			break;
		case TYPE_HOME:
			if (App.isLogin()) {
				params.put("timestamp", "" + mTimestamp);
			} else {
				params.put("offset", "" + mOffset);
			}
			break;
		case TYPE_NEW:
		case TYPE_SEARCH:
			params.put("timestamp", "" + mTimestamp);
			break;
		}
		if (mType == TYPE_SEARCH) {
			params.put("q", mKey);
		}
		return params;
	}

	private String getUrl() {
		// An unmatched type leaves the URL as an empty string.
		String url = "";
		String domain = Consts.API.getDomain();
		switch (mType) {
		case TYPE_HOT:
			url = AppConsts.isABC ? domain + "abc/hot" : domain + "movie/hot";
			break;
		case TYPE_NEW:
		case TYPE_SEARCH:
			// New and search share movie/search and differ only in the q parameter that search
			// adds.
			url = domain + "movie/search";
			break;
		case TYPE_TAG:
			// The key is URL-encoded because it becomes part of the path.
			url = domain + "movie/tag/" + TextUtil.UrlEncode(mKey);
			break;
		case TYPE_ALBUM:
			url = domain + "album/" + mId;
			break;
		case TYPE_ONE:
			url = domain + "movie/" + mId;
			break;
		case TYPE_HOME:
			// A logged-in home timeline reads "public", while a guest home timeline reads
			// movie/hot.
			if (App.isLogin()) {
				url = domain + "public";
			} else {
				url = domain + "movie/hot";
			}
			break;
		}
		return url;
	}
}
