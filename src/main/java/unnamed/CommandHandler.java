package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.util.Hashtable;
import java.util.Vector;

public class CommandHandler implements ProductLabels, Callback, Callback2, Callback3, Listener {
    /** Shared instance */
    public static CommandHandler instance;

    public static Connection packets = MainMIDlet.gameMenu;

    public static int itemsPerPage = 40;
    protected int pageIndex;
    protected int mode;

    protected Item selectedItem;

    public Pet playerData;

    protected int page;
    protected Item[] slotItems;

    protected String mode2;

    public Character lastEntity;

    protected Item activeItem;
    protected Attributes head;
    protected BoardInfo selectedPet;
    protected Character[] goodsList;

    protected Vector items = new Vector<>();
    protected Hashtable cache = new Hashtable<>();
    long lastTime = 0L;

    /**
     * Dispatches an incoming server message by its route.
     * Returns false for routes that are not handled here.
     */
    @Override
    public boolean onIncoming(Message packet) {
        int i, j, itemCount;
        String xml;
        String[] t;
        Item slotItem;
        Attributes attrs, it;
        ComponentGroup tabPanel;
        Screen widget;
        ItemList right;
        Character chao;

        boolean handled = true;

        // Each case consumes the packet body in a fixed field order, so any read added, removed or
        // reordered shifts every later field of the same message.
        switch (packet.route()) {
            case 1032:
            case 1033: {
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen()) {
                    widget = MainMIDlet.getWidget("zbxl");
                    if (widget != null) {
                        // The wear value falls back to the player's own "wearcur" when nothing is
                        // selected, and to an empty string when there is also no player data.
                        String fallback = playerData != null ? String.valueOf(playerData.getInt2("wearcur")) : "";
                        String wear = selectedItem != null
                                ? String.valueOf(((Pet) selectedItem.getItem()).getInt2("wearcur")) : fallback;
                        widget.getOwner().setValue("wear", wear);
                    }
                }
                break;
            }
            case 1795: {
                widget = MainMIDlet.getWidget("rdepot");
                if (widget == null) {
                    // The depot widget is opened only if it is not already shown, so an open depot
                    // keeps its list while slots are appended.
                    widget = MainMIDlet.openWidget("rdepot", GameState2.localPlayer);
                }
                right = (ItemList) widget.findByName("pali");
                // fill the depot with empty slots first
                for (i = 0; i < 25; i++) {
                    right.addItem(new Item());
                }
                itemCount = packet.readShort();
                for (i = 0; i < itemCount; i++) {
                    Item loaded = new Item();
                    loaded.load(packet.body.code, "itmz");
                    Screen slot = InventoryManager.instance.findSlot(right, loaded.getNumber("index"));
                    if (slot != null) {
                        Item target = (Item) slot.getOwner();
                        // The loaded data is copied into the existing slot object rather than
                        // replacing it, so the slot stays attached to its screen.
                        loaded.copyTo(target);
                        target.refresh();
                    }
                }
                ((EditBox) widget.findByName("mon")).setLabel(String.valueOf(packet.readInt()));
                // The pager is refreshed only when the screen is not large.
                if (!MainMIDlet.isLargeScreen()) {
                    ((Pager) widget.findByName("pag0")).update();
                }
                break;
            }
            case 1796:
                // Routes 1796 and 1797 both clear and drop the current selection; nothing happens
                // when none is selected.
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
                Navigation.pendingTag = "pickpet";
                tabPanel = App.getCurrentScreen();
                // The pet list panel is reopened only if it is not already the current screen.
                if (!"plst".equals(tabPanel.name)) {
                    tabPanel = (ComponentGroup) MainMIDlet.openAndShowWidget("plst", null);
                }
                ((Label) tabPanel.findByName("name1")).setText("Kho thú nuôi");
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen()) {
                    AuctionManager.initMenuButtons(tabPanel, new String[] {"ckcwu", "pick"},
                            new String[] {"ptxx", "chuz", "xiux", "sydj", "xgmc", "zshi", "shui", "fscw", "save"});
                }
                right = (ItemList) tabPanel.findByName("petl");
                right.invalidateAncestors();
                j = packet.readShort();
                for (i = 0; i < j; i++) {
                    attrs = new BoardInfo(packet.body.code, "pet");
                    attrs.setValue("lock", LockFlag.OPEN);
                    right.addItem(attrs);
                }
                // empty open slots, then locked slots up to 8
                itemCount = packet.readShort();
                // j still holds the number of pets read above, so this loop pads only the gap
                // between loaded pets and the open-slot total; if the total is not larger, nothing
                // is added.
                for (; j < itemCount; j++) {
                    attrs = new BoardInfo();
                    attrs.setValue("lock", LockFlag.OPEN);
                    right.addItem(attrs);
                }
                // itemCount continues from the open-slot total, so the list always ends with at
                // least 8 entries; a total of 8 or more adds no locked slots, e.g. 3 pets and 5
                // open slots give 3 filled, 2 empty open and 3 locked.
                for (; itemCount < 8; itemCount++) {
                    attrs = new BoardInfo();
                    attrs.setValue("lock", LockFlag.CLOSED);
                    right.addItem(attrs);
                }
                break;
            }
            case 1802: {
                int money = packet.readInt();
                ((EditBox) MainMIDlet.getWidget("rdepot").findByName("mon")).setLabel(String.valueOf(money));
                break;
            }
            case 3582: { // NPC_MENU_ADD: adds menu entries to a Building
                int buildingId = packet.readInt();
                Building b = MapController.instance.getBuilding(buildingId);
                // An unknown building id is logged and the menu data is not read.
                if (b != null) {
                    b.addMenuEntries(packet.body.code);
                } else {
                    Log2.logError("NPC_MENU_ADD " + b);
                }
                break;
            }
            case 3580:    // NPC_MENU_DELETE
            {    // deletes menu entries from a Building
                int buildingId = packet.readInt();
                Building building = MapController.instance.getBuilding(buildingId);
                int menuId = packet.readInt();
                if (building != null) {
                    building.removeMenuEntry(menuId);
                } else {
                    Log2.logError("NPC_MENU_DELETE " + building);
                }
                break;
            }

            case 3579: {
                // items and cache are emptied before reading so a new question set never mixes
                // with a previous one.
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
                    // The three leading entries hold event id, entry id and text, and the count
                    // answers follow from index 3; a count of 0 still gives a 3-element array.
                    t = new String[count + 3];
                    t[0] = String.valueOf(eventId);
                    t[1] = String.valueOf(id);
                    t[2] = xml;
                    for (j = 0; j < count; j++) {
                        t[j + 3] = packet.readString();
                    }
                    items.addElement(t);
                }
                // Only the first entry is shown straight away, and the repeating 1000 ms task with
                // the start time in lastTime is scheduled only when at least one entry arrived.
                if (items.size() > 0) {
                    t = (String[]) items.elementAt(0);
                    showAnswerPanel(t);
                    // The first entry is shown before the timer starts, so the first tick already
                    // has a panel to update.
                    EventTimer.incWorker.schedule(this, 6309888, 0, 1000);
                    lastTime = System.currentTimeMillis();
                    break;
                }
                break;
            }

            case 3586:    // load NPC shop goods
            {
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen()) {
                    itemCount = packet.readShort();
                    goodsList = new Character[itemCount];
                    for (i = 0; i < itemCount; i++) {
                        goodsList[i] = new Character();
                        goodsList[i].load(packet.body.code, "sitm");
                        goodsList[i].setValue("icolo", Pet.loadModule(goodsList[i].getString2("color")));
                        xml = goodsList[i].getString2("pnum").concat(goodsList[i].getString2("pnam"));
                        goodsList[i].setValue("sepr", xml);
                    }
                    // On small screens one page holds the whole shop list; otherwise pages go back
                    // to 40 entries, and openBuy runs after the size is set.
                    itemsPerPage = itemCount;
                    openBuy();
                } else {
                    itemCount = packet.readShort();
                    goodsList = new Character[itemCount];
                    for (i = 0; i < itemCount; i++) {
                        goodsList[i] = new Character();
                        goodsList[i].load(packet.body.code, "sitm");
                    }
                    itemsPerPage = 40;
                    openBuy();
                }
                break;
            }
            case 3597:    // market listing
            {
                tabPanel = App.getCurrentScreen();
                // Which panel opens follows mode2, and an already open panel of that name is
                // reused.
                if (((String) "psgm").equals(this.mode2) && !"psgm".equals(tabPanel.name)) {
                    tabPanel = (ComponentGroup) MainMIDlet.openAndShowWidget("psgm", GameState2.localPlayer);
                } else if (((String) "psmc").equals(this.mode2)
                        && !"psmc".equals(tabPanel.name)) {
                    tabPanel = (ComponentGroup) MainMIDlet.openAndShowWidget("psmc", GameState2.localPlayer);
                }
                // The screen is stopped before the list is filled.
                MainMIDlet.stopScreen();
                itemCount = packet.readShort();
                ItemList list = (ItemList) tabPanel.findByName("list");
                list.invalidateAncestors();
                Character[] entries = new Character[itemCount];
                for (int k = 0; k < itemCount; k++) {
                    entries[k] = new Character();
                    entries[k].load(packet.body.code, "sitm");
                    MainMIDlet.isKeypadOnly();
                    if (MainMIDlet.isSmallScreen()) {
                        Screen panel = list.addItem(entries[k]);
                        if (((String) "psgm").equals(this.mode2)) {
                            ((Label) panel.findByName("yp")).setText(entries[k].getString2("pnum"));
                            ((Label) panel.findByName("sy")).setText(entries[k].getString2("num") + "/100");
                        } else {
                            ((Label) panel.findByName("yp")).setText(entries[k].getString2("pnum"));
                        }
                    }
                }
                MainMIDlet.isKeypadOnly();
                if (!MainMIDlet.isSmallScreen()) {
                    // Large screens always show exactly itemsPerPage rows, padding with empty
                    // Character entries past the received count; entries beyond itemsPerPage are
                    // not shown.
                    for (i = 0; i < itemsPerPage; i++) {
                        if (i >= entries.length) {
                            list.addItem(new Character());
                        } else {
                            list.addItem(entries[i]);
                        }
                    }
                }
                final EditBox edit = (EditBox) tabPanel.findByName("tprice");
                // Total price and remaining time come after all listing records, so they are read
                // only once the entry loop has consumed itemCount records.
                edit.setLabel(String.valueOf(packet.readInt()));
                int remainingTime = packet.readInt();
                // The remaining time is stored on the local player so the repeating task scheduled
                // below can count down from it.
                GameState2.localPlayer.setInt2("timer", remainingTime);
                ((EditBox) tabPanel.findByName("ftime")).setLabel(formatDuration(remainingTime));
                // The timer task id chosen depends on which panel is open; cases 3598, 3599 and
                // 3601 remove these same ids before refreshing.
                if (((String) "psgm").equals(tabPanel.name)) {
                    EventTimer.incWorker.schedule(this,
                            5261056,
                            0, 1000);
                } else if (((String) "psmc").equals(tabPanel.name)) {
                    EventTimer.incWorker
                            .schedule(this, 5261312, 0, 1000);
                }
                break;
            }
            case 3599: {
                EventTimer.incWorker
                        .removeTask(this, 5261312);
                sendRefresh();
                break;
            }
            case 3598: {
                EventTimer.incWorker
                        .removeTask(this, 5261056);
                sendRefresh();
                break;
            }
            case 3601: {
                EventTimer.incWorker
                        .removeTask(this, 5261312);
                sendRefresh();
                break;
            }

            case 3590:    // auction listing with pagination
            {
                ItemList en1;
                tabPanel = App.getCurrentScreen();
                // The panel name is taken from the player's "tag" value, so that value must name a
                // widget.
                if (!GameState2.localPlayer.getString2("tag").equals(tabPanel.name)) {
                    tabPanel = (ComponentGroup) MainMIDlet.openAndShowWidget(GameState2.localPlayer.getString2("tag"), null);
                }
                en1 = (ItemList) tabPanel.findByName("list");
                // The two shorts are read left to right in argument order, which matches their
                // order in the body.
                AuctionManager.instance.updatePageLabel(en1, packet.readShort(), packet.readShort(), tabPanel.findByName("page"));
                itemCount = packet.readShort();
                for (i = 0; i < itemCount; i++) {
                    chao = new Character();
                    chao.setInt2("id", packet.readInt());
                    // This string field is read only to advance past it; its value is not kept.
                    packet.readString();
                    chao.setInt2("left", packet.readInt());
                    chao.setInt2("mid", packet.readInt());
                    chao.setString("right", packet.readString());
                    en1.addItem(chao);
                }
                AuctionManager.instance.refreshMoreItem(en1);
                break;
            }
            case 3591: {
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen()) {
                    AuctionManager.instance.consumeItem(App.getCurrentScreen().findByName("list"), lastEntity, "mid", packet.get((Object) "inpt"));
                } else {
                    // On larger screens the page is requested again instead of being updated in
                    // place; the first byte is 1 only when the current screen is "bgol".
                    packets.newMessage((byte) 14, (byte) 6)
                            .writeByte("bgol".equals(App.getCurrentScreen().name) ? 1 : 0)
                            .writeShort(AuctionManager.instance.pageOffset())
                            .enqueue();
                }
                break;
            }
            case 3593: {
                Screen node;

                tabPanel = App.getCurrentScreen();
                if (!"mbuy".equals(tabPanel.name)) {
                    tabPanel = (ComponentGroup) MainMIDlet.openAndShowWidget("mbuy", GameState2.localPlayer);
                }
                right = (ItemList) tabPanel.findByName("pali");
                right.invalidateAncestors();
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen()) {
                    AuctionManager.applyToggleStates(tabPanel, null, new String[] {"com", "buys"});
                    itemCount = packet.readShort();
                    for (i = 0; i < itemCount; i++) {
                        chao = new Character();
                        chao.load(packet.body.code, "sitm");
                        node = right.addItem(chao);
                        // Entries priced in this currency show the raw number; all others are
                        // split by splitTime into two labels.
                        if ("Kim nguyên".equals(chao.getString2("pnam"))) {
                            ((Label) node.findByName("jy")).setText(chao.getString2("pnum"));
                        } else {
                            final int[] parts = splitTime(chao.getInt2("pnum"));
                            ((Label) node.findByName("jy")).setText(String.valueOf(parts[0]));
                            ((Label) node.findByName("yy")).setText(String.valueOf(parts[1]));
                        }
                    }
                } else {
                    itemCount = packet.readShort();
                    goodsList = new Character[itemCount];
                    for (i = 0; i < itemCount; i++) {
                        goodsList[i] = new Character();
                        goodsList[i].load(packet.body.code, "sitm");
                    }
                    // The page index resets to 0 before filling, so a new list always opens on its
                    // first page.
                    pageIndex = 0;
                    fillPage(tabPanel, "pali");
                }
                break;
            }
            case 3595: {
                tabPanel = App.getCurrentScreen();
                if (!"mbsy".equals(tabPanel.name)) {
                    tabPanel = (ComponentGroup) MainMIDlet.openAndShowWidget("mbsy", null);
                }
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen()) {
                    ((TextField) tabPanel.findByName("cxjy")).setActive(false);
                }
                right = (ItemList) tabPanel.findByName("pmls");
                right.invalidateAncestors();
                itemCount = packet.readShort();
                for (i = 0; i < itemCount; i++) {
                    chao = new Character();
                    chao.setInt2("id", packet.readInt());
                    chao.setString("left", packet.readString());
                    chao.setInt2("mid", packet.readInt());
                    chao.setInt2("right", packet.readInt());
                    // The trailing string is skipped so the next record starts at the right
                    // offset.
                    packet.readString();
                    right.addItem(chao);
                }
                break;
            }
            case 3596: {
                tabPanel = App.getCurrentScreen();
                ItemList right2 = (ItemList) tabPanel.findByName("pmls");
                // lastEntity must be set before this message arrives, since its "mid" value is
                // read here; it is cleared when consumeItem reports false.
                boolean result = AuctionManager.instance.consumeItem(right2, lastEntity, "mid", lastEntity.getObject("mid"));
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen()) {
                    ((TextField) tabPanel.findByName("cxjy")).setActive(result);
                }
                if (!result) {
                    lastEntity = null;
                }
                break;
            }
            case 3346: {
                widget = MainMIDlet.getWidget("sjbb1");
                if (widget != null) {
                    App.handleAction(new Command("!back"));
                }
                // The snapshot is removed before the list is rebuilt, so the rebuilt list no
                // longer holds the selected pet.
                GameState2.removePetSnapshot(selectedPet);
                widget = MainMIDlet.getWidget("sjbb");
                if (widget != null) {
                    right = (ItemList) widget.findByName("ptst");
                    right.invalidateAncestors();
                    // The size is read once into j, so the loop bound does not change while items
                    // are added.
                    for (i = 0, j = GameState2.localPlayer.getPetSnapshot().size(); i < j; i++) {
                        BoardInfo executor = (BoardInfo) GameState2.localPlayer.getPetSnapshot().getItemAt(i);
                        // "left" is set from each snapshot's own name so the list row shows it.
                        executor.setValue("left", executor.getName());
                        right.addItem(executor);
                    }
                }
                break;
            }
            case 3578: {
                Building building = MapController.instance.getBuilding(packet.readInt());
                xml = packet.readString();
                // The icon string is always read, even when the building is unknown, so the body
                // stays aligned.
                if (building != null) {
                    building.setString("icon", xml);
                    building.loadModule(xml);
                }
                break;
            }
            // These routes are accepted and count as handled, but do nothing.
            case 3600:
            case 4355:
                break;
            case 3347: {
                widget = MainMIDlet.getWidget("yshc");
                if (widget != null) {
                    it = widget.getOwner();
                    ((Item) it.getValue("zc00")).clear();
                    ((Item) it.getValue("fc00")).clear();
                    ((Item) it.getValue("wp00")).clear();
                    it.setValue("zc01", "");
                    it.setValue("fc01", "");
                    it.setValue("wp01", "");
                    // The two dropdown animations are cleared only on large screens.
                    if (MainMIDlet.isLargeScreen()) {
                        ((Dropdown) widget.findByName("zcan")).setContent((Animation) null);
                        ((Dropdown) widget.findByName("fcan")).setContent((Animation) null);
                    }
                    // Both local caches are cleared only when the "yshc" widget is open.
                    GameState2.localPlayer.clearEquipCache();
                    GameState2.localPlayer.clearPetSnapshot();
                }
                break;
            }
            case 4354: {
                widget = MainMIDlet.getWidget("marit");
                if (widget != null) {
                    it = widget.getOwner();
                    // The title string and team id come before the member list, so they are read
                    // first, and the trailing int score total is read after it.
                    xml = packet.readString();
                    it.setInt("teamid", packet.readInt());
                    right = (ItemList) widget.findByName("mlist");
                    right.invalidateAncestors();
                    itemCount = packet.readShort();
                    for (i = 0; i < itemCount; i++) {
                        attrs = new Attributes();
                        int r = packet.readInt();
                        String name = packet.readString();
                        int x = packet.readShort();
                        String label = packet.readString();
                        int score = packet.readInt();

                        attrs.setInt("playerid", r);
                        attrs.setValue("playername", name);
                        attrs.setInt("grade", x);
                        // The key is spelled "scroe" and must match what readers of this attribute
                        // look up.
                        attrs.setValue("scroe", String.valueOf(score));
                        attrs.setValue("left", name);
                        attrs.setInt("mid", x);
                        attrs.setValue("right", TextConfig.loadModule(label));
                        right.addItem(attrs);
                    }
                    // itemCount is reused here to hold the trailing int total shown in the score
                    // field.
                    itemCount = packet.readInt();
                    final TextField e = (EditBox) widget.findByName("btname");
                    if (e != null) {
                        e.setLabel(xml);
                    }

                    TextField ählen = (EditBox) widget.findByName("pscre");
                    if (ählen != null) {
                        ählen.setLabel(String.valueOf(itemCount));
                    }
                }
                break;
            }
            case 4356:
            // Both routes close the "marit" screen with a back action only when it is open.
            case 4357: {
                if (MainMIDlet.getWidget("marit") != null) {
                    App.handleAction(new Command("!back"));
                }
                break;
            }

            case 4361:
            case 4358:
            case 4362: {
                // All three routes answer with the same request, message type 17 and subtype 2,
                // with an empty body.
                packets.newMessage((byte) 17, (byte) 2).enqueue();
                break;
            }

            case 4360: {
                widget = MainMIDlet.getWidget("agst");
                if (widget != null) {
                    right = (ItemList) widget.findByName("list");
                    right.invalidateAncestors();
                    itemCount = packet.readShort();
                    for (i = 0; i < itemCount; i++) {
                        Attributes attrs2 = new Attributes();
                        xml = packet.readString();
                        int roleId = packet.readInt();
                        byte state = packet.readByte();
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
                    right = (ItemList) widget.findByName("list");
                    right.invalidateAncestors();
                    itemCount = packet.readShort();
                    for (i = 0; i < itemCount; i++) {
                        xml = packet.readString();
                        int val = packet.readInt();
                        attrs = new Attributes();
                        attrs.setValue("left", xml);
                        attrs.setInt("right", val);
                        right.addItem(attrs);
                    }
                }
                break;
            }

            case 5378: {
                i = packet.readShort();
                widget = MainMIDlet.getWidget("jszb");
                if (widget != null) {
                    ((EditBox) widget.findByName("hours")).setLabel(i + "giờ ");
                }
                break;
            }

            case 5631: {
                i = packet.readInt();
                itemCount = packet.readShort();
                slotItem = findFoodBonus(i);
                // With no matching food-bonus slot, the values apply to the fabao record only when
                // its id equals i; otherwise the values are left unread in the body.
                if (slotItem == null || slotItem.isEmpty()) {
                    Pet fabao = GameState2.getFabaoRecord();
                    if (fabao == null || fabao.isEmpty() || i != fabao.getId()) {
                    } else {
                        for (j = 0; j < itemCount; j++) {
                            xml = packet.readString();
                            fabao.readValue(xml, packet.body.code);
                        }
                    }
                    // This also runs when fabao is null or its id differs, so loadItemInto
                    // receives that value unchanged.
                    TeamManager.instance.loadItemInto("fb", fabao);
                } else {
                    for (j = 0; j < itemCount; j++) {
                        xml = packet.readString();
                        slotItem.getItem().readValue(xml, packet.body.code);
                    }
                    TeamManager.instance.loadItemInto("fb", (Pet) slotItem.getItem());
                    // The lookup is repeated after the update, and its result is discarded.
                    findFoodBonus(i);
                }
                widget = MainMIDlet.getWidget("fblh");
                if (widget != null) {
                    // The "fblh" panel always reads the "zb00" slot, not the item updated above;
                    // that slot must hold an item or the level lookup fails.
                    slotItem = (Item) GameState2.localPlayer.getValue("zb00");
                    it = widget.getOwner();
                    it.setInt("fblel", slotItem.getItem().getInt2("level"));
                    // The experience shown is computed from the level just stored for "fblel".
                    it.setInt("fbxwz", calcExpNeeded(slotItem.getItem().getInt2("level")));
                    it.setValue("desc", slotItem.getHeader());
                }
                break;
            }
            default:
                // Unknown routes return false so another handler can take them.
                handled = false;
                break;
        }
        return handled;
    }
}
