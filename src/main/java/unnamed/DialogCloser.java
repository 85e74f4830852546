package unnamed;

final class DialogCloser extends Widget {

    private final TabFolder dialog;

    DialogCloser(TabFolder dialog, String name) {
        super(name);
        this.dialog = dialog;
    }

    @Override
    protected final void onRemoved(Widget widget) {
        // Removing the selected item makes the dialog move its selection to an adjacent item.
        if (widget == TabFolder.getSelectedItem(this.dialog)) {
            this.dialog.selectAdjacent(true, true);
        }
    }
}
