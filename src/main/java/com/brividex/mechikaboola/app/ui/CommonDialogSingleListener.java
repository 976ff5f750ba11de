/*
 * Callback for a one-button dialog's button, fired before dismissal.
 */
package com.brividex.mechikaboola.app.ui;

import java.util.EventListener;

public interface CommonDialogSingleListener extends EventListener {
    public void onDialogClick(CommonDialogFragment dialog);

}
