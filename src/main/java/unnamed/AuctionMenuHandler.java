/*
 * Drives an auction screen: it turns UI action strings from the "pmh" frame into state changes and
 * queued packets, and turns route-numbered packets into list rows and form resets. Search actions
 * set category1, category2 and pmName before a page request. Selling actions stage an item or pet
 * into the owner's "item" slot through pendingItem, selectedPet and selectedItem, which "auct"
 * then sends. Bid actions store currentEntry and pendingPrice, and route 2563 reads both later, so
 * a bid must come before its reply. Actions and routes not matched here are passed to the
 * superclass.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class AuctionMenuHandler extends AuctionController {
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static AuctionController getInstance8() {
        if (instance == null) {
            instance = new AuctionMenuHandler();
        }
        return instance;
    }

    /**
     * Returns whether the action was consumed. When no "pmh" widget is open, nothing is touched
     * and false is returned, so even the superclass fallback is skipped.
     */
    @Override
    protected final boolean onUnhandled(Object action, Object[] args) {
        boolean handled = false;
        Widget widget = MainMIDlet.getWidget("pmh");
        if (widget != null) {
            ValueNode owner = widget.getOwner();
            if ("bwypm".equals(action)) {
                // Both caches are cleared because "onac" and "putpm" edit them while staging an
                // item, and those edits must not carry over after leaving.
                Player.localPlayer.clearPetSnapshot();
                Player.localPlayer.clearEquipCache();
                UiLoader.handleAction(new NamedArgs("!back"));
                handled = true;
            }
            else if ("shelp".equals(action)) {
                // Which help widget opens depends only on whether the "pmhw" item is selected.
                MainMIDlet.showWidget(((FocusableItem) widget.findByName("pmhw")).isSelected() ? MainMIDlet.getWidgetFrom(widget, "llhelp") : MainMIDlet.getWidgetFrom(widget, "wdhelp"));
                handled = true;
            }
            else if ("syjfl".equals(action)) {
                MainMIDlet.showPopup(((Menu2) widget).getPopupByName("poyj"));
                handled = true;
            }
            else if ("setyj".equals(action)) {
                // args[0] is the clicked entry and args[1] is its code. Clearing "ejfl" drops any
                // second-level label left from an earlier first-level choice.
                String label = ((ActionWidget) args[0]).getLabel();
                owner.setValue("yjfl", label);
                owner.setValue("ejfl", "");
                // An empty code, which "sejfl" treats as having no sub-category popup, makes the
                // first level searchable by itself. Otherwise category1 is left for "setej" to
                // set.
                if ("".equals(findCategoryCode(label))) {
                    this.category1 = (String) args[1];
                    this.category2 = "";
                    this.pmName = "";
                }

                handled = true;
            }
            else if ("sejfl".equals(action)) {
                // The checks run in order: no first-level label shows mes4, a label with no code
                // shows mes5, and anything else opens the popup named by the code.
                String label = owner.getString("yjfl");
                if (label != null && !"".equals(label)) {
                    String code = findCategoryCode(label);
                    if ("".equals(code)) {
                        MainMIDlet.showAlertSafe(UiLoader.translate("auction_mes5"), new String[]{"Quay lại"}, new String[]{"close"});
                        handled = true;
                    }
                    else {
                        MainMIDlet.showPopup(((Menu2) widget).getPopupByName(code));
                        handled = true;
                    }
                }
                else {
                    MainMIDlet.showAlertSafe(UiLoader.translate("auction_mes4"), new String[]{"Quay lại"}, new String[]{"close"});
                    handled = true;
                }
            }
            else if ("setej".equals(action)) {
                // Choosing a sub-category clears pmName, so a search typed earlier does not narrow
                // the new category.
                this.category1 = (String) args[0];
                this.category2 = (String) args[1];
                this.pmName = "";
                owner.setValue("ejfl", ((ActionWidget) args[2]).getLabel());
                handled = true;
            }
            else if ("seach".equals(action)) {
                // A label equal to the translated "auction_mes6" text counts as no text. It is
                // mapped to an empty pmName below and is never sent as a search term.
                String text = ((TextFieldWidget) widget.findByName("jqcz")).getLabel();
                if (this.category1.equals("") && this.category2.equals("") && text.equals(UiLoader.translate("auction_mes6"))) {
                    MainMIDlet.showAlertSafe(UiLoader.translate("auction_mes7"), new String[]{"Quay lại"}, new String[]{"close"});
                    handled = true;
                }
                else {
                    this.pmName = text.equals(UiLoader.translate("auction_mes6")) ? "" : text;
                    if (this.category1.equals("") && this.category2.equals("") && this.pmName.equals("")) {
                        MainMIDlet.showAlertSafe(UiLoader.translate("auction_mes7"), new String[]{"Quay lại"}, new String[]{"close"});
                        handled = true;
                    }
                    else {
                        ((LayoutPanel) widget.findByName("pmlist")).invalidateAncestors();
                        // resetState runs before pageOffset is read, so the request uses the
                        // offset after the reset. New rows are appended to the list, which was
                        // just invalidated.
                        MainFrameController.instance.resetState();
                        sendPage(this.pmName, MainFrameController.instance.pageOffset());
                        handled = true;
                    }
                }
            }
            else if ("seml".equals(action)) {
                // A null record is swallowed as handled and leaves currentEntry unchanged.
                if (args[0] == null) {
                    handled = true;
                }
                else {
                    this.currentEntry = (DataRecord) args[0];
                    // The record is kept as currentEntry in both branches. If MainFrameController
                    // reports it as its current screen entry, the same pmName is requested again
                    // with the next page. Any other record opens its item through handleTag, with
                    // the item id written as decimal text.
                    if (MainFrameController.instance.isCurrentScreen((ValueNode) this.currentEntry)) {
                        sendPage(this.pmName, MainFrameController.instance.nextPage());
                        handled = true;
                    }
                    else {
                        EquipmentController.instance.handleTag(new StringBuffer().append(this.currentEntry.getInt2("itid")).toString(), this.currentEntry.getString2("type"));
                        handled = true;
                    }
                }
            }
            else if ("wyyk".equals(action)) {
                if (this.currentEntry == null) {
                    handled = true;
                }
                else {
                    // pendingPrice is kept so route 2563 can compare it with "ykjg". A value of 0
                    // is refused here, the same value that "auct" accepts as no buyout.
                    this.pendingPrice = this.currentEntry.getInt2("ykjg");
                    if (this.pendingPrice == 0) {
                        MainMIDlet.showAlertSafe(UiLoader.translate("auction_mes8"), new String[]{"Quay lại"}, new String[]{"close"});
                        handled = true;
                    }
                    else {
                        // This uses the same message as "wyjp", with the buyout amount as the
                        // price.
                        AuctionController.messenger.newMessage((byte) 10, (byte) 3).writeInt(this.currentEntry.getId()).writeInt(this.pendingPrice).enqueue();
                        MainMIDlet.closePopup();
                        handled = true;
                    }
                }
            }
            else if ("srjp".equals(action)) {
                if (this.currentEntry == null) {
                    return true;
                }
                // The input starts at the current "jpjg" value, is capped at 100000000, and writes
                // into the "jpjg" field of "lmenu".
                int bidPrice = this.currentEntry.getInt2("jpjg");
                Widget menu = MainMIDlet.getWidgetFrom(widget, "lmenu");
                if (menu != null) {
                    MainMIDlet.showInput("", bidPrice, 100000000, menu.findByName("jpjg"), null);
                }

                handled = true;
            }
            else if ("wyjp".equals(action)) {
                Widget menu = MainMIDlet.getWidgetFrom(widget, "lmenu");
                if (menu != null) {
                    String text = ((EditBox) menu.findByName("jpjg")).getLabel();
                    // An empty field or no selected entry ends the action as handled without
                    // sending anything.
                    if (text == null || "".equals(text)) {
                        return true;
                    }
                    if (this.currentEntry == null) {
                        return true;
                    }
                    int price = Integer.parseInt(((EditBox) menu.findByName("jpjg")).getLabel());
                    // The bid must be strictly higher. With "jpjg" at 500, entering 500 shows mes3
                    // and 501 is sent. pendingPrice is set before the enqueue so the reply can use
                    // it.
                    if (price <= this.currentEntry.getInt2("jpjg")) {
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("auction_mes3"));
                        return true;
                    }
                    this.pendingPrice = price;
                    AuctionController.messenger.newMessage((byte) 10, (byte) 3).writeInt(this.currentEntry.getId()).writeInt(price).enqueue();
                }

                handled = true;
            }
            else if ("wdpm".equals(action)) {
                AuctionController.messenger.newMessage((byte) 10, (byte) 4).enqueue();
                handled = true;
            }
            else if ("wypmm".equals(action)) {
                // The record is stored so a later "escpm" acts on this listing.
                this.currentEntry = (DataRecord) args[0];
                EquipmentController.instance.handleTag(new StringBuffer().append(this.currentEntry.getInt2("itid")).toString(), this.currentEntry.getString2("type"));
                handled = true;
            }
            else if ("escpm".equals(action)) {
                if (this.currentEntry == null) {
                    handled = true;
                }
                else {
                    AuctionController.messenger.newMessage((byte) 10, (byte) 5).writeInt(this.currentEntry.getId()).enqueue();
                    handled = true;
                }
            }
            else if (!"gpetm".equals(action) && !"ckxq".equals(action)) {
                if ("chosetim".equals(action)) {
                    MainMIDlet.showWidget(((Menu2) widget).getPopupByName("timl"));
                    handled = true;
                }
                else if ("seti".equals(action)) {
                    // "giờ " is appended to args[0] only for display. "auct" sends "timetag".
                    owner.setValue("time", new StringBuffer().append(args[0]).append("giờ ").toString());
                    owner.setValue("timetag", (String) args[1]);
                    handled = true;
                }
                else if ("qpac".equals(action)) {
                    // The start and buyout inputs both accept 1 to 100000000 and write straight
                    // into their fields.
                    MainMIDlet.showInput("", 1, 100000000, widget.findByName("qpjg"), null);
                    handled = true;
                }
                else if ("ykac".equals(action)) {
                    MainMIDlet.showInput("", 1, 100000000, widget.findByName("ykjg"), null);
                    handled = true;
                }
                else if (MainMIDlet.handleInputKey(action, args)) {
                    handled = true;
                }
                else if ("onac".equals(action)) {
                    // The only showInput call here with a null target is the item prompt in
                    // "putpm". A non-null input widget means the value already went to a field, so
                    // nothing else is done.
                    int amount = MainMIDlet.getInputValue();
                    if (MainMIDlet.getInputWidget() != null) {
                        handled = true;
                    }
                    else {
                        MainMIDlet.closePopup();
                        // tabIndex is copied to selectedIndex so "auct" sends the tab the item was
                        // taken from, even if the tab changes later.
                        this.pendingItem.setInt2("num", amount);
                        this.selectedIndex = this.tabIndex;
                        this.selectedItem = this.pendingItem;
                        ItemSlot slotItem = (ItemSlot) owner.getValue("item");
                        // put the item that was in the auction slot back where it came from
                        if (slotItem != null && !slotItem.isEmpty()) {
                            if (slotItem.getString2("cate").equals("pet")) {
                                Player.localPlayer.getPetSnapshot().put(new Integer(slotItem.getItemId()), (GhostCharacter) slotItem.getItem());
                            }
                            else {
                                Player.localPlayer.getEquipCache(this.tabIndex).mergeSlot(slotItem);
                            }
                        }

                        // The old slot content is returned first and only then is the amount
                        // consumed from the current tab, so both updates hit the same cache when
                        // the tabs match.
                        Player.localPlayer.getEquipCache(this.tabIndex).consume(this.pendingItem.getShort("index"), this.pendingItem.getString2("cate"), this.pendingItem.getItemId(), amount, "and拍卖");
                        // setEmpty and notifyChange follow the copy so the slot counts as filled
                        // for "auct" and is redrawn. pendingItem is cleared so a repeated "onac"
                        // finds nothing staged.
                        this.pendingItem.copyTo(slotItem);
                        slotItem.setEmpty(false);
                        slotItem.notifyChange();
                        this.pendingItem = null;
                        handled = true;
                    }
                }
                else if ("puti".equals(action)) {
                    PetController.instance.openPropPack(12);
                    handled = true;
                }
                else if ("putp".equals(action)) {
                    ChatPanel.showFriends();
                    handled = true;
                }
                else if ("chag".equals(action)) {
                    if (args.length > 0) {
                        // An explicit tab comes as text in args[0] and is applied directly,
                        // including tab 2.
                        int tab = Integer.parseInt((String) args[0]);
                        this.tabIndex = (short) tab;
                        EquipmentController.fillPaletteFromSlot(tab, 12);
                    }
                    else {
                        // The cycle without arguments runs 0 to 1, then 1 to 2 becomes 3 in fly
                        // mode or 0 otherwise, and 3 to 4 wraps to 0. So cycling gives 0, 1, 3 in
                        // fly mode and 0, 1 outside it. The matching "pag" item is then fired.
                        ++this.tabIndex;
                        if (this.tabIndex == 2) {
                            this.tabIndex = (short) (Player.localPlayer.isFlyMode() ? 3 : 0);
                        }

                        if (this.tabIndex > 3) {
                            this.tabIndex = 0;
                        }

                        ((FocusableItem) widget.findByName(new StringBuffer("pag").append(this.tabIndex).toString())).fireAction();
                    }
                    handled = true;
                }
                else if ("menu".equals(action)) {
                    ItemSlot chosen = (ItemSlot) args[0];
                    // Empty slots are ignored. selectedPet is cleared so "putpm" takes the item
                    // path.
                    if (chosen.isEmpty()) {
                        handled = true;
                    }
                    else {
                        this.pendingItem = (ItemSlot) chosen.copyTo((DataRecord) null);
                        MainMIDlet.showAlertSafe(this.pendingItem.getHeader(), new String[]{"Cho vào đấu giá"}, new String[]{"putpm"});
                        this.selectedPet = null;
                        handled = true;
                    }
                }
                else if ("stobj".equals(action)) {
                    // The pet is looked up in petMap by the row's "cid". pendingItem is cleared so
                    // "putpm" takes the pet path.
                    int petId = ((ValueNode) args[0]).getInt("cid");
                    this.selectedPet = (GhostCharacter) Player.localPlayer.petMap.get(new Integer(petId));
                    MainMIDlet.showAlertSafe(ItemSlot.describeCreature(this.selectedPet), new String[]{"Cho vào đấu giá"}, new String[]{"putpm"});
                    this.pendingItem = null;
                    handled = true;
                }
                else if ("putpm".equals(action)) {
                    if (this.pendingItem != null) {
                        // For an item, the quantity prompt is capped at the stack's "num" and is
                        // finished by "onac". A pet is always staged with a count of 1 right away.
                        MainMIDlet.showInput("", 1, this.pendingItem.getShort("num"), null, null);
                    }
                    else {
                        ItemSlot petSlot = new ItemSlot();
                        petSlot.setString("cate", "pet");
                        petSlot.setChild("item", this.selectedPet);
                        petSlot.setInt2("num", 1);
                        petSlot.setEmpty(false);
                        ItemSlot slotItem = (ItemSlot) owner.getValue("item");
                        if (slotItem != null && !slotItem.isEmpty()) {
                            if (slotItem.getString2("cate").equals("pet")) {
                                Player.localPlayer.getPetSnapshot().put(new Integer(slotItem.getItemId()), (GhostCharacter) slotItem.getItem());
                            }
                            else {
                                Player.localPlayer.getEquipCache(this.tabIndex).mergeSlot(slotItem);
                            }
                        }

                        // The pet leaves the snapshot once it sits in the slot. selectedItem holds
                        // petSlot itself, which "auct" reads.
                        Player.localPlayer.getPetSnapshot().remove(new Integer(this.selectedPet.getId()));
                        petSlot.copyTo(slotItem);
                        slotItem.setEmpty(false);
                        slotItem.notifyChange();
                        this.selectedItem = petSlot;
                        this.selectedPet = null;
                        MainMIDlet.closePopup();
                    }
                    handled = true;
                }
                else if ("auct".equals(action)) {
                    // reset leaves selectedItem as an empty slot, so nothing can be auctioned
                    // until "onac" or "putpm" has staged something.
                    if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
                        int startPrice = Integer.parseInt(((TextFieldWidget) widget.findByName("qpjg")).getLabel());
                        int buyoutPrice = Integer.parseInt(((TextFieldWidget) widget.findByName("ykjg")).getLabel());
                        if (startPrice <= 0) {
                            MainMIDlet.showInfoNoIcon(UiLoader.translate("auction_mes1"));
                            handled = true;
                        }
                        else if (startPrice > buyoutPrice && buyoutPrice != 0) {
                            MainMIDlet.showInfoNoIcon(UiLoader.translate("auction_mes2"));
                            handled = true;
                        }
                        else {
                            // The field order is fixed: category, tab byte, index short (both -1
                            // for pets), item id, count, the "slver" string, start price, buyout,
                            // and timetag.
                            Packet packet = AuctionController.messenger.newMessage((byte) 10, (byte) 1);
                            String category = this.selectedItem.getString2("cate");
                            packet.writeString(category);
                            if ("pet".equals(category)) {
                                packet.writeByte(-1);
                                packet.writeShort(-1);
                            }
                            else {
                                packet.writeByte(this.selectedIndex);
                                packet.writeShort(this.selectedItem.getShort("index"));
                            }

                            packet.writeInt(this.selectedItem.getItemId());
                            packet.writeShort(this.selectedItem.getShort("num"));
                            packet.writeString("slver");
                            packet.writeInt(startPrice);
                            packet.writeInt(buyoutPrice);
                            packet.writeString(owner.getString("timetag"));
                            packet.enqueue();
                            handled = true;
                        }
                    }
                    else {
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("auction_mes0"));
                        handled = true;
                    }
                }
                else {
                    // Actions not matched here go to the superclass, which decides the result.
                    handled = super.onUnhandled(action, args);
                }
            }
            else {
                PetManager.openPetInfo((GhostCharacter) UiLoader.getCurrentPopup().getOwner());
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Returns every field to its starting value. selectedItem becomes a new empty slot rather than
     * null, which the isEmpty check in "auct" relies on.
     */
    @Override
    public final void reset() {
        this.currentEntry = null;
        this.category1 = "";
        this.category2 = "";
        this.pmName = "";
        this.pendingPrice = 0;
        this.tabIndex = 0;
        this.selectedItem = new ItemSlot();
        this.selectedIndex = 0;
        this.selectedPet = null;
        this.pendingItem = null;
        this.currentEntry = null;
    }

    /**
     * Returns true for routes 2561, 2562 and 2563, and for 2564 while "pmh" is open. Every other
     * route goes to the superclass.
     */
    @Override
    public final boolean onOutgoing(Packet packet) {
        boolean handled = true;
        switch (packet.getRoute()) {
            // The sell form is reset to its defaults, "24giờ" and "twfo", and the same own-list
            // request as "wdpm" is queued. The request is queued even when the frame is closed.
            case 2561: {
                Widget widget = MainMIDlet.getWidget("pmh");
                if (widget != null) {
                    ValueNode owner = widget.getOwner();
                    ((ItemSlot) owner.getValue("item")).clear();
                    owner.setInt("qpjg", 0);
                    owner.setInt("ykjg", 0);
                    owner.setValue("time", "24giờ");
                    owner.setValue("timetag", "twfo");
                    this.reset();
                }

                AuctionController.messenger.newMessage((byte) 10, (byte) 4).enqueue();
                return handled;
            }
            // The fields must be read in wire order: an int and a short for the page label, then a
            // short count, then that many "pmmd" records. currentEntry is cleared so no stale row
            // is bid on.
            case 2562: {
                Widget widget = MainMIDlet.getWidget("llpm");
                if (widget != null) {
                    this.currentEntry = null;
                    LayoutPanel list = (LayoutPanel) widget.findByName("pmlist");
                    MainFrameController.instance.updatePageLabel(list, packet.readInt(), packet.readShort(), widget.findByName("page"));
                    int count = packet.readShort();
                    for (int i = 0; i < count; ++i) {
                        DataRecord record = new DataRecord();
                        record.load(packet.body.input, "pmmd");
                        // The left label is "itna", then "x", then "itnu". A name "Sword" with
                        // "itnu" 3 gives "Swordx3". The bid and buyout prices become the
                        // right-hand values.
                        StringBuffer label = new StringBuffer().append(record.getString2("itna")).append("x");
                        int amount = record.getShort("itnu");
                        record.setString("left", label.append(amount).toString());
                        record.setString("left1", record.getString2("time"));
                        record.setLong("right", record.getInt2("jpjg"));
                        record.setLong("right1", record.getInt2("ykjg"));
                        list.addItem(record);
                    }

                    MainFrameController.instance.refreshMoreItem(list);
                }

                return handled;
            }
            // This relies on currentEntry and pendingPrice left by "wyyk" or "wyjp". With "ykjg"
            // 1000, a price of 1000 removes the row and 800 sets "mid" to 800. A "ykjg" of 0
            // always takes the "mid" branch.
            case 2563: {
                if (this.currentEntry.getInt2("ykjg") != 0 && this.pendingPrice >= this.currentEntry.getInt2("ykjg")) {
                    Widget widget = MainMIDlet.getWidget("llpm");
                    if (widget != null) {
                        ((LayoutPanel) widget.findByName("pmlist")).removeItem(this.currentEntry);
                    }
                }
                else {
                    this.currentEntry.setLong("mid", this.pendingPrice);
                }

                // Both values are cleared so the next reply cannot reuse this bid.
                this.currentEntry = null;
                this.pendingPrice = 0;
                return handled;
            }
            // Rows are built exactly as in route 2562 but go into the "wdli" list under the "wypm"
            // item. The list is invalidated before the rows are added.
            case 2564: {
                Widget widget = MainMIDlet.getWidget("pmh");
                if (widget != null) {
                    int count = packet.readShort();
                    LayoutPanel list = (LayoutPanel) ((Menu2) widget).getItem("wypm").findByName("wdli");
                    list.invalidateAncestors();
                    for (int i = 0; i < count; ++i) {
                        DataRecord record = new DataRecord();
                        record.load(packet.body.input, "pmmd");
                        StringBuffer label = new StringBuffer().append(record.getString2("itna")).append("x");
                        int amount = record.getShort("itnu");
                        record.setString("left", label.append(amount).toString());
                        record.setString("left1", record.getString2("time"));
                        record.setLong("right", record.getInt2("jpjg"));
                        record.setLong("right1", record.getInt2("ykjg"));
                        list.addItem(record);
                    }
                } else {
                    // without the "pmh" frame the own list is the "wdpm" screen's
                    return super.onOutgoing(packet);
                }

                return handled;
            }
        }

        // Routes with no case here are handled entirely by the superclass.
        return super.onOutgoing(packet);
    }
}
