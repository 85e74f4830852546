/*
 * Forwards each record added, changed or deleted event to the owner's refresh, so all three events
 * trigger the same refresh.
 */
package unnamed;

final class DisplayRefresher implements RecordListener {
    private Owner display;
    
    
    DisplayRefresher(Owner display) {
        this.display = display;
    }
    
    @Override
    public final void onRecordAdded() {
        display.refresh();
    }
    
    @Override
    public final void onRecordChanged() {
        display.refresh();
    }
    
    @Override
    public final void onRecordDeleted() {
        display.refresh();
    }
}
