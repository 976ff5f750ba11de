/*
 * Posts a bug report to the bug-report endpoint. The user's text is combined with the OS type, the
 * device maker and model, and the app version name, all taken from DeviceUtil.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.util.DeviceUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApiBugReport extends BaseApi {


    public ApiBugReport(FragmentActivity _activity) {
        setActivity(_activity);
    }


    public void send(String _report, CommonCallback<JSONObject> callback) {

        final String url = Consts.API.getDomain() + "bug-report";

        Map<String, Object> params = getParams();
        params.put("os", DeviceUtil.getOsType());
        params.put("device", DeviceUtil.getMaker() + " : " + DeviceUtil.getModel());
        params.put("content", makeReport(_report));

        postObject(url, params, callback);
    }


    /**
     * The content becomes a leading newline, the report, a blank line, then "Version:" and the
     * version name followed by a newline.
     */
    private String makeReport(final String _report) {

        String ver = "\n\nVersion:" + DeviceUtil.getVersionName() + "\n";
        return "\n" + _report + ver;
    }
}
