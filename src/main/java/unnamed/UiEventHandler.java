/*
 * A single shared handler screen extends ActivityScreen and overrides its hook methods. Each hook
 * receives either a command name with arguments from the widget layer or a server Packet, acts on
 * the command or route it knows, and passes anything else to the superclass version. Packets fill
 * lists in windows such as the team, gang, ranking, payment and stall screens. Commands act on
 * those rows, change the shown windows or enqueue messages through sender. State carries between
 * calls: selectedItem holds the row, slot or pet last picked, lastTime and footerPanel come from
 * earlier packets or commands, and action names the ranking shown.
 */
package unnamed;

import com.ea.product.MainMIDlet;

/**
 * Most hooks first check that their window is open and return false if it is not. After a command
 * or route matches, they return true even when a guard stops the work early.
 */
public final class UiEventHandler extends ActivityScreen {
	/**
	 * Set true by "selectpet" and false by "stsalept". "salepetprice" opens the price input only
	 * while it is true, so a price can be typed only for a pet that is being put on the list, not
	 * for one already listed.
	 */
	boolean busy = false;
	// 1 while an item's stall number or price is being entered, 0 for a pet's price
	protected int itemInputMode;

	/**
	 * Despite its name, this lazily creates the inherited static instance as a UiEventHandler on
	 * the first call and returns that same object on every later call.
	 */
	public static ActivityScreen clearQueue() {
		if (instance == null) {
			instance = new UiEventHandler();
		}
		return instance;
	}

	@Override
	protected final boolean handleCommand2(Object cmd, Object[] args) {
		if ("inac".equals(cmd)) {
			// The popup comes from the risk screen and is filled from entries2, one row per
			// player.
			Widget acrl = loadRiskScreen().getPopupByName("acrl");
			LayoutPanel rllt = (LayoutPanel) acrl.findByName("rllt");
			// Every list refill in this class makes this call before adding new rows.
			rllt.invalidateAncestors();
			// With no entries2 the popup is still shown, with whatever rows the list already
			// holds.
			if (entries2 != null) {
				int len = entries2.size();
				for (int i = 0; i < len; i++) {
					Player dt = (Player) entries2.elementAt(i);
					// Players with an empty name get no row.
					if ("".equals(dt.getName())) {
						continue;
					}
					// The shown name falls back to the plain name when the display name is empty.
					dt
							.setValue(
									"pname",
									"".equals(dt.getDisplayName()) ? dt
											.getName() : dt.getDisplayName());
					String job = dt.getString2("job");
					String sex = dt.getString2("sex");
					// The icon file name joins job and sex; for example, job "m" and sex "1" give
					// "ui_m1.cpng".
					dt.setValue("icon", "ui_" + job + sex + ".cpng");
					rllt.addItem(dt);
				}
			}
			MainMIDlet.showWidget(acrl);
			return true;
		}
		if ("showtaskzy".equals(cmd)) {
			//切换任务主页
			Widget risk = MainMIDlet.getWidget("risk");
			if (risk != null) {
				Widget taskzy = risk.findByName("taskzy");
				taskzy.setVisible(false);
				onShow();
			}
			return true;
		}
		if ("taskzyclose".equals(cmd)) {
			//关闭任务专页
			Widget tkzy = MainMIDlet.getWidget("tkzy");
			if (tkzy != null)
				tkzy.detach();
			Widget taskzy = ActivityScreen.getInstance().loadRiskScreen()
					.findByName("taskzy");
			if (taskzy != null)
				taskzy.setVisible(true);
			return true;
		}
		if ("mailhp".equals(cmd)) {
			// 邮件帮助
			MainMIDlet.showWidget(MainMIDlet.setWidgetText("risk", "mailhp"));
			return true;
		}

		return super.handleCommand2(cmd, args);
	}

	@Override
	protected final boolean handlePacket(Packet p) {
		switch (p.getRoute()) {
		// Shows the server's text as an alert whose only button runs the "findw" action.
		case 774: // 返回路径
			MainMIDlet.showAlertSafe(p.readString(),
					new String[] { "Tìm đường" }, new String[] { "findw" });
			return true;
		case 775: // 返回当前场景的NPC信息
		{
			// Layout: scene id, a short count, then per NPC a name string and x and y as unsigned
			// bytes (0 to 255). The popup is built only when the count is above zero.
			int sceneId = p.readInt();
			short pageSize = p.readShort();
			PopupBox ptst = null;
			if (pageSize > 0) {
				ptst = MainMIDlet.createPopup("ptst", null);
				((ActionWidget) ptst.findByName("title"))
						.setLabel("Danh sách npc");
				((TextWidget) ptst.findByName("ltme")).setText("Tên NPC");
				((TextWidget) ptst.findByName("rtme")).setText("Toạ độ");
			}
			LayoutPanel ptlt = null;
			if (ptst != null) {
				ptlt = (LayoutPanel) ptst.findByName("ptlt");
			}
			for (int i = 0; i < pageSize; i++) {
				String name = p.readString();
				String x = p.readUnsignedByte() + "";
				String y = p.readUnsignedByte() + "";
				if (ptst != null) {
					ValueNode vn = new ValueNode();
					vn.setValue("left", name);
					// For example, scene 12 with x 30 and y 7 gives the text "(30,7)" and the
					// action "senf(12,30,7)", which handleWmapCommand's "senf" later turns into a
					// move request.
					vn.setValue("right", "(" + x + "," + y + ")");
					FocusableItem fui = (FocusableItem) ptlt.addItem(vn);
					fui.setActionName("senf(" + sceneId + "," + x + "," + y + ")");
				}
			}
			if (ptst != null) {
				MainMIDlet.showPopup(ptst);
			}
			return true;
		}
		case 3090: {
			// The selection is dropped because the rows it could point at are about to be rebuilt.
			selectedItem = null;
			Widget wpfn = MainMIDlet.getWidget("wpfn");
			if (wpfn == null) {
				wpfn = MainMIDlet.openFrame("wpfn", null);
			}
			// The packet holds the two lists in this fixed order, ps then hs, each led by a byte
			// count. Reading them in another order would misread every field after the first list.
			String tabs[] = { "ps", "hs" };
			for (int t = 0; t < tabs.length; t++) {
				LayoutPanel list;
				if ("ps".equals(tabs[t])) {
					list = (LayoutPanel) wpfn.findByName("pslt");
				} else if ("hs".equals(tabs[t])) {
					list = (LayoutPanel) wpfn.findByName("hslt");
				} else {
					list = null;
				}
				list.invalidateAncestors();
				int size = p.readByte();
				for (int i = 0; i < size; i++) {
					// Row fields in wire order: id int, name, zhiwei and tang strings, then count
					// and grade as shorts.
					DataRecord drc = new DataRecord();
					drc.setInt2("id", p.readInt());
					drc.setString("name", p.readString());
					drc.setString("zhiwei", p.readString());
					drc.setString("tang", p.readString());
					drc.setInt2("count", p.readShort());
					drc.setInt2("grade", p.readShort());
					drc.setValue("left", drc.getName());
					drc.setValue("mid", drc.getGrade());
					String tang = TextConfig.getGlobalTextOrNone(drc.getString2("tang"));
					// A tang whose text is "Không" is dropped, so the right column shows only the
					// translated zhiwei text.
					if ("Không".equals(tang)) {
						tang = "";
					}
					drc.setValue("right", tang
							+ TextConfig.getGlobalTextOrNone(drc.getString2("zhiwei")));
					drc.setValue("four", drc.getValue("count"));
					list.addItem(drc);
				}
			}
			return true;
		}
		case 4135:
		// 交易
		{
			// lookid equal to the local player's id means the list is the player's own, so it
			// opens the editable "stal" frame. Any other id opens the read-only "vwbt" view of
			// another seller.
			if (Player.localPlayer.getInt2("lookid") == Player.localPlayer
					.getId()) // 摆摊的是玩家本人
			{
				Widget wga1 = MainMIDlet.getWidget("stal");
				if (wga1 == null) {
					wga1 = MainMIDlet.openFrame("stal", Player.localPlayer);
				}
				String iw[] = { "twna", "ptic" };
				String hd[] = { "stan" };
				String sh[] = { "ctan", "fr", "xj" };
				// applyToggleStates and setComponentsVisible each take two name groups (either may
				// be null). The same pair of calls, with different names, sets up every panel in
				// this class.
				MainFrameController.instance.applyToggleStates(wga1, null, iw);
				MainFrameController.instance.setComponentsVisible(wga1, hd, sh);
				PetController.instance.showPage(wga1, 1);
				LayoutPanel myptst = (LayoutPanel) wga1.findByName("myptst");
				myptst.invalidateAncestors();
				// The left pet list mirrors the local player's pet snapshot; pets put up for sale
				// are later moved out of it and back by "inputpet" and "shelfpet".
				int size = Player.localPlayer.getPetSnapshot().size();
				for (int i = 0; i < size; i++) {
					GhostCharacter dt = (GhostCharacter) Player.localPlayer
							.getPetSnapshot().getAt(i);
					dt.setValue("left", dt.getName());
					myptst.addItem(dt);
				}
				((TextFieldWidget) wga1.findByName("twna")).setLabel(p
						.readString()); // 名字
				LayoutPanel wplist1 = (LayoutPanel) wga1.findByName("wplist");
				wplist1.invalidateAncestors();
				// The goods list always gets 25 empty slots first. Each server item is then copied
				// into the slot at its own "index", so items keep their positions and gaps stay
				// empty.
				for (int i = 0; i < 25; i++) {
					ItemSlot mywp = new ItemSlot();
					wplist1.addItem(mywp);
				}
				int wpsize = p.readByte();
				for (int i = 0; i < wpsize; i++) {
					ItemSlot dt = new ItemSlot();
					dt.load(p.body.input, "itmz"); // 用itmz标签
					dt.setInt2("price", p.readInt());
					Widget itemWg = getPanelAt(wplist1, dt.getShort("index"));
					// An index with no panel drops that item, but its fields have already been
					// read, so the stream stays in step.
					if (itemWg != null) {
						ItemSlot mywp = (ItemSlot) itemWg.getOwner();
						dt.copyTo(mywp);
						mywp.notifyChange(); // 有变化
					}
				}
				LayoutPanel ptlist = (LayoutPanel) wga1.findByName("ptlist");
				ptlist.invalidateAncestors();
				int ptsize = p.readByte();
				for (int i = 0; i < ptsize; i++) {
					ItemSlot temp = new ItemSlot();
					temp.load(p.body.input, "itmz");
					// The price is read for every entry, including non-pet ones that are skipped,
					// so the next entry starts at the right place.
					int p1 = p.readInt();
					if ("pet".equals(temp.getString2("cate"))) {
						GhostCharacter dt = new GhostCharacter();
						dt.setEmpty(false);
						temp.getItem().copyTo(dt.getSelf());
						dt.initCharacter();
						dt.setString("left", dt.getName());
						// In the own-list branch the pet's price is stored as "price"; the view
						// branch below stores it as "sepr", which "stpet" reads.
						dt.setInt2("price", p1);
						ptlist.addItem(dt);
					}
				}
			} else {
				Widget wga = MainMIDlet.getWidget("vwbt");
				if (wga == null) {
					wga = MainMIDlet.openFrame("vwbt",
							Player.localPlayer);
				}
				EditBox name2 = (EditBox) wga.findByName("name2");
				name2.setLabel(p.readString());

				// 处理摆摊的物品

				LayoutPanel imlist = (LayoutPanel) wga.findByName("imlist");
				imlist.invalidateAncestors();
				int wpsize = p.readByte(); // 处理摆摊物品列表
				for (int i = 0; i < wpsize; i++) {
					ItemSlot dt = new ItemSlot();
					dt.load(p.body.input, "itmz");
					dt.setInt2("price", p.readInt());
					dt.setString("name", dt.getName2());
					// The view branch keeps the price under both "price" and "sepr".
					dt.setInt2("sepr", dt.getInt2("price"));
					imlist.addItem(dt);
				}

				// 处理宠物
				LayoutPanel ptlist = (LayoutPanel) wga.findByName("ptlist");
				ptlist.invalidateAncestors();
				int ptsize = p.readByte();
				for (int i = 0; i < ptsize; i++) {
					ItemSlot temp = new ItemSlot();
					temp.load(p.body.input, "itmz");
					int p1 = p.readInt();
					if ("pet".equals(temp.getString2("cate"))) {
						GhostCharacter dt = new GhostCharacter();
						dt.setEmpty(false);
						temp.getItem().copyTo(dt.getSelf());
						dt.initCharacter();
						dt.setString("left", dt.getName());
						dt.setInt2("sepr", p1);
						ptlist.addItem(dt);
					}
				}
			}
			// Both branches end with this long, which "buy" sends back in its purchase message.
			lastTime = p.readLong();
			return true;
		}
		}
		return super.handlePacket(p);
		
	}

