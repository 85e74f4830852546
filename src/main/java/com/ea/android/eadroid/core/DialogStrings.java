package com.ea.android.eadroid.core;

/**
 * Texts of the layer's own dialogs and messages, in the game's language.
 */
public final class DialogStrings {

	public static String errorMessage = "Không thể khởi động trò chơi.";

	public static String selectMidletTitle = "Chọn trò chơi";

	public static String confirmTitle = "Xác nhận";

	public static String smsConfirmMessage = "Gửi tin nhắn?";

	public static String yesLabel = "Có";

	public static String noLabel = "Không";

	/**
	 * Texts of the activity's own dialogs (exit, resume).
	 */
	public static String exitMessage = "Thoát trò chơi?";

	public static String resumeMessage = "Trò chơi đang tạm dừng.";

	public static String resumeLabel = "Tiếp tục";

	private DialogStrings() {
	}
}
