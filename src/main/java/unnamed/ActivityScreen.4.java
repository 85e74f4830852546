package unnamed;

import com.ea.engine.core.EaMIDlet;
import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

// Displays risk/activity map and manages map interaction
public class ActivityScreen
        implements ProductLabels, Task, MessageListener2, SceneNames, ArgsPredicate {
    public BaseImage opUpIconScaled;
    
	public AnimatedSprite sprite;
    
	public static String[][] entries;
    public static int currentDay;

	public TargetBar targetBar;
	public BaseImage filterButton;

	protected int bjId = 0;
	protected Vector entries2;
	public Widget buttonL;
	public Widget buttonM;
	public Widget buttonO;
	public Widget buttonP;
	public Widget buttonQ;
	public Widget buttonR;
	public Widget buttonU;
	public Widget buttonV;
	public Widget clogs1;
	public Widget buttonW;
	public Widget buttonGname;
	
	public Widget buttonDesc;

	public static ActivityScreen instance;
	public static Menu2 frame;
	public static Widget activeMenu;
	public static MessageChannel sender = MainMIDlet.gameMenu;
	public static String chatTab = "chat";
	public static String fmailTag = "fmail";
	public static Widget current;
	public static Entity chatPanel;
	public static Vector queue;

	protected Player cardState;
	protected int pageIndex = 0;
	public boolean introShown = false;
	public ContentBox hanmtList;
	
	public Widget bagPanel;
	public Widget bagPanel2;
	public Widget bankPanel;
	public Widget zonePanel;

	public Widget buttonTip;

	protected DataRecord selectedItem;
	
	public Widget flybu;
	public Widget statusPanel;

	public Hashtable cache = new Hashtable();
	private PropertyBundle boardProps;

	public final void openTab(String paramString) {
		MainFrameController.instance.resetState();
		ValueNode localObject = new ValueNode();
		localObject.setValue("tag", paramString);
		this.selectedItem = null;
		Widget localWidget = MainMIDlet.openAndShowWidget("frdy", localObject);
		MainMIDlet.isKeypadOnly();
		if (MainMIDlet.isSmallScreen()) {
			String[] arrayOfValues3 = {"item9", "item6", "hmu0", "hmu9"};
			String[] arrayOfValues2;
			String[] arrayOfValues1;
			boolean paramBoolean1 = MainFrameController.instance.hasPreviousPage();
			boolean paramBoolean2 = MainFrameController.instance.hasNextPage();
			boolean paramBoolean3 = MainFrameController.instance.isMultiPage();
			// In the chat and mail tabs the paging buttons replace the main tab buttons; elsewhere
			// they are shown together with the main buttons.
			if (chatTab.equals(paramString)) {
				// Null entries stand for buttons that are not used in that state.
				arrayOfValues1 = new String[]{(paramBoolean1) ? "item3" : null,
						(paramBoolean2) ? "item4" : null, (paramBoolean3) ? "item5" : null, "item7"};
				arrayOfValues2 = new String[]{"item1", "item0", "item2",
						(paramBoolean1) ? null : "item3", (paramBoolean2) ? null : "item4",
						(paramBoolean3) ? null : "item5", "item8", "item10", "item11", "item12"};
				MainFrameController.instance.applyToggleStates(localWidget, null, arrayOfValues3);
			} else if (fmailTag.equals(paramString)) {
				arrayOfValues1 = new String[]{(paramBoolean1) ? "item3" : null,
						(paramBoolean2) ? "item4" : null, (paramBoolean3) ? "item5" : null, "item8"};
				arrayOfValues2 = new String[]{"item1", "item0", "item2",
						(paramBoolean1) ? null : "item3", (paramBoolean2) ? null : "item4",
						(paramBoolean3) ? null : "item5", "item7", "item10", "item11", "item12"};
				MainFrameController.instance.applyToggleStates(localWidget, null, arrayOfValues3);
			} else {
				arrayOfValues1 = new String[]{"item1", "item0", "item2",
						(paramBoolean1) ? "item3" : null, (paramBoolean2) ? "item4" : null,
						(paramBoolean3) ? "item5" : null, "hmu1", "hmu2", "item10", "item11",
						"item12"};
				arrayOfValues2 = new String[]{(paramBoolean1) ? null : "item3",
						(paramBoolean2) ? null : "item4", (paramBoolean3) ? null : "item5",
						"item7", "item8"};
				MainFrameController.instance.applyToggleStates(localWidget, arrayOfValues3, null);
			}
			MainFrameController.instance.setComponentsVisible(localWidget,
					arrayOfValues1, arrayOfValues2);
			MainFrameController.instance.applyToggleStates(localWidget, null,
					arrayOfValues1);
		}
		// The page offset is sent after the layout is set, so it uses the controller state reset
		// at the start.
		sender.newMessage((byte) 16, (byte) 8)
				.writeShort(MainFrameController.instance.pageOffset()).enqueue();
	}

	@Override
	public final boolean onIncoming(Packet paramPacket) {
		boolean enabled;
		switch (paramPacket.getRoute()) {
			case 3098 :
				SkillFrame.instance.stopTimer(5256704);
				enabled = true;
				break;
			default:
				enabled = false;
		}
		return enabled;
	}

	protected boolean handleCommand2(Object paramObject, Object[] paramArrayOfObject) {
		if ("showtaskzy".equals(paramObject)) {
			if (MainMIDlet.getWidget("risk") != null) {
				onShow();
			}
			return true;
		}
		if ("taskfindways".equals(paramObject)) {
			DataRecord localObject = (DataRecord) paramArrayOfObject[0];
			sendTradeOffer(localObject.getInt2("mapid"),
					new Integer(localObject.getInt2("x")),
					new Integer(localObject.getInt2("y")));
			return true;
		}
		if ("taskzyclose".equals(paramObject)) {
			Widget localWidget = MainMIDlet.getWidget("tkzy");
			if (localWidget != null)
				localWidget.detach();
			return true;
		}
		if ("inac".equals(paramObject)) {
			Form paramObject1 = loadRiskScreen().getPopupByName("acrl");
			LayoutPanel localLayoutPanel = (LayoutPanel) paramObject1.findItem("rllt");
			localLayoutPanel.invalidateAncestors();
			if (this.entries2 != null) {
				int j = this.entries2.size();
				for (int i = 0; i < j; i++) {
					Player localPlayer = (Player) this.entries2.elementAt(i);
					// In restricted maps only players of another faction are listed
					if (!"".equals(localPlayer.getName())
							&& (!RiskScene.instance.hasFlagSixteen()
									|| !localPlayer.getString2("fana")
											.equals(Player.localPlayer.getString2("fana")))) {
						// The display name is used when set, otherwise the plain name.
						localPlayer.setValue("left", "".equals(localPlayer.getDisplayName())
								? localPlayer.getName() : localPlayer.getDisplayName());
						localPlayer.setValue("right", localPlayer.getStatusText());
						localLayoutPanel.addItem(localPlayer);
					}
				}
			}
			MainMIDlet.isDebugLog();
			MainMIDlet.showPopup(paramObject1);
			return true;
		}
		if ("actrl".equals(paramObject)) {
			this.cardState = ((Player) paramArrayOfObject[0]);
			Form paramObject1;
			// A player with a display name gets the short batmu menu; others get acmn, where guanz
			// is hidden if hasFlag4, and everything but guanz is hidden if following is turned
			// off.
			if (!this.cardState.getDisplayName().equals("")) {
				paramObject1 = loadRiskScreen().getPopupByName("batmu");
			} else {
				String[] arrayOfString1;
				String[] arrayOfString2 = null;
				if (this.cardState.hasFlag4()) {
					paramObject1 = loadRiskScreen().getPopupByName("acmn");
					arrayOfString1 = new String[]{"yqdw", "jrdw", "qcuo"};
					arrayOfString2 = new String[]{"guanz"};
				} else {
					paramObject1 = loadRiskScreen().getPopupByName("acmn");
					arrayOfString1 = new String[]{"yqdw", "jrdw", "qcuo", "guanz"};
					String[] guanzOnly = {"guanz"};
					boolean followEnabled = Player.localPlayer.isFollowEnabled();
					if (!followEnabled) {
						arrayOfString2 = arrayOfString1;
						arrayOfString1 = guanzOnly;
					}
				}
				MainFrameController.instance.setComponentsVisible(paramObject1, arrayOfString2,
						arrayOfString1);
			}
			MainMIDlet.showPopup(paramObject1);
			return true;
		}
		if ("looktanwei".equals(paramObject)) {
			Player.localPlayer.setInt2("lookid", this.cardState.getId());
			sender.newMessage((byte) 16, (byte) 39).writeInt(this.cardState.getId()).enqueue();
			return true;
		}
		if ("ivteam".equals(paramObject)) {
			// These two actions do nothing without a selected player; the other actions assume
			// cardState is set.
			if (this.cardState == null) {
				return true;
			}
			sender.newMessage((byte) 16, (byte) 4).writeInt(this.cardState.getId()).enqueue();
			this.cardState = null;
			return true;
		}
		if ("jnteam".equals(paramObject)) {
			if (this.cardState == null) {
				return true;
			}
			sender.newMessage((byte) 16, (byte) 3).writeInt(this.cardState.getId()).enqueue();
			this.cardState = null;
			return true;
		}
		if ("jngang".equals(paramObject)) {
			sender.newMessage((byte) 12, (byte) 4).writeInt(this.cardState.getId()).enqueue();
			this.cardState = null;
			return true;
		}
		if ("bpk".equals(paramObject)) {
			Widget localWidget = MainMIDlet.getWidget("acrl");
			if (localWidget != null)
				localWidget.detach();
			BattleScreen.showEffect(this.cardState.getId());
			this.cardState = null;
			return true;
		}
		if ("riskadd".equals(paramObject)) {
			sendCommandCode(this.cardState.getId());
			this.cardState = null;
			return true;
		}
		if ("riskprv".equals(paramObject)) {
			ChatPanel.instance.openPrivate(this.cardState.getName());
			this.cardState = null;
			return true;
		}
		if ("riskps".equals(paramObject)) {
			if (this.cardState != null) {
				MainMIDlet.showPopup(frame.getPopupByName("ckmes"));
			}
			return true;
		}
		if ("gameinfo".equals(paramObject)) {
			sendCountRequest(this.cardState.getId());
			this.cardState = null;
			return true;
		}
		if ("roleinfo".equals(paramObject)) {
			GameController.instance.openMenuPanel(this.cardState.getId());
			this.cardState = null;
			return true;
		}
		if ("ribt".equals(paramObject)) {
			ActionHandler paramObject1 = ActionHandler.instance;
			ActionHandler.sendCommand("", this.cardState.getId());
			this.cardState = null;
			return true;
		}
		if ("guanz".equals(paramObject)) {
			int paramObject1 = this.cardState.getId();
			sender.newMessage((byte) 9, (byte) 12).writeInt(paramObject1).enqueue();
			return true;
		}
		if ("minico".equals(paramObject)) {
			Widget localWidget = ((Menu2) MainMIDlet.getWidget("risk")).getItem((Object) "bmap");
			// The button toggles the big map: if it is visible it is closed and its image freed,
			// otherwise the map is opened.
			if ((localWidget != null) && (localWidget.isEffectivelyVisible())) {
				localWidget.detach();
				RiskScene.instance.releaseMapImage();
				return true;
			}
			RiskScene.instance.enterRiskMap();
			return true;
		}
		if ("clbmap".equals(paramObject)) {
			RiskScene.instance.releaseMapImage();
			return true;
		}
		if ("findways".equals(paramObject)) {
			DataRecord localObject = (DataRecord) paramArrayOfObject[0];
			if (localObject != null) {
				Widget localWidget = MainMIDlet.getWidget("bmap");
				if (localWidget != null)
					localWidget.detach();
				sendTradeOffer(localObject.getInt2("mapid"),
						new Integer(localObject.getInt2("x")),
						new Integer(localObject.getInt2("y")));
			}
			return true;
		}
		if ("cats".equals(paramObject)) {
			String tag = (String) paramArrayOfObject[0];
			String value = (String) paramArrayOfObject[1];
			EquipmentController.instance.handleTag(tag, value);
			return true;
		}
		if ("playup".equals(paramObject)) {
			RiskScene.instance.handleKeyEvent(1, (byte) 10, 1);
			return true;
		}
		if ("playdown".equals(paramObject)) {
			RiskScene.instance.handleKeyEvent(1, (byte) 10, 2);
			return true;
		}
		if ("playright".equals(paramObject)) {
			RiskScene.instance.handleKeyEvent(1, (byte) 10, 8);
			return true;
		}
		if ("playleft".equals(paramObject)) {
			RiskScene.instance.handleKeyEvent(1, (byte) 10, 4);
			return true;
		}
		if ("playlose".equals(paramObject)) {
			RiskScene.instance.handleKeyEvent(1, (byte) 11, 1);
			return true;
		}
		if ("showsme".equals(paramObject)) {
			Widget dialog = MainMIDlet.openAndShowWidget("dljl", new ValueNode());
			TextReflow localObject = (TextReflow) dialog.findItem("desc1");
			if (localObject != null) {
				// currentDay is zero-based, so day index 0 is shown as day 1.
				localObject.setText(new StringBuffer().append("Đăng nhập thành công! Hiên là ngày thứ ").append(currentDay + 1).toString());
			}
			LayoutPanel localLayoutPanel = (LayoutPanel) dialog.findItem("dlist");
			localLayoutPanel.invalidateAncestors();
			Widget selectedRow = null;
			int i = 0;
			// One row per entries element; each element must hold at least two strings, shown as
			// left and right columns.
			while (i < entries.length) {
				ValueNode paramObject1 = new ValueNode();
				paramObject1.setInt("index", i);
				paramObject1.setValue("left", entries[i][0]);
				paramObject1.setValue("right", entries[i][1]);
				// The row for currentDay is kept so it can be laid out and focused after the list
				// is built; if currentDay is out of range no row is selected.
				if (i == currentDay) {
					selectedRow = localLayoutPanel.addItem(paramObject1);
				} else {
					localLayoutPanel.addItem(paramObject1);
				}
				i += 1;
			}
			if (selectedRow != null) {
				selectedRow.onLayout();
				selectedRow.isFocused();
			}
			return true;
		}
		return false;
	}

	public final int getBoardProperty(String paramString) {
		// Properties come first from the resource cache, then are created under the same name; a
		// missing key reads as 0.
		if (this.boardProps == null)
			this.boardProps = ((PropertyBundle) ResourceCache.instance
					.getResourceDirect("mapv.bprp"));
		if (this.boardProps == null)
			this.boardProps = PropertyBundle.create("mapv.bprp");
		return this.boardProps.getInt(paramString, 0);
	}

	protected boolean handlePacket(Packet paramPacket) {
		int q = 0;

		switch (paramPacket.getRoute()) {
			case 759 :
				q = paramPacket.readInt();
				RiskScene.instance.removeBuilding(q);
				break;
			case 760 : {
				String mapName = paramPacket.readString();
				RiskScene.overlayScene = new RiskScene();
				RiskScene.startLoadScene(mapName);
				if (MainMIDlet.isScreenSupported()) {
					break;
				}
				TaskWorker.setInterval(1000);
				break;
			}
			case 761 : {
				q = paramPacket.readUnsignedByte();
				int l = paramPacket.readUnsignedByte();
				Player.localPlayer.getCharacter().setTile(q, l);
				TaskWorker.incWorker.schedule(this, 4369);
				break;
			}
			case 762 :
				if (RiskScene.instance.getBoard() != null) {
					q = paramPacket.readByte();
					Player.localPlayer.setStanceIndex((q == 0) ? 0 : 3);
					EaMIDlet.getInstance().getHost();
					Displayable localDisplayable = ScreenManager.getCurrent();
					// Keep the text typed in an open input form as the chat draft
					if ((localDisplayable instanceof InputForm)) {
						TextFieldItem paramPacket2 = (TextFieldItem) ((InputForm) localDisplayable).getItem(0);
						String str1 = paramPacket2.invalidateOwner();
						System.out.println(new StringBuffer().append("text=========").append(str1).toString());
						ChatPanel.getInstance().savedDraft = str1;
						EaMIDlet.getInstance().getHost().setCurrent((Displayable) EaMIDlet.getPlatform());
					}
					RiskScene paramPacket1 = RiskScene.instance;
					paramPacket1.focusUnit(Player.localPlayer);
					paramPacket1.getBoard().setSelected(Player.localPlayer
							.getCharacter());
					paramPacket1.restoreUnits();
					Menu2 paramPacket3 = loadRiskScreen();
					MainMIDlet.showScreenBox(paramPacket3);
					ActionWidget localObject = (ActionWidget) paramPacket3
							.findItem("rik");
					localObject.setListener(1, paramPacket1);
					UiLoader.getCanvas().readLocale();
					// The map scrolls to the position of the rik widget, which is read only after
					// the screen is shown and laid out.
					RiskScene.cursorX = localObject.getX();
					RiskScene.cursorY = localObject.getY();
					paramPacket1.getBoard().setScrollTarget(RiskScene.cursorX,
							RiskScene.cursorY);
					paramPacket1.getBoard().enableOffscreen(true);
					paramPacket1.getBoard().nudgeSelected();
					ResourceCache.instance.clearExpired();
					// Clearing overlayScene and turning off jar loading closes the load started by
					// route 760 or 767.
					RiskScene.overlayScene = null;
					ResourceCache.jarEnabled = false;
					if (ActivityScreen.processNextEntry() && activeMenu != null
							&& activeMenu.isEffectivelyVisible()) {
						activeMenu.detach();
						if (MainMIDlet.isScreenOther()) {
							current = MainMIDlet.openScreenAndShow("fnwy", null);
						} else {
							current = MainMIDlet.createPopupShown("fnwy", null);
						}
					}
					if (ActivityScreen.instance.targetBar != null) {
						ActivityScreen.instance.targetBar.show(Player.localPlayer.getTarget() == null
								? null : Player.localPlayer.getTarget().getSummary());
					}
					RiskScene.instance.resumeRiskMap();
					if (MainMIDlet.isLargeScreen()) {
						// The activity intro is shown once per instance on large screens.
						if (!(introShown)) {
							introShown = true;
							onShow();
						}
					}
					// The worker interval drops back to 50 ms after loading; route 760 raises it
					// to 1000 ms while loading on screens where isScreenSupported is false.
					TaskWorker.setInterval(50);
				}
				break;
			case 763 :
				// Without a board yet, the map is requested by name and the building list in this
				// packet is not read.
				if (RiskScene.instance.getBoard() == null) {
					sender.newMessage((byte) 3, (byte) 8)
							.writeString(RiskScene.instance.getMapName()).enqueue();
					break;
				}
				q = paramPacket.readByte();
				int i2 = 0;
				while (i2 < q) {
					Entity jp = new Entity(
							paramPacket.body.code, "npc");
					jp.readMenus(paramPacket.body.code);
					if (RiskScene.instance.getBoard() != null) {
						RiskScene.instance.registerBuilding(jp);
					}
					i2 = i2 + 1;
				}
				break;
			case 764 :
				Player.localPlayer.setStanceIndex(paramPacket.readInt());
				break;

			case 767 : {
				// The old scene is disposed and the cache emptied before the new scene is built,
				// so the old map's resources are freed first.
				if (RiskScene.instance != null) {
					RiskScene.instance.dispose();
					RiskScene.instance = null;
				}
				MainMIDlet.isDemo();
				ResourceCache.instance.clearCache();
				if (this.entries2 != null)
					this.entries2.removeAllElements();
				System.gc();
				Thread.yield();
				ResourceCache.jarEnabled = true;
				RiskScene instance = new RiskScene(paramPacket.body.code);
				q = paramPacket.readUnsignedByte();
				int i = paramPacket.readUnsignedByte();
				Player.localPlayer.releaseCharacter();
				Player.localPlayer.getCharacter().getHead().setTile(q, i);
				// The new scene becomes the current instance only after the local character is
				// placed.
				RiskScene.instance = instance;
				Player localObject = Player.localPlayer;
				Player.disableSfEnemy();
				break;
			}
			case 771 :
				try {
					Vector resulta = new Vector();
					int size = paramPacket.readByte();
					Hashtable osb = new Hashtable();
					int ia = -1;
					Hashtable nb2 = new Hashtable();
					for (int o = 0; o < size; ++o) {
						Entity local12 = null;
						int groupId = paramPacket.readInt();
						String si3 = paramPacket.readString();

						int o1 = paramPacket.readByte();
						int[][] coord = new int[o1][2];
						// Set once any waypoint of the group lies inside the visible tiles
						boolean j = false;

						int[] arrayOfInt = null;
						if (RiskScene.instance.getBoard() != null) {
							arrayOfInt = RiskScene.instance.getBoard().getViewTileRect();
						}
						for (int o2 = 0; o2 < o1; ++o2) {
							coord[o2][0] = paramPacket.readUnsignedByte();
							coord[o2][1] = paramPacket.readUnsignedByte();

							// Only the first waypoint found inside the view rectangle matters;
							// once j is set, or when there is no board, the check is skipped for
							// the rest of the group.
							if ((j || arrayOfInt == null) || (!GeometryUtil.containsPoint(coord[o2][0],
									coord[o2][1], arrayOfInt[0], arrayOfInt[1], arrayOfInt[2], arrayOfInt[3]))) {
								continue;
							}
							j = true;
						}

						int o3 = paramPacket.readByte();
						// The first group is always processed, whether or not it is in view, and
						// its id marks the units that go to the first syncUnits map.
						if (o == 0) {
							ia = groupId;
							j = true;
							// The local player stays disabled while the first group is rebuilt and
							// is re-enabled at the end of that group, or earlier when it is the
							// group leader.
							Player.localPlayer.disabled = true;
						}
						Player unit = null;
						for (int o4 = 0; o4 < o3; ++o4) {
							int person = paramPacket.readInt();
							int m = paramPacket.readInt();
							short xo = paramPacket.readShort();
							if (j) {
								unit = RiskScene.instance.getOrCreateUnit(person, m, ia == groupId);
								unit.setStateBits(xo);
								if (ia == groupId) {
									nb2.put(new Integer(person), unit);
								}
								osb.put(new Integer(person), unit);
								// A unit whose tile is still -1 has never been placed, so it
								// starts on the group's first waypoint; this reads coord[0] and
								// needs at least one waypoint when members are processed.
								if ((unit.getCharacter().getTileX() == -1)
										|| (unit.getCharacter().getTileY() == -1)) {
									unit.getCharacter().setTile(coord[0][0], coord[0][1]);
								}
								unit.setStateBits(xo);
								// The first member leads the group; each later member is attached
								// behind the tail of the leader's character chain, so member order
								// in the packet sets chain order.
								if (o4 == 0) {
									unit.getCharacter().clearChain();
									RiskScene.instance.focusUnit(unit);
									if (Player.localPlayer == unit) {
										Player.localPlayer.disabled = false;
									}
									local12 = unit;
								} else {
									// local12 is set only by the first member, so a group whose
									// first member is skipped but a later one is processed would
									// fail here; j is fixed per group, so members are either all
									// processed or all skipped.
									MapCharacter worker = local12.getCharacter().getTail();
									RiskScene.instance.moveUnitTo(worker, unit.getCharacter());
									RiskScene.instance.focusUnit(unit);
								}
								if (unit.getSidePet() != null) {
									RiskScene.instance.moveUnitTo(unit.getCharacter(), unit.getSidePet().getCharacter());
								}

								String reset = unit.getString2("flyf");
								AnimatedSprite animator = unit.getCharacterSprite();
								if ((!si3.equals(reset)) && (animator != null)) {
									unit.setString("flyf", si3);

									unit.updateFlight();
								}

								String pet = unit.getString2("fbxx");
								// Values with the fabao_ prefix are compared against fabaoId;
								// other values go through the mount check against fabaoKey, and an
								// empty value with a set fabaoId refreshes the fabao.
								if (!pet.startsWith("fabao_")) {
									if (("".equals(pet)) && (!"".equals(unit.fabaoId))) {
										unit.refreshFabao();
									}
									if ((!unit.fabaoKey.equals(pet)) && (animator != null)) {
										unit.refreshMount();
									}
								} else if (!unit.fabaoId.equals(pet)) {
									unit.refreshFabao();
								}

								if (unit.getId() != Player.localPlayer.getId()) {
									resulta.addElement(unit);
								}
							}
						}
						// The local player's own path is not replayed from the packet; only other
						// leaders get the waypoints.
						if ((local12 != null) && (local12 != Player.localPlayer)) {
							for (int o5 = 0; o5 < coord.length; ++o5)
								local12.getCharacter().addWaypoint(coord[o5][0], coord[o5][1]);
						}
						if (o == 0)
							Player.localPlayer.disabled = false;
					}
					// Players listed here carry only summary fields and are added after the units
					// seen on the map, so entries2 holds visible units first.
					size = paramPacket.readByte();
					for (int o6 = 0; o6 < size; ++o6) {
						Player local45 = new Player();
						local45.setInt2("id", paramPacket.readInt());
						local45.setString("name", paramPacket.readString());
						local45.setInt2("grade", paramPacket.readShort());
						local45.setString("job", paramPacket.readString());
						local45.setString("sex", paramPacket.readString());
						local45.setString("stanm", paramPacket.readString());
						resulta.addElement(local45);
					}
					// The first group's units are synced with true and all processed units with
					// false; this order must hold, because units of the first group are in both
					// maps.
					RiskScene.instance.syncUnits(nb2, true);
					RiskScene.instance.syncUnits(osb, false);
					this.entries2 = resulta;
				} catch (Exception localException) {
					Console.info("riskFrame 3*3", localException);
				}
				break;
			case 772 : {
				String localObject2;
				Player.localPlayer.getCharacter().clearSavedMove();
				ActivityScreen.clearPending();
				// The queue starts with the string entries, and the target tile is added last as
				// an int pair.
				queue = new Vector();
				int localObject3 = paramPacket.readShort();
				for (int i48 = 0; i48 < localObject3; ++i48) {
					localObject2 = paramPacket.readString();
					queue.addElement(localObject2);
				}
				q = paramPacket.readUnsignedByte();
				int i38 = paramPacket.readUnsignedByte();
				queue.addElement(new int[]{q, i38});
				if (ActivityScreen.processNextEntry())
					if (MainMIDlet.isScreenOther()) {
						current = MainMIDlet.openScreenAndShow("fnwy", null);
					} else {
						current = MainMIDlet.createPopupShown("fnwy", null);
					}
				break;
			}
			case 774 : {
				String localObject5 = paramPacket.readString();
				MainMIDlet.showAlertSafe(localObject5, new String[]{"Quay lại"},
						new String[]{"close"});
				break;
			}
			case 775 : {
				Form localObject4 = null;
				int k = paramPacket.readInt();
				int i1 = paramPacket.readShort();
				LayoutPanel localObject8 = null;
				// The popup is created only when the list has entries; the loop still reads every
				// record so the packet is fully read.
				if (i1 > 0) {
					MainMIDlet.isKeypadOnly();
					if (MainMIDlet.isSmallScreen()) {
						localObject4 = MainMIDlet.createPopup("ptst", null);
						((ActionWidget) localObject4.findItem("title")).setLabel(
								"Danh sách npc");
						((TextWidget) localObject4.findItem("ltme"))
								.setText("Tên NPC");
						((TextWidget) localObject4.findItem("rtme"))
								.setText("Toạ độ");
					} else {
						localObject4 = MainMIDlet.createPopup("splt", null);
					}
					localObject8 = (LayoutPanel) localObject4.findItem("ptlt");
				}
				for (int i3 = 0; i3 < i1; ++i3) {
					String localObject9 = paramPacket.readString();
					q = paramPacket.readUnsignedByte();
					int i = paramPacket.readUnsignedByte();
					String lm = null;
					if (localObject4 != null) {
						ValueNode localObject10 = new ValueNode();
						localObject10.setValue("left", localObject9);
						MainMIDlet.isKeypadOnly();
						if (MainMIDlet.isSmallScreen()) {
							lm = new StringBuffer().append("(").append(q).append(",")
									.append(i).append(")").toString();
							localObject10.setValue("right", lm);
						}
						// Each row runs senf with the map id and tile coordinates when chosen.
						lm = new StringBuffer().append("senf(").append(k).append(",")
								.append(q).append(",").append(i).append(")").toString();
						ActionWidget localObject2 = (ActionWidget) localObject8
								.addItem(localObject10);
						localObject2.setActionName(lm);
					}
				}
				if (localObject4 != null)
					MainMIDlet.showPopup(localObject4);
				break;
			}
			case 776 :
				try {
					DataInputStream di1 = paramPacket.body.code;
					// The body is copied out before parsing so the raw bytes can be written to
					// RMS; reset rewinds the stream so the board parser reads from the start,
					// which needs a stream that supports reset.
					byte[] bdata = new byte[paramPacket.body.getLength()];
					try {
						di1.readFully(bdata);
						di1.reset();
						Board board = (Board) ResourceCache.instance
								.loadFromStream(di1);
						RiskScene.instance.setBoard(board);
						// Cache the board in RMS and remember its version
						if (ResourceCache.debugLogging) {
							if (ResourceCache.instance
									.saveToRms(board.recordName, bdata)) {
								String mapId = RiskScene.instance.getMapName();
								int mapVersion = board.version;
								// getBoardProperty loads boardProps on first use, so it must run
								// before boardProps.putInt below.
								if (getBoardProperty(mapId) != mapVersion) {
									boardProps.putInt(mapId, mapVersion);
									ResourceCache.instance.saveToRms("mapv.bprp",
											boardProps.toBytes());
								}
							} else {
								Console.error("Lưu dữ liệu bản đồ thất bại ");
							}
						}
					} catch (Exception localThrowable1) {
						Console.error("3-8Thất bại", localThrowable1);
					} finally {
						if (null != di1) {
							di1.close();
						}
					}
				} catch (Exception localThrowable) {
					Console.error("RiskFram create board", localThrowable);
				}
				break;
			default:
				break;
		}
		// Every packet is handled by route, but only packets of group 3 report themselves as
		// consumed.
		return paramPacket.group == 3;
	}

	protected boolean handleOpenCommand(Object paramObject, Object[] paramArrayOfObject) {
		boolean bool = false;
		if ("oprt".equals(paramObject)) {
			Form localForm = loadRiskScreen().getPopupByName("opmn");
			MainMIDlet.showPopup(localForm);
			return true;
		}
		return bool;
	}
}
