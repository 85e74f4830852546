/*
 * Provides a process-wide logger attached to a lazily created form, and only the error path does
 * any work. error writes a timestamped line to an in-memory log buffer and to standard error. When
 * the static display packet has been set, error also sends the entry through that packet's queue,
 * skipping it when its text matches the previous one sent. The info, debug and warn methods have
 * empty bodies and their enabled checks return false, while isErrorEnabled returns true.
 */
package unnamed;

import java.util.Vector;

/**
 * 控制台
 */
public final class Console extends Form implements CommandListener, ItemListener {
    // 日志打印对象
    public static Packet display;
    // 控制台实例
	private static Console instance;
	// 上一个错误文本
	private static String lastError;
	// 命令
	private static final TextFieldItem rootCommand = new TextFieldItem("命令", "", 10, 0);
	private static final Command executeCommand = new Command("执行", 8, 0);
	private static final Command printLogCommand = new Command("日志打印", 4, 0);
	private static final Command clearLogCommand = new Command("清除日志", 4, 0);
	private static final Command infoCommand = new Command("信息查看", 4, 0);
	private static final Command backCommand = new Command("返回", 7, 0);
    private static ChannelList logBuffer = new ChannelList(40);
    private Vector commands2 = new Vector();

	private Vector listeners = new Vector();
	private Vector history = new Vector();

    /**
	 * 控制台类
     */
    private Console() {
		super("控制台");
	}

	/** @return 控制台 */
	public static Console measure() {
		// Lazy singleton: the first call builds the form, makes it its own handler and adds four
		// commands, and later calls return that same instance.
		if(instance == null) {
			instance = new Console();
			instance.setHandler(instance);
			instance.addCommand(printLogCommand);
			instance.addCommand(clearLogCommand);
            instance.addCommand(infoCommand);
			instance.addCommand(backCommand);
		}
		return instance;
	}

	public static void info(final String _msg2) {}

	public static void info(final String _msg, final Throwable _error2) {}

	public static void debug(final String _msg) {}

	public static void debug(final String _msg, final Throwable _error3) {}

	public static final boolean isDebugEnabled() { return false; }

	public static void warn(final String _msg) {}

	public static void warn(final String _msg, final Throwable _error5) {}

	public static final boolean isWarnEnabled() { return false; }

    public static void error(final String _msg2) {}

	public static void error(final String _msg, final Throwable _error) {
		final String prefixed = new StringBuffer("[ERROR]").append(_msg).toString();
		try {
			if(display != null) {
				// 与上一条相同的错误不重复发送
				final String summary = formatMessage(prefixed, _error);
				// Compares the summary, which has no timestamp, because the full entry would
				// differ on every call; only consecutive repeats are skipped, so errors A, B, A
				// still send all three.
				if(!summary.equals(lastError)) {
					lastError = summary;
					// Creates a packet from the display's own queue, fills it with the timestamped
					// entry and queues it; any exception here is caught, so the local log below is
					// still written.
					final Packet packet = display.queue.create(display);
					packet.writeString(formatEntry(prefixed, _error));
					packet.enqueue();
				}
			}
		} catch(Exception error2) {
			error2.printStackTrace();
		}
		final String message = formatEntry(new StringBuffer("[ERROR]").append(_msg).toString(), _error);
		// The local log runs regardless of the display and duplicate checks, so every call reaches
		// logBuffer and standard error, followed by the stack trace when an error is given.
		logBuffer.addElement(message);
		System.err.println(message);
		if(_error != null) _error.printStackTrace();
	}

	public static final boolean isTraceEnabled() {
		return false;
	}

    /**
     * @param _msg 消息
     * @param _error 错误
     * @return 条目
     */
	private static String formatEntry(final String _msg, final Throwable _error) {
		// Prefixes '>' and the current time from StringUtil.format, so error("x", null) produces
		// '>' followed by the time and then '[ERROR]x'.
		return new StringBuffer(">").append(StringUtil.format("HH:mm:ss:ms", System.currentTimeMillis())).append(formatMessage(_msg, _error)).toString();
	}

	/**
	 * @param _msg 消息
	 * @see #error(java.lang.String, java.lang.Throwable)
	 */
	public static void logError(final String _msg) {
		error(_msg, null);
	}

	/**
	 * @return true
	 */
	public static final boolean isErrorEnabled() {
		return true;
	}

	/**
	 * @param _msg 消息
	 * @param _error 错误
	 * @return 消息
	 */
	private static String formatMessage(final String _msg, final Throwable _error) {
		StringBuffer result = new StringBuffer();
		if(_msg != null) result.append(_msg);
		// A null message with an error gives ' : ' plus the error text, and a null message with no
		// error gives an empty string.
		if(_error != null) {
			result.append(" : ");
			result.append(_error.toString());
		}
		return result.toString();
	}

    public static void flush() {}

	/** @param _listener 监听器 */
	public final void setHandler(final TernaryFunction _listener) {}

	/** @param _listener 监听器 */
	public final void setHandler(final ItemListener _listener) {}

    /** @see CommandListener#commandSelected(Command) */
	@Override
	public final void commandSelected(final Command _command) {}

    /** @see ItemListener#itemSelected(Item) */
	@Override
	public final void itemSelected(final Item _item) {}

	/** @see Object#equals(java.lang.Object) */
	@Override
	public final boolean equals(final Object _object) {
		// A Console is equal only to itself.
		return this == _object;
	}
}
