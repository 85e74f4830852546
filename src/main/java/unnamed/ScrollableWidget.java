/*
 * Content container of a ScrollPane that shifts its children by the pane's offsets: absolute
 * coordinates, child bounds and painting subtract the offset, and hit tests add it back. In mode 2
 * the content wraps, so a second copy is painted and hit-tested past whichever edge the offset has
 * crossed. layoutChildren copies view and content sizes from the pane's content, clamps the
 * offset, and schedules the pane on the main task worker for auto-scroll. Note that the vertical
 * flag selects the horizontal axis throughout.
 */
package unnamed;

final class ScrollableWidget extends Widget {

    private final ScrollPane scroll;

    ScrollableWidget(ScrollPane scroll, String name) {
        super(name);
        this.scroll = scroll;
    }


    @Override
    public final int getAbsoluteX() {
        return super.getAbsoluteX() - ScrollPane.getOffsetX(this.scroll);
    }


    @Override
    public final int getAbsoluteY() {
        return super.getAbsoluteY() - ScrollPane.getOffsetY(this.scroll);
    }


    @Override
    protected final void paintChildren(Graphics g) {
        // Each translate is undone after painting, so the caller's Graphics origin is unchanged.
        g.translate(-ScrollPane.getOffsetX(this.scroll), -ScrollPane.getOffsetY(this.scroll));
        super.paintChildren(g);
        g.translate(ScrollPane.getOffsetX(this.scroll), ScrollPane.getOffsetY(this.scroll));
        // In wrapping mode, paint a second copy where the content runs past an edge
        if (ScrollPane.getMode(this.scroll) == 2) {
            if (ScrollPane.isVertical(this.scroll)) {
                // A negative offset leaves a gap before the content start, filled by a copy one
                // content width to the left: content 200 and offset -30 paint the copy at -170,
                // covering x 0 to 30.
                if (ScrollPane.getOffsetX(this.scroll) < 0) {
                    g.translate(-ScrollPane.getOffsetX(this.scroll) - ScrollPane.getContentWidth(this.scroll), -ScrollPane.getOffsetY(this.scroll));
                    super.paintChildren(g);
                    g.translate(ScrollPane.getOffsetX(this.scroll) + ScrollPane.getContentWidth(this.scroll), ScrollPane.getOffsetY(this.scroll));
                } else if (ScrollPane.getOffsetX(this.scroll) > ScrollPane.getContentWidth(this.scroll) - ScrollPane.getViewWidth(this.scroll)) {
                    g.translate(-ScrollPane.getOffsetX(this.scroll) + ScrollPane.getContentWidth(this.scroll), -ScrollPane.getOffsetY(this.scroll));
                    super.paintChildren(g);
                    g.translate(ScrollPane.getOffsetX(this.scroll) - ScrollPane.getContentWidth(this.scroll), ScrollPane.getOffsetY(this.scroll));
                }
            } else if (ScrollPane.getOffsetY(this.scroll) < 0) {
                g.translate(-ScrollPane.getOffsetX(this.scroll), -ScrollPane.getOffsetY(this.scroll) - ScrollPane.getContentHeight(this.scroll));
                super.paintChildren(g);
                g.translate(ScrollPane.getOffsetX(this.scroll), ScrollPane.getOffsetY(this.scroll) + ScrollPane.getContentHeight(this.scroll));
            } else if (ScrollPane.getOffsetY(this.scroll) > ScrollPane.getContentHeight(this.scroll) - ScrollPane.getViewHeight(this.scroll)) {
                g.translate(-ScrollPane.getOffsetX(this.scroll), -ScrollPane.getOffsetY(this.scroll) + ScrollPane.getContentHeight(this.scroll));
                super.paintChildren(g);
                g.translate(ScrollPane.getOffsetX(this.scroll), ScrollPane.getOffsetY(this.scroll) - ScrollPane.getContentHeight(this.scroll));
            }
        }
    }


