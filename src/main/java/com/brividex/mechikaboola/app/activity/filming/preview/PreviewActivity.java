/*
 * Previews a Filming's recorded scenes, which arrive in the "filming" intent extra. They are shown
 * in a SortableGridView, with a thumbnail of the first scene and a video view that plays them. The
 * grid holds its own mFilming, and that is the copy sent on to StampActivity and returned to the
 * caller. The activity's mFilming is replaced when a stamp result comes back and when the user
 * saves. Sizes that depend on layout are set on the first window focus, because views have no
 * measured size during onCreate.
 */
package com.brividex.mechikaboola.app.activity.filming.preview;

import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.filming.PreviewVideoView;
import com.brividex.mechikaboola.app.activity.filming.stamp.StampActivity;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.service.GenerateMovieService;
import com.brividex.mechikaboola.app.ui.CommonDialogFragment;
import com.brividex.mechikaboola.app.ui.CommonDialogListener;
import com.brividex.mechikaboola.app.ui.CommonDialogSingleListener;
import com.brividex.mechikaboola.app.ui.LockableScrollView;

public class PreviewActivity extends BaseActivity implements CommonDialogSingleListener, CommonDialogListener {

	/**
	 * Request code that onActivityResult uses to recognise the StampActivity result.
	 */
	private static final int STAMP = 555;

	private final String TAG_SAVE = "save";

	private AQuery mAq;
	private Filming mFilming;
	private SortableGridView mGridView;
	private PreviewVideoView mPreviewVideoView;
	private LockableScrollView mScrollView;

	public PreviewActivity() {
		// AQuery wraps this activity; its lookups only find views after setContentView has run in
		// onCreate.
		mAq = new AQuery(this);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);

		/*
		 * ヘッダ
		 */
		super.initHeader(this, getString(R.string.HeaderMakingPreviewTitle));
		mAq.find(R.id.HeaderLeftLable).text(R.string.NaviBarRecordBtnText);
		mAq.find(R.id.HeaderRightLable).text(R.string.CmnNext);

		/*
		 * データ初期化
		 */
		mFilming = (Filming) getIntent().getSerializableExtra("filming");

		mScrollView = (LockableScrollView) findViewById(R.id.PreviewScrollView);
		mPreviewVideoView = (PreviewVideoView) findViewById(R.id.PreviewVideo);
		mGridView = (SortableGridView) findViewById(R.id.PreviewGridView);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Header and save-button state are recomputed on every resume, including the return from
		// StampActivity.
		setBackNextSave(mFilming);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Window focus changes many times, so this block runs only until the grid reports that it
		// has been initialized.
		if (mGridView.isAlreadyInit == false) {
			// ヘッダー分の余白を上に作る
			final int headerSpace = getResources().getDimensionPixelSize(R.dimen.header_space);
			// The top padding is the header height plus header_space; for example, a 120px header
			// with 16px spacing gives 136px.
			final int headerHeight = mAq.find(R.id.Header).getView().getHeight() + headerSpace;
			final int side = getResources().getDimensionPixelSize(R.dimen.space_contents_side);
			mAq.find(R.id.PreviewArea).getView().setPadding(side, headerHeight, side, 0);

			// グリッド表示初期化

			if (mFilming != null) {
				mGridView.init(this, mFilming);
			}
			setThumImage(mFilming);

			// サムネイルの大きさを調整
			int thumbHeight = (int) (mAq.find(R.id.PreviewThum).getView().getWidth() * 0.75);
			mAq.find(R.id.PreviewThum).height(thumbHeight, false);

			// サムネイルの高さ設定
			final ViewTreeObserver viewTreeObserver = findViewById(R.id.PreviewThum).getViewTreeObserver();
			// Reapplies the 4:3 height after a layout pass that changed the width. The listener is
			// never removed; setting an unchanged height would request yet another layout pass.
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					final int thumbHeight = (int) (mAq.find(R.id.PreviewThum).getView().getWidth() * 0.75);
					if (findViewById(R.id.PreviewThum).getLayoutParams().height != thumbHeight) {
						mAq.find(R.id.PreviewThum).height(thumbHeight, false);
					}
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 動画プレビューは止める
		stopPreview();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the activity's Filming and the grid's data take the stamped result; any other
		// request or result leaves them unchanged.
		if (requestCode == STAMP && resultCode == RESULT_OK) {
			mFilming = (Filming) data.getSerializableExtra("filming");
			mGridView.updateData(mFilming);
		}
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		boolean ret = true;
		// Only key-up is handled. BACK always returns true, so when every scene is recorded the
		// back key is swallowed without leaving.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (mFilming.isRecordAllScenes() == false) {
					backRecord();
				}
				break;
			default:
				ret = super.dispatchKeyEvent(event);
				break;
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	public void clickHeaderLeft(final View view) {
		backRecord();
	}

