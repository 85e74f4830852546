/*
 * Mounts a named record store as a tree in memory, with each directory listing and each file in
 * its own record and the root given address 1. open loads the whole tree from the root; create
 * refuses an existing store and writes an empty listing. Paths are absolute and '/'-separated, and
 * resolve walks them through Directory.getChild. unmount invalidates the tree, and after that
 * resolve fails with ERROR_NOT_MOUNTED.
 */
package unnamed;

public final class FileSystem {
    private RecordStore storage = null;
    private Directory root = null;
    /**
     * When true, Directory rewrites its listing after each create or delete; when false,
     * saveDirectory must be called to keep changes.
     */
    private boolean autoSave = true;
    
    
    private FileSystem(String storageName, boolean create) throws FileSystemException {
        // A null name or one longer than 32 characters is rejected before the store is touched.
        if (storageName == null || storageName.length() > 32) {
            throw new FileSystemException(FileSystemException.ERROR_BAD_FILE_SYSTEM);
        }
        storage = openStorage(storageName, create);
        root = Directory.createRoot(this);
        if (create) {
            // The first record of a new store gets 8 zero bytes, an empty listing meant for the
            // root.
            addRecord(new byte[8]);
        } else {
            // load catches its own errors, so a damaged store still mounts with whatever was read.
            root.load();
        }
    }
    
    private static RecordStore openStorage(String name, boolean create) throws FileSystemException {
        if (create && canOpen(name)) {
            throw new FileSystemException(FileSystemException.ERROR_EXISTING_FILE_SYSTEM);
        }
        RecordStore storage;
        try {
            storage = RecordStore.open(name, create);
        } catch (InvalidRecordException e) {
            throw new FileSystemException(FileSystemException.ERROR_UNKNOWN_FILE_SYSTEM);
        } catch (RecordStoreNotFoundException e) {
            throw new FileSystemException(FileSystemException.ERROR_FULL);
        } catch (RecordStoreException e) {
            throw new FileSystemException(e);
        }
        return storage;
    }
    
    /**
     * Example: "/a/b" splits into "", "a" and "b"; the leading empty segment is skipped, "a" must
     * be a directory, and "b" is looked up as a directory or a file as isDir asks.
     */
    private FsNode resolve(String path, boolean isDir) throws FileSystemException {
        Directory dir;
        int pRetval = 0;
        FsNode ret;
        checkMounted();
        if (!(path != null && path.charAt(0) == '/')) {
            throw new FileSystemException(FileSystemException.ERROR_BAD_PATH);
        }
        String delim = String.valueOf('/');
        String[] splitPath;
        if (path != null && delim != null) {
            // The first pass counts separators so that the array can be sized to that count plus
            // one.
            int iForw = path.length();
            int jForw = delim.length();
            int kForw = path.indexOf(delim, 0);
            int lForw = 0;
            while (kForw >= 0) {
                lForw++;
                kForw = path.indexOf(delim, kForw + jForw);
            }
            splitPath = new String[lForw+1];
            int k = path.indexOf(delim, 0);
            int l = 0 - jForw;
            while (k >= 0) {
                // Each segment is the text between the previous separator, starting from a virtual
                // one at index -1, and the next separator.
                splitPath[pRetval] = path.substring(l + jForw, k);
                pRetval++;
                l = k;
                k = path.indexOf(delim, k + jForw);
            }
            splitPath[pRetval] = path.substring(l + jForw, iForw);
        } else {
            splitPath = null;
        }
        int depth = splitPath.length;
        dir = root;
        if (depth == 1) {
            if (isDir) {
                ret = root;
            } else {
                throw new FileSystemException(FileSystemException.ERROR_NO_FILE);
            }
        } else {
            int i = 1;
            while (i < depth - 1) {
                dir = (Directory) dir.getChild(splitPath[i], true);
                i++;
            }
            ret = dir.getChild(splitPath[depth-1], isDir);
        }
        return ret;
    }
    
    private void checkMounted() throws FileSystemException {
        if (storage == null) {
            throw new FileSystemException(FileSystemException.ERROR_NOT_MOUNTED);
        }
    }
    
    /**
     * Tries a plain open and closes at once; any failure gives false.
     */
    public static boolean canOpen(String storageName) {
        boolean result = false;
        try {
            openStorage(storageName, false).close();
            result = true;
        } catch (Exception e) {
        }
        return result;
    }
    
