/*
 * Receives notice when a record is changed, deleted or added.
 */
package unnamed;

public interface RecordListener {
	void onRecordChanged();
	void onRecordDeleted();
	void onRecordAdded();
}
