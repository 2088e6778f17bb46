/*
 * Runs under native graphics mode so that drawing the decor view fills the bitmap with real
 * pixels. The test passes only if the playlist view holds three rows.
 */
package com.MiraLor.Latestsong.SAINtJHN;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host would, prints the tracks its screen lists and saves a picture of the
 * window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Audioplayer_1588777750_fd6a93c228 screen = new Host().launch().get();
		for (AudioItem track : screen.tracks)
		{
			System.out.println(track.title + "  " + track.filename);
		}
		View window = screen.getWindow().getDecorView();
		// The size comes from the laid-out window, and createBitmap rejects a width or height of
		// zero.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The target directory must already exist, or FileOutputStream throws.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		// PNG is lossless, so the quality of 100 is ignored.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertEquals(3, screen.playlistView.getChildCount());
	}
}
