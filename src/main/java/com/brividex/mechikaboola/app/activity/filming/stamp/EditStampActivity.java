/*
 * Takes a Filming and a scene index as extras and shows that scene's thumbnail under an
 * EditableStampView holding its stamps. On leaving, it writes the view's stamps back into the
 * scene before returning the whole Filming.
 */
package com.brividex.mechikaboola.app.activity.filming.stamp;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.model.Filming;

/**
 * Moves, turns and resizes the stamps of one scene over its thumbnail. It always returns the
 * filming with RESULT_OK, by the done button and by back alike, because StampActivity reads it
 * unconditionally.
 */
public class EditStampActivity extends BaseActivity {
    private AQuery mAq = new AQuery(this);
    private Filming mFilming;
    private int mTargetScene;
    private EditableStampView mStampView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit_stamp);

        mFilming = (Filming) getIntent().getSerializableExtra("filming");
        // Scene 0 is used when the extra is missing.
        mTargetScene = getIntent().getIntExtra("targetScene", 0);

        // The thumbnail covers the same centred 4:3 area in which EditableStampView places stamps.
        int h = App.displayWidth - App.dpToPx(20);
        // Example: displayWidth 1080 and 20 dp = 60 px at density 3 give h = 1020 and w =
        // round(1020 × 1.33333) = 1360.
        int w = Math.round(h * 1.33333F);
        // width and height with false take pixel values, not dp.
        mAq.find(R.id.EditStampThum).width(w, false).height(h, false)
                .image(BitmapFactory.decodeFile(mFilming.getSceneThumPath(mTargetScene)));

        mStampView = (EditableStampView) mAq.find(R.id.EditStampView).getView();
        mStampView.setStamps(mFilming.getOneScene(mTargetScene).getStamps());

        mAq.find(R.id.EditStampDone).clicked(this, "clickDone");
    }

    public void clickDone(View v) {
        back();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    private void back() {
        // Edits live only in the view until this point; this is the one place they reach the
        // scene.
        mFilming.getOneScene(mTargetScene).setStamps(mStampView.getStamps());
        Intent intent = new Intent();
        intent.putExtra("filming", mFilming);
        setResult(RESULT_OK, intent);
        finish();
    }
}
