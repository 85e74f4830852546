package com.ea.android.eadroid.core;

/**
 * Texts of the layer's own dialogs and messages.
 */
public final class DialogStrings {

	public static String errorMessage = "The application cannot start.";

	public static String selectMidletTitle = "Select an application";

	public static String confirmTitle = "Confirm";

	public static String smsConfirmMessage = "Send a text message?";

	public static String yesLabel = "Yes";

	public static String noLabel = "No";

	/**
	 * Texts of the activity's own dialogs (exit, resume).
	 */
	public static String exitMessage = "Exit the application?";

	public static String resumeMessage = "The application is paused.";

	public static String resumeLabel = "Resume";

	private DialogStrings() {
	}
}
