// Stand-in for the Facebook Android SDK 3 (com.facebook.Session, Facebook sign-in), which is not served
// here. No Facebook account is signed in (login is cancelled: the callback gets CLOSED_LOGIN_FAILED and an
// exception) until a test calls Session.setTestAccount(userId, token); then sessions open at once with that
// token, publish permission is granted when asked, and Request answers from that account.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback mCallback;
        private List<String> mPermissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            mPermissions = Arrays.asList(permissions);
        }
    }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public Session build() {
            return new Session(mContext);
        }
    }

    /** テスト用アカウント (null: サインインなし) */
    static String sTestUserId;
    static String sTestToken;
    /** me/feed へ投稿されたリンク */
    static final List<String> sTestFeed = new ArrayList<String>();
    private static String sCachedToken;
    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;
    private final List<String> mPermissions = new ArrayList<String>();
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

    /**
     * Signs in a Facebook account for the test (userId and token), or signs it out with nulls, which
     * also drops the active session, the cached token and the feed.
     */
    public static void setTestAccount(String userId, String token) {
        sTestUserId = userId;
        sTestToken = token;
        if (userId == null) {
            sActiveSession = null;
            sCachedToken = null;
            sTestFeed.clear();
        }
    }

    /** Links posted to the test account's feed, oldest first. */
    public static List<String> getTestFeed() {
        return sTestFeed;
    }

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static Session openActiveSessionFromCache(Context context) {
        if (sCachedToken == null || !sCachedToken.equals(sTestToken)) {
            return null;
        }
        Session session = new Session(context);
        // The reopened session gets no permissions, so publish_actions must be requested again,
        // while the SDK restores the cached permissions along with the token.
        session.open(new ArrayList<String>());
        setActiveSession(session);
        return session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        // allowLoginUI is ignored here, and the session is always made active and opened, while
        // the SDK returns null without login UI unless a token is cached.
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback).setPermissions(permissions));
        return session;
    }

    /** The request's callback hears only how this opening ends. */
    public void openForRead(OpenRequest request) {
        Exception exception = null;
        if (sTestToken == null) {
            mState = SessionState.CLOSED_LOGIN_FAILED;
            exception = new Exception("Log in attempt aborted.");
        } else {
            open(request.mPermissions);
        }
        if (request.mCallback != null) {
            request.mCallback.call(this, mState, exception);
        }
    }

    private void open(List<String> permissions) {
        mState = SessionState.OPENED;
        mAccessToken = sTestToken;
        mPermissions.addAll(permissions);
        sCachedToken = sTestToken;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    public void addCallback(StatusCallback callback) {
        mCallbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (sTestToken == null || !sTestToken.equals(mAccessToken)) {
            notifyCallbacks(new Exception("User canceled log in."));
            return;
        }
        mPermissions.addAll(request.mPermissions);
        mState = SessionState.OPENED_TOKEN_UPDATED;
        notifyCallbacks(null);
    }

    /**
     * Registered callbacks are not told of the close here, while the SDK reports CLOSED to them.
     */
    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
        mAccessToken = null;
        mPermissions.clear();
        sCachedToken = null;
    }

    /**
     * This always returns false here, while the SDK returns true and finishes its login when the
     * result comes from its login activity.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void notifyCallbacks(Exception exception) {
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            callback.call(this, mState, exception);
        }
    }
}
