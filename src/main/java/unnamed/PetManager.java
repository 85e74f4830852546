/*
 * Handles the client side of pets: server replies that move pets between the depot and the carried
 * list, reload or patch a pet's fields and sprite, drop a pet, or show another creature's details,
 * plus the UI actions of the depot window, the pet list tabs, the detail frame and the
 * attribute-point window. Those actions become outgoing messages through
 * PetController.packetBuilder. Handlers share currentPet, savedPet, currentEquip, currentItem,
 * pageIndex and pageKind. The order matters: "myck" or "mypt" must set currentPet before "pickpet"
 * or "savepet", and those set savedPet before replies 1799 or 1800 arrive.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Vector;

/**
 * Some handlers pass anything they don't consume on to PetController (onOutgoing, accepts, and
 * handlePetCommand without its window), while handleMainCommand and handleExtraCommand return
 * false and leave it there.
 */
public final class PetManager extends PetController {
   /**
    * Set by "pickpet" and "savepet" in accepts and read by the 1799 and 1800 replies. Only the
    * 1800 branch clears it, so after a 1799 reply it still holds the pet that was taken out.
    */
   protected GhostCharacter savedPet;
   /**
    * Creates the shared PetController.instance lazily as a PetManager; if something already set
    * that field, that object is returned as it is.
    */
   public static PetController getInstance2() {
      if(PetController.instance==null) {
         PetController.instance = new PetManager();
      }

      return PetController.instance;
   }

   /**
    * Null or empty pets are ignored. The "pcinf" frame is opened with the pet as its owner, which
    * is the frame handleExtraCommand serves and whose owner its "ckyx" branch reads back.
    */
   public static void openPetInfo(GhostCharacter pet) {
      if (pet != null && !pet.isEmpty()) {
         Widget widget = MainMIDlet.openFrame("pcinf", pet);
         String[] names = new String[]{"chuz", "zshi", "xiux", "shui", "cwtj", "adpt", "cgna", "usepp", "freecw"};
         MainFrameController.applyToggleStates(widget, null, names);
         PetController.fillSkillSlots((LayoutPanel)widget.findByName("sklt"), pet);
      }

   }

