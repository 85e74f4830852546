/*
 * Runs the role screens: server packets fill the role list, the fly-point lists and the title
 * list, and UI commands from those screens edit widgets and queue request packets through
 * GameController.packetSender. Each handle...Command method except handleGoCommand first looks up
 * its screen's root widget. When that screen is absent, the method returns false. When the screen
 * is open but the command is unknown, the method defers to the GameController version. Inherited
 * fields carry state between calls: sexCode, jobCode, headCode and colorCode for the avatar being
 * built, currentRole for the chosen slot, flySlot for the saved fly location, and selectedItem and
 * chosenItem for titles, where a server reply finishes what a command began. Pending stat points
 * on the rlpt screen live only in widget labels until rlconfpt sends them.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Vector;

/**
 * One shared instance is created lazily by getInstance6 and stored in GameController.instance.
 */
public final class RoleScreenController extends GameController {

    // Applies a slider's value to a stat when enough unspent points remain.
    private static boolean distributeRest(Widget root, String sliderName, String fieldName) {
        boolean changed = false;
        // The pool is read from the player model, not from the qiane label, so every drag
        // recomputes the whole allocation from scratch instead of building on the previous one.
        int rest = Player.localPlayer.getInt2("qiane");
        String[] keys = { "strth", "sprit", "habit", "endur", "agil" };
        int[] baseline = new int[keys.length];
        int used = 0;

        // Sums the points already put into the other four stats by comparing each label with the
        // player's stored value. The dragged stat is skipped because its new value comes from the
        // slider. For example, strth label 15 over base 12 plus agil label 11 over base 10 gives
        // used 4.
        for (int cursor = 0; cursor < keys.length; cursor++) {
            if (!keys[cursor].equals(fieldName)) {
                baseline[cursor] = Player.localPlayer.getInt2(keys[cursor]);
                String curValue = ((ActionWidget) root.findByName(keys[cursor])).getLabel();
                // Integer.parseInt throws NumberFormatException if a stat label is not a plain
                // integer.
                used += Integer.parseInt(curValue) - baseline[cursor];
            }
        }

        SliderBox slider = (SliderBox) root.findByName(sliderName);
        int delta = slider.getPosition();

        // With a pool of 10 and used 4, a slider position of 5 gives 9, which fits: the stat label
        // becomes its base plus 5 and qiane shows 1. A position of 7 gives 11, which does not fit,
        // so nothing changes and false is returned.
        if (delta + used <= rest) {
            ((ActionWidget) root.findByName(fieldName)).setLabel("" + (Player.localPlayer.getInt2(fieldName) + delta));
            ((ActionWidget) root.findByName("qiane")).setLabel("" + (rest - (delta + used)));
            changed = true;
        }
        return changed;
    }

    /**
     * Moves one point between the qiane label and a stat label. An add needs at least one point
     * left in the label, and a remove never takes the stat below the player's stored value. Unlike
     * distributeRest, the remaining points are read from the label here, so the method builds on
     * earlier clicks.
     */
    private static boolean adjustStat(Widget root, String fieldName, boolean add, String sliderName) {
        int baseline = Player.localPlayer.getInt2(fieldName);
        ActionWidget restLbl = (ActionWidget) root.findByName("qiane");
        int rest = Integer.parseInt(restLbl.getLabel());
        ActionWidget statLbl = (ActionWidget) root.findByName(fieldName);
        int statVal = Integer.parseInt(statLbl.getLabel());
        boolean changed = false;

        // For example, with rest 3 and a stat at its base of 12, an add gives rest 2 and stat 13.
        // A remove at 12 changes nothing because statVal equals baseline.
        if (add && rest > 0) {
            rest--;
            statVal++;
            changed = true;
        } else if (!add && statVal > baseline) {
            rest++;
            statVal--;
            changed = true;
        }

        // Both labels are rewritten even when nothing changed, which leaves their values the same.
        restLbl.setLabel("" + rest);
        statLbl.setLabel("" + statVal);

        // The slider is optional; when it exists, it is set from the points added to this stat so
        // far and the player's full pool. This is the same pair of values that addpoint starts
        // with as (0, qiane).
        SliderBox slider = (SliderBox) root.findByName(sliderName);
        if (slider != null) {
            slider.setRange(statVal - baseline, Player.localPlayer.getInt2("qiane"));
        }
        return changed;
    }

    /**
     * Selects the sex and job toggles whose widget names equal the codes, then sets three sprite
     * images with file names built from the codes. For example, sex "m" with head "02" gives
     * "rlt_m_02.cpng".
     */
    @Override
    protected final void applyAvatar(Widget root, String sex, String job, String head, String color) {
        ToggleGroup sexGroup = (ToggleGroup) root.findByName("sex");
        sexGroup.select((Toggle) root.findByName(sex), true);

        ToggleGroup jobGroup = (ToggleGroup) root.findByName("job");
        jobGroup.select((Toggle) root.findByName(job), true);

        SpriteBox bodySprite = (SpriteBox) root.findByName("crim");
        bodySprite.setImageName("ui_cr_" + job + ".cpng");

        SpriteBox headSprite = (SpriteBox) root.findByName("headI");
        headSprite.setImageName("rlt_" + sex + "_" + head + ".cpng");

        SpriteBox colorSprite = (SpriteBox) root.findByName("colorI");
        colorSprite.setImageName("ui_loin_" + color + ".cpng");
    }

