/*
 * Runs a step-by-step guide driven by command strings that arrive through accepts. Each handler in
 * the chain matches its own strings, shows the next guide popup, drives SkillFrame, the battle
 * scene or GameController, or sends a message through uiManager. A handler returns true when it
 * consumed the command. The guideActive flag is the shared state: several steps set it, and
 * closing steps clear it. While it is set, onOutgoing intercepts route 1546 and asks the caller to
 * drop that packet.
 */
package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

public class GuideHandler implements ProductLabels, MessageListener2, SceneNames, ArgsPredicate
{
  /**
   * Created by getInstance on its first call while null; later calls return the same object.
   */
  public static GuideHandler instance;

  /**
   * Initialised once, when the class loads, with the reference MainMIDlet.gameMenu holds at that
   * moment, so a later reassignment of that field is not seen here.
   */
  public static MessageChannel uiManager = MainMIDlet.gameMenu;
  /**
   * Set by the guid2, guid5, guid6 and guid7 steps and by gdxxjn; cleared by gdupgrd, use, gd64e,
   * gobg and by the route 1546 interception in onOutgoing.
   */
  public boolean guideActive;

  public GuideHandler() {}

  public static GuideHandler getInstance()
  {
    if (instance == null)
    {
      instance = new GuideHandler();
    }
    return instance;
  }

  public void onTransition(Widget from, Widget to)
  {
  }

  /**
   * Returns true to tell the caller to drop the packet, which happens only for route 1546 while
   * the guide is active; any other packet passes with false.
   */
  public boolean onOutgoing(Packet p)
  {
    boolean toDrop = false;
    if (guideActive){
      switch(p.getRoute()){
        case 1546: {
          // Cleared first, so only the first route 1546 packet after activation is intercepted;
          // later ones pass through untouched.
          guideActive = false;
          SkillFrame.instance.onOutgoing(p);
          MainMIDlet.createPopupShown("guid32", null);
          toDrop = true;
        } break;
      }
    }
    return toDrop;
  }

  /**
   * Never consumes incoming packets.
   */
  final public boolean onIncoming(Packet pkt){return false;}

  /**
   * Starts true and falls to false only in the final else, so the result is true exactly when one
   * of the five sender strings matched.
   */
  protected boolean handleStage(Object sender)
  {
    boolean toDrop = true;
    if ("gdmn1".equals(sender))
    {
      MainMIDlet.createPopupShown("guid22", null);
    }
    else
    if ("gdmn2".equals(sender))
    {
      MainMIDlet.createPopupShown("guid23", null);
    }
    else
    if ("gdmn3".equals(sender))
    {
      MainMIDlet.createPopupShown("guid24", null);
    }
    else
    if ("gdrlif".equals(sender))
    {
      MainMIDlet.openFrame("rlif", Player.localPlayer);
      MainMIDlet.createPopupShown("guid25", null);
    }
    else if ("gdupgrd".equals(sender)){
      guideActive = false;
      // Ends the guide and queues a message built from codes 2 and 5 with nothing written into it.
      uiManager.newMessage((byte) 2, (byte) 5).enqueue();
    }else
      toDrop = false;
    return toDrop;
  }

  final public boolean accepts(Object sender, Object args[])
  {
    // Because the handlers are chained with ||, evaluation stops at the first one that returns
    // true; a true result here means the command was consumed.
    boolean toDrop = true;
    if ("guideAction".equals(sender))
    {
      onGuideAction();
    }
    else
    // each handler is tried in turn until one takes the command
    if (!(handleGoCommand(sender, args) ||
      handleStage(sender) ||
      handleStudyTrigger(sender) ||
      handleSkillTrigger(sender) ||
      handleMenuCommand(sender, args) ||
      handleRouteCommand(sender, args) ||
      handleBackgroundCommand(sender, args)))
    {
      toDrop = false;
    }
    return toDrop;
  }

  protected boolean handleStudyTrigger(Object sender)
  {
    boolean toDrop = true;
    if ("gdxxjn".equals(sender))
    {
      // Set before the message is queued, so a route 1546 packet sent afterwards is caught by
      // onOutgoing.
      guideActive = true;
      Packet msg = uiManager.newMessage((byte) 6, (byte) 10);
      msg.handler = this;
      msg.enqueue();
    }
    else
    if ("gdmm1".equals(sender))
    {
      SkillFrame.instance.handleStuffCommand("stud", new String[]{"0"});
      MainMIDlet.createPopupShown("guid33", null);
    }
    else
    if ("gdxxxf".equals(sender))
    {
      SkillFrame.instance.handleStuffCommand("stuxf", null);
    } else
    toDrop = false;
    return toDrop;
  }

