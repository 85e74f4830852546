/*
 * Reacts to task-related packets and to task UI commands for the local player. onOutgoing reads
 * each routed packet and updates the player's active and sorted task lists, rebuilds the
 * ActivityScreen find-ways list, and shows popups or alerts. accepts receives widget commands. It
 * tries handleGoCommand, then findn, then handleTaskCommand, and only then findw and fbfly, which
 * run only while a tkif or tklt widget is open. Requests go out through dispatcher. selectedTask
 * and tabRequested carry state between commands: yjtk and kjtk set the selection that sharetk,
 * retk, findpth and go-tkif then use.
 */
package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

public class TaskHandler implements ProductLabels, MessageListener2, SceneNames, ArgsPredicate {
    /**
     * Created on the first getInstance call; route 2047 calls accepts through this field.
     */
    public static TaskHandler instance;
    /**
     * Read once when the class initializes; every message this class sends goes through it with
     * group byte 8.
     */
    public static MessageChannel dispatcher = MainMIDlet.gameMenu;
    /**
     * Set by yjtk and kjtk. Cleared when the tklt frame reopens, or when a task reaching over or
     * none is removed while tklt is open. It may be null when tkif opens.
     */
    protected QuestEntry selectedTask;
    /**
     * Set each time the tklt frame opens, so only the first kjtab command afterwards sends its
     * request.
     */
    protected boolean tabRequested;

    /**
     * Returns the same handler on every call after the first.
     */
    public static TaskHandler getInstance() {
        if (instance == null) {
            instance = new TaskHandler();
        }
        return instance;
    }

