/*
 * Static catalogue of stamp categories, where a category's ID is its index in mCategories. From
 * each entry it derives the storage folder name (the lower-cased name), the zip download URL and
 * file name, and whether a ticket is needed. It also decides whether the files on disk are
 * complete enough to skip downloading. Categories are classified by exact name into ASCII-art and
 * frame types, and each stamp gets an icon size, which StampActivity uses as the number of page
 * slots that stamp takes.
 */
package com.brividex.mechikaboola.app.activity.filming.stamp;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.model.StampCategory;
import com.brividex.mechikaboola.app.util.FileUtil;

/**
 * Every lookup indexes mCategories directly with the ID. An ID outside 0 to getCategoryCount() - 1
 * throws ArrayIndexOutOfBoundsException, and reordering the array changes which category each ID
 * refers to.
 */
public class StampCategoryData {


    /**
     * Read from App.context when the class is first loaded, so App.context must already be set
     * before any member of this class is used.
     */
    private final static String DOWNLOAD_PATH = App.context.getString(R.string.stamp_download_path);


    // スタンプのカテゴリー一覧
    public static StampCategory[] mCategories = {
              new StampCategory("HEART2","\ue637",72,0,0,"")
            , new StampCategory("STAR","\ue62a",144,0,0,"")
            , new StampCategory("MECHIKA2","\ue638",72,0,0,"")
            , new StampCategory("HEART","\ue610",108,0,0,"")
            , new StampCategory("FRAME2","\ue632",120,0,0,"")
            , new StampCategory("FRAME3","\ue633",132,0,0,"")
            , new StampCategory("COMIC","\ue636",162,0,0,"")
            , new StampCategory("BABY","\ue634",108,0,0,"")
            , new StampCategory("COSTUME","\ue607",178,0,0,"")
            , new StampCategory("ALPHABET","\ue600",422,0,0,"")
            , new StampCategory("ANIMAL","\ue601",48,0,0,"")
            , new StampCategory("MECHIKA","\ue611",108,0,0,"")
            , new StampCategory("DX","\ue62e",60,0,0,"")
            , new StampCategory("HAKASE","\ue631",60,0,0,"")

            ,new StampCategory("HAYAMA","\ue62f",60,1,2003,"Hayama")  // 購入属性有の場合のチケットID
            , new StampCategory("KIRISE","\ue630",60,1,2004,"Kirise")

            , new StampCategory("POP","\ue627",72,0,0,"")
            , new StampCategory("MONOTONE","\ue613",72,0,0,"")
            , new StampCategory("DOLL","\ue608",36,0,0,"")
            , new StampCategory("FALL","\ue609",138,0,0,"")
            , new StampCategory("FRAME","\ue60e",58,0,0,"")
            , new StampCategory("ASCII-ART","\ue603",36,0,0,"")
            , new StampCategory("MESSAGE","\ue612",90,0,0,"")
            , new StampCategory("PARTY","\ue626",60,0,0,"")
            , new StampCategory("FLOWER","\ue60b",162,0,0,"")
            , new StampCategory("SUMMER","\ue62b",108,0,0,"")
            , new StampCategory("FOOD","\ue60c",72,0,0,"")
            , new StampCategory("ARROW","\ue602",48,0,0,"")
            , new StampCategory("FEEL","\ue60a",72,0,0,"")
            , new StampCategory("BALLOON","\ue604",36,0,0,"")
            , new StampCategory("NATURAL","\ue614",72,0,0,"")
            , new StampCategory("SPORTS","\ue629",72,0,0,"")
            , new StampCategory("FOODSTUFF","\ue60d",36,0,0,"")
            , new StampCategory("COOKWARE","\ue606",36,0,0,"")
            , new StampCategory("COOCKING","\ue605",30,0,0,"")

            , new StampCategory("NEWYEAR","\ue639",66,0,0,"")
            , new StampCategory("CHRISTMAS","\ue635",102,0,0,"")
            , new StampCategory("HALLOWEEN","\ue60f",66,0,0,"")
    };

    // カテゴリーの数を返す
    public static int getCategoryCount() {
        return mCategories.length;
    }

    public static StampCategory getCategoryData(int categoryId) {
        return mCategories[categoryId];
    }

    // ディレクトリ指定用、文字列のリターン
    public static String getDir(int categoryId) {
        // Folder and zip names come from the name in lower case; for example, "ASCII-ART" becomes
        // the folder "ascii-art" and the download "ascii-art.zip".
        return mCategories[categoryId].name.toLowerCase();
    }

    // 名前を返す
    public static String getName(int categoryId) {
        return mCategories[categoryId].name;
    }

    // ダウンロードURLを返す
    public static String getDownloadUrl(int categoryId) {
        // The URL is the stamp_download_path string with the zip file name appended directly; no
        // separator is added here.
        return DOWNLOAD_PATH + getDownloadFileName(categoryId);
    }

    // ダウンロードファイル名を返す
    public static String getDownloadFileName(int categoryId) {
        return getDir(categoryId) + ".zip";
    }

    /**
     * アイテム数を返す
     */
    public static int getItemCount(int categoryId) {
        return mCategories[categoryId].itemNum;
    }

    public static String getIconString(int categoryId) {
        return mCategories[categoryId].icon;
    }

