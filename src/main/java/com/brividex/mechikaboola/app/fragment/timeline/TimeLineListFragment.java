/*
 * Creates timeline list fragments, with every shorter overload filling in id 0, an empty key and
 * auto-load true. The last overload stores mode, id, key and auto-load in the argument bundle
 * under "type", "id", "key" and "autoLoad", the keys any reader of these arguments must use.
 */
package com.brividex.mechikaboola.app.fragment.timeline;

import android.os.Bundle;

public class TimeLineListFragment extends BaseTimeLineListFragment {

    public static TimeLineListFragment newInstance(int mode) {
        return newInstance(mode, 0, "", true);
    }

    public static TimeLineListFragment newInstance(int mode, boolean isAutoLoad) {
        return newInstance(mode, 0, "", isAutoLoad);
    }

    public static TimeLineListFragment newInstance(int mode, int id) {
        return newInstance(mode, id, "", true);
    }

    public static TimeLineListFragment newInstance(int mode, String key) {
        return newInstance(mode, 0, key, true);
    }

    public static TimeLineListFragment newInstance(int mode, int id, String key, boolean isAutoLoad) {
        TimeLineListFragment fragment = new TimeLineListFragment();
        Bundle args = new Bundle();
        args.putInt("type", mode);
        args.putInt("id", id);
        args.putString("key", key);
        args.putBoolean("autoLoad", isAutoLoad);
        fragment.setArguments(args);
        return fragment;
    }
}
