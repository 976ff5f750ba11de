/*
 * Holds one saved filming with its display strings, which are computed once at construction. It
 * also holds the checked and playing flags that the adapter and activity toggle.
 */
package com.brividex.mechikaboola.app.activity.filming.savedList;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.model.Filming;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SavedListAdapterData {
    public Filming filming = null;

    public boolean checkBoxChecked = false;
    public boolean isPlaying = false;
    public String savedDate = "";
    public String completedWith = "";
    public String pattern = "";
    public File thumFile;

    private static final SimpleDateFormat mSdf = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH);

    public SavedListAdapterData(Filming filming) {

        this.filming = filming;
        this.savedDate = mSdf.format(filming.getSavedDate());
        // A cut count of 1 picks the one-shot preset text; either way the seconds and cut count
        // are the format arguments.
        int presetId = ((filming.getCut() == 1) ? R.string.MovieScenePresetOneShot : R.string.MovieScenePreset);
        String pt = App.context.getString(presetId , filming.getSec(), filming.getCut());
        this.pattern = App.context.getString(R.string.MovieScenePatternText) + pt;

        // Shots left are the cut count minus the recorded scenes; for example, 4 cuts with 1 scene
        // gives 3.
        int cw = filming.getCut() - filming.getScenesCount();
        this.completedWith = App.context.getString(R.string.MovieRemainShotText, cw);

        this.thumFile = filming.getSceneThumFile(0);
    }

}
