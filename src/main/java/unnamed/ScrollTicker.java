/*
 * Scroll bar that, on scroll, scales the pane's scrollable range (content minus view) by its
 * offset with FixedPoint.multiply, setting the horizontal offset for vertical panes and the
 * vertical offset otherwise.
 */
package unnamed;

final class ScrollTicker extends ScrollBar {

    private final ScrollPane scroll;

    ScrollTicker(ScrollPane scroll) {
        this.scroll = scroll;
    }

    @Override
    protected final void onScroll() {
        if (ScrollPane.isVertical(this.scroll)) {
            this.scroll.setOffsetX(FixedPoint.multiply(this.getOffset(), ScrollPane.getContentWidth(this.scroll) - ScrollPane.getViewWidth(this.scroll)));
        } else {
            this.scroll.scrollToY(FixedPoint.multiply(this.getOffset(), ScrollPane.getContentHeight(this.scroll) - ScrollPane.getViewHeight(this.scroll)));
        }

    }
}
