/*
 * Shows a titleless, full-screen dialog anchored to the bottom of the screen, with up to three
 * picture-source buttons and a cancel button, and reports the tapped button to a listener as a
 * number. newInstance stores the `type` argument, and onCreateDialog reads it back, sets up the
 * window, then calls setView to label and wire the buttons and setCancel to wire cancel. onClick
 * calls mListener directly, so setDialogListener must be called before a choice can be tapped.
 */
package com.brividex.mechikaboola.app.activity.register;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;

public class SelectPicTypeDialogFragment extends DialogFragment implements View.OnClickListener {

	private SelectPicTypeDialogListener mListener = null;
	private int mType;
	private Dialog mDialog;

	/**
	 * The type goes into the fragment arguments, so onCreateDialog can read it back rather than
	 * relying on a field set by the caller.
	 */
	public static SelectPicTypeDialogFragment newInstance(int type) {
		SelectPicTypeDialogFragment frag = new SelectPicTypeDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mType = getArguments().getInt("type");
		mDialog = new Dialog(getActivity());

		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.height = App.displayHeight;
		lp.width = App.displayWidth;
		mDialog.getWindow().setAttributes(lp);
		// requestFeature has to run before setContentView, and setContentView is called later in
		// setView, so this order must be kept.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A fully transparent background, so only the layout's own button drawables show.
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setCanceledOnTouchOutside(false);

		setView();
		setCancel();
		return mDialog;
	}

	private void setView() {
		mDialog.setContentView(R.layout.dialog_select_pic_type);
		mDialog.findViewById(R.id.SelectPicTypeBtn1).setOnClickListener(this);
		mDialog.findViewById(R.id.SelectPicTypeBtn2).setOnClickListener(this);
		mDialog.findViewById(R.id.SelectPicTypeBtn3).setOnClickListener(this);

		FrameLayout f1 = (FrameLayout)mDialog.findViewById(R.id.SelectPicTypeBtn1);
		FrameLayout f2 = (FrameLayout)mDialog.findViewById(R.id.SelectPicTypeBtn2);
		FrameLayout f3 = (FrameLayout)mDialog.findViewById(R.id.SelectPicTypeBtn3);

		// With the defaults, type 1 shows the Facebook text on the first button and the middle
		// background on the second button.
		int f1Text = R.string.RegisterEditIconFacebookText;
		int f2Background = R.drawable.dialog_button_middle;
		// Type 2 only swaps the first button's text to Twitter.
		if(mType == 2) f1Text = R.string.RegisterEditIconTwitterText;
		// For types 3 and 4 the first button is hidden, so the second button takes the top
		// background. Example: with type 3 the visible buttons are select photo (top) and take
		// photo (bottom).
		if(mType == 3 || mType == 4){
			f1.setVisibility(View.GONE);
			f2Background = R.drawable.dialog_button_top;
		}

        f1.setBackgroundResource(R.drawable.dialog_button_top);
        f2.setBackgroundResource(f2Background);
        f3.setBackgroundResource(R.drawable.dialog_button_bottom);

		((TextView)f1.findViewById(R.id.txt)).setText(f1Text);
		((TextView)f2.findViewById(R.id.txt)).setText(R.string.RegisterEditIconSelectPhotoText);
		((TextView)f3.findViewById(R.id.txt)).setText(R.string.RegisterEditIconTakePhotoText);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The reported value is the button position, not the dialog's type argument. Button 2
		// gives 2, button 3 gives 3, and button 1 or any other id gives 1.
		int type = 1;
		if(id == R.id.SelectPicTypeBtn2) type = 2;
		else if(id == R.id.SelectPicTypeBtn3) type = 3;
		
		mListener.onSelectPicType(type);
		dismiss();
	}

	/**
	 * Cancel only dismisses the dialog and never calls the listener.
	 */
	private void setCancel() {
		mDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	public void setDialogListener(SelectPicTypeDialogListener listener){
		mListener = listener;
	}
	/**
	 * Once cleared, the listener must be set again before another choice is tapped, because
	 * onClick calls it directly.
	 */
	public void removeDialogListener(){
		mListener = null;
	}
}
