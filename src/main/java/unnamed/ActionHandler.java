package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One object acts both as the UI action predicate and as the task that TaskWorker.incWorker runs.
 * Every schedule and removeTask call in this class passes this, together with an id. The id tells
 * process which countdown to tick, and tells finish which entry to drop.
 */
public class ActionHandler implements ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate {

    /**
     * Set as the handler of the bgol purchase packet at "onac", so that the packet's reply reaches
     * this object.
     */
    public static ActionHandler instance;

    /**
     * Every request in this class is built on this channel as newMessage(category, action),
     * followed by chained writes and enqueue(). The reply routes handled in onOutgoing equal
     * category*256+action. For example, the (14,13) refresh matches route 3597, because 14*256+13
     * = 3597.
     */
    public static MessageChannel packets = MainMIDlet.gameMenu;

    /**
     * The prop-pack mode is passed to openPropPack and to fillPaletteFromSlot/fillPaletteFromPage.
     * Each crafting screen sets its own value before opening the pack: 10 on ptlg, 19 on fbtl and
     * fblh, 4, 8 or 9 on zbfh, 4 or 7 on zbxh, 14, 5 or 6 on zbql, and 13 on psmc. A later "chag"
     * page change refills the palette with the same mode.
     */
    protected int mode;

    /**
     * Which entry of slotItems the next "pute" fills. It is set by the zbfh, zbxh and zbql
     * sub-commands, and reset to 0 by reset().
     */
    protected int slotIndex;

    /**
     * The item placed in each crafting slot, one entry per slot. The array is reallocated with the
     * slot count when a screen opens: 1, 2, 3 or 4 entries. A placed item is kept here so that a
     * later cancel or replacement can merge it back into the bag cache it was consumed from.
     */
    protected ItemSlot[] slotItems;

    /**
     * The bag page that each slotItems entry was taken from, at the same index. It is recorded
     * from pageIndex2 at the time of placing. mergeSlot and the outgoing request both use it to
     * name the right page, so the two arrays must always be written together.
     */
    protected int[] slotIds;

    /**
     * The record picked last on the shop, market, auction, bid-list and reward screens. Later
     * steps such as "onac", "comp", "gmes", "revo" and "selectrw" read it, so it has to be set by
     * a "gdes", "menu", "selt", "des" or "buy" action first.
     */
    public DataRecord lastEntity;

    /**
     * The id taken from the NPC menu entry ("buy") or from the psgm/psmc go-command. It is sent
     * again with the purchase, market refresh, buy and sell requests, and reset to 0 when those
     * screens close.
     */
    protected int argValue;

    protected ItemSlot cachedItem;

    protected int count;

    /**
     * The marit member row picked last through "menu", when the row is not the local player. It is
     * cleared when marit opens, and the member actions return early while it is null.
     */
    protected ValueNode attributes;

    /**
     * A queue of quiz entries from route 3579, each a String[] of event id, entry id, question and
     * answers. The head is the entry on screen; sendAnswer removes it, and process(6309888)
     * finishes once the queue is empty.
     */
    protected Vector items = new Vector();

    protected GhostCharacter selectedPet;

    /**
     * Emptied together with items when route 3579 arrives.
     */
    protected Hashtable cache = new Hashtable();

    /**
     * The bag page in use, cycled between 0 and 3 by "chag". It is written into every request that
     * names a bag slot, and it is the index into Player.localPlayer.getEquipCache.
     */
    protected int pageIndex2;

    /**
     * The bag slot or copy picked on the current screen. Depending on the screen, it is the
     * palette slot itself (sdepot, rdepot, nsell, zbxl) or a copy made with copyTo(null) (the
     * crafting screens). Replies 1796 and 1797 clear it.
     */
    protected ItemSlot selectedItem;

    /**
     * The worn item picked on zbxl. When one of playerData and selectedItem is set there, the
     * other is nulled, so "orep" can tell a worn item (sent by its own id) from a bag item (sent
     * by its item id).
     */
    public GameItem playerData;

    long timestamp = 0L;

