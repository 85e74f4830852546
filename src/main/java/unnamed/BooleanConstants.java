package unnamed;

/**
 * 布尔类常量
 */
public final class BooleanConstants {
	// 布尔类常量
	public static final Boolean TRUE = new Boolean(true);
	/**
	 * toBoxed returns these two shared instances, so its results compare equal with == as well as
	 * equals.
	 */
	public static final Boolean FALSE = new Boolean(false);

	/**
	 * @param _value 原始布尔值
	 * @return 文本
	 */
	public static String toText(final boolean _value) {
		return _value ? "true" : "false";
	}

	/**
	 * @param _value 布尔值
	 * @return 布尔值
	 */
	public static Boolean toBoxed(final boolean _value) {
		return _value ? TRUE : FALSE;
	}
}
