package unnamed;
import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles the friend, blacklist and team screens: UI commands go through handleCommand3 and server
 * replies through handlePacket3.
 */
public class ActivityScreen implements ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate {

    private static Menu frame;

    public static ActivityScreen instance;
    public static Entity chatPanel;
    public static Vector queue;
    public static Widget current;
    public static Widget activeMenu;
    public static MessageChannel sender = MainMIDlet.gameMenu;

    // list tags of the friend screen
    public static String chatTab = "chat";

    public static String fmailTab = "fmail";
    public ContentBox hanmtList;
    public Widget bagPanel;
    public Widget bodyWidget;
    public Widget buttonGiveBack;
    public Widget buttonDesc;
    public Widget buttonMenu;
    public Widget buttonGname;
    public Widget buttonPrice;
    public Image listPanel;
    public Widget bagPanel2;
    public Widget buttonJump;
    public Widget buttonShout;
    public Widget buttonRoot;
    public Widget buttonNum;
    public Widget buttonOk;
    public Widget buttonPet;
    public Widget clogs1;
    public Widget optionButton;
    public BaseImage opUpIcon;
    public BaseImage nextButton;
    public BaseImage opUpIconScaled;
    public BaseImage filterButton;
    public Widget buttonTitle;
    public AnimatedSprite dianjiAnim;
    public Widget buttonTip;
    public Widget buttonZone;

    public Widget smapButton;
    public Widget rtmeButton;
    public Widget rtkmButton;
    public Widget rtsyButton;
    public Widget roleHead;
    public Widget petHead;
    public Widget muredButton;
    public Widget statusPanel;
    public Widget roleAnim;
    public Widget roleHpBar;
    public Widget roleMpBar;
    public Widget roleExpBar;
    public Widget roleLevel;
    public Widget bankPanel;
    public Widget zonePanel;

    protected DataRecord _currentPlayer;
    public Widget flybu;
    public EditBox bzxd;
    protected ValueNode mapNode;
    protected String label;

    String pageCmd;
    protected Player cardState;
    protected Vector entries2;

    protected int pageIndex = 0;

    public Hashtable cache = new Hashtable();

