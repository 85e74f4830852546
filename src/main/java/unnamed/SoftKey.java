/*
 * A Panel used as a Menu2 soft key. It is visible only when both shownFlag, set by Menu2 through
 * setShown, and enabledFlag, set through setVisible, are true. fireAction asks the menu first and
 * runs the panel's own action only when updateSoftKeys returns false.
 */
package unnamed;

public final class SoftKey 
  extends Panel
{
  private final Menu2 menu;
  private boolean enabledFlag;
  private boolean shownFlag;
  private boolean isLeft;
  
  public SoftKey(Menu2 menu, String text, boolean isLeft)
  {
    super(text);
    this.menu = menu;
    this.enabledFlag = true;
    this.shownFlag = true;
    this.isLeft = isLeft;
  }
  
  static void setShown(SoftKey key, boolean value)
  {
    key.shownFlag = value;
    key.updateVisibility();
  }
  
  private void updateVisibility()
  {
    visible = ((shownFlag) && (enabledFlag));
  }
  
  public final void setVisible(boolean visible)
  {
    enabledFlag = visible;
    updateVisibility();
  }

  public final boolean fireAction()
  {
    boolean resume;
    if (!menu.updateSoftKeys(this, isLeft, 
      ((isLeft) && (this == Menu2.getLeftSoftKey(menu))) || ((!isLeft) && (this == Menu2.getLeftTemplate(menu))))) {
      resume = super.fireAction();
    } else {
      // When the menu handles the key, the action is reported as done without running the panel
      // action.
      resume = true;
    }
    return resume;
  }
  
  public final void releaseAll()
  {
    menu.refreshSoftKeys();
    super.releaseAll();
  }
}
