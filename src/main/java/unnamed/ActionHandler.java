package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Central dispatcher for UI events: each event name (the source) is offered to a fixed chain of
 * handlers and the first one that claims it wins, so the position of each check decides which
 * screen gets a name that several screens share, such as "stobj", "chag", "gdes" or "ptclose".
 */
public class ActionHandler implements ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate {

    public static ActionHandler instance;

    /**
     * Every request to the server below goes through this one channel; a message is built from a
     * (group, command) byte pair, filled with fields in order, and only sent on enqueue().
     */
    public static MessageChannel packets = MainMIDlet.gameMenu;

    protected int mode;

    protected int slotIndex;

    protected ItemSlot[] slotItems;

    protected int[] slotIds;

    public DataRecord lastEntity;

    protected int argValue;

    protected ItemSlot cachedItem;

    protected int count;

    protected ValueNode attributes;

    protected Vector items = new Vector();

    protected GhostCharacter selectedPet;

    protected Hashtable cache = new Hashtable();

    protected int pageIndex2;

    protected ItemSlot selectedItem;

    public GameItem playerData;

    long timestamp = 0L;

    /**
     * Returns true once some branch has consumed the event. Later branches are only reached when
     * every earlier check declined, so moving a block up or down changes which screen answers a
     * shared event name.
     */
    @Override
    public final boolean accepts(Object source, Object[] args) {
        if (handleCommonAction(source, args)) return true;
        boolean flag = false;
        boolean flag1 = false;
        // Text field submissions are consumed here whatever the sub-command is; an unknown args[0]
        // still returns true, so no later handler ever sees "sltextfield".
        if ("sltextfield".equals(source)) {
            if ("createbp".equals(args[0])) {
                final TextFieldWidget textField = (TextFieldWidget) args[1];
                packets.newMessage((byte) 12, (byte) 1).writeString(textField.getLabel()).enqueue();
            } else if ("chagbppost".equals(args[0])) {
                final TextFieldWidget textField3 = (TextFieldWidget) args[1];
                // The guild-text update uses one command for two fields; the leading byte picks
                // the field, 0 for this one and 1 for "chagbpaim".
                packets.newMessage((byte) 12, (byte) 24).writeByte((int) 0).writeString(textField3.getLabel()).enqueue();
            } else if ("chagbpaim".equals(args[0])) {
                final TextFieldWidget textField3 = (TextFieldWidget) args[1];
                packets.newMessage((byte) 12, (byte) 24).writeByte((int) 1).writeString(textField3.getLabel()).enqueue();
            } else if ("creatarena".equals(args[0])) {
                final TextFieldWidget textField3 = (TextFieldWidget) args[1];
                packets.newMessage((byte) 17, (byte) 1).writeString(textField3.getLabel()).enqueue();
            }
            return true;
        }
        if (handleBasicAction(source, args)) return true;
        if (handleWindowAction(source, args)) return true;
        // flag1 marks that one of the NPC dialog and list-paging events below was handled, so that
        // one return covers them all.
        if ("ntsay".equals(source)) {
            flag1 = true;
            final ValueNode npcNode = (ValueNode) args[0];
            final ScriptRunner script = (ScriptRunner) npcNode.getValue("script");
            if (script != null) {
                script.signal();
            }
        } else if ("slrply".equals(source)) {
            flag1 = true;
            if (ActivityScreen.chatPanel != null) {
                QuestEntry task = (QuestEntry) args[1];
                ActivityScreen.chatPanel.cardState = args[0];
                if ("ok".equals(args[0])) {
                    // On "ok" a task in state "get" is cancelled and one in state "over" is
                    // opened; other states only resume the dialog script.
                    if ("get".equals(task.getState())) {
                        sendTaskCancel(task);
                    } else if ("over".equals(task.getState())) {
                        openTask(task);
                    }
                }
                if (task.getDialog() != null) {
                    task.getDialog().signal();
                }
            }
        } else if ("nexit".equals(source)) {
            // A null node means no NPC dialog is attached, and the event is claimed without doing
            // anything.
            if (args[0] == null) return true;
            flag1 = true;
            final ScriptRunner script = (ScriptRunner) ((ValueNode) args[0]).getValue("script");
            if (script != null) {
                script.stop();
            }
        } else if ("npre".equals(source)) {
            flag1 = true;
            ScrollPane list = (ScrollPane) args[0];
            if (list.canScrollUp()) {
                list.pageUp();
            }
            // Child 7 of the list is taken to be the prev/next button holder; its enabled state is
            // refreshed after every page move, even when the list could not scroll.
            refreshNavButtons(list.getChildAt(7));
        } else if ("nnext".equals(source)) {
            flag1 = true;
            ScrollPane list = (ScrollPane) args[0];
            if (list.canScrollDown()) {
                list.pageDown();
            }
            refreshNavButtons(list.getChildAt(7));
        }
        if (flag1) return true;
        if (handlePanelAction(source, args)) return true;
        if (handleScreenAction(source, args)) return true;
        if (handleFormAction(source, args)) return true;
        if (handleMenuAction(source, args)) return true;
        if (handleListAction(source, args)) return true;
        if (handlePageAction(source, args)) return true;
        if (handleViewAction(source, args)) return true;
        // The "pths" pet screen claims its own events only while it is open; otherwise flag stays
        // false and the event falls through to the next screen.
        Widget pthsScreen = MainMIDlet.getWidget("pths");
        if (pthsScreen != null) {
            ValueNode node = pthsScreen.getOwner();
            if ("adpet".equals(source)) {
                if ("zc".equals(args[0])) {
                    showPetDialog("Chọn thú nuôi", "Tên thú nuôi", "Cấp độ ", node);
                    node.setValue("optype", "zc");
                    flag = true;
                } else if ("fc".equals(args[0])) {
                    showPetDialog("Chọn thú nuôi", "Tên thú nuôi", "Cấp độ ", node);
                    node.setValue("optype", "fc");
                    flag = true;
                } else if ("skill".equals(args[0])) {
                    // The skill choice needs a main pet in slot "zc00"; without one an info
                    // message is shown and the event is still consumed.
                    GhostCharacter mainPet = (GhostCharacter) node.getValue("zc00");
                    if (mainPet == null || mainPet.isEmpty()) {
                        MainMIDlet.showInfoNoIcon(UiLoader.menuLabels("peths_mes0"));
                        flag = true;
                        return flag;
                    }
                    showSkillDialog(mainPet, "Chọn bảo lưu kĩ năng", "Tên kĩ năng", "Loại", true);
                    node.setValue("optype", "skill");
                    flag = true;
                } else {
                    flag = true;
                }
            } else if ("stobj".equals(source)) {
                // "stobj" means a pet or skill was picked in the dialog; which slot it fills comes
                // from "optype", which the "adpet" branch stored just before the dialog opened.
                MainMIDlet.refreshCurrentWidget();
                String petType = node.getString("optype");
                if ("zc".equals(petType)) {
                    GhostCharacter chosenPet = (GhostCharacter) args[0];
                    GhostCharacter slotPet = (GhostCharacter) node.getValue("zc00");
                    // The pet being replaced is put back into the player's pet snapshot, keyed by
                    // its id, so it shows up again in the choice list. The chosen pet is then
                    // taken out of the snapshot, so one pet cannot fill both slots at once.
                    if (!slotPet.isEmpty()) {
                        GhostCharacter backup = new GhostCharacter();
                        slotPet.copyTo(backup);
                        Player.current.getPetSnapshot().put(new Integer(slotPet.getId()), backup);
                    }
                    // The slot object is overwritten in place rather than replaced, because the
                    // screen node keeps a reference to it under "zc00".
                    chosenPet.copyTo(slotPet);
                    if (MainMIDlet.isLargeScreen()) {
                        ContentBox animBox = (ContentBox) pthsScreen.findByName("zcan");
                        animBox.setContent(chosenPet.getAnimationModel());
                    }
                    LayoutPanel skillPanel = (LayoutPanel) pthsScreen.findByName("zc02");
                    PetController petController = PetController.instance;
                    PetController.fillSkillSlots(skillPanel, chosenPet);
                    node.setValue("zc01", chosenPet.getName());
                    Player.current.getPetSnapshot().remove(new Integer(chosenPet.getId()));
                    GameItem keptSkill = (GameItem) node.getValue("zc03");
                    // A new main pet drops any skill kept from the previous main pet, since that
                    // skill belonged to the pet that was swapped out.
                    keptSkill.clear();
                    node.setValue("zc04", "");
                    slotPet.notifyChange();
                } else if ("fc".equals(petType)) {
                    GhostCharacter chosenPet = (GhostCharacter) args[0];
                    GhostCharacter slotPet = (GhostCharacter) node.getValue("fc00");
                    if (!slotPet.isEmpty()) {
                        GhostCharacter backup = new GhostCharacter();
                        slotPet.copyTo(backup);
                        Player.current.getPetSnapshot().put(new Integer(backup.getId()), backup);
                    }
                    chosenPet.copyTo(slotPet);
                    LayoutPanel skillPanel = (LayoutPanel) pthsScreen.findByName("fc02");
                    PetController petController = PetController.instance;
                    PetController.fillSkillSlots(skillPanel, slotPet);
                    node.setValue("fc01", chosenPet.getName());
                    if (MainMIDlet.isLargeScreen()) {
                        ContentBox animBox = (ContentBox) pthsScreen.findByName("fcan");
                        animBox.setContent(chosenPet.getAnimationModel());
                    }
                    Player.current.getPetSnapshot().remove(new Integer(chosenPet.getId()));
                    slotPet.notifyChange();
                } else if ("skill".equals(petType)) {
                    GameItem pickedSkill = (GameItem) args[0];
                    GameItem keptSkill = (GameItem) node.getValue("zc03");
                    // A picked entry whose "zylx" attribute is "cancel" clears the kept skill
                    // instead of copying it.
                    if ("cancel".equals(pickedSkill.getAttr("zylx"))) {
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
                // Leaving the screen throws away the snapshot built up by the pet swaps above.
                Player.current.clearPetSnapshot();
                if (MainMIDlet.isLargeScreen()) {
                    pthsScreen.detach();
                } else {
                    UiLoader.handleAction(new NamedArgs("!back"));
                }
                flag = true;
            } else if ("des".equals(source)) {
                GameItem described = (GameItem) args[0];
                if (pthsScreen.findByName("desc") != null) {
                    ((TextWidget) pthsScreen.findByName("desc")).setText(described.getName());
                }
                flag = true;
            } else if ("metap".equals(source)) {
                // Before the merge request is sent the client requires both slots to be filled and
                // to hold two different pets; each failure shows its own message and still
                // consumes the event.
                DataRecord mainPet = (GhostCharacter) node.getValue("zc00");
                GhostCharacter subPet = (GhostCharacter) node.getValue("fc00");
                if (mainPet == null || mainPet.isEmpty()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.menuLabels("peths_mes0"));
                    flag = true;
                    return flag;
                }
                if (subPet == null || subPet.isEmpty()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.menuLabels("peths_mes1"));
                    flag = true;
                    return flag;
                }
                if (mainPet.getId() == subPet.getId()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.menuLabels("peths_mes2"));
                    flag = true;
                    return flag;
                }
                Packet packet = packets.newMessage((byte) 13, (byte) 7);
                packet.writeInt(mainPet.getId());
                packet.writeInt(subPet.getId());
                GameItem keptSkill = (GameItem) node.getValue("zc03");
                // Flag byte 0 is followed by the kept skill id; flag 1 means no skill is kept and
                // no id follows.
                if (keptSkill != null && !keptSkill.isEmpty()) {
                    packet.writeByte(0);
                    packet.writeInt(keptSkill.getId());
                } else {
                    packet.writeByte(1);
                }
                packet.enqueue();
                flag = true;
            } else if ("ptclose".equals(source)) {
                MainMIDlet.refreshCurrentWidget();
                flag = true;
            } else if ("skit".equals(source)) {
                GameItem skill = (GameItem) args[0];
                if (!skill.isEmpty()) {
                    ((TextReflow) pthsScreen.findByName("desc1")).setText(skill.getSkillDesc());
                }
                flag = true;
            } else if ("skitf".equals(source)) {
                GameItem skill = (GameItem) args[0];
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
        // The "ptlg" pet screen uses the same pattern as "pths" but also keeps an item slot under
        // "xyfu", backed by per-page equip caches.
        Widget ptlgScreen = MainMIDlet.getWidget("ptlg");
        if (ptlgScreen != null) {
            ValueNode node = ptlgScreen.getOwner();
            if ("adpet".equals(source)) {
                if ("zc".equals(args[0]) || "fc".equals(args[0])) {
                    node.setValue("optype", args[0]);
                    showPetDialog("Chọn thú nuôi", "Tên thú nuôi", node.getString("zc02"), node);
                }
                flag = true;
            } else if ("stobj".equals(source)) {
                MainMIDlet.refreshCurrentWidget();
                String petType = node.getString("optype");
                String optTag = node.getString("opttag");
                GhostCharacter chosenPet = (GhostCharacter) args[0];
                if ("zc".equals(petType)) {
                    GhostCharacter slotPet = (GhostCharacter) node.getValue("zc00");
                    if (!slotPet.isEmpty()) {
                        GhostCharacter backup = new GhostCharacter();
                        slotPet.copyTo(backup);
                        Player.current.getPetSnapshot().put(new Integer(backup.getId()), backup);
                    }
                    chosenPet.copyTo(slotPet);
                    node.setValue("zc01", chosenPet.getName());
                    // The per-slot extra value is read from the chosen pet under the tag stored in
                    // "opttag".
                    node.setValue("zc03", chosenPet.getString2(optTag));
                    if (MainMIDlet.isLargeScreen()) {
                        ContentBox animBox = (ContentBox) ptlgScreen.findByName("zcan");
                        animBox.setContent(chosenPet.getAnimationModel());
                    }
                    Player.current.getPetSnapshot().remove(new Integer(chosenPet.getId()));
                    slotPet.notifyChange();
                } else if ("fc".equals(petType)) {
                    GhostCharacter slotPet = (GhostCharacter) node.getValue("fc00");
                    if (!slotPet.isEmpty()) {
                        GhostCharacter backup = new GhostCharacter();
                        slotPet.copyTo(backup);
                        Player.current.getPetSnapshot().put(new Integer(backup.getId()), backup);
                    }
                    chosenPet.copyTo(slotPet);
                    node.setValue("fc01", chosenPet.getName());
                    node.setValue("fc03", chosenPet.getString2(optTag));
                    if (MainMIDlet.isLargeScreen()) {
                        ContentBox animBox = (ContentBox) ptlgScreen.findByName("fcan");
                        animBox.setContent(chosenPet.getAnimationModel());
                    }
                    Player.current.getPetSnapshot().remove(new Integer(chosenPet.getId()));
                    slotPet.notifyChange();
                }
                flag = true;
            } else if ("nback".equals(source)) {
                Player.current.clearPetSnapshot();
                Player.current.clearEquipCache();
                if (MainMIDlet.isLargeScreen()) {
                    ptlgScreen.detach();
                } else {
                    UiLoader.handleAction(new NamedArgs("!back"));
                }
                flag = true;
            } else if ("adxyf".equals(source)) {
                mode = 10;
                PetController.instance.showPopup(mode);
                flag = true;
            } else if ("chag".equals(source)) {
                if (args.length > 0) {
                    int page = Integer.parseInt((String) args[0]);
                    // The page number is stored through a cast to short, so the parsed string is
                    // expected to hold a small page index.
                    pageIndex2 = (short) page;
                    EquipmentController equipController = EquipmentController.instance;
                    EquipmentController.fillPaletteFromSlot(page, mode);
                } else {
                    // Paging with no argument steps through pages 0 to 3. Page 2 is never shown:
                    // it becomes 3 in fly mode and wraps to 0 otherwise. For example 1 gives 2,
                    // which gives 3 in fly mode or 0 otherwise.
                    pageIndex2++;
                    if (pageIndex2 == 2) {
                        pageIndex2 = Player.current.isFlyMode() ? 3 : 0;
                    }
                    if (pageIndex2 > 3) {
                        pageIndex2 = 0;
                    }
                    ((FocusableItem) UiLoader.getCurrentPopup().findByName("pag" + pageIndex2)).isFocused();
                }
                flag = true;
            } else if ("gdes".equals(source)) {
                ItemSlot slot = (ItemSlot) args[0];
                String label = slot == null || slot.isEmpty() ? "" : slot.getName2() + "x" + slot.getCount();
                Widget popup = UiLoader.getCurrentPopup();
                ((TextWidget) popup.findByName("gname")).setText(label);
                flag = true;
            } else if ("menu".equals(source)) {
                ItemSlot slot = (ItemSlot) args[0];
                if (!slot.isEmpty()) {
                    // The source slot is tagged with its page, and the item already in the "xyfu"
                    // slot is returned to the cache of its own page before being overwritten. Only
                    // one unit is moved into the slot; the count is forced to 1.
                    slot.setInt2("pgidx", (int) pageIndex2);
                    ItemSlot boneSlot = (ItemSlot) node.getValue("xyfu");
                    if (boneSlot != null && !boneSlot.isEmpty()) {
                        Player.current.getEquipCache(boneSlot.getInt2("pgidx")).setItem(boneSlot);
                    }
                    slot.copyTo(boneSlot);
                    boneSlot.setInt2("num", 1);
                    boneSlot.notifyChange();
                    // The equip cache for the current page records the moved unit so the
                    // client-side bag shows it as taken out.
                    Player.current.getEquipCache(pageIndex2).addEntry(slot.getIndex(), slot.getCategory(), slot.getItemId(), 1, "宠物炼骨");
                    MainMIDlet.refreshCurrentWidget();
                    flag = true;
                }
                flag = true;
            } else if ("clac".equals(source)) {
                GhostCharacter mainPet = (GhostCharacter) node.getValue("zc00");
                if (mainPet.isEmpty()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.menuLabels("peths_mes0"));
                    flag = true;
                    return flag;
                }
                GhostCharacter subPet = (GhostCharacter) node.getValue("fc00");
                if (subPet.isEmpty()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.menuLabels("peths_mes1"));
                    flag = true;
                    return flag;
                }
                if (mainPet.getId() == subPet.getId()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.menuLabels("petlg_mes1"));
                    flag = true;
                    return flag;
                }
                boolean hasBone = false;
                // "clac" only tells the server whether an item is in the slot. "lg" below also
                // sends its page byte, bag index and item id, in that order.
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
                    MainMIDlet.showInfoNoIcon(UiLoader.menuLabels("peths_mes0"));
                    flag = true;
                    return flag;
                }
                GhostCharacter subPet = (GhostCharacter) node.getValue("fc00");
                if (subPet.isEmpty()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.menuLabels("peths_mes1"));
                    flag = true;
                    return flag;
                }
                if (mainPet.getId() == subPet.getId()) {
                    MainMIDlet.showInfoNoIcon(UiLoader.menuLabels("petlg_mes1"));
                    flag = true;
                    return flag;
                }
                String optTag = node.getString("opttag");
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
        // On the "risk" screen, a pet picked in a "ptst" popup whose "opttag" is "sjcw" opens the
        // "pypt" view and makes it share the popup's node.
        if ("risk".equals(UiLoader.getCurrentScreen().name)) {
            Widget topPopup = UiLoader.getCurrentPopup();
            if (topPopup != null && "ptst".equals(topPopup.name)) {
                if ("stobj".equals(source)) {
                    ValueNode popupNode = topPopup.getOwner();
                    if (popupNode != null && "sjcw".equals(popupNode.getString("opttag"))) {
                        popupNode.setValue("pet", (Object) (GhostCharacter) args[0]);
                        if (popupNode != null) {
                            GhostCharacter pet = (GhostCharacter) popupNode.getValue("pet");
                            if (pet != null) {
                                Screen pyptView = (Screen) MainMIDlet.openAndShowWidget("pypt", pet);
                                pyptView.setOwnerContainer(popupNode);
                            }
                        }
                        return true;
                    }
                } else if ("ptclose".equals(source)) {
                    Player.current.clearEquipCache();
                    Player.current.clearPetSnapshot();
                    return true;
                }
            }
        }
        Widget pyptScreen = MainMIDlet.getWidget("pypt");
        if (pyptScreen != null) {
            if (MainMIDlet.isLargeScreen()) {
                if ("ptclose".equals(source)) {
                    Player.current.clearEquipCache();
                    Player.current.clearPetSnapshot();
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
            // Paying with a pet adds it to the node's delivery buffer under "tbuf". If the active
            // task has sub-tasks the reward panel is shown first; otherwise the result is sent at
            // once.
            if ("paypet".equals(source)) {
                ValueNode pyptNode = pyptScreen.getOwner();
                if (!MainMIDlet.isLargeScreen()) {
                    UiLoader.handleAction(new NamedArgs("!back"));
                    MainMIDlet.refreshCurrentWidget();
                }
                GhostCharacter pet = (GhostCharacter) pyptNode.getValue("pet");
                ChainHead deliveryBuffer = (ChainHead) pyptNode.getValue("tbuf");
                deliveryBuffer.add(pet);
                QuestEntry task = (QuestEntry) pyptNode.getValue("task");
                int taskId = task.getTaskId();
                QuestEntry activeTask = Player.current.findActiveSkill(taskId);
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
            // While "pypp" is the top popup it claims every event, since the final return true
            // runs even for names not handled here.
            if ("pypp".equals(popup.name)) {
                ValueNode pyppNode = popup.getOwner();
                if ("payitem".equals(source)) {
                    QuestEntry task = (QuestEntry) pyppNode.getValue("task");
                    int taskId = task.getTaskId();
                    QuestEntry activeTask = Player.current.findActiveSkill(taskId);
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
                if ("chag".equals(source)) {
                    if (args.length > 0) {
                        int page = Integer.parseInt((String) args[0]);
                        pageIndex2 = (short) page;
                        EquipmentController equipController = EquipmentController.instance;
                        EquipmentController.fillPaletteFromCurrent(page, 1);
                    } else {
                        pageIndex2++;
                        // Unlike the other paging code, this one checks for 3 after the step, so
                        // page 2 stays reachable here and page 3 is kept only in fly mode.
                        if (pageIndex2 == 3) {
                            pageIndex2 = Player.current.isFlyMode() ? 3 : 0;
                        } else if (pageIndex2 > 3) {
                            pageIndex2 = 0;
                        }
                        ((FocusableItem) pyppScreen.findByName("pag" + pageIndex2)).isFocused();
                    }
                    return true;
                }
                if ("gdes".equals(source)) {
                    ItemSlot slot = (ItemSlot) args[0];
                    String label = !slot.isEmpty() ? slot.getName2() + "x" + slot.getCount() : "";
                    ((TextWidget) pyppScreen.findByName("info")).setText(label);
                    return true;
                }
                if ("menu".equals(source) || "mine".equals(source)) {
                    ItemSlot slot = (ItemSlot) args[0];
                    if (slot.isEmpty()) {
                        return true;
                    }
                    if (MainMIDlet.isLargeScreen()) {
                        if ("menu".equals(source)) {
                            // On large screens the item menu is a one-option alert whose action
                            // names "#pypp", so the follow-up "sjsect"/"loseit" event gets the
                            // menu as args[0].
                            MainMIDlet.showAlertSafe(slot.getHeader(), new String[] { "Vật phẩm giao nộp" }, new String[] { "sjsect(#pypp)" }).setOwnerContainer(slot);
                        } else if ("mine".equals(source)) {
                            MainMIDlet.showAlertSafe(slot.getHeader(), new String[] { "Bỏ lại hành trang" }, new String[] { "loseit(#pypp)" }).setOwnerContainer(slot);
                        }
                    } else if (!MainMIDlet.isSmallScreen()) {
                        MainMIDlet.updateLayoutMode();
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
                    Player.current.clearEquipCache();
                    Player.current.clearPetSnapshot();
                    return true;
                }
                return true;
            }
            // Menus opened from "pypp" keep the chosen item slot as their owner; these follow-up
            // events read it from there.
            if ("sjmu".equals(popup.name) || "alert".equals(popup.name)) {
                ItemSlot ownerItem = (ItemSlot) popup.getOwner();
                if ("xxinfo".equals(source)) {
                    EquipmentController.showDetailBox(ownerItem.getHeader());
                    return true;
                }
                if ("sjsect".equals(source)) {
                    Widget sourceMenu = (PopupBox) args[0];
                    // Handing in an item copies it into the first free delivery slot and tags that
                    // slot with its bag page under "pkid", so "loseit" can later return it to the
                    // right page's cache.
                    ItemSlot freeSlot = findFirstItem(sourceMenu.getOwner());
                    if (freeSlot == null) {
                        // The items panel is full, so nothing is handed in.
                        MainMIDlet.showInfoNoIcon("Bảng vật phẩm đã đầy");
                        return true;
                    }
                    ownerItem.copyTo(freeSlot);
                    ChainHead deliveryBuffer = (ChainHead) sourceMenu.getOwner().getValue("tbuf");
                    deliveryBuffer.add(freeSlot);
                    freeSlot.setInt2("pkid", (int) pageIndex2);
                    Player.current.getEquipCache(pageIndex2).addEntry(ownerItem.getIndex(), ownerItem.getCategory(), ownerItem.getItemId(), ownerItem.getCount(), "Trả nhiệm vụ ");
                    freeSlot.notifyChange();
                    return true;
                }
                if ("loseit".equals(source)) {
                    // A copy is made before the slot is cleared, because the cleared slot can no
                    // longer supply the page and item data needed to restore the bag entry.
                    ItemSlot dropped = new ItemSlot();
                    ownerItem.copyTo(dropped);
                    ChainHead deliveryBuffer = (ChainHead) ((PopupBox) args[0]).getOwner().getValue("tbuf");
                    deliveryBuffer.remove(ownerItem);
                    ownerItem.clear();
                    Player.current.getEquipCache(dropped.getInt2("pkid")).setItem(dropped);
                    dropped.notifyChange();
                    return true;
                }
                return true;
            }
        }
        Widget tkrwScreen = MainMIDlet.getWidget("tkrw");
        if (tkrwScreen != null) {
            ValueNode rewardNode = tkrwScreen.getOwner();
            if ("des".equals(source)) {
                lastEntity = (DataRecord) args[0];
                MainMIDlet.updateLayoutMode();
                if (!MainMIDlet.isSmallScreen()) {
                    String label = lastEntity == null || lastEntity.isEmpty() ? "" : lastEntity.getName() + "x" + lastEntity.getInt2("num");
                    ((TextWidget) tkrwScreen.findByName("rwif")).setText(label);
                }
                return true;
            }
            if ("look".equals(source)) {
                lastEntity = (DataRecord) args[0];
                EquipmentController.instance.handleTag(lastEntity.getId() + "", lastEntity.getType());
                return true;
            }
            if ("selectrw".equals(source)) {
                if (MainMIDlet.isLargeScreen()) {
                    MainMIDlet.closeTopWidget();
                }
                // A reward is sent only if an entry was chosen through "des" or "look"; its "awid"
                // is written to the node before the result is sent.
                if (lastEntity != null && !lastEntity.isEmpty()) {
                    rewardNode.setValue("awid", lastEntity.getInt2("awid"));
                    sendTaskResult(rewardNode);
                }
                return true;
            }
            if ("szrwjlback".equals(source)) {
                Player.current.clearEquipCache();
                Player.current.clearPetSnapshot();
                return true;
            }
        }
        Widget sdepotScreen = MainMIDlet.getWidget("sdepot");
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
                MainMIDlet.updateLayoutMode();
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
                    MainMIDlet.showAlertSafe(this.selectedItem.getTitle(), new String[] { "Gửi vật phẩm" }, new String[] { "saveitem" });
                }
                return true;
            }
            if ("chag".equals(source)) {
                this.selectedItem = null;
                if (args.length > 0) {
                    int page = Integer.parseInt((String) args[0]);
                    pageIndex2 = (short) page;
                    EquipmentController equipController = EquipmentController.instance;
                    EquipmentController.fillPaletteFromPage(page, 1);
                } else {
                    pageIndex2++;
                    if (pageIndex2 == 2) {
                        pageIndex2 = Player.current.isFlyMode() ? 3 : 0;
                    } else if (pageIndex2 > 3) {
                        pageIndex2 = 0;
                    }
                    ((FocusableItem) sdepotScreen.findByName("pag" + pageIndex2)).isFocused();
                }
                return true;
            }
            if ("smenu".equals(source)) {
                PopupBox depotMenu = ((PopupBox) sdepotScreen).getItemByName("sdemu");
                ItemSlot slot = (ItemSlot) args[0];
                this.selectedItem = slot;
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
                    // Depot store request: current page byte, then the item's bag index as a
                    // short.
                    packets.newMessage((byte) 7, (byte) 5).writeByte((int) pageIndex2).writeShort((int) this.selectedItem.getIndex()).enqueue();
                }
                return true;
            }
            if ("saveslver".equals(source)) {
                MainMIDlet.showInput("", 1, Player.current.getInt2("slver"), sdepotScreen.findByName("cryl"), null);
                return true;
            }
            if (MainMIDlet.handleInputKey(source, args)) {
                return true;
            }
            if ("onac".equals(source)) {
                MainMIDlet.updateLayoutMode();
                if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                    int amount = MainMIDlet.getInputValue();
                    // Keypad input path for mid-size screens only; amounts of zero or less are not
                    // sent.
                    if (amount > 0) {
                        packets.newMessage((byte) 7, (byte) 9).writeInt(amount).enqueue();
                    }
                }
                return true;
            }
            if ("savemoney".equals(source)) {
                InputField moneyField = (InputField) sdepotScreen.findByName("cryl");
                String amountText = ((TextFieldWidget) moneyField).getLabel();
                // An empty field sends nothing. A positive amount resets the field to "0" before
                // sending, so pressing again does not send the same amount twice.
                if (amountText != null && !"".equals(amountText)) {
                    int amount = Integer.parseInt(amountText);
                    if (amount > 0) {
                        moneyField.setLabel("0");
                        packets.newMessage((byte) 7, (byte) 9).writeInt(amount).enqueue();
                    }
                }
                return true;
            }
        }
        Widget rdepotScreen = MainMIDlet.getWidget("rdepot");
        if (rdepotScreen != null) {
            if ("gdes".equals(source)) {
                this.selectedItem = (ItemSlot) args[0];
                String label = "";
                if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
                    label = this.selectedItem.getName2() + "x" + this.selectedItem.getCount();
                }
                MainMIDlet.updateLayoutMode();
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
                    MainMIDlet.updateLayoutMode();
                    if (MainMIDlet.isSmallScreen()) {
                        MainMIDlet.showAlertSafe(this.selectedItem.getTitle(), new String[] { "Lấy vật phẩm" }, new String[] { "outitem" });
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
                    MainMIDlet.showAlertSafe(this.selectedItem.getTitle(), new String[] { "Lấy vật phẩm" }, new String[] { "outitem" });
                }
                return true;
            }
            if ("outitem".equals(source)) {
                if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
                    packets.newMessage((byte) 7, (byte) 4).writeByte((int) pageIndex2).writeShort((int) this.selectedItem.getIndex()).enqueue();
                }
                return true;
            }
            if ("outmoney".equals(source)) {
                // The stored amount shown on screen is the upper limit offered by the amount
                // input.
                int stored = Integer.parseInt(((EditBox) rdepotScreen.findByName("mon")).getLabel());
                MainMIDlet.showInput("", 1, stored, rdepotScreen.findByName("ckqc"), null);
                return true;
            }
            if (MainMIDlet.handleInputKey(source, args)) {
                return true;
            }
            if ("onac".equals(source)) {
                MainMIDlet.updateLayoutMode();
                if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                    int amount = MainMIDlet.getInputValue();
                    if (amount > 0) {
                        packets.newMessage((byte) 7, (byte) 10).writeInt(amount).enqueue();
                    }
                }
                return true;
            }
            if ("pickmoney".equals(source)) {
                InputField moneyField = (InputField) rdepotScreen.findByName("ckqc");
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
        Screen sgolScreen = UiLoader.getCurrentScreen();
        if ("sgol".equals(sgolScreen.name)) {
            if (MainMIDlet.handleInputKey(source, args)) {
                return true;
            } else if ("saleprice".equals(source)) {
                TextFieldWidget priceField = (TextFieldWidget) sgolScreen.findByName("prce");
                MainMIDlet.showInput("", 1, priceField.invalidateAncestors(), priceField, "Nhập đơn giá");
                return true;
            } else if ("salenum".equals(source)) {
                MainMIDlet.showInput("", 1, Player.current.getInt2("jyb"), sgolScreen.findByName("num"), null);
                return true;
            } else if ("count".equals(source) || "onac".equals(source)) {
                String priceText = ((TextFieldWidget) sgolScreen.findByName("prce")).getLabel();
                String amountText = ((TextFieldWidget) sgolScreen.findByName("num")).getLabel();
                // A missing field counts as zero. The fee is the total divided by 50 with integer
                // division: price 30 times amount 10 gives a total of 300 and a fee of 6. The
                // multiplication is done in int and can overflow for large inputs.
                int total = Integer.parseInt(priceText == null ? "0" : priceText)
                        * Integer.parseInt(amountText == null ? "0" : amountText);
                ((EditBox) sgolScreen.findByName("tprce")).setLabel(total + "");
                ((EditBox) sgolScreen.findByName("fee")).setLabel(total / 50 + "");
                return true;
            } else if ("sale".equals(source)) {
                int price = Integer.parseInt(((TextFieldWidget) sgolScreen.findByName("prce")).getLabel());
                int amount = Integer.parseInt(((TextFieldWidget) sgolScreen.findByName("num")).getLabel());
                // Sale request: a leading byte 1, then the price and the amount as ints.
                packets.newMessage((byte) 14, (byte) 8).writeByte(1).writeInt(price).writeInt(amount).enqueue();
                return true;
            }
        }
        if (handlePopupAction(source, args)) return true;
        if (handleTabAction(source, args)) return true;
        if (handleBoardAction(source, args)) return true;
        Screen mbsyScreen = UiLoader.getCurrentScreen();
        if ("mbsy".equals(mbsyScreen.name)) {
            if ("menu".equals(source)) {
                lastEntity = (DataRecord) args[0];
                MainMIDlet.updateLayoutMode();
                if (MainMIDlet.isSmallScreen()) {
                    InputField queryField = (InputField) mbsyScreen.findByName("cxjy");
                    queryField.setSelected(true);
                } else {
                    // On small screens the query field is focused instead of opening the "mbmu"
                    // popup; either way the selected entry is kept for "revo".
                    MainMIDlet.showPopup(mbsyScreen.findPopup("mbmu"));
                }
                return true;
            } else if ("revo".equals(source)) {
                if (lastEntity != null) {
                    packets.newMessage((byte) 14, (byte) 12).writeInt(lastEntity.getId()).enqueue();
                }
                return true;
            }
        }
        if (handleFrameAction(source, args)) return true;
        if (handleBoxAction(source, args)) return true;
        if (handleSheetAction(source, args)) return true;
        // Payment on "sjbb1" sends the pet chosen earlier; if none was chosen the event is
        // consumed and nothing is sent.
        if (MainMIDlet.getWidget("sjbb1") != null && "paybb".equals(source)) {
            if (selectedPet != null) {
                packets.newMessage((byte) 13, (byte) 18).writeInt(selectedPet.getId()).enqueue();
            }
            return true;
        }
        if (handleCardAction(source, args)) return true;
        if (handleGridAction(source, args)) return true;
        if (handlePaneAction(source, args)) return true;
        if (handleDeckAction(source, args)) return true;
        if (handleStackAction(source, args)) return true;
        if (handleLayerAction(source, args)) return true;
        // Last handler in the chain; its result is returned directly, so false means no handler
        // claimed the event.
        return handleGroupAction(source, args);
    }

}
