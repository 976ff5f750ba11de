/*
 * Hosts the home tutorial in an empty frame with id base, which the tutorial view fills; the
 * tutorial is created on the first window focus change.
 */
package com.brividex.mechikaboola.app.activity.tutorial;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;

public class TutorialHomeActivity extends BaseActivity {

    private TutorialHomeView mTutorial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout fl = new FrameLayout(this);
        fl.setId(R.id.base);
        setContentView(fl);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus changes can repeat, so the null check builds and shows the tutorial only once.
        if (mTutorial == null) {
            mTutorial = new TutorialHomeView();
            mTutorial.show(this);
        }
    }

    @Override
    public void onBackPressed() {
    }

}
