package unnamed;

/**
 * Unwinds a running script for return and exit; the value is kept by the runner.
 */
public class ControlFlowException extends ScriptException {
    public ControlFlowException() {
    }
}
