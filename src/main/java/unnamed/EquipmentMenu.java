/*
 * Reacts to commands from the equipment menu "rlpg" by tracking which entry is selected and
 * showing the matching action panel with only the buttons that fit it. handleMainCommand ignores
 * every command while "rlpg" is not open. "mene" selects a worn GameItem and shows panel "rpmer".
 * "menu" selects a pack ItemSlot and shows panel "rpmel", picking its buttons by the slot's
 * category, type and single-use flag. Each path first detaches both panels, so at most one is on
 * screen, and each clears the other selection field; other commands go to the superclass.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class EquipmentMenu extends EquipmentController
{
    /**
     * Stores an EquipmentMenu in the shared EquipmentController.instance only when that field is
     * empty, so an instance set earlier by any other subclass is returned unchanged.
     */
    public static EquipmentController getInstance4()
    {
        if (EquipmentController.instance == null)
        {
            EquipmentController.instance = new EquipmentMenu();
        }
        return EquipmentController.instance;
    }

    /**
     * Returns true when the command was consumed. With "rlpg" absent it returns false at once,
     * without passing even unknown commands to the superclass.
     */
    @Override
    protected final boolean handleMainCommand(Object command, Object[] args)
    {
        Widget widget = MainMIDlet.getWidget("rlpg");
        boolean handled;
        if (widget == null)
        {
            handled = false;
        }
        else if ("closepakge".equals(command))
        {
            // getWidget yields null for a panel that is not open, so each detach is guarded;
            // closing both leaves no action panel showing.
            Widget rpmer = MainMIDlet.getWidget("rpmer");
            if (rpmer != null)
            {
                rpmer.detach();
            }
            Widget rpmel = MainMIDlet.getWidget("rpmel");
            if (rpmel != null)
            {
                rpmel.detach();
            }
            handled = true;
        }
        else if ("mene".equals(command))
        {
            // A null argument or a Player is consumed with no change to the selection.
            if (args[0] != null && !(args[0] instanceof Player))
            {
                GameItem item = (GameItem) args[0];
                // An empty item is also consumed with the previous selection left in place.
                if (item.isEmpty())
                {
                    handled = true;
                }
                else
                {
                    // Only the worn item stays selected, so the buttons shown below act on
                    // selectedEquip.
                    selectedItem = null;
                    selectedEquip = item;
                    Widget rpmer = MainMIDlet.getWidget("rpmer");
                    if (rpmer != null)
                    {
                        rpmer.detach();
                    }
                    Widget rpmel = MainMIDlet.getWidget("rpmel");
                    if (rpmel != null)
                    {
                        rpmel.detach();
                    }
                    // The panel comes from the "rlpg" menu itself, since getWidget no longer finds
                    // it after the detach above; its "desc" text is the item's detail.
                    Widget panel = ((Menu2) widget).getItem("rpmer");
                    ((TextReflow) panel.findByName("desc")).setText(selectedEquip.getDetail());
                    // A worn item offers only "unl"; the other six button names are hidden.
                    String[] shown = {"unl"};
                    String[] hidden = {"use", "equ", "com", "dis", "arr", "zdh"};
                    MainFrameController controller = MainFrameController.instance;
                    MainFrameController.setComponentsVisible(panel, shown, hidden);
                    MainMIDlet.showWidget((GameScreen) panel);
                    handled = true;
                }
            }
            else
            {
                handled = true;
            }
        }
        else if ("menu".equals(command))
        {
            // On page index 3, outside fly mode, "menu" shows the "vipmu" popup and leaves both
            // selections untouched.
            if (this.pageIndex == 3 && !Player.localPlayer.isFlyMode())
            {
                MainMIDlet.showWidget(((Menu2) widget).getPopupByName("vipmu"));
                handled = true;
            }
            else
            {
                // args[0] must be an ItemSlot. It becomes selectedItem before the empty check, so
                // even an empty slot replaces the previous selection.
                ItemSlot slot = (ItemSlot) args[0];
                selectedEquip = null;
                selectedItem = slot;
                if (slot.isEmpty())
                {
                    handled = true;
                }
                else
                {
                    Widget rpmer = MainMIDlet.getWidget("rpmer");
                    if (rpmer != null)
                    {
                        rpmer.detach();
                    }
                    Widget rpmel = MainMIDlet.getWidget("rpmel");
                    if (rpmel != null)
                    {
                        rpmel.detach();
                    }
                    Widget panel = ((Menu2) widget).getItem("rpmel");
                    StringBuffer buffer = new StringBuffer();
                    // The description is the header, a break, then an info row whose value is the
                    // slot's "num" turned to text; num 5 gives the value "5".
                    buffer.append(selectedItem.getHeader()).append("<br/>").append(GameItem.infoRow("S\u1ed1 l\u01b0\u1ee3ng", new StringBuffer().append(selectedItem.getShort("num")).toString()));
                    ((TextReflow) panel.findByName("desc")).setText(buffer.toString());
                    // Category decides first: "pequp" shows equ, com, dis and zdh; "fb" shows equ
                    // and dis; "fmla" shows use and dis. Any other category falls through to the
                    // type test.
                    String category = slot.getString2("cate");
                    if ("pequp".equals(category))
                    {
                        String[] shown = {"equ", "com", "dis", "zdh"};
                        String[] hidden = {"use", "unl"};
                        MainFrameController controller = MainFrameController.instance;
                        MainFrameController.setComponentsVisible(panel, shown, hidden);
                        MainMIDlet.showWidget((GameScreen) panel);
                        handled = true;
                    }
                    else if ("fb".equals(category))
                    {
                        String[] shown = {"equ", "dis"};
                        String[] hidden = {"use", "unl", "com", "zdh"};
                        MainFrameController controller = MainFrameController.instance;
                        MainFrameController.setComponentsVisible(panel, shown, hidden);
                        MainMIDlet.showWidget((GameScreen) panel);
                        handled = true;
                    }
                    else if ("fmla".equals(category))
                    {
                        String[] shown = {"use", "dis"};
                        String[] hidden = {"equ", "com", "unl", "zdh"};
                        MainFrameController controller = MainFrameController.instance;
                        MainFrameController.setComponentsVisible(panel, shown, hidden);
                        MainMIDlet.showWidget((GameScreen) panel);
                        handled = true;
                    }
                    else
                    {
                        String itemType = slot.getType2();
                        boolean usable = ((GameItem) slot.getItem()).isSingleUse();
                        String[] shown;
                        String[] hidden;
                        // A single-use "fly" item gets one of two "use" labels depending on
                        // whether the local player is sitting. Other single-use items always get
                        // the second label. Items that are not single-use show only "dis".
                        if ("fly".equals(itemType))
                        {
                            if (usable)
                            {
                                ActionWidget useButton = (ActionWidget) panel.findByName("use");
                                if (Player.localPlayer.isSitting())
                                {
                                    useButton.setLabel("Thu h\u1ed3i");
                                }
                                else
                                {
                                    useButton.setLabel("S\u1eed d\u1ee5ng");
                                }
                                shown = new String[]{"use", "dis"};
                                hidden = new String[]{"equ", "com", "unl", "zdh"};
                            }
                            else
                            {
                                shown = new String[]{"dis"};
                                hidden = new String[]{"use", "equ", "com", "unl", "zdh"};
                            }
                        }
                        else if (usable)
                        {
                            ((ActionWidget) panel.findByName("use")).setLabel("S\u1eed d\u1ee5ng");
                            shown = new String[]{"use", "dis"};
                            hidden = new String[]{"equ", "com", "unl", "zdh"};
                        }
                        else
                        {
                            shown = new String[]{"dis"};
                            hidden = new String[]{"use", "equ", "com", "unl", "zdh"};
                        }
                        // All three fallback cases share this single visibility update and show
                        // call.
                        MainFrameController controller = MainFrameController.instance;
                        MainFrameController.setComponentsVisible(panel, shown, hidden);
                        MainMIDlet.showWidget((GameScreen) panel);
                        handled = true;
                    }
                }
            }
        }
        else
        {
            // Unknown commands reach the superclass only while "rlpg" is open.
            handled = super.handleMainCommand(command, args);
        }
        return handled;
    }
}
