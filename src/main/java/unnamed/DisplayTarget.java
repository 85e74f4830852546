package unnamed;

/**
 * Key names of the device. keyNames[0..8] are the game actions UP, DOWN, LEFT, RIGHT, SELECT (fire)
 * and GAME_A..GAME_D, [9] and [10] the two soft keys; the device files configure each as
 * key.NAME.
 */
public interface DisplayTarget {
	String[] keyNames = { "UP", "DOWN", "LEFT", "RIGHT", "SELECT", "GAME_A", "GAME_B", "GAME_C", "GAME_D", "SOFT1", "SOFT2" };

	String[] extendedKeyNames = { "CLEAR" };
}
