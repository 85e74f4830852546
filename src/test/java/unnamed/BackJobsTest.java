package unnamed;

import com.ea.product.InGame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Back (job 35): "!back" closes the screen on top and shows the one under it, down to the main
 * screen "risk".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackJobsTest {
	@Rule
	public final InGame game = new InGame();

	@Test
	public void backClosesTheTopScreenDownToTheMap() throws Exception {
		game.enter("Backer");
		InGame.run("go(rlif)");
		InGame.await("the role info", () -> InGame.screen("rlif"));
		InGame.run("go(setg)");
		InGame.await("the settings", () -> InGame.screen("setg"));
		InGame.run("!back");
		InGame.await("the role info again", () -> InGame.screen("rlif"));
		InGame.run("!back");
		InGame.await("the map", () -> InGame.screen("risk"));
	}
}
