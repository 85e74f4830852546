package unnamed;
import com.ea.product.MainMIDlet;
import java.util.Hashtable;
import java.util.Vector;

public  class ActivityScreen implements com.ea.product.ProductModule, ScreenHandler, PacketHandler, CommandHandler, TaskListener
{
    protected String action;

	protected TaskManager cardState;

    protected String posX;

    protected String posY;

    protected String mapId;

    public static ActivityScreen instance;

    public static Vector queue;

    public Widget statusPanel;

    public static Widget current;

    public static Widget activeMenu;

    public Widget buttonU;

    public static Connection sender = MainMIDlet.connection;

    public Widget buttonRoot;

    public Hashtable cache = new Hashtable();

    /**
     * Clears the gam screen if it exists, along with the local cache.
     */
    public final void reset()
    {
        Widget ffWmap = MainMIDlet.findScreen("gam");
        if (ffWmap != null)
        {
            ffWmap.clear();
        }

        cache.clear();
    }



    /**
     * Handles commands while the inff screen exists: findw stores the target map and position and
     * opens the menu, and senf later sends them.
     */
    protected boolean handleFindCommand(Object command, Object[] values)
    {
        boolean ret = false;

        Widget inffXmap = MainMIDlet.findScreen("inff");

        if (inffXmap != null)
        {
            if ("findw".equals(command))
            {
                mapId = (String) values[0];
                posX = (String) values[1];
                posY = (String) values[2];

                MainMIDlet.showScreen(((Screen) inffXmap).getMenu("menu"));

                ret = true;
            }
            else if ("senf".equals(command))
            {
                MainMIDlet.showScreen(instance.getMainScreen());


                // These fields are only set by an earlier findw command; if senf arrives first
                // they are null and parsing throws.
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
     * Returns true for packet types 4140 and 4141 and false for any other type, so the caller can
     * try other handlers.
     */
    protected boolean handlePacket4(Packet packet)
    {
        boolean ret = true;
        switch (packet.getType())
        {

            case 4140:
            {

                Screen menu = UiLoader.currentScreen();
                Screen lt;
                ListWidget list;

                // The action string read here decides both which list screen is used and how many
                // fields each entry below consumes, so it must be read before anything else in the
                // packet.
                action = packet.readString();

                if ("grade".equals(action) || "money".equals(action) || "day".equals(action) || "time".equals(action) || "charm".equals(action))
                {
                    // The open list screen is reused when it is already current, so paging through
                    // results does not stack a new screen per packet.
                    if ("pslt".equals(menu.name))
                    {
                        lt = menu;
                    }
                    else
                    {
                        lt = (Screen) MainMIDlet.openScreen("pslt", null);
                    }
                    list = (ListWidget) lt.findChild("list");
                }
                else if ("fgrade".equals(action) || "fmoney".equals(action))
                {

                    if ("gglt".equals(menu.name))
                    {
                        lt = menu;
                    }
                    else
                    {
                        lt = (Screen) MainMIDlet.openScreen("gglt", null);
                    }
                    list = (ListWidget) lt.findChild("list");

                    MenuItem tmenu;

                    //显示相应的排行榜
                    tmenu = (MenuItem) lt.findChild(action);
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
                        lt = (Screen) MainMIDlet.openScreen("petlt", null);
                    }

                    list = (ListWidget) lt.findChild("list");
                }
                else
                {
                    // Any action outside the known set leaves the list null, so the removeAll call
                    // below throws instead of skipping the packet.
                    list = null;
                }

                //清空原有的
                list.removeAll();


                // The two shorts go to the pager first and the entry count comes third; changing
                // this order misreads the whole packet.
                Pager.instance.setRange(packet.readShort(), packet.readShort());
                short totalPerson = packet.readShort();

                // Every branch must read exactly the fields the server sends for that action, even
                // ones never displayed, or every later entry in the packet is read from the wrong
                // offset.
                for (short i = 0; i < totalPerson; i++)
                {
                    DataNode data = new DataNode();

                    //information
                    data.putInt("id", packet.readInt());
                    String rName = packet.readString();
                    short roleLevel = packet.readShort();

                    if (action.equals("grade"))
                    {
                        short roleOccupation = packet.readShort();
                        String jiazuName = packet.readString();

                        data.putString("left", rName);
                        data.putInt("right", roleLevel);
                    }
                    else if (action.equals("money"))
                    {
                        short roleOccupation = packet.readShort();
                        int goldJiaoZi = packet.readInt();

                        data.putString("left", rName);
                        data.putInt("right", roleLevel);
                    }
                    else if (action.equals("day"))
                    {
                        short roleOccupation = packet.readShort();
                        int onLineTimePerDay = packet.readInt();

                        data.putString("left", rName);
                        data.putInt("right", roleLevel);
                    }
                    else if (action.equals("time"))
                    {
                        short roleOccupation = packet.readShort();
                        String onLineTimes = packet.readString();

                        data.putString("left", rName);
                        data.putInt("right", roleLevel);
                    }
                    else if (action.equals("fgrade"))
                    {
                        String roleGuildName = packet.readString();
                        short roleOccupation = packet.readShort();

                        data.putString("left", rName);
                        data.putInt("right", roleLevel);
                    }
                    else if (action.equals("fmoney"))
                    {
                        String roleGuildName = packet.readString();
                        int guildFund = packet.readInt();

                        data.putString("left", rName);
                        data.putInt("right", roleLevel);
                    }
                    else if (action.equals("pet"))
                    {
                        short roleOccupation = packet.readShort();
                        String roleInvitationCode = packet.readString();
                        String roleFather = packet.readString();

                        // Pet entries show level and name together on the left, the father name on
                        // the right, and keep the level separately under right1.
                        data.putString("left", roleLevel + "." + rName);
                        data.putString("right", roleFather);
                        data.putInt("right1", roleLevel);
                    }
                    else if (action.equals("charm"))
                    {
                        short spriteShape = packet.readShort();
                        int rolePopularity = packet.readInt();
                        int roleEnlistCoin = packet.readInt();

                        data.putString("left", rName);
                        data.putInt("right", roleLevel);
                    }

                    list.addItem(data);
                }


            }
            break;

            case 4141:
            {
                String msg = packet.readString();

                // One button labelled in Vietnamese whose action is close.
                MainMIDlet.showDialog(msg, new String[] {"Quay l\u1ea1i"}, new String[] {"close"});
            }
            break;

            default:
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * Handles world map commands only while the wmap screen exists, and returns false otherwise so
     * other handlers can try.
     */
    protected boolean handleWmapCommand(Object command, Object[] values)
    {
        Widget wmap = MainMIDlet.findScreen("wmap");
        if (wmap == null)
        {
            return false;
        }

        if ("wmpb".equals(command))
        {
            WorldMap.instance.close();
            UiLoader.dispatch(new UiEvent("!back"));

            return true;
        }
        else if ("menu".equals(command))
        {
            MainMIDlet.showScreen(((Screen) wmap).getMenu("menu"));

            return true;
        }
        else if ("mapm".equals(command))
        {
            // mapm and findw both send the current map selection and differ only in the second
            // packet code.
            sender.createPacket((byte) 3, (byte) 6).write(WorldMap.instance.getSelection()).send();

            return true;
        }
        else if ("findw".equals(command))
        {
            sender.createPacket((byte) 3, (byte) 7).write(WorldMap.instance.getSelection()).send();

            return true;
        }
        else if ("senf".equals(command))
        {
          // values must hold map id, x and y as decimal strings, in that order; a non-numeric
          // value throws NumberFormatException before the map is closed.
          String tmapId = (String) values[0];
          int mapId0 = Integer.parseInt(tmapId);
          String tposX = (String) values[1];
          Integer posX0 = Integer.valueOf(tposX);
          String tposY = (String) values[2];
          Integer posY0 = Integer.valueOf(tposY);

          // The map closes and the main screen shows before the offer is sent.
          WorldMap.instance.close();
          MainMIDlet.showScreen(instance.getMainScreen());

          sendTradeOffer(mapId0, posX0, posY0);

          return true;
        }

        return false;
    }

    //更新按钮列表
    public final void buildFindWaysList()
    {
        if (buttonRoot == null)
            return;

        //寻路的list
        ListWidget listMenu = (ListWidget) buttonRoot.findChild("tasklt");
        listMenu.removeAll();

        MenuItem m0 = null;
        boolean hasSelected = false;

        int tCount = TaskManager.instance.trackedTasks.size();
        TaskNode fsTemp;
        MenuItem tmenu;

        // Full mode adds the location link and item or target details to each entry; the other
        // branch only builds the plain entries.
        if (MainMIDlet.isFullMode())
        {
            for (int i = 0; i < tCount; i++)
            {
                fsTemp = (TaskNode) TaskManager.instance.trackedTasks.elementAt(i);
                if (fsTemp != null)
                {
                    hasSelected = false;
                    //任务已完成或未完成时显示详细信息
                    boolean hasState = false;

                    int optFlag = fsTemp.getInt("optflag");
                    // A task with optflag 0 is never looked up in the state table and is shown
                    // disabled.
                    if (optFlag != 0)
                    {
                        //判断是否完成
                        int uId = fsTemp.getId();
                        TaskNode uS = (TaskNode) TaskManager.instance.taskStates.get(new Integer(uId));
                        // Only fin picks the finished template, but both fin and nfin enable the
                        // detail text.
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

                    ListItem fnb = null;
                    fnb = (ListItem) UiLoader.loadTemplate(hasSelected ? "zyyfn" : "zywfn");

                    if (hasState)
                    {
                        String xx = fsTemp.getString("text");
                        String xx1 = fsTemp.getString("text1");
                        // text1 keeps the first plain text. Because text is overwritten with
                        // markup below, later rebuilds read the plain text from text1, so markup
                        // is never wrapped twice.
                        if ("".equals(xx1))
                        {
                            fsTemp.putString("text1", xx);
                        }
                        else
                        {
                            xx = xx1;
                        }

                        int mapid = fsTemp.getInt("mapid");
                        int x = fsTemp.getInt("x");
                        int y = fsTemp.getInt("y");

                        // Builds a link such as findn(3,10,20) from map 3 and position 10,20; it
                        // has no closing parenthesis.
                        String url = new StringBuffer().append(
                                "findn(")
                                .append(mapid).append(",").append(x).append(",").append(
                                y)
                                .toString();

                        //显示地点
                        StringBuffer xx2 = new StringBuffer();
                        String xx3 = HtmlUtil.wrapTag(xx, "a",
                                          new String
                                          []
                                          {
                                          "href", url, "ct",
                                          "cblue"});
                        xx2.append(xx3);
                        //换行
                        xx2.append("<br/>");

                        TaskNode uS3 = TaskManager.instance.findTask(fsTemp.getId());
                        if (uS3 != null)
                        {
                            // An unfinished task lists each required item as name plus fnum/num,
                            // for example 2/5. A finished task lists its targets' map and NPC
                            // names instead.
                            if (!"fin".equals(uS3.getString("state")))
                            {
                                //显示道具
                                NodeList dqv = uS3.getItems();
                                NodeList dqv1 = uS3.getTradeSources();

                                for (Node gfTemp = dqv.first();
                                        gfTemp != null;
                                        gfTemp = gfTemp.next())
                                {
                                    DataNode fc2 = (DataNode) gfTemp;

                                    boolean hasSelectedSelected = false;
                                    Node gfTemp2 = dqv1.first();
                                    for (; gfTemp2 != null;
                                            gfTemp2 = gfTemp2.next())
                                    {
                                        DataNode fc3 = (DataNode) gfTemp2;
                                        if (fc2.getName().equals(fc3.getName()))
                                        {
                                            hasSelectedSelected = true;
                                            break;
                                        }
                                    }

                                    String propStr = new
                                            StringBuffer()
                                            .append(fc2.getName())
                                            .append(fc2.getString("fnum"))
                                            .append("/").append(fc2
                                                                .getString("num"))
                                            .toString();

                                    //交易的
                                    if (hasSelectedSelected)
                                    {
                                        DataNode fc3 = (DataNode) gfTemp2;

                                        // The trade source's cmpid, cmpx and cmpy give the map and
                                        // position for the link.
                                        int tCount3 = fc3.getInt("cmpid");
                                        int tCount4 = fc3.getInt("cmpx");
                                        int tCount5 = fc3.getInt("cmpy");

                                        String jyUrl = new
                                                StringBuffer()
                                                .append("findn(")
                                                .append(tCount3)
                                                .append(",").append(
                                                        tCount4).
                                                append(",").append(
                                                        tCount5)
                                                .toString();

                                        propStr = HtmlUtil.wrapTag(propStr, "a",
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
                                for (Node gfTemp = uS3.getTargets().first(); gfTemp != null;
                                     gfTemp = gfTemp.next())
                                {
                                    DataNode fc2 = (DataNode) gfTemp;
                                    int mapId = fc2.getInt("mapid");
                                    String CapId = fc2.getString("mname");

                                    int quId = fc2.getInt("npcid");
                                    String qName = fc2.getString("nname");
                                    int qX = fc2.getInt("npcx");
                                    int qY = fc2.getInt("npcy");

                                    // Target links use the map id with the NPC's x and y, so the
                                    // map name and NPC name both point to the NPC's location.
                                    String targetUrl = new StringBuffer().append("findn(").append(
                                            mapId).append(",").append(qX).append(",").append(qY).
                                            toString();
                                    String capIdStr = HtmlUtil.wrapTag(CapId, "a",
                                            new String[]
                                                 {
                                                 "href", targetUrl, "ct", "cgreen"});
                                    String qNameStr =
                                            HtmlUtil.wrapTag(qName, "a",
                                                 new String[]
                                                 {
                                                 "href", targetUrl, "ct", "cgreen"});

                                    xx2.append(capIdStr).append("<br/>").append(
                                            qNameStr)
                                            .append("<br/>");
                                }
                            }

                        }
                        fsTemp.putString("text", xx2.toString());
                    }

                    tmenu = (MenuItem) listMenu.addTemplatedItem(fsTemp, fnb);

                    //要添加的参数
                    tmenu.setAction("taskfindways(this.datapd)");
                    // The item is still added when optflag is 0, only disabled, so the list keeps
                    // the same order as trackedTasks.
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
                fsTemp = (TaskNode) TaskManager.instance.trackedTasks.elementAt(i);
                if (fsTemp != null)
                {
                    hasSelected = false;

                    int optFlag = fsTemp.getInt("optflag");
                    if (optFlag != 0)
                    {
                        //判断是否完成
                        int idx = fsTemp.getId();
                        TaskNode uS = (TaskNode) TaskManager.instance.taskStates.get(new Integer(idx));
                        if (uS != null && "fin".equals(uS.getState()))
                        {
                            //已经完成了
                            hasSelected = true;
                        }
                    }

                    ListItem fnb = null;
                    fnb = (ListItem) UiLoader.loadTemplate(hasSelected ? "zyyfn" : "zywfn");


                    tmenu = (MenuItem) listMenu.addTemplatedItem(fsTemp, fnb);

                    //要添加的参数
                    tmenu.setAction("taskfindways(this.datapd)");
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
            // Focus moves only when the button panel is showing, so a rebuild in the background
            // does not take focus from another screen.
            if (this.buttonRoot.isShowing())
                FocusManager.instance.setFocus(m0, this.buttonRoot);
        }
    }
}
