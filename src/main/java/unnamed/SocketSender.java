/*
 * Runs a thread, started by its constructor, that calls the session's sendNext and then sleeps 100
 * ms, until stop clears running. Any throwable closes the session and is logged, and the loop then
 * continues while running stays set.
 */
package unnamed;

/**
 * Socket分包发送。
 */
final class SocketSender implements Runnable {
    private final SocketSession parent;
    private boolean running;
    private Thread thread;

    public SocketSender(SocketSession owner) {
        this.parent = owner;
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        this.running = false;
        this.thread = null;
    }

    @Override
    public final void run() {
        while(this.running) {
            try {
                this.parent.sendNext();
                Thread.sleep(100L);
            } catch (Throwable e) {
                this.parent.close();
                Console.error("SocketSender.run", e);
            }
        }

    }
}
