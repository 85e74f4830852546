/*
 * Receives parse callbacks for a small HTML-like markup and builds child widgets of a TextReflow
 * host from them. Text waits in pendingText until the next tag opens or closes, then is appended
 * with a style bitmask derived from counters of open b, i and u tags. img and anmt tags become
 * inline image and animation widgets, and a closing a tag becomes a LabelBox link. Inline widgets
 * are placed by advancing the host's line width and flushing to a new line when it overflows.
 */
package unnamed;

import java.util.Hashtable;

final class HtmlTagHandler implements HtmlTagListener {
    private final TextReflow host;
    /**
     * Depth counters rather than flags keep nesting right: in "<b><b>x</b>y</b>" the counter is
     * still 1 after the inner close, so y stays bold.
     */
    private short boldDepth;
    private short italicDepth;
    private short underlineDepth;
    /**
     * Holds only the latest text callback; two text events with no tag between them keep only the
     * second.
     */
    private String pendingText;
    private String linkTarget;
    /**
     * Set from the ct attribute of a or sp; passed along with flushed text and, at a closing a
     * tag, used as the name of a LabelBox to copy as the link's template.
     */
    private String tooltipText;

    HtmlTagHandler(TextReflow host) {
        this.host = host;
        this.boldDepth = 0;
        this.italicDepth = 0;
        this.underlineDepth = 0;
        this.pendingText = null;
        this.linkTarget = null;
        this.tooltipText = null;
    }

    private void flushPendingText() {
        if (this.pendingText != null) {
            // Style bits are bold 1, italic 2 and underline 4; text inside "<b><u>" gets 1 | 4 =
            // 5.
            int style = 0;
            if (this.boldDepth != 0) {
                style = 1;
            }
            if (this.italicDepth != 0) {
                style |= 2;
            }
            if (this.underlineDepth != 0) {
                style |= 4;
            }
            TextReflow.appendWords(this.host, this.pendingText, style, this.tooltipText);
            this.pendingText = null;
        }
    }

    @Override
    public final void onLineBreak() {
        // A line break only adds an empty widget in preformatted mode; otherwise it is ignored.
        if (TextReflow.isPreformatted(this.host)) {
            this.host.addChild(new ActionWidget());
        }
    }

    @Override
    public final void onText(String text) {
        this.pendingText = text;
    }

    @Override
    public final void onTagOpen(String tag, Hashtable present) {
        // Flushing before the counters change keeps preceding text in the old style: in "x<b>y", x
        // is appended plain.
        this.flushPendingText();
        if ("b".equals(tag)) {
            ++this.boldDepth;
        } else if ("i".equals(tag)) {
            ++this.italicDepth;
        } else if ("u".equals(tag)) {
            ++this.underlineDepth;
        } else if ("a".equals(tag)) {
            Object href = present.get("href");
            if (href != null) {
                // href and ct only overwrite when present, so otherwise values from an earlier tag
                // remain.
                this.linkTarget = (String) href;
            }

            Object tip = present.get("ct");
            if (tip != null) {
                this.tooltipText = (String) tip;
            }
        } else {
            Object word;
            if ("img".equals(tag)) {
                word = present.get("src");
                if (word != null) {
                    SpriteBox image = new SpriteBox();
                    image.setImageName((String) word);
                    // Elements 2 and 3 of computeBounds are used as width and height.
                    int[] sizes = image.computeBounds();
                    image.setSize(sizes[2], sizes[3]);
                    // Width is advanced before the overflow check; e.g. current width 80, image 30
                    // and max 100 gives 110 > 100, so the line is flushed and the image width is
                    // advanced again on the new line.
                    TextReflow.advanceWidth(this.host, image.getWidth());
                    if (TextReflow.getCurrentWidth(this.host) > TextReflow.getMaxWidth(this.host)) {
                        TextReflow.flushLine(this.host);
                        TextReflow.advanceWidth(this.host, image.getWidth());
                    }

                    image.setPosition(TextReflow.getLineX(this.host), TextReflow.getLineY(this.host));
                    this.host.addChild(image);
                }
            } else {
                if ("anmt".equals(tag)) {
                    word = present.get("src");
                    if (word != null) {
                        ContentBox animation = new ContentBox().setContentName((String) word);
                        int[] sizes = animation.computeBounds();
                        animation.setSize(sizes[2], sizes[3]);
                        TextReflow.advanceWidth(this.host, animation.getWidth());
                        if (TextReflow.getCurrentWidth(this.host) > TextReflow.getMaxWidth(this.host)) {
                            TextReflow.flushLine(this.host);
                            TextReflow.advanceWidth(this.host, animation.getWidth());
                        }

                        animation.setPosition(TextReflow.getLineX(this.host), TextReflow.getLineY(this.host));
                        this.host.addChild(animation);
                    }
                    return;
                }

                // A span only changes tooltipText when it carries ct; its closing tag clears
                // tooltipText.
                if ("sp".equals(tag) &&
                        (word = present.get("ct")) != null) {
                    this.tooltipText = (String) word;
                }
            }
        }

    }

