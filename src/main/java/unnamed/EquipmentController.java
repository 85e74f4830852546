/*
 * Drives the equipment and inventory screens: it fills list panels with the local player's item
 * slots, turns UI commands into outgoing requests through the shared packetWriter channel, and
 * applies received packets to slots, item fields and detail text. UI commands enter through
 * accepts, which handles the pet-picker "go" command itself and otherwise passes to
 * handleMainCommand; that method tries handleStoreCommand first, then its own command names, then
 * handleItemCommand. State shared between calls is pageIndex plus selectedItem and selectedEquip.
 * The "menu" and "mene" commands set these, and later action commands such as "puse", "eequ" and
 * "ulod" read them. A single instance is created lazily by getInstance.
 */
package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

public class EquipmentController implements ProductLabels, MessageListener2, SceneNames, ArgsPredicate {
   /**
    * Equipment page currently shown on the "rlpg" screen. The "chag" cycling keeps it in 0..3. It
    * is written as a byte into page-scoped requests and compared with the page number in route
    * 1794.
    */
   protected short pageIndex;
   /**
    * Slot chosen by the "menu" command. It is read by "gmes", "puse", "eequ", "comp", "remov" and
    * "dhzb", and is passed to handleItemCommand. "mene" and reset set it to null.
    */
   protected ItemSlot selectedItem;
   /**
    * Equipment chosen by the "mene" command. It is read by "gmes" and "ulod". "menu" and reset set
    * it to null, so at most one of the two selections is set after either menu command.
    */
   protected GameItem selectedEquip;
   /**
    * Created on the first getInstance call. The packet and command handlers are instance methods,
    * so callers reach them through this object.
    */
   public static EquipmentController instance;
   /**
    * Captures MainMIDlet.gameMenu once, at class initialization, so a later reassignment of that
    * field is not seen here. Every send starts a message with two byte codes, chains the writes in
    * wire order, and ends with enqueue.
    */
   public static MessageChannel packetWriter = MainMIDlet.gameMenu;

   /**
    * Appends each slot of an equipment page, arranged by sortMode, to the given panel. A null
    * panel makes this a no-op. The five fill methods differ only in the source (getEquip or
    * getEquipCache), the arrangement mode (sortMode or the fixed value 1) and where the panel
    * comes from (an argument, the current screen or the current popup).
    */
   public static void fillPaletteFromCategory(int page, int sortMode, LayoutPanel palette) {
      if (palette != null) {
         ChainHead slots = Player.localPlayer.getEquip(page).arrangeSlots(sortMode);
         // Called before any slot is appended, so the panel's ancestors are invalidated once per
         // refill rather than once per slot.
         palette.invalidateAncestors();

         for(ListNode node = slots.getFirst(); node != null; node = node.getNext()) {
            ItemSlot slot = (ItemSlot)node;
            palette.addItem(slot);
         }

      }
   }

   /**
    * The current screen must contain a panel named "pali". The lookup result is cast and used with
    * no null check. The live equipment page is used, arranged by sortMode.
    */
   public static void fillPaletteFromPage(int page, int sortMode) {
      Menu2 screen = UiLoader.getCurrentScreen();
      ChainHead slots = Player.localPlayer.getEquip(page).arrangeSlots(sortMode);
      LayoutPanel palette = (LayoutPanel)screen.findByName("pali");
      palette.invalidateAncestors();

      for(ListNode node = slots.getFirst(); node != null; node = node.getNext()) {
         ItemSlot slot = (ItemSlot)node;
         palette.addItem(slot);
      }

   }

   /**
    * Reads the cached copy of the page instead of the live one, and always arranges it with mode 1
    * whatever sortMode holds.
    */
   public static void fillPaletteForPage(int page, int sortMode, LayoutPanel palette) {
      if (palette != null) {
         ChainHead slots = Player.localPlayer.getEquipCache(page).arrangeSlots(1);
         palette.invalidateAncestors();

         for(ListNode node = slots.getFirst(); node != null; node = node.getNext()) {
            ItemSlot slot = (ItemSlot)node;
            palette.addItem(slot);
         }

      }
   }

   /**
    * Same source and fixed mode 1 as fillPaletteForPage, but the "pali" panel is looked up on the
    * current popup. The popup must contain that panel.
    */
   public static void fillPaletteFromCurrent(int page, int sortMode) {
      Widget popup = UiLoader.getCurrentPopup();
      ChainHead slots = Player.localPlayer.getEquipCache(page).arrangeSlots(1);
      LayoutPanel palette = (LayoutPanel)popup.findByName("pali");
      palette.invalidateAncestors();

      for(ListNode node = slots.getFirst(); node != null; node = node.getNext()) {
         ItemSlot slot = (ItemSlot)node;
         palette.addItem(slot);
      }

   }

   /**
    * Reads the cached page arranged by sortMode into the "pali" panel of the current screen.
    */
   public static void fillPaletteFromSlot(int page, int sortMode) {
      Menu2 screen = UiLoader.getCurrentScreen();
      ChainHead slots = Player.localPlayer.getEquipCache(page).arrangeSlots(sortMode);
      LayoutPanel palette = (LayoutPanel)screen.findByName("pali");
      palette.invalidateAncestors();

      for(ListNode node = slots.getFirst(); node != null; node = node.getNext()) {
         ItemSlot slot = (ItemSlot)node;
         palette.addItem(slot);
      }

   }

   /**
    * Each of the next four helpers writes an int id followed by the type string, and they differ
    * only in the two leading codes. onMessage and handleTag choose among them by type.
    */
   public static void sendRequestWithText(int id, String type) {
      packetWriter.newMessage((byte)4, (byte)3).writeInt(id).writeString(type).enqueue();
   }

   /**
    * Used by handleTag for the "pet" and "bpet" types.
    */
   public static void sendIdText(int id, String type) {
      packetWriter.newMessage((byte)13, (byte)10).writeInt(id).writeString(type).enqueue();
   }

