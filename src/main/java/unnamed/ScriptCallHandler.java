/*
 * Callback through which a ScriptRunner passes the script calls it does not answer itself.
 */
package unnamed;

public interface ScriptCallHandler {
    public abstract Object invoke(ScriptRunner runner, Object function, Object args[]);
}