    @Override
    public final void onBlockEnd() {
        if (TextReflow.isPreformatted(this.host)) {
            // In preformatted mode a block end flushes the line, then adds a zero-size spacer at
            // the new line position.
            TextReflow.flushLine(this.host);
            Widget spacer = new ActionWidget();
            spacer.setBounds(TextReflow.getLineX(this.host), TextReflow.getLineY(this.host), 0, 0);
            this.host.addChild(spacer);
        }
    }

    @Override
    public final void onTagClose(String type) {
        Object link;
        if ("a".equals(type)) {
            resolve: {
                // A LabelBox found under the tooltipText name is copied as the link template;
                // otherwise a new LabelBox gets a fresh segment from the host.
                if (this.tooltipText != null) {
                    link = (LabelBox) UiLoader.getWidgetByName(this.tooltipText);
                    if (link != null) {
                        link = ((LabelBox) link).copyTo((Widget) null);
                        break resolve;
                    }
                }
                link = null;
            }

            if (link == null) {
                link = new LabelBox();
                ((Widget) link).addChild(TextReflow.newSegment(this.host));
            }

            ((LabelBox) link).setLabel(this.pendingText);
            if (this.linkTarget != null) {
                ((LabelBox) link).setActionName(this.linkTarget);
                // Clearing linkTarget, and below pendingText and tooltipText, keeps them from
                // carrying over into the next link.
                this.linkTarget = null;
            }

            int[] sizes = ((Widget) link).computeBounds();
            ((Widget) link).setSize(sizes[2], sizes[3]);
            TextReflow.advanceWidth(this.host, ((Widget) link).getWidth());
            if (TextReflow.getCurrentWidth(this.host) > TextReflow.getMaxWidth(this.host)) {
                TextReflow.flushLine(this.host);
                TextReflow.advanceWidth(this.host, ((Widget) link).getWidth());
            }

            ((Widget) link).setPosition(TextReflow.getLineX(this.host), TextReflow.getLineY(this.host));
            this.host.addChild((Widget) link);
            this.pendingText = null;
            this.tooltipText = null;
        } else {
            // Flushing first gives text inside the tag its style before the counter drops: in
            // "<b>x</b>", x is appended bold.
            this.flushPendingText();
            if ("br".equals(type)) {
                TextReflow.flushLine(this.host);
            } else if ("b".equals(type)) {
                // An unmatched close makes the counter negative, which flushPendingText still
                // treats as nonzero.
                --this.boldDepth;
            } else if ("i".equals(type)) {
                --this.italicDepth;
            } else if ("u".equals(type)) {
                --this.underlineDepth;
            } else if ("sp".equals(type)) {
                this.tooltipText = null;
            }

        }
    }
}
