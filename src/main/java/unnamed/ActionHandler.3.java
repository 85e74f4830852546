package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Routes UI action names to the handler for whichever frame is open. Each handle*Action method
 * returns false when its frame widget is absent, leaving the action unhandled there.
 */
public class ActionHandler implements ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate {

    public static ActionHandler instance;
    public static PacketFactory packets = MainMIDlet.packetFactory;
    // number of goods shown on one page of the buy screen
    public static int itemsPerPage = 40;

    protected int pageIndex;
    protected int switchIndex;
    protected ItemSlot selectedItem;
    public GameItem playerData;
    protected int subType;
    protected ItemSlot[] slotItems;
    protected int[] slotIds;
    public DataRecord lastEntity;
    protected int argValue;
    protected ValueNode attributes;
    protected GhostCharacter selectedPet;
    protected DataRecord[] goodsList;
    protected Vector records = new Vector<>();
    protected Hashtable recordIndex = new Hashtable<>();

    /**
     * Large screens show the buy list as a popup; others open it as a full frame. The list always
     * starts on page 0.
     */
    public final void openBuy() {
        Widget w = MainMIDlet.getLargeScreen2() ? MainMIDlet.createPopupShown("nbuy", Player.localPlayer) : MainMIDlet.openFrame("nbuy", Player.localPlayer);
        this.pageIndex = 0;
        this.fillPage(w, "pali");
    }

