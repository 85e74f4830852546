/*
 * A menu screen read from a binary stream. Its pages live in a separate MenuItemList, and it
 * routes keys to its soft keys. readState builds the children and keeps the left, right and center
 * soft keys by id. updateSoftKeys swaps the left and right templates for SELECT/CANCEL keys,
 * created on first need, when a key with content opens, and refreshSoftKeys swaps them back. Focus
 * is a stack of input dispatchers pushed and popped as pages come and go, with defaultFocus used
 * when the stack is empty.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

public class Menu2
  extends Widget
{
  /**
   * Copies of stream children made in readState. They are shown while no key's content is open.
   */
  private SoftKey leftTemplate;
  private SoftKey rightTemplate;
  private Panel centerSoftKey;
  /**
   * Copies of the templates relabelled SELECT and CANCEL. They are shown in place of the templates
   * while a key's content is open.
   */
  private SoftKey leftSoftKey;
  private SoftKey rightSoftKey;
  public boolean autoClose = true;
  /**
   * Read as a signed byte in readState. While it is -1, pushFocus and layoutChildren reset
   * dispatchers that have no usable current item.
   */
  private int menuId = -1;
  /**
   * Filled by unlinkChild under both an Integer of the item's id and its name. getItem accepts
   * either key.
   */
  private final Hashtable itemsByKey = new Hashtable();
  protected boolean active = true;
  /**
   * Its parent field is set to this menu directly, so the menu forwards painting, layout, bounds
   * and name lookup to it explicitly.
   */
  protected final MenuItemList itemList = new MenuItemList(this);
  /**
   * The top of the stack is the active dispatcher (see getListener).
   */
  private final Stack focusStack = new Stack();
  private final InputDispatcher defaultFocus = new DefaultKeyHandler(this);
  
  public Menu2()
  {
    this((byte) 0);
  }
  
  private Menu2(byte b) {}
  
  static SoftKey getLeftSoftKey(Menu2 menu)
  {
    return menu.leftSoftKey;
  }
  
  static SoftKey getLeftTemplate(Menu2 menu)
  {
    return menu.leftTemplate;
  }
  
  public final Widget findItemAt(int x, int y)
  {
    // Converts the point into item-list coordinates by subtracting every ancestor's offset,
    // starting at the list's parent. For example, (50, 40) with the menu at (10, 20) and no
    // further ancestors becomes (40, 20).
    for (Widget current = itemList.parent; current != null; current = current.parent)
    {
      x -= current.x;
      y -= current.y;
    }
    Widget item = itemList.hitTest(x, y);
    if (item != null) {
      item = item.findByType(30);
    }
    return item;
  }
  
  public final Widget getItem(Object key)
  {
    return (Widget)itemsByKey.get(key);
  }
  
  public final void removeItemsOfType(int widgetType)
  {
    Widget current = itemList.getFirstChild();
    while (current != null) {
      if (widgetType == current.type)
      {
        // The sibling is saved before detach so the walk can continue from it after the current
        // widget leaves the list.
        Widget next = current.nextSibling;
        current.detach();
        current = next;
      }
      else
      {
        current = current.nextSibling;
      }
    }
  }
  
  public final void setBounds(int x, int y, int width, int height)
  {
    // The item list fills the menu at (0, 0) in the menu's own coordinates.
    itemList.setBounds(0, 0, width, height);
    super.setBounds(x, y, width, height);
  }
  
  public final void pushFocus(InputDispatcher listener)
  {
    if (listener != null)
    {
      // Moving an already stacked listener to the top keeps each listener in the stack at most
      // once.
      if (focusStack.contains(listener)) {
        focusStack.removeElement(listener);
      }
      focusStack.push(listener);
      if ((menuId == -1) && (listener.getCurrent() == null)) {
        listener.reset();
      }
    }
  }
  
  public final void showIn(ChainEffect chain, ValueNode value)
  {
    chain.linkChain(this);
    if (value != null) {
      value.addChild(chain, true);
    }
  }
  
  protected final void paintChildren(Graphics g)
  {
    super.paintChildren(g);
    itemList.paint(g);
  }
  
  public final void applyBinding(boolean binding)
  {
    autoClose = binding;
  }
  
  public final boolean handlePointer(byte eventType, int x, int y)
  {
    return false;
  }
  
  /**
   * Called from SoftKey.fireAction. With bindLeft set, it restores the templates: when checkActive
   * is set, only if there is no display listener, or if the listener handles event 10 with 16 and
   * its current item is not a Panel; when checkActive is clear, after Panel.reloadResources. With
   * bindLeft clear, it returns false so the caller runs the key's own action.
   */
  protected final boolean updateSoftKeys(Panel key, boolean bindLeft, boolean checkActive)
  {
    boolean handled = true;
    if (bindLeft)
    {
      boolean force;
      if (checkActive)
      {
        InputDispatcher listener = getDisplay().getListener();
        if (listener != null) {
          force = (listener.handleEvent((byte)10, 16)) && (!(listener.getCurrent() instanceof Panel));
        } else {
          force = true;
        }
      }
      else
      {
        force = true;
        Panel.reloadResources();
      }
      if (force) {
        refreshSoftKeys();
      }
    }
    else
    {
      // a key with content swaps the template soft keys for select/cancel keys
      if (key.content != null)
      {
        if (leftTemplate != null) {
          SoftKey.setShown(leftTemplate, false);
        }
        if (rightTemplate != null) {
          SoftKey.setShown(rightTemplate, false);
        }
        if ((leftSoftKey == null) && (leftTemplate != null))
        {
          leftSoftKey = new SoftKey(this, "screenfirstmenu", true);
          // copyTo fills the new key from the template and returns that same key. The label is
          // then replaced by the translated text.
          leftSoftKey = ((SoftKey)leftTemplate.copyTo(leftSoftKey));
          leftSoftKey.setLabel(UiLoader.translate("SELECT"));
          addChild(leftSoftKey);
        }
        if (leftSoftKey != null) {
          SoftKey.setShown(leftSoftKey, true);
        }
        if ((rightSoftKey == null) && (rightTemplate != null))
        {
          rightSoftKey = new SoftKey(this, "screensecondmenu", true);
          rightSoftKey = ((SoftKey)rightTemplate.copyTo(rightSoftKey));
          rightSoftKey.setLabel(UiLoader.translate("CANCEL"));
          addChild(rightSoftKey);
        }
        if (rightSoftKey != null) {
          SoftKey.setShown(rightSoftKey, true);
        }
      }
      handled = false;
    }
    return handled;
  }
  
  public final Widget findByName(String id)
  {
    // The menu's own children are searched first, then the pages.
    Widget item = super.findByName(id);
    if (item != null) {
      return item;
    }
    return itemList.findByName(id);
  }
  
  public final void popFocus(InputDispatcher listener)
  {
    focusStack.removeElement(listener);
  }
  
  /**
   * Stream layout: a signed menuId byte, three unsigned soft-key ids, the menu id, an optional UTF
   * name and an unsigned child count, then each child's type byte and state. A left or right match
   * is copied into a new SoftKey that takes over the child's content, and only the copy is added.
   * The center match is added as is.
   */
  public final void readState(DataInputStream input)
    throws IOException
  {
    menuId = input.readByte();
    int softId1 = input.readUnsignedByte();
    int softId2 = input.readUnsignedByte();
    int softId3 = input.readUnsignedByte();
    id = input.readUnsignedByte();
    if (input.readBoolean()) {
      name = input.readUTF();
    }
    int itemCount = input.readUnsignedByte();
    for (int i = 0; i < itemCount; i++)
    {
      Widget child = UiLoader.createWidget(input.readUnsignedByte());
      child.readState(input);
      // Ids are tested in order, so if two soft-key ids are equal only the first matching branch
      // runs.
      if (softId1 == child.id)
      {
        leftTemplate = new SoftKey(this, "screenfirstmenu", false);
        leftTemplate = ((SoftKey)child.copyTo(leftTemplate));
        leftTemplate.setContent(((Panel)child).content);
        addChild(leftTemplate);
      }
      else if (softId2 == child.id)
      {
        rightTemplate = new SoftKey(this, "screensecondmenu", false);
        rightTemplate = ((SoftKey)child.copyTo(rightTemplate));
        rightTemplate.setContent(((Panel)child).content);
        addChild(rightTemplate);
      }
      else if (softId3 == child.id)
      {
        centerSoftKey = ((Panel)child);
        addChild(child);
      }
      else
      {
        addChild(child);
      }
    }
  }
  
  public final void setActive(boolean active)
  {
    this.active = active;
  }
  
  /**
   * Code 16 picks the center key. Code 32 (when UiLoader.ready is set) or 64 (when it is not)
   * picks the left template if it is visible, else the SELECT key. Any other code picks the right
   * template or CANCEL key the same way. Only an active key fires, and the result is false in
   * every case.
   */
  public final boolean handleKey(int keyCode)
  {
    Panel panel2;
    if (keyCode == 16) {
      panel2 = centerSoftKey;
    } else if (((UiLoader.ready) && (keyCode == 32)) || ((!UiLoader.ready) && (keyCode == 64))) {
      if ((leftTemplate != null) && (leftTemplate.isEffectivelyVisible())) {
        panel2 = leftTemplate;
      } else {
        panel2 = leftSoftKey;
      }
    } else if ((rightTemplate != null) && (rightTemplate.isEffectivelyVisible())) {
      panel2 = rightTemplate;
    } else {
      panel2 = rightSoftKey;
    }
    if ((panel2 != null) && (panel2.isActive())) {
      panel2.fireAction();
    }
    return false;
  }
  
  public final PopupBox getPopupByName(String key)
  {
    return (PopupBox)getItem(key);
  }
  
  protected final void onAttached(Widget exitWidget)
  {
    super.onAttached(exitWidget);
    activateAction("enter");
  }
  
  /**
   * For the templates, setVisible changes only SoftKey's enabled flag, so a template hidden by
   * setShown stays hidden when enabled again.
   */
  public final void setSoftKeysEnabled(boolean enabled)
  {
    if (leftTemplate != null) {
      leftTemplate.setVisible(enabled);
    }
    if (rightTemplate != null) {
      rightTemplate.setVisible(enabled);
    }
    if (centerSoftKey != null) {
      centerSoftKey.setVisible(enabled);
    }
  }
  
  public final void layoutChildren()
  {
    super.layoutChildren();
    itemList.layoutChildren();
    // When menuId is -1, the default dispatcher is reset if it has no current item or that item is
    // not effectively visible.
    if (menuId == -1)
    {
      Widget current = defaultFocus.getCurrent();
      if ((current == null) || ((current != null) && (!current.isEffectivelyVisible()))) {
        defaultFocus.reset();
      } else {
        return;
      }
    }
  }
  
  public final void layoutRelativeTo(Widget area)
  {
    setBounds(area.x, area.y, area.width, area.height);
  }
  
  protected final void onDetached(Widget widget)
  {
    if (autoClose) {
      removeFromOwner();
    }
    WidgetEffect exitEffect = activateAction("exit");
    if (exitEffect != null) {
      exitEffect.setOffsetFrom(widget);
    }
  }
  
  public final void addItem(Widget page)
  {
    itemList.addChild(page);
  }
  
  public final void unlinkChild(Widget item)
  {
    // A later item with the same id or name replaces the earlier entry.
    itemsByKey.put(new Integer(item.id), item);
    if (item.name != null) {
      itemsByKey.put(item.name, item);
    }
  }
  
  public final void clearItems()
  {
    // Type 7 is the type PopupBox passes to its constructor, so this removes popup boxes from the
    // item list.
    removeItemsOfType(7);
  }
  
  public final InputDispatcher getListener()
  {
    return focusStack.isEmpty() ? defaultFocus : (InputDispatcher)focusStack.lastElement();
  }

  public final void clearSoftKeys()
  {
    removeItemsOfType(30);
  }
  
  public final boolean isMenuActive()
  {
    return active;
  }
  
  /**
   * The reverse of the content branch in updateSoftKeys. SoftKey.releaseAll calls this when a
   * key's content is released.
   */
  public final void refreshSoftKeys()
  {
    if (leftSoftKey != null) {
      SoftKey.setShown(leftSoftKey, false);
    }
    if (rightSoftKey != null) {
      SoftKey.setShown(rightSoftKey, false);
    }
    if (leftTemplate != null) {
      SoftKey.setShown(leftTemplate, true);
    }
    if (rightTemplate != null) {
      SoftKey.setShown(rightTemplate, true);
    }
  }
  
  public final InputDispatcher getVisitor()
  {
    return defaultFocus;
  }
  
  public final PopupBox findPopupBox()
  {
    // The walk goes backwards from the last page, so the most recently added popup box is found
    // first. Returns null if there is none.
    for (Widget current = itemList.getLastChild(); current != null; current = current.prevSibling) {
      if (7 == current.type)
      {
        return (PopupBox)current;
      }
    }
    return null;
  }
  
  public void open()
  {
    UiLoader.getDisplay().pushPage(this);
  }

  /** Back to the main menu; ActivityLauncher switches the activity back. */
  public void returnToMain()
  {
  }
}
