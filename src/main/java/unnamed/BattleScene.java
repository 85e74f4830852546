package unnamed;

import com.ea.engine.core.Colors;
import com.ea.engine.core.EventHandler;
import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class BattleScene
  implements EventHandler, ProductLabels, Task, MessageListener2, SceneNames
{
  public Vector eventList;
  public Vector pendingEvents;
  /**
   * Facing value of the pet being replaced during a pet call, or -1 when its slot was empty;
   * runPetCall hands it to the new pet.
   */
  int lastIndex;
  /**
   * Sub-mode byte read for escape (info 8) and pet-call (info 12) records; it selects the branch
   * taken in runEscapeAttack and in the pet-call handling.
   */
  byte mode;
  /**
   * Actor of the info record being replayed; null tells process that nothing is left to animate
   * for that record.
   */
  Entity currentFighter;
  /**
   * Fighters affected by the current info record, index-aligned with infoParams, damages and the
   * walk waypoints.
   */
  Entity[] targets;
  /**
   * Local side as nine entries indexed by slot 0–8; setupFighters never fills entry 8.
   */
  private Entity[] myFighters;
  public static BattleScene current;
  public static MessageChannel messageSender = MainMIDlet.gameMenu;
  /**
   * Command for the main character this round; updateAutoWidget treats a non-null value as main
   * already chosen and moves input to the pet. Cleared on round reset.
   */
  private Packet mainCommand;
  private Packet petCommand;
  /**
   * Which actor the player is choosing for: 0 the main character, 1 the pet in slot selfIndex + 4.
   */
  private int activeSide;
  private GameItem mainItem;
  private short mainSkillIndex;
  private ItemSlot mainSkill;
  private GameItem petItem;
  private short petSkillIndex;
  private ItemSlot petSkill;
  private Widget autoBattleWidget;
  private AnimatedSprite callAnim;
  private AnimatedSprite groupAnim;
  private boolean mirrored;
  private AnimatedSprite topAnim;
  private AnimatedSprite bottomAnim;
  private DataInputStream pendingStream;
  private int pendingCount;
  private int moveIndex;
  /**
   * Position in the current target's pathPoints list of the guard that runCommonAttack is
   * animating.
   */
  private int effectIndex;
  private Entity effectSource;
  private Entity effectTarget;
  int petId;
  /**
   * Pet brought in by an info 12 record, held until runPetCall places it in its slot.
   */
  GhostCharacter petFighter;
  /**
   * Slot of the current record's actor after mirroring; paintLayer also uses it to decide which
   * side is painted on top.
   */
  int infoTarget;
  /**
   * Per target of the current record: [0] is the target slot, [1] a flag passed with the floating
   * hp text, or the catch result for info 9.
   */
  int[][] infoParams;
  /**
   * Per-target hp change that is added to the target's hp, so values that lower hp are negative.
   */
  int[] damages;
  /**
   * Walk waypoints for the current actor as {x, y}; for info 0 one point beside each target and a
   * last one at the actor's starting point.
   */
  int[][] movePath;
  public static BitmapFont hhPattern;
  public static BitmapFont sjPattern;
  public static BitmapFont riPattern;
  /**
   * Step size given to every fighter's character; the constructor raises it to 72 on large screens
   * and it stays there for later scenes.
   */
  public static byte anchor = 48;
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public static int patternX = 0;
  public static int patternY = 0;
  public static int sjX = 0;
  public static int sjY = 0;
  private static AnimatedSprite handAnim;
  /**
   * Type byte of the info record being replayed; -1 when none has been read since cleanup. process
   * picks the run method from it.
   */
  public static byte infoType = -1;
  public static boolean autoBattle = false;
  private GameItem autoTarget;
  private final int defaultTimer;
  /**
   * Seconds left on the turn countdown drawn by sjPattern; -1 hides it and means no countdown is
   * running.
   */
  private int timer;
  public int roundNumber;
  private boolean isServer;
  private boolean resetPending;
  /**
   * Input phase; setState shows how each value prepares the cursor, and isIdle reports false for 2
   * and 3.
   */
  private int state;
  /**
   * Slot under the selection hand: 0–7 on the local side, 9–16 on the other.
   */
  private int cursor;
  /**
   * Slot of the local player's character; its pet is always looked up at selfIndex + 4. Stays 1 if
   * setupFighters finds no matching fighter.
   */
  private int selfIndex;
  /**
   * Successful catches by the local player this battle, added to petMap's size when
   * tryCatchMonster checks the pet limit.
   */
  private int catchCount;
  private boolean autoMode;
  private boolean reloadPending;
  private final int defaultRange;
  private Entity[] enemyFighters;
  /**
   * True from applyInfo until the record's animation finishes, so process reads the next record
   * only after the current one is done.
   */
  private boolean infoPending;
  /**
   * Makes runMagicGroup apply damage once per cast instead of on every frame.
   */
  boolean applied;
  private boolean redirecting;
  private boolean redirectDone;
  /**
   * Paint order for speech bubbles: row by row from the top, each row listing the two slots of the
   * other side and then the two local ones.
   */
  private int[] drawOrder;
  private int[] leftX;
  private int[] rightX;
  private int[] rowY;
  private int[] topAnimPos;
  private int[] bottomAnimPos;
  public static Image bjImage;
  public static Image okImage;
  private int rowSpacing;
  /**
   * Set when this client cannot act; setState then turns choosing states into 2, and the hud,
   * hand, timer and local hp bars are not drawn.
   */
  private boolean locked;
  /**
   * Packets waiting for process, oldest first; filled by queueCommands and taken one per frame in
   * state 2.
   */
  private Vector pendingCommands;
  /**
   * Maps a pet id to {hp, mp} recorded when it entered this battle for the local player; hasPet
   * tests its keys.
   */
  public Cache statsMap;
  
  /**
   * Maps a slot number to the {x, y} where a fighter in it stands. Slots up to 8 use the local
   * columns; higher slots use the far columns after subtracting 1, so slot 9 + i follows the same
   * rule as local slot i: column 1 from i = 4 on, row i % 4. Example: slot 14 gives (14 − 1) % 8 =
   * 5, so rightX[1], and row 13 % 4 = 1.
   */
  private int[] getSlotPos(int kind)
  {
    int[] range = kind <= 8 ? this.leftX : this.rightX;
    int x = kind <= 8 ? kind % 8 < 4 ? range[0] : range[1] : (kind - 1) % 8 < 4 ? range[0] : range[1];
    int y = kind <= 8 ? kind % 4 : (kind - 1) % 4;
    int[] pos = { x, this.rowY[y] };
    return pos;
  }
  
  /**
   * Returns the facing value of the fighter under the cursor, which is what commands carry; the
   * argument only picks the side. If that slot is empty the cursor first moves to the side's first
   * live fighter.
   */
  private byte getSlotKind(int slot)
  {
    byte slotKind;
    if (slot < 9)
    {
      if (this.myFighters[this.cursor] == null) {
        this.cursor = findAliveSlot(0);
      }
      slotKind = (byte)this.myFighters[this.cursor].facing;
    }
    else
    {
      if (this.enemyFighters[(this.cursor - 9)] == null) {
        this.cursor = findAliveSlot(9);
      }
      slotKind = (byte)this.enemyFighters[(this.cursor - 9)].facing;
    }
    return slotKind;
  }
  
  /**
   * Finds the first slot on a side whose fighter has hp above 0 and returns it as a slot number
   * (start + index), so start is expected to be 0 or 9.
   */
  private int findAliveSlot(int start)
  {
    int result = 0;
    
    Entity[] slots;
    if (start < 9) {
      slots = this.myFighters;
    } else {
      slots = this.enemyFighters;
    }
    int len = slots.length;
    for (int i = 0; i < len; i++) {
      // The last array entry (index 8) is never chosen.
      if ((i != slots.length - 1) && (slots[i] != null) && (slots[i].getHp() > 0))
      {
        result = start + i;
        break;
      }
    }
    // With no live fighter the result is 0, a local-side slot, even when start is 9.
    return result;
  }
  
  /**
   * Turns a slot number into its fighter: below 9 the local array, otherwise index slot − 9 of the
   * other; empty slots give null.
   */
  private Entity getFighter(int position)
  {
    Entity fighter;
    if (position < 9) {
      fighter = this.myFighters[position];
    } else {
      fighter = this.enemyFighters[(position - 9)];
    }
    return fighter;
  }
  
  /**
   * Opens the "baup" item panel. On the middle layout (neither large nor small) it only resets the
   * first page and flags page 3. Otherwise it refills the list from equipment caches 0, 1 and 3,
   * where cache 3 is used only in fly mode, skipping empty slots.
   */
  public static void initBattleUi()
  {
    Widget baup = MainMIDlet.openFrame("baup", new ValueNode());
    if (!MainMIDlet.isLargeScreen())
    {
      MainMIDlet.getInstance();
      if (!MainMIDlet.isSmallScreen())
      {
        ((ActionWidget)baup.findByName("pag0")).markClean();
        ActionWidget pag3Widget = (ActionWidget)baup.findByName("pag3");
        // Page 3 is enabled only while the equipment controller reports unset items.
        pag3Widget.setActive(EquipmentController.hasUnsetItems());
        
        BattleScreen.instance.pageIndex = 0;
        return;
      }
    }
    // List panel that receives the entries; its ancestors are invalidated before adding so the new
    // entries get laid out.
    LayoutPanel pali = (LayoutPanel)baup.findByName("pali");
    pali.invalidateAncestors();
    for (int n = 0; n < 4; n++) {
      // Cache index 2 is always skipped and cache 3 is read only in fly mode; arrangeSlots(2)
      // supplies the linked slot list walked below.
      if ((n != 2) && ((n != 3) || (Player.localPlayer.isFlyMode())))
      {
        ListNode sn = Player.localPlayer.getEquipCache(n).arrangeSlots(2).getFirst();
        while (sn != null)
        {
          ItemSlot slot = (ItemSlot)sn;
          if (!slot.isEmpty())
          {
            // Label is the item name, an x and the count, so a stack of 5 reads as the name
            // followed by x5.
            slot.setString("name", new StringBuffer().append(slot.getName2()).append("x").append(slot.getShort("num")).toString());
            
            slot.setInt2("grade", slot.getGradeLevel());
            
            // Records on the slot which cache index n it came from.
            slot.setInt2("packageID", n);
            
            pali.addItem(slot);
          }
          sn = sn.getNext();
        }
      }
    }
    MainMIDlet.getInstance();
    // Small screens lay out and mark only the first selectable entry; other layouts refresh the
    // whole screen.
    if (!MainMIDlet.isSmallScreen())
    {
      MainMIDlet.refreshScreen();
    }
    else
    {
      Widget w = pali.firstSelectable();
      if (w != null)
      {
        w.onLayout();
        w.markClean();
      }
    }
  }
  
  public static boolean isItemSet(GameItem item)
  {
    return item != null;
  }
  
  /**
   * Stores the chosen item for whichever actor activeSide names; commitItemAction reads it back.
   */
  public final void setItem(GameItem item)
  {
    if (this.activeSide == 0) {
      this.mainItem = item;
    } else {
      this.petItem = item;
    }
  }
  
  public static boolean isSkillSet(GameItem item)
  {
    return item != null;
  }
  
  /**
   * Remembers the chosen skill item and the cache index it came from for the active actor; state 6
   * sends both.
   */
  public final void setSkill(short index, ItemSlot skill)
  {
    if (this.activeSide == 0)
    {
      this.mainSkillIndex = index;
      this.mainSkill = skill;
      // The slot's num becomes 1; when a round ends process merges this slot back into equipment
      // cache mainSkillIndex unless an info 1 record cleared it first.
      this.mainSkill.setInt2("num", 1);
    }
    else
    {
      this.petSkillIndex = index;
      this.petSkill = skill;
      this.petSkill.setInt2("num", 1);
    }
  }
  
  public final GameItem getAutoTarget()
  {
    return this.autoTarget;
  }
  
  /**
   * Shows or hides the vbac widget of the current screen; setState(1) shows it and most confirm
   * paths hide it again.
   */
  public static void setBgmEnabled(boolean enable)
  {
    Widget vbacWidget = UiLoader.getCurrentScreen().findByName("vbac");
    if (vbacWidget != null) {
      vbacWidget.setVisible(enable);
    }
  }
  
  public static void reset() {}
  
  public final void setAutoMode(boolean autoMode)
  {
    this.autoMode = autoMode;
  }
  
  /**
   * Computes slot geometry from the static screenWidth and screenHeight, which must already be set
   * since both start at 0, and loads shared images and fonts into static fields.
   */
  public BattleScene(boolean isServer, short roundNumber)
  {
    this.defaultTimer = 40;
    
    this.timer = 40;
    this.roundNumber = 1;
    this.isServer = false;
    this.resetPending = false;
    this.state = 0;
    this.selfIndex = 1;
    this.catchCount = 0;
    
    this.reloadPending = false;
    this.defaultRange = 50;
    this.autoMode = false;
    this.locked = false;
    this.infoPending = false;
    this.applied = false;
    this.redirecting = false;
    this.redirectDone = false;
    this.drawOrder = new int[] { 9, 13, 4, 0, 10, 
      14, 5, 1, 11, 15, 6, 
      2, 12, 16, 7, 3 };
    if (MainMIDlet.isLargeScreen()) {
      anchor = 72;
    }
    this.isServer = isServer;
    this.reloadPending = false;
    // The round number passed in replaces the default of 1 set above.
    this.roundNumber = roundNumber;
    

    // The local side stands in the right third and the other side in the left third. Example with
    // width 240 and dx 50: p1right is 80, leftX becomes {210, 160} and rightX {30, 80}.
    int p1right = screenWidth / 3;
    int dx;
    if (MainMIDlet.isLargeScreen())
    {
      dx = 150;
    }
    else
    {
      MainMIDlet.getInstance();
      dx = 50;
    }
    this.leftX = new int[2];
    this.leftX[0] = (screenWidth - p1right + dx);
    this.leftX[1] = (screenWidth - p1right);
    
    this.rightX = new int[2];
    this.rightX[0] = (p1right - dx);
    this.rightX[1] = p1right;
    
    // Rows are a fifth of the usable height apart, starting at two fifths. Example on a normal
    // screen of height 320: (320 − 20) / 5 = 60, so rows at 120, 180, 240 and 300.
    this.rowY = new int[4];
    if (MainMIDlet.isLargeScreen())
    {
      this.rowY[0] = ((screenHeight - 80) / 5 * 2);
      this.rowY[1] = ((screenHeight - 80) / 5 * 3);
      this.rowY[2] = ((screenHeight - 80) / 5 * 4);
      this.rowY[3] = ((screenHeight - 80) / 5 * 5);
    }
    else
    {
      this.rowY[0] = ((screenHeight - 20) / 5 * 2);
      this.rowY[1] = ((screenHeight - 20) / 5 * 3);
      this.rowY[2] = ((screenHeight - 20) / 5 * 4);
      this.rowY[3] = ((screenHeight - 20) / 5 * 5);
    }
    // Group effects are centred between each side's two columns at the height of row 1; with the
    // numbers above x is 185 locally, 55 for the other side, and y is 180.
    this.topAnimPos = new int[2];
    this.topAnimPos[0] = (screenWidth - p1right + (dx >> 1));
    this.topAnimPos[1] = ((screenHeight - 20) / 5 * 3);
    
    this.bottomAnimPos = new int[2];
    this.bottomAnimPos[0] = (p1right - (dx >> 1));
    this.bottomAnimPos[1] = ((screenHeight - 20) / 5 * 3);
    
    // Row pitch; handleKeyCombo accepts taps up to one pitch above the first row.
    this.rowSpacing = ((screenHeight - 20) / 5);
    
    setBgmEnabled(false);
    

    this.pendingCommands = new Vector();
    

    this.statsMap = new Cache();
    

    this.catchCount = 0;
    
    this.eventList = new Vector();
    this.pendingEvents = new Vector();
    this.lastIndex = 0;
    // Shared resources load only while their static field is still null, so later scenes reuse
    // them.
    if (bjImage == null) {
      bjImage = ResourceCache.instance.getResourceDirect("ba_bj_s.cpng").getImage();
    }
    if (okImage == null) {
      okImage = ResourceCache.instance.getResourceDirect("ba_ok.cpng").getImage();
    }
    if (handAnim == null) {
      handAnim = (AnimatedSprite)ResourceCache.instance.getResourceDirect("hand.anmt");
    }
    // The round-number and timer fonts get their position and alignment only when first loaded;
    // later changes to patternX, patternY, sjX or sjY do not reach them.
    if (hhPattern == null)
    {
      hhPattern = (BitmapFont)ResourceCache.instance.getResourceDirect("ba_hh.patn");
      
      hhPattern.setPosition(patternX, patternY);
      
      hhPattern.setAlignment(3);
    }
    if (sjPattern == null)
    {
      sjPattern = (BitmapFont)ResourceCache.instance.getResourceDirect("ba_sj.patn");
      
      sjPattern.setPosition(sjX, sjY);
      
      sjPattern.setAlignment(3);
    }
    if (riPattern == null) {
      riPattern = (BitmapFont)ResourceCache.instance.getResourceDirect("ri_lel.patn");
    }
  }
  
  public final boolean isLocked()
  {
    return this.locked;
  }
  
  /**
   * Returns the index of the first entry that is neither null nor a Player, or -1 when there is
   * none.
   */
  private static int findFirstNonPet(Entity[] fighters)
  {
    int index = 0;
    while (index < fighters.length)
    {
      if ((fighters[index] != null) && (!(fighters[index] instanceof Player))) {
        break;
      }
      index++;
    }
    if (index >= fighters.length) {
      index = -1;
    }
    return index;
  }
  
  /**
   * Default action when the turn timer runs out: a plain attack on the first live enemy for the
   * active actor, then the vbac widget hides and, on large screens, the open baup, baus and plst
   * panels close.
   */
  final void finishTurn()
  {
    this.cursor = findAliveSlot(9);
    commitMainAction();
    setBgmEnabled(false);
    if (MainMIDlet.isLargeScreen())
    {
      Widget baupw = MainMIDlet.getWidget("baup");
      if (baupw != null) {
        baupw.detach();
      }
      Widget bausw = MainMIDlet.getWidget("baus");
      if (bausw != null) {
        bausw.detach();
      }
      Widget plstw = MainMIDlet.getWidget("plst");
      if (plstw != null) {
        plstw.detach();
      }
    }
  }
  
  /**
   * Repeats the stored item action BattleScreen.mainItem for the main character; with no stored
   * item it attacks the first live enemy instead.
   */
  private void useItemOnTarget()
  {
    boolean hasItem = isItemSet(BattleScreen.mainItem);
    if (!hasItem) {
      BattleScreen.mainItem = null;
    }
    if (BattleScreen.mainItem == null)
    {
      this.cursor = findAliveSlot(9);
      BattleScreen.mainTarget = this.cursor;
      commitMainAction();
    }
    else
    {
      // In auto battle with flags A and C set the target follows the item's useob: own picks the
      // player, frown and frien the first live local fighter, anything else the first live enemy.
      if ((autoBattle) && (Player.localPlayer.isFlagA()) && (Player.localPlayer.isFlagC()))
      {
        String useob = BattleScreen.mainItem.getString2("useob");
        if ("own".equals(useob)) {
          this.cursor = this.selfIndex;
        } else if ("frown".equals(useob)) {
          this.cursor = findAliveSlot(0);
        } else if ("frien".equals(useob)) {
          this.cursor = findAliveSlot(0);
        } else {
          this.cursor = findAliveSlot(9);
        }
      }
      else if (this.cursor <= 8)
      {
        // The manual path keeps the remembered cursor unless that slot has emptied.
        if (this.myFighters[this.cursor] == null) {
          if ("own".equals(BattleScreen.mainItem.getString2("useob"))) {
            this.cursor = this.selfIndex;
          } else {
            this.cursor = findAliveSlot(0);
          }
        }
      }
      else if (this.enemyFighters[(this.cursor - 9)] == null) {
        this.cursor = findAliveSlot(9);
      }
      // setItem stores into mainItem or petItem by activeSide, then the target is saved and the
      // use-item command sent.
      setItem(BattleScreen.mainItem);
      applyCursor();
      commitItemAction();
    }
  }
  
  /**
   * Places both sides on the board: the first eight entries of each array go into fresh nine-slot
   * arrays, are positioned by column (index below 4 or not) and row (index % 4), and lose any
   * script. Must run before painting or input, since most methods index these arrays.
   */
  public final void setupFighters(Entity[] myFighters, Entity[] enemyFighters, boolean mirrored)
  {
    this.myFighters = new Entity[9];
    for (int i = 0; i < 9; i++)
    {
      if ((i != 8) && (myFighters[i] != null)) {
        this.myFighters[i] = myFighters[i];
      } else {
        continue;
      }
      int x = i < 4 ? this.leftX[0] : this.leftX[1];
      // Local fighters use mode 4, the other side mode 8.
      this.myFighters[i].getCharacter().setStepSize(anchor, anchor);
      this.myFighters[i].getCharacter().setPosition(x, this.rowY[(i % 4)]);
      this.myFighters[i].getCharacter().setMode((byte)4);
      this.myFighters[i].getCharacter().setScript(null);
      // fighters stand on no board; attached to none they tick and paint
      this.myFighters[i].getCharacter().attachToMap(null);
      this.myFighters[i].posX = x;
      this.myFighters[i].posY = this.rowY[(i % 4)];
      // The slot whose id matches the local player and whose kind is brle becomes selfIndex.
      if ((this.myFighters[i].getId() == Player.localPlayer.getId()) && (this.myFighters[i].isKind("brle"))) {
        this.selfIndex = i;
      }
    }
    // If the player brought a pet, its entry hp and mp are stored under its id and its icon goes
    // on the left hud.
    if (this.myFighters[(this.selfIndex + 4)] != null)
    {
      int c = this.myFighters[(this.selfIndex + 4)].getId();
      this.statsMap.put(new Integer(c), new int[] { this.myFighters[(this.selfIndex + 4)].getHp(), this.myFighters[(this.selfIndex + 4)].getMp() });
      
      BattleScreen.instance.leftHp.setIcon(Player.localPlayer.getActivePet() == null ? null : Player.localPlayer.getActivePet().getIcon());
    }
    // With isServer set, the local Player and active pet objects take over the fighter data
    // through copyTo; each facing value is saved before and written back after the copy, so the
    // slot's position number is kept.
    if (isServer())
    {
      int selfIndex = this.myFighters[this.selfIndex].facing;
      Player.localPlayer.onEnter();
      Player.localPlayer.resetAnimState();
      this.myFighters[this.selfIndex].copyTo(Player.localPlayer);
      this.myFighters[this.selfIndex].facing = selfIndex;
      if (this.myFighters[(this.selfIndex + 4)] != null)
      {
        int petIndex = this.myFighters[(this.selfIndex + 4)].facing;
        Player.localPlayer.getActivePet().onEnter();
        Player.localPlayer.getActivePet().resetAnimState();
        this.myFighters[(this.selfIndex + 4)].copyTo(Player.localPlayer.getActivePet());
        this.myFighters[(this.selfIndex + 4)].facing = petIndex;
      }
    }
    // The other side is laid out last; mirrored is stored afterwards and affects only slot numbers
    // read from later packets.
    layoutSide(enemyFighters);
    this.mirrored = mirrored;
  }
  
  /**
   * Same placement for the other side with mode 8; each fighter also gets onEnter, and
   * resetAnimState only when isServer is set.
   */
  private void layoutSide(Entity[] fighters)
  {
    this.enemyFighters = new Entity[9];
    for (int i = 0; i < 9; i++)
    {
      if ((i == 8) || (fighters[i] == null)) {
        continue;
      }
      this.enemyFighters[i] = fighters[i];
      

      int x = i < 4 ? this.rightX[0] : this.rightX[1];
      this.enemyFighters[i].getCharacter().setStepSize(anchor, anchor);
      this.enemyFighters[i].getCharacter().setPosition(x, this.rowY[(i % 4)]);
      this.enemyFighters[i].getCharacter().setMode((byte)8);
      this.enemyFighters[i].getCharacter().setScript(null);
      this.enemyFighters[i].getCharacter().attachToMap(null);
      this.enemyFighters[i].posX = x;
      this.enemyFighters[i].posY = this.rowY[(i % 4)];
      this.enemyFighters[i].onEnter();
      if (isServer()) {
        this.enemyFighters[i].resetAnimState();
      }
    }
  }
  
  /**
   * Plays an info 13 record. Done once the actor shows the getSkillAnimId animation: it is then
   * put back on its slot position if its y differs (fallen monsters sit at y −10) and sent key 9.
   * Until then it returns false and process calls again next frame.
   */
  private boolean runFighterMove()
  {
    boolean bln = true;
    try
    {
      if (this.currentFighter.onAction(getSkillAnimId(this.currentFighter)))
      {
        int[] pos = getSlotPos(this.currentFighter.facing);
        if (this.currentFighter.getCharacter().getPixelY() != pos[1]) {
          if (this.currentFighter.facing < 9) {
            this.myFighters[this.currentFighter.facing].getCharacter().setPosition(pos[0], pos[1]);
          } else {
            this.enemyFighters[(this.currentFighter.facing - 9)].getCharacter().setPosition(pos[0], pos[1]);
          }
        }
        this.currentFighter.onKey(9);
      }
      else
      {
        bln = false;
      }
    }
    catch (Exception e)
    {
      Console.error("csfhrun:", e);
    }
    return bln;
  }
  
  /**
   * Waypoints count as reached only when both coordinates match exactly.
   */
  private static boolean isAt(Entity fighter, int x, int y)
  {
    return (fighter.getCharacterX() == x) && (fighter.getCharacterY() == y);
  }
  
  /**
   * Plays an info 8 record. In mode 0 the actor walks 40 px away from the other side and back,
   * ending with key 0; in any other mode it makes one 80 px move away and, on arrival, is removed
   * from its slot. Returns false while still walking.
   */
  private boolean runEscapeAttack()
  {
    boolean retVal = true;
    try
    {
      if (this.mode == 0)
      {
        if (this.moveIndex >= this.movePath.length) {
          return retVal;
        }
        if (isAt(this.currentFighter, this.movePath[this.moveIndex][0], this.movePath[this.moveIndex][1]))
        {
          // On reaching a waypoint the index advances; after the last one the actor stands with
          // key 0, otherwise it walks (key 1) toward the next.
          this.moveIndex += 1;
          if (this.moveIndex >= this.movePath.length)
          {
            this.currentFighter.onKey(0);
            return retVal;
          }
          this.currentFighter.onKey(1);
          this.currentFighter.setCharacterPos(this.movePath[this.moveIndex][0], this.movePath[this.moveIndex][1]);
        }
      }
      else if (isAt(this.currentFighter, this.movePath[0][0], this.movePath[0][1]))
      {
        // The fighter leaves the battle: its slot is cleared and currentFighter nulled.
        if (this.infoTarget < 9) {
          this.myFighters[this.infoTarget] = null;
        } else {
          this.enemyFighters[(this.infoTarget - 9)] = null;
        }
        this.currentFighter = null;
        return retVal;
      }
      retVal = false;
    }
    catch (Exception e)
    {
      Console.error("escAtt:", e);
    }
    return retVal;
  }
  
  /**
   * Plays an info 9 record on the target: key 2 starts its catch state while the ba_catch overlay
   * set in applyInfo runs. When that overlay ends, result 0 returns the target to key 0 and drops
   * the overlay; any other result removes the target from the other side's slots.
   */
  private boolean runCatch()
  {
    boolean bln = true;
    try
    {
      if (this.targets[0].onAction(2))
      {
        if (this.targets[0].talkAnim.isEnd())
        {
          this.targets[0].setAnimPlaying(false);
          if (this.infoParams[0][1] == 0)
          {
            this.targets[0].onKey(0);
            this.targets[0].talkAnim = null;
            return bln;
          }
          this.enemyFighters[(this.infoParams[0][0] - 9)] = null;
          return bln;
        }
      }
      else {
        this.targets[0].onKey(2);
      }
      bln = false;
    }
    catch (Exception e)
    {
      Console.logError(new StringBuffer().append("catchPet:").append(e.toString()).toString());
    }
    return bln;
  }
  
  /**
   * Animation id this class plays when a fighter's hp reaches 0 and for info 13 records: 8 for
   * Player, 7 for every other entity.
   */
  private static int getSkillAnimId(Entity fighter)
  {
    return fighter instanceof Player ? 8 : 7;
  }
  
  /**
   * Speech and say bubbles are drawn after all bodies and bars, in drawOrder, so no fighter covers
   * them.
   */
  private void paintFighters(Graphics g)
  {
    if ((this.myFighters != null) && (this.enemyFighters != null)) {
      for (int i = 0; i < this.drawOrder.length; i++)
      {
        Entity cs = getFighter(this.drawOrder[i]);
        if (cs != null)
        {
          cs.drawSpeech(g);
          
          cs.drawSayBubble(g);
        }
      }
    }
  }
  
  /**
   * Plays an info 0 record, one frame per call. The attacker walks waypoint by waypoint; at each
   * target it plays key 4, resolves guards, defence, counters and hit reactions, and when its
   * attack sprite ends applies that target's damage and walks on. At the last waypoint, its start,
   * it stands, or falls if a counter took its hp to 0, and only then returns true. Example with
   * two targets: movePath has three points and moveIndex runs 0, 1, 2.
   */
  private boolean runCommonAttack()
  {
    boolean retVal = true;
    try
    {
      // A moveIndex already past the path returns true at once.
      if (this.moveIndex < this.movePath.length) {
        if (isAt(this.currentFighter, this.movePath[this.moveIndex][0], this.movePath[this.moveIndex][1]))
        {
          // The last waypoint is the way home, so arriving there ends the record.
          if (this.moveIndex >= this.movePath.length - 1)
          {
            this.currentFighter.onKey(0);
            if (this.currentFighter.getHp() <= 0)
            {
              if (this.currentFighter.isKind("mnst"))
              {
                // Dead monsters move near the top edge of their own side before the death
                // animation: facing above 9 puts x at half the sprite width, anything else at
                // screenWidth minus that; y is −10.
                int tx = this.currentFighter.facing > 9 ? this.currentFighter.getCharacterSprite().getWidth() / 2 : screenWidth - this.currentFighter.getCharacterSprite().getWidth() / 2;
                

                this.currentFighter.setCharacterPos(tx, -10);
              }
              this.currentFighter.onKey(getSkillAnimId(this.currentFighter));
            }
            return retVal;
          }
          // While onAction(4) is false the attacker is sent key 4 instead, and the hit waits for a
          // later frame.
          if (this.currentFighter.onAction(4))
          {
            // Targets line up with waypoints, so moveIndex also selects the target.
            Entity target = this.targets[this.moveIndex];
            if (target.pathPoints != null)
            {
              // a guard steps in front of the target before the hit lands
              if (!this.redirecting)
              {
                // First frame of a guard: the guard listed in pathPoints is moved onto the
                // target's position and its entry set to −1.
                this.effectSource = target;
                this.effectTarget = getFighter(target.pathPoints[this.effectIndex]);
                this.effectTarget.setCharacterPos(target.posX, target.posY);
                target.pathPoints[this.effectIndex] = -1;
                this.redirecting = true;
              }
              // Once on the target's spot the guard plays state 3 until its sprite ends, then
              // walks back to its own posX, posY.
              if ((this.redirecting) && (this.effectSource == target) && (isAt(this.effectTarget, target.posX, target.posY))) {
                if (this.effectTarget.onAction(3))
                {
                  if (this.effectTarget.getCharacterSprite().isEnd())
                  {
                    this.effectTarget.setCharacterPos(this.effectTarget.posX, this.effectTarget.posY);
                    
                    this.redirectDone = true;
                  }
                }
                else {
                  this.effectTarget.onKey(3);
                }
              }
              // Back home, the guard stands or falls by its hp, already changed when the info 10
              // record was read, and the next listed guard is taken; after the last one pathPoints
              // is cleared, effectIndex reset, and the normal hit follows on a later frame.
              if ((this.redirectDone) && (isAt(this.effectTarget, this.effectTarget.posX, this.effectTarget.posY)))
              {
                if (this.effectTarget.getHp() <= 0) {
                  this.effectTarget.onKey(getSkillAnimId(this.effectTarget));
                } else {
                  this.effectTarget.onKey(0);
                }
                this.redirecting = false;
                this.redirectDone = false;
                this.effectTarget = null;
                this.effectSource = null;
                if (this.effectIndex >= target.pathPoints.length - 1)
                {
                  target.pathPoints = null;
                  this.effectIndex = 0;
                }
                else
                {
                  this.effectIndex += 1;
                }
                // While guards run the attacker stays at the waypoint.
                return false;
              }
              return false;
            }
            // A defending target (defendState 1) plays state 3 unless dead and moves to 2, so this
            // runs once per hit.
            if (target.defendState == 1)
            {
              if (target.getHp() > 0) {
                target.onKey(3);
              }
              target.defendState = 2;
            }
            // Counter type 1: the target plays key 4, the attacker's hp changes by counterValue at
            // once with floating text, and type 2 marks it done.
            if (target.counterType == 1)
            {
              target.onKey(4);
              
              this.currentFighter.queueActions(new String[] { "hp", 
                new StringBuffer().append(target.counterValue).toString(), "-1" });
              
              this.currentFighter.setAnimPlaying(true);
              
              int hp = this.currentFighter.getHp() + target.counterValue;
              this.currentFighter.setInt2("hp", hp);
              target.counterType = 2;
            }
            else if (target.hitState == 0)
            {
              // A target with no counter plays the hit reaction, key 2; hitState 1 records that
              // the reaction must be undone after the hit.
              if (target.counterType == 0) {
                target.onKey(2);
              }
              target.hitState = 1;
            }
            // Damage lands when the attacker's attack sprite finishes.
            if (this.currentFighter.getCharacterSprite().isEnd())
            {
              // Example: hp 120 with a damage entry of −35 becomes 85.
              target.setInt2("hp", target.getHp() + this.damages[this.moveIndex]);
              // Defence is undone with key 0 and defendState returns to 1, so a defending target
              // still defends on its next hit.
              if (target.defendState == 2)
              {
                if (target.getHp() > 0) {
                  target.onKey(0);
                }
                target.defendState = 1;
              }
              if (target.hitState == 1)
              {
                target.onKey(0);
                target.hitState = -1;
              }
              // Queues the floating hp text with the damage and the per-target flag from
              // infoParams.
              target.queueActions(new String[] { "hp", 
                new StringBuffer().append(this.damages[this.moveIndex]).toString(), 
                new StringBuffer().append(this.infoParams[this.moveIndex][1]).toString() });
              
              target.setAnimPlaying(true);
              if (target.getHp() <= 0)
              {
                if (target.isKind("mnst"))
                {
                  int tx = target.facing > 9 ? target.getCharacterSprite().getWidth() / 2 : screenWidth - target.getCharacterSprite().getWidth() / 2;
                  

                  target.setCharacterPos(tx, -10);
                }
                target.onKey(getSkillAnimId(target));
              }
              // The attacker walks on (key 1) toward the next target or home.
              this.moveIndex += 1;
              
              this.currentFighter.onKey(1);
              this.currentFighter.setCharacterPos(this.movePath[this.moveIndex][0], this.movePath[this.moveIndex][1]);
            }
          }
          else
          {
            // Starts the attack state; the hit resolves once onAction(4) reports it.
            this.currentFighter.onKey(4);
          }
        }
        // Any path that has not finished reports false so process keeps calling.
        retVal = false;
      }
    }
    catch (Exception e)
    {
      Console.error("commonAtt:", e);
    }
    return retVal;
  }
  
  public static void init() {}
  
  /**
   * Copies the cursor into BattleScreen.mainTarget or, for the pet side and only while the pet is
   * alive, into petTarget; restoreState reuses these next round.
   */
  private void applyCursor()
  {
    if (this.activeSide == 0) {
      BattleScreen.mainTarget = this.cursor;
    } else if (hasPetAlive()) {
      BattleScreen.petTarget = this.cursor;
    }
  }
  
  /**
   * Tries to send a catch command against the enemy under the cursor and returns true only when it
   * did. Checks run in order: main character mp below 10, empty or dead target, target not of kind
   * mnst, its cbz byte is 0, its cgrad above the player's grade, or owned pets plus catches this
   * battle reaching peba. On a failure manual play shows a message, while auto battle falls back
   * to the stored item (flags A and C set) or to a plain attack.
   */
  private boolean tryCatchMonster()
  {
    boolean flag = false;
    
    // The cursor is replaced by the target's facing value before it is stored and used as an
    // index.
    this.cursor = getSlotKind(this.cursor);
    applyCursor();
    Entity target = this.enemyFighters[(this.cursor - 9)];
    if (this.myFighters[this.selfIndex].getMp() < 10) {
      if (autoBattle)
      {
        if ((Player.localPlayer.isFlagA()) && (Player.localPlayer.isFlagC())) {
          useItemOnTarget();
        } else {
          commitMainAction();
        }
      }
      else {
        MainMIDlet.showInfoNoIcon("Ma ph\u00e1p nh\u00e2n v\u1eadt kh\u00f4ng \u0111\u1ee7 ");
      }
    } else if ((target == null) || (target.getHp() <= 0)) {
      if (autoBattle)
      {
        if ((Player.localPlayer.isFlagA()) && (Player.localPlayer.isFlagC())) {
          useItemOnTarget();
        } else {
          commitMainAction();
        }
      }
      else {
        MainMIDlet.showInfoNoIcon("Qu\u00e1i v\u1eadt tr\u1ed1ng v\u00e0 \u00edt m\u00e1u");
      }
    } else if (!target.getSelf().isKind("mnst")) {
      if (autoBattle)
      {
        if ((Player.localPlayer.isFlagA()) && (Player.localPlayer.isFlagC())) {
          useItemOnTarget();
        } else {
          commitMainAction();
        }
      }
      else {
        MainMIDlet.showInfoNoIcon("Kh\u00f4ng ph\u1ea3i qu\u00e1i v\u1eadt");
      }
    } else if (target.getSelf().getByte("cbz") == 0) {
      if (autoBattle)
      {
        if ((Player.localPlayer.isFlagA()) && (Player.localPlayer.isFlagC())) {
          useItemOnTarget();
        } else {
          commitMainAction();
        }
      }
      else {
        MainMIDlet.showInfoNoIcon("Kh\u00f4ng th\u1ec3 b\u1ecb b\u1eaft");
      }
    } else if (target.getSelf().getShort("cgrad") > Player.localPlayer.getInt2("grade")) {
      if (autoBattle)
      {
        if ((Player.localPlayer.isFlagA()) && (Player.localPlayer.isFlagC())) {
          useItemOnTarget();
        } else {
          commitMainAction();
        }
      }
      else {
        MainMIDlet.showInfoNoIcon("C\u1ea5p qu\u00e1i cao h\u01a1n c\u1ea5p b\u1ea3n th\u00e2n");
      }
    } else if (Player.localPlayer.petMap.size() + this.catchCount >= Player.localPlayer.getInt2("peba")) {
      if (autoBattle)
      {
        if ((Player.localPlayer.isFlagA()) && (Player.localPlayer.isFlagC())) {
          useItemOnTarget();
        } else {
          commitMainAction();
        }
      }
      else {
        MainMIDlet.showInfoNoIcon("B\u1ea3ng th\u00fa kh\u00f4ng \u0111\u1ee7 ");
      }
    } else {
      // Only activeSide 0 builds and sends a catch command.
      byte slotKind = getSlotKind(this.cursor);
      switch (this.activeSide)
      {
      case 0: 
        BattleScreen.mainAction = 5;
        
        // catchFlag marks the player's fighter as catching this round.
        this.myFighters[this.selfIndex].catchFlag = 1;
        
        // Message 9/5 carries the target's facing; it is sent the same way as in commitMainAction.
        this.mainCommand = messageSender.newMessage((byte)9, (byte)5).writeByte(slotKind).setValid(false);
        if (hasPetAlive()) {
          if (!isServer()) {
            this.mainCommand.enqueue();
          }
          setState(8);
          updateAutoWidget();
        }
        else
        {
          if (!isServer()) {
            this.mainCommand.enqueue();
          }
          setState(2);
          this.timer = -1;
        }
        break;
      }
      flag = true;
    }
    return flag;
  }
  
  /**
   * Sends a plain attack on the cursor's fighter for the active actor. Commands in this class
   * follow the same steps: build the message with setValid(false), enqueue it unless isServer is
   * set, then go to state 8 and hand input to the pet when one is alive, or else go to state 2
   * with the timer stopped at −1.
   */
  private void commitMainAction()
  {
    applyCursor();
    byte slotKind = getSlotKind(this.cursor);
    switch (this.activeSide)
    {
    case 0: 
      BattleScreen.mainAction = 2;
      // Message 9/2: byte 0 for the main character, then the target's facing.
      this.mainCommand = messageSender.newMessage((byte)9, (byte)2).writeByte(0).writeByte(slotKind).setValid(false);
      // With a live pet the turn is not over: updateAutoWidget switches the menu to the pet
      // because mainCommand is now set.
      if (hasPetAlive()) {
        if (!isServer()) {
          this.mainCommand.enqueue();
        }
        setState(8);
        updateAutoWidget();
      }
      else
      {
        if (!isServer()) {
          this.mainCommand.enqueue();
        }
        this.timer = -1;
        setState(2);
      }
      break;
    case 1: 
      BattleScreen.petAction = 2;
      // Pet version: byte 1, and the turn always ends here.
      this.petCommand = MainMIDlet.gameMenu.newMessage((byte)9, (byte)2).writeByte(1).writeByte(slotKind).setValid(false);
      if (!isServer()) {
        this.petCommand.enqueue();
      }
      this.timer = -1;
      setState(2);
      break;
    }
  }
  
  /**
   * Sends a use-item command for the active actor with the item from setItem and also stores it in
   * BattleScreen for replay. Message 9/3 holds the side byte, the item id and the target's facing
   * as a short.
   */
  private void commitItemAction()
  {
    byte slotKind = getSlotKind(this.cursor);
    switch (this.activeSide)
    {
    case 0: 
      BattleScreen.mainItem = this.mainItem;
      BattleScreen.mainAction = 3;
      this.mainCommand = messageSender.newMessage((byte)9, (byte)3).writeByte(0).writeInt(this.mainItem.getId()).writeShort((short)slotKind).setValid(false);
      if (hasPetAlive()) {
        if (!isServer()) {
          this.mainCommand.enqueue();
        }
        setState(8);
        updateAutoWidget();
      }
      else
      {
        if (!isServer()) {
          this.mainCommand.enqueue();
        }
        setState(2);
        this.timer = -1;
      }
      break;
    case 1: 
      BattleScreen.petItem = this.petItem;
      BattleScreen.petAction = 3;
      this.petCommand = messageSender.newMessage((byte)9, (byte)3).writeByte(1).writeInt(this.petItem.getId()).writeShort((short)slotKind).setValid(false);
      if (!isServer()) {
        this.petCommand.enqueue();
      }
      setState(2);
      this.timer = -1;
      break;
    }
  }
  
  /**
   * Reads one info record from the round's stream and prepares what its run method will play. Each
   * handled type begins with the actor's slot as a short after the type byte; later fields depend
   * on the type. With mirrored set slot numbers flip across sides, e.g. 2 becomes 11 and 12
   * becomes 3. Afterwards a dead actor is dropped so nothing plays for it, except in type 13, and
   * types 0 and 8 start the actor walking to its first waypoint.
   */
  private void applyInfo(DataInputStream in)
  {
    int keepFighter = 0;
    String ss = "";
    int target = 0;
    try
    {
      // Blocks process from reading the next record until this one has finished playing.
      this.infoPending = true;
      this.infoTarget = 0;
      
      infoType = in.readByte();
      switch (infoType)
      {
      // Type 0, common attack: count, then per target its slot, text flag, damage, counter type
      // and counter value, then the actor's speech text.
      case 0: 
      {
        this.infoTarget = (target = in.readShort());
        short count = in.readShort();
        // Fresh arrays for each record; the counter pairs are copied onto the targets below.
        this.infoParams = new int[count][2];
        this.damages = new int[count];
        int[][] counters = new int[count][2];
        for (int i = 0; i < count; i++)
        {
          this.infoParams[i][0] = in.readShort();
          
          this.infoParams[i][1] = in.readByte();
          
          this.damages[i] = in.readInt();
          
          counters[i][0] = in.readByte();
          
          counters[i][1] = in.readInt();
        }
        ss = in.readUTF();
        // Mirroring happens after the whole record is read, so the stream stays in step.
        if (this.mirrored)
        {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
          for (int i = 0; i < this.infoParams.length; i++) {
            this.infoParams[i][0] = (this.infoParams[i][0] >= 9 ? this.infoParams[i][0] - 9 : this.infoParams[i][0] + 9);
          }
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null)
        {
          // count + 1 waypoints: one beside each target, then the actor's current position to
          // return to.
          this.movePath = new int[count + 1][2];
          for (int i = 0; i < count; i++)
          {
            int[] pos = getSlotPos(this.infoParams[i][0]);
            
            // The waypoint sits 40 px on the attacking side of the target: local targets get x −
            // 40, others x + 40. Example: a local target at x 160 gives a waypoint at 120.
            this.movePath[i][0] = (this.infoParams[i][0] < 9 ? pos[0] - 40 : pos[0] + 40);
            this.movePath[i][1] = pos[1];
          }
          this.movePath[count][0] = this.currentFighter.getCharacterX();
          this.movePath[count][1] = this.currentFighter.getCharacterY();
          this.targets = new Entity[count];
          for (int i = 0; i < count; i++)
          {
            this.targets[i] = getFighter(this.infoParams[i][0]);
            if (this.targets[i] == null)
            {
              Console.logError(new StringBuffer().append("Nh\u1eadn \u0111\u01b0\u1ee3c thao t\u00e1c \u0111\u1ed3ng b\u1ed9 dInfo COMMON_ATTK fatt:").append(this.targets[i]).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).append(",").append(this.infoParams[i][0]).append(",").append(ss).toString());
            }
            else
            {
              // Only a target that is not defending gets a hit reaction armed.
              if (this.targets[i].defendState == 0) {
                this.targets[i].hitState = 0;
              }
              this.targets[i].counterType = counters[i][0];
              this.targets[i].counterValue = counters[i][1];
            }
          }
          this.currentFighter.showSpeech(ss);
        }
        else
        {
          Console.logError(new StringBuffer().append("Nh\u1eadn \u0111\u01b0\u1ee3c thao t\u00e1c \u0111\u1ed3ng b\u1ed9 dInfo COMMON_ATTK att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        }
        break;
      }
      // Type 8, escape: a mode byte; mode 0 walks 40 px out and back, any other mode makes one 80
      // px move.
      case 8: 
      {
        this.infoTarget = (target = in.readShort());
        this.mode = in.readByte();
        if (this.mirrored) {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null)
        {
          // The direction is away from the other side: +40 for a local actor, −40 otherwise.
          if (this.mode == 0)
          {
            this.movePath = new int[2][2];
            
            int dx = this.currentFighter.getCharacterX();
            
            this.movePath[0][0] = (dx + (this.infoTarget < 9 ? 40 : -40));
            this.movePath[0][1] = this.currentFighter.getCharacterY();
            
            this.movePath[1][0] = dx;
            this.movePath[1][1] = this.currentFighter.getCharacterY();
          }
          else
          {
            this.movePath = new int[1][2];
            
            int dx = this.currentFighter.getCharacterX();
            this.movePath[0][0] = (dx + (this.infoTarget < 9 ? 40 : -40) * 2);
            this.movePath[0][1] = this.currentFighter.getCharacterY();
          }
        }
        else {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo TP att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        }
        break;
      }
      // Type 9, catch: target slot and a result byte; result 1 for the local player's catch also
      // raises catchCount.
      case 9: 
      {
        this.infoTarget = (target = in.readShort());
        this.infoParams = new int[1][2];
        this.infoParams[0][0] = in.readShort();
        this.infoParams[0][1] = in.readByte();
        if (this.mirrored)
        {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
          this.infoParams[0][0] = (this.infoParams[0][0] >= 9 ? this.infoParams[0][0] - 9 : this.infoParams[0][0] + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null)
        {
          this.targets = new Entity[1];
          this.targets[0] = getFighter(this.infoParams[0][0]);
          if (this.targets[0] == null)
          {
            Console.logError(new StringBuffer().append("\u6355\u83b7dInfo BZ fatt:").append(this.targets[0]).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).append(",").append(this.infoParams[0][0]).toString());
          }
          else
          {
            // The catch overlay goes on the target and runCatch waits for it to end.
            this.targets[0].setTalkAnim("ba_catch.anmt");
            this.targets[0].setAnimPlaying(true);
            if ((this.infoTarget == this.selfIndex) && (this.infoParams[0][1] == 1)) {
              this.catchCount += 1;
            }
          }
        }
        else
        {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo BZ att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        }
        break;
      }
      // Type 12, pet call: a mode byte; with mode 1 a new pet replaces the one at actor slot + 4,
      // and when isServer is not set its data follows in the stream.
      case 12: 
      {
        this.infoTarget = (target = in.readShort());
        
        this.mode = in.readByte();
        if (this.mirrored) {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
        }
        this.infoParams = new int[1][1];
        // The raw, unmirrored actor slot is kept; runPetCall and paintLayer add 4 and flip it
        // themselves, matching petSlot here. Example mirrored: raw 2 gives 6 then 15, and
        // infoTarget 11 + 4 is also 15.
        this.infoParams[0][0] = target;
        int petSlot = this.infoTarget + 4;
        if (this.mode == 1)
        {
          if (!isServer()) {
            this.petFighter = new GhostCharacter(in, "bpet");
          }
          // The old pet's id and facing are taken before its slot is cleared; the new pet gets
          // that facing in runPetCall, or a slot-based value when there was none.
          int oldPet = -1;
          if (petSlot < 9)
          {
            if (this.myFighters[petSlot] != null)
            {
              oldPet = this.myFighters[petSlot].getId();
              this.lastIndex = this.myFighters[petSlot].facing;
              this.myFighters[petSlot] = null;
            }
            else
            {
              this.lastIndex = -1;
            }
            // For the local player the active pet switches from the old id to petId, the id sent
            // by callPet.
            if (this.infoTarget == this.selfIndex)
            {
              Player.localPlayer.switchPet(oldPet, this.petId);
              Player.localPlayer.getActivePet().getCharacter().setMode((byte)4);
            }
            // With isServer set no pet data is read; the local active pet object is used instead.
            if (isServer())
            {
              Player.localPlayer.getActivePet().onEnter();
              Player.localPlayer.getActivePet().resetAnimState();
              this.petFighter = Player.localPlayer.getActivePet();
            }
            if (this.petFighter != null)
            {
              // The local player's new pet has its hp and mp stored, so hasPet finds it.
              if (this.infoTarget == this.selfIndex) {
                this.statsMap.put(new Integer(this.petId), new int[] { this.petFighter.getHp(), this.petFighter.getMp() });
              }
              this.petFighter.getCharacter().setMode((byte)4);
            }
            else
            {
              Console.logError(new StringBuffer().append("\u6355\u83b7dInfo ZH petCall1:").append(this.petFighter).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
            }
          }
          else
          {
            // Other side: its old pet is removed the same way and the new one gets mode 8.
            if (this.enemyFighters[(petSlot - 9)] != null)
            {
              this.lastIndex = this.enemyFighters[(petSlot - 9)].facing;
              this.enemyFighters[(petSlot - 9)] = null;
            }
            else
            {
              this.lastIndex = -1;
            }
            if (this.petFighter != null) {
              this.petFighter.getCharacter().setMode((byte)8);
            } else {
              Console.logError(new StringBuffer().append("\u6355\u83b7dInfo ZH petCall2:").append(this.petFighter).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
            }
          }
          if (this.petFighter != null) {
            this.petFighter.getCharacter().setScript(null);
            this.petFighter.getCharacter().attachToMap(null);
          }
          // Both huds show the current active pet's icon, or none.
          BattleScreen.instance.leftHp.setIcon(Player.localPlayer.getActivePet() == null ? null : Player.localPlayer.getActivePet().getIcon());
          
          ActivityScreen.instance.hanmtList.setIcon(Player.localPlayer.getActivePet() == null ? null : Player.localPlayer.getActivePet().getIcon());
          // A pet item chosen earlier is dropped and the pet's stored action becomes an attack on
          // the first live enemy.
          if (BattleScreen.petItem != null)
          {
            BattleScreen.petAction = 2;
            BattleScreen.petTarget = findAliveSlot(9);
            BattleScreen.petItem = null;
          }
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null) {
          this.currentFighter.onKey(5);
        } else {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo ZH att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        }
        // Call animation drawn at the pet slot; runPetCall finishes the record when it ends.
        this.callAnim = ((AnimatedSprite)ResourceCache.instance.getResourceDirect("ba_call.anmt").copyTo(null, false));
        break;
      }
      // Type 16: text shown in a bubble over the actor; nothing plays afterwards.
      case 16: 
      {
        this.infoTarget = (target = in.readShort());
        String content = in.readUTF();
        if (this.mirrored) {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null) {
          this.currentFighter.showSayBubble(content);
        } else {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo NPC_TALK att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        }
        break;
      }
      // Type 1, item use: target slot only. Both stored skills are cleared so the round-end merge
      // in process does not put them back into the caches.
      case 1: 
      {
        this.infoTarget = (target = in.readShort());
        
        this.infoParams = new int[1][2];
        this.infoParams[0][0] = in.readShort();
        this.infoParams[0][1] = 0;
        if (this.mirrored)
        {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
          
          this.infoParams[0][0] = (this.infoParams[0][0] >= 9 ? this.infoParams[0][0] - 9 : this.infoParams[0][0] + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter == null) {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo PROP_USE att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        }
        this.mainSkill = null;
        this.petSkill = null;
        break;
      }
      // Type 2, stat effects: count pairs of attribute name and value, each also queued as
      // floating text with flag −1.
      case 2: 
      {
        this.infoTarget = (target = in.readShort());
        if (this.mirrored) {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null)
        {
          short count = in.readShort();
          String[] params = new String[count * 3];
          for (int k = 0; k < count; k++)
          {
            String att = in.readUTF();
            int value = in.readInt();
            params[(k * 3)] = att;
            params[(k * 3 + 1)] = new StringBuffer().append(value).toString();
            params[(k * 3 + 2)] = "-1";
            int hp;
            if ("hp".equals(att))
            {
              // hp is clamped: negative hp counts as 0 and the result is capped at maxHp. Example:
              // hp −5, value 30, maxHp 100 gives 30; hp 90 with value 30 gives 100.
              hp = this.currentFighter.getHp() < 0 ? 0 : 
                this.currentFighter.getHp();
              hp = hp + value < this.currentFighter.getMaxHp() ? hp + value : 
                this.currentFighter.getMaxHp();
              this.currentFighter.setInt2("hp", hp);
            }
            else if (("mp".equals(att)) && 
              (this.currentFighter.getMp() + value < this.currentFighter.getMaxMp()))
            {
              // mp changes only when the result stays below maxMp; otherwise it is left as is.
              this.currentFighter.setInt2("mp", value + this.currentFighter.getMp());
            }
          }
          this.currentFighter.queueActions(params);
        }
        else
        {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo EFFECT_GETHP att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        }
        break;
      }
      // Type 15: overlay names to remove from the actor; eff_yin also clears the sprite's tint.
      case 15: 
      {
        this.infoTarget = (target = in.readShort());
        if (this.mirrored) {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null)
        {
          short count = in.readShort();
          for (int k = 0; k < count; k++)
          {
            String sm = in.readUTF();
            if ("eff_yin".equals(sm)) {
              this.currentFighter.getCharacterSprite().clearTint();
            }
            this.currentFighter.removeOverlay(sm);
          }
        }
        else
        {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo EFFECT_ANMI_DIS att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        }
        break;
      }
      // Type 14: overlay names to add, each loaded as name + .anmt; eff_yin also sets the sprite's
      // speed to 120.
      case 14: 
      {
        this.infoTarget = (target = in.readShort());
        if (this.mirrored) {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null)
        {
          short count = in.readShort();
          for (int k = 0; k < count; k++)
          {
            String sm = in.readUTF();
            if ("eff_yin".equals(sm)) {
              this.currentFighter.getCharacterSprite().setSpeedAll(120, true);
            }
            AnimatedSprite animatedSprite = (AnimatedSprite)ResourceCache.instance.getResourceDirect(new StringBuffer().append(sm).append(".anmt").toString());
            
            this.currentFighter.putOverlay(sm, (AnimatedSprite)animatedSprite.copyTo(
              null, false));
          }
        }
        else
        {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo EFFECT_ANMI_SHOW att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        }
        break;
      }
      // Type 6, group magic: speech, an animation name, then per target slot, flag and damage;
      // runMagicGroup applies the damage.
      case 6: 
      {
        this.infoTarget = (target = in.readShort());
        if (this.mirrored) {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null)
        {
          ss = in.readUTF();
          String sode = in.readUTF();
          short count = in.readShort();
          this.infoParams = new int[count][2];
          this.damages = new int[count];
          this.targets = new Entity[count];
          for (int k = 0; k < count; k++)
          {
            this.infoParams[k][0] = in.readShort();
            if (this.mirrored) {
              this.infoParams[k][0] = (this.infoParams[k][0] >= 9 ? this.infoParams[k][0] - 9 : this.infoParams[k][0] + 9);
            }
            this.infoParams[k][1] = in.readByte();
            this.damages[k] = in.readInt();
            this.targets[k] = getFighter(this.infoParams[k][0]);
            if (this.targets[k] == null)
            {
              Console.logError(new StringBuffer().append("\u6355\u83b7dInfo MFGJ_SKILL fatt:").append(this.targets[k]).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).append(",").append(this.infoParams[k][0]).append(",").append(ss).toString());
            }
            else if (count == 1)
            {
              // A single target plays the animation on itself.
              this.targets[k].setTalkAnim(new StringBuffer().append(sode).append(".anmt").toString());
              this.targets[k].setAnimPlaying(true);
            }
          }
          // With more than one target one copy is drawn at the side's group position instead.
          if (count > 1) {
            this.groupAnim = ((AnimatedSprite)((AnimatedSprite)ResourceCache.instance.getResourceDirect(new StringBuffer().append(sode).append(".anmt").toString())).copyTo(null, false));
          }
          this.currentFighter.showSpeech(ss);
        }
        else
        {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo MFGJ_SKILL att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).append(",").append("").toString());
        }
        break;
      }
      // Type 3, support skill: like type 6 without damage; every target gets the named animation.
      case 3: 
      {
        this.infoTarget = (target = in.readShort());
        if (this.mirrored) {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null)
        {
          ss = in.readUTF();
          String sode = in.readUTF();
          short count = in.readShort();
          this.infoParams = new int[count][2];
          this.targets = new Entity[count];
          for (int k = 0; k < count; k++)
          {
            this.infoParams[k][0] = in.readShort();
            if (this.mirrored) {
              this.infoParams[k][0] = (this.infoParams[k][0] >= 9 ? this.infoParams[k][0] - 9 : this.infoParams[k][0] + 9);
            }
            this.infoParams[k][1] = 0;
            this.targets[k] = getFighter(this.infoParams[k][0]);
            if (this.targets[k] == null)
            {
              Console.logError(new StringBuffer().append("\u6355\u83b7dInfo FZJN_SKILL fatt:").append(this.targets[k]).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).append(",").append(this.infoParams[k][0]).append(",").append(ss).toString());
            }
            else
            {
              this.targets[k].setTalkAnim(new StringBuffer().append(sode).append(".anmt").toString());
            }
          }
          this.currentFighter.showSpeech(ss);
        }
        else
        {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo FZJN_SKILL att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).append(",").append("").toString());
        }
        break;
      }
      // Type 11: the actor defends this round, which changes how runCommonAttack treats hits on
      // it.
      case 11: 
      {
        this.infoTarget = (target = in.readShort());
        if (this.mirrored) {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null) {
          this.currentFighter.defendState = 1;
        } else {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo FY att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        }
        break;
      }
      // Type 10, guard: the actor guards the target slot read next and takes the damage that
      // follows; it is queued on the target's pathPoints for runCommonAttack and its hp changes
      // now.
      case 10: 
      {
        this.infoTarget = (target = in.readShort());
        this.infoParams = new int[1][2];
        this.infoParams[0][0] = in.readShort();
        this.infoParams[0][1] = 0;
        if (this.mirrored)
        {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
          
          this.infoParams[0][0] = (this.infoParams[0][0] >= 9 ? this.infoParams[0][0] - 9 : this.infoParams[0][0] + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null)
        {
          this.damages = new int[1];
          this.damages[0] = in.readInt();
          this.targets = new Entity[1];
          this.targets[0] = getFighter(this.infoParams[0][0]);
          if (this.targets[0] != null)
          {
            this.targets[0].addPathPoint(this.infoTarget);
            int hp = this.currentFighter.getHp() + this.damages[0];
            this.currentFighter.setInt2("hp", hp);
          }
          else
          {
            Console.logError(new StringBuffer().append("\u6355\u83b7dInfo BH fatt:").append(this.targets[0]).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).append(",").append(this.infoParams[0][0]).toString());
          }
        }
        else
        {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo BH att:").append(this.currentFighter).append(",").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        }
        // Each guard record restarts the guard index.
        this.effectIndex = 0;
        break;
      }
      // Type 17: sets one named int on the actor to an exact value.
      case 17: 
      {
        this.infoTarget = in.readShort();
        String key = in.readUTF();
        int value = in.readInt();
        if (this.mirrored) {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (this.currentFighter != null) {
          this.currentFighter.setInt2(key, value);
        } else {
          Console.logError(new StringBuffer().append("\u6355\u83b7dInfo HPMP_SET att:").append(this.currentFighter).append(",").append("0").append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        }
        target = 0;
        break;
      }
      // Type 13: the actor plays the getSkillAnimId animation unless it already is; runFighterMove
      // then puts it back on its spot.
      case 13: 
      {
        this.infoTarget = (target = in.readShort());
        if (this.mirrored) {
          this.infoTarget = (this.infoTarget >= 9 ? this.infoTarget - 9 : this.infoTarget + 9);
        }
        this.currentFighter = getFighter(this.infoTarget);
        if (!this.currentFighter.onAction(getSkillAnimId(this.currentFighter))) {
          this.currentFighter.onKey(getSkillAnimId(this.currentFighter));
        }
        // Keeps a fighter with hp 0 as currentFighter for this type.
        keepFighter = 1;
        break;
      }
      default: 
        target = 0;
        break;
      }
      // A dead actor has nothing to play; process then moves straight on to the next record.
      if ((this.currentFighter != null) && (this.currentFighter.getHp() <= 0) && (keepFighter == 0)) {
        this.currentFighter = null;
      }
      // Types 0 and 8 start the walk: reset the animation state, key 1, and head for waypoint 0.
      if ((infoType == 0) || (infoType == 8))
      {
        this.moveIndex = 0;
        if (this.currentFighter != null)
        {
          this.currentFighter.resetAnimState();
          this.currentFighter.onKey(1);
          this.currentFighter.setCharacterPos(this.movePath[this.moveIndex][0], this.movePath[this.moveIndex][1]);
        }
      }
    }
    catch (Exception e)
    {
      // infoType −1 means the type byte itself could not be read.
      if (infoType == -1)
      {
        Console.logError(new StringBuffer().append("dInfo1->").append(infoType).append("..").append(current).append(" , ").append(Player.localPlayer.getName()).append(" , ").toString());
      }
      else
      {
        Console.logError(new StringBuffer().append("dInfo1->").append(infoType).append("..").append(target).append(",").append(this.infoTarget).append(",").append(this.isServer).append(",").append(this.mirrored).toString());
        Console.logError(new StringBuffer().append("dInfo2->").append(this.currentFighter).append(" , ").append(this.targets).append(" , ").append(ss).toString());
      }
      Console.error("doOneInfo", e);
    }
  }
  
  /**
   * Plays an info 6 record: starts the actor's cast with key 5, applies every target's damage once
   * on the first frame the cast runs, and finishes when the cast sprite ends, resetting targets on
   * the other side to key 0.
   */
  private boolean runMagicGroup()
  {
    boolean bln = true;
    try
    {
      if (this.currentFighter.onAction(5))
      {
        int qty = this.targets.length;
        for (int i = 0; i < qty; i++) {
          this.targets[i].setAnimPlaying(true);
        }
        if (!this.applied)
        {
          for (int i = 0; i < qty; i++)
          {
            // Only targets with slot above 9 play the hit reaction.
            if (this.infoParams[i][0] > 9) {
              this.targets[i].onKey(2);
            }
            this.targets[i].queueActions(new String[] { "hp", 
              new StringBuffer().append(this.damages[i]).toString(), 
              new StringBuffer().append(this.infoParams[i][1]).toString() });
            
            // Damage is added once here; applied stops it repeating on later frames.
            this.targets[i].setInt2("hp", this.targets[i].getHp() + this.damages[i]);
            if (this.targets[i].getHp() <= 0)
            {
              // A dead monster first plays key 1, then moves to its corner and plays its death
              // animation.
              if (this.targets[i].isKind("mnst"))
              {
                this.targets[i].onKey(1);
                
                int tx = this.targets[i].facing > 9 ? this.targets[i].getCharacterSprite().getWidth() / 2 : screenWidth - this.targets[i].getCharacterSprite().getWidth() / 2;
                

                this.targets[i].setCharacterPos(tx, -10);
              }
              this.targets[i].onKey(getSkillAnimId(this.targets[i]));
            }
          }
          this.applied = true;
        }
        // End of the cast: the group animation and each target's effect animation are cleared and
        // applied resets for the next record.
        if (this.currentFighter.getCharacterSprite().isEnd())
        {
          this.applied = false;
          this.groupAnim = null;
          this.currentFighter.onKey(0);
          for (int i = 0; i < qty; i++) {
            if (this.targets[i] != null)
            {
              if (this.infoParams[i][0] > 9) {
                this.targets[i].onKey(0);
              }
              this.targets[i].setAnimPlaying(false);
              this.targets[i].effectAnim = null;
            }
          }
          bln = true;
        }
        else
        {
          bln = false;
        }
      }
      else
      {
        this.currentFighter.onKey(5);
        bln = false;
      }
    }
    catch (Exception e)
    {
      Console.error("macgRun:", e);
    }
    return bln;
  }
  
  /**
   * Plays an info 1 record: the actor holds state 5 until its sprite ends, then stands.
   */
  private boolean runPropUse()
  {
    boolean bln = true;
    try
    {
      if (this.currentFighter.onAction(5))
      {
        if (this.currentFighter.getCharacterSprite().isEnd()) {
          this.currentFighter.onKey(0);
        } else {
          bln = false;
        }
      }
      else
      {
        this.currentFighter.onKey(5);
        bln = false;
      }
    }
    catch (Exception e)
    {
      Console.error("propRun:", e);
    }
    return bln;
  }
  
  /**
   * Plays an info 12 record. Nothing happens until the call animation ends; then, in mode 1, the
   * new pet is put into slot actor + 4 (flipped when mirrored) with the saved facing, its slot
   * position and no script. Returns true when done, and also after an error so the record queue
   * does not stall.
   */
  private boolean runPetCall()
  {
    boolean includePet = false;
    if (this.callAnim != null) {
      try
      {
        if (this.callAnim.isEnd())
        {
          this.currentFighter.onKey(0);
          if (this.mode == 1)
          {
            int slot = this.infoParams[0][0];
            if (this.mirrored)
            {
              slot += 4;
              slot = slot >= 9 ? slot - 9 : slot + 9;
              int[] pos = getSlotPos(slot);
              if (slot < 9)
              {
                // With no previous pet, facing becomes this slot number; on the other side below,
                // slot − 9.
                if (this.lastIndex == -1) {
                  this.lastIndex = slot;
                }
                this.myFighters[slot] = this.petFighter;
                this.myFighters[slot].getCharacter().setMode((byte)4);
                
                this.myFighters[slot].getCharacter().setStepSize(anchor, anchor);
                
                this.myFighters[slot].getCharacter().setPosition(pos[0], pos[1]);
                this.myFighters[slot].facing = this.lastIndex;
                this.myFighters[slot].posX = pos[0];
                this.myFighters[slot].posY = pos[1];
                this.myFighters[slot].getCharacter().setScript(null);
              }
              else
              {
                if (this.lastIndex == -1) {
                  this.lastIndex = (slot - 9);
                }
                this.enemyFighters[(slot - 9)] = this.petFighter;
                this.enemyFighters[(slot - 9)].getCharacter().setMode((byte)8);
                
                this.enemyFighters[(slot - 9)].getCharacter().setStepSize(anchor, anchor);
                
                this.enemyFighters[(slot - 9)].getCharacter().setPosition(pos[0], pos[1]);
                this.enemyFighters[(slot - 9)].facing = this.lastIndex;
                this.enemyFighters[(slot - 9)].posX = pos[0];
                this.enemyFighters[(slot - 9)].posY = pos[1];
                this.enemyFighters[(slot - 9)].getCharacter().setScript(null);
              }
            }
            else
            {
              // Unmirrored path: the slot is the raw actor slot + 4.
              slot += 4;
              
              int[] pos = getSlotPos(slot);
              
              // Unmirrored, the fallback facing is the slot number on either side.
              if (this.lastIndex == -1) {
                this.lastIndex = slot;
              }
              if (slot < 9)
              {
                this.myFighters[slot] = this.petFighter;
                this.myFighters[slot].getCharacter().setMode((byte)4);
                
                this.myFighters[slot].getCharacter().setStepSize(anchor, anchor);
                
                this.myFighters[slot].getCharacter().setPosition(pos[0], pos[1]);
                this.myFighters[slot].facing = this.lastIndex;
                
                this.myFighters[slot].posX = pos[0];
                this.myFighters[slot].posY = pos[1];
                this.myFighters[slot].getCharacter().setScript(null);
              }
              else
              {
                this.enemyFighters[(slot - 9)] = this.petFighter;
                this.enemyFighters[(slot - 9)].getCharacter().setMode((byte)8);
                
                this.enemyFighters[(slot - 9)].getCharacter().setStepSize(anchor, anchor);
                
                this.enemyFighters[(slot - 9)].getCharacter().setPosition(pos[0], pos[1]);
                this.enemyFighters[(slot - 9)].facing = this.lastIndex;
                this.enemyFighters[(slot - 9)].posX = pos[0];
                this.enemyFighters[(slot - 9)].posY = pos[1];
                this.enemyFighters[(slot - 9)].getCharacter().setScript(null);
              }
            }
          }
          // Clearing callAnim also stops it being drawn.
          this.petFighter = null;
          this.callAnim = null;
          includePet = true;
        }
      }
      catch (Exception e)
      {
        Console.error("callPet:", e);
        includePet = true;
      }
    }
    return includePet;
  }
  
  /**
   * Plays an info 2 record: waits while the actor has floating text queued or is animating, then
   * lets a fighter left at hp 0 play its death. Returns false while waiting.
   */
  private boolean runEffect()
  {
    boolean bln = true;
    try
    {
      if ((this.currentFighter.pendingActions != null) && (this.currentFighter.pendingActions.size() > 0))
      {
        this.currentFighter.setAnimPlaying(true);
        bln = false;
      }
      else if (this.currentFighter.animPlaying)
      {
        bln = false;
      }
      else if (this.currentFighter.getHp() <= 0)
      {
        if (this.currentFighter.isKind("mnst"))
        {
          int tx = this.currentFighter.facing > 9 ? this.currentFighter.getCharacterSprite().getWidth() / 2 : screenWidth - this.currentFighter.getCharacterSprite().getWidth() / 2;
          

          this.currentFighter.setCharacterPos(tx, -10);
        }
        this.currentFighter.onKey(getSkillAnimId(this.currentFighter));
      }
    }
    catch (Exception e)
    {
      Console.error("effectRun:", e);
    }
    return bln;
  }
  
  /**
   * Plays an info 3 record like runPropUse, keeping every target animating until the actor's cast
   * sprite ends, then clearing their effect animations.
   */
  private boolean runFzSkill()
  {
    boolean retVal = true;
    try
    {
      if (this.currentFighter.onAction(5))
      {
        int qty = this.targets.length;
        for (int i = 0; i < qty; i++) {
          this.targets[i].setAnimPlaying(true);
        }
        if (this.currentFighter.getCharacterSprite().isEnd())
        {
          this.currentFighter.onKey(0);
          for (int i = 0; i < qty; i++)
          {
            this.targets[i].setAnimPlaying(false);
            this.targets[i].effectAnim = null;
          }
          retVal = true;
        }
        else
        {
          retVal = false;
        }
      }
      else
      {
        this.currentFighter.onKey(5);
        retVal = false;
      }
    }
    catch (Exception e)
    {
      Console.error("fzRun:", e);
    }
    return retVal;
  }
  
  /**
   * Marks the fighter at the slot read from the stream as busy; paintEnemies draws the ok image
   * over busy Player fighters, and the flag is cleared when route 2302 results arrive.
   */
  public final void syncTurn(DataInputStream in)
  {
    int index = 0;
    short raw = 0;
    try
    {
      raw = in.readShort();
      if (this.mirrored) {
        index = (short)(raw >= 9 ? raw - 9 : raw + 9);
      } else {
        index = raw;
      }
      Entity fighter = getFighter(index);
      if (fighter != null)
      {
        fighter.busy = true;
        return;
      }
      Console.logError(new StringBuffer().append("Nh\u1eadn \u0111\u01b0\u1ee3c thao t\u00e1c \u0111\u1ed3ng b\u1ed9 :").append(raw).append(",").append(index).append(",").append(this.mirrored).append(",").append(this.isServer).toString());
    }
    catch (Exception e)
    {
      Console.logError(new StringBuffer().append("\u0110\u1ed3ng b\u1ed9 th\u1ea5t b\u1ea1i :").append(e.toString()).append("  ").append(raw).append("  ").append(index).append("  ").append(this.mirrored).append("  ").append(this.isServer).toString());
    }
  }
  
  /**
   * Resets every fighter's animation state for the next round; the result is always true.
   */
  private static boolean tickAll(Entity[] entities)
  {
    int len = entities.length;
    for (int i = 0; i < len; i++) {
      if (entities[i] != null) {
        entities[i].resetAnimState();
      }
    }
    return true;
  }
  
  /**
   * Starts the frame task (id 0) and, unless locked, the countdown: 3 in task 2 while auto rounds
   * are counted, else 40 in task 1; process lowers timer on each call with that id.
   */
  public final void startTurn()
  {
    TaskWorker.incWorker.schedule(this, 0);
    if (!this.locked) {
      if (BattleScreen.autoRounds > 0)
      {
        this.timer = 3;
        TaskWorker.incWorker.schedule(this, 2, 0L, 1000L, 3);
      }
      else
      {
        this.timer = 40;
        TaskWorker.incWorker.schedule(this, 1, 0L, 1000L, 40);
      }
    }
  }
  
  /**
   * Paints the other side (enemyFighters): hp bar 3 px above the character point, body, name tag
   * 10 px above, overlays and queued actions.
   */
  private void paintPets(Graphics g)
  {
    if (this.enemyFighters != null) {
      for (int i = 0; i < 9; i++) {
        if ((i != 8) && (this.enemyFighters[i] != null))
        {
          this.enemyFighters[i].drawHpBar(g, this.enemyFighters[i].getCharacterX(), this.enemyFighters[i].getCharacterY() - 3);
          this.enemyFighters[i].getCharacter().paintAtPosition(g);
          this.enemyFighters[i].drawNameTag(g, this.enemyFighters[i].getCharacterX(), this.enemyFighters[i].getCharacterY() - 10);
          this.enemyFighters[i].drawOverlays(g);
          this.enemyFighters[i].drawActions(g);
        }
      }
    }
  }
  
  /**
   * Paints the local side; hp bars are hidden while locked.
   */
  private void paintEnemies(Graphics g)
  {
    int i;
    if (this.myFighters != null) {
      for (i = 0; i < 9; i++) {
        if ((i != 8) && (this.myFighters[i] != null))
        {
          this.myFighters[i].getCharacter().paintAtPosition(g);
          this.myFighters[i].drawNameTag(g, this.myFighters[i].getCharacterX(), this.myFighters[i].getCharacterY());
          if (!this.locked) {
            this.myFighters[i].drawHpBar(g, this.myFighters[i].getCharacterX(), this.myFighters[i].getCharacterY());
          }
          this.myFighters[i].drawOverlays(g);
          this.myFighters[i].drawActions(g);
          // A Player that has chosen this round gets the ok image 90 px above it on large screens,
          // 70 px otherwise.
          if (((this.myFighters[i] instanceof Player)) && (this.myFighters[i].busy))
          {
            if (MainMIDlet.isLargeScreen()) {
              ImageRenderer.drawImage(g, okImage, 0, this.myFighters[i].getCharacterX(), this.myFighters[i].getCharacterY() - 90, 33);
            } else {
              ImageRenderer.drawImage(g, okImage, 0, this.myFighters[i].getCharacterX(), this.myFighters[i].getCharacterY() - 70, 33);
            }
          }
        }
      }
    }
  }
  
  /**
   * Paints one frame in a fixed order: board, round number, then unless locked the timer and huds,
   * side animations, both sides, the selection hand, call and group animations, bubbles and the
   * backdrop.
   */
  @Override
  public final void paintLayer(int layer, Graphics g, int offsetX, int offsetY)
  {
    g.clear(Colors.BACKGROUND);
    RiskScene.instance.getBoard().paint(g);
    // Numbers below 10 get a leading zero, so round 7 shows as 07.
    if (hhPattern != null) {
      hhPattern.drawAtPosition(g, this.roundNumber >= 10 ? new StringBuffer().append(this.roundNumber).toString() : 
        new StringBuffer("0").append(this.roundNumber).toString());
    }
    if (!this.locked)
    {
      if ((this.timer >= 0) && (sjPattern != null)) {
        sjPattern.drawAtPosition(g, this.timer >= 10 ? new StringBuffer().append(this.timer).toString() : new StringBuffer("0").append(this.timer).toString());
      }
      if (this.myFighters != null)
      {
        BattleScreen screen = BattleScreen.instance;
        // Player hud: portrait centred in rightHp and hp, mp and exp bars whose drawn width is
        // scaleClamped(value, max, bar width).
        if ((screen.rightHead != null) && (this.myFighters[this.selfIndex] != null))
        {
          screen.rightHead.paint(g);
          if (Player.localPlayer.avatarImage != null)
          {
            Image portrait = Player.localPlayer.avatarImage;
            int px = (screen.rightHp.getWidth() >> 1) + screen.rightHp.getX();
            int py = (screen.rightHp.getHeight() >> 1) + screen.rightHp.getY();
            ImageRenderer.drawImage(g, portrait, 0, px, py, 3);
          }
          int hpWidth = screen.rightHpCount.getWidth();
          int hp = this.myFighters[this.selfIndex].getHp();
          int maxHp = this.myFighters[this.selfIndex].getMaxHp();
          ImageRenderer.drawImageTransformed(g, RiskScene.healthBar, 0, 0, RiskScene.scaleClamped(hp, maxHp, hpWidth), RiskScene.healthBar.getHeight(), 0, screen.rightHpCount.getX(), screen.rightHpCount.getY(), 20);
          int mpWidth = screen.rightMpCount.getWidth();
          int mp = this.myFighters[this.selfIndex].getMp();
          int maxMp = this.myFighters[this.selfIndex].getMaxMp();
          ImageRenderer.drawImageTransformed(g, RiskScene.staminaBar, 0, 0, RiskScene.scaleClamped(mp, maxMp, mpWidth), RiskScene.staminaBar.getHeight(), 0, screen.rightMpCount.getX(), screen.rightMpCount.getY(), 20);
          int expWidth = screen.rightExpCount.getWidth();
          long exp = Player.localPlayer.getExp();
          long maxExp = Player.localPlayer.getMaxExp();
          ImageRenderer.drawImageTransformed(g, RiskScene.moraleBar, 0, 0, RiskScene.scaleClamped(exp, maxExp, expWidth), RiskScene.moraleBar.getHeight(), 0, screen.rightExpCount.getX(), screen.rightExpCount.getY(), 20);
          BitmapFont font = ((TextWidget)screen.rightLevelCount).getStyle();
          if (font != null)
          {
            String level = new StringBuffer().append(Player.localPlayer.getGrade2()).toString();
            int lx = (screen.rightLevelCount.width >> 1) + screen.rightLevelCount.getX();
            int ly = (screen.rightLevelCount.height >> 1) + screen.rightLevelCount.getY();
            font.drawTextAt(g, level, lx, ly, 3);
          }
        }
        // Pet hud while the player has an active pet; hp and mp default to 1 if the pet slot is
        // empty.
        if ((Player.localPlayer.getActivePet() != null) && (ActivityScreen.instance.petHead != null))
        {
          int petHp = this.myFighters[(this.selfIndex + 4)] == null ? 1 : this.myFighters[(this.selfIndex + 4)].getHp();
          int petMp = this.myFighters[(this.selfIndex + 4)] == null ? 1 : this.myFighters[(this.selfIndex + 4)].getMp();
          screen.leftHead.paint(g);
          int hpWidth = screen.leftHpCount.getWidth();
          int maxHp = Player.localPlayer.getActivePet().getMaxHp();
          ImageRenderer.drawImageTransformed(g, RiskScene.healthBarAlt, 0, 0, RiskScene.scaleClamped(petHp, maxHp, hpWidth), RiskScene.healthBarAlt.getHeight(), 0, screen.leftHpCount.getX(), screen.leftHpCount.getY(), 20);
          int mpWidth = screen.leftMpCount.getWidth();
          int maxMp = Player.localPlayer.getActivePet().getMaxMp();
          ImageRenderer.drawImageTransformed(g, RiskScene.staminaBarAlt, 0, 0, RiskScene.scaleClamped(petMp, maxMp, mpWidth), RiskScene.staminaBarAlt.getHeight(), 0, screen.leftMpCount.getX(), screen.leftMpCount.getY(), 20);
          int expWidth = screen.leftExpCount.getWidth();
          long exp = Player.localPlayer.getActivePet().getExp();
          long maxExp = Player.localPlayer.getActivePet().getMaxExp();
          ImageRenderer.drawImageTransformed(g, RiskScene.moraleBarAlt, 0, 0, RiskScene.scaleClamped(exp, maxExp, expWidth), RiskScene.moraleBarAlt.getHeight(), 0, screen.leftExpCount.getX(), screen.leftExpCount.getY(), 20);
          BitmapFont font = ((TextWidget)screen.leftLevelCount).getStyle();
          if (font != null)
          {
            String level = new StringBuffer().append(Player.localPlayer.getActivePet().getGrade2()).toString();
            int lx = (screen.leftLevelCount.width >> 1) + screen.leftLevelCount.getX();
            int ly = (screen.leftLevelCount.height >> 1) + screen.leftLevelCount.getY();
            font.drawTextAt(g, level, lx, ly, 3);
          }
        }
      }
      MainMIDlet.getInstance();
      // On small and large screens the quick panel and energy bar are also drawn; the energy text
      // is parsed as a number and scaled against 150.
      if ((MainMIDlet.isSmallScreen()) || (MainMIDlet.isLargeScreen()))
      {
        BattleScreen screen = BattleScreen.instance;
        if (screen.quickPanel != null) {
          screen.quickPanel.paint(g);
        }
        if ((screen.nqValueLabel != null) && (screen.nqRect != null))
        {
          int energy = Integer.parseInt(((TextWidget)screen.nqValueLabel).getText());
          int barWidth = screen.nqTitleImage.getWidth();
          ImageRenderer.drawImageTransformed(g, screen.nqTitleImage, 0, 0, RiskScene.scaleClamped(energy, 150L, barWidth), screen.nqTitleImage.getHeight(), 0, screen.nqRect.getX(), screen.nqRect.getY(), 20);
          BitmapFont font = ((TextWidget)screen.nqValueLabel).getStyle();
          String text = new StringBuffer().append(energy).toString();
          int lx = (screen.nqValueLabel.width >> 1) + screen.nqValueLabel.getX();
          int ly = (screen.nqValueLabel.height >> 1) + screen.nqValueLabel.getY();
          font.drawTextAt(g, text, lx, ly, 3);
        }
      }
    }
    if (this.topAnim != null) {
      this.topAnim.drawAt(g, this.topAnimPos[0], this.topAnimPos[1]);
    }
    if (this.bottomAnim != null) {
      this.bottomAnim.drawAt(g, this.bottomAnimPos[0], this.bottomAnimPos[1]);
    }
    // The side of the last actor (infoTarget) is painted second so its fighters appear on top.
    if (this.infoTarget < 9)
    {
      paintPets(g);
      paintEnemies(g);
    }
    else
    {
      paintEnemies(g);
      paintPets(g);
    }
    // The hand marks the cursor slot 20 px above it in the target-choosing states 1, 4, 5, 6 and
    // 7.
    switch (this.state)
    {
    case 1: 
    case 4: 
    case 5: 
    case 6: 
    case 7: 
      int[] handPos = getSlotPos(this.cursor);
      handAnim.drawAt(g, handPos[0], handPos[1] - 20);
      break;
    }
    // Call animation at the summoned pet's slot, computed as in runPetCall.
    if (this.callAnim != null)
    {
      int slot = this.infoParams[0][0];
      if (this.mirrored) {
        slot = slot >= 9 ? slot - 9 : slot + 9;
      }
      slot += 4;
      int[] pos = getSlotPos(slot);
      this.callAnim.drawAt(g, pos[0], pos[1]);
    }
    // Group effect at the group position of the targets' side, judged by the first target's facing
    // and swapped when mirrored.
    if (this.groupAnim != null)
    {
      int[] pos;
      if (this.mirrored) {
        pos = this.targets[0].facing < 9 ? this.bottomAnimPos : this.topAnimPos;
      } else {
        pos = this.targets[0].facing < 9 ? this.topAnimPos : this.bottomAnimPos;
      }
      this.groupAnim.drawAt(g, pos[0], pos[1]);
    }
    paintFighters(g);
    RiskScene.renderBackdrop(g);
  }
  
  /**
   * Loads the two side animations by translated name plus .anmt; an empty string leaves that
   * animation unchanged.
   */
  public final void loadAnimations(String top, String bottom)
  {
    if (!"".equals(top)) {
      this.topAnim = ((AnimatedSprite)((AnimatedSprite)ResourceCache.instance.getResourceDirect(new StringBuffer().append(UiLoader.translate(top)).append(".anmt").toString())).copyTo(null, false));
    }
    if (!"".equals(bottom)) {
      this.bottomAnim = ((AnimatedSprite)((AnimatedSprite)ResourceCache.instance.getResourceDirect(new StringBuffer().append(UiLoader.translate(bottom)).append(".anmt").toString())).copyTo(null, false));
    }
  }
  
  /**
   * Single entry for every scheduled id: each call advances the shared animations; id 1 or 2
   * lowers the timer; id 0 is the frame step; id 3 ends the battle once no records remain.
   */
  @Override
  public final boolean process(int timePassed)
  {
    if (handAnim != null) {
      handAnim.nextFrame();
    }
    if (this.callAnim != null) {
      this.callAnim.nextFrame();
    }
    if (this.groupAnim != null) {
      this.groupAnim.nextFrame();
    }
    if (this.topAnim != null) {
      this.topAnim.nextFrame();
    }
    if (this.bottomAnim != null) {
      this.bottomAnim.nextFrame();
    }
    // Task 1 counts only while autoMode is off; task 2 always counts.
    if ((timePassed == 1) && (this.timer > 0) && (!this.autoMode)) {
      this.timer -= 1;
    }
    if ((timePassed == 2) && (this.timer > 0)) {
      this.timer -= 1;
    }
    // Auto battle stops itself after 20 rounds unless the player's flag A is set.
    if ((Player.localPlayer != null) && (!Player.localPlayer.isFlagA()) && (autoBattle) && (BattleScreen.autoRounds >= 20))
    {
      ((Menu2)MainMIDlet.getWidget("batl")).getItem("zdba").detach();
      BattleScreen.autoRounds = 0;
      this.timer = -1;
      TaskWorker.incWorker.removeTask(this, 2);
      autoBattle = false;
      this.autoBattleWidget = null;
    }
    // Frame step: tick and update every fighter first.
    if (timePassed == 0)
    {
      if (this.myFighters != null)
      {
        for (int i = 0; i < 9; i++) {
          if ((i != 8) && (this.myFighters[i] != null))
          {
            this.myFighters[i].getCharacter().tick();
            this.myFighters[i].updateActions();
          }
        }
      }
      if (this.enemyFighters != null)
      {
        for (int i = 0; i < 9; i++) {
          if ((i != 8) && (this.enemyFighters[i] != null))
          {
            this.enemyFighters[i].getCharacter().tick();
            this.enemyFighters[i].updateActions();
          }
        }
      }
      // Round reset, requested by the route 2300 packet: animation states reset, stored skill
      // slots merged back into their caches, dead monsters removed, commands cleared, countdown
      // restarted and state 0.
      if (this.resetPending)
      {
        tickAll(this.myFighters);
        tickAll(this.enemyFighters);
        if (this.mainSkill != null) {
          Player.localPlayer.getEquipCache(this.mainSkillIndex).mergeSlot(this.mainSkill);
        }
        if (this.petSkill != null) {
          Player.localPlayer.getEquipCache(this.petSkillIndex).mergeSlot(this.petSkill);
        }
        for (int i = 0; i < this.enemyFighters.length; i++) {
          if ((this.enemyFighters[i] != null) && 
            (this.enemyFighters[i].isKind("mnst")) && 
            (this.enemyFighters[i].getHp() <= 0)) {
            this.enemyFighters[i] = null;
          }
        }
        this.petId = 0;
        this.mainCommand = null;
        this.petCommand = null;
        if (autoBattle)
        {
          TaskWorker.incWorker.removeTask(this, 2);
          this.timer = 3;
          TaskWorker.incWorker.schedule(this, 2, 0L, 1000L, 3);
        }
        else
        {
          TaskWorker.incWorker.removeTask(this, 1);
          this.timer = 40;
          TaskWorker.incWorker.schedule(this, 1, 0L, 1000L, 40);
        }
        setState(0);
        this.resetPending = false;
      }
      // The next record is read only after the previous one finished.
      if ((!this.infoPending) && (this.pendingStream != null) && 
        (this.pendingCount > 0))
      {
        applyInfo(this.pendingStream);
        this.pendingCount -= 1;
      }
      // Replay phase: the run method for infoType is called each frame until it returns true;
      // after the last record the scene returns to state 2 to take the next packet.
      if ((this.state == 3) && (this.infoTarget != -1)) {
        try
        {
          // No actor means the record is skipped.
          if (this.currentFighter == null)
          {
            this.infoPending = false;
            if ((this.pendingCount == 0) && (this.pendingStream != null))
            {
              this.currentFighter = null;
              setState(2);
            }
          }
          else
          {
            boolean done;
            if (infoType == 0) {
              done = runCommonAttack();
            } else if (infoType == 8) {
              done = runEscapeAttack();
            } else if (infoType == 9) {
              done = runCatch();
            } else if (infoType == 12) {
              done = runPetCall();
            } else if (infoType == 1) {
              done = runPropUse();
            } else if (infoType == 6) {
              done = runMagicGroup();
            } else if (infoType == 3) {
              done = runFzSkill();
            } else if (infoType == 2) {
              done = runEffect();
            } else if (infoType == 13) {
              done = runFighterMove();
            } else {
              done = true;
            }
            if (done)
            {
              this.infoPending = false;
              if ((this.pendingCount == 0) && (this.pendingStream != null))
              {
                this.currentFighter = null;
                setState(2);
              }
            }
          }
        }
        catch (Exception e)
        {
          Console.error("runPro", e);
        }
      }
      if (this.myFighters != null)
      {
        int len = this.myFighters.length;
        for (int i = 0; i < len; i++) {
          if (this.myFighters[i] != null) {
            this.myFighters[i].updateOverlays();
          }
        }
      }
      if (this.enemyFighters != null)
      {
        int len = this.enemyFighters.length;
        for (int i = 0; i < len; i++) {
          if (this.enemyFighters[i] != null) {
            this.enemyFighters[i].updateOverlays();
          }
        }
      }
      // each frame of the battle is painted
      UiLoader.getCanvas().refresh();
      // Packets are taken one at a time and only in state 2, so a new one never interrupts a
      // replay.
      if ((this.pendingCommands.size() > 0) && (this.state == 2))
      {
        Packet req = pollCommand();
        if (req != null) {
          switch (req.getRoute())
          {
          // Route 2315 ends the battle: the remaining body bytes are forwarded as message 9/11 and
          // task 3 is scheduled.
          case 2315: 
          {
            DataInputStream input = req.body.input;
            try
            {
              Packet packet = MainMIDlet.gameMenu.newMessage((byte)9, (byte)11).setValid(false);
              
              byte[] bytes = new byte[input.available()];
              input.read(bytes);
              packet.writeBytes(bytes);
              packet.enqueue();
              TaskWorker.incWorker.schedule(this, 3, 1L, 1L);
            }
            catch (Exception ex)
            {
              Console.error("\u5355\u673a\u6218\u6597\u7ed3\u675f", ex);
            }
            break;
          }
          // Route 2302 starts a replay: state 3, a record count, every busy mark cleared, and the
          // first record read at once.
          case 2302: 
          {
            setState(3);
            DataInputStream input = req.body.input;
            try
            {
              this.pendingStream = input;
              this.pendingCount = input.readShort();
              for (int i = 0; i < this.myFighters.length; i++) {
                if (this.myFighters[i] != null) {
                  this.myFighters[i].busy = false;
                }
              }
              for (int i = 0; i < this.enemyFighters.length; i++) {
                if (this.enemyFighters[i] != null) {
                  this.enemyFighters[i].busy = false;
                }
              }
              if (this.pendingCount > 0)
              {
                applyInfo(input);
                this.pendingCount -= 1;
              }
            }
            catch (Exception e)
            {
              Console.error("runinfo", e);
            }
            break;
          }
          // Route 2300 ends a round: per fighter a slot, hp, maxhp, mp and maxmp; fighters at hp 0
          // fall, revived ones stand up, and the values overwrite theirs.
          case 2300: 
          {
            DataInputStream input = req.body.input;
            try
            {
              short s = input.readShort();
              Console.info(new StringBuffer().append(this.roundNumber).append("K\u1ebft th\u00fac v\u00f2ng \u0111\u1ea5u:").append(s).toString());
              for (int i = 0; i < s; i++)
              {
                int rbozholyze = input.readShort();
                
                int rbozhp = input.readInt();
                int rbozmhp = input.readInt();
                int rbozmp = input.readInt();
                int rbozmmp = input.readInt();
                if (this.mirrored) {
                  rbozholyze = (short)(rbozholyze >= 9 ? rbozholyze - 9 : rbozholyze + 9);
                }
                Entity fighter = getFighter(rbozholyze);
                if (fighter != null)
                {
                  // hp 0 or below plays the death animation unless it is already playing.
                  if (rbozhp <= 0)
                  {
                    if (!fighter.onAction(getSkillAnimId(fighter)))
                    {
                      if (fighter.isKind("mnst"))
                      {
                        int tx = fighter.facing > 9 ? fighter.getCharacterSprite().getWidth() / 2 : screenWidth - fighter.getCharacterSprite().getWidth() / 2;
                        

                        fighter.setCharacterPos(tx, -10);
                      }
                      fighter.onKey(getSkillAnimId(fighter));
                    }
                  }
                  else if ((fighter.getHp() <= 0) && (rbozhp > 0) && 
                    (fighter.onAction(getSkillAnimId(fighter))))
                  {
                    // A fighter dead locally but alive in the packet is moved back to its slot and
                    // sent key 9.
                    int[] pos = getSlotPos(fighter.facing);
                    if (fighter.getCharacter().getPixelY() != pos[1]) {
                      fighter.getCharacter().setPosition(pos[0], pos[1]);
                    }
                    fighter.onKey(9);
                  }
                  fighter.setInt2("hp", rbozhp);
                  fighter.setInt2("maxhp", rbozmhp);
                  fighter.setInt2("mp", rbozmp);
                  fighter.setInt2("maxmp", rbozmmp);
                  
                  fighter.notifyChange();
                }
              }
            }
            catch (Exception e)
            {
              Console.error("K\u1ebft th\u00fac v\u00f2ng \u0111\u1ea5u th\u1ea5t b\u1ea1i", e);
            }
            finally
            {
              // The round count and reset apply even if reading failed.
              this.roundNumber += 1;
              this.resetPending = true;
            }
            break;
          }
          }
        }
      }
    }
    // A reload request drops any remaining records and schedules task 3.
    if (this.reloadPending)
    {
      this.pendingCount = 0;
      TaskWorker.incWorker.schedule(this, 3, 1L, 1L);
      this.reloadPending = false;
      return true;
    }
    // Task 3 ends the battle only once every record has been read.
    if ((timePassed == 3) && (this.pendingCount == 0))
    {
      finishBattle();
      return true;
    }
    return false;
  }
  
  /**
   * Sends the packets deferred in MainFrameController through MessageChannel.DEFAULT and empties
   * the list.
   */
  private static void flushDeferredCommands()
  {
    if (MainFrameController.instance.deferred.size() > 0)
    {
      for (int i = 0; i < MainFrameController.instance.deferred.size(); i++)
      {
        Packet req = (Packet)MainFrameController.instance.deferred.elementAt(i);
        
        MessageChannel.DEFAULT.onOutgoing(req);
      }
      MainFrameController.instance.deferred.removeAllElements();
    }
  }
  
  /**
   * Releases the battle: clears pending activity if the player died, resets the player's sprite
   * and flags, stops tasks 0–2 and drops both sides and current.
   */
  private void cleanupBattle()
  {
    if ((this.myFighters != null) && (this.myFighters[this.selfIndex] != null) && 
      (this.myFighters[this.selfIndex].getHp() <= 0)) {
      ActivityScreen.clearPending();
    }
    this.autoMode = false;
    this.autoTarget = null;
    
    Player.localPlayer.getCharacterSprite().clearTint();
    
    Player.localPlayer.resetAllState();
    
    this.callAnim = null;
    this.topAnim = null;
    
    Player.localPlayer.clearFlag4();
    
    infoType = -1;
    
    TaskWorker.incWorker.removeTask(this, 0);
    TaskWorker.incWorker.removeTask(this, 1);
    TaskWorker.incWorker.removeTask(this, 2);
    this.myFighters = null;
    this.enemyFighters = null;
    current = null;
    // With flag A set, a player whose character is the head resumes moving.
    if ((Player.localPlayer.isFlagA()) && (Player.localPlayer.getCharacter().isHead())) {
      Player.localPlayer.getCharacter().resumeMove();
    }
  }
  
  /**
   * Key input for type 10 events only; always returns false. Locked scenes react only to key 64.
   * In a choosing state keys 16, 32 and 16384 commit the action for that state, key 64 cancels to
   * state 0, and the other listed keys move the cursor within its side.
   */
  @Override
  public final boolean handleKeyEvent(int screen, byte type, int keyCode)
  {
    int accepted = 1;
    if (type == 10) {
      if (this.locked)
      {
        switch (keyCode)
        {
        // Key 64 while locked sends message 9/13.
        case 64: 
          messageSender.newMessage((byte)9, (byte)13).enqueue();
          
          break;
        }
      }
      else {
        switch (this.state)
        {
        case 7: 
        case 6: 
        case 5: 
        case 4: 
        case 1: 
          switch (keyCode)
          {
          // Cancel returns to choosing, which hides the hand.
          case 64: 
            setState(0);
            setBgmEnabled(false);
            break;
          case 16: 
          case 32: 
          case 16384: 
            // State 4 catches; a failed check leaves the state as it is.
            if (this.state == 4)
            {
              if (!tryCatchMonster()) {
                break;
              }
            }
            else if (this.state == 5)
            {
              // State 5, protect: the target must be a live fighter and not the chooser itself
              // (the player for side 0, the pet for side 1); auto battle turns a refusal into a
              // plain attack.
              Entity card = getFighter(this.cursor);
              if ((card == null) || (card.getHp() <= 0))
              {
                if (autoBattle) {
                  commitMainAction();
                } else {
                  MainMIDlet.showInfoNoIcon("Ch\u1ecdn v\u1ecb tr\u00ed tr\u1ed1ng ho\u1eb7c \u0111\u00e3 ch\u1ebft");
                }
                accepted = 0;
              }
              else if ((this.activeSide == 0) && (this.cursor == this.selfIndex))
              {
                if (autoBattle) {
                  commitMainAction();
                } else {
                  MainMIDlet.showInfoNoIcon("B\u1ea3o h\u1ed9 kh\u00f4ng th\u1ec3 l\u00e0 b\u1ea3n th\u00e2n");
                }
                accepted = 0;
              }
              else if ((this.activeSide == 1) && (this.cursor == this.selfIndex + 4))
              {
                if (autoBattle) {
                  commitMainAction();
                } else {
                  MainMIDlet.showInfoNoIcon("B\u1ea3o h\u1ed9 kh\u00f4ng th\u1ec3 l\u00e0 b\u1ea3n th\u00e2n");
                }
                accepted = 0;
              }
              else
              {
                // Message 9/6 with side byte and target facing; the chooser's fighter gets
                // protectFlag.
                applyCursor();
                byte slotKind = getSlotKind(this.cursor);
                switch (this.activeSide)
                {
                case 0: 
                  BattleScreen.mainAction = 2;
                  BattleScreen.mainTarget = 9;
                  
                  this.myFighters[this.selfIndex].protectFlag = 1;
                  
                  this.mainCommand = messageSender.newMessage((byte)9, (byte)6).writeByte(0).writeByte(slotKind).setValid(false);
                  if (hasPetAlive()) {
                    if (!isServer()) {
                      this.mainCommand.enqueue();
                    }
                    setState(8);
                    updateAutoWidget();
                  }
                  else
                  {
                    if (!isServer()) {
                      this.mainCommand.enqueue();
                    }
                    setState(2);
                    this.timer = -1;
                  }
                  break;
                case 1: 
                  BattleScreen.petAction = 2;
                  BattleScreen.petTarget = 9;
                  
                  this.myFighters[(this.selfIndex + 4)].protectFlag = 1;
                  
                  this.petCommand = MainMIDlet.gameMenu.newMessage((byte)9, (byte)6).writeByte(1).writeByte(slotKind).setValid(false);
                  if (!isServer()) {
                    this.petCommand.enqueue();
                  }
                  setState(2);
                  this.timer = -1;
                  break;
                }
              }
              // A refusal keeps the state and hand so the player can choose again.
              if (accepted == 0) {
                break;
              }
            }
            else if (this.state == 6)
            {
              // State 6, skill item: the target must exist and pass checkTargetAllowed, and items
              // of type cs may not target kinds bpet or pet.
              ItemSlot skill;
              if (this.activeSide == 0) {
                skill = this.mainSkill;
              } else {
                skill = this.petSkill;
              }
              Entity[] side;
              int index;
              if (this.cursor <= 8)
              {
                side = this.myFighters;
                index = this.cursor;
              }
              else
              {
                side = this.enemyFighters;
                index = this.cursor - 9;
              }
              if (side[index] == null)
              {
                accepted = 0;
              }
              else if (checkTargetAllowed(((GameItem)skill.getItem()).getString2("useob"), index))
              {
                accepted = 0;
              }
              else if (("cs".equals(skill.getType2())) && 
                ((side[index].isKind("bpet")) || (side[index].isKind("pet"))))
              {
                MainMIDlet.showInfoNoIcon("\u0110\u1ea1o c\u1ee5 tr\u00f9ng sinh kh\u00f4ng th\u1ec3 d\u00f9ng cho th\u00fa nu\u00f4i");
                
                accepted = 0;
              }
              else
              {
                byte slotKind = getSlotKind(this.cursor);
                switch (this.activeSide)
                {
                case 0: 
                  BattleScreen.mainAction = 2;
                  BattleScreen.mainTarget = 9;
                  

                  // The command is written before the item is removed from the local cache (an
                  // emptied slot is cleared), and sent after.
                  this.mainCommand = messageSender.newMessage((byte)9, (byte)4).writeByte(0).writeShort(this.mainSkillIndex).writeShort(this.mainSkill.getShort("index")).writeInt(this.mainSkill.getItemId()).writeShort((short)slotKind).setValid(false);
                  

                  Player.localPlayer.getEquipCache(this.mainSkillIndex).consume(this.mainSkill.getShort("index"), this.mainSkill.getString2("cate"), this.mainSkill.getItemId(), 1, "Ng\u01b0\u1eddi s\u1eed d\u1ee5ng \u0111\u1ea1o c\u1ee5 chi\u1ebfn \u0111\u1ea5u  ");
                  if (hasPetAlive()) {
                    if (!isServer()) {
                      this.mainCommand.enqueue();
                    }
                    setState(8);
                    updateAutoWidget();
                  }
                  else
                  {
                    if (!isServer()) {
                      this.mainCommand.enqueue();
                    }
                    setState(2);
                    this.timer = -1;
                  }
                  break;
                case 1: 
                  BattleScreen.petAction = 2;
                  BattleScreen.petTarget = 9;
                  

                  // Pet version sends side byte 1 with the pet's skill data.
                  this.petCommand = messageSender.newMessage((byte)9, (byte)4).writeByte(1).writeShort(this.petSkillIndex).writeShort(this.petSkill.getShort("index")).writeInt(this.petSkill.getItemId()).writeShort((short)slotKind).setValid(false);
                  

                  Player.localPlayer.getEquipCache(this.petSkillIndex).consume(this.petSkill.getShort("index"), this.petSkill.getString2("cate"), this.petSkill.getItemId(), 1, "\u6218\u6597\u4f7f\u7528\u9053\u5177\u4eba ");
                  if (!isServer()) {
                    this.petCommand.enqueue();
                  }
                  setState(2);
                  this.timer = -1;
                  break;
                }
              }
              if (accepted == 0) {
                break;
              }
            }
            else if (this.state == 7)
            {
              // State 7, item: the named skill works only on kind mnst, useob must allow the
              // target, and items with zylx reliv only on Player fighters.
              GameItem skill;
              if (this.activeSide == 0) {
                skill = this.mainItem;
              } else {
                skill = this.petItem;
              }
              Entity[] side;
              int index;
              if (this.cursor <= 8)
              {
                side = this.myFighters;
                index = this.cursor;
              }
              else
              {
                side = this.enemyFighters;
                index = this.cursor - 9;
              }
              if (side[index] == null)
              {
                accepted = 0;
              }
              else if ((!side[index].isKind("mnst")) && 
                ("Qu\u1ef7 m\u1ecb tri\u1ec1n th\u00e2n".equals(skill.getName())))
              {
                MainMIDlet.showInfoNoIcon("K\u0129 n\u0103ng n\u00e0y ch\u1ec9 c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng v\u1edbi qu\u00e1i v\u1eadt");
                
                accepted = 0;
              }
              else if (checkTargetAllowed(skill.getString2("useob"), index))
              {
                accepted = 0;
              }
              else if (("reliv".equals(skill.getString2("zylx"))) && 
                (!(side[index] instanceof Player)))
              {
                MainMIDlet.showInfoNoIcon("K\u0129 n\u0103ng h\u1ed3i sinh ch\u1ec9 c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng cho ng\u01b0\u1eddi");
                
                accepted = 0;
              }
              else
              {
                applyCursor();
                commitItemAction();
              }
              if (accepted == 0) {
                break;
              }
            }
            else
            {
              // State 1, attack: any occupied slot is accepted, alive or not.
              Entity card;
              if (this.cursor <= 8) {
                card = this.myFighters[this.cursor];
              } else {
                card = this.enemyFighters[(this.cursor - 9)];
              }
              if (card == null) {
                break;
              }
              commitMainAction();
            }
            // After a confirm the vbac widget is hidden.
            setBgmEnabled(false);
            break;
          // One slot down, wrapping 0 to 7 locally and 9 to 16 on the other side.
          case 2048: 
          case 1: 
            if (this.cursor <= 8)
            {
              this.cursor -= 1;
              if (this.cursor < 0) {
                this.cursor = 7;
              }
            }
            else
            {
              this.cursor -= 1;
              if (this.cursor <= 8) {
                this.cursor = 16;
              }
            }
            break;
          // One slot up, wrapping 7 to 0 and 16 to 9.
          case 131072: 
          case 2: 
            if (this.cursor <= 8)
            {
              this.cursor += 1;
              if (this.cursor > 7) {
                this.cursor = 0;
              }
            }
            else
            {
              this.cursor += 1;
              if (this.cursor > 16) {
                this.cursor = 9;
              }
            }
            break;
          // Switches column by ±4 within the side: 2 becomes 6, 14 becomes 10.
          case 32768: 
          case 8192: 
          case 8: 
          case 4: 
            if (this.cursor <= 8) {
              if (this.cursor >= 4) {
                this.cursor -= 4; } else {
                this.cursor += 4;
              }
            }
            else if (this.cursor >= 13) {
              this.cursor -= 4; } else {
              this.cursor += 4;
            }
            break;
          }
          break;
        }
      }
    }
    return false;
  }
  
  /**
   * Touch handling for type 21: a tap inside the current side's columns and the rows' band sets
   * the cursor to that slot and confirms as key 16 would. The side comes from the cursor, so taps
   * on the other side are ignored.
   */
  @Override
  public final boolean handleKeyCombo(int screen, byte type, int x, int y)
  {
    if ((type == 21) && (!this.locked)) {
      // Rows span from one pitch above row 0 down to row 3.
      if ((y >= this.rowY[0] - this.rowSpacing) && (y <= this.rowY[3]))
      {
        boolean selfSide = this.cursor < 9;
        boolean outOfRange = false;
        boolean inRange = false;
        
        int[] mapCol = new int[2];
        if (selfSide)
        {
          // Local side: taps within 25 px of leftX[1] pick column 1 (slot + 4), the rest up to 25
          // px past leftX[0] column 0. Example leftX {210, 160}: x 170 gives column 1, x 200
          // column 0, x 250 is ignored.
          mapCol[0] = (this.leftX[0] + 25);
          mapCol[1] = (this.leftX[1] - 25);
          outOfRange = (x > mapCol[0]) || (x < mapCol[1]);
          if (!outOfRange) {
            inRange = (x > mapCol[1]) && (x < this.leftX[1] + 25);
          }
        }
        else
        {
          // Other side, rightX {30, 80}: bounds are −20 to 105; x from 55 up picks column 1, below
          // that column 0.
          mapCol[0] = (this.rightX[0] - 50);
          mapCol[1] = (this.rightX[1] + 25);
          outOfRange = (x < mapCol[0]) || (x > mapCol[1]);
          if (!outOfRange) {
            inRange = (x <= mapCol[0]) || (x >= this.rightX[0] + 25);
          }
        }
        if (!outOfRange)
        {
          int mapRow = 0;
          // The row is the first whose y lies below the tap: with rows 120, 180, 240, 300, y 150
          // picks row 1.
          for (int i = 0; i < this.rowY.length; i++) {
            if (y < this.rowY[i])
            {
              mapRow = i;
              break;
            }
          }
          if (selfSide) {
            this.cursor = (mapRow + (inRange ? 4 : 0));
          } else {
            this.cursor = (9 + mapRow + (inRange ? 4 : 0));
          }
          // Fakes a confirm key so all checks of handleKeyEvent apply.
          handleKeyEvent(0, (byte)10, 16);
          return false;
        }
      }
    }
    return false;
  }
  
  /**
   * Shows the menu for the current phase unless locked. In auto battle it keeps zdba attached and
   * visible with its round text; otherwise it shows rome for the main character while mainCommand
   * is unset, or peme for a live pet once it is set, and sets activeSide to match.
   */
  public final void updateAutoWidget()
  {
    if (!this.locked) {
      if (autoBattle)
      {
        if (this.autoBattleWidget == null)
        {
          this.autoBattleWidget = BattleScreen.instance.getBattleScene().getItem("zdba");
          if (this.autoBattleWidget.isEffectivelyVisible()) {
            this.autoBattleWidget.detach();
          }
          BattleScreen.instance.getBattleScene().addItem(this.autoBattleWidget);
        }
        if (!this.autoBattleWidget.isEffectivelyVisible()) {
          this.autoBattleWidget.setVisible(true);
        }
        // Without flag A the text shows rounds left before auto battle stops, e.g. 20 − 5 = 15.
        if (Player.localPlayer.isFlagA()) {
          ((TextReflow)this.autoBattleWidget.findByName("desc")).setText(UiLoader.translate("batt_zdro1", (Object[])null));
        } else {
          ((TextReflow)this.autoBattleWidget.findByName("desc")).setText(UiLoader.translate("batt_zdro", new Object[] { new StringBuffer().append(20 - BattleScreen.autoRounds).toString() }));
        }
      }
      else
      {
        if (this.mainCommand == null)
        {
          this.activeSide = 0;
          if (MainMIDlet.isLargeScreen())
          {
            Widget petmeW = BattleScreen.instance.getBattleScene().getItem("peme");
            if (petmeW.isEffectivelyVisible()) {
              petmeW.detach();
            }
          }
          Widget romeW = BattleScreen.instance.getBattleScene().getItem("rome");
          if ((MainMIDlet.isLargeScreen()) && 
            (romeW.isEffectivelyVisible())) {
            romeW.detach();
          }
          BattleScreen.instance.getBattleScene().addItem(romeW);
        }
        else if (hasPetAlive())
        {
          this.activeSide = 1;
          if (MainMIDlet.isLargeScreen())
          {
            Widget romeW = BattleScreen.instance.getBattleScene().getItem("rome");
            if (romeW.isEffectivelyVisible()) {
              romeW.detach();
            }
          }
          Widget petmeW = BattleScreen.instance.getBattleScene().getItem("peme");
          if ((MainMIDlet.isLargeScreen()) && 
            (petmeW.isEffectivelyVisible())) {
            petmeW.detach();
          }
          BattleScreen.instance.getBattleScene().addItem(petmeW);
        }
      }
    }
  }
  
  /**
   * True when the pet slot selfIndex + 4 holds a fighter with hp above 0.
   */
  private boolean hasPetAlive()
  {
    return (this.myFighters[(this.selfIndex + 4)] != null) && (this.myFighters[(this.selfIndex + 4)].getHp() > 0);
  }
  
  /**
   * Returns true when the target is not allowed, after showing a message. useob own requires the
   * chooser itself (player for side 0, pet at selfIndex + 4 for side 1); frien forbids it; any
   * other value allows every target.
   */
  private boolean checkTargetAllowed(String useob, int index)
  {
    boolean isPet = true;
    if ("own".equals(useob))
    {
      if ((this.activeSide == 0) && (index != this.selfIndex))
      {
        MainMIDlet.showInfoNoIcon("Thao t\u00e1c n\u00e0y ch\u1ec9 c\u00f3 th\u1ec3 ch\u1ecdn b\u1ea3n th\u00e2n");
        
        return isPet;
      }
      if ((this.activeSide == 1) && (index != this.selfIndex + 4))
      {
        MainMIDlet.showInfoNoIcon("Thao t\u00e1c n\u00e0y ch\u1ec9 c\u00f3 th\u1ec3 ch\u1ecdn b\u1ea3n th\u00e2n");
        
        return isPet;
      }
    }
    else if ("frien".equals(useob))
    {
      if ((this.activeSide == 0) && (index == this.selfIndex))
      {
        MainMIDlet.showInfoNoIcon("Thao t\u00e1c n\u00e0y ch\u1ec9 c\u00f3 th\u1ec3 ch\u1ecdn b\u1ea3n th\u00e2n");
        
        return isPet;
      }
      if ((this.activeSide == 1) && (index == this.selfIndex + 4))
      {
        MainMIDlet.showInfoNoIcon("Thao t\u00e1c n\u00e0y ch\u1ec9 c\u00f3 th\u1ec3 ch\u1ecdn b\u1ea3n th\u00e2n");
        
        return isPet;
      }
    }
    isPet = false;
    
    return isPet;
  }
  
  /**
   * Puts the cursor on a default target for useob: first live enemy, first live local fighter, or
   * the chooser itself; unknown values fall back to the local side.
   */
  private void selectTargetBy(String place)
  {
    if ("enemy".equals(place)) {
      this.cursor = findAliveSlot(9);
    } else if ("frien".equals(place)) {
      this.cursor = findAliveSlot(0);
    } else if ("own".equals(place)) {
      this.cursor = (this.activeSide == 0 ? this.selfIndex : this.selfIndex + 4);
    } else {
      this.cursor = findAliveSlot(0);
    }
  }
  
  /**
   * Sends message 9/7 for the main character with the pet id to bring in; the pet side sends
   * nothing.
   */
  public final void callPet(int petId)
  {
    switch (this.activeSide)
    {
    case 0: 
      BattleScreen.mainAction = 2;
      BattleScreen.mainTarget = 9;
      this.mainCommand = messageSender.newMessage((byte)9, (byte)7).writeInt(petId).setValid(false);
      // petId is kept for switchPet when the matching info 12 record arrives, and cleared on round
      // reset.
      this.petId = petId;
      if (hasPetAlive()) {
        if (!isServer()) {
          this.mainCommand.enqueue();
        }
        setState(8);
        updateAutoWidget();
      }
      else
      {
        if (!isServer()) {
          this.mainCommand.enqueue();
        }
        setState(2);
        this.timer = -1;
      }
      break;
    }
  }
  
  /**
   * Sends escape as message 9/9 with the side byte, following commitMainAction's sending steps.
   */
  public final void commitEscape()
  {
    switch (this.activeSide)
    {
    case 0: 
      BattleScreen.mainAction = 2;
      BattleScreen.mainTarget = 9;
      this.mainCommand = messageSender.newMessage((byte)9, (byte)9).writeByte(0).setValid(false);
      if (hasPetAlive()) {
        if (!isServer()) {
          this.mainCommand.enqueue();
        }
        setState(8);
        updateAutoWidget();
      }
      else
      {
        if (!isServer()) {
          this.mainCommand.enqueue();
        }
        setState(2);
        this.timer = -1;
      }
      break;
    case 1: 
      BattleScreen.petAction = 2;
      BattleScreen.petTarget = 9;
      this.petCommand = MainMIDlet.gameMenu.newMessage((byte)9, (byte)9).writeByte(1).setValid(false);
      if (!isServer()) {
        this.petCommand.enqueue();
      }
      setState(2);
      this.timer = -1;
      break;
    }
  }
  
  /**
   * Sends wait as message 9/8 for the active actor and sets its defendFlag.
   */
  public final void commitWait()
  {
    switch (this.activeSide)
    {
    case 0: 
      BattleScreen.mainAction = 8;
      
      this.myFighters[this.selfIndex].defendFlag = 1;
      
      this.mainCommand = messageSender.newMessage((byte)9, (byte)8).writeByte(0).setValid(false);
      if (hasPetAlive()) {
        if (!isServer()) {
          this.mainCommand.enqueue();
        }
        setState(8);
        updateAutoWidget();
      }
      else
      {
        if (!isServer()) {
          this.mainCommand.enqueue();
        }
        setState(2);
        this.timer = -1;
      }
      break;
    case 1: 
      BattleScreen.petAction = 8;
      
      this.myFighters[(this.selfIndex + 4)].defendFlag = 1;
      
      this.petCommand = MainMIDlet.gameMenu.newMessage((byte)9, (byte)8).writeByte(1).setValid(false);
      if (!isServer()) {
        this.petCommand.enqueue();
      }
      setState(2);
      this.timer = -1;
      break;
    }
  }
  
  /**
   * Enters an input state and prepares the cursor: 1 and 4 start on the first live enemy, 5 on the
   * first live local fighter, 6 and 7 on the default for the chosen skill's or item's useob, and 0
   * clears all choices and shows the menu. The new value is stored even if preparation throws.
   */
  public final void setState(int state)
  {
    try
    {
      // Locked scenes cannot choose, so choosing states become 2.
      if (this.locked) {
        switch (state)
        {
        case 1: 
        case 4: 
        case 5: 
        case 6: 
        case 7: 
        case 0: 
          state = 2;
          break;
        }
      } else {
        switch (state)
        {
        case 1: 
          this.cursor = findAliveSlot(9);
          setBgmEnabled(true);
          break;
        case 4: 
          this.cursor = findAliveSlot(9);
          break;
        case 5: 
          this.cursor = findAliveSlot(0);
          break;
        case 7: 
          GameItem item = this.activeSide == 0 ? this.mainItem : this.petItem;
          if (item != null) {
            selectTargetBy(item.getString2("useob"));
          }
          break;
        case 6: 
          ItemSlot skill = this.activeSide == 0 ? this.mainSkill : this.petSkill;
          selectTargetBy(((GameItem)skill.getItem()).getString2("useob"));
          break;
        case 0: 
          this.mainItem = null;
          this.mainSkill = null;
          this.mainSkillIndex = 0;
          this.petItem = null;
          this.petSkill = null;
          this.petSkillIndex = 0;
          updateAutoWidget();
        }
      }
    }
    catch (Exception e)
    {
      Console.error(new StringBuffer().append("setState:").append(state).append(" ").toString(), e);
    }
    finally
    {
      this.state = state;
    }
  }
  
  /**
   * Locking hides ch1 and ch2, ends auto battle with its widget and round count, and shows the
   * back button; unlocking reverses the visibility.
   */
  public final void setLocked(boolean locked)
  {
    this.locked = locked;
    Widget ch1 = BattleScreen.getInstance().getBattleScene().findByName("ch1");
    Widget ch2 = BattleScreen.getInstance().getBattleScene().findByName("ch2");
    if (this.locked)
    {
      if (ch1 != null) {
        ch1.setVisible(false);
      }
      if (ch2 != null) {
        ch2.setVisible(false);
      }
      autoBattle = false;
      if (this.autoBattleWidget != null)
      {
        this.autoBattleWidget.detach();
        this.autoBattleWidget = null;
      }
      Widget zdba = BattleScreen.instance.getBattleScene().getItem("zdba");
      if (zdba.isEffectivelyVisible()) {
        zdba.detach();
      }
      BattleScreen.autoRounds = 0;
      BattleScreen.instance.backButton.setVisible(true);
    }
    else
    {
      if (ch1 != null) {
        ch1.setVisible(true);
      }
      if (ch2 != null) {
        ch2.setVisible(true);
      }
      BattleScreen.instance.backButton.setVisible(false);
    }
  }
  
  @Override
  public final boolean onOutgoing(Packet req)
  {
    return false;
  }
  
  @Override
  public final boolean onIncoming(Packet req)
  {
    return false;
  }
  
  /**
   * Called when a scheduled task ends. Task 1 ending at 0 in manual play attacks by default for
   * the player and then a live pet; task 2 ending at 0 in auto play starts the next auto round;
   * task 3 releases the battle.
   */
  @Override
  public final void finish(int taskId)
  {
    if ((taskId == 1) && (this.timer == 0) && (!autoBattle))
    {
      this.timer = -1;
      TaskWorker.incWorker.removeTask(this, 1);
      BattleScreen.instance.getBattleScene().getItem("rome").detach();
      this.activeSide = 0;
      finishTurn();
      if (hasPetAlive())
      {
        BattleScreen.instance.getBattleScene().getItem("peme").detach();
        this.activeSide = 1;
        finishTurn();
      }
    }
    if ((taskId == 2) && (this.timer == 0) && (autoBattle))
    {
      this.timer = -1;
      TaskWorker.incWorker.removeTask(this, 2);
      BattleScreen.instance.getBattleScene().getItem("rome").detach();
      startAutoBattle();
    }
    if (taskId == 3) {
      cleanupBattle();
    }
  }
  
  /**
   * Runs one auto round: clears the choices, counts the round and replays the stored actions for
   * the player, then for a live pet.
   */
  public final void startAutoBattle()
  {
    this.activeSide = 0;
    if (!autoBattle) {
      TaskWorker.incWorker.removeTask(this, 1);
    }
    this.timer = -1;
    this.mainItem = null;
    this.mainSkill = null;
    this.petItem = null;
    this.petSkill = null;
    autoBattle = true;
    // Guards against overflow: at Integer.MAX_VALUE counting restarts from 1, so the stored value
    // becomes 2; normally 5 becomes 6.
    int rounds = BattleScreen.autoRounds >= Integer.MAX_VALUE ? 1 : 
      BattleScreen.autoRounds;
    
    BattleScreen.autoRounds = (rounds + 1);
    restoreState();
    if (hasPetAlive())
    {
      BattleScreen.instance.getBattleScene().getItem("peme").detach();
      this.activeSide = 1;
      restoreState();
    }
  }
  
  /**
   * Stops auto battle; if the scene is still choosing, the 40-second manual countdown restarts and
   * the menu returns.
   */
  public final void endAutoBattle()
  {
    TaskWorker.incWorker.removeTask(current, 2);
    autoBattle = false;
    if (this.autoBattleWidget != null)
    {
      this.autoBattleWidget.detach();
      this.autoBattleWidget = null;
    }
    BattleScreen.autoRounds = 0;
    if (this.state == 0)
    {
      this.timer = 40;
      TaskWorker.incWorker.schedule(this, 1, 0L, 1000L, 40);
      updateAutoWidget();
    }
  }
  
  /**
   * Replays the stored BattleScreen action for the active actor: 2 attack, 3 item, 5 catch, 8
   * wait; a missing action becomes an attack on the first live enemy. For the main character in
   * auto battle with flags A and C, a monster of kind by or bb switches the action to catching it.
   */
  private void restoreState()
  {
    switch (this.activeSide)
    {
    case 0: 
      if ((autoBattle) && 
        (Player.localPlayer.isFlagA()) && (Player.localPlayer.isFlagC()))
      {
        int side = 0;
        // side ends 0 when a by or bb monster was found or no monster exists, and 1 when monsters
        // exist but none of those kinds.
        for (int i = 0; i < this.enemyFighters.length; i++) {
          if ((this.enemyFighters[i] != null) && (this.enemyFighters[i].isKind("mnst")))
          {
            if ((this.enemyFighters[i].getKind().equals("by")) || 
              (this.enemyFighters[i].getKind().equals("bb")))
            {
              // remember the planned action so it can be restored once no catchable monster is left
              if (BattleScreen.mainAction != 5)
              {
                BattleScreen.savedTarget = BattleScreen.mainTarget;
                BattleScreen.savedAction = BattleScreen.mainAction;
              }
              // The catch targets the monster's facing value.
              BattleScreen.mainTarget = this.enemyFighters[i].facing;
              BattleScreen.mainAction = 5;
              side = 0;
              break;
            }
            side = 1;
          }
        }
        // Once no such monster remains, the action saved before catching comes back and the saved
        // copy is cleared; e.g. a saved item action on slot 11 returns after the by monster is
        // gone.
        if ((side != 0) && 
          (BattleScreen.savedAction != 0))
        {
          BattleScreen.mainTarget = BattleScreen.savedTarget;
          BattleScreen.mainAction = BattleScreen.savedAction;
          BattleScreen.savedTarget = 0;
          BattleScreen.savedAction = 0;
        }
      }
      this.cursor = BattleScreen.mainTarget;
      if (BattleScreen.mainAction == 0)
      {
        this.cursor = findAliveSlot(9);
        BattleScreen.mainAction = 2;
      }
      BattleScreen.mainTarget = this.cursor;
      // Other action values commit nothing.
      switch (BattleScreen.mainAction)
      {
      case 2: 
        commitMainAction();
        break;
      case 3: 
        useItemOnTarget();
        break;
      case 5: 
        tryCatchMonster();
        break;
      case 8: 
        commitWait();
      }
      setBgmEnabled(false);
      break;
    case 1: 
      this.cursor = BattleScreen.petTarget;
      if (BattleScreen.petAction == 0)
      {
        this.cursor = findAliveSlot(9);
        BattleScreen.petAction = 2;
      }
      BattleScreen.petTarget = this.cursor;
      switch (BattleScreen.petAction)
      {
      case 2: 
        commitMainAction();
        break;
      case 3: 
        // Pet item replay works like useItemOnTarget: no item means attack; an emptied target slot
        // is replaced by the pet for own, else by the first live fighter.
        boolean succ = isItemSet(BattleScreen.petItem);
        if (!succ) {
          BattleScreen.petItem = null;
        }
        if (BattleScreen.petItem == null)
        {
          this.cursor = findAliveSlot(9);
          BattleScreen.petTarget = this.cursor;
          commitMainAction();
          break;
        }
        if (this.cursor <= 8)
        {
          if (this.myFighters[this.cursor] == null) {
            if ("own".equals(BattleScreen.petItem.getString2("useob"))) {
              this.cursor = (this.selfIndex + 4);
            } else {
              this.cursor = findAliveSlot(0);
            }
          }
        }
        else if (this.enemyFighters[(this.cursor - 9)] == null) {
          this.cursor = findAliveSlot(9);
        }
        setItem(BattleScreen.petItem);
        applyCursor();
        commitItemAction();
        break;
      case 8: 
        commitWait();
      }
      setBgmEnabled(false);
    }
  }
  
  /**
   * Asks process to end the battle on its next call; the argument is not read.
   */
  public final void requestReload(boolean b)
  {
    this.reloadPending = true;
  }
  
  /**
   * The server has answered the turn: the countdown stops, so no default action follows.
   */
  public final void stopWaiting()
  {
    this.timer = -1;
    TaskWorker.incWorker.removeTask(this, 1);
    TaskWorker.incWorker.removeTask(this, 2);
  }
  
  /**
   * Returns to the map after task 3: closes rpri on large screens, leaves the batl screen,
   * re-enables the board, refreshes the activity screen on small and large layouts, sends deferred
   * packets and ticks the pets of selected units. cleanupBattle runs separately when task 3
   * finishes.
   */
  private void finishBattle()
  {
    try
    {
      this.timer = -1;
      this.resetPending = false;
      if (MainMIDlet.isLargeScreen())
      {
        Widget rpriw = MainMIDlet.getWidget("rpri");
        if (rpriw != null) {
          rpriw.detach();
        }
      }
      if ("batl".equals(UiLoader.getCurrentScreen().name)) {
        MainMIDlet.showWidget(ActivityScreen.instance.loadRiskScreen());
      }
      RiskScene.instance.getBoard().setEntitiesEnabled(true);
      RiskScene.instance.getBoard().setEffect(0);
      boolean refresh = MainMIDlet.isLargeScreen();
      if (!refresh)
      {
        MainMIDlet.getInstance();
        refresh = MainMIDlet.isSmallScreen();
      }
      if (refresh) {
        try
        {
          ActivityScreen.instance.onShow();
        }
        catch (Exception e)
        {
          Console.error("battleEnd update", e);
        }
      }
      flushDeferredCommands();
      Enumeration enumeration = RiskScene.selectedUnits.elements();
      while (enumeration.hasMoreElements())
      {
        Player player = (Player)enumeration.nextElement();
        if (player != null) {
          player.tickPets();
        }
      }
    }
    catch (Exception e)
    {
      Console.error("battleEnd", e);
    }
  }
  
  /**
   * Leaves the battle at once without waiting for records: the same screen steps as finishBattle
   * minus the activity refresh and pet ticks, then cleanupBattle.
   */
  public final void abortBattle()
  {
    this.timer = -1;
    this.resetPending = false;
    if (MainMIDlet.isLargeScreen())
    {
      Widget rpriw = MainMIDlet.getWidget("rpri");
      if (rpriw != null) {
        rpriw.detach();
      }
    }
    if ("batl".equals(UiLoader.getCurrentScreen().name)) {
      MainMIDlet.showWidget(ActivityScreen.instance.loadRiskScreen());
    }
    RiskScene.instance.getBoard().setEntitiesEnabled(true);
    RiskScene.instance.getBoard().setEffect(0);
    flushDeferredCommands();
    cleanupBattle();
  }
  
  public final int getActiveSide()
  {
    return this.activeSide;
  }
  
  /**
   * False while waiting for or replaying results, states 2 and 3.
   */
  public final boolean isIdle()
  {
    return (this.state != 2) && (this.state != 3);
  }
  
  public final boolean isServer()
  {
    return this.isServer;
  }
  
  @Override
  public final String getTaskName()
  {
    return "BattleSceneTask";
  }
  
  /**
   * Fills the skill list for the active side. On the middle layout it is padded with blank
   * entries to 30 rows.
   */
  public final void refillItemList()
  {
    int size;
    
    Widget baus = MainMIDlet.openFrame("baus", new ValueNode());
    LayoutPanel pali = (LayoutPanel)baus.findByName("pali");
    pali.invalidateAncestors();
    if (this.activeSide == 0)
    {
      // Side 0 lists the player's usable items; the pet side lists its skills, or nothing without
      // an active pet.
      Cache requested = Player.localPlayer.collectUsableItems();
      size = requested.size();
      for (int i = 0; i < size; i++) {
        pali.addItem((GameItem)requested.getAt(i));
      }
      // In autoMode the first listed item becomes autoTarget.
      if (this.autoMode) {
        this.autoTarget = ((GameItem)requested.getAt(0));
      }
    }
    else
    {
      GhostCharacter pet = Player.localPlayer.getActivePet();
      if (pet != null)
      {
        ChainHead requested = pet.getSkillList();
        size = requested.size();
        for (int i = 0; i < size; i++) {
          pali.addItem((GameItem)requested.getAt(i));
        }
      }
      else
      {
        size = 0;
      }
    }
    MainMIDlet.getInstance();
    // Only the middle layout pads with blank GameItem entries, so 12 items get 18 blanks.
    if ((!MainMIDlet.isLargeScreen()) && (!MainMIDlet.isSmallScreen()) && (size < 30)) {
      while (size < 30)
      {
        pali.addItem(new GameItem());
        size++;
      }
    }
    MainMIDlet.getInstance();
    if (!MainMIDlet.isSmallScreen())
    {
      MainMIDlet.refreshScreen();
    }
    else
    {
      Widget first = pali.firstSelectable();
      if (first != null)
      {
        first.onLayout();
        first.markClean();
      }
    }
  }
  
  /**
   * True when the id was recorded in statsMap as a pet of the local player in this battle.
   */
  public final boolean hasPet(int pettype)
  {
    return this.statsMap.containsKey(new Integer(pettype));
  }
  
  /**
   * Drops every queued packet.
   */
  public final synchronized void clearPending()
  {
    this.pendingCommands.removeAllElements();
  }
  
  /**
   * Removes and returns the oldest queued packet, or null; synchronized on this scene like
   * queueCommands.
   */
  private synchronized Packet pollCommand()
  {
    if (this.pendingCommands.size() <= 0) {
      return null;
    }
    Packet earlier = (Packet)this.pendingCommands.elementAt(0);
    this.pendingCommands.removeElement(earlier);
    return earlier;
  }
  
  /**
   * Appends the non-null packets in order; process polls them in state 2.
   */
  public final synchronized void queueCommands(Packet[] incoming)
  {
    int len = incoming.length;
    for (int i = 0; i < len; i++) {
      if (incoming[i] != null) {
        this.pendingCommands.addElement(incoming[i]);
      }
    }
  }
  
  /**
   * Picks a target for the stored mainItem by its useob and, when usable, stores item, target and
   * action 3 in BattleScreen. Returns true when the item cannot be used, with a message saying
   * why, and false otherwise, including when no item is set.
   */
  public final boolean tryUseItem()
  {
    boolean flag = false;
    if (this.mainItem == null) {
      flag = false;
    } else {
      int t;
      
      GameItem item = this.mainItem;
      String useob = item.getString2("useob");
      String upzylx = item.getString2("zylx");
      // enemy: first live enemy; the named skill is refused unless that enemy is of kind mnst.
      if (useob.equals("enemy"))
      {
        t = findAliveSlot(9);
        if ((!this.enemyFighters[(t - 9)].isKind("mnst")) && 
          ("Qu\u1ef7 m\u1ecb tri\u1ec1n th\u00e2n".equals(item.getName())))
        {
          MainMIDlet.showInfoNoIcon("K\u0129 n\u0103ng n\u00e0y ch\u1ec9 c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng v\u1edbi qu\u00e1i v\u1eadt");
          
          flag = true;
        }
      }
      else if (useob.equals("own"))
      {
        // own: the player's own slot, always accepted.
        t = this.selfIndex;
        flag = false;
      }
      else if (useob.equals("frien"))
      {
        // frien: first live local fighter other than the player among entries 0–7; t is −1 if
        // there is none.
        int length = this.myFighters.length;
        t = 0;
        for (int i = 0; i < length; i++) {
          if (i != this.myFighters.length - 1) {
            if ((this.myFighters[i] != null) && 
              (this.myFighters[i].getHp() > 0) && (i != this.selfIndex))
            {
              t = i;
              break;
            }
            t = -1;
          }
        }
        if (t == -1)
        {
          MainMIDlet.showInfoNoIcon("Thao t\u00e1c n\u00e0y kh\u00f4ng th\u1ec3 ti\u1ebfn h\u00e0nh");
          flag = true;
        }
        // Items with zylx reliv on a non-Player target switch to findFirstNonPet's result, or are
        // refused when it returns −1.
        if ((!flag) && ("reliv".equals(upzylx)) && (!(this.myFighters[t] instanceof Player)))
        {
          t = findFirstNonPet(this.myFighters);
          if (t == -1)
          {
            MainMIDlet.showInfoNoIcon("K\u0129 n\u0103ng h\u1ed3i sinh ch\u1ec9 c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng cho ng\u01b0\u1eddi");
            flag = true;
          }
        }
      }
      else
      {
        // Any other useob: first live local fighter, with the same reliv check.
        t = findAliveSlot(0);
        if (("reliv".equals(upzylx)) && (!(this.myFighters[t] instanceof Player)))
        {
          t = findFirstNonPet(this.myFighters);
          if (t == -1)
          {
            MainMIDlet.showInfoNoIcon("K\u0129 n\u0103ng h\u1ed3i sinh ch\u1ec9 c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng cho ng\u01b0\u1eddi");
            flag = true;
          }
        }
      }
      // Only an accepted item is stored.
      if (!flag)
      {
        BattleScreen.mainItem = item;
        BattleScreen.mainTarget = t;
        BattleScreen.mainAction = 3;
      }
    }
    return flag;
  }
}