	@Override
	protected final boolean handleOpenCommand(Object cmd, Object args[]) {
		if ("unfold".equals(cmd)) {
			// Shows the mpob popup from the risk screen.
			MainMIDlet.showWidget(ActivityScreen.getInstance()
					.loadRiskScreen().getPopupByName("mpob"));
		} else if ("usefly".equals(cmd)) {
			// Message (2,31) is sent with no body.
			sender.newMessage((byte) 2, (byte) 31).enqueue();
		} else {
			return super.handleOpenCommand(cmd, args);
		}
		return true;
	}

	@Override
	protected final boolean handlePacket2(Packet dt) {
		switch (dt.getRoute()) {
		case 3083: {
			Widget sqgaw = MainMIDlet.getWidget("sqga");
			if (sqgaw == null) {
				sqgaw = MainMIDlet.openFrame("sqga", null);
			}
			LayoutPanel bplt = (LayoutPanel) sqgaw.findByName("bplt");
			// Java evaluates the arguments left to right, so the two page shorts are read before
			// the page size that follows them on the wire.
			MainFrameController.instance.updatePageLabel(bplt,
					dt.readShort(), dt.readShort(), sqgaw.findByName("page"));
			int pagesize = dt.readShort();
			for (int i = 0; i < pagesize; i++) {
				// Row fields in wire order: id, name, grade, boss, num. The columns show name, id,
				// num and grade.
				DataRecord drc = new DataRecord();
				drc.setInt2("id", dt.readInt());
				drc.setString("name", dt.readString());
				drc.setInt2("grade", dt.readShort());
				drc.setString("boss", dt.readString());
				drc.setInt2("num", dt.readShort());
				drc.setValue("left", drc.getName());
				drc.setInt("mid", drc.getId());
				drc.setInt("right", drc.getInt2("num"));
				drc.setInt("four", drc.getInt2("grade"));
				bplt.addItem(drc);
			}
			// The list gets its "more" item refreshed after the new page is added.
			MainFrameController.instance.refreshMoreItem(bplt);
			return true;
		}
		case 3087: {
			Widget gangw = MainMIDlet.getWidget("gang");
			// When the gang window is closed the packet body is left unread, but the route still
			// counts as handled.
			if (gangw != null) {
				LayoutPanel sqlt = (LayoutPanel) gangw.findByName("sqlt");
				MainFrameController.instance.updatePageLabel(sqlt,
						dt.readShort(), dt.readShort(), gangw.findByName("page"));
				int pagesize = dt.readShort();
				for (int i = 0; i < pagesize; i++) {
					DataRecord st = new DataRecord();
					st.setInt2("sqid", dt.readInt());
					st.setInt2("id", dt.readInt());
					st.setString("name", dt.readString());
					st.setInt2("grade", dt.readShort());
					st.setString("sqname", dt.readString());
					st.setValue("left", st.getName());
					st.setValue("right", st.getGrade());
					st.setValue("four", st.getValue("sqname"));
					sqlt.addItem(st);
				}
				MainFrameController.instance.refreshMoreItem(sqlt);
			}
			return true;
		}
		case 3085: {
			Widget w1 = MainMIDlet.getWidget("gang");
			if (w1 != null) {
				DataRecord gang = new DataRecord();
				// The gang record is read straight from the packet body and bound to the open
				// window.
				gang.load(dt.body.input, "gang");
				gang.addChild(w1, true);
				// A "boss" post swaps which of the jsg and extg controls goes into each group, so
				// a boss and a member see different menus.
				boolean isBoss = "boss".equals(gang.getString2("post")); // 显示不同的menu
				MainFrameController.instance.setComponentsVisible(w1,
						new String[] { isBoss ? "jsg" : "extg" },
						new String[] { isBoss ? "extg" : "jsg" });
			}
			return true;
		}
		case 3080: // 职位信息
		{
			// Expects selectedItem to hold the member picked through "cymenu" and the gang window
			// to be open. The raw keys are kept in the record and the translated texts are shown,
			// in the same columns that "cymenu" later copies back onto these two labels.
			String tk = (String) dt.getAttribute("tk");
			String zw = (String) dt.getAttribute("zw");
			selectedItem.setString("pash", tk);
			selectedItem.setString("post", zw);
			tk = TextConfig.getGlobalTextOrNone(tk);
			zw = TextConfig.getGlobalTextOrNone(zw);
			selectedItem.setValue("right", zw);
			selectedItem.setValue("four", tk);
			Widget gang = MainMIDlet.getWidget("gang");
			ActionWidget sttg = (ActionWidget) gang.findByName("sttg");
			sttg.setLabel(tk);
			ActionWidget stjb = (ActionWidget) gang.findByName("stjb");
			stjb.setLabel(zw);
			return true;
		}
		}
		return super.handlePacket2(dt);
	}

