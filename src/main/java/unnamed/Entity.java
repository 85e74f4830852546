/*
 * Represents one map character, such as an NPC, monster or pet, on top of the stat store it
 * extends. It covers the character's NPC menu, its script commands, its battle number pop-ups and
 * what it draws around its Piece. readMenus and addMenuEntries fill menuEntries from the stream.
 * showNpcMenu turns those entries into a popup, via buildNpcMenu on small screens or
 * setupMenuScreen plus buildMenuItem on large ones. invoke serves script commands, and blocking
 * commands return whatever sits in scriptResult once the runner's wait ends. Battle feedback runs
 * through queueActions, then setAnimPlaying(true), then updateActions and drawActions on every
 * frame, all sharing pendingActions, lastAction and the number sprites.
 */
package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class Entity
  extends CharacterStats
  implements ScriptCallHandler, ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate, Renderable
{
  /**
   * Static, so it loads once when the class initializes and is shared by every instance; canDraw
   * paints it under each entity.
   */
  public static final Image shadowImage = ResourceCache.instance.getResourceDirect("shdw.cpng").getImage();
  /**
   * Static channel that invoke uses to build and enqueue every outgoing packet.
   */
  public static MessageChannel network = MainMIDlet.gameMenu;
  /**
   * Always points at this object; initCharacter asks it for the NPC animation model.
   */
  protected CharacterStats self = this;
  public boolean busy = false;
  /**
   * -1 is the reset value restored by resetAnimState.
   */
  public int currentAnimId = -1;
  public AnimatedSprite talkAnim;
  public int posX;
  public int posY;
  public int hpValue = 0;
  public int mpValue = 0;
  public int expValue = 0;
  public int defendState = 0;
  public int attackValue = 0;
  public int counterType = 0;
  public int counterValue = 0;
  public int defendFlag = 0;
  public int protectFlag = 0;
  public int stunValue = 0;
  public int slowValue = 0;
  public int poisonValue = 0;
  /**
   * -1 is the reset value restored by resetAllState.
   */
  public int hitState = -1;
  public int buffValue = 0;
  public int debuffValue = 0;
  public int shieldValue = 0;
  public int catchFlag = 0;
  /**
   * copyTo hands these four Vector references to the copy, so a copy and its source share the same
   * lists. Clearing them in resetAllState empties both.
   */
  public Vector buffList = new Vector();
  public Vector debuffList = new Vector();
  public Vector petList = new Vector();
  public Vector itemList = new Vector();
  /**
   * Each element is a String[]: [0] is the kind ("hp" or anything else), [1] is the value, [2] is
   * "1" to draw the battle marker. Created lazily by queueActions.
   */
  public Vector pendingActions;
  /**
   * Compared by identity with the queue head; updateActions only animates once the two are the
   * same array.
   */
  public String[] lastAction;
  protected Piece character = new Piece();
  boolean paused = false;
  public boolean animPlaying = false;
  /**
   * Each Vector holds [type, Integer id, description, ...extra fields] in the order
   * readMenuEntries stores them.
   */
  Vector[] menuEntries;
  private ScriptRunner talkScript;
  private PopupBox menuScreen;
  private AnimatedSprite questAnim;
  private String actionAnimName;
  private Cache overlayAnims;
  private ActionWidget speechBubble;
  /**
   * Frame counter for speechBubble, reset by showSpeech and advanced by drawSpeech.
   */
  private int speechTicks;
  /**
   * Frame counter for sayBubble, reset by showSayBubble and advanced by drawSayBubble.
   */
  private int speechTicks2;
  private ActionWidget sayBubble;
  private AnimatedSprite healNumAnim;
  private AnimatedSprite damageNumAnim;
  AnimatedSprite effectAnim;
  private AnimatedSprite deathAnim;
  /**
   * invoke reads and clears this after a runner's wait, and the value becomes the script command's
   * result.
   */
  public Object scriptResult;
  public boolean disabled;
  /**
   * Values below 9 pick the "btalkr" bubble template and place it left of posX; other values pick
   * "btalkl" at posX.
   */
  public int facing;
  /**
   * Grown one element at a time by addPathPoint and cleared by resetAnimState.
   */
  public int[] pathPoints;

  /**
   * Small-screen menu builder. Every entry, including "talk" entries, becomes an item in the
   * "nmenu" panel of a fresh "pplt" popup. Each item carries a ValueNode with the id, the text and
   * this entity. An exception stops the loop and is logged with the index reached, so the
   * remaining entries are not added.
   */
  private synchronized void buildNpcMenu()
  {
    if (menuScreen != null) {
      menuScreen = null;
    }
    menuScreen = MainMIDlet.createPopup("pplt", new ValueNode());
    menuScreen.disableAutoClose(false);

    int i = 0;
    try {
      for (i = 0; i < menuEntries.length; i++) {
        Vector entry = menuEntries[i];

        // The panel lookup is repeated on every pass but always returns the same "nmenu" panel of
        // menuScreen.
        LayoutPanel panel = (LayoutPanel)menuScreen.findByName("nmenu");

        ValueNode carrier = new ValueNode();
        // Element 1 is the Integer id read from the stream; it becomes both the carrier's "id" and
        // the item's id.
        int id = ((Integer)entry.elementAt(1)).intValue();
        carrier.setInt("id", id);
        carrier.setValue("txt", (String)entry.elementAt(2));
        carrier.setValue("npc", this);
        String type = (String)entry.elementAt(0);

        if ("task".equals(type)) {
          QuestEntry task = new QuestEntry();
          // For task entries, element 3 is the task id, element 4 is shown as the name and element
          // 5 is the state.
          task.setInt2("id", ((Integer)entry.elementAt(3)).intValue());
          task.setString("name", (String)entry.elementAt(4));

          String state = (String)entry.elementAt(5);
          task.setString("state", state);
          task.setEmpty(false);
          carrier.setValue("task", task);
          // A state of "over" selects the "ui_npcm_wh" icon; every other state selects
          // "ui_npcm_gt".
          carrier.setValue("icon", "over".equals(state) ? "ui_npcm_wh.cpng" : "ui_npcm_gt.cpng");
        }
        else if ("talk".equals(type)) {
          String script = (String)entry.elementAt(3);
          // Each "talk" entry replaces talkScript, so only the last one survives. This
          // small-screen path never starts it.
          talkScript = new ScriptRunner(getName(), script, this);
          talkScript.setHandler(this);
        } else if ("cscpt".equals(type)) {
          String cscpt = (String)entry.elementAt(3);
          // The runner travels in the carrier under "cscpt", so the menu item can reach its
          // script.
          ScriptRunner runner = new ScriptRunner(getName(), cscpt, this);
          runner.setHandler(this);
          carrier.setValue("cscpt", runner);
        }
        FocusableItem item = (FocusableItem)panel.addItem(carrier);
        item.id = id;
        // The action names the entry type. For example, a "task" entry gets
        // "slmenu(task,this.datapd)".
        item.setActionName(new StringBuffer().append("slmenu(").append(type).append(",this.datapd)").toString());
      }
    } catch (Exception e) {
      // Also reached when menuEntries is null, because the length read throws before any item is
      // added.
      Console.error(new StringBuffer().append("getNpeMenuPop-->").append(menuEntries).append(",").append(i).append("  ").toString(), e);
    }
  }

  /**
   * Large-screen counterpart of one buildNpcMenu pass; menuScreen must already exist from
   * setupMenuScreen. Task entries go into the "nmenu" panel and are the only ones returned. "talk"
   * entries only set talkScript and add no item. "cscpt" and any other type go into the "omenu"
   * panel. The method returns null for every non-task entry.
   */
  private synchronized Widget buildMenuItem(Vector v)
  {
    LayoutPanel npcMenu = (LayoutPanel)menuScreen.findByName("nmenu");
    LayoutPanel omenu = (LayoutPanel)menuScreen.findByName("omenu");
    ValueNode carrier = new ValueNode();
    int id = ((Integer)v.elementAt(1)).intValue();
    carrier.setInt("id", id);
    carrier.setValue("txt", (String)v.elementAt(2));
    carrier.setValue("npc", this);
    String type = (String)v.elementAt(0);
    FocusableItem item = null;
    if ("task".equals(type)) {
      QuestEntry task = new QuestEntry();
      task.setInt2("id", ((Integer)v.elementAt(3)).intValue());
      String state = (String)v.elementAt(5);
      task.setString("name", (String)v.elementAt(4));
      task.setString("state", state);
      task.setEmpty(false);
      carrier.setValue("task", task);
      // Overwrites the "txt" set above, so a task item shows the task name from element 4 rather
      // than the entry description.
      String tx = (String)v.elementAt(4);
      // Tasks whose state is not "over" get the name wrapped in an "sp" tag with the listed
      // attributes; finished tasks keep the plain name.
      if (!"over".equals(state)) {
        tx = StringUtil.wrapTag((String)v.elementAt(4), "sp", new String[] { "ct", "tgree" });
      }
      carrier.setValue("txt", tx);
      carrier.setValue("icon", "over".equals(state) ? "ui_npcm_wh.cpng" : "ui_npcm_gt.cpng");
      item = (FocusableItem)npcMenu.addItem(carrier);
      item.id = id;
      item.setActionName(new StringBuffer().append("slmenu(").append(type).append(",this.datapd)").toString());
    }
    else if ("talk".equals(type)) {
      String script = (String)v.elementAt(3);
      talkScript = new ScriptRunner(getName(), script, this);
      talkScript.setHandler(this);
    } else {
      if ("cscpt".equals(type)) {
        String cscpt = (String)v.elementAt(3);
        ScriptRunner runner = new ScriptRunner(getName(), cscpt, this);
        runner.setHandler(this);
        carrier.setValue("cscpt", runner);
      }
      // entries of the other menu are never returned as focus target
      FocusableItem otherItem = (FocusableItem)omenu.addItem(carrier);
      otherItem.id = id;
      otherItem.setActionName(new StringBuffer().append("slmenu(").append(type).append(",this.datapd)").toString());
    }
    return item;
  }

  /**
   * Serves the "guide" script command. args[0] names the popup template, [1] is the message, [2]
   * selects the picture and [3] is an option string. The method blocks the script thread until the
   * runner is signalled, then returns scriptResult, or "" when that is null.
   */
  private Object runGuideScript(ScriptRunner runner, Object[] args) {
    String prompt = (String)args[0];
    String szChat = (String)args[1];
    String picture = (String)args[2];
    AnimatedSprite anmt = null;
    // "" copies this character's own animation, a single space makes an empty sprite, and anything
    // else loads "<picture>.anmt". A missing resource leaves anmt null.
    if ("".equals(picture)) {
      anmt = (AnimatedSprite)character.getAnimation().copyTo(null, false);
    } else if (" ".equals(picture)) {
      anmt = AnimatedSprite.create(null);
    } else {
      AnimatedSprite rec = (AnimatedSprite)ResourceCache.instance.getResourceDirect(new StringBuffer().append(picture).append(".anmt").toString());
      if (rec != null) {
        anmt = (AnimatedSprite)rec.copyTo(null, false);
      }
    }
    String[] itemplrKeys;
    if ("".equals(args[3]))
      itemplrKeys = new String[0];
    else {
      // Options use the form "key=text|key=text". For example, "a=Yes|No" gives keys {"a", null}
      // and texts {"Yes", "No"}.
      itemplrKeys = StringUtil.split((String)args[3], '|');
    }
    String[] itemplText = new String[itemplrKeys.length];
    String[] itemplKey = new String[itemplrKeys.length];
    int nLen = itemplrKeys.length;
    for (int i = 0; i < nLen; i++) {
      String[] item = StringUtil.split(itemplrKeys[i], '=');
      // Any piece that does not split into exactly two parts gets a null key and shows its first
      // part as text.
      if (item.length == 2) {
        itemplKey[i] = item[0];
        itemplText[i] = item[1];
      } else {
        itemplKey[i] = null;
        itemplText[i] = item[0];
      }
    }
    ValueNode carrier = new ValueNode();
    carrier.setValue("anmt", anmt);
    carrier.setValue("mess", szChat);
    carrier.setValue("script", runner);
    // Here args[0] is used as the popup template name; the "say" command uses its first argument
    // as the speaker instead.
    PopupBox popup = MainMIDlet.createPopup(prompt, null);
    // Binds the popup to the carrier, so its widgets read "anmt", "mess" and "script" from it.
    carrier.addChild(popup, true);
    LayoutPanel list = (LayoutPanel)popup.findByName("meli");
    FocusableItem firstEntry = null;
    if (list != null) {
      list.invalidateAncestors();
      for (int i = 0; i < itemplKey.length; i++) {
        FocusableItem entry = (FocusableItem)list.addItem(carrier);
        entry.setLabel(itemplText[i]);
        // A null key appends as the text "null" through StringBuffer, giving
        // "ntguide(null,this.datapd)".
        entry.setActionName(new StringBuffer().append("ntguide(").append(itemplKey[i]).append(",this.datapd)").toString());
        if (firstEntry == null) {
          firstEntry = entry;
        }
      }
    }
    MainMIDlet.showPopup(popup);
    if (firstEntry != null) {
      // Moves guide focus to the first option, only when the template has a "meli" list and at
      // least one option was given.
      GuideHandler.instance.onTransition(firstEntry, popup);
    }
    // Blocks until the runner is signalled; the answer is expected in scriptResult by then.
    runner.waitForSignal();
    Object result = this.scriptResult;
    this.scriptResult = null;
    return result == null ? "" : result;
  }

  /**
   * Chooses the large-screen menu layout by counting entries, with "talk" entries ignored. Only
   * tasks gives "pplt2", only other types gives "pplt3", no countable entries gives "pplt1", and
   * both kinds keep the base "pplt" popup. For example, [talk, task, task] gives task_c 2 and
   * menu_c 0, so "pplt2" is used.
   */
  private synchronized void setupMenuScreen(Vector[] meList)
  {
    int menu_c = 0;
    int task_c = 0;
    for (int i = 0; i < meList.length; i++) {
      String type = (String)meList[i].elementAt(0);
      if ("talk".equals(type)) {
        continue;
      }
      if ("task".equals(type)) {
        task_c++;
      } else {
        menu_c++;
      }
    }
    if (menuScreen != null)
      menuScreen = null;
    String template;
    if ((task_c > 0) && (menu_c == 0))
      template = "pplt2";
    else if ((task_c == 0) && (menu_c > 0))
      template = "pplt3";
    else if ((task_c == 0) && (menu_c == 0))
      template = "pplt1";
    else {
      template = "";
    }
    PopupBox screen = MainMIDlet.createPopup("pplt", new ValueNode());
    // In the mixed case no carrier is attached to menuScreen; invoke checks for a null owner
    // before writing reply data into it.
    if ("".equals(template)) {
      menuScreen = screen;
    } else {
      ValueNode carrier = new ValueNode();
      // The opened template is bound to a fresh carrier, which invoke later reaches through
      // menuScreen.getOwner() to show replies in place.
      menuScreen = MainMIDlet.openPopup(screen, template);
      carrier.addChild(menuScreen, true);
    }
    menuScreen.disableAutoClose(false);
  }

  /**
   * Reads count entries. Each one is an int id, a UTF description and a UTF type. A "task" entry
   * then has an int task id and two UTF strings, and "talk" or "cscpt" entries have one UTF
   * script; other types have nothing more. The stored order puts the type first. A negative count
   * makes the array allocation throw NegativeArraySizeException.
   */
  private static Vector[] readMenuEntries(byte count, DataInputStream in) throws IOException {
    Vector[] menuEntries = new Vector[count];
    for (int i = 0; i < count; i++) {
      menuEntries[i] = new Vector();
      int dataId = in.readInt();
      String desc = in.readUTF();
      String type = in.readUTF();
      menuEntries[i].addElement(type);
      menuEntries[i].addElement(new Integer(dataId));
      menuEntries[i].addElement(desc);
      if ("task".equals(type)) {
        int taskId = in.readInt();
        String stat = in.readUTF();
        String tip = in.readUTF();
        // The menu builders use element 4 (the first of the two strings) as the task name and
        // element 5 (the second) as the task state.
        menuEntries[i].addElement(new Integer(taskId));
        menuEntries[i].addElement(stat);
        menuEntries[i].addElement(tip);
      } else if ("talk".equals(type)) {
        String script = in.readUTF();
        menuEntries[i].addElement(script);
      } else if ("cscpt".equals(type)) {
        String script = in.readUTF();
        menuEntries[i].addElement(script);
      }
    }
    return menuEntries;
  }

  public final void releaseCharacter() {
    if (character != null)
      character.resetMovement();
  }

  public final boolean isIdle() {
    // A disabled entity is never idle; otherwise the Piece decides.
    return !this.disabled ? character.isHead() : false;
  }

  public void updateCharacter()
  {
    character.unlink(); } 
  /**
   * Opens this NPC's menu, only when no battle scene is active. Large screens lay out the screen
   * and items separately and start talkScript if one exists, while small screens use buildNpcMenu.
   * Each stage logs its own failure, so a screen that was created is still shown.
   */
  public final synchronized void showNpcMenu() {
    int i = 0;

    ActivityScreen.refreshTab();
    ActivityScreen.clearPending();
    try {
      if (BattleScene.current == null) {
        Widget firstItem = null;
        if (MainMIDlet.isLargeScreen()) {
          try {
            setupMenuScreen(menuEntries);
          } catch (Exception e1) {
            Console.error(new StringBuffer().append("sNmAnd1:").append(menuEntries).append(",").toString(), e1);
          }
          try {
            if (menuEntries != null)
              for (i = 0; i < menuEntries.length; i++) {
                Widget item = buildMenuItem(menuEntries[i]);
                // keep the first item that was built
                firstItem = (item == null || firstItem != null) ? firstItem : item;
              }
          } catch (Exception e2) {
            Console.error(new StringBuffer().append("sNmAnd2:").append(menuEntries).append(",").toString(), e2);
          }

          if (talkScript != null)
            talkScript.start(false);
        } else {
          buildNpcMenu();
        }
        if (menuScreen != null) {
          // Registers this entity as the chat panel before the popup appears.
          ActivityScreen.chatPanel = this;
          MainMIDlet.showPopup(menuScreen);
          if (firstItem != null)
            GuideHandler.instance.onTransition(firstItem, menuScreen);
        }
      }
    }
    catch (Exception e) {
      Console.error("Entity.showNpcMenu", e);
    }
  }

  public final AnimatedSprite getCharacterSprite() {
    return character.getAnimation();
  }

  public final int getCharacterX() {
    return character.getPixelX();
  }

  public final int getCharacterY()
  {
    return character.getPixelY();
  }

  /**
   * Clears the per-action battle values. Status effects, mp and the lists are left for
   * resetAllState.
   */
  public final void resetAnimState()
  {
    currentAnimId = -1;
    hpValue = 0;
    expValue = 0;
    defendState = 0;
    attackValue = 0;
    counterType = 0;
    pathPoints = null;
    counterValue = 0;
    defendFlag = 0;
    protectFlag = 0;
    catchFlag = 0;
  }

  /**
   * Full reset. The four lists are emptied in place, so any copy made with copyTo sees them
   * emptied too.
   */
  public final void resetAllState() {
    resetAnimState();
    mpValue = 0;
    stunValue = 0;
    slowValue = 0;
    poisonValue = 0;
    hitState = -1;
    buffValue = 0;
    debuffValue = 0;
    shieldValue = 0;
    buffList.removeAllElements();
    debuffList.removeAllElements();
    petList.removeAllElements();
    itemList.removeAllElements();
  }

  /**
   * Drops queued actions and the heal, damage and effect sprites, but leaves deathAnim, lastAction
   * and animPlaying unchanged. It always returns true.
   */
  public final boolean clearPending()
  {
    if (pendingActions != null)
      pendingActions.removeAllElements();
    damageNumAnim = null;
    healNumAnim = null;
    effectAnim = null;
    return true;
  }

  /**
   * Per-frame step that does nothing unless animPlaying is set. The first frame after a new head
   * appears only stores it in lastAction; the following frames animate it. An "hp" value of 0
   * plays the death sprite, a positive value shows a heal number and a negative value shows its
   * absolute value as damage. Any other kind shows its raw value as an effect. Once the sprite
   * ends, the head is removed and animPlaying turns off, so each start plays one action.
   */
  public final void updateActions() {
    if (animPlaying) {
      if ((talkAnim != null) && (!talkAnim.isEnd())) {
        talkAnim.nextFrame();
      }

      if ((pendingActions != null) && (pendingActions.size() > 0)) {
        String[] action = (String[])pendingActions.elementAt(0);
        if (lastAction == action) {
          if (lastAction != null) {
            // Element 1 is parsed before the kind is checked, so it must be an integer string for
            // every kind of action.
            int nValue = Integer.parseInt(lastAction[1]);
            boolean over = true;
            if ("hp".equals(lastAction[0])) {
              if (nValue == 0) {
                if (deathAnim == null) {
                  // Sprites are created lazily on the first animated frame and dropped at their
                  // end, so the next action gets a fresh one.
                  AnimatedSprite damageAnim = (AnimatedSprite)ResourceCache.instance.getResourceDirect("ba_wmz.anmt");
                  deathAnim = (AnimatedSprite)damageAnim.copyTo(null, false);
                  deathAnim.setOrigin(posX, posY - character.getHeight() - 20);
                }
                deathAnim.nextFrame();
                if (deathAnim.isEnd()) {
                  deathAnim = null;
                } else {
                  over = false;
                }
              } else if (nValue > 0) {
                String healValue = new StringBuffer().append(nValue).toString();
                if (healNumAnim == null) {
                  AnimatedSprite healAnim = (AnimatedSprite)ResourceCache.instance.getResourceDirect("ba_gj1.anmt");
                  // Sets the digit glyph set on the cached template before it is copied, so the
                  // copy can render the number string.
                  healAnim.setText("1234567890", 7);
                  healNumAnim = (AnimatedSprite)healAnim.copyTo(null, true);
                  healNumAnim.setOrigin(posX, posY - character.getHeight());
                  healNumAnim.setCharacters(healValue);
                }
                healNumAnim.nextFrame();
                if (healNumAnim.isEnd()) {
                  healNumAnim = null;
                } else {
                  over = false;
                }
              } else {
                // For example, ["hp","-35","0"] shows "35" from the damage sprite, anchored at the
                // Piece's pixel position rather than posX/posY.
                int dmgVal = Math.abs(nValue);
                String dmgValue = new StringBuffer().append(dmgVal).toString();
                if (damageNumAnim == null) {
                  AnimatedSprite healAnim = (AnimatedSprite)ResourceCache.instance.getResourceDirect("ba_gj2.anmt");
                  healAnim.setText("1234567890", 7);
                  damageNumAnim = (AnimatedSprite)healAnim.copyTo(null, true);
                  damageNumAnim.setOrigin(character.getPixelX(), character.getPixelY() - character.getHeight());
                  damageNumAnim.setCharacters(dmgValue);
                }
                damageNumAnim.nextFrame();
                if (damageNumAnim.isEnd()) {
                  damageNumAnim = null;
                } else {
                  over = false;
                }
              }
            } else {
              String value = lastAction[1];
              if (effectAnim == null) {
                AnimatedSprite healAnim = (AnimatedSprite)ResourceCache.instance.getResourceDirect("ba_eff.anmt");
                // The effect glyph set also includes '+' and '-', so the value text is shown as
                // given.
                healAnim.setText("1234567890+-", 7);
                effectAnim = (AnimatedSprite)healAnim.copyTo(null, true);
                effectAnim.setOrigin(posX, posY - character.getHeight());
                effectAnim.setCharacters(value);
              }
              effectAnim.nextFrame();
              if (effectAnim.isEnd()) {
                effectAnim = null;
              } else {
                over = false;
              }

            }

            // Only a finished sprite leaves over true; until then the same head keeps animating on
            // later frames.
            if (over) {
              pendingActions.removeElementAt(0);
              animPlaying = false;
            }
          }
        } else
          lastAction = action;
      }
    }
  }

  /**
   * Advances each overlay by one frame and removes any that have reached their end.
   */
  public final void updateOverlays()
  {
    if (overlayAnims != null) {
      Enumeration keys = overlayAnims.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        AnimatedSprite overlay = (AnimatedSprite)overlayAnims.get(key);
        overlay.nextFrame();
        if (overlay.isEnd())
          overlayAnims.remove(key);
      }
    }
  }

  public void onEnter() {
  }

  public final boolean isIdleAllowed() {
    // A stored "idis" byte of 1 forbids idling; any other value allows it.
    return getByte("idis") != 1;
  }

  public Entity()
  {
  }

  /**
   * Loads the stats, then builds the Piece. A failure in either step is only logged, which leaves
   * a partly loaded entity.
   */
  public Entity(DataInputStream in, String name)
  {
    this();
    try {
      load(in, name);
      initCharacter();
    } catch (Exception e) {
      Console.error(new StringBuffer().append("Entity<init> ").append(getName()).toString(), e);
    }
  }

  /**
   * Creates a new Entity when target is null. The lists and pathPoints are shared by reference
   * rather than copied, and posX/posY, menus and the Piece are not transferred.
   */
  public Entity copyTo(Entity target) {
    if (target == null) {
      target = new Entity();
    }
    super.copyTo(target);
    target.facing = facing;
    target.currentAnimId = currentAnimId;
    target.hpValue = hpValue;
    target.pathPoints = pathPoints;
    target.mpValue = mpValue;
    target.expValue = expValue;
    target.attackValue = attackValue;
    target.buffList = buffList;
    target.debuffList = debuffList;
    target.petList = petList;
    target.itemList = itemList;
    return target;
  }

  /**
   * Dispatches script commands by name; unknown commands return null. "say" shows a speech popup
   * and, except in the reply case, blocks until the script is signalled. "gettask", "paytask" and
   * "replytask" act on the runner's carrier cast to QuestEntry. The network commands enqueue
   * packets through the static channel. The two animation commands show a popup or screen and
   * schedule a follow-up for process.
   */
  @Override
  public final Object invoke(ScriptRunner runner, Object command, Object[] args) {
    Object result = null;
    if ("say".equals(command)) {
      try {
        Object[] sayArgs;
        // A single argument is treated as the message, with empty speaker, picture and options.
        if (args.length == 1)
          sayArgs = new Object[] { "", (String)args[0], "", "" };
        else
          sayArgs = args;
        String prompt = (String)sayArgs[0];
        // An empty speaker becomes this entity's name; otherwise each "{rl.name}" is replaced with
        // the local player's name.
        if ("".equals(prompt)) {
          prompt = getName();
        } else if (prompt.indexOf("{rl.name}") != -1) {
          prompt = StringUtil.replace(prompt, "{rl.name}", Player.localPlayer.getName());
        }
        String szChat = (String)sayArgs[1];
        String picture = (String)sayArgs[2];
        AnimatedSprite anmt = null;
        if ("".equals(picture)) {
          anmt = (AnimatedSprite)character.getAnimation().copyTo(null, false);
        }
        else if (" ".equals(picture)) {
          anmt = AnimatedSprite.create(null);
        }
        else if ("{rl.cht}".equals(picture)) {
          anmt = (AnimatedSprite)Player.localPlayer.character.getAnimation().copyTo(null, false);
        } else {
          anmt = (AnimatedSprite)ResourceCache.instance.getResource(new StringBuffer().append(picture).append(".anmt").toString()).copyTo(null, false);
        }

        String[] itemplrKeys;
        if ("".equals(sayArgs[3]))
          itemplrKeys = new String[0];
        else {
          itemplrKeys = StringUtil.split((String)sayArgs[3], '|');
        }
        String[] itemplText = new String[itemplrKeys.length];
        String[] itemplKey = new String[itemplrKeys.length];
        int nLen = itemplrKeys.length;
        for (int i = 0; i < nLen; i++) {
          String[] item = StringUtil.split(itemplrKeys[i], '=');
          if (item.length == 2) {
            itemplKey[i] = item[0];
            itemplText[i] = item[1];
          } else {
            itemplKey[i] = null;
            itemplText[i] = item[0];
          }
        }
        ValueNode carrier = new ValueNode();
        carrier.setValue("taker", prompt);
        carrier.setValue("anmt", anmt);
        carrier.setValue("mess", szChat);
        carrier.setValue("script", runner);
        PopupBox popup = MainMIDlet.createPopup("nsay", null);
        // With options, the child named "nsay" plus the option count is used, so two options
        // select "nsay2".
        if (itemplText.length != 0) {
          popup = popup.getItemByName(new StringBuffer().append("nsay").append(itemplText.length).toString());
        }boolean doReply;
        // Replies to this NPC's own talk script on a large screen reuse the open menu screen
        // instead of a new popup.
        if (MainMIDlet.isLargeScreen() && runner == talkScript)
          doReply = true;
        else
          doReply = false;
        if (doReply) {
          ValueNode speech = menuScreen.getOwner();
          if (speech != null) {
            speech.setValue("taker", prompt);
            speech.setValue("anmt", anmt);
            speech.setValue("mess", szChat);
            speech.setValue("script", runner);
          }
          // In the reply case nothing new is shown and the runner is not awaited, so scriptResult
          // is read straight away.
          popup = menuScreen;
        } else {
          carrier.addChild(popup, true);
        }
        LayoutPanel list = (LayoutPanel)popup.findByName("meli");
        FocusableItem firstEntry = null;
        if (list != null) {
          list.invalidateAncestors();
          for (int i = 0; i < itemplKey.length; i++) {
            // Option items are bound to the runner's carrier, which must be a QuestEntry whenever
            // options are present.
            FocusableItem entry = (FocusableItem)list.addItem((QuestEntry)runner.getCarrier());
            entry.setLabel(itemplText[i]);
            // Each option triggers "slrply(key,this.datapd)", with "null" for keyless options as
            // in runGuideScript.
            entry.setActionName(new StringBuffer().append("slrply(").append(itemplKey[i]).append(",this.datapd)").toString());
            if (firstEntry == null) {
              firstEntry = entry;
            }
          }
        }
        if (popup.findByName("nnext") != null) {
          // Templates with an "nnext" widget get their message text reflowed with the fresh
          // binding.
          TextReflow reflow = (TextReflow)popup.findByName("mess");
          if (reflow != null) {
            reflow.applyBinding(false);
          }
        }
        popup.disableAutoClose(false);
        if (!doReply) {
          ActivityScreen.refreshTab();
          ActivityScreen.clearPending();
          MainMIDlet.showPopup(popup);
        }
        UiLoader.getCanvas().refresh();
        ActionHandler.refreshNavButtons(popup);

        // Guide focus goes to the first option, or to the "ntsay" widget when there are no
        // options.
        Widget autoGuide = firstEntry != null ? firstEntry : (Widget)popup.findByName("ntsay");
        if (autoGuide != null)
          GuideHandler.instance.onTransition(autoGuide, popup);
        if (!doReply)
          runner.waitForSignal();
        Object loader = this.scriptResult;
        this.scriptResult = null;
        result = loader == null ? "" : loader;
      } catch (Exception e) {
        // Any failure while building the popup makes the command return null and logs the
        // arguments.
        result = null;
        Console.error(new StringBuffer().append(getName()).append(" onSayScriptAction(").append(runner).append(",").append(command).append(",").append(StringUtil.join(args)).append(")").toString(), e);
      }
    }
    else if ("guide".equals(command)) {
      result = runGuideScript(runner, args);
    } else if ("guidentask".equals(command)) {
      result = null;
    }
    else if ("gettask".equals(command)) {
      ActionHandler.sendTaskCancel((QuestEntry)runner.getCarrier());
      result = null;
    } else if ("paytask".equals(command)) {
      ActionHandler.instance.openTask((QuestEntry)runner.getCarrier());
      result = null;
    } else if ("replytask".equals(command)) {
      // Sends message (8,9) with the quest id and args[0] as the reply text.
      network.newMessage((byte)8, (byte)9).writeInt(((QuestEntry)runner.getCarrier()).getId()).writeString((String)args[0]).enqueue();
      result = null;
    } else if ("go".equals(command)) {
      // Rebuilds the arguments into a "go(...)" action; for example, args {3, 7} become "go(3,7)".
      UiLoader.handleAction(UiLoader.parseAction(new StringBuffer().append("go(").append(StringUtil.join(args, ",")).append(")").toString(), null));
      result = null;
    } else if ("sendpt".equals(command)) {
      // args[0] and args[1] are Integers narrowed to the message bytes. Later Integers are written
      // as ints and anything else as strings; for example, {14, 5, 7, "x"} sends (14,5) with int 7
      // and string "x".
      Packet packet = network.newMessage(((Integer)args[0]).byteValue(), ((Integer)args[1]).byteValue());
      for (int i = 2; i < args.length; i++) {
        if ((args[i] instanceof Integer))
          packet.writeInt(((Integer)args[i]).intValue());
        else {
          packet.writeString(args[i].toString());
        }
      }
      packet.enqueue();
      result = null;
    } else if ("selnmenu".equals(command)) {
      network.newMessage((byte)14, (byte)5).writeInt(((Integer)args[0]).intValue()).writeInt(((Integer)args[1]).intValue()).enqueue();
      result = null;
    } else if ("onmess".equals(command)) {
      UiLoader.handleAction(UiLoader.parseAction((String)args[0], null));
      result = null;
    } else if ("anmtplay".equals(command))
    {
      // args[0] is the resource, [1] the popup id and [2] the alert text. A missing resource shows
      // the alert at once, when the text is non-empty. Otherwise the animation popup opens and
      // task 8192 is scheduled, and process later shows that alert.
      String res = (String)args[0];
      AnimatedSprite anim = (AnimatedSprite)ResourceCache.instance.getResource(res);
      int popId = ((Integer)args[1]).intValue();
      this.actionAnimName = ((String)args[2]);
      if (anim == null) {
        if (!("".equals(actionAnimName)|| this.actionAnimName == null)) {
          MainMIDlet.showAlertSafe(this.actionAnimName, new String[] { "Quay lại" }, new String[] { "close" });
        }
      } else {
        PopupBox npop = MainMIDlet.createPopup("anmtp", null);
        npop.setTransitionId(popId);
        ContentBox pen = (ContentBox)npop.findByName("anmt");
        pen.setContent(anim);
        MainMIDlet.showPopup(npop);

        TaskWorker.incWorker.schedule(this, 8192, popId);
      }
      result = null;
    } else if ("anmtplays".equals(command))
    {
      String res = (String)args[0];
      AnimatedSprite anim = (AnimatedSprite)ResourceCache.instance.getResource(res);
      if (anim != null) {
        // Restarts the shared cached sprite from its first animation.
        anim.setAnimIndex(0);
      }
      int popId = ((Integer)args[1]).intValue();
      int charId = ((Integer)args[2]).intValue();
      boolean merge = charId == Player.localPlayer.getId();
      // Nothing is shown unless a "risk" widget is present.
      if (MainMIDlet.getWidget("risk") == null) {
        result = null;
      }
      else {
        // When the animation belongs to the local player and an "rlpg" widget is open, a "!back"
        // action runs first.
        if ((merge) && (MainMIDlet.getWidget("rlpg") != null)) {
          UiLoader.handleAction(new NamedArgs("!back"));
        }
        if (anim != null) {
          GameScreen npop = MainMIDlet.createScreen("anmtps", null);
          ContentBox pen = (ContentBox)npop.findByName("anmt");
          pen.setContent(anim);
          MainMIDlet.showWidget(npop);

          // Schedules task 8193, which process uses to detach the "anmtps" screen.
          TaskWorker.incWorker.schedule(this, 8193, popId);
        }
        result = null;
      }
    } else {
      result = null;
    }
    return result;
  }

  public final void setCharacterPos(int x, int y) {
    character.forceMoveTo(x, y);
  }

  /**
   * A non-null sprite is installed after first clearing the old one; null simply clears it.
   */
  public final void setSprite(AnimatedSprite sprite) {
    if (sprite != null) {
      character.setAnimation(null);
    }
    character.setAnimation(sprite);
  }

  /**
   * Font size is 60 on large screens and 40 otherwise. The absolute value of the animation's
   * originX serves as the height offset. Monster names sit 15 pixels above that height; pets
   * ("pet", "spet", "bpet") and all other kinds sit 25 pixels above, each group with its own
   * colour pair.
   */
  public final void drawNameTag(Graphics g, int x, int y)
  {
    int fontSize = 60;
    if (!MainMIDlet.isLargeScreen()) {
      fontSize = 40;
    }
    int height = Math.abs(character.getAnimation().animData.originX);
    if (isKind("mnst")) {
      ImageRenderer.drawText(g, getName(), x, y - height - 15, 17, 1245184, 1496831, fontSize);
    } else {
      if ((isKind("pet")) || (isKind("spet")) || (isKind("bpet"))) {
        ImageRenderer.drawText(g, getName(), x, y - height - 25, 17, 3830020, 14089314, fontSize);
      } else
        ImageRenderer.drawText(g, getName(), x, y - height - 25, 17, 70710, 16645882, fontSize);
    }
  }

  @Override
  public final void setLong(String key, long value)
  {
    super.setLong(key, value);
    // Changes to "exp" or "mxexp" notify "cbexp", which computeValue builds from those two keys.
    if (("mxexp".equals(key)) || ("exp".equals(key)))
      notifyChanged("cbexp");
  }

  /**
   * Lazily creates the overlay cache and stores the sprite under its key; updateOverlays and
   * drawOverlays then use it.
   */
  public final void putOverlay(String key, AnimatedSprite anmt)
  {
    if (overlayAnims == null) {
      overlayAnims = new Cache();
    }
    overlayAnims.put(key, anmt);
  }

  public final void setCharacter(Piece character) {
    this.character = character;
  }

  /**
   * Replaces the queue with this single action and resets the latch and sprites. animPlaying is
   * left false, so nothing plays until setAnimPlaying(true). deathAnim is not reset here.
   */
  public final void queueActions(String[] action) {
    if (pendingActions == null)
      pendingActions = new Vector();
    animPlaying = false;
    damageNumAnim = null;
    healNumAnim = null;
    effectAnim = null;
    lastAction = null;
    pendingActions.removeAllElements();
    pendingActions.addElement(action);
  }

  /**
   * Runs the tasks scheduled by invoke: 8192 shows the stored alert text and 8193 detaches the
   * "anmtps" screen. These two codes return true and every other code returns false.
   */
  @Override
  public final boolean process(int opCode) {
    boolean handled = false;
    if (opCode == 8192) {
      if (!("".equals(actionAnimName)|| this.actionAnimName == null)) {
        MainMIDlet.showAlertSafe(this.actionAnimName, new String[] { "Quay lại" }, new String[] { "close" });
      }
      handled = true;
    }
    else if (opCode == 8193) {
      GameScreen screen = (GameScreen)MainMIDlet.getWidget("anmtps");
      if (screen != null)
        screen.detach();
      handled = true;
    }
    return handled;
  }

  @Override
  public boolean onOutgoing(Packet packet) {
    return false;
  }

  public boolean onAction(int actionValue) {
    return false;
  }

  public void onKey(int keyCode) {
  }

  /**
   * Draws relative to the current origin: the shadow at (0,0), the name at minus the Piece height,
   * and the quest marker, which advances one frame per call. It always returns false.
   */
  @Override
  public boolean canDraw(Graphics g) {
    ImageRenderer.drawImage(g, shadowImage, 0, 0, 0, 3);
    ImageRenderer.drawText(g, getName(), 0, -character.getHeight(), 33, 16777215, 0, MainMIDlet.isLargeScreen() ? 60 : 40);
    if (questAnim != null) {
      questAnim.nextFrame();
      questAnim.drawAt(g, 0, -character.getHeight());
    }
    return false;
  }

  @Override
  public boolean accepts(Object actionName, Object[] args)
  {
    // "stepnpc" opens the NPC menu and reports the action as handled; any other action is
    // declined.
    if ("stepnpc".equals(actionName)) {
      showNpcMenu();
      return true;
    }
    return false;
  }

  @Override
  public Object computeValue(String key) {
    Object value = null;
    if ("cbhp".equals(key))
      value = log("hp", "maxhp");
    else if ("cbmp".equals(key))
      value = log("mp", "maxmp");
    else if ("cbexp".equals(key))
      value = log("exp", "mxexp");
    else if ("cbhuol".equals(key))
      value = log("huol", "huolm");
    else {
      value = super.computeValue(key);
    }
    return value;
  }

  /**
   * Joins two stored values with a full-width slash; for example, hp 40 and maxhp 100 give
   * "40／100". It returns null when either value is missing.
   */
  public final Object log(String key1, String key2) {
    Object obj1 = super.computeValue(key1);
    Object obj2 = super.computeValue(key2);
    if ((obj1 != null) && (obj2 != null)) {
      return new StringBuffer().append(obj1).append("／").append(obj2).toString();
    }
    return null;
  }

  /**
   * Names the Piece and hides it. If the Piece has no animation, it installs a copy of the NPC
   * model, setting the Piece as the model's listener first. It then places the Piece on tile
   * ("mapx", "mapy") and sets mode 4 when "chan" is "left", or 8 otherwise. Errors are logged.
   */
  public void initCharacter()
  {
    if (character != null)
      try {
        character.setName(getName());
        character.setVisible(false);
        if (character.getAnimation() == null) {
          AnimatedSprite res = self.getNpcAnimationModel();
          res.setListener(character);
          character.setAnimation((AnimatedSprite)res.copyTo(null, false));
        }
        character.setTile(getInt2("mapx"), getInt2("mapy"));
        character.setMode("left".equals(getString2("chan")) ? (byte)4 : (byte)8);
        character.setScript(this);
      } catch (Exception e) {
        Console.error(new StringBuffer().append("Entity.initCharacter ").append(getName()).toString(), e);
      }
  }

  public final void finish(int p0)
  {
  }

  /**
   * Draws each overlay at the Piece's pixel position, not at posX/posY.
   */
  public final void drawOverlays(Graphics g) {
    if (overlayAnims != null) {
      Enumeration keys = overlayAnims.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        AnimatedSprite overlay = (AnimatedSprite)overlayAnims.get(key);
        overlay.drawAt(g, character.getPixelX(), character.getPixelY());
      }
    }
  }

  /**
   * Draws a 30x7 frame above the head with a fill of up to 28 pixels. The fill is 28*hp/maxhp in
   * integer maths: hp 50 of 200 gives 7, and hp 3 of 200 gives 0, which is raised to 2. An hp of 0
   * or less forces width 1. The caller's colour is restored at the end.
   */
  public final void drawHpBar(Graphics g, int x, int y) {
    int height = Math.abs(character.getAnimation().animData.originX);
    y -= height;
    y -= 5;
    int nCurHp = getHp();
    int nHpMax = getMaxHp();
    int nColorImg = 28;
    int nColor = g.getColor();
    g.setColor(12566193);
    g.drawRect(x - 15, y, 30, 7);
    g.setColor(15073297);
    g.drawRect(x - 15 + 1, y + 1, 28, 5);
    if (nCurHp < nHpMax) {
      nColorImg = nColorImg * nCurHp / nHpMax;
    }
    if (nCurHp <= 0) {
      nColorImg = 1;
    } else if (nColorImg <= 2) {
      nColorImg = 2;
    }
    g.setColor(16765737);
    g.drawRect(x - 15 + 1, y + 1, nColorImg, 5);
    g.setColor(4063534);
    g.fillRect(x - 15 + 1, y + 1, nColorImg - 1, 4);
    g.setColor(nColor);
  }

  /**
   * Replaces menuEntries with a byte-counted list, then sets the quest marker from the "icon"
   * string. It must run before addMenuEntries, which appends to the existing array.
   */
  public final synchronized void readMenus(DataInputStream in) {
    try {
      byte count = in.readByte();
      menuEntries = readMenuEntries(count, in);
      loadModule(getString2("icon"));
    } catch (Exception e) {
      Console.error(new StringBuffer().append(getName()).append(",Entity.initMenu").toString(), e);
    }
  }

  @Override
  public void setInt2(String key, int value)
  {
    super.setInt2(key, value);
    // hp or maxhp changes notify "cbhp", and mp or maxmp changes notify "cbmp".
    if (("maxhp".equals(key)) || ("hp".equals(key)))
      notifyChanged("cbhp");
    else if (("maxmp".equals(key)) || ("mp".equals(key))) {
      notifyChanged("cbmp");
    }
  }

  public final void setAnimPlaying(boolean ap) {
    animPlaying = ap;
  }

  @Override
  public final boolean onIncoming(Packet data) {
    return false;
  }

  /**
   * Removes the first entry whose id matches; an unknown id leaves the array unchanged. For
   * example, removing index 1 from three entries copies entry 0, then entry 2 into slot 1.
   */
  public final synchronized void removeMenuEntry(int dataId) {
    int i = -1;
    for (i = 0; i < menuEntries.length; i++) {
      Vector v = menuEntries[i];
      int id = ((Integer)v.elementAt(1)).intValue();
      if (id == dataId) {
        break;
      }
    }
    if (i == menuEntries.length) {
      i = -1;
    }
    if (i != -1) {
      Vector[] newList = new Vector[menuEntries.length - 1];
      System.arraycopy(menuEntries, 0, newList, 0, i);
      System.arraycopy(menuEntries, i + 1, newList, i, menuEntries.length - i - 1);
      menuEntries = newList;
    }
  }

  /**
   * Paints the bubble for 10 calls. On the 11th call showSpeech("") drops the bubble, so later
   * calls draw nothing.
   */
  public final void drawSpeech(Graphics g) {
    if (speechBubble != null)
      if (speechTicks < 10) {
        speechBubble.paint(g);
        speechTicks += 1;
      } else if (speechTicks == 10) {
        showSpeech("");
        speechTicks += 1;
      }
  }

  /**
   * Reads exactly one entry from the stream and appends it after the current ones.
   */
  public final synchronized void addMenuEntries(DataInputStream in)
  {
    try {
      Vector[] newList = readMenuEntries((byte)1, in);
      Vector[] tempList = new Vector[menuEntries.length + newList.length];
      System.arraycopy(menuEntries, 0, tempList, 0, menuEntries.length);
      System.arraycopy(newList, 0, tempList, menuEntries.length, newList.length);
      menuEntries = tempList;
    }
    catch (Exception e) {
      Console.error("Entity.addmiand", e);
    }
  }

  /**
   * Same timing as drawSpeech, but lasts 15 calls and clears through showSayBubble.
   */
  public final void drawSayBubble(Graphics g) {
    if (sayBubble != null)
      if (speechTicks2 < 15) {
        sayBubble.paint(g);
        speechTicks2 += 1;
      } else if (speechTicks2 == 15) {
        showSayBubble("");
        speechTicks2 += 1;
      }
  }

  /**
   * Draws whatever sprite updateActions is running for the latched head. Element 2 of "1" also
   * draws the battle marker image 20 pixels above the head.
   */
  public final void drawActions(Graphics g)
  {
    if (animPlaying) {
      if (talkAnim != null) {
        talkAnim.drawAt(g, posX, posY);
      }
      if ((pendingActions != null) && (pendingActions.size() > 0) && 
        (lastAction != null)) {
        if (Integer.parseInt(lastAction[2]) == 1) {
          int y = character.getPixelY() - character.getHeight() - 20;
          ImageRenderer.drawImage(g, BattleScene.bjImage, 0, character.getPixelX(), y, 3);
        }

        int nValue = Integer.parseInt(lastAction[1]);
        if ("hp".equals(lastAction[0])) {
          if (nValue == 0) {
            if (deathAnim != null)
              deathAnim.draw(g);
          }
          else if (nValue > 0) {
            if (healNumAnim != null)
              healNumAnim.draw(g);
          }
          else {
            int realValue = Math.abs(nValue);
            if (damageNumAnim != null)
              damageNumAnim.draw(g);
          }
        }
        else
        {
          String value = lastAction[1];
          if (effectAnim != null)
            effectAnim.draw(g);
        }
      }
    }
  }

  /**
   * Copies the array into one a slot longer, so each add costs the current length.
   */
  public final void addPathPoint(int point)
  {
    int[] newList;
    if (pathPoints == null) {
      newList = new int[] { point };
    } else {
      newList = new int[pathPoints.length + 1];
      System.arraycopy(pathPoints, 0, newList, 0, pathPoints.length);
      newList[(newList.length - 1)] = point;
    }
    pathPoints = newList;
  }

  /**
   * "" clears the quest marker, "ques" and "sigh" load their matching animations, and any other
   * name leaves the marker unchanged.
   */
  public final void loadModule(String moduleName) {
    try {
      if ("".equals(moduleName)) {
        if (questAnim != null)
          questAnim = null;
      }
      else if ("ques".equals(moduleName)) {
        AnimatedSprite anmt = (AnimatedSprite)ResourceCache.instance.getResourceDirect("question.anmt");
        questAnim = (AnimatedSprite)anmt.copyTo(null, false);
      } else if ("sigh".equals(moduleName)) {
        AnimatedSprite anmt = (AnimatedSprite)ResourceCache.instance.getResourceDirect("sigh.anmt");
        questAnim = (AnimatedSprite)anmt.copyTo(null, false);
      }
    } catch (Exception e) {
      Console.error("setTaskAnimal", e);
    }
  }

  /**
   * A null or empty name leaves talkAnim unchanged.
   */
  public final void setTalkAnim(String anmtName)
  {
    if ((anmtName != null) && (!"".equals(anmtName))) {
      AnimatedSprite dAnmt = (AnimatedSprite)ResourceCache.instance.getResourceDirect(anmtName);
      talkAnim = (AnimatedSprite)dAnmt.copyTo(null, false);
    }
  }

  /**
   * Creates the cache when missing, so removal never meets a null cache.
   */
  public final void removeOverlay(String key) {
    if (overlayAnims == null) {
      overlayAnims = new Cache();
    }
    overlayAnims.remove(key);
  }

  /**
   * Builds the bubble from a copy of a template chosen by facing, sized 120x80. On small screens
   * the left-side offset is 80 instead of 130 and the bubble sits 35 pixels higher. It resets
   * speechTicks so drawSpeech shows it for 10 frames. Null or empty text removes the bubble; a
   * failure logs the three objects involved.
   */
  public final void showSpeech(String szTalk) {
    if ((szTalk != null) && (!szTalk.equals(""))) {
      String tlkImg = null;
      Widget talkBox = null;
      TextReflow text = null;
      if (facing < 9) {
        tlkImg = "btalkr";
        talkBox = UiLoader.getWidgetByName(tlkImg);
      } else {
        tlkImg = "btalkl";
        talkBox = UiLoader.getWidgetByName(tlkImg);
      }
      try {
        speechBubble = ((ActionWidget)talkBox.copyTo(null));
        speechBubble.setSize(120, 80);
        if (MainMIDlet.isLargeScreen()) {
          speechBubble.setPosition(facing < 9 ? posX - 130 : posX, posY - character.getHeight());
        }
        else {
          speechBubble.setPosition(facing < 9 ? posX - 80 : posX, posY - character.getHeight() - 35);
        }text = (TextReflow)speechBubble.findByName("txt");
        text.setText(szTalk);
        text.layoutRelativeTo(speechBubble);
        speechTicks = 0;
      } catch (Exception e) {
        Console.logError(new StringBuffer().append("sSkilN1:").append(talkBox).toString());
        Console.logError(new StringBuffer().append("sSkilN2:").append(speechBubble).toString());
        Console.logError(new StringBuffer().append("sSkilN3:").append(text).toString());
      }
    } else {
      speechBubble = null;
    }
  }

  /**
   * Same layout as showSpeech but without error handling; it resets speechTicks2 for the 15-frame
   * drawSayBubble cycle.
   */
  public final void showSayBubble(String szTalk) {
    if ((szTalk != null) && (!"".equals(szTalk))) {
      String tlkImg = null;
      Widget talkBox = null;
      if (facing < 9) {
        tlkImg = "btalkr";
        talkBox = UiLoader.getWidgetByName(tlkImg);
      } else {
        tlkImg = "btalkl";
        talkBox = UiLoader.getWidgetByName(tlkImg);
      }
      sayBubble = ((ActionWidget)talkBox.copyTo(null));
      sayBubble.setSize(120, 80);
      if (MainMIDlet.isLargeScreen()) {
        sayBubble.setPosition(facing < 9 ? posX - 130 : posX, posY - character.getHeight());
      }
      else {
        sayBubble.setPosition(facing < 9 ? posX - 80 : posX, posY - character.getHeight() - 35);
      }
      TextReflow text = (TextReflow)sayBubble.findByName("txt");
      text.setText(szTalk);
      text.layoutRelativeTo(sayBubble);
      speechTicks2 = 0;
    } else {
      sayBubble = null;
    }
  }

  public final Piece getCharacter()
  {
    return character;
  }

  public final CharacterStats getSelf() {
    return self;
  }

  @Override
  public final String getTaskName() {
    return new StringBuffer().append("EntityTask ").append(getName()).toString();
  }

  public final ScriptRunner getTalkScript() {
    return talkScript;
  }
}
