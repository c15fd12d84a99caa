package app.core;

import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.compat.CaseConverter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class may be used to list files and directories under
 * the current directory. It allws for entering subdirectories
 * and moving to parent directories but does not allow moving to
 * any other directories.
 */

public final class PathNavigator {
	
	/**
	 * The current directory path, or null when the roots are listed.
	 */
	
	private String path = null;
	
	// Directory navigation and listing.
	
	/**
	 * Lists the files and directories under the current directory path.
	 * 
	 * @return the file or directory listing or null if it can't be listed.
	 */
	
	public final Enumeration list() {
		try {
			// Open the current directory and return its contents.
			
			if (path == null) {
				// List all roots.
				
				return ResourceLoader.listRoots();
			} else {
				// List some directory contents.
				
				FileHandle fh = (FileHandle)ResourceLoader.openWithMode("file:///" + path, 1);
				Enumeration e = fh.list();
				
				// The enumeration is taken before the handle is closed and is returned after the
				// close.
				fh.close();
				
				return e;
			}
		} catch (Exception e) {
			// Failed because it doesn't exist or isn't a directory.
			
			return null;
		}
	}
	
	/**
	 * Enter the specified directory.  If a null value is provided as a name,
	 * the parent directory will be entered.  If the parent directory is the
	 * root, the roots will be listed.
	 * 
	 * @param name the name of the directory to enter or null for parent.
	 */
	
	public final void enterDirectory(String name) {
		// Add the directory to the current path or remove the top directory
		// if a name isn't specified.
		
		if (name != null) {
			// Add directory.
			
			if (path != null) {
				// Directory names are expected to end with "/", as listing entries do. Names are
				// appended without any separator.
				path += name;
			} else {
				path = name;
			}
		} else {
			// Remove directory.
			
			if (path != null) {
				// The trailing "/" is dropped, then everything after the last remaining "/" is
				// cut. For example, "root/a/b/" becomes "root/a/", and "root/" becomes null, which
				// means the roots are listed.
				path = path.substring(0, path.length() - 1);
				
				int index;
				
				if ((index = path.lastIndexOf('/')) >= 0) {
					path = path.substring(0, index + 1);
				} else {
					path = null;
				}
			} else {
				// Do nothing (we can't leave the root).
			}
		}
	}
	
	/**
	 * Gets the current path.
	 * 
	 * @return the path or null if there is none, in which case the caller
	 * should refer to list().
	 */
	
	public final String getPath() {
		return path;
	}
	
	
	
	// Entry sorting.
	
	/**
	 * Sorts directory entries by keeping the directories on top and sorting
	 * both files and directories alphabetically.
	 * 
	 * @param listing the enumeration to sort.
	 * @return the sorted enumeration.
	 */
	
	public static Enumeration sortEntries(Enumeration listing) {
		// Check if there's actually an enumeration.
		
		if (listing == null) {
			return null;
		}
		
		// Keep the directories and files in separate lists to ensure directories
		// show up first.
		
		Vector dirs = new Vector();
		Vector files = new Vector();
		String n;
		
		while (listing.hasMoreElements()) {
			// Entries ending with "/" are treated as directories.
			if ((n = (String)listing.nextElement()).endsWith("/")) {
				// Directory.
				
				dirs.addElement(n);
			} else {
				// File.
				
				files.addElement(n);
			}
		}
		
		if (dirs.size() > 0) {
			quickSort(dirs, 0, dirs.size() - 1);
		}
		
		if (files.size() > 0) {
			quickSort(files, 0, files.size() - 1);
		}
		
		// Append the directories and files to the results vector in order.
		
		EnumerationChain chain = new EnumerationChain();
		
		// Directories come first, then files, each group sorted separately.
		chain.append(dirs.elements());
		chain.append(files.elements());
		
		return chain;
	}
	
	/** Quicksorts the Vector of Strings by their case-folded form. */
	private static void quickSort(Vector v, int less, int greater) {
		int lesspt = less, greaterpt = greater;
		
		// The pivot is the case-folded middle element. Each comparison folds its element again, so
		// the ordering ignores case.
		String partition = CaseConverter.foldCase((String)v.elementAt((greater - less) / 2 + less));
		
		do {
			while ((CaseConverter.foldCase((String)v.elementAt(lesspt))).compareTo(partition) < 0 && (lesspt <= greater)) {
				++lesspt;
			}
			while ((CaseConverter.foldCase((String)v.elementAt(greaterpt))).compareTo(partition) > 0 && (greaterpt >= less)) {
				--greaterpt;
			}
			
			if (lesspt <= greaterpt) {
				String temp = (String)v.elementAt(lesspt);
				
				v.setElementAt(v.elementAt(greaterpt), lesspt);
				v.setElementAt(temp, greaterpt);
				
				++lesspt;
				--greaterpt;
			}
		} while (lesspt <= greaterpt);
		
		if (greaterpt > less) {
			quickSort(v, less, greaterpt);
		}
		
		if (lesspt < greater) {
			quickSort(v, lesspt, greater);
		}
	}
}
