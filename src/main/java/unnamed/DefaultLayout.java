package unnamed;

/**
 * Adds nothing to ScriptException; it is a separate type name only.
 */
class DefaultLayout extends ScriptException
{
}
