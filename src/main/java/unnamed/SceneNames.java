/*
 * Lists the short screen names, including "batl" for battle.
 */
package unnamed;

public interface SceneNames {
	public static final String[] sceneNames = {
		"splg", "cmcc1", "cmcc2", "spct", "rsld", "main", "rllt", "risk", "batl", "load"
	};
}
