/*
 * Holds one row of up to three movies, left, center and right, under a month-year label, each
 * movie with its own day label. Unset slots hold an empty Movie with creation time 0 and an empty
 * day string. Each setter computes its day label with DateUtil.getProfileDay from the movie's
 * creation time at the moment the movie is set.
 */
package com.brividex.mechikaboola.app.model;

import com.brividex.mechikaboola.app.util.DateUtil;

import java.io.Serializable;

import org.json.JSONException;

public class MovieThumbnailList implements Serializable {

    /**
     * Serial
     */
    private static final long serialVersionUID = 1004L;

    /**
     * Model
     */
    private Movie mLeftMovie = new Movie();
    private Movie mCenterMovie = new Movie();
    private Movie mRightMovie = new Movie();

    private String mLeftDay = "";
    private String mCenterDay = "";
    private String mRightDay = "";

    /**
     * Set separately from the movies; nothing here derives it from their dates.
     */
    private String mMonthYear = "";

    /**
     * Constructor
     */
    public MovieThumbnailList() {

    }

    /**
     * 年月登録
     */
    public void setMonthYear(String monthYear) {

        mMonthYear = monthYear;
    }

    /**
     * 年月取得
     */
    public String getMonthYear() {

        return mMonthYear;
    }

    /**
     * Left設定
     */
    public void setLeft(Movie movie) {

        mLeftMovie = movie;
        // The movie must be non-null, since its creation time is read here to build the day label.
        mLeftDay = DateUtil.getProfileDay(movie.getCreated());
    }

    /**
     * Center設定
     */
    public void setCenter(Movie movie) throws JSONException {

        mCenterMovie = movie;
        // Same as the left slot: the day label comes from this movie's creation time.
        mCenterDay = DateUtil.getProfileDay(movie.getCreated());
    }

    /**
     * Right設定
     */
    public void setRight(Movie movie) throws JSONException {

        mRightMovie = movie;
        // Same as the left slot: the day label comes from this movie's creation time.
        mRightDay = DateUtil.getProfileDay(movie.getCreated());
    }

    /**
     * LeftMovie
     */
    public Movie getLeftMovie() {

        return mLeftMovie;
    }

    /**
     * LeftDay
     */
    public String getLeftDay() {

        return mLeftDay;
    }

    /**
     * CenterMovie
     */
    public Movie getCenterMovie() {

        return mCenterMovie;
    }

    /**
     * CenterDay
     */
    public String getCenterDay() {

        return mCenterDay;
    }

    /**
     * RightMovie
     */
    public Movie getRightMovie() {

        return mRightMovie;
    }

    /**
     * RightDay
     */
    public String getRightDay() {

        return mRightDay;
    }
}
