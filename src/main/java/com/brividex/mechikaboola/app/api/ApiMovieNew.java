/*
 * Uploads a saved movie post to the server and handles the result. post loads a PostMovieData
 * model from a file path. doPost finds where the movie file actually is, builds the request
 * parameters, shows a progress notification through the given service and posts. The callback then
 * either keeps the files and starts UploadMovieService to retry, or deletes them and shares the
 * returned URL to Facebook, Twitter or mail. isWorking is set when the post starts and cleared
 * when the callback runs or the files are deleted.
 */
package com.brividex.mechikaboola.app.api;

import android.app.Service;
import android.content.Intent;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.AppConsts;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.activity.DialogActivity;
import com.brividex.mechikaboola.app.helper.FbHelper;
import com.brividex.mechikaboola.app.helper.NotifyHelper;
import com.brividex.mechikaboola.app.helper.TwHelper;
import com.brividex.mechikaboola.app.model.PostMovieData;
import com.brividex.mechikaboola.app.service.UploadMovieService;
import com.brividex.mechikaboola.app.util.FileUtil;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiMovieNew extends BaseApi {

    public boolean isWorking = false;
    /**
     * Set on each post call and read only in the callback, to decide whether a retryable failure
     * must first save the model for the upload service.
     */
    private boolean mFromGenerateService = false;
    private PostMovieData mPostData;
    private NotifyHelper mNotify;

    public void post(String path, boolean onGenerateService, Service myService) {
        mFromGenerateService = onGenerateService;
        // If the model cannot be loaded, nothing is posted and isWorking keeps its previous value.
        mPostData = (PostMovieData) FileUtil.loadModel(path);
        if (mPostData != null) {
            // The model path is kept on the model so delModelMovie can delete the model file
            // later.
            mPostData.setModelPath(path);
            doPost(myService);
        }
    }

    private void doPost(Service myService) {
        // A null result means the movie was found in neither upload directory, and checkFilePath
        // has already deleted the model and the movie.
        String path = checkFilePath();
        if (path != null) {
            // The resolved path is stored so that a later delModelMovie deletes the file that was
            // actually found.
            mPostData.setMoviePath(path);
            Map<String, Object> params = getParams();
            params.put("title", mPostData.getTitle());
            params.put("detail", mPostData.getDetailWithTag());
            params.put("privacy", mPostData.getPrivacy());
            params.put("pic", mPostData.getPic());
            params.put("album_ids", mPostData.getAlbumIds());
            params.put("movie", new File(path));
            params.put("genre", 0);
            params.put("template", 0);
            params.put("sec", mPostData.getSec());
            params.put("cnt", mPostData.getCut());

            // isWorking becomes true only once a movie file exists and the request is about to be
            // sent.
            isWorking = true;
            mNotify = new NotifyHelper();
            // Whatever the outcome, the callback ends the service's foreground state with
            // stopForeground(true).
            mNotify.forGenerate(myService);
            mNotify.forGenerateUpdateTicker(App.context.getString(R.string.MovieProgressPostStart));
            mNotify.forGenerateChangeProgressType();

            // AppConsts.isABC switches the endpoint between abc/movie/new and movie/new.
            String api = AppConsts.isABC ? Consts.API.getDomain() + "abc/movie/new" : Consts.API.getDomain() + "movie/new";
            postObject(api, params, getCallback(myService));
        }
    }

    /**
     * Tries the stored path, then the same path moved between the upload-now and upload
     * directories. For a path under the upload dir, the first replace finds nothing to swap, and
     * the second tries the upload-now dir. For a path under the upload-now dir, the first replace
     * tries the upload dir, and the second swaps it back. On a miss in both places, it deletes the
     * model and returns null.
     */
    private String checkFilePath() {
        String path = mPostData.getMoviePath();
        if (!FileUtil.isExist(path)) {
            path = path.replaceAll(FileUtil.getUploadNowDir().getPath(), FileUtil.getUploadDir().getPath());
            if (!FileUtil.isExist(path)) {
                path = path.replaceAll(FileUtil.getUploadDir().getPath(), FileUtil.getUploadNowDir().getPath());
                if (!FileUtil.isExist(path)) {
                    delModelMovie();
                    return null;
                }
            }
        }
        return path;
    }

    /**
     * Deletes both the model file and the movie file, then clears isWorking, so a missing file
     * also ends the busy state.
     */
    private void delModelMovie() {
        String modelPath = mPostData.getModelPath();
        FileUtil.delFile(modelPath);

        String moviePath = mPostData.getMoviePath();
        FileUtil.delFile(moviePath);

        Loga.d("===== DEL model:" + modelPath + " movie:" + moviePath);
        isWorking = false;
    }

    private CommonCallback<JSONObject> getCallback(final Service service) {
        CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject ret, AjaxStatus status, int id) {
                // Runs before any branch, so every outcome, including the early returns, leaves
                // the service out of the foreground and isWorking false.
                service.stopForeground(true);
                isWorking = false;

                // Any non-200 code other than 500, 503 or a network error deletes the files here
                // and then carries on below, where ret decides between sharing and closing the
                // progress notification.
                if (status.getCode() != 200) {
                    // 500, 503 and network errors keep the model and movie and start
                    // UploadMovieService. When this upload came from the generate service, the
                    // model is first moved to the upload dir, the one the service's polling reads.
                    if ((status.getCode() == 500) || (status.getCode() == 503) || (status.getCode() == AjaxStatus.NETWORK_ERROR)) {
                        if (mFromGenerateService) {
                            mPostData.saveForUpload(false);
                        }
                        // The progress notification is removed because the upload service takes
                        // over the retry.
                        mNotify.forGenerateDel();
                        // アップロードサービス起動
                        Intent sv = new Intent(App.context, UploadMovieService.class);
                        App.context.startService(sv);
                        return;
                    } else {
                        delModelMovie();
                    }
                }
                // The share flags and the comment are read from the in-memory model. delModelMovie
                // then deletes the files whether or not ret is present.
                boolean isPostFb = mPostData.getFb();
                boolean isPostTw = mPostData.getTw();
                boolean isPostMail = mPostData.getMail();
                String comment = mPostData.getDetail();
                delModelMovie();

                if (ret != null) {
                    String url;
                    try {
                        // If "url" or "id" is missing, the JSONException returns without sharing
                        // and without marking the notification completed.
                        url = ret.getString("url");
                        mNotify.forGenerateCompleted(ret.getInt("id"));
                    } catch (JSONException e) {
                        return;
                    }
                    if (isPostFb) {
                        FbHelper.post(url);
                    }
                    if (isPostTw) {
                        // Twitter gets getDetail(), while the server was sent getDetailWithTag().
                        TwHelper.post(url, comment, false, false);
                    }
                    if (isPostMail) {
                        Intent i = new Intent(App.context, DialogActivity.class);
                        // NEW_TASK is required because the activity is started from the
                        // application context rather than from an activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("type", 2000);
                        i.putExtra("permalink", url);
                        i.putExtra("comment", comment);
                        App.context.startActivity(i);
                    }
                } else {
                    // With no response body, the notification just shows the end message and its
                    // progress is closed.
                    mNotify.forGenerateUpdateTicker(App.context.getString(R.string.MovieProgressEnd));
                    mNotify.forGenerateCloseProgress();
                }
            }
        });
        // The default alert is turned off because onPost handles every status itself.
        callback.setIsShowAlert(false);

        return callback;
    }

}
