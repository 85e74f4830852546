package unnamed;
import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.util.Hashtable;
import java.util.Vector;

public class ActivityScreen implements ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate {
    public static String[][] entries;
    public static Vector queue;
    public static Widget current;

    public static ActivityScreen instance;
    private static Menu2 mainMenu;
    public static Widget activeMenu;

    protected static String menuKind = "ps";
    public static Entity overlay;
    public static MessageChannel sender = MainMIDlet.gameMenu;

    public Widget zonePanel;
    public Widget bankPanel;
    public Widget buttonW;
    public Widget buttonV;
    public Widget buttonU;
    public Widget statusPanel;
    public Widget buttonR;
    public Widget buttonQ;
    public Widget buttonP;
    public Widget buttonO;
    public Widget buttonN;
    public Widget buttonM;
    public Widget buttonL;
    public Widget buttonMenu;
    public Widget buttonPrice;
    public Widget buttonDesc;
    public Widget bagPanel;
    public ValueNode footerPanel;
    protected ValueNode headerPanel;
    public BaseImage filterButton;

    protected byte businessTaskCount;
    protected byte escortTaskCount;
    protected boolean businessPending;
    protected boolean escortPending;
    protected DataRecord selectedItem;
    protected Player cardState;

    protected DataRecord activeActivity;

    protected Vector entries2;

    protected int bjId = 0;
    protected int pageIndex = 0 ;

    public Hashtable cache = new Hashtable();

    @Override
    public final void finish(int i) {
        if (i == 4368) {
            RiskScene.cursorFrame = -1;
        }
    }

