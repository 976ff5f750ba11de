/*
 * Runs the home screen: a five-page ViewPager of timelines (home, new, hot), search and the user's
 * own page, kept in step with a TabView. Fragments are created lazily by the inner adapter and
 * cached in activity fields, so the adapter and the activity's own calls to getItem hand out the
 * same instances; after recreation the fields are refilled from the fragment manager. When the
 * pager settles, a timeline page starts autoplay and the New and Hot pages reload. When a tab is
 * left, its autoplay stops. Resume refreshes pages after a login change and restarts autoplay on
 * the visible timeline; focus changes launch the tutorial once and send logged-out users to
 * registration.
 */
package com.brividex.mechikaboola.app.activity.home;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.filming.record.RecordActivity;
import com.brividex.mechikaboola.app.activity.myActivity.MyActivityListActivity;
import com.brividex.mechikaboola.app.activity.tutorial.TutorialHomeActivity;
import com.brividex.mechikaboola.app.api.ApiTimeLine;
import com.brividex.mechikaboola.app.fragment.BaseListFragment;
import com.brividex.mechikaboola.app.fragment.MyPageFragment;
import com.brividex.mechikaboola.app.fragment.SearchFragment;
import com.brividex.mechikaboola.app.fragment.albumList.AlbumListFragment;
import com.brividex.mechikaboola.app.fragment.timeline.TimeLineListFragment;
import com.brividex.mechikaboola.app.ui.ReviewDialogFragment;
import com.brividex.mechikaboola.app.ui.TabView;
import com.brividex.mechikaboola.app.util.BadgeUtil;
import com.brividex.mechikaboola.app.util.LoginUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

public class HomeActivity extends BaseActivity implements TabView.TabListener {

    /**
     * Page positions, shared by the pager, the tab view and the adapter; getCount returns 5 to
     * match them.
     */
    private static final int HOME_FRAGMENT = 0;
    private static final int NEW_FRAGMENT = 1;
    private static final int HOT_FRAGMENT = 2;
    private static final int SEARCH_FRAGMENT = 3;
    private static final int MYPROFILE_FRAGMENT = 4;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private boolean mIsLogin = false;

    private TimeLineListFragment mHomeFragment;
    private TimeLineListFragment mNewFragment;
    private TimeLineListFragment mHotFragment;
    private SearchFragment mSearchFragment;
    private MyPageFragment mMyProfileFragment;

    private TextView mBadge;

    private TabView mTab;
    private String mMyName;
    /**
     * Read once when the activity is constructed: true only if the home tutorial has not yet been
     * recorded as seen.
     */
    private boolean mIsTutorial = !SharedUtil.isAlreadyHomeTutorial();
    /**
     * Keeps the tutorial from launching again each time the window regains focus.
     */
    private boolean mIsAlreadyGoTutorial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mIsLogin = App.isLogin();

        getActionBar();

        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        // A recreated activity gets its pages back from the manager, and the pager shows those
        // without calling getItem, so the fields start from them.
        if (savedInstanceState != null) {
            // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager's view
            // id, a colon, and the item id, which by default is the position; for example page 2
            // is "android:switcher:<Pager id>:2".
            String tag = "android:switcher:" + R.id.Pager + ":";
            mHomeFragment = (TimeLineListFragment) getFragmentManager().findFragmentByTag(tag + HOME_FRAGMENT);
            mNewFragment = (TimeLineListFragment) getFragmentManager().findFragmentByTag(tag + NEW_FRAGMENT);
            mHotFragment = (TimeLineListFragment) getFragmentManager().findFragmentByTag(tag + HOT_FRAGMENT);
            mSearchFragment = (SearchFragment) getFragmentManager().findFragmentByTag(tag + SEARCH_FRAGMENT);
            mMyProfileFragment = (MyPageFragment) getFragmentManager().findFragmentByTag(tag + MYPROFILE_FRAGMENT);
        }
        mViewPager = (ViewPager) findViewById(R.id.Pager);
        // A limit of 5 covers all other pages, so each page stays attached once created instead of
        // being destroyed when off screen.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                int position = mViewPager.getCurrentItem();
                // Acting only when scrolling settles covers both swipes and setCurrentItem calls
                // from tab taps.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // A swipe changes the page without the tab view knowing, so the tab is
                    // selected here only when it differs.
                    if (mTab.getSelectedTab() != position) {
                        mTab.selectTab(position);
                    }

                    // Each field can be set before its fragment has a view, so getView is checked
                    // before touching it.
                    if (position == HOME_FRAGMENT && null != mHomeFragment && null != mHomeFragment.getView()) {
                        mHomeFragment.startAutoPlay();
                    }

                    if (position == NEW_FRAGMENT && null != mNewFragment && null != mNewFragment.getView()) {
                        // New and Hot fetch their data each time they become the settled page;
                        // Home only resumes playback.
                        mNewFragment.loadDataSource();
                        mNewFragment.startAutoPlay();
                    }

