/*
 * Downloads one stamp category's zip and unpacks it into that category's stamp folder while a
 * progress dialog is shown. The constructor does all the work: it opens the dialog, whose progress
 * bar AQuery then drives, builds the callback, and starts the download into the temporary
 * directory. When the download returns a file, the callback extracts it, deletes the zip and posts
 * a StampDownloadOttoEvent for the category. The dialog is dismissed whether or not a file
 * arrived.
 */
package com.brividex.mechikaboola.app.activity.filming.stamp;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.BusHolder;
import com.brividex.mechikaboola.app.activity.filming.stamp.ottoEvent.StampDownloadOttoEvent;
import com.brividex.mechikaboola.app.util.FileUtil;

import java.io.File;

public class StampDownloader {

    private int mCategoryId;
    private Dialog mDialog;
    private ProgressBar mProgress;
    private AjaxCallback<File> mCallback;


    public StampDownloader(int categoryId, Activity activity) {

        // コンストラクタ
        mCategoryId = categoryId;
        // This must come first, because the progress bar passed to AQuery is found inside this
        // dialog.
        showDialog(activity);
        // mCallback has to be set before the download call that receives it.
        setCallback();
        // Download処理実行

        String downloadUrl = StampCategoryData.getDownloadUrl(categoryId);
        String fileName = StampCategoryData.getDownloadFileName(categoryId);

        AQuery aq = new AQuery(App.context);
        aq.progress(mProgress).download(downloadUrl, new File(FileUtil.getTmpDir(), fileName), mCallback);
    }


    private void setCallback() {
        mCallback = new AjaxCallback<File>() {
            @Override
            public void callback(String url, File file, AjaxStatus status) {
                // A null file means no download result; nothing is extracted and no event is
                // posted, so listeners keep their current state.
                if (file != null) {
                    String categoryDir = FileUtil.getStampDir().getPath() + "/" + StampCategoryData.getDir(mCategoryId);
                    // The folder is created before extraction because it may not exist on a
                    // category's first download.
                    FileUtil.makeDir(new File(categoryDir));

                    // ダウンロードしたzipを展開する
                    FileUtil.extractZip(file.getPath(), categoryDir);

                    FileUtil.delFile(file);
                    BusHolder.get().post(new StampDownloadOttoEvent(mCategoryId));
                }

                mDialog.dismiss();
            }
        };
    }


    private void showDialog(Activity activity) {
        mDialog = new Dialog(activity, R.style.ProgressDialog);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View loadingV = layoutInflater.inflate(R.layout.dialog_progress_bar, null);
        mDialog.setContentView(loadingV);
        // The back key and outside taps don't close it; only the cancel button or the callback
        // does.
        mDialog.setCancelable(false);
        mDialog.show();

        mProgress = (ProgressBar) mDialog.findViewById(R.id.ProgressBar);

        mDialog.findViewById(R.id.DialogCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
    }


}