    // Routes a UI command to the handler that owns it; returns false when none took it.
    @Override
    public final boolean accepts(Object command, Object[] args) {
        if (handleGoCommand(command, args)) {
            return true;
        }
        if (handleCommand2(command, args)) {
            return true;
        }
        if (handleOpenCommand(command, args)) {
            return true;
        }
        if (handleTeamAction(command, args)) {
            return true;
        }
        // Checked after the team and class handlers, so an earlier handler that accepts this name
        // consumes it first.
        if ("exrlok".equals(command)) {
            // If onAction(6) reports true, the player only sees the role_exit notice and no
            // message type 2/14 is sent.
            boolean playerLocked = Player.localPlayer.onAction(6);
            if (playerLocked) {
                MainMIDlet.showInfoNoIcon(UiLoader.translate("role_exit"));
            } else {
                sender.newMessage((byte) 2, (byte) 14).enqueue();
            }
            return true;
        }
        if (handleClassAction(command, args)) {
            return true;
        }
        if (handleFindCommand(command, args)) {
            return true;
        }
        if ("efind".equals(command)) {
            clearPending();
            if (RiskScene.instance != null) {
                RiskScene.instance.cancelSelection();
            }
            return true;
        }
        // Outside town this behaves like efind; inside town the active menu is detached and
        // cleared before the next queued entry is processed.
        if ("cfind".equals(command)) {
            if (!Player.localPlayer.isInTown()) {
                clearPending();
                if (RiskScene.instance != null) {
                    RiskScene.instance.cancelSelection();
                }
            } else {
                // activeMenu must be non-null here; detach is called without a check.
                activeMenu.detach();
                activeMenu = null;

                // The fnwy screen opens only when processNextEntry reports that an entry was
                // taken.
                if (processNextEntry()) {
                    if (MainMIDlet.isScreenOther()) {
                        current = MainMIDlet.openScreenAndShow("fnwy", null);
                    } else {
                        current = MainMIDlet.createPopupShown("fnwy", null);
                    }
                }
            }
            return true;
        }
        if ("gathstop".equals(command)) {
            SkillFrame.instance.stopTimer(5256448);
            return true;
        }
        if (handleCommand3(command, args)) {
            return true;
        }
        if (handleGangCommand(command, args)) {
            return true;
        }
        if (handleSqgaCommand(command, args)) {
            return true;
        }

        // Each block below is gated on its widget or popup still being present, so the same
        // command name (menu, onac, chag) can mean different things depending on which screen is
        // open.
        Widget wptkWidget = MainMIDlet.getWidget("wptk");
        if (wptkWidget != null) {
            if ("menu".equals(command)) {
                // Selecting the record that is already current advances a page instead of opening
                // the popup, and drops the selection.
                if (MainFrameController.instance.isCurrentScreen((DataRecord) args[0])) {
                    sender.newMessage((byte) 12, (byte) 3).writeShort(MainFrameController.instance.nextPage()).enqueue();
                    selectedItem = null;
                    return true;
                }

                selectedItem = (DataRecord) args[0];
                Widget popup;
                // The return value is ignored; only the two screen-size checks below decide the
                // layout.
                MainMIDlet.isKeypadOnly();
                // On screens that are neither large nor small, actions go through the wpmn popup;
                // otherwise the wptk widget itself holds the buttons.
                if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                    popup = ((Menu2) wptkWidget).getPopupByName("wpmn");
                    // Paging items are shown only when a previous page, a next page, or more than
                    // one page exists.
                    popup.findByName("pgup").setVisible(MainFrameController.instance.hasPreviousPage());
                    popup.findByName("pgdw").setVisible(MainFrameController.instance.hasNextPage());
                    popup.findByName("jump").setVisible(MainFrameController.instance.isMultiPage());
                    MainMIDlet.showPopup((PopupBox) popup);
                } else {
                    popup = wptkWidget;
                }

                // The label shows the count against a fixed 6, e.g. 2 gives "…thương 2/6 " or
                // "…thương 2、 6 " on large screens.
                ActionWidget businessButton = (ActionWidget) popup.findByName("paos");
                businessButton.setLabel(
                        new StringBuffer().append("Nhiệm vụ uỷ thác chạy thương ")
                                .append(businessTaskCount)
                                .append(MainMIDlet.isLargeScreen() ? "、 " : "/")
                                .append("6 ")
                                .toString());

                ActionWidget escortButton = (ActionWidget) popup.findByName("hus");
                escortButton.setLabel(
                        new StringBuffer().append("Nhiệm vụ uỷ thác hộ tống ")
                                .append(escortTaskCount)
                                .append(MainMIDlet.isLargeScreen() ? "、 " : "/")
                                .append("6 ")
                                .toString());

                // Both pending flags are reset here, so a business or escort send happens only
                // after wppstk or wphstk sets one again.
                businessPending = false;
                escortPending = false;
                return true;
            }

            if ("pgup".equals(command)) {
                sender.newMessage((byte) 12, (byte) 3).writeShort(MainFrameController.instance.previousPage()).enqueue();
                return true;
            }

            if ("pgdw".equals(command)) {
                sender.newMessage((byte) 12, (byte) 3).writeShort(MainFrameController.instance.nextPage()).enqueue();
                return true;
            }

            if ("jump".equals(command)) {
                // The page number is limited to the range from 1 to the page count.
                MainMIDlet.showInput("", 1, MainFrameController.instance.getPageCount(), null, "Nhập số trang");
                return true;
            }

            // Input key events are offered to the input box before onac, so onac sees the value
            // after editing has finished.
            if (MainMIDlet.handleInputKey(command, args)) {
                return true;
            }

            if ("onac".equals(command)) {
                // The typed page is stored as the current page, and the request carries
                // pageOffset() derived from it rather than the raw number.
                int targetPage = MainMIDlet.getInputValue();
                MainFrameController.instance.currentPage = targetPage;
                sender.newMessage((byte) 12, (byte) 3).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                return true;
            }

            // Sends type 12/19 with the "ps" kind; nothing is sent when no record is selected.
            if ("wppstk".equals(command)) {
                if (selectedItem != null) {
                    sender.newMessage((byte) 12, (byte) 19)
                            .writeInt(selectedItem.getId())
                            .writeString("ps")
                            .enqueue();
                    businessPending = true;
                }
                return true;
            }

            // Same request as wppstk but with the "hs" kind, and it marks escort as pending.
            if ("wphstk".equals(command)) {
                if (selectedItem != null) {
                    sender.newMessage((byte) 12, (byte) 19)
                            .writeInt(selectedItem.getId())
                            .writeString("hs")
                            .enqueue();
                    escortPending = true;
                }
                return true;
            }
        }

