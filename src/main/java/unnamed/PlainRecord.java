/*
 * Minimal data record whose copy creates a PlainRecord when no target is given.
 */
package unnamed;

public final class PlainRecord extends DataRecord
{
  @Override
  public final DataRecord copyTo(DataRecord target)
  {
    return super.copyTo(target == null ? new PlainRecord() : target);
  }
}