   /**
    * Dispatches on packet.getRoute(); the listed routes return true, and all others return
    * whatever the superclass returns.
    */
   @Override
   public final boolean onOutgoing(Packet packet) {
      boolean result = true;
      switch(packet.getRoute()) {
      // Pet leaves the depot: the depot count drops by one, never below 0, and the carried count
      // rises by one, never above mymxsize. With cksize 3/10 and mysize 5/5 the labels become
      // "2/10" and "5/5".
      case 1799: {
         // savedPet is the pet remembered when "pickpet" was sent, whichever pet is tapped meanwhile.
         GhostCharacter pet1 = (GhostCharacter)this.savedPet.copyTo((Entity)null);
         Widget widget = MainMIDlet.getWidget("pdepot");
         if (widget != null) {
            LayoutPanel listPanel = (LayoutPanel)widget.findByName("mylt");
            // The copy made above goes into the carried list, while the savedPet object itself is
            // what is removed from the depot list.
            listPanel.addItem(pet1);
            LayoutPanel listPanel2 = (LayoutPanel)widget.findByName("cklt");
            listPanel2.removeItem(this.savedPet);
            int cksize = widget.getOwner().getInt("cksize");
            int ckmxsize = widget.getOwner().getInt("ckmxsize");
            cksize--;
            if (cksize < 0) {
               cksize = 0;
            }

            widget.getOwner().setInt("cksize", cksize);
            EditBox editBox = (EditBox)widget.findByName("cknum");
            editBox.setLabel(new StringBuffer().append(cksize).append("/").append(ckmxsize).toString());
            int mysize = widget.getOwner().getInt("mysize");
            int mymxsize = widget.getOwner().getInt("mymxsize");
            mysize++;
            if (mysize > mymxsize) {
               mysize = mymxsize;
            }

            widget.getOwner().setInt("mysize", mysize);
            EditBox editBox2 = (EditBox)widget.findByName("mynum");
            editBox2.setLabel(new StringBuffer().append(mysize).append("/").append(mymxsize).toString());
         }
         break;
      }
      // Mirror of 1799: the depot count rises, capped at ckmxsize, and the carried count falls,
      // floored at 0. A full depot of 10/10 stays "10/10".
      case 1800: {
         // savedPet is the pet remembered when "savepet" was sent, so the depot list gets a copy of
         // that pet rather than the live currentPet; if no "savepet" preceded this reply, savedPet
         // is null and copyTo throws.
         GhostCharacter pet2 = (GhostCharacter)this.savedPet.copyTo((Entity)null);
         Widget widget2 = MainMIDlet.getWidget("pdepot");
         if (widget2 != null) {
            int cksize = widget2.getOwner().getInt("cksize");
            int ckmxsize = widget2.getOwner().getInt("ckmxsize");
            cksize++;
            if (cksize > ckmxsize) {
               cksize = ckmxsize;
            }

            widget2.getOwner().setInt("cksize", cksize);
            EditBox editBox = (EditBox)widget2.findByName("cknum");
            editBox.setLabel(new StringBuffer().append(cksize).append("/").append(ckmxsize).toString());
            int mysize = widget2.getOwner().getInt("mysize");
            int mymxsize = widget2.getOwner().getInt("mymxsize");
            mysize--;
            if (mysize < 0) {
               mysize = 0;
            }

            widget2.getOwner().setInt("mysize", mysize);
            EditBox editBox2 = (EditBox)widget2.findByName("mynum");
            editBox2.setLabel(new StringBuffer().append(mysize).append("/").append(mymxsize).toString());
            LayoutPanel lp = (LayoutPanel)widget2.findByName("cklt");
            lp.addItem(pet2);
            LayoutPanel lp2 = (LayoutPanel)widget2.findByName("mylt");
            lp2.removeItem(this.savedPet);
         }

         // Both fields are cleared even when the depot window is closed, so a later depot action
         // needs a fresh selection.
         this.savedPet = null;
         this.currentPet = null;
         break;
      }
      // Full reload of one pet. If queueBatchPacket takes the packet it is handled later and
      // nothing is read here; otherwise the id is read first, then the whole "pet" record.
      case 3323: {
         GhostCharacter pet4;
         if (MainFrameController.instance.queueBatchPacket(packet)) {
            break;
         }

         pet4 = findPetById(packet.readInt());
         if (pet4 != null) {
            String oldAnimt = pet4.getString("anmt");
            pet4.load(packet.body.input, "pet");
            String newAnimt = pet4.getString("anmt");
            // Each stat is written back with the value load just stored, so these keys go through
            // the setters. "qiane" is read as a short but written with setInt2.
            pet4.setInt2("hp", pet4.getInt2("hp"));
            pet4.setInt2("maxhp", pet4.getInt2("maxhp"));
            pet4.setInt2("mp", pet4.getInt2("mp"));
            pet4.setInt2("maxmp", pet4.getInt2("maxmp"));
            pet4.setLong("exp", pet4.getLong("exp"));
            pet4.setLong("mxexp", pet4.getLong("mxexp"));
            pet4.setInt2("grade", pet4.getInt2("grade"));
            pet4.setInt2("qiane", pet4.getShort("qiane"));

            Widget widget3 = MainMIDlet.getWidget("plst");
            // A changed "anmt" needs a new sprite: a copy of the base animation replaces the
            // character's animation. If the pet list is open, its menu is reopened in "normal"
            // mode before the panel below is refreshed.
            if (!oldAnimt.equals(newAnimt)) {
               AbstractResource ar = pet4.getBaseAnim();
               AnimatedSprite dp = (AnimatedSprite)ar.copyTo((AbstractResource)null, false);
               pet4.getCharacter().setAnimation(dp);
               pet4.notifyChanged("anmt");
               pet4.updateCharacter();
               if (widget3 != null) {
                  openPetMenu("normal", (GhostCharacter)null);
               }
            }

            if (widget3 != null) {
               this.openPetPanel(pet4);
            }
         }
         break;
      }
      // Partial update: after the id comes a short count, then that many name/value pairs, each
      // value read by readValue. A count of 2 reads two names, each followed by its value. Unlike
      // 3323, no panel is refreshed.
      case 3324: {
         GhostCharacter pet3;
         if (MainFrameController.instance.queueBatchPacket(packet)) {
            break;
         }

         pet3 = findPetById(packet.readInt());
         if (pet3 != null) {
            String oldAnimt = pet3.getString("anmt");
            short num = packet.readShort();

            for(int t = 0; t < num; ++t) {
               String s = packet.readString();
               pet3.readValue(s, packet.body.input);
            }

            String newAnimt = pet3.getString("anmt");
            if (!oldAnimt.equals(newAnimt)) {
               AbstractResource ar = pet3.getBaseAnim();
               AnimatedSprite dp = (AnimatedSprite)ar.copyTo((AbstractResource)null, false);
               pet3.getCharacter().setAnimation(dp);
               pet3.notifyChanged("anmt");
               pet3.updateCharacter();
            }
         }
         break;
      }
      // Single-field update. The value is read from the body only when the pet is found, and the
      // skill slots are refilled whenever the pet list is open, even with a null pet.
      case 3325: {
         if (MainFrameController.instance.queueBatchPacket(packet)) {
            break;
         }

         GhostCharacter pet;
         int id1 = packet.readInt();
         String key = packet.readString();
         pet = findPetById(id1);
         if (pet != null ) {
            pet.readValue(key, packet.body.input);
         }

         Widget widget8 = MainMIDlet.getWidget("plst");
         // The sprite branch runs only for a known pet whose key is "anmt".
         if (pet != null && "anmt".equals(key)) {
            AbstractResource ar = pet.getBaseAnim();
            AnimatedSprite dp = (AnimatedSprite)ar.copyTo((AbstractResource)null, false);
            pet.getCharacter().setAnimation(dp);
            pet.notifyChanged("anmt");
            pet.updateCharacter();
            if (widget8 != null) {
               openPetMenu("normal", (GhostCharacter)null);
            }
         }
         if (widget8 != null) {
            PetController.fillSkillSlots((LayoutPanel)widget8.findByName("sklt"), pet);
         }
         break;
      }
      // The pet is removed from the player through the static Player.removePet, and its "hanmt"
      // value is set to null before the panel is redrawn.
      case 3326: {
         GhostCharacter pet2 = findPetById(packet.readInt());
         Player player2 = Player.localPlayer;
         Player.removePet(pet2);
         pet2.setValue("hanmt", (Object)null);
         this.openPetPanel(pet2);
         break;
      }
      // Builds a standalone creature from the packet, not one from the player's list. Each of the
      // count equipment records is stored on it under the full position name that
      // TextConfig.getEquipFullPos derives from the item's "type".
      case 3338: {
         GhostCharacter pet3 = new GhostCharacter(packet.body.input, "pet");
         short count = packet.readShort();

         for (int i = 0; i < count; ++i) {
             GameItem potion2 = new GameItem();
             potion2.load(packet.body.input, "equp");
             String pos = (String) potion2.getString("type");
             pos = TextConfig.getEquipFullPos(pos);
             pet3.putNamed(pos, potion2);
         }

         Widget widget3 = MainMIDlet.getWidget("pmh");
         if (widget3 != null) {
            // With "pmhl" selected, the "lmenu" item shows the description with "ckxq" and "wyyk";
            // otherwise "wmenu" shows it with "escpm" and "gpetm". Without the "pmh" window, the
            // creature opens in the "pcinf" frame instead.
            if(( (ActionWidget)widget3.findByName("pmhl") ).isSelected()) { // list
               Widget mitem = ((Menu2)widget3).getItem("lmenu");
               TextReflow tmp = (TextReflow) mitem.findByName("desc");
               tmp.setText( ItemSlot.describeCreature((GhostCharacter) pet3));
               pet3.addChild((Widget)mitem, true);
               MainFrameController.setComponentsVisible(mitem, new String[]{"ckxq", "wyyk"}, null);
               MainMIDlet.showWidget(mitem);
            }
            else {
               Widget mitem = ((Menu2)widget3).getItem("wmenu");
               TextReflow tmp = (TextReflow) mitem.findByName("desc");
               tmp.setText( ItemSlot.describeCreature((GhostCharacter) pet3));
               pet3.addChild((Widget)mitem, true);
               MainFrameController.setComponentsVisible(mitem, new String[]{"escpm", "gpetm"}, null);
               MainMIDlet.showWidget(mitem);
            }
         } else {
         openPetInfo(pet3);}
         break;
      }
      default:
         result = super.onOutgoing(packet);
      }

      return result;
   }

