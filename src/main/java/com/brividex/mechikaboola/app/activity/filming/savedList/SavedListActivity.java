/*
 * Lists saved filmings found as subdirectories of the saved directory, lets the user delete them
 * or reopen one, and returns the chosen one to the caller. onStart rebuilds the rows from disk on
 * each start, and it repairs or deletes each directory along the way. onWindowFocusChanged passes
 * the measured header and delete-area heights to the adapter. The header right button toggles the
 * adapter's delete mode, and row buttons in the adapter call back into checkBtnDelEnable and
 * restart. restart may show a dialog; its buttons decide whether the filming passed in the
 * starting intent is saved before backCamera finishes with RESULT_OK.
 */
package com.brividex.mechikaboola.app.activity.filming.savedList;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.EmptyAdapter;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.Scene;
import com.brividex.mechikaboola.app.ui.CommonDialogFragment;
import com.brividex.mechikaboola.app.ui.CommonDialogListener;
import com.brividex.mechikaboola.app.util.FileUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SavedListActivity extends BaseActivity implements CommonDialogListener {
    private SavedListAdapter mAdapter;
    private AQuery mAq = new AQuery(this);
    private Filming mFilming;
    /**
     * Row index chosen in restart and read later by backCamera, after the dialog closes; -1 until
     * a row is chosen.
     */
    private int mRestartPosition = -1;
    ListView mListView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_list);
        super.initHeader(this, getString(R.string.HeaderMovieListsTitle));

        mAq.find(R.id.HeaderLeftLable).text(R.string.NaviBarRecordBtnText);
        mAq.find(R.id.HeaderRightIcon).gone();
        mAq.find(R.id.HeaderRightLable).text(R.string.CmnCancel);
        mAq.find(R.id.HeaderRight).getView().setPadding(0, 0, App.dpToPx(14), 0);

        Intent i = getIntent();
        // Filming passed in by the caller under the "filming" key; restart checks its scene count
        // and onDialogRightClick saves it.
        mFilming = (Filming)i.getSerializableExtra("filming");
    }
    @Override
    protected void onStart() {
        super.onStart();
        mListView = (ListView)findViewById(R.id.SavedListListView);

        // Re-read from disk on every start, so the rows reflect directories added or removed while
        // the activity was stopped.
        List<SavedListAdapterData> dataObject = getDataSourceFromDirectory();
        mAdapter = new SavedListAdapter(this, dataObject);
        // With no rows an EmptyAdapter is shown instead, but mAdapter is still created, so
        // onWindowFocusChanged and onPause still have an adapter to use.
        if (dataObject.size() == 0) {
            setEmpty();
        } else {
            mListView.setAdapter(mAdapter);
        }
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Stops every preview as soon as the user starts dragging the list.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    stopPreview();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Heights are read here because views have real sizes only after the window is laid out.
        // The adapter pads the first row by the header height and, in delete mode, the last row by
        // the delete-area height.
        mAdapter.setHeaderSize(mAq.find(R.id.Header).getView().getHeight());
        mAdapter.setDelAreaSize(mAq.find(R.id.SavedListDelArea).getView().getHeight());
        mAdapter.notifyDataSetChanged();
        // In delete mode the area and the Cancel label stay as clickHeaderRight set them.
        if (!mAdapter.isDelMode()) {
            mAq.find(R.id.SavedListDelArea).gone();
            mAq.find(R.id.HeaderRightLable).text(R.string.CmnDelete);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.stopAllVideo();
        }
    }

    /**
     * Replaces the list's adapter with a single message row and removes the dividers.
     */
    private void setEmpty() {
        mListView.setDividerHeight(0);
        mListView.setAdapter(new EmptyAdapter(this, R.string.MovieNoListText));
        mListView.invalidate();
    }

    @Override
    public void clickHeaderLeft(View view) {
        finish();
    }

    @Override
    public void clickHeaderRight(View view) {
        // Leaving delete mode clears all checks and hides the delete area; entering it stops any
        // playing preview.
        if (mAdapter.isDelMode()) {
            mAdapter.setDelMode(false);
            mAdapter.clearCheck();
            mAq.find(R.id.HeaderRightLable).text(R.string.CmnDelete);
            mAq.find(R.id.SavedListDelArea).gone();
        } else {
            mAdapter.setDelMode(true);
            mAdapter.stopAllVideo();
            mAq.find(R.id.HeaderRightLable).text(R.string.CmnCancel);
            mAq.find(R.id.SavedListDelArea).visible();
        }
        // getView reads the mode and the row flags, so the list must be redrawn for the change to
        // show.
        mAdapter.notifyDataSetChanged();
    }

    public void checkBtnDelEnable() {
        // Called by the adapter after each checkbox toggle; the loop stops at the first checked
        // row it finds.
        mAq.find(R.id.SavedListBtnDel).enabled(false);
        // チェックしてない場合のみ無効にする
        int all = mAdapter.getCount();
        for (int i = 0; i < all; i++) {
            SavedListAdapterData data = mAdapter.getItem(i);
            if (data.checkBoxChecked){
                mAq.find(R.id.SavedListBtnDel).enabled(true);
                break;
            }
        }
    }
    public void clickBtnDel(View v) {
        // Checked rows are collected first and removed afterwards, because removing inside the
        // indexed loop would shift later rows and skip some.
        ArrayList<SavedListAdapterData> delList = new ArrayList<SavedListAdapterData>();
        int all = mAdapter.getCount();
        for (int i = 0; i < all; i++) {
            SavedListAdapterData data = mAdapter.getItem(i);
            if (data.checkBoxChecked) {
                delList.add(data);
            }
        }
        for(SavedListAdapterData data :delList){
            // The filming's directory is deleted from disk before its row is dropped.
            FileUtil.delDir(data.filming.getPath());
            mAdapter.remove(data);
        }
        mAdapter.notifyDataSetChanged();
        // Once the last row is gone, the empty message replaces the list.
        if (mAdapter.getItemCount() == 0){
            setEmpty();
        }
    }

    /**
     * Builds one row for each subdirectory that yields a filming; makeFilmingFromDirectory deletes
     * the directories that don't. A null result from searchDirectory gives an empty list.
     */
    private ArrayList<SavedListAdapterData> getDataSourceFromDirectory() {
        ArrayList<SavedListAdapterData> dataObject = new ArrayList<SavedListAdapterData>();
        String savedPath = FileUtil.getSavedDir().getPath();
        ArrayList<String> directories = FileUtil.searchDirectory(savedPath);
        if (directories != null) {
            for (String dir : directories) {
                Filming filming = makeFilmingFromDirectory(dir);
                if (filming != null) {
                    dataObject.add(new SavedListAdapterData(filming));
                }
            }
        }
        return dataObject;
    }
    /**
     * Parses the last path segment as four underscore-separated parts: an unused first part, the
     * seconds, the cut count and the saved time in epoch seconds. For example a name like
     * a_15_4_1000 gives sec 15, cut 4 and a date 1000000 ms after the epoch. Parts 1 to 3 must be
     * numeric or the parse calls throw. Returns null when the directory was deleted as broken.
     */
    private Filming makeFilmingFromDirectory(String dir) {
        Filming tmpFilming = null;

        String[] path = dir.split("/");
        String[] dirData = path[path.length - 1].split("_");
        if (dirData.length != 4) {
            // 壊れたディレクトリ
            FileUtil.delDir(dir);
        } else {
            // 撮影保存のデータがあった場合
            int sec = Integer.parseInt(dirData[1]);
            int cut = Integer.parseInt(dirData[2]);
            Date savedDate = new Date(Long.parseLong(dirData[3]) * 1000);

            // Only files matching the mp4 pattern count as scenes; a directory with none is
            // deleted.
            ArrayList<String> files = FileUtil.searchFiles(dir, ".*..mp4", false, false);
            if (files.size() == 0) {
                // 壊れたディレクトリ
                FileUtil.delDir(dir);
            } else {
                // ディレクトリの中身に問題ないデータがあった場合
                tmpFilming = (Filming) FileUtil.loadModel(dir + "/filming.dat");
                if (!isCorrectModel(tmpFilming, files, sec, cut)) {
                    // filming.dat が存在しないか壊れてた場合
                    tmpFilming = makeNewFilmingFromDirectory(dir, sec, cut, savedDate, files);
                }
            }
        }
        return tmpFilming;
    }

    /**
     * Accepts a loaded model only when its seconds and cut count match the directory name, its
     * scene count equals the number of video files found, and every scene file exists.
     */
    private boolean isCorrectModel(Filming tmpFilming, ArrayList<String> files, int sec, int cut) {
        return (
                tmpFilming != null
                && tmpFilming.getSec() == sec &&
                tmpFilming.getCut() == cut &&
                tmpFilming.getScenesCount() == files.size() &&
                tmpFilming.isExistAllSceneFile()
                        );
    }

    /**
     * Adds one Scene per video file, named by its last path segment, in the order searchFiles
     * returned them. The model is then saved so the next scan can load it.
     */
    private Filming makeNewFilmingFromDirectory(String dir, int sec, int cut, Date savedDate, ArrayList<String> files) {
        Filming filming;
        filming = new Filming(sec, cut);
        filming.setSavedDate(savedDate);
        filming.setPath(dir);

        for(String s: files){
            String[] path = s.split("/");
            String fileName = path[path.length - 1];
            filming.addScene(new Scene(fileName, dir));
        }
        FileUtil.saveModel(dir + "/filming.dat", filming);
        return filming;
    }
    /**
     * When the current filming has no scenes there is nothing to save, so the chosen row is
     * returned at once. Otherwise the dialog asks whether to discard it (left button) or save it
     * (right button) first.
     */
    public void restart(int position) {
        mRestartPosition = position;
        if (mFilming.getScenesCount() == 0){
            backCamera();
            return;
        }
        String message = getString(R.string.AlertSaveAndNewProjectMessage, mFilming.getScenesCount());
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(message, CommonDialogFragment.DOUBLE,	true,
                getString(R.string.AlertDeleteBtnText),
                getString(R.string.AlertSaveBtnText)
        );
        dialog.show(getSupportFragmentManager(), "restart");
        // Both dialog buttons lead to backCamera, which reads mRestartPosition.
        dialog.setCommonDialogListener(this);

    }
    private void backCamera() {
        // Resets the chosen saved filming with restart and returns it under the same "filming" key
        // the caller used. The list is then closed.
        SavedListAdapterData data = mAdapter.getItem(mRestartPosition);
        data.filming.restart();
        Intent i = new Intent();
        i.putExtra("filming", data.filming);
        setResult(RESULT_OK, i);
        finish();
    }

    private void stopPreview() {
        mAdapter.stopAllVideo();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDialogLeftClick(CommonDialogFragment dialog) {
        backCamera();
    }

    @Override
    public void onDialogRightClick(CommonDialogFragment dialog) {
        // The filming passed in is saved before the chosen saved one replaces it.
        mFilming.save();
        backCamera();
    }
}
