package unnamed;

/**
 * The risk screen's bar that names the local player's current target (ActivityScreen.targetBar):
 * show(summary) writes the target's summary and shows the bar; show(null) hides it.
 */
public class TargetBar extends TextWidget {

    public void show(String summary) {
        if (summary != null) {
            setText(summary);
        }
        setVisible(summary != null);
    }
}