        Widget wpfnWidget = MainMIDlet.getWidget("wpfn");
        if (wpfnWidget != null) {
            if ("chag".equals(command)) {
                ScrollPane wpfnScroll = (ScrollPane) wpfnWidget.findByName("iner");
                Widget wpfnContent = wpfnScroll.invalidateAncestors();
                ((ChainEffect) wpfnContent.getFirstChild()).invalidateAncestors();
                return true;
            }

            // Remembers "ps" in menuKind, which cxwptk later sends as the kind.
            if ("paos".equals(command)) {
                menuKind = "ps";
                MainMIDlet.isKeypadOnly();
                // Mid-size screens have no toggle group here, so the selection is cleared and
                // businessPending ends up false.
                if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                    selectedItem = null;
                } else {
                    ToggleGroup toggleGroup = (ToggleGroup) wpfnWidget.findByName("pslt");
                    Widget selectedWidget = toggleGroup.getSelected();
                    if (selectedWidget != null) {
                        selectedItem = (DataRecord) selectedWidget.getOwner();
                    } else {
                        selectedItem = null;
                    }
                }

                // A pending flag is only set when there is a selection, and the other kind's flag
                // is always cleared.
                businessPending = selectedItem != null;
                escortPending = false;
                return true;
            }

            if ("hus".equals(command)) {
                menuKind = "hs";
                MainMIDlet.isKeypadOnly();
                if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                    selectedItem = null;
                } else {
                    ToggleGroup toggleGroup = (ToggleGroup) wpfnWidget.findByName("hslt");
                    Widget selectedWidget = toggleGroup.getSelected();
                    if (selectedWidget != null) {
                        selectedItem = (DataRecord) selectedWidget.getOwner();
                    } else {
                        selectedItem = null;
                    }
                }

