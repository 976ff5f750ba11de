/*
 * Shows a full-screen, untitled message dialog with either one button or a left and right pair.
 * newInstance stores the message, type, cancel flag and button labels as arguments, and
 * onCreateDialog reads them back to build the view. Button clicks go to a listener taken from the
 * host activity in onAttach or set through the setters, and each click then dismisses the dialog.
 * The public id field lets one listener tell several dialogs apart.
 */
package com.brividex.mechikaboola.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;

/**
 * Simple example of DialogFragment that can be used like an AlertDialog.
 */
public class CommonDialogFragment extends DialogFragment {
	/**
	 * Any type other than DOUBLE, not only SINGLE, gets the one-button layout.
	 */
	public static final int SINGLE = 1;
	public static final int DOUBLE = 2;
    private CommonDialogListener mListener = null;
    private CommonDialogSingleListener mSingleListener = null;
    private Dialog mDialog;
    /**
     * Plain public field that the setter below also writes; 0 unless the caller sets it.
     */
    public int id = 0;

    /**
     * mDialog is assigned only in onCreateDialog, so call this after the dialog has been created.
     */
    public boolean isShow() {
        return mDialog.isShowing();
    }


    // 引数にメッセージタイトル等指定

	public static CommonDialogFragment newInstance(String message, int type,boolean isCancel, String leftBtnText, String rightBtnText) {
		CommonDialogFragment frag = new CommonDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putBoolean("isCancel", isCancel);
		bundle.putInt("type", type);
		bundle.putString("leftBtnText", leftBtnText);
		// The right label is stored only for DOUBLE, so a right label given with SINGLE is
		// dropped.
		if(type==DOUBLE)
			bundle.putString("rightBtnText", rightBtnText);
		frag.setArguments(bundle);
		return frag;
	}

    // 呼び出し元のアクティビティがリスナを実装しているかをチェック
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A listener passed through a setter before attach is kept; an activity that implements
        // neither interface leaves both listeners null, and clicks then only dismiss.
        try {
            if (mListener == null) {
                mListener = (CommonDialogListener) activity;
            }
        } catch (ClassCastException e) {
        }

        try {
            if (mSingleListener == null) {
                mSingleListener = (CommonDialogSingleListener) activity;
            }
        } catch (ClassCastException e) {
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String message = getArguments().getString("message");
        final String leftBtnText = getArguments().getString("leftBtnText");
        boolean isCancel = getArguments().getBoolean("isCancel");
		int type = getArguments().getInt("type");
		// Stays empty unless the type is DOUBLE.
		String rightBtnText = "";
		if(type==DOUBLE)
			rightBtnText = getArguments().getString("rightBtnText");


		mDialog = new Dialog(getActivity());

		WindowManager.LayoutParams lp =   mDialog.getWindow().getAttributes();
		lp.height = App.displayWidth;
		lp.width = App.displayHeight;
		mDialog.getWindow().setAttributes(lp);


        // Android requires requestFeature before any content is added, so this must stay ahead of
        // setContentView.
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Outside taps never cancel; when isCancel is true, the CommonDialogCancel view handles
		// dismissal instead.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setContentView(R.layout.parts_dialog_common);

		
		// メッセージ
		((TextView)mDialog.findViewById(R.id.CommonDialogMessage)).setText(message);

        // Only one of the two button areas is made visible, so the layout presumably starts with
        // both hidden.
        if(type== DOUBLE){
            mDialog.findViewById(R.id.CommonDialogBtnArea).setVisibility(View.VISIBLE);

            ((TextView)(mDialog.findViewById(R.id.CommonDialogBtnLeftTxt))).setText(leftBtnText);
            ((TextView)(mDialog.findViewById(R.id.CommonDialogBtnRightTxt))).setText(rightBtnText);

            ((LinearLayout)(mDialog.findViewById(R.id.CommonDialogBtnLeft))).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onDialogLeftClick(CommonDialogFragment.this);
                    }
                    // The listener runs before dismiss, so it can still read this fragment's id.
                    CommonDialogFragment.this.dismiss();
                }
            });
            ((LinearLayout)(mDialog.findViewById(R.id.CommonDialogBtnRight))).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onDialogRightClick(CommonDialogFragment.this);
                    }
                    CommonDialogFragment.this.dismiss();
                }
            });
        }

        else {
            mDialog.findViewById(R.id.CommonDialogBtnSingle).setVisibility(View.VISIBLE);
            ((TextView) mDialog.findViewById(R.id.CommonDialogBtnSingleTxt)).setText(leftBtnText);

            ((LinearLayout) mDialog.findViewById(R.id.CommonDialogBtnSingle)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This uses mSingleListener, not mListener, so a CommonDialogListener alone
                    // gets no callback here.
                    if (mSingleListener != null) {
                        mSingleListener.onDialogClick(CommonDialogFragment.this);
                    }
                    CommonDialogFragment.this.dismiss();
                }
            });
        }

        // setCancel reads mDialog, so it must run after setContentView.
        if(isCancel){
            setCancel();
        }

        return mDialog;

    }

    // 呼び出し先のアクティビティで、コンテキストや複数のアラートダイアログを識別したい場合の引数指定
    public void setId(int id) {
        this.id = id;
    }


    // 背景タップでキャンセルを設定
    private void setCancel() {
        // This dismiss calls no listener, so a cancel looks to callers like no choice at all.
        mDialog.findViewById(R.id.CommonDialogCancel).setVisibility(View.VISIBLE);
        mDialog.findViewById(R.id.CommonDialogCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonDialogFragment.this.dismiss();
            }
        });
    }

    // リスナーの設定（主に遷移先アクティビティでの設定）
    public void setCommonDialogListener(CommonDialogListener listener) {
        mListener = listener;
    }

    // リスナーの解除
    public void removeCommonDialogListener() {
        mListener = null;
    }

    // リスナーの設定（主に遷移先アクティビティでの設定）
    public void setCommonDialogSingleListener(CommonDialogSingleListener listener) {
        mSingleListener = listener;
    }

    // リスナーの解除
    public void removeCommonDialogSingleListener() {
        mSingleListener = null;
    }

}
