/*
 * Moves a TextWidget's posX one direction step per process call while visible, reversing at the
 * min and max bounds; process returns true once the label is off display.
 */
package unnamed;

final class LabelTask implements Task {
    private final TextWidget label;
    private final int minPos;
    private final int maxPos;

    LabelTask(TextWidget widget, int min, int max) {
        this.label = widget;
        this.minPos = min;
        this.maxPos = max;
    }

    @Override
    public final boolean process(int tick) {
        if (this.label.isEffectivelyVisible()) {
            // The bound check runs before the move, so posX passes a bound by one step: with max
            // 10 and step 1, posX reaches 11 before reversing.
            if (this.label.posX < this.minPos || this.label.posX > maxPos) {
                TextWidget.toggleDirection(this.label);
            }

            this.label.posX += TextWidget.getDirection(this.label);
            this.label.markDirty();
        }

        return !this.label.isOnDisplay();
    }

    @Override
    public final void finish(int ticks) {
    }

    @Override
    public final String getTaskName() {
        return new StringBuffer("LabelTask ").append(this.label.name).toString();
    }
}
