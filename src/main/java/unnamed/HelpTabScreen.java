/*
 * Handles the quest task screen. A route 2043 packet is decoded into a QuestEntry and given to the
 * local player. Commands on the task list "tklt" show help or render the selected entry into one
 * of two description boxes. Every command here needs "tklt" to be open.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class HelpTabScreen extends TaskHandler
{
    /**
     * Stores a HelpTabScreen in TaskHandler.instance only when that field is empty.
     */
    public static TaskHandler getInstance7()
    {
        if (TaskHandler.instance == null)
        {
            TaskHandler.instance = new HelpTabScreen();
        }
        return TaskHandler.instance;
    }

    @Override
    public final boolean onOutgoing(Packet packet)
    {
        boolean handled;
        switch (packet.getRoute())
        {
            // Fields must be read in this order: text, a skipped string, int map id, two unsigned
            // bytes for x and y (0 to 255), int id, zone type string, one flag byte. The text is
            // stored under both "text" and "text1".
            case 2043:
                String text = packet.readString();
                // the second string is read and skipped
                packet.readString();
                int mapId = packet.readInt();
                int x = packet.readUnsignedByte();
                int y = packet.readUnsignedByte();
                int id = packet.readInt();
                String zoneType = packet.readString();
                // byte is signed in Java, so a flag above 127 is stored as a negative int.
                byte optFlag = packet.readByte();
                QuestEntry quest = new QuestEntry();
                quest.setInt2("id", id);
                quest.setString("text", text);
                quest.setString("text1", text);
                quest.setInt2("mapid", mapId);
                quest.setInt2("x", x);
                quest.setInt2("y", y);
                quest.setString("zzty", zoneType);
                quest.setInt2("optflag", optFlag);
                // The find-ways list is rebuilt only when sortSkills returns true.
                if (Player.localPlayer.sortSkills(quest))
                {
                    ActivityScreen.instance.buildFindWaysList();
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
     * Non-"go" commands return false without reaching the superclass.
     */
    @Override
    protected final boolean handleGoCommand(Object command, Object[] args)
    {
        return !"go".equals(command) ? false : super.handleGoCommand(command, args);
    }

    /**
     * If "tklt" is closed every command returns false, and the superclass is never consulted.
     */
    @Override
    protected final boolean handleTaskCommand(Object command, Object[] args)
    {
        boolean handled = false;
        Widget taskList = MainMIDlet.getWidget("tklt");
        if (taskList != null)
        {
            if ("shelp".equals(command))
            {
                // With "kjbu" selected the "helpyj" help is shown, otherwise "helpkj".
                MainMIDlet.showWidget(((FocusableItem) taskList.findByName("kjbu")).isSelected() ? MainMIDlet.getWidgetFrom(taskList, "helpyj") : MainMIDlet.getWidgetFrom(taskList, "helpkj"));
                handled = true;
            }
            else if ("yjtk".equals(command))
            {
                // "yjtk" and "kjtk" both store the entry but write different HTML into separate
                // boxes.
                selectedTask = (QuestEntry) args[0];
                ((TextReflow) taskList.findByName("yjdesc")).setText(selectedTask.buildTaskHtml());
                handled = true;
            }
            else if ("kjtk".equals(command))
            {
                selectedTask = (QuestEntry) args[0];
                ((TextReflow) taskList.findByName("kjdesc")).setText(selectedTask.buildLocationHtml());
                handled = true;
            }
            else if ("yjtab".equals(command))
            {
                // Lays out and fires the first selectable entry of "yjlt"; an empty list is still
                // reported as handled.
                ActionWidget first = (ActionWidget) ((LayoutPanel) taskList.findByName("yjlt")).firstSelectable();
                if (first != null)
                {
                    first.onLayout();
                    first.fireAction();
                }
                handled = true;
            }
            else
            {
                handled = super.handleTaskCommand(command, args);
            }
        }
        return handled;
    }
}
