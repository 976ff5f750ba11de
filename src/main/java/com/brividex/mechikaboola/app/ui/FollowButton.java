/*
 * Follow toggle for one user, made of two inflated buttons of which only one is visible. Taps call
 * the follow API for the stored user id. On an HTTP 200 reply, the visible button swaps and any
 * FollowListener hears the new state. Callers set the user and initial state through
 * setFollowInfo, and the whole view hides for the current user's own id.
 */
package com.brividex.mechikaboola.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiFollow;
import com.brividex.mechikaboola.app.api.CommonCallback;

import java.util.EventListener;

import org.json.JSONObject;

public class FollowButton extends FrameLayout {
    private BaseActivity mActivity;
    private Button mBtnFollow ;
    private Button mBtnFollowed ;
    private FollowListener mListener;
    /**
     * AQuery is bound to this view, so find() searches the two child buttons added in init.
     */
    private AQuery mAq = new AQuery(this);
	private int mUserId=0;

	public FollowButton(Context context) {
        super(context);
        init(context);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    private void init(Context context){
        // The view must sit in a BaseActivity, or this cast throws a ClassCastException.
        mActivity = (BaseActivity) getContext();
        mBtnFollow =  (Button) mActivity.getLayoutInflater().inflate(R.layout.parts_follow_button, null);
        mBtnFollowed = (Button) mActivity.getLayoutInflater().inflate(R.layout.parts_followed_button, null);
        mBtnFollowed.setVisibility(View.GONE);
        addView(mBtnFollow);
        addView(mBtnFollowed);
        // Click handlers are resolved by name via AQuery
        mAq.find(R.id.FollowButtonFollow).clicked(this, "follow");
        mAq.find(R.id.FollowButtonFollowed).clicked(this, "unfollow");
    }

	public void setAlbumDesign(){
		mAq.find(R.id.FollowButtonFollow).background(R.drawable.bg_album_head_button);
		mAq.find(R.id.FollowButtonFollowed).background(R.drawable.bg_album_head_button);
	}

    public void follow(View v) {
        // userId 0 means no user is set, and nothing is sent. A request goes out only when
        // checkLoginWithGoRegister returns true.
        if(mUserId!=0&& mActivity.checkLoginWithGoRegister()){
            ApiFollow api = new ApiFollow(mActivity);
            api.follow(mUserId, new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
				@Override
                public void onPost(JSONObject ret,AjaxStatus status,int id) {
                    // Any other status leaves the buttons and listener untouched, so a failed
                    // request shows no change.
                    if (status.getCode()==200) {
                        setIsFollowed(true);
						if(mListener!=null)
							mListener.changeFollowState(mUserId, true);
                    }
                }
            }));
        }
    }

    public void unfollow(View v) {
        // Same guards as follow: a user id of 0 or a failed login check sends nothing.
        if(mUserId!=0&&mActivity.checkLoginWithGoRegister()){
            ApiFollow api = new ApiFollow(mActivity);
            api.unfollow(mUserId, new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
                @Override
                public void onPost(JSONObject ret,AjaxStatus status,int id) {
					if(status.getCode()==200) {
                        setIsFollowed(false);
						if(mListener!=null)
							mListener.changeFollowState(mUserId,false);
                    }
                }
            }));
        }
    }

    /**
     * The user id is set first, so an own-id view is hidden before its state is drawn.
     */
    public void setFollowInfo(int userId ,boolean isFollowed){
	    setUserId(userId);
		setIsFollowed(isFollowed);
    }

	public void setUserId(int userId){
	    mUserId = userId;
	    // Only this method hides the view; nothing here makes it visible again.
	    if(App.isMyId(userId)){
		    setVisibility(View.GONE);
	    }
	}
	public void setIsFollowed(boolean isFollowed){
		if(isFollowed){
			mBtnFollow.setVisibility(View.GONE);
			mBtnFollowed.setVisibility(View.VISIBLE);
		}else{
			mBtnFollow.setVisibility(View.VISIBLE);
			mBtnFollowed.setVisibility(View.GONE);
		}

	}

    public void setListener(FollowListener listener) {
        mListener = listener;
    }
    public void removeListener() {
        mListener = null;
    }

	public interface FollowListener extends EventListener {
	    public void changeFollowState(int userId, boolean isFollow);
	}
}
