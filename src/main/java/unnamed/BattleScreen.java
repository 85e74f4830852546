/*
 * Drives the battle screen from network packets and UI commands. onOutgoing reads battle-start and
 * spectate packets, fills two nine-slot fighter arrays, works out which side is the player's own,
 * lays out the frame from getBattleScene and installs a new BattleScene as BattleScene.current;
 * later packets for the running battle are forwarded to that object. accepts passes UI commands to
 * the battle, item and skill handlers in that order, and the first that returns true ends the
 * chain. The singleton holds the cached frame widgets and the selected skill or item until release
 * clears them.
 */
package unnamed;

import com.ea.engine.core.EaMIDlet;
import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

import java.util.Enumeration;

/**
 * Obtain it through getInstance so that packet handling and UI command handling share one set of
 * widget fields.
 */
public class BattleScreen implements ProductLabels, MessageListener2, SceneNames, ArgsPredicate {

	/**
	 * Frame widget named "nuq". On small or large screens showMessage writes into its "nqval"
	 * child; otherwise it is cast to EditBox and its label is set.
	 */
	public Widget quickPanel;

	public static BattleScreen instance;

	public Image nqTitleImage;
	public Widget nqValueLabel;
	public Widget nqRect;
	protected GameItem selectedSkill;
	public static int mainTarget;
	public static int petTarget;
	public static GameItem mainItem;
	public static int mainAction;
	public static int petAction;
	/**
	 * Current item page. The no-argument "chag" cycle skips 2 and stays on 3 only when
	 * EquipmentController reports unset items.
	 */
	public short pageIndex;
	protected ItemSlot selectedProp;
	public static GameItem petItem;
	/**
	 * Shared by all instances. It stays null until getBattleScene first loads the "batl" frame,
	 * and release sets it back to null so the next call loads the frame again.
	 */
	private static Menu2 battleScene;
	public Widget rightHead;
	public Widget leftHead;
	public Widget rightHp;
	public Widget rightHpCount;
	public Widget rightMpCount;
	public Widget rightExpCount;
	public Widget rightLevelCount;
	public ContentBox leftHp;
	public Widget leftHpCount;
	public Widget leftMpCount;
	public Widget leftExpCount;
	public Widget leftLevelCount;
	public Widget backButton;
	public static int savedAction = 0;
	/**
	 * Read from MainMIDlet.gameMenu once, when the class initialises. showEffect and the
	 * "backview" command queue outgoing messages through it.
	 */
	public static MessageChannel renderer = MainMIDlet.gameMenu;
	public static int savedTarget = 0;
	public static int autoRounds = 0;
	
	/**
	 * Clears what the previous battle left behind. It aborts BattleScene.current and resets
	 * movement for the selected units, and for the local player when both flags are set. It stops
	 * a skill timer. If a Form is showing, it stores the text of the Form's first field as the
	 * chat draft and switches back to the main screen. Both battle-building routes call it first.
	 */
	private static void leaveBattle() {
		Player.disableSfEnemy();
		if(BattleScene.current != null) {
			BattleScene.current.abortBattle();
		}

		Enumeration units = RiskScene.selectedUnits.elements();

		while(units.hasMoreElements()) {
			Entity unit = (Player)units.nextElement();
			if(unit.getCharacter() != null) {
				unit.getCharacter().resetMovement();
			}
		}

		SkillFrame.instance.stopTimer(5256704);
		if(Player.localPlayer.isFlagA() && Player.localPlayer.isFlagB()) {
			Player.localPlayer.getCharacter().resetMovement();
		}

		EaMIDlet.getInstance().getHost();
		Displayable form = ScreenManager.getCurrent();
		if(form instanceof Form) {

		    //Save the message when changing screen
			String text = ((TextFieldItem)((Form)form).getItem(0)).getText();
			ChatPanel.getInstance().savedDraft = text;
			EaMIDlet.getInstance().getHost().setCurrent(EaMIDlet.getMainScreen());
		}

	}

