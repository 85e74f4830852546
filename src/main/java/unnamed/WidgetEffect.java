/*
 * Base for timed widget effects read from a stream: load reads the effect name, then the subclass
 * data through read. attach stores the widget and a copy of it, placed at absolute coordinates,
 * which subclasses paint in update.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class WidgetEffect {
	protected int offsetX;
	protected int offsetY;
	protected Widget widget;
	protected Widget view;
	/**
	 * Class.forName runs when this class initialises, so a missing class fails there with
	 * NoClassDefFoundError.
	 */
	public static final Class[] registeredTypes = new Class[] {
			loadClass("unnamed.ClipTransition"),
			loadClass("unnamed.SlideTransition"),
			loadClass("unnamed.FadeTransition"),
			loadClass("unnamed.NullTransition"),
			loadClass("unnamed.TransitionGroup"),
	};
	protected String name;
    
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
	}
    
    public final void load(DataInputStream in) throws IOException {
		this.name = in.readUTF();
		this.read(in);
	}
    
    public final String getName() {
		return this.name;
	}
    
	public abstract void read(DataInputStream in) throws IOException;
	
    public void attach(Widget widget) {
		this.widget = widget;
		this.view = (Widget)widget.copyTo(null);
		this.view.setBounds(this.widget.x, this.widget.y, this.widget.width, this.widget.height);
		if(this.widget.parent != null)
			this.setOffsetFrom(this.widget.parent);
		this.view.x += this.offsetX;
		this.view.y += this.offsetY;
	}
    
	public abstract boolean update(Graphics g);
	
    public final void setOffsetFrom(Widget source) {
		this.offsetX = source.getAbsoluteX();
		this.offsetY = source.getAbsoluteY();
	}
}
