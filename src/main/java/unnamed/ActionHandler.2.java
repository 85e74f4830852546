package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.util.Hashtable;

/**
 * Dispatches UI action strings (menu picks, "go" commands, the fbtl frame) into widget setup and
 * outgoing packets. Each run method returns true only when it consumed the action, so a caller can
 * fall through to other handlers on false.
 */
public class ActionHandler implements ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate {
    public static ActionHandler instance;
    public static MessageChannel packets = MainMIDlet.messageChannel;
    protected int pageIndex2;
    protected int mode;
    protected ItemSlot[] slotItems;
    protected int[] slotIds;
    protected String mode2;
    protected ItemSlot selectedItem;
    public DataRecord lastEntity;
    protected ValueNode attributes;
    protected int argValue;
    protected GhostCharacter selectedPet;
    protected Hashtable cache = new Hashtable<>();

    /**
     * Removes this task from the shared incremental worker, passing the value through unchanged.
     */
    @Override
    public final void finish(int value) {
        TaskWorker.incWorker.removeTask(this, value);
    }

    /**
     * Never consumes incoming packets; returning false leaves every packet for other listeners.
     */
    @Override
    public final boolean onIncoming(Packet packet) {
        return false;
    }

    /**
     * Handles the "slmenu" action, with args[0] naming the entry and args[1] a ValueNode carrying
     * its payload. Any other action, or an unknown entry name, returns false.
     */
    protected boolean runMenuCommand(Object action, Object[] args) {
        boolean handled = false;
        if ("slmenu".equals(action)) {
            if ("flag".equals(args[0])) {
                // The "npc" value must be an NpcEntity or the cast throws. The id is sent to the
                // server and also stored on the local player, so later screens can read it back.
                DataRecord npc = (NpcEntity) ((ValueNode) args[1]).getValue("npc");
                packets.newMessage((byte) 12, (byte) 26).writeInt(npc.getId()).enqueue();
                Player.localPlayer.setInt("npcId", npc.getId());
                SkillFrame.instance.showCreateNullPopup();
                handled = true;
            } else if ("cscpt".equals(args[0])) {
                ((ScriptRunner) ((ValueNode) args[1]).getValue("cscpt")).start(false);
                handled = true;
            } else if ("scpt".equals(args[0])) {
                // When no activity screen is open, nothing is sent, but the entry still counts as
                // handled.
                if (ActivityScreen.instance != null) {
                    packets.newMessage((byte) 14, (byte) 5)
                            .writeInt(ActivityScreen.instance.getId())
                            .writeInt(((ValueNode) args[1]).getInt("id"))
                            .enqueue();
                }

                handled = true;
            } else if ("talk".equals(args[0])) {
                if (ActivityScreen.instance != null) {
                    // getTalkScript is called twice, so it must return the same script each time;
                    // a null script is skipped silently.
                    if (ActivityScreen.instance.getTalkScript() != null) {
                        ActivityScreen.instance.getTalkScript().start(false);
                    }
                }

                handled = true;
            } else if ("buy".equals(args[0])) {
                // The chosen id is kept in argValue so later handling can refer to the purchase.
                // Unlike "scpt", this branch has no null check on ActivityScreen.instance.
                this.argValue = ((ValueNode) args[1]).getInt("id");
                packets.newMessage((byte) 14, (byte) 2).writeInt(ActivityScreen.instance.getId()).writeInt(this.argValue).enqueue();
                handled = true;
            } else if ("pm".equals(args[0])) {
                PopupBox popup = MainMIDlet.createPopup("dxlt", (Object) null);
                LayoutPanel menuPanel = (LayoutPanel) popup.findByName("nmenu");

                // menuLabels and menuCommands are paired by index, so menuCommands must be at
                // least as long as menuLabels.
                for (int index = 0; index < ProductLabels.menuLabels.length; ++index) {
                    ValueNode entry = new ValueNode();
                    entry.setValue("txt", ProductLabels.menuLabels[index]);
                    FocusableItem item = (FocusableItem) menuPanel.addItem(entry);
                    item.setLabel(ProductLabels.menuCommands[index]);
                }

                MainMIDlet.showPopup(popup);
                handled = true;
            } else if ("task".equals(args[0])) {
                QuestEntry quest = (QuestEntry) ((ValueNode) args[1]).getValue("task");
                // The dialog is refreshed first so the null check on quest.dialog reads the
                // current state. The quest is reported to the server only when it is in state
                // "nfin" and no dialog was built.
                quest.refreshDialog();
                if ("nfin".equals(quest.getString("state")) && quest.dialog == null) {
                    if (ActivityScreen.instance != null) {
                        packets.newMessage((byte) 14, (byte) 5)
                                .writeInt(ActivityScreen.instance.getId())
                                .writeInt(((ValueNode) args[1]).getInt("id"))
                                .enqueue();
                    }
                }

                handled = true;
            }
        }

        return handled;
    }

