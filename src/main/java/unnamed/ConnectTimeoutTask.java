package unnamed;

import java.util.TimerTask;

/**
 * Watchdog of one HTTP request: when it fires, the request has hung, so the session is closed
 * and its listener told that the connection was lost.
 */
final class ConnectTimeoutTask extends TimerTask {
    private final HttpSession session;

    ConnectTimeoutTask(HttpSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        session.close();
        session.handler.onError(null, "disconnect", session.name + " timeout");
    }
}
