/*
 * Record whose per-field slots each hold either a plain int or a handle to a byte block in the
 * inherited schedule; the store's releaseFlags decide which kind each index is. Byte fields are
 * read and replaced through schedule, serialize flattens every field into one array, and commit
 * passes the record to its store's resort.
 */
package unnamed;

import Main.SuperClass;

public final class SlotRecord extends SuperClass {
    //Non-primitive fields in the record
    public SpriteList store;
    public int[] slots;

    public SlotRecord(int[] slots, SpriteList store) {
        this.slots = slots;
        this.store = store;
    }

    public final int getSlot(int index) {
        return slots[index];
    }

    public final byte[] getBytes(int index) {
        return schedule.read(slots[index]);
    }

    public final void setSlot(int index, int value) {
        slots[index] = value;
    }

    /**
     * Reallocates only when the new bytes differ, so an unchanged value keeps its handle; the old
     * block is freed before the new one is allocated.
     */
    public final void updateBytes(int index, byte[] bs) {
        if (!SuperClass.bytesEqual(bs, schedule.read(slots[index]))) {
            schedule.free(slots[index]);
            slots[index] = schedule.allocate(bs);
        }
    }

    public final byte[] serialize() {
        //Find out how long the array has to be
        int size = 1;
        for (int index = 0; index < slots.length; index++) {
            if (store.releaseFlags[index] == 0) {
                size += 4;
            } else {
                size += 2 + getBytes(index).length;
            }
        }
        byte[] data = new byte[size];

        //Write out the data
        data[0] = (byte) store.groupId;
        int pos = 1;
        for (int j = 0; j < slots.length; j++) {
            if (store.releaseFlags[j] == 0) {
                //It's an int value
                SuperClass.writeInt(data, pos, slots[j]);
                pos += 4;
            } else {
                //It's a bytes array
                byte[] part = getBytes(j);

                //Write out the length
                data[pos++] = (byte) (part.length / 256);
                data[pos++] = (byte) (part.length % 256);

                //Write out the bytes
                for (int k = 0; k < part.length; k++) {
                    data[pos++] = part[k];
                }
            }
        }

        return data;
    }

    public final void commit() {
        store.resort(this);
    }
}
