package unnamed;

import com.ea.product.MainMIDlet;

/**
 * One shared handler object is created and returned by getInstance. The widget handlers below look
 * up their screens by name through MainMIDlet rather than keeping their own references to them.
 */
public final class ShopCommandHandler extends ActionHandler{

    /**
     * Sell quantity for the "nsell" screen. A "menu" pick sets it to the slot's whole "num", and
     * an "onac" input overwrites it. "gbuy" sends a request only while it is above zero.
     */
    protected int sellCount;
    /**
     * Buy quantity for the "nbuy" screen. A "menu" pick resets it to 1 and an "onac" input
     * overwrites it. "gbuy" sends a (14,3) request only when it is positive.
     */
    protected int buyCount;
    /**
     * Picks which field set the "onac" total in handleBgolAction reads: true reads the "qg" price
     * and count fields, false reads the "cs" ones. The buyprice, buynum, saleprice and salenum
     * commands set it. A committed TextFieldWidget whose name starts with "qg" also sets it.
     */
    boolean buyMode;

    //----------------------------------------------------------------------
    public static ActionHandler getInstance() {
        // Creates the object on the first call and stores it in the inherited static instance. If
        // instance is already non-null, that object is returned unchanged, whatever its class.
        if (instance == null) {
            instance = new ShopCommandHandler();
        }
        return instance;
    }//end getInstance

    //----------------------------------------------------------------------
    @Override
    public final boolean onOutgoing(Packet msg) {
        // Each case reads the packet body in the exact order the fields were written, so the reads
        // inside a case must not be reordered. Every route listed here returns true, even when its
        // widget is closed and the body is left unread. Other routes go to the superclass.
        switch (msg.getRoute()) {
            case 3346: {
                // Drops the selected pet from the local snapshot first, so the refill below no
                // longer shows it.
                Player.removePetSnapshot(selectedPet);
                final Widget widget = MainMIDlet.getWidget("sjbb");
                if (widget != null) {
                    // The rows are re-added straight after invalidateAncestors, the same order
                    // every list refill in this class follows.
                    final LayoutPanel list = (LayoutPanel) widget.findByName("ptst");
                    list.invalidateAncestors();
                    // The size is read once, before the loop. Each snapshot entry is cast to
                    // GhostCharacter and its name is copied into the "left" column.
                    for (int size = Player.localPlayer.getPetSnapshot().size(), i = 0; i < size; ++i) {
                        final GhostCharacter entity = (GhostCharacter) Player.localPlayer.getPetSnapshot().getAt(i);
                        entity.setValue("left", entity.getName());
                        list.addItem(entity);
                    }
                    // The description is blanked because the pet it described is no longer in the
                    // list.
                    final TextReflow text = (TextReflow) widget.findByName("desc");
                    if (text != null) {
                        text.setText("");
                    }
                    // Lays out and fires the first selectable row so that a pet is selected again.
                    // On an empty list firstSelectable yields null and nothing fires.
                    final Widget component = list.firstSelectable();
                    if (component != null) {
                        component.onLayout();
                        component.fireAction();
                    }
                }
                return true;
            } //end case 3346
            case 1798:
            {
                // The depot popup is reused if it is already open. Otherwise it is created and
                // shown with an empty ValueNode as its owner.
                final Widget widget = MainMIDlet.getWidget("pdepot");
                Widget component;
                if (widget == null) {
                    component = MainMIDlet.createPopupShown("pdepot", new ValueNode());
                } else {
                    component = widget;
                }
                final LayoutPanel list = (LayoutPanel) component.findByName("cklt");
                list.invalidateAncestors();
                // Body layout: a short with the stored count, that many pet records, then a short
                // with the depot capacity.
                final int short1 = msg.readShort();
                for (int i = 0; i < short1; ++i) {
                    // The GhostCharacter constructor reads its fields directly from
                    // msg.body.input. Exactly short1 records must be consumed before the capacity
                    // short is read.
                    final DataRecord entity = new GhostCharacter(msg.body.input, "pet");
                    entity.setString("left", entity.getName());
                    list.addItem(entity);
                }
                // The label shows count over capacity; for example, 3 stored pets and a capacity
                // of 10 show "3/10". Both numbers are also kept on the owner as cksize and
                // ckmxsize.
                final int short2 = msg.readShort();
                ((EditBox) component.findByName("cknum")).setLabel(short1 + "/" + short2);
                component.getOwner().setInt("cksize", short1);
                component.getOwner().setInt("ckmxsize", short2);
                final LayoutPanel list2 = (LayoutPanel) component.findByName("mylt");
                list2.invalidateAncestors();
                // The second list is filled from the local player's petMap, not from the packet.
                // Its capacity comes from the player's "peba" value.
                final int length = Player.localPlayer.petMap.size();
                for (int k = 0; k < length; ++k) {
                    final GhostCharacter entity2 = (GhostCharacter) Player.localPlayer.petMap.getAt(k);
                    entity2.setString("left", entity2.getName());
                    list2.addItem(entity2);
                }
                final int int2 = Player.localPlayer.getInt2("peba");
                ((EditBox) component.findByName("mynum")).setLabel(length + "/" + int2);
                component.getOwner().setInt("mysize", length);
                component.getOwner().setInt("mymxsize", int2);
                return true;
            }//end case 1798
           case 3590:
            {
                // If "jyjy" is closed the route counts as handled, but its body is not read.
                final Widget widget1 = MainMIDlet.getWidget("jyjy");
                if (widget1 == null) {
                    return true;
                }
                // The target list follows the player's "tag": "gmyl" selects byllt and anything
                // else selects bjylt, the same lists the gmyl and gmjy tabs in handleBgolAction
                // page.
                final LayoutPanel list3 = (LayoutPanel) widget1.findByName("gmyl".equals(Player.localPlayer.getString2("tag")) ? "byllt" : "bjylt");
                // Java evaluates arguments left to right, so the first short read from the body
                // becomes the first page argument and the second short the second.
                MainFrameController.instance.updatePageLabel(list3, msg.readShort(), msg.readShort(), null);
                final int short3 = msg.readShort();
                // Each row holds five fields in this order: id int, left string, right int, left1
                // int, right1 string. Route 3595 reads left1 before right, so the two loops are
                // not interchangeable.
                for (int l = 0; l < short3; ++l) {
                    final DataRecord item = new DataRecord();
                    item.setInt2("id", msg.readInt());
                    item.setString("left", msg.readString());
                    item.setInt2("right", msg.readInt());
                    item.setInt2("left1", msg.readInt());
                    item.setString("right1", msg.readString());
                    list3.addItem(item);
                }
                // Runs after every row has been added, so it works on the complete page.
                MainFrameController.instance.refreshMoreItem(list3);
                return true;
            }//end case 3590
            case 3591:
                {
                    // This route reads no body. It uses the "tag" and "inpt" packet attributes,
                    // the same names the (14,7) requests built in handleBgolAction attach.
                    final Widget widget2 = MainMIDlet.getWidget("jyjy");
                    if (widget2 != null) {
                        final String s = "gmyl".equals((String) msg.getAttribute("tag")) ? "byllt" : "bjylt";
                        // Hands consumeItem the list for the tab, the row in lastEntity, the
                        // "left1" key and the amount that was typed.
                        MainFrameController.instance.consumeItem(widget2.findByName(s), lastEntity, "left1", msg.getAttribute("inpt"));
                    }
                    return true;
                }//end case 3591
                case 3593: {
                    // When the mall frame is not open it is opened on the local player, and the
                    // first tab in "bqlt" is fired so that one tab is active before the palette is
                    // filled.
                    Widget component = MainMIDlet.getWidget("mbuy");
                    if (component == null) {
                        component = MainMIDlet.openFrame("mbuy", Player.localPlayer);
                        ((ActionWidget) ((LayoutPanel) component.findByName("bqlt")).firstSelectable()).fireAction();
                    }
                    final LayoutPanel palette = (LayoutPanel) component.findByName("pali");
                    palette.invalidateAncestors();
                    // A count short is followed by that many GameItem records, each loaded from
                    // the body under "sitm".
                    final int count = msg.readShort();
                    for (int n = 0; n < count; ++n) {
                        final DataRecord goods = new GameItem();
                        goods.load(msg.body.input, "sitm");
                        // addItem returns the row widget, whose "jy" and "yy" children receive the
                        // price labels.
                        final Widget row = palette.addItem(goods);
                        // Goods whose "pnam" equals this literal show their "pnum" text unchanged
                        // in "jy". All other goods split the number in two and fill both "jy" and
                        // "yy".
                        if ("Kim nguy\u00ean".equals(goods.getString2("pnam"))) {
                            ((EditBox) row.findByName("jy")).setLabel(goods.getString2("pnum"));
                        } else {
                            // price split into its two currency parts
                            final int[] prices = ActionHandler.splitTime(goods.getInt2("pnum"));
                            ((EditBox) row.findByName("jy")).setLabel(new StringBuffer().append(prices[0]).toString());
                            ((EditBox) row.findByName("yy")).setLabel(new StringBuffer().append(prices[1]).toString());
                        }
                    }
                    return true;
                }//end case 3593
                case 3595: {
                    final Widget widget3 = MainMIDlet.getWidget("jyjy");
                    if (widget3 == null) {
                        return true;
                    } else {
                        // Rows go into "wjylt" with left1 read before right. This is the reverse
                        // of route 3590's order.
                        final LayoutPanel list4 = (LayoutPanel) widget3.findByName("wjylt");
                        list4.invalidateAncestors();
                        for (int short4 = msg.readShort(), n = 0; n < short4; ++n) {
                            final DataRecord item2 = new DataRecord();
                            item2.setInt2("id", msg.readInt());
                            item2.setString("left", msg.readString());
                            item2.setInt2("left1", msg.readInt());
                            item2.setInt2("right", msg.readInt());
                            item2.setString("right1", msg.readString());
                            list4.addItem(item2);
                        }
                        return true;
                    }
                }//end case 3595
                case 3596: {
                    final Widget widget4 = MainMIDlet.getWidget("jyjy");
                    if (widget4 == null) {
                        return true;
                    } else {
                        final LayoutPanel list5 = (LayoutPanel) widget4.findByName("wjylt");
                        // When consumeItem returns false, lastEntity is cleared, so a later "cxjy"
                        // sends nothing until a row is selected again.
                        if (!MainFrameController.instance.consumeItem(list5, lastEntity, "right", lastEntity.getObject("right"))) {
                            lastEntity = null;
                        }
                        return true;
                    }
                }//end case 3596
                case 3597: {
                    Widget component;
                    // mode2 chooses the popup: "psgm" and "psmc" each reuse or create their own.
                    // Any other mode2 returns before the body is read.
                    if ("psgm".equals(mode2)) {
                        final Widget widget5 = MainMIDlet.getWidget("psgm");
                        if (widget5 == null) {
                            component = MainMIDlet.createPopupShown("psgm", Player.localPlayer);
                        } else {
                            component = widget5;
                        }
                    } else {
                        if (!"psmc".equals(mode2)) {
                            return true;
                        }
                        final Widget widget6 = MainMIDlet.getWidget("psmc");
                        if (widget6 == null) {
                            component = MainMIDlet.createPopupShown("psmc", Player.localPlayer);
                        } else {
                            component = widget6;
                        }
                        // For "psmc", the "pakg" field is laid out, the selection is cleared, and
                        // pageIndex2 2 with mode 13 selects the category shown in "pali". The same
                        // pageIndex2 is later written into the "sale" request of handlePsmcAction.
                        final ActionWidget field = (ActionWidget) component.findByName("pakg");
                        field.onLayout();
                        selectedItem = null;
                        pageIndex2 = 2;
                        mode = 13;
                        EquipmentController.fillPaletteFromCategory(pageIndex2, mode, (LayoutPanel) component.findByName("pali"));
                    }
                    final LayoutPanel list6 = (LayoutPanel) component.findByName("list");
                    list6.invalidateAncestors();
                    // Rows are GameItems read from the body. For "psgm" they show pnum and num
                    // over "/100"; for "psmc" they show the name and pnum.
                    for (int short5 = msg.readShort(), n2 = 0; n2 < short5; ++n2) {
                        final DataRecord item3 = new GameItem();
                        item3.load(msg.body.input, "sitm");
                        final Widget s2 = list6.addItem(item3);
                        if ("psgm".equals(mode2)) {
                            ((EditBox) s2.findByName("yp")).setLabel(item3.getString2("pnum"));
                            ((EditBox) s2.findByName("sy")).setLabel(String.valueOf(item3.getString2("num")) + "/100");
                        } else {
                            ((TextWidget) s2.findByName("up")).setText(item3.getName());
                            ((TextWidget) s2.findByName("down")).setText(item3.getString2("pnum"));
                        }
                    }
                    ((EditBox) component.findByName("tprice")).setLabel(new StringBuffer().append(msg.readInt()).toString());
                    // After the rows come two ints: the total shown in "tprice", then a duration.
                    // The duration is stored on the player as "timer" and formatted into "ftime".
                    // handlePsgmAction later parses "tprice" back into a number.
                    final int int3 = msg.readInt();
                    Player.localPlayer.setInt2("timer", int3);
                    ((EditBox) component.findByName("ftime")).setLabel(ActionHandler.formatDuration(int3));
                    // The popup's name picks the task id passed with the arguments 0 and 1000.
                    // 5261312 is the id that route 3601 and psmc's "nbak" remove.
                    if ("psgm".equals(component.name)) {
                        TaskWorker.incWorker.schedule(this, 5261056, 0L, 1000L);
                    } else if ("psmc".equals(component.name)) {
                        TaskWorker.incWorker.schedule(this, 5261312, 0L, 1000L);
                    }
                    return true;
                }//end case 3597
                case 3601: {
                    // The task is removed before sendRefresh, so no further ticks under that id
                    // are scheduled through this handler.
                    TaskWorker.incWorker.removeTask(this, 5261312);
                    this.sendRefresh();
                    return true;
                }//end case 3601
                case 4356:
                case 4357: {
                    // Routes 4356 and 4357 do the same thing: they detach "marit" if it is open
                    // and read no body.
                    final Widget widget7 = MainMIDlet.getWidget("marit");
                    if (widget7 != null) {
                        widget7.detach();
                    }
                    return true;
                }//end case 4357
                case 3586:{
                    // The count short sizes goodsList. The records are kept in the handler rather
                    // than in a widget, and openBuy shows them.
                    final short short6 = msg.readShort();
                    this.goodsList = new DataRecord[short6];
                    // Each record is loaded under "sitm". Its "icolo" module is derived from
                    // "color", and "sepr" joins pnum and pnam; for example, "50" and "X" give
                    // "50X".
                    for (int n3 = 0; n3 < short6; ++n3) {
                        (this.goodsList[n3] = new DataRecord()).load(msg.body.input, "sitm");
                        this.goodsList[n3].setValue("icolo", GameItem.loadModule(this.goodsList[n3].getString2("color")));
                        final String string2 = this.goodsList[n3].getString2("pnum").concat(this.goodsList[n3].getString2("pnam"));
                        this.goodsList[n3].setValue("sepr", string2);
                    }
                    // itemsPerPage is set to the whole count, so one page holds the full list
                    // before openBuy runs.
                    ActionHandler.itemsPerPage = short6;
                    this.openBuy();
                    return true;
                }//end case 3586
                
               
            default:
            {
                return super.onOutgoing(msg);
            }
    }
}//end onOutgoing