   /**
    * Acts only while the "pdepot" window exists. "myck" selects a depot pet and offers "pickpet",
    * "mypt" selects a carried pet and offers "savepet", and "pdepotc" drops the selection.
    * Anything unconsumed goes to the superclass.
    */
   @Override
   public final boolean accepts(Object action, Object[] data) {
      boolean result = false;
      Widget widget = MainMIDlet.getWidget("pdepot");
      if (widget != null) {
         if ("myck".equals(action)) {
            this.currentPet = (GhostCharacter)data[0];
            MainMIDlet.showAlertSafe(ItemSlot.describeCreature(this.currentPet), new String[]{"L\u1ea5y ra"}, new String[]{"pickpet"});
            result = true;
         } else if ("mypt".equals(action)) {
            this.currentPet = (GhostCharacter)data[0];
            MainMIDlet.showAlertSafe(ItemSlot.describeCreature(this.currentPet), new String[]{"Cho v\u00e0o"}, new String[]{"savepet"});
            result = true;
         } else if ("pickpet".equals(action)) {
            // Message 7/7 with the pet id asks to take the pet out; the 1799 reply then moves it
            // between the lists.
            this.savedPet = this.currentPet;
            PetController.packetBuilder.newMessage((byte)7, (byte)7).writeInt(this.currentPet.getId()).enqueue();
            result = true;
         } else if ("savepet".equals(action)) {
            // The pet is remembered before sending, so the reply (route 1800) can move it to the
            // depot list even if currentPet changes meanwhile.
            this.savedPet = this.currentPet;
            PetController.packetBuilder.newMessage((byte)7, (byte)8).writeInt(this.currentPet.getId()).enqueue();
            result = true;
         } else if ("pdepotc".equals(action)) {
            this.currentPet = null;
            result = true;
         }
      }

      return result ? true : super.accepts(action, data);
   }

