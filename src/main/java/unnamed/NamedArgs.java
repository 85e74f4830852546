package unnamed;

/**
 * 命名参数
 */
public final class NamedArgs {
    /**
     * A shared empty array, so getArgs never returns null unless setArgs is passed null.
     */
    private static final Object[] EMPTY_ARGS = new Object[] {};

	private final String name;
	private Object[] args;

	/**
	 * @param _name 名称
     */
	public NamedArgs(final String _name) {
		name = _name;
		args = EMPTY_ARGS;
	}

	/** @return 名称 */
	public final String getName() { return name; }

    /** @param _args 参数数组 */
	public final void setArgs(final Object[] _args) {
		// The caller's array is stored as given, not copied.
		args = _args;
	}

	/** @return 参数数组 */
	public final Object[] getArgs() { return args; }
}
