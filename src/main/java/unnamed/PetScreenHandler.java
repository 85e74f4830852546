/*
 * Routes command strings from the battle screen's menus and lists to BattleScene.current, as a
 * lazily created singleton BattleScreen. There are three handlers, for the item list, the skill
 * list and the main battle menu. Each returns false when its list widget or the battle screen is
 * absent, and passes unknown commands to the superclass. The menu/select commands store
 * selectedProp or selectedSkill, and a later use command acts on that choice. update() detaches
 * both lists and runs before most menu actions.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class PetScreenHandler extends BattleScreen {
	/** Lấy instance duy nhất, tạo mới nếu chưa có */
	public static BattleScreen leaveBattle() {
		if (instance == null)
			instance = new PetScreenHandler();
		return instance;
	}

	@Override
	protected final boolean handleItemCommand(Object cmd, Object[] args) {
		// Item commands only apply while the "baup" list widget exists; otherwise false reports
		// the command as unhandled.
		Widget list = MainMIDlet.getWidget("baup");
		if (list == null)
			return false;
		if ("paba".equals(cmd)) {
			BattleScene.current.updateAutoWidget();
		} else if ("uspc".equals(cmd)) { // click cancel thì hủy select
			selectedProp = null;
		} else if ("menu".equals(cmd)) {
			selectedProp = (ItemSlot) args[0];
			// An empty slot shows no popup, but true still consumes the command.
			if (selectedProp.isEmpty())
				return true;
			String desc = selectedProp.getSubtitle();
			StringBuffer sb = new StringBuffer();
			// The popup text is the slot subtitle, a line break, then an info row holding its
			// "num" value as a string.
			sb.append(desc).append("<br/>").append(GameItem.infoRow("Số lượng", selectedProp.getShort("num") + ""));
			desc = sb.toString();
			PopupBox popup = (PopupBox) MainMIDlet.getWidgetFrom(list, "uprp");
			((TextReflow) popup.findByName("desc")).setText(desc);
			MainMIDlet.showPopup(popup);
		} else if ("usep".equals(cmd)) { // click sử dụng thì dùng, ko
											// thì chỉ select
			if (args.length > 0)
				selectedProp = (ItemSlot) args[0];
			// With an empty args array, the prop stored by an earlier "menu" command is used. The
			// busy and blocked checks return true, so the click is consumed without acting.
			if (!BattleScene.current.isIdle())
				return true;
			if (isPropBlocked(selectedProp))
				return true;
			// The prop's "packageID" is narrowed to short before it is passed along; the list then
			// closes and the scene moves to state 6.
			BattleScene.current.setSkill((short) selectedProp.getInt2("packageID"), selectedProp);
			if (list != null)
				list.detach();
			BattleScene.current.setState(6);
		} else {
			return super.handleItemCommand(cmd, args);
		}
		return true;
	}

	@Override
	public final void update() {
		// Either list may be absent, so each lookup is null-checked before it is detached.
		Widget sleft = MainMIDlet.getWidget("baus");
		if (sleft != null)
			sleft.detach();
		Widget pleft = MainMIDlet.getWidget("baup");
		if (pleft != null)
			pleft.detach();
	}

	@Override
	protected final boolean handleSkillCommand(Object cmd, Object[] args) {
		// Skill commands are gated on the "baus" list widget, in the same way as item commands.
		Widget list = MainMIDlet.getWidget("baus");
		if (list == null)
			return false;
		if ("uskic".equals(cmd)) { // click cancel thì hủy select
			selectedSkill = null;
		} else if ("menu".equals(cmd)) {
			selectedSkill = (GameItem) args[0];
			if (selectedSkill.isEmpty())
				return true;
			PopupBox popup = (PopupBox) MainMIDlet.getWidgetFrom(list, "uski");
			((TextReflow) popup.findByName("desc")).setText(selectedSkill.getSkillDesc());
			MainMIDlet.showPopup(popup);
		} else if ("uesk".equals(cmd)) { // click sử dụng thì dùng, ko thì
											// chỉ select
			if (args.length > 0)
				selectedSkill = (GameItem) args[0];
			if (!BattleScene.current.isIdle())
				return true;
			if (isSkillBlocked(selectedSkill))
				return true;
			// Follows the same steps as the item "usep" path, but ends in state 7.
			BattleScene.current.setItem(selectedSkill);
			if (list != null)
				list.detach();
			BattleScene.current.setState(7);
		} else if ("paba".equals(cmd)) {
			BattleScene.current.updateAutoWidget();
		} else {
			return super.handleSkillCommand(cmd, args);
		}
		return true;
	}

	@Override
	public final void useSelectedSkill() {
		if (!BattleScene.current.isIdle())
			return;
		// Ignores selectedSkill and uses whatever getAutoTarget returns.
		GameItem sk = BattleScene.current.getAutoTarget();
		BattleScene.current.setItem(sk);
		Widget list = MainMIDlet.getWidget("baus");
		if (list != null)
			list.detach();
		BattleScene.current.setState(7);
	}

	@Override
	protected final boolean handleBattleCommand(Object cmd, Object[] args) {
		// Battle commands apply only on the screen named "batl" with an active scene; otherwise
		// false.
		if (!"batl".equals(UiLoader.getCurrentScreen().name))
			return false;
		if (BattleScene.current == null)
			return false;
		if ("stobj".equals(cmd)) {
			ValueNode g = (ValueNode) args[0];
			int cid = g.getInt("cid");
			if (BattleScene.current.hasPet(cid)) {
				MainMIDlet.showInfoNoIcon("Thú nuôi này đã bị sử dụng");
				return false;
			}
			// "right" must parse as an int. For grade 20, right 30 is refused because 20+10 <= 30,
			// while right 29 passes.
			int right = Integer.parseInt(g.getString("right"));
			if ((Player.localPlayer.getInt2("grade") + 10) <= right) {
				MainMIDlet.showInfoNoIcon("Thú nuôi lớn hơn nhân vật 10 cấp không thể xuất chiến");
				return false;
			}
			// Expects petMap to hold a GhostCharacter under the boxed cid; its "cary" value may
			// not exceed the player's grade.
			if (((GhostCharacter) Player.localPlayer.petMap.get(new Integer(cid))).getInt2("cary") > Player.localPlayer.getInt2("grade")) {
				MainMIDlet.showInfoNoIcon("Cấp thú nuôi mang theo lớn hơn cấp nhân vật");
				return false;
			}

			// The current widget is refreshed before callPet sends the chosen pet.
			MainMIDlet.closePopup();
			BattleScene.current.callPet(cid);
		} else if ("att".equals(cmd)) // attack
		{
			// Idle-gated actions still reach the final return true when the scene is busy.
			if (BattleScene.current.isIdle()) {
				update();
				BattleScene.current.setState(1);
			}
		} else if ("uskil".equals(cmd)) // use skill
		{
			if (BattleScene.current.isIdle()) {
				update();
				BattleScene.current.refillItemList();
			}
		} else if ("uprop".equals(cmd)) // use prop
		{
			if (BattleScene.current.isIdle()) {
				update();
				BattleScene.current.initBattleUi();
			}
		} else if ("catch".equals(cmd)) // catch ghost
		{
			if (BattleScene.current.isIdle()) {
				update();
				BattleScene.current.setState(4);
			}
		} else if ("prote".equals(cmd)) // to protect
		{
			if (BattleScene.current.isIdle()) {
				update();
				BattleScene.current.setState(5);
			}
		} else if ("call".equals(cmd)) { // invite
			if (BattleScene.current.isIdle()) {
				update();
				ChatPanel.showMembers();
			}
		} else if ("defe".equals(cmd)) // to defense
		{
			// Defend and flee return true when busy, so the command still counts as handled.
			if (!BattleScene.current.isIdle())
				return true;
			update();
			BattleScene.current.commitWait();
		} else if ("flee".equals(cmd)) // to flee
		{
			if (!BattleScene.current.isIdle())
				return true;
			update();
			BattleScene.current.commitEscape();
		} else if ("zdzd".equals(cmd)) // auto battle
		{
			if (BattleScene.current.isIdle()) {
				// If tryUseItem succeeds, auto battle is not started and "rome" stays attached.
				if (BattleScene.current.tryUseItem())
					return true;
				BattleScene.current.startAutoBattle();
				Widget w = MainMIDlet.getWidget("rome");
				if (w != null)
					w.detach();
			}
		} else if ("usek".equals(cmd)) // use skill shotcut
		{
			if (!BattleScene.current.isIdle())
				return true;
			Widget rome = MainMIDlet.getWidget("rome");
			if (rome == null)
				return true;
			// args[0] must be a numeric string; the shortcut's own result becomes the return
			// value.
			return useShortcut(Integer.parseInt((String) args[0]));
		} else {
			return super.handleBattleCommand(cmd, args);
		}
		return true;
	}
}