    public static FileSystem open(String storageName) throws FileSystemException {
        return new FileSystem(storageName, false);
    }
    
    public static FileSystem create(String storageName) throws FileSystemException {
        return new FileSystem(storageName, true);
    }
    
    protected final int addRecord(byte[] data) throws FileSystemException {
        try {
            return storage.addRecord(data, 0, data.length);
        } catch (RecordStoreNotFoundException e) {
            throw new FileSystemException(FileSystemException.ERROR_FULL);
        } catch (RecordStoreException e) {
            throw new FileSystemException(e);
        }
    }
    
    public final File lookupFile(String path) throws FileSystemException {
        return (File) resolve(path, false);
    }

    public final void unmount() throws FileSystemException {
        checkMounted();
        try {
            // If closing throws, the tree and fields stay as they were, still mounted.
            storage.close();
        } catch (RecordStoreException e) {
            throw new FileSystemException(e);
        }
        // Clearing root and storage afterwards makes checkMounted and each node's checkValid fail
        // from then on.
        root.close();
        root = null;
        storage = null;
    }
    
    protected final void updateRecord(int recordId, byte[] data) throws FileSystemException {
        try {
            storage.setRecord(recordId, data, 0, data.length);
        } catch (RecordStoreNotFoundException e) {
            throw new FileSystemException(FileSystemException.ERROR_FULL);
        } catch (RecordStoreFullException e) {
            throw new FileSystemException(FileSystemException.ERROR_CORRUPTED_FILE);
        } catch (RecordStoreException e) {
            throw new FileSystemException(e);
        }
    }
    
    public final void setAutoSave(boolean value) {
        autoSave = value;
    }
    
    protected final byte[] readRecord(int recordId) throws FileSystemException {
        try {
            byte[] data = storage.readRecord(recordId);
            // A null record reads as zero bytes, so a new empty file reads as empty.
            return (data != null) ? data : new byte[0];
        } catch (RecordStoreFullException e) {
            throw new FileSystemException(FileSystemException.ERROR_CORRUPTED_FILE);
        } catch (RecordStoreException e) {
            throw new FileSystemException(e);
        }
    }
    
    public final Directory getDirectory(String path) throws FileSystemException {
        return (Directory) resolve(path, true);
    }
    
    protected final void deleteRecord(int recordId) throws FileSystemException {
        try {
            storage.deleteRecord(recordId);
        } catch (RecordStoreFullException e) {
            throw new FileSystemException(FileSystemException.ERROR_CORRUPTED_FILE);
        } catch (RecordStoreException e) {
            throw new FileSystemException(e);
        }
    }
    
    protected final boolean isMounted() {
        return storage != null;
    }
    
    public final boolean isAutoSave() {
        return autoSave;
    }

    /**
     * True only when path names an existing file; directories and all errors give false.
     */
    public final boolean exists(String path) {
        boolean ret = false;
        try {
            lookupFile(path);
            ret = true;
        } catch (FileSystemException e) {
        }
        return ret;
    }
    
    /**
     * Creates missing directories on the way and always returns a new empty file, deleting any
     * file already at that path. Example: "docs/x" becomes "/docs/x"; the loop takes "docs" (index
     * 1 up to the '/' at 5), then finds no more '/', and "x" is deleted if present and created
     * again. A directory named "x" there makes this throw ERROR_EXISTING_NODE.
     */
    public final File getFile(String path) throws FileSystemException {
        int x;
        String fName;
        if (!path.startsWith("/")) {
            path = new StringBuffer("/").append(path).toString();
        }
        Directory dir = root;
        int f = 1;
        int z = path.indexOf("/", f);
        while (f != -1 && z != -1) {
            String dName = path.substring(f, z);
            try {
                dir = dir.getDirectory(dName);
            } catch (FileSystemException e) {
                dir = dir.createDirectory(dName);
            }
            f = z + 1;
            z = path.indexOf("/", f);
        }
        x = path.lastIndexOf('/');
        fName = path.substring(x + 1);
        if (dir.exists(fName)) {
            dir.deleteFile(fName);
        }
        return dir.getFile(fName);
    }
    
    /**
     * Saves this directory's listing and then each ancestor's, up to the root.
     */
    public final void saveDirectory(String path) throws FileSystemException {
        Directory dir = getDirectory(path);
        while (dir != null) {
            dir.save();
            if (root != dir) {
                dir = dir.parent;
            } else {
                return;
            }
        }
    }
}