    /**
     * Dispatches on packet.getRoute() and reads the body strictly in field order, so each read
     * must match the sender's layout. Routes not listed fall through to GameController. The return
     * value is true for every route handled here.
     */
    @Override
    public final boolean onOutgoing(Packet packet) {
        boolean handled = true;

        switch (packet.getRoute()) {
            // Role list: the first short is the total slot count and the second is how many filled
            // records follow. The array is sized to the larger of the two, never below zero. For
            // example, counts 3 and 1 give one parsed Player and two empty ones.
            case 0x0201: {
                short lobbyCode = packet.readShort();
                int pendingCodes = packet.readShort();
                int loopBound = pendingCodes > lobbyCode ? pendingCodes : lobbyCode;
                if (loopBound < 0) {
                    loopBound = 0;
                }
                Player[] lobbies = new Player[loopBound];

                for (int slot = 0; slot < pendingCodes; slot++) {
                    // Each Player reads its own fields from packet.body.input with "srle", so the
                    // records consume the stream one after another.
                    lobbies[slot] = new Player(packet.body.input, "srle");
                }

                if (pendingCodes < lobbyCode) {
                    for (int slot = pendingCodes; slot < lobbyCode; slot++) {
                        lobbies[slot] = new Player();
                    }
                }

                // An already open rllt frame is reused; otherwise the frame is loaded and shown.
                Widget rlltWidget = MainMIDlet.getWidget("rllt");

                if (rlltWidget == null) {
                    rlltWidget = MainMIDlet.loadFrame("rllt", null);
                    MainMIDlet.showWidget(rlltWidget);
                }

                LayoutPanel namesPanel = (LayoutPanel) rlltWidget.findByName("names");
                namesPanel.invalidateAncestors();

                for (int slot = 0; slot < lobbies.length; slot++) {
                    ActionWidget entry;

                    // An empty slot uses the nrole template with a fixed label, and a filled slot
                    // uses hrole with the player's name.
                    if (lobbies[slot].isEmpty()) {
                        entry = (ActionWidget) UiLoader.getWidgetByName("nrole");
                        entry.setLabel("\u1ea4n t\u1ea1o nh\u00e2n v\u1eadt");
                    } else {
                        entry = (ActionWidget) UiLoader.getWidgetByName("hrole");
                        entry.setLabel(lobbies[slot].getName());
                    }

                    // The Player is bound as the entry's model, and the action string leads to the
                    // chang branch of handleRlltCommand, which casts params[1] to Player.
                    entry = (ActionWidget) namesPanel.addItemWithModel(lobbies[slot], entry);
                    entry.setActionName("chang(this.fcuswt,this.datapd)");
                }

                ScrollPane scroller = (ScrollPane) rlltWidget.findByName("inar");

                // Scrolls to the same card templates that the chang branch copies: rllt2 for an
                // empty first slot and rllt1 otherwise.
                if (lobbies[0].isEmpty()) {
                    scroller.scrollIntoView(((Menu2) rlltWidget).getItem("rllt2"));
                } else {
                    scroller.scrollIntoView(((Menu2) rlltWidget).getItem("rllt1"));
                }

                // Lays out and fires the first selectable entry, so the chang handler runs at once
                // and a card appears without user input.
                namesPanel.firstSelectable().onLayout();
                namesPanel.firstSelectable().fireAction();
                ResourceCache.instance.clearCache();
                break;
            }

            case 0x0208: {
                // The fly lists are rebuilt below, so any remembered slot from the previous popup
                // is dropped.
                flySlot = null;
                Widget flygWidget = MainMIDlet.createPopupShown("flyg", new ValueNode());
                short targetCount = packet.readShort();
                LayoutPanel targetList = (LayoutPanel) flygWidget.findByName("flct");
                targetList.invalidateAncestors();

                // Each target is a name and two unsigned bytes (0 to 255), stored as strings.
                // "left" and "name" hold the same text.
                for (int slot = 0; slot < targetCount; slot++) {
                    ValueNode mapping = new ValueNode();
                    String mapName = packet.readString();
                    int gridX = packet.readUnsignedByte();
                    int gridY = packet.readUnsignedByte();
                    mapping.setValue("left", mapName);
                    mapping.setValue("name", mapName);
                    mapping.setValue("x", "" + gridX);
                    mapping.setValue("y", "" + gridY);
                    targetList.addItem(mapping);
                }

                // The first short counts the records that follow, and the second is the number of
                // slots shown. Records are placed by their own id.
                short knownNpcCount = packet.readShort();
                int npcSlotCount = packet.readShort();
                // A negative or zero slot count gives an empty array, so the loop below still
                // reads every record but stores none.
                Object[][] npcRecords = new Object[npcSlotCount > 0 ? npcSlotCount : 0][];

                for (int slot = 0; slot < knownNpcCount; slot++) {
                    int npcId = packet.readInt();
                    String npcName = packet.readString();
                    String npcX = "" + packet.readUnsignedByte();
                    String npcY = "" + packet.readUnsignedByte();
                    // Ids outside the slot range are read and then dropped, which keeps the stream
                    // position right. With 5 slots, id 2 fills index 2 and id 7 is skipped.
                    if (npcId >= 0 && npcId < npcRecords.length) {
                        npcRecords[npcId] = new Object[4];
                        npcRecords[npcId][0] = "" + npcId;
                        npcRecords[npcId][1] = npcName;
                        npcRecords[npcId][2] = npcX;
                        npcRecords[npcId][3] = npcY;
                    }
                }

                LayoutPanel roamList = (LayoutPanel) flygWidget.findByName("flro");
                roamList.invalidateAncestors();

                for (int slot = 0; slot < npcRecords.length; slot++) {
                    ValueNode mapping = new ValueNode();
                    // An unfilled slot gets a fixed label plus its 1-based number, its index as
                    // rid, and an empty name. The rmen command treats an empty name as a free slot
                    // that can be set.
                    if (npcRecords[slot] == null) {
                        mapping.setValue("left", "V\u1ecb tr\u00ed" + (slot + 1));
                        mapping.setValue("rid", "" + slot);
                        mapping.setValue("name", "");
                        mapping.setValue("x", "0");
                        mapping.setValue("y", "0");
                    } else {
                        mapping.setValue("left", npcRecords[slot][1]);
                        mapping.setValue("rid", npcRecords[slot][0]);
                        mapping.setValue("name", npcRecords[slot][1]);
                        mapping.setValue("x", npcRecords[slot][2]);
                        mapping.setValue("y", npcRecords[slot][3]);
                    }
                    roamList.addItem(mapping);
                }
                break;
            }

            case 0x0209: {
                // Reply after a slot is saved: the remembered flySlot from rmen is updated only if
                // its rid matches the id. Then ftxt and fdel are shown and fset is hidden,
                // matching rmen's rule for a named slot.
                int npcId = packet.readInt();
                String npcName = packet.readString();
                int xPos = packet.readUnsignedByte();
                int yPos = packet.readUnsignedByte();
                Widget flygWidget = MainMIDlet.getWidget("flyg");

                if (flygWidget != null) {
                    if (flySlot.getString("rid").equals("" + npcId)) {
                        flySlot.setValue("left", npcName);
                        flySlot.setValue("rid", "" + npcId);
                        flySlot.setValue("name", npcName);
                        flySlot.setValue("x", "" + xPos);
                        flySlot.setValue("y", "" + yPos);
                    }
                    String[] showButtons = new String[] { "ftxt", "fdel" };
                    String[] hideButtons = new String[] { "fset" };
                    MainFrameController.instance.applyToggleStates(flygWidget, showButtons, hideButtons);
                }
                break;
            }

            case 0x020A: {
                // Reply after a slot is cleared: the matching flySlot is reset to the same empty
                // layout that route 0x0208 uses, and fset becomes the only action shown.
                int npcId = packet.readInt();
                Widget flygWidget = MainMIDlet.getWidget("flyg");

                if (flygWidget != null) {
                    if (flySlot.getString("rid").equals("" + npcId)) {
                        flySlot.setValue("left", "V\u1ecb tr\u00ed" + (npcId + 1));
                        flySlot.setValue("rid", "" + npcId);
                        flySlot.setValue("name", "");
                        flySlot.setValue("x", "0");
                        flySlot.setValue("y", "0");
                    }
                    String[] showExtra = new String[] { "fset" };
                    String[] hideExtra = new String[] { "ftxt", "fdel" };
                    MainFrameController.instance.applyToggleStates(flygWidget, showExtra, hideExtra);
                }
                break;
            }

            case 0x0210: {
                // Title list page: reuses an open usch frame or opens a new one.
                Widget usch = MainMIDlet.getWidget("usch");

                if (usch == null) {
                    usch = MainMIDlet.openFrame("usch", null);
                }

                LayoutPanel listView = (LayoutPanel)usch.findByName("list");
                // Java evaluates the arguments from left to right, so the first short read here is
                // the first count passed to updatePageLabel.
                MainFrameController.instance.updatePageLabel(listView, packet.readShort(), packet.readShort(), usch.findByName("page"));

                String[] activeToggles = new String[] { "usech" };
                String[] inactiveToggles = new String[] { "remch" };
                // Each entry is an int id, a name, a state byte and a desc string, read in that
                // order.
                short entryCount = packet.readShort();

                for (int slot = 0; slot < entryCount; slot++) {
                    DataRecord record = new DataRecord();
                    record.setInt2("id", packet.readInt());
                    record.setString("name", packet.readString());
                    byte stateFlag = packet.readByte();
                    record.setInt2("state", stateFlag);
                    record.setString("desc", packet.readString());
                    String prefix = record.getName();
                    String suffix = stateFlag == 1 ? "(\u0110ang s\u1eed d\u1ee5ng)" : "";
                    String displayName = prefix + suffix;

                    record.setString("left", displayName);
                    record.setString("left", displayName);

                    // The entry in state 1 is remembered as selectedItem, which is the baseline
                    // that route 0x0211 compares against.
                    if (stateFlag == 1) {
                        selectedItem = record;
                    }

                    Widget entry = listView.addItem(record);
                    // For state 1 the first list is remch and the second is usech; for state 0 the
                    // lists are reversed. Route 0x0211 uses the same pairing.
                    MainFrameController.setComponentsVisible(entry,
                            stateFlag == 1 ? inactiveToggles : activeToggles,
                            stateFlag == 0 ? inactiveToggles : activeToggles);
                }

                MainFrameController.instance.refreshMoreItem(listView);
                break;
            }

            case 0x0211: {
                Widget usch = MainMIDlet.getWidget("usch");

                if (usch != null) {
                    LayoutPanel listView = (LayoutPanel) usch.findByName("list");
                    if (listView != null) {
                        // Reply to usetitle or cxtitle: nothing is read from the packet, and the
                        // change is applied to chosenItem, which those commands set. When
                        // chosenItem is already the selected record, its state simply flips.
                        if (selectedItem == chosenItem) {
                            // For example, a state of 1 becomes 0 and the label loses its suffix;
                            // a state of 0 becomes 1 and the label gains it.
                            byte toggled = (byte)((chosenItem.getByte("state") == 1) ? 0 : 1);
                            chosenItem.setInt2("state", toggled);
                            String title = selectedItem.getName();
                            String suffix = toggled == 1 ? "(\u0110ang s\u1eed d\u1ee5ng)" : "";
                            chosenItem.setString("left", title + suffix);
                        } else {
                            // When a different title is chosen, the previous one goes back to
                            // state 0 with its plain name, and its row's buttons are swapped to
                            // match.
                            if (selectedItem != null) {
                                selectedItem.setInt2("state", 0);
                                selectedItem.setString("left", selectedItem.getName());

                                if (listView != null) {
                                    Widget prevWidget = listView.getItem(selectedItem);
                                    byte prevState = selectedItem.getByte("state");

                                    MainFrameController.setComponentsVisible(prevWidget,
                                            new String[] { (prevState == 1) ? "remch" : "usech" },
                                            new String[] { (prevState == 1) ? "usech" : "remch" });
                                }
                            }

                            // The chosen record becomes the one in use and the new selectedItem.
                            if (chosenItem != null) {
                                chosenItem.setInt2("state", 1);
                                chosenItem.setString("left", chosenItem.getName() + "(\u0110ang s\u1eed d\u1ee5ng)");
                                selectedItem = chosenItem;
                            }
                        }

                        // Finally, the chosen row's buttons are set from its resulting state, with
                        // the same remch/usech pairing as above.
                        if (chosenItem != null) {
                            ActionWidget itemWidget = (ActionWidget) listView.getItem(chosenItem);
                            byte state = chosenItem.getByte("state");

                            MainFrameController.setComponentsVisible(itemWidget,
                                    new String[] { (state == 1) ? "remch" : "usech" },
                                    new String[] { (state == 1) ? "usech" : "remch" });
                        }
                    }
                }
                break;
            }

            default: {
                handled = super.onOutgoing(packet);
                break;
            }
        }

        return handled;
    }

