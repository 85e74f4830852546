package unnamed;

/**
 * An error in a script: a syntax error, an unknown name or a failed operation.
 */
public class ScriptException extends Exception {
    public ScriptException() {
    }

    public ScriptException(String message) {
        super(message);
    }
}
