/*
 * Edits its label through a native form. fireAction opens a Form with a text item and validate and
 * cancel commands. commandSelected copies the text back on validate and returns to the canvas for
 * any command. setLabel applies the length limit, parses numeric input and masks text with
 * asterisks, depending on the flags. In numeric mode, digit keys and key code 4 change the value
 * directly and run the commit action. After being added with a linked widget, the field schedules
 * itself on the main worker and flags expiry two seconds after its timestamp, so the linked widget
 * gets painted.
 */
package unnamed;

import com.ea.engine.core.EngineCanvas;
import java.io.DataInputStream;
import java.io.IOException;

public class TextFieldWidget extends EditBox implements Task, CommandListener {
	/**
	 * Timestamp set in onChildAdded; 0 means no timer is pending, and updateDisplay returns it to
	 * 0.
	 */
	private long lastKeyTime;
	/**
	 * Set by process once more than two seconds have passed; while true, paintChildren also draws
	 * the linked widget.
	 */
	private boolean expired;
	private String onCommitAction;
	private EditBox linkedWidget;
	private String message;
	private String fieldLabel;
	/**
	 * Limit on text length, or on the numeric value in numeric mode; setMaxLength keeps it at
	 * least 1.
	 */
	private int maxLength;
	// bit 2: numeric input, bit 0x10000: masked input
	private int flags;
	/**
	 * When true, the listed digit and other key codes open the edit form.
	 */
	private boolean openOnKeyPress;
	private final Command validateCommand;
	private final Command cancelCommand;
	private Form dialog;

	public TextFieldWidget() {
		this(2);
	}

	private TextFieldWidget(int p0) {
		super(p0);
		
		fieldLabel = null;
		maxLength = 1000;
		flags = 0;

		openOnKeyPress = true;

		// commandSelected tells these two commands apart by identity, not by their numeric
		// arguments.
		validateCommand = new Command(UiLoader.translate("VALIDATE"), 4, 1);
		cancelCommand = new Command(UiLoader.translate("CANCEL"), 2, 0);
	}
	
	private void updateDisplay() {
		// The timer and expiry are cleared only while this field is queued on the main worker.
		if(TaskWorker.mainWorker.contains(this)) {
			lastKeyTime = 0L;
			expired = false;
		}
	}

	@Override
	protected final void onChildAdded(Widget c) {
		super.onChildAdded(c);
		// Reacts only when the added widget is this field and a linked widget exists; a pending
		// timer is restarted, otherwise the field is first scheduled.
		if(c == this && linkedWidget != null) {
			if(lastKeyTime != 0L) {
				lastKeyTime = System.currentTimeMillis();
			} else {
				lastKeyTime = System.currentTimeMillis();
				TaskWorker.mainWorker.schedule(this, 0);
			}
		}
	}

	@Override
	public final void commandSelected(Command p0) {
		if(p0 == validateCommand) {
			// The form's first item holds the edited text; the commit action runs only if it is
			// non-null and differs from the label, compared before setLabel trims it.
			String vals = ((TextFieldItem) dialog.getItem(0)).getText();
			updateDisplay();
			boolean flag = vals != null && !vals.equals(getLabel());
			setLabel(vals);
			if(flag && onCommitAction != null)
				UiLoader.handleAction(UiLoader.parseAction(onCommitAction, this));
		}
		
		// Validate, cancel or any other command returns the display to the canvas.
		ScreenManager.INSTANCE.setCurrent(UiLoader.getCanvas());
	}