	@Override
	protected final boolean handleCommand3(Object cmd, Object[] args) {
		// Without the frdy window this hook declines every command.
		Widget frdy = MainMIDlet.getWidget("frdy");
		if (frdy == null) {
			return false;
		}
		if ("shelp".equals(cmd)) {
			ActionWidget hy = (ActionWidget) frdy.findByName("hy"); // 好友
			// The help opens only while the hy tab is selected; otherwise the command is absorbed
			// with no effect.
			if (hy.isSelected()) {
				MainMIDlet.showWidget(MainMIDlet.getWidgetFrom(frdy, "hyhelp"));
			}
			return true;
		}
		return super.handleCommand3(cmd, args);
	}

	@Override
	protected final boolean handlePacket3(Packet p) {
		switch (p.getRoute()) {
		case 4110: // 组队信息
		{
			Widget wga = MainMIDlet.getWidget("team");
			// The card selection is dropped because the member rows are rebuilt.
			cardState = null;
			if (wga == null) {
				wga = MainMIDlet.openFrame("team", new ValueNode());
			}
			LayoutPanel mytmlt = (LayoutPanel) wga.findByName("mytmlt");
			mytmlt.invalidateAncestors();
			// 成员个数
			short tmsize = p.readShort();
			for (int i = 0; i < tmsize; i++) {
				Player dt = new Player();
				// 角色id,名字
				int id = p.readInt();
				String name = p.readString();
				// 状态
				short state = p.readShort();
				String job = p.readString();
				String grade = p.readString();
				int petid = p.readInt();
				// A team of one gets no member rows.
				if (tmsize > 1) {
					dt.setInt2("id", id);
					dt.setString("name", name);
					dt.setInt2("petid", petid);
					dt.setInt2("memb", tmsize);
					// Bit 2 of state marks a member who has stepped away. For example, state 1 at
					// index 0 gives the leader tag, and state 3 at any index gives the away tag.
					// The first member gets the leader tag only while that bit is clear.
					if (i == 0 && ((state & 2) != 2)) {
						dt.setValue("left", name + "[Đội trưởng]");
					} else if ((state & 2) == 2) // 离开
					{
						dt.setValue("left", name + "[Tạm thoát]");
					} else {
						dt.setValue("left", name);
					}
					dt.setValue("right", job);
					dt.setValue("mid", grade);
					mytmlt.addItem(dt);
				}
			}
			String tchiv[] = null;
			String tha[] = null;
			String shi[] = null;
			String fr[] = null;
			// The button groups depend on whether the player is alone, then on whether the local
			// player is moving or sitting, and otherwise use the default layout.
			if (tmsize == 1) // 独自一人
			{
				fr = new String[] { "awaytm", "retntm", "leavtm" };
			} else {
				if (Player.localPlayer.isMoving())
				{
					tchiv = new String[] { "retntm", "leavtm" };
					fr = new String[] { "awaytm" };
					shi = new String[] { "retntm", "leavtm" };
					tha = new String[] { "awaytm" };
				} else if (Player.localPlayer.isSitting())
				{
					tchiv = new String[] { "leavtm" };
					fr = new String[] { "retntm", "awaytm" };
					shi = new String[] { "leavtm", "awaytm" };
					tha = new String[] { "retntm" };
				} else
				{
					tchiv = new String[] { "awaytm", "leavtm" };
					fr = new String[] { "retntm" };
					shi = new String[] { "awaytm", "leavtm" };
					tha = new String[] { "retntm" };
				}
			}
			MainFrameController.instance.setComponentsVisible(wga, shi, tha);
			MainFrameController.instance.applyToggleStates(wga, tchiv, fr);

			String zftag = p.readString();
			// zfnam holds the readable title, or an empty string when the tag has none; zftag
			// keeps the raw tag for "ck" and "setzf".
			wga.getOwner().setValue("zfnam", TextConfig.getGlobalTitle(zftag) == null ? ""
					: TextConfig.getGlobalTitle(zftag)); 
			wga.getOwner().setValue("zftag", zftag);
			return true;
		}
		}
		return super.handlePacket3(p);
	}

	@Override
	protected final boolean handleTeamAction(Object cmd, Object[] args) {
		// Stays false, so the method declines when the team window is not open.
		boolean b = false;
		Widget team = MainMIDlet.getWidget("team");
		if (team != null) {
			ValueNode owner = team.getOwner();
			if ("shelp".equals(cmd)) {
				FocusableItem dsdd = (FocusableItem) team.findByName("wddw");
				// With wddw selected, wdhelp is shown; otherwise xzhelp is shown.
				if (dsdd.isSelected()) {
					MainMIDlet.showWidget(MainMIDlet.getWidgetFrom(team,
							"wdhelp"));
				} else {
					MainMIDlet.showWidget(MainMIDlet.getWidgetFrom(team,
							"xzhelp"));
				}
				return true;
			}
			if ("slmytm".equals(cmd)) {
				// The picked member is kept in cardState. A record whose memb is 1 gets no menu.
				cardState = (Player) args[0];
				if (cardState.getInt2("memb") == 1) {
					return true;
				} else if (cardState.getId() == Player.localPlayer.getId()) {
					String dis[] = null;
					String hid[] = null;
					if (Player.localPlayer.isSitting()) {
						dis = new String[] { "leavtm" };
						hid = new String[] { "awaytm", "retntm" };
					} else if (Player.localPlayer.isMoving()) {
						dis = new String[] { "leavtm", "retntm" };
						hid = new String[] { "awaytm" };
					} else {
						dis = new String[] { "leavtm", "awaytm" };
						hid = new String[] { "retntm" };
					}
					MainFrameController.instance.applyToggleStates(team, dis, hid);
				} else {
					String dis[] = null;
					String hid[] = null;
					if (Player.localPlayer.isSitting()) {
						dis = new String[] { "rinftm", "prvtm", "kicktm",
								"apptm" };
						hid = null;
					} else {
						dis = new String[] { "rinftm", "prvtm" };
						hid = new String[] { "kicktm", "apptm" };
					}
					Widget ui = team;
					PopupBox pb = MainMIDlet.getWidgetFrom(ui, "mytmmn");
					MainFrameController.instance.applyToggleStates(pb, dis, hid);
					MainMIDlet.showPopup(pb);
				}
				return true;
			}
			if ("slfdtm".equals(cmd)) {
				cardState = (Player) args[0]; // 人物信息
				// A null row is ignored before any popup opens.
				if (cardState == null) {
					return true;
				}
				Widget ui = team;
				PopupBox pb = MainMIDlet.getWidgetFrom(ui, "fdtmmn");
				MainMIDlet.showPopup(pb);
				return true;
			}
			if ("chsezf".equals(cmd)) {
				// With no active tags, no choice popup opens.
				if (Player.localPlayer.getActiveTags().size() == 0) {
					return true;
				}
				PopupBox zfxz = MainMIDlet.createPopup("zfxz", new ValueNode());
				LayoutPanel mlst = (LayoutPanel) zfxz.findByName("mlst");
				mlst.invalidateAncestors();
				// The first choice is always "Không" with an empty tag, followed by one row per
				// active tag showing its title.
				DataRecord d = new DataRecord();
				d.setString("left", "Không");
				d.setString("tag", "");
				mlst.addItem(d);
				for (int i = 0; i < Player.localPlayer.getActiveTags().size(); i++) {
					String tag = (String) Player.localPlayer.getActiveTags()
							.getAt(i);
					d = new DataRecord();
					d.setString("left", TextConfig.getGlobalTitle(tag));
					d.setString("tag", tag);
					mlst.addItem(d);
				}
				MainMIDlet.showPopup(zfxz);
				return true;
			}
			if ("setzf".equals(cmd)) {
				DataRecord dt = (DataRecord) args[0];
				if (dt == null) {
					return true;
				}
				String tag = dt.getString2("tag");
				// Message (16,40) carries the chosen tag. The owner's fields are updated locally
				// at once, without waiting for a reply.
				sender.newMessage((byte) 16, (byte) 40).writeString(tag)
						.enqueue();
				owner.setValue("zfnam", TextConfig.getGlobalTitle(tag) == null ? ""
						: TextConfig.getGlobalTitle(tag));
				owner.setValue("zftag", tag);
				return true;
			}
			if ("ck".equals(cmd)) {
				String tag = (String) owner.getValue("zftag");
				// An empty tag shows no alert. Otherwise the text is looked up under the tag plus
				// "_mes"; for example, tag "t2" uses the key "t2_mes".
				if ("".equals(tag)) {
					return true;
				}
				MainMIDlet.showAlertSafe(UiLoader.translate(tag+"_mes"),
						new String[] { "Quay lại" }, new String[] { "close" });
				return true;
			}
			return super.handleTeamAction(cmd, args);
		}
		return b;
	}

