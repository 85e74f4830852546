/*
 * A focusable screen item that may own a PanelContent, a nested list of further panels opened when
 * the panel fires. readState fills the panel from a template found by id, then reads an optional
 * label, an optional action name and an optional content block. fireAction attaches content that
 * is not yet attached. releaseAll climbs through enclosing contents to the outermost panel, and
 * updateDisplay there detaches that content and every nested content below it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Panel
  extends Screen
{
  protected PanelContent content;
  
  public Panel()
  {
    this(17);
  }
  
  private Panel(int widgetType)
  {
    super(widgetType);
  }
  
  public Panel(String actionName)
  {
    super(actionName);
  }
  
  /**
   * Sends 18 to the canvas host. It runs before a top-level panel opens its content, and from
   * Menu2.updateSoftKeys.
   */
  public static void reloadResources()
  {
      UiLoader.getCanvas().getHost().sendKey(18);
  }
  
  /**
   * Counts the PanelContent levels around this panel through each content's owner: 0 at top level,
   * 1 inside a top-level panel's content, and so on.
   */
  private int getDepth()
  {
    if ((parent instanceof PanelContent)) {
      return ((PanelContent)parent).getOwner2().getDepth() + 1;
    }
    return 0;
  }
  
  public final void visit(InputDispatcher handler, boolean visitor)
  {
    super.visit(handler, visitor);
    if (content != null) {
      content.visit(handler, visitor);
    }
  }
  
  public final void setContent(PanelContent content)
  {
    // A null argument keeps the current content.
    if (content != null)
    {
      this.content = content;
      content.setOwner(this);
    }
  }
  
  public final void readFrom(DataInputStream input)
    throws IOException
  {
    super.readFrom(input);
  }
  
  public final Widget findByName(String id)
  {
    Widget item = super.findByName(id);
    if ((item == null) && (content != null)) {
      return content.findByName(id);
    }
    return item;
  }
  
  public final void readState(DataInputStream input)
    throws IOException
  {
    Widget template = UiLoader.getWidgetById(input.readShort());
    if (template != null) {
      template.copyTo(this);
    }
    if (input.readBoolean()) {
      setLabel(input.readUTF());
    }
    if (input.readBoolean()) {
      setActionName(input.readUTF());
    }
    super.readState(input);
    // The && short-circuits: a first byte other than 1 consumes one byte, while a 1 followed by
    // anything but 6 consumes two and reads no content.
    if ((input.readUnsignedByte() == 1) && (input.readUnsignedByte() == 6))
    {
      // optional nested content block
      content = new PanelContent(this);
      content.readState(input);
    }
  }
  
  public final void readProperties(DataInputStream input)
    throws IOException
  {
    Widget defaultItem = UiLoader.getWidgetById(input.readShort());
    if (defaultItem != null) {
      defaultItem.copyTo(this);
    }
    super.readProperties(input);
  }
  
  public final Widget copyTo(Widget item)
  {
    Panel cloned = (Panel)item;
    // With no target, a Panel with the same type code is created.
    if (cloned == null) {
      cloned = new Panel(type);
    }
    super.copyTo(cloned);
    return cloned;
  }
  
  public boolean fireAction()
  {
    // Content whose parent is already set is not attached again.
    if ((content != null) && (content.parent == null))
    {
      int x = getAbsoluteX() + getWidth();
      int y = getAbsoluteY() + getHeight();
      // Only a top-level panel calls reloadResources before showing its content.
      if (getDepth() == 0) {
        reloadResources();
      }
      if (content != null) {
        content.attachTo(getDisplay());
      }
    }
    return super.fireAction();
  }
  
  public final void updateDisplay()
  {
    if (content != null) {
      content.releaseChildren();
    }
  }
  
  public void releaseAll()
  {
    // A nested panel delegates to the owner of its enclosing content, so release starts from the
    // outermost panel.
    if ((parent != null) && ((parent instanceof PanelContent))) {
      ((PanelContent)parent).getOwner2().releaseAll();
    } else {
      updateDisplay();
    }
  }
  
  public final void removeAllChildren()
  {
    super.removeAllChildren();
    if (content != null)
    {
      content.removeAllChildren();
      // With the reference cleared, a later fireAction has no content to open.
      content = null;
    }
  }

  public final void removeFromOwner()
  {
    super.removeFromOwner();
    updateDisplay();
    if (content != null) {
      content.removeFromOwner();
    }
  }
}
