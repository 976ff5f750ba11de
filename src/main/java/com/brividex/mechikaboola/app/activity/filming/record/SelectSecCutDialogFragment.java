/*
 * Shows a full-screen dialog for picking a recording preset, made of a number of seconds and a
 * number of cuts. Presets are "sec_cut" strings. The first page shows three presets and an "other"
 * button, which swaps the same dialog to a second page of six presets. Each button id is looked up
 * by a prefix plus a 1-based index. A click is mapped back to its preset string, parsed, and
 * passed to the listener, and the dialog is then dismissed. The current sec and cut, taken from
 * the arguments, mark the matching button as selected.
 */
package com.brividex.mechikaboola.app.activity.filming.record;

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

import java.util.Arrays;
import java.util.List;

public class SelectSecCutDialogFragment extends DialogFragment implements View.OnClickListener {

    private int mSec;
    private int mCut;
    /**
     * "etc" has no underscore, so setView labels it with the CmnOther string, and its button opens
     * page 2 instead of returning a preset.
     */
    private List<String> page1 = Arrays.asList("2_6", "1_12", "12_1", "etc");
    private List<String> page2 = Arrays.asList("1_12", "1_24", "2_6", "2_12", "12_1", "24_1");

    private Dialog mDialog;
    private SelectSecCutDialogListener mListener = null;

    public static SelectSecCutDialogFragment newInstance(int sec, int cut) {

        SelectSecCutDialogFragment frag = new SelectSecCutDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sec", sec);
        bundle.putInt("cut", cut);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The values come from the Bundle built in newInstance, so the fragment is meant to be
        // created through it.
        mSec = getArguments().getInt("sec");
        mCut = getArguments().getInt("cut");

        mDialog = new Dialog(getActivity());

        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        // The first size set here uses displayWidth for the height and displayHeight for the
        // width. onActivityCreated then sets the width to the longer side.
        lp.height = App.displayWidth;
        lp.width = App.displayHeight;
        mDialog.getWindow().setAttributes(lp);
        // requestFeature has to come before any content is set, and setPage1 sets the content.
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setCanceledOnTouchOutside(false);

        setPage1();

        return mDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Change size
        Dialog dialog = getDialog();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // For a 1080x1920 display, the width becomes 1920 and the height 1080, a landscape window.
        lp.width = App.displayHeight < App.displayWidth ? App.displayWidth : App.displayHeight;
        lp.height = App.displayHeight < App.displayWidth ? App.displayHeight : App.displayWidth;
        dialog.getWindow().setAttributes(lp);

    }

    private void setPage1() {

        mDialog.setContentView(R.layout.dialog_select_sec_cut_1);
        boolean selected = false;
        // Buttons SelectSecAndCut_Btn1_1 to _4 are styled with a top background for the first, a
        // bottom background for the last, and a middle background for the rest.
        for (int i = 1; i <= page1.size(); i++) {

            int viewId = getResources().getIdentifier("SelectSecAndCut_Btn1_" + i, "id", App.context.getPackageName());
            int backgroundId = R.drawable.dialog_button_middle;
            String str = page1.get(i - 1);
            if (i == 1) backgroundId = R.drawable.dialog_button_top;
            else if (i == page1.size()) backgroundId = R.drawable.dialog_button_bottom;

            setView(str, viewId, backgroundId);

            // Checking stops once one button has been marked selected.
            if (!selected) {
                FrameLayout f = (FrameLayout) mDialog.findViewById(viewId);
                selected = f.isSelected();
            }
        }

        // If the current sec and cut match no page-1 preset, for example 1_24, which is only on
        // page 2, the "other" button is highlighted instead.
        if (!selected) {
            FrameLayout f = (FrameLayout) mDialog.findViewById(R.id.SelectSecAndCut_Btn1_4);
            f.setSelected(true);
        }

        setCancel();
    }

    private void setPage2() {

        mDialog.setContentView(R.layout.dialog_select_sec_cut_2);
        for (int i = 1; i <= page2.size(); i++) {

            int viewId = getResources().getIdentifier("SelectSecAndCut_Btn2_" + i, "id", App.context.getPackageName());
            int backgroundId = R.drawable.dialog_button_middle;
            String str = page2.get(i - 1);
            // Odd indexes get the top background and even indexes the bottom one, so the six
            // buttons form three pairs.
            if (i % 2 == 1) backgroundId = R.drawable.dialog_button_top;
            else if (i % 2 == 0) backgroundId = R.drawable.dialog_button_bottom;

            setView(str, viewId, backgroundId);
        }

        setCancel();
    }

    private void setView(String str, int layoutId, int baseId) {

        // getIdentifier returns 0 for a name with no matching view, and such an entry is skipped.
        if (layoutId == 0 || baseId == 0) return;

        String[] strArr = str.split("_");
        String setStr = "";
        FrameLayout f = (FrameLayout) mDialog.findViewById(layoutId);
        f.setOnClickListener(this);
        if (strArr.length == 2) {
            int sec = Integer.parseInt(strArr[0]);
            int cut = Integer.parseInt(strArr[1]);
            // A cut count of 1 uses the one-shot text, and both strings are formatted with sec and
            // cut. For example, "12_1" gives sec 12 and cut 1, which uses the one-shot text.
            int strId = (cut == 1) ? R.string.MovieScenePresetOneShot : R.string.MovieScenePreset;
            setStr = getString(strId, sec, cut);
            // The button is selected only when both sec and cut equal the current values.
            f.setSelected((mSec != sec || mCut != cut) ? false : true);
        } else {
            int strId = getResources().getIdentifier("CmnOther", "string", App.context.getPackageName());
            if (strId != 0) setStr = getString(strId);
        }

        f.setBackgroundResource(baseId);
        TextView v = (TextView) f.findViewById(R.id.txt);
        v.setText(setStr);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // The "other" button replaces the content of the same dialog instead of closing it.
        if (id == R.id.SelectSecAndCut_Btn1_4) {
            setPage2();
        } else {

            // Page-1 ids are checked first, then page-2 ids. A preset on both pages has a
            // different id on each page, so either button maps to the same string.
            String str = idToData(id, page1, "SelectSecAndCut_Btn1_");
            if (str == null) {
                str = idToData(id, page2, "SelectSecAndCut_Btn2_");
            }
            if (str != null) {
                String[] strArr = str.split("_");
                if (strArr.length == 2) {
                    int sec = Integer.parseInt(strArr[0]);
                    int cut = Integer.parseInt(strArr[1]);
                    if (mListener != null) mListener.onSelectSecCut(sec, cut);
                    dismiss();
                }
            }
        }
    }

    /**
     * Resolves the id for each index by name and returns the preset at the matching index, or null
     * if no index matches.
     */
    private String idToData(int id, List<String> page, String prefix) {
        String str = null;
        for (int i = 1; i <= page.size(); i++) {
            int viewId = getResources().getIdentifier(prefix + i, "id", App.context.getPackageName());
            if (id == viewId) {
                str = page.get(i - 1);
            }
        }
        return str;
    }

    private void setCancel() {

        // Each page layout has its own cancel view, so the listener is attached again after every
        // setContentView.
        mDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setDialogListener(SelectSecCutDialogListener listener) {
        mListener = listener;
    }

    /**
     * With no listener set, picking a preset only closes the dialog.
     */
    public void removeDialogListener() {
        mListener = null;
    }
}