	@Override
	protected final boolean handleEventPacketTrade(Packet p) {
		switch (p.getRoute()) {
		case 5121: // 支付方式
		{
			// footerPanel is set by the "cz" command. Without it this reply is ignored, so "cz"
			// must come first.
			if (footerPanel == null) {
				return true;
			}

			Widget wga = MainMIDlet.getWidget("paylt");
			if (wga == null) {
				PopupBox payfs = (PopupBox) MainMIDlet.getWidget("payfs");
				if (payfs == null) {
					payfs = MainMIDlet.createPopup("payfs", null);
				}
				// The paylt panel is taken from the payfs popup, which is created when missing,
				// and bound to footerPanel.
				wga = payfs.getItemByName("paylt");
				footerPanel.addChild(wga, true);
			}
			LayoutPanel pylt = (LayoutPanel) wga.findByName("pylt");
			pylt.invalidateAncestors();
			footerPanel.setValue("desc", p.readString());
			int size = p.readShort();
			// Row fields in wire order: id short, money int, jyb short, then name and pram
			// strings. "selectfs" later reads money, jyb and pram.
			for (int i = 0; i < size; i++) {
				ValueNode node = new ValueNode();
				node.setInt("id", p.readShort());
				node.setInt("money", p.readInt());
				node.setInt("jyb", p.readShort());
				node.setValue("left", p.readString());
				node.setValue("pram", p.readString());
				pylt.addItem(node);
			}
			// For the "pop" option with no rows, only the description is shown as an alert, and
			// the list popup stays hidden.
			if ("pop".equals(footerPanel.getString("opt")) && size <= 0) {
				MainMIDlet.showAlertSafe(footerPanel.getString("desc"),
						new String[] { "Quay lại" }, new String[] { "close" });
			} else {
				MainMIDlet.showPopup((PopupBox) wga);
			}
			return true;
		}
		case 5124:
			 Widget wga = MainMIDlet.getWidget("payrd");
	            if( wga == null )
	            {
	            	// The payrd panel comes from the payfs layout when it is not already open;
	            	// each record is one line of text.
	            	wga = MainMIDlet.setWidgetText("payfs", "payrd");
	            }
	            LayoutPanel list =(LayoutPanel) wga.findByName("list");
	            list.invalidateAncestors();
	            short isize = p.readShort();
				for( int i = 0; i < isize; i++ )
				{
					DataRecord drc = new DataRecord();
					drc.setString("left", p.readString() );
					list.addItem( drc );
				}
				return true;
		}
		return super.handleEventPacketTrade(p);
	}
	
	@Override
	protected final boolean handleClassAction(Object cmd, Object args[]) {
		// Stays false when the acti window is closed.
		boolean b = false;
		Widget actiw = MainMIDlet.getWidget("acti");
		if (actiw != null) {
			if ("setc".equals(cmd)) {
				// args[0] is a decimal string that indexes classItems; for example, "2" fills the
				// list from classItems[2]. A string that is not a number throws
				// NumberFormatException.
				int idx = Integer.parseInt((String) args[0]);
				LayoutPanel list = (LayoutPanel) actiw.findByName("list");
				list.invalidateAncestors();
				for (int i = 0; i < classItems[idx].length; i++) {
					list.addItem(classItems[idx][i]);
				}
				return true;
			} else if ("cgam".equals(cmd)) {
				reset();
				return true;
			} else {
				b = super.handleClassAction(cmd, args);
			}
		}
		return b;
	}

	@Override
	protected final boolean handleFriendPacket(Packet p) {
		switch (p.getRoute()) {
		case 4129:
		case 4125:
		{
			// Route 4125 fills the bsst window and 4129 fills tdlb. Either reply is dropped when
			// its window is closed.
			Widget gpari2 = MainMIDlet
					.getWidget(p.getRoute() == 4125 ? "bsst" : "tdlb");
			if (gpari2 == null) {
				return true;
			}
			LayoutPanel list = (LayoutPanel) gpari2.findByName("list");
			MainFrameController.instance.updatePageLabel(list, p.readShort(),
					p.readShort(), null);
			int pagesize = p.readShort();
			for (int i = 0; i < pagesize; i++) {
				DataRecord st = new DataRecord();
				st.setInt2("id", p.readInt());
				st.setString("name", p.readString());
				st.setInt2("grade", p.readShort());
				st.setString("job", p.readString());
				// getGrade is read before the "grade" field is replaced with its text; for
				// example, grade 35 becomes "Lv35".
				st.setValue("grade", "Lv" + st.getGrade());
				st.setValue("job", TextConfig.loadModule(st
						.getString2("job")));
				list.addItem(st);
			}
			MainFrameController.instance.refreshMoreItem(list);
			return true;
		}

		}
		return super.handleFriendPacket(p);
	}

	@Override
	protected final boolean handleFindCommand(Object cmd, Object[] args) {
		// Without the inff window the find command is declined.
		Widget w21=MainMIDlet.getWidget("inff");
		if (w21 == null) {
			return false;
		}

		if ("findw".equals(cmd)) {
			// The three arguments are decimal strings for map, x and y; they are kept in the
			// inherited fields and then parsed for the move request.
			mapId = (String) args[0];			posX = (String) args[1];			posY = (String) args[2];
			// 通知服务器寻路
			Widget acti = MainMIDlet.getWidget("acti");
			// An open acti window is reset through the "cgam" path and detached before the request
			// is sent.
			if (acti != null) {// 关闭窗口
				handleClassAction("cgam", new String[] {});
				acti.detach();
			}
			sendTradeOffer(Integer.parseInt(mapId), Integer.valueOf(posX),	Integer.valueOf(posY));
			return true;
		}
		return super.handleFindCommand(cmd, args);
	}

	// 处理排行旁边的数据
	@Override
	protected final boolean handlePacket4(Packet p) {
		switch (p.getRoute()) {
		case 4140: {
			Widget pslt = MainMIDlet.getWidget("pslt");
			if (pslt == null) {
				return true;
			}
			// The ranking kind comes first on the wire and is kept in action, because the row
			// layout below and the later rank commands depend on it.
			action = p.readString();
			ActivityScreen.fillColumnHeaders(pslt, action);
			LayoutPanel list7 = (LayoutPanel) pslt.findByName("list");
			list7.invalidateAncestors();
			MainFrameController.instance.updatePageLabel(list7, p.readShort(),
					p.readShort(), null);
			short isize = p.readShort();
			for (int i = 0; i < isize; i++) {
				DataRecord st1 = new DataRecord();
				st1.setInt2("id", p.readInt());
				st1.setString("mid", p.readString());
				st1.setInt2("left", p.readShort());
				// After id, mid string and left short, the remaining fields depend on the kind.
				// For example, "money" reads a short and an int, "pet" reads a short and two
				// strings, and "charm" reads a short and an int, then reads and drops one more
				// int.
				if (action.equals("grade")) {
					st1.setInt2("right", p.readShort());
					st1.setString("four",TextConfig.getGlobalTextOrNone(p.readString()));
				} else if (action.equals("money")) {
					st1.setInt2("right", p.readShort());
					st1.setInt2("four", p.readInt());
				} else if (action.equals("day")) {
					st1.setInt2("right", p.readShort());
					st1.setString("four", p.readInt() + "天");
				} else if (action.equals("time")) {
					st1.setInt2("right", p.readShort());
					st1.setString("four", p.readString());
				} else if (action.equals("fgrade")) {
					st1.setString("right", p.readString());
					st1.setInt2("four", p.readShort());
				} else if (action.equals("fmoney")) {
					st1.setString("right", p.readString());
					st1.setInt2("four", p.readInt());
				} else if (action.equals("pet")) {
					st1.setInt2("right", p.readShort());
					st1.setString("four", p.readString());
					st1.setString("boss", p.readString());
				} else if (action.equals("charm")) {
					st1.setInt2("right", p.readShort());
					st1.setInt2("four", p.readInt());
					p.readInt();
				}
				Widget row = list7.addItem(st1);
				// The role chosen before the list was asked again shows chosen again.
				if (selectedItem != null && selectedItem.getId() == st1.getId()) {
					row.getVisitor().setCurrent(row);
				}
			}

			return true;
		}
		case 4146: // a gift given (16/50): the ranking shown is asked again, with the new charm
			if (MainMIDlet.getWidget("pslt") != null) {
				// The current page offset goes with the request, so the same page of the same
				// ranking comes back.
				ActivityScreen.sendNameAndValue(action, MainFrameController.instance.pageOffset());
			}
			return true;
		}
		return super.handlePacket4(p);
	}