    /**
     * Handles only "go" commands whose first parameter is "syse". Any other command id returns
     * false without calling GameController.
     */
    @Override
    public final boolean handleGoCommand(Object commandId, Object[] params) {
        boolean handled = false;

        if ("go".equals(commandId)) {
            String routeTarget = (String) params[0];

            if ("syse".equals(routeTarget)) {
                // Opens the settings frame and sets each control from the current static values.
                // Toggle names are built by appending the value; for example, animFrameB 2 selects
                // "anmt2".
                Widget sysePanel = MainMIDlet.openFrame("syse", new ValueNode());

                int[] defaults = new int[] { ChatManager.worldOpen, ChatManager.mapOpen, ChatManager.factionOpen, ChatManager.groupOpen, ChatManager.privateOpen, ChatManager.systemOpen };
                ToggleGroup nameGroup = (ToggleGroup)sysePanel.findByName("names");
                nameGroup.select((Toggle)nameGroup.findByName("name" + RiskScene.animFrameA), true);

                ToggleGroup animGroup = (ToggleGroup)sysePanel.findByName("anmts");
                animGroup.select((Toggle)animGroup.findByName("anmt" + RiskScene.animFrameB), true);

                ActionWidget teamToggle = (ActionWidget)sysePanel.findByName("teamr");
                // A checkbox is selected when its value is 0, which matches the syse handlers that
                // flip these values between 0 and 1.
                teamToggle.setSelected(RiskScene.tickCounterA == 0);

                ActionWidget facToggle = (ActionWidget)sysePanel.findByName("facr");
                facToggle.setSelected(RiskScene.tickCounterB == 0);

                ToggleGroup equpckGroup = (ToggleGroup)sysePanel.findByName("equpck");
                equpckGroup.select((Toggle)equpckGroup.findByName("equpck" + RiskScene.tickCounterC), true);

                // The defaults array is indexed by channelLabels rows, so the two must list
                // channels in the same order, and channelLabels must not have more rows than
                // defaults. Column 1 of each row is the widget name.
                for (int idx = 0; idx < channelLabels.length; idx++) {
                    ActionWidget toggle = (ActionWidget)sysePanel.findByName(channelLabels[idx][1]);
                    toggle.setSelected(defaults[idx] == 0);
                }

                ToggleGroup qualityGroup = (ToggleGroup)sysePanel.findByName("same");
                qualityGroup.select((Toggle)qualityGroup.findByName("" + RiskScene.idleValue), true);

                ToggleGroup rockerGroup = (ToggleGroup)sysePanel.findByName("rocker");
                rockerGroup.select((Toggle)rockerGroup.findByName("rocker" + RiskScene.mode), true);

                handled = true;
            } else {
                handled = super.handleGoCommand(commandId, params);
            }
        }

        return handled;
    }

