/*
 * Runs the engine loop on its own thread, taking at most one queued link event or key at a time
 * (events first) and handling it under paintLock. Screens are built by build from the /Res/screens
 * table, and a Stack of Screen entries lets open and back move through history, restoring the
 * focus on return. Soft keys map to command ids in allCommands: executeCommand routes them to
 * leave, popup buttons or onCommand. Selected items go through attach to onItem, which dispatches
 * on screenId and the item's code and extra. Editors write into the Stores tables through save,
 * either on leave or on a tab change. Bluetooth and SMS results arrive as queued events and end up
 * in onEvent.
 */
package unnamed;

import Controls.Memo;

import Main.SuperClass;
import Main.SuperClass.MyCommand;

import java.util.Stack;
import java.util.Vector;

// ============================================
// КЛАСС: Game
//   Движок: экраны и их история, клавиши,
//   программные клавиши, диалоги и действия.
// ============================================
public final class Game extends SuperClass implements Runnable {
	/**
	 * While true, run takes nothing from either queue; queued items wait.
	 */
	public static boolean locked;
	/**
	 * Height of the top title bar in pixels.
	 */
	public static int topOffset = 20;
	/**
	 * build sets it to true again after prepare, so a cleared flag only skips the relayout of that
	 * one build.
	 */
	public static boolean autoScroll = true;

	public Widget softKeyBar;
	/**
	 * closePopup always sets this back to 3.
	 */
	public int screenMode = 3;
	/**
	 * History of Screen entries; the top entry is the screen back() returns to.
	 */
	public Stack screens = new Stack();
	public int screenId;
	public BaseScreen screen;
	/**
	 * When non-null, this message overlay is painted instead of the screen and receives the keys.
	 */
	public ListMenu popup;
	public CommandBar commandBar;

	private byte[] caption = BitmapFont.EMPTY;
	private byte[] hint = BitmapFont.EMPTY;
	/**
	 * Label slots: 0 on the left, 1 on the right, 2 in the centre.
	 */
	private byte[][] softLabels = new byte[3][];
	/**
	 * Command ids bound to the soft keys; 0 means the key does nothing.
	 */
	private int leftCommand, rightCommand;
	/**
	 * Milliseconds left before the popup closes by itself; 0 means no auto-close.
	 */
	private int popupTimer;
	/**
	 * Game action of the key being handled, set only during a key-down; attach reads 8 (fire) as a
	 * real activation.
	 */
	private int keyAction;
	private static Vector screenTable;

