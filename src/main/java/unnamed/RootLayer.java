/*
 * GameScreen's overlay layer: its hooks push an added widget's visitor dispatcher onto the
 * screen's handler stack and pop it when the widget is removed.
 */
package unnamed;

final class RootLayer extends Widget {
    private final GameScreen root;

    public RootLayer(GameScreen owner) {
        this.root = owner;
        this.parent = owner;
    }

    @Override
    protected final void onParentChanged(Widget widget) {
        InputDispatcher handler = widget.getVisitor();
        if (handler != null) {
            this.root.pushHandler(handler);
        }
    }


    @Override
    protected final void onRemoved(Widget widget) {
        InputDispatcher handler = widget.getVisitor();
        if (handler != null) {
            this.root.popHandler(handler);
        }
    }
}
