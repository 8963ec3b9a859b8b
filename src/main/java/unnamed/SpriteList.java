/*
 * Keeps a list of SlotRecord entries, each tagged in slot 0 with an id from a running counter.
 * When activeIndex is -1, entries are appended in order. Otherwise each new entry, or one passed
 * to resort, is placed by binary search on slot activeIndex, which keeps the list ordered by that
 * slot. Removing entries frees the slots marked in releaseFlags through SuperClass.schedule and
 * refreshes lastItem, and the id counter restarts at 0 once the list empties. The find methods are
 * linear scans that return new Vectors.
 */
package unnamed;

import Main.SuperClass;

import java.util.Vector;

public final class SpriteList {
	public int groupId;
	/**
	 * A short, so after 32767 the next id wraps to -32768.
	 */
	public short nextId = 0;
	public Vector items = new Vector();
	public int[] releaseFlags;
	/**
	 * After an add, this is the new entry, even when sorting placed it mid-list; after a removal,
	 * it is the entry at the end.
	 */
	public SlotRecord lastItem = null;
	/**
	 * -1 means unsorted; otherwise the slot index to sort by.
	 */
	public int activeIndex = -1;
	
	public final int size() {
		return this.items.size();
	}
   
	// Добавление записи
	public final int add(int[] slots) {
		int result;
		if(this.activeIndex == -1) {
			SlotRecord entry = new SlotRecord(slots, this);
			entry.setSlot(0, this.nextId);
			items.addElement(entry);
			this.lastItem = entry;
			result = this.nextId++;
		} else {
			result = addSorted(slots, this.activeIndex);
		}
		return result;
	}
	
    // Бинарный поиск
	private int binarySearch(int value, int sortIndex) {
        // Returns an insertion position rather than a found index. For values 2, 5, 9 and a new 7:
        // left 0, right 2, mid 1 holds 5, so left becomes 1; the next mid equals left, so it
        // returns 2, giving 2, 5, 7, 9.
        if(items.size() == 0) {
            return 0;
        }

        int left = 0;
        int right = items.size() - 1;
        // A value no larger than the first goes to the front; one no smaller than the last goes to
        // the end.
        if(((SlotRecord)items.elementAt(0)).getSlot(sortIndex) >= value) {
            return 0;
        }

        if(((SlotRecord)items.elementAt(items.size() - 1)).getSlot(sortIndex) <= value) {
            return items.size();
        }

        while(left < right) {
            // Parsed as (left + right) >> 1, since + binds tighter than >>.
            int mid = left + right >> 1;
            int current = ((SlotRecord)items.elementAt(mid)).getSlot(sortIndex);
            if(current == value) {
                return mid;
            }

            if(current > value) {
                if(right == mid) {
                    return right;
                }
                right = mid;
            } else {
                if(left == mid) {
                    return left + 1;
                }
                left = mid;
            }
        }
        return left;
	}
	
	// Повторная вставка записи на её место по сортировке
	public final void resort(SlotRecord entry) {
		// Call after changing an entry's sort slot; in unsorted mode the entry stays where it is.
		if(this.activeIndex != -1) {
			items.removeElement(entry);
            insertSorted(entry, this.activeIndex);
		}
	}
	
	// Вставка отсортированного слота
    private final void insertSorted(SlotRecord entry, int sortIndex) {
		if(items.size() > 0) {
			int index = binarySearch(entry.getSlot(sortIndex), sortIndex);
			items.insertElementAt(entry, index);
		} else {
			items.addElement(entry);
		}
		
		this.lastItem = entry;
	}
    
	// Добавление с сортировкой
    private int addSorted(int[] values, int sortIndex) {
        SlotRecord entry = new SlotRecord(values, this);
        entry.setSlot(0, this.nextId);
        insertSorted( entry, sortIndex );
        return this.nextId++;
    }
    
	// Удаление по идентификатору
    public final void removeById(int id) {
        // Removes only the first entry with that id.
        for(int i = 0; i < items.size(); i++) {
            if(((SlotRecord)items.elementAt(i)).getSlot(0) == id)	{
            	releaseItem((SlotRecord)items.elementAt(i));
                items.removeElementAt(i);
                break;
            }
        }
        updateLast();
	}
	
