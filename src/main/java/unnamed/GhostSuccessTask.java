/*
 * Deferred step that GhostCharacter.onOutgoing queues for route 3343. process reloads the ghost
 * from the packet body under the "spet" prefix, rebinds its Piece, and always returns true.
 */
package unnamed;

final class GhostSuccessTask implements Task {

   private final GhostCharacter ghost;
   private final Packet packet;


   GhostSuccessTask(GhostCharacter enimy, Packet pk) {
      this.ghost = enimy;
      this.packet = pk;
   }

   @Override
   public boolean process(int tick) {
      this.ghost.load(this.packet.body.input, "spet");
      this.ghost.initCharacter();
      return true;
   }

   @Override
   public void finish(int tick) {}

   @Override
   public String getTaskName() {
      return (new StringBuffer()).append("GhostSuccTask ").append(this.ghost.getName()).toString();
   }
}
