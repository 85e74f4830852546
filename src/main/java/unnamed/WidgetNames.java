/*
 * Tables that name markup attributes and tags, and map each tag index to a widget class. TAG_NAMES
 * and WIDGET_CLASSES are parallel, with 32 entries each, and entry n of one pairs with entry n of
 * the other. The tag indexes match the type numbers the widget constructors pass, e.g. 1 text for
 * EditBox, 2 textfield for TextFieldWidget, 3 textarea for TextReflow and 23 to 25 for the tab
 * types.
 */
package unnamed;

public interface WidgetNames 
{
	/**
	 * Fourteen attribute names in a fixed order, so each can be referred to by its position.
	 */
	static final String[] ATTRIBUTE_NAMES = 
	{
		"id", 
		"name", 
		"src", 
		"image", 
		"seled", 
		"value", 
		"text", 
		"fcusd", 
		"visible", 
		"datapd", 
		"fcuswt", 
		"amodel", 
		"action", 
		"selewt"
	};
	/**
	 * Thirty-two tag names indexed by widget type number; for example, index 25 is tabfolder, the
	 * type TabFolder passes to its superclass.
	 */
	static final String[] TAG_NAMES = 
	{
		"widget", 
		"text", 
		"textfield", 
		"textarea", 
		"button", 
		"listitem", 
		"list", 
		"popupbox", 
		"pattern", 
		"animation", 
		"desktop", 
		"screen", 
		"action", 
		"line", 
		"rect", 
		"chip", 
		"label", 
		"menu", 
		"menupopup", 
		"inline", 
		"scrollbar", 
		"menuitem", 
		"checkbox", 
		"tabitem", 
		"tabitembutton", 
		"tabfolder", 
		"scrollpane", 
		"radiobutton", 
		"radiogroup", 
		"gauge", 
		"window", 
		"dnd"
	};
	/**
	 * Built once when the interface is initialised; slot n holds the class for TAG_NAMES[n].
	 */
	static final Class[] WIDGET_CLASSES = loadWidgetClasses();