    //----------------------------------------------------------------------
    @Override
    protected final boolean runMenuCommand(final Object o, final Object[] array) {
        // Only "slmenu" with "pm" as its first argument is handled here. Other "slmenu" commands
        // go to the superclass, and other command names return false without it.
        boolean b = false;
        if ("slmenu".equals(o)) {

            if ("pm".equals(array[0])) {
                // Builds the owner for the "pmh" frame: an empty ItemSlot, both price values at 0,
                // and a fixed time text with its tag.
                final ValueNode attributes = new ValueNode();
                // Shared state in MainFrameController and the auction handler is reset before the
                // frame opens, so it starts from the new attributes.
                MainFrameController.instance.resetState();
                attributes.setValue("item", (Object) new ItemSlot());
                attributes.setInt("qpjg", 0);
                attributes.setInt("ykjg", 0);
                attributes.setValue("time", "24gi\u1edd");
                attributes.setValue("timetag", "twfo");
                AuctionMenuHandler.getInstance8().reset();
                MainMIDlet.openFrame("pmh", attributes);
                b = true;
            } //end ##pm
            else {
                b = super.runMenuCommand(o, array);
            }
        }//end slmenu
        return b;
    } //end runMenuCommand

    //----------------------------------------------------------------------
    @Override
    protected final boolean runGoCommand(final Object o, final Object[] array) {
        // Handles "go" commands whose first argument names the destination. A "go" target not
        // matched below falls through to the superclass. Non-"go" commands return false.
        boolean b = false;
        if ("go".equals(o)) {
            final String s = (String) array[0];
            if ("savepet".equals(s) || "pickpet".equals(s)) {
                // "savepet" and "pickpet" send the same (7,6) request with no body.
                ActionHandler.packets.newMessage((byte) 7, (byte) 6)
                    .enqueue();
                    return true;
            }
            if ("mbuy".equals(s)) {
                String value;
                // The optional second argument names the tab to open, defaulting to "meqst". It is
                // stored as the player's "tag" before the frame opens.
                if (array.length > 1) {
                    value = (String) array[1];
                } else {
                    value = "meqst";
                }
                Player.localPlayer.setString("tag", value);
                final Widget openFrame = MainMIDlet.openFrame("mbuy", Player.localPlayer);
                // Fires the tab button with that name. If the frame has no such button, the first
                // selectable entry of "bqlt" is fired instead.
                final ActionWidget field3 = (ActionWidget) openFrame.findByName(value);
                if (field3 != null) {
                    field3.fireAction();
                } else {
                    ((ActionWidget) ((LayoutPanel) openFrame.findByName("bqlt")).firstSelectable()).fireAction();
                }
                MainMIDlet.getInstance();
                // Any open "scmg" detail panel is closed because the newly chosen tab replaces its
                // content.
                final Widget widget = MainMIDlet.getWidget("scmg");
                if (widget != null) {
                    widget.detach();
                }
                return true;
            }//en mbuy

            if ("jyjy".equals(s)) { 
                // Clears the row selection and forces the "gmjy" tag. Paging is then finished on
                // "bjylt" before pageOffset is read for the (14,6) request with byte 1.
                lastEntity = null;  

                final Widget open = MainMIDlet.openFrame("jyjy", Player.localPlayer);
                Player.localPlayer.setString("tag", "gmjy");
                final LayoutPanel itemList = (LayoutPanel) open.findByName("bjylt");
                MainFrameController.instance.finishPaging(itemList);
                ActionHandler.packets.newMessage((byte) 14, (byte) 6).writeByte(1).writeShort(MainFrameController.instance.pageOffset())
                    .enqueue();
                return true;
            }//end case jyjy
          if ("payfs".equals(s)) {

                final PopupBox form = MainMIDlet.createPopup("payfs", null);
                // Payment entries come from the "pay.bprp" bundle. The key "mitems." plus the
                // channel code is tried first; for example, a code "A" gives "mitems.A".
                final PropertyBundle properties2 = (PropertyBundle)ResourceCache.instance.getResourceDirect("pay.bprp");
                final String string3 = new StringBuffer("mitems.").append(MainMIDlet.channelCode).toString();
                final Object object = properties2.getObject(string3);
                String[] value2;
                // A single String value is wrapped into a one-element array. Otherwise the value
                // is read as a string array, and the plain "mitems" key is used when that yields
                // null.
                if (object instanceof String) {
                    value2 = new String[] { (String)object };
                }
                else {
                    value2 = properties2.getStringArray(string3);
                }
                if (value2 == null) {
                    value2 = properties2.getStringArray("mitems");
                }
                if (value2 != null) {
                    final LayoutPanel itemList2 = (LayoutPanel)form.findByName("fslt");
                    itemList2.invalidateAncestors();
                    ValueNode p = null;
                    // Each entry name is itself a bundle key whose string array gives the title
                    // and left text at index 0 and "opt" at index 1. p keeps the last row built.
                    for (int n4 = 0; n4 < value2.length; ++n4) {
                        p = new ValueNode();
                        p.setValue("type", value2[n4]);
                        final String[] stringArray = properties2.getStringArray(value2[n4]);
                        p.setValue("title", stringArray[0]);
                        p.setValue("left", stringArray[0]);
                        p.setValue("opt", stringArray[1]);
                        itemList2.addItem(p);
                    }
                    MainMIDlet.preparePayment();
                    // Without either channel prefix the list popup is shown for the user to pick
                    // from. With one, the popup stays hidden: the last entry is retitled, stored
                    // as footerPanel and sent at once as a (20,1) request with its type.
                    if (!MainMIDlet.hasChannelPrefix212() && !MainMIDlet.hasChannelPrefix256()) {
                        MainMIDlet.showPopup(form);
                    } else {
                        p.setValue("title", "N\u1ea1p th\u1ebb");
                        System.out.println(new StringBuffer("++++").append(p.getString("type")).toString());
                        ActivityScreen.instance.footerPanel = p;
                        ShopCommandHandler.packets.newMessage((byte)20, (byte)1).writeString(p.getString("type")).enqueue();
                    }
                }
                return true;
            }//end case payfs
            if ("sjbb".equals(s)) {
                // Clears selectedPet before the popup opens, so "paybb" sends nothing until a row
                // is chosen.
                selectedPet = null;
                final LayoutPanel itemList3 = (LayoutPanel) MainMIDlet.createPopupShown("sjbb", null).findByName("ptst");
                if (itemList3 != null) {
                    itemList3.invalidateAncestors();
                    // The list is filled from the pet snapshot in the same way route 3346 refills
                    // it.
                    for (int size2 = Player.localPlayer.getPetSnapshot().size(), n5 = 0; n5 < size2; ++n5) {
                        final GhostCharacter entity3 = (GhostCharacter) Player.localPlayer.getPetSnapshot().getAt(n5);
                        entity3.setValue("left", entity3.getName());
                        itemList3.addItem(entity3);
                    }
                    // The first row is laid out and fired so that one pet starts out selected. An
                    // empty snapshot gives null and nothing fires.
                    final Widget firstSelectable2 = itemList3.firstSelectable();
                    if (firstSelectable2 != null) {
                        firstSelectable2.onLayout();
                        firstSelectable2.fireAction();
                    }
                }
             return true;
            } //end case sjbb
            if ("prli".equals(s)) {
                MainMIDlet.createPopupShown("prli", new ValueNode());
                // The second argument must parse as a byte. Byte.parseByte throws
                // NumberFormatException for text outside -128 to 127 or for non-numeric text, and
                // then the request is not sent.
                final String string4 = (String) array[1];
                ActionHandler.packets.newMessage((byte) 17, (byte) 7).writeByte(Byte.parseByte(string4))
                        .enqueue();
                return true;
            }//end case prli
            if ("agst".equals(s)) {
                // Same pattern as "prli": the popup opens first, then a (17,8) request carries the
                // parsed byte.
                MainMIDlet.createPopupShown("agst", new ValueNode());
                final String string5 = (String) array[1];
                ActionHandler.packets.newMessage((byte) 17, (byte) 8).writeByte(Byte.parseByte(string5))
                        .enqueue();                
                return true;
            }//end case agst
            b = super.runGoCommand(o, array);
        }
        return b;
    } //end runGoCommand

