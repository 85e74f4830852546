package com.ea.engine.core;

import static org.junit.Assert.assertEquals;

import com.ea.android.eadroid.plugin.device.MIDPDevice;
import com.ea.product.InGame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ActivityScreen;
import unnamed.ItemSlot;
import unnamed.LayoutPanel;
import unnamed.Player;
import unnamed.UiLoader;
import unnamed.Widget;

/**
 * What changes off the input path (a server reply, an image that has loaded) reaches the frame
 * buffer with no further key or touch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineCanvasTest {
	@Rule
	public final InGame game = new InGame();

	@Test
	public void theBagsIconsArePaintedOnceTheyHaveLoaded() throws Exception {
		Player hero = game.enter("Hero");
		// The main menu, then "Nhân vật", as a user taps them.
		InGame.idle(2000);
		InGame.tap(290, 14);
		InGame.idle(500);
		InGame.tap(42, 48);
		ItemSlot sword = hero.getEquip(0).findByCategoryType("pequp", "hand");
		InGame.await("the bag", () -> InGame.screen("rlpg"));
		LayoutPanel places = (LayoutPanel) UiLoader.getCurrentScreen().findByName("pali");
		Widget icon = ActivityScreen.instance.getPanelAt(places, sword.getShort("index")).findByName("icon");
		// The sword's icon (it_sword.cpng, #a0a0b0) loads after the page shows; nothing is tapped.
		try {
			InGame.await("the sword's icon painted", () -> InGame.isColour(pixel(icon), 0xA0A0B0));
		} catch (AssertionError e) {
			assertEquals("the frame buffer at the sword's icon", "a0a0b0", Integer.toHexString(pixel(icon) & 0xFFFFFF));
		}
	}

	/** The frame buffer near the widget's top left corner. */
	private static int pixel(Widget widget) {
		return MIDPDevice.screenBitmap.getPixel(widget.getAbsoluteX() + 2, widget.getAbsoluteY() + 2);
	}
}
