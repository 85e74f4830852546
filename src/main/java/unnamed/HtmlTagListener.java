package unnamed;

import java.util.Hashtable;

/**
 * Receives the events of HtmlParser, in document order.
 */
interface HtmlTagListener {

	/**
	 * Called once, before any other event of the document.
	 */
	void onLineBreak();

	/**
	 * A run of text between two tags, with the entities decoded.
	 */
	void onText(String text);

	/**
	 * An opening tag with its attributes (name to value, both Strings). A tag written
	 * {@code <br/>} is reported as an opening tag followed by its closing tag.
	 */
	void onTagOpen(String tag, Hashtable attributes);

	void onTagClose(String tag);

	/**
	 * Called once, after the last event of the document.
	 */
	void onBlockEnd();
}
