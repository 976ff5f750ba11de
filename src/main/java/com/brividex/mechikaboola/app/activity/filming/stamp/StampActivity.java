/*
 * Lets the user pick stamps for the scenes of the Filming passed in the intent. A paged preview of
 * the scenes sits above a paged grid of stamps for the selected category. Stamp pages are built
 * from PNG pairs found in the category's folder and laid out by icon size. They are rebuilt
 * whenever a category tab is picked or a download for the current category finishes; both arrive
 * as Otto events, which are only received while the activity is resumed. Tapping a stamp copies it
 * into the scene shown in the preview and opens EditStampActivity, and the Filming that comes back
 * replaces the local one. The header buttons either return the Filming to the caller or pass it on
 * to FilterActivity.
 */
package com.brividex.mechikaboola.app.activity.filming.stamp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.BusHolder;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.DialogActivity;
import com.brividex.mechikaboola.app.activity.filming.TicketDownloadDialogFragment;
import com.brividex.mechikaboola.app.activity.filming.filter.FilterActivity;
import com.brividex.mechikaboola.app.activity.filming.stamp.ottoEvent.StampDownloadOttoEvent;
import com.brividex.mechikaboola.app.activity.filming.stamp.ottoEvent.StampSelectCategoryOttoEvent;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.Stamp;
import com.brividex.mechikaboola.app.ui.LockableScrollView;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class StampActivity extends BaseActivity {

    /**
     * Request code passed when opening EditStampActivity from goEdit.
     */
    private static final int EDIT_STAMP = 888;
    private final StampActivity self = this;
    private AQuery mAq = new AQuery(this); // AndroidQueryのオブジェクト
    private SelectCategoryScroll mSelectCategoryScroll;

    /**
     * Working copy of the filming; it is replaced by the copy returned from the editor and handed
     * back to the caller on leaving.
     */
    private Filming mFilming; // 撮影データ
    /**
     * Index into StampCategoryData's category table; it starts at the first entry and changes only
     * through StampSelectCategoryOttoEvent.
     */
    private int mCurrentCategoryId = 0;

    private LockableScrollView mScrollView; // ======   ViewPager   ======
    private ViewPager mPreviewViewPager;
    private PreviewPagerAdapter mPreviewAdapter;
    private ViewPager mStampViewPager;
    private StampPagerAdapter mStampAdapter;
    /**
     * Holds one inflated page-indicator dot per stamp page, in page order, so dot i belongs to
     * page i of mStampViewPager.
     */
    private ArrayList<View> mStampPosition = new ArrayList<View>();
    /**
     * Each inner list holds the stamps shown on one page of mStampViewPager; makeStampItems
     * rebuilds the whole structure.
     */
    private ArrayList<ArrayList<Stamp>> mStampItems = new ArrayList<>();
    private Handler mHandler = new Handler();

    /**
     * Guards the one-time setup in onWindowFocusChanged, which can be called several times.
     */
    private boolean mIsFirstDraw = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //	基本的なactivityの構築
        super.onCreate(savedInstanceState);
        Loga.i("==== onCreate");
        setContentView(R.layout.activity_stamp);
        super.initHeader(this, getString(R.string.HeaderStampTitle));
        mAq.find(R.id.HeaderLeftLable).text(R.string.NaviBarEditBtnText);
        mAq.find(R.id.HeaderRightLable).text(R.string.CmnNext);

        // The preview pager and the page counter both read this object, so the "filming" extra
        // must be present.
        mFilming = (Filming) getIntent().getSerializableExtra("filming");

        mScrollView = (LockableScrollView) mAq.find(R.id.StampScrollView).getView();
        // ---------------------------------
        // ビューの構築（UIスレッドで行う）
        // ---------------------------------
        runOnUiThread(new Runnable() { // ペイジャー
            @Override
            public void run() {
                // onCreate already runs on the UI thread, so runOnUiThread executes both runnables
                // immediately and in order; the preview pager and the ribbon object exist when
                // onCreate returns.
                setPreviewPager();
            }
        });
        runOnUiThread(new Runnable() { // カテゴリーリボン
            @Override
            public void run() {
                // The ribbon object is created here, but its ribbons are only filled later through
                // SetRibonAsync.
                mSelectCategoryScroll = new SelectCategoryScroll(self);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables vertical scrolling in case a preview swipe left it locked before the activity
        // paused.
        mScrollView.setScrollingEnabled(true);
        // Registering here and unregistering in onPause means download and category events are
        // only handled while this screen is in the foreground.
        BusHolder.get().register(self);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusHolder.get().unregister(self);
    }

    /**
     * 画面のフォーカスが変わった時に実行されるコールバック 複数回呼ばれることがあるため、
     * 描画後に一度だけ動かす処理はフラグで制御する。
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Loga.i("==== onWindowFocusChanged");
        // ヘッダーの高さを算出し、余白を設定する
        final int headerPadding = getResources().getDimensionPixelSize(R.dimen.header_space);
        // The top padding is the header's measured height plus the header_space dimension, so the
        // content starts below the header. It is recomputed on every focus change.
        int headerHeight = headerPadding + mAq.find(R.id.Header).getView().getHeight();
        mAq.find(R.id.base).getView().setPadding(0, headerHeight, 0, 0);

        mScrollView.setScrollingEnabled(true);  // スクロールViewをONにする。

        // The stamp pager is built on the first focus change rather than in onCreate; later focus
        // changes only redo the padding and the scroll lock.
        if (mIsFirstDraw) {
            mIsFirstDraw = false;
            setStampPager();
            // ハンドラを使って少し遅れてリボンの表示を行う。
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new SetRibonAsync().execute();
                }
            }, 200);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scene index is read before mFilming is replaced, so the adapter refreshes the scene
        // that was just edited.
        int sceneNum = mPreviewViewPager.getCurrentItem();
        mFilming = (Filming) data.getSerializableExtra("filming");
        mPreviewAdapter.updateData(mFilming, sceneNum);
        mPreviewAdapter.notifyDataSetChanged();
    }

    /* *****************************************************************************
     *
     * スタンプのプレビュー　　ここから
     *
     * ****************************************************************************/

    private void setPreviewPager() {
        mPreviewViewPager = (ViewPager) findViewById(R.id.StampPreviewArea);

        // previewAreaのサイズを4:3に設定している
        int w = App.displayWidth - (App.dpToPx(30) * 2);
        int h = (int) (w * 0.75);
        new AQuery(mPreviewViewPager).height(h, false);

        // previewに画像セット
        mPreviewAdapter = new PreviewPagerAdapter(this, mFilming);
        mPreviewViewPager.setAdapter(mPreviewAdapter);

        // Shows the counter for the initial page before any swipe happens.
        setPreviewNum();

        // ページが切り替わった時のコールバック実装
        mPreviewViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While the preview is dragged sideways, the outer scroll view is locked so the
                // gesture stays with the ViewPager.
                mScrollView.setScrollingEnabled(false);  // スクロールViewをOFFにする。
            }

            public void onPageScrollStateChanged(int state) {
                // Any change of scroll state unlocks the outer scroll view again, including the
                // end of a drag.
                mScrollView.setScrollingEnabled(true);   // スクロールViewをONにする。

                // state → 1はスクロール中　→　2は移動中
                if (state == ViewPager.SCROLL_STATE_SETTLING) { // アクティブの位置を移動
                    // Refreshes the counter once a swipe starts settling on a page.
                    setPreviewNum();
                }
            }

            public void onPageSelected(int position) {
            }
        });
    }

    private void setPreviewNum() {
        int now = mPreviewViewPager.getCurrentItem() + 1;
        // The counter is 1-based against getCut(); on the second of five cuts the label reads "2 /
        // 5".
        int all = mFilming.getCut();
        mAq.find(R.id.StampPreviewNum).text(now + " / " + all);
    }

    /* *****************************************************************************
     *
     * スタンプの置くエリア　　ここから
     *
     * ****************************************************************************/

    private void setStampPager() {
        mStampViewPager = (ViewPager) findViewById(R.id.StampStampArea);

        // スタンプのアダプター
        makeStampItems();
        mStampAdapter = new StampPagerAdapter(this, mStampItems);
        mStampViewPager.setAdapter(mStampAdapter);

        // ページ位置の表示View
        mStampPosition = new ArrayList<View>();
        LinearLayout ll = (LinearLayout) mAq.find(R.id.StampStampPosition).getView();
        ll.removeAllViews();

        // レイアウトを読み込むインスタンス
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // ページ位置を表示するViewのサイズを設定 dpではなくpxで計算される
        int pointSize = App.dpToPx(10);
        int p = App.dpToPx(5);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pointSize, pointSize);
        lp.setMargins(p, p, p, p);

        // アダプターのカウントを取得　なければ１にする
        int adapterCount = 0;
        // An adapter that reports no pages still gets one dot.
        if (mStampAdapter.getCount() == 0) {
            adapterCount = 1;
        } else {
            adapterCount = mStampAdapter.getCount();
        }

        // スタンプのアダプターの数だけ位置のViewを貼り付ける
        for (int i = 0; i < adapterCount; i++) {
            View view = layoutInflater.inflate(R.layout.parts_stamp_position, null, false);
            ll.addView(view, lp);
            mStampPosition.add(view);
            // Called on every pass so each new dot is immediately shown on or off; after the loop,
            // only the dot for the current page is on.
            setStampPosition();
        }


        // ページが切り替わった時のコールバック実装
        mStampViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
                // state → 1はスクロール中　→　2は移動中
                if (state == ViewPager.SCROLL_STATE_SETTLING) { // アクティブの位置を移動
                    setStampPosition();
                }
            }
        });

    }//setStampPager

    private void makeStampItems() {
        // The list always starts with one empty page, so a category that still needs downloading,
        // or has no matching files, yields a single empty page rather than none.
        mStampItems = new ArrayList<>();
        mStampItems.add(0, new ArrayList<Stamp>());

        // The folder is the stamp directory plus the lower-cased category name; the same path is
        // checked in StampCategoryData and filled by StampDownloader.
        String categoryDir = FileUtil.getStampDir().getPath() + "/" + StampCategoryData.getDir(mCurrentCategoryId);
        // categoryをストレージに保持しているか？
        if (!StampCategoryData.isNeedDownload(mCurrentCategoryId)) {
            // パターンでファイルを検索 1-1.png のようなパターン
            ArrayList<String> files = FileUtil.searchFiles(categoryDir, ".*..png", false, false);

            // 通常のスタンプとフレームスタンプは1ページの最大値が異なる
            int max = 18;
            // Page capacity is counted in icon-size units: 18 per page, or 12 for frame
            // categories.
            if (StampCategoryData.isFrame(mCurrentCategoryId)) max = 12;

            int pager = 0;   // 現在のページ番号
            int perPageStamp = 0; // スタンプ数カウンター用プロパティ

            // Each stamp is a pair of files, <i>-1.png and <i>-2.png, numbered from 1, so the
            // stamp count is half the files found. For example, 36 matching files give stamps 1 to
            // 18.
            int size = files.size() / 2;
            int iconSize = 1;
            for (int i = 1; i <= size; i++) {

                String frame1 = categoryDir + "/" + i + "-" + 1 + ".png";
                String frame2 = categoryDir + "/" + i + "-" + 2 + ".png";
                // A number is used only if both of its frames exist; a missing half skips that
                // number without ending the loop.
                if (FileUtil.isExist(frame1) && FileUtil.isExist(frame2)) {
                    // The icon size is the number of page slots this stamp takes, as counted by
                    // perPageStamp below.
                    iconSize = StampCategoryData.getIconSize(mCurrentCategoryId, i);
                    Stamp stamp = new Stamp(frame1, frame2, iconSize);

                    // アスキーアートの場合は・・・
                    if (StampCategoryData.isAsciiArt(mCurrentCategoryId)) {
                        stamp.setBackground(R.drawable.stamp_bg_button);
                        stamp.setHeight(43);
                    }

                    // フレームの場合も・・・
                    if (StampCategoryData.isFrame(mCurrentCategoryId)) {
                        stamp.setScale(1.18f);
                        stamp.setHeight(70);
                        // Only the FRAME category itself, not FRAME2 or FRAME3, gives stamps
                        // numbered 25 and above the frame background colour.
                        if (24 < i) { // 25番目以降
                            if (StampCategoryData.isFirstFrame(mCurrentCategoryId))
                                stamp.setBackground(R.color.StampFrameBg);
                        }
                    }

                    // ページが埋まったら次のページへ
                    if (max <= perPageStamp) {
                        perPageStamp = 0;
                        pager += 1;

                        // The new page is inserted at index pager, which here always equals the
                        // current list size, so it is appended.
                        mStampItems.add(pager, new ArrayList<Stamp>());
                    }

                    perPageStamp += iconSize;
                    mStampItems.get(pager).add(stamp);
                }
            }//for


        }

    }

    /**
     * スタンプの現在位置の表示を選択する。
     */
    private void setStampPosition() {
        // Shows the "on" image only for the dot whose index equals the current stamp page, and the
        // "off" image for all the others.
        for (int i = 0; i < mStampPosition.size(); i++) { // 保持している全てのviewに対してループ
            View v = mStampPosition.get(i);
            if (i == mStampViewPager.getCurrentItem()) {
                // 現在とっている位置のViewをONにする。
                v.findViewById(R.id.StampPositionOn).setVisibility(View.VISIBLE);
                v.findViewById(R.id.StampPositionOff).setVisibility(View.GONE);
            } else {
                // 現在とっていない位置のViewをOFFにする。
                v.findViewById(R.id.StampPositionOff).setVisibility(View.VISIBLE);
                v.findViewById(R.id.StampPositionOn).setVisibility(View.GONE);
            }
        }
    }

    public void clickDownloadStamp(View v) {

        // When offline, opens DialogActivity with type 9999 through the application context, which
        // needs FLAG_ACTIVITY_NEW_TASK, and starts no download.
        if (!App.isOnline()) { // ネット環境ないよダイアログ
            Intent intent = new Intent(App.context, DialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", 9999);
            App.context.startActivity(intent);
            return;
        }
        //課金属性つきのスタンプか？
        if (StampCategoryData.isNeedTicket(mCurrentCategoryId)) {
            // Categories with a non-zero ticket ID go through TicketDownloadDialogFragment instead
            // of downloading directly.
            TicketDownloadDialogFragment dialog = TicketDownloadDialogFragment.newInstance(TicketDownloadDialogFragment.TYPE_STAMP, mCurrentCategoryId);
            dialog.show(getFragmentManager(), "ticktDownload");
        } else {
            // Constructing the downloader alone shows its progress dialog and starts the download;
            // completion arrives later as a StampDownloadOttoEvent.
            new StampDownloader(mCurrentCategoryId, this);
        }
    }

    /**
     * 画面下部のリボンを設定する
     */
    class SetRibonAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void onCancelled() { //	何らかの理由でキャンセルされた場合の処理
            super.onCancelled();
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // doInBackground does no work, so the task only moves setRibons to onPostExecute,
            // which runs on the UI thread.
            mSelectCategoryScroll.setRibons();
        }
    }

    /**
     * 前の画面に戻る
     */
    public void clickHeaderLeft(View view) {
        backPreview();
    }

    /**
     * キーダウンを監視する
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is handled on release: backPreview returns the filming and the event is
        // consumed. Every other event, including the back key's press, goes to the default
        // dispatch.
        boolean terminate = false;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                break;
            case KeyEvent.ACTION_UP:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK: // 戻りキー押下時
                        backPreview();
                        terminate = true;
                        break;
                }
                break;
        }

        if (!terminate) {
            terminate = super.dispatchKeyEvent(event);
        }
        return terminate;
    }

    private void backPreview() {
        // Both the header's left button and the back key return the possibly edited filming to the
        // caller with RESULT_OK.
        Intent i = new Intent();
        i.putExtra("filming", mFilming);
        setResult(RESULT_OK, i);
        finish();
    }

    /* *****************************************************************************
     *
     * 次画面・エディット画面への遷移
     *
     * ****************************************************************************/

    public void clickHeaderRight(View view) {
        // alreadyClick comes from BaseActivity and is set before FilterActivity starts, so
        // repeated taps open it only once; nothing in this class clears it.
        if (alreadyClick) {
            return;
        }
        alreadyClick = true;
        Intent i = new Intent(this, FilterActivity.class);
        i.putExtra("filming", mFilming);
        startActivity(i);
    }

    public void clickStamp(View v) { // スタンプをクリックした

        // The tag is the stamp's index within the current page, so the page and the tag together
        // locate the stamp in mStampItems.
        int position = (Integer) v.getTag();
        int page = mStampViewPager.getCurrentItem();
        int sceneNum = mPreviewViewPager.getCurrentItem();

        Stamp stamp = mStampItems.get(page).get(position);
        // The scene receives a new Stamp built only from the frame paths, size and scale, so the
        // background and height set for the palette are not carried over.
        mFilming.getOneScene(sceneNum).addStamp(new Stamp(stamp.getFrame1Path(), stamp.getFrame2Path(), stamp.getSize(), stamp.getScale()));

        goEdit();
    }

    /**
     * エディット画面に遷移するだけ
     */
    public void goEdit() {

        // The editor receives the whole filming plus the scene index; its result comes back
        // through onActivityResult.
        int sceneNum = mPreviewViewPager.getCurrentItem();
        Intent intent = new Intent(this, EditStampActivity.class);
        intent.putExtra("filming", mFilming);
        intent.putExtra("targetScene", sceneNum);
        startActivityForResult(intent, EDIT_STAMP);
    }


    // OTTOイベントの処理 //
    @Subscribe
    public void subscribe(StampDownloadOttoEvent event) {
        // A finished download rebuilds the stamp pages only if it was for the category on screen,
        // while the ribbon is updated for any category.
        if (mCurrentCategoryId == event.categoryId) {
            setStampPager();
        }
        mSelectCategoryScroll.updateRibon(event.categoryId);
    }

    // タブがクリックされた 引数はカテゴリーID
    @Subscribe
    public void subscribe(StampSelectCategoryOttoEvent event) {
        // After a tab selection the pages and dots are rebuilt; a category not yet downloaded
        // shows one empty page.
        mCurrentCategoryId = event.categoryId;
        setStampPager();
    }
}
