/*
 * A widget that draws one row as a button, list row, dialog button, label or value field. It holds
 * an int value that showValue() turns into text: the options entry at that index, a date, a time
 * in seconds or a plain number. setState() only redraws, while setValue() also sets modified and
 * passes the item to the screen's attachItem. Key presses go through change(), which clamps and
 * range-checks before setValue(). saveState() and restoreState() carry the value along with the
 * parent snapshot.
 */
package unnamed;

import Main.SuperClass;

import java.util.Vector;

// Строка текста, поле значения или кнопка.
// Стиль 0 — кнопка, 1 — строка списка, 2 — кнопка диалога; без стиля — поле или надпись.
public final class TextItem extends Widget {
	public static final int NUMBER = 0, DATE = 1, TIME = 2;

	public int style = -1;
	public boolean framed;
	public int padding;
	public int format = -1;
	private int value;
	/**
	 * Inclusive bounds checked by change(); a key result outside them is dropped with no change.
	 */
	private int min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;
	private byte[][] options;
	private byte[] caption;
	private byte[] right;
	private int icon = -1;
	private boolean mark;
	/**
	 * Digits typed into a time field, of which the last four are kept.
	 */
	private int typed;

	public TextItem(int code, BaseScreen screen) {
		super(code, screen);
		setWidth(screen.width - 20);
		setHeight(defaultFont.height + 6);
	}

	public TextItem(int code, BaseScreen screen, int style) {
		this(code, screen);
		this.style = style;
		if (style != 1) {
			setWidth(style == 2 ? 90 : screen.width - 40);
			setHeight(defaultFont.height + 8);
		}
	}

	/**
	 * The text area is the widget width minus the inner margin (2 for NUMBER, 8 otherwise) and
	 * minus the caption width plus 4. format is read as it stands at this call, so setNumber()
	 * alone does not resize the area.
	 */
	public final void setWidth(int width) {
		super.setWidth(width);
		// номер урока (17 px) помещается и двузначным
		model.setWidth(width - (format == NUMBER ? 2 : 8) - (caption != null ? defaultFont.measureWidth(caption) + 4 : 0));
	}

	public final void setNumber(int n, int fmt) {
		format = fmt;
		value = n;
		showValue();
	}

	public final void setOptions(byte[][] opts, int index) {
		options = opts;
		multiItem = true;
		value = index;
		showValue();
	}

	public final void resetValue() {
		setState(0);
	}

	public final void setCaption(byte[] text) {
		caption = text;
		setWidth(width);
		markDirty();
	}

	public final void setText(byte[] text) {
		setData(text);
	}