   /**
    * Acts only while the "plst" tabs exist, and returns false otherwise without asking the
    * superclass. Branches that need a selected pet return true early when currentPet is null or
    * empty, so the action still counts as consumed.
    */
   @Override
   protected final boolean handleMainCommand(Object action, Object[] data) {
      boolean result = false;
      Widget data2 = MainMIDlet.getWidget("plst");
      if (data2 != null) {
         if ("ckyx".equals(action)) {
            if (this.currentPet == null || this.currentPet.isEmpty()) {
               return true;
            }

            // Sends 13/20 with the pet id, the same message the "pcinf" frame sends for its owner
            // pet in handleExtraCommand.
            PetController.packetBuilder.newMessage((byte)13, (byte)20).writeInt(this.currentPet.getId()).enqueue();
            result = true;
         } else if ("ptltinfo".equals(action)) {
            this.currentPet = (GhostCharacter)data[0];
            this.openPetPanel(this.currentPet);
            result = true;
         } 
         else if ("usekzs".equals(action)) {
            // find items in the bag
            ValueNode itemNode = findKzsItem();
            // With no matching item an info message shows for 3000 ms. Otherwise the item is used
            // from the package number stored under "pkge", with mode byte 0 and the local player
            // as target.
            if (itemNode == null) {
               MainMIDlet.showInfo("H\u00e3y \u0111\u1ebfn th\u01b0\u01a1ng th\u00e0nh mua: \u0110\u00e1 m\u1edf r\u1ed9ng b\u1ea3ng th\u00fa nu\u00f4i", 3000);
            }
            else {
               ItemSlot item = (ItemSlot) itemNode.getValue("datas");
               EquipmentController.sendEquipChange((short) itemNode.getInt("pkge"), item, (byte) 0, Player.localPlayer.getId());
            }
            result = true;
         }
         else if ("plbk".equals(action)) {
            result = super.handleMainCommand(action, data);
         }
         else if ("chname".equals(action)) {
            if (this.currentPet == null || this.currentPet.isEmpty()) {
               return true;
            }

            // A new text field limited to 5 characters. Its commit action "changepetname(this)"
            // comes back to this method with the field as data[0].
            TextFieldWidget textBox = new TextFieldWidget();
            textBox.setMaxLength(5);
            textBox.setOnCommit("changepetname(this)");
            textBox.fireAction();

            result = true;
         } else if ("changepetname".equals(action)) {
            if (this.currentPet == null || this.currentPet.isEmpty()) {
               return true;
            }

            // Message 13/2 carries the id read from the pet's "id" value and the typed text as the
            // new name.
            int petID = this.currentPet.getInt2("id");
            TextFieldWidget textBox2 = (TextFieldWidget)data[0];
            String name = textBox2.getLabel();
            PetController.packetBuilder.newMessage((byte)13, (byte)2).writeInt(petID).writeString(name).enqueue();
            result = true;
         } else {
            int state;
            if ("state".equals(action)) {
               if (this.currentPet == null || this.currentPet.isEmpty()) {
                  return true;
               }

               state = currentPet.getInt2("id");
               // toggle bit 0 of the pet's "batt" flags
               byte v12 = this.currentPet.getByte("batt");
               // Example: batt 2 becomes 3, and 3 becomes 2, since & -2 clears only bit 0. Only
               // the message carries the new flags; currentPet's own "batt" is not changed here.
               if ((v12 & 1) == 0) {
                  v12 = (byte)(v12 | 1);
               } else {
                  v12 = (byte)(v12 & -2);
               }

               PetController.packetBuilder.newMessage((byte)13, (byte)3).writeInt(state).writeByte(v12).enqueue();
               result = true;
            } else if ("show".equals(action)) {
               if (this.currentPet == null || this.currentPet.isEmpty()) {
                  return true;
               }

               state = currentPet.getInt2("id");
               // toggle bit 1 of the pet's "batt" flags
               byte v15 = this.currentPet.getByte("batt");
               // Example: batt 1 becomes 3, and 3 becomes 1, since & -3 clears only bit 1. The
               // flags go out with the same 13/3 message as "state".
               if ((v15 & 2) == 0) {
                  v15 = (byte)(v15 | 2);
               } else {
                  v15 = (byte)(v15 & -3);
               }

               PetController.packetBuilder.newMessage((byte)13, (byte)3).writeInt(state).writeByte(v15).enqueue();
               result = true;
            } else if ("petaddpoint".equals(action)) {
               // Opens the "ptadt" point window owned by currentPet and sets all five sliders to
               // the range 0 to the pet's unspent "qiane" points. handlePetCommand then serves
               // this window.
               if (!this.currentPet.isEmpty()) {
                  Widget widget3 = MainMIDlet.openFrame("ptadt", this.currentPet);
                  String[] paras3 = new String[]{"lldg", "lxdg", "tzdg", "nldg", "mjdg"};
                  int qiane = this.currentPet.getInt2("qiane");

                  for(int i = 0; i < paras3.length; ++i) {
                     SliderBox slider1 = (SliderBox)widget3.findByName(paras3[i]);
                     slider1.setRange(0, qiane);
                  }
               }

               result = true;
            } else if ("proppack".equals(action)) {
               // Page kind 11 is the kind for which the "menu" branch offers "use" on a chosen
               // item.
               if (!this.currentPet.isEmpty()) {
                  this.openPropPack(11);
               }

               result = true;
            } else if ("des".equals(action)) {
               // Shows the equipment's skill description plus a status row. The second label is
               // chosen only when a selected pet's "binds" equals this equipment's id; otherwise
               // the first label is used.
               this.currentEquip = (GameItem)data[0];
               if (!this.currentEquip.isEmpty()) {
                  MainMIDlet.showInfoNoIcon(new StringBuffer().append(this.currentEquip.getSkillDesc()).append(GameItem.infoRow("Kho\u00E1", this.currentPet == null || this.currentPet.isEmpty() || this.currentPet.getInt2("binds") != this.currentEquip.getId()?"Ch\u01B0a kho\u00E1":"\u0110\u00E3 kho\u00E1")).toString());
               }

               result = true;
            } else if ("menu".equals(action)) {
               // Kind 3, opened from an empty "equip" slot, offers "eequ", and kind 11 offers
               // "use". For other kinds, or an empty slot, nothing is shown.
               this.currentItem = (ItemSlot)data[0];
               if (!this.currentItem.isEmpty()) {
                  if (this.pageKind == 3) {
                     MainMIDlet.showAlertSafe(this.currentItem.getHeader(), new String[]{"Trang b\u1ECB"}, new String[]{"eequ"});
                  } else if (this.pageKind == 11) {
                     MainMIDlet.showAlertSafe(this.currentItem.getDetail(), new String[]{"S\u1EED d\u1EE5ng"}, new String[]{"use"});
                  }
               }

               result = true;
            } else {
               int it;
               if ("chag".equals(action)) {
                  // With an argument, the page number is parsed and the "pali" palette of "ppbp"
                  // is refilled. Without one, the page advances: 0→1→3→0 in fly mode, 0→1→0
                  // otherwise, because 2 is skipped and anything above 3 wraps to 0.
                  if (data.length > 0) {
                     it = Integer.parseInt((String)data[0]);
                     this.pageIndex = (short)it;
                     EquipmentController.fillPaletteFromCategory(it, this.pageKind, (LayoutPanel)MainMIDlet.getWidget("ppbp").findByName("pali"));
                  } else {
                     // page 2 is skipped; page 3 is only reachable in fly mode
                     ++this.pageIndex;
                     if (this.pageIndex == 2) {
                        if (Player.localPlayer.isFlyMode()) {
                           this.pageIndex = 3;
                        } else {
                           this.pageIndex = 0;
                        }
                     } else if (this.pageIndex > 3) {
                        this.pageIndex = 0;
                     }

                     // The advanced page is activated by firing the action of the screen's button
                     // named "pag" plus the page number.
                     FocusableItem buttonA = (FocusableItem)UiLoader.getCurrentScreen().findByName(new StringBuffer("pag").append(this.pageIndex).toString());
                     buttonA.fireAction();
                  }

                  result = true;
               } else if ("rele".equals(action)) {
                  // Only asks for confirmation; the "okrele" button sends the release.
                  MainMIDlet.showAlertSafe("X\u00E1c nh\u1EADn ph\u00F3ng sinh th\u00FA nu\u00F4i n\u00E0y kh\u00F4ng?", new String[]{"X\u00E1c nh\u1EADn", "Hu\u1ef7"}, new String[]{"okrele", "close"});
                  result = true;
               } else if ("okrele".equals(action)) {
                  // Sends 13/4 with the pet id to release the pet; the pet is not removed locally
                  // here.
                  if (!this.currentPet.isEmpty()) {
                     it = this.currentPet.getInt2("id");
                     PetController.packetBuilder.newMessage((byte)13, (byte)4).writeInt(it).enqueue();
                  }

                  result = true;
               } else if ("use".equals(action)) {
                  // Uses the chosen item on the pet, with pageIndex as the package number and mode
                  // byte 1, then closes the popup and forgets the item.
                  EquipmentController.sendEquipChange((short)this.pageIndex, this.currentItem, (byte) 1, this.currentPet.getId());
                  MainMIDlet.closePopup();
                  this.currentItem = null;
                  result = true;
               } else if ("equip".equals(action)) {
                  // A filled slot offers to unequip through "ulod"; an empty slot opens the
                  // equipment pack (kind 3) to choose something to put on.
                  if (!this.currentPet.isEmpty()) {
                     this.currentEquip = (GameItem)data[0];
                     if (!this.currentEquip.isEmpty()) {
                        MainMIDlet.showAlertSafe(this.currentEquip.getDetail(), new String[]{"Th\u00E1o xu\u1ED1ng"}, new String[]{"ulod"});
                     } else {
                        this.openPropPack(3);
                     }
                  }

                  result = true;
               } else if ("ulod".equals(action)) {
                  // Sends 13/6 with the pet id and the slot's full position name, built from the
                  // remembered equipment's type.
                  it = this.currentPet.getInt2("id");
                  String s = currentEquip.getType();
                  s = TextConfig.getEquipFullPos(s);
                  PetController.packetBuilder.newMessage((byte)13, (byte)6).writeInt(it).writeString(s).enqueue();
                  result = true;
               } else if ("eequ".equals(action)) {
                  // Sends 13/5: pet id, current page as a byte, the item's "index" within that
                  // page, and the item id.
                  MainMIDlet.closePopup();
                  it = this.currentPet.getInt2("id");
                  short pos = this.currentItem.getShort("index");
                  int id = this.currentItem.getItemId();
                  PetController.packetBuilder.newMessage((byte)13, (byte)5).writeInt(it).writeByte(this.pageIndex).writeShort(pos).writeInt(id).enqueue();
                  result = true;
               }
            }
         }
      }

      return result;
   }

