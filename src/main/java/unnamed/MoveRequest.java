package unnamed;

/**
 * Walks the local player to a tile of the scene; started on its own thread by
 * RiskScene.requestMove, so the path search does not hold up the caller.
 */
final class MoveRequest implements Runnable {
    private final RiskScene scene;
    private final int tileX;
    private final int tileY;

    MoveRequest(RiskScene scene, int tileX, int tileY) {
        this.scene = scene;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    @Override
    public final void run() {
        try {
            Player.localPlayer.getCharacter().findPath(tileX, tileY);
        } catch (Exception e) {
            Console.error(new StringBuffer("MoveRequest ").append(scene).append(" ").append(tileX).append(",").append(tileY).toString(), e);
        }
    }
}
