package unnamed;

final class ResourceBackgroundTask implements Runnable {
    private final ResourceCache cache;

    ResourceBackgroundTask(ResourceCache cache) {
        super();
        this.cache = cache;
    }

    @Override
    public final void run() {
        // The size is read again each pass, so resources added during the loop are still handled.
        for (int i = 0; i < ResourceCache.getPendingResources(cache).size(); i++) {
            AbstractResource weResource = null;
            try {
                // The pause spaces the copies out over time.
                Thread.sleep(60L);
                weResource = (AbstractResource)ResourceCache.getPendingResources(cache).elementAt(i);
                // The resource is read from its stream and copied into the placeholder that the
                // callers already hold.
                AbstractResource oldImage = cache.loadFromStream(ResourceCache.openResource(weResource.id));
                oldImage.copyTo(weResource, true);
                // As a resource read in place does, the filled placeholder tells its listener.
                weResource.onLoaded();
            }
            catch (Exception e) {
                Console.error((new StringBuffer()).append("getResourceBackground ").append(weResource).toString(), e);
            }
        }

        // Clears the queue and the thread field so a new loader thread can be started later.
        ResourceCache.getPendingResources(cache).removeAllElements();
        cache.loaderThread = null;
    }
}