	@Override
	protected final void paintChildren(Graphics g) {
		// A caret is then drawn while the field is interactive and bit 3 of the worker's loop
		// counter is set, so it shows for 8 loops and hides for the next 8.
		super.paintChildren(g);

		// blinking caret after the text
		if(isInteractive() && (TaskWorker.mainWorker.loopCount >> 3 & 1) == 1) {
			TextWidget pt = getLabelWidget();
			g.setColor(pt.colorIndex);
			g.setStrokeStyle(0);

			// The caret sits at the label widget's origin plus the width of the unmasked label
			// text.
			int x = pt.x;
			x += pt.posX;
			x += pt.getFormat().stringWidth(label == null ? "" : label);

			int y = pt.y;
			y += pt.posY;
			g.drawLine(x, y, x, y + pt.getFormat().getHeight() - 1);
		}
		if(linkedWidget != null && expired) {
			linkedWidget.paint(g);
		}
	}

	@Override
	public final void readFrom(DataInputStream in) throws IOException {
		super.readFrom(in);
	}

	@Override
	public final boolean handleCommand(byte aByte, int i) {
		boolean result = false;
		if(isActive() && aByte == 10) {

			// In numeric mode each of the ten listed key codes appends one digit, and a label of
			// "0" is replaced rather than extended: 5 on "0" gives "5", on "12" gives "125".
			if((flags & 2) == 2) {
				if(i == 1024 || i == 2048 || i == 4096 || i == 8192 || i == 16384 || i == 32768 || i == 65536 || i == 131072 || i == 262144 || i == 524288) {
					int num = EngineCanvas.getKeyDigit(i);
					StringBuffer sb = new StringBuffer();
					sb.append((!"0".equals(label) && label != null) ? label : "");
					// getKeyDigit yields a character code here, and subtracting 48 turns '0' to
					// '9' into 0 to 9.
					sb.append(String.valueOf(num -= 48));
					setLabel(sb.toString());

					if(onCommitAction != null)
						UiLoader.handleAction(UiLoader.parseAction(onCommitAction, this));
					return true;
				}
				// Key code 4 drops the last digit; with one digit left, or no label, the value
				// becomes "0".
				if(i == 4) {
					setLabel(label == null || label.length() <= 1 ? "0" : label.substring(0, label.length() - 1));
					if(onCommitAction != null)
						UiLoader.handleAction(UiLoader.parseAction(onCommitAction, this));
					return true;
				}
			}
			// Key code 16 opens the form only outside numeric mode; with openOnKeyPress the listed
			// codes open it, though numeric mode has already consumed the ten digit codes above.
			if((i == 16 && (flags & 2) != 2) || (openOnKeyPress && (i == 1024 || i == 2048 || i == 4096 || i == 8192 || i == 16384 || i == 32768 || i == 65536 || i == 131072 || i == 262144 || i == 524288 || i == 2097152 || i == 1048576 || i == 512))) {
				result = fireAction();
			}
		}
		return result;
	}

	@Override
	public final boolean handlePointer(byte aByte, int i, int i0) {
		boolean result = false;
		// Pointer event 21 runs the commit action directly in numeric mode and opens the form
		// otherwise; other pointer events go to the superclass.
		if(isActive() && aByte == 21) {
			if((flags & 2) == 2) {
				if(onCommitAction != null)
					UiLoader.handleAction(UiLoader.parseAction(onCommitAction, this));
				result = true;
			} else
				result = fireAction();
		} else
			result = super.handlePointer(aByte, i, i0);
		return result;
	}