    @Override
    protected final void updateBounds(int x, int y, int w, int h) {
        // Child bounds are shifted by the offsets, matching the translation used when painting.
        super.updateBounds(x - ScrollPane.getOffsetX(this.scroll), y - ScrollPane.getOffsetY(this.scroll), w, h);
    }


    @Override
    public final Widget hitTest(int x0, int y0) {
        // Modes 0 and 1 make the same plain shifted pick; any mode other than 0, 1 or 2 hits
        // nothing.
        if (ScrollPane.getMode(this.scroll) != 0) {
            if (ScrollPane.getMode(this.scroll) == 1) {
                return this.pickWidget(x0 + ScrollPane.getOffsetX(this.scroll), y0 + ScrollPane.getOffsetY(this.scroll), this.x, this.y, ScrollPane.getContentWidth(this.scroll), ScrollPane.getContentHeight(this.scroll));
            } else if (ScrollPane.getMode(this.scroll) == 2) {
                if (ScrollPane.isVertical(this.scroll)) {
                    int wrappedX;
                    // This holds when x0 is less than the magnitude of a negative offset, i.e. the
                    // tap lands in the left copy: offset -30 and x0 10 give -20 + 200 = 180 in
                    // content 200, the same point the copy painted at -170 shows.
                    if (ScrollPane.getOffsetX(this.scroll) < 0 && -x0 > ScrollPane.getOffsetX(this.scroll)) {
                        wrappedX = ScrollPane.getOffsetX(this.scroll) + x0;
                        return this.pickWidget(wrappedX + ScrollPane.getContentWidth(this.scroll), y0 + ScrollPane.getOffsetY(this.scroll), this.x, this.y, ScrollPane.getContentWidth(this.scroll), ScrollPane.getContentHeight(this.scroll));
                    } else if (ScrollPane.getOffsetX(this.scroll) > 0 && x0 > ScrollPane.getContentWidth(this.scroll) - ScrollPane.getOffsetX(this.scroll) && ScrollPane.getOffsetX(this.scroll) > ScrollPane.getContentWidth(this.scroll) - ScrollPane.getViewWidth(this.scroll)) {
                        return this.pickWidget(x0 + ScrollPane.getOffsetX(this.scroll) - ScrollPane.getContentWidth(this.scroll), y0 + ScrollPane.getOffsetY(this.scroll), this.x, this.y, ScrollPane.getContentWidth(this.scroll), ScrollPane.getContentHeight(this.scroll));
                    } else {
                        // Outside the copies x0 is reduced modulo content width before adding the
                        // offset; a content width of 0 makes % throw ArithmeticException.
                        wrappedX = x0 % ScrollPane.getContentWidth(this.scroll);
                        return this.pickWidget(ScrollPane.getOffsetX(this.scroll) + wrappedX, y0 + ScrollPane.getOffsetY(this.scroll), this.x, this.y, ScrollPane.getContentWidth(this.scroll), ScrollPane.getContentHeight(this.scroll));
                    }
                } else {
                    int wrappedY;
                    if (ScrollPane.getOffsetY(this.scroll) < 0 && -y0 > ScrollPane.getOffsetY(this.scroll)) {
                        wrappedY = ScrollPane.getOffsetY(this.scroll) + y0;
                        return this.pickWidget(x0 + ScrollPane.getOffsetX(this.scroll), wrappedY + ScrollPane.getContentHeight(this.scroll), this.x, this.y, ScrollPane.getContentWidth(this.scroll), ScrollPane.getContentHeight(this.scroll));
                    } else if (ScrollPane.getOffsetY(this.scroll) > 0 && y0 > ScrollPane.getContentHeight(this.scroll) - ScrollPane.getOffsetY(this.scroll) && ScrollPane.getOffsetY(this.scroll) > ScrollPane.getContentHeight(this.scroll) - ScrollPane.getViewHeight(this.scroll)) {
                        return this.pickWidget(x0 + ScrollPane.getOffsetX(this.scroll), ScrollPane.getOffsetY(this.scroll) + y0 - ScrollPane.getContentHeight(this.scroll), this.x, this.y, ScrollPane.getContentWidth(this.scroll), ScrollPane.getContentHeight(this.scroll));
                    } else {
                        wrappedY = y0 % ScrollPane.getContentHeight(this.scroll);
                        return this.pickWidget(x0 + ScrollPane.getOffsetX(this.scroll), ScrollPane.getOffsetY(this.scroll) + wrappedY, this.x, this.y, ScrollPane.getContentWidth(this.scroll), ScrollPane.getContentHeight(this.scroll));
                    }
                }
            } else {
                return null;
            }
        } else {
            return this.pickWidget(x0 + ScrollPane.getOffsetX(this.scroll), y0 + ScrollPane.getOffsetY(this.scroll), this.x, this.y, ScrollPane.getContentWidth(this.scroll), ScrollPane.getContentHeight(this.scroll));
        }
    }


