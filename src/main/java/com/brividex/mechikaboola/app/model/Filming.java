/*
 * Tracks one recording session: a fixed number of cuts, each lasting mSec seconds, and the scenes
 * recorded so far, all kept as files under mPath. Construction and every change to the scene list
 * rewrite filming.dat in mPath through FileUtil.saveModel, so the serialized copy follows the
 * in-memory state. save moves the working filming directory into a timestamped saved directory and
 * restart moves it back; each points mPath at the new place and rewrites the dat there. Scene file
 * and thumbnail paths are always mPath plus the scene's own names.
 */
package com.brividex.mechikaboola.app.model;

import com.brividex.mechikaboola.app.util.DateUtil;
import com.brividex.mechikaboola.app.util.FileUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Filming implements Serializable {

    /**
     * Serial
     */
    private static final long serialVersionUID = 1001L;

    /**
     * const
     */
    public static final String DAT_FILE_NAME = "filming.dat";

    /**
     * 仮文言
     */
    public static String name = "Filming";

    /**
     * Model
     */
    private int mCut = 0;
    private int mSec = 0;
    private int mFilter = 0;
    /**
     * Starts at the working filming directory; save and restart change it after moving the files.
     */
    private String mPath = FileUtil.getFilmingDir().toString();
    private String mEndRollTxt = "";
    private int mMusicType = 1;
    private Date mSavedDate;
    private Music mMusic;
    private ArrayList<Scene> mScenes;

    /**
     * Constructor
     */
    public Filming(int sec, int cut) {

        mCut = cut;
        mSec = sec;
        mFilter = 0;
        mMusic = null;
        // Sets capacity only; the list starts empty and addScene appends scenes.
        mScenes = new ArrayList<>(cut);
        mSavedDate = new Date();

        // 生成時にデータを.datで保存
        updateDat();
    }

    /**
     * 総再生時間を取得
     */
    public int getTotalSec() {

        // Example: 5 cuts of 2 seconds give 5 × 2 + 3 = 13 seconds.
        return mCut * mSec + 3;
    }

    /**
     * カット数を取得
     */
    public int getCut() {

        return mCut;
    }

    /**
     * 1カットの再生時間を取得
     */
    public int getSec() {

        return mSec;
    }

    /**
     * Filmingのディレクトリ
     */
    public void setPath(String path) {

        mPath = path;
    }

    public String getPath() {

        return mPath;
    }

    /**
     * Filmingの保存日
     */
    public void setSavedDate(Date date) {

        mSavedDate = date;
    }

    public Date getSavedDate() {

        return mSavedDate;
    }

    /**
     * フィルター
     */
    public int getFilter() {

        return mFilter;
    }

    public void setFilter(int filter) {

        mFilter = filter;
    }

    /**
     * 音楽
     */
    public void setMusic(Music music) {

        mMusic = music;
    }

    public Music getMusic() {

        return mMusic;
    }

    /**
     * 音楽の種類
     */
    public void setMusicType(int musicType) {

        mMusicType = musicType;
    }

    public int getMusicType() {

        return mMusicType;
    }

    /**
     * エンドロールテキスト
     */
    public String getEndRollTxt() {

        return mEndRollTxt;
    }

    public void setEndRollTxt(String text) {

        mEndRollTxt = text;
    }

    /**
     * シーン関連
     */
    public String getScenePath(int index) {

        return mPath + "/" + getOneScene(index).getFileName();
    }

    public File getSceneFile(int index) {

        return new File(getScenePath(index));
    }

    public String getSceneThumPath(int index) {

        return mPath + "/" + getOneScene(index).getThumName();
    }

    public File getSceneThumFile(int index) {

        return new File(getSceneThumPath(index));
    }

    public void addScene(Scene scene) {

        mScenes.add(scene);
        // The thumbnail is written into mPath before the dat is rewritten with the new scene.
        scene.saveThum(mPath); //サムネイル保存
        updateDat(); //ファイル保存
    }

    public void delScene(int num) {

        // Paths are read before removal, since afterwards the index names a different scene; the
        // dat is rewritten before the files are deleted.
        String thumbnailPath = getSceneThumPath(num);
        String moviePath = getScenePath(num);

        mScenes.remove(num);
        updateDat();

        // シーンに紐づくファイルを削除
        FileUtil.delFile(thumbnailPath);
        FileUtil.delFile(moviePath);
    }

    public void changeOrder(int index, int oldIndex) {

        // index counts positions in the list after the removal; for [A, B, C], changeOrder(0, 2)
        // gives [C, A, B].
        Scene scene = mScenes.remove(oldIndex);
        mScenes.add(index, scene);
        updateDat();
    }

    public int getScenesCount() {

        return mScenes.size();
    }

    public Scene getOneScene(int index) {

        return mScenes.get(index);
    }

    /**
     * 保存にお使いのパスを取得
     */
    public String getSavedPath() {

        // Each call builds a new name from the current Unix time, e.g. 3 seconds and 5 cuts give
        // filming_3_5_ followed by that time, under the saved directory.
        String fileName = "filming_" + mSec + "_" + mCut + "_" + DateUtil.getUnixTime();
        String saveDirPath = FileUtil.getSavedDir().getPath() + "/" + fileName;

        return saveDirPath;
    }

    /**
     * シーン全てが撮り終わっているかチェック
     */
    public boolean isRecordAllScenes() {

        // True once at least mCut scenes exist.
        return mCut <= getScenesCount();
    }

    /**
     * Filmingが存在しているかチェック
     */
    public boolean isExistAllSceneFile() {

        // Checks each scene's movie file under mPath and stops at the first missing one; an empty
        // list gives true.
        int i = 0;
        int count = mScenes.size();
        while (i < count) {

            Scene scene = mScenes.get(i);

            String checkPath = getPath() + "/" + scene.getFileName();
            File fileCheck = new File(checkPath);
            if (!fileCheck.exists()) return false;

            i++;
        }

        return true;
    }

    /**
     * Filmingの状態をチェック
     */
    public boolean isCorrectModel(ArrayList<String> models, int sec, int cut) {

        // All four conditions must hold: matching seconds, matching cut count, one scene per entry
        // in models, and every scene file present.
        return (getSec() == sec && getCut() == cut && getScenesCount() == models.size() && isExistAllSceneFile());
    }

    /**
     * 作品として保存
     */
    public boolean save() {

        boolean isSaved = true;

        // With no scenes nothing is moved and the result is true.
        if(mScenes.size() != 0) {

            // 作成日を保存
            setSavedDate(new Date());
            // The path is taken once so the moved directory and mPath agree.
            String savePath = getSavedPath();

            // The source is the filming directory from FileUtil rather than mPath.
            String currentPath = FileUtil.getFilmingDir().getPath();

            // ファイル移動
            if(FileUtil.moveFile(currentPath, savePath)) {
                mPath = savePath;
                updateDat();
            } else {
                // On a failed move, mPath stays unchanged and the dat is not rewritten, though the
                // new saved date stays in memory.
                isSaved = false;
            }
        }

        return isSaved;
    }

    /**
     * もう一回撮るときに使用
     */
    public boolean restart() {

        boolean isSaved = true;

        if(mScenes.size() != 0) {

            // Moves from the current mPath, normally a saved directory, back to the working
            // filming directory.
            String currentPath = getPath();
            String savePath = FileUtil.getFilmingDir().toString();

            // ファイル移動
            if(FileUtil.moveFile(currentPath, savePath)) {
                mPath = savePath;
                updateDat();
            } else {
                isSaved = false;
            }
        }

        return isSaved;
    }

    /**
     * Filmingを保存し直してファイルに反映させる
     */
    public void updateDat() {

        // Filming.datをセーブ
        String filePath = mPath + "/" + DAT_FILE_NAME;
        // The dat sits beside the scenes, so it must be rewritten after mPath changes.
        FileUtil.saveModel(filePath, this);
    }
}