    /**
     * Tries each group of handlers in a fixed order and returns true at the first that consumes
     * the action. Dialog and go-commands come first, then the screens found open with
     * MainMIDlet.getWidget or by the current screen's name. It returns false only when no group
     * takes the action. A new screen branch must be placed before any other open screen that
     * handles the same action name.
     */
    @Override
    public final boolean accepts(Object source, Object[] args) {
        if (runMenuCommand(source, args)) return true;
        // flag records that a pets screen (pths or ptlg) consumed the action. flag1 records that
        // an NPC dialog action did, so the screen handlers below are skipped.
        boolean flag = false;
        boolean flag1 = false;
        // Commits from the text fields created by the go-commands arrive here, with args[0] as the
        // follow-up tag and args[1] as the field. An unknown tag is still consumed.
        if ("sltextfield".equals(source)) {
            if ("createbp".equals(args[0])) {
                final TextFieldWidget textField = (TextFieldWidget) args[1];
                // The entered text is sent as the only payload of (12,1).
                packets.newMessage((byte) 12, (byte) 1).writeString(textField.getLabel()).enqueue();
            } else if ("chagbppost".equals(args[0])) {
                final TextFieldWidget textField3 = (TextFieldWidget) args[1];
                // "chagbppost" and "chagbpaim" share (12,24). The leading byte tells them apart: 0
                // for the post and 1 for the aim.
                packets.newMessage((byte) 12, (byte) 24).writeByte((int) 0).writeString(textField3.getLabel()).enqueue();
            } else if ("chagbpaim".equals(args[0])) {
                final TextFieldWidget textField3 = (TextFieldWidget) args[1];
                packets.newMessage((byte) 12, (byte) 24).writeByte((int) 1).writeString(textField3.getLabel()).enqueue();
            } else if ("creatarena".equals(args[0])) {
                final TextFieldWidget textField3 = (TextFieldWidget) args[1];
                // The arena name goes out as (17,1). Its field was capped at 6 characters by
                // "crarena".
                packets.newMessage((byte) 17, (byte) 1).writeString(textField3.getLabel()).enqueue();
            }
            return true;
        }
        if (runGoCommand(source, args)) return true;
        if (runFbtlCommand(source, args)) return true;
        if ("ntsay".equals(source)) {
            flag1 = true;
            // args[0] is the NPC's menu node. Its "script" runner is signalled to continue, and
            // nothing happens when the node has no script.
            final ValueNode npcNode = (ValueNode) args[0];
            final ScriptRunner script = (ScriptRunner) npcNode.getValue("script");
            if (script != null) {
                script.signal();
            }
        } else if ("slrply".equals(source)) {
            flag1 = true;
            if (ActivityScreen.chatPanel != null) {
                // args[1] is the task in the dialog and args[0] is the reply. The reply is stored
                // in scriptResult before the dialog script is signalled, so that the script can
                // read which button was chosen.
                QuestEntry task = (QuestEntry) args[1];
                ActivityScreen.chatPanel.scriptResult = args[0];
                if ("ok".equals(args[0])) {
                    // On "ok" a task in state "get" is accepted and one in state "over" is
                    // handed in; other states only resume the dialog script.
                    if ("get".equals(task.getState())) {
                        sendTaskCancel(task);
                    } else if ("over".equals(task.getState())) {
                        openTask(task);
                    }
                }
                // The dialog script resumes for every reply, not only for "ok", as long as the
                // task has one.
                if (task.getDialog() != null) {
                    task.getDialog().signal();
                }
            }
        } else if ("nexit".equals(source)) {
            // A null node is still consumed, so the action does not fall through to the screen
            // handlers.
            if (args[0] == null) return true;
            flag1 = true;
            final ScriptRunner script = (ScriptRunner) ((ValueNode) args[0]).getValue("script");
            if (script != null) {
                script.stop();
            }
        } else if ("npre".equals(source)) {
            flag1 = true;
            // args[0] is the dialog's scroll pane. The page moves only when that direction is
            // open.
            ScrollPane list = (ScrollPane) args[0];
            if (list.canScrollUp()) {
                list.pageUp();
            }
            // The widget with id 7 in the list is taken to be the prev/next button holder; its
            // buttons are refreshed after every page move, even when the list could not scroll.
            refreshNavButtons(list.findById(7));
        } else if ("nnext".equals(source)) {
            flag1 = true;
            ScrollPane list = (ScrollPane) args[0];
            if (list.canScrollDown()) {
                list.pageDown();
            }
            refreshNavButtons(list.findById(7));
        } else if ("answer".equals(source)) {
            flag1 = true;
            // args[0] is the index string from "answer(i)", built by showAnswerPanel. A
            // non-numeric value would make parseInt throw.
            sendAnswer(Integer.parseInt((String) args[0]));
        }
        if (flag1) return true;
        // The NPC-dialog actions are finished here, so each screen handler below returns false
        // unless its own frame is open.
        if (handleTreasureAction(source, args)) return true;
        if (handleMarriageAction(source, args)) return true;
        if (handleWearAction(source, args)) return true;
        if (handleSellAction(source, args)) return true;
        if (handleBuyAction(source, args)) return true;
        if (handleAction(source, args)) return true;
        if (handleMbuyAction(source, args)) return true;
        // The pet merge screen, whose owner node was built by the "pths" go-command. Every branch
        // below sets flag, so an action it does not know falls through to ptlg.
        Widget pthsScreen = MainMIDlet.getWidget("pths");
        if (pthsScreen != null) {
            ValueNode node = pthsScreen.getOwner();
            if ("adpet".equals(source)) {
                // "zc" and "fc" open the same pet list. The slot being filled is stored as
                // "optype" in the owner node, and "stobj" reads it when a pet is picked.
                if ("zc".equals(args[0])) {
                    showPetDialog("Chọn thú nuôi", "Tên thú nuôi", "Cấp độ ", node);
                    node.setValue("optype", "zc");
                    flag = true;
                } else if ("fc".equals(args[0])) {
                    showPetDialog("Chọn thú nuôi", "Tên thú nuôi", "Cấp độ ", node);
                    node.setValue("optype", "fc");
                    flag = true;
                } else if ("skill".equals(args[0])) {
                    // The kept-skill list belongs to the pet in the first slot, so that slot has
                    // to be filled first.
                    GhostCharacter mainPet = (GhostCharacter) node.getValue("zc00");
                    if (mainPet == null || mainPet.isEmpty()) {
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("peths_mes0"));
                        flag = true;
                        return flag;
                    }
                    // The list gets a "cancel" row, which lets the kept skill be cleared again.
                    showSkillDialog(mainPet, "Chọn bảo lưu kĩ năng", "Tên kĩ năng", "Loại", true);
                    node.setValue("optype", "skill");
                    flag = true;
                } else {
                    flag = true;
                }
            } else if ("stobj".equals(source)) {
                // The picker popup is closed first. args[0] is the pet or skill that was picked,
                // and "optype" says which slot receives it.
                MainMIDlet.closePopup();
                String petType = node.getString("optype");
                if ("zc".equals(petType)) {
                    GhostCharacter chosenPet = (GhostCharacter) args[0];
                    GhostCharacter slotPet = (GhostCharacter) node.getValue("zc00");
                    // The pet that was in the slot goes back into the snapshot under its id, as a
                    // copy, so it can be picked again. The chosen pet is then removed from the
                    // snapshot, which keeps every pet either in a slot or in the list, never both.
                    if (!slotPet.isEmpty()) {
                        GhostCharacter backup = new GhostCharacter();
                        slotPet.copyTo(backup);
                        Player.localPlayer.getPetSnapshot().put(new Integer(slotPet.getId()), backup);
                    }
                    // The pet is copied into the existing slot object rather than replacing it, so
                    // the widgets bound to "zc00" keep their data source; notifyChange at the end
                    // redraws them.
                    chosenPet.copyTo(slotPet);
                    if (MainMIDlet.isLargeScreen()) {
                        ContentBox animBox = (ContentBox) pthsScreen.findByName("zcan");
                        animBox.setContent(chosenPet.getAnimationModel());
                    }
                    LayoutPanel skillPanel = (LayoutPanel) pthsScreen.findByName("zc02");
                    PetController petController = PetController.instance;
                    PetController.fillSkillSlots(skillPanel, chosenPet);
                    node.setValue("zc01", chosenPet.getName());
                    Player.localPlayer.getPetSnapshot().remove(new Integer(chosenPet.getId()));
                    // A kept skill belongs to the pet that was replaced, so it is cleared along
                    // with its label "zc04".
                    GameItem keptSkill = (GameItem) node.getValue("zc03");
                    keptSkill.clear();
                    node.setValue("zc04", "");
                    slotPet.notifyChange();
                } else if ("fc".equals(petType)) {
                    GhostCharacter chosenPet = (GhostCharacter) args[0];
                    GhostCharacter slotPet = (GhostCharacter) node.getValue("fc00");
                    if (!slotPet.isEmpty()) {
                        GhostCharacter backup = new GhostCharacter();
                        slotPet.copyTo(backup);
                        Player.localPlayer.getPetSnapshot().put(new Integer(backup.getId()), backup);
                    }
                    chosenPet.copyTo(slotPet);
                    LayoutPanel skillPanel = (LayoutPanel) pthsScreen.findByName("fc02");
                    PetController petController = PetController.instance;
                    // The skill slots are filled from slotPet, which now holds the copy of the
                    // chosen pet.
                    PetController.fillSkillSlots(skillPanel, slotPet);
                    node.setValue("fc01", chosenPet.getName());
                    if (MainMIDlet.isLargeScreen()) {
                        ContentBox animBox = (ContentBox) pthsScreen.findByName("fcan");
                        animBox.setContent(chosenPet.getAnimationModel());
                    }
                    Player.localPlayer.getPetSnapshot().remove(new Integer(chosenPet.getId()));
                    slotPet.notifyChange();
                } else if ("skill".equals(petType)) {
                    GameItem pickedSkill = (GameItem) args[0];
                    GameItem keptSkill = (GameItem) node.getValue("zc03");
                    // The "cancel" row added by showSkillDialog clears the kept skill. Any other
                    // row is copied into "zc03", and its name is shown in "zc04".
                    if ("cancel".equals(pickedSkill.getString2("zylx"))) {
                        keptSkill.clear();
                        node.setValue("zc04", "");
                    } else {
                        pickedSkill.copyTo(keptSkill);
                        keptSkill.notifyChange();
                        node.setValue("zc04", pickedSkill.getName());
                    }
                }
                flag = true;
            } else if ("nback".equals(source)) {
                // Leaving drops the pet snapshot. Large screens close their popup; other screens
                // go back a page.
                Player.localPlayer.clearPetSnapshot();
                if (MainMIDlet.isLargeScreen()) {
                    pthsScreen.detach();
                } else {
                    UiLoader.handleAction(new NamedArgs("!back"));
                }
                flag = true;
            } else if ("des".equals(source)) {
                GameItem described = (GameItem) args[0];
                // Refreshes the "desc" text only if the screen has one.
                if (pthsScreen.findByName("desc") != null) {
                    ((TextWidget) pthsScreen.findByName("desc")).setText(described.getName());
                }
                flag = true;
            } else if ("metap".equals(source)) {
                // Checks run in a fixed order (a first pet, a second pet, then two different
                // pets), and each failure shows its own message and stops.
                DataRecord mainPet = (GhostCharacter) node.getValue("zc00");
                GhostCharacter subPet = (GhostCharacter) node.getValue("fc00");
                if (mainPet == null || mainPet.isEmpty()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("peths_mes0"));
                    flag = true;
                    return flag;
                }
                if (subPet == null || subPet.isEmpty()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("peths_mes1"));
                    flag = true;
                    return flag;
                }
                if (mainPet.getId() == subPet.getId()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("peths_mes2"));
                    flag = true;
                    return flag;
                }
                // Request (13,7): first pet id, second pet id, then a flag byte. The flag is 0
                // followed by the skill id when a skill is kept, and 1 with nothing more when none
                // is kept. For example, pets 12 and 15 with kept skill 3 give 12, 15, 0, 3.
                Packet packet = packets.newMessage((byte) 13, (byte) 7);
                packet.writeInt(mainPet.getId());
                packet.writeInt(subPet.getId());
                GameItem keptSkill = (GameItem) node.getValue("zc03");
                if (keptSkill != null && !keptSkill.isEmpty()) {
                    packet.writeByte(0);
                    packet.writeInt(keptSkill.getId());
                } else {
                    packet.writeByte(1);
                }
                packet.enqueue();
                flag = true;
            } else if ("ptclose".equals(source)) {
                MainMIDlet.closePopup();
                flag = true;
            } else if ("skit".equals(source)) {
                GameItem skill = (GameItem) args[0];
                if (!skill.isEmpty()) {
                    ((TextReflow) pthsScreen.findByName("desc1")).setText(skill.getSkillDesc());
                }
                flag = true;
            } else if ("skitf".equals(source)) {
                GameItem skill = (GameItem) args[0];
                // Unlike "skit", which writes the text into "desc1", this shows the skill text in
                // an info box.
                if (!skill.isEmpty()) {
                    MainMIDlet.showInfoNoIcon(skill.getSkillDesc());
                }
                flag = true;
            } else {
                flag = false;
            }
        } else {
            flag = false;
        }
        if (flag) return true;
        flag = false;
        // The pet refining screen, whose owner node was built by the "ptlg" go-command with its
        // "opttag", title and slot text.
        Widget ptlgScreen = MainMIDlet.getWidget("ptlg");
        if (ptlgScreen != null) {
            ValueNode node = ptlgScreen.getOwner();
            if ("adpet".equals(source)) {
                // The list's right-hand column header is the slot text stored in "zc02" when the
                // screen opened.
                if ("zc".equals(args[0]) || "fc".equals(args[0])) {
                    node.setValue("optype", args[0]);
                    showPetDialog("Chọn thú nuôi", "Tên thú nuôi", node.getString("zc02"), node);
                }
                flag = true;
            } else if ("stobj".equals(source)) {
                MainMIDlet.closePopup();
                String petType = node.getString("optype");
                // "opttag" names the pet attribute that this screen compares. The picked pet's
                // value of that attribute is shown in "zc03" or "fc03".
                String optTag = node.getString("opttag");
                GhostCharacter chosenPet = (GhostCharacter) args[0];
                if ("zc".equals(petType)) {
                    GhostCharacter slotPet = (GhostCharacter) node.getValue("zc00");
                    if (!slotPet.isEmpty()) {
                        GhostCharacter backup = new GhostCharacter();
                        slotPet.copyTo(backup);
                        // As on pths, the replaced pet goes back into the snapshot, and the chosen
                        // one leaves it.
                        Player.localPlayer.getPetSnapshot().put(new Integer(backup.getId()), backup);
                    }
                    chosenPet.copyTo(slotPet);
                    node.setValue("zc01", chosenPet.getName());
                    node.setValue("zc03", chosenPet.getString2(optTag));
                    if (MainMIDlet.isLargeScreen()) {
                        ContentBox animBox = (ContentBox) ptlgScreen.findByName("zcan");
                        animBox.setContent(chosenPet.getAnimationModel());
                    }
                    Player.localPlayer.getPetSnapshot().remove(new Integer(chosenPet.getId()));
                    slotPet.notifyChange();
                } else if ("fc".equals(petType)) {
                    GhostCharacter slotPet = (GhostCharacter) node.getValue("fc00");
                    if (!slotPet.isEmpty()) {
                        GhostCharacter backup = new GhostCharacter();
                        slotPet.copyTo(backup);
                        Player.localPlayer.getPetSnapshot().put(new Integer(backup.getId()), backup);
                    }
                    chosenPet.copyTo(slotPet);
                    node.setValue("fc01", chosenPet.getName());
                    node.setValue("fc03", chosenPet.getString2(optTag));
                    if (MainMIDlet.isLargeScreen()) {
                        ContentBox animBox = (ContentBox) ptlgScreen.findByName("fcan");
                        animBox.setContent(chosenPet.getAnimationModel());
                    }
                    Player.localPlayer.getPetSnapshot().remove(new Integer(chosenPet.getId()));
                    slotPet.notifyChange();
                }
                flag = true;
            } else if ("nback".equals(source)) {
                Player.localPlayer.clearPetSnapshot();
                // The bone slot takes its item out of a bag cache, so leaving clears the equip
                // cache as well as the pet snapshot.
                Player.localPlayer.clearEquipCache();
                if (MainMIDlet.isLargeScreen()) {
                    ptlgScreen.detach();
                } else {
                    UiLoader.handleAction(new NamedArgs("!back"));
                }
                flag = true;
            } else if ("adxyf".equals(source)) {
                // Mode 10 is kept in mode, so that later "chag" page changes refill the palette
                // the same way.
                mode = 10;
                PetController.instance.openPropPack(mode);
                flag = true;
            } else if ("chag".equals(source)) {
                // With an argument, the page is chosen directly and the palette refilled. Without
                // one, the page cycles 0, 1, then 3 in fly mode or back to 0, by firing the tab's
                // action, which comes back here with an argument. For example, page 1 becomes 2,
                // which is replaced by 3 in fly mode or 0 otherwise, and 3 becomes 4, which wraps
                // to 0.
                if (args.length > 0) {
                    int page = Integer.parseInt((String) args[0]);
                    pageIndex2 = (short) page;
                    EquipmentController equipController = EquipmentController.instance;
                    EquipmentController.fillPaletteFromSlot(page, mode);
                } else {
                    pageIndex2++;
                    if (pageIndex2 == 2) {
                        pageIndex2 = Player.localPlayer.isFlyMode() ? 3 : 0;
                    }
                    if (pageIndex2 > 3) {
                        pageIndex2 = 0;
                    }
                    ((FocusableItem) UiLoader.getCurrentPopup().findByName("pag" + pageIndex2)).fireAction();
                }
                flag = true;
            } else if ("gdes".equals(source)) {
                ItemSlot slot = (ItemSlot) args[0];
                // The label is the item name, an "x" and the stack count (for example "Stone x5"),
                // or empty for an empty or null slot.
                String label = slot == null || slot.isEmpty() ? "" : slot.getName2() + "x" + slot.getCount();
                Widget popup = UiLoader.getCurrentPopup();
                ((TextWidget) popup.findByName("gname")).setText(label);
                flag = true;
            } else if ("menu".equals(source)) {
                ItemSlot slot = (ItemSlot) args[0];
                if (!slot.isEmpty()) {
                    // The source page is stamped on the slot before it is copied, so the bone slot
                    // remembers which bag page to return the item to.
                    slot.setInt2("pgidx", (int) pageIndex2);
                    ItemSlot boneSlot = (ItemSlot) node.getValue("xyfu");
                    if (boneSlot != null && !boneSlot.isEmpty()) {
                        // A bone already in the slot goes back to the cache of the page recorded
                        // in its own "pgidx".
                        Player.localPlayer.getEquipCache(boneSlot.getInt2("pgidx")).mergeSlot(boneSlot);
                    }
                    slot.copyTo(boneSlot);
                    // Only one unit is placed, so the copy's count is set to 1, and one unit is
                    // consumed from the current page's cache.
                    boneSlot.setInt2("num", 1);
                    boneSlot.notifyChange();
                    Player.localPlayer.getEquipCache(pageIndex2).consume(slot.getIndex(), slot.getCategory(), slot.getItemId(), 1, "宠物炼骨");
                    MainMIDlet.closePopup();
                    flag = true;
                }
                // An empty slot is consumed too.
                flag = true;
            } else if ("clac".equals(source)) {
                GhostCharacter mainPet = (GhostCharacter) node.getValue("zc00");
                if (mainPet.isEmpty()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("peths_mes0"));
                    flag = true;
                    return flag;
                }
                GhostCharacter subPet = (GhostCharacter) node.getValue("fc00");
                if (subPet.isEmpty()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("peths_mes1"));
                    flag = true;
                    return flag;
                }
                if (mainPet.getId() == subPet.getId()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("petlg_mes1"));
                    flag = true;
                    return flag;
                }
                // Request (13,9): the opttag, the two pet ids, then 1 if a bone item is in "xyfu"
                // and 0 otherwise. Unlike "lg", the bone's position is not sent.
                boolean hasBone = false;
                ItemSlot boneSlot = (ItemSlot) node.getValue("xyfu");
                if (!boneSlot.isEmpty()) {
                    hasBone = true;
                }
                String optTag = node.getString("opttag");
                Packet packet = packets.newMessage((byte) 13, (byte) 9);
                packet.writeString(optTag);
                packet.writeInt(mainPet.getId());
                packet.writeInt(subPet.getId());
                packet.writeByte(hasBone ? 1 : 0);
                packet.enqueue();
                flag = true;
            } else if ("lg".equals(source)) {
                GhostCharacter mainPet = (GhostCharacter) node.getValue("zc00");
                if (mainPet.isEmpty()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("peths_mes0"));
                    flag = true;
                    return flag;
                }
                GhostCharacter subPet = (GhostCharacter) node.getValue("fc00");
                if (subPet.isEmpty()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("peths_mes1"));
                    flag = true;
                    return flag;
                }
                if (mainPet.getId() == subPet.getId()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("petlg_mes1"));
                    flag = true;
                    return flag;
                }
                String optTag = node.getString("opttag");
                // Request (13,8): opttag, pet ids, a bone flag, and, only when a bone is placed,
                // its page ("pgidx"), slot index and item id.
                Packet packet = packets.newMessage((byte) 13, (byte) 8);
                packet.writeString(optTag);
                packet.writeInt(mainPet.getId());
                packet.writeInt(subPet.getId());
                ItemSlot boneSlot = (ItemSlot) node.getValue("xyfu");
                packet.writeByte(boneSlot.isEmpty() ? 0 : 1);
                if (!boneSlot.isEmpty()) {
                    packet.writeByte(boneSlot.getInt2("pgidx"));
                    packet.writeShort((int) boneSlot.getIndex());
                    packet.writeInt(boneSlot.getItemId());
                }
                packet.enqueue();
                flag = true;
            } else if ("skit".equals(source)) {
                ItemSlot slot = (ItemSlot) args[0];
                if (!slot.isEmpty()) {
                    // Shows the slot's header text in an info box.
                    MainMIDlet.showInfoNoIcon(slot.getHeader());
                }
                flag = true;
            } else {
                flag = false;
            }
        } else {
            flag = false;
        }
        if (flag) return true;
        // On the "risk" screen, the pet picker opened by showPetDescPanel is told apart by the
        // "sjcw" opttag on its owner node.
        if ("risk".equals(UiLoader.getCurrentScreen().name)) {
            Widget topPopup = UiLoader.getCurrentPopup();
            if (topPopup != null && "ptst".equals(topPopup.name)) {
                if ("stobj".equals(source)) {
                    ValueNode popupNode = topPopup.getOwner();
                    if (popupNode != null && "sjcw".equals(popupNode.getString("opttag"))) {
                        // The picked pet is stored on the same hand-in node, and "pypt" opens on
                        // that node, so "paypet" can find both the pet and "tbuf".
                        popupNode.setValue("pet", args[0]);
                        if (popupNode != null) {
                            GhostCharacter pet = (GhostCharacter) popupNode.getValue("pet");
                            if (pet != null) {
                                Menu2 pyptView = (Menu2) MainMIDlet.openFrame("pypt", pet);
                                pyptView.setOwnerContainer(popupNode);
                            }
                        }
                        return true;
                    }
                } else if ("ptclose".equals(source)) {
                    // Closing the picker drops both caches that the hand-in filled.
                    Player.localPlayer.clearEquipCache();
                    Player.localPlayer.clearPetSnapshot();
                    return true;
                }
            }
        }
        Widget pyptScreen = MainMIDlet.getWidget("pypt");
        // The pet hand-in step. "seltpet" and "ptclose" are handled here on large screens only;
        // "paypet" is handled on any size.
        if (pyptScreen != null) {
            if (MainMIDlet.isLargeScreen()) {
                if ("ptclose".equals(source)) {
                    Player.localPlayer.clearEquipCache();
                    Player.localPlayer.clearPetSnapshot();
                    return true;
                }
                if ("seltpet".equals(source)) {
                    ValueNode pyptNode = pyptScreen.getOwner();
                    if ("sjcw".equals(pyptNode.getString("opttag"))) {
                        GhostCharacter pet = (GhostCharacter) args[0];
                        pyptNode.setValue("pet", (Object) pet);
                        ((TextReflow) pyptScreen.findByName("desc")).setText(ItemSlot.describeCreature(pet));
                        return true;
                    }
                }
            }
            if ("paypet".equals(source)) {
                ValueNode pyptNode = pyptScreen.getOwner();
                // Smaller screens leave the pypt page and any popup before the next step opens.
                if (!MainMIDlet.isLargeScreen()) {
                    UiLoader.handleAction(new NamedArgs("!back"));
                    MainMIDlet.closePopup();
                }
                GhostCharacter pet = (GhostCharacter) pyptNode.getValue("pet");
                ChainHead deliveryBuffer = (ChainHead) pyptNode.getValue("tbuf");
                // The pet joins the delivery buffer that sendTaskResult writes out.
                deliveryBuffer.add(pet);
                QuestEntry task = (QuestEntry) pyptNode.getValue("task");
                int taskId = task.getId();
                // The node's task is looked up again among the player's active tasks, as in
                // openTask, so that its reward list is the one checked.
                QuestEntry activeTask = Player.localPlayer.findActiveSkill(taskId);
                if (hasSubTasks(activeTask)) {
                    showRewardPanel(pyptNode);
                } else {
                    sendTaskResult(pyptNode);
                }
                return true;
            }
        }
        Widget pyppScreen = MainMIDlet.getWidget("pypp");
        if (pyppScreen != null) {
            Widget popup = UiLoader.getCurrentPopup();
            // While pypp is the top popup, every action is consumed here, including those it does
            // not know.
            if ("pypp".equals(popup.name)) {
                ValueNode pyppNode = popup.getOwner();
                if ("payitem".equals(source)) {
                    QuestEntry task = (QuestEntry) pyppNode.getValue("task");
                    int taskId = task.getId();
                    QuestEntry activeTask = Player.localPlayer.findActiveSkill(taskId);
                    // The next step after the items: pets when a goal asks for one, then the
                    // reward choice when there is one; otherwise the task is sent at once.
                    if (hasPetBuff(activeTask)) {
                        if (MainMIDlet.isLargeScreen()) {
                            showPetDescPanel(pyppNode);
                        } else {
                            showTrainPanel(pyppNode);
                        }
                    } else if (hasSubTasks(activeTask)) {
                        showRewardPanel(pyppNode);
                    } else {
                        sendTaskResult(pyppNode);
                    }
                    return true;
                }
                // Pages are filled with fillPaletteFromCurrent here. The cycle differs from the
                // other bags, because only 3 is tested, so page 2 is reachable. For example, page
                // 1 becomes 2, page 2 becomes 3 or 0 depending on fly mode, and page 3 becomes 0.
                if ("chag".equals(source)) {
                    if (args.length > 0) {
                        int page = Integer.parseInt((String) args[0]);
                        pageIndex2 = (short) page;
                        EquipmentController equipController = EquipmentController.instance;
                        EquipmentController.fillPaletteFromCurrent(page, 1);
                    } else {
                        pageIndex2++;
                        if (pageIndex2 == 3) {
                            pageIndex2 = Player.localPlayer.isFlyMode() ? 3 : 0;
                        } else if (pageIndex2 > 3) {
                            pageIndex2 = 0;
                        }
                        ((FocusableItem) pyppScreen.findByName("pag" + pageIndex2)).fireAction();
                    }
                    return true;
                }
                if ("gdes".equals(source)) {
                    ItemSlot slot = (ItemSlot) args[0];
                    // Name, "x" and count, or empty when the slot is empty. A null slot is not
                    // accepted here.
                    String label = !slot.isEmpty() ? slot.getName2() + "x" + slot.getCount() : "";
                    ((TextWidget) pyppScreen.findByName("info")).setText(label);
                    return true;
                }
                // "menu" is a bag item, which offers to hand it in; "mine" is a delivery slot,
                // which offers to put it back. Empty slots are ignored. Large screens use an
                // alert, medium screens the "sjmu" menu with three items, and small screens the
                // "sjmu" menu with a text description.
                if ("menu".equals(source) || "mine".equals(source)) {
                    ItemSlot slot = (ItemSlot) args[0];
                    if (slot.isEmpty()) {
                        return true;
                    }
                    if (MainMIDlet.isLargeScreen()) {
                        if ("menu".equals(source)) {
                            // The alert's owner is the slot, so the follow-up "sjsect" or "loseit"
                            // reads it back with popup.getOwner().
                            MainMIDlet.showAlertSafe(slot.getHeader(), new String[] { "Vật phẩm giao nộp" }, new String[] { "sjsect(#pypp)" }).setOwnerContainer(slot);
                        } else if ("mine".equals(source)) {
                            MainMIDlet.showAlertSafe(slot.getHeader(), new String[] { "Bỏ lại hành trang" }, new String[] { "loseit(#pypp)" }).setOwnerContainer(slot);
                        }
                    } else if (!MainMIDlet.isSmallScreen()) {
                        MainMIDlet.getInstance();
                        PopupBox itemMenu = ((PopupBox) pyppScreen).getItemByName("sjmu");
                        if ("menu".equals(source)) {
                            ((FocusableItem) itemMenu.findByName("tm1")).setVisible(true);
                            ((FocusableItem) itemMenu.findByName("tm2")).setVisible(true);
                            ((FocusableItem) itemMenu.findByName("tm3")).setVisible(false);
                        } else {
                            ((FocusableItem) itemMenu.findByName("tm1")).setVisible(true);
                            ((FocusableItem) itemMenu.findByName("tm2")).setVisible(false);
                            ((FocusableItem) itemMenu.findByName("tm3")).setVisible(true);
                        }
                        itemMenu.setOwnerContainer(slot);
                        MainMIDlet.showPopup(itemMenu);
                    } else {
                        PopupBox itemMenu = ((PopupBox) pyppScreen).getItemByName("sjmu");
                        ((TextReflow) itemMenu.findByName("desc")).setText(slot.getHeader());
                        if ("menu".equals(source)) {
                            ((FocusableItem) itemMenu.findByName("tm2")).setVisible(true);
                            ((FocusableItem) itemMenu.findByName("tm3")).setVisible(false);
                        } else {
                            ((FocusableItem) itemMenu.findByName("tm2")).setVisible(false);
                            ((FocusableItem) itemMenu.findByName("tm3")).setVisible(true);
                        }
                        itemMenu.setOwnerContainer(slot);
                        MainMIDlet.showPopup(itemMenu);
                    }
                    return true;
                }
                if ("sjwpback".equals(source)) {
                    Player.localPlayer.clearEquipCache();
                    Player.localPlayer.clearPetSnapshot();
                    return true;
                }
                return true;
            }
            // The item menu or alert is on top, and its owner is the slot it was opened for. Any
            // action is consumed.
            if ("sjmu".equals(popup.name) || "alert".equals(popup.name)) {
                ItemSlot ownerItem = (ItemSlot) popup.getOwner();
                if ("xxinfo".equals(source)) {
                    EquipmentController.showDetailBox(ownerItem.getHeader());
                    return true;
                }
                if ("sjsect".equals(source)) {
                    Widget sourceMenu = (PopupBox) args[0];
                    // args[0] is the pypp popup, passed by the "#pypp" argument. Its owner node
                    // holds the "itm" slots and "tbuf".
                    ItemSlot freeSlot = findFirstItem(sourceMenu.getOwner());
                    if (freeSlot == null) {
                        MainMIDlet.showInfoNoIcon("Bảng vật phẩm đã đầy");
                        return true;
                    }
                    // The whole stack is handed in. The slot takes a copy, joins tbuf, and records
                    // the bag page in "pkid". The full count is then consumed from that page's
                    // cache, so the bag view no longer shows it.
                    ownerItem.copyTo(freeSlot);
                    ChainHead deliveryBuffer = (ChainHead) sourceMenu.getOwner().getValue("tbuf");
                    deliveryBuffer.add(freeSlot);
                    freeSlot.setInt2("pkid", (int) pageIndex2);
                    Player.localPlayer.getEquipCache(pageIndex2).consume(ownerItem.getIndex(), ownerItem.getCategory(), ownerItem.getItemId(), ownerItem.getCount(), "Trả nhiệm vụ ");
                    freeSlot.notifyChange();
                    return true;
                }
                if ("loseit".equals(source)) {
                    // The copy keeps the item's data, including "pkid", after the slot itself is
                    // cleared.
                    ItemSlot dropped = new ItemSlot();
                    ownerItem.copyTo(dropped);
                    ChainHead deliveryBuffer = (ChainHead) ((PopupBox) args[0]).getOwner().getValue("tbuf");
                    // The slot is removed from tbuf before it is cleared, so the hand-in no longer
                    // lists it. The copy then goes back into the cache of the page it came from.
                    deliveryBuffer.remove(ownerItem);
                    ownerItem.clear();
                    Player.localPlayer.getEquipCache(dropped.getInt2("pkid")).mergeSlot(dropped);
                    dropped.notifyChange();
                    return true;
                }
                return true;
            }
        }
        Widget tkrwScreen = MainMIDlet.getWidget("tkrw");
        // The reward choice step, opened by showRewardPanel on the hand-in node.
        if (tkrwScreen != null) {
            ValueNode rewardNode = tkrwScreen.getOwner();
            if ("des".equals(source)) {
                lastEntity = (DataRecord) args[0];
                MainMIDlet.getInstance();
                if (!MainMIDlet.isSmallScreen()) {
                    // Shown only on medium and large screens: name, "x" and "num", or empty.
                    String label = lastEntity == null || lastEntity.isEmpty() ? "" : lastEntity.getName() + "x" + lastEntity.getInt2("num");
                    ((TextWidget) tkrwScreen.findByName("rwif")).setText(label);
                }
                return true;
            }
            if ("look".equals(source)) {
                lastEntity = (DataRecord) args[0];
                // Opens the record's details by its id as a string and its type.
                EquipmentController.instance.handleTag(lastEntity.getId() + "", lastEntity.getType());
                return true;
            }
            if ("selectrw".equals(source)) {
                if (MainMIDlet.isLargeScreen()) {
                    MainMIDlet.closePopup();
                }
                // Nothing is sent until a reward has been picked. Its "awid" is stored on the
                // node, and sendTaskResult reads it.
                if (lastEntity != null && !lastEntity.isEmpty()) {
                    rewardNode.setValue("awid", lastEntity.getInt2("awid"));
                    sendTaskResult(rewardNode);
                }
                return true;
            }
            if ("szrwjlback".equals(source)) {
                Player.localPlayer.clearEquipCache();
                Player.localPlayer.clearPetSnapshot();
                return true;
            }
        }
        Widget sdepotScreen = MainMIDlet.getWidget("sdepot");
        // The store-to-depot screen. Every action it knows returns true.
        if (sdepotScreen != null) {
            if ("swjclose".equals(source)) {
                return true;
            }
            if ("gdes".equals(source)) {
                this.selectedItem = (ItemSlot) args[0];
                String label = "";
                if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
                    label = this.selectedItem.getName2() + "x" + this.selectedItem.getCount();
                }
                MainMIDlet.getInstance();
                // On small screens "gname" is an edit box, and elsewhere a plain text widget.
                if (MainMIDlet.isSmallScreen()) {
                    ((EditBox) sdepotScreen.findByName("gname")).setLabel(label);
                } else {
                    ((TextWidget) sdepotScreen.findByName("gname")).setText(label);
                }
                return true;
            }
            if ("seltitems".equals(source)) {
                this.selectedItem = (ItemSlot) args[0];
                if (!this.selectedItem.isEmpty()) {
                    MainMIDlet.showAlertSafe(this.selectedItem.getHeader(), new String[] { "Gửi vật phẩm" }, new String[] { "saveitem" });
                }
                return true;
            }
            if ("chag".equals(source)) {
                // A page change drops the pick, since the slot belongs to the page being left.
                this.selectedItem = null;
                if (args.length > 0) {
                    int page = Integer.parseInt((String) args[0]);
                    pageIndex2 = (short) page;
                    EquipmentController equipController = EquipmentController.instance;
                    EquipmentController.fillPaletteFromPage(page, 1);
                } else {
                    pageIndex2++;
                    if (pageIndex2 == 2) {
                        pageIndex2 = Player.localPlayer.isFlyMode() ? 3 : 0;
                    } else if (pageIndex2 > 3) {
                        pageIndex2 = 0;
                    }
                    ((FocusableItem) sdepotScreen.findByName("pag" + pageIndex2)).fireAction();
                }
                return true;
            }
            if ("smenu".equals(source)) {
                PopupBox depotMenu = ((PopupBox) sdepotScreen).getItemByName("sdemu");
                ItemSlot slot = (ItemSlot) args[0];
                this.selectedItem = slot;
                // The detail and store entries are shown only for a filled slot.
                depotMenu.findByName("mesg").setVisible(slot.isEmpty() ? false : true);
                depotMenu.findByName("save").setVisible(slot.isEmpty() ? false : true);
                MainMIDlet.showPopup(depotMenu);
                return true;
            }
            if ("mesg".equals(source)) {
                if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
                    EquipmentController.showDetailBox(this.selectedItem.getHeader());
                }
                return true;
            }
            if ("saveitem".equals(source)) {
                if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
                    // Request (7,5): bag page and slot index. Reply route 1797 (7*256+5) clears
                    // selectedItem.
                    packets.newMessage((byte) 7, (byte) 5).writeByte((int) pageIndex2).writeShort((int) this.selectedItem.getIndex()).enqueue();
                }
                return true;
            }
            if ("saveslver".equals(source)) {
                // The input is capped at the player's "slver" and targets the "cryl" field.
                MainMIDlet.showInput("", 1, Player.localPlayer.getInt2("slver"), sdepotScreen.findByName("cryl"), null);
                return true;
            }
            // Keypad input is taken before "onac", which reads the entered value.
            if (MainMIDlet.handleInputKey(source, args)) {
                return true;
            }
            if ("onac".equals(source)) {
                MainMIDlet.getInstance();
                // Only medium screens send the amount from "onac". Large and small screens send it
                // with "savemoney", which reads the "cryl" field.
                if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                    int amount = MainMIDlet.getInputValue();
                    if (amount > 0) {
                        packets.newMessage((byte) 7, (byte) 9).writeInt(amount).enqueue();
                    }
                }
                return true;
            }
            if ("savemoney".equals(source)) {
                EditBox moneyField = (EditBox) sdepotScreen.findByName("cryl");
                String amountText = ((TextFieldWidget) moneyField).getLabel();
                if (amountText != null && !"".equals(amountText)) {
                    int amount = Integer.parseInt(amountText);
                    if (amount > 0) {
                        // The field is reset to "0" before the send, so a second tap does not
                        // repeat the amount.
                        moneyField.setLabel("0");
                        packets.newMessage((byte) 7, (byte) 9).writeInt(amount).enqueue();
                    }
                }
                return true;
            }
        }
        Widget rdepotScreen = MainMIDlet.getWidget("rdepot");
        // The take-from-depot screen, opened by route 1795.
        if (rdepotScreen != null) {
            if ("gdes".equals(source)) {
                this.selectedItem = (ItemSlot) args[0];
                String label = "";
                if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
                    label = this.selectedItem.getName2() + "x" + this.selectedItem.getCount();
                }
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    ((EditBox) rdepotScreen.findByName("gname")).setLabel(label);
                } else {
                    ((TextWidget) rdepotScreen.findByName("gname")).setText(label);
                }
                return true;
            }
            if ("rmenu".equals(source)) {
                ItemSlot slot = (ItemSlot) args[0];
                this.selectedItem = slot;
                if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
                    MainMIDlet.getInstance();
                    // Small screens confirm with an alert. Other sizes show the "rdemu" menu,
                    // which is owned by the slot.
                    if (MainMIDlet.isSmallScreen()) {
                        MainMIDlet.showAlertSafe(this.selectedItem.getHeader(), new String[] { "Lấy vật phẩm" }, new String[] { "outitem" });
                    } else {
                        PopupBox depotMenu = ((PopupBox) rdepotScreen).getItemByName("rdemu");
                        depotMenu.setOwnerContainer(slot);
                        depotMenu.findByName("desc").setVisible(slot.isEmpty() ? false : true);
                        depotMenu.findByName("pick").setVisible(slot.isEmpty() ? false : true);
                        MainMIDlet.showPopup(depotMenu);
                    }
                }
                return true;
            }
            if ("desc".equals(source)) {
                if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
                    EquipmentController.showDetailBox(this.selectedItem.getHeader());
                }
                return true;
            }
            if ("seltoutitem".equals(source)) {
                this.selectedItem = (ItemSlot) args[0];
                if (!this.selectedItem.isEmpty()) {
                    MainMIDlet.showAlertSafe(this.selectedItem.getHeader(), new String[] { "Lấy vật phẩm" }, new String[] { "outitem" });
                }
                return true;
            }
            if ("outitem".equals(source)) {
                if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
                    // Request (7,4): depot page and slot index. Reply route 1796 (7*256+4) clears
                    // selectedItem.
                    packets.newMessage((byte) 7, (byte) 4).writeByte((int) pageIndex2).writeShort((int) this.selectedItem.getIndex()).enqueue();
                }
                return true;
            }
            if ("outmoney".equals(source)) {
                // The cap is the stored money shown in "mon", and the entry goes into "ckqc".
                int stored = Integer.parseInt(((EditBox) rdepotScreen.findByName("mon")).getLabel());
                MainMIDlet.showInput("", 1, stored, rdepotScreen.findByName("ckqc"), null);
                return true;
            }
            if (MainMIDlet.handleInputKey(source, args)) {
                return true;
            }
            if ("onac".equals(source)) {
                MainMIDlet.getInstance();
                if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                    int amount = MainMIDlet.getInputValue();
                    if (amount > 0) {
                        // Request (7,10) with the amount. Route 1802 (7*256+10) writes the new
                        // stored total into "mon".
                        packets.newMessage((byte) 7, (byte) 10).writeInt(amount).enqueue();
                    }
                }
                return true;
            }
            if ("pickmoney".equals(source)) {
                EditBox moneyField = (EditBox) rdepotScreen.findByName("ckqc");
                String amountText = ((TextFieldWidget) moneyField).getLabel();
                if (amountText != null && !"".equals(amountText)) {
                    int amount = Integer.parseInt(amountText);
                    if (amount > 0) {
                        moneyField.setLabel("0");
                        packets.newMessage((byte) 7, (byte) 10).writeInt(amount).enqueue();
                    }
                }
                return true;
            }
        }
        Menu2 sgolScreen = UiLoader.getCurrentScreen();
        // The selling screen, opened with the "num" field capped at the player's "jyb".
        if ("sgol".equals(sgolScreen.name)) {
            if (MainMIDlet.handleInputKey(source, args)) {
                return true;
            } else if ("saleprice".equals(source)) {
                TextFieldWidget priceField = (TextFieldWidget) sgolScreen.findByName("prce");
                // The price input is capped at the price field's own maximum length.
                MainMIDlet.showInput("", 1, priceField.getMaxLength(), priceField, "Nhập đơn giá");
                return true;
            } else if ("salenum".equals(source)) {
                MainMIDlet.showInput("", 1, Player.localPlayer.getInt2("jyb"), sgolScreen.findByName("num"), null);
                return true;
            } else if ("count".equals(source) || "onac".equals(source)) {
                String priceText = ((TextFieldWidget) sgolScreen.findByName("prce")).getLabel();
                String amountText = ((TextFieldWidget) sgolScreen.findByName("num")).getLabel();
                // A null label counts as 0. The total is price times amount, and the fee is one
                // fiftieth of it, rounded down. For example, price 30 and amount 10 give a total
                // of 300 and a fee of 6.
                int total = Integer.parseInt(priceText == null ? "0" : priceText)
                        * Integer.parseInt(amountText == null ? "0" : amountText);
                ((EditBox) sgolScreen.findByName("tprce")).setLabel(total + "");
                ((EditBox) sgolScreen.findByName("fee")).setLabel(total / 50 + "");
                return true;
            } else if ("sale".equals(source)) {
                int price = Integer.parseInt(((TextFieldWidget) sgolScreen.findByName("prce")).getLabel());
                int amount = Integer.parseInt(((TextFieldWidget) sgolScreen.findByName("num")).getLabel());
                // Request (14,8): the byte 1, then the price and the amount, read again from the
                // fields.
                packets.newMessage((byte) 14, (byte) 8).writeByte(1).writeInt(price).writeInt(amount).enqueue();
                return true;
            }
        }
        if (handleBgolAction(source, args)) return true;
        if (handlePsgmAction(source, args)) return true;
        if (handleBoardAction(source, args)) return true;
        Menu2 mbsyScreen = UiLoader.getCurrentScreen();
        // The bid list screen, filled by route 3595.
        if ("mbsy".equals(mbsyScreen.name)) {
            if ("menu".equals(source)) {
                lastEntity = (DataRecord) args[0];
                MainMIDlet.getInstance();
                // Small screens select the query field instead of showing a popup menu.
                if (MainMIDlet.isSmallScreen()) {
                    EditBox queryField = (EditBox) mbsyScreen.findByName("cxjy");
                    queryField.setSelected(true);
                } else {
                    MainMIDlet.showPopup(mbsyScreen.getPopupByName("mbmu"));
                }
                return true;
            } else if ("revo".equals(source)) {
                if (lastEntity != null) {
                    // Request (14,12) with the record's id. Route 3596 (14*256+12) removes the
                    // row.
                    packets.newMessage((byte) 14, (byte) 12).writeInt(lastEntity.getId()).enqueue();
                }
                return true;
            }
        }
        if (handlePsmcAction(source, args)) return true;
        if (handleEquipAction(source, args)) return true;
        if (handleTwinAction(source, args)) return true;
        // Confirms handing in the pet chosen on sjbb with request (13,18). Route 3346 (13*256+18)
        // updates the list.
        if (MainMIDlet.getWidget("sjbb1") != null && "paybb".equals(source)) {
            if (selectedPet != null) {
                packets.newMessage((byte) 13, (byte) 18).writeInt(selectedPet.getId()).enqueue();
            }
            return true;
        }
        return handleQuadAction(source, args);
    }


    /**
     * Two meanings share this field. On the market screens it is "psgm" or "psmc", and route 3597
     * reads it to open the right screen. On the crafting screens it is the key of the tapped slot,
     * such as "zb10", which "cal" parses.
     */
    protected String mode2;

    @Override
    public final void finish(int value) {
        // Drops the scheduled task with this id from incWorker.
        TaskWorker.incWorker.removeTask(this, value);
    }

    @Override
    public final boolean onIncoming(Packet packet) {
        return false;
    }

    /**
     * Handles "slmenu" picks from an NPC menu. args[0] is the kind of entry and args[1] is the
     * entry's node; an unknown kind returns false.
     */
    protected boolean runMenuCommand(Object action, Object[] args) {
        boolean handled = false;
        if ("slmenu".equals(action)) {
            if ("flag".equals(args[0])) {
                DataRecord npc = (Entity) ((ValueNode) args[1]).getValue("npc");
                // Request (12,26) with the NPC's id. The id is also kept on the player as "npcId".
                packets.newMessage((byte) 12, (byte) 26).writeInt(npc.getId()).enqueue();
                Player.localPlayer.setInt("npcId", npc.getId());
                SkillFrame.instance.showCreateNullPopup();
                handled = true;
            } else if ("cscpt".equals(args[0])) {
                ((ScriptRunner) ((ValueNode) args[1]).getValue("cscpt")).start(false);
                handled = true;
            } else if ("scpt".equals(args[0])) {
                if (ActivityScreen.instance != null) {
                    // Request (14,5): the chat panel's id and the entry's id. Nothing is sent
                    // while ActivityScreen has no instance.
                    packets.newMessage((byte) 14, (byte) 5)
                            .writeInt(ActivityScreen.chatPanel.getId())
                            .writeInt(((ValueNode) args[1]).getInt("id"))
                            .enqueue();
                }

                handled = true;
            } else if ("talk".equals(args[0])) {
                if (ActivityScreen.instance != null) {
                    if (ActivityScreen.chatPanel.getTalkScript() != null) {
                        ActivityScreen.chatPanel.getTalkScript().start(false);
                    }
                }

                handled = true;
            } else if ("buy".equals(args[0])) {
                // The shop id is kept in argValue, so the later purchase request on nbuy can
                // repeat it.
                this.argValue = ((ValueNode) args[1]).getInt("id");
                packets.newMessage((byte) 14, (byte) 2).writeInt(ActivityScreen.chatPanel.getId()).writeInt(this.argValue).enqueue();
                handled = true;
            } else if ("pm".equals(args[0])) {
                PopupBox popup = MainMIDlet.createPopup("dxlt", (ValueNode) null);
                LayoutPanel menuPanel = (LayoutPanel) popup.findByName("nmenu");

                // menuLabels and menuCommands are parallel arrays read at the same index. Each row
                // shows the label, and its item carries the command.
                for (int index = 0; index < ProductLabels.menuLabels.length; ++index) {
                    ValueNode entry = new ValueNode();
                    entry.setValue("txt", ProductLabels.menuLabels[index]);
                    FocusableItem item = (FocusableItem) menuPanel.addItem(entry);
                    item.setLabel(ProductLabels.menuCommands[index]);
                }

                MainMIDlet.showPopup(popup);
                handled = true;
            } else if ("task".equals(args[0])) {
                QuestEntry quest = (QuestEntry) ((ValueNode) args[1]).getValue("task");
                quest.refreshDialog();
                // The request is sent only for a task in state "nfin" that has no script of its
                // own.
                if ("nfin".equals(quest.getString("state")) && quest.script == null) {
                    if (ActivityScreen.instance != null) {
                        packets.newMessage((byte) 14, (byte) 5)
                                .writeInt(ActivityScreen.chatPanel.getId())
                                .writeInt(((ValueNode) args[1]).getInt("id"))
                                .enqueue();
                    }
                }

                handled = true;
            }
        }

        return handled;
    }

    protected boolean runGoCommand(Object action, Object[] args) {
        // The first index of the sjbb pet loop.
        int start = 0;
        // Starts true; only an unknown command, or an action other than "go", sets it to false.
        boolean handled = true;
        if ("go".equals(action)) {
            String command = (String) args[0];
            TextFieldWidget textField;
            if ("sqga".equals(command)) {
                // The page state is reset before the offset is read, so the request asks for the
                // first page.
                MainFrameController.instance.resetState();
                packets.newMessage((byte) 12, (byte) 11).writeShort(MainFrameController.instance.pageOffset()).enqueue();
            } else if ("cgpt".equals(command)) {
                textField = new TextFieldWidget();
                // The field's commit string names the action that later receives the entered text
                // in accepts.
                textField.setMaxLength(60);
                textField.setOnCommit("sltextfield(chagbppost,this)");
                // The text field is configured before fireAction() is called. Its commit string
                // names the follow-up action that will receive the entered text.
                textField.fireAction();
            } else if ("cgam".equals(command)) {
                textField = new TextFieldWidget();
                textField.setMaxLength(60);
                textField.setOnCommit("sltextfield(chagbpaim,this)");
                textField.fireAction();
            } else if ("crga".equals(command)) {
                textField = new TextFieldWidget();
                // The name for "createbp" is capped at 5 characters.
                textField.setMaxLength(5);
                textField.setOnCommit("sltextfield(createbp,this)");
                textField.fireAction();
            } else if ("bpjs".equals(command)) {
                packets.newMessage((byte) 12, (byte) 30).enqueue();
            } else {
                if ("pths".equals(command)) {
                    // The node for the pet merge screen. "zc00" and "fc00" are the two empty pet
                    // slots, "zc03" is the kept skill, and the string keys are the labels shown
                    // next to them.
                    ValueNode petData = new ValueNode();
                    petData.setValue("zc00", new GhostCharacter());
                    petData.setValue("fc00", new GhostCharacter());
                    petData.setValue("zc03", new GameItem());
                    petData.setValue("zc01", "");
                    petData.setValue("fc01", "");
                    petData.setValue("zc04", "");
                    petData.setValue("mon", "10000");
                    petData.setValue("desc", "");
                    petData.setValue("opttag", "grade");
                    Widget frame;
                    // Large screens show the screen as a popup with animation boxes for both pets;
                    // other sizes open it as a page.
                    if (MainMIDlet.isLargeScreen()) {
                        petData.setValue("zcan", new ContentBox());
                        petData.setValue("fcan", new ContentBox());
                        frame = MainMIDlet.createPopupShown("pths", petData);
                    } else {
                        frame = MainMIDlet.openFrame("pths", petData);
                    }

                    // Both skill panels are filled from the empty pets as the screen opens.
                    LayoutPanel skillPanel = (LayoutPanel) frame.findByName("zc02");
                    PetController petController = PetController.instance;
                    PetController.fillSkillSlots(skillPanel, (GhostCharacter) petData.getValue("zc00"));
                    skillPanel = (LayoutPanel) frame.findByName("fc02");
                    petController = PetController.instance;
                    PetController.fillSkillSlots(skillPanel, (GhostCharacter) petData.getValue("fc00"));
                } else if ("ptlg".equals(command)) {
                    // args[1] is the title, args[2] the text for both slot columns, and args[3]
                    // the pet attribute to compare.
                    String title = (String) args[1];
                    String slotText = (String) args[2];
                    String optionTag = (String) args[3];
                    ValueNode data = new ValueNode();
                    data.setValue("opttag", optionTag);
                    data.setValue("title", title);
                    data.setValue("zc00", new GhostCharacter());
                    data.setValue("fc00", new GhostCharacter());
                    data.setValue("xyfu", new ItemSlot());
                    data.setValue("zc01", "");
                    data.setValue("zc02", slotText);
                    data.setValue("zc03", "");
                    data.setValue("fc01", "");
                    data.setValue("fc02", slotText);
                    data.setValue("fc03", "");
                    data.setValue("lgmy", "10000");
                    data.setValue("lgjg", "");
                    if (MainMIDlet.isLargeScreen()) {
                        data.setValue("zcan", new ContentBox());
                        data.setValue("fcan", new ContentBox());
                        MainMIDlet.createPopupShown("ptlg", data);
                    } else {
                        MainMIDlet.openFrame("ptlg", data);
                    }
                } else if ("wptk".equals(command)) {
                    MainFrameController.instance.resetState();
                    packets.newMessage((byte) 12, (byte) 3).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                } else if ("wpfn".equals(command)) {
                    packets.newMessage((byte) 12, (byte) 18).enqueue();
                } else if ("scst".equals(command)) {
                    packets.newMessage((byte) 6, (byte) 2).enqueue();
                } else if ("tdlb".equals(command)) {
                    // The team list opens without a pick.
                    ActivityScreen.instance.selectedItem = null;
                    ActivityScreen.instance.switchPanel("tdlb");
                } else {
                    EditBox titleBox;
                    if ("bsst".equals(command)) {
                        ActivityScreen.instance.selectedItem = null;
                        String optionTag = (String) args[1];
                        // The option tag is kept on the player.
                        Player.localPlayer.setValue("optionSTTag", optionTag);
                        MainFrameController.instance.resetState();
                        // The title widget is looked up before the request is sent, so the reply
                        // finds the screen already open: the 16/33 reply (4129) fills "tdlb".
                        titleBox = (EditBox) MainMIDlet.openFrame("tdlt".equals(optionTag) ? "tdlb" : "bsst", (ValueNode) null).findByName("title");
                        titleBox.setLabel((String) args[2]);
                        if ("tdlt".equals(optionTag)) {
                            packets.newMessage((byte) 16, (byte) 33).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                        } else {
                            // Byte 0 for "wybs" and 1 for any other tag, then the page offset.
                            packets.newMessage((byte) 16, (byte) 29)
                                    .writeByte("wybs".equals(optionTag) ? 0 : 1)
                                    .writeShort(MainFrameController.instance.pageOffset())
                                    .enqueue();
                        }
                    } else if ("zbql".equals(command)) {
                        // Three slots, "zb00" to "zb20", with their name labels "zb01" to "zb21",
                        // go on the player node. slotItems and slotIds get three entries to match.
                        Player.localPlayer.setValue("zb00", new ItemSlot());
                        Player.localPlayer.setValue("zb10", new ItemSlot());
                        Player.localPlayer.setValue("zb20", new ItemSlot());
                        Player.localPlayer.setValue("zb01", "");
                        Player.localPlayer.setValue("zb11", "");
                        Player.localPlayer.setValue("zb21", "");
                        Player.localPlayer.setValue("price", "");
                        Player.localPlayer.setValue("desc", "");
                        this.slotItems = new ItemSlot[3];
                        this.slotIds = new int[3];
                        MainMIDlet.openFrame("zbql", Player.localPlayer);
                    } else if ("zblj".equals(command)) {
                        Player.localPlayer.setValue("zb00", new ItemSlot());
                        Player.localPlayer.setValue("zb01", "");
                        Player.localPlayer.setValue("price", "");
                        Player.localPlayer.setValue("desc", "");
                        this.slotItems = new ItemSlot[1];
                        this.slotIds = new int[1];
                        MainMIDlet.openFrame("zblj", Player.localPlayer);
                    } else if ("zbxh".equals(command)) {
                        Player.localPlayer.setValue("zb00", new ItemSlot());
                        Player.localPlayer.setValue("zb10", new ItemSlot());
                        Player.localPlayer.setValue("zb01", "");
                        Player.localPlayer.setValue("zb11", "");
                        Player.localPlayer.setValue("price", "");
                        Player.localPlayer.setValue("desc", "");
                        this.slotItems = new ItemSlot[2];
                        this.slotIds = new int[2];
                        MainMIDlet.openFrame("zbxh", Player.localPlayer);
                    } else if ("zbfh".equals(command)) {
                        Player.localPlayer.setValue("zb00", new ItemSlot());
                        Player.localPlayer.setValue("zb10", new ItemSlot());
                        Player.localPlayer.setValue("zb20", new ItemSlot());
                        Player.localPlayer.setValue("zb30", new ItemSlot());
                        Player.localPlayer.setValue("zb01", "");
                        Player.localPlayer.setValue("zb11", "");
                        Player.localPlayer.setValue("zb21", "");
                        Player.localPlayer.setValue("zb31", "");
                        Player.localPlayer.setValue("desc", "");
                        this.slotItems = new ItemSlot[4];
                        this.slotIds = new int[4];
                        MainMIDlet.openFrame("zbfh", Player.localPlayer);
                    } else if ("zbxl".equals(command)) {
                        Widget panel = MainMIDlet.openFrame("zbxl", Player.localPlayer);
                        // Tab 3 is shown only in fly mode. Firing tab 0 fills the first page.
                        panel.findByName("pag3").setVisible(Player.localPlayer.isFlyMode());
                        ((FocusableItem) panel.findByName("pag0")).fireAction();
                    } else if ("msed".equals(command)) {
                        showMessageEditor("");
                    } else if ("mlst".equals(command)) {
                        MainMIDlet.openFrame("mlst", new ValueNode());
                        MainFrameController.instance.resetState();
                        // The page state is reset first, so the offset is that of the first page.
                        sendSelect(MainFrameController.instance.pageOffset());
                    } else if ("xfxx".equals(command)) {
                        packets.newMessage((byte) 6, (byte) 10).enqueue();
                    } else if ("fcsk".equals(command)) {
                        packets.newMessage((byte) 6, (byte) 13).enqueue();
                    } else {
                        Widget widget;
                        if ("nsell".equals(command)) {
                            // Page and pick are reset before the screen opens, so the first "chag"
                            // fired by tab 0 starts clean.
                            this.pageIndex2 = 0;
                            this.selectedItem = null;
                            if (MainMIDlet.isLargeScreen()) {
                                widget = MainMIDlet.createPopupShown("nsell", Player.localPlayer);
                            } else {
                                widget = MainMIDlet.openFrame("nsell", Player.localPlayer);
                            }

                            ((FocusableItem) widget.findByName("pag3")).setActive(Player.localPlayer.isFlyMode());
                            ((FocusableItem) widget.findByName("pag0")).fireAction();
                        } else if ("sdepot".equals(command)) {
                            this.pageIndex2 = 0;
                            this.selectedItem = null;
                            widget = MainMIDlet.createPopupShown("sdepot", Player.localPlayer);
                            ((FocusableItem) widget.findByName("pag3")).setActive(Player.localPlayer.isFlyMode());
                            ((FocusableItem) widget.findByName("pag0")).fireAction();
                        } else if ("rdepot".equals(command)) {
                            this.pageIndex2 = 0;
                            this.selectedItem = null;
                            // Only the request (7,3) for page 0 is sent. Route 1795 (7*256+3)
                            // opens the depot screen and fills it.
                            packets.newMessage((byte) 7, (byte) 3).writeByte(this.pageIndex2).enqueue();
                        } else if ("savepet".equals(command)) {
                            widget = PetController.instance.openPetMenu("savepet", (GhostCharacter) null);
                            TextWidget nameLabel = (TextWidget) widget.findByName("name1");
                            nameLabel.setText("Thú nuôi của tôi");
                        } else if ("pickpet".equals(command)) {
                            // The stored pets arrive as route 1798 (7*256+6).
                            packets.newMessage((byte) 7, (byte) 6).enqueue();
                        } else if ("sgol".equals(command)) {
                            Menu2 menu = (Menu2) MainMIDlet.openFrame("sgol", Player.localPlayer);
                            TextFieldWidget amountField = (TextFieldWidget) menu.findByName("num");
                            // The amount field is capped at the player's "jyb".
                            amountField.setMaxLength(Player.localPlayer.getInt2("jyb"));
                        } else if ("silv".equals(command)) {
                            Menu2 menu = (Menu2) MainMIDlet.openFrame("silv", Player.localPlayer);
                            TextFieldWidget amountField = (TextFieldWidget) menu.findByName("prce");
                            amountField.setMaxLength(Player.localPlayer.getInt2("slver"));
                        } else if ("bgol".equals(command)) {
                            // "bgol" sends (14,6) with 1, and "bilv" with 0, each from the first
                            // page. The "tag" lets route 3590 open the matching screen.
                            this.lastEntity = null;
                            Player.localPlayer.setString("tag", "bgol");
                            MainFrameController.instance.resetState();
                            packets.newMessage((byte) 14, (byte) 6).writeByte(1).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                        } else if ("bilv".equals(command)) {
                            this.lastEntity = null;
                            Player.localPlayer.setString("tag", "bilv");
                            MainFrameController.instance.resetState();
                            packets.newMessage((byte) 14, (byte) 6).writeByte(0).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                        } else if ("mbuy".equals(command)) {
                            String tag = (String) args[1];
                            // The tag is kept for route 3593 and for the later (14,10) purchase.
                            Player.localPlayer.setString("tag", tag);
                            String title = (String) args[2];
                            // a leading digit is dropped from the title
                            if (title != null && !title.equals("") && Character.isDigit(title.charAt(0))) {
                                // For example, the title "3Goods" becomes "Goods".
                                title = title.substring(1);
                            }

                            Player.localPlayer.setString("title", title);
                            packets.newMessage((byte) 14, (byte) 9).writeString(tag).enqueue();
                        } else if ("mbsy".equals(command)) {
                            packets.newMessage((byte) 14, (byte) 11).enqueue();
                        } else if ("psgm".equals(command)) {
                            // mode2 tells route 3597 which of the two screens to open.
                            this.mode2 = "psgm";
                            this.argValue = Integer.parseInt((String) args[1]);
                            this.sendRefresh();
                        } else if ("psmc".equals(command)) {
                            this.mode2 = "psmc";
                            this.argValue = Integer.parseInt((String) args[1]);
                            this.sendRefresh();
                        } else {
                            LayoutPanel petList;
                            if ("sjbb".equals(command)) {
                                this.selectedPet = null;
                                // The pet list. Each row shows the pet's name, and its value from
                                // calcTrainTime, or a fixed text when that value is 0.
                                widget = MainMIDlet.createPopupShown("sjbb", (ValueNode) null);
                                petList = (LayoutPanel) widget.findByName("ptst");
                                if (petList != null) {
                                    petList.invalidateAncestors();
                                    int count = Player.localPlayer.getPetSnapshot().size();

                                    for (int index = start; index < count; ++index) {
                                        GhostCharacter pet = (GhostCharacter) Player.localPlayer.getPetSnapshot().getAt(index);
                                        pet.setValue("left", pet.getName());
                                        int trainTime = calcTrainTime(pet);
                                        if (trainTime == 0) {
                                            this.selectedPet = null;
                                            pet.setValue("right", "Không thể đổi");
                                        } else {
                                            this.selectedPet = pet;
                                            pet.setValue("right", "" + trainTime);
                                        }

                                        petList.addItem(pet);
                                    }
                                }
                            } else if ("crarena".equals(command)) {
                                textField = new TextFieldWidget();
                                // The arena name is capped at 6 characters.
                                textField.setMaxLength(6);
                                textField.setOnCommit("sltextfield(creatarena,this)");
                                textField.fireAction();
                            } else if ("marit".equals(command)) {
                                // The member pick is cleared before the screen opens, so the
                                // member actions do nothing until a row is picked. Route 4354
                                // (17*256+2) fills the list.
                                this.attributes = null;
                                MainMIDlet.openFrame("marit", new ValueNode());
                                packets.newMessage((byte) 17, (byte) 2).enqueue();
                            } else if ("prli".equals(command)) {
                                MainMIDlet.openFrame("prli", new ValueNode());
                                String value = (String) args[1];
                                // args[1] is parsed as a byte. Routes 4359 and 4360 fill "prli"
                                // and "agst" respectively.
                                packets.newMessage((byte) 17, (byte) 7)
                                        .writeByte(Byte.parseByte(value))
                                        .enqueue();
                            } else if ("agst".equals(command)) {
                                MainMIDlet.openFrame("agst", new ValueNode());
                                String value = (String) args[1];
                                packets.newMessage((byte) 17, (byte) 8)
                                        .writeByte(Byte.parseByte(value))
                                        .enqueue();
                            } else if ("bjbm".equals(command)) {
                                packets.newMessage((byte) 12, (byte) 33).enqueue();
                            } else if ("sdzb".equals(command)) {
                                // The screen has one slot, so reset() sizes both arrays to 1.
                                this.reset();
                                String tag = (String) args[1];
                                ValueNode data = new ValueNode();
                                data.setValue("zb00", new ItemSlot());
                                data.setValue("tag", tag);
                                if (MainMIDlet.isLargeScreen()) {
                                    widget = MainMIDlet.createPopupShown(command, data);
                                } else {
                                    widget = MainMIDlet.openFrame(command, data);
                                }

                                LabelBox label;
                                // "pequp" locks an equipment item; any other tag locks a pet.
                                if ("pequp".equals(tag)) {
                                    data.setValue("title", "Khoá trang bị ");
                                    TextReflow description = (TextReflow) widget.findByName("desc");
                                    if (description != null) {
                                        description.setText(UiLoader.translate("safely_pequp"));
                                    }

                                    label = (LabelBox) widget.findByName("fran");
                                    label.setLabel("Cho vào trang bị ");
                                } else {
                                    data.setValue("title", "Khoá thú nuôi");
                                    TextReflow description = (TextReflow) widget.findByName("desc");
                                    if (description != null) {
                                        description.setText(UiLoader.translate("safely_pet"));
                                    }

                                    label = (LabelBox) widget.findByName("fran");
                                    label.setLabel("Cho vào thú nuôi");
                                }
                            } else if ("jszb".equals(command)) {
                                // Like "sdzb", but for unlocking; its help text is not set.
                                this.reset();
                                String tag = (String) args[1];
                                ValueNode data = new ValueNode();
                                data.setValue("zb00", new ItemSlot());
                                data.setValue("tag", tag);
                                if (MainMIDlet.isLargeScreen()) {
                                    widget = MainMIDlet.createPopupShown(command, data);
                                } else {
                                    widget = MainMIDlet.openFrame(command, data);
                                }

                                LabelBox label;
                                if ("pequp".equals(tag)) {
                                    data.setValue("title", "Mở khoá trang bị ");
                                    label = (LabelBox) widget.findByName("fran");
                                    label.setLabel("Cho vào trang bị ");
                                } else {
                                    data.setValue("title", "Mở khoá thú nuôi");
                                    label = (LabelBox) widget.findByName("fran");
                                    label.setLabel("Cho vào thú nuôi ");
                                }
                            } else if ("yshc".equals(command)) {
                                ValueNode data = new ValueNode();
                                data.setValue("zc00", new ItemSlot());
                                data.setValue("fc00", new ItemSlot());
                                data.setValue("wp00", new ItemSlot());
                                data.setValue("zc01", "");
                                data.setValue("fc01", "");
                                data.setValue("wp01", "");
                                // The slots start empty and the bag view starts at page 0.
                                this.pageIndex2 = 0;
                                if (MainMIDlet.isLargeScreen()) {
                                    data.setValue("zcan", new ContentBox());
                                    data.setValue("fcan", new ContentBox());
                                    MainMIDlet.createPopupShown("yshc", data);
                                } else {
                                    MainMIDlet.openFrame("yshc", data);
                                }
                            } else if ("fbtl".equals(command)) {
                                Player.localPlayer.setValue("zb00", new ItemSlot());
                                Player.localPlayer.setValue("zb01", "");
                                // "tlz" shows the trial cost, which is set by "pute".
                                Player.localPlayer.setValue("tlz", "");
                                Player.localPlayer.setValue("desc", "");
                                this.slotItems = new ItemSlot[1];
                                this.slotIds = new int[1];
                                MainMIDlet.openFrame("fbtl", Player.localPlayer);
                            } else if ("fblh".equals(command)) {
                                Player.localPlayer.setValue("zb00", new ItemSlot());
                                Player.localPlayer.setValue("zb01", "");
                                // "fblel" is the level and "fbxwz" the cultivation value, both set
                                // by "pute".
                                Player.localPlayer.setValue("fblel", "");
                                Player.localPlayer.setValue("fbxwz", "");
                                Player.localPlayer.setValue("desc", "");
                                this.slotItems = new ItemSlot[1];
                                this.slotIds = new int[1];
                                MainMIDlet.openFrame("fblh", Player.localPlayer);
                            } else {
                                handled = false;
                            }
                        }
                    }
                }
            }
        } else {
            handled = false;
        }

        return handled;
    }

    protected boolean runFbtlCommand(Object action, Object[] args) {
        // Handles the fabao trial screen while it is open. handled starts true and is cleared only
        // for an unknown action.
        boolean handled = true;
        Widget frame = MainMIDlet.getWidget("fbtl");
        if (frame == null) {
            handled = false;
        } else {
            ValueNode owner = frame.getOwner();
            PopupBox popup;
            if ("bfbtl".equals(action)) {
                // The placed item came out of the bag cache, so leaving clears that cache.
                Player.localPlayer.clearEquipCache();
                UiLoader.handleAction(new NamedArgs("!back"));
            } else {
                int slot;
                if ("chag".equals(action)) {
                    if (args.length > 0) {
                        slot = Integer.parseInt((String) args[0]);
                        this.pageIndex2 = (short) slot;
                        EquipmentController controller = EquipmentController.instance;
                        // The mode is the 19 set by the "fbtl" action.
                        EquipmentController.fillPaletteFromSlot(slot, this.mode);
                    } else {
                        ++this.pageIndex2;
                        // page 2 is skipped; page 3 only exists in fly mode
                        if (this.pageIndex2 == 2) {
                            this.pageIndex2 = Player.localPlayer.isFlyMode() ? 3 : 0;
                        }

                        if (this.pageIndex2 > 3) {
                            this.pageIndex2 = 0;
                        }

                        ((FocusableItem) frame.findByName("pag" + this.pageIndex2)).fireAction();
                    }
                } else {
                    if ("fbtl".equals(action)) {
                        this.pageIndex2 = 0;
                        this.mode = 19;
                        PetController.instance.openPropPack(this.mode);
                    } else {
                        ItemSlot item;
                        // Tapping the slot already placed offers "cal" in place of "put". An empty
                        // slot only clears the small-screen description.
                        if ("mess".equals(action)) {
                            item = (ItemSlot) args[0];
                            if (item.isEmpty()) {
                                MainMIDlet.getInstance();
                                if (MainMIDlet.isSmallScreen()) {
                                    owner.setValue("desc", "");
                                }
                            } else {
                                // The pick works on the record that copyTo(null) returns, not on
                                // the palette's slot.
                                this.selectedItem = (ItemSlot) item.copyTo((DataRecord) null);
                                popup = ((Menu2) frame).getPopupByName("puit");
                                MainMIDlet.getInstance();
                                if (MainMIDlet.isSmallScreen()) {
                                    owner.setValue("desc", this.selectedItem.getHeader());
                                    ((TextReflow) popup.findByName("desc")).setText(this.selectedItem.getHeader());
                                } else {
                                    popup.findByName("mes").setVisible(true);
                                }

                                popup.findByName("put").setVisible(false);
                                popup.findByName("cal").setVisible(true);
                                MainMIDlet.showPopup(popup);
                            }
                        } else {
                            String text;
                            if ("gdes".equals(action)) {
                                item = (ItemSlot) args[0];
                                // Name, "x" and "num" from the slot's short field, or empty for an
                                // empty or null slot.
                                text = item != null && !item.isEmpty() ? item.getName2() + "x" + item.getShort("num") : "";
                                ((TextWidget) UiLoader.getCurrentPopup().findByName("gname")).setText(text);
                            } else if ("menu".equals(action)) {
                                item = (ItemSlot) args[0];
                                if (!item.isEmpty()) {
                                    this.selectedItem = (ItemSlot) item.copyTo((DataRecord) null);
                                    popup = ((Menu2) frame).getPopupByName("puit");
                                    if (!this.selectedItem.isEmpty()) {
                                        MainMIDlet.getInstance();
                                        if (MainMIDlet.isSmallScreen()) {
                                            popup.findByName("put").setVisible(true);
                                            popup.findByName("cal").setVisible(false);
                                            ((TextReflow) popup.findByName("desc")).setText(this.selectedItem.getHeader());
                                        } else {
                                            popup.findByName("mes").setVisible(true);
                                            popup.findByName("put").setVisible(true);
                                            popup.findByName("cal").setVisible(false);
                                        }

                                        MainMIDlet.showPopup(popup);
                                    }
                                }
                            } else if ("gmes".equals(action)) {
                                // This relies on a pick made by "mess" or "menu" first.
                                text = this.selectedItem.getHeader();
                                EquipmentController.showDetailBox(text);
                            } else if ("pute".equals(action)) {
                                // The placed record goes into the player's "zb00" slot, which is
                                // bound to the screen.
                                ItemSlot slotItem = (ItemSlot) Player.localPlayer.getValue("zb00");
                                if (slotItem != null) {
                                    this.selectedItem.copyTo(slotItem);
                                    slotItem.notifyChange();
                                    // return the previously placed item to its bag page
                                    if (this.slotItems[0] != null && !this.slotItems[0].isEmpty()) {
                                        // Returns the previous occupant to its bag page's cache
                                        // before it is replaced; slotIds records which page that
                                        // item came from.
                                        ItemPack previousCache = Player.localPlayer.getEquipCache(this.slotIds[0]);
                                        previousCache.mergeSlot(this.slotItems[0]);
                                    }

                                    // One unit is placed, so the count is set to 1 before the
                                    // record is kept in slotItems and one unit is consumed from
                                    // the current page.
                                    this.selectedItem.setInt2("num", 1);
                                    this.slotItems[0] = this.selectedItem;
                                    this.slotIds[0] = this.pageIndex2;
                                    ItemPack targetCache = Player.localPlayer.getEquipCache(this.pageIndex2);
                                    targetCache.consume(this.selectedItem.getShort("index"),
                                            this.selectedItem.getString2("cate"),
                                            this.selectedItem.getItemId(),
                                            1,
                                            "Thí luyện pháp bảo ");
                                    owner.setValue("zb01", this.selectedItem.getName2());
                                    // Level 9 or below costs 80; above it costs 160. For example,
                                    // level 10 gives 160.
                                    int trialValue = this.selectedItem.getItem().getInt2("level") <= 9 ? 80 : 160;
                                    owner.setValue("tlz", "" + trialValue);
                                    MainMIDlet.getInstance();
                                    if (MainMIDlet.isSmallScreen()) {
                                        owner.setValue("desc", this.selectedItem.getHeader());
                                    }
                                }

                                MainMIDlet.closePopup();
                            } else if ("cal".equals(action)) {
                                // The placed item goes back to the cache of the page recorded in
                                // slotIds[0], and the labels and slots are cleared.
                                ItemPack previousCache = Player.localPlayer.getEquipCache(this.slotIds[0]);
                                previousCache.mergeSlot(this.slotItems[0]);
                                this.slotItems[0] = null;
                                owner.setValue("zb01", "");
                                owner.setValue("tlz", "");
                                owner.setValue("desc", "");
                                ((ItemSlot) Player.localPlayer.getValue("zb00")).clear();
                                this.selectedItem.clear();
                            } else if ("tlfb".equals(action)) {
                                if (this.slotItems[0] != null && !this.slotItems[0].isEmpty()) {
                                    // Request (22,4): the source page, slot index and item id. The
                                    // screen is then cleared, and slotItems is reallocated with
                                    // one empty entry.
                                    Packet packet = packets.newMessage((byte) 22, (byte) 4);
                                    packet.writeByte(this.slotIds[0]);
                                    packet.writeShort(this.slotItems[0].getShort("index"));
                                    packet.writeInt(this.slotItems[0].getItemId());
                                    packet.enqueue();
                                    owner.setValue("zb01", "");
                                    owner.setValue("tlz", "");
                                    owner.setValue("desc", "");
                                    ((ItemSlot) Player.localPlayer.getValue("zb00")).clear();
                                    this.slotItems = new ItemSlot[1];
                                    Player.localPlayer.clearEquipCache();
                                } else {
                                    MainMIDlet.showInfoNoIcon(UiLoader.translate("Hãy cho vào pháp bảo"));
                                }
                            } else {
                                handled = false;
                            }
                        }
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Routes UI action names to the handler for whichever frame is open. Each handle*Action method
     * returns false when its frame widget is absent, leaving the action unhandled there.
     */
    // number of goods shown on one page of the buy screen
    public static int itemsPerPage = 40;

    /**
     * The goods page of the buy screens. It is separate from pageIndex2, the bag page.
     */
    protected int pageIndex;
    /**
     * The goods loaded from route 3586 or 3593 that fillPage pages through.
     */
    protected DataRecord[] goodsList;
    /**
     * records and recordIndex are emptied together by clearRecords.
     */
    protected Vector records = new Vector<>();
    protected Hashtable recordIndex = new Hashtable<>();

    public final void openBuy() {
        // Large screens show nbuy as a popup, and others as a page. The list starts at the first
        // goods page.
        Widget w = MainMIDlet.isLargeScreen() ? MainMIDlet.createPopupShown("nbuy", Player.localPlayer) : MainMIDlet.openFrame("nbuy", Player.localPlayer);
        this.pageIndex = 0;
        this.fillPage(w, "pali");
    }

    protected boolean handleTreasureAction(Object action, Object[] payload) {
        // The fabao refining screen, which follows the same place, cancel and submit steps as
        // fbtl.
        boolean handled = true;
        Widget w = MainMIDlet.getWidget("fblh");
        if (w == null) {
            return false;
        } else {
            ValueNode state = w.getOwner();
            if ("lhback".equals(action)) {
                Player.localPlayer.clearEquipCache();
                UiLoader.handleAction(new NamedArgs("!back"));
            } else if ("chag".equals(action)) {
                if (payload.length > 0) {
                    int i = Integer.parseInt((String) payload[0]);
                    this.pageIndex2 = (short) i;
                    EquipmentController.fillPaletteFromSlot(i, this.mode);
                } else {
                    ++this.pageIndex2;
                    if (this.pageIndex2 == 2) {
                        this.pageIndex2 = Player.localPlayer.isFlyMode() ? 3 : 0;
                    }
                    if (this.pageIndex2 > 3) {
                        this.pageIndex2 = 0;
                    }
                    FocusableItem item = (FocusableItem) w.findByName("pag" + this.pageIndex2);
                    item.fireAction();
                }
            } else if ("fbnh".equals(action)) {
                this.pageIndex2 = 0;
                this.mode = 19;
                // Mode 19 is kept for the "chag" page changes that follow.
                PetController.instance.openPropPack(this.mode);
            } else if ("gdes".equals(action)) {
                ItemSlot item = (ItemSlot) payload[0];
                String str2 = "";
                if (item != null && !item.isEmpty()) {
                    str2 = item.getName2() + "x" + item.getShort("num");
                }
                TextWidget textWidget = (TextWidget) UiLoader.getCurrentPopup().findByName("gname");
                textWidget.setText(str2);
            } else if ("mess".equals(action)) {
                ItemSlot slot = (ItemSlot) payload[0];
                if (slot.isEmpty()) {
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        state.setValue("desc", "");
                    }
                } else {
                    this.selectedItem = (ItemSlot) slot.copyTo((DataRecord) null);
                    PopupBox menu = ((Menu2) w).getPopupByName("puit");
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        state.setValue("desc", this.selectedItem.getHeader());
                        ((TextReflow) menu.findByName("desc")).setText(this.selectedItem.getHeader());
                    } else {
                        menu.findByName("mes").setVisible(true);
                    }

                    menu.findByName("put").setVisible(false);
                    menu.findByName("cal").setVisible(true);
                    MainMIDlet.showPopup(menu);
                }
            } else if ("menu".equals(action)) {
                ItemSlot item = (ItemSlot) payload[0];
                if (!item.isEmpty()) {
                    this.selectedItem = (ItemSlot) item.copyTo((DataRecord) null);
                    PopupBox popup = ((Menu2) w).getPopupByName("puit");
                    if (!this.selectedItem.isEmpty()) {
                        MainMIDlet.getInstance();
                        if (MainMIDlet.isSmallScreen()) {
                            popup.findByName("put").setVisible(true);
                            popup.findByName("cal").setVisible(false);
                            ((TextReflow) popup.findByName("desc")).setText(this.selectedItem.getHeader());
                        } else {
                            popup.findByName("mes").setVisible(true);
                            popup.findByName("put").setVisible(true);
                            popup.findByName("cal").setVisible(false);
                        }

                        MainMIDlet.showPopup(popup);
                    }
                }
            } else if ("gmes".equals(action)) {
                EquipmentController.showDetailBox(this.selectedItem.getHeader());
            } else if ("pute".equals(action)) {
                ItemSlot slot2 = (ItemSlot) Player.localPlayer.getValue("zb00");
                if (slot2 != null) {
                    this.selectedItem.copyTo(slot2);
                    slot2.notifyChange();
                    if (this.slotItems[0] != null && !this.slotItems[0].isEmpty()) {
                        Player.localPlayer.getEquipCache(this.slotIds[0]).mergeSlot(this.slotItems[0]);
                    }

                    this.selectedItem.setInt2("num", 1);
                    this.slotItems[0] = this.selectedItem;
                    this.slotIds[0] = this.pageIndex2;
                    Player.localPlayer.getEquipCache(this.pageIndex2)
                            .consume(this.selectedItem.getShort("index"), this.selectedItem.getString2("cate"), this.selectedItem.getItemId(), 1, "Ng\u01b0ng h\u00f3a ph\u00e1p b\u1ea3o ");
                    state.setValue("zb01", this.selectedItem.getName2());
                    // The level goes into "fblel", and the cultivation value from calcExpNeeded
                    // goes into "fbxwz".
                    int i = calcExpNeeded(this.selectedItem.getItem().getInt2("level"));
                    state.setValue("fblel", this.selectedItem.getItem().getInt2("level"));
                    state.setValue("fbxwz", i + "");
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        state.setValue("desc", this.selectedItem.getHeader());
                    }
                }

                MainMIDlet.closePopup();
            } else if ("cal".equals(action)) {
                // The placed item goes back to the cache of its source page.
                Player.localPlayer.getEquipCache(this.slotIds[0]).mergeSlot(this.slotItems[0]);
                this.slotItems[0] = null;
                state.setValue("zb01", "");
                state.setValue("fblel", "");
                state.setValue("fbxwz", "");
                state.setValue("desc", "");
                ItemSlot slot2 = (ItemSlot) Player.localPlayer.getValue("zb00");
                slot2.clear();
                this.selectedItem.clear();
            } else if ("nhfb".equals(action)) {
                if (this.slotItems[0] != null && !this.slotItems[0].isEmpty()) {
                    // Request (22,5): page, index and item id of the placed fabao. The screen is
                    // not cleared here; route 5631 later updates its level fields.
                    Packet packet = packets.newMessage((byte) 22, (byte) 5);
                    packet.writeByte(this.slotIds[0]);
                    packet.writeShort(this.slotItems[0].getShort("index"));
                    packet.writeInt(this.slotItems[0].getItemId());
                    packet.enqueue();
                } else {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("H\u00e3y cho v\u00e0o ph\u00e1p b\u1ea3o"));
                }
            } else {
                handled = false;
            }

        }
        return handled;
    }

    protected final void sendRefresh() {
        // Request (14,13): chat panel id and argValue. Route 3597 (14*256+13) fills the psgm or
        // psmc list.
        packets.newMessage((byte) 14, (byte) 13).writeInt(ActivityScreen.chatPanel.getId()).writeInt(argValue).enqueue();
    }

    protected boolean handleMarriageAction(Object action, Object[] payload) {
        // The team screen. Actions on a member use attributes, the row last picked, and do nothing
        // while it is null.
        Widget w = MainMIDlet.getWidget("marit");
        if (w == null) {
            return false;
        } else if ("leave".equals(action)) {
            packets.newMessage((byte) 17, (byte) 4).enqueue();
            return true;
        } else if ("disso".equals(action)) {
            packets.newMessage((byte) 17, (byte) 5).enqueue();
            return true;
        } else if ("info".equals(action)) {
            if (this.attributes == null) {
                return true;
            } else {
                // GameController.getItemMenu is called without the member's data.
                GameController.getItemMenu();
                return true;
            }
        } else if ("igameinfo".equals(action)) {
            if (this.attributes != null) {
                ActivityScreen.sendCountRequest(this.attributes.getInt("playerid"));
            }

            return true;
        } else if ("iroleinfo".equals(action)) {
            if (this.attributes != null) {
                GameController.instance.openMenuPanel(this.attributes.getInt("playerid"));
            }

            return true;
        } else if ("prvtm".equals(action)) {
            if (this.attributes == null) {
                return true;
            } else {
                ChatPanel.instance.openPrivate(this.attributes.getString("playername"));
                return true;
            }
        } else if ("ulead".equals(action)) {
            if (this.attributes == null) {
                return true;
            } else {
                packets.newMessage((byte) 17, (byte) 6).writeInt(this.attributes.getInt("playerid")).enqueue();
                return true;
            }
        } else if ("eteam".equals(action)) {
            if (this.attributes == null) {
                return true;
            } else {
                packets.newMessage((byte) 17, (byte) 10).writeInt(this.attributes.getInt("playerid")).enqueue();
                return true;
            }
        } else if ("inv".equals(action)) {
            EditBox target = (TextFieldWidget) w.findByName("yqmz");
            if (target != null && target.getLabel() != null) {
                if (!"".equals(target.getLabel())) {
                    // Invites by name; the id is sent as -1.
                    ActionHandler.sendCommand(target.getLabel(), -1);
                }
            }
            return true;
        } else if ("invadd".equals(action)) {
            TextFieldWidget textField = new TextFieldWidget();
            textField.setMaxLength(6);
            textField.setOnCommit("invadds(this)");
            textField.fireAction();
            return true;
        } else if ("invadds".equals(action)) {
            EditBox target = (TextFieldWidget) payload[0];
            if (target != null && target.getLabel() != null) {
                if (!"".equals(target.getLabel())) {
                    ActionHandler.sendCommand(target.getLabel(), -1);
                }
            }
            return true;
        } else if ("smenu".equals(action)) {
            ValueNode state = (ValueNode) payload[0];
            EditBox inputBox = (EditBox) w.findByName("prscr");
            if (inputBox != null) {
                // Shows the picked member's score.
                inputBox.setLabel(state.getString("scroe"));
            }

            return true;
        } else if ("menu".equals(action)) {
            ValueNode state = w.getOwner();
            // The owner's "teamid" is the leader's id, read from route 4354 before the row's own
            // node replaces the state variable.
            int teamid = state.getInt("teamid");
            state = (ValueNode) payload[0];
            int id = state.getInt("playerid");
            EditBox inputBox = (EditBox) w.findByName("prscr");
            if (inputBox != null) {
                inputBox.setLabel(state.getString("scroe"));
            }

            // Picking oneself disables all four member actions and leaves attributes as it was.
            if (Player.localPlayer.getId() == id) {
                String[] disables = {"info", "privs", "ulead", "tteam"};
                if (!MainMIDlet.isSmallScreen()) {
                    MainMIDlet.getInstance();
                    PopupBox menu = ((Menu2) w).getPopupByName("mamenu");
                    MainFrameController.applyToggleStates(menu, null, disables);
                    MainMIDlet.showPopup(menu);
                } else {
                    MainFrameController.applyToggleStates(w, null, disables);
                }

                return true;
            } else {
                this.attributes = state;
                String[] enables;
                String[] disables;
                // The leader gets all four actions; other players get info and private chat only.
                if (teamid == Player.localPlayer.getId()) {
                    enables = new String[]{"info", "privs", "ulead", "tteam"};
                    disables = null;
                } else {
                    enables = new String[]{"info", "privs"};
                    disables = new String[]{"ulead", "tteam"};
                }

                // Medium and large screens show the "mamenu" popup. Small screens toggle the
                // entries on the page itself.
                if (!MainMIDlet.isSmallScreen()) {
                    MainMIDlet.getInstance();
                    PopupBox result = ((Menu2) w).getPopupByName("mamenu");
                    MainFrameController.applyToggleStates(result, enables, disables);
                    MainMIDlet.showPopup(result);
                } else {
                    MainFrameController.applyToggleStates(w, enables, disables);
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public final void clearRecords() {
        records.removeAllElements();
        recordIndex.clear();
    }

    protected boolean handleBoardAction(Object action, Object[] payload) {
        boolean handled = false;
        // The pet board. Its close drops the snapshot, and a row pick opens "sjbb1" for that pet.
        if (MainMIDlet.getWidget("sjbb") != null) {
            if ("sjbbclose".equals(action)) {
                this.selectedPet = null;
                Player.localPlayer.clearPetSnapshot();
                handled = true;
            } else if ("slbb".equals(action)) {
                this.selectedPet = (GhostCharacter) payload[0];
                MainMIDlet.openFrame("sjbb1", this.selectedPet);
                handled = true;
            }
        }
        return handled;
    }

    protected boolean handleWearAction(Object action, Object[] payload) {
        // The wear and repair screen. Its palette uses mode 4 directly, not the mode field.
        Widget w = MainMIDlet.getWidget("zbxl");
        if (w == null) {
            return false;
        } else {
            ValueNode state = w.getOwner();
            boolean handled = false;
            if ("chag".equals(action)) {
                if (payload.length > 0) {
                    int i = Integer.parseInt((String) payload[0]);
                    this.pageIndex2 = (short) i;
                    EquipmentController.fillPaletteFromSlot(i, 4);
                } else {
                    // Only 3 is tested here, so the cycle is 0, 1, 2, then 3 in fly mode or 0.
                    ++this.pageIndex2;
                    if (this.pageIndex2 == 3) {
                        this.pageIndex2 = Player.localPlayer.isFlyMode() ? 3 : 0;
                    } else if (this.pageIndex2 > 3) {
                        this.pageIndex2 = 0;
                    }

                    FocusableItem item = (FocusableItem) w.findByName("pag" + this.pageIndex2);
                    item.fireAction();
                }

                handled = true;
            } else {
                String str;
                GameItem item;
                if ("gde".equals(action)) {
                    str = "";
                    // A Player as the argument means the row has no item, so only the name is
                    // cleared.
                    if (payload[0] != null && payload[0] instanceof Player) {
                        state.setValue("gname", str);
                        handled = true;
                    } else {
                        item = (GameItem) payload[0];
                        str = item.isEmpty() ? "" : item.getName();
                        state.setValue("gname", str);
                        MainMIDlet.getInstance();
                        // Small screens also show the current wear ("wearcur"), taken from a worn
                        // item through playerData or from a bag slot through selectedItem.
                        if (MainMIDlet.isSmallScreen()) {
                            if (!item.isEmpty()) {
                                this.selectedItem = null;
                                this.playerData = item;
                                str = item.getInt2("wearcur") + "";
                            } else {
                                this.selectedItem = null;
                                this.playerData = null;
                                str = "";
                            }

                            state.setValue("wear", str);
                        }

                        handled = true;
                    }
                } else {
                    ItemSlot slot;
                    if ("gdes".equals(action)) {
                        slot = (ItemSlot) payload[0];
                        str = "";
                        if (!slot.isEmpty()) {
                            str = slot.getName2() + "x" + slot.getShort("num");
                        }

                        state.setValue("gname", str);
                        MainMIDlet.getInstance();
                        if (MainMIDlet.isSmallScreen()) {
                            if (!slot.isEmpty()) {
                                this.playerData = null;
                                this.selectedItem = slot;
                                str = ((GameItem) slot.getItem()).getInt2("wearcur") + "";
                            } else {
                                this.playerData = null;
                                this.selectedItem = null;
                                str = "";
                            }

                            state.setValue("wear", str);
                        }

                        handled = true;
                    } else {
                        PopupBox menu;
                        if ("mene".equals(action)) {
                            if (payload[0] != null && payload[0] instanceof Player) {
                                handled = true;
                            } else {
                                item = (GameItem) payload[0];
                                if (!item.isEmpty()) {
                                    this.selectedItem = null;
                                    this.playerData = item;
                                    // Worn items offer both the single repair and the repair-all
                                    // entries; bag items offer only the single one.
                                    menu = ((Menu2) w).getPopupByName("rpme");
                                    menu.findByName("arep").setVisible(true);
                                    menu.findByName("orep").setVisible(true);
                                    MainMIDlet.showPopup(menu);
                                    handled = true;
                                } else {
                                    handled = true;
                                }
                            }
                        } else {
                            int id;
                            if ("menu".equals(action)) {
                                slot = (ItemSlot) payload[0];
                                menu = ((Menu2) w).getPopupByName("rpme");
                                if (slot.isEmpty()) {
                                    handled = true;
                                } else {
                                    this.playerData = null;
                                    this.selectedItem = slot;
                                    menu.findByName("arep").setVisible(false);
                                    menu.findByName("orep").setVisible(true);
                                    MainMIDlet.showPopup(menu);
                                    handled = true;
                                }
                            } else if ("orep".equals(action)) {
                                if (this.playerData == null && this.selectedItem == null) {
                                    handled = true;
                                } else {
                                    // Request (4,8) with the worn item's id, or the bag slot's
                                    // item id. Route 1032 (4*256+8) refreshes "wear".
                                    id = this.playerData == null ? this.selectedItem.getItemId() : this.playerData.getId();
                                    packets.newMessage((byte) 4, (byte) 8).writeInt(id).enqueue();
                                    handled = true;
                                }
                            } else if ("arep".equals(action)) {
                                // Request (4,9) with no payload. Route 1033 (4*256+9) refreshes
                                // "wear" the same way.
                                packets.newMessage((byte) 4, (byte) 9).enqueue();
                                handled = true;
                            }
                        }
                    }
                }
            }

            return handled;
        }
    }

    protected boolean handleSellAction(Object action, Object[] payload) {
        // The sell-to-NPC screen, opened by the "nsell" go-command.
        Widget w = MainMIDlet.getWidget("nsell");
        if (w == null) {
            return false;
        } else {
            ValueNode state = w.getOwner();
            boolean handled = false;
            ItemSlot slot;
            String str;
            if ("chag".equals(action)) {
                if (payload.length > 0) {
                    int i = Integer.parseInt((String) payload[0]);
                    this.pageIndex2 = (short) i;
                    // Pages are filled with fillPaletteFromPage and mode 1. The cycle skips page 2
                    // as in the other bags.
                    EquipmentController.fillPaletteFromPage(i, 1);
                } else {
                    ++this.pageIndex2;
                    if (this.pageIndex2 == 2) {
                        this.pageIndex2 = Player.localPlayer.isFlyMode() ? 3 : 0;
                    }

                    if (this.pageIndex2 > 3) {
                        this.pageIndex2 = 0;
                    }

                    FocusableItem item = (FocusableItem) w.findByName("pag" + this.pageIndex2);
                    item.fireAction();
                }

                handled = true;
            } else if ("gdes".equals(action)) {
                slot = (ItemSlot) payload[0];
                // The price and header are shown for any slot.
                state.setValue("pric", slot.getPrice());
                state.setValue("desc", slot.getHeader());
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    this.selectedItem = (ItemSlot) payload[0];
                    String category;
                    if (!this.selectedItem.isEmpty()) {
                        category = slot.getString2("cate");
                        // Small screens enable the compare entry only for "pequp" and "equp"
                        // items, and disable every entry for an empty slot.
                        if (!"pequp".equals(category) && !"equp".equals(category)) {
                            MainFrameController.applyToggleStates(w, new String[]{"sel", "los"}, new String[]{"com"});
                        } else {
                            MainFrameController.applyToggleStates(w, new String[]{"com", "sel", "los"}, null);
                        }
                    } else {
                        MainFrameController.applyToggleStates(w, null, new String[]{"com", "sel", "los"});
                    }
                }

                handled = true;
            } else if ("gmes".equals(action)) {
                EquipmentController.showDetailBox(this.selectedItem.getHeader());
                handled = true;
            } else if ("comp".equals(action)) {
                if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
                    EquipmentController.sendTypedRequest(this.selectedItem.getItemId(), this.selectedItem.getString2("cate"));
                    handled = true;
                } else {
                    handled = true;
                }
            } else if (MainMIDlet.handleInputKey(action, payload)) {
                handled = true;
            } else if ("onac".equals(action)) {
                int quantity = MainMIDlet.getInputValue();
                // A zero or negative amount is consumed without a request.
                if (quantity <= 0) {
                    handled = true;
                } else {
                    // Request (14,4): chat panel id, bag page, slot index, category, item id and
                    // quantity.
                    packets.newMessage((byte) 14, (byte) 4).writeInt(ActivityScreen.chatPanel.getId()).writeByte(this.pageIndex2).writeShort(this.selectedItem.getShort("index")).writeString(this.selectedItem.getString2("cate")).writeInt(this.selectedItem.getItemId()).writeShort(quantity).enqueue();
                    handled = true;
                }
            } else if ("gsel".equals(action)) {
                // The stack's "num" is passed where other calls pass 1 and the cap.
                MainMIDlet.showInput("", this.selectedItem.getShort("num"), this.selectedItem.getShort("num"), null, null);
                handled = true;
            } else if (EquipmentController.instance.handleItemCommand(action, payload, this.selectedItem)) {
                handled = true;
            } else if ("menu".equals(action)) {
                slot = (ItemSlot) payload[0];
                if (slot.isEmpty()) {
                    handled = true;
                } else {
                    this.selectedItem = slot;
                    PopupBox popup = ((Menu2) w).getPopupByName("smen");
                    str = slot.getString2("cate");
                    if (!"pequp".equals(str) && !"equp".equals(str)) {
                        popup.findByName("com").setVisible(false);
                    } else {
                        popup.findByName("com").setVisible(true);
                    }

                    MainMIDlet.showPopup(popup);
                    handled = true;
                }
            }

            return handled;
        }
    }

    protected boolean handleBuyAction(Object action, Object[] payload) {
        // The NPC shop screen, filled through fillPage from goodsList.
        Widget w = MainMIDlet.getWidget("nbuy");
        if (w == null) {
            return false;
        } else {
            ValueNode state = w.getOwner();
            boolean handled = false;
            if ("cpag".equals(action)) {
                // Goods that fit on one page do not page. Otherwise the view toggles between pages
                // 0 and 1. For example, with 60 goods at 40 per page, a tap shows goods 40 to 59,
                // and the next tap shows 0 to 39.
                if (this.goodsList.length < ActionHandler.itemsPerPage) {
                    handled = true;
                } else {
                    if (this.pageIndex > 0) {
                        this.pageIndex = 0;
                    } else {
                        ++this.pageIndex;
                    }

                    this.fillPage(w, "pali");
                    handled = true;
                }
            } else if ("nbak".equals(action)) {
                UiLoader.handleAction(new NamedArgs("!back"));

                this.lastEntity = null;
                // The goods are dropped with the screen, together with the page and the shop id.
                if (this.goodsList != null) {
                    for (int i = 0; i < this.goodsList.length; ++i) {
                        this.goodsList[i] = null;
                    }
                }
                this.goodsList = null;

                this.pageIndex = 0;
                this.argValue = 0;
                handled = true;
            } else if ("gdes".equals(action)) {
                DataRecord entity = (DataRecord) payload[0];
                String str = "";
                String desc = "";
                if (!entity.isEmpty()) {
                    // The price text is "pnum" followed by "pnam".
                    str = entity.getString2("pnum").concat(entity.getString2("pnam"));
                    desc = entity.getName();
                }

                this.lastEntity = entity;
                state.setValue("pice", str);
                state.setValue("gname", desc);
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    if (this.lastEntity.isEmpty()) {
                        state.setValue("desc", "");
                        MainFrameController.applyToggleStates(w, null, new String[]{"com", "buy"});
                    } else {
                        // Small screens show the details at once and enable compare only for
                        // equipment.
                        EquipmentController.instance.onMessage(this.lastEntity);
                        if (!"pequp".equals(entity.getType()) && !"equp".equals(entity.getType())) {
                            MainFrameController.applyToggleStates(w, new String[]{"buy"}, new String[]{"com"});
                        } else {
                            MainFrameController.applyToggleStates(w, new String[]{"com", "buy"}, null);
                        }
                    }
                }

                handled = true;
            } else if ("gmes".equals(action)) {
                EquipmentController.instance.onMessage(this.lastEntity);
                handled = true;
            } else if ("comp".equals(action)) {
                if (this.lastEntity != null && !this.lastEntity.isEmpty()) {
                    EquipmentController.sendTypedRequest(this.lastEntity.getId(), this.lastEntity.getType());
                    handled = true;
                } else {
                    handled = true;
                }
            } else if (MainMIDlet.handleInputKey(action, payload)) {
                handled = true;
            } else if ("onac".equals(action)) {
                int quantity = MainMIDlet.getInputValue();
                if (quantity <= 0) {
                    handled = true;
                } else {
                    // Request (14,3): chat panel id, the shop id from "slmenu buy", the goods'
                    // type and id, and the quantity.
                    packets.newMessage((byte) 14, (byte) 3).writeInt(ActivityScreen.chatPanel.getId()).writeInt(this.argValue).writeString(this.lastEntity.getType()).writeInt(this.lastEntity.getId()).writeShort(quantity).enqueue();
                    handled = true;
                }
            } else if ("gbuy".equals(action)) {
                // The quantity cap is Integer.MAX_VALUE.
                MainMIDlet.showInput("", 1, Integer.MAX_VALUE, null, null);
                handled = true;
            } else if ("menu".equals(action)) {
                DataRecord entity = (DataRecord) payload[0];
                if (entity.isEmpty()) {
                    handled = true;
                } else {
                    this.lastEntity = entity;
                    PopupBox popup = ((Menu2) w).getPopupByName("bmen");
                    String str = entity.getType();
                    if (!"pequp".equals(str) && !"equp".equals(str)) {
                        popup.findByName("com").setVisible(false);
                    } else {
                        popup.findByName("com").setVisible(true);
                    }

                    MainMIDlet.showPopup(popup);
                    handled = true;
                }
            }

            return handled;
        }
    }


    protected boolean handleAction(Object command, Object[] args)
    {
        int cid;
        GameItem pet;
        LayoutPanel list;
        int i;
        boolean handled = true;
        // The four-slot transfer screen, with slots "zb00" to "zb30".
        Widget menu = MainMIDlet.getWidget("zbfh");
        if (menu == null) {
            handled = false;
        } else {
            ItemSlot slot = null;
            ListNode node;
            ValueNode state = menu.getOwner();
            if ("fhzb".equals(command)) {
                // Slots 0, 1 and 2 must be filled, and slots 0 and 1 must hold different items,
                // before the spirit list opens. Each failed check shows its message.
                if (slotItems[0] == null ||
                        ((slotItems[0]).isEmpty())) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("equql_mes0"));
                } else if (slotItems[1] == null ||
                        ((slotItems[1]).isEmpty())) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("equql_mes0"));
                } else if (slotItems[2] == null ||
                        ((slotItems[2]).isEmpty()))
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("equfh_mes0"));
                else if ((slotItems[0]).getItemId() ==
                        ((slotItems[1])).getItemId())
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("equfh_mes3"));
                else {
                    PopupBox popup = MainMIDlet.setWidgetText("zbfh", "hzy");
                    list = (ToggleGroup) popup.findByName("chli");
                    list.invalidateAncestors();
                    // The spirits are read from the item in slot 1.
                    pet = (GameItem)((slotItems[1]).getItem());
                    i = 0;
                    node = pet.getSpirits().getFirst();
                    for (; node != null; node = node.getNext()) {
                        DataRecord r = (DataRecord) node;
                        String tag = r.getString2("tag");
                        int value = r.getInt2("value");
                        // Rows whose "canm" is 1 can be moved. Each gets its text from the tag's
                        // global description plus the value, and its own id as "cid". The other
                        // rows are only counted.
                        if (r.getByte("canm") == 1) {
                            r
                                    .setValue(
                                            "txt",
                                            ((TextConfig.getGlobalDesc(tag)) +
                                                    value));
                            // An int, as "tran" reads it (getInt) and the large layout's list sets it.
                            r.setInt("cid", r
                                    .getId());
                            list.addItem(r);
                        } else {
                            i++;
                        }
                    }
                    // When the count of fixed rows equals the item's "hsxc", no row can be chosen,
                    // so a message is shown instead of the popup. For example, "hsxc" 3 with three
                    // fixed spirits shows the message.
                    if (i == ((int)(pet.getByte("hsxc"))))
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("equfh_mes2"));
                    else {
                        MainMIDlet.showPopup(popup);
                    }
                    handled = false;
                }
            } else if ("tran".equals(command)) //transfer
            {
                // args[0] is the spirit list, and its selected row's owner holds "cid".
                Widget chose = ((ToggleGroup)args[0]).getSelected();
                if (chose != null) {
                    cid = chose.getOwner().getInt("cid");
                    // Request (4,11): item ids of slots 0 and 1, the spirit id, slot 2's page,
                    // index, category and item id, then either 1 or 0 followed by slot 3's page,
                    // index, category and item id.
                    Packet packet = packets.newMessage(((byte)4),
                            ((byte)11));
                    packet.writeInt((slotItems[0]).getItemId());
                    packet.writeInt((slotItems[1]).getItemId());
                    packet.writeInt(cid);
                    packet
                            .writeByte(slotIds[2]);
                    packet.writeShort((slotItems[2]).getShort("index"));
                    packet.writeString(((slotItems[2]).getString2("cate")));
                    packet.writeInt((slotItems[2])
                            .getItemId());
                    if (slotItems[3] == null ||
                            ((slotItems[2]).isEmpty())) {
                        packet.writeByte(((byte)1));
                    } else {
                        packet.writeByte(((byte)0));
                        packet
                                .writeByte(slotIds[3]);
                        packet.writeShort((slotItems[3])
                                .getShort("index"));
                        packet.writeString(((slotItems[3])
                                .getString2("cate")));
                        packet.writeInt((slotItems[3])
                                .getItemId());
                    }
                    packet.enqueue();
                    // After the send, labels, slots and the equip cache are cleared, and slotItems
                    // is reallocated with four entries.
                    state.setValue("zb01", "");
                    state.setValue("zb11", "");
                    state.setValue("zb21", "");
                    state.setValue("zb31", "");
                    (((ItemSlot)(Player.localPlayer.
                            getValue("zb00")))).clear();
                    (((ItemSlot)(Player.localPlayer.
                            getValue("zb10")))).clear();
                    (((ItemSlot)(Player.localPlayer.
                            getValue("zb20")))).clear();
                    (((ItemSlot)(Player.localPlayer.
                            getValue("zb30")))).clear();
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen())
                        state.setValue("desc", "");
                    if (MainMIDlet.isLargeScreen()) {
                        (((LayoutPanel)menu.findByName("zsxli")))
                                .invalidateAncestors();
                        (((LayoutPanel)menu.findByName("chli")))
                                .invalidateAncestors();
                    }
                    slotItems = new ItemSlot[4];
                    Player.localPlayer.clearEquipCache();
                } else {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("equfh_mes1"));
                }
                handled = false;
            } else if ("cal".equals(command)) //cancel
            {
                // mode2 is the slot key stored by "mess". Its next-to-last character is the slot
                // number, and the key with its last character changed to 1 is the label. For
                // example, "zb20" gives slot 2 and label "zb21".
                String id = (this.mode2.substring(
                        (this.mode2.length() - 2),
                        (this.mode2.length() - 1)));
                String sid =
                        ((this.mode2
                                .substring(0, (this.mode2.length() - 1))) + "1");
                int i2 = Integer.parseInt(id);

                // The slot's item returns to the cache of its source page.
                Player.localPlayer
                        .getEquipCache(slotIds[i2]).mergeSlot(slotItems[i2]);

                (((ItemSlot)(Player.localPlayer.
                        getValue(this.mode2)))).clear();
                state.setValue(sid, "");

                slotItems[i2] = null;

                this.selectedItem.clear();
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen())
                    state.setValue("desc", "");
            } else if ("pute".equals(command)) //put
            {
                String strItem = null;
                // slotIndex picks which slot and label "pute" fills.
                if (slotIndex == 0) {
                    strItem = "zb01";
                    slot = (((ItemSlot)(Player.localPlayer.
                            getValue("zb00"))));
                } else if (slotIndex == 1) {
                    strItem = "zb11";
                    slot = (((ItemSlot)(Player.localPlayer.
                            getValue("zb10"))));
                } else if (slotIndex == 2) {
                    strItem = "zb21";
                    slot = (((ItemSlot)(Player.localPlayer.
                            getValue("zb20"))));
                } else if (slotIndex == 3) {
                    strItem = "zb31";
                    slot = (((ItemSlot)(Player.localPlayer.
                            getValue("zb30"))));
                }
                if (slot != null) {
                    this.selectedItem.copyTo(slot);
                    slot.notifyChange();
                    // A previous item in that slot goes back to its source page's cache first.
                    if (!(slotItems[slotIndex] == null ||
                            ((slotItems[slotIndex])
                                    .isEmpty()))) {
                        Player.localPlayer
                                .getEquipCache(slotIds[slotIndex]).mergeSlot(slotItems[slotIndex]);
                    }
                    this.selectedItem.setInt2("num", 1);
                    slotItems[slotIndex] = this.selectedItem;
                    slotIds[slotIndex] = this.pageIndex2;
                    state.setValue(strItem, this.selectedItem
                            .getName2());
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen())
                        state.setValue("desc", this.selectedItem
                                .getHeader());
                    Player.localPlayer
                            .getEquipCache(this.pageIndex2).consume(this.selectedItem.getShort("index"),
                            (this.selectedItem.getString2("cate")),
                            this.selectedItem.getItemId(), 1,
                            "Trang b\u1ecb ph\u1ee5 h\u1ed3n ");
                }

                MainMIDlet.closePopup();
                handled = false;
            } else if ("zbfh".equals(command)) {
                this.pageIndex2 = 0;
                // args[0] chooses the slot and pack mode: "put1" is slot 0 and "put2" slot 1, both
                // with mode 4; "fhz" is slot 2 with mode 8; and "zhs" is slot 3 with mode 9.
                if ("put1".equals(args[0])) {
                    this.mode = ((short)4);
                    slotIndex = 0;
                } else if ("put2".equals(args[0])) {
                    this.mode = ((short)4);
                    slotIndex = 1;
                } else if ("fhz".equals(args[0])) {
                    this.mode = ((short)8);
                    slotIndex = 2;
                } else if ("zhs".equals(args[0])) {
                    this.mode = ((short)9);
                    slotIndex = 3;
                }
                PetController.instance
                        .openPropPack(this.mode);
            } else if ("mess".equals(command)) {
                if (!((ItemSlot)args[0]).isEmpty()) {
                    // args[1] is the slot's key, kept for "cal".
                    this.mode2 = ((String)args[1]);
                    this.selectedItem = (ItemSlot) (((ItemSlot)args[0])).copyTo((DataRecord) null);
                    PopupBox popup = ((Menu2)menu).getPopupByName("puit");
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        state
                                .setValue("desc", this.selectedItem
                                        .getHeader());
                        ((TextReflow)popup.findByName("desc"))
                                .setText(this.selectedItem.getHeader());
                    } else {
                        popup.findByName("mes").setVisible(true);
                    }
                    popup.findByName("put").setVisible(false);
                    popup.findByName("cal").setVisible(true);
                    MainMIDlet.showPopup(popup);
                } else
                {
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        state.setValue("desc", "");
                    }
                }
            } else if ("menu".equals(command)) {
                if (!((ItemSlot)args[0]).isEmpty()) {
                    this.selectedItem = (ItemSlot) (((ItemSlot)args[0])).copyTo((DataRecord) null);
                    if (!(selectedItem.isEmpty())) {
                        PopupBox popup = ((Menu2)menu).getPopupByName("puit");
                        MainMIDlet.getInstance();
                        if (MainMIDlet.isSmallScreen()) {
                            popup.findByName("put").setVisible(true);
                            popup.findByName("cal").setVisible(false);
                            ((TextReflow)popup.findByName("desc"))
                                    .setText(this.selectedItem.getHeader());
                        } else {
                            popup.findByName("mes").setVisible(true);
                            popup.findByName("put").setVisible(true);
                            popup.findByName("cal").setVisible(false);
                        }
                        MainMIDlet.showPopup(popup);
                    }
                }
            } else if ("gmes".equals(command)) {
                EquipmentController
                        .showDetailBox((this.selectedItem.getHeader()));
            } else if ("gdes".equals(command)) {
                ItemSlot item = (ItemSlot) args[0];
                String text = "";
                if (!(item == null)) {
                    if (!item.isEmpty()) {
                        text = ((item.getName2()) + 'x') +
                                item.getShort("num");
                    }
                }
                TextWidget tw = ((TextWidget)UiLoader
                        .getCurrentPopup().findByName("gname"));
                tw.setText(text);
            } else if ("chag".equals(command)) {

                if (args.length > 0) {
                    int page = Integer.parseInt((String) args[0]);
                    pageIndex2 = (short) page;
                    EquipmentController
                            .fillPaletteFromSlot(page, this.mode);
                } else {

                    this.pageIndex2++;
                    // Page 2 is skipped, and page 3 is used only in fly mode.
                    if (this.pageIndex2 == 2)
                        this.pageIndex2 = Player.localPlayer.isFlyMode() ? (byte) 3 : 0;

                    if (this.pageIndex2 > 3) this.pageIndex2 = 0;

                    FocusableItem focusedItem = ((FocusableItem)
                            menu.findByName("pag" + this.pageIndex2));
                    focusedItem.fireAction();
                }

            } else if ("bzbfh".equals(command)) {
                Player.localPlayer.clearEquipCache();
                UiLoader.handleAction(new NamedArgs("!back"));
            } else {
                handled = false;
            }
        }
        return handled;
    }

    protected boolean handleMbuyAction(Object command,Object[] args) {
        int count;
        boolean handled = false;
        Menu2 menu = UiLoader.getCurrentScreen();
        // The multi-currency shop, recognized by the current screen's name. Its list comes from
        // route 3593.
        if ("mbuy".equals((menu.name))) {
            if ("cpag".equals(command)) {
                // The same two-page toggle as nbuy.
                if (((int)this.goodsList.length) < itemsPerPage) {
                    handled = true;
                } else {
                    if (this.pageIndex > 0) //prev
                    {
                        this.pageIndex = ((short)(0));
                    } else { //next

                        this.pageIndex++;
                    }
                    this.fillPage(menu, "pali");
                    handled = true;
                }
            } else if ("nbak".equals(command)) {
                this.lastEntity = null;
                if (!(this.goodsList == null)) {
                    for (int i = 0; i < (this.goodsList).length; i++) {
                        this.goodsList[i] = null;
                    }
                }
                this.goodsList = null;
                this.pageIndex = 0;
                this.argValue = 0;
                UiLoader.handleAction(new NamedArgs("!back"));
                handled = true;
            } else if ("gdes".equals(command)) {
                String name;
                this.lastEntity = ((DataRecord)args[0]);
                // The price is split into two parts: {"Kim nguyên", "Bạc nguyên"}. A price named
                // "Kim nguyên" goes wholly into the first part; any other is split with splitTime.
                int[] money ={0,0};
                int count2;
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    if (!lastEntity.isEmpty()) {
                        name = (lastEntity.getString2("pnam"));
                        count2 = lastEntity.getInt2("pnum");
                        if ("Kim nguyên".equals(name)) {
                            money[0] = count2;
                        } else {
                            this.splitTime(count2);
                        }
                        if ("pequp"
                                .equals((this.lastEntity.getType()))
                                ||
                                "equp"
                                        .equals((this.lastEntity.getType()))) {
                            MainFrameController.instance.applyToggleStates(menu, new String[]{"com", "buys"}, null);
                        } else {
                            MainFrameController.instance.applyToggleStates(menu, new String[]{"buys"}, new String[]{"com"});
                        }
                        EquipmentController.instance.onMessage(this.lastEntity);
                    } else {
                        ((TextReflow)menu.findByName("desc")).setText("");
                        MainFrameController.instance.applyToggleStates(menu, null, new String[]{"com", "buys"});
                    }
                } else {
                    if (!lastEntity.isEmpty()) {
                        name = (lastEntity.getString2("pnam"));
                        count2 = lastEntity.getInt2("pnum");
                        if ("Kim nguyên".equals(name)) {
                            money[0] = count2;
                        } else {
                            money = this.splitTime(count2);
                        }
                        name = this.lastEntity.getName();
                    } else {
                        name = "";
                    }
                    ((TextWidget)menu.findByName("gname")).setText(name);
                    // Only the non-zero parts are shown. For example, pnum 250 with another name
                    // gives 2 and 50, so the label reads "2Kim nguyên50Bạc nguyên".
                    name =
                            ((((money[0]) > 0 ? (
                                    ((money[0]) +
                                            "Kim nguyên"))
                                    : "")) + (money[1] > 0 ? (
                                    ((money[1]) +
                                            "Bạc nguyên")) : ""));

                    EditBox widget = ((EditBox)menu.findByName("pice"));
                    widget.setLabel(name);
                }
                handled = true;
            } else if ("gmes".equals(command)) {
                if (this.lastEntity != null)
                    if (!lastEntity.isEmpty())
                        EquipmentController.instance.onMessage(this.lastEntity);
                handled = true;
            } else if ("comp".equals(command)) {
                if (this.lastEntity != null)
                    if (!lastEntity.isEmpty())
                        EquipmentController.sendTypedRequest(this.lastEntity.getId(), this.lastEntity.getType());
                handled = true;
            } else if (MainMIDlet.handleInputKey(command, args)) {
                handled = true;
            } else if ("onac".equals(command)) //onAccept
            {
                count = MainMIDlet.getInputValue();
                if (count <= 0) {
                    handled = true;
                }
                else { //buy
                    // Request (14,10): the shop tag from the go-command, the goods' type and id,
                    // and the quantity.
                    Packet packet = packets
                            .newMessage(((byte)14),
                                    ((byte)10));
                    packet.writeString(Player.localPlayer.getString2("tag"));
                    packet
                            .writeString((this.lastEntity.getType()));
                    packet.writeInt(this.lastEntity.getId());
                    packet.writeShort(count);
                    packet.enqueue();
                    handled = true;
                }
            } else if ("gbuy".equals(command)) {
                MainMIDlet.showInput("", 1, Integer.MAX_VALUE, null, null);
                handled = true;
            } else if ("menu".equals(command)) {
                this.lastEntity = ((DataRecord)args[0]);
                if (this.lastEntity.isEmpty()) {
                    handled = true;
                } else {
                    PopupBox popup = ((Menu2)menu).getPopupByName("mmen");
                    String type = lastEntity.getType();
                    if ("pequp".equals(type) || "equp".equals(type)) {
                        popup
                                .findByName("com")
                                .setVisible(true);
                    } else {
                        popup
                                .findByName("com")
                                .setVisible(false);
                    }
                    MainMIDlet.showPopup(popup);
                    handled = true;
                }
            }
        }
        return handled;
    }

    protected boolean handleBgolAction(Object command,Object[] args) {
        int count;
        boolean handled = true;
        Menu2 menu = UiLoader.getCurrentScreen();
        // The gold and silver auction lists share one handler, and "bgol" selects byte 1 in the
        // requests.
        if ("bgol".equals(menu.name) ||
                "bilv".equals(menu.name)) {
            if ("selt".equals(command)) {
                this.lastEntity = ((DataRecord)args[0]);
                // Picking the row that isCurrentScreen matches requests the next page.
                if (MainFrameController.instance.isCurrentScreen((
                        this.lastEntity))) {
                    Packet packet = packets.newMessage(((byte)14),
                            ((byte)6));
                    packet
                            .writeByte((((
                                    "bgol".equals(
                                            menu.name)) ?
                                    ((byte)1) :
                                    ((byte)0))));
                    packet.writeShort(MainFrameController.instance.nextPage());
                    packet.enqueue();
                }
            } else if ("menu".equals(command)) {
                this.lastEntity = ((DataRecord)args[0]);
                PopupBox popup = ((Menu2)menu)
                        .getPopupByName("bmen");
                // The page buttons are shown only when that page exists.
                popup.findByName("pgup").setVisible((
                        MainFrameController.instance.hasPreviousPage()));
                popup.findByName("pgdw").setVisible((
                        MainFrameController.instance.hasNextPage()));
                MainMIDlet.showPopup(popup);
            } else if ("pgup".equals(command)) { //update page up bgol,bilv
                Packet packet = packets.newMessage(((byte)14),
                        ((byte)6));
                packet
                        .writeByte((((
                                "bgol".equals(menu.name)) ?
                                ((byte)1) :
                                ((byte)0))));
                packet.writeShort(MainFrameController.instance.previousPage());
                packet.enqueue();
            } else if ("pgdw".equals(command)) { //update page down bgol,bilv
                Packet packet = packets.newMessage(((byte)14),
                        ((byte)6));
                packet
                        .writeByte((((
                                "bgol".equals(menu.name)) ?
                                ((byte)1) :
                                ((byte)0))));
                packet.writeShort(MainFrameController.instance.nextPage());
                packet.enqueue();
            } else if ("buy".equals(command)) { //buy
                // Buying is offered only for a record that isOtherItem and that is not the page
                // row.
                if ((MainFrameController.instance.isOtherItem((this.lastEntity))) &&
                        !(MainFrameController.instance.isCurrentScreen((
                                this.lastEntity))))
                {
                    int l2;
                    if ("bgol".equals((menu.name))) {
                        // On "bgol" the cap is silver divided by the unit price "left", limited to
                        // "mid". For example, silver 1000 and price 30 give 33, which a "mid" of
                        // 20 limits to 20. On "bilv" the cap is the silver itself, limited the
                        // same way.
                        count = (Player.localPlayer.
                                getInt2("slver"));
                        l2 =
                                (count / this.lastEntity.
                                        getInt2("left"));
                        if (l2 > this.lastEntity.getInt2("mid"))
                            l2 = (this.lastEntity.
                                    getInt2("mid"));
                    } else {
                        count = (Player.localPlayer.
                                getInt2("slver"));
                        l2 = (count);
                        if (l2 > this.lastEntity.getInt2("mid"))
                            l2 = (this.lastEntity.
                                    getInt2("mid"));
                    }
                    MainMIDlet.showInput("", 1, l2, null, null);
                }
            } else if (MainMIDlet.handleInputKey(command, args)) {
                handled = true;
            } else if ("onac".equals(command)) //onAccept
            {
                count = MainMIDlet.getInputValue();
                // Request (14,7): record id and quantity. The quantity is also stored as "inpt" on
                // the packet, so route 3591 can read it back.
                Packet packet = packets.newMessage(((byte)14),
                        ((byte)7));
                packet.writeInt(this.lastEntity.getId());
                packet.writeInt(count);
                packet.setAttribute("inpt", "" + count);
                packet.handler = instance;
                packet.enqueue();
                handled = false;
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    protected boolean handlePsgmAction(Object command, Object[] args) {
        int count;
        boolean handled = false;
        // The NPC market buy screen, opened through route 3597 when mode2 is "psgm".
        Widget menu = MainMIDlet.getWidget("psgm");
        if (menu != null) {
            if ("nbak".equals(command)) { // close
                this.lastEntity = null;
                this.argValue = 0;
                // Leaving stops the countdown that route 3597 scheduled for this screen.
                TaskWorker.incWorker.removeTask(this, 5261056);
                UiLoader.handleAction(new NamedArgs("!back"));
                handled = true;
            } else if ("des".equals(command)) {
                DataRecord tempItem = ((DataRecord)args[0]);
                String name;
                String desc = "";
                if (!tempItem.isEmpty()) {
                    // The price label shows "pnum". Medium and large screens show the description
                    // in a text widget, and small screens in a reflowing text.
                    name = "" + tempItem.getInt2("pnum");
                    desc =
                            ((tempItem.getName() + 'x') +
                                    tempItem.getInt2("num"));
                } else {
                    name = "";
                }
                ActionWidget widget = ((EditBox)menu
                        .findByName("price"));
                if (!(widget == null)) {
                    widget.setLabel(name);
                }
                if (!MainMIDlet.isSmallScreen())
                {
                    MainMIDlet.getInstance();
                    TextWidget widget1 = ((TextWidget)menu.
                            findByName("desc"));
                    if (!(widget1 == null))
                        widget1.setText(desc);
                } else {
                    TextReflow widget1 = ((TextReflow)menu
                            .findByName("desc"));
                    if (!(widget1 == null))
                        widget1.setText(desc);
                }
                handled = true;
            } else if ("buy".equals(command)) { //buy
                this.lastEntity = ((DataRecord)args[0]);
                if (this.lastEntity == null) {
                    handled = true;
                } else {
                    if (!this.lastEntity.isEmpty()) {
                        if (this.lastEntity.getInt2("num") > 0) {
                            // The amount cap is the record's "num", and no input opens when it is
                            // 0.
                            MainMIDlet.showInput("", 1, this.lastEntity.getInt2("num"), null, null);
                        }
                    }
                    handled = true;
                }
            } else if (MainMIDlet.handleInputKey(command, args))
            {
                handled = true;
            } else if ("onac".equals(command)) { //onAccept
                count = MainMIDlet.getInputValue();
                if (count > 0) {
                    // Request (14,14): chat panel id, the market id in argValue, the record's type
                    // and id, and the quantity. Route 3598 (14*256+14) restarts the listing.
                    Packet packet = packets.newMessage(((byte)14),
                            ((byte)14));
                    packet.writeInt(ActivityScreen.chatPanel
                                    .getId());
                    packet.writeInt(this.argValue);
                    packet.writeString((this.lastEntity.getType()));
                    packet.writeInt(this.lastEntity.getId());
                    packet.writeShort(count);
                    packet.enqueue();
                }
                handled = true;
            }
        }
        return handled;
    }

    protected boolean handlePsmcAction(Object command,Object[] args) {
        boolean handled = false;
        Menu2 menu = UiLoader.getCurrentScreen();
        // The NPC market sell screen, recognized by the current screen's name.
        if ("psmc".equals((menu.name))) {
            if ("nbak".equals(command)) { // close
                this.lastEntity = null;
                this.argValue = 0;
                TaskWorker.incWorker.removeTask(this, 5261312);
                UiLoader.handleAction(new NamedArgs("!back"));
                handled = true;
            } else if ("des".equals(command)) {
                DataRecord tempItem = ((DataRecord)args[0]);
                String name;
                String desc = "";
                if (!tempItem.isEmpty()) {
                    name = "" + tempItem.getInt2("pnum");
                    desc = tempItem.getName();
                } else {
                    name = "";
                }
                ActionWidget widget = ((EditBox)menu
                        .findByName("price"));
                if (!(widget == null)) {
                    widget.setLabel(name);
                }
                TextWidget widget1 = ((TextWidget)menu
                        .findByName("desc"));
                widget1.setText(desc);
                handled = true;
            } else if ("sale".equals(command)) {
                // Mode 13 opens the prop pack that this screen sells from.
                this.mode = (((short)13));
                PetController.instance
                        .openPropPack(this.mode);
                handled = true;
            } else if ("chag".equals(command)) {

                // Only a direct page choice is handled here; without an argument the action is
                // consumed and nothing changes.
                if (args.length > 0) {
                    int page = Integer.parseInt((String) args[0]);
                    pageIndex2 = (short) page;
                    EquipmentController
                            .fillPaletteFromPage(page, this.mode);
                }
                handled = true;
            } else if ("gdes".equals(command)) {
                ItemSlot item = (ItemSlot) args[0];
                String text = "";
                if (!(item == null)) {
                    if (!item.isEmpty()) {
                        text = ((item.getName2())+ 'x') +
                                item.getShort("num");
                    }
                }
                PopupBox box = UiLoader.getCurrentPopup();
                ((TextWidget)box.findByName("gname")).setText(text);
                handled = true;
            } else if ("menu".equals(command)) {
                // The bag page is set to 2 for the sell request that follows.
                this.pageIndex2 = 2;
                this.lastEntity = ((DataRecord)args[0]);
                if (this.lastEntity == null) {
                    handled = true;
                } else {
                    if (!lastEntity.isEmpty()) {
                        if (this.lastEntity.getInt2("num") > 0) {
                            MainMIDlet.showPopup(((Menu2)menu)
                                    .getPopupByName("psme"));
                        }
                    }
                    handled = true;
                }
            } else if ("saleallitem".equals(command)) { //sale all item
                // Request (14,17) with chat panel id and market id. Route 3601 (14*256+17)
                // restarts the listing.
                Packet packet = packets.newMessage(((byte)14),
                        ((byte)17));
                packet.writeInt(ActivityScreen.chatPanel
                                .getId());
                packet.writeInt(this.argValue);
                packet.enqueue();
                handled = true;
            } else if ("onac".equals(command)) { // sell
                // The picked record is treated as a bag slot, and its whole "num" is sold.
                ItemSlot item = (ItemSlot)this.lastEntity;
                Packet packet = packets.newMessage(((byte)14),
                        ((byte)15));
                packet.writeInt(ActivityScreen.chatPanel
                                .getId());
                packet.writeInt(this.argValue);
                packet.writeByte((this.pageIndex2));
                packet.writeShort(item.getShort("index"));
                packet.writeString((item.getString2("cate")));
                packet
                        .writeInt(item.getItemId());
                packet
                        .writeShort(this.lastEntity.getInt2("num"));
                packet.enqueue();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Set to the current time when the first quiz entry is shown.
     */
    long lastTime = 0L;

    /**
     * Dispatches an incoming server message by its route.
     * Returns false for routes that are not handled here.
     */
    @Override
    public boolean onOutgoing(Packet packet) {
        int i, j, itemCount;
        String xml;
        String[] t;
        ItemSlot slotItem;
        ValueNode attrs, it;
        Menu2 tabPanel;
        Widget widget;
        LayoutPanel right;
        DataRecord chao;

        // Starts true; only the default case clears it.
        boolean handled = true;

        switch (packet.getRoute()) {
            case 1032:
            // Routes 1032 and 1033 match the (4,8) and (4,9) repair requests. On small screens
            // "wear" is refreshed from the bag pick if there is one, otherwise from the worn pick,
            // and is empty when there is neither.
            case 1033: {
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    widget = MainMIDlet.getWidget("zbxl");
                    if (widget != null) {
                        String fallback = playerData != null ? String.valueOf(playerData.getInt2("wearcur")) : "";
                        String wear = selectedItem != null
                                ? String.valueOf(((GameItem) selectedItem.getItem()).getInt2("wearcur")) : fallback;
                        widget.getOwner().setValue("wear", wear);
                    }
                }
                break;
            }
            case 1795: {
                widget = MainMIDlet.getWidget("rdepot");
                if (widget == null) {
                    // The depot opens here if it is not yet on screen.
                    widget = MainMIDlet.openFrame("rdepot", Player.localPlayer);
                }
                right = (LayoutPanel) widget.findByName("pali");
                // fill the depot with empty slots first
                for (i = 0; i < 25; i++) {
                    right.addItem(new ItemSlot());
                }
                itemCount = packet.readShort();
                for (i = 0; i < itemCount; i++) {
                    ItemSlot loaded = new ItemSlot();
                    loaded.load(packet.body.input, "itmz");
                    Widget slot = ActivityScreen.instance.getPanelAt(right, loaded.getInt2("index"));
                    if (slot != null) {
                        ItemSlot target = (ItemSlot) slot.getOwner();
                        loaded.copyTo(target);
                        target.notifyChange();
                    }
                }
                ((EditBox) widget.findByName("mon")).setLabel(String.valueOf(packet.readInt()));
                if (!MainMIDlet.isLargeScreen()) {
                    ((FocusableItem) widget.findByName("pag0")).fireAction();
                }
                break;
            }
            case 1796:
                // Routes 1796 and 1797 match the take and store requests. Both drop the pick,
                // clearing its data first.
                if (selectedItem != null) {
                    selectedItem.clear();
                    selectedItem = null;
                }
                break;
            case 1797:
                if (selectedItem != null) {
                    selectedItem.clear();
                    selectedItem = null;
                }
                break;
            case 1798: {
                // Route 1798 matches the (7,6) stored-pets request. The pet list screen opens in
                // "pickpet" mode if it is not current.
                PetController.petMode = "pickpet";
                tabPanel = UiLoader.getCurrentScreen();
                if (!"plst".equals(tabPanel.name)) {
                    tabPanel = (Menu2) MainMIDlet.openFrame("plst", null);
                }
                ((TextWidget) tabPanel.findByName("name1")).setText("Kho thú nuôi");
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    // Small screens show only the entries that fit picking pets.
                    MainFrameController.setComponentsVisible(tabPanel, new String[] {"ckcwu", "pick"},
                            new String[] {"ptxx", "chuz", "xiux", "sydj", "xgmc", "zshi", "shui", "fscw", "save"});
                }
                right = (LayoutPanel) tabPanel.findByName("petl");
                right.invalidateAncestors();
                // The count of stored pets comes first, and each pet is read from the body.
                j = packet.readShort();
                for (i = 0; i < j; i++) {
                    attrs = new GhostCharacter(packet.body.input, "pet");
                    attrs.setValue("lock", BooleanConstants.FALSE);
                    right.addItem(attrs);
                }
                // empty open slots, then locked slots up to 8
                itemCount = packet.readShort();
                for (; j < itemCount; j++) {
                    attrs = new GhostCharacter();
                    attrs.setValue("lock", BooleanConstants.FALSE);
                    right.addItem(attrs);
                }
                // For example, 3 pets and 5 open slots give 2 empty open rows, followed by 3
                // locked rows that bring the total to 8.
                for (; itemCount < 8; itemCount++) {
                    attrs = new GhostCharacter();
                    attrs.setValue("lock", BooleanConstants.TRUE);
                    right.addItem(attrs);
                }
                break;
            }
            case 1802: {
                // Route 1802 matches the (7,10) take-money request. The new stored total goes into
                // the depot's "mon".
                int money = packet.readInt();
                ((EditBox) MainMIDlet.getWidget("rdepot").findByName("mon")).setLabel(String.valueOf(money));
                break;
            }
            case 3582: { // NPC_MENU_ADD: adds menu entries to a Building
                int buildingId = packet.readInt();
                Entity b = RiskScene.instance.getBuilding(buildingId);
                if (b != null) {
                    b.addMenuEntries(packet.body.input);
                } else {
                    Console.logError("NPC_MENU_ADD " + b);
                }
                break;
            }
            case 3580:    // NPC_MENU_DELETE
            {    // deletes menu entries from a Building
                int buildingId = packet.readInt();
                Entity building = RiskScene.instance.getBuilding(buildingId);
                int menuId = packet.readInt();
                if (building != null) {
                    building.removeMenuEntry(menuId);
                } else {
                    Console.logError("NPC_MENU_DELETE " + building);
                }
                break;
            }

            case 3579: {
                // The previous queue is dropped. Each entry becomes a String[] of count+3 items:
                // event id, entry id, question, then the answers. For example, 2 answers give a
                // length of 5.
                items.removeAllElements();
                cache.clear();
                int eventId = packet.readShort();
                itemCount = packet.readShort();
                for (i = 0; i < itemCount; i++) {
                    int count;
                    int id;
                    id = packet.readInt();
                    xml = packet.readString();
                    count = packet.readShort();
                    t = new String[count + 3];
                    t[0] = String.valueOf(eventId);
                    t[1] = String.valueOf(id);
                    t[2] = xml;
                    for (j = 0; j < count; j++) {
                        t[j + 3] = packet.readString();
                    }
                    items.addElement(t);
                }
                // Only the first entry is shown now. The task 6309888 is scheduled to run until
                // the queue is empty, and sendAnswer shows each entry in turn.
                if (items.size() > 0) {
                    t = (String[]) items.elementAt(0);
                    showAnswerPanel(t);
                    TaskWorker.incWorker.schedule(this, 6309888, 0, 1000);
                    lastTime = System.currentTimeMillis();
                    break;
                }
                break;
            }

            case 3586:    // load NPC shop goods
            {
                MainMIDlet.getInstance();
                // Small screens make the whole list one page and precompute each goods' colour
                // module and price text ("sepr"). Other sizes keep 40 per page.
                if (MainMIDlet.isSmallScreen()) {
                    itemCount = packet.readShort();
                    goodsList = new DataRecord[itemCount];
                    for (i = 0; i < itemCount; i++) {
                        goodsList[i] = new DataRecord();
                        goodsList[i].load(packet.body.input, "sitm");
                        goodsList[i].setValue("icolo", GameItem.loadModule(goodsList[i].getString2("color")));
                        xml = goodsList[i].getString2("pnum").concat(goodsList[i].getString2("pnam"));
                        goodsList[i].setValue("sepr", xml);
                    }
                    itemsPerPage = itemCount;
                    openBuy();
                } else {
                    itemCount = packet.readShort();
                    goodsList = new DataRecord[itemCount];
                    for (i = 0; i < itemCount; i++) {
                        goodsList[i] = new DataRecord();
                        goodsList[i].load(packet.body.input, "sitm");
                    }
                    itemsPerPage = 40;
                    openBuy();
                }
                break;
            }
            case 3597:    // market listing
            {
                tabPanel = UiLoader.getCurrentScreen();
                // mode2 chooses the screen, which opens only if it is not already current.
                if ("psgm".equals(this.mode2) && !"psgm".equals(tabPanel.name)) {
                    tabPanel = (Menu2) MainMIDlet.openFrame("psgm", Player.localPlayer);
                } else if ("psmc".equals(this.mode2)
                        && !"psmc".equals(tabPanel.name)) {
                    tabPanel = (Menu2) MainMIDlet.openFrame("psmc", Player.localPlayer);
                }
                MainMIDlet.closePopup();
                itemCount = packet.readShort();
                LayoutPanel list = (LayoutPanel) tabPanel.findByName("list");
                list.invalidateAncestors();
                DataRecord[] entries = new DataRecord[itemCount];
                for (int k = 0; k < itemCount; k++) {
                    entries[k] = new DataRecord();
                    entries[k].load(packet.body.input, "sitm");
                    MainMIDlet.getInstance();
                    // Small screens add each row as it is read and fill its price text ("yp"). On
                    // psgm a stock text ("sy", such as "7/100") is filled as well.
                    if (MainMIDlet.isSmallScreen()) {
                        Widget panel = list.addItem(entries[k]);
                        if ("psgm".equals(this.mode2)) {
                            ((TextWidget) panel.findByName("yp")).setText(entries[k].getString2("pnum"));
                            ((TextWidget) panel.findByName("sy")).setText(entries[k].getString2("num") + "/100");
                        } else {
                            ((TextWidget) panel.findByName("yp")).setText(entries[k].getString2("pnum"));
                        }
                    }
                }
                MainMIDlet.getInstance();
                // Other sizes pad the list with empty records up to itemsPerPage. For example, 3
                // entries at 40 per page give 37 empty rows.
                if (!MainMIDlet.isSmallScreen()) {
                    for (i = 0; i < itemsPerPage; i++) {
                        if (i >= entries.length) {
                            list.addItem(new DataRecord());
                        } else {
                            list.addItem(entries[i]);
                        }
                    }
                }
                final EditBox edit = (EditBox) tabPanel.findByName("tprice");
                // The total price comes after the list, then the remaining seconds. The seconds
                // are stored as the player's "timer", shown through formatDuration, and counted
                // down each tick by process.
                edit.setLabel(String.valueOf(packet.readInt()));
                int remainingTime = packet.readInt();
                Player.localPlayer.setInt2("timer", remainingTime);
                ((EditBox) tabPanel.findByName("ftime")).setLabel(formatDuration(remainingTime));
                if ("psgm".equals(tabPanel.name)) {
                    TaskWorker.incWorker.schedule(this,
                            5261056,
                            0, 1000);
                } else if ("psmc".equals(tabPanel.name)) {
                    TaskWorker.incWorker
                            .schedule(this, 5261312, 0, 1000);
                }
                break;
            }
            case 3599: {
                // Routes 3599, 3598 and 3601 follow a sell, a buy and a sell-all. Each one stops
                // the countdown and asks for the listing again.
                TaskWorker.incWorker
                        .removeTask(this, 5261312);
                sendRefresh();
                break;
            }
            case 3598: {
                TaskWorker.incWorker
                        .removeTask(this, 5261056);
                sendRefresh();
                break;
            }
            case 3601: {
                TaskWorker.incWorker
                        .removeTask(this, 5261312);
                sendRefresh();
                break;
            }

            case 3590:    // auction listing with pagination
            {
                LayoutPanel en1;
                tabPanel = UiLoader.getCurrentScreen();
                // The screen named by the stored "tag" (bgol or bilv) opens if it is not current.
                if (!Player.localPlayer.getString2("tag").equals(tabPanel.name)) {
                    tabPanel = (Menu2) MainMIDlet.openFrame(Player.localPlayer.getString2("tag"), null);
                }
                en1 = (LayoutPanel) tabPanel.findByName("list");
                // Two page numbers come first and go to the page label, then the rows. Each row is
                // an id, a skipped string, the unit price "left", the quantity "mid" and the
                // seller "right".
                MainFrameController.instance.updatePageLabel(en1, packet.readShort(), packet.readShort(), tabPanel.findByName("page"));
                itemCount = packet.readShort();
                for (i = 0; i < itemCount; i++) {
                    chao = new DataRecord();
                    chao.setInt2("id", packet.readInt());
                    packet.readString();
                    chao.setInt2("left", packet.readInt());
                    chao.setInt2("mid", packet.readInt());
                    chao.setString("right", packet.readString());
                    en1.addItem(chao);
                }
                MainFrameController.instance.refreshMoreItem(en1);
                break;
            }
            case 3591: {
                MainMIDlet.getInstance();
                // Route 3591 matches the (14,7) purchase. Small screens consume the bought
                // quantity from the row using the "inpt" attribute; other sizes reload the current
                // page.
                if (MainMIDlet.isSmallScreen()) {
                    MainFrameController.instance.consumeItem(UiLoader.getCurrentScreen().findByName("list"), lastEntity, "mid", packet.getAttribute("inpt"));
                } else {
                    packets.newMessage((byte) 14, (byte) 6)
                            .writeByte("bgol".equals(UiLoader.getCurrentScreen().name) ? 1 : 0)
                            .writeShort(MainFrameController.instance.pageOffset())
                            .enqueue();
                }
                break;
            }
            case 3593: {
                Widget node;

                tabPanel = UiLoader.getCurrentScreen();
                if (!"mbuy".equals(tabPanel.name)) {
                    tabPanel = (Menu2) MainMIDlet.openFrame("mbuy", Player.localPlayer);
                }
                right = (LayoutPanel) tabPanel.findByName("pali");
                right.invalidateAncestors();
                MainMIDlet.getInstance();
                // Small screens add rows as they are read and fill each row's price cells. A "Kim
                // nguyên" price goes whole into "jy"; any other price is split by splitTime into
                // "jy" and "yy".
                if (MainMIDlet.isSmallScreen()) {
                    MainFrameController.applyToggleStates(tabPanel, null, new String[] {"com", "buys"});
                    itemCount = packet.readShort();
                    for (i = 0; i < itemCount; i++) {
                        chao = new DataRecord();
                        chao.load(packet.body.input, "sitm");
                        node = right.addItem(chao);
                        if ("Kim nguyên".equals(chao.getString2("pnam"))) {
                            ((TextWidget) node.findByName("jy")).setText(chao.getString2("pnum"));
                        } else {
                            final int[] parts = splitTime(chao.getInt2("pnum"));
                            ((TextWidget) node.findByName("jy")).setText(String.valueOf(parts[0]));
                            ((TextWidget) node.findByName("yy")).setText(String.valueOf(parts[1]));
                        }
                    }
                } else {
                    itemCount = packet.readShort();
                    goodsList = new DataRecord[itemCount];
                    for (i = 0; i < itemCount; i++) {
                        goodsList[i] = new DataRecord();
                        goodsList[i].load(packet.body.input, "sitm");
                    }
                    // Other sizes keep the goods and show the first page with fillPage.
                    pageIndex = 0;
                    fillPage(tabPanel, "pali");
                }
                break;
            }
            case 3595: {
                tabPanel = UiLoader.getCurrentScreen();
                if (!"mbsy".equals(tabPanel.name)) {
                    tabPanel = (Menu2) MainMIDlet.openFrame("mbsy", null);
                }
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    ((ActionWidget) tabPanel.findByName("cxjy")).setActive(false);
                }
                // Each row is an id, a "left" string, the "mid" and "right" ints, then a skipped
                // string.
                right = (LayoutPanel) tabPanel.findByName("pmls");
                right.invalidateAncestors();
                itemCount = packet.readShort();
                for (i = 0; i < itemCount; i++) {
                    chao = new DataRecord();
                    chao.setInt2("id", packet.readInt());
                    chao.setString("left", packet.readString());
                    chao.setInt2("mid", packet.readInt());
                    chao.setInt2("right", packet.readInt());
                    packet.readString();
                    right.addItem(chao);
                }
                break;
            }
            case 3596: {
                tabPanel = UiLoader.getCurrentScreen();
                LayoutPanel right2 = (LayoutPanel) tabPanel.findByName("pmls");
                // Route 3596 matches the revoke request. The revoked row's quantity is consumed,
                // and the pick is dropped when consumeItem returns false.
                boolean result = MainFrameController.instance.consumeItem(right2, lastEntity, "mid", lastEntity.getObject("mid"));
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    ((ActionWidget) tabPanel.findByName("cxjy")).setActive(result);
                }
                if (!result) {
                    lastEntity = null;
                }
                break;
            }
            case 3346: {
                widget = MainMIDlet.getWidget("sjbb1");
                if (widget != null) {
                    // Route 3346 matches the pet hand-in. The detail page closes, the pet leaves
                    // the snapshot, and the board is rebuilt from what remains.
                    UiLoader.handleAction(new NamedArgs("!back"));
                }
                Player.removePetSnapshot(selectedPet);
                widget = MainMIDlet.getWidget("sjbb");
                if (widget != null) {
                    right = (LayoutPanel) widget.findByName("ptst");
                    right.invalidateAncestors();
                    for (i = 0, j = Player.localPlayer.getPetSnapshot().size(); i < j; i++) {
                        GhostCharacter executor = (GhostCharacter) Player.localPlayer.getPetSnapshot().getAt(i);
                        executor.setValue("left", executor.getName());
                        right.addItem(executor);
                    }
                }
                break;
            }
            case 3578: {
                // The building's id, then its icon name, which is both stored and loaded.
                Entity building = RiskScene.instance.getBuilding(packet.readInt());
                xml = packet.readString();
                if (building != null) {
                    building.setString("icon", xml);
                    building.loadModule(xml);
                }
                break;
            }
            case 3600:
            case 4355:
                break;
            case 3347: {
                // The fusion screen is emptied, and its caches are cleared, only while it is open.
                widget = MainMIDlet.getWidget("yshc");
                if (widget != null) {
                    it = widget.getOwner();
                    ((ItemSlot) it.getValue("zc00")).clear();
                    ((ItemSlot) it.getValue("fc00")).clear();
                    ((ItemSlot) it.getValue("wp00")).clear();
                    it.setValue("zc01", "");
                    it.setValue("fc01", "");
                    it.setValue("wp01", "");
                    if (MainMIDlet.isLargeScreen()) {
                        ((ContentBox) widget.findByName("zcan")).setContent((AnimatedSprite) null);
                        ((ContentBox) widget.findByName("fcan")).setContent((AnimatedSprite) null);
                    }
                    Player.localPlayer.clearEquipCache();
                    Player.localPlayer.clearPetSnapshot();
                }
                break;
            }
            case 4354: {
                widget = MainMIDlet.getWidget("marit");
                if (widget != null) {
                    it = widget.getOwner();
                    // The team name comes first, then the leader id that "menu" compares, the
                    // member rows (id, name, grade, rank label, score) and finally the team score.
                    xml = packet.readString();
                    it.setInt("teamid", packet.readInt());
                    right = (LayoutPanel) widget.findByName("mlist");
                    right.invalidateAncestors();
                    itemCount = packet.readShort();
                    for (i = 0; i < itemCount; i++) {
                        attrs = new ValueNode();
                        int r = packet.readInt();
                        String name = packet.readString();
                        int x = packet.readShort();
                        String label = packet.readString();
                        int score = packet.readInt();

                        attrs.setInt("playerid", r);
                        attrs.setValue("playername", name);
                        attrs.setInt("grade", x);
                        attrs.setValue("scroe", String.valueOf(score));
                        attrs.setValue("left", name);
                        attrs.setInt("mid", x);
                        attrs.setValue("right", TextConfig.loadModule(label));
                        right.addItem(attrs);
                    }
                    itemCount = packet.readInt();
                    final ActionWidget e = (EditBox) widget.findByName("btname");
                    if (e != null) {
                        e.setLabel(xml);
                    }

                    ActionWidget ählen = (EditBox) widget.findByName("pscre");
                    if (ählen != null) {
                        ählen.setLabel(String.valueOf(itemCount));
                    }
                }
                break;
            }
            case 4356:
            case 4357: {
                // Routes 4356 and 4357 match leaving and dissolving; the team screen closes if it
                // is open.
                if (MainMIDlet.getWidget("marit") != null) {
                    UiLoader.handleAction(new NamedArgs("!back"));
                }
                break;
            }

            case 4361:
            case 4358:
            case 4362: {
                // After routes 4358, 4361 or 4362, the team list is requested again with (17,2).
                packets.newMessage((byte) 17, (byte) 2).enqueue();
                break;
            }

            case 4360: {
                widget = MainMIDlet.getWidget("agst");
                if (widget != null) {
                    right = (LayoutPanel) widget.findByName("list");
                    right.invalidateAncestors();
                    itemCount = packet.readShort();
                    for (i = 0; i < itemCount; i++) {
                        ValueNode attrs2 = new ValueNode();
                        xml = packet.readString();
                        int roleId = packet.readInt();
                        byte state = packet.readByte();
                        // Each match shows its name, with one of three status texts chosen by the
                        // state byte: 0, 1, or any other value.
                        StringBuffer status = new StringBuffer();
                        status.append(xml).append("(")
                                .append(state == 0 ? "Chưa bắt đầu " : state == 1 ? "Đang chiến đấu " : "Đã kết thúc ").append(")");
                        attrs2.setValue("left", status.toString());
                        attrs2.setInt("roleid", roleId);
                        right.addItem(attrs2);
                    }
                }
                break;
            }
            case 4359: {
                widget = MainMIDlet.getWidget("prli");
                if (widget != null) {
                    right = (LayoutPanel) widget.findByName("list");
                    right.invalidateAncestors();
                    itemCount = packet.readShort();
                    for (i = 0; i < itemCount; i++) {
                        xml = packet.readString();
                        int val = packet.readInt();
                        attrs = new ValueNode();
                        attrs.setValue("left", xml);
                        attrs.setInt("right", val);
                        right.addItem(attrs);
                    }
                }
                break;
            }

            case 5378: {
                // The hours value is read even when the unlock screen is closed, so the body is
                // consumed either way.
                i = packet.readShort();
                widget = MainMIDlet.getWidget("jszb");
                if (widget != null) {
                    ((EditBox) widget.findByName("hours")).setLabel(i + "giờ ");
                }
                break;
            }

            case 5631: {
                // A fabao id, then a count of named values. The values go into the bag slot found
                // by findFoodBonus; when there is none, they go into the player's fabao, but only
                // when its id matches.
                i = packet.readInt();
                itemCount = packet.readShort();
                slotItem = findFoodBonus(i);
                if (slotItem == null || slotItem.isEmpty()) {
                    GameItem fabao = Player.getFabaoItem();
                    if (fabao == null || fabao.isEmpty() || i != fabao.getId()) {
                    } else {
                        for (j = 0; j < itemCount; j++) {
                            xml = packet.readString();
                            fabao.readValue(xml, packet.body.input);
                        }
                    }
                    GameController.instance.loadItemInto("fb", fabao);
                } else {
                    for (j = 0; j < itemCount; j++) {
                        xml = packet.readString();
                        slotItem.getItem().readValue(xml, packet.body.input);
                    }
                    GameController.instance.loadItemInto("fb", (GameItem) slotItem.getItem());
                    findFoodBonus(i);
                }
                widget = MainMIDlet.getWidget("fblh");
                // When the refining screen is open, its level, cultivation and description are
                // refreshed from the fabao in "zb00".
                if (widget != null) {
                    slotItem = (ItemSlot) Player.localPlayer.getValue("zb00");
                    it = widget.getOwner();
                    it.setInt("fblel", slotItem.getItem().getInt2("level"));
                    it.setInt("fbxwz", calcExpNeeded(slotItem.getItem().getInt2("level")));
                    it.setValue("desc", slotItem.getHeader());
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled;
    }

    protected boolean handleEquipAction(Object command, Object[] args) {
        boolean handled = true;
        // The refine screen, with one slot.
        Widget upg = MainMIDlet.getWidget("zblj");
        if (upg == null) {
            handled = false;
        } else {
            ValueNode attrs = upg.getOwner();
            if ("bzblj".equals(command)) {
                Player.localPlayer.clearEquipCache();
                UiLoader.handleAction(new NamedArgs("!back"));
            } else if ("ljzb".equals(command)) {
                if ((this.slotItems[0] == null) || (this.slotItems[0].isEmpty()))
                {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("equql_mes0")); 
                }
                else
                {
                    // Request (4,6): source page, slot index and the slot's id as a long. The
                    // screen is then cleared.
                    Packet out = packets.newMessage((byte)4, (byte)6);
                    out.writeByte(this.slotIds[0]);
                    out.writeShort(this.slotItems[0].getShort("index"));
                    out.writeLong(this.slotItems[0].getId());
                    out.enqueue();

                    attrs.setValue("zb01", "");
                    attrs.setValue("price", "");
                    attrs.setValue("desc", "");
                    attrs.setValue("gname", "");
                    ((ItemSlot)Player.localPlayer.getValue("zb00")).clear();
                    this.slotItems = new ItemSlot[1];
                    Player.localPlayer.clearEquipCache();
                }
            } else if ("cal".equals(command)) {
                Player.localPlayer.getEquipCache(this.slotIds[0]).mergeSlot(this.slotItems[0]);
                this.slotItems[0] = null;

                attrs.setValue("zb01", "");
                attrs.setValue("price", "");
                attrs.setValue("desc", "");

                ((ItemSlot)Player.localPlayer.getValue("zb00")).clear();
                this.selectedItem.clear();
            } else if ("pute".equals(command)) {
                ItemSlot select3 = (ItemSlot)Player.localPlayer.getValue("zb00");
                if (select3 != null) {
                    this.selectedItem.copyTo(select3);
                    select3.notifyChange();
                    if ((this.slotItems[0] != null) && (!this.slotItems[0].isEmpty()))
                    {
                        Player.localPlayer.getEquipCache(this.slotIds[0]).mergeSlot(this.slotItems[0]);
                    }

                    // One unit is placed, and one is consumed from the current page.
                    this.selectedItem.setValue("num", 1);
                    this.slotItems[0] = this.selectedItem;
                    this.slotIds[0] = this.pageIndex2;

                    Player.localPlayer.getEquipCache(this.pageIndex2).consume(this.selectedItem.getShort("index"), this.selectedItem.getString2("cate"), this.selectedItem.getItemId(), 1, "Trang bị luyện kim ");

                    attrs.setValue("zb01", this.selectedItem.getName2());

                    // The price is grade squared minus twice the grade. For example, grade 4 gives
                    // 16 - 8 = 8.
                    int rank = this.selectedItem.getItem().getInt2("grade");
                    attrs.setValue("price", new StringBuffer().append(rank * rank - rank * 2).toString());

                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        attrs.setValue("desc", this.selectedItem.getDescription());
                    }
                }
                MainMIDlet.refreshScreen();
            } else if ("chag".equals(command)) {
                if (args.length > 0) {
                    int index = Integer.parseInt((String)args[0]);
                    this.pageIndex2 = (short)index;
                    EquipmentController.instance.fillPaletteFromSlot(index, this.mode);
                } else {
                    this.pageIndex2++;
                    if (this.pageIndex2 == 2) {
                        this.pageIndex2 = ((short)(Player.localPlayer.isFlyMode() ? 3 : 0));
                    }
                    if (this.pageIndex2 > 3) {
                        this.pageIndex2 = 0;
                    }
                    FocusableItem area1 = (FocusableItem)upg.findByName(new StringBuffer("pag").append(this.pageIndex2).toString());
                    area1.fireAction();
                }
            } else if ("gmes".equals(command)) {
                EquipmentController.showDetailBox(this.selectedItem.getDescription());
            } else if ("gdes".equals(command)) {
                ItemSlot item1 = (ItemSlot)args[0];
                String s1 = (item1 == null) || (item1.isEmpty()) ? "" : new StringBuffer().append(item1.getName2()).append("x").append(item1.getShort("num")).toString();
                ((TextWidget)UiLoader.getCurrentScreen().findByName("gname")).setText(s1);
            } else if ("mess".equals(command)) {
                ItemSlot item1 = (ItemSlot)args[0];
                if (item1.isEmpty()) {
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen())
                        attrs.setValue("desc", "");
                }
                else {
                    this.selectedItem = ((ItemSlot)item1.copyTo(null));

                    PopupBox form = ((Menu2)upg).getPopupByName("puit");
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        attrs.setValue("desc", this.selectedItem.getDescription());
                        ((TextReflow)form.findByName("desc")).setText(this.selectedItem.getDescription());
                    } else {
                        form.findByName("mes").setVisible(true);
                    }
                    form.findByName("put").setVisible(false);
                    form.findByName("cal").setVisible(true);

                    MainMIDlet.showWidget(form);
                }
            } else if ("menu".equals(command)) {
                ItemSlot item1 = (ItemSlot)args[0];
                if (item1.isEmpty()) {
                    return handled;
                }
                this.selectedItem = ((ItemSlot)item1.copyTo(null));
                PopupBox form = ((Menu2)upg).getPopupByName("puit");
                if (this.selectedItem.isEmpty()) {
                    return handled;
                }
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    form.findByName("put").setVisible(true);
                    form.findByName("cal").setVisible(false);
                    ((TextReflow)form.findByName("desc")).setText(this.selectedItem.getDescription());
                } else {
                    form.findByName("mes").setVisible(true);
                    form.findByName("put").setVisible(true);
                    form.findByName("cal").setVisible(false);
                }
                MainMIDlet.showWidget(form);
            }
            else if ("zblj".equals(command)) {
                // Mode 4 selects the pack that fills the slot.
                this.pageIndex2 = 0;
                this.mode = 4;
                PetController.instance.openPropPack(this.mode);
            } else {
                handled = false;
            }
        }
        return handled;
    }

    protected boolean handleTwinAction(Object command, Object[] args) {
        boolean handled = true;
        // The two-slot transfer screen, with slots "zb00" and "zb10".
        Widget upg = MainMIDlet.getWidget("zbxh");
        if (upg == null) {
            handled = false;
        } else {
            ValueNode attrs = upg.getOwner();
            if ("bzbxh".equals(command)) {
                Player.localPlayer.clearEquipCache();
                UiLoader.handleAction(new NamedArgs("!back"));
            } else if ("xhzb".equals(command)) {
                // The request is built first but enqueued only when both slots are filled; either
                // check failing shows its message instead.
                Packet out = packets.newMessage((byte)4, (byte)7);

                if ((this.slotItems[0] == null) || (this.slotItems[0].isEmpty()))
                {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("equql_mes0")); 
                }
                else
                {
                    // The slot-0 id is written only as a long, while slot 1 carries bag, index and category,
                    // so the two are read differently. The slot holds no id of its own: the item's id is sent.
                    out.writeLong(this.slotItems[0].getItemId());

                    if ((this.slotItems[1] == null) || (this.slotItems[1].isEmpty()))
                    {
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("equxh_mes0")); 
                    }
                    else
                    {
                        // Slot 1 is written as page, index, a category byte and its id as a long.
                        out.writeByte(this.slotIds[1]);
                        out.writeShort(this.slotItems[1].getShort("index"));
                        out.writeByte(this.slotItems[1].getByte("cate"));
                        out.writeLong(this.slotItems[1].getId());

                        out.enqueue();

                        attrs.setValue("zb01", "");
                        attrs.setValue("zb11", "");
                        attrs.setValue("price", "");
                        attrs.setValue("desc", "");

                        ((ItemSlot)Player.localPlayer.getValue("zb00")).clear();
                        ((ItemSlot)Player.localPlayer.getValue("zb10")).clear();
                        // After the send both slots are cleared, and slotItems is reallocated with
                        // two entries.
                        this.slotItems = new ItemSlot[2];
                        Player.localPlayer.clearEquipCache();
                    }
                }
            } else if ("pute".equals(command)) {
                String addWidget = null;
                ItemSlot select3 = null;
                if (this.slotIndex == 0) {
                    addWidget = "zb01";
                    select3 = (ItemSlot)Player.localPlayer.getValue("zb00");
                } else if (this.slotIndex == 1) {
                    addWidget = "zb11";
                    select3 = (ItemSlot)Player.localPlayer.getValue("zb10");
                }
                if (select3 != null) {
                    this.selectedItem.copyTo(select3);
                    select3.notifyChange();

                    if ((this.slotItems[this.slotIndex] != null) && (!this.slotItems[this.slotIndex].isEmpty()))
                    {
                        Player.localPlayer.getEquipCache(this.slotIds[this.slotIndex]).mergeSlot(this.slotItems[this.slotIndex]);
                    }

                    this.selectedItem.setValue("num", 1);
                    this.slotItems[this.slotIndex] = this.selectedItem;
                    this.slotIds[this.slotIndex] = this.pageIndex2;

                    // One unit is consumed from the cache of the page just recorded.
                    Player.localPlayer.getEquipCache(this.slotIds[this.slotIndex]).consume(this.slotItems[this.slotIndex].getShort("index"), this.slotItems[this.slotIndex].getString2("cate"), this.slotItems[this.slotIndex].getItemId(), 1, "Trang bị tục hồn ");

                    attrs.setValue(addWidget, this.selectedItem.getName2());
                    if (this.slotIndex == 0) {
                        // Only the first slot sets the price: grade squared times 15. For example,
                        // grade 3 gives 135.
                        int rank = this.selectedItem.getItem().getInt2("grade");
                        attrs.setValue("price", new StringBuffer().append(rank * rank * 15).toString());
                    }
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen())
                        attrs.setValue("desc", this.selectedItem.getDescription());
                }
                MainMIDlet.refreshScreen();
            } else if ("gmes".equals(command)) {
                EquipmentController.showDetailBox(this.selectedItem.getDescription());
            } else if ("gdes".equals(command)) {
                ItemSlot item1 = (ItemSlot)args[0];
                String s1 = (item1 == null) || (item1.isEmpty()) ? "" : new StringBuffer().append(item1.getName2()).append("x").append(item1.getShort("num")).toString();
                ((TextWidget)UiLoader.getCurrentScreen().findByName("gname")).setText(s1);
            } else if ("cal".equals(command)) {
                String k2 = this.mode2.substring(this.mode2.length() - 2, this.mode2.length() - 1);
                // The price comes from slot 0, so it is cleared only when slot 0 is cancelled. For
                // example, mode2 "zb00" gives slot "0" and label "zb01".
                if ("0".equals(k2)) {
                    attrs.setValue("price", "");
                }

                attrs.setValue(new StringBuffer().append(this.mode2.substring(0, this.mode2.length() - 1)).append("1").toString(), "");
                int k3 = Integer.parseInt(k2);
                Player.localPlayer.getEquipCache(this.slotIds[k3]).mergeSlot(this.slotItems[k3]);
                ((ItemSlot)Player.localPlayer.getValue(this.mode2)).clear();
                this.slotItems[k3] = null;

                this.selectedItem.clear();
                attrs.setValue("desc", "");
            } else if ("chag".equals(command)) {
                if (args.length > 0) {
                    int s1 = Integer.parseInt((String)args[0]);
                    this.pageIndex2 = (short)s1;
                    EquipmentController.instance.fillPaletteFromSlot(s1, this.mode);
                } else {
                    this.pageIndex2++;
                    if (this.pageIndex2 == 2) {
                        this.pageIndex2 = ((short)(Player.localPlayer.isFlyMode() ? 3 : 0));
                    }
                    if (this.pageIndex2 > 3) {
                        this.pageIndex2 = 0;
                    }
                    FocusableItem area1 = (FocusableItem)upg.findByName(new StringBuffer("pag").append(this.pageIndex2).toString());
                    area1.fireAction();
                }
            } else if ("mess".equals(command)) {
                ItemSlot item1 = (ItemSlot)args[0];
                if (item1.isEmpty()) {
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen())
                        attrs.setValue("desc", "");
                }
                else {
                    this.selectedItem = ((ItemSlot)item1.copyTo(null));

                    this.mode2 = ((String)args[1]);

                    PopupBox form = ((Menu2)upg).getPopupByName("puit");
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        attrs.setValue("desc", this.selectedItem.getDescription());
                        ((TextReflow)form.findByName("desc")).setText(this.selectedItem.getDescription());
                    } else {
                        form.findByName("mes").setVisible(true);
                    }
                    form.findByName("put").setVisible(false);
                    form.findByName("cal").setVisible(true);

                    MainMIDlet.showWidget(form);
                }
            } else if ("menu".equals(command)) {
                ItemSlot item1 = (ItemSlot)args[0];
                if (item1.isEmpty()) {
                    return handled;
                }
                this.selectedItem = ((ItemSlot)item1.copyTo(null));
                PopupBox form = ((Menu2)upg).getPopupByName("puit");
                if (this.selectedItem.isEmpty()) {
                    return handled;
                }
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    form.findByName("put").setVisible(true);
                    form.findByName("cal").setVisible(false);
                    ((TextReflow)form.findByName("desc")).setText(this.selectedItem.getDescription());
                } else {
                    form.findByName("mes").setVisible(true);
                    form.findByName("put").setVisible(true);
                    form.findByName("cal").setVisible(false);
                }
                MainMIDlet.showWidget(form);
            } else if ("zbxh".equals(command)) {
                this.pageIndex2 = 0;
                // "put" fills slot 0 with mode 4, and "xhz" fills slot 1 with mode 7.
                if ("put".equals(args[0])) {
                    this.mode = 4;
                    this.slotIndex = 0;
                } else if ("xhz".equals(args[0])) {
                    this.mode = 7;
                    this.slotIndex = 1;
                }
                PetController.instance.openPropPack(this.mode);
            } else {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public final String getTaskName() {
        // The name this object reports as a task.
        return "NPCFrameTask";
    }

    protected boolean handleQuadAction(Object command, Object[] args) {
        boolean handled = true;
        // The three-slot screen, with slots "zb00" to "zb20".
        Widget upg = MainMIDlet.getWidget("zbql");

        if (upg == null) {
            handled = false;
        } else {
            ValueNode attrs = upg.getOwner();
            if ("chag".equals(command)) {
                if (args.length > 0) {
                    int s1 = Integer.parseInt((String)args[0]);
                    this.pageIndex2 = (short)s1;
                    EquipmentController.instance.fillPaletteFromSlot(s1, this.mode);
                } else {
                    this.pageIndex2++;
                    if (this.pageIndex2 == 2) {
                        this.pageIndex2 = ((short)(Player.localPlayer.isFlyMode() ? 3 : 0));
                    }
                    if (this.pageIndex2 > 3) {
                        this.pageIndex2 = 0;
                    }
                    FocusableItem area1 = (FocusableItem)upg.findByName(new StringBuffer("pag").append(this.pageIndex2).toString());
                    area1.fireAction();
                }
            } else if ("gmes".equals(command)) {
                EquipmentController.showDetailBox(this.selectedItem.getDescription());
            } else if ("gdes".equals(command)) {
                ItemSlot item1 = (ItemSlot)args[0];
                // Name, "x" and "num", or empty.
                String s1 = (item1 == null) || (item1.isEmpty()) ? "" : new StringBuffer().append(item1.getName2()).append("x").append(item1.getShort("num")).toString();
                ((TextWidget)UiLoader.getCurrentScreen().findByName("gname")).setText(s1);
            } else if ("pute".equals(command)) {
                String s2 = null;
                ItemSlot item1 = null;
                if (this.slotIndex == 0) {
                    s2 = "zb01";
                    item1 = (ItemSlot)Player.localPlayer.getValue("zb00");
                } else if (this.slotIndex == 1) {
                    s2 = "zb11";
                    item1 = (ItemSlot)Player.localPlayer.getValue("zb10");
                } else if (this.slotIndex == 2) {
                    s2 = "zb21";
                    item1 = (ItemSlot)Player.localPlayer.getValue("zb20");
                }

                if (item1 != null) {
                    this.selectedItem.copyTo(item1);
                    item1.notifyChange();
                    if ((this.slotItems[this.slotIndex] != null) && (!this.slotItems[this.slotIndex].isEmpty()))
                    {
                        Player.localPlayer.getEquipCache(this.slotIds[this.slotIndex]).mergeSlot(this.slotItems[this.slotIndex]);
                    }

                    this.selectedItem.setValue("num", 1);
                    this.slotItems[this.slotIndex] = this.selectedItem;
                    this.slotIds[this.slotIndex] = this.pageIndex2;

                    // One unit is consumed from the cache of the page just recorded.
                    Player.localPlayer.getEquipCache(this.slotIds[this.slotIndex]).consume(this.slotItems[this.slotIndex].getShort("index"), this.slotItems[this.slotIndex].getString2("cate"), this.slotItems[this.slotIndex].getItemId(), 1, "Trang bị khởi linh ");

                    attrs.setValue(s2, this.selectedItem.getName2());
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        attrs.setValue("desc", this.selectedItem.getDescription());
                    }
                    if (this.slotIndex == 0)
                    {
                        int rank = this.selectedItem.getItem().getInt2("grade");
                        // The price is grade times 67. For example, grade 3 gives 201.
                        attrs.setValue("price", new StringBuffer().append(rank * 67).toString());
                        if (this.slotItems[1] == null) {
                            // Fill the second slot automatically from the first bag holding a "qlz" item
                            ItemSlot select3 = (ItemSlot)Player.localPlayer.getValue("zb10");
                            int k1 = 0;
                            boolean flag = false;
                            // Pages 0 and 1 are searched, and page 3 only in fly mode; page 2 is
                            // never searched. The first slot with a "prop" item of type "qlz"
                            // wins.
                            for (int i = 0; i < 4; i++) {
                                if ((i != 2) && (
                                    (i != 3) || 
                                    (Player.localPlayer.isFlyMode()))) {
                                    ItemSlot select4 = Player.localPlayer.getEquipCache(i).findByCategoryType("prop", "qlz");
                                    if (select4 != null) {
                                        select4.copyTo(select3);
                                        k1 = i;
                                        flag = true;
                                        break;
                                    }
                                }
                            }
                            // The found item is placed with a count of 1 and recorded with its
                            // page, and one unit is consumed from that page.
                            if (flag) {
                                select3.setValue("num", 1);
                                select3.notifyChange();
                                this.slotItems[1] = select3;
                                this.slotIds[1] = k1;
                                Player.localPlayer.getEquipCache(this.slotIds[1]).consume(this.slotItems[1].getShort("index"), this.slotItems[1].getString2("cate"), this.slotItems[1].getItemId(), 1, "装备启灵2");

                                attrs.setValue("zb11", this.slotItems[1].getName());
                            }
                        }
                    } 
                }
                MainMIDlet.refreshScreen();
            } else if ("cal".equals(command)) {
                // The same slot-key parsing as zbfh. Slot 0 also clears the price.
                String k2 = this.mode2.substring(this.mode2.length() - 2, this.mode2.length() - 1);
                if ("0".equals(k2)) {
                    attrs.setValue("price", "");
                }
                attrs.setValue(new StringBuffer().append(this.mode2.substring(0, this.mode2.length() - 1)).append("1").toString(), "");
                int k3 = Integer.parseInt(k2);
                Player.localPlayer.getEquipCache(this.slotIds[k3]).mergeSlot(this.slotItems[k3]);
                this.slotItems[k3] = null;
                this.selectedItem.clear();

                ((ItemSlot)Player.localPlayer.getValue(this.mode2)).clear();

                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen())
                    attrs.setValue("desc", "");
            }
            else if ("mess".equals(command)) {
                ItemSlot item1 = (ItemSlot)args[0];
                if (item1.isEmpty()) {
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen())
                        attrs.setValue("desc", "");
                }
                else {
                    this.selectedItem = ((ItemSlot)item1.copyTo(null));

                    this.mode2 = ((String)args[1]);

                    PopupBox form = ((Menu2)upg).getPopupByName("puit");
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        attrs.setValue("desc", this.selectedItem.getDescription());
                        ((TextReflow)form.findByName("desc")).setText(this.selectedItem.getDescription());
                    } else {
                        form.findByName("mes").setVisible(true);
                    }
                    form.findByName("put").setVisible(false);
                    form.findByName("cal").setVisible(true);

                    MainMIDlet.showWidget(form);
                }
            } else if ("qlzb".equals(command)) {
                Packet out = packets.newMessage((byte)4, (byte)5);

                if ((this.slotItems[0] == null) || (this.slotItems[0].isEmpty()))
                {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("equql_mes0")); 
                }
                else
                {
                    // Request (4,5): slot 0's item id as a long, then slot 1 as page, index,
                    // category byte and long id. It ends with either byte 1, or byte 0 followed by
                    // slot 2 in the same form.
                    out.writeLong(this.slotItems[0].getItemId());

                    if ((this.slotItems[1] == null) || (this.slotItems[1].isEmpty()))
                    {
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("equql_mes1")); 
                    }
                    else
                    {
                        out.writeByte(this.slotIds[1]);
                        out.writeShort(this.slotItems[1].getShort("index"));
                        out.writeByte(this.slotItems[1].getByte("cate"));
                        out.writeLong(this.slotItems[1].getId());

                        if ((this.slotItems[2] != null) && (!this.slotItems[2].isEmpty())) {
                            out.writeByte(0);
                            out.writeByte(this.slotIds[2]);
                            out.writeShort(this.slotItems[2].getShort("index"));
                            out.writeByte(this.slotItems[2].getByte("cate"));
                            out.writeLong(this.slotItems[2].getId());
                        } else {
                            out.writeByte(1);
                        }

                        out.enqueue();

                        attrs.setValue("zb01", "");
                        attrs.setValue("zb11", "");
                        attrs.setValue("zb21", "");
                        attrs.setValue("price", "");
                        attrs.setValue("desc", "");
                        ((ItemSlot)Player.localPlayer.getValue("zb00")).clear();
                        ((ItemSlot)Player.localPlayer.getValue("zb10")).clear();
                        ((ItemSlot)Player.localPlayer.getValue("zb20")).clear();
                        // After the send all three slots are cleared, and slotItems is reallocated
                        // with three entries.
                        this.slotItems = new ItemSlot[3];
                        Player.localPlayer.clearEquipCache();
                    }
                }
            } else if ("menu".equals(command)) {
                ItemSlot item1 = (ItemSlot)args[0];
                if (item1.isEmpty()) {
                    return handled;
                }
                this.selectedItem = ((ItemSlot)item1.copyTo(null));
                PopupBox form = ((Menu2)upg).getPopupByName("puit");
                if (this.selectedItem.isEmpty()) {
                    return handled;
                }
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    form.findByName("put").setVisible(true);
                    form.findByName("cal").setVisible(false);
                    ((TextReflow)form.findByName("desc")).setText(this.selectedItem.getDescription());
                } else {
                    form.findByName("mes").setVisible(true);
                    form.findByName("put").setVisible(true);
                    form.findByName("cal").setVisible(false);
                }
                MainMIDlet.showWidget(form);
            }
            else if ("zbql".equals(command)) {
                this.pageIndex2 = 0;
                // "put" fills slot 0 with mode 14, "qlz" fills slot 1 with mode 5, and "bhs" fills
                // slot 2 with mode 6.
                if ("put".equals(args[0])) {
                    this.mode = 14;
                    this.slotIndex = 0;
                } else if ("qlz".equals(args[0])) {
                    this.mode = 5;
                    this.slotIndex = 1;
                }
                else if ("bhs".equals(args[0])) {
                    this.mode = 6;
                    this.slotIndex = 2;
                }
                PetController.instance.openPropPack(this.mode);
            } else if ("bzbql".equals(command)) {
                Player.localPlayer.clearEquipCache();
                UiLoader.handleAction(new NamedArgs("!back"));
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Ticks of the repeating one-second tasks this handler schedules on incWorker: 5261056 ("psgm")
     * and 5261312 ("psmc") count the player's "timer" down and show it in "ftime"; 6309888 runs
     * while quiz entries are queued in items. Returns true when the task is done.
     */
    @Override
    public boolean process(int id) {
        // The quiz task holds no state of its own; it ends once sendAnswer has emptied the queue.
        if (id == 6309888) {
            return items.size() == 0;
        }
        // Both countdowns share the player's "timer". It is floored at 0, so a timer of 1 shows
        // "0:00:00" and the task ends on that tick.
        int remainingTime = Player.localPlayer.getInt2("timer") - 1;
        if (remainingTime < 0) {
            remainingTime = 0;
        }
        Player.localPlayer.setInt2("timer", remainingTime);
        // The countdown task for psgm updates psgm, and the other countdown updates psmc, when
        // that screen is open.
        Widget panel = MainMIDlet.getWidget(id == 5261056 ? "psgm" : "psmc");
        if (panel != null) {
            ((EditBox) panel.findByName("ftime")).setLabel(formatDuration(remainingTime));
        }
        return remainingTime == 0;
    }

    /**
     * Seconds as hours:minutes:seconds, e.g. 3725 gives "1:02:05".
     */
    public static String formatDuration(int seconds) {
        // The hours part is not padded. For example, 45 seconds gives "0:00:45".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        return new StringBuffer().append(seconds / 3600).append(minutes < 10 ? ":0" : ":").append(minutes)
                .append(secs < 10 ? ":0" : ":").append(secs).toString();
    }

    /**
     * A price in the smaller currency as {"Kim nguyên", "Bạc nguyên"} parts.
     */
    public static int[] splitTime(int amount) {
        // For example, 250 gives {2, 50}, and 99 gives {0, 99}.
        return new int[]{amount / 100, amount % 100};
    }

    /**
     * Fills the named list of the panel with the goods of page pageIndex, itemsPerPage at a time.
     */
    protected final void fillPage(Widget panel, String listName) {
        LayoutPanel list = (LayoutPanel) panel.findByName(listName);
        // The list is cleared through invalidateAncestors before the rows are added. For example,
        // pageIndex 1 at 40 per page adds goods 40 to 79, or fewer when the list is shorter.
        list.invalidateAncestors();
        if (goodsList != null) {
            for (int i = pageIndex * itemsPerPage; i < goodsList.length && i < (pageIndex + 1) * itemsPerPage; i++) {
                list.addItem(goodsList[i]);
            }
        }
    }

    /**
     * Drops the slots of the previous screen, leaving one empty slot.
     */
    protected final void reset() {
        // The next "pute" fills slot 0.
        this.slotItems = new ItemSlot[1];
        this.slotIds = new int[1];
        this.slotIndex = 0;
    }

    /**
     * Requests the mail list page that starts at the given offset; the reply is route 2818.
     */
    public static void sendSelect(int offset) {
        // The offset comes from MainFrameController's page state.
        packets.newMessage((byte) 11, (byte) 2).writeShort(offset).enqueue();
    }

    /**
     * Opens the mail compose screen "msed" addressed to the given name, with four empty attachment
     * slots.
     */
    public static void showMessageEditor(String name) {
        // The mail screen's state is reset before the new node is bound.
        MailScreenHandler.getInstance().reset();
        ValueNode data = new ValueNode();
        data.setValue("snam", name);
        for (int i = 0; i < 4; i++) {
            data.setValue("itm" + i, new ItemSlot());
        }
        MainMIDlet.openFrame("msed", data);
    }

    /**
     * Lists the pets of the player's pet snapshot in a "ptst" popup owned by node; picking a row
     * sends "stobj" with the pet.
     */
    public static void showPetDialog(String title, String leftTitle, String rightTitle, ValueNode node) {
        PopupBox popup = MainMIDlet.createPopup("ptst", node);
        ((ActionWidget) popup.findByName("title")).setLabel(title);
        ((TextWidget) popup.findByName("ltme")).setText(leftTitle);
        ((TextWidget) popup.findByName("rtme")).setText(rightTitle);
        LayoutPanel list = (LayoutPanel) popup.findByName("ptlt");
        // Each pet shows its name and grade. The same snapshot objects are added as rows.
        for (java.util.Enumeration e = Player.localPlayer.getPetSnapshot().elements(); e.hasMoreElements();) {
            GhostCharacter pet = (GhostCharacter) e.nextElement();
            pet.setValue("left", pet.getName());
            pet.setValue("right", pet.getInt2("grade"));
            list.addItem(pet);
        }
        MainMIDlet.showPopup(popup);
    }

    /**
     * Lists the pet's skills in a "ptst" popup owned by the pet; picking a row sends "stobj" with
     * the skill. With cancel, a first row whose "zylx" is "cancel" lets the choice be cleared.
     */
    public static void showSkillDialog(GhostCharacter pet, String title, String leftTitle, String rightTitle, boolean cancel) {
        PopupBox popup = MainMIDlet.createPopup("ptst", pet);
        ((ActionWidget) popup.findByName("title")).setLabel(title);
        ((TextWidget) popup.findByName("ltme")).setText(leftTitle);
        ((TextWidget) popup.findByName("rtme")).setText(rightTitle);
        LayoutPanel list = (LayoutPanel) popup.findByName("ptlt");
        // The cancel row is a blank item, so picking it copies nothing into the kept skill.
        if (cancel) {
            GameItem none = new GameItem();
            none.setString("zylx", "cancel");
            none.setValue("left", "Không");
            list.addItem(none);
        }
        // Each skill shows its name and its "zylx" kind.
        for (ListNode node = pet.getSkillList().getFirst(); node != null; node = node.getNext()) {
            GameItem skill = (GameItem) node;
            skill.setValue("left", skill.getName());
            skill.setValue("right", skill.getString2("zylx"));
            list.addItem(skill);
        }
        MainMIDlet.showPopup(popup);
    }

    /**
     * Opens the "tdlb" list and requests its first page; the reply is route 4129, and "menu" on
     * the more row requests the next pages the same way.
     */
    public static void showTaskList() {
        MainMIDlet.openFrame("tdlb", new ValueNode());
        MainFrameController.instance.resetState();
        packets.newMessage((byte) 16, (byte) 33).writeShort(MainFrameController.instance.pageOffset()).enqueue();
    }

    /**
     * Invites a player to the arena team, by name (id -1) or by id (empty name); the reply is
     * route 4355.
     */
    public static void sendCommand(String name, int id) {
        packets.newMessage((byte) 17, (byte) 3).writeString(name).writeInt(id).enqueue();
    }

    /**
     * Shows the "npre"/"nnext" page buttons under w only while the dialog's text pane ("mess",
     * else the pane that holds w) can scroll that way.
     */
    public static void refreshNavButtons(Widget w) {
        // A null holder leaves the buttons as they are.
        if (w == null) {
            return;
        }
        Widget text = w.findByName("mess");
        // When the holder has no "mess" child, the pane that contains the holder itself is used.
        ScrollPane pane = UiLoader.findParentContainer(text != null ? text : w);
        Widget prev = w.findByName("npre");
        Widget next = w.findByName("nnext");
        if (pane != null && prev != null) {
            prev.setVisible(pane.canScrollUp());
        }
        if (pane != null && next != null) {
            next.setVisible(pane.canScrollDown());
        }
    }

    /**
     * Accepts the task offered in an NPC dialog ("gettask", or "ok" on a task in state "get");
     * the reply is route 2049.
     */
    public static void sendTaskCancel(QuestEntry task) {
        // Request (8,1) with the task id.
        packets.newMessage((byte) 8, (byte) 1).writeInt(task.getId()).enqueue();
    }

    /**
     * Starts handing in a task ("paytask", or "ok" on a task in state "over"). One node holding
     * the task and its delivery buffer "tbuf" goes through the steps in turn: the items asked for
     * ("pypp"), then the pets ("pypt"), then the choice of reward ("tkrw"), then the result.
     */
    public void openTask(QuestEntry task) {
        // An NPC's menu holds only the task's id, name and state; its goals and rewards are in the
        // role's own record of the task, as "paypet" and "payitem" read them.
        QuestEntry active = Player.localPlayer.findActiveSkill(task.getId());
        if (active != null) {
            task = active;
        }
        ValueNode node = new ValueNode();
        node.setValue("task", task);
        node.setValue("tbuf", new ChainHead());
        boolean needsItems = false;
        // Items are needed when any goal has type "prop" or "equp". Each step reached later moves
        // on to the next step in the same order.
        for (ListNode n = task.getDstsList().getFirst(); n != null; n = n.getNext()) {
            String type = ((DataRecord) n).getType();
            needsItems |= "prop".equals(type) || "equp".equals(type);
        }
        if (needsItems) {
            // Four delivery slots, "itm0" to "itm3". findFirstItem stops at the first missing key,
            // so these four are all it searches.
            for (int i = 0; i < 4; i++) {
                node.setValue("itm" + i, new ItemSlot());
            }
            PopupBox bag = MainMIDlet.createPopup("pypp", node);
            MainMIDlet.showPopup(bag);
            // the first page's tab, chosen as in the other bags, fills its page (chag(0))
            ((FocusableItem) bag.findByName("pag0")).fireAction();
        } else if (hasPetBuff(task)) {
            if (MainMIDlet.isLargeScreen()) {
                showPetDescPanel(node);
            } else {
                showTrainPanel(node);
            }
        } else if (hasSubTasks(task)) {
            showRewardPanel(node);
        } else {
            sendTaskResult(node);
        }
    }

    /**
     * True when the task lets the player choose a reward (its "awdc" list is not empty).
     */
    protected static boolean hasSubTasks(QuestEntry task) {
        // A null task has no reward choice.
        return task != null && task.getAwdcList().size() > 0;
    }

    /**
     * True when one of the task's goals ("dsts") asks for a pet.
     */
    protected static boolean hasPetBuff(QuestEntry task) {
        if (task != null) {
            for (ListNode n = task.getDstsList().getFirst(); n != null; n = n.getNext()) {
                if ("pet".equals(((DataRecord) n).getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens "tkrw" on the hand-in node with copies of the task's selectable rewards under "awdc";
     * "des"/"look" pick one and "selectrw" sends the result with its "awid". A popup on large
     * screens, a page otherwise.
     */
    protected final void showRewardPanel(ValueNode node) {
        QuestEntry task = (QuestEntry) node.getValue("task");
        // The pick from any earlier screen is cleared, so "selectrw" needs a fresh pick here.
        lastEntity = null;
        if (MainMIDlet.isLargeScreen()) {
            MainMIDlet.showPopup(MainMIDlet.createPopup("tkrw", node));
        } else {
            MainMIDlet.openFrame("tkrw", node);
        }
        // Added once the panel is bound, so that each row of "awdc" is bound to its reward.
        for (ListNode n = task.getAwdcList().getFirst(); n != null; n = n.getNext()) {
            node.addHandler("awdc", ((DataRecord) n).copyTo(null));
        }
    }

    /**
     * Hands in the task of the node (8, 4): task id, the chosen reward "awid" (0 for none), then
     * the pets and items in "tbuf", each written like a mail attachment: page, index, category,
     * id, count (a pet as page -1, index -1, "pet", its id, 1).
     */
    protected final void sendTaskResult(ValueNode node) {
        QuestEntry task = (QuestEntry) node.getValue("task");
        ChainHead delivered = (ChainHead) node.getValue("tbuf");
        // "awid" is set only by "selectrw", so a task with no reward step sends 0.
        Object award = node.getValue("awid");
        Packet packet = packets.newMessage((byte) 8, (byte) 4).writeInt(task.getId())
                .writeInt(award == null ? 0 : ((Integer) award).intValue()).writeShort(delivered.size());
        for (ListNode n = delivered.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof GhostCharacter) {
                // For example, pet 7 is written as -1, -1, "pet", 7, 1.
                packet.writeByte(-1).writeShort(-1).writeString("pet").writeInt(((GhostCharacter) n).getId()).writeShort(1);
            } else {
                ItemSlot slot = (ItemSlot) n;
                // The item's page is the "pkid" stamped when it went into the delivery slot, and
                // its count is the whole stack handed in.
                packet.writeByte(slot.getInt2("pkid")).writeShort(slot.getIndex()).writeString(slot.getCategory())
                        .writeInt(slot.getItemId()).writeShort(slot.getCount());
            }
        }
        packet.enqueue();
    }

    /**
     * Large screens: the pet picker "ptst" tagged "sjcw", whose pick opens "pypt" on the same node.
     */
    protected static void showPetDescPanel(ValueNode node) {
        // The tag lets the "risk" screen handler tell this picker apart.
        node.setValue("opttag", "sjcw");
        showPetDialog("Chọn thú nuôi", "Tên thú nuôi", "Cấp độ ", node);
    }

    /**
     * Small screens: the "pypt" page itself on the node tagged "sjcw", listing the pet snapshot in
     * "ptlt"; "seltpet" picks one.
     */
    protected static void showTrainPanel(ValueNode node) {
        node.setValue("opttag", "sjcw");
        // The pet rows are added only when the page has a "ptlt" list.
        LayoutPanel list = (LayoutPanel) MainMIDlet.openFrame("pypt", node).findByName("ptlt");
        for (java.util.Enumeration e = Player.localPlayer.getPetSnapshot().elements(); list != null && e.hasMoreElements();) {
            GhostCharacter pet = (GhostCharacter) e.nextElement();
            pet.setValue("left", pet.getName());
            pet.setValue("right", pet.getInt2("grade"));
            list.addItem(pet);
        }
    }

    /**
     * The first empty delivery slot ("itm0", "itm1", ...) of the hand-in node, or null when all
     * are taken.
     */
    protected static ItemSlot findFirstItem(ValueNode node) {
        ItemSlot slot;
        // The loop stops at the first "itmN" key that is missing. For example, with "itm0" to
        // "itm3" all filled, it returns null after "itm4" is not found.
        for (int i = 0; (slot = (ItemSlot) node.getValue("itm" + i)) != null; i++) {
            if (slot.isEmpty()) {
                return slot;
            }
        }
        return null;
    }

    /**
     * What handing in the pet on "sjbb" is worth, from its grade; 0, shown as "Không thể đổi",
     * for a locked pet.
     */
    public static int calcTrainTime(GhostCharacter pet) {
        // A pet whose "lock" byte is non-zero is worth 0.
        return pet.getByte("lock") != 0 ? 0 : pet.getInt2("grade");
    }

    /**
     * The cultivation ("fbxwz") shown for a fabao of the given level on "fblh", in the same two
     * level bands as the trial cost on "tlz": 80 up to level 9, 160 above.
     */
    protected static int calcExpNeeded(int level) {
        // For example, level 9 gives 80 and level 10 gives 160.
        return level <= 9 ? 80 : 160;
    }

    /**
     * The bag slot holding the fabao ("fb") with the given id, looking in pages 0, 1 and 3 as the
     * "pequp" update does, or null.
     */
    protected static ItemSlot findFoodBonus(int id) {
        // Page 2 is skipped.
        for (int page = 0; page < 4; ++page) {
            if (page != 2) {
                ItemSlot slot = Player.localPlayer.getEquip(page).findByCategoryId("fb", id);
                if (slot != null) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Shows a quiz entry of route 3579: q[2] is the question and q[3..] the answers (q[0] event
     * id, q[1] entry id); a chosen answer runs "answer(index)".
     */
    protected static void showAnswerPanel(String[] q) {
        // The first three entries are not answers. For example, an entry of length 5 gives answers
        // q[3] and q[4], with actions "answer(0)" and "answer(1)".
        String[] answers = new String[q.length - 3];
        String[] actions = new String[answers.length];
        for (int i = 0; i < answers.length; i++) {
            answers[i] = q[i + 3];
            actions[i] = "answer(" + i + ")";
        }
        MainMIDlet.showAlertSafe(q[2], answers, actions);
    }

    /**
     * Sends the answer to the quiz entry shown (14, 5): its event id and the answer's index; then
     * the next queued entry is shown.
     */
    protected final void sendAnswer(int index) {
        // An empty queue is ignored. The head is removed before the send, so the next entry can be
        // shown, and once the queue is empty the quiz task ends on its next tick.
        if (items.size() > 0) {
            String[] q = (String[]) items.elementAt(0);
            items.removeElementAt(0);
            packets.newMessage((byte) 14, (byte) 5).writeInt(Integer.parseInt(q[0])).writeInt(index).enqueue();
            if (items.size() > 0) {
                showAnswerPanel((String[]) items.elementAt(0));
            }
        }
    }
}
