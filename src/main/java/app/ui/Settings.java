/*
 * Holds the application's options as public static fields and persists them in MIDP record stores.
 * saveSettings serialises a version number, most options and some state owned by other classes
 * into a single record. loadSettings reads that record back in the same order and discards the
 * store on a version mismatch. The profile name and id, recent-file paths and caption-to-index
 * shortcuts each live in their own store. The recent-files and shortcut lists load lazily on first
 * use and are written back only by their save methods, which replace the whole store.
 */
package app.ui;

import app.core.ArrayUtil;
import app.core.CacheStore;
import app.core.ErrorLog;
import app.core.provider.ResourceLoader;
import app.digest.HexEncoder;
import app.digest.Sha1Digest;
import app.compat.AppUtil;
import app.compat.Refresher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Settings {
   // View mode
   public static int viewMode=2;
   // Show hidden files
   public static boolean showHidden=false;
   // Show thumbnails
   public static boolean showThumbnails=false;
   // Simple graphics
   public static boolean simpleGraphics=false;
   // Last used path
   public static String lastPath="";
   // Confirm deletion
   public static boolean confirmDelete=true;
   // Colour scheme index, -1 for none
   public static int colorScheme=0;
   // Compact folders
   public static boolean compactLayout=false;
   // Mark hidden files
   public static boolean markHidden=false;
   // Key map index
   public static int keymapIndex=-1;
   //Sound on/off
   public static boolean soundOn=true;
   //Text viewer encoding
   public static int textEncoding=0;
   //Archive encoding
   public static int archiveEncoding=0;
   //Vibration on/off
   public static boolean vibrateOn=true;
   //Key repeat
   public static boolean keyRepeat=false;
   //Remember panels
   public static boolean rememberPanels=true;
   //Full screen
   public static boolean fullScreen=false;
   //Invert colors
   public static boolean invertColors=false;
   //Sort order
   public static int sortOrder=1;
   //Sort descending
   public static boolean sortDescending=false;
   //Case-sensitive sort
   public static boolean caseSensitive=true;
   //Auto-connect to server
   public static boolean autoConnect=false;
   //Scroll looping
   public static boolean scrollLoop=true;
   //Enable debug logging
   public static boolean debugLog=false;
   //Smooth gradients
   public static boolean smoothGradients=true;
   //Demo mode
   public static boolean demoMode=false;
   //Touch screen
   public static boolean touchEnabled=true;
   //Fast code pages
   public static boolean fastCodePages=true;
   //Stored boolean options
   public static boolean extraOption=false;
   public static boolean extraSetting=false;
   //UI Animations
   public static boolean animations=true;
   //Free memory on exit
   public static boolean freeMemoryOnExit=false;
   //Max recent files to keep
   public static int historyLimit=0;
   //File bookmarks
   public static String[] bookmarks=new String[10];
   //User profile name
   public static final String defaultProfileName;
   /**
    * Replaced by loadProfile and written by saveProfile, separately from the main settings record.
    */
   public static String profileName;
   public static String profileId;
   //Keep backlight on: 0 default, 1 always, 2 while busy
   public static int backlightMode=2;
   //Key rotation
   public static int keyRotation=0;
   //Vibration time (ms)
   public static int vibrationTime=0;
   //Memory check interval (ms)
   public static int pollInterval=1000;
   //Memory warning level (KB)
   public static int memoryWarningLevel=100;
   //Background animation speed
   public static float animationSpeed=1.0f;
   //Interface language code
   public static String language="";
   //Larger font in lists
   public static boolean largeListFont=false;
   //Larger font in menus
   public static boolean largeMenuFont=false;
   //Flat highlight of the selected item
   public static boolean flatHighlight=false;
   //Mirrored direction keys in the item selector
   public static boolean mirrorKeys=false;
   //Full paths shown for recent files
   public static boolean favSpecial=true;
   //Full paths shown for buffered files
   public static boolean bufSpecial=true;
   //Exit on back from the root list
   public static boolean exitWhenEmpty=false;
   //Compact list header
   public static boolean compactHeader=false;
   //Application name in the list header
   public static boolean showAppName=true;
   //Open unknown files in the text viewer
   public static boolean openUnknownAsText=true;
   //Highlight of the selected line
   public static boolean useLineHighlight=true;
   // Splash screen flag
   public static boolean splashShown=true;
   //Color theme ID
   private static String theme="";
   //Saved commands
   private static Vector shortcuts;
   //Recent files list
   private static Vector recentFiles;
   //Record store name indexes
   private static final int constCommand=0;
   /**
    * Store indexes passed to AppUtil.getStoreName: 0 for the main settings record, 1 for recent
    * files, and 2 for the store the shortcut methods use.
    */
   private static final int settingsCommand=2;
   private static final int recentFilesCommand=1;

   static {
      // Every bookmark starts as an empty string. CommandHandler calls length() on each slot and
      // saveSettings writes each with writeUTF, and both would fail on null.
      for(int i=0;i<bookmarks.length;++i) bookmarks[i]="";
      // Hex form of a digest from a fresh Sha1Digest given no input. loadProfile uses its length
      // to validate profile values taken from application properties.
      defaultProfileName=HexEncoder.toHex((new Sha1Digest()).digest());
      profileName=defaultProfileName;
      profileId=defaultProfileName;
   }

   /**
    * Builds the whole record in memory first, so the store is not touched if serialisation fails.
    * The field order must match loadSettings exactly. Adding, removing or reordering a field needs
    * the same change there and a new version number, or older records would be read into the wrong
    * fields.
    */
   public final static void saveSettings() {
      try {
         ByteArrayOutputStream buf=new ByteArrayOutputStream();
         DataOutputStream out=new DataOutputStream(buf);
         // Format version. loadSettings refuses to parse a record carrying any other value.
         out.writeInt(55);
         out.writeInt(viewMode);
         out.writeBoolean(showHidden);
         out.writeBoolean(showThumbnails);
         out.writeBoolean(simpleGraphics);
         out.writeUTF(lastPath);
         out.writeBoolean(confirmDelete);
         out.writeInt(colorScheme);
         out.writeBoolean(compactLayout);
         out.writeBoolean(markHidden);
         out.writeInt(keymapIndex);
         out.writeBoolean(soundOn);
         out.writeInt(textEncoding);
         out.writeInt(archiveEncoding);
         out.writeBoolean(vibrateOn);
         out.writeUTF(theme);
         out.writeBoolean(keyRepeat);
         out.writeBoolean(rememberPanels);
         out.writeBoolean(fullScreen);
         out.writeBoolean(invertColors);
         out.writeInt(sortOrder);
         out.writeBoolean(sortDescending);
         out.writeBoolean(caseSensitive);
         out.writeBoolean(autoConnect);
         out.writeBoolean(scrollLoop);
         out.writeBoolean(debugLog);
         out.writeInt(backlightMode);
         out.writeInt(keyRotation);
         out.writeInt(vibrationTime);
         out.writeInt(pollInterval);
         out.writeInt(memoryWarningLevel);
         out.writeFloat(animationSpeed);
         out.writeBoolean(smoothGradients);
         out.writeBoolean(splashShown);
         out.writeBoolean(demoMode);
         out.writeBoolean(touchEnabled);
         out.writeBoolean(fastCodePages);
         out.writeBoolean(extraOption);
         out.writeBoolean(extraSetting);
         out.writeBoolean(animations);
         out.writeBoolean(freeMemoryOnExit);
         out.writeInt(historyLimit);
         // From here the record also carries state owned by other classes: log path, scroll flag,
         // user agent, resource root, cache and text-field flags, key map and palette. Their
         // loaders must read exactly what their writers write.
         out.writeUTF(ErrorLog.getLogPath());
         out.writeBoolean(AppUtil.fastScroll);
         out.writeUTF(AppUtil.userAgent);
         out.writeUTF(ResourceLoader.getRootPath());
         out.writeBoolean(CacheStore.cacheEnabled);
         out.writeBoolean(InputTextField.commandsEnabled);
         Refresher.saveKeyMap(out);
         Palette.writeColors(out);
         // Exactly bookmarks.length strings are written, matching the loop in loadSettings.
         for(int i=0;i<bookmarks.length;++i) out.writeUTF(bookmarks[i]);
         out.writeUTF(language);
         out.writeBoolean(largeListFont);
         out.writeBoolean(largeMenuFont);
         out.writeBoolean(flatHighlight);
         out.writeBoolean(mirrorKeys);
         out.writeBoolean(favSpecial);
         out.writeBoolean(bufSpecial);
         out.writeBoolean(exitWhenEmpty);
         out.writeBoolean(compactHeader);
         out.writeBoolean(showAppName);
         out.writeBoolean(openUnknownAsText);
         out.writeBoolean(useLineHighlight);
         byte[] b=buf.toByteArray();
         out.close();
         RecordStore r;
         r=RecordStore.openRecordStore(AppUtil.getStoreName(constCommand),true);
         // The settings occupy record 1. The first save adds it, and later saves overwrite it in
         // place.
         if(r.getNumRecords()==0) r.addRecord(b,0,b.length);
         else r.setRecord(1,b,0,b.length);
         r.closeRecordStore();
      } catch(Exception e) {
         // Failures are only logged, with code 103, and the in-memory values stay as they are.
         ErrorLog.logError(103,e);
      }
   }

   public final static void loadSettings() {
      try {
         RecordStore r=RecordStore.openRecordStore(AppUtil.getStoreName(constCommand),true);
         // An empty store leaves every field at its current value.
         if(r.getNumRecords()==0) {
            r.closeRecordStore();
            return;
         }
         // The bytes are held in b, so the store can be closed before parsing starts.
         byte[] b=r.getRecord(1);
         DataInputStream in=new DataInputStream(new ByteArrayInputStream(b));
         r.closeRecordStore();
         int version=in.readInt();
         // A record with another version is not parsed. The whole store is deleted so the next
         // saveSettings starts fresh, and the in-memory values remain the defaults or whatever was
         // set earlier.
         if(version!=55) {
            in.close();
            try {
               RecordStore.deleteRecordStore(AppUtil.getStoreName(constCommand));
            } catch(Exception e) {
               ErrorLog.logError(105,e);
            }
            return;
         }
         // Fields are assigned as they are read. If reading fails part-way, for example on a
         // shorter record, fields before the failure hold stored values and the rest keep their
         // previous ones; the error is logged with code 104.
         viewMode=in.readInt();
         showHidden=in.readBoolean();
         showThumbnails=in.readBoolean();
         simpleGraphics=in.readBoolean();
         lastPath=in.readUTF();
         confirmDelete=in.readBoolean();
         colorScheme=in.readInt();
         compactLayout=in.readBoolean();
         markHidden=in.readBoolean();
         keymapIndex=in.readInt();
         soundOn=in.readBoolean();
         textEncoding=in.readInt();
         archiveEncoding=in.readInt();
         vibrateOn=in.readBoolean();
         theme=in.readUTF();
         keyRepeat=in.readBoolean();
         rememberPanels=in.readBoolean();
         fullScreen=in.readBoolean();
         invertColors=in.readBoolean();
         sortOrder=in.readInt();
         sortDescending=in.readBoolean();
         caseSensitive=in.readBoolean();
         autoConnect=in.readBoolean();
         scrollLoop=in.readBoolean();
         debugLog=in.readBoolean();
         backlightMode=in.readInt();
         keyRotation=in.readInt();
         vibrationTime=in.readInt();
         pollInterval=in.readInt();
         memoryWarningLevel=in.readInt();
         animationSpeed=in.readFloat();
         smoothGradients=in.readBoolean();
         splashShown=in.readBoolean();
         demoMode=in.readBoolean();
         touchEnabled=in.readBoolean();
         fastCodePages=in.readBoolean();
         extraOption=in.readBoolean();
         extraSetting=in.readBoolean();
         animations=in.readBoolean();
         freeMemoryOnExit=in.readBoolean();
         historyLimit=in.readInt();
         // These calls push stored values into other classes, in the order saveSettings collected
         // them.
         ErrorLog.setLogPath(in.readUTF());
         AppUtil.fastScroll=in.readBoolean();
         AppUtil.userAgent=in.readUTF();
         ResourceLoader.setRootPath(in.readUTF());
         CacheStore.cacheEnabled=in.readBoolean();
         InputTextField.commandsEnabled=in.readBoolean();
         Refresher.loadKeyMap(in);
         Palette.readColorList(in);
         for(int i=0;i<bookmarks.length;++i) bookmarks[i]=in.readUTF();
         language=in.readUTF();
         largeListFont=in.readBoolean();
         largeMenuFont=in.readBoolean();
         flatHighlight=in.readBoolean();
         mirrorKeys=in.readBoolean();
         favSpecial=in.readBoolean();
         bufSpecial=in.readBoolean();
         exitWhenEmpty=in.readBoolean();
         compactHeader=in.readBoolean();
         showAppName=in.readBoolean();
         openUnknownAsText=in.readBoolean();
         useLineHighlight=in.readBoolean();
         in.close();
      } catch(Exception e) {
         ErrorLog.logError(104,e);
      }
   }

   //Save profile name and id
   public final static void saveProfile() {
      // Uses the same single-record pattern as saveSettings, in a separate store, and silently
      // drops any error.
      try {
         ByteArrayOutputStream buf=new ByteArrayOutputStream();
         DataOutputStream out=new DataOutputStream(buf);
         out.writeUTF(profileName);
         out.writeUTF(profileId);
         byte[] b=buf.toByteArray();
         out.close();
         RecordStore r;
         r=RecordStore.openRecordStore(ArrayUtil.decode(new byte[] {}),true);
         if(r.getNumRecords()==0) r.addRecord(b,0,b.length);
         else r.setRecord(1,b,0,b.length);
         r.closeRecordStore();
      } catch(Exception e) {
         // Ignore
      }
   }

   /**
    * Load profile name and id, falling back to application properties
    * and then to the default profile name.
    */
   public final static void loadProfile() {
      try {
         // A stored record takes priority. Otherwise each value comes from an application property
         // and is kept only when non-null and the same length as defaultProfileName; a shorter or
         // longer property is replaced by the default. An exception leaves both fields unchanged.
         RecordStore r=RecordStore.openRecordStore(ArrayUtil.decode(new byte[] {}),true);
         if(r.getNumRecords()!=0) {
            byte[] b=r.getRecord(1);
            DataInputStream in=new DataInputStream(new ByteArrayInputStream(b));
            r.closeRecordStore();
            profileName=in.readUTF();
            profileId=in.readUTF();
            in.close();
         } else {
            r.closeRecordStore();
            profileName=AppContext.midlet.getAppProperty(ArrayUtil.decode(new byte[] {}));
            profileId=AppContext.midlet.getAppProperty(ArrayUtil.decode(new byte[] {}));
            if(profileName==null||profileName.length()!=defaultProfileName.length())
               profileName=defaultProfileName;
            if(profileId==null||profileId.length()!=defaultProfileName.length())
               profileId=defaultProfileName;
         }
      } catch(Exception e) {
         // Ignore
      }
   }

   /**
    * Does nothing until the list has been loaded. The store is deleted and rebuilt with one record
    * per path, in list order, so removed paths disappear. A failed delete is taken to mean no
    * store existed, and a path that fails to serialise is skipped while the rest are still
    * written.
    */
   public final static void saveRecentFiles() {
      if(recentFiles==null) return;
      try {
         RecordStore.deleteRecordStore(AppUtil.getStoreName(recentFilesCommand));
      } catch(RecordStoreException e) {
         // There must be no data
      }
      try {
         RecordStore r;
         r=RecordStore.openRecordStore(AppUtil.getStoreName(recentFilesCommand),true);
         for(int i=0;i<recentFiles.size();++i) {
            try {
               ByteArrayOutputStream buf=new ByteArrayOutputStream();
               DataOutputStream out=new DataOutputStream(buf);
               out.writeUTF((String)recentFiles.elementAt(i));
               byte[] b=buf.toByteArray();
               r.addRecord(b,0,b.length);
            } catch(Exception e) {
               // Ignore
            }
         }
         r.closeRecordStore();
      } catch(Exception e) {
         // Ignore
      }
   }

   public final static Enumeration getRecentFiles() {
      // Loads the list from its store on first use, so the returned enumeration is never built
      // from null.
      if(recentFiles==null) loadRecentFiles();
      return recentFiles.elements();
   }

   /**
    * There is no duplicate check, so the same path can be added more than once. The change stays
    * in memory until saveRecentFiles runs.
    */
   public final static void addRecentFile(final String path) {
      if(recentFiles==null) loadRecentFiles();
      recentFiles.addElement(path);
   }

   /**
    * Vector.removeElement removes only the first equal path, and an absent path leaves the list
    * unchanged.
    */
   public final static void removeRecentFile(final String path) {
      if(recentFiles==null) loadRecentFiles();
      recentFiles.removeElement(path);
   }

   private final static void loadRecentFiles() {
      // Reuses and clears an existing Vector instead of replacing it. A read error ends the loop
      // but keeps the paths read so far, and the store is still closed.
      if(recentFiles==null) recentFiles=new Vector();
      else recentFiles.removeAllElements();
      try {
         RecordStore r=RecordStore.openRecordStore(AppUtil.getStoreName(recentFilesCommand),true);
         try {
            // No comparator is given, so the path order is whatever the enumeration yields and
            // need not match insertion order.
            RecordEnumeration en=r.enumerateRecords(null,null,true);
            while(en.hasNextElement()) {
               int nextRecordId=en.nextRecordId();
               byte[] b=r.getRecord(nextRecordId);
               DataInputStream in=new DataInputStream(new ByteArrayInputStream(b));
               String path=in.readUTF();
               recentFiles.addElement(path);
            }
         } catch(Exception e) {
            // Ignore
         }
         r.closeRecordStore();
      } catch(RecordStoreNotFoundException e) {
         // There must be no data yet
      } catch(RecordStoreException e) {
         // There must be no data yet
      }
   }

   /**
    * Updates the index of the first shortcut whose label equals caption, or appends a new one, so
    * labels added only through here stay unique. The change is kept in memory until saveShortcuts
    * runs.
    */
   public final static void putShortcut(final String caption,final int icon) {
      if(shortcuts==null) loadShortcuts();
      for(int i=0;i<shortcuts.size();++i) {
         NamedIndex s=(NamedIndex)shortcuts.elementAt(i);
         if(s.label.equals(caption)) {
            s.index=icon;
            return;
         }
      }
      NamedIndex s=new NamedIndex();
      s.label=caption;
      s.index=icon;
      shortcuts.addElement(s);
   }

   /**
    * Returns the index of the first matching label, or 0 when none matches. A stored index of 0
    * therefore looks the same as a missing caption.
    */
   public final static int getShortcut(final String caption) {
      if(shortcuts==null) loadShortcuts();
      int icon=0;
      for(int i=0;i<shortcuts.size();++i) {
         NamedIndex s=(NamedIndex)shortcuts.elementAt(i);
         if(s.label.equals(caption)) {
            icon=s.index;
            break;
         }
      }
      return icon;
   }

   /**
    * Uses the same delete-and-rebuild scheme as saveRecentFiles, with one record per shortcut
    * holding its label and then its index.
    */
   public final static void saveShortcuts() {
      if(shortcuts==null) return;
      try {
         RecordStore.deleteRecordStore(AppUtil.getStoreName(settingsCommand));
      } catch(RecordStoreException e) {
         // There must be no data
      }
      try {
         RecordStore r;
         r=RecordStore.openRecordStore(AppUtil.getStoreName(settingsCommand),true);
         for(int i=0;i<shortcuts.size();++i) {
            try {
               ByteArrayOutputStream buf=new ByteArrayOutputStream();
               DataOutputStream out=new DataOutputStream(buf);
               out.writeUTF(((NamedIndex)shortcuts.elementAt(i)).label);
               out.writeInt(((NamedIndex)shortcuts.elementAt(i)).index);
               byte[] b=buf.toByteArray();
               r.addRecord(b,0,b.length);
            } catch(Exception e) {
               // Ignore
            }
         }
         r.closeRecordStore();
      } catch(Exception e) {
         // Ignore
      }
   }

   /**
    * Reads the label and then the index from each record, the order saveShortcuts writes them. A
    * failing record ends the loop and keeps the entries read before it.
    */
   private final static void loadShortcuts() {
      if(shortcuts==null) shortcuts=new Vector();
      else shortcuts.removeAllElements();
      try {
         RecordStore r=RecordStore.openRecordStore(AppUtil.getStoreName(settingsCommand),true);
         try {
            RecordEnumeration en=r.enumerateRecords(null,null,true);
            while(en.hasNextElement()) {
               int nextRecordId=en.nextRecordId();
               byte[] b=r.getRecord(nextRecordId);
               DataInputStream in=new DataInputStream(new ByteArrayInputStream(b));
               NamedIndex s=new NamedIndex();
               s.label=in.readUTF();
               s.index=in.readInt();
               shortcuts.addElement(s);
            }
         } catch(Exception e) {
            // Ignore
         }
         r.closeRecordStore();
      } catch(RecordStoreNotFoundException e) {
         // There must be no data yet
      } catch(RecordStoreException e) {
         // There must be no data yet
      }
   }
}
