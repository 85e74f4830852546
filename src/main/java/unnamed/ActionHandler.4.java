package unnamed;

import com.ea.product.MainMIDlet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles UI commands for several screens. Each handler returns whether it consumed the command,
 * and returns false when its own screen or widget is not the current one.
 */
public class ActionHandler implements com.ea.product.ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate {
    public static ActionHandler instance;
    public static MessageChannel packets = MainMIDlet.gameMenu;
    public static int itemsPerPage = 40;
    protected int pageIndex;
    protected int pageIndex2;
    protected ItemSlot selectedItem;
    protected int mode;
    protected int slotIndex;
    protected ItemSlot[] slotItems;
    protected int[] slotIds;
    protected String mode2;
    public DataRecord lastEntity;
    protected int argValue;
    protected DataRecord[] goodsList;
    protected Vector items = new Vector();
    protected Hashtable cache = new Hashtable();

    /**
     * Commands for the "zbfh" widget. The four slots hold the two items, then the "fhz" item, then
     * the optional "zhs" item. When the widget is absent nothing runs and false is returned.
     */
    protected boolean handleAction(Object command, Object[] args)
    {
        int cid;
        GameItem pet;
        LayoutPanel list;
        int i;
        boolean handled = true;
        Component menu = MainMIDlet.getWidget("zbfh");
        if (menu == null) {
            handled = false;
        } else {
            ItemSlot slot = null;
            ListNode node;
            ValueNode state = menu.getOwner();
            // The checks run in slot order, so the first missing slot decides which message is
            // shown. The two items must also differ by item id.
            if ("fhzb".equals(command)) {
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
                    pet = (GameItem)((slotItems[1]).getItem());
                    i = 0;
                    // Iteration starts from the node after the one getSpirits() returns.
                    node = pet.getSpirits().getNext();
                    for (; node != null; node = node.getNext()) {
                        DataRecord r = (DataRecord) node;
                        String tag = r.getString2("tag");
                        int value = r.getInt2("value");
                        // Only records with "canm" equal to 1 are listed, each labelled with its
                        // description plus value. The others are only counted in i.
                        if (r.getByte("canm") == 1) {
                            r
                                    .setAttr(
                                            "txt",
                                            ((Descriptions.getGlobalDesc(tag)) +
                                                    value));
                            r.setLong("cid", r
                                    .getId());
                            list.addItem(r);
                        } else {
                            i++;
                        }
                    }
                    // When the skipped count equals the item's "hsxc" byte, a message is shown and
                    // the popup is not opened.
                    if (i == ((int)(pet.getByte("hsxc"))))
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("equfh_mes2"));
                    else {
                        MainMIDlet.showPopup(popup);
                    }
                    // Returns false even after opening the popup, so the caller still sees the
                    // command as unhandled.
                    handled = false;
                }
            } else if ("tran".equals(command)) //transfer
            {
                // Without a selection no packet is sent, and only the "equfh_mes1" message is
                // shown.
                Component chose = ((ToggleGroup)args[0]).getSelected();
                if (chose != null) {
                    cid = chose.getOwner().getInt("cid");
                    // The field order below is the wire layout: both item ids, the chosen cid,
                    // then slot 2's page, index, category and id. A flag byte follows, 1 when the
                    // last part is omitted, else 0 followed by the same four fields for slot 3.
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
                    // Once the request is queued, all four slot labels and equipped slots are
                    // emptied. The local array and the equip cache are then reset, so the next
                    // transfer starts from empty slots.
                    state.setValue("zb01", "");
                    state.setValue("zb11", "");
                    state.setValue("zb21", "");
                    state.setValue("zb31", "");
                    (((ItemSlot)(Player.localPlayer.
                            getEquipItem("zb00")))).clear();
                    (((ItemSlot)(Player.localPlayer.
                            getEquipItem("zb10")))).clear();
                    (((ItemSlot)(Player.localPlayer.
                            getEquipItem("zb20")))).clear();
                    (((ItemSlot)(Player.localPlayer.
                            getEquipItem("zb30")))).clear();
                    MainMIDlet.isKeypadOnly();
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
                // The slot number is the second-to-last character of mode2, and sid replaces the
                // last character with "1". For example "zb10" gives id "1" and sid "zb11".
                String id = (this.mode2.substring(
                        (this.mode2.length() - 2),
                        (this.mode2.length() - 1)));
                String sid =
                        ((this.mode2
                                .substring(0, (this.mode2.length() - 1))) + "1");
                // Throws NumberFormatException when that character is not a digit.
                int i2 = Integer.parseInt(id);

                // The held item goes back into the cache page it came from before the slot and its
                // label are cleared.
                Player.localPlayer
                        .getEquipCache(slotIds[i2]).attach(slotItems[i2]);

                (((ItemSlot)(Player.localPlayer.
                        getEquipItem(this.mode2)))).clear();
                state.setValue(sid, "");

                slotItems[i2] = null;

                this.selectedItem.clear();
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen())
                    state.setValue("desc", "");
            } else if ("pute".equals(command)) //put
            {
                String strItem = null;
                // slotIndex 0 to 3 maps to the pairs zb00/zb01 through zb30/zb31. Any other value
                // leaves slot null, so nothing is placed, though the screen is still stopped.
                if (slotIndex == 0) {
                    strItem = "zb01";
                    slot = (((ItemSlot)(Player.localPlayer.
                            getEquipItem("zb00"))));
                } else if (slotIndex == 1) {
                    strItem = "zb11";
                    slot = (((ItemSlot)(Player.localPlayer.
                            getEquipItem("zb10"))));
                } else if (slotIndex == 2) {
                    strItem = "zb21";
                    slot = (((ItemSlot)(Player.localPlayer.
                            getEquipItem("zb20"))));
                } else if (slotIndex == 3) {
                    strItem = "zb31";
                    slot = (((ItemSlot)(Player.localPlayer.
                            getEquipItem("zb30"))));
                }
                if (slot != null) {
                    this.selectedItem.copyTo(slot);
                    slot.notifyChange();
                    // An item already occupying the slot is first returned to its cache page, so
                    // it is not lost when replaced.
                    if (!(slotItems[slotIndex] == null ||
                            ((slotItems[slotIndex])
                                    .isEmpty()))) {
                        Player.localPlayer
                                .getEquipCache(slotIds[slotIndex]).attach(slotItems[slotIndex]);
                    }
                    // A slot always holds a single unit, whatever count the source had.
                    this.selectedItem.setInt2("num", 1);
                    slotItems[slotIndex] = this.selectedItem;
                    // The page the item came from is kept so that cancel and transfer can use it
                    // later.
                    slotIds[slotIndex] = this.pageIndex2;
                    state.setValue(strItem, this.selectedItem
                            .getName2());
                    MainMIDlet.isKeypadOnly();
                    if (MainMIDlet.isSmallScreen())
                        state.setValue("desc", this.selectedItem
                                .getHeader());
                    // Records one unit of the placed item against the current page's cache.
                    Player.localPlayer
                            .getEquipCache(this.pageIndex2).attach(this.selectedItem.getShort("index"),
                            (this.selectedItem.getString2("cate")),
                            this.selectedItem.getItemId(), 1,
                            "Trang b\u1ecb ph\u1ee5 h\u1ed3n ");
                }

                MainMIDlet.stopScreen();
                handled = false;
            } else if ("zbfh".equals(command)) {
                // Opening the picker always starts at page 0. Both "put" choices use mode 4, while
                // "fhz" uses 8 and "zhs" uses 9. An unknown argument keeps the previous mode and
                // slotIndex.
                this.pageIndex2 = 0;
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
                EquipmentController.instance
                        .showPopup(this.mode);
            } else if ("mess".equals(command)) {
                // Selecting an empty slot only clears the description on small screens.
                if (!((ItemSlot)args[0]).isEmpty()) {
                    // mode2 is the slot name later parsed by "cal".
                    this.mode2 = ((String)args[1]);
                    this.selectedItem = (ItemSlot) (((ItemSlot)args[0])).copyTo((DataRecord) null);
                    PopupBox popup = ((Menu2)menu).getPopupByName("puit");
                    MainMIDlet.isKeypadOnly();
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
                    MainMIDlet.isKeypadOnly();
                    if (MainMIDlet.isSmallScreen()) {
                        state.setValue("desc", "");
                    }
                }
            } else if ("menu".equals(command)) {
                if (!((ItemSlot)args[0]).isEmpty()) {
                    this.selectedItem = (ItemSlot) (((ItemSlot)args[0])).copyTo((DataRecord) null);
                    if (!(selectedItem.isEmpty())) {
                        PopupBox popup = ((Menu2)menu).getPopupByName("puit");
                        MainMIDlet.isKeypadOnly();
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
                ItemDetailController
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
                    // An explicit page is parsed from the argument and throws
                    // NumberFormatException if it is not numeric.
                    int page = Integer.parseInt((String) args[0]);
                    pageIndex2 = (short) page;
                    ItemDetailController
                            .fillPaletteFromSlot(page, this.mode);
                } else {

                    // Without an argument, pages cycle through 0, 1, then 3 in fly mode or back to
                    // 0 otherwise. From 3 the next step wraps to 0.
                    this.pageIndex2++;
                    if (this.pageIndex2 == 2)
                        this.pageIndex2 = Player.localPlayer.isFlyMode() ? (byte) 3 : 0;

                    if (this.pageIndex2 > 3) this.pageIndex2 = 0;

                    FocusableItem focusedItem = ((FocusableItem)
                            menu.findByName("pag" + this.pageIndex2));
                    focusedItem.isFocused();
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
        if ("mbuy".equals((menu.screenName))) {
            if ("cpag".equals(command)) {
                // Fewer than itemsPerPage (40) goods means a single page, so paging is a no-op.
                if (((int)this.goodsList.length) < itemsPerPage) {
                    handled = true;
                } else {
                    // Paging toggles between page 0 and the page after it. From any page above 0
                    // it returns to 0, so only two pages are reachable.
                    if (this.pageIndex > 0) //prev
                    {
                        this.pageIndex = ((short)(0));
                    } else { //next

                        this.pageIndex++;
                    }
                    this.showScreenBoxPage(menu, "pali");
                    handled = true;
                }
            } else if ("nbak".equals(command)) {
                // Leaving the screen drops the goods, the selection and the paging state before
                // going back.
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
                int[] money ={0,0};
                int count2;
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen()) {
                    if (!lastEntity.isEmpty()) {
                        name = (lastEntity.getString2("pnam"));
                        count2 = lastEntity.getInt2("pnum");
                        // For that currency name the whole amount goes to money[0]. Otherwise
                        // splitTime spreads it across the array, but this small-screen branch does
                        // not keep the result.
                        if ("金元".equals(name)) {
                            money[0] = count2;
                        } else {
                            this.splitTime(count2);
                        }
                        // The "com" option is offered only for "pequp" and "equp" types.
                        if ("pequp"
                                .equals((this.lastEntity.getType()))
                                ||
                                "equp"
                                        .equals((this.lastEntity.getType()))) {
                            MainFrameController.instance.applyToggleStates(menu, new String[]{"com", "buys"}, null);
                        } else {
                            MainFrameController.instance.applyToggleStates(menu, new String[]{"buys"}, new String[]{"com"});
                        }
                        ItemDetailController.instance.onMessage(this.lastEntity);
                    } else {
                        ((TextReflow)menu.findByName("desc")).setText("");
                        MainFrameController.instance.applyToggleStates(menu, null, new String[]{"com", "buys"});
                    }
                } else {
                    if (!lastEntity.isEmpty()) {
                        name = (lastEntity.getString2("pnam"));
                        count2 = lastEntity.getInt2("pnum");
                        if ("金元".equals(name)) {
                            money[0] = count2;
                        } else {
                            money = this.splitTime(count2);
                        }
                        name = this.lastEntity.getName();
                    } else {
                        name = "";
                    }
                    ((TextWidget)menu.findByName("gname")).setText(name);
                    // Each nonzero part is printed with its unit, and zero parts are omitted. For
                    // example {0, 250} gives "250Bạc nguyên", and {0, 0} gives an empty label.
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
                        ItemDetailController.instance.onMessage(this.lastEntity);
                handled = true;
            } else if ("comp".equals(command)) {
                if (this.lastEntity != null)
                    if (!lastEntity.isEmpty())
                        ItemDetailController.sendTypedRequest(this.lastEntity.getId(), this.lastEntity.getType());
                handled = true;
            } else if (MainMIDlet.handleInputKey(command, args)) {
                handled = true;
            } else if ("onac".equals(command)) //onAccept
            {
                count = MainMIDlet.getInputValue();
                // A count of zero or less sends nothing.
                if (count <= 0) {
                    handled = true;
                }
                else { //buy
                    Packet packet = packets
                            .newMessage(((byte)14),
                                    ((byte)10));
                    // Request layout: the player tag, the item type and id, then the count as a
                    // short.
                    packet.writeString(Player.localPlayer.getString2("tag"));
                    packet
                            .writeString((this.lastEntity.getType()));
                    packet.writeInt(this.lastEntity.getId());
                    packet.writeShort(count);
                    packet.enqueue();
                    handled = true;
                }
            } else if ("gbuy".equals(command)) {
                // Input range is 1 to Integer.MAX_VALUE.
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
        // Serves two screens. The first byte of each request is 1 for "bgol" and 0 for "bilv".
        if ("bgol".equals(menu.screenName) ||
                "bilv".equals(menu.screenName)) {
            if ("selt".equals(command)) {
                this.lastEntity = ((DataRecord)args[0]);
                // A request for the next page is sent only when the selected record passes
                // isCurrentScreen.
                if (MainFrameController.instance.isCurrentScreen((
                        this.lastEntity))) {
                    Packet packet = packets.newMessage(((byte)14),
                            ((byte)6));
                    packet
                            .writeByte((((
                                    "bgol".equals(
                                            menu.screenName)) ?
                                    ((byte)1) :
                                    ((byte)0))));
                    packet.writeShort(MainFrameController.instance.nextPage());
                    packet.enqueue();
                }
            } else if ("menu".equals(command)) {
                this.lastEntity = ((DataRecord)args[0]);
                PopupBox popup = ((Menu2)menu)
                        .getPopupByName("bmen");
                // Page buttons are shown only when there is a page in that direction.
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
                                "bgol".equals(menu.screenName)) ?
                                ((byte)1) :
                                ((byte)0))));
                packet.writeShort(MainFrameController.instance.previousPage());
                packet.enqueue();
            } else if ("pgdw".equals(command)) { //update page down bgol,bilv
                Packet packet = packets.newMessage(((byte)14),
                        ((byte)6));
                packet
                        .writeByte((((
                                "bgol".equals(menu.screenName)) ?
                                ((byte)1) :
                                ((byte)0))));
                packet.writeShort(MainFrameController.instance.nextPage());
                packet.enqueue();
            } else if ("buy".equals(command)) { //buy
                // The quantity prompt opens only for a record that passes isOtherItem and fails
                // isCurrentScreen.
                if ((MainFrameController.instance.isOtherItem((this.lastEntity))) &&
                        !(MainFrameController.instance.isCurrentScreen((
                                this.lastEntity))))
                {
                    int l2;
                    if ("bgol".equals((menu.screenName))) {
                        count = (Player.localPlayer.
                                getInt2("slver"));
                        // On "bgol" the maximum is silver divided by "left", capped at "mid". For
                        // example 1000 / 30 = 33, capped at a "mid" of 20, gives 20.
                        l2 =
                                (count / this.lastEntity.
                                        getInt2("left"));
                        if (l2 > this.lastEntity.getInt2("mid"))
                            l2 = (this.lastEntity.
                                    getInt2("mid"));
                    } else {
                        count = (Player.localPlayer.
                                getInt2("slver"));
                        // On "bilv" the silver amount itself is the maximum before the "mid" cap.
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
                Packet packet = packets.newMessage(((byte)14),
                        ((byte)7));
                packet.writeInt(this.lastEntity.getId());
                packet.writeInt(count);
                // The entered count travels with the packet, and this instance is set as its
                // handler. Returns false so the command continues past this handler.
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
        // Acts only while the "psgm" widget exists. Otherwise every command is reported unhandled.
        Component menu = MainMIDlet.getWidget("psgm");
        if (menu != null) {
            if ("nbak".equals(command)) { // close
                this.lastEntity = null;
                this.argValue = 0;
                UiLoader.handleAction(new NamedArgs("!back"));
                handled = true;
            } else if ("des".equals(command)) {
                DataRecord tempItem = ((DataRecord)args[0]);
                String name;
                String desc = "";
                if (!tempItem.isEmpty()) {
                    // The price label shows "pnum", and the description is the name followed by
                    // "x" and "num". An empty record clears both.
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
                // Small screens use a reflowing text widget for the description, and other screens
                // a plain one.
                if (!MainMIDlet.isSmallScreen())
                {
                    MainMIDlet.isKeypadOnly();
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
                        // The quantity prompt is capped at the record's "num" and is skipped when
                        // "num" is zero or less.
                        if (this.lastEntity.getInt2("num") > 0) {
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
                // Sends the purchase only for a positive count. The layout is the activity id,
                // argValue, type, id and count.
                if (count > 0) {
                    Packet packet = packets.newMessage(((byte)14),
                            ((byte)14));
                    packet.writeInt(ActivityScreen.instance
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
        if ("psmc".equals((menu.screenName))) {
            if ("nbak".equals(command)) { // close
                this.lastEntity = null;
                this.argValue = 0;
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
                // Assumes "desc" exists on this screen, since there is no null check here.
                widget1.setText(desc);
                handled = true;
            } else if ("sale".equals(command)) {
                this.mode = (((short)13));
                EquipmentController.instance
                        .showPopup(this.mode);
                handled = true;
            } else if ("chag".equals(command)) {

                // Without an argument the page stays unchanged.
                if (args.length > 0) {
                    int page = Integer.parseInt((String) args[0]);
                    pageIndex2 = (short) page;
                    ItemDetailController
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
                // The page byte sent by "onac" is set to 2 whenever a record's menu is opened.
                this.pageIndex2 = 2;
                this.lastEntity = ((DataRecord)args[0]);
                if (this.lastEntity == null) {
                    handled = true;
                } else {
                    if (!lastEntity.isEmpty()) {
                        // The menu opens only for a non-empty record whose "num" is positive.
                        if (this.lastEntity.getInt2("num") > 0) {
                            MainMIDlet.showPopup(((Menu2)menu)
                                    .getPopupByName("psme"));
                        }
                    }
                    handled = true;
                }
            } else if ("saleallitem".equals(command)) { //sale all item
                // Sells everything in one request, carrying only the activity id and argValue.
                Packet packet = packets.newMessage(((byte)14),
                        ((byte)17));
                packet.writeInt(ActivityScreen.instance
                                .getId());
                packet.writeInt(this.argValue);
                packet.enqueue();
                handled = true;
            } else if ("onac".equals(command)) { // sell
                // Assumes the record chosen through "menu" is an ItemSlot. Layout: activity id,
                // argValue, page, index, category, item id, then "num" as a short.
                ItemSlot item = (ItemSlot)this.lastEntity;
                Packet packet = packets.newMessage(((byte)14),
                        ((byte)15));
                packet.writeInt(ActivityScreen.instance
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

}