    /**
     * Works while rlif is open, or rlpt when rlif is not.
     */
    @Override
    protected final boolean handleRlifCommand(Object commandId, Object[] params) {
        boolean handled = false;
        Widget rlifWidget = MainMIDlet.getWidget("rlif");

        if (rlifWidget == null) {
            rlifWidget = MainMIDlet.getWidget("rlpt");
        }

        if (rlifWidget != null) {
            if ("chagch".equals(commandId)) {
                // chagch toggles the title list: when it is closed, state is reset and page data
                // is requested (route 0x0210 builds the list); when it is open, it is detached.
                Widget usch = MainMIDlet.getWidget("usch");
                if (usch == null) {
                    MainFrameController.instance.resetState();
                    GameController.packetSender.newMessage((byte)2, (byte)16).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                } else {
                    usch.detach();
                }
                handled = true;
            } else if ("lookxg".equals(commandId)) {
                // lookxg works the same way for the ckxg frame with its own request message.
                Widget ckxg = MainMIDlet.getWidget("ckxg");
                if (ckxg == null) {
                    GameController.packetSender.newMessage((byte)2, (byte)18).enqueue();
                } else {
                    ckxg.detach();
                }
                handled = true;
            } else if ("addpoint".equals(commandId)) {
                // Opens the point editor with the local player as its model. The slider names pair
                // with the stats in handleBaseCommand: lldg with strth, lxdg with sprit, tzdg with
                // habit, nldg with endur and mjdg with agil.
                Widget rlptWidget = MainMIDlet.openFrame("rlpt", Player.localPlayer);
                String[] sliderNames = new String[] { "lldg", "lxdg", "tzdg", "nldg", "mjdg" };
                int rest = Player.localPlayer.getInt2("qiane");

                for (int idx = 0; idx < sliderNames.length; idx++) {
                    SliderBox slider = (SliderBox)rlptWidget.findByName(sliderNames[idx]);
                    slider.setRange(0, rest);
                }
                handled = true;
            } else {
                handled = super.handleRlifCommand(commandId, params);
            }
        }
        return handled;
    }

