/*
 * Dispatcher that hands events the base InputDispatcher leaves unhandled to the shared static
 * handleKeyEvent.
 */
package unnamed;

final class DefaultKeyHandler extends InputDispatcher {
    DefaultKeyHandler(Widget owner) {
        super(owner, false);
    }

    @Override
    public final boolean handleEvent(byte type, int key) {
        return super.handleEvent(type, key) ? true : InputDispatcher.handleKeyEvent(type, key);
    }
}
