/*
 * Dispatcher for a PopupBox menu that reports every event handled; for unhandled types 10 and 12,
 * only keys 16, 32 and 64 fire the matching soft-key panel, if there is one.
 */
package unnamed;

final class MenuKeyHandler extends InputDispatcher {

    private final PopupBox group;

    MenuKeyHandler(PopupBox group, Widget owner) {
        super(owner, true);
        this.group = group;
    }

    @Override
    public final boolean handleEvent(byte type, int key) {
        if (!super.handleEvent(type, key)) {
            switch (type) {
                case 10:
                case 12:
                    if (key != 32 && key != 64 && key != 16) return true;
                    Panel panel = this.group.getSoftKey(key);
                    if (panel != null) panel.fireAction();
            }
        }

        return true;
    }
}