    //----------------------------------------------------------------------
    @Override
    protected final boolean runFbtlCommand(final Object o, final Object[] array) {
        // Works only while "fbtl" is open. "menu" and "mess" copy the chosen slot into
        // selectedItem and show an alert whose button command is "pute" or "cal". "bfbtl" clears
        // the player's equip cache.
        boolean b = false;
        if (MainMIDlet.getWidget("fbtl") == null) {
            return false;
        } else if ("bfbtl".equals(o)) {
            Player.localPlayer.clearEquipCache();
            return true;
        } else if ("menu".equals(o)) {
            // Empty slots are ignored. A non-empty slot is copied by copyTo(null), so later
            // changes to selectedItem don't go through the list's own slot object.
            final ItemSlot thisItem = (ItemSlot) array[0];
            if (thisItem.isEmpty()) {
                return true;
                } else {
                    selectedItem = (ItemSlot) thisItem.copyTo((DataRecord)null);
                    if (!selectedItem.isEmpty()) {
                        MainMIDlet.showAlertSafe(selectedItem.getHeader(), new String[] { "Cho v\u00e0o" }, new String[] { "pute" });
                    }
                    return true;
                }
            }
            else if ("mess".equals(o)) {
                // The "mess" alert offers the button whose command is "cal". This handler, unlike
                // the twin and quad ones, does not record a slot key in mode2.
                final ItemSlot thisItem2 = (ItemSlot) array[0];
                if (thisItem2.isEmpty()) {
                    return true;
                }
                else {
                    selectedItem = (ItemSlot) thisItem2.copyTo((DataRecord)null);
                    MainMIDlet.showAlertSafe(selectedItem.getHeader(), new String[] { "B\u1ecf l\u1ea1i h\u00e0nh trang" }, new String[] { "cal" });
                    return true;
                }
            }
            else {
                b = super.runFbtlCommand(o, array);
            }
        return b;
    }//end runFbtlCommand

    //----------------------------------------------------------------------
    @Override
    protected final boolean handleTreasureAction(final Object o, final Object[] array) {
        // Same flow as runFbtlCommand, gated on "fblh" with "lhback" as its back command. Empty
        // slots return true without touching selectedItem.
        if (MainMIDlet.getWidget("fblh") == null) {
            return false;
        } else if ("lhback".equals(o)) {
            Player.localPlayer.clearEquipCache();
            return true;
        } else if ("menu".equals(o)) {

            final ItemSlot thisTreasure = (ItemSlot) array[0];
            if (thisTreasure.isEmpty()){
                 return true;
            }
            selectedItem = (ItemSlot)thisTreasure.copyTo((DataRecord)null);
            if (!selectedItem.isEmpty()) {

                MainMIDlet.showAlertSafe(selectedItem.getHeader(), new String[] { "Cho v\u00e0o" }, new String[] { "pute" });
            }
            return true;
        } else if ("mess".equals(o)) {
            final ItemSlot thisTreasure2 = (ItemSlot) array[0];
            if (thisTreasure2.isEmpty()) {
                return true;
            }
            else{
            selectedItem = (ItemSlot)thisTreasure2.copyTo((DataRecord)null);

            MainMIDlet.showAlertSafe(selectedItem.getHeader(), new String[] { "B\u1ecf l\u1ea1i h\u00e0nh trang" }, new String[] { "cal" });
            return true;
            }
        }else {
            return super.handleTreasureAction(o, array);
        }
    }//end HandeleTeasure

    //-------------------------------------------------
    @Override
    protected final boolean handleMarriageAction(final Object o, final Object[] array) {
        // Needs "marit" open. "menu" receives a player row as a ValueNode and shows its "scroe"
        // text in "prscr". Choosing your own row stops after that label is set.
        final Widget widget = MainMIDlet.getWidget("marit");
        if (widget == null) {
            return false;
        }
        if ("menu".equals(o)) {
            final int int1 = widget.getOwner().getInt("teamid");
            final ValueNode thisPlayerInfo = (ValueNode) array[0];
            final int int2 = thisPlayerInfo.getInt("playerid");
            final ActionWidget field = (EditBox) widget.findByName("prscr");
            if (field != null) {
                field.setLabel(thisPlayerInfo.getString("scroe"));
            }
            if (Player.localPlayer.getId() == int2) {
                return true;
            }
            // The row is stored in attributes for the popup's later commands.
            attributes = thisPlayerInfo;
            final PopupBox button = MainMIDlet.getWidgetFrom(widget, "mamenu");
            String[] array2;
            String[] array3;
            // The first array names entries to show and the second entries to hide, as
            // handleMbuyAction uses the same call. The team leader sees all four entries; others
            // get "info" and "privs" while "ulead" and "tteam" are hidden.
            if (int1 == Player.localPlayer.getId()) {
                array2 = new String[] { "info", "privs", "ulead", "tteam" };
                array3 = null;
            } else {
                array2 = new String[] { "info", "privs" };
                array3 = new String[] { "ulead", "tteam" };
            }
            MainFrameController.setComponentsVisible(button, array2, array3);
            MainMIDlet.showPopup(button);
            return true;
        } else {
            return super.handleMarriageAction(o, array);
        }
    }//end Marriage
    
