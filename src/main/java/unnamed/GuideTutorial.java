/*
 * Runs a step-by-step newbie guide. Each handler matches a guide command string, performs that
 * step's game action and usually opens the next "guidNN" popup. The guideActive flag inherited
 * from GuideHandler is shared by all steps. The "go" targets guid2, guid3, guid5, guid6 and guid7,
 * and "gdxxjn", set it; route 1546, "gdupgrd", "gd64e" and "gobg" clear it. While it is set,
 * onTransition places no pointer, and only then does onOutgoing consume route 1546. The pointer
 * widget "guidopt" is created once and detached through onGuideAction before each new placement.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class GuideTutorial extends GuideHandler
{
    /**
     * Created on first need and kept for reuse; it stays null until a newbie first reaches
     * onTransition.
     */
    private GameScreen guideWidget;

    /**
     * Stores a GuideTutorial in GuideHandler.instance only when that field is empty.
     */
    public static GuideHandler getInstance3()
    {
        if (GuideHandler.instance == null)
        {
            GuideHandler.instance = new GuideTutorial();
        }
        return GuideHandler.instance;
    }

    /**
     * Acts only for a newbie while no step is active. The pointer is first detached so it is never
     * added twice. Then the anchor is marked, the linked widget is given the pointer as its owner,
     * and the pointer is added to the risk screen.
     */
    @Override
    public final void onTransition(Widget anchor, Widget linked)
    {
        if (!guideActive && Player.localPlayer.isNewbie())
        {
            onGuideAction();
            if (guideWidget == null)
            {
                guideWidget = MainMIDlet.createScreen("guidopt", null);
                guideWidget.setActive(true);
            }
            anchor.marked = true;
            if (linked != null)
            {
                linked.owned = guideWidget;
            }
            ActivityScreen.instance.loadRiskScreen().addItem(guideWidget);
            ActivityScreen.instance.loadRiskScreen().markDirty();
            // Layout must run before positioning, because the centring reads the pointer's height.
            // For an anchor at x 100, width 40, y 50 and height 30, with a pointer 10 high, the
            // pointer lands at x 120, y 60.
            guideWidget.applyLayout();
            // place the guide to the right of the anchor, vertically centred
            guideWidget.setPosition(anchor.getAbsoluteX() + anchor.getWidth() - 20, anchor.getAbsoluteY() + (anchor.getHeight() - guideWidget.getHeight()) / 2);
        }
    }

    @Override
    public final boolean onOutgoing(Packet packet)
    {
        boolean handled = false;
        if (guideActive)
        {
            // Only route 1546 is consumed. It ends the step, forwards the packet to SkillFrame and
            // opens guid32; every other route, or any packet while no step is active, returns
            // false.
            switch (packet.getRoute())
            {
                case 1546:
                    guideActive = false;
                    SkillFrame.instance.onOutgoing(packet);
                    MainMIDlet.createPopupShown("guid32", null);
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    /**
     * "gdrlif" opens frame "rlif" for the local player and popup guid22. "gdupgrd" ends the step,
     * rebuilds the find-ways list and enqueues message (2, 5) with no body.
     */
    @Override
    protected final boolean handleStage(Object command)
    {
        boolean handled = true;
        if ("gdrlif".equals(command))
        {
            MainMIDlet.openFrame("rlif", Player.localPlayer);
            MainMIDlet.createPopupShown("guid22", null);
        }
        else if ("gdupgrd".equals(command))
        {
            guideActive = false;
            ActivityScreen.instance.buildFindWaysList();
            uiManager.newMessage((byte) 2, (byte) 5).enqueue();
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    @Override
    public final void onGuideAction()
    {
        if (guideWidget != null)
        {
            guideWidget.detach();
        }
    }

    @Override
    protected final boolean handleStudyTrigger(Object command)
    {
        boolean handled = true;
        if ("gdxxjn".equals(command))
        {
            // The flag is set before sending so the route 1546 reply is accepted by onOutgoing;
            // the packet also names this object as its handler.
            this.guideActive = true;
            Packet packet = uiManager.newMessage((byte) 6, (byte) 10);
            packet.handler = this;
            packet.enqueue();
        }
        else if ("gdxxxf".equals(command))
        {
            SkillFrame.instance.handleStuffCommand("stuxf", null);
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    /**
     * Only "go" with args[0] equal to one of guid2 to guid7 is consumed; anything else returns
     * false without the superclass.
     */
    @Override
    protected final boolean handleGoCommand(Object command, Object[] args)
    {
        boolean handled = false;
        if ("go".equals(command))
        {
            if ("guid2".equals(args[0]))
            {
                guideActive = true;
                MainMIDlet.createPopupShown("guid21", null);
                handled = true;
            }
            else if ("guid3".equals(args[0]))
            {
                guideActive = true;
                // Without a chat panel the flag set just above is cleared again, yet the command
                // still counts as handled.
                if (ActivityScreen.chatPanel != null)
                {
                    ActivityScreen.chatPanel.showNpcMenu();
                    MainMIDlet.createPopupShown("guid31", null);
                }
                else
                {
                    guideActive = false;
                }
                handled = true;
            }
            else if ("guid4".equals(args[0]))
            {
                // guid4 never touches guideActive and is consumed even when no battle scene
                // exists.
                if (BattleScene.current != null)
                {
                    BattleScene.current.setAutoMode(true);
                    MainMIDlet.createPopupShown("guid41", null);
                }
                handled = true;
            }
            else if ("guid5".equals(args[0]))
            {
                guideActive = true;
                MainMIDlet.createPopupShown("guid51", null);
                handled = true;
            }
            else if ("guid6".equals(args[0]))
            {
                guideActive = true;
                MainMIDlet.createPopupShown("guid61", null);
                handled = true;
            }
            else if ("guid7".equals(args[0]))
            {
                guideActive = true;
                MainMIDlet.createPopupShown("guid71", null);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * All five commands return true whether or not a popup appears.
     */
    @Override
    protected final boolean handleSkillTrigger(Object command)
    {
        boolean handled = true;
        if ("gduskil".equals(command))
        {
            BattleScene.current.refillItemList();
            MainMIDlet.createPopupShown("guid42", null);
        }
        else if ("gduesk".equals(command))
        {
            BattleScreen.instance.useSelectedSkill();
            MainMIDlet.createPopupShown("guid43", null);
        }
        else if ("gdskiatt".equals(command))
        {
            // The key event is sent only when a scene exists, and guid44 appears only if the local
            // player has an active pet.
            if (BattleScene.current != null)
            {
                BattleScene.current.handleKeyEvent(0, (byte) 10, 16);
            }
            if (Player.localPlayer.getActivePet() != null)
            {
                MainMIDlet.createPopupShown("guid44", null);
            }
        }
        else if ("gdatt".equals(command))
        {
            // Acts only while the scene is idle: refresh the battle screen, set scene state 1,
            // then open guid45.
            if (BattleScene.current.isIdle())
            {
                BattleScreen.instance.update();
                BattleScene.current.setState(1);
                MainMIDlet.createPopupShown("guid45", null);
            }
        }
        else if ("gdpatt".equals(command))
        {
            BattleScene.current.handleKeyEvent(0, (byte) 10, 16);
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    /**
     * "gd52" forwards "unfold" with the same args before opening guid52.
     */
    @Override
    protected final boolean handleMenuCommand(Object command, Object[] args)
    {
        boolean handled;
        if ("gd52".equals(command))
        {
            UiEventHandler.getInstance().accepts("unfold", args);
            MainMIDlet.createPopupShown("guid52", null);
            handled = true;
        }
        else if ("gdskil".equals(command))
        {
            // The "mpob" popup is closed first if it is visible, then the skill menu "skll" is
            // opened through a "go" command.
            PopupBox popup = ActivityScreen.getInstance().loadRiskScreen().getPopupByName("mpob");
            if (popup.isEffectivelyVisible())
            {
                popup.detach();
            }
            SkillMenuController.getInstance().handleSkillCommand("go", new String[]{"skll"});
            MainMIDlet.createPopupShown("guid53", null);
            handled = true;
        }
        else if ("gd55".equals(command))
        {
            // Takes the toggle selected in group "skit" of the open skill menu and passes its
            // owner to SkillFrame's "gdes".
            Menu2 menu = (Menu2) MainMIDlet.getWidget("skll");
            if (menu != null)
            {
                Widget selected = (Toggle) ((ToggleGroup) menu.findByName("skit")).getSelected();
                SkillFrame.instance.handleSkillMenu("gdes", new Object[]{selected.getOwner()});
                MainMIDlet.createPopupShown("guid54", null);
            }
            handled = true;
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    @Override
    public final boolean handleRouteCommand(Object command, Object[] args)
    {
        boolean handled = true;
        if ("gd62".equals(command))
        {
            UiEventHandler.getInstance().accepts("unfold", args);
            MainMIDlet.createPopupShown("guid62", null);
        }
        else if ("gd63".equals(command))
        {
            // Opens "rlpg", the menu EquipmentMenu requires before it handles any command.
            GameController.instance.handleGoCommand("go", new String[]{"rlpg"});
            MainMIDlet.createPopupShown("guid63", null);
        }
        else if ("gd64e".equals(command))
        {
            guideActive = false;
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    @Override
    protected final boolean handleBackgroundCommand(Object command, Object[] args)
    {
        boolean handled = true;
        if ("gd72".equals(command))
        {
            UiEventHandler.getInstance().accepts("unfold", args);
            MainMIDlet.createPopupShown("guid72", null);
        }
        else if ("gd73".equals(command))
        {
            // Opens screen guid73, which "gobg" later detaches.
            MainMIDlet.openScreenAndShow("guid73", null);
        }
        else if ("gobg".equals(command))
        {
            // Sends message (2, 23) with seven bytes in this fixed order, then ends the step and
            // closes guid73 and "mpob" if they are open.
            uiManager.newMessage((byte) 2, (byte) 23).writeByte(80).writeByte(80).writeByte(80).writeByte(80).writeByte(60).writeByte(1).writeByte(1).enqueue();
            guideActive = false;
            Widget guideWindow = MainMIDlet.getWidget("guid73");
            if (guideWindow != null)
            {
                guideWindow.detach();
            }
            Widget popup = MainMIDlet.getWidget("mpob");
            if (popup != null)
            {
                popup.detach();
            }
        }
        else
        {
            handled = false;
        }
        return handled;
    }
}
