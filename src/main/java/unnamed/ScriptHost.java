package unnamed;

import java.util.Vector;

public class ScriptHost {
  private ScriptRunner2 runner;
  private LineBuffer lines;

  public ScriptHost() {
    runner = new ScriptRunner2(this);
    lines = new LineBuffer();
    runner.setLines(lines);
  }

  protected static Object callExternal(String script)
    throws ScriptException
  {
    throw new ScriptException("Unrecognized External: " + script);
  }

  protected static void rejectExternal(String external)
    throws ScriptException
  {
    throw new ScriptException("Unrecognized External: " + external);
  }

  protected Object invokeExternal(String ext, Vector args)
  {
    try {
      return callExternal(ext); // always throws: no externals are known here
    } catch (ScriptException e) {
      // rethrow's cast is erased at runtime, so the original checked ScriptException escapes even
      // though this method declares no exception.
      throw ScriptHost.<RuntimeException>rethrow(e);
    }
  }

  public final void run(Object target) throws ControlFlowException {
    runner.execute(null);
  }

  public final void appendText(String textBuffer) {
    LineBuffer buffer=lines;
    String textLines=textBuffer;
    // Text that is all blank adds nothing; otherwise each piece ending in '\n' becomes a line,
    // blank ones as "", and a blank remainder after the last '\n' is dropped. Example: "a\n\nb"
    // adds "a", "" and "b".
    if (!textLines.trim().equals(""))
      {
        int location=textLines.indexOf('\n');
        while (location>=0)
          {
            buffer.addLine(textLines.substring(0,location));
            textLines=textLines.substring(location+1,textLines.length());
            location=textLines.indexOf('\n');
          }
        if (!textLines.trim().equals(""))
          buffer.addLine(textLines);
      }
  }

  public final Object getResult() {
    try {
      runner.start();
      // With no lines, the range passed is 0 to -1.
      return runner.evaluate(0, lines.lines.size() - 1);
    } catch(ControlFlowException cfe) {
      return runner.fallback();
    }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
