package app.ui;

import app.core.IntStack;
import app.core.ModuleRegistry;
import app.compat.CaseConverter;
import app.compat.AppUtil;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Item in file view / panel.
 */
public final class FileItem {

  private String parentPath;

  private String fullPath;

  private String displayPath;

  /** Icon image. */
  private Image icon;

  private String fileName;

  private boolean isDirectory;

  /** File or directory is hidden. */
  private boolean isHidden;

  /** Title derived from the file name. */
  private String title;

  private long size;

  private long lastModified;

  private boolean sizeLoaded;

  private boolean modifiedLoaded;

  /** Normalized file name. @see CaseConverter */
  private String normalizedName;

  /** Normalized title. @see CaseConverter */
  private String normalizedTitle;

  private boolean isFolder;

  private boolean selected;

  private boolean attributesLoaded;

  /** Special item that is not a real file system entry. */
  private boolean isSpecial;

  /**
   * Create <code>FileItem</code>. Initialize parent path and filename from
   * full path.
   * 
   * @param path FileItem path, including filename
   * @param isFullPath use full path instead of filename text
   */
  public FileItem(String path, boolean isFullPath) {
    fullPath = path;
    // Index of the character after the last '/', ignoring a trailing one, so "/a/b/" gives parent
    // "/a/" and name "b/"; with no slash it is 0 and the whole path becomes the name.
    int sep = path.substring(0, path.length() - 1).lastIndexOf('/') + 1;
    parentPath = path.substring(0, sep);// parentPath = 0...slash
    fileName = path.substring(sep);// fileName = slash+1...
    initialize(isFullPath);
  }

  /**
   * Create FileItem from parent path and filename. Full path is computed.
   * 
   * @param parentPath
   * @param fileName
   * @param isFullPath use full path instead of filename text
   */
  public FileItem(String parentPath, String fileName, boolean isFullPath) {
    this.parentPath = parentPath;
    this.fileName = fileName;
    // Full path is plain concatenation, so the parent path must already end with '/' (or be empty)
    // for the result to be a valid path.
    this.fullPath = parentPath + fileName;
    initialize(isFullPath);
  }

  /** Initializes the remaining fields of a created FileItem. */
  private void initialize(boolean isFullPath) {
    // Display text is the whole path when requested, otherwise only the file name.
    displayPath = isFullPath ? fullPath : fileName;

    isDirectory = false;
    isHidden = false;
    title = AppUtil.getExtension(fileName);
    CaseConverter.foldCase(fullPath); // result is not used
    normalizedName = CaseConverter.foldCase(fileName);
    normalizedTitle = CaseConverter.foldCase(title);
    // -1 marks size and modification time as not yet read; the getters fill them lazily on first
    // use.
    size = -1;
    lastModified = -1;
    sizeLoaded = false;
    modifiedLoaded = false;
    isFolder = false;
    selected = false;
    attributesLoaded = false;
    isSpecial = false;
  }

  /**
   * Create special FileItem with given text as fileName and fullPath.
   * Normalized fields are computed, all other fields empty and/or disabled.
   * 
   * @param text
   * @param emptyImage image used for special items
   */
  public FileItem(String text, Image emptyImage) {
    fileName = text;
    icon = emptyImage;

    parentPath = "";
    isDirectory = false;
    isHidden = false;
    title = "";
    fullPath = text;
    displayPath = text;
    normalizedName = CaseConverter.foldCase(text);
    normalizedTitle = CaseConverter.foldCase(title);
    size = -1;
    lastModified = -1;
    sizeLoaded = false;
    modifiedLoaded = false;
    // Special items count as folders, so in sorting they stay with directories, ahead of files.
    isFolder = true;
    selected = false;
    // Marking attributes as loaded keeps the getters from calling loadAttributes, which would
    // return early anyway and leave the icon untouched.
    attributesLoaded = true;// prevent update on this object
    isSpecial = true;
  }

  // Getters

  public final String getParentPath() {
    return parentPath;
  }

  public final String getFileName() {
    return fileName;
  }

  public final String getFullPath() {
    return fullPath;
  }

  public final String getDisplayPath() {
    return displayPath;
  }

  public final String getTitle() {
    return title;
  }

  /**
   * Returns icon image. Assumes attribute are loaded, if not, forces loading
   * of attributes.
   * 
   * @return icon
   */
  public final Image getIcon() {
    if (!attributesLoaded) {
      loadAttributes();
    }
    return icon;
  }