    @Override
    public boolean onOutgoing(Packet packet) {
        switch (packet.getRoute()) {
            case 2043: {
                // Fields are read in their fixed wire order, so name is consumed even on the
                // small-screen path that never uses it.
                String title = packet.readString();
                String name = packet.readString();
                int mapId = packet.readInt();
                // Unsigned bytes, so map coordinates range from 0 to 255.
                int mapx = packet.readUnsignedByte();
                int mapy = packet.readUnsignedByte();
                int taskId = packet.readInt();
                String typeText = packet.readString();
                byte optFlag = packet.readByte();

                // the keypad check is evaluated, but only the screen size decides
                MainMIDlet.isSmallScreen();
                if (MainMIDlet.isSmallScreen()) {
                    // The entry is handed to sortSkills, and the find-ways list is rebuilt only
                    // when that call returns true.
                    QuestEntry task = new QuestEntry();
                    task.setInt2("id", taskId);
                    task.setString("text", title);
                    task.setInt2("mapid", mapId);
                    task.setInt2("x", mapx);
                    task.setInt2("y", mapy);
                    task.setString("zzty", typeText);
                    task.setInt2("optflag", optFlag);
                    if (Player.localPlayer.sortSkills(task)) {
                        ActivityScreen.instance.buildFindWaysList();
                    }
                } else if (optFlag != 0) {
                    // An ntif popup that is already open is left as it is, and the packet still
                    // counts as handled.
                    if (MainMIDlet.getWidget("ntif") != null) {
                        return true;
                    }
                    ValueNode node = new ValueNode();
                    node.setValue("mess", title);
                    Widget popup = MainMIDlet.createPopup("ntif", node);
                    ActionWidget finw = (ActionWidget) popup.findByName("bunam");
                    finw.setLabel(name);
                    // For mapId 12, x 30 and y 7 this builds the action name findn(12,30,7) for
                    // the button.
                    finw.setActionName(new StringBuffer().append("findn(").append(mapId).append(",").append(mapx).append(",").append(mapy).append(")").toString());
                    MainMIDlet.showWidget(popup);
                }
                return true;
            }
            case 2043 + 2: {
                QuestEntry task = new QuestEntry();
                // The whole entry is loaded from the packet body under the task key before it
                // joins the active list.
                task.load(packet.body.input, "task");
                Player.localPlayer.addSkill(task);
                // Targets are tracked when either the large-screen or the small-screen check
                // holds.
                boolean showTargets = MainMIDlet.isLargeScreen();
                if (!showTargets) {
                    MainMIDlet.isSmallScreen();
                    showTargets = MainMIDlet.isSmallScreen();
                }
                if (showTargets) {
                    QuestEntry next = task.findNextTarget();
                    if (Player.localPlayer.sortSkills(next)) {
                        ActivityScreen.instance.buildFindWaysList();
                    }
                }
                return true;
            }
            case 2043 + 3: {
                int taskid = packet.readInt();
                // If the id is not active, the remaining fields stay unread and the packet is
                // still reported as handled.
                QuestEntry task = Player.localPlayer.findActiveSkill(taskid);
                if (task != null) {
                    String oldState = packet.readString();
                    // Java evaluates arguments left to right, so the first int read becomes the
                    // second argument and the next int the third.
                    task.setFnumById(oldState, packet.readInt(), packet.readInt());
                    boolean showTargets = MainMIDlet.isLargeScreen();
                    if (!showTargets) {
                        MainMIDlet.isSmallScreen();
                        showTargets = MainMIDlet.isSmallScreen();
                    }
                    if (showTargets) {
                        QuestEntry next = task.findNextTarget();
                        // Re-sorting happens only for a task that is already in the sorted list.
                        if (Player.localPlayer.findSortedSkill(taskid) != null) {
                            Player.localPlayer.sortSkills(next);
                            ActivityScreen.instance.buildFindWaysList();
                        }
                    }
                }
                return true;
            }
            case 2043 + 4: {
                int taskid = packet.readInt();
                QuestEntry task = Player.localPlayer.findActiveSkill(taskid);
                // The state is read whether or not the task is known. over and none remove the
                // task; any other text is stored as its state.
                String state = packet.readString();
                if (task != null) {
                    if ("over".equals(state) || "none".equals(state)) {
                        Player.localPlayer.removeSkill(task);
                        Widget widget = MainMIDlet.getWidget("tklt");
                        if (widget != null) {
                            LayoutPanel lp = (LayoutPanel) widget.findByName("yjlt");
                            lp.removeItem(task);
                            // The selection is dropped because it could point at the removed task.
                            selectedTask = null;
                            if (MainMIDlet.isLargeScreen()) {
                                TextReflow label = (TextReflow) widget.findByName("yjdesc");
                                label.setText("");
                            }
                        }
                    } else {
                        task.setString("state", state);
                    }
                    boolean showTargets = MainMIDlet.isLargeScreen();
                    if (!showTargets) {
                        MainMIDlet.isSmallScreen();
                        showTargets = MainMIDlet.isSmallScreen();
                    }
                    if (showTargets) {
                        // The tracking list is touched only once ActivityScreen has built its
                        // buttonRoot.
                        if (ActivityScreen.instance.buttonRoot != null) {
                            QuestEntry ut1 = Player.localPlayer.findSortedSkill(taskid);
                            if (ut1 != null) {
                                if ("over".equals(state) || "none".equals(state)) {
                                    Player.localPlayer.removeSortedSkill(ut1);
                                } else {
                                    QuestEntry next = task.findNextTarget();
                                    if (next != null) {
                                        Player.localPlayer.sortSkills(next);
                                        // The tracked target takes the task's built title as its
                                        // text after sorting.
                                        next.setString("text", task.buildTitle());
                                    }
                                }
                                ActivityScreen.instance.buildFindWaysList();
                            }
                        }
                    }

                    // On fin with a large screen, fewer than two selected units and no active
                    // guide, pathing to the first fpos point starts at once. Its mapid, npcx and
                    // npcy go through accepts as decimal strings.
                    if (MainMIDlet.isLargeScreen() && "fin".equals(state) && RiskScene.selectedUnits.size() < 2) {
                        ChainHead hl = task.getFposList();
                        if (hl != null && hl.getFirst() != null && !GuideHandler.getInstance().guideActive) {
                            DataRecord p = (DataRecord) hl.getFirst();
                            int mapId = p.getInt2("mapid");
                            int posx = p.getInt2("npcx");
                            int posy = p.getInt2("npcy");
                            String[] a = {
                                    new StringBuffer().append(mapId).toString(), new StringBuffer().append(posx).toString(), new StringBuffer().append(posy).toString()
                            };
                            instance.accepts("findn", a);
                        }
                    }

                    // Small screens ask first: the alert's buttons map to the same findn action or
                    // to close, and the alert is added to the risk screen.
                    if (!MainMIDlet.isLargeScreen() && "fin".equals(state)) {
                        ChainHead hl = task.getFposList();
                        if (hl != null && hl.getFirst() != null && !GuideHandler.getInstance().guideActive) {
                            DataRecord p = (DataRecord) hl.getFirst();
                            int mapId = p.getInt2("mapid");
                            int posx = p.getInt2("npcx");
                            int posy = p.getInt2("npcy");
                            StringBuffer msg = new StringBuffer();
                            msg.append(task.getName()).append(": Nhiệm vụ đã hoàn thành, có tìm đường về trả nhiệm vụ không?");
                            PopupBox dlg = MainMIDlet.showAlert(msg.toString(), new String[]{"Tìm đường", "Quay lại"}, new String[]{new StringBuffer().append("findn(").append(mapId).append(",").append(posx).append(",").append(posy).append(")").toString(), "close"});
                            ActivityScreen.instance.loadRiskScreen().addItem(dlg);
                        }
                    }
                }
                return true;
            }
            // Routes 2049, 2050, 2051 and 2058 are consumed with no effect.
            case 2043 + 6: {
                return true;
            }
            case 2043 + 7: {
                return true;
            }
            case 2043 + 8: {
                return true;
            }
            case 2043 + 9: {
                Player.localPlayer.disableSfEnemy();
                return true;
            }
            case 2043 + 15: {
                return true;
            }
            case 2043 + 10: {
                Widget root = MainMIDlet.getWidget("tklt");
                // Only fills the kj list while tklt is open and its kjbu tab is selected.
                if (root != null && ((FocusableItem) root.findByName("kjbu")).isSelected()) {
                    LayoutPanel list = (LayoutPanel) root.findByName("kjlt");
                    list.invalidateAncestors();
                    // readByte is signed, so a count from 128 upward arrives as a negative number
                    // and adds no entries.
                    int j = packet.readByte();
                    for (int i = 0; i < j; i++) {
                        QuestEntry s1 = new QuestEntry();
                        s1.load(packet.body.input, "task");
                        // left and right hold the two column texts shown for each row.
                        s1.setString("left", s1.getName());
                        s1.setString("right", s1.getGrade());
                        list.addItem(s1);
                    }
                    // On large screens the first row is laid out and fired so that its details
                    // show at once.
                    if (MainMIDlet.isLargeScreen()) {
                        ActionWidget fi1 = (ActionWidget) list.firstSelectable();
                        if (fi1 != null) {
                            fi1.onLayout();
                            fi1.fireAction();
                        }
                    }
                    return true;
                }
                // without an open, ready list this falls through to the default
            }

            default: {
                return packet.group == 8;
            }
        }
    }