   /**
    * Used for the "fb" type by onMessage and handleTag, which pass "fb" as the text.
    */
   private static void sendFeedback(int id, String type) {
      packetWriter.newMessage((byte)22, (byte)1).writeInt(id).writeString(type).enqueue();
   }

   /**
    * Used by the "comp" command with the selected slot's item id and its "cate" category.
    */
   public static void sendTypedRequest(int id, String type) {
      packetWriter.newMessage((byte)4, (byte)4).writeInt(id).writeString(type).enqueue();
   }

   /**
    * Sends only the id. It is chosen for records or tags of type "prop".
    */
   public static void sendToggleItem(int id) {
      packetWriter.newMessage((byte)5, (byte)2).writeInt(id).enqueue();
   }

   /**
    * Sends only the id. It is chosen for records or tags of type "fmla".
    */
   public static void sendUseItem(int id) {
      packetWriter.newMessage((byte)6, (byte)6).writeInt(id).enqueue();
   }

   /**
    * Field order on the wire is page byte, slot index short, item id int, mode byte, then target
    * int. "puse" calls it with mode 0 and the local player's id as target. The request is enqueued
    * before any local script starts, and the item's "clesp" script runs only when that string is
    * not empty, with the local player as handler.
    */
   public static void sendEquipChange(short page, ItemSlot slot, byte mode, int target) {
      short index = slot.getShort("index");
      int itemId = slot.getItemId();
      packetWriter.newMessage((byte)5, (byte)1).writeByte(page).writeShort(index).writeInt(itemId).writeByte(mode).writeInt(target).enqueue();
      String script = slot.getItem().getString2("clesp");
      if (!"".equals(script)) {
         ScriptRunner runner = new ScriptRunner(slot.getName2(), script, slot.getItem());
         runner.setHandler(Player.localPlayer);
         runner.start(false);
      }

   }

   /**
    * Copies details of the focused entry into the "gname", "desc" and "pric" values of the
    * screen's owner. A null screen does nothing. With no focused entry all three values are
    * cleared. For an ItemSlot owner the name gets the count appended with no space, so a slot
    * named "Potion" holding 3 gives "Potionx3". For a GameItem owner only name and description are
    * set. Owners of any other type leave the values unchanged.
    */
   private static void updateItemInfo(Widget screen) {
      if (screen != null) {
         Widget focused = screen.getVisitor().getCurrent();
         ValueNode info = screen.getOwner();
         if (focused == null) {
            if (info != null) {
               info.setValue("gname", "");
               info.setValue("desc", "");
               info.setValue("pric", "");
            }
         } else {
            ValueNode focusedOwner = focused.getOwner();
            String price;
            String description;
            String name;
            if (focusedOwner != null && focusedOwner instanceof ItemSlot) {
               ItemSlot slot = (ItemSlot)focusedOwner;
               if (!slot.isEmpty()) {
                  name = slot.getName2() + "x" + slot.getShort("num");
                  description = slot.getSubtitle();
                  price = slot.getPrice();
               } else {
                  name = "";
                  description = "";
                  price = "";
               }

               if (info != null) {
                  info.setValue("gname", name);
                  info.setValue("desc", description);
                  info.setValue("pric", price);
               }
            } else if (focusedOwner != null && focusedOwner instanceof GameItem) {
               GameItem item = (GameItem)focusedOwner;
               if (!item.isEmpty()) {
                  name = item.getName();
                  description = item.getShortDetail();
               } else {
                  name = "";
                  description = "";
               }

               if (info != null) {
                  info.setValue("gname", name);
                  info.setValue("desc", description);
               }
            }
         }
      }

   }

   /**
    * A GameScreen supplies the menu through getComponent. Any other screen is cast to Menu2, so
    * passing another widget type throws ClassCastException. The menu must contain a "desc"
    * TextReflow. The menu is returned without being shown, and showItemMenu shows it.
    */
   private static Widget prepareEquipMenu(Widget screen, String menuName, GameItem item) {
      Widget menu = null;
      if (screen instanceof GameScreen) {
         menu = ((GameScreen)screen).getComponent(menuName);
      } else {
         menu = ((Menu2)screen).getItem(menuName);
      }

      ((TextReflow)menu.findByName("desc")).setText(item.getDetail());
      return menu;
   }

   /**
    * Last-resort display used by the detail routes when no open screen takes the text. It builds a
    * fresh ValueNode carrying the title and the text, then opens popup "qpif" with it.
    */
   public static void showDetailBox(String text) {
      ValueNode values = new ValueNode();
      values.setValue("title", "Chi tiết");
      values.setValue("box", text);
      MainMIDlet.createPopupShown("qpif", values);
   }

   /**
    * Writes only into a widget that is already open and never opens one. Returning false lets the
    * caller's chain try the next widget name.
    */
   public static boolean setEquipDesc(String widgetName, GameItem item) {
      Widget widget = MainMIDlet.getWidget(widgetName);
      if (widget != null) {
         TextReflow description = (TextReflow)widget.findByName("desc");
         description.setText(item.getDetail());
         return true;
      } else {
         return false;
      }
   }

   /**
    * If widgetName is not open, it is created from parentName and then shown as a popup when it is
    * a PopupBox, or as a plain widget otherwise. It returns false only when the widget can be
    * neither found nor created, which sends the caller on to its next fallback.
    */
   public static boolean setEquipDescOpen(String parentName, String widgetName, GameItem item) {
      Widget widget = MainMIDlet.getWidget(widgetName);
      if (widget == null) {
         widget = MainMIDlet.setWidgetText(parentName, widgetName);
         if (widget instanceof PopupBox) {
            MainMIDlet.showPopup((PopupBox)widget);
         } else {
            MainMIDlet.showWidget(widget);
         }
      }

      if (widget != null) {
         TextReflow description = (TextReflow)widget.findByName("desc");
         description.setText(item.getDetail());
         return true;
      } else {
         return false;
      }
   }

