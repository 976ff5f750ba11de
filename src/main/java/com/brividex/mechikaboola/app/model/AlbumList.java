/*
 * Groups up to three albums as the left, center and right slots of one row. The single-album
 * constructor fills only the left slot, leaving center and right null until setCenter and setRight
 * are called. The three-argument constructor fills all three at once.
 */
package com.brividex.mechikaboola.app.model;

import java.io.Serializable;

public class AlbumList implements Serializable {

    /**
     * Serial
     */
    private static final long serialVersionUID = 1016L;

    /**
     * Model
     */
    private Album mLeft;
    private Album mCenter;
    private Album mRight;

    /**
     * SetupList
     */
    public AlbumList(Album album) {

        mLeft = album;
    }

    /**
     * setCenter
     */
    public void setCenter(Album album) {

        mCenter = album;
    }

    /**
     * setRight
     */
    public void setRight(Album album) {

        mRight = album;
    }

    public AlbumList(Album albumLeft, Album albumCenter, Album albumRight) {

        mLeft = albumLeft;
        mCenter = albumCenter;
        mRight = albumRight;
    }

    public Album getLeft() {
        return mLeft;
    }

    public Album getCenter() {
        return mCenter;
    }

    public Album getRight() {
        return mRight;
    }
}
