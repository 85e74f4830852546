/*
 * Drives the pet screens: it fills the pet list grid and the pet detail panel, including its 16
 * skill slots, and turns named UI commands into outgoing messages built on packetBuilder. Commands
 * enter through accepts, which handles "go" navigation itself and then tries handleMainCommand,
 * handlePetCommand and handleExtraCommand in that order until one returns true. onOutgoing reads
 * pet packets by route and applies them to the local player's pets and to any open panels. The
 * selection fields currentPet, currentEquip, currentItem, pageIndex and pageKind are set by one
 * command and read by later ones, so for example "use", "eequ" and "ulod" rely on an earlier
 * command having chosen a pet, slot or item.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Vector;

/**
 * Commands arrive through accepts and packets through onOutgoing; onIncoming always returns false,
 * so this class handles nothing on that path.
 */
public class PetController
implements com.ea.product.ProductLabels, MessageListener2, SceneNames, ArgsPredicate {
    /**
     * Shared instance, created on the first getInstance call.
     */
    public static PetController instance;
    /**
     * Set by openPetMenu and read by the "ptltmenu" command, which picks the visible buttons for
     * the values "normal", "savepet", "pickpet" and "battlepet".
     */
    public static String petMode;
    /**
     * Read from MainMIDlet.gameMenu once, when the class initializes, so a later change to that
     * field is not seen here; every message this class sends is built with newMessage(group, sub),
     * then written and enqueued.
     */
    public static MessageChannel packetBuilder = MainMIDlet.gameMenu;

    /**
     * Pet the commands act on; set by openPetMenu and "ptltmenu", and cleared by reset and by
     * routes 1799 and 1800, after which commands that read it need a new selection.
     */
    protected GhostCharacter currentPet;
    /**
     * Equipment or skill slot last picked through "equip", "skit" or "des"; "ulod" and "gmes" read
     * it, and route 3334 forgets it.
     */
    protected GameItem currentEquip;
    /**
     * Bag slot last picked through "menu" (or "gdes" in handleMainCommand); "use", "eequ", "desc"
     * and "gmes" read it, and route 3333 clears the slot's contents.
     */
    protected ItemSlot currentItem;
    /**
     * Bag page chosen by "chag", in the range 0 to 3; "use" passes it as the package number and
     * "eequ" writes it as a byte.
     */
    protected int pageIndex;
    /**
     * Page kind passed to EquipmentController.fillPaletteFromCategory by "chag"; showPage
     * overwrites it.
     */
    protected int pageKind;

    /**
     * Starts pageKind at 1 so "chag" has a kind to use before the first showPage call.
     */
    public PetController() {
        this.pageKind = 1;
    }

    /**
     * Shows one button of each pair and hides the other: a true buildNpcMenu puts "xiux" in the
     * shown list and "chuz" in the hidden list, a false one swaps them, and hasFlagTwo picks
     * between "shui" and "zshi" the same way. A null or empty pet leaves the widget unchanged.
     */
    protected static void updateTagVisibility(Widget v, GhostCharacter pet) {
        if (pet == null || pet.isEmpty()) {
        } else {
            String[] on = new String[]{(Boolean.valueOf(pet.buildNpcMenu())).booleanValue() ? "xiux" : "chuz", (Boolean.valueOf(pet.hasFlagTwo())).booleanValue() ? "shui" : "zshi"};
            String[] off = new String[]{(Boolean.valueOf(!pet.buildNpcMenu())).booleanValue() ? "xiux" : "chuz", (Boolean.valueOf(!pet.hasFlagTwo())).booleanValue() ? "shui" : "zshi"};
            MainFrameController.setComponentsVisible(v, on, off);
        }
    }

    /**
     * A true flag shows "unl" and hides "equ" (used for a worn item, from "equip"); false does the
     * reverse (used for a bag item, from "menu"). v must be a PopupBox, because it is cast and
     * shown as one.
     */
    private static void setLockState(Widget v, boolean flag) {
        v.findByName("unl").setVisible(flag);
        v.findByName("equ").setVisible(!flag);
        MainMIDlet.showPopup((PopupBox)v);
    }

    /**
     * Moves one point between the unspent-points label "qiane" and the label of stat fld on the
     * current screen, changing only labels; nothing is sent until "confpt". An increase needs a
     * spare point, and a decrease stops at the pet's stored value. Example: stored strth 10, label
     * 12, qiane label 3: a decrease gives qiane 4 and strth 11, and at label 10 a further decrease
     * does nothing.
     */
    private void adjustStat(String fld, boolean inc) {
        int currentValue = currentPet.getInt2(fld);
        int qianeValue = currentPet.getInt2("qiane");
        // The labels are read from the current screen, which must be a Menu2; both labels must
        // hold plain integers or parseInt throws.
        Menu2 v = (Menu2) UiLoader.getCurrentScreen();
        Widget oqw = v.findByName("qiane");
        if (oqw == null || !(oqw instanceof ActionWidget)) {
            return;
        }
        ActionWidget qw = (ActionWidget)oqw;
        // The labels, not the pet's data, hold the working totals while the user adjusts.
        int _qiane = Integer.parseInt(qw.getLabel());
        oqw = v.findByName(fld);
        if (oqw == null || !(oqw instanceof ActionWidget)) {
            return;
        }
        ActionWidget sw = (ActionWidget)oqw;
        int xval = Integer.parseInt(sw.getLabel());
        // Three cases: an increase with points left moves one point into the stat; an increase
        // with none, or a decrease already at the stored value, changes nothing; any other
        // decrease moves one point back.
        if (inc && _qiane > 0) {
            --_qiane;
            ++xval;
        } else if (inc || xval <= currentValue) {
        } else {
            ++_qiane;
            --xval;
        }
        // Writes both labels back; "confpt" later sends the difference between each stat label and
        // the stored value.
        qw.setLabel(new StringBuffer().append(_qiane).toString());
        sw.setLabel(new StringBuffer().append(xval).toString());
    }

    /**
     * Fills the "petl" grid with owned pets, then unlocked empty cells up to the player's "peba"
     * count, then locked cells up to 8. Example: 3 pets and peba 5 give 3 pet cells, 2 empty cells
     * and 3 locked cells. Returns the "plst" host, opening it if it is not shown.
     */
    public final Widget openPetMenu(String menu, GhostCharacter petArg) {
        // A null petArg falls back to the first owned pet, and stays null when the player owns
        // none.
        currentPet = null;
        Widget host = MainMIDlet.getWidget("plst");
        currentPet = petArg;
        int activeCount = Player.localPlayer.petMap.size();
        if (currentPet == null && activeCount > 0) {
            currentPet = (GhostCharacter)Player.localPlayer.petMap.getAt(0);
        }
        PetController.petMode = menu;
        // Reuses the list widget if it already exists, otherwise opens it as a frame.
        if (host == null) host = MainMIDlet.openFrame("plst", null);
        LayoutPanel grid = (LayoutPanel)host.findByName("petl");
        for (int i = 0; i < activeCount; ++i) {
            GhostCharacter pet = (GhostCharacter) Player.localPlayer.petMap.getAt(i);
            // Owned pets are marked unlocked so "ptltmenu" does not offer to unlock them; "hanmt"
            // holds the cached animation for the cell.
            pet.setValue("lock", BooleanConstants.FALSE);
            pet.setValue("hanmt", pet.getCachedAnim());
            Widget item = grid.addItem(pet);
            // Only the cell of the selected pet gets onLayout.
            if (currentPet == pet) ((ActionWidget) item).onLayout();
        }
        // "peba" is the number of usable slots; when it is 8 or more, the last loop adds no locked
        // cells.
        int total = Player.localPlayer.getInt2("peba");
        for (int j = activeCount; j < total; ++j) {
            GhostCharacter pet2 = new GhostCharacter();
            // Placeholder entry with a fixed name and lock FALSE, so picking it does not raise the
            // unlock prompt.
            pet2.setValue("lock", BooleanConstants.FALSE);
            pet2.setString("name", "Chỗ trống");
            grid.addItem(pet2);
        }
        for (int k = total; k < 8; ++k) {
            GhostCharacter pet3 = new GhostCharacter();
            // Lock TRUE makes "ptltmenu" raise the alert whose confirm action is "usekzs".
            pet3.setValue("lock", BooleanConstants.TRUE);
            pet3.setString("name", "Chưa mở");
            grid.addItem(pet3);
        }
        // On large screens the list also shows a count such as "3/5" (pets/slots) and embeds the
        // "ptif" panel, bound to the selected pet. fillSkillSlots runs even without a pet and then
        // gives 16 empty slots.
        if (MainMIDlet.isLargeScreen()) {
            ((TextWidget) host.findByName("ptnum")).setText(new StringBuffer().append(activeCount).append("/").append(total).toString());
            Widget panel = ((Menu2) host).getItem("ptif");
            ((ScrollPane) host.findByName("iner")).scrollIntoView(panel);
            if (currentPet != null) {
                currentPet.addChild(panel, true);
                updateTagVisibility(host, currentPet);
            }
            fillSkillSlots((LayoutPanel) panel.findByName("sklt"), currentPet);
        } else {
            // On other screens every action button stays hidden until a cell is picked through
            // "ptltmenu".
            String[] off = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw", "ckcwu", "save", "pick"};
            MainFrameController.setComponentsVisible(host, null, off);
            MainMIDlet.getInstance();
            // On small screens outside battle the first selectable cell is fired at once, as if
            // the user had picked it.
            if (MainMIDlet.isSmallScreen() && !"battlepet".equals(menu)) {
                ActionWidget first = (ActionWidget) grid.firstSelectable();
                if (first != null) {
                    first.onLayout();
                    first.fireAction();
                }
            }
        }
        // "petadanm" is visible only while the selected pet has unspent points; route 3329 repeats
        // this check.
        if (host.findByName("petadanm") != null && currentPet != null) {
            host.findByName("petadanm").setVisibleRaw(currentPet.getShort("qiane") > 0);
        }
        return host;
    }

    /**
     * Kind 13 shows only tab "pag2" and fires it. Any other kind shows "pag0" and "pag1", shows
     * "pag3" only in fly mode, and fires "pag0". The kind is kept in pageKind for later "chag"
     * commands.
     */
    public final void showPage(Widget pagePanel, int i) {
        int i2 = 0;
        pageKind = i;
        String[] on = null;
        String[] off = null;
        if (i == 13) {
            on = new String[]{"pag2"};
            off = new String[]{"pag0", "pag1", "pag3"};
            i2 = 2;
        } else {
            on = new String[]{"pag0", "pag1", Player.localPlayer.isFlyMode() ? "pag3" : null};
            off = new String[]{"pag2", !Player.localPlayer.isFlyMode() ? "pag3" : null};
        }
        // Null entries in the lists stand for the "pag3" tab that is left out in the current fly
        // mode; the chosen tab is then fired so its page shows at once.
        MainFrameController.setComponentsVisible(pagePanel, on, off);
        ((ActionWidget)pagePanel.findByName(new StringBuffer("pag").append(i2).toString())).fireAction();
    }

    /**
     * Opens the "ptif" panel owned by petObj; a null or empty pet opens nothing. With bl true the
     * panel is read-only: "lookd" is set to "1" and the stat and extra buttons in the list get
     * applyToggleStates; with bl false "lookd" is cleared, so "equip" runs its edit flow.
     */
    public final void refreshPetPanel(GhostCharacter petObj, boolean bl) {

        if (petObj == null || petObj.isEmpty()) {
            return;
        }
        // The pet becomes the panel's owner, which "ckyx" and "equip" read back through getOwner.
        Menu2 menu2 = (Menu2)MainMIDlet.openFrame("ptif", petObj);
        ((ActionWidget)menu2.findByName("talb")).setActionName(BattleScene.current != null ? "babc" : "cbak");
        fillSkillSlots((LayoutPanel)menu2.findByName("sklt"), petObj);
        // True comes from "viewmesg" and route 3338 (a pet read from a packet), false from "go
        // ptif" and route 3323.
        if (bl) {
            petObj.setString("lookd", "1");
            String[] arrstring = new String[]{"add0", "sub0", "add1", "sub1", "add2", "sub2", "add3", "sub3", "add4", "sub4", "badd", "bosom", "neckp", "hufu"};
            MainFrameController.applyToggleStates(menu2, null, arrstring);
            MainFrameController.applyToggleStates(menu2, null, arrstring);
        } else {
            petObj.setString("lookd", null);
        }
    }

    /**
     * Shows the "ppbp" popup and selects its tabs through showPage; "chag" later fills that
     * popup's "pali" palette. Kind 11 comes from "proppack" and kind 3 from an empty equipment
     * slot.
     */
    public final void openPropPack(int kind) {
        PopupBox popup = MainMIDlet.createPopup("ppbp", null);
        MainMIDlet.showPopup(popup);
        showPage(popup, kind);
    }

    /**
     * Searches the player's packs 0 to 2, and pack 3 only in fly mode, for a slot of type "kzs".
     * The first one with "cntra" 0 is returned at once; otherwise the first one found at all is
     * returned. Example: pack 0 has one with cntra 2 and pack 1 one with cntra 0, so pack 1's is
     * returned. The result holds the slot as "datas" and the pack number as "pkge", and it is null
     * when none exists.
     */
    protected static ValueNode findKzsItem() {
        ValueNode o = null;
        ItemSlot itemSlot2 = null;
        // When i reaches 3 outside fly mode the loop condition turns false and the search ends.
        for (int i = 0; i < 4 && (i != 3 || Player.localPlayer.isFlyMode()); ++i) {
            ItemSlot itemSlot4;
            ItemPack itemPack = Player.localPlayer.getEquip(i);
            if (itemPack == null) continue;
            ChainHead o2 = itemPack.arrangeSlots(1);
            ListNode itemSlot3 = (ListNode)o2.getFirst();
            while (itemSlot3 != null) {
                itemSlot4 = (ItemSlot)itemSlot3;
                if ("kzs".equals(itemSlot4.getType2())) {
                    if (itemSlot4.getItem().getInt2("cntra") == 0) {
                        o = new ValueNode();
                        o.setValue("datas", itemSlot4);
                        o.setInt("pkge", i);
                        return o;
                    }
                    // Only the first fallback is kept; later matches with a nonzero "cntra" are
                    // passed over.
                    if (itemSlot2 == null) {
                        o = new ValueNode();
                        o.setValue("datas", itemSlot4);
                        o.setInt("pkge", i);
                        itemSlot2 = itemSlot4;
                    }
                }
                itemSlot3 = itemSlot3.getNext();
            }
        }
        return o;
    }

    /**
     * Creates the shared instance on first use.
     */
    public static PetController getInstance() {
        if (PetController.instance == null) {
            PetController.instance = new PetController();
        }
        return PetController.instance;
    }

    /**
     * Adds 16 entries to pl: the pet's skills in list order with its bound skill (id equal to
     * "binds") moved to the last slot, then empty GameItems as padding. Example: 5 skills with the
     * third bound give 4 skills, 11 empty slots and the bound skill at slot 15. A null or empty
     * pet uses -1 as the bound id and an empty list, which gives 16 empty slots.
     */
    public static void fillSkillSlots(LayoutPanel pl, GhostCharacter pet) {
        int n;
        if (pl == null) {
            return;
        }
        pl.invalidateAncestors();
        ChainHead chainHead = new ChainHead();
        if (pet != null && !pet.isEmpty()) {
            chainHead = pet.getSkillList();
            n = pet.getInt2("binds");
        } else {
            n = 0xFFFFFFFF;
        }
        // the bound skill is held back and placed in the last slot
        GameItem buckleInfo = null;
        ListNode listNode = chainHead.getFirst();
        while (listNode != null) {
            GameItem gameItem2 = (GameItem)listNode;
            // Only the first skill whose id matches is held back; a skill is added when one is
            // already held, when there is no pet, or when its id differs. Setting gameItem2 to
            // buckleInfo after adding keeps the held value unchanged.
            if (buckleInfo != null || n == 0xFFFFFFFF || gameItem2.getId() != n) {
                pl.addItem(gameItem2);
                gameItem2 = buckleInfo;
            }
            listNode = listNode.getNext();
            buckleInfo = gameItem2;
        }
        // Number of skills already added, so padding starts right after them.
        int n2 = chainHead.size() - (buckleInfo != null ? 1 : 0);
        for (n = n2; n < 16; ++n) {
            // Slot 15 takes the held bound skill when there is one; every other padding slot gets
            // an empty item.
            if (n == 15 && buckleInfo != null) {
                pl.addItem(buckleInfo);
                continue;
            }
            pl.addItem(new GameItem());
        }
    }

    /**
     * "go" to "plst" opens the list in normal mode and "go" to "ptif" reopens the panel for the
     * selected pet. Every other command goes to the three handlers in order, and the first that
     * returns true ends the search. For "go", the first argument must be a String.
     */
    @Override
    public boolean accepts(Object o, Object[] arrayOfObject) {
        String str;
        boolean bl = false;
        if ("go".equals(o) && ("plst".equals(str = (String)arrayOfObject[0]))) {
            this.openPetMenu("normal", null);
            bl = true;
        } else if ("go".equals(o)) {
            if ("ptif".equals(str = (String)arrayOfObject[0])) {
                this.refreshPetPanel(this.currentPet, false);
                bl = true;
            }
        }
        if (bl) {
            return true;
        }
        // Runs first, so while "plst" exists its "menu", "chag" and "gdes" win over the versions
        // in handlePetCommand.
        if (this.handleMainCommand(o, arrayOfObject)) {
            return true;
        }
        if (this.handlePetCommand(o, arrayOfObject)) {
            return true;
        }
        return this.handleExtraCommand(o, arrayOfObject);
    }

    /**
     * Handles list-screen commands and does nothing while the "plst" widget is absent. Unmatched
     * commands go to EquipmentController.handleStoreCommand, whose result becomes the return
     * value.
     */
    protected boolean handleMainCommand(Object o, Object[] arrayOfObject) {
        int i2;
        Widget panel;
        boolean bl = false;
        Widget petListPanel = MainMIDlet.getWidget("plst");
        if (petListPanel == null) {
            return false;
        }
        // Uses a found "kzs" item on the player itself (mode 0, the player's id as target); with
        // none, an info message is shown instead.
        if ("usekzs".equals(o)) {
            ValueNode o2 = PetController.findKzsItem();
            if (o2 == null) {
                MainMIDlet.showInfo("H\u00e3y \u0111\u1ebfn th\u01b0\u01a1ng th\u00e0nh mua: \u0110\u00e1 m\u1edf r\u1ed9ng b\u1ea3ng th\u00fa nu\u00f4i", 3000);
            } else {
                EquipmentController.sendEquipChange((short)o2.getInt("pkge"), (ItemSlot)o2.getValue("datas"), (byte)0, Player.localPlayer.getId());
            }
            bl = true;
        } else if ("plbk".equals(o)) {
            UiLoader.handleAction(new NamedArgs("!back"));
            if (BattleScene.current != null) {
                BattleScene.current.updateAutoWidget();
            }
            bl = true;
        } else if ("state".equals(o)) {
            if (this.currentPet == null || this.currentPet.isEmpty()) {
                bl = true;
            } else {
                i2 = this.currentPet.getInt2("id");
                byte by2 = this.currentPet.getByte("batt");
                byte by3 = (by2 & 1) == 0 ? (byte)(by2 | 1) : (byte)(by2 & ~1);
                PetController.packetBuilder.newMessage((byte) 13, (byte) 3).writeInt(i2).writeByte(by3).enqueue();
                bl = true;
            }
        } else if ("show".equals(o)) {
            if (this.currentPet == null || this.currentPet.isEmpty()) {
                bl = true;
            } else {
                i2 = this.currentPet.getInt2("id");
                byte by4 = this.currentPet.getByte("batt");
                byte by5 = (by4 & 2) == 0 ? (byte)(by4 | 2) : (byte)(by4 & ~2);
                PetController.packetBuilder.newMessage((byte) 13, (byte) 3).writeInt(i2).writeByte(by5).enqueue();
                bl = true;
            }
        } else if ("chname".equals(o)) {
            TextFieldWidget textFieldWidget = new TextFieldWidget();
            textFieldWidget.setMaxLength(5);
            textFieldWidget.setOnCommit("changepetname(this)");
            textFieldWidget.fireAction();
            bl = true;
        } else if ("changepetname".equals(o)) {
            i2 = this.currentPet.getInt2("id");
            String str2 = ((TextFieldWidget)arrayOfObject[0]).getLabel();
            PetController.packetBuilder.newMessage((byte) 13, (byte) 2).writeInt(i2).writeString(str2).enqueue();
            bl = true;
        } else if ("proppack".equals(o)) {
            this.openPropPack(11);
            bl = true;
        } else if ("rele".equals(o)) {
            // The alert's buttons trigger "okrele" or "close".
            MainMIDlet.showAlertSafe("X\u00e1c nh\u1eadn ph\u00f3ng sinh th\u00fa nu\u00f4i n\u00e0y kh\u00f4ng? ", new String[]{"X\u00e1c nh\u1eadn ", "Hu\u1ef7 "}, new String[]{"okrele", "close"});
            bl = true;
        } else if ("okrele".equals(o)) {
            // Sends the release request with the pet id; the pet is removed from the list when
            // route 3326 arrives.
            if (!this.currentPet.isEmpty()) {
                int i3 = this.currentPet.getInt2("id");
                PetController.packetBuilder.newMessage((byte) 13, (byte) 4).writeInt(i3).enqueue();
            }
            bl = true;
        } else if ("ptltmenu".equals(o)) {
            this.currentPet = (GhostCharacter)arrayOfObject[0];
            String[] onNames = null;
            String[] offNames = null;
            if ("normal".equals(petMode)) {
                String string3 = "chuz";
                String string4 = "zshi";
                // An empty cell keeps the defaults "chuz" and "zshi".
                if (!this.currentPet.isEmpty()) {
                    string3 = (Boolean.valueOf(this.currentPet.buildNpcMenu())).booleanValue() ? "xiux" : "chuz";
                    string4 = (Boolean.valueOf(this.currentPet.hasFlagTwo())).booleanValue() ? "shui" : "zshi";
                }
                onNames = new String[]{"ptxx", string3, "sydj", "xgmc", string4, "fscw"};
                // Hides the other button of each pair together with the save and pick buttons.
                offNames = new String[]{string3.equals("chuz") ? "xiux" : "chuz", string4.equals("zshi") ? "shui" : "zshi", "ckcwu", "save", "pick"};
            } else if ("savepet".equals(petMode)) {
                onNames = new String[]{"ckcwu", "save"};
                offNames = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw", "pick"};
            } else if ("pickpet".equals(petMode)) {
                onNames = new String[]{"ckcwu", "pick"};
                offNames = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw", "save"};
            } else if ("battlepet".equals(petMode)) {
                // Checked in order: pet already used in this battle, "life" 0 or below, pet grade
                // at least player grade plus 10, and "cary" above the player's grade. Example: a
                // grade 20 player cannot call a grade 30 pet but can call a grade 29 one.
                if (this.currentPet != null && !this.currentPet.isEmpty()) {
                    i2 = this.currentPet.getId();
                    if (BattleScene.current.hasPet(i2)) {
                        MainMIDlet.showInfoNoIcon("Th\u00fa nu\u00f4i n\u00e0y \u0111\u00e3 b\u1ecb s\u1eed d\u1ee5ng");
                        return bl;
                    }
                    if (this.currentPet.getInt2("life") <= 0) {
                        MainMIDlet.showInfoNoIcon("Tu\u1ed5i th\u1ecd b\u1eb1ng 0 kh\u00f4ng th\u1ec3 xu\u1ea5t chi\u1ebfn");
                        return bl;
                    }
                    if (Player.localPlayer.getInt2("grade") + 10 <= this.currentPet.getInt2("grade")) {
                        MainMIDlet.showInfoNoIcon("Th\u00fa nu\u00f4i l\u1edbn h\u01a1n nh\u00e2n v\u1eadt 10 c\u1ea5p kh\u00f4ng th\u1ec3 xu\u1ea5t chi\u1ebfn");
                        return bl;
                    }
                    if (this.currentPet.getInt2("cary") > Player.localPlayer.getInt2("grade")) {
                        MainMIDlet.showInfoNoIcon("C\u1ea5p th\u00fa nu\u00f4i mang theo l\u1edbn h\u01a1n c\u1ea5p nh\u00e2n v\u1eadt");
                        return bl;
                    }
                    // Closes the list before the pet is called into battle.
                    UiLoader.handleAction(new NamedArgs("!back"));
                    BattleScene.current.callPet(this.currentPet.getId());
                    bl = true;
                }
                return bl;
            }
            if (!"battlepet".equals(petMode)) {
                MainMIDlet.getInstance();
                // Outside small screens, a real pet's buttons appear in the current screen's
                // "popm" popup instead of the list itself.
                if (!MainMIDlet.isSmallScreen() && !this.currentPet.isEmpty()) {
                    PopupBox popup = UiLoader.getCurrentScreen().getPopupByName("popm");
                    petListPanel = popup;
                    MainMIDlet.showPopup(popup);
                }
                MainFrameController.setComponentsVisible(petListPanel, onNames, offNames);
                // onNames is passed as the first list for a pet and as the second for an empty
                // cell.
                if (!this.currentPet.isEmpty()) {
                    MainFrameController.applyToggleStates(petListPanel, onNames, null);
                } else {
                    MainFrameController.applyToggleStates(petListPanel, null, onNames);
                }
            }
            // Every cell added by openPetMenu has "lock" set, so this lookup is not null for them.
            if (this.currentPet.getValue("lock").equals(BooleanConstants.TRUE)) {
                MainMIDlet.showAlertSafe("C\u00f3 m\u1edf b\u1ea3ng th\u00fa nu\u00f4i kh\u00f4ng? ", new String[]{"M\u1edf ", "Hu\u1ef7 "}, new String[]{"usekzs", "close"});
            }
            bl = true;
        } else if ("chag".equals(o)) {
            if (arrayOfObject.length > 0) {
                i2 = Integer.parseInt((String)arrayOfObject[0]);
                this.pageIndex = (short)i2;
                EquipmentController.fillPaletteFromCategory(i2, this.pageKind, (LayoutPanel)MainMIDlet.getWidget("ppbp").findByName("pali"));
            } else {
                ++this.pageIndex;
                if (this.pageIndex == 2) {
                    this.pageIndex = Player.localPlayer.isFlyMode() ? 3 : 0;
                } else if (this.pageIndex > 3) {
                    this.pageIndex = 0;
                }
                ((FocusableItem)UiLoader.getCurrentScreen().findByName(new StringBuffer().append("pag").append(this.pageIndex).toString())).fireAction();
            }
            bl = true;
        } else if ("gdes".equals(o)) {
            this.currentItem = (ItemSlot)arrayOfObject[0];
            String str3 = this.currentItem == null || this.currentItem.isEmpty() ? "" : new StringBuffer().append(this.currentItem.getName2()).append("x").append(this.currentItem.getShort("num")).toString();
            ((TextWidget)UiLoader.getCurrentPopup().findByName("gname")).setText(str3);
            bl = true;
        } else if ("menu".equals(o)) {
            this.currentItem = (ItemSlot)arrayOfObject[0];
            if (!this.currentItem.isEmpty()) {
                Menu2 menu2 = (Menu2)UiLoader.getCurrentScreen();
                panel = menu2.getPopupByName("prpmu");
                MainMIDlet.showPopup((PopupBox)panel);
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    ((TextReflow)panel.findByName("desc")).setText(this.currentItem.getHeader());
                }
            }
            bl = true;
        } else if ("desc".equals(o)) {
            if (this.currentItem == null || this.currentItem.isEmpty()) {
                bl = true;
            } else {
                EquipmentController.showDetailBox(this.currentItem.getHeader());
                bl = true;
            }
        } else if ("use".equals(o)) {
            // Uses the chosen item on the selected pet (mode 1, pet id as target) from the current
            // bag page, then closes the popup and forgets the item.
            EquipmentController.sendEquipChange((short)this.pageIndex, this.currentItem, (byte)1, this.currentPet.getInt2("id"));
            MainMIDlet.closePopup();
            this.currentItem = null;
            bl = true;
        } else if ("viewmesg".equals(o)) {
            // Opens the detail panel read-only for the selected pet.
            this.refreshPetPanel(this.currentPet, true);
            bl = true;
        } else if ("savepet".equals(o)) {
            if (this.currentPet == null) {
                bl = true;
            } else {
                // Sends the selected pet's id for storing; "pickpet" below sends the same layout
                // under another sub-type.
                PetController.packetBuilder.newMessage((byte) 7, (byte) 8).writeInt(this.currentPet.getId()).enqueue();
                bl = true;
            }
        } else if ("pickpet".equals(o)) {
            if (this.currentPet == null) {
                bl = true;
            } else {
                PetController.packetBuilder.newMessage((byte) 7, (byte) 7).writeInt(this.currentPet.getId()).enqueue();
                bl = true;
            }
        } else if (EquipmentController.handleStoreCommand(o, arrayOfObject)) {
            bl = true;
        }
        return bl;
    }

    /**
     * Handles detail-panel commands and needs either the "ptif" or the "ptadt" widget, preferring
     * "ptif"; with neither it returns false.
     */
    protected boolean handlePetCommand(Object o, Object[] arrayOfObject) {
        int i2;
        ActionWidget actionWidget;
        boolean bl = false;
        Widget panel = MainMIDlet.getWidget("ptif");
        if (panel == null) {
            panel = MainMIDlet.getWidget("ptadt");
        }
        if (panel == null) {
            return false;
        }
        if ("ckyx".equals(o)) {
            // Uses the panel's owner, not currentPet, so it also works on a panel opened from
            // route 3338.
            GhostCharacter petObj = (GhostCharacter)panel.getOwner();
            if (petObj == null || petObj.isEmpty()) {
                bl = true;
            } else {
                PetController.packetBuilder.newMessage((byte) 13, (byte) 20).writeInt(petObj.getId()).enqueue();
                bl = true;
            }
        } else if ("cbak".equals(o)) {
            UiLoader.handleAction(new NamedArgs("!back"));
            bl = true;
        } else if ("babc".equals(o)) {
            if (BattleScene.current != null) {
                UiLoader.handleAction(new NamedArgs("!back"));
            } else {
                MainMIDlet.showWidget(ActivityScreen.instance.loadRiskScreen());
            }
            bl = true;
        } else if ("cgif".equals(o)) {
            ScrollPane scrollPane = (ScrollPane)panel.findByName("inar");
            // The first child of the "inar" scroll content must be a ChainEffect.
            ChainEffect animator = (ChainEffect) scrollPane.getContent().getFirstChild();
            animator.focusNext();
            bl = true;
        } else if ("ptadpw".equals(o)) {
            // Each pair of commands moves points for one stat: "pw" strth, "st" sprit, "ht" habit,
            // "ed" endur, "hg" agil, with "ad" adding and "rd" removing.
            adjustStat("strth", true);
            bl = true;
        } else if ("ptrdpw".equals(o)) {
            adjustStat("strth", false);
            bl = true;
        } else if ("ptadst".equals(o)) {
            adjustStat("sprit", true);
            bl = true;
        } else if ("ptrdst".equals(o)) {
            adjustStat("sprit", false);
            bl = true;
        } else if ("ptadht".equals(o)) {
            adjustStat("habit", true);
            bl = true;
        } else if ("ptrdht".equals(o)) {
            adjustStat("habit", false);
            bl = true;
        } else if ("ptaded".equals(o)) {
            adjustStat("endur", true);
            bl = true;
        } else if ("ptrded".equals(o)) {
            adjustStat("endur", false);
            bl = true;
        } else if ("ptadhg".equals(o)) {
            adjustStat("agil", true);
            bl = true;
        } else if ("ptrdhg".equals(o)) {
            adjustStat("agil", false);
            bl = true;
        } else {
            // Sends the points added to each stat since the labels were last loaded. Each stat
            // whose label is above the stored value adds a name and difference pair, and the
            // message holds the pet id, the pair count as a byte, then a name and a short per
            // pair. Example: strth stored 10, label 12, others unchanged, sends count 1, "strth",
            // 2. Nothing is sent when no stat rose.
            if ("confpt".equals(o)) {
                Vector vector = new Vector<>(2, 2);
                String[] arrstring = new String[]{"strth", "sprit", "habit", "endur", "agil"};
                if (MainMIDlet.isLargeScreen()) {
                    // Large screens keep the stat widgets on "ptadt", so that panel is searched
                    // even when "ptif" exists.
                    panel = MainMIDlet.getWidget("ptadt");
                }
                int i3 = 0;
                while (i3 < arrstring.length) {
                    int newLocal;
                    String string = arrstring[i3];
                    Widget oxw = panel.findByName(string);
                    if (oxw != null && oxw instanceof ActionWidget) {
                        actionWidget = (ActionWidget)oxw;
                        int num = this.currentPet.getInt2(string);
                        newLocal = Integer.parseInt(actionWidget.getLabel());
                        if (newLocal > num) {
                            vector.addElement(string);
                            vector.addElement(new Integer(newLocal - num));
                        }
                    }
                    ++i3;
                }
                // The vector holds two elements per stat, so half its size is the number of pairs.
                if ((i2 = vector.size() / 2) > 0) {
                    Packet packet = PetController.packetBuilder.newMessage((byte) 13, (byte) 1);
                    packet.writeInt(this.currentPet.getId());
                    packet.writeByte(i2);
                    int i4 = 0;
                    while (i4 < i2) {
                        Object o2 = vector.elementAt(i4 * 2);
                        int added = (Integer)vector.elementAt(i4 * 2 + 1);
                        packet.writeString((String)o2);
                        packet.writeShort(added);
                        ++i4;
                    }
                    packet.enqueue();
                }
                bl = true;
            } else if ("equip".equals(o)) {
                this.currentEquip = (GameItem)arrayOfObject[0];
                String lookb = panel.getOwner().getString("lookd");
                if (lookb == null) {
                    if (!this.currentEquip.isEmpty()) {
                        if (MainMIDlet.isLargeScreen()) {
                            MainMIDlet.showAlertSafe(this.currentEquip.getDetail(), new String[]{"Th\u00e1o xu\u1ed1ng"}, new String[]{"ulod"});
                        } else {
                            MainMIDlet.getInstance();
                            // Small screens also put the item's name in "wpne" and its details in
                            // the "desc" text of "ptmu".
                            if (MainMIDlet.isSmallScreen()) {
                                ((TextWidget)panel.findByName("wpne")).setText(this.currentEquip.getName());
                                Menu2 menu = (Menu2)panel;
                                Widget ptmu = menu.getItem("ptmu");
                                ((TextReflow)ptmu.findByName("desc")).setText(this.currentEquip.getDetail());
                                setLockState(ptmu, true);
                            } else {
                                Menu2 menu = (Menu2)panel;
                                setLockState(menu.getItem("ptmu"), true);
                            }
                        }
                    } else {
                        ((TextWidget)panel.findByName("wpne")).setText("");
                        this.openPropPack(3);
                    }
                } else if ("1".equals(lookb) && !this.currentEquip.isEmpty()) {
                    EquipmentController.showDetailBox(this.currentEquip.getDetail());
                }
                bl = true;
            } else if ("skit".equals(o)) {
                this.currentEquip = (GameItem)arrayOfObject[0];
                if (!this.currentEquip.isEmpty()) {
                    String str2 = new StringBuffer().append(this.currentEquip.getSkillDesc()).append(GameItem.infoRow("Kho\u00e1", this.currentPet == null || this.currentPet.isEmpty() || this.currentPet.getInt2("binds") != this.currentEquip.getId() ? "Ch\u01b0a kho\u00e1" : "\u0110\u00e3 kho\u00e1")).toString();
                    MainMIDlet.showAlertSafe(str2, new String[]{"Quay l\u1ea1i"}, new String[]{"close"});
                }
                bl = true;
            } else if ("menu".equals(o)) {
                this.currentItem = (ItemSlot)arrayOfObject[0];
                if (!this.currentItem.isEmpty()) {
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        Menu2 menu = (Menu2)panel;
                        Widget ptmu = menu.getItem("ptmu");
                        ((TextReflow)ptmu.findByName("desc")).setText(this.currentItem.getHeader());
                        setLockState(ptmu, false);
                    } else {
                        Menu2 menu = (Menu2)panel;
                        setLockState(menu.getItem("ptmu"), false);
                    }
                }
                bl = true;
            } else if ("chag".equals(o)) {
                if (arrayOfObject.length > 0) {
                    i2 = Integer.parseInt((String)arrayOfObject[0]);
                    this.pageIndex = (short)i2;
                    // Same page cycle as in handleMainCommand.
                    EquipmentController.fillPaletteFromCategory(i2, this.pageKind, (LayoutPanel)MainMIDlet.getWidget("ppbp").findByName("pali"));
                } else {
                    ++this.pageIndex;
                    if (this.pageIndex == 2) {
                        this.pageIndex = Player.localPlayer.isFlyMode() ? 3 : 0;
                    } else if (this.pageIndex > 3) {
                        this.pageIndex = 0;
                    }
                    ((FocusableItem)UiLoader.getCurrentScreen().findByName(new StringBuffer().append("pag").append(this.pageIndex).toString())).fireAction();
                }
                bl = true;
            } else if ("gmes".equals(o)) {
                if (this.currentItem != null && !this.currentItem.isEmpty()) {
                    EquipmentController.showDetailBox(this.currentItem.getHeader());
                    bl = true;
                } else if (this.currentEquip == null || this.currentEquip.isEmpty()) {
                    bl = true;
                } else {
                    EquipmentController.showDetailBox(this.currentEquip.getDetail());
                    bl = true;
                }
            } else if ("gdes".equals(o)) {
                ItemSlot itemSlot2 = (ItemSlot)arrayOfObject[0];
                String str3 = itemSlot2 == null || itemSlot2.isEmpty() ? "" : new StringBuffer().append(itemSlot2.getName2()).append("x").append(itemSlot2.getShort("num")).toString();
                ((TextWidget)UiLoader.getCurrentPopup().findByName("gname")).setText(str3);
                bl = true;
            } else if ("des".equals(o)) {
                // Puts the equipment name in "wpne"; on small screens it also shows the skill
                // description with the same bound-skill row as "skit".
                this.currentEquip = (GameItem)arrayOfObject[0];
                String str4 = this.currentEquip == null || this.currentEquip.isEmpty() ? "" : this.currentEquip.getName();
                ((TextWidget)panel.findByName("wpne")).setText(str4);
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen() && !this.currentEquip.isEmpty()) {
                    EquipmentController.showDetailBox(new StringBuffer().append(this.currentEquip.getSkillDesc()).append(GameItem.infoRow("Kho\u00e1", this.currentPet == null || this.currentPet.isEmpty() || this.currentPet.getInt2("binds") != this.currentEquip.getId() ? "Ch\u01b0a kho\u00e1" : "\u0110\u00e3 kho\u00e1")).toString());
                }
                bl = true;
            } else if ("eequ".equals(o)) {
                // Sends pet id, bag page as a byte, the slot's "index" as a short and the item id
                // as an int.
                MainMIDlet.closePopup();
                PetController.packetBuilder.newMessage((byte)13, (byte)5).writeInt(this.currentPet.getInt2("id")).writeByte(this.pageIndex).writeShort(this.currentItem.getShort("index")).writeInt(this.currentItem.getItemId()).enqueue();
                bl = true;
            } else if ("ulod".equals(o)) {
                // Sends the pet id and the full position string derived from the equipment type.
                PetController.packetBuilder.newMessage((byte)13, (byte)6).writeInt(this.currentPet.getInt2("id")).writeString(TextConfig.getEquipFullPos(this.currentEquip.getType())).enqueue();
                bl = true;
            } else {
                bl = false;
            }
        }
        return bl;
    }

    /**
     * Hook for further commands; here it handles none.
     */
    protected boolean handleExtraCommand(Object o, Object[] params) {
        return false;
    }

    /**
     * Handles no packets on this path.
     */
    @Override
    public final boolean onIncoming(Packet packet) {
        return false;
    }

    /**
     * Clears the three selections; petMode, pageIndex and pageKind keep their values.
     */
    public final void reset() {
        this.currentPet = null;
        this.currentEquip = null;
        this.currentItem = null;
    }

    /**
     * Dispatches by route and returns true for every listed route, even when nothing was applied,
     * and false for any other. Fields are read in order, so the reads in each case must match the
     * packet layout.
     */
    @Override
    public boolean onOutgoing(Packet packet) {
        int n;
        GameItem gameItem2;
        boolean bl = true;
        switch (packet.getRoute()) {
            // Routes 1799 and 1800 drop the selected pet after it is stored or taken out,
            // detaching its bound widgets first so no further updates reach the panel.
            case 1799:
                this.currentPet.children = null;
                this.currentPet.clear();
                this.currentPet = null;
                break;
            case 1800:
                this.currentPet.children = null;
                this.currentPet.clear();
                this.currentPet = null;
                break;
            // Needs a result byte of 1 and an open "pths" panel. Its owner keeps pet copies under
            // "zc00" and "fc00": each is refreshed from the owned pet with the same id, the "fc00"
            // copy is cleared once that pet is gone, and the skill lists are refilled. "fc01" is
            // blanked, and large screens also empty "fcan".
            case 3335:
                if (packet.readByte() != 1) break;
                Widget panel = MainMIDlet.getWidget("pths");
                if (panel == null) break;
                ValueNode o2 = panel.getOwner();
                GhostCharacter ghostObj = (GhostCharacter)o2.getValue("zc00");
                // The "zc00" copy and its skill list are refreshed only while that pet is still
                // owned.
                GhostCharacter pet = PetController.findPetById(ghostObj.getId());
                if (pet != null) {
                    pet.copyTo(ghostObj);
                    LayoutPanel skillList = (LayoutPanel)panel.findByName("zc02");
                    PetController.fillSkillSlots(skillList, pet);
                }
                GhostCharacter fcObj = (GhostCharacter)o2.getValue("fc00");
                GhostCharacter fcPet = PetController.findPetById(fcObj.getId());
                if (fcPet == null) {
                    fcObj.clear();
                } else {
                    fcPet.copyTo(fcObj);
                }
                LayoutPanel fcSkillList = (LayoutPanel)panel.findByName("fc02");
                PetController.fillSkillSlots(fcSkillList, fcObj);
                o2.setValue("fc01", "");
                if (MainMIDlet.isLargeScreen()) {
                    ContentBox contentBox = (ContentBox)panel.findByName("fcan");
                    contentBox.setContent(null);
                }
                break;
            // Same refresh for the "ptlg" panel. "zc03" also takes the owned pet's value for the
            // key held in "opttag", and "fc03", "fc01", "lgjg" and the "xyfu" slot are reset.
            case 3336:
                if (packet.readByte() != 1) break;
                Widget panel2 = MainMIDlet.getWidget("ptlg");
                if (panel2 == null) break;
                ValueNode o3 = panel2.getOwner();
                GhostCharacter ghostObj2 = (GhostCharacter)o3.getValue("zc00");
                GhostCharacter pet2 = PetController.findPetById(ghostObj2.getId());
                if (pet2 != null) {
                    pet2.copyTo(ghostObj2);
                }
                o3.setValue("zc03", pet2.getString2(o3.getString("opttag")));
                GhostCharacter fcObj2 = (GhostCharacter)o3.getValue("fc00");
                GhostCharacter fcPet2 = PetController.findPetById(fcObj2.getId());
                if (fcPet2 == null) {
                    fcObj2.clear();
                } else {
                    fcPet2.copyTo(fcObj2);
                }
                o3.setValue("fc03", "");
                o3.setValue("fc01", "");
                ItemSlot itemSlot2 = (ItemSlot)o3.getValue("xyfu");
                itemSlot2.clear();
                o3.setValue("lgjg", "");
                if (MainMIDlet.isLargeScreen()) {
                    ContentBox contentBox2 = (ContentBox)panel2.findByName("fcan");
                    contentBox2.setContent(null);
                }
                break;
            // Stores the received text both in the owner's "lgjg" value and in the "lgjg" edit
            // box.
            case 3337:
                Widget panel3 = MainMIDlet.getWidget("ptlg");
                if (panel3 == null) break;
                ValueNode o4 = panel3.getOwner();
                String text = packet.readString();
                o4.setValue("lgjg", text);
                EditBox editBox2 = (EditBox)panel3.findByName("lgjg");
                editBox2.setLabel(text);
                break;
            case 3338:
                // Reads a pet, then a short count of equipment items, each stored under the full
                // position of its "type", and shows the result in a read-only panel.
                GhostCharacter otherObj = new GhostCharacter(packet.body.input, "pet");
                int n14 = packet.readShort();
                for (int i5 = 0; i5 < n14; ++i5) {
                    gameItem2 = new GameItem();
                    gameItem2.load(packet.body.input, "equp");
                    otherObj.putNamed(TextConfig.getEquipFullPos(gameItem2.getString2("type")), gameItem2);
                }
                this.refreshPetPanel(otherObj, true);
                break;
            case 3319:
                // Layout: pet id, short count, then that many skill ids to remove; for an unowned
                // pet the rest of the packet is not read.
                GhostCharacter editPet2 = PetController.findPetById(packet.readInt());
                if (editPet2 == null) break;
                n = packet.readShort();
                for (int i2 = 0; i2 < n; ++i2) {
                    int n17 = packet.readInt();
                    editPet2.removeSkillById(n17);
                }
                break;
            case 3320:
                // Same layout as 3319, but each entry is a whole skill that is loaded and added.
                GhostCharacter editPet3 = PetController.findPetById(packet.readInt());
                if (editPet3 == null) break;
                n = packet.readShort();
                for (int i3 = 0; i3 < n; ++i3) {
                    gameItem2 = new GameItem();
                    gameItem2.load(packet.body.input, "skil");
                    editPet3.addSkill(gameItem2);
                }
                break;
            case 3321:
                // Layout: pet id, equipment type, status byte. Status 0 loads the item into the
                // slot (created when missing), -1 empties it and restores the default icon from
                // TextConfig.getEquipValue, and any other value changes nothing. Outside large
                // screens "wpne" follows the change.
                GhostCharacter editPet4 = PetController.findPetById(packet.readInt());
                if (editPet4 == null) break;
                String string5 = packet.readString();
                byte by2 = packet.readByte();
                String string7 = TextConfig.getEquipFullPos(string5);
                gameItem2 = editPet4.getOrCreateItem(string7);
                if (by2 == 0) {
                    gameItem2.load(packet.body.input, "equp");
                    gameItem2.notifyChange();
                    if (!MainMIDlet.isLargeScreen()) {
                        Menu2 in = (Menu2)UiLoader.getCurrentScreen();
                        ((TextWidget) in.findByName("wpne")).setText(gameItem2.getName());
                    }
                    break;
                }
                if (by2 != -1) break;
                gameItem2.clear();
                String string8 = TextConfig.getEquipValue(string7);
                gameItem2.setString("icon", string8);
                if (MainMIDlet.isLargeScreen()) break;
                Menu2 active = (Menu2)UiLoader.getCurrentScreen();
                ((TextWidget) active.findByName("wpne")).setText("");
                break;
            case 3322:
                // A true result from queueBatchPacket means the packet is queued there, so nothing
                // is read from it here.
                if (MainFrameController.instance.queueBatchPacket(packet)) break;
                GhostCharacter editPet5 = PetController.findPetById(packet.readInt());
                if (editPet5 == null) break;
                editPet5.readStats(packet);
                break;
            case 3323:
                if (MainFrameController.instance.queueBatchPacket(packet)) break;
                GhostCharacter editPet6 = PetController.findPetById(packet.readInt());
                // Reloads the whole pet. "anmt" is compared before and after so the sprite is
                // rebuilt only when it changed, and the listed values are written back through
                // their setters; "qiane" is read as a short and stored with setInt2.
                if (editPet6 == null) break;
                String string12 = editPet6.getString2("anmt");
                editPet6.load(packet.body.input, "pet");
                String string13 = editPet6.getString2("anmt");
                editPet6.setInt2("hp", editPet6.getInt2("hp"));
                editPet6.setInt2("maxhp", editPet6.getInt2("maxhp"));
                editPet6.setInt2("mp", editPet6.getInt2("mp"));
                editPet6.setInt2("maxmp", editPet6.getInt2("maxmp"));
                editPet6.setLong("exp", editPet6.getLong("exp"));
                editPet6.setLong("mxexp", editPet6.getLong("mxexp"));
                editPet6.setInt2("grade", editPet6.getInt2("grade"));
                editPet6.setInt2("qiane", editPet6.getShort("qiane"));
                Widget v2 = MainMIDlet.getWidget("ptif");
                if (!string12.equals(string13)) {
                    AbstractResource baseAnim = editPet6.getBaseAnim();
                    // copyTo with null gives a new sprite for the pet's character, followed by a
                    // change notice and a rebuilt cached animation.
                    AnimatedSprite sprite = (AnimatedSprite)baseAnim.copyTo((AbstractResource)null, false);
                    editPet6.getCharacter().setAnimation(sprite);
                    editPet6.notifyChanged("anmt");
                    editPet6.rebuildCachedAnim();
                }
                // When "ptif" is open, it is closed and reopened as editable for the reloaded pet.
                if (v2 == null) break;
                UiLoader.handleAction(new NamedArgs("!back"));
                this.refreshPetPanel(editPet6, false);
                break;
            case 3324:
                // Layout: pet id, short count, then that many name and value pairs read by
                // readValue; the sprite is rebuilt only if "anmt" changed.
                if (MainFrameController.instance.queueBatchPacket(packet)) break;
                GhostCharacter editPet7 = PetController.findPetById(packet.readInt());
                if (editPet7 == null) break;
                String string16 = editPet7.getString2("anmt");
                n = packet.readShort();
                for (int n20 = 0; n20 < n; ++n20) {
                    String string17 = packet.readString();
                    editPet7.readValue(string17, packet.body.input);
                }
                String string18 = editPet7.getString2("anmt");
                if (string16.equals(string18)) break;
                AbstractResource baseAnim2 = editPet7.getBaseAnim();
                AnimatedSprite sprite2 = (AnimatedSprite)baseAnim2.copyTo((AbstractResource)null, false);
                editPet7.getCharacter().setAnimation(sprite2);
                editPet7.notifyChanged("anmt");
                editPet7.rebuildCachedAnim();
                break;
            case 3325:
                // Layout: pet id, value name, value. The "ptif" skill list is refilled even for an
                // unowned pet, in which case fillSkillSlots gives 16 empty slots.
                if (MainFrameController.instance.queueBatchPacket(packet)) break;
                int n22 = packet.readInt();
                String string20 = packet.readString();
                GhostCharacter editPet8 = PetController.findPetById(n22);
                if (editPet8 != null) {
                    editPet8.readValue(string20, packet.body.input);
                }
                Widget v3 = MainMIDlet.getWidget("ptif");
                if ("anmt".equals(string20) && editPet8 != null) {
                    // The sprite is rebuilt only for an owned pet; an "anmt" update for an
                    // unknown pet is skipped.
                    AbstractResource baseAnim3 = editPet8.getBaseAnim();
                    AnimatedSprite sprite3 = (AnimatedSprite)baseAnim3.copyTo((AbstractResource)null, false);
                    editPet8.getCharacter().setAnimation(sprite3);
                    editPet8.notifyChanged("anmt");
                    editPet8.rebuildCachedAnim();
                }
                if (v3 == null) break;
                LayoutPanel skillList3 = (LayoutPanel)v3.findByName("sklt");
                PetController.fillSkillSlots(skillList3, editPet8);
                break;
            case 3326:
                // Removes the pet from the player and clears its "anmt" value.
                GhostCharacter removedPet = PetController.findPetById(packet.readInt());
                Player.removePet(removedPet);
                removedPet.setValue("anmt", null);
                break;
            case 3327:
                // Adds a new pet read from the packet, unless the batch queue took the packet.
                if (MainFrameController.instance.queueBatchPacket(packet)) break;
                GhostCharacter pet5 = new GhostCharacter(packet.body.input, "pet");
                Player.addPet(pet5);
                break;
            case 3348:
                // Layout: name, then animation path; the "yxck" popup shows the name and the
                // animation loaded from the path plus ".anmt", for each widget that exists.
                String string26 = packet.readString();
                String animPath = packet.readString();
                Widget popBox = MainMIDlet.createPopupShown("yxck", null);
                ActionWidget nameBox = (EditBox)popBox.findByName("name");
                if (nameBox != null) {
                    nameBox.setLabel(string26);
                }
                ContentBox animBox = (ContentBox)popBox.findByName("anmt");
                if (animBox != null) {
                    AbstractResource resource = ResourceCache.instance.getResource(new StringBuffer().append(animPath).append(".anmt").toString());
                    AnimatedSprite anim2 = (AnimatedSprite) resource.copyTo((AbstractResource)null, false);
                    animBox.setContent(anim2);
                }
                break;
            case 3329:
                // Reads nothing; only updates "petadanm" visibility from the selected pet's
                // unspent points.
                Widget v4 = MainMIDlet.getWidget("plst");
                if (v4 == null || v4.findByName("petadanm") == null || this.currentPet == null) break;
                v4.findByName("petadanm").setVisibleRaw(this.currentPet.getShort("qiane") > 0);
                break;
            case 3330:
                // Layout: pet id, then the new "name" value.
                int n25 = packet.readInt();
                GhostCharacter editPet10 = PetController.findPetById(n25);
                if (editPet10 != null) {
                    editPet10.readValue("name", packet.body.input);
                }
                break;
            case 3331:
                // Layout: count byte, then per pet an id and its "batt" value; the player's slot
                // is updated, and the list's buttons too when that pet is selected and the list is
                // open.
                int n26 = packet.readByte();
                for (int i9 = 0; i9 < n26; ++i9) {
                    GhostCharacter editPet9 = PetController.findPetById(packet.readInt());
                    if (editPet9 == null) continue;
                    editPet9.readValue("batt", packet.body.input);
                    Player.localPlayer.updatePetSlot(editPet9);
                    Widget panel5 = MainMIDlet.getWidget("plst");
                    if (panel5 == null || this.currentPet != editPet9) continue;
                    PetController.updateTagVisibility(panel5, editPet9);
                }
                break;
            case 3333:
                // Clears the contents of the remembered bag slot; the reference itself is kept.
                this.currentItem.clear();
                break;
            case 3334:
                this.currentEquip = null;
                break;
            default:
                bl = false;
        }
        return bl;
    }

    /**
     * Linear search of the player's pets by id; returns null when no owned pet matches, for
     * example after the pet was released.
     */
    protected static GhostCharacter findPetById(int id) {
        int n = Player.localPlayer.petMap.size();
        for (int i = 0; i < n; ++i) {
            GhostCharacter ghostObj = (GhostCharacter)Player.localPlayer.petMap.getAt(i);
            if (ghostObj.getId() != id) continue;
            return ghostObj;
        }
        return null;
    }
}