  /**
   * Returns flag "is directory". Assumes attribute are loaded, if not, forces
   * loading of attributes.
   * 
   * @return flag
   */
  public final boolean isDirectory() {
    if (!attributesLoaded) {
      loadAttributes();
    }
    return isDirectory;
  }

  /**
   * Returns flag "is hidden". Assumes attribute are loaded, if not, forces
   * loading of attributes.
   * 
   * @return flag
   */
  public final boolean isHidden() {
    if (!attributesLoaded) {
      loadAttributes();
    }
    return isHidden;
  }

  /**
   * Returns flag "is folder". Assumes attribute are loaded, if not, forces
   * loading of attributes.
   * 
   * @return flag
   */
  public final boolean isFolder() {
    if (!attributesLoaded) {
      loadAttributes();
    }
    return isFolder;
  }

  /**
   * Returns size. If not loaded, reads and caches it in field.
   * 
   * @return size in bytes
   * @see PathValidator#fileSize(String)
   */
  private long getSize() {
    // Special items never touch the file system and keep size -1.
    if (!sizeLoaded && !isSpecial) {
      size = FileUtil.fileSize(fullPath, false);
      sizeLoaded = true;
    }
    return size;
  }

  /**
   * Returns time of last modification. If not loaded, reads and caches it in
   * field.
   * 
   * @return time of last modification
   * @see PathValidator#lastModified(String,boolean)
   */
  private long getLastModified() {
    // Special items never touch the file system and keep the modification time -1.
    if (!modifiedLoaded && !isSpecial) {
      lastModified = FileUtil.lastModified(fullPath);
      modifiedLoaded = true;
    }
    return lastModified;
  }

  // Selection

  public final boolean isSelected() {
    return selected;
  }

  /** Sets selection marker. Has any effect only on real item. */
  public final void setSelected(boolean selected) {
    // Special items can never be selected, so selection loops need not skip them.
    if (isSpecial) {
      return; // ignore
    }
    this.selected = selected;
  }

  /** Returns true for a special item. */
  public final boolean isSpecial() {
    return isSpecial;
  }

  // image
  /**
   * Loads item attributes. Caller should test {@link #attributesLoaded}
   * to avoid loading already loaded.
   * 
   * @see #getIcon()
   * @see #isDirectory()
   * @see #isHidden()
   * @see #isFolder()
   */
  public final void loadAttributes() {
    if (isSpecial) {
      return;
    }

    String fullPath = this.fullPath;
    // Directory and hidden flags are read only when the setting allows it; otherwise they keep
    // their last values (false after creation).
    if (Settings.markHidden) {
      isDirectory = FileUtil.isDirectory(fullPath);
      isHidden = FileUtil.isHidden(fullPath);
    }
    // The folder flag is always read, because both icon choice and sort grouping depend on it.
    isFolder = FileUtil.isDirectory(fullPath);

    if (isFolder) {
      if (Settings.markHidden && FileUtil.isHidden(fullPath)) {
        // hidden folder
        icon = PlayerUiTheme.getIcon(2);
      }
      else {
        icon = PlayerUiTheme.getIcon(1);
      }
    }
    else {
      // icon found or default icon
      Image i = ModuleRegistry.getImage(title);
      // Non-folders take an icon registered for their title, falling back to the generic file
      // icon.
      icon = (i != null) ? i : PlayerUiTheme.getIcon(0);
    }
    // Set last, so the getters retry the load if anything above throws.
    attributesLoaded = true;
  }

  /** Invalidate minor attributes. */
  public final void invalidateAttributes() {
    // Only clears the flag; the next getter or comparison reloads the attributes from the file
    // system.
    attributesLoaded = false;
  }

