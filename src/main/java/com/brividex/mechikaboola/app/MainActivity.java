/*
 * Does all its work in onCreate and shows no layout of its own. The folders come first, since the
 * music copy writes into them; then the one-time copy, the optional update, and the switch to
 * HomeActivity.
 */
package com.brividex.mechikaboola.app;

import android.content.Intent;
import android.os.Bundle;

import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.api.ApiUpdate;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

/**
 * Splash: prepares the app's folders and bundled music, sends changed locale/version, then opens
 * the home screen.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FileUtil.makeDefDir();

        // 同梱のBGMは初回だけコピーする
        if (!SharedUtil.getAlreadyCopyMusic()) {
            copyMusic();
            // The flag is set even when the asset list is null, so a missing folder is not
            // retried.
            SharedUtil.setAlreadyCopyMusic(true);
        }

        // locale かバージョンが変わっていればサーバーに送る(ログイン中のみ)
        if (App.isLogin() && SharedUtil.isUpdateUserData()) {
            new ApiUpdate().updateUserInfo();
        }

        startActivity(new Intent(this, HomeActivity.class));
        // Finishing takes the splash off the back stack, so back on the home screen does not
        // return to it.
        finish();
    }

    private void copyMusic() {
        String[] files = FileUtil.getAssetFileList("musics");
        if (files == null) {
            return;
        }
        for (String fileName : files) {
            // Only names matching FileUtil.SEARCH_EXT_MP3 are copied.
            if (fileName.matches(FileUtil.SEARCH_EXT_MP3)) {
                FileUtil.copyAsset(this, "musics/", fileName, FileUtil.getMusicDir());
            }
        }
    }
}
