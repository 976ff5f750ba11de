/*
 * Runs the screen that either creates a new album or edits an existing one's name, description,
 * notification switch, cover image and members, picking the mode by whether an album id arrives in
 * the intent. In edit mode the current values and the member list are loaded asynchronously and
 * kept as baselines, so isChangeSomething can decide whether going back needs a confirmation
 * dialog. A cover travels from gallery or camera through goEditCover to EditCoverActivity and
 * back: the full bitmap goes through App.uploadCameraBitmapHolder and the thumbnail comes back as
 * a result extra. Saving first checks the text. In edit mode it then invites newly added members
 * and sends the data update only from the invite's success callback. Each successful server call
 * sets a result and finishes.
 */
package com.brividex.mechikaboola.app.activity.album;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.register.SelectPicTypeDialogFragment;
import com.brividex.mechikaboola.app.activity.register.SelectPicTypeDialogListener;
import com.brividex.mechikaboola.app.api.ApiAlbum;
import com.brividex.mechikaboola.app.api.ApiAlbumInfo;
import com.brividex.mechikaboola.app.api.ApiAlbumMember;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.model.User;
import com.brividex.mechikaboola.app.ui.CommonDialogFragment;
import com.brividex.mechikaboola.app.ui.CommonDialogListener;
import com.brividex.mechikaboola.app.ui.DetectableSoftKeyLayout;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.ui.ExpandableHeightGridView;
import com.brividex.mechikaboola.app.util.DeviceUtil;
import com.brividex.mechikaboola.app.util.ImageUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.app.util.TextUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAlbumActivity extends BaseActivity implements DetectableSoftKeyLayout.KeyboardListener, SelectPicTypeDialogListener, CommonDialogListener{

	/**
	 * Fragment tags that let onDialogLeftClick and onDialogRightClick tell the unsaved-changes
	 * dialog apart from the leave confirmation.
	 */
	private static final String TAG_BACK = "tag_back";
	private static final String TAG_LEAVE = "tag_leave";
	
	/**
	 * Values for the "type" result extra, so the caller can tell an edit from leaving; creating an
	 * album returns a "kind" extra instead.
	 */
	public static final int TYPE_EDIT  = 777;
	public static final int TYPE_LEAVE = 888;
	
	private EditAlbumMemberAdapter mMemberAdapter;
	
	private AQuery mAq = new AQuery(this);	
	private EditText mName;
	private EditText mInfo;
	private Switch mPushSwitch;
	private ExpandableHeightGridView mMemberArea;	
	private LinearLayout mCoverDef;
	private ImageView mCoverImage;
	
	/**
	 * Baselines for isChangeSomething: empty text and true in create mode, and the server values
	 * once setAlbumInfo's callback runs in edit mode.
	 */
	private String mOrigName;
	private String mOrigInfo;
	private boolean mOrigSwitch;
	
	private boolean mIsCreate = true;
	
	/**
	 * Request codes that onActivityResult switches on, so they must all differ.
	 */
	private final static int SELECT_MEMBER = 10000;
	private final static int EDIT_COVER = 20000;
	private static final int REQUEST_GALLERY = 1;
	private static final int REQUEST_CAMERA = 1337;
	
	/**
	 * Limit for both name and info; it is checked when a field loses focus and before saving, and
	 * it drives the remaining-characters counter.
	 */
	private final static int WORD_MAX = 150;
	
	/**
	 * Stays -1 in create mode; any other value is the album being edited.
	 */
	private int mAlbumId = -1;
	/**
	 * Ids already in the album on the server; updateAlbum diffs mMember against this list to find
	 * who to invite.
	 */
	private ArrayList<Integer> mCurrentMember = new ArrayList<Integer>();
	/**
	 * Full cover and thumbnail from EditCoverActivity; both stay null until a cover is edited and
	 * are passed to the API as they are.
	 */
	private Bitmap mCoverBmp;
	private Bitmap mThumBmp;
	private ArrayList<User> mMember = new ArrayList<User>();
	/**
	 * Kept as a field because setMember pages through the members by advancing this object's
	 * offset across recursive calls.
	 */
	private ApiAlbumMember mApiMember = new ApiAlbumMember();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_album);
		
		//ActionBar
		getActionBar().hide();
		
		//パラメータ取得
		mAlbumId = getIntent().getIntExtra("albumId", -1);
		// A missing extra yields the default -1, so a missing id means create mode.
		mIsCreate = mAlbumId == -1;
		
		int titleId = mIsCreate ? R.string.AlbumCreateTtitle : R.string.AlbumSettingButton;
		
		super.initHeader(this, getString(titleId));
		mAq.find(R.id.HeaderLeftLable).text(R.string.CmnBack);
		mAq.find(R.id.HeaderRightIcon).gone();
		mAq.find(R.id.HeaderRightLable).text(R.string.CmnDone);
		mAq.find(R.id.HeaderRight).getView().setPadding(0, 0, App.dpToPx(14), 0);
		
		// The edit-mode loaders finish in callbacks that use views and mMemberAdapter, which
		// setView creates on the next lines.
		if(mIsCreate){
			initCreate();
		}else{
			setAlbumInfo();
			setMember();
		}
		
		setView();
	}
	
	/**
	 * Makes the current user the only member and records it in both lists, so the member counts
	 * match (1 and 1) and isChangeSomething sees no change at the start.
	 */
	private void initCreate(){
		
		//自分のみメンバーに
		User u = new User();
		u.setMyData();
		mMember.add(u);
		mCurrentMember.add(u.getId());
		
		mOrigName   = "";		
		mOrigInfo   = "";
		mOrigSwitch = true;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		// The header's height is known only after layout, so the scroll area is pushed below it
		// here; it is converted to dp for the margin and reduced by one.
		int height = mAq.find(R.id.Header).getView().getHeight();				
		mAq.find(R.id.EditAlbumScroll).margin(0, App.pxToDp(height)-1, 0, 0);
		
		// Runs on every window focus change; the text fields are made focusable only at this
		// point.
		mName.setFocusable(true);
		mName.setFocusableInTouchMode(true);
		
		mInfo.setFocusable(true);
		mInfo.setFocusableInTouchMode(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
			
			// ギャラリーから
			case REQUEST_GALLERY:
				if (resultCode == RESULT_OK) goEditCover(data.getData());
				break;
				
			// カメラから
			case REQUEST_CAMERA:
				if (resultCode == RESULT_OK) {
					
					// For camera shots the image path comes from DeviceUtil rather than from
					// data.getData().
					Uri path = DeviceUtil.getCameraTempImagePath(resultCode, data);
					goEditCover(path);				
				}
				break;
				
			case SELECT_MEMBER:
				if(resultCode == RESULT_OK){
					// Replaces the whole list but leaves mCurrentMember alone, so updateAlbum can
					// still diff old members against new ones.
					mMember = (ArrayList<User>) data.getExtras().getSerializable("member");
					mMemberAdapter.setData(mMember);
				}break;
				
			case EDIT_COVER:
				if(resultCode == RESULT_OK){
					// The thumbnail arrives as an extra and the full bitmap through the static
					// holder, which is cleared once read so it no longer keeps the bitmap.
					mThumBmp  = data.getParcelableExtra("thum");
					mCoverBmp = App.uploadCameraBitmapHolder; 
					App.uploadCameraBitmapHolder = null;
					
					mCoverImage.setImageBitmap(mCoverBmp);
					mCoverImage.setVisibility(View.VISIBLE);
					mCoverDef.setVisibility(View.GONE);
				}break;
		}		
	}
	
	private void setView(){
		App.setContentsSize(this);
		
		//Keybord
		DetectableSoftKeyLayout frame = (DetectableSoftKeyLayout) mAq.find(R.id.Frame).getView();
		// Keyboard show and hide events toggle the support bar that holds the character counter.
		frame.setKeyboardListener(this);
		
		mAq.find(R.id.EditAlbumSectionName)        .find(R.id.SettingSectionText).text(R.string.AlbumEditName);
		mAq.find(R.id.EditAlbumSectionMember)      .find(R.id.SettingSectionText).text(R.string.AlbumEditMember);
		mAq.find(R.id.EditAlbumSectionInfo)        .find(R.id.SettingSectionText).text(R.string.AlbumEditInfo);
		mAq.find(R.id.EditAlbumSectionCover)       .find(R.id.SettingSectionText).text(R.string.AlbumEditCover);
		mAq.find(R.id.EditAlbumSectionNotification).find(R.id.SettingSectionText).text(R.string.AlbumEditNotification);
		
		mName = mAq.find(R.id.EditAlbumNameTxt).getEditText();
		mName.addTextChangedListener(watchHandler);
		mName.setOnFocusChangeListener(focusListener);
		mName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Once the name spans 9 or more lines, Enter is consumed by returning true, so no
				// further newline is added.
				if( ( keyCode==KeyEvent.KEYCODE_ENTER ) && ( event.getAction()==KeyEvent.ACTION_DOWN ) ){
					EditText e = (EditText)v;
					if( e.getLineCount()>=9 ){
						return true;
					}
				}
				return false;
			}
		});		
		
		mInfo = mAq.find(R.id.EditAlbumInfoTxt).getEditText();
		mInfo.addTextChangedListener(watchHandler);
		mInfo.setOnFocusChangeListener(focusListener);
		
		// The cover preview and its placeholder are a quarter of the display width and content
		// height, for example 270 px on a 1080 px wide screen; the false argument makes AQuery
		// treat the values as pixels.
		int cW = App.displayWidth  / 4;
		int cH = App.contentHeight / 4;

		mCoverImage = mAq.find(R.id.EditAlbumCoverImage).width(cW, false).height(cH, false).getImageView();
		mCoverDef = (LinearLayout) mAq.find(R.id.EditAlbumCoverDef).width(cW, false).height(cH, false).getView();
		
		mPushSwitch = (Switch) mAq.find(R.id.EditAlbumSwitch).getView();
		// The switch starts on. In create mode this matches mOrigSwitch = true, so the switch
		// alone does not count as a change.
		mPushSwitch.setChecked(true);
		
		//Member
		mMemberArea  = (ExpandableHeightGridView) mAq.find(R.id.EditAlbumMember).getView();
		mMemberArea.setExpanded(true);
		mMemberAdapter = new EditAlbumMemberAdapter(EditAlbumActivity.this);
		mMemberArea.setAdapter(mMemberAdapter);
		// The adapter holds the same list object as mMember, so in create mode it shows the
		// current user at once.
		mMemberAdapter.setData(mMember);
		
		if(!mIsCreate){
			mAq.find(R.id.EditAlbumFooterCreate).gone();
			mAq.find(R.id.EditAlbumFooterEdit).visible();
		}
	}
	
	@Override
	public void clickHeaderLeft(View v){
		
		// In the dialog, the left button (CmnBack) discards changes and finishes, and the right
		// button (CmnSend) saves through createAlbum or updateAlbum.
		if(isChangeSomething()){
			
			String message = getString(R.string.AlbumEditBackAlert);
			CommonDialogFragment dialog = CommonDialogFragment.newInstance(message, CommonDialogFragment.DOUBLE, false, getString(R.string.CmnBack), getString(R.string.CmnSend));
			dialog.show(getSupportFragmentManager(), TAG_BACK);
			dialog.setCommonDialogListener(this);
			
		}else{
			finish();	
		}
	}
	
	@Override
	public void clickHeaderRight(View v){
		if(mIsCreate){
			createAlbum();
		}else{
			updateAlbum();	
		}
	}
	
	public void clickLeave(View v){
		String message = getString(R.string.AlbumLeaveAlert);
		// The left button (CmnDone) leaves the album; the right button does nothing, because
		// onDialogRightClick acts only on TAG_BACK.
		CommonDialogFragment dialog = CommonDialogFragment.newInstance(message, CommonDialogFragment.DOUBLE, false, getString(R.string.CmnDone), getString(R.string.CmnCancel));
		dialog.show(getSupportFragmentManager(), TAG_LEAVE);
		dialog.setCommonDialogListener(this);
	}
	
	@Override
	public void onDialogLeftClick(CommonDialogFragment dialog){
		String tag = dialog.getTag();
		// Routing uses the tag each dialog was shown with, so TAG_BACK and TAG_LEAVE must stay
		// different.
		if(tag.equals(TAG_LEAVE)) leaveAlbum();
		if(tag.equals(TAG_BACK))  finish();		
	}
	
	@Override
	public void onDialogRightClick(CommonDialogFragment dialog){
		if(dialog.getTag().equals(TAG_BACK)){
			if(mIsCreate){
				createAlbum();
			}else{
				updateAlbum();
			}
		}
	}
	
	public void clickCover(View v){
        SelectPicTypeDialogFragment dialog = SelectPicTypeDialogFragment.newInstance(3);
        dialog.show(getSupportFragmentManager(), "selectPicType");
        dialog.setDialogListener(this);			
	}
	
	public void clickGoMember(View v){
		Intent i = new Intent(this, SelectMemberActivity.class);
		// Sends both lists; only "member" comes back as the result and replaces mMember.
		i.putExtra("isCreate", mIsCreate);
		i.putExtra("current", mCurrentMember);
		i.putExtra("member", mMember);
		startActivityForResult(i, SELECT_MEMBER);
	}

	@Override
	public void onSelectPicType(int type) {
		switch(type){
	    	// Type 2 opens the gallery, type 3 opens the camera, and any other value is ignored.
	    	case 2:  goGallery();  break;
            case 3:  goCamera();   break;
            default:               break;
        }
	}
	
	protected void goGallery(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, REQUEST_GALLERY);
    }
	
    protected void goCamera(){
        String filename = System.currentTimeMillis() + ".jpg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // Inserts an empty MediaStore entry for the camera to write into, and stores its URI
        // through SharedUtil before the camera starts.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        SharedUtil.setTmpCameraImageUri(uri.toString());

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

	private void goEditCover(Uri path){
    	// Non-images get a dialog; a null decoded bitmap is ignored without a message.
    	if(!ImageUtil.isImage(path)){
    		EasyDialog dialog = new EasyDialog(this, getString(R.string.AlbumEditCoverEdit));
			dialog.show();
    	}else{
	        Bitmap bmp = ImageUtil.getBitmapFromDevice(path,  App.contentHeight);        
			if( bmp != null ){
				// The bitmap goes through a static field instead of the intent, and the EDIT_COVER
				// branch reads it back from there.
				App.uploadCameraBitmapHolder = bmp;	        	
	        	Intent i = new Intent(this, EditCoverActivity.class);
	        	startActivityForResult(i, EDIT_COVER);
	        }
    	}
    }


	public void clickCloseKeyboard(View v){
		hideKeyboard();
	}
	
	private void hideKeyboard(){
		InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Hides the keyboard for both fields, since either one may hold focus.
		manager.hideSoftInputFromWindow(mName.getWindowToken(), 0);
		manager.hideSoftInputFromWindow(mInfo.getWindowToken(), 0);
	}
	
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// On focus the counter shows what is left for that field; on losing focus both fields
			// are checked against WORD_MAX.
			if(hasFocus){
				setSupportCount(((EditText) v).getText().toString().length());
			}else{				
				if(WORD_MAX<mName.getText().toString().length() ||
				   WORD_MAX<mInfo.getText().toString().length() ){
						EasyDialog dialog = new EasyDialog(EditAlbumActivity.this, getString(R.string.AlertCharacterLimitMessage));
						dialog.show();
				   }
			}
		}
	};

	private TextWatcher watchHandler = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			
			// Counts whichever field is focused; if neither is, the count is 0 and the counter
			// shows 150.
			int textCount = 0;
			if(mName.isFocused())textCount = mName.getText().toString().length();
			if(mInfo.isFocused())textCount = mInfo.getText().toString().length();
			
			setSupportCount(textCount);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3){}

		@Override
		public void afterTextChanged(Editable arg0){}
	};	
	
	private void setSupportCount(int count){
		// For example, 160 characters gives -10 in TxtGray, while 150 gives 0 and still uses Base.
		int num = WORD_MAX - count;
		int colorId = (0>num)? R.color.TxtGray : R.color.Base;
		mAq.find(R.id.KeyboardSupportTextCount).text( Integer.toString(num) ).textColor( getResources().getColor(colorId) );
	}

    @Override
    public void onKeyboardShown(){
    	mAq.find(R.id.KeyboardSupport).visible();
    }


	@Override
	public void onKeyboardHidden() {
    	mAq.find(R.id.KeyboardSupport).gone();		
	}
    
	private String getName(){ return mName.getText().toString(); }
	private String getInfo(){ return mInfo.getText().toString(); }
	
	/**
	 * Inverted: checked sends 0, which matches setAlbumInfo treating notification 0 as switched
	 * on.
	 */
	private int getNotify(){ return mPushSwitch.isChecked() ? 0 : 1; }
	
	private void showNameEmpty(){
		EasyDialog dialog = new EasyDialog(this, getString(R.string.AlbumEditNoNameAlert));
		dialog.show();		
	}
	
	//アルバム登録
	private void createAlbum(){
		// An empty name is reported before length, and only text that passes both checks reaches
		// the API.
		if(mName.getText().toString().isEmpty()){
			showNameEmpty();
		}else if(WORD_MAX<mName.getText().toString().length() || 
			    	WORD_MAX<mInfo.getText().toString().length() ){
					EasyDialog dialog = new EasyDialog(this, getString(R.string.AlertCharacterLimitMessage));
					dialog.show();
			}else{
			
			// Every member is sent, including the creator added in initCreate.
			String uids = TextUtil.UserArrayListToCommaString(mMember);
			
			ApiAlbum api = new ApiAlbum(this);
			
			api.create(getName(), getInfo(), getNotify(), uids, mCoverBmp, mThumBmp, new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
				
				public void onPost(JSONObject json, AjaxStatus status, int id) {
					// Non-200 responses leave the screen open with no message from this callback.
					if(status.getCode() == 200){
						
						int kind = 0;
						
						// kind is 1 when the user is the album's only member, otherwise 0.
						if(mMember.size() == 1)  kind = 1;
						
						Intent data = new Intent();
						data.putExtra("kind", kind);
						
						setResult(RESULT_OK, data);
						finish();
					}
				}
			}));
		}
	}
	
	//アルバム退会
	private void leaveAlbum(){
		
		ApiAlbum api = new ApiAlbum(this);
		
		api.leave(mAlbumId, new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
			public void onPost(JSONObject json, AjaxStatus status, int id) {
				if(status.getCode() == 200){
	        		
					Intent data = new Intent();
					data.putExtra("type", TYPE_LEAVE);
					
					setResult(RESULT_OK, data);
					finish();					
				}
			}
		}));
	}
	
	//アルバムアップデート
	private void updateAlbum(){
		
		if(mName.getText().toString().isEmpty()){
			showNameEmpty();
		}else if(WORD_MAX<mName.getText().toString().length() || 
			    	WORD_MAX<mInfo.getText().toString().length() ){
					EasyDialog dialog = new EasyDialog(this, getString(R.string.AlertCharacterLimitMessage));
					dialog.show();
		}else{
			
			String addMember = "";
			
			//Add
			for(User u : mMember){
				// Collects only new ids, comma-separated; for example, current [5,8] and members
				// [5,8,12,20] give "12,20". Removed members are never sent.
				int uid = u.getId();
				if(!mCurrentMember.contains(uid)){
					addMember += addMember.isEmpty() ? uid : ("," + uid);
				}
			}
			
			// The invite must succeed before updateData runs; with nobody new, the update is sent
			// directly.
			if(!addMember.isEmpty()){
				updateMember(addMember);
			}else{
				updateData();
			}
		}	
	}
	
	//メンバー登録
	private void updateMember(String addMember){
		
		ApiAlbum api = new ApiAlbum(this);		
		
		api.invite(mAlbumId, addMember, new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
			public void onPost(JSONObject json, AjaxStatus status, int id) {
					if(status.getCode() == 200){
						
						// Rebuilt from mMember so that pressing Done again after a failed update
						// finds no new ids and does not invite them twice.
						mCurrentMember = new ArrayList<Integer>();
						for(User u : mMember){
							mCurrentMember.add(u.getId());
						}
						
						updateData();
					}
				}
			}));
	}
	
	//データ更新
	private void updateData(){
		
		ApiAlbum api = new ApiAlbum(this);
		
		// Both cover bitmaps are null unless a cover was edited in this session.
		api.update(mAlbumId, getName(), getInfo(), getNotify(), mCoverBmp, mThumBmp, new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
		    		public void onPost(JSONObject json, AjaxStatus status, int id) {
						if(status.getCode() == 200){
							
							Intent data = new Intent();
							data.putExtra("type", TYPE_EDIT);
							
							setResult(RESULT_OK, data);
							finish();
						}
	        		}
	    }));
	}
	
	//変更を検知
	private boolean isChangeSomething(){		
		
		// Reports a change when either text differs from its baseline, the switch differs, a new
		// cover was set, or the member count differs; swapping one member for another keeps the
		// count and is not reported.
		if(!mName.getText().toString()          .equals(mOrigName))         return true;
  		if(!mInfo.getText().toString()          .equals(mOrigInfo))         return true;
  		if(mOrigSwitch                         != mPushSwitch.isChecked())  return true;
  		// Both bitmaps are set only after EDIT_COVER returns RESULT_OK.
  		if(mThumBmp != null &&  mCoverBmp != null)                           return true;
  		if(mCurrentMember.size()                != mMember.size())           return true;
		
		return false;
	}
	
	private void setAlbumInfo(){
		
		ApiAlbumInfo api = new ApiAlbumInfo(this);
		
		api.get(mAlbumId, new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
		
			public void onPost(JSONObject json, AjaxStatus status, int id) {
				
				if (json != null) {
					
					try {
						String name = json.getString("name");
						String info = json.getString("detail");
						// A notification value of 0 means the switch is on.
						boolean notify = json.getInt("notification")== 0 ;
						
						// The baselines are set together with the views, so loaded values do not
						// count as changes.
						mOrigName   =name;
						mOrigInfo   =info;
						mOrigSwitch =notify;
						
						mName.setText(name);
						mInfo.setText(info);
						mPushSwitch.setChecked(notify);
						
						// Loads the cover with AQuery's memory and file caching off, at the
						// placeholder's width, and with no fallback image.
						new AQuery(mCoverImage).image(json.getString("path"), false, false, mCoverDef.getWidth(), 0,
				  			  new BitmapAjaxCallback(){
				    			    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
				    			    	mCoverImage.setImageBitmap(bm);
				    			    	mCoverImage.setVisibility(View.VISIBLE);
				    			    	mCoverDef.setVisibility(View.GONE);
				    			    }
				  		  });
						
					} catch (JSONException e) { e.printStackTrace(); }			
				}
			}
		}));
	}
	
	private void setMember(){
		
		// Runs again from its own callback until a short page arrives, then hands the full list to
		// the adapter.
		mApiMember.getMemberList(mAlbumId, new CommonCallback<JSONArray>(new CommonCallback.ApiCallbackListener<JSONArray>() {
		
			public void onPost(JSONArray json, AjaxStatus status, int id) {
				
	    		// A failed request reads as an empty last page, so the members read so far are shown.
	    		int limit = json == null ? 0 : json.length();
	    		boolean isMore = false;

	    		// More than LIMIT items marks another page: only the first LIMIT are kept, the
	    		// offset is advanced and the method calls itself again.
	    		if(ApiAlbumMember.LIMIT<limit){
	    			limit = ApiAlbumMember.LIMIT;
	    			isMore = true;
	    		}
				
	    		for(int i=0; i<limit; i++){
	    			
					User u = null;
					
					try {
						// An entry that fails to parse leaves u null and is skipped.
						u = new User(json.getJSONObject(i).getJSONObject("user"));
					} catch (JSONException e) { e.printStackTrace(); }
					
					if(u != null){						
						// Each member goes into both lists, so their counts rise together.
						mCurrentMember.add(u.getId());						
						mMember.add(u);
					}
	    		}
	    		
	    		if(isMore) {
	    			mApiMember.incrementOffset();
	    			setMember();
	    		}else{
	    			// The adapter is refreshed only after the last page.
	    			mMemberAdapter.setData(mMember);
	    		}
	    	}
	   }));
	}
}
