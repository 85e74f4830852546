/*
 * Worker task that reloads a Player from the packet body under the "srle" prefix and then rebinds
 * its character. process always returns true, and finish does nothing.
 */
package unnamed;

final class PlayerSuccessTask implements Task {

   private final Player player;
   private final Packet packet;


   PlayerSuccessTask(Player enimy, Packet pk) {
      this.player = enimy;
      this.packet = pk;
   }

   @Override
   public boolean process(int tick) {
      this.player.load(this.packet.body.input, "srle");
      this.player.initCharacter();
      return true;
   }

   @Override
   public void finish(int tick) {}

   @Override
   public String getTaskName() {
      return (new StringBuffer()).append("PlayerSuccTask ").append(this.player.getName()).toString();
   }
}
