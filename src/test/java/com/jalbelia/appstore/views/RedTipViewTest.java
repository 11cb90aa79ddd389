/*
 * Draws a RedTipView showing 18 into a bitmap, finds the box around its near-white pixels and
 * checks that box's centre against the circle and y-offset dimensions. The canvas is shifted by a
 * 40 px margin, so drawing that reaches above or left of the origin still lands in the bitmap. The
 * margin is subtracted again when the centres are compared. Native graphics mode makes real pixels
 * get drawn.
 */
package com.jalbelia.appstore.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.jalbelia.appstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RedTipViewTest {
	/** The count is drawn centred on the circle's x and on the view's y offset. */
	@Test
	public void countIsCentred() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		RedTipView tip = new RedTipView(RuntimeEnvironment.getApplication(), null);
		tip.setNumber("18");
		int margin = 40;
		Bitmap bitmap = Bitmap.createBitmap(2 * margin + 40, 2 * margin + 40, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(margin, margin);
		tip.draw(canvas);

		// the bounds of the white digits
		int left = Integer.MAX_VALUE, right = -1, top = Integer.MAX_VALUE, bottom = -1;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				// Green and blue above 200 pick the white digits out of the red circle.
				if (Color.alpha(c) > 0 && Color.green(c) > 200 && Color.blue(c) > 200) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		// At least one digit pixel must have been found, or the bounds below would be meaningless.
		assertTrue(right >= 0);
		float circle = res.getDimension(R.dimen.red_tip_view_circle);
		float yOffset = res.getDimension(R.dimen.red_tip_view_y_offset);
		// The centre of columns left to right is (left + right + 1) / 2: digits spanning 70 to 89
		// give 80, and minus the margin 40 that is 40, compared within 1.5 px.
		assertEquals(circle, (left + right + 1) / 2f - margin, 1.5f);
		assertEquals(yOffset, (top + bottom + 1) / 2f - margin, 1.5f);
	}
}
