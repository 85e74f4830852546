/*
 * Declares reset, stop and release, plus setters for mode, position, listener, volume, offset,
 * speed and bounds, and a state getter.
 */
package unnamed;

public interface Controller
{
	void reset();
	void setMode( int mode );
	void moveTo( int x, int y );
	void setListener( Command listener );
	void stop();
	void setVolume( int volume );
	void setOffset( int offset, int flag );
	Displayable getState();
	void setSpeed( int speed );
	void setBounds( int width, int height );
	void release();
}
