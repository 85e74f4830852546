package unnamed;
import com.ea.engine.core.EaMIDlet;
import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;


public class ActivityScreen implements com.ea.product.ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate
{

    /**
     * Value sent with request (12,34) by "bzbm": the "onac" input reply stores it, screens other
     * than large ones re-parse it from the "bmfi" field before sending, and packet 3105 resets it
     * to 0 when the "bjbm" popup is built or reused.
     */
    protected int bjId = 0;

    public Widget buttonL;
    public Widget buttonM;
    public Widget buttonN;
    /**
     * Long read as the last field of packet 4135 when a stall is shown; handleTabAction writes it
     * back unchanged into each buy request (16,38), so a purchase carries the value of the stall
     * shown most recently.
     */
    protected long lastTime;

    /**
     * Chooses what the stall's "onac" input reply does: 0 makes it list the selected pet at the
     * typed price, any other value makes it do nothing there. "salenum" and "saleprice" set 1 on
     * small screens; "giveback", "frpet", "shoutan" and closing the stall through "go stal" set 0.
     */
    protected int saleMode;
    /**
     * Index of the equip-cache pack the stall takes items from: "sell" consumes from
     * getEquipCache(packIndex) and stamps it on the slot as "packid", which "shelf" later uses to
     * merge the item back. "chag" sets it or cycles it over 0, 1 and 3, and route 4132 resets it
     * to 0.
     */
    protected int packIndex;
    /**
     * Current ranking category such as "grade", "money", "day", "time", "charm", "fgrade",
     * "fmoney" or "pet". It is sent with every page request, overwritten by the category in packet
     * 4140, and decides which fields handlePacket4 reads per row and which field "lookinfo"
     * reports back.
     */
    protected String action;

    public EditBox editBox;
    public Widget buttonO;
    public Widget buttonP;
    /**
     * Player picked from the map, team or search lists ("actrl", "slmytm", "slfdtm"). Most map
     * actions in handleCommand2 use it once and then set it to null; the team actions keep it
     * until another member is picked, and route 0x100E clears it when the team list is rebuilt.
     */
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
    public static Entity overlay;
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
    
	public AnimatedSprite sprite;
    public Widget panelY;
    public Widget panelZ;
    public Widget panelAa;

    /**
     * Zone record chosen with "chose" in the zone popup; "setzf" sends its tag and copies its
     * title and description into the team screen's owner, and does nothing until a row has been
     * chosen.
     */
    protected DataRecord activeActivity;

    /**
     * Reward id for the reward popup: "menu" parses it from the row's "id", and both "sendrewa"
     * and the direct claim send it with route (16,47). Opening the rewards ("go rewa", route 4143)
     * sets it back to 0 before the list is requested.
     */
    protected int pageIndex = 0;
    /**
     * Lets packet 762 call onShow only after the first map load on large screens, so the task
     * panel opens by itself just once per instance.
     */
    public boolean introShown = false;
    /**
     * Grey avatar images for offline friends, keyed by "ui_" + job + sex + "no" and filled by
     * loadAvatarIcon; reset() empties it.
     */
    public Hashtable cache = new Hashtable();
    /**
     * Image loaded from "ui_p_full.cpng" at the end of loadRiskScreen.
     */
    public Image listPanel;
    /**
     * Joystick images for large screens, set in loadRiskScreen; the two idle ones are copies of
     * the full images with alpha set to 100.
     */
    public BaseImage joystickBase;
    public BaseImage joystickKnob;
    public BaseImage joystickIdleBase;
    public BaseImage joystickIdleKnob;

    /**
     * Activity rows from packet 4116, seven groups in arrival order; "set" refills the "acti" list
     * from the group whose index, 0 to 6, it receives.
     */
    protected ValueNode[][] classItems;
    public Widget clogs1;
    String pageTarget;
    public Widget buttonTip;
    /**
     * Button loaded in loadRiskScreen on large screens and made visible only when the local
     * player's "grade" is at least 20.
     */
    public Widget flybu;

    /**
     * Gift row picked with "jlmenu" on the "hydf" screen; "cklb" and "lqlb" act on its "id". "go
     * hydf" clears it so a row from an earlier visit is not reused.
     */
    protected ValueNode headerPanel;
    /**
     * Payment type row picked with "cz" on the map screen; it is the owner handed to the "paylt"
     * frame by packet 5121, and its "type" decides the "pop" option in handlePaymentCommand.
     */
    public ValueNode footerPanel;
    /**
     * The three strings given by "findw" while the "inff" dialog is open; "senf" parses them into
     * the map id and tile it sends.
     */
    protected String mapId;
    protected String posX;
    protected String posY;
    /**
     * Activity detail records keyed by activity id as Integer, created by openSchedule and filled
     * by packet 4117; "show" uses a cached record instead of asking the server again.
     */
    protected Hashtable cacheTable;
    /**
     * Delegated-task counts shown as "n/6" or "n、 6": set from packet 3075, raised by 3091 up to 6
     * and lowered by 3092 down to 0.
     */
    protected byte businessTaskCount;
    protected byte escortTaskCount;
    /**
     * Record which task kind a request was made for, so the replies 3091 and 3092 know which count
     * and which list to change; each reply clears the mark it used.
     */
    protected boolean businessPending;
    protected boolean escortPending;
    /**
     * Row, slot or pet last picked on whichever screen is open (stall, other stall view, guild,
     * delegated tasks, bsst list). Many handlers share it, so a pick on one screen replaces a pick
     * made on another; several commands check it for null before acting.
     */
    protected DataRecord selectedItem;
    /**
     * Ranking row picked with "lookinfo"; "info", "igameinfo", "iroleinfo" and "zs" use it, and
     * sendRequest clears it after the "zs" request.
     */
    protected DataRecord currentItem;
    /**
     * Map version table "mapv.bprp", loaded once by getBoardProperty and updated by packet 776
     * when a board with another version is cached.
     */
    private PropertyBundle boardProps;
    /**
     * The "risk" map frame, loaded and wired once by loadRiskScreen and cleared by release();
     * onShow returns early while it is null. Being static, it is shared by every ActivityScreen
     * object.
     */
    private static Menu2 frame;



    /**
     * Returns the avatar image for a friend record, coloured when "online" is non-zero and a grey
     * copy otherwise. The key is "ui_" plus the record's "job" and "sex", e.g. job "ab" and sex
     * "1" give "ui_ab1": an online friend gets resource "ui_ab1.cpng", an offline one the table
     * entry "ui_ab1no", built on first use. Returns null when either argument is null.
     */
    private static BaseImage loadAvatarIcon(DataRecord record, Hashtable images)
    {
        if(record == null || images == null)
        {
            return null;
        }

        String s = new StringBuffer("ui_").append(record.getString("job")).append(record.getString("sex")).toString();
        boolean flag = record.getInt2("online") != 0;
        BaseImage state;
        if(flag)
        {
            // Online avatars are not stored in the table; each call asks ResourceCache again.
            state = (BaseImage)ResourceCache.instance.getResource(new StringBuffer().append(s).append(".cpng").toString());
        }
        else
        {
            state = (BaseImage)images.get(new StringBuffer().append(s).append("no").toString());
        }
        // Reached for an offline avatar seen for the first time, and also when the online lookup
        // gave null, which then repeats the same lookup.
        if(state == null)
        {
            state = (BaseImage)ResourceCache.instance.getResource(new StringBuffer().append(s).append(".cpng").toString());
            if(!flag)
            {
                // offline avatars are cached as a processed copy
                state = (BaseImage)state.derive(null, false);
                state.toGrayscale();
                // The grey copy is stored under the "no" key so later offline lookups for the same
                // job and sex reuse it instead of converting again.
                images.put(new StringBuffer().append(s).append("no").toString(), state);
            }
        }
        // May be null when neither the table nor ResourceCache had the image.
        return state;
    }

    /**
     * Returns the first visible child after start, or the first visible child of panel when start
     * is null, and null when no visible child follows. Calling it again with the previous result
     * walks the visible children in order, skipping hidden ones; getPanelAt and the stall grid
     * loops use it that way.
     */
    private static Widget findVisibleWidget(LayoutPanel panel, Widget start)
    {
        Widget child = start == null ? panel.getFirstChild() : start.nextSibling;
        for(; child != null; child = child.nextSibling)
        {
            if(child.isVisible())
            {
                return child;
            }
        }

        return null;
    }