    //-------------------------------------------------
    @Override
    protected final boolean handleBoardAction(final Object o, final Object[] array) {
        // Needs "sjbb" open. "slbb" selects a pet, "paybb" requests the change and "sjbbclose"
        // resets. Other commands, or a closed "sjbb", return false without calling the superclass.
        boolean b = false;
        final Widget widget = MainMIDlet.getWidget("sjbb");
        if (widget != null) {
            if ("slbb".equals(o)) {
                final GhostCharacter selectedPet2 = (GhostCharacter) array[0];
                final TextReflow textBox = (TextReflow) widget.findByName("desc");
                if (textBox != null) {
                    textBox.setText(ItemSlot.describeCreature(selectedPet2));
                }
                final EditBox editBox = (EditBox) widget.findByName("price");
                // A train time of 0 marks the pet as unchangeable: selectedPet is cleared and a
                // fixed text replaces the number. Otherwise the value is shown and the pet is
                // kept.
                final int calcTrainTime = ActionHandler.calcTrainTime(selectedPet2);
                if (calcTrainTime == 0) {
                    selectedPet = null;
                    editBox.setLabel("Kh\u00f4ng th\u1ec3 \u0111\u1ed5i");
                }
                else {
                    selectedPet = selectedPet2;
                    editBox.setLabel(new StringBuffer().append(calcTrainTime).toString());
                }
                return true;
            }//end slbb
            else if ("paybb".equals(o)) {
                // Sends (13,18) with the pet's id only when the last "slbb" pick kept a pet.
                if (selectedPet != null) {
                    ActionHandler.packets.newMessage((byte) 13, (byte) 18).writeInt(selectedPet.getId())
                    .enqueue();
                }
                return true;
            }//end paybb
            else if ("sjbbclose".equals(o)) {
                // Clears both the selection and the player's pet snapshot that the list was built
                // from.
                selectedPet = null;
                Player.localPlayer.clearPetSnapshot();
                return true;
            }
        }
        return b;
    }//end handleBoardAction

    //----------------------------------------------------------------------
    @Override
    protected final boolean handleWearAction(final Object o, final Object[] array) {
        // Needs "zbxl" open. "closexlzb" closes both side panels and goes back. "mene" handles a
        // GameItem row and "menu" handles an ItemSlot, each opening its own panel.
        boolean b = false;
        final Widget widget = MainMIDlet.getWidget("zbxl");
        if (widget == null) {
            return false;
        }

        // Both panels are detached before "!back" so neither stays open over the previous screen.
        if ("closexlzb".equals(o)) {
            final Widget widget2 = MainMIDlet.getWidget("rpmel");
            if (widget2 != null) {
                widget2.detach();
            }
            final Widget widget3 = MainMIDlet.getWidget("rpmer");
            if (widget3 != null) {
                widget3.detach();
            }
            UiLoader.handleAction(new NamedArgs("!back"));
            return true;
        } //end closexlzb
        if ("mene".equals(o)) {
            // A null first argument or a Player is skipped and the command still returns true. An
            // empty item also returns with nothing changed.
            if (array[0] != null && !(array[0] instanceof Player)) {
                final GameItem petSeparator = (GameItem) array[0];
                if (petSeparator.isEmpty()) {
                    return true;
                }
                // playerData takes the item and selectedItem is cleared, so only one of the two
                // selections is live at a time.
                selectedItem = null;
                playerData = petSeparator;
                final Widget widget4 = MainMIDlet.getWidget("rpmel");
                if (widget4 != null) {
                    widget4.detach();
                }
                final Widget widget5 = MainMIDlet.getWidget("rpmer");
                if (widget5 != null) {
                    widget5.detach();
                }
                // The right panel is taken from the screen's menu, described with the item's short
                // detail, then shown.
                final Widget findByName = ((Menu2)widget).getItem("rpmer");
                ((TextReflow) findByName.findByName("desc")).setText(playerData.getShortDetail());
                final int int2 = playerData.getInt2("wearmax");
                final int int3 = playerData.getInt2("wearcur");
                final int int4 = playerData.getInt2("grade");
                // The price is the missing wear times the grade; for example, wearmax 100, wearcur
                // 60 and grade 3 give (100-60)*3 = 120.
                final int n6 = (int2 - int3) * int4;
                ((EditBox) findByName.findByName("price")).setLabel(new StringBuffer().append(n6).toString());
                MainMIDlet.showWidget((GameScreen) findByName);
            }
            return true;
        }
        else if ("menu".equals(o)) {
            // This path keeps the slot object itself in selectedItem rather than a copy. It clears
            // playerData and fills the left panel.
            final ItemSlot thisItem3 = (ItemSlot) array[0];
            if (thisItem3.isEmpty()) {
                return true;
            }
            else {
                final Widget widget6 = MainMIDlet.getWidget("rpmel");
                if (widget6 != null) {
                    widget6.detach();
                }
                final Widget widget7 = MainMIDlet.getWidget("rpmer");
                if (widget7 != null) {
                    widget7.detach();
                }
                final Widget liItem = ((Menu2)widget).getItem("rpmel");
                playerData = null;
                selectedItem = thisItem3;
                ((TextReflow)liItem.findByName("desc")).setText(selectedItem.getHeader());
                final GameItem pet = (GameItem)selectedItem.getItem();
                // Uses the same wear formula, read from the GameItem held in the slot.
                final int n7 = (pet.getInt2("wearmax") - pet.getInt2("wearcur")) * pet.getInt2("grade");
                ((EditBox) liItem.findByName("price")).setLabel(new StringBuffer().append(n7).toString());
                MainMIDlet.showWidget((GameScreen) liItem);
                return true;
            }
        }
        else {
            b = super.handleWearAction(o, array);
        }
        return b;
    }//end Wearaion

    //----------------------------------------------------------------------
    @Override
    protected final boolean handleSellAction(final Object o, final Object[] array) {
        // Needs "nsell" open. A sale takes three steps: "menu" picks the slot, "gsel" with "onac"
        // sets the amount, and "gbuy" sends it.
        boolean b = false;
        final Widget widget = MainMIDlet.getWidget("nsell");
        if (widget == null) {
            return false;
        }
        if ("gsel".equals(o)) {
            final Widget halfscreen = widget.findByName("bnum");
            // Uses selectedItem, so "menu" must have picked a slot first. The slot's "num" is
            // passed as both numeric arguments.
            MainMIDlet.showInput("", selectedItem.getInt2("num"), selectedItem.getInt2("num"), halfscreen, null);
            return true;
        }
        else if (MainMIDlet.handleInputKey(o, array)) {
            return true;
        }
        else {
            if ("onac".equals(o)) {
                // Stores the value that was typed and closes the "inpt" popup.
                sellCount = MainMIDlet.getInputValue();
                MainMIDlet.getInputWidget();
                final PopupBox openAndShowWidget = (PopupBox) MainMIDlet.getWidget("inpt");
                openAndShowWidget.detach();
                return true;
            } else if ("gbuy".equals(o)) {
                // Zero or negative amounts send nothing. The fields are cleared before the request
                // is built, but the values it sends come from selectedItem and sellCount, not from
                // those fields.
                if (sellCount <= 0) {
                    return true;
                } else {
                    ((TextFieldWidget) widget.findByName("bnum")).setLabel((String) null);
                    ((EditBox) widget.findByName("pice")).setLabel((String) null);
                    ((TextReflow) widget.findByName("desc")).setText((String) null);
                    // Body: chat panel id int, pageIndex2 byte, slot index short, "cate" string,
                    // item id int, amount short.
                    ShopCommandHandler.packets.newMessage((byte) 14, (byte) 4)
                            .writeInt(ActivityScreen.chatPanel.getId())
                            .writeByte(pageIndex2)
                            .writeShort(selectedItem.getInt2("index"))
                            .writeString(selectedItem.getString2("cate"))
                            .writeInt(selectedItem.getItemId())
                            .writeShort(sellCount)
                            .enqueue();
                    return true;
                }//end else2
            } else if ("menu".equals(o)) {
                // An empty slot clears the three fields. A filled slot becomes the selection, and
                // the amount defaults to its full "num", so "gbuy" sells everything unless an
                // input changed it.
                final ItemSlot thisItem = (ItemSlot) array[0];
                if (thisItem.isEmpty()) {
                    ((TextFieldWidget) widget.findByName("bnum")).setLabel((String) null);
                    ((EditBox) widget.findByName("pice")).setLabel((String) null);
                    ((TextReflow) widget.findByName("desc")).setText((String) null);
                    return true;
                } else {
                    selectedItem = thisItem;
                    sellCount = selectedItem.getInt2("num");
                    ((TextFieldWidget) widget.findByName("bnum")).setLabel(new StringBuffer().append(selectedItem.getInt2("num")).toString());
                    ((EditBox) widget.findByName("pice")).setLabel(new StringBuffer().append(selectedItem.getPrice()).toString());
                    ((TextReflow) widget.findByName("desc")).setText(selectedItem.getHeader());
                    return true;
                }//end else1
            }//end menu
            b = super.handleSellAction(o, array);
        }//end eslse
        return b;
    }//end Banve