	@Override
	protected final boolean handleWmapCommand(Object cmd, Object args[]) {
		boolean b = false;
		Widget w1 = MainMIDlet.getWidget("wmap");
		if (w1 != null) {
			if ("menu".equals(cmd)) {
				// Message (3,6) carries the label of the node selected in RiskScene.
				sender.newMessage((byte) 3, (byte) 6).writeString(RiskScene.instance.getSelectedNodeLabel()).enqueue();
				return true;
			} else if ("senf".equals(cmd)) {
				// The three arguments come from an action string such as "senf(12,30,7)" built for
				// route 775.
				int sceneId = Integer.parseInt((String) args[0]);
				Integer posX = Integer.valueOf((String)args[1]);
				Integer posY = Integer.valueOf((String)args[2]);
				if (w1 != null) {
					// The screen goes back and the world is unloaded before the move request is
					// sent.
					UiLoader.handleAction(new NamedArgs("!back"));
					RiskScene.instance.unloadWorld();
				}
				sendTradeOffer(sceneId, posX, posY);
				return true;
			} else {
				b = super.handleWmapCommand(cmd, args);
			}
		}
		return b;
	}

	@Override
	protected final boolean handleAction(Object cmd, Object[] args) {
		Widget stal = MainMIDlet.getWidget("stal");
		boolean tt = true;
		// With no stal window open, tt becomes false and every command is declined.
		if (stal == null) {
			tt = false;
		} else if ("shelp".equals(cmd)) {
			FocusableItem btwp = (FocusableItem) stal.findByName("btwp"); // 摆摊物品
			if (btwp.isSelected()) {
				MainMIDlet.showWidget(MainMIDlet.getWidgetFrom(stal, "wphelp"));
			} else {
				MainMIDlet.showWidget(MainMIDlet.getWidgetFrom(stal, "cwhelp"));
			}
		} else if ("selectwp".equals(cmd)) // 第一次选择一个角色背包的物品
		{
			ItemSlot slot = (ItemSlot) args[0];
			selectedItem = slot;
			// Both detail panels are detached first, so only the one for the newly picked slot is
			// shown.
			Widget stmesl = MainMIDlet.getWidget("stmesl");
			if (stmesl != null) {
				stmesl.detach();
			}
			Widget stmesr = MainMIDlet.getWidget("stmesr");
			if (stmesr != null) {
				stmesr.detach();
			}

			if (!slot.isEmpty()) {
				GameItem it = (GameItem) slot.getItem();
				boolean trade = false;
				// Props and fmla items need cntra set to 1, fb items need bind at 0, and equipped
				// items need both god and bind at 0. Any other kind stays untradeable; for
				// example, an equipped item with bind 1 is refused.
				if (it.isKind("prop") || it.isKind("fmla")) // 是否为物品
				{
					trade = it.getInt("cntra") == 1;
				} else if (it.isKind("fb")) // 是否为法宝
				{
					trade = it.getInt("bind") == 0;
				} else if (it.isEquipped()) // 是否为装备
				{
					trade = (it.getInt("god") == 0 && it.getInt("bind") == 0);
				}
				if (!trade) {
					MainMIDlet.showInfoNoIcon(it.getName() + "không thể giao dịch");
				}
				if (trade) {
					GameScreen wg = (GameScreen) ((Menu2) stal)
							.getItem("stmesl");
					MainMIDlet.showWidget(wg);
					TextReflow desc = (TextReflow) wg.findByName("desc");
					desc.setText(slot.getHeader());
					TextFieldWidget num = (TextFieldWidget) wg
							.findByName("mcnum");
					short n1 = slot.getShort("num");
					// The quantity field is capped at the slot's count and starts full; the price
					// starts at 1.
					num.setMaxLength(n1);// 输入的最大值
					num.setLabel(n1 + "");
					TextFieldWidget price = (TextFieldWidget) wg
							.findByName("mcdj");
					price.setLabel("1");
					MainFrameController.instance.applyToggleStates(
							wg,
							new String[] { Player.localPlayer.isInCombat() ? null
									: "wpfr" },
							new String[] { Player.localPlayer.isInCombat() ? "wpfr"
									: null });
				}
			}
		} else if ("salenum".equals(cmd)) // 物品设置数量，第一次上架物品
		{
			Widget stmesl = MainMIDlet.getWidget("stmesl");
			if (stmesl != null) {
				// Sets the input mode to 1 so the confirm step knows an item field is being
				// edited. The quantity input ranges from 1 to the slot's count.
				itemInputMode = 1;
				MainMIDlet.showInput("", 1, ((ItemSlot) selectedItem)
						.getShort("num"), stmesl.findByName("mcnum"), null);
			}
		} else if ("saleprice".equals(cmd)) //物品设置价钱，第一次上架商品
		{
			Widget stmesl = MainMIDlet.getWidget("stmesl");
			if (stmesl != null) {
				itemInputMode = 1;
				// Item prices range from 1 to Integer.MAX_VALUE.
				MainMIDlet.showInput("", 1, Integer.MAX_VALUE, stmesl
						.findByName("mcdj"), "Nhập giá cả");
			}
		} else if ("wpmenu".equals(cmd))// 点击人物背包已摆摊物品
		{
			ItemSlot slot = (ItemSlot) args[0];
			selectedItem = slot;
			Widget stmesl = MainMIDlet.getWidget("stmesl");
			if (stmesl != null) {
				stmesl.detach();
			}
			Widget stmesr = MainMIDlet.getWidget("stmesr");
			if (stmesr != null) {
				stmesr.detach();
			}

			if (!slot.isEmpty()) {
				// stmesr is the panel for an item already on the list; it is prefilled with that
				// item's count and price.
				Widget wg = ((Menu2) stal).getItem("stmesr");
				MainMIDlet.showWidget(wg);
				TextReflow desc = (TextReflow) wg.findByName("desc");
				desc.setText(slot.getHeader());
				((EditBox) wg.findByName("mcnum")).setLabel(slot
						.getShort("num")
						+ "");
				((EditBox) wg.findByName("mcdj")).setLabel(slot
						.getInt2("price")
						+ "");
				MainFrameController.instance.applyToggleStates(
						wg,
						new String[] { Player.localPlayer.isInCombat() ? null
								: "wpxj" },
						new String[] { Player.localPlayer.isInCombat() ? "wpxj"
								: null });
			}
		} else if ("shelfitem".equals(cmd))// 下架物品
		{
			if (selectedItem == null) {
				return true;
			}
			if (!selectedItem.isEmpty()) {
				ItemSlot wpi = ((ItemSlot) selectedItem);
				// The slot goes back into the equipment cache for its packid and is then cleared
				// in the list.
				Player.localPlayer.getEquipCache(wpi.getInt2("packid"))
						.mergeSlot(wpi);
				selectedItem.clear();
			}
		} else if ("selectpet".equals(cmd))// 上架宠物，第一次上架宠物
		{
			selectedItem = (GhostCharacter) args[0];
			if (!selectedItem.isEmpty()) {
				// Marks this as a new listing, which lets "salepetprice" run.
				busy = true;
				GhostCharacter pet = (GhostCharacter) selectedItem;
				ContentBox ptanm = (ContentBox) stal.findByName("ptanm");
				ptanm.setContent(pet.getAnimationModel());
				PopupBox pb = ((Menu2) stal).getPopupByName("sjpt");
				String price = selectedItem.getString2("price");
				((TextFieldWidget) pb.findByName("ptic"))
						.setLabel("".equals(price) ? "1" : price);
				if (Player.localPlayer.isInCombat()) {
					MainFrameController.instance.applyToggleStates(pb, null, new String[] { "ptic", "sj" });
				} else {
					MainFrameController.instance.applyToggleStates(pb, new String[] { "ptic", "sj" }, null);
				}
				MainMIDlet.showPopup(pb);
			}
		}else if ("salepetprice".equals(cmd))// 宠物设置价钱，第一次上架宠物
		{
			// No input opens without a chosen pet or outside a new listing.
			if (selectedItem == null || selectedItem.isEmpty()||!busy) 
			{
				return true;
			}
			itemInputMode = 0;
			MainMIDlet.showInput("", 1, Integer.MAX_VALUE, UiLoader
					.getCurrentPopup().findByName("ptic"), "Nhập giá cả");
		}else if ("inputpet".equals(cmd))// 第一次上架宠物
		{
			if (selectedItem == null || selectedItem.isEmpty()) 
			{
				return true;
			}
			// Pets for which either check is true cannot be listed, and the message is shown
			// instead.
			if (((GhostCharacter) selectedItem).buildNpcMenu()||((GhostCharacter) selectedItem).hasFlagTwo() ) 
			{
				MainMIDlet.showInfoNoIcon("Chiến đấu hoặc có thú không thể bày bán");
				return true;
			}
			
			// The price is parsed from the ptic label of the current popup; non-numeric text would
			// throw NumberFormatException.
			int price = Integer
					.parseInt(((TextFieldWidget) UiLoader
							.getCurrentPopup().findByName("ptic")).getLabel());
			// A copy with the price goes onto the sale list. The original is removed from the left
			// list and the snapshot, then cleared.
			GhostCharacter pet = new GhostCharacter();
			selectedItem.copyTo(pet);
			pet.setInt2("price", price);
			LayoutPanel ptlist = (LayoutPanel) stal.findByName("ptlist");
			pet.setString("left", pet.getName());
			ptlist.addItem(pet);
			((LayoutPanel) stal.findByName("myptst")).removeItem(selectedItem);
			Player.removePetSnapshot((GhostCharacter) selectedItem);
			((ContentBox) stal.findByName("ptanm")).setContent(null);
			selectedItem.clear();
		} else if ("stsalept".equals(cmd))// 点击已摆摊宠物
		{
			selectedItem = (GhostCharacter) args[0];
			if (!selectedItem.isEmpty()) {
				// An already listed pet blocks the price input path, so its price can only be
				// viewed here.
				busy = false;
				GhostCharacter pet = (GhostCharacter) selectedItem;
				ContentBox ptanm = (ContentBox) stal.findByName("ptanm");
				ptanm.setContent(pet.getAnimationModel());
				PopupBox pb = ((Menu2) stal).getPopupByName("xjpt");
				ActionWidget price = (ActionWidget) pb.findByName("ptic");
				price.setLabel(selectedItem.getString2("price"));
				boolean tt1 = Player.localPlayer.isInCombat();
				MainFrameController.instance.applyToggleStates(pb,
						new String[] { tt1 ? null : "xj" }, new String[] { tt1 ? "xj"
								: null });
				MainMIDlet.showPopup(pb);
			}
		} else if ("shelfpet".equals(cmd))// 下架宠物
		{
			if (selectedItem == null || selectedItem.isEmpty()) 
			{
				return true;
			}
			// Undoes "inputpet": the pet moves from the sale list back to the left list and the
			// snapshot, and the selection is dropped.
			GhostCharacter pet = (GhostCharacter) selectedItem;
			((LayoutPanel) stal.findByName("ptlist")).removeItem(pet);
			((LayoutPanel) stal.findByName("myptst")).addItem(pet);
			Player.addPetSnapshot(pet);
			((ContentBox) stal.findByName("ptanm")).setContent(null);
			selectedItem = null;
		} else if (MainMIDlet.handleInputKey(cmd, args)) {
			return true;
		} else if ("onac".equals(cmd))// 点击上架||放弃
		{
			// A price of zero or below is refused with a message.
			int price = MainMIDlet.getInputValue();
			if (price <= 0) {
				MainMIDlet.showInfoNoIcon("Giá bán bắt buộc lớn hơn 0");
			} else if (itemInputMode != 0) {
				// item input confirmed: nothing further to do here
			}
			return true;
		}
		else if ("desc".equals(cmd))	// 点击宠物详情
		{
			if (selectedItem == null|| selectedItem.isEmpty()) 
			{
				return true;
			}
			// Details open only for pets; for an item slot the command is absorbed.
			if (selectedItem instanceof GhostCharacter) {
				PetManager.openPetInfo((GhostCharacter) selectedItem);
			}
			return true;
		} else if ("giveback".equals(cmd)) // 退出摆摊
		{
			// Leaving the stall resets the selection and input mode and empties the equipment
			// cache and pet snapshot. It then closes the frame and both detail panels and goes
			// back.
			itemInputMode = 0;
			selectedItem = null;
			Player.localPlayer.clearEquipCache();
			Player.localPlayer.clearPetSnapshot();
			stal.detach();
			Widget stmesl = MainMIDlet.getWidget("stmesl");
			if (stmesl != null) {
				stmesl.detach();
			}
			Widget stmesr = MainMIDlet.getWidget("stmesr");
			if (stmesr != null) {
				stmesr.detach();
			}
			UiLoader.handleAction(new NamedArgs("!back"));
			return true;
		} else {
			tt = super.handleAction(cmd, args);
		}
		return tt;
	}
	