   /**
    * The "pmhl" toggle picks between the "lmenu" and "wmenu" variants. The screen must contain
    * "pmhl" as an ActionWidget. Each branch passes one component name in each array to
    * setComponentsVisible before showing the menu. It returns false only for a null screen, so the
    * detail routes fall through to showDetailBox.
    */
   public final boolean showItemMenu(Widget screen, GameItem item) {
      if (screen == null) {
         return false;
      } else {
         ActionWidget listToggle = (ActionWidget)screen.findByName("pmhl");
         if (listToggle.isSelected()) {
            Widget menu = prepareEquipMenu(screen, "lmenu", item);
            MainFrameController.setComponentsVisible(menu, new String[]{"wyyk"}, new String[]{"ckxq"});
            MainMIDlet.showWidget(menu);
         } else {
            Widget menu = prepareEquipMenu(screen, "wmenu", item);
            MainFrameController.setComponentsVisible(menu, new String[]{"escpm"}, new String[]{"gpetm"});
            MainMIDlet.showWidget(menu);
         }

         return true;
      }
   }

   /**
    * Creates the controller on the first call and returns that same object on every later call.
    */
   public static EquipmentController getInstance() {
      if (instance == null) {
         instance = new EquipmentController();
      }

      return instance;
   }

   /**
    * Returns to page 0 and drops both selections. After a reset, commands that read selectedItem
    * without a null check ("eequ", "remov", "dhzb") need a new "menu" selection first.
    */
   public final void reset() {
      this.pageIndex = 0;
      this.selectedItem = null;
      this.selectedEquip = null;
   }

   /**
    * Walks page 3 and stops at the first non-empty slot. The "chag" cycling uses the result to
    * decide whether page 3 can be entered.
    */
   public static boolean hasUnsetItems() {
      ItemPack group = Player.localPlayer.getEquip(3);
      boolean found = false;
      ListNode node = group.getItems().getFirst();

      while(node != null) {
         ItemSlot slot = (ItemSlot)node;
         if (!slot.isEmpty()) {
            found = true;
            break;
         }

         node = node.getNext();
      }

      // Equivalent to found || isFlyMode(): with no non-empty slot on page 3 the fly-mode flag
      // decides the result.
      return !found ? Player.localPlayer.isFlyMode() : found;
   }

   /**
    * Acts only when neither "pths" nor "ptlg" is open, at least one of "rlpg", "risk" or "plst" is
    * open, and the current popup is named "ptst". Inside that popup, "stobj" and "ptclose" are
    * consumed. Every other case returns false so handleMainCommand keeps looking.
    */
   public static boolean handleStoreCommand(Object command, Object[] args) {
      boolean handled;
      if (MainMIDlet.getWidget("pths") == null && MainMIDlet.getWidget("ptlg") == null) {
         if (MainMIDlet.getWidget("rlpg") == null && MainMIDlet.getWidget("risk") == null && MainMIDlet.getWidget("plst") == null) {
            handled = false;
         } else {
            Widget popup = UiLoader.getCurrentPopup();
            if (popup != null && "ptst".equals(popup.name)) {
               if ("stobj".equals(command)) {
                  ValueNode owner = popup.getOwner();
                  // A GhostCharacter owner means the skill picker for a pet was shown earlier with
                  // opttag2 set. args[0] is then the chosen item, which is sent together with the
                  // pet id and the tag.
                  if (owner != null && owner instanceof GhostCharacter) {
                     MainMIDlet.closePopup();
                     DataRecord stored = (GameItem)args[0];
                     packetWriter.newMessage((byte)13, (byte)16).writeInt(((GhostCharacter)owner).getId()).writeInt(stored.getId()).writeString(((GhostCharacter)owner).getString2("opttag2")).enqueue();
                     Player.localPlayer.clearPetSnapshot();
                     handled = true;
                  } else {
                     // The option tag stored on the popup owner picks one of three outcomes.
                     String optionTag = owner.getString("opttag");
                     // "djd" needs a second step: the tag is stored on the pet and the skill
                     // picker opens. The request is sent from the GhostCharacter branch above once a
                     // skill is picked.
                     if ("djd".equals(optionTag)) {
                        GhostCharacter pet = (GhostCharacter)args[0];
                        pet.setString("opttag2", "djd");
                        ActionHandler.showSkillDialog(pet, "Chọn bảo lưu kĩ năng", "Tên kĩ năng", "Loại", false);
                        handled = true;
                     } else if (!"".equals(optionTag)) {
                        MainMIDlet.closePopup();
                        DataRecord pet = (GhostCharacter)args[0];
                        packetWriter.newMessage((byte)13, (byte)17).writeInt(pet.getId()).writeString(optionTag).enqueue();
                        handled = true;
                     } else {
                        handled = true;
                     }
                  }
               } else if ("ptclose".equals(command)) {
                  // Closing the popup drops both the equipment cache and the pet snapshot, so the
                  // next open starts from fresh data.
                  Player.localPlayer.clearEquipCache();
                  Player.localPlayer.clearPetSnapshot();
                  handled = true;
               } else {
                  handled = false;
               }
            } else {
               handled = false;
            }
         }
      } else {
         handled = false;
      }

      return handled;
   }

   /**
    * Sends a request for the record's id, chosen by its type. "prop", "fmla" and "fb" have their
    * own helpers. Every other type, "equp" and "pequp" included, goes to sendRequestWithText with
    * the type string attached.
    */
   public final void onMessage(DataRecord record) {
      String type = record.getType();
      if ("prop".equals(type)) {
         sendToggleItem(record.getId());
      } else if ("fmla".equals(type)) {
         sendUseItem(record.getId());
      } else if ("fb".equals(type)) {
         sendFeedback(record.getId(), type);
      } else {
         sendRequestWithText(record.getId(), type);
      }

   }

