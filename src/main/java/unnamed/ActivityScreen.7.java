package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Screen handler combining team, pay list, class schedule and friend logic; the handle methods
 * return true when a command or packet route was consumed and false to let other handlers try it.
 */
public class ActivityScreen
    implements ProductLabels, Task, MessageListener2,
    SceneNames, ArgsPredicate {
    private static Menu2 frame=null;
    public static ActivityScreen instance=null;
    public static Entity chatPanel = null;

    public static Vector queue;

    public static Widget current = null;
    public static  Widget activeMenu=null;
    // outgoing message channel
    public static MessageChannel sender = MainMIDlet.channel;
    public static String chatTab="chat",fmailTag="fmail";

    // Handles the commands of the team screen.
    protected boolean handleTeamAction(Object msg, Object[] args) {
        Widget team = MainMIDlet.findScreen("team");
        if (team == null) {
            return false;
        }

        ValueNode dict = team.getData();
         if ("chgtm".equals(msg)) {
                 Widget scn = UiLoader.getCurrentScreen();
                 ScrollPane sip = (ScrollPane) scn.findByName("inar");

                ((InfoPanel) sip.invalidateAncestors().getFirstChild()).invalidateAncestors();
             return true;
         }
         else if ("fdtm".equals(msg)) {
             sender.newMessage((byte) 16, (byte) 15).enqueue();
             return true;
         }
         else if ("chsezf".equals(msg)) {
             // With no zones the picker is never opened.
             if (Player.localPlayer.getZones().size() == 0) {
                 return true;
             }

             PopupBox pb = (PopupBox) MainMIDlet.createPopup(
                 "zfxz",new ValueNode());
             LayoutPanel list = ( (LayoutPanel) pb.findByName("mlst"));
             list.invalidateAncestors();
             DataRecord zoneInfo = new DataRecord();
             // The first entry has an empty tag and stands for choosing no zone.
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
                 if (zoneTag.equals(dict.get("zftag"))) {
                   ( (ActionWidget) btn).setSelected(true);
                 }

             }
             MainMIDlet.showPopup(pb);

            return true;
        }
        else if("chose".equals(msg)){
            DataRecord childData=(DataRecord)args[0];
           activeActivity = childData;
           String
                tag = childData.getText("tag");
            MainMIDlet.findScreen("zfxz").getData().put("desc",tag.equals(""
                ) ? "" : UiLoader.translate(tag + "_mes"));
            return true;
        }
         else if ("setzf".equals(msg)) {
             // setzf does nothing until a zone was chosen through "chose".
             if(activeActivity==null)return true;
             String tag=activeActivity.getText("tag");
             sender.newMessage((byte) 16, (byte) 40).
                 writeString(tag).enqueue();
             // getGlobalTitle is called twice; a null title is stored as an empty string.
             dict.put("zfnam", TextConfig.getGlobalTitle(tag) == null ? "" : TextConfig.getGlobalTitle(tag));
             dict.put("zftag", tag);
             // An empty tag clears the description; otherwise the tag plus "_mes" is translated.
             dict.put("desc",tag.equals(""
                 )?"":UiLoader.translate(tag+"_mes"));
                return true;
         } else if ("setz".equals(msg)) {
           String tag = ( (DataRecord) args[0]).getText("tag");
           sender.newMessage((byte) 16, (byte) 40).
               writeString(tag).enqueue();
           dict.put("zfnam",TextConfig.getGlobalTitle(tag) == null ? "" :
                  TextConfig.getGlobalTitle(tag));
           dict.put("zftag", tag);
           return true;
         } else if ("ck".equals(msg)) {
           String
               tag = ( (DataRecord) args[0]).getText("tag");
           // An empty tag, the "none" entry, opens no dialog.
           if (!tag.equals("")) {
               MainMIDlet.showDialog(UiLoader.translate(tag + "_mes"),
                   new String[] {"Quay lại"}, new String[] {"close"});
           }
           return true;
        }
        else if ("slmytm".equals(msg)) {
            cardState = (Player) args[0];
            // A card whose memb value is 1 opens no menu.
            if (cardState.getNumber("memb") == 1) {
                return true;
            }
            PopupBox pb = null;
            String[] rns = null, fcs = null, ens = null, dis = null;
            MainMIDlet.refreshLayout();
            // Inline menus show, hide and toggle buttons on the team screen; otherwise the same
            // choices are shown in the "mytmmn" popup.
            if (MainMIDlet.isInlineMenu()) {

                // Allowed actions depend on whether the card is the local player and whether the
                // local player is leader, away or a plain member.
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
            cardState = (Player) args[0];
            // The null check follows the assignment, so a null card leaves cardState null and
            // later commands return early.
            if(cardState==null)return true;
            String[] ens=null,dis=null;
            MainMIDlet.refreshLayout();
            if (MainMIDlet.isInlineMenu()) {
                 ens = new String[] {"tminfo","jnteam"};
                // dis is always null here, so only tminfo and jnteam are enabled.
                MainFrameController.applyToggleStates(team, ens, dis);
            }
            else{
                MainMIDlet.showPopup(UiLoader.getCurrentScreen().getPopupByName("fdtmmn"));
            }

            return true;
        }
        else if ("apptm".equals(msg)) {
            // Commands that act on a member need a card picked by slmytm or slfdtm first.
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
            // Leaving uses the kick message with the local player's own id.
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

    public ContentBox hanmtList;
    public Widget bagPanel,
                     buttonGiveBack;

    public Widget buttonDesc,
                     buttonPrice,
                     filterButton,
                     buttonZone;

    public Widget titleLabel, listPanel, infoPanel, pageLabel, tipLabel,
                     menuPanel, okButton, cancelButton, iconBox;
    public IconImage iconImage;

    protected DataRecord selectedItem;
    public ValueNode footerPanel;

   protected Hashtable cacheTable;
   protected DataRecord activeActivity;
   protected ValueNode[][] classItems;
   protected Player cardState;
   protected Vector entries2;
   // loaded avatar icons
   public Hashtable cache = new Hashtable();

    // Handles the packets of the pay list screen.
    protected boolean handlePayPacket(Packet msg) {
        // Routes 5122 and unknown values are handled differently: 5122 is consumed with no action,
        // unknown routes return false.
        switch (msg.getRoute()) {
        case 5121: {
            Menu2 screen = UiLoader.getCurrentScreen();
            // The pay list screen is opened only when it is not already current, so an open screen
            // is refilled in place.
            if (!"paylt".equals(screen.name)) {
                screen = MainMIDlet.openScreen("paylt", footerPanel);
                MainMIDlet.refreshLayout();
                if (!MainMIDlet.isInlineMenu()) {
                    String title = footerPanel.getString("title");
                    ((ActionWidget) screen.findByName("title")).setLabel(title.substring(1));
                }
            }
            ValueNode info = screen.getData();
            LayoutPanel list = (LayoutPanel) screen.findByName("list");
            list.invalidateAncestors();
            info.put("desc", msg.readString());
            short count = msg.readShort();
            for (int j = 0; j < count; ++j) {
                ValueNode item = new ValueNode();
                item.put("id", msg.readShort());
                item.put("money", msg.readInt());
                item.put("jyb", msg.readShort());
                item.put("left", msg.readString());
                item.put("pram", msg.readString());
                list.addItem(item);
            }
            // With option "pop", an empty list or a refused pay list shows the description as a
            // dialog instead of the screen.
            if ("pop".equals(info.getString("opt")) && (count <= 0 || !MainMIDlet.canShowPayList())) {
                MainMIDlet.showDialog(info.getString("desc"), new String[] {"Quay lại"}, new String[] {"close"});
            } else {
                MainMIDlet.showScreen(screen);
            }
            return true;
        }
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
        case 5126: {
            String first = msg.readString();
            String second = msg.readString();
            String notice = msg.readString();
            // The first two strings go to PayHandler and the third is only shown as a notice.
            PayHandler.submit(first, second);
            MainMIDlet.showNotice(notice);
            return true;
        }
        default:
            return false;
        }
    }

         /**
          * Returns false when the "acti" screen is missing, so these commands are ignored until it
          * exists.
          */
         protected boolean handleClassAction(Object msg, Object[] args) {
                 Widget scn = (Widget) MainMIDlet.findScreen("acti");
                 if (scn != null) {
                         if ("setc".equals(msg)) {
                                 ActionWidget cb = (ActionWidget) scn
                                                 .findByName("cyclb");
                                 String selected = cb.getLabel();

                                 // Labels map to categories 1 to 6; any label not listed,
                                 // including the first day, falls back to "0".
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
                                 MainMIDlet.refreshLayout();
                         if (! MainMIDlet.isInlineMenu()) {
                             // The toggle named by the category string is selected only when the
                             // menu is not inline.
                             Toggle r = (
                                             Toggle) frame
                                             .findByName(category);

                                     ( (ToggleGroup) frame.findByName("cycle"))
                                       .select(r, true);
                         }
                                 MainMIDlet.showPopup(frame);
                                 return true;
                         } else if ("set".equals(msg)) {

                                 int category = Integer.parseInt( (String) args[0]);
                                 String label = (String) args[1];

                                 ActionWidget cb = (ActionWidget) scn
                                                 .findByName("cyclb");
                                 cb.setLabel(label);

                                 Menu2 frame = (Menu2) UiLoader.getCurrentScreen();
                                 LayoutPanel list = (LayoutPanel)frame.findByName("list");
                                 list.invalidateAncestors();
                                 // args[0] must parse to an index inside classItems, or parsing or
                                 // indexing throws.
                                 for (int i = 0; i < classItems[category].length; ++i) {
                                         list.addItem(classItems[category][i]);

                                 }
                                 return true;
                         }
            else if ("show".equals(msg)) {
                 ValueNode bean = (ValueNode) args[0];
                int id=bean.getInt("cid");
                // Cached activity details are shown directly; otherwise they are requested from
                // the server with the id.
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

    protected boolean handleFriendPacket(Packet msg){
        switch (msg.getRoute()) {
        case 4095: {

                    short count = msg.readShort();

                    // Any running reminder task is dropped before rescheduling, so repeated 4095
                    // packets never stack several timers for task id 4368.
                    if(CallbackTimer.incWorker.hasTask(this, 4368)){
                    CallbackTimer.incWorker.removeTask(this, 4368);
                    }
                    // A count of zero or less only cancels the reminder; nothing is scheduled and
                    // no announcement is shown.
                    if(count<=0)return true;
                    // The reminder fires every 60000 ms (one minute) after an initial 60000 ms
                    // delay, carrying the received count.
                    CallbackTimer.incWorker.schedule(this,
                            4368, 60000L, 60000L,
                            count);
                    RiskScene.cursorFrame=count;
                    showAnnouncement();

            return true;

        }
        // friend list page
            case 4104:
            {
                Widget scn = ( (Widget) MainMIDlet.findScreen("frdy"));
                if (scn == null) {
                    return true;
                }

                String tag = scn.getData().getString("tag");

                String[] fcs = null, ens = null;
                // In icon list mode, toggle states depend on the active tab; fcs and ens are then
                // applied per row below, so they stay null outside icon list mode.
                if (MainMIDlet.isIconList()) {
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
// For any tag other than chat or fmail, items 0 to 2 are shown and items 7 and 8 are hidden on
// each row, and the shared disables list is enabled instead of disabled.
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
                // The two shorts are read first because the packet carries the page numbers before
                // the entry count; reading them in any other order would shift every following
                // field.
                MainFrameController.instance.updatePageLabel(list,
                        msg.readShort(), msg.readShort(),
                        scn
                        .findByName("page"));

                // Field order per entry must match the packet: id, name, yhdu, grade, job, sex,
                // online byte.
                short count = msg.readShort();
                for (int j = 0; j < count; ++j) {
                    DataRecord dict = new DataRecord();
                    dict.setInt2("id", msg.readInt());
                    dict.setValue("name", msg.readString());
                    dict.setInt2("yhdu", msg.readInt());

                    dict.setInt2("grade", msg.readShort());
                    dict.setValue("job", msg.readString());
                    dict.setValue("sex", msg.readString());
                    dict.setInt2("online",(int)(msg.readByte()));
                    if(MainMIDlet.isIconList()){
                        dict.setLong("left", dict.getName());
                        dict.setText("mid","Độ thân thiết:"+dict.getNumber("yhdu"));
                        dict.setText("right", "Cấp độ "+dict.getLevel());
                    }
                    else{
                        // In text mode an offline friend is marked by appending "(Offline)" to the
                        // name; online is 0 when offline.
                        dict.setText("left", dict.getName() + (dict.getFlag("online") == 0 ?
                                "(Offline)" : ""));
                    dict.setText("mid", dict.getNumber("yhdu"));
                    dict.setText("right", dict.getLevel());
                    }
                    Widget btn=list.addItem(dict);
                    if(MainMIDlet.isIconList()){
                        SpriteBox icon = (SpriteBox) btn.findByName("icon");
                        icon.setImage(loadAvatarIcon(dict, cache));
                        MainFrameController.setComponentsVisible(btn,fcs,ens);
                    }
                }
                MainFrameController.instance.refreshMoreItem(list);
                return true;
            }
            case 4105:{
            Widget scn = ( (Widget) MainMIDlet.findScreen("frdy"));
            if(scn==null)return true;
            LayoutPanel
                    list = ( (LayoutPanel) scn
                    .findByName("hylt"));
            // Removes the row picked earlier and clears selectedItem so a later removal packet
            // cannot delete the same entry twice.
            list.removeItem(selectedItem);
            selectedItem=null;
            return true;
        }

        case 4106:{
            Widget scn = ( (Widget) MainMIDlet.findScreen("frdy"));
            if(scn==null)return true;
            LayoutPanel
                    list = ((LayoutPanel) scn.findByName("helt"));
            MainFrameController.instance.updatePageLabel(list,
                    msg.readShort(), msg.readShort(),scn
                    .findByName("page"));
             String tag=scn.getData().getString("tag");
           String[] disables = new String[] {
                                                      "item9", "item6", "hmu0", "hmu9",
                                              };
            if(MainMIDlet.isIconList()){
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
                   dict.setValue("name", msg.readString());

                   dict.setValue("job", msg.readString());
                   dict.setInt2("grade", msg.readShort());
                   dict.setValue("sex", msg.readString());
                   dict.setInt2("online", (int)(msg.readByte()));

                   // The icon key is built from job and sex, for example job "a" and sex "b" give
                   // "ui_ab".
                   dict.setValue("icon","ui_"+dict.getText("job")+dict.getText("sex"));
          dict.setLong("left", dict.getName());
                   dict.setText("mid", TextConfig.loadModule(dict.getText("job")));
                   if(MainMIDlet.isIconList())
                       dict.setText("right", "Cấp độ :"+dict.getLevel());
                   else
                      dict.setText("right", dict.getLevel());
                      Widget btn=list.addItem(dict);
                   if (MainMIDlet.isIconList()) {
                       SpriteBox icon = (SpriteBox) btn.
                                        findByName("icon");
                       icon.setImage(loadAvatarIcon(dict, cache));
                   }
               }
            MainFrameController.instance.refreshMoreItem(list);
            return true;
        }
        case 4107:{
            Widget scn = ( (Widget) MainMIDlet.findScreen("frdy"));
            if(scn==null)return true;
            LayoutPanel
                    list =((LayoutPanel) scn.findByName("helt"));
            list.removeItem(selectedItem);
            selectedItem=null;
            return true;
        }

        case 4108:
        return true;

        case 4109:
        return true;
        // Routes 4125 and 4129 fill the same list with identical row layouts.
        case 4125:
        case 4129: {
            Widget bsst =
                    MainMIDlet.findScreen("bsst");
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

                    dict.setLong("left", dict.getName());
                    dict.setText("mid", dict.getLevel());

                    dict.setText("right",TextConfig.loadModule(dict.getText("job")));
                    list.addItem(dict);
                }
            MainFrameController.instance.refreshMoreItem(list);
            return true;
        }
        case 4128: {
            Widget bsst = MainMIDlet.findScreen("bsst");
            if (bsst != null) {
                // selectedItem and the inline toggles are only reset when consumeItem reports
                // false.
                if (!MainFrameController.instance.consumeItem(bsst.findByName("list"),
                        selectedItem, "",new Integer(0))) {
                    selectedItem=null;
                    MainMIDlet.refreshLayout();
                    if (MainMIDlet.isInlineMenu()) {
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
        case 4144: {

            Widget lk = MainMIDlet.findScreen("hydf");
            if (lk == null) {
                return true;
            }
            ValueNode info = (ValueNode) lk.getData();
            ValueNode dict;
                // This packet holds two lists back to back: the first list, then an mhyd short,
                // then a second count and its entries; the reads must stay in this order.
                short count = msg.readShort();
                LayoutPanel list= ( (LayoutPanel) lk.findByName("hydlist"));
                list.invalidateAncestors();
                for (int j = 0; j < count; ++j) {
                    String name = msg.readString();
                    short yhd = msg.readShort();
                    short ytd = msg.readShort();
                    String mes = msg.readString();
                    dict = new ValueNode();
                    dict.put("name", name);

                    dict.put("left", name);
                    dict.put("right",yhd+"/"+ytd);
                    dict.put("mes",mes);
                    list.addItem(dict);
                }

                // dict is reused to point at the screen data so mhyd is stored on the screen, not
                // on a list row.
                dict=info;
                dict.put("mhyd",msg.readShort());
                count = msg.readShort();
                LayoutPanel jilist= ( (LayoutPanel) lk.findByName("jilist"));
                jilist.invalidateAncestors();
                for(int j=0;j<count;++j){
                    int id=msg.readInt();
                    String ji=msg.readString();
                    byte st=msg.readByte();
                    dict = new ValueNode();
                    dict.put("left", ji);
                    // State 1 reads as claimable, 2 as already claimed, and any other value as not
                    // yet reached.
                    dict.put("right",((st==1)?"Có thể nhận":
                                    ((st==2)?"Đã nhận":"Chưa đạt được")));
                dict.put("id",id);
                dict.put("name",ji);
                dict.put("state",st);
                jilist.addItem(dict);
                }
          return true;
        }
        case 4145:{
           sender.newMessage((byte) 16, (byte) 48).
                  enqueue();
        return true;
        }
        default:
            return false;
        }
    }

}
