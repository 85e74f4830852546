package unnamed;

public class Screen
  extends FocusableItem
{
  public Screen()
  {
    this(21);
  }
  
  public Screen(int widgetType)
  {
    super(widgetType);
  }
  
  public Screen(String actionName)
  {
    super(actionName);
  }

  public Widget copyTo(Widget item)
  {
    Screen cloned = (Screen)item;
    if (cloned == null) {
      cloned = new Screen(type);
    }
    super.copyTo(cloned);
    return cloned;
  }
  
  public boolean fireAction()
  {
    Widget parent = this.parent;
    // The parent is read before super.fireAction runs, so the later check still sees the parent as
    // it was on entry.
    super.fireAction();
    // Panels handle their own content, so only plain screens inside a content release the owning
    // chain.
    if ((parent != null) && ((parent instanceof PanelContent)) && (!(this instanceof Panel))) {
      ((PanelContent)parent).getOwner2().releaseAll();
    }
    return true;
  }
}
