/*
 * Builds a full-screen, transparent dialog that offers deleting or reporting one comment and hands
 * the choice back to a listener. newInstance keeps the comment, author and maker ids in the
 * fragment arguments, and onCreateDialog reads them back. setView shows the delete button only to
 * the author or the maker, and turns the button view ids into action codes 1 and 2 with the
 * comment id as tag. A tap on either button calls the listener with those two values and closes
 * the dialog; cancel only closes it.
 */
package com.brividex.mechikaboola.app.activity.comment;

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

public class SelectCommentEtcActionDialogFragment extends DialogFragment implements View.OnClickListener {

    private Dialog mDialog;
    private SelectCommentEtcActionDialogListener mListener = null;

    /**
     * The ids go into the arguments Bundle, which a DialogFragment keeps when the system
     * re-creates it; the listener is a plain field and is not kept there.
     */
    public static SelectCommentEtcActionDialogFragment newInstance(int commentId, int userId, int makerId) {
        SelectCommentEtcActionDialogFragment frag = new SelectCommentEtcActionDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putInt("commentId", commentId);
        bundle.putInt("userId", userId);
        bundle.putInt("makerId", makerId);

        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new Dialog(getActivity());
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        int commentId = getArguments().getInt("commentId");
        int userId = getArguments().getInt("userId");
        int makerId = getArguments().getInt("makerId");

        // Sizes the window to the display dimensions held by App.
        lp.height = App.displayHeight;
        lp.width = App.displayWidth;
        mDialog.getWindow().setAttributes(lp);
        // requestFeature must come before setView's setContentView, or Android throws.
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Touching outside does not close the dialog; the back key still can.
        mDialog.setCanceledOnTouchOutside(false);
        setView(commentId, userId, makerId);

        mDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return mDialog;
    }

    private void setView(int commentId, int userId, int makerId) {
        mDialog.setContentView(R.layout.dialog_select_etc_action);

        // Deletion is offered when the signed-in user is either the comment's author or the maker
        // id passed in.
        boolean showDel = (App.isMyId(userId) || App.isMyId(makerId)) ? true: false;
        if(showDel) {
            FrameLayout btn0 = (FrameLayout) mDialog.findViewById(R.id.SelectEtcActionTypeBtn0);
            btn0.setBackgroundResource(R.drawable.dialog_button_top);
            btn0.setOnClickListener(this);
            // The view id doubles as the action code read in onClick; CommentActivity treats 1 as
            // delete.
            btn0.setId(1);
            btn0.setTag(commentId);
            TextView txt0 = (TextView) btn0.findViewById(R.id.txt);
            txt0.setText(R.string.AlertCommentDeleteTitle);
        } else {
            // Without delete, the top button and its divider are hidden and btn1 keeps its layout
            // background.
            mDialog.findViewById(R.id.SelectEtcActionTypeBtn0).setVisibility(View.GONE);
            mDialog.findViewById(R.id.SelectEtcActionTypeLineWarning).setVisibility(View.GONE);
        }

        FrameLayout btn1 = (FrameLayout) mDialog.findViewById(R.id.SelectEtcActionTypeBtn1);
        if(showDel) {
            btn1.setBackgroundResource(R.drawable.dialog_button_bottom);
        }
        btn1.setOnClickListener(this);
        // CommentActivity treats code 2 as report.
        btn1.setId(2);
        btn1.setTag(commentId);
        TextView txt1 = (TextView) btn1.findViewById(R.id.txt);
        txt1.setText(R.string.AlertWarningComment);
        txt1.setTextColor(Color.rgb(255, 0, 0));

        hideParts();
    }

    /**
     * The layout has more buttons and dividers than this dialog uses, and these are hidden in
     * every case.
     */
    private void hideParts() {
        mDialog.findViewById(R.id.SelectEtcActionTypeLine1).setVisibility(View.GONE);
        mDialog.findViewById(R.id.SelectEtcActionTypeBtn2).setVisibility(View.GONE);
        mDialog.findViewById(R.id.SelectEtcActionTypeLine2).setVisibility(View.GONE);
        mDialog.findViewById(R.id.SelectEtcActionTypeBtn3).setVisibility(View.GONE);
        mDialog.findViewById(R.id.SelectEtcActionTypeLineDel).setVisibility(View.GONE);
        mDialog.findViewById(R.id.SelectEtcActionTypeBtn4).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Reads back the code and comment id set in setView; with no listener set, a tap only
        // closes the dialog.
        int type = view.getId();
        int commentId = (Integer) view.getTag();
        if(mListener != null) mListener.onSelectEtcAction(type, commentId);
        dismiss();
    }

    public void setDialogListener(SelectCommentEtcActionDialogListener listener) {
        this.mListener = listener;
    }
    public void removeDialogListener() {
        this.mListener = null;
    }
}