    /**
     * ダウンロードが必要な状態にあるか？
     */
    public static boolean isNeedDownload(int categoryId) {
        // This is the same folder path StampActivity reads and StampDownloader extracts into.
        String categoryDir = FileUtil.getStampDir().getPath() + "/" + getDir(categoryId);
        boolean result = true;
        // カテゴリーが存在するか
        if (FileUtil.isExist(categoryDir)) {

            // ダウンロードしきっているか
            if (getItemCount(categoryId) <= FileUtil.searchFiles(categoryDir, ".*..png", false, true).size()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * チケットが必要か
     */
    public static boolean isNeedTicket(int categoryId) {
        boolean result = false;

        // Any non-zero ticket ID marks the category as needing a ticket before download.
        if (0 !=mCategories[categoryId].ticketId) result = true;

        return result;
    }

    /**
     * アスキーアートかどうかのフラグを返す。
     *
     * @param categoryId カテゴリーID
     * @return true アスキーアート　false その他
     */
    public static boolean isAsciiArt(int categoryId) {
        boolean needBgColor = false;
        String categoryName = StampCategoryData.getName(categoryId);
        // The match is exact and case-sensitive against the category name.
        if (categoryName.equals("ASCII-ART")) {
            needBgColor = true;
        }
        return needBgColor;
    }

    /**
     * フレーム系スタンプかどうかのフラグを返す。
     *
     * @param categoryId カテゴリーID
     * @return true フレーム系スタンプ　false その他
     */
    public static boolean isFrame(int categoryId) {
        boolean flg = false;
        String name = StampCategoryData.getName(categoryId);
        // FRAME2 and FRAME3 count as frames here but not as the first frame below.
        if (name.equals("FRAME") | name.equals("FRAME2") | name.equals("FRAME3")) {
            flg = true;
        }
        return flg;
    }

    public static boolean isFirstFrame(int categoryId) {
        boolean flg = false;
        String name = StampCategoryData.getName(categoryId);
        if (name.equals("FRAME")) {
            flg = true;
        }
        return flg;
    }

    public static int getIconSize(int categoryId, int itemNum) {
        // The default of 2 is kept only for ASCII-art and frame categories; every other category
        // starts at 1.
        int result = 2;

        String name = getName(categoryId);

        // MESSAGE and FLOWER are tested before the ASCII-art and frame check and use their own
        // thresholds.
        if (name.equals("MESSAGE")) {
            result = getMessageIconSize(itemNum);
        } else if (name.equals("FLOWER")) {
            result = getFlowerIconSize(itemNum);
        } else if (isAsciiArt(categoryId) || isFrame(categoryId)) {
            // アスキーアートもフレーム系もアイコンの大きさは一定
        } else {
            result = 1;
            // 特定ロジックのスタンプは次の処理を行う
            if (name.equals("CHRISTMAS")) {
                result = getChristmasIconSize(itemNum);
            } else if (name.equals("COMIC")) {
                result = getComicIconSize(itemNum);
            } else if (name.equals("FALL")) {
                result = getFallIconSize(itemNum);
            } else if (name.equals("HALLOWEEN")) {
                result = getHalloweenIconSize(itemNum);
            }else if(name.equals("COOCKING")){
                result = getCookingIconSize(itemNum);
            }else if(name.equals("NEWYEAR")){
                result = getNewyearIconSize(itemNum);
            }
        }

        return result;
    }


    /**
     * NEWYEARのアイコンサイズを返す。 30番目以降はサイズ2
     */
    private static int getNewyearIconSize(int itemNum) {
        int addSize = 1;
        if (29 < itemNum) {
            addSize = 2;
        }
        return addSize;
    }

    /**
     * CHRISTMASのアイコンサイズを返す。 48番目以降はサイズ2
     */
    private static int getChristmasIconSize(int itemNum) {
        int addSize = 1;
        if (47 < itemNum) {
            addSize = 2;
        }
        return addSize;
    }

    /**
     * COMICのアイコンサイズを返す。 72番目以降はサイズ2
     */
    private static int getComicIconSize(int itemNum) {
        int addSize = 1;
        if (71 < itemNum) {
            addSize = 2;
        }
        return addSize;
    }

    /**
     * FALLのアイコンサイズを返す。 66番目以降はサイズ2
     */
    private static int getFallIconSize(int itemNum) {
        int addSize = 1;
        if (65 < itemNum) {
            addSize = 2;
        }
        return addSize;
    }

    /**
     * HALLOWEENのアイコンサイズを返す。 30番目以降はサイズ2
     */
    private static int getHalloweenIconSize(int itemNum) {
        int addSize = 1;
        if (29 < itemNum) {
            addSize = 2;
        }
        return addSize;
    }

    /**
     * Cookingのアイコンサイズを返す。 11までサイズ1それ以降サイズ2
     */
    private static int getCookingIconSize(int itemNum){
        int addSize = 1;
        if (11 < itemNum) {
            addSize = 2;
        }
        return addSize;
    }

    /**
     * FLOWERのアイコンサイズを返す。 71までがサイズ1、それ以降サイズ2
     */
    private static int getFlowerIconSize(int itemNum) {
        int addSize = 1;
        if (71 < itemNum) {
            addSize = 2;
        }
        return addSize;
    }

    /**
     * MESSAGEのアイコンサイズを返す。 0-5と12-17はサイズ1、33以降はサイズ3、それ以外はサイズ2
     */
    private static int getMessageIconSize(int itemNum) {
        int addSize = 2;
        // Tracing the branches: item 3 lies in 0–5, so the test fails and the size is 1; item 14
        // lies in 12–17, giving 1; item 20 lies outside both and below 33, keeping 2; item 40
        // gives 3.
        if ((itemNum < 0 || itemNum > 5) && (12 > itemNum || itemNum > 17)) {
            if (33 <= itemNum) {
                addSize = 3;
            }
        } else {
            addSize = 1;
        }
        return addSize;
    }
}
