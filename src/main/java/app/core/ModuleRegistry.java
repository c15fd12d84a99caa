/*
 * Holds, in static tables, the module definitions read from bundled ini resources, and maps file
 * tags to modules, kinds, icons, create types and groups. loadModules fills the module lists,
 * codes, class names and icon paths; loadTypes then aliases tags to those modules and copies their
 * kinds, so it must run after loadModules to see them. loadImages turns icon paths into scaled
 * Images cached in one record store, and the alias table is cached in another so later starts skip
 * types.ini. readRecord and writeRecord keep named byte records in a third store whose record 1
 * holds the key-to-record index. clear empties the tables but leaves the record stores as they
 * are.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.compat.AppUtil;
import app.compat.IniReader;
import app.compat.ProgressListener;
import app.compat.Strings;

public final class ModuleRegistry
{
    /**
     * Keys are lowercased tags; values are module names in the case they were read.
     */
    private static Hashtable aliases = new Hashtable(); // open tag aliases
    /**
     * Keyed by lowercased module names and tags; 1 for Container modules, 2 for Application
     * modules.
     */
    private static Hashtable kinds = new Hashtable(); // kind (Integer) for each tag
    /**
     * Holds a path string per key until loadImages replaces it with an Image, or drops it when
     * loading fails.
     */
    private static Hashtable icons = new Hashtable(); // icon (path or Image) for each tag
    /**
     * Keyed by the exact-case module name or option key.
     */
    private static Hashtable classNames = new Hashtable(); // classname for each tag
    /**
     * Group name to a Vector of trimmed member names.
     */
    private static Hashtable groups = new Hashtable(); // group lists
    /**
     * Module names from the Operation, FileSource and ContainerSource sections, in the order read.
     */
    private static Vector operations = new Vector();
    private static Vector fileSources = new Vector();
    private static Vector containerSources = new Vector();
    /**
     * Create tag to target tag from the Create and Special sections; keys keep their read case.
     */
    private static Hashtable createTypes = new Hashtable();
    /**
     * Option keys in file order; initModules and saveModules instantiate each as a class.
     */
    private static Vector optionKeys = new Vector();
    /**
     * Exact-case module name to its numeric code.
     */
    private static Hashtable codes = new Hashtable();
    /**
     * Container and Application module names in the order read; getName indexes into it.
     */
    private static Vector names = new Vector();
    /**
     * Group names in file order, which gives getGroupNames its order.
     */
    private static Vector groupNames = new Vector();

    /**
     * Null until first needed; readRecord and writeRecord load it lazily from record 1 of the user
     * store.
     */
    private static Hashtable recordIndex; // key -> (Integer)index

    public static void clear()
    {
        aliases.clear();
        kinds.clear();
        icons.clear();
        classNames.clear();
        groups.clear();
        operations.removeAllElements();
        fileSources.removeAllElements();
        containerSources.removeAllElements();
        createTypes.clear();
        optionKeys.removeAllElements();
        codes.clear();
        names.removeAllElements();
        groupNames.removeAllElements();

        // A null index forces a reload from the store on the next record access.
        recordIndex = null;
    }

    public static void loadModules()
    {
        IniConfig config = new IniConfig("/config/modules.ini", false);

        Enumeration sections = config.getSectionNames();
        while (sections.hasMoreElements())
        {
            String section = (String)sections.nextElement();

            Integer kind;
            Vector list;
            
            // Container and Application sections give a kind and no list; the other three give a
            // list and no kind; any other section is skipped.
            if (section.equalsIgnoreCase("Container"))
            {
                kind = new Integer(1);
                list = null;
            }
            else
            if (section.equalsIgnoreCase("Application"))
            {
                kind = new Integer(2);
                list = null;
            }
            else
            if (section.equalsIgnoreCase("Operation"))
            {
                kind = null;
                list = operations;
            }
            else
            if (section.equalsIgnoreCase("FileSource"))
            {
                kind = null;
                list = fileSources;
            }
            else
            if (section.equalsIgnoreCase("ContainerSource"))
            {
                kind = null;
                list = containerSources;
            }
            else
            {
                continue;
            }

            Enumeration keys = config.getKeys(section);
            while (keys.hasMoreElements())
            {
                String name = (String)keys.nextElement();
                if (AppUtil.isNotEmpty(name))
                {
                    String value = config.getValue(section, name);

                    // unpack icon key
                    String className;
                    String icon;

                    // A value reads className[,icon]; the class name is trimmed only when a comma
                    // is present, and the icon part keeps its spaces.
                    int comma = value.indexOf(',');
                    if (comma >= 0)
                    {
                        className = value.substring(0, comma).trim();
                        icon = value.substring(comma+1);
                    }
                    else
                    {
                        className = value;
                        icon = null;
                    }

                    // determine module code
                    Integer code = null;
                    // When the class name starts with "#", the code comes from the number after
                    // the key's first character plus Strings.getStringOffset(name). If that number does not
                    // parse, the code falls back to the class-name hash.
                    if (className.startsWith("#"))
                    {
                        try
                        {
                            int offset = Integer.parseInt(name.substring(1).trim());
                            int hash = Strings.getStringOffset(name);
                            code = new Integer(offset+hash);
                        }
                        catch (NumberFormatException e) {}
                    }
                    // hashCode can be negative, so the code falls in -999..999; e.g. a hash of
                    // -2005 gives -5.
                    if (code == null)
                        code = new Integer(className.hashCode()%1000);

                    // store module code
                    codes.put(name, code);

                    // add module to applications
                    if (kind != null)
                    {
                        // Kinds are keyed in lowercase while names keeps the original case.
                        kinds.put(name.toLowerCase(), kind);
                        names.addElement(name);
                    }
                    if (list != null)
                        list.addElement(name);

                    // A name repeated in another section overwrites its class name and code but is
                    // appended again to the lists.
                    classNames.put(name, className);

                    if (icon != null)
                        icons.put(name.toLowerCase(), icon);
                }
            }
        }
    }

    public static void loadTypes()
    {
        // check database for aliases
        if (loadAliases())
            return;

        IniConfig config = new IniConfig("/config/types.ini", false);

        Enumeration sections = config.getSectionNames();
        while (sections.hasMoreElements())
        {
            String section = (String)sections.nextElement();

            Enumeration keys = config.getKeys(section);
            if (section.equalsIgnoreCase("Open"))
            {               
                while (keys.hasMoreElements())
                {
                    // get open tag name
                    String openTag = (String)keys.nextElement();

                    // get the module name for the tags
                    String module;
                    // Keys with an empty module are skipped.
                    if (!AppUtil.isNotEmpty(module = config.getValue(section, openTag)))
                        continue;

                    // fetch kind, if reference stored
                    Integer kind = (Integer)kinds.get(module.toLowerCase());
                        
                    // alias all tags to the module
                    Vector tags = StringSplitter.split(openTag, ' ');
                    // One key may list several space-separated tags; each lowercased tag gets the
                    // module and, when known, the module's kind.
                    for (int i=0; i<tags.size(); i++)
                    {
                        String tag = ((String)tags.elementAt(i)).toLowerCase();
                        aliases.put(tag, module);

                        if (kind != null)
                            kinds.put(tag, kind);
                    }
                }
            }
            else
            if (section.equalsIgnoreCase("Create") || section.equalsIgnoreCase("Special"))
            {
                while (keys.hasMoreElements())
                {
                    String createTag = (String)keys.nextElement();
                    String targetTag = config.getValue(section, createTag);
                    // Create and Special entries share one table, so a key in both keeps whichever
                    // is read last.
                    createTypes.put(createTag, targetTag);
                }
            }
        }

        // save aliases to database
        saveAliases();
    }

    public static void loadGroups()
    {
        // Each key=value line is one group; its comma-separated members are trimmed in place
        // before the list is stored.
        IniReader file = IniReader.openStream(AppUtil.openResource("/config/groups.ini"));
        KeyValue pair;
        while ((pair = KeyValue.readFrom(file)) != null)
        {
            Vector list = StringSplitter.split(pair.value, ',');
            for (int i=0; i<list.size(); i++)
            {
                String item = ((String)list.elementAt(i)).trim();
                list.setElementAt(item, i);
            }

            groupNames.addElement(pair.key);
            groups.put(pair.key, list);
        }
        file.close();
    }

    public static void loadOptions()
    {
        IniReader file = IniReader.openStream(AppUtil.openResource("/config/options.ini"));

        KeyValue pair;
        while ((pair = KeyValue.readFrom(file)) != null)
        {
            if (AppUtil.isNotEmpty(pair.key))
            {
                optionKeys.addElement(pair.key);
                classNames.put(pair.key, pair.value);
            }
        }
        file.close();
    }

    /**
     * Every call builds a fresh instance for each option key. The instance that gets init() is not
     * the one that later gets save().
     */
    public static void initModules()
    {
        // init applications
        Enumeration enm = optionKeys.elements();
        while (enm.hasMoreElements())
        {
            // The option key itself goes to Class.forName, so each key must name an App class with
            // a public no-argument constructor, or this throws.
            App module = (App)instantiate((String)enm.nextElement());
            module.init();
        }
    }

    public static void saveModules()
    {
        // store the options
        Enumeration enm = optionKeys.elements();
        while (enm.hasMoreElements())
        {
            App module = (App)instantiate((String)enm.nextElement());
            module.save();
        }
    }

    public static Object instantiate(String className)
    {
        Object object = null;
        try
        {
            // Any failure, including a missing class or constructor, is rethrown as a
            // RuntimeException carrying only the original's text, so its stack trace is lost.
            object = Class.forName(className).newInstance();
        }
        catch (Throwable e)
        {
            throw new RuntimeException("Unable to instantiate module '" + className + "': " + e.toString());
        }
        return object;
    }

    public static String getAlias(String key)
    {
        return (String)aliases.get(key.toLowerCase());
    }

    public static String getName(int index)
    {
        return (String)names.elementAt(index);
    }

    public static String getClassName(String name)
    {
        // Looks up the exact-case name, so the lowercased keys of the tag tables do not match
        // here.
        return ArrayUtil.resolve(name, (String)classNames.get(name));
    }

    public static int getKind(String key)
    {
        // Returns 0 for unknown keys, a value neither module section assigns.
        Integer kind = (Integer)kinds.get(key.toLowerCase());
        return kind == null ? 0 : kind.intValue();
    }

    public static Image getImage(String key)
    {
        // Follows the alias chain until a key holds an Image; e.g. tag txt aliased to Editor
        // returns the Image stored under editor. A key with neither an Image nor an alias gives
        // null.
        while (true)
        {
            key = key.toLowerCase();

            Object ref = icons.get(key);
            if (ref instanceof Image)
                return (Image)ref;
            
            ref = aliases.get(key);
            if (ref == null)
                break;
            
            key = (String)ref;
        }
        return null;
    }

    public static String getCreateType(String key)
    {
        return (String)createTypes.get(key);
    }

    public static int getCode(String className)
    {
        // Looks up the module name as stored by loadModules; returns 0 for unknown names, which a
        // module's own code can also be.
        Integer code = (Integer)codes.get(className);
        return code != null ? code.intValue() : 0;
    }

    public static Enumeration getNames()
    {
        return names.elements();
    }

    public static Enumeration getFileSources()
    {
        return fileSources.elements();
    }

    public static Enumeration getContainerSources()
    {
        return containerSources.elements();
    }

    // get operations list
    public static Enumeration getOperations()
    {
        return operations.elements();
    }

    public static String getOperation(int index)
    {
        return (String)operations.elementAt(index);
    }

    // get optional modules classnames
    public static Enumeration getOptionKeys()
    {
        return optionKeys.elements();
    }

    // get groups
    public static Enumeration getGroupNames()
    {
        return groupNames.elements();
    }

    public static Enumeration getGroupMembers(String group)
    {
        Vector list = (Vector)groups.get(group);
        // Unknown groups give null rather than an empty enumeration.
        return list == null ? null : list.elements();
    }

    // set tag alias and its kind
    public static String setAlias(String tag, String module, boolean save)
    {
        tag = tag.toLowerCase();
        String old;
        // The tag takes the module's kind, or loses any kind it had when the module has none; a
        // null module removes both entries.
        if (module != null)
        {
            old = (String)aliases.put(tag, module);
            Object kind = kinds.get(module.toLowerCase());
            if (kind != null)
                kinds.put(tag, kind);
            else
                kinds.remove(tag);
        }
        else
        {
            old = (String)aliases.remove(tag);
            kinds.remove(tag);
        }

        // Saving rewrites the whole alias table and every create type to the store.
        if (save)
            saveAliases();

        // Returns the module the tag was aliased to before, or null.
        return old;
    }

    public static void loadImages(ProgressListener listener, boolean antialias)
    {
        // Images are scaled to the default font height, which also keys the cache.
        int size = TextFont.getDefault().getHeight();

        try
        {
            // open/create image holder record store
            RecordStore store = RecordStore.openRecordStore(AppUtil.getStoreName(5), true);
            // Record 1 holds the font height, a count, then key and image pairs as saveImages
            // writes them.
            if (store.getNumRecords() == 0)
                store.closeRecordStore();
            else
            {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                store.closeRecordStore();

                // check font height
                int savedSize = stream.readInt();
                // A cache made for another font height is ignored, so every icon path is loaded
                // and scaled again.
                if (savedSize != size)
                    stream.close();
                else
                {
                    int count = stream.readInt();
                    for (int i=0; i<count; i++)
                    {
                        String key = stream.readUTF();
                        Image image = ImageTools.readImage(stream);
                        // Cached Images overwrite the path strings under the same lowercase keys,
                        // so only icons missing from the cache are loaded below.
                        icons.put(key, image);
                    }
                    stream.close();
                }
            }
        }
        catch (Throwable e)
        {
            // A broken cache is logged and skipped; path loading below still runs.
            ErrorLog.logError(129, e);
        }

        boolean dirty = false;

        Enumeration keys = icons.keys();
        // Keys are copied first because the loop below removes and re-adds entries in icons.
        Vector enm1 = new Vector(icons.size());
        while (keys.hasMoreElements())
            enm1.addElement(keys.nextElement());

        Enumeration enm2 = enm1.elements();
        while (enm2.hasMoreElements())
        {
            String key = (String)enm2.nextElement();
            Object source = icons.get(key);
            if (source instanceof String)
            {
                // The path entry is removed before loading, so an icon that fails to load or
                // scales to null is left out.
                icons.remove(key);
                try
                {
                    Image image = ImageTools.loadImage("/img/", (String)source);
                    image = ImageTools.scale(image, -1, size, !antialias, true);
                    if (image != null)
                    {
                        icons.put(key, image);

                        dirty = true;
                        // Each loaded image resets progress and sets the maximum to the table
                        // size; saveImages then advances once per written key.
                        listener.setProgress(0);
                        listener.setMaximum(icons.size());
                    }
                }
                catch (Exception e) {}
            }
        }

        // The cache is rewritten only when at least one image came from a path.
        if (dirty)
            saveImages(size, listener);
    }

    /**
     * Drops the cached image store, rebuilds the module lists, replaces their icon paths with the
     * given reader's, then loads the images. Kinds, classNames and codes are not cleared first.
     */
    public static void reload(IniReader file, ProgressListener listener, boolean antialias)
    {
        // Deleting the image store leaves loadImages no cache, so every icon is loaded from its
        // path.
        icons.clear();
        try
        {
            RecordStore.deleteRecordStore(AppUtil.getStoreName(5));
        }
        catch (Exception e)
        {
            // Failure to delete, such as when the store does not exist yet, is only printed.
            e.printStackTrace();
        }

        operations.removeAllElements();
        fileSources.removeAllElements();
        containerSources.removeAllElements();
        names.removeAllElements();
        // loadModules refills icons with the modules.ini paths before the reader's pairs are
        // applied on top.
        loadModules();

        KeyValue pair;
        while ((pair = KeyValue.readFrom(file)) != null)
        {
            try
            {
                icons.put(pair.key.toLowerCase(), pair.value);
            }
            catch (Exception e) {}
        }

        loadImages(listener, antialias);
    }

    private static void saveImages(int size, ProgressListener listener)
    {
        try
        {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(result);
            stream.writeInt(size);

            // The count equals the four lists' sizes, matching the keys the chain below yields, so
            // loadImages reads back exactly that many pairs.
            int count = names.size() + operations.size() + fileSources.size() + containerSources.size();
            stream.writeInt(count);

            EnumerationChain chain = new EnumerationChain();
            chain.append(names.elements());
            chain.append(operations.elements());
            chain.append(fileSources.elements());
            chain.append(containerSources.elements());

            while (chain.hasMoreElements())
            {
                // Keys are lowercased to match how icons are stored.
                String key = ((String)chain.nextElement()).toLowerCase();
                stream.writeUTF(key);
                ImageTools.writeImage(stream, (Image)icons.get(key), 6, 0, null);
                listener.advance(1);
            }
            byte[] data = result.toByteArray();
            stream.close();

            // save full resource to record store
            RecordStore store = RecordStore.openRecordStore(AppUtil.getStoreName(5), true);

            // record #1 holds the data
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);

            store.closeRecordStore();
        }
        catch (Throwable e)
        {
            ErrorLog.logError(130, e);
        }
    }

    private static void loadRecordIndex()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(AppUtil.getStoreName(6), true);

            // fill with empty record to allocate #1
            if (store.getNumRecords() == 0)
            {
                // An empty first record reserves id 1 for the index, so keys get later ids.
                store.addRecord(null, 0, 0);
                store.closeRecordStore();
                recordIndex = new Hashtable();
            }
            else
            {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

                int count = stream.readInt();
                // One and a half times the count leaves room for new keys before the table grows.
                recordIndex = new Hashtable(count+count/2);
                for (int i=0; i<count; i++)
                {
                    String key = stream.readUTF();
                    Integer index = new Integer(stream.readInt());
                    recordIndex.put(key, index);
                }
                stream.close();
                store.closeRecordStore();
            }
        }
        catch (Throwable e)
        {
            ErrorLog.logError(131, e);
        }
    }

    private static void saveRecordIndex(RecordStore store)
    {
        try
        {
            // Nothing is written while the index is unloaded.
            if (recordIndex == null)
                return;

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(result);
            // Record 1 layout: count, then key and record id pairs.
            stream.writeInt(recordIndex.size());

            Enumeration keys = recordIndex.keys();
            while (keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                stream.writeUTF(key);
                Integer index = (Integer)recordIndex.get(key);
                stream.writeInt(index.intValue());
            }
            byte[] data = result.toByteArray();
            stream.close();
            // Overwrites record 1, which callers allocate before calling.
            store.setRecord(1, data, 0, data.length);
        }
        catch (Throwable e)
        {
            // Failures reach the caller's catch unchanged.
            throw rethrow(e);
        }
    }

    public static byte[] readRecord(String key)
    {
        if (recordIndex == null)
            loadRecordIndex();

        try
        {
            // open/create user record store
            RecordStore store = RecordStore.openRecordStore(AppUtil.getStoreName(6), true);

            // fill with empty record to allocate #1
            if (store.getNumRecords() == 0)
                store.addRecord(null, 0, 0);
            // A key seen for the first time gets a new empty record, and the index is saved at
            // once so the id survives restarts.
            Integer index = (Integer)recordIndex.get(key);
            if (index == null)
            {
                index = new Integer(store.addRecord(null, 0, 0));
                recordIndex.put(key, index);
                saveRecordIndex(store);
            }

            // For a new key this returns the contents of the just-added empty record.
            byte[] data = store.getRecord(index.intValue());

            store.closeRecordStore();
            return data;
        }
        catch (Throwable e)
        {
            // Any failure is logged and null returned; a key already added to the in-memory index
            // stays there even if saving the index failed.
            ErrorLog.logError(132, e);
            return null;
        }
    }

    public static void writeRecord(String key, byte[] data)
    {
        if (recordIndex == null)
            loadRecordIndex();

        try
        {
            // open/create user record store
            RecordStore store = RecordStore.openRecordStore(AppUtil.getStoreName(6), true);

            // fill with empty record to allocate #1
            if (store.getNumRecords() == 0)
                store.addRecord(null, 0, 0);
            Integer index = (Integer)recordIndex.get(key);
            if (index == null)
            {
                index = new Integer(store.addRecord(null, 0, 0));
                recordIndex.put(key, index);
                saveRecordIndex(store);
            }

            // A null data array throws inside the try and is only logged.
            store.setRecord(index.intValue(), data, 0, data.length);

            store.closeRecordStore();
        }
        catch (Throwable e)
        {
            ErrorLog.logError(133, e);
        }
    }

    private static boolean loadAliases()
    {
        try
        {
            // open/create modules record store
            RecordStore store = RecordStore.openRecordStore(AppUtil.getStoreName(7), true);
            // An empty store returns false so loadTypes falls back to types.ini.
            if (store.getNumRecords() == 0)
            {
                // no standart resource item, just exit
                store.closeRecordStore();
                return false;
            }
            else
            {
                // Record 1 layout, as saveAliases writes it: alias count, tag and module pairs,
                // then create-type count and pairs.
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

                // load aliases list
                int count = stream.readInt();
                for (int i=0; i<count; i++)
                {
                    String openTag = stream.readUTF();
                    String icon = stream.readUTF();

                    aliases.put(openTag, icon);

                    // get kind from icon
                    String iconKey = icon.toLowerCase();
                    // Kinds come from the lowercased module name, so loadModules must have run for
                    // tags to get one.
                    Integer kind = (Integer)kinds.get(iconKey);
                    if (kind != null)
                        kinds.put(openTag, kind);

                    // Each tag's icons entry is set to its module's lowercased name.
                    if (iconKey != null)
                        icons.put(openTag, iconKey);
                }

                // load creation types
                count = stream.readInt();
                for (int i=0; i<count; i++)
                {
                    String createTag = stream.readUTF();
                    String targetTag = stream.readUTF();
                    createTypes.put(createTag, targetTag);
                }

                stream.close();
                store.closeRecordStore();
                return true;
            }
        }
        catch (Throwable e)
        {
            // A read failure returns false, so types.ini is read on top of whatever was loaded
            // before the failure.
            ErrorLog.logError(134, e);
            return false;
        }
    }
    
    private static void saveAliases()
    {
        try
        {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(result);
                
            Enumeration keys = aliases.keys();
            // Sizes precede the pairs so loadAliases knows how many to read; this layout must stay
            // in step with it.
            stream.writeInt(aliases.size());
            while (keys.hasMoreElements())
            {
                String openTag = (String)keys.nextElement();
                stream.writeUTF(openTag);
                String icon = (String)aliases.get(openTag);
                stream.writeUTF(icon);
            }

            keys = createTypes.keys();
            stream.writeInt(createTypes.size());
            while (keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                stream.writeUTF(key);
                String value = (String)createTypes.get(key);
                stream.writeUTF(value);
            }

            byte[] data = result.toByteArray();
            stream.close();

            // save full resource to record store
            RecordStore store = RecordStore.openRecordStore(AppUtil.getStoreName(7), true);

            // record #1 holds the data
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            
            store.closeRecordStore();
        }
        catch (Throwable e)
        {
            ErrorLog.logError(135, e);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is unchecked under erasure, so the original throwable leaves unchanged; T is
        // inferred as an unchecked type at the call site, so no throws clause is needed, and the
        // return type lets callers write throw rethrow(e).
        throw (T)thrown;
    }
}
