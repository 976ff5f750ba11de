/*
 * Keeps a movie's album membership in two lists: the albums it belonged to when loaded, added
 * through addAlbum, and the albums currently chosen, changed through select. update sends the
 * difference to the server as one add request and one remove request, skipping whichever has no
 * ids. Each flag turns true when its request succeeds or was not needed. The owning activity is
 * finished once both flags are true.
 */
package com.brividex.mechikaboola.app.model;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiMovie;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.util.TextUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * MovieAlbumに所属させる
 * 選択時にAPIを叩いて成功時に次の作業を実行する
 */
public class MovieAlbum {

    /**
     * Model
     */
    private ArrayList<Integer> mCurrentSelected = new ArrayList<>();
    /**
     * Starts with the same ids as the loaded memberships and is then toggled by select.
     */
    private ArrayList<Integer> mSelected = new ArrayList<>();

    private int mMovieId;

    private boolean mIsUpdatedAdd = false;
    private boolean mIsUpdatedRemove = false;

    private BaseActivity mActivity;

    /**
     * Constructor
     */
    public MovieAlbum(BaseActivity activity) {

        mActivity = activity;
    }

    /**
     * 所属が読み込まれた後&選択&戻ったを検知する
     */
    public boolean isChanged() {

        // Any id present in only one of the two lists counts as a change; order is ignored.
        for (int currentId : mCurrentSelected) {
            if (!mSelected.contains(currentId)) {
                return true;
            }
        }

        for (int select : mSelected) {
            if (!mCurrentSelected.contains(select)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 所属していたAlbumを取得
     */
    public void addAlbum(int albumId) {

        // Called while loading, so both lists start equal and isChanged stays false until select
        // runs.
        mCurrentSelected.add(albumId);
        mSelected.add(albumId);
    }

    /**
     * 選択されているAlbumか判断
     */
    public boolean isSelected(int id) {

        return mSelected.contains(id);
    }

    /**
     * 保存のタイミングで選択を出力
     */
    public void select(int id) {

        // An id of 0 is ignored.
        if (id == 0) return;

        if (!mSelected.contains(id)) {
            // 追加
            mSelected.add(id);
        } else {
            // 削除
            mSelected.remove(Integer.valueOf(id));
        }
    }

    /**
     * コミュニティの公開状態を反映
     */
    public void update(int movieId) {

        mMovieId = movieId;

        // Building the id lists also sets the flags, so this must run before the flags are tested
        // below.
        String addIds = getAddIds();
        String removeIds = getRemoveIds();

        // Addが必要か
        if(!mIsUpdatedAdd) {
            // Example: loaded [1, 2] and selected [2, 3] give add ids from [3] and remove ids from
            // [1].
            updateAdd(movieId, addIds);
        }

        // Removeが必要か
        if(!mIsUpdatedRemove) {
            updateRemove(movieId, removeIds);
        }

        // Finishes at once when neither request was needed.
        checkFinish();
    }

    /**
     * アルバムへの追加
     */
    private void updateAdd(int movieId, String albumIds) {

        new ApiMovie(mActivity).addAlbum(movieId, albumIds, new CommonCallback<>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int retId) {

                // Any status other than 200 leaves the flag false, so the activity stays open.
                if (status.getCode() == 200) {
                    mIsUpdatedAdd = true;
                    checkFinish();
                }
            }
        }));
    }

    /**
     * アルバムからの削除
     */
    private void updateRemove(int movieId, String albumIds) {

        new ApiMovie(mActivity).removeAlbum(movieId, albumIds, new CommonCallback<>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int retId) {

                if (status.getCode() == 200) {
                    mIsUpdatedRemove = true;
                    checkFinish();
                }
            }
        }));
    }

    private void checkFinish() {

        if (mIsUpdatedAdd && mIsUpdatedRemove) {
            mActivity.finish();
        }
    }

    /**
     * Add用のID
     */
    private String getAddIds() {

        ArrayList<Integer> addIds = new ArrayList<>();

        for (int id : mSelected) {
            if(mCurrentSelected.contains(id)) continue;

            addIds.add(id);
        }

        // True when nothing needs adding, so update skips the add request.
        mIsUpdatedAdd = (addIds.size() == 0);

        return TextUtil.IntArrayListToCommaString(addIds);
    }

    /**
     * Remove用のID
     */
    private String getRemoveIds() {

        ArrayList<Integer> removeIds = new ArrayList<>();

        for (int id : mCurrentSelected) {
            if(mSelected.contains(id)) continue;

            removeIds.add(id);
        }

        // True when nothing needs removing, so update skips the remove request.
        mIsUpdatedRemove = (removeIds.size() == 0);

        return TextUtil.IntArrayListToCommaString(removeIds);
    }

}
