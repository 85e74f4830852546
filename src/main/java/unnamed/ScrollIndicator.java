/*
 * Plain Widget created from a name, adding no behaviour of its own.
 */
package unnamed;

public final class ScrollIndicator extends Widget
{
    public ScrollIndicator(String name)
    {
        super(name);
    }
}
