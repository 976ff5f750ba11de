/*
 * Receives the chosen action code, 1 delete or 2 report, and the comment id.
 */
package com.brividex.mechikaboola.app.activity.comment;

import java.util.EventListener;

public interface SelectCommentEtcActionDialogListener extends EventListener {
	public void onSelectEtcAction(int type, int commentId);
}
