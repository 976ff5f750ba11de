/*
 * Carries a stamp category id in a public field; the constructor logs each creation before storing
 * it.
 */
package com.brividex.mechikaboola.app.activity.filming.stamp.ottoEvent;

import com.brividex.mechikaboola.app.Loga;

public class StampSelectCategoryOttoEvent {
	public int categoryId;

	public StampSelectCategoryOttoEvent(int id) {
		super();
		Loga.i("------------------- call event");
		categoryId = id;
	}
}