	/**
	 * Callers check quickPanel for null before calling, because both branches dereference it.
	 */
	private void showMessage(final String s) {
		
		MainMIDlet.getInstance();
		if(MainMIDlet.isSmallScreen() || MainMIDlet.isLargeScreen()){
			((TextWidget)(quickPanel).findByName("nqval")).setText(s);
		} else {
			((EditBox)this.quickPanel).setLabel(s);
		}
	}

	/**
	 * Arms the skill bound to shortcut key n and moves the battle to state 7. Lookup tries
	 * itemList2 first. If that misses and a fabao item exists, findItemById is tried, and the
	 * result is dropped when its "grade" exceeds the fabao "level" (grade 5 against level 3 fails;
	 * grade 3 passes). Returns false after a message when nothing is bound, no skill is found, or
	 * the "caus" byte is 0.
	 */
	public static boolean useShortcut(final int n) {
		Integer skillId = (Integer)SkillFrame.shortcutMap.get(new Integer(n));
		if(skillId == null || skillId.intValue() == 0) {
			MainMIDlet.showInfoNoIcon(UiLoader.translate("shortkey_msg2"));
			return false;
		}

		GameItem skill = (GameItem)Player.localPlayer.itemList2.get(skillId);
		final DataRecord fabao = Player.getFabaoItem();
		if(skill == null && fabao != null) {
			skill = Player.localPlayer.findItemById(skillId.intValue());
			if(skill != null && fabao.getInt2("level") < skill.getInt2("grade")) {
				skill = null;
			}
		}

		if(skill == null) {
			MainMIDlet.showInfoNoIcon(UiLoader.translate("shortkey_msg2"));
			return false;
		} else if(skill.getByte("caus") == 0) {
			MainMIDlet.showInfoNoIcon(UiLoader.translate("shortkey_msg3"));
			return false;
		} else {
			// When side 0 is active, the skill must also pass BattleScene.isItemSet. Any other
			// active side skips this check here.
			if(BattleScene.current.getActiveSide() == 0 && !BattleScene.isItemSet(skill)) {
				MainMIDlet.showInfoNoIcon(UiLoader.translate("shortkey_msg3"));
				return false;
			} else {
				BattleScene.current.setItem(skill);
				BattleScene.current.setState(7);
				return true;
			}
		}
	}

