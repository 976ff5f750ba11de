/*
 * Shows a full-screen transparent dialog with five action buttons for one movie and reports the
 * tapped button to a listener. newInstance stores the movie and user ids as arguments, and
 * onCreateDialog reads them back, sets up the window and builds the buttons through setView.
 * setView renumbers the buttons 1 to 5, hides delete on other users' movies and hides Facebook
 * when AppConsts.isMechika is false. A tap passes the button number and movie id to the listener
 * set by setDialogListener, then closes the dialog.
 */
package com.brividex.mechikaboola.app.fragment.timeline;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.AppConsts;

import java.util.EventListener;

public class SelectEtcActionDialogFragment extends DialogFragment
implements View.OnClickListener
{
	private Dialog mDialog;
	private int mMovieId;
	private int mUserId;

	/**
	 * Null until setDialogListener is called; with no listener, a tap only dismisses the dialog.
	 */
	private SelectEtcActionDialogListener mListener = null;

	/**
	 * The ids travel in the arguments Bundle and are read back in onCreateDialog.
	 */
	public static SelectEtcActionDialogFragment newInstance(int movieId, int userId) {
		SelectEtcActionDialogFragment frag = new SelectEtcActionDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("movieId", movieId);
		bundle.putInt("userId", userId);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = new Dialog(getActivity());

		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();

		mMovieId = getArguments().getInt("movieId");
		mUserId = getArguments().getInt("userId");

		// Sizes the window to the display size kept in App.
		lp.height = App.displayHeight;
		lp.width = App.displayWidth;
		mDialog.getWindow().setAttributes(lp);
		// Android throws if a window feature is requested after content is set, so this must come
		// before setView.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setCanceledOnTouchOutside(false);

		setView();

		// Looked up only after setView, because the cancel button comes from the layout it sets.
		mDialog.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				}
		);

		return mDialog;
	}

	private void setView() {
		mDialog.setContentView(R.layout.dialog_select_etc_action);

		FrameLayout one;
		boolean isMyMovie = App.isMyId(mUserId);
		// The buttons SelectEtcActionTypeBtn0 to SelectEtcActionTypeBtn4 and the texts
		// TimeLineActionDialog0 to TimeLineActionDialog4 are found by name, so the layout and
		// strings must use these names.
		for (int i = 0; i < 5; i++) {

			int id = i + 1;
			int viewId = getResources().getIdentifier("SelectEtcActionTypeBtn" + i,
					"id", App.context.getPackageName());
			one = (FrameLayout) mDialog.findViewById(viewId);
			// Each button's view id is replaced by its number, 1 to 5, which onClick passes on as
			// the action type. After this, the button can no longer be found by its layout id.
			one.setId(id);
			one.setOnClickListener(this);

			int idStr = getResources().getIdentifier("TimeLineActionDialog" + i,
					"string", App.context.getPackageName());
			((TextView) one.findViewById(R.id.txt)).setText(getString(idStr));
			// The text of action 5 is drawn in red.
			if (id == 5) ((TextView) one.findViewById(R.id.txt)).setTextColor(Color.rgb(255, 0, 0));

			setBackgroundAndVisibility(id, one, isMyMovie);
		}
	}

	private void setBackgroundAndVisibility(int id, FrameLayout one, boolean isMyMovie) {
		// 自分の動画じゃなければ削除不可能
		if (!isMyMovie && id == 4) {
			one.setVisibility(View.GONE);
			// The divider named for delete is hidden along with the button.
			View line = mDialog.findViewById(R.id.SelectEtcActionTypeLineDel);
			line.setVisibility(View.GONE);
		}

		// Facebookが使えない場合、Facebookシェアは非表示とする
		if (!AppConsts.isMechika && id == 1) {
			one.setVisibility(View.GONE);
			View line = mDialog.findViewById(R.id.SelectEtcActionTypeLineWarning);
			line.setVisibility(View.GONE);
		}

		// The top background goes to the first button shown, which is 1 when Facebook is available
		// and 2 otherwise. Button 5 gets the bottom background, and all others get the middle one.
		int bg = R.drawable.dialog_button_middle;
		if (AppConsts.isMechika && id == 1) bg = R.drawable.dialog_button_top;
		else if (!AppConsts.isMechika && id == 2) bg = R.drawable.dialog_button_top;
		else if (id == 5) bg = R.drawable.dialog_button_bottom;
		one.setBackgroundResource(bg);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The view id here is the 1 to 5 number set in setView.
		if (mListener != null) mListener.onSelectEtcAction(id, mMovieId);
		dismiss();
	}

	public interface SelectEtcActionDialogListener extends EventListener {
		/**
		 * @param type 選択したアクションの種類
		 */
		public void onSelectEtcAction(int type, int movieId);
	}

	/**
	 * コールバックリスナー
	 * @param listener
	 */
	public void setDialogListener(SelectEtcActionDialogListener listener) {
		mListener = listener;
	}

	/**
	 * コールバックリスナー解除
	 */
	public void removeDialogListener() {
		// After this, a tap only dismisses the dialog.
		mListener = null;
	}
}