    /**
     * Works only while rlpt is open. Plus and minus commands move single points, rlautopt applies
     * a computed split, rlconfpt sends the result, and the drag commands apply slider positions.
     */
    @Override
    protected final boolean handleBaseCommand(Object commandId, Object[] params) {
        boolean handled = false;
        Widget rlptWidget = MainMIDlet.getWidget("rlpt");

        if (rlptWidget != null) {
            if ("rladpw".equals(commandId)) {
                handled = adjustStat(rlptWidget, "strth", true, "lldg");
            } else if ("rlrdpw".equals(commandId)) {
                handled = adjustStat(rlptWidget, "strth", false, "lldg");
            } else if ("rladst".equals(commandId)) {
                handled = adjustStat(rlptWidget, "sprit", true, "lxdg");
            } else if ("rlrdst".equals(commandId)) {
                handled = adjustStat(rlptWidget, "sprit", false, "lxdg");
            } else if ("rladht".equals(commandId)) {
                handled = adjustStat(rlptWidget, "habit", true, "tzdg");
            } else if ("rlrdht".equals(commandId)) {
                handled = adjustStat(rlptWidget, "habit", false, "tzdg");
            } else if ("rladed".equals(commandId)) {
                handled = adjustStat(rlptWidget, "endur", true, "nldg");
            } else if ("rlrded".equals(commandId)) {
                handled = adjustStat(rlptWidget, "endur", false, "nldg");
            } else if ("rladag".equals(commandId)) {
                handled = adjustStat(rlptWidget, "agil", true, "mjdg");
            } else if ("rlrdag".equals(commandId)) {
                handled = adjustStat(rlptWidget, "agil", false, "mjdg");
            } else if ("rlautopt".equals(commandId)) {
                // Counts as handled even when computeAutoPoints returns null and nothing is
                // changed.
                handled = true;
                int[] allocated = GameController.computeAutoPoints(Player.localPlayer);
                if (allocated != null) {
                    // The array order differs from the slider list: index 0 is lxdg (sprit), index
                    // 1 is lldg (strth), index 2 is nldg (endur), index 3 is tzdg (habit) and
                    // index 4 is mjdg (agil).
                    int lxdg = allocated[0];
                    int lldg = allocated[1];
                    int nldg = allocated[2];
                    int tzdg = allocated[3];
                    int mjdg = allocated[4];
                    // The qiane label is set to 0 as if the whole pool were spent. Each stat label
                    // becomes its base plus its share; for example, strth base 12 with share 3
                    // shows 15, and its slider is set to (3, rest).
                    int rest = Player.localPlayer.getInt2("qiane");

                    ((ActionWidget)rlptWidget.findByName("qiane")).setLabel("0");

                    ((SliderBox)rlptWidget.findByName("lldg")).setRange(lldg, rest);
                    ((ActionWidget)rlptWidget.findByName("strth")).setLabel(new Integer(lldg + Player.localPlayer.getInt2("strth")).toString());

                    ((SliderBox)rlptWidget.findByName("lxdg")).setRange(lxdg, rest);
                    ((ActionWidget)rlptWidget.findByName("sprit")).setLabel(new Integer(lxdg + Player.localPlayer.getInt2("sprit")).toString());

                    ((SliderBox)rlptWidget.findByName("tzdg")).setRange(tzdg, rest);
                    ((ActionWidget)rlptWidget.findByName("habit")).setLabel(new Integer(Player.localPlayer.getInt2("habit") + tzdg).toString());

                    ((SliderBox)rlptWidget.findByName("nldg")).setRange(nldg, rest);
                    ((ActionWidget)rlptWidget.findByName("endur")).setLabel(new Integer(Player.localPlayer.getInt2("endur") + nldg).toString());

                    ((SliderBox)rlptWidget.findByName("mjdg")).setRange(mjdg, rest);
                    ((ActionWidget)rlptWidget.findByName("agil")).setLabel(new Integer(Player.localPlayer.getInt2("agil") + mjdg).toString());
                }
            } else if ("rlconfpt".equals(commandId)) {
                handled = true;
                // Stats raised above their stored value are collected as flat name/delta pairs.
                Vector distribution = new Vector(2, 2);
                String[] attrKeys = new String[] { "strth", "sprit", "habit", "endur", "agil" };

                for (int idx = 0; idx < attrKeys.length; idx++) {
                    String key = attrKeys[idx];
                    Widget child = rlptWidget.findByName(key);

                    // The instanceof check also skips a name whose widget is not found, because
                    // instanceof is false for null.
                    if (child instanceof ActionWidget) {
                        ActionWidget actionWidget = (ActionWidget) child;
                        int baseline = Player.localPlayer.getInt2(key);
                        int current = Integer.parseInt(actionWidget.getLabel());

                        if (current > baseline) {
                            distribution.addElement(key);
                            int delta = current - baseline;
                            distribution.addElement(new Integer(delta));
                        }
                    }
                }

                // Each pair takes two elements. For example, strth going from 12 to 15 and agil
                // from 10 to 11 give [strth, 3, agil, 1], so size is 2.
                int size = distribution.size() / 2;
                if (size > 0) {
                    // The message is a count byte followed by a name and a short delta for each
                    // stat. Once it is queued, the editor closes.
                    Packet packet = GameController.packetSender.newMessage((byte)2, (byte)6);
                    packet.writeByte(size);

                    for (int idx = 0; idx < size; idx++) {
                        String statName = (String) distribution.elementAt(idx * 2);
                        int delta = ((Integer) distribution.elementAt(idx * 2 + 1)).intValue();
                        packet.writeString(statName);
                        packet.writeShort(delta);
                    }

                    packet.enqueue();
                    rlptWidget.detach();
                } else {
                    // When no stat was raised, nothing is sent, a notice is shown and the editor
                    // stays open.
                    MainMIDlet.showInfoNoIcon("Kh\u00f4ng c\u00f3 \u0111i\u1ec3m s\u1ed1 ph\u00e2n b\u1ed1");
                }
            } else if ("lldrag".equals(commandId)) {
                handled = distributeRest(rlptWidget, "lldg", "strth");
            } else if ("lxdrag".equals(commandId)) {
                handled = distributeRest(rlptWidget, "lxdg", "sprit");
            } else if ("tzdrag".equals(commandId)) {
                handled = distributeRest(rlptWidget, "tzdg", "habit");
            } else if ("nldrag".equals(commandId)) {
                handled = distributeRest(rlptWidget, "nldg", "endur");
            } else if ("mjdrag".equals(commandId)) {
                handled = distributeRest(rlptWidget, "mjdg", "agil");
            } else {
                handled = super.handleBaseCommand(commandId, params);
            }
        }
        return handled;
    }