   /**
    * While the "ptadt" window exists, it handles the plus and minus buttons, the slider drags and
    * the confirm button for five attributes. Each attribute is paired with one slider: strth with
    * lldg, sprit with lxdg, habit with tzdg, endur with nldg and agil with mjdg.
    */
   @Override
   protected final boolean handlePetCommand(Object selected, Object[] unused) {
      boolean result = false;
      Widget widget = MainMIDlet.getWidget("ptadt");
      if (widget != null) {
         if ("ptadpw".equals(selected)) {
            result = this.adjustAttribute(widget, "strth", true, "lldg");
         } else if ("ptrdpw".equals(selected)) {
            result = this.adjustAttribute(widget, "strth", false, "lldg");
         } else if ("ptadst".equals(selected)) {
            result = this.adjustAttribute(widget, "sprit", true, "lxdg");
         } else if ("ptrdst".equals(selected)) {
            result = this.adjustAttribute(widget, "sprit", false, "lxdg");
         } else if ("ptadht".equals(selected)) {
            result = this.adjustAttribute(widget, "habit", true, "tzdg");
         } else if ("ptrdht".equals(selected)) {
            result = this.adjustAttribute(widget, "habit", false, "tzdg");
         } else if ("ptaded".equals(selected)) {
            result = this.adjustAttribute(widget, "endur", true, "nldg");
         } else if ("ptrded".equals(selected)) {
            result = this.adjustAttribute(widget, "endur", false, "nldg");
         } else if ("ptadhg".equals(selected)) {
            result = this.adjustAttribute(widget, "agil", true, "mjdg");
         } else if ("ptrdhg".equals(selected)) {
            result = this.adjustAttribute(widget, "agil", false, "mjdg");
         } else if ("ptconfpt".equals(selected)) {
            // Only increases are sent. Each raised attribute adds its name and the increase over
            // the stored value; a label of 12 against a stored 10 adds ("strth", 2). The pair
            // count becomes the byte after the pet id in message 13/1.
            Vector attrs = new Vector(2, 2);
            String[] pets = new String[]{"strth", "sprit", "habit", "endur", "agil"};

            for (int i = 0; i < pets.length; i++) {
               String attr = pets[i];
               Widget attrWidget = widget.findByName(attr);
               // Labels that are missing or not an ActionWidget are skipped rather than read.
               if (attrWidget != null && (attrWidget instanceof ActionWidget)) {
                  ActionWidget value = (ActionWidget) attrWidget;
                  int current = currentPet.getInt2(attr);
                  int newValue = Integer.parseInt(value.getLabel());
                  if (newValue > current) {
                     attrs.addElement(attr);
                     attrs.addElement(new Integer(newValue - current));
                  }
               }
            }

            int num = attrs.size() / 2;
            if (num > 0) {
               Packet packet = PetController.packetBuilder.newMessage((byte)13, (byte)1);
               packet.writeInt(this.currentPet.getId());
               packet.writeByte(num);

               for (int i = 0; i < num; ++i) {
                  String attr = (String)attrs.elementAt(i * 2);
                  int v5 = ((Integer)attrs.elementAt(i * 2 + 1)).intValue();
                   packet.writeString(attr);
                   packet.writeShort(v5);
               }

               packet.enqueue();
               // The window is closed only after a packet is queued; it is a page, so closing it
               // goes back to the page below.
               UiLoader.handleAction(new NamedArgs("!back"));
            } else {
               // Nothing was raised, so no message is sent and the window stays open.
               MainMIDlet.showInfoNoIcon("Kh\u00F4ng c\u00F3 \u0111i\u1EC3m s\u1ED1 m\u1EDBi \u0111\u1EC3 ph\u00E2n b\u1ED1");
            }

            result = true;
         } else if ("lldragpt".equals(selected)) {
            result = this.reallocatePoints(widget, "lldg", "strth");
         } else if ("lxdragpt".equals(selected)) {
            result = this.reallocatePoints(widget, "lxdg", "sprit");
         } else if ("tzdragpt".equals(selected)) {
            result = this.reallocatePoints(widget, "tzdg", "habit");
         } else if ("nldragpt".equals(selected)) {
            result = this.reallocatePoints(widget, "nldg", "endur");
         } else if ("mjdragpt".equals(selected)) {
            result = this.reallocatePoints(widget, "mjdg", "agil");
         }
      }

      // Without the points window, the detail page's commands ("ptif": ckyx, cbak...) are the
      // base class's.
      return widget == null ? super.handlePetCommand(selected, unused) : result;
   }

