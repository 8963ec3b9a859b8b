/*
 * Holds the program's shared static state and utility routines; the classes in the same program
 * read and write its fields directly. Text, image, command, screen and handbook tables are parsed
 * lazily from line-based resources under /Res, each on its first request, and then kept in static
 * fields. Dates are packed ints, (year << 16) | (month << 8) | day, converted through a continuous
 * day count for arithmetic and weekday maths. init must run before the engine starts: it loads
 * texts, fonts, commands and stored data, then creates the canvas, the fixed images and the Game
 * engine. Key and link events are queued here and drained by the engine thread.
 */
package Main;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import Controls.Memo;

import unnamed.BaseScreen;
import unnamed.BitmapFont;
import unnamed.Button;
import unnamed.GridView;
import unnamed.Spinner;
import unnamed.Widget;
import unnamed.BluetoothLink;
import unnamed.ByteBuffer;
import unnamed.Cache;
import unnamed.ExceptionCanvas;
import unnamed.FormulaNode;
import unnamed.Game;
import unnamed.GameCanvas;
import unnamed.ListMenu;
import unnamed.SlotRecord;
import unnamed.SmsChannel;
import unnamed.Stores;
import unnamed.TextPager;
import unnamed.ThreadLock;

// ============================================
// КЛАСС: SuperClass
//   Общие данные и функции программы: тексты,
//   даты, картинки и шрифты, состояние экранов.
// ============================================
public class SuperClass {

	// Команда программных клавиш
	public static class MyCommand {
		public int id;
		public byte[] label = BitmapFont.EMPTY;
		public byte[] hint = BitmapFont.EMPTY;
		/**
		 * When non-null, choosing this command in Game.softKey opens the command bar listing these
		 * command ids instead of executing the command.
		 */
		public int[] children;
		public int type;
		public int icon;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Холст, потоки, жизненный цикл
	public static Graphics graphics;
	/**
	 * The engine instance; handleKey drops keys while it is still null, and linkListener is
	 * pointed at it at the end of init.
	 */
	public static Game engine;
	public static GameCanvas mainCanvas;
	public static Thread canvasThread, engineThread;
	public static boolean running, engineRunning, soundRunning;
	/**
	 * Held by the engine thread while it handles a key or event and by Game.update for each tick,
	 * so input handling and per-tick updates never run at the same time.
	 */
	public static ThreadLock paintLock;
	public static boolean resizing, inputLocked;
	public static int detailLevel;
	/**
	 * Milliseconds between the last two timeTick calls; Game.update subtracts it from the message
	 * auto-close timer.
	 */
	public static int frameTime;
	public static Runtime runtime;
	private static long lastTick;
	private static boolean soundAvailable;
	private static Player player;
	/**
	 * Makes finishIntro run only once.
	 */
	private static boolean introDone;

	// Картинки и шрифты
	public static Image[] fixedImages = new Image[21];
	/**
	 * Images loaded by getImage, keyed by Integer id; entries are kept for the whole run.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * Parsed /Res/images lines, keyed either by a bare number or by "a:lo:hi"; built on the first
	 * imageEntry call.
	 */
	private static Hashtable imageTable;
	public static BitmapFont defaultFont, boldFont, titleFont, largeFont, mediumFont, lightFont, plainFont,
			bodyFont, labelFont, smallFont, regularFont, menuFont, buttonFont;

	// Тексты
	private static byte[][] texts;

	// Даты
	public static int today;
	/**
	 * Year for which markedDays was last generated; 0 until generateHolidays runs.
	 */
	public static int holidayYear = 0;
	/**
	 * Full packed dates produced by generateHolidays, all in the same year.
	 */
	public static int[] markedDays = new int[0];

	// Состояние программы
	public static int selectedDate, defaultDate, lastDate;
	/**
	 * editIndex -1 means a new record: Game.save adds a record when getById finds nothing for it.
	 * pendingIndex -1 means no selection to restore; Game.back sets it from the saved history
	 * entry and build clears it again.
	 */
	public static int editIndex = -1, pickMode, imageIndex, pendingIndex = -1, lastMenuSelection, viewMode;
	public static int loadState, minTime, maxTime, currentItemId;
	public static boolean evenWeek, silentSelect, syncPending, compactLayout, wideLayout, touchLayout,
			hideSoftKeys, fixedSoftKeys, soundOn = true, menuFlag, wrapAround, abort, textBoxOpen,
			suppressFocusEvents;
	public static Vector snapshot;
	/**
	 * Each element is a Vector: element 0 an Integer index, element 1 the title bytes, then the
	 * content items (text bytes, FormulaNode or picture Integer).
	 */
	public static Vector customLists = new Vector();
	public static FormulaNode editedFormula;
	public static SlotRecord currentTimetable;
	public static ListMenu activeList;
	public static byte[] draftText = BitmapFont.EMPTY, savedName = BitmapFont.EMPTY, savedNote = BitmapFont.EMPTY;

