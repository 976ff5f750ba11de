/*
 * Lets the user type a bug report and send it with the header's right button, while the left
 * button closes without sending. onCreate hides the action bar and sets up the shared header with
 * back and send labels. After the server call returns, the callback sets RESULT_OK and finishes,
 * whatever the response or status, so the caller sees OK even for a failed send.
 */
package com.brividex.mechikaboola.app.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiBugReport;
import com.brividex.mechikaboola.app.api.CommonCallback;

import org.json.JSONObject;

public class BugReportActivity extends BaseActivity{
	private AQuery mAq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bugreport);
        getActionBar().hide();
        super.initHeader(this,getString(R.string.BugReportTitle));
        mAq = new AQuery(this);
        mAq.find(R.id.HeaderLeftLable).text(R.string.CmnBack);
        mAq.find(R.id.HeaderRightIcon).gone();
        mAq.find(R.id.HeaderRightLable).text(R.string.CmnSend);
        // setPadding takes pixels, so the 14 dp right padding is converted first.
        mAq.find(R.id.HeaderRight).getView().setPadding(0, 0, App.dpToPx(14), 0);
    }
    

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
        // The header's height is only known after layout, so it is read on a focus change rather
        // than in onCreate.
        int headerHeight = mAq.find(R.id.Header).getView().getHeight();
    	// The scroll view is pushed down by the header height, converted to dp for AQuery's
    	// margin.
    	mAq.find(R.id.BugreportScrollView).margin(0, App.pxToDp(headerHeight), 0, 0);
    }

    private void sendReport() {
    	// The whole text is sent as typed, including when it is empty.
    	String report = mAq.find(R.id.BugReportEditText).getText().toString();
        CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(
                new CommonCallback.ApiCallbackListener<JSONObject>() {
        			@Override
        			public void onPost(JSONObject json, AjaxStatus status, int id) {
        				Intent data = new Intent();
        				setResult(RESULT_OK, data);
        				finish();
        			}
          });
          ApiBugReport api = new ApiBugReport(this);
	      api.send(report, callback);
    }

	@Override
	public void clickHeaderLeft(View v) {
		this.finish();
	}
	
	@Override
	public void clickHeaderRight(View v) {
		sendReport();
	}
}