                    if (position == HOT_FRAGMENT && null != mHotFragment && null != mHotFragment.getView()) {
                        mHotFragment.loadDataSource();
                        mHotFragment.startAutoPlay();
                    }


                    if (position == MYPROFILE_FRAGMENT && null != mMyProfileFragment && null != mMyProfileFragment.getView()) {
                        mMyProfileFragment.firstData();
                    }
                }
            }
        });

        mTab = (TabView) findViewById(R.id.Tab);
        mTab.setListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Launches the tutorial at most once per activity instance, on the first focus gain.
        if (mIsTutorial && !mIsAlreadyGoTutorial ) {
            mIsAlreadyGoTutorial = true;
            Intent i = new Intent(HomeActivity.this, TutorialHomeActivity.class);
            startActivity(i);
        }

        // After the tutorial is recorded as seen, every focus gain while logged out opens
        // registration.
        if (SharedUtil.isAlreadyHomeTutorial()) {
            if (!App.isLogin()) {
               LoginUtil.goRegister(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mIsLogin holds the state seen at creation or the last resume; only a change refreshes My
        // page and Home.
        if (mIsLogin != App.isLogin()) {
            mIsLogin = App.isLogin();
            // getItem creates the fragment if it does not exist yet, so this can return a new,
            // unattached instance.
            MyPageFragment myPage = (MyPageFragment) mSectionsPagerAdapter.getItem(MYPROFILE_FRAGMENT);
            if (null != myPage) {
                myPage.startRefresh();
            }

            TimeLineListFragment home = (TimeLineListFragment) mSectionsPagerAdapter.getItem(HOME_FRAGMENT);
            if (null != home) {
               home.startRefresh();
            }
        }

        switch (mViewPager.getCurrentItem()) {
            case HOME_FRAGMENT:
            case NEW_FRAGMENT:
            case HOT_FRAGMENT:
                // The current position is one of the three timeline pages here, so the cast holds.
                TimeLineListFragment fragment = (TimeLineListFragment) mSectionsPagerAdapter.getItem(mViewPager.getCurrentItem());

                // If reaching the list throws, willAutoPlay is set on the fragment instead of
                // starting playback now.
                try {
                    if (null != fragment.getListView()) {
                        fragment.startAutoPlay();
                    }
                } catch (Exception e) {
                    fragment.willAutoPlay = true;
                }

                break;

            default:
        }

        // mBadge stays null until onPrepareOptionsMenu has run, so the badge is updated here only
        // after the menu exists.
        if (null != mBadge) {
            BadgeUtil.setBadgeNum(mBadge);
            BadgeUtil.updateBadge(mBadge);
        }

        ReviewDialogFragment.checkShowAndShow(getSupportFragmentManager());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles the result of album creation: kind 1 selects the My album segment and id 1, and
        // kind 0 selects the Group segment and id 2.
        switch (requestCode) {
            case AlbumListFragment.CREATE:
                if (resultCode == RESULT_OK) {
                    int kind = data.getIntExtra("kind", 0);
                    findViewById(R.id.MyPageSegmentAll).setSelected(false);
                    findViewById(R.id.MyPageSegmentMyAlbum).setSelected(kind == 1);
                    findViewById(R.id.MyPageSegmentGroupAlbum).setSelected(kind == 0 ? true : false);

                    // Uses the same numbering clickMyPageSegment passes: 1 for my albums, 2 for
                    // group albums.
                    int id = kind == 1 ? 1 : 2;

                    MyPageFragment myPage = (MyPageFragment) mSectionsPagerAdapter.getItem(MYPROFILE_FRAGMENT);
                    myPage.selectContents(id, true);
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from the Home page; any other page returns to Home first.
        if (mViewPager.getCurrentItem() == HOME_FRAGMENT) {
            super.onBackPressed();
        } else {
            mViewPager.setCurrentItem(HOME_FRAGMENT);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Menu item 0 holds the activity badge and item 1 the record button, both as action views;
        // their click listeners are set again each time the menu is prepared.
        mBadge = (TextView) menu.getItem(0).getActionView().findViewById(R.id.ActivityBadge);
        BadgeUtil.setBadgeNum(mBadge);
        BadgeUtil.updateBadge(mBadge);
        menu.getItem(0).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity list opens only when the login check returns true.
                if (checkLoginWithGoRegister()) {
                    startActivity(new Intent(HomeActivity.this, MyActivityListActivity.class));
                }
            }
        });

        menu.getItem(1).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, RecordActivity.class));
            }
        });

        return true;

    }


    @Override
    public void onTabSelected(int position, String tag) {
        // The title is the tab's tag, except on the profile page, which shows the stored user
        // name, read once and reused until it is empty.
        mViewPager.setCurrentItem(position);
        String title = tag;
        if (position == MYPROFILE_FRAGMENT) {
            if (mMyName == null || mMyName.isEmpty()) {
                mMyName = SharedUtil.getUserName();
            }
            title = mMyName;
            // firstData is called both here and when the pager settles, so a tab tap and a swipe
            // both load the profile.
            if (null != mMyProfileFragment) {
            	mMyProfileFragment.firstData();
            }
        }

        getActionBar().setTitle(title);
    }

    @Override
    public void onTabUnselected(int position) {
        // Stops autoplay on the timeline page being left, if its view exists.
        if (position == HOME_FRAGMENT && null != mHomeFragment && null != mHomeFragment.getView()) {
            mHomeFragment.stopAutoPlay();
        }

        if (position == NEW_FRAGMENT && null != mNewFragment && null != mNewFragment.getView()) {
            mNewFragment.stopAutoPlay();
        }

        if (position == HOT_FRAGMENT && null != mHotFragment && null != mHotFragment.getView()) {
            mHotFragment.stopAutoPlay();
        }
    }

    @Override
    public void onTabReselected(int position) {
        // Reselecting a timeline tab scrolls its list back to the top; other tabs do nothing.
        switch (position) {
            case HOME_FRAGMENT:
            case NEW_FRAGMENT:
            case HOT_FRAGMENT:
                BaseListFragment fragment = (BaseListFragment) mSectionsPagerAdapter.getItem(position);
                if (null != fragment.getListView()) {
                    fragment.setSelection(0);
                }
                break;

            default:
        }
    }


    /**
     * Hands out the cached fragment for each position, creating it on first request; both the
     * pager and the activity call getItem, so they share one instance per page. Positions outside
     * 0 to 4 get null.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case HOME_FRAGMENT: {
                    if (HomeActivity.this.mHomeFragment == null) {
                        HomeActivity.this.mHomeFragment = TimeLineListFragment.newInstance(ApiTimeLine.TYPE_HOME);
                        // Only the Home timeline is created with willAutoPlay set; New and Hot are
                        // created with the extra false argument.
                        HomeActivity.this.mHomeFragment.willAutoPlay = true;
                    }

                    fragment = HomeActivity.this.mHomeFragment;
                    break;
                }

                case NEW_FRAGMENT: {
                    if (HomeActivity.this.mNewFragment == null) {
                        HomeActivity.this.mNewFragment = TimeLineListFragment.newInstance(ApiTimeLine.TYPE_NEW, false);
                    }

                    fragment = HomeActivity.this.mNewFragment;
                    break;
                }

                case HOT_FRAGMENT: {
                    if (HomeActivity.this.mHotFragment == null) {
                        HomeActivity.this.mHotFragment = TimeLineListFragment.newInstance(ApiTimeLine.TYPE_HOT, false);
                    }

                    fragment = HomeActivity.this.mHotFragment;
                    break;
                }

                case SEARCH_FRAGMENT: {
                    if (HomeActivity.this.mSearchFragment == null) {
                        HomeActivity.this.mSearchFragment = SearchFragment.newInstance();

                    }

                    fragment = HomeActivity.this.mSearchFragment;
                    break;
                }

                case MYPROFILE_FRAGMENT: {
                    if (HomeActivity.this.mMyProfileFragment == null) {
                        HomeActivity.this.mMyProfileFragment = MyPageFragment.newInstance();
                    }

                    fragment = HomeActivity.this.mMyProfileFragment;
                    break;
                }

                default:
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }

    }

    public void clickMyPageSegment(View v) {
        // Getting the page through getItem creates it if needed, so myPage is never null here.
        MyPageFragment myPage = (MyPageFragment) mSectionsPagerAdapter.getItem(MYPROFILE_FRAGMENT);

        // With no view, My page cannot show a segment, so HomeActivity is started again with
        // CLEAR_TOP and no animation.
        if (myPage.getView() == null) {
            Intent i = new Intent(HomeActivity.this, HomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);

        } else {

            int id = v.getId();

            // Exactly one segment stays selected: the one whose id matches the clicked view.
            findViewById(R.id.MyPageSegmentAll).setSelected(id == R.id.MyPageSegmentAll);
            findViewById(R.id.MyPageSegmentMyAlbum).setSelected(id == R.id.MyPageSegmentMyAlbum);
            findViewById(R.id.MyPageSegmentGroupAlbum).setSelected(id == R.id.MyPageSegmentGroupAlbum ? true : false);

            // Maps the segment to a kind: All is 0, My album 1, Group album 2; an unknown view
            // also gives 0.
            int kind = 0;
            if (id == R.id.MyPageSegmentMyAlbum) {
                kind = 1;
            } else if (id == R.id.MyPageSegmentGroupAlbum) {
                kind = 2;
            }

            myPage.selectContents(kind, false);
        }
    }

}
