/*
 * Maps a short tag to a class in the unnamed package through the NAMES table and loads it by
 * reflection. The static Class fields are package-visible slots, one named for each row of the
 * table.
 */
package unnamed;

/**
 * Cache of the widget classes that WidgetNames builds by type id. The classes are asked for by
 * their old short tags, which loadClass maps to the current class names.
 */
final class ClassRegistry {
    static Class widgetClass;
    static Class editBoxClass;
    static Class textFieldClass;
    static Class textReflowClass;
    static Class labelBoxClass;
    static Class focusableItemClass;
    static Class layoutPanelClass;
    static Class popupBoxClass;
    static Class bitmapLabelClass;
    static Class contentBoxClass;
    static Class pageStackClass;
    static Class menuClass;
    static Class actionWidgetClass;
    static Class frameBorderClass;
    static Class spriteBoxClass;
    static Class textWidgetClass;
    static Class panelClass;
    static Class panelContentClass;
    static Class chainEffectClass;
    static Class scrollBarClass;
    static Class screenClass;
    static Class plainBoxClass;
    static Class tabItemClass;
    static Class tabCloseButtonClass;
    static Class tabFolderClass;
    static Class scrollPaneClass;
    static Class toggleClass;
    static Class toggleGroupClass;
    static Class sliderBoxClass;
    static Class gameScreenClass;
    static Class buttonBoxClass;

    /** Old tag and current class name, in type id order. */
    private static final String[][] NAMES = {
        {"cl", "Widget"}, {"ci", "EditBox"}, {"ck", "TextFieldWidget"}, {"cj", "TextReflow"},
        {"bf", "LabelBox"}, {"bq", "FocusableItem"}, {"bp", "LayoutPanel"}, {"bv", "PopupBox"},
        {"bu", "BitmapLabel"}, {"be", "ContentBox"}, {"bi", "PageStack"}, {"by", "Menu2"},
        {"bd", "ActionWidget"}, {"ce", "FrameBorder"}, {"bh", "SpriteBox"}, {"bo", "TextWidget"},
        {"br", "Panel"}, {"bs", "PanelContent"}, {"bn", "ChainEffect"}, {"cb", "ScrollBar"},
        {"bt", "Screen"}, {"bg", "PlainBox"}, {"cg", "TabItem"}, {"ch", "TabCloseButton"},
        {"cf", "TabFolder"}, {"cc", "ScrollPane"}, {"bw", "Toggle"}, {"bx", "ToggleGroup"},
        {"bm", "SliderBox"}, {"cn", "GameScreen"}, {"bl", "ButtonBox"}
    };

    /**
     * Private constructor: only static members are used.
     */
    private ClassRegistry() {
    }

    /**
     * Linear search of NAMES in which the first row whose tag matches wins, so "bf" loads
     * unnamed.LabelBox. A tag with no row is used unchanged as the class name, so
     * loadClass("Widget") also loads unnamed.Widget.
     */
    static Class loadClass(String tag) {
        String name = tag;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i][0].equals(tag)) {
                name = NAMES[i][1];
                break;
            }
        }
        try {
            // Class.forName needs the fully qualified name, hence the package prefix.
            return Class.forName("unnamed." + name);
        }
        catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException is rethrown as an Error carrying the same
            // message, so loadClass needs no throws clause and callers get an unchecked failure.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
