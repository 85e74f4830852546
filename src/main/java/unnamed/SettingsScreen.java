/*
 * Builds the login area list and the settings and help screens. A route 261 packet fills list "lt"
 * of frame "arlt", choosing an icon and player count per area. Network and traffic choices live in
 * MainMIDlet.userSettings under "netset" and "fluxset". They are written and saved as soon as they
 * change, and read back into the toggles whenever "setg" is opened.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class SettingsScreen extends MainFrameController
{
    public static MainFrameController getInstance6()
    {
        if (MainFrameController.instance == null)
        {
            MainFrameController.instance = new SettingsScreen();
        }
        return MainFrameController.instance;
    }

    @Override
    public final boolean onOutgoing(Packet packet)
    {
        boolean handled;
        switch (packet.getRoute())
        {
            // The body is a short count followed by that many "area" records read from the
            // packet's input. A count of 3 adds three rows, and a negative count throws on the
            // array creation.
            case 261:
                LayoutPanel areaList = (LayoutPanel) MainMIDlet.openFrame("arlt", null).findByName("lt");
                short count = packet.readShort();
                DataRecord[] areas = new DataRecord[count];
                for (int i = 0; i < count; i++)
                {
                    areas[i] = new DataRecord();
                    areas[i].load(packet.body.input, "area");
                    String areaType = areas[i].getType();
                    // "yslc" and "yszc" get their own icons; any other type falls back to a third.
                    if ("yslc".equals(areaType))
                    {
                        areas[i].setString("icon", "ui_log_line2.cpng");
                    }
                    else if ("yszc".equals(areaType))
                    {
                        areas[i].setString("icon", "ui_log_line1.cpng");
                    }
                    else
                    {
                        areas[i].setString("icon", "ui_log_line3.cpng");
                    }
                    areas[i].setString("left", areas[i].getName());
                    // The right column is a fixed label followed by the "rnum" byte, so rnum 7
                    // ends in "7".
                    areas[i].setString("right", new StringBuffer("S\u1ed1 nh\u00e2n v\u1eadt:").append(areas[i].getByte("rnum")).toString());
                    areaList.addItem(areas[i]);
                }
                // The registration notice shows once, on the first area list after the flag was
                // set.
                if (showRegMessage)
                {
                    MainMIDlet.showInfoNoIcon(UiLoader.translate("ucwebreg_mes", new String[]{MainFrameController.userName}));
                    showRegMessage = false;
                }
                handled = true;
                break;
            default:
                handled = super.onOutgoing(packet);
                break;
        }
        return handled;
    }

    /**
     * Only "shhelp" is handled. args[0] names a widget whose "helps" child is shown; if that
     * widget is closed, the superclass decides.
     */
    @Override
    protected final boolean handleExtraCommand(Object command, Object[] args)
    {
        boolean handled = false;
        if ("shhelp".equals(command))
        {
            Widget target = MainMIDlet.getWidget((String) args[0]);
            if (target != null)
            {
                MainMIDlet.showWidget(MainMIDlet.getWidgetFrom(target, "helps"));
                handled = true;
            }
            else
            {
                handled = super.handleExtraCommand(command, args);
            }
        }
        return handled;
    }

    @Override
    protected final boolean handleGoCommand(Object command, Object[] args)
    {
        boolean handled;
        if (!"go".equals(command))
        {
            handled = false;
        }
        else
        {
            String target = (String) args[0];
            // Opening "setg" marks the toggles matching the saved settings.
            if ("setg".equals(target))
            {
                Widget settings = MainMIDlet.openFrame("setg", new ValueNode());
                // The saved net value, "none" by default, is mapped to a toggle name through
                // getComboText, while the flux value is used as the name directly.
                String netSetting = MainMIDlet.userSettings.getString("netset", "none");
                ToggleGroup radioGroup = (ToggleGroup) settings.findByName("rbn");
                radioGroup.select((Toggle) radioGroup.findByName(TextConfig.getComboText(netSetting)), true);
                // and the traffic mode saved, high while none is
                ToggleGroup fluxGroup = (ToggleGroup) settings.findByName("flux");
                fluxGroup.select((Toggle) fluxGroup.findByName(MainMIDlet.userSettings.getString("fluxset", "high")), true);
                handled = true;
            }
            else if ("help".equals(target))
            {
                ValueNode params = new ValueNode();
                // The help frame receives its text through the "_help" value.
                params.setValue("_help", UiLoader.translate("help_msg_and", new String[]{"Joystick \u1ea3o"}));
                MainMIDlet.openFrame("help", params);
                handled = true;
            }
            else
            {
                handled = super.handleGoCommand(command, args);
            }
        }
        return handled;
    }

    /**
     * Commands apply only while "setg" is open; otherwise they return false.
     */
    @Override
    protected final boolean handleSettingsCommand(Object command, Object[] args)
    {
        boolean handled = false;
        if (MainMIDlet.getWidget("setg") != null)
        {
            if ("chnet".equals(command))
            {
                String value = (String) args[0];
                // Each change is saved at once, so a later open of "setg" shows it.
                MainMIDlet.userSettings.putString("netset", value);
                MainMIDlet.saveSettings();
                handled = true;
            }
            else if ("chflux".equals(command))
            {
                String value = (String) args[0];
                MainMIDlet.userSettings.putString("fluxset", value);
                MainMIDlet.saveSettings();
                handled = true;
            }
            else
            {
                handled = super.handleSettingsCommand(command, args);
            }
        }
        return handled;
    }
}
