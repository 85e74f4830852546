package unnamed;

import java.util.Vector;

/**
 * A script that is loaded as text, run to its result, and calls callFunction for every function
 * that it does not define itself.
 */
public abstract class ScriptInterpreter extends ScriptHost {

    /**
     * Adds the lines of the text to the script.
     */
    public final void load(String script) {
        appendText(script);
    }

    /**
     * Runs the script from its first line; the result is the value of return or exit, else null.
     */
    public final Object execute() throws ScriptException {
        return getResult();
    }

    /**
     * Stops the script: a running script ends before its next statement.
     */
    public final void exit(Object value) throws ScriptException {
        run(value);
    }

    public abstract Object callFunction(String name, Vector args);

    @Override
    protected final Object invokeExternal(String name, Vector args) {
        return callFunction(name, args);
    }
}
