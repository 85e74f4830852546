package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A ".pack" archive (magic PACK) of whole resources, each kept under its id. Body: short n, then
 * n resources, each a complete file (magic, header, body, end int).
 */
public final class ResourceArchive extends AbstractResource {
    // No initialiser: the stream constructor fills it through readBody before it would run.
    private Hashtable entries;

    private ResourceArchive() {
        entries = new Hashtable();
    }

    public ResourceArchive(DataInputStream in, boolean validate) throws IOException {
        super(in, validate);
    }

    /**
     * An empty archive named after the path, to be filled when its data arrives.
     */
    public static ResourceArchive forPath(String path) {
        ResourceArchive archive = new ResourceArchive();
        archive.id = path;
        return archive;
    }

    @Override
    protected final void readBody(DataInputStream dis) throws IOException {
        Hashtable read = new Hashtable();
        int count = dis.readShort();
        for (int i = 0; i < count; ++i) {
            AbstractResource entry = ResourceCache.instance.loadFromStream(dis);
            if (entry == null) {
                throw new IOException(new StringBuffer("bad entry ").append(i).append(" in ").append(id).toString());
            }
            read.put(entry.id, entry);
        }
        entries = read;
    }

    public final Hashtable getEntries() {
        return entries;
    }

    public final AbstractResource getEntry(String key) {
        return (AbstractResource) entries.get(key);
    }

    @Override
    public final int getMagic() {
        return 1346454347;
    }

    @Override
    public final int getEndMagic() {
        return 1346719300;
    }

    @Override
    public final AbstractResource copyTo(AbstractResource target, boolean deep) {
        ResourceArchive archive = (ResourceArchive) target;
        if (archive == null) {
            archive = new ResourceArchive();
        }
        super.copyTo(archive, deep);
        archive.entries = entries;
        return archive;
    }
}
