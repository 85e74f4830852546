/*
 * Holds a Menu2's pages and keeps the menu's focus stack and soft keys in step with them. When a
 * non-GameScreen widget's parent changes here, its dispatcher is pushed, and the soft keys are
 * disabled if it is the first page. When one is removed, its dispatcher is popped, and the keys
 * are enabled again once only a GameScreen or nothing heads the list.
 */
package unnamed;

final class MenuItemList
  extends Widget
{
  private final Menu2 menu;
  
  public MenuItemList(Menu2 menu)
  {
    this.menu = menu;
    parent = menu;
  }

  protected final void onParentChanged(Widget target)
  {
    if (!(target instanceof GameScreen))
    {
      InputDispatcher listener = target.getVisitor();
      if (listener != null) {
        menu.pushFocus(listener);
      }
      if (getFirstChild() == target) {
        menu.setSoftKeysEnabled(false);
      }
    }
  }
  
  public final void appendChild(Widget widget)
  {
    super.appendChild(widget);
  }
  
  protected final void onRemoved(Widget old)
  {
    if (!(old instanceof GameScreen))
    {
      InputDispatcher listener = old.getVisitor();
      if (listener != null) {
        menu.popFocus(listener);
      }
      if ((getFirstChild() == null) || ((getFirstChild() instanceof GameScreen))) {
        menu.setSoftKeysEnabled(true);
      }
    }
  }
}
