/*
 * Runs the skill, life-skill, production and stuff screens. Server packets reach onOutgoing by
 * route and build or refresh widget lists on the frames "skll", "scst", "sclt" and "xfxx". The
 * command handlers react to taps by updating selection fields and sending requests through
 * SkillFrame.sender. Production is driven by task 5256192: "andproduce" schedules it, process
 * moves the popup gauge by 2 per tick and sends a request when the gauge fills, and route 1543
 * counts one unit and then either restarts the gauge or ends the batch. Rows in skillTable,
 * skillGrid and m_itemList are matched by index, so all three must keep one order.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.util.Enumeration;

public final class SkillMenuController extends SkillFrame
{
	/**
	 * Category rows read by route 1540, each with "tag", "name" and a "left" copy of the name.
	 * "selectmktype" lists them and "scltback" drops them, so "selectmktype" needs a 1540 packet
	 * first.
	 */
	protected DataRecord[] categories;
	/**
	 * Skill chosen by "tdjn" that waits for a "set" command to bind it to a key. Only a binding
	 * that is actually sent clears it, so after a refused binding the same skill can be tried on
	 * another key.
	 */
	private GameItem pendingSkill;
	/**
	 * Row chosen in the "xfxx" list by "chosxf". Route 1547 writes the new level into its "right"
	 * field, and route 1546 sets it to null before the list is rebuilt.
	 */
	private ValueNode selectedXf;
	/**
	 * Grade number used to build the keys "pj<n>", "pjnum<n>" and "pknum<n>". 0 means no grade and
	 * selects the "pjnum0" value. initGaugeBar raises it to 1 for graded products, and "selectpj"
	 * sets it from the popup.
	 */
	byte pjIndex;
	
	public SkillMenuController()
	{
		pjIndex = 0;
	}


	/**
	 * Creates SkillFrame.instance as a SkillMenuController on the first call and returns the same
	 * object on each later call, so the selection fields live on that one object.
	 */
	public static SkillFrame refreshProduceLabels()
	{
		if (SkillFrame.instance == null)
			SkillFrame.instance = new SkillMenuController();
		return SkillFrame.instance;
	}

	/**
	 * Fills "fbli" with four fixed rows, one for each key passed through Player.getSkillName. Each
	 * row stores its position 0..3 under "index", the same key that "chosjj" reads.
	 */
	private static void fillSkillTabs(Widget menu2)
	{
		LayoutPanel off = (LayoutPanel)menu2.findByName("fbli");
		off.invalidateAncestors();
		String[] fbj = { "fbjx00", "fbjx01", "fbjx02", "fbjx03" };
		for (int i = 0; i < fbj.length; ++i) {
			String skillTag = fbj[i];
			skillTag = Player.getSkillName(skillTag);
			ValueNode walker = new ValueNode();
			walker.setValue("left", skillTag);
			walker.setInt("index", i);
			off.addItem(walker);
		}
		// Laying out and firing the first row selects it as a tap would, so its command fills the
		// dependent pane. If the list is empty, nothing is selected.
		if (off.firstSelectable() != null) {
			off.firstSelectable().onLayout();
			off.firstSelectable().fireAction();
		}
	}

	/**
	 * Rebuilds the "xfli" list from skillTable. The row's "id" is the table index as a string, and
	 * the "chosxf" handlers parse it back to index skillGrid and m_itemList, so those arrays must
	 * stay parallel to skillTable.
	 */
	private static void fillXfList(Widget menu2)
	{
		LayoutPanel off = (LayoutPanel)menu2.findByName("xfli");
		off.invalidateAncestors();
		// Example: skillTable row 2 = {tag, 5} gives a row with id "2", that tag, icon "<skill
		// icon>.cpng", left set to the tag's text, and right = 5.
		for (int i = 0; i < Player.localPlayer.skillTable.length; ++i) {
			ValueNode walker = new ValueNode();
			String skillTag = (String)((Player.localPlayer.skillTable)[i])[0];
			int level = ((Integer)((Player.localPlayer.skillTable)[i])[1]).intValue();
			walker.setValue("id", new StringBuffer().append(i).toString());
			walker.setValue("tag", skillTag);
			walker.setValue("icon", new StringBuffer().append(TextConfig.getSkillIcon(skillTag)).append(".cpng").toString());

			// Only row 0 gets the prefix, which marks the first table entry.
			walker.setValue("left", new StringBuffer().append((i == 0) ? "Ch\u00ednh: " : "").append(TextConfig.getSkillText(skillTag)).toString());
			walker.setInt("right", level);
			off.addItem(walker);
		}
		if (off.firstSelectable() != null) {
			off.firstSelectable().onLayout();
			off.firstSelectable().fireAction();
		}
	}

	/**
	 * Redraws the product panel of "sclt" from selectedProduct and pjIndex: icon, name, grade row,
	 * the material list with "num/need" counts, and the quantity controls. With no product, it
	 * hides those parts and sets the counters and gauge to 0. Call it after any change to
	 * selectedProduct or pjIndex and after production ends.
	 */
	private void initGaugeBar()
	{
		Widget menu2 = MainMIDlet.getWidget("sclt");
		// Packets and ticks can arrive after the frame has closed, so a missing frame is a quiet
		// return.
		if (menu2 == null)
			return;
		if (selectedProduct == null) {
			menu2.findByName("pftb").setVisible(false);
			menu2.findByName("pfname").setVisible(false);
			menu2.findByName("pjtx").setVisible(false);
			menu2.findByName("pjty").setVisible(false);
			((LayoutPanel)menu2.findByName("pfxst")).invalidateAncestors();
			((ActionWidget)menu2.findByName("maxnum")).setLabel("0");
			((ActionWidget)menu2.findByName("hlz")).setLabel("0");
			((ActionWidget)menu2.findByName("scnum")).setLabel("0");
			((SliderBox)menu2.findByName("gaug")).setValue(0);
			return;
		}
		Widget pftb = menu2.findByName("pftb");
		pftb.setVisible(true);
		pftb.findByName("icon").setAttribute("icon", selectedProduct.getIcon());
		Widget pfname = menu2.findByName("pfname");
		pfname.setVisible(true);
		((ActionWidget)pfname).setLabel(selectedProduct.getName());
		// Products with flag 1 have grades, so the grade row is shown only for them. Other
		// products use the grade-less 0 keys.
		boolean flagpj = selectedProduct.getByte("flag") == 1;
		menu2.findByName("pjtx").setVisible(flagpj);
		Widget pjty = menu2.findByName("pjty");
		pjty.setVisible(flagpj);
		if (flagpj) {
			// A graded product needs a real grade, so 0 becomes grade 1. The label is copied from
			// the item "pj<n>" in the "clpj" popup.
			if (pjIndex == 0) {
				pjIndex = 1;
			}
			PopupBox clpj = ((Menu2)menu2).getPopupByName("clpj");
			String pjtext = ((FocusableItem)clpj.findByName(new StringBuffer().append("pj").append(pjIndex).toString())).getLabel();
			((ActionWidget)pjty).setLabel(pjtext);
		}
		LayoutPanel pfxst = (LayoutPanel)menu2.findByName("pfxst");
		pfxst.invalidateAncestors();
		ChainHead clist = (ChainHead)selectedProduct.getValue("clist");
		DataRecord record = (DataRecord)clist.getFirst();
		while (record != null) {
			record.setString("up", record.getName());
			// A material with flag 0 has one need value, "pknum0". Other materials use
			// "pknum<pjIndex>". Example: num 3, pjIndex 2 and pknum2 = 5 give down = "3/5".
			String pknumb = (record.getInt2("flag") == 0) ? record.getString2("pknum0") : record.getString2(new StringBuffer().append("pknum").append(pjIndex).toString());
			record.setString("down", new StringBuffer().append(record.getString2("num")).append("/").append(pknumb).toString());
			pfxst.addItem(record);
			record = (DataRecord)record.getNext();
		}
		// Maximum count that can be made at the current grade. For a product without grades,
		// pjIndex is 0 here, so "pjnum0" is read.
		int maxnum = selectedProduct.getInt2(new StringBuffer().append("pjnum").append(pjIndex).toString());
		((ActionWidget)menu2.findByName("maxnum")).setLabel(new Integer(maxnum).toString());
		((ActionWidget)menu2.findByName("hlz")).setLabel(new Integer(selectedProduct.getInt2("hlz")).toString());
		((TextFieldWidget)menu2.findByName("scnum")).setLabel((maxnum > 0) ? "1" : "0");
		// The first argument of setRange acts as the slider position, as "min", "max" and "onac"
		// show. setRange(1, maxnum) therefore starts the slider at 1, which matches the "1"
		// quantity label.
		if (maxnum == 0)
			((SliderBox)menu2.findByName("gaug")).setValue(0);
		else
			((SliderBox)menu2.findByName("gaug")).setRange(1, maxnum);
	}

	/**
	 * Handles only task 5256192. Other task ids go to SkillFrame.
	 */
	@Override
	public final boolean process(int subTaskId)
	{
		boolean result = true;
		switch (subTaskId)
		{
		case 5256192:
			// production progress tick while the "stpr" popup is shown
			if (MainMIDlet.getWidget("sclt") == null) {
				return true;
			}
			Widget popup = UiLoader.getCurrentPopup();
			// Only the "stpr" popup's owner carries curgauge and maxgauge. That owner is the
			// selectedProduct passed in by "andproduce".
			if ((popup != null) && ("stpr".equals(popup.name))) {
				ValueNode owner = popup.getOwner();
				int cur = owner.getInt("curgauge");
				int max = owner.getInt("maxgauge");
				// The gauge moves 2 steps per tick. With maxgauge 100 from "andproduce", it fills
				// after 50 ticks of the 160 period given to schedule.
				if (cur < max)
				{
					cur += 2;
					// A full gauge sends one produce request with the product id and pjIndex. cur
					// is then clamped to max, so cur < max stays false and no second request is
					// sent until route 1543 sets curgauge back to 0.
					if (cur >= max) {
						DataRecord p1 = (DataRecord)owner;

						SkillFrame.sender.newMessage((byte)6, (byte)7).writeInt(p1.getId()).writeByte(pjIndex).enqueue();

						cur = max;
					}
					owner.setInt("curgauge", cur);
					((SliderBox)popup.findByName("gaug")).setRange(cur, max);
					((SliderBox)popup.findByName("gaug")).setLabel(new StringBuffer().append(cur).toString());
				}
			}
			result = false;
			break;
		default:
			result = super.process(subTaskId);
		}
		return result;
	}

	/**
	 * Handles server packets by route. Each case reads its fields in wire order, so reads must not
	 * be reordered, added or dropped. Unknown routes go to SkillFrame.
	 */
	@Override
	public final boolean onOutgoing(Packet pkt)
	{
		boolean result = true;
		switch (pkt.getRoute())
		{
		// Life-skill list: opens "scst", adds each record to "nlist", and fills the detail fields
		// from the first record only.
		case 1538:
		{
			// Cleared so that the first loaded record becomes selectedItem. Later records then hit
			// the continue and skip the detail setup.
			selectedItem = null;
			Widget menu2 = MainMIDlet.createPopupShown("scst", Player.localPlayer);
			LayoutPanel off = (LayoutPanel)menu2.findByName("nlist");
			byte count = pkt.readByte();

			DataRecord[] skills = new DataRecord[count];
			for (int k = 0; k < count; ++k) {
				skills[k] = new DataRecord();
				skills[k].load(pkt.body.input, "pskil");
				skills[k].setString("icon", new StringBuffer().append(TextConfig.getGlobalIcon(skills[k].getString2("tag"))).append(".cpng").toString());
				skills[k].setString("left", skills[k].getString2("name"));
				skills[k].setString("right", skills[k].getString2("grade"));
				off.addItem(skills[k]);
				if (selectedItem != null)
					continue;

				selectedItem = skills[k];
				((EditBox)menu2.findByName("pslver")).setLabel(selectedItem.getString2("slver"));
				((EditBox)menu2.findByName("pexp")).setLabel(selectedItem.getString2("exp"));
				StringBuffer sb = new StringBuffer();
				// Detail text is a proficiency line "sld/msld" (e.g. sld 40, msld 100 gives
				// "40/100"), a break, then the translated "lifeskill_<tag>" text.
				sb.append(new StringBuffer().append("Độ thành thạo：").append(selectedItem.getInt2("sld")).append("/").append(selectedItem.getInt2("msld")).toString()).append("<br/>");
				sb.append(UiLoader.translate(new StringBuffer().append("lifeskill_").append(selectedItem.getString2("tag")).toString()));
				((TextReflow)menu2.findByName("desc")).setText(sb.toString());
				// A grade of 0 or below shows "study" and hides "upgra"; a positive grade swaps
				// them.
				byte grade = (byte)selectedItem.getInt("grade");
				String[] shownIds = { (grade <= 0) ? "study" : "upgra" };
				String[] hiddenIds = { (grade > 0) ? "study" : "upgra" };
				MainFrameController.instance.setComponentsVisible(menu2, shownIds, hiddenIds);
			}

			break;
		}
		// Refreshes the life skill shown in "scst". The new record is copied over selectedItem, so
		// this needs that popup open and selectedItem set by route 1538 or "sclb".
		case 1539:
		{
			Widget menu2 = MainMIDlet.getWidget("scst");
			DataRecord pskil = new DataRecord();
			pskil.load(pkt.body.input, "pskil");
			pskil.copyTo(selectedItem);
			selectedItem.setString("left", selectedItem.getString2("name"));
			selectedItem.setString("right", selectedItem.getString2("grade"));
			((EditBox)menu2.findByName("pslver")).setLabel(selectedItem.getString2("slver"));
			((EditBox)menu2.findByName("pexp")).setLabel(selectedItem.getString2("exp"));
			Player.localPlayer.registerTag(pskil);
			StringBuffer sb = new StringBuffer();
			sb.append(new StringBuffer().append("Độ thành thạo：").append(selectedItem.getInt2("sld")).append("/").append(selectedItem.getInt2("msld")).toString()).append("<br/>");
			sb.append(UiLoader.translate(new StringBuffer().append("lifeskill_").append(selectedItem.getString2("tag")).toString()));
			((TextReflow)menu2.findByName("desc")).setText(sb.toString());
			byte grade = (byte)selectedItem.getInt("grade");
			String[] shownIds = { (grade <= 0) ? "study" : "upgra" };
			String[] hiddenIds = { (grade > 0) ? "study" : "upgra" };
			MainFrameController.instance.setComponentsVisible(menu2, shownIds, hiddenIds);

			break;
		}
		// Opens "sclt" for currentTag, shows the category controls, and stores the category list.
		// No product is selected until route 1541 delivers a page.
		case 1540:
		{
			selectedProduct = null;
			Widget menu2 = MainMIDlet.openFrame("sclt", null);
			//Tên kỹ năng hiện tại
			((ActionWidget)menu2.findByName("skna")).setLabel(TextConfig.getGlobalTextOrEmpty(currentTag));

			((ActionWidget)menu2.findByName("mkty")).setLabel("Hãy chọn loại");
			((ActionWidget)menu2.findByName("pjty")).setLabel("Hãy chọn phẩm cấp");
			String[] pys = { "mkty", "fltx" };
			MainFrameController.instance.setComponentsVisible(menu2, pys, null);
			// Wire order: a short count, then a tag string and a name string for each category.
			short types = pkt.readShort();
			categories = new DataRecord[types];
			for (int i = 0; i < types; ++i) {
				categories[i] = new DataRecord();
				categories[i].setString("tag", pkt.readString());
				categories[i].setString("name", pkt.readString());
				categories[i].setString("left", categories[i].getString2("name"));
			}

			break;
		}
		// A product page: two paging shorts and a count, then for each product its id, name, icon,
		// hlz, material list, flag and per-grade maximums.
		case 1541:
		{
			Widget menu2 = MainMIDlet.getWidget("sclt");
			if (menu2 == null) {
				return true;
			}

			LayoutPanel llt = (LayoutPanel)menu2.findByName("pflst");
			// Java evaluates arguments left to right, so the first short read goes to the second
			// parameter of updatePageLabel.
			MainFrameController.instance.updatePageLabel(llt, pkt.readShort(), pkt.readShort(), menu2.findByName("pag"));
			short amount = pkt.readShort();
			for (int i = 0; i < amount; ++i) {
				DataRecord record = new DataRecord();
				record.setInt2("id", pkt.readInt());
				record.setString("name", pkt.readString());
				record.setString("icon", pkt.readString());
				record.setInt2("hlz", pkt.readShort());
				byte cnums = pkt.readByte();
				ChainHead clist = new ChainHead();
				for (int j = 0; j < cnums; ++j) {
					DataRecord txt = new DataRecord();
					txt.setString("name", pkt.readString());
					txt.setString("icon", pkt.readString());
					txt.setInt2("num", pkt.readByte());
					byte flag = pkt.readByte();
					txt.setInt2("flag", flag);
					// Graded materials (flag 1) carry three need values. Example: shorts 2, 4, 6
					// set pknum1 = 2, pknum2 = 4 and pknum3 = 6. Other materials carry a single
					// pknum0.
					if (flag == 1) {
						for (int n = 1; n <= 3; ++n) {
							txt.setInt2(new StringBuffer().append("pknum").append(n).toString(), pkt.readShort());
						}
					}
					else
						txt.setInt2("pknum0", pkt.readShort());
					clist.add(txt);
				}
				record.setValue("clist", clist);
				byte flag = pkt.readByte();
				record.setInt2("flag", flag);
				// Products follow the same rule: flag 1 reads pjnum1..pjnum3, and any other flag
				// reads only pjnum0.
				if (flag == 1) {
					for (int j = 1; j <= 3; ++j) {
						record.setInt2(new StringBuffer().append("pjnum").append(j).toString(), pkt.readShort());
					}
				}
				else
					record.setInt2("pjnum0", pkt.readShort());
				record.setValue("left", record.getValue("name"));
				llt.addItem(record);
				// Only an empty selection is filled, so the first product of the page is chosen.
				// 1540 and "flselect" clear selectedProduct before pages arrive.
				if (selectedProduct == null) {
					selectedProduct = record;
				}
			}
			MainFrameController.instance.refreshMoreItem(llt);
			// Reset so that initGaugeBar picks the default grade for the newly selected product.
			pjIndex = 0;
			initGaugeBar();

			break;
		}
		// Reply to one produce request. Action 1 carries new proficiency for selectedItem. The
		// rest updates material counts by name, lowers the makeable count for the grade, and moves
		// the batch on by one unit.
		case 1543:
		{
			byte action = pkt.readByte();
			if (action == 1) {
				selectedItem.setInt2("sld", pkt.readInt());
				selectedItem.setString("right", new StringBuffer().append(selectedItem.getInt2("sld")).append("/").append(selectedItem.getInt2("msld")).toString());
			}
			// Without the frame, the material and batch fields stay unread and the packet is
			// dropped.
			Widget menu2 = MainMIDlet.getWidget("sclt");
			if (menu2 == null) {
				return true;
			}
			byte type = pkt.readByte();
			ChainHead clist = (ChainHead)selectedProduct.getValue("clist");
			for (int k = 0; k < type; ++k) {
				String middle1 = pkt.readString();
				pkt.readString();
				DataRecord record = (DataRecord)clist.getFirst();
				while ((record != null) && (!middle1.equals(record.getName()))) {
					record = (DataRecord)record.getNext();
				}
				if (record == null)
					continue;
				record.setInt2("num", pkt.readByte());
				byte flag = pkt.readByte();
				record.setInt2("flag", flag);
				if (flag == 1) {
					for (int j = 1; j <= 3; ++j) {
						record.setInt2(new StringBuffer().append("pknum").append(j).toString(), pkt.readShort());
					}
				}
				else
					record.setInt2("pknum0", pkt.readShort());
			}

			int pjnum = selectedProduct.getInt2(new StringBuffer().append("pjnum").append(pjIndex).toString());
			// Lowers the makeable count for the current grade, but not below 0: 3 becomes 2, and 0
			// stays 0.
			if (pjnum > 0) --pjnum;
			selectedProduct.setInt2(new StringBuffer().append("pjnum").append(pjIndex).toString(), pjnum);
			int curnum = selectedProduct.getInt("curnum");
			int maxnum = selectedProduct.getInt("maxnum");
			// curnum and maxnum are the batch counters set by "andproduce". Example with maxnum 3:
			// replies one and two store curnum, show "1/3" and "2/3", and reset curgauge to 0 so
			// process fills the gauge again. Reply three reaches 3, which closes the popup,
			// removes the tick task and redraws the panel.
			if (curnum < maxnum)
				if (++curnum >= maxnum) {
					MainMIDlet.closePopup();
					TaskWorker.incWorker.removeTask(this, 5256192);
					initGaugeBar();
				}
				else {
					selectedProduct.setInt("curnum", curnum);
					selectedProduct.setValue("numb", new StringBuffer().append(curnum).append("/").append(maxnum).toString());
					selectedProduct.setInt("curgauge", 0);
					((SliderBox)UiLoader.getCurrentPopup().findByName("gaug")).setLabel("0");
				}
			break;
		}
		// Stuff list: each row holds a key, exp and price, stored as strings in m_itemList rows
		// {key, exp, price}. Row 0 seeds "stexp" and "stpri", and "xfxx" opens with its list built
		// from skillTable.
		case 1546:
		{
			int size = pkt.readShort();
			m_itemList = new Object[size][3];
			for (int i = 0; i < size; ++i) {
				String key = pkt.readString();
				int exp = pkt.readInt();
				int price = pkt.readInt();
				m_itemList[i][0] = key;
				m_itemList[i][1] = new StringBuffer().append(exp).toString();
				m_itemList[i][2] = new StringBuffer().append(price).toString();
			}
			Player.localPlayer.setValue("stexp", m_itemList[0][1]);
			Player.localPlayer.setValue("stpri", m_itemList[0][2]);
			selectedXf = null;
			fillXfList(MainMIDlet.openFrame("xfxx", Player.localPlayer));

			break;
		}
		// A stuff level-up. It updates the matching m_itemList row and skillTable level. The row
		// index also picks the "xf<row>" key and the skillGrid row, so m_itemList, skillTable and
		// skillGrid must share one order.
		case 1547:
		{
			String stuffName = pkt.readString();
			int level = pkt.readInt();
			int stuffExp = pkt.readInt();
			int stuffPrice = pkt.readInt();

			int row;
			// The break stops row at the matching entry. When no key matches, row ends at
			// m_itemList.length.
			for (row = 0; row < m_itemList.length; ++row) {
				if (!m_itemList[row][0].equals(stuffName))
					continue;
				m_itemList[row][1] = new StringBuffer().append(stuffExp).toString();
				m_itemList[row][2] = new StringBuffer().append(stuffPrice).toString();
				break;
			}
			// an unknown tag falls back to the first row
			if (row >= m_itemList.length)
				row = 0;
			// skillTable has its own tag column, so the level is found there by tag and not by
			// row.
			for (int j = 0; j < Player.localPlayer.skillTable.length; ++j) {
				if (!Player.localPlayer.skillTable[j][0].equals(stuffName))
					continue;

				Player.localPlayer.skillTable[j][1] = new Integer(level);
				break;
			}

			Player.localPlayer.setValue("stexp", m_itemList[row][1]);
			Player.localPlayer.setValue("stpri", m_itemList[row][2]);

			// Example: row 2 notifies the key "xf2".
			Player.localPlayer.notifyChanged(new StringBuffer().append("xf").append(row).toString());
			// Everything below only updates screens, so it is skipped when "xfxx" is closed.
			if (MainMIDlet.getWidget("xfxx") == null) break;
			// the skills page under it lists the arts' levels too, in the same order
			Menu2 under = UiLoader.getCanvas().getScreen().getPreviousPage();
			if ("skll".equals(under.name)) {
				Widget xf = ((LayoutPanel)under.findByName("xfli")).getFirstChild();
				// Steps through the siblings from the first child to reach the widget at position
				// row.
				for (int i = 0; i < row; ++i)
					xf = xf.nextSibling;
				xf.getOwner().setInt("right", level);
			}
			// stuffExp holds a level here, just as "chosxf" fills it from the row's "right" level.
			this.stuffExp = level;
			this.stuffName = stuffName;
			selectedXf.setInt("right", level);
			// Only items in this skillGrid row whose "caus" is 1 get their icon reset.
			for (int i = 0; i < (Player.localPlayer.skillGrid[row]).length; ++i) {
				int zb = (Player.localPlayer.skillGrid[row])[i];
				GameItem zbitem = (GameItem)Player.localPlayer.itemList2.get(new Integer(zb));
				if (zbitem.getByte("caus") != 1) continue;
				((BaseImage)zbitem.getIcon()).reset();
			}

			break;
		}
		default:
			result = super.onOutgoing(pkt);
		}
		return result;
	}

	/**
	 * Only "go" is handled: the target "skll" builds the skill frame, other targets go to
	 * SkillFrame, and commands other than "go" return false.
	 */
	@Override
	public final boolean handleSkillCommand(Object command, Object[] args)
	{
		boolean result = false;
		GameItem zbitem;
		if ("go".equals(command))
		{
			if ("skll".equals((String)args[0]))
			{
				focusSkill = null;
				selectedItem = null;

				// Three fresh GameItem slots per shortcut key, under "xkey", "fbjn" and "qtjn",
				// are set on the player before the frame opens. The loop after openFrame copies
				// bound skills into them.
				for (int i = 0; i < SkillFrame.shortcutKeys.length; ++i) {
					Player.localPlayer.setValue(new StringBuffer().append("xkey").append(SkillFrame.shortcutKeys[i]).toString(), (Object)new GameItem());
				}
				for (int i = 0; i < SkillFrame.shortcutKeys.length; ++i) {
					Player.localPlayer.setValue(new StringBuffer().append("fbjn").append(SkillFrame.shortcutKeys[i]).toString(), (Object)new GameItem());
				}
				for (int i = 0; i < SkillFrame.shortcutKeys.length; ++i) {
					Player.localPlayer.setValue(new StringBuffer().append("qtjn").append(SkillFrame.shortcutKeys[i]).toString(), (Object)new GameItem());
				}
				Menu2 menu = MainMIDlet.openFrame("skll", Player.localPlayer);
				// Restores each bound key; a missing id or id 0 leaves the slot empty. An id not
				// in itemList2 is looked up with findItemById and kept only if a fabao item exists
				// with level at least the skill's grade, so grade 12 against fabao level 10 leaves
				// the slot empty.
				for (int i = 0; i < SkillFrame.shortcutKeys.length; ++i) {
					Integer oldId = (Integer)SkillFrame.shortcutMap.get(new Integer(SkillFrame.shortcutKeys[i]));
					if ((oldId == null) || (oldId.intValue() == 0))
						continue;

					GameItem p = (GameItem)Player.localPlayer.itemList2.get(oldId);
					if (p == null) {
						p = Player.localPlayer.findItemById(oldId.intValue());
						if (p != null) {
							DataRecord fabao = Player.getFabaoItem();
							if ((fabao == null) || (fabao.isEmpty())) {
								p = null;
							} else {
								int fb_level = fabao.getInt2("level");
								if (p.getShort("grade") > fb_level) {
									p = null;
								}
							}
						}
					}
					// Skills whose "caus" is 0 are never copied into a slot.
					if ((p == null) || (p.getByte("caus") == 0)) continue;
					zbitem = (GameItem)Player.localPlayer.getValue(new StringBuffer().append("xkey").append(SkillFrame.shortcutKeys[i]).toString());
					p.copyTo(zbitem);
					zbitem.notifyChange();
					zbitem = (GameItem)Player.localPlayer.getValue(new StringBuffer().append("fbjn").append(SkillFrame.shortcutKeys[i]).toString());
					p.copyTo(zbitem);
					zbitem.notifyChange();
					zbitem = (GameItem)Player.localPlayer.getValue(new StringBuffer().append("qtjn").append(SkillFrame.shortcutKeys[i]).toString());
					p.copyTo(zbitem);
					zbitem.notifyChange();
				}

				fillXfList(menu);
				LayoutPanel scil = (LayoutPanel)menu.findByName("scil");
				Enumeration scien = Player.localPlayer.tagMap.elements();
				while (scien.hasMoreElements())
				{
					DataRecord skill = (DataRecord)scien.nextElement();
					// A null element ends the walk early.
					if (skill == null) {
						break;
					}
					skill.setString("icon", new StringBuffer().append(TextConfig.getGlobalIcon(skill.getString2("tag"))).append(".cpng").toString());
					skill.setString("left", skill.getName());
					skill.setString("right", skill.getGrade());
					scil.addItem(skill);
				}
				if (scil.firstSelectable() != null) {
					scil.firstSelectable().onLayout();
					scil.firstSelectable().fireAction();
				}
				fillSkillTabs(menu);
				LayoutPanel others = (LayoutPanel)menu.findByName("others");
				others.invalidateAncestors();
				Enumeration otien = Player.localPlayer.itemList2.elements();
				while (otien.hasMoreElements())
				{
					zbitem = (GameItem)otien.nextElement();
					if (zbitem == null) {
						break;
					}
					// Only items with nonzero "caus" and type "fq", "bp" or "qt" join "others".
					// Among them, "bdjn" items get a "qtd" button that cannot be cloned.
					if (zbitem.getByte("caus") == 0)
						continue;
					String type = zbitem.getString2("type");

					if (("fq".equals(type)) || ("bp".equals(type)) || ("qt".equals(type))) {
						zbitem.setString("left", zbitem.getName());
						zbitem.setString("right", zbitem.getGrade());
						Widget w = others.addItem(zbitem);
						w = w.findByName("qtd");
						if ((w instanceof ButtonBox))
						{
							if ("bdjn".equals(zbitem.getString2("zylx")))
								((ButtonBox)w).setCloneable(false);
							else
								((ButtonBox)w).setCloneable(true);
						}
					}
				}
				// Clears the other description before the first row is fired, since that row's
				// action fills it again.
				menu.getOwner().setValue("odess", "");
				if (others.firstSelectable() != null) {
					others.firstSelectable().onLayout();
					others.firstSelectable().fireAction();
				}
				// While the guide is active, the guide step points at the first "skit" toggle.
				if (GuideHandler.getInstance().guideActive) {
					ToggleGroup skit = (ToggleGroup)menu.findByName("skit");
					Toggle xfk = (Toggle)skit.getFirstChild();
					menu.getListener().setGuideTarget(xfk);
				}
				return true;
			}
			result = super.handleSkillCommand(command, args);
		}
		return result;
	}

	/**
	 * Commands from the "skll" frame. Returns false when that frame is closed, true for the
	 * commands handled here, and hands unknown ones to SkillFrame.
	 */
	@Override
	public final boolean handleSkillMenu(Object command, Object[] args)
	{
		boolean result = false;
		Widget menu2 = MainMIDlet.getWidget("skll");
		if (menu2 != null)
		{
			GameItem p;
			ValueNode owner = menu2.getOwner();
			if ("shelp".equals(command))
			{
				// Shows the help popup that matches the selected tab, whichever of "xf", "sc" and
				// "ot" it is.
				if (((FocusableItem)menu2.findByName("xf")).isSelected()) {
					MainMIDlet.showWidget(MainMIDlet.getWidgetFrom(menu2, "xfhelp"));
				} else if (((FocusableItem)menu2.findByName("sc")).isSelected()) {
					MainMIDlet.showWidget(MainMIDlet.getWidgetFrom(menu2, "schelp"));
				} else if (((FocusableItem)menu2.findByName("ot")).isSelected()) {
					MainMIDlet.showWidget(MainMIDlet.getWidgetFrom(menu2, "othelp"));
				}

				result = true;
			}
			else if ("gxfi".equals(command))
			{
				this.focusSkill = null;
				// The row's "id" is the skillTable index that buildStuffDescription receives.
				owner.setValue("desc", SkillFrame.buildStuffDescription(Integer.parseInt(((ValueNode)args[0]).getString("id"))));
				result = true;
			}
			else if ("gdes".equals(command))
			{
				// "gdes" fills "desc" and clears "odess"; "odes" does the reverse, so only one
				// description pane shows text at a time.
				this.focusSkill = null;
				p = (GameItem)args[0];
				this.focusSkill = p;
				owner.setValue("desc", p.getSkillDesc());
				owner.setValue("odess", "");
				result = true;
			}
			else if ("odes".equals(command))
			{
				p = (GameItem)args[0];
				this.focusSkill = p;
				owner.setValue("odess", p.getSkillDesc());
				owner.setValue("desc", "");
				result = true;
			}
			else if ("chosxf".equals(command))
			{
				// Rebuilds "skit" from the skillGrid row given by the row's "id". "bdjn" and
				// "huic" skills get a "tz" button that cannot be cloned, the same kinds that "set"
				// refuses to bind.
				this.focusSkill = null;
				int id = Integer.parseInt(((ValueNode)args[0]).getString("id"));
				LayoutPanel skit = (LayoutPanel)menu2.findByName("skit");
				skit.invalidateAncestors();
				for (int i = 0; i < (Player.localPlayer.skillGrid[id]).length; ++i) {
					int zbid = (Player.localPlayer.skillGrid[id])[i];
					GameItem zbitem = (GameItem)Player.localPlayer.itemList2.get(new Integer(zbid));
					Widget w = skit.addItem(zbitem);
					w = w.findByName("tz");
					if ((w instanceof ButtonBox)) {
						ButtonBox btn = (ButtonBox)w;
						if ("bdjn".equals(zbitem.getString2("zylx")) || "huic".equals(zbitem.getString2("zylx")))
							btn.setCloneable(false);
						else
							btn.setCloneable(true);
					}
				}
				result = true;
			}
			else if ("tdjn".equals(command)) {
				pendingSkill = (GameItem)args[0];
				result = true;
			}
			else if ("set".equals(command))
			{
				// Binds pendingSkill to key args[0]. It refuses with an alert when a "fb" skill
				// has no fabao item of at least its grade (e.g. grade 5 against level 3), when
				// "caus" is 0, or when zylx is "bdjn" or "huic".
				if (pendingSkill == null) {
					result = true;
				} else {
					Integer id = Integer.valueOf((String)args[0]);
					if ("fb".equals(pendingSkill.getString2("type"))) {
						DataRecord fabao = Player.getFabaoItem();
						result = (fabao == null) || (fabao.isEmpty()) || (fabao.getInt2("level") < pendingSkill.getShort("grade"));
					} else {
						result = false;
					}
					if (result) {
						MainMIDlet.showAlertSafe(UiLoader.translate("shortkey_msg0"), new String[] { "Quay lại" }, new String[] { "close" });

						result = true;
					} else if (pendingSkill.getByte("caus") == 0) {
						MainMIDlet.showAlertSafe(UiLoader.translate("shortkey_msg0"), new String[] { "Quay lại" }, new String[] { "close" });

						result = true;
					} else {
						String zylx = pendingSkill.getString2("zylx");
						if (("bdjn".equals(zylx)) || ("huic".equals(zylx))) {
							MainMIDlet.showAlertSafe(UiLoader.translate("shortkey_msg1"), new String[] { "Quay lại" }, new String[] { "close" });

							result = true;
						}
						else
						{
							// The packet holds a short key count, then for each key in
							// shortcutKeys order the key and its bound id, or 0.
							SkillFrame.shortcutMap.put(id, new Integer(pendingSkill.getId()));
							Packet pkt = SkillFrame.sender.newMessage((byte)2, (byte)22);
							pkt.writeShort(SkillFrame.shortcutKeys.length);
							for (int i = 0; i < SkillFrame.shortcutKeys.length; ++i) {
								pkt.writeInt(SkillFrame.shortcutKeys[i]);
								Integer oldId = (Integer)SkillFrame.shortcutMap.get(new Integer(SkillFrame.shortcutKeys[i]));
								if (oldId == null)
									pkt.writeInt(0);
								else {
									pkt.writeInt(oldId.intValue());
								}
							}
							pkt.enqueue();
							GameItem zbitem = (GameItem)Player.localPlayer.getValue(new StringBuffer().append("xkey").append(args[0]).toString());
							pendingSkill.copyTo(zbitem);
							zbitem.notifyChange();
							zbitem = (GameItem)Player.localPlayer.getValue(new StringBuffer().append("fbjn").append(args[0]).toString());
							pendingSkill.copyTo(zbitem);
							zbitem.notifyChange();
							zbitem = (GameItem)Player.localPlayer.getValue(new StringBuffer().append("qtjn").append(args[0]).toString());
							pendingSkill.copyTo(zbitem);
							zbitem.notifyChange();
							// Cleared only on this success path; a refusal keeps the skill
							// pending.
							pendingSkill = null;
							result = true;
						}
					}
				}
			}
			else if ("sclb".equals(command)) {
				// Picking a life skill clears currentType and selectedProduct and sets currentTag,
				// which "useskill" reads.
				currentType = "";
				selectedProduct = null;
				selectedItem = (DataRecord)args[0];
				currentTag = selectedItem.getString2("tag");
				StringBuffer sb = new StringBuffer();
				sb.append(new StringBuffer().append("Độ thành thạo：").append(selectedItem.getInt2("sld")).append("/").append(selectedItem.getInt2("msld")).toString()).append("<br/>");
				sb.append(UiLoader.translate(new StringBuffer().append("lifeskill_").append(currentTag).toString()));
				((TextReflow)menu2.findByName("scdesc")).setText(sb.toString());
				result = true;
			}
			else if ("useskill".equals(command)) {
				if ((currentTag == null) || ("".equals(currentTag))) {
					return true;
				}
				// The tags "sl", "fm" and "ck" send request (6,9) with the tag. Nothing is sent
				// while task 5256448 is scheduled, and pendingTag keeps the tag that was sent.
				if (("sl".equals(currentTag)) || ("fm".equals(currentTag)) || ("ck".equals(currentTag))) {
					if (TaskWorker.incWorker.hasTask(this, 5256448)) {
						return true;
					}
					pendingTag = currentTag;
					SkillFrame.sender.newMessage((byte)6, (byte)9).writeString(pendingTag).enqueue();
					result = true;
				}

				else if ("pr".equals(currentTag)) {
					selectedProduct = null;
					Menu2 menu = MainMIDlet.openFrame("sclt", null);
					((ActionWidget)menu.findByName("skna")).setLabel(TextConfig.getGlobalTextOrEmpty(currentTag));
					((ActionWidget)menu.findByName("mkty")).setLabel("Hãy chọn loại");
					((ActionWidget)menu.findByName("pjty")).setLabel("Hãy chọn phẩm cấp");
					String[] ids = { "mkty", "fltx", "pjtx", "pjty" };
					MainFrameController.instance.setComponentsVisible(menu, null, ids);
					LayoutPanel llt = (LayoutPanel)menu.getItem("fllt").findByName("flist");
					llt.invalidateAncestors();
					MainFrameController.instance.resetState();
					SkillFrame.sender.newMessage((byte)6, (byte)5).writeString(currentTag).writeString("").writeShort(MainFrameController.instance.pageOffset()).enqueue();
					result = true;
				} else {
					SkillFrame.sender.newMessage((byte)6, (byte)4).writeString(currentTag).enqueue();
					result = true;
				}
			}
			else if ("chosjj".equals(command)) {
				// Lists the "jej" records of the entry at "index" in the fabao's "juex" group. The
				// fourth entry (i = 3) is out of reach while the fabao level is below 10: with id
				// 3 and level 9 the loop stops, tjl stays null and the list stays empty.
				int id = ((ValueNode)args[0]).getInt("index");
				DataRecord fabao = Player.getFabaoItem();
				if ((fabao == null) || (fabao.isEmpty())) {
					return true;
				}
				RecordGroup juexinfo = (RecordGroup) fabao.getChild("juex");
				ListNode px = juexinfo.getRecords().getFirst();
				ChainHead tjl = null;
				int i = 0;

				while ((px != null) && (!((i == 3) && (fabao.getInt2("level") < 10)))) {
					if (id == i) {
						DataRecord pxinfo = (DataRecord)px;
						RecordGroup jejd = (RecordGroup)pxinfo.getChild("jej");
						tjl = jejd.getRecords();
						break;
					}
					++i;
					px = px.getNext();
				}
				LayoutPanel skit = (LayoutPanel)menu2.findByName("fbskit");
				skit.invalidateAncestors();
				if (tjl == null) {
					return true;
				}

				ListNode t = tjl.getFirst();
				while (t != null)
				{
					String tjic = ((DataRecord)t).getString2("string0");
					// Each "jej" record names its item in "string0", and the item is looked up by
					// that name.
					DataRecord zbitem = Player.localPlayer.getItemByName(tjic);

					Widget w = skit.addItem(zbitem);
					w = w.findByName("tz");
					if ((w instanceof ButtonBox)) {
						ButtonBox btn = (ButtonBox)w;
						if ("bdjn".equals(zbitem.getString2("zylx")) || "huic".equals(zbitem.getString2("zylx")))
							btn.setCloneable(false);
						else
							btn.setCloneable(true);
					}
					t = t.getNext();
				}
				return true;
			} else {
				result = super.handleSkillMenu(command, args);
			}
		}
		return result;
	}

	/**
	 * Commands from the production frame "sclt". Returns false when it is closed and true for the
	 * commands handled here.
	 */
	@Override
	protected final boolean handleProduceCommand(Object command, Object[] args)
	{
		boolean result = true;
		Widget menu2 = MainMIDlet.getWidget("sclt");
		if (menu2 == null)
			result = false;
		else if ("scltback".equals(command))
		{
			// Dropped so that a later 1540 packet rebuilds the category list.
			categories = null;
			UiLoader.handleAction(new NamedArgs("!back"));
		}
		else if ("selectmktype".equals(command))
		{
			PopupBox fllt = ((Menu2)menu2).getPopupByName("fllt");
			LayoutPanel flist = (LayoutPanel)fllt.findByName("flist");
			flist.invalidateAncestors();
			for (int i = 0; i < categories.length; ++i) {
				flist.addItem(categories[i]);
			}
			MainMIDlet.showPopup(fllt);
		}
		else if ("flselect".equals(command))
		{
			// Clears the product and redraws the empty panel, then asks for the first page of the
			// chosen type. Route 1541 then fills "pflst" and picks the first product.
			selectedProduct = null;
			DataRecord categorie = (DataRecord)args[0];
			((ActionWidget)menu2.findByName("mkty")).setLabel(categorie.getName());
			MainFrameController.instance.finishPaging((LayoutPanel)menu2.findByName("pflst"));
			currentType = categorie.getString2("tag");
			initGaugeBar();

			SkillFrame.sender.newMessage((byte)6, (byte)5).writeString(currentTag).writeString(currentType).writeShort(MainFrameController.instance.pageOffset()).enqueue();
		}
		else if ("fmuselect".equals(command))
		{
			selectedProduct = (DataRecord)args[0];
			pjIndex = 0;
			initGaugeBar();
		}
		else if ("selectclpj".equals(command))
		{
			PopupBox clpj = ((Menu2)menu2).getPopupByName("clpj");
			MainMIDlet.showPopup(clpj);
		} else {
			if ("selectpj".equals(command))
			{
				// Graded products only carry pjnum1..pjnum3 and the popup items "pj<n>", so
				// args[0] is read as that grade number.
				pjIndex = Byte.parseByte((String)args[0]);

				Widget clpj = UiLoader.getCurrentPopup();
				String pjtext = ((ActionWidget)clpj.findByName(new StringBuffer().append("pj").append(pjIndex).toString())).getLabel();
				((ActionWidget)menu2.findByName("pjty")).setLabel(pjtext);
				// Resets the quantity controls as initGaugeBar does, but keeps the material rows
				// and only rewrites each row's "down" text for the new grade.
				int pjnum = selectedProduct.getInt2(new StringBuffer().append("pjnum").append(pjIndex).toString());
				((ActionWidget)menu2.findByName("maxnum")).setLabel(new Integer(pjnum).toString());
				((ActionWidget)menu2.findByName("hlz")).setLabel(new Integer(selectedProduct.getInt2("hlz")).toString());
				((TextFieldWidget)menu2.findByName("scnum")).setLabel((pjnum > 0) ? "1" : "0");
				if (pjnum == 0)
					((SliderBox)menu2.findByName("gaug")).setValue(0);
				else {
					((SliderBox)menu2.findByName("gaug")).setRange(1, pjnum);
				}
				ChainHead clist = (ChainHead)selectedProduct.getValue("clist");
				DataRecord record = (DataRecord)clist.getFirst();
				while (record != null) {
					String pknumb = (record.getInt2("flag") == 1) ? record.getString2(new StringBuffer().append("pknum").append(pjIndex).toString()) : record.getString2("pknum0");

					record.setString("down", new StringBuffer().append(record.getString2("num")).append("/").append(pknumb).toString());
					record = (DataRecord)record.getNext();
				}

			}
			else if ("inptmknum".equals(command))
			{
				if (selectedProduct != null)
				{
					// The entered value is limited to 1..pjnum and written into "scnum".
					MainMIDlet.showInput("", 1, selectedProduct.getInt2(new StringBuffer().append("pjnum").append(pjIndex).toString()), menu2.findByName("scnum"), null);
				}
			}
			else if (!MainMIDlet.handleInputKey(command, args)) {
				if ("onac".equals(command))
				{
					// After the quantity is edited, the slider moves to scnum within 1..maxnum;
					// both numbers are parsed from labels.
					int maxnum = Integer.parseInt(((EditBox)menu2.findByName("maxnum")).getLabel());
					int scnum = Integer.parseInt(((TextFieldWidget)menu2.findByName("scnum")).getLabel());
					((SliderBox)menu2.findByName("gaug")).setRange(scnum, maxnum);
				}
				else if ("draggaug".equals(command))
				{
					SliderBox gaug = (SliderBox)menu2.findByName("gaug");
					((TextFieldWidget)menu2.findByName("scnum")).setLabel(new StringBuffer().append(gaug.getPosition()).toString());
				}
				else if ("min".equals(command))
				{
					// "min" puts the slider and label at 1 and "max" puts them at maxnum; a
					// maximum of 0 sets both to 0.
					int maxnum = Integer.parseInt(((EditBox)menu2.findByName("maxnum")).getLabel());
					SliderBox gaug = (SliderBox)menu2.findByName("gaug");
					if (maxnum > 0)
						gaug.setRange(1, maxnum);
					else {
						gaug.setValue(0);
					}
					((TextFieldWidget)menu2.findByName("scnum")).setLabel(new StringBuffer().append((maxnum > 0) ? 1 : 0).toString());
				}
				else if ("max".equals(command))
				{
					int maxnum = Integer.parseInt(((EditBox)menu2.findByName("maxnum")).getLabel());
					SliderBox gaug = (SliderBox)menu2.findByName("gaug");
					if (maxnum > 0)
						gaug.setRange(maxnum, maxnum);
					else {
						gaug.setValue(0);
					}
					((TextFieldWidget)menu2.findByName("scnum")).setLabel(new StringBuffer().append((maxnum > 0) ? maxnum : 0).toString());
				}
				else if ("andproduce".equals(command) || "produceall".equals(command))
				{
					if (selectedProduct != null)
					{
						// "produceall" first sets the quantity to the maximum, as "max" does, then
						// starts the batch the same way as "andproduce".
						if ("produceall".equals(command)) {
							int maxnum = Integer.parseInt(((EditBox)menu2.findByName("maxnum")).getLabel());
							SliderBox gaug = (SliderBox)menu2.findByName("gaug");
							if (maxnum > 0)
								gaug.setRange(maxnum, maxnum);
							else {
								gaug.setValue(0);
							}
							((TextFieldWidget)menu2.findByName("scnum")).setLabel(new StringBuffer().append((maxnum > 0) ? maxnum : 0).toString());
						}
						ValueNode p = selectedProduct;
						int scnum = Integer.parseInt(((TextFieldWidget)menu2.findByName("scnum")).getLabel());
						// A quantity of 0 starts nothing and only shows a notice.
						if (scnum <= 0) {
							MainMIDlet.showInfoNoIcon("Số lượng sản xuất vật phẩm hiện tại là 0, không thể sản xuất");
						} else {
							// Batch state lives on the product: a gauge of 0..100 for each unit,
							// and curnum of 0..scnum units. Example: scnum 4 shows "0/4".
							p.setInt("curgauge", 0);
							p.setInt("maxgauge", 100);
							p.setInt("curnum", 0);
							p.setInt("maxnum", scnum);
							p.setValue("numb", new StringBuffer().append("0/").append(scnum).toString());
							Widget popup = MainMIDlet.createPopupShown("stpr", p);
							((SliderBox)popup.findByName("gaug")).setRange(0, 100);
							((SliderBox)popup.findByName("gaug")).setLabel("0");
							((ActionWidget)popup.findByName("name")).setLabel(p.getString("name"));
							// Starts the tick task that process runs. Route 1543 at the end of the
							// batch, or "stop", removes it.
							TaskWorker.incWorker.schedule(this, 5256192, 0L, 160L);
						}
					}
				}
				else if ("stop".equals(command))
				{
					// Stops ticks, closes the popup and redraws the panel. The batch counters stay
					// on the product until the next "andproduce" resets them.
					TaskWorker.incWorker.removeTask(this, 5256192);
					MainMIDlet.closePopup();
					initGaugeBar();
				}
				else result = super.handleProduceCommand(command, args);
			}
		}
		return result;
	}

	/**
	 * Commands from the "xfxx" frame. Returns false when it is closed and hands unknown commands
	 * to SkillFrame.
	 */
	@Override
	public final boolean handleStuffCommand(Object command, Object[] args)
	{
		boolean result = false;
		Widget menu2 = MainMIDlet.getWidget("xfxx");
		if (menu2 != null)
		{
			ValueNode owner = menu2.getOwner();
			if ("chosxf".equals(command))
			{
				// The row's "id" indexes skillGrid and m_itemList together.
				selectedXf = (ValueNode)args[0];
				int id = Integer.parseInt(selectedXf.getString("id"));
				stuffName = selectedXf.getString("tag");
				stuffExp = selectedXf.getInt("right");
				LayoutPanel skit = (LayoutPanel)menu2.findByName("skit");
				skit.invalidateAncestors();
				for (int i = 0; i < (Player.localPlayer.skillGrid[id]).length; ++i) {
					int zbid = (Player.localPlayer.skillGrid[id])[i];
					GameItem zbitem = (GameItem)Player.localPlayer.itemList2.get(new Integer(zbid));
					skit.addItem(zbitem);
				}
				// The same "id" indexes m_itemList, so its exp and price strings fill "stexp" and
				// "stpri".
				owner.setValue("stexp", m_itemList[id][1]);
				owner.setValue("stpri", m_itemList[id][2]);
				result = true;
			}
			else if ("mes".equals(command)) {
				GameItem zbitem = (GameItem)args[0];
				// Empty items show no alert, but the command still counts as handled.
				if (!zbitem.isEmpty()) {
					MainMIDlet.showAlertSafe(zbitem.getSkillDesc(), new String[] { "Quay lại" }, new String[] { "close" });
				}
				result = true;
			} else {
				result = super.handleStuffCommand(command, args);
			}
		}
		return result;
	}

	/**
	 * Commands from the "fcsk" frame. "gdes" copies three fields of the tapped item to the owner,
	 * makes it currentSkill and shows its description.
	 */
	@Override
	protected final boolean handleFcskCommand(Object command, Object[] args) {
		boolean result = false;
		Widget menu2 = MainMIDlet.getWidget("fcsk");
		if (menu2 == null)
			result = false;
		else {
			ValueNode owner = menu2.getOwner();
			if ("gdes".equals(command)) {
				GameItem zbitem = (GameItem)args[0];
				currentSkill = zbitem;
				owner.setValue("suoxll", zbitem.getValue("suoxll"));
				owner.setValue("suoexp", zbitem.getValue("suoexp"));
				owner.setValue("suobg", zbitem.getValue("suobg"));
				// Here only a grade of exactly 0 shows "study", while the "scst" code shows it for
				// any grade of 0 or below.
				String[] shownIds = { currentSkill.getInt2("grade") == 0 ? "study" : "upgra" };
				String[] hiddenIds = { currentSkill.getInt2("grade") == 0 ? "upgra" : "study" };
				MainFrameController.instance.setComponentsVisible(menu2, shownIds, hiddenIds);
				owner.setValue("desc", currentSkill.getSkillDesc());
				result = true;
			} else {
				result = super.handleFcskCommand(command, args);
			}
		}
		return result;
	}
}
