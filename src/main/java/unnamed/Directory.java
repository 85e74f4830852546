/*
 * Keeps one directory of a record-backed tree. Children sit in a singly linked list headed by
 * firstChild and are also indexed by name in one table for subdirectories and one for files, and
 * the list and tables must stay in step. The directory's record holds a count of subdirectories,
 * then name and address pairs, then the same for files; load reads it recursively and save writes
 * it back. Creating or removing a child adds or deletes that child's record through FileSystem
 * and, with auto-save on, rewrites this listing at once.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class Directory extends FsNode {
    /**
     * Head of the child list; addChild prepends, so the newest child is always first.
     */
    private FsNode firstChild;
    /**
     * A name can be in only one of the two tables, because createChild checks both before adding.
     */
    private Hashtable files;
    private Hashtable directories;
    
    
    private Directory(FileSystem fs, Directory parent, FsNode next, String name, int addr) {
        super(fs, parent, next, name, addr);
        files = new Hashtable();
        directories = new Hashtable();
    }
    
    private int entryCount(boolean isDir) {
        return (isDir) ? directories.size() : files.size();
    }
    
    protected static Directory createRoot(FileSystem fs) {
        // The root has an empty name and is given record address 1.
        Directory root = new Directory(fs, null, null, "", 1);
        // The root is its own parent, so delete() on the root reaches removeChild with this ==
        // target and fails with ERROR_DELETE_ROOT, and FileSystem.saveDirectory stops its upward
        // walk here.
        root.parent = root;
        return root;
    }
    
    private static void checkNonNegative(int n) throws FileSystemException {
        if (n < 0) {
            throw new FileSystemException(FileSystemException.ERROR_CORRUPTED_FILE);
        }
    }
    
    /**
     * With isDir false, a non-empty directory is refused; with isDir true, its children are
     * removed first, depth first. The target's record is then deleted, the target is unlinked
     * through the predecessor that the loop found, dropped from its table and invalidated.
     */
    private void removeChild(FsNode target, boolean isDir) throws FileSystemException {
        Directory targetDir;
        FsNode child, parent;
        boolean targetDirEmpty = false;
        if (this == target) {
            throw new FileSystemException(FileSystemException.ERROR_DELETE_ROOT);
        }
        boolean targetIsDir = target instanceof Directory;
        if (targetIsDir) {
            if ((targetDir = (Directory) target).firstChild == null) {
                targetDirEmpty = true;
            }
        } else {
            targetDir = null;
        }
        parent = null;
        // parent trails one step behind child and ends as the target's predecessor, or null when
        // the target is first.
        for (child=firstChild; child!=null; parent=child, child=child.next) {
            if (child == target) {
                if (targetIsDir && !targetDirEmpty) {
                    if (!isDir) {
                        throw new FileSystemException(FileSystemException.ERROR_DIRECTORY_NOT_EMPTY);
                    } else {
                        child = targetDir.firstChild;
                        while (child != null) {
                            // Each call unlinks the current first child, so firstChild is read
                            // again instead of following next, which invalidate clears.
                            targetDir.removeChild(child, true);
                            child = targetDir.firstChild;
                        }
                    }
                }
                break;
            }
        }
        fileSystem.deleteRecord(target.address);
        if (parent == null) {
            firstChild = target.next;
        } else {
            parent.next = target.next;
        }
        if (target instanceof Directory) {
            directories.remove(target.name);
        } else {
            files.remove(target.name);
        }
        target.invalidate();
        if (fileSystem.isAutoSave()) {
            save();
        }
    }
    
    private void addChild(String name, int addr, boolean isDir) {
        firstChild = (isDir) ? (FsNode) new Directory(fileSystem, this, firstChild, name, addr) :
                                                (FsNode) new File(fileSystem, this, firstChild, name, addr);
        if (isDir) {
            directories.put(firstChild.name, firstChild);
        } else {
            files.put(firstChild.name, firstChild);
        }
    }
    
    private FsNode createChild(String name, boolean isDir) throws FileSystemException {
        boolean freeName;
        checkValid();
        FileSystem fs = fileSystem;
        // Rejects null and any name containing '/', since '/' separates path segments.
        if (!(name != null && name.indexOf('/', 0) < 0)) {
            throw new FileSystemException(FileSystemException.ERROR_BAD_NODE_NAME);
        }
        freeName = true;
        if (directories.containsKey(name)) {
            freeName = false;
        } else {
            if (files.containsKey(name)) {
                freeName = false;
            }
        }
        if (!freeName) {
            throw new FileSystemException(FileSystemException.ERROR_EXISTING_NODE);
        }
        // A new directory record holds 8 zero bytes, two ints of 0 meaning no subdirectories and
        // no files; a new file record is empty.
        byte[] data = (isDir) ? new byte[8] : new byte[0];
        addChild(name, fileSystem.addRecord(data), isDir);
        if (fileSystem.isAutoSave()) {
            save();
        }
        return firstChild;
    }
    
    private File openFile(String name) throws FileSystemException {
        checkValid();
        return (File) getChild(name, false);
    }
    
    private static void checkName(String name) throws FileSystemException {
        if (name == null || name.length() <= 0) {
            throw new FileSystemException(FileSystemException.ERROR_CORRUPTED_FILE);
        }
    }
    
    protected final FsNode getChild(String name, boolean isDir) throws FileSystemException {
        FsNode child;
        if (isDir) {
            child = (FsNode) directories.get(name);
        } else {
            child = (FsNode) files.get(name);
        }
        // The error follows the kind that was asked for: ERROR_NO_DIRECTORY or ERROR_NO_FILE.
        if (child == null || (child instanceof Directory != isDir)) {
            if (isDir) {
                throw new FileSystemException(FileSystemException.ERROR_NO_DIRECTORY);
            } else {
                throw new FileSystemException(FileSystemException.ERROR_NO_FILE);
            }
        }
        return child;
    }
    
    public final void delete() throws FileSystemException {
        checkValid();
        parent.removeChild(this, true);
    }
    
    /**
     * True only for a file of this name; a directory of that name, an invalidated node or any
     * other failure gives false.
     */
    public final boolean exists(String name) {
        boolean result = false;
        try {
            openFile(name);
            result = true;
        } catch (FileSystemException e) {
        }
        return result;
    }
    
    public final Directory getDirectory(String name) throws FileSystemException {
        checkValid();
        return (Directory) getChild(name, true);
    }
    
    /**
     * Each subdirectory is loaded recursively before the next entry is read. Any failure is
     * reported to Console.error and stops loading, but the children already added stay.
     */
    protected final void load() {
        DataReader in = null;
        try {
            in = new DataReader(fileSystem.readRecord(address));
            int count = in.readInt();
            checkNonNegative(count);
            for (int i=0; i<count; i++) {
                String name = in.readUTF();
                checkName(name);
                int addr = in.readInt();
                checkNonNegative(addr);
                addChild(name, addr, true);
                ((Directory) firstChild).load();
            }
            count = in.readInt();
            checkNonNegative(count);
            for (int i=0; i<count; i++) {
                String name = in.readUTF();
                checkName(name);
                int addr = in.readInt();
                checkNonNegative(addr);
                addChild(name, addr, false);
            }
        } catch (Exception e) {
            Console.error(name + " restore", e);
        }
    }
    
    /**
     * Always creates a new empty file; an existing file or directory of this name causes
     * ERROR_EXISTING_NODE.
     */
    public final File getFile(String name) throws FileSystemException {
        return (File) createChild(name, false);
    }
    
    /**
     * Entries are written in table enumeration order, which need not match the child list.
     */
    protected final void save() throws FileSystemException {
        Directory d;
        File f;
        DataWriter out = new DataWriter();
        out.writeInt(entryCount(true));
        Enumeration x = directories.elements();
        while (x.hasMoreElements()) {
            d = (Directory) x.nextElement();
            out.writeUTF(d.name);
            out.writeInt(d.address);
        }
        out.writeInt(entryCount(false));
        x = files.elements();
        while (x.hasMoreElements()) {
            f = (File) x.nextElement();
            out.writeUTF(f.name);
            out.writeInt(f.address);
        }
        fileSystem.updateRecord(address, out.toByteArray());
    }
    
    public final Directory createDirectory(String name) throws FileSystemException {
        return (Directory) createChild(name, true);
    }
    
    /**
     * Invalidates the whole subtree depth first; next is saved before invalidate clears it.
     */
    protected final void close() {
        FsNode node = firstChild;
        while (node != null) {
            FsNode next = node.next;
            if (node instanceof Directory) {
                ((Directory) node).close();
            } else {
                node.invalidate();
            }
            node = next;
        }
        invalidate();
    }
    
    /**
     * Only files can be removed this way, because openFile throws ERROR_NO_FILE for anything else.
     */
    public final void deleteFile(String name) throws FileSystemException {
        removeChild(openFile(name), false);
    }
}
