// Stand-in for the Facebook Android SDK 3 (com.facebook.Request, Graph API calls), which is not served
// here. Requests answer from the account a test set with Session.setTestAccount: "me" gives its user id,
// a POST to "me/feed" (publish_actions needed) adds the "link" to its feed (Session.getTestFeed()).
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mHttpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        mCallback = callback;
    }

    public static Request newMeRequest(final Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphUser user = null;
                if (response.getError() == null) {
                    final String id = Session.sTestUserId;
                    // The user is built here with only an id, that of the current test account,
                    // while the SDK parses it from the Graph reply along with the other profile
                    // fields.
                    user = new GraphUser() {
                        @Override
                        public String getId() {
                            return id;
                        }
                    };
                }
                if (callback != null) {
                    callback.onCompleted(user, response);
                }
            }
        });
    }

    public RequestAsyncTask executeAsync() {
        return new RequestAsyncTask(this).execute();
    }

    /** 要求を処理してコールバックを呼ぶ */
    void complete() {
        Response response = new Response(answer());
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
    }

    private FacebookRequestError answer() {
        if (mSession == null || !mSession.isOpened() || Session.sTestToken == null
                || !Session.sTestToken.equals(mSession.getAccessToken())) {
            return new FacebookRequestError("Error validating access token: the session is not open.");
        }
        if (mHttpMethod == HttpMethod.GET && mGraphPath.equals("me")) {
            return null;
        }
        if (mHttpMethod == HttpMethod.POST && mGraphPath.equals("me/feed")) {
            if (!mSession.getPermissions().contains("publish_actions")) {
                return new FacebookRequestError("(#200) The user hasn't authorized the application to perform this action");
            }
            // Only the link is kept, so a message or other post fields are dropped, while Facebook
            // would publish them with the link.
            Session.sTestFeed.add(mParameters.getString("link"));
            return null;
        }
        return new FacebookRequestError("Unknown path components: /" + mGraphPath);
    }
}
