/*
 * Tracks ten slots in parallel arrays indexed by slot number, each with a folder, an entry name, a
 * screen, a link to another slot and an annotation. Moving between slots first stores the app's
 * current folder, entry and screen into the slot being left. It then restores the target slot's
 * values, showing the file list at its path when that slot holds the file list. save and load
 * persist only the indices and each slot's folder and name, so reloaded slots keep their default
 * screen, link and annotation. insertNew and removeCurrent use links to open a second slot from
 * the current one and later fold it back.
 */
package app.ui;

import app.compat.AppUtil;
import app.core.DisplayManager;
import app.core.ErrorLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// Keeps a fixed number of slots, each remembering a directory, a file name
// and the screen shown for it, and switches between them.
public final class SlotList {
    private String[] dirs;
    private String[] names;
    private Object[] items;
    private int[] links;
    private String[] annotations;

    private DisplayManager listener;
    private int capacity;
    private int current;
    private int previous;

    public SlotList(DisplayManager listener, int maxSlots) {
        this.listener = listener;
        // Capacity is set to ten. Every slot starts empty, showing the file list, with no link.
        capacity = 10;

        dirs = new String[capacity];
        names = new String[capacity];

        items = new Object[capacity];
        links = new int[capacity];

        annotations = new String[capacity];

        for(int i = 0; i < capacity; ++i) {
            dirs[i] = "";
            names[i] = "";

            // A slot holding AppContext.fileList is treated as showing the file list at its path.
            items[i] = AppContext.fileList;
            links[i] = -1;

            annotations[i] = "";
        }
        current = 0;
        // With current at 0, previous starts as slot 1.
        previous = current + 1;
    }

    public final void save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // Record layout: capacity, current, previous, then one folder/name pair per slot, the
            // order load reads back.
            dos.writeInt(capacity);
            dos.writeInt(current);
            dos.writeInt(previous);

            for(int i = 0; i < capacity; ++i) {
                dos.writeUTF(dirs[i]);
                dos.writeUTF(names[i]);
            }

            byte[] data = bos.toByteArray();
            dos.close();

            RecordStore rs = RecordStore.openRecordStore(
                AppUtil.getStoreName(3), true
            );

            if(rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch(Exception e) {
            ErrorLog.logError(101, e);
        }
    }

    public final void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(
                AppUtil.getStoreName(3), true
            );

            if(rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }

            DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(rs.getRecord(1))
            );

            // A stored count above capacity is cut to it, and both indices are clamped into
            // 0..capacity-1; e.g. a stored 12 becomes 9. Slots beyond the count keep their present
            // values.
            int count = dis.readInt();
            if(count > capacity) {
                count = capacity;
            }

            current = dis.readInt();
            previous = dis.readInt();

            if(current < 0) {
                current = 0;
            } else if(current >= capacity) {
                current = capacity - 1;
            }

            if(previous < 0) {
                previous = 0;
            } else if(previous >= capacity) {
                previous = capacity - 1;
            }

            for(int i = 0; i < count; ++i) {
                dirs[i] = dis.readUTF();
                names[i] = dis.readUTF();
            }
            dis.close();
            rs.closeRecordStore();
        } catch(Exception e) {
            ErrorLog.logError(102, e);
        }
    }

    public final void saveSlot(int i) {
        dirs[i] = AppContext.currentFolder;
        names[i] = AppContext.currentEntry;
        items[i] = listener.currentScreen();
    }

    public final void restoreSlot(int i) {
        AppContext.currentFolder = dirs[i];
        AppContext.currentEntry = names[i];

        // A file-list slot is shown by moving the file list to the slot's name rather than by
        // showing a stored screen.
        if(items[i] == AppContext.fileList) {
            ListingCanvas.showPath(AppContext.fileList, names[i]);
            return;
        }
        listener.show(items[i]);
    }

    public final void setAnnotation(int i, String text) {
        annotations[i] = text;
    }

    public final String getAnnotation(int i) {
        return annotations[i];
    }

    public final String getDisplayName(int i) {
        // File-list slots are named by their folder alone, all others by folder plus entry.
        if(items[i] == AppContext.fileList) {
            return dirs[i];
        }
        return dirs[i] + names[i];
    }

    public final void removeCurrent() {
        // With a link, the linked slot's contents move into the current slot, bringing its own
        // link along, and the linked slot is reset to empty. Without one, the current slot just
        // goes back to the file list.
        if(links[current] >= 0) {
            int idx = links[current];

            dirs[current] = dirs[idx];
            names[current] = names[idx];
            items[current] = items[idx];
            links[current] = links[idx];
            annotations[current] = annotations[idx];

            dirs[idx] = "";
            names[idx] = "";
            items[idx] = AppContext.fileList;
            links[idx] = -1;
            annotations[idx] = "";
            restoreSlot(current);
        } else {
            setItem(AppContext.fileList, current);
        }
    }

    public final void setItem(Object o, int i) {
        int j;

        // Placing any other screen in slot i breaks every link that points at it.
        if(o == AppContext.waitScreen || o == AppContext.fileList) {
            annotations[i] = "";
        } else {
            for(j = 0; j < capacity; ++j) {
                if(links[j] == i) {
                    links[j] = -1;
                }
            }
        }
        items[i] = o;

        // A slot other than the current one is updated without being shown.
        if(i == current) {
            listener.show(o);
        }
    }

    public final void select(int i) {
        if(i < 0 || i >= capacity) {
            return;
        }

        if(i != current) {
            saveSlot(current);
            previous = current;
            current = i;
        }
        restoreSlot(current);
    }

    public final void next() {
        saveSlot(current);
        previous = current;

        // Wraps around: from 9, next goes to 0, and from 0, previous goes to 9.
        if(++current >= capacity) {
            current = 0;
        }
        restoreSlot(current);
    }

    public final void previous() {
        saveSlot(current);
        previous = current;

        if(--current < 0) {
            current = capacity - 1;
        }
        restoreSlot(current);
    }

    public final void nextFilled() {
        saveSlot(current);
        previous = current;

        // Steps until a slot holding the file list is found; if there is none, the loop stops back
        // at the starting slot.
        do {
            if(++current >= capacity) {
                current = 0;
            }
        } while(items[current] != AppContext.fileList
            && current != previous);
        restoreSlot(current);
    }

    public final void previousFilled() {
        saveSlot(current);
        previous = current;

        do {
            if(--current < 0) {
                current = capacity - 1;
            }
        } while(items[current] != AppContext.fileList
            && current != previous);
        restoreSlot(current);
    }

    public final void insertNew() {
        saveSlot(current);
        previous = current;

        // An existing link is reused, so repeated calls return to the same second slot. The new
        // slot starts with the current slot's folder and name; e.g. from slot 2, with slot 3 the
        // first empty one, the link becomes 2 to 3.
        if(links[current] < 0) {
            // Link to the first unused slot other than the current one, or to the current one if
            // none is free.
            int slot = previous;

            for(int i = 0; i < capacity; ++i) {
                if(i != current && items[i] == AppContext.fileList) {
                    if(dirs[i].length() == 0) {
                        slot = i;
                        break;
                    }
                }
            }
            links[current] = slot;
            dirs[links[current]] = dirs[current];
            names[links[current]] = names[current];
        }
        current = links[current];
        restoreSlot(current);
    }

    public final void setPath(int i, String path) {
        // A null path copies the app's current folder and entry.
        if(path == null) {
            dirs[i] = AppContext.currentFolder;
            names[i] = AppContext.currentEntry;
            return;
        }

        // The search starts before the last character, so a trailing '/' is ignored. "a/b/c" gives
        // folder "a/b/" and name "c", and "a/b/" gives "a/" and "b/". "file", with no '/', gives
        // folder "" and name "file".
        int split = path.lastIndexOf('/', path.length() - 2) + 1;

        if(split > 0) {
            dirs[i] = path.substring(0, split);
            names[i] = path.substring(split);
        } else {
            dirs[i] = "";
            names[i] = path;
        }
    }

    /**
     * Gives a viewer module its slot: the slot now shown, which the module takes over until it
     * closes (removeCurrent puts the file list back).
     */
    public final int allocateId() {
        return current;
    }

    public final int getCurrent() {
        return current;
    }

    public final int getCapacity() {
        return capacity;
    }

    public final int getPrevious() {
        return previous;
    }
}
