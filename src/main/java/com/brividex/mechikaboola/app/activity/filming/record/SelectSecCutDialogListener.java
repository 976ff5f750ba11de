/*
 * Callback that receives the seconds and cut count picked in the preset dialog.
 */
package com.brividex.mechikaboola.app.activity.filming.record;

import java.util.EventListener;

/**
 * ダイアログリスナー
 */
public interface SelectSecCutDialogListener extends EventListener {

    public void onSelectSecCut(int sec, int cut);
}
