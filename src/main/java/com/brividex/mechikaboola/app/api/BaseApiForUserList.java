/*
 * Abstract contract for paged user-list requests by id, with page size and offset kept for
 * subclasses to advance and reset.
 */
package com.brividex.mechikaboola.app.api;

import org.json.JSONArray;

public abstract class BaseApiForUserList extends BaseApi {

    protected int mLimit = 20;
    protected int mOffset = 0;

    abstract public void incrementOffset();
    abstract public void clearOffset();
    abstract public void get(int id, CommonCallback<JSONArray> cb);
}
