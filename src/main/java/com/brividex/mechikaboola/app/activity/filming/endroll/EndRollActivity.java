/*
 * Lets the user choose the closing text of the movie: the date, two fixed strings, or custom typed
 * text. A preview image is drawn by EndRollHelper. onCreate applies the saved filter to the
 * Filming and starts GenerateMovieService with step 1. Next checks the chosen text against a
 * 30-character limit, stores it as both the end-roll text and the post title, and opens
 * MovieCommentActivity for a result; an OK result finishes this screen too. The edit field and
 * keyboard are shown only for the custom type, and leaving the app stops the service unless Next
 * is in progress.
 */
package com.brividex.mechikaboola.app.activity.filming.endroll;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.filming.comment.MovieCommentActivity;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.PostMovieData;
import com.brividex.mechikaboola.app.service.GenerateMovieService;
import com.brividex.mechikaboola.app.ui.CommonDialogFragment;
import com.brividex.mechikaboola.app.ui.CommonDialogSingleListener;
import com.brividex.mechikaboola.app.ui.DetectableSoftKeyLayout;
import com.brividex.mechikaboola.app.util.DateUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

public class EndRollActivity extends BaseActivity implements DetectableSoftKeyLayout.KeyboardListener, CommonDialogSingleListener {
	/** TYPE */
	// 日付
	private static final int TYPE_DATE = 1;
	// おわり
	private static final int TYPE_FIN = 2;
	// つづく
	private static final int TYPE_TO_BE = 3;
	// カスタム
	private static final int TYPE_EDIT = 4;

	private AQuery mAq = new AQuery(this);
	private DetectableSoftKeyLayout mFrame;
	private EditText mEditText;
	private Filming mFilming;

	private boolean mDoLeaveAction = true;
	/**
	 * Created fresh here and handed forward to the comment screen, which adds the detail and tags.
	 */
	private PostMovieData mPostData = new PostMovieData();

	private static final int COMMENT_ACTIVITY = 99;

	/**
	 * Applies to whichever text is chosen, not only custom input.
	 */
	private int mMaxTextNum = 30;
	
