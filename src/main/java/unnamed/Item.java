package unnamed;

import android.view.View;

import java.util.ArrayList;

/**
 * Base class for the entries of a {@link Form}
 */
public abstract class Item {

  private ArrayList children;

  private View view;

  private String label;

  private Panel2 owner;

  /**
   * @param name the display name of this <code>Item</code>
   */
  public Item(String name) {
  	this.owner = null;
  	this.children = new ArrayList();
   // Owner was just set to null, so this call has no effect in the constructor.
   invalidateOwner();
   this.label = name;
  }

  private void invalidateOwner() {
   if (this.owner != null)
	this.owner.getView().postInvalidate();
  }
  
  public View getView() {
  	return this.view;
  }
  
  /**
   * Set by Form.addItem; package-private so only the container assigns the owner.
   */
  final void setOwner(Panel2 displayable) {
   this.owner = displayable;
  }
  
  /** 
   * Sets the string <code>Item</code> display name
   * @param str the display name of the item
   */
  public void setLabel(String str) {
  	this.label = str;
  }


  /**
   * Does nothing unless the owner is a Form with a menu; even then it only reads the menu.
   */
  public final void refresh() {
  	Panel2 owner = this.owner;
  	if (owner == null || !(owner instanceof Form) || ((Form)owner).getMenu() == null)
  		return;
  	Form form = ((Form)owner);
  	form.getMenu();
  }
  /**
   * Read by ItemClickListener; null means clicks are ignored.
   */
  ItemListener listener;
}
