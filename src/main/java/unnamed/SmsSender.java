package unnamed;

/**
 * 短信发送线程
 */
public final class SmsSender extends Thread {
	private final String phoneNumber;
    private final String text;

	/**
	 * @param _phoneNumber 电话号码
	 * @param _text 消息
	 */
	private SmsSender(final String _phoneNumber, final String _text) {
		phoneNumber = _phoneNumber;
		text = _text;
	}

    /**
	 * 发送
	 * @param _phoneNumber 电话号码
	 * @param _text 消息
	 */
	public static void send(final String _phoneNumber, final String _text) {
		// Each send starts its own thread and returns at once; failures are reported only through
		// Console.error.
		new SmsSender(_phoneNumber, _text).start();
	}

    /** @see Thread#run() */
	@Override
	public final void run() {
		StoreBackend connection = null;
		try {
            // 打开服务
			connection = (StoreBackend)Connector.open(new StringBuffer("sms://").append(phoneNumber).toString());
            // 获取消息对象
            final NamedValue message = (NamedValue)connection.open("text");
			message.setName(text);
            connection.release(message);
        } catch(final Exception error) {
			Console.error("SmsMessage.run", error);
		} finally {
            // 关闭
            if(connection != null) try { connection.close(); } catch(final Exception error2) {}
        }
	}
}
