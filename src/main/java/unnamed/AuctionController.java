/*
 * Runs the client side of the auction house on three screens, named by string: browsing listings
 * ("llpm"), putting an item or pet up for sale ("wypm"), and viewing one's own auctions ("wdpm").
 * UI actions arrive in accepts, which picks a branch by the current screen's name and either
 * updates shared fields or sends a request through the static messenger. Server packets handed to
 * onOutgoing are dispatched by route and fill lists or finish a pending bid. Fields such as
 * currentEntry and pendingPrice are set by an action and read again when the reply arrives, so a
 * reply assumes they still describe the request that was sent.
 */
package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

public class AuctionController implements ProductLabels, MessageListener2, SceneNames, ArgsPredicate {
   /**
    * Shared instance, created on the first getInstance call and reused after that.
    */
   public static AuctionController instance;
   // Price of the bid or buyout that awaits the server's reply
   protected int pendingPrice = 0;
   /**
    * Pet picked with "stobj" on the sell screen. "stobj" clears pendingItem and "menu" clears this
    * field, so at most one of the two is set when "mesg" or "putpm" runs.
    */
   protected GhostCharacter selectedPet;
   /**
    * Listing row last picked on the browse or own-auctions screen. Bid, buyout, detail and cancel
    * actions read it, and so does the bid reply. It is cleared when a page arrives or a screen
    * opens, so those actions do nothing until a row is picked again.
    */
   protected DataRecord currentEntry;
   /**
    * Each request is built with newMessage, its fields are written in order, and enqueue queues
    * it.
    */
   public static MessageChannel messenger = MainMIDlet.gameMenu;
   /**
    * Category keys sent by sendPage when no search name is set. "setyj", "setej" and "auct" set
    * them, and opening the browse screen resets them to "".
    */
   protected String category1;
   protected String category2;
   /**
    * Search name. When it is non-empty, sendPage sends it and leaves out both categories.
    */
   protected String pmName;
   /**
    * Inventory tab on the sell screen. "chag" sets it, and "onac" and "putpm" use it to pick the
    * equipment cache.
    */
   protected int tabIndex;
   /**
    * Slot that the sell screen's "auct" lists. An empty slot means nothing has been chosen, and
    * "auct" then refuses with auction_mes0.
    */
   protected ItemSlot selectedItem;
   /**
    * Tab the chosen item came from, captured when the quantity is confirmed. It is sent with the
    * listing even if the tab changes later. Pets send -1 instead.
    */
   protected int selectedIndex;
   /**
    * Item slot picked from the sell screen's "menu". It is held until its quantity is confirmed in
    * "onac".
    */
   protected ItemSlot pendingItem;
   /**
    * Pairs of display label and sub-category popup name. An empty popup name marks a category with
    * no sub-category popup: "setyj" then uses its key directly and "sejfl" shows auction_mes5.
    */
   protected String[][] categoryTable = new String[][]{new String[]{"Vũ khí", "wuqi"}, new String[]{"Trang bị", "zhb"}, new String[]{"Thú nuôi", "petfl"}, new String[]{"Trang bị thú nuôi", ""}, new String[]{"Kĩ năng thú nuôi", ""}, new String[]{"Đạo cụ", "djfl"}, new String[]{"Phối phương", "pffl"}};

   public static AuctionController getInstance() {
      if (instance == null) {
         instance = new AuctionController();
      }

      return instance;
   }

   public void reset() {
   }

   // Returns the sub-category popup name for a top-level category label, or null if the label is unknown
   protected final String findCategoryCode(String label) {
      // Linear scan over the seven rows. If labels repeat, the first matching row wins.
      for(int i = 0; i < this.categoryTable.length; ++i) {
         if (this.categoryTable[i][0].equals(label)) {
            return this.categoryTable[i][1];
         }
      }

      return null;
   }

