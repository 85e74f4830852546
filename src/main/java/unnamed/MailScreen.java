/*
 * Handles the mail screens: list "mlst", reader "mred" and editor "msed". currentMail is shared:
 * "read" and "delo" set it before sending messages 11/3 and 11/4, and routes 2820 to 2823 clear
 * it. In the editor, "putp" and "puti" check for a free entry in items before opening a picker.
 * "stobj" and "menu" stash pendingPetId or pendingItem and show an alert whose button sends "pepu"
 * or "itpu". "sel" records slotIndex and offers "escb".
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class MailScreen extends MailScreenHandler
{
    public static MailScreenHandler getInstance5()
    {
        if (MailScreenHandler.instance == null)
        {
            MailScreenHandler.instance = new MailScreen();
        }
        return MailScreenHandler.instance;
    }

    @Override
    public final boolean onOutgoing(Packet packet)
    {
        boolean handled;
        switch (packet.getRoute())
        {
            // Routes 2820 and 2822 drop the current mail from the "mals" list if the list is open;
            // currentMail is cleared either way.
            case 2820:
            case 2822:
                Widget widget = MainMIDlet.getWidget("mlst");
                if (widget != null && this.currentMail != null)
                {
                    ((LayoutPanel) widget.findByName("mals")).removeItem(this.currentMail);
                }
                this.currentMail = null;
                handled = true;
                break;
            // The list is invalidated, controller state reset, and a select is sent for the page
            // offset read after that reset.
            case 2821:
                Widget widget2 = MainMIDlet.getWidget("mlst");
                if (widget2 != null)
                {
                    ((LayoutPanel) widget2.findByName("mals")).invalidateAncestors();
                }
                MainFrameController.instance.resetState();
                this.currentMail = null;
                ActionHandler actionHandler = ActionHandler.instance;
                ActionHandler.sendSelect(MainFrameController.instance.pageOffset());
                handled = true;
                break;
            // The reader is left only when it is still open.
            case 2823:
                Widget widget3 = MainMIDlet.getWidget("mred");
                if (widget3 != null)
                {
                    MainMIDlet.goBack();
                }
                this.currentMail = null;
                handled = true;
                break;
            default:
                handled = super.onOutgoing(packet);
                break;
        }
        return handled;
    }

    /**
     * Every command needs the reader "mred" open; otherwise it returns false without the
     * superclass.
     */
    @Override
    protected final boolean handleComposeCommand(Object command, Object[] args)
    {
        Widget widget = MainMIDlet.getWidget("mred");
        boolean handled;
        if (widget == null)
        {
            handled = false;
        }
        else
        {
            // The reader's owner is the mail record; "repm" and "bncem" read it as a DataRecord.
            ValueNode node = widget.getOwner();
            if ("gnam".equals(command))
            {
                // A null argument is consumed; a non-null argument that is not an ItemSlot is also
                // consumed with nothing shown.
                if (args[0] == null)
                {
                    handled = true;
                }
                else
                {
                    if (args[0] instanceof ItemSlot)
                    {
                        ItemSlot slot = (ItemSlot) args[0];
                        if (slot.isEmpty())
                        {
                            return true;
                        }
                        // A pet attachment is copied into a fresh GhostCharacter, marked non-empty
                        // and initialised, then opened.
                        if ("pet".equals(slot.getString2("cate")))
                        {
                            CharacterStats petItem = (CharacterStats) slot.getItem();
                            GhostCharacter pet = new GhostCharacter();
                            pet.setEmpty(false);
                            petItem.copyTo(pet);
                            pet.initCharacter();
                            PetManager.openPetInfo(pet);
                        }
                        else
                        {
                            // Unlike the equipment panel, the quantity row comes before the header
                            // here.
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(GameItem.infoRow("S\u1ed1 l\u01b0\u1ee3ng", new StringBuffer().append(slot.getShort("num")).toString())).append("<br/>").append(slot.getHeader());
                            EquipmentController.showDetailBox(buffer.toString());
                        }
                    }
                    handled = true;
                }
            }
            else if ("repm".equals(command))
            {
                // The reader closes before the editor opens, addressed to the mail's "from" value.
                widget.detach();
                ActionHandler actionHandler = ActionHandler.instance;
                ActionHandler.showMessageEditor(((DataRecord) node).getString2("from"));
                handled = true;
            }
            else if ("bncem".equals(command))
            {
                widget.detach();
                // Sends message 11/6 carrying the mail's int "id".
                MailScreenHandler.msgSender.newMessage((byte) 11, (byte) 6).writeInt(((DataRecord) node).getInt2("id")).enqueue();
                handled = true;
            }
            else
            {
                handled = super.handleComposeCommand(command, args);
            }
        }
        return handled;
    }

    @Override
    protected final boolean handleListCommand(Object command, Object[] args)
    {
        boolean handled = false;
        if (MainMIDlet.getWidget("mlst") != null)
        {
            if ("read".equals(command))
            {
                this.currentMail = (ValueNode) args[0];
                // "mid" is stored as text and parsed, so "42" is sent as 42; non-numeric text
                // throws NumberFormatException.
                MailScreenHandler.msgSender.newMessage((byte) 11, (byte) 3).writeInt(Integer.parseInt(this.currentMail.getString("mid"))).enqueue();
                handled = true;
            }
            else if ("delo".equals(command))
            {
                this.currentMail = (ValueNode) args[0];
                MailScreenHandler.msgSender.newMessage((byte) 11, (byte) 4).writeInt(Integer.parseInt(this.currentMail.getString("mid"))).enqueue();
                handled = true;
            }
            else
            {
                handled = super.handleListCommand(command, args);
            }
        }
        return handled;
    }

    /**
     * Every command needs the editor "msed" open. "putp" and "puti" return true whether or not a
     * free slot was found.
     */
    @Override
    protected final boolean handleEditCommand(Object command, Object[] args)
    {
        boolean handled = false;
        if (MainMIDlet.getWidget("msed") != null)
        {
            if ("putp".equals(command))
            {
                // look for a free attachment slot
                for (int i = 0; i < items.length; i++)
                {
                    // A null entry counts as free, as does an empty one.
                    if (items[i] == null || items[i].isEmpty())
                    {
                        handled = true;
                        break;
                    }
                }
                if (handled)
                {
                    ChatPanel chat = ChatPanel.instance;
                    ChatPanel.showFriends();
                }
                else
                {
                    // With all entries filled, only the translated "mail_put_full" notice appears.
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("mail_put_full"));
                }
                return true;
            }
            if ("stobj".equals(command))
            {
                // The pet is looked up in the local player's pet snapshot under its "cid" as an
                // Integer key.
                pendingPetId = ((ValueNode) args[0]).getInt("cid");
                MainMIDlet.showAlertSafe(ItemSlot.describeCreature((GhostCharacter) Player.localPlayer.getPetSnapshot().get(new Integer(pendingPetId))), new String[]{"Cho v\u00e0o th\u01b0"}, new String[]{"pepu"});
                handled = true;
            }
            else
            {
                if ("puti".equals(command))
                {
                    // Same free-entry scan as "putp"; a hit opens prop pack 12.
                    for (int i = 0; i < items.length; i++)
                    {
                        if (items[i] == null || items[i].isEmpty())
                        {
                            handled = true;
                            break;
                        }
                    }
                    if (handled)
                    {
                        PetController.instance.openPropPack(12);
                    }
                    else
                    {
                        MainMIDlet.showInfoNoIcon(UiLoader.translate("mail_put_full"));
                    }
                    return true;
                }
                if ("menu".equals(command))
                {
                    // An empty pack slot is consumed with pendingItem left unchanged.
                    ItemSlot slot = (ItemSlot) args[0];
                    if (slot.isEmpty())
                    {
                        handled = true;
                    }
                    else
                    {
                        // The value returned by copyTo(null) is what the "itpu" step receives as
                        // pendingItem.
                        pendingItem = (ItemSlot) slot.copyTo((DataRecord) null);
                        MainMIDlet.showAlertSafe(pendingItem.getHeader(), new String[]{"Cho v\u00e0o th\u01b0"}, new String[]{"itpu"});
                        handled = true;
                    }
                }
                else if ("sel".equals(command))
                {
                    // args[0] is the index as text, so "2" selects items[2]; an index outside
                    // items throws.
                    slotIndex = Integer.parseInt((String) args[0]);
                    ItemSlot slot = items[slotIndex];
                    // Pets are described with describeCreature, other items by their header; a
                    // null or empty entry is consumed silently.
                    if (slot != null && !slot.isEmpty())
                    {
                        MainMIDlet.showAlertSafe("pet".equals(slot.getString2("cate")) ? ItemSlot.describeCreature((GhostCharacter) slot.getItem()) : slot.getHeader(), new String[]{"Hu\u1ef7 b\u1ecf ph\u1ee5 ki\u1ec7n"}, new String[]{"escb"});
                        handled = true;
                    }
                    else
                    {
                        handled = true;
                    }
                }
                else
                {
                    handled = super.handleEditCommand(command, args);
                }
            }
        }
        return handled;
    }
}
