/*
 * Dispatcher for a PanelContent's children: under event types 10 and 12, keys 4 and 256 call
 * activateOwner and key 8 selects the nearest Panel, firing it if active; other events go to the
 * base dispatcher, then to handleKeyEvent. An unhandled pointer action 21 also calls
 * activateOwner.
 */
package unnamed;

final class TextInputHandler extends InputDispatcher {
    private final PanelContent content;

    TextInputHandler(PanelContent owner, Widget widget) {
        super(widget, true);
        this.content = owner;
    }

    private void activateOwner() {
        PanelContent panel = (PanelContent) this.owner;
        // When content's getOwner2 exists and its parent is not a PanelContent, releaseAll runs on
        // that widget; otherwise the owner panel's children are released.
        if (this.content.getOwner2() != null && !(this.content.getOwner2().parent instanceof PanelContent)) {
            this.content.getOwner2().releaseAll();
        } else {
            panel.releaseChildren();
        }
    }

    @Override
    public final boolean handleEvent(byte type, int key) {
        Widget widget;
        switch (type) {
            case 10:
            case 12:
                switch (key) {
                    case 4:
                    case 256:
                        this.activateOwner();
                        return true;
                    case 8:
                        // Searches forward from the current widget to the first Panel, selecting
                        // it and pressing it (fireAction) if it is active.
                        for (widget = this.current; widget != null; widget = widget.nextSibling) {
                            if (widget instanceof Panel) {
                                this.setCurrent(widget);
                                if (((Panel) widget).isActive()) {
                                    ((Panel) widget).fireAction();
                                }
                                break;
                            }
                        }

                        // The backward search starts from current after any setCurrent above, so
                        // it still finds a Panel when none lies at or after the starting widget.
                        for (widget = this.current; widget != null; widget = widget.prevSibling) {
                            if (widget instanceof Panel) {
                                this.setCurrent(widget);
                                if (((Panel) widget).isActive()) {
                                    ((Panel) widget).fireAction();
                                }
                                break;
                            }
                        }

                        return true;
                    default:
                        return super.handleEvent(type, key) ? true : InputDispatcher.handleKeyEvent(type, key);
                }
            default:
                return super.handleEvent(type, key) ? true : InputDispatcher.handleKeyEvent(type, key);
        }
    }


    @Override
    public final boolean handlePointer(byte action, int x, int y) {
        boolean handled = super.handlePointer(action, x, y);
        // An unhandled action 21 calls activateOwner and is then reported handled.
        if (action == 21 && !handled) {
            this.activateOwner();
            handled = true;
        }
        return handled;
    }
}