   /**
    * Acts only while the "pcinf" frame is open, and returns false otherwise. "des" and "equip"
    * only show text about equipment on the shown creature; "ckyx" sends for the frame's owner pet.
    */
   @Override
   protected final boolean handleExtraCommand(Object action, Object[] data) {
      boolean result = false;
      Widget widget2 = MainMIDlet.getWidget("pcinf");
      if (widget2 != null) {
         if ("des".equals(action)) {
            GameItem equip = (GameItem)data[0];
            if (!equip.isEmpty()) {
               MainMIDlet.showInfoNoIcon(equip.getSkillDesc());
            }

            result = true;
         } else if ("equip".equals(action)) {
            GameItem equip = (GameItem)data[0];
            if (!equip.isEmpty()) {
               MainMIDlet.showInfoNoIcon(equip.getDetail());
            }

            result = true;
         } else if ("ckyx".equals(action)) {
            GhostCharacter pet = (GhostCharacter)widget2.getOwner();
            if (pet != null && !pet.isEmpty()) {
               PetController.packetBuilder.newMessage((byte)13, (byte)20).writeInt(pet.getId()).enqueue();
            }

            result = true;
         }
      }

      return result;
   }

   /**
    * Handles a slider drag. The points already spent on the other four attributes (label minus
    * stored value) are added to this slider's position and checked against the pet's qiane.
    * Example: qiane 10, 3 spent elsewhere, slider at 5 sets the label to stored + 5 and the
    * remaining points to 2. Slider at 8 gives 11 > 10, so the labels stay as they are and false is
    * returned.
    */
   private boolean reallocatePoints(Widget widget, String sliderFlag, String currentKey) {
      boolean result = false;
      int qiane = this.currentPet.getInt2("qiane");
      String[] attr = new String[]{"strth", "sprit", "habit", "endur", "agil"};
      int[] values = new int[attr.length];
      int total = 0;

      int sliderValue;
      int i;
      for (i = 0; i < attr.length; i++) {
         if (!attr[i].equals(currentKey)) {
            values[i] = this.currentPet.getInt2(attr[i]);
            sliderValue = Integer.parseInt(((ActionWidget) widget.findByName(attr[i])).getLabel());
            total += sliderValue - values[i];
         }
      }

      SliderBox slider = (SliderBox) widget.findByName(sliderFlag);
      sliderValue = slider.getPosition();

      // On rejection the slider keeps its position; only the labels are left unchanged.
      if (sliderValue + total <= qiane) {
         ((ActionWidget)widget.findByName(currentKey)).setLabel(new StringBuffer().append(this.currentPet.getInt2(currentKey) + sliderValue).toString());
         ((ActionWidget)widget.findByName("qiane")).setLabel(new StringBuffer().append(qiane - (sliderValue + total)).toString());
         result = true;
      }

      return result;
   }

