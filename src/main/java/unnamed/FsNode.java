/*
 * Base node of the in-memory tree, holding the owning file system, parent, next sibling, name and
 * record address. invalidate clears all of them, and after that checkValid throws
 * ERROR_NOT_MOUNTED (code 2).
 */
package unnamed;

class FsNode {
    protected FileSystem fileSystem;
    protected Directory parent;
    protected FsNode next;
    protected String name;
    protected int address;
    
    
    protected FsNode(FileSystem fs, Directory parent, FsNode next, String name, int address) {
        fileSystem = fs;
        this.parent = parent;
        this.next = next;
        this.name = name;
        this.address = address;
    }

    protected final void checkValid() throws FileSystemException {
        if (fileSystem == null || !fileSystem.isMounted()) {
            throw new FileSystemException(2);
        }
    }

    protected final void invalidate() {
        fileSystem = null;
        parent = null;
        next = null;
        name = null;
        address = 0;
    }
}
