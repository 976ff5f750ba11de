/*
 * Shared registration form for the mail, Facebook and Twitter sign-up routes. onCreate builds the
 * screen only when online: it wires the icon picker, the invite note, the linked terms text and
 * live field validation. Subclasses call setType, setFbInfo or setTwInfo to choose which ApiSignUp
 * call clickHeaderRight makes, and they pass a social icon URL to setSocialIcon. The icon choice
 * comes from the picker dialog through onSelectPicType, which either reuses the downloaded social
 * bitmap or starts the gallery or camera; those results return through onActivityResult. preCheck
 * reads a social pre-check response so that subclasses reveal the form only when the server
 * answers that the account can register.
 */
package com.brividex.mechikaboola.app.activity.register;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.webPage.WebPageActivity;
import com.brividex.mechikaboola.app.api.ApiLogin;
import com.brividex.mechikaboola.app.api.ApiSignUp;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.ui.NonUnderlinedClickableSpan;
import com.brividex.mechikaboola.app.ui.UserIcon;
import com.brividex.mechikaboola.app.util.DeviceUtil;
import com.brividex.mechikaboola.app.util.ImageUtil;
import com.brividex.mechikaboola.app.util.ValidationUtil;

import org.json.JSONException;
import org.json.JSONObject;

// 継承先 Twitter等から送信パターン
// RegisterInputMailActivity メール
// RegisterInputFbActivity Facebook
// RegisterInputTwActivity Twitter
// Editフォーカスによるバリデーション
// SelectPictureDialog(0. ないまま, 1. ソーシャルのアイコン, 2. Galleryの画像, 3. Cameraの画像)

public class RegisterInputBaseActivity extends BaseActivity implements SelectPicTypeDialogListener {

    /**
     * AQuery bound to this activity, used for the view lookups and for the social icon download.
     */
    private AQuery mAq = new AQuery(this);
    /**
     * Assigned in setView, so it stays null when onCreate found no connection; the picker handlers
     * show their images through it.
     */
    private UserIcon mUserIcon;
    /**
     * Last icon downloaded by setSocialIcon; it stays null until a download succeeds, and until
     * then setSocial does nothing.
     */
    private Bitmap mSocialBitmap;
    /**
     * Scaled gallery or camera image, or the camera bitmap that setView restores from
     * App.uploadCameraBitmapHolder.
     */
    private Bitmap mLocalBitmap;
    /**
     * getSelectedIcon returns the social bitmap only when this equals TYPE_FB; for any other value
     * it falls back to mLocalBitmap.
     */
    private int mIconType;
//0未設定 1ソーシャルアイコン, 2Gallery, 3Camera
    public final static int TYPE_FB = 1;
    public final static int TYPE_TW = 2;
    public final static int TYPE_MAIL = 3;
    public final static int TYPE_LOGIN = 4;
    /**
     * Stays 0 if no setter runs, and clickHeaderRight treats 0 like the mail route.
     */
    private int mCurrentType; // 遷移ごとに設定

    // TwResult
    private String mTwToken;
    private String mTwSecret;

    // FbResult
    private String mFbToken;

    // API
    private ApiSignUp mApi = new ApiSignUp();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHeader(this, "");
        setContentView(R.layout.activity_register_input);

