package unnamed;
import com.ea.product.MainMIDlet;
import java.util.Hashtable;
import java.util.Vector;

public class ActivityScreen implements com.ea.product.ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate
{

    protected int bjId = 0;

    public Widget buttonL;
    public Widget buttonM;
    public Widget buttonN;
    protected long lastTime;

    protected int saleMode;
    protected int packIndex;
    protected String action;

    public EditBox editBox;
    public Widget buttonO;
    public Widget buttonP;
    protected Player cardState;
    protected Vector pendingEntries;

    public Widget zonePanel;
    public Widget buttonQ;
    public Widget buttonR;
    public Widget statusPanel;
    public Widget buttonX;
    public Widget buttonY;
    public Widget buttonZ;

    public Widget panelB;
    public Widget panelC;
    public Widget panelD;
    public Widget panelE;
    public Widget panelF;
    public Widget panelG;
    public Widget panelH;
    public Overlay overlay;
    public Widget panelJ;
    public Widget panelK;
    public Widget panelL;
    public Widget panelM;
    public Widget panelN;
    public Widget buttonOk;
    public Widget panelP;
    public Widget panelQ;
    public Widget panelR;
    public Widget panelW;
    public Sprite sprite;
    public Widget panelY;
    public Widget panelZ;
    public Widget panelAa;

    protected DataRecord activeActivity;

    protected int pageIndex = 0;
    public boolean introShown = false;
    public Hashtable cache = new Hashtable();
    public Image listPanel;
    public BaseImage opUpIcon;
    public BaseImage nextButton;
    public BaseImage opUpIconScaled;
    public BaseImage filterButton;
    protected AttributeSet[][] classItems;
    public Widget clogs1;
    String pageTarget;
    public Widget buttonTip;
    public Widget flybu;

    protected AttributeSet headerPanel;
    public AttributeSet footerPanel;
    protected String mapId;
    protected String posX;
    protected String posY;
    protected Hashtable cacheTable;
    protected byte businessTaskCount;
    protected byte escortTaskCount;
    protected boolean businessPending;
    protected boolean escortPending;
    protected DataRecord selectedItem;
    protected DataRecord currentItem;
    private PropertyBundle boardProps;
    private static Menu2 frame;



    private static BaseImage loadAvatarIcon(DataRecord record, Hashtable images)
    {
        if(record == null || images == null)
        {
            return null;
        }

        // Avatar image key is "ui_" followed by the record's job and sex strings; the offline copy
        // is cached under the same key with "no" appended.
        String s = new StringBuffer("ui_").append(record.getString("job")).append(record.getString("sex")).toString();
        boolean flag = record.getInt2("online") != 0;
        BaseImage state;
        if(flag)
        {
            // Online avatars always come straight from the shared resource cache, so no per-screen
            // copy is kept for them.
            state = (BaseImage)ResourceCache.instance.getResource(new StringBuffer().append(s).append(".cpng").toString());
        }
        else
        {
            state = (BaseImage)images.get(new StringBuffer().append(s).append("no").toString());
        }
        if(state == null)
        {
            // Reached for online avatars whose resource lookup returned null, and for offline
            // avatars seen for the first time; the second lookup uses the same key as the online
            // path.
            state = (BaseImage)ResourceCache.instance.getResource(new StringBuffer().append(s).append(".cpng").toString());
            if(!flag)
            {
                // offline avatars are cached as a processed copy
                state = (BaseImage)state.derive(null, false);
                // The grayed copy is derived first so that the shared resource image is left
                // unchanged for online use.
                state.grayOut();
                // Later calls for the same offline job and sex hit this cache entry and skip
                // deriving and graying again.
                images.put(new StringBuffer().append(s).append("no").toString(), state);
            }
        }
        return state;
    }

    private static Widget findVisibleWidget(LayoutPanel panel, Widget start)
    {
        // A null start searches from the first child; otherwise the search resumes after start, so
        // repeated calls walk the visible children in order.
        Widget child = start == null ? panel.getFirstChild() : start.next;
        for(; child != null; child = child.next)
        {
            if(child.isVisible())
            {
                return child;
            }
        }

        return null;
    }