    //----------------------------------------------------------------------
    @Override
    protected final boolean handleBuyAction(final Object o, final Object[] array) {
        // Needs "nbuy" open. "menu" picks goods into lastEntity, "gbuyt" with "onac" sets
        // buyCount, "gbuy" sends the purchase and "nbak" drops the shop state.
        boolean b = false;
        final Widget widget = MainMIDlet.getWidget("nbuy");
        if (widget == null) {
            return false;
        }
        if ("gbuyt".equals(o)) {
            // The numeric arguments are 1 and 1000. The input is bound to the "bnum" field of the
            // "bmen" popup.
            MainMIDlet.showInput("", 1, 1000, MainMIDlet.getWidgetFrom(widget, "bmen").findByName("bnum"), null);
            return true;
        }
        else if (MainMIDlet.handleInputKey(o, array)) {
            return true;
        }
        else if ("onac".equals(o)) {
            buyCount = MainMIDlet.getInputValue();
            MainMIDlet.getInputWidget();
            ((PopupBox) MainMIDlet.getWidget("inpt")).detach();
            return true;
        }
        else if ("gbuy".equals(o)) {
            if (buyCount > 0) {
                // Body: chat panel id int, argValue int, goods type string, goods id int, count
                // short. lastEntity must have been set by "menu".
                ShopCommandHandler.packets.newMessage((byte) 14, (byte) 3)
                        .writeInt(ActivityScreen.chatPanel.getId())
                        .writeInt(argValue)
                        .writeString(lastEntity.getType())
                        .writeInt(lastEntity.getId())
                        .writeShort(buyCount)
                        .enqueue();
            }
            return true;
        }
        else if ("menu".equals(o)) {
            // Empty goods are ignored. A pick resets the count to 1, and its price text joins pnum
            // and pnam; for example, "20" and "X" show "20X".
            final DataRecord goods = (DataRecord) array[0];
            if (!goods.isEmpty()) {
                lastEntity = goods;
                buyCount = 1;
                final String s = lastEntity.getString2("pnum").concat(lastEntity.getString2("pnam"));
                final PopupBox widgetFrom = MainMIDlet.getWidgetFrom(widget, "bmen");
                EquipmentController.instance.onMessage(lastEntity);
                ((TextFieldWidget) widgetFrom.findByName("bnum")).setLabel("1");
                ((EditBox) widgetFrom.findByName("pice")).setLabel(s);
                MainMIDlet.showPopup(widgetFrom);
            }
            return true;
        }
        else if ("nbak".equals(o)) {
            // Each goodsList entry is nulled before the array itself, and pageIndex and argValue
            // return to 0 so the next shop opens fresh.
            lastEntity = null;
            if (this.goodsList != null) {
                for (int i = 0; i < this.goodsList.length; i++) {
                    this.goodsList[i] = null;
                }
            }
            this.goodsList = null;
            pageIndex = 0;
            argValue = 0;
            // the shop is left, as ActionHandler's "nbak" and the mall's do
            UiLoader.handleAction(new NamedArgs("!back"));
            return true;
        }
        else {
            b = super.handleBuyAction(o, array);
        }
        return b;
    }

    //----------------------------------------------------------------------
    @Override
    protected final boolean handleEquipAction(final Object o, final Object[] array) {
        // Needs "zblj" open and follows the fbtl pattern: "menu" and "mess" copy a slot and raise
        // the "pute" or "cal" alert, and "bzblj" clears the equip cache.
        boolean b = false;
        if (MainMIDlet.getWidget("zblj") == null) {
            return false;
        }
        if ("menu".equals(o)) {
            final ItemSlot thisEquipslot = (ItemSlot) array[0];
            if (thisEquipslot.isEmpty()) {
                return true;
            }
            selectedItem = (ItemSlot) thisEquipslot.copyTo((DataRecord)null);
            if (!selectedItem.isEmpty()) {
                MainMIDlet.showAlertSafe(selectedItem.getHeader(), new String[] { "Cho v\u00e0o" }, new String[] { "pute" });
            }

            return true;
        }//end menu

        if ("mess".equals(o)) {
            final ItemSlot thisEquipslot2 = (ItemSlot)array[0];
            if (thisEquipslot2.isEmpty()) {
                return true;
            }
            else {
                selectedItem = (ItemSlot)thisEquipslot2.copyTo((DataRecord)null);
                MainMIDlet.showAlertSafe(selectedItem.getHeader(), new String[] { "B\u1ecf l\u1ea1i h\u00e0nh trang" }, new String[] { "cal" });
                return true;
            }
        }else if("bzblj".equals(o)){ //back 
            Player.localPlayer.clearEquipCache();
            return true;
        }else {
            b = super.handleEquipAction(o, array);
        }
        return b;
    }//end Equiplaction

    //----------------------------------------------------------------------
    @Override
    protected final boolean handleTwinAction(final Object o, final Object[] array) {
        // Needs "zbxh" open. "mess" here also stores the slot key from the second argument in
        // mode2, which the "cal" branch of handleAction parses.
        boolean b = false;
        if (MainMIDlet.getWidget("zbxh") == null) {
            return false;
        }
        if ("bzbxh".equals(o)) {
            Player.localPlayer.clearEquipCache();
            return true;
        }
        if ("mess".equals(o)) {
           
            final ItemSlot thisItem8 = (ItemSlot) array[0];
             if (thisItem8.isEmpty()) {
                return true;
            }
            selectedItem = (ItemSlot) thisItem8.copyTo((DataRecord)null);
            // The key must end in two characters whose first is a digit, such as "zb10", or
            // parsing in "cal" fails.
            this.mode2 = (String) array[1];
            MainMIDlet.showAlertSafe(selectedItem.getHeader(), new String[] { "B\u1ecf l\u1ea1i h\u00e0nh trang" }, new String[] { "cal" });
            return true;
        }
        if ("menu".equals(o)) {
            final ItemSlot menutwin = (ItemSlot) array[0];
            if (menutwin.isEmpty()){
                return true;
            }
            selectedItem = (ItemSlot) menutwin.copyTo((DataRecord)null);
            MainMIDlet.showAlertSafe(selectedItem.getHeader(), new String[] { "Cho v\u00e0o" }, new String[] { "pute" });
            return true;
        }
        else {
            b = super.handleTwinAction(o, array);
        }
        return b;
    }//end TwinAction

    //----------------------------------------------------------------------
    @Override
    protected final boolean handleQuadAction(final Object o, final Object[] array) {
        // Needs "zbql" open. It mirrors handleTwinAction, with "mess" recording the slot key in
        // mode2 and "menu" offering "pute".
        boolean b = false;
        if (MainMIDlet.getWidget("zbql") == null) {
            return false;
        }
        if ("bzbql".equals(o)) {
            Player.localPlayer.clearEquipCache();
            return true;
        }
        if ("mess".equals(o)) {
            final ItemSlot menuquet = (ItemSlot) array[0];
             if (menuquet.isEmpty()){
                return true;
            }
            selectedItem = (ItemSlot) menuquet.copyTo((DataRecord)null);
            this.mode2 = (String) array[1];
            MainMIDlet.showAlertSafe(selectedItem.getHeader(), new String[] { "B\u1ecf l\u1ea1i h\u00e0nh trang" }, new String[] { "cal" });

            return true;
        }
        if ("menu".equals(o)) {
            final ItemSlot thisequipquat = (ItemSlot)array[0];
             if (thisequipquat.isEmpty()){
                return true;
            }
            selectedItem = (ItemSlot)thisequipquat.copyTo((DataRecord)null);

            if (!selectedItem.isEmpty()) {
                MainMIDlet.showAlertSafe(selectedItem.getHeader(), new String[] { "Cho v\u00e0o" }, new String[] { "pute" });
            }
            return true;
        }else {
            b = super.handleQuadAction(o, array);
        }
        return b;
    }//end handleQuadAction