	// Данные, команды, обмен
	public static Stores schedule;
	/**
	 * Exported schedule bytes waiting to be sent over Bluetooth or SMS; Game fills it from
	 * schedule.export before each transfer.
	 */
	public static byte[] storage = BitmapFont.EMPTY;
	public static ByteBuffer buffer;
	public static MyCommand[] allCommands;
	public static BluetoothLink link, loader;
	public static SuperClass linkListener;
	public static SmsChannel smsChannel;
	public static byte[] sentText = BitmapFont.EMPTY, sentTextSuffix = BitmapFont.EMPTY;
	/**
	 * Only slots 8–15 are written, by computeStats.
	 */
	public static int[] stats = new int[16];
	/**
	 * keyQueue holds int[]{keyCode, type} and eventQueue holds Object[]{Integer code, link,
	 * argument}; both are filled from other threads and drained by Game.run, always under a lock
	 * on the queue itself.
	 */
	public static Vector keyQueue = new Vector();
	public static Vector eventQueue = new Vector();

	public SuperClass() {
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Байты и тексты
	public static boolean bytesEqual(byte[] a, byte[] b) {
		// Two nulls compare equal; a single null equals nothing.
		if (a == null || b == null) return a == b;
		if (a.length != b.length) return false;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) return false;
		}
		return true;
	}

	public static byte[] slice(byte[] src, int from, int to) {
		// An empty or reversed range returns the shared empty array rather than a new one, so
		// callers must not write into the result.
		if (to <= from) return BitmapFont.EMPTY;
		byte[] res = new byte[to - from];
		System.arraycopy(src, from, res, 0, res.length);
		return res;
	}

