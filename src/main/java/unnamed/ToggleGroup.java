/*
 * Keeps at most one Toggle child selected and exposes it as an attribute. select clears the
 * previous member, marks the new one and, when asked to save state, runs the group's action.
 * addChild selects a new toggle that is already selected or whose label2 equals selectedLabel.
 * Removing the selected member clears the selection.
 */
package unnamed;

public class ToggleGroup
  extends LayoutPanel
{
  private String actionName;
  private String selectedLabel;
  private Toggle selected = null;
  
  public ToggleGroup()
  {
    this(28);
  }
  
  private ToggleGroup(int widgetType)
  {
    super(widgetType);
  }
  
  public final Object getAttribute(String name)
  {
    Object value;
    // The name at index 13 of ATTRIBUTE_NAMES returns the selected toggle. Any other name goes to
    // the superclass.
    if (WidgetNames.ATTRIBUTE_NAMES[13].equals(name)) {
      value = selected;
    } else {
      value = super.getAttribute(name);
    }
    return value;
  }
  
  public final void select(Toggle item, boolean saveState)
  {
    // Toggles belonging to another parent are ignored. A null item always passes and deselects.
    if ((item == null) || (item.parent == this))
    {
      selectedLabel = null;
      // Reselecting the current member changes nothing and runs no action.
      if (selected != item)
      {
        if (selected != null) {
          selected.applyState(false, false);
        }
        selected = item;
        if (item != null) {
          item.applyState(true, false);
        }
        // addChild and onRemoved pass false, so adding or removing members never runs the action.
        if ((saveState) && (actionName != null)) {
          UiLoader.handleAction(UiLoader.parseAction(actionName, this));
        }
      }
    }
  }
  
  public final Widget copyTo(Widget item)
  {
    ToggleGroup cloned = (ToggleGroup)item;
    if (cloned == null) {
      cloned = new ToggleGroup(type);
    }
    super.copyTo(cloned);
    cloned.actionName = actionName;
    cloned.selectedLabel = selectedLabel;
    return cloned;
  }
  
  public final Widget addChild(Widget child)
  {
    super.addChild(child);
    if ((child instanceof Toggle))
    {
      Toggle item = (Toggle)child;
      if ((item != null) && (item.parent == this) && ((item.isSelected()) || ((selectedLabel != null) && (selectedLabel.equals(item.getLabel2()))))) {
        select(item, false);
      }
    }
    // Returns the group, not the child.
    return this;
  }
  
  protected final void onRemoved(Widget child)
  {
    if (child == selected) {
      select((Toggle)null, false);
    }
    super.onRemoved(child);
  }
  
  public final Toggle getSelected()
  {
    return selected;
  }
  
  public final void removeFromOwner()
  {
    // The selection is cleared before the superclass removes the group.
    selected = null;
    selectedLabel = null;
    super.removeFromOwner();
  }
}
