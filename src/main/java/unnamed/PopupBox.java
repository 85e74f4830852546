/*
 * A popup box read from the stream. It has up to three soft-key panels picked out by id, a table
 * of items by id and name, and a key dispatcher as its focus. When attached, it can schedule
 * itself on the main TaskWorker so that process closes it, then runs its enter action. When
 * detached, it removes itself from its owner if autoClose is set, cancels that task, runs its exit
 * action and refreshes the canvas.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class PopupBox
  extends ActionWidget
  implements Task
{
  private Panel leftSoftKey;
  private Panel middleSoftKey;
  private Panel rightSoftKey;
  /**
   * copyTo assigns this same table to the copy, so a box and its copies share one registry.
   */
  private Hashtable itemsByKey = new Hashtable();
  /**
   * Stays -1 unless setTransitionId is called, and onAttached schedules nothing while it is -1.
   */
  private int transitionId = -1;
  public boolean autoClose = true;
  /**
   * Read as a signed byte in readState. While it is -1, layoutChildren resets the key handler when
   * its current item is missing or not visible.
   */
  private int typeIndex = -1;
  private final InputDispatcher keyHandler = new MenuKeyHandler(this, this);
  
  public PopupBox()
  {
    this(7);
  }
  
  private PopupBox(int widgetType)
  {
    super(widgetType);
  }
  
  public final Widget getItem(Object key)
  {
    return (Widget)itemsByKey.get(key);
  }
  
  public final void showIn(ChainEffect chain, ValueNode value)
  {
    chain.linkChain(this);
    if (value != null) {
      value.addChild(chain, true);
    }
  }
  
  public final boolean isContainer()
  {
    return false;
  }
  
  public final boolean handlePointer(byte eventType, int x, int y)
  {
    return false;
  }
  
  public final boolean canHandleKey(int key)
  {
    return true;
  }
  
  /**
   * Any soft key closes the box.
   */
  public final void onSoftKey(int index)
  {
    detach();
  }
  
  public final void paint(Graphics g)
  {
    super.paint(g);
  }
  
  /**
   * Same stream layout as Menu2.readState, but every child is added as is, and the soft-key
   * children are only remembered in their fields.
   */
  public final void readState(DataInputStream input)
    throws IOException
  {
    typeIndex = input.readByte();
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
      // Soft-key ids are read unsigned, like child ids, so ids of 128 and above match too.
      if (softId1 == child.id) {
        leftSoftKey = ((Panel)child);
      } else if (softId2 == child.id) {
        middleSoftKey = ((Panel)child);
      } else if (softId3 == child.id) {
        rightSoftKey = ((Panel)child);
      }
      addChild(child);
    }
  }
  
  protected final void onAttached(Widget exitWidget)
  {
    super.onAttached(exitWidget);
    if (transitionId != -1) {
      TaskWorker.mainWorker.schedule(this, 0, transitionId);
    }
    activateAction("enter");
  }
  
  public final Widget copyTo(Widget item)
  {
    PopupBox cloned = (PopupBox)item;
    if (cloned == null) {
      cloned = new PopupBox(type);
    }
    super.copyTo(cloned);
    // The copy's children are matched against the source soft keys' ids, so each field of the copy
    // refers to one of the copy's own children.
    for (Widget child = cloned.getFirstChild(); child != null; child = child.nextSibling) {
      if ((leftSoftKey != null) && (child.id == leftSoftKey.id)) {
        cloned.leftSoftKey = ((Panel)child);
      } else if ((middleSoftKey != null) && (child.id == middleSoftKey.id)) {
        cloned.middleSoftKey = ((Panel)child);
      } else if ((rightSoftKey != null) && (child.id == rightSoftKey.id)) {
        cloned.rightSoftKey = ((Panel)child);
      }
    }
    cloned.itemsByKey = itemsByKey;
    return cloned;
  }
  
  public final void setTransitionId(int transitionId)
  {
    this.transitionId = transitionId;
  }
  
  /**
   * 16 returns the right key, 32 (when UiLoader.ready is set) or 64 (when it is not) returns the
   * left key, and any other index returns the middle key.
   */
  public final Panel getSoftKey(int index)
  {
    if (index == 16) {
      return rightSoftKey;
    }
    if (((UiLoader.ready) && (index == 32)) || ((!UiLoader.ready) && (index == 64))) {
      return leftSoftKey;
    }
    return middleSoftKey;
  }
  
  public final void layoutChildren()
  {
    super.layoutChildren();
    if (typeIndex == -1)
    {
      Widget focusItem = keyHandler.getCurrent();
      if ((focusItem == null) || ((focusItem != null) && (!focusItem.isEffectivelyVisible()))) {
        keyHandler.reset();
      } else {
        return;
      }
    }
  }
  
  public final void disableAutoClose(boolean disable)
  {
    autoClose = false;
  }
  
  public final PopupBox getItemByName(String key)
  {
    return (PopupBox)getItem(key);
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
    TaskWorker.mainWorker.cancel(this);
    WidgetEffect exitEffect = activateAction("exit");
    if (exitEffect != null) {
      exitEffect.setOffsetFrom(widget);
    }
    UiLoader.getCanvas().refresh();
  }
  
  /**
   * Same keys as Menu2.unlinkChild. Because the table is shared with copies, an entry added here
   * is found through every copy.
   */
  public final void registerItem(Widget item)
  {
    itemsByKey.put(new Integer(item.id), item);
    if (item.name != null) {
      itemsByKey.put(item.name, item);
    }
  }
  
  /**
   * Runs once the delay given to setTransitionId has passed since the box was shown: the box
   * closes itself. Closing cancels this task (onDetached), so only a box already closed reports
   * itself done.
   */
  public final boolean process(int taskId)
  {
    if (parent != null)
    {
      detach();
      return false;
    }
    return true;
  }
  
  public final void finish(int taskId)
  {
  }
  
  public final String getTaskName()
  {
    // Appending a null name gives "PopupBoxTask null".
    return new StringBuffer("PopupBoxTask ").append(name).toString();
  }
  
  public final InputDispatcher getVisitor()
  {
    return keyHandler;
  }
}