 /**
  * Needs "zbfh" open. "pute" places selectedItem into slot slotIndex, "cal" returns the item in
  * mode2's slot to the bag, and "tran" checks the slots before handing the command to the
  * superclass. The handler's result starts as true.
  */
 @Override
 protected final boolean handleAction(final Object o, final Object[] array) {
        ItemSlot menuandTrungdan = null;

        boolean b = false;
        final Widget widget = MainMIDlet.getWidget("zbfh");
        if (widget == null) {
            return false;
        }
        b = true;
        final ValueNode owner = widget.getOwner();
        if ("bzbfh".equals(o)) {
            
            Player.localPlayer.clearEquipCache();
        }
        else if ("menu".equals(o)) {

            // A non-empty slot is copied into selectedItem. An empty slot is ignored but still
            // reported as handled.
            final ItemSlot buddy = (ItemSlot)array[0];
            if (!buddy.isEmpty()){
            selectedItem = (ItemSlot)buddy.copyTo((DataRecord)null);
            if (!selectedItem.isEmpty()) {
                MainMIDlet.showAlertSafe(selectedItem.getHeader(), new String[] { "Cho v\u00e0o" }, new String[] { "pute" });
            }
        }
    }
        else if("mess".equals(o)){

            // Records the slot key from the second argument and raises the alert whose button
            // command is "cal".
            final ItemSlot vattumenu = (ItemSlot)array[0];
            if (!vattumenu.isEmpty()){
            mode2 = (String)array[1];
            selectedItem = (ItemSlot)vattumenu.copyTo((DataRecord)null);
            MainMIDlet.showAlertSafe(selectedItem.getHeader(), new String[] { "B\u1ecf l\u1ea1i h\u00e0nh trang" }, new String[] { "cal" });
            
            }
        }else if ("cal".equals(o)) {
            // the slot index is the second-to-last character of the slot key
            final String substring = mode2.substring(mode2.length() - 2, mode2.length() - 1);
            // For example, mode2 "zb10" gives index 1, and s becomes "zb1" plus "1", i.e. "zb11",
            // the label key paired with that slot.
            final int index = Integer.parseInt(substring);
            final String s = new StringBuffer().append(mode2.substring(0, mode2.length() - 1)).append("1").toString();
            // The held item goes back into the equip cache page recorded in slotIds. The player's
            // slot is cleared and its label blanked so the slot reads empty.
            Player.localPlayer.getEquipCache(slotIds[index]).mergeSlot(slotItems[index]);
            ((ItemSlot) Player.localPlayer.getValue(mode2)).clear();
            owner.setValue(s, "");
            slotItems[index] = null;
        
            selectedItem.clear();
            // Only slots 0 and 1 own a list ("zsxli" and "chli"), so only those two are
            // invalidated.
            if (index == 0) {
                ((LayoutPanel)widget.findByName("zsxli")).invalidateAncestors();
            }
            if (index == 1) {
                ((LayoutPanel)widget.findByName("chli")).invalidateAncestors();
            }
            
        }//end case cal
        else if ("pute".equals(o)) {
            String slotKey;
            // slotIndex 0 to 3 picks the player's "zbN0" slot and its "zbN1" label key. Any other
            // value leaves the slot null and skips the placement.
            if (slotIndex == 0) {
                menuandTrungdan = (ItemSlot) Player.localPlayer.getValue("zb00");
                slotKey = "zb01";
            }else if (slotIndex == 1) {
                menuandTrungdan = (ItemSlot) Player.localPlayer.getValue("zb10");
                slotKey = "zb11";
            }else if (slotIndex == 2) {
                menuandTrungdan = (ItemSlot) Player.localPlayer.getValue("zb20");
                slotKey = "zb21";
            }else if (slotIndex == 3) {
                menuandTrungdan = (ItemSlot) Player.localPlayer.getValue("zb30");
                slotKey = "zb31";
            }else {
                slotKey = null;
            }//end else1
            if (menuandTrungdan != null) {
                // Copies the selection into the player's slot. An item already held at this index
                // is merged back into its own cache page before being replaced.
                selectedItem.copyTo(menuandTrungdan);
                menuandTrungdan.notifyChange();
                if (slotItems[slotIndex] != null && !slotItems[slotIndex].isEmpty()) {
                    Player.localPlayer.getEquipCache(slotIds[slotIndex]).mergeSlot(slotItems[slotIndex]);
                }
                // The placed selection counts as one unit, and its source page is remembered in
                // slotIds for a later "cal".
                selectedItem.setInt2("num", 1);
                slotItems[slotIndex] = selectedItem;
                slotIds[slotIndex] = pageIndex2;
                owner.setValue(slotKey, selectedItem.getSubtitle());
                // Only large screens fill the spirit lists.
                if (MainMIDlet.isLargeScreen()) {
                    if (slotIndex == 0) {
                        final LayoutPanel list = (LayoutPanel)widget.findByName("zsxli");
                        list.invalidateAncestors();
                        final GameItem pet = (GameItem)selectedItem.getItem();
                        final byte aByte = pet.getByte("hsxm");
                        // Slot 0 lists every spirit as "n." with its description and value, then
                        // pads with blank numbered rows up to "hsxm". For example, 2 spirits and
                        // hsxm 4 give rows 1 and 2 filled, 3 and 4 blank.
                        ListNode chainLink = pet.getSpirits().getFirst();
                        int i;
                        for (i = 0; chainLink != null; ++i, chainLink = chainLink.getNext()) {
                            final DataRecord entity = (DataRecord)chainLink;
                            final String string = entity.getString2("tag");
                            final int int1 = entity.getInt2("value");
                            final ValueNode attributes = new ValueNode();
                            attributes.setValue("left", new StringBuffer().append(i + 1).append(".").toString());
                            attributes.setValue("right", new StringBuffer().append(TextConfig.getGlobalDesc(string)).append(int1).toString());
                            list.addItem(attributes);
                        }
                        while (i < aByte) {
                            final ValueNode attributes2 = new ValueNode();
                            attributes2.setValue("left", new StringBuffer().append(i + 1).append(".").toString());
                            list.addItem(attributes2);
                            ++i;
                        }
                        owner.setValue("desc", ((GameItem)selectedItem.getItem()).getSpiritLines());
                    }
                    else if (slotIndex == 1) {
                        final LayoutPanel list2 = (LayoutPanel)widget.findByName("chli");
                        list2.invalidateAncestors();
                        // Slot 1 lists only spirits whose "canm" is 1, adding their "txt" text and
                        // their id as "cid".
                        ListNode chainLink2 = ((GameItem)selectedItem.getItem()).getSpirits().getFirst();
                        while (chainLink2 != null) {
                            final DataRecord item2 = (DataRecord)chainLink2;
                            final String string2 = item2.getString2("tag");
                            final int int2 = item2.getInt2("value");
                            if (item2.getByte("canm") == 1) {
                                item2.setValue("txt", new StringBuffer().append(TextConfig.getGlobalDesc(string2)).append(int2).toString());
                                item2.setInt("cid", item2.getId());
                                list2.addItem(item2);
                            }
                            chainLink2 = chainLink2.getNext();
                        }
                    }
                }
                // One unit of the placed item is taken from cache page pageIndex2 by index,
                // category and id, with a fixed text label.
                Player.localPlayer.getEquipCache(pageIndex2).consume(selectedItem.getInt2("index"), selectedItem.getString2("cate"), selectedItem.getItemId(), 1, "and\u88c5\u5907\u9644\u9b42");
            }
            MainMIDlet.closeFileSystem();
            b = false;
        }//end case pute
        else if ("tran".equals(o)) {
            // The order of the checks sets which message appears. Slots 0 and 1 must hold items,
            // then slot 2, then slots 0 and 1 must differ by item id. Only then is the superclass
            // asked, and its result is not used.
            if (slotItems[0] == null || slotItems[0].isEmpty() || slotItems[1] == null || slotItems[1].isEmpty()) {
                MainMIDlet.showInfoNoIcon(UiLoader.translate("equql_mes0"));
            }
            else if (slotItems[2] == null || slotItems[2].isEmpty()) {
                MainMIDlet.showInfoNoIcon(UiLoader.translate("equfh_mes0"));
            }
            else if (slotItems[0].getItemId() == slotItems[1].getItemId()) {
                MainMIDlet.showInfoNoIcon(UiLoader.translate("equfh_mes3"));
            }
            else {
                super.handleAction(o, array);
            }
        }
        else  {
            b = super.handleAction(o, array);
        }

        return b;
    }

    //----------------------------------------------------------------------
    @Override
    protected final boolean handleMbuyAction(final Object o, final Object[] array) {
        // Needs "mbuy" open. The tab commands request a category, "gdes" shows or hides the detail
        // panel, "iptnumber" and "gbuy" buy the shown item, and "nbak" leaves.
        final Widget widget = MainMIDlet.getWidget("mbuy");
        if (widget == null) {
            return false;
        }
         // Switching tab clears playerData, closes the detail panel, shows the welcome parts,
         // stores the tab as "tag" and sends (14,9) with its name.
         if ("meqst".equals(o) || "mptst".equals(o) || "mdaily".equals(o) || "mpwdrug".equals(o) || "mvip".equals(o) || "mother".equals(o)) {
            playerData = null;
            final Widget widget3 = MainMIDlet.getWidget("scmg");
            if (widget3 != null) {
                widget3.detach();
            }
            MainFrameController.setComponentsVisible(widget, new String[] { "welc", "wetx" }, null);
            Player.localPlayer.setString("tag", (String)o);
            ShopCommandHandler.packets.newMessage((byte)14, (byte)9).writeString((String)o).enqueue();
            return true;
        }
        else if ("gdes".equals(o)) {
            final GameItem selectedPet = (GameItem)array[0];
            // Picking the same item object again does nothing. This is a reference comparison, not
            // a comparison of contents.
            if (playerData == selectedPet) {
                return true;
            }
            playerData = selectedPet;
            final Widget widget4 = MainMIDlet.getWidget("scmg");
            final String[] visibleNames = { "welc", "wetx" };
            // A filled item hides "welc" and "wetx" and opens "scmg" from the frame's menu if it
            // isn't already open. The quantity starts at "1". An empty item closes the panel and
            // shows the welcome parts again.
            if (!playerData.isEmpty()) {
                MainFrameController.setComponentsVisible(widget, null, visibleNames);
                widget.findByName("welc").setVisible(false);
                Widget firstButton;
                if (widget4 == null) {
                    firstButton = ((Menu2) widget).getItem("scmg");
                    MainMIDlet.showWidget(firstButton);
                } else {
                    firstButton = widget4;
                }
                ((TextFieldWidget) firstButton.findByName("ipnum")).setLabel("1");
                EquipmentController.instance.onMessage(playerData);
            }
            else {
                if (widget4 != null) {
                    widget4.detach();
                }
                MainFrameController.setComponentsVisible(widget, visibleNames, null);
            }
            return true;
        }//end case Gdes
         else if ("nbak".equals(o)) {
            playerData = null;
            final Widget widget6 = MainMIDlet.getWidget("scmg");
            if (widget6 != null) {
                widget6.detach();
            }
            // The cached "bfg.cpng" image is dropped before going back.
            ResourceCache.instance.removeCached("bfg.cpng");
            UiLoader.handleAction(new NamedArgs("!back"));
            return true;
        }//end back menutong
        else if ("iptnumber".equals(o)) {
            // "scmg" must be open here. The input is bound to its "ipnum" field with 1 and the
            // field's maximum length as numeric arguments.
            final TextFieldWidget halfscreen4 = (TextFieldWidget) MainMIDlet.getWidget("scmg").findByName("ipnum");
            MainMIDlet.showInput("", 1, halfscreen4.getMaxLength(), halfscreen4, null);
            return true;
        }//end iptnumber
        else if (MainMIDlet.handleInputKey(o, array)) {
            return true;
        }
        else {
            if ("onac".equals(o)) {
                // "onac" needs no work here, since the typed value stays in "ipnum" for "gbuy" to
                // read.
                return true;
            }//end case onac
            if ("gbuy".equals(o)) {
                // Integer.parseInt throws NumberFormatException when the label is null or not a
                // number. A parsed value of zero or less, or a missing item, sends nothing.
                final int int1 = Integer.parseInt(((TextFieldWidget)MainMIDlet.getWidget("scmg").findByName("ipnum")).getLabel());
                if (int1 <= 0 || playerData == null || playerData.isEmpty()) {
                    return true;
                }
                else {
                    // Body: the current "tag" tab name, item type, item id and quantity short.
                    ShopCommandHandler.packets.newMessage((byte)14, (byte)10).writeString(Player.localPlayer.getString2("tag")).writeString(playerData.getType()).writeInt(playerData.getId()).writeShort(int1).enqueue();
                    return true;
                }
            }
            return super.handleMbuyAction(o, array);
        }
    }

