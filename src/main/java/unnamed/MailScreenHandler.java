/*
 * Drives the mail screens: the inbox list ("mlst"), the mail reader ("mred"), the compose editor
 * with attachments ("msed") and the GM mail form ("magm"). UI commands come in through accepts,
 * which tries the editor, list and reader handlers in that order and then the GM form. Commands
 * that need the server build group-11 messages on msgSender. Packets read by route in onOutgoing
 * fill the list, open the reader or clear state. currentMail carries the chosen list row between
 * list commands and replies, while items, itemPages, slotIndex, pageIndex and pendingItem hold the
 * attachments. Those arrays start null, so reset() has to run before the editor's attachment
 * commands use them.
 */
package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

public class MailScreenHandler
   implements ProductLabels, MessageListener2, SceneNames, ArgsPredicate {

    /**
     * Created on the first getInstance call; being public, it can also be replaced directly.
     */
    public static MailScreenHandler instance;

    /**
     * Read once when the class initializes, so a later change to MainMIDlet.gameMenu does not
     * reach this field; every request in this class is a newMessage with group 11 and a subtype
     * byte.
     */
    public static MessageChannel msgSender = MainMIDlet.gameMenu;


    /**
     * Item chosen in the editor's "menu" popup. "itmes", "itpu" and "onac" read it next; "onac"
     * and "pepu" store it in items and then set it to null.
     */
    protected ItemSlot pendingItem;


    /**
     * List row last chosen through "seml" or "menu"; read, delete, bounce and reply act on it, and
     * routes 2818, 2820/2822 and 2821 clear it.
     */
    protected ValueNode currentMail;


    /**
     * Parallel to items: for each attachment slot, the pageIndex its item was taken from, used by
     * "escb" to merge the item back and by "semail" as the page byte.
     */
    protected int[] itemPages;


    /**
     * Attachment slot being edited; "sel" sets it from its argument, and on large screens "onac"
     * and "pepu" move it to the first free slot.
     */
    protected int slotIndex;


    /**
     * Equipment page shown in the editor, stepped or set by "chag".
     */
    protected int pageIndex;


    /**
     * Four attachment slots after reset(); a null entry marks a free slot and is skipped when the
     * mail is sent.
     */
    protected ItemSlot[] items;


    /**
     * "cid" of the pet picked by "stobj"; the key "pems" and "pepu" use to look the pet up in the
     * player's pet snapshot.
     */
    protected int pendingPetId;


    /**
     * Attachment clicked in the reader through "sel"; "mess" shows its details.
     */
    protected ItemSlot selected;

    /**
    * Load a mail status icon from the UI resource cache.
    *
    * Icons: {@code ui_m_uread.cpng} (unread) and
    * {@code ui_m_read.cpng} (read).
    *
    */
    private static AbstractResource loadIcon(byte isRead)
    {
        // Only the value 0 gives the unread icon; every other byte, 2 or -1 included, gives the
        // read icon.
        String path = (isRead == 0) ? "ui_m_uread" : "ui_m_read";

        path += ".cpng";
        return ResourceCache.instance.getResource(path);
    }

    /**
     * Leaves items, itemPages and pendingItem null; reset() creates them.
     */
    public MailScreenHandler() {
        pageIndex = 0;
    }


    /**
     * Lazy creation on the first call, then the same object is returned each time.
     */
    public static MailScreenHandler getInstance() {
        if(instance == null) {
            instance = new MailScreenHandler();
        }

        return instance;
    }





    @Override
    public boolean onOutgoing(Packet packet) {
        boolean flag = true;

        // Returns true for each listed route and for any unlisted route whose group is 11; only
        // unlisted routes of other groups give false.
        switch(packet.getRoute()) {
        default:
            if(packet.group == 11)
                break;
            flag = false;
            break;

        // Goes back one screen, then refreshes the current page on larger layouts or just switches
        // the current row to the read icon on the small layout.
        case 2823:
            UiLoader.handleAction(new NamedArgs("!back"));
            MainMIDlet.getInstance();
            if(!MainMIDlet.isSmallScreen()) {
                ActionHandler.instance.sendSelect(MainFrameController.instance.pageOffset());
            } else {
                // Needs currentMail to still point at the row that was opened.
                currentMail.setValue("icon", loadIcon((byte)1));
            }
            break;

        case 2819:
            // Parses the body into a Mail and opens the reader with it; handleComposeCommand later
            // casts the reader's owner back to Mail.
            DataRecord mail = new Mail();
            mail.load(packet.body.input, "mail");
            currentMail.setValue("icon", loadIcon((byte)1));
            MainMIDlet.openFrame("mred", mail);
            break;

        // The chosen mail is gone: larger layouts refetch the page, and the small layout removes
        // the row from "mals" itself.
        case 2820: // '\u0804'
        case 2822: // '\u0806'
            MainMIDlet.getInstance();
            if(!MainMIDlet.isSmallScreen()) {
                ActionHandler.instance.sendSelect(MainFrameController.instance.pageOffset());
            } else  {
                Widget widget1 = MainMIDlet.getWidget("mlst");
                if(widget1 != null) {
                    LayoutPanel layoutpanel2 = (LayoutPanel)widget1.findByName("mals");
                    layoutpanel2.removeItem(currentMail);
                }

            }
            currentMail = null;
            break;

        // Refetches the page in every mode; the small layout first ends the paging of the mail
        // list.
        case 2821: // '\u0805'
            MainMIDlet.getInstance();
            if(MainMIDlet.isSmallScreen()) {
                Widget widget = MainMIDlet.getWidget("mlst");
                if(widget != null) {
                    LayoutPanel layoutpanel1 = (LayoutPanel)widget.findByName("mals");
                    MainFrameController.instance.finishPaging(layoutpanel1);
                }
            }
            currentMail = null;
            ActionHandler.instance.sendSelect(MainFrameController.instance.pageOffset());
            break;

        // Mail list page. Two shorts go to updatePageLabel in read order, then a count and, per
        // entry, an int id, a status byte, a name and a time. A count of 3 appends three rows
        // before the "more" item is refreshed.
        case 2818: // '\u0802'
            Widget widget2 = MainMIDlet.getWidget("mlst");
            if(widget2 != null) {
                currentMail = null;
                LayoutPanel layoutpanel = (LayoutPanel)widget2.findByName("mals");
                MainFrameController.instance.updatePageLabel(layoutpanel,packet.readShort(),packet.readShort(),widget2.findByName("page"));
                short count = packet.readShort();
                for(int i = 0; i < count; i++) {
                    Object mailInfo = new ValueNode();
                    ((ValueNode) (mailInfo)).setValue("mid", (new StringBuffer()).append(packet.readInt()).toString());
                    ((ValueNode) (mailInfo)).setValue("icon",loadIcon(packet.readByte()));
                    ((ValueNode) (mailInfo)).setValue("name", packet.readString());
                    ((ValueNode) (mailInfo)).setValue("time", packet.readString());
                    layoutpanel.addItem(((ValueNode) (mailInfo)));
                }
                MainFrameController.instance.refreshMoreItem(layoutpanel);
            }
            break;

        case 2815: // '\u07FF'
            // Only the value 1 turns the debug flag on; any other byte turns it off.
            RiskScene.showDebug = packet.readByte() == 1;
            break;

        case 2817:
            // Drops the attachment state and the cached equipment and pets. reset() has to run
            // again before attachments are used.
            items = null;
            itemPages = null;
            pendingItem = null;
            Player.localPlayer.clearEquipCache();
            Player.localPlayer.clearPetSnapshot();
            // Non-large layouts go back one screen, while the large layout resets the activity
            // screen and detaches the GM and editor widgets if they are open.
            if(!MainMIDlet.isLargeScreen()) {
                UiLoader.handleAction(new NamedArgs("!back"));
            } else {
                ActivityScreen.instance.reset();
                Widget objWidget;
                objWidget = MainMIDlet.getWidget("magm");
                if(objWidget != null) {
                    objWidget.detach();
                }
                objWidget = MainMIDlet.getWidget("msed");
                if(objWidget != null) {
                    objWidget.detach();
                }
            }
            break;
        }
        return flag;
    }



    @Override
    public final boolean accepts(Object obj, Object aobj[])
    {
        boolean flag = true;
        // The order decides where shared command names go. For example, "semail" with both "msed"
        // and "magm" open is taken by the editor, and "onac" with "msed" and "mlst" open never
        // reaches the page jump.
        if(handleEditCommand(obj, aobj)) {
            // accepted
        } else if(handleListCommand(obj, aobj)) {
            // accepted
        } else if(handleComposeCommand(obj, aobj)) {
            // accepted
        } else  {
            Widget widget2 = MainMIDlet.getWidget("magm");
            if(widget2 != null) {
                // An empty message only shows an info box. Otherwise the request has the same
                // layout as the editor's send, with receiver "GM", zero silver and zero
                // attachments.
                if("semail".equals(obj)) {
                    String s = ((ActionWidget)widget2.findByName("smes")).getLabel();
                    if("".equals(s)) {
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("mail_send_mes0"));
                    } else {
                        msgSender.newMessage((byte)11, (byte)1).writeString("GM").writeString(s).writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeShort(0).enqueue();
                    }
                } else if("cgam".equals(obj)) {
                    ActivityScreen.instance.reset();
                } else {
                    flag = false;
                }
            } else {
                flag = false;
            }
        }

        return flag;
    }


    @Override
    public final boolean onIncoming(Packet packet) {
        // Always false.
        return false;
    }

    protected boolean handleComposeCommand(Object obj, Object aobj[]) {
        boolean flag = false;
        // Acts only while the reader is open; its owner is the Mail opened by route 2819.
        Widget widget = MainMIDlet.getWidget("mred");
        if(widget == null) {
            flag = false;
        } else {
            ValueNode valuenode = widget.getOwner();
            if("mess".equals(obj)) {
                // Uses selected, which only "sel" on non-small screens sets. For "pet" the stored
                // CharacterStats are copied into a fresh GhostCharacter before the pet panel shows
                // them.
                if("pet".equals(selected.getString2("cate"))) { 
                    CharacterStats stats = (CharacterStats)selected.getItem();
                    GhostCharacter ghost = new GhostCharacter();
                    ghost.setEmpty(false);
                    stats.copyTo(ghost);
                    ghost.initCharacter();
                    PetController.instance.refreshPetPanel(ghost, true);
                } else {
                    EquipmentController.showDetailBox(selected.getHeader());
                }
                flag = true;
            } else if("mgpa".equals(obj)) {
                // Sends subtype 7 with the opened mail's id.
                msgSender.newMessage((byte)11, (byte)7).writeInt(((Mail) (valuenode)).getId()).enqueue();
                flag = true;
            } else if("glost".equals(obj)) {
                valuenode.setValue("gname", "");
                flag = true;
            } else if("gnam".equals(obj)) {
                // Large layouts show "name,count", so a slot named Bow with num 5 gives "Bow,5".
                // The small layout builds a count row followed by the pet description or item
                // header. An empty slot clears the text, and a non-ItemSlot argument changes
                // nothing but is still reported handled.
                if(aobj[0] != null && (aobj[0] instanceof ItemSlot)) {
                    ItemSlot itemslot = (ItemSlot)aobj[0];
                    if(itemslot.isEmpty()) {
                        valuenode.setValue("gname", "");
                    } else {
                        MainMIDlet.getInstance();
                        if(!MainMIDlet.isSmallScreen())
                            valuenode.setValue("gname", (new StringBuffer()).append(itemslot.getName2()).append(",").append(itemslot.getShort("num")).toString());
                        else {
                            String category = itemslot.getString2("cate");
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(GameItem.infoRow("S\u1ed1 l\u01B0\u1EE3ng", (new StringBuffer()).append(itemslot.getShort("num")).toString())).append("<br/>");
                            if("pet".equals(category)) {
                                CharacterStats characterstats = (CharacterStats)itemslot.getItem();
                                GhostCharacter ghost = new GhostCharacter();
                                ghost.setEmpty(false);
                                characterstats.copyTo(ghost);
                                ghost.initCharacter();
                                buffer.append(ItemSlot.describeCreature(ghost));
                                PetController.instance.refreshPetPanel(ghost, true);
                            } else {
                                buffer.append(itemslot.getHeader());
                            }
                            valuenode.setValue("gname", buffer.toString());
                        }
                    }
                }
                flag = true;
            } else if("sel".equals(obj)) {
                MainMIDlet.getInstance();
                // The small layout has no attachment popup, so the command just counts as handled.
                if(MainMIDlet.isSmallScreen())
                    return true;
                Object menu = (Menu2)widget;
                PopupBox popupbox = ((Menu2) (menu)).getPopupByName("rmnu");
                Mail mail = (Mail)valuenode;
                // The popup opens when the mail has attachment slots or a positive
                // "fslver"/"sslver"; "fmes" shows only when an ItemSlot was clicked. Otherwise
                // nothing opens but true is still returned.
                if(mail.getSlotList().size() > 0) {
                    if(aobj[0] != null && (aobj[0] instanceof ItemSlot)) {
                        selected = (ItemSlot)aobj[0];
                        popupbox.findByName("fmes").setVisible(true);
                        popupbox.findByName("mget").setVisible(true);
                    } else {
                        popupbox.findByName("fmes").setVisible(false);
                        popupbox.findByName("mget").setVisible(true);
                    }
                    MainMIDlet.showPopup(popupbox);
                } else if(mail.getInt2("fslver") > 0 || mail.getInt2("sslver") > 0) {
                    popupbox.findByName("fmes").setVisible(false);
                    popupbox.findByName("mget").setVisible(true);
                    MainMIDlet.showPopup(popupbox);
                }
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Creates the four attachment slots, their page records and an empty pending item, and points
     * at slot 0 of page 0.
     */
    public final void reset() {
        this.pageIndex = 0;
        this.items = new ItemSlot[4];
        this.itemPages = new int[4];
        this.pendingItem = new ItemSlot();
        this.slotIndex = 0;
    }

    protected boolean handleListCommand(Object command, Object args[])
    {
        boolean handled = false;
        // Acts only while the inbox list is open.
        Widget panel = MainMIDlet.getWidget("mlst");
        if(panel != null) {

            // "read", "delo" and "bnce" send subtypes 3, 4 and 6 with the current row's id; with
            // no row chosen they send nothing but still report handled.
            if("read".equals(command)) { // read
                if(currentMail == null) {
                    handled = true;
                } else {
                    msgSender.newMessage((byte)11, (byte)3)
                       .writeInt(Integer.parseInt(currentMail.getString("mid")))
                       .enqueue();
                    handled = true;
                }
            } else if("delo".equals(command)) { // scrap
                if(currentMail == null) {
                    handled = true;
                } else {
                    msgSender.newMessage((byte)11, (byte)4)
                       .writeInt(Integer.parseInt(currentMail.getString("mid")))
                       .enqueue();
                    handled = true;
                }
            } else if("del".equals(command)) { // scrapall
                // Subtype 5 carries no id.
                msgSender.newMessage((byte)11, (byte)5).enqueue();
                handled = true;
            } else if("bnce".equals(command)) { // bounce
                if(currentMail == null) {
                    handled = true;
                } else {
                    msgSender.newMessage((byte)11, (byte)6)
                       .writeInt(Integer.parseInt(currentMail.getString("mid")))
                       .enqueue();
                    handled = true;
                }
            } else if("nextp".equals(command)) { // nextpage
                // The controller works out the new page and sendSelect requests it.
                ActionHandler.instance.sendSelect(MainFrameController.instance.nextPage());
                handled = true;
            } else if("privp".equals(command)) { // prepage
                ActionHandler.instance.sendSelect(MainFrameController.instance.previousPage());
                handled = true;
            } else if("jumpp".equals(command)) { // leappage
                // Opens a number input for the page; its confirm comes back as "onac".
                MainMIDlet.showInput("", 3, MainFrameController.instance.getPageCount(), null, "Nh\u1EADp s\u1ED1 trang");
                handled = true;
            } else if(MainMIDlet.handleInputKey(command, args)) {
                handled = true;
            } else if("onac".equals(command)) {
                // An out-of-range page is ignored, but the command still counts as handled.
                int pageTarget = MainMIDlet.getInputValue();
                if(MainFrameController.instance.isPageValid(pageTarget)) {
                    MainFrameController.instance.currentPage = pageTarget;
                    ActionHandler.instance.sendSelect(MainFrameController.instance.pageOffset());
                }
                handled = true;
            } else if("repl".equals(command)) { // reply
                if(currentMail == null) {
                    handled = true;
                } else {
                    ActionHandler.instance.showMessageEditor(currentMail.getString("name"));
                    handled = true;
                }
            } else if("seml".equals(command)) {
                    if(args[0] == null) {
                        handled = true;
                    } else {
                        // Remembers the row; when the controller reports it as its current screen
                        // entry, the next page is requested.
                        currentMail = (ValueNode)args[0];
                        if(MainFrameController.instance.isCurrentScreen(currentMail))
                            ActionHandler.instance.sendSelect(MainFrameController.instance.nextPage());
                        handled = true;
                    }

            } else if("menu".equals(command)) {
                if(args[0] == null) {
                    handled = true;
                } else {
                    currentMail = (ValueNode)args[0]; // mail selected 
                    // The page entries of the popup show only when that move is possible.
                    PopupBox popupbox2 = ((Menu2)panel).getPopupByName("mmnu");
                    popupbox2.findByName("priv").setVisible(MainFrameController.instance.hasPreviousPage());
                    popupbox2.findByName("next").setVisible(MainFrameController.instance.hasNextPage());
                    popupbox2.findByName("jump").setVisible(MainFrameController.instance.isMultiPage());
                    MainMIDlet.showPopup(popupbox2);
                    handled = true;
                }
            }
        }
        return handled;
    }

    protected boolean handleEditCommand(Object command, Object args[])
    {
        // Acts only while the editor is open; its owner holds slots "itm0" to "itm3" plus the
        // "gname" and "desc" text.
        Widget widget = MainMIDlet.getWidget("msed");
        if(widget != null) {
            ValueNode owner = widget.getOwner();
            if("puti".equals(command)) {
                PetController.instance.openPropPack(12);
                return true;
            } else if("gdes".equals(command)) {
                // Shows "namexnum", so Bow with num 5 gives "Bowx5"; a null or empty slot gives an
                // empty text.
                ItemSlot itemslot = (ItemSlot)args[0];
                String s = "";
                if(itemslot != null && !itemslot.isEmpty()){
                    s = (new StringBuffer()).append(itemslot.getName2()).append("x").append(itemslot.getShort("num")).toString();
                }
                ((TextWidget)UiLoader.getCurrentPopup().findByName("gname")).setText(s);
                return true;
            } else if("chag".equals(command)) {
                // With an argument the page is set directly. Without one it steps: 0→1, then 2
                // becomes 3 in fly mode or 0 otherwise, and 3→4 wraps to 0. So fly mode cycles
                // 0,1,3 and other modes 0,1.
                if(args.length > 0){
                    int index = Integer.parseInt((String)args[0]);
                    pageIndex = (short)index;
                    EquipmentController.instance.fillPaletteFromSlot(index, 12);
                } else {
                    pageIndex++;
                    if(pageIndex == 2)
                        pageIndex = Player.localPlayer.isFlyMode() ? 3 : 0;
                    if(pageIndex > 3)
                        pageIndex = 0;
                    ((FocusableItem)widget.findByName((new StringBuffer()).append("pag").append(pageIndex).toString())).fireAction();
                }
                return true;
            } else if("menu".equals(command)) {
                // Empty slots open nothing. The item is kept through copyTo(null), and the small
                // layout also shows its header in the popup.
                ItemSlot itemslot1 = (ItemSlot)args[0];
                if(itemslot1.isEmpty())
                    return true;
                PopupBox popupbox1 = ((Menu2)widget).getPopupByName("puit");
                pendingItem = (ItemSlot)itemslot1.copyTo((DataRecord)null);
                MainMIDlet.getInstance();
                if(MainMIDlet.isSmallScreen())
                    ((TextReflow)popupbox1.findByName("desc")).setText(pendingItem.getHeader());
                MainMIDlet.showPopup(popupbox1);
                return true;
            } else if("itmes".equals(command)) {
                EquipmentController.showDetailBox(pendingItem.getHeader());
                return true;
            } else if("zsyl".equals(command)) {
                // Each silver input is bound to its label widget, and "semail" parses that label.
                MainMIDlet.showInput("", 1, 0x5f5e100, widget.findByName("fslver"), null);
                return true;
            } else if("sfyl".equals(command)) {
                MainMIDlet.showInput("", 1, 0x5f5e100, widget.findByName("sslver"), null);
                return true;
            } else if("itpu".equals(command)) {
                // Passes the pending item's num for both numeric arguments of the input.
                MainMIDlet.showInput("", pendingItem.getShort("num"), pendingItem.getShort("num"), null, null);
                return true;
            } else if(MainMIDlet.handleInputKey(command, args)) {
                return true;
            } else if("onac".equals(command)) { 
                //when push the action button in text editing mode
                int numSet = MainMIDlet.getInputValue();
                // When the input popup reports a target widget, as the silver inputs do, handling
                // stops here; otherwise the entered number becomes the attachment count.
                ActionWidget actionwidget = MainMIDlet.getInputWidget();
                MainMIDlet.closePopup();
                if(actionwidget != null)
                    return true;
                // Large screens pick the first free slot; other layouts keep the slot chosen by
                // "sel", and if all four are taken slotIndex keeps its old value.
                if(MainMIDlet.isLargeScreen())
                    for(int i = 0; i < items.length; i++)
                        if(items[i] == null || items[i].isEmpty()) {
                            slotIndex = i;
                            break;
                        }

                // Order: set the count, record the page, store the item, remove the amount from
                // that page's equipment cache, then mirror it into the owner's "itmN" slot and
                // refresh the text.
                pendingItem.setInt2("num", numSet);
                itemPages[slotIndex] = pageIndex;
                items[slotIndex] = pendingItem;
                ItemPack equipcache = Player.localPlayer.getEquipCache(pageIndex);
                equipcache.consume(pendingItem.getShort("index"), pendingItem.getString2("cate"), pendingItem.getItemId(), numSet, "Cho v\u00e0o h\u00f2m th\u01B0");
                ItemSlot itemslot2 = (ItemSlot)owner.getValue((new StringBuffer()).append("itm").append(slotIndex).toString());
                pendingItem.copyTo(itemslot2);
                itemslot2.notifyChange();
                owner.setValue("gname", (new StringBuffer()).append(itemslot2.getName2()).append(",").append(itemslot2.getShort("num")).toString());
                MainMIDlet.getInstance();
                if(MainMIDlet.isSmallScreen()) {
                    StringBuffer stringbuffer2 = new StringBuffer();
                    stringbuffer2.append(GameItem.infoRow("S\u1ed1 l\u01B0\u1EE3ng", (new StringBuffer()).append(itemslot2.getShort("num")).toString())).append("<br/>").append(itemslot2.getHeader());
                    ((TextReflow)widget.findByName("desc")).setText(stringbuffer2.toString());
                }
                // A later "onac" needs a new "menu" pick to refill pendingItem.
                pendingItem = null;
                return true;
            } else if("putp".equals(command)) {
                ChatPanel.showFriends();
                return true;
            } else if("stobj".equals(command)) {
                // Remembers the pet and opens its popup, whose entries send "pems" or "pepu".
                pendingPetId = ((ValueNode)args[0]).getInt("cid");
                MainMIDlet.showPopup(((Menu2)widget).getPopupByName("pupe"));
                return true;
            } else if("pems".equals(command)) {
                PetController.instance.refreshPetPanel((GhostCharacter)Player.localPlayer.getPetSnapshot().get(new Integer(pendingPetId)), true);
                return true;
            } else if("pepu".equals(command)) {
                MainMIDlet.closePopup();
                // Works on a copy of the snapshot pet. If a pet with that id is already attached,
                // false is returned, so accepts passes the command on to the list and reader
                // handlers.
                GhostCharacter ghostcharacter = (GhostCharacter)((GhostCharacter)Player.localPlayer.getPetSnapshot().get(new Integer(pendingPetId))).copyTo((Entity)null);
                boolean fablesMode = false;
                for(int k1 = 0; k1 < items.length; k1++) {
                    if(items[k1] != null && !items[k1].isEmpty() && items[k1].getString2("cate").equals("pet") && items[k1].getItemId() == ghostcharacter.getId()) {
                        fablesMode = true;
                        break;
                    }
                }
                if(fablesMode) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("mail_send_mes1"));
                    return false;
                }
                if(MainMIDlet.isLargeScreen())
                    for(int l1 = 0; l1 < items.length; l1++)
                        if(items[l1] == null || items[l1].isEmpty()) {
                            slotIndex = l1;
                            break;
                        }

                // Earlier attachments leave pendingItem null, so a fresh slot is made here.
                if(pendingItem == null)
                    pendingItem = new ItemSlot();
                // Taking the pet out of the snapshot keeps it from being picked again; "escb" puts
                // it back.
                Player.localPlayer.getPetSnapshot().remove(new Integer(pendingPetId));
                pendingItem.setString("cate", "pet");
                pendingItem.setChild("item", ghostcharacter);
                pendingItem.setInt2("num", 1);
                pendingItem.setEmpty(false);
                itemPages[slotIndex] = pageIndex;
                items[slotIndex] = pendingItem;
                ItemSlot itemslot3 = (ItemSlot)owner.getValue((new StringBuffer()).append("itm").append(slotIndex).toString());
                pendingItem.copyTo(itemslot3);
                itemslot3.notifyChange();
                owner.setValue("gname", (new StringBuffer()).append(itemslot3.getName2()).append(",").append(itemslot3.getShort("num")).toString());
                MainMIDlet.getInstance();
                // Large and small layouts get a count row plus header, and other layouts get the
                // slot's description.
                if(MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen()) {
                    StringBuffer stringbuffer3 = new StringBuffer();
                    stringbuffer3.append(GameItem.infoRow("S\u1ed1 l\u01B0\u1EE3ng", (new StringBuffer()).append(itemslot3.getShort("num")).toString())).append("<br/>").append(itemslot3.getHeader());
                    owner.setValue("desc", stringbuffer3.toString());
                } else {
                    owner.setValue("desc", itemslot3.getDescription());
                }
                pendingItem = null;
                return true;
            } else if("mame".equals(command)) {
                // Shows the attachment in slotIndex, the slot last set by "sel" or by filling.
                if("pet".equals(items[slotIndex].getString2("cate"))) {
                    GhostCharacter ghostcharacter2 = (GhostCharacter)items[slotIndex].getItem();
                    PetController.instance.refreshPetPanel(ghostcharacter2, true);
                } else {
                    EquipmentController.showDetailBox(items[slotIndex].getHeader());
                }
                return true;
            } else if("escb".equals(command)) {
                // Returns the attachment: a pet goes back into the snapshot under its id, and an
                // item is merged into the equipment cache of the page it came from. The slot and
                // its text are then cleared.
                if("pet".equals(items[slotIndex].getString2("cate"))) {
                    GhostCharacter ghostcharacter1 = (GhostCharacter)items[slotIndex].getItem();
                    Player.localPlayer.getPetSnapshot().put(new Integer(ghostcharacter1.getId()), ghostcharacter1.copyTo((Entity)null));
                } else {
                    int i = itemPages[slotIndex];
                    ItemPack equipcache1 = Player.localPlayer.getEquipCache(i);
                    equipcache1.mergeSlot(items[slotIndex]);
                }
                items[slotIndex] = null;
                ((ItemSlot)owner.getValue((new StringBuffer()).append("itm").append(slotIndex).toString())).clear();
                owner.setValue("gname", "");
                owner.setValue("desc", "");
                pendingItem = new ItemSlot();
                return true;
            } else if("cfrid".equals(command)) {
                ActivityScreen.instance.openTab(ActivityScreen.fmailTag);
                return true;
            } else if("glost".equals(command)) {
                owner.setValue("gname", "");
                owner.setValue("desc", "");
                return true;
            } else if("gnam".equals(command)) {
                ItemSlot itemslot4 = (ItemSlot)args[0];
                MainMIDlet.getInstance();
                if(MainMIDlet.isSmallScreen()) {
                    if(itemslot4.isEmpty()) {
                        owner.setValue("gname", "");
                        owner.setValue("desc", "");
                    } else {
                        owner.setValue("gname", (new StringBuffer()).append(itemslot4.getName2()).append(",").append(itemslot4.getShort("num")).toString());
                        StringBuffer stringbuffer4 = new StringBuffer();
                        stringbuffer4.append(GameItem.infoRow("S\u1ED1 l\u01B0\u1EE3ng", (new StringBuffer()).append(itemslot4.getShort("num")).toString())).append("<br/>").append(itemslot4.getHeader());
                        owner.setValue("desc", stringbuffer4.toString());
                    }
                    return true;
                }
                if(itemslot4.isEmpty()) {
                    owner.setValue("gname", "");
                    owner.setValue("desc", "");
                } else {
                    owner.setValue("gname", (new StringBuffer()).append(itemslot4.getName2()).append(",").append(itemslot4.getShort("num")).toString());
                    owner.setValue("desc", itemslot4.getHeader());
                }
                return true;
            } else if("sel".equals(command)) {
                // The argument is the slot number as text, for example "2"; empty or free slots
                // open "nime", filled ones "hame".
                slotIndex = Integer.parseInt((String)args[0]);
                DataRecord entity = items[slotIndex];
                PopupBox popupbox = null;
                if(entity == null || entity.isEmpty())
                    popupbox = ((Menu2)widget).getPopupByName("nime");
                else
                    popupbox = ((Menu2)widget).getPopupByName("hame");
                MainMIDlet.showPopup(popupbox);
                return true;
            } else if("mback".equals(command)) { //back
                // Drops the cached equipment and pets, then leaves the screen by layout as route
                // 2817 does.
                Player.localPlayer.clearEquipCache();
                Player.localPlayer.clearPetSnapshot();
                if(!MainMIDlet.isLargeScreen()) {
                    UiLoader.handleAction(new NamedArgs("!back"));
                } else {
                    widget.detach();
                }
                return true;
            } else if("semail".equals(command)) {
                String receiverName = ((ActionWidget)widget.findByName("snam")).getLabel();
                String message = ((ActionWidget)widget.findByName("smes")).getLabel();
                // Receiver and message are both required; a missing or empty one only shows an
                // info box.
                if(receiverName == null || message == null || "".equals(receiverName) || "".equals(message)) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("mail_send_mes0"));
                    return true;
                }
                String attached1 = ((ActionWidget)widget.findByName("fslver")).getLabel();
                String attached2 = ((ActionWidget)widget.findByName("sslver")).getLabel();
                // An empty silver label counts as 0; any other text goes through Integer.parseInt.
                int fsl = "".equals(attached1) ? 0 : Integer.parseInt(attached1);
                int ssl = "".equals(attached2) ? 0 : Integer.parseInt(attached2);
                // Only non-null entries count, matching the entries written below, because "escb"
                // sets a returned slot to null.
                int slots = 0;
                for(int i = 0; i < items.length; i++)
                    if(items[i] != null)
                        slots++;

                // Layout: receiver, message, fsl, 0, ssl, 0 and the slot count, then per slot a
                // page byte, index short, category string, id int and count short. An item from
                // page 1, index 7 with num 3 is written as 1, 7, category, id, 3; a pet uses -1,
                // -1, "pet", its id, 1.
                Packet packet = msgSender.newMessage((byte)11, (byte)1).writeString(receiverName).writeString(message).writeInt(fsl).writeInt(0).writeInt(ssl).writeInt(0).writeShort(slots);
                if(slots > 0) {
                    for(int k = 0; k < items.length; k++)
                        if(items[k] != null) {
                            String category = items[k].getString2("cate");
                            if("pet".equals(category)) {
                                packet.writeByte((byte)-1);
                                packet.writeShort(-1);
                                packet.writeString("pet");
                                packet.writeInt(items[k].getItemId());
                                packet.writeShort(1);
                            } else {
                                packet.writeByte((byte)itemPages[k]);
                                packet.writeShort((short)items[k].getShort("index"));
                                packet.writeString(category);
                                packet.writeInt(items[k].getItemId());
                                packet.writeShort(items[k].getShort("num"));
                            }
                        }

                }
                packet.enqueue();
                return true;
            }
        }
        return false;
    }

}