  // Sorting
  /**
   * Compare two file items.
   */
  private int compareWith(FileItem other, int item, boolean sortWithCase,
                          boolean isAscending) {
    // ensure loaded attributes:
    if (!attributesLoaded) {
      loadAttributes();
    }

    // one or both are other than files?
    if (isFolder) {
      // Folders always sort before files in either direction; only items in the same group are
      // compared by the chosen key.
      if (!other.isFolder()) {
        return -1; // paths before files
      }
    }
    else if (other.isFolder()) {
      return 1; // files after paths
    }
    int result = 0;
    if (isAscending) {
      if (item == 1) {
        // Name ordering returns at once because a name tie-break would repeat the same comparison.
        return sortWithCase ? normalizedName.compareTo(other.normalizedName)
                           : fileName.compareTo(other.fileName);
      }
      else if (item == 2) {
        result = sortWithCase ? normalizedTitle.compareTo(other.normalizedTitle)
                             : title.compareTo(other.title);
      }
      else if (item == 3) {
        // Sizes and times are compared as longs, so large gaps keep their order.
        result = compareLongs(getSize(), other.getSize());
      }
      else if (item == 4) {
        result = compareLongs(getLastModified(), other.getLastModified());
      }
      if (result == 0) {
        result = sortWithCase ? normalizedName.compareTo(other.normalizedName)
                             : fileName.compareTo(other.fileName);
      }
    }
    else {// descending
      if (item == 1) {
        return sortWithCase ? other.normalizedName.compareTo(normalizedName)
                           : other.fileName.compareTo(fileName);
      }
      else if (item == 2) {
        result = sortWithCase ? other.normalizedTitle.compareTo(normalizedTitle)
                             : other.title.compareTo(title);
      }
      else if (item == 3) {
        result = compareLongs(other.getSize(), getSize());
      }
      else if (item == 4) {
        result = compareLongs(other.getLastModified(), getLastModified());
      }
      if (result == 0) {
        // Ties are always broken by ascending name, even in descending mode, so equal keys keep a
        // stable alphabetical order.
        result = sortWithCase ? normalizedName.compareTo(other.normalizedName)
                             : fileName.compareTo(other.fileName);
      }
    }
    return result;
  }

  /**
   * Shared static stacks make sort non-reentrant: two sorts running at once on different threads
   * would corrupt each other's ranges.
   */
  private static IntStack lowStack = new IntStack();

  private static IntStack highStack = new IntStack();

  /** Compares two long values, returning -1, 0 or 1. */
  private static int compareLongs(long a, long b) {
    return (a < b) ? -1 : ((a > b) ? 1 : 0);
  }

  /**
   * Performs sort of Vector of FileItems, with quick sort algorithm using
   * iteration instead of recursion.
   * 
   * @param list vector of files to sort
   * @param item compared item of FileItem (1 name, 2 title, 3 size, 4 date)
   * @param withCase if normalized values are compared
   * @param ascending sort ascending (a to z) or descending
   * @param indexFirst not used, sorting starts at index 1
   * @param indexLast index where sorting should end
   */
  public static void sort(Vector list, int item, boolean withCase, boolean ascending,
                          int indexFirst, int indexLast) {
    // sorting always starts at index 1
    if ((indexLast == 1) || (indexLast < 0)) {
      // Index 0 is never sorted, so a range ending at 1 holds a single element and needs no work.
      return;
    }
    // An out-of-range end index is ignored rather than clamped.
    if ((list.size() <= 1) || (indexLast >= list.size())) {
      return;
    }
    final Vector v = list;
    // clear stacks
    lowStack.clear();
    highStack.clear();
    // push initial values of l and h
    lowStack.push(1);
    highStack.push(indexLast);
    FileItem pivotItem;
    int lo, hi, pivot;
    int i, j;// from and to indexes in vector for final swapping
    do {
      lo = lowStack.pop();
      hi = highStack.pop();
      do {
        i = lo;
        j = hi;
        // Unsigned shift gives the midpoint without int overflow, e.g. lo 1, hi 9 gives 5.
        pivot = (lo + hi) >>> 1;
        pivotItem = (FileItem)v.elementAt(pivot);
        do {// partitioning loop
          // The pivot element itself stops both scans, so i and j cannot run past the range.
          while (((FileItem)v.elementAt(i)).compareWith(pivotItem, item, withCase, ascending) < 0) {
            i++;
          }
          while (((FileItem)v.elementAt(j)).compareWith(pivotItem, item, withCase, ascending) > 0) {
            j--;
          }
          if (i <= j) {
            final Object k = v.elementAt(i);
            v.setElementAt(v.elementAt(j), i);
            v.setElementAt(k, j);
            i++;
            j--;
          }
        } // continue up to pivot
        while (i <= j);

        // one part is pushed to the stacks, the other is continued here
        if (i < pivot) {
          if (i < hi) {
            lowStack.push(i);
            highStack.push(hi);
          }
          hi = j;
        }
        else {
          if (j > lo) {
            lowStack.push(lo);
            highStack.push(j);
          }
          lo = i;
        }
      } while (lo < hi);
    } while (!lowStack.isEmpty());// end main
  }
}
