/*
 * Resolves resource paths to parsed AbstractResource models. It looks in two in-memory maps first,
 * then in a record-store-backed FileSystem under "/resor", then on the jar's classpath and, when
 * enabled, in an sdcard file. If all of these miss, it creates an empty model by file extension
 * and queues a server request through the downloader packet queue. createModel parses streams by
 * dispatching on a four-byte header, and cacheResource and putResource store results keyed by the
 * path's last segment, with cacheLevel 1 going to the persistent map and other levels to the
 * transient one. Named groups keep per-group maps bounded by setGroupLimit, where entries paused
 * through releaseResource are the ones replaced when a group is full. The shared FileSystem is
 * opened lazily, kept in a static field until closeFileSystem, and most RMS methods synchronize on
 * the class or the instance while using it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceCache {
    /**
     * Shared object; openJarResource also uses its class to call getResourceAsStream, so jar
     * lookups resolve against this class's loader.
     */
    public final static ResourceCache instance = new ResourceCache();
    public static boolean debugLogging = false;
    public static boolean jarEnabled = false;
    /**
     * Gates the sdcard step in both getResource and openResource; when false, that step is skipped
     * entirely.
     */
    public static boolean sdcardEnabled = false;
    /**
     * Sent with every server request. When it is non-empty, jar lookups first try it as a leading
     * directory.
     */
    private static String resourcePrefix = "";
    /**
     * Only suppresses the prefixed jar attempt; the plain jar path is still tried when this is
     * true.
     */
    private static boolean jarLookupDisabled = false;

    /**
     * Placeholders queued by loadInBackground, handed to the loader task through
     * getPendingResources.
     */
    private Vector pendingResources = new Vector();
    /**
     * Created and started once, on the first background request while it is null; nothing here
     * resets it.
     */
    public Thread loaderThread;
    /**
     * Its queue builds request packets. It must be assigned before any server fallback, otherwise
     * the request fails inside requestFromServer's try block and is only logged.
     */
    public Packet downloader;
    /**
     * Holds cacheLevel 1 entries; clearCache, clearExpired and removeCached touch only the
     * transient map, so these entries stay until replaced.
     */
    private Hashtable persistentCache = new Hashtable();
    private Hashtable transientCache = new Hashtable();
    /**
     * Stored in bytes; setMaxCacheBytes converts from kilobytes, and the default 1048576 equals
     * 1024 KB.
     */
    private int maxCacheBytes = 1048576;
    private int spareCounter = 0;
    /**
     * Age limit for transient entries in clearExpired: 600000 ms is ten minutes since putResource
     * stamped loadTime.
     */
    private int expireMillis = 600000;
    /**
     * Maps a group key to its own Hashtable of resource path to model; capacities live separately
     * in groupLimits.
     */
    private Hashtable groupCaches = new Hashtable();
    private PropertyMap groupLimits = new PropertyMap();
    /**
     * Opened lazily by getFileSystem and shared by every RMS read and write; cleared by
     * closeFileSystem.
     */
    private static FileSystem fileSystem = null;
    /**
     * Base record store name, also used as the directory under the sdcard root.
     */
    public static String storeName = "modeldb";

    static {
        "0123456789abcdef".getBytes();
    }

    /**
     * Parses a stream into a model. A ".png" path forces the fixed header, so no leading int is
     * read; any other path, or a null one, reads the header from the stream. The result is cached
     * only when a path is given. A parse failure is logged and yields null, and the stream is left
     * open for the caller.
     */
    private AbstractResource readResource(String path, InputStream in) {
        AbstractResource data = null;
        try {
            if (path != null && path.endsWith(".png")) {
                data = createModel(in, -1991225785);
            } else {
                data = createModel(in, -1);
            }
            if (path != null) {
                cacheResource(path, data);
            }
        } catch (Exception e) {
            Console.error(new StringBuffer().append("getResource异常 ").append(path).toString(), e);
        }
        return data;
    }

    // Looks in the memory cache, the RMS store, the jar and the sdcard in turn;
    // only when allowServer is set is a placeholder created and requested from the server.
    private AbstractResource getResource(String path, boolean allowServer, boolean keepData) {
        if (path == null) {
            return null;
        }
        // Cache keys are only the last path segment, so "a/x.png" and "b/x.png" share one entry.
        AbstractResource data = getCached(path);
        if (data != null) {
            Console.debug(new StringBuffer().append("获取到缓存资源 ").append(path).toString());
            return data;
        }
        data = loadFromRms(path, keepData);
        if (data != null) {
            if (Console.isWarnEnabled()) {
            }
            return data;
        }
        data = loadFromJar(path, keepData);
        if (data != null) {
            if (Console.isWarnEnabled()) {
            }
            return data;
        }
        if (sdcardEnabled) {
            data = loadFromSdcard(path, keepData);
            if (data != null) {
                if (Console.isWarnEnabled()) {
                }
                return data;
            }
        }
        if (!allowServer) {
            return null;
        }
        // Unknown extensions give null here; cacheResource and requestFromServer both return early
        // on null, so the method then returns null.
        data = createModelByExtension(path);
        // Without keepData the placeholder is not cached, so a later call for the same path
        // creates and requests a new one.
        if (keepData) {
            cacheResource(path, data);
        }
        requestFromServer(data);
        return data;
    }

    /**
     * Writes the resource id and then the current prefix into a new packet, and sets the resource
     * itself as the packet's handler before enqueuing it. Null input does nothing, and failures
     * are only logged.
     */
    private void requestFromServer(AbstractResource data) {
        if (data == null) {
            return;
        }
        if (Console.isWarnEnabled()) {
        }
        try {
            Packet getReq = downloader.queue.create(downloader);
            getReq.writeString(data.id);
            getReq.writeString(resourcePrefix);
            getReq.handler = data;
            getReq.enqueue();
        } catch (Exception e) {
            Console.error(new StringBuffer().append("从服务器获取").append(data.id).append("异常").toString(), e);
        }
    }

    /**
     * Reads a model from the record store. For ".png" paths the id is cut from the last '/'
     * onward, keeping the slash: "img/a.png" gives "/a.png", and "a.png" with no slash gives index
     * max(0,-1)=0, the whole path. The stream is closed in finally, and a parse error yields null.
     */
    private synchronized AbstractResource loadFromRms(String path, boolean keepData) {
        InputStream stream = null;
        AbstractResource modelData = null;
        try {
            stream = openRmsResource(path);
            if (stream == null) {
                return modelData;
            }
            modelData = createModel(stream, path.endsWith(".png") ? -1991225785 : -1);
            if (path.endsWith(".png")) {
                modelData.id = path.substring(Math.max(0, path.lastIndexOf(47)));
            }
            if (keepData) {
                cacheResource(path, modelData);
            }
        } catch (Exception e) {
            Console.error(new StringBuffer().append("getResourceFromRms异常").append(path).toString(), e);
            return modelData;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return modelData;
    }

    /**
     * Archives are flattened: each entry is cached recursively under its own key while the archive
     * object itself is not stored, walking keys() and elements() in step. Models with cacheLevel 0
     * are never stored, and errors are logged rather than thrown.
     */
    private void cacheResource(String path, AbstractResource data) {
        if (path == null || data == null) {
            return;
        }
        try {
            if (data instanceof ResourceArchive) {
                Hashtable archEntries = ((ResourceArchive) data).getEntries();
                if (archEntries == null) {
                    return;
                }
                Enumeration keys = archEntries.keys();
                Enumeration entries = archEntries.elements();
                while (keys.hasMoreElements()) {
                    cacheResource((String) keys.nextElement(), (AbstractResource) entries.nextElement());
                }
            } else if (data.cacheLevel != 0) {
                putResource(path, data);
            }
        } catch (Exception e) {
            Console.error(new StringBuffer().append("tryCacheResource ").append(path).append(" ").append(data.id).toString(), e);
        }
    }

    /**
     * Affects only the prefixed attempt in openJarResource.
     */
    public static void disableJarLookup(boolean disabled) {
        jarLookupDisabled = disabled;
    }

    /**
     * Same steps as loadFromRms, against the classpath; the stream is opened before the try, so a
     * missing resource returns null without logging.
     */
    private AbstractResource loadFromJar(String path, boolean keepData) {
        InputStream input = null;
        AbstractResource modelData = null;
        input = openJarResource(path);
        if (input == null) {
            return modelData;
        }
        try {
            modelData = createModel(input, path.endsWith(".png") ? -1991225785 : -1);
            if (path.endsWith(".png")) {
                modelData.id = path.substring(Math.max(0, path.lastIndexOf(47)));
            }
            if (keepData) {
                cacheResource(path, modelData);
            }
        } catch (Exception e) {
            Console.error(new StringBuffer().append("getResourceFromJar异常 ").append(path).toString(), e);
            return modelData;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return modelData;
    }

    /**
     * Same steps as loadFromRms, against the sdcard file; a missing file or unavailable connection
     * class gives null.
     */
    private AbstractResource loadFromSdcard(String path, boolean keepData) {
        InputStream input = null;
        AbstractResource sdcardData = null;
        try {
            input = openSdcardResource(path);
            if (input == null) {
                return sdcardData;
            }
            sdcardData = createModel(input, path.endsWith(".png") ? -1991225785 : -1);
            if (path.endsWith(".png")) {
                sdcardData.id = path.substring(Math.max(0, path.lastIndexOf(47)));
            }
            if (keepData) {
                cacheResource(path, sdcardData);
            }
        } catch (Exception e) {
            Console.error(new StringBuffer().append("getResourceFromSdcard异常 ").append(path).toString(), e);
            return sdcardData;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return sdcardData;
    }

    /**
     * Unmounts and clears the field so the next getFileSystem call reopens the store. If unmount
     * throws, the field stays set and false is returned.
     */
    public static final boolean closeFileSystem() {
        try {
            if (fileSystem != null) {
                fileSystem.unmount();
                fileSystem = null;
            }
            return true;
        } catch (Exception px) {
            Console.warn("closeFileSystem", px);
            return false;
        }
    }

    // Opens the store with the highest "#n" suffix; if it cannot be opened it is deleted
    // and the next suffix is used instead.
    private static synchronized FileSystem getFileSystem() throws FileSystemException {
        if (fileSystem != null) {
            return fileSystem;
        }
        int index = -1;
        String[] names = RecordStore.listNames();
        if (names == null) {
            names = new String[0];
        }
        int lastId = 0;
        // Takes the highest numeric suffix after '#' among names containing storeName: given
        // "modeldb", "modeldb#2" and "modeldb#5", the loop ends with lastId 5. A matching name
        // with no '#' ends the scan at that point.
        for (int i = 0; i < names.length; ++i) {
            if (names[i].indexOf(storeName) != -1) {
                index = names[i].indexOf("#");
                if (index == -1) {
                    break;
                }
                index = Integer.parseInt(names[i].substring(index + 1));
                if (lastId < index) {
                    lastId = index;
                }
                continue;
            }
        }
        // With lastId 0 the plain storeName is used, otherwise "#" and the number are appended,
        // e.g. "modeldb#5".
        String recordName = new StringBuffer().append(storeName).append(lastId > 0 ? new StringBuffer().append("#").append(lastId).toString() : "").toString();
        try {
            fileSystem = ResourceCache.openFileSystem(recordName);
        } catch (FileSystemException frx) {
            try {
                try {
                    // The unopenable store is deleted first; any error from deleting is only
                    // logged, and the method still moves on.
                    RecordStore.delete(recordName);
                } catch (RecordStoreNotFoundException ex) {
                    throw new FileSystemException(1);
                } catch (RecordStoreException storageException) {
                    throw new FileSystemException(storageException);
                }
            } catch (Exception px) {
                Console.warn(new StringBuffer().append("FileSystem.kill ").append(recordName).toString(), px);
            }
            // Moves to the next suffix: a failing "modeldb#5" becomes "modeldb#6", and a failing
            // plain "modeldb" becomes "modeldb#1". A second open failure propagates to the caller.
            recordName = new StringBuffer().append(storeName).append("#").append(++lastId).toString();
            Console.warn(new StringBuffer().append("getFileSystem ").append(recordName).toString(), frx);
            fileSystem = ResourceCache.openFileSystem(recordName);
        }
        return fileSystem;
    }

    /**
     * Builds an empty model for a path by its extension, for later filling by a server response or
     * background load. The id is always reset to the last path segment, which also replaces the
     * full path set for ".bxml". Unknown extensions are logged and give null.
     */
    public static AbstractResource createModelByExtension(String path) {
        AbstractResource data = null;
        if (path.endsWith(".pack")) {
            data = ResourceArchive.forPath(path);
        } else if (path.endsWith(".png")) {
            data = ModelResource.create(path);
        } else if (path.endsWith(".cpng")) {
            data = PngImage.forPath(path);
        } else if (path.endsWith(".anmt")) {
            data = AnimatedSprite.create(path);
        } else if (path.endsWith(".bprp")) {
            data = PropertyBundle.create(path);
        } else if (path.endsWith(".cxml")) {
            data = StringTable.forPath(path);
        } else if (path.endsWith(".patn")) {
            data = BitmapFont.forPath(path);
        } else if (path.endsWith(".bxml")) {
            data = new RawData();
            data.id = path;
        } else {
            Console.logError(new StringBuffer().append("不支持的Model类型").append(path).toString());
        }
        if (data != null) {
            data.id = ResourceCache.baseName(path);
        }
        return data;
    }

    public static void setResourcePrefix(String prefix) {
        resourcePrefix = prefix;
    }

    /**
     * Like openRmsResource but without the "/resor" prefix, so it reads any path in the store;
     * every failure, including opening the store, gives null.
     */
    public static final synchronized InputStream openFileSystemEntry(String key) {
        try {
            if (!key.startsWith("/")) {
                key = new StringBuffer().append("/").append(key).toString();
            }
            FileSystem fs = ResourceCache.getFileSystem();
            if (fs.exists(key)) {
                return fs.lookupFile(key).openDataInput();
            }
        } catch (Exception px) {
            if (Console.isDebugEnabled()) {
            }
        }
        return null;
    }

    /**
     * Opens the named store when it can be opened, otherwise creates it.
     */
    public static final FileSystem openFileSystem(String name) throws FileSystemException {
        return FileSystem.canOpen(name) ? FileSystem.open(name) : FileSystem.create(name);
    }

    /**
     * Returns a raw stream from RMS, jar or sdcard in that order, with no caching, parsing or
     * server fallback. It returns null when all of these miss, and the caller must close the
     * stream.
     */
    public static final InputStream openResource(String path) {
        InputStream stream = null;
        stream = openRmsResource(path);
        if (stream != null) {
            if (Console.isWarnEnabled()) {
            }
            return stream;
        }
        stream = openJarResource(path);
        if (stream != null) {
            if (Console.isWarnEnabled()) {
            }
            return stream;
        }
        if (sdcardEnabled) {
            stream = openSdcardResource(path);
            if (stream != null) {
                if (Console.isWarnEnabled()) {
                }
                return stream;
            }
        }
        return stream;
    }

    /**
     * Checks the persistent map before the transient one and calls resume() on whichever entry is
     * found.
     */
    private AbstractResource getCached(String path) {
        path = ResourceCache.baseName(path);
        AbstractResource res = (AbstractResource) persistentCache.get(path);
        if (res == null) {
            res = (AbstractResource) transientCache.get(path);
        }
        if (res != null) {
            res.resume();
        }
        return res;
    }

    /**
     * "a/b/c.png" gives "c.png"; with no slash lastIndexOf returns -1, so the whole string is
     * kept.
     */
    private static String baseName(String path) {
        return path.substring(path.lastIndexOf(47) + 1);
    }

    /**
     * With prefix "hd" and key "x.png", tries "/hd/x.png" first and then "/x.png". Exceptions are
     * logged and give null.
     */
    private static InputStream openJarResource(String key) {
        InputStream stream = null;
        try {
            if (!key.startsWith("/")) {
                key = new StringBuffer().append("/").append(key).toString();
            }
            if (!jarLookupDisabled && !"".equals(resourcePrefix)) {
                stream = ResourceCache.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(resourcePrefix).append(key).toString());
            }
            if (stream == null) {
                stream = ResourceCache.instance.getClass().getResourceAsStream(key);
            }
            if (stream == null && Console.isDebugEnabled()) {
            }
        } catch (Exception e) {
            Console.error(new StringBuffer().append("获取jar流异常 ").append(key).toString(), e);
            stream = null;
        }
        return stream;
    }

    private static InputStream openSdcardResource(String key) {
        String path;
        try {
            // the sdcard connection class is not present on every device
            Class.forName("unnamed.StreamConnection");
            path = key;
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
        } catch (Throwable t) {
            return null;
        }
        ResourceHandle connection = null;
        InputStream stream = null;
        try {
            String sdcardPath = new StringBuffer().append(new StringBuffer().append("file:///sdcard/").append(storeName).toString()).append(path).toString();
            StreamConnection file = (StreamConnection) Connector.open(sdcardPath);
            connection = file;
            if (file.exists()) {
                stream = file.openInputStream();
                if (stream == null) {
                    if (Console.isDebugEnabled()) {
                    }
                }
            }
        } catch (Exception e) {
            Console.error(new StringBuffer().append("获取sdcard流异常 ").append(path).toString(), e);
            stream = null;
        } catch (Throwable t) {
            stream = null;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
        return stream;
    }

    /**
     * Prefixes keys with "/resor": "x.png" becomes "/resor/x.png". Any failure, including opening
     * the store, gives null.
     */
    private static synchronized InputStream openRmsResource(String key) {
        try {
            if (!key.startsWith("/")) {
                key = new StringBuffer().append("/").append(key).toString();
            }
            key = new StringBuffer().append("/resor").append(key).toString();
            FileSystem fs = ResourceCache.getFileSystem();
            if (fs.exists(key)) {
                return fs.lookupFile(key).openDataInput();
            }
        } catch (Exception px) {
            if (Console.isDebugEnabled()) {
            }
        }
        return null;
    }

    /**
     * Expects the stream to begin with a header int; nothing is cached because there is no path.
     */
    public final AbstractResource loadFromStream(InputStream stream) {
        return readResource(null, stream);
    }

    /**
     * If clientPath is not found locally (no server step), a copy of the cachedPath resource
     * stands in: it is renamed to clientPath's last segment, cached under clientPath and requested
     * from the server. Otherwise a copy of the local resource is returned. The two branches pass
     * true and false respectively to copyTo.
     */
    public final AbstractResource fetchResource(String clientPath, String cachedPath) {
        AbstractResource localData = getClientResource(clientPath, true);
        AbstractResource copy = null;
        if (localData == null) {
            copy = getClientResource(cachedPath, true).copyTo((AbstractResource) null, true);
            copy.id = ResourceCache.baseName(clientPath);
            cacheResource(clientPath, copy);
            requestFromServer(copy);
        } else {
            copy = localData.copyTo((AbstractResource) null, false);
        }
        return copy;
    }

    /**
     * Looks up a resource within a bounded group. A hit is resumed and returned. While the group
     * has room, or when cacheIfMissing is false, the resource is loaded with server fallback and
     * stored; in the second case the size check is skipped, so the group can grow past its limit.
     */
    public final AbstractResource getGroupedResource(String groupKey, String resourcePath, boolean cacheIfMissing) {
        int capacity = groupLimits.getInt(groupKey);
        if (capacity <= 0) {
            // A group needs a positive limit from setGroupLimit before first use; zero or an unset
            // key throws.
            throw new RuntimeException(new StringBuffer().append(groupKey).append("缓存资源组大小非法或未指定").toString());
        }
        Hashtable groupCache = (Hashtable) groupCaches.get(groupKey);
        if (groupCache == null) {
            groupCache = new Hashtable();
            groupCaches.put(groupKey, groupCache);
        }
        AbstractResource data = (AbstractResource) groupCache.get(resourcePath);
        if (data != null) {
            data.resume();
        } else if (groupCache.size() < capacity || !cacheIfMissing) {
            data = getResource(resourcePath, true, true);
            groupCache.put(resourcePath, data);
        } else if (cacheIfMissing) {
            // group is full: replace a paused entry, otherwise hand out a random existing one
            int evictIndex = GeometryUtil.nextBounded(capacity);
            int i = 0;
            Enumeration entries = groupCache.keys();
            while (entries.hasMoreElements()) {
                Object key = entries.nextElement();
                AbstractResource entry = (AbstractResource) groupCache.get(key);
                if (entry.paused) {
                    groupCache.remove(key);
                    data = getResource(resourcePath, true, true);
                    groupCache.put(resourcePath, data);
                    removeCached(entry.id);
                    return data;
                }
                if (i == evictIndex) {
                    data = entry;
                }
                ++i;
            }
        }
        return data;
    }

    /**
     * Local-only lookup (no server request); a miss is logged and returned as null.
     */
    public final AbstractResource getClientResource(String path, boolean keepData) {
        AbstractResource data = getResource(path, false, keepData);
        if (data == null) {
            Console.error(new StringBuffer().append("未获取客户端资源 ").append(path).toString());
        }
        return data;
    }

    /**
     * With a clientPath the parsed model is also cached under it; the payload must start with a
     * header int.
     */
    public final AbstractResource loadFromBytes(String clientPath, byte[] payload) {
        return readResource(clientPath, AbstractResource.toStream(payload));
    }

    public final AbstractResource loadFromBytes(byte[] payload) {
        return loadFromBytes(null, payload);
    }

    /**
     * Loads the archive with server fallback, then replaces each entry that the record store also
     * holds with the RMS version. Only existing keys are overwritten, so the key set is unchanged.
     * A path that does not resolve to an archive fails the cast.
     */
    public final ResourceArchive loadPack(String path) {
        ResourceArchive data = (ResourceArchive) getResource(path, true, true);
        Hashtable entries = data.getEntries();
        Enumeration keys = entries.keys();
        while (keys.hasMoreElements()) {
            String entryName = (String) keys.nextElement();
            AbstractResource entry = loadFromRms(entryName, true);
            if (entry == null) continue;
            entries.put(entryName, entry);
        }
        return data;
    }

    /**
     * Drops transient entries that are paused, at least expireMillis old, or have cacheLevel 2 or
     * 0. An entry loaded 700000 ms ago is removed, while one loaded 300000 ms ago with cacheLevel
     * 3 and not paused stays.
     */
    public final void clearExpired() {
        transientCache.size();
        if (Console.isDebugEnabled()) {
        }
        Enumeration entries = transientCache.elements();
        while (entries.hasMoreElements()) {
            AbstractResource entry = (AbstractResource) entries.nextElement();
            if (!entry.paused && System.currentTimeMillis() - entry.loadTime < expireMillis && entry.cacheLevel != 2 && entry.cacheLevel != 0) {
                if (Console.isDebugEnabled()) {
                }
                continue;
            }
            this.removeCached(entry.id);
            if (!Console.isDebugEnabled()) continue;
        }
        if (Console.isDebugEnabled()) {
        }
        // When free heap falls below 204800 bytes (200 KB), the whole transient map is dropped
        // regardless of age.
        if (Runtime.getRuntime().freeMemory() < 204800L) {
            transientCache.clear();
        }
    }

    /**
     * Shifting by 10 multiplies by 1024: 1024 KB gives 1048576 bytes.
     */
    public final void setMaxCacheBytes(int kilobytes) {
        maxCacheBytes = kilobytes << 10;
    }

    /**
     * Sets the capacity that getGroupedResource checks; it must be positive.
     */
    public final void setGroupLimit(String groupKey, int count) {
        groupLimits.putInt(groupKey, count);
    }

    /**
     * Stamps loadTime, which clearExpired measures age from. A null path stamps the time but
     * stores nothing; cacheLevel 1 goes to the persistent map and every other level to the
     * transient one.
     */
    public final void putResource(String path, AbstractResource data) {
        data.loadTime = System.currentTimeMillis();
        if (path != null) {
            path = ResourceCache.baseName(path);
            if (data.cacheLevel == 1) {
                persistentCache.put(path, data);
            } else {
                transientCache.put(path, data);
            }
        }
    }

    /**
     * Queues a server request for each element without caching; null elements are skipped by
     * requestFromServer.
     */
    public final void preload(AbstractResource[] resources) {
        for (int i = 0; i < resources.length; ++i) {
            requestFromServer(resources[i]);
        }
    }

    /**
     * Sets auto-save to the flag; when true, also saves the "/resor" directory immediately. Any
     * exception gives false.
     */
    public final synchronized boolean syncRms(boolean full) {
        try {
            ResourceCache.getFileSystem().setAutoSave(full);
            if (full) {
                ResourceCache.getFileSystem().saveDirectory("/resor");
            }
            return true;
        } catch (Exception em) {
            Console.info(new StringBuffer().append("syncRmsResource异常 ").append(full).toString(), em);
            return false;
        }
    }

    /**
     * Full chain including the server fallback, with the result cached.
     */
    public final AbstractResource getResource(String path) {
        return getResource(path, true, true);
    }

    /**
     * Clears only the transient map; persistent entries and groups remain.
     */
    public final void clearCache() {
        transientCache.clear();
    }

    /**
     * Pauses a group entry. getGroupedResource replaces paused entries first when a group is full,
     * and clearExpired removes paused transient entries.
     */
    public final void releaseResource(String groupKey, String resourceName) {
        AbstractResource data;
        Hashtable groupCache = (Hashtable) groupCaches.get(groupKey);
        if (groupCache != null && (data = (AbstractResource) groupCache.get(resourceName)) != null) {
            data.pause();
        }
    }

    /**
     * Writes the bytes to "resor/" + key in the store. FileSystemException is logged as a warning
     * and other exceptions as errors, and both give false.
     */
    public final synchronized boolean saveToRms(String key, byte[] bytes) {
        File entry = null;
        FileSystem fs = null;
        try {
            fs = ResourceCache.getFileSystem();
            entry = fs.getFile(new StringBuffer().append("resor/").append(key).toString());
            entry.writeBytes(bytes);
            return true;
        } catch (FileSystemException em) {
            Console.warn(new StringBuffer().append("保存 ").append(key).append(" 到rms异常 ").append(fs).append(" ").append(entry).toString(), em);
            return false;
        } catch (Exception e) {
            Console.error(new StringBuffer().append("保存 ").append(key).append(" 到rms异常 ").append(fs).append(" ").append(entry).toString(), e);
            return false;
        }
    }

    /**
     * Returns the cached model if present; otherwise it caches a placeholder, queues it for the
     * loader task and starts that task's thread if none exists yet.
     */
    public final AbstractResource loadInBackground(String path) {
        AbstractResource data = getCached(path);
        if (data == null) {
            data = ResourceCache.createModelByExtension(path);
            cacheResource(path, data);
            pendingResources.addElement(data);
            if (loaderThread == null) {
                loaderThread = new Thread(new ResourceBackgroundTask(this));
                loaderThread.start();
            }
        }
        return data;
    }

    /**
     * Drops every group map; groupLimits are kept, so groups can be rebuilt with the same
     * capacities.
     */
    public final void clearGroups() {
        groupCaches.clear();
    }

    /**
     * Like saveToRms, but the key is used as given, without the "resor/" directory.
     */
    public final synchronized boolean saveRootToRms(String key, byte[] bytes) {
        try {
            File entry = ResourceCache.getFileSystem().getFile(key);
            entry.writeBytes(bytes);
            return true;
        } catch (FileSystemException em) {
            Console.warn(new StringBuffer().append("保存Root ").append(key).append(" 到rms异常").toString(), em);
            return false;
        } catch (Exception e) {
            Console.error(new StringBuffer().append("保存Root ").append(key).append(" 到rms异常").toString(), e);
            return false;
        }
    }

    /**
     * Deletes the whole "/resor" directory. It returns -1 on success or the exception's code on
     * failure.
     */
    public final synchronized int deleteRmsResources() {
        try {
            ResourceCache.getFileSystem().getDirectory("/resor").delete();
            return -1;
        } catch (FileSystemException em) {
            Console.info("删除rms资源异常", em);
            return em.code;
        }
    }

    public final AbstractResource getResourceDirect(String path) {
        return getClientResource(path, true);
    }

    /**
     * Only the transient map is searched, after reducing the path to its last segment; it returns
     * whether an entry was removed.
     */
    public final boolean removeCached(String path) {
        path = ResourceCache.baseName(path);
        AbstractResource data = (AbstractResource) transientCache.remove(path);
        return data != null;
    }

    /**
     * Returns null when the group is missing or empty; otherwise it copies the values into a
     * vector and picks the index given by nextBounded(size).
     */
    public final AbstractResource pickRandomResource(String groupKey) {
        Vector candidates = new Vector();
        Hashtable groupCache = (Hashtable) groupCaches.get(groupKey);
        if (groupCache == null) {
            return null;
        }
        Enumeration entries = groupCache.elements();
        while (entries.hasMoreElements()) {
            candidates.addElement((AbstractResource) entries.nextElement());
        }
        if (candidates.size() == 0) {
            return null;
        }
        return (AbstractResource) candidates.elementAt(GeometryUtil.nextBounded(candidates.size()));
    }

    // A header of -1 means the header is read from the stream and a trailing int follows the body.
    private static AbstractResource createModel(InputStream stream, int header) throws Exception {
        AbstractResource model;
        DataInputStream dis;
        int size;
        if (stream instanceof DataInputStream) {
            dis = (DataInputStream) stream;
        } else {
            dis = new DataInputStream(stream);
        }
        boolean isSdcard = header == -1;
        // Recorded only for the error message below.
        size = dis.available();
        try {
            if (isSdcard) {
                header = dis.readInt();
            }
            switch (header) {
                case 1346454347: {
                    // The parsers receive the inverse of isSdcard, which tells them whether the
                    // header was supplied rather than read from the stream.
                    model = new ResourceArchive(dis, !isSdcard);
                    break;
                }
                case 1112494660: {
                    model = new Board(dis, !isSdcard);
                    break;
                }
                case 1095650644: {
                    model = new AnimatedSprite(dis, !isSdcard);
                    break;
                }
                case 1112757325:
                case 1113083212:
                case 1195594579: {
                    model = new RawData(dis, !isSdcard);
                    break;
                }
                case 1346458702: {
                    model = new BitmapFont(dis, !isSdcard);
                    break;
                }
                case 1129336391: {
                    model = new PngImage(dis, !isSdcard);
                    break;
                }
                case 1129860428: {
                    model = new StringTable(dis, !isSdcard);
                    break;
                }
                case 1397772880: {
                    model = new PropertyBundle(dis, !isSdcard);
                    break;
                }
                case -1991225785: {
                    model = new ModelResource(dis);
                    break;
                }
                // An unknown header returns null at once, without reading the trailing int.
                default: {
                    return null;
                }
            }
        } catch (Exception e2) {
            // Wraps the failure with the header, the bytes available at the start and the flag, to
            // help diagnose bad data.
            throw new Exception(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("createModel with header ").append(header).append(",").toString()).append(size).append(",").toString()).append(isSdcard).append(",").toString()).append(e2.toString()).toString());
        } catch (Throwable t) {
            // For non-Exception throwables, the trailing int is still consumed before rethrowing.
            if (isSdcard) {
                try {
                    dis.readInt();
                } catch (Exception e) {
                    Console.error(new StringBuffer().append("EOF with header ").append(header).toString(), e);
                }
            }
            throw t;
        }
        // Consumes the trailing int after a stream-read header; if it is missing, this is only
        // logged and the model is still returned.
        if (isSdcard) {
            try {
                dis.readInt();
            } catch (Exception e) {
                Console.error(new StringBuffer().append("EOF with header ").append(header).toString(), e);
            }
        }
        return model;
    }

    /**
     * Static accessor the background loader task uses to reach the private pending queue.
     */
    static Vector getPendingResources(ResourceCache param) {
        return param.pendingResources;
    }

}
