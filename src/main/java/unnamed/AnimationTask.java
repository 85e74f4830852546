/*
 * Advances a ContentBox's content one frame per process call while the box is visible and has
 * content, marking it dirty; process returns true once the box is off display, and finish clears
 * its renderer.
 */
package unnamed;

final class AnimationTask implements Task {
    private final ContentBox box;

    AnimationTask(ContentBox box) {
        this.box = box;
    }

    @Override
    public final boolean process(int tick) {
        if (this.box.isEffectivelyVisible() && ContentBox.getContentOf(this.box) != null) {
            ContentBox.getContentOf(this.box).nextFrame();
            this.box.markDirty();
        }

        return !this.box.isOnDisplay();
    }

    @Override
    public final void finish(int tick) {
        ContentBox.clearRenderer(this.box);
    }

    @Override
    public final String getTaskName() {
        return new StringBuffer("AnimationTask ").append(ContentBox.getContentOf(this.box).id).toString();
    }
}