    protected boolean handleCommand3(Object command, Object[] args) {
        Widget myVar;
        ValueNode mapObjNote = null;
        myVar = MainMIDlet.getWidget("frdy");
        if (myVar == null) {
            return false;
        }
        mapObjNote = myVar.getOwner();

        if ("chag".equals(command)) {
            ScrollPane sc = (ScrollPane) myVar.findByName("iner");
            ChainEffect cfEffect = (ChainEffect) sc.getContent().getFirstChild();
            cfEffect.invalidateAncestors();
            return true;
        }

        // friend list: reload the current page
        else if ("sthyou".equals(command)) {
            // The selection is cleared before reloading, so per-player commands like "chat" and
            // "delfrid" do nothing until a new entry is picked.
            _currentPlayer = null;
            MainFrameController.instance.finishPaging((LayoutPanel) myVar.findByName("hylt"));
            // Message (16, 8) asks for a friend-list page; it carries the page offset as a short,
            // so the offset must fit in 16 bits.
            sender.newMessage((byte) 16, (byte) 8).writeShort(MainFrameController.instance.pageOffset()).enqueue();
            return true;
        }
        // blacklist: reload the current page
        else if ("sthmd".equals(command)) {
            _currentPlayer = null;
            MainFrameController.instance.finishPaging((LayoutPanel) myVar.findByName("helt"));
            // Message (16, 10) is the blacklist equivalent of (16, 8) and is used the same way for
            // every blacklist paging command.
            sender.newMessage((byte) 16, (byte) 10).writeShort(MainFrameController.instance.pageOffset()).enqueue();
            return true;
        }

        else if ("schat".equals(command)) {
            if (MainMIDlet.isLargeScreen()) {
                myVar.detach();
            } else {
                UiLoader.handleAction(new NamedArgs("!back"));
            }
            // Assumes an entry is selected: with _currentPlayer null this throws, unlike the
            // "chat" command, which checks first.
            ChatPanel.instance.setCurrentTarget(_currentPlayer.getName());
            return true;
        }
        else if ("smail".equals(command)) {
            if (MainMIDlet.isLargeScreen()) {
                myVar.detach();
                Widget popup = MainMIDlet.getWidget("msed");
                if (popup != null) {
                    // The name is written only when the mail popup is already open; if it is not,
                    // the name is dropped with no error.
                    popup.getOwner().setValue("snam", _currentPlayer.getName());
                }
            } else {
                UiLoader.handleAction(new NamedArgs("!back"));
                // The screen that becomes current after the back action receives the recipient
                // name, so the back step must come first.
                UiLoader.getCurrentScreen().getOwner().setValue("snam", _currentPlayer.getName());
            }
            return true;
        }

        // a friend list entry was selected
        else if ("sthylt".equals(command)) {
            String[] extraItems = new String[]{"item9", "item6"};
            boolean b1 = MainFrameController.instance.hasPreviousPage();
            boolean b2 = MainFrameController.instance.hasNextPage();
            boolean b3 = MainFrameController.instance.isMultiPage();
            // If the selected record is the list's paging entry, the tap loads the next page
            // instead of selecting a player.
            if (MainFrameController.instance.isCurrentScreen((ValueNode) ((DataRecord) args[0]))) {
                sender.newMessage((byte) 16, (byte) 8).writeShort(MainFrameController.instance.nextPage()).enqueue();
                _currentPlayer = null;
                return true;
            }
            _currentPlayer = (DataRecord) args[0];
            // The return value is ignored, so this call matters only for what it does inside.
            MainMIDlet.isKeypadOnly();
            if (!MainMIDlet.isSmallScreen()) {
                if (MainMIDlet.isLargeScreen()) {
                    MenuPanel menuButton = ((GameScreen) myVar).getButton("hymu");
                    myVar = menuButton;
                    // Only the large-screen popup gets the selected record as owner; the other
                    // layouts read it from _currentPlayer.
                    myVar.setOwnerContainer(_currentPlayer);
                    MainMIDlet.showPopup(menuButton);
                } else {
                    MenuPanel menuPanel = ((Menu) myVar).findPopupBox("hymu");
                    myVar = menuPanel;
                    MainMIDlet.showPopup(menuPanel);
                }
            }

            String[] enables;
            String[] disables;
            if (mapObjNote.getString("tag").equals(chatTab)) {
                // Null entries act as placeholders, so the enable and disable arrays can keep
                // fixed positions while the page flags change.
                enables = new String[]{((b1) ? "item3" : null), ((b2) ? "item4" : null), ((b3) ? "item5" : null), "item7",};
                // Every paging item appears exactly once across both arrays: it is enabled when
                // its flag is true and disabled when it is false.
                disables = new String[]{"item1", "item0", "item2",((b1) ? null : "item3"), ((b2) ? null : "item4"), ((b3) ? null : "item5"), "item8", "item10", "item11", "item12"};
                // Inside the chat and fmail tabs, item9 and item6 are toggled off as well, beyond
                // the items listed in disables.
                MainFrameController.applyToggleStates(myVar, null, extraItems);
            } else if (mapObjNote.getString("tag").equals(fmailTab)) {
                enables = new String[]{((b1) ? "item3" : null), ((b2) ? "item4" : null), ((b3) ? "item5" : null), "item8",};
                disables = new String[]{"item1", "item0", "item2",((b1) ? null : "item3"), ((b2) ? null : "item4"), ((b3) ? null : "item5"), "item6", "item7", "item10", "item11", "item12"};
                MainFrameController.applyToggleStates(myVar, null, extraItems);
            } else {
                enables = new String[]{"item1", "item0", "item2", ((b1) ? "item3" : null), ((b2) ? "item4" : null), ((b3) ? "item5" : null), "item6", "item9", "item10", "item11", "item12"};
                disables = new String[]{((b1) ? null : "item3"), ((b2) ? null : "item4"), ((b3 == false) ? "item5" : null), "item7", "item8"};
            }
            MainFrameController.setComponentsVisible(myVar, enables, disables);
            // Visibility is applied before toggle state, and both calls use the same two arrays.
            MainFrameController.applyToggleStates(myVar, enables, disables);


            return true;
        }
        // a blacklist entry was selected
        else if ("sthmdlt".equals(command)) {

            String id = mapObjNote.getString("tag");
            // In the chat and fmail tabs, the blacklist menu only toggles off hmu0 and hmu9, and
            // the selection is left unchanged.
            if (chatTab.equals(id) || fmailTab.equals(id)) {
                MainFrameController.applyToggleStates(myVar, null, new String[]{"hmu0", "hmu9"});
                return true;
            }
            boolean isPrev = MainFrameController.instance.hasPreviousPage();
            boolean isNext = MainFrameController.instance.hasNextPage();
            boolean isMulti =  MainFrameController.instance.isMultiPage();
            String[] enables;
            String[] disables;
            if (MainFrameController.instance.isCurrentScreen((ValueNode) ((DataRecord) args[0]))) {
                sender.newMessage((byte) 16, (byte) 10).writeShort(MainFrameController.instance.nextPage()).enqueue();
                _currentPlayer = null;
                return true;
            }
            _currentPlayer = (DataRecord) args[0];

            enables = new String[]{("hmu0"), ("hmu1"), ("hmu2"),((isPrev) ? "hmu3" : null), ((isNext) ? "hmu4" : null), ((isMulti) ? "hmu5" : null), "hmu9"};
            disables = new String[]{((isPrev) ? null : "hmu3"), ((isNext) ? null : "hmu4"), ((isMulti) ? null : "hmu5")};
            MainMIDlet.isKeypadOnly();
            // Only the middle screen size opens the "hmdmu" popup; on large and small screens the
            // menu is updated in place.
            if (!MainMIDlet.isSmallScreen() && !MainMIDlet.isLargeScreen()) {
                MenuPanel menuPanel = ((Menu) myVar).findPopupBox("hmdmu");
                myVar = menuPanel;
                MainMIDlet.showPopup(menuPanel);
            }
            MainFrameController.setComponentsVisible(myVar, enables, disables);
            MainFrameController.applyToggleStates(myVar, enables, disables);
            return true;
        }
        else if ("addfrid".equals(command)) {
            MainMIDlet.isKeypadOnly();
            if (MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen()) {
                // On large and small screens the name is read from the inline field "item9"; other
                // devices open a separate text box.
                sendMessage(((TextFieldWidget) myVar.findByName("item9")).getText());
            } else {
                TextFieldWidget jTextfield = new TextFieldWidget();
                // Input is limited to 6 characters; the commit callback sends the text through
                // "addfridtx".
                jTextfield.setMaxLength(6);
                jTextfield.setOnCommit("addfridtx(this)");
                jTextfield.isFocused();
            }
            return true;
        }
        else if ("addfridtx".equals(command)) {
            sendMessage(((TextFieldWidget) args[0]).getText());
            return true;
        }
        else if ("addhmd".equals(command)) {
            MainMIDlet.isKeypadOnly();
            if (MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen()) {
                sendText(((TextFieldWidget) myVar.findByName("hmu9")).getText());
            } else {
                // keypad devices enter the name in a separate text box
                TextFieldWidget create = new TextFieldWidget();
                create.setMaxLength(6);
                create.setOnCommit("addhmdtx(this)");
                create.isFocused();
            }
            return true;
        }

        else if ("addhmdtx".equals(command)) {
            sendText(((TextFieldWidget) args[0]).getText());
            return true;
        } else if ("look".equals(command)) {
            // On large screens the record passed with the command takes precedence over the stored
            // selection, when one is given.
            if ((MainMIDlet.isLargeScreen()) && (args[0] != null)) {
                _currentPlayer = (DataRecord) args[0];
            }
            if (_currentPlayer != null) {
                GameController.openLookView();
            }
            return true;
        }
        else if ("igameinfo".equals(command)) {
            if (_currentPlayer != null) {
                requestGameInfo(_currentPlayer.getId());
            }
            return true;
        }
        else if ("iroleinfo".equals(command)) {
            if (_currentPlayer != null) {
                GameController.instance.removeMessagesOf(_currentPlayer.getId());
            }
            return true;
        }

        else if ("chat".equals(command)) {
            if ((MainMIDlet.isLargeScreen()) && (args[0] != null)) {
                _currentPlayer = (DataRecord) args[0];
            }
            if (_currentPlayer != null) {
                ChatPanel.instance.openPrivate(_currentPlayer.getName());
            }
            return true;
        }
        else if ("delfrid".equals(command)) {
            if ((MainMIDlet.isLargeScreen()) && (args[0] != null)) {
                _currentPlayer = (DataRecord) args[0];
            }
            if (_currentPlayer != null) {
                // Message (16, 9) removes a friend and carries the player id as an int.
                sender.newMessage((byte) 16, (byte) 9).writeInt(_currentPlayer.getId()).enqueue();
            }
            return true;
        }
        else if ("delhmd".equals(command)) {
            if (MainMIDlet.isLargeScreen()) {
                // Unlike "delfrid", this step does not check args[0], so on large screens a null
                // argument clears the selection and nothing is sent.
                _currentPlayer = (DataRecord) args[0];
            }
            if (_currentPlayer != null) {
                // Message (16, 11) removes a blacklist entry and carries the player id as an int.
                sender.newMessage((byte) 16, (byte) 11).writeInt(_currentPlayer.getId()).enqueue();
            }
            return true;
        }

        else if ("pgup".equals(command)) {
            // "hy" means the friend list and "hmd" the blacklist; any other value is accepted and
            // ignored.
            String s = (String) args[0];
            if ("hy".equals(s)) {
                sender.newMessage((byte) 16, (byte) 8).writeShort(MainFrameController.instance.previousPage()).enqueue();
                return true;
            } else if ("hmd".equals(s)) {
                sender.newMessage((byte) 16, (byte) 10).writeShort(MainFrameController.instance.previousPage()).enqueue();
                return true;
            } else {
                return true;
            }


        }
        else if ("pgdw".equals(command)) {
            String s = (String) args[0];
            if ("hy".equals(s)) {
                sender.newMessage((byte) 16, (byte) 8).writeShort(MainFrameController.instance.nextPage()).enqueue();
                return true;
            } else if ("hmd".equals(s)) {
                sender.newMessage((byte) 16, (byte) 10).writeShort(MainFrameController.instance.nextPage()).enqueue();
                return true;
            } else {
                return true;
            }

        }
        // ask for a page number; the answer arrives as "onac"
        else if ("jump".equals(command)) {
            // The list name is kept here because the typed page number comes back later through
            // "onac", without it.
            pageCmd = (String) args[0];
            // The input is limited to pages 1 through the current page count.
            MainMIDlet.showInput("", 1, MainFrameController.instance.getPageCount(), null, "Nh\u1eadp s\u1ed1 trang");
            return true;
        }
        else if (MainMIDlet.handleInputKey(command, args)) {
            return true;
        }
        else if ("onac".equals(command)) {
            int num = MainMIDlet.getInputValue();
            // An invalid page number leaves currentPage unchanged and sends nothing.
            if (MainFrameController.instance.isPageValid(num)) {
                MainFrameController.instance.currentPage = num;
                if ("hy".equals(pageCmd)) {
                    // pageOffset() is read after currentPage is set, so the request is for the
                    // page that was typed.
                    sender.newMessage((byte) 16, (byte) 8).writeShort(MainFrameController.instance.pageOffset()).enqueue();


                } else if ("hmd".equals(pageCmd)) {
                    sender.newMessage((byte) 16, (byte) 10).writeShort(MainFrameController.instance.pageOffset()).enqueue();

                } else {
                    return true;
                }

            }
            return true;
        }
        else if ("cgam".equals(command)) {
            reset();
            return true;
        }

        else if ("addteam".equals(command)) {
            if (_currentPlayer != null) {
                // Message (16, 3) carries the selected player's id as an int, and (16, 4) below
                // does the same.
                sender.newMessage((byte) 16, (byte) 3).writeInt(_currentPlayer.getId()).enqueue();
            }
            return true;
        }
        else if ("yqteam".equals(command)) {
            if (_currentPlayer != null) {
                sender.newMessage((byte) 16, (byte) 4).writeInt(_currentPlayer.getId()).enqueue();
            }
            return true;
        }
        else if ("addbt".equals(command)) {
            if (_currentPlayer != null) {
                ActionHandler.sendCommand("", _currentPlayer.getId());
            }
            // Unlike the other branches, this one returns false even when it handles the command.
            return false;
        }
        return false;
    }

