/*
 * Shows the settings screen as a fixed list of Setting rows, each a type code plus a label, drawn
 * by SettingListAdapter. A tap looks up the row's type and opens a child activity, an email
 * chooser, a web page or the store page. Profile edit, password reset and bug report are started
 * for a result; onActivityResult shows a confirmation or records that the profile changed. The
 * back key and the action-bar up button both go through back(), which reports RESULT_OK to this
 * screen's caller only if a profile edit succeeded. As a picture-type listener it can also start
 * an image picker or a camera capture into a new MediaStore entry.
 */
package com.brividex.mechikaboola.app.activity.setting;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.register.SelectPicTypeDialogListener;
import com.brividex.mechikaboola.app.activity.webPage.WebPageActivity;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.util.DeviceUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity implements AdapterView.OnItemClickListener, SelectPicTypeDialogListener {

  /**
   * Row type codes. SETTING_SECTION is reused for every section header, and SETTING_SECTION,
   * SETTING_QUALITY and SETTING_FOOTER have no case in onItemClick, so tapping those rows does
   * nothing.
   */
  static final int SETTING_SECTION = 1;
  static final int SETTING_PROFILE = 2;
  static final int SETTING_RESET_PASSWORD = 3;
  static final int SETTING_NOTIFYSETTING = 31;
  static final int SETTING_QUALITY = 32;
  static final int SETTING_FEEDBACK_BUGREPORT = 40;
  static final int SETTING_FEEDBACK_MAIL = 41;
  static final int SETTING_FEEDBACK_FACEBOOK = 42;
  static final int SETTING_FEEDBACK_TWITTER = 43;
  static final int SETTING_RATE_STORE = 44;
  static final int SETTING_SUPPORT_ABOUT = 51;
  static final int SETTING_SUPPORT_TERMS = 52;
  static final int SETTING_SUPPORT_PRIVACY = 53;
  static final int SETTING_SUPPORT_FAQ = 54;
  static final int SETTING_FOOTER = 99;

  /**
   * Request codes for the child screens that are started for a result; onActivityResult switches
   * on them.
   */
  public static final int EDIT_PROFILE = 5555;
  public static final int BUG_REPORT = 6666;
  public static final int EDIT_RESETPASSWORD = 8888;
  
  private AQuery mAq = new AQuery(this);
  private ListView mListView = null;
  private SettingListAdapter mAdapter;
  /**
   * Set when the profile editor returns RESULT_OK and never cleared, so one successful edit during
   * this visit makes back() report RESULT_OK.
   */
  private boolean mIsProfileEdited = false;
  /**
   * onItemClick reads rows from this list by the adapter position, so the list must stay in the
   * order the adapter shows.
   */
  private ArrayList<Setting> mDataSource = new ArrayList<Setting>();
  
  /**
   * Request codes that goGallery and goCamera pass when starting the picker and the camera.
   */
  private static final int REQUEST_GALLERY = 1;
  private static final int REQUEST_CAMERA = 1337;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // ActionBar
    getActionBar().setTitle(R.string.Setting);
    getActionBar().setDisplayHomeAsUpEnabled(true);

    // set view
    setContentView(R.layout.activity_setting);
    // The layout's own header is hidden because this screen uses the action bar with an up arrow.
    mAq.id(R.id.Header).gone();

    // The rows must be built before setListView, which hands mDataSource to the adapter.
    setDataSource();
    setListView();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Clears the shared camera bitmap holder each time the screen returns, and asks the adapter to
    // refresh its header so a profile edited elsewhere shows up.
    App.uploadCameraBitmapHolder = null;
    mAdapter.updateHeader();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    switch (requestCode) {
    case EDIT_PROFILE:
      if (resultCode == RESULT_OK) {
        // Only records the edit; the result is passed upward when the screen is left through
        // back().
        mIsProfileEdited = true;
      }
      break;
      
      case EDIT_RESETPASSWORD:
        if (resultCode == RESULT_OK) {
          // A successful password change is confirmed here, after ResetPasswordActivity has
          // closed.
          EasyDialog dialog = new EasyDialog(SettingActivity.this, getString(R.string.PassChangeComplate));
          dialog.show();
        }
      break;
      
      case BUG_REPORT:
        if (resultCode == RESULT_OK) {
          // Shown only when the bug report screen returns RESULT_OK.
          EasyDialog dialog = new EasyDialog(SettingActivity.this, getString(R.string.AlertReportUserMessage));
          dialog.show();
        }
        break;
    }
  }

  /**
   * Rows in display order: each SETTING_SECTION row starts a group, SETTING_PROFILE and
   * SETTING_QUALITY carry empty labels, and SETTING_FOOTER ends the list.
   */
  private void setDataSource() {
    mDataSource = new ArrayList<Setting>();
    mDataSource.add(new Setting(SETTING_SECTION,    getString( R.string.SettingProfile)));
    mDataSource.add(new Setting(SETTING_PROFILE,    ""));
    mDataSource.add(new Setting(SETTING_RESET_PASSWORD, getString(R.string.PassChangeTitle)));
    mDataSource.add(new Setting(SETTING_SECTION,    getString( R.string.SettingAccount)));
    mDataSource.add(new Setting(SETTING_NOTIFYSETTING,   getString(R.string.SettingNotifications)));
    mDataSource.add(new Setting(SETTING_QUALITY,    ""));
    mDataSource.add(new Setting(SETTING_SECTION,    getString( R.string.SettingFeedback)));
    mDataSource.add(new Setting(SETTING_FEEDBACK_BUGREPORT,    getString(R.string.BugReportRow)));
    mDataSource.add(new Setting(SETTING_FEEDBACK_MAIL,    getString(R.string.SettingNotificationMail)));
    mDataSource.add(new Setting(SETTING_FEEDBACK_FACEBOOK,   getString(R.string.SettingFollowFacebook)));
    mDataSource.add(new Setting(SETTING_FEEDBACK_TWITTER,    getString(R.string.SettingFollowTwitter)));
    mDataSource.add(new Setting(SETTING_RATE_STORE,  getString(R.string.SettingsRateOurAppText)));
    mDataSource.add(new Setting(SETTING_SECTION,    getString( R.string.SettginSupport)));

    mDataSource.add(new Setting(SETTING_SUPPORT_ABOUT,   getString(R.string.SettingAbout)));
    mDataSource.add(new Setting(SETTING_SUPPORT_TERMS,   getString(R.string.SettingTerms)));
    mDataSource.add(new Setting(SETTING_SUPPORT_PRIVACY, getString(R.string.SettingPrivacyPolicy)));
    mDataSource.add(new Setting(SETTING_FOOTER,     ""));
  }

  private void setListView() {
    mListView = (ListView) findViewById(R.id.SettingListView);
    mListView.setOnItemClickListener(this);
    mAdapter = new SettingListAdapter(this, mDataSource);
    mListView.setAdapter(mAdapter);
  }

  /**
   * The back key's up event is sent to back() and reported as handled, so the default back
   * handling, which acts on key up, does not also run. Every other event, including the back key's
   * down event, goes to super.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean result = true;
    switch (event.getAction()) {
    case KeyEvent.ACTION_UP:
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        back();
      } else {
        result = super.dispatchKeyEvent(event);
      }
      break;
    default:
      result = super.dispatchKeyEvent(event);
      break;
    }
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
    // The up arrow leaves the screen through the same back() path as the hardware back key.
    case android.R.id.home:
      back();
      break;
    default:
      result = super.onOptionsItemSelected(item);
      break;
    }
    return result;
  }

  /**
   * Without an edited profile no result is set, so the caller receives RESULT_CANCELED.
   */
  private void back() {
    // set result
    if (mIsProfileEdited) {
      Intent data = new Intent();
      setResult(RESULT_OK, data);
    }
    finish();
  }

  public void clickLogout(View view) {
    App.logout(this, true);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The tapped position indexes mDataSource directly; for example position 2 is the
    // SETTING_RESET_PASSWORD row and opens goResetPassword.
    int type = mDataSource.get(position).type;

    switch (type) {
    case SETTING_PROFILE:
      goEditProfile();
      break;
      
    case SETTING_RESET_PASSWORD:
      goResetPassword();
      break;

    case SETTING_NOTIFYSETTING:
      goNotifySetting();
      break;

    case SETTING_FEEDBACK_BUGREPORT:
      goBugReport();
      break;

    case SETTING_FEEDBACK_MAIL:
      goFeedbackMail();
      break;

    // These five types share goWebPage, which chooses the page title and URL for each one.
    case SETTING_FEEDBACK_FACEBOOK:
    case SETTING_FEEDBACK_TWITTER:
    case SETTING_SUPPORT_ABOUT:
    case SETTING_SUPPORT_TERMS:
    case SETTING_SUPPORT_PRIVACY:
      goWebPage(type);
      break;

    case SETTING_RATE_STORE:
      App.goPlayStore();
      break;
    }
  }
  
  private void goEditProfile() {
    Intent intent = new Intent(this, SettingEditProfileActivity.class);
    startActivityForResult(intent, EDIT_PROFILE);
  }
  
  private void goResetPassword() {
    Intent intent = new Intent(this, ResetPasswordActivity.class);
    startActivityForResult(intent, EDIT_RESETPASSWORD);
  }

  private void goNotifySetting() {
    Intent intent = new Intent(this, NotifySettingActivity.class);
    // Started without a request code, so nothing comes back to onActivityResult.
    startActivity(intent);
  }

  private void goBugReport() {
    Intent intent = new Intent(this, BugReportActivity.class);
    startActivityForResult(intent, BUG_REPORT);
  }

  private void goFeedbackMail() {
    String toMail = "support@feedback.example";
    // A mailto URI with ACTION_SENDTO targets apps that handle email; the address also goes into
    // EXTRA_EMAIL.
    Uri uri = Uri.parse("mailto:"+toMail);
    String subject = getString(R.string.FeedbackMailSubject);
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
    emailIntent.setType("message/rfc822");
    emailIntent.setData(uri);
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toMail});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    // A chooser is shown so the user picks the mail app each time.
    startActivity(Intent.createChooser(emailIntent, "Email:"));
  }

  /**
   * The three support pages are built as the support domain plus the device locale plus a page
   * path, so the page follows the device language; the two social pages use fixed addresses.
   * onItemClick passes only the five types handled below.
   */
  private void goWebPage(int type) {
    String title = null;
    String url = null;

    switch (type) {
    case SETTING_SUPPORT_TERMS:
      title = getString(R.string.SettingTerms);
      url =  Consts.FEEDBACK.SupportDomain + DeviceUtil.getLocale() +"/tou";
      break;
      
    case SETTING_SUPPORT_PRIVACY:
      title = getString(R.string.SettingPrivacyPolicy);
      url =  Consts.FEEDBACK.SupportDomain + DeviceUtil.getLocale() +"/pp";
      break;
      
    case SETTING_SUPPORT_ABOUT:
      title = getString(R.string.SettingAbout);
      url =  Consts.FEEDBACK.SupportDomain + DeviceUtil.getLocale()+"/company";
      break;
      
    case SETTING_FEEDBACK_FACEBOOK:
      title = getString(R.string.HeaderFeedbackFacebookTitle);
      url  = "http://m.facebook.com/ExampleApp";
      break;

    case SETTING_FEEDBACK_TWITTER:
      title = getString(R.string.HeaderFeedbackTwitterTitle);
      url = "https://mobile.twitter.com/ExampleApp";
      break;
    }

    // WebPageActivity reads the page through the "title" and "url" extras.
    if (!title.isEmpty() && !url.isEmpty()) {
      Intent intent = new Intent(this, WebPageActivity.class);
      intent.putExtra("title", title);
      intent.putExtra("url", url);
      startActivity(intent);
    }

  }
  
  /**
   * One list row: type decides the row's behaviour in onItemClick and text is its label. As a
   * non-static inner class, each instance holds a reference to the activity.
   */
  public class Setting {
    public int type;
    public String text ;
    
    public Setting(int type, String text) {
      this.type = type;
      this.text = text;
    }
  }

  @Override
  public void onSelectPicType(int type) {
    
    // 2: gallery, 3: camera
    switch (type) {
    case 2:
      goGallery();
      break;
    case 3:
      goCamera();
      break;
    }
  }
  
  /**
   * Opens a picker for any image type; its result returns under REQUEST_GALLERY.
   */
  protected void goGallery() {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_PICK);
    startActivityForResult(intent, REQUEST_GALLERY);
  }
  
  protected void goCamera() {
    // A timestamp names the image, and inserting the MediaStore entry first gives the camera a URI
    // to write the photo into.
    String filename = System.currentTimeMillis() + ".jpg";
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.TITLE, filename);
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    
    // Keep URI for load image
    SharedUtil.setTmpCameraImageUri(uri.toString());
    
    // Start the camera
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // With EXTRA_OUTPUT the camera writes the full image to the URI instead of returning a
    // thumbnail.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    // The result returns under REQUEST_CAMERA, and the image is then at the URI saved in
    // SharedUtil.
    startActivityForResult(intent, REQUEST_CAMERA);
  }


}
