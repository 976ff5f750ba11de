/*
 * Builds progress dialogs from the dialog_progress layout, with a spinning icon and an optional
 * message; back and similar keys do not cancel them. getDialog returns an unshown dialog that the
 * caller shows and dismisses. showDialog builds a dialog, stores it and shows it.
 */
package com.brividex.mechikaboola.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.brividex.mechikaboola.R;

/**
 * Only the most recently shown dialog is kept in the static field, and setMessage acts on that one.
 */
public class ProgressDialog {

    /**
     * Only showDialog sets this; dialogs from getDialog are not stored.
     */
    static Dialog dialog;

    /**
     * ダイアログを作成して返す(表示はされない)
     */
    public static Dialog getDialog(Activity context) {
        return make(context, null);
    }

    /**
     * ダイアログを作成して返す(表示はされない)
     */
    public static Dialog getDialog(Activity context, String message) {
        return make(context, message);
    }

    /**
     * ダイアログを作成して表示する
     */
    public static void showDialog(Activity context) {
        dialog = make(context,null);
        dialog.show();
    }

    /**
     * ダイアログを作成して表示する
     */
    public static void showDialog(Activity context, String message) {
        dialog = make(context,message);
        dialog.show();
    }

    /**
     * スタートしてるデイアログのメッセージを変更して表示する
     */
    public static void setMessage(String message) {
        // Needs showDialog to have run first, since dialog is null until then; a null message
        // leaves the text unchanged.
        TextView txt;

        if(message != null) {
            txt = (TextView)dialog.findViewById(R.id.DialogProgressMessage);

            txt.setVisibility(View.VISIBLE);
            txt.setText(message);
        }
    }

    /**
     * ダイアログを作成
     */
    private static Dialog make(Activity context, String message) {
        // The message view is made visible only when a message is given; otherwise it keeps the
        // visibility set in the layout.
        Dialog dialog = new Dialog(context, R.style.Theme_ProgressDialog);
        dialog.setContentView(R.layout.dialog_progress);
        dialog.setCancelable(false); // 戻るキーなどでキャンセルさせない

        Icon icon = (Icon) dialog.findViewById(R.id.DialogProgressIcon);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.progress_icon);

        // The animation starts as soon as the dialog is built, before it is shown.
        icon.startAnimation(anim);

        if(message != null) {
            TextView txt = (TextView)dialog.findViewById(R.id.DialogProgressMessage);

            txt.setVisibility(View.VISIBLE);
            txt.setText(message);
        }

        return dialog;
    }
}
