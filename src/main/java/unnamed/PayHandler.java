package unnamed;

/**
 * Hands a payment the server answered with (route 5126) to the phone: the text goes by SMS to the
 * number, through the device's message connection (which asks the user to confirm).
 */
public final class PayHandler {
	private PayHandler() {
	}

	public static void submit(String number, String text) {
		SmsSender.send(number, text);
	}
}
