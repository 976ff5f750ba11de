/*
 * Builds full-screen dim overlays with one transparent hole, either a circle or a rounded
 * rectangle, for the tutorial backgrounds. Each method fills a screen-sized bitmap with
 * translucent black, draws the shape opaque on a second bitmap, and punches that shape out of the
 * first.
 */
package com.brividex.mechikaboola.app.activity.tutorial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.brividex.mechikaboola.app.App;

public class TutorialMaskImage {

	public static Bitmap makeMaskBgRect(int x, int y, int width, int height, boolean isLandscape) {
		int w;
		int h;
		// In landscape the stored display width and height swap roles for the bitmap size.
		if (isLandscape) {
			w = App.displayHeight;
		} else {
			w = App.displayWidth;
		}
		if (isLandscape) {
			h = App.displayWidth;
		} else {
			h = App.displayHeight;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// w,hの画像を生成
		Bitmap basebitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// basebitmapへ生成した画像を設定してCanvasを作成
		Canvas baseCanvas = new Canvas(basebitmap);
		// Alpha 191 of 255 is about 75 percent black.
		baseCanvas.drawARGB(191, 0, 0, 0);

		// w,hの画像を生成
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// bitmapへ生成した画像を設定してCanvasを作成
		Canvas canvas = new Canvas(bitmap);

		// 1. 角丸矩形を描画
		RectF oval = new RectF(x, y, x + width, y + height);
		canvas.drawRoundRect(oval, 10, 10, paint);

		// 2. 描画した形状で背景をくり抜く
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		// DST_OUT erases the base wherever the shape is opaque, leaving a fully clear hole with
		// anti-aliased edges.
		baseCanvas.drawBitmap(bitmap, 0, 0, paint);

		// 使用済みを開放
		bitmap.recycle();

		return basebitmap;
	}

	/**
	 * The circle fills a square of side size with its top-left corner at (x, y). Integer halving
	 * turns size 45 into a radius of 22 around (x + 22, y + 22), and size 0 leaves no hole.
	 */
	public static Bitmap makeMaskBg(int x, int y, int size, boolean isLandscape) {
		int w;
		int h;
		if (isLandscape) {
			w = App.displayHeight;
		} else {
			w = App.displayWidth;
		}
		if (isLandscape) {
			h = App.displayWidth;
		} else {
			h = App.displayHeight;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// w,hの画像を生成
		Bitmap basebitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// basebitmapへ生成した画像を設定してCanvasを作成
		Canvas baseCanvas = new Canvas(basebitmap);
		baseCanvas.drawARGB(191, 0, 0, 0);

		// w,hの画像を生成
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// bitmapへ生成した画像を設定してCanvasを作成
		Canvas canvas = new Canvas(bitmap);

		// 1. 円を描画
		canvas.drawCircle(size / 2 + x, size / 2 + y, size / 2, paint);

		// 2. 描画した形状で背景をくり抜く
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		baseCanvas.drawBitmap(bitmap, 0, 0, paint);

		// 使用済みを開放
		bitmap.recycle();

		return basebitmap;
	}

}