	/**
	 * Null parts are skipped, so concat(a, null, b) equals concat(a, b); the result length is the
	 * sum of the non-null lengths.
	 */
	public static byte[] concat(byte[]... parts) {
		int size = 0;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null) size += parts[i].length;
		}
		byte[] res = new byte[size];
		int pos = 0;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null) {
				System.arraycopy(parts[i], 0, res, pos, parts[i].length);
				pos += parts[i].length;
			}
		}
		return res;
	}

	public static void putBytes(byte[] dst, int pos, byte[] src) {
		System.arraycopy(src, 0, dst, pos, src.length);
	}

	public static int indexOf(byte[] a, byte v) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) return i;
		}
		return -1;
	}

	public static void transformBytes(byte[] a, byte from, byte to) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == from) a[i] = to;
		}
	}

	/**
	 * Big-endian: the bytes 01 02 03 04 read as 0x01020304. The & 0xFF masks stop sign extension
	 * of negative bytes.
	 */
	public static int readInt(byte[] a, int off) {
		return ((a[off] & 0xFF) << 24) | ((a[off + 1] & 0xFF) << 16) | ((a[off + 2] & 0xFF) << 8) | (a[off + 3] & 0xFF);
	}

	public static void writeInt(byte[] a, int off, int v) {
		a[off] = (byte) (v >> 24);
		a[off + 1] = (byte) (v >> 16);
		a[off + 2] = (byte) (v >> 8);
		a[off + 3] = (byte) v;
	}

	// Таблица текстов: строка N файла /Res/texts — текст с номером N
	public static byte[] getText(int id) {
		// The whole table is built on the first call; line N of /Res/texts becomes text N, which
		// is why readLines keeps empty lines.
		if (texts == null) {
			Vector lines = readLines("/Res/texts");
			texts = new byte[lines.size()][];
			for (int i = 0; i < texts.length; i++) {
				String s = (String) lines.elementAt(i);
				int k;
				// Turns each two-character escape backslash-n in the resource into a real newline
				// before conversion to font codes.
				while ((k = s.indexOf("\\n")) != -1) {
					s = s.substring(0, k) + "\n" + s.substring(k + 2);
				}
				texts[i] = BitmapFont.stringToCodes(s);
			}
		}
		// Unknown or negative ids yield an empty text rather than an exception.
		return id >= 0 && id < texts.length ? texts[id] : BitmapFont.EMPTY;
	}

	// Строки текстового ресурса в UTF-8
	public static Vector readLines(String res) {
		Vector lines = new Vector();
		try {
			InputStream is = SuperClass.class.getResourceAsStream(res);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			// Reads the entire resource into memory first, then decodes it as UTF-8 in one go, so
			// multi-byte characters are never split across 1024-byte chunks.
			while ((n = is.read(chunk)) > 0) {
				out.write(chunk, 0, n);
			}
			is.close();
			String all = new String(out.toByteArray(), "UTF-8");
			int start = 0;
			// Splits on newlines and drops a trailing carriage return; a final newline does not
			// add an empty last line because the loop stops when start reaches the length.
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end == -1) end = all.length();
				String line = all.substring(start, end);
				if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
				lines.addElement(line);
				start = end + 1;
			}
		} catch (Exception e) {
			// A missing resource makes getResourceAsStream return null; the resulting exception is
			// only printed, and the Vector comes back empty.
			System.out.println("resource " + res + ": " + e);
		}
		return lines;
	}

	public static byte[] number(int n) {
		return BitmapFont.stringToCodes(String.valueOf(n));
	}

	public static byte[] padDigits(int n) {
		// Pads one-digit values to two digits: 5 becomes "05", 12 stays "12".
		return n < 10 ? concat(BitmapFont.ZERO, number(n)) : number(n);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Даты: (год << 16) | (месяц << 8) | день
	private static int toDays(int date) {
		// Converts a packed date into a count of days; dayOfWeek treats count 0 as a Thursday.
		int y = date >> 16, m = (date >> 8) & 0xFF, d = date & 0xFF;
		// Counts the year from March, so that February, with its variable length, is the last
		// month of the shifted year.
		if (m <= 2) y--;
		int era = (y >= 0 ? y : y - 399) / 400;
		int yoe = y - era * 400;
		// Day of the shifted year: March maps to 0 and January to 10; the term (153 * m + 2) / 5
		// gives the number of days before month m, with March 0, April 31 and May 61.
		int doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
		int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
		return era * 146097 + doe - 719468;
	}

	private static int fromDays(int z) {
		// Inverse of toDays: splits the day count into 400-year eras, then years, then the
		// March-based day of year, and repacks month and day.
		z += 719468;
		int era = (z >= 0 ? z : z - 146096) / 146097;
		int doe = z - era * 146097;
		int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
		int doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
		int mp = (5 * doy + 2) / 153;
		int d = doy - (153 * mp + 2) / 5 + 1;
		int m = mp < 10 ? mp + 3 : mp - 9;
		int y = yoe + era * 400 + (m <= 2 ? 1 : 0);
		return (y << 16) | (m << 8) | d;
	}

	public static int addDays(int date, int n) {
		return fromDays(toDays(date) + n);
	}

	public static int daysBetween(int a, int b) {
		return toDays(a) - toDays(b);
	}

	// 0 — понедельник
	public static int dayOfWeek(int date) {
		// With Monday as 0, day 0 gives (0 + 3) % 7 = 3, a Thursday; the extra + 7 and % 7 keep
		// negative counts in range, for example -4 gives ((-1 % 7) + 7) % 7 = 6, a Sunday.
		return ((toDays(date) + 3) % 7 + 7) % 7;
	}

	public static int daysInMonth(int month, int year) {
		// Gregorian rule: 1900 has 28 days in February because it is divisible by 100 but not by
		// 400, while 2000 has 29.
		if (month == 2) return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0 ? 29 : 28;
		return month == 4 || month == 6 || month == 9 || month == 11 ? 30 : 31;
	}

	// Номер недели по ISO 8601
	public static int weekNumber(int date) {
		// Moves to the Thursday of the same Monday-based week. The week number is then counted
		// from January 1 of that Thursday's year, so late-December or early-January days land in
		// the right year's week.
		int thursday = addDays(date, 3 - dayOfWeek(date));
		// Masking keeps the year and ORs in month 1, day 1, so the difference from that date,
		// divided by 7, plus 1, gives the week number.
		return daysBetween(thursday, (thursday & 0xFFFF0000) | 0x101) / 7 + 1;
	}

	public static byte[] monthName(int month) {
		// Month texts are consecutive in the text table, offset 212 plus the month number.
		return getText(212 + month);
	}

	public static byte[] dateLabel(int date) {
		// Formats as day.month.year with two-digit day and month; the year is printed unpadded.
		return concat(padDigits(date & 0xFF), BitmapFont.PERIOD, padDigits((date >> 8) & 0xFF), BitmapFont.PERIOD,
				number(date >> 16));
	}

	public static byte[] dateTitle(int date) {
		return concat(dateLabel(date), BitmapFont.COMMA_SPACE, getText(83 + dayOfWeek(date)));
	}

	public static byte[] dayHeader(int date) {
		return dateTitle(date);
	}

	public static byte[] formatTime(int seconds) {
		// 3725 seconds gives 1 hour and 2 minutes and prints "1:02"; hours are not padded and
		// seconds are dropped.
		return concat(number(seconds / 3600), BitmapFont.COLON, padDigits(seconds / 60 % 60));
	}

	public static int currentTime() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
	}

	private static int currentDate() {
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, hence the + 1 to match the packed format.
		return (c.get(Calendar.YEAR) << 16) | ((c.get(Calendar.MONTH) + 1) << 8) | c.get(Calendar.DAY_OF_MONTH);
	}

	// Государственные праздники года
	public static void generateHolidays(int date) {
		int year = date >> 16;
		// Each entry holds month and day in the low 16 bits; ORing in year << 16 gives the full
		// packed date.
		int[] days = {0x101, 0x102, 0x103, 0x104, 0x105, 0x106, 0x107, 0x108, 0x217, 0x308, 0x501, 0x509, 0x60C, 0xB04};
		markedDays = new int[days.length];
		for (int i = 0; i < days.length; i++) {
			markedDays[i] = (year << 16) | days[i];
		}
		holidayYear = year;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Картинки
	public static int imageId(int a, int b, int c) {
		// Packs the first argument above bit 16, the third into bits 8–15 and the second into bits
		// 0–7; getImage unpacks them in that same order.
		return (a << 16) | (c << 8) | b;
	}

	public static Image getImage(int id) {
		// Negative ids select a screen-sized image built by initFixedImages: id -3 gives
		// fixedImages[3].
		if (id < 0) return fixedImages[-id];
		Integer key = new Integer(id);
		Image img = (Image) imageCache.get(key);
		if (img == null) {
			// Passes the low byte as lo and bits 8–15 as hi, so imageEntry is queried with the
			// same values that imageId received as b and c.
			img = loadImage((id >> 16) & 0xFFFF, id & 0xFF, (id >> 8) & 0xFF, 0);
			imageCache.put(key, img);
		}
		return img;
	}

	public static int imageWidth(int id) {
		return getImage(id).getWidth();
	}

	public static int imageHeight(int id) {
		return getImage(id).getHeight();
	}

	// Описание картинки или шрифта из таблицы /Res/images
	private static String[] imageEntry(int a, int lo, int hi) {
		// Each table line has up to six space-separated fields, and any remaining text is kept
		// whole as a seventh field (the glyph list of a font). Comment lines starting with # and
		// blank lines are skipped.
		if (imageTable == null) {
			imageTable = new Hashtable();
			Vector lines = readLines("/Res/images");
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.elementAt(i);
				if (line.length() == 0 || line.charAt(0) == '#') continue;
				Vector parts = new Vector();
				int pos = 0;
				// Consecutive spaces produce no empty fields, because only non-empty pieces are
				// added.
				while (parts.size() < 6 && pos < line.length()) {
					int end = line.indexOf(' ', pos);
					if (end == -1) end = line.length();
					if (end > pos) parts.addElement(line.substring(pos, end));
					pos = end + 1;
				}
				if (pos < line.length()) parts.addElement(line.substring(pos));
				String[] entry = new String[parts.size()];
				parts.copyInto(entry);
				String id = entry[0];
				// A first field such as "900-908" registers the same entry under every number in
				// that range, both ends included.
				int dash = id.indexOf('-');
				if (dash > 0) {
					int last = Integer.parseInt(id.substring(dash + 1));
					for (int k = Integer.parseInt(id.substring(0, dash)); k <= last; k++) {
						imageTable.put(String.valueOf(k), entry);
					}
				} else {
					imageTable.put(id, entry);
				}
			}
		}
		// A specific "a:lo:hi" key wins over the bare number, so one number can have variant
		// entries.
		String[] entry = (String[]) imageTable.get(a + ":" + lo + ":" + hi);
		return entry != null ? entry : (String[]) imageTable.get(String.valueOf(a));
	}

	public static Image loadImage(int a, int lo, int hi, int flags) {
		String[] entry = imageEntry(a, lo, hi);
		// Unlisted ids still get a drawable 8×8 placeholder, so callers never receive null.
		if (entry == null) {
			return blankImage(8, 8, 0xC0C0C0);
		}
		// A second field of "font" renders a glyph strip; otherwise fields 1–3 give width, height
		// and a hex fill colour for a placeholder image.
		if (entry[1].equals("font")) {
			return glyphStrip(entry);
		}
		return blankImage(Integer.parseInt(entry[1]), Integer.parseInt(entry[2]), Integer.parseInt(entry[3], 16));
	}

	// Пустая картинка-заглушка с рамкой
	private static Image blankImage(int w, int h, int color) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		// The border colour is the fill colour at half brightness: each channel is shifted right
		// once and masked so no bit spills into the channel below.
		g.setColor((color >> 1) & 0x7F7F7F);
		g.drawRect(0, 0, w - 1, h - 1);
		return img;
	}

	// Полоса символов шрифта, нарисованная шрифтом телефона
	private static Image glyphStrip(String[] entry) {
		// The width file is read as: one skipped byte, one byte of cell height, then 255 glyph
		// widths, indexed by font code. If reading fails, all widths stay 0 and height stays 12,
		// which gives a 1-pixel-wide strip.
		byte[] widths = new byte[255];
		int height = 12;
		try {
			InputStream is = SuperClass.class.getResourceAsStream("/Res/" + entry[2]);
			is.read();
			height = is.read();
			new DataInputStream(is).readFully(widths);
			is.close();
		} catch (Exception e) {
		}
		int total = 0;
		for (int i = 0; i < 255; i++) {
			total += widths[i] & 0xFF;
		}
		Font font = Font.getFont(Font.FACE_SYSTEM, Integer.parseInt(entry[3]), Integer.parseInt(entry[4]));
		// A zero total width would make createImage fail, hence the minimum width of 1.
		Image canvas = Image.createImage(total > 0 ? total : 1, height);
		Graphics g = canvas.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, canvas.getWidth(), height);
		g.setColor(0);
		g.setFont(font);
		String chars = entry.length > 6 ? entry[6] : null;
		int x = 0;
		for (int i = 0; i < 255; i++) {
			int w = widths[i] & 0xFF;
			// The glyph characters come from the seventh table field when it is present (missing
			// positions become spaces); otherwise each code is converted through BitmapFont.
			char ch = chars != null ? (i < chars.length() ? chars.charAt(i) : ' ')
					: BitmapFont.codesToString(new byte[] {(byte) i}).charAt(0);
			if (w > 0 && ch != ' ') {
				// Clipping keeps wide system glyphs inside their own cell, and the glyph is
				// centred horizontally and vertically in its cell.
				g.setClip(x, 0, w, height);
				g.drawChar(ch, x + (w - font.charWidth(ch) + 1) / 2, (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}
			x += w;
		}
		int[] rgb = new int[canvas.getWidth() * height];
		canvas.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), height);
		int color = Integer.parseInt(entry[5], 16);
		for (int i = 0; i < rgb.length; i++) {
			int p = rgb[i];
			// Converts black-on-white into alpha: pure black becomes 255 (opaque), white becomes
			// 0, and a mid grey of 0x808080 gives 255 - 128 = 127. Every pixel then takes the same
			// RGB colour from field 5.
			int alpha = 255 - (((p >> 16) & 0xFF) + ((p >> 8) & 0xFF) + (p & 0xFF)) / 3;
			rgb[i] = (alpha << 24) | color;
		}
		return Image.createRGBImage(rgb, canvas.getWidth(), height, true);
	}

	// Шрифт по номеру из таблицы картинок
	public static BitmapFont loadFont(int id) {
		// Field 2 of the font's table entry names the width file; the same entry's image id is
		// given to BitmapFont.
		return new BitmapFont(imageId(id, 0, 0), "/Res/" + imageEntry(id, 0, 0)[2], false);
	}

	public static byte[] loadData(int id) {
		return new ByteBuffer("/Res/" + id).data;
	}

	public static Image getLineImage(TextPager pager, int line) {
		// Key: the page id sits above the low 8 bits, and the line number fills those 8 bits.
		Integer key = new Integer((pager.pageId << 8) | line);
		Image img = (Image) Cache.lines.get(key);
		if (img == null) {
			// Once the cache holds more than 300 rendered lines, it is emptied completely before
			// the new line is added.
			if (Cache.lines.size() > 300) Cache.reload();
			img = pager.renderLine(line);
			Cache.lines.put(key, img);
		}
		return img;
	}

	// Картинки, зависящие от размеров экрана
	public static void initFixedImages() {
		int w = GameCanvas.width;
		Image[] images = new Image[21];
		images[0] = headerImage(w, 46);
		images[1] = headerImage(w, 24);
		int memo = w - 20;
		images[8] = frameImage(memo, 16, 0x5AEB12, 0x42C102, true);
		images[9] = frameImage(memo, 4, 0x5AEB12, 0x42C102, true);
		images[10] = frameImage(memo, 4, 0x5AEB12, 0x42C102, false);
		images[11] = frameImage(memo, 4, 0xFDD044, 0xC07601, false);
		images[12] = frameImage(memo, 16, 0xFDD044, 0xC07601, true);
		images[13] = frameImage(memo, 4, 0xFDD044, 0xC07601, true);
		// Images 16–20 are 7 pixels wide, and each is shorter than the screen by its own offset.
		int[] offsets = {-66, -88, -86, -108, -73};
		for (int i = 0; i < 5; i++) {
			images[16 + i] = blankImage(7, GameCanvas.height + offsets[i], 0xE8E8E8);
		}
		// The new set is built in a local array and swapped in with one assignment, so getImage
		// sees either the old complete set or the new one.
		fixedImages = images;
	}

	private static Image headerImage(int w, int h) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(0xFFE9A8);
		g.fillRect(0, 0, w, h);
		g.setColor(0xF5C542);
		// The top 24 rows form a darker band with a line on its last row; a second line closes the
		// bottom edge.
		g.fillRect(0, 0, w, 24);
		g.setColor(0xC07601);
		g.drawLine(0, 23, w, 23);
		g.drawLine(0, h - 1, w, h - 1);
		return img;
	}

	private static Image frameImage(int w, int h, int light, int dark, boolean top) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		g.setColor(light);
		// Images 4 pixels high or less keep a plain white fill; taller ones are filled with the
		// light colour except for their bottom 2 rows.
		if (h > 4) g.fillRect(0, 0, w, h - 2);
		g.setColor(dark);
		// The dark horizontal edge goes on the top row or the bottom row depending on top, and
		// both sides always get dark vertical edges.
		g.drawLine(1, top ? 0 : h - 1, w - 2, top ? 0 : h - 1);
		g.drawLine(0, 0, 0, h - 1);
		g.drawLine(w - 1, 0, w - 1, h - 1);
		return img;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Жизненный цикл
	public static void checkSound() {
		// Sound is enabled only if the MMAPI Manager class can be loaded on this device.
		soundAvailable = hasClass("javax.microedition.media.Manager");
	}

	public static void init() {
		runtime = Runtime.getRuntime();
		// Loads the whole text table now instead of on the first screen draw.
		getText(0);
		defaultFont = loadFont(800);
		boldFont = loadFont(801);
		titleFont = loadFont(802);
		largeFont = loadFont(803);
		mediumFont = loadFont(804);
		lightFont = loadFont(805);
		plainFont = loadFont(806);
		labelFont = loadFont(807);
		menuFont = loadFont(808);
		buttonFont = loadFont(809);
		// These three font slots share the default font object rather than loading files of their
		// own.
		bodyFont = regularFont = smallFont = defaultFont;

		// The start date is used both as today and as the default date for pickers.
		today = defaultDate = currentDate();
		sentText = getText(101);
		lastTick = System.currentTimeMillis();
		paintLock = new ThreadLock();
		buffer = new ByteBuffer(1024);
		loadCommands();

		schedule = new Stores();
		schedule.load();

		// Created before initFixedImages, which sizes its images from GameCanvas.width and height.
		mainCanvas = new GameCanvas(Midlet.instance);
		initFixedImages();
		engine = new Game();
		// The engine is created last, after the fonts, commands, stored data and canvas it reads,
		// and then becomes the listener for link events.
		linkListener = engine;
	}

	// Таблица команд /Res/commands: id;тип;значок;подкоманды;название;подсказка
	private static void loadCommands() {
		// All 200 slots get a command object with an empty label, so any id in range can be looked
		// up even if /Res/commands does not list it.
		allCommands = new MyCommand[200];
		for (int i = 0; i < allCommands.length; i++) {
			allCommands[i] = new MyCommand();
			allCommands[i].id = i;
		}
		Vector lines = readLines("/Res/commands");
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (line.length() == 0 || line.charAt(0) == '#') continue;
			String[] f = new String[6];
			int pos = 0;
			for (int k = 0; k < 6; k++) {
				int end = line.indexOf(';', pos);
				// The sixth field takes the rest of the line, so a hint may itself contain
				// semicolons.
				if (end == -1 || k == 5) end = line.length();
				f[k] = line.substring(pos, end);
				pos = end + 1;
			}
			MyCommand c = allCommands[Integer.parseInt(f[0])];
			c.type = f[1].length() > 0 ? Integer.parseInt(f[1]) : 0;
			c.icon = f[2].length() > 0 ? Integer.parseInt(f[2]) : 0;
			if (f[3].length() > 0) {
				Vector ids = new Vector();
				int p = 0;
				// The comma list "3,7" gives children {3, 7}. Using <= makes the piece after the
				// last comma get added too.
				while (p <= f[3].length()) {
					int end = f[3].indexOf(',', p);
					if (end == -1) end = f[3].length();
					ids.addElement(f[3].substring(p, end));
					p = end + 1;
				}
				c.children = new int[ids.size()];
				for (int k = 0; k < c.children.length; k++) {
					c.children[k] = Integer.parseInt((String) ids.elementAt(k));
				}
			}
			c.label = BitmapFont.stringToCodes(f[4]);
			c.hint = BitmapFont.stringToCodes(f[5]);
		}
	}

	public static void resume() {
		if (engine != null) {
			engine.invalidate();
		}
	}

	public static void timeTick() {
		long now = System.currentTimeMillis();
		// Frame time is measured from the previous tick, or from init for the first tick.
		frameTime = (int) (now - lastTick);
		lastTick = now;
		// Re-reading the date on every tick lets today follow the clock past midnight.
		today = currentDate();
	}

	// Нажатия клавиш передаются потоку движка
	public static void handleKey(int keyCode, int type) {
		if (engine == null) return;
		// Only queued here; Game.run handles keys on the engine thread while holding paintLock.
		synchronized (keyQueue) {
			keyQueue.addElement(new int[] {keyCode, type});
		}
	}

	// События Bluetooth передаются потоку движка
	public static void postEvent(int code, BluetoothLink src, Object arg) {
		synchronized (eventQueue) {
			eventQueue.addElement(new Object[] {new Integer(code), src, arg});
		}
	}

	public static void onSmsEvent(int code, Object arg) {
		// SMS codes are moved up by 100 so they cannot clash with BluetoothLink codes 0–9 in
		// Game.onEvent.
		postEvent(100 + code, null, arg);
	}

	public static void finishIntro() {
		// Later calls return at once, so the music is stopped and the screen refreshed a single
		// time.
		if (introDone) return;
		introDone = true;
		stopMusic();
		if (engine != null) {
			engine.invalidate();
		}
	}

	public static void playMusic(String res) {
		// Does nothing when the media API is absent (see checkSound) or sound is switched off; any
		// failure while creating or starting the player just leaves no player.
		if (!soundAvailable || !soundOn) return;
		try {
			player = Manager.createPlayer(SuperClass.class.getResourceAsStream(res), "audio/midi");
			player.realize();
			player.start();
			soundRunning = true;
		} catch (Throwable e) {
			// Throwable is caught so that errors thrown by the media API also leave the program
			// running, just silent.
			player = null;
		}
	}

	private static void stopMusic() {
		try {
			if (player != null) {
				player.close();
			}
		} catch (Throwable e) {
		}
		player = null;
	}

	public static void bsod(String msg) {
		System.out.println("Exception: " + msg);
		ExceptionCanvas canvas = new ExceptionCanvas();
		canvas.message = msg;
		Display.getDisplay(Midlet.instance).setCurrent(canvas);
	}

	public static void releaseResources() {
		// Stored data is saved first, so a failing disconnect below cannot stop the save.
		if (schedule != null) {
			schedule.save();
		}
		stopMusic();
		try {
			if (link != null) link.disconnect();
			if (loader != null) loader.disconnect();
		} catch (Exception e) {
		}
	}

	public static boolean isLinkAvailable() {
		return hasClass("javax.bluetooth.LocalDevice");
	}

	public static boolean isSmsAvailable() {
		return hasClass("javax.wireless.messaging.MessageConnection");
	}

	private static boolean hasClass(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Throwable e) {
			// Missing optional APIs can surface as errors, not just exceptions, so Throwable is
			// caught.
			return false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Справочник /Res/handbook: "= раздел", "- статья", строки текста,
	// "$ формула" (шестнадцатеричный FormulaNode.serialize), "@ картинка", "| таблица | ..."
	private static Vector handbook;

	private static Vector handbook() {
		if (handbook == null) {
			handbook = new Vector();
			Vector lines = readLines("/Res/handbook");
			Vector section = null, entry = null, table = null;
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.elementAt(i);
				// Marker lines are a marker character, a space, then the text; body is the text
				// after those two characters.
				String body = line.length() > 2 ? line.substring(2) : "";
				char kind = line.length() > 0 ? line.charAt(0) : ' ';
				// Consecutive table lines are collected, and the table is flushed into the current
				// article at the first line that is not a table row.
				if (kind != '|' && table != null) {
					entry.addElement(tableData(table));
					table = null;
				}
				if (kind == '=') {
					section = new Vector();
					section.addElement(BitmapFont.stringToCodes(body));
					handbook.addElement(section);
				} else if (kind == '-') {
					entry = new Vector();
					entry.addElement(BitmapFont.stringToCodes(body));
					section.addElement(entry);
				} else if (kind == '$') {
					// Two hex digits per byte: "0A1F" becomes the bytes 0x0A and 0x1F, which are
					// then turned back into a formula.
					byte[] data = new byte[body.length() / 2];
					for (int k = 0; k < data.length; k++) {
						data[k] = (byte) Integer.parseInt(body.substring(k * 2, k * 2 + 2), 16);
					}
					entry.addElement(FormulaNode.deserialize(data));
				} else if (kind == '@') {
					entry.addElement(new Integer(Integer.parseInt(body.trim())));
				} else if (kind == '|') {
					if (table == null) table = new Vector();
					table.addElement(line);
				} else if (entry != null && line.length() > 0) {
					entry.addElement(BitmapFont.stringToCodes(line));
				}
			}
			if (table != null) entry.addElement(tableData(table));
		}
		return handbook;
	}

	// Таблица в формате GridView.load: строки, столбцы, ячейки с длиной
	private static ByteBuffer tableData(Vector rows) {
		Vector cells = new Vector();
		int columns = 0;
		for (int r = 0; r < rows.size(); r++) {
			String row = (String) rows.elementAt(r);
			Vector cols = new Vector();
			// Starts after the leading bar. "| a | b |" gives the cells "a" and "b"; the text
			// after the final bar is empty, so it adds nothing.
			int pos = 1;
			while (pos < row.length()) {
				int end = row.indexOf('|', pos);
				if (end == -1) end = row.length();
				cols.addElement(BitmapFont.stringToCodes(row.substring(pos, end).trim()));
				pos = end + 1;
			}
			// Rows with fewer cells are padded with empty texts to the widest row's column count.
			columns = Math.max(columns, cols.size());
			cells.addElement(cols);
		}
		ByteBuffer bb = new ByteBuffer(4096);
		// Row and column counts are stored as single bytes, then the cells are written row by row.
		bb.writeByte((byte) rows.size());
		bb.writeByte((byte) columns);
		for (int r = 0; r < cells.size(); r++) {
			Vector cols = (Vector) cells.elementAt(r);
			for (int c = 0; c < columns; c++) {
				bb.writeByteArray(c < cols.size() ? (byte[]) cols.elementAt(c) : BitmapFont.EMPTY);
			}
		}
		// Rewound so the buffer is ready for GridView.load; buildWidgets also rewinds it before
		// each load, so a table can be shown more than once.
		bb.reset();
		return bb;
	}

	public static Vector listNames() {
		Vector names = new Vector();
		for (int i = 0; i < handbook().size(); i++) {
			names.addElement(pageTitle(i));
		}
		return names;
	}

	public static byte[] pageTitle(int section) {
		return (byte[]) ((Vector) handbook().elementAt(section)).elementAt(0);
	}

	public static Vector pageLines(int section) {
		Vector lines = new Vector();
		Vector entries = (Vector) handbook().elementAt(section);
		// Index 0 of a section is its title, so the loop starts at 1 and takes each article's
		// title.
		for (int i = 1; i < entries.size(); i++) {
			lines.addElement(((Vector) entries.elementAt(i)).elementAt(0));
		}
		return lines;
	}

	private static Vector entry(int category, int number) {
		// Article numbers start at 0 but sit after the section title, hence the + 1.
		return (Vector) ((Vector) handbook().elementAt(category)).elementAt(number + 1);
	}

	public static byte[] entryTitle(int category, int number) {
		return (byte[]) entry(category, number).elementAt(0);
	}

	public static Vector entryContent(int category, int number) {
		Vector content = new Vector();
		Vector e = entry(category, number);
		for (int i = 1; i < e.size(); i++) {
			content.addElement(e.elementAt(i));
		}
		return content;
	}

	// Элементы экрана для содержимого статьи или списка
	public static Vector buildWidgets(Vector content, boolean editable) {
		Vector widgets = new Vector();
		BaseScreen screen = engine.screen;
		// Editable content is a custom list: element 0 is its Integer index and is skipped, and
		// element 1, the title, becomes the memo with code 9994.
		for (int i = editable ? 1 : 0; i < content.size(); i++) {
			Object item = content.elementAt(i);
			Widget widget;
			if (item instanceof FormulaNode) {
				widget = new Button(0, screen, (FormulaNode) item);
			} else if (item instanceof Integer) {
				Spinner picture = new Spinner(0, screen);
				// A bare Integer is an image number, shown through the id imageId builds for it.
				picture.pushFrame(imageId(((Integer) item).intValue(), 0, 0), false);
				picture.setEnabled(true);
				widget = picture;
			} else if (item instanceof ByteBuffer) {
				((ByteBuffer) item).reset();
				GridView grid = new GridView(0, screen);
				grid.load((ByteBuffer) item, 0);
				widget = grid;
			} else {
				// Any other item is treated as a text.
				Memo memo = new Memo(editable && i == 1 ? 9994 : 0, screen, false, false);
				memo.setEnabled(true);
				memo.setData((byte[]) item);
				widget = memo;
			}
			widgets.addElement(widget);
		}
		return widgets;
	}

	public static boolean isPlain(Vector content) {
		for (int i = 0; i < content.size(); i++) {
			// Returns true for empty content as well.
			if (!(content.elementAt(i) instanceof byte[])) return false;
		}
		return true;
	}

	public static boolean isComplete(Vector content) {
		return true;
	}

	public static boolean nameExists(byte[] name) {
		for (int i = 0; i < customLists.size(); i++) {
			// Element 1 of each list is its title, matched byte for byte.
			if (bytesEqual(name, (byte[]) ((Vector) customLists.elementAt(i)).elementAt(1))) return true;
		}
		return false;
	}

	// Предмет есть в расписании, действующем сегодня
	public static boolean isShown(int subjectId) {
		SlotRecord timetable = schedule.findTimetable(today);
		if (timetable == null) return false;
		// weekdays returns seven flags, one per weekday, with 1 marking a day on which the subject
		// occurs in this timetable.
		int[] days = schedule.weekdays(timetable.getSlot(0), subjectId);
		for (int i = 0; i < 7; i++) {
			if (days[i] == 1) return true;
		}
		return false;
	}

	// Статистика года: расписания, предметы, уроки в неделю, задания, выполненные, заметки, напоминания, ссылки
	public static void computeStats(int date) {
		// The range runs from January 1 to December 31 of the given year, taken from the year bits
		// of the date.
		int from = (date & 0xFFFF0000) | 0x101, to = (date & 0xFFFF0000) | 0xC1F;
		stats[8] = schedule.timetables.findInRange(1, from, to).size();
		stats[9] = schedule.programs.size();
		SlotRecord timetable = schedule.findTimetable(date);
		int lessons = 0;
		for (int i = 0; timetable != null && i < schedule.assignments.size(); i++) {
			SlotRecord row = schedule.assignments.get(i);
			// Counts the rows of the date's timetable in which at least one of the two subject
			// slots (3 and 4) is set, that is, not -1.
			if (row.getSlot(1) == timetable.getSlot(0) && (row.getSlot(3) != -1 || row.getSlot(4) != -1)) lessons++;
		}
		stats[10] = lessons;
		Vector events = schedule.events.findInRange(1, from, to);
		stats[11] = events.size();
		int done = 0;
		for (int i = 0; i < events.size(); i++) {
			// Events whose slot 3 is 1 are counted as done.
			if (((SlotRecord) events.elementAt(i)).getSlot(3) == 1) done++;
		}
		stats[12] = done;
		stats[13] = schedule.notes.findInRange(2, from, to).size();
		stats[14] = schedule.reminders.findInRange(3, from, to).size();
		stats[15] = schedule.links.size();
	}
}