    @Override
    protected final boolean handleUschCommand(Object commandId, Object[] params) {
        // Works only while usch is open; chosenItem is set by every branch below and is read later
        // by route 0x0211.
        Widget uschWidget = MainMIDlet.getWidget("usch");
        boolean handled = false;

        if (uschWidget != null) {
            if ("des".equals(commandId)) {
                chosenItem = (DataRecord) params[0];
                // When MainFrameController accepts the record, the next page is requested with the
                // same message that chagch uses; otherwise the record's desc text is shown.
                if (MainFrameController.instance.isCurrentScreen((ValueNode) chosenItem)) {
                    GameController.packetSender.newMessage((byte) 2, (byte) 16)
                            .writeShort(MainFrameController.instance.nextPage()).enqueue();
                } else {
                    MainMIDlet.showInfoNoIcon(chosenItem.getString2("desc"));
                }
                handled = true;
            } else if ("usetitle".equals(commandId)) {
                chosenItem = (DataRecord) params[0];
                // A request to use a title is sent only if it is not in use (state 0), and a
                // request to remove one only if it is in use (state 1). The change appears when
                // route 0x0211 arrives.
                if (chosenItem != null && chosenItem.getByte("state") == 0) {
                    GameController.packetSender.newMessage((byte) 2, (byte) 17)
                            .writeInt(chosenItem.getId()).writeByte(1).enqueue();
                }
                handled = true;
            } else if ("cxtitle".equals(commandId)) {
                chosenItem = (DataRecord) params[0];
                if (chosenItem != null && chosenItem.getByte("state") == 1) {
                    GameController.packetSender.newMessage((byte) 2, (byte) 17)
                            .writeInt(chosenItem.getId()).writeByte(0).enqueue();
                }
                handled = true;
            } else {
                handled = super.handleUschCommand(commandId, params);
            }
        }
        return handled;
    }

    @Override
    protected final boolean handleCkxgCommand(Object commandId, Object[] params) {
        boolean handled = false;

        // desc shows the record's description, and loseeff sends the record's id in a request
        // message.
        if (MainMIDlet.getWidget("ckxg") != null) {
            if ("desc".equals(commandId)) {
                chosenItem = (DataRecord) params[0];
                MainMIDlet.showInfoNoIcon(chosenItem.getString2("desc"));
                handled = true;
            } else if ("loseeff".equals(commandId)) {
                chosenItem = (DataRecord) params[0];
                GameController.packetSender.newMessage((byte) 2, (byte) 19)
                        .writeInt(chosenItem.getId())
                        .enqueue();
                handled = true;
            } else {
                handled = super.handleCkxgCommand(commandId, params);
            }
        }
        return handled;
    }