   /**
    * value must be a decimal integer, otherwise Integer.parseInt throws NumberFormatException.
    * Types that none of the branches name are ignored and nothing is sent.
    */
   public final void handleTag(String value, String type) {
      if ("prop".equals(type)) {
         sendToggleItem(Integer.parseInt(value));
      } else if ("fmla".equals(type)) {
         sendUseItem(Integer.parseInt(value));
      } else if ("pequp".equals(type) || "equp".equals(type)) {
         sendRequestWithText(Integer.parseInt(value), type);
      } else if (!"pet".equals(type) && !"bpet".equals(type)) {
         if ("fb".equals(type)) {
            sendFeedback(Integer.parseInt(value), type);
         }
      } else {
         sendIdText(Integer.parseInt(value), type);
      }

   }

   /**
    * Reads the packet according to its route and updates player data or the UI. It returns true
    * for every route listed here and false for any other route.
    */
   @Override
   public final boolean onOutgoing(Packet packet) {
      boolean handled = false;
      switch(packet.getRoute()) {
      // Layout is a short count, then for each entry an int uid, a short field count and that many
      // key/value pairs. The item is looked up by uid among the player's items, then among the pet
      // items, then as a "pequp" slot on pages 0, 1 and 3. Whatever is found receives the fields
      // and is reloaded into the "pequp" data through GameController.
      case 1023: {
         short count = packet.readShort();

         for(int index = 0; index < count; ++index) {
            int uid = packet.readInt();
            short fieldCount = packet.readShort();
            GameItem item = Player.localPlayer.findItemByUid(uid);
            if (item == null) {
               item = Player.localPlayer.findPetItem(uid);
               if (item == null) {
                  item = null;
               }
            }

            if (item == null) {
               ItemSlot slot = null;

               // page 2 is skipped when looking for the equipment slot
               for(int page = 0; page < 4; ++page) {
                  if (page != 2) {
                     ItemPack group = Player.localPlayer.getEquip(page);
                     slot = group.findByCategoryId("pequp", uid);
                     if (slot != null) {
                        break;
                     }
                  }
               }

               if (slot != null) {
                  for(int field = 0; field < fieldCount; ++field) {
                     String key = packet.readString();
                     // Each value is read straight from the packet's input stream right after its
                     // key, so every key/value pair has to be read for the next entry to start at
                     // the right offset.
                     slot.getItem().readValue(key, packet.body.input);
                  }

                  GameController.instance.loadItemInto("pequp", (GameItem)slot.getItem());
               } else {
                  // No item matches: the fields are still read, typed by the equipment module, so
                  // later entries stay aligned.
                  GameItem discarded = new GameItem();
                  discarded.setModule("equp");
                  for(int field = 0; field < fieldCount; ++field) {
                     String key = packet.readString();
                     discarded.readValue(key, packet.body.input);
                  }
               }
            } else {
               for(int field = 0; field < fieldCount; ++field) {
                  String key = packet.readString();
                  item.readValue(key, packet.body.input);
               }

               GameController.instance.loadItemInto("pequp", item);
            }
         }

         handled = true;
         break;
      }
      // Only refreshes the name, description and price shown on "rlpg" for the entry that has
      // focus.
      case 1026:
         updateItemInfo(MainMIDlet.getWidget("rlpg"));
         handled = true;
         break;
      // Shows the details of an item loaded with the "equp" module. On large screens the order
      // tried is: "bmen" opened from "nbuy", "jlxx" opened from "tkrw", the "scmg" view of an open
      // "mbuy" (created and shown when absent), the "pmh" item menu, and finally the detail box.
      // On other screens that are not small the detail box is used at once. Small screens try the
      // open widgets "wdpm", "llpm", "mbuy", "nbuy" and "tkrw" in that order.
      case 1027: {
         GameItem item = new GameItem();
         item.load(packet.body.input, "equp");
         if (MainMIDlet.isLargeScreen()) {
            if (setEquipDescOpen("nbuy", "bmen", item)) {
               handled = true;
            } else if (setEquipDescOpen("tkrw", "jlxx", item)) {
               handled = true;
            } else {
               Widget buyScreen = MainMIDlet.getWidget("mbuy");
               if (buyScreen != null) {
                  Widget detailScreen = MainMIDlet.getWidget("scmg");
                  if (detailScreen == null) {
                     detailScreen = ((Menu2)buyScreen).getItem("scmg");
                     MainMIDlet.showWidget(detailScreen);
                  }

                  TextReflow description = (TextReflow)detailScreen.findByName("desc");
                  description.setText(item.getDetail());
                  handled = true;
               } else if (this.showItemMenu(MainMIDlet.getWidget("pmh"), item)) {
                  handled = true;
               } else {
                  showDetailBox(item.getDetail());
               }
            }
         } else {
            MainMIDlet.getInstance();
            if (!MainMIDlet.isSmallScreen()) {
               showDetailBox(item.getDetail());
            } else if (setEquipDesc("wdpm", item)) {
               handled = true;
            } else if (setEquipDesc("llpm", item)) {
               handled = true;
            } else if (setEquipDesc("mbuy", item)) {
               handled = true;
            } else if (setEquipDesc("nbuy", item)) {
               handled = true;
            } else if (setEquipDesc("tkrw", item)) {
               handled = true;
            } else {
               showDetailBox(item.getDetail());
            }
         }

         // Forced to true so the route counts as handled even when the text ended up in the detail
         // box.
         handled = true;
         break;
      }
      // Reads one string and shows it in an alert with a single button bound to "close".
      case 1028:
         MainMIDlet.showAlertSafe(packet.readString(), new String[]{"Quay lại"}, new String[]{"close"});
         handled = true;
         break;
      // Same display chain as route 1027, but the item is loaded with the "prop" module and "hydf"
      // is tried as one more widget before the detail box on both large and small screens.
      case 1282: {
         GameItem item = new GameItem();
         item.load(packet.body.input, "prop");
         if (MainMIDlet.isLargeScreen()) {
            if (setEquipDescOpen("nbuy", "bmen", item)) {
               handled = true;
            } else if (setEquipDescOpen("tkrw", "jlxx", item)) {
               handled = true;
            } else {
               Widget buyScreen = MainMIDlet.getWidget("mbuy");
               if (buyScreen != null) {
                  Widget detailScreen = MainMIDlet.getWidget("scmg");
                  if (detailScreen == null) {
                     detailScreen = ((Menu2)buyScreen).getItem("scmg");
                     MainMIDlet.showWidget(detailScreen);
                  }

                  TextReflow description = (TextReflow)detailScreen.findByName("desc");
                  description.setText(item.getDetail());
                  handled = true;
               } else if (this.showItemMenu(MainMIDlet.getWidget("pmh"), item)) {
                  handled = true;
               } else if (setEquipDesc("hydf", item)) {
                  handled = true;
               } else {
                  showDetailBox(item.getDetail());
               }
            }
         } else {
            MainMIDlet.getInstance();
            if (!MainMIDlet.isSmallScreen()) {
               showDetailBox(item.getDetail());
            } else if (setEquipDesc("wdpm", item)) {
               handled = true;
            } else if (setEquipDesc("llpm", item)) {
               handled = true;
            } else if (setEquipDesc("mbuy", item)) {
               handled = true;
            } else if (setEquipDesc("nbuy", item)) {
               handled = true;
            } else if (setEquipDesc("tkrw", item)) {
               handled = true;
            } else if (setEquipDesc("hydf", item)) {
               handled = true;
            } else {
               showDetailBox(item.getDetail());
            }
         }

         handled = true;
         break;
      }
      // Replaces an entire page: the page number is a short, and GameController parses the rest of
      // the packet into a new pack for that page.
      case 1789: {
         short page = packet.readShort();
         ItemPack group = GameController.instance.parseItemList(packet, page);
         Player.localPlayer.setEquip(page, group);
         handled = true;
         break;
      }
      // Each entry is page (read as a signed byte), slot index, category, item id and amount, and
      // removes that amount from the page. After the loop both "rlpg" and "nsell" refresh their
      // focused details, and RiskScene.equipsReady is recomputed from the new contents.
      case 1790: {
         short count = packet.readShort();

         for(int index = 0; index < count; ++index) {
            short page = (short)packet.readByte();
            short slotIndex = packet.readShort();
            String category = packet.readString();
            int itemId = packet.readInt();
            short amount = packet.readShort();
            Player.localPlayer.getEquip(page).consume(slotIndex, category, itemId, amount, "协议删除");
         }

         updateItemInfo(MainMIDlet.getWidget("rlpg"));
         updateItemInfo(MainMIDlet.getWidget("nsell"));
         RiskScene.equipsReady = Player.localPlayer.areEquipsReady();
         handled = true;
         break;
      }
      // Each entry starts with a format byte and a page byte. Format 0 carries category, item id,
      // slot index and amount (note the order differs from route 1790, where the slot index comes
      // first). Any other format carries a full slot loaded with the "itmz" module. Each slot is
      // merged into its page and its item is stored in GameController under the slot's "cate".
      case 1791: {
         short count = packet.readShort();

         for(int index = 0; index < count; ++index) {
            byte format = packet.readByte();
            short page = (short)packet.readByte();
            ItemSlot slot;
            if (format == 0) {
               String category = packet.readString();
               int itemId = packet.readInt();
               short slotIndex = packet.readShort();
               short amount = packet.readShort();
               GameItem item = GameController.instance.findItem(category, itemId);
               slot = new ItemSlot(slotIndex, category, item, amount);
            } else {
               slot = new ItemSlot();
               slot.load(packet.body.input, "itmz");
            }

            Player.localPlayer.getEquip(page).mergeSlot(slot);
            GameController.instance.storeItem(slot.getString2("cate"), (GameItem)slot.getItem());
         }

         updateItemInfo(MainMIDlet.getWidget("rlpg"));
         RiskScene.equipsReady = Player.localPlayer.areEquipsReady();
         handled = true;
         break;
      }
      // The palette is refilled only when the packet's page equals pageIndex, so updates to pages
      // the user is not viewing leave the list alone. fillPaletteFromPage needs a "pali" panel on
      // the current screen.
      case 1794: {
         short page = (short)packet.readByte();
         if (page == this.pageIndex) {
            fillPaletteFromPage(page, 1);
            updateItemInfo(MainMIDlet.getWidget("rlpg"));
         }

         handled = true;
         break;
      }
      // Only result 1 while "rlpg" is the current screen has an effect: pageIndex returns to 0,
      // the "pag3" tab is deselected and the "pag0" tab's action is fired. Every other result is
      // consumed with no change.
      case 1803: {
         byte result = packet.readByte();
         if (result == 1) {
            Menu2 screen = UiLoader.getCurrentScreen();
            if ("rlpg".equals(screen.name)) {
               this.pageIndex = 0;
               FocusableItem tab = (FocusableItem)screen.findByName("pag3");
               tab.setSelected(false);
               tab = (FocusableItem)screen.findByName("pag0");
               tab.fireAction();
            }
         }

         handled = true;
         break;
      }
      // Same display chain as route 1027, with the item loaded using the "fb" module.
      case 5633: {
         GameItem item = new GameItem();
         item.load(packet.body.input, "fb");
         if (MainMIDlet.isLargeScreen()) {
            if (setEquipDescOpen("nbuy", "bmen", item)) {
               handled = true;
            } else if (setEquipDescOpen("tkrw", "jlxx", item)) {
               handled = true;
            } else {
               Widget buyScreen = MainMIDlet.getWidget("mbuy");
               if (buyScreen != null) {
                  Widget detailScreen = MainMIDlet.getWidget("scmg");
                  if (detailScreen == null) {
                     detailScreen = ((Menu2)buyScreen).getItem("scmg");
                     MainMIDlet.showWidget(detailScreen);
                  }

                  TextReflow description = (TextReflow)detailScreen.findByName("desc");
                  description.setText(item.getDetail());
                  handled = true;
               } else if (this.showItemMenu(MainMIDlet.getWidget("pmh"), item)) {
                  handled = true;
               } else {
                  showDetailBox(item.getDetail());
               }
            }
         } else {
            MainMIDlet.getInstance();
            if (!MainMIDlet.isSmallScreen()) {
               showDetailBox(item.getDetail());
            } else if (setEquipDesc("wdpm", item)) {
               handled = true;
            } else if (setEquipDesc("llpm", item)) {
               handled = true;
            } else if (setEquipDesc("mbuy", item)) {
               handled = true;
            } else if (setEquipDesc("nbuy", item)) {
               handled = true;
            } else if (setEquipDesc("tkrw", item)) {
               handled = true;
            } else {
               showDetailBox(item.getDetail());
            }
         }

         handled = true;
         break;
      }
      default:
         handled = false;
         break;
      }

      return handled;
   }

