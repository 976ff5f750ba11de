/*
 * Static bitmap helpers that read images from the media store or from files, scale, crop and
 * rotate them, and convert them to and from OpenCV IplImage buffers. Stamp layers and stamped
 * thumbnails are built on a fixed 640x480 canvas, so stamp centre coordinates are read in that
 * space. makeResizeCover sizes a cover image from the display width and passes it to
 * getRoundedCornerBitmap.
 */
package com.brividex.mechikaboola.app.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.model.Stamp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgproc;

public class ImageUtil {

    /**
     * Shared by every call to getThumImageFromPath, which overwrites its fields each time.
     */
    private static BitmapFactory.Options mOptions = new BitmapFactory.Options();

    public static boolean isImage(Uri uri) {

        ContentResolver contentResolver = App.context.getContentResolver();
        Cursor cursor = MediaStore.Images.Media.query(contentResolver, uri, new String[] {MediaStore.Images.ImageColumns.MIME_TYPE}, null, null);
        cursor.moveToFirst();

        String type = cursor.getString(0);
        cursor.close();

        // A row with no MIME type counts as not an image; otherwise any type starting with
        // "image", in any case, passes.
        return (type == null) ? false : type.toLowerCase(Locale.ENGLISH).startsWith("image");
    }

    public static Bitmap getThumImageFromPath(String path, int size) {

        mOptions.inSampleSize = size;
        // RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, mOptions);
    }

    public static byte[] BitmapToByteArray(Bitmap bmp) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public static opencv_core.IplImage BitmapToIplImage(Bitmap bmp, int width, int height) {

        // Four 8-bit channels, to match the raw pixel copy from an ARGB_8888 bitmap; width and
        // height are expected to match bmp.
        opencv_core.IplImage container = opencv_core.IplImage.create(width, height, opencv_core.IPL_DEPTH_8U, 4);
        ByteBuffer buffer = container.getByteBuffer();
        bmp.copyPixelsToBuffer(buffer);
        return container;
    }

    public static Bitmap IplImageToBitmap(opencv_core.IplImage img, int width, int height) {

        opencv_core.IplImage container = opencv_core.IplImage.create(width, height, opencv_core.IPL_DEPTH_8U, 4);
        // Reads img as three-channel BGR and widens it to RGBA, so its bytes line up with an
        // ARGB_8888 bitmap's pixel buffer.
        opencv_imgproc.cvCvtColor(img, container, opencv_imgproc.CV_BGR2RGBA);

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(container.getByteBuffer());
        return bmp;
    }

    public static Bitmap makeSquareBmp(Bitmap bmp, int size) {

        return makeSquareBmp(bmp, size, true);
    }

    public static Bitmap makeSquareBmp(Bitmap bmp, int size, boolean isRecycle) {

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // The scale is size divided by the shorter side, and the crop is the centred square of
        // that side, so the result is size by size. Example: 800x600 with size 300 gives scale 0.5
        // and a 600 square cropped from x=100, which becomes 300x300.
        float scale = Math.max((float) size / w, (float) size / h);
        int setsize = Math.min(w, h);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(bmp, (w - setsize) / 2, (h - setsize) / 2, setsize, setsize, matrix, true);
        if (isRecycle) bmp.recycle();
        return result;
    }

