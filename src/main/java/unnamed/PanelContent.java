/*
 * The nested list of panels owned by a Panel, with its own text input dispatcher as focus.
 * attachTo hands it to the GameScreen that findByType(30) returns from the owner via unlinkChild,
 * or attaches it as a page-stack overlay when there is none. releaseChildren closes nested
 * contents depth-first before detaching itself, and only when it has a parent.
 */
package unnamed;

public class PanelContent
  extends LayoutPanel
{
  private Panel owner3;
  private final InputDispatcher inputHandler;
  
  public PanelContent(Panel panel)
  {
    super(18);
    owner3 = panel;
    inputHandler = new TextInputHandler(this, this);
  }
  
  public final void attachTo(PageStack mgr)
  {
    if (mgr != null)
    {
      GameScreen currentPage = (GameScreen)owner3.findByType(30);
      if (currentPage != null) {
        currentPage.unlinkChild(this);
      } else {
        mgr.attachOverlay(this);
      }
    }
  }
  
  public final void setOwner(Panel newowner)
  {
    owner3 = newowner;
  }
  
  public final boolean isActiveOnDisplay()
  {
    return owner3.isActiveOnDisplay();
  }
  
  protected final void onDetached(Widget child)
  {
    // Clears the dispatcher's current item when a child is detached.
    inputHandler.clearCurrent();
  }
  
  public final Panel getOwner2()
  {
    return owner3;
  }
  
  public final InputDispatcher getVisitor()
  {
    return inputHandler;
  }
  
  public final void releaseChildren()
  {
    if (parent != null)
    {
      for (Widget child = getFirstChild(); child != null; child = child.nextSibling) {
        if ((child instanceof Panel)) {
          ((Panel)child).updateDisplay();
        }
      }
      detach();
    }
  }
}