	/**
	 * Each slot checks its ClassRegistry cache field, loads the class by its registry name only
	 * while that field is null, and stores the result back, so a cached class is reused and the
	 * cache is shared with other code using ClassRegistry.
	 */
	private static Class[] loadWidgetClasses() 
	{
		Class[] classes = new Class[32];
		Class class_;
		
		// Slot 0 pairs with the widget tag; every slot below follows this same cache-or-load
		// pattern.
		if (ClassRegistry.widgetClass == null)
		{
			class_ = ClassRegistry.loadClass("cl");
			ClassRegistry.widgetClass = class_;
		}
		else
		{
			class_ = ClassRegistry.widgetClass;
		}
		classes[0] = class_;
		
		if (ClassRegistry.editBoxClass == null)
		{
			class_ = ClassRegistry.loadClass("ci");
			ClassRegistry.editBoxClass = class_;
		}
		else
		{
			class_ = ClassRegistry.editBoxClass;
		}
		// Slot 1 pairs with the text tag, the type EditBox passes.
		classes[1] = class_;
		
		if (ClassRegistry.textFieldClass == null)
		{
			class_ = ClassRegistry.loadClass("ck");
			ClassRegistry.textFieldClass = class_;
		}
		else
		{
			class_ = ClassRegistry.textFieldClass;
		}
		// Slot 2 pairs with the textfield tag, the type TextFieldWidget passes.
		classes[2] = class_;
		
		if (ClassRegistry.textReflowClass == null)
		{
			class_ = ClassRegistry.loadClass("cj");
			ClassRegistry.textReflowClass = class_;
		}
		else
		{
			class_ = ClassRegistry.textReflowClass;
		}
		// Slot 3 pairs with the textarea tag, the type TextReflow passes.
		classes[3] = class_;
		
		if (ClassRegistry.labelBoxClass == null)
		{
			class_ = ClassRegistry.loadClass("bf");
			ClassRegistry.labelBoxClass = class_;
		}
		else
		{
			class_ = ClassRegistry.labelBoxClass;
		}
		classes[4] = class_;
		
		if (ClassRegistry.focusableItemClass == null)
		{
			class_ = ClassRegistry.loadClass("bq");
			ClassRegistry.focusableItemClass = class_;
		}
		else
		{
			class_ = ClassRegistry.focusableItemClass;
		}
		classes[5] = class_;
		
		if (ClassRegistry.layoutPanelClass == null)
		{
			class_ = ClassRegistry.loadClass("bp");
			ClassRegistry.layoutPanelClass = class_;
		}
		else
		{
			class_ = ClassRegistry.layoutPanelClass;
		}
		classes[6] = class_;
		
		if (ClassRegistry.popupBoxClass == null)
		{
			class_ = ClassRegistry.loadClass("bv");
			ClassRegistry.popupBoxClass = class_;
		}
		else
		{
			class_ = ClassRegistry.popupBoxClass;
		}
		classes[7] = class_;
		
		if (ClassRegistry.bitmapLabelClass == null)
		{
			class_ = ClassRegistry.loadClass("bu");
			ClassRegistry.bitmapLabelClass = class_;
		}
		else
		{
			class_ = ClassRegistry.bitmapLabelClass;
		}
		classes[8] = class_;
		
		if (ClassRegistry.contentBoxClass == null)
		{
			class_ = ClassRegistry.loadClass("be");
			ClassRegistry.contentBoxClass = class_;
		}
		else
		{
			class_ = ClassRegistry.contentBoxClass;
		}
		classes[9] = class_;
		
		if (ClassRegistry.pageStackClass == null)
		{
			class_ = ClassRegistry.loadClass("bi");
			ClassRegistry.pageStackClass = class_;
		}
		else
		{
			class_ = ClassRegistry.pageStackClass;
		}
		classes[10] = class_;
		
		if (ClassRegistry.menuClass == null)
		{
			class_ = ClassRegistry.loadClass("by");
			ClassRegistry.menuClass = class_;
		}
		else
		{
			class_ = ClassRegistry.menuClass;
		}
		classes[11] = class_;
		
		if (ClassRegistry.actionWidgetClass == null)
		{
			class_ = ClassRegistry.loadClass("bd");
			ClassRegistry.actionWidgetClass = class_;
		}
		else
		{
			class_ = ClassRegistry.actionWidgetClass;
		}
		classes[12] = class_;
		
		if (ClassRegistry.frameBorderClass == null)
		{
			class_ = ClassRegistry.loadClass("ce");
			ClassRegistry.frameBorderClass = class_;
		}
		else
		{
			class_ = ClassRegistry.frameBorderClass;
		}
		// Slot 13 pairs with the line tag and takes the frame-border cache field.
		classes[13] = class_;
		
		if (ClassRegistry.frameBorderClass == null)
		{
			class_ = ClassRegistry.loadClass("ce");
			ClassRegistry.frameBorderClass = class_;
		}
		else
		{
			class_ = ClassRegistry.frameBorderClass;
		}
		// Slot 14, the rect tag, reads the same frame-border field as slot 13, so both tags map to
		// one class.
		classes[14] = class_;
		
		if (ClassRegistry.spriteBoxClass == null)
		{
			class_ = ClassRegistry.loadClass("bh");
			ClassRegistry.spriteBoxClass = class_;
		}
		else
		{
			class_ = ClassRegistry.spriteBoxClass;
		}
		classes[15] = class_;
		
		if (ClassRegistry.textWidgetClass == null)
		{
			class_ = ClassRegistry.loadClass("bo");
			ClassRegistry.textWidgetClass = class_;
		}
		else
		{
			class_ = ClassRegistry.textWidgetClass;
		}
		classes[16] = class_;
		
		if (ClassRegistry.panelClass == null)
		{
			class_ = ClassRegistry.loadClass("br");
			ClassRegistry.panelClass = class_;
		}
		else
		{
			class_ = ClassRegistry.panelClass;
		}
		classes[17] = class_;
		
		if (ClassRegistry.panelContentClass == null)
		{
			class_ = ClassRegistry.loadClass("bs");
			ClassRegistry.panelContentClass = class_;
		}
		else
		{
			class_ = ClassRegistry.panelContentClass;
		}
		classes[18] = class_;
		
		if (ClassRegistry.chainEffectClass == null)
		{
			class_ = ClassRegistry.loadClass("bn");
			ClassRegistry.chainEffectClass = class_;
		}
		else
		{
			class_ = ClassRegistry.chainEffectClass;
		}
		classes[19] = class_;
		
		if (ClassRegistry.scrollBarClass == null)
		{
			class_ = ClassRegistry.loadClass("cb");
			ClassRegistry.scrollBarClass = class_;
		}
		else
		{
			class_ = ClassRegistry.scrollBarClass;
		}
		classes[20] = class_;
		
		if (ClassRegistry.screenClass == null)
		{
			class_ = ClassRegistry.loadClass("bt");
			ClassRegistry.screenClass = class_;
		}
		else
		{
			class_ = ClassRegistry.screenClass;
		}
		classes[21] = class_;
		
		if (ClassRegistry.plainBoxClass == null)
		{
			class_ = ClassRegistry.loadClass("bg");
			ClassRegistry.plainBoxClass = class_;
		}
		else
		{
			class_ = ClassRegistry.plainBoxClass;
		}
		classes[22] = class_;
		
		if (ClassRegistry.tabItemClass == null)
		{
			class_ = ClassRegistry.loadClass("cg");
			ClassRegistry.tabItemClass = class_;
		}
		else
		{
			class_ = ClassRegistry.tabItemClass;
		}
		// Slot 23 pairs with the tabitem tag, the type TabItem passes.
		classes[23] = class_;
		
		if (ClassRegistry.tabCloseButtonClass == null)
		{
			class_ = ClassRegistry.loadClass("ch");
			ClassRegistry.tabCloseButtonClass = class_;
		}
		else
		{
			class_ = ClassRegistry.tabCloseButtonClass;
		}
		// Slot 24 pairs with the tabitembutton tag, the type TabCloseButton passes.
		classes[24] = class_;
		
		if (ClassRegistry.tabFolderClass == null)
		{
			class_ = ClassRegistry.loadClass("cf");
			ClassRegistry.tabFolderClass = class_;
		}
		else
		{
			class_ = ClassRegistry.tabFolderClass;
		}
		// Slot 25 pairs with the tabfolder tag, the type TabFolder passes.
		classes[25] = class_;
		
		if (ClassRegistry.scrollPaneClass == null)
		{
			class_ = ClassRegistry.loadClass("cc");
			ClassRegistry.scrollPaneClass = class_;
		}
		else
		{
			class_ = ClassRegistry.scrollPaneClass;
		}
		classes[26] = class_;
		
		if (ClassRegistry.toggleClass == null)
		{
			class_ = ClassRegistry.loadClass("bw");
			ClassRegistry.toggleClass = class_;
		}
		else
		{
			class_ = ClassRegistry.toggleClass;
		}
		classes[27] = class_;
		
		if (ClassRegistry.toggleGroupClass == null)
		{
			class_ = ClassRegistry.loadClass("bx");
			ClassRegistry.toggleGroupClass = class_;
		}
		else
		{
			class_ = ClassRegistry.toggleGroupClass;
		}
		classes[28] = class_;
		
		if (ClassRegistry.sliderBoxClass == null)
		{
			class_ = ClassRegistry.loadClass("bm");
			ClassRegistry.sliderBoxClass = class_;
		}
		else
		{
			class_ = ClassRegistry.sliderBoxClass;
		}
		classes[29] = class_;
		
		if (ClassRegistry.gameScreenClass == null)
		{
			class_ = ClassRegistry.loadClass("cn");
			ClassRegistry.gameScreenClass = class_;
		}
		else
		{
			class_ = ClassRegistry.gameScreenClass;
		}
		classes[30] = class_;
		
		if (ClassRegistry.buttonBoxClass == null)
		{
			class_ = ClassRegistry.loadClass("bl");
			ClassRegistry.buttonBoxClass = class_;
		}
		else
		{
			class_ = ClassRegistry.buttonBoxClass;
		}
		// Slot 31, the last, pairs with the dnd tag.
		classes[31] = class_;
		
		// Every index from 0 to 31 is assigned above, matching the length of TAG_NAMES.
		return classes;
   }
}