                escortPending = selectedItem != null;
                businessPending = false;
                return true;
            }

            // The popup is shown only on mid-size screens, but the selection and flags are updated
            // on every size.
            if ("menups".equals(command) || "menuhs".equals(command)) {
                selectedItem = (DataRecord) args[0];
                MainMIDlet.isKeypadOnly();
                if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                    Menu2 menuWidget = (Menu2) wpfnWidget;
                    PopupBox popup = menuWidget.getPopupByName("wpmu");
                    MainMIDlet.showPopup(popup);
                }

                businessPending = false;
                escortPending = false;
                if ("menups".equals(command)) {
                    businessPending = true;
                }
                if ("menuhs".equals(command)) {
                    escortPending = true;
                }
                return true;
            }

            // Uses whichever kind was last chosen with paos or hus, starting as "ps".
            if ("cxwptk".equals(command)) {
                if (selectedItem != null) {
                    sender.newMessage((byte) 12, (byte) 20)
                            .writeInt(selectedItem.getId())
                            .writeString(menuKind)
                            .enqueue();
                }
                return true;
            }
        }

        if (handleBuildCommand(command, args)) {
            return true;
        }
        if (handleRankCommand(command, args)) {
            return true;
        }
        if (handleWmapCommand(command, args)) {
            return true;
        }

        Widget uspopPopup = UiLoader.getCurrentPopup();
        if (uspopPopup != null && "uspop".equals(uspopPopup.name)) {
            if ("uspr".equals(command)) {
                // With no record argument, a different request (5/6) is sent instead of a use-item
                // request.
                if (args[0] != null && args[0] instanceof DataRecord) {
                    GameItem usedItem = (GameItem) ((DataRecord) args[0]).getValue("item");
                    int itemId = usedItem.getId();
                    sender.newMessage((byte) 5, (byte) 3).writeInt(itemId).enqueue();
                    String clisp = usedItem.getString2("clesp");
                    // A script runs only when the item's clesp string is non-empty, and it starts
                    // after the use request has been queued.
                    if (!"".equals(clisp)) {
                        ScriptRunner runner = new ScriptRunner(usedItem.getName(), clisp, usedItem);
                        runner.setHandler(Player.localPlayer);
                        runner.start(false);
                    }
                } else {
                    sender.newMessage((byte) 5, (byte) 6).enqueue();
                }
                return true;
            }
        }

        if (EquipmentController.instance.handleStoreCommand(command, args)) {
            return true;
        }
        if (handleUnusedCommand(command, args)) {
            return true;
        }
        if (handleBsstCommand(command, args)) {
            return true;
        }
        if (handleAction(command, args)) {
            return true;
        }
        if (handleTabAction(command, args)) {
            return true;
        }
        if ("shrm".equals(command)) {
            // Each value flips between 0 and 1 and is saved to the settings right away.
            RiskScene.blockedState = RiskScene.blockedState == 0 ? 1 : 0;
            RiskScene.hideDetails = RiskScene.hideDetails == 0 ? 1 : 0;
            MainMIDlet.userSettings.setInt2("uhmp", RiskScene.blockedState);
            MainMIDlet.userSettings.setInt2("umap", RiskScene.hideDetails);
            MainMIDlet.saveSettings();
            return true;
        }
        if ("snrn".equals(command)) {
            RiskScene.instance.nextQFrame();
            RiskScene.instance.nextPFrame();
            // Both values are written to the same "oname" key, so only animFrameB is kept.
            MainMIDlet.userSettings.setInt2("oname", RiskScene.animFrameA);
            MainMIDlet.userSettings.setInt2("oname", RiskScene.animFrameB);
            MainMIDlet.saveSettings();
            return true;
        }
        // Only reacts on the risk screen; a null argument is stored in footerPanel and then
        // ignored.
        if ("risk".equals(UiLoader.getCurrentScreen().name) && "cz".equals(command)) {
            footerPanel = (ValueNode) args[0];
            if (footerPanel == null) {
                return true;
            }
            System.out.println(new StringBuffer().append("====>").append(footerPanel.getString("type")).toString());
            sender.newMessage((byte) 20, (byte) 1).writeString(footerPanel.getString("type")).enqueue();
            return true;
        }
        if (handlePaymentCommand(command, args)) {
            return true;
        }

        Widget activeScreen;
        MainMIDlet.isKeypadOnly();
        // The recharge form is a screen on mid-size displays and a popup on large and small ones.
        if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
            activeScreen = UiLoader.getCurrentScreen();
        } else {
            activeScreen = UiLoader.getCurrentPopup();
        }

        if (activeScreen != null && "rech".equals(activeScreen.name)) {
            if ("recharge".equals(command)) {
                ValueNode product = activeScreen.getOwner();
                String account = ((TextFieldWidget) activeScreen.findByName("num")).getLabel();
                String cardNumber = ((TextFieldWidget) activeScreen.findByName("psd")).getLabel();

                // Both fields must be non-empty before anything is sent; each blank field has its
                // own notice.
                if (account == null || "".equals(account)) {
                    MainMIDlet.showInfoNoIcon("Số thẻ nạp không thể để trống");
                    return true;
                }

                if (cardNumber == null || "".equals(cardNumber)) {
                    MainMIDlet.showInfoNoIcon("Mật khẩu thẻ nạp không thể để trống");
                    return true;
                }

                MainMIDlet.isKeypadOnly();
                // The form is closed before sending; on mid-size screens this goes through a back
                // action, elsewhere the popup is detached.
                if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                    UiLoader.handleAction(new NamedArgs("!back"));
                } else {
                    activeScreen.detach();
                }

                // Field order must match what the receiver expects: type, id as a short, money,
                // account, then card.
                sender.newMessage((byte) 20, (byte) 2)
                        .writeString(product.getString("type"))
                        .writeShort(product.getInt("id"))
                        .writeInt(product.getInt("money"))
                        .writeString(account)
                        .writeString(cardNumber)
                        .enqueue();
                return true;
            }
        }
        if (handleCustomCommand(command, args)) {
            return true;
        }

        Widget bgxlWidget = MainMIDlet.getWidget("bgxl");
        if (bgxlWidget != null) {
            if ("setrhp".equals(command)) {
                // Each threshold input accepts values from 1 to 99, which fit in the signed byte
                // written by setbgxl.
                MainMIDlet.showInput("", 1, 99, bgxlWidget.findByName("rolehpv"), null);
                return true;
            }
            if ("setrmp".equals(command)) {
                MainMIDlet.showInput("", 1, 99, bgxlWidget.findByName("rolempv"), null);
                return true;
            }
            if ("setphp".equals(command)) {
                MainMIDlet.showInput("", 1, 99, bgxlWidget.findByName("pethpv"), null);
                return true;
            }
            if ("setpmp".equals(command)) {
                MainMIDlet.showInput("", 1, 99, bgxlWidget.findByName("petmpv"), null);
                return true;
            }
            if ("setpzc".equals(command)) {
                MainMIDlet.showInput("", 1, 99, bgxlWidget.findByName("petzcv"), null);
                return true;
            }
            if (MainMIDlet.handleInputKey(command, args)) {
                return true;
            }
            if ("onac".equals(command)) {
                MainMIDlet.getInputWidget();
                return true;
            }
            if ("setbgxl".equals(command)) {
                Packet settingsPacket = sender.newMessage((byte) 2, (byte) 23);
                ActionWidget rolehpBtn = (ActionWidget) bgxlWidget.findByName("rolehp");
                ActionWidget rolehpVal = (TextFieldWidget) bgxlWidget.findByName("rolehpv");
                // Each value is written only when its checkbox is selected; otherwise -1 stands
                // for off. Byte.parseByte throws on an empty or non-numeric label.
                settingsPacket.writeByte(rolehpBtn.isSelected() ? Byte.parseByte(rolehpVal.getLabel()) : -1);
                ActionWidget rolempBtn = (ActionWidget) bgxlWidget.findByName("rolemp");
                ActionWidget rolempVal = (TextFieldWidget) bgxlWidget.findByName("rolempv");
                settingsPacket.writeByte(rolempBtn.isSelected() ? Byte.parseByte(rolempVal.getLabel()) : -1);
                ActionWidget pethpBtn = (ActionWidget) bgxlWidget.findByName("pethp");
                ActionWidget pethpVal = (TextFieldWidget) bgxlWidget.findByName("pethpv");
                settingsPacket.writeByte(pethpBtn.isSelected() ? Byte.parseByte(pethpVal.getLabel()) : -1);
                ActionWidget petmpBtn = (ActionWidget) bgxlWidget.findByName("petmp");
                ActionWidget petmpVal = (TextFieldWidget) bgxlWidget.findByName("petmpv");
                settingsPacket.writeByte(petmpBtn.isSelected() ? Byte.parseByte(petmpVal.getLabel()) : -1);
                ActionWidget petzcBtn = (ActionWidget) bgxlWidget.findByName("petzc");
                ActionWidget petzcVal = (TextFieldWidget) bgxlWidget.findByName("petzcv");
                settingsPacket.writeByte(petzcBtn.isSelected() ? Byte.parseByte(petzcVal.getLabel()) : -1);
                // These two flags use 1 for on and -1 for off, not 0.
                settingsPacket.writeByte(((ActionWidget) bgxlWidget.findByName("zdxg")).isSelected() ? 1 : -1);
                settingsPacket.writeByte(((ActionWidget) bgxlWidget.findByName("zdbz")).isSelected() ? 1 : -1);
                settingsPacket.enqueue();
                return true;
            }
        }

        if (MainMIDlet.getWidget("rewa") != null) {
            if ("sendrewa".equals(command)) {
                TextFieldWidget input = (TextFieldWidget) args[0];
                String code = input.getLabel();
                // pageIndex here holds the reward id picked under menu, not a page number.
                sender.newMessage((byte) 16, (byte) 47).writeInt(pageIndex).writeString(code).enqueue();
                return true;
            }
            if ("menu".equals(command)) {
                ValueNode optionNode = (ValueNode) args[0];
                // A "code" option builds a text field for typing the code; any other option asks
                // for the reward at once with an empty code.
                pageIndex = Integer.parseInt(optionNode.getString("id"));
                if ("code".equals(optionNode.getString("tag"))) {
                    TextFieldWidget sendBtn = new TextFieldWidget();
                    sendBtn.setMaxLength(30);
                    sendBtn.setOnCommit("sendrewa(this)");
                    sendBtn.setLabel2("Hãy nhập mã xác nhận nhận phần thưởng");
                    sendBtn.isFocused();
                } else {
                    sender.newMessage((byte) 16, (byte) 47).writeInt(pageIndex).writeString("").enqueue();
                }
                return true;
            }
        }

        Widget npclPopup = UiLoader.getCurrentPopup();
        if (npclPopup != null && "npcl".equals(npclPopup.name)) {
            if ("findnpc".equals(command)) {
                ValueNode npclNode = (ValueNode) args[0];
                // Only the map id and coordinates are used; sendTradeOffer takes x and y as boxed
                // Integers.
                sendTradeOffer(npclNode.getInt("mapid"), new Integer(npclNode.getInt("x")), new Integer(npclNode.getInt("y")));
                return true;
            }
        }

        Widget hydfWidget = MainMIDlet.getWidget("hydf");
        if (hydfWidget != null) {
            if ("chag".equals(command)) {
                ScrollPane hydfScroll = (ScrollPane) hydfWidget.findByName("inar");
                Widget hydfContent = hydfScroll.invalidateAncestors();
                ((ChainEffect) hydfContent.getFirstChild()).invalidateAncestors();
                return true;
            }
            if ("hydmenu".equals(command)) {
                ValueNode infoNode = (ValueNode) args[0];
                if (infoNode == null) {
                    return true;
                }
                MainMIDlet.isKeypadOnly();
                // On mid-size screens the text is shown as an alert; on other sizes it fills the
                // desc1 area.
                if (!MainMIDlet.isSmallScreen() && !MainMIDlet.isLargeScreen()) {
                    MainMIDlet.showAlertSafe(infoNode.getString("mes"), new String[] { "Quay lại" }, new String[] { "close" });
                } else {
                    Widget descWidget = hydfWidget.findByName("desc1");
                    if (descWidget != null) {
                        ((TextReflow) descWidget).setText(infoNode.getString("mes"));
                    }
                }
                return true;
            }
            if ("jlmenu".equals(command)) {
                headerPanel = (ValueNode) args[0];
                if (headerPanel == null) {
                    return true;
                }
                int state = headerPanel.getInt("state");
                MainMIDlet.isKeypadOnly();
                if (!MainMIDlet.isSmallScreen() && !MainMIDlet.isLargeScreen()) {
                    Menu2 hydfMenu = (Menu2) hydfWidget;
                    PopupBox popup = hydfMenu.getPopupByName("lqmenu");
                    // The lqitem entry is shown only when state is 1, and hidden for any other
                    // value.
                    MainFrameController.instance.setComponentsVisible(popup, state == 1 ? new String[] { "lqitem" } : null, state == 1 ? null : new String[] { "lqitem" });
                    MainMIDlet.showPopup(popup);
                    return true;
                }

                // Only large and small screens reach this point; they apply the toggle and send
                // the id at once, with no popup.
                MainFrameController.instance.applyToggleStates(hydfWidget, state == 1 ? new String[] { "lqitem" } : null, state == 1 ? null : new String[] { "lqitem" });
                EquipmentController.instance.sendToggleItem(headerPanel.getInt("id"));
                return true;
            }
            if ("cklb".equals(command)) {
                // cklb and lqlb act on the record kept by jlmenu and do nothing when none has been
                // picked.
                if (headerPanel == null) {
                    return true;
                }
                EquipmentController.instance.sendToggleItem(headerPanel.getInt("id"));
                return true;
            }
            if ("lqlb".equals(command)) {
                if (headerPanel == null) {
                    return true;
                }
                sender.newMessage((byte) 16, (byte) 49).writeInt(headerPanel.getInt("id")).enqueue();
                return true;
            }
        }

        Widget dljlWidget = MainMIDlet.getWidget("dljl");
        if (dljlWidget != null) {
            if ("menu".equals(command)) {
                ValueNode itemNode = (ValueNode) args[0];
                if (itemNode == null) {
                    return true;
                }

                TextReflow descWidget = (TextReflow) dljlWidget.findByName("desc");
                if (descWidget != null) {
                    // The index must lie inside entries, and column 2 holds the description text.
                    descWidget.setText(entries[itemNode.getInt("index")][2]);
                }
                return true;
            }
            if ("sech".equals(command)) {
                int itemId = Integer.parseInt((String) args[0]);
                EquipmentController.instance.sendToggleItem(itemId);
                return true;
            }
        }

        Widget bjbmWidget = MainMIDlet.getWidget("bjbm");
        if (bjbmWidget != null) {
            if ("inpp".equals(command)) {
                // The input range runs from 100000 up to the owner's bpzj value.
                MainMIDlet.showInput("", 100000, bjbmWidget.getOwner().getInt("bpzj"), bjbmWidget.findByName("bmfi"), null);
                return true;
            }
            if (MainMIDlet.handleInputKey(command, args)) {
                return true;
            }
            if ("onac".equals(command)) {
                bjId = MainMIDlet.getInputValue();
                MainMIDlet.getInputWidget();
                return true;
            }
            if ("bzbm".equals(command)) {
                // When a separate screen is not in use, the typed field value replaces bjId, and
                // parseInt throws on non-numeric text.
                if (!MainMIDlet.isScreenOther()) {
                    TextFieldWidget bjbmField = (TextFieldWidget) bjbmWidget.findByName("bmfi");
                    if (bjbmField != null) {
                        bjId = Integer.parseInt(bjbmField.getLabel());
                    }
                }

                sender.newMessage((byte) 12, (byte) 34).writeInt(bjId).enqueue();
                return true;
            }
        }
        return false;
    }
}
