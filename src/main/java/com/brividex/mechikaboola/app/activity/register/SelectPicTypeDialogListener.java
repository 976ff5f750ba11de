/*
 * Callback that receives the chosen picture-source button position (1, 2 or 3).
 */
package com.brividex.mechikaboola.app.activity.register;

import java.util.EventListener;

public interface SelectPicTypeDialogListener extends EventListener {
	
    public void onSelectPicType(int type);
}