	@Override
	protected final boolean handleTabAction(Object cmd, Object[] args) {
		// Stays false when the vwbt window is closed.
		boolean hl = false;
		Widget w1 = MainMIDlet.getWidget("vwbt");
		if (w1 != null) {
			if ("stitem".equals(cmd))// 点击选择一个物品
			{
				ItemSlot slot = (ItemSlot) args[0];
				selectedItem = slot;
				if (!slot.isEmpty()) {
					// The item and pet panels are closed first, so at most one of them shows.
					Widget ptmg = MainMIDlet.getWidget("ptmg");
					if (ptmg != null) {
						ptmg.detach();
					}
					Widget wpmg = MainMIDlet.getWidget("wpmg");
					if (wpmg != null) {
						wpmg.detach();
					}
					// "vwbt" is a screen (Menu2, route 4135): the goods' popup is one of its own
					Widget wg = MainMIDlet.getWidgetFrom(w1, "wpmg");
					TextReflow desc = (TextReflow) wg.findByName("desc");
					desc.setText(slot.getHeader());
					((ActionWidget) wg.findByName("num")).setLabel(slot
							.getShort("num")
							+ "");
					((ActionWidget) wg.findByName("price"))
							.setLabel(slot.getString2("price"));
					MainMIDlet.showWidget(wg);
				}
				return true;
			} else if ("stpet".equals(cmd))// 点击选择一个宠物
			{
				GhostCharacter pet = (GhostCharacter) args[0];
				selectedItem = pet;
				if (!pet.isEmpty()) {
					Widget ptmg = MainMIDlet.getWidget("ptmg");
					if (ptmg != null) {
						ptmg.detach();
					}
					Widget wpmg = MainMIDlet.getWidget("wpmg");
					if (wpmg != null) {
						wpmg.detach();
					}
					// "vwbt" is a screen (Menu2, route 4135): the pet's popup is one of its own
					Widget wg = MainMIDlet.getWidgetFrom(w1, "ptmg");
					TextReflow desc = (TextReflow) wg.findByName("desc");
					desc.setText(ItemSlot.describeCreature(pet));
					((ActionWidget) wg.findByName("price")).setLabel(pet.getInt2("sepr") + "");
					MainMIDlet.showWidget(wg);
				}
				return true;
			} else if ("buynum".equals(cmd))// 购买物品输入数量
			{
				Widget w = MainMIDlet.getWidget("wpmg");
				if (selectedItem != null && !selectedItem.isEmpty()
						&& w != null) {
					// The slot's count is passed as both numeric bounds, where "salenum" passes 1
					// and the count.
					MainMIDlet.showInput("", ((ItemSlot) selectedItem)
							.getShort("num"), ((ItemSlot) selectedItem)
							.getShort("num"), w.findByName("num"), null);
				}
				return true;
			} else if (MainMIDlet.handleInputKey(cmd, args)) {
				return true;
			} else if ("onac".equals(cmd))
			{
				return true;
			} else if ("buy".equals(cmd))// 点击购买按钮
			{
				if (selectedItem == null || selectedItem.isEmpty()) 
				{
					return true;
				}
				if (selectedItem instanceof ItemSlot) {
					Widget w = MainMIDlet.getWidget("wpmg");
					if (w == null) {
						return true;
					}
					String ss = ((TextFieldWidget) w.findByName("num"))
							.getLabel();
					// The count is taken from the panel's label. Empty text or 0 stops with a
					// message before anything is sent.
					if ("".equals(ss)) {
						MainMIDlet.showInfoNoIcon("Hãy nhập số lượng muốn mua");
						return true;
					}
					int count = Integer.parseInt(ss);
					if (count == 0) {
						MainMIDlet.showInfoNoIcon("Số lượng muốn mua không thể là 0");
						return true;
					}
					w.detach();
					ItemSlot wpi = (ItemSlot) selectedItem;
					// Message (16,38) fields in order: the seller's lookid, the lastTime from
					// route 4135, the slot index as a byte and the count as a short.
					sender.newMessage((byte) 16, (byte) 38).writeInt(
							Player.localPlayer.getInt2("lookid")).writeLong(
							lastTime)
							.writeByte(wpi.getShort("index")).writeShort(count)
							.enqueue();
				} else if (selectedItem instanceof GhostCharacter) {
					Widget w = MainMIDlet.getWidget("ptmg");
					if (w != null) {
						w.detach();
					}
					// A pet purchase uses the same message with index byte -1, followed by the pet
					// id and a count of 1.
					sender.newMessage((byte) 16, (byte) 38).writeInt(
							Player.localPlayer.getInt2("lookid")).writeLong(
							lastTime)
							.writeByte(-1).writeInt(
									((GhostCharacter) selectedItem).getId())
							.writeShort(1).enqueue();
				}
				return true;
			} else if ("lookpetinfo".equals(cmd))	// 查看宠物属性
			{
				if (selectedItem != null
						&& selectedItem instanceof GhostCharacter) {
					PetManager.openPetInfo((GhostCharacter) selectedItem);
				}
				return true;
			} else if ("closeviewtw".equals(cmd))// 关闭买卖双方窗口
			{
				// Both buyer panels are closed if they are open.
				Widget wg5 = MainMIDlet.getWidget("ptmg");
				if (wg5 != null) {
					wg5.detach();
				}
				Widget wg4 = MainMIDlet.getWidget("wpmg");
				if (wg4 != null) {
					wg4.detach();
				}
				return true;
			} else {
				hl = super.handleTabAction(cmd, args);
			}
		}
		return hl;
	}

