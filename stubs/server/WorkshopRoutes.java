/*
 * Part of the stand-in game server (see GameServer): the enhancement workshops other than luyện kim
 * (ItemRoutes). Each works on the role's items as ItemRoutes keeps them: the materials placed are
 * used up one each, the price the workshop shows is taken from the role's silver ("slver") after
 * its check, and the changed fields go to the client (4,-1), then the silver (2,-2) and the
 * result's text (4,4).
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.GameServer.Packet;
import server.GameServer.Session;
import server.ItemRoutes.Items;

final class WorkshopRoutes {
	private WorkshopRoutes() {
	}

	/** Registers this part's routes. */
	static void install(GameServer server) {
		server.route(4, 5, (s, p) -> awaken(server, s, p.in));
		server.route(4, 7, (s, p) -> addSoul(server, s, p.in.readLong(), p.in.readByte(), p.in.readShort()));
		server.route(4, 8, (s, p) -> repair(server, s, p, p.in.readInt()));
		server.route(4, 9, (s, p) -> repair(server, s, p, -1));
		server.route(4, 11, (s, p) -> moveSoul(server, s, p.in));
		server.route(22, 4, (s, p) -> raiseFabao(server, s, p.in.readByte(), p.in.readShort(), p.in.readInt(), false));
		server.route(22, 5, (s, p) -> raiseFabao(server, s, p.in.readByte(), p.in.readShort(), p.in.readInt(), true));
	}

	/** The bag place of the equipment of that id; null when the bag holds none. */
	static Map<String, Object> equipment(Items items, long id) {
		for (Map<String, Object>[] page : items.bag)
			for (Map<String, Object> place : page)
				if (place != null && "pequp".equals(place.get("cate")) && ItemRoutes.id(place) == id)
					return place;
		return null;
	}

	/** Whether the place holds a prop of one of the types. */
	static boolean prop(Map<String, Object> place, String... types) {
		if (place == null || !"prop".equals(place.get("cate")))
			return false;
		for (String type : types)
			if (type.equals(ItemRoutes.itemOf(place).get("type")))
				return true;
		return false;
	}

	/** One of the bag place's items is used up (7,-2). */
	static void useOne(Session s, Items items, int page, int index) throws IOException {
		Map<String, Object> place = items.bag[page][index];
		if (ItemRoutes.num(place) <= 1)
			items.bag[page][index] = null;
		else
			place.put("num", ItemRoutes.num(place) - 1);
		s.send(ItemRoutes.removal(s, page, index, place, 1));
	}

	/** Takes the cost from the role's silver; false (and the refusal told) when it holds less. */
	static boolean pay(GameServer server, Session s, int cost) throws IOException {
		synchronized (server.roles()) {
			int silver = GameServer.num(s.role, "slver");
			if (cost > silver) {
				ItemRoutes.tell(s, "Không đủ bạc");
				return false;
			}
			s.role.put("slver", silver - cost);
		}
		return true;
	}

	/**
	 * (4,-1): the item's fields by name, as the equipment module types them (the spirits "hsx" as
	 * their group); then the silver.
	 */
	static void changed(GameServer server, Session s, Map<String, Object> item, String... keys) throws IOException {
		Packet field = s.push(4, -1);
		field.out.writeShort(1);
		field.out.writeInt(GameServer.num(item, "id"));
		field.out.writeShort(keys.length);
		for (String key : keys) {
			field.out.writeUTF(key);
			String type = server.records().type("equp", key);
			int value = GameServer.num(item, key);
			if ("hsx".equals(key)) {
				List<Map<String, Object>> group = spirits(item);
				field.out.writeShort(group.size());
				for (Map<String, Object> record : group)
					server.records().write(field.out, "hsx", record);
			} else if ("byte".equals(type))
				field.out.writeByte(value);
			else if ("short".equals(type))
				field.out.writeShort(value);
			else
				field.out.writeInt(value);
		}
		s.send(field);
		s.send(ItemRoutes.fields(s, s.role, "slver"));
	}

	/**
	 * (4,5) khởi linh: the equipment (its id), the khởi linh stone ("qlz": page, index, then a
	 * category and id the client leaves 0) and, after a flag 0, a protection ("xys", "zls", "qlbcf")
	 * the same way; the equipment's soul places ("hsxm", shown as "Hồn c/m") open one more for
	 * grade × 67 silver, what the workshop shows.
	 */
	static void awaken(GameServer server, Session s, DataInputStream in) throws IOException {
		long id = in.readLong();
		int page = in.readByte(), index = in.readShort();
		in.readByte();
		in.readLong();
		boolean guarded = in.readByte() == 0;
		int guardPage = guarded ? in.readByte() : -1, guardIndex = guarded ? in.readShort() : -1;
		Items items = ItemRoutes.items(s.role);
		synchronized (items) {
			Map<String, Object> place = equipment(items, id);
			if (place == null || !prop(ItemRoutes.placeAt(items.bag, page, index), "qlz")
					|| guarded && !prop(ItemRoutes.placeAt(items.bag, guardPage, guardIndex), "xys", "zls", "qlbcf")) {
				ItemRoutes.tell(s, "Không thể khởi linh");
				return;
			}
			Map<String, Object> equip = ItemRoutes.itemOf(place);
			if (!pay(server, s, GameServer.num(equip, "grade") * 67))
				return;
			useOne(s, items, page, index);
			if (guarded)
				useOne(s, items, guardPage, guardIndex);
			equip.put("hsxm", GameServer.num(equip, "hsxm") + 1);
			changed(server, s, equip, "hsxm");
			ItemRoutes.tell(s, "Khởi linh thành công: " + equip.get("name") + ", Hồn " + GameServer.num(equip, "hsxc")
					+ "/" + GameServer.num(equip, "hsxm"));
		}
	}

	/**
	 * (4,7) tục hồn: the equipment (its id) and the tục hồn stone ("xhz": page, index, then a
	 * category and id the client leaves 0); a soul fills one of the equipment's open soul places
	 * ("hsxc" of "hsxm") for 15 × grade² silver, what the workshop shows.
	 */
	static void addSoul(GameServer server, Session s, long id, int page, int index) throws IOException {
		Items items = ItemRoutes.items(s.role);
		synchronized (items) {
			Map<String, Object> place = equipment(items, id);
			if (place == null || !prop(ItemRoutes.placeAt(items.bag, page, index), "xhz")) {
				ItemRoutes.tell(s, "Không thể tục hồn");
				return;
			}
			Map<String, Object> equip = ItemRoutes.itemOf(place);
			int grade = GameServer.num(equip, "grade"), souls = GameServer.num(equip, "hsxc");
			if (souls >= GameServer.num(equip, "hsxm")) {
				ItemRoutes.tell(s, "Không còn chỗ cho hồn");
				return;
			}
			if (!pay(server, s, 15 * grade * grade))
				return;
			useOne(s, items, page, index);
			equip.put("hsxc", souls + 1);
			changed(server, s, equip, "hsxc");
			ItemRoutes.tell(s, "Tục hồn thành công: " + equip.get("name") + ", Hồn " + (souls + 1) + "/"
					+ GameServer.num(equip, "hsxm"));
		}
	}

	/**
	 * (4,8) repairs the equipment of that id, worn or in the bag, (4,9) all the worn equipment: the
	 * wear ("wearcur") is made whole for the missing wear × grade silver, the price the repair panel
	 * shows; then the reply, on which the client shows the wear of the item in focus.
	 */
	static void repair(GameServer server, Session s, Packet p, int id) throws IOException {
		Items items = ItemRoutes.items(s.role);
		synchronized (items) {
			List<Map<String, Object>> worn = new ArrayList<Map<String, Object>>(items.worn.values());
			if (id >= 0) {
				Map<String, Object> place = equipment(items, id);
				if (place != null)
					worn.add(ItemRoutes.itemOf(place));
				worn.removeIf(equip -> GameServer.num(equip, "id") != id);
			}
			int cost = 0;
			for (Map<String, Object> equip : worn)
				cost += (GameServer.num(equip, "wearmax") - GameServer.num(equip, "wearcur"))
						* GameServer.num(equip, "grade");
			if (worn.isEmpty()) {
				ItemRoutes.tell(s, "Không có trang bị");
				return;
			}
			if (!pay(server, s, cost))
				return;
			for (Map<String, Object> equip : worn) {
				equip.put("wearcur", equip.get("wearmax"));
				changed(server, s, equip, "wearcur");
			}
			s.send(s.reply(p));
			ItemRoutes.tell(s, "Sửa xong, giá " + cost + " bạc");
		}
	}

	/**
	 * The fabao of the bag place (page, index, id) rises a level ("level"): (22,4) thí luyện for
	 * its price in silver ("tlz"), (22,5) ngưng hóa for the cultivation it needs ("fbxwz") out of
	 * the role's experience ("exp"); both are 80 up to level 9 and 160 above, what the screens show.
	 * The level (22,-1), then the silver or experience (2,-2) and the result's text (4,4).
	 */
	static void raiseFabao(GameServer server, Session s, int page, int index, int id, boolean condense)
			throws IOException {
		Items items = ItemRoutes.items(s.role);
		synchronized (items) {
			Map<String, Object> place = ItemRoutes.placeAt(items.bag, page, index);
			if (place == null || ItemRoutes.id(place) != id || !"fb".equals(place.get("cate"))) {
				ItemRoutes.tell(s, "Không có pháp bảo");
				return;
			}
			Map<String, Object> fabao = ItemRoutes.itemOf(place);
			int level = GameServer.num(fabao, "level"), cost = level <= 9 ? 80 : 160;
			Packet paid;
			if (condense) {
				synchronized (server.roles()) {
					long exp = s.role.get("exp") instanceof Number ? ((Number) s.role.get("exp")).longValue() : 0;
					if (cost > exp) {
						ItemRoutes.tell(s, "Không đủ tu vi");
						return;
					}
					s.role.put("exp", exp - cost);
					paid = s.push(2, -2);
					paid.out.writeShort(1);
					paid.out.writeUTF("exp");
					paid.out.writeLong(exp - cost);
				}
			} else {
				if (!pay(server, s, cost))
					return;
				paid = ItemRoutes.fields(s, s.role, "slver");
			}
			fabao.put("level", level + 1);
			Packet field = s.push(22, -1);
			field.out.writeInt(id);
			field.out.writeShort(1);
			field.out.writeUTF("level");
			field.out.writeShort(level + 1);
			s.send(field);
			s.send(paid);
			ItemRoutes.tell(s, (condense ? "Ngưng hóa" : "Thí luyện") + " thành công: " + fabao.get("name") + " cấp "
					+ (level + 1));
		}
	}

	/** The equipment's spirits ("hsx": id, tag, value, canm), made empty on first use. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> spirits(Map<String, Object> equip) {
		if (!(equip.get("hsx") instanceof List))
			equip.put("hsx", new ArrayList<Map<String, Object>>());
		return (List<Map<String, Object>>) equip.get("hsx");
	}

	/**
	 * (4,11) phụ hồn: the equipment that takes the spirit, the one it comes from (their ids), the
	 * spirit chosen (its id), the phụ hồn stone ("fhz": page, index, category, id) and, after a flag
	 * 0, a "zhs" the same way. A spirit that can move ("canm" 1) leaves its equipment for an open
	 * soul place of the other ("hsxc" of "hsxm"); the two equipments' spirits and souls (4,-1).
	 */
	static void moveSoul(GameServer server, Session s, DataInputStream in) throws IOException {
		int to = in.readInt(), from = in.readInt(), spirit = in.readInt();
		int page = in.readByte(), index = in.readShort();
		in.readUTF();
		int stone = in.readInt();
		boolean extra = in.readByte() == 0;
		int extraPage = -1, extraIndex = -1, extraId = -1;
		if (extra) {
			extraPage = in.readByte();
			extraIndex = in.readShort();
			in.readUTF();
			extraId = in.readInt();
		}
		Items items = ItemRoutes.items(s.role);
		synchronized (items) {
			Map<String, Object> target = equipment(items, to), source = equipment(items, from);
			Map<String, Object> stonePlace = ItemRoutes.placeAt(items.bag, page, index);
			Map<String, Object> extraPlace = extra ? ItemRoutes.placeAt(items.bag, extraPage, extraIndex) : null;
			if (target == null || source == null || to == from || !prop(stonePlace, "fhz")
					|| ItemRoutes.id(stonePlace) != stone
					|| extra && (!prop(extraPlace, "zhs") || ItemRoutes.id(extraPlace) != extraId)) {
				ItemRoutes.tell(s, "Không thể phụ hồn");
				return;
			}
			Map<String, Object> taker = ItemRoutes.itemOf(target), giver = ItemRoutes.itemOf(source), moved = null;
			for (Map<String, Object> record : spirits(giver))
				if (GameServer.num(record, "id") == spirit && GameServer.num(record, "canm") == 1)
					moved = record;
			if (moved == null || GameServer.num(taker, "hsxc") >= GameServer.num(taker, "hsxm")) {
				ItemRoutes.tell(s, moved == null ? "Hồn này không thể di chuyển" : "Không còn chỗ cho hồn");
				return;
			}
			useOne(s, items, page, index);
			if (extra)
				useOne(s, items, extraPage, extraIndex);
			spirits(giver).remove(moved);
			spirits(taker).add(moved);
			giver.put("hsxc", Math.max(0, GameServer.num(giver, "hsxc") - 1));
			taker.put("hsxc", GameServer.num(taker, "hsxc") + 1);
			changed(server, s, giver, "hsxc", "hsx");
			changed(server, s, taker, "hsxc", "hsx");
			ItemRoutes.tell(s, "Phụ hồn thành công: " + taker.get("name") + ", Hồn " + GameServer.num(taker, "hsxc") + "/"
					+ GameServer.num(taker, "hsxm"));
		}
	}
}