    // loads the "risk" frame once and caches its widgets and images
    public final Menu loadRiskScreen() {
        if (frame == null) {
            frame = MainMIDlet.loadFrame("risk", null);
            smapButton = frame.findByName("smap");
            rtmeButton = frame.findByName("rtme");
            rtkmButton = frame.findByName("rtkm");
            rtsyButton = frame.findByName("rtsy");
            roleHead = frame.findByName("rhead");
            petHead = frame.findByName("phead");
            muredButton = frame.findByName("mured");
            statusPanel = frame.findByName("bful");
            buttonPrice = frame.findByName("ppos");

            buttonTitle = frame.findByName("rtra");

            buttonOk = frame.findByName("onme");
            buttonNum = frame.findByName("mapn");
            buttonRoot = frame.getItem((Object) "tkzy");
            buttonTip = frame.findByName("roleupge");
            buttonZone = frame.findByName("sevshow");
            bzxd = ((EditBox) frame.findByName("bzxd"));

            MainMIDlet.isDebugLog();

            if (MainMIDlet.isLargeScreen()) {
                optionButton = frame.findByName("opte");
                opUpIcon = (BaseImage) ResourceCache.instance.getResourceDirect("ui_op_00.cpng");
                nextButton = (BaseImage) ResourceCache.instance.getResourceDirect("ui_op_10.cpng");
                opUpIconScaled = (BaseImage) opUpIcon.copyTo((ImageTarget) null, true);
                opUpIconScaled.setAlpha(100);
                filterButton = (BaseImage) nextButton.copyTo((ImageTarget) null, true);
                filterButton.setAlpha(100);
                bagPanel2 = frame.findByName("slmap");
                buttonJump = frame.findByName("goroinfo");
                buttonShout = frame.findByName("gopeinfo");

                buttonPet = frame.findByName("clogs");
                clogs1 = frame.findByName("clogs1");

                flybu = frame.findByName("flybu");
                if (flybu != null) {
                    // The "flybu" button is shown only when the local player's grade is 20 or
                    // higher.
                    if (Player.localPlayer.getShort("grade") >= 20) {
                        flybu.setVisible(true);
                    } else {
                        flybu.setVisible(false);
                    }
                }
            } else {
                MainMIDlet.isOffline();
                PropertyBundle pay = (PropertyBundle) ResourceCache.instance.getResourceDirect("pay.bprp");
                // payment items are looked up per channel, falling back to the default list
                String key = "mitems." + ((MainMIDlet.channelCode.indexOf(".") == -1) ? MainMIDlet.channelCode : MainMIDlet.channelCode.substring(0, MainMIDlet.channelCode.indexOf(".")));
                Object obj = pay.getObject((Object) key);
                String[] items;
                // One item may be stored as a single string; it is wrapped in an array so both
                // forms go through the same loop.
                if (obj instanceof String) {
                    items = new String[1];
                    items[0] = (String) obj;
                } else {
                    items = pay.getStringArray(key);
                }
                // If the channel has no entry, the generic "mitems" list is used; if that is
                // missing too, no payment rows are added.
                if (items == null) {
                    items = pay.getStringArray("mitems");
                }
                if (items != null) {
                    LayoutPanel layoutPanel = (LayoutPanel) frame.findByName("rech");
                    int num = 1;
                    if (layoutPanel != null) {
                        Widget recordItem = layoutPanel.findByName("czjl");
                        // Index 0 is never used; row n gets keyCodes[n], so items plus the record
                        // row can number at most 10 before the index runs past the array.
                        int[] keyCodes = new int[]{0, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288};
                        for (int i = 0; i < items.length; ++i) {
                            ValueNode load = new ValueNode();
                            load.setValue("type", items[i]);
                            String[] itemInfo = pay.getStringArray(items[i]);
                            // Each item's array needs at least two entries: [0] is the title and
                            // [1] is the option.
                            load.setValue("opt", itemInfo[1]);
                            MainMIDlet.isKeypadOnly();
                            if (MainMIDlet.isSmallScreen()) {
                                itemInfo[0] = MainFrameController.cutAtLast(itemInfo[0], "N\u1ea1p th\u1ebb ");
                                load.setValue("title", itemInfo[0]);
                                layoutPanel.addItem(load).setOwnerContainer(load);
                            } else {
                                // The title is prefixed with its key number; for example, the
                                // second row becomes "2" followed by its title.
                                load.setValue("title", num + itemInfo[0]);
                                Widget item = layoutPanel.addItem(load);
                                item.setOwnerContainer(load);
                                item.setProperty(keyCodes[num], "key");
                                num++;
                            }
                        }
                        MainMIDlet.isKeypadOnly();
                        if (MainMIDlet.isSmallScreen()) {
                            layoutPanel.addChild(recordItem);
                        } else {
                            String title = ((TextWidget) recordItem.findByName("title")).getText();
                            ((TextWidget) recordItem.findByName("title")).setText(num + title);
                            layoutPanel.addChild(recordItem).setProperty(keyCodes[num], "key");
                        }
                        MainMIDlet.isKeypadOnly();
                        if (MainMIDlet.isSmallScreen()) {
                            // pad the list with empty rows before the last item
                            Widget tailItem = layoutPanel.findByName("fhsj");
                            // The padding starts at items.length + 2, so with 3 items the rows at
                            // indexes 5 to 11 are added: 7 empty rows.
                            for (int i = items.length + 2; i < 12; ++i) {
                                ValueNode emptyNode = new ValueNode();
                                layoutPanel.addItem(emptyNode).setOwnerContainer(emptyNode);
                            }
                            layoutPanel.addChild(tailItem);
                        }
                    }
                }
            }
            RiskScene.healthBar = ResourceCache.instance.getResource("ui_hp_1.cpng").getImage();
            RiskScene.staminaBar = ResourceCache.instance.getResource("ui_mp_1.cpng").getImage();
            RiskScene.moraleBar = ResourceCache.instance.getResource("ui_ex_1.cpng").getImage();
            RiskScene.healthBarAlt = ResourceCache.instance.getResource("ui_hp_01.cpng").getImage();
            RiskScene.staminaBarAlt = ResourceCache.instance.getResource("ui_mp_01.cpng").getImage();
            RiskScene.moraleBarAlt = ResourceCache.instance.getResource("ui_ex_01.cpng").getImage();

            // roleHead and petHead are used without null checks, so the "risk" frame must contain
            // "rhead" and "phead".
            roleAnim = roleHead.findByName("hanmt");
            roleHpBar = roleHead.findByName("hpc");
            roleMpBar = roleHead.findByName("mpc");
            roleExpBar = roleHead.findByName("expc");
            roleLevel = roleHead.findByName("levc");
            bankPanel = roleHead.findByName("radd");
            zonePanel = roleHead.findByName("radd1");
            if (bankPanel != null) {
                // The add buttons start hidden; setVisibleRaw is used here rather than setVisible.
                bankPanel.setVisibleRaw(false);
            }
            if (zonePanel != null) {
                zonePanel.setVisibleRaw(false);
            }
            hanmtList = ((ContentBox) petHead.findByName("hanmt"));
            bagPanel = petHead.findByName("hpc");
            bodyWidget = petHead.findByName("mpc");
            buttonGiveBack = petHead.findByName("expc");
            buttonDesc = petHead.findByName("levc");
            buttonMenu = petHead.findByName("padd");
            buttonGname = petHead.findByName("padd1");
            if (buttonMenu != null) {
                buttonMenu.setVisibleRaw(false);
            }
            if (buttonGname != null) {
                buttonGname.setVisibleRaw(false);
            }
            listPanel = ResourceCache.instance.getResource("ui_p_full.cpng").getImage();
            MainMIDlet.isKeypadOnly();
            if (MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen()) {
                dianjiAnim = (AnimatedSprite) ResourceCache.instance.getResourceDirect("dianji.anmt");
            }
        }
        return frame;
    }