	@Override
	protected final boolean handleGangCommand(Object cmd, Object[] args) {
		Widget gang = MainMIDlet.getWidget("gang");
		if (gang == null) {
			return false;
		}
		// The help for the first selected tab, checked in the order bbxx, cygl, sqlb, is shown;
		// with none selected nothing opens.
		if ("shelp".equals(cmd)) {
			ActionWidget bbxx = (ActionWidget) gang
					.findByName("bbxx");

			if (bbxx.isSelected()) {
				MainMIDlet
						.showWidget(MainMIDlet.getWidgetFrom(gang, "xxhelp"));
				return true;
			}
			ActionWidget cygl = (ActionWidget) gang
					.findByName("cygl");
			if (cygl.isSelected()) {
				MainMIDlet
						.showWidget(MainMIDlet.getWidgetFrom(gang, "cyhelp"));
				return true;
			}
			ActionWidget sqlb = (ActionWidget) gang
					.findByName("sqlb");
			if (sqlb.isSelected()) {
				MainMIDlet
						.showWidget(MainMIDlet.getWidgetFrom(gang, "sqhelp"));
				return true;
			}
			return true;
		} else if ("exitgang".equals(cmd))// 退出帮会
		{
			// The window is closed first, then message (12,7) is sent with the player's own id.
			gang.detach();
			sender.newMessage((byte) 12, (byte) 7).writeInt(
					Player.localPlayer.getId()).enqueue();
			return true;
		} else if ("disgang".equals(cmd))// 点击解散
		{
			gang.detach();
			// Message (12,2) is sent with no body after the window closes.
			sender.newMessage((byte) 12, (byte) 2).enqueue();
			return true;
		} else if ("closegang".equals(cmd)) {
			reset();
			return true;
		} else if ("pftk".equals(cmd))
		{
			// Both menus open only once a member row has been picked.
			if (selectedItem != null) {
				Widget gs = gang;
				MainMIDlet.showPopup(MainMIDlet.getWidgetFrom(gs, "pfmu"));
			}
			return true;
		} else if ("rmzw".equals(cmd)) {
			if (selectedItem != null) {
				PopupBox pop = MainMIDlet.getWidgetFrom(gang,
						"rmmu");
				MainMIDlet.showPopup(pop);
			}
			return true;
		} else if ("cymenu".equals(cmd)) {
			// When isCurrentScreen accepts the row, the next page is requested with (12,3) and the
			// selection is dropped. Otherwise the row is selected and its "four" and "right" texts
			// are shown on the two labels.
			if (MainFrameController.instance.isCurrentScreen((DataRecord) args[0])) {
				sender.newMessage((byte) 12, (byte) 3).writeShort(
						MainFrameController.instance.nextPage()).enqueue();
				selectedItem = null;
			} else {
				selectedItem = (DataRecord) args[0];
				ActionWidget sttg = (ActionWidget) gang
						.findByName("sttg");
				sttg.setLabel(selectedItem.getString("four"));
				ActionWidget stjb = (ActionWidget) gang
						.findByName("stjb");
				stjb.setLabel(selectedItem.getString("right"));
			}
			return true;
		}
		// 申请加入帮会，
		else if ("sqmenu".equals(cmd)) {
			selectedItem = (DataRecord) args[0];
			return true;
		}

		return super.handleGangCommand(cmd, args);
	}

	@Override
	protected final boolean handleSqgaCommand(Object cmd, Object[] args) {
		Widget sqga = MainMIDlet.getWidget("sqga");
		if (sqga == null) {
			return false;
		} else if ("sqjoy".equals(cmd)) {
			// Message (12,12) carries the id of the row picked with "sqmenu" in the gang window.
			if (selectedItem != null) {
				sender.newMessage((byte) 12, (byte) 12).writeInt(
						selectedItem.getId()).enqueue();
			}
			return true;
		}
		return super.handleSqgaCommand(cmd, args);
	}

	@Override
	public final boolean handleCustomCommand(Object cmd, Object[] args) {

		// This hook is public and acts only while the payfs window exists.
		if (MainMIDlet.getWidget("payfs") == null) {
			return false;
		}
		if ("cz".equals(cmd)) {
			// The record kept here is the one route 5121 and "selectfs" read later. A null
			// argument declines the command before anything is sent.
			footerPanel = (ValueNode) args[0];
			System.out.println("czDataProvider");
			if (footerPanel == null) {
				return false;
			}
			System.out.println("---->" + footerPanel.getString("type"));
			// Message (20,1) carries the record's type string.
			sender.newMessage((byte) 20, (byte) 1)
					.writeString(footerPanel.getString("type")).enqueue();
			return true;
		} else if ("czjl".equals(cmd)) {
			// Message (20,4) is sent with no body.
			sender.newMessage((byte) 20, (byte) 4).enqueue();
			return true;
		}
		return super.handleCustomCommand(cmd, args);
	}
 
	
	@Override
	protected final boolean handlePaymentCommand(Object cmd, Object[] args) {
		boolean b = false;
		Widget w1 = MainMIDlet.getWidget("paylt");
		if (w1 != null) {
			ValueNode owner = w1.getOwner();
			if ("selectfs".equals(cmd)) {
				ValueNode dt = (ValueNode) args[0];
				// The chosen row takes title, type and opt from the panel owner, and opt decides
				// the branch below.
				dt.setValue("title", owner.getString("title"));
				dt.setValue("type", owner.getString("type"));
				String c = owner.getString("opt");
				dt.setValue("opt", c);
				if ("scn".equals(c)) {
					// The rech popup's two fields are emptied. Its text is the owner's desc
					// formatted with the row's money and jyb, and it is bound to the row.
					PopupBox rech = MainMIDlet.setWidgetText("payfs", "rech");
					((TextFieldWidget)rech.findByName("num")).setLabel(null);
					((TextFieldWidget)rech.findByName("psd")).setLabel(null);
					String desc = StringUtil.format(owner.getString("desc"),
							new String[] { dt.getString("money"),
									dt.getString("jyb") });
					((TextReflow) rech.findByName("box")).setText(desc);
					dt.addChild(rech, true);
					MainMIDlet.showPopup(rech);
				} else if ("brw".equals(c)) {
					String pm = dt.getString("pram");
					String args1[] = StringUtil.split(pm, '|');
					for (int i = 0; i < args1.length; i++) {
						String[] ii = StringUtil.splitAny(args1[i], ":=");
						if ("url".equals(ii[0])) {
							String url = "http://" + ii[1];
							MainMIDlet.openUrl(url);

							break;
						}
					}
				} else if ("clt".equals(c)) {
					String message = StringUtil.format(owner.getString("desc"),
							new String[] { dt.getString("money"),
									dt.getString("jyb") });
					// The confirm button carries the action "hfcz(#paylt.datapd)", and the other
					// button closes the alert.
					MainMIDlet
							.showAlertSafe(message, new String[] { "Xác nhận",
									"Quay lại" }, new String[] {
									"hfcz(#paylt.datapd)", "close" });
				} else if ("sms".endsWith(c)) {
					// Message (20,6) carries the row's money text and the device's phone number.
					sender.newMessage((byte) 20, (byte) 6)
							.writeString(dt.getString("money")).writeString(
									MainMIDlet.getPhoneNumber()).enqueue();
				} else if ("pop".endsWith(c)) {
					// Message (20,7), with the same two strings, is sent only for the "dxyhk"
					// type.
					if ("dxyhk".equals(footerPanel.getString("type"))) {
						sender.newMessage((byte) 20, (byte) 7).writeString(
								dt.getString("money")).writeString(
								MainMIDlet.getPhoneNumber()).enqueue();
					}
				}
				return true;
			} else {
				b = super.handlePaymentCommand(cmd, args);
			}
		}
		return b;
	}