	/**
	 * The TYPE_ values 1 to 4 also serve as the suffix of the EndRollSample view ids in
	 * selectEndRoll(int).
	 */
	private int mCurrentType = TYPE_DATE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_end_roll);

		// ヘッダ用初期化
		super.initHeader(this, getString(R.string.HeaderShareMovieTitle));
		// ヘッダ左
		mAq.find(R.id.HeaderLeftLable).text(R.string.NaviBarMusicBtnText);
		mAq.find(R.id.HeaderRightLable).text(R.string.CmnNext);

		// インテント情報から動画情報を取得
		mFilming = (Filming) getIntent().getSerializableExtra("filming");

		// 保存済みのフィルター情報を取得
		mFilming.setFilter(SharedUtil.getFilter());

		// Must run before selectEndRoll, which uses mEditText.
		setViewAndListener();

		// デフォルト選択用処理
		selectEndRoll(mCurrentType);

		// 動画生成サービスを開始
		Intent sv = new Intent(App.context, GenerateMovieService.class);
		sv.putExtra("step", 1);
		sv.putExtra("filming", mFilming);
		// The Filming sent here already carries the saved filter set just above.
		startService(sv);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		int headerSpace = getResources().getDimensionPixelSize(R.dimen.header_space);
		// Adds the header_space dimension so the content sits that far below the header.
		int headerHeight = mAq.find(R.id.Header).getView().getHeight()+headerSpace;
		// ヘッダにかぶらないように、リストビューの位置調整
		mAq.find(R.id.base).getView().setPadding(0, headerHeight, 0, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		mDoLeaveAction = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();

		// Unlike the comment screen, no result is set, so its caller's result comes from the
		// default.
		if (mDoLeaveAction) {
			// エンドロール生成が動いていたら、停止
			if (GenerateMovieService.isRunning()) {
				stopService(new Intent(App.context, GenerateMovieService.class));
			}
			finish();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The comment screen returns OK when posting moves on or the user leaves, so this screen
		// closes with it.
		if (requestCode == COMMENT_ACTIVITY && resultCode == RESULT_OK) {
			finish();
		}
	}

	private void setViewAndListener() {
		// エンドロールpreview用imageviewの縦幅の調整
		mEditText = (EditText) mAq.find(R.id.EndRollEditText).getView();

		int padding = getResources().getDimensionPixelSize(R.dimen.space_contents_side);
		int width = App.displayWidth - (padding * 2) - App.dpToPx(10);
		// Width = display width − 2 × side padding − 10dp, and height is 3/4 of that. With 1080,
		// 30 px padding and 10dp = 30 px: 1080 − 60 − 30 = 990, and 742.5 rounds to 743.
		int height = Math.round((float) width * (3.0f / 4.0f));

		mAq.find(R.id.EndrollPrevewImage).height(height, false);

		// デフォルト設定（選択された状態）
		mAq.find(R.id.EndRollSample1).background(R.drawable.box_selectable);

		// イメージ設定
		mAq.find(R.id.EndRollSample1).find(R.id.EndrollSampleImage).image(getEndRollImage(TYPE_DATE, 50));
		mAq.find(R.id.EndRollSample2).find(R.id.EndrollSampleImage).image(getEndRollImage(TYPE_FIN, 50));
		mAq.find(R.id.EndRollSample3).find(R.id.EndrollSampleImage).image(getEndRollImage(TYPE_TO_BE, 50));
		// The thumbnails use size 50 while the preview uses 30; the custom one is drawn from the
		// edit text as it stands.
		mAq.find(R.id.EndRollSample4).find(R.id.EndrollSampleImage).image(getEndRollImage(TYPE_EDIT, 50));

		// カスタムのアイコンを表示
		mAq.find(R.id.EndRollSample4).find(R.id.EndrollSampleIcon).visible();

		// テキスト設定
		mAq.find(R.id.EndRollSample1).find(R.id.EndrollSampleTxt).text(R.string.EndrollTypeDate);
		mAq.find(R.id.EndRollSample2).find(R.id.EndrollSampleTxt).text(R.string.EndrollTypeFin);
		mAq.find(R.id.EndRollSample3).find(R.id.EndrollSampleTxt).text(R.string.EndrollTypeToBeContinued);
		mAq.find(R.id.EndRollSample4).find(R.id.EndrollSampleTxt).text(R.string.EndrollTypeEdit);

		// その他のviewの設定
		mFrame = (DetectableSoftKeyLayout) mAq.find(R.id.Frame).getView();
		mFrame.setKeyboardListener(this);
		mEditText.addTextChangedListener(watchHandler);
		mAq.find(R.id.KeyboardSupportTextCount).text("" + mMaxTextNum);

	}

	public void clickCloseKeyboard(View v) {
		hideKeyboard();
		// 文字数チェック
		checkEndrollTextLength(mEditText.getText().length(), mMaxTextNum);

	}

	public void clickHeaderLeft(View v) {
		// アクティビティ終了
		finish();
	}

	@Override
	public void clickHeaderRight(View v) {
		if (!alreadyClick) {
			// 押下済みフラグをたてる
			alreadyClick = true;
			mDoLeaveAction = false;

			// The date text is taken at tap time, and the custom type reads the edit field, so its
			// length is checked here.
			String endroll = getSetString(mCurrentType);

			// Fixed strings are checked as well; a resource string longer than 30 characters would
			// block Next.
			if (checkEndrollTextLength(endroll.length(), mMaxTextNum)) {
				// エンドロールをセット
				mFilming.setEndRollTxt(endroll);

				// エンドロールをそのままタイトルとして設定
				mPostData.setTitle(endroll);

				// コメント画面へ遷移
				Intent i = new Intent(this, MovieCommentActivity.class);
				i.putExtra("filming", mFilming);
				i.putExtra("postData", mPostData);
				startActivityForResult(i, COMMENT_ACTIVITY);
			} else {
				// Too long: Next works again once the text is fixed.
				alreadyClick = false;
				mDoLeaveAction = true;
			}
		}

	}

	@Override
	public void onDialogClick(CommonDialogFragment dialog) {
		showKeyboard();
	}

	private void showKeyboard() {
		// キーボードを閉じる
		hideKeyboard();

		// キーボードを表示
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the current state, so the keyboard is hidden first to make this
		// open it.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

		// エディットテキストを表示
		mEditText.setVisibility(View.VISIBLE);
	}

	private void hideKeyboard() {
		// キーボードを閉じる
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	private TextWatcher watchHandler = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Example: 35 characters give −5, shown in gray on the support bar.
			int remain = mMaxTextNum - mEditText.getText().length();
			boolean isError = remain < 0;
			int textColor = isError ? R.color.TxtGray : R.color.Base;
			mAq.find(R.id.KeyboardSupportTextCount).text(Integer.toString(remain)).textColor(getResources().getColor(textColor));
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onKeyboardShown() {
		// サポート画面を表示
		mAq.find(R.id.KeyboardSupport).visible();

		// もしカスタムエンドロールだった場合
		if (mCurrentType == TYPE_EDIT) {
			// フォーカスを設定
			mEditText.requestFocus();

			// エディットを表示
			mEditText.setVisibility(View.VISIBLE);

			// コントロールエリアを消す
			mAq.find(R.id.EndRollControllArea).gone();
		}
	}

	@Override
	public void onKeyboardHidden() {
		// サポート画面を非表示
		mAq.find(R.id.KeyboardSupport).gone();
		
		// もしカスタムエンドロールだった場合
		if (mCurrentType == TYPE_EDIT) {
			// エンドロールのプレビューを更新
			mAq.find(R.id.EndrollPrevewImage).image(getEndRollImage(mCurrentType, 30));

			// エディットを非表示
			mEditText.setVisibility(View.GONE);

			// コントロールエリアを出す
			mAq.find(R.id.EndRollControllArea).visible();
		}
	}

	/**
	 * Tap handler for the four samples; any other view id changes nothing.
	 */
	public void selectEndRoll(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.EndRollSample1:
			selectEndRoll(TYPE_DATE);
			break;
		case R.id.EndRollSample2:
			selectEndRoll(TYPE_FIN);
			break;
		case R.id.EndRollSample3:
			selectEndRoll(TYPE_TO_BE);
			break;
		case R.id.EndRollSample4:
			selectEndRoll(TYPE_EDIT);
			break;
		}

	}

	private void selectEndRoll(int type) {

		// エディットテキストは非表示にする（カスタムの場合でも）
		mEditText.setVisibility(View.GONE);

		mAq.find(R.id.EndRollSample1).getView().setSelected(false);
		mAq.find(R.id.EndRollSample2).getView().setSelected(false);
		mAq.find(R.id.EndRollSample3).getView().setSelected(false);
		mAq.find(R.id.EndRollSample4).getView().setSelected(false);

		if (type == TYPE_EDIT) {
			// キーボードを表示
			showKeyboard();
		}

		// サンプルidを作成して取得
		int resId = getResources().getIdentifier("EndRollSample" + type, "id", getPackageName());
		mAq.find(resId).getView().setSelected(true);

		mAq.find(R.id.EndrollPrevewImage).image(getEndRollImage(type, 30));

		// 選択中のタイプを保持
		mCurrentType = type;
	}

	/**
	 * An unknown type returns an empty string.
	 */
	private String getSetString(int type) {
		String ret = "";
		switch (type) {
		case TYPE_DATE:
			// 日時現在
			ret = DateUtil.getEndrollDate();

			break;
		case TYPE_FIN:
			// おわり
			ret = getString(R.string.EndrollTypeFin);

			break;
		case TYPE_TO_BE:
			// つづく
			ret = getString(R.string.EndrollTypeToBeContinued);
			break;
		case TYPE_EDIT:
			// カスタム
			ret = mEditText.getText().toString();
			break;
		}
		return ret;
	}

	private Bitmap getEndRollImage(int type, int size) {
		return EndRollHelper.getRollImage(getSetString(type), 0xFF, size);

	}
	
	/**
	 * Returns true at or under the limit; above it, a dialog appears whose close button reopens
	 * the keyboard through onDialogClick.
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

}
