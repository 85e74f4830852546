package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

public class ActivityScreen implements ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate {

    public static Entity chatPanel;

    public static Vector queue;

    public static Widget activeMenu;

    public Widget buttonL;

    public static MessageChannel sender = MainMIDlet.gameMenu;

    public Widget buttonM;

    public Widget buttonR;

    public Widget buttonN;

    public Widget buttonO;

    public Widget buttonP;

    public Widget buttonX;

    public Widget statusPanel;

    public Widget zonePanel;

    protected Player cardState;

    public static String commPanelKey = "comm";

    private static Menu2 frame;

    public static ActivityScreen instance;

    public static Widget current;

    protected Vector entries2;

    protected int saleMode;

    protected String action;

    protected DataRecord currentItem;

    protected int pageIndex = 0;

    protected ValueNode headerPanel;

    protected ValueNode[][] classItems;

    protected DataRecord selectedItem;

    protected Hashtable cacheTable;

    public Hashtable cache = new Hashtable();

    /**
     * Handles the "go" command by its first argument, a short target name. Unknown targets and
     * other commands return false so the caller can try another handler. On large screens several
     * targets switch a tabbed panel, while small screens open the page directly.
     */
    private boolean handleGoCommand(Object command, Object[] args) {
        if (!"go".equals(command)) {
            return false;
        }
        String target = (String) args[0];
        if ("team".equals(target)) {
            sender.newMessage((byte) 16, (byte) 14).enqueue();
        } else if ("rewa".equals(target)) {
            pageIndex = 0;
            sender.newMessage((byte) 16, (byte) 46).enqueue();
        } else if ("acti".equals(target)) {
            if (MainMIDlet.isLargeScreen()) {
                switchPanel("acti");
            } else {
                openSchedule();
            }
        } else if ("frdy".equals(target)) {
            switchPanel("frdy");
        } else if ("gang".equals(target)) {
            if (MainMIDlet.isLargeScreen()) {
                switchPanel("gang");
            } else {
                resetGang();
            }
        } else if ("pslt".equals(target)) {
            if (MainMIDlet.isLargeScreen()) {
                switchPanel("pslt");
            } else {
                openRanking();
            }
        } else if ("gglt".equals(target)) {
            action = "fgrade";
            MainFrameController.instance.resetState();
            ((FocusableItem) ((Menu2) MainMIDlet.openAndShowWidget("gglt", (ValueNode) null)).findByName(action)).isFocused();
        } else if ("petlt".equals(target)) {
            action = "pet";
            MainMIDlet.openAndShowWidget("petlt", (ValueNode) null);
            selectPage(action, MainFrameController.instance.pageOffset());
        } else if ("payrd".equals(target)) {
            ((TextFieldWidget) ((Menu2) MainMIDlet.openAndShowWidget("payrd", (ValueNode) null)).findByName("title")).setLabel((String) args[1]);
            sender.newMessage((byte) 20, (byte) 4).enqueue();
        } else if ("wmap".equals(target)) {
            new Thread(new ScreenRefreshTask(this)).start();
        } else if ("stal".equals(target)) {
            // Opening a stall requires the map flag. On a large screen, a second "stal" while the
            // stall panel is open closes it and clears the equip cache, pet snapshot and
            // selection.
            if (RiskScene.instance.hasFlagEight()) {
                Widget stallPanel = MainMIDlet.getWidget("stal");
                if (MainMIDlet.isLargeScreen() && stallPanel != null) {
                    stallPanel.detach();
                    Player.localPlayer.clearEquipCache();
                    Player.localPlayer.clearPetSnapshot();
                    selectedItem = null;
                    saleMode = 0;
                    return true;
                }

                // Outside combat the stall is opened locally with 25 empty goods slots. In combat
                // the player's own id is stored under "lookid" and sent to the server instead.
                if (!Player.localPlayer.isInCombat()) {
                    Widget stallFrame = MainMIDlet.openFrame("stal", Player.localPlayer);
                    ((TextLabel) stallFrame.findByName("twna")).setLabel(new StringBuffer().append(Player.localPlayer.getName()).append("sạp hàng").toString());
                    ItemList goodsList = (ItemList) stallFrame.findByName("wplist");
                    goodsList.invalidateAncestors();

                    for (int slot = 0; slot < 25; ++slot) {
                        goodsList.addItem(new ItemSlot());
                    }

                    if (MainMIDlet.isLargeScreen()) {
                        PetController.instance.showPage(stallFrame, 1);
                        ItemList petList = (ItemList) stallFrame.findByName("myptst");
                        petList.invalidateAncestors();
                        int petCount = Player.localPlayer.getPetSnapshot().size();

                        for (int index = 0; index < petCount; ++index) {
                            GhostCharacter pet = (GhostCharacter) Player.localPlayer.getPetSnapshot().getEntry(index);
                            pet.setString("left", pet.getName());
                            petList.addItem(pet);
                        }
                    }
                } else {
                    Player.localPlayer.setInt2("lookid", Player.localPlayer.getId());
                    sender.newMessage((byte) 16, (byte) 39).writeInt(Player.localPlayer.getInt2("lookid")).enqueue();
                }
            } else {
                MainMIDlet.showInfoNoIcon("Bản đồ này không cho phép bày bán");
            }
        } else if ("npcl".equals(target)) {
            PopupBox popup = MainMIDlet.setWidgetText("risk", "npcl");
            Vector entities = RiskScene.instance.getBoard().getEntities();
            ItemList npcList = (ItemList) popup.findByName("rllt");
            npcList.invalidateAncestors();
            int entityCount = entities.size();

            for (int index = 0; index < entityCount; ++index) {
                Renderable script = ((MapCharacter) entities.elementAt(index)).getScript();
                // Only NPC scripts that allow idling are listed. Players and ghost characters are
                // skipped, as are map characters without a script.
                if (script != null && !(script instanceof Player) && !(script instanceof GhostCharacter)) {
                    Entity npc = (Entity) script;
                    if (npc.isIdleAllowed()) {
                        String name = npc.getName();
                        String position = new StringBuffer().append(npc.getCharacter().getTileX()).append(",").append(npc.getCharacter().getTileY()).toString();
                        ValueNode row = new ValueNode();
                        row.setValue("left", name);
                        row.setValue("right", position);
                        row.setInt("x", npc.getCharacter().getTileX());
                        row.setInt("y", npc.getCharacter().getTileY());
                        row.setInt("mapid", RiskScene.instance.getMapId());
                        npcList.addItem(row);
                    }
                }
            }

            MainMIDlet.showPopup(popup);
        } else if ("uspop".equals(target)) {
            PopupBox popup = MainMIDlet.setWidgetText("risk", "uspop");
            // item id -> {item, name, summed count as text}
            Cache totals = new Cache();

            for (int packIndex = 0; packIndex < 4; ++packIndex) {
                // Packs 0 and 1 are always counted, pack 2 never, and pack 3 only while sitting.
                if (packIndex != 2 && (packIndex != 3 || Player.localPlayer.isSitting())) {
                    for (ListNode node = ((ItemPack) Player.localPlayer.getEquip(packIndex).resolve((DataRecord) null)).arrangeSlots(11).getItems(); node != null; node = node.getNext()) {
                        ItemSlot slot = (ItemSlot) node;
                        if (!slot.isEmpty()) {
                            int itemId = slot.getItemId();
                            String itemName = slot.getName2();
                            short count = slot.getShort("num");
                            Integer key = new Integer(itemId);
                            // Counts for the same item id across slots and packs are summed. The
                            // total is kept as text, so it is parsed back before each addition.
                            // For example, stacks of 5 and 7 give "12".
                            if (totals.containsKey(key)) {
                                Object[] entry = (Object[]) totals.get(key);
                                entry[2] = new StringBuffer().append(Integer.parseInt((String) entry[2]) + count).toString();
                                totals.put(key, entry);
                            } else {
                                totals.put(key, new Object[]{slot.getItem(), itemName, new StringBuffer().append(count).toString()});
                            }
                        }
                    }
                }
            }

            ItemList itemList = (ItemList) popup.findByName("ptlt");
            itemList.invalidateAncestors();
            ValueNode hint = new ValueNode();
            hint.setValue("more", "1 phím khôi phục");
            // The hint row is always the first row, ahead of the item totals.
            itemList.addItem(hint);

            for (int index = 0; index < totals.size(); ++index) {
                Object[] entry = (Object[]) totals.getEntry(index);
                DataRecord record = new DataRecord();
                record.setChild("item", (GameItem) entry[0]);
                record.setValue("left", entry[1]);
                record.setValue("right", entry[2]);
                itemList.addItem(record);
            }

            MainMIDlet.showPopup(popup);
        } else if ("gam".equals(target)) {
            String[] panelNames = new String[]{"acti", "magm", "frdy", "gang", "tdlb", "pslt"};
            String[] iconNames = new String[]{"ui_ri_hd", "ui_ri_lx", "ui_ri_jy", "ui_ri_bp", "ui_ri_st", "ui_ri_ph"};
            GameScreen screen = MainMIDlet.openScreenAndShow("gam", new ValueNode());
            int count = panelNames.length;

            for (int index = 0; index < count; ++index) {
                // Each tab widget is named "l" followed by its panel name, for example "lacti".
                // The two arrays must stay aligned index by index.
                FocusableItem tab = (FocusableItem) screen.findByName(new StringBuffer("l").append(panelNames[index]).toString());
                tab.setEnabled(false);
                ((SpriteBox) tab.findByName("icon")).setImageName(new StringBuffer().append(iconNames[index]).append(".cpng").toString());
            }

            switchPanel("frdy");
        } else if ("bgxl".equals(target)) {
            Widget settings;
            if (MainMIDlet.isLargeScreen()) {
                settings = MainMIDlet.openScreenAndShow("bgxl", (ValueNode) null);
            } else {
                settings = MainMIDlet.createPopupShown("bgxl", (ValueNode) null);
            }

            ((ActionWidget) settings.findByName("rolehp")).setSelected(true);
            ((ActionWidget) settings.findByName("rolemp")).setSelected(true);
            ((ActionWidget) settings.findByName("pethp")).setSelected(true);
            ((ActionWidget) settings.findByName("petmp")).setSelected(true);
            ((ActionWidget) settings.findByName("petzc")).setSelected(true);
            ((ActionWidget) settings.findByName("zdxg")).setSelected(true);
            ((ActionWidget) settings.findByName("zdbz")).setSelected(true);
        } else if ("hydf".equals(target)) {
            headerPanel = null;
            MainMIDlet.openAndShowWidget("hydf", new ValueNode());
            sender.newMessage((byte) 16, (byte) 48).enqueue();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Build commands apply only while the "bpjs" panel is open; otherwise nothing is handled. An
     * empty "updateflag" means no construction is in progress.
     */
    private static boolean handleBuildCommand(Object command, Object[] args) {
        Widget buildPanel = MainMIDlet.getWidget("bpjs");
        if (buildPanel == null) {
            return false;
        } else {
            ValueNode data = buildPanel.getOwner();
            if ("chagbuild".equals(command)) {
                // The building cannot be changed while construction is underway.
                if (!"".equals(data.getString("updateflag"))) {
                    MainMIDlet.showInfoNoIcon("Công trình đang xây dựng, không thể đổi");
                } else {
                    PopupBox popup = MainMIDlet.createPopup("ptst", data);
                    ((TextFieldWidget) popup.findByName("title")).setLabel("Chọn công trình");
                    ((TextWidget) popup.findByName("ltme")).setText("Tên công trình");
                    ((TextWidget) popup.findByName("rtme")).setText("Cấp độ công trình");
                    ItemList buildList = (ItemList) popup.findByName("ptlt");

                    for (ListNode node = ((ChainHead) data.getValue("list_buf")).getNext(); node != null; node = node.getNext()) {
                        DataRecord building = (DataRecord) node;
                        building.setString("left", GlobalText.getGlobalTextOrNone(building.getString2("tag")));
                        building.setInt2("right", building.getShort("grade"));
                        buildList.addItem(building);
                    }

                    MainMIDlet.showPopup(popup);
                }

                return true;
            } else if ("upgrade".equals(command)) {
                // The flag byte is 1 while a construction is in progress and 0 otherwise.
                sender.newMessage((byte) 12, (byte) 29).writeString(data.getString("curTag")).writeByte(!"".equals(data.getString("updateflag")) ? 1 : 0).enqueue();
                return true;
            } else if ("stobj".equals(command)) {
                DataRecord building = (DataRecord) args[0];
                data.setValue("curTag", building.getString2("tag"));
                data.setValue("name", GlobalText.getGlobalTextOrNone(building.getString2("tag")));
                data.setInt("xhzj", building.getInt2("xhzj"));
                data.setInt("xhwz", building.getInt2("xhwz"));
                MainMIDlet.refreshCurrentWidget();
                if (MainMIDlet.isLargeScreen()) {
                    ((TextFieldWidget) buildPanel.findByName("name").findByName("text")).setLabel(data.getString("name"));
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Walks the visible widgets of the list and returns the one at the given position, counting
     * from 0. It returns null when there are fewer visible widgets than index + 1.
     */
    public final Widget getPanelAt(ItemList list, int index) {
        Widget panel = findVisibleWidget(list, (Widget) null);
        Widget next = panel;

        do {
            panel = next;
            if (next == null) {
                break;
            }

            if (--index < 0) {
                break;
            }

            panel = findVisibleWidget(list, next);
            next = panel;
        } while (panel != null);

        return panel;
    }

    public final void sendRequest(int first, String text, int second) {
        sender.newMessage((byte) 16, (byte) 50).writeInt(first).writeString(text).writeInt(second).enqueue();
        // Sending the request clears the current item.
        currentItem = null;
    }

    /**
     * Closes every other open tab panel and opens the requested one only if it is not already
     * open. An already open target is left as is.
     */
    public final void switchPanel(String name) {
        String[] panelNames = new String[]{"acti", "magm", "frdy", "gang", "tdlb", "pslt"};
        int index = panelNames.length;

        while (--index >= 0) {
            Widget panel = MainMIDlet.getWidget(panelNames[index]);
            if (panel != null) {
                // close every open panel except the requested one
                if (!panelNames[index].equals(name)) {
                    panel.detach();
                }
                continue;
            }

            if (panelNames[index].equals(name)) {
                if ("acti".equals(name)) {
                    openSchedule();
                } else if ("magm".equals(name)) {
                    GameController.openMagicMenu();
                } else if ("frdy".equals(name)) {
                    openTab(commPanelKey);
                } else if ("gang".equals(name)) {
                    resetGang();
                } else if ("tdlb".equals(name)) {
                    ActionHandler.showTaskList();
                } else if ("pslt".equals(name)) {
                    openRanking();
                }
            }
        }
    }

    @Override
    public final boolean process(int event) {
        // Event 4369 is consumed here. Event 4368 steps the cursor frame down, stopping once it
        // reaches -1, then shows the announcement, and is still reported as not handled.
        if (event == 4369) {
            RiskScene.instance.getBoard().refreshScroll();
            return true;
        } else {
            if (event == 4368) {
                if (RiskScene.cursorFrame >= 0) {
                    --RiskScene.cursorFrame;
                }

                showAnnouncement();
            }

            return false;
        }
    }

    @Override
    public final boolean onOutgoing(Packet packet) {
        if (handlePacket(packet)) {
            return true;
        } else if (handlePacket3(packet)) {
            return true;
        }

        boolean handled = true;
        switch (packet.getRoute()) {
            case 4116: {
                Widget panel = MainMIDlet.getWidget("acti");
                if (panel == null) {
                    // If the "acti" panel is closed, the body is left unread and classItems keeps
                    // its old contents.
                    break;
                }

                ItemList list = (ItemList) panel.findByName("list");
                list.invalidateAncestors();
                // The reply carries exactly seven groups read in sequence. Each group is a short
                // count followed by that many records of one int and four strings, so the reads
                // must keep this order or every later field shifts.
                classItems = new ValueNode[7][];

                // seven groups; only the first one is shown right away
                for (int group = 0; group < 7; ++group) {
                    short count = packet.readShort();
                    classItems[group] = new ValueNode[count];

                    for (int index = 0; index < count; ++index) {
                        int cid = packet.readInt();
                        String left = packet.readString();
                        String left1 = packet.readString();
                        String right = packet.readString();
                        String right1 = packet.readString();
                        ValueNode entry = new ValueNode();
                        entry.setInt("cid", cid);
                        entry.setValue("left", left);
                        entry.setValue("left1", left1);
                        entry.setValue("right", right);
                        entry.setValue("right1", right1);
                        // Only group 0 goes into the visible list now. All groups are kept in
                        // classItems so another group can be shown later without a new request.
                        if (group == 0) {
                            list.addItem(entry);
                        }

                        classItems[group][index] = entry;
                    }
                }

                if (MainMIDlet.isLargeScreen()) {
                    ((ActionWidget) panel.findByName("z1")).activate();
                }
                break;
            }
            case 4117: {
                DataRecord record = new DataRecord();
                record.load(packet.body.code, "acti");
                // Each parsed activity record is cached by its id before the dialog is shown. A
                // later record with the same id replaces the earlier one.
                cacheTable.put(new Integer(record.getId()), record);
                showInfoDialog(describeActivity(record));
                break;
            }
            case 4142: {
                int[] dimensions = new int[2];
                // The reward table is count rows by 4 columns: id as text, tag, left label, right
                // label. For example, a count of 3 gives a 3 by 4 String array filled row by row
                // from the packet.
                short count = (short) (dimensions[0] = packet.readShort());
                dimensions[1] = 4;
                String[][] rewards = (String[][]) Array.newInstance(String.class, dimensions);

                for (int index = 0; index < count; ++index) {
                    rewards[index][0] = new StringBuffer().append(packet.readInt()).toString();
                    rewards[index][1] = packet.readString();
                    rewards[index][2] = packet.readString();
                    rewards[index][3] = packet.readString();
                }

                Widget panel = MainMIDlet.getWidget("rewa");
                // The reward packet opens its own panel when none is shown. Large screens get a
                // popup and others get a full frame, matching the other screen-size splits here.
                if (panel == null) {
                    if (MainMIDlet.isLargeScreen()) {
                        panel = MainMIDlet.createPopupShown("rewa", new ValueNode());
                    } else {
                        panel = MainMIDlet.openFrame("rewa", new ValueNode());
                    }
                }

                ItemList rewardList = (ItemList) panel.findByName("rewali");
                rewardList.invalidateAncestors();

                for (int index = 0; index < rewards.length; ++index) {
                    ValueNode row = new ValueNode();
                    row.setValue("left", rewards[index][2]);
                    row.setValue("right", rewards[index][3]);
                    row.setValue("id", rewards[index][0]);
                    row.setValue("tag", rewards[index][1]);
                    rewardList.addItem(row);
                }
                break;
            }
            // Route 4143 resets to the first page and sends the same request as the "rewa" go
            // target, so the reward list is fetched again from page 0.
            case 4143:
                pageIndex = 0;
                sender.newMessage((byte) 16, (byte) 46).enqueue();
                break;
            default:
                handled = false;
                break;
        }

        // The route switch sets handled to false only in its default case, so the remaining
        // handlers are tried in this fixed order for unmatched routes, and the first that returns
        // true stops the chain. A matched route returns true even when its panel was not open.
        return handled || handleFriendPacket(packet) || handlePacket2(packet) || handlePacket5(packet)
                || handlePacket4(packet) || handleEventPacketTrade(packet);
    }
}