	@Override
	protected final boolean handleUnusedCommand(Object cmd, Object[] args) {
		if (MainMIDlet.getWidget("tdlb") == null) {
			return false;
		}
		if ("menu".equals(cmd)) {
			// This works like "cymenu": isCurrentScreen decides between requesting the next page
			// with (16,33) and selecting the row.
			if (MainFrameController.instance.isCurrentScreen((DataRecord) args[0])) {
				// 发送翻页
				sender.newMessage((byte) 16, (byte) 33).writeShort(
						MainFrameController.instance.nextPage()).enqueue();
				selectedItem = null;
			} else {
				selectedItem = (DataRecord) args[0];
			}
			return true;
		} else if ("sliao".equals(cmd)) {
			if (selectedItem != null) {
				ChatPanel.instance.openPrivate(selectedItem.getName());
			}
			return true;
		} else if ("zcsm".equals(cmd)) {
			if (selectedItem != null) {
				// Message (16,32) carries the selected row's id.
				sender.newMessage((byte) 16, (byte) 32).writeInt(
						selectedItem.getId()).enqueue();
			}
			return true;
		} else if ("lookinfo".equals(cmd))
		{
			if(selectedItem != null)
			{
				GameController.instance.getItemMenu();
			}
			return true;
		}else if ("igameinfo".equals(cmd)) // 查看角色游戏信息
		{
			if (selectedItem != null) {
			    // Each of the three info commands needs a selected row and passes that row's id
			    // on.
			    sendCountRequest(selectedItem.getId());
			}
			return true;
		} else if ("iroleinfo".equals(cmd))// 查看角色属性
		{
			if (selectedItem != null) {
				GameController.instance.openMenuPanel(selectedItem.getId());
			}
			return true;
		} else if ("closebsst".equals(cmd)) {
			reset();
			return true;
		}

		return super.handleUnusedCommand(cmd, args);
	}

	@Override
	protected final boolean handleBsstCommand(Object cmd, Object[] args) {
		if (MainMIDlet.getWidget("bsst") == null) {
			return false;
		}
		boolean v = true;
		if ("menu".equals(cmd)) {
			if (MainFrameController.instance.isCurrentScreen((DataRecord) args[0])) {
				String v1 = Player.localPlayer.getString2("optionSTTag");
				// The first byte is 0 when optionSTTag is "wybs" and 1 otherwise, followed by the
				// next page number.
				sender.newMessage((byte) 16, (byte) 29).writeByte(
						"wybs".equals(v1) ? 0 : 1).writeShort(
						MainFrameController.instance.nextPage()).enqueue();
				selectedItem = null;
			} else {
				selectedItem = (DataRecord) args[0];
			}
		} else if ("sliao".equals(cmd)) {
			if (selectedItem != null) {
				ChatPanel.instance.openPrivate(selectedItem.getName());
			}
		} else {
			v = super.handleBsstCommand(cmd, args);
		}
		return v;
	}

	@Override
	protected final boolean handleRankCommand(Object cmd, Object[] args) {
		Widget rank = MainMIDlet.getWidget("pslt");
		if (rank == null) {
			return false;
		}
		if ("seltphbtype".equals(cmd))// 点击切换排行榜
		{
			GameScreen rankw = (GameScreen) rank;
			MainMIDlet.showPopup(rankw.getButton("pspop"));
			return true;
		} else if ("change".equals(cmd)) {
			String title = (String) args[1];
			ActionWidget lblw = (ActionWidget) rank.findByName("phbty");
			// The label shows the title as cut by MainFrameController.cutAtLast with "Bảng xếp
			// hạng". action is then set from args[0], and the column headers and the request
			// follow that kind.
			lblw.setLabel(MainFrameController.cutAtLast(title, "Bảng xếp hạng"));
			action = (String) args[0];
			ActivityScreen.fillColumnHeaders(rank, action);
			ActivityScreen.sendNameAndValue(action, MainFrameController.instance.pageOffset());
			// The pet board alone shows the "petm" fields, and its text box is cleared on every
			// switch; it has no kind tab, so none stays chosen.
			if (action.equals("pet")) {
				FocusableItem tab = ((LayoutPanel) rank.findByName("tabs")).focusedItem;
				if (tab != null)
					tab.setSelected(false);
				rank.findByName("petm0").setVisible(true);
				rank.findByName("petm1").setVisible(true);
				((EditBox) rank.findByName("petm1")).setLabel("");
			} else {
				rank.findByName("petm0").setVisible(false);
				rank.findByName("petm1").setVisible(false);
			}
			return true;
		} else if ("seltdata".equals(cmd)) {
			selectedItem = (DataRecord) args[0];
			// Only pet rows from route 4140 carry a "boss" field. It is copied into petm1 when
			// that box is visible, which "change" allows only for the pet board.
			if (rank.findByName("petm1").isEffectivelyVisible()) {
				((EditBox) rank.findByName("petm1"))
						.setLabel(((DataRecord) selectedItem)
								.getString2("boss")); // 选择数据信息
			}
			return true;
		} else if ("lookmsg".equals(cmd))// 点击查看
		{
			if (selectedItem != null && action != null) {
				// The player boards open the item menu and the pet board asks for pet details by
				// id. Other kinds, such as "fgrade" and "fmoney", do nothing.
				if (action.equals("grade") || action.equals("money")
						|| action.equals("day") || action.equals("time")
						|| action.equals("charm")) {
					GameController.instance.getItemMenu();
				} else if (action.equals("pet")) // 宠物
				{
					EquipmentController.instance.sendIdText(selectedItem
							.getId(), "pet");
				}
			}
			return true;
		} else if ("igameinfo".equals(cmd)) {
			if (selectedItem != null) {
				sendCountRequest(selectedItem.getId());
			}
			return true;
		} else if ("iroleinfo".equals(cmd)) {
			if (selectedItem != null) {
				GameController.instance.openMenuPanel(selectedItem.getId());
			}
			return true;
		} else if ("closephb".equals(cmd)) {
			reset();
			return true;
		}else if ("zsxh".equals(cmd))	// 点击赠送鲜花
		{
			if (selectedItem != null && action != null) {
				// Both gift menus need a picked row and a known ranking kind.
				PopupBox mu = ((GameScreen) rank).getButton("xhmenu");
				MainMIDlet.showPopup(mu);
			}
			return true;
		}else if ("zsegg".equals(cmd))	// 点击赠送鸡蛋
		{
			if (selectedItem != null && action != null) {
				PopupBox mu = ((GameScreen) rank).getButton("eggmenu");
				MainMIDlet.showPopup(mu);
			}
			return true;
		}
		else if ("zs".equals(cmd))	// 点击赠送
		{
			// args[0] is the gift kind and args[1] a decimal id; both go with the selected row's
			// id to sendRequest.
			String st = (String) args[0];
			int id = Integer.parseInt((String) args[1]);
			sendRequest(selectedItem.getId(), st, id);
			return true;
		}
		return super.handleRankCommand(cmd, args);
	}

}
