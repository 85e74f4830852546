/*
 * A checkable label box that may sit in a ToggleGroup. Selection goes through applyState: with
 * applyToChildren set and a ToggleGroup parent, the group performs the selection so it can clear
 * the previous member, and otherwise the box sets its own state. readState and readProperties
 * first copy a template widget found by id, then read further fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Toggle
  extends LabelBox
{
  protected boolean checked;
  /**
   * -1 means the toggle is in no group. For any other value, layoutRelativeTo does nothing.
   */
  protected byte groupId = -1;
  private String label2;
  
  public Toggle()
  {
    this(27);
  }
  
  private Toggle(int widgetType)
  {
    super(widgetType);
    toggleable = true;
  }
  
  protected final void onChildAdded(Widget child)
  {
    super.onChildAdded(child);
    if (checked) {
      applyState(true, true);
    }
  }
  
  public final void readFrom(DataInputStream input)
    throws IOException
  {
    super.readFrom(input);
    // The stream holds the checked byte only when getReadsEnabledFlag is true.
    if (getReadsEnabledFlag()) {
      checked = input.readBoolean();
    }
  }
  
  protected final void applyState(boolean value, boolean applyToChildren)
  {
    if (applyToChildren)
    {
      ToggleGroup group;
      if ((parent instanceof ToggleGroup)) {
        group = (ToggleGroup)parent;
      } else {
        group = null;
      }
      if (group != null) {
        // The group deselects its previous member and calls back here with applyToChildren false.
        group.select(this, true);
      } else {
        super.setSelected(value);
      }
    }
    else
    {
      super.setSelected(value);
    }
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
      setFocusActionName(input.readUTF());
    }
    if (input.readBoolean()) {
      setBlurActionName(input.readUTF());
    }
    if (input.readBoolean()) {
      setActionName(input.readUTF());
    }
    // Read after the optional label, focus, blur and action strings, and before the superclass
    // state.
    groupId = input.readByte();
    super.readState(input);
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
    Toggle cloned = (Toggle)item;
    if (cloned == null) {
      cloned = new Toggle(type);
    }
    super.copyTo(cloned);
    // label2 is what ToggleGroup.addChild compares with its selectedLabel.
    cloned.label2 = label2;
    cloned.groupId = groupId;
    cloned.checked = checked;
    return cloned;
  }
  
  public final void setSelected(boolean value)
  {
    applyState(value, true);
  }
  
  public final void notifyParent(Widget child)
  {
    copyLayout(child);
    lock();
    super.notifyParent(child);
  }
  
  public final void layoutRelativeTo(Widget layout)
  {
    if (groupId != -1) {
      return;
    }
    // A toggle outside a group takes its own box in its parent, as an item does.
    super.layoutRelativeTo(layout);
  }
  
  public final boolean isTouchable()
  {
    return true;
  }
  
  public final String getLabel2()
  {
    return label2;
  }
}