    //----------------------------------------------------------------------
        @Override
        protected final boolean handleBgolAction(final Object o, final Object[] array) {
        // Needs "jyjy" open. The tab commands page lists by request, the row commands set
        // lastEntity, the input commands set fields and buyMode, and the trade commands send
        // (14,7), (14,8) and (14,12). Any unmatched name returns false.
        final Widget widget = MainMIDlet.getWidget("jyjy");
        if (widget == null) {
            return false;
        }
        boolean b = true;
        if ("shelp".equals(o)) {
            // The tabs' buttons are TabCloseButtons, ActionWidgets that hold the chosen state.
            if (((ActionWidget) widget.findByName("gmjy")).isSelected()) {
                MainMIDlet.showPopup(MainMIDlet.getWidgetFrom(widget, "gmjyhelp"));
            } else if (((ActionWidget) widget.findByName("dhyl")).isSelected()) {
                MainMIDlet.showPopup(MainMIDlet.getWidgetFrom(widget, "dhylhelp"));
            } else if (((ActionWidget) widget.findByName("cs")).isSelected()) {
                MainMIDlet.showPopup(MainMIDlet.getWidgetFrom(widget, "cshelp"));
            } else if (((ActionWidget) widget.findByName("wdjy")).isSelected()) {
                MainMIDlet.showPopup(MainMIDlet.getWidgetFrom(widget, "wdjyhelp"));
            }
            return true;
        } else if ("gmjy".equals(o)) {
            lastEntity = null;
            if (Player.localPlayer.getString2("tag").equals(o)) {
                return true;
            }
            Player.localPlayer.setString("tag", (String) o);
            ((ActionWidget) widget.findByName("bjy")).setLabel("0");
            MainFrameController.instance.finishPaging((LayoutPanel) widget.findByName("bjylt"));
            ActionHandler.packets.newMessage((byte) 14, (byte) 6).writeByte(1).writeShort(MainFrameController.instance.pageOffset())
                    .enqueue();
            return true;
        } else if ("gmyl".equals(o)) {
            lastEntity = null;
            if (Player.localPlayer.getString2("tag").equals(o)) {
                return true;
            }
            Player.localPlayer.setString("tag", (String) o);
            ((ActionWidget) widget.findByName("byl")).setLabel("0");
            MainFrameController.instance.finishPaging((LayoutPanel) widget.findByName("byllt"));
            ActionHandler.packets.newMessage((byte) 14, (byte) 6).writeByte(0).writeShort(MainFrameController.instance.pageOffset())
                    .enqueue();
            return true;
        } else if ("sale".equals(o)) {
            lastEntity = null;
            Player.localPlayer.setString("tag", (String) o);
            return true;
        } else if ("wdjy".equals(o)) {
            lastEntity = null;
            if (Player.localPlayer.getString2("tag").equals(o)) {
                return true;
            }
            Player.localPlayer.setString("tag", (String) o);
            MainFrameController.instance.finishPaging((LayoutPanel) widget.findByName("wjylt"));
            ActionHandler.packets.newMessage((byte) 14, (byte) 11).enqueue();
            return true;
        } else if (MainMIDlet.handleInputKey(o, array)) {
            return true;
        } else {
            if ("onac".equals(o)) {
                // Totals are recomputed only on the "sale" tab. buyMode, set by the last input
                // opened or by the field typed in place (its commit names it), picks the buy or sell field set.
                if (array.length > 0 && array[0] instanceof TextFieldWidget) {
                    this.buyMode = ((Widget) array[0]).name.startsWith("qg");
                }
                // A null label counts as "0". The fee is the integer total divided by 50; for
                // example, price 30 and count 7 give 210 and a fee of 4. The product is plain int
                // arithmetic, so results past Integer.MAX_VALUE wrap around.
                if (Player.localPlayer.getString2("tag").equals("sale")) {
                    String s = "";

                    int int1;
                    if (this.buyMode) {
                        s = ((TextFieldWidget) widget.findByName("qgpr")).getLabel();
                        final String text = ((TextFieldWidget) widget.findByName("qgnum")).getLabel();
                        if (s == null) {
                            s = "0";
                        }
                        // A label that is not a number makes Integer.parseInt throw.
                        int itemType = Integer.parseInt(s);
                        if (text == null) {
                            s = "0";
                        } else {
                            s = text;
                        }
                        int1 = itemType * Integer.parseInt(s);
                        ((EditBox) widget.findByName("qgtpr")).setLabel(String.valueOf(int1));
                        ((EditBox) widget.findByName("qgfy")).setLabel(String.valueOf(int1 / 50));
                    } else {
                        s = ((TextFieldWidget) widget.findByName("cspr")).getLabel();
                        final String text5 = ((TextFieldWidget) widget.findByName("csnum")).getLabel();
                        if (s == null) {
                            s = "0";
                        }
                        int itemType2 = Integer.parseInt(s);
                        if (text5 == null) {
                            s = "0";
                        } else {
                            s = text5;
                        }
                        int1 = itemType2 * Integer.parseInt(s);
                        ((EditBox) widget.findByName("cstpr")).setLabel(String.valueOf(int1));
                        ((EditBox) widget.findByName("csfy")).setLabel(String.valueOf(int1 / 50));
                    }
                }
                return true;
            }
            if ("stylmenu".equals(o)) {
                // When isCurrentScreen is true for the row, the request repeats with byte 0 and
                // getPageCount, and the selection is cleared. Otherwise the row becomes lastEntity
                // and its "left1" fills "byl".
                final ValueNode selected = (DataRecord) array[0];
                if (MainFrameController.instance.isCurrentScreen(selected)) {
                    ActionHandler.packets.newMessage((byte) 14, (byte) 6).writeByte(0)
                            .writeShort(MainFrameController.instance.getPageCount()).enqueue();
                    lastEntity = null;
                } else {
                    lastEntity = (DataRecord) array[0];
                    ((TextFieldWidget) widget.findByName("byl"))
                            .setLabel(lastEntity.getString2("left1"));
                }
            } else if ("stjymenu".equals(o)) {
                // Mirrors "stylmenu" with byte 1 and the "bjy" field.
                final ValueNode selected = (DataRecord) array[0];
                if (MainFrameController.instance.isCurrentScreen(selected)) {
                    ActionHandler.packets.newMessage((byte) 14, (byte) 6).writeByte(1)
                            .writeShort(MainFrameController.instance.getPageCount()).enqueue();
                    lastEntity = null;
                } else {
                    lastEntity = (DataRecord) array[0];
                    ((TextFieldWidget) widget.findByName("bjy"))
                            .setLabel(lastEntity.getString2("left1"));
                }
            } else if ("selectjy".equals(o)) {
                lastEntity = (DataRecord) array[0];
            } else if ("cxjy".equals(o)) {
                // Sends (14,12) with the selected row's id only when a row is selected.
                if (lastEntity != null) {
                    ActionHandler.packets.newMessage((byte) 14, (byte) 12).writeInt(lastEntity.getId())
                            .enqueue();
                }
            } else if ("iptylnum".equals(o)) {
                // The row's "left1" is passed as both numeric arguments for the "byl" input.
                // Without a selected row nothing opens.
                if (lastEntity != null) {
                    final int int1 = lastEntity.getInt2("left1");
                    MainMIDlet.showInput("", int1, int1, widget.findByName("byl"), null);
                }
            } else if ("iptjynum".equals(o)) {
                if (lastEntity != null) {
                    final int int2 = lastEntity.getInt2("left1");
                    MainMIDlet.showInput("", int2, int2, widget.findByName("bjy"), null);
                }
            } else if ("saleprice".equals(o)) {
                // Each of the four input commands sets buyMode before opening its field, so the
                // next "onac" totals the matching field set.
                this.buyMode = false;
                MainMIDlet.showInput("", 1, Integer.MAX_VALUE, widget.findByName("cspr"), "\u0110\u01a1n gi\u00e1 b\u00e1n");
            } else if ("salenum".equals(o)) {
                this.buyMode = false;
                // The count input is bounded by the player's "jyb" value, and the buy price input
                // below by "slver".
                MainMIDlet.showInput("", 1, Player.localPlayer.getInt2("jyb"), widget.findByName("csnum"), null);
            } else if ("buyprice".equals(o)) {
                this.buyMode = true;
                MainMIDlet.showInput("", 1, Player.localPlayer.getInt2("slver"), widget.findByName("qgpr"), "\u0110\u01a1n gi\u00e1 c\u1ea7n mua");
            } else if ("buynum".equals(o)) {
                this.buyMode = true;
                MainMIDlet.showInput("", 1, Integer.MAX_VALUE, widget.findByName("qgnum"), null);
            } else if ("salejyb".equals(o)) {
                // Price and count are parsed from the "cs" fields. A (14,8) request with byte 1
                // goes out only when both are positive. "qgjyb" does the same with the "qg" fields
                // and byte 0.
                final int itemType2 = Integer.parseInt(((TextFieldWidget) widget.findByName("cspr")).getLabel());
                final int itemType3 = Integer.parseInt(((TextFieldWidget) widget.findByName("csnum")).getLabel());
                if (itemType2 > 0 && itemType3 > 0) {
                    ActionHandler.packets.newMessage((byte) 14, (byte) 8).writeByte(1)
                            .writeInt(itemType2).writeInt(itemType3).enqueue();
                }
            } else if ("qgjyb".equals(o)) {
                final int itemType2 = Integer.parseInt(((TextFieldWidget) widget.findByName("qgpr")).getLabel());
                final int itemType3 = Integer.parseInt(((TextFieldWidget) widget.findByName("qgnum")).getLabel());
                if (itemType2 > 0 && itemType3 > 0) {
                    ActionHandler.packets.newMessage((byte) 14, (byte) 8).writeByte(0)
                            .writeInt(itemType2).writeInt(itemType3).enqueue();
                }
            } else if ("buyjy".equals(o)) {
                // The amount comes from "bjy" and goes into (14,7) with the row id. The amount and
                // current tag are also attached as attributes, and ActionHandler.instance is set
                // as the packet's handler before enqueue.
                final int int4 = Integer.parseInt(((TextFieldWidget) widget.findByName("bjy")).getLabel());
                if (lastEntity != null && int4 > 0) {
                    final Packet enqueue = ActionHandler.packets.newMessage((byte) 14, (byte) 7)
                            .writeInt(lastEntity.getId()).writeInt(int4)
                            .setAttribute("inpt", new StringBuffer().append(int4).toString())
                            .setAttribute("tag", Player.localPlayer.getString2("tag"));
                    enqueue.handler = ActionHandler.instance;
                    enqueue.enqueue();
                }
            } else if ("buyyl".equals(o)) {
                // Same request as "buyjy", taking its amount from the "byl" field.
                final int int5 = Integer.parseInt(((TextFieldWidget) widget.findByName("byl")).getLabel());
                if (lastEntity != null && int5 > 0) {
                    final Packet enqueue2 = ActionHandler.packets.newMessage((byte) 14, (byte) 7)
                            .writeInt(lastEntity.getId()).writeInt(int5)
                            .setAttribute("inpt", new StringBuffer().append(int5).toString())
                            .setAttribute("tag", Player.localPlayer.getString2("tag"));
                    enqueue2.handler = ActionHandler.instance;
                    enqueue2.enqueue();
                }
            } else {
                b = false;
            }
            return b;
        }
    }

