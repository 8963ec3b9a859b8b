package unnamed;

import Main.Midlet;
import Main.SuperClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The program's data: eight tables of SlotRecords and the pool of byte arrays their byte slots address
public final class Stores extends SuperClass implements RecordComparator {
	public static final int MAGIC = 0xFF0C5DFF;
	public static final String NAME = "organizer";
	// group byte of the record holding soundOn and customLists
	public static final int LISTS = 8;

	public SpriteList programs, timetables, assignments, events, notes, links, timeSlots, reminders;
	private SpriteList[] tables;
	// byte arrays by handle; handle 0 and free handles hold null and read as EMPTY
	private Vector pool = new Vector();
	private int firstFree = 1;

	public Stores() {
		programs = new SpriteList(0, new int[] {0, 1, 1, 1, 0, 1});
		timetables = new SpriteList(1, new int[3]);
		assignments = new SpriteList(2, new int[7]);
		events = new SpriteList(3, new int[] {0, 0, 0, 0, 0, 1});
		notes = new SpriteList(4, new int[] {0, 1, 0, 0, 0, 1});
		links = new SpriteList(5, new int[3]);
		timeSlots = new SpriteList(6, new int[3]);
		reminders = new SpriteList(7, new int[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 1});
		timetables.activeIndex = 1;
		reminders.activeIndex = 3;
		// The order must match each table's group byte, because take() finds a row's table as
		// tables[group].
		tables = new SpriteList[] {programs, timetables, assignments, events, notes, links, timeSlots, reminders};
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Byte-array pool
	public final byte[] read(int h) {
		Object b = h > 0 && h < pool.size() ? pool.elementAt(h) : null;
		return b == null ? BitmapFont.EMPTY : (byte[]) b;
	}

	/**
	 * Null or empty arrays take no entry and get handle 0, which reads back as EMPTY. Otherwise
	 * the lowest free handle from firstFree on is used, and the pool grows when none is free: on
	 * an empty pool the first array gets handle 1 and index 0 stays null.
	 */
	public final int allocate(byte[] b) {
		if (b == null || b.length == 0) {
			return 0;
		}
		int h = firstFree;
		while (h < pool.size() && pool.elementAt(h) != null) {
			h++;
		}
		if (h >= pool.size()) {
			pool.setSize(h + 1);
		}
		pool.setElementAt(b, h);
		// Every handle from 1 up to below firstFree is in use; free() lowers firstFree to keep
		// that true.
		firstFree = h + 1;
		return h;
	}

	public final void free(int h) {
		if (h > 0 && h < pool.size()) {
			pool.setElementAt(null, h);
			if (h < firstFree) {
				firstFree = h;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Queries
	public final SlotRecord findTimetable(int date) {
		Vector found = timetables.findContaining(1, 2, date);
		return found.size() > 0 ? (SlotRecord) found.elementAt(0) : null;
	}

	// Weeks counted from the Monday of the timetable's first week; week 0 is even
	public final boolean isEvenWeek(int date) {
		SlotRecord timetable = findTimetable(date);
		if (timetable == null) {
			// Without a timetable every week counts as even.
			return true;
		}
		int start = timetable.getSlot(1);
		int monday = addDays(start, -dayOfWeek(start));
		// Division truncates toward zero, so days 1-6 before that Monday also count as week 0.
		// E.g. a date 9 days after the Monday is in week 1, which is odd.
		return daysBetween(date, monday) / 7 % 2 == 0;
	}

	/**
	 * One entry per weekday, 1 where the subject has a lesson; slot 4 counts only on rows whose
	 * slot 6 is set. Slot 2 must hold a day from 0 to 6.
	 */
	public final int[] weekdays(int timetableId, int subjectId) {
		int[] days = new int[7];
		Vector rows = assignments.findByField(1, timetableId);
		for (int i = 0; i < rows.size(); i++) {
			SlotRecord row = (SlotRecord) rows.elementAt(i);
			if (row.getSlot(3) == subjectId || row.getSlot(6) != 0 && row.getSlot(4) == subjectId) {
				days[row.getSlot(2)] = 1;
			}
		}
		return days;
	}

	// Subject rows having a lesson on the date, in lesson order; null and loadState 1 without a timetable
	public final Vector listFor(int date) {
		SlotRecord timetable = findTimetable(date);
		if (timetable == null) {
			loadState = 1;
			return null;
		}
		loadState = 0;
		boolean even = isEvenWeek(date);
		Vector lessons = assignments.findMatching(1, timetable.getSlot(0), 2, dayOfWeek(date));
		Vector result = new Vector();
		for (int i = 0; i < lessons.size(); i++) {
			SlotRecord lesson = (SlotRecord) lessons.elementAt(i);
			// On rows with slot 6 set, odd weeks take the subject from slot 4; otherwise slot 3 is
			// used.
			SlotRecord program = programs.getById(lesson.getSlot(lesson.getSlot(6) != 0 && !even ? 4 : 3));
			if (program != null && !result.contains(program)) {
				result.addElement(program);
			}
		}
		return result;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Changes with their cascades
	public final int addTimetable(int start, int end) {
		// 7 days × 10 lessons give 70 lesson rows, with no subject (-1) in slots 3 and 4 and the
		// lesson number 0-9 in slot 5.
		int id = timetables.add(new int[] {0, start, end});
		for (int day = 0; day < 7; day++) {
			for (int lesson = 0; lesson < 10; lesson++) {
				assignments.add(new int[] {0, id, day, -1, -1, lesson, 0});
			}
		}
		return id;
	}

	public final void removeTimetable(int id) {
		assignments.removeAll(assignments.findByField(1, id));
		timetables.removeById(id);
	}

	/**
	 * Lessons and notes keep their rows with the subject set to -1; events and links of the
	 * subject are deleted.
	 */
	public final void removeSubject(int id) {
		for (int i = 0; i < assignments.size(); i++) {
			SlotRecord lesson = assignments.get(i);
			for (int slot = 3; slot <= 4; slot++) {
				if (lesson.getSlot(slot) == id) {
					lesson.setSlot(slot, -1);
				}
			}
		}
		events.removeAll(events.findByField(2, id));
		links.removeAll(links.findByField(1, id));
		Vector rows = notes.findByField(4, id);
		for (int i = 0; i < rows.size(); i++) {
			((SlotRecord) rows.elementAt(i)).setSlot(4, -1);
		}
		programs.removeById(id);
	}

	// Removes custom list `index`, its links, and renumbers the links to the lists after it
	public final void removeList(int index) {
		customLists.removeElementAt(index);
		// Walks backwards so a removal does not skip the next link. A target with a nonzero top
		// byte points at list (target & 0xffffff): removing list 1 drops 0x01000001 and turns
		// 0x01000003 into 0x01000002.
		for (int i = links.size() - 1; i >= 0; i--) {
			SlotRecord link = links.get(i);
			int target = link.getSlot(2);
			if (target >> 24 != 0 && (target & 0xffffff) == index) {
				links.removeItem(link);
			} else if (target >> 24 != 0 && (target & 0xffffff) > index) {
				link.setSlot(2, target - 1);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Persistence
	public final void load() {
		clear();
		try {
			RecordStore store = RecordStore.openRecordStore(NAME, true);
			RecordEnumeration records = store.enumerateRecords(Midlet.instance, this, false);
			while (records.hasNextElement()) {
				take(records.nextRecord());
			}
			records.destroy();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Tables still empty after reading get defaults: 10 time slots without times, and 18
		// subjects named by texts 195-212 with slot 4 cycling 0-8.
		if (timeSlots.size() == 0) {
			for (int i = 0; i < 10; i++) {
				timeSlots.add(new int[] {0, -1, -1});
			}
		}
		if (programs.size() == 0) {
			for (int i = 0; i < 18; i++) {
				programs.add(new int[] {0, allocate(getText(195 + i)), 0, 0, i % 9, 0});
			}
		}
	}

	// The new records go in before the old ones are deleted: when a write fails, those of this save are taken
	// out again and the last saved data stays. False when the data could not be saved
	public final boolean save() {
		RecordStore store = null;
		int first = 0;
		try {
			Vector records = records();
			store = RecordStore.openRecordStore(NAME, true);
			// Record ids only grow, so every id below first belongs to earlier saves and every id
			// from first on belongs to this one.
			first = store.getNextRecordID();
			for (int i = 0; i < records.size(); i++) {
				byte[] record = (byte[]) records.elementAt(i);
				store.addRecord(record, 0, record.length);
			}
			RecordEnumeration all = store.enumerateRecords(null, null, false);
			while (all.hasNextElement()) {
				int id = all.nextRecordId();
				if (id < first) store.deleteRecord(id);
			}
			all.destroy();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// Removes the records this save added, from first up to the store's next id.
				for (int id = first; store != null && id < store.getNextRecordID(); id++) store.deleteRecord(id);
			} catch (Exception x) {
			}
			return false;
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// The records of save() in one array, each as [int length][record]
	public final byte[] export() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			Vector records = records();
			for (int i = 0; i < records.size(); i++) {
				byte[] record = (byte[]) records.elementAt(i);
				out.writeInt(record.length);
				out.write(record);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}

	// Replaces the tables and lists with those of export() data; the sound toggle stays.
	// Data that does not read to its end leaves them as they were: false then
	public final boolean importData(byte[] data) {
		// take() overwrites soundOn from the lists record, so it is kept here and put back
		// afterwards.
		boolean sound = soundOn, ok = true;
		// The snapshot has to be taken before clear() empties the tables.
		byte[] before = export();
		clear();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			while (in.available() > 0) {
				// A negative length, or one that runs past the end of the data, throws and fails
				// the import.
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				take(record);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		if (!ok) importData(before);
		soundOn = sound;
		return ok;
	}

	// Sorts records by group byte, then by id, so rows come back in insertion order
	public final int compare(byte[] a, byte[] b) {
		long ka = key(a), kb = key(b);
		return ka < kb ? PRECEDES : ka > kb ? FOLLOWS : EQUIVALENT;
	}

	private static long key(byte[] r) {
		// The group byte goes in the upper 32 bits and the row id (slot 0, bytes 5-8) below it;
		// the lists record sorts on its group alone, after every table. E.g. group 2, id 7 gives
		// 0x200000007.
		return ((long) r[4] << 32) + (r[4] < LISTS ? readInt(r, 5) : 0);
	}

	private void clear() {
		for (int i = 0; i < tables.length; i++) {
			tables[i].items.removeAllElements();
			tables[i].lastItem = null;
			tables[i].nextId = 0;
		}
		pool.removeAllElements();
		firstFree = 1;
		if (customLists == null) {
			customLists = new Vector();
		}
		customLists.removeAllElements();
	}

	// Every row as magic + SlotRecord.serialize(), then the record of soundOn and customLists
	private Vector records() throws IOException {
		byte[] magic = new byte[4];
		writeInt(magic, 0, MAGIC);
		Vector result = new Vector();
		for (int t = 0; t < tables.length; t++) {
			for (int i = 0; i < tables[t].size(); i++) {
				result.addElement(concat(magic, tables[t].get(i).serialize()));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(magic);
		out.writeByte(LISTS);
		out.writeBoolean(soundOn);
		out.writeShort(customLists.size());
		for (int i = 0; i < customLists.size(); i++) {
			Vector list = (Vector) customLists.elementAt(i);
			out.writeInt(((Integer) list.elementAt(0)).intValue());
			writeBytes(out, (byte[]) list.elementAt(1));
			out.writeShort(list.size() - 2);
			for (int j = 2; j < list.size(); j++) {
				Object item = list.elementAt(j);
				if (item instanceof byte[]) {
					out.writeByte(0);
					writeBytes(out, (byte[]) item);
				} else if (item instanceof FormulaNode) {
					out.writeByte(1);
					writeBytes(out, ((FormulaNode) item).serialize());
				} else {
					out.writeByte(2);
					out.writeInt(((Integer) item).intValue());
				}
			}
		}
		result.addElement(bytes.toByteArray());
		return result;
	}

	// Takes in one record of records(): a row with its id, or the lists record
	private void take(byte[] record) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		if (record.length < 5 || in.readInt() != MAGIC) {
			return;
		}
		int group = in.readByte();
		if (group == LISTS) {
			soundOn = in.readBoolean();
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				Vector list = new Vector();
				list.addElement(new Integer(in.readInt()));
				list.addElement(readBytes(in));
				for (int k = in.readUnsignedShort(); k > 0; k--) {
					int tag = in.readByte();
					list.addElement(tag == 0 ? (Object) readBytes(in)
							: tag == 1 ? (Object) FormulaNode.deserialize(readBytes(in)) : new Integer(in.readInt()));
				}
				customLists.addElement(list);
			}
		} else if (group >= 0 && group < LISTS) {
			SpriteList table = tables[group];
			// One slot per releaseFlags entry: 0 reads an int, otherwise a length-prefixed array
			// goes into the pool, and an empty one becomes handle 0.
			int[] slots = new int[table.releaseFlags.length];
			for (int i = 0; i < slots.length; i++) {
				slots[i] = table.releaseFlags[i] == 0 ? in.readInt() : allocate(readBytes(in));
			}
			// add() gives the row nextId: set it to the stored id, keep nextId = max id + 1
			int next = Math.max(table.nextId, slots[0] + 1);
			// E.g. with nextId 3 and stored id 7, the row gets 7 and nextId ends at 8; a later
			// stored id 5 leaves it at 8.
			table.nextId = (short) slots[0];
			table.add(slots);
			table.nextId = (short) next;
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeShort(b.length);
		out.write(b);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return b;
	}
}
