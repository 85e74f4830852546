/*
 * Turns incoming chat packets into channel log rows and keeps the chat log window ("clog") and the
 * private window ("rpri") in step with them, and also handles the commands of those windows and of
 * "rata". onOutgoing stores messages through ChatManager. refreshAfterSend then appends the newest
 * row to the list on screen and calls onHide, which adds it to the private window. Private
 * messages that are not already in view go into pendingFlashes, and timer 4353 makes process
 * toggle their icons until openChannel removes them. The draft, currentTarget, and ChatManager's
 * otherTag (viewed channel) and myTag (send channel) are shared across these methods.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Vector;

/**
 * Chat window task: channel logs, private conversations and the chat input
 * popups.
 */
public final class ChatFrameTask extends ChatPanel implements Task {

    /**
     * Partner of the last received private message, pending display in the
     * private window.
     */
    private String privateTarget;

    /**
     * Entries whose icons blink until they are opened.
     */
    protected Vector pendingFlashes;

    /**
     * Input text kept while switching channels.
     */
    protected String draftText = "";

    /**
     * Send channel restored when the private window is closed.
     */
    private String savedMode = "";

    /**
     * Fills the row data and returns the list item template for a log row.
     */
    private static ActionWidget buildMenuItem(
            ValueNode ctx, String[] row) {
        // Every template gets the row's name in "pname". An empty name marks a row with no
        // speaker, which takes its text from index 1 and gets no icon. Speaker rows read their
        // text from index 2 and their icon from index 3.
        ActionWidget item;
        ctx.setValue("pname", row[0]);
        if ("".equals(row[0])) {
            item = (ActionWidget) UiLoader.getWidgetByName(
                    "cit3").copyTo(null);
            ctx.setValue("txt", row[1]);
        } else if (Player.localPlayer.getName().equals(
                row[0])) {
            // Rows whose name matches Player.localPlayer use the "cit2" template. Rows from anyone
            // else fall to "cit1" below.
            item = (ActionWidget) UiLoader.getWidgetByName(
                    "cit2").copyTo(null);
            ctx.setValue("txt", row[2]);
            ctx.setValue("icon", row[3]);
        } else {
            item = (ActionWidget) UiLoader.getWidgetByName(
                    "cit1").copyTo(null);
            ctx.setValue("txt", row[2]);
            ctx.setValue("icon", row[3]);
        }
        // The caller adds the returned template to a list with ctx as its model, so the values set
        // here must be in place before that call.
        return item;
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static ChatPanel goBack() {
        // Lazy creation: the first call stores a new ChatFrameTask in the shared
        // ChatPanel.instance. Later calls return whatever that field holds, so an instance already
        // placed there by other code is returned as is.
        if (ChatPanel.instance == null) {
            ChatPanel.instance = new ChatFrameTask();
        }
        return ChatPanel.instance;
    }

    /**
     * Removes an entry from the pending list (stops its blinking).
     */
    private void openChannel(
            String family) {
        // Entries are either "clogs1" or a partner name, as onOutgoing adds them. A null or empty
        // list means nothing blinks, and removing an entry that is not present leaves the Vector
        // unchanged.
        if (this.pendingFlashes != null
                && this.pendingFlashes.size() > 0) {
            this.pendingFlashes.removeElement(
                    family);
        }
    }

    /**
     * Collects the "prvte" log rows exchanged with the given partner.
     *
     * @param target private target name
     * @return filtered row Vector
     */
    private static Vector collectPrivateRows(
            String target) {
        // Reads the whole "prvte" log and keeps the rows whose index 0 equals the target, in log
        // order, so the last element is the newest exchange with that partner. An unknown partner
        // yields an empty Vector.
        Object[] entries = ChatManager.takeMessages(
                        ChatManager.channelIndex("prvte"));
        Vector rows = new Vector();
        for (int i = 0; i < entries.length; i++) {
            String[] e = (String[]) entries[i];
            if (e[0].equals(
                    target)) {
                rows.addElement(
                        e);
            }
        }
        return rows;
    }

    /**
     * Restores the saved send channel when the chat log window is open.
     */
    private void restoreMode() {
        // The send channel is restored only while the chat log window exists and is visible.
        // Closing a private window reached from anywhere else leaves myTag at "prvte".
        Widget clog = MainMIDlet.getWidget("clog");
        if (clog != null) {
            if (clog.isEffectivelyVisible()) {
                ChatManager.instance.myTag = this.savedMode;
            }
        }
    }

    /**
     * Appends the newest row of the viewed channel to the log list.
     */
    @Override
    protected final void appendLastLog(
            Widget clog) {
        // Reads the viewed channel (otherTag) and the list named after it plus "li", e.g.
        // "worldli" for "world". fillLog uses the same naming.
        Object[] logs = ChatManager.takeMessages(
                        ChatManager.channelIndex(ChatManager.instance.otherTag));
        LayoutPanel li = (LayoutPanel) clog.findByName(
                new StringBuffer().append(
                        ChatManager.instance.otherTag).append(
                        "li").toString());
        // Takes the last row, so the channel must already hold at least one. refreshAfterSend
        // calls this right after onOutgoing has stored the message in the channel being checked.
        String[] row = (String[]) logs[logs.length - 1];
        // On the "prvte" view the list holds one entry per partner rather than one per message, so
        // a new message adds at most one contact row.
        if ("prvte".equals(
                ChatManager.instance.otherTag)) {
            // A partner with no row in the list yet gets one, while a known partner only has its
            // stored icon updated (the contact may be stored already, before its row is shown).
            boolean cached = li.findByName(
                    row[0]) != null;
            ChatManager.log(
                    row[0],
                    row[4]);
            if (!cached) {
                ValueNode pc = new ValueNode();
                pc.setValue(
                        "pname",
                        row[0]);
                pc.setValue(
                        "icon",
                        row[4]);
                // New contact rows use the "it23" template. Each row is named after its partner so
                // that process and gopriva can find it with findByName, and it carries a
                // gopriva(name) command that opens the conversation.
                ActionWidget entry = (ActionWidget) li.addItemWithModel(
                        pc,
                        (ActionWidget) UiLoader.getWidgetByName(
                                "it23").copyTo(null));
                entry.name =
                        row[0];
                entry.setActionName(
                        new StringBuffer().append(
                                "gopriva(").append(
                                row[0]).append(
                                ")").toString());
            }
        } else {
            // Every other channel gets one row per message, built by buildMenuItem in the same way
            // fillLog builds the full list.
            ValueNode ctx = new ValueNode();
            ActionWidget item = buildMenuItem(
                    ctx,
                    row);
            // The cast requires every template chosen by buildMenuItem to produce an ActionWidget,
            // because the added row gets a command below.
            item = (ActionWidget)
                    li.addItemWithModel(
                            ctx,
                            item);
            // Rows with an empty name get no command. Speaker rows carry chatmenu(name,id) with
            // index 5 as the second argument; handleMenuAction stores that value as playerId and
            // later parses it as an int.
            if (!"".equals(
                    row[0])) {
                item.setActionName(
                        new StringBuffer().append(
                                "chatmenu(").append(
                                row[0]).append(
                                ",").append(
                                row[5]).append(
                                ")").toString());
            }
        }
    }

    /**
     * Shows the private target in the log window's target box.
     */
    @Override
    public final void setCurrentTarget(
            String target) {
        // The target is stored only when the chat log window exists; without that window the call
        // changes nothing. The "cont" box written here is the box the "send" command reads back as
        // the private target.
        Widget clog = MainMIDlet.getWidget(
                "clog");
        if (clog != null) {
            this.currentTarget = target;
            ((TextFieldWidget)
                    clog.findByName(
                            "cont")).setLabel(
                    this.currentTarget);
        }
    }

    /**
     * Blinks the icons of pending entries on each timer tick.
     */
    @Override
    public final boolean process(
            int clock) {
        // Only tick id 4353, the id onOutgoing schedules, does any work, and every call returns
        // false.
        switch (clock) {
            case 4353:
                if (this.pendingFlashes != null
                        && this.pendingFlashes.size() > 0) {
                    Widget clog = MainMIDlet.getWidget(
                            "clog");
                    // Each tick flips the icon visibility of each entry, so an icon alternates
                    // hidden, shown, hidden on successive ticks until openChannel removes its
                    // entry.
                    for (int i = 0; i < this.pendingFlashes.size()
                            && i <= this.pendingFlashes.size(); i++) {
                        String family = (String) this.pendingFlashes.elementAt(
                                i);
                        // The "clogs1" entry is the alert on ActivityScreen: each tick forces it
                        // visible and toggles its "icon" child.
                        if ("clogs1".equals(
                                family)) {
                            ActivityScreen.instance.clogs1.setVisible(
                                    true);
                            Widget icon = ActivityScreen.instance.clogs1.findByName(
                                    "icon");
                            icon.setVisible(
                                    !icon.isVisible());
                        } else if (clog != null
                                && "prvte".equals(
                                ChatManager.instance.otherTag)) {
                            // Partner entries blink only while the chat log window is open on the
                            // "prvte" view, because their icons live in its "prvteli" contact
                            // list. In any other state they stay pending and unchanged.
                            Widget pli = (LayoutPanel) clog.findByName(
                                    "prvteli");
                            if (pli != null) {
                                Widget item = (ActionWidget) pli.findByName(
                                        family);
                                // A partner with no row in the list is skipped but stays pending,
                                // so its row starts blinking once appendLastLog or fillLog adds
                                // it.
                                if (item != null) {
                                    Widget icon = item.findByName(
                                            "icon");
                                    icon.setVisible(
                                            !icon.isVisible());
                                }
                            }
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Handles the chat message packets.
     *
     * @param p the packet
     */
    @Override
    public final boolean onOutgoing(
            Packet p) {
        // Every route other than 3839 and 3841 goes to ChatPanel.onOutgoing. The two routes
        // handled here always report the packet as consumed.
        boolean consumed;
        switch (p.getRoute()) {
            // The fields must be read in the order they are sent: the channel, an int level, then
            // four strings. Reading them in any other order would shift every later value.
            case 3839: {
                String family = p.readString();
                final int level = p.readInt();
                String speaker = p.readString();
                String speakerImg = p.readString();
                String speakerColor = p.readString();
                String speakerLoc = p.readString();
                // The avatar name puts the fifth and sixth strings between "ui_" and ".cpng", the
                // same pattern route 3841 uses with job and sex.
                String face =
                        new StringBuffer().append(
                                "ui_").append(speakerColor).append(
                                speakerLoc).append(
                                ".cpng").toString();
                // The body text is the channel label, then the formatted sender, then the fourth
                // string read. That string is also stored on its own as the fourth argument of
                // addMessageFull.
                String body = new StringBuffer().append(
                        ChatManager.channelLabel(family)).append(
                        ChatManager.formatSender(speaker,
                                family)).append(
                        speakerImg).toString();
                // The "ctask" channel is only queued and never logged, so no list or private
                // window is refreshed for it.
                if ("ctask".equals(family)) {
                    ChatManager.instance.queueChat(
                            family,
                            body, (byte) 1);
                } else if ("top".equals(family)) {
                    // The "top" channel is queued and logged under "systm" only. Like "cast", it
                    // does not call refreshAfterSend, so an open list shows it only after the next
                    // fillLog.
                    ChatManager.instance.queueChat(
                            family,
                            body, (byte) 1);
                    ChatManager.addMessageFull(
                            "systm",
                            speaker,
                            body,
                            speakerImg,
                            face, "",
                            new StringBuffer().append(
                                    level).toString());
                } else if ("cast".equals(family)) {
                    // The "cast" channel is logged both in "chall" and in its own channel, but
                    // unlike the final branch its queued text gets no "<br/>" suffix.
                    ChatManager.instance.queueChat(
                            family,
                            body, (byte) 1);
                    ChatManager.addMessageFull(
                            "chall",
                            speaker,
                            body,
                            speakerImg,
                            face, "",
                            new StringBuffer().append(
                                    level).toString());
                    ChatManager.addMessageFull(
                            family,
                            speaker,
                            body,
                            speakerImg,
                            face, "",
                            new StringBuffer().append(
                                    level).toString());
                } else {
                    // A received private message becomes privateTarget, so the onHide call made
                    // through refreshAfterSend appends it to the private window when that window
                    // shows this speaker.
                    if ("prvte".equals(
                            family)) {
                        this.privateTarget = speaker;
                        ChatManager.log(
                                speaker,
                                face);
                        // Here the avatar goes in the sixth argument and the fifth is empty. Route
                        // 3841 instead passes the local avatar fifth and the peer's avatar sixth.
                        ChatManager.addMessageFull(
                                family,
                                speaker,
                                body,
                                speakerImg,
                                "", face,
                                new StringBuffer().append(
                                        level).toString());
                        // a message from the partner of the open private window does not start blinking
                        flashing:
                        if (ActivityScreen.instance.clogs1 != null) {
                            // The pending list is created on the first private message and kept
                            // from then on.
                            if (this.pendingFlashes
                                    == null) {
                                this.pendingFlashes =
                                        new Vector();
                            }
                            // The main-screen alert starts only when the chat log window is absent
                            // or hidden. Starting it also hides buttonPet, which onShow shows
                            // again.
                            if (!this.pendingFlashes.contains(
                                    "clogs1")) {
                                Widget st = MainMIDlet.getWidget(
                                        "clog");
                                if (st == null
                                        || !st.isEffectivelyVisible()) {
                                    this.pendingFlashes.addElement(
                                            "clogs1");
                                    ActivityScreen.instance.buttonPet.setVisible(
                                            false);
                                }
                            }
                            // Each speaker is added at most once. When the private window is
                            // visible and already talking to this speaker, the break leaves the
                            // whole block, skipping both the speaker entry and the timer check.
                            if (!this.pendingFlashes.contains(
                                    speaker)) {
                                Widget stx = MainMIDlet.getWidget(
                                        "rpri");
                                if (stx != null
                                        && stx.isEffectivelyVisible()
                                        && speaker.equals(
                                        this.currentTarget)) {
                                    break flashing;
                                }
                                this.pendingFlashes.addElement(
                                        speaker);
                            }
                            // The hasTask check keeps a single registration of timer 4353 however
                            // many messages arrive. process then serves every entry on each tick.
                            if (!TaskWorker.incWorker.hasTask(
                                    this, 4353)) {
                                TaskWorker.incWorker.schedule(
                                        this,
                                        4353,
                                        0L,
                                        500L);
                            }
                        }
                    } else {
                        // Public channels are logged twice, once in the combined "chall" log and
                        // once in their own, so either view can show the row.
                        ChatManager.addMessageFull(
                                "chall",
                                speaker,
                                body,
                                speakerImg,
                                face, "",
                                new StringBuffer().append(
                                        level).toString());
                        ChatManager.addMessageFull(
                                family,
                                speaker,
                                body,
                                speakerImg,
                                face, "",
                                new StringBuffer().append(
                                        level).toString());
                    }
                    // Both the "prvte" branch and the public branch reach this step. The "<br/>"
                    // ends the queued line, and refreshAfterSend then updates the open lists.
                    ChatManager.instance.queueChat(
                            family,
                            new StringBuffer().append(
                                    body).append(
                                    "<br/>").toString(), (byte) 1);
                    this.refreshAfterSend(
                            family);
                }
                consumed = true;
                break;
            }
            // Route 3841 is read only while the send channel is "prvte". In any other state
            // nothing is read, yet the packet is still reported as consumed.
            case 3841:
                if ("prvte".equals(
                        ChatManager.instance.myTag)) {
                    int level = p.readInt();
                    String peerJob = p.readString();
                    String peerSex = p.readString();
                    String peerFace = new StringBuffer().append(
                            "ui_").append(peerJob).append(
                            peerSex).append(
                            ".cpng").toString();
                    // The local player's avatar is built from its job and sex strings, in the same
                    // way as the peer avatar above.
                    String face =
                            new StringBuffer().append(
                                    "ui_").append(
                                    Player.localPlayer.getString2("job")).append(
                                    Player.localPlayer.getString2("sex")).append(
                                    ".cpng").toString();
                    // The logged text and target come from draft and currentTarget as the send
                    // commands left them, so both must stay unchanged until this packet arrives.
                    ChatManager.instance.addRecent(
                            this.currentTarget);
                    // Setting privateTarget to the current partner lets onHide append this
                    // outgoing line to the open private window.
                    this.privateTarget = this.currentTarget;
                    StringBuffer sb = new StringBuffer();
                    sb.append(
                            ChatManager.channelLabel("prvte")).append(
                            ChatManager.formatPrivateHeader(this.currentTarget)).append(
                            this.draft);
                    String log =
                            sb.toString();
                    ChatManager.addMessageFull(
                            "prvte",
                            this.currentTarget,
                            log, this.draft,
                            face,
                            peerFace,
                            new StringBuffer().append(
                                    level).toString());
                    ChatManager.instance.queueChat(
                            "prvte",
                            log, (byte) 1);
                    // When the log window is viewing "prvte", refreshAfterSend updates its contact
                    // list and the private window. Otherwise index 0 and index 4 of the newest
                    // "prvte" row go to ChatManager.log, as in appendLastLog, and then onHide
                    // updates the private window.
                    if (ChatManager.instance.otherTag.equals(
                            "prvte")) {
                        this.refreshAfterSend(
                                "prvte");
                    } else {
                        Object[] rows = ChatManager.takeMessages(
                                        ChatManager.channelIndex("prvte"));
                        String[] last = (String[]) rows[rows.length - 1];
                        ChatManager.log(
                                last[0],
                                last[4]);
                        this.onHide();
                    }
                }
                consumed = true;
                break;
            default:
                consumed = super.onOutgoing(
                        p);
                break;
        }
        return consumed;
    }

    /**
     * Opens the chat log window on the viewed channel.
     */
    @Override
    public final void openLog() {
        // The text kept in savedDraft moves into draft and is then cleared, so it is restored only
        // once. It is also published as "worldde" on ChatManager, the model the window opens with.
        this.draft = this.savedDraft;
        this.savedDraft = "";
        ChatManager.instance.setValue(
                "worldde",
                this.draft);
        Widget clog = MainMIDlet.openFrame(
                "clog", ChatManager.instance);
        this.fillLog(
                clog);
        ActionWidget cli = (ActionWidget)
                ((LayoutPanel)
                        clog.findByName(
                                "clis")).findByName(
                ChatManager.instance.otherTag);
        // The tab action is fired only when the "clis" bar has a tab named after the viewed
        // channel, and only after fillLog has run. The back button then gets "babc" during a
        // battle, which handleMenuAction answers by going back and restarting the battle scene, or
        // "cbak" when no battle is running.
        if (cli != null) {
            cli.fireAction();
            cli.fireAction();
        }
        ((ActionWidget) clog.findByName(
                "talb")).setActionName(
                BattleScene.current != null
                        ? "babc" : "cbak");
    }

    /**
     * Progress reports are ignored.
     */
    @Override
    public final void finish(
            int progress) {
    }

    /**
     * Fills log panel.
     *
     * @param clog panel to fill
     */
    @Override
    public final void fillLog(
            Widget clog) {
        // item ends up as the last row added, so the list scrolls to its newest entry. With no
        // rows it stays null and no scroll happens.
        Widget item = null;
        Object[] rows = ChatManager.takeMessages(
                        ChatManager.channelIndex(ChatManager.instance.otherTag));
        LayoutPanel li = (LayoutPanel) clog.findByName(
                new StringBuffer().append(
                        ChatManager.instance.otherTag).append(
                        "li").toString());
        li.invalidateAncestors();
        if ("prvte".equals(
                ChatManager.instance.otherTag)) {
            // The "prvte" view lists contacts, not messages. Each cache entry gives a name (index
            // 0) and an icon (index 1), and the row is named after the partner so process can
            // blink it and appendLastLog can tell that the partner is already listed.
            for (int i = 0; i < ChatManager.getCache().size(); i++) {
                String[] e = (String[]) ChatManager.getCache().getAt(
                        i);
                ValueNode pc = new ValueNode();
                pc.setValue(
                        "pname",
                        e[0]);
                pc.setValue(
                        "icon",
                        e[1]);
                ActionWidget entry = (ActionWidget) li.addItemWithModel(
                        pc,
                        (ActionWidget) UiLoader.getWidgetByName(
                                "it23").copyTo(null));
                item = entry;
                item.name =
                        e[0];
                entry.setActionName(
                        new StringBuffer().append(
                                "gopriva(").append(
                                e[0]).append(
                                ")").toString());
            }
            if (item != null) {
                // The layout is reset before the parent scroll pane is looked up and scrolled to
                // the last row. A row that sits outside any scroll pane is left where it is.
                UiLoader.getDisplay().resetLayout();
                ScrollPane focusCtl = UiLoader.findParentContainer(
                        item);
                if (focusCtl != null) {
                    focusCtl.scrollToComponent(
                            item, false);
                }
            }
        } else {
            // Message views build every stored row of the channel in log order with buildMenuItem,
            // and add chatmenu(name,id) to speaker rows as appendLastLog does.
            int count = rows.length;
            for (int i = 0; i < count; i++) {
                String[] e = (String[]) rows[i];
                ValueNode pc = new ValueNode();
                item = li.addItemWithModel(
                        pc,
                        buildMenuItem(
                                pc,
                                e));
                if (!"".equals(
                        e[0])) {
                    ((ActionWidget) item).setActionName(
                            new StringBuffer().append(
                                    "chatmenu(").append(
                                    e[0]).append(
                                    ",").append(
                                    e[5]).append(
                                    ")").toString());
                }
            }
            if (item != null) {
                UiLoader.getDisplay().resetLayout();
                ScrollPane focusCtl = UiLoader.findParentContainer(
                        item);
                if (focusCtl != null) {
                    focusCtl.scrollToComponent(
                            item, false);
                }
            }
        }
    }

    /**
     * Opens the private conversation window with the given partner.
     *
     * @param prvte private target
     */
    @Override
    public final void openPrivate(
            String prvte) {
        // The previous send channel is saved so restoreMode can put it back. Calling this while
        // myTag is already "prvte" saves "prvte" itself.
        this.savedMode = ChatManager.instance.myTag;
        ChatManager.instance.myTag = "prvte";
        this.currentTarget = prvte;
        ValueNode item = new ValueNode();
        item.setValue(
                "priname",
                this.currentTarget);
        // The window's model carries "priname", which onHide and "addfi" read back to learn the
        // partner.
        Widget rpri = MainMIDlet.openFrame(
                "rpri", item);
        Widget cfac = null;
        LayoutPanel rprili = (LayoutPanel)
                rpri.findByName(
                        "rprili");
        rprili.invalidateAncestors();
        // Only the rows exchanged with this partner are listed, oldest first.
        Vector rows = collectPrivateRows(
                prvte);
        if (rows.size() > 0) {
            for (int i = 0; i < rows.size(); i++) {
                String[] e = (String[]) rows.elementAt(
                        i);
                ValueNode pc = new ValueNode();
                ActionWidget item2;
                // A non-empty index 3 picks the "cit2" template with no name and that icon.
                // Otherwise "cit1" shows the partner name with the icon at index 4, which is the
                // same choice onHide makes for a single row.
                if (!"".equals(
                        e[3])) {
                    item2 = (ActionWidget) UiLoader.getWidgetByName(
                            "cit2").copyTo(null);
                    pc.setValue(
                            "pname", "");
                    pc.setValue(
                            "txt", e[2]);
                    pc.setValue(
                            "icon", e[3]);
                } else {
                    item2 = (ActionWidget) UiLoader.getWidgetByName(
                            "cit1").copyTo(null);
                    pc.setValue(
                            "pname", e[0]);
                    pc.setValue(
                            "txt", e[2]);
                    pc.setValue(
                            "icon", e[4]);
                }
                // cfac keeps the last row added, so the list can be scrolled to the newest line
                // once the window is shown.
                cfac = rprili.addItemWithModel(
                        pc, item2);
            }
        }
        MainMIDlet.showWidget(
                rpri);
        // The scroll runs only after the window has been shown, and only when at least one row was
        // added.
        if (cfac != null) {
            UiLoader.getDisplay().resetLayout();
            ScrollPane focusCtl = UiLoader.findParentContainer(
                    cfac);
            if (focusCtl != null) {
                focusCtl.scrollToComponent(
                        cfac, false);
            }
        }
        // The back button gets "babc" during a battle, which handleRoomAction turns into a return
        // plus BattleScene.init, and "cbak" when no battle is running.
        ActionWidget talb = (ActionWidget)
                rpri.findByName(
                        "talb");
        talb.setActionName(
                BattleScene.current != null
                        ? "babc" : "cbak");
    }

    /**
     * Handles the commands of the chat log window (clog).
     */
    @Override
    protected final boolean handleMenuAction(
            Object pntr, Object[] actionParams) {
        // Every command is ignored, and false is returned, unless the chat log window exists.
        // Unknown commands go to ChatPanel.handleMenuAction.
        boolean handled = false;
        Widget clog = MainMIDlet.getWidget(
                "clog");
        if (clog != null) {
            if ("cbak".equals(
                    pntr)) {
                UiLoader.handleAction(
                        new NamedArgs(
                                "!back"));
                handled = true;
            } else if ("babc".equals(
                    pntr)) {
                // With a battle running, "babc" goes back and restarts the battle scene. Without
                // one, it shows the screen that loadRiskScreen builds.
                if (BattleScene.current != null) {
                    UiLoader.handleAction(
                            new NamedArgs(
                                    "!back"));
                    BattleScene.init();
                } else {
                    MainMIDlet.showWidget(ActivityScreen.instance.loadRiskScreen());
                }
                handled = true;
            } else if ("setc".equals(
                    pntr)) {
                // The five channels listed here each have an input box named after the channel
                // plus "de". Its text is saved in draftText before the switch so it can follow the
                // user to the new channel.
                if ("world".equals(
                        ChatManager.instance.otherTag)
                        || "map".equals(
                        ChatManager.instance.otherTag)
                        || "factn".equals(
                        ChatManager.instance.otherTag)
                        || "group".equals(
                        ChatManager.instance.otherTag)
                        || "prvte".equals(
                        ChatManager.instance.otherTag)) {
                    this.draftText = "";
                    TextFieldWidget describe = (TextFieldWidget)
                            clog.findByName(
                                    new StringBuffer().append(
                                            ChatManager.instance.otherTag).append(
                                            "de").toString());
                    this.draftText =
                            describe.getLabel() == null ? "" : describe.getLabel();
                }
                // The viewed channel always changes, but choosing "chall" keeps the previous send
                // channel. Example: viewing "world" with "hi" typed and choosing "map" sets both
                // tags to "map" and moves "hi" into the "mapde" box.
                ChatManager.instance.otherTag =
                        (String) actionParams[0];
                ChatManager.instance.myTag =
                        "chall".equals(
                                (String) actionParams[0])
                                ? ChatManager.instance.myTag : (String) actionParams[0];
                // The list is refilled and "cltag" announced before the text is written back, so
                // the box that gets filled belongs to the new channel.
                this.fillLog(
                        clog);
                ChatManager.instance.notifyChanged("cltag");
                if ("world".equals(
                        ChatManager.instance.otherTag)
                        || "map".equals(
                        ChatManager.instance.otherTag)
                        || "factn".equals(
                        ChatManager.instance.otherTag)
                        || "group".equals(
                        ChatManager.instance.otherTag)
                        || "prvte".equals(
                        ChatManager.instance.otherTag)) {
                    TextFieldWidget describe = (TextFieldWidget)
                            clog.findByName(
                                    new StringBuffer().append(
                                            ChatManager.instance.otherTag).append(
                                            "de").toString());
                    describe.setLabel(
                            this.draftText);
                }
                // A channel chosen outside the tabs ("canl") shows its tab's page too.
                ActionWidget tab = (ActionWidget) clog.findByName(
                        "clis").findByName(
                        ChatManager.instance.otherTag);
                // A tab that is already selected is not fired again, so a switch started from the
                // tab itself does not repeat its action.
                if (tab != null && !tab.isSelected()) {
                    tab.fireAction();
                }
                handled = true;
            } else if ("putp".equals(
                    pntr)) {
                // The typed text is kept in draft, with null turned into an empty string, before
                // ChatPanel.showMembers runs, so later inserts append to it.
                this.draft =
                        (String) actionParams[0] == null ? ""
                                : (String) actionParams[0];
                ChatPanel.showMembers();
                handled = true;
            } else if ("stobj".equals(
                    pntr)) {
                // The chosen entry's "cid" must be a decimal number or parseInt throws. Its "left"
                // value is the link text, and the link that addCatLink returns is appended to
                // draft and shown in the viewed channel's input box.
                MainMIDlet.closePopup();
                ValueNode pc =
                        (ValueNode) actionParams[0];
                String cid = pc.getString(
                        "cid");
                int nCid =
                        Integer.parseInt(
                                cid);
                String ref = pc.getString(
                        "left");
                String insert = ChatManager.instance.addCatLink(
                        nCid, "pet",
                        ref,
                        "green", this.draft);
                this.draft = new StringBuffer().append(
                        this.draft).append(
                        insert).toString();
                ((TextFieldWidget)
                        clog.findByName(
                                new StringBuffer().append(
                                        ChatManager.instance.otherTag).append(
                                        "de").toString())).setLabel(
                        this.draft);
                handled = true;
            } else if ("puti".equals(
                    pntr)) {
                // The page is reset to 0 and the typed text kept before
                // PetController.openPropPack(1) runs.
                this.pageIndex = 0;
                this.draft =
                        (String) actionParams[0] == null ? ""
                                : (String) actionParams[0];
                PetController.instance.openPropPack(
                        1);
                handled = true;
            } else if ("chag".equals(
                    pntr)) {
                // With an argument, the page is set directly and the palette filled for it.
                // Without one, the page steps forward and page 2 is never used: from 1 it jumps to
                // 3 in fly mode or back to 0, and past 3 it wraps to 0. That gives 0,1,3,0 in fly
                // mode and 0,1,0 otherwise. The button named "pag" plus the page, e.g. "pag3", is
                // then fired.
                if (actionParams.length > 0) {
                    int idx =
                            Integer.parseInt(
                                    (String) actionParams[0]);
                    this.pageIndex = (short)
                            idx;
                    EquipmentController.fillPaletteFromPage(
                            idx, 1);
                } else {
                    this.pageIndex++;
                    if (this.pageIndex
                            == 2) {
                        this.pageIndex = (short)
                                (Player.localPlayer.isFlyMode()
                                        ? 3 : 0);
                    }
                    if (this.pageIndex
                            > 3) {
                        this.pageIndex = (short)
                                0;
                    }
                    ((ActionWidget)
                            clog.findByName(
                                    new StringBuffer().append(
                                            "pag").append(
                                            this.pageIndex).toString())).fireAction();
                }
                handled = true;
            } else if ("menu".equals(
                    pntr)) {
                // An empty slot only closes the popup. Otherwise the item id, category, name and
                // item colour form a link that is appended to draft and shown in the viewed
                // channel's input box.
                ItemSlot face = (ItemSlot)
                        actionParams[0];
                MainMIDlet.closePopup();
                if (face.isEmpty()) {
                    handled = true;
                } else {
                    String insert = ChatManager.instance.addCatLink(
                            face.getItemId(),
                            face.getString2(
                                    "cate"),
                            face.getName2(),
                            face.getItem().getString2(
                                    "color"), this.draft);
                    this.draft = new StringBuffer().append(
                            this.draft).append(
                            insert).toString();
                    ((TextFieldWidget)
                            clog.findByName(
                                    new StringBuffer().append(
                                            ChatManager.instance.otherTag).append(
                                            "de").toString())).setLabel(
                            this.draft);
                    handled = true;
                }
            } else if ("putb".equals(
                    pntr)) {
                this.draft =
                        (String) actionParams[0] == null ? ""
                                : (String) actionParams[0];
                // Opens the "faces" popup on the log window and fills its "cfac" list with one
                // entry per node of buildFaceList, in list order.
                PopupBox pop = MainMIDlet.openPopup(
                        clog, "faces");
                LayoutPanel li = (LayoutPanel)
                        pop.findByName("cfac");
                li.invalidateAncestors();
                ValueNode ctx = null;
                for (ListNode startLink = ChatPanel.buildFaceList()
                        .getFirst(); startLink != null; startLink = startLink.getNext()) {
                    ctx = (ValueNode) startLink;
                    li.addItem(ctx);
                }
                MainMIDlet.showWidget(
                        pop);
                handled = true;
            } else if ("face".equals(
                    pntr)) {
                String cid =
                        ((ValueNode) actionParams[0]).getString(
                                "cid");
                // A face code is appended only when checkChatLength accepts the current length
                // together with its own length. A rejected face leaves the draft unchanged but
                // still counts as handled.
                if (ChatManager.checkChatLength(
                        this.draft.length(),
                        cid.length())) {
                    this.draft =
                            this.draft.concat(
                                    cid);
                    ((TextFieldWidget)
                            clog.findByName(
                                    new StringBuffer().append(
                                            ChatManager.instance.otherTag).append(
                                            "de").toString())).setLabel(
                            this.draft);
                }
                handled = true;
            } else if ("chof".equals(
                    pntr)) {
                ActivityScreen.instance.openTab(
                        ActivityScreen.chatTab);
                handled = true;
            } else if ("gopriva".equals(
                    pntr)) {
                // The partner's contact icon is made visible before its entry leaves
                // pendingFlashes, so a blink stopped in its hidden phase does not leave the icon
                // hidden.
                Widget cpri = (LayoutPanel) clog.findByName(
                        "prvteli");
                if (cpri != null) {
                    Widget item3 = (ActionWidget) cpri.findByName(
                            (String) actionParams[0]);
                    if (item3 != null) {
                        Widget avFlash = item3.findByName(
                                "icon");
                        avFlash.setVisible(
                                true);
                    }
                }
                this.openChannel(
                        (String) actionParams[0]);
                this.openPrivate(
                        (String) actionParams[0]);
                handled = true;
            } else if ("send".equals(
                    pntr)) {
                TextFieldWidget cont = (TextFieldWidget)
                        actionParams[0];
                // The checks run in order. A null box, or text that loadModule reduces to an empty
                // string, shows "chat_send_msg". On the "prvte" channel the target comes from the
                // "cont" box, and an empty target shows "chat_send_msg0".
                if (cont.getLabel() == null) {
                    MainMIDlet.showInfoNoIcon(
                            UiLoader.translate(
                                    "chat_send_msg"));
                    handled = true;
                } else {
                    String text = ChatManager.loadModule(
                            cont.getLabel());
                    if ("".equals(text)) {
                        MainMIDlet.showInfoNoIcon(
                                UiLoader.translate(
                                        "chat_send_msg"));
                        handled = true;
                    } else {
                        if ("prvte".equals(
                                ChatManager.instance.myTag)) {
                            TextFieldWidget describe = (TextFieldWidget)
                                    clog.findByName(
                                            "cont");
                            this.currentTarget =
                                    describe.getLabel() == null ? ""
                                            : describe.getLabel();
                        } else {
                            // Public channels send with an empty target.
                            this.currentTarget =
                                    "";
                        }
                        if ("".equals(
                                this.currentTarget)
                                && "prvte".equals(
                                ChatManager.instance.myTag)) {
                            MainMIDlet.showInfoNoIcon(
                                    UiLoader.translate(
                                            "chat_send_msg0"));
                            handled = true;
                        } else {
                            // The text goes through expandSmileys with '#' and 3, then through
                            // expandShortcuts, into draft, which route 3841 later logs. The input
                            // box is cleared only when sendRateLimited returns true, so a refused
                            // send keeps the typed text.
                            this.draft = ChatPanel.expandSmileys(
                                    text, '#',
                                    3);
                            this.draft =
                                    ChatPanel.expandShortcuts(
                                            this.draft);
                            if (this.sendRateLimited(
                                    ChatManager.instance.myTag,
                                    this.currentTarget,
                                    this.draft)) {
                                cont.setLabel("");
                            }
                            handled = true;
                        }
                    }
                }
            } else if ("chatmenu".equals(
                    pntr)) {
                String name =
                        (String) actionParams[0];
                String hp =
                        (String) actionParams[1];
                // Null, empty or own names are ignored. Any other name and its id are kept for the
                // popup's follow-up commands tapv, taad, titeam, jiteam and chtbt, and then the
                // "clme" popup is shown.
                if (name == null
                        || "".equals(
                        name)
                        || name.equals(
                        Player.localPlayer.getName())) {
                    handled = true;
                } else {
                    this.playerName = name;
                    this.playerId = hp;
                    Widget clme = ((Menu2)
                            clog).getPopupByName(
                            "clme");
                    MainMIDlet.showWidget(
                            clme);
                    handled = true;
                }
            } else if ("tapv".equals(
                    pntr)) {
                this.openPrivate(
                        this.playerName);
                handled = true;
            } else if ("taad".equals(
                    pntr)) {
                ActivityScreen.sendMessage(
                        this.playerName);
                handled = true;
            } else if ("titeam".equals(
                    pntr)) {
                // The id kept by chatmenu must parse as an int, and an empty id sends nothing.
                // "titeam" sends message (16, 4) and "jiteam" sends (16, 3), each with that id.
                if (!"".equals(
                        this.playerId)) {
                    ChatPanel.sender.newMessage(
                                    (byte) 16, (byte) 4)
                            .writeInt(
                                    Integer.parseInt(
                                            this.playerId))
                            .enqueue();
                }
                handled = true;
            } else if ("jiteam".equals(
                    pntr)) {
                if (!"".equals(
                        this.playerId)) {
                    ChatPanel.sender.newMessage(
                                    (byte) 16, (byte) 3)
                            .writeInt(
                                    Integer.parseInt(
                                            this.playerId))
                            .enqueue();
                }
                handled = true;
            } else if ("chtbt".equals(
                    pntr)) {
                if (!"".equals(
                        this.playerId)) {
                    // Passes the kept id to ActionHandler.sendCommand with an empty first
                    // argument, again only when the id is not empty.
                    ActionHandler.sendCommand(
                            "",
                            Integer.parseInt(
                                    this.playerId));
                }
                handled = true;
            } else {
                handled = super.handleMenuAction(
                        pntr, actionParams);
            }
        }
        return handled;
    }

    /**
     * Private window button handler (rpri).
     */
    @Override
    protected final boolean handleRoomAction(
            Object pntr, Object[] actionParams) {
        // Follows handleMenuAction for the private window. Commands run only while "rpri" exists,
        // text goes to its "rpridesc" box, and sends always use the "prvte" channel with the
        // currentTarget that openPrivate stored.
        boolean handled = false;
        Widget rpri = MainMIDlet.getWidget(
                "rpri");
        if (rpri != null) {
            // pc is the window's model, which "addfi" reads for the partner name.
            ValueNode pc = rpri.getOwner();
            if ("cbak".equals(
                    pntr)) {
                // Both back commands call restoreMode after going back, so the send channel saved
                // by openPrivate returns only if the chat log window is visible.
                UiLoader.handleAction(new NamedArgs("!back"));
                this.restoreMode();
                handled = true;
            } else if ("babc".equals(
                    pntr)) {
                UiLoader.handleAction(new NamedArgs("!back"));
                this.restoreMode();
                if (BattleScene.current != null) {
                    BattleScene.init();
                }
                handled = true;
            } else if ("addfi".equals(
                    pntr)) {
                ActivityScreen.sendMessage(
                        pc.getString(
                                "priname"));
                handled = true;
            } else if ("pputp".equals(
                    pntr)) {
                // Only a String argument is taken; anything else, including null, leaves an empty
                // draft.
                this.draft =
                        actionParams[0] instanceof String
                                && (String) actionParams[0]
                                != null
                                ? (String) actionParams[0] : "";
                ChatPanel.showMembers();
                handled = true;
            } else if ("stobj".equals(
                    pntr)) {
                MainMIDlet.closePopup();
                ValueNode pc2 =
                        (ValueNode) actionParams[0];
                String cid = pc2.getString(
                        "cid");
                int nCid =
                        Integer.parseInt(
                                cid);
                String ref = pc2.getString(
                        "left");
                String insert = ChatManager.instance.addCatLink(
                        nCid, "pet",
                        ref,
                        "green", this.draft);
                this.draft = new StringBuffer().append(
                        this.draft).append(
                        insert).toString();
                TextFieldWidget desc = (TextFieldWidget)
                        rpri.findByName(
                                "rpridesc");
                desc.setLabel(
                        this.draft);
                handled = true;
            } else if ("pputi".equals(
                    pntr)) {
                this.pageIndex = 0;
                this.draft =
                        actionParams[0] instanceof String
                                && (String) actionParams[0]
                                != null
                                ? (String) actionParams[0] : "";
                PetController.instance.openPropPack(
                        1);
                handled = true;
            } else if ("chag".equals(
                    pntr)) {
                // This is the same page stepping as in handleMenuAction, except that the "pag"
                // button fired is looked up in the private window.
                if (actionParams.length > 0) {
                    int idx =
                            Integer.parseInt(
                                    (String) actionParams[0]);
                    this.pageIndex = (short)
                            idx;
                    EquipmentController.fillPaletteFromPage(
                            idx, 1);
                } else {
                    this.pageIndex++;
                    if (this.pageIndex
                            == 2) {
                        this.pageIndex = (short)
                                (Player.localPlayer.isFlyMode()
                                        ? 3 : 0);
                    }
                    if (this.pageIndex
                            > 3) {
                        this.pageIndex = (short)
                                0;
                    }
                    ((ActionWidget)
                            rpri.findByName(
                                    new StringBuffer().append(
                                            "pag").append(
                                            this.pageIndex).toString())).fireAction();
                }
                handled = true;
            } else if ("menu".equals(
                    pntr)) {
                ItemSlot face = (ItemSlot)
                        actionParams[0];
                MainMIDlet.closePopup();
                if (face.isEmpty()) {
                    handled = true;
                } else {
                    String insert = ChatManager.instance.addCatLink(
                            face.getItemId(),
                            face.getString2(
                                    "cate"),
                            face.getName2(),
                            face.getItem().getString2(
                                    "color"), this.draft);
                    this.draft = new StringBuffer().append(
                            this.draft).append(
                            insert).toString();
                    TextFieldWidget desc = (TextFieldWidget)
                            rpri.findByName(
                                    "rpridesc");
                    desc.setLabel(
                            this.draft);
                    handled = true;
                }
            } else if ("pputb".equals(
                    pntr)) {
                this.draft =
                        actionParams[0] instanceof String
                                && (String) actionParams[0]
                                != null
                                ? (String) actionParams[0] : "";
                // Opens the "pfaces" popup on the private window. Its list is also named "cfac"
                // and is filled in the same way as the log window's face popup.
                PopupBox pop = MainMIDlet.openPopup(
                        rpri, "pfaces");
                LayoutPanel li = (LayoutPanel)
                        pop.findByName("cfac");
                li.invalidateAncestors();
                ValueNode ctx = null;
                for (ListNode startLink = ChatPanel.buildFaceList()
                        .getFirst(); startLink != null; startLink = startLink.getNext()) {
                    ctx = (ValueNode) startLink;
                    li.addItem(ctx);
                }
                MainMIDlet.showWidget(
                        pop);
                handled = true;
            } else if ("face".equals(
                    pntr)) {
                String cid =
                        ((ValueNode) actionParams[0]).getString(
                                "cid");
                // Uses the same length check as the log window's "face" command, with the result
                // shown in "rpridesc".
                if (ChatManager.checkChatLength(
                        this.draft.length(),
                        cid.length())) {
                    this.draft =
                            this.draft.concat(
                                    cid);
                    TextFieldWidget desc = (TextFieldWidget)
                            rpri.findByName(
                                    "rpridesc");
                    desc.setLabel(
                            this.draft);
                }
                handled = true;
            } else if ("psend".equals(
                    pntr)) {
                TextFieldWidget cont = (TextFieldWidget)
                        actionParams[0];
                if (cont.getLabel() == null) {
                    MainMIDlet.showInfoNoIcon(
                            UiLoader.translate(
                                    "chat_send_msg"));
                    handled = true;
                } else {
                    String text = ChatManager.loadModule(
                            cont.getLabel());
                    if ("".equals(text)) {
                        MainMIDlet.showInfoNoIcon(
                                UiLoader.translate(
                                        "chat_send_msg"));
                        handled = true;
                    } else {
                        this.draft = ChatPanel.expandSmileys(
                                text, '#',
                                3);
                        this.draft =
                                ChatPanel.expandShortcuts(
                                        this.draft);
                        // Unlike "send", no target check is made here; the target is whatever
                        // openPrivate stored in currentTarget.
                        if (this.sendRateLimited(
                                "prvte",
                                this.currentTarget,
                                this.draft)) {
                            cont.setLabel("");
                        }
                        handled = true;
                    }
                }
            } else {
                handled = super.handleRoomAction(
                        pntr, actionParams);
            }
        }
        return handled;
    }

    @Override
    public final String getTaskName() {
        return "DChatFrameTask";
    }

    /**
     * Clears the private message alert and opens the private channel.
     */
    @Override
    public final void onShow() {
        // Undoes the alert that onOutgoing starts: the "clogs1" icon is hidden, buttonPet is shown
        // again, and the "clogs1" entry is removed before the log opens.
        if (ActivityScreen.instance.clogs1 != null) {
            ActivityScreen.instance.clogs1.setVisible(
                    false);
        }
        if (ActivityScreen.instance.buttonPet != null) {
            ActivityScreen.instance.buttonPet.setVisible(
                    true);
        }
        this.openChannel(
                "clogs1");
        // The log always opens on the "prvte" view, where the partners with pending messages are
        // listed.
        ChatManager.instance.otherTag = "prvte";
        this.openLog();
    }

    /**
     * Appends the newest log row when it belongs to the viewed channel,
     * then updates the private window.
     */
    @Override
    protected final void refreshAfterSend(
            String family) {
        Widget clog = MainMIDlet.getWidget(
                "clog");
        if (clog != null) {
            // On the combined "chall" view every public message was also stored in "chall", so its
            // last row is the new one. Private messages are not stored there and are skipped.
            // Other views append only when the message's channel is the one shown, and onHide runs
            // in every case.
            if (ChatManager.instance.otherTag.equals(
                    "chall")) {
                if (!"prvte".equals(
                        family)) {
                    this.appendLastLog(
                            clog);
                }
            } else if (family.equals(
                    ChatManager.instance.otherTag)) {
                this.appendLastLog(
                        clog);
            }
        }
        this.onHide();
    }

    /**
     * Handles the commands of the "rata" window.
     */
    @Override
    protected final boolean handleRataAction(
            Object pntr, Object[] actionParams) {
        // Commands run only while the "rata" window exists. Its draft is published as "mesc" on
        // ChatManager instead of being written to an input box.
        boolean handled = false;
        Widget rata = MainMIDlet.getWidget(
                "rata");
        if (rata != null) {
            if ("puti".equals(
                    pntr)) {
                this.draft =
                        (String) actionParams[0] == null ? ""
                                : (String) actionParams[0];
                PopupBox pop = MainMIDlet.openPopup(
                        "rata", "cpag");
                this.pageIndex = 0;
                // The page buttons are split by fly mode. "pag0" and "pag1" always go in the first
                // array and "pag2" in the second, while "pag3" joins the first in fly mode and the
                // second otherwise, with null filling the unused slot. "cpag0" is then fired to
                // load the first page.
                String[] ids = new String[]{
                        "pag0",
                        "pag1",
                        Player.localPlayer.isFlyMode() ? "pag3"
                                : null};
                String[] idx = new String[]{
                        "pag2",
                        !Player.localPlayer.isFlyMode()
                                ? "pag3" : null};
                MainFrameController.setComponentsVisible(
                        pop, ids, idx);
                ActionWidget cfac = (ActionWidget)
                        pop.findByName("cpag0");
                cfac.fireAction();
                MainMIDlet.showWidget(
                        pop);
                handled = true;
            } else if ("cchag".equals(
                    pntr)) {
                // With an argument, and when the "cpag" popup is open, the slots that
                // arrangeSlots(1) returns for that equipment page are added to the "palic" list.
                // Without an argument, the page steps as in the other windows and the matching
                // "cpag" button is fired.
                if (actionParams.length > 0) {
                    this.pageIndex = (short)
                            Integer.parseInt(
                                    (String) actionParams[0]);
                    Widget p = ((Menu2) rata).getPopupByName(
                            "cpag");
                    if (p != null) {
                        ChainHead entry =
                                Player.localPlayer.getEquip(this.pageIndex).arrangeSlots(1);
                        LayoutPanel palic = (LayoutPanel)
                                p.findByName("palic");
                        palic.invalidateAncestors();
                        for (ListNode linked = entry.getFirst(); linked != null; linked = linked.getNext()) {
                            palic.addItem(
                                    (ItemSlot) linked);
                        }
                    }
                } else {
                    this.pageIndex++;
                    if (this.pageIndex
                            == 2) {
                        this.pageIndex = (short)
                                (Player.localPlayer.isFlyMode()
                                        ? 3 : 0);
                    }
                    if (this.pageIndex
                            > 3) {
                        this.pageIndex = (short)
                                0;
                    }
                    ((ActionWidget)
                            rata.findByName(
                                    new StringBuffer().append(
                                            "cpag").append(
                                            this.pageIndex).toString())).fireAction();
                }
                handled = true;
            } else if ("cmenu".equals(
                    pntr)) {
                // As with "menu", an empty slot only closes the popup. A filled slot appends its
                // link to draft and stores the result as "mesc".
                ItemSlot face = (ItemSlot)
                        actionParams[0];
                MainMIDlet.closePopup();
                if (face.isEmpty()) {
                    handled = true;
                } else {
                    String insert = ChatManager.instance.addCatLink(
                            face.getItemId(),
                            face.getString2(
                                    "cate"),
                            face.getName2(),
                            face.getItem().getString2(
                                    "color"), this.draft);
                    this.draft = new StringBuffer().append(
                            this.draft).append(
                            insert).toString();
                    ChatManager.instance.setValue(
                            "mesc",
                            this.draft);
                    handled = true;
                }
            } else {
                handled = super.handleRataAction(
                        pntr, actionParams);
            }
        }
        return handled;
    }

    /**
     * Appends the newest private row to the open private window when it
     * belongs to its partner.
     */
    @Override
    protected final void onHide() {
        Widget rpri = MainMIDlet.getWidget(
                "rpri");
        if (rpri != null) {
            // The newest row is appended only when the partner name is empty or equals
            // privateTarget. privateTarget is cleared in both branches, so for a named partner a
            // repeated call without a new message appends nothing. Example: with partner X open, a
            // message from Y sets privateTarget to Y, the names differ and nothing is added; a
            // message from X adds X's newest row.
            String name = rpri.getOwner()
                    .getString("priname");
            if (!"".equals(
                    name)
                    && !name.equals(
                    this.privateTarget)) {
                this.privateTarget = "";
            } else {
                // Only the last row of the partner's conversation is added, built with the same
                // template choice as openPrivate.
                Vector rows = collectPrivateRows(
                        name);
                if (rows.size() > 0) {
                    String[] last = (String[]) rows.elementAt(
                            rows.size() - 1);
                    ValueNode item = new ValueNode();
                    LayoutPanel li = (LayoutPanel)
                            rpri.findByName("rprili");
                    ActionWidget item2;
                    if (!"".equals(
                            last[3])) {
                        item2 = (ActionWidget) UiLoader.getWidgetByName(
                                "cit2").copyTo(null);
                        item.setValue(
                                "pname", "");
                        item.setValue(
                                "txt", last[2]);
                        item.setValue(
                                "icon", last[3]);
                    } else {
                        item2 = (ActionWidget) UiLoader.getWidgetByName(
                                "cit1").copyTo(null);
                        item.setValue(
                                "pname", last[0]);
                        item.setValue(
                                "txt", last[2]);
                        item.setValue(
                                "icon", last[4]);
                    }
                    li.addItemWithModel(
                            item, item2);
                }
                this.privateTarget = "";
            }
        }
    }
}
