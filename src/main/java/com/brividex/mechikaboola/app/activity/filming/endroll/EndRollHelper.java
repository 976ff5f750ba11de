/*
 * Builds an end-roll image: `getRollImage` splits the text into lines and wraps each one to the
 * drawable width with `Paint.breakText`. `measureText` turns every wrapped piece into a row
 * holding its pixel width and height. `getRollImage` then draws the rows on a 640×480 black
 * bitmap, each row centred horizontally and the whole block centred vertically, in white at the
 * clamped alpha.
 */
package com.brividex.mechikaboola.app.activity.filming.endroll;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class EndRollHelper {
	
	/**
	 * One wrapped line of text, with the width and height used to place it on the bitmap.
	 */
	private static class OneRow {
		int width;
		int height;
		String text;
	}
	
	/**
	 * Row height is the font's full extent, |top| + bottom, so every row of one paint gets the
	 * same height whatever characters it holds.
	 */
	private static OneRow measureText(final String txt, final Paint paint, final Rect rect) {
		paint.getTextBounds(txt, 0, txt.length(), rect);
		
		Paint.FontMetrics fm = paint.getFontMetrics();
		final OneRow row = new OneRow();
		row.width = (int) paint.measureText(txt);
		row.height = (int) (Math.abs(fm.top) + fm.bottom); 
		row.text = txt;
		
		return row;
	}
	
	public static Bitmap getRollImage(final String text, final int alpha, final int txtSize) {
		final int mvWidth = 640;
		final int mvHeight = 480;
		final int mvMarginSide = 10;
		final int drawWidth = mvWidth - mvMarginSide * 2;
		
		// Clamps alpha into 0–255, for example 300 becomes 255 and -5 becomes 0.
		final int realAlpha = (alpha > 255) ? 255 : (alpha < 0) ? 0 : alpha;
		// A limit of 0 drops trailing empty strings, so blank lines at the very end of the text
		// add no rows.
		final String[] txts = text.split("\n", 0);
		
		final ArrayList<OneRow> rows = new ArrayList<OneRow>();
		
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(txtSize);
		Rect rect = new Rect();

		int allHeight = 0;
		for (final String txt : txts) {
			// An empty line is measured as a single space so that it still takes one row height;
			// the wrap loop below then adds nothing for it, because `breakText` returns 0 at once.
			if (txt.equals("")) {
				final OneRow r = measureText(" ", paint, rect);
				allHeight += r.height;
				rows.add(r);
			}
			
            int lineBreakPoint = Integer.MAX_VALUE;
            // Each pass takes as many characters as fit in `drawWidth` (620 px) from
            // `currentIndex` on; the loop ends when `breakText` returns 0, that is, at the end of
            // the line.
            for (int currentIndex = 0; lineBreakPoint != 0; currentIndex += lineBreakPoint) {
                final String measureString = txt.substring(currentIndex);
                lineBreakPoint = paint.breakText(measureString, true, drawWidth, null);

                if (lineBreakPoint != 0) {
                	final String line = txt.substring(currentIndex, currentIndex + lineBreakPoint);
                	final OneRow r = measureText(line, paint, rect);
    				allHeight += r.height;
    				rows.add(r);                	
                }
            }
		}
		
		final Bitmap bmp = Bitmap.createBitmap(mvWidth, mvHeight, Bitmap.Config.ARGB_8888);
		final Canvas cv = new Canvas(bmp);
		paint.setColor(Color.BLACK);
		paint.setAlpha(255);
		cv.drawRect(0, 0, mvWidth, mvHeight, paint);
		paint.setColor(Color.WHITE);
		paint.setAlpha(realAlpha);
		
		// `baseTop` is advanced by the row height before drawing, so each row's baseline sits at
		// the bottom of its slot; for example, two 40-px rows start at (480 - 80) / 2 = 200 and
		// draw at baselines 240 and 280.
		int baseTop = (mvHeight - allHeight) / 2;
		for (final OneRow row : rows) {
			final int left = (mvWidth - row.width) /2;
			baseTop += row.height;
			cv.drawText(row.text, left, baseTop, paint);
		}
		
		return bmp;
	}
}
