/*
 * Renders SwitchView into a 200 by 110 bitmap with native graphics and checks chosen pixels: the
 * off track's colour and the thumb's place after the switch is set on twice. It also checks that
 * the opened state survives a Parcel. draw measures and lays the view out at exactly that size
 * first, so the fixed pixel positions hold.
 */
package com.jalbelia.appstore.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Parcel;
import android.view.View;

import com.jalbelia.appstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchViewTest {

	/** Each track colour comes from its own attribute: the off track is not painted in the on colour. */
	@Test
	public void offTrackUsesTheOffColour() {
		// The on and off colours are distinct and opaque, so the pixel read shows which attribute
		// painted the track.
		SwitchView view = new SwitchView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.back_on_color, "#ff00aa00")
				.addAttribute(R.attr.back_off_color, "#ffaa0000")
				.build());
		// the right end of the track, away from the thumb that rests on the left when off
		assertEquals(0xffaa0000, draw(view).getPixel(190, 55));
	}

	/** A switch set on again (a settings row bound again) keeps its thumb at the on end, and its state survives a parcel. */
	@Test
	public void onSwitchStaysOnWhenSetAgainAndRestored() {
		SwitchView view = new SwitchView(RuntimeEnvironment.getApplication());
		// Setting on a second time must leave the thumb at the on end rather than move it.
		view.setOpened(true);
		view.setOpened(true);
		// the middle of the thumb, white, at the right end
		assertEquals(0xffffffff, draw(view).getPixel(145, 55));

		// The saved state is written into a parcel, rewound to position 0 and read into a new
		// view, as when an activity is recreated.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(view.onSaveInstanceState(), 0);
		parcel.setDataPosition(0);
		SwitchView restored = new SwitchView(RuntimeEnvironment.getApplication());
		restored.onRestoreInstanceState(parcel.readParcelable(SwitchView.class.getClassLoader()));
		assertTrue(restored.isOpened());
	}

	private static Bitmap draw(SwitchView view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(110, View.MeasureSpec.EXACTLY));
		// The layout after the exact measure gives the view its 200 by 110 bounds before drawing.
		view.layout(0, 0, 200, 110);
		Bitmap bitmap = Bitmap.createBitmap(200, 110, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
