/*
 * Callbacks for a DOUBLE dialog's left and right buttons, fired before dismissal.
 */
package com.brividex.mechikaboola.app.ui;

import java.util.EventListener;

public interface CommonDialogListener extends EventListener {
    public void onDialogLeftClick(CommonDialogFragment dialog);

    public void onDialogRightClick(CommonDialogFragment dialog);

}