   /**
    * Moves one point between the unspent pool label and one attribute label. Adding needs a point
    * left in the pool; removing needs the label above the stored value. Example: stored 10, label
    * 10, pool 3, add gives label 11 and pool 2.
    */
   private boolean adjustAttribute(Widget widget, String attr, boolean add, String slider) {
      boolean result = false;
      int base = this.currentPet.getInt2(attr);
      ActionWidget qianeBox = (ActionWidget) widget.findByName("qiane");
      int qiane = Integer.parseInt(qianeBox.getLabel());
      ActionWidget attrBox = (ActionWidget) widget.findByName(attr);
      int value = Integer.parseInt(attrBox.getLabel());
      if (add && qiane > 0) {
         --qiane;
         ++value;
         result = true;
      } else if (!add && value > base) {
         ++qiane;
         --value;
         result = true;
      }

      // The labels are rewritten even when neither branch applied, in which case they keep their
      // values and false is returned.
      qianeBox.setLabel(new StringBuffer().append(qiane).toString());
      attrBox.setLabel(new StringBuffer().append(value).toString());
      SliderBox sb = (SliderBox)widget.findByName(slider);
      if (sb != null) {
         // The slider's lower bound becomes the points now spent on this attribute, value - base,
         // and its other bound stays the pet's stored qiane. This keeps the slider from going back
         // below the button-set amount.
         sb.setRange(value - base, this.currentPet.getInt2("qiane"));
      }

      return result;
   }