    private static String describeActivity(DataRecord record)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Tên hoạt động:").append(record.getName()).append("<br/>").append("Loại hoạt động:").append(record.getKind()).append("<br/>").append("Cấp tham gia::").append(record.getLevel()).append("<br/>").append("Số người tham gia::").append(record.getString("nop")).append("<br/>").append("Thời gian hoạt động:").append(record.getString("time")).append("<br/>");
        String s = record.getString("npcn");
        // The NPC line is only added when "npcn" is non-empty; the link target is built as
        // findw(map,x,y) from the npcm, npcx and npcy fields.
        if(!"".equals(s))
        {
            // The href takes the form "findw(m,x,y)", for example findw(3,10,20) for map 3, tile
            // 10,20, and is styled with the green text class.
            String link = StringUtil.wrapTag(s, "a", new String[] {
                "href", new StringBuffer("findw(").append(record.getInt2("npcm")).append(",").append(record.getInt2("npcx")).append(",").append(record.getInt2("npcy")).append(")").toString(), "ct", "cgreen"
            });
            buffer.append("NPC hoạt động:").append(link).append("<br/>");
        }
        buffer.append("Phần thưởng hoạt động:").append(record.getString("desc"));
        return buffer.toString();
    }

    private static void clearQueue()
    {
        if(queue != null)
        {
            queue.removeAllElements();
        }
    }

    public static void sendTradeOffer(int targetId, Integer x, Integer y)
    {
        // x and y are narrowed to single bytes, so only values from -128 to 127 survive unchanged;
        // both must be non-null or unboxing throws.
        sender.newMessage((byte)3, (byte)4).writeInt(targetId).writeByte(x.byteValue()).writeByte(y.byteValue()).enqueue();
    }

    protected static void fillColumnHeaders(Widget widget, String string)
    {
        if(widget == null || string == null)
        {
            return;
        }
        // For an unknown ranking kind, as stays null and the label loop below throws
        // NullPointerException after the visibility has been set.
        String as[] = null;
        if("grade".equals(string))
        {
            as = (new String[] {
                "Xếp hạng ", "Tên ", "Cấp độ ", "Môn phái "
            });
        }
        else if("money".equals(string))
        {
            as = (new String[] {
                "Xếp hạng ", "Tên ", "Cấp độ ", "Ngân lượng "
            });
        }
        else if("day".equals(string))
        {
            as = (new String[] {
                "Xếp hạng ", "Tên ", "Cấp độ ", "Tu vi "
            });
        }
        else if("time".equals(string))
        {
            as = (new String[] {
                "Xếp hạng ", "Tên ", "Cấp độ ", "Thời gian trò chơi "
            });
        }
        else if("charm".equals(string))
        {
            as = (new String[] {
                "Xếp hạng ", "Tên ", "Cấp độ ", "Độ hấp dẫn "
            });
        }
        else if("fgrade".equals(string))
        {
            as = (new String[] {
                "Xếp hạng ", "Tên bang phái ", "Tên bang chủ ", "Cấp bang phái "
            });
        }
        else if("fmoney".equals(string))
        {
            as = (new String[] {
                "Xếp hạng ", "Tên bang phái ", "Tên bang chủ ", "Vốn bang phái "
            });
        }
        else if("pet".equals(string))
        {
            as = (new String[] {
                "Xếp hạng ", "Tên thú nuôi ", "Cấp thú nuôi ", "Yêu lực thú nuôi "
            });
        }
        // Hiển thị các cột tương ứng
        if("fgrade".equals(string) || "fmoney".equals(string))
        {
            // Guild rankings hide all three extra widgets; the pet ranking shows only "lkbu";
            // every other kind shows all three.
            MainFrameController.setWidgetVisibleSet(widget, ((String[])null), new String[] {
                "lkbu", "xhzs", "eggzs"
            });
        }
        else if("pet".equals(string))
        {
            MainFrameController.setWidgetVisibleSet(widget, new String[] {
                "lkbu"
            }, new String[] {
                "xhzs", "eggzs"
            });
        }
        else
        {
            MainFrameController.setWidgetVisibleSet(widget, new String[] {
                "lkbu", "xhzs", "eggzs"
            }, ((String[])null));
        }
        // Header labels go to children named item1 to item4 in order; a missing child is skipped,
        // not treated as an error.
        for(int i = 0; i < as.length; i++)
        {
            Widget item = widget.findByName(new StringBuffer("item").append(i + 1).toString());
            if(item != null)
            {
                ((ActionWidget)item).setLabel(as[i]);
            }
        }

    }


    protected static void sendNameAndValue(String string, int i)
    {
        // The value is written as a short, so page offsets above 32767 wrap on the wire.
        sender.newMessage((byte)16, (byte)44).writeString(string).writeShort(i).enqueue();
    }

    /**
     * Lazy singleton with no synchronization; it relies on being called from a single UI thread.
     */
    public static ActivityScreen getInstance()
    {
        if(instance == null)
        {
            instance = new ActivityScreen();
        }
        return instance;
    }

    public static void processQueue()
    {
        // Nothing happens until the local player, its avatar, an active path and the "fnwy" widget
        // all exist; the queue is left untouched in that case.
        if(queue == null || Player.localPlayer == null || Player.localPlayer.getAvatar() == null || Player.localPlayer.getAvatar().getPath() == null || MainMIDlet.getWidget("fnwy") == null)
        {
            return;
        }
        // An empty queue means the route is finished, so any pending popup or menu is closed as
        // well.
        if(queue.size() == 0)
        {
            clearPending();
            return;
        }
        Object obj = queue.elementAt(0);
        // Once the avatar has stopped, the "fnwy1" child of the current widget replaces it; the
        // cast depends on whether a full screen or a popup is showing.
        if(Player.localPlayer.getAvatar().isStopped())
        {
            if(MainMIDlet.isScreenOther())
            {
                activeMenu = ((GameScreen)current).getComponent((Object) "fnwy1");
                current.close();
                MainMIDlet.showScreen((GameScreen)activeMenu);
            }
            else
            {
                activeMenu = ((PopupBox)current).getItem((Object) "fnwy1");
                current.close();
                MainMIDlet.showPopup((PopupBox)activeMenu);
            }
            // current is cleared so that clearPending does not close the replaced widget a second
            // time.
            current = null;
        }
        else if(!(obj instanceof String))
        {
            // Non-string entries are {tileX, tileY} pairs; an entry is dropped only when the
            // avatar stands exactly on that tile.
            int position[] = (int[])obj;
            if(Player.localPlayer.getAvatar().getTileX() == position[0] && Player.localPlayer.getAvatar().getTileY() == position[1])
            {
                queue.removeElementAt(0);
            }
        }
    }

    public static void sendCommandCode(int code)
    {
        sender.newMessage((byte) 16, (byte) 1).writeInt(code).enqueue();
    }

    public static void sendCountRequest(int id)
    {
        sender.newMessage((byte) 2, (byte) 11).writeInt(id).enqueue();
    }

    public static void sendMessage(String text)
    {
        // Null or empty text is dropped silently without sending anything.
        if(text == null || "".equals(text))
        {
            return;
        }
        sender.newMessage((byte)16, (byte)12).writeString(text).enqueue();
    }

    private static void showInfoDialog(String text)
    {
        AttributeSet attributeSet = new AttributeSet();
        attributeSet.put("desc", text);
        if(MainMIDlet.isLargeScreen())
        {
            MainMIDlet.createPopupShown("inff", attributeSet);
        }
        else
        {
            MainMIDlet.openFrame("inff", attributeSet);
        }
    }


    public static void refreshTab()
    {
        // The screen is paused while the widget lookup runs; the "tkzy" widget is checked under
        // that pause before onShow refreshes the instance.
        MainMIDlet.stopScreen();
        boolean x = MainMIDlet.getWidget("tkzy") != null;
        MainMIDlet.resumeScreen();
        if(x)
        {
            // instance must already exist here, because refreshTab never creates it.
            instance.onShow();
        }
    }

    private static void sendText(String text)
    {
        if(text == null || "".equals(text))
        {
            return;
        }
        sender.newMessage((byte)16, (byte)13).writeString(text).enqueue();
    }

    public static void clearPending()
    {
        // Order matters: current is closed before activeMenu, and the movement queue is emptied
        // last.
        if(current != null)
        {
            current.close();
        }
        current = null;
        if(activeMenu != null)
        {
            activeMenu.close();
        }
        activeMenu = null;
        clearQueue();
    }

    private boolean handlePacket5(Packet packet)
    {
        boolean handled = true;
        switch(packet.getCommand())
        {
            // Mở bày bán
            case 4132:
                // The saved move is cleared and any open stall screen is closed first, so the
                // stall state below starts from empty caches.
                Player.localPlayer.getAvatar().clearSavedMove();
                if(MainMIDlet.getWidget("stal") != null)
                {
                    // đóng bày bán lại
                    UiLoader.handleAction(new NamedArgs("!back"));
                }
                Player.localPlayer.clearEquipCache();
                Player.localPlayer.clearPetSnapshot();
                this.selectedItem = null;
                this.packIndex = 0;
                // The state bits and the stall name are read in this order; the order must match
                // the server packet layout.
                Player.localPlayer.setStateBits(packet.readShort());
                Player.localPlayer.setString("stanm", packet.readString());
                break;
            // Thay đổi trạng thái của nhân vật
            case 4133:
                if(MainMIDlet.getWidget("stal") != null)
                {
                    // đóng bày bán lại
                    UiLoader.handleAction(new NamedArgs("!back"));
                }
                Player.localPlayer.setStateBits(packet.readShort());
                // An empty stall name marks that the stall is closed.
                Player.localPlayer.setString("stanm", "");
                break;
            case 4134:
                {
                    // Requests the stall of the player in "lookid"; the reply comes back as
                    // command 4135.
                    sender.newMessage((byte)16, (byte)39).writeInt(Player.localPlayer.getInt2("lookid")).enqueue();
                    break;
                }
            // Phản hồi bày bán
            case 4135:
                boolean isTrade = false;
                Menu2 menu2 = null;

                // Mở bày bán NV
                if(Player.localPlayer.getInt2("lookid") != Player.localPlayer.getId())
                {
                    menu2 = UiLoader.getCurrentScreen();
                    // An already open view is reused, so an existing screen is refilled instead of
                    // being opened a second time.
                    isTrade = "vwbt".equals(menu2.name);
                    if(!isTrade)
                    {
                        menu2 = (Menu2)MainMIDlet.openAndShowWidget("vwbt", Player.localPlayer);
                    }
                    ((EditBox)menu2.findByName("name2")).setText(packet.readString());
                    ((EditBox)menu2.findByName("ptpric")).setText("");
                    TextReflow textReflow = (TextReflow)menu2.findByName("desc");
                    if(textReflow != null)
                    {
                        textReflow.setText("");
                    }
                    LayoutPanel layoutPanel = (LayoutPanel)menu2.findByName("imlist");
                    layoutPanel.invalidateAncestors();
                    MainMIDlet.refreshScreenMode();
                    if(MainMIDlet.isSmallScreen())
                    {
                        // On small screens, items are listed in packet order and each name gets
                        // "x" plus the count, for example "Sword x3".
                        for(int counter = (short)packet.readCount(); counter > 0; counter--)
                        {
                            ItemSlot itemSlot = new ItemSlot();
                            itemSlot.load(packet.body.code, "itmz");
                            itemSlot.setInt2("price", packet.readInt());
                            itemSlot.setString("name", new StringBuffer().append(itemSlot.getName2()).append("x").append(itemSlot.getShort("num")).toString());
                            itemSlot.setInt2("sepr", itemSlot.getInt2("price"));
                            layoutPanel.addItem(itemSlot);
                        }

                    }
                    else
                    {
                        // The other layouts show a fixed grid of 25 empty slots; incoming items
                        // are copied into the slot matching their index, and items whose index has
                        // no slot are dropped.
                        for(int j = 0; j < 25; j++)
                        {
                            layoutPanel.addItem(new ItemSlot());
                        }

                        for(int counter = (short)packet.readCount(); counter > 0; counter--)
                        {
                            ItemSlot itemSlot = new ItemSlot();
                            itemSlot.load(packet.body.code, "itmz");
                            itemSlot.setInt2("price", packet.readInt());
                            Widget widget = findSlot(layoutPanel, itemSlot.getShort("index"));
                            if(widget != null)
                            {
                                ItemSlot itemSlot1 = (ItemSlot)widget.getOwner();
                                itemSlot.copyTo(itemSlot1);
                                itemSlot1.notifyChange();
                            }
                        }

                    }
                    LayoutPanel layoutPanel_1 = (LayoutPanel)menu2.findByName("ptlist");
                    layoutPanel_1.invalidateAncestors();
                    // The pet list is always read so the packet stays aligned, but only entries
                    // with category "pet" are shown; the price is read for every entry.
                    for(int counter = (short)packet.readCount(); counter > 0; counter--)
                    {
                        ItemSlot itemSlot = new ItemSlot();
                        itemSlot.load(packet.body.code, "itmz");
                        int price = packet.readInt();
                        if("pet".equals(itemSlot.getString("cate")))
                        {
                            GhostCharacter ghostCharacter = new GhostCharacter();
                            ghostCharacter.setEmpty(false);
                            itemSlot.getItem().copyTo(ghostCharacter.getRecord());
                            ghostCharacter.initCharacter();
                            ghostCharacter.setString("left", ghostCharacter.getName());
                            ghostCharacter.setInt2("price", price);
                            layoutPanel_1.addItem(ghostCharacter);
                        }
                    }

                }
                else
                {

                    Menu2 menu3 = UiLoader.getCurrentScreen();
                    isTrade = "stal".equals(menu3.name);
                    if(!isTrade)
                    {
                        menu3 = MainMIDlet.openFrame("stal", Player.localPlayer);
                    }
                    ActionWidget action1 = (ActionWidget)menu3.findByName("twna");
                    action1.setActive(false);

                    action1 = (ActionWidget)menu3.findByName("ipitm");
                    action1.setVisible(false);

                    action1 = (ActionWidget)menu3.findByName("ippet");
                    action1.setVisible(false);

                    action1 = (ActionWidget)menu3.findByName("ctan");
                    action1.setVisible(false);

                    action1 = (ActionWidget)menu3.findByName("stan");
                    action1.setVisible(true);

                    // The same "twna" widget is fetched again, this time as a text field, after
                    // being deactivated above.
                    TextFieldWidget textFieldWidget = (TextFieldWidget)menu3.findByName("twna");
                    textFieldWidget.setLabel(packet.readString());

                    LayoutPanel layoutPanel = (LayoutPanel)menu3.findByName("wplist");
                    layoutPanel.invalidateAncestors();
                    for(int j = 0; j < 25; j++)
                    {
                        layoutPanel.addItem(new ItemSlot());
                    }

                    for(int counter = (short)packet.readCount(); counter > 0; counter--)
                    {
                        ItemSlot itemSlot = new ItemSlot();
                        itemSlot.load(packet.body.code, "itmz");
                        itemSlot.setInt2("price", packet.readInt());
                        Widget widget = findSlot(layoutPanel, itemSlot.getShort("index"));
                        if(widget != null)
                        {
                            ItemSlot itemSlot1 = (ItemSlot)widget.getOwner();
                            itemSlot.copyTo(itemSlot1);
                            itemSlot1.notifyChange();
                        }
                    }

                    LayoutPanel layoutPanel_1 = (LayoutPanel)menu3.findByName("ptlist");
                    layoutPanel_1.invalidateAncestors();
                    for(int counter = (short)packet.readCount(); counter > 0; counter--)
                    {
                        ItemSlot itemSlot = new ItemSlot();
                        itemSlot.load(packet.body.code, "itmz");
                        int price = packet.readInt();
                        if("pet".equals(itemSlot.getString("cate")))
                        {
                            GhostCharacter ghostCharacter = new GhostCharacter();
                            ghostCharacter.setEmpty(false);
                            itemSlot.getItem().copyTo(ghostCharacter.getRecord());
                            ghostCharacter.initCharacter();
                            ghostCharacter.setString("left", ghostCharacter.getName());
                            ghostCharacter.setInt2("price", price);
                            layoutPanel_1.addItem(ghostCharacter);
                        }
                    }

                }
                // The trailing long is read last in both branches, so it must stay after both item
                // lists.
                this.lastTime = packet.readLong();
                break;
            case 4139:
                {
                    Widget widget = MainMIDlet.getWidget("tdjy");
                    if(widget == null)
                    {
                        // If no trade-log widget is open, it is taken from the stall frame; this
                        // assumes "stal" is open.
                        widget = (Menu2)MainMIDlet.getWidget("stal");
                        widget = ((Menu2)widget).getItem((Object) "tdjy");
                        if(MainMIDlet.isLargeScreen())
                        {
                            MainMIDlet.showPopup((PopupBox)widget);
                        }
                        else
                        {
                            MainMIDlet.showScreenBox((Menu2)widget);
                        }
                    }
                    LayoutPanel layoutPanel = (LayoutPanel)widget.findByName("tdrdlist");
                    // The current page is read before the total page count, as required by the
                    // packet layout.
                    short page = packet.readShort();
                    MainFrameController.instance.updatePageLabel(layoutPanel, page, packet.readShort(), widget.findByName("page"));
                    MainMIDlet.refreshScreenMode();
                    // Large and small screens reset the list; the middle layout instead shows the
                    // page indicator only when there is more than one page.
                    if(MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen())
                    {
                        layoutPanel.invalidateAncestors();
                    }
                    else
                    {
                        PageIndicator pageIndicator = (PageIndicator)widget.findByName("lfmu");
                        pageIndicator.setVisible(MainFrameController.instance.pageCount > 1);
                    }
                    for(int counter2 = packet.readShort(); counter2 > 0; counter2--)
                    {
                        DataRecord dataRecord = new DataRecord();
                        dataRecord.setString("left", packet.readString());
                        dataRecord.setInt2("mid", packet.readShort());
                        dataRecord.setInt2("right", packet.readInt());
                        layoutPanel.addItem(dataRecord);
                    }
                    MainFrameController.instance.refreshMoreItem((LayoutPanel)null);
                    break;
                }
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private static boolean processNextEntry()
    {
        boolean found = false;
        if(queue != null && queue.size() != 0)
        {
            Object entry = queue.elementAt(0);
            if(entry instanceof String)
            {
                String targetId = (String)entry;
                // A map-name entry that matches the current map is already reached, so it is
                // popped and the next entry is handled right away; the result of that next entry
                // is ignored.
                if(targetId.equals(RiskScene.instance.getMapName()))
                {
                    queue.removeElementAt(0);
                    processNextEntry();
                    return true;
                }
                String targetName = (String)entry;
                // Searches the floor grid for the element whose data equals the map name, and
                // stops at the first match.
                MapElement grid[][] = RiskScene.instance.getBoard().getFloorGrid();
                MapElement target = null;
                mazeSearch:
                for(int i = 0, n = grid.length; i < n; i++)
                {
                    for(int j = 0, m = grid[i].length; j < m; j++)
                    {
                        if(grid[i][j] != null && targetName.equals(grid[i][j].getData()))
                        {
                            target = grid[i][j];
                            break mazeSearch;
                        }
                    }

                }

                if(target == null)
                {
                    // An unreachable target drops the whole route and tells the player.
                    clearQueue();
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("findw_mes0"));
                    return false;
                }
                RiskScene.instance.requestMove(target.tileX, target.tileY);
            }
            else
            {
                int position[] = (int[])entry;
                // Already standing on the target tile ends the route, not just this step.
                if(Player.localPlayer.getAvatar().getTileX() == position[0] && Player.localPlayer.getAvatar().getTileY() == position[1])
                {
                    clearPending();
                    return false;
                }
                RiskScene.instance.requestMove(position[0], position[1]);
            }
            found = true;
        }
        return found;
    }


    private static void resetGang()
    {
        // Puts the mode back to its initial value "xx" before the guild screen is shown; the
        // request then asks for page 0.
        mode = "xx";
        MainFrameController.instance.resetState();
        MainMIDlet.openAndShowWidget("gang", null);
        sender.newMessage((byte) 12, (byte) 13).writeInt(0).enqueue();
    }

    private void openRanking()
    {
        action = "grade";
        currentItem = null;
        Widget screen = MainMIDlet.openAndShowWidget("pslt", null);
        MainFrameController.instance.finishPaging((LayoutPanel)screen.findByName("list"));
        if(MainMIDlet.isLargeScreen())
        {
            ActionWidget widget = (ActionWidget)screen.findByName("phbty");
            widget.setLabel("Cấp độ cá nhân");
            fillColumnHeaders(screen, action);
            // Large and small screens request the first page right away; the middle layout only
            // queries focus on the "grade" item and sends nothing here.
            sendNameAndValue(action, MainFrameController.instance.pageOffset());
        }
        else
        {
            MainMIDlet.refreshScreenMode();
            if(MainMIDlet.isSmallScreen())
            {
                ActionWidget widget = (ActionWidget)screen.findByName("phbty");
                widget.setLabel("Cấp độ cá nhân");
                sendNameAndValue(action, MainFrameController.instance.pageOffset());
            }
            else
            {
                FocusableItem focusableItem = (FocusableItem)screen.findByName(action);
                focusableItem.isFocused();
            }
        }
    }

    private void openSchedule()
    {
        // The cache table is created once and then kept across reopenings of the schedule.
        if(this.cacheTable == null)
        {
            this.cacheTable = new Hashtable();
        }
        Widget screen = MainMIDlet.openAndShowWidget("acti", null);
        if(MainMIDlet.isLargeScreen() == false)
        {
            ActionWidget action = (ActionWidget)screen.findByName("cyclb");
            action.setLabel("Thứ 2");
        }
        sender.newMessage((byte)16, (byte)20).enqueue();
    }






    private static void showAnnouncement()
    {
        StringBuffer buffer = new StringBuffer();
        // The minutes value comes from RiskScene.cursorFrame, shown in red.
        buffer.append("Tái thiết ")
              .append(StringUtil.wrapTag(new StringBuffer().append(RiskScene.cursorFrame).toString(), "sp", new String[] {"ct", "red"}))
              .append("phút, có một đợt lớn ")
              .append(StringUtil.wrapTag("Thưởng phẩm ", "sp", new String[] {"ct", "red"}))
              .append("tặng cho ngươi! ");

        // One shared TextReflow is created lazily; later calls only update its anchor, text and
        // bounds.
        if(announcement == null)
        {
            announcement = new TextReflow();
            announcement.setMode((byte) 3);
            announcement.setTextColor(0xFFFFFF);
            announcement.setBorderColor(0);
        }
        if(MainMIDlet.isLargeScreen())
        {
            announcement.setAnchor(0);
        }
        else
        {
            announcement.setAnchor(8);
        }
        announcement.setText(buffer.toString());
        // instance.buttonOk must already be laid out, because the bounds are copied from it.
        announcement.setBounds(instance.buttonOk.x, instance.buttonOk.y, instance.buttonOk.width, instance.buttonOk.height);
        announcement.setMaxWidth(Integer.MAX_VALUE);
    }



    public static TextReflow announcement;

    public static String[][] entries;
    public static int currentDay;
    protected static String mode = "xx";
    protected static String menuKind = "ps";
    public static ActivityScreen instance;
    public static Entity chatPanel;
    public static Vector queue;
    public static Widget current;

    public static Widget activeMenu;
    /**
     * Bound once when the class loads, so it holds whatever gameMenu was at that moment.
     */
    public static MessageChannel sender = MainMIDlet.gameMenu;
    public static String commPanelKey = "comm";
    public static String chatTab = "chat";
    public static String fmailTag = "fmail";


}