    public static Bitmap getBitmapFromDevice(Uri uri, int long_size) {

        Bitmap bmp = null;
        ContentResolver contentResolver = App.context.getContentResolver();
        Cursor cursor = MediaStore.Images.Media.query(contentResolver, uri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null);
        cursor.moveToFirst();

        int orientation = cursor.getInt(0);

        try {
            InputStream is = contentResolver.openInputStream(uri);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // First pass reads only the dimensions; the stream is then reopened because this pass
            // has consumed it.
            opt.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, opt);
            is.close();
            int w = opt.outWidth;
            int h = opt.outHeight;

            is = contentResolver.openInputStream(uri);

            if (long_size < w || long_size < h) {
                BitmapFactory.Options opt2 = new BitmapFactory.Options();
                int longSide = w < h ? h : w;
                // Rounded down to an even number. Example: 3000x2000 with long_size 1000 gives 3,
                // then 2. A quotient of 1 becomes 0, which BitmapFactory treats as 1.
                int size = longSide / long_size;
                if (size % 2 != 0) {
                    size--;
                }

                opt2.inSampleSize = size;
                bmp = BitmapFactory.decodeStream(is, null, opt2);
            } else {
                bmp = BitmapFactory.decodeStream(is, null, null);
            }
            is.close();

            if (bmp == null) {
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Matrix matrix = new Matrix();
        // The MediaStore orientation is in degrees, so rotating by it turns the decoded pixels
        // upright.
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    public static Bitmap makeResizedBmp(Bitmap bmp, int long_size) {

        if (bmp == null)
            return null;

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Scales so the longer side equals long_size, up or down. Example: 1200x800 with 600 gives
        // 0.5, so 600x400.
        float scale = (width >= height) ? (float) long_size / width : (float) long_size / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
    }

    public static Bitmap makeThumWithStamp(String path, ArrayList<Stamp> stampAry) {

        Bitmap thum = BitmapFactory.decodeFile(path);
        Bitmap stamp_bmp;
        Bitmap resultBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();

        Canvas canvas = new Canvas(resultBitmap);
        Rect srcRect = new Rect(0, 0, thum.getWidth(), thum.getHeight());
        Rect desRect = new Rect(0, 0, 640, 480);
        // The whole image is stretched to 640x480 whatever its aspect ratio, to match the stamp
        // layer's coordinate space.
        canvas.drawBitmap(thum, srcRect, desRect, paint);

        // スタンプを貼り付け
        if (stampAry != null && stampAry.size() != 0) {
            // false picks each stamp's second frame image.
            stamp_bmp = ImageUtil.makeStampLayer(stampAry, false);
            canvas.drawBitmap(stamp_bmp, desRect, desRect, paint);
        }

        return resultBitmap;
    }

    public static Bitmap makeStampLayer(ArrayList<Stamp> stampAry, boolean isFirstFrame) {

        if (stampAry == null || stampAry.size() == 0) {
            return null;
        }

        int cnt = stampAry.size();
        Bitmap overBmp;
        Bitmap resultBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBitmap);
        for (int i = 0; i < cnt; i++) {

            Stamp stamp = stampAry.get(i);
            overBmp = BitmapFactory.decodeFile(isFirstFrame ? stamp.getFrame1Path() : stamp.getFrame2Path());

            float scale = stamp.getScale();
            int x = stamp.getCenterX();
            int y = stamp.getCenterY();

            Matrix matrix = new Matrix();
            // Translate first so the stamp bitmap is centred on (x, y), then scale and rotate
            // about that same point, which keeps the centre fixed. Stamps later in the list are
            // drawn on top.
            matrix.postTranslate(x - overBmp.getWidth() / 2, y - overBmp.getHeight() / 2);
            matrix.postScale(scale, scale, x, y);
            matrix.postRotate(stamp.getAngle(), x, y);

            canvas.drawBitmap(overBmp, matrix, null);
        }

        // Side effect: every layer is also written as a JPEG into the filming directory.
        FileUtil.saveBitmapToJpeg(resultBitmap, FileUtil.getFilmingDir().toString() + "/ttt.jpg");
        return resultBitmap;
    }

    public static Bitmap makeResizeCover(Bitmap bmp) {

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int dw = App.displayWidth - App.dpToPx(24);
        int dh = (int) (0.62 * dw);
        // Takes the larger ratio so the image covers the whole dw by dh box; the excess is cropped
        // from the centre. Example: dw 1000, dh 620 and a 2000x1000 bitmap give scale 0.62, a
        // 1613x1000 crop from x=193, and a result of about 1000x620.
        float scale = Math.max((float) dw / w, (float) dh / h);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        w = Math.round(dw / scale);
        h = Math.round(dh / scale);

        Bitmap resultBitmap = Bitmap.createBitmap(bmp, (bmp.getWidth() - w) / 2, (bmp.getHeight() - h) / 2, w, h, matrix, true);
        return getRoundedCornerBitmap(resultBitmap, App.dpToPx(6));
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        // Only this shape's alpha matters: with SRC_IN the bitmap is then drawn only where the
        // rounded rectangle is opaque, so the corners stay transparent.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