   /**
    * Sends a page request with three strings and the page number. Example: label "abc" and page 2
    * send "", "", "abc", 2. An empty label sends category1, category2, "", 2 instead. The label
    * must not be null, because equals is called on it.
    */
   protected final void sendPage(String label, int page) {
      if (!label.equals("")) {
         messenger.newMessage((byte)10, (byte)2).writeString("").writeString("").writeString(label).writeInt(page).enqueue();
      } else {
         messenger.newMessage((byte)10, (byte)2).writeString(this.category1).writeString(this.category2).writeString("").writeInt(page).enqueue();
      }

   }

   @Override
   public final boolean onIncoming(Packet packet) {
      // Declines every packet passed here. Replies are handled in onOutgoing.
      return false;
   }

   /**
    * Last fallback of accepts when no screen branch took the action. It returns false here, and
    * being protected lets a subclass override it.
    */
   protected boolean onUnhandled(Object action, Object[] args) {
      return false;
   }

   @Override
   public boolean onOutgoing(Packet packet) {
      DataRecord record;
      LayoutPanel list;
      short count;
      // Returns true for the five routes handled below and false for any other route.
      switch(packet.getRoute()) {
      case 2561:
         // Same steps as the sell screen's "bwypm": drop the local equipment cache and pet
         // snapshot, then go back.
         Player.localPlayer.clearEquipCache();
         Player.localPlayer.clearPetSnapshot();
         UiLoader.handleAction(new NamedArgs("!back"));
         break;
      case 2562:
         Widget frame = MainMIDlet.getWidget("llpm");
         // With the browse frame closed, the packet body is left unread.
         if (frame == null) {
            break;
         }

         // A new page is arriving, so the old selection no longer applies.
         this.currentEntry = null;
         list = (LayoutPanel)frame.findByName("pmlist");
         // Body order matters: an int and a short for the page label, then a short row count, then
         // that many "pmmd" records.
         MainFrameController.instance.updatePageLabel(list, packet.readInt(), packet.readShort(), frame.findByName("page"));
         count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            record = new DataRecord();
            record.load(packet.body.input, "pmmd");
            // Each row has three display columns. Left is "name x quantity", for example "Sword"
            // with itnu 3 gives "Swordx3". Mid is the current bid (jpjg) and right is the buyout
            // (ykjg).
            record.setString("left", "" + record.getString2("itna") + "x" + record.getShort("itnu"));
            record.setLong("mid", record.getInt2("jpjg"));
            record.setLong("right", record.getInt2("ykjg"));
            list.addItem(record);
         }

         MainFrameController.instance.refreshMoreItem(list);
         break;
      // Reply to a bid or buyout. It dereferences currentEntry, so it needs the row that "wyjp" or
      // "wyyk" used.
      case 2563:
         MainMIDlet.isSmallScreen();
         if (MainMIDlet.isSmallScreen()) {
            // On small screens the list is patched in place. Example: with buyout 500, a price of
            // 600 removes the row and a price of 300 sets mid to 300. A buyout of 0 always updates
            // mid. Other screens reload the current page instead.
            int buyout = this.currentEntry.getInt2("ykjg");
            if (buyout != 0 && this.pendingPrice >= buyout) {
               Widget auctionFrame = MainMIDlet.getWidget("llpm");
               if (auctionFrame != null) {
                  ((LayoutPanel)auctionFrame.findByName("pmlist")).removeItem(this.currentEntry);
               }
            } else {
               this.currentEntry.setLong("mid", this.pendingPrice);
            }

            this.currentEntry = null;
         } else {
            this.currentEntry = null;
            this.sendPage(this.pmName, MainFrameController.instance.pageOffset());
         }

         // Reset so a later reply does not reuse this price.
         this.pendingPrice = 0;
         break;
      case 2564:
         // Own-auction rows are applied only while "wdpm" is the current screen; otherwise the
         // body is ignored. The rows use the same format as the browse list.
         if ("wdpm".equals(UiLoader.getCurrentScreen().name)) {
            count = packet.readShort();
            Menu2 screen = UiLoader.getCurrentScreen();
            TextReflow desc = (TextReflow)screen.findByName("desc");
            if (desc != null) {
               desc.setText("");
            }

            list = (LayoutPanel)screen.findByName("pmls");
            list.invalidateAncestors();

            for(int i = 0; i < count; ++i) {
               record = new DataRecord();
               record.load(packet.body.input, "pmmd");
               record.setString("left", "" + record.getString2("itna") + "x" + record.getShort("itnu"));
               record.setLong("mid", record.getInt2("jpjg"));
               record.setLong("right", record.getInt2("ykjg"));
               list.addItem(record);
            }
         }
         break;
      case 2565:
         // Sends the same own-auction list request that opening "wdpm" sends.
         messenger.newMessage((byte)10, (byte)4).enqueue();
         break;
      default:
         return false;
      }