    @Override
    protected final boolean handleRlltCommand(Object commandId, Object[] params) {
        boolean handled = false;
        Widget rlltWidget = MainMIDlet.getWidget("rllt");

        if (rlltWidget != null) {
            // The description key is the job code plus "_mes"; for example, "wj" gives "wj_mes".
            if ("jobinfo".equals(commandId)) {
                // job description popup
                String jobText = UiLoader.translate(jobCode + "_mes");
                PopupBox jobPopup = (PopupBox) MainMIDlet.getWidgetFrom(rlltWidget, "rllt3");
                ((TextReflow) jobPopup.findByName("_desc")).setText(jobText);
                MainMIDlet.showPopup(jobPopup);
                handled = true;
            } else if ("sexs".equals(commandId)) {
                // sex was selected
                sexCode = (String) params[0];
                ((SpriteBox) rlltWidget.findByName("headI"))
                        .setImageName("rlt_" + sexCode + "_" + headCode + ".cpng");
                // Saves the full avatar choice together with the name field's current text, so the
                // stored form stays in step after each change.
                saveRoleFields(sexCode, jobCode, headCode, colorCode,
                        ((TextFieldWidget) rlltWidget.findByName("name")).getLabel());
                handled = true;
            } else if ("jobs".equals(commandId)) {
                // job was selected
                jobCode = (String) params[0];
                ((SpriteBox) rlltWidget.findByName("crim"))
                        .setImageName("ui_cr_" + jobCode + ".cpng");
                saveRoleFields(sexCode, jobCode, headCode, colorCode,
                        ((TextFieldWidget) rlltWidget.findByName("name")).getLabel());
                handled = true;
            } else if ("headsd".equals(commandId)) {
                // head cycle down
                if ("01".equals(headCode)) headCode = "02";
                else if ("02".equals(headCode)) headCode = "03";
                else headCode = "01";
                ((SpriteBox) rlltWidget.findByName("headI"))
                        .setImageName("rlt_" + sexCode + "_" + headCode + ".cpng");
                saveRoleFields(sexCode, jobCode, headCode, colorCode,
                        ((TextFieldWidget) rlltWidget.findByName("name")).getLabel());
                handled = true;
            } else if ("headsu".equals(commandId)) {
                // head cycle up
                if ("01".equals(headCode)) headCode = "03";
                else if ("03".equals(headCode)) headCode = "02";
                else headCode = "01";
                ((SpriteBox) rlltWidget.findByName("headI"))
                        .setImageName("rlt_" + sexCode + "_" + headCode + ".cpng");
                saveRoleFields(sexCode, jobCode, headCode, colorCode,
                        ((TextFieldWidget) rlltWidget.findByName("name")).getLabel());
                handled = true;
            } else if ("coloru".equals(commandId)) {
                // color cycle up
                if ("01".equals(colorCode)) colorCode = "03";
                else if ("03".equals(colorCode)) colorCode = "02";
                else colorCode = "01";
                ((SpriteBox) rlltWidget.findByName("colorI"))
                        .setImageName("ui_loin_" + colorCode + ".cpng");
                saveRoleFields(sexCode, jobCode, headCode, colorCode,
                        ((TextFieldWidget) rlltWidget.findByName("name")).getLabel());
                handled = true;
            } else if ("colord".equals(commandId)) {
                // color cycle down
                if ("01".equals(colorCode)) colorCode = "02";
                else if ("02".equals(colorCode)) colorCode = "03";
                else colorCode = "01";
                ((SpriteBox) rlltWidget.findByName("colorI"))
                        .setImageName("ui_loin_" + colorCode + ".cpng");
                saveRoleFields(sexCode, jobCode, headCode, colorCode,
                        ((TextFieldWidget) rlltWidget.findByName("name")).getLabel());
                handled = true;
            } else if ("chang".equals(commandId)) {
                // character slot selected
                currentRole = (Player) params[1];
                ScrollPane scrollPane = (ScrollPane) rlltWidget.findByName("inar");
                // The current card is taken before refresh so that it can play the exit action
                // after the new card is added.
                Widget oldCard = scrollPane.getContent().getFirstChild();
                scrollPane.refresh();
                Widget newCard;

                if (currentRole.isEmpty()) {
                    // empty slot — show create role card
                    newCard = ((Menu2) rlltWidget).getItem("rllt2").copyTo((Widget) null);
                    // A new role always starts from these defaults, which are shown on the card
                    // and saved with an empty name.
                    sexCode = "m";
                    jobCode = "wj";
                    headCode = "02";
                    colorCode = "01";
                    applyAvatar(newCard, sexCode, jobCode, headCode, colorCode);
                    saveRoleFields(sexCode, jobCode, headCode, colorCode, "");
                } else {
                    // existing character — show their info card
                    newCard = ((Menu2) rlltWidget).getItem("rllt1").copyTo((Widget) null);
                    // An existing role's card shows the translated job text and the job's portrait
                    // sprite.
                    TextReflow descText = (TextReflow) newCard.findByName("_desc");
                    String heroJob = currentRole.getString2("job");
                    descText.setText(UiLoader.translate(heroJob + "_mes"));
                    ((SpriteBox) newCard.findByName("crimh"))
                            .setImageName("ui_cr_" + heroJob + ".cpng");
                }

                currentRole.addChild(newCard, true);
                scrollPane.scrollIntoView(newCard);
                // The old card plays rlexit, offset from the scroll content, while the new card
                // plays rlenter.
                oldCard.activateAction("rlexit")
                        .setOffsetFrom(scrollPane.getContent());
                newCard.activateAction("rlenter");
                handled = true;
            } else {
                handled = super.handleRlltCommand(commandId, params);
            }
        }
        return handled;
    }

