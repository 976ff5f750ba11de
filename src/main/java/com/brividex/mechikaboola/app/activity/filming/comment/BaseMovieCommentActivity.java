/*
 * Runs the comment step of movie posting. It reads Filming and PostMovieData from the intent,
 * counts down a 150-character limit as the user types, and lets the subclass's getTags fill the
 * tag area, where taps toggle tags in mPostData. On Next it checks the length, stores the text as
 * the post detail and starts PrivacyActivity for a result, finishing with RESULT_OK when that
 * screen returns OK. DetectableSoftKeyLayout reports the keyboard, which shows or hides a support
 * bar and an input cover sized by setCoverHeight. mDoLeaveAction decides whether leaving the app
 * stops GenerateMovieService and finishes.
 */
package com.brividex.mechikaboola.app.activity.filming.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.filming.privacy.PrivacyActivity;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.PostMovieData;
import com.brividex.mechikaboola.app.service.GenerateMovieService;
import com.brividex.mechikaboola.app.ui.CommonDialogFragment;
import com.brividex.mechikaboola.app.ui.CommonDialogSingleListener;
import com.brividex.mechikaboola.app.ui.DetectableSoftKeyLayout;
import com.brividex.mechikaboola.app.ui.LockableScrollView;

public abstract class BaseMovieCommentActivity extends BaseActivity implements DetectableSoftKeyLayout.KeyboardListener, View.OnTouchListener, CommonDialogSingleListener {
	/**
	 * Every view lookup in this class goes through this AQuery, and subclasses use it to build
	 * their tag views.
	 */
	protected AQuery mAq = new AQuery(this);
	private LockableScrollView mScroll;
	private DetectableSoftKeyLayout mFrame;
	private Filming mFilming;
	/**
	 * Filled from the intent; clickTag and clickHeaderRight change it before it is sent on to
	 * PrivacyActivity.
	 */
	protected PostMovieData mPostData;
	private EditText mEditText;
	private static final int PRIVACY_ACTIVITY = 88;
	/**
	 * When true, onUserLeaveHint stops generation and finishes. Starting another activity can
	 * itself fire onUserLeaveHint, so Next clears this flag first.
	 */
	protected boolean mDoLeaveAction = true;
	/**
	 * The counter starts at this value and counts down, so 150 typed characters show 0.
	 */
	private int mMaxTextNum = 150;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_movie_comment);

		// ヘッダ用初期化
		super.initHeader(this, getString(R.string.HeaderMakingCommentTitle));

		// ヘッダ左（ダミー文字をいれて左レイアウトの幅の調整をする）
		mAq.find(R.id.HeaderLeftLable).text(R.string.HeaderShareMovieTitle);
		mAq.find(R.id.HeaderRightLable).text(R.string.CmnNext);


		mFilming = (Filming) getIntent().getSerializableExtra("filming");
		mPostData = (PostMovieData) getIntent().getSerializableExtra("postData");

		// スクロールビューを取得
		mScroll = (LockableScrollView) mAq.find(R.id.baseScroll).getView();

		mAq.find(R.id.MovieCommentSectionComment).find(R.id.ListTitle).text(R.string.HeaderMakingCommentTitle);

		// その他のviewの設定
		mFrame = (DetectableSoftKeyLayout) mAq.find(R.id.Frame).getView();
		// Keyboard visibility changes arrive in onKeyboardShown and onKeyboardHidden.
		mFrame.setKeyboardListener(this);

		mEditText = mAq.find(R.id.MovieCommentCommentEditText).getEditText();
		// The field scrolls its own text; onTouch locks the outer scroll view during a touch, so a
		// drag moves the text, not the page.
		mEditText.setMovementMethod(ScrollingMovementMethod.getInstance());
		mEditText.addTextChangedListener(watchHandler);
		mEditText.setOnTouchListener(this);
		
		mAq.find(R.id.MovieCommentCommentCount).text(""+mMaxTextNum);
		
		// The support bar's counter is hidden because this screen shows MovieCommentCommentCount
		// instead.
		mAq.find(R.id.KeyboardSupportTextCount).gone();

		// Called last, after every view is set up, because the subclass adds tag views into this
		// layout.
		getTags();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the flag cleared by clickHeaderRight once the user is back from
		// PrivacyActivity.
		mDoLeaveAction = true;
	}


	@Override
	public void onPause() {
		super.onPause();

		// キーボードを閉じる
		hideKeyboard(false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		// The header height is only known after layout, which is why the padding is set here and
		// not in onCreate.
		int headerHeight = mAq.find(R.id.Header).getView().getHeight();
		// ヘッダにかぶらないように、リストビューの位置調整
		mAq.find(R.id.base).getView().setPadding(0, headerHeight, 0, 0);

		setCoverHeight();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result closes this screen and passes OK on to its caller; any other result
		// leaves the user here to edit.
		if (requestCode == PRIVACY_ACTIVITY && resultCode == RESULT_OK) {
			// 確認画面からの戻り
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			finish();
		}
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();

		if (mDoLeaveAction) {
			// エンドロール生成が動いていたら、停止
			if (GenerateMovieService.isRunning()) {
				stopService(new Intent(App.context, GenerateMovieService.class));
			}
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			finish();
		}
	}

	/**
	 * Cover height = max(scroll measured height, base height) − header − input area. Example:
	 * scroll 1200, base 1000, header 100, input 300 gives 1200 − 100 − 300 = 800.
	 */
	public void setCoverHeight() {

		int headerHeight = mAq.find(R.id.Header).getView().getHeight();
		int scrollHeight = mAq.find(R.id.baseScroll).getView().getMeasuredHeight();
		int baseHeight = mAq.find(R.id.base).getView().getHeight();

		if (scrollHeight < baseHeight) {
			scrollHeight = baseHeight;
		}

		// 入力領域の高さを取得
		int inputHeight = mAq.find(R.id.MovieCommentInputArea).getView().getMeasuredHeight();

		// 入力領域のカバーの高さを調整
		mAq.find(R.id.MovieCommentInputCover).height(scrollHeight - headerHeight - inputHeight, false);
	}

	/**
	 * キーボードを開く
	 */
	private void showKeyboard() {
		// キーボードを閉じる
		hideKeyboard(false);
		// フォーカスを設定
		mEditText.requestFocus();

		// キーボードを表示
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the current state, so the keyboard is hidden first to make the
		// toggle open it.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Only the close-keyboard button passes true. onPause passes false so no dialog appears, and
	 * Next passes false because it runs its own check.
	 */
	private void hideKeyboard(boolean isCheckTextLength) {
		// キーボードを閉じる
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		
		if(isCheckTextLength){
			// 文字数チェック
			checkEndrollTextLength(mEditText.getText().toString().length(), mMaxTextNum);
		}
	}

	@Override
	public void onKeyboardShown() {
		// サポート画面を表示
		mAq.find(R.id.KeyboardSupport).visible();

		// The cover is resized before it is shown, because the keyboard changes the measured
		// heights.
		setCoverHeight();

		// カバーを有効
		mAq.find(R.id.MovieCommentInputCover).visible();
	}

	@Override
	public void onKeyboardHidden() {
		// サポート画面を非表示
		mAq.find(R.id.KeyboardSupport).gone();

		// カバーを無効
		mAq.find(R.id.MovieCommentInputCover).gone();
	}

	/**
	 * Returns true when the count is within the limit, including equal to it. With a limit of 150,
	 * a count of 150 passes, while 151 shows the limit dialog and returns false.
	 */
	private boolean checkEndrollTextLength(int currentNum, int maxNum) {
		boolean ret = false;

		if (maxNum < currentNum) {
			String message = getString(R.string.AlertCharacterLimitMessage); // 文字数制限　localize
			String positive = getString(R.string.CmnClose);

			CommonDialogFragment newFragment = CommonDialogFragment.newInstance(message, CommonDialogFragment.SINGLE, false, positive, "");
			newFragment.show(getSupportFragmentManager(), "textOver");
			newFragment.setCommonDialogSingleListener(this);

		} else {
			ret = true;
		}

		return ret;
	}

	@Override
	public void onDialogClick(CommonDialogFragment dialog) {
		// When the limit dialog is closed, the keyboard reopens so the text can be shortened.
		showKeyboard();
	}

	public void clickHeaderLeft(View v) {
		// アクティビティ終了
		finish();
	}

	@Override
	public void clickHeaderRight(View v) {
		// alreadyClick blocks repeated taps from starting PrivacyActivity twice.
		if (!alreadyClick) {
			// 押下済みフラグをたてる
			alreadyClick = true;
			mDoLeaveAction = false;

			hideKeyboard(false);

			// 文字数チェック
			if (checkEndrollTextLength(mEditText.getText().toString().length(), mMaxTextNum)) {
				// コメントを設定
				mPostData.setDetail(mEditText.getText().toString());

				// 確認画面へ遷移する
				Intent i = new Intent(this, PrivacyActivity.class);

				i.putExtra("filming", mFilming);
				i.putExtra("postData", mPostData);

				startActivityForResult(i, PRIVACY_ACTIVITY);
			} else {
				// Too long: Next works again once the text is fixed.
				alreadyClick = false;
				mDoLeaveAction = true;
			}
		}
	}

	/**
	 * The subclass fills MovieCommentTagArea with tags whose views route taps to clickTag.
	 */
	public abstract void getTags();


	/**
	 * The view's tag holds the tag string; selectTag returns the new selected state, and the view
	 * mirrors it.
	 */
	public void clickTag(View v) {
		// タグを選択/選択解除
		boolean isSelected = mPostData.selectTag((String)v.getTag());
		
		// 選択/選択解除
		v.setSelected(isSelected);
	}

	public void clickCloseKeyboard(View v) {
		hideKeyboard(true);
	}

	public void clickInputTag(View v) {
		int selectionStart = mEditText.getSelectionStart();
		int selectionEnd = mEditText.getSelectionEnd();

		Editable editable = mEditText.getText();
		// The selection can run backwards, so min and max order it. Selection 10..4 replaces 4..10
		// with " #"; an empty selection just inserts at the cursor.
		editable.replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), " #");
	}

	
	/**
	 * スクロールの無効化を行う
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false, so the EditText still handles the touch itself.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// スクロールを無効化
			mScroll.setScrollingEnabled(false);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// スクロールを有効化
			mScroll.setScrollingEnabled(true);
			break;
		}

		return false;
	}

	private TextWatcher watchHandler = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// ヒントの表示/非表示
			mAq.find(R.id.MovieCommentCommentPlaceholder).visibility(mEditText.getText().length() == 0 ? View.VISIBLE : View.GONE);

			// The count can go negative and nothing is cut off: 160 characters show −10 in gray.
			int remain = mMaxTextNum - mEditText.getText().length();
			boolean isError = remain < 0;
			int textColor = isError ? R.color.TxtGray : R.color.TxtBlack;
			mAq.find(R.id.MovieCommentCommentCount).text(Integer.toString(remain)).textColor(getResources().getColor(textColor));

			// The input area may grow with more lines, so the cover is resized on each change.
			setCoverHeight();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

}