	public Game() {
		softKeyBar = new Widget(0, null);
		// Bottom bar height; paint lays out the labels and command bar from it.
		softKeyBar.height = 20;
		commandBar = new CommandBar(this);
		screen = new MenuScreen(this);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Поток движка: очередь клавиш и событий
	public final void run() {
		while (engineRunning) {
			Object[] event = null;
			int[] key = null;
			synchronized (eventQueue) {
				// Events are taken before keys: a key is dequeued only when no event was taken on
				// this pass.
				if (!locked && eventQueue.size() > 0) {
					event = (Object[]) eventQueue.elementAt(0);
					eventQueue.removeElementAt(0);
				}
			}
			synchronized (keyQueue) {
				if (!locked && event == null && keyQueue.size() > 0) {
					key = (int[]) keyQueue.elementAt(0);
					keyQueue.removeElementAt(0);
				}
			}
			// With nothing to do, sleeps 10 ms instead of spinning.
			if (event == null && key == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				continue;
			}
			// The lock is released after each item, so paint and Game.update can run between
			// items.
			paintLock.acquire();
			try {
				if (key != null) {
					processKey(key[0], key[1]);
				} else {
					onEvent(((Integer) event[0]).intValue(), (BluetoothLink) event[1], event[2]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception while handling an item replaces the display with the error screen.
				bsod(e.toString());
			}
			paintLock.release();
		}
	}

	private void processKey(int keyCode, int type) {
		// Type 4 carries no key: it only refreshes the soft keys and forces a repaint.
		if (type == 4) {
			restoreKeys();
			refresh();
			return;
		}
		int action = 0;
		try {
			action = mainCanvas.getGameAction(keyCode);
		} catch (Exception e) {
		}
		// Only key-downs record their action, so attach sees fire solely while a fire key is
		// pressed.
		keyAction = type == 0 ? action : 0;
		// Codes -6 and 21 act as the left soft key and -7 and 22 as the right, but only when the
		// canvas maps them to no game action.
		if (action == 0 && (keyCode == -6 || keyCode == -7 || keyCode == 21 || keyCode == 22)) {
			if (type == 0) softKey(keyCode == -6 || keyCode == 21 ? 0 : 1);
		} else if (commandBar.visible) {
			if (type == 0) commandBar.onKey(action);
		} else if (type == 0) {
			// The popup, when present, takes keys in place of the screen.
			BaseScreen target = popup != null ? popup : screen;
			target.onKeyDown(keyCode, action);
			// первый шаг прокрутки сразу, не дожидаясь такта: отпускание клавиши может прийти раньше
			if (target instanceof ListMenu) ((ListMenu) target).stepHeldScroll();
		} else {
			(popup != null ? popup : screen).onKeyUp(keyCode, action);
		}
		// Cleared after dispatch so a later item change does not count as a fire press.
		keyAction = 0;
		invalidateBars();
	}

	private void softKey(int index) {
		if (commandBar.visible) {
			// While the command bar is open, the left key fires its selection (action 8) and the
			// right key closes it.
			if (index == 0) {
				commandBar.onKey(8);
			} else {
				closeMenu();
			}
			return;
		}
		int id = index == 0 ? leftCommand : rightCommand;
		if (id == 0) return;
		MyCommand command = allCommands[id];
		// A command with children opens them in the command bar, and the soft keys are relabelled
		// as select (text 99) and the label of command 4.
		if (command.children != null) {
			commandBar.setCommands(command);
			commandBar.show();
			setSoftKey(getText(99), 0);
			setSoftKey(allCommands[4].label, 1);
		} else {
			executeCommand(id);
		}
	}

	public final void stop() {
		try {
			if (link != null) link.disconnect();
			if (loader != null) loader.cancelSearch();
		} catch (Exception e) {
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Рисование
	private boolean barsDirty = true;

	public final void invalidate() {
		if (screen != null) screen.markDirty();
		if (popup != null) popup.markDirty();
		invalidateBars();
	}

	private void invalidateBars() {
		barsDirty = true;
	}

	public final void refresh() {
		invalidate();
	}

	public final void paint() {
		if (screen == null) return;
		if (popup != null) {
			popup.paint();
		} else {
			screen.paint();
		}
		// The bars are redrawn only when marked dirty, or on every frame while the command bar is
		// visible, because the bar is drawn over the screen area.
		if (barsDirty || commandBar.visible) {
			graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			graphics.setColor(0xF5C542);
			graphics.fillRect(0, 0, GameCanvas.width, topOffset);
			// The main menu (screenId 0) shows the caption; every other screen shows the focused
			// item's hint.
			byte[] top = screenId == 0 ? caption : hint;
			boldFont.drawCentered(top, GameCanvas.width / 2, topOffset / 2);
			int y = GameCanvas.height - softKeyBar.height;
			graphics.setColor(0xF5C542);
			graphics.fillRect(0, y, GameCanvas.width, softKeyBar.height);
			graphics.setColor(0xC07601);
			graphics.drawLine(0, y, GameCanvas.width, y);
			int ty = y + (softKeyBar.height - menuFont.height) / 2;
			menuFont.drawText(softLabels[0], 4, ty);
			menuFont.drawText(softLabels[1], GameCanvas.width - 4 - menuFont.measureWidth(softLabels[1]), ty);
			menuFont.drawText(softLabels[2], (GameCanvas.width - menuFont.measureWidth(softLabels[2])) / 2, ty);
			if (commandBar.visible) {
				commandBar.draw(0, y - commandBar.height);
			}
			barsDirty = false;
		}
	}

	// Каждый такт: прокрутка текстов, повтор клавиш, закрытие сообщения по таймеру
	public final void update() {
		// Holds the same lock as the engine loop, so ticks do not overlap key or event handling.
		paintLock.acquire();
		try {
			BaseScreen target = popup != null ? popup : screen;
			target.refresh();
			if (target instanceof ListMenu) {
				((ListMenu) target).stepHeldScroll();
			}
			commandBar.updateItems();
			// A message opened with a timer closes itself as button 1000: a 2000 ms timer at 50 ms
			// frames closes after 40 ticks.
			if (popup != null && popupTimer > 0) {
				popupTimer -= frameTime;
				if (popupTimer <= 0) closePopup(1000);
			}
		} finally {
			paintLock.release();
		}
	}

	public final void resize() {
		invalidate();
	}

	public static void onResize() {
		Game game = SuperClass.engine;
		// Screens other than the main menu are rebuilt with their own saved state ids; the main
		// menu is simply created again.
		if (game.screenId != 0) {
			game.screen.saveState();
			game.build(game.screenId, game.screen.stateIds);
		} else {
			game.screen = new MenuScreen(game);
		}
		game.invalidate();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Подписи и программные клавиши
	public final void setCaption(byte[] text) {
		caption = text;
		invalidateBars();
	}

	public final void setHint(byte[] text) {
		hint = text;
		invalidateBars();
	}

	public final void setActiveItem(Widget item) {
		setHint(item.hint);
	}

	public final void setSoftKey(byte[] label, int index) {
		softLabels[index] = label;
		invalidateBars();
	}

	public final void setSoftCommands(int left, int right) {
		leftCommand = left;
		rightCommand = right;
		softLabels[0] = allCommands[left].label;
		softLabels[1] = allCommands[right].label;
		softLabels[2] = BitmapFont.EMPTY;
		invalidateBars();
	}

	/**
	 * Soft keys come from the popup if one is shown, are empty on the main menu, and otherwise
	 * depend on the focused item.
	 */
	public final void restoreKeys() {
		if (popup != null) {
			setSoftCommands(popup.leftCommand, popup.rightCommand);
		} else if (screenId == 0) {
			setSoftCommands(0, 0);
		} else {
			screen.setSoftCommandsFor(screen.getFocusItem());
		}
	}

	public final void closeMenu() {
		commandBar.hide();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Экраны
	public final void showScreen(int type) {
		open(type, null);
	}

	public final void openToday() {
		open(8, new int[] {today});
	}

	/**
	 * Depth 0 is the top of the history stack, the screen back() would return to.
	 */
	public final Screen screenAt(int depth) {
		return (Screen) screens.elementAt(screens.size() - 1 - depth);
	}

	// Открыть экран, запомнив текущий в истории
	public final void open(int type, int[] stateIds) {
		if (screen != null) {
			screen.saveState();
			Widget focus = screen.getFocusItem();
			// The stored focus is the selected index on the main menu, else the focused item's
			// extra, or -1 when nothing has focus; back hands it to build through pendingIndex.
			screens.push(new Screen(screenId, screen.stateIds, screenId == 0 ? screen.getSelectedIndex() : focus != null ? focus.extra : -1));
		}
		build(type, stateIds);
	}

	// Вернуться к предыдущему экрану
	public final void back() {
		if (screens.empty()) return;
		Screen entry = (Screen) screens.pop();
		// build then reselects this item: through selectItem on the main menu, or through
		// applyPendingSelection on list screens.
		pendingIndex = entry.focusExtra;
		build(entry.type, entry.stateIds);
	}

	// Описания экранов из /Res/screens: "= тип правая_клавиша заголовок", затем строки элементов
	private static Vector screenEntry(int type) {
		// Each line starting with = opens a new group; the lines after it, up to the next =, are
		// that screen's items.
		if (screenTable == null) {
			screenTable = new Vector();
			Vector lines = readLines("/Res/screens");
			Vector entry = null;
			for (int i = 0; i < lines.size(); i++) {
				String line = ((String) lines.elementAt(i)).trim();
				if (line.length() == 0 || line.charAt(0) == '#') continue;
				if (line.charAt(0) == '=') {
					entry = new Vector();
					screenTable.addElement(entry);
				}
				entry.addElement(line);
			}
		}
		for (int i = 0; i < screenTable.size(); i++) {
			Vector entry = (Vector) screenTable.elementAt(i);
			String head = (String) entry.elementAt(0);
			// Linear search on field 1 of each head line, the screen type.
			if (Integer.parseInt(field(head, 1)) == type) return entry;
		}
		return null;
	}

	// Слово строки с номером n; последнее — остаток строки
	private static String field(String line, int n) {
		// For "= 7 34 Title text": field 1 is "7" and field 2 is "34".
		String r = rest(line, n);
		int end = r.indexOf(' ');
		return end == -1 ? r : r.substring(0, end);
	}

	private static String rest(String line, int n) {
		// Skips n spaces: rest("= 7 34 Title text", 3) gives "Title text". If the line has fewer
		// spaces, the result is empty.
		int pos = 0;
		for (int i = 0; i < n && pos != -1; i++) {
			pos = line.indexOf(' ', pos);
			if (pos != -1) pos++;
		}
		return pos == -1 ? "" : line.substring(pos);
	}

	// Построить экран с его элементами и подготовить его
	public final void build(int type, int[] stateIds) {
		keyAction = 0;
		popup = null;
		hint = BitmapFont.EMPTY;
		commandBar.visible = false;
		screenId = type;
		// The main menu is not in the screen table and is built directly, reselecting any pending
		// index.
		if (type == 0) {
			screen = new MenuScreen(this);
			if (pendingIndex >= 0) screen.selectItem(pendingIndex, true);
			pendingIndex = -1;
			restoreKeys();
			invalidate();
			return;
		}
		Vector entry = screenEntry(type);
		// A type with no table entry gets a fallback head with right command 0 and, since the head
		// has too few spaces, an empty title.
		String head = entry != null ? (String) entry.elementAt(0) : "= " + type + " 0";
		byte[] title = BitmapFont.stringToCodes(rest(head, 3));
		BaseScreen s;
		// Types 3 and 34 are month grids; every other screen is a list.
		if (type == 3 || type == 34) {
			s = new MonthGrid(this, (short) type, BitmapFont.EMPTY);
		} else {
			s = new ListMenu(this, (short) type, title, BitmapFont.EMPTY, false);
		}
		// The left soft key is always command 4, which executeCommand turns into leave.
		s.leftCommand = 4;
		s.rightCommand = Integer.parseInt(field(head, 2));
		screen = s;
		for (int i = 1; entry != null && i < entry.size(); i++) {
			addBuilderItem(s, (String) entry.elementAt(i));
		}
		// On screen 20, item 14 starts with extra -1 before prepare runs.
		if (type == 20) s.findItem(14).extra = -1;
		autoScroll = true;
		// prepare runs after all items are added and may change autoScroll and the soft commands,
		// which the next steps check.
		s.prepare(stateIds);
		// правка предмета после выбора картинки (снимок): снова клавиша «Удалить»
		if (type == 7 && editIndex != -1) s.rightCommand = 34;
		if (s instanceof ListMenu && autoScroll) {
			((ListMenu) s).relayout(false);
			s.applyPendingSelection();
		}
		// Reset after use so a cleared flag affects only this build.
		autoScroll = true;
		pendingIndex = -1;
		restoreKeys();
		invalidate();
	}

	// Элемент экрана: "код вид подпись[|вариант,вариант]"
	private void addBuilderItem(BaseScreen s, String line) {
		// A line with no space at all is its own kind; this is how the bare line "tabs" adds a tab
		// bar.
		String kind = field(line, 1);
		if (kind.equals("")) kind = line;
		if (line.equals("tabs")) {
			MenuState tabs = new MenuState(s.screenType);
			tabs.screen = s;
			s.setTabBar(tabs);
			return;
		}
		int code = Integer.parseInt(field(line, 0));
		String text = rest(line, 2);
		String[] options = null;
		// "12 choice Mode|On,Off" gives code 12, kind "choice", label "Mode" and the options "On"
		// and "Off".
		int bar = text.indexOf('|');
		if (bar != -1) {
			Vector v = new Vector();
			String opts = text.substring(bar + 1);
			text = text.substring(0, bar);
			int pos = 0;
			while (pos <= opts.length()) {
				int end = opts.indexOf(',', pos);
				if (end == -1) end = opts.length();
				v.addElement(opts.substring(pos, end));
				pos = end + 1;
			}
			options = new String[v.size()];
			v.copyInto(options);
		}
		byte[] label = BitmapFont.stringToCodes(text);
		Widget item;
		// memo is editable, while info shows the same widget disabled.
		if (kind.equals("memo") || kind.equals("info")) {
			Memo memo = new Memo(code, s, false, false);
			memo.setEnabled(kind.equals("memo"));
			if (label.length > 0) memo.setCaption(label);
			memo.setData(BitmapFont.EMPTY);
			item = memo;
		} else if (kind.equals("note")) {
			Memo memo = new Memo(code, s, false, false);
			memo.framed = false;
			memo.setData(label);
			item = memo;
		} else if (kind.equals("picture")) {
			Spinner picture = new Spinner(code, s);
			picture.setEnabled(true);
			item = picture;
		} else if (kind.equals("spacer")) {
			item = new Widget(code, s, 4, 0);
		} else if (kind.equals("button") || kind.equals("row")) {
			// button gives TextItem style 0 and row gives style 1, both showing the label as their
			// data.
			item = new TextItem(code, s, kind.equals("button") ? 0 : 1);
			item.setData(label);
		} else {
			TextItem field = new TextItem(code, s);
			if (kind.equals("date")) field.setNumber(0, TextItem.DATE);
			if (kind.equals("time")) field.setNumber(-1, TextItem.TIME);
			if (options != null) {
				byte[][] opts = new byte[options.length][];
				for (int i = 0; i < opts.length; i++) {
					opts[i] = BitmapFont.stringToCodes(options[i]);
				}
				field.setOptions(opts, 0);
			}
			// label shows the text as a label; every other field kind uses it as a caption.
			if (kind.equals("label")) {
				field.setLabel(label);
			} else {
				field.setCaption(label);
			}
			field.multiItem = true;
			item = field;
		}
		s.addItem(item);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Сообщения
	public final void showMessage(int id) {
		showMessage(id, getText(id), 0, 0);
	}

	public final void showMessage(int id, byte[] text, int a, int buttons) {
		paintLock.acquire();
		// The message is a list popup whose screen type is the message id; closePopup passes that
		// id on to onDialog. The value a is the auto-close time in milliseconds, 0 for none.
		popup = new ListMenu(this, (short) id, BitmapFont.EMPTY, text, (byte) buttons, 0);
		popupTimer = a;
		restoreKeys();
		invalidate();
		paintLock.release();
	}

	// Закрыть сообщение нажатием кнопки 1000 или 1001
	private void closePopup(int button) {
		int id = popup.screenType;
		// The popup is cleared before onDialog runs, so onDialog can open a new message.
		popup = null;
		screenMode = 3;
		restoreKeys();
		invalidate();
		onDialog(id, button);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Действия
	public final void attach(Widget item) {
		if (popup != null) {
			// In a message, only the buttons coded 1000 and 1001 react; every other item is
			// ignored.
			if (item.code == 1000 || item.code == 1001) closePopup(item.code);
			return;
		}
		// fire is true only when the change came from a key-down whose game action was 8.
		onItem(item, keyAction == 8);
	}

	public final void executeCommand(int id) {
		// With a message shown, commands 109 and 110 press its buttons 1000 and 1001.
		if (popup != null && (id == 109 || id == 110)) {
			closePopup(id == 109 ? 1000 : 1001);
			return;
		}
		// Command 4, the fixed left soft key, leaves the screen.
		if (id == 4) {
			leave();
			return;
		}
		onCommand(id);
	}

	public final void confirm() {
		// Only valid on month grid screens, which build creates for types 3 and 34.
		onDate(((MonthGrid) screen).selected);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Действия экранов

	// Экран, ожидающий выбора (предмета, даты, картинки), и что выбирается
	private int chooser, chooserData, pickField, pictureItem;
	// Урок, открытый во вкладках 9–12
	private int lessonId, lessonDate, lessonSubject;

	// «Назад»: изменения редактора сначала сохраняются
	private void leave() {
		// Screen 31 applies its bracket and index choices before returning; screen 30 returns
		// without inserting anything.
		if (screenId == 31) {
			applyDecorations();
			returnToList();
		} else if (screenId == 30) {
			returnToList();
		} else if (!isEditor(screenId) || !screen.hasChanges() || save()) {
			finishScreen();
		}
	}

	private static boolean isEditor(int type) {
		return type == 2 || type == 7 || type == 9 || type == 10 || type == 11 || type == 16 || type == 20
				|| type == 29 || type == 33 || type == 36;
	}

	// Уйти с экрана; из выбора — без выбора
	private void finishScreen() {
		if (screenId == 6) viewMode = 0;
		if (screenId == 8) pickMode = 0;
		if (screenId == 25) menuFlag = false;
		// Leaving a subject list or calendar cancels any pending choice, so a later selection is
		// not delivered to the old chooser.
		chooser = screenId == 6 || screenId == 3 ? 0 : chooser;
		back();
	}

	private void onDialog(int id, int button) {
		// Message 100 asks whether to take received data; button 1000 accepts it.
		if (id == 100 && button == 1000) {
			if (!schedule.importData(received)) {
				showMessage(243);
				return;
			}
			schedule.save();
			// история экранов ссылается на прежние данные: начать с главного меню
			screens.removeAllElements();
			build(0, null);
			showMessage(242);
		}
	}

	// Сохранение редактора; false — данные неверны, экран остается
	private boolean save() {
		BaseScreen s = screen;
		switch (screenId) {
			case 2: {
				int start = s.getItemValue(24), end = s.getItemValue(25);
				for (int i = 0; i < schedule.timetables.size(); i++) {
					SlotRecord t = schedule.timetables.get(i);
					// Any other timetable overlapping [start, end] pushes start to end + 1. With
					// start 10, end 20 and an overlap, start becomes 21 and the check below fails.
					if (t.getSlot(0) != s.stateIds[0] && start <= t.getSlot(2) && t.getSlot(1) <= end) start = end + 1;
				}
				// A start of 0, an unset date, is rejected too.
				if (start == 0 || start > end) {
					showMessage(239);
					return false;
				}
				// stateIds[0] of -1 means a new timetable.
				if (s.stateIds[0] == -1) {
					schedule.addTimetable(start, end);
				} else {
					SlotRecord t = schedule.timetables.getById(s.stateIds[0]);
					t.setSlot(1, start);
					t.setSlot(2, end);
					t.commit();
				}
				break;
			}
			case 7: {
				// New subjects are appended with image imageIndex; each text is stored through
				// schedule.allocate and the record keeps what it returns.
				SlotRecord p = schedule.programs.getById(editIndex);
				if (p == null) {
					schedule.programs.add(new int[] {0, schedule.allocate(s.getItemBytes(68)), schedule.allocate(s.getItemBytes(70)),
							schedule.allocate(s.getItemBytes(72)), imageIndex, schedule.allocate(s.getItemBytes(75))});
				} else {
					// Subjects with id below 18 keep slot 1 unchanged; onCommand also never
					// removes them.
					if (editIndex >= 18) p.updateBytes(1, s.getItemBytes(68));
					saveSubject(p, s, 70, 72, 75);
				}
				break;
			}
			case 9:
				saveSubject(schedule.programs.getById(lessonSubject), s, 98, 102, 105);
				break;
			case 10: {
				SlotRecord e = schedule.events.getById(s.stateIds[0]);
				if (e == null) {
					schedule.events.add(new int[] {0, s.stateIds[1], s.stateIds[2], s.getItemValue(62), s.getItemValue(126),
							schedule.allocate(s.getItemBytes(61))});
				} else {
					e.setSlot(3, s.getItemValue(62));
					e.setSlot(4, s.getItemValue(126));
					e.updateBytes(5, s.getItemBytes(61));
				}
				draftText = BitmapFont.EMPTY;
				// The event was started from the lesson picker, so history is popped down to and
				// including the nearest screen-10 entry; the back() done by finishScreen then
				// returns to the screen below it.
				if (syncPending) {
					// из выбора урока: вернуться к дню, с которого начали
					syncPending = false;
					while (!screens.empty() && ((Screen) screens.peek()).type != 10) screens.pop();
					// Also removes the screen-10 entry itself.
					if (!screens.empty()) screens.pop();
				}
				break;
			}
			case 11: {
				SlotRecord n = schedule.notes.getById(s.stateIds[0]);
				if (n == null) {
					schedule.notes.add(new int[] {0, schedule.allocate(s.getItemBytes(113)), s.stateIds[1], s.getItemValue(116),
							s.stateIds[2], schedule.allocate(s.getItemBytes(118))});
				} else {
					n.updateBytes(1, s.getItemBytes(113));
					n.setSlot(3, s.getItemValue(116));
					n.updateBytes(5, s.getItemBytes(118));
				}
				break;
			}
			case 16: {
				SlotRecord r = schedule.reminders.getById(editIndex);
				int[] values = {0, 0, imageIndex, s.getItemValue(92), s.getItemValue(12), s.getItemValue(31), s.getItemValue(33),
						s.getItemValue(35), s.getItemValue(20), 0};
				if (r == null) {
					values[1] = schedule.allocate(s.getItemBytes(42));
					values[9] = schedule.allocate(s.getItemBytes(37));
					schedule.reminders.add(values);
				} else {
					// Slots 2–8 are copied from the form; text slots 1 and 9 are updated
					// separately.
					for (int i = 2; i < 9; i++) r.setSlot(i, values[i]);
					r.updateBytes(1, s.getItemBytes(42));
					r.updateBytes(9, s.getItemBytes(37));
					// новая дата: запись встает на свое место по дате
					r.commit();
				}
				break;
			}
			case 20: {
				SlotRecord n = schedule.notes.getById(editIndex);
				if (n == null) {
					// A new note takes its date from item 10 and its subject from item 14's extra,
					// which the subject chooser set.
					schedule.notes.add(new int[] {0, schedule.allocate(s.getItemBytes(40)), s.getItemValue(10), s.getItemValue(44),
							s.findItem(14).extra, schedule.allocate(s.getItemBytes(48))});
				} else {
					n.updateBytes(1, s.getItemBytes(40));
					n.setSlot(2, s.getItemValue(10));
					n.setSlot(3, s.getItemValue(44));
					n.setSlot(4, s.findItem(14).extra);
					n.updateBytes(5, s.getItemBytes(48));
				}
				savedName = savedNote = BitmapFont.EMPTY;
				break;
			}
			case 29: {
				Vector items = ((ListMenu) s).items;
				Vector list = new Vector();
				list.addElement(new Integer(editIndex >= 0 ? editIndex : customLists.size()));
				// The first and last list items are skipped; items in between become the list
				// content in order.
				for (int i = 1; i < items.size() - 1; i++) {
					Widget w = (Widget) items.elementAt(i);
					if (w instanceof Button) {
						FormulaNode f = ((Button) w).content;
						// A formula with exactly one child is stored as that child (slot 4) rather
						// than the wrapper.
						list.addElement(f.childCount() == 1 ? f.getChild(4) : f);
					} else if (w instanceof Spinner) {
						list.addElement(new Integer(((Spinner) w).getTypeId()));
					} else {
						list.addElement(w.getData());
					}
				}
				if (editIndex >= 0) {
					customLists.setElementAt(list, editIndex);
				} else {
					customLists.addElement(list);
				}
				activeList = null;
				break;
			}
			case 33: {
				int start = s.getItemValue(78), end = s.getItemValue(79);
				SlotRecord t = schedule.timeSlots.get(s.stateIds[0]);
				// пустой урок без набранного времени (0:00 - 0:00) остается пустым
				if (start == 0 && end == 0 && t.getSlot(1) == -1) return true;
				// The start must not be before minTime, must be before the end, and the end must
				// not pass maxTime; otherwise message 240 is shown and the editor stays open.
				if (start < minTime || start >= end || end > maxTime) {
					showMessage(240);
					return false;
				}
				t.setSlot(1, start);
				t.setSlot(2, end);
				break;
			}
			case 36:
				// Only copies the text into draftText; nothing is written to storage.
				draftText = s.getItemBytes(127);
				return true;
		}
		// Every case that breaks out of the switch ends with one save of all stored data.
		schedule.save();
		return true;
	}

	private static void saveSubject(SlotRecord p, BaseScreen s, int a, int b, int c) {
		p.updateBytes(2, s.getItemBytes(a));
		p.updateBytes(3, s.getItemBytes(b));
		p.updateBytes(5, s.getItemBytes(c));
		p.setSlot(4, imageIndex);
	}

	// Вернуться к предыдущему экрану и открыть его заново
	private void backTo(int type) {
		while (!screens.empty() && ((Screen) screens.peek()).type != type) screens.pop();
		back();
	}

	// Выбор или изменение элемента
	private void onItem(Widget item, boolean fire) {
		int code = item.code;
		int id = item.extra;
		if (!fire) {
			// Non-fire changes are value edits: on screen 23, item 28 updates both the selected
			// and the default date; on screen 30, item 11100 toggles the letter case.
			if (screenId == 23 && code == 28) selectedDate = defaultDate = ((TextItem) item).getValue();
			if (screenId == 30 && code == 11100) switchLetters(((TextItem) item).getValue());
			return;
		}
		// Activating an enabled date field opens calendar 3 at its value, or at today when the
		// value is 0; onDate later writes the chosen date back into field pickField.
		if (item instanceof TextItem && (((TextItem) item).format == TextItem.DATE) && item.enabled) {
			pickField = code;
			chooser = screenId;
			if (screenId == 16) screen.saveSnapshot(true);
			open(3, new int[] {((TextItem) item).getValue() == 0 ? today : ((TextItem) item).getValue()});
			return;
		}
		// Pictures open an image chooser (18 from screen 16, else 98), except on screens 29, 41
		// and 42 and for code 9992.
		if (item instanceof Spinner && screenId != 29 && screenId != 41 && screenId != 42 && code != 9992) {
			pictureItem = code;
			screen.saveSnapshot(true);
			open(screenId == 16 ? 18 : 98, new int[] {imageIndex});
			return;
		}
		switch (screenId) {
			case 1:
				if (code == 1) {
					open(2, null);
				} else if (screen.getFocusItem() instanceof OptionGroup) {
					open(4, new int[] {screen.getFocusItem().extra});
				}
				break;
			case 4: {
				chooser = 4;
				// Packs the assignment id above 4 bits and the subject slot below: assignment 5,
				// slot 4 gives 0x54, and case 6 unpacks it with >> 4 and & 15.
				chooserData = (screen.getFocusItem().extra << 4) | (code < 10 ? 3 : 4);
				open(6, null);
				break;
			}
			case 5:
				open(code == 63 ? 24 : code == 71 ? 48 : code == 0 ? 37 : 22, null);
				break;
			case 6:
				if (code == 66) {
					if (viewMode != 1) editSubject(-1);
				} else if (chooser == 4) {
					// Chooser 4: the chosen subject code goes into the assignment slot packed in
					// chooserData.
					SlotRecord a = schedule.assignments.getById(chooserData >> 4);
					a.setSlot(chooserData & 15, code);
					schedule.save();
					chooser = 0;
					back();
				} else if (chooser == 20) {
					viewMode = 0;
					chooser = 0;
					((Screen) screens.peek()).stateIds[0] = code;
					back();
				} else {
					editSubject(code);
				}
				break;
			case 8:
				if (code == 89) {
					open(id == 97 ? 2 : 1, null);
				} else if (id == 124 && item.enabled) {
					chooser = 4;
					// suppressNotify on the row selects subject slot 3 rather than 4.
					chooserData = (code << 4) | (item.suppressNotify ? 3 : 4);
					open(6, null);
				} else if (id == 47 || id == 48) {
					SlotRecord a = schedule.assignments.getById(code);
					// Item ids 47 and 48 open a lesson: 48 starts a new event for it, 47 opens the
					// lesson tabs at tab 0.
					int subject = a.getSlot(item.suppressNotify ? 3 : 4);
					lessonId = code;
					lessonDate = screen.stateIds[0];
					lessonSubject = subject;
					if (id == 48) {
						open(10, new int[] {-1, screen.stateIds[0], subject});
						// перенесенный текст задания — несохраненное изменение
						screen.findItem(61).modified = true;
					} else {
						imageIndex = schedule.programs.getById(subject).getSlot(4);
						open(9, new int[] {code});
					}
				}
				break;
			case 10:
				if (code == 54) {
					draftText = screen.getItemBytes(61);
					pickMode = 1;
					open(8, new int[] {screen.stateIds[1]});
				}
				break;
			case 12:
				if (code == 1) {
					menuFlag = true;
					open(25, null);
				} else if (code == 9993) {
					int target = schedule.links.getById(id).getSlot(2);
					// Top byte 0 means an article: the low 16 bits hold category in the low byte
					// and number in the next byte. Otherwise the low 24 bits are a custom list
					// index, as addLink stores 1 << 24 | id.
					if (target >> 24 == 0) {
						open(27, new int[] {target & 0xFFFF});
					} else {
						editIndex = target & 0xFFFFFF;
						open(29, null);
					}
				}
				break;
			case 13:
			case 17:
				// Item code 1300 starts a new reminder (editIndex -1); any other item edits the
				// record in its extra.
				editIndex = code == 1300 ? -1 : id;
				open(16, null);
				break;
			case 14:
			case 22:
				editIndex = id;
				selectedDate = schedule.notes.getById(id).getSlot(2);
				open(20, null);
				break;
			case 15:
				open(10, new int[] {id, 0, 0});
				break;
			case 18:
			case 35:
			case 98:
				// The chosen image is kept in imageIndex; after back rebuilds the editor, its
				// picture item is flagged modified so the change gets saved.
				imageIndex = id;
				back();
				screen.findItem(pictureItem).modified = true;
				break;
			case 20:
				if (code == 14) {
					chooser = 20;
					viewMode = 1;
					open(6, null);
				}
				break;
			case 21:
				if (code == 10005) {
					open(10, new int[] {-1, selectedDate, id});
					screen.findItem(61).modified = draftText.length > 0;
				}
				break;
			case 23:
				selectedDate = screen.getItemValue(28);
				open(36, null);
				break;
			case 24:
				if (code == 17) {
					open(99, null);
				} else if (code == 38) {
					storage = schedule.export();
					open(96, null);
				}
				break;
			case 25:
				open(code == 9991 ? 28 : 26, new int[] {id});
				break;
			case 26:
				if (menuFlag) {
					addLink(screen.stateIds[0] | id << 8);
				} else {
					open(27, new int[] {screen.stateIds[0] | id << 8});
				}
				break;
			case 28:
				if (code == 9995 && menuFlag) {
					addLink(1 << 24 | id);
				} else {
					editIndex = code == 9995 ? id : -1;
					open(29, null);
				}
				break;
			case 29:
				// Code 1 on the last item opens command menu 149.
				if (code == 1 && item == screen.findItemSlot(((ListMenu) screen).items.size() - 1)) {
					softKeyMenu(149);
				} else if (item instanceof Spinner) {
					((Spinner) item).pushFrame(imageId(900 + Math.max(((Spinner) item).getTypeId() - 899, 0) % 9, 0, 0), false);
					item.modified = true;
					((ListMenu) screen).relayout(true);
				}
				break;
			case 30:
				if (code == 0) commitPalette();
				break;
			case 32:
				open(33, new int[] {code});
				break;
			case 37:
				// On screen 37, each item's code is itself the screen type to open.
				open(code, null);
				break;
			case 99:
				connect(item);
				break;
		}
	}

	private void editSubject(int id) {
		editIndex = id;
		SlotRecord p = schedule.programs.getById(id);
		// New subjects start with image 0.
		imageIndex = p != null ? p.getSlot(4) : 0;
		open(7, null);
	}

	// Ссылка предмета на статью или список; возврат к вкладке ссылок
	private void addLink(int target) {
		// Links the subject in currentItemId to target; backTo(12) then reopens the links tab.
		schedule.links.add(new int[] {0, currentItemId, target});
		schedule.save();
		menuFlag = false;
		backTo(12);
	}

	private void softKeyMenu(int id) {
		commandBar.setCommands(allCommands[id]);
		commandBar.show();
	}

	private void onCommand(int id) {
		Widget focus = screen.getFocusItem();
		switch (id) {
			case 34:
			case 132:
				if (id == 132) editIndex = focus.code;
				// Only subjects with id 18 or higher are removed; lower ids survive, but data is
				// saved and the screen moves on anyway.
				if (editIndex >= 18) schedule.removeSubject(editIndex);
				schedule.save();
				if (id == 34) back(); else build(6, null);
				break;
			case 81:
				commitPalette();
				break;
			case 80:
				editedFormula.removeLastChild();
				((ListMenu) screen).relayout(true);
				screen.updateSoftCommands();
				break;
			case 90:
				schedule.links.removeById(focus.extra);
				schedule.save();
				build(12, null);
				break;
			case 111:
				copyEntry();
				break;
			case 112:
				((Button) focus).activate();
				break;
			case 123:
				open(2, null);
				break;
			case 124:
			case 125:
				if (focus instanceof OptionGroup) {
					SlotRecord t = schedule.timetables.getById(focus.extra);
					if (id == 124) {
						open(2, new int[] {t.getSlot(0), t.getSlot(1), t.getSlot(2)});
					} else {
						schedule.removeTimetable(t.getSlot(0));
						schedule.save();
						build(1, null);
					}
				}
				break;
			case 126:
				open(32, null);
				break;
			case 127:
				if (focus != null) onItem(((OptionGroup) focus).items[((OptionGroup) focus).selected], true);
				break;
			case 128:
			case 129: {
				SlotRecord a = schedule.assignments.getById(focus.extra);
				if (id == 128) {
					// Toggles slot 6 between 0 and 1.
					a.setSlot(6, 1 - a.getSlot(6));
				} else {
					a.setSlot(3, -1);
					a.setSlot(4, -1);
				}
				schedule.save();
				screen.buildRow(focus.code, a);
				((ListMenu) screen).relayout(true);
				break;
			}
			case 130:
				if (focus != null && focus.extra == 28) editSubject(focus.code);
				break;
			case 131:
				editSubject(-1);
				break;
			case 136:
				open(1, null);
				break;
			case 137:
				open(6, null);
				break;
			case 139:
				schedule.events.removeById(screen.stateIds[0]);
				deleted();
				break;
			case 140:
				schedule.notes.removeById(editIndex);
				deleted();
				break;
			case 141:
				menuFlag = true;
				open(25, null);
				break;
			case 142:
				editIndex = -1;
				open(screenId == 13 ? 16 : screenId == 14 ? 20 : 21, null);
				break;
			case 143:
				schedule.reminders.removeById(editIndex);
				deleted();
				break;
			case 144:
				editIndex = -1;
				selectedDate = today;
				open(20, null);
				break;
			case 146:
				editIndex = -1;
				open(29, null);
				break;
			case 148:
				if (focus != null && focus.code == 9995) {
					schedule.removeList(focus.extra);
					schedule.save();
					build(28, null);
				}
				break;
			case 150:
			case 151:
			case 152: {
				Widget w;
				// Commands 150, 151 and 152 insert a text, a formula or a picture just before the
				// list's last item, then select it (at size - 2 after the insert).
				if (id == 150) {
					w = new Memo(0, screen, false, false);
					w.setEnabled(true);
				} else if (id == 151) {
					w = new Button(0, screen, FormulaNode.spacedSequence());
				} else {
					Spinner p = new Spinner(0, screen);
					p.pushFrame(imageId(900, 0, 0), false);
					p.setEnabled(true);
					w = p;
				}
				w.modified = true;
				ListMenu list = (ListMenu) screen;
				list.insertItem(w, list.items.size() - 1);
				list.styleItems();
				list.relayout(false);
				list.selectItem(list.items.size() - 2, true);
				break;
			}
			case 154:
			case 155:
			case 156: {
				ListMenu list = (ListMenu) screen;
				int i = list.getSelectedIndex();
				if (id == 154) {
					list.removeItem(focus);
				} else if (id == 155 && i > 2) {
					list.moveItemUp();
					i--;
				} else if (id == 156 && i < list.items.size() - 2) {
					list.moveItemDown();
					i++;
				}
				((Widget) list.items.elementAt(1)).modified = true;
				list.styleItems();
				list.relayout(true);
				if (id != 154) list.selectItem(i, true);
				break;
			}
			case 158:
				open(30, null);
				break;
			case 159:
				editedFormula = ((Button) focus).content.getSelected();
				open(31, null);
				break;
			case 160:
				removeNode((Button) focus);
				break;
			case 161: {
				SlotRecord t = schedule.timeSlots.get(screen.stateIds[0]);
				// -1 in both time slots marks the slot as empty, as case 33 of save expects.
				t.setSlot(1, -1);
				t.setSlot(2, -1);
				schedule.save();
				back();
				break;
			}
			case 162:
				// The phone number is taken from item 46; the data sent is storage.
				sendSms(BitmapFont.codesToString(screen.getItemBytes(46)));
				break;
			case 163:
				draftText = screen.getItemBytes(127);
				open(21, null);
				break;
		}
	}

	private void deleted() {
		schedule.save();
		back();
	}

	// Выбор даты в календаре или в выборе даты
	private void onDate(int date) {
		// On calendar 34 the date opens the day's list 13; on date picker 3 it goes back to the
		// field that asked for it.
		if (screenId == 34) {
			selectedDate = date;
			open(13, null);
			return;
		}
		chooser = 0;
		// back() rebuilds the screen first, then the value is written into its field pickField.
		back();
		if (screen.findItem(pickField) instanceof TextItem) {
			((TextItem) screen.findItem(pickField)).setValue(date);
		}
	}

	// Смена вкладки (MenuState.select)
	public final void onTab(MenuState tabs, int previous) {
		int type = tabs.screenType;
		if (type == 4) {
			screen.buildLessonRows();
			((ListMenu) screen).relayout(false);
		} else if (type == 30) {
			screen.buildFormulaPalette();
		} else if (type == 8) {
			// Moving from tab 1 to tab 2 moves one day forward; the day screen is opened again for
			// the new date.
			open(8, new int[] {addDays(screen.stateIds[0], tabs.selected - previous)});
		} else if (type >= 9 && type <= 12) {
			int tab = tabs.selected;
			// изменения вкладки сохраняются, как при «Назад»
			if (isEditor(type) && screen.hasChanges() && !save()) {
				selectTab(previous);
				return;
			}
			if (tab == 0) {
				imageIndex = schedule.programs.getById(lessonSubject).getSlot(4);
				build(9, new int[] {lessonId});
			} else if (tab == 1 || tab == 2) {
				SpriteList table = tab == 1 ? schedule.events : schedule.notes;
				// Events are matched by subject in slot 2 and date in slot 1, notes by subject in
				// slot 4 and date in slot 2; the first match is opened, or -1 for a new record.
				Vector rows = tab == 1 ? table.findMatching(2, lessonSubject, 1, lessonDate) : table.findMatching(4, lessonSubject, 2, lessonDate);
				build(9 + tab, new int[] {rows.size() > 0 ? ((SlotRecord) rows.elementAt(0)).getSlot(0) : -1, lessonDate, lessonSubject});
			} else {
				currentItemId = lessonSubject;
				build(12, null);
			}
			// build makes a new tab bar, so the chosen tab is selected again on the rebuilt
			// screen.
			selectTab(tab);
		} else if (type >= 13 && type <= 15) {
			build(13 + tabs.selected, null);
			selectTab(tabs.selected);
		}
	}

	private void selectTab(int tab) {
		if (screen.menuState != null) {
			// silentSelect is true only for the length of this select call.
			silentSelect = true;
			screen.menuState.select(tab);
			silentSelect = false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Правка формул: палитра, скобки и индексы
	private void returnToList() {
		Screen entry = (Screen) screens.pop();
		// Back to list 29, the held activeList object is restored as is, keeping its unsaved
		// items; every other screen is rebuilt from history.
		if (activeList != null && entry.type == 29) {
			screen = activeList;
			screenId = 29;
			popup = null;
			restoreKeys();
			invalidate();
		} else {
			build(entry.type, entry.stateIds);
		}
	}

	private Button editedButton() {
		return activeList != null && activeList.getFocusItem() instanceof Button ? (Button) activeList.getFocusItem() : null;
	}

	// 11100 «Заглавные/Строчные»: вкладки 3–4 строятся из страниц 1 и 3 вместо 0 и 2
	private void switchLetters(int small) {
		BitmapFont[] f = FormulaNode.fonts;
		BitmapFont latin = f[0], greek = f[2];
		// Swaps font slots 0 and 2 for 1 and 3 only while the palette is built, then restores
		// them, so other formulas keep their usual letters.
		if (small == 1) {
			f[0] = f[1];
			f[2] = f[3];
		}
		screen.buildFormulaPalette();
		// Restored on both paths; when small is 0, the slots were never swapped.
		f[0] = latin;
		f[2] = greek;
		((TextItem) screen.findItem(11100)).setState(small);
	}

	// Вставить набранное в палитре в выбранное место формулы
	private void commitPalette() {
		FormulaNode buffer = editedFormula;
		returnToList();
		Button button = editedButton();
		if (button == null) return;
		FormulaNode selected = button.content.getSelected();
		FormulaNode active = button.content.getActiveNode();
		Vector parts = new Vector();
		// Child slots start at 4 (slots 0–3 are corner indices); spaces typed in the palette are
		// dropped.
		for (int i = 0; i < buffer.childCount(); i++) {
			if (!buffer.getChild(4 + i).isSpace()) parts.addElement(buffer.getChild(4 + i));
		}
		// A selected row gets the parts appended; otherwise they go into the active row after the
		// selection.
		if (selected != null && selected.type == FormulaNode.TYPE_ROW) {
			for (int i = 0; i < parts.size(); i++) selected.appendIfSequence((FormulaNode) parts.elementAt(i));
		} else if (active.type == FormulaNode.TYPE_ROW) {
			Vector list = rowChildren(active);
			int k = list.indexOf(selected);
			// A selected space is replaced. With active row [a, space, b] and the space selected
			// at index 1, inserting parts [x, y] gives [a, x, y, b]. With no selection, k is -1 +
			// 1 = 0, so the parts go first.
			if (selected != null && selected.isSpace()) list.removeElementAt(k); else k++;
			for (int i = 0; i < parts.size(); i++) list.insertElementAt(parts.elementAt(i), k + i);
			setRowChildren(active, list);
		}
		button.content.syncCursor();
		button.markDirty();
		button.modified = true;
		activeList.relayout(true);
	}

	private static Vector rowChildren(FormulaNode row) {
		Vector list = new Vector();
		for (int i = 0; i < row.childCount(); i++) list.addElement(row.getChild(4 + i));
		return list;
	}

	private static void setRowChildren(FormulaNode row, Vector list) {
		while (row.childCount() > 1) row.removeLastChild();
		// An emptied row gets a single space child, since a row keeps at least one child.
		if (list.size() == 0) {
			row.setChild(4, FormulaNode.spacedSequence().getChild(4));
			return;
		}
		row.setChild(4, (FormulaNode) list.elementAt(0));
		for (int i = 1; i < list.size(); i++) row.appendIfSequence((FormulaNode) list.elementAt(i));
	}

	private void removeNode(Button button) {
		FormulaNode selected = button.content.getSelected();
		FormulaNode active = button.content.getActiveNode();
		if (active.type == FormulaNode.TYPE_ROW) {
			Vector list = rowChildren(active);
			list.removeElement(selected);
			setRowChildren(active, list);
		} else {
			for (int i = 4; i < 4 + active.childCount(); i++) {
				// Outside rows, the removed child is replaced by an empty placeholder, so the node
				// keeps all its slots.
				if (active.getChild(i) == selected) active.setChild(i, FormulaNode.spacedSequence(0));
			}
		}
		button.content.syncCursor();
		button.markDirty();
		button.modified = true;
		((ListMenu) screen).relayout(true);
	}

	// Скобки (стиль 1–6) и четыре индекса выбранной части формулы
	private void applyDecorations() {
		FormulaNode node = editedFormula;
		int style = 0;
		// Two grids of three toggles give styles 1–6. Grid 2, toggle 2 gives 1 * 3 + 1 + 1 = 5; if
		// none is on, the style is 0, and if several are on, the last one wins.
		for (int g = 0; g < 2; g++) {
			SelectableGrid grid = (SelectableGrid) screen.findItemSlot(1 + g);
			for (int i = 0; i < 3; i++) {
				if (grid.selections[i] == 1) style = g * 3 + i + 1;
			}
		}
		node.setStyle(style);
		// Corner toggle i controls child slot slots[i]. A toggle that is on keeps the existing
		// index or adds an empty one; a toggle that is off removes the index.
		int[] slots = {3, 2, 0, 1};
		SelectableGrid corners = (SelectableGrid) screen.findItemSlot(4);
		for (int i = 0; i < 4; i++) {
			FormulaNode old = node.getChild(slots[i]);
			node.setChild(slots[i], corners.selections[i] == 1 ? (old != null ? old : FormulaNode.spacedSequence(0)) : null);
		}
		Button button = editedButton();
		if (button != null) {
			button.markDirty();
			button.modified = true;
		}
	}

	// Скопировать статью справочника в мои списки
	private void copyEntry() {
		// The article is packed with category in the low byte and number in the next byte, as case
		// 26 of onItem builds it.
		int entry = screen.stateIds[0];
		Vector list = new Vector();
		list.addElement(new Integer(customLists.size()));
		list.addElement(entryTitle(entry & 0xFF, entry >> 8 & 0xFF));
		Vector content = entryContent(entry & 0xFF, entry >> 8 & 0xFF);
		for (int i = 0; i < content.size(); i++) {
			Object o = content.elementAt(i);
			// копия формулы: правка списка не меняет справочник
			if (o instanceof FormulaNode) o = FormulaNode.deserialize(((FormulaNode) o).serialize());
			// Tables are not copied into lists.
			if (!(o instanceof ByteBuffer)) list.addElement(o);
		}
		customLists.addElement(list);
		schedule.save();
		showMessage(238);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Обмен данными: события Bluetooth и SMS
	public byte[] received;

	/**
	 * Devices found by discovery; row i on screen 99 has code 2000 + i and extra i.
	 */
	private Vector devices = new Vector();

	// Коды 0–9 — события BluetoothLink, 100–102 — события SMS (onSmsEvent)
	private void onEvent(int code, BluetoothLink src, Object arg) {
		// Codes 1 and 100 keep the received bytes and ask through message 100; onDialog imports
		// them only if accepted.
		switch (code) {
			case 1:
			case 100:
				received = (byte[]) arg;
				showMessage(100, getText(100), 0, 1);
				break;
			case 2:
				devices.removeAllElements();
				break;
			case 3:
				// Code 3 sets item 64 of screen 99 to text 244 if no device was found, else 245.
				if (screenId == 99) {
					screen.findItem(64).setTextId(devices.size() == 0 ? 244 : 245);
				}
				break;
			case 4:
				if (arg != null) {
					src.connect((javax.bluetooth.ServiceRecord) arg);
				} else {
					showMessage(243);
				}
				break;
			case 5:
				// Code 5 acts only for role 2: it sends the exported storage and then disconnects.
				if (src.role == 2) {
					src.sendMessage(storage);
					src.disconnect();
				}
				break;
			case 6:
			case 101:
				// Codes 6 and 101 show message 243 followed by the error detail taken from the
				// argument.
				showMessage(243, concat(getText(243), BitmapFont.SPACE, BitmapFont.stringToCodes(String.valueOf(arg))), 0, 0);
				break;
			case 7:
				showMessage(101, concat(sentText, sentTextSuffix), 0, 0);
				break;
			case 9:
				if (screenId == 99) {
					devices.addElement(arg);
					// Code 9 adds each found device to the visible list at once, but only while
					// screen 99 is open.
					TextItem row = new TextItem(2000 + devices.size() - 1, screen, 1);
					String name;
					try {
						name = ((javax.bluetooth.RemoteDevice) arg).getFriendlyName(false);
					} catch (Exception e) {
						name = ((javax.bluetooth.RemoteDevice) arg).getBluetoothAddress();
					}
					row.setData(BitmapFont.stringToCodes(name));
					row.extra = devices.size() - 1;
					screen.addItem(row);
					((ListMenu) screen).relayout(true);
				}
				break;
			case 102:
				showMessage(247);
				break;
		}
	}

	// Найти службу программы на выбранном устройстве; дальше — события 4, 5, 7
	private void connect(Widget item) {
		// Rows with code below 2000 are not devices.
		if (item.code < 2000) return;
		final javax.bluetooth.RemoteDevice device = (javax.bluetooth.RemoteDevice) devices.elementAt(item.extra);
		// The data is exported before the search, so storage holds it when event 5 sends it.
		storage = schedule.export();
		// The service search runs on its own thread so the engine loop keeps draining the queues;
		// the result comes back as event 4.
		new Thread(new Runnable() {
			public void run() {
				loader.findService(device);
			}
		}).start();
	}

	private void sendSms(final String phone) {
		// Without an SMS channel, message 243 is shown; otherwise the send runs on its own thread.
		if (smsChannel == null) {
			showMessage(243);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				smsChannel.sendPayload(storage, phone);
			}
		}).start();
	}
}
