/*
 * Holds one expression node: a type, a value, left and right children and a next link.
 */
package unnamed;

final class ExprNode {
  public static int KIND_VALUE = 0;
  public static int KIND_VARIABLE = 1;

  public int type;
  public Object value;
  public ExprNode left;
  public ExprNode right;
  public ExprNode next;

  @Override
  public final String toString() {
    return new String("Type="+type+" Value="+value);
  }
}