    /**
     * Builds the activity detail text shown by showInfoDialog from the record's name, type,
     * "grade", "nop", "time" and "desc", each line ended by "<br/>". The NPC line is added only
     * when "npcn" is not empty.
     */
    private static String describeActivity(DataRecord record)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Tên hoạt động:").append(record.getName()).append("<br/>").append("Loại hoạt động:").append(record.getType()).append("<br/>").append("Cấp tham gia:").append(record.getInt2("grade")).append("<br/>").append("Số người tham gia:").append(record.getString("nop")).append("<br/>").append("Thời gian hoạt động:").append(record.getString("time")).append("<br/>");
        String s = record.getString("npcn");
        if(!"".equals(s))
        {
            // The link's href is a findw(...) command with the NPC's map and tile, e.g. npcm 5,
            // npcx 10 and npcy 12 give "findw(5,10,12)"; handleFindCommand takes it while the
            // "inff" dialog is open.
            String link = StringUtil.wrapTag(s, "a", new String[] {
                "href", new StringBuffer("findw(").append(record.getInt2("npcm")).append(",").append(record.getInt2("npcx")).append(",").append(record.getInt2("npcy")).append(")").toString(), "ct", "cgreen"
            });
            buffer.append("NPC hoạt động:").append(link).append("<br/>");
        }
        buffer.append("Phần thưởng hoạt động:").append(record.getString("desc"));
        return buffer.toString();
    }

    /**
     * Empties the route queue in place, keeping the same Vector; does nothing while no route has
     * ever been received.
     */
    private static void clearQueue()
    {
        if(queue != null)
        {
            queue.removeAllElements();
        }
    }

    /**
     * Sends route (3,4) with a map id and a tile, the request that the find-way commands of this
     * class end in. Only the low eight bits of each coordinate are written, e.g. x 200 goes out as
     * the byte 0xC8.
     */
    public static void sendTradeOffer(int targetId, Integer x, Integer y)
    {
        sender.newMessage((byte)3, (byte)4).writeInt(targetId).writeByte(x.byteValue()).writeByte(y.byteValue()).enqueue();
    }

    /**
     * Sets up a ranking screen for a category: picks four column titles, changes the "lkbu",
     * "xhzs" and "eggzs" widgets, then writes the titles into "item1" to "item4". Does nothing
     * when the widget or the category is null.
     */
    protected static void fillColumnHeaders(Widget widget, String string)
    {
        if(widget == null || string == null)
        {
            return;
        }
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
            // Guild categories pass all three names in the second list and none in the first;
            // "pet" puts "lkbu" first and the other two second; every other category puts all
            // three in the first list.
            MainFrameController.setComponentsVisible(widget, ((String[])null), new String[] {
                "lkbu", "xhzs", "eggzs"
            });
        }
        else if("pet".equals(string))
        {
            MainFrameController.setComponentsVisible(widget, new String[] {
                "lkbu"
            }, new String[] {
                "xhzs", "eggzs"
            });
        }
        else
        {
            MainFrameController.setComponentsVisible(widget, new String[] {
                "lkbu", "xhzs", "eggzs"
            }, ((String[])null));
        }
        // Titles go to "item1" up to "item4" in order; a missing item widget is skipped.
        for(int i = 0; i < as.length; i++)
        {
            Widget item = widget.findByName(new StringBuffer("item").append(i + 1).toString());
            if(item != null)
            {
                ((ActionWidget)item).setLabel(as[i]);
            }
        }

    }


    /**
     * Asks for one ranking page: route (16,44) with the category string and a short, which callers
     * take from MainFrameController.pageOffset(); the reply is route 4140 in handlePacket4.
     */
    protected static void sendNameAndValue(String string, int i)
    {
        sender.newMessage((byte)16, (byte)44).writeString(string).writeShort(i).enqueue();
    }

    /**
     * Creates the shared instance on first call, without locking, and returns it. Static helpers
     * such as refreshTab, showAnnouncement and handleFindCommand read the static instance field
     * directly, so they need this to have run first.
     */
    public static ActivityScreen getInstance()
    {
        if(instance == null)
        {
            instance = new ActivityScreen();
        }
        return instance;
    }

    /**
     * Checks the route between steps: once the character's walk is finished it replaces the "fnwy"
     * notice in current with its "fnwy1" item, and when the character stands on the final tile it
     * drops that entry.
     */
    public static void processQueue()
    {
        // Nothing happens until the local player, its avatar and the "fnwy" widget all exist; the
        // queue is left untouched in that case.
        if(queue == null || Player.localPlayer == null || Player.localPlayer.getCharacter() == null || MainMIDlet.getWidget("fnwy") == null)
        {
            return;
        }
        // An empty queue means the route is finished (also when the role reached the NPC with no
        // step, next to it already), so any pending popup or menu is closed as well.
        if(queue.size() == 0)
        {
            clearPending();
            return;
        }
        // The rest waits for an active path.
        if(Player.localPlayer.getCharacter().getWaypoints() == null)
        {
            return;
        }
        // Only the head entry is inspected here; map-name entries are consumed by
        // processNextEntry.
        Object obj = queue.elementAt(0);
        // When the walk is finished, the "fnwy1" item of the current notice becomes activeMenu and
        // is shown in its place, as a screen on large displays and as a popup elsewhere; "cfind"
        // and "efind" then act on that menu.
        if(Player.localPlayer.getCharacter().isFinished())
        {
            if(MainMIDlet.isLargeScreen())
            {
                activeMenu = ((GameScreen)current).getComponent("fnwy1");
                current.detach();
                MainMIDlet.showWidget((GameScreen)activeMenu);
            }
            else
            {
                activeMenu = ((PopupBox)current).getItem("fnwy1");
                current.detach();
                MainMIDlet.showPopup((PopupBox)activeMenu);
            }
            current = null;
        }
        else if(!(obj instanceof String))
        {
            int position[] = (int[])obj;
            if(Player.localPlayer.getCharacter().tileX == position[0] && Player.localPlayer.getCharacter().tileY == position[1])
            {
                queue.removeElementAt(0);
            }
        }
    }

    /**
     * Sends route (16,1) with a player id; "riskadd" on the map and "addhy" on the gang screen use
     * it.
     */
    public static void sendCommandCode(int code)
    {
        sender.newMessage((byte) 16, (byte) 1).writeInt(code).enqueue();
    }

    /**
     * Sends route (2,11) with a player id; the "gameinfo" and "igameinfo" commands of several
     * screens use it.
     */
    public static void sendCountRequest(int id)
    {
        sender.newMessage((byte) 2, (byte) 11).writeInt(id).enqueue();
    }

    /**
     * Sends route (16,12) with a name typed on the friend screen ("addfrid", "addfridtx"); a null
     * or empty name sends nothing.
     */
    public static void sendMessage(String text)
    {
        if(text == null || "".equals(text))
        {
            return;
        }
        sender.newMessage((byte)16, (byte)12).writeString(text).enqueue();
    }

    /**
     * Shows text in the "inff" dialog, whose owner carries it as "desc": a shown popup on large
     * screens, a frame elsewhere. findw links inside it reach handleFindCommand.
     */
    private static void showInfoDialog(String text)
    {
        ValueNode attributeSet = new ValueNode();
        attributeSet.setValue("desc", text);
        if(MainMIDlet.isLargeScreen())
        {
            MainMIDlet.createPopupShown("inff", attributeSet);
        }
        else
        {
            MainMIDlet.openFrame("inff", attributeSet);
        }
    }


    /**
     * Closes any popup and redraws the screen, then rebuilds the "tkzy" task panel through onShow
     * if it was open before the redraw.
     */
    public static void refreshTab()
    {
        MainMIDlet.closePopup();
        // Read before refreshScreen, so the check reflects the state before the redraw.
        boolean x = MainMIDlet.getWidget("tkzy") != null;
        MainMIDlet.refreshScreen();
        if(x)
        {
            instance.onShow();
        }
    }

    /**
     * Sends route (16,13) with a name typed in the blacklist controls ("addhmd", "addhmdtx");
     * empty input sends nothing.
     */
    private static void sendText(String text)
    {
        if(text == null || "".equals(text))
        {
            return;
        }
        sender.newMessage((byte)16, (byte)13).writeString(text).enqueue();
    }

    /**
     * Ends route following: detaches the "fnwy" notice and the "fnwy1" menu if set, forgets both
     * and empties the queue, so processQueue and processNextEntry have nothing left to do.
     */
    public static void clearPending()
    {
        if(current != null)
        {
            current.detach();
        }
        current = null;
        if(activeMenu != null)
        {
            activeMenu.detach();
        }
        activeMenu = null;
        clearQueue();
    }

    /**
     * Handles the stall routes 4132, 4133, 4134, 4135 and 4139 and returns false for any other
     * route. Fields are read in the order the server wrote them, so every count-driven loop
     * consumes all its records even when a record is not displayed.
     */
    private boolean handlePacket5(Packet packet)
    {
        boolean handled = true;
        switch(packet.getRoute())
        {
            // Mở bày bán
            case 4132:
                // 4132: the local stall was opened. Saved movement is dropped, an open "stal"
                // screen is closed, cached packs and pet snapshot are emptied and the sale
                // selection reset, then the new state bits and the stall name are stored.
                Player.localPlayer.getCharacter().clearSavedMove();
                if(MainMIDlet.getWidget("stal") != null)
                {
                    // đóng bày bán lại
                    UiLoader.handleAction(new NamedArgs("!back"));
                }
                Player.localPlayer.clearEquipCache();
                Player.localPlayer.clearPetSnapshot();
                this.selectedItem = null;
                this.packIndex = 0;
                Player.localPlayer.setStateBits(packet.readShort());
                Player.localPlayer.setString("stanm", packet.readString());
                break;
            // Thay đổi trạng thái của nhân vật
            case 4133:
                // 4133: the stall is closed; an open "stal" screen is closed, state bits stored
                // and the stall name cleared.
                if(MainMIDlet.getWidget("stal") != null)
                {
                    // đóng bày bán lại
                    UiLoader.handleAction(new NamedArgs("!back"));
                }
                Player.localPlayer.setStateBits(packet.readShort());
                Player.localPlayer.setString("stanm", "");
                break;
            case 4134:
                {
                    // 4134: asks again, with route (16,39), for the stall of the player whose id
                    // is kept in "lookid".
                    sender.newMessage((byte)16, (byte)39).writeInt(Player.localPlayer.getInt2("lookid")).enqueue();
                    break;
                }
            // Phản hồi bày bán
            case 4135:
                // 4135: stall contents. When "lookid" is another player the read-only "vwbt" view
                // is filled; when it is the local player the "stal" editor is filled. Both
                // branches read the stall name, the item records, the pet records and finally the
                // long kept in lastTime.
                boolean isTrade = false;
                Menu2 menu2 = null;

                // Mở bày bán NV
                if(Player.localPlayer.getInt2("lookid") != Player.localPlayer.getId())
                {
                    // The current screen is reused when it already is "vwbt", so a repeated 4135
                    // for the same view refills it instead of opening another frame.
                    menu2 = UiLoader.getCurrentScreen();
                    isTrade = "vwbt".equals(menu2.name);
                    if(!isTrade)
                    {
                        menu2 = (Menu2)MainMIDlet.openFrame("vwbt", Player.localPlayer);
                    }
                    ((EditBox)menu2.findByName("name2")).setLabel(packet.readString());
                    ((EditBox)menu2.findByName("ptpric")).setLabel("");
                    TextReflow textReflow = (TextReflow)menu2.findByName("desc");
                    if(textReflow != null)
                    {
                        textReflow.setText("");
                    }
                    LayoutPanel layoutPanel = (LayoutPanel)menu2.findByName("imlist");
                    layoutPanel.invalidateAncestors();
                    MainMIDlet.getInstance();
                    // On small screens items are listed in arrival order with the label name x
                    // count, e.g. "Sword" with num 3 gives "Swordx3", and "sepr" copying the
                    // price.
                    if(MainMIDlet.isSmallScreen())
                    {
                        for(int counter = (short)packet.readShort(); counter > 0; counter--)
                        {
                            ItemSlot itemSlot = new ItemSlot();
                            itemSlot.load(packet.body.input, "itmz");
                            itemSlot.setInt2("price", packet.readInt());
                            itemSlot.setString("name", new StringBuffer().append(itemSlot.getName2()).append("x").append(itemSlot.getShort("num")).toString());
                            itemSlot.setInt2("sepr", itemSlot.getInt2("price"));
                            layoutPanel.addItem(itemSlot);
                        }

                    }
                    else
                    {
                        // Other screens use a fixed grid: 25 empty slots first, then each item is
                        // copied into the visible slot at its own "index" via getPanelAt; an index
                        // past the grid leaves that item undisplayed.
                        for(int j = 0; j < 25; j++)
                        {
                            layoutPanel.addItem(new ItemSlot());
                        }

                        for(int counter = (short)packet.readShort(); counter > 0; counter--)
                        {
                            ItemSlot itemSlot = new ItemSlot();
                            itemSlot.load(packet.body.input, "itmz");
                            itemSlot.setInt2("price", packet.readInt());
                            Widget widget = getPanelAt(layoutPanel, itemSlot.getShort("index"));
                            if(widget != null)
                            {
                                ItemSlot itemSlot1 = (ItemSlot)widget.getOwner();
                                // The record is copied into the slot's owner and notifyChange lets
                                // the slot show it.
                                itemSlot.copyTo(itemSlot1);
                                itemSlot1.notifyChange();
                            }
                        }

                    }
                    // Pet records arrive as item records with a trailing price; only those whose
                    // "cate" is "pet" become rows, rebuilt as a GhostCharacter named in "left"
                    // with the price set on it.
                    LayoutPanel layoutPanel_1 = (LayoutPanel)menu2.findByName("ptlist");
                    layoutPanel_1.invalidateAncestors();
                    for(int counter = (short)packet.readShort(); counter > 0; counter--)
                    {
                        ItemSlot itemSlot = new ItemSlot();
                        itemSlot.load(packet.body.input, "itmz");
                        int price = packet.readInt();
                        if("pet".equals(itemSlot.getString("cate")))
                        {
                            GhostCharacter ghostCharacter = new GhostCharacter();
                            ghostCharacter.setEmpty(false);
                            itemSlot.getItem().copyTo(ghostCharacter.getSelf());
                            ghostCharacter.initCharacter();
                            ghostCharacter.setString("left", ghostCharacter.getName());
                            ghostCharacter.setInt2("price", price);
                            layoutPanel_1.addItem(ghostCharacter);
                        }
                    }

                }
                else
                {

                    // Own stall: "stal" is opened or reused, "twna" is made inactive, "ipitm",
                    // "ippet" and "ctan" are hidden and "stan" is shown.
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

                    TextFieldWidget textFieldWidget = (TextFieldWidget)menu3.findByName("twna");
                    textFieldWidget.setLabel(packet.readString());

                    LayoutPanel layoutPanel = (LayoutPanel)menu3.findByName("wplist");
                    layoutPanel.invalidateAncestors();
                    // Same 25-slot grid as the other view; slots are filled by their "index".
                    for(int j = 0; j < 25; j++)
                    {
                        layoutPanel.addItem(new ItemSlot());
                    }

                    for(int counter = (short)packet.readShort(); counter > 0; counter--)
                    {
                        ItemSlot itemSlot = new ItemSlot();
                        itemSlot.load(packet.body.input, "itmz");
                        itemSlot.setInt2("price", packet.readInt());
                        Widget widget = getPanelAt(layoutPanel, itemSlot.getShort("index"));
                        if(widget != null)
                        {
                            ItemSlot itemSlot1 = (ItemSlot)widget.getOwner();
                            itemSlot.copyTo(itemSlot1);
                            itemSlot1.notifyChange();
                        }
                    }

                    LayoutPanel layoutPanel_1 = (LayoutPanel)menu3.findByName("ptlist");
                    layoutPanel_1.invalidateAncestors();
                    for(int counter = (short)packet.readShort(); counter > 0; counter--)
                    {
                        ItemSlot itemSlot = new ItemSlot();
                        itemSlot.load(packet.body.input, "itmz");
                        int price = packet.readInt();
                        if("pet".equals(itemSlot.getString("cate")))
                        {
                            GhostCharacter ghostCharacter = new GhostCharacter();
                            ghostCharacter.setEmpty(false);
                            itemSlot.getItem().copyTo(ghostCharacter.getSelf());
                            ghostCharacter.initCharacter();
                            ghostCharacter.setString("left", ghostCharacter.getName());
                            ghostCharacter.setInt2("price", price);
                            layoutPanel_1.addItem(ghostCharacter);
                        }
                    }

                }
                // Read last, after both lists; handleTabAction sends it back in buy requests.
                this.lastTime = packet.readLong();
                break;
            case 4139:
                {
                    // 4139: a page of "tdjy" records. If that list is not open it is taken from
                    // the "stal" frame and shown (popup on large screens, screen otherwise), which
                    // needs the "stal" frame to be open.
                    Widget widget = MainMIDlet.getWidget("tdjy");
                    if(widget == null)
                    {
                        widget = (Menu2)MainMIDlet.getWidget("stal");
                        widget = ((Menu2)widget).getItem("tdjy");
                        if(MainMIDlet.isLargeScreen())
                        {
                            MainMIDlet.showPopup((PopupBox)widget);
                        }
                        else
                        {
                            MainMIDlet.showWidget((Menu2)widget);
                        }
                    }
                    LayoutPanel layoutPanel = (LayoutPanel)widget.findByName("tdrdlist");
                    short page = packet.readShort();
                    // Two page shorts are read here and handed to updatePageLabel along with the
                    // list and its "page" widget.
                    MainFrameController.instance.updatePageLabel(layoutPanel, page, packet.readShort(), widget.findByName("page"));
                    MainMIDlet.getInstance();
                    // Large and small screens clear the list here; mid-size screens instead show
                    // "lfmu" only when pageCount is above 1.
                    if(MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen())
                    {
                        layoutPanel.invalidateAncestors();
                    }
                    else
                    {
                        Widget pageIndicator = (Widget)widget.findByName("lfmu");
                        pageIndicator.setVisible(MainFrameController.instance.pageCount > 1);
                    }
                    // Each row is a string ("left"), a short ("mid") and an int ("right").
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
                // Unknown routes are left for the next handler in onOutgoing's chain.
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Starts the next route step and returns true when a move was requested or a map name was
     * skipped. A String head names a map: when it is the current map it is dropped and the next
     * entry tried, otherwise the floor grid is searched for an element whose data equals the name
     * and the character is sent to its tile. An int[] head is the final tile. Example: queue ["B",
     * {10,12}] on map "A" walks to the element marked "B"; after the map change, packet 762 calls
     * this again, "B" is dropped and the walk to (10,12) starts.
     */
    private static boolean processNextEntry()
    {
        boolean found = false;
        if(queue != null && queue.size() != 0)
        {
            Object entry = queue.elementAt(0);
            if(entry instanceof String)
            {
                String targetId = (String)entry;
                if(targetId.equals(RiskScene.instance.getMapName()))
                {
                    queue.removeElementAt(0);
                    // The recursive result is ignored; this call reports true even when the next
                    // entry fails.
                    processNextEntry();
                    return true;
                }
                String targetName = (String)entry;
                // The scan goes row by row and stops at the first element whose data matches.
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

                // No element carries the name: the route is abandoned with the "findw_mes0"
                // message, and the emptied queue lets the next processQueue call close the notice.
                if(target == null)
                {
                    clearQueue();
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("findw_mes0"));
                    return false;
                }
                RiskScene.instance.requestMove(target.tileX, target.tileY);
            }
            else
            {
                // Already standing on the final tile: the route ends at once through clearPending
                // and false is returned, so callers open no notice.
                int position[] = (int[])entry;
                if(Player.localPlayer.getCharacter().tileX == position[0] && Player.localPlayer.getCharacter().tileY == position[1])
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
        // Puts the mode back to its initial value "xx", its tab chosen, before the guild screen is shown; the
        // request then asks for page 0.
        mode = "xx";
        MainFrameController.instance.resetState();
        ((ActionWidget) MainMIDlet.openFrame("gang", null).findByName("bbxx")).setSelected(true);
        sender.newMessage((byte) 12, (byte) 13).writeInt(0).enqueue();
    }

    /**
     * Opens the personal ranking ("pslt") on the "grade" category. Large screens set the type
     * label and column titles and request the page; small screens set the label and request;
     * mid-size screens fire the "grade" widget and leave the request to its action.
     */
    private void openRanking()
    {
        action = "grade";
        currentItem = null;
        Widget screen = MainMIDlet.openFrame("pslt", null);
        MainFrameController.instance.finishPaging((LayoutPanel)screen.findByName("list"));
        if(MainMIDlet.isLargeScreen())
        {
            ActionWidget widget = (ActionWidget)screen.findByName("phbty");
            widget.setLabel("Cấp độ cá nhân");
            fillColumnHeaders(screen, action);
            sendNameAndValue(action, MainFrameController.instance.pageOffset());
        }
        else
        {
            MainMIDlet.getInstance();
            if(MainMIDlet.isSmallScreen())
            {
                ActionWidget widget = (ActionWidget)screen.findByName("phbty");
                widget.setLabel("Cấp độ cá nhân");
                sendNameAndValue(action, MainFrameController.instance.pageOffset());
            }
            else
            {
                FocusableItem focusableItem = (FocusableItem)screen.findByName(action);
                focusableItem.fireAction();
            }
        }
    }

    /**
     * Opens the activity schedule ("acti") and asks for its rows with route (16,20); reply 4116
     * fills the list. The detail cache is created here the first time, before any "show" can use
     * it.
     */
    private void openSchedule()
    {
        if(this.cacheTable == null)
        {
            this.cacheTable = new Hashtable();
        }
        Widget screen = MainMIDlet.openFrame("acti", null);
        // Screens other than large ones reset the day label to "Thứ 2", which "setc" maps to
        // category "0", the group that 4116 lists first.
        if(MainMIDlet.isLargeScreen() == false)
        {
            ActionWidget action = (ActionWidget)screen.findByName("cyclb");
            action.setLabel("Thứ 2");
        }
        sender.newMessage((byte)16, (byte)20).enqueue();
    }






    /**
     * Builds the countdown notice over the bounds of buttonOk; its number is
     * RiskScene.cursorFrame, which process() lowers by one on each 4368 tick. buttonOk must have
     * been found by loadRiskScreen before this runs.
     */
    private static void showAnnouncement()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Tái thiết ")
              .append(StringUtil.wrapTag(new StringBuffer().append(RiskScene.cursorFrame).toString(), "sp", new String[] {"ct", "red"}))
              .append("phút, có một đợt lớn ")
              .append(StringUtil.wrapTag("Thưởng phẩm ", "sp", new String[] {"ct", "red"}))
              .append("tặng cho ngươi! ");

        // Created on first use with outline effect 3, white text and outline colour 0; later calls
        // only change its anchor, text and bounds.
        if(announcement == null)
        {
            announcement = new TextReflow();
            announcement.setOutlineEffect((byte) 3);
            announcement.resetColor(0xFFFFFF);
            announcement.clearOutlineColor(0);
        }
        if(MainMIDlet.isLargeScreen())
        {
            announcement.anchor = Anchor.fromFlags(0);
        }
        else
        {
            announcement.anchor = Anchor.fromFlags(8);
        }
        announcement.setText(buffer.toString());
        // Bounds are copied from buttonOk on every call, so the notice follows that widget's
        // current position and size.
        announcement.setBounds(instance.buttonOk.x, instance.buttonOk.y, instance.buttonOk.width, instance.buttonOk.height);
        announcement.setMaxWidth(Integer.MAX_VALUE);
    }



    /**
     * Countdown notice built by showAnnouncement; null until the first 4095 packet with a positive
     * count.
     */
    public static TextReflow announcement;

    /**
     * Daily login rows, one String[] per day: [0] and [1] fill the "dljl" list columns and [2] is
     * the text shown when that row is picked.
     */
    public static String[][] entries;
    /**
     * Zero-based index of today's row in entries; the heading shows it plus one and "showsme"
     * selects that row.
     */
    public static int currentDay;
    /**
     * Guild screen mode: "xx" info, "cy" members, "sq" applications. Paging and "onac" on the gang
     * screen use route (12,3) in "cy" mode and (12,15) otherwise, and packet 3075 fills the gang
     * screen only while the mode is "cy".
     */
    protected static String mode = "xx";
    /**
     * "ps" or "hs", the delegated-task kind picked with "paos" or "hus"; "cxwptk" sends it with
     * the task id.
     */
    protected static String menuKind = "ps";
    /**
     * Shared instance made by getInstance; static helpers reach instance methods and fields
     * through this reference.
     */
    public static ActivityScreen instance;
    public static Entity chatPanel;
    /**
     * Route steps from packet 772: zero or more map-name Strings followed by one int[2] target
     * tile. Null until the first route arrives; clearQueue empties it without replacing it.
     */
    public static Vector queue;
    /**
     * The "fnwy" notice shown while a route is followed; processQueue swaps it for activeMenu when
     * a walk ends.
     */
    public static Widget current;

    /**
     * The "fnwy1" item shown after a walk segment ends; "cfind" detaches it before the next step.
     */
    public static Widget activeMenu;
    /**
     * Channel every request is built on: newMessage with two byte codes, then typed writes in the
     * order the server reads them, then enqueue(). Initialised from MainMIDlet.gameMenu when the
     * class loads.
     */
    public static MessageChannel sender = MainMIDlet.gameMenu;
    /**
     * Default tag of the "frdy" screen, used by switchPanel; openTab compares the tag with chatTab
     * and fmailTag to choose its widget sets.
     */
    public static String commPanelKey = "comm";
    public static String chatTab = "chat";
    public static String fmailTag = "fmail";



    /**
     * Players around the local one, rebuilt by packet 771 from scene units and list-only entries
     * and emptied by 767 on map change; "inac" lists them.
     */
    protected Vector entries2;

    /**
     * Handles "go" commands, whose args[0] names the screen to open; returns false for other
     * commands and unknown targets, so accepts can try its next handler. Most targets open a frame
     * and send the request whose reply fills it.
     */
    private boolean handleGoCommand(Object command, Object[] args) {
        if (!"go".equals(command)) {
            return false;
        }
        String target = (String) args[0];
        if ("team".equals(target)) {
            // Team screen: only request (16,14) is sent; route 0x100E opens and fills the "team"
            // frame.
            sender.newMessage((byte) 16, (byte) 14).enqueue();
        } else if ("rewa".equals(target)) {
            pageIndex = 0;
            sender.newMessage((byte) 16, (byte) 46).enqueue();
        } else if ("acti".equals(target)) {
            // On large screens the schedule, guild and ranking panels go through switchPanel,
            // which also closes the other panels of that group; other screens open them directly.
            if (MainMIDlet.isLargeScreen()) {
                switchPanel("acti");
            } else {
                openSchedule();
            }
        } else if ("frdy".equals(target)) {
            switchPanel("frdy");
        } else if ("gang".equals(target)) {
            if (MainMIDlet.isLargeScreen()) {
                switchPanel("gang");
            } else {
                resetGang();
            }
        } else if ("pslt".equals(target)) {
            if (MainMIDlet.isLargeScreen()) {
                switchPanel("pslt");
            } else {
                openRanking();
            }
        } else if ("gglt".equals(target)) {
            // Guild ranking starts on "fgrade": the category is stored, paging reset, the frame
            // opened and the widget of that name fired.
            action = "fgrade";
            MainFrameController.instance.resetState();
            ((FocusableItem) ((Menu2) MainMIDlet.openFrame("gglt", (ValueNode) null)).findByName(action)).fireAction();
        } else if ("petlt".equals(target)) {
            // Pet ranking opens its frame and requests the first page of category "pet" directly.
            action = "pet";
            MainMIDlet.openFrame("petlt", (ValueNode) null);
            sendNameAndValue(action, MainFrameController.instance.pageOffset());
        } else if ("payrd".equals(target)) {
            ((TextFieldWidget) ((Menu2) MainMIDlet.openFrame("payrd", (ValueNode) null)).findByName("title")).setLabel((String) args[1]);
            // Payment record screen: args[1] becomes the title and route (20,4) asks for the rows.
            sender.newMessage((byte) 20, (byte) 4).enqueue();
        } else if ("wmap".equals(target)) {
            // The world map work runs in ScreenRefreshTask on a new Thread, not on the caller's
            // thread.
            new Thread(new ScreenRefreshTask(this)).start();
        } else if ("stal".equals(target)) {
            // Stalls are allowed only where hasFlagEight() holds; elsewhere a message is shown.
            if (RiskScene.instance.hasFlagEight()) {
                Widget stallPanel = MainMIDlet.getWidget("stal");
                // On large screens an open stall editor works as a toggle: closing it drops cached
                // packs, pet snapshot, selection and sale mode.
                if (MainMIDlet.isLargeScreen() && stallPanel != null) {
                    stallPanel.detach();
                    Player.localPlayer.clearEquipCache();
                    Player.localPlayer.clearPetSnapshot();
                    selectedItem = null;
                    saleMode = 0;
                    return true;
                }

                // When isInCombat() is false the editor is built locally: titled with the player's
                // name, 25 empty slots, and on large screens the player's pets listed for pricing.
                // Otherwise the own id goes into "lookid" and the stall is requested, so reply
                // 4135 takes its own-stall branch.
                if (!Player.localPlayer.isInCombat()) {
                    Widget stallFrame = MainMIDlet.openFrame("stal", Player.localPlayer);
                    ((ActionWidget) stallFrame.findByName("twna")).setLabel(new StringBuffer().append(Player.localPlayer.getName()).append(" sạp hàng").toString());
                    LayoutPanel goodsList = (LayoutPanel) stallFrame.findByName("wplist");
                    goodsList.invalidateAncestors();

                    for (int slot = 0; slot < 25; ++slot) {
                        goodsList.addItem(new ItemSlot());
                    }

                    if (MainMIDlet.isLargeScreen()) {
                        PetController.instance.showPage(stallFrame, 1);
                        LayoutPanel petList = (LayoutPanel) stallFrame.findByName("myptst");
                        petList.invalidateAncestors();
                        int petCount = Player.localPlayer.getPetSnapshot().size();

                        for (int index = 0; index < petCount; ++index) {
                            GhostCharacter pet = (GhostCharacter) Player.localPlayer.getPetSnapshot().getAt(index);
                            pet.setString("left", pet.getName());
                            petList.addItem(pet);
                        }
                    }
                } else {
                    Player.localPlayer.setInt2("lookid", Player.localPlayer.getId());
                    sender.newMessage((byte) 16, (byte) 39).writeInt(Player.localPlayer.getInt2("lookid")).enqueue();
                }
            } else {
                MainMIDlet.showInfoNoIcon("Bản đồ này không cho phép bày bán");
            }
        } else if ("npcl".equals(target)) {
            // NPC list of the current map: each entity whose script is neither a Player nor a
            // GhostCharacter and allows idle gets a row with its name, its tile as "x,y", and x, y
            // and map id kept for "findnpc".
            PopupBox popup = MainMIDlet.setWidgetText("risk", "npcl");
            Vector entities = RiskScene.instance.getBoard().getEntities();
            LayoutPanel npcList = (LayoutPanel) popup.findByName("rllt");
            npcList.invalidateAncestors();
            int entityCount = entities.size();

            for (int index = 0; index < entityCount; ++index) {
                Renderable script = ((Piece) entities.elementAt(index)).getScript();
                if (script != null && !(script instanceof Player) && !(script instanceof GhostCharacter)) {
                    Entity npc = (Entity) script;
                    if (npc.isIdleAllowed()) {
                        String name = npc.getName();
                        // E.g. an NPC on tile (12, 7) shows "12,7".
                        String position = new StringBuffer().append(npc.getCharacter().tileX).append(",").append(npc.getCharacter().tileY).toString();
                        ValueNode row = new ValueNode();
                        row.setValue("left", name);
                        row.setValue("right", position);
                        row.setInt("x", npc.getCharacter().tileX);
                        row.setInt("y", npc.getCharacter().tileY);
                        row.setInt("mapid", RiskScene.instance.getMapId());
                        npcList.addItem(row);
                    }
                }
            }

            MainMIDlet.showPopup(popup);
        } else if ("uspop".equals(target)) {
            // Usable-items popup: items of packs 0, 1 and 3 (pack 3 only while isSitting() holds)
            // are grouped by item id with their counts summed; pack 2 is skipped.
            PopupBox popup = MainMIDlet.setWidgetText("risk", "uspop");
            // item id -> {item, name, summed count as text}
            Cache totals = new Cache();

            for (int packIndex = 0; packIndex < 4; ++packIndex) {
                if (packIndex != 2 && (packIndex != 3 || Player.localPlayer.isSitting())) {
                    // Each pack is walked through the list that arrangeSlots(11) returns for its
                    // copyTo(null) result; empty slots are skipped.
                    for (ListNode node = ((ItemPack) Player.localPlayer.getEquip(packIndex).copyTo((DataRecord) null)).arrangeSlots(11).getFirst(); node != null; node = node.getNext()) {
                        ItemSlot slot = (ItemSlot) node;
                        if (!slot.isEmpty()) {
                            int itemId = slot.getItemId();
                            String itemName = slot.getName2();
                            short count = slot.getShort("num");
                            Integer key = new Integer(itemId);
                            // Counts are kept as text in entry[2] and re-parsed to add, e.g. two
                            // stacks of the same item holding 5 and 3 give "8".
                            if (totals.containsKey(key)) {
                                Object[] entry = (Object[]) totals.get(key);
                                entry[2] = new StringBuffer().append(Integer.parseInt((String) entry[2]) + count).toString();
                                totals.put(key, entry);
                            } else {
                                totals.put(key, new Object[]{slot.getItem(), itemName, new StringBuffer().append(count).toString()});
                            }
                        }
                    }
                }
            }

            LayoutPanel itemList = (LayoutPanel) popup.findByName("ptlt");
            itemList.invalidateAncestors();
            // A hint row holding only "more" comes before the item rows.
            ValueNode hint = new ValueNode();
            hint.setValue("more", "1 phím khôi phục");
            itemList.addItem(hint);

            for (int index = 0; index < totals.size(); ++index) {
                Object[] entry = (Object[]) totals.getAt(index);
                DataRecord record = new DataRecord();
                record.setChild("item", (GameItem) entry[0]);
                record.setValue("left", entry[1]);
                record.setValue("right", entry[2]);
                itemList.addItem(record);
            }

            MainMIDlet.showPopup(popup);
        } else if ("gam".equals(target)) {
            // Game hub: each of the six tabs, named "l" + panel, is disabled and given its icon,
            // and the hub then opens on the friend panel through switchPanel.
            String[] panelNames = new String[]{"acti", "magm", "frdy", "gang", "tdlb", "pslt"};
            String[] iconNames = new String[]{"ui_ri_hd", "ui_ri_lx", "ui_ri_jy", "ui_ri_bp", "ui_ri_st", "ui_ri_ph"};
            GameScreen screen = MainMIDlet.openScreenAndShow("gam", new ValueNode());
            int count = panelNames.length;

            for (int index = 0; index < count; ++index) {
                FocusableItem tab = (FocusableItem) screen.findByName(new StringBuffer("l").append(panelNames[index]).toString());
                tab.setEnabled(false);
                ((SpriteBox) tab.findByName("icon")).setImageName(new StringBuffer().append(iconNames[index]).append(".cpng").toString());
            }

            switchPanel("frdy");
        } else if ("bgxl".equals(target)) {
            Widget settings;
            // The settings screen opens with all seven checkboxes selected each time.
            if (MainMIDlet.isLargeScreen()) {
                settings = MainMIDlet.openScreenAndShow("bgxl", (ValueNode) null);
            } else {
                settings = MainMIDlet.createPopupShown("bgxl", (ValueNode) null);
            }

            ((ActionWidget) settings.findByName("rolehp")).setSelected(true);
            ((ActionWidget) settings.findByName("rolemp")).setSelected(true);
            ((ActionWidget) settings.findByName("pethp")).setSelected(true);
            ((ActionWidget) settings.findByName("petmp")).setSelected(true);
            ((ActionWidget) settings.findByName("petzc")).setSelected(true);
            ((ActionWidget) settings.findByName("zdxg")).setSelected(true);
            ((ActionWidget) settings.findByName("zdbz")).setSelected(true);
        } else if ("hydf".equals(target)) {
            // Friendliness screen: the gift selection is cleared, the frame opened with an empty
            // owner and route (16,48) sent; reply 4144 fills both lists.
            headerPanel = null;
            MainMIDlet.openFrame("hydf", new ValueNode());
            sender.newMessage((byte) 16, (byte) 48).enqueue();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Handles the building commands of the "bpjs" screen, whose owner ValueNode, built by packet
     * 3102, holds the building list ("list_buf"), the chosen tag ("curTag") and "updateflag".
     * Returns false while that screen is closed.
     */
    private static boolean handleBuildCommand(Object command, Object[] args) {
        Widget buildPanel = MainMIDlet.getWidget("bpjs");
        if (buildPanel == null) {
            return false;
        } else {
            ValueNode data = buildPanel.getOwner();
            if ("chagbuild".equals(command)) {
                // No choice is offered while "updateflag" holds a tag; a message is shown instead.
                if (!"".equals(data.getString("updateflag"))) {
                    MainMIDlet.showInfoNoIcon("Công trình đang xây dựng, không thể đổi");
                } else {
                    PopupBox popup = MainMIDlet.createPopup("ptst", data);
                    ((TextFieldWidget) popup.findByName("title")).setLabel("Chọn công trình");
                    ((TextWidget) popup.findByName("ltme")).setText("Tên công trình");
                    ((TextWidget) popup.findByName("rtme")).setText("Cấp độ công trình");
                    LayoutPanel buildList = (LayoutPanel) popup.findByName("ptlt");

                    // Each building row shows the text for its tag and its grade; the rows are the
                    // DataRecords held in list_buf.
                    for (ListNode node = ((ChainHead) data.getValue("list_buf")).getFirst(); node != null; node = node.getNext()) {
                        DataRecord building = (DataRecord) node;
                        building.setString("left", TextConfig.getGlobalTextOrNone(building.getString2("tag")));
                        building.setInt2("right", building.getShort("grade"));
                        buildList.addItem(building);
                    }

                    MainMIDlet.showPopup(popup);
                }

                return true;
            } else if ("upgrade".equals(command)) {
                // Upgrade request (12,29): the chosen tag and a byte that is 1 while "updateflag"
                // is set and 0 otherwise.
                sender.newMessage((byte) 12, (byte) 29).writeString(data.getString("curTag")).writeByte(!"".equals(data.getString("updateflag")) ? 1 : 0).enqueue();
                return true;
            } else if ("stobj".equals(command)) {
                // Building picked in the popup: its tag, text name, "xhzj" and "xhwz" are copied
                // onto the owner and the popup closed; large screens also show the name.
                DataRecord building = (DataRecord) args[0];
                data.setValue("curTag", building.getString2("tag"));
                data.setValue("name", TextConfig.getGlobalTextOrNone(building.getString2("tag")));
                data.setInt("xhzj", building.getInt2("xhzj"));
                data.setInt("xhwz", building.getInt2("xhwz"));
                MainMIDlet.closePopup();
                if (MainMIDlet.isLargeScreen()) {
                    ((TextFieldWidget) buildPanel.findByName("name").findByName("text")).setLabel(data.getString("name"));
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the child of list at a zero-based index counting only visible children, or null when
     * there are fewer. Trace for index 2 with visible children A, B, C: A with index 1 → B with
     * index 0 → C with index −1 → C is returned. A negative index returns the first visible child.
     */
    public final Widget getPanelAt(LayoutPanel list, int index) {
        Widget panel = findVisibleWidget(list, (Widget) null);
        Widget next = panel;

        do {
            panel = next;
            if (next == null) {
                break;
            }

            // The index drops once per step; the loop stops on the child where it goes below zero.
            if (--index < 0) {
                break;
            }

            panel = findVisibleWidget(list, next);
            next = panel;
        } while (panel != null);

        return panel;
    }

    /**
     * Sends route (16,50) with a ranking row id, a tag and a number ("zs"), then forgets the
     * picked ranking row.
     */
    public final void sendRequest(int first, String text, int second) {
        sender.newMessage((byte) 16, (byte) 50).writeInt(first).writeString(text).writeInt(second).enqueue();
        currentItem = null;
    }

    /**
     * Shows one panel of the six-panel group: other open panels of the group are detached, an
     * already open target is left as it is, and a closed target is opened by its own routine,
     * which also sends its first request. Names are walked from last to first.
     */
    public final void switchPanel(String name) {
        String[] panelNames = new String[]{"acti", "magm", "frdy", "gang", "tdlb", "pslt"};
        int index = panelNames.length;

        while (--index >= 0) {
            Widget panel = MainMIDlet.getWidget(panelNames[index]);
            if (panel != null) {
                // close every open panel except the requested one
                if (!panelNames[index].equals(name)) {
                    panel.detach();
                }
                continue;
            }

            if (panelNames[index].equals(name)) {
                if ("acti".equals(name)) {
                    openSchedule();
                } else if ("magm".equals(name)) {
                    GameController.openMagicMenu();
                } else if ("frdy".equals(name)) {
                    openTab(commPanelKey);
                } else if ("gang".equals(name)) {
                    resetGang();
                } else if ("tdlb".equals(name)) {
                    ActionHandler.showTaskList();
                } else if ("pslt".equals(name)) {
                    openRanking();
                }
            }
        }
    }

    /**
     * Timer callback. 4369, scheduled once by packet 761, refreshes the board scroll and is the
     * only id that returns true. 4368, the repeating task scheduled by packet 4095, lowers
     * cursorFrame while it is at least 0 and redraws the notice.
     */
    @Override
    public final boolean process(int event) {
        if (event == 4369) {
            RiskScene.instance.getBoard().refreshScroll();
            return true;
        } else {
            if (event == 4368) {
                if (RiskScene.cursorFrame >= 0) {
                    --RiskScene.cursorFrame;
                }

                showAnnouncement();
            }

            return false;
        }
    }

    /**
     * Receives a packet and offers it to handlePacket, handlePacket3, its own routes (4116, 4117,
     * 4142, 4143), then handleFriendPacket, handlePacket2, handlePacket5, handlePacket4 and
     * handleEventPacketTrade, stopping at the first that returns true. handlePacket claims every
     * group-3 packet, so later handlers never see one.
     */
    @Override
    public final boolean onOutgoing(Packet packet) {
        if (handlePacket(packet)) {
            return true;
        } else if (handlePacket3(packet)) {
            return true;
        }

        boolean handled = true;
        switch (packet.getRoute()) {
            // 4116: activity rows for the "acti" list in seven count-prefixed groups, each record
            // an int id and four strings. While the panel is closed nothing is read.
            case 4116: {
                Widget panel = MainMIDlet.getWidget("acti");
                if (panel == null) {
                    break;
                }

                LayoutPanel list = (LayoutPanel) panel.findByName("list");
                list.invalidateAncestors();
                classItems = new ValueNode[7][];

                // seven groups; only the first one is shown right away
                for (int group = 0; group < 7; ++group) {
                    short count = packet.readShort();
                    classItems[group] = new ValueNode[count];

                    for (int index = 0; index < count; ++index) {
                        int cid = packet.readInt();
                        String left = packet.readString();
                        String left1 = packet.readString();
                        String right = packet.readString();
                        String right1 = packet.readString();
                        ValueNode entry = new ValueNode();
                        entry.setInt("cid", cid);
                        entry.setValue("left", left);
                        entry.setValue("left1", left1);
                        entry.setValue("right", right);
                        entry.setValue("right1", right1);
                        // Only group 0 is listed now; the others wait in classItems until "set"
                        // picks them.
                        if (group == 0) {
                            list.addItem(entry);
                        }

                        classItems[group][index] = entry;
                    }
                }

                // Large screens then fire the action of the "z1" widget.
                if (MainMIDlet.isLargeScreen()) {
                    ((ActionWidget) panel.findByName("z1")).fireAction();
                }
                break;
            }
            // 4117: details of one activity, cached by id for "show" and displayed at once;
            // cacheTable exists only after openSchedule has run.
            case 4117: {
                DataRecord record = new DataRecord();
                record.load(packet.body.input, "acti");
                cacheTable.put(new Integer(record.getId()), record);
                showInfoDialog(describeActivity(record));
                break;
            }
            // 4142: reward rows, each an int id and three strings stored as {id, tag, left,
            // right}. The array is made by reflection with dimensions {count, 4}, e.g. count 3
            // gives a 3×4 String array.
            case 4142: {
                int[] dimensions = new int[2];
                short count = (short) (dimensions[0] = packet.readShort());
                dimensions[1] = 4;
                String[][] rewards = (String[][]) Array.newInstance(String.class, dimensions);

                for (int index = 0; index < count; ++index) {
                    rewards[index][0] = new StringBuffer().append(packet.readInt()).toString();
                    rewards[index][1] = packet.readString();
                    rewards[index][2] = packet.readString();
                    rewards[index][3] = packet.readString();
                }

                // The "rewa" panel is reused when open, else created with an empty owner, as a
                // popup on large screens and a frame elsewhere.
                Widget panel = MainMIDlet.getWidget("rewa");
                if (panel == null) {
                    if (MainMIDlet.isLargeScreen()) {
                        panel = MainMIDlet.createPopupShown("rewa", new ValueNode());
                    } else {
                        panel = MainMIDlet.openFrame("rewa", new ValueNode());
                    }
                }

                LayoutPanel rewardList = (LayoutPanel) panel.findByName("rewali");
                rewardList.invalidateAncestors();

                // Rows keep "id" and "tag" for the "menu" command, where tag "code" asks for a
                // code before claiming.
                for (int index = 0; index < rewards.length; ++index) {
                    ValueNode row = new ValueNode();
                    row.setValue("left", rewards[index][2]);
                    row.setValue("right", rewards[index][3]);
                    row.setValue("id", rewards[index][0]);
                    row.setValue("tag", rewards[index][1]);
                    rewardList.addItem(row);
                }
                break;
            }
            // 4143: asks for the reward list again with pageIndex back at 0.
            case 4143:
                pageIndex = 0;
                sender.newMessage((byte) 16, (byte) 46).enqueue();
                break;
            default:
                handled = false;
                break;
        }

        // Routes not handled above go down the rest of the chain; the first handler returning true
        // ends it.
        return handled || handleFriendPacket(packet) || handlePacket2(packet) || handlePacket5(packet)
                || handlePacket4(packet) || handleEventPacketTrade(packet);
    }
    private static Menu2 mainMenu;
    public Widget bankPanel;
    public Widget buttonW;
    public Widget buttonV;
    public Widget buttonU;
    public Widget buttonF;
    public Widget buttonPrice;
    public Widget buttonE;
    public Widget buttonB;

    /**
     * Called when a task with this id ends; for 4368 the countdown value becomes −1, which stops
     * process() from lowering it.
     */
    @Override
    public final void finish(int i) {
        if (i == 4368) {
            RiskScene.cursorFrame = -1;
        }
    }

    // Routes a UI command to the handler that owns it; returns false when none took it.
    @Override
    public final boolean accepts(Object command, Object[] args) {
        // Handlers are asked in this fixed order. Names such as "menu", "chag", "pgup", "pgdw",
        // "jump" and "onac" are shared by several screens and each handler checks for its own
        // screen first, so when two such screens are open the one asked earlier gets the command.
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
        // Leaving the role: when onAction(6) returns true a message is shown and nothing is sent;
        // otherwise route (2,14) is sent.
        if ("exrlok".equals(command)) {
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
        // Cancels the route: notice and menu closed, queue emptied, and the scene's selection
        // cancelled.
        if ("efind".equals(command)) {
            clearPending();
            if (RiskScene.instance != null) {
                RiskScene.instance.cancelSelection();
            }
            return true;
        }
        // Continue after a walk segment: when isInTown() is false the route is cancelled as with
        // "efind"; otherwise the "fnwy1" menu is closed and the next entry started, reopening the
        // "fnwy" notice when a move was requested.
        if ("cfind".equals(command)) {
            if (!Player.localPlayer.isInTown()) {
                clearPending();
                if (RiskScene.instance != null) {
                    RiskScene.instance.cancelSelection();
                }
            } else {
                activeMenu.detach();
                activeMenu = null;

                if (processNextEntry()) {
                    if (MainMIDlet.isLargeScreen()) {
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

        // Delegated tasks screen ("wptk"); these commands apply only while it is open.
        Widget wptkWidget = MainMIDlet.getWidget("wptk");
        if (wptkWidget != null) {
            if ("menu".equals(command)) {
                // A row accepted by isCurrentScreen turns to the next page with route (12,3)
                // instead of being selected.
                if (MainFrameController.instance.isCurrentScreen((DataRecord) args[0])) {
                    sender.newMessage((byte) 12, (byte) 3).writeShort(MainFrameController.instance.nextPage()).enqueue();
                    selectedItem = null;
                    return true;
                }

                selectedItem = (DataRecord) args[0];
                Widget popup;
                MainMIDlet.getInstance();
                // Mid-size screens open the "wpmn" popup with paging items shown per the paging
                // state; large and small screens use the screen itself for the buttons.
                if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                    popup = ((Menu2) wptkWidget).getPopupByName("wpmn");
                    popup.findByName("pgup").setVisible(MainFrameController.instance.hasPreviousPage());
                    popup.findByName("pgdw").setVisible(MainFrameController.instance.hasNextPage());
                    popup.findByName("jump").setVisible(MainFrameController.instance.isMultiPage());
                    MainMIDlet.showPopup((PopupBox) popup);
                } else {
                    popup = wptkWidget;
                }

                // Both buttons show the count out of 6, with "、 " on large screens and "/"
                // elsewhere, e.g. a count of 2 ends in "2/6 " on small screens.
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

                // Opening the menu clears both pending marks; a later "wppstk" or "wphstk" sets
                // the matching one.
                businessPending = false;
                escortPending = false;
                return true;
            }

            // Page buttons request the previous or next page of the list with route (12,3).
            if ("pgup".equals(command)) {
                sender.newMessage((byte) 12, (byte) 3).writeShort(MainFrameController.instance.previousPage()).enqueue();
                return true;
            }

            if ("pgdw".equals(command)) {
                sender.newMessage((byte) 12, (byte) 3).writeShort(MainFrameController.instance.nextPage()).enqueue();
                return true;
            }

            // Page input bounded by getPageCount(); its answer arrives as "onac".
            if ("jump".equals(command)) {
                MainMIDlet.showInput("", 1, MainFrameController.instance.getPageCount(), null, "Nhập số trang");
                return true;
            }

            if (MainMIDlet.handleInputKey(command, args)) {
                return true;
            }

            // The typed page is stored as currentPage and requested through pageOffset().
            if ("onac".equals(command)) {
                int targetPage = MainMIDlet.getInputValue();
                MainFrameController.instance.currentPage = targetPage;
                sender.newMessage((byte) 12, (byte) 3).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                return true;
            }

            // Sends route (12,19) with the selected row's id and "ps" and marks businessPending,
            // so reply 3091 raises businessTaskCount.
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

            // Same request with "hs", marking escortPending for reply 3091.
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

        // Own delegated tasks screen ("wpfn"), whose "pslt" and "hslt" lists are filled by packet
        // 3090.
        Widget wpfnWidget = MainMIDlet.getWidget("wpfn");
        if (wpfnWidget != null) {
            if ("chag".equals(command)) {
                ScrollPane wpfnScroll = (ScrollPane) wpfnWidget.findByName("iner");
                Widget wpfnContent = wpfnScroll.getContent();
                ((ChainEffect) wpfnContent.getFirstChild()).focusNext();
                return true;
            }

            // Switching to the "ps" list: mid-size screens drop the selection, others take the
            // selected row of "pslt"; businessPending follows whether a row is selected and
            // escortPending is cleared.
            if ("paos".equals(command)) {
                menuKind = "ps";
                MainMIDlet.getInstance();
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

                businessPending = selectedItem != null;
                escortPending = false;
                return true;
            }

            if ("hus".equals(command)) {
                menuKind = "hs";
                MainMIDlet.getInstance();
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

            // A row opened from either list becomes the selection, and mid-size screens show the
            // "wpmu" popup; the pending mark follows the list the row came from.
            if ("menups".equals(command) || "menuhs".equals(command)) {
                selectedItem = (DataRecord) args[0];
                MainMIDlet.getInstance();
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

            // Cancel request (12,20) with the selection's id and menuKind; reply 3092 uses the
            // pending mark to update the right count and list.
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

        // Build, rank and world-map handlers each check their own screen; their order matters only
        // for shared names such as "menu", "chag" and "senf".
        if (handleBuildCommand(command, args)) {
            return true;
        }
        if (handleRankCommand(command, args)) {
            return true;
        }
        if (handleWmapCommand(command, args)) {
            return true;
        }

        // Usable-items popup: "uspr" uses the picked item.
        Widget uspopPopup = UiLoader.getCurrentPopup();
        if (uspopPopup != null && "uspop".equals(uspopPopup.name)) {
            if ("uspr".equals(command)) {
                if (args[0] != null && args[0] instanceof DataRecord) {
                    // Route (5,3) with the item id; if the item has a "clesp" script it is also
                    // run locally with the local player as handler. Without a DataRecord argument
                    // route (5,6) is sent instead.
                    GameItem usedItem = (GameItem) ((DataRecord) args[0]).getValue("item");
                    int itemId = usedItem.getId();
                    sender.newMessage((byte) 5, (byte) 3).writeInt(itemId).enqueue();
                    String clisp = usedItem.getString2("clesp");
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
        // Toggles both map display flags between 0 and 1 and saves them as "uhmp" and "umap".
        if ("shrm".equals(command)) {
            RiskScene.blockedState = RiskScene.blockedState == 0 ? 1 : 0;
            RiskScene.hideDetails = RiskScene.hideDetails == 0 ? 1 : 0;
            MainMIDlet.userSettings.putInt("uhmp", RiskScene.blockedState);
            MainMIDlet.userSettings.putInt("umap", RiskScene.hideDetails);
            MainMIDlet.saveSettings();
            return true;
        }
        if ("snrn".equals(command)) {
            RiskScene.nextAnimFrameA();
            RiskScene.nextAnimFrameB();
            MainMIDlet.userSettings.putInt("oname", RiskScene.animFrameA);
            MainMIDlet.userSettings.putInt("oname", RiskScene.animFrameB);
            MainMIDlet.saveSettings();
            return true;
        }
        // Payment type picked on the map screen: kept in footerPanel and sent with route (20,1);
        // reply 5121 opens the "paylt" list owned by it. A null row only clears footerPanel.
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
        MainMIDlet.getInstance();
        // The recharge form is a screen on mid-size displays and a popup on large and small ones,
        // and a popup wherever it comes from the ways-to-pay popup ("payfs").
        final boolean formIsScreen = !MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen() && MainMIDlet.getWidget("payfs") == null;
        if (formIsScreen) {
            activeScreen = UiLoader.getCurrentScreen();
        } else {
            activeScreen = UiLoader.getCurrentPopup();
        }

        // Recharge form: both fields must be non-empty; the form is closed before route (20,2)
        // carries the product's type, id as short, money as int and the two field texts in that
        // order.
        if (activeScreen != null && "rech".equals(activeScreen.name)) {
            if ("recharge".equals(command)) {
                ValueNode product = activeScreen.getOwner();
                String account = ((TextFieldWidget) activeScreen.findByName("num")).getLabel();
                String cardNumber = ((TextFieldWidget) activeScreen.findByName("psd")).getLabel();

                if (account == null || "".equals(account)) {
                    MainMIDlet.showInfoNoIcon("Số thẻ nạp không thể để trống");
                    return true;
                }

                if (cardNumber == null || "".equals(cardNumber)) {
                    MainMIDlet.showInfoNoIcon("Mật khẩu thẻ nạp không thể để trống");
                    return true;
                }

                MainMIDlet.getInstance();
                // The form is closed before sending; a screen goes through a back action, a popup
                // is detached.
                if (formIsScreen) {
                    UiLoader.handleAction(new NamedArgs("!back"));
                } else {
                    activeScreen.detach();
                }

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

        // Auto-recovery settings ("bgxl"): each "set…" command opens a number input with the
        // bounds 1 and 99, bound to the matching value field.
        Widget bgxlWidget = MainMIDlet.getWidget("bgxl");
        if (bgxlWidget != null) {
            if ("setrhp".equals(command)) {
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
            // Sends route (2,23) with seven bytes in fixed order. Each of the first five is the
            // number typed in its field when its checkbox is selected and −1 when not, e.g.
            // "rolehp" checked with "50" writes 50; the last two are 1 when checked and −1
            // otherwise.
            if ("setbgxl".equals(command)) {
                Packet settingsPacket = sender.newMessage((byte) 2, (byte) 23);
                ActionWidget rolehpBtn = (ActionWidget) bgxlWidget.findByName("rolehp");
                ActionWidget rolehpVal = (TextFieldWidget) bgxlWidget.findByName("rolehpv");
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
                settingsPacket.writeByte(((ActionWidget) bgxlWidget.findByName("zdxg")).isSelected() ? 1 : -1);
                settingsPacket.writeByte(((ActionWidget) bgxlWidget.findByName("zdbz")).isSelected() ? 1 : -1);
                settingsPacket.enqueue();
                return true;
            }
        }

        // Reward popup commands; pageIndex carries the reward id from "menu" to "sendrewa".
        if (MainMIDlet.getWidget("rewa") != null) {
            if ("sendrewa".equals(command)) {
                TextFieldWidget input = (TextFieldWidget) args[0];
                String code = input.getLabel();
                sender.newMessage((byte) 16, (byte) 47).writeInt(pageIndex).writeString(code).enqueue();
                return true;
            }
            if ("menu".equals(command)) {
                ValueNode optionNode = (ValueNode) args[0];
                pageIndex = Integer.parseInt(optionNode.getString("id"));
                if ("code".equals(optionNode.getString("tag"))) {
                    // A reward with tag "code" first asks for a code of at most 30 characters in a
                    // text field whose commit runs "sendrewa(this)"; other rewards are claimed at
                    // once with an empty code.
                    TextFieldWidget sendBtn = new TextFieldWidget();
                    sendBtn.setMaxLength(30);
                    sendBtn.setOnCommit("sendrewa(this)");
                    sendBtn.setFieldLabel("Hãy nhập mã xác nhận nhận phần thưởng");
                    sendBtn.fireAction();
                } else {
                    sender.newMessage((byte) 16, (byte) 47).writeInt(pageIndex).writeString("").enqueue();
                }
                return true;
            }
        }

        // NPC list popup: "findnpc" walks to the row's map and tile.
        Widget npclPopup = UiLoader.getCurrentPopup();
        if (npclPopup != null && "npcl".equals(npclPopup.name)) {
            if ("findnpc".equals(command)) {
                ValueNode npclNode = (ValueNode) args[0];
                sendTradeOffer(npclNode.getInt("mapid"), new Integer(npclNode.getInt("x")), new Integer(npclNode.getInt("y")));
                return true;
            }
        }

        Widget hydfWidget = MainMIDlet.getWidget("hydf");
        if (hydfWidget != null) {
            if ("chag".equals(command)) {
                ScrollPane hydfScroll = (ScrollPane) hydfWidget.findByName("inar");
                Widget hydfContent = hydfScroll.getContent();
                ((ChainEffect) hydfContent.getFirstChild()).focusNext();
                return true;
            }
            // Friendliness row picked: its "mes" text shows in an alert on mid-size screens and in
            // "desc1" otherwise.
            if ("hydmenu".equals(command)) {
                ValueNode infoNode = (ValueNode) args[0];
                if (infoNode == null) {
                    return true;
                }
                MainMIDlet.getInstance();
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
            // Gift row picked: "state" 1 puts "lqitem" in the first list and other states in the
            // second. Mid-size screens show the "lqmenu" popup and wait for "cklb" or "lqlb";
            // other screens update the screen's items and call sendToggleItem with the gift id at
            // once.
            if ("jlmenu".equals(command)) {
                headerPanel = (ValueNode) args[0];
                if (headerPanel == null) {
                    return true;
                }
                int state = headerPanel.getInt("state");
                MainMIDlet.getInstance();
                if (!MainMIDlet.isSmallScreen() && !MainMIDlet.isLargeScreen()) {
                    Menu2 hydfMenu = (Menu2) hydfWidget;
                    PopupBox popup = hydfMenu.getPopupByName("lqmenu");
                    MainFrameController.instance.setComponentsVisible(popup, state == 1 ? new String[] { "lqitem" } : null, state == 1 ? null : new String[] { "lqitem" });
                    MainMIDlet.showPopup(popup);
                    return true;
                }

                MainFrameController.instance.applyToggleStates(hydfWidget, state == 1 ? new String[] { "lqitem" } : null, state == 1 ? null : new String[] { "lqitem" });
                EquipmentController.instance.sendToggleItem(headerPanel.getInt("id"));
                return true;
            }
            if ("cklb".equals(command)) {
                if (headerPanel == null) {
                    return true;
                }
                EquipmentController.instance.sendToggleItem(headerPanel.getInt("id"));
                return true;
            }
            // Claims the gift with route (16,49) and the gift's id.
            if ("lqlb".equals(command)) {
                if (headerPanel == null) {
                    return true;
                }
                sender.newMessage((byte) 16, (byte) 49).writeInt(headerPanel.getInt("id")).enqueue();
                return true;
            }
        }

        // Login rewards screen ("dljl"): "menu" shows the picked day's text from entries, "sech"
        // sends the item id parsed from args[0].
        Widget dljlWidget = MainMIDlet.getWidget("dljl");
        if (dljlWidget != null) {
            if ("menu".equals(command)) {
                ValueNode itemNode = (ValueNode) args[0];
                if (itemNode == null) {
                    return true;
                }

                TextReflow descWidget = (TextReflow) dljlWidget.findByName("desc");
                if (descWidget != null) {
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

        // The "bjbm" popup, built by packet 3105 with "bpzj" on its owner.
        Widget bjbmWidget = MainMIDlet.getWidget("bjbm");
        if (bjbmWidget != null) {
            if ("inpp".equals(command)) {
                // Number input bound to "bmfi", given 100000 and the owner's "bpzj" as its bounds.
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
            // Screens other than large ones re-read the value from the "bmfi" text; route (12,34)
            // then sends bjId.
            if ("bzbm".equals(command)) {
                if (!MainMIDlet.isLargeScreen()) {
                    TextFieldWidget bjbmField = (TextFieldWidget) bjbmWidget.findByName("bmfi");
                    if (bjbmField != null) {
                        bjId = Integer.parseInt(bjbmField.getLabel());
                    }
                }

                sender.newMessage((byte) 12, (byte) 34).writeInt(bjId).enqueue();
                return true;
            }
        }
        // No handler took the command.
        return false;
    }

    // Displays risk/activity map and manages map interaction

	public TargetBar targetBar;
	public Widget buttonG;
	public ContentBox hanmtList;
	public TextWidget petTitle;
	public Widget bagPanel2;

	/**
	 * Opens the "frdy" social frame on a tag (commPanelKey, chatTab or fmailTag): paging reset,
	 * selection cleared, the "hy" tab selected and route (16,8) sent for the first friend page,
	 * answered by 4104. The tag stays on the frame's owner, where the friend handlers read it.
	 */
	public final void openTab(String paramString) {
		MainFrameController.instance.resetState();
		ValueNode localObject = new ValueNode();
		localObject.setValue("tag", paramString);
		this.selectedItem = null;
		Widget localWidget = MainMIDlet.openFrame("frdy", localObject);
		((ActionWidget) localWidget.findByName("hy")).setSelected(true);
		MainMIDlet.getInstance();
		// Small screens set the items for the tag at once; paging items 3, 4 and 5 are in the
		// first list only when there is a previous page, a next page or more than one page, and in
		// the second list otherwise.
		if (MainMIDlet.isSmallScreen()) {
			String[] arrayOfValues3 = {"item9", "item6", "hmu0", "hmu9"};
			String[] arrayOfValues2;
			String[] arrayOfValues1;
			boolean paramBoolean1 = MainFrameController.instance.hasPreviousPage();
			boolean paramBoolean2 = MainFrameController.instance.hasNextPage();
			boolean paramBoolean3 = MainFrameController.instance.isMultiPage();
			// Chat tag offers "item7", fmail tag offers "item8", and any other tag offers the list
			// items 0–2, "hmu1", "hmu2" and 10–12.
			if (chatTab.equals(paramString)) {
				arrayOfValues1 = new String[]{(paramBoolean1) ? "item3" : null,
						(paramBoolean2) ? "item4" : null, (paramBoolean3) ? "item5" : null, "item7"};
				arrayOfValues2 = new String[]{"item1", "item0", "item2",
						(paramBoolean1) ? null : "item3", (paramBoolean2) ? null : "item4",
						(paramBoolean3) ? null : "item5", "item8", "item10", "item11", "item12"};
				MainFrameController.instance.applyToggleStates(localWidget, null, arrayOfValues3);
			} else if (fmailTag.equals(paramString)) {
				arrayOfValues1 = new String[]{(paramBoolean1) ? "item3" : null,
						(paramBoolean2) ? "item4" : null, (paramBoolean3) ? "item5" : null, "item8"};
				arrayOfValues2 = new String[]{"item1", "item0", "item2",
						(paramBoolean1) ? null : "item3", (paramBoolean2) ? null : "item4",
						(paramBoolean3) ? null : "item5", "item7", "item10", "item11", "item12"};
				MainFrameController.instance.applyToggleStates(localWidget, null, arrayOfValues3);
			} else {
				arrayOfValues1 = new String[]{"item1", "item0", "item2",
						(paramBoolean1) ? "item3" : null, (paramBoolean2) ? "item4" : null,
						(paramBoolean3) ? "item5" : null, "hmu1", "hmu2", "item10", "item11",
						"item12"};
				arrayOfValues2 = new String[]{(paramBoolean1) ? null : "item3",
						(paramBoolean2) ? null : "item4", (paramBoolean3) ? null : "item5",
						"item7", "item8"};
				MainFrameController.instance.applyToggleStates(localWidget, arrayOfValues3, null);
			}
			MainFrameController.instance.setComponentsVisible(localWidget,
					arrayOfValues1, arrayOfValues2);
			MainFrameController.instance.applyToggleStates(localWidget, arrayOfValues1,
					arrayOfValues2);
		}
		// The first friend page is requested on every screen size; reply 4104 applies the tag's
		// item sets again when it arrives.
		sender.newMessage((byte) 16, (byte) 8)
				.writeShort(MainFrameController.instance.pageOffset()).enqueue();
	}

	/**
	 * Handles route 3098 by stopping SkillFrame timer 5256704, the same timer route 3099 stops in
	 * handlePacket2; every other route returns false.
	 */
	@Override
	public final boolean onIncoming(Packet paramPacket) {
		boolean enabled;
		switch (paramPacket.getRoute()) {
			case 3098 :
				SkillFrame.instance.stopTimer(5256704);
				enabled = true;
				break;
			default:
				enabled = false;
		}
		return enabled;
	}

	/**
	 * Map-screen commands: actions on the unit picked on the map (cardState), route requests, the
	 * minimap, key emulation and the login-reward dialog. Returns false for unknown commands.
	 */
	protected boolean handleCommand2(Object paramObject, Object[] paramArrayOfObject) {
		if ("showtaskzy".equals(paramObject)) {
			if (MainMIDlet.getWidget("risk") != null) {
				onShow();
			}
			return true;
		}
		// Task row picked in the task panel, whose rows buildFindWaysList gives the action
		// "taskfindways(this.datapd)": walk to its "mapid", "x" and "y".
		if ("taskfindways".equals(paramObject)) {
			DataRecord localObject = (DataRecord) paramArrayOfObject[0];
			sendTradeOffer(localObject.getInt2("mapid"),
					new Integer(localObject.getInt2("x")),
					new Integer(localObject.getInt2("y")));
			return true;
		}
		if ("taskzyclose".equals(paramObject)) {
			Widget localWidget = MainMIDlet.getWidget("tkzy");
			if (localWidget != null)
				localWidget.detach();
			return true;
		}
		// Nearby players popup ("acrl") listing entries2 from packet 771; entries with an empty
		// name are skipped.
		if ("inac".equals(paramObject)) {
			PopupBox paramObject1 = loadRiskScreen().getPopupByName("acrl");
			LayoutPanel localLayoutPanel = (LayoutPanel) paramObject1.findByName("rllt");
			localLayoutPanel.invalidateAncestors();
			if (this.entries2 != null) {
				int j = this.entries2.size();
				for (int i = 0; i < j; i++) {
					Player localPlayer = (Player) this.entries2.elementAt(i);
					// In restricted maps only players of another faction are listed
					if (!"".equals(localPlayer.getName())
							&& (!RiskScene.instance.hasFlagSixteen()
									|| !localPlayer.getString2("fana")
											.equals(Player.localPlayer.getString2("fana")))) {
						// Rows show the display name when there is one, else the plain name, with
						// getStatusText() on the right.
						localPlayer.setValue("left", "".equals(localPlayer.getDisplayName())
								? localPlayer.getName() : localPlayer.getDisplayName());
						localPlayer.setValue("right", localPlayer.getStatusText());
						localLayoutPanel.addItem(localPlayer);
					}
				}
			}
			MainMIDlet.getInstance();
			MainMIDlet.showPopup(paramObject1);
			return true;
		}
		// Unit picked on the map becomes cardState; a unit with a display name gets the "batmu"
		// popup, others get "acmn" with its team items adjusted by hasFlag4() and
		// isFollowEnabled().
		if ("actrl".equals(paramObject)) {
			this.cardState = ((Player) paramArrayOfObject[0]);
			PopupBox paramObject1;
			if (!this.cardState.getDisplayName().equals("")) {
				paramObject1 = loadRiskScreen().getPopupByName("batmu");
			} else {
				String[] arrayOfString1;
				String[] arrayOfString2 = null;
				if (this.cardState.hasFlag4()) {
					paramObject1 = loadRiskScreen().getPopupByName("acmn");
					arrayOfString1 = new String[]{"yqdw", "jrdw", "qcuo"};
					arrayOfString2 = new String[]{"guanz"};
				} else {
					paramObject1 = loadRiskScreen().getPopupByName("acmn");
					arrayOfString1 = new String[]{"yqdw", "jrdw", "qcuo", "guanz"};
					String[] guanzOnly = {"guanz"};
					boolean followEnabled = Player.localPlayer.isFollowEnabled();
					if (!followEnabled) {
						arrayOfString2 = arrayOfString1;
						arrayOfString1 = guanzOnly;
					}
				}
				MainFrameController.instance.setComponentsVisible(paramObject1, arrayOfString2,
						arrayOfString1);
			}
			MainMIDlet.showPopup(paramObject1);
			return true;
		}
		// View this player's stall: its id is kept in "lookid", so reply 4135 fills the
		// other-player view, then route (16,39) is sent.
		if ("looktanwei".equals(paramObject)) {
			Player.localPlayer.setInt2("lookid", this.cardState.getId());
			sender.newMessage((byte) 16, (byte) 39).writeInt(this.cardState.getId()).enqueue();
			return true;
		}
		// Team invite (16,4) and join (16,3) with the picked player's id; both clear cardState and
		// do nothing when it is null.
		if ("ivteam".equals(paramObject)) {
			if (this.cardState == null) {
				return true;
			}
			sender.newMessage((byte) 16, (byte) 4).writeInt(this.cardState.getId()).enqueue();
			this.cardState = null;
			return true;
		}
		if ("jnteam".equals(paramObject)) {
			if (this.cardState == null) {
				return true;
			}
			sender.newMessage((byte) 16, (byte) 3).writeInt(this.cardState.getId()).enqueue();
			this.cardState = null;
			return true;
		}
		if ("jngang".equals(paramObject)) {
			sender.newMessage((byte) 12, (byte) 4).writeInt(this.cardState.getId()).enqueue();
			this.cardState = null;
			return true;
		}
		// Closes the "acrl" popup and calls BattleScreen.showEffect with the picked player's id.
		if ("bpk".equals(paramObject)) {
			Widget localWidget = MainMIDlet.getWidget("acrl");
			if (localWidget != null)
				localWidget.detach();
			BattleScreen.showEffect(this.cardState.getId());
			this.cardState = null;
			return true;
		}
		if ("riskadd".equals(paramObject)) {
			sendCommandCode(this.cardState.getId());
			this.cardState = null;
			return true;
		}
		if ("riskprv".equals(paramObject)) {
			ChatPanel.instance.openPrivate(this.cardState.getName());
			this.cardState = null;
			return true;
		}
		// Opens the "ckmes" popup of the static risk frame while a player is picked; cardState
		// stays set for the popup's actions.
		if ("riskps".equals(paramObject)) {
			if (this.cardState != null) {
				MainMIDlet.showPopup(frame.getPopupByName("ckmes"));
			}
			return true;
		}
		if ("gameinfo".equals(paramObject)) {
			sendCountRequest(this.cardState.getId());
			this.cardState = null;
			return true;
		}
		if ("roleinfo".equals(paramObject)) {
			GameController.instance.openMenuPanel(this.cardState.getId());
			this.cardState = null;
			return true;
		}
		if ("ribt".equals(paramObject)) {
			ActionHandler paramObject1 = ActionHandler.instance;
			ActionHandler.sendCommand("", this.cardState.getId());
			this.cardState = null;
			return true;
		}
		// Route (9,12) with the picked id; unlike the other map actions, cardState is kept
		// afterwards.
		if ("guanz".equals(paramObject)) {
			int paramObject1 = this.cardState.getId();
			sender.newMessage((byte) 9, (byte) 12).writeInt(paramObject1).enqueue();
			return true;
		}
		// Minimap toggle: a visible "bmap" item is closed and its image released; otherwise
		// enterRiskMap() opens it.
		if ("minico".equals(paramObject)) {
			Widget localWidget = ((Menu2) MainMIDlet.getWidget("risk")).getItem("bmap");
			if ((localWidget != null) && (localWidget.isEffectivelyVisible())) {
				localWidget.detach();
				RiskScene.instance.releaseMapImage();
				return true;
			}
			RiskScene.instance.enterRiskMap();
			return true;
		}
		if ("clbmap".equals(paramObject)) {
			RiskScene.instance.releaseMapImage();
			return true;
		}
		// Minimap point picked: the minimap is closed and the route to the point's map and tile
		// requested; a null point is ignored.
		if ("findways".equals(paramObject)) {
			DataRecord localObject = (DataRecord) paramArrayOfObject[0];
			if (localObject != null) {
				Widget localWidget = MainMIDlet.getWidget("bmap");
				if (localWidget != null)
					localWidget.detach();
				sendTradeOffer(localObject.getInt2("mapid"),
						new Integer(localObject.getInt2("x")),
						new Integer(localObject.getInt2("y")));
			}
			return true;
		}
		if ("cats".equals(paramObject)) {
			String tag = (String) paramArrayOfObject[0];
			String value = (String) paramArrayOfObject[1];
			EquipmentController.instance.handleTag(tag, value);
			return true;
		}
		// Each play command feeds RiskScene.handleKeyEvent the same first argument, with byte 10
		// and codes 1, 2, 8 and 4 for up, down, right and left, and byte 11 with code 1 for
		// "playlose".
		if ("playup".equals(paramObject)) {
			RiskScene.instance.handleKeyEvent(1, (byte) 10, 1);
			return true;
		}
		if ("playdown".equals(paramObject)) {
			RiskScene.instance.handleKeyEvent(1, (byte) 10, 2);
			return true;
		}
		if ("playright".equals(paramObject)) {
			RiskScene.instance.handleKeyEvent(1, (byte) 10, 8);
			return true;
		}
		if ("playleft".equals(paramObject)) {
			RiskScene.instance.handleKeyEvent(1, (byte) 10, 4);
			return true;
		}
		if ("playlose".equals(paramObject)) {
			RiskScene.instance.handleKeyEvent(1, (byte) 11, 1);
			return true;
		}
		// Opens the login-reward dialog ("dljl") with the heading showing day currentDay + 1 and
		// one row per entries row.
		if ("showsme".equals(paramObject)) {
			Widget dialog = MainMIDlet.openFrame("dljl", new ValueNode());
			TextReflow localObject = (TextReflow) dialog.findByName("desc1");
			if (localObject != null) {
				localObject.setText(new StringBuffer().append("Đăng nhập thành công! Hiên là ngày thứ ").append(currentDay + 1).toString());
			}
			LayoutPanel localLayoutPanel = (LayoutPanel) dialog.findByName("dlist");
			localLayoutPanel.invalidateAncestors();
			Widget selectedRow = null;
			int i = 0;
			while (i < entries.length) {
				ValueNode paramObject1 = new ValueNode();
				paramObject1.setInt("index", i);
				paramObject1.setValue("left", entries[i][0]);
				paramObject1.setValue("right", entries[i][1]);
				// Today's row is kept so it can be laid out and fired after the loop, which shows
				// its text through the "menu" command of the "dljl" screen.
				if (i == currentDay) {
					selectedRow = localLayoutPanel.addItem(paramObject1);
				} else {
					localLayoutPanel.addItem(paramObject1);
				}
				i += 1;
			}
			if (selectedRow != null) {
				selectedRow.onLayout();
				selectedRow.fireAction();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the stored int for a key of "mapv.bprp", 0 when absent. The bundle is taken from
	 * ResourceCache the first time, and an empty one is created if that gives nothing, so later
	 * calls reuse the same bundle.
	 */
	public final int getBoardProperty(String paramString) {
		if (this.boardProps == null)
			this.boardProps = ((PropertyBundle) ResourceCache.instance
					.getResourceDirect("mapv.bprp"));
		if (this.boardProps == null)
			this.boardProps = PropertyBundle.create("mapv.bprp");
		return this.boardProps.getInt(paramString, 0);
	}

	/**
	 * Handles the map routes of packet group 3 (759 to 776). The result is true for every group-3
	 * packet, handled route or not, so onOutgoing stops here for the whole group.
	 */
	protected boolean handlePacket(Packet paramPacket) {
		int q = 0;

		switch (paramPacket.getRoute()) {
			// 759: removes the building with this id from the scene.
			case 759 :
				q = paramPacket.readInt();
				RiskScene.instance.removeBuilding(q);
				break;
			// 760: starts loading the named map into a new overlay scene; where
			// isScreenSupported() is false the TaskWorker interval becomes 1000 until packet 762
			// sets it back to 50.
			case 760 : {
				String mapName = paramPacket.readString();
				RiskScene.overlayScene = new RiskScene();
				RiskScene.startLoadScene(mapName);
				if (MainMIDlet.isScreenSupported()) {
					break;
				}
				TaskWorker.setInterval(1000);
				break;
			}
			// 761: places the local character on a tile and schedules task 4369 once, so process()
			// refreshes the board scroll afterwards.
			case 761 : {
				q = paramPacket.readUnsignedByte();
				int l = paramPacket.readUnsignedByte();
				Player.localPlayer.getCharacter().setTile(q, l);
				TaskWorker.incWorker.schedule(this, 4369);
				break;
			}
			// 762: the new map is ready; nothing happens when the scene has no board.
			case 762 :
				if (RiskScene.instance.getBoard() != null) {
					q = paramPacket.readByte();
					// Byte 0 gives stance 0, any other value stance 3.
					Player.localPlayer.setStanceIndex((q == 0) ? 0 : 3);
					EaMIDlet.getInstance().getHost();
					// If a native input Form is in front, its first item's text is saved as the
					// chat draft and the main screen is put back.
					Displayable localDisplayable = ScreenManager.getCurrent();
					// Keep the text typed in an open input form as the chat draft
					if ((localDisplayable instanceof Form)) {
						TextFieldItem paramPacket2 = (TextFieldItem) ((Form) localDisplayable).getItem(0);
						String str1 = paramPacket2.getText();
						System.out.println(new StringBuffer().append("text=========").append(str1).toString());
						ChatPanel.getInstance().savedDraft = str1;
						EaMIDlet.getInstance().getHost().setCurrent((Displayable) EaMIDlet.getMainScreen());
					}
					RiskScene paramPacket1 = RiskScene.instance;
					// The local player becomes the focused and selected unit, then restoreUnits()
					// runs.
					paramPacket1.focusUnit(Player.localPlayer);
					paramPacket1.getBoard().setSelected(Player.localPlayer
							.getCharacter());
					paramPacket1.restoreUnits();
					Menu2 paramPacket3 = loadRiskScreen();
					MainMIDlet.showWidget(paramPacket3);
					ActionWidget localObject = (ActionWidget) paramPacket3
							.findByName("rik");
					// The scene is registered as listener 1 of the "rik" widget.
					localObject.setListener(1, paramPacket1);
					UiLoader.getCanvas().readLocale();
					// The map's view takes the size of the rik widget, which is read only after
					// the screen is shown and laid out.
					RiskScene.cursorX = localObject.getWidth();
					RiskScene.cursorY = localObject.getHeight();
					paramPacket1.getBoard().setScrollTarget(RiskScene.cursorX,
							RiskScene.cursorY);
					paramPacket1.getBoard().enableOffscreen(true);
					paramPacket1.getBoard().nudgeSelected();
					// Expired resources are freed, the overlay scene dropped and jar loading,
					// switched on by 767, switched off.
					ResourceCache.instance.clearExpired();
					RiskScene.overlayScene = null;
					ResourceCache.jarEnabled = false;
					// A route under way continues on the new map: if processNextEntry starts a
					// move while the "fnwy1" menu is visible, the menu is replaced by the "fnwy"
					// notice.
					if (ActivityScreen.processNextEntry() && activeMenu != null
							&& activeMenu.isEffectivelyVisible()) {
						activeMenu.detach();
						if (MainMIDlet.isLargeScreen()) {
							current = MainMIDlet.openScreenAndShow("fnwy", null);
						} else {
							current = MainMIDlet.createPopupShown("fnwy", null);
						}
					}
					// The target bar shows the current target's summary, or null when there is no
					// target.
					if (ActivityScreen.instance.targetBar != null) {
						ActivityScreen.instance.targetBar.show(Player.localPlayer.getTarget() == null
								? null : Player.localPlayer.getTarget().getSummary());
					}
					RiskScene.instance.resumeRiskMap();
					if (MainMIDlet.isLargeScreen()) {
						if (!(introShown)) {
							introShown = true;
							onShow();
						}
					}
					// The TaskWorker interval goes back to 50.
					TaskWorker.setInterval(50);
				}
				break;
			// 763: NPCs with their menus. Without a board, the board is requested by map name with
			// route (3,8) and the rest of the packet is left unread.
			case 763 :
				if (RiskScene.instance.getBoard() == null) {
					sender.newMessage((byte) 3, (byte) 8)
							.writeString(RiskScene.instance.getMapName()).enqueue();
					break;
				}
				q = paramPacket.readByte();
				int i2 = 0;
				// A count byte, then per NPC one record and its menus; registerBuilding is skipped
				// when the board is gone, but both reads still happen.
				while (i2 < q) {
					Entity jp = new Entity(
							paramPacket.body.input, "npc");
					jp.readMenus(paramPacket.body.input);
					if (RiskScene.instance.getBoard() != null) {
						RiskScene.instance.registerBuilding(jp);
					}
					i2 = i2 + 1;
				}
				break;
			case 764 :
				Player.localPlayer.setStanceIndex(paramPacket.readInt());
				break;

			// 767: entering a new map. The old scene is disposed, caches cleared and the nearby
			// list emptied; jar loading is switched on and garbage collection asked for before the
			// new scene is read from the packet.
			case 767 : {
				if (RiskScene.instance != null) {
					RiskScene.instance.dispose();
					RiskScene.instance = null;
				}
				MainMIDlet.getInstance();
				ResourceCache.instance.clearCache();
				if (this.entries2 != null)
					this.entries2.removeAllElements();
				System.gc();
				Thread.yield();
				ResourceCache.jarEnabled = true;
				// The scene reads its own data from the stream first; the two bytes after it are
				// the local character's tile.
				RiskScene instance = new RiskScene(paramPacket.body.input);
				q = paramPacket.readUnsignedByte();
				int i = paramPacket.readUnsignedByte();
				Player.localPlayer.releaseCharacter();
				Player.localPlayer.getCharacter().getHead().setTile(q, i);
				// RiskScene.instance is set only after the new scene and the character's tile are
				// in place.
				RiskScene.instance = instance;
				Player localObject = Player.localPlayer;
				Player.disableSfEnemy();
				break;
			}
			// 771: units around the player. Each group carries an id, a flight tag, its waypoints
			// and its members, and the first group is the local player's own. A group's members
			// become units only when one of its waypoints lies in the visible tile rectangle, and
			// for the first group in every case.
			case 771 :
				try {
					Vector resulta = new Vector();
					int size = paramPacket.readByte();
					Hashtable osb = new Hashtable();
					int ia = -1;
					Hashtable nb2 = new Hashtable();
					for (int o = 0; o < size; ++o) {
						Entity local12 = null;
						int groupId = paramPacket.readInt();
						String si3 = paramPacket.readString();

						// Waypoint count byte, then an unsigned x and y byte per waypoint.
						int o1 = paramPacket.readByte();
						int[][] coord = new int[o1][2];
						// Set once any waypoint of the group lies inside the visible tiles
						boolean j = false;

						int[] arrayOfInt = null;
						if (RiskScene.instance.getBoard() != null) {
							arrayOfInt = RiskScene.instance.getBoard().getViewTileRect();
						}
						for (int o2 = 0; o2 < o1; ++o2) {
							coord[o2][0] = paramPacket.readUnsignedByte();
							coord[o2][1] = paramPacket.readUnsignedByte();

							// Once a waypoint is found in view, j stays true and the remaining
							// waypoints are only read.
							if ((j || arrayOfInt == null) || (!GeometryUtil.containsPoint(coord[o2][0],
									coord[o2][1], arrayOfInt[0], arrayOfInt[1], arrayOfInt[2], arrayOfInt[3]))) {
								continue;
							}
							j = true;
						}

						int o3 = paramPacket.readByte();
						if (o == 0) {
							ia = groupId;
							j = true;
							// The local player is disabled while its own group is processed and
							// enabled again when it turns up as the group's first member or when
							// the group ends.
							Player.localPlayer.disabled = true;
						}
						Player unit = null;
						for (int o4 = 0; o4 < o3; ++o4) {
							// Each member is an id, an int passed to getOrCreateUnit and a state
							// short; members of groups that are not shown are read and dropped.
							int person = paramPacket.readInt();
							int m = paramPacket.readInt();
							short xo = paramPacket.readShort();
							if (j) {
								// Members of the first group are created with true as third
								// argument and also kept in nb2, the team table.
								unit = RiskScene.instance.getOrCreateUnit(person, m, ia == groupId);
								unit.setStateBits(xo);
								if (ia == groupId) {
									nb2.put(new Integer(person), unit);
								}
								osb.put(new Integer(person), unit);
								// A unit without a tile yet (−1) is placed on the group's first
								// waypoint.
								if ((unit.getCharacter().tileX == -1)
										|| (unit.getCharacter().tileY == -1)) {
									unit.getCharacter().setTile(coord[0][0], coord[0][1]);
								}
								unit.setStateBits(xo);
								// The first member leads: its chain is cleared and it is focused.
								// Each later member is attached behind the leader's current tail,
								// in packet order.
								if (o4 == 0) {
									unit.getCharacter().clearChain();
									RiskScene.instance.focusUnit(unit);
									if (Player.localPlayer == unit) {
										Player.localPlayer.disabled = false;
									}
									local12 = unit;
								} else {
									Piece worker = local12.getCharacter().getTail();
									RiskScene.instance.moveUnitTo(worker, unit.getCharacter());
									RiskScene.instance.focusUnit(unit);
								}
								if (unit.getSidePet() != null) {
									RiskScene.instance.moveUnitTo(unit.getCharacter(), unit.getSidePet().getCharacter());
								}

								// The group's flight tag replaces the unit's "flyf" and
								// updateFlight() runs only when the tag changed and the unit has a
								// sprite.
								String reset = unit.getString2("flyf");
								AnimatedSprite animator = unit.getCharacterSprite();
								if ((!si3.equals(reset)) && (animator != null)) {
									unit.setString("flyf", si3);

									unit.updateFlight();
								}

								// A "fbxx" value starting with "fabao_" triggers refreshFabao when
								// it differs from fabaoId; other values trigger refreshFabao when
								// "fbxx" is empty but fabaoId is not, and refreshMount when
								// fabaoKey differs and a sprite exists.
								String pet = unit.getString2("fbxx");
								if (!pet.startsWith("fabao_")) {
									if (("".equals(pet)) && (!"".equals(unit.fabaoId))) {
										unit.refreshFabao();
									}
									if ((!unit.fabaoKey.equals(pet)) && (animator != null)) {
										unit.refreshMount();
									}
								} else if (!unit.fabaoId.equals(pet)) {
									unit.refreshFabao();
								}

								if (unit.getId() != Player.localPlayer.getId()) {
									resulta.addElement(unit);
								}
							}
						}
						// Only a leader other than the local player receives the group's
						// waypoints.
						if ((local12 != null) && (local12 != Player.localPlayer)) {
							for (int o5 = 0; o5 < coord.length; ++o5)
								local12.getCharacter().addWaypoint(coord[o5][0], coord[o5][1]);
						}
						if (o == 0)
							Player.localPlayer.disabled = false;
					}
					// Second list: players known only by id, name, grade, job, sex and stall name,
					// added to the nearby list without scene units.
					size = paramPacket.readByte();
					for (int o6 = 0; o6 < size; ++o6) {
						Player local45 = new Player();
						local45.setInt2("id", paramPacket.readInt());
						local45.setString("name", paramPacket.readString());
						local45.setInt2("grade", paramPacket.readShort());
						local45.setString("job", paramPacket.readString());
						local45.setString("sex", paramPacket.readString());
						local45.setString("stanm", paramPacket.readString());
						resulta.addElement(local45);
					}
					RiskScene.instance.syncUnits(nb2, true);
					RiskScene.instance.syncUnits(osb, false);
					// entries2 is replaced only when the whole packet parsed; on an exception the
					// earlier list stays and the error is logged.
					this.entries2 = resulta;
				} catch (Exception localException) {
					Console.info("riskFrame 3*3", localException);
				}
				break;
			// 772: a new route. Any current route is cancelled, the queue rebuilt from a count of
			// map names followed by the final tile, and the first step started, opening the "fnwy"
			// notice when a move was requested. E.g. names "B", "C" and tile 30, 40 give ["B",
			// "C", {30, 40}].
			case 772 : {
				String localObject2;
				Player.localPlayer.getCharacter().clearSavedMove();
				ActivityScreen.clearPending();
				queue = new Vector();
				int localObject3 = paramPacket.readShort();
				for (int i48 = 0; i48 < localObject3; ++i48) {
					localObject2 = paramPacket.readString();
					queue.addElement(localObject2);
				}
				q = paramPacket.readUnsignedByte();
				int i38 = paramPacket.readUnsignedByte();
				queue.addElement(new int[]{q, i38});
				if (ActivityScreen.processNextEntry())
					if (MainMIDlet.isLargeScreen()) {
						current = MainMIDlet.openScreenAndShow("fnwy", null);
					} else {
						current = MainMIDlet.createPopupShown("fnwy", null);
					}
				break;
			}
			// 774: a message shown in an alert with a single close button.
			case 774 : {
				String localObject5 = paramPacket.readString();
				MainMIDlet.showAlertSafe(localObject5, new String[]{"Quay lại"},
						new String[]{"close"});
				break;
			}
			// 775: NPC list of map k. Each row is a name and an unsigned tile, and the popup
			// exists only when the count is positive. Row actions are "senf(k,x,y)", e.g. map 7
			// and tile (3, 9) give "senf(7,3,9)".
			case 775 : {
				PopupBox localObject4 = null;
				int k = paramPacket.readInt();
				int i1 = paramPacket.readShort();
				LayoutPanel localObject8 = null;
				if (i1 > 0) {
					MainMIDlet.getInstance();
					// Small screens use the "ptst" popup with NPC headings and show the tile as
					// "(x,y)"; other screens use "splt" with the name only.
					if (MainMIDlet.isSmallScreen()) {
						localObject4 = MainMIDlet.createPopup("ptst", null);
						((ActionWidget) localObject4.findByName("title")).setLabel(
								"Danh sách npc");
						((TextWidget) localObject4.findByName("ltme"))
								.setText("Tên NPC");
						((TextWidget) localObject4.findByName("rtme"))
								.setText("Toạ độ");
					} else {
						localObject4 = MainMIDlet.createPopup("splt", null);
					}
					localObject8 = (LayoutPanel) localObject4.findByName("ptlt");
				}
				for (int i3 = 0; i3 < i1; ++i3) {
					String localObject9 = paramPacket.readString();
					q = paramPacket.readUnsignedByte();
					int i = paramPacket.readUnsignedByte();
					String lm = null;
					if (localObject4 != null) {
						ValueNode localObject10 = new ValueNode();
						localObject10.setValue("left", localObject9);
						MainMIDlet.getInstance();
						if (MainMIDlet.isSmallScreen()) {
							lm = new StringBuffer().append("(").append(q).append(",")
									.append(i).append(")").toString();
							localObject10.setValue("right", lm);
						}
						lm = new StringBuffer().append("senf(").append(k).append(",")
								.append(q).append(",").append(i).append(")").toString();
						ActionWidget localObject2 = (ActionWidget) localObject8
								.addItem(localObject10);
						localObject2.setActionName(lm);
					}
				}
				if (localObject4 != null)
					MainMIDlet.showPopup(localObject4);
				break;
			}
			// 776: a map board. The whole body is read into bdata, the stream reset and the board
			// loaded from it, then set on the scene.
			case 776 :
				try {
					DataInputStream di1 = paramPacket.body.input;
					byte[] bdata = new byte[paramPacket.body.getLength()];
					try {
						di1.readFully(bdata);
						// Reading the bytes first and calling reset() afterwards lets the same
						// body be both kept raw for RMS and parsed.
						di1.reset();
						Board board = (Board) ResourceCache.instance
								.loadFromStream(di1);
						RiskScene.instance.setBoard(board);
						// Cache the board in RMS and remember its version
						if (ResourceCache.debugLogging) {
							if (ResourceCache.instance
									.saveToRms(board.id, bdata)) {
								String mapId = RiskScene.instance.getMapName();
								int mapVersion = board.version;
								// The version table is rewritten only when its stored value
								// differs, e.g. stored 3 and board 4 stores 4; a failed RMS write
								// logs an error instead.
								if (getBoardProperty(mapId) != mapVersion) {
									boardProps.putInt(mapId, mapVersion);
									ResourceCache.instance.saveToRms("mapv.bprp",
											boardProps.toBytes());
								}
							} else {
								Console.error("Lưu dữ liệu bản đồ thất bại ");
							}
						}
					} catch (Exception localThrowable1) {
						Console.error("3-8Thất bại", localThrowable1);
					} finally {
						if (null != di1) {
							di1.close();
						}
					}
				} catch (Exception localThrowable) {
					Console.error("RiskFram create board", localThrowable);
				}
				break;
			default:
				break;
		}
		return paramPacket.group == 3;
	}

	/**
	 * Handles only "oprt", showing the "opmn" popup of the risk frame; returns false for anything
	 * else.
	 */
	protected boolean handleOpenCommand(Object paramObject, Object[] paramArrayOfObject) {
		boolean bool = false;
		if ("oprt".equals(paramObject)) {
			PopupBox localForm = loadRiskScreen().getPopupByName("opmn");
			MainMIDlet.showPopup(localForm);
			return true;
		}
		return bool;
	}


    // Handles the guild and delegated-task packets; returns false for routes it does not know.
    protected boolean handlePacket2(Packet packet) {
        Widget localWidget1 = null;
        boolean flag1 = true;
        switch (packet.getRoute()) {
            // 3071: the short is shown on bzxd with a label, and bzxd is hidden when it is 0, e.g.
            // 5 gives "Lực hành động::5". Does nothing before loadRiskScreen has set bzxd.
            case 3071: {
                final short byte1 = packet.readShort();
                if (bzxd != null) {
                    bzxd.setLabel((byte1 == 0) ? "" : ("Lực hành động::" + byte1));
                    bzxd.setVisible((byte1 != 0));
                    break;
                }
                break;
            }
            // 3080: the "tk" and "zw" attributes are the ones the gang position commands set on
            // their request; they are written onto selectedItem, whose "right" becomes the text of
            // "tk" (empty when it reads "Không") followed by the text of "zw".
            case 3080: {
                final String pash = (String) packet.getAttribute("tk");
                final String post = (String) packet.getAttribute("zw");
                selectedItem.setString("pash", pash);
                selectedItem.setString("post", post);
                final String globalTextOrNone = TextConfig.getGlobalTextOrNone(pash);
                selectedItem.setString("right", ((globalTextOrNone.equals("Không") ? "" : globalTextOrNone) + TextConfig.getGlobalTextOrNone(post)));
                break;
            }
            case 3099: {
                SkillFrame.instance.stopTimer(5256704);
                break;
            }
            // 3075: a page of guild members. It fills "cylt" of the gang screen in "cy" mode, and
            // otherwise "cylt" of the "wptk" screen, opening that if needed.
            case 3075: {
                Widget widget = MainMIDlet.getWidget("gang");
                if ((widget == null || !"cy".equals(mode))) {
                    widget = MainMIDlet.getWidget("wptk");
                    if (widget == null) {
                        widget = MainMIDlet.openFrame("wptk", null);
                    }
                }
                final LayoutPanel list = (LayoutPanel) widget.findByName("cylt");
                MainFrameController.instance.updatePageLabel(list, packet.readShort(), packet.readShort(), widget.findByName("page"));
                final short byte2 = packet.readShort();
                for (int j = 0; j < byte2; ++j) {
                    final DataRecord item = new DataRecord();
                    item.setInt2("id", packet.readInt());
                    item.setString("left", packet.readString());
                    item.setInt2("mid", packet.readShort());
                    final String text = TextConfig.getGlobalTextOrNone(packet.readString());
                    final String text2 = TextConfig.getGlobalTextOrNone(packet.readString());
                    // Large screens keep the two texts apart in "right" and "four"; others join
                    // them, the second text first and dropped when it reads "Không".
                    if (MainMIDlet.isLargeScreen()) {
                        item.setString("right", text);
                        item.setString("four", text2);
                    }
                    else {
                        final StringBuffer sb = new StringBuffer();
                        item.setString("right", sb.append(("Không".equals(text2) ? "" : text2)).append(text).toString());
                    }
                    list.addItem(item);
                }
                // Two count bytes follow the rows; on large and small screens the "wptk" buttons
                // show them.
                this.businessTaskCount = packet.readByte();
                this.escortTaskCount = packet.readByte();
                MainFrameController.instance.refreshMoreItem(list);
                MainMIDlet.getInstance();
                if ((MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen()) && "wptk".equals(widget.name)) {
                    final ActionWidget actionWidget = (ActionWidget) widget.findByName("paos");
                    final StringBuffer sb2 = new StringBuffer();
                    // Large screens use "、 " as the separator and others "/", so businessTaskCount of 2
                    // gives "2/6 " on a mid-size screen.
                    actionWidget.setLabel(sb2.append("Nhiệm vụ uỷ thác chạy thương ").append(this.businessTaskCount).append(MainMIDlet.isLargeScreen() ? "、 " : "/").append("6 ").toString());
                    final ActionWidget actionWidget2 = (ActionWidget) widget.findByName("hus");
                    final StringBuffer sb3 = new StringBuffer();
                    actionWidget2.setLabel(sb3.append("Nhiệm vụ uỷ thác hộ tống ").append(this.escortTaskCount).append(MainMIDlet.isLargeScreen() ? "、 " : "/").append("6 ").toString());
                    break;
                }
                break;
            }
            // 3081: member detail popup; nine fields are read and joined with "<br/>" into the
            // "box" text.
            case 3081: {
                final PopupBox popupBox = MainMIDlet.createPopup("qpif", null);
                if (!MainMIDlet.isLargeScreen()) {
                    ((EditBox) popupBox.findByName("title")).setLabel("Thông tin thành viên");
                }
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
            // 3087: a page of applications for "sqlt" while the gang screen is open; otherwise the
            // packet is left unread.
            case 3087: {
                final Widget window = MainMIDlet.getWidget("gang");
                if (window != null) {
                    final LayoutPanel list2 = (LayoutPanel) window.findByName("sqlt");
                    MainFrameController.instance.updatePageLabel(list2, packet.readShort(), packet.readShort(), window.findByName("page"));
                    final short byte3 = packet.readShort();
                    for (int n = 0; n < byte3; ++n) {
                        final DataRecord item2 = new DataRecord();
                        item2.setInt2("sqid", packet.readInt());
                        item2.setInt2("id", packet.readInt());
                        item2.setString("name", packet.readString());
                        item2.setInt2("grade", packet.readShort());
                        item2.setString("sqname", packet.readString());
                        item2.setString("left", item2.getName());
                        item2.setValue("mid", item2.getGrade());
                        item2.setString("right", item2.getString2("sqname"));
                        list2.addItem(item2);
                    }
                    MainFrameController.instance.refreshMoreItem(list2);
                    break;
                }
                break;
            }
            // 3085: guild info record attached to the gang screen as a child; screens other than
            // small ones pass "mu" and "page" as the second list.
            case 3085: {
                final Widget widget2 = MainMIDlet.getWidget("gang");
                if (widget2 != null) {
                    final DataRecord dataRecord = new DataRecord();
                    dataRecord.load(packet.body.input, "gang");
                    dataRecord.addChild(widget2, true);
                    MainMIDlet.getInstance();
                    if (!MainMIDlet.isSmallScreen()) {
                        MainFrameController.setComponentsVisible(widget2, null, new String[] {"mu", "page"});
                        break;
                    }
                    break;
                }
                break;
            }
            // 3086 and 3079 remove the selected application or member from its list through
            // consumeItem.
            case 3086: {
                final Widget widget3 = MainMIDlet.getWidget("gang");
                if (widget3 != null && selectedItem != null) {
                    MainFrameController.instance.consumeItem(widget3.findByName("sqlt"), selectedItem, "", new Integer(0));
                    break;
                }
                break;
            }
            // 3088: empties the "sqlt" list.
            case 3088: {
                final Widget window2 = MainMIDlet.getWidget("gang");
                if (window2 != null) {
                    final LayoutPanel list4 = (LayoutPanel) window2.findByName("sqlt");
                    list4.invalidateAncestors();
                    break;
                }
                break;
            }
            // 3083: a page of guilds in "sqga", opened if needed: id, name, grade, boss and member
            // count, shown as name, grade and count.
            case 3083: {
                Widget localWidget2 = MainMIDlet.getWidget("sqga");
                if (localWidget2 == null) {
                    localWidget2 = MainMIDlet.openFrame("sqga", null);
                }
                final LayoutPanel horizontalPanel = (LayoutPanel) localWidget2.findByName("bplt");
                MainFrameController.instance.updatePageLabel(horizontalPanel, packet.readShort(), packet.readShort(), localWidget2.findByName("page"));
                final short byte4 = packet.readShort();
                for (short k = 0; k < byte4; ++k) {
                    final DataRecord nodeE3 = new DataRecord();
                    nodeE3.setInt2("id", packet.readInt());
                    nodeE3.setString("name", packet.readString());
                    nodeE3.setInt2("grade", packet.readShort());
                    nodeE3.setString("boss", packet.readString());
                    nodeE3.setInt2("num", packet.readShort());
                    nodeE3.setString("left", nodeE3.getName());
                    nodeE3.setValue("mid", nodeE3.getGrade());
                    nodeE3.setLong("right", nodeE3.getInt("num"));
                    horizontalPanel.addItem(nodeE3);
                }
                MainFrameController.instance.refreshMoreItem(horizontalPanel);
                break;
            }
            // 3090: own delegated tasks, the "ps" list first and then the "hs" list, each with a
            // count byte; the selection is cleared.
            case 3090: {
                selectedItem = null;
                Widget widget2 = MainMIDlet.getWidget("wpfn");
                if (widget2 == null) {
                    widget2 = MainMIDlet.openFrame("wpfn", null);
                }
                final String[] array = {"ps", "hs"};
                for (int m = 0; m < array.length; ++m) {
                    LayoutPanel listStyle = null;
                    if ("ps".equals(array[m])) {
                        listStyle = (LayoutPanel) widget2.findByName("pslt");
                    }
                    else if ("hs".equals(array[m])) {
                        listStyle = (LayoutPanel) widget2.findByName("hslt");
                    }
                    listStyle.invalidateAncestors();
                    byte byte5 = packet.readByte();
                    for (int l = 0; l < byte5; ++l) {
                        final DataRecord item3 = new DataRecord();
                        item3.setInt2("id", packet.readInt());
                        item3.setString("name", packet.readString());
                        item3.setString("zhiwei", packet.readString());
                        item3.setString("tang", packet.readString());
                        item3.setInt2("count", packet.readShort());
                        item3.setInt2("grade", packet.readShort());
                        item3.setString("left", item3.getName());
                        String globalTextOrNone2 = TextConfig.getGlobalTextOrNone(item3.getString("tang"));
                        final StringBuffer sb8 = new StringBuffer();
                        if ("Không".equals(globalTextOrNone2)) {
                            globalTextOrNone2 = "";
                        }
                        // The middle column is the "tang" text (empty for "Không") followed by the
                        // "zhiwei" text.
                        item3.setString("mid", sb8.append(globalTextOrNone2).append(TextConfig.getGlobalTextOrNone(item3.getString("zhiwei"))).toString());
                        item3.setString("right", item3.getString2("count"));
                        listStyle.addItem(item3);
                    }
                }
                break;
            }
            case 3091: {
                // businessPending and escortPending record which task kind was requested; the flag is cleared
                // once the packet answers it.
                if (businessPending) {
                    businessPending = false;
                    if (businessTaskCount < 6) {
                        ++businessTaskCount;
                    }
                    MainMIDlet.getInstance();
                    Widget taskWidget;
                    // The label to update lives on the current screen on small screens and on
                    // "wptk" on large ones; mid-size screens skip it.
                    if (MainMIDlet.isSmallScreen()) {
                        taskWidget = UiLoader.getCurrentScreen();
                    }
                    else if (MainMIDlet.isLargeScreen()) {
                        taskWidget = MainMIDlet.getWidget("wptk");
                    }
                    else {
                        taskWidget = null;
                    }
                    if (taskWidget != null) {
                        ((ActionWidget) taskWidget.findByName("paos")).setLabel(new StringBuffer().append("Nhiệm vụ uỷ thác chạy thương ").append(businessTaskCount).append(MainMIDlet.isLargeScreen() ? "、 " : "/").append("6 ").toString());
                    }
                }
                if (escortPending) {
                    escortPending = false;
                    if (escortTaskCount < 6) {
                        ++escortTaskCount;
                    }
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        localWidget1 = UiLoader.getCurrentScreen();
                    }
                    else if (MainMIDlet.isLargeScreen()) {
                        localWidget1 = MainMIDlet.getWidget("wptk");
                    }
                    if (localWidget1 != null) {
                        ((ActionWidget) localWidget1.findByName("hus")).setLabel(new StringBuffer().append("Nhiệm vụ uỷ thác hộ tống ").append(escortTaskCount).append(MainMIDlet.isLargeScreen() ? "、 " : "/").append("6 ").toString());
                    }
                }
                break;
            }
            // 3092: a task was cancelled. The pending kind's count drops, not below 0, and the
            // selected row is removed from that list; when consumeItem reports nothing removed,
            // the selection is cleared.
            case 3092: {
                final Widget window3 = MainMIDlet.getWidget("wpfn");
                boolean flag2 = false;
                if (businessPending) {
                    businessPending = false;
                    if (businessTaskCount > 0) {
                        --businessTaskCount;
                    }
                    flag2 = MainFrameController.instance.consumeItem(window3.findByName("pslt"), selectedItem, "", new Integer(0));
                }
                if (escortPending) {
                    escortPending = false;
                    if (escortTaskCount > 0) {
                        --escortTaskCount;
                    }
                    flag2 = MainFrameController.instance.consumeItem(window3.findByName("hslt"), selectedItem, "", new Integer(0));
                }
                if (!flag2) {
                    selectedItem = null;
                    break;
                }
                break;
            }
            // 3101: closes the building screen: small screens go back, large ones detach it,
            // mid-size ones go back only while it is open.
            case 3101: {
                final Widget widget7 = MainMIDlet.getWidget("bpjs");
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    MainMIDlet.goBack();
                    break;
                }
                if (widget7 != null) {
                    if (MainMIDlet.isLargeScreen()) {
                        widget7.detach();
                        break;
                    }
                    UiLoader.handleAction(new NamedArgs("!back"));
                }
                break;
            }
            // 3102: building data. The screen and its owner are created once with an empty
            // list_buf; later packets append to that same list.
            case 3102: {
                Widget widget3 = MainMIDlet.getWidget("bpjs");
                if (widget3 == null) {
                    final ValueNode nodeE4 = new ValueNode();
                    nodeE4.setValue("list_buf", new ChainHead());
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        widget3 = MainMIDlet.createPopupShown("bpjs", nodeE4);
                    }
                    else {
                        widget3 = MainMIDlet.openFrame("bpjs", nodeE4);
                    }
                }
                final ValueNode owner = widget3.getOwner();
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
                // The same tag fills both "curTag" and "updateflag".
                owner.setValue("curTag", string);
                owner.setValue("updateflag", string);
                owner.setValue("proc", packet.readString());
                owner.setInt("xyzj", packet.readInt());
                owner.setInt("xywz", packet.readInt());
                final String globalTextOrNone3 = TextConfig.getGlobalTextOrNone(string);
                owner.setValue("name", globalTextOrNone3);
                if (MainMIDlet.isLargeScreen()) {
                    ((TextWidget) widget3.findByName("name").findByName("text")).setText(globalTextOrNone3);
                }
                // When the tag's text is not "Không", "xhzj" and "xhwz" are copied from the first
                // building record with that tag.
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
            // 3105: opens or reuses the "bjbm" popup, storing "bpzj" from the packet and starting
            // "bmfi" and bjId at 0.
            case 3105: {
                bjId = 0;
                Widget widget4 = MainMIDlet.getWidget("bjbm");
                if (widget4 == null) {
                    widget4 = MainMIDlet.createPopupShown("bjbm", new ValueNode());
                }
                final ValueNode owner2 = widget4.getOwner();
                owner2.setInt("bpzj", packet.readInt());
                owner2.setInt("bmfi", 0);
                break;
            }
            // 3106: closes that popup.
            case 3106: {
                final Widget widget5 = MainMIDlet.getWidget("bjbm");
                if (widget5 != null) {
                    widget5.detach();
                    break;
                }
                break;
            }
            // 3089: guild search result in "bplt"; the two page shorts are read and ignored, so no
            // page label changes.
            case 3089: {
                Widget localWidget3 = MainMIDlet.getWidget("sqga");
                if (localWidget3 == null) {
                    localWidget3 = MainMIDlet.openFrame("sqga", null);
                }
                final LayoutPanel horizontalPanel2 = (LayoutPanel) localWidget3.findByName("bplt");
                horizontalPanel2.invalidateAncestors();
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
                    // Large screens show the id in "mid" and the grade in "four"; others show the
                    // grade in "mid".
                    if (MainMIDlet.isLargeScreen()) {
                        nodeE5.setString("left", nodeE5.getName());
                        nodeE5.setLong("mid", nodeE5.getId());
                        nodeE5.setLong("right", nodeE5.getInt("num"));
                        nodeE5.setValue("four", nodeE5.getGrade());
                    }
                    else {
                        nodeE5.setString("left", nodeE5.getName());
                        nodeE5.setValue("mid", nodeE5.getGrade());
                        nodeE5.setLong("right", nodeE5.getInt("num"));
                    }
                    horizontalPanel2.addItem(nodeE5);
                }
                break;
            }
            default: {
                flag1 = false;
                break;
            }
            case 3079: {
                final Widget widget6 = MainMIDlet.getWidget("gang");
                if (widget6 != null && selectedItem != null) {
                    MainFrameController.instance.consumeItem(widget6.findByName("cylt"), selectedItem, "", new Integer(0));
                    break;
                }
                break;
            }
        }
        return flag1;
    }


    /**
     * Same value as fmailTag; handleCommand3 compares tags with this copy.
     */
    public static String fmailTab = "fmail";
    public Widget buttonC;
    public Widget buttonD;
    public Widget buttonK;
    public Widget buttonRoot;
    public Widget buttonNum;
    public Widget buttonPet;
    public Widget joystickPad;
    public Widget buttonTitle;
    public AnimatedSprite dianjiAnim;
    public Widget buttonZone;

    public Widget smapButton;
    public Widget rtmeButton;
    public Widget rtkmButton;
    public Widget rtsyButton;
    public Widget petHead;
    public Widget muredButton;
    public Widget buttonT;

    /**
     * Friend or blacklist row picked on the "frdy" screen; the friend actions use it, and replies
     * 4105 and 4107 remove it from its list.
     */
    protected DataRecord _currentPlayer;
    /**
     * Label on the map screen found by loadRiskScreen and changed by packet 3071.
     */
    public EditBox bzxd;
    protected ValueNode mapNode;
    protected String label;

    /**
     * Which friend list, "hy" or "hmd", a typed page number is for; set by "jump" and read by
     * "onac".
     */
    String pageCmd;

    /**
     * Commands of the social screen ("frdy"): switching between friends and blacklist, row menus,
     * adding and removing names, messaging, paging and team actions on the picked row. Returns
     * false while the screen is closed.
     */
    protected boolean handleCommand3(Object command, Object[] args) {
        Widget myVar;
        ValueNode mapObjNote = null;
        myVar = MainMIDlet.getWidget("frdy");
        if (myVar == null) {
            return false;
        }
        // The owner's "tag" decides which item sets the row menus show.
        mapObjNote = myVar.getOwner();

        if ("chag".equals(command)) {
            ScrollPane sc = (ScrollPane) myVar.findByName("iner");
            ChainEffect cfEffect = (ChainEffect) sc.getContent().getFirstChild();
            cfEffect.focusNext();
            return true;
        }

        // friend list: reload the current page
        else if ("sthyou".equals(command)) {
            _currentPlayer = null;
            myVar.findByName("hylt").setVisible(true);
            myVar.findByName("helt").setVisible(false);
            MainFrameController.instance.finishPaging((LayoutPanel) myVar.findByName("hylt"));
            sender.newMessage((byte) 16, (byte) 8).writeShort(MainFrameController.instance.pageOffset()).enqueue();
            return true;
        }
        // blacklist: reload the current page
        else if ("sthmd".equals(command)) {
            _currentPlayer = null;
            myVar.findByName("hylt").setVisible(false);
            myVar.findByName("helt").setVisible(true);
            MainFrameController.instance.finishPaging((LayoutPanel) myVar.findByName("helt"));
            sender.newMessage((byte) 16, (byte) 10).writeShort(MainFrameController.instance.pageOffset()).enqueue();
            return true;
        }

        else if ("schat".equals(command)) {
            // Private chat with the picked friend: the screen is closed first, by detaching on
            // large screens and by going back elsewhere.
            if (MainMIDlet.isLargeScreen()) {
                myVar.detach();
            } else {
                UiLoader.handleAction(new NamedArgs("!back"));
            }
            ChatPanel.instance.setCurrentTarget(_currentPlayer.getName());
            return true;
        }
        else if ("smail".equals(command)) {
            // Mail: the screen is closed and the picked name put into "snam" of the mail editor,
            // the "msed" popup on large screens and the screen returned to elsewhere.
            if (MainMIDlet.isLargeScreen()) {
                myVar.detach();
                Widget popup = MainMIDlet.getWidget("msed");
                if (popup != null) {
                    popup.getOwner().setValue("snam", _currentPlayer.getName());
                }
            } else {
                UiLoader.handleAction(new NamedArgs("!back"));
                UiLoader.getCurrentScreen().getOwner().setValue("snam", _currentPlayer.getName());
            }
            return true;
        }

        // a friend list entry was selected
        else if ("sthylt".equals(command)) {
            String[] extraItems = new String[]{"item9", "item6"};
            boolean b1 = MainFrameController.instance.hasPreviousPage();
            boolean b2 = MainFrameController.instance.hasNextPage();
            boolean b3 = MainFrameController.instance.isMultiPage();
            // Rows accepted by isCurrentScreen turn to the next page instead of being picked.
            if (MainFrameController.instance.isCurrentScreen((ValueNode) ((DataRecord) args[0]))) {
                sender.newMessage((byte) 16, (byte) 8).writeShort(MainFrameController.instance.nextPage()).enqueue();
                _currentPlayer = null;
                return true;
            }
            _currentPlayer = (DataRecord) args[0];
            MainMIDlet.getInstance();
            // Large screens show the "hymu" popup of the GameScreen, bound to the picked row;
            // mid-size screens show the Menu2 popup; small screens use the frame itself.
            if (!MainMIDlet.isSmallScreen()) {
                if (MainMIDlet.isLargeScreen()) {
                    PopupBox menuButton = ((GameScreen) myVar).getButton("hymu");
                    myVar = menuButton;
                    myVar.setOwnerContainer(_currentPlayer);
                    MainMIDlet.showPopup(menuButton);
                } else {
                    PopupBox menuPanel = ((Menu2) myVar).getPopupByName("hymu");
                    myVar = menuPanel;
                    MainMIDlet.showPopup(menuPanel);
                }
            }

            String[] enables;
            String[] disables;
            if (mapObjNote.getString("tag").equals(chatTab)) {
                enables = new String[]{((b1) ? "item3" : null), ((b2) ? "item4" : null), ((b3) ? "item5" : null), "item7",};
                disables = new String[]{"item1", "item0", "item2",((b1) ? null : "item3"), ((b2) ? null : "item4"), ((b3) ? null : "item5"), "item8", "item10", "item11", "item12"};
                MainFrameController.applyToggleStates(myVar, null, extraItems);
            } else if (mapObjNote.getString("tag").equals(fmailTab)) {
                enables = new String[]{((b1) ? "item3" : null), ((b2) ? "item4" : null), ((b3) ? "item5" : null), "item8",};
                disables = new String[]{"item1", "item0", "item2",((b1) ? null : "item3"), ((b2) ? null : "item4"), ((b3) ? null : "item5"), "item6", "item7", "item10", "item11", "item12"};
                MainFrameController.applyToggleStates(myVar, null, extraItems);
            } else {
                enables = new String[]{"item1", "item0", "item2", ((b1) ? "item3" : null), ((b2) ? "item4" : null), ((b3) ? "item5" : null), "item6", "item9", "item10", "item11", "item12"};
                disables = new String[]{((b1) ? null : "item3"), ((b2) ? null : "item4"), ((b3 == false) ? "item5" : null), "item7", "item8"};
            }
            MainFrameController.setComponentsVisible(myVar, enables, disables);
            MainFrameController.applyToggleStates(myVar, enables, disables);


            return true;
        }
        // a blacklist entry was selected
        else if ("sthmdlt".equals(command)) {

            // With the chat or mail tag, picking a blacklist row only switches "hmu0" and "hmu9"
            // and picks nothing.
            String id = mapObjNote.getString("tag");
            if (chatTab.equals(id) || fmailTab.equals(id)) {
                MainFrameController.applyToggleStates(myVar, null, new String[]{"hmu0", "hmu9"});
                return true;
            }
            boolean isPrev = MainFrameController.instance.hasPreviousPage();
            boolean isNext = MainFrameController.instance.hasNextPage();
            boolean isMulti =  MainFrameController.instance.isMultiPage();
            String[] enables;
            String[] disables;
            if (MainFrameController.instance.isCurrentScreen((ValueNode) ((DataRecord) args[0]))) {
                sender.newMessage((byte) 16, (byte) 10).writeShort(MainFrameController.instance.nextPage()).enqueue();
                _currentPlayer = null;
                return true;
            }
            _currentPlayer = (DataRecord) args[0];

            enables = new String[]{("hmu0"), ("hmu1"), ("hmu2"),((isPrev) ? "hmu3" : null), ((isNext) ? "hmu4" : null), ((isMulti) ? "hmu5" : null), "hmu9"};
            disables = new String[]{((isPrev) ? null : "hmu3"), ((isNext) ? null : "hmu4"), ((isMulti) ? null : "hmu5")};
            MainMIDlet.getInstance();
            if (!MainMIDlet.isSmallScreen() && !MainMIDlet.isLargeScreen()) {
                PopupBox menuPanel = ((Menu2) myVar).getPopupByName("hmdmu");
                myVar = menuPanel;
                MainMIDlet.showPopup(menuPanel);
            }
            MainFrameController.setComponentsVisible(myVar, enables, disables);
            MainFrameController.applyToggleStates(myVar, enables, disables);
            return true;
        }
        else if ("addfrid".equals(command)) {
            MainMIDlet.getInstance();
            // Large and small screens take the name from the "item9" field; mid-size screens open
            // a six-character text field that commits as "addfridtx".
            if (MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen()) {
                sendMessage(((TextFieldWidget) myVar.findByName("item9")).getLabel());
            } else {
                TextFieldWidget jTextfield = new TextFieldWidget();
                jTextfield.setMaxLength(6);
                jTextfield.setOnCommit("addfridtx(this)");
                jTextfield.fireAction();
            }
            return true;
        }
        else if ("addfridtx".equals(command)) {
            sendMessage(((TextFieldWidget) args[0]).getLabel());
            return true;
        }
        else if ("addhmd".equals(command)) {
            MainMIDlet.getInstance();
            if (MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen()) {
                sendText(((TextFieldWidget) myVar.findByName("hmu9")).getLabel());
            } else {
                // keypad devices enter the name in a separate text box
                TextFieldWidget create = new TextFieldWidget();
                create.setMaxLength(6);
                create.setOnCommit("addhmdtx(this)");
                create.fireAction();
            }
            return true;
        }

        else if ("addhmdtx".equals(command)) {
            sendText(((TextFieldWidget) args[0]).getLabel());
            return true;
        } else if ("look".equals(command)) {
            // On large screens the row comes as args[0]; elsewhere the row picked earlier is used.
            if ((MainMIDlet.isLargeScreen()) && (args[0] != null)) {
                _currentPlayer = (DataRecord) args[0];
            }
            if (_currentPlayer != null) {
                GameController.getItemMenu();
            }
            return true;
        }
        else if ("igameinfo".equals(command)) {
            if (_currentPlayer != null) {
                sendCountRequest(_currentPlayer.getId());
            }
            return true;
        }
        else if ("iroleinfo".equals(command)) {
            if (_currentPlayer != null) {
                GameController.instance.openMenuPanel(_currentPlayer.getId());
            }
            return true;
        }

        else if ("chat".equals(command)) {
            if ((MainMIDlet.isLargeScreen()) && (args[0] != null)) {
                _currentPlayer = (DataRecord) args[0];
            }
            if (_currentPlayer != null) {
                ChatPanel.instance.openPrivate(_currentPlayer.getName());
            }
            return true;
        }
        else if ("delfrid".equals(command)) {
            if ((MainMIDlet.isLargeScreen()) && (args[0] != null)) {
                _currentPlayer = (DataRecord) args[0];
            }
            if (_currentPlayer != null) {
                sender.newMessage((byte) 16, (byte) 9).writeInt(_currentPlayer.getId()).enqueue();
            }
            return true;
        }
        else if ("delhmd".equals(command)) {
            if (MainMIDlet.isLargeScreen()) {
                _currentPlayer = (DataRecord) args[0];
            }
            if (_currentPlayer != null) {
                sender.newMessage((byte) 16, (byte) 11).writeInt(_currentPlayer.getId()).enqueue();
            }
            return true;
        }

        else if ("pgup".equals(command)) {
            // args[0] names the list: "hy" pages friends with route (16,8), "hmd" the blacklist
            // with (16,10); anything else is claimed and ignored.
            String s = (String) args[0];
            if ("hy".equals(s)) {
                sender.newMessage((byte) 16, (byte) 8).writeShort(MainFrameController.instance.previousPage()).enqueue();
                return true;
            } else if ("hmd".equals(s)) {
                sender.newMessage((byte) 16, (byte) 10).writeShort(MainFrameController.instance.previousPage()).enqueue();
                return true;
            } else {
                return true;
            }


        }
        else if ("pgdw".equals(command)) {
            String s = (String) args[0];
            if ("hy".equals(s)) {
                sender.newMessage((byte) 16, (byte) 8).writeShort(MainFrameController.instance.nextPage()).enqueue();
                return true;
            } else if ("hmd".equals(s)) {
                sender.newMessage((byte) 16, (byte) 10).writeShort(MainFrameController.instance.nextPage()).enqueue();
                return true;
            } else {
                return true;
            }

        }
        // ask for a page number; the answer arrives as "onac"
        else if ("jump".equals(command)) {
            pageCmd = (String) args[0];
            MainMIDlet.showInput("", 1, MainFrameController.instance.getPageCount(), null, "Nh\u1eadp s\u1ed1 trang");
            return true;
        }
        else if (MainMIDlet.handleInputKey(command, args)) {
            return true;
        }
        else if ("onac".equals(command)) {
            // The typed page is applied only when isPageValid accepts it, then requested for the
            // list named in pageCmd.
            int num = MainMIDlet.getInputValue();
            if (MainFrameController.instance.isPageValid(num)) {
                MainFrameController.instance.currentPage = num;
                if ("hy".equals(pageCmd)) {
                    sender.newMessage((byte) 16, (byte) 8).writeShort(MainFrameController.instance.pageOffset()).enqueue();


                } else if ("hmd".equals(pageCmd)) {
                    sender.newMessage((byte) 16, (byte) 10).writeShort(MainFrameController.instance.pageOffset()).enqueue();

                } else {
                    return true;
                }

            }
            return true;
        }
        else if ("cgam".equals(command)) {
            // Closes the game hub through reset(), which also empties the avatar cache.
            reset();
            return true;
        }

        else if ("addteam".equals(command)) {
            // Join (16,3) and invite (16,4) with the picked friend's id, the same routes as
            // "jnteam" and "ivteam" on the map.
            if (_currentPlayer != null) {
                sender.newMessage((byte) 16, (byte) 3).writeInt(_currentPlayer.getId()).enqueue();
            }
            return true;
        }
        else if ("yqteam".equals(command)) {
            if (_currentPlayer != null) {
                sender.newMessage((byte) 16, (byte) 4).writeInt(_currentPlayer.getId()).enqueue();
            }
            return true;
        }
        else if ("addbt".equals(command)) {
            // Passes the picked id to ActionHandler.sendCommand with an empty string; the false
            // result lets accepts keep asking later handlers.
            if (_currentPlayer != null) {
                ActionHandler.sendCommand("", _currentPlayer.getId());
            }
            return false;
        }
        return false;
    }

    // loads the "risk" frame once and caches its widgets and images
    public final Menu2 loadRiskScreen() {
        // Everything below runs once per load; release() sets frame to null so the next call
        // rebuilds and rewires it.
        if (frame == null) {
            frame = MainMIDlet.loadFrame("risk", null);
            smapButton = frame.findByName("smap");
            rtmeButton = frame.findByName("rtme");
            rtkmButton = frame.findByName("rtkm");
            rtsyButton = frame.findByName("rtsy");
            buttonP = frame.findByName("rhead");
            petHead = frame.findByName("phead");
            muredButton = frame.findByName("mured");
            statusPanel = frame.findByName("bful");
            buttonPrice = frame.findByName("ppos");

            buttonTitle = frame.findByName("rtra");

            buttonOk = frame.findByName("onme");
            buttonNum = frame.findByName("mapn");
            // buttonRoot is the "tkzy" task panel item that onShow and buildFindWaysList need.
            buttonRoot = frame.getItem("tkzy");
            buttonTip = frame.findByName("roleupge");
            buttonZone = frame.findByName("sevshow");
            bzxd = ((EditBox) frame.findByName("bzxd"));

            MainMIDlet.getInstance();

            if (MainMIDlet.isLargeScreen()) {
                joystickPad = frame.findByName("opte");
                joystickBase = (BaseImage) ResourceCache.instance.getResourceDirect("ui_op_00.cpng");
                joystickKnob = (BaseImage) ResourceCache.instance.getResourceDirect("ui_op_10.cpng");
                // The idle joystick images are copies with alpha 100, kept beside the full images.
                joystickIdleBase = (BaseImage) joystickBase.copyTo((AbstractResource) null, true);
                joystickIdleBase.setAlpha(100);
                joystickIdleKnob = (BaseImage) joystickKnob.copyTo((AbstractResource) null, true);
                joystickIdleKnob.setAlpha(100);
                bagPanel2 = frame.findByName("slmap");
                buttonK = frame.findByName("goroinfo");
                buttonL = frame.findByName("gopeinfo");

                buttonPet = frame.findByName("clogs");
                clogs1 = frame.findByName("clogs1");

                flybu = frame.findByName("flybu");
                if (flybu != null) {
                    if (Player.localPlayer.getShort("grade") >= 20) {
                        flybu.setVisible(true);
                    } else {
                        flybu.setVisible(false);
                    }
                }
            } else {
                MainMIDlet.getInstance();
                // Other screens fill the "rech" panel with payment products listed in "pay.bprp".
                PropertyBundle pay = (PropertyBundle) ResourceCache.instance.getResourceDirect("pay.bprp");
                // payment items are looked up per channel, falling back to the default list
                String key = "mitems." + ((MainMIDlet.channelCode.indexOf(".") == -1) ? MainMIDlet.channelCode : MainMIDlet.channelCode.substring(0, MainMIDlet.channelCode.indexOf(".")));
                // The value may be one String or an array; "mitems" is the fallback when the
                // channel key gives none. E.g. channelCode "abc.1" looks up "mitems.abc", and a
                // code without a dot is used whole.
                Object obj = pay.getObject((Object) key);
                String[] items;
                if (obj instanceof String) {
                    items = new String[1];
                    items[0] = (String) obj;
                } else {
                    items = pay.getStringArray(key);
                }
                if (items == null) {
                    items = pay.getStringArray("mitems");
                }
                if (items != null) {
                    LayoutPanel layoutPanel = (LayoutPanel) frame.findByName("rech");
                    int num = 1;
                    if (layoutPanel != null) {
                        Widget recordItem = layoutPanel.findByName("czjl");
                        int[] keyCodes = new int[]{0, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288};
                        for (int i = 0; i < items.length; ++i) {
                            ValueNode load = new ValueNode();
                            load.setValue("type", items[i]);
                            // Each product name is itself a key whose array gives the title in [0]
                            // and the option in [1].
                            String[] itemInfo = pay.getStringArray(items[i]);
                            load.setValue("opt", itemInfo[1]);
                            MainMIDlet.getInstance();
                            if (MainMIDlet.isSmallScreen()) {
                                itemInfo[0] = MainFrameController.cutAtLast(itemInfo[0], "N\u1ea1p th\u1ebb ");
                                load.setValue("title", itemInfo[0]);
                                layoutPanel.addItem(load).setOwnerContainer(load);
                            } else {
                                // Screens other than small ones number the titles from 1 and give
                                // each row the property keyCodes[num], so the first row gets 1024
                                // and the second 2048.
                                load.setValue("title", num + itemInfo[0]);
                                Widget item = layoutPanel.addItem(load);
                                item.setOwnerContainer(load);
                                item.setProperty(keyCodes[num], "key");
                                num++;
                            }
                        }
                        MainMIDlet.getInstance();
                        if (MainMIDlet.isSmallScreen()) {
                            // The record item "czjl" goes after the products; on screens other
                            // than small ones it takes the next number and key code.
                            layoutPanel.addChild(recordItem);
                        } else {
                            String title = ((TextWidget) recordItem.findByName("title")).getText();
                            ((TextWidget) recordItem.findByName("title")).setText(num + title);
                            layoutPanel.addChild(recordItem).setProperty(keyCodes[num], "key");
                        }
                        MainMIDlet.getInstance();
                        if (MainMIDlet.isSmallScreen()) {
                            // pad the list with empty rows before the last item
                            Widget tailItem = layoutPanel.findByName("fhsj");
                            // Small screens pad with empty rows from items.length + 2 up to 11,
                            // e.g. 3 products give 7 empty rows, then re-add "fhsj" at the end.
                            for (int i = items.length + 2; i < 12; ++i) {
                                ValueNode emptyNode = new ValueNode();
                                layoutPanel.addItem(emptyNode).setOwnerContainer(emptyNode);
                            }
                            layoutPanel.addChild(tailItem);
                        }
                    }
                }
            }
            // The six bar images are stored on RiskScene's static fields.
            RiskScene.healthBar = ResourceCache.instance.getResource("ui_hp_1.cpng").getImage();
            RiskScene.staminaBar = ResourceCache.instance.getResource("ui_mp_1.cpng").getImage();
            RiskScene.moraleBar = ResourceCache.instance.getResource("ui_ex_1.cpng").getImage();
            RiskScene.healthBarAlt = ResourceCache.instance.getResource("ui_hp_01.cpng").getImage();
            RiskScene.staminaBarAlt = ResourceCache.instance.getResource("ui_mp_01.cpng").getImage();
            RiskScene.moraleBarAlt = ResourceCache.instance.getResource("ui_ex_01.cpng").getImage();

            // buttonP and petHead are used without null checks, so the "risk" frame must contain
            // "rhead" and "phead".
            buttonT = buttonP.findByName("hanmt");
            buttonU = buttonP.findByName("hpc");
            buttonV = buttonP.findByName("mpc");
            buttonW = buttonP.findByName("expc");
            buttonX = buttonP.findByName("levc");
            bankPanel = buttonP.findByName("radd");
            zonePanel = buttonP.findByName("radd1");
            // "radd" and "radd1" start hidden through setVisibleRaw, as do "padd" and "padd1"
            // below.
            if (bankPanel != null) {
                bankPanel.setVisibleRaw(false);
            }
            if (zonePanel != null) {
                zonePanel.setVisibleRaw(false);
            }
            hanmtList = ((ContentBox) petHead.findByName("hanmt"));
            petTitle = (TextWidget) petHead.findByName("name");
            buttonB = petHead.findByName("hpc");
            buttonC = petHead.findByName("mpc");
            buttonD = petHead.findByName("expc");
            buttonE = petHead.findByName("levc");
            buttonF = petHead.findByName("padd");
            buttonG = petHead.findByName("padd1");
            if (buttonF != null) {
                buttonF.setVisibleRaw(false);
            }
            if (buttonG != null) {
                buttonG.setVisibleRaw(false);
            }
            listPanel = ResourceCache.instance.getResource("ui_p_full.cpng").getImage();
            MainMIDlet.getInstance();
            // The "dianji" animation is loaded only on large and small screens.
            if (MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen()) {
                dianjiAnim = (AnimatedSprite) ResourceCache.instance.getResourceDirect("dianji.anmt");
            }
        }
        return frame;
    }

    /**
     * Team packets: re-requests, the own team list, search results and team notices; returns false
     * for other routes.
     */
    protected boolean handlePacket3(Packet packet) {
        String id;
        switch (packet.getRoute()) {
            case 0x1005:
            case 0x1010:
            case 0x1011:
            case 0x1013:
                // These routes only ask for the team list again, through "go team".
                handleGoCommand("go", new String[]{"team"});
                return true;
            // own team members
            case 0x100E: {
                Widget widget = MainMIDlet.getWidget("team");
                // The picked member is forgotten because the rows are rebuilt.
                cardState = null;
                if (widget == null) {
                    widget = MainMIDlet.openFrame("team", new ValueNode());
                }
                LayoutPanel layoutPanel = ((LayoutPanel) widget.findByName("mytmlt"));
                layoutPanel.invalidateAncestors();
                short num1 = packet.readShort();
                for (short i = 0; i < num1; ++i) {
                    Player node = new Player();
                    int id2 = packet.readInt();
                    String name = packet.readString();
                    short sta = packet.readShort();
                    String s3 = packet.readString();
                    String s5 = packet.readString();
                    int petId = packet.readInt();
                    // Members are read in all cases but listed only when the team has more than
                    // one; "memb" keeps that count for "slmytm".
                    if (num1 > 1) {
                        node.setInt2("id", id2);
                        node.setString("name", name);
                        node.setInt2("petid", petId);
                        node.setInt2("memb", num1);
                        // bit 2 of the state marks a member who is temporarily away
                        if (i != 0 || (sta & 0x2) == 0x2) {
                            if ((sta & 0x2) == 0x2) {
                                node.setValue("left", name + "[T\u1ea1m tho\u00e1t]");
                            } else {
                                node.setValue("left", name);
                            }
                        } else {
                            // The first member, when not away, gets the leader suffix.
                            node.setValue("left", name + "[\u0110\u1ed9i tr\u01b0\u1edfn]");
                        }
                        node.setValue("right", s3);
                        node.setValue("mid", s5);
                        layoutPanel.addItem(node);
                    }
                }
                // After the rows comes the team's zone tag, stored with its title (empty when
                // none) and its description text, which is empty for an empty tag.
                String str1 = packet.readString();
                widget.getOwner().setValue("zfnam", TextConfig.getGlobalTitle(str1) == null ? "" : TextConfig.getGlobalTitle(str1));
                widget.getOwner().setValue("zftag", str1);
                widget.getOwner().setValue("desc", str1.equals("") ? "" : UiLoader.translate(str1 + "_mes"));
                MainMIDlet.getInstance();
                // Small screens disable the member and search actions until a row is picked.
                if (MainMIDlet.isSmallScreen()) {

                    id = "rinftm";
                    String id1 = "prvtm";
                    String id2 = "apptm";
                    String id3 = "kicktm";
                    String id4 = "awaytm";
                    String id5 = "retntm";
                    String id6 = "leavtm";
                    MainFrameController.applyToggleStates(widget, null, new String[]{id, id1, id2, id3, id4, id5, id6});
                    id = "tminfo";
                    id1 = "jnteam";
                    MainFrameController.applyToggleStates(widget, null, new String[]{id, id1});
                }
                return true;
            }
            // teams found by search
            case 0x100F: {
                LayoutPanel layoutPanel = ((LayoutPanel) UiLoader.getCurrentScreen().findByName("fdtmlt"));
                layoutPanel.invalidateAncestors();
                short num2 = packet.readShort();
                for (short i = 0; i < num2; ++i) {
                    Player node = new Player();
                    node.setInt2("id", packet.readInt());
                    node.setValue("left", packet.readString());
                    node.setValue("mid", packet.readString());
                    node.setValue("right", packet.readString());
                    layoutPanel.addItem(node);
                }
                // An empty search result shows a message over the cleared list.
                if (num2 == 0) {
                    MainMIDlet.showInfoNoIcon("Không có đội nào để vào");
                }
                return true;
            }

            // 0x1012: team notice in an alert.
            case 0x1012: {
                String tab =packet.readString();
                MainMIDlet.showAlertSafe(tab, new String[]{"Quay l\u1ea1i"}, new String[]{"close"});
                return true;
            }
        }
        return false;
    }


    // Handles the commands of the team screen.
    protected boolean handleTeamAction(Object msg, Object[] args) {
        Widget team = MainMIDlet.getWidget("team");
        if (team == null) {
            return false;
        }

        ValueNode dict = team.getOwner();
         if ("chgtm".equals(msg)) {
                 Widget scn = UiLoader.getCurrentScreen();
                 ScrollPane sip = (ScrollPane) scn.findByName("inar");

                ((ChainEffect) sip.getContent().getFirstChild()).focusNext();
             return true;
         }
         else if ("fdtm".equals(msg)) {
             sender.newMessage((byte) 16, (byte) 15).enqueue();
             return true;
         }
         else if ("chsezf".equals(msg)) {
             // No popup while the player has no zones; otherwise it lists a "Không" row with an
             // empty tag first, then each zone with its title, selecting the row that matches the
             // team's "zftag".
             if (Player.localPlayer.getZones().size() == 0) {
                 return true;
             }

             PopupBox pb = (PopupBox) MainMIDlet.createPopup(
                 "zfxz",new ValueNode());
             LayoutPanel list = ( (LayoutPanel) pb.findByName("mlst"));
             list.invalidateAncestors();
             DataRecord zoneInfo = new DataRecord();
             zoneInfo.setValue("txt", "Không");
             zoneInfo.setValue("tag", "");
             list.addItem(zoneInfo);
             for (int i = 0; i < Player.localPlayer.getZones().size();
                  i++) {
                 String zoneTag = (String) Player.localPlayer.
                     getZones().get(i);
                 zoneInfo = new DataRecord();
                 zoneInfo.setValue("txt", TextConfig.getGlobalTitle(zoneTag));
                 zoneInfo.setValue("tag", zoneTag);
                 Widget btn = list.addItem(zoneInfo);
                 // mark the zone that is currently set
                 if (zoneTag.equals(dict.getString("zftag"))) {
                   ( (ActionWidget) btn).setSelected(true);
                 }

             }
             MainMIDlet.showPopup(pb);

            return true;
        }
        else if("chose".equals(msg)){
            // Zone row picked in the popup: remembered in activeActivity and its description
            // shown; nothing is sent until "setzf".
            DataRecord childData=(DataRecord)args[0];
           activeActivity = childData;
           String
                tag = childData.getString2("tag");
            MainMIDlet.getWidget("zfxz").getOwner().setValue("desc",tag.equals(""
                ) ? "" : UiLoader.translate(tag + "_mes"));
            return true;
        }
         else if ("setzf".equals(msg)) {
             if(activeActivity==null)return true;
             String tag=activeActivity.getString2("tag");
             sender.newMessage((byte) 16, (byte) 40).
                 writeString(tag).enqueue();
             dict.setValue("zfnam", TextConfig.getGlobalTitle(tag) == null ? "" : TextConfig.getGlobalTitle(tag));
             dict.setValue("zftag", tag);
             dict.setValue("desc",tag.equals(""
                 )?"":UiLoader.translate(tag+"_mes"));
                return true;
         } else if ("setz".equals(msg)) {
           String tag = ( (DataRecord) args[0]).getString2("tag");
           sender.newMessage((byte) 16, (byte) 40).
               writeString(tag).enqueue();
           dict.setValue("zfnam",TextConfig.getGlobalTitle(tag) == null ? "" :
                  TextConfig.getGlobalTitle(tag));
           dict.setValue("zftag", tag);
           return true;
         } else if ("ck".equals(msg)) {
           String
               tag = ( (DataRecord) args[0]).getString2("tag");
           if (!tag.equals("")) {
               MainMIDlet.showAlertSafe(UiLoader.translate(tag + "_mes"),
                   new String[] {"Quay lại"}, new String[] {"close"});
           }
           return true;
        }
        else if ("slmytm".equals(msg)) {
            cardState = (Player) args[0];
            // A one-member team gets no menu.
            if (cardState.getInt2("memb") == 1) {
                return true;
            }
            PopupBox pb = null;
            String[] rns = null, fcs = null, ens = null, dis = null;
            MainMIDlet.getInstance();
            // Small screens change the items on the team screen itself; others fill and show the
            // "mytmmn" popup. The choice depends on whether the picked member is the local player
            // and on whether the local player isLeader() or isAway().
            if (MainMIDlet.isSmallScreen()) {

                if (cardState.getId() == Player.localPlayer.getId()) { //self
                    if (Player.localPlayer.isLeader()) {
                        rns = new String[] {"retntm"};
                        fcs = new String[] {"awaytm"};
                        ens = new String[] {"leavtm", "retntm"};
                        dis = new String[] {"rinftm", "prvtm", "apptm", "kicktm", "awaytm"};
                    }
                    else if (Player.localPlayer.isAway()) {
                        fcs = new String[] {"retntm"};
                        ens = new String[] {"leavtm"};
                        dis = new String[] {"rinftm", "prvtm", "apptm", "kicktm", "awaytm", "retntm"};
                    } else {
                        rns = new String[] {"awaytm"};
                        fcs = new String[] {"retntm"};
                        ens = new String[] {"leavtm", "awaytm"};
                        dis = new String[] {"rinftm", "prvtm", "apptm", "kicktm", "retntm"};
                    }

                } else {
                    if (Player.localPlayer.isLeader()) {
                        rns = new String[] {"retntm"};
                        fcs = new String[] {"awaytm"};
                        ens = new String[] {"rinftm", "prvtm", "awaytm", "leavtm"};
                        dis = new String[] {"apptm", "kicktm"};
                    }
                    else if (Player.localPlayer.isAway()) {
                        rns = new String[] {"awaytm"};
                        fcs = new String[] {"retntm"};
                        ens = new String[] {"rinftm", "apptm", "prvtm", "kicktm", "leavtm"};
                        dis = new String[] {"awaytm"};
                    } else {
                        rns = new String[] {"awaytm"};
                        fcs = new String[] {"retntm"};
                        ens = new String[] {"rinftm", "prvtm", "leavtm"};
                        dis = new String[] {"apptm", "kicktm", "awaytm"};
                    }
                }
                MainFrameController.setComponentsVisible(team, rns, fcs);
                MainFrameController.applyToggleStates(team, ens, dis);

            } else {
                pb = UiLoader.getCurrentScreen().getPopupByName("mytmmn");

                if (cardState.getId() == Player.localPlayer.getId()) { //self
                    if (Player.localPlayer.isLeader()) {
                        ens = new String[] {"retntm", "leavtm"};
                        dis = new String[] {"rinftm", "prvtm", "apptm", "kicktm", "awaytm"};
                    }
                    else if (Player.localPlayer.isAway()) {
                        ens = new String[] {"leavtm"};
                        dis = new String[] {"rinftm", "prvtm", "apptm", "kicktm", "awaytm", "retntm"};
                    } else {
                        ens = new String[] {"awaytm", "leavtm"};
                        dis = new String[] {"rinftm", "prvtm", "apptm", "kicktm", "retntm"};
                    }
                } else {
                    if (Player.localPlayer.isLeader()) {
                        ens = new String[] {"rinftm", "prvtm", "leavtm"};
                        dis = new String[] {"awaytm", "retntm", "apptm", "kicktm"};
                        }
                    else if (Player.localPlayer.isAway()) {
                        ens = new String[] {"rinftm", "prvtm", "leavtm", "apptm",
                            "kicktm"};
                        dis = new String[] {"awaytm", "retntm"};
                    } else {
                        ens = new String[] {"rinftm", "prvtm", "leavtm"};
                        dis = new String[] {"awaytm", "retntm", "apptm", "kicktm"};
                    }
                }

                MainFrameController.setComponentsVisible(pb, ens, dis);

                MainMIDlet.showPopup(pb);
            }
            return true;
        } else if ("slfdtm".equals(msg)) {
            // Search result picked: small screens enable "tminfo" and "jnteam"; others show
            // "fdtmmn".
            cardState = (Player) args[0];
            if(cardState==null)return true;
            String[] ens=null,dis=null;
            MainMIDlet.getInstance();
            if (MainMIDlet.isSmallScreen()) {
                 ens = new String[] {"tminfo","jnteam"};
                MainFrameController.applyToggleStates(team, ens, dis);
            }
            else{
                MainMIDlet.showPopup(UiLoader.getCurrentScreen().getPopupByName("fdtmmn"));
            }

            return true;
        }
        else if ("apptm".equals(msg)) {
            // "apptm", "kicktm", "tminfo", "prvtm", "rinftm" and the info commands do nothing
            // while no member is picked.
            if(cardState==null)return true;
            sender.newMessage((byte) 16, (byte) 16).writeInt(cardState.getId()).enqueue();
            return true;
        } else if ("kicktm".equals(msg)) {
            if(cardState==null)return true;
            sender.newMessage((byte) 16, (byte) 5).writeInt(cardState.getId()).
                enqueue();
            return true;
        }
        else if("leavtm".equals(msg)){
            // Leaving sends the same route (16,5) as "kicktm", with the local player's own id.
            sender.newMessage((byte) 16, (byte) 5).
                writeInt(Player.localPlayer.getId()).enqueue();
            return true;
        }
        else if ("awaytm".equals(msg)) {
            sender.newMessage((byte) 16, (byte) 17).enqueue();
            return true;
        } else if ("retntm".equals(msg)) {
            sender.newMessage((byte) 16, (byte) 19).enqueue();
            return true;
        }
        else if ("tminfo".equals(msg)) {
            if(cardState==null)return true;
            sender.newMessage((byte) 16, (byte) 18).writeInt(cardState.getId()).enqueue();
            return true;
        }
        else if ("prvtm".equals(msg)) {
            if(cardState==null)return true;
            ChatPanel.instance.openPrivate(cardState.getName());
            return true;
        }
        else if ("rinftm".equals(msg)) {
            if(cardState==null)return true;
            GameController.instance.getItemMenu();
            return true;
        }
        else if ("igameinfo".equals(msg)) {
            if(cardState==null)return true;
            sendCountRequest(cardState.getId());
            return true;
        }
        else if ("iroleinfo".equals(msg)) {
            if(cardState==null)return true;
            GameController.instance.openMenuPanel(cardState.getId());
            return true;
        }

        return false;

     }

    public Widget titleLabel, infoPanel, pageLabel, tipLabel,
                     menuPanel, okButton, iconBox;
    public Image iconImage;

    // Handles the packets of the pay list screen.
    protected boolean handleEventPacketTrade(Packet msg) {
        switch (msg.getRoute()) {
        case 5121: {
            // 5121: payment rows. "paylt" is opened with footerPanel as owner unless already
            // current, and screens other than small ones show the owner's title without its first
            // character.
            Menu2 screen = UiLoader.getCurrentScreen();
            if (!"paylt".equals(screen.name)) {
                screen = MainMIDlet.openFrame("paylt", footerPanel);
                MainMIDlet.getInstance();
                if (!MainMIDlet.isSmallScreen()) {
                    String title = footerPanel.getString("title");
                    ((ActionWidget) screen.findByName("title")).setLabel(title.substring(1));
                }
            }
            ValueNode info = screen.getOwner();
            LayoutPanel list = (LayoutPanel) screen.findByName("list");
            list.invalidateAncestors();
            // Rows: id as short, money as int, "jyb" as short, label and "pram";
            // handlePaymentCommand reads them on "select".
            info.setValue("desc", msg.readString());
            short count = msg.readShort();
            for (int j = 0; j < count; ++j) {
                ValueNode item = new ValueNode();
                item.setValue("id", msg.readShort());
                item.setValue("money", msg.readInt());
                item.setValue("jyb", msg.readShort());
                item.setValue("left", msg.readString());
                item.setValue("pram", msg.readString());
                list.addItem(item);
            }
            // When the option is "pop" and there are no rows or canShowPayList() is false, the
            // description is shown in an alert instead of the list.
            if ("pop".equals(info.getString("opt")) && (count <= 0 || !MainMIDlet.canShowPayList())) {
                MainMIDlet.showAlertSafe(info.getString("desc"), new String[] {"Quay lại"}, new String[] {"close"});
            } else {
                MainMIDlet.showWidget(screen);
            }
            return true;
        }
        // 5122 is claimed without reading anything.
        case 5122:
            return true;
        case 5124: {
            LayoutPanel list = (LayoutPanel) UiLoader.getCurrentScreen().findByName("list");
            list.invalidateAncestors();
            short count = msg.readShort();
            for (int j = 0; j < count; ++j) {
                DataRecord dict = new DataRecord();
                dict.setValue("left", msg.readString());
                list.addItem(dict);
            }
            return true;
        }
        // 5126: two strings go to PayHandler.submit and a third is shown as a notice.
        case 5126: {
            String first = msg.readString();
            String second = msg.readString();
            String notice = msg.readString();
            PayHandler.submit(first, second);
            MainMIDlet.showInfoNoIcon(notice);
            return true;
        }
        default:
            return false;
        }
    }

         /**
          * Activity screen commands ("acti"): day picker, day change and activity details. Returns
          * false while the screen is closed or for other commands.
          */
         protected boolean handleClassAction(Object msg, Object[] args) {
                 Widget scn = (Widget) MainMIDlet.getWidget("acti");
                 if (scn != null) {
                         if ("setc".equals(msg)) {
                                 ActionWidget cb = (ActionWidget) scn
                                                 .findByName("cyclb");
                                 String selected = cb.getLabel();

                                 // The day label maps to a category name, "Thứ 2" or any unknown
                                 // label giving "0" and "Chủ nhật" giving "6"; except on small
                                 // screens the toggle of that name is selected in the "tmen"
                                 // popup.
                                 String category = "0";
                                 if ("Thứ 3".equals(selected)) {
                                         category = "1";
                                 } else if ("Thứ 4".equals(selected)) {
                                         category = "2";
                                 } else if ("Thứ 5".equals(selected)) {
                                         category = "3";
                                 }else if ("Thứ 6".equals(selected)) {
                                         category = "4";
                                 }
                                 else if ("Thứ 7".equals(selected)) {
                                         category = "5";
                                 }
                                 else if ("Chủ nhật".equals(selected)) {
                                         category = "6";
                                 }

                                 PopupBox frame = ((Menu2) scn)
                                                 .getPopupByName("tmen");
                                 MainMIDlet.getInstance();
                         if (! MainMIDlet.isSmallScreen()) {
                             Toggle r = (
                                             Toggle) frame
                                             .findByName(category);

                                     ( (ToggleGroup) frame.findByName("cycle"))
                                       .select(r, true);
                         }
                                 MainMIDlet.showPopup(frame);
                                 return true;
                         } else if ("set".equals(msg)) {

                                 // args[0] is the category index 0–6 and args[1] its label; the
                                 // list is refilled from that group of classItems.
                                 int category = Integer.parseInt( (String) args[0]);
                                 String label = (String) args[1];

                                 ActionWidget cb = (ActionWidget) scn
                                                 .findByName("cyclb");
                                 cb.setLabel(label);

                                 Menu2 frame = (Menu2) UiLoader.getCurrentScreen();
                                 LayoutPanel list = (LayoutPanel)frame.findByName("list");
                                 list.invalidateAncestors();
                                 for (int i = 0; i < classItems[category].length; ++i) {
                                         list.addItem(classItems[category][i]);

                                 }
                                 return true;
                         }
            else if ("show".equals(msg)) {
                 ValueNode bean = (ValueNode) args[0];
                int id=bean.getInt("cid");
                // Details come from cacheTable when present; otherwise route (16,21) asks and
                // reply 4117 shows and caches them.
                if(cacheTable.containsKey(new Integer(id))){
                  showInfoDialog(describeActivity((DataRecord)cacheTable.get(new Integer(id))));
                }
                else{
                  sender.newMessage((byte) 16, (byte) 21).writeInt(id).enqueue();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Friend, blacklist, "bsst" list and friendliness packets, plus the countdown notice; returns
     * false for other routes.
     */
    protected boolean handleFriendPacket(Packet msg){
        switch (msg.getRoute()) {
        case 4095: {

                    // 4095: starts the countdown notice. Any running 4368 task is removed first
                    // and a count of 0 or less stops there. Otherwise the task is scheduled with
                    // 60000L as delay and period and the count, and the notice starts at the
                    // count, e.g. 5, dropping by one per tick.
                    short count = msg.readShort();

                    if(TaskWorker.incWorker.hasTask(this, 4368)){
                    TaskWorker.incWorker.removeTask(this, 4368);
                    }
                    if(count<=0)return true;
                    TaskWorker.incWorker.schedule(this,
                            4368, 60000L, 60000L,
                            count);
                    RiskScene.cursorFrame=count;
                    showAnnouncement();

            return true;

        }
        // friend list page
            case 4104:
            {
                // 4104: a friend page; when the screen is closed the packet is claimed unread.
                Widget scn = ( (Widget) MainMIDlet.getWidget("frdy"));
                if (scn == null) {
                    return true;
                }

                String tag = scn.getOwner().getString("tag");

                String[] fcs = null, ens = null;
                // On small screens the row item sets follow the tag and are applied to each added
                // row.
                if (MainMIDlet.isSmallScreen()) {
                    String[] disables = new String[] {
                                        "item9", "item6", "hmu0", "hmu9",
                    };
                    if(chatTab.equals(tag)){
                     fcs = new String[] {
                                 "item7",
                         };
                         ens = new String[] {
                                 "item0", "item1", "item2", "item8",
                         };
                     MainFrameController.applyToggleStates(scn, null,
                          disables);
                    }
                    else if (fmailTag.equals(tag)) {
                        fcs = new String[] {
                                "item8",
                        };
                        ens = new String[] {
                                "item0", "item1", "item2", "item7",
                        };
                        MainFrameController.applyToggleStates(scn, null,
                             disables);
                    }
                    else{
fcs=new String[]{"item0","item1","item2",};
ens=new String[]{"item7","item8",};
                     MainFrameController.applyToggleStates(scn, disables,
                         null);
                    }


                }
                LayoutPanel
                        list = (
                                LayoutPanel) scn
                        .findByName("hylt");
                // Two page shorts, then the row count.
                MainFrameController.instance.updatePageLabel(list,
                        msg.readShort(), msg.readShort(),
                        scn
                        .findByName("page"));

                short count = msg.readShort();
                for (int j = 0; j < count; ++j) {
                    DataRecord dict = new DataRecord();
                    dict.setInt2("id", msg.readInt());
                    dict.setString("name", msg.readString());
                    dict.setInt2("yhdu", msg.readInt());

                    dict.setInt2("grade", msg.readShort());
                    dict.setValue("job", msg.readString());
                    dict.setValue("sex", msg.readString());
                    // Each row: id, name, "yhdu", grade, job, sex and an online byte.
                    dict.setInt2("online",(int)(msg.readByte()));
                    // Small screens show labelled texts and the avatar, grey when offline; others
                    // append "(Offline)" to offline names and show the bare numbers.
                    if(MainMIDlet.isSmallScreen()){
                        dict.setValue("left", dict.getName());
                        dict.setValue("mid","Độ thân thiết:"+dict.getInt2("yhdu"));
                        dict.setValue("right", "Cấp độ "+dict.getInt2("grade"));
                    }
                    else{
                        dict.setValue("left", dict.getName() + (dict.getByte("online") == 0 ?
                                "(Offline)" : ""));
                    dict.setValue("mid", dict.getInt2("yhdu"));
                    dict.setValue("right", dict.getInt2("grade"));
                    }
                    Widget btn=list.addItem(dict);
                    if(MainMIDlet.isSmallScreen()){
                        SpriteBox icon = (SpriteBox) btn.findByName("icon");
                        icon.setImage(loadAvatarIcon(dict, cache));
                        MainFrameController.setComponentsVisible(btn,fcs,ens);
                    }
                }
                MainFrameController.instance.refreshMoreItem(list);
                return true;
            }
            case 4105:{
            Widget scn = ( (Widget) MainMIDlet.getWidget("frdy"));
            if(scn==null)return true;
            LayoutPanel
                    list = ( (LayoutPanel) scn
                    .findByName("hylt"));
            // Removes the row picked earlier ("sthylt") and clears the selection so a later removal
            // packet cannot delete the same entry twice.
            list.removeItem(_currentPlayer);
            _currentPlayer=null;
            return true;
        }

        case 4106:{
            Widget scn = ( (Widget) MainMIDlet.getWidget("frdy"));
            if(scn==null)return true;
            LayoutPanel
                    list = ((LayoutPanel) scn.findByName("helt"));
            // 4106: a blacklist page laid out like the friend page, with the job text in the
            // middle column and an "icon" value of "ui_" + job + sex.
            MainFrameController.instance.updatePageLabel(list,
                    msg.readShort(), msg.readShort(),scn
                    .findByName("page"));
             String tag=scn.getOwner().getString("tag");
           String[] disables = new String[] {
                                                      "item9", "item6", "hmu0", "hmu9",
                                              };
            if(MainMIDlet.isSmallScreen()){
               if(chatTab.equals(tag)){

                MainFrameController.applyToggleStates(scn, null,
                     disables);
               } else if (fmailTag.equals(tag)) {
                   MainFrameController.applyToggleStates(scn, null,
                        disables);
               }
               else{
               MainFrameController.applyToggleStates(scn, disables,
                   null);
               }
            }
            short count = msg.readShort();
               for (int j = 0; j < count; ++j) {
                   DataRecord dict = new DataRecord();
                   dict.setInt2("id", msg.readInt());
                   dict.setString("name", msg.readString());

                   dict.setString("job", msg.readString());
                   dict.setInt2("grade", msg.readShort());
                   dict.setValue("sex", msg.readString());
                   dict.setInt2("online", (int)(msg.readByte()));

                   dict.setValue("icon","ui_"+dict.getString2("job")+dict.getString2("sex"));
          dict.setValue("left", dict.getName());
                   dict.setValue("mid", TextConfig.loadModule(dict.getString2("job")));
                   if(MainMIDlet.isSmallScreen())
                       dict.setValue("right", "Cấp độ :"+dict.getInt2("grade"));
                   else
                      dict.setValue("right", dict.getInt2("grade"));
                      Widget btn=list.addItem(dict);
                   if (MainMIDlet.isSmallScreen()) {
                       SpriteBox icon = (SpriteBox) btn.
                                        findByName("icon");
                       icon.setImage(loadAvatarIcon(dict, cache));
                   }
               }
            MainFrameController.instance.refreshMoreItem(list);
            return true;
        }
        case 4107:{
            Widget scn = ( (Widget) MainMIDlet.getWidget("frdy"));
            if(scn==null)return true;
            LayoutPanel
                    list =((LayoutPanel) scn.findByName("helt"));
            // 4107: removes the picked blacklist row and forgets it.
            list.removeItem(_currentPlayer);
            _currentPlayer=null;
            return true;
        }

        // 4108 and 4109 are claimed without reading.
        case 4108:
        return true;

        case 4109:
        return true;
        case 4125:
        // 4125 and 4129: a page of the "bsst" list, rows being id, name, grade and job.
        case 4129: {
            Widget bsst =
                    MainMIDlet.getWidget("bsst");
            LayoutPanel
                    list = ( (LayoutPanel) bsst
                    .findByName("list"));
            MainFrameController.instance.updatePageLabel(list,
                    msg.readShort(), msg.readShort(),bsst
                    .findByName("page"));


                short count = msg.readShort();
                for (int j = 0; j < count; ++j) {
                    DataRecord dict = new DataRecord();
                    dict.setInt2("id", msg.readInt());
                    dict.setValue("name", msg.readString());

                    dict.setInt2("grade", msg.readShort());
                    dict.setValue("job", msg.readString());

                    dict.setValue("left", dict.getName());
                    dict.setValue("mid", dict.getInt2("grade"));

                    dict.setValue("right",TextConfig.loadModule(dict.getString2("job")));
                    list.addItem(dict);
                }
            MainFrameController.instance.refreshMoreItem(list);
            return true;
        }
        case 4128: {
            Widget bsst = MainMIDlet.getWidget("bsst");
            if (bsst != null) {
                // 4128: removes the selected row; when nothing was removed the selection is
                // dropped and small screens disable items 4 to 6.
                if (!MainFrameController.instance.consumeItem(bsst.findByName("list"),
                        selectedItem, "",new Integer(0))) {
                    selectedItem=null;
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                      MainFrameController.applyToggleStates(bsst, null,
                            new String[] {
                                    "item4", "item5", "item6",
                            });
                    }
                }
                return true;
            }
            return true;
        }
        // 4144: friendliness data: first the "hydlist" rows, then the owner's "mhyd" short, then
        // the gift rows of "jilist".
        case 4144: {

            Widget lk = MainMIDlet.getWidget("hydf");
            if (lk == null) {
                return true;
            }
            ValueNode info = (ValueNode) lk.getOwner();
            ValueNode dict;
                short count = msg.readShort();
                LayoutPanel list= ( (LayoutPanel) lk.findByName("hydlist"));
                list.invalidateAncestors();
                for (int j = 0; j < count; ++j) {
                    String name = msg.readString();
                    short yhd = msg.readShort();
                    short ytd = msg.readShort();
                    String mes = msg.readString();
                    dict = new ValueNode();
                    dict.setValue("name", name);

                    dict.setValue("left", name);
                    // Friendliness shown as yhd/ytd, e.g. 30 and 100 give "30/100".
                    dict.setValue("right",yhd+"/"+ytd);
                    dict.setValue("mes",mes);
                    list.addItem(dict);
                }

                dict=info;
                dict.setValue("mhyd",msg.readShort());
                count = msg.readShort();
                LayoutPanel jilist= ( (LayoutPanel) lk.findByName("jilist"));
                jilist.invalidateAncestors();
                for(int j=0;j<count;++j){
                    int id=msg.readInt();
                    String ji=msg.readString();
                    byte st=msg.readByte();
                    dict = new ValueNode();
                    dict.setValue("left", ji);
                    // Gift states 1 and 2 get their own texts and any other value a third; "state"
                    // keeps the number for "jlmenu".
                    dict.setValue("right",((st==1)?"Có thể nhận":
                                    ((st==2)?"Đã nhận":"Chưa đạt được")));
                dict.setValue("id",id);
                dict.setValue("name",ji);
                dict.setInt("state",st);
                jilist.addItem(dict);
                }
          return true;
        }
        // 4145: asks for the friendliness data again with route (16,48).
        case 4145:{
           sender.newMessage((byte) 16, (byte) 48).
                  enqueue();
        return true;
        }
        default:
            return false;
        }
    }


    /**
     * Closes the gam screen (the hub that holds the "magm" GM form, "cgam") if it is open, and
     * empties the local cache.
     */
    public final void reset()
    {
        Widget ffWmap = MainMIDlet.getWidget("gam");
        if (ffWmap != null)
        {
            ffWmap.detach();
        }

        // cache holds the grey avatars made by loadAvatarIcon; they are rebuilt on the next friend
        // or blacklist page.
        cache.clear();
    }



    /**
     * Link commands of the "inff" dialog: "findw" keeps the map and tile strings and shows the
     * dialog's "menu" popup, then "senf" shows the map screen and walks there. Returns false while
     * the dialog is closed.
     */
    protected boolean handleFindCommand(Object command, Object[] values)
    {
        boolean ret = false;

        Widget inffXmap = MainMIDlet.getWidget("inff");

        if (inffXmap != null)
        {
            if ("findw".equals(command))
            {
                mapId = (String) values[0];
                posX = (String) values[1];
                posY = (String) values[2];

                MainMIDlet.showWidget(((Menu2) inffXmap).getPopupByName("menu"));

                ret = true;
            }
            else if ("senf".equals(command))
            {
                MainMIDlet.showWidget(instance.loadRiskScreen());


                // The strings saved by the preceding "findw" are parsed here.
                int mapId0 = Integer.parseInt(mapId);
                Integer posX0 = Integer.valueOf(posX);
                Integer posY0 = Integer.valueOf(posY);
                sendTradeOffer(mapId0, posX0, posY0);

                ret = true;
            }
        }

        return ret;
    }

    /**
     * Ranking routes: 4140 fills a ranking list and 4141 shows a notice; returns false for others.
     */
    protected boolean handlePacket4(Packet packet)
    {
        boolean ret = true;
        switch (packet.getRoute())
        {

            case 4140:
            {

                Menu2 menu = UiLoader.getCurrentScreen();
                Menu2 lt;
                LayoutPanel list;

                // The category picks the frame ("pslt", "gglt" or "petlt", reused when current)
                // and the per-row layout.
                action = packet.readString();

                if ("grade".equals(action) || "money".equals(action) || "day".equals(action) || "time".equals(action) || "charm".equals(action))
                {
                    if ("pslt".equals(menu.name))
                    {
                        lt = menu;
                    }
                    else
                    {
                        lt = (Menu2) MainMIDlet.openFrame("pslt", null);
                    }
                    list = (LayoutPanel) lt.findByName("list");
                }
                else if ("fgrade".equals(action) || "fmoney".equals(action))
                {

                    if ("gglt".equals(menu.name))
                    {
                        lt = menu;
                    }
                    else
                    {
                        lt = (Menu2) MainMIDlet.openFrame("gglt", null);
                    }
                    list = (LayoutPanel) lt.findByName("list");

                    FocusableItem tmenu;

                    //显示相应的排行榜
                    tmenu = (FocusableItem) lt.findByName(action);
                    // Guild categories also select the widget named after the category.
                    tmenu.setSelected(true);
                }
                else if ("pet".equals(action))
                {
                    if ("petlt".equals(menu.name))
                    {
                        lt = menu;
                    }
                    else
                    {
                        lt = (Menu2) MainMIDlet.openFrame("petlt", null);
                    }

                    list = (LayoutPanel) lt.findByName("list");
                }
                else
                {
                    list = null;
                }

                //清空原有的
                list.invalidateAncestors();


                // Current page and page count are written straight into MainFrameController.
                MainFrameController.instance.currentPage = packet.readShort();
                MainFrameController.instance.pageCount = packet.readShort();
                short totalPerson = packet.readShort();

                // Every row starts with id, name and a short level; the fields after them differ
                // per category and are read even when unused, to stay in step with the stream.
                for (short i = 0; i < totalPerson; i++)
                {
                    DataRecord data = new DataRecord();

                    //information
                    data.setValue("id", packet.readInt());
                    String rName = packet.readString();
                    short roleLevel = packet.readShort();

                    if (action.equals("grade"))
                    {
                        short roleOccupation = packet.readShort();
                        String jiazuName = packet.readString();

                        data.setValue("left", rName);
                        data.setValue("right", roleLevel);
                    }
                    else if (action.equals("money"))
                    {
                        short roleOccupation = packet.readShort();
                        int goldJiaoZi = packet.readInt();

                        data.setValue("left", rName);
                        data.setValue("right", roleLevel);
                    }
                    else if (action.equals("day"))
                    {
                        short roleOccupation = packet.readShort();
                        int onLineTimePerDay = packet.readInt();

                        data.setValue("left", rName);
                        data.setValue("right", roleLevel);
                    }
                    else if (action.equals("time"))
                    {
                        short roleOccupation = packet.readShort();
                        String onLineTimes = packet.readString();

                        data.setValue("left", rName);
                        data.setValue("right", roleLevel);
                    }
                    else if (action.equals("fgrade"))
                    {
                        String roleGuildName = packet.readString();
                        short roleOccupation = packet.readShort();

                        data.setValue("left", rName);
                        data.setValue("right", roleLevel);
                    }
                    else if (action.equals("fmoney"))
                    {
                        String roleGuildName = packet.readString();
                        int guildFund = packet.readInt();

                        data.setValue("left", rName);
                        data.setValue("right", roleLevel);
                    }
                    else if (action.equals("pet"))
                    {
                        short roleOccupation = packet.readShort();
                        String roleInvitationCode = packet.readString();
                        String roleFather = packet.readString();

                        // Pet rows show level and name joined by a dot, e.g. 12 and "Mo" give
                        // "12.Mo"; "right1" keeps the level for "lookinfo".
                        data.setValue("left", roleLevel + "." + rName);
                        data.setValue("right", roleFather);
                        data.setValue("right1", roleLevel);
                    }
                    else if (action.equals("charm"))
                    {
                        short spriteShape = packet.readShort();
                        int rolePopularity = packet.readInt();
                        int roleEnlistCoin = packet.readInt();

                        data.setValue("left", rName);
                        data.setValue("right", roleLevel);
                    }

                    list.addItem(data);
                }


            }
            break;

            case 4141:
            {
                // 4141: a ranking notice in an alert.
                String msg = packet.readString();

                MainMIDlet.showAlertSafe(msg, new String[] {"Quay l\u1ea1i"}, new String[] {"close"});
            }
            break;

            default:
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * World map commands ("wmap"): leaving, its menu, node actions and walking to a picked point.
     * Returns false while the map is closed.
     */
    protected boolean handleWmapCommand(Object command, Object[] values)
    {
        Widget wmap = MainMIDlet.getWidget("wmap");
        if (wmap == null)
        {
            return false;
        }

        if ("wmpb".equals(command))
        {
            // Leaving unloads the world before going back.
            RiskScene.instance.unloadWorld();
            UiLoader.handleAction(new NamedArgs("!back"));

            return true;
        }
        else if ("menu".equals(command))
        {
            MainMIDlet.showWidget(((Menu2) wmap).getPopupByName("menu"));

            return true;
        }
        else if ("mapm".equals(command))
        {
            // Both node actions send the selected node's label: (3,6) for "mapm" and (3,7) for
            // "findw".
            sender.newMessage((byte) 3, (byte) 6).writeString(RiskScene.instance.getSelectedNodeLabel()).enqueue();

            return true;
        }
        else if ("findw".equals(command))
        {
            sender.newMessage((byte) 3, (byte) 7).writeString(RiskScene.instance.getSelectedNodeLabel()).enqueue();

            return true;
        }
        else if ("senf".equals(command))
        {
          // args are map id, x and y as strings; the world is unloaded and the map screen shown
          // before the walk request is sent.
          String tmapId = (String) values[0];
          int mapId0 = Integer.parseInt(tmapId);
          String tposX = (String) values[1];
          Integer posX0 = Integer.valueOf(tposX);
          String tposY = (String) values[2];
          Integer posY0 = Integer.valueOf(tposY);

          RiskScene.instance.unloadWorld();
          MainMIDlet.showWidget(instance.loadRiskScreen());

          sendTradeOffer(mapId0, posX0, posY0);

          return true;
        }

        return false;
    }

    //更新按钮列表
    public final void buildFindWaysList()
    {
        // Does nothing until loadRiskScreen has found the "tkzy" panel.
        if (buttonRoot == null)
            return;

        //寻路的list
        LayoutPanel listMenu = (LayoutPanel) buttonRoot.findByName("tasklt");
        listMenu.invalidateAncestors();

        FocusableItem m0 = null;
        boolean hasSelected = false;

        int tCount = Player.localPlayer.sortedSkills.size();
        QuestEntry fsTemp;
        FocusableItem tmenu;

        if (MainMIDlet.isLargeScreen())
        {
            for (int i = 0; i < tCount; i++)
            {
                fsTemp = (QuestEntry) Player.localPlayer.sortedSkills.elementAt(i);
                if (fsTemp != null)
                {
                    hasSelected = false;
                    //任务已完成或未完成时显示详细信息
                    boolean hasState = false;

                    // Only entries with a non-zero "optflag" are checked in activeSkills: state
                    // "fin" marks them finished, "fin" or "nfin" gives them a description.
                    int optFlag = fsTemp.getInt2("optflag");
                    if (optFlag != 0)
                    {
                        //判断是否完成
                        int uId = fsTemp.getId();
                        QuestEntry uS = (QuestEntry) Player.localPlayer.activeSkills.get(new Integer(uId));
                        if (uS != null && "fin".equals(uS.getState()))
                        {
                            //已经完成了
                            hasSelected = true;
                        }
                        if (uS != null && ("fin".equals(uS.getState()) || "nfin".equals(uS.getState())))
                        {
                            hasState = true;
                        }
                    }

                    ActionWidget fnb = null;
                    fnb = (ActionWidget) UiLoader.getWidgetByName(hasSelected ? "zyyfn" : "zywfn");

                    if (hasState)
                    {
                        String xx = fsTemp.getString2("text");
                        String xx1 = fsTemp.getString2("text1");
                        // "text1" keeps the original text the first time, so later rebuilds start
                        // from it instead of wrapping the already linked text again.
                        if ("".equals(xx1))
                        {
                            fsTemp.setString("text1", xx);
                        }
                        else
                        {
                            xx = xx1;
                        }

                        int mapid = fsTemp.getInt2("mapid");
                        int x = fsTemp.getInt2("x");
                        int y = fsTemp.getInt2("y");

                        // The text links to findn(mapid,x,y), e.g. map 4 and tile (20, 31) give
                        // "findn(4,20,31)".
                        String url = new StringBuffer().append(
                                "findn(")
                                .append(mapid).append(",").append(x).append(",").append(
                                y)
                                .toString();

                        //显示地点
                        StringBuffer xx2 = new StringBuffer();
                        String xx3 = StringUtil.wrapTag(xx, "a",
                                          new String
                                          []
                                          {
                                          "href", url, "ct",
                                          "cblue"});
                        xx2.append(xx3);
                        //换行
                        xx2.append("<br/>");

                        QuestEntry uS3 = Player.localPlayer.findActiveSkill(fsTemp.getId());
                        if (uS3 != null)
                        {
                            // Unfinished tasks list each wanted item as name + "fnum" / "num",
                            // e.g. "Herb2/5"; items also present in the tkpt list link to that
                            // record's "cmpid", "cmpx" and "cmpy".
                            if (!"fin".equals(uS3.getString2("state")))
                            {
                                //显示道具
                                ChainHead dqv = uS3.getDstsList();
                                ChainHead dqv1 = uS3.getTkptList();

                                for (ListNode gfTemp = dqv.getFirst();
                                        gfTemp != null;
                                        gfTemp = gfTemp.getNext())
                                {
                                    DataRecord fc2 = (DataRecord) gfTemp;

                                    boolean hasSelectedSelected = false;
                                    ListNode gfTemp2 = dqv1.getFirst();
                                    for (; gfTemp2 != null;
                                            gfTemp2 = gfTemp2.getNext())
                                    {
                                        DataRecord fc3 = (DataRecord) gfTemp2;
                                        if (fc2.getName().equals(fc3.getName()))
                                        {
                                            hasSelectedSelected = true;
                                            break;
                                        }
                                    }

                                    String propStr = new
                                            StringBuffer()
                                            .append(fc2.getName())
                                            .append(fc2.getString2("fnum"))
                                            .append("/").append(fc2
                                                                .getString("num"))
                                            .toString();

                                    //交易的
                                    if (hasSelectedSelected)
                                    {
                                        DataRecord fc3 = (DataRecord) gfTemp2;

                                        int tCount3 = fc3.getInt2("cmpid");
                                        int tCount4 = fc3.getInt2("cmpx");
                                        int tCount5 = fc3.getInt2("cmpy");

                                        String jyUrl = new
                                                StringBuffer()
                                                .append("findn(")
                                                .append(tCount3)
                                                .append(",").append(
                                                        tCount4).
                                                append(",").append(
                                                        tCount5)
                                                .toString();

                                        propStr = StringUtil.wrapTag(propStr, "a",
                                                new String[]
                                                {
                                                "href", jyUrl,
                                                "ct", "cblue"});
                                    }


                                    xx2.append(propStr);
                                    xx2.append("  ");
                                }
                            }
                            else
                            {
                                for (ListNode gfTemp = uS3.getFposList().getFirst(); gfTemp != null;
                                     gfTemp = gfTemp.getNext())
                                {
                                    DataRecord fc2 = (DataRecord) gfTemp;
                                    int mapId = fc2.getInt2("mapid");
                                    String CapId = fc2.getString2("mname");

                                    int quId = fc2.getInt2("npcid");
                                    String qName = fc2.getString2("nname");
                                    int qX = fc2.getInt2("npcx");
                                    int qY = fc2.getInt2("npcy");

                                    String targetUrl = new StringBuffer().append("findn(").append(
                                            mapId).append(",").append(qX).append(",").append(qY).
                                            toString();
                                    String capIdStr = StringUtil.wrapTag(CapId, "a",
                                            new String[]
                                                 {
                                                 "href", targetUrl, "ct", "cgreen"});
                                    String qNameStr =
                                            StringUtil.wrapTag(qName, "a",
                                                 new String[]
                                                 {
                                                 "href", targetUrl, "ct", "cgreen"});

                                    xx2.append(capIdStr).append("<br/>").append(
                                            qNameStr)
                                            .append("<br/>");
                                }
                            }

                        }
                        fsTemp.setString("text", xx2.toString());
                    }

                    tmenu = (FocusableItem) listMenu.addItemWithModel(fsTemp, fnb);

                    //要添加的参数
                    tmenu.setActionName("taskfindways(this.datapd)");
                    tmenu.setEnabled(optFlag != 0);

                    //默认选择第一个可点的
                    if (optFlag != 0 && m0 == null)
                    {
                        m0 = tmenu;
                    }
                }
            }
        }
        else
        {
            //生成list
            for (int i = 0; i < tCount; i++)
            {
                fsTemp = (QuestEntry) Player.localPlayer.sortedSkills.elementAt(i);
                if (fsTemp != null)
                {
                    hasSelected = false;

                    int optFlag = fsTemp.getInt2("optflag");
                    if (optFlag != 0)
                    {
                        //判断是否完成
                        int idx = fsTemp.getId();
                        QuestEntry uS = (QuestEntry) Player.localPlayer.activeSkills.get(new Integer(idx));
                        if (uS != null && "fin".equals(uS.getState()))
                        {
                            //已经完成了
                            hasSelected = true;
                        }
                    }

                    ActionWidget fnb = null;
                    fnb = (ActionWidget) UiLoader.getWidgetByName(hasSelected ? "zyyfn" : "zywfn");


                    tmenu = (FocusableItem) listMenu.addItemWithModel(fsTemp, fnb);

                    //要添加的参数
                    tmenu.setActionName("taskfindways(this.datapd)");
                    tmenu.setEnabled(optFlag != 0);

                    //默认选择第一个可点的
                    if (optFlag != 0 && m0 == null)
                    {
                        m0 = tmenu;
                    }

                }
            }

        }



        //默认选中第一个
        if (m0 != null)
        {
            if (this.buttonRoot.isEffectivelyVisible())
                m0.activate(true);
        }
    }

    // Controller for the stall screens: handlers for the item, pet and sale menus, the
    // stall browsing tabs, and the screen's widget references with the routine that clears them.
    public static Vector entryList;

    public Widget panelModel;
    public Widget shoutWidget;
    public ContentBox contentList;
    public Widget itemGroup;
    public Widget petGroup;
    public Widget saleGroup;
    public Widget stallGroup;
    public Widget imageStrip;
    public EditBox inputBox;
    protected Vector records;
    public Widget extraBagPanel;
    public Widget chatScroll;
    public Widget buttonRefresh;
    public Widget pageUpButton;
    public Widget pageDownButton;
    public Widget closeButton;
    public Widget confirmButton;
    public Widget cancelButton;
    public Widget headerWidget;
    public Widget footerWidget;
    public Widget listWidget;
    public Widget iconWidget;
    public Widget nameLabel;
    public Widget priceLabel;
    protected int scrollOffset = 0;
    protected int selectedIndex = 0;
    public Hashtable infoCache = new Hashtable<>();

    protected boolean handleAction(Object id, Object[] args) {
        boolean handled = true;
        Widget parent = MainMIDlet.getWidget("stal");
        if (parent == null) {
            return false;
        }
        if ("chagbt".equals(id)) {
            ScrollPane bp = (ScrollPane) parent.findByName("iner");
            ChainEffect bp_inner = (ChainEffect) bp.getContent().getFirstChild();
            bp_inner.focusNext();
        } else if ("wpmenu".equals(id)) {
            ItemSlot cl = (ItemSlot) args[0];
            selectedItem = cl;
            if (!cl.isEmpty()) {
                PopupBox popup = ((Menu2) parent).getPopupByName("stmu");
                MainFrameController.setComponentsVisible(popup, new String[]{Player.localPlayer.isInCombat() ? null : "xj"}, new String[]{"fr", Player.localPlayer.isInCombat() ? "xj" : null});
                if (!MainMIDlet.isSmallScreen()) {
                    MainMIDlet.getInstance();
                } else {
                    TextReflow relabel = (TextReflow) popup.findByName("desc");
                    relabel.setText(cl.getHeader());
                }
                MainMIDlet.showPopup(popup);
            }
        } else if ("cwmenu".equals(id)) {
            GhostCharacter cl = (GhostCharacter) args[0];
            selectedItem = cl;
            String head = "Kh\u00f4ng";
            if (!cl.isEmpty()) {
                head = ItemSlot.describeCreature(cl);
                PopupBox popup = ((Menu2) parent).getPopupByName("stmu");
                MainFrameController.setComponentsVisible(popup, new String[]{Player.localPlayer.isInCombat() ? null : "xj"}, new String[]{"fr", Player.localPlayer.isInCombat() ? "xj" : null});
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    TextReflow relabel = (TextReflow) popup.findByName("desc");
                    relabel.setText(head);
                }
                MainMIDlet.showPopup(popup);
            }
            MainMIDlet.getInstance();
            if (MainMIDlet.isSmallScreen()) {
                TextReflow relabel = (TextReflow) parent.findByName("desc");
                relabel.setText(head);
            }
        } else if ("desc".equals(id)) {
            if (selectedItem != null) {
                if (selectedItem instanceof ItemSlot) {
                    EquipmentController.showDetailBox(((ItemSlot) selectedItem).getHeader());
                } else if (selectedItem instanceof GhostCharacter) {
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        EquipmentController.showDetailBox(ItemSlot.describeCreature((GhostCharacter) selectedItem));
                    } else {
                        PetController.instance.refreshPetPanel((GhostCharacter) selectedItem, true);
                    }
                }
            }
        } else if ("shelf".equals(id)) {
            if (selectedItem != null) {
                if (selectedItem instanceof ItemSlot) {
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        EditBox label = (EditBox) parent.findByName("wplb");
                        label.setLabel("");
                    } else {
                        TextWidget label = (TextWidget) parent.findByName("wplb");
                        label.setText("");
                    }
                    ItemSlot cl = (ItemSlot) selectedItem;
                    // Taking an item off the shelf merges it back into its place of the cached
                    // pack, then clears the stall's slot.
                    Player.localPlayer.getEquipCache(cl.getInt2("packid")).mergeSlot(cl);
                    selectedItem.clear();
                } else if (selectedItem instanceof GhostCharacter) {
                    GhostCharacter cl = (GhostCharacter) selectedItem;
                    LayoutPanel grid = (LayoutPanel) parent.findByName("ptlist");
                    grid.removeItem(cl);
                    Player.addPetSnapshot(cl);
                }
            }
        } else if ("inputitem".equals(id)) {
            if (selectedItem != null) {
                if (selectedItem instanceof ItemSlot) {
                    ItemSlot cl = (ItemSlot) selectedItem;
                    GameItem c = (GameItem) cl.getItem();
                    boolean b = false;
                    if (c.isKind("prop") || c.isKind("fmla")) {
                        b = c.getByte("cntra") == 1;
                    } else if (c.isKind("fb")) {
                        b = c.getByte("bind") == 0;
                    } else if (c.isEquipped()) {
                        b = c.getByte("god") == 0 && c.getByte("bind") == 0;
                    }
                    if (!b) {
                        MainMIDlet.showInfoNoIcon(cl.getItem().getName() + "Kh\u00f4ng th\u1ec3 giao d\u1ecbch");
                        return true;
                    }
                    PopupBox popup = ((Menu2) parent).getPopupByName("iptnum");
                    TextFieldWidget w = (TextFieldWidget) popup.findByName("mcnum");
                    short num = cl.getShort("num");
                    w.setMaxLength(num);
                    String s = num + "";
                    w.setLabel(s);
                    TextFieldWidget wprice = (TextFieldWidget) popup.findByName("mcdj");
                    wprice.setLabel("1");
                    MainMIDlet.showPopup(popup);
                } else if (selectedItem instanceof GhostCharacter) {
                    GhostCharacter cl = (GhostCharacter) selectedItem;
                    if (cl.buildNpcMenu() || cl.hasFlagTwo()) {
                        MainMIDlet.showInfoNoIcon("Chi\u1ebfn \u0111\u1ea5u ho\u1eb7c c\u00f3 th\u00fa kh\u00f4ng th\u1ec3 b\u00e0y b\u00e1n");
                    } else {
                        MainMIDlet.showInput("", 1, Integer.MAX_VALUE, null, "Nh\u1eadp gi\u00e1 c\u1ea3 ");
                    }
                }
            }
        } else {
            MainMIDlet.getInstance();
            if (!MainMIDlet.isSmallScreen()) {
                MainMIDlet.getInstance();
            } else {
                if ("salenum".equals(id)) {
                    saleMode = 1;
                    MainMIDlet.showInput("", 1, ((ItemSlot) selectedItem).getShort("num"), UiLoader.getCurrentPopup().findByName("mcnum"), null);
                    return true;
                } else if ("saleprice".equals(id)) {
                    saleMode = 1;
                    MainMIDlet.showInput("", 1, Integer.MAX_VALUE, UiLoader.getCurrentPopup().findByName("mcdj"), "Nh\u1eadp gi\u00e1 c\u1ea3 ");
                    return true;
                }
            }
            if (MainMIDlet.handleInputKey(id, args)) {
                return true;
            } else {
                if ("onac".equals(id)) {
                    int a = MainMIDlet.getInputValue();
                    if (a <= 0) {
                        MainMIDlet.showInfoNoIcon("Gi\u00e1 b\u00e1n kh\u00f4ng th\u1ec3 l\u00e0 0 ho\u1eb7c s\u1ed1 \u00e2m");
                        return true;
                    }
                    if (saleMode == 0) {
                        GhostCharacter cl = new GhostCharacter();
                        selectedItem.copyTo(cl);
                        cl.setInt2("price", a);
                        LayoutPanel grid = (LayoutPanel) parent.findByName("ptlist");
                        cl.setString("left", cl.getName());
                        grid.addItem(cl);
                        LayoutPanel grid2 = (LayoutPanel) ((PopupBox) MainMIDlet.getWidget("ptst")).findByName("ptlt");
                        grid2.removeItem(selectedItem);
                        Player.removePetSnapshot((GhostCharacter) selectedItem);
                    }
                } else if ("sell".equals(id)) {
                    Widget parent2;
                    if (MainMIDlet.isLargeScreen()) {
                        parent2 = MainMIDlet.getWidget("stmesl");
                    } else {
                        parent2 = UiLoader.getCurrentPopup();
                    }
                    TextFieldWidget mcnum = (TextFieldWidget) parent2.findByName("mcnum");
                    int num = Integer.parseInt(mcnum.getLabel());
                    if (num <= 0) {
                        MainMIDlet.showInfoNoIcon("S\u1ed1 l\u01b0\u1ee3ng v\u1eadt ph\u1ea9m kh\u00f4ng th\u1ec3 l\u00e0 0 ho\u1eb7c s\u1ed1 \u00e2m");
                        return true;
                    }
                    TextFieldWidget mcdj = (TextFieldWidget) parent2.findByName("mcdj");
                    String s = mcdj.getLabel();
                    int price;
                    if (s == null || "".equals(s)) {
                        price = 0;
                    } else {
                        price = Integer.parseInt(s);
                    }
                    if (price <= 0) {
                        MainMIDlet.showInfoNoIcon("Gi\u00e1 b\u00e1n kh\u00f4ng th\u1ec3 l\u00e0 0 ho\u1eb7c s\u1ed1 \u00e2m");
                        return true;
                    }
                    // find the first empty slot on the stall
                    Widget cl1 = null;
                    LayoutPanel grid = (LayoutPanel) parent.findByName("wplist");
                    Widget tc = findVisibleWidget(grid, null);
                    while (tc != null) {
                        ItemSlot cl = (ItemSlot) tc.getOwner();
                        if (cl.isEmpty()) {
                            cl1 = tc;
                            break;
                        }
                        tc = findVisibleWidget(grid, tc);
                    }
                    if (cl1 == null) {
                        MainMIDlet.showInfoNoIcon("V\u1eadt ph\u1ea9m \u0111\u00e3 \u0111\u1ea7y, kh\u00f4ng th\u1ec3 ti\u1ebfp t\u1ee5c b\u00e0y");
                        return true;
                    }
                    ItemSlot cl = (ItemSlot) selectedItem;
                    ItemSlot vb0 = (ItemSlot) cl1.getOwner();
                    cl.copyTo(vb0);
                    vb0.setInt2("packid", this.packIndex);
                    vb0.setInt2("num", num);
                    vb0.setInt2("price", price);
                    vb0.notifyChange();
                    Player.localPlayer.getEquipCache(this.packIndex).consume(cl.getShort("index"), cl.getString2("cate"), cl.getItemId(), num, "B\u00e0y b\u00e1n");
                    if (!MainMIDlet.isLargeScreen()) {
                        String s2;
                        if (cl.isEmpty()) {
                            s2 = "";
                        } else {
                            s2 = new StringBuilder().append(cl.getName2()).append("x").append(cl.getShort("num")).toString();
                        }
                        TextWidget label = (TextWidget) parent.findByName("gname");
                        label.setText(s2);
                    }
                    cl.notifyChange();
                } else if ("giveback".equals(id)) {
                    saleMode = 0;
                    selectedItem = null;
                    Player.localPlayer.clearEquipCache();
                    Player.localPlayer.clearPetSnapshot();
                    UiLoader.handleAction(new NamedArgs("!back"));
                } else if ("mdes".equals(id)) {
                    ItemSlot cl = (ItemSlot) args[0];
                    selectedItem = cl;
                    String head = "";
                    if (cl != null && !cl.isEmpty()) {
                        head = new StringBuilder().append(cl.getName2()).append("x").append(cl.getShort("num")).toString();
                    }
                    MainMIDlet.getInstance();
                    if (MainMIDlet.isSmallScreen()) {
                        EditBox label = (EditBox) parent.findByName("wplb");
                        label.setLabel(head);
                    } else {
                        TextWidget label = (TextWidget) parent.findByName("wplb");
                        label.setText(head);
                    }
                } else if ("fritem".equals(id)) {
                    PetController.instance.openPropPack(1);
                } else if ("chag".equals(id)) {
                    if (args.length > 0) {
                        int id0 = Integer.parseInt((String) args[0]);
                        packIndex = (short) id0;
                        if (MainMIDlet.isLargeScreen()) {
                            EquipmentController.fillPaletteForPage(id0, 1, (LayoutPanel) parent.findByName("pklist"));
                        } else {
                            EquipmentController.fillPaletteFromCurrent(id0, 1);
                        }
                    } else {
                        // cycle through the pages; page 2 is skipped
                        packIndex++;
                        if (packIndex == 2) {
                            packIndex = Player.localPlayer.isFlyMode() ? 3 : 0;
                        } else if (packIndex > 3) {
                            packIndex = 0;
                        }
                        FocusableItem widget = (FocusableItem) UiLoader.getCurrentScreen().findByName("pag" + packIndex);
                        widget.fireAction();
                    }
                } else if ("menu".equals(id)) {
                    ItemSlot cl = (ItemSlot) args[0];
                    selectedItem = cl;
                    if (!cl.isEmpty()) {
                        PopupBox cl2 = ((Menu2) parent).getPopupByName("stmu");
                        cl2.setOwnerContainer(cl);
                        MainFrameController.setComponentsVisible(cl2, new String[]{"fr"}, new String[]{"xj"});
                        MainMIDlet.getInstance();
                        if (MainMIDlet.isSmallScreen()) {
                            TextReflow relabel = (TextReflow) cl2.findByName("desc");
                            relabel.setText(cl.getHeader());
                        }
                        MainMIDlet.showPopup(cl2);
                    }
                } else if ("gdes".equals(id)) {
                    ItemSlot cl = (ItemSlot) args[0];
                    selectedItem = (DataRecord) cl;
                    String head = (cl == null || cl.isEmpty()) ? "" : new StringBuilder().append(cl.getName2()).append("x").append(cl.getShort("num")).toString();
                    TextWidget label = (TextWidget) UiLoader.getCurrentPopup().findByName("gname");
                    label.setText(head);
                } else if ("frpet".equals(id)) {
                    saleMode = 0;
                    ActionHandler.showPetDialog("Danh s\u00e1ch th\u00fa nu\u00f4i", "T\u00ean th\u00fa nu\u00f4i", "C\u1ea5p th\u00fa nu\u00f4i", new ValueNode());
                } else if ("stobj".equals(id)) {
                    this.selectedItem = (GhostCharacter) args[0];
                    if (!selectedItem.isEmpty()) {
                        PopupBox cl2 = ((Menu2) parent).getPopupByName("stmu");
                        MainFrameController.setComponentsVisible(cl2, new String[]{"fr"}, new String[]{"xj"});
                        MainMIDlet.getInstance();
                        if (MainMIDlet.isSmallScreen()) {
                            TextReflow relabel = (TextReflow) cl2.findByName("desc");
                            relabel.setText(ItemSlot.describeCreature((GhostCharacter) this.selectedItem));
                        }
                        MainMIDlet.showPopup(cl2);
                    }
                } else if ("todayrd".equals(id)) {
                    MainFrameController.instance.resetState();
                    sender.newMessage((byte) 0x10, (byte) 0x2B).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                } else if ("rdmenu".equals(id)) {
                    Menu2 cl2 = (Menu2) parent;
                    PopupBox rd = cl2.getPopupByName("rdmu");
                    rd.findByName("pgup").setVisible(MainFrameController.instance.hasPreviousPage());
                    rd.findByName("pgdw").setVisible(MainFrameController.instance.hasNextPage());
                    rd.findByName("jump").setVisible(MainFrameController.instance.isMultiPage());
                    MainMIDlet.showWidget(rd);
                } else if ("pgup".equals(id)) {
                    sender.newMessage((byte) 0x10, (byte) 0x2B).writeShort(MainFrameController.instance.previousPage()).enqueue();
                } else if ("pgdw".equals(id)) {
                    sender.newMessage((byte) 0x10, (byte) 0x2B).writeShort(MainFrameController.instance.nextPage()).enqueue();
                } else if ("jump".equals(id)) {
                    MainMIDlet.showInput("", 1, MainFrameController.instance.getPageCount(), null, "Nh\u1eadp s\u1ed1 trang");
                    Widget bp = UiLoader.getCurrentPopup();
                    TextFieldWidget txt = (TextFieldWidget) bp.findByName("txt");
                    txt.setMaxLength(MainFrameController.instance.pageCount);
                    Panel lfok = (Panel) bp.findByName("lfok");
                    lfok.setActionName("inputpage");
                } else if ("inputpage".equals(id)) {
                    TextFieldWidget w = (TextFieldWidget) UiLoader.getCurrentPopup().findByName("txt");
                    int page = Integer.parseInt(w.getLabel());
                    MainFrameController.instance.currentPage = page;
                    sender.newMessage((byte) 0x10, (byte) 0x2B).writeShort(MainFrameController.instance.pageOffset()).enqueue();
                } else if ("chutan".equals(id)) {
                    TextFieldWidget w = (TextFieldWidget) parent.findByName("twna");
                    String name = w.getLabel();
                    if (name == null || "".equals(name)) {
                        MainMIDlet.showInfoNoIcon("H\u00e3y nh\u1eadp t\u00ean s\u1ea1p h\u00e0ng");
                        return true;
                    }
                    Packet vb = sender.newMessage((byte) 0x10, (byte) 0x24);
                    vb.writeString(name);
                    int c = 0;
                    LayoutPanel grid = (LayoutPanel) parent.findByName("wplist");
                    Widget tc = findVisibleWidget(grid, null);
                    while (tc != null) {
                        ItemSlot cl = (ItemSlot) tc.getOwner();
                        if (!cl.isEmpty()) {
                            c++;
                        }
                        tc = findVisibleWidget(grid, tc);
                    }
                    LayoutPanel grid2 = (LayoutPanel) parent.findByName("ptlist");
                    tc = findVisibleWidget(grid2, null);
                    while (tc != null) {
                        GhostCharacter cl = (GhostCharacter) tc.getOwner();
                        if (!cl.isEmpty()) {
                            c++;
                        }
                        tc = findVisibleWidget(grid2, tc);
                    }
                    if (c == 0) {
                        MainMIDlet.showInfoNoIcon("H\u00e3y cho v\u00e0o v\u1eadt ph\u1ea9m ho\u1eb7c th\u00fa nu\u00f4i");
                        return true;
                    }
                    vb.writeShort(c);
                    grid = (LayoutPanel) parent.findByName("wplist");
                    tc = findVisibleWidget(grid, null);
                    while (tc != null) {
                        ItemSlot cl = (ItemSlot) tc.getOwner();
                        if (!cl.isEmpty()) {
                            vb.writeByte(cl.getInt2("packid"));
                            vb.writeShort(cl.getShort("index"));
                            vb.writeString(cl.getString2("cate"));
                            vb.writeInt(cl.getItemId());
                            vb.writeShort(cl.getShort("num"));
                            vb.writeInt(cl.getInt2("price"));
                        }
                        tc = findVisibleWidget(grid, tc);
                    }
                    grid = (LayoutPanel) parent.findByName("ptlist");
                    tc = findVisibleWidget(grid, null);
                    while (tc != null) {
                        GhostCharacter cl = (GhostCharacter) tc.getOwner();
                        if (!cl.isEmpty()) {
                            vb.writeByte(-1);
                            vb.writeShort(-1);
                            vb.writeString("pet");
                            vb.writeInt(cl.getId());
                            vb.writeShort(1);
                            vb.writeInt(cl.getInt2("price"));
                        }
                        tc = findVisibleWidget(grid, tc);
                    }
                    vb.enqueue();
                } else if ("shoutan".equals(id)) {
                    sender.newMessage((byte) 0x10, (byte) 0x25).enqueue();
                    Player.localPlayer.clearEquipCache();
                    Player.localPlayer.clearPetSnapshot();
                    selectedItem = null;
                    saleMode = 0;
                } else {
                    handled = false;
                }
            }
        }
        return handled;
    }

    public final void onShow() {
        if (frame == null || buttonRoot == null) {
            return;
        }
        if (MainMIDlet.getWidget("tkzy") == null) {
            MainMIDlet.showWidget((GameScreen) buttonRoot);
        }
        buildFindWaysList();
    }

    protected boolean handleTabAction(Object id, Object[] args) {
        boolean handled = false;
        Menu2 parent = UiLoader.getCurrentScreen();
        if (!"vwbt".equals(parent.name)) {
            return handled;
        }
        if ("tabitem".equals(id)) {
            Widget relabel = parent.findByName("xq");
            relabel.setVisible(false);
            ToggleGroup current = (ToggleGroup) parent.findByName("imlist");
            Widget cl = current.getSelected();
            if (cl != null) {
                selectedItem = (ItemSlot) cl.getOwner();
            } else {
                selectedItem = null;
            }
            handled = true;
        } else if ("tabpet".equals(id)) {
            Widget relabel = parent.findByName("xq");
            relabel.setVisible(true);
            ToggleGroup current = (ToggleGroup) parent.findByName("ptlist");
            Widget cl = current.getSelected();
            if (cl != null) {
                selectedItem = (GhostCharacter) cl.getOwner();
            } else {
                selectedItem = null;
            }
            handled = true;
        } else if ("chag".equals(id)) {
            selectedItem = null;
            ScrollPane bp = (ScrollPane) parent.findByName("iner");
            ChainEffect bp_inner = (ChainEffect) bp.getContent().getFirstChild();
            bp_inner.focusNext();
            handled = true;
        } else if ("mdes".equals(id)) {
            ItemSlot cl = (ItemSlot) args[0];
            selectedItem = cl;
            MainMIDlet.getInstance();
            if (MainMIDlet.isSmallScreen()) {
                String s = !cl.isEmpty() ? cl.getHeader() : "";
                TextReflow relabel = (TextReflow) parent.findByName("desc");
                relabel.setText(s);
            } else {
                String s = "";
                int price = 0;
                if (!cl.isEmpty()) {
                    s = new StringBuilder().append(cl.getName2()).append("x").append(cl.getShort("num")).toString();
                    price = cl.getInt2("price");
                }
                TextWidget relabel = (TextWidget) parent.findByName("wpdes");
                relabel.setText(s);
                EditBox edit = (EditBox) parent.findByName("wpric");
                edit.setLabel(price + "");
            }
            handled = true;
        } else if ("pdes".equals(id)) {
            GhostCharacter cl = (GhostCharacter) args[0];
            selectedItem = cl;
            int price = cl == null || cl.isEmpty() ? 0 : cl.getInt2("price");
            EditBox edit = (EditBox) parent.findByName("ptpric");
            edit.setLabel(price + "");
            MainMIDlet.getInstance();
            if (MainMIDlet.isSmallScreen()) {
                String s;
                if (cl.isEmpty()) {
                    s = "";
                } else {
                    s = ItemSlot.describeCreature(cl);
                    PetController.instance.refreshPetPanel(cl, true);
                }
                TextReflow relabel = (TextReflow) parent.findByName("desc");
                relabel.setText(s);
            }
            handled = true;
        } else if ("immenu".equals(id)) {
            ItemSlot vb0 = (ItemSlot) args[0];
            selectedItem = vb0;
            if (!vb0.isEmpty()) {
                PopupBox cl2 = (PopupBox) parent.getPopupByName("buymu");
                MainMIDlet.showPopup(cl2);
            }
            handled = true;
        } else if ("ptmenu".equals(id)) {
            GhostCharacter cl = (GhostCharacter) args[0];
            selectedItem = cl;
            if (cl != null && !cl.isEmpty()) {
                PopupBox cl2 = (PopupBox) parent.getPopupByName("buymu");
                MainMIDlet.showPopup(cl2);
            }
            handled = true;
        } else if ("desc".equals(id)) {
            if (selectedItem == null) {
                return true;
            }
            if (selectedItem instanceof ItemSlot) {
                EquipmentController.showDetailBox(((ItemSlot) selectedItem).getHeader());
            } else if (selectedItem instanceof GhostCharacter) {
                PetController.instance.refreshPetPanel((GhostCharacter) selectedItem, true);
            }
            handled = true;
        } else if ("buy".equals(id)) {
            if (selectedItem == null) {
                return true;
            }
            if (selectedItem instanceof ItemSlot) {
                ItemSlot vb0 = (ItemSlot) selectedItem;
                short nrm = vb0.getShort("num");
                MainMIDlet.showInput("", nrm, nrm, null, null);
            } else if (selectedItem instanceof GhostCharacter) {
                sender.newMessage((byte) 0x10, (byte) 0x26).writeInt(Player.localPlayer.getInt2("lookid")).writeLong(lastTime)
                        .writeByte(-1).writeInt(((GhostCharacter) selectedItem).getId()).writeShort(1).enqueue();
            }
            handled = true;
        } else if (MainMIDlet.handleInputKey(id, args)) {
            handled = true;
        } else if ("onac".equals(id)) {
            ItemSlot cl2 = (ItemSlot) selectedItem;
            int nu = MainMIDlet.getInputValue();
            if (nu > 0 && nu <= cl2.getShort("num")) {
                sender.newMessage((byte) 0x10, (byte) 0x26).writeInt(Player.localPlayer.getInt2("lookid")).writeLong(lastTime)
                        .writeByte(cl2.getShort("index")).writeShort(nu).enqueue();
            }
        }
        return handled;
    }

    public final void release() {
        extraBagPanel = null;
        buttonK = null;
        chatScroll = null;
        buttonRefresh = null;
        pageUpButton = null;
        pageDownButton = null;
        closeButton = null;
        confirmButton = null;
        cancelButton = null;
        headerWidget = null;
        footerWidget = null;
        listWidget = null;
        iconWidget = null;
        panelModel = null;
        buttonD = null;
        buttonE = null;
        buttonF = null;
        buttonG = null;
        shoutWidget = null;
        contentList = null;
        buttonL = null;
        buttonTitle = null;
        buttonNum = null;
        buttonRoot = null;
        zonePanel = null;
        itemGroup = null;
        petGroup = null;
        saleGroup = null;
        stallGroup = null;
        statusPanel = null;
        dianjiAnim = null;
        imageStrip = null;
        buttonTip = null;
        bankPanel = null;
        buttonB = null;
        nameLabel = null;
        priceLabel = null;
        buttonPrice = null;
        buttonC = null;
        inputBox = null;
        if (RiskScene.instance != null) {
            RiskScene.instance.clearUnits(true);
            RiskScene.instance.dispose();
            RiskScene.instance = null;
        }
        if (TaskWorker.incWorker.hasTask(this, 4368)) {
            TaskWorker.incWorker.removeTask(this, 4368);
        }
        frame = null;
        chatPanel = null;
        cardState = null;
        buttonRoot = null;
    }



    protected boolean handleGangCommand(Object command, Object[] args) {

        PopupBox popup = null;

        Widget menuFrame = null;
        boolean isTrue = false;

        if ("exitgang".equals(command)) {
            sender.newMessage((byte) 12, (byte) 7).writeInt(Player.localPlayer.getId()).enqueue();
            isTrue = true;
        } else if ("disgang".equals(command)) {
            sender.newMessage((byte) 12, (byte) 2).enqueue();
            isTrue = true;
        } else if ((menuFrame = MainMIDlet.getWidget("gang")) == null) {
            // the gang screen is not open
        } else if ("chag".equals(command)) {
            ((ChainEffect) ((ScrollPane) menuFrame.findByName("iner")).getContent().getFirstChild()).focusNext();
            isTrue = true;
        } else if ("xx".equals(command)) {
            isTrue = true;
            selectedItem = null;
            mode = "xx";
            MainFrameController.setComponentsVisible(menuFrame, null, new String[]{"mu", "page"});
        } else if ("cy".equals(command)) {
            isTrue = true;
            selectedItem = null;
            mode = "cy";
            MainFrameController.setComponentsVisible(menuFrame, new String[]{"mu", "page"}, null);
            MainFrameController.instance.bindList((LayoutPanel) menuFrame.findByName("cylt"));
            sender.newMessage((byte) 12, (byte) 3).writeShort(MainFrameController.instance.pageOffset()).enqueue();
        } else if ("sq".equals(command)) {

            selectedItem = null;
            mode = "sq";
            MainFrameController.setComponentsVisible(menuFrame, new String[]{"mu", "page"}, null);
            MainFrameController.instance.bindList((LayoutPanel) menuFrame.findByName("sqlt"));
            sender.newMessage((byte) 12, (byte) 15).writeShort(MainFrameController.instance.pageOffset()).enqueue();
            isTrue = true;
        } else if ("cymenu".equals(command)) {
            if (MainFrameController.instance.isCurrentScreen((ValueNode) (DataRecord) args[0])) {
                sender.newMessage((byte) 12, (byte) 3).writeShort(MainFrameController.instance.nextPage()).enqueue();
                selectedItem = null;
                isTrue = true;
            } else {
                selectedItem = (DataRecord) args[0];
                popup = (((Menu2) menuFrame).getPopupByName("cymu"));
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    MainFrameController.setComponentsVisible(popup, new String[]{"it3", "it4", "it5", "it6", "it7"}, null);
                } else {
                    MainFrameController.setComponentsVisible(popup, new String[]{MainFrameController.instance.hasPreviousPage() ? "it0" : null, MainFrameController.instance.hasNextPage() ? "it1" : null, MainFrameController.instance.isMultiPage() ? "it2" : null, "it3", "it4", "it5", "it6", "it7"},
                            new String[]{
                                MainFrameController.instance.hasPreviousPage() ? null : "it0",
                                MainFrameController.instance.hasNextPage() ? null : "it1",
                                MainFrameController.instance.isMultiPage() ? null : "it2"
                            });
                }
                MainMIDlet.showPopup(popup);
                isTrue = true;
            }
        } else if ("sqmenu".equals(command)) {
            if (MainFrameController.instance.isCurrentScreen((ValueNode) (DataRecord) args[0])) {
                sender.newMessage((byte) 12, (byte) 15).writeShort(MainFrameController.instance.nextPage()).enqueue();
                selectedItem = null;
                isTrue = true;
            } else {
                selectedItem = (DataRecord) args[0];
                popup = (((Menu2) menuFrame).getPopupByName("sqmu"));
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                    MainFrameController.setComponentsVisible(popup, null, null);

                } else {
                    MainFrameController.setComponentsVisible(popup, new String[]{MainFrameController.instance.hasPreviousPage() ? "sq0" : null, MainFrameController.instance.hasNextPage() ? "sq1" : null, MainFrameController.instance.isMultiPage() ? "sq2" : null},
                            new String[]{
                                MainFrameController.instance.hasPreviousPage() ? null : "sq0",
                                MainFrameController.instance.hasNextPage() ? null : "sq1",
                                MainFrameController.instance.isMultiPage() ? null : "sq2"
                            });
                }
                MainMIDlet.showPopup(popup);
                isTrue = true;
            }
        } else if ("pgup".equals(command)) {
            isTrue = true;
            int tmp = "cy".equals(mode) ? 3 : 15;
            sender.newMessage((byte) 12, (byte) tmp).writeShort(MainFrameController.instance.previousPage()).enqueue();
        } else if ("pgdw".equals(command)) {
            isTrue = true;
            int tmp = "cy".equals(mode) ? 3 : 15;
            sender.newMessage((byte) 12, (byte) tmp).writeShort(MainFrameController.instance.nextPage()).enqueue();
        } else if ("jump".equals(command)) {
            MainMIDlet.showInput("", 1, MainFrameController.instance.getPageCount(), null, "Nh\u1eadp s\u1ed1 trang");
            isTrue = true;
        } else if (MainMIDlet.handleInputKey(command, args)) {
            isTrue = true;
        } else if ("onac".equals(command)) {
            // The typed page is stored without a range check here, unlike the "bsst" handler;
            // pageOffset() then reports it to the server.
            int idx = MainMIDlet.getInputValue();
            MainFrameController.instance.currentPage = idx;
            int tmp = "cy".equals(mode) ? 3 : 15;
            sender.newMessage((byte) 12, (byte) tmp).writeShort(MainFrameController.instance.pageOffset()).enqueue();
            isTrue = true;
        } else if ("cyif".equals(command)) {
            if (selectedItem != null)
                GameController.getItemMenu();
            isTrue = true;

        } else if ("igameinfo".equals(command)) {
            if (selectedItem != null)
                sender.newMessage((byte) 12, (byte) 9).writeInt(selectedItem.getId()).enqueue();
            isTrue = true;
        } else if ("iroleinfo".equals(command)) {
            if (selectedItem != null)
                GameController.instance.openMenuPanel(selectedItem.getId());
            isTrue = true;
        } else if ("addhy".equals(command)) {
            if (selectedItem != null) {
                sendCommandCode(selectedItem.getId());
            }
            isTrue = true;
        } else if ("pftk".equals(command)) {
            if (selectedItem != null) {
                popup = ((Menu2) menuFrame).getPopupByName("pfmu");
                MainMIDlet.showPopup(popup);
            }
            isTrue = true;
        }
        else if ("rmzw".equals(command)) {
            if (selectedItem != null) {
                PopupBox menu = ((Menu2) menuFrame).getPopupByName("rmmu");
                MainMIDlet.showPopup(menu);
            }
            isTrue = true;
        }
        else if ("zcbp".equals(command)) {
            if (selectedItem != null) {
                sender.newMessage((byte) 12, (byte) 7).writeInt(selectedItem.getId()).enqueue();
            }
            isTrue = true;
        }
        else if ("zqt".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).writeInt(selectedItem.getId()).writeString("zq").writeString("bz").setAttribute("tk", "zq").setAttribute("zw", "bz");
                h.handler = instance;
                h.enqueue();
            }
            isTrue = true;
        } else if ("bht".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).writeInt(selectedItem.getId()).writeString("bh").writeString("bz").setAttribute("tk", "bh").setAttribute("zw", "bz");
                h.handler = instance;
                h.enqueue();
            }
            isTrue = true;
        } else if ("xwt".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).writeInt(selectedItem.getId()).writeString("xw").writeString("bz").setAttribute("tk", "xw").setAttribute("zw", "bz");
                h.handler = instance;
                h.enqueue();
            }
            isTrue = true;
        } else if ("qlt".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).writeInt(selectedItem.getId()).writeString("ql").writeString("bz").setAttribute("tk", "ql").setAttribute("zw", "bz");
                h.handler = instance;
                h.enqueue();
            }
            isTrue = true;
        }
        else if ("rmhbz".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).writeInt(selectedItem.getId()).writeString("").writeString("vboss").setAttribute("tk", "").setAttribute("zw", "vboss");
                h.handler = instance;
                h.enqueue();
            }
            isTrue = true;
        } else if ("none".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).writeInt(selectedItem.getId()).writeString("").writeString("bz").setAttribute("tk", "").setAttribute("zw", "bz");
                h.handler = instance;
                h.enqueue();
            }
            isTrue = true;
        } else if ("rmzqt".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).writeInt(selectedItem.getId()).writeString("zq").writeString("tz").setAttribute("tk", "zq").setAttribute("zw", "tz");
                h.handler = instance;
                h.enqueue();
            }
            isTrue = true;
        } else if ("rmbht".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).writeInt(selectedItem.getId()).writeString("bh").writeString("tz").setAttribute("tk", "bh").setAttribute("zw", "tz");
                h.handler = instance;
                h.enqueue();
            }
            isTrue = true;
        } else if ("rmxwt".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).writeInt(selectedItem.getId()).writeString("xw").writeString("tz").setAttribute("tk", "xw").setAttribute("zw", "tz");
                h.handler = instance;
                h.enqueue();
            }
            isTrue = true;
        } else if ("rmqlt".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).writeInt(selectedItem.getId()).writeString("ql").writeString("tz").setAttribute("tk", "ql").setAttribute("zw", "tz");
                h.handler = instance;
                h.enqueue();
            }
            isTrue = true;
        } else if ("rmbz".equals(command)) {
            if (selectedItem != null) {
                Packet h = sender.newMessage((byte) 12, (byte) 8).writeInt(selectedItem.getId()).writeString("").writeString("bz").setAttribute("tk", "").setAttribute("zw", "bz");
                h.handler = instance;
                h.enqueue();
            }
            isTrue = true;
        } else if ("pzsq".equals(command)) {
            if (selectedItem != null) {
                sender.newMessage((byte) 12, (byte) 14).writeInt(selectedItem.getInt("sqid")).writeByte(1).enqueue();
            }
            isTrue = true;
        } else if ("jjsq".equals(command)) {
            if (selectedItem != null) {
                sender.newMessage((byte) 12, (byte) 14).writeInt(selectedItem.getInt("sqid")).writeByte(0).enqueue();
            }
            isTrue = true;
        } else if ("qklb".equals(command)) {
            sender.newMessage((byte) 12, (byte) 16).enqueue();
            isTrue = true;
        } else
            isTrue = false;

        return isTrue;
    }

    protected boolean handleSqgaCommand(Object command, Object[] args) {

        boolean isTrue = true;
        Widget frame = MainMIDlet.getWidget("sqga");
        if (frame == null) {
            isTrue = false;
        } else if ("menu".equals(command)) {
            if (MainFrameController.instance.isCurrentScreen((ValueNode) (DataRecord) args[0])) {
                sender.newMessage((byte) 12, (byte) 11).writeShort(MainFrameController.instance.nextPage()).enqueue();
                selectedItem = null;
                isTrue = true;
            } else {
                selectedItem = (DataRecord) args[0];
                MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen() || MainMIDlet.isSmallScreen()) {

                } else {
                    PopupBox menu = ((Menu2) frame).getPopupByName("sqjb");
                    ((ActionWidget) menu.findByName("it1")).setEnabled(MainFrameController.instance.hasPreviousPage());
                    ((ActionWidget) menu.findByName("it2")).setEnabled(MainFrameController.instance.hasNextPage());
                    ((ActionWidget) menu.findByName("it3")).setEnabled(MainFrameController.instance.isMultiPage());

                    MainMIDlet.showPopup(menu);
                }

                isTrue = true;
            }
        } else if ("pgup".equals(command)) {
            sender.newMessage((byte) 12, (byte) 11).writeShort(MainFrameController.instance.previousPage()).enqueue();
            isTrue = true;
        } else if ("pgdw".equals(command)) {
            sender.newMessage((byte) 12, (byte) 11).writeShort(MainFrameController.instance.nextPage()).enqueue();
            isTrue = true;
        } else if ("jump".equals(command)) {
            MainMIDlet.showInput("", 1, MainFrameController.instance.getPageCount(), null, "Nh\u1eadp s\u1ed1 trang");
            isTrue = true;

        } else if (MainMIDlet.handleInputKey(command, args)) {
            isTrue = true;
        } else if ("onac".equals(command)) {
            MainMIDlet.getInstance();
            if (MainMIDlet.isSmallScreen() || MainMIDlet.isSmallScreen()) {

            } else {
                MainMIDlet.closePopup();
                int idx = MainMIDlet.getInputValue();
                MainFrameController.instance.currentPage = idx;
                sender.newMessage((byte) 12, (byte) 11).writeShort(MainFrameController.instance.pageOffset()).enqueue();
            }
            isTrue = true;
        } else if ("findbp".equals(command)) {
            MainMIDlet.getInstance();
            if (MainMIDlet.isSmallScreen() || MainMIDlet.isSmallScreen()) {
                Widget buttonFind = (Widget) ((TextFieldWidget) frame.findByName("txt"));
                MainMIDlet.showInput("", 0, ((TextFieldWidget) buttonFind).getMaxLength(), (TextFieldWidget) buttonFind, "S\u1ed1 hi\u1ec7u bang ph\u00e1i");
            } else {
                MainMIDlet.openFrame("srbp", null);
            }
            isTrue = true;
        } else if ("bpbh".equals(command)) {
            Widget buttonFind = (Widget) ((TextFieldWidget) UiLoader.getCurrentScreen().findByName("txt"));
            MainMIDlet.showInput("", 0, ((TextFieldWidget) buttonFind).getMaxLength(), (TextFieldWidget) buttonFind, "S\u1ed1 hi\u1ec7u bang ph\u00e1i");
            isTrue = true;
        } else if ("srchok".equals(command)) {
            String tmp = null;
            MainMIDlet.getInstance();
            if (MainMIDlet.isSmallScreen() || MainMIDlet.isSmallScreen()) {
                tmp = ((ActionWidget) frame.findByName("txt")).getLabel();
            } else {
                tmp = ((ActionWidget) UiLoader.getCurrentScreen().findByName("txt")).getLabel();
            }
            if (tmp == null || "".equals(tmp)) {
                isTrue = true;
            } else {

                int id = Integer.parseInt(tmp);
                sender.newMessage((byte) 12, (byte) 17).writeInt(id).enqueue();
                isTrue = true;
            }
        } else if ("sqjoy".equals(command)) {
            if (selectedItem != null)
                MainMIDlet.openFrame("jyif", selectedItem);
            isTrue = true;
        } else if ("sqjybp".equals(command)) {
            if (selectedItem != null) {
                sender.newMessage((byte) 12, (byte) 12).writeInt(selectedItem.getId()).enqueue();
            }
            isTrue = true;
        } else {
            isTrue = false;
        }
        return isTrue;
    }

    @Override
    public final String getTaskName() {
        return "RiskFrameTask";
    }

    public boolean handleCustomCommand(Object o, Object[] aobj) {
        return false;
    }

    protected boolean handlePaymentCommand(Object command, Object[] args) {

        boolean isTrue = false;
        Widget frame = UiLoader.getCurrentScreen();

        if (!"paylt".equals(frame.name)) {
            isTrue = false;
        } else {

            ValueNode owner = frame.getOwner();
            if ("select".equals(command)) {

                ValueNode record = (ValueNode) args[0];
                record.setValue("title", owner.getString("title"));
                record.setValue("type", owner.getString("type"));
                String opt = owner.getString("opt");
                record.setValue("opt", opt);
                
                if ("scn".equals(opt)) {
                    MainMIDlet.getInstance();
                    Widget menu = null;
                    if (MainMIDlet.isSmallScreen()) {
                        menu = MainMIDlet.openFrame("rech", record);
                    } else {
                        menu = ((Menu2) MainMIDlet.openFrame("rech", record));
                        // drop the title's leading character
                        ActionWidget tmp=((EditBox) menu.findByName("title"));
                        tmp.setLabel(tmp.getLabel().substring(1));
                    }
                    String text = StringUtil.format(owner.getString("desc"), new String[]{record.getString("money"), record.getString("jyb")});
                    ((TextReflow) menu.findByName("box")).setText(text);
                } else if ("brw".equals(opt)) {
                    String[] pram = StringUtil.split(record.getString("pram"), '|');
                    for (int i = 0; i < pram.length; i++) {
                        String[] pr = StringUtil.splitAny(pram[i], ":=");
                        if ("url".equals(pr[0])) {
                            MainMIDlet.openUrl("http://" + pr[1]);
                            break;
                        }
                    }
                } else if ("clt".equals(opt)) {
                    String text = StringUtil.format(owner.getString("desc"), new String[]{record.getString("money"), record.getString("jyb")});
                    MainMIDlet.showAlertSafe(text, new String[]{"Xác nhận", "Quay lại"}, new String[]{"hfcz(" + "#paylt" + ".datapd)", "close"});
                } else if ("sms".endsWith(opt)) {
                    sender.newMessage((byte) 20, (byte) 6).writeString(record.getString("money")).writeString(MainMIDlet.getPhoneNumber()).enqueue();
                } else if("pop".endsWith(opt)) {
                		String s = footerPanel.getString("type");
                    if("dxyhk".equals(s)) {  
                        sender.newMessage((byte) 20, (byte) 7).writeString(record.getString("money")).writeString(MainMIDlet.getPhoneNumber()).enqueue();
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

    protected boolean handleBsstCommand(Object command, Object args[]) {
        boolean isTrue = true;
        Widget frame = MainMIDlet.getWidget("bsst");
        if (frame == null) {
            isTrue = false;
        } else if ("menu".equals(command)) {
            if (MainFrameController.instance.isCurrentScreen((ValueNode) (DataRecord) args[0])) {
                String where = Player.localPlayer.getOption("optionSTTag");
                sender.newMessage((byte) 16, (byte) 29).writeByte("wybs".equals(where) ? 0 : 1).writeShort(MainFrameController.instance.nextPage()).enqueue();
                selectedItem = null;
            } else {
                selectedItem = (DataRecord) args[0];
               boolean flag = MainFrameController.instance.hasPreviousPage();
                boolean flag2 = MainFrameController.instance.hasNextPage();
                boolean flag3 = MainFrameController.instance.isMultiPage();
                boolean bln4 = "tdlt".equals(Player.localPlayer.getString2("optionSTTag"));
                 MainMIDlet.getInstance();
                if (MainMIDlet.isSmallScreen()) {
                	String[] name1={"item4","item5",bln4?"item6":null};
               	 String[] name2={bln4?null:"item6"};
                 MainFrameController.setComponentsVisible(frame,name1,name2);
                } else {
                	   PopupBox menu = ((Menu2) frame).getPopupByName("stmu");
                	   MainMIDlet.showPopup(menu);
                	String[] name1={flag?"item1":null,flag2?"item2":null,flag3?"item3":null,"item4","item5",bln4?"item6":null};
                	String[] name2={flag?null:"item1",flag2?null:"item2",flag3?null:"item3",bln4?null:"item6"};
                	MainFrameController.setComponentsVisible(menu, name1, name2);
                }
            }
            isTrue = true;
        } else if ("pgup".equals(command)) {
            String where = Player.localPlayer.getOption("optionSTTag");
            sender.newMessage((byte) 16, (byte) 29).writeByte("wybs".equals(where) ? 0 : 1).writeShort(MainFrameController.instance.previousPage()).enqueue();
        } else if ("pgdw".equals(command)) {
            String where = Player.localPlayer.getOption("optionSTTag");
            sender.newMessage((byte) 16, (byte) 29).writeByte("wybs".equals(where) ? 0 : 1).writeShort(MainFrameController.instance.nextPage()).enqueue();
        } else if ("jump".equals(command)) {
            MainMIDlet.showInput("", 1, MainFrameController.instance.getPageCount(), null, "Nh\u1eadp s\u1ed1 trang");
        } else if (MainMIDlet.handleInputKey(command, args)) {
        } else if ("onac".equals(command)) {
            int idx = MainMIDlet.getInputValue();
            if (MainFrameController.instance.isPageValid(idx)) {
                String where = Player.localPlayer.getOption("optionSTTag");
                MainFrameController.instance.currentPage = idx;
                sender.newMessage((byte) 16, (byte) 29).writeByte("wybs".equals(where) ? 0 : 1).writeShort(MainFrameController.instance.pageOffset()).enqueue();
            }
        } else if ("sliao".equals(command)) {
            if (selectedItem != null) {
                ChatPanel.instance.openPrivate(selectedItem.getName());
            }
        } else if ("lookinfo".equals(command)) {
            if (selectedItem != null) {
                GameController.getItemMenu();
            }

        } else if ("igameinfo".equals(command)) {
            if (selectedItem != null) {
                sendCountRequest(selectedItem.getId());
            }
        } else if ("iroleinfo".equals(command)) {
            if (selectedItem != null) {
                GameController.instance.openMenuPanel(selectedItem.getId());
            }
        } else if ("zcsm".equals(command)) {
            if (selectedItem != null) {
                sender.newMessage((byte) 16, (byte) 32).writeInt(selectedItem.getId()).enqueue();
            }
        } else
            isTrue = false;
        return isTrue;
    }

    protected boolean handleRankCommand(Object command, Object args[]) {
        boolean isTrue = false;
        Menu2 frame = UiLoader.getCurrentScreen();
        if ("pslt".equals(frame.name) || "gglt".equals(frame.name) || "petlt".equals(frame.name)) {
            if ("chag".equals(command)) {
                if (args.length > 0) {
                    action = (String) args[0];
                    MainFrameController.instance.resetState();
                    sendNameAndValue(action, MainFrameController.instance.pageOffset());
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
                    ((FocusableItem) frame.findByName(action)).fireAction();
                }
                isTrue = true;
            } else if ("lookinfo".equals(command)) {
                currentItem = (DataRecord) args[0];

                if ("pslt".equals(frame.name)) {
                    PopupBox popup = frame.getPopupByName("pmenu");

                    MainMIDlet.showPopup(popup);
                    isTrue = true;
                } else {
                    if (action.equals("pet")) {
                        sender.newMessage((byte) 16, (byte) 45).writeString(action).writeInt(((DataRecord) args[0]).getId()).writeShort(((DataRecord) args[0]).getInt2("right1")).enqueue();
                    } else {
                        sender.newMessage((byte) 16, (byte) 45).writeString(action).writeInt(((DataRecord) args[0]).getId()).writeShort(((DataRecord) args[0]).getInt2("right")).enqueue();
                    }
                    isTrue = true;
                }
            } else if ("zsxh".equals(command)) {
                PopupBox popup = frame.getPopupByName("xhmenu");
                MainMIDlet.showPopup(popup);

                isTrue = true;

            } else if ("zsegg".equals(command)) {
                PopupBox popup = frame.getPopupByName("eggmenu");
                MainMIDlet.showPopup(popup);

                isTrue = true;

            } else if ("info".equals(command)) {
                if (currentItem != null) {
                    GameController.getItemMenu();
                }
                isTrue = true;
            } else if ("igameinfo".equals(command)) {
                if (currentItem != null) {
                    sender.newMessage((byte) 16, (byte) 45).writeString(action).writeInt(currentItem.getId()).writeShort(currentItem.getInt2("right")).enqueue();
                }
                isTrue = true;
            } else if ("iroleinfo".equals(command)) {
                if (currentItem != null) {
                    GameController.instance.openMenuPanel(currentItem.getId());
                }
                isTrue = true;
            } else if ("zs".equals(command)) {
                String tag = (String) args[0];
                int sum = Integer.parseInt((String) args[1]);
                sendRequest(currentItem.getId(), tag, sum);
                isTrue = true;
            } else if ("seltphbtype".equals(command)) {
                PopupBox pspop = frame.getPopupByName("pspop");
                MainMIDlet.showPopup(pspop);
                isTrue = true;
            } else if ("chags".equals(command)) {
                String key = (String) args[1];
                ActionWidget phbty = ((ActionWidget) frame.findByName("phbty"));
                key = MainFrameController.cutAtLast(key, "B\u1ea3ng x\u1ebfp h\u1ea1ng");
                phbty.setLabel(key);
                action = (String) args[0];
                sendNameAndValue(action, MainFrameController.instance.pageOffset());

                isTrue = true;
            } else
                isTrue = false;

        } else
            isTrue = false;

        return isTrue;
    }

}