	@Override
	public final boolean process(int i) {
		boolean result = true;
		// Without a timestamp this returns true at once; otherwise it returns false until more
		// than 2000 ms have passed, then sets expiry and marks the widget dirty.
		if(lastKeyTime != 0L) {
			if(System.currentTimeMillis() - lastKeyTime > 2000L) {
				expired = true;
				markDirty();
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public final void finish(int i) {

	}

	@Override
	protected final void onChildRemoved(Widget c) {
		super.onChildRemoved(c);
		updateDisplay();
	}

	@Override
	public final void readState(DataInputStream stream) throws IOException {
		// Stream order is template id, flags, max length, optional commit action, field label,
		// message, then the EditBox state.
		Widget c = UiLoader.getWidgetById(stream.readShort());
		if(c != null)
			c.copyTo(this);
		// Flags come before the limit because setMaxLength may call setLabel, which depends on the
		// numeric and masking flags.
		flags = stream.readInt();
		setMaxLength(stream.readInt());

		if(stream.readBoolean())
			onCommitAction = stream.readUTF();

		fieldLabel = stream.readUTF();
		message = stream.readUTF();
		super.readState(stream);
	}

	@Override
	public final void readProperties(DataInputStream stream) throws IOException {
		flags = stream.readInt();
		setMaxLength(stream.readInt());
		if(stream.readBoolean())
			setLabel(stream.readUTF());
		super.readProperties(stream);
	}

	@Override
	public final Widget copyTo(Widget c) {
		TextFieldWidget field = (TextFieldWidget) c;
		// A null target yields a new field of the same type; only what EditBox and its
		// superclasses copy carries over.
		if(field == null)
			field = new TextFieldWidget(type);
		super.copyTo(field);
		return field;
	}

	public final void setMaxLength(int maxLength) {
		// A limit below 1 becomes 1, and a current label longer than the new limit goes through
		// setLabel again to apply it.
		this.maxLength = Math.max(1, maxLength);
		if(label != null && label.length() > maxLength) {
			setLabel(label);
		}
	}

	@Override
	public final void setLabel(String text) {
		String subLabel = null;
		updateDisplay();
		if((flags & 2) == 2) {
			if(text != null) {
				// Numeric text must parse as a long or be all digits, or NumberFormatException is
				// thrown; empty text counts as 0. The value is capped at maxLength, e.g. 1500 with
				// a limit of 1000 becomes 1000.
				String digits = ("".equals(text)) ? "0" : text;
				long aLong;
				try {
					aLong = Long.parseLong(digits);
				} catch(NumberFormatException e) {
					for(int k = 0; k < digits.length(); ++k) {
						if(!Character.isDigit(digits.charAt(k)))
							throw e;
					}
					// An all-digit string too long for a long becomes Long.MAX_VALUE, which the
					// cap then lowers to maxLength; negative values parse and are kept, since only
					// the upper bound applies.
					aLong = Long.MAX_VALUE;
				}
				subLabel = String.valueOf(Math.min(aLong, maxLength));
			}
		} else if(text != null) {
			// Plain text is cut to its first maxLength characters, e.g. 1200 characters under the
			// default limit become 1000.
			subLabel = text.substring(0, Math.min(text.length(), maxLength));
		}
		super.setLabel(subLabel);

		// With masking, the label widget shows one asterisk per stored character while the label
		// itself keeps the real text.
		if((flags & 0x10000) == 65536 && this.label != null) {
			StringBuffer sb = new StringBuffer();
			for(int value = 0; value < label.length(); ++value) {
				sb.append('*');
			}
			TextWidget pt = getLabelWidget();
			if(pt != null)
				pt.setOverrideText(sb.toString());
		}
	}
	
	public final void setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final void setOnCommit(String onCommitAction) {
		this.onCommitAction = onCommitAction;
	}

	@Override
	public final boolean fireAction() {
		// A new form is built on every call, prefilled with the field label, current text, limit
		// and flags; commandSelected later reads its first item back.
		dialog = new Form("");
		dialog.addItem(new TextFieldItem(fieldLabel == null ? "" : fieldLabel, label == null ? "" : label, maxLength, flags));
		dialog.appendButton(message == null ? "" : message);
		dialog.addCommand(validateCommand);
		dialog.addCommand(cancelCommand);
		dialog.setListener(this);

		ScreenManager.INSTANCE.setCurrent(dialog);
		return true;
	}
	
	@Override
	public final String getTaskName() {
		return new StringBuffer("TextFieldTask ").append(name).toString();
	}
	
	public final int getMaxLength() {
		return maxLength;
	}
}