	/**
	 * Returns true, meaning the command should stop, for a null or empty skill (with no message).
	 * It also returns true when the skill is not allowed on the active side: side 0 checks
	 * isItemSet and side 1 checks isSkillSet. Any other side lets the skill through.
	 */
	protected static boolean isSkillBlocked(final GameItem skill) {
		if(skill != null && !skill.isEmpty()) {
			if(BattleScene.current.getActiveSide() == 0 && !BattleScene.isItemSet(skill)) {
				MainMIDlet.showInfoNoIcon("Kĩ năng không thể sử dụng");
				return true;
			} else if(BattleScene.current.getActiveSide() == 1 && !BattleScene.isSkillSet(skill)) {
				MainMIDlet.showInfoNoIcon("Kĩ năng không thể sử dụng");
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns true after a message when no item is chosen, or when the item's grade level is above
	 * the local player's "grade". Equal grades pass.
	 */
	protected static boolean isPropBlocked(final ItemSlot item) {
		if(item != null && !item.isEmpty()) {
			if(item.getGradeLevel() > Player.localPlayer.getInt2("grade")) {
				MainMIDlet.showInfoNoIcon("Cấp đạo cụ này lớn hơn  cấp nhân vật");
				return true;
			} else {
				return false;
			}
		} else {
			MainMIDlet.showInfoNoIcon("Hãy chọn vật phẩm");
			return true;
		}
	}

	/**
	 * Queues a message of group 9, type 10 that carries the effect id.
	 */
	public static void showEffect(int eff) {
		renderer.newMessage((byte) 9, (byte) 10).writeInt(eff).enqueue();
	}
		
	public static BattleScreen getInstance() {
		if(instance == null) {
			instance = new BattleScreen();
		}

		return instance;
	}
	
	public void update() {
	}
	
	/**
	 * Dispatches on the packet route and returns whether the packet was consumed. Every listed
	 * route returns true, even when no battle is running.
	 */
	@Override
	public final boolean onOutgoing(final Packet packet) {
		boolean handled;
		switch(packet.getRoute()) {
		case 2296: {
			int value = packet.readInt();
			if(BattleScene.current != null && quickPanel != null) {
				this.showMessage((new StringBuffer()).append(value).toString());
			}
			handled = true;
			break;
		}
		// These routes, and 2299 when the battle is not on the server side, end the wait and ask
		// the battle to reload.
		case 2297:
		case 2317:
			if(BattleScene.current != null) {
				BattleScene.current.stopWaiting();
				BattleScene.current.requestReload(true);
			}
			handled = true;
			break;
		case 2298:
		// Battle start. Route 2298 carries a battle-type short, and 2303 implies type 1. Next come
		// a byte where 0 means a fresh battle, then a fighter count, then a position and kind for
		// each fighter followed by that fighter's own data, and finally the two side names.
		case 2303: {
			System.out.println("进入战斗");
			// Runs before anything is read or built, so the previous battle is aborted before this
			// one replaces it.
			leaveBattle();
			short battleType = packet.getRoute() == 2298 ? packet.readShort() : (short) 1;
			boolean newBattle;
			if(packet.readByte() == 0) {
				newBattle = true;
			} else {
				newBattle = false;
			}
			// Positions 0 to 8 go to the first side and 9 to 17 to the second, each at index pos %
			// 9; for example, pos 12 lands in secondSide[3]. The raw pos is kept in facing.
			Entity[] firstSide = new Entity[9];
			Entity[] secondSide = new Entity[9];
			short count = packet.readShort();
			for(int index = 0; index < count; index++) {
				System.out.println((new StringBuffer("batNum===")).append(count).toString());
				short pos = packet.readShort();
				System.out.println((new StringBuffer("pos===")).append(pos).toString());
				byte mark = packet.readByte();
				System.out.println((new StringBuffer("mark===")).append(mark).toString());
				// Mark 0 builds a Player, 1 a pet and 2 a monster. Each constructor reads its
				// fields straight from the packet's input stream. An unknown mark reads nothing
				// more for that fighter.
				switch(mark) {
				case 0:
					System.out.println("玩家");
					if(pos / 9 == 0) {
						firstSide[pos % 9] = new Player(packet.body.input, "brle", true);
						firstSide[pos % 9].facing = pos;
					} else {
						secondSide[pos % 9] = new Player(packet.body.input, "brle", true);
						secondSide[pos % 9].facing = pos;
					}
					break;
				case 1:
					System.out.println("宠物");
					if(pos / 9 == 0) {
						firstSide[pos % 9] = new GhostCharacter(packet.body.input, "bpet");
						firstSide[pos % 9].facing = pos;
					} else {
						secondSide[pos % 9] = new GhostCharacter(packet.body.input, "bpet");
						secondSide[pos % 9].facing = pos;
					}
					break;
				case 2:
					System.out.println("怪物");
					if(pos / 9 == 0) {
						firstSide[pos % 9] = new GhostCharacter(packet.body.input, "mnst");
						firstSide[pos % 9].facing = pos;
					} else {
						secondSide[pos % 9] = new GhostCharacter(packet.body.input, "mnst");
						secondSide[pos % 9].facing = pos;
					}
					break;
				default:
					break;
				}
			}

			String firstName = packet.readString();
			String secondName = packet.readString();

			// The side that holds the local player becomes the own side
			boolean localOnSecond = true;
			for(int index = 0; index < firstSide.length; index++) {
				if(firstSide[index] != null && firstSide[index] instanceof Player && firstSide[index].getId() == Player.localPlayer.getId()) {
					localOnSecond = false;
					break;
				}
			}

			// When the local player is not on the first side, the arrays are swapped so ownSide
			// holds the player's team. secondName is then overwritten with the first name, so it
			// always names the enemy.
			Entity[] ownSide = localOnSecond ? secondSide : firstSide;
			Entity[] enemySide = localOnSecond ? firstSide : secondSide;
			String ownName = localOnSecond ? secondName : firstName;
			if(localOnSecond) {
				secondName = firstName;
			}

			Menu2 scene = getBattleScene();
			MainMIDlet.showWidget(scene);
			ValueNode values = scene.getOwner();
			MainMIDlet.getInstance();
			// On small or large screens, the "sk<key>" shortcut slots in the frame values are
			// cleared and then refilled. The refill uses the same fabao grade rule as useShortcut,
			// except that a missing or empty fabao drops the skill. Skills whose "caus" byte is 0
			// are left out.
			if((MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen()) && values != null) {
				for(int key = 0; key < SkillFrame.shortcutKeys.length; ++key) {
					((GameItem)values.getValue((new StringBuffer("sk")).append(SkillFrame.shortcutKeys[key]).toString())).clear();
				}

				for(int key = 0; key < SkillFrame.shortcutKeys.length; ++key) {
					Integer skillId = (Integer)SkillFrame.shortcutMap.get(new Integer(SkillFrame.shortcutKeys[key]));
					if(skillId != null && skillId.intValue() != 0) {
						GameItem skill = (GameItem)Player.localPlayer.itemList2.get(skillId);
						if(skill == null) {
							skill = Player.localPlayer.findItemById(skillId.intValue());
							if(skill != null) {
								DataRecord fabao = Player.getFabaoItem();
								if(fabao != null && !fabao.isEmpty()) {
									int level = fabao.getInt2("level");
									if(skill.getInt2("grade") > level) {
										skill = null;
									}
								} else {
									skill = null;
								}
							}
						}

						if(skill != null && skill.getByte("caus") != 0) {
							GameItem slot = (GameItem)values.getValue((new StringBuffer("sk")).append(SkillFrame.shortcutKeys[key]).toString());
							// Copies into the existing slot object and then notifies it, so the
							// slot keeps its identity in the value tree.
							skill.copyTo(slot);
							slot.notifyChange();
						}
					}
				}
			}

			// The battle area size and the centres of the "baro" and "bati" areas go into
			// BattleScene statics. >> 1 halves the size, so an area 100 wide at x 20 gives a
			// centre of 70.
			ActionWidget battleArea = (ActionWidget)scene.findByName("bat");
			UiLoader.getCanvas().readLocale();
			BattleScene.screenWidth = battleArea.getWidth();
			BattleScene.screenHeight = battleArea.getHeight();
			Widget ownArea = scene.findByName("baro");
			BattleScene.patternX = ownArea.x + (ownArea.width >> 1);
			BattleScene.patternY = (ownArea.height >> 1) + ownArea.y;
			Widget enemyArea = scene.findByName("bati");
			BattleScene.sjX = enemyArea.x + (enemyArea.width >> 1);
			BattleScene.sjY = (enemyArea.height >> 1) + enemyArea.y;
			if(quickPanel != null) {
				this.showMessage((new StringBuffer()).append(Player.localPlayer.getInt2("anger")).toString());
			}

			// BattleScene.current is assigned only after startTurn, so it still points at the
			// battle that leaveBattle aborted while the new one is set up.
			BattleScene battle = new BattleScene(newBattle, battleType);
			battle.setLocked(false);
			battle.setupFighters(ownSide, enemySide, localOnSecond);
			battle.loadAnimations(ownName, secondName);
			// Only a fresh battle resets BattleScene's static state.
			if(newBattle) {
				BattleScene.reset();
			}

			battle.setState(0);
			battleArea.setListener(1, battle);
			// Map entities are disabled for the duration of the battle.
			RiskScene.instance.getBoard().setEntitiesEnabled(false);
			RiskScene.instance.getBoard().setEffect(1593835520);
			battle.startTurn();
			BattleScene.current = battle;
			handled = true;
			break;
		}
		case 2299:
			if(BattleScene.current != null && !BattleScene.current.isServer()) {
				BattleScene.current.stopWaiting();
				BattleScene.current.requestReload(true);
			}
			handled = true;
			break;
		case 2300:
			if(BattleScene.current != null) {
				BattleScene.current.stopWaiting();
				// The whole packet is queued for the battle to process. Route 2302 queues in the
				// same way but does not end the wait.
				BattleScene.current.queueCommands(new Packet[]{packet});
			}
			handled = true;
			break;
		case 2301:
			if(BattleScene.current != null) {
				// The battle reads the turn sync directly from the packet's input stream.
				BattleScene.current.syncTurn(packet.body.input);
			}
			handled = true;
			break;
		case 2302:
			if(BattleScene.current != null) {
				BattleScene.current.queueCommands(new Packet[]{packet});
			}
			handled = true;
			break;
		// Consumed without any action.
		case 2305:
			handled = true;
			break;
		// Watching a battle. The fighter layout matches battle start, but it is preceded by the
		// watched player's id, which decides the own side, and there is no fresh-battle byte. The
		// battle is created locked, never fresh, and in state 2, and the shortcut slots are not
		// filled.
		case 2316: {
			leaveBattle();
			int selfId = packet.readInt();
			short battleType = packet.readShort();
			short count = packet.readShort();
			Entity[] firstSide = new Entity[9];
			Entity[] secondSide = new Entity[9];

			for(int index = 0; index < count; ++index) {
				short pos = packet.readShort();
				switch(packet.readByte()) {
				case 0:
					if(pos / 9 == 0) {
						firstSide[pos % 9] = new Player(packet.body.input, "brle", true);
						firstSide[pos % 9].facing = pos;
					} else {
						secondSide[pos % 9] = new Player(packet.body.input, "brle", true);
						secondSide[pos % 9].facing = pos;
					}
					break;
				case 1:
					if(pos / 9 == 0) {
						firstSide[pos % 9] = new GhostCharacter(packet.body.input, "bpet");
						firstSide[pos % 9].facing = pos;
					} else {
						secondSide[pos % 9] = new GhostCharacter(packet.body.input, "bpet");
						secondSide[pos % 9].facing = pos;
					}
					break;
				case 2:
					if(pos / 9 == 0) {
						firstSide[pos % 9] = new GhostCharacter(packet.body.input, "mnst");
						firstSide[pos % 9].facing = pos;
					} else {
						secondSide[pos % 9] = new GhostCharacter(packet.body.input, "mnst");
						secondSide[pos % 9].facing = pos;
					}
					break;
				default:
					break;
				}
			}

			String firstName = packet.readString();
			String secondName = packet.readString();

			// The side that holds the watched player becomes the own side
			boolean watchedOnSecond = true;
			for(int index = 0; index < firstSide.length; ++index) {
				if(firstSide[index] != null && firstSide[index] instanceof Player && firstSide[index].getId() == selfId) {
					watchedOnSecond = false;
					break;
				}
			}

			Entity[] ownSide = watchedOnSecond ? secondSide : firstSide;
			Entity[] enemySide = watchedOnSecond ? firstSide : secondSide;
			String ownName = watchedOnSecond ? secondName : firstName;
			// Unlike the start branch, the enemy name comes from the same side test instead of
			// overwriting secondName.
			String enemyName = !watchedOnSecond ? secondName : firstName;
			Menu2 scene = getBattleScene();
			MainMIDlet.showWidget(scene);
			ActionWidget battleArea = (ActionWidget)scene.findByName("bat");
			UiLoader.getCanvas().readLocale();
			BattleScene.screenWidth = battleArea.getWidth();
			BattleScene.screenHeight = battleArea.getHeight();
			Widget ownArea = scene.findByName("baro");
			BattleScene.patternX = ownArea.x + (ownArea.width >> 1);
			BattleScene.patternY = (ownArea.height >> 1) + ownArea.y;
			Widget enemyArea = scene.findByName("bati");
			BattleScene.sjX = enemyArea.x + (enemyArea.width >> 1);
			BattleScene.sjY = (enemyArea.height >> 1) + enemyArea.y;
			BattleScene battle = new BattleScene(false, battleType);
			battle.setLocked(true);
			battle.setupFighters(ownSide, enemySide, watchedOnSecond);
			battle.loadAnimations(ownName, enemyName);
			battle.setState(2);
			battleArea.setListener(1, battle);
			RiskScene.instance.getBoard().setEntitiesEnabled(false);
			RiskScene.instance.getBoard().setEffect(1593835520);
			battle.startTurn();
			BattleScene.current = battle;
			handled = true;
			break;
		}
		default:
			// Unlisted routes count as handled only when the packet belongs to group 9.
			handled = packet.group == 9;
			break;
		}
		return handled;
	}

	/**
	 * Incoming packets are never consumed here.
	 */
	@Override
	public final boolean onIncoming(final Packet packet) {
		return false;
	}

	/**
	 * Dispatches a UI command to the battle, item and skill handlers.
	 */
	@Override
	public final boolean accepts(final Object command, final Object[] args) {
		return this.handleBattleCommand(command, args) || this.handleItemCommand(command, args) || this.handleSkillCommand(command, args);
	}

	/**
	 * Acts only while the "batl" screen is current and a battle exists. Returns true for each
	 * known command and false for unknown ones, so accepts can try the item and skill handlers
	 * next.
	 */
	protected boolean handleBattleCommand(final Object command, final Object[] args) {
		if(!"batl".equals(UiLoader.getCurrentScreen().name)) {
			return false;
		} else if(BattleScene.current == null) {
			return false;
		} else {
			if("backview".equals(command)) {
				renderer.newMessage((byte) 9, (byte) 13).enqueue();
			} else if("usek".equals(command)) {
				// A locked battle, such as a watched one, swallows shortcut use, and so does a
				// missing "rome" widget.
				if(BattleScene.current != null && BattleScene.current.isLocked()) {
					return true;
				}

				if(MainMIDlet.getWidget("rome") == null) {
					return true;
				}

				// A failed shortcut returns false, so accepts passes "usek" on to the other
				// handlers.
				if(!useShortcut(Integer.parseInt((String)args[0]))) {
					return false;
				}

				MainMIDlet.getInstance();
				// Small screens show the "rome" widget again; other screens close the popup.
				if(MainMIDlet.isSmallScreen()) {
					BattleScene.setBgmEnabled(true);
					instance.getBattleScene().getItem("rome").setVisible(true);
				} else {
					MainMIDlet.closePopup();
				}
			} else if("opback".equals(command)) {
				// Returns to state 0 only when the battle is idle.
				if(BattleScene.current.isIdle()) {
					BattleScene.current.setState(0);
					BattleScene.setBgmEnabled(false);
				}
			} else if("att".equals(command)) {
				BattleScene.current.setState(1);
			} else if("uskil".equals(command)) {
				BattleScene.current.refillItemList();
			} else if("uprop".equals(command)) {
				BattleScene.initBattleUi();
			} else if("catch".equals(command)) {
				BattleScene.current.setState(4);
				BattleScene.setBgmEnabled(true);
			} else if("prote".equals(command)) {
				BattleScene.current.setState(5);
				BattleScene.setBgmEnabled(true);
			} else if("call".equals(command)) {
				PetController.instance.openPetMenu("battlepet", (GhostCharacter)null);
			} else if("defe".equals(command)) {
				BattleScene.current.commitWait();
			} else if("flee".equals(command)) {
				BattleScene.current.commitEscape();
			} else if("qxzd".equals(command)) {
				BattleScene.current.endAutoBattle();
			} else {
				if(!"zdzd".equals(command)) {
					return false;
				}

				BattleScene.current.startAutoBattle();
			}

			return true;
		}
	}

	/**
	 * Handles item-panel commands only while the "baup" widget exists.
	 */
	protected boolean handleItemCommand(Object command, Object[] args) {
		int specialPage = 3;
		Widget panel = MainMIDlet.getWidget("baup");
		if(panel == null) {
			return false;
		} else {
			// Leaving the panel finishes the current turn, or detaches the risk screen when no
			// battle is running.
			if("paba".equals(command)) {
				UiLoader.handleAction(new NamedArgs("!back"));
				if(BattleScene.current != null) {
					BattleScene.current.finishTurn();
				} else {
					ActivityScreen.instance.loadRiskScreen().detach();
				}

				return true;
			} else {
				// Shows the item's detail and its "num" count in "desc". An empty item blanks the
				// text but keeps the previous selection.
				if("gdes".equals(command)) {
					ItemSlot item = (ItemSlot)args[0];
					String text = "";
					if(!item.isEmpty()) {
						String header = item.getDetail();
						StringBuffer buffer = new StringBuffer();
						buffer.append(header).append("<br/>").append(GameItem.infoRow("Số lượng",
								(new StringBuffer()).append(item.getShort("num")).toString()));
						text = buffer.toString();
					}

					panel.getOwner().setValue("desc", text);
					if(!item.isEmpty()) {
						this.selectedProp = item;
					}

					return true;
				} else if("chag".equals(command)) {
					if(args.length > 0) {
						int page = Integer.parseInt((String)args[0]);
						this.pageIndex = (short)page;
						EquipmentController.fillPaletteFromSlot(page, 2);
					} else {
						++this.pageIndex;
						if(this.pageIndex == 2) {
							this.pageIndex = 3;
						}

						if(this.pageIndex == 3) {
							this.pageIndex = (short)(!EquipmentController.hasUnsetItems() ? 0 : specialPage);
						} else if(this.pageIndex > 3) {
							this.pageIndex = 0;
						}

						((FocusableItem)panel.findByName((new StringBuffer("pag")).append(this.pageIndex).toString())).fireAction();
						EquipmentController.fillPaletteFromSlot(this.pageIndex, 2);
					}

					return true;
				} else if("usep".equals(command)) {
					ItemSlot item = (ItemSlot)(ValueNode)args[0];
					if(isPropBlocked(item)) {
						return true;
					} else {
						BattleScene.current.setSkill(this.pageIndex, item);
						UiLoader.handleAction(new NamedArgs("!back"));
						BattleScene.current.setState(6);
						return true;
					}
				} else if("usepe".equals(command)) {
					// A null selection is stopped by isPropBlocked before getInt2 is reached. The
					// item's "packageID" serves as the page, and the selection is cleared
					// afterwards.
					if(isPropBlocked(this.selectedProp)) {
						return true;
					} else {
						BattleScene.current.setSkill((short)this.selectedProp.getInt2("packageID"), this.selectedProp);
						UiLoader.handleAction(new NamedArgs("!back"));
						BattleScene.setBgmEnabled(true);
						BattleScene.current.setState(6);
						this.selectedProp = null;
						return true;
					}
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Handles the "baus" skill panel. "paba" reaches this handler only when the "baup" panel is
	 * absent, because handleItemCommand runs first.
	 */
	protected boolean handleSkillCommand(Object command, Object[] args) {
		Widget panel = MainMIDlet.getWidget("baus");
		if(panel == null) {
			return false;
		} else if("paba".equals(command)) {
			UiLoader.handleAction(new NamedArgs("!back"));
			if(BattleScene.current != null) {
				BattleScene.current.finishTurn();
			} else {
				ActivityScreen.instance.loadRiskScreen().detach();
			}

			return true;
		} else {
			// Shows the skill's detail. An empty skill blanks "desc" and keeps the previous
			// selection.
			if("gdes".equals(command)) {
				GameItem skill = (GameItem)args[0];
				String text = !skill.isEmpty() ? skill.getDetail() : "";
				panel.getOwner().setValue("desc", text);
				if(!skill.isEmpty()) {
					this.selectedSkill = skill;
				}

				return true;
			} else if("uesk".equals(command)) {
				GameItem skill = (GameItem)(ValueNode)args[0];
				if(isSkillBlocked(skill)) {
					return true;
				} else {
					BattleScene.current.setItem(skill);
					UiLoader.handleAction(new NamedArgs("!back"));
					BattleScene.current.setState(7);
					return true;
				}
			} else if("ueske".equals(command)) {
				if(isSkillBlocked(this.selectedSkill)) {
					return true;
				} else {
					BattleScene.current.setItem(this.selectedSkill);
					UiLoader.handleAction(new NamedArgs("!back"));
					BattleScene.setBgmEnabled(true);
					BattleScene.current.setState(7);
					this.selectedSkill = null;
					return true;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Loads the battle frame on first use and caches its header widgets.
	 */
	public final Menu2 getBattleScene() {
		// Each call builds a new ValueNode holding an empty GameItem for each "sk<key>". On first
		// load it becomes the frame's values; on later calls the cached frame is passed to its
		// addChild.
		ValueNode values = new ValueNode();
		MainMIDlet.getInstance();
		if(MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen()) {
			for(int key = 0; key < SkillFrame.shortcutKeys.length; ++key) {
				values.setValue((new StringBuffer("sk")).append(SkillFrame.shortcutKeys[key]).toString(), new GameItem());
			}
		}


		if(battleScene == null) {
			battleScene = MainMIDlet.loadFrame("batl", values);
			rightHead = battleScene.findByName("rhead");
			rightHp = rightHead.findByName("hanmt");
			rightHpCount = rightHead.findByName("hpc");
			rightMpCount = rightHead.findByName("mpc");
			rightExpCount = rightHead.findByName("expc");
			rightLevelCount = rightHead.findByName("levc");
			// The optional "radd"/"radd1" and "padd"/"padd1" widgets are hidden when present.
			if(rightHead.findByName("radd") != null) {
				rightHead.findByName("radd").setVisible(false);
			}

			if(rightHead.findByName("radd1") != null) {
				rightHead.findByName("radd1").setVisible(false);
			}

			leftHead = battleScene.findByName("phead");
			leftHp = (ContentBox)leftHead.findByName("hanmt");
			leftHpCount = leftHead.findByName("hpc");
			leftMpCount = leftHead.findByName("mpc");
			leftExpCount = leftHead.findByName("expc");
			leftLevelCount = leftHead.findByName("levc");
			if(leftHead.findByName("padd") != null) {
				leftHead.findByName("padd").setVisible(false);
			}

			if(leftHead.findByName("padd1") != null) {
				leftHead.findByName("padd1").setVisible(false);
			}

			backButton = battleScene.findByName("viback");
			quickPanel = battleScene.findByName("nuq");
			MainMIDlet.getInstance();
			if(MainMIDlet.isSmallScreen() || MainMIDlet.isLargeScreen()) {
				// The quick-panel image and widgets are cached only on small or large screens,
				// matching the branch in showMessage.
				nqTitleImage = ResourceCache.instance.getResource("ui_nqt.cpng").getImage();
				nqValueLabel = quickPanel.findByName("nqval");
				nqRect = quickPanel.findByName("nqrect");
			}
		} else {
			values.addChild(battleScene, true);
		}

		return battleScene;
	}

	/**
	 * Drops the selections, the cached header widgets and the static frame, so the next
	 * getBattleScene loads the frame again. quickPanel, backButton and the nq fields keep their
	 * values.
	 */
	public final void release() {
		this.selectedSkill = null;
		this.selectedProp = null;
		rightHead = null;
		leftHead = null;
		rightHp = null;
		rightHpCount = null;
		rightMpCount = null;
		rightExpCount = null;
		rightLevelCount = null;
		leftHp = null;
		leftHpCount = null;
		leftMpCount = null;
		leftExpCount = null;
		leftLevelCount = null;
		battleScene = null;
	}

	/**
	 * Arms the battle's auto target as the item and enters state 7, as a chosen skill does.
	 */
	public void useSelectedSkill() {
		GameItem target = BattleScene.current.getAutoTarget();
		BattleScene.current.setItem(target);
		UiLoader.handleAction(new NamedArgs("!back"));
		BattleScene.setBgmEnabled(true);
		BattleScene.current.setState(7);
	}

}