    @Override
    public final boolean accepts(Object eventType, Object args[]) {
        if (handleGoCommand(eventType, args)) return true;
        if ("findn".equals(eventType)) {
            // Expects at least three numeric strings (map id, x, y); Integer.parseInt throws
            // NumberFormatException on any other text.
            String s = (String) args[0];
            int id = Integer.parseInt(s);
            s = (String) args[1];
            int x = Integer.parseInt(s);
            s = (String) args[2];
            int y = Integer.parseInt(s);
            ActivityScreen.sendTradeOffer(id, new Integer(x), new Integer(y));
            return true;
        }
        if (handleTaskCommand(eventType, args)) return true;
        // tkif is preferred; tklt only counts when no tkif widget exists.
        Widget widget = MainMIDlet.getWidget("tkif");
        widget = (widget) != null ? widget : MainMIDlet.getWidget("tklt");
        if (widget != null) {
            if ("findw".equals(eventType)) {
                // Unlike findn, this first detaches the tklt panel on large screens or shows the
                // risk screen on small ones, then starts the same pathing.
                if (MainMIDlet.isLargeScreen()) {
                    Widget riskPanel = MainMIDlet.getWidget("tklt");
                    if (riskPanel != null) {
                        riskPanel.detach();
                    }
                } else {
                    Menu2 riskScene = ActivityScreen.instance.loadRiskScreen();
                    MainMIDlet.showWidget(riskScene);
                }

                String s = (String) args[0];
                int id = Integer.parseInt(s);
                s = (String) args[1];
                int x = Integer.parseInt(s);
                s = (String) args[2];
                int y = Integer.parseInt(s);
                ActivityScreen.sendTradeOffer(id, new Integer(x), new Integer(y));
                return true;
            }
            if ("fbfly".equals(eventType)) {
                String s = (String) args[0];
                int id = Integer.parseInt(s);
                // Sends message 8/10 carrying the id parsed from the first argument.
                dispatcher.newMessage((byte) 8, (byte) 10).writeInt(id).enqueue();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns false for anything but go. go also returns false when its target is neither tklt nor
     * tkif.
     */
    protected boolean handleGoCommand(Object eventType, Object args[]) {
        if (!"go".equals(eventType)) {
            return false;
        }
        String target = (String) args[0];
        if ("tklt".equals(target)) {
            // Reopening the list clears the selection and re-arms the one-time kjtab request.
            selectedTask = null;
            tabRequested = true;
            Widget widget = MainMIDlet.openFrame("tklt", new ValueNode());
            LayoutPanel list = (LayoutPanel) widget.findByName("yjlt");
            list.invalidateAncestors();
            int size = Player.localPlayer.activeSkills.size();
            for (int i = 0; i < size; i++) {
                QuestEntry task = (QuestEntry) Player.localPlayer.activeSkills.getAt(i);
                task.setString("left", task.getName());
                // The right column shows the global label looked up for the task's state string.
                task.setString("right", TextConfig.getGlobalLabel(task.getString2("state")));
                list.addItem(task);
            }
            if (MainMIDlet.isLargeScreen()) {
                ActionWidget button = (ActionWidget) list.firstSelectable();
                if (button != null) {
                    button.onLayout();
                    button.fireAction();
                }
            }
            return true;
        }
        if ("tkif".equals(target)) {
            // The frame opens with selectedTask as its data, which is null if no task has been
            // picked since the list reopened.
            MainMIDlet.openFrame(target, selectedTask);
            return true;
        }
        return false;
    }

    /**
     * Returns true for each recognised command while tklt is open, including when nothing is
     * selected and nothing is sent. Returns false when tklt is closed or the command is unknown.
     */
    protected boolean handleTaskCommand(Object eventType, Object args[]) {
        boolean b = false;
        Widget widget = MainMIDlet.getWidget("tklt");
        if (widget != null) {
            if ("chag".equals(eventType)) {
                // Moves focus to the next tab of the first child in the inar scroll content.
                ChainEffect e = (ChainEffect) ((ScrollPane) widget.findByName("inar")).getContent().getFirstChild();
                e.focusNext();
                b = true;
            } else if ("yjtk".equals(eventType)) {
                selectedTask = (QuestEntry) args[0];
                Menu2 screen = (Menu2) widget;
                MainMIDlet.showWidget(screen.getPopupByName("ppyj"));
                b = true;
            } else if ("kjtk".equals(eventType)) {
                selectedTask = (QuestEntry) args[0];
                Menu2 screen = (Menu2) widget;
                MainMIDlet.showWidget(screen.getPopupByName("ppkj"));
                b = true;
            } else if ("sharetk".equals(eventType)) {
                // Sends message 8/2 with the selected task's id; an empty or missing selection
                // sends nothing.
                if ((selectedTask != null) && (!selectedTask.isEmpty())) {
                    int id = selectedTask.getId();
                    dispatcher.newMessage((byte) 8, (byte) 2).writeInt(id).enqueue();
                    b = true;
                } else {
                    b = true;
                }
            } else if ("retk".equals(eventType)) {
                if ((selectedTask != null) && (!selectedTask.isEmpty())) {
                    int id = selectedTask.getId();
                    // Same pattern as sharetk, but sends message 8/3.
                    dispatcher.newMessage((byte) 8, (byte) 3).writeInt(id).enqueue();
                    b = true;
                } else {
                    b = true;
                }
            } else if ("menu".equals(eventType)) {
                ScrollPane tab = (ScrollPane) widget.findByName("inar");
                // The popup is chosen by the name of the first visible tab; any other tab name
                // shows nothing.
                ChainEffect e = (ChainEffect) tab.getContent().getFirstVisibleChild();
                if ("yjtk".equals(e.name)) {
                    Menu2 screen = (Menu2) widget;
                    MainMIDlet.showWidget(screen.getPopupByName("ppyj"));
                    b = true;
                } else if ("kjtk".equals(e.name)) {
                    Menu2 screen = (Menu2) widget;
                    MainMIDlet.showWidget(screen.getPopupByName("ppkj"));
                    b = true;
                } else {
                    b = true;
                }
            } else if ("findpth".equals(eventType)) {
                // Leaves the list view the same way as findw before pathing.
                if ((selectedTask != null) && (!selectedTask.isEmpty())) {
                    if (MainMIDlet.isLargeScreen()) {
                        Widget riskPanel = MainMIDlet.getWidget("tklt");
                        if (riskPanel != null) {
                            riskPanel.detach();
                        }
                    } else {
                        Menu2 riskScene = ActivityScreen.instance.loadRiskScreen();
                        MainMIDlet.showWidget(riskScene);
                    }
                    ChainHead hl = selectedTask.getJposList();
                    // Only the first jpos point is used; an empty chain sends no pathing request.
                    ListNode sn = hl.getFirst();
                    if (sn != null) {
                        DataRecord point = (DataRecord) sn;
                        int mapid = point.getInt2("mapid");
                        int x = point.getInt2("npcx");
                        int y = point.getInt2("npcy");
                        ActivityScreen.sendTradeOffer(mapid, new Integer(x), new Integer(y));
                    }
                    b = true;
                } else {
                    b = true;
                }
            } else if ("kjtab".equals(eventType)) {
                // Sends message 8/5 with 0 only once per opening of the tklt frame.
                if (tabRequested) {
                    dispatcher.newMessage((byte) 8, (byte) 5).writeInt(0).enqueue();
                    tabRequested = false;
                }
                b = true;
            }
        }
        return b;
    }

    @Override
    public final boolean onIncoming(Packet packet) {
        return false;
    }
}
