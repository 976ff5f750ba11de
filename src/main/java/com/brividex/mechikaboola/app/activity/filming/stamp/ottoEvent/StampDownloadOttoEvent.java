/*
 * Carries the id of a stamp category in a public field set by the constructor.
 */
package com.brividex.mechikaboola.app.activity.filming.stamp.ottoEvent;

public class StampDownloadOttoEvent {
	public int categoryId;

	public StampDownloadOttoEvent(int id) {
		super();
		categoryId = id;
	}
}