    //----------------------------------------------------------------------
    @Override
    protected final boolean handlePsgmAction(final Object o, final Object[] array) {
        // Needs "psgm" open. "des" opens the detail popup, "psbuynum" and "selectmax" bound the
        // quantity by "tprice", "onac" reprices and "gbuy" sends (14,14).
        boolean b = true;
        final Widget widget = MainMIDlet.getWidget("psgm");
        if (widget == null) {
            return false;
        }
        if ("des".equals(o)) {
            playerData = (GameItem) array[0];
            final PopupBox widgetFrom = MainMIDlet.getWidgetFrom(widget, "gmxq");
            ((TextFieldWidget) widgetFrom.findByName("bnum")).setLabel("1");
            ((ActionWidget) widgetFrom.findByName("pice")).setLabel(playerData.getString2("pnum"));
            MainMIDlet.showPopup(widgetFrom);
        }//end des
        else if ("psbuynum".equals(o)) {
            if (playerData != null) {
                // The bound is tprice divided by the unit "pnum", capped at 100; for example,
                // 750/20 gives 37, and 5000/20 gives 250, capped to 100. A pnum of 0 or less gives
                // 1 and avoids dividing by zero.
                final int int1 = Integer.parseInt(((EditBox) widget.findByName("tprice")).getLabel());
                final int int2 = playerData.getInt2("pnum");
                int intExpLevel;
                if (int2 > 0) {
                    intExpLevel = int1 / int2;
                    if (intExpLevel > 100) {
                        intExpLevel = 100;
                    }
                }
                else {
                    intExpLevel = 1;
                }
                // The input is bound to "bnum" of whichever popup is current, expected to be
                // "gmxq".
                MainMIDlet.showInput("", 1, intExpLevel, UiLoader.getCurrentPopup().findByName("bnum"), null);
            }
        }//end case psbuynum

        else if (MainMIDlet.handleInputKey(o, array)) {
            return true;
        }
        else if ("onac".equals(o)) {
            if (playerData != null) {
                // Recomputes the popup price as quantity times unit price; for example, 4 times 25
                // gives 100.
                final int int3 = Integer.parseInt(((TextFieldWidget)MainMIDlet.getWidget("gmxq").findByName("bnum")).getLabel());
                final int int4 = playerData.getInt2("pnum");
                ((EditBox)MainMIDlet.getWidget("gmxq").findByName("pice")).setLabel(new StringBuffer().append(int3 * int4).toString());
            }
            return true;
        }//end case onac
        else if ("selectmax".equals(o)) {
            if (playerData != null) {
                // Uses the same capped bound as "psbuynum", then writes it as the quantity and the
                // matching total into "gmxq".
                final int int5 = Integer.parseInt(((EditBox)widget.findByName("tprice")).getLabel());
                final int int6 = playerData.getInt2("pnum");
                int min;
                if (int6 > 0) {
                    min = int5 / int6;
                    if (min > 100) {
                        min = 100;
                    }
                }
                else {
                    min = 1;
                }
                final Widget widget2 = MainMIDlet.getWidget("gmxq");
                ((TextFieldWidget)widget2.findByName("bnum")).setLabel(new StringBuffer().append(min).toString());
                ((EditBox)widget2.findByName("pice")).setLabel(new StringBuffer().append(min * int6).toString());
            }
            return true;
        }//end case selectmax
        else if ("gbuy".equals(o)) {
            if (playerData != null) {
                // Body: chat panel id, argValue, item type string, item id, quantity short.
                // Nothing is sent for a quantity of 0 or less.
                final int int7 = Integer.parseInt(((TextFieldWidget)MainMIDlet.getWidget("gmxq").findByName("bnum")).getLabel());
                if (int7 > 0) {
                    ShopCommandHandler.packets.newMessage((byte)14, (byte)14).writeInt(ActivityScreen.chatPanel.getId()).writeInt(argValue).writeString(playerData.getType()).writeInt(playerData.getId()).writeShort(int7).enqueue();
                }
            }
        }//end case gbuy
        else {
            b = super.handlePsgmAction(o, array);
        }
        return b;
    }//end GameMall

    //----------------------------------------------------------------------
    @Override
    protected final boolean handlePsmcAction(final Object o, final Object[] array) {
        // Needs "psmc" open. "selectmc" picks a slot and opens the "mcqx" popup, "mcnumb" sets the
        // count, "sale" sells it and "saleallitem" sells everything.
        boolean b = true;
        final Widget widget = MainMIDlet.getWidget("psmc");
        if (widget == null) {
            return false;
        }
        // Resets the selection, argValue and pageIndex2, and removes the 5261312 task that route
        // 3597 scheduled for "psmc".
        if ("nbak".equals(o)) {
            selectedItem = null;
            argValue = 0;
            pageIndex2 = 0;
            TaskWorker.incWorker.removeTask(this, 5261312);
            return b;
        }
        else if ("selectmc".equals(o)) {
            // The slot itself is kept, not a copy. An empty slot returns before any popup opens.
            selectedItem = (ItemSlot) array[0];
            if (selectedItem.isEmpty()) {
                return true;
            } else {
                final PopupBox form = MainMIDlet.getWidgetFrom(widget, "mcqx");
                final LayoutPanel list = (LayoutPanel) widget.findByName("list");
                final int itemId = selectedItem.getItemId();
                DataRecord baseItem;
                // Walks the rows through nextSibling, starting at the first selectable one, until
                // a row's owner id equals the slot's item id. It ends with null when no row
                // matches.
                Widget nextSibling = list.firstSelectable();
                while (true) {
                    if (nextSibling == null) {
                        baseItem = null;
                        break;
                    }
                    baseItem = (DataRecord) nextSibling.getOwner();
                    if (baseItem != null && itemId == baseItem.getId()) {
                        break;
                    }
                    nextSibling = nextSibling.nextSibling;
                }
                // A matching row sets quantity 1 and its "pnum" as the price. The popup opens even
                // when no row matched, keeping its previous labels.
                if (baseItem != null) {
                    ((TextFieldWidget) form.findByName("bnum")).setLabel("1");
                    ((EditBox) form.findByName("pice"))
                            .setLabel(baseItem.getString2("pnum"));
                }
                MainMIDlet.showPopup(form);
            }
        } else if ("mcnumb".equals(o)) {
            // Uses selectedItem's "num", so "selectmc" must have picked a slot first.
            MainMIDlet.showInput("", 1, selectedItem.getInt2("num"),
                    UiLoader.getCurrentPopup().findByName("bnum"), null);
        } else if (MainMIDlet.handleInputKey(o, array)) {
            return true;
        } else if ("onac".equals(o)) {
            return true;
        } else if ("sale".equals(o)) {
            // The quantity is read from the current popup's "bnum". Integer.parseInt throws on a
            // null or non-numeric label.
            final int int1 = Integer.parseInt(((TextFieldWidget) UiLoader.getCurrentPopup().findByName("bnum")).getLabel());
            if (int1 > 0 && selectedItem != null
                    && !selectedItem.isEmpty()) {
                // Body: chat panel id, argValue, pageIndex2 byte (2 after route 3597 fills
                // "psmc"), slot index short, "cate" string, item id int, quantity short.
                ShopCommandHandler.packets.newMessage((byte) 14, (byte) 15)
                        .writeInt(ActivityScreen.chatPanel.getId()).writeInt(argValue)
                        .writeByte(pageIndex2)
                        .writeShort(selectedItem.getInt2("index"))
                        .writeString(selectedItem.getString2("cate"))
                        .writeInt(selectedItem.getItemId()).writeShort(int1).enqueue();
            }
            return true;
        } else if ("saleallitem".equals(o)) {
            // Sends (14,17) with only the chat panel id and argValue. No selection is needed.
            ShopCommandHandler.packets.newMessage((byte) 14, (byte) 17)
                    .writeInt(ActivityScreen.chatPanel.getId()).writeInt(argValue).enqueue();
            return true;
        } else {
            b = super.handlePsmcAction(o, array);
        }//end else
        return b;
    }//end Quay don
} ///end Shop