   /**
    * Reports every packet on this path as not handled.
    */
   @Override
   public final boolean onIncoming(Packet packet) {
      return false;
   }

   /**
    * "go" with "ptst" opens the pet picker and stores args[1] as "opttag" with usestep "petlist".
    * Both arguments are cast to String. When that case matches, handleMainCommand is not called;
    * otherwise the command goes on to it.
    */
   @Override
   public final boolean accepts(Object command, Object[] args) {
      boolean handled = false;
      if ("go".equals(command) && "ptst".equals((String)args[0])) {
         ValueNode values = new ValueNode();
         values.setValue("opttag", (String)args[1]);
         values.setValue("usestep", "petlist");
         ActionHandler.showPetDialog("Chọn thú nuôi ", "Tên thú nuôi ", "Cấp độ ", values);
         handled = true;
      }

      return handled ? handled : this.handleMainCommand(command, args);
   }

   /**
    * Does nothing unless "rlpg" is open; "info" is that screen's owner and receives the "gname"
    * updates. Store commands get the first chance. Then come the named commands, then
    * handleItemCommand. "conbuyvip" and "pickall" are checked only after handleItemCommand,
    * including its input-key check, returns false.
    */
   protected boolean handleMainCommand(Object command, Object[] args) {
      boolean handled = false;
      Widget screen = MainMIDlet.getWidget("rlpg");
      if (screen != null) {
         ValueNode info = screen.getOwner();
         if (handleStoreCommand(command, args)) {
            handled = true;
         } else if ("mene".equals(command)) {
            // A Player argument is consumed without opening a menu. Any other argument is treated
            // as a GameItem.
            if (args[0] == null || !(args[0] instanceof Player)) {
               GameItem equip = (GameItem)args[0];
               // A non-empty equipment becomes selectedEquip and selectedItem is cleared, then
               // popup "rpme" is configured. Small screens show only "unl" and put the detail text
               // in "desc". Larger screens show "mes" and "unl" and hide "arr". An empty equipment
               // is consumed with no popup.
               if (!equip.isEmpty()) {
                  this.selectedItem = null;
                  this.selectedEquip = equip;
                  PopupBox menu = ((Menu2)screen).getPopupByName("rpme");
                  MainMIDlet.getInstance();
                  if (MainMIDlet.isSmallScreen()) {
                     menu.findByName("use").setVisible(false);
                     menu.findByName("equ").setVisible(false);
                     menu.findByName("com").setVisible(false);
                     menu.findByName("unl").setVisible(true);
                     menu.findByName("dis").setVisible(false);
                     menu.findByName("zdh").setVisible(false);
                     TextReflow description = (TextReflow)menu.findByName("desc");
                     description.setText(equip.getDetail());
                     MainMIDlet.showPopup(menu);
                     handled = true;
                  } else {
                     menu.findByName("mes").setVisible(true);
                     menu.findByName("use").setVisible(false);
                     menu.findByName("equ").setVisible(false);
                     menu.findByName("com").setVisible(false);
                     menu.findByName("unl").setVisible(true);
                     menu.findByName("dis").setVisible(false);
                     menu.findByName("arr").setVisible(false);
                     menu.findByName("zdh").setVisible(false);
                     MainMIDlet.showPopup(menu);
                     handled = true;
                  }
               } else {
                  handled = true;
               }
            } else {
               handled = true;
            }
         } else if ("menu".equals(command)) {
            // On page 3 without fly mode, "menu" opens the "vipmu" popup instead of the slot menu,
            // and the selections stay as they were.
            if (this.pageIndex == 3 && !Player.localPlayer.isFlyMode()) {
               PopupBox vipMenu = ((Menu2)screen).getPopupByName("vipmu");
               MainMIDlet.showPopup(vipMenu);
               handled = true;
            } else {
               // The slot becomes selectedItem before its emptiness is checked, so even an empty
               // slot replaces the previous selection.
               ItemSlot slot = (ItemSlot)args[0];
               PopupBox menu = ((Menu2)screen).getPopupByName("rpme");
               this.selectedEquip = null;
               this.selectedItem = slot;
               MainMIDlet.getInstance();
               // Small-screen table: "pequp" shows "equ", "com", "dis" and "zdh"; "fb" shows "equ"
               // and "dis"; any other category shows "dis", plus "use" for "fmla" or single-use
               // items. Each shown case also copies the subtitle into "desc". An empty slot is
               // consumed with no popup.
               if (MainMIDlet.isSmallScreen()) {
                  if (slot.isEmpty()) {
                     handled = true;
                  } else {
                     String category = slot.getString2("cate");
                     if ("pequp".equals(category)) {
                        menu.findByName("use").setVisible(false);
                        menu.findByName("equ").setVisible(true);
                        menu.findByName("com").setVisible(true);
                        menu.findByName("unl").setVisible(false);
                        menu.findByName("dis").setVisible(true);
                        menu.findByName("zdh").setVisible(true);
                        TextReflow description = (TextReflow)menu.findByName("desc");
                        description.setText(slot.getSubtitle());
                        MainMIDlet.showPopup(menu);
                        handled = true;
                     } else if ("fb".equals(category)) {
                        menu.findByName("use").setVisible(false);
                        menu.findByName("equ").setVisible(true);
                        menu.findByName("com").setVisible(false);
                        menu.findByName("unl").setVisible(false);
                        menu.findByName("dis").setVisible(true);
                        menu.findByName("zdh").setVisible(false);
                        TextReflow description = (TextReflow)menu.findByName("desc");
                        description.setText(slot.getSubtitle());
                        MainMIDlet.showPopup(menu);
                        handled = true;
                     } else {
                        if ("fmla".equals(category)) {
                           menu.findByName("use").setVisible(true);
                        } else {
                           GameItem item = (GameItem)slot.getItem();
                           if (item.isSingleUse()) {
                              ActionWidget useButton = (ActionWidget)menu.findByName("use");
                              // On small screens every single-use item gets the sitting-dependent
                              // label. Larger screens do this only when the slot type is "fly".
                              if (Player.localPlayer.isSitting()) {
                                 useButton.setLabel("Thu hồi");
                              } else {
                                 useButton.setLabel("Sử dụng");
                              }

                              useButton.setVisible(true);
                           } else {
                              menu.findByName("use").setVisible(false);
                           }
                        }

                        menu.findByName("equ").setVisible(false);
                        menu.findByName("com").setVisible(false);
                        menu.findByName("unl").setVisible(false);
                        menu.findByName("dis").setVisible(true);
                        menu.findByName("zdh").setVisible(false);
                        TextReflow description = (TextReflow)menu.findByName("desc");
                        description.setText(slot.getSubtitle());
                        MainMIDlet.showPopup(menu);
                        handled = true;
                     }
                  }
               } else if (slot.isEmpty()) {
                  menu.findByName("mes").setVisible(false);
                  menu.findByName("use").setVisible(false);
                  menu.findByName("equ").setVisible(false);
                  menu.findByName("com").setVisible(false);
                  menu.findByName("unl").setVisible(false);
                  menu.findByName("dis").setVisible(false);
                  menu.findByName("arr").setVisible(true);
                  menu.findByName("zdh").setVisible(false);
                  MainMIDlet.showPopup(menu);
                  handled = true;
               } else {
                  String category = slot.getString2("cate");
                  if ("pequp".equals(category)) {
                     menu.findByName("mes").setVisible(true);
                     menu.findByName("use").setVisible(false);
                     menu.findByName("equ").setVisible(true);
                     menu.findByName("com").setVisible(true);
                     menu.findByName("unl").setVisible(false);
                     menu.findByName("dis").setVisible(true);
                     menu.findByName("arr").setVisible(true);
                     menu.findByName("zdh").setVisible(true);
                     MainMIDlet.showPopup(menu);
                     handled = true;
                  } else if ("fb".equals(category)) {
                     menu.findByName("mes").setVisible(true);
                     menu.findByName("equ").setVisible(true);
                     menu.findByName("dis").setVisible(true);
                     menu.findByName("arr").setVisible(true);
                     menu.findByName("use").setVisible(false);
                     menu.findByName("com").setVisible(false);
                     menu.findByName("unl").setVisible(false);
                     menu.findByName("zdh").setVisible(false);
                     handled = true;
                     MainMIDlet.showPopup(menu);
                  } else {
                     menu.findByName("mes").setVisible(true);
                     if ("fmla".equals(category)) {
                        menu.findByName("use").setVisible(true);
                     } else {
                        String itemType = slot.getType2();
                        GameItem item = (GameItem)slot.getItem();
                        if (item.isSingleUse()) {
                           ActionWidget useButton = (ActionWidget)menu.findByName("use");
                           if ("fly".equals(itemType)) {
                              if (Player.localPlayer.isSitting()) {
                                 useButton.setLabel("Thu hồi");
                              } else {
                                 useButton.setLabel("Sử dụng");
                              }
                           } else {
                              useButton.setLabel("Sử dụng");
                           }

                           useButton.setVisible(true);
                        } else {
                           menu.findByName("use").setVisible(false);
                        }
                     }

                     menu.findByName("equ").setVisible(false);
                     menu.findByName("com").setVisible(false);
                     menu.findByName("unl").setVisible(false);
                     menu.findByName("dis").setVisible(true);
                     menu.findByName("arr").setVisible(true);
                     menu.findByName("zdh").setVisible(false);
                     MainMIDlet.showPopup(menu);
                     handled = true;
                  }
               }
            }
         } else if ("chag".equals(command)) {
            int page;
            if (args.length > 0) {
               page = Integer.parseInt((String)args[0]);
               this.pageIndex = (short)page;
               fillPaletteFromPage(page, 1);
            } else {
               ++this.pageIndex;
               if (this.pageIndex == 3) {
                  if (!hasUnsetItems()) {
                     this.pageIndex = 0;
                  } else {
                     this.pageIndex = 3;
                  }
               } else if (this.pageIndex > 3) {
                  this.pageIndex = 0;
               }

               FocusableItem tab = (FocusableItem)screen.findByName("pag" + this.pageIndex);
               tab.fireAction();
            }

            handled = true;
         } else if ("gde".equals(command)) {
            if (args[0] != null && args[0] instanceof Player) {
               info.setValue("gname", "");
               handled = true;
            } else {
               GameItem equip = (GameItem)args[0];
               info.setValue("gname", !equip.isEmpty() ? equip.getName() : "");
               handled = true;
            }
         } else if ("gdes".equals(command)) {
            ItemSlot slot = (ItemSlot)args[0];
            info.setValue("gname", !slot.isEmpty() ? slot.getName2() + "x" + slot.getShort("num") : "");
            handled = true;
         } else if ("gmes".equals(command)) {
            if (this.selectedItem != null) {
               showDetailBox(this.selectedItem.getDetail());
               handled = true;
            } else {
               if (this.selectedEquip != null) {
                  showDetailBox(this.selectedEquip.getDetail());
               }

               handled = true;
            }
         } else if ("puse".equals(command)) {
            if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
               if ("fmla".equals(this.selectedItem.getString2("cate"))) {
                  packetWriter.newMessage((byte)6, (byte)12).writeByte(this.pageIndex).writeShort((short)this.selectedItem.getShort("index")).writeInt(this.selectedItem.getItemId()).enqueue();
                  handled = true;
               } else {
                  sendEquipChange(this.pageIndex, this.selectedItem, (byte)0, Player.localPlayer.getId());
                  handled = true;
               }
            } else {
               handled = true;
            }
         } else if ("eequ".equals(command)) {
            String category = this.selectedItem.getString2("cate");
            if ("fb".equals(category)) {
               packetWriter.newMessage((byte)22, (byte)2).writeByte(this.pageIndex).writeShort(this.selectedItem.getShort("index")).writeInt(this.selectedItem.getItemId()).enqueue();
            } else {
               packetWriter.newMessage((byte)4, (byte)1).writeByte(this.pageIndex).writeShort(this.selectedItem.getShort("index")).writeInt(this.selectedItem.getItemId()).enqueue();
            }

            handled = true;
         } else if ("comp".equals(command)) {
            if (this.selectedItem != null && !this.selectedItem.isEmpty()) {
               sendTypedRequest(this.selectedItem.getItemId(), this.selectedItem.getString2("cate"));
               handled = true;
            } else {
               handled = true;
            }
         } else if ("ulod".equals(command)) {
            // "fb" unloads with an empty request. Other items send the position name expanded by
            // TextConfig.
            String position = this.selectedEquip.getString2("type");
            // Requires selectedEquip, which only the "mene" command sets.
            if ("fb".equals(position)) {
               packetWriter.newMessage((byte)22, (byte)3).enqueue();
            } else {
               position = TextConfig.getEquipFullPos(position);
               packetWriter.newMessage((byte)4, (byte)2).writeString(position).enqueue();
            }

            handled = true;
         } else if ("arra".equals(command)) {
            packetWriter.newMessage((byte)7, (byte)2).writeByte(this.pageIndex).enqueue();
            handled = true;
         } else if ("remov".equals(command)) {
            ToggleGroup group = (ToggleGroup)args[0];
            Widget selected = group.getSelected();
            if (selected != null) {
               ValueNode selectedOwner = selected.getOwner();
               int choiceId = selectedOwner.getInt("cid");
               packetWriter.newMessage((byte)4, (byte)10).writeInt(this.selectedItem.getItemId()).writeInt(choiceId).enqueue();
            }

            handled = true;
         } else if ("dhzb".equals(command)) {
            GameItem equip = (GameItem)this.selectedItem.getItem();
            if (equip.getByte("hsxc") != 0) {
               PopupBox exchangePopup = MainMIDlet.createPopupShown("zbdh", null);
               LayoutPanel choices = (ToggleGroup)exchangePopup.findByName("chli");
               choices.invalidateAncestors();

               for(ListNode node = equip.getSpirits().getFirst(); node != null; node = node.getNext()) {
                  DataRecord spirit = (DataRecord)node;
                  String tag = spirit.getString2("tag");
                  int value = spirit.getInt2("value");
                  // Each spirit's display text is the global description of its tag followed
                  // directly by its value, so a value of 15 appends "15". "cid" is set to the
                  // spirit's id.
                  spirit.setValue("txt", TextConfig.getGlobalDesc(tag) + value);
                  spirit.setLong("cid", spirit.getId());
                  choices.addItem(spirit);
               }

               handled = true;
            } else {
               MainMIDlet.showAlertSafe(UiLoader.translate("equdh_mes0"), new String[]{"Quay lại"}, new String[]{"close"});
               handled = true;
            }
         } else if (this.handleItemCommand(command, args, this.selectedItem)) {
            handled = true;
         } else if ("conbuyvip".equals(command)) {
            Player.localPlayer.setString("tag", "mvip");
            Player.localPlayer.setString("title", "Khu VIP");
            packetWriter.newMessage((byte)14, (byte)9).writeString(Player.localPlayer.getString2("tag")).enqueue();
            handled = true;
         } else if ("pickall".equals(command)) {
            packetWriter.newMessage((byte)7, (byte)11).enqueue();
            handled = true;
         }
      }

