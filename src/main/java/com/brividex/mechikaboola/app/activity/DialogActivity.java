/*
 * Full-screen host activity that shows one alert chosen by the integer "type" extra and closes
 * once the user answers. onCreate maps the type to a message and button labels, then shows a one-
 * or two-button CommonDialogFragment tagged with that type, with this activity as its listener.
 * The button callbacks switch on the same mType. Some types run an action first: logout and
 * registration, the Play Store, mail or Facebook sharing. Every answer ends with finish().
 */
package com.brividex.mechikaboola.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.register.RegisterIndexActivity;
import com.brividex.mechikaboola.app.helper.FbHelper;
import com.brividex.mechikaboola.app.ui.CommonDialogFragment;
import com.brividex.mechikaboola.app.ui.CommonDialogListener;
import com.brividex.mechikaboola.app.ui.CommonDialogSingleListener;

public class DialogActivity extends BaseActivity implements
        CommonDialogListener, CommonDialogSingleListener {

    private int mType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate: BaseActivity.onCreate looks up a view, which sets up
        // the window's decor, and window features cannot be requested after that.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // A missing extra gives 0, which hits the default case below, so no dialog is shown.
        mType = intent.getIntExtra("type", 0);
        // After a configuration change the restored dialog shows again, so none is added.
        if (savedInstanceState != null) return;
        switch (mType) {
            case 401:
                // 401 is the only single-button type whose button does more than close; see
                // onDialogClick.
                setSingleDialog(R.string.AlertInvalidMessage, R.string.AlertSignoutBtnText, false);
                break;
            case 403:
                setSingleDialog(R.string.AlertCanNotRespondMessage, R.string.CmnClose, false);
                break;
            case 404:
                setSingleDialog(R.string.TimeLineNoMovieText, R.string.CmnClose, false);
                break;
            case 505:
                // The two-button types 505, 2000 and 3000 act in onDialogRightClick; their left
                // button only closes.
                setDialog(R.string.AlertForceVersionUpdateMessage,
                        R.string.CmnClose, R.string.AlertUpdateBtnText, false);
                break;
            case 503:
                setSingleDialog(R.string.AlertMaintenanceMessage, R.string.CmnClose, false);
                break;
            case 500:
                setSingleDialog(R.string.AlertNetworkErrorMessage, R.string.CmnClose, false);
                break;
            case 9999:
                setSingleDialog(R.string.AlertNoInternetMessage, R.string.CmnClose, false);
                break;
            case 2000:
                setDialog(R.string.AlertShareWithMail, R.string.CmnNo, R.string.CmnYes, false);
                break;
            case 3000:
                setDialog(R.string.ABCFBShareAlert, R.string.CmnNo, R.string.CmnYes, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDialogClick(CommonDialogFragment dialog) {
        // Only type 401 does work before closing; for example, type 503 just finishes.
        switch (mType) {
            case 401:
                goLogin();
                break;
        }
        finish();

    }

    @Override
    public void onDialogLeftClick(CommonDialogFragment dialog) {
        finish();
    }

    @Override
    public void onDialogRightClick(CommonDialogFragment dialog) {
        // Types with no right-button action, including every single-button type, fall to default
        // and simply finish.
        switch (mType) {
            case 505:
                App.goPlayStore();
                break;
            case 2000:
                goMail();
                break;
            case 3000:
                openFbShare();
                break;
            default:
                break;
        }
        finish();
    }

    private void goLogin() {
        App.logout(this, false);
        Intent intent = new Intent(this, RegisterIndexActivity.class);
        startActivity(intent);
    }

    private void openFbShare() {
        Intent intent = getIntent();
        // A missing "url" extra passes null on to the share helper.
        String url = intent.getStringExtra("url");
        FbHelper.openDirectShare(url);

    }

    private void goMail() {
        Intent intent = getIntent();
        String permalink = intent.getStringExtra("permalink");
        String comment = intent.getStringExtra("comment");

        String subject = getString(R.string.ShareMailEndSubject);
        // The permalink fills two placeholders after the comment, so comment "Nice" and permalink
        // P format the body with ("Nice", P, P).
        String body = getString(R.string.ShareMailEndBody, comment, permalink,
                permalink);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/html");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body is parsed as HTML, so the text extra carries styled text rather than raw
        // markup.
        send.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        // A chooser titled "Email:" lets the user pick any app that handles ACTION_SEND with
        // text/html.
        startActivity(Intent.createChooser(send, "Email:"));
        
    }

    private void setDialog(int textId, int leftTitle, int rightTitle, boolean isCancel) {
        CommonDialogFragment newFragment = CommonDialogFragment.newInstance(
                getString(textId), CommonDialogFragment.DOUBLE, isCancel, getString(leftTitle), getString(rightTitle));
        // The fragment tag is the type as text, e.g. "505".
        newFragment.show(getSupportFragmentManager(), "" + mType);
        newFragment.setCommonDialogListener(this);
    }

    private void setSingleDialog(int textId, int rightTitle, boolean isCancel) {
        CommonDialogFragment newFragment = CommonDialogFragment.newInstance(
                getString(textId), CommonDialogFragment.SINGLE, isCancel, getString(rightTitle), null);
        newFragment.show(getSupportFragmentManager(), "" + mType);
        newFragment.setCommonDialogSingleListener(this);
    }
}