	public final void setRange(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public final int getValue() {
		return value;
	}

	public final void setState(int v) {
		value = v;
		showValue();
	}

	// Новое значение: отметка изменения и действие экрана
	public final void setValue(int v) {
		if (v != value) {
			setState(v);
			modified = true;
			screen.attachItem(this);
		}
	}

	private void showValue() {
		if (options != null) {
			// An index outside the options shows the first option instead.
			setData(options[value >= 0 && value < options.length ? value : 0]);
		} else if (format == DATE) {
			setData(value == 0 ? BitmapFont.DASH : dateLabel(value));
		} else if (format == TIME) {
			setData(value < 0 ? BitmapFont.DASH : formatTime(value));
		} else if (format == NUMBER) {
			setData(number(value));
		}
		markDirty();
	}

	public final void setSlot(int no, byte[] name, boolean details, int start, int end) {
		// A start of -1 leaves out the times; with no 1, start 30600 and end 33300, the row reads
		// 1. 8:30-9:15 followed by the name.
		byte[] times = start == -1 ? BitmapFont.EMPTY : concat(formatTime(start), BitmapFont.DASH, formatTime(end), BitmapFont.SPACE);
		setData(concat(number(no), BitmapFont.PERIOD_SPACE, times, name));
		mark = details;
	}

	public final void setEntry(int prio, int iconId, int time, byte[] name) {
		icon = iconId;
		setEntry(prio, concat(formatTime(time), BitmapFont.SPACE, name));
	}

	public final void setEntry(int prio, byte[] name) {
		setData(prio > 0 ? concat(new byte[] {68}, BitmapFont.SPACE, name) : name);
	}

	public final void setEntry(int prio, int date, byte[] name) {
		setEntry(prio, concat(dateLabel(date), BitmapFont.SPACE, name));
	}

	public final void setLabel(byte[] text) {
		setData(text);
		setEnabled(false);
	}

	public final void setContent(byte[] text, int mode) {
		right = text;
		setData(BitmapFont.EMPTY);
		markDirty();
	}

	public final void onKeyDown(int keyCode, int action) {
		if (!enabled) return;
		int step = action == 2 ? -1 : action == 5 ? 1 : 0;
		if (step != 0 && (options != null || format == DATE || format == TIME)) {
			int v = value;
			if (options != null) {
				v = (v + step + options.length) % options.length;
			} else if (format == DATE) {
				// An empty date (0) starts from today, so the first step lands one day before or
				// after today.
				v = addDays(v == 0 ? today : v, step);
			} else {
				// An unset time counts as 0; each step is 300 seconds, so 27000 becomes 27300 on a
				// forward step.
				v = (v < 0 ? 0 : v) + step * 300;
			}
			change(v);
		} else if (format == TIME && keyCode >= 48 && keyCode <= 57) {
			// время набирается цифрами: ЧЧММ
			typed = (typed % 1000) * 10 + keyCode - 48;
			// Each digit is appended to at most three kept digits, and the result is read as HHMM
			// with hours modulo 24 and minutes modulo 60. Keys 0, 7, 4, 5 give 0, 7, 74 and then
			// 745, which is 7 h 45 min, 27900 seconds; each step calls change().
			change((typed / 100 % 24) * 3600 + (typed % 100 % 60) * 60);
		} else if (action == 8) {
			screen.attachItem(this);
		}
	}

	private void change(int v) {
		// On screen type 33, times are first clamped to SuperClass.minTime..maxTime.
		if (format == TIME && screen.screenType == 33) {
			v = v < SuperClass.minTime ? SuperClass.minTime : v > SuperClass.maxTime ? SuperClass.maxTime : v;
		}
		if (v >= min && v <= max) {
			setValue(v);
		}
	}

	// Снимок поля перед выбором картинки или даты: и значение
	public final Object saveState() {
		// The value goes after the parent's entries; restoreState() reads it back at index 2, so
		// the parent snapshot must hold exactly two entries.
		Vector v = (Vector) super.saveState();
		v.addElement(new Integer(value));
		return v;
	}

	public final void restoreState(Object state) {
		super.restoreState(state);
		setState(((Integer) ((Vector) state).elementAt(2)).intValue());
	}

	public final void paint(int x, int y) {
		if (canSkipPaint()) return;
		graphics.setColor(style == 0 || style == 2 ? (focused ? 0x5AEB12 : 0xFDD044) : focused ? 0xE4FFD0 : padding == 3 ? 0xEEEEEE : screen.fillColor);
		graphics.fillRect(x, y, width, height);
		int tx = x + (format == NUMBER ? 1 : 4);
		if (caption != null) {
			labelFont.drawText(caption, tx, y + (height - labelFont.height) / 2);
			tx += labelFont.measureWidth(caption) + 4;
		}
		if (icon != -1) {
			GameCanvas.drawImageById(icon, tx, y + (height - imageHeight(icon)) / 2);
			tx += imageWidth(icon) + 2;
		}
		model.drawText(tx, y);
		if (right != null) {
			defaultFont.drawText(right, x + width - 4 - defaultFont.measureWidth(right), y + (height - defaultFont.height) / 2);
		}
		if (mark) {
			graphics.setColor(0xC07601);
			graphics.fillRect(x + width - 8, y + height / 2 - 2, 4, 4);
		}
		if (alignment == 4) {
			graphics.setColor(0xC07601);
			graphics.fillTriangle(x + width - 12, y + height / 2 - 4, x + width - 12, y + height / 2 + 4, x + width - 8, y + height / 2);
		}
		if (framed || style == 0 || style == 2 || focused) {
			graphics.setColor(focused ? 0x42C102 : 0xC07601);
			graphics.drawRect(x, y, width - 1, height - 1);
		}
		drawHighlight(x, y, width, height);
		dirty = false;
	}
}
