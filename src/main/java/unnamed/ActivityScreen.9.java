package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.util.Hashtable;
import java.util.Vector;

// Controller for the stall screens: handlers for the item, pet and sale menus, the
// stall browsing tabs, and the screen's widget references with the routine that clears them.
public class ActivityScreen implements ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate {

    private static Menu2 frame;
    public static ActivityScreen instance;
    public static ChatPanel chatPanel;
    public static Vector entryList;
    public static Widget current;
    public static Widget activeMenu;
    public static MessageChannel sender = MainMIDlet.channel;
    protected static String menuKind = "ps";

    public PanelModel panelModel;
    public Widget buttonGiveBack;
    public Widget buttonDesc;
    public Widget buttonMenu;
    public Widget buttonGname;
    public Widget buttonPrice;
    public Widget bodyWidget;
    public Widget shoutWidget;
    public ContentBox contentList;
    public Widget buttonShout;
    public Widget buttonTitle;
    public Widget buttonNum;
    public Widget buttonRoot;
    public Widget dianjiAnim;
    public Widget buttonTip;
    public Widget buttonZone;
    public Widget zonePanel;
    public ItemGroup itemGroup;
    public ItemGroup petGroup;
    public ItemGroup saleGroup;
    public ItemGroup stallGroup;
    public Widget statusPanel;
    public ImageStrip imageStrip;
    public Widget bankPanel;
    public Widget bagPanel;
    protected DataRecord selectedItem;
    protected int packIndex;
    protected int saleMode;
    protected long lastTime;
    public EditBox inputBox;
    protected Player cardState;
    protected Vector records;
    public Widget extraBagPanel;
    public Widget buttonJump;
    public Widget chatScroll;
    public Widget buttonRefresh;
    public Widget pageUpButton;
    public Widget pageDownButton;
    public Widget closeButton;
    public Widget confirmButton;
    public Widget cancelButton;
    public Widget headerWidget;
    public Widget footerWidget;
    public Widget listWidget;
    public Widget iconWidget;
    public Widget nameLabel;
    public Widget priceLabel;
    protected int scrollOffset = 0;
    protected int selectedIndex = 0;
    public Hashtable infoCache = new Hashtable<>();

