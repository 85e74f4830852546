/*
 * An abstract base holding a public Application2 model and a private Controller listener;
 * subclasses implement start and setActive.
 */
package unnamed;

public abstract class Widget2
{
	public abstract void start() throws AppException;
	public abstract void setActive( boolean flag ) throws AppException;


	public Widget2( Application2 model )
	{
		this.model = model;
	}


	public void setListener( Controller listener )
	{
		this.listener = listener;
	}


	private Controller	listener;	// Null by default.
	public Application2	model;
}
