/*
 * GameScreen's base dispatcher: pointer events go first to the screen's top listener when that is
 * a different dispatcher, then to the inherited handling, then to the screen itself.
 */
package unnamed;

final class RootInputHandler extends InputDispatcher {
    private final GameScreen root;

    RootInputHandler(GameScreen owner, Widget widget) {
        super(widget, false);
        this.root = owner;
    }

    @Override
    public final boolean handlePointer(byte action, int x, int y) {
        boolean handled = true;
        InputDispatcher handler = this.root.getListener();
        if (handler != this && handler.handlePointer(action, x, y)) {
            return true;
        } else {
            boolean parent = super.handlePointer(action, x, y);
            boolean current;
            // The screen also gets action 20 when the inherited handling took it; the result is
            // false only when neither handled the event.
            if (action == 20 || !parent) {
                current = this.root.handlePointer(action, x, y);
                if (!parent && !current) {
                    handled = false;
                }
            }

            return handled;
        }
    }
}