	// Удаление элемента
    public final void removeItem(SlotRecord entry) {
        items.removeElement(entry);
        releaseItem(entry);
        updateLast();
	}
	
	// Освобождение локально хранимых объектов
    private final void releaseItem(SlotRecord entry) {
        // releaseFlags must be at least as long as each entry's slots array.
        for(int i = 0; i < entry.slots.length; i++) {
            if(releaseFlags[i] == 1) {
                SuperClass.schedule.free(entry.slots[i]);
            }
        }
	}
	
	// Удаление всех входящих записей
    public final void removeAll(Vector group) {
        // Frees every entry in group, even one that is not in this list.
        for(int i = 0; i < group.size(); i++) {
            releaseItem((SlotRecord)group.elementAt(i));
            items.removeElement(group.elementAt(i));
        }
        updateLast();
	}
	
	//Обновление последней записи
    private void updateLast() {
        // Ids restart from 0 only when the list is empty, so live entries keep distinct ids up to
        // the short wrap.
        if (items.size() == 0) {
        	this.lastItem = null;
        	this.nextId = 0;
        } else {
        	this.lastItem = (SlotRecord)items.elementAt(items.size() - 1);
        }
	}
	
	// Возврат элемента по идентификатору
    public final SlotRecord getById(int id) {
        for (int i = 0; i < items.size(); i++) {
            if(((SlotRecord)items.elementAt(i)).getSlot(0) == id) {
                return (SlotRecord)items.elementAt(i);
            }
        }

        return null;
	}
	
	// Получение по индексу
    public final SlotRecord get(int index) {
        return (SlotRecord)items.elementAt(index);
	}
	
	/**
	 * Returns an empty Vector when nothing matches; the same holds for the other find methods.
	 */
	public final Vector findByField(int slotIndex, int value) {
        Vector result = new Vector();

        for(int i = 0; i < items.size(); i++) {
            if(((SlotRecord)items.elementAt(i)).getSlot(slotIndex) == value) {
                result.addElement(items.elementAt(i));
            }
        }

        return result;
	}
	
	// Поиск по байтовому полю
    public final Vector findByBytes(int slotIndex, byte[] keyData) {
        Vector result = new Vector();

        for(int i = 0; i < items.size(); i++) {
            if(SuperClass.bytesEqual(keyData, ((SlotRecord)items.elementAt(i)).getBytes(slotIndex))) {
                result.addElement(items.elementAt(i));
            }
        }

        return result;
	}
	
	// Поиск по диапазону значения
    public final Vector findInRange(int slotIndex, int min, int max) {
        Vector result = new Vector();

        for(int i = 0; i < items.size(); i++) {
            int val = ((SlotRecord)items.elementAt(i)).getSlot(slotIndex);
            if(val >= min && val <= max) {
                result.addElement(items.elementAt(i));
            }
        }

        return result;
	}
	
    /**
     * Matches entries whose inclusive range, from slot minSlot to slot maxSlot, contains value.
     */
    public final Vector findContaining(int minSlot, int maxSlot, int value) {
        Vector result = new Vector();

        for(int i = 0; i < items.size(); i++) {
        	SlotRecord entry = (SlotRecord)items.elementAt(i);
            if(entry.getSlot(minSlot) <= value && value <= entry.getSlot(maxSlot)) {
                result.addElement(entry);
            }
        }

        return result;
	}
	
	// Поиск по двум полям
    public final Vector findMatching(int slotA, int slotAValue, int slotB, int slotBValue) {
        Vector result = new Vector();

        for(int i = 0; i < items.size(); i++) {
        	SlotRecord item = (SlotRecord)items.elementAt(i);
            if(item.getSlot(slotA) == slotAValue && item.getSlot(slotB) == slotBValue) {
                result.addElement(item);
            }
        }

        return result;
	}
	
    
    public SpriteList(int groupId, int[] flags) {
        this.groupId = groupId;
        this.releaseFlags = flags;
    }
	
	
}
