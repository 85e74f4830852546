package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;
import java.util.Hashtable;

public class CommandHandler
  implements ProductLabels, Callback, Callback2, Callback3, Listener
{
  public static Connection connection = MainMIDlet.gameMenu;
  protected int page;
  protected Item currentItem;
  protected int mode;
  protected int slotIndex;
  protected Item[] slotItems;
  protected int[] slotIds;
  protected String slotKey;
  protected Hashtable cache = new Hashtable();

  /**
   * Handles the commands of the single-slot "zblj" menu and returns false when the menu is not
   * open or the command is not one of them.
   */
  protected boolean handleEquipAction(Object command, Object[] args) {
    boolean handled = true;
    Menu upg = MainMIDlet.findMenu("zblj");
    if (upg == null) {
      handled = false;
    } else {
      Attributes attrs = upg.getAttributes();
      if ("bzblj".equals(command)) {
        // Leaving the menu drops the pending reservations before going back, so items placed but
        // not submitted are released.
        GameState.localPlayer.resetPendingItems();
        App.post(new Command("!back"));
      } else if ("ljzb".equals(command)) {
        if ((this.slotItems[0] == null) || (this.slotItems[0].isEmpty()))
        {
          MainMIDlet.showMessage(App.translate("equql_mes0")); 
        }
        else
        {
          // The single slot is sent as bag byte, index short and id long, with no category byte,
          // unlike the multi-slot requests.
          Packet out = connection.newMessage((byte)4, (byte)6);
          out.writeByte(this.slotIds[0]);
          out.writeShort(this.slotItems[0].getShort("index"));
          out.writeLong(this.slotItems[0].getId());
          out.send();

          attrs.setValue("zb01", "");
          attrs.setValue("price", "");
          attrs.setValue("desc", "");
          ((Item)GameState.localPlayer.findItem("zb00")).clear();
          // The slot array is replaced rather than cleared, so the next placement starts with no
          // item to unequip. Its length of 1 matches this menu's single slot.
          this.slotItems = new Item[1];
          GameState.localPlayer.resetPendingItems();
        }
      } else if ("cal".equals(command)) {
        GameState.localPlayer.getBag(this.slotIds[0]).unequip(this.slotItems[0]);
        this.slotItems[0] = null;

        attrs.setValue("zb01", "");
        attrs.setValue("price", "");
        attrs.setValue("desc", "");

        ((Item)GameState.localPlayer.findItem("zb00")).clear();
        this.currentItem.clear();
      } else if ("pute".equals(command)) {
        Item select3 = (Item)GameState.localPlayer.findItem("zb00");
        if (select3 != null) {
          this.currentItem.copyInto(select3);
          select3.refresh();
          // Any item already in the slot is released from its bag before the new one takes the
          // slot, so the old one is not left marked as equipped.
          if ((this.slotItems[0] != null) && (!this.slotItems[0].isEmpty()))
          {
            GameState.localPlayer.getBag(this.slotIds[0]).unequip(this.slotItems[0]);
          }

          // A copy of the selected item is reserved with a count of 1 whatever the stack size
          // shown in the bag.
          this.currentItem.setProperty("num", 1);
          this.slotItems[0] = this.currentItem;
          // The bag page the item came from is stored so it can be unequipped from that same bag
          // later.
          this.slotIds[0] = this.page;

          GameState.localPlayer.getBag(this.page).equip(this.currentItem.getShort("index"), this.currentItem.getByte("cate"), this.currentItem.getId(), 1, "Trang bị luyện kim ");

          attrs.setValue("zb01", this.currentItem.getName());

          int rank = this.currentItem.getTemplate().getInt("grade");
          // The price shown is grade squared minus twice the grade, e.g. grade 5 gives 25 - 10 =
          // 15; grade 1 gives -1 and grade 2 gives 0.
          attrs.setValue("price", new StringBuffer().append(rank * rank - rank * 2).toString());

          MainMIDlet.updateInputMode();
          if (MainMIDlet.isTouchMode()) {
            attrs.setValue("desc", this.currentItem.getDescription());
          }
        }
        MainMIDlet.refreshScreen();
      } else if ("chag".equals(command)) {
        if (args.length > 0) {
          int index = Integer.parseInt((String)args[0]);
          // The page from the argument is taken as given, with no range check, and the palette is
          // filled for it under the current mode.
          this.page = (short)index;
          ActionSender.instance.fillPaletteFromSlot(index, this.mode);
        } else {
          // Paging cycles 0, 1, then 3 when a fourth bag exists, and back to 0 otherwise; page 2
          // is never shown.
          this.page++;
          if (this.page == 2) {
            this.page = ((short)(GameState.localPlayer.hasFourthBag() ? 3 : 0));
          }
          // This wraps page 3 back to 0, and also any higher value set earlier through the
          // argument form.
          if (this.page > 3) {
            this.page = 0;
          }
          Page area1 = (Page)upg.findChild(new StringBuffer("pag").append(this.page).toString());
          area1.isFocused();
        }
      } else if ("gmes".equals(command)) {
        ActionSender.showDetailBox(this.currentItem.getDescription());
      } else if ("gdes".equals(command)) {
        Item item1 = (Item)args[0];
        // The label reads as name, "x", then count, e.g. "Sword" with count 3 becomes "Sword" +
        // "x" + "3", and it is blank for a null or empty item.
        String s1 = (item1 == null) || (item1.isEmpty()) ? "" : new StringBuffer().append(item1.getName()).append("x").append(item1.getShort("num")).toString();
        ((Label)App.currentScreen().findByName("gname")).setText(s1);
      } else if ("mess".equals(command)) {
        Item item1 = (Item)args[0];
        if (item1.isEmpty()) {
          // The input mode is refreshed before touch mode is tested, so the check reflects the
          // current device state.
          MainMIDlet.updateInputMode();
          if (MainMIDlet.isTouchMode())
            attrs.setValue("desc", "");
        }
        else {
          // A detached copy is kept so later count changes and clearing do not touch the bag's own
          // item.
          this.currentItem = ((Item)item1.copyTo(null));

          Form form = ((Menu2)upg).findForm("puit");
          MainMIDlet.updateInputMode();
          if (MainMIDlet.isTouchMode()) {
            attrs.setValue("desc", this.currentItem.getDescription());
            ((TextBox)form.findWidget("desc")).setText(this.currentItem.getDescription());
          } else {
            form.findWidget("mes").setVisible(true);
          }
          form.findWidget("put").setVisible(false);
          form.findWidget("cal").setVisible(true);

          MainMIDlet.showForm(form);
        }
      } else if ("menu".equals(command)) {
        Item item1 = (Item)args[0];
        if (item1.isEmpty()) {
          return handled;
        }
        this.currentItem = ((Item)item1.copyTo(null));
        Form form = ((Menu2)upg).findForm("puit");
        // This repeats the empty check on the copy, so the form is never shown for an empty item.
        if (this.currentItem.isEmpty()) {
          return handled;
        }
        MainMIDlet.updateInputMode();
        if (MainMIDlet.isTouchMode()) {
          form.findWidget("put").setVisible(true);
          form.findWidget("cal").setVisible(false);
          ((TextBox)form.findWidget("desc")).setText(this.currentItem.getDescription());
        } else {
          form.findWidget("mes").setVisible(true);
          form.findWidget("put").setVisible(true);
          form.findWidget("cal").setVisible(false);
        }
        MainMIDlet.showForm(form);
      }
      else if ("zblj".equals(command)) {
        // Opening the menu resets the page to 0 and uses mode 4 for the item picker popup.
        this.page = 0;
        this.mode = 4;
        PetController.instance.showPopup(this.mode);
      } else {
        handled = false;
      }
    }
    return handled;
  }

  /**
   * Handles the two-slot "zbxh" menu. Slot 0 is required first and slot 1 second, and both are
   * needed before a request is sent.
   */
  protected boolean handleTwinAction(Object command, Object[] args) {
    boolean handled = true;
    Menu upg = MainMIDlet.findMenu("zbxh");
    if (upg == null) {
      handled = false;
    } else {
      Attributes attrs = upg.getAttributes();
      if ("bzbxh".equals(command)) {
        GameState.localPlayer.resetPendingItems();
        App.post(new Command("!back"));
      } else if ("xhzb".equals(command)) {
        // The packet is created before validation and sent only when both slots hold items.
        Packet out = connection.newMessage((byte)4, (byte)7);

        if ((this.slotItems[0] == null) || (this.slotItems[0].isEmpty()))
        {
          MainMIDlet.showMessage(App.translate("equql_mes0")); 
        }
        else
        {
          // The slot-0 id is written only as a long, while slot 1 carries bag, index and category,
          // so the two are read differently.
          out.writeLong(this.slotItems[0].getId());

          if ((this.slotItems[1] == null) || (this.slotItems[1].isEmpty()))
          {
            MainMIDlet.showMessage(App.translate("equxh_mes0")); 
          }
          else
          {
            out.writeByte(this.slotIds[1]);
            out.writeShort(this.slotItems[1].getShort("index"));
            out.writeByte(this.slotItems[1].getByte("cate"));
            out.writeLong(this.slotItems[1].getId());

            out.send();

            attrs.setValue("zb01", "");
            attrs.setValue("zb11", "");
            attrs.setValue("price", "");
            attrs.setValue("desc", "");

            ((Item)GameState.localPlayer.findItem("zb00")).clear();
            ((Item)GameState.localPlayer.findItem("zb10")).clear();
            // The new array of length 2 matches the two slots of this menu.
            this.slotItems = new Item[2];
            GameState.localPlayer.resetPendingItems();
          }
        }
      } else if ("pute".equals(command)) {
        String addWidget = null;
        Item select3 = null;
        if (this.slotIndex == 0) {
          addWidget = "zb01";
          select3 = (Item)GameState.localPlayer.findItem("zb00");
        } else if (this.slotIndex == 1) {
          addWidget = "zb11";
          select3 = (Item)GameState.localPlayer.findItem("zb10");
        }
        if (select3 != null) {
          this.currentItem.copyInto(select3);
          select3.refresh();

          if ((this.slotItems[this.slotIndex] != null) && (!this.slotItems[this.slotIndex].isEmpty()))
          {
            GameState.localPlayer.getBag(this.slotIds[this.slotIndex]).unequip(this.slotItems[this.slotIndex]);
          }

          this.currentItem.setProperty("num", 1);
          this.slotItems[this.slotIndex] = this.currentItem;
          this.slotIds[this.slotIndex] = this.page;

          GameState.localPlayer.getBag(this.slotIds[this.slotIndex]).equip(this.slotItems[this.slotIndex].getShort("index"), this.slotItems[this.slotIndex].getByte("cate"), this.slotItems[this.slotIndex].getId(), 1, "Trang bị tục hồn ");

          attrs.setValue(addWidget, this.currentItem.getName());
          if (this.slotIndex == 0) {
            int rank = this.currentItem.getTemplate().getInt("grade");
            // The price is fifteen times the grade squared, e.g. grade 4 gives 240, and it is set
            // only for slot 0; slot 1 leaves the price as it was.
            attrs.setValue("price", new StringBuffer().append(rank * rank * 15).toString());
          }
          MainMIDlet.updateInputMode();
          if (MainMIDlet.isTouchMode())
            attrs.setValue("desc", this.currentItem.getDescription());
        }
        MainMIDlet.refreshScreen();
      } else if ("gmes".equals(command)) {
        ActionSender.showDetailBox(this.currentItem.getDescription());
      } else if ("gdes".equals(command)) {
        Item item1 = (Item)args[0];
        String s1 = (item1 == null) || (item1.isEmpty()) ? "" : new StringBuffer().append(item1.getName()).append("x").append(item1.getShort("num")).toString();
        ((Label)App.currentScreen().findByName("gname")).setText(s1);
      } else if ("cal".equals(command)) {
        // slotKey ends in two digits, and the first of them is read here as the slot index, e.g.
        // "zb10" gives "1". A key shorter than two characters throws, and a non-digit there makes
        // parseInt throw.
        String k2 = this.slotKey.substring(this.slotKey.length() - 2, this.slotKey.length() - 1);
        if ("0".equals(k2)) {
          attrs.setValue("price", "");
        }

        // The label attribute shares the key's prefix but ends in "1", e.g. "zb10" clears "zb11".
        attrs.setValue(new StringBuffer().append(this.slotKey.substring(0, this.slotKey.length() - 1)).append("1").toString(), "");
        int k3 = Integer.parseInt(k2);
        GameState.localPlayer.getBag(this.slotIds[k3]).unequip(this.slotItems[k3]);
        ((Item)GameState.localPlayer.findItem(this.slotKey)).clear();
        this.slotItems[k3] = null;

        this.currentItem.clear();
        attrs.setValue("desc", "");
      } else if ("chag".equals(command)) {
        if (args.length > 0) {
          int s1 = Integer.parseInt((String)args[0]);
          this.page = (short)s1;
          ActionSender.instance.fillPaletteFromSlot(s1, this.mode);
        } else {
          this.page++;
          if (this.page == 2) {
            this.page = ((short)(GameState.localPlayer.hasFourthBag() ? 3 : 0));
          }
          if (this.page > 3) {
            this.page = 0;
          }
          Page area1 = (Page)upg.findChild(new StringBuffer("pag").append(this.page).toString());
          area1.isFocused();
        }
      } else if ("mess".equals(command)) {
        Item item1 = (Item)args[0];
        if (item1.isEmpty()) {
          MainMIDlet.updateInputMode();
          if (MainMIDlet.isTouchMode())
            attrs.setValue("desc", "");
        }
        else {
          this.currentItem = ((Item)item1.copyTo(null));

          this.slotKey = ((String)args[1]);

          Form form = ((Menu2)upg).findForm("puit");
          MainMIDlet.updateInputMode();
          if (MainMIDlet.isTouchMode()) {
            attrs.setValue("desc", this.currentItem.getDescription());
            ((TextBox)form.findWidget("desc")).setText(this.currentItem.getDescription());
          } else {
            form.findWidget("mes").setVisible(true);
          }
          form.findWidget("put").setVisible(false);
          form.findWidget("cal").setVisible(true);

          MainMIDlet.showForm(form);
        }
      } else if ("menu".equals(command)) {
        Item item1 = (Item)args[0];
        if (item1.isEmpty()) {
          return handled;
        }
        this.currentItem = ((Item)item1.copyTo(null));
        Form form = ((Menu2)upg).findForm("puit");
        if (this.currentItem.isEmpty()) {
          return handled;
        }
        MainMIDlet.updateInputMode();
        if (MainMIDlet.isTouchMode()) {
          form.findWidget("put").setVisible(true);
          form.findWidget("cal").setVisible(false);
          ((TextBox)form.findWidget("desc")).setText(this.currentItem.getDescription());
        } else {
          form.findWidget("mes").setVisible(true);
          form.findWidget("put").setVisible(true);
          form.findWidget("cal").setVisible(false);
        }
        MainMIDlet.showForm(form);
      } else if ("zbxh".equals(command)) {
        this.page = 0;
        // The argument picks both the picker mode and the slot to fill. An unknown argument leaves
        // the earlier mode and slot unchanged.
        if ("put".equals(args[0])) {
          this.mode = 4;
          this.slotIndex = 0;
        } else if ("xhz".equals(args[0])) {
          this.mode = 7;
          this.slotIndex = 1;
        }
        PetController.instance.showPopup(this.mode);
      } else {
        handled = false;
      }
    }
    return handled;
  }

  @Override
  public final String getTaskName() {
    return "NPCFrameTask";
  }

  /**
   * Handles the three-slot "zbql" menu. Slots 0 and 1 are required, slot 2 is optional, and
   * placing slot 0 may fill slot 1 automatically.
   */
  protected boolean handleQuadAction(Object command, Object[] args) {
    boolean handled = true;
    Menu upg = MainMIDlet.findMenu("zbql");

    if (upg == null) {
      handled = false;
    } else {
      Attributes attrs = upg.getAttributes();
      if ("chag".equals(command)) {
        if (args.length > 0) {
          int s1 = Integer.parseInt((String)args[0]);
          this.page = (short)s1;
          ActionSender.instance.fillPaletteFromSlot(s1, this.mode);
        } else {
          this.page++;
          if (this.page == 2) {
            this.page = ((short)(GameState.localPlayer.hasFourthBag() ? 3 : 0));
          }
          if (this.page > 3) {
            this.page = 0;
          }
          Page area1 = (Page)upg.findChild(new StringBuffer("pag").append(this.page).toString());
          area1.isFocused();
        }
      } else if ("gmes".equals(command)) {
        ActionSender.showDetailBox(this.currentItem.getDescription());
      } else if ("gdes".equals(command)) {
        Item item1 = (Item)args[0];
        String s1 = (item1 == null) || (item1.isEmpty()) ? "" : new StringBuffer().append(item1.getName()).append("x").append(item1.getShort("num")).toString();
        ((Label)App.currentScreen().findByName("gname")).setText(s1);
      } else if ("pute".equals(command)) {
        String s2 = null;
        Item item1 = null;
        if (this.slotIndex == 0) {
          s2 = "zb01";
          item1 = (Item)GameState.localPlayer.findItem("zb00");
        } else if (this.slotIndex == 1) {
          s2 = "zb11";
          item1 = (Item)GameState.localPlayer.findItem("zb10");
        } else if (this.slotIndex == 2) {
          s2 = "zb21";
          item1 = (Item)GameState.localPlayer.findItem("zb20");
        }

        if (item1 != null) {
          this.currentItem.copyInto(item1);
          item1.refresh();
          if ((this.slotItems[this.slotIndex] != null) && (!this.slotItems[this.slotIndex].isEmpty()))
          {
            GameState.localPlayer.getBag(this.slotIds[this.slotIndex]).unequip(this.slotItems[this.slotIndex]);
          }

          this.currentItem.setProperty("num", 1);
          this.slotItems[this.slotIndex] = this.currentItem;
          this.slotIds[this.slotIndex] = this.page;

          GameState.localPlayer.getBag(this.slotIds[this.slotIndex]).equip(this.slotItems[this.slotIndex].getShort("index"), this.slotItems[this.slotIndex].getByte("cate"), this.slotItems[this.slotIndex].getId(), 1, "Trang bị khởi linh ");

          attrs.setValue(s2, this.currentItem.getName());
          MainMIDlet.updateInputMode();
          if (MainMIDlet.isTouchMode()) {
            attrs.setValue("desc", this.currentItem.getDescription());
          }
          if (this.slotIndex == 0)
          {
            int rank = this.currentItem.getTemplate().getInt("grade");
            attrs.setValue("price", new StringBuffer().append(rank * 67).toString());
            // The second slot is filled automatically only while it is still null, so a slot 1
            // chosen earlier is never replaced.
            if (this.slotItems[1] == null) {
              // Fill the second slot automatically from the first bag holding a "qlz" item
              Item select3 = (Item)GameState.localPlayer.findItem("zb10");
              int k1 = 0;
              boolean flag = false;
              // Bag 2 is always skipped, and bag 3 is searched only when the player has a fourth
              // bag, matching the pages reachable through "chag". The first bag holding a "qlz"
              // item wins.
              for (int i = 0; i < 4; i++) {
                if ((i != 2) && (
                  (i != 3) || 
                  (GameState.localPlayer.hasFourthBag()))) {
                  Item select4 = GameState.localPlayer.getBag(i).findByProp("prop", "qlz");
                  if (select4 != null) {
                    select4.copyInto(select3);
                    k1 = i;
                    flag = true;
                    break;
                  }
                }
              }
              if (flag) {
                // The count is forced to 1 so only one unit is reserved, as with the manually
                // placed items.
                select3.setProperty("num", 1);
                select3.refresh();
                this.slotItems[1] = select3;
                this.slotIds[1] = k1;
                GameState.localPlayer.getBag(this.slotIds[1]).equip(this.slotItems[1].getShort("index"), this.slotItems[1].getByte("cate"), this.slotItems[1].getId(), 1, "装备启灵2");

                attrs.setValue("zb11", this.slotItems[1].getName());
              }
            }
          } 
        }
        MainMIDlet.refreshScreen();
      } else if ("cal".equals(command)) {
        // The index comes from the next-to-last character of slotKey, e.g. "zb20" gives slot 2 and
        // clears label "zb21"; only slot 0 carries a price, so only that clears it.
        String k2 = this.slotKey.substring(this.slotKey.length() - 2, this.slotKey.length() - 1);
        if ("0".equals(k2)) {
          attrs.setValue("price", "");
        }
        attrs.setValue(new StringBuffer().append(this.slotKey.substring(0, this.slotKey.length() - 1)).append("1").toString(), "");
        int k3 = Integer.parseInt(k2);
        GameState.localPlayer.getBag(this.slotIds[k3]).unequip(this.slotItems[k3]);
        this.slotItems[k3] = null;
        this.currentItem.clear();

        ((Item)GameState.localPlayer.findItem(this.slotKey)).clear();

        MainMIDlet.updateInputMode();
        if (MainMIDlet.isTouchMode())
          attrs.setValue("desc", "");
      }
      else if ("mess".equals(command)) {
        Item item1 = (Item)args[0];
        if (item1.isEmpty()) {
          MainMIDlet.updateInputMode();
          if (MainMIDlet.isTouchMode())
            attrs.setValue("desc", "");
        }
        else {
          this.currentItem = ((Item)item1.copyTo(null));

          this.slotKey = ((String)args[1]);

          Form form = ((Menu2)upg).findForm("puit");
          MainMIDlet.updateInputMode();
          if (MainMIDlet.isTouchMode()) {
            attrs.setValue("desc", this.currentItem.getDescription());
            ((TextBox)form.findWidget("desc")).setText(this.currentItem.getDescription());
          } else {
            form.findWidget("mes").setVisible(true);
          }
          form.findWidget("put").setVisible(false);
          form.findWidget("cal").setVisible(true);

          MainMIDlet.showForm(form);
        }
      } else if ("qlzb".equals(command)) {
        // The packet is created before validation, so when a required slot is empty it is written
        // in part or not at all, and never sent.
        Packet out = connection.newMessage((byte)4, (byte)5);

        if ((this.slotItems[0] == null) || (this.slotItems[0].isEmpty()))
        {
          MainMIDlet.showMessage(App.translate("equql_mes0")); 
        }
        else
        {
          out.writeLong(this.slotItems[0].getId());

          if ((this.slotItems[1] == null) || (this.slotItems[1].isEmpty()))
          {
            MainMIDlet.showMessage(App.translate("equql_mes1")); 
          }
          else
          {
            out.writeByte(this.slotIds[1]);
            out.writeShort(this.slotItems[1].getShort("index"));
            out.writeByte(this.slotItems[1].getByte("cate"));
            out.writeLong(this.slotItems[1].getId());

            // The flag byte after the slot-1 data is 0 when the optional slot-2 item follows and 1
            // when it is absent, so the reader knows whether to expect the extra fields.
            if ((this.slotItems[2] != null) && (!this.slotItems[2].isEmpty())) {
              out.writeByte(0);
              out.writeByte(this.slotIds[2]);
              out.writeShort(this.slotItems[2].getShort("index"));
              out.writeByte(this.slotItems[2].getByte("cate"));
              out.writeLong(this.slotItems[2].getId());
            } else {
              out.writeByte(1);
            }

            out.send();

            attrs.setValue("zb01", "");
            attrs.setValue("zb11", "");
            attrs.setValue("zb21", "");
            attrs.setValue("price", "");
            attrs.setValue("desc", "");
            ((Item)GameState.localPlayer.findItem("zb00")).clear();
            ((Item)GameState.localPlayer.findItem("zb10")).clear();
            ((Item)GameState.localPlayer.findItem("zb20")).clear();
            // The new array of length 3 matches the three slots of this menu.
            this.slotItems = new Item[3];
            GameState.localPlayer.resetPendingItems();
          }
        }
      } else if ("menu".equals(command)) {
        Item item1 = (Item)args[0];
        if (item1.isEmpty()) {
          return handled;
        }
        this.currentItem = ((Item)item1.copyTo(null));
        Form form = ((Menu2)upg).findForm("puit");
        if (this.currentItem.isEmpty()) {
          return handled;
        }
        MainMIDlet.updateInputMode();
        if (MainMIDlet.isTouchMode()) {
          form.findWidget("put").setVisible(true);
          form.findWidget("cal").setVisible(false);
          ((TextBox)form.findWidget("desc")).setText(this.currentItem.getDescription());
        } else {
          form.findWidget("mes").setVisible(true);
          form.findWidget("put").setVisible(true);
          form.findWidget("cal").setVisible(false);
        }
        MainMIDlet.showForm(form);
      }
      else if ("zbql".equals(command)) {
        this.page = 0;
        // The modes 14, 5 and 6 select the picker for slots 0, 1 and 2 in turn. Other arguments
        // keep the previous mode and slot.
        if ("put".equals(args[0])) {
          this.mode = 14;
          this.slotIndex = 0;
        } else if ("qlz".equals(args[0])) {
          this.mode = 5;
          this.slotIndex = 1;
        }
        else if ("bhs".equals(args[0])) {
          this.mode = 6;
          this.slotIndex = 2;
        }
        PetController.instance.showPopup(this.mode);
      } else if ("bzbql".equals(command)) {
        GameState.localPlayer.resetPendingItems();
        App.post(new Command("!back"));
      } else {
        handled = false;
      }
    }
    return handled;
  }
}