      return handled;
   }

   /**
    * Input keys are offered to MainMIDlet first. "loss" asks for confirmation at once when the
    * count is 1; for a larger count it opens a number input with the count passed as both numeric
    * arguments. Each confirmation alert's second button is bound to "loen(n)", which carries the
    * amount to drop.
    */
   public final boolean handleItemCommand(Object command, Object[] args, ItemSlot slot) {
      boolean handled = false;
      if (MainMIDlet.handleInputKey(command, args)) {
         handled = true;
      } else if ("loss".equals(command)) {
         short amount = slot.getShort("num");
         if (amount == 1) {
            MainMIDlet.showAlertSafe(UiLoader.translate("item_loss", new String[]{slot.getName2()}), new String[]{"Quay lại", "Bỏ "}, new String[]{"close", "loen(" + amount + ")"});
         } else {
            MainMIDlet.showInput("", slot.getShort("num"), slot.getShort("num"), null, null);
         }

         handled = true;
      } else if ("onac".equals(command)) {
         int inputValue = MainMIDlet.getInputValue();
         ActionWidget inputWidget = MainMIDlet.getInputWidget();
         MainMIDlet.closePopup();
         if (inputWidget != null) {
            handled = true;
         } else if (inputValue > 0 && inputValue <= slot.getShort("num")) {
            MainMIDlet.showAlertSafe(UiLoader.translate("item_loss", new String[]{slot.getName2()}), new String[]{"Quay lại", "Bỏ "}, new String[]{"close", "loen(" + inputValue + ")"});
            handled = true;
         }
      } else if ("loen".equals(command)) {
         int amount = Integer.parseInt((String)args[0]);
         packetWriter.newMessage((byte)7, (byte)1).writeByte(this.pageIndex).writeShort(slot.getShort("index")).writeString(slot.getString2("cate")).writeInt(slot.getItemId()).writeShort(amount).enqueue();
         handled = true;
      }

      return handled;
   }
}
