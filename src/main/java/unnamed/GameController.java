/*
 * Keeps one shared controller that reads server packets by route into the local player, the four
 * item stores, the message table and the open frames, and turns UI command names into outgoing
 * messages sent through packetSender. onOutgoing switches on the packet's route, and each case
 * reads the body in the fixed order the sender wrote it. accepts asks a chain of per-frame
 * handlers in turn, and each one acts only while its frame widget is open according to
 * MainMIDlet.getWidget. Many pairs only work together: a command sends a request, and a later
 * route fills in or changes the same frame or the same fields, such as chosenItem, selectedItem,
 * flySlot, currentRole and the role text fields. Route 508 must be handled first, since it
 * rebuilds the local player, the item maps and the message table that the rest of the class reads.
 */
package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class GameController implements ProductLabels, MessageListener2, SceneNames, ArgsPredicate {

    /**
     * Items of category "prop", keyed by Integer id. Route 508 replaces it with a new table, and
     * findItem, storeItem, fillFromStore and parseItemList all read it.
     */
    public Hashtable propMap;
    /**
     * Wall-clock milliseconds recorded at the end of route 508. The "oltm" pane uses it to show
     * the login time and the elapsed online time.
     */
    public long loginTime;
    /**
     * Message texts keyed by Integer id. getMessages creates it lazily, and route 508 replaces it,
     * so messages from an earlier session are dropped at login.
     */
    private Hashtable messageById;
    /**
     * Channel that every outgoing message in this class is built on. It is taken from
     * MainMIDlet.gameMenu when the class is loaded.
     */
    public static MessageChannel packetSender = MainMIDlet.gameMenu;
    /**
     * Shared controller returned by getInstance. Route 508 calls reset on it before it loads a new
     * role.
     */
    public static GameController instance;
    /**
     * Items of both "pequp" and "equp" categories share this one table, so one id can't hold a
     * different item under each of those two names.
     */
    Hashtable equipMap;
    Hashtable formulaMap;
    Hashtable fbMap;
    /**
     * Slot row most recently picked by "cmen" or "rmen" in the flyg frame. Route 520 and a sent
     * "ftxt" clear it, and routes 521 and 522 rewrite it when its "rid" matches the slot they
     * carry.
     */
    protected ValueNode flySlot;
    /**
     * Role that is selected or being created in the rllt frame. saveRoleFields writes into it,
     * "dlrl" and "slrl" read its id, and route 508 and "cjjs" set it to null.
     */
    protected Player currentRole;
    /**
     * Left labels for the eight display settings. Their index is the same 0 to 7 key used by the
     * switch in the "syse" pane and by the "bases" and "baop" commands, so the order must not
     * change.
     */
    protected String[] displayLabels = {
        "Hiển thị avatar ",
        "Hiển thị lược đồ ",
        "Hiển thị hình tượng ",
        "Hiển thị tên ",
        "Mời đội",
        "Mời bang ",
        "Số người cùng hiển thị ",
        "Trang bị bị kiểm tra "
    };
    /**
     * Pairs of a label and a channel tag. The tags are the same strings that sendChatChannels
     * writes, that route 497 searches for and that "syop" matches. The row order must match the
     * six-entry filter_list built in the "syse" pane.
     */
    protected String[][] channelLabels = {
        {"Kênh thế giới ", "world"},
        {"Kênh bản đồ ", "map"},
        {"Kênh bang ", "factn"},
        {"Kênh đội ", "group"},
        {"Kênh mật ", "prvte"},
        {"Kênh hệ thống ", "systm"}
    };

    /**
     * Record in the usch list that currently carries state 1. Route 528 sets it, and route 529
     * moves it to chosenItem when a different title is switched on.
     */
    protected DataRecord selectedItem = null;

    /**
     * Record last picked in the usch or ckxg frame by "des", "menu" or "selt". The title commands
     * and routes 529 and 531 act on it, and route 530 clears it when the list is refilled.
     */
    protected DataRecord chosenItem = null;

    /**
     * Codes for the role being created. The rllt commands change them, "chang" resets them to
     * defaults for an empty slot, and "cjjs" sends them to the server.
     */
    protected String sexCode = "";
    protected String jobCode = "";
    protected String headCode = "";
    protected String colorCode = "";
    /**
     * Name, city and description last received on route 540. "wdzpc" compares the edited values
     * against them to decide whether anything needs sending.
     */
    protected String roleName = "";
    protected String roleCity = "";
    protected String roleDesc = "";
    /**
     * Description typed through the "write" and "puts" pair. "wdzpc" falls back to it when the
     * frame has no "sdes" widget.
     */
    protected String draftDesc = "";

    /**
     * Sends a message with codes 2 and 29, carrying a role id and a slot byte. Routes 539 and 540
     * pass slot 0, and the "check" commands pass slot 1.
     */
    private static void sendEquipSlot(int id, byte slot) {
        packetSender.newMessage((byte) 2, (byte) 29)
                .writeInt(id)
                .writeByte(slot)
                .enqueue();
    }

    /**
     * Shows "rupd" and "rupd1" only when exp has reached maxExp, and "radd" and "radd1" only when
     * "qiane" is above zero. The second pair is updated only while areEquipsReady holds. A null
     * root does nothing, so callers can pass a getWidget result straight in.
     */
    private static void refreshButtons(Widget root) {
        if (root == null) return;

        Widget upd = root.findByName("rupd");
        if (upd != null) {
            upd.setVisibleRaw(Player.localPlayer.getExp() >= Player.localPlayer.getMaxExp());
        }

        Widget add = root.findByName("radd");
        if (add != null) {
            add.setVisibleRaw(Player.localPlayer.getShort("qiane") > 0);
        }

        if (Player.localPlayer.areEquipsReady()) {
            Widget upd1 = root.findByName("rupd1");
            if (upd1 != null) {
                upd1.setVisibleRaw(Player.localPlayer.getExp() >= Player.localPlayer.getMaxExp());
            }

            Widget add1 = root.findByName("radd1");
            if (add1 != null) {
                add1.setVisibleRaw(Player.localPlayer.getShort("qiane") > 0);
            }
        }
    }

    private static void adjustPoints(Widget root, String key, boolean increase) {
        // This value is the stored stat, and it works as the floor for decreasing, not as a
        // ceiling. Only the widget labels change here; nothing is sent until "rlconfpt".
        int max = Player.localPlayer.getInt2(key);
        int avail = Player.localPlayer.getInt2("qiane");

        Widget pointWidget = root.findByName("qiane");
        if (pointWidget instanceof ActionWidget) {
            ActionWidget pointField = (ActionWidget) pointWidget;
            // Both labels must hold decimal integers, or Integer.parseInt throws
            // NumberFormatException.
            int pointValue = Integer.parseInt(pointField.getLabel());
            Widget statWidget = root.findByName(key);
            if (statWidget instanceof ActionWidget) {
                ActionWidget statField = (ActionWidget) statWidget;
                int statValue = Integer.parseInt(statField.getLabel());

                // Example: with a stored strth of 10 and labels qiane 3 and strth 10, an increase
                // gives 2 and 11. A decrease then gives back 3 and 10, and a further decrease does
                // nothing because 10 is not above the stored 10.
                if (increase && pointValue > 0) {
                    pointValue--;
                    statValue++;
                } else if (!increase && statValue > max) {
                    pointValue++;
                    statValue--;
                }

                pointField.setLabel("" + pointValue);
                statField.setLabel("" + statValue);
            }
        }
    }

    /**
     * Writes the byte count as an int and then the bytes, under codes 2 and 27. The data array
     * must not be null.
     */
    public static void sendRawData(byte[] data) {
        packetSender.newMessage((byte) 2, (byte) 27)
                .writeInt(data.length)
                .writeBytes(data)
                .enqueue();
    }

    // Spreads the unassigned points ("qiane") over the five stats in a job-dependent rotation.
    protected static int[] computeAutoPoints(Player player) {
        // Points still to hand out. The loop stops once this reaches zero or below.
        int NX = player.getInt2("qiane");
        String CBZY = player.getString2("job");
        int QFND = 0;
        int MFND = 0;
        int GYND = 0;
        int GYAC = 0;
        int SDND = 0;
        int pos = 0;

        // With no points to spread the method returns null, and "rlautopt" then leaves every label
        // as it is.
        if (NX <= 0) return null;

        // Length of the rotation: four steps, or three for "sn", which has no case 3 of its own.
        int FSOC = 4;
        if ("sn".equals(CBZY)) FSOC = 3;

        while (NX > 0) {
            int num = 0;
            // Example for "ty" with 7 points: step 0 adds 2 to QFND (5 left), then GYND +1 (4
            // left), SDND +1 (3 left), MFND +1 (2 left), and step 4 wraps to case 0 and adds 2 to
            // QFND. The result is {4,1,1,0,1}.
            switch (pos % FSOC) {
                case 0:
                    // Case 0 takes two points when at least two remain, otherwise the last one.
                    if (NX >= 2)
                        num = 2;
                    else
                        num = 1;

                    // For a job outside these four, case 0 still uses up points but credits none,
                    // and cases 1 to 3 use none. The loop still ends, and all five totals stay
                    // zero.
                    if ("ty".equals(CBZY) || "sn".equals(CBZY) || "wj".equals(CBZY))
                        QFND = QFND + num;
                    else if ("ym".equals(CBZY))
                        MFND = MFND + num;
                    break;

                // Example for "sn" with 6 points: QFND +2 (4 left), GYND +2 (2 left), GYAC +1 (1
                // left), then case 0 again takes the last point. The result is {3,0,2,1,0}.
                case 1:
                    if ("ty".equals(CBZY)) {
                        num = 1;
                        GYND = GYND + 1;
                    } else if ("sn".equals(CBZY)) {
                        if (NX >= 2)
                            num = 2;
                        else
                            num = 1;
                        GYND = GYND + num;
                    } else if ("wj".equals(CBZY)) {
                        num = 1;
                        GYAC = GYAC + 1;
                    } else if ("ym".equals(CBZY)) {
                        num = 1;
                        SDND = SDND + 1;
                    }
                    break;
                case 2:
                    if ("ty".equals(CBZY)) {
                        num = 1;
                        SDND = SDND + 1;
                    } else if ("sn".equals(CBZY) || "ym".equals(CBZY)) {
                        num = 1;
                        GYAC = GYAC + 1;
                    } else if ("wj".equals(CBZY)) {
                        num = 1;
                        GYND = GYND + 1;
                    }
                    break;

                case 3:
                    if ("ty".equals(CBZY)) {
                        num = 1;
                        MFND = MFND + 1;
                    } else if ("wj".equals(CBZY)) {
                        num = 1;
                        SDND = SDND + 1;
                    } else if ("ym".equals(CBZY)) {
                        num = 1;
                        GYND = GYND + 1;
                    }
                    break;

                default:
                    break;
            }
            // num is zero when no case matched the job, so in that step only pos moves on.
            NX = NX - num;
            pos++;
        }
        // The order is QFND, MFND, GYND, GYAC, SDND. "rlautopt" adds them to sprit, strth, endur,
        // habit and agil in that order.
        return new int[]{QFND, MFND, GYND, GYAC, SDND};
    }

    /**
     * Gives the first string for state 0 and the second for any other value. closeOpenLabel uses
     * the same two strings in reverse, so one state shows the opposite word there.
     */
    private static String toggleLabel(int state) {
        return state == 0 ? "Mở " : "Đóng ";
    }

    /**
     * Creates the controller on the first call and returns that same object afterwards.
     */
    public static GameController getInstance() {
        if (instance == null) {
            instance = new GameController();
        }
        return instance;
    }

    private static String closeOpenLabel(int state) {
        return state == 0 ? "Đóng " : "Mở ";
    }

    /**
     * Modes 0, 1 and 2 each have their own label, and any other value falls back to the mode-0
     * label.
     */
    private static String viewModeLabel(int mode) {
        switch (mode) {
            case 0:
                return "Hiển thị toàn bộ ";
            case 1:
                return "Hiển thị xung quanh ";
            case 2:
                return "Đoán toàn bộ ";
            default:
                return "Hiển thị toàn bộ ";
        }
    }

    public static void openMagicMenu() {
        MainMIDlet.openFrame("magm", null);
    }

    /**
     * Next value in the setting's cycle: 5 gives 10, 20 gives 5, and any other value gives 20. So
     * repeated calls go 10, 20, 5, 10, and 30 goes to 20.
     */
    private static int pageSizeFor(int size) {
        int result = 20;
        switch (size) {
            case 5:
                result = 10;
                break;
            case 20:
                result = 5;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * The three counters are written as bytes in the order A, B, C. This is the same order in
     * which route 501 reads them back.
     */
    protected static void sendPrefs() {
        packetSender.newMessage((byte) 2, (byte) 21)
                .writeByte(RiskScene.tickCounterA)
                .writeByte(RiskScene.tickCounterB)
                .writeByte(RiskScene.tickCounterC)
                .setValid(false)
                .enqueue();
    }

    protected static void sendChatChannels() {
        StringBuffer buffer = new StringBuffer();
        // A channel's tag is written only when its flag is 0; otherwise the field is left empty,
        // but the "|" separators remain. Example: worldOpen 0 with every other flag 1 gives
        // "world|||||".
        buffer.append(ChatManager.worldOpen != 0 ? "" : "world").append("|")
                .append(ChatManager.mapOpen != 0 ? "" : "map").append("|")
                .append(ChatManager.factionOpen != 0 ? "" : "factn").append("|")
                .append(ChatManager.groupOpen != 0 ? "" : "group").append("|")
                .append(ChatManager.privateOpen != 0 ? "" : "prvte").append("|")
                .append(ChatManager.systemOpen != 0 ? "" : "systm");
        // Route 497 reverses this: any tag missing from the string sets that flag to 1, so a value
        // sent and read back gives the same six flags.
        packetSender.newMessage((byte) 2, (byte) 25)
                .writeString("chat")
                .writeString(buffer.toString())
                .setValid(false)
                .enqueue();
    }

    /**
     * Sends codes 2 and 28 with an id. openMenuPanel and "showminep" use it once their popup is
     * shown, and route 540 then fills that popup.
     */
    private static void sendIdCommand(int id) {
        packetSender.newMessage((byte) 2, (byte) 28)
                .writeInt(id)
                .enqueue();
    }

    /**
     * Creates and shows the "imenu" popup with a new empty model each time.
     */
    public static PopupBox getItemMenu() {
        return MainMIDlet.createPopupShown("imenu", new ValueNode());
    }

    /**
     * Gives null for an unknown category or an id not in the store. category must not be null, and
     * the stores exist only after route 508.
     */
    public final GameItem findItem(String category, int id) {
        Integer key = new Integer(id);
        GameItem found = null;
        if (category.equals("prop")) {
            found = (GameItem) propMap.get(key);
        } else if (category.equals("pequp") || category.equals("equp")) {
            found = (GameItem) equipMap.get(key);
        } else if (category.equals("fmla")) {
            found = (GameItem) formulaMap.get(key);
        } else if (category.equals("fb")) {
            found = (GameItem) fbMap.get(key);
        }
        return found;
    }

    /**
     * Reads a count of entries, and -1 means no entries at all and no padding. For each entry it
     * reads a type short, a category tag, an item id and an extra short, in that order.
     */
    public final ItemPack parseItemList(Packet packet, short slot) {
        short count = packet.readShort();
        ItemPack pack = new ItemPack(slot, count);

        if (count != -1) {
            for (int index = 0; index < count; index++) {
                short itemType = packet.readShort();
                String itemTag = packet.readString();
                int itemId = packet.readInt();
                short itemExtra = packet.readShort();

                // The tag picks the store that gives the shared item object. An unknown tag gets a
                // new blank GameItem, while a known tag with an unstored id gives null.
                GameItem item = itemTag.equals("pequp") || itemTag.equals("equp") ? (GameItem) equipMap.get(new Integer(itemId)) :
                        itemTag.equals("prop") ? (GameItem) propMap.get(new Integer(itemId)) :
                                itemTag.equals("fmla") ? (GameItem) formulaMap.get(new Integer(itemId)) :
                                        itemTag.equals("fb") ? (GameItem) fbMap.get(new Integer(itemId)) :
                                                new GameItem();

                pack.addHandler("itmzs", (ValueNode) new ItemSlot(itemType, itemTag, item, itemExtra));
            }

            // Short lists are padded with blank slots up to 25, each blank slot having its index
            // and an empty "cate". Example: a count of 3 gives 3 real slots plus blank slots 3 to
            // 24. A count of 25 or more gets no padding.
            if (count < 25) {
                for (int index = count; index < 25; index++) {
                    DataRecord empty = new ItemSlot();
                    empty.setInt2("index", index);
                    empty.setString("cate", "");
                    pack.addHandler("itmzs", (ValueNode) empty);
                }
            }
        }
        return pack;
    }

    /**
     * Shows the "ckzp" popup before sending the request, so that the reply on routes 540 and 541
     * finds that frame open.
     */
    public final void openMenuPanel(int id) {
        MainMIDlet.createPopupShown("ckzp", new ValueNode());
        sendIdCommand(id);
    }

    /**
     * Goes through getMessages, so the table is created if needed. A repeated id replaces the
     * earlier text.
     */
    public final void putMessage(int id, String text) {
        getMessages().put(new Integer(id), text);
    }

    /**
     * Selects the sex and job toggles whose widget names equal the codes. On small screens it sets
     * head and colour image names built from the codes; otherwise it selects toggle "h" plus the
     * head code and the toggle named after the colour code. root must contain widgets with those
     * names.
     */
    protected void applyAvatar(Widget root, String sex, String job, String head, String color) {
        ToggleGroup sexGroup = (ToggleGroup) root.findByName("sex");
        sexGroup.select((Toggle) root.findByName(sex), true);

        ToggleGroup jobGroup = (ToggleGroup) root.findByName("job");
        jobGroup.select((Toggle) root.findByName(job), true);

        MainMIDlet.getInstance();
        if (MainMIDlet.isSmallScreen()) {
            ((SpriteBox) root.findByName("headI")).setImageName("rlt_" + sex + "_" + head + ".cpng");
            ((SpriteBox) root.findByName("colorI")).setImageName("ui_loin_" + color + ".cpng");
        } else {
            ToggleGroup headGroup = (ToggleGroup) root.findByName("head");
            headGroup.select((Toggle) root.findByName("h" + head), true);

            ToggleGroup colorGroup = (ToggleGroup) root.findByName("color");
            colorGroup.select((Toggle) root.findByName(color), true);
        }
    }

    public final void removeMessagesOf(String text) {
        Vector keys = new Vector();

        // Matching keys are gathered first and removed only after the enumeration is finished, so
        // the table isn't changed while it is being walked. Every entry with an equal text is
        // removed; text must not be null.
        Enumeration enumeration = getMessages().keys();
        while (enumeration.hasMoreElements()) {
            Integer key = (Integer) enumeration.nextElement();
            if (text.equals((String) getMessages().get(key))) {
                keys.addElement(key);
            }
        }

        for (int index = 0; index < keys.size(); ++index) {
            Integer key = (Integer) keys.elementAt(index);
            getMessages().remove(key);
        }
    }

    /**
     * Puts an item whose fields were just updated into the store of its category, so that later
     * lookups by id see the new values. When the store holds another object under that id, the
     * new values are copied into it and its holders are refreshed.
     */
    public final void loadItemInto(String category, GameItem item) {
        GameItem stored = findItem(category, item.getId());
        // With nothing stored under this id, the given object itself becomes the stored one.
        if (stored == null) {
            storeItem(category, item);
        } else if (stored != item) {
            // The values go into the object already held, so holders of that object see the update
            // after notifyChange.
            item.copyTo(stored);
            stored.notifyChange();
        }
    }

    /**
     * Adds the item only if its category store has no entry for that id yet, so the first object
     * stored under an id stays. An unknown category does nothing.
     */
    public final void storeItem(String category, GameItem item) {
        Integer key = new Integer(item.getId());

        if (category.equals("prop")) {
            if (!propMap.containsKey(key)) {
                propMap.put(key, item);
                return;
            }
        } else if (category.equals("pequp") || category.equals("equp")) {
            if (!equipMap.containsKey(key)) {
                equipMap.put(key, item);
                return;
            }
        } else if (category.equals("fmla")) {
            if (!formulaMap.containsKey(key)) {
                formulaMap.put(key, item);
                return;
            }
        } else if (category.equals("fb") && !fbMap.containsKey(key)) {
            fbMap.put(key, item);
        }
    }

    protected final void saveRoleFields(String sex, String job, String head, String clothes, String name) {
        // A null name is stored as an empty string, while the four codes are stored as given.
        // currentRole must already be set, which "chang" does.
        currentRole.setString("name", name == null ? "" : name);
        currentRole.setString("sex", sex);
        currentRole.setString("job", job);
        currentRole.setString("head", head);
        currentRole.setString("clot", clothes);
        // The character is rebuilt from the new fields, and then watchers of "anmt" are notified
        // so the preview redraws.
        currentRole.initCharacter();
        currentRole.notifyChanged("anmt");
    }

    /**
     * Handles one packet according to its route and returns true when the route is one of the
     * cases here; any other route returns false. Each case must read the fields in exactly the
     * order they were written, or later reads in the same body go wrong.
     */
    @Override
    public boolean onOutgoing(Packet packet) {
        switch (packet.getRoute()) {
            // The skill list is emptied in both paths. Command 0 means no fabao, so the record is
            // cleared and gets the default icon for the "fb" position.
            case 495: {
                byte commandCode = packet.readByte();
                GameItem fabaoRecord = Player.getFabaoItem();
                Player.localPlayer.skillList.clear();
                if (commandCode == 0) {
                    fabaoRecord.clear();
                    fabaoRecord.setString("icon", TextConfig.getEquipValue(TextConfig.getEquipFullPos("fb")));
                    return true;
                }
                // Otherwise the fabao record is loaded in place, followed by a count of "skil"
                // records keyed by name, where a repeated name replaces the earlier record.
                fabaoRecord.load(packet.body.input, "fb");
                fabaoRecord.notifyChange();
                short count = packet.readShort();
                for (int index = 0; index < count; index++) {
                    DataRecord record = new GameItem();
                    record.load(packet.body.input, "skil");
                    Player.localPlayer.skillList.put(record.getName(), record);
                }
                return true;
            }

            // Flag 0 shows the button zone and any other value hides it. A count of zero or less
            // sets entries to null and stops there.
            case 496: {
                byte activeFlag = packet.readByte();
                if (ActivityScreen.instance.buttonZone != null) {
                    ActivityScreen.instance.buttonZone.setVisibleRaw(activeFlag == 0);
                }
                short count = packet.readShort();
                if (count <= 0) {
                    ActivityScreen.entries = null;
                    return true;
                }
                ActivityScreen.entries = new String[count][3];
                for (int index = 0; index < ActivityScreen.entries.length; ++index) {
                    ActivityScreen.entries[index][0] = packet.readString();
                    byte status = packet.readByte();
                    // Each entry is a name, a status byte and a text. Status 1 marks the current
                    // day, and if several entries have it, the last one wins.
                    if (status == 1) {
                        ActivityScreen.currentDay = index;
                    }
                    // Status 0 and 1 have their own text, and any other status gets the third
                    // text.
                    ActivityScreen.entries[index][1] =
                            status == 0 ? "Chưa tiến hành" :
                                    status == 1 ? "Đang tiến hành" :
                                            "Đã đạt được";
                    ActivityScreen.entries[index][2] = packet.readString();
                }
                return true;
            }

            case 497: {
                String flag = packet.readString();
                String data = packet.readString();
                // Only the "chat" flag is applied; other flags are read and then ignored. The data
                // string has the format built by sendChatChannels.
                if ("chat".equals(flag)) {
                    ChatManager.worldOpen = data.indexOf("world") == -1 ? 1 : 0;
                    ChatManager.mapOpen = data.indexOf("map") == -1 ? 1 : 0;
                    ChatManager.factionOpen = data.indexOf("factn") == -1 ? 1 : 0;
                    ChatManager.groupOpen = data.indexOf("group") == -1 ? 1 : 0;
                    ChatManager.privateOpen = data.indexOf("prvte") == -1 ? 1 : 0;
                    ChatManager.systemOpen = data.indexOf("systm") == -1 ? 1 : 0;
                }
                return true;
            }

            // Starts the named script for the local player, with the player as handler. The
            // "ntguide" command later stores a result and signals the runner.
            case 498: {
                String scriptName = packet.readString();
                ScriptRunner runner = new ScriptRunner(Player.localPlayer.getName(), scriptName, Player.localPlayer);
                runner.setHandler(Player.localPlayer);
                runner.start(false);
                return true;
            }

            case 499: {
                byte value = packet.readByte();
                Player.localPlayer.setFlagA(value);
                // Movement is reset only when flag A has just turned off while flag B is on.
                if (!Player.localPlayer.isFlagA() && Player.localPlayer.isFlagB()) {
                    Player.localPlayer.getCharacter().resetMovement();
                }
                return true;
            }

            case 500: {
                int count = packet.readShort();
                for (int i = 0; i < count; i++) {
                    int key = packet.readInt();
                    int value = packet.readInt();
                    // Pairs of int key and int value go into the shortcut map, and a repeated key
                    // replaces its value.
                    SkillFrame.shortcutMap.put(new Integer(key), new Integer(value));
                }
                return true;
            }

            // Same order as sendPrefs writes: counters A, B and C.
            case 501: {
                RiskScene.tickCounterA = packet.readByte();
                RiskScene.tickCounterB = packet.readByte();
                RiskScene.tickCounterC = packet.readByte();
                return true;
            }

            // Each tag string is added to the local player in packet order.
            case 502: {
                int count = packet.readShort();
                for (int index = 0; index < count; ++index) {
                    String tag = packet.readString();
                    Player.localPlayer.addActiveTag(tag);
                }
                return true;
            }

            case 503: {
                int id = packet.readInt();
                Player.localPlayer.removeFabaoEntry(id);
                return true;
            }

            // Each entry maps an id to a two-item array of a name and its value as text.
            case 504: {
                int count = packet.readShort();
                for (int index = 0; index < count; ++index) {
                    int id = packet.readInt();
                    String name = packet.readString();
                    int value = packet.readInt();
                    Player.localPlayer.putSlotNames(id, new String[]{name, "" + value});
                }
                return true;
            }

            // When MainFrameController takes the packet, nothing else happens here.
            case 505: {
                if (MainFrameController.instance.queueBatchPacket(packet)) {
                    return true;
                }

                // The grade is saved before loadStats so the code can spot the step into grade 20.
                short oldGrade = Player.localPlayer.getShort("grade");
                Player.localPlayer.loadStats(packet);

                // Only a move from below 20 to exactly 20 counts, and only on large screens. 19 to
                // 20 shows the guide popup; 20 to 20 and 18 to 21 don't.
                if (oldGrade < 20 && Player.localPlayer.getShort("grade") == 20) {
                    if (MainMIDlet.isLargeScreen()) {
                        if (MainMIDlet.getWidget("rlif") != null) {
                            UiLoader.handleAction(new NamedArgs("!back"));
                        }

                        if (ActivityScreen.getInstance().flybu != null) {
                            ActivityScreen.getInstance().flybu.setVisible(true);
                        }

                        MainMIDlet.createPopupShown("guid81", null);
                    }
                }
                return true;
            }

            // Each "suit" record is built from the packet stream and added as a fabao entry.
            case 506: {
                int count = packet.readShort();
                for (int index = 0; index < count; ++index) {
                    DataRecord suit = DataRecord.create(packet.body.input, "suit", null);
                    Player.localPlayer.addFabaoEntry(suit);
                }
                return true;
            }

            // Full login load. Old state is cleared first: currentRole, the local player through
            // reset, and both cache parts. Then every section is read in a fixed order.
            case 508: {
                currentRole = null;
                GameController.instance.reset();
                ResourceCache.instance.clearCache();
                ResourceCache.instance.clearGroups();

                // Two leading bytes are read and dropped so that the role record starts at the
                // right position.
                packet.readByte();
                packet.readByte();

                // The later steps reach the player through Player.localPlayer, so they rely on
                // becomeLocal having made this player the local one.
                Player player = new Player(packet.body.input, "role");
                MainMIDlet.gameMenu.setSourceId(player.getId());
                player.becomeLocal();
                player.resetItems();
                player.resetPets();
                player.resetEquipSlots();
                player.resetSkills();

                // Each group row holds a name and an Integer. The same group's row in skillGrid
                // holds the ids of its "skil" records, and each record is also stored in itemList2
                // by id.
                short skillCount = packet.readShort();
                Object[][] skillNames = new Object[skillCount][2];
                player.skillTable = skillNames;
                player.skillGrid = new int[skillCount][];

                for (int index = 0; index < skillCount; index++) {
                    skillNames[index][0] = packet.readString();
                    skillNames[index][1] = new Integer(packet.readInt());

                    short subCount = packet.readShort();
                    player.skillGrid[index] = new int[subCount];

                    for (int subIndex = 0; subIndex < subCount; subIndex++) {
                        DataRecord skill = new GameItem();
                        skill.load(packet.body.input, "skil");
                        player.skillGrid[index][subIndex] = skill.getId();
                        Player.localPlayer.itemList2.put(new Integer(skill.getId()), skill);
                    }
                }

                // These skills go only into itemList2 and belong to no group row.
                short specialSkillCount = packet.readShort();
                for (int index = 0; index < specialSkillCount; index++) {
                    DataRecord skill = new GameItem();
                    skill.load(packet.body.input, "skil");
                    Player.localPlayer.itemList2.put(new Integer(skill.getId()), skill);
                }

                // Import pet.
                short petCount = packet.readShort();
                // Each pet is followed by its own equipment count. Each item is put on the pet
                // under the full position name taken from the item's "type".
                for (int index = 0; index < petCount; index++) {
                    GhostCharacter pet = new GhostCharacter(packet.body.input, "pet");

                    short equipCount = packet.readShort();
                    for (int subIndex = 0; subIndex < equipCount; subIndex++) {
                        GameItem equip = new GameItem();
                        equip.load(packet.body.input, "equp");
                        pet.putNamed(TextConfig.getEquipFullPos(equip.getString2("type")), equip);
                    }

                    Player.addPet(pet);
                }

                // Active pets are updated only when at least one pet arrived.
                if (petCount > 0) {
                    Player.localPlayer.updateActivePets();
                }

                // Import equip.
                short equipCount = packet.readShort();
                // Player equipment goes to the full position name taken from each item's type, so
                // a second item for the same position is placed after the first.
                for (int index = 0; index < equipCount; index++) {
                    GameItem equip = new GameItem();
                    equip.load(packet.body.input, "equp");
                    String place = TextConfig.getEquipFullPos(equip.getString2("type"));
                    Player.localPlayer.putItem(place, equip);
                }

                // Import item.
                short size = packet.readShort();
                // The four stores are replaced here, so items from an earlier login are gone
                // before this section is read.
                equipMap = new Hashtable();
                propMap = new Hashtable();
                formulaMap = new Hashtable();
                fbMap = new Hashtable();

                // Each record starts with a kind string that gives both the load tag and the
                // store. Only "pequp", "prop", "fmla" and "fb" have a body read.
                for (int index = 0; index < size; index++) {
                    String kind = packet.readString();

                    if (kind.equals("pequp")) {
                        GameItem equip = new GameItem();
                        equip.load(packet.body.input, "equp");
                        storeItem(kind, equip);
                    } else if (kind.equals("prop")) {
                        GameItem prop = new GameItem();
                        prop.load(packet.body.input, "prop");
                        storeItem(kind, prop);
                    } else if (kind.equals("fmla")) {
                        GameItem fmla = new GameItem();
                        fmla.load(packet.body.input, "fmla");
                        storeItem(kind, fmla);
                    } else if (kind.equals("fb")) {
                        GameItem fb = new GameItem();
                        fb.load(packet.body.input, "fb");
                        storeItem(kind, fb);
                    }
                }

                // Four packs follow. Each starts with a short that is used both as the pack's slot
                // and as the key for setEquip.
                for (int index = 0; index < 4; index++) {
                    short count = packet.readShort();
                    ItemPack pack = parseItemList(packet, count);
                    Player.localPlayer.setEquip(count, pack);
                }

                // Import quest.
                short taskCount = packet.readShort();
                // Every task is added in packet order. On large screens the list is re-sorted
                // after each one by that task's next target.
                for (int index = 0; index < taskCount; index++) {
                    QuestEntry quest = new QuestEntry();
                    quest.load(packet.body.input, "task");
                    Player.localPlayer.addSkill(quest);

                    if (MainMIDlet.isLargeScreen()) {
                        Player.localPlayer.sortSkills(quest.findNextTarget());
                    }
                }

                // Import data record.
                short dataCount = (short) packet.readByte();
                // The count is a single byte. A negative byte gives zero passes, so at most 127
                // records arrive here.
                for (int index = 0; index < dataCount; ++index) {
                    DataRecord data = new DataRecord();
                    data.setString("tag", packet.readString());
                    data.setString("name", packet.readString());
                    data.setInt2("grade", packet.readByte());
                    data.setInt2("sld", packet.readInt());
                    data.setInt2("msld", packet.readInt());
                    Player.localPlayer.registerTag(data);
                }

                // Import message.
                messageById = new Hashtable();
                short messes = packet.readShort();
                for (int index = 0; index < messes; index++) {
                    putMessage(packet.readInt(), packet.readString());
                }

                Player.localPlayer.loadAvatar();
                Player.disableSfEnemy();
                ChatManager.instance = new ChatManager();
                // Recorded last, once loading has finished, and used as the start time for the
                // "oltm" online-time display.
                loginTime = System.currentTimeMillis();

                return true;
            }

            case 509: {
                String key = packet.readString();
                byte status = packet.readByte();

                // The short key becomes the full position name. The item is fetched, or created,
                // on the local player.
                String place = TextConfig.getEquipFullPos(key);
                GameItem item = Player.localPlayer.getOrCreateItem(place);

                // Status 0 loads new data into the item, and -1 empties it and restores the
                // default icon for that position. Any other status leaves the item unchanged.
                if (status == 0) {
                    item.load(packet.body.input, "equp");
                    item.notifyChange();
                } else if (status == -1) {
                    item.clear();
                    item.setString("icon", TextConfig.getEquipValue(place));
                }

                // Only the hand slot, and only when not mounted, changes the "shin" appearance
                // string. An empty hand clears it.
                if (place.equals("hand") && !Player.localPlayer.isMount()) {
                    if (item.isEmpty()) {
                        Player.localPlayer.setString("shin", "");
                    } else {
                        byte lsxn = item.getByte("lsxn");
                        StringBuffer buffer = new StringBuffer();

                        // lsxn below 4 gives an empty string, 4 or 5 adds the "_00" form and 6 or
                        // more the "_01" form. Example: job "wj", sex "m" and lsxn 5 give
                        // "sin_wj_m_00".
                        if (lsxn >= 4) {
                            if (lsxn < 6) {
                                buffer.append(new StringBuffer("sin_").append(Player.localPlayer.getString2("job")).append("_")
                                        .append(Player.localPlayer.getString2("sex")).append("_00").toString());
                            } else {
                                buffer.append(new StringBuffer("sin_").append(Player.localPlayer.getString2("job")).append("_")
                                        .append(Player.localPlayer.getString2("sex")).append("_01").toString());
                            }
                        }

                        Player.localPlayer.setString("shin", buffer.toString());
                    }
                    Player.localPlayer.loadEquipImages();
                }

                return true;
            }

            // A count of named values follows. Each name says which field the next value in the
            // stream belongs to.
            case 510: {
                if (MainFrameController.instance.queueBatchPacket(packet)) {
                    return true;
                }

                int count = packet.readShort();
                for (int index = 0; index < count; index++) {
                    String name = packet.readString();
                    Player.localPlayer.readValue(name, packet.body.input);
                }

                return true;
            }

            case 511: {
                if (MainFrameController.instance.queueBatchPacket(packet)) {
                    return true;
                }

                String place = packet.readString();
                Player.localPlayer.readValue(place, packet.body.input);

                // After a "peba" update, and only while the "plst" frame is open, the current
                // pet's lock flag is cleared and its watchers are notified.
                if ("peba".equals(place) && MainMIDlet.getWidget("plst") != null) {
                    GhostCharacter currentPet = PetController.instance.currentPet;
                    if (currentPet != null) {
                        currentPet.setValue("lock", BooleanConstants.FALSE);
                        currentPet.notifyChanged("lock");
                    }
                }

                return true;
            }

            // Builds the role list. The first count is the number of entries to show and the
            // second the number of records in the body.
            case 513: {
                short newCount = packet.readShort();
                short oldCount = packet.readShort();
                // The array takes the larger count. The first oldCount slots are read from the
                // packet, and the slots from the smaller count up to newCount get empty players.
                // Example: new 3, old 1 gives one read role and two empty slots.
                short minCount = newCount > oldCount ? oldCount : newCount;
                Player[] players = new Player[newCount > oldCount ? newCount : oldCount];

                for (int index = 0; index < oldCount; index++) {
                    players[index] = new Player(packet.body.input, "srle");
                }

                if (minCount < newCount) {
                    for (int index = minCount; index < newCount; index++) {
                        players[index] = new Player();
                    }
                }

                // If the frame isn't open yet, it is loaded and shown before the list is filled.
                Widget root = MainMIDlet.getWidget("rllt");
                if (root == null) {
                    root = MainMIDlet.loadFrame("rllt", null);
                    MainMIDlet.showWidget(root);
                }

                MainMIDlet.getInstance();
                // On small screens each row is made from the "nrole" template for an empty slot or
                // "hrole" otherwise, and wired to run "chang" with its own widget and model.
                if (MainMIDlet.isSmallScreen()) {
                    LayoutPanel list = (LayoutPanel) root.findByName("lt");
                    list.invalidateAncestors();

                    for (int index = 0; index < players.length; index++) {
                        ActionWidget entry = players[index].isEmpty() ?
                                (ActionWidget) UiLoader.getWidgetByName("nrole") :
                                (ActionWidget) UiLoader.getWidgetByName("hrole");

                        ActionWidget actionEntry = (ActionWidget) list.addItemWithModel(players[index], entry);
                        actionEntry.setActionName("chang(this.fcuswt,this.datapd)");
                    }

                    ScrollPane scroll = (ScrollPane) root.findByName("inar");
                    // Whether the first role is empty decides which detail panel to scroll to:
                    // "rllt2" for creating a role and "rllt1" for an existing one.
                    if (players[0].isEmpty()) {
                        scroll.scrollIntoView(((Menu2) root).getItem("rllt2"));
                    } else {
                        scroll.scrollIntoView(((Menu2) root).getItem("rllt1"));
                    }

                    // Laying out and firing the first row runs "chang" for it, so a role is
                    // selected as soon as the list appears.
                    list.firstSelectable().onLayout();
                    list.firstSelectable().fireAction();
                    ResourceCache.instance.clearCache();
                    return true;
                }

                // On other layouts the rows are added straight from the models, and the view is
                // reset before the frame is shown.
                LayoutPanel list = (LayoutPanel) root.findByName("lt");
                list.invalidateAncestors();

                for (int index = 0; index < players.length; index++) {
                    list.addItem(players[index]);
                }

                ScrollPane scroll = (ScrollPane) root.findByName("inar");
                if (players[0].isEmpty()) {
                    scroll.scrollIntoView(((Menu2) root).getItem("rllt2"));
                } else {
                    scroll.scrollIntoView(((Menu2) root).getItem("rllt1"));
                }

                MainMIDlet.resetView();

                MainMIDlet.showWidget(root);

                ResourceCache.instance.clearCache();
                return true;
            }

            // Routes 514 and 516 are consumed with no other effect.
            case 514:
                return true;

            case 516:
                return true;

            // Shows the text, then updates the rlif buttons. refreshButtons accepts a null frame
            // when rlif isn't open.
            case 517: {
                String message = packet.readString();
                MainMIDlet.showInfoNoIcon(message);
                Widget mainFrame = MainMIDlet.getWidget("rlif");
                refreshButtons(mainFrame);
                return true;
            }

            case 518: {
                Widget mainFrame = MainMIDlet.getWidget("rlif");
                refreshButtons(mainFrame);
                return true;
            }

            // flyg frame load. flySlot is cleared because the rows it could point to are about to
            // be replaced.
            case 520: {
                flySlot = null;

                Menu2 flyFrame = MainMIDlet.openFrame("flyg", new ValueNode());
                LayoutPanel flyList = (LayoutPanel) flyFrame.findByName("flct");
                flyList.invalidateAncestors();

                short count = packet.readShort();
                for (int index = 0; index < count; index++) {
                    ValueNode row = new ValueNode();
                    String name = packet.readString();
                    // Coordinates are unsigned bytes, 0 to 255, and are stored as text so the
                    // commands can parse them back.
                    int x = packet.readUnsignedByte();
                    int y = packet.readUnsignedByte();

                    row.setValue("left", name);
                    row.setValue("name", name);
                    row.setValue("x", "" + x);
                    row.setValue("y", "" + y);
                    flyList.addItem(row);
                }

                // The number of filled slots comes first, then the total number of slots. A
                // negative total gives an empty slot array.
                short usedCount = packet.readShort();
                short slotCount = packet.readShort();
                LayoutPanel slotList = (LayoutPanel) flyFrame.findByName("flro");
                slotList.invalidateAncestors();

                Object[][] slots = new Object[slotCount > 0 ? slotCount : 0][];
                for (int index = 0; index < usedCount; index++) {
                    int slot = packet.readInt();
                    String slotName = packet.readString();
                    String slotX = packet.readUnsignedByte() + "";
                    String slotY = packet.readUnsignedByte() + "";
                    // An out-of-range index is skipped only after all its fields have been read,
                    // so the stream stays in step for the next entry.
                    if (slot < 0 || slot >= slots.length) {
                        continue;
                    }
                    slots[slot] = new Object[4];

                    slots[slot][0] = slot + "";
                    slots[slot][1] = slotName;
                    slots[slot][2] = slotX;
                    slots[slot][3] = slotY;
                }

                // Add to list.
                for (int index = 0; index < slots.length; index++) {
                    ValueNode row = new ValueNode();
                    // Every slot gets a row with a label numbered from 1. An empty slot has name
                    // "", rid set to its index and coordinates "0", and "rmen" looks for that
                    // empty name. Example: 3 slots with only index 1 filled give empty, filled,
                    // empty.
                    if (slots[index] == null) {
                        row.setValue("left", new StringBuffer("Vị trí").append(index + 1).toString());
                        row.setValue("right", "");
                        row.setValue("rid", index + "");
                        row.setValue("name", "");
                        row.setValue("x", "0");
                        row.setValue("y", "0");
                    } else {
                        row.setValue("left", new StringBuffer("Vị trí").append(index + 1).toString());
                        row.setValue("right", slots[index][1]);
                        row.setValue("rid", slots[index][0]);
                        row.setValue("name", slots[index][1]);
                        row.setValue("x", slots[index][2]);
                        row.setValue("y", slots[index][3]);
                    }
                    slotList.addItem(row);
                }

                return true;
            }

            // Reply to setting a slot. The row is rewritten only when flySlot's "rid" equals the
            // slot, so this relies on flySlot having been set by "cmen" or "rmen" while flyg is
            // open.
            case 521: {
                int slot = packet.readInt();
                String name = packet.readString();
                int x = packet.readUnsignedByte();
                int y = packet.readUnsignedByte();

                Widget widget = MainMIDlet.getWidget("flyg");
                if (widget != null) {
                    if (flySlot.getString("rid").equals(slot + "")) {
                        flySlot.setValue("left", "Vị trí" + (slot + 1));
                        flySlot.setValue("right", name);
                        flySlot.setValue("rid", slot + "");
                        flySlot.setValue("name", name);
                        flySlot.setValue("x", x + "");
                        flySlot.setValue("y", y + "");
                    }

                    // On small screens the buttons are switched to the state of a filled slot: fly
                    // and delete shown, set hidden.
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        String[] shown = new String[]{"ftxt", "fdel"};
                        String[] hidden = new String[]{"fset"};
                        MainFrameController.applyToggleStates(widget, shown, hidden);
                    }
                }

                return true;
            }

            // Reply to deleting a slot. The row returns to the empty values that route 520 uses,
            // and small screens switch back to offering only "fset".
            case 522: {
                int slot = packet.readInt();
                Widget widget = MainMIDlet.getWidget("flyg");
                if (widget != null) {
                    if (flySlot.getString("rid").equals(slot + "")) {
                        flySlot.setValue("right", "");
                        flySlot.setValue("rid", slot + "");
                        flySlot.setValue("name", "");
                        flySlot.setValue("x", "0");
                        flySlot.setValue("y", "0");
                    }

                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        String[] shown = new String[]{"fset"};
                        String[] hidden = new String[]{"ftxt", "fdel"};
                        MainFrameController.applyToggleStates(widget, shown, hidden);
                    }
                }

                return true;
            }

            // Builds a model for viewing another player's equipment. Ten slots each start with
            // their default icon, and the packet then fills the slots it names.
            case 523: {
                ValueNode aPlayer = new Player();

                DataRecord head = new GameItem();
                head.setString("icon", TextConfig.getEquipValue("head"));

                DataRecord bosom = new GameItem();
                bosom.setString("icon", TextConfig.getEquipValue("bosom"));

                DataRecord feet = new GameItem();
                feet.setString("icon", TextConfig.getEquipValue("feet"));

                DataRecord hand = new GameItem();
                hand.setString("icon", TextConfig.getEquipValue("hand"));

                DataRecord wrist = new GameItem();
                wrist.setString("icon", TextConfig.getEquipValue("wrist"));

                DataRecord belt = new GameItem();
                belt.setString("icon", TextConfig.getEquipValue("belt"));

                DataRecord waist = new GameItem();
                waist.setString("icon", TextConfig.getEquipValue("waist"));

                DataRecord finger = new GameItem();
                finger.setString("icon", TextConfig.getEquipValue("finger"));

                DataRecord neck = new GameItem();
                neck.setString("icon", TextConfig.getEquipValue("neck"));

                DataRecord fabao = new GameItem();
                fabao.setString("icon", TextConfig.getEquipValue("fabao"));

                aPlayer.setValue("head", (Object) head);
                aPlayer.setValue("bosom", (Object) bosom);
                aPlayer.setValue("feet", (Object) feet);
                aPlayer.setValue("hand", (Object) hand);
                aPlayer.setValue("wrist", (Object) wrist);
                aPlayer.setValue("belt", (Object) belt);
                aPlayer.setValue("waist", (Object) waist);
                aPlayer.setValue("finger", (Object) finger);
                aPlayer.setValue("neck", (Object) neck);
                aPlayer.setValue("fabao", (Object) fabao);

                short count = packet.readShort();
                for (int index = 0; index < count; index++) {
                    // Each entry starts with a slot name that must be one of the ten keys set
                    // above. Then come id, icon, name and colour, and the item is marked non-empty
                    // with type "pequp".
                    GameItem item = (GameItem) aPlayer.getValue(packet.readString());
                    item.setInt2("id", packet.readInt());
                    item.setString("icon", packet.readString());
                    item.setString("name", packet.readString());
                    item.setString("color", packet.readString());
                    item.setString("type", "pequp");
                    item.setEmpty(false);
                    item.notifyChange();
                }

                // After the items come name, grade, job (mapped through TextConfig.loadModule for
                // display) and id. Five appearance strings follow.
                aPlayer.setValue("name", packet.readString());
                aPlayer.setValue("grade", Integer.valueOf(packet.readShort()));

                String job = packet.readString();
                aPlayer.setValue("job", TextConfig.loadModule(job));
                aPlayer.setValue("id", packet.readInt());

                String sex = packet.readString();
                String headId = packet.readString();
                String clot = packet.readString();
                String wea = packet.readString();
                String shin = packet.readString();

                // Layouts that are neither large nor small show the popup from the model alone.
                // Large and small layouts also build a preview player from the appearance strings
                // and store it as "anmt".
                if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                    MainMIDlet.getInstance();
                    MainMIDlet.createPopupShown("ckzb", aPlayer);
                } else {
                    Player newPlayer = new Player();
                    newPlayer.setString("name", aPlayer.getString("name"));
                    newPlayer.setString("sex", sex);
                    newPlayer.setString("job", job);
                    newPlayer.setString("head", headId);
                    newPlayer.setString("clot", clot);
                    newPlayer.setString("wea", wea);
                    newPlayer.setString("shin", shin);
                    newPlayer.initCharacter();
                    aPlayer.setValue("anmt", (Object) newPlayer);
                    MainMIDlet.showWidget((Widget) MainMIDlet.createPopup("ckzb", aPlayer));
                }

                return true;
            }

            case 524: {
                // The skill removed is the one selected earlier in SkillFrame. It is taken out of
                // the "scil" list when the frame is open and always unregistered from the player.
                DataRecord skill = SkillFrame.instance.selectedItem;
                Widget root = MainMIDlet.getWidget("skll");
                if (root != null) {
                    ((LayoutPanel) root.findByName("scil")).removeItem(skill);
                    if (MainMIDlet.isLargeScreen()) {
                        ((TextReflow) root.findByName("scdesc")).setText("");
                    }
                }

                Player.localPlayer.unregisterTag(skill);
                SkillFrame.instance.selectedItem = null;
                return true;
            }

            case 525: {
                Widget widget = MainMIDlet.getWidget("cksw");
                if (widget == null) {
                    widget = MainMIDlet.openFrame("cksw", null);
                }
                LayoutPanel panel = (LayoutPanel) widget.findByName("list");

                panel.invalidateAncestors();

                // Each row is a text and an int shown as left and right. The frame is opened first
                // if it isn't open.
                short count = packet.readShort();
                for (int index = 0; index < count; index++) {
                    ValueNode node = new ValueNode();
                    node.setValue("left", packet.readString());
                    node.setValue("right", packet.readInt());
                    panel.addItem(node);
                }
                return true;
            }

            case 528: {
                Widget widget = MainMIDlet.getWidget("usch");
                if (widget == null) {
                    widget = MainMIDlet.openFrame("usch", null);
                    // The two buttons are hidden only when the frame is newly opened here, and
                    // "des" updates them later.
                    MainFrameController.applyToggleStates(widget, null, new String[]{"usech", "remch"});
                }

                LayoutPanel panel = (LayoutPanel) widget.findByName("list");

                // Java evaluates arguments left to right, so the first short read is the first
                // page value passed to updatePageLabel.
                MainFrameController.instance.updatePageLabel(panel, packet.readShort(), packet.readShort(), widget.findByName("page"));

                short count = packet.readShort();
                for (int index = 0; index < count; ++index) {
                    DataRecord data = new DataRecord();
                    data.setInt2("id", packet.readInt());
                    data.setString("name", packet.readString());
                    // State 1 adds the suffix "(Đang sử dụng)" to the label and makes the record
                    // selectedItem. If several records have state 1, the last one is kept.
                    byte b = packet.readByte();
                    data.setInt2("state", b);
                    data.setString("desc", packet.readString());

                    String label = new StringBuffer().append(data.getName()).append(b == 1 ? "(Đang sử dụng)" : "").toString();
                    data.setString("left", label);
                    data.setValue("left", label);

                    if (b == 1) {
                        selectedItem = data;
                    }

                    panel.addItem(data);
                }

                // Called after the rows are added so the paging entry reflects the new list.
                MainFrameController.instance.refreshMoreItem(panel);
                return true;
            }

            case 529:
                // Reply to a title toggle. When the chosen record is already the selected one, its
                // state flips between 0 and 1 and the suffix follows.
                if (selectedItem == chosenItem) {
                    byte b6 = (byte) (chosenItem.getByte("state") == 1 ? 0 : 1);
                    chosenItem.setInt2("state", b6);
                    chosenItem.setValue("left", new StringBuffer().append(selectedItem.getName()).append(b6 == 1 ? "(Đang sử dụng)" : "").toString());
                } else {
                    // Otherwise the old title loses its state and suffix, and the chosen one gets
                    // state 1 and becomes selectedItem. Example: A in use, B chosen with
                    // "usetitle", gives A state 0, B state 1 and selectedItem B.
                    if (selectedItem != null) {
                        selectedItem.setInt2("state", 0);
                        selectedItem.setValue("left", selectedItem.getName());
                    }

                    if (chosenItem != null) {
                        chosenItem.setInt2("state", 1);
                        chosenItem.setValue("left", new StringBuffer().append(chosenItem.getName()).append("(Đang sử dụng)").toString());
                        selectedItem = chosenItem;
                    }
                }

                // Only the chosen row is laid out again so its new label shows.
                if (chosenItem != null) {
                    LayoutPanel panel2 = (LayoutPanel) UiLoader.getCurrentScreen().findByName("list");
                    ((ActionWidget) panel2.getItem(chosenItem)).onLayout();
                }

                return true;

            case 530: {
                Widget widget = MainMIDlet.getWidget("ckxg");
                // The pick is cleared before the list is rebuilt so nothing refers to an old row.
                chosenItem = null;

                if (widget == null) {
                    widget = MainMIDlet.openFrame("ckxg", null);
                }
                LayoutPanel panel = (LayoutPanel) widget.findByName("list");

                // Each record holds id, name, a state text and a description. The state text is
                // shown as the right column.
                short count = packet.readShort();
                for (int index = 0; index < count; ++index) {
                    DataRecord data = new DataRecord();
                    data.setInt2("id", packet.readInt());
                    data.setString("name", packet.readString());
                    data.setString("state", packet.readString());
                    data.setString("desc", packet.readString());
                    data.setValue("left", data.getName());
                    data.setValue("right", data.getString2("state"));
                    panel.addItem(data);
                }

                return true;
            }

            // Reply to "loseeff". The chosen row is removed while the frame is open, and the pick
            // is cleared either way.
            case 531: {
                Widget widget = MainMIDlet.getWidget("ckxg");
                if (widget != null) {
                    LayoutPanel panel = (LayoutPanel) widget.findByName("list");
                    panel.removeItem(chosenItem);
                }

                chosenItem = null;
                return true;
            }

            // Sends the same codes 2 and 1 request, with the login menu id and the current user
            // id, that the "go" command with "rllt" sends.
            case 532:
                packetSender.newMessage((byte) 2, (byte) 1)
                        .writeInt(MainMIDlet.loginMenu.getId())
                        .writeInt(MainFrameController.instance.userId)
                        .enqueue();
                return true;

            // Routes 533 and 534 are consumed with no other effect.
            case 533:
                return true;

            case 534:
                return true;

            case 535: {
                Widget widget = MainMIDlet.getWidget("bgxl");
                if (widget != null) {
                    widget.detach();
                }
                // The three flag bytes are always read and applied, even when there was no "bgxl"
                // frame to close.
                byte flagA = packet.readByte();
                byte flagB = packet.readByte();
                byte flagC = packet.readByte();
                Player.localPlayer.setFlagA(flagA);
                Player.localPlayer.setFlagB(flagB);
                Player.localPlayer.setFlagC(flagC);
                if (Player.localPlayer.isFlagB()) {
                    ActivityScreen.clearPending();
                    // The two arrays pair index by index as offsets two tiles away around the
                    // current tile: (2,0), (2,2), (0,2), (-2,2), (-2,0), (-2,-2), (0,-2), (2,-2).
                    // If no cell accepts the move, the character stays where it is.
                    int[] ii = {2, 2, 0, -2, -2, -2, 0, 2};
                    int[] jj = {0, 2, 2, 2, 0, -2, -2, -2};
                    int initX = Player.localPlayer.getCharacter().tileX;
                    int initY = Player.localPlayer.getCharacter().tileY;
                    // Try the eight neighbouring cells until one accepts the move.
                    for (int ij = 0; ij < ii.length && !Player.localPlayer.getCharacter().moveToCell(ii[ij] + initX, jj[ij] + initY); ++ij) {
                    }
                }
                return true;
            }

            // Asks for slot 0 for the local player's own id.
            case 539:
                sendEquipSlot(Player.localPlayer.getId(), (byte) 0);
                return true;

            case 540: {
                Widget widget = MainMIDlet.getWidget("wdzp");
                if (widget == null) {
                    widget = MainMIDlet.getWidget("ckzp");
                }
                // Reply for the "wdzp" frame, or for "ckzp" if that one isn't open. With neither
                // frame open the body is left unread and the route still counts as handled.
                if (widget == null) {
                    return true;
                }
                int roleId = packet.readInt();
                // The role id is kept on the frame's model, where the "ckzp" commands read it as
                // "roleid".
                widget.getOwner().setValue("roleid", roleId);
                roleName = packet.readString();
                roleCity = packet.readString();

                // Name and city go into the fields and into whichever of the text field or edit
                // box the frame has, so that "wdzpc" can later compare edits against them.
                TextFieldWidget sname =
                        (TextFieldWidget) widget.findByName("sname");
                if (sname != null) {
                    sname.setLabel(roleName);
                }
                EditBox cname = (EditBox) widget.findByName("cname");
                if (cname != null) {
                    cname.setLabel(roleName);
                }
                TextFieldWidget scity =
                        (TextFieldWidget) widget.findByName("scity");
                if (scity != null) {
                    scity.setLabel(roleCity);
                }
                EditBox ccity = (EditBox) widget.findByName("ccity");
                if (ccity != null) {
                    ccity.setLabel(roleCity);
                }
                ((EditBox) widget.findByName("smeili")).setLabel("" + packet.readInt());
                ((EditBox) widget.findByName("sxhs")).setLabel("" + packet.readInt());
                ((EditBox) widget.findByName("sjds")).setLabel("" + packet.readInt());
                // The three counters in between are written to "smeili", "sxhs" and "sjds", which
                // must exist in both frames.
                roleDesc = packet.readString();
                TextReflow rtb = (TextReflow) widget.findByName("sdes");
                if (rtb != null) {
                    rtb.setText(roleDesc);
                }
                // Asks for slot 0 for this role straight away.
                sendEquipSlot(roleId, (byte) 0);
                return true;
            }

            case 541: {
                ModelResource image = null;
                Widget widget = MainMIDlet.getWidget("wdzp");
                if (widget == null) {
                    widget = MainMIDlet.getWidget("ckzp");
                }
                if (widget == null) {
                    return true;
                }
                // A leading byte of 1 makes the route report itself unhandled, and nothing more is
                // read.
                if (packet.readByte() == 1) {
                    return false;
                }
                int length = packet.readInt();
                try {
                    byte[] imageBytes = new byte[length];
                    // A positive length reads that many bytes into a ModelResource, and a length
                    // of 0 gives no image. A negative length makes the array allocation throw, and
                    // that is caught and logged like any failure to build the image.
                    if (length > 0) {
                        packet.readBytes(imageBytes);
                        image = new ModelResource(imageBytes);
                    } else {
                        image = null;
                    }
                } catch (Exception exception) {
                    Console.error("jpegXây dựng", exception);
                }
                // Without an image the frame keeps whatever picture it had.
                if (image == null) {
                    return true;
                }

                SpriteBox imageBox = (SpriteBox) widget.findByName("simage");
                imageBox.setImage(image);
                return true;
            }

            // Closes "wdzp", which "wdzpc" leaves open until this reply arrives.
            case 542: {
                Widget widget = MainMIDlet.getWidget("wdzp");
                if (widget != null) {
                    widget.detach();
                }
                return true;
            }

            default:
                return false;
        }
    }

    /**
     * Offers the command to each frame's handler in a fixed order and stops at the first that
     * takes it. Names shared by several frames go to the earliest open one: "check" to wdzp before
     * ckzp, and "cgif" to rlif before flyg and syse.
     */
    @Override
    public final boolean accepts(Object command, Object[] args) {

        if (handleGoCommand(command, args)) {
            return true;
        }
        if (handleRlltCommand(command, args)) {
            return true;
        }

        if (handleBaseCommand(command, args)) {
            return true;
        }

        //
        //   wdzp
        {
            // Commands for one's own profile frame. They work only while "wdzp" is open, and
            // unknown names fall through to the next frame.
            Widget wdzp = MainMIDlet.getWidget("wdzp");
            if (wdzp != null) {
                boolean handled = false;
                if ("wdzpc".equals(command)) {
                    String name =
                            ((TextFieldWidget) wdzp.findByName("sname")).getLabel();
                    String city =
                            ((TextFieldWidget) wdzp.findByName("scity")).getLabel();
                    String des;
                    TextWidget reflow =
                            (TextReflow) wdzp.findByName("sdes");
                    // The description comes from the "sdes" widget when there is one, otherwise
                    // from the draft that "puts" saved.
                    des = reflow != null ? reflow.getText() : draftDesc;
                    // Unchanged values just close the frame. Changed ones are sent under codes 2
                    // and 30, with nulls written as empty strings, and route 542 closes the frame
                    // afterwards.
                    if (name.equals(roleName) && city.equals(roleCity)
                            && des.equals(roleDesc)) {
                        wdzp.detach();
                    } else {
                        packetSender.newMessage((byte) 2, (byte) 30)
                                .writeString(name == null ? "" : name)
                                .writeString(city == null ? "" : city)
                                .writeString(des == null ? "" : des)
                                .enqueue();
                    }
                    handled = true;
                } else if ("write".equals(command)) {
                    // The field is limited to 30 characters, and committing it runs "puts" with
                    // the field itself as the first argument.
                    TextFieldWidget textField =
                            new TextFieldWidget();
                    textField.setMaxLength(30);
                    textField.setOnCommit("puts(this)");
                    textField.fireAction();
                    handled = true;
                } else if ("puts".equals(command)) {
                    // The text is kept in draftDesc so that "wdzpc" still has it when the frame
                    // has no "sdes" widget.
                    draftDesc =
                            ((TextFieldWidget) args[0]).getLabel();
                    TextReflow reflow =
                            (TextReflow) wdzp.findByName("sdes");
                    if (reflow != null) {
                        reflow.setText(draftDesc);
                    }
                    handled = true;
                } else if ("check".equals(command)) {
                    // Asks for slot 1 for the local player's own id.
                    sendEquipSlot(Player.localPlayer.getId(), (byte) 1);

                    handled = true;
                }
                if (handled) {
                    return true;
                }
            }
        }

        //
        //   ckzp
        {
            Widget ckzp = MainMIDlet.getWidget("ckzp");
            if (ckzp != null) {
                boolean handled = false;
                // "roleid" was put on this frame's model by route 540. Every command below targets
                // that role.
                int roleId = ckzp.getOwner().getInt("roleid");

                if ("jfriend".equals(command)) {
                    ActivityScreen.sendCommandCode(roleId);
                    handled = true;
                } else if ("zsxh".equals(command)) {
                    PopupBox popup = ((PopupBox) ckzp);
                    MainMIDlet.showPopup(popup.getItemByName("xhmenu"));
                    handled = true;
                } else if ("zsegg".equals(command)) {
                    PopupBox popup = ((PopupBox) ckzp);
                    MainMIDlet.showPopup(popup.getItemByName("eggmenu"));
                    handled = true;
                } else if ("zs".equals(command)) {
                    // "zs" takes an item string and a count string, and the count must parse as an
                    // int.
                    String s = (String) args[0];
                    int count = Integer.parseInt((String) args[1]);
                    ActivityScreen.instance.sendRequest(roleId, s, count);
                    handled = true;
                } else if ("check".equals(command)) {
                    // Asks for slot 1 for the viewed role, where route 539 and 540 ask for slot 0.
                    sendEquipSlot(roleId, (byte) 1);
                    handled = true;
                } else if ("ckmes".equals(command)) {
                    // Shows the description received on route 540 in an alert with a single close
                    // button.
                    MainMIDlet.showAlertSafe(roleDesc, new String[]{"Quay lại"}, new String[]{"close"});
                    handled = true;
                }

                if (handled) {
                    return true;
                }
            }
        }

        //
        //   rlif
        if (handleRlifCommand(command, args)) {
            return true;
        }

        //
        //   flyg
        if (handleFlygCommand(command, args)) {
            return true;
        }

        //
        //   usch
        if (handleUschCommand(command, args)) {
            return true;
        }

        //
        //   ckxg
        if (handleCkxgCommand(command, args)) {
            return true;
        }

        //
        // ckzb
        {
            Widget ckzb = MainMIDlet.getWidget("ckzb");
            if (ckzb != null) {
                boolean handled = false;
                // Opens the "ckmu" sub-popup only for a non-empty item, and that item becomes the
                // popup's owner so "lookequip" can find it.
                if ("mene".equals(command)) {
                    GameItem item = (GameItem) args[0];
                    if (item != null && !item.isEmpty()) {
                        PopupBox popup =
                                ((PopupBox) ckzb).getItemByName("ckmu");
                        popup.setOwnerContainer((GameItem) args[0]);
                        MainMIDlet.showPopup(popup);
                    }
                    handled = true;
                } else if ("andlookequip".equals(command)) {
                    // The nested "ckzb" popup is added under the current model before it is shown.
                    PopupBox back =
                            ((PopupBox) ckzb).getItemByName("ckzb");
                    ckzb.getOwner().addChild(back, true);
                    MainMIDlet.showPopup(back);
                    handled = true;
                } else if ("lookequip".equals(command)) {
                    GameItem item;
                    // Layouts that are neither large nor small take the item from the owner of the
                    // current popup, which "mene" set. Large and small layouts get the item as the
                    // first argument.
                    if (!MainMIDlet.isLargeScreen()) {
                        MainMIDlet.getInstance();
                        if (!MainMIDlet.isSmallScreen()) {
                            item = (GameItem) UiLoader.getCurrentPopup().getOwner();
                        } else {
                            item = (GameItem) args[0];
                        }
                    } else {
                        item = (GameItem) args[0];
                    }

                    // Only a non-empty item is looked up by its id and type.
                    if (item != null && !item.isEmpty()) {
                        EquipmentController.sendRequestWithText(item.getId(), item.getType());
                    }
                    handled = true;
                }

                if (handled) {
                    return true;
                }
            }
        }

        //
        //   syse
        if (handleSyseCommand(command, args)) {
            return true;
        }

        // Ends a guide step started by route 498. The result goes to the player, and the runner
        // stored under "script" in the second argument is signalled.
        if ("ntguide".equals(command)) {
            Player.localPlayer.scriptResult = args[0];
            ScriptRunner runner = (ScriptRunner) ((ValueNode) args[1]).getValue("script");
            if (runner != null) {
                runner.signal();
            }
            return true;
        }

        return false;
    }

    /**
     * Creates the table on first use, so putMessage and removeMessagesOf work even before route
     * 508.
     */
    public final Hashtable getMessages() {
        if (messageById == null) {
            messageById = new Hashtable();
        }
        return messageById;
    }

    /**
     * Works in the opposite direction to loadItemInto: the stored object's values are copied into
     * the given item. Nothing happens for an unknown category or an id that isn't stored.
     */
    public final void fillFromStore(String category, GameItem item) {
        Integer id = new Integer(item.getId());
        GameItem target = null;
        if (category.equals("prop")) {
            target = (GameItem) propMap.get(id);
        } else if (category.equals("pequp") || category.equals("equp")) {
            target = (GameItem) equipMap.get(id);
        } else if (category.equals("fmla")) {
            target = (GameItem) formulaMap.get(id);
        } else if (category.equals("fb")) {
            target = (GameItem) fbMap.get(id);
        }
        if (target != null) {
            target.copyTo(item);
        }
    }

    /**
     * Declines every packet.
     */
    @Override
    public final boolean onIncoming(Packet packet) {
        return false;
    }

    /**
     * Clears the local player and the selected role. Route 508 calls it before building the new
     * player.
     */
    public final void reset() {
        Player.localPlayer = null;
        currentRole = null;
    }

    /**
     * Handles "go" with a pane name in the first argument and returns true only for a known pane.
     * Any other command returns false.
     */
    public boolean handleGoCommand(Object command, Object[] args) {
        int res = 0;
        if ("go".equals(command)) {

            String paneName = (String) args[0];

            // The chosen server record gives the user id, name and "adss" status. The request that
            // follows is the same codes 2 and 1 message that route 532 sends.
            if ("rllt".equals(paneName)) {
                MainFrameController.instance.userId = ((DataRecord) args[1]).getId();
                MainFrameController.instance.userName = ((DataRecord) args[1]).getName();
                MainFrameController.instance.statusText = ((DataRecord) args[1]).getString2("adss");
                MainMIDlet.runMenuAction(packetSender);
                packetSender.setSourceId(MainFrameController.instance.pendingPackets);
                packetSender.newMessage((byte) 2, (byte) 1)
                        .writeInt(MainMIDlet.loginMenu.getId())
                        .writeInt(MainFrameController.instance.userId)
                        .enqueue();
                res = 1;
            } else if ("rlif".equals(paneName)) {
                // Opens rlif on the local player and updates its buttons at once.
                refreshButtons(MainMIDlet.openFrame(paneName, Player.localPlayer));
                res = 1;
            } else if ("rlpg".equals(paneName)) {
                // Equipment state is reset before the frame loads. Page 0 is fired as the starting
                // page, and "pag3" is active only while hasUnsetItems holds.
                EquipmentController.instance.reset();
                Widget w = MainMIDlet.loadFrame(
                        paneName, Player.localPlayer);
                MainMIDlet.showWidget((Menu2) w);
                ((ActionWidget) w.findByName("pag0"))
                        .fireAction();
                ActionWidget pag3 =
                        (ActionWidget) w.findByName("pag3");
                pag3.setActive(EquipmentController.hasUnsetItems());

                res = 1;
            } else if ("talk".equals(paneName)) {
                // During a locked battle the chat panel stays closed, but the command still counts
                // as handled.
                if (BattleScene.current == null
                        || !BattleScene.current.isLocked()) {
                    ChatPanel.instance.openCurrent();
                }
                res = 1;
            } else if ("clog".equals(paneName)) {
                if (BattleScene.current == null
                        || !BattleScene.current.isLocked()) {
                    ChatPanel.instance.openLog();
                }
                res = 1;
            } else if ("pris".equals(paneName)) {
                ChatPanel.instance.onShow();
                res = 1;
            } else if ("rata".equals(paneName)) {
                ChatPanel.instance.openRata();
                res = 1;
            } else if ("magm".equals(paneName)) {
                if (MainMIDlet.isLargeScreen()) {
                    ActivityScreen.instance.switchPanel("magm");
                } else {
                    MainMIDlet.openFrame("magm", null);
                }
                res = 1;
            } else if ("flyg".equals(paneName)) {
                // Only sends the request; the frame itself is opened by route 520 when the reply
                // arrives.
                packetSender.newMessage((byte) 2, (byte) 8)
                        .enqueue();
                res = 1;
            } else if ("oltm".equals(paneName)) {
                long now = System.currentTimeMillis();
                StringBuffer buffer = new StringBuffer();
                buffer.append(MainFrameController.instance.userName).append("<br/>");
                String loginText = StringUtil.format("yyyy-MM-dd HH:mm", loginTime);
                buffer.append("Thời gian đăng nhập:")
                        .append(loginText).append("<br/>");
                // Example: a login at 10:00:00 read at 11:25:30 gives 5130 seconds, so 1 hour and
                // (5130 - 3600) / 60 = 25 minutes.
                long elapsedSeconds = (now - loginTime) / 1000;

                StringBuffer buffer2 = new StringBuffer();
                long hours = elapsedSeconds / 3600;
                long minutes = (elapsedSeconds - hours * 3600) / 60;
                if (hours != 0) {
                    buffer2.append(hours).append("giờ ");
                }
                // Any minute count below one is shown as one, which includes times under a minute
                // and exact whole hours.
                if (minutes <= 0) minutes = 1;
                buffer2.append(minutes).append("phút");
                buffer.append("Thời gian online:")
                        .append(buffer2.toString());

                MainMIDlet.showAlertSafe(buffer.toString(), new String[]{"Quay lại"}, new String[]{"close"});
                res = 1;
            } else if ("syse".equals(paneName)) {
                Widget w2 = MainMIDlet.openFrame("syse", new ValueNode());
                {
                    // Channel flags in channelLabels order, so index i here goes with
                    // channelLabels[i].
                    int[] filter_list = new int[6];
                    filter_list[0] = ChatManager.worldOpen;
                    filter_list[1] = ChatManager.mapOpen;
                    filter_list[2] = ChatManager.factionOpen;
                    filter_list[3] = ChatManager.groupOpen;
                    filter_list[4] = ChatManager.privateOpen;
                    filter_list[5] = ChatManager.systemOpen;

                    String text;
                    MainMIDlet.getInstance();
                    // Small screens store each label on the frame model under keys "0" to "7" and
                    // under the channel tags. Other layouts add rows with "tag", "left" and
                    // "right" to the two lists. "bases", "baop" and "syop" later read these keys
                    // and tags.
                    if (MainMIDlet.isSmallScreen()) {
                        for (int i = 0; i < displayLabels.length; i++) {
                            text = "";
                            switch (i) {
                                case 0:
                                    text = toggleLabel(RiskScene.blockedState);
                                    break;
                                case 1:
                                    text = toggleLabel(RiskScene.hideDetails);
                                    break;
                                case 2:
                                    text = viewModeLabel(RiskScene.animFrameB);
                                    break;
                                case 3:
                                    text = viewModeLabel(RiskScene.animFrameA);
                                    break;
                                case 4:
                                    text = toggleLabel(RiskScene.tickCounterA);
                                    break;
                                case 5:
                                    text = toggleLabel(RiskScene.tickCounterB);
                                    break;
                                case 6:
                                    text = new StringBuffer().append(RiskScene.idleValue).toString();
                                    break;
                                case 7:
                                    text = closeOpenLabel(RiskScene.tickCounterC);
                                    break;
                                default:
                                    break;
                            }

                            // Keys "0" to "7" are the same index that "bases" writes back when a
                            // setting changes.
                            w2.getOwner().setValue(new StringBuffer().append(i).toString(), text);
                        }

                        for (int i = 0; i < channelLabels.length; i++) {
                            text = toggleLabel(filter_list[i]);
                            w2.getOwner().setValue(channelLabels[i][1], text);
                        }
                    } else {
                        LayoutPanel list = (LayoutPanel) w2.findByName("libase");
                        for (int i = 0; i < displayLabels.length; i++) {
                            String left = displayLabels[i];
                            String right = "";
                            switch (i) {
                                case 0:
                                    right = toggleLabel(RiskScene.blockedState);
                                    break;
                                case 1:
                                    right = toggleLabel(RiskScene.hideDetails);
                                    break;
                                case 2:
                                    right = viewModeLabel(RiskScene.animFrameB);
                                    break;
                                case 3:
                                    right = viewModeLabel(RiskScene.animFrameA);
                                    break;
                                case 4:
                                    right = toggleLabel(RiskScene.tickCounterA);
                                    break;
                                case 5:
                                    right = toggleLabel(RiskScene.tickCounterB);
                                    break;
                                case 6:
                                    right = new StringBuffer().append(RiskScene.idleValue).toString();
                                    break;
                                case 7:
                                    right = closeOpenLabel(RiskScene.tickCounterC);
                                    break;
                                default:
                                    break;
                            }

                            // The row's "tag" holds the index as text, and "baop" parses it back
                            // with Integer.parseInt.
                            ValueNode node = new ValueNode();
                            node.setValue("tag", new StringBuffer().append(i).toString());
                            node.setValue("left", left);
                            node.setValue("right", right);
                            list.addItem(node);
                        }

                        LayoutPanel list2 = (LayoutPanel) w2.findByName("lichat");
                        for (int i = 0; i < channelLabels.length; i++) {
                            String left = channelLabels[i][0];
                            String right = toggleLabel(filter_list[i]);
                            ValueNode node = new ValueNode();
                            node.setValue("left", left);
                            node.setValue("right", right);
                            node.setValue("tag", channelLabels[i][1]);
                            list2.addItem(node);
                        }

                    }
                }
                res = 1;
            }
        }
        // res is set only for a listed pane, so anything else returns false.
        return res != 0;
    }

    /**
     * Works only while rlif is open. The add and remove pairs edit the point labels through
     * adjustPoints, and nothing reaches the server until "rlconfpt".
     */
    protected boolean handleRlifCommand(Object command, Object[] args) {
        boolean handled = false;
        Widget widget = MainMIDlet.getWidget("rlif");
        if (widget != null) {
            if ("cgif".equals(command)) {
                ScrollPane scroll = (ScrollPane) widget.findByName("inar");
                // The first child of the scroll pane's content must be a ChainEffect, and its
                // chain is reset. flyg and syse use the same pattern.
                ChainEffect effect = (ChainEffect) scroll.getContent().getFirstChild();
                effect.resetChain();
                handled = true;
            } else if ("uplv".equals(command)) {
                packetSender.newMessage((byte) 2, (byte) 5)
                        .enqueue();
                handled = true;
            } else if ("rladpw".equals(command)) {
                // Each ad/rd pair targets one stat: pw for strth, st for sprit, ht for habit, ed
                // for endur and ag for agil.
                adjustPoints(widget, "strth", true);
                handled = true;
            } else if ("rlrdpw".equals(command)) {
                adjustPoints(widget, "strth", false);
                handled = true;
            } else if ("rladst".equals(command)) {
                adjustPoints(widget, "sprit", true);
                handled = true;
            } else if ("rlrdst".equals(command)) {
                adjustPoints(widget, "sprit", false);
                handled = true;
            } else if ("rladht".equals(command)) {
                adjustPoints(widget, "habit", true);
                handled = true;
            } else if ("rlrdht".equals(command)) {
                adjustPoints(widget, "habit", false);
                handled = true;
            } else if ("rladed".equals(command)) {
                adjustPoints(widget, "endur", true);
                handled = true;
            } else if ("rlrded".equals(command)) {
                adjustPoints(widget, "endur", false);
                handled = true;
            } else if ("rladag".equals(command)) {
                adjustPoints(widget, "agil", true);
                handled = true;
            } else if ("rlrdag".equals(command)) {
                adjustPoints(widget, "agil", false);
                handled = true;
            } else if ("rlautopt".equals(command)) {
                // Labels are set to the stored stat plus the computed share, so earlier manual
                // edits are replaced and qiane shows 0.
                int[] add = GameController.computeAutoPoints(Player.localPlayer);
                if (add != null) {
                    int qfnd_add = add[0];
                    int mfnd_add = add[1];
                    int gynd_add = add[2];
                    int gyac_add = add[3];
                    int sdnd_add = add[4];
                    ((ActionWidget) widget.findByName("qiane")).setLabel("0");
                    ((ActionWidget) widget.findByName("strth")).setLabel(new Integer(mfnd_add + Player.localPlayer.getInt2("strth")).toString());
                    ((ActionWidget) widget.findByName("sprit")).setLabel(new Integer(qfnd_add + Player.localPlayer.getInt2("sprit")).toString());
                    ((ActionWidget) widget.findByName("habit")).setLabel(new Integer(Player.localPlayer.getInt2("habit") + gyac_add).toString());
                    ((ActionWidget) widget.findByName("endur")).setLabel(new Integer(Player.localPlayer.getInt2("endur") + gynd_add).toString());
                    ((ActionWidget) widget.findByName("agil")).setLabel(new Integer(Player.localPlayer.getInt2("agil") + sdnd_add).toString());
                }
                handled = true;
            } else if ("rlconfpt".equals(command)) {
                // Collects a stat name and Integer delta for every label above the stored value,
                // so labels at or below it are never sent.
                Vector list = new Vector(2, 2);
                String[] key_list;
                key_list = new String[]{"strth", "sprit", "habit", "endur", "agil"};
                for (int i = 0; i < key_list.length; i++) {
                    String key = key_list[i];
                    Widget temp = widget.findByName(key);
                    if (temp instanceof ActionWidget) {
                        ActionWidget act_clo = (ActionWidget) temp;
                        int old_value = Player.localPlayer.getInt2(key);
                        int new_value = Integer.parseInt(act_clo.getLabel());
                        if (new_value > old_value) {
                            list.addElement(key);
                            list.addElement(new Integer(new_value - old_value));
                        }
                    }
                }

                // Example: strth 10 to 12 and agil 5 to 6 give a count byte of 2, then "strth"
                // with 2 and "agil" with 1. With no increases nothing is sent.
                int length = list.size() / 2;
                if (length > 0) {
                    Packet packet = packetSender.newMessage((byte) 2, (byte) 6);
                    packet.writeByte(length);
                    for (int i = 0; i < length; i++) {
                        String key = (String) list.elementAt(i * 2);
                        int value = ((Integer) list.elementAt(i * 2 + 1)).intValue();
                        packet.writeString(key);
                        packet.writeShort(value);
                    }
                    packet.enqueue();
                }

                handled = true;
            } else if ("chagch".equals(command)) {
                // Paging state is reset before the first page offset is requested.
                MainFrameController.instance.resetState();
                packetSender.newMessage((byte) 2, (byte) 16)
                        .writeShort(MainFrameController.instance.pageOffset())
                        .enqueue();
                handled = true;
            } else if ("lookxg".equals(command)) {
                packetSender.newMessage((byte) 2, (byte) 18)
                        .enqueue();
                handled = true;
            } else if ("looksw".equals(command)) {
                packetSender.newMessage((byte) 2, (byte) 13)
                        .enqueue();
                handled = true;
            } else if ("showminep".equals(command)) {
                // Shows "wdzp" first so that routes 540 and 541 find it when they fill in the
                // local player's own data.
                MainMIDlet.createPopupShown("wdzp", new ValueNode());
                sendIdCommand(Player.localPlayer.getId());
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Declines every command. accepts asks it third.
     */
    protected boolean handleBaseCommand(Object command, Object[] args) {
        return false;
    }

    /**
     * Returns false when usch isn't open or the command isn't one of its names, so accepts moves
     * on. Every listed command counts as handled even when it does nothing.
     */
    protected boolean handleUschCommand(Object command, Object[] args) {
        boolean res = true;
        {
            Widget widget = MainMIDlet.getWidget("usch");
            if (widget == null) {
                res = false;
            } else {
                if ("des".equals(command)) {
                    chosenItem = (DataRecord) args[0];
                    // A click on the panel's paging item asks for the next page instead of showing
                    // a description.
                    if (MainFrameController.instance.isCurrentScreen((ValueNode) chosenItem)) {
                        packetSender.newMessage((byte) 2, (byte) 16)
                                .writeShort(MainFrameController.instance.nextPage())
                                .enqueue();
                    } else {
                        ((TextReflow) widget.findByName("desc")).setText(chosenItem.getString2("desc"));
                        MainMIDlet.getInstance();
                        if (MainMIDlet.isSmallScreen()) {
                            ((ActionWidget) widget.findByName("usech")).applyBinding(chosenItem.getByte("state") == 0);
                            ((ActionWidget) widget.findByName("remch")).applyBinding(chosenItem.getByte("state") == 1);
                        }
                    }
                } else if ("menu".equals(command)) {
                    // A null record shows a message instead of the menu. Otherwise items 1 to 3
                    // follow the paging state and items 4 and 5 the record's state.
                    chosenItem = (DataRecord) args[0];
                    if (chosenItem == null) {
                        MainMIDlet.showInfoNoIcon("Bạn hiện không có danh hiệu có thể dùng ");
                    } else {
                        PopupBox popup = ((Menu2) widget).getPopupByName("chmu");
                        Widget item;
                        item = popup.findByName("item1");
                        item.setVisible(MainFrameController.instance.isMultiPage());
                        item = popup.findByName("item2");
                        item.setVisible(MainFrameController.instance.hasNextPage());
                        item = popup.findByName("item3");
                        item.setVisible(MainFrameController.instance.hasPreviousPage());
                        byte state = chosenItem.getByte("state");
                        item = popup.findByName("item4");
                        item.setVisible(state == 0);
                        item = popup.findByName("item5");
                        item.setVisible(state == 1);
                        MainMIDlet.showPopup(popup);
                    }
                } else if ("pgup".equals(command)) {
                    packetSender.newMessage((byte) 2, (byte) 16)
                            .writeShort(MainFrameController.instance.previousPage())
                            .enqueue();
                } else if ("pgdw".equals(command)) {
                    packetSender.newMessage((byte) 2, (byte) 16)
                            .writeShort(MainFrameController.instance.nextPage())
                            .enqueue();
                } else if ("jump".equals(command)) {
                    // Asks for a page from 1 to the page count. "onac" then reads the value,
                    // stores it as the current page and requests that page's offset.
                    MainMIDlet.showInput("", 1, MainFrameController.instance.getPageCount(), null, "Nhập số trang ");
                } else if ("onac".equals(command)) {
                    int pageNo = MainMIDlet.getInputValue();
                    MainFrameController.instance.currentPage = pageNo;
                    packetSender.newMessage((byte) 2, (byte) 16)
                            .writeShort(MainFrameController.instance.pageOffset())
                            .enqueue();
                } else if ("usetitle".equals(command)) {
                    // Only a title in state 0 can be switched on, sent with byte 1. "cxtitle" only
                    // switches off a state-1 title with byte 0. Route 529 applies the result.
                    if (chosenItem != null && chosenItem.getByte("state") == 0) {
                        packetSender.newMessage((byte) 2, (byte) 17)
                                .writeInt(chosenItem.getId())
                                .writeByte(1)
                                .enqueue();
                    }
                } else if ("cxtitle".equals(command)) {
                    if (chosenItem != null && chosenItem.getByte("state") == 1) {
                        packetSender.newMessage((byte) 2, (byte) 17)
                                .writeInt(chosenItem.getId())
                                .writeByte(0)
                                .enqueue();
                    }
                } else {
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Returns false when ckxg isn't open or the command isn't one of its names.
     */
    protected boolean handleCkxgCommand(Object command, Object[] args) {
        boolean res = true;
        {
            Widget widget = MainMIDlet.getWidget("ckxg");
            if (widget == null) {
                res = false;
            } else {
                MainMIDlet.getInstance();
                // "selt" is handled only on small screens; elsewhere it ends in the else branch
                // and is declined. The "cxxg" button is active while something is chosen.
                if (MainMIDlet.isSmallScreen() && "selt".equals(command)) {
                    chosenItem = (DataRecord) args[0];
                    ((ActionWidget) widget.findByName("cxxg")).applyBinding(chosenItem != null);
                    if (chosenItem == null) {
                        ((TextReflow) widget.findByName("desc")).setText("");
                    } else {
                        ((TextReflow) widget.findByName("desc")).setText(chosenItem.getString2("desc"));
                    }
                } else if ("menu".equals(command)) {
                    chosenItem = (DataRecord) args[0];
                    if (chosenItem != null) {
                        PopupBox popup =
                                ((Menu2) widget).getPopupByName("xgmu");
                        MainMIDlet.showPopup(popup);
                    }
                } else if ("desc".equals(command)) {
                    if (chosenItem != null) {
                        MainMIDlet.showAlertSafe(chosenItem.getString2("desc"), new String[]{"Quay lại"}, new String[]{"close"});
                    }
                } else if ("loseeff".equals(command)) {
                    // Sends codes 2 and 19 with the chosen id, and route 531 then removes that
                    // row.
                    if (chosenItem != null) {
                        packetSender.newMessage((byte) 2, (byte) 19)
                                .writeInt(chosenItem.getId())
                                .enqueue();
                    }
                } else {
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Role list and role creation commands, active only while rllt is open. Every change runs
     * saveRoleFields with the current name so the preview redraws.
     */
    protected boolean handleRlltCommand(Object command, Object[] args) {
        boolean handled = false;

        {
            Widget rlltW = MainMIDlet.getWidget("rllt");
            if (rlltW != null) {
                if ("exitmain".equals(command)) {
                    MainFrameController.instance.exitToMain();
                    handled = true;
                } else if ("sexs".equals(command)) {
                    // sexs, jobs, cloths and heads each take their new code from the first
                    // argument.
                    sexCode = ((String) args[0]);
                    saveRoleFields(sexCode, jobCode, headCode, colorCode,
                            ((TextFieldWidget) rlltW.findByName("name")).getLabel());
                    handled = true;
                } else if ("jobs".equals(command)) {
                    jobCode = ((String) args[0]);
                    saveRoleFields(sexCode, jobCode, headCode, colorCode,
                            ((TextFieldWidget) rlltW.findByName("name")).getLabel());
                    handled = true;
                } else if ("cloths".equals(command)) {
                    colorCode = ((String) args[0]);
                    saveRoleFields(sexCode, jobCode, headCode, colorCode,
                            ((TextFieldWidget) rlltW.findByName("name")).getLabel());
                    handled = true;
                } else if ("heads".equals(command)) {
                    headCode = ((String) args[0]);
                    saveRoleFields(sexCode, jobCode, headCode, colorCode,
                            ((TextFieldWidget) rlltW.findByName("name")).getLabel());
                    handled = true;
                } else if ("headsd".equals(command)) {
                    // Head cycle: 01, 02, 03, then back to 01. An unrecognised or empty code
                    // becomes 01.
                    if ("01".equals(headCode)) {
                        headCode = ("02");
                    } else if ("02".equals(headCode)) {
                        headCode = ("03");
                    } else {
                        headCode = ("01");
                    }

                    ((SpriteBox) rlltW.findByName("headI")).setImageName("rlt_" + sexCode + "_" + headCode + ".cpng");

                    saveRoleFields(sexCode, jobCode, headCode, colorCode,
                            ((TextFieldWidget) rlltW.findByName("name")).getLabel());
                    handled = true;
                } else if ("headsu".equals(command)) {
                    // Opposite direction: 01, 03, 02, then 01. The image name is rebuilt from the
                    // sex and head codes.
                    if ("01".equals(headCode)) {
                        headCode = ("03");
                    } else if ("03".equals(headCode)) {
                        headCode = ("02");
                    } else {
                        headCode = ("01");
                    }

                    ((SpriteBox) rlltW.findByName("headI")).setImageName("rlt_" + sexCode + "_" + headCode + ".cpng");

                    saveRoleFields(sexCode, jobCode, headCode, colorCode,
                            ((TextFieldWidget) rlltW.findByName("name")).getLabel());

                    handled = true;
                } else if ("coloru".equals(command)) {
                    // Colour steps use the same two orders: "coloru" goes 01, 03, 02, and "colord"
                    // goes 01, 02, 03.
                    if ("01".equals(colorCode)) {
                        colorCode = "03";
                    } else if ("03".equals(colorCode)) {
                        colorCode = "02";
                    } else {
                        colorCode = "01";
                    }
                    ((SpriteBox) rlltW.findByName("colorI")).setImageName("ui_loin_" + colorCode + ".cpng");
                    saveRoleFields(sexCode, jobCode, headCode, colorCode,
                            ((TextFieldWidget) rlltW.findByName("name")).getLabel());
                    handled = true;
                } else if ("colord".equals(command)) {
                    if ("01".equals(colorCode)) {
                        colorCode = ("02");
                    } else if ("02".equals(colorCode)) {
                        colorCode = ("03");
                    } else {
                        colorCode = ("01");
                    }
                    ((SpriteBox) rlltW.findByName("colorI")).setImageName("ui_loin_" + colorCode + ".cpng");

                    saveRoleFields(sexCode, jobCode, headCode, colorCode,
                            ((TextFieldWidget) rlltW.findByName("name")).getLabel());

                    handled = true;
                } else if ("dlrl".equals(command)) {
                    // Deletion (codes 2 and 20) and selection (codes 2 and 4, with the sender's
                    // sequence) are sent only for a non-empty role.
                    if (!currentRole.isEmpty()) {
                        packetSender.newMessage((byte) 2, (byte) 20)
                                .writeInt(currentRole.getId())
                                .enqueue();
                    }
                    handled = true;
                } else if ("slrl".equals(command)) {
                    if (!currentRole.isEmpty()) {
                        packetSender.newMessage((byte) 2, (byte) 4)
                                .writeInt(currentRole.getId())
                                .writeInt(packetSender.getSequence())
                                .enqueue();
                    }
                    handled = true;
                } else if ("cjjs".equals(command)) {
                    String s = ((TextFieldWidget) rlltW.findByName("name")).getLabel();
                    // An empty or null name shows a prompt instead of sending anything.
                    if (s == null || "".equals(s)) {
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("input_mes", new String[]{"Tên nhân vật"}));
                    } else {

                        // The fields go out in the order job, sex, head, colour, name, which
                        // differs from the order the codes are stored in.
                        packetSender.newMessage((byte) 2, (byte) 2)
                                .writeString(jobCode)
                                .writeString(sexCode)
                                .writeString(headCode)
                                .writeString(colorCode)
                                .writeString(s)
                                .enqueue();
                        currentRole = null;
                    }

                    handled = true;
                } else if ("chang".equals(command)) {
                    MainMIDlet.getInstance();
                    // Small screens get the role as the second argument. An empty slot resets the
                    // codes to m, wj, 02, 01 and shows "rllt2"; a role that exists shows its job
                    // image in "rllt1".
                    if (MainMIDlet.isSmallScreen()) {
                        currentRole = ((Player) args[1]);
                        ScrollPane scrollPane = (ScrollPane) rlltW.findByName("inar");
                        scrollPane.refresh();

                        Widget rme;
                        if (currentRole.isEmpty()) {
                            rme = ((Menu2) rlltW).getItem("rllt2");
                            sexCode = "m";
                            jobCode = "wj";
                            headCode = "02";
                            colorCode = "01";

                            this.applyAvatar(rme, sexCode, jobCode, headCode, colorCode);
                            this.saveRoleFields(sexCode, jobCode, headCode, colorCode, "");

                        } else {
                            rme = ((Menu2) rlltW).getItem("rllt1");
                            String s = currentRole.getString2("job");
                            ((SpriteBox) rme.findByName("crimh")).setImageName("ui_cr_" + s + ".cpng");
                        }
                        // The role becomes the owner of the detail panel, and the panel is
                        // scrolled into view.
                        currentRole.addChild(rme, true);
                        scrollPane.scrollIntoView(rme);

                    } else {
                        // Other layouts get the row widget first and the role second. Every empty
                        // row shows "cjim" and drops its sprite, while filled rows hide it.
                        Widget menu7 = (Widget) args[0];
                        ScrollPane scrollPane = (ScrollPane) rlltW.findByName("inar");
                        scrollPane.refresh();
                        currentRole = ((Player) args[1]);
                        LayoutPanel list = (LayoutPanel) rlltW.findByName("lt");
                        Widget menu2;
                        for (menu2 = list.firstSelectable(); menu2 != null; menu2 = menu2.nextSibling) {
                            Player ite = (Player) menu2.getOwner();
                            if (ite.isEmpty()) {
                                menu2.findByName("cjim").setVisible(true);
                                ite.setSprite(null);
                                ite.notifyChanged("anmt");
                            } else {
                                menu2.findByName("cjim").setVisible(false);
                            }
                        }

                        ActionWidget rls = (ActionWidget) rlltW.findByName("rme");

                        Widget rme;
                        // An empty slot resets the codes to m, wj, 01, 01 and turns the main
                        // button into "cjjs". A role that exists fills the name, job and grade
                        // fields and turns the button into "slrl".
                        if (currentRole.isEmpty()) {
                            rme = ((Menu2) rlltW).getItem("rllt2");
                            menu7.findByName("cjim").setVisible(false);

                            sexCode = "m";
                            jobCode = "wj";
                            headCode = "01";
                            colorCode = "01";

                            this.applyAvatar(rme, sexCode, jobCode, headCode, colorCode);
                            this.saveRoleFields(sexCode, jobCode, headCode, colorCode, "");

                            if (rls != null) {
                                rls.setLabel("T\u1ea1o");
                                rls.setActionName("cjjs");
                            }
                        } else {
                            rme = ((Menu2) rlltW).getItem("rllt1");
                            menu7.findByName("cjim").setVisible(false);
                            ((EditBox) rme.findByName("name")).setLabel(currentRole.getName());
                            ((EditBox) rme.findByName("job")).setLabel((String) currentRole.getValue("job"));
                            ((EditBox) rme.findByName("grade")).setLabel(currentRole.getGrade());
                            if (rls != null) {
                                rls.setLabel("Vào");
                                rls.setActionName("slrl");
                            }
                        }
                        scrollPane.scrollIntoView(rme);
                    }

                    handled = true;
                }
            }
        }

        return handled;
    }

    /**
     * Fly-slot commands, active only while flyg is open. "cmen" and "rmen" pick a row into
     * flySlot, and the other commands act on that row.
     */
    protected boolean handleFlygCommand(Object command, Object[] args) {
        boolean handled = false;
        {
            Widget widget = MainMIDlet.getWidget("flyg");
            if (widget != null) {
                if ("cgif".equals(command)) {
                    ScrollPane scroll = (ScrollPane) widget.findByName("inar");
                    ChainEffect effect = (ChainEffect) scroll.getContent().getFirstChild();
                    effect.resetChain();
                    handled = true;
                } else if ("cmen".equals(command)) {
                    // "cmen" offers only "ftxt", which needs just name, x and y, so it fits rows
                    // that have no "rid".
                    flySlot = (ValueNode) args[0];

                    String[] keys = {"ftxt"};
                    String[] disables = {"fdel", "fset"};
                    MainMIDlet.getInstance();
                    // Small screens switch the buttons through applyToggleStates; other layouts
                    // show the "menu" popup with the fly label set.
                    if (MainMIDlet.isSmallScreen()) {
                        MainFrameController.applyToggleStates(widget, keys, disables);

                    } else {
                        PopupBox menu =
                                ((Menu2) widget).getPopupByName("menu");
                        String name = new StringBuffer("Bay đến").append(flySlot.getString("name")).toString();
                        ((ActionWidget) menu.findByName("ftxt"))
                                .setLabel(name);
                        MainFrameController.setComponentsVisible(menu, keys, disables);
                        MainMIDlet.showPopup(menu);
                    }
                    handled = true;
                } else if ("rmen".equals(command)) {
                    flySlot = (ValueNode) args[0];

                    String[] keys;
                    String[] disables;
                    // An empty name marks an empty slot, which offers only "fset". A filled slot
                    // offers fly and delete.
                    if ("".equals(flySlot.getString("name"))) {
                        keys = new String[]{"fset"};
                        disables = new String[]{"ftxt", "fdel"};
                    } else {
                        keys = new String[]{"ftxt", "fdel"};
                        disables = new String[]{"fset"};
                    }
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        MainFrameController.applyToggleStates(widget, keys, disables);
                    } else {
                        PopupBox menu =
                                ((Menu2) widget).getPopupByName("menu");
                        String name = new StringBuffer("Bay đến ").append(flySlot.getString("name")).toString();
                        ((ActionWidget) menu.findByName("ftxt"))
                                .setLabel(name);
                        MainFrameController.setComponentsVisible(menu, keys, disables);
                        MainMIDlet.showPopup(menu);
                    }
                    handled = true;
                } else if ("ftxt".equals(command)) {
                    // Without a picked row the command is taken but does nothing.
                    if (flySlot == null) {
                        handled = true;
                        return handled;
                    }

                    String name = flySlot.getString("name");
                    int x = Integer.parseInt(flySlot.getString("x"));
                    int y = Integer.parseInt(flySlot.getString("y"));
                    MainMIDlet.showWidget(
                            ActivityScreen.instance.loadRiskScreen());
                    // The map screen is shown before the move is sent. The message uses codes 3
                    // and 5, carries the current map id, the name and the coordinates as bytes,
                    // and then clears flySlot.
                    packetSender.newMessage((byte) 3, (byte) 5)
                            .writeInt(RiskScene.instance.getMapId())
                            .writeString(name)
                            .writeByte(x)
                            .writeByte(y)
                            .enqueue();
                    flySlot = null;

                    handled = true;
                } else if ("fset".equals(command)) {
                    if (flySlot == null) {
                        handled = true;
                        return handled;
                    }

                    // Saving a position is refused while sitting. Otherwise the slot's rid and the
                    // current tile are sent, and route 521 updates the row.
                    if (Player.localPlayer.isSitting()) {
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("role_fxq0"));
                        handled = true;
                        return handled;
                    }

                    // "rid" must hold decimal text, as the rows from route 520 do.
                    int rid = Integer.parseInt(flySlot.getString("rid"));
                    int x = Player.localPlayer.getCharacter().tileX;
                    int y = Player.localPlayer.getCharacter().tileY;

                    packetSender.newMessage((byte) 2, (byte) 9)
                            .writeInt(rid)
                            .writeByte(x)
                            .writeByte(y)
                            .enqueue();
                    handled = true;
                } else if ("fdel".equals(command)) {
                    if (flySlot == null) {
                        handled = true;
                        return handled;
                    }
                    int rid = Integer.parseInt(flySlot.getString("rid"));
                    String name = flySlot.getString("name");
                    int x = Integer.parseInt(flySlot.getString("x"));
                    int y = Integer.parseInt(flySlot.getString("y"));

                    // Sends the slot's stored fields under codes 2 and 10, and route 522 clears
                    // the row.
                    packetSender.newMessage((byte) 2, (byte) 10)
                            .writeInt(rid)
                            .writeString(name)
                            .writeByte(x)
                            .writeByte(y)
                            .enqueue();
                    handled = true;
                }
            }
        }

        return handled;
    }

    /**
     * Display and chat settings, active only while syse is open. Changes are stored locally here,
     * and only "syseb" sends them to the server.
     */
    protected boolean handleSyseCommand(Object command, Object[] args) {
        boolean handled = true;

        {
            Widget syse = MainMIDlet.getWidget("syse");
            if (syse == null) {
                handled = false;
            } else {
                // Sends the three counters and the chat channel string, then closes the frame
                // through "!back".
                if ("syseb".equals(command)) {
                    sendPrefs();
                    sendChatChannels();
                    UiLoader.handleAction(new NamedArgs("!back"));

                } else if ("cgif".equals(command)) {
                    ScrollPane scroll = (ScrollPane) syse.findByName("inr");
                    ChainEffect effect = (ChainEffect) scroll.getContent().getFirstChild();
                    effect.resetChain();
                } else if ("bases".equals(command)) {
                    // Small-screen form: the first argument is the setting index as text, and the
                    // second is 0 for the previous value or anything else for the next.
                    int i1 = Integer.parseInt((String) args[0]);
                    int idx2 = Integer.parseInt((String) args[1]);

                    String str = "";
                    // Cases 0, 1, 2, 3 and 6 also persist the value under "uhmp", "umap", "uanmt",
                    // "oname" and "mapsee". Counters A, B and C are only flipped here and reach
                    // the server through sendPrefs.
                    switch (i1) {
                        case 0:
                            RiskScene.blockedState = (RiskScene.blockedState == 0 ? 1 : 0);
                            str = toggleLabel(RiskScene.blockedState);
                            MainMIDlet.userSettings.putInt("uhmp", RiskScene.blockedState);
                            break;
                        case 1:
                            RiskScene.hideDetails = (RiskScene.hideDetails == 0 ? 1 : 0);
                            str = toggleLabel(RiskScene.hideDetails);
                            MainMIDlet.userSettings.putInt("umap", RiskScene.hideDetails);
                            break;
                        case 2:
                            if (idx2 == 0) {
                                RiskScene.prevAnimFrameB();
                            } else {
                                RiskScene.nextAnimFrameB();
                            }
                            str = viewModeLabel(RiskScene.animFrameB);
                            MainMIDlet.userSettings.putInt("uanmt", RiskScene.animFrameB);
                            break;
                        case 3:
                            if (idx2 == 0) {
                                RiskScene.prevAnimFrameA();
                            } else {
                                RiskScene.nextAnimFrameA();
                            }
                            str = viewModeLabel(RiskScene.animFrameA);
                            MainMIDlet.userSettings.putInt("oname", RiskScene.animFrameA);
                            break;
                        case 4:
                            RiskScene.tickCounterA = (RiskScene.tickCounterA == 0 ? 1 : 0);
                            str = toggleLabel(RiskScene.tickCounterA);
                            break;
                        case 5:
                            RiskScene.tickCounterB = (RiskScene.tickCounterB == 0 ? 1 : 0);
                            str = toggleLabel(RiskScene.tickCounterB);
                            break;
                        case 6:
                            // Previous value: 5 to 30, 30 to 20, 20 to 5, and any other value to
                            // 10. Next value goes through pageSizeFor: 10 to 20, 20 to 5, 5 to 10.
                            if (idx2 == 0) {
                                switch (RiskScene.idleValue) {
                                    case 5:
                                        RiskScene.idleValue = (30);
                                        break;
                                    case 20:
                                        RiskScene.idleValue = (5);
                                        break;
                                    case 30:
                                        RiskScene.idleValue = (20);
                                        break;
                                    default:
                                        RiskScene.idleValue = (10);
                                }
                            } else {
                                RiskScene.idleValue = pageSizeFor(RiskScene.idleValue);
                            }
                            str = new StringBuffer().append(RiskScene.idleValue).toString();
                            MainMIDlet.userSettings.putInt("mapsee", RiskScene.idleValue);
                            break;
                        case 7:
                            RiskScene.tickCounterC = (RiskScene.tickCounterC == 0 ? 1 : 0);
                            str = closeOpenLabel(RiskScene.tickCounterC);
                            break;
                        default:
                            break;
                    }
                    // The new label goes back on the frame model under the same index key the pane
                    // used when it was opened.
                    syse.getOwner()
                            .setValue(new StringBuffer().append(i1).toString(), str);
                    MainMIDlet.saveSettings();
                } else if ("baop".equals(command)) {
                    // Large-screen form: the row's "tag" gives the index, and multi-value settings
                    // always step forward.
                    ValueNode node = (ValueNode) args[0];
                    int i1 = Integer.parseInt(node.getString("tag"));
                    String str = "";
                    switch (i1) {
                        case 0:
                            RiskScene.blockedState = (RiskScene.blockedState == 0 ? 1 : 0);
                            str = toggleLabel(RiskScene.blockedState);
                            MainMIDlet.userSettings.putInt("uhmp", RiskScene.blockedState);
                            break;
                        case 1:
                            RiskScene.hideDetails = (RiskScene.hideDetails == 0 ? 1 : 0);
                            str = toggleLabel(RiskScene.hideDetails);
                            MainMIDlet.userSettings.putInt("umap", RiskScene.hideDetails);
                            break;
                        case 2:
                            RiskScene.nextAnimFrameB();

                            str = viewModeLabel(RiskScene.animFrameB);
                            MainMIDlet.userSettings.putInt("uanmt", RiskScene.animFrameB);
                            break;
                        case 3:
                            RiskScene.nextAnimFrameA();

                            str = viewModeLabel(RiskScene.animFrameA);
                            MainMIDlet.userSettings.putInt("oname", RiskScene.animFrameA);
                            break;
                        case 4:
                            RiskScene.tickCounterA = (RiskScene.tickCounterA == 0 ? 1 : 0);
                            str = toggleLabel(RiskScene.tickCounterA);
                            break;
                        case 5:
                            RiskScene.tickCounterB = (RiskScene.tickCounterB == 0 ? 1 : 0);
                            str = toggleLabel(RiskScene.tickCounterB);
                            break;
                        case 6:
                            RiskScene.idleValue = pageSizeFor(RiskScene.idleValue);

                            str = new StringBuffer().append(RiskScene.idleValue).toString();
                            MainMIDlet.userSettings.putInt("mapsee", RiskScene.idleValue);
                            break;
                        case 7:
                            RiskScene.tickCounterC = (RiskScene.tickCounterC == 0 ? 1 : 0);
                            str = closeOpenLabel(RiskScene.tickCounterC);
                            break;
                        default:
                            str = "";
                            break;
                    }

                    node.setValue("right", str);
                    MainMIDlet.saveSettings();
                } else if ("syop".equals(command)) {
                    // Small screens use the frame model with the channel tag from the first
                    // argument; other layouts use the row node and its "tag".
                    ValueNode node;
                    String key;
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        node = syse.getOwner();
                        key = (String) args[0];
                    } else {
                        node = (ValueNode) args[0];
                        key = node.getString("tag");
                    }
                    String status;
                    if ("world".equals(key)) {
                        ChatManager.worldOpen = (ChatManager.worldOpen == 0 ? 1 : 0);
                        status = toggleLabel(ChatManager.worldOpen);
                    } else if ("map".equals(key)) {
                        ChatManager.mapOpen = (ChatManager.mapOpen == 0 ? 1 : 0);
                        status = toggleLabel(ChatManager.mapOpen);
                    } else if ("factn".equals(key)) {
                        ChatManager.factionOpen = (ChatManager.factionOpen == 0 ? 1 : 0);
                        status = toggleLabel(ChatManager.factionOpen);
                    } else if ("group".equals(key)) {
                        ChatManager.groupOpen = (ChatManager.groupOpen == 0 ? 1 : 0);
                        status = toggleLabel(ChatManager.groupOpen);
                    } else if ("prvte".equals(key)) {
                        ChatManager.privateOpen = (ChatManager.privateOpen == 0 ? 1 : 0);
                        status = toggleLabel(ChatManager.privateOpen);
                    } else if ("systm".equals(key)) {
                        ChatManager.systemOpen = (ChatManager.systemOpen == 0 ? 1 : 0);
                        status = toggleLabel(ChatManager.systemOpen);
                    } else {
                        // An unknown key changes no flag and writes an empty label.
                        status = "";
                    }

                    // Chat flags aren't written to userSettings here; they are sent as a channel
                    // string when "syseb" runs.
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        node.setValue(key, status);
                    } else {
                        node.setValue("right", status);
                    }
                } else {
                    // Any other name is declined so accepts can go on to "ntguide".
                    handled = false;
                }
            }
        }
        return handled;
    }
}
