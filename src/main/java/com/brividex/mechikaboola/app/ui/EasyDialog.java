/*
 * Shows a one-button error dialog with the default or given message and button text. It adds a
 * CommonDialogFragment to the activity and, when asked, finishes the activity once the button is
 * tapped.
 */
package com.brividex.mechikaboola.app.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;

public class EasyDialog implements CommonDialogSingleListener {
	private FragmentActivity mActivity;
	private CommonDialogFragment mDialog;
	private boolean mIsFinish=false;
	/**
	 * Default texts come from the app resources through App.context, so App.context must be set
	 * before construction.
	 */
	private String mMessageTxt= App.context.getString(R.string.AlertCommonErrorMessage);
	private String mCloseTxt= App.context.getString(R.string.CmnClose);


	public EasyDialog(FragmentActivity activity) {
		mActivity = activity;
	}
	public EasyDialog(FragmentActivity activity,String message) {
		mActivity = activity;
		mMessageTxt  = message;
	}
	public EasyDialog(FragmentActivity activity,String  message,boolean isFinish) {
		mActivity = activity;
		mMessageTxt  = message;
		mIsFinish  = isFinish;
	}
	public EasyDialog(FragmentActivity activity,String  message,boolean isFinish,String closeTxt) {
		mActivity = activity;
		mMessageTxt  = message;
		mIsFinish  = isFinish;
		mCloseTxt = closeTxt;
	}

	public boolean isShow(){
		// mDialog is null until show() runs.
		return mDialog.isShow();
	}

	public void show(){
		CommonDialogFragment alert = CommonDialogFragment
				.newInstance( mMessageTxt, CommonDialogFragment.SINGLE, false, mCloseTxt , null);
		alert.setCommonDialogSingleListener(this);
		mDialog = alert;

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(alert, null);
		// This allows the commit even after the activity's state is saved; the dialog is then not
		// restored later.
		ft.commitAllowingStateLoss();

	}

	@Override
	public void onDialogClick(CommonDialogFragment dialog) {
		// Runs before the fragment dismisses itself.
		if(mIsFinish) mActivity.finish();
	}

}
