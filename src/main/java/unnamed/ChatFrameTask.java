package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Vector;

/**
 * Chat window task: channel logs, private conversations and the chat input
 * popups.
 */
public final class ChatFrameTask extends ChatFrame implements TimerListener {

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
    private static Item buildMenuItem(
            DataMap ctx, String[] row) {
        Item item;
        ctx.put("pname", row[0]);
        // An empty sender marks a system row: it uses the "cit3" template and takes its text from
        // field 1, with no icon.
        if ("".equals(row[0])) {
            item = (Item) Ui.createFromTemplate(
                    "cit3");
            ctx.put("txt", row[1]);
        } else if (Player.self.getName().equals(
                row[0])) {
            item = (Item) Ui.createFromTemplate(
                    "cit2");
            ctx.put("txt", row[2]);
            ctx.put("icon", row[3]);
        } else {
            item = (Item) Ui.createFromTemplate(
                    "cit1");
            ctx.put("txt", row[2]);
            ctx.put("icon", row[3]);
        }
        return item;
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static ChatFrame goBack() {
        // Lazy and unsynchronised, so it must only be called from the UI thread or two instances
        // could be created.
        if (ChatFrame.instance == null) {
            ChatFrame.instance = new ChatFrameTask();
        }
        return ChatFrame.instance;
    }

    /**
     * Removes an entry from the pending list (stops its blinking).
     */
    private void openChannel(
            String family) {
        // An empty or null list is skipped; removing an absent entry leaves the list unchanged.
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
        Object[] entries = ChatLog.toRows(
                ChatLog.getLog(
                        "prvte"));
        Vector rows = new Vector();
        for (int i = 0; i < entries.length; i++) {
            String[] e = (String[]) entries[i];
            // Field 0 of a "prvte" row is the partner's name for both sent and received messages,
            // so one filter gathers the whole conversation.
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
        Widget clog = MainMIDlet.findWindow("clog");
        if (clog != null) {
            // The send channel is restored only while the log window is open; otherwise it stays
            // "prvte".
            if (clog.isOpen()) {
                ChatLog.instance.sendChannel = this.savedMode;
            }
        }
    }

    /**
     * Appends the newest row of the viewed channel to the log list.
     */
    @Override
    protected final void appendLastLog(
            Widget clog) {
        Object[] logs = ChatLog.toRows(
                ChatLog.getLog(
                        ChatLog.instance.viewChannel));
        ListBox li = (ListBox) clog.findChild(
                new StringBuffer().append(
                        ChatLog.instance.viewChannel).append(
                        "li").toString());
        // Assumes the viewed channel's log holds at least one row; an empty log would index past
        // the start of the array.
        String[] row = (String[]) logs[logs.length - 1];
        if ("prvte".equals(
                ChatLog.instance.viewChannel)) {
            // The contact check runs before putContact so that a partner seen for the first time
            // gets one new row, while a known partner only has its stored icon updated.
            boolean cached = ChatLog.getContacts().containsKey(
                    row[0]);
            ChatLog.putContact(
                    row[0],
                    row[4]);
            if (!cached) {
                DataMap pc = new DataMap();
                pc.put(
                        "pname",
                        row[0]);
                pc.put(
                        "icon",
                        row[4]);
                ActionItem entry = (ActionItem) li.addItem(
                        pc,
                        (Item) Ui.createFromTemplate(
                                "it23"));
                entry.name =
                        row[0];
                entry.setCommand(
                        new StringBuffer().append(
                                "gopriva(").append(
                                row[0]).append(
                                ")").toString());
            }
        } else {
            DataMap ctx = new DataMap();
            Item item = buildMenuItem(
                    ctx,
                    row);
            // The cast requires every template chosen by buildMenuItem to produce an ActionItem,
            // because the added row gets a command below.
            item = (ActionItem)
                    li.addItem(
                            ctx,
                            item);
            // System rows have an empty first field and get no command, so selecting them opens no
            // player menu.
            if (!"".equals(
                    row[0])) {
                // The command has the form "chatmenu(name,field5)", for example
                // "chatmenu(Bob,1234)"; handleMenuAction reads the two values back as
                // actionParams[0] and [1].
                item.setCommand(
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
        Widget clog = MainMIDlet.findWindow(
                "clog");
        if (clog != null) {
            this.currentTarget = target;
            ((TextBox)
                    clog.findChild(
                            "cont")).setText(
                    this.currentTarget);
        }
    }

    /**
     * Blinks the icons of pending entries on each timer tick.
     */
    @Override
    public final boolean process(
            int clock) {
        // 4353 is the blink timer id scheduled in onOutgoing; any other id is ignored.
        switch (clock) {
            case 4353:
                if (this.pendingFlashes != null
                        && this.pendingFlashes.size() > 0) {
                    Widget clog = MainMIDlet.findWindow(
                            "clog");
                    // The second bound never limits more than the first does; the loop runs once
                    // per pending entry.
                    for (int i = 0; i < this.pendingFlashes.size()
                            && i <= this.pendingFlashes.size(); i++) {
                        String family = (String) this.pendingFlashes.elementAt(
                                i);
                        // "clogs1" stands for the global private-message alert rather than a
                        // contact, so it toggles the alert icon instead of a list row.
                        if ("clogs1".equals(
                                family)) {
                            Game.instance.privateAlert.setShown(
                                    true);
                            Widget icon = Game.instance.privateAlert.findChild(
                                    "icon");
                            icon.setVisible(
                                    !icon.isVisible());
                        } else if (clog != null
                                && "prvte".equals(
                                ChatLog.instance.viewChannel)) {
                            Widget pli = (ListBox) clog.findChild(
                                    "prvteli");
                            if (pli != null) {
                                Widget item = (Item) pli.findChild(
                                        family);
                                if (item != null) {
                                    Widget icon = item.findChild(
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
        // Returning false keeps the timer scheduled; blinking stops only when the pending list
        // empties.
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
        boolean consumed;
        switch (p.getType()) {
            case 3839: {
                // The fields are read in the order the packet writes them; reordering these reads
                // would misalign every later field.
                String family = p.readString();
                final int level = p.readInt();
                String speaker = p.readString();
                String speakerImg = p.readString();
                String speakerColor = p.readString();
                String speakerLoc = p.readString();
                // Builds the avatar image name, for example color "1" and location "2" give
                // "ui_12.cpng".
                String face =
                        new StringBuffer().append(
                                "ui_").append(speakerColor).append(
                                speakerLoc).append(
                                ".cpng").toString();
                String body = new StringBuffer().append(
                        ChatLog.getChannelPrefix(family)).append(
                        ChatLog.formatSender(speaker,
                                family)).append(
                        speakerImg).toString();
                // Task and top-list messages are shown as text; only "top" is also written to the
                // system log, and "ctask" is stored nowhere.
                if ("ctask".equals(family)) {
                    ChatLog.instance.appendText(
                            family,
                            body, (byte) 1);
                } else if ("top".equals(family)) {
                    ChatLog.instance.appendText(
                            family,
                            body, (byte) 1);
                    ChatLog.addEntry(
                            "systm",
                            speaker,
                            body,
                            speakerImg,
                            face, "",
                            new StringBuffer().append(
                                    level).toString());
                } else if ("cast".equals(family)) {
                    ChatLog.instance.appendText(
                            family,
                            body, (byte) 1);
                    ChatLog.addEntry(
                            "chall",
                            speaker,
                            body,
                            speakerImg,
                            face, "",
                            new StringBuffer().append(
                                    level).toString());
                    ChatLog.addEntry(
                            family,
                            speaker,
                            body,
                            speakerImg,
                            face, "",
                            new StringBuffer().append(
                                    level).toString());
                } else {
                    if ("prvte".equals(
                            family)) {
                        // Remembered so that onHide can append this row to the private window when
                        // it shows this partner.
                        this.privateTarget = speaker;
                        ChatLog.putContact(
                                speaker,
                                face);
                        // For received private messages the face goes in the peer-face slot, with
                        // the own-face slot left empty; in openPrivate an empty field 3 is what
                        // marks a row as incoming.
                        ChatLog.addEntry(
                                family,
                                speaker,
                                body,
                                speakerImg,
                                "", face,
                                new StringBuffer().append(
                                        level).toString());
                        // a message from the partner of the open private window does not start blinking
                        flashing:
                        if (Game.instance.privateAlert != null) {
                            if (this.pendingFlashes
                                    == null) {
                                this.pendingFlashes =
                                        new Vector();
                            }
                            // The global alert blinks only while the log window is closed; in that
                            // case the chat button is hidden so that the alert takes its place.
                            if (!this.pendingFlashes.contains(
                                    "clogs1")) {
                                Widget st = MainMIDlet.findWindow(
                                        "clog");
                                if (st == null
                                        || !st.isOpen()) {
                                    this.pendingFlashes.addElement(
                                            "clogs1");
                                    Game.instance.chatButton.setShown(
                                            false);
                                }
                            }
                            if (!this.pendingFlashes.contains(
                                    speaker)) {
                                Widget stx = MainMIDlet.findWindow(
                                        "rpri");
                                // A message from the partner of the open private window adds no
                                // pending entry and does not schedule the timer.
                                if (stx != null
                                        && stx.isOpen()
                                        && speaker.equals(
                                        this.currentTarget)) {
                                    break flashing;
                                }
                                this.pendingFlashes.addElement(
                                        speaker);
                            }
                            // Schedules one timer, firing immediately and then every 500 ms, and
                            // never adds a second one.
                            if (!Scheduler.instance.isScheduled(
                                    this, 4353)) {
                                Scheduler.instance.schedule(
                                        this,
                                        4353,
                                        0L,
                                        500L);
                            }
                        }
                    } else {
                        ChatLog.addEntry(
                                "chall",
                                speaker,
                                body,
                                speakerImg,
                                face, "",
                                new StringBuffer().append(
                                        level).toString());
                        ChatLog.addEntry(
                                family,
                                speaker,
                                body,
                                speakerImg,
                                face, "",
                                new StringBuffer().append(
                                        level).toString());
                    }
                    // The "<br/>" keeps each message on its own line in the text view.
                    ChatLog.instance.appendText(
                            family,
                            new StringBuffer().append(
                                    body).append(
                                    "<br/>").toString(), (byte) 1);
                    // Updates the open log list and private window with the row just added.
                    this.refreshAfterSend(
                            family);
                }
                consumed = true;
                break;
            }
            // Confirms a private message sent by this client; other send channels only consume the
            // packet.
            case 3841:
                if ("prvte".equals(
                        ChatLog.instance.sendChannel)) {
                    int level = p.readInt();
                    String peerJob = p.readString();
                    String peerSex = p.readString();
                    String peerFace = new StringBuffer().append(
                            "ui_").append(peerJob).append(
                            peerSex).append(
                            ".cpng").toString();
                    // The own avatar is built from the player's job and sex properties, and the
                    // peer's from the packet, in the same "ui_…cpng" form.
                    String face =
                            new StringBuffer().append(
                                    "ui_").append(
                                    Player.self.getProperty("job")).append(
                                    Player.self.getProperty("sex")).append(
                                    ".cpng").toString();
                    // Uses the current target set when sending, because the confirmation packet
                    // does not carry the partner name.
                    ChatLog.instance.touchContact(
                            this.currentTarget);
                    this.privateTarget = this.currentTarget;
                    StringBuffer sb = new StringBuffer();
                    sb.append(
                            ChatLog.getChannelPrefix("prvte")).append(
                            ChatLog.formatReceiver(this.currentTarget)).append(
                            this.draft);
                    String log =
                            sb.toString();
                    ChatLog.addEntry(
                            "prvte",
                            this.currentTarget,
                            log, this.draft,
                            face,
                            peerFace,
                            new StringBuffer().append(
                                    level).toString());
                    ChatLog.instance.appendText(
                            "prvte",
                            log, (byte) 1);
                    if (ChatLog.instance.viewChannel.equals(
                            "prvte")) {
                        this.refreshAfterSend(
                                "prvte");
                    } else {
                        Object[] rows = ChatLog.toRows(
                                ChatLog.getLog(
                                        "prvte"));
                        // Assumes the entry just added is the last "prvte" row, so that its
                        // partner and face refresh the contact list.
                        String[] last = (String[]) rows[rows.length - 1];
                        ChatLog.putContact(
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
        // Moves the saved draft into the input and clears the saved copy, so that it is restored
        // only once.
        this.draft = this.savedDraft;
        this.savedDraft = "";
        ChatLog.instance.setValue(
                "worldde",
                this.draft);
        Widget clog = MainMIDlet.openWindow(
                "clog", ChatLog.instance);
        this.fillLog(
                clog);
        Item cli = (Item)
                ((ListBox)
                        clog.findChild(
                                "clis")).findChild(
                ChatLog.instance.viewChannel);
        // The channel tab may be missing from the list; in that case none is focused.
        if (cli != null) {
            cli.focus();
            cli.select();
        }
        ((Item) clog.findChild(
                "talb")).setCommand(
                ReturnPoint.current != null
                        ? "babc" : "cbak");
    }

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
        Widget item = null;
        Object[] rows = ChatLog.toRows(
                ChatLog.getLog(
                        ChatLog.instance.viewChannel));
        ListBox li = (ListBox) clog.findChild(
                new StringBuffer().append(
                        ChatLog.instance.viewChannel).append(
                        "li").toString());
        // The list is rebuilt from scratch, so calling this twice never duplicates rows.
        li.clear();
        if ("prvte".equals(
                ChatLog.instance.viewChannel)) {
            // The private channel lists one row per contact rather than messages; the conversation
            // itself is shown in the "rpri" window.
            for (int i = 0; i < ChatLog.getContacts().size(); i++) {
                String[] e = (String[]) ChatLog.getContacts().valueAt(
                        i);
                DataMap pc = new DataMap();
                pc.put(
                        "pname",
                        e[0]);
                pc.put(
                        "icon",
                        e[1]);
                ActionItem entry = (ActionItem) li.addItem(
                        pc,
                        (Item) Ui.createFromTemplate(
                                "it23"));
                item = entry;
                item.name =
                        e[0];
                entry.setCommand(
                        new StringBuffer().append(
                                "gopriva(").append(
                                e[0]).append(
                                ")").toString());
            }
            // After relayout, scrolls to the last added row so that the newest entry is visible;
            // with no rows nothing scrolls.
            if (item != null) {
                Ui.getDesktop().relayout();
                Scroller focusCtl = Ui.findScroller(
                        item);
                if (focusCtl != null) {
                    focusCtl.scrollTo(
                            item, false);
                }
            }
        } else {
            int count = rows.length;
            for (int i = 0; i < count; i++) {
                String[] e = (String[]) rows[i];
                DataMap pc = new DataMap();
                item = li.addItem(
                        pc,
                        buildMenuItem(
                                pc,
                                e));
                if (!"".equals(
                        e[0])) {
                    ((ActionItem) item).setCommand(
                            new StringBuffer().append(
                                    "chatmenu(").append(
                                    e[0]).append(
                                    ",").append(
                                    e[5]).append(
                                    ")").toString());
                }
            }
            if (item != null) {
                Ui.getDesktop().relayout();
                Scroller focusCtl = Ui.findScroller(
                        item);
                if (focusCtl != null) {
                    focusCtl.scrollTo(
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
        // Saves the current send channel so that restoreMode can bring it back when the window
        // closes.
        this.savedMode = ChatLog.instance.sendChannel;
        ChatLog.instance.sendChannel = "prvte";
        this.currentTarget = prvte;
        DataMap item = new DataMap();
        item.put(
                "priname",
                this.currentTarget);
        Widget rpri = MainMIDlet.openWindowWith(
                "rpri", item);
        Widget cfac = null;
        ListBox rprili = (ListBox)
                rpri.findChild(
                        "rprili");
        rprili.removeAll();
        Vector rows = collectPrivateRows(
                prvte);
        if (rows.size() > 0) {
            for (int i = 0; i < rows.size(); i++) {
                String[] e = (String[]) rows.elementAt(
                        i);
                DataMap pc = new DataMap();
                Item item2;
                // A non-empty field 3, the own face, marks a message sent by this player, which is
                // shown without a name on the "cit2" template.
                if (!"".equals(
                        e[3])) {
                    item2 = (Item) Ui.createFromTemplate(
                            "cit2");
                    pc.put(
                            "pname", "");
                    pc.put(
                            "txt", e[2]);
                    pc.put(
                            "icon", e[3]);
                } else {
                    item2 = (Item) Ui.createFromTemplate(
                            "cit1");
                    pc.put(
                            "pname", e[0]);
                    pc.put(
                            "txt", e[2]);
                    pc.put(
                            "icon", e[4]);
                }
                cfac = rprili.addItem(
                        pc, item2);
            }
        }
        // The window is shown before relayout and scrolling, so that positions are measured on the
        // visible layout.
        MainMIDlet.show(
                rpri);
        if (cfac != null) {
            Ui.getDesktop().relayout();
            Scroller focusCtl = Ui.findScroller(
                    cfac);
            if (focusCtl != null) {
                focusCtl.scrollTo(
                        cfac, false);
            }
        }
        Item talb = (Item)
                rpri.findChild(
                        "talb");
        talb.setCommand(
                ReturnPoint.current != null
                        ? "babc" : "cbak");
    }

    /**
     * Handles the commands of the chat log window (clog).
     */
    @Override
    protected final boolean handleMenuAction(
            Object pntr, Object[] actionParams) {
        boolean handled = false;
        Widget clog = MainMIDlet.findWindow(
                "clog");
        if (clog != null) {
            if ("cbak".equals(
                    pntr)) {
                Ui.post(
                        new UiEvent(
                                "!back"));
                handled = true;
            } else if ("babc".equals(
                    pntr)) {
                if (ReturnPoint.current != null) {
                    Ui.post(
                            new UiEvent(
                                    "!back"));
                    ReturnPoint.init();
                } else {
                    Game.instance.getScene()
                            .activate();
                }
                handled = true;
            } else if ("setc".equals(
                    pntr)) {
                // Before switching, the text typed in the old channel's input box is kept so it
                // can move to the new channel.
                if ("world".equals(
                        ChatLog.instance.viewChannel)
                        || "map".equals(
                        ChatLog.instance.viewChannel)
                        || "factn".equals(
                        ChatLog.instance.viewChannel)
                        || "group".equals(
                        ChatLog.instance.viewChannel)
                        || "prvte".equals(
                        ChatLog.instance.viewChannel)) {
                    this.draftText = "";
                    TextBox describe = (TextBox)
                            clog.findChild(
                                    new StringBuffer().append(
                                            ChatLog.instance.viewChannel).append(
                                            "de").toString());
                    this.draftText =
                            describe.getText() == null ? "" : describe.getText();
                }
                ChatLog.instance.viewChannel =
                        (String) actionParams[0];
                // Selecting the all-channel view keeps the previous send channel, since no one
                // sends to "chall" directly.
                ChatLog.instance.sendChannel =
                        "chall".equals(
                                (String) actionParams[0])
                                ? ChatLog.instance.sendChannel : (String) actionParams[0];
                this.fillLog(
                        clog);
                if ("world".equals(
                        ChatLog.instance.viewChannel)
                        || "map".equals(
                        ChatLog.instance.viewChannel)
                        || "factn".equals(
                        ChatLog.instance.viewChannel)
                        || "group".equals(
                        ChatLog.instance.viewChannel)
                        || "prvte".equals(
                        ChatLog.instance.viewChannel)) {
                    TextBox describe = (TextBox)
                            clog.findChild(
                                    new StringBuffer().append(
                                            ChatLog.instance.viewChannel).append(
                                            "de").toString());
                    describe.setText(
                            this.draftText);
                }
                handled = true;
            } else if ("putp".equals(
                    pntr)) {
                this.draft =
                        (String) actionParams[0] == null ? ""
                                : (String) actionParams[0];
                ChatFrame.showMembers();
                handled = true;
            } else if ("stobj".equals(
                    pntr)) {
                MainMIDlet.closePopup();
                DataMap pc =
                        (DataMap) actionParams[0];
                String cid = pc.get(
                        "cid");
                // Throws NumberFormatException if "cid" is not numeric.
                int nCid =
                        Integer.parseInt(
                                cid);
                String ref = pc.get(
                        "left");
                String insert = ChatLog.instance.makeLink(
                        nCid, "pet",
                        ref,
                        "green", this.draft);
                this.draft = new StringBuffer().append(
                        this.draft).append(
                        insert).toString();
                ((TextBox)
                        clog.findChild(
                                new StringBuffer().append(
                                        ChatLog.instance.viewChannel).append(
                                        "de").toString())).setText(
                        this.draft);
                handled = true;
            } else if ("puti".equals(
                    pntr)) {
                // Item browsing always starts from page 0.
                this.pageIndex = 0;
                this.draft =
                        (String) actionParams[0] == null ? ""
                                : (String) actionParams[0];
                ItemBrowser.instance.showPopup(
                        1);
                handled = true;
            } else if ("chag".equals(
                    pntr)) {
                if (actionParams.length > 0) {
                    int idx =
                            Integer.parseInt(
                                    (String) actionParams[0]);
                    this.pageIndex = (short)
                            idx;
                    Palette.fillPaletteFromPage(
                            idx, 1);
                } else {
                    // Cycles through pages 0, 1 and then 3 if the extra page exists, else back to
                    // 0; page 2 is never selected this way.
                    this.pageIndex++;
                    if (this.pageIndex
                            == 2) {
                        this.pageIndex = (short)
                                (Player.self.hasExtraPage()
                                        ? 3 : 0);
                    }
                    if (this.pageIndex
                            > 3) {
                        this.pageIndex = (short)
                                0;
                    }
                    ((ActionItem)
                            clog.findChild(
                                    new StringBuffer().append(
                                            "pag").append(
                                            this.pageIndex).toString())).select();
                }
                handled = true;
            } else if ("menu".equals(
                    pntr)) {
                Goods face = (Goods)
                        actionParams[0];
                MainMIDlet.closePopup();
                if (face.isEmpty()) {
                    handled = true;
                } else {
                    String insert = ChatLog.instance.makeLink(
                            face.getId(),
                            face.getProperty(
                                    "cate"),
                            face.getName(),
                            face.getQuality().getProperty(
                                    "color"), this.draft);
                    this.draft = new StringBuffer().append(
                            this.draft).append(
                            insert).toString();
                    ((TextBox)
                            clog.findChild(
                                    new StringBuffer().append(
                                            ChatLog.instance.viewChannel).append(
                                            "de").toString())).setText(
                            this.draft);
                    handled = true;
                }
            } else if ("putb".equals(
                    pntr)) {
                this.draft =
                        (String) actionParams[0] == null ? ""
                                : (String) actionParams[0];
                Popup pop = MainMIDlet.openPopup(
                        clog, "faces");
                ListBox li = (ListBox)
                        pop.findChild("cfac");
                li.clear();
                DataMap ctx = null;
                for (LinkNode startLink = ChatFrame.getFaces()
                        .first(); startLink != null; startLink = startLink.next()) {
                    ctx = (DataMap) startLink;
                    li.addData(ctx);
                }
                MainMIDlet.show(
                        pop);
                handled = true;
            } else if ("face".equals(
                    pntr)) {
                String cid =
                        ((DataMap) actionParams[0]).get(
                                "cid");
                // Appends the smiley code only when the draft stays within the allowed length;
                // otherwise the draft is left unchanged.
                if (ChatLog.fitsLength(
                        this.draft.length(),
                        cid.length())) {
                    this.draft =
                            this.draft.concat(
                                    cid);
                    ((TextBox)
                            clog.findChild(
                                    new StringBuffer().append(
                                            ChatLog.instance.viewChannel).append(
                                            "de").toString())).setText(
                            this.draft);
                }
                handled = true;
            } else if ("chof".equals(
                    pntr)) {
                Game.instance.setState(
                        Game.STATE_CHAT_OFF);
                handled = true;
            } else if ("gopriva".equals(
                    pntr)) {
                Widget cpri = (ListBox) clog.findChild(
                        "prvteli");
                if (cpri != null) {
                    Widget item3 = (Item) cpri.findChild(
                            (String) actionParams[0]);
                    if (item3 != null) {
                        Widget avFlash = item3.findChild(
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
                TextBox cont = (TextBox)
                        actionParams[0];
                // A null text and text that becomes empty after sanitising both show the same
                // prompt.
                if (cont.getText() == null) {
                    MainMIDlet.showMessage(
                            Ui.getString(
                                    "chat_send_msg"));
                    handled = true;
                } else {
                    String text = ChatLog.sanitize(
                            cont.getText());
                    if ("".equals(text)) {
                        MainMIDlet.showMessage(
                                Ui.getString(
                                        "chat_send_msg"));
                        handled = true;
                    } else {
                        if ("prvte".equals(
                                ChatLog.instance.sendChannel)) {
                            TextBox describe = (TextBox)
                                    clog.findChild(
                                            "cont");
                            // For private sends the target is taken from the "cont" box; other
                            // channels use an empty target.
                            this.currentTarget =
                                    describe.getText() == null ? ""
                                            : describe.getText();
                        } else {
                            this.currentTarget =
                                    "";
                        }
                        if ("".equals(
                                this.currentTarget)
                                && "prvte".equals(
                                ChatLog.instance.sendChannel)) {
                            MainMIDlet.showMessage(
                                    Ui.getString(
                                            "chat_send_msg0"));
                            handled = true;
                        } else {
                            // Smiley codes such as "#" followed by up to three characters are
                            // expanded before shortcuts; this order matters if shortcuts produce
                            // "#".
                            this.draft = ChatFrame.expandSmileys(
                                    text, '#',
                                    3);
                            this.draft =
                                    ChatFrame.expandShortcuts(
                                            this.draft);
                            // The input is cleared only when the send goes through, so text that
                            // is refused stays for another try.
                            if (this.sendRateLimited(
                                    ChatLog.instance.sendChannel,
                                    this.currentTarget,
                                    this.draft)) {
                                cont.setText("");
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
                // Own or empty names open no player menu.
                if (name == null
                        || "".equals(
                        name)
                        || name.equals(
                        Player.self.getName())) {
                    handled = true;
                } else {
                    this.playerName = name;
                    this.playerId = hp;
                    Widget clme = ((Form)
                            clog).getMenu(
                            "clme");
                    MainMIDlet.show(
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
                Game.sendMessage(
                        this.playerName);
                handled = true;
            } else if ("titeam".equals(
                    pntr)) {
                // The actions that take a player id are skipped when no id is set, which avoids
                // Integer.parseInt("") throwing; a non-numeric id still throws.
                if (!"".equals(
                        this.playerId)) {
                    ChatFrame.sender.createPacket(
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
                    ChatFrame.sender.createPacket(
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
                    Challenge.sendCommand(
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
        boolean handled = false;
        Widget rpri = MainMIDlet.findWindow(
                "rpri");
        if (rpri != null) {
            DataMap pc = rpri.getData();
            if ("cbak".equals(
                    pntr)) {
                this.restoreMode();
                handled = true;
            } else if ("babc".equals(
                    pntr)) {
                this.restoreMode();
                handled = true;
            } else if ("addfi".equals(
                    pntr)) {
                Game.sendMessage(
                        pc.get(
                                "priname"));
                handled = true;
            } else if ("pputp".equals(
                    pntr)) {
                // The instanceof test already excludes null, so a non-string argument resets the
                // draft to empty.
                this.draft =
                        actionParams[0] instanceof String
                                && (String) actionParams[0]
                                != null
                                ? (String) actionParams[0] : "";
                ChatFrame.showMembers();
                handled = true;
            } else if ("stobj".equals(
                    pntr)) {
                MainMIDlet.closePopup();
                DataMap pc2 =
                        (DataMap) actionParams[0];
                String cid = pc2.get(
                        "cid");
                int nCid =
                        Integer.parseInt(
                                cid);
                String ref = pc2.get(
                        "left");
                String insert = ChatLog.instance.makeLink(
                        nCid, "pet",
                        ref,
                        "green", this.draft);
                this.draft = new StringBuffer().append(
                        this.draft).append(
                        insert).toString();
                TextBox desc = (TextBox)
                        rpri.findChild(
                                "rpridesc");
                desc.setText(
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
                ItemBrowser.instance.showPopup(
                        1);
                handled = true;
            } else if ("chag".equals(
                    pntr)) {
                if (actionParams.length > 0) {
                    int idx =
                            Integer.parseInt(
                                    (String) actionParams[0]);
                    this.pageIndex = (short)
                            idx;
                    Palette.fillPaletteFromPage(
                            idx, 1);
                } else {
                    this.pageIndex++;
                    if (this.pageIndex
                            == 2) {
                        this.pageIndex = (short)
                                (Player.self.hasExtraPage()
                                        ? 3 : 0);
                    }
                    if (this.pageIndex
                            > 3) {
                        this.pageIndex = (short)
                                0;
                    }
                    ((ActionItem)
                            rpri.findChild(
                                    new StringBuffer().append(
                                            "pag").append(
                                            this.pageIndex).toString())).select();
                }
                handled = true;
            } else if ("menu".equals(
                    pntr)) {
                Goods face = (Goods)
                        actionParams[0];
                MainMIDlet.closePopup();
                if (face.isEmpty()) {
                    handled = true;
                } else {
                    String insert = ChatLog.instance.makeLink(
                            face.getId(),
                            face.getProperty(
                                    "cate"),
                            face.getName(),
                            face.getQuality().getProperty(
                                    "color"), this.draft);
                    this.draft = new StringBuffer().append(
                            this.draft).append(
                            insert).toString();
                    TextBox desc = (TextBox)
                            rpri.findChild(
                                    "rpridesc");
                    desc.setText(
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
                Popup pop = MainMIDlet.openPopup(
                        rpri, "pfaces");
                ListBox li = (ListBox)
                        pop.findChild("cfac");
                li.clear();
                DataMap ctx = null;
                for (LinkNode startLink = ChatFrame.getFaces()
                        .first(); startLink != null; startLink = startLink.next()) {
                    ctx = (DataMap) startLink;
                    li.addData(ctx);
                }
                MainMIDlet.show(
                        pop);
                handled = true;
            } else if ("face".equals(
                    pntr)) {
                String cid =
                        ((DataMap) actionParams[0]).get(
                                "cid");
                if (ChatLog.fitsLength(
                        this.draft.length(),
                        cid.length())) {
                    this.draft =
                            this.draft.concat(
                                    cid);
                    TextBox desc = (TextBox)
                            rpri.findChild(
                                    "rpridesc");
                    desc.setText(
                            this.draft);
                }
                handled = true;
            } else if ("psend".equals(
                    pntr)) {
                TextBox cont = (TextBox)
                        actionParams[0];
                if (cont.getText() == null) {
                    MainMIDlet.showMessage(
                            Ui.getString(
                                    "chat_send_msg"));
                    handled = true;
                } else {
                    String text = ChatLog.sanitize(
                            cont.getText());
                    if ("".equals(text)) {
                        MainMIDlet.showMessage(
                                Ui.getString(
                                        "chat_send_msg"));
                        handled = true;
                    } else {
                        this.draft = ChatFrame.expandSmileys(
                                text, '#',
                                3);
                        this.draft =
                                ChatFrame.expandShortcuts(
                                        this.draft);
                        // Always sends on "prvte" to the window's target, whatever send channel is
                        // set.
                        if (this.sendRateLimited(
                                "prvte",
                                this.currentTarget,
                                this.draft)) {
                            cont.setText("");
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
    public final String getName3() {
        return "DChatFrameTask";
    }

    /**
     * Clears the private message alert and opens the private channel.
     */
    @Override
    public final void onShow() {
        // Shows the chat button again in place of the private alert and clears the global blink
        // entry before opening the private channel.
        if (Game.instance.privateAlert != null) {
            Game.instance.privateAlert.setShown(
                    false);
        }
        if (Game.instance.chatButton != null) {
            Game.instance.chatButton.setShown(
                    true);
        }
        this.openChannel(
                "clogs1");
        ChatLog.instance.viewChannel = "prvte";
        this.openLog();
    }

    /**
     * Appends the newest log row when it belongs to the viewed channel,
     * then updates the private window.
     */
    @Override
    protected final void refreshAfterSend(
            String family) {
        Widget clog = MainMIDlet.findWindow(
                "clog");
        if (clog != null) {
            // The all-channel view shows every channel except private messages.
            if (ChatLog.instance.viewChannel.equals(
                    "chall")) {
                if (!"prvte".equals(
                        family)) {
                    this.appendLastLog(
                            clog);
                }
            } else if (family.equals(
                    ChatLog.instance.viewChannel)) {
                this.appendLastLog(
                        clog);
            }
        }
        // Always updates the private window, even when the log window is closed.
        this.onHide();
    }

    /**
     * Handles the commands of the "rata" window.
     */
    @Override
    protected final boolean handleRataAction(
            Object pntr, Object[] actionParams) {
        boolean handled = false;
        Widget rata = MainMIDlet.findWindow(
                "rata");
        if (rata != null) {
            if ("puti".equals(
                    pntr)) {
                this.draft =
                        (String) actionParams[0] == null ? ""
                                : (String) actionParams[0];
                Popup pop = MainMIDlet.openPopupIn(
                        "rata", "cpag");
                this.pageIndex = 0;
                // Page tab ids: the visible tabs are pag0, pag1 and pag3 when the extra page
                // exists; the second array lists the tabs to hide, and null entries are unused
                // slots.
                String[] ids = new String[]{
                        "pag0",
                        "pag1",
                        Player.self.hasExtraPage() ? "pag3"
                                : null};
                String[] idx = new String[]{
                        "pag2",
                        !Player.self.hasExtraPage()
                                ? "pag3" : null};
                TabHelper.setup(
                        pop, ids, idx);
                Item cfac = (Item)
                        pop.findChild("cpag0");
                cfac.select();
                MainMIDlet.show(
                        pop);
                handled = true;
            } else if ("cchag".equals(
                    pntr)) {
                if (actionParams.length > 0) {
                    this.pageIndex = (short)
                            Integer.parseInt(
                                    (String) actionParams[0]);
                    Widget p = ((Dialog) rata).findPopup(
                            "cpag");
                    if (p != null) {
                        NodeList entry =
                                Player.self.getPage(this.pageIndex).filter(1);
                        ListBox palic = (ListBox)
                                p.findChild("palic");
                        palic.removeAll();
                        for (LinkNode linked = entry.first(); linked != null; linked = linked.next()) {
                            palic.addGoods(
                                    (Goods) linked);
                        }
                    }
                } else {
                    this.pageIndex++;
                    if (this.pageIndex
                            == 2) {
                        this.pageIndex = (short)
                                (Player.self.hasExtraPage()
                                        ? 3 : 0);
                    }
                    if (this.pageIndex
                            > 3) {
                        this.pageIndex = (short)
                                0;
                    }
                    ((ActionItem)
                            rata.findChild(
                                    new StringBuffer().append(
                                            "cpag").append(
                                            this.pageIndex).toString())).select();
                }
                handled = true;
            } else if ("cmenu".equals(
                    pntr)) {
                Goods face = (Goods)
                        actionParams[0];
                MainMIDlet.closePopup();
                if (face.isEmpty()) {
                    handled = true;
                } else {
                    String insert = ChatLog.instance.makeLink(
                            face.getId(),
                            face.getProperty(
                                    "cate"),
                            face.getName(),
                            face.getQuality().getProperty(
                                    "color"), this.draft);
                    this.draft = new StringBuffer().append(
                            this.draft).append(
                            insert).toString();
                    // This window stores the draft in the "mesc" value instead of a text box.
                    ChatLog.instance.setValue(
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
        Widget rpri = MainMIDlet.findWindow(
                "rpri");
        if (rpri != null) {
            String name = rpri.getData()
                    .get("priname");
            // A window showing a different partner gets no row, and the pending target is dropped.
            if (!"".equals(
                    name)
                    && !name.equals(
                    this.privateTarget)) {
                this.privateTarget = "";
            } else {
                Vector rows = collectPrivateRows(
                        name);
                if (rows.size() > 0) {
                    // Only the newest row is appended, so each call adds at most one row; calling
                    // it again without a new message adds that row a second time.
                    String[] last = (String[]) rows.elementAt(
                            rows.size() - 1);
                    DataMap item = new DataMap();
                    ListBox li = (ListBox)
                            rpri.findChild("rprili");
                    Item item2;
                    if (!"".equals(
                            last[3])) {
                        item2 = (Item) Ui.createFromTemplate(
                                "cit2");
                        item.put(
                                "pname", "");
                        item.put(
                                "txt", last[2]);
                        item.put(
                                "icon", last[3]);
                    } else {
                        item2 = (Item) Ui.createFromTemplate(
                                "cit1");
                        item.put(
                                "pname", last[0]);
                        item.put(
                                "txt", last[2]);
                        item.put(
                                "icon", last[4]);
                    }
                    li.addItem(
                            item, item2);
                }
                this.privateTarget = "";
            }
        }
    }
}
