/*
 * Handles the role's life skills, skill learning, production, gathering and the "xfxx" stuff
 * screen from both server packets and UI commands. Packets that reach onOutgoing go through
 * showGateway, which reads each body in wire order and fills records, list panels and the fields
 * of this class. UI actions reach accepts, which tries each handler in a fixed order and stops at
 * the first that claims the key. Fields such as selectedItem, selectedProduct, currentTag,
 * pendingTag, m_itemList and currentSkill are set by commands and read by later packets, so
 * several routes depend on an earlier command. Progress gauges run as tasks on
 * TaskWorker.incWorker, are advanced in process and send a request when full.
 */
package unnamed;

import unnamed.ArgsPredicate;
import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One object serves as the packet handler, the command predicate and the task owner. The
 * scheduling calls pass `this` together with a task id (5256192, 5256448 or 5256704), and the same
 * pair is used later to test for or remove that task.
 */
public class SkillFrame implements ArgsPredicate, SceneNames, MessageListener2, Task, ProductLabels {
    /**
     * Dispatches on the route number and reads the packet body in exactly the order the fields
     * were written, so every read must stay in step with the sender. Returns true for each route
     * it knows and false otherwise, and onOutgoing passes that result on.
     */
    private boolean showGateway(int routeType, Packet packet) {
        // Shared loop counter for the cases that count with i. Only one case runs per call, so it
        // always starts at 0.
        int i = 0;
        switch (routeType) {
            case 1535: {
                // The count is a short, so a count of zero or less reads no records. Each record
                // is stored in itemList2 under its id, and a repeated id replaces the earlier
                // record.
                short count = packet.readShort();
                while (i < count) {
                    DataRecord record = new GameItem();
                    // load reads from the body's input stream with the "skil" layout, which leaves
                    // the stream at the start of the next record.
                    record.load(packet.body.input, "skil");
                    Player.localPlayer.itemList2.put(new Integer(record.getId()), record);
                    i++;
                }
                return true;
            }
            case 1538: {
                // Opens the "scst" frame bound to the local player and fills its "nlist" panel.
                // The count is a byte, so at most 127 records arrive.
                LayoutPanel list = (LayoutPanel) MainMIDlet.openFrame("scst", Player.localPlayer).findByName("nlist");
                byte count = packet.readByte();
                DataRecord[] records = new DataRecord[count];
                while (i < count) {
                    records[i] = new DataRecord();
                    records[i].load(packet.body.input, "pskil");
                    // Each list entry built in this file gets "left" and "right" values before it
                    // is added. Here they are the skill's name and grade.
                    records[i].setValue("left", records[i].getString("name"));
                    records[i].setValue("right", records[i].getString("grade"));
                    list.addItem(records[i]);
                    i++;
                }
                return true;
            }
            case 1539: {
                // Refreshes the currently chosen life skill, so selectedItem must already have
                // been set by "des", "sitem" or "sclb". The fresh record goes to registerTag,
                // while selectedItem only takes its values through copyTo.
                Widget orig_menu = MainMIDlet.getWidget("scst");
                DataRecord record = new DataRecord();
                record.load(packet.body.input, "pskil");
                record.copyTo(selectedItem);
                // After copyTo, left and right are rebuilt from the updated name and grade. The
                // "pslver" and "pexp" labels of the open "scst" frame are refreshed from the same
                // record.
                selectedItem.setValue("left", selectedItem.getString("name"));
                selectedItem.setValue("right", selectedItem.getString("grade"));
                ((EditBox) orig_menu.findByName("pslver")).setLabel(selectedItem.getString("slver"));
                ((EditBox) orig_menu.findByName("pexp")).setLabel(selectedItem.getString("exp"));
                // The loaded record itself, not selectedItem, is handed to the player's tag
                // registry.
                Player.localPlayer.registerTag(record);
                return true;
            }
            case 1540: {
                // The current popup is closed first, so the "dxlt" type list replaces it rather
                // than stacking on top of it.
                MainMIDlet.closePopup();
                LayoutPanel list = (LayoutPanel) MainMIDlet.createPopupShown("dxlt", null).findByName("nmenu");
                list.invalidateAncestors();
                short count = packet.readShort();
                while (i < count) {
                    ValueNode entry = new ValueNode();
                    // Each entry is a tag followed by a name, and the name doubles as the
                    // displayed "txt". Each entry's action has the form
                    // "seltftype(<currentTag>,this.datapd)". With currentTag "ck" that is
                    // "seltftype(ck,this.datapd)", which reaches the seltftype branch of
                    // handleSkillMenu.
                    String tag = packet.readString();
                    String name = packet.readString();
                    entry.setValue("tag", tag);
                    entry.setValue("name", name);
                    entry.setValue("txt", name);
                    ((FocusableItem) list.addItem(entry)).setActionName(new StringBuffer("seltftype(").append(currentTag).append(",this.datapd)").toString());
                    i++;
                }
                // One extra entry is always appended after the server's entries. Its action
                // "forgetskill" makes handleSkillMenu send message 2/12 with currentTag.
                ValueNode forgetEntry = new ValueNode();
                forgetEntry.setValue("txt", "Quên kĩ năng");
                ((FocusableItem) list.addItem(forgetEntry)).setActionName("forgetskill");
                return true;
            }
            case 1541: {
                // A paging reply reuses the "sclt" screen when it is already current. Otherwise
                // the screen is opened fresh.
                Menu2 orig_menu = UiLoader.getCurrentScreen();
                if (!"sclt".equals(orig_menu.name)) {
                    orig_menu = MainMIDlet.openFrame("sclt", null);
                }
                LayoutPanel list = (LayoutPanel) orig_menu.findByName("list");
                // Java evaluates arguments left to right, so the first short read is the second
                // argument of updatePageLabel and the next short is the third. Both are read
                // before the row count.
                MainFrameController.instance.updatePageLabel(list, packet.readShort(), packet.readShort(), orig_menu.findByName("pag"));
                short count = packet.readShort();
                for (int row = 0; row < count; row++) {
                    DataRecord product = new DataRecord();
                    product.setInt2("id", packet.readInt());
                    product.setString("name", packet.readString());
                    product.setString("icon", packet.readString());
                    product.setInt2("hlz", packet.readShort());
                    // Each product carries a byte count of components. Each component is name,
                    // icon, byte num, byte flag, then its needed amounts.
                    byte componentCount = packet.readByte();
                    ChainHead components = new ChainHead();
                    int componentIndex = 0;
                    while (componentIndex < componentCount) {
                        DataRecord component = new DataRecord();
                        component.setString("name", packet.readString());
                        component.setString("icon", packet.readString());
                        component.setInt2("num", packet.readByte());
                        int flag = (int) packet.readByte();
                        component.setInt2("flag", flag);
                        // A flag of 1 means three shorts follow (pknum0, pknum1, pknum2), one per
                        // slot. Any other flag means a single pknum0. refreshProduceLabels later
                        // picks among these by the selected slot.
                        if (flag == 1) {
                            for (int slot = 0; slot < 3; slot++) {
                                component.setInt2("pknum" + slot, packet.readShort());
                            }
                        } else {
                            component.setInt2("pknum0", packet.readShort());
                        }
                        components.add(component);
                        componentIndex++;
                    }
                    // The component chain is stored under "clist". The "produ" command, route 1543
                    // and refreshProduceLabels all read it back from the record.
                    product.setValue("clist", components);
                    // The product itself follows the same flag rule: three pjnum values when the
                    // flag is 1, otherwise only pjnum0.
                    int flag = (int) packet.readByte();
                    product.setInt2("flag", flag);
                    if (flag == 1) {
                        for (int slot = 0; slot < 3; slot++) {
                            product.setInt2("pjnum" + slot, packet.readShort());
                        }
                    } else {
                        product.setInt2("pjnum0", packet.readShort());
                    }
                    // The list row shows the product name on the left and its hlz value on the
                    // right.
                    product.setValue("left", product.getValue("name"));
                    product.setValue("right", product.getValue("hlz"));
                    list.addItem(product);
                }
                // Called once after all rows are added, so the panel's trailing paging entry comes
                // after the new rows.
                MainFrameController.instance.refreshMoreItem(list);
                return true;
            }
            case 1542: {
                // Shows one item's detail in the first place that accepts it, tried in a fixed
                // order. Every path returns true, and showDetailBox is the last fallback on each
                // screen size.
                DataRecord equip = new GameItem();
                equip.load(packet.body.input, "fmla");
                if (MainMIDlet.isLargeScreen()) {
                    // On large screens the order is: "nbuy"/"bmen", "tkrw"/"jlxx", the "mbuy"
                    // menu's "scmg" pane, the "pmh" item menu, then the detail box.
                    if (EquipmentController.setEquipDescOpen("nbuy", "bmen", (GameItem) equip)) {
                        return true;
                    }
                    if (EquipmentController.setEquipDescOpen("tkrw", "jlxx", (GameItem) equip)) {
                        return true;
                    }
                    Widget buyMenu = MainMIDlet.getWidget("mbuy");
                    if (buyMenu != null) {
                        Widget scrollPane = MainMIDlet.getWidget("scmg");
                        // If the "scmg" pane is not shown yet, it is taken from the "mbuy" menu
                        // and shown before its "desc" text is set.
                        if (scrollPane == null) {
                            scrollPane = ((Menu2) buyMenu).getItem("scmg");
                            MainMIDlet.showWidget(scrollPane);
                        }
                        TextReflow tr = (TextReflow) scrollPane.findByName("desc");
                        tr.setText(((GameItem) equip).getDetail());
                        return true;
                    }
                    Widget pmhMenu = MainMIDlet.getWidget("pmh");
                    if (EquipmentController.instance.showItemMenu(pmhMenu, (GameItem) equip)) {
                        return true;
                    }
                    EquipmentController.showDetailBox(((GameItem) equip).getDetail());
                    return true;
                }
                MainMIDlet.getInstance();
                // On small screens six named screens are tried in order (wdpm, llpm, mbuy, nbuy,
                // tkrw, sclt), and setEquipDesc returning true stops the search.
                if (MainMIDlet.isSmallScreen()) {
                    if (EquipmentController.setEquipDesc("wdpm", (GameItem) equip)) {
                        return true;
                    }
                    if (EquipmentController.setEquipDesc("llpm", (GameItem) equip)) {
                        return true;
                    }
                    if (EquipmentController.setEquipDesc("mbuy", (GameItem) equip)) {
                        return true;
                    }
                    if (EquipmentController.setEquipDesc("nbuy", (GameItem) equip)) {
                        return true;
                    }
                    if (EquipmentController.setEquipDesc("tkrw", (GameItem) equip)) {
                        return true;
                    }
                    if (EquipmentController.setEquipDesc("sclt", (GameItem) equip)) {
                        return true;
                    }
                    EquipmentController.showDetailBox(((GameItem) equip).getDetail());
                    return true;
                } else {
                    // Screens that are neither large nor small always use the detail box.
                    EquipmentController.showDetailBox(((GameItem) equip).getDetail());
                    return true;
                }
            }
            case 1543: {
                // A leading byte of 1 means an int sld follows for selectedItem. Its right column
                // then becomes sld/msld, for example 35/100.
                if (((int) packet.readByte()) == 1) {
                    selectedItem.setInt2("sld", packet.readInt());
                    selectedItem.setValue("right", new StringBuffer().append(selectedItem.getInt2("sld")).append("/").append(selectedItem.getInt2("msld")).toString());
                }
                // The component update and the count advance happen only while "prgd" is the
                // current screen. Otherwise the rest of the body is left unread and the route
                // still counts as handled.
                if ("prgd".equals(UiLoader.getCurrentScreen().name)) {
                    byte count = packet.readByte();
                    // Uses selectedProduct, set by "selectpf", whose "clist" chain was built by
                    // route 1541.
                    ChainHead produ = (ChainHead) selectedProduct.getValue("clist");
                    for (int row = 0; row < count; row++) {
                        String itemName = packet.readString();
                        // The second string of each row is read only to keep the stream aligned
                        // and is not used.
                        packet.readString();
                        DataRecord dataRecord = null;
                        for (ListNode first = produ.getFirst(); first != null; first = first.getNext()) {
                            // Components are matched by name, and the first match wins.
                            if (itemName.equals(((DataRecord) first).getName())) {
                                dataRecord = (DataRecord) first;
                                break;
                            }
                        }
                        if (dataRecord != null) {
                            dataRecord.setInt2("num", packet.readByte());
                            int flag = (int) packet.readByte();
                            dataRecord.setInt2("flag", flag);
                            if (flag == 1) {
                                for (int slot = 0; slot < 3; slot++) {
                                    dataRecord.setInt2("pknum" + slot, packet.readShort());
                                }
                            } else {
                                dataRecord.setInt2("pknum0", packet.readShort());
                            }
                        }
                    }
                    // curnum counts finished runs against maxnum, both set by the "produce"
                    // command. With maxnum 3, the first two results raise curnum to 1 and 2 and
                    // restart the gauge. On the third, curNum becomes 3, the popup closes and the
                    // production task stops.
                    int curNum = selectedProduct.getInt("curnum");
                    int maxNum = selectedProduct.getInt("maxnum");
                    if (curNum < maxNum) {
                        curNum++;
                        if (curNum < maxNum) {
                            selectedProduct.setInt("curnum", curNum);
                            selectedProduct.setValue("numb", new StringBuffer().append(curNum).append("/").append(maxNum).toString());
                            // Setting curgauge back to 0 lets the still-scheduled task 5256192
                            // fill the gauge again for the next run.
                            selectedProduct.setInt("curgauge", 0);
                            ((SliderBox) UiLoader.getCurrentPopup().findByName("gaug")).setLabel("0");
                            return true;
                        }
                        MainMIDlet.closePopup();
                        // Removes the production task first and then resets the labels on the
                        // "prgd" screen.
                        TaskWorker.incWorker.removeTask(this, 5256192);
                        refreshProduceLabels();
                    }
                }
                return true;
            }
            case 1544: {
                // The gather result belongs to pendingTag, captured when "gather" was sent. A
                // leading byte of 1 carries a new sld, shown as sld/msld.
                if (((int) packet.readByte()) == 1) {
                    DataRecord tag = Player.localPlayer.getTag(pendingTag);
                    tag.setInt2("sld", packet.readInt());
                    tag.setValue("right", new StringBuffer().append(tag.getInt2("sld")).append("/").append(tag.getInt2("msld")).toString());
                }
                // A second byte of 0 ends gathering through stopTimer, which removes the gauge and
                // its popups.
                if (((int) packet.readByte()) == 0) {
                    stopTimer(5256448);
                }
                // The gauge progress is reset either way, so a gather that continues restarts from
                // empty.
                DataRecord gaugeRecord = (DataRecord) Player.localPlayer.getValue("gauge");
                if (!(gaugeRecord == null || gaugeRecord.isEmpty())) {
                    gaugeRecord.setInt2("dqjd", 0);
                    gaugeRecord.setInt2("dqcd", 0);
                }
                return true;
            }
            case 1545: {
                // Starts the gather gauge only while the "skll" frame is open and task 5256448 is
                // not already scheduled, so a repeated reply does not start a second timer.
                Widget orig_menu = MainMIDlet.getWidget("skll");
                if (!(orig_menu == null || TaskWorker.incWorker.hasTask(this, 5256448))) {
                    UiLoader.handleAction(new NamedArgs("!back"));
                    // Screens that are neither large nor small show "gath" as a popup. The other
                    // two sizes open it as a screen.
                    if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                        MainMIDlet.getInstance();
                        MainMIDlet.createPopupShown("gath", null);
                    } else {
                        MainMIDlet.openScreenAndShow("gath", null);
                    }
                    initGaugeBar();
                    // Schedules the gather task with arguments 0 and 160. process then advances
                    // the gauge by 2 per tick.
                    TaskWorker.incWorker.schedule(this, 5256448, 0L, 160L);
                }
                return true;
            }
            case 1546: {
                // Builds a table with one row per stuff entry and three columns: name, exp as text
                // and price as text. The row count is the short read here.
                this.m_itemList = (Object[][]) Array.newInstance(Object.class, new int[]{(short) packet.readShort(), 3});
                int row = 0;
                while (row < this.m_itemList.length) {
                    String unicode = packet.readString();
                    int exp = packet.readInt();
                    int price = packet.readInt();
                    this.m_itemList[row][0] = unicode;
                    this.m_itemList[row][1] = new StringBuffer().append(exp).toString();
                    this.m_itemList[row][2] = new StringBuffer().append(price).toString();
                    row++;
                }
                // Row 0 seeds the "stexp" and "stpri" values that the "xfxx" frame shows when it
                // opens.
                Player.localPlayer.setValue("stexp", this.m_itemList[0][1]);
                Player.localPlayer.setValue("stpri", this.m_itemList[0][2]);
                Widget stuffMenu = MainMIDlet.openFrame("xfxx", Player.localPlayer);
                // On small screens the first button "xf0" gets onLayout, if it exists.
                if (MainMIDlet.isSmallScreen()) {
                    ActionWidget firstButton = (ActionWidget) stuffMenu.findByName("xf0");
                    if (firstButton != null) {
                        firstButton.onLayout();
                    }
                } else {
                    MainMIDlet.getInstance();
                }
                return true;
            }
            case 1547: {
                // A learn result carries name, exp, cost and price. The cost and price replace
                // that row of m_itemList. stuffIndex stays 0 when no row has the name.
                String unicode = packet.readString();
                int exp = packet.readInt();
                int cost = packet.readInt();
                int price = packet.readInt();
                int stuffIndex = 0;
                for (int row = 0; row < this.m_itemList.length; row++) {
                    if (this.m_itemList[row][0].equals(unicode)) {
                        this.m_itemList[row][1] = new StringBuffer().append(cost).toString();
                        this.m_itemList[row][2] = new StringBuffer().append(price).toString();
                        stuffIndex = row;
                        break;
                    }
                }
                // The player's skillTable row with the same name takes the new exp.
                // buildStuffDescription reads that value.
                for (int row = 0; row < Player.localPlayer.skillTable.length; row++) {
                    if (Player.localPlayer.skillTable[row][0].equals(unicode)) {
                        Player.localPlayer.skillTable[row][1] = new Integer(exp);
                        break;
                    }
                }
                // Remembering the name and exp lets a following "stuxf" resend them.
                this.stuffExp = exp;
                this.stuffName = unicode;
                Player.localPlayer.setValue("stexp", this.m_itemList[stuffIndex][1]);
                Player.localPlayer.setValue("stpri", this.m_itemList[stuffIndex][2]);
                // Notifies under the row's key, for example "xf2" for stuffIndex 2.
                Player.localPlayer.notifyChanged("xf" + stuffIndex);
                Widget orig_menu = MainMIDlet.getWidget("xfxx");
                if (orig_menu != null) {
                    // Resets the icon of each skill in the row's skillGrid whose "caus" byte is 1,
                    // then rebuilds the frame description. i is still 0 here because this case's
                    // earlier loops count with row.
                    while (i < Player.localPlayer.skillGrid[stuffIndex].length) {
                        int skillId = Player.localPlayer.skillGrid[stuffIndex][i];
                        DataRecord skill = (GameItem) Player.localPlayer.itemList2.get(new Integer(skillId));
                        if (skill.getByte("caus") == (byte) 1) {
                            ((BaseImage) skill.getIcon()).reset();
                        }
                        i++;
                    }
                    orig_menu.getOwner().setValue("desc", buildStuffDescription(stuffIndex));
                }
                return true;
            }
            case 1548:
                // The int is read before the string because arguments are evaluated left to right.
                GameController.instance.putMessage(packet.readInt(), packet.readString());
                return true;
            case 1549: {
                // Opens the "fcsk" frame with fresh data. currentSkill is cleared so that a later
                // route 1550 cannot apply to a skill from the previous list.
                Player.localPlayer.setInt("plbg", packet.readInt());
                currentSkill = null;
                LayoutPanel list = (LayoutPanel) MainMIDlet.openFrame("fcsk", Player.localPlayer).findByName("nlist");
                list.invalidateAncestors();
                short count = packet.readShort();
                while (i < count) {
                    GameItem item = new GameItem();
                    item.load(packet.body.input, "skil");
                    // Each skill record is followed by three ints, stored on the item as suoxll,
                    // suoexp and suobg.
                    int xll = packet.readInt();
                    int exp = packet.readInt();
                    int bg = packet.readInt();
                    item.setValue("left", item.getName());
                    item.setValue("right", item.getGrade());
                    item.setInt("suoxll", xll);
                    item.setInt("suoexp", exp);
                    item.setInt("suobg", bg);
                    list.addItem(item);
                    i++;
                }
                return true;
            }
            case 1550: {
                // An upgrade result for currentSkill, which "gdes" or "menu" in handleFcskCommand
                // must have set. The grade goes up by one, for example 4 to 5, and the three new
                // costs replace the old ones.
                int plbg = packet.readInt();
                int xll = packet.readInt();
                int exp = packet.readInt();
                int bg = packet.readInt();
                currentSkill.setInt("suoxll", xll);
                currentSkill.setInt("suoexp", exp);
                currentSkill.setInt("suobg", bg);
                currentSkill.setInt2("grade", currentSkill.getShort("grade") + 1);
                currentSkill.setValue("right", currentSkill.getGrade());
                // the role's own record of the skill, which the skills page lists, takes the grade too
                ((GameItem) Player.localPlayer.itemList2.get(new Integer(currentSkill.getId()))).setInt2("grade", currentSkill.getShort("grade"));
                Widget orig_menu = MainMIDlet.getWidget("fcsk");
                // If "fcsk" is still open, its owner record takes the new costs and plbg so the
                // frame shows them.
                if (orig_menu != null) {
                    ValueNode owner = orig_menu.getOwner();
                    owner.setInt("suoxll", xll);
                    owner.setInt("suoexp", exp);
                    owner.setInt("suobg", bg);
                    owner.setInt("plbg", plbg);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Created on first use by getInstance.
     */
    public static SkillFrame instance;
    /**
     * Maps a number key, as an Integer, to the skill id bound to it. It is static, so bindings are
     * shared by every instance.
     */
    public static Hashtable shortcutMap = new Hashtable();
    /**
     * The only number keys that can hold shortcuts. Their order sets the order in message 2/22 and
     * in the "shok" listing.
     */
    public static final int[] shortcutKeys = new int[]{1, 3, 7, 9};
    /**
     * The life skill chosen in the "scst" or "skll" lists. "go skll" resets it to null.
     */
    protected DataRecord selectedItem;
    /**
     * The toggle (pj0, pj1 or pj2) chosen on "prgd". process compares it by identity to pick the
     * slot it sends.
     */
    Toggle selectedSlot;
    /**
     * The product chosen on "sclt". "sclb" clears it.
     */
    protected DataRecord selectedProduct;
    /**
     * An empty name means no stuff is chosen, and "stuxf" then sends nothing.
     */
    protected String stuffName = "";
    protected int stuffExp = 0;
    /**
     * The tag set by "sclb". List requests, gathering and forgetting a skill use it.
     */
    protected String currentTag = "";
    /**
     * The type set by "seltftype". "sclb" resets it to empty.
     */
    protected String currentType = "";
    /**
     * A copy of currentTag taken at "gather". The timer and route 1544 keep using the gathered tag
     * even if "sclb" changes currentTag.
     */
    protected String pendingTag = "";
    /**
     * Rows of [name, exp text, price text] from route 1546, updated by route 1547.
     */
    protected Object[][] m_itemList;
    /**
     * The skill focused on the "skll" screen. "use", "set" and "rosk" need it.
     */
    protected GameItem focusSkill;
    /**
     * The skill chosen on the "fcsk" screen. Route 1549 clears it and route 1550 upgrades it.
     */
    protected GameItem currentSkill;
    /**
     * Taken from MainMIDlet.gameMenu when the class is initialized. Every outgoing request is
     * built with newMessage and sent with enqueue.
     */
    public static MessageChannel sender = MainMIDlet.gameMenu;

    public static SkillFrame getInstance() {
        if (instance == null) {
            instance = new SkillFrame();
        }
        return instance;
    }

    /**
     * Nothing needs releasing when one of the three tasks ends.
     */
    @Override
    public final void finish(int taskId) {
    }

    /**
     * Advances one of three gauges by one tick. The result is true when the production tick finds
     * a screen other than "prgd", or when the 5256704 gauge reaches 100. In all other cases it is
     * false.
     */
    @Override
    public boolean process(int taskId) {
        boolean complete = true;
        // progress keeps 100 unless the gather gauge is still below full, so a full gather gauge
        // is stored as exactly 100.
        int progress = 100;
        switch (taskId) {
            // The production gauge rises by 2 per tick toward maxgauge, which "produce" sets to
            // 100, so a run from 0 takes 50 ticks. When full it sends message 6/7 with the product
            // id and slot, then clamps to maxgauge. Nothing more happens until route 1543 resets
            // curgauge.
            case 5256192: {
                Menu2 orig_menu = UiLoader.getCurrentScreen();
                if ("prgd".equals(orig_menu.name)) {
                    Widget orig_group = MainMIDlet.getWidget("stpr");
                    if (orig_group != null) {
                        ValueNode owner = orig_group.getOwner();
                        int gauge = owner.getInt("curgauge");
                        int maxGauge = owner.getInt("maxgauge");
                        if (gauge < maxGauge) {
                            gauge += 2;
                            if (gauge >= maxGauge) {
                                DataRecord dataRecord = (DataRecord) orig_menu.getOwner();
                                // Slot 0 is sent for products whose flag is not 1. Otherwise the
                                // slot is one more than the toggle index: pj0 gives 1, pj1 gives
                                // 2, pj2 gives 3.
                                int slot = 0;
                                if (dataRecord.getInt2("flag") == 1) {
                                    Toggle selected = (Toggle) orig_menu.findByName("pj0");
                                    Toggle toggle2 = (Toggle) orig_menu.findByName("pj1");
                                    Toggle toggle3 = (Toggle) orig_menu.findByName("pj2");
                                    if (selected == this.selectedSlot) {
                                        slot = 1;
                                    } else if (toggle2 == this.selectedSlot) {
                                        slot = 2;
                                    } else if (toggle3 == this.selectedSlot) {
                                        slot = 3;
                                    }
                                }
                                sender.newMessage((byte) 6, (byte) 7).writeInt(dataRecord.getId()).writeByte(slot).enqueue();
                                gauge = maxGauge;
                            }
                            owner.setInt("curgauge", gauge);
                            ((SliderBox) orig_group.findByName("gaug")).setRange(gauge, maxGauge);
                            ((SliderBox) orig_group.findByName("gaug")).setLabel(new StringBuffer().append(gauge).toString());
                        }
                    }
                    break;
                }
                return complete;
            }
            // The gather gauge rises by 2 per tick. At 100 or more it sends 6/8 with pendingTag
            // and stores 100, and then stays there until route 1544 resets it.
            case 5256448: {
                DataRecord gaugeData = (DataRecord) Player.localPlayer.getValue("gauge");
                if ((gaugeData != null) && (!gaugeData.isEmpty())) {
                    int wJindu = gaugeData.getInt2("dqjd");
                    if (wJindu < 100) {
                        wJindu += 2;
                        if (wJindu >= 100) {
                            sender.newMessage((byte) 6, (byte) 8).writeString(pendingTag).enqueue();
                        } else {
                            progress = wJindu;
                        }
                        gaugeData.setInt2("dqjd", progress);
                        // dqcd is the filled width: progress times w over 100. With w 50 from
                        // initGaugeBar, progress 40 gives 20.
                        gaugeData.setInt2("dqcd", progress * gaugeData.getInt2("w") / 100);
                    }
                }
                break;
            }
            // This gauge rises by 1 per tick and clamps at 100, so a start from 0 takes 100 ticks.
            // On reaching 100 it sends 12/27 with the player's npcId and reports true.
            case 5256704: {
                DataRecord gaugeData2 = (DataRecord) Player.localPlayer.getValue("gauge");
                if ((gaugeData2 != null) && (!gaugeData2.isEmpty())) {
                    int wJindu = gaugeData2.getInt2("dqjd");
                    if (wJindu < 100) {
                        wJindu++;
                        if (wJindu >= 100) {
                            wJindu = 100;
                        }
                        gaugeData2.setInt2("dqjd", wJindu);
                        gaugeData2.setInt2("dqcd", (gaugeData2.getInt2("w") * wJindu) / 100);
                        if (wJindu == 100) {
                            sender.newMessage((byte) 12, (byte) 27).writeInt(Player.localPlayer.getInt2("npcId")).enqueue();
                            return complete;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onOutgoing(Packet packet) {
        // Every packet passed here goes to the route dispatcher, and only the routes it knows
        // count as handled.
        if (this.showGateway(packet.getRoute(), packet)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean onIncoming(Packet packet) {
        return false;
    }

    @Override
    public final boolean accepts(Object key, Object[] args) {
        // Handlers are tried in this order: skill commands, the "skll" menu, the "scst" keys,
        // "sclt" production, the "prgd" keys, the stuff screen, then "fcsk". A key used by more
        // than one screen, such as "gdes", "menu" or "study", goes to whichever open screen comes
        // first in this order.
        if (this.handleSkillCommand(key, args) || this.handleSkillMenu(key, args)) {
            return true;
        }

        Widget scstMenu = MainMIDlet.getWidget("scst");
        boolean handled = false;

        if (scstMenu != null) {
            // Shows the chosen life skill's labels and a text of sld/msld followed by the
            // translation of "lifeskill_" plus its tag. For example, tag "ck" looks up
            // "lifeskill_ck".
            if ("des".equals(key)) {
                this.selectedItem = (DataRecord) args[0];
                EditBox orig_slver = (EditBox) scstMenu.findByName("pslver");
                orig_slver.setLabel(this.selectedItem.getString("slver"));
                ((EditBox) scstMenu.findByName("pexp")).setLabel(this.selectedItem.getString("exp"));
                StringBuffer sb = new StringBuffer();
                sb.append("Độ thành thạo： " + selectedItem.getInt2("sld") + "/" + selectedItem.getInt2("msld")).append("<br/>").append(UiLoader.translate("lifeskill_" + selectedItem.getString2("tag")));
                TextReflow r = (TextReflow) scstMenu.findByName("desc");
                if (r != null) {
                    r.setText(sb.toString());
                }

                // A grade of 0 or less shows "study" and hides "upgra". A positive grade does the
                // reverse, so grade 3 shows "upgra".
                byte nGrade = (byte) selectedItem.getInt("grade");

                String[] show = {nGrade <= 0 ? "study" : "upgra"};
                String[] hide = {nGrade > 0 ? "study" : "upgra"};
                MainMIDlet.getInstance();
                // Small screens switch the two buttons with applyToggleStates. Other sizes switch
                // them with setComponentsVisible.
                if (MainMIDlet.isSmallScreen()) {
                    MainFrameController.applyToggleStates(scstMenu, show, hide);
                } else {
                    MainFrameController.setComponentsVisible(scstMenu, show, hide);
                }
                handled = true;
            } else if ("sitem".equals(key)) {
                this.selectedItem = (DataRecord) args[0];
                PopupBox pop = ((Menu2) scstMenu).getPopupByName("scmu");
                byte nGrade = (byte) selectedItem.getInt("grade");

                String[] show = {nGrade <= 0 ? "study" : "upgra"};
                String[] hide = {nGrade > 0 ? "study" : "upgra"};
                MainFrameController.setComponentsVisible(pop, show, hide);
                MainMIDlet.showPopup(pop);

                handled = true;
            } else if ("detail".equals(key)) {
                if (selectedItem != null) {
                    MainMIDlet.showInfoNoIcon(selectedItem.getString("desc"));
                }
                handled = true;
            } else if ("study".equals(key) || "upgrage".equals(key)) {
                if (selectedItem != null) {
                    sender.newMessage((byte) 6, (byte) 3).writeString(selectedItem.getString("tag")).enqueue();
                }
                handled = true;
            }
        }
        if (handled) {
            return true;
        }

        if (this.handleProduceCommand(key, args)) {
            return true;
        }
        Menu2 orig_menu2 = UiLoader.getCurrentScreen();
        // These keys apply only while "prgd" is the current screen.
        if ("prgd".equals(orig_menu2.name)) {
            if ("scnumber".equals(key)) {
                // Opens numeric input for the "scnum" field, limited to that field's maximum
                // length.
                TextFieldWidget num = (TextFieldWidget) orig_menu2.findByName("scnum");
                MainMIDlet.showInput("", 1, num.getMaxLength(), num, null);
                return true;
            }

            if (MainMIDlet.handleInputKey(key, args)) {
                return true;
            }
            if ("selt".equals(key)) {
                ToggleGroup group = (ToggleGroup) orig_menu2.findByName("group");
                Toggle currentToggle = group.getSelected();
                // The labels are recomputed only when a different slot toggle is chosen.
                if (this.selectedSlot != currentToggle) {
                    this.selectedSlot = currentToggle;
                    refreshProduceLabels();
                }
                return true;
            }

            if ("produce".equals(key)) {
                // The owner of "prgd" is the product record the screen was opened with. Its gauge
                // and count fields are reset, and the "stpr" popup is bound to the same record so
                // the production task reads them. A count of 3 starts "numb" as "0/3".
                ValueNode dataRecord = UiLoader.getCurrentScreen().getOwner();
                TextFieldWidget entry = (TextFieldWidget) orig_menu2.findByName("scnum");
                int numTotal = Integer.parseInt(entry.getLabel());
                // A count of zero or less shows a notice and starts nothing.
                if (numTotal <= 0) {
                    MainMIDlet.showInfoNoIcon("Số lượng sản xuất vật phẩm hiện tại là 0, không thể sản xuất");
                    return true;
                }

                dataRecord.setInt("curgauge", 0);
                dataRecord.setInt("maxgauge", 100);
                dataRecord.setInt("curnum", 0);
                dataRecord.setInt("maxnum", numTotal);
                dataRecord.setValue("numb", "0" + "/" + numTotal);
                Widget barPopup = MainMIDlet.createPopupShown("stpr", dataRecord);
                SliderBox gauge = (SliderBox) barPopup.findByName("gaug");
                gauge.setRange(0, 100);
                gauge.setLabel("0");

                ActionWidget nameLabel = (ActionWidget) barPopup.findByName("name");
                nameLabel.setLabel(dataRecord.getString("name"));

                // Starts task 5256192 with arguments 0 and 160. It keeps running until the last
                // run completes or "stop" removes it.
                TaskWorker.incWorker.schedule(this, 5256192, 0L, 160L);
                return true;
            }

            if ("stop".equals(key)) {
                // Stopping removes the task before closing the popup and resetting the labels.
                TaskWorker.incWorker.removeTask(this, 5256192);

                MainMIDlet.closePopup();
                refreshProduceLabels();
                return true;
            }
        }

        if (this.handleStuffCommand(key, args)) {
            return true;
        }

        // The last handler's result decides whether the key is claimed at all.
        return handleFcskCommand(key, args);
    }

    /**
     * Claims only "go" with "skll" as its argument. It opens the "skll" frame and fills two lists
     * from the player's data.
     */
    public boolean handleSkillCommand(Object key, Object[] args) {
        if (!"go".equals(key)) {
            return false;
        }
        if ("skll".equals((String) args[0])) {
            this.focusSkill = null;
            this.selectedItem = null;
            Widget orig_menu = MainMIDlet.openFrame("skll", Player.localPlayer);
            LayoutPanel list = (LayoutPanel) orig_menu.findByName("scil");
            // Every tag record goes into the "scil" list with name, grade and sld/msld columns.
            Enumeration en = Player.localPlayer.tagMap.elements();
            while (en.hasMoreElements()) {
                DataRecord dataRecord = (DataRecord) en.nextElement();
                if (dataRecord == null) {
                    break;
                }
                dataRecord.setValue("left", dataRecord.getName());
                dataRecord.setValue("mid", dataRecord.getGrade());
                dataRecord.setValue("right", new StringBuffer().append(dataRecord.getString2("sld")).append("/").append(dataRecord.getString2("msld")).toString());
                list.addItem(dataRecord);
            }

            list = (LayoutPanel) orig_menu.findByName("others");
            en = Player.localPlayer.itemList2.elements();
            while (en.hasMoreElements()) {
                GameItem dataRecord = (GameItem) en.nextElement();
                if (dataRecord == null) {
                    break;
                }

                // Skills from itemList2 go into "others" only when their "caus" byte is nonzero
                // and their type is "fq", "bp" or "qt".
                if (dataRecord.getByte("caus") != (byte) 0) {
                    String allow_types = dataRecord.getString2("type");
                    if ("fq".equals(allow_types) || "bp".equals(allow_types) || "qt".equals(allow_types)) {
                        dataRecord.setValue("left", dataRecord.getName());
                        dataRecord.setValue("right", dataRecord.getGrade());
                        list.addItem(dataRecord);
                    }
                }
            }

            // While a guide is active, the guide step points at the sk00 entry.
            if (GuideHandler.getInstance().guideActive) {
                orig_menu.getListener().setGuideTarget((LabelBox) orig_menu.findByName("sk00"));
            }
            return true;
        }
        return false;
    }

    /**
     * Sends 6/5 with its two strings and the page as a short. Callers pass currentTag first and
     * the type second.
     */
    private static void sendListRequest(String string, String tag, int page) {
        sender.newMessage((byte) 6, (byte) 5).writeString(string).writeString(tag).writeShort(page).enqueue();
    }

    /**
     * Creates the player's "gauge" record if it is missing, marks it non-empty and sets fixed
     * dimensions (w 50, h 5) and colour fields. Progress starts at 0. Both the gather gauge and
     * the "createnullpop" gauge use it.
     */
    private static void initGaugeBar() {
        DataRecord dataRecord = (DataRecord) Player.localPlayer.getValue("gauge");
        if (dataRecord == null) {
            dataRecord = new DataRecord();
            Player.localPlayer.setValue("gauge", (Object) dataRecord);
        }
        Player.localPlayer.showGauge = true;
        dataRecord.setEmpty(false);
        dataRecord.setInt2("w", 50);
        dataRecord.setInt2("h", 5);
        dataRecord.setInt2("wk", 18077);
        dataRecord.setInt2("jdt", 65535);
        dataRecord.setInt2("ds", 41193);
        dataRecord.setInt2("dqjd", 0);
        dataRecord.setInt2("dqcd", 0);
    }

    /**
     * Claims keys only while "sclt" is the current screen.
     */
    protected boolean handleProduceCommand(Object key, Object[] args) {
        Menu2 orig_menu = UiLoader.getCurrentScreen();
        if (!"sclt".equals(orig_menu.name)) {
            return false;
        }

        // On small screens, a selection that isCurrentScreen matches asks for the next page, and
        // any other selection is sent as a use request. Other sizes show the "scmu" popup with
        // page buttons matching the paging state.
        if ("selectpf".equals(key)) {
            this.selectedProduct = (DataRecord) args[0];
            MainMIDlet.getInstance();
            if (MainMIDlet.isSmallScreen()) {
                if (MainFrameController.instance.isCurrentScreen((ValueNode) this.selectedProduct)) {
                    sendListRequest(currentTag, currentType, MainFrameController.instance.nextPage());
                } else {
                    EquipmentController.sendUseItem(this.selectedProduct.getId());
                }
            } else {
                PopupBox pop = orig_menu.getPopupByName("scmu");

                pop.findByName("pgup").setVisible(MainFrameController.instance.hasPreviousPage());
                pop.findByName("pgdw").setVisible(MainFrameController.instance.hasNextPage());
                pop.findByName("jump").setVisible(MainFrameController.instance.isMultiPage());

                MainMIDlet.showPopup(pop);
            }
            return true;
        } else if ("mesg".equals(key)) {
            EquipmentController.sendUseItem(this.selectedProduct.getId());
            return true;
        } else if ("produ".equals(key)) {
            // Does nothing without a chosen product, but still claims the key.
            if (this.selectedProduct == null) {
                return true;
            }

            // Opens "prgd" bound to the chosen product and fills labels "cl0", "nm0", "cl1", "nm1"
            // and so on, one pair per component. Missing labels are skipped. A component holding 2
            // of 5 needed shows "2/5".
            Menu2 orig_menu2 = (Menu2) MainMIDlet.openFrame("prgd", this.selectedProduct);
            ActionWidget orig_name = (ActionWidget) orig_menu2.findByName("name");
            orig_name.setLabel(this.selectedProduct.getName());

            ChainHead produ = (ChainHead) this.selectedProduct.getValue("clist");
            ListNode first = produ.getFirst();
            int row = 0;
            while (first != null) {
                DataRecord listRecord = (DataRecord) first;
                EditBox label = (EditBox) orig_menu2.findByName(new String(new StringBuffer().append("cl").append(row).toString()));
                if (label != null) {
                    label.setLabel(listRecord.getName());
                }

                label = (EditBox) orig_menu2.findByName(new String(new StringBuffer().append("nm").append(row).toString()));
                if (label != null) {
                    label.setLabel(new StringBuffer().append(listRecord.getString2("num")).append("/").append(listRecord.getString2("pknum0")).toString());
                }

                first = first.getNext();
                row += 1;
            }

            // A product flag of 0 hides the level label and the slot group. Otherwise pj0 is
            // preselected and stored in selectedSlot, so a run sends slot 1 by default.
            if (this.selectedProduct.getByte("flag") == (byte) 0) {
                ((EditBox) orig_menu2.findByName("cllv")).setVisible(false);

                ToggleGroup orig_group = (ToggleGroup) orig_menu2.findByName("group");
                orig_group.setVisible(false);
            } else {
                ToggleGroup orig_group = (ToggleGroup) orig_menu2.findByName("group");
                Toggle orig_pj0 = (Toggle) orig_menu2.findByName("pj0");
                orig_group.select(orig_pj0, true);
                this.selectedSlot = orig_pj0;
            }
            TextFieldWidget orig_scnum = (TextFieldWidget) orig_menu2.findByName("scnum");
            // The run count always starts at 1.
            orig_scnum.setLabel("1");
            return true;
        } else if ("pgup".equals(key)) {
            if (MainFrameController.instance.hasPreviousPage()) {
                sendListRequest(this.currentTag, this.currentType, MainFrameController.instance.previousPage());
            }
            return true;
        } else if ("pgdw".equals(key)) {
            if (MainFrameController.instance.hasNextPage()) {
                sendListRequest(this.currentTag, this.currentType, MainFrameController.instance.nextPage());
            }
            return true;
        } else if ("jump".equals(key)) {
            // Page input is limited to the page count.
            MainMIDlet.showInput("", 1, MainFrameController.instance.getPageCount(), null, "Nhập số trang");
            return true;
        } else if (MainMIDlet.handleInputKey(key, args)) {
            return true;
        } else if ("onac".equals(key)) {
            int inputValue = MainMIDlet.getInputValue();
            // Values outside 1 to pageCount are ignored. With 5 pages, an input of 7 sends
            // nothing.
            if (inputValue <= 0 || inputValue > MainFrameController.instance.pageCount) {
                return true;
            }

            MainFrameController.instance.currentPage = inputValue;
            sendListRequest(this.currentTag, this.currentType, MainFrameController.instance.pageOffset());
            return true;
        }
        return false;
    }

    /**
     * Claims keys only while the "skll" frame exists. Description texts are written to that
     * frame's owner record.
     */
    public boolean handleSkillMenu(Object key, Object[] args) {
        boolean handled = false;
        Widget skillMenu = MainMIDlet.getWidget("skll");
        if (skillMenu != null) {
            ValueNode owner = skillMenu.getOwner();
            if ("cgsk".equals(key)) {
                // Moves focus to the next entry of the first child inside the "inar" scroll pane.
                ChainEffect ce = (ChainEffect) ((ScrollPane) skillMenu.findByName("inar")).getContent().getFirstChild();
                ce.focusNext();
                handled = true;
            } else if ("odes".equals(key)) {
                this.focusSkill = (GameItem) args[0];
                owner.setValue("odes", this.focusSkill.getSkillDesc());
                handled = true;
            } else if ("gxfi".equals(key)) {
                // the argument is "xf" followed by the stuff index
                int id = Integer.parseInt(((String) args[0]).substring(2));
                // "xf2" parses to 2, which selects row 2 of the player's skillTable.
                owner.setValue("desc", buildStuffDescription(id));
                handled = true;
            } else if ("use".equals(key)) {
                if (this.focusSkill == null) {
                    handled = true;
                } else {
                    // Sends 6/1 with the focused skill's id. Without a focused skill the key is
                    // still claimed.
                    sender.newMessage((byte) 6, (byte) 1).writeInt(this.focusSkill.getId()).enqueue();
                    handled = true;
                }
            } else if ("setk".equals(key)) {
                PopupBox orig_shortkey = ((Menu2) skillMenu).getPopupByName("skey");
                MainMIDlet.showPopup(orig_shortkey);
                handled = true;
            } else if ("set".equals(key)) {
                // args[0] is the number key as text, for example "7". Three checks can refuse the
                // binding with an alert: a "caus" byte of 0, a zylx of "bdjn" or "huic", or an
                // "fb" skill whose grade is above the fabao item's level.
                Integer nId = Integer.valueOf((String) args[0]);
                if (this.focusSkill == null) {
                    return true;
                }
                if (this.focusSkill.getByte("caus") == (byte) 0) {
                    MainMIDlet.showAlertSafe(UiLoader.translate("shortkey_msg0"), new String[]{"Quay lại"}, new String[]{"close"});
                    handled = true;
                } else {
                    String skill_zylx = this.focusSkill.getString2("zylx");
                    boolean disabled = "bdjn".equals(skill_zylx) || "huic".equals(skill_zylx);
                    if (disabled) {
                        MainMIDlet.showAlertSafe(UiLoader.translate("shortkey_msg1"), new String[]{"Quay lại"}, new String[]{"close"});
                        handled = true;
                    } else {
                        if ("fb".equals(this.focusSkill.getString2("type"))) {
                            DataRecord fabaoData = Player.getFabaoItem();
                            if (fabaoData != null && (!fabaoData.isEmpty())) {
                                int level = fabaoData.getInt2("level");
                                if (level < this.focusSkill.getShort("grade")) {
                                    MainMIDlet.showAlertSafe(UiLoader.translate("shortkey_msg0"), new String[]{"Quay lại"}, new String[]{"close"});
                                    return true;
                                }
                            }
                        }
                        shortcutMap.put(nId, new Integer(this.focusSkill.getId()));

                        // The whole table is sent each time: the count 4, then each key with its
                        // bound id, or 0 when unbound. With only key 3 bound to id 120, the pairs
                        // are (1,0)(3,120)(7,0)(9,0).
                        Packet packet = sender.newMessage((byte) 2, (byte) 22);
                        packet.writeShort(shortcutKeys.length);
                        for (int i = 0; i < shortcutKeys.length; i++) {
                            packet.writeInt(shortcutKeys[i]);
                            nId = (Integer) shortcutMap.get(new Integer(shortcutKeys[i]));
                            if (nId == null) {
                                packet.writeInt(0);
                            } else {
                                packet.writeInt(nId.intValue());
                            }
                        }

                        packet.enqueue();
                        handled = true;
                    }
                }
            } else if ("shok".equals(key)) {
                // Lists each key as "Phím số n:" followed by the bound item's name, or "Không"
                // when unbound or not found. Lines are joined by "<br/>" with none after the last.
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < shortcutKeys.length; i++) {
                    buffer.append("Phím số " + shortcutKeys[i] + ":");
                    Integer id = (Integer) shortcutMap.get(new Integer(shortcutKeys[i]));
                    if ((id == null) || (id.intValue() == 0)) {
                        buffer.append("Không");
                    } else {
                        DataRecord item;
                        // The lookup tries itemList2 first and falls back to the player's
                        // findItemById.
                        if (Player.localPlayer.itemList2.containsKey(id)) {
                            item = (GameItem) Player.localPlayer.itemList2.get(id);
                        } else {
                            item = Player.localPlayer.findItemById(id.intValue());
                        }
                        buffer.append(item == null ? "Không" : item.getName());
                    }
                    if (i < shortcutKeys.length - 1) {
                        buffer.append("<br/>");
                    }
                }
                MainMIDlet.showAlertSafe(buffer.toString(), new String[]{"Quay lại"}, new String[]{"close"});
                handled = true;
            } else if ("gdes".equals(key)) {
                this.focusSkill = null;
                this.focusSkill = (GameItem) args[0];
                owner.setValue("desc", this.focusSkill.getSkillDesc());
                handled = true;
            } else if ("menu".equals(key)) {
                // The "rosk" popup opens only for a non-empty focused skill. Any other menu key is
                // claimed without effect.
                String menuKey = (String) args[0];
                if ("rosk".equals(menuKey)) {
                    if ((this.focusSkill == null) || (this.focusSkill.isEmpty())) {
                        return true;
                    }
                    PopupBox orig_popup = ((Menu2) skillMenu).getPopupByName("rosk");
                    MainMIDlet.showPopup(orig_popup);
                    handled = true;
                } else {
                    handled = true;
                }
            } else if ("sclb".equals(key)) {
                // Starting a new skill category resets the chosen product, the type and the
                // paging, then records the new tag.
                this.selectedProduct = null;
                this.selectedItem = (DataRecord) args[0];
                this.currentTag = this.selectedItem.getString2("tag");
                this.currentType = "";
                MainFrameController.instance.resetState();
                // Tags "sl", "fm", "ck" and "pr" open the "scme" popup with only their own button
                // visible. Any other tag sends 6/4 with the tag.
                if ("sl".equals(this.currentTag)) {
                    PopupBox pop = ((Menu2) skillMenu).getPopupByName("scme");
                    ((ActionWidget) pop.findByName("sl")).setVisible(true);
                    ((ActionWidget) pop.findByName("fm")).setVisible(false);
                    ((ActionWidget) pop.findByName("ck")).setVisible(false);
                    ((ActionWidget) pop.findByName("pr")).setVisible(false);
                    MainMIDlet.showPopup(pop);
                    handled = true;
                } else if ("fm".equals(this.currentTag)) {
                    PopupBox pop = ((Menu2) skillMenu).getPopupByName("scme");
                    ((ActionWidget) pop.findByName("fm")).setVisible(true);
                    ((ActionWidget) pop.findByName("sl")).setVisible(false);
                    ((ActionWidget) pop.findByName("ck")).setVisible(false);
                    ((ActionWidget) pop.findByName("pr")).setVisible(false);
                    MainMIDlet.showPopup(pop);
                    handled = true;
                } else if ("ck".equals(this.currentTag)) {
                    PopupBox pop = ((Menu2) skillMenu).getPopupByName("scme");
                    ((ActionWidget) pop.findByName("ck")).setVisible(true);
                    ((ActionWidget) pop.findByName("sl")).setVisible(false);
                    ((ActionWidget) pop.findByName("fm")).setVisible(false);
                    ((ActionWidget) pop.findByName("pr")).setVisible(false);
                    MainMIDlet.showPopup(pop);
                    handled = true;
                } else if ("pr".equals(this.currentTag)) {
                    PopupBox pop = ((Menu2) skillMenu).getPopupByName("scme");
                    ((ActionWidget) pop.findByName("pr")).setVisible(true);
                    ((ActionWidget) pop.findByName("ck")).setVisible(false);
                    ((ActionWidget) pop.findByName("sl")).setVisible(false);
                    ((ActionWidget) pop.findByName("fm")).setVisible(false);
                    MainMIDlet.showPopup(pop);
                    handled = true;
                } else {
                    sender.newMessage((byte) 6, (byte) 4).writeString(this.currentTag).enqueue();
                    handled = true;
                }
            } else if ("gather".equals(key)) {
                // Ignored while the gather task is running. Otherwise the tag is copied to
                // pendingTag and 6/9 is sent, and route 1545 later starts the timer.
                if (TaskWorker.incWorker.hasTask(this, 5256448)) {
                    return true;
                }

                this.pendingTag = this.currentTag;
                sender.newMessage((byte) 6, (byte) 9).writeString(this.pendingTag).enqueue();
                handled = true;
            } else if ("makepr".equals(key)) {
                // Requests the product list for currentTag with an empty type at the current page
                // offset.
                sendListRequest(this.currentTag, "", MainFrameController.instance.pageOffset());
                handled = true;
            } else {
                // Every key except "seltftype" returns from inside this block. "seltftype" falls
                // through to the request below.
                if (!"seltftype".equals(key)) {
                    if ("forgetskill".equals(key)) {
                        sender.newMessage((byte) 2, (byte) 12).writeString(this.currentTag).enqueue();
                        handled = true;
                    } else if ("jxdes".equals(key)) {
                        owner.setValue("descjx", "");
                        handled = true;
                    } else if ("tjsk".equals(key)) {
                        // A Player argument means no skill is under focus, so the focus and its
                        // text are cleared.
                        if (args[0] instanceof Player) {
                            this.focusSkill = null;
                            owner.setValue("descjx", "");
                            handled = true;
                        } else {
                            GameItem item = (GameItem) args[0];
                            if ((item == null) || (item.isEmpty())) {
                                owner.setValue("descjx", "");
                                handled = true;
                            } else {
                                this.focusSkill = item;
                                owner.setValue("descjx", this.focusSkill.getSkillDesc());
                                handled = true;
                            }
                        }
                    }
                    return handled;
                }
                // args[0] is the tag string from the action name, and args[1] is the chosen entry,
                // whose "tag" becomes currentType.
                this.currentType = ((ValueNode) args[1]).getString("tag");
                sendListRequest((String) args[0], this.currentType, MainFrameController.instance.pageOffset());
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Used for the gather timer. Besides removing the given task, it hides and clears the gauge
     * and detaches both the "gath" and "createnullpop" widgets if present.
     */
    public final void stopTimer(int taskId) {
        Player.localPlayer.showGauge = false;
        TaskWorker.incWorker.removeTask(this, taskId);

        DataRecord gaugeData = (DataRecord) Player.localPlayer.getValue("gauge");
        if ((gaugeData != null) && (!gaugeData.isEmpty())) {
            gaugeData.clear();
        }

        Widget orig_menu = MainMIDlet.getWidget("gath");
        if (orig_menu != null) {
            orig_menu.detach();
        }

        orig_menu = MainMIDlet.getWidget("createnullpop");
        if (orig_menu != null) {
            orig_menu.detach();
        }
    }

    /**
     * Works on the current screen, which must have the "group" toggles, the "scnum" field and an
     * owner with a "clist" chain. Slot index 0, 1 or 2 follows the selected toggle's name,
     * defaulting to 0. The count field is reset to 1.
     */
    private static void refreshProduceLabels() {
        Menu2 orig_menu = UiLoader.getCurrentScreen();
        ToggleGroup group = (ToggleGroup) orig_menu.findByName("group");
        Toggle currentSlot = group.getSelected();

        TextFieldWidget numLabel = (TextFieldWidget) orig_menu.findByName("scnum");
        numLabel.setLabel("1");
        ValueNode dataRecord = orig_menu.getOwner();

        int slotIndex;
        if (currentSlot != null) {
            if ("pj0".equals(currentSlot.name)) {
                slotIndex = 0;
            } else if ("pj1".equals(currentSlot.name)) {
                slotIndex = 1;
            } else if ("pj2".equals(currentSlot.name)) {
                slotIndex = 2;
            } else {
                slotIndex = 0;
            }
        } else {
            slotIndex = 0;
        }

        ChainHead produ = (ChainHead) dataRecord.getValue("clist");
        ListNode first = produ.getFirst();
        int row = 0;
        while (first != null) {
            DataRecord listRecord = (DataRecord) first;
            EditBox label = (EditBox) orig_menu.findByName(new String(new StringBuffer().append("nm").append(row).toString()));
            if (label != null) {
                String needed;
                // Components with flag 1 show the amount needed for the chosen slot. With pj2
                // selected, pknum2 is shown, for example "1/4". Other components always show
                // pknum0.
                if (listRecord.getInt2("flag") == 1) {
                    needed = listRecord.getString2(new StringBuffer().append("pknum").append(slotIndex).toString());
                } else {
                    needed = listRecord.getString2("pknum0");
                }

                label.setLabel(new StringBuffer().append(listRecord.getString2("num")).append("/").append(needed).toString());
            }
            first = first.getNext();
            row += 1;
        }
    }

    /**
     * The last handler in accepts. It claims keys only while "fcsk" exists.
     */
    protected boolean handleFcskCommand(Object key, Object[] args) {
        Widget orig_menu = MainMIDlet.getWidget("fcsk");
        if (orig_menu == null) {
            return false;
        }
        boolean handled = false;
        ValueNode owner = orig_menu.getOwner();

        // Choosing a skill copies its three costs to the frame owner. On small screens it also
        // switches study/upgra: grade 0 shows "study", and any other grade shows "upgra".
        if ("gdes".equals(key)) {
            this.currentSkill = (GameItem) args[0];
            owner.setValue("suoxll", this.currentSkill.getValue("suoxll"));
            owner.setValue("suoexp", this.currentSkill.getValue("suoexp"));
            owner.setValue("suobg", this.currentSkill.getValue("suobg"));
            MainMIDlet.getInstance();
            if (MainMIDlet.isSmallScreen()) {
                String[] show = {this.currentSkill.getInt2("grade") == 0 ? "study" : "upgra"};
                String[] hide = {this.currentSkill.getInt2("grade") == 0 ? "upgra" : "study"};
                MainFrameController.applyToggleStates(orig_menu, show, hide);
                owner.setValue("desc", this.currentSkill.getSkillDesc());
            }
            handled = true;
        } else if ("menu".equals(key)) {
            // The "menu" popup gets the same grade-based button choice before it is shown.
            this.currentSkill = (GameItem) args[0];
            PopupBox orig_menu2 = (PopupBox) MainMIDlet.getWidgetFrom(orig_menu, "menu");
            String[] show = {this.currentSkill.getInt2("grade") == 0 ? "study" : "upgra"};
            String[] hide = {this.currentSkill.getInt2("grade") == 0 ? "upgra" : "study"};
            MainFrameController.setComponentsVisible(orig_menu2, show, hide);
            MainMIDlet.showPopup(orig_menu2);
            handled = true;
        } else if ("study".equals(key)) {
            if (this.currentSkill == null) {
                handled = true;
            } else {
                // Sends 6/14 with the skill id. The upgrade reply arrives as route 1550.
                sender.newMessage((byte) 6, (byte) 14).writeInt(this.currentSkill.getId()).enqueue();
                handled = true;
            }
        } else if ("mes".equals(key)) {
            MainMIDlet.showAlertSafe(this.currentSkill.getSkillDesc(), new String[]{"Quay lại"}, new String[]{"close"});
            handled = true;
        }
        return handled;
    }

    /**
     * Claims keys only while the "xfxx" frame exists. "stud", "gpri", "gdes" and "mes" choose a
     * stuff entry or describe a skill, and "stuxf" sends the chosen stuff.
     */
    public boolean handleStuffCommand(Object key, Object[] args) {
        Widget wstu = MainMIDlet.getWidget("xfxx");
        if (wstu != null) {
            boolean handled = false;
            ValueNode dataRecord = wstu.getOwner();
            if ("stuxf".equals(key)) {
                // Nothing is sent when no stuff is chosen. "gdes" and "mes" set this state on
                // purpose.
                if ("".equals(this.stuffName)) {
                    return true;
                }

                sender.newMessage((byte) 6, (byte) 11).writeString(this.stuffName).writeInt(this.stuffExp).enqueue();
                handled = true;
            } else {
                if ("stud".equals(key)) {
                    // args[0] is the row index as text. The exp comes from the matching skillTable
                    // row and stays 0 if none matches. The alert's "Học" button fires "stuxf".
                    int infoIndex = Integer.parseInt((String) args[0]);
                    this.stuffName = (String) this.m_itemList[infoIndex][0];
                    this.stuffExp = 0;
                    for (int i = 0; i < Player.localPlayer.skillTable.length; i++) {
                        if (((String) Player.localPlayer.skillTable[i][0]).equals(this.stuffName)) {
                            this.stuffExp = ((Integer) Player.localPlayer.skillTable[i][1]).intValue();
                            break;
                        }
                    }
                    MainMIDlet.showAlertSafe(buildStuffDescription(infoIndex), new String[]{"Học"}, new String[]{"stuxf"});
                    return true;
                } else if ("gpri".equals(key)) {
                    int selectedIndex = Integer.parseInt((String) args[0]);

                    // Fills the frame owner with the translated name, exp and price of the chosen
                    // row.
                    dataRecord.setValue("gname", TextConfig.getSkillText((String) this.m_itemList[selectedIndex][0]));
                    dataRecord.setValue("stexp", this.m_itemList[selectedIndex][1]);
                    dataRecord.setValue("stpri", this.m_itemList[selectedIndex][2]);

                    this.stuffName = (String) this.m_itemList[selectedIndex][0];
                    this.stuffExp = 0;
                    for (int i = 0; i < Player.localPlayer.skillTable.length; i++) {
                        if (((String) Player.localPlayer.skillTable[i][0]).equals(this.stuffName)) {
                            this.stuffExp = ((Integer) Player.localPlayer.skillTable[i][1]).intValue();
                            break;
                        }
                    }

                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        // On small screens the "xfme" popup shows the description with its "stuxf"
                        // button visible.
                        PopupBox pop = MainMIDlet.setWidgetText("xfxx", "xfme");
                        pop.findByName("stuxf").setVisible(true);

                        TextReflow t = (TextReflow) pop.findByName("mess");
                        t.setText(buildStuffDescription(selectedIndex));

                        MainMIDlet.showPopup(pop);
                    }
                    return true;

                } else if ("gdes".equals(key)) {
                    GameItem skillItem = (GameItem) args[0];
                    if (skillItem.isEmpty()) {
                        return true;
                    }

                    dataRecord.setValue("gname", !skillItem.isEmpty() ? skillItem.getName() : "");

                    // A skill item here is only described: stuffName is cleared and the popup's
                    // "stuxf" button is hidden, so no learn request can follow.
                    this.stuffName = "";
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        String skillDesc = !skillItem.isEmpty() ? skillItem.getSkillDesc() : "";

                        PopupBox popList = MainMIDlet.setWidgetText("xfxx", "xfme");
                        popList.findByName("stuxf").setVisible(false);
                        TextReflow t = (TextReflow) popList.findByName("mess");
                        t.setText(skillDesc);
                        MainMIDlet.showPopup(popList);
                    }
                    return true;
                } else if ("mes".equals(key)) {

                    this.stuffName = "";
                    GameItem item = (GameItem) args[0];
                    if (!item.isEmpty()) {
                        MainMIDlet.showAlertSafe(item.getSkillDesc(), new String[]{"Quay lại"}, new String[]{"close"});
                    }
                    return true;
                }
            }
            return handled;
        }
        return false;
    }

    /**
     * Shows an empty popup named "createnullpop" with a gauge and starts task 5256704 with
     * arguments 0 and 100. When full, that task sends 12/27, and stopTimer detaches the popup.
     */
    public final void showCreateNullPopup() {
        PopupBox orig_popup = new PopupBox();
        orig_popup.name = "createnullpop";
        MainMIDlet.showPopup(orig_popup);
        initGaugeBar();
        TaskWorker.incWorker.schedule(this, 5256704, 0L, 100L);
    }

    @Override
    public final String getTaskName() {
        return "SkillFrameWork";
    }

    /**
     * Indexes the player's skillTable, not m_itemList. Index 0 is prefixed with "Tâm pháp chính:".
     * The text is the skill text, a line break, a level row built by infoRow from the stored exp,
     * then the translation of the skill name.
     */
    public static final String buildStuffDescription(int selectedIndex) {
        StringBuffer buffer = new StringBuffer();
        String skill = (String) Player.localPlayer.skillTable[selectedIndex][0];
        if (selectedIndex == 0) {
            buffer.append("Tâm pháp chính:");
        }

        buffer.append(TextConfig.getSkillText(skill)).append("<br/>");
        return buffer.append(GameItem.infoRow("Cấp độ", Player.localPlayer.skillTable[selectedIndex][1])).append(UiLoader.translate(skill)).toString();
    }

}
