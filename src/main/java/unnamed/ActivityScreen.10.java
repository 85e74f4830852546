package unnamed;
import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Dispatches menu and list commands for several screens; each handle method returns true only when
 * it consumed the command, so a caller can try the next handler when it returns false.
 */
public class ActivityScreen implements ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate
{

    private static Menu2 frame;
    public static ActivityScreen instance;
    public static Vector queue = null;
    public static Widget current;
    public static MessageChannel sender = MainMIDlet.messageChannel;
    protected static String mode = "xx";
    public ContentBox hanmtList;
    public Widget buttonDesc;
    public Snapshot filterButton;
    protected DataRecord selectedItem;
    protected String action;
    protected DataRecord currentItem;
    public ValueNode footerPanel;
    protected Player cardState;
    protected Vector entries2;
    public Widget buttonL;
    public Widget buttonM;
    public Widget buttonN;
    public Widget buttonO;
    public Widget buttonP;
    public Widget buttonQ;
    public Widget buttonR;
    public Widget statusPanel;
    public Widget buttonU;
    public Widget bankPanel;
    public Widget zonePanel;

    public Hashtable cache = new Hashtable();

    protected boolean handleGangCommand(Object command, Object[] args) {

        PopupBox popup = null;

        Widget menuFrame = null;
        boolean isTrue = false;

        if ("exitgang".equals(command)) {
            sender.newMessage((byte) 12, (byte) 7).putInt(Player.localPlayer.getId()).send();
            isTrue = true;
        } else if ("disgang".equals(command)) {
            sender.newMessage((byte) 12, (byte) 2).send();
            isTrue = true;
        } else if ((menuFrame = MainMIDlet.findScreen("gang")) == null) {
            // the gang screen is not open
        } else if ("chag".equals(command)) {
            ((ChainEffect) ((ScrollPane) menuFrame.find("iner")).getContent().getSelected()).toggle();
            isTrue = true;
        } else if ("xx".equals(command)) {
            isTrue = true;
            selectedItem = null;
            mode = "xx";
            MainFrameController.toggleItems(menuFrame, null, new String[]{"mu", "page"});
        } else if ("cy".equals(command)) {
            isTrue = true;
            selectedItem = null;
            mode = "cy";
            MainFrameController.toggleItems(menuFrame, new String[]{"mu", "page"}, null);
            MainFrameController.instance.bindList((LayoutPanel) menuFrame.find("cylt"));
            sender.newMessage((byte) 12, (byte) 3).putShort(MainFrameController.instance.currentPage()).send();
        } else if ("sq".equals(command)) {

            selectedItem = null;
            mode = "sq";
            MainFrameController.toggleItems(menuFrame, new String[]{"mu", "page"}, null);
            MainFrameController.instance.bindList((LayoutPanel) menuFrame.find("sqlt"));
            sender.newMessage((byte) 12, (byte) 15).putShort(MainFrameController.instance.currentPage()).send();
            isTrue = true;
        } else if ("cymenu".equals(command)) {
            // The list's trailing "next page" entry is a real record, so it must be tested before
            // treating args[0] as a member; tapping it requests the next page and clears the
            // selection instead of opening the popup.
            if (MainFrameController.instance.isNextPageItem((ValueNode) (DataRecord) args[0])) {
                sender.newMessage((byte) 12, (byte) 3).putShort(MainFrameController.instance.nextPage()).send();
                selectedItem = null;
                isTrue = true;
            } else {
                selectedItem = (DataRecord) args[0];
                popup = (((Menu2) menuFrame).getPopup("cymu"));
                // The UI kind is re-detected before each check, so the popup layout follows the
                // current display mode rather than one cached when the screen opened.
                MainMIDlet.detectUi();
                if (MainMIDlet.isSimpleUi()) {
                    MainFrameController.toggleItems(popup, new String[]{"it3", "it4", "it5", "it6", "it7"}, null);
                } else {
                    // Each paging item appears in exactly one of the two arrays: the first array
                    // gets it when the move is possible, the second array gets it otherwise, and
                    // the other slot holds null.
                    MainFrameController.toggleItems(popup, new String[]{MainFrameController.instance.hasPrevPage() ? "it0" : null, MainFrameController.instance.hasNextPage() ? "it1" : null, MainFrameController.instance.canJumpPage() ? "it2" : null, "it3", "it4", "it5", "it6", "it7"},
                            new String[]{
                                MainFrameController.instance.hasPrevPage() ? null : "it0",
                                MainFrameController.instance.hasNextPage() ? null : "it1",
                                MainFrameController.instance.canJumpPage() ? null : "it2"
                            });
                }
                MainMIDlet.showPopup(popup);
                isTrue = true;
            }
        } else if ("sqmenu".equals(command)) {
            // Same layout as "cymenu", but paged list requests use message 15 instead of 3.
            if (MainFrameController.instance.isNextPageItem((ValueNode) (DataRecord) args[0])) {
                sender.newMessage((byte) 12, (byte) 15).putShort(MainFrameController.instance.nextPage()).send();
                selectedItem = null;
                isTrue = true;
            } else {
                selectedItem = (DataRecord) args[0];
                popup = (((Menu2) menuFrame).getPopup("sqmu"));
                MainMIDlet.detectUi();
                if (MainMIDlet.isSimpleUi()) {
                    MainFrameController.toggleItems(popup, null, null);

                } else {
                    MainFrameController.toggleItems(popup, new String[]{MainFrameController.instance.hasPrevPage() ? "sq0" : null, MainFrameController.instance.hasNextPage() ? "sq1" : null, MainFrameController.instance.canJumpPage() ? "sq2" : null},
                            new String[]{
                                MainFrameController.instance.hasPrevPage() ? null : "sq0",
                                MainFrameController.instance.hasNextPage() ? null : "sq1",
                                MainFrameController.instance.canJumpPage() ? null : "sq2"
                            });
                }
                MainMIDlet.showPopup(popup);
                isTrue = true;
            }
        } else if ("pgup".equals(command)) {
            isTrue = true;
            // The mode chosen last by "cy" or "sq" picks which list is paged: 3 for "cy" and 15
            // for anything else, including the starting "xx" mode.
            int tmp = "cy".equals(mode) ? 3 : 15;
            sender.newMessage((byte) 12, (byte) tmp).putShort(MainFrameController.instance.prevPage()).send();
        } else if ("pgdw".equals(command)) {
            isTrue = true;
            int tmp = "cy".equals(mode) ? 3 : 15;
            sender.newMessage((byte) 12, (byte) tmp).putShort(MainFrameController.instance.nextPage()).send();
        } else if ("jump".equals(command)) {
            // The input is bounded from 1 to the page count; the number typed comes back through
            // the "onac" command.
            MainMIDlet.showInput("", 1, MainFrameController.instance.pageCount(), null, "Nh\u1eadp s\u1ed1 trang");
            isTrue = true;
        } else if (MainMIDlet.handleSharedCommand(command, args)) {
            isTrue = true;
        } else if ("onac".equals(command)) {
            // The typed page is stored without a range check here, unlike the "bsst" handler;
            // currentPage() then reports it to the server.
            int idx = MainMIDlet.getInputNumber();
            MainFrameController.instance.page = idx;
            int tmp = "cy".equals(mode) ? 3 : 15;
            sender.newMessage((byte) 12, (byte) tmp).putShort(MainFrameController.instance.currentPage()).send();
            isTrue = true;
        } else if ("cyif".equals(command)) {
            // Commands that act on a member do nothing without a selection but still report the
            // command as handled, so a stale or cleared selection never reaches another handler.
            if (selectedItem != null)
                RoleInfoView.showSelected();
            isTrue = true;

        } else if ("igameinfo".equals(command)) {
            if (selectedItem != null)
                sender.newMessage((byte) 12, (byte) 9).putInt(selectedItem.getId()).send();
            isTrue = true;
        } else if ("iroleinfo".equals(command)) {
            if (selectedItem != null)
                RoleInfoView.instance.showRole(selectedItem.getId());
            isTrue = true;
        } else if ("addhy".equals(command)) {
            if (selectedItem != null) {
                getBoardProperty(selectedItem.getId());
            }
            isTrue = true;
        } else if ("pftk".equals(command)) {
            if (selectedItem != null) {
                popup = ((Menu2) menuFrame).getPopup("pfmu");
                MainMIDlet.showPopup(popup);
            }
            isTrue = true;
        }
        else if ("rmzw".equals(command)) {
            if (selectedItem != null) {
                PopupBox menu = ((Menu2) menuFrame).getPopup("rmmu");
                MainMIDlet.showPopup(menu);
            }
            isTrue = true;
        }
        else if ("zcbp".equals(command)) {
            if (selectedItem != null) {
                sender.newMessage((byte) 12, (byte) 7).putInt(selectedItem.getId()).send();
            }
            isTrue = true;
        }
        else if ("zqt".equals(command)) {
            if (selectedItem != null) {
                // The two strings and the two params repeat the same pair, first "tk" then "zw";
                // this screen is set as the packet's listener so the reply comes back to it.
                Packet h = sender.newMessage((byte) 12, (byte) 8).putInt(selectedItem.getId()).putString("zq").putString("bz").putParam("tk", "zq").putParam("zw", "bz");
                h.listener = instance;
                h.send();
            }
            isTrue = true;
        } else if ("bht".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).putInt(selectedItem.getId()).putString("bh").putString("bz").putParam("tk", "bh").putParam("zw", "bz");
                h.listener = instance;
                h.send();
            }
            isTrue = true;
        } else if ("xwt".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).putInt(selectedItem.getId()).putString("xw").putString("bz").putParam("tk", "xw").putParam("zw", "bz");
                h.listener = instance;
                h.send();
            }
            isTrue = true;
        } else if ("qlt".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).putInt(selectedItem.getId()).putString("ql").putString("bz").putParam("tk", "ql").putParam("zw", "bz");
                h.listener = instance;
                h.send();
            }
            isTrue = true;
        }
        else if ("rmhbz".equals(command)) {
            if (selectedItem != null) {
                // An empty "tk" value is sent together with the "vboss" value for "zw".
                Packet h = sender.newMessage((byte) 12, (byte) 8).putInt(selectedItem.getId()).putString("").putString("vboss").putParam("tk", "").putParam("zw", "vboss");
                h.listener = instance;
                h.send();
            }
            isTrue = true;
        } else if ("none".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).putInt(selectedItem.getId()).putString("").putString("bz").putParam("tk", "").putParam("zw", "bz");
                h.listener = instance;
                h.send();
            }
            isTrue = true;
        } else if ("rmzqt".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).putInt(selectedItem.getId()).putString("zq").putString("tz").putParam("tk", "zq").putParam("zw", "tz");
                h.listener = instance;
                h.send();
            }
            isTrue = true;
        } else if ("rmbht".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).putInt(selectedItem.getId()).putString("bh").putString("tz").putParam("tk", "bh").putParam("zw", "tz");
                h.listener = instance;
                h.send();
            }
            isTrue = true;
        } else if ("rmxwt".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).putInt(selectedItem.getId()).putString("xw").putString("tz").putParam("tk", "xw").putParam("zw", "tz");
                h.listener = instance;
                h.send();
            }
            isTrue = true;
        } else if ("rmqlt".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).putInt(selectedItem.getId()).putString("ql").putString("tz").putParam("tk", "ql").putParam("zw", "tz");
                h.listener = instance;
                h.send();
            }
            isTrue = true;
        } else if ("rmbz".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).putInt(selectedItem.getId()).putString("").putString("bz").putParam("tk", "").putParam("zw", "bz");
                h.listener = instance;
                h.send();
            }
            isTrue = true;
        } else if ("pzsq".equals(command)) {
            if (selectedItem != null) {
                // Only the value 1 or 0 after the "sqid" differs between "pzsq" and "jjsq".
                sender.newMessage((byte) 12, (byte) 14).putInt(selectedItem.getInt("sqid")).putByte(1).send();
            }
            isTrue = true;
        } else if ("jjsq".equals(command)) {
            if (selectedItem != null) {
                sender.newMessage((byte) 12, (byte) 14).putInt(selectedItem.getInt("sqid")).putByte(0).send();
            }
            isTrue = true;
        } else if ("qklb".equals(command)) {
            sender.newMessage((byte) 12, (byte) 16).send();
            isTrue = true;
        } else
            isTrue = false;

        return isTrue;
    }

    /**
     * Handles the "sqga" list; it returns false at once when that screen is not open. isTrue
     * starts as true, and the branches set it again anyway.
     */
    protected boolean handleSqgaCommand(Object command, Object[] args) {

        boolean isTrue = true;
        Widget frame = MainMIDlet.findScreen("sqga");
        if (frame == null) {
            isTrue = false;
        } else if ("menu".equals(command)) {
            // The paging entry requests the next page with message 11; any other record becomes
            // the selection.
            if (MainFrameController.instance.isNextPageItem((ValueNode) (DataRecord) args[0])) {
                sender.newMessage((byte) 12, (byte) 11).putShort(MainFrameController.instance.nextPage()).send();
                selectedItem = null;
                isTrue = true;
            } else {
                selectedItem = (DataRecord) args[0];
                MainMIDlet.detectUi();
                // On keypad or simple UI no popup is shown, but the record is still selected.
                if (MainMIDlet.isKeypadUi() || MainMIDlet.isSimpleUi()) {

                } else {
                    PopupBox menu = ((Menu2) frame).getPopup("sqjb");
                    menu.findItem("it1").setEnabled(MainFrameController.instance.hasPrevPage());
                    menu.findItem("it2").setEnabled(MainFrameController.instance.hasNextPage());
                    menu.findItem("it3").setEnabled(MainFrameController.instance.canJumpPage());

                    MainMIDlet.showPopup(menu);
                }

                isTrue = true;
            }
        } else if ("pgup".equals(command)) {
            sender.newMessage((byte) 12, (byte) 11).putShort(MainFrameController.instance.prevPage()).send();
            isTrue = true;
        } else if ("pgdw".equals(command)) {
            sender.newMessage((byte) 12, (byte) 11).putShort(MainFrameController.instance.nextPage()).send();
            isTrue = true;
        } else if ("jump".equals(command)) {
            MainMIDlet.showInput("", 1, MainFrameController.instance.pageCount(), null, "Nh\u1eadp s\u1ed1 trang");
            isTrue = true;

        } else if (MainMIDlet.handleSharedCommand(command, args)) {
            isTrue = true;
        } else if ("onac".equals(command)) {
            MainMIDlet.detectUi();
            // Keypad and simple UI ignore "onac" here and only mark it handled; other UIs close
            // the input first, then read the page number.
            if (MainMIDlet.isKeypadUi() || MainMIDlet.isSimpleUi()) {

            } else {
                MainMIDlet.closeInput();
                int idx = MainMIDlet.getInputNumber();
                MainFrameController.instance.page = idx;
                sender.newMessage((byte) 12, (byte) 11).putShort(MainFrameController.instance.currentPage()).send();
            }
            isTrue = true;
        } else if ("findbp".equals(command)) {
            MainMIDlet.detectUi();
            // Keypad and simple UI type the search id into the screen's own "txt" field; other UIs
            // open the "srbp" screen, whose text is read later through UiLoader.inputScreen().
            if (MainMIDlet.isKeypadUi() || MainMIDlet.isSimpleUi()) {
                Widget buttonFind = (Widget) ((TextFieldWidget) frame.find("txt"));
                MainMIDlet.showInput("", 0, ((TextFieldWidget) buttonFind).getMaxLength(), (TextFieldWidget) buttonFind, "S\u1ed1 hi\u1ec7u bang ph\u00e1i");
            } else {
                MainMIDlet.openScreen("srbp", null);
            }
            isTrue = true;
        } else if ("bpbh".equals(command)) {
            Widget buttonFind = (Widget) ((TextFieldWidget) UiLoader.inputScreen().find("txt"));
            MainMIDlet.showInput("", 0, ((TextFieldWidget) buttonFind).getMaxLength(), (TextFieldWidget) buttonFind, "S\u1ed1 hi\u1ec7u bang ph\u00e1i");
            isTrue = true;
        } else if ("srchok".equals(command)) {
            String tmp = null;
            MainMIDlet.detectUi();
            // The text is read from the same field that "findbp" filled for the current UI kind.
            if (MainMIDlet.isKeypadUi() || MainMIDlet.isSimpleUi()) {
                tmp = ((ActionWidget) frame.find("txt")).getText();
            } else {
                tmp = ((ActionWidget) UiLoader.inputScreen().find("txt")).getText();
            }
            // An empty or null entry is accepted silently and nothing is sent.
            if (tmp == null || "".equals(tmp)) {
                isTrue = true;
            } else {

                // Integer.parseInt throws NumberFormatException on text that is not a number; the
                // length limit comes from the field's getMaxLength.
                int id = Integer.parseInt(tmp);
                sender.newMessage((byte) 12, (byte) 17).putInt(id).send();
                isTrue = true;
            }
        } else if ("sqjoy".equals(command)) {
            if (selectedItem != null)
                MainMIDlet.openScreen("jyif", selectedItem);
            isTrue = true;
        } else if ("sqjybp".equals(command)) {
            if (selectedItem != null) {
                sender.newMessage((byte) 12, (byte) 12).putInt(selectedItem.getId()).send();
            }
            isTrue = true;
        } else {
            isTrue = false;
        }
        return isTrue;
    }

    @Override
    public final String getName3() {
        return "RiskFrameTask";
    }

    public boolean handleCustomCommand(Object o, Object[] aobj) {
        return false;
    }

    /**
     * Runs only while the current screen is "paylt", and reads its settings from the owner node of
     * that screen.
     */
    protected boolean handlePaymentCommand(Object command, Object[] args) {

        boolean isTrue = false;
        Widget frame = UiLoader.currentScreen();

        if (!"paylt".equals(frame.name)) {
            isTrue = false;
        } else {

            ValueNode owner = frame.getOwner();
            if ("select".equals(command)) {

                // The chosen record takes the list's title, type and opt, so screens opened next
                // can read them from the record itself.
                ValueNode record = (ValueNode) args[0];
                record.put("title", owner.get("title"));
                record.put("type", owner.get("type"));
                String opt = owner.get("opt");
                record.put("opt", opt);
                
                if ("scn".equals(opt)) {
                    MainMIDlet.detectUi();
                    Widget menu = null;
                    if (MainMIDlet.isSimpleUi()) {
                        menu = MainMIDlet.openScreen("rech", record);
                    } else {
                        // Only the overlay form trims its title; substring(1) throws on an empty
                        // title, so the title must have at least one character.
                        menu = ((Menu2) MainMIDlet.openOverlay("rech", record));
                        // drop the title's leading character
                        ActionWidget tmp=((EditBox) menu.find("title"));
                        tmp.setText(tmp.getText().substring(1));
                    }
                    // desc is a format string whose two slots take the record's money and jyb
                    // values in that order.
                    String text = StringUtil.format(owner.get("desc"), new String[]{record.get("money"), record.get("jyb")});
                    ((TextReflow) menu.find("box")).setContent(text);
                } else if ("brw".equals(opt)) {
                    String[] pram = StringUtil.split(record.get("pram"), '|');
                    for (int i = 0; i < pram.length; i++) {
                        String[] pr = StringUtil.splitAny(pram[i], ":=");
                        if ("url".equals(pr[0])) {
                            MainMIDlet.openUrl("http://" + pr[1]);
                            break;
                        }
                    }
                } else if ("clt".equals(opt)) {
                    String text = StringUtil.format(owner.get("desc"), new String[]{record.get("money"), record.get("jyb")});
                    // The confirm's first button runs the "hfcz" command on the paylt data; the
                    // second button closes.
                    MainMIDlet.showConfirm(text, new String[]{"Xác nhận", "Quay lại"}, new String[]{"hfcz(" + "#paylt" + ".datapd)", "close"});
                } else if ("sms".endsWith(opt)) {
                    sender.newMessage((byte) 20, (byte) 6).putString(record.get("money")).putString(MainMIDlet.getClientInfo()).send();
                } else if("pop".endsWith(opt)) {
                		// The type comes from footerPanel, not from the owner; only "dxyhk" sends
                		// message 7.
                		String s = footerPanel.get("type");
                    if("dxyhk".equals(s)) {  
                        sender.newMessage((byte) 20, (byte) 7).putString(record.get("money")).putString(MainMIDlet.getClientInfo()).send();
                    }   
                }
                isTrue = true;
            }
        }

        return isTrue;
    }

    protected boolean handleUnusedCommand(Object o, Object[] aobj) {
        return false;
    }

    /**
     * Handles "bsst". Every branch inside counts as handled except the final else, including the
     * shared-command branch, which is empty on purpose.
     */
    protected boolean handleBsstCommand(Object command, Object args[]) {
        boolean isTrue = true;
        Widget frame = MainMIDlet.findScreen("bsst");
        if (frame == null) {
            isTrue = false;
        } else if ("menu".equals(command)) {
            if (MainFrameController.instance.isNextPageItem((ValueNode) (DataRecord) args[0])) {
                String where = Player.localPlayer.getOption("optionSTTag");
                // The first byte is 0 when the option "optionSTTag" is "wybs" and 1 for any other
                // value, including null.
                sender.newMessage((byte) 16, (byte) 29).putByte("wybs".equals(where) ? 0 : 1).putShort(MainFrameController.instance.nextPage()).send();
                selectedItem = null;
            } else {
                selectedItem = (DataRecord) args[0];
               boolean flag = MainFrameController.instance.hasPrevPage();
                boolean flag2 = MainFrameController.instance.hasNextPage();
                boolean flag3 = MainFrameController.instance.canJumpPage();
                // Item6 is shown only when the attribute is "tdlt". This reads getAttribute, while
                // the paging requests read getOption.
                boolean bln4 = "tdlt".equals(Player.localPlayer.getAttribute("optionSTTag"));
                 MainMIDlet.detectUi();
                if (MainMIDlet.isSimpleUi()) {
                	String[] name1={"item4","item5",bln4?"item6":null};
               	 String[] name2={bln4?null:"item6"};
                 // Simple UI toggles the items on the frame itself, with no popup.
                 MainFrameController.toggleFrameItems(frame,name1,name2);
                } else {
                	   PopupBox menu = ((Menu2) frame).getPopup("stmu");
                	   // The popup is shown before its items are toggled, so the toggling works on
                	   // the popup that is already showing.
                	   MainMIDlet.showPopup(menu);
                	String[] name1={flag?"item1":null,flag2?"item2":null,flag3?"item3":null,"item4","item5",bln4?"item6":null};
                	String[] name2={flag?null:"item1",flag2?null:"item2",flag3?null:"item3",bln4?null:"item6"};
                	MainFrameController.toggleItems(menu, name1, name2);
                }
            }
            isTrue = true;
        } else if ("pgup".equals(command)) {
            String where = Player.localPlayer.getOption("optionSTTag");
            sender.newMessage((byte) 16, (byte) 29).putByte("wybs".equals(where) ? 0 : 1).putShort(MainFrameController.instance.prevPage()).send();
        } else if ("pgdw".equals(command)) {
            String where = Player.localPlayer.getOption("optionSTTag");
            sender.newMessage((byte) 16, (byte) 29).putByte("wybs".equals(where) ? 0 : 1).putShort(MainFrameController.instance.nextPage()).send();
        } else if ("jump".equals(command)) {
            MainMIDlet.showInput("", 1, MainFrameController.instance.pageCount(), null, "Nh\u1eadp s\u1ed1 trang");
        } else if (MainMIDlet.handleSharedCommand(command, args)) {
        } else if ("onac".equals(command)) {
            int idx = MainMIDlet.getInputNumber();
            // Pages out of range are dropped without sending anything; page is assigned only after
            // the check passes.
            if (MainFrameController.instance.isValidPage(idx)) {
                String where = Player.localPlayer.getOption("optionSTTag");
                MainFrameController.instance.page = idx;
                sender.newMessage((byte) 16, (byte) 29).putByte("wybs".equals(where) ? 0 : 1).putShort(MainFrameController.instance.currentPage()).send();
            }
        } else if ("sliao".equals(command)) {
            if (selectedItem != null) {
                ChatPanel.instance.openPrivateChat(selectedItem.getName());
            }
        } else if ("lookinfo".equals(command)) {
            if (selectedItem != null) {
                RoleInfoView.showSelected();
            }

        } else if ("igameinfo".equals(command)) {
            if (selectedItem != null) {
                sendMessage(selectedItem.getId());
            }
        } else if ("iroleinfo".equals(command)) {
            if (selectedItem != null) {
                RoleInfoView.instance.showRole(selectedItem.getId());
            }
        } else if ("zcsm".equals(command)) {
            if (selectedItem != null) {
                sender.newMessage((byte) 16, (byte) 32).putInt(selectedItem.getId()).send();
            }
        } else
            isTrue = false;
        return isTrue;
    }

    /**
     * Handles the rank lists "pslt", "gglt" and "petlt". action keeps the current category between
     * commands and is sent with every page request.
     */
    protected boolean handleRankCommand(Object command, Object args[]) {
        boolean isTrue = false;
        Menu2 frame = UiLoader.currentScreen();
        if ("pslt".equals(frame.name) || "gglt".equals(frame.name) || "petlt".equals(frame.name)) {
            if ("chag".equals(command)) {
                // With an argument the category is set and paging restarts from the first page.
                // With no argument the category moves to the next one in a fixed cycle and that
                // tab is selected. A value outside the cycle stays unchanged, and "petlt" never
                // cycles.
                if (args.length > 0) {
                    action = (String) args[0];
                    MainFrameController.instance.resetPage();
                    sendNameAndValue(action, MainFrameController.instance.currentPage());
                } else {
                    // no category given: step to the next one of this list
                    if ("pslt".equals(frame.name)) {
                        if ("grade".equals(action))
                            action = "money";
                        else if ("money".equals(action))
                            action = "day";
                        else if ("day".equals(action))
                            action = "time";
                        else if ("time".equals(action))
                            action = "charm";
                        else if ("charm".equals(action))
                            action = "grade";
                    } else if ("gglt".equals(frame.name)) {
                        if ("fgrade".equals(action))
                            action = "fmoney";
                        else if ("fmoney".equals(action))
                            action = "fgrade";
                    }
                    ((FocusableItem) frame.find(action)).select();
                }
                isTrue = true;
            } else if ("lookinfo".equals(command)) {
                currentItem = (DataRecord) args[0];

                if ("pslt".equals(frame.name)) {
                    PopupBox popup = frame.getPopup("pmenu");

                    MainMIDlet.showPopup(popup);
                    isTrue = true;
                } else {
                    // This throws NullPointerException if no category was chosen yet. "pet" rows
                    // send their "right1" value, and the other lists send "right".
                    if (action.equals("pet")) {
                        sender.newMessage((byte) 16, (byte) 45).putString(action).putInt(((DataRecord) args[0]).getId()).putShort(((DataRecord) args[0]).getNumber("right1")).send();
                    } else {
                        sender.newMessage((byte) 16, (byte) 45).putString(action).putInt(((DataRecord) args[0]).getId()).putShort(((DataRecord) args[0]).getNumber("right")).send();
                    }
                    isTrue = true;
                }
            } else if ("zsxh".equals(command)) {
                PopupBox popup = frame.getPopup("xhmenu");
                MainMIDlet.showPopup(popup);

                isTrue = true;

            } else if ("zsegg".equals(command)) {
                PopupBox popup = frame.getPopup("eggmenu");
                MainMIDlet.showPopup(popup);

                isTrue = true;

            } else if ("info".equals(command)) {
                if (currentItem != null) {
                    RoleInfoView.showSelected();
                }
                isTrue = true;
            } else if ("igameinfo".equals(command)) {
                if (currentItem != null) {
                    // This always sends "right", even when action is "pet", unlike the "lookinfo"
                    // branch.
                    sender.newMessage((byte) 16, (byte) 45).putString(action).putInt(currentItem.getId()).putShort(currentItem.getNumber("right")).send();
                }
                isTrue = true;
            } else if ("iroleinfo".equals(command)) {
                if (currentItem != null) {
                    RoleInfoView.instance.showRole(currentItem.getId());
                }
                isTrue = true;
            } else if ("zs".equals(command)) {
                // args[1] must hold a decimal string, or parseInt throws. currentItem must already
                // be set by "lookinfo", because it is used with no null check.
                String tag = (String) args[0];
                int sum = Integer.parseInt((String) args[1]);
                sendGift(currentItem.getId(), tag, sum);
                isTrue = true;
            } else if ("seltphbtype".equals(command)) {
                PopupBox pspop = frame.getPopup("pspop");
                MainMIDlet.showPopup(pspop);
                isTrue = true;
            } else if ("chags".equals(command)) {
                String key = (String) args[1];
                ActionWidget phbty = ((ActionWidget) frame.find("phbty"));
                // The label is formatted against the fixed heading before the category changes,
                // and the current page is kept rather than reset.
                key = MainFrameController.formatLabel(key, "B\u1ea3ng x\u1ebfp h\u1ea1ng");
                phbty.setText(key);
                action = (String) args[0];
                sendNameAndValue(action, MainFrameController.instance.currentPage());

                isTrue = true;
            } else
                isTrue = false;

        } else
            isTrue = false;

        return isTrue;
    }

}