    /**
     * Returns false only when the "fblh" frame is not open. Otherwise it returns true for every
     * recognised action, even one that ends up doing nothing.
     */
    protected boolean handleTreasureAction(Object action, Object[] payload) {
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
                // An explicit tab index comes as a string in payload[0]. It is parsed, then
                // narrowed to short before being stored.
                if (payload.length > 0) {
                    int i = Integer.parseInt((String) payload[0]);
                    this.switchIndex = (short) i;
                    EquipmentController.fillPaletteForType(i, this.subType);
                } else {
                    // Stepping without an index skips tab 2. Reaching 2 jumps to 3 in fly mode and
                    // to 0 otherwise. The cycle is 0,1,3,0 in fly mode and 0,1,0 outside it.
                    ++this.switchIndex;
                    if (this.switchIndex == 2) {
                        this.switchIndex = Player.localPlayer.isFlyMode() ? 3 : 0;
                    }
                    // Only reached after tab 3 is stepped past, which wraps back to 0.
                    if (this.switchIndex > 3) {
                        this.switchIndex = 0;
                    }
                    FocusableItem item = (FocusableItem) w.findByName("pag" + this.switchIndex);
                    item.isFocused();
                }
            } else if ("fbnh".equals(action)) {
                this.switchIndex = 0;
                this.subType = 19;
                PetController.instance.showPopup(this.subType);
            } else if ("gdes".equals(action)) {
                ItemSlot item = (ItemSlot) payload[0];
                String str2 = "";
                // An empty or null slot clears the name label instead of showing "name x count".
                if (item != null && !item.isEmpty()) {
                    str2 = item.getName2() + "x" + item.getShort("num");
                }
                TextWidget textWidget = (TextWidget) UiLoader.getCurrentPopup().findByName("gname");
                textWidget.setText(str2);
            } else if ("mess".equals(action)) {
                ItemSlot slot = (ItemSlot) payload[0];
                // Touching an empty slot only clears the description on small screens; no popup
                // opens.
                if (slot.isEmpty()) {
                    MainMIDlet.isKeypadOnly();
                    if (MainMIDlet.isSmallScreen()) {
                        state.setValue("desc", "");
                    }
                } else {
                    // Stores a detached copy, so later edits to selectedItem do not change the
                    // palette slot.
                    this.selectedItem = (ItemSlot) slot.copyTo((DataRecord) null);
                    PopupBox menu = ((Menu2) w).getPopupByName("puit");
                    MainMIDlet.isKeypadOnly();
                    if (MainMIDlet.isSmallScreen()) {
                        state.setValue("desc", this.selectedItem.getHeader());
                        ((TextReflow) menu.findByName("desc")).setText(this.selectedItem.getHeader());
                    } else {
                        menu.findByName("mes").setVisible(true);
                    }

                    // Here the popup offers cancel instead of put; "menu" below shows the reverse.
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
                        MainMIDlet.isKeypadOnly();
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
                // Does nothing but close the screen when the local player has no "zb00" slot.
                ItemSlot slot2 = (ItemSlot) Player.localPlayer.getItemByName("zb00");
                if (slot2 != null) {
                    this.selectedItem.copyTo(slot2);
                    slot2.notifyChange();
                    // The item already in the slot goes back to the cache it came from, recorded
                    // in slotIds[0], before the new item replaces it. Without this the old item
                    // would be lost from its palette.
                    if (this.slotItems[0] != null && !this.slotItems[0].isEmpty()) {
                        Player.localPlayer.getEquipCache(this.slotIds[0]).putBack(this.slotItems[0]);
                    }

                    // Only one unit is ever placed, whatever the stack size of the source item.
                    this.selectedItem.setInt2("num", 1);
                    this.slotItems[0] = this.selectedItem;
                    // Remembers the source tab, so that "cal" and a later replacement can return
                    // the item to the right cache.
                    this.slotIds[0] = this.switchIndex;
                    Player.localPlayer.getEquipCache(this.switchIndex)
                            .placeItem(this.selectedItem.getShort("index"), this.selectedItem.getString2("cate"), this.selectedItem.getItemId(), 1, "Ng\u01b0ng h\u00f3a ph\u00e1p b\u1ea3o ");
                    state.setValue("zb01", this.selectedItem.getName2());
                    // The experience label is derived from the placed item's level through
                    // calcExpNeeded.
                    int i = calcExpNeeded(this.selectedItem.getItem().getInt2("level"));
                    state.setValue("fblel", this.selectedItem.getItem().getInt2("level"));
                    state.setValue("fbxwz", i + "");
                    MainMIDlet.isKeypadOnly();
                    if (MainMIDlet.isSmallScreen()) {
                        state.setValue("desc", this.selectedItem.getHeader());
                    }
                }

                MainMIDlet.stopScreen();
            } else if ("cal".equals(action)) {
                // Undoes "pute": the item returns to its source cache and every bound label is
                // blanked.
                Player.localPlayer.getEquipCache(this.slotIds[0]).putBack(this.slotItems[0]);
                this.slotItems[0] = null;
                state.setValue("zb01", "");
                state.setValue("fblel", "");
                state.setValue("fbxwz", "");
                state.setValue("desc", "");
                ItemSlot slot2 = (ItemSlot) Player.localPlayer.getItemByName("zb00");
                slot2.clear();
                this.selectedItem.clear();
            } else if ("nhfb".equals(action)) {
                // Sends the request only when a non-empty item is in the slot. The field order is
                // tab byte, slot index short, then item id int.
                if (this.slotItems[0] != null && !this.slotItems[0].isEmpty()) {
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
        // Sends the chat panel id followed by argValue, in that order.
        packets.newMessage((byte) 14, (byte) 13).writeInt(ActivityScreen.chatPanel.getId()).writeInt(argValue).enqueue();
    }

    protected boolean handleMarriageAction(Object action, Object[] payload) {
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
            // attributes holds the member picked through "menu". The actions below do nothing
            // until someone has been picked.
            if (this.attributes == null) {
                return true;
            } else {
                GameController.openInfoPanel();
                return true;
            }
        } else if ("igameinfo".equals(action)) {
            if (this.attributes != null) {
                ActivityScreen.show();
                ActivityScreen.showPlayer(this.attributes.getInt("playerid"));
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
            // An empty or missing name in the field sends nothing.
            LabeledItem target = (TextFieldWidget) w.findByName("yqmz");
            if (target != null && target.getLabel() != null) {
                if (!"".equals(target.getLabel())) {
                    ActionHandler.sendCommand(target.getLabel(), -1);
                }
            }
            return true;
        } else if ("invadd".equals(action)) {
            TextFieldWidget textField = new TextFieldWidget();
            // The add dialog limits input to 6 characters, and committing it dispatches "invadds"
            // with the field as payload[0].
            textField.setMaxLength(6);
            textField.setOnCommit("invadds(this)");
            textField.isFocused();
            return true;
        } else if ("invadds".equals(action)) {
            LabeledItem target = (TextFieldWidget) payload[0];
            if (target != null && target.getLabel() != null) {
                if (!"".equals(target.getLabel())) {
                    ActionHandler.sendCommand(target.getLabel(), -1);
                }
            }
            return true;
        } else if ("smenu".equals(action)) {
            ValueNode state = (ValueNode) payload[0];
            LabeledItem inputBox = (EditBox) w.findByName("prscr");
            if (inputBox != null) {
                inputBox.setLabel(state.getString("scroe"));
            }

            return true;
        } else if ("menu".equals(action)) {
            ValueNode state = w.getOwner();
            // teamid is read from the frame state before `state` is reassigned to the clicked row.
            int teamid = state.getInt("teamid");
            state = (ValueNode) payload[0];
            int id = state.getInt("playerid");
            LabeledItem inputBox = (EditBox) w.findByName("prscr");
            if (inputBox != null) {
                inputBox.setLabel(state.getString("scroe"));
            }

            // For the player's own row, every per-member command is disabled. attributes is left
            // unchanged, so it still refers to the last other member picked.
            if (Player.localPlayer.getId() == id) {
                String[] disables = {"info", "privs", "ulead", "tteam"};
                if (!MainMIDlet.isSmallScreen()) {
                    MainMIDlet.isKeypadOnly();
                    PopupBox menu = ((Menu2) w).getPopupByName("mamenu");
                    CommandMenu.applyToPopup(menu, null, disables);
                    MainMIDlet.showPopup(menu);
                } else {
                    CommandMenu.applyToWidget(w, null, disables);
                }

                return true;
            } else {
                this.attributes = state;
                String[] enables;
                String[] disables;
                // Only the team leader, whose id equals teamid, gets the leader-transfer and kick
                // commands enabled.
                if (teamid == Player.localPlayer.getId()) {
                    enables = new String[]{"info", "privs", "ulead", "tteam"};
                    disables = null;
                } else {
                    enables = new String[]{"info", "privs"};
                    disables = new String[]{"ulead", "tteam"};
                }

                // Large screens show these commands in a popup. Small screens apply them to the
                // frame's own command bar.
                if (!MainMIDlet.isSmallScreen()) {
                    MainMIDlet.isKeypadOnly();
                    PopupBox result = ((Menu2) w).getPopupByName("mamenu");
                    CommandMenu.applyToPopup(result, enables, disables);
                    MainMIDlet.showPopup(result);
                } else {
                    CommandMenu.applyToWidget(w, enables, disables);
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * records and recordIndex are cleared together so the list and its lookup stay in step.
     */
    public final void clearRecords() {
        records.removeAllElements();
        recordIndex.clear();
    }

    /**
     * Acts only while the "sjbb" frame is open. Unknown actions return false.
     */
    protected boolean handleBoardAction(Object action, Object[] payload) {
        boolean handled = false;
        if (MainMIDlet.getWidget("sjbb") != null) {
            if ("sjbbclose".equals(action)) {
                this.selectedPet = null;
                Player.localPlayer.onBoardClosed();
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
        Widget w = MainMIDlet.getWidget("zbxl");
        if (w == null) {
            return false;
        } else {
            ValueNode state = w.getOwner();
            boolean handled = false;
            if ("chag".equals(action)) {
                if (payload.length > 0) {
                    int i = Integer.parseInt((String) payload[0]);
                    this.switchIndex = (short) i;
                    EquipmentController.fillPaletteFromSlot(i, 4);
                } else {
                    // Unlike the other palettes, this cycle includes tab 2. Reaching 3 stays on 3
                    // in fly mode and wraps to 0 otherwise, giving 0,1,2,3,0 or 0,1,2,0.
                    ++this.switchIndex;
                    if (this.switchIndex == 3) {
                        this.switchIndex = Player.localPlayer.isFlyMode() ? 3 : 0;
                    } else if (this.switchIndex > 3) {
                        this.switchIndex = 0;
                    }

                    FocusableItem item = (FocusableItem) w.findByName("pag" + this.switchIndex);
                    item.isFocused();
                }

                handled = true;
            } else {
                String str;
                GameItem item;
                if ("gde".equals(action)) {
                    str = "";
                    // A Player payload is the character portrait rather than a worn item, so only
                    // the name is cleared.
                    if (payload[0] != null && payload[0] instanceof Player) {
                        state.setValue("gname", str);
                        handled = true;
                    } else {
                        item = (GameItem) payload[0];
                        str = item.isEmpty() ? "" : item.getName();
                        state.setValue("gname", str);
                        MainMIDlet.isKeypadOnly();
                        // Small screens track exactly one selection. The worn item in playerData
                        // and the bag slot in selectedItem are mutually exclusive, and the other
                        // is cleared.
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
                        MainMIDlet.isKeypadOnly();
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
                            // A Player payload opens no menu.
                            if (payload[0] != null && payload[0] instanceof Player) {
                                handled = true;
                            } else {
                                item = (GameItem) payload[0];
                                if (!item.isEmpty()) {
                                    this.selectedItem = null;
                                    this.playerData = item;
                                    menu = ((Menu2) w).getPopupByName("rpme");
                                    // The "arep" option appears only for worn items; bag items in
                                    // "menu" below hide it.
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
                                // The id of a worn item takes precedence over a bag item. When
                                // neither is selected, nothing is sent.
                                if (this.playerData == null && this.selectedItem == null) {
                                    handled = true;
                                } else {
                                    id = this.playerData == null ? this.selectedItem.getItemId() : this.playerData.getId();
                                    packets.newMessage((byte) 4, (byte) 8).writeInt(id).enqueue();
                                    handled = true;
                                }
                            } else if ("arep".equals(action)) {
                                // Sends a bare request with no item id.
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
                    this.switchIndex = (short) i;
                    EquipmentController.fillPaletteFromSlot(i, 1);
                } else {
                    ++this.switchIndex;
                    if (this.switchIndex == 2) {
                        this.switchIndex = Player.localPlayer.isFlyMode() ? 3 : 0;
                    }

                    if (this.switchIndex > 3) {
                        this.switchIndex = 0;
                    }

                    FocusableItem item = (FocusableItem) w.findByName("pag" + this.switchIndex);
                    item.isFocused();
                }

                handled = true;
            } else if ("gdes".equals(action)) {
                slot = (ItemSlot) payload[0];
                // Price and description are set even for an empty slot, so the labels always
                // follow the focused cell.
                state.setValue("pric", slot.getPrice());
                state.setValue("desc", slot.getHeader());
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen()) {
                    this.selectedItem = (ItemSlot) payload[0];
                    String category;
                    if (!this.selectedItem.isEmpty()) {
                        category = slot.getString2("cate");
                        // The compare command is enabled only for the "pequp" and "equp"
                        // categories.
                        if (!"pequp".equals(category) && !"equp".equals(category)) {
                            CommandMenu.applyToWidget(w, new String[]{"sel", "los"}, new String[]{"com"});
                        } else {
                            CommandMenu.applyToWidget(w, new String[]{"com", "sel", "los"}, null);
                        }
                    } else {
                        CommandMenu.applyToWidget(w, null, new String[]{"com", "sel", "los"});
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
                // A zero or negative quantity sends nothing.
                if (quantity <= 0) {
                    handled = true;
                } else {
                    // Field order is chat panel id, tab byte, slot index, category, item id, then
                    // quantity as a short.
                    packets.newMessage((byte) 14, (byte) 4).writeInt(ActivityScreen.chatPanel.getId()).writeByte(this.switchIndex).writeShort(this.selectedItem.getShort("index")).writeString(this.selectedItem.getString2("cate")).writeInt(this.selectedItem.getItemId()).writeShort(quantity).enqueue();
                    handled = true;
                }
            } else if ("gsel".equals(action)) {
                // The input's two bounds are both the stack count, so the prefilled amount is the
                // whole stack.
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
        Widget w = MainMIDlet.getWidget("nbuy");
        if (w == null) {
            return false;
        } else {
            ValueNode state = w.getOwner();
            boolean handled = false;
            if ("cpag".equals(action)) {
                // With fewer than itemsPerPage goods everything fits on one page, so paging is a
                // no-op.
                if (this.goodsList.length < ActionHandler.itemsPerPage) {
                    handled = true;
                } else {
                    // Any page above 0 returns to 0. Page 0 advances to 1.
                    if (this.pageIndex > 0) {
                        this.pageIndex = 0;
                    } else {
                        ++this.pageIndex;
                    }

                    this.fillPage(w, "pali");
                    handled = true;
                }
            } else if ("nbak".equals(action)) {
                // The goods references are dropped and the paging state is reset, so the next
                // openBuy starts clean.
                UiLoader.handleAction(new NamedArgs("!back"));

                this.lastEntity = null;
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
                    // The price label joins "pnum" and "pnam" with no separator.
                    str = entity.getString2("pnum").concat(entity.getString2("pnam"));
                    desc = entity.getName();
                }

                // The entity is stored even when empty. Small screens then disable buy and
                // compare.
                this.lastEntity = entity;
                state.setValue("pice", str);
                state.setValue("gname", desc);
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen()) {
                    if (this.lastEntity.isEmpty()) {
                        state.setValue("desc", "");
                        CommandMenu.applyToWidget(w, null, new String[]{"com", "buy"});
                    } else {
                        EquipmentController.instance.onMessage(this.lastEntity);
                        if (!"pequp".equals(entity.getType()) && !"equp".equals(entity.getType())) {
                            CommandMenu.applyToWidget(w, new String[]{"buy"}, new String[]{"com"});
                        } else {
                            CommandMenu.applyToWidget(w, new String[]{"com", "buy"}, null);
                        }
                    }
                }

                handled = true;
            } else if ("gmes".equals(action)) {
                EquipmentController.instance.onMessage(this.lastEntity);
                handled = true;
            } else if ("comp".equals(action)) {
                // Compare acts only on a non-empty entity; otherwise the action is swallowed.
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
                    // Field order is chat panel id, argValue, entity type, entity id, then
                    // quantity as a short.
                    packets.newMessage((byte) 14, (byte) 3).writeInt(ActivityScreen.chatPanel.getId()).writeInt(this.argValue).writeString(this.lastEntity.getType()).writeInt(this.lastEntity.getId()).writeShort(quantity).enqueue();
                    handled = true;
                }
            } else if ("gbuy".equals(action)) {
                // The purchase quantity may be from 1 up to Integer.MAX_VALUE. It is written as a
                // short when sent.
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
}
