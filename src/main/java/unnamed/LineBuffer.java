/*
 * Holds script lines in order with a cursor index; lines that are blank after trimming are stored
 * as empty strings.
 */
package unnamed;

import java.util.Vector;

final class LineBuffer {
  public Vector	lines;
  private int	cursor;

  public LineBuffer()
  {
    this.lines = new Vector(20); // 20=startSize
    this.cursor = 0;
  }

  public final int getCursor()
  {
    return cursor;
  }

  /**
   * Clamps to the last line and then to 0, so on an empty buffer the cursor becomes 0.
   */
  public final void setCursor(int line)
  {
    if (line >= lines.size())
      line = lines.size()-1;
    if (line < 0)
      line = 0;
    cursor = line;
  }

  public final void addLine(String line) 
  {
          if (!line.trim().equals(""))
            lines.addElement(line);
          else 
            lines.addElement("");
  }

  public final String currentLine()
  {
    return (String) lines.elementAt(cursor);
  }

  public final String getLine(int index)
  {
    // An index out of range returns an empty string instead of throwing.
    return (index<0 || index>=lines.size() )?"":(String) lines.elementAt(index);
  }
}
