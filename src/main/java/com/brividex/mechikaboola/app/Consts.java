/*
 * Groups settings read from resources and shared preferences into nested classes, all resolved
 * through App.context.
 */
package com.brividex.mechikaboola.app;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.io.File;

/**
 * Constants and settings, grouped by use.
 */
public class Consts {

    public static class API {
        /**
         * Base URL of the REST API, ending in "/".
         */
        public static String getDomain() {
            // Read from the resource on every call.
            return App.context.getString(R.string.api_domain);
        }
    }

    public static class FEEDBACK {
        /** Base URL of the support pages, ending in "/". */
        public static final String SupportDomain = App.context.getString(R.string.support_domain);
    }

    public static class FLURRY {
        public static String getKey() {
            return "YOUR_FLURRY_API_KEY";
        }
    }

    public static class MOVIE {
        /** The movie GenerateMovieHelper writes. */
        public static final String GenerateMoviePath = new File(FileUtil.getGenerateDir(), "movie.mp4").getPath();

        /**
         * 3 Mbps for high quality (the settings switch, on by default), as recording and trimming
         * use; 1 Mbps otherwise.
         */
        public static int getVideoBitRate() {
            // 3072 × 1024 is 3,145,728 bit/s and 1024 × 1024 is 1,048,576 bit/s.
            return SharedUtil.getVideoQuality() ? 3072 * 1024 : 1024 * 1024;
        }
    }
}