    @Override
    protected final boolean handleFlygCommand(Object commandId, Object[] params) {
        Widget flygWidget = MainMIDlet.getWidget("flyg");
        boolean handled = false;

        if (flygWidget != null) {
            if ("cmen".equals(commandId)) {
                // request travel to the chosen location
                ValueNode attrs = (ValueNode) params[0];
                String destName = attrs.getString("name");
                int posX = Integer.parseInt(attrs.getString("x"));
                int posY = Integer.parseInt(attrs.getString("y"));
                flySlot = null;
                if (MainMIDlet.getWidget("rlpg") != null) {
                    MainMIDlet.showWidget(ActivityScreen.instance.loadRiskScreen());
                }
                GameController.packetSender.newMessage((byte) 3, (byte) 5)
                        .writeInt(RiskScene.instance.getMapId())
                        .writeString(destName)
                        .writeByte(posX)
                        .writeByte(posY)
                        .enqueue();
                handled = true;
            } else if ("rmen".equals(commandId)) {
                // remember the selected saved slot
                flySlot = (ValueNode) params[0];
                String[] showKeys, hideKeys;

                if ("".equals(flySlot.getString("name"))) {
                    showKeys = new String[] { "fset" };
                    hideKeys = new String[] { "ftxt", "fdel" };
                } else {
                    showKeys = new String[] { "ftxt", "fdel" };
                    hideKeys = new String[] { "fset" };
                }
                MainFrameController.instance.applyToggleStates(flygWidget, showKeys, hideKeys);
                handled = true;
            } else if ("ftxt".equals(commandId)) {
                // request travel to the selected saved slot
                if (flySlot == null) return false;
                String destName = flySlot.getString("name");
                int posX = Integer.parseInt(flySlot.getString("x"));
                int posY = Integer.parseInt(flySlot.getString("y"));
                if (MainMIDlet.getWidget("rlpg") != null) {
                    MainMIDlet.showWidget(ActivityScreen.instance.loadRiskScreen());
                }
                // Sends the same travel request as cmen, but for the remembered slot, and then
                // forgets the slot.
                GameController.packetSender.newMessage((byte) 3, (byte) 5)
                        .writeInt(RiskScene.instance.getMapId())
                        .writeString(destName)
                        .writeByte(posX)
                        .writeByte(posY)
                        .enqueue();
                flySlot = null;
                handled = true;
            } else {
                handled = super.handleFlygCommand(commandId, params);
            }
        }
        return handled;
    }

    @Override
    protected final boolean handleSyseCommand(Object commandId, Object[] params) {
        // Starts as handled, so every branch below except the missing-frame case and the fallback
        // reports true.
        boolean handled = true;
        Widget root = MainMIDlet.getWidget("syse");

        if (root == null) {
            handled = false;
        } else if ("syseb".equals(commandId)) {
            // save and close preferences (back to the screen under it, as GameController does)
            GameController.sendPrefs();
            GameController.sendChatChannels();
            UiLoader.handleAction(new NamedArgs("!back"));
        } else if ("syop".equals(commandId)) {
            // toggle chat channel
            String channel = (String) params[0];
            // Flips one channel flag between 0 and 1; an unknown channel name changes nothing but
            // still counts as handled.
            if ("world".equals(channel)) {
                ChatManager.worldOpen = (ChatManager.worldOpen == 0) ? 1 : 0;
            } else if ("map".equals(channel)) {
                ChatManager.mapOpen = (ChatManager.mapOpen == 0) ? 1 : 0;
            } else if ("factn".equals(channel)) {
                ChatManager.factionOpen = (ChatManager.factionOpen == 0) ? 1 : 0;
            } else if ("group".equals(channel)) {
                ChatManager.groupOpen = (ChatManager.groupOpen == 0) ? 1 : 0;
            } else if ("prvte".equals(channel)) {
                ChatManager.privateOpen = (ChatManager.privateOpen == 0) ? 1 : 0;
            } else if ("systm".equals(channel)) {
                ChatManager.systemOpen = (ChatManager.systemOpen == 0) ? 1 : 0;
            }
        } else if ("teamr".equals(commandId)) {
            // These three flags flip only in memory and are not written to userSettings here,
            // unlike sysa.
            RiskScene.tickCounterA = (RiskScene.tickCounterA == 0) ? 1 : 0;
        } else if ("facr".equals(commandId)) {
            RiskScene.tickCounterB = (RiskScene.tickCounterB == 0) ? 1 : 0;
        } else if ("equpck".equals(commandId)) {
            RiskScene.tickCounterC = (RiskScene.tickCounterC == 0) ? 1 : 0;
        } else if ("sysa".equals(commandId)) {
            // Stores the selected value and saves it under "mapsee" at once.
            RiskScene.idleValue = Integer.parseInt((String) params[0]);
            MainMIDlet.userSettings.putInt("mapsee", RiskScene.idleValue);
            MainMIDlet.saveSettings();
        } else if ("anmts".equals(commandId)) {
            String newFrame = (String) params[0];
            // The frame number is compared as text, so choosing the current value again writes
            // nothing. For example, "2" against animFrameB 2 is unchanged.
            boolean changed = !newFrame.equals("" + RiskScene.animFrameB);
            if (changed) {
                RiskScene.animFrameB = Integer.parseInt(newFrame);
                MainMIDlet.userSettings.putInt("uanmt", RiskScene.animFrameB);
                MainMIDlet.saveSettings();
            }
        } else if ("names".equals(commandId)) {
            String newFrame = (String) params[0];
            boolean changed = !newFrame.equals("" + RiskScene.animFrameA);
            if (changed) {
                RiskScene.animFrameA = Integer.parseInt(newFrame);
                MainMIDlet.userSettings.putInt("oname", RiskScene.animFrameA);
                MainMIDlet.saveSettings();
            }
        } else if ("setroc".equals(commandId)) {
            // Stores the selected mode and saves it under "rocke".
            RiskScene.mode = Integer.parseInt((String) params[0]);
            MainMIDlet.userSettings.putInt("rocke", RiskScene.mode);
            MainMIDlet.saveSettings();
        } else {
            handled = super.handleSyseCommand(commandId, params);
        }
        return handled;
    }

    /**
     * Creates this controller only when no instance exists; otherwise it returns the existing
     * GameController.instance as is, whatever its class.
     */
    public static GameController getInstance6() {
        if (GameController.instance == null) {
            GameController.instance = new RoleScreenController();
        }
        return GameController.instance;
    }
}
