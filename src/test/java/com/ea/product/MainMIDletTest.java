package com.ea.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.android.eadroid.core.AppManager;
import com.ea.product.tlol.EaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Menu2;
import unnamed.SceneNames;
import unnamed.ScreenManager;
import unnamed.UiLoader;

/**
 * The product's activity starts the MIDlet named in the manifest, and the MIDlet's own start
 * brings the UI up and shows the first scene ("splg", a one-page layout in the test resources).
 */
@RunWith(RobolectricTestRunner.class)
public class MainMIDletTest {

	@Test
	public void launchStartsTheGameOnItsFirstScene() {
		Robolectric.buildActivity(EaActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(MainMIDlet.getInstance());
		assertSame(MainMIDlet.getInstance(), AppManager.getInstance().getApp().model);
		assertSame(UiLoader.getCanvas(), ScreenManager.getCurrent());
		Menu2 scene = UiLoader.getCurrentScreen();
		assertNotNull(scene);
		assertEquals(SceneNames.sceneNames[0], scene.name);
	}
}