	private void backRecord() {
		// The grid is cleaned before its Filming is read, and that Filming, not mFilming, is
		// returned to the caller.
		mGridView.clean();

		final Intent intent = new Intent();
		intent.putExtra("filming", mGridView.mFilming);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void clickHeaderRight(final View view) {

		// alreadyClick blocks double taps; the dialog branches reset it so the user can tap Next
		// again.
		if (alreadyClick) {
		} else {
			alreadyClick = true;

			if (mGridView.mFilming.getScenesCount() < mGridView.mFilming.getCut()) {
				// For example, with a cut of 6 and 4 scenes, missingCount is 2 and appears in the
				// message.
				final int missingCount = mGridView.mFilming.getCut() - mGridView.mFilming.getScenesCount();
				// Scene数が足りない
				final String title = getString(R.string.AlertNotEnoughVideoFileMessage, missingCount);
				final CommonDialogFragment dialog = CommonDialogFragment.newInstance(title,
						CommonDialogFragment.SINGLE, false, getString(R.string.AlertOKBtnText), "");
				dialog.show(getSupportFragmentManager(), "notEnough");
				dialog.setCommonDialogSingleListener(this);
				alreadyClick = false;
			} else if (GenerateMovieService.isRunning()) {
				// 動画生成中にスタンプへ以降させないようにダイアログを出す
				final String title = getString(R.string.MovieMakingAlert);
				final CommonDialogFragment dialog = CommonDialogFragment.newInstance(title,
						CommonDialogFragment.SINGLE, false, getString(R.string.AlertOKBtnText), "");
				dialog.show(getSupportFragmentManager(), "notEnough");
				dialog.setCommonDialogSingleListener(this);
				alreadyClick = false;
			} else {
				final Intent intent = new Intent(this, StampActivity.class);
				intent.putExtra("filming", mGridView.mFilming);
				startActivityForResult(intent, STAMP);
			}
		}
	}

	@Override
	public void onDialogClick(final CommonDialogFragment dialog) {
		// OKのみなので動作なし
	}

	public void clickPreview(final View v) {
		// With zero scenes the tap is ignored; otherwise it toggles between playing the grid's
		// Filming and stopping.
		if (mFilming.getScenesCount() > 0) {
			if (mPreviewVideoView.isPlaying()) {
				// 再生中なら停止
				stopPreview();
			} else {
				// 停止中なら再生
				mPreviewVideoView.setData(mGridView.mFilming);
				mPreviewVideoView.setVisibility(View.VISIBLE);
				mPreviewVideoView.start();
			}
		}
	}

	public void clickSave(final View v) {

		// The confirmation message includes the current scene count.
		final String title = getString(R.string.AlertSaveAndNewProjectMessage, mFilming.getScenesCount());
		final CommonDialogFragment dialog = CommonDialogFragment.newInstance(title, CommonDialogFragment.DOUBLE, false,
				getString(R.string.CmnCancel), getString(R.string.AlertSaveBtnText));
		dialog.show(getSupportFragmentManager(), TAG_SAVE);
		dialog.setCommonDialogListener(this);

	}

	@Override
	public void onDialogLeftClick(final CommonDialogFragment dialog) {
		// キャンセルなので何もしない
	}

	@Override
	public void onDialogRightClick(final CommonDialogFragment dialog) {
		// 今の状態を保存
		mFilming.save();

		// インスタンス新規作成
		mFilming = new Filming(2, 6);
		updateFromSortableGrid(mFilming);

		// グリッド表示更新
		mGridView.updateDataWithClear(mFilming);

		// 保存後は新規作成ページに遷移
		backRecord();

	}

	public void setEnableScrollView(final boolean isDrag) {
		mScrollView.setScrollingEnabled(isDrag);
	}

	public void setScrollPosition(final int delta) {
		// The scroll is relative: a scrollY of 300 with a delta of -40 moves to 260.
		mScrollView.scrollTo(0, mScrollView.getScrollY() + delta);
	}

	public void stopPreview() {
		// The view is hidden before playback stops; the null check covers a call made before
		// onCreate has assigned the view.
		if (mPreviewVideoView != null) {
			mPreviewVideoView.setVisibility(View.GONE);
			mPreviewVideoView.stop();
		}
	}

	private void setThumImage(final Filming filming) {
		if (filming.getScenesCount() > 0) {
			// Scene 0 provides the thumbnail. With no scenes, the play icon is hidden and a
			// placeholder is shown under a filter that multiplies by white and adds nothing, which
			// leaves its colours as they are.
			mAq.id(R.id.PreviewThum).image(filming.getSceneThumPath(0));
		} else {
			mAq.find(R.id.PreviewPlayIcon).gone();
			mAq.find(R.id.PreviewThum).image(R.drawable.placeholder_video).getImageView()
					.setColorFilter(new LightingColorFilter(0xffffff, 0x00000000));
		}
	}

	private void setBackNextSave(final Filming filming) {
		// When all scenes are recorded, Back is disabled. Otherwise Next is only greyed out and
		// still receives clicks, where clickHeaderRight checks the count. Save appears only when
		// there is at least one scene.
		if (filming.isRecordAllScenes()) {
			mAq.find(R.id.HeaderLeft).enabled(false);
		} else {
			mAq.find(R.id.HeaderRightIcon).textColor(getResources().getColor(R.color.BaseDisable));
			mAq.find(R.id.HeaderRightLable).textColor(getResources().getColor(R.color.BaseDisable));
			mAq.find(R.id.HeaderLeft).enabled(true);
		}
		if (filming.getScenesCount() > 0) {
			mAq.find(R.id.PreviewSaveBtn).visible();
		} else {
			mAq.find(R.id.PreviewSaveBtn).gone();
		}
	}

	public void updateFromSortableGrid(final Filming filming) {
		// Refreshes the header and thumbnail from the given Filming without assigning it to
		// mFilming.
		setBackNextSave(filming);
		setThumImage(filming);
	}
}
