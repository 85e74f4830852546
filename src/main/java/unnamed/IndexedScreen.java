/*
 * Screen2 base that also keeps an integer index set through setIndex.
 */
package unnamed;

public abstract class IndexedScreen extends Screen2 {

	private int index;

	public IndexedScreen() {
	}

	public final void setIndex(int index) {
		this.index = index;
	}

}
