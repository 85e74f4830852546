package unnamed;
import com.ea.product.MainMIDlet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Screen-side handler for guild and delegated-task packets; state lives partly in static fields,
 * so every instance shares mode, queue and activeMenu.
 */
public class ActivityScreen implements com.ea.product.ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate {
    public static ActivityScreen instance;
    public static Vector queue;
    public static Widget activeMenu;
    protected static String mode = "xx";
    protected DataRecord selectedItem;
    public EditBox actionPowerBox;
    protected byte taskPageA;
    protected byte taskPageB;
    protected boolean listBusy;
    protected boolean marked;
    public Widget statusPanel;
    protected int bjId = 0;
    public Hashtable cache = new Hashtable();

    // Handles the guild and delegated-task packets; returns false for routes it does not know.
    protected boolean handlePacket2(Packet packet) {
        Widget localWidget1 = null;
        boolean flag1 = true;
        // Every case reads the packet fields strictly in wire order; skipping or reordering a read
        // shifts every later field, so reads must stay even when a value is unused.
        switch (packet.getRoute()) {
            case 3071: {
                // Zero hides the action-power box and clears its text; any other value shows it
                // with the count appended.
                final short byte1 = packet.readShort();
                if (actionPowerBox != null) {
                    actionPowerBox.setText((byte1 == 0) ? "" : ("Lực hành động::" + byte1));
                    actionPowerBox.setVisible((byte1 != 0));
                    break;
                }
                break;
            }
            case 3080: {
                final String pash = (String) packet.getAttribute("tk");
                final String post = (String) packet.getAttribute("zw");
                // selectedItem must be set before this packet arrives; a null here throws.
                selectedItem.setString("pash", pash);
                selectedItem.setString("post", post);
                final String globalTextOrNone = TextConfig.getGlobalTextOrNone(pash);
                // The "Không" text for the first key is dropped, so only the second key's text
                // shows, e.g. "Không" + "X" becomes "X".
                selectedItem.setField("right", ((globalTextOrNone.equals("Không") ? "" : globalTextOrNone) + TextConfig.getGlobalTextOrNone(post)));
                break;
            }
            case 3099: {
                SkillFrame.instance.stopTimer(5256704);
                break;
            }
            case 3075: {
                Widget widget = MainMIDlet.getWidget("gang");
                // The "gang" window is reused only in "cy" mode; otherwise the list goes to the
                // "wptk" window, which is opened if absent.
                if ((widget == null || !"cy".equals(mode))) {
                    widget = MainMIDlet.getWidget("wptk");
                    if (widget == null) {
                        widget = MainMIDlet.openAndShowWidget("wptk", null);
                    }
                }
                final LayoutPanel list = (LayoutPanel) widget.findByName("cylt");
                // Java evaluates arguments left to right, so the first short read is the first
                // page argument and the second follows it.
                MainFrameController.instance.updatePageLabel(list, packet.readShort(), packet.readShort(), widget.findByName("page"));
                final short byte2 = packet.readShort();
                // The count is a signed short; a negative count reads no items.
                for (int j = 0; j < byte2; ++j) {
                    final DataRecord item = new DataRecord();
                    item.setInt2("id", packet.readInt());
                    item.setField("left", packet.readString());
                    item.setLong("mid", packet.readShort());
                    final String text = TextConfig.getGlobalTextOrNone(packet.readString());
                    final String text2 = TextConfig.getGlobalTextOrNone(packet.readString());
                    // Large screens show the two texts in separate columns; smaller screens merge
                    // them into one column, dropping the "Không" text as above.
                    if (MainMIDlet.isLargeScreen()) {
                        item.setField("right", text);
                        item.setField("four", text2);
                    }
                    else {
                        final StringBuffer sb = new StringBuffer();
                        item.setField("right", sb.append(("Không".equals(text2) ? "" : text2)).append(text).toString());
                    }
                    list.addItem(item);
                }
                // Both counters are read after the item list and feed the "x/6" task labels below
                // and the limits in 3091 and 3092.
                this.taskPageA = packet.readByte();
                this.taskPageB = packet.readByte();
                MainFrameController.instance.refreshMoreItem(list);
                // The return value is ignored, so this call only matters for any side effect it
                // has.
                MainMIDlet.isKeypadOnly();
                // Labels are set only when the list landed in the "wptk" window, since only that
                // window holds the "paos" and "hus" buttons.
                if ((MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen()) && "wptk".equals(widget.name)) {
                    final ActionWidget actionWidget = (ActionWidget) widget.findByName("paos");
                    final StringBuffer sb2 = new StringBuffer();
                    // Large screens use "、 " as the separator and others "/", so taskPageA of 2
                    // gives "2/6 " on a mid-size screen.
                    actionWidget.setLabel(sb2.append("Nhiệm vụ uỷ thác chạy thương ").append(this.taskPageA).append(MainMIDlet.isLargeScreen() ? "、 " : "/").append("6 ").toString());
                    final ActionWidget actionWidget2 = (ActionWidget) widget.findByName("hus");
                    final StringBuffer sb3 = new StringBuffer();
                    actionWidget2.setLabel(sb3.append("Nhiệm vụ uỷ thác hộ tống ").append(this.taskPageB).append(MainMIDlet.isLargeScreen() ? "、 " : "/").append("6 ").toString());
                    break;
                }
                break;
            }
            case 3081: {
                final PopupBox popupBox = MainMIDlet.createPopup("qpif", null);
                if (!MainMIDlet.isLargeScreen()) {
                    ((EditBox) popupBox.findByName("title")).setText("Thông tin thành viên");
                }
                // The fields are read into a record first so the popup text can be built from its
                // accessors.
                final CharacterStats characterStats = new CharacterStats();
                characterStats.setInt2("id", packet.readInt());
                characterStats.setString("name", packet.readString());
                characterStats.setString("sex", packet.readString());
                characterStats.setString("job", packet.readString());
                characterStats.setInt2("bpgxz", packet.readInt());
                characterStats.setInt2("tbpgxz", packet.readInt());
                characterStats.setString("time", packet.readString());
                characterStats.setString("zhiwei", packet.readString());
                characterStats.setString("tang", packet.readString());
                final StringBuffer sb4 = new StringBuffer();
                final StringBuffer sb5 = new StringBuffer();
                final StringBuffer sb6 = new StringBuffer();
                final StringBuffer sb7 = new StringBuffer();
                ((TextReflow) popupBox.findByName("box")).setText(sb4.append(sb5.append(sb6.append(sb7.append("Tên :").append(characterStats.getName()).toString()).append("<br/>").toString()).append("ID:").append(characterStats.getId()).toString()).append("<br/>").append("Giới tính:").append(TextConfig.getGlobalAlias(characterStats.getString("sex"))).toString() + "<br/>" + "Môn phái:" + TextConfig.loadModule(characterStats.getString("job")) + "<br/>" + "Cống hiến bang:" + characterStats.getInt("bpgxz") + "/" + characterStats.getInt("tbpgxz") + "<br/>" + "Vào bang:" + characterStats.getString("time") + "<br/>" + "Chức nghiệp:" + TextConfig.getGlobalTextOrNone(characterStats.getString("zhiwei")) + "<br/>" + "Thuộc tính:" + TextConfig.getGlobalTextOrNone(characterStats.getString("tang")));
                MainMIDlet.showPopup(popupBox);
                break;
            }
            case 3087: {
                final Widget window = MainMIDlet.getWidget("gang");
                if (window != null) {
                    final LayoutPanel list2 = (LayoutPanel) window.findByName("sqlt");
                    // Without the "gang" window the packet body is left unread.
                    MainFrameController.instance.updatePageLabel(list2, packet.readShort(), packet.readShort(), window.findByName("page"));
                    final short byte3 = packet.readShort();
                    for (int n = 0; n < byte3; ++n) {
                        final DataRecord item2 = new DataRecord();
                        item2.setInt2("sqid", packet.readInt());
                        item2.setInt2("id", packet.readInt());
                        item2.setString("name", packet.readString());
                        item2.setInt2("grade", packet.readShort());
                        item2.setString("sqname", packet.readString());
                        item2.setField("left", item2.getName());
                        // "mid" shows the grade and "right" the request name, matching the columns
                        // of the "sqlt" list.
                        item2.setLong("mid", item2.getGrade());
                        item2.setField("right", item2.getField("sqname"));
                        list2.addItem(item2);
                    }
                    MainFrameController.instance.refreshMoreItem(list2);
                    break;
                }
                break;
            }
            case 3085: {
                final Widget widget2 = MainMIDlet.getWidget("gang");
                if (widget2 != null) {
                    final DataRecord dataRecord = new DataRecord();
                    // The record is keyed by the packet body code and then attached to the "gang"
                    // window.
                    dataRecord.setField(packet.body.code, "gang");
                    dataRecord.addChild(widget2, true);
                    MainMIDlet.isKeypadOnly();
                    // Small screens keep "mu" and "page" as they are; other sizes get them updated
                    // via setComponentsVisible.
                    if (!MainMIDlet.isSmallScreen()) {
                        MainFrameController.setComponentsVisible(widget2, null, new String[] {"mu", "page"});
                        break;
                    }
                    break;
                }
                break;
            }
            case 3086: {
                final Widget widget3 = MainMIDlet.getWidget("gang");
                if (widget3 != null && selectedItem != null) {
                    // Removes the selected entry from the request list; it does nothing when no
                    // entry is selected or the window is closed.
                    MainFrameController.instance.consumeItem(widget3.findByName("sqlt"), selectedItem, "", new Integer(0));
                    break;
                }
                break;
            }
            case 3088: {
                final Widget window2 = MainMIDlet.getWidget("gang");
                if (window2 != null) {
                    final LayoutPanel list4 = (LayoutPanel) window2.findByName("sqlt");
                    // This only invalidates the list layout; the packet body is not read.
                    list4.invalidateAncestors();
                    break;
                }
                break;
            }
            case 3083: {
                Widget localWidget2 = MainMIDlet.getWidget("sqga");
                if (localWidget2 == null) {
                    localWidget2 = MainMIDlet.openAndShowWidget("sqga", null);
                }
                final LayoutPanel horizontalPanel = (LayoutPanel) localWidget2.findByName("bplt");
                // Same paging header as 3075: two shorts for the page label, then a short item
                // count.
                MainFrameController.instance.updatePageLabel(horizontalPanel, packet.readShort(), packet.readShort(), localWidget2.findByName("page"));
                final short byte4 = packet.readShort();
                for (short k = 0; k < byte4; ++k) {
                    final DataRecord nodeE3 = new DataRecord();
                    nodeE3.setInt2("id", packet.readInt());
                    nodeE3.setString("name", packet.readString());
                    nodeE3.setInt2("grade", packet.readShort());
                    nodeE3.setString("boss", packet.readString());
                    nodeE3.setInt2("num", packet.readShort());
                    nodeE3.setField("left", nodeE3.getName());
                    nodeE3.setLong("mid", nodeE3.getGrade());
                    // The member count goes in the right column and the grade in the middle.
                    nodeE3.setLong("right", nodeE3.getInt("num"));
                    horizontalPanel.addItem(nodeE3);
                }
                MainFrameController.instance.refreshMoreItem(horizontalPanel);
                break;
            }
            case 3090: {
                // The selection is cleared because the two lists below are rebuilt from the
                // packet.
                selectedItem = null;
                Widget widget2 = MainMIDlet.getWidget("wpfn");
                if (widget2 == null) {
                    widget2 = MainMIDlet.openAndShowWidget("wpfn", null);
                }
                // The packet holds two sections in fixed order, the "ps" list first and then the
                // "hs" list, each with a byte count.
                final String[] array = {"ps", "hs"};
                for (int m = 0; m < array.length; ++m) {
                    LayoutPanel listStyle = null;
                    if ("ps".equals(array[m])) {
                        listStyle = (LayoutPanel) widget2.findByName("pslt");
                    }
                    else if ("hs".equals(array[m])) {
                        listStyle = (LayoutPanel) widget2.findByName("hslt");
                    }
                    // Each list is invalidated before its items are added from this packet.
                    listStyle.invalidateAncestors();
                    byte byte5 = packet.readByte();
                    // The count is a signed byte, so at most 127 entries per section.
                    for (int l = 0; l < byte5; ++l) {
                        final DataRecord item3 = new DataRecord();
                        item3.setInt2("id", packet.readInt());
                        item3.setString("name", packet.readString());
                        item3.setString("zhiwei", packet.readString());
                        item3.setString("tang", packet.readString());
                        item3.setInt2("count", packet.readShort());
                        item3.setInt2("grade", packet.readShort());
                        item3.setField("left", item3.getName());
                        String globalTextOrNone2 = TextConfig.getGlobalTextOrNone(item3.getString("tang"));
                        final StringBuffer sb8 = new StringBuffer();
                        // The "Không" text for "tang" is dropped, so the middle column shows only
                        // the "zhiwei" text.
                        if ("Không".equals(globalTextOrNone2)) {
                            globalTextOrNone2 = "";
                        }
                        item3.setField("mid", sb8.append(globalTextOrNone2).append(TextConfig.getGlobalTextOrNone(item3.getString("zhiwei"))).toString());
                        item3.setField("right", item3.getField("count"));
                        listStyle.addItem(item3);
                    }
                }
                break;
            }
            case 3091: {
                // listBusy and marked record which task kind was requested; the flag is cleared
                // once the packet answers it.
                if (listBusy) {
                    listBusy = false;
                    // The counter stops at 6, the limit shown in the "x/6" label.
                    if (taskPageA < 6) {
                        ++taskPageA;
                    }
                    MainMIDlet.isKeypadOnly();
                    Widget taskWidget;
                    if (MainMIDlet.isSmallScreen()) {
                        // Small screens update the current screen, large screens the "wptk"
                        // window, and any other size skips the label.
                        taskWidget = UiLoader.getCurrentScreen();
                    }
                    else if (MainMIDlet.isLargeScreen()) {
                        taskWidget = MainMIDlet.getWidget("wptk");
                    }
                    else {
                        taskWidget = null;
                    }
                    if (taskWidget != null) {
                        ((ActionWidget) taskWidget.findByName("paos")).setLabel(new StringBuffer().append("Nhiệm vụ uỷ thác chạy thương ").append(taskPageA).append(MainMIDlet.isLargeScreen() ? "、 " : "/").append("6 ").toString());
                    }
                }
                if (marked) {
                    marked = false;
                    if (taskPageB < 6) {
                        ++taskPageB;
                    }
                    MainMIDlet.isKeypadOnly();
                    // With neither size, localWidget1 stays null from its declaration, so the
                    // label is left unchanged.
                    if (MainMIDlet.isSmallScreen()) {
                        localWidget1 = UiLoader.getCurrentScreen();
                    }
                    else if (MainMIDlet.isLargeScreen()) {
                        localWidget1 = MainMIDlet.getWidget("wptk");
                    }
                    if (localWidget1 != null) {
                        ((ActionWidget) localWidget1.findByName("hus")).setLabel(new StringBuffer().append("Nhiệm vụ uỷ thác hộ tống ").append(taskPageB).append(MainMIDlet.isLargeScreen() ? "、 " : "/").append("6 ").toString());
                    }
                }
                break;
            }
            case 3092: {
                final Widget window3 = MainMIDlet.getWidget("wpfn");
                boolean flag2 = false;
                if (listBusy) {
                    listBusy = false;
                    // The counter never drops below 0.
                    if (taskPageA > 0) {
                        --taskPageA;
                    }
                    // If both flags are set, the "hs" result overwrites this one, so only the
                    // second removal decides whether the selection is kept.
                    flag2 = MainFrameController.instance.consumeItem(window3.findByName("pslt"), selectedItem, "", new Integer(0));
                }
                if (marked) {
                    marked = false;
                    if (taskPageB > 0) {
                        --taskPageB;
                    }
                    flag2 = MainFrameController.instance.consumeItem(window3.findByName("hslt"), selectedItem, "", new Integer(0));
                }
                // When no removal happened, the selection is cleared so a stale item is not
                // reused.
                if (!flag2) {
                    selectedItem = null;
                    break;
                }
                break;
            }
            case 3101: {
                final Widget widget7 = MainMIDlet.getWidget("bpjs");
                MainMIDlet.isKeypadOnly();
                // Small screens leave with goBack before the window check; large screens detach
                // the window and others dispatch a "!back" command.
                if (MainMIDlet.isSmallScreen()) {
                    MainMIDlet.goBack();
                    break;
                }
                if (widget7 != null) {
                    if (MainMIDlet.isLargeScreen()) {
                        widget7.detach();
                        break;
                    }
                    UiLoader.dispatch(new UiCommand("!back"));
                }
                break;
            }
            case 3102: {
                Widget widget3 = MainMIDlet.getWidget("bpjs");
                if (widget3 == null) {
                    // A new window gets an empty "list_buf" chain that the entries below are
                    // appended to.
                    final ValueNode nodeE4 = new ValueNode();
                    nodeE4.setValue("list_buf", new ChainHead());
                    MainMIDlet.isKeypadOnly();
                    if (MainMIDlet.isSmallScreen()) {
                        widget3 = MainMIDlet.createPopupShown("bpjs", nodeE4);
                    }
                    else {
                        widget3 = MainMIDlet.openAndShowWidget("bpjs", nodeE4);
                    }
                }
                final ValueNode owner = widget3.getOwner();
                // The chain is kept in the window owner, so later packets add to the entries
                // already there.
                final ChainHead list5 = (ChainHead) owner.getValue("list_buf");
                final byte byte6 = packet.readByte();
                for (int n2 = 0; n2 < byte6; ++n2) {
                    final DataRecord item4 = new DataRecord();
                    item4.setString("tag", packet.readString());
                    item4.setInt2("xhzj", packet.readInt());
                    item4.setInt2("xhwz", packet.readInt());
                    item4.setInt2("grade", packet.readShort());
                    list5.add(item4);
                }
                final String string = packet.readString();
                owner.setValue("curTag", string);
                // The same tag is stored as both "curTag" and "updateflag".
                owner.setValue("updateflag", string);
                owner.setValue("proc", packet.readString());
                owner.setInt("xyzj", packet.readInt());
                owner.setInt("xywz", packet.readInt());
                final String globalTextOrNone3 = TextConfig.getGlobalTextOrNone(string);
                owner.setValue("name", globalTextOrNone3);
                if (MainMIDlet.isLargeScreen()) {
                    ((TextWidget) widget3.findByName("name").findByName("text")).setText(globalTextOrNone3);
                }
                // For a known tag, the first list entry with that tag supplies "xhzj" and "xhwz";
                // with no match those values stay as they were.
                if (!"Không".equals(globalTextOrNone3)) {
                    for (DataRecord next = (DataRecord) list5.getFirst(); next != null; next = (DataRecord) next.getNext()) {
                        if (string.equals(next.getString("tag"))) {
                            owner.setValue("xhzj", next.getString("xhzj"));
                            owner.setValue("xhwz", next.getString("xhwz"));
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 3105: {
                // Resets bjId each time the sign-up popup is opened or refreshed.
                bjId = 0;
                Widget widget4 = MainMIDlet.getWidget("bjbm");
                if (widget4 == null) {
                    widget4 = MainMIDlet.createPopupShown("bjbm", new ValueNode());
                }
                final ValueNode owner2 = widget4.getOwner();
                owner2.setInt("bpzj", packet.readInt());
                // "bmfi" restarts at 0 with each new "bpzj" value.
                owner2.setInt("bmfi", 0);
                break;
            }
            case 3106: {
                final Widget widget5 = MainMIDlet.getWidget("bjbm");
                if (widget5 != null) {
                    widget5.detach();
                    break;
                }
                break;
            }
            case 3089: {
                Widget localWidget3 = MainMIDlet.getWidget("sqga");
                if (localWidget3 == null) {
                    localWidget3 = MainMIDlet.openAndShowWidget("sqga", null);
                }
                final LayoutPanel horizontalPanel2 = (LayoutPanel) localWidget3.findByName("bplt");
                horizontalPanel2.invalidateAncestors();
                // The two paging shorts are read only to move past them; this refresh does not
                // update the page label.
                packet.readShort();
                packet.readShort();
                final short byte7 = packet.readShort();
                for (short n3 = 0; n3 < byte7; ++n3) {
                    final DataRecord nodeE5 = new DataRecord();
                    nodeE5.setInt2("id", packet.readInt());
                    nodeE5.setString("name", packet.readString());
                    nodeE5.setInt2("grade", packet.readShort());
                    nodeE5.setString("boss", packet.readString());
                    nodeE5.setInt2("num", packet.readShort());
                    // Large screens also show id and grade; others show grade in the middle
                    // column.
                    if (MainMIDlet.isLargeScreen()) {
                        nodeE5.setField("left", nodeE5.getName());
                        nodeE5.setLong("mid", nodeE5.getId());
                        nodeE5.setLong("right", nodeE5.getInt("num"));
                        nodeE5.setLong("four", nodeE5.getGrade());
                    }
                    else {
                        nodeE5.setField("left", nodeE5.getName());
                        nodeE5.setLong("mid", nodeE5.getGrade());
                        nodeE5.setLong("right", nodeE5.getInt("num"));
                    }
                    horizontalPanel2.addItem(nodeE5);
                }
                break;
            }
            default: {
                // Only unknown routes return false, so callers can pass the packet to another
                // handler.
                flag1 = false;
                break;
            }
            case 3079: {
                final Widget widget6 = MainMIDlet.getWidget("gang");
                if (widget6 != null && selectedItem != null) {
                    // Removes the selected member from the "cylt" list; nothing happens without a
                    // selection or the "gang" window.
                    MainFrameController.instance.consumeItem(widget6.findByName("cylt"), selectedItem, "", new Integer(0));
                    break;
                }
                break;
            }
        }
        return flag1;
    }
}
