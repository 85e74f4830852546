package unnamed;

final class DialogCloser extends Widget {

    private final TabFolder dialog;

    DialogCloser(TabFolder dialog, String name) {
        super(name);
        this.dialog = dialog;
    }

    @Override
    public final Widget hitTest(int px, int py) {
        // Only the shown page takes a tap; elsewhere the tap goes on to the folder's buttons.
        Widget hit = super.hitTest(px, py);
        return hit != this ? hit : null;
    }

    @Override
    protected final void onRemoved(Widget widget) {
        // Removing the selected item makes the dialog move its selection to an adjacent item.
        if (widget == TabFolder.getSelectedItem(this.dialog)) {
            this.dialog.selectAdjacent(true, true);
        }
    }
}