      return true;
   }

   @Override
   public final boolean accepts(Object action, Object[] args) {
      // Handles "go" navigation first. Otherwise it tries the branch for the current screen's
      // name, and each branch returns true once it consumes the action.
      boolean handled = false;
      if ("go".equals(action)) {
         String label = (String)args[0];
         if ("llpm".equals(label)) {
            // All browse state is cleared before the frame opens, so an earlier search, category
            // or selected row does not carry over.
            MainFrameController.instance.resetState();

            this.currentEntry = null;
            this.category1 = "";
            this.category2 = "";
            this.pmName = "";
            this.pendingPrice = 0;
            MainMIDlet.openFrame("llpm", new ValueNode());
            handled = true;
         } else if ("wypm".equals(label)) {
            // The sell form starts blank: an empty slot, both prices 0, and empty name and
            // description.
            ValueNode node = new ValueNode();
            node.setValue("item", new ItemSlot());
            node.setInt("qpjg", 0);
            node.setInt("ykjg", 0);
            node.setValue("iname", "");
            node.setValue("mess", "");
            Menu2 frame = MainMIDlet.loadFrame("wypm", node);
            // "twel" is the default choice in the "time" group. The name of the selected toggle is
            // sent as the duration by "auct".
            Toggle defaultToggle = (Toggle)frame.findByName("twel");
            ((ToggleGroup)frame.findByName("time")).select(defaultToggle, true);
            MainMIDlet.showWidget(frame);
            // With selectedItem reset, "auct" refuses until an item or pet is placed.
            this.tabIndex = 0;
            this.selectedItem = new ItemSlot();
            this.selectedIndex = 0;
            handled = true;
         } else if ("wdpm".equals(label)) {
            this.currentEntry = null;
            // The list request is sent before the frame opens. The reply fills the list only if
            // "wdpm" is current when it arrives.
            messenger.newMessage((byte)10, (byte)4).enqueue();
            MainMIDlet.openFrame("wdpm", null);
            handled = true;
         }
      }

      if (handled) {
         return true;
      } else {
         Menu2 screen = UiLoader.getCurrentScreen();
         // The screen owner holds the form values yjfl (top-level label) and ejfl (sub-category
         // label).
         ValueNode attributes = screen.getOwner();
         if ("llpm".equals(screen.name)) {
            MainMIDlet.isSmallScreen();
            // These actions exist only on small screens. The actions after this block apply to
            // every size.
            if (MainMIDlet.isSmallScreen()) {
               if ("syjfl".equals(action)) {
                  MainMIDlet.showPopup(screen.getPopupByName("poyj"));
                  return true;
               }

               if ("sejfl".equals(action)) {
                  String tempyjfl = attributes.getString("yjfl");
                  System.out.println("tempyjfl========" + tempyjfl);
                  // No top-level category chosen yet, so the sub-category popup cannot be picked.
                  if (tempyjfl == null || "".equals(tempyjfl)) {
                     MainMIDlet.showAlertSafe(UiLoader.translate("auction_mes4"), new String[]{"Quay lại"}, new String[]{"close"});
                     return true;
                  }

                  String boxname = this.findCategoryCode(tempyjfl);
                  if ("".equals(boxname)) {
                     MainMIDlet.showAlertSafe(UiLoader.translate("auction_mes5"), new String[]{"Quay lại"}, new String[]{"close"});
                     return true;
                  }

                  System.out.println("boxname======" + boxname);
                  MainMIDlet.showPopup(screen.getPopupByName(boxname));
                  return true;
               }

               if ("setyj".equals(action)) {
                  // args[0] is the chosen widget and args[1] its category key. Picking a top level
                  // clears the sub-category label. A category without a sub-popup is complete at
                  // once; the others wait for "setej".
                  String selected = ((ActionWidget)args[0]).getLabel();
                  attributes.setValue("yjfl", selected);
                  attributes.setValue("ejfl", "");
                  if ("".equals(this.findCategoryCode(selected))) {
                     this.category1 = (String)args[1];
                     this.category2 = "";
                     this.pmName = "";
                  }

                  return true;
               }

               if ("setej".equals(action)) {
                  // args are category1, category2, and the widget whose label is shown as the
                  // sub-category.
                  this.category1 = (String)args[0];
                  this.category2 = (String)args[1];
                  this.pmName = "";
                  attributes.setValue("ejfl", ((ActionWidget)args[2]).getLabel());
                  return true;
               }

               if ("seach".equals(action)) {
                  ActionWidget searchField = (TextFieldWidget)screen.findByName("jqcz");
                  String searchText = searchField.getLabel();
                  // A null label counts as an empty search.
                  if (searchField.getLabel() == null) {
                     searchText = "";
                  }

                  // The auction_mes6 text counts as no name, so it alone is not a valid search.
                  // The second check below also catches a truly empty field.
                  if (this.category1.equals("") && this.category2.equals("") && searchText.equals(UiLoader.translate("auction_mes6"))) {
                     MainMIDlet.showAlertSafe(UiLoader.translate("auction_mes7"), new String[]{"Quay lại"}, new String[]{"close"});
                     return true;
                  }

                  System.out.println("ui.getmessage====" + UiLoader.translate("auction_mes6"));
                  System.out.println("tempstr===" + searchText);
                  this.pmName = searchText.equals(UiLoader.translate("auction_mes6")) ? "" : searchText;
                  System.out.println("pm_name===" + this.pmName);
                  if (this.category1.equals("") && this.category2.equals("") && this.pmName.equals("")) {
                     MainMIDlet.showAlertSafe(UiLoader.translate("auction_mes7"), new String[]{"Quay lại"}, new String[]{"close"});
                     return true;
                  }

                  ((LayoutPanel)screen.findByName("pmlist")).invalidateAncestors();
                  // The state is reset before paging, so a new search starts at the offset after
                  // the reset.
                  MainFrameController.instance.resetState();
                  this.sendPage(this.pmName, MainFrameController.instance.pageOffset());
                  return true;
               }

               if ("seml".equals(action)) {
                  if (args[0] == null) {
                     return true;
                  }

                  // When MainFrameController.isCurrentScreen accepts the record, the next page is
                  // requested instead of showing item details.
                  this.currentEntry = (DataRecord)args[0];
                  if (MainFrameController.instance.isCurrentScreen((ValueNode)this.currentEntry)) {
                     this.sendPage(this.pmName, MainFrameController.instance.nextPage());
                     return true;
                  }

                  EquipmentController.instance.handleTag("" + this.currentEntry.getInt2("itid"), this.currentEntry.getString2("type"));
                  return true;
               }
            }

            if ("auct".equals(action)) {
               // args carry the category pair. The search name is cleared so that sendPage sends
               // the categories.
               this.category1 = (String)args[0];
               this.category2 = (String)args[1];
               this.pmName = "";
               this.sendPage(this.pmName, MainFrameController.instance.pageOffset());
               return true;
            }

            if ("mess".equals(action)) {
               if (this.currentEntry == null) {
                  return true;
               }

               EquipmentController.instance.handleTag("" + this.currentEntry.getInt2("itid"), this.currentEntry.getString2("type"));
               return true;
            }

            if ("wyjp".equals(action)) {
               if (this.currentEntry == null) {
                  return true;
               }

               // The input ranges from the current bid up to 100000000. "onac" checks the value
               // again, because a bid must be strictly higher.
               MainMIDlet.showInput("wyjp", this.currentEntry.getInt2("jpjg"), 100000000, null, "Nhập giá cạnh tranh");
               return true;
            }

            if ("wyyk".equals(action)) {
               if (this.currentEntry == null) {
                  return true;
               }

               // pendingPrice is set before sending so the reply can compare it with the buyout
               // and remove the row. A buyout of 0 means none: an alert is shown and nothing is
               // sent.
               this.pendingPrice = this.currentEntry.getInt2("ykjg");
               if (this.pendingPrice == 0) {
                  MainMIDlet.showAlertSafe(UiLoader.translate("auction_mes8"), new String[]{"Quay lại"}, new String[]{"close"});
                  return true;
               }

               messenger.newMessage((byte)10, (byte)3).writeInt(this.currentEntry.getId()).writeInt(this.currentEntry.getInt2("ykjg")).enqueue();
               return true;
            }

            if ("sswp".equals(action)) {
               // Builds a standalone text field of at most 10 characters whose commit sends
               // "seinc" with the field. fireAction starts the input.
               TextFieldWidget fieldWidget = new TextFieldWidget();
               fieldWidget.setMaxLength(10);
               fieldWidget.setOnCommit("seinc(this)");
               fieldWidget.fireAction();
               return true;
            }

            if ("seinc".equals(action)) {
               // Searches by the entered name, starting from the offset after the reset.
               this.pmName = ((TextFieldWidget)args[0]).getLabel();
               MainFrameController.instance.resetState();
               this.sendPage(this.pmName, MainFrameController.instance.pageOffset());
               return true;
            }

            if ("privp".equals(action)) {
               this.sendPage(this.pmName, MainFrameController.instance.previousPage());
               return true;
            }

            if ("nextp".equals(action)) {
               this.sendPage(this.pmName, MainFrameController.instance.nextPage());
               return true;
            }

            if ("jumpp".equals(action)) {
               // The page input is bounded from 1 to the page count.
               MainMIDlet.showInput("jumpp", 1, MainFrameController.instance.getPageCount(), null, "Nhập số trang");
               return true;
            }

            // Input-popup keys are consumed here before the "onac" confirm below.
            if (MainMIDlet.handleInputKey(action, args)) {
               return true;
            }

            if ("onac".equals(action)) {
               // inputTag on the popup owner tells which input was confirmed: the page jump or the
               // bid, both opened with showInput above.
               String inputTag = UiLoader.getCurrentPopup().getOwner().getString("inputTag");
               if ("jumpp".equals(inputTag)) {
                  int page = MainMIDlet.getInputValue();
                  // A page outside the valid range is ignored without a message.
                  if (MainFrameController.instance.isPageValid(page)) {
                     MainFrameController.instance.currentPage = page;
                     this.sendPage(this.pmName, MainFrameController.instance.pageOffset());
                  }
               } else if ("wyjp".equals(inputTag)) {
                  int bid = MainMIDlet.getInputValue();
                  // Example: with a current bid of 100, an input of 100 shows auction_mes3 and 101
                  // is sent. The price is kept so the reply can update the row.
                  if (bid <= this.currentEntry.getInt2("jpjg")) {
                     MainMIDlet.showInfoNoIcon(UiLoader.translate("auction_mes3"));
                     return true;
                  }

                  this.pendingPrice = bid;
                  messenger.newMessage((byte)10, (byte)3).writeInt(this.currentEntry.getId()).writeInt(bid).enqueue();
               }

               return true;
            }

            if ("menu".equals(action)) {
               PopupBox menu = screen.getPopupByName("pmmu");
               String[] visible;
               String[] invisible;
               // With no row, every row and paging command in the popup is hidden.
               if (args[0] == null) {
                  invisible = new String[]{"mes", "wyjp", "ykjp", "priv", "next", "jump"};
                  MainFrameController.setComponentsVisible(menu, null, invisible);
                  MainMIDlet.showPopup(menu);
                  return true;
               }

               this.currentEntry = (DataRecord)args[0];
               // The buyout command is shown only when ykjg is non-zero; a buyout of 0 hides it.
               if (this.currentEntry.getInt2("ykjg") != 0) {
                  visible = new String[]{"mes", "wyjp", "ykjp", "priv", "next", "jump"};
                  invisible = null;
               } else {
                  visible = new String[]{"mes", "wyjp", "priv", "next", "jump"};
                  invisible = new String[]{"ykjp"};
               }

               MainFrameController.setComponentsVisible(menu, visible, invisible);
               MainMIDlet.showPopup(menu);
               return true;
            }
         }

         screen = UiLoader.getCurrentScreen();
         attributes = screen.getOwner();
         // Sell-screen actions. The screen and owner are read again because the branch above may
         // not have matched.
         if ("wypm".equals(screen.name)) {
            if ("bwypm".equals(action)) {
               // The sell flow moves items and pets between the local caches and the form, so
               // backing out drops those caches.
               Player.localPlayer.clearEquipCache();
               Player.localPlayer.clearPetSnapshot();
               UiLoader.handleAction(new NamedArgs("!back"));
               return true;
            }

            if ("gdes".equals(action)) {
               ItemSlot slot = (ItemSlot)args[0];
               String text;
               // The popup's gname shows "name x count", or nothing for a missing or empty slot.
               if (slot != null && !slot.isEmpty()) {
                  text = slot.getName2();
                  int num = slot.getInt("num");
                  text = text + "x" + num;
               } else {
                  text = "";
               }

               ((TextWidget)UiLoader.getCurrentPopup().findByName("gname")).setText(text);
               return true;
            }

            if ("chag".equals(action)) {
               if (args.length > 0) {
                  // An explicit tab arrives as a numeric string.
                  int page = Integer.parseInt((String)args[0]);
                  this.tabIndex = (short)page;
                  EquipmentController.fillPaletteFromSlot(page, 12);
               } else {
                  // With no argument the tab steps 0, 1, then 3 in fly mode or back to 0. From 3
                  // it wraps to 0.
                  ++this.tabIndex;
                  if (this.tabIndex == 2) {
                     this.tabIndex = Player.localPlayer.isFlyMode() ? 3 : 0;
                  }

                  if (this.tabIndex > 3) {
                     this.tabIndex = 0;
                  }

                  FocusableItem tab = (FocusableItem)screen.findByName("pag" + this.tabIndex);
                  tab.fireAction();
               }

               return true;
            }

            if ("puti".equals(action)) {
               PetController.instance.openPropPack(12);
               return true;
            }

            if ("putp".equals(action)) {
               ChatPanel.showFriends();
               return true;
            }

            if ("stobj".equals(action)) {
               // args[0] carries the pet id in "cid", which is looked up in petMap. pendingItem is
               // cleared so that "mesg" and "putpm" act on the pet.
               int petId = ((ValueNode)args[0]).getInt("cid");
               this.selectedPet = (GhostCharacter)Player.localPlayer.petMap.get(new Integer(petId));
               this.pendingItem = null;
               MainMIDlet.showPopup(screen.getPopupByName("putm"));
               return true;
            }

            if ("menu".equals(action)) {
               ItemSlot slot = (ItemSlot)args[0];
               if (!slot.isEmpty()) {
                  MainMIDlet.isSmallScreen();
                  // Small screens use the "putm1" popup and show the item header in its desc text.
                  // Other screens use "putm".
                  if (MainMIDlet.isSmallScreen()) {
                     PopupBox popup = screen.getPopupByName("putm1");
                     this.pendingItem = (ItemSlot)slot.copyTo((DataRecord)null);
                     ((TextReflow)popup.findByName("desc")).setText(this.pendingItem.getHeader());
                     MainMIDlet.showPopup(popup);
                     this.selectedPet = null;
                  } else {
                     MainMIDlet.showPopup(screen.getPopupByName("putm"));
                     this.pendingItem = (ItemSlot)slot.copyTo((DataRecord)null);
                     this.selectedPet = null;
                  }
               }

               return true;
            }

            if ("mesg".equals(action)) {
               // Shows details for whichever of item or pet was picked last.
               if (this.pendingItem != null) {
                  EquipmentController.showDetailBox(this.pendingItem.getHeader());
               } else if (this.selectedPet != null) {
                  PetController.instance.refreshPetPanel(this.selectedPet, true);
               }

               return true;
            }

            if ("putpm".equals(action)) {
               if (this.pendingItem != null) {
                  // For an item, asks for a quantity from 1 to the stack count; the rest happens
                  // in "onac". A pet is always listed with a count of 1.
                  MainMIDlet.showInput("", 1, this.pendingItem.getInt("num"), null, null);
               } else if (this.selectedPet != null) {
                  ItemSlot petSlot = new ItemSlot();
                  petSlot.setString("cate", "pet");
                  petSlot.setValue("item", this.selectedPet);
                  petSlot.setInt("num", 1);
                  petSlot.setEmpty(false);
                  ItemSlot current = (ItemSlot)attributes.getValue("item");
                  // Any item or pet already in the form slot is returned first: a pet goes back
                  // into the snapshot, and an item is merged back into the cache for the current
                  // tab.
                  if (current != null && !current.isEmpty()) {
                     if (current.getString("cate").equals("pet")) {
                        Player.localPlayer.getPetSnapshot().put(new Integer(current.getItemId()), (GhostCharacter)current.getItem());
                     } else {
                        Player.localPlayer.getEquipCache(this.tabIndex).mergeSlot(current);
                     }
                  }

                  // Removing the pet from the snapshot keeps it from being picked twice. current
                  // is dereferenced, so the form must hold a slot, as "go wypm" sets up.
                  Player.localPlayer.getPetSnapshot().remove(new Integer(this.selectedPet.getId()));
                  petSlot.copyTo(current);
                  current.setEmpty(false);
                  current.notifyChange();
                  // For example, a pet named "Fox" shows "Fox,1".
                  String itemName = this.selectedPet.getName() + "," + petSlot.getInt("num");
                  attributes.setValue("iname", itemName);
                  attributes.setValue("mess", petSlot.getHeader());
                  this.selectedItem = petSlot;
                  this.selectedPet = null;
                  MainMIDlet.closePopup();
               }

               return true;
            }

            if ("qpac".equals(action)) {
               // Price input from 1 to 100000000, written into the qpjg field. The buyout input
               // below writes into ykjg.
               MainMIDlet.showInput("", 1, 100000000, screen.findByName("qpjg"), null);
               return true;
            }

            if ("ykac".equals(action)) {
               MainMIDlet.showInput("", 1, 100000000, screen.findByName("ykjg"), null);
               return true;
            }

            if (MainMIDlet.handleInputKey(action, args)) {
               return true;
            }

            if ("onac".equals(action)) {
               int amount = MainMIDlet.getInputValue();
               // A price input bound to a field needs nothing more. Without a bound widget, the
               // value is the quantity for pendingItem.
               if (MainMIDlet.getInputWidget() != null) {
                  return true;
               }

               MainMIDlet.closePopup();
               this.pendingItem.setInt("num", amount);
               // The tab is captured now, because "auct" sends it later.
               this.selectedIndex = this.tabIndex;
               this.selectedItem = this.pendingItem;
               ItemSlot current = (ItemSlot)attributes.getValue("item");
               if (current != null && !current.isEmpty()) {
                  if (current.getString("cate").equals("pet")) {
                     Player.localPlayer.getPetSnapshot().put(new Integer(current.getItemId()), (GhostCharacter)current.getItem());
                  } else {
                     Player.localPlayer.getEquipCache(this.tabIndex).mergeSlot(current);
                  }
               }

               // The listed amount is taken out of the local cache, after any earlier form item
               // was put back, so the inventory matches the listing.
               Player.localPlayer.getEquipCache(this.tabIndex).consume(this.pendingItem.getInt("index"), this.pendingItem.getString("cate"), this.pendingItem.getItemId(), amount, "Đấu giá của tôi");
               this.pendingItem.copyTo(current);
               current.setEmpty(false);
               current.notifyChange();
               // For example, 5 of "Sword" shows "Sword,5".
               attributes.setValue("iname", current.getName2() + "," + current.getInt("num"));
               attributes.setValue("mess", current.getHeader());
               this.pendingItem = null;
               return true;
            }

            if ("put".equals(action)) {
               MainMIDlet.showPopup(screen.getPopupByName("puit"));
               return true;
            }

            if ("auct".equals(action)) {
               if (this.selectedItem == null || this.selectedItem.isEmpty()) {
                  MainMIDlet.showInfoNoIcon(UiLoader.translate("auction_mes0"));
                  return true;
               }

               int startPrice = Integer.parseInt(((TextFieldWidget)screen.findByName("qpjg")).getLabel());
               int buyoutPrice = Integer.parseInt(((TextFieldWidget)screen.findByName("ykjg")).getLabel());
               // The start price must be positive. A buyout of 0 means no buyout; otherwise the
               // buyout must be at least the start. Example: start 100 with buyout 50 is rejected,
               // while buyout 0 or 100 is accepted.
               if (startPrice <= 0) {
                  MainMIDlet.showInfoNoIcon(UiLoader.translate("auction_mes1"));
                  return true;
               }

               if (startPrice > buyoutPrice && buyoutPrice != 0) {
                  MainMIDlet.showInfoNoIcon(UiLoader.translate("auction_mes2"));
                  return true;
               }

               // Listing request: type, tab byte and slot short (-1 and -1 for pets), item id,
               // quantity, the fixed "slver" string, start price, buyout, and the duration toggle
               // name.
               Packet request = messenger.newMessage((byte)10, (byte)1);
               String type = this.selectedItem.getString("cate");
               request.writeString(type);
               if ("pet".equals(type)) {
                  request.writeByte(-1);
                  request.writeShort(-1);
               } else {
                  request.writeByte(this.selectedIndex);
                  request.writeShort(this.selectedItem.getInt("index"));
               }

               request.writeInt(this.selectedItem.getItemId());
               request.writeShort(this.selectedItem.getInt("num"));
               request.writeString("slver");
               request.writeInt(startPrice);
               request.writeInt(buyoutPrice);
               String time = ((ToggleGroup)screen.findByName("time")).getSelected().name;
               request.writeString(time);
               request.enqueue();
               return true;
            }
         }

         screen = UiLoader.getCurrentScreen();
         // Own-auction actions: "sele" shows details at once, "menu" remembers the row before
         // showing "pmenu", and "escpm" sends the row id.
         if ("wdpm".equals(screen.name)) {
            if ("sele".equals(action)) {
               this.currentEntry = (DataRecord)args[0];
               EquipmentController.instance.handleTag("" + this.currentEntry.getInt2("itid"), this.currentEntry.getString2("type"));
               return true;
            } else if ("menu".equals(action)) {
               this.currentEntry = (DataRecord)args[0];
               MainMIDlet.showPopup(screen.getPopupByName("pmenu"));
               return true;
            } else if ("gmes".equals(action)) {
               if (this.currentEntry == null) {
                  return true;
               }

               EquipmentController.instance.handleTag("" + this.currentEntry.getInt2("itid"), this.currentEntry.getString2("type"));
               return true;
            } else if ("escpm".equals(action)) {
               if (this.currentEntry == null) {
                  return true;
               } else {
                  messenger.newMessage((byte)10, (byte)5).writeInt(this.currentEntry.getId()).enqueue();
                  return true;
               }
            } else {
               return this.onUnhandled(action, args);
            }
         } else {
            // Any screen other than these three ends in the fallback.
            return this.onUnhandled(action, args);
         }
      }
   }
}
