/*
 * Updates the signed-in user's profile by posting to me/profile. update sends whichever of name,
 * url, mail and profile are non-null, plus an optional square picture; updatePassword posts the
 * new and current passwords to the same endpoint.
 */
package com.brividex.mechikaboola.app.api;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.util.ImageUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApiMeProfile extends BaseApi {

    private final String URL = Consts.API.getDomain() + "me/profile";


    public ApiMeProfile(FragmentActivity _activity) {
        setActivity(_activity);
    }


    public void update(String _name, String _url, String _mail, String _profile, Bitmap _pic, CommonCallback<JSONObject> callback) {

        Map<String, Object> params = getParams();

        // Null fields are left out, so only the values given are sent.
        if(_name != null)    params.put("name", _name);
        if(_url != null)     params.put("url", _url);
        if(_mail != null)    params.put("mail", _mail);
        if(_profile != null) params.put("profile", _profile);

        if(_pic != null) {

            // crop to a square whose side is the shorter edge
            int length = _pic.getWidth() < _pic.getHeight()?
                    _pic.getWidth() : _pic.getHeight();

            // Example: a 640x480 picture gives length 480. makeSquareBmp receives an immutable
            // ARGB_8888 copy rather than _pic itself.
            Bitmap dst = ImageUtil.makeSquareBmp(
                    _pic.copy(Bitmap.Config.ARGB_8888, false),
                    length);

            params.put("pic", ImageUtil.BitmapToByteArray(dst));
        }

        postObject(URL, params, callback);
    }


    public void updatePassword(String _password, String _current, CommonCallback<JSONObject> callback) {

        Map<String, Object> params = getParams();

        params.put("password", _password);
        // The current password goes alongside the new one under current_password.
        params.put("current_password", _current);

        postObject(URL, params, callback);
    }
}