    @Override
    public final void layoutChildren() {
        super.layoutChildren();
        // View size comes from the pane's content widget; along the scroll axis the content size
        // comes from its first visible child, and keeps its old value when there is none.
        ScrollPane.setViewHeight(this.scroll, this.scroll.content.getHeight());
        ScrollPane.setViewWidth(this.scroll, this.scroll.content.getWidth());
        if (ScrollPane.isVertical(this.scroll)) {
            if (this.scroll.content.getFirstVisibleChild() != null) {
                ScrollPane.setContentWidth(this.scroll, this.scroll.content.getFirstVisibleChild().getWidth());
            }

            ScrollPane.setContentHeight(this.scroll, this.scroll.content.getHeight());
            // The drag threshold is a quarter of the view: a view of 240 gives 60.
            ScrollPane.setDragThreshold(this.scroll, ScrollPane.getViewWidth(this.scroll) / 4);
            // Only an offset beyond the end is clamped here: content 300, view 200 and offset 150
            // become 100; negative offsets are left alone.
            if (ScrollPane.getOffsetX(this.scroll) > ScrollPane.getContentWidth(this.scroll) - ScrollPane.getViewWidth(this.scroll)) {
                this.scroll.setOffsetX(ScrollPane.getContentWidth(this.scroll) - ScrollPane.getViewWidth(this.scroll));
            }
        } else {
            ScrollPane.setContentWidth(this.scroll, this.scroll.content.getWidth());
            if (this.scroll.content.getFirstVisibleChild() != null) {
                ScrollPane.setContentHeight(this.scroll, this.scroll.content.getFirstVisibleChild().getHeight());
            }
            ScrollPane.setDragThreshold(this.scroll, ScrollPane.getViewHeight(this.scroll) / 4);
            if (ScrollPane.getOffsetY(this.scroll) > ScrollPane.getContentHeight(this.scroll) - ScrollPane.getViewHeight(this.scroll)) {
                this.scroll.scrollToY(ScrollPane.getContentHeight(this.scroll) - ScrollPane.getViewHeight(this.scroll));
            }
        }

        // Auto-scroll is scheduled only when the pane is not already on the worker and its content
        // exceeds the view along the scroll axis; the direction is reset first.
        if (!TaskWorker.mainWorker.contains(this.scroll) && ScrollPane.isAutoScroll(this.scroll)) {
            if (ScrollPane.isVertical(this.scroll)) {
                if (ScrollPane.getContentWidth(this.scroll) <= ScrollPane.getViewWidth(this.scroll)) {
                    return;
                }
            } else if (ScrollPane.getContentHeight(this.scroll) <= ScrollPane.getViewHeight(this.scroll)) {
                return;
            }

            ScrollPane.resetDirection(this.scroll);
            TaskWorker.mainWorker.schedule(this.scroll, 0, 1000L);
        }
    }
}