   /**
    * Does nothing unless the "plst" tabs are open and pet is non-null. The "ptif" item is scrolled
    * into view and bound to the pet, and the pet is notified so bound widgets update.
    */
   private void openPetPanel(GhostCharacter pet) {
      Widget tabbox = MainMIDlet.getWidget("plst");
      if (tabbox != null && pet != null) {
         ScrollPane scrollPane = (ScrollPane) tabbox.findByName("iner");
         scrollPane.refresh();
         Widget panel = ((Menu2)tabbox).getItem("ptif");
         scrollPane.scrollIntoView(panel);
         pet.addChild((Widget)panel, true);
         pet.notifyChange();
         // An empty pet has no stats to show, so these seven sliders are set back to 0.
         if (pet.isEmpty()) {
            String[] subWidget2 = new String[]{"cbhpzz", "cbwgzz", "cbfgzz", "cbwfzz", "cbffzz", "cbsdzz", "cbczl"};

            for(int i = 0; i < subWidget2.length; ++i) {
               SliderBox slider6 = (SliderBox)tabbox.findByName(subWidget2[i]);
               slider6.setValue(0);
            }
         }

         updateTagVisibility(tabbox, pet);
         PetController.fillSkillSlots((LayoutPanel)panel.findByName("sklt"), pet);
         if (pet.getValue("lock").equals(BooleanConstants.TRUE)) { // locked: offer to use the expansion item
            MainMIDlet.showAlertSafe("C\u00F3 m\u1EDF b\u1EA3ng th\u00FA nu\u00F4i kh\u00F4ng?", new String[]{"M\u1EDF", "Hu\u1ef7"}, new String[]{"usekzs", "close"});
         }
      }

   }
}