        // Without a connection only the alert appears: setView never runs, so mUserIcon stays null
        // and no listeners or links are attached.
        if(!App.isOnline()){
            new EasyDialog(this, getString(R.string.AlertNoInternetMessage), true).show();
        }else{
            mAq.find(R.id.RegisterInputUserIcon).clicked(this, "clickEditUserIcon");
            mAq.find(R.id.RegisterInputUserIconTxt).clicked(this, "clickEditUserIcon");

            // The invite string takes the Base color, formatted by App.getColorStringNoAlpha, as
            // its argument and is then parsed as HTML.
            Spanned note = Html.fromHtml(getString(R.string.RegisterInviete, App.getColorStringNoAlpha(R.color.Base)));
            mAq.find(R.id.RegisterInviteNote).text(note);
            setView();
        }
    }





    /**
     * Each subclass calls this after super.onCreate, because the header views it relabels exist
     * only once the layout has been set there.
     */
    public void setHeader() {
        mAq.find(R.id.HeaderLeftLable).text(R.string.CmnBack);
        mAq.find(R.id.HeaderRightIcon).gone();
        mAq.find(R.id.HeaderRightLable).text(R.string.CmnDone);
        mAq.find(R.id.HeaderRight).getView().setPadding(0, 0, App.dpToPx(14), 0);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Closes the form whenever App.isLogin reports a session, so the user does not come back
        // to it after a registration or login.
        if (App.isLogin()) {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once the layout is done and the header has a measured height; the scroll view gets
        // that height, converted from px to dp, as its top margin so that its content starts below
        // the header.
        int headerHeight = mAq.find(R.id.Header).getView().getHeight();
        mAq.find(R.id.RegisterScrollView).margin(0, App.pxToDp(headerHeight), 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two picker request codes with RESULT_OK are handled here; a cancelled pick
        // changes nothing, and subclasses call this first and then check their own login codes.
        if(requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            setGalleryImage(uri);
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            // The camera intent sets no output file, so the result carries a small bitmap in the
            // "data" extra; it is also kept in App.uploadCameraBitmapHolder, which setView reads
            // when the screen is built again.
            Bitmap bitmap = (Bitmap)data.getExtras().get("data");
            if (bitmap != null) {
                App.uploadCameraBitmapHolder = bitmap;
                setCameraImage(bitmap);
            }
        }
    }

    private void setView() {
        mUserIcon = (UserIcon) mAq.find(R.id.RegisterInputUserIcon).getView();

        mUserIcon.setDrawingCacheEnabled(false);

        // A camera bitmap kept by an earlier instance is shown again as the local icon, but
        // mIconType is not changed.
        if (App.uploadCameraBitmapHolder != null) {
            mLocalBitmap = App.uploadCameraBitmapHolder;
            mUserIcon.setBitmap(mLocalBitmap);
        }
        setPrivacyLink();
        setValidate();
    }

    // Linked Terms of use and Privacy policy
    private void setPrivacyLink() {
        TextView tv = (TextView) mAq.find(R.id.RegisterInputPrivacy).getView();
        // Five strings are joined, and the second and fourth become clickable; start records the
        // length before each clickable part, so each span covers exactly that text. For example,
        // if text1 has 10 characters and text2 has 5, the terms span covers 10 to 15.
        SpannableStringBuilder str = new SpannableStringBuilder();

        String text1 = getString(R.string.RegisterInstructionsText1);
        String text2 = getString(R.string.RegisterInstructionsText2);
        String text3 = getString(R.string.RegisterInstructionsText3);
        String text4 = getString(R.string.RegisterInstructionsText4);
        String text5 = getString(R.string.RegisterInstructionsText5);

        str.append(text1);
        int start = str.length();

        str.append(text2);
        str.setSpan(new NonUnderlinedClickableSpan() {
            @Override
            public void onClick(View view) {

                Intent intent=new Intent(RegisterInputBaseActivity.this, WebPageActivity.class);
                intent.putExtra("title", getString(R.string.SettingTerms));
                // The page URL is the support domain, then the device locale, then the page path.
                intent.putExtra("url", Consts.FEEDBACK.SupportDomain + DeviceUtil.getLocale() + "/tou");
                startActivity(intent);
            }
        }, start, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        str.append(text3);
        start = str.length();
        str.append(text4);
        str.setSpan(new NonUnderlinedClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterInputBaseActivity.this, WebPageActivity.class);
                intent.putExtra("title", getString(R.string.SettingPrivacyPolicy));
                intent.putExtra("url", Consts.FEEDBACK.SupportDomain + DeviceUtil.getLocale() + "/pp");
                startActivity(intent);

            }
        }, start, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.append(text5);

        tv.setText(str);
        // LinkMovementMethod passes taps on to the clickable spans; without it neither link
        // reacts.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setLinkTextColor(0xFF170707);
    }

    @Override
    public void clickHeaderLeft(View view) {
        finish();
    }

    @Override
    public void clickHeaderRight(View view) {
        // Name, email and password must pass their alerting checks first; the referral number is
        // sent without any check.
        if (!validateAll()) {
            return;
        }
        // Preventing a double click
        if(mApi.isRunning){
            return;
        }
        String username = mAq.find(R.id.RegisterInputName).getText().toString();
        String email = mAq.find(R.id.RegisterInputEmail).getText().toString();
        String password = mAq.find(R.id.RegisterInputPassword).getText().toString();
        String referralNumber = mAq.find(R.id.RegisterInputInvite).getText().toString();
        // Null when no icon has been chosen; it is passed to the API as it is.
        Bitmap bitmap = getSelectedIcon();

        // mCurrentType picks the request: the Facebook route adds mFbToken, Twitter adds its token
        // and secret, and any other value, including the unset 0, posts a plain mail sign-up.
        if (mCurrentType == TYPE_FB) {
            Loga.d("TYPE_FB");
            mApi.postWithFb(this, username, email, password, bitmap, mFbToken, referralNumber);
        } else if(mCurrentType == TYPE_TW) {
            Loga.d("TYPE_TW");
            mApi.postWithTw(this, username, email, password, bitmap, mTwToken, mTwSecret, referralNumber);
        } else {
            Loga.d("TYPE_Mail");
            mApi.post(this, username, email, password, bitmap, referralNumber);
        }
    }

    private boolean validateAll() {
        String name = mAq.find(R.id.RegisterInputName).getText().toString();
        String email = mAq.find(R.id.RegisterInputEmail).getText().toString();
        String password = mAq.find(R.id.RegisterInputPassword).getText().toString();
        // Checks stop at the first invalid field, in name, email, password order, so at most one
        // alert is shown.
        if (!ValidationUtil.validateNameWithAlert(name, this)) {
            return false;
        }
        if (!ValidationUtil.validateMailWithAlert(email, this)) {
            return false;
        }
        return ValidationUtil.validatePasswordWithAlert(password, this);
    }

    private void setValidate() {
        final EditText name = (EditText) mAq.find(R.id.RegisterInputName).getView();
        // Each field gets two checks: while typing, the text turns red when invalid and black when
        // valid, with no alert; when the field loses focus, the alerting validator runs.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isValidate = ValidationUtil.validateName(s.toString());
                setTextColor((EditText)mAq.find(R.id.RegisterInputName).getView(), isValidate);
            }
        });

        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    ValidationUtil.validateNameWithAlert(((EditText) view).getText().toString(), RegisterInputBaseActivity.this);
                }
            }
        });

        final EditText mail = (EditText) mAq.find(R.id.RegisterInputEmail).getView();
        mail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isValidate = ValidationUtil.validateMail(s.toString());
                setTextColor((EditText) mAq.find(R.id.RegisterInputEmail).getView(), isValidate);
            }
        });

        mail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    ValidationUtil.validateMailWithAlert(((EditText) view).getText().toString(), RegisterInputBaseActivity.this);
                }
            }
        });

        final EditText password = (EditText) mAq.find(R.id.RegisterInputPassword).getView();
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isValidate = ValidationUtil.validatePassword(s.toString());
                setTextColor((EditText) mAq.find(R.id.RegisterInputPassword).getView(), isValidate);
            }
        });

        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    ValidationUtil.validatePasswordWithAlert(((EditText) view).getText().toString(), RegisterInputBaseActivity.this);
                }
            }
        });
    }

    private void setTextColor(EditText editText, boolean isValidate) {
        Resources resources = getResources();
        // Maps the validity flag to the TxtBlack or TxtRed color resource.
        if (isValidate) {
            editText.setTextColor(resources.getColor(R.color.TxtBlack));
        } else {
            editText.setTextColor(resources.getColor(R.color.TxtRed));
        }
    }

    /* DialogListener */
    @Override
    public void onSelectPicType(int typeNo) {
        // Values other than 1 to 3, including 0, leave the icon as it is.
        switch(typeNo) {
            case 1:
                setSocial();
                break;
            case 2:
                goGallery();
                break;
            case 3:
                goCamera();
                break;
            default:
                break;
        }

    }

    /* click */
    public void clickEditUserIcon(View view) {
        // mCurrentType is handed to the dialog; the choice comes back to onSelectPicType through
        // the listener, which is set after show but still in time, because a choice needs a user
        // tap.
        SelectPicTypeDialogFragment dialog = SelectPicTypeDialogFragment.newInstance(mCurrentType);
        dialog.show(getSupportFragmentManager(), "selectPicType");
        dialog.setDialogListener(this);
    }

    // ソーシャル
    public void setSocialIcon(String url) {
        // The download runs asynchronously. On failure bitmap is null, and both the form and
        // mSocialBitmap keep their current icon. mIconType is not changed here; setFbInfo and
        // setTwInfo set it.
        mAq.ajax(url, Bitmap.class, new AjaxCallback<Bitmap>() {
            @Override
            public void callback(String url, Bitmap bitmap, AjaxStatus status) {
                if (bitmap != null) {
                    mSocialBitmap = bitmap;
                    UserIcon userIcon = (UserIcon) mAq.find(R.id.RegisterInputUserIcon).getView();
                    userIcon.setBitmap(bitmap);
                }
            }
        });
    }

    // 選択中のアイコン画像(無ければnull)
    public Bitmap getSelectedIcon() {
        // A later gallery or camera pick sets mIconType to 2 or 3, so the local bitmap is returned
        // instead of the social one.
        if (mIconType == TYPE_FB && mSocialBitmap != null) {
            return mSocialBitmap;
        }else if (mLocalBitmap != null) {
            return mLocalBitmap;
        }
        return null;
    }

    /* picture select */
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CAMERA = 2;

    // Gallery
    protected void goGallery() {
        // ACTION_PICK with an image MIME type lets the user pick an image, and its content Uri
        // comes back in the result data.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, REQUEST_GALLERY);

    }

    // Camera
    protected void goCamera() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    // ソーシャル
    protected void setSocial() {

        // Without a downloaded social bitmap, choosing the social option leaves everything
        // unchanged.
        if (mSocialBitmap != null) {
            // SocialIconType;
            mIconType = TYPE_FB;
            mUserIcon.setBitmap(mSocialBitmap);

        }
    }

    // Gallery bitmap
    private void setGalleryImage(Uri uri) {
        // A Uri that is not an image shows an alert and keeps the current icon; an image is
        // decoded through ImageUtil with 300 as the size argument, and only a successful decode
        // sets type 2 and the preview.
        if (!ImageUtil.isImage(uri)) {
            new EasyDialog(this, getString(R.string.AlbumEditCoverEdit)).show();
            return;
        } else {
            // 圧縮したSampleBitmapを取得
            Bitmap localBitmap = ImageUtil.getBitmapFromDevice(uri, 300);
            if (localBitmap != null) {
                mIconType = 2;
                mLocalBitmap = localBitmap;
                mUserIcon.setBitmap(localBitmap);
            }
        }
    }

    private void setCameraImage(Bitmap bitmap) {
            // The thumbnail is resized with 300 as the size argument; a null result leaves the
            // previous icon and type in place.
            Bitmap localBitmap = ImageUtil.makeResizedBmp(bitmap, 300);
            if (localBitmap != null) {
                mIconType = 3;
                mLocalBitmap = localBitmap;
                mUserIcon.setBitmap(localBitmap);
            }
    }

    /**
     * Returns true only when the form should be shown for registration. HTTP 200 with status
     * "login" means the social account already exists: ApiLogin.afterLogin applies the login and
     * the login alert appears, or the auth error appears if it fails, and false is returned either
     * way. A code other than 200, or null JSON, shows the auth error and returns false. A missing
     * status key or any other status value returns true.
     */
    public boolean preCheck(JSONObject json, AjaxStatus status) {
        if (status.getCode() == 200 && json != null) {
            try {
                if (json.getString("status").equals("login")) {
                    // ログイン処理
                    if (ApiLogin.afterLogin(json)) {
                        new EasyDialog(this, getString(R.string.AlertLogin), true).show();
                    } else {
                        showAuthError();
                    }
                    return false;
                }

            } catch (JSONException e) {
                return true;
            }
        } else {
            showAuthError();
            return false;
        }
        return true;
    }

    /**
     * Used by preCheck and by both social subclasses for a failed sign-in or pre-check.
     */
    public void showAuthError() {
        String message = getString(R.string.AlertSocialConnectErrorMessage);
        new EasyDialog(this, message, true).show();
    }

    /**
     * The social routes set this through setFbInfo or setTwInfo, and the mail route sets it in
     * onCreate; clickHeaderRight reads it.
     */
    public void setType(int type) {
        mCurrentType = type;
    }

    /**
     * Stores the credentials that postWithTw sends and marks the social icon as chosen, so
     * getSelectedIcon returns the Twitter icon once it has downloaded.
     */
    public void setTwInfo(String token, String secret) {
        setType(TYPE_TW);
        mIconType = TYPE_FB;
        mTwToken = token;
        mTwSecret = secret;
    }

    /**
     * Stores the token that postWithFb sends and marks the social icon as chosen.
     */
    public void setFbInfo(String accessToken) {
        setType(TYPE_FB);
        mIconType = TYPE_FB;
        mFbToken = accessToken;
    }

}