    /**
     * Handles the "go" action, with the sub-command in args[0]. handled starts as true and is
     * cleared only by the final else branches, so every named command below counts as handled.
     */
    protected boolean runGoCommand(Object action, Object[] args) {
        // Never changes, so the sjbb loop always walks the whole pet list.
        int start = 0;
        boolean handled = true;
        if ("go".equals(action)) {
            String command = (String) args[0];
            TextFieldWidget textField;
            if ("sqga".equals(command)) {
                // Each paged request resets the controller first, so pageOffset() is read from the
                // reset state.
                MainFrameController.instance.resetState();
                packets.newMessage((byte) 12, (byte) 11).writeShort(MainFrameController.instance.pageOffset()).enqueue();
            } else if ("cgpt".equals(command)) {
                textField = new TextFieldWidget();
                textField.setMaxLength(60);
                textField.setOnCommit("sltextfield(chagbppost,this)");
                // The text field is configured before isFocused() is called. Its commit string
                // names the follow-up action that will receive the entered text.
                textField.isFocused();
            } else if ("cgam".equals(command)) {
                textField = new TextFieldWidget();
                textField.setMaxLength(60);
                textField.setOnCommit("sltextfield(chagbpaim,this)");
                textField.isFocused();
            } else if ("crga".equals(command)) {
                textField = new TextFieldWidget();
                textField.setMaxLength(5);
                textField.setOnCommit("sltextfield(createbp,this)");
                textField.isFocused();
            } else if ("bpjs".equals(command)) {
                packets.newMessage((byte) 12, (byte) 30).enqueue();
            } else {
                // The nested else-if chains only split one long command switch; command order does
                // not matter, because each string matches one branch.
                if ("pths".equals(command)) {
                    ValueNode petData = new ValueNode();
                    petData.setValue("zc00", new GhostCharacter());
                    petData.setValue("fc00", new GhostCharacter());
                    petData.setValue("zc03", new GameItem());
                    petData.setValue("zc01", "");
                    petData.setValue("fc01", "");
                    petData.setValue("zc04", "");
                    // "10000" is the initial amount shown in the form, given as a string like the
                    // other display fields.
                    petData.setValue("mon", "10000");
                    petData.setValue("desc", "");
                    petData.setValue("opttag", "grade");
                    Widget frame;
                    if (MainMIDlet.isLargeScreen()) {
                        petData.setValue("zcan", new ContentBox());
                        petData.setValue("fcan", new ContentBox());
                        frame = MainMIDlet.createPopupShown("pths", petData);
                    } else {
                        frame = MainMIDlet.openFrame("pths", petData);
                    }

                    // The skill panels are filled after the frame exists, because they are looked
                    // up inside it. Each side uses the GhostCharacter placed under its own key
                    // above.
                    LayoutPanel skillPanel = (LayoutPanel) frame.findByName("zc02");
                    // PetController.instance is read but unused; fillSkillSlots is static.
                    PetController petController = PetController.instance;
                    PetController.fillSkillSlots(skillPanel, (GhostCharacter) petData.getValue("zc00"));
                    skillPanel = (LayoutPanel) frame.findByName("fc02");
                    petController = PetController.instance;
                    PetController.fillSkillSlots(skillPanel, (GhostCharacter) petData.getValue("fc00"));
                } else if ("ptlg".equals(command)) {
                    // Expects at least three extra args (title, slot text, option tag), or
                    // indexing throws.
                    String title = (String) args[1];
                    String slotText = (String) args[2];
                    String optionTag = (String) args[3];
                    ValueNode data = new ValueNode();
                    data.setValue("opttag", optionTag);
                    data.setValue("title", title);
                    data.setValue("zc00", new GhostCharacter());
                    data.setValue("fc00", new GhostCharacter());
                    data.setValue("xyfu", new ItemSlot());
                    data.setValue("zc01", "");
                    data.setValue("zc02", slotText);
                    data.setValue("zc03", "");
                    data.setValue("fc01", "");
                    data.setValue("fc02", slotText);
                    data.setValue("fc03", "");
                    data.setValue("lgmy", "10000");
                    data.setValue("lgjg", "");
                    if (MainMIDlet.isLargeScreen()) {
                        data.setValue("zcan", new ContentBox());
                        data.setValue("fcan", new ContentBox());
                        MainMIDlet.createPopupShown("ptlg", data);
                    } else {
                        MainMIDlet.openFrame("ptlg", data);
                    }
                } else if ("wptk".equals(command)) {
                    MainFrameController.instance.resetState();
                    packets.newMessage((byte) 12, (byte) 3).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                } else if ("wpfn".equals(command)) {
                    packets.newMessage((byte) 12, (byte) 18).enqueue();
                } else if ("scst".equals(command)) {
                    packets.newMessage((byte) 6, (byte) 2).enqueue();
                } else if ("tdlb".equals(command)) {
                    // Clears the activity screen's selection before switching panels, so nothing
                    // stale stays selected.
                    ActivityScreen.current.selectedItem = null;
                    ActivityScreen.current.switchPanel("tdlb");
                } else {
                    EditBox titleBox;
                    if ("bsst".equals(command)) {
                        ActivityScreen.current.selectedItem = null;
                        String optionTag = (String) args[1];
                        Player.localPlayer.setValue("optionSTTag", optionTag);
                        MainFrameController.instance.resetState();
                        // The title widget is looked up before the request is sent, so the reply
                        // finds the screen already open.
                        titleBox = (EditBox) MainMIDlet.openAndShowWidget("bsst", (ValueNode) null).findByName("title");
                        titleBox.setText((String) args[2]);
                        if ("tdlt".equals(optionTag)) {
                            packets.newMessage((byte) 16, (byte) 33).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                        } else {
                            // The option tag maps to a flag byte: "wybs" sends 0 and any other tag
                            // sends 1. "tdlt" uses a different message altogether.
                            packets.newMessage((byte) 16, (byte) 29)
                                    .writeByte("wybs".equals(optionTag) ? 0 : 1)
                                    .writeShort(MainFrameController.instance.pageOffset())
                                    .enqueue();
                        }
                    } else if ("zbql".equals(command)) {
                        // Each zbNN key pairs an ItemSlot at zbN0 with its name text at zbN1. The
                        // slotItems and slotIds arrays are sized to match the number of slots the
                        // screen shows: 3 here, 1, 2 and 4 below.
                        Player.localPlayer.setValue("zb00", new ItemSlot());
                        Player.localPlayer.setValue("zb10", new ItemSlot());
                        Player.localPlayer.setValue("zb20", new ItemSlot());
                        Player.localPlayer.setValue("zb01", "");
                        Player.localPlayer.setValue("zb11", "");
                        Player.localPlayer.setValue("zb21", "");
                        Player.localPlayer.setValue("price", "");
                        Player.localPlayer.setValue("desc", "");
                        this.slotItems = new ItemSlot[3];
                        this.slotIds = new int[3];
                        MainMIDlet.openAndShowWidget("zbql", Player.localPlayer);
                    } else if ("zblj".equals(command)) {
                        Player.localPlayer.setValue("zb00", new ItemSlot());
                        Player.localPlayer.setValue("zb01", "");
                        Player.localPlayer.setValue("price", "");
                        Player.localPlayer.setValue("desc", "");
                        this.slotItems = new ItemSlot[1];
                        this.slotIds = new int[1];
                        MainMIDlet.openAndShowWidget("zblj", Player.localPlayer);
                    } else if ("zbxh".equals(command)) {
                        Player.localPlayer.setValue("zb00", new ItemSlot());
                        Player.localPlayer.setValue("zb10", new ItemSlot());
                        Player.localPlayer.setValue("zb01", "");
                        Player.localPlayer.setValue("zb11", "");
                        Player.localPlayer.setValue("price", "");
                        Player.localPlayer.setValue("desc", "");
                        this.slotItems = new ItemSlot[2];
                        this.slotIds = new int[2];
                        MainMIDlet.openAndShowWidget("zbxh", Player.localPlayer);
                    } else if ("zbfh".equals(command)) {
                        Player.localPlayer.setValue("zb00", new ItemSlot());
                        Player.localPlayer.setValue("zb10", new ItemSlot());
                        Player.localPlayer.setValue("zb20", new ItemSlot());
                        Player.localPlayer.setValue("zb30", new ItemSlot());
                        Player.localPlayer.setValue("zb01", "");
                        Player.localPlayer.setValue("zb11", "");
                        Player.localPlayer.setValue("zb21", "");
                        Player.localPlayer.setValue("zb31", "");
                        Player.localPlayer.setValue("desc", "");
                        this.slotItems = new ItemSlot[4];
                        this.slotIds = new int[4];
                        MainMIDlet.openAndShowWidget("zbfh", Player.localPlayer);
                    } else if ("zbxl".equals(command)) {
                        Widget panel = MainMIDlet.openFrame("zbxl", Player.localPlayer);
                        // The third page tab is shown only in fly mode, matching the page cycling
                        // in runFbtlCommand.
                        panel.findByName("pag3").setVisible(Player.localPlayer.isFlyMode());
                        ((FocusableItem) panel.findByName("pag0")).isFocused();
                    } else if ("msed".equals(command)) {
                        showMessageEditor("");
                    } else if ("mlst".equals(command)) {
                        MainMIDlet.openAndShowWidget("mlst", new ValueNode());
                        MainFrameController.instance.resetState();
                        // The list is requested after the widget opens, starting from the offset
                        // set by the reset.
                        sendSelect(MainFrameController.instance.pageOffset());
                    } else if ("xfxx".equals(command)) {
                        packets.newMessage((byte) 6, (byte) 10).enqueue();
                    } else if ("fcsk".equals(command)) {
                        packets.newMessage((byte) 6, (byte) 13).enqueue();
                    } else {
                        Widget widget;
                        if ("nsell".equals(command)) {
                            // Resets the page and selection so the screen opens on the first bag
                            // page with nothing chosen.
                            this.pageIndex2 = 0;
                            this.selectedItem = null;
                            if (MainMIDlet.isLargeScreen()) {
                                widget = MainMIDlet.createPopupShown("nsell", Player.localPlayer);
                            } else {
                                widget = MainMIDlet.openFrame("nsell", Player.localPlayer);
                            }

                            ((FocusableItem) widget.findByName("pag3")).setActive(Player.localPlayer.isFlyMode());
                            ((FocusableItem) widget.findByName("pag0")).isFocused();
                        } else if ("sdepot".equals(command)) {
                            this.pageIndex2 = 0;
                            this.selectedItem = null;
                            widget = MainMIDlet.createPopupShown("sdepot", Player.localPlayer);
                            ((FocusableItem) widget.findByName("pag3")).setActive(Player.localPlayer.isFlyMode());
                            ((FocusableItem) widget.findByName("pag0")).isFocused();
                        } else if ("rdepot".equals(command)) {
                            this.pageIndex2 = 0;
                            this.selectedItem = null;
                            // pageIndex2 was just set to 0, so this always requests page 0.
                            packets.newMessage((byte) 7, (byte) 3).writeByte(this.pageIndex2).enqueue();
                        } else if ("savepet".equals(command)) {
                            widget = PetController.instance.openPetMenu("savepet", (GhostCharacter) null);
                            TextWidget nameLabel = (TextWidget) widget.findByName("name1");
                            nameLabel.setText("Thú nuôi của tôi");
                        } else if ("pickpet".equals(command)) {
                            packets.newMessage((byte) 7, (byte) 6).enqueue();
                        } else if ("sgol".equals(command)) {
                            Menu2 menu = (Menu2) MainMIDlet.openAndShowWidget("sgol", Player.localPlayer);
                            TextFieldWidget amountField = (TextFieldWidget) menu.findByName("num");
                            // The field's max length comes from the player's own balance. Note
                            // that this is the character count, not the value.
                            amountField.setMaxLength(Player.localPlayer.getInt2("jyb"));
                        } else if ("silv".equals(command)) {
                            Menu2 menu = (Menu2) MainMIDlet.openAndShowWidget("silv", Player.localPlayer);
                            TextFieldWidget amountField = (TextFieldWidget) menu.findByName("prce");
                            amountField.setMaxLength(Player.localPlayer.getInt2("slver"));
                        } else if ("bgol".equals(command)) {
                            this.lastEntity = null;
                            Player.localPlayer.setString("tag", "bgol");
                            MainFrameController.instance.resetState();
                            packets.newMessage((byte) 14, (byte) 6).writeByte(1).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                        } else if ("bilv".equals(command)) {
                            this.lastEntity = null;
                            Player.localPlayer.setString("tag", "bilv");
                            MainFrameController.instance.resetState();
                            packets.newMessage((byte) 14, (byte) 6).writeByte(0).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                        } else if ("mbuy".equals(command)) {
                            String tag = (String) args[1];
                            Player.localPlayer.setString("tag", tag);
                            String title = (String) args[2];
                            // a leading digit is dropped from the title
                            if (title != null && !title.equals("") && Character.isDigit(title.charAt(0))) {
                                title = title.substring(1);
                            }

                            Player.localPlayer.setString("title", title);
                            // Tag and title are stored on the player before the request, so the
                            // reply handling can read them back.
                            packets.newMessage((byte) 14, (byte) 9).writeString(tag).enqueue();
                        } else if ("mbsy".equals(command)) {
                            packets.newMessage((byte) 14, (byte) 11).enqueue();
                        } else if ("psgm".equals(command)) {
                            this.mode2 = "psgm";
                            // args[1] must be a decimal integer, or parseInt throws
                            // NumberFormatException.
                            this.argValue = Integer.parseInt((String) args[1]);
                            this.sendRefresh();
                        } else if ("psmc".equals(command)) {
                            this.mode2 = "psmc";
                            this.argValue = Integer.parseInt((String) args[1]);
                            this.sendRefresh();
                        } else {
                            LayoutPanel petList;
                            if ("sjbb".equals(command)) {
                                this.selectedPet = null;
                                widget = MainMIDlet.createPopupShown("sjbb", (Object) null);
                                petList = (LayoutPanel) widget.findByName("ptst");
                                if (petList != null) {
                                    petList.clearItems();
                                    // The snapshot is fetched again on each pass; its size is
                                    // taken once, so the list must not shrink while the loop runs.
                                    int count = Player.localPlayer.getPetSnapshot().size();

                                    for (int index = start; index < count; ++index) {
                                        GhostCharacter pet = (GhostCharacter) Player.localPlayer.getPetSnapshot().get(index);
                                        pet.setValue("left", pet.getName());
                                        int trainTime = calcTrainTime(pet);
                                        // A train time of 0 marks the pet as not exchangeable.
                                        // selectedPet ends up as the last pet in the list, or null
                                        // if that pet has time 0.
                                        if (trainTime == 0) {
                                            this.selectedPet = null;
                                            pet.setValue("right", "Không thể đổi");
                                        } else {
                                            this.selectedPet = pet;
                                            pet.setValue("right", "" + trainTime);
                                        }

                                        petList.addItem(pet);
                                    }
                                }
                            } else if ("crarena".equals(command)) {
                                textField = new TextFieldWidget();
                                textField.setMaxLength(6);
                                textField.setOnCommit("sltextfield(creatarena,this)");
                                textField.isFocused();
                            } else if ("marit".equals(command)) {
                                this.attributes = null;
                                MainMIDlet.openAndShowWidget("marit", new ValueNode());
                                packets.newMessage((byte) 17, (byte) 2).enqueue();
                            } else if ("prli".equals(command)) {
                                MainMIDlet.openAndShowWidget("prli", new ValueNode());
                                String value = (String) args[1];
                                packets.newMessage((byte) 17, (byte) 7)
                                        .writeByte(Byte.parseByte(value))
                                        .enqueue();
                            } else if ("agst".equals(command)) {
                                MainMIDlet.openAndShowWidget("agst", new ValueNode());
                                String value = (String) args[1];
                                packets.newMessage((byte) 17, (byte) 8)
                                        .writeByte(Byte.parseByte(value))
                                        .enqueue();
                            } else if ("bjbm".equals(command)) {
                                packets.newMessage((byte) 12, (byte) 33).enqueue();
                            } else if ("sdzb".equals(command)) {
                                // The state is reset before a new lock screen is built, so it
                                // starts with no leftover slots.
                                this.reset();
                                String tag = (String) args[1];
                                ValueNode data = new ValueNode();
                                data.setValue("zb00", new ItemSlot());
                                data.setValue("tag", tag);
                                if (MainMIDlet.isLargeScreen()) {
                                    widget = MainMIDlet.createPopupShown(command, data);
                                } else {
                                    widget = MainMIDlet.openFrame(command, data);
                                }

                                LabelBox label;
                                if ("pequp".equals(tag)) {
                                    // The title is set after the widget is built from data, so the
                                    // widget must read "title" from its owner later.
                                    data.setValue("title", "Khoá trang bị ");
                                    TextReflow description = (TextReflow) widget.findByName("desc");
                                    if (description != null) {
                                        // The description widget is optional in some layouts; fran
                                        // is expected to exist.
                                        description.setText(UiLoader.translate("safely_pequp"));
                                    }

                                    label = (LabelBox) widget.findByName("fran");
                                    label.setLabel("Cho vào trang bị ");
                                } else {
                                    data.setValue("title", "Khoá thú nuôi");
                                    TextReflow description = (TextReflow) widget.findByName("desc");
                                    if (description != null) {
                                        description.setText(UiLoader.translate("safely_pet"));
                                    }

                                    label = (LabelBox) widget.findByName("fran");
                                    label.setLabel("Cho vào thú nuôi");
                                }
                            } else if ("jszb".equals(command)) {
                                this.reset();
                                String tag = (String) args[1];
                                ValueNode data = new ValueNode();
                                data.setValue("zb00", new ItemSlot());
                                data.setValue("tag", tag);
                                if (MainMIDlet.isLargeScreen()) {
                                    widget = MainMIDlet.createPopupShown(command, data);
                                } else {
                                    widget = MainMIDlet.openFrame(command, data);
                                }

                                LabelBox label;
                                if ("pequp".equals(tag)) {
                                    data.setValue("title", "Mở khoá trang bị ");
                                    label = (LabelBox) widget.findByName("fran");
                                    label.setLabel("Cho vào trang bị ");
                                } else {
                                    data.setValue("title", "Mở khoá thú nuôi");
                                    label = (LabelBox) widget.findByName("fran");
                                    label.setLabel("Cho vào thú nuôi ");
                                }
                            } else if ("yshc".equals(command)) {
                                ValueNode data = new ValueNode();
                                data.setValue("zc00", new ItemSlot());
                                data.setValue("fc00", new ItemSlot());
                                data.setValue("wp00", new ItemSlot());
                                data.setValue("zc01", "");
                                data.setValue("fc01", "");
                                data.setValue("wp01", "");
                                // Starts the item picker on the first bag page.
                                this.pageIndex2 = 0;
                                if (MainMIDlet.isLargeScreen()) {
                                    data.setValue("zcan", new ContentBox());
                                    data.setValue("fcan", new ContentBox());
                                    MainMIDlet.createPopupShown("yshc", data);
                                } else {
                                    MainMIDlet.openFrame("yshc", data);
                                }
                            } else if ("fbtl".equals(command)) {
                                Player.localPlayer.setValue("zb00", new ItemSlot());
                                Player.localPlayer.setValue("zb01", "");
                                Player.localPlayer.setValue("tlz", "");
                                Player.localPlayer.setValue("desc", "");
                                // A single slot, so index 0 is the only one that pute, cal and
                                // tlfb use.
                                this.slotItems = new ItemSlot[1];
                                this.slotIds = new int[1];
                                MainMIDlet.openAndShowWidget("fbtl", Player.localPlayer);
                            } else if ("fblh".equals(command)) {
                                Player.localPlayer.setValue("zb00", new ItemSlot());
                                Player.localPlayer.setValue("zb01", "");
                                Player.localPlayer.setValue("fblel", "");
                                Player.localPlayer.setValue("fbxwz", "");
                                Player.localPlayer.setValue("desc", "");
                                this.slotItems = new ItemSlot[1];
                                this.slotIds = new int[1];
                                MainMIDlet.openAndShowWidget("fblh", Player.localPlayer);
                            } else {
                                handled = false;
                            }
                        }
                    }
                }
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Handles actions for the open "fbtl" frame. It returns false without acting when that frame
     * is not open.
     */
    protected boolean runFbtlCommand(Object action, Object[] args) {
        boolean handled = true;
        Widget frame = MainMIDlet.getWidget("fbtl");
        if (frame == null) {
            handled = false;
        } else {
            ValueNode owner = frame.getOwner();
            PopupBox popup;
            if ("bfbtl".equals(action)) {
                // Leaving the screen drops the cached equipment edits before going back.
                Player.localPlayer.clearEquipCache();
                UiLoader.handleAction(new NamedArgs("!back"));
            } else {
                int slot;
                if ("chag".equals(action)) {
                    if (args.length > 0) {
                        slot = Integer.parseInt((String) args[0]);
                        // Narrowed to short, so an out-of-range page number wraps.
                        this.pageIndex2 = (short) slot;
                        EquipmentController controller = EquipmentController.instance;
                        EquipmentController.fillPaletteFromSlot(slot, this.mode);
                    } else {
                        // For example, without fly mode the pages cycle 0, 1, 0; with it they
                        // cycle 0, 1, 3, 0.
                        ++this.pageIndex2;
                        // page 2 is skipped; page 3 only exists in fly mode
                        if (this.pageIndex2 == 2) {
                            this.pageIndex2 = Player.localPlayer.isFlyMode() ? 3 : 0;
                        }

                        // Wraps from 3 back to 0; this also catches out-of-range values set by the
                        // "chag" argument path.
                        if (this.pageIndex2 > 3) {
                            this.pageIndex2 = 0;
                        }

                        ((FocusableItem) frame.findByName("pag" + this.pageIndex2)).isFocused();
                    }
                } else {
                    if ("fbtl".equals(action)) {
                        this.pageIndex2 = 0;
                        // 19 is the palette mode passed to the pet popup and used by
                        // fillPaletteFromSlot.
                        this.mode = 19;
                        PetController.instance.showPopup(this.mode);
                    } else {
                        ItemSlot item;
                        if ("mess".equals(action)) {
                            item = (ItemSlot) args[0];
                            if (item.isEmpty()) {
                                // The return value is unused; only isSmallScreen decides the
                                // layout.
                                MainMIDlet.isKeypadOnly();
                                if (MainMIDlet.isSmallScreen()) {
                                    owner.setValue("desc", "");
                                }
                            } else {
                                // A detached copy, so later count changes do not touch the bag
                                // entry.
                                this.selectedItem = (ItemSlot) item.copyTo((DataRecord) null);
                                popup = ((Menu2) frame).getPopupByName("puit");
                                MainMIDlet.isKeypadOnly();
                                if (MainMIDlet.isSmallScreen()) {
                                    owner.setValue("desc", this.selectedItem.getHeader());
                                    ((TextReflow) popup.findByName("desc")).setText(this.selectedItem.getHeader());
                                } else {
                                    popup.findByName("mes").setVisible(true);
                                }

                                popup.findByName("put").setVisible(false);
                                popup.findByName("cal").setVisible(true);
                                MainMIDlet.showPopup(popup);
                            }
                        } else {
                            String text;
                            if ("gdes".equals(action)) {
                                item = (ItemSlot) args[0];
                                // Shows, for example, "Sword x3", built as name + "x" + num; an
                                // empty or null item clears the label.
                                text = item != null && !item.isEmpty() ? item.getName2() + "x" + item.getShort("num") : "";
                                ((TextWidget) UiLoader.getCurrentPopup().findByName("gname")).setText(text);
                            } else if ("menu".equals(action)) {
                                item = (ItemSlot) args[0];
                                if (!item.isEmpty()) {
                                    this.selectedItem = (ItemSlot) item.copyTo((DataRecord) null);
                                    popup = ((Menu2) frame).getPopupByName("puit");
                                    if (!this.selectedItem.isEmpty()) {
                                        MainMIDlet.isKeypadOnly();
                                        if (MainMIDlet.isSmallScreen()) {
                                            popup.findByName("put").setVisible(true);
                                            popup.findByName("cal").setVisible(false);
                                            ((TextReflow) popup.findByName("desc")).setText(this.selectedItem.getHeader());
                                        } else {
                                            popup.findByName("mes").setVisible(true);
                                            popup.findByName("put").setVisible(true);
                                            popup.findByName("cal").setVisible(false);
                                        }

                                        MainMIDlet.showPopup(popup);
                                    }
                                }
                            } else if ("gmes".equals(action)) {
                                // Requires an earlier mess or menu selection, or selectedItem is
                                // null.
                                text = this.selectedItem.getHeader();
                                EquipmentController.showDetailBox(text);
                            } else if ("pute".equals(action)) {
                                ItemSlot slotItem = (ItemSlot) Player.localPlayer.getValue("zb00");
                                if (slotItem != null) {
                                    this.selectedItem.copyTo(slotItem);
                                    slotItem.notifyChange();
                                    // return the previously placed item to its bag page
                                    if (this.slotItems[0] != null && !this.slotItems[0].isEmpty()) {
                                        // Restores the previous occupant's bag page from the cache
                                        // before it is replaced; slotIds records which page that
                                        // item came from.
                                        EquipCache previousCache = Player.localPlayer.getEquipCache(this.slotIds[0]);
                                        previousCache.copyTo(this.slotItems[0]);
                                    }

                                    // Exactly one unit is placed, both on the item and in the
                                    // cache entry.
                                    this.selectedItem.setInt2("num", 1);
                                    this.slotItems[0] = this.selectedItem;
                                    this.slotIds[0] = this.pageIndex2;
                                    EquipCache targetCache = Player.localPlayer.getEquipCache(this.pageIndex2);
                                    targetCache.setSlot(this.selectedItem.getShort("index"),
                                            this.selectedItem.getString2("cate"),
                                            this.selectedItem.getItemId(),
                                            1,
                                            "Thí luyện pháp bảo ");
                                    owner.setValue("zb01", this.selectedItem.getName2());
                                    // Items of level 9 or below cost 80 trial points, higher
                                    // levels 160.
                                    int trialValue = this.selectedItem.getItem().getInt2("level") <= 9 ? 80 : 160;
                                    owner.setValue("tlz", "" + trialValue);
                                    MainMIDlet.isKeypadOnly();
                                    if (MainMIDlet.isSmallScreen()) {
                                        owner.setValue("desc", this.selectedItem.getHeader());
                                    }
                                }

                                // The screen stops whether or not the zb00 slot exists.
                                MainMIDlet.stopScreen();
                            } else if ("cal".equals(action)) {
                                // Assumes a prior pute, so slotItems[0] and slotIds[0] are already
                                // set.
                                EquipCache previousCache = Player.localPlayer.getEquipCache(this.slotIds[0]);
                                previousCache.copyTo(this.slotItems[0]);
                                this.slotItems[0] = null;
                                owner.setValue("zb01", "");
                                owner.setValue("tlz", "");
                                owner.setValue("desc", "");
                                ((ItemSlot) Player.localPlayer.getValue("zb00")).clear();
                                this.selectedItem.clear();
                            } else if ("tlfb".equals(action)) {
                                if (this.slotItems[0] != null && !this.slotItems[0].isEmpty()) {
                                    Packet packet = packets.newMessage((byte) 22, (byte) 4);
                                    // The request carries the source page, the bag index and the
                                    // item id of the placed item.
                                    packet.writeByte(this.slotIds[0]);
                                    packet.writeShort(this.slotItems[0].getShort("index"));
                                    packet.writeInt(this.slotItems[0].getItemId());
                                    packet.enqueue();
                                    owner.setValue("zb01", "");
                                    owner.setValue("tlz", "");
                                    owner.setValue("desc", "");
                                    ((ItemSlot) Player.localPlayer.getValue("zb00")).clear();
                                    // A fresh array drops the placed item; slotIds keeps its old
                                    // values but they are unused until the next pute.
                                    this.slotItems = new ItemSlot[1];
                                    Player.localPlayer.clearEquipCache();
                                } else {
                                    MainMIDlet.showInfoNoIcon(UiLoader.translate("Hãy cho vào pháp bảo"));
                                }
                            } else {
                                handled = false;
                            }
                        }
                    }
                }
            }
        }

        return handled;
    }
}
