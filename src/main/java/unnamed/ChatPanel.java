/*
 * Drives the game's chat screens: the public and private input screens ("talk", "rpri"), the map
 * chat screen ("rata") and the chat log ("clog"). UI commands come in through accepts, which tries
 * the private-screen, talk-screen, log-screen and map-screen handlers in that order, each only
 * while its widget is open. The draft field is the shared state. Faces, item links and pet links
 * are appended to it, and on send it is expanded (smiley codes, then [item] shortcuts), checked
 * against a 5-second send limit and queued on sender. Server echoes arrive in onOutgoing, which
 * files each line into ChatManager channel logs and appends it to an open log screen. The
 * private-send echo reads draft, so draft must still hold the text that was sent.
 */
package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

import java.util.Enumeration;

/**
 * Created lazily through getInstance. Every handler mutates the same draft, page index and
 * selected-player fields, so the chat screens share one editing state.
 */
public class ChatPanel implements ProductLabels, MessageListener2, SceneNames, ArgsPredicate
{

    /**
     * Singleton instance
     */
    public static ChatPanel instance;

    /**
     * Channel used for outgoing chat packets
     */
    public static MessageChannel sender = MainMIDlet.gameMenu;

    /**
     * Current item page index
     */
    protected int pageIndex;

    /**
     * Current chat draft text
     */
    protected String draft = "";

    /**
     * Draft kept while switching between chat screens
     */
    public String savedDraft = "";

    /**
     * Current chat target (private chat recipient)
     */
    protected String currentTarget = "";

    /**
     * Player name selected in the chat log
     */
    protected String playerName = "";

    /**
     * Player ID selected in the chat log
     */
    protected String playerId = "";

    /**
     * Last send timestamp for rate limiting
     */
    protected long lastSendTime = 0L;

    /**
     * Convert #XX face codes to face tags
     *
     * @param text Raw text with #XX codes
     * @param prefix Unused
     * @param length Unused
     * @return Converted text with face tags
     */
    protected static String expandSmileys(String text, char prefix, int length) {
        // Scans one character at a time. Each '#' tries the 3-character code starting there, for
        // example "#07", and on a match the code becomes its face tag. The prefix and length
        // parameters are not read; '#' and 3 are fixed in the loop.
        char[] chars = text.toCharArray();
        StringBuffer buffer = new StringBuffer();
        int idx = 0;
        while (idx < chars.length) {
            char ch = chars[idx];
            if (ch == '#') {
                String replacement = null;
                try {
                    // Near the end of the text fewer than 3 characters remain after '#', and this
                    // constructor throws. The empty catch leaves replacement null, so a trailing
                    // "#0" is copied literally.
                    replacement = ChatManager.faceTag(new String(
                        chars, idx, 3));
                } catch (Exception exception) {
                }
                if (replacement == null) {
                    buffer.append(ch);
                } else {
                    buffer.append(replacement);
                    // Skips the two digits of the code; together with the idx++ below, the scan
                    // moves past all 3 characters.
                    idx += 2;
                }
            } else {
                buffer.append(ch);
            }

            idx++;
        }
        return buffer.toString();
    }

    /**
     * Navigate back (to scene or risk map)
     */
    private static void goBack() {
        // Inside a battle a plain back action returns to the battle scene. Otherwise the risk
        // screen is shown directly.
        if (BattleScene.current != null) {
            UiLoader.handleAction(new NamedArgs("!back"));
        } else {
            MainMIDlet.showWidget(ActivityScreen.instance.loadRiskScreen());
        }
    }