    /**
     * Dispatches stall-screen actions by id; returns false when the "stal" widget is absent so the
     * caller can offer the id elsewhere, otherwise true unless no branch below matches.
     */
    protected boolean handleAction(Object id, Object[] args) {
        boolean handled = true;
        Widget parent = MainMIDlet.getWidget("stal");
        if (parent == null) {
            return false;
        }
        if ("chagbt".equals(id)) {
            ScrollPane bp = (ScrollPane) parent.findByName("iner");
            ChainEffect bp_inner = (ChainEffect) bp.invalidateAncestors().getFirstChild();
            bp_inner.invalidateAncestors();
        } else if ("wpmenu".equals(id)) {
            ItemSlot cl = (ItemSlot) args[0];
            selectedItem = cl;
            if (!cl.isEmpty()) {
                PopupBox popup = ((Menu2) parent).getPopupByName("stmu");
                // Hides "xj" unless the player is in combat, and hides "fr" always, plus "xj" in
                // combat; a null entry in either array stands for nothing.
                MainFrameController.setComponentsVisible(popup, new String[]{Player.localPlayer.isInCombat() ? null : "xj"}, new String[]{"fr", Player.localPlayer.isInCombat() ? "xj" : null});
                if (!MainMIDlet.isSmallScreen()) {
                    MainMIDlet.isKeypadOnly();
                } else {
                    TextReflow relabel = (TextReflow) popup.findByName("desc");
                    relabel.setText(cl.getHeader());
                }
                MainMIDlet.showPopup(popup);
            }
        } else if ("cwmenu".equals(id)) {
            GhostCharacter cl = (GhostCharacter) args[0];
            selectedItem = cl;
            // Default header text used when the chosen pet slot is empty.
            String head = "Kh\u00f4ng";
            if (!cl.isEmpty()) {
                head = ItemSlot.describeCreature(cl);
                PopupBox popup = ((Menu2) parent).getPopupByName("stmu");
                MainFrameController.setComponentsVisible(popup, new String[]{Player.localPlayer.isInCombat() ? null : "xj"}, new String[]{"fr", Player.localPlayer.isInCombat() ? "xj" : null});
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen()) {
                    TextReflow relabel = (TextReflow) popup.findByName("desc");
                    relabel.setText(head);
                }
                MainMIDlet.showPopup(popup);
            }
            MainMIDlet.isKeypadOnly();
            if (MainMIDlet.isSmallScreen()) {
                TextReflow relabel = (TextReflow) parent.findByName("desc");
                relabel.setText(head);
            }
        } else if ("desc".equals(id)) {
            if (selectedItem != null) {
                if (selectedItem instanceof ItemSlot) {
                    EquipmentController.showDetailBox(((ItemSlot) selectedItem).getHeader());
                } else if (selectedItem instanceof GhostCharacter) {
                    MainMIDlet.isKeypadOnly();
                    if (MainMIDlet.isSmallScreen()) {
                        EquipmentController.showDetailBox(ItemSlot.describeCreature((GhostCharacter) selectedItem));
                    } else {
                        PetController.instance.refreshPetPanel((GhostCharacter) selectedItem, true);
                    }
                }
            }
        } else if ("shelf".equals(id)) {
            if (selectedItem != null) {
                if (selectedItem instanceof ItemSlot) {
                    MainMIDlet.isKeypadOnly();
                    if (MainMIDlet.isSmallScreen()) {
                        EditBox label = (EditBox) parent.findByName("wplb");
                        label.setText("");
                    } else {
                        TextWidget label = (TextWidget) parent.findByName("wplb");
                        label.setText("");
                    }
                    ItemSlot cl = (ItemSlot) selectedItem;
                    // Taking an item off the shelf copies the cached pack entry back into the
                    // slot, then clears selectedItem.
                    Player.localPlayer.getEquipCache(cl.getInt2("packid")).copyTo(cl);
                    selectedItem.clear();
                } else if (selectedItem instanceof GhostCharacter) {
                    GhostCharacter cl = (GhostCharacter) selectedItem;
                    LayoutPanel grid = (LayoutPanel) parent.findByName("ptlist");
                    grid.removeItem(cl);
                    Player.addPetSnapshot(cl);
                }
            }
        } else if ("inputitem".equals(id)) {
            if (selectedItem != null) {
                if (selectedItem instanceof ItemSlot) {
                    ItemSlot cl = (ItemSlot) selectedItem;
                    GameItem c = (GameItem) cl.getItem();
                    boolean b = false;
                    // Tradability depends on the item kind: "prop"/"fmla" need cntra == 1, "fb"
                    // needs bind == 0, and equipped items need both god and bind to be 0. Any
                    // other kind stays untradable.
                    if (c.isKind("prop") || c.isKind("fmla")) {
                        b = c.getByte("cntra") == 1;
                    } else if (c.isKind("fb")) {
                        b = c.getByte("bind") == 0;
                    } else if (c.isEquipped()) {
                        b = c.getByte("god") == 0 && c.getByte("bind") == 0;
                    }
                    if (!b) {
                        MainMIDlet.showInfoNoIcon(cl.getItem().getName() + "Kh\u00f4ng th\u1ec3 giao d\u1ecbch");
                        return true;
                    }
                    PopupBox popup = ((Menu2) parent).getPopupByName("iptnum");
                    TextFieldWidget w = (TextFieldWidget) popup.findByName("mcnum");
                    short num = cl.getShort("num");
                    // The quantity field is capped at the stack size and prefilled with it, and
                    // the price starts at 1.
                    w.setMaxLength(num);
                    String s = num + "";
                    w.setLabel(s);
                    TextFieldWidget wprice = (TextFieldWidget) popup.findByName("mcdj");
                    wprice.setLabel("1");
                    MainMIDlet.showPopup(popup);
                } else if (selectedItem instanceof GhostCharacter) {
                    GhostCharacter cl = (GhostCharacter) selectedItem;
                    // Pets for which buildNpcMenu or hasFlagTwo is true cannot be listed.
                    if (cl.buildNpcMenu() || cl.hasFlagTwo()) {
                        MainMIDlet.showInfoNoIcon("Chi\u1ebfn \u0111\u1ea5u ho\u1eb7c c\u00f3 th\u00fa kh\u00f4ng th\u1ec3 b\u00e0y b\u00e1n");
                    } else {
                        MainMIDlet.showInput("", 1, Integer.MAX_VALUE, null, "Nh\u1eadp gi\u00e1 c\u1ea3 ");
                    }
                }
            }
        } else {
            MainMIDlet.isKeypadOnly();
            if (!MainMIDlet.isSmallScreen()) {
                MainMIDlet.isTouchEnabled();
            } else {
                if ("salenum".equals(id)) {
                    saleMode = 1;
                    MainMIDlet.showInput("", 1, ((ItemSlot) selectedItem).getShort("num"), UiLoader.getCurrentPopup().findByName("mcnum"), null);
                    return true;
                } else if ("saleprice".equals(id)) {
                    saleMode = 1;
                    MainMIDlet.showInput("", 1, Integer.MAX_VALUE, UiLoader.getCurrentPopup().findByName("mcdj"), "Nh\u1eadp gi\u00e1 c\u1ea3 ");
                    return true;
                }
            }
            // Shared input-dialog keys are tried first, and "onac" is only reached when they were
            // not consumed.
            if (MainMIDlet.handleInputKey(id, args)) {
                return true;
            } else {
                if ("onac".equals(id)) {
                    int a = MainMIDlet.getInputValue();
                    // Zero and negative prices are rejected before anything is changed.
                    if (a <= 0) {
                        MainMIDlet.showInfoNoIcon("Gi\u00e1 b\u00e1n kh\u00f4ng th\u1ec3 l\u00e0 0 ho\u1eb7c s\u1ed1 \u00e2m");
                        return true;
                    }
                    // Only pet pricing, where saleMode is 0, is completed here. The item input
                    // paths set saleMode to 1 and take no further action on confirm.
                    if (saleMode == 0) {
                        // The pet is copied into a fresh record for the stall list, and the
                        // original is then removed from the picker list and from the pet
                        // snapshots. This moves it rather than duplicating it.
                        GhostCharacter cl = new GhostCharacter();
                        selectedItem.copyTo(cl);
                        cl.setInt2("price", a);
                        LayoutPanel grid = (LayoutPanel) parent.findByName("ptlist");
                        cl.setString("left", cl.getName());
                        grid.addItem(cl);
                        LayoutPanel grid2 = (LayoutPanel) ((PopupBox) MainMIDlet.getWidget("ptst")).findByName("ptlt");
                        grid2.removeItem(selectedItem);
                        Player.removePetSnapshot((GhostCharacter) selectedItem);
                    }
                } else if ("sell".equals(id)) {
                    Widget parent2;
                    if (MainMIDlet.isLargeScreen()) {
                        parent2 = MainMIDlet.getWidget("stmesl");
                    } else {
                        parent2 = UiLoader.getCurrentPopup();
                    }
                    TextFieldWidget mcnum = (TextFieldWidget) parent2.findByName("mcnum");
                    // Integer.parseInt throws NumberFormatException on an empty or non-numeric
                    // label; only the price field below treats empty as 0.
                    int num = Integer.parseInt(mcnum.getLabel());
                    if (num <= 0) {
                        MainMIDlet.showInfoNoIcon("S\u1ed1 l\u01b0\u1ee3ng v\u1eadt ph\u1ea9m kh\u00f4ng th\u1ec3 l\u00e0 0 ho\u1eb7c s\u1ed1 \u00e2m");
                        return true;
                    }
                    TextFieldWidget mcdj = (TextFieldWidget) parent2.findByName("mcdj");
                    String s = mcdj.getLabel();
                    int price;
                    // An empty or null price becomes 0 and is then rejected by the check below.
                    if (s == null || "".equals(s)) {
                        price = 0;
                    } else {
                        price = Integer.parseInt(s);
                    }
                    if (price <= 0) {
                        MainMIDlet.showInfoNoIcon("Gi\u00e1 b\u00e1n kh\u00f4ng th\u1ec3 l\u00e0 0 ho\u1eb7c s\u1ed1 \u00e2m");
                        return true;
                    }
                    // find the first empty slot on the stall
                    Widget cl1 = null;
                    LayoutPanel grid = (LayoutPanel) parent.findByName("wplist");
                    Widget tc = findVisibleWidget(grid, null);
                    while (tc != null) {
                        ItemSlot cl = (ItemSlot) tc.getOwner();
                        if (cl.isEmpty()) {
                            cl1 = tc;
                            break;
                        }
                        tc = findVisibleWidget(grid, tc);
                    }
                    if (cl1 == null) {
                        MainMIDlet.showInfoNoIcon("V\u1eadt ph\u1ea9m \u0111\u00e3 \u0111\u1ea7y, kh\u00f4ng th\u1ec3 ti\u1ebfp t\u1ee5c b\u00e0y");
                        return true;
                    }
                    ItemSlot cl = (ItemSlot) selectedItem;
                    ItemSlot vb0 = (ItemSlot) cl1.getOwner();
                    // The chosen slot gets a copy of the item, then its pack, quantity and price
                    // are overwritten with the values entered in the sale dialog.
                    cl.copyTo(vb0);
                    vb0.setInt2("packid", this.packIndex);
                    vb0.setInt2("num", num);
                    vb0.setInt2("price", price);
                    vb0.notifyChange();
                    // Records the listing in the equip cache of the current pack, so "giveback"
                    // and "shoutan" can clear it through clearEquipCache.
                    Player.localPlayer.getEquipCache(this.packIndex).addSaleEntry(cl.getShort("index"), cl.getString2("cate"), cl.getItemId(), num, "B\u00e0y b\u00e1n");
                    if (!MainMIDlet.isLargeScreen()) {
                        String s2;
                        if (cl.isEmpty()) {
                            s2 = "";
                        } else {
                            s2 = new StringBuilder().append(cl.getName2()).append("x").append(cl.getShort("num")).toString();
                        }
                        TextWidget label = (TextWidget) parent.findByName("gname");
                        label.setText(s2);
                    }
                    cl.notifyChange();
                } else if ("giveback".equals(id)) {
                    // Resets the selection and sale mode and drops the cached listings and pet
                    // snapshots before navigating back.
                    saleMode = 0;
                    selectedItem = null;
                    Player.localPlayer.clearEquipCache();
                    Player.localPlayer.clearPetSnapshot();
                    UiLoader.handleAction(new NamedArgs("!back"));
                } else if ("mdes".equals(id)) {
                    ItemSlot cl = (ItemSlot) args[0];
                    selectedItem = cl;
                    String head = "";
                    if (cl != null && !cl.isEmpty()) {
                        head = new StringBuilder().append(cl.getName2()).append("x").append(cl.getShort("num")).toString();
                    }
                    MainMIDlet.isKeypadOnly();
                    if (MainMIDlet.isSmallScreen()) {
                        EditBox label = (EditBox) parent.findByName("wplb");
                        label.setText(head);
                    } else {
                        TextWidget label = (TextWidget) parent.findByName("wplb");
                        label.setText(head);
                    }
                } else if ("fritem".equals(id)) {
                    PetController.instance.showTab(1);
                } else if ("chag".equals(id)) {
                    // With an argument the page is set directly; without one the page steps to the
                    // next allowed value.
                    if (args.length > 0) {
                        int id0 = Integer.parseInt((String) args[0]);
                        // Narrowed to short before storing, so a parsed value above 32767 wraps to
                        // a negative page index.
                        packIndex = (short) id0;
                        if (MainMIDlet.isLargeScreen()) {
                            EquipmentController.fillPaletteForPage(id0, 1, (LayoutPanel) parent.findByName("pklist"));
                        } else {
                            EquipmentController.fillPaletteFromCurrent(id0, 1);
                        }
                    } else {
                        // cycle through the pages; page 2 is skipped
                        packIndex++;
                        if (packIndex == 2) {
                            packIndex = Player.localPlayer.isFlyMode() ? 3 : 0;
                        } else if (packIndex > 3) {
                            packIndex = 0;
                        }
                        FocusableItem widget = (FocusableItem) UiLoader.getCurrentScreen().findByName("pag" + packIndex);
                        widget.isFocused();
                    }
                } else if ("menu".equals(id)) {
                    ItemSlot cl = (ItemSlot) args[0];
                    selectedItem = cl;
                    if (!cl.isEmpty()) {
                        PopupBox cl2 = ((Menu2) parent).getPopupByName("stmu");
                        cl2.setOwnerContainer(cl);
                        MainFrameController.setComponentsVisible(cl2, new String[]{"fr"}, new String[]{"xj"});
                        MainMIDlet.isKeypadOnly();
                        if (MainMIDlet.isSmallScreen()) {
                            TextReflow relabel = (TextReflow) cl2.findByName("desc");
                            relabel.setText(cl.getHeader());
                        }
                        MainMIDlet.showPopup(cl2);
                    }
                } else if ("gdes".equals(id)) {
                    ItemSlot cl = (ItemSlot) args[0];
                    selectedItem = (DataRecord) cl;
                    String head = (cl == null || cl.isEmpty()) ? "" : new StringBuilder().append(cl.getName2()).append("x").append(cl.getShort("num")).toString();
                    TextWidget label = (TextWidget) UiLoader.getCurrentPopup().findByName("gname");
                    label.setText(head);
                } else if ("frpet".equals(id)) {
                    saleMode = 0;
                    ActionHandler.showPetPicker("Danh s\u00e1ch th\u00fa nu\u00f4i", "T\u00ean th\u00fa nu\u00f4i", "C\u1ea5p th\u00fa nu\u00f4i", new ValueNode());
                } else if ("stobj".equals(id)) {
                    this.selectedItem = (GhostCharacter) args[0];
                    if (!selectedItem.isEmpty()) {
                        PopupBox cl2 = ((Menu2) parent).getPopupByName("stmu");
                        MainFrameController.setComponentsVisible(cl2, new String[]{"fr"}, new String[]{"xj"});
                        MainMIDlet.isKeypadOnly();
                        if (MainMIDlet.isSmallScreen()) {
                            TextReflow relabel = (TextReflow) cl2.findByName("desc");
                            relabel.setText(ItemSlot.describeCreature((GhostCharacter) this.selectedItem));
                        }
                        MainMIDlet.showPopup(cl2);
                    }
                } else if ("todayrd".equals(id)) {
                    MainFrameController.instance.resetState();
                    // Requests the record page at the current offset after resetState, using
                    // message 0x10/0x2B; the paging branches below reuse the same message.
                    sender.newMessage((byte) 0x10, (byte) 0x2B).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                } else if ("rdmenu".equals(id)) {
                    Menu2 cl2 = (Menu2) parent;
                    PopupBox rd = cl2.getPopupByName("rdmu");
                    // Paging buttons are shown only where a neighbouring page exists, and jump
                    // only when there are several pages.
                    rd.findByName("pgup").setVisible(MainFrameController.instance.hasPreviousPage());
                    rd.findByName("pgdw").setVisible(MainFrameController.instance.hasNextPage());
                    rd.findByName("jump").setVisible(MainFrameController.instance.isMultiPage());
                    MainMIDlet.showWidget(rd);
                } else if ("pgup".equals(id)) {
                    sender.newMessage((byte) 0x10, (byte) 0x2B).writeShort(MainFrameController.instance.previousPage()).enqueue();
                } else if ("pgdw".equals(id)) {
                    sender.newMessage((byte) 0x10, (byte) 0x2B).writeShort(MainFrameController.instance.nextPage()).enqueue();
                } else if ("jump".equals(id)) {
                    MainMIDlet.showInput("", 1, MainFrameController.instance.getPageCount(), null, "Nh\u1eadp s\u1ed1 trang");
                    Widget bp = UiLoader.getCurrentPopup();
                    TextFieldWidget txt = (TextFieldWidget) bp.findByName("txt");
                    txt.setMaxLength(MainFrameController.instance.pageCount);
                    Panel lfok = (Panel) bp.findByName("lfok");
                    lfok.setActionName("inputpage");
                } else if ("inputpage".equals(id)) {
                    TextFieldWidget w = (TextFieldWidget) UiLoader.getCurrentPopup().findByName("txt");
                    // A non-numeric entry throws here, and the page is stored unchecked before the
                    // offset is sent.
                    int page = Integer.parseInt(w.getLabel());
                    MainFrameController.instance.currentPage = page;
                    sender.newMessage((byte) 0x10, (byte) 0x2B).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                } else if ("chutan".equals(id)) {
                    TextFieldWidget w = (TextFieldWidget) parent.findByName("twna");
                    String name = w.getLabel();
                    if (name == null || "".equals(name)) {
                        MainMIDlet.showInfoNoIcon("H\u00e3y nh\u1eadp t\u00ean s\u1ea1p h\u00e0ng");
                        return true;
                    }
                    // The stall-open message is built before validation; if the count is zero it
                    // is returned early and never enqueued.
                    GlobalStream vb = sender.newMessage((byte) 0x10, (byte) 0x24);
                    vb.writeString(name);
                    // Counts non-empty item slots and pet slots together, so the total covers both
                    // kinds of entry that follow.
                    int c = 0;
                    LayoutPanel grid = (LayoutPanel) parent.findByName("wplist");
                    Widget tc = findVisibleWidget(grid, null);
                    while (tc != null) {
                        ItemSlot cl = (ItemSlot) tc.getOwner();
                        if (!cl.isEmpty()) {
                            c++;
                        }
                        tc = findVisibleWidget(grid, tc);
                    }
                    LayoutPanel grid2 = (LayoutPanel) parent.findByName("ptlist");
                    tc = findVisibleWidget(grid2, null);
                    while (tc != null) {
                        GhostCharacter cl = (GhostCharacter) tc.getOwner();
                        if (!cl.isEmpty()) {
                            c++;
                        }
                        tc = findVisibleWidget(grid2, tc);
                    }
                    if (c == 0) {
                        MainMIDlet.showInfoNoIcon("H\u00e3y cho v\u00e0o v\u1eadt ph\u1ea9m ho\u1eb7c th\u00fa nu\u00f4");
                        return true;
                    }
                    // The count written here must equal the entries written below; both loops use
                    // the same non-empty test over the same two grids, so adding a filter to one
                    // loop without the other would desynchronise the message.
                    vb.writeShort(c);
                    grid = (LayoutPanel) parent.findByName("wplist");
                    tc = findVisibleWidget(grid, null);
                    while (tc != null) {
                        ItemSlot cl = (ItemSlot) tc.getOwner();
                        if (!cl.isEmpty()) {
                            vb.writeByte(cl.getInt2("packid"));
                            vb.writeShort(cl.getShort("index"));
                            vb.writeString(cl.getString2("cate"));
                            vb.writeInt(cl.getItemId());
                            vb.writeShort(cl.getShort("num"));
                            vb.writeInt(cl.getInt2("price"));
                        }
                        tc = findVisibleWidget(grid, tc);
                    }
                    grid = (LayoutPanel) parent.findByName("ptlist");
                    tc = findVisibleWidget(grid, null);
                    while (tc != null) {
                        GhostCharacter cl = (GhostCharacter) tc.getOwner();
                        if (!cl.isEmpty()) {
                            // Pets use -1 for pack and index and the fixed category "pet", with a
                            // count of 1, so each entry keeps the same six-field shape as an item
                            // entry.
                            vb.writeByte(-1);
                            vb.writeShort(-1);
                            vb.writeString("pet");
                            vb.writeInt(cl.getId());
                            vb.writeShort(1);
                            vb.writeInt(cl.getInt2("price"));
                        }
                        tc = findVisibleWidget(grid, tc);
                    }
                    vb.enqueue();
                } else if ("shoutan".equals(id)) {
                    // Closing the stall clears the local caches right after queuing the request;
                    // it does not wait for a reply.
                    sender.newMessage((byte) 0x10, (byte) 0x25).enqueue();
                    Player.localPlayer.clearEquipCache();
                    Player.localPlayer.clearPetSnapshot();
                    selectedItem = null;
                    saleMode = 0;
                } else {
                    handled = false;
                }
            }
        }
        return handled;
    }

    /**
     * Does nothing until the frame and root are set, and shows the root only if "tkzy" is not
     * already showing.
     */
    public final void onShow() {
        if (frame == null || buttonRoot == null) {
            return;
        }
        if (MainMIDlet.getWidget("tkzy") == null) {
            MainMIDlet.showWidget((GameScreen) buttonRoot);
        }
        buildFindWaysList();
    }

    /**
     * Handles the stall-browsing screen; it acts only when the current screen is "vwbt" and
     * returns false otherwise.
     */
    protected boolean handleTabAction(Object id, Object[] args) {
        boolean handled = false;
        Menu2 parent = UiLoader.getCurrentScreen();
        if (!"vwbt".equals(parent.name)) {
            return handled;
        }
        // Switching tabs re-derives selectedItem from that tab's current toggle, so the later
        // "buy" and "desc" act on the visible tab. "xq" is shown only for pets.
        if ("tabitem".equals(id)) {
            Widget relabel = parent.findByName("xq");
            relabel.setVisible(false);
            ToggleGroup current = (ToggleGroup) parent.findByName("imlist");
            Widget cl = current.getSelected();
            if (cl != null) {
                selectedItem = (ItemSlot) cl.getOwner();
            } else {
                selectedItem = null;
            }
            handled = true;
        } else if ("tabpet".equals(id)) {
            Widget relabel = parent.findByName("xq");
            relabel.setVisible(true);
            ToggleGroup current = (ToggleGroup) parent.findByName("ptlist");
            Widget cl = current.getSelected();
            if (cl != null) {
                selectedItem = (GhostCharacter) cl.getOwner();
            } else {
                selectedItem = null;
            }
            handled = true;
        } else if ("chag".equals(id)) {
            // The selection is dropped on page change, because the old slot no longer belongs to
            // the shown page.
            selectedItem = null;
            ScrollPane bp = (ScrollPane) parent.findByName("iner");
            ChainEffect bp_inner = (ChainEffect) bp.invalidateAncestors().getFirstChild();
            bp_inner.invalidateAncestors();
            handled = true;
        } else if ("mdes".equals(id)) {
            ItemSlot cl = (ItemSlot) args[0];
            selectedItem = cl;
            MainMIDlet.isKeypadOnly();
            if (MainMIDlet.isSmallScreen()) {
                String s = !cl.isEmpty() ? cl.getHeader() : "";
                TextReflow relabel = (TextReflow) parent.findByName("desc");
                relabel.setText(s);
            } else {
                String s = "";
                int price = 0;
                if (!cl.isEmpty()) {
                    s = new StringBuilder().append(cl.getName2()).append("x").append(cl.getShort("num")).toString();
                    price = cl.getInt2("price");
                }
                TextWidget relabel = (TextWidget) parent.findByName("wpdes");
                relabel.setText(s);
                EditBox edit = (EditBox) parent.findByName("wpric");
                edit.setText(price + "");
            }
            handled = true;
        } else if ("pdes".equals(id)) {
            GhostCharacter cl = (GhostCharacter) args[0];
            selectedItem = cl;
            // A null pet gives a price of 0 here, but cl.isEmpty() below still dereferences it on
            // small screens.
            int price = cl == null || cl.isEmpty() ? 0 : cl.getInt2("price");
            EditBox edit = (EditBox) parent.findByName("ptpric");
            edit.setText(price + "");
            MainMIDlet.isKeypadOnly();
            if (MainMIDlet.isSmallScreen()) {
                String s;
                if (cl.isEmpty()) {
                    s = "";
                } else {
                    s = ItemSlot.describeCreature(cl);
                    PetController.instance.refreshPetPanel(cl, true);
                }
                TextReflow relabel = (TextReflow) parent.findByName("desc");
                relabel.setText(s);
            }
            handled = true;
        } else if ("immenu".equals(id)) {
            ItemSlot vb0 = (ItemSlot) args[0];
            selectedItem = vb0;
            if (!vb0.isEmpty()) {
                PopupBox cl2 = (PopupBox) parent.getPopupByName("buymu");
                MainMIDlet.showPopup(cl2);
            }
            handled = true;
        } else if ("ptmenu".equals(id)) {
            GhostCharacter cl = (GhostCharacter) args[0];
            selectedItem = cl;
            if (cl != null && !cl.isEmpty()) {
                PopupBox cl2 = (PopupBox) parent.getPopupByName("buymu");
                MainMIDlet.showPopup(cl2);
            }
            handled = true;
        } else if ("desc".equals(id)) {
            if (selectedItem == null) {
                return true;
            }
            if (selectedItem instanceof ItemSlot) {
                EquipmentController.showDetailBox(((ItemSlot) selectedItem).getHeader());
            } else if (selectedItem instanceof GhostCharacter) {
                PetController.instance.refreshPetPanel((GhostCharacter) selectedItem, true);
            }
            handled = true;
        } else if ("buy".equals(id)) {
            if (selectedItem == null) {
                return true;
            }
            if (selectedItem instanceof ItemSlot) {
                ItemSlot vb0 = (ItemSlot) selectedItem;
                short nrm = vb0.getShort("num");
                // Minimum and maximum are both the stack size, so an item is bought as a whole
                // stack.
                MainMIDlet.showInput("", nrm, nrm, null, null);
            } else if (selectedItem instanceof GhostCharacter) {
                // Pet purchase: seller lookid, lastTime, then -1 as the slot marker followed by
                // the pet id and a count of 1.
                sender.newMessage((byte) 0x10, (byte) 0x26).writeInt(Player.localPlayer.getInt2("lookid")).writeLong(lastTime)
                        .writeByte(-1).writeInt(((GhostCharacter) selectedItem).getId()).writeShort(1).enqueue();
            }
            handled = true;
        } else if (MainMIDlet.handleInputKey(id, args)) {
            handled = true;
        } else if ("onac".equals(id)) {
            // Assumes the selection is an item; the request is sent only for 1 ≤ quantity ≤ stack
            // size, and otherwise ignored.
            ItemSlot cl2 = (ItemSlot) selectedItem;
            int nu = MainMIDlet.getInputValue();
            if (nu > 0 && nu <= cl2.getShort("num")) {
                // The item index is written as a byte, so only its low 8 bits are sent.
                sender.newMessage((byte) 0x10, (byte) 0x26).writeInt(Player.localPlayer.getInt2("lookid")).writeLong(lastTime)
                        .writeByte(cl2.getShort("index")).writeShort(nu).enqueue();
            }
        }
        return handled;
    }

    /**
     * Drops widget references and the RiskScene instance and cancels task 4368, so a later show
     * starts from null fields.
     */
    public final void release() {
        extraBagPanel = null;
        buttonJump = null;
        chatScroll = null;
        buttonRefresh = null;
        pageUpButton = null;
        pageDownButton = null;
        closeButton = null;
        confirmButton = null;
        cancelButton = null;
        headerWidget = null;
        footerWidget = null;
        listWidget = null;
        iconWidget = null;
        panelModel = null;
        buttonGiveBack = null;
        buttonDesc = null;
        buttonMenu = null;
        buttonGname = null;
        shoutWidget = null;
        contentList = null;
        buttonShout = null;
        buttonTitle = null;
        buttonNum = null;
        buttonRoot = null;
        zonePanel = null;
        itemGroup = null;
        petGroup = null;
        saleGroup = null;
        stallGroup = null;
        statusPanel = null;
        dianjiAnim = null;
        imageStrip = null;
        buttonTip = null;
        bankPanel = null;
        bagPanel = null;
        nameLabel = null;
        priceLabel = null;
        buttonPrice = null;
        bodyWidget = null;
        inputBox = null;
        if (RiskScene.instance != null) {
            RiskScene.instance.clearUnits(true);
            RiskScene.instance.dispose();
            RiskScene.instance = null;
        }
        // The task is removed only if it is still registered.
        if (TaskWorker.incWorker.hasTask(this, 4368)) {
            TaskWorker.incWorker.removeTask(this, 4368);
        }
        frame = null;
        chatPanel = null;
        cardState = null;
        buttonRoot = null;
    }

}
