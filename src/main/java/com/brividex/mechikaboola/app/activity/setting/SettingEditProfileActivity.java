/*
 * Lets the user edit their name, URL, mail, profile text and icon, with each field prefilled from
 * the values held by SharedUtil. Each text field turns red or black after every edit, based on its
 * validator. On send, each field is compared with its stored value, and only changed ones are kept
 * in the mPost fields. They are validated in the order name, URL, mail, profile, and the first
 * failure stops the send. ApiMeProfile.update then posts them with the icon bitmap; a 200 reply
 * writes the changes back and finishes with RESULT_OK. The icon comes from the gallery or camera
 * via the picker dialog and onActivityResult.
 */
package com.brividex.mechikaboola.app.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.register.SelectPicTypeDialogFragment;
import com.brividex.mechikaboola.app.activity.register.SelectPicTypeDialogListener;
import com.brividex.mechikaboola.app.api.ApiMeProfile;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.ui.UserIcon;
import com.brividex.mechikaboola.app.util.ImageUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.app.util.ValidationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingEditProfileActivity extends BaseActivity implements SelectPicTypeDialogListener {
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CAMERA = 2;
    private AQuery mAq = new AQuery(this);
    /**
     * Both colours are read in onCreate and used by the live text watchers and by the checks on
     * send.
     */
    private int mTextColor;
    private int mTextColorRed;
    private UserIcon mUserIcon;
    /**
     * These four fields are null when the matching field is unchanged, and a null field is not
     * written back on success. They are filled by clickHeaderRight and read later by the API
     * callback.
     */
    private String mPostName;
    private String mPostMail;
    private String mPostUrl;
    private String mPostProfile;
    /**
     * Holds the picked or captured icon, or the bitmap carried over in
     * App.uploadCameraBitmapHolder. It is passed on every send and stays null if no new image was
     * chosen.
     */
    private Bitmap mPostBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_edit_profile);
        getActionBar().hide();
        super.initHeader(this, getString(R.string.SettingProfileEdit));

        mAq.find(R.id.HeaderLeftLable).text(R.string.CmnBack);
        mAq.find(R.id.HeaderRightIcon).gone();
        mAq.find(R.id.HeaderRightLable).text(R.string.CmnSend);
        mAq.find(R.id.HeaderRight).getView().setPadding(0, 0, App.dpToPx(14), 0);

        mTextColor = getResources().getColor (R.color.TxtBlack);
        mTextColorRed = getResources().getColor (R.color.TxtRed);

        setView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The header height is only known after layout, so it is read here rather than in
        // onCreate. The pixel height is turned into dp for the margin call, which pushes the
        // scroll view below the header. This runs on every focus change, including when focus is
        // lost.
        int headerHeight = mAq.find(R.id.Header).getView().getHeight();
        mAq.find(R.id.SettingProfileEditScrollView).margin(0, App.pxToDp(headerHeight), 0,0);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, so a cancelled pick leaves the icon as it was. For
        // the camera, no output URI is given, so the image arrives as the bitmap under the "data"
        // extra.
        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            setGalleryImage(data.getData());
        } else if (requestCode == REQUEST_CAMERA  && resultCode == Activity.RESULT_OK) {
            setCameraImage((Bitmap) data.getExtras().get("data"));
        }
    }


    private void setView() {
        // Each watcher only recolours its field; a red field is checked again and blocked in
        // clickHeaderRight.
        mAq.find(R.id.SettingUserName).text(SharedUtil.getUserName()).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                boolean isValid = ValidationUtil.validateName(s.toString());
                mAq.find(R.id.SettingUserName).textColor(isValid ? mTextColor: mTextColorRed);
            }
        });

        // An empty URL is shown as the "http://" prefix
        String url = SharedUtil.getUserUrl();
        if(url.isEmpty()) {
            url = "http://";
        }
        mAq.find(R.id.SettingUserUrl).text(url).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                boolean isValid = ValidationUtil.validateUrl(s.toString());
                mAq.find(R.id.SettingUserUrl).textColor(isValid? mTextColor: mTextColorRed);
            }
        });

        mAq.find(R.id.SettingUserMail).text(SharedUtil.getUserMail()).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                boolean isValid = ValidationUtil.validateMail(s.toString());
                mAq.find(R.id.SettingUserMail).textColor(isValid? mTextColor: mTextColorRed);
            }
        });

        mAq.find(R.id.SettingProfile).text(SharedUtil.getUserProfile()).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                boolean isValid = ValidationUtil.validateProfile(s.toString());
                mAq.find(R.id.SettingProfile).textColor(isValid? mTextColor: mTextColorRed);
            }
        });

        mUserIcon = (UserIcon) mAq.find(R.id.SettingUserIcon).getView();
        // The holder is app-wide and is set by setCameraImage. When it is set, the last captured
        // photo is used as both the preview and the upload bitmap instead of the stored icon URL.
        if (App.uploadCameraBitmapHolder == null) {
            mUserIcon.setUrl(SharedUtil.getUserIcon());
        } else {
            mPostBitmap = App.uploadCameraBitmapHolder;
            mUserIcon.setBitmap(mPostBitmap);
        }
    }

    @Override
    public void clickHeaderLeft(View v) {
        finish();
    }

    @Override
    public void clickHeaderRight(View v) {
        // All four values are read fresh at send time, not taken from the watchers.
        String name = mAq.find(R.id.SettingUserName).getText().toString();
        String url = mAq.find(R.id.SettingUserUrl).getText().toString();
        String mail = mAq.find(R.id.SettingUserMail).getText().toString();
        String profile = mAq.find(R.id.SettingProfile).getText().toString();

        // Only changed fields are posted; unchanged ones stay null
        if (name.equals(SharedUtil.getUserName())) {
            mPostName = null;
        } else if (ValidationUtil.validateNameWithAlert(name, this)) {
            mPostName = name;
        } else {
            mAq.find(R.id.SettingUserName).textColor(mTextColorRed);
            return;
        }
        mAq.find(R.id.SettingUserName).textColor(mTextColor);

        if (url.equals("http://")){
            url = "";
        }
        if (url.equals(SharedUtil.getUserUrl())) {
            mPostUrl = null;
        } else if (url.isEmpty() || ValidationUtil.validateUrl(url)) {
            mPostUrl = url;
        } else {
            new EasyDialog(this, getString(R.string.AlertInputMishitMessage)).show();
            mAq.find(R.id.SettingUserUrl).textColor(mTextColorRed);
            return;
        }
        mAq.find(R.id.SettingUserUrl).textColor(mTextColor);

        if (mail.equals(SharedUtil.getUserMail())) {
            mPostMail = null;
        } else if (ValidationUtil.validateMailWithAlert(mail, this)){
            mPostMail = mail;
        }else {
            mAq.find(R.id.SettingUserMail).textColor(mTextColorRed);
            return;
        }
        mAq.find(R.id.SettingUserMail).textColor(mTextColor);

        if (profile.equals(SharedUtil.getUserProfile())) {
            mPostProfile = null;
        } else if (ValidationUtil.validateProfile(profile)) {
            mPostProfile = profile;
        } else {
            new EasyDialog(this, getString(R.string.AlertCharacterLimitMessage)).show();
            mAq.find(R.id.SettingProfile).textColor(mTextColorRed);
            return;
        }
        mAq.find(R.id.SettingProfile).textColor(mTextColor);

        CommonCallback<JSONObject> callback = new CommonCallback<>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int id) {
                // Only status 200 counts as success, and only the non-null fields are copied into
                // SharedUtil.
                if (status.getCode() == 200) {
                    if (mPostName != null) {
                        SharedUtil.setUserName(mPostName);
                    }

                    if (mPostUrl != null) {
                        SharedUtil.setUserUrl(mPostUrl);
                    }

                    if (mPostMail != null) {
                        SharedUtil.setUserMail(mPostMail);
                    }

                    if (mPostProfile != null) {
                        SharedUtil.setUserProfile(mPostProfile);
                    }

                    // When the reply carries an "icon" value, it is stored so other screens
                    // reading SharedUtil.getUserIcon see the new image. A JSONException is only
                    // printed.
                    if (json != null && json.has("icon")) {
                        try {
                            SharedUtil.setUserIcon(json.getString("icon"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Intent data = new Intent();
                    SettingEditProfileActivity.this.setResult(RESULT_OK, data);
                    SettingEditProfileActivity.this.finish();
                    return;
                }
                BaseActivity act = SettingEditProfileActivity.this;
                // Status 409 shows the user-exists message; any other failure shows the network
                // error message.
                if (status.getCode() == 409) {
                    new EasyDialog(SettingEditProfileActivity.this, act.getString(R.string.AlertUserExistMessage)).show();
                } else {
                    new EasyDialog(SettingEditProfileActivity.this, act.getString(R.string.AlertNetworkErrorMessage)).show();
                }
            }
        });
        // The callback's own alert is switched off, so only the dialogs chosen in onPost report
        // the result.
        callback.setIsShowAlert(false);
        ApiMeProfile api = new ApiMeProfile(this);
        // The bitmap is sent even when null or unchanged, alongside the four field values.
        api.update(mPostName, mPostUrl, mPostMail, mPostProfile, mPostBitmap, callback);
    }

    @Override
    public void onSelectPicType(int pickType) {
        // Only 3 (camera) and 2 (gallery) start an action; any other value does nothing.
        switch (pickType) {
            case 3:
                goCamera();
                break;
            case 2:
                goGallery();
                break;
        }
    }

    public void clickEditUserIcon(View v) {
        // The dialog reports the user's choice back through onSelectPicType, because this activity
        // is set as its listener.
        SelectPicTypeDialogFragment selectPicTypeDialogFragment = SelectPicTypeDialogFragment.newInstance(3);
        selectPicTypeDialogFragment.show(getSupportFragmentManager(), "selectPicType");
        selectPicTypeDialogFragment.setDialogListener(this);
    }

    protected void goGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    protected void goCamera() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void setGalleryImage(Uri path) {
        // A non-image URI shows a dialog and keeps the current icon.
        if (!ImageUtil.isImage(path)) {
            new EasyDialog(this, getString(R.string.AlbumEditCoverEdit)).show();
        } else {
            // The image is loaded at size 300; a null result leaves both the preview and
            // mPostBitmap unchanged.
            Bitmap bmp = ImageUtil.getBitmapFromDevice(path, 300);
            if(bmp != null) {
                mPostBitmap = bmp;
                mUserIcon.setBitmap(bmp);
            }
        }
    }

    private void setCameraImage(Bitmap bmp) {
        Bitmap bitmap = ImageUtil.makeResizedBmp(bmp, 300);
        if(bitmap != null) {
            mPostBitmap = bitmap;
            // Camera images are also kept in the app-wide holder, which setView reuses when the
            // screen is built again; gallery images are not stored there.
            App.uploadCameraBitmapHolder = bitmap;
            mUserIcon.setBitmap(bitmap);
        }
    }
}