    protected boolean handlePacket3(Packet packet) {
        String id;
        switch (packet.getRoute()) {
            case 0x1005:
            case 0x1010:
            case 0x1011:
            case 0x1013:
                // These four replies all reopen the team screen.
                handleGoCommand("go", new String[]{"team"});
                return true;
            // own team members
            case 0x100E: {
                Widget widget = MainMIDlet.getWidget("team");
                cardState = null;
                if (widget == null) {
                    // If the team screen is not open, it is created so the member list can be
                    // filled.
                    widget = MainMIDlet.openAndShowWidget("team", new ValueNode());
                }
                LayoutPanel layoutPanel = ((LayoutPanel) widget.findByName("mytmlt"));
                layoutPanel.invalidateAncestors();
                short num1 = packet.readShort();
                for (short i = 0; i < num1; ++i) {
                    Player node = new Player();
                    int id2 = packet.readInt();
                    String name = packet.readString();
                    short sta = packet.readShort();
                    String s3 = packet.readString();
                    String s5 = packet.readString();
                    int petId = packet.readInt();
                    // Every field is read even when it is not shown, so the packet stays aligned;
                    // a team of one adds no rows.
                    if (num1 > 1) {
                        node.setInt2("id", id2);
                        node.setString("name", name);
                        node.setInt2("petid", petId);
                        node.setInt2("memb", num1);
                        // bit 2 of the state marks a member who is temporarily away
                        if (i != 0 || (sta & 0x2) == 0x2) {
                            if ((sta & 0x2) == 0x2) {
                                node.setValue("left", name + "[T\u1ea1m tho\u00e1t]");
                            } else {
                                node.setValue("left", name);
                            }
                        } else {
                            node.setValue("left", name + "[\u0110\u1ed9i tr\u01b0\u1edfn]");
                        }
                        node.setValue("right", s3);
                        node.setValue("mid", s5);
                        layoutPanel.addItem(node);
                    }
                }
                // The team's tag string follows the member list; an empty tag clears the
                // description.
                String str1 = packet.readString();
                widget.getOwner().setValue("zfnam", TextConfig.getGlobalTitle(str1) == null ? "" : TextConfig.getGlobalTitle(str1));
                widget.getOwner().setValue("zftag", str1);
                widget.getOwner().setValue("desc", str1.equals("") ? "" : UiLoader.translate(str1 + "_mes"));
                MainMIDlet.isKeypadOnly();
                if (MainMIDlet.isSmallScreen()) {

                    id = "rinftm";
                    String id1 = "prvtm";
                    String id2 = "apptm";
                    String id3 = "kicktm";
                    String id4 = "awaytm";
                    String id5 = "retntm";
                    String id6 = "leavtm";
                    // On small screens, all team action items start toggled off.
                    MainFrameController.applyToggleStates(widget, null, new String[]{id, id1, id2, id3, id4, id5, id6});
                    id = "tminfo";
                    id1 = "jnteam";
                    MainFrameController.applyToggleStates(widget, null, new String[]{id, id1});
                }
                return true;
            }
            // teams found by search
            case 0x100F: {
                LayoutPanel layoutPanel = ((LayoutPanel) UiLoader.getCurrentScreen().findByName("fdtmlt"));
                layoutPanel.invalidateAncestors();
                short num2 = packet.readShort();
                // Each team found carries an int id followed by three strings.
                for (short i = 0; i < num2; ++i) {
                    Player node = new Player();
                    node.setInt2("id", packet.readInt());
                    node.setValue("left", packet.readString());
                    node.setValue("mid", packet.readString());
                    node.setValue("right", packet.readString());
                    layoutPanel.addItem(node);
                }
                return true;
            }

            case 0x1012: {
                String tab =packet.readString();
                // The packet's text is shown in an alert with a single button that closes it.
                MainMIDlet.showAlertSafe(tab, new String[]{"Quay l\u1ea1i"}, new String[]{"close"});
                return true;
            }
        }
        return false;
    }
}