    /**
     * Expand item shortcuts [itemName] into actual item links
     *
     * @param text Text containing [item] shortcuts
     * @return Text with shortcuts replaced by item link tags
     */
    public static String expandShortcuts(String text) {
        // Each part after the first started with '[' in the input. The bracket is put back
        // whenever the part does not resolve to a queued item link, so unmatched text survives
        // unchanged.
        StringBuffer buffer = new StringBuffer();
        String[] parts = StringUtil.split(text, '[');
        for (int idx = 0; idx < parts.length; idx++) {
            // A part with no ']' is plain text. For the first part, no '[' came before it, so
            // nothing is prefixed.
            int close = parts[idx].indexOf(']');
            if (close == -1) {
                buffer.append(idx == 0 ? parts[idx] : "[" + parts[idx]);
            } else {
                String key = parts[idx].substring(0, close);
                // An empty key such as "[]" is kept literally. Because equals is tried first, key
                // is never null by the time the second test runs.
                if ("".equals(key) || key == null) {
                    buffer.append("[" + parts[idx]);
                } else {
                    // mainQueue holds String[] entries where index 1 is the shortcut key and index
                    // 2 is the link markup. For example, with entry {?, "Sword", tag}, "[Sword]
                    // now" becomes tag + " now".
                    int count = ChatManager.instance.mainQueue.size();
                    boolean found = false;
                    int pos = 0;
                    while (pos < count) {
                        String[] entry = (String[]) ChatManager.instance.mainQueue.get(pos);
                        if (key.equals(entry[1])) {
                            buffer.append(entry[2]).append(parts[idx].substring(
                                close + 1, parts[idx].length()));
                            // A used entry is removed, so each queued link expands at most one
                            // shortcut. A second "[Sword]" needs its own queued entry, or it stays
                            // as literal text.
                            ChatManager.instance.mainQueue.remove(pos);
                            found = true;
                            break;
                        } else {
                            pos++;
                        }
                    }
                    if (!found) {
                        buffer.append("[" + parts[idx]);
                    }
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Open a chat input screen, restoring the saved draft
     *
     * @param tag Screen tag ("rpri" for private chat, "talk" otherwise)
     */
    private void openChannel(String tag) {
        // Restores the draft saved when leaving the other chat screen, then clears the saved copy
        // so it is not restored twice. Setting "mesc" pushes the text into the input field bound
        // to ChatManager.
        draft = savedDraft;
        savedDraft = "";
        ChatManager.instance.setValue("mesc", draft);
        // Only the private screen has a recipient field, so "cont" is filled only for "rpri".
        if ("rpri".equals(tag)) {
            ChatManager.instance.setValue("cont", currentTarget);
        }

        Menu2 menu = MainMIDlet.openFrame(tag, ChatManager.instance);
        // Fills the face picker with the 23 face nodes from buildFaceList. invalidateAncestors
        // runs before the items are added.
        LayoutPanel list = (LayoutPanel) menu.findByName("cfac");
        list.invalidateAncestors();
        ListNode node = buildFaceList().getFirst();
        while (node != null) {
            list.addItem((ValueNode) node);
            node = node.getNext();
        }

        ((ActionWidget) menu.findByName("talb")).setActionName(BattleScene.current != null ? "babc" : "cbak");
    }

    /**
     * Get or create ChatPanel singleton instance
     */
    public static ChatPanel getInstance() {
        // Not synchronized. The first caller creates the instance, and later calls return the same
        // object.
        if (instance == null) {
            instance = new ChatPanel();
        }

        return instance;
    }

    /**
     * Show pet list popup (Danh sách thú nuôi) from the pet snapshot
     */
    public static void showFriends() {
        // Lists the pets from getPetSnapshot, one row per pet: name on the left, "grade" value on
        // the right, and the pet id stored as "cid". A "stobj" command later parses "cid" with
        // Integer.parseInt.
        PopupBox popup = MainMIDlet.createPopup("ptst", null);
        ((ActionWidget) popup.findByName("title")).setLabel("Danh sách thú nuôi");
        ((TextWidget) popup.findByName("ltme")).setText("Tên");
        ((TextWidget) popup.findByName("rtme")).setText("Cấp độ ");
        LayoutPanel list = (LayoutPanel) popup.findByName("ptlt");
        // The size check guards the first nextElement call, which would fail on an empty
        // collection.
        if (Player.localPlayer.getPetSnapshot().size() > 0) {
            Enumeration enumeration = Player.localPlayer.getPetSnapshot().elements();
            GhostCharacter pet = (GhostCharacter) enumeration.nextElement();
            do {
                // The loop ends either when the enumeration is exhausted (pet set to null below)
                // or at the first null element.
                if (pet == null) {
                    break;
                }

                ValueNode node = new ValueNode();
                node.setValue("left", pet.getName());
                node.setValue("right", pet.getInt2("grade"));
                node.setValue("cid", pet.getId());
                list.addItem(node);
                pet = enumeration.hasMoreElements() ? (GhostCharacter) enumeration.nextElement() : null;
            } while (true);
        }

        MainMIDlet.showPopup(popup);
    }

    /**
     * Show pet list popup (Danh sách thú nuôi) from the pet map
     */
    public static void showMembers() {
        // Same popup and row layout as showFriends, but the rows come from petMap. This list is
        // the one opened by the "putp" commands.
        PopupBox popup = MainMIDlet.createPopup("ptst", null);
        ((ActionWidget) popup.findByName("title")).setLabel("Danh sách thú nuôi");
        ((TextWidget) popup.findByName("ltme")).setText("Tên");
        ((TextWidget) popup.findByName("rtme")).setText("Cấp độ ");
        LayoutPanel list = (LayoutPanel) popup.findByName("ptlt");
        if (Player.localPlayer.petMap.size() > 0) {
            Enumeration enumeration = Player.localPlayer.petMap.elements();
            GhostCharacter pet = (GhostCharacter) enumeration.nextElement();
            do {
                if (pet == null) {
                    break;
                }

                ValueNode node = new ValueNode();
                node.setValue("left", pet.getName());
                node.setValue("right", pet.getInt2("grade"));
                node.setValue("cid", pet.getId());
                list.addItem(node);
                pet = enumeration.hasMoreElements() ? (GhostCharacter) enumeration.nextElement() : null;
            } while (true);
        }

        MainMIDlet.showPopup(popup);
    }

    /**
     * @returns List of face icon nodes for chat UI
     */
    protected static ChainHead buildFaceList() {
        ChainHead list = new ChainHead();
        // Builds 23 face nodes for indexes 0 to 22. Index 7 gives cid "#07" and icon
        // "face07.cpng"; index 15 gives "#15" and "face15.cpng". These 3-character codes are the
        // ones expandSmileys converts.
        for (int idx = 0; idx < 23; idx++) {
            ValueNode node = new ValueNode();
            node.setValue("cid", idx < 10 ? "#0" + idx : "#" + idx);
            node.setValue("icon", ResourceCache.instance.getResource(
                "face" + (idx < 10 ? "0" + idx : "" + idx) + ".cpng"));
            list.add(node);
        }

        return list;
    }

    /**
     * Append the last message to log panel
     *
     * @param screen Chat log widget
     */
    protected void appendLastLog(Widget screen) {
        // Uses only the newest message of the channel chosen on the log screen (otherTag). Each
        // entry is {name, text, id}. The array must be non-empty, or indexing length - 1 fails.
        Object[] os = ChatManager.takeMessages(
            ChatManager.channelIndex(ChatManager.instance.otherTag));
        LayoutPanel list = (LayoutPanel) screen.findByName("chlog");
        String[] entry = (String[]) os[os.length - 1];
        ValueNode node = new ValueNode();
        node.setValue("pname", entry[0]);
        node.setValue("txt", entry[1]);
        node.setValue("pid", entry[2]);
        list.addItem(node);
    }

    /**
     * Set current chat target name (for private chat)
     *
     * @param target Target player name
     */
    public void setCurrentTarget(String target) {
        // Updates the field and the bound "cont" value together, so the shown recipient matches
        // the one used on send.
        currentTarget = target;
        ChatManager.instance.setValue("cont", currentTarget);
    }

    /**
     * Handle chat packets (routes 3839 and 3841)
     */
    @Override
    public boolean onOutgoing(Packet packet) {
        // Returns true for routes 3841 and 3839 even when nothing was done. Any other route
        // returns false so other listeners can take it.
        boolean handled = true;
        switch (packet.getRoute()) {
            case 3841:
                // Route 3841 is acted on only while the private channel is selected. The two
                // strings are read and discarded so the packet is consumed in order.
                if ("prvte".equals(ChatManager.instance.myTag)) {
                    int value = packet.readInt();
                    packet.readString();
                    packet.readString();
                    // Records the recipient in the recent-contacts list shown by "sena".
                    ChatManager.instance.addRecent(currentTarget);
                    StringBuffer buffer = new StringBuffer();
                    // Rebuilds the line from draft, which still holds the expanded text from the
                    // last send. The line is filed into both "chall" and "prvte", so it shows in
                    // the all-channel log as well as the private one.
                    buffer.append(ChatManager.channelLabel("prvte")).append(
                        ChatManager.formatPrivateHeader(currentTarget)).append(
                        draft);
                    ChatManager.addMessage("chall",
                        currentTarget, buffer.toString(),
                        "" + value);
                    ChatManager.addMessage("prvte",
                        currentTarget, buffer.toString(),
                        "" + value);
                    ChatManager.instance.queueChat("prvte",
                        buffer.toString(), (byte) 1);
                    refreshAfterSend("prvte");
                }
                break;

            case 3839:
                // Field order is tag, int, speaker, body, then two unused strings. The reads must
                // follow the packet layout exactly.
                String tag = packet.readString();
                int value = packet.readInt();
                String speaker = packet.readString();
                String body = packet.readString();
                packet.readString();
                packet.readString();
                String line = new StringBuffer().append(ChatManager.channelLabel(
                    tag)).append(ChatManager.formatSender(speaker,
                    tag)).append(body).append("<br/>").toString();
                // Routing by tag: "ctask" is only queued. "top" is queued and logged under
                // "systm". "cast" is logged under "chall" and its own tag without refreshing an
                // open log. Every other tag is logged in "chall" and its own tag, queued, and
                // appended to an open log.
                if ("ctask".equals(tag)) {
                    ChatManager.instance.queueChat(tag, line, (byte) 1);
                } else if ("top".equals(tag)) {
                    ChatManager.instance.queueChat(tag, line, (byte) 1);
                    ChatManager.addMessage("systm", speaker,
                        line, "" + value);
                } else if ("cast".equals(tag)) {
                    ChatManager.instance.queueChat(tag, line, (byte) 1);
                    ChatManager.addMessage("chall", speaker,
                        line, "" + value);
                    ChatManager.addMessage(tag, speaker, line,
                        "" + value);
                } else {
                    ChatManager.addMessage("chall", speaker,
                        line, "" + value);
                    ChatManager.addMessage(tag, speaker, line,
                        "" + value);
                    ChatManager.instance.queueChat(tag, line, (byte) 1);
                    refreshAfterSend(tag);
                }
                break;

            default:
                handled = false; 
                break;
        }
        return handled;
    }

    /**
     * @returns Always false (no incoming packet handling)
     */
    @Override
    public final boolean onIncoming(Packet packet) {
        // Incoming packets are never claimed here.
        return false;
    }

    /**
     * Main UI event handler (ArgsPredicate interface)
     * Routes to the private, talk, log and map chat handlers
     */
    @Override
    public final boolean accepts(Object command, Object[] args) {
        boolean handled = false;
        // The private screen's handler is tried first. The talk-screen branches below run only if
        // it declines.
        if (handleRoomAction(command, args)) {
            handled = true;
        } else {
            // "talk" is the public chat input screen. A null result means it is not open, and the
            // log and map handlers are tried instead.
            Widget screen = MainMIDlet.getWidget("talk");
            boolean consumed;
            if (screen != null) {
                if ("cbak".equals(command)) {
                    UiLoader.handleAction(new NamedArgs("!back"));
                    consumed = true;
                } else if ("babc".equals(command)) {
                    // Unlike goBack, the battle path here also calls BattleScene.init after going
                    // back.
                    if (BattleScene.current != null) {
                        UiLoader.handleAction(new NamedArgs("!back"));
                        BattleScene.init();
                    } else {
                        MainMIDlet.showWidget(ActivityScreen.instance.loadRiskScreen());
                    }
                    consumed = true;
                } else if ("chan".equals(command)) {
                    PopupBox popup = ((Menu2) screen).getPopupByName("annl");
                    MainMIDlet.getInstance();
                    // On large screens the channel popup opens with the toggle for the current
                    // send channel already selected.
                    if (!MainMIDlet.isSmallScreen()) {
                        Toggle tag = (Toggle) popup.findByName(ChatManager.instance.myTag);
                        ((ToggleGroup) popup.findByName("chg")).select(tag,
                            true);
                    }

                    MainMIDlet.showPopup(popup);
                    consumed = true;
                } else if ("setc".equals(command)) {
                    // Sets the send channel from the selected toggle. Choosing "prvte" moves to
                    // the private screen: the typed text is kept in savedDraft only if non-empty,
                    // then openChannel restores it there.
                    ChatManager.instance.myTag = (String) args[0];
                    if ("prvte".equals(ChatManager.instance.myTag)) {
                        String text = ((TextFieldWidget) screen.findByName("mesc"))
                            .getLabel();
                        if (!"".equals(text)) {
                            savedDraft = text;
                        }

                        UiLoader.handleAction(new NamedArgs("!back"));
                        openChannel("rpri");
                    } else {
                        ChatManager.instance.notifyChanged("chtag");
                    }
                    consumed = true;
                } else if ("puti".equals(command)) {
                    // args[0] carries the current field text. Storing it first keeps the typed
                    // text when a link is appended later.
                    draft = args[0] == null ? "" : (String) args[0];
                    PetController.instance.openPropPack(1);
                    consumed = true;
                } else if ("stobj".equals(command)) {
                    MainMIDlet.closePopup();
                    ValueNode petNode = (ValueNode) args[0];
                    // cid comes from the pet row built by showMembers. A non-numeric value makes
                    // parseInt throw.
                    int cid = Integer.parseInt(petNode.getString("cid"));
                    String pname = petNode.getString("left");
                    String pet = ChatManager.instance.addCatLink(cid, "pet",
                        pname, "green", draft);
                    // addCatLink receives the current draft, and its returned link text is
                    // appended to it.
                    draft = draft + pet;
                    ChatManager.instance.setValue("mesc", draft);
                    consumed = true;
                } else if ("putp".equals(command)) {
                    draft = args[0] == null ? "" : (String) args[0];
                    showMembers();
                    consumed = true;
                } else if ("gdes".equals(command)) {
                    ItemSlot slot = (ItemSlot) args[0];
                    // Builds a label such as "Swordx3" for a slot named Sword with num 3. An empty
                    // or null slot gives an empty label.
                    String itemDesc = slot != null && !slot.isEmpty()
                        ? slot.getName2() + "x" + slot.getShort("num")
                        : "";
                    ((TextWidget) UiLoader.getCurrentPopup().findByName("gname"))
                        .setText(itemDesc);
                    consumed = true;
                } else if ("chag".equals(command)) {
                    // With an argument, the page is set directly; the (short) cast truncates
                    // values outside the short range. Without one, pages cycle: 0→1→0 normally,
                    // and 0→1→3→0 in fly mode, since page 2 is skipped, replaced by 3 or 0.
                    if (args.length > 0) {
                        int i = Integer.parseInt((String) args[0]);
                        pageIndex = (short) i;
                        EquipmentController.fillPaletteFromPage(
                            i, 1);
                    } else {
                        ++pageIndex;
                        if (pageIndex == 2) {
                            pageIndex = Player.localPlayer
                                .isFlyMode() ? 3 : 0;
                        }

                        if (pageIndex > 3) {
                            pageIndex = 0;
                        }

                        ((FocusableItem) screen.findByName("pag" + pageIndex))
                            .fireAction();
                    }
                    consumed = true;
                } else if ("menu".equals(command)) {
                    // Assumes args[0] is a non-null slot. Empty slots are ignored after the popup
                    // closes.
                    ItemSlot slot = (ItemSlot) args[0];
                    MainMIDlet.closePopup();
                    if (!slot.isEmpty()) {
                        String link = ChatManager.instance.addCatLink(
                            slot.getItemId(), slot.getString2("cate"),
                            slot.getName2(), slot.getItem().getString2("color"),
                            draft);
                        draft = draft + link;
                        ChatManager.instance.setValue("mesc", draft);
                    }
                    consumed = true;
                } else if ("face".equals(command)) {
                    // The face code is appended only if checkChatLength accepts the current length
                    // plus the code length (3 for codes from buildFaceList).
                    draft = args[0] == null ? "" : (String) args[0];
                    String cid = ((ValueNode) args[1]).getString("cid");
                    if (ChatManager.checkChatLength(draft
                        .length(), cid.length())) {
                        draft = draft.concat(cid);
                        ChatManager.instance.setValue("mesc", draft);
                    }
                    consumed = true;
                } else if ("send".equals(command)) {
                    if (args[0] == null) {
                        MainMIDlet
                            .showInfoNoIcon(UiLoader
                            .translate("chat_send_msg"));
                        consumed = false;
                    } else {
                        // The raw input goes through loadModule first, then smiley codes, then
                        // [item] shortcuts, in that order. An empty result shows the
                        // "chat_send_msg" notice instead of sending.
                        String text = ChatManager
                            .loadModule((String) args[0]);
                        if (!"".equals(text)) {
                            draft = expandSmileys(text, '#', 3);
                            draft = expandShortcuts(draft);
                            // Sends with an empty target. A rate-limited send still navigates
                            // back, and only a notice is shown.
                            sendRateLimited(
                                ChatManager.instance.myTag, "",
                                draft);
                            goBack();
                            consumed = true;
                        } else {
                            MainMIDlet
                                .showInfoNoIcon(UiLoader
                                .translate("chat_send_msg"));
                            consumed = false;
                        }
                    }
                } else {
                    consumed = false;
                }
            } else {
                consumed = false;
            }

            // Commands the talk screen did not consume fall through to the log screen, then the
            // map screen.
            if (consumed) {
                handled = true;
            } else if (handleMenuAction(command, args)) {
                handled = true;
            } else if (handleRataAction(command, args)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Send chat message with rate limiting
     *
     * @param tag Channel tag
     * @param target Target player (for private)
     * @param text Message text
     * @return true if sent, false if rate limited
     */
    public final boolean sendRateLimited(String tag, String target, String text) {
        boolean sent = true;
        // A send within 5000 ms of the last accepted send is refused. Example: a send accepted at
        // t=10000 then a request at t=13000 gives 3000 < 5000, so it is refused. lastSendTime is
        // left unchanged, so the wait counts from the last accepted send. The initial 0 lets the
        // first send through.
        if (System.currentTimeMillis() - lastSendTime < 5000L) {
            MainMIDlet.showInfoNoIcon("Bạn nói nhanh quá, nghỉ chút đi!");
            sent = false;
        } else {
            lastSendTime = System.currentTimeMillis();
            // Message type 15, subtype 1, carries tag, target and text as strings, in that order.
            sender.newMessage((byte) 15, (byte) 1).writeString(tag)
                .writeString(target).writeString(text).enqueue();
        }
        return sent;
    }

    /**
     * Open chat log screen
     */
    public void openLog() {
        // The log screen binds to ChatManager. Its back button gets "babc" in battle and "cbak"
        // otherwise.
        Widget screen = MainMIDlet.openFrame("clog",
            ChatManager.instance);
        MainMIDlet.showWidget(screen);
        fillLog(screen);
        ((ActionWidget) screen.findByName("talb")).setActionName(
            BattleScene.current != null ? "babc" : "cbak");
    }

    /**
     * Populate log panel with messages from current channel
     */
    public void fillLog(Widget screen) {
        // Fills the log with every stored message of otherTag. Afterwards, focus is cleared and
        // the view is scrolled to the last row and fires its action, so the newest line is shown.
        Object[] os = ChatManager.takeMessages(
            ChatManager.channelIndex(ChatManager.instance.otherTag));
        LayoutPanel list = (LayoutPanel) screen.findByName("chlog");
        list.invalidateAncestors();
        Widget last = null;
        int length = os.length;
        for (int i = 0; i < length; i++) {
            String[] entry = (String[]) os[i];
            ValueNode node = new ValueNode();
            node.setValue("pname", entry[0]);
            node.setValue("txt", entry[1]);
            node.setValue("pid", entry[2]);
            last = list.addItem(node);
        }

        // last stays null when the channel has no messages, and then no scrolling or focusing
        // happens.
        if (last != null) {
            UiLoader.getCanvas().clearFocus();
            ScrollPane pane =
                UiLoader.findParentContainer(last);
            if (pane != null) {
                pane.scrollToComponent(last, false);
            }

            MainMIDlet.getInstance();
            last.onLayout();
            last.fireAction();
        }
    }

    /**
     * Open private chat with specific player
     *
     * @param name Player name
     */
    public void openPrivate(String name) {
        // Sets the channel and recipient before openCurrent, which then picks the "rpri" screen.
        ChatManager.instance.myTag = "prvte";
        currentTarget = name;
        openCurrent();
    }

    /**
     * Empty hook
     */
    public void onShow() {
    }

    /**
     * Empty hook, called after a chat line was added
     */
    protected void onHide() {
    }

    /**
     * Append the newest line to the open log if it shows this channel
     */
    protected void refreshAfterSend(String tag) {
        // Appends the new line only when the open log shows this tag or the all-channel "chall"
        // view. Every caller has just added the line to both "chall" and tag, so appendLastLog
        // always finds a non-empty channel.
        Widget screen = MainMIDlet.getWidget("clog");
        if (screen != null && (tag.equals(ChatManager.instance.otherTag)
            || ChatManager.instance.otherTag.equals("chall"))) {
            appendLastLog(screen);
        }

        onHide();
    }

    /**
     * Handle chat log screen actions (set channel, player context)
     *
     * @return true if action was handled
     */
    protected boolean handleMenuAction(Object command, Object[] args) {
        // Handles log-screen commands only while "clog" is open.
        Widget screen = MainMIDlet.getWidget("clog");
        boolean handled;
        if (screen == null) {
            handled = false;
        } else if ("cbak".equals(command)) {
            UiLoader.handleAction(new NamedArgs("!back"));
            handled = true;
        } else if ("babc".equals(command)) {
            if (BattleScene.current != null) {
                UiLoader.handleAction(new NamedArgs("!back"));
            } else {
                MainMIDlet.showWidget(ActivityScreen.instance.loadRiskScreen());
            }

            handled = true;
        } else if ("setc".equals(command)) {
            // Switching the viewed channel refills the log before notifyChanged("cltag"). On small
            // screens, "tbac" shows only for channels other than chall, prvte and systm.
            ChatManager.instance.otherTag = (String) args[0];
            fillLog(screen);
            ChatManager.instance.notifyChanged("cltag");
            MainMIDlet.getInstance();
            if (MainMIDlet.isSmallScreen()) {
                if (!"chall".equals(ChatManager.instance.otherTag)
                    && !"prvte".equals(ChatManager.instance.otherTag)
                    && !"systm".equals(ChatManager.instance.otherTag)) {
                    screen.findByName("tbac").setVisible(true);
                } else {
                    screen.findByName("tbac").setVisible(false);
                }
            }

            handled = true;
        } else if ("chan".equals(command)) {
            PopupBox popup = ((Menu2) screen).getPopupByName("canl");
            MainMIDlet.getInstance();
            if (!MainMIDlet.isSmallScreen()) {
                Toggle tag = (Toggle) popup.findByName(ChatManager.instance.otherTag);
                ((ToggleGroup) popup.findByName("chg")).select(tag, true);
            }

            MainMIDlet.showPopup(popup);
            handled = true;
        } else if ("tabc".equals(command)) {
            // Opens the input screen for the channel being viewed, using it as the send channel.
            ChatManager.instance.myTag = ChatManager.instance.otherTag;
            openCurrent();
            handled = true;
        } else if ("tapv".equals(command)) {
            // playerName and playerId hold the row picked by the last "mlog" or "menu" command.
            openPrivate(playerName);
            handled = true;
        } else if ("taad".equals(command)) {
            ActivityScreen.sendMessage(playerName);
            handled = true;
        } else if ("titeam".equals(command)) {
            if (!"".equals(playerId)) {
                // Message type 16 with subtype 4 sends the selected player's id as an int. An
                // empty id sends nothing, and a non-numeric id makes parseInt throw.
                sender.newMessage((byte) 16, (byte) 4)
                    .writeInt(Integer.parseInt(playerId)).enqueue();
            }

            handled = true;
        } else if ("jiteam".equals(command)) {
            if (!"".equals(playerId)) {
                // Same layout as "titeam" but with subtype 3.
                sender.newMessage((byte) 16, (byte) 3)
                    .writeInt(Integer.parseInt(playerId)).enqueue();
            }

            handled = true;
        } else if ("chtbt".equals(command)) {
            if (!"".equals(playerId)) {
                ActionHandler.sendCommand("",
                    Integer.parseInt(playerId));
            }

            handled = true;
        } else if ("mlog".equals(command)) {
            if (args.length <= 0) {
                handled = true;
            } else {
                // Stores the player of the tapped log row. A null context keeps the previous
                // selection.
                ValueNode ctx = (ValueNode) args[0];
                if (ctx != null) {
                    playerName = (String) ctx.getValue("pname");
                    playerId = (String) ctx.getValue("pid");
                }

                handled = true;
            }
        } else if ("menu".equals(command)) {
            if (args.length <= 0) {
                handled = true;
            } else {
                ValueNode ctx = (ValueNode) args[0];
                // Counts hidden option groups; the popup is skipped when both are hidden
                int hiddenCount = 0;
                PopupBox popup;
                popup = ((Menu2) screen).getPopupByName("clme");
                // Channel switching from the log ("tbac") is offered only for channels other than
                // chall, prvte and systm.
                if (!"chall".equals(ChatManager.instance.otherTag)
                    && !"prvte".equals(ChatManager.instance.otherTag)
                    && !"systm".equals(ChatManager.instance.otherTag)) {
                    popup.findByName("tbac").setVisible(true);
                } else {
                    popup.findByName("tbac").setVisible(false);
                    ++hiddenCount;
                }

                if (ctx != null) {
                    playerName = (String) ctx.getValue("pname");
                    playerId = (String) ctx.getValue("pid");
                }

                // If playerName is null, the player options keep their earlier visibility and
                // hiddenCount is not raised. An empty name hides all five options.
                if (playerName != null) {
                    if (!"".equals(playerName)) {
                        popup.findByName("tprv").setVisible(true);
                        popup.findByName("tadd").setVisible(true);
                        popup.findByName("titeam").setVisible(true);
                        popup.findByName("jiteam").setVisible(true);
                        popup.findByName("chtbt").setVisible(true);
                    } else {
                        ++hiddenCount;
                        popup.findByName("tprv").setVisible(false);
                        popup.findByName("tadd").setVisible(false);
                        popup.findByName("titeam").setVisible(false);
                        popup.findByName("jiteam").setVisible(false);
                        popup.findByName("chtbt").setVisible(false);
                    }
                }

                if (hiddenCount < 2) {
                    MainMIDlet.showPopup(popup);
                }

                handled = true;
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Handle private chat screen actions
     *
     * @return true if action was handled
     */
    protected boolean handleRoomAction(Object command, Object[] args) {
        boolean handled = false;
        // "rpri" is the private chat input screen. Its commands mirror the talk screen, plus
        // recipient selection.
        Widget screen = MainMIDlet.getWidget("rpri");
        if (screen != null) {
            int i;
            if ("cbak".equals(command)) {
                UiLoader.handleAction(new NamedArgs("!back"));
                handled = true;
            } else if ("babc".equals(command)) {
                if (BattleScene.current != null) {
                    UiLoader.handleAction(new NamedArgs("!back"));
                    BattleScene.init();
                } else {
                    MainMIDlet.showWidget(ActivityScreen.instance.loadRiskScreen());
                }

                handled = true;
            } else if ("chof".equals(command)) {
                // "chof" opens the chat tab of ActivityScreen.
                ActivityScreen.instance.openTab(
                    ActivityScreen.chatTab);
                handled = true;
            } else if ("chan".equals(command)) {
                PopupBox popup = ((Menu2) screen).getPopupByName("annl");
                MainMIDlet.getInstance();
                if (!MainMIDlet.isSmallScreen()) {
                    Toggle tag = (Toggle) popup.findByName(ChatManager.instance.myTag);
                    ((ToggleGroup) popup.findByName("chg")).select(tag,
                        true);
                }

                MainMIDlet.showPopup(popup);
                handled = true;
            } else if ("setc".equals(command)) {
                ChatManager.instance.myTag = (String) args[0];
                // The mirror of the talk-screen "setc": choosing any channel other than "prvte"
                // saves non-empty typed text, goes back and opens "talk". Choosing "prvte" again
                // only updates myTag.
                if (!"prvte".equals(ChatManager.instance.myTag)) {
                    String text = ((TextFieldWidget) screen.findByName("mesc"))
                        .getLabel();
                    if (!text.equals("")) {
                        savedDraft = text;
                    }

                    UiLoader.handleAction(new NamedArgs("!back"));
                    openChannel("talk");
                }

                handled = true;
            } else if ("puti".equals(command)) {
                draft = args[0] == null ? "" : (String) args[0];
                PetController.instance.openPropPack(1);
                handled = true;
            } else if ("stobj".equals(command)) {
                MainMIDlet.closePopup();
                ValueNode petNode = (ValueNode) args[0];
                int cid = Integer.parseInt(petNode.getString("cid"));
                String pname = petNode.getString("left");
                String pet = ChatManager.instance.addCatLink(cid, "pet", pname, "green", draft);
                draft = draft + pet;
                ChatManager.instance.setValue("mesc", draft);
                handled = true;
            } else if ("putp".equals(command)) {
                draft = args[0] == null ? "" : (String) args[0];
                showMembers();
                handled = true;
            } else if ("gdes".equals(command)) {
                ItemSlot item = (ItemSlot) args[0];
                String itemDesc = item != null && !item.isEmpty()
                        ? item.getName2() + "x" + item.getShort("num") : "";
                ((TextWidget) UiLoader.getCurrentPopup().findByName("gname")).setText(itemDesc);
                handled = true;
            } else if ("chag".equals(command)) {
                // Same page cycle as the talk screen: 0→1→0 normally, 0→1→3→0 in fly mode.
                if (args.length > 0) {
                    i = Integer.parseInt((String) args[0]);
                    pageIndex = (short) i;
                    EquipmentController.fillPaletteFromPage(i, 1);
                } else {
                    ++pageIndex;
                    if (pageIndex == 2) {
                        pageIndex = Player.localPlayer.isFlyMode() ? 3 : 0;
                    }

                    if (pageIndex > 3) {
                        pageIndex = 0;
                    }

                    String pagename = "pag" + pageIndex;
                    FocusableItem page =
                        (FocusableItem) screen.findByName(pagename);
                    page.fireAction();
                }
                handled = true;
            } else if ("menu".equals(command)) {
                ItemSlot item = (ItemSlot) args[0];
                MainMIDlet.closePopup();
                if (!item.isEmpty()) {
                    String itemDesc = ChatManager.instance
                        .addCatLink(item.getItemId(), item.getString2("cate"), item.getName2(), item
                            .getItem().getString2("color"), draft);
                    draft = draft + itemDesc;
                    ChatManager.instance.setValue("mesc", draft);
                }
                handled = true;
            } else if ("face".equals(command)) {
                draft = args[0] == null ? "" : (String) args[0];
                String cid = ((ValueNode) args[1]).getString("cid");
                if (ChatManager.checkChatLength(draft.length(),
                    cid.length())) {
                    draft = draft.concat(cid);
                    ChatManager.instance.setValue("mesc", draft);
                }

                handled = true;
            } else if ("sena".equals(command)) {
                PopupBox popup = ((Menu2) screen).getPopupByName("prim");
                // Fills the five slots "na0" to "na4" from recentMessages in order. Slots beyond
                // the list's size get a placeholder label.
                for (i = 0; i < 5; ++i) {
                    ActionWidget action = (ActionWidget) popup
                        .findByName("na" + i);
                    if (i >= ChatManager.instance.recentMessages.size()) {
                        action.setLabel("Người liên lạc gần đây");
                    } else {
                        action.setLabel((String) ChatManager.instance.recentMessages
                            .elementAt(i));
                    }
                }

                MainMIDlet.showPopup(popup);
                handled = true;
            } else if ("sein".equals(command)) {
                // Opens a free-entry recipient field limited to 6 characters. The commit callback
                // runs "seinc", which writes the text into "cont".
                TextFieldWidget textField = new TextFieldWidget();
                textField.setMaxLength(6);
                textField.setOnCommit("seinc(this)");
                textField.fireAction();
                handled = true;
            } else if ("seinc".equals(command)) {
                TextFieldWidget me = (TextFieldWidget) args[0];
                ChatManager.instance.setValue("cont", me.getLabel());
                handled = true;
            } else if ("set".equals(command)) {
                i = Integer.parseInt((String) args[0]);
                // An index past the recent list is ignored, and "cont" is left as it was.
                if (i < ChatManager.instance.recentMessages.size()) {
                    String name = (String) ChatManager.instance.recentMessages.elementAt(i);
                    ChatManager.instance.setValue("cont", name);
                }
                handled = true;
            } else if ("send".equals(command)) {
                if (args[0] == null) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("chat_send_msg"));
                } else {
                    String string = ChatManager.loadModule((String) args[0]);
                    if ("".equals(string)) {
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("chat_send_msg"));
                    } else {
                        // In private mode, a second argument replaces the stored recipient before
                        // the empty-recipient check.
                        if (args.length > 1 && "prvte".equals(ChatManager.instance.myTag)) {
                            currentTarget = (String) args[1];
                        }

                        // An empty recipient in private mode shows "chat_send_msg0" and sends
                        // nothing.
                        if ("".equals(currentTarget) && "prvte".equals(ChatManager.instance.myTag)) {
                            MainMIDlet.showInfoNoIcon(UiLoader.translate("chat_send_msg0"));
                        } else {
                            draft = expandSmileys(string, '#', 3);
                            draft = expandShortcuts(draft);
                            sendRateLimited(ChatManager.instance.myTag, currentTarget, draft);
                            goBack();
                            handled = true;
                        }
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Handle actions of the map chat input screen
     *
     * @return true if action was handled
     */
    protected boolean handleRataAction(Object command, Object[] args) {
        boolean handled = false;
        // "rata" is the map chat input screen opened by openRata. It shares the draft and page
        // handling but has no channel switching.
        Widget screen = MainMIDlet.getWidget("rata");
        if (screen != null) {
            if ("puti".equals(command)) {
                draft = args[0] == null ? "" : (String) args[0];
                PetController.instance.openPropPack(1);
                handled = true;
            } else if ("stobj".equals(command)) {
                MainMIDlet.closePopup();
                ValueNode petNode = (ValueNode) args[0];
                int cid = Integer.parseInt(petNode.getString("cid"));
                String pname = petNode.getString("left");
                String link = ChatManager.instance.addCatLink(cid, "pet", pname, "green", draft);
                draft = draft + link;
                ChatManager.instance.setValue("mesc", draft);
                handled = true;
            } else if ("putp".equals(command)) {
                draft = args[0] == null ? "" : (String) args[0];
                showMembers();
                handled = true;
            } else if ("gdes".equals(command)) {
                ItemSlot item = (ItemSlot) args[0];
                String itemDesc = item != null && !item.isEmpty()
                        ? item.getName2() + "x" + item.getShort("num") : "";
                ((TextWidget) UiLoader.getCurrentPopup().findByName("gname")).setText(itemDesc);
                handled = true;
            } else if ("chag".equals(command)) {
                if (args.length > 0) {
                    int i = Integer.parseInt((String) args[0]);
                    pageIndex = (short) i;
                    EquipmentController.fillPaletteFromPage(i, 1);
                } else {
                    ++pageIndex;
                    // Same page cycle as the other input screens: page 2 becomes 3 in fly mode,
                    // otherwise 0.
                    if (pageIndex == 2) {
                        pageIndex = Player.localPlayer.isFlyMode() ? 3 : 0;
                    }

                    if (pageIndex > 3) {
                        pageIndex = 0;
                    }

                    String pagename = "pag" + pageIndex;
                    FocusableItem page = (FocusableItem) screen.findByName(pagename);
                    page.fireAction();
                }
                handled = true;
            } else if ("menu".equals(command)) {
                ItemSlot item = (ItemSlot) args[0];
                MainMIDlet.closePopup();
                if (!item.isEmpty()) {
                    String link = ChatManager.instance.addCatLink(
                        item.getItemId(), item.getString2("cate"), item.getName2(),
                        item.getItem().getString2("color"), draft);
                    draft = draft + link;
                    ChatManager.instance.setValue("mesc", draft);
                }
                handled = true;
            } else if ("face".equals(command)) {
                draft = args[0] == null ? "" : (String) args[0];
                String cid = ((ValueNode) args[1]).getString("cid");
                if (ChatManager.checkChatLength(draft.length(), cid.length())) {
                    draft = draft.concat(cid);
                    ChatManager.instance.setValue("mesc", draft);
                }

                handled = true;
            } else if ("send".equals(command)) {
                if (args[0] == null) {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("chat_send_msg"));
                } else {
                    String string = ChatManager.loadModule((String) args[0]);
                    if ("".equals(string)) {
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("chat_send_msg"));
                    } else {
                        draft = expandSmileys(string, '#', 3);
                        draft = expandShortcuts(draft);
                        // The channel is always "top", whatever myTag holds. The server's "top"
                        // echo is then logged under "systm" by onOutgoing.
                        sendRateLimited("top", "", draft);
                        // On large screens the frame is detached in place; otherwise a back action
                        // closes it.
                        if (MainMIDlet.isLargeScreen()) {
                            screen.detach();
                        } else {
                            UiLoader.handleAction(new NamedArgs("!back"));
                        }

                        handled = true;
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Open current channel UI (private or general chat)
     */
    public final void openCurrent() {
        // Picks the input screen from the send channel: "prvte" opens the private screen, and any
        // other tag opens the public one.
        if ("prvte".equals(ChatManager.instance.myTag)) {
            openChannel("rpri");
        } else {
            openChannel("talk");
        }
    }

    /**
     * Open the map chat input screen
     */
    public final void openRata() {
        // Starts from an empty draft and sets myTag to "map" before binding the screen. The face
        // picker is filled the same way openChannel fills it.
        draft = "";
        ChatManager.instance.myTag = "map";
        ChatManager.instance.setValue("mesc", draft);
        Widget screen = MainMIDlet.openFrame("rata", ChatManager.instance);
        LayoutPanel list = (LayoutPanel) screen.findByName("cfac");
        list.invalidateAncestors();
        ListNode node = buildFaceList().getFirst();
        while (node != null) {
            list.addItem((ValueNode) node);
            node = node.getNext();
        }

        MainMIDlet.showWidget(screen);
    }
}