  /**
   * Unlike the other handlers this one starts false and sets true per match; args[0] is read only
   * when sender is "go", so args then needs at least one element.
   */
  protected boolean handleGoCommand(Object sender, Object args[])
  {
    boolean toDrop = false;
    if ("go".equals(sender))
    {
      if ("guid2".equals(args[0]))
      {
        guideActive = true;
        MainMIDlet.createPopupShown("guid21", null);
        toDrop = true;
      }
      else
      if ("guid3".equals(args[0]))
      {
        MainMIDlet.createPopupShown("guid31", null);
        toDrop = true;
      }
      else
      if ("guid4".equals(args[0]))
      {
        // guid4 counts as consumed even with no current battle scene, in which case nothing
        // changes and no popup appears.
        if (BattleScene.current != null)
        {
          BattleScene.current.setAutoMode(true);
          MainMIDlet.createPopupShown("guid41", null);
        }
        toDrop = true;
      }
      else
      if ("guid5".equals(args[0]))
      {
        guideActive = true;
        MainMIDlet.createPopupShown("guid51", null);
        toDrop = true;
      }
      else
      if ("guid6".equals(args[0]))
      {
        guideActive = true;
        MainMIDlet.createPopupShown("guid61", null);
        toDrop = true;
      }
      else
      if ("guid7".equals(args[0]))
      {
        guideActive = true;
        MainMIDlet.createPopupShown("guid71", null);
        toDrop = true;
      }
    }
    return toDrop;
  }

  /**
   * The gduskil, gdatt and gdpatt branches need BattleScene.current to be set, and gduskil and
   * gdatt also need BattleScreen.instance; gdskiatt is the only branch that checks for a missing
   * scene.
   */
  protected boolean handleSkillTrigger(Object sender)
  {
    boolean toDrop = true;
    if ("gduskil".equals(sender))
    {
      BattleScreen.instance.getBattleScene().getItem("rome").setVisible(true);
      BattleScene.current.refillItemList();
      MainMIDlet.createPopupShown("guid42", null);
    }else
    if ("gduesk".equals(sender))
    {
      BattleScreen.instance.useSelectedSkill();
      MainMIDlet.createPopupShown("guid43", null);
    }else
    if ("gdskiatt".equals(sender))
    {
      if (BattleScene.current != null)
      {
        BattleScene.current.handleKeyEvent(0, (byte) 10, 16);
      }
      // The gdskiatt popup appears only when the local player has an active pet; the key event is
      // sent either way.
      if (Player.localPlayer.getActivePet() != null)
        MainMIDlet.createPopupShown("guid44", null);
    }else
    if ("gdatt".equals(sender))
    {
      BattleScreen.instance.getBattleScene().getItem("peme").setVisible(true);
      BattleScene.current.setState(1);
      MainMIDlet.createPopupShown("guid45", null);
    }else
    if ("gdpatt".equals(sender))
    {
      BattleScene.current.handleKeyEvent(0, (byte) 10, 16);
    } else
    toDrop = false;
    return toDrop;
  }

  protected boolean handleMenuCommand(Object sender, Object args[])
  {
    boolean toDrop = true;
    if ("gd52".equals(sender))
    {
      MainMIDlet.createPopupShown("guid52", null);
    }else
    if ("gd53".equals(sender))
    {
      MainMIDlet.createPopupShown("guid53", null);
    }else
    if ("gdskil".equals(sender))
    {
      SkillFrame.instance.handleSkillCommand("go", new String[]{"skll"});
      MainMIDlet.createPopupShown("guid54", null);
    }else
    if ("gd55".equals(sender))
    {
      SkillFrame.instance.handleSkillMenu("menu", new String[]{"rosk"});
      MainMIDlet.createPopupShown("guid55", null);
    }else
    if ("use".equals(sender))
    {
      // The "use" step hands off to SkillFrame and ends the guide without a popup.
      SkillFrame.instance.handleSkillMenu("use", null);
      guideActive = false;
    } else
    toDrop = false;
    return toDrop;
  }

  protected boolean handleRouteCommand(Object sender, Object args[])
  {
    boolean toDrop = true;
    if ("gd62".equals(sender))
    {
      MainMIDlet.createPopupShown("guid62", null);
    }else
    if ("gd63".equals(sender))
    {
      MainMIDlet.createPopupShown("guid63", null);
    }else
    if ("gd64".equals(sender))
    {
      MainMIDlet.createPopupShown("guid64", null);
    }else
    if ("gd64e".equals(sender))
    {
      // Final step of this route sequence: it switches the view through GameController and clears
      // the guide flag.
      GameController.instance.handleGoCommand("go", new String[]{"rlpg"});
      guideActive = false;
    } else
    toDrop = false;
    return toDrop;
  }

  protected boolean handleBackgroundCommand(Object sender, Object args[])
  {
    boolean toDrop = true;
    if ("gd72".equals(sender))
    {
      MainMIDlet.createPopupShown("guid72", null);
    }else
    if ("gd73".equals(sender))
    {
      MainMIDlet.createPopupShown("guid73", null);
    }else
    if ("gd74".equals(sender))
    {
      MainMIDlet.createPopupShown("guid74", null);
    }else
    if ("gobg".equals(sender))
    {
      // Queues a message built from codes 2 and 23 carrying seven byte values, written in this
      // order, then ends the guide.
      uiManager.newMessage((byte) 2, (byte) 23).writeByte(80).writeByte(80).writeByte(80).writeByte(80).writeByte(60).
        writeByte(1).writeByte(1).enqueue();
      guideActive = false;
      Widget opmn = MainMIDlet.getWidget("opmn");
      // Detaching is skipped when no widget is registered under "opmn".
      if (opmn != null) opmn.detach();
    } else
    toDrop = false;
    return toDrop;
  }

  public void onGuideAction()
  {
  }
}
