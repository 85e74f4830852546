/*
 * Part of the stand-in game server (see GameServer): equipment and bag, workshops, warehouse. Each
 * role's items live in its role map (key "items": records by id, the four bag pages of 25 places,
 * the worn equipment by place, the warehouse and its money); its silver is the role's "slver".
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.GameServer.Packet;
import server.GameServer.Session;

final class ItemRoutes {
	/** Places of a bag page and of the warehouse. */
	static final int PLACES = 25, PAGES = 4;
	/** The gold a new role starts with (its silver comes from selling, tasks and mail). */
	static final int START_GOLD = 100;
	private static int nextItem = 5000;

	private ItemRoutes() {
	}

	/** One role's items. */
	static final class Items {
		/** The bag pages: a place holds a record ("cate", "item" the item record, "num") or null. */
		@SuppressWarnings("unchecked")
		final Map<String, Object>[][] bag = new Map[PAGES][PLACES];
		/** Worn equipment by its place code ("hand", "bosom"). */
		final Map<String, Map<String, Object>> worn = new LinkedHashMap<String, Map<String, Object>>();
		@SuppressWarnings("unchecked")
		final Map<String, Object>[] depot = new Map[PLACES];
		int depotMoney;
	}

	/** Registers this part's routes. */
	static void install(GameServer server) {
		server.route(4, 1, (s, p) -> wear(server, s, p.in.readByte(), p.in.readShort(), p.in.readInt()));
		server.route(4, 2, (s, p) -> takeOff(server, s, p.in.readUTF()));
		server.route(4, 3, (s, p) -> detail(server, s, p, p.in.readInt(), "pequp"));
		server.route(5, 2, (s, p) -> detail(server, s, p, p.in.readInt(), "prop"));
		server.route(22, 1, (s, p) -> detail(server, s, p, p.in.readInt(), "fb"));
		server.route(5, 1, (s, p) -> use(server, s, p.in.readByte(), p.in.readShort(), p.in.readInt()));
		server.route(7, 1, (s, p) -> drop(server, s, p.in.readByte(), p.in.readShort(), p.in.readUTF(), p.in.readInt(),
				p.in.readShort()));
		server.route(7, 2, (s, p) -> arrange(server, s, p.in.readByte()));
		server.route(7, 3, (s, p) -> depot(server, s, s.reply(p)));
		server.route(7, 4, (s, p) -> takeOut(server, s, p, p.in.readByte(), p.in.readShort()));
		server.route(7, 5, (s, p) -> store(server, s, p, p.in.readByte(), p.in.readShort()));
		server.route(7, 9, (s, p) -> moveMoney(server, s, p, p.in.readInt(), true));
		server.route(7, 10, (s, p) -> moveMoney(server, s, p, p.in.readInt(), false));
		server.route(4, 6, (s, p) -> refine(server, s, p.in.readByte(), p.in.readShort()));
	}

	static synchronized int nextId() {
		return ++nextItem;
	}

	/** An item record of the category ("pequp", "prop"). */
	static Map<String, Object> item(String cate, Object... pairs) {
		Map<String, Object> item = GameServer.record(pairs);
		item.put("id", nextId());
		item.put("cate", cate);
		return item;
	}

	static Map<String, Object> place(Map<String, Object> item, int num) {
		return GameServer.record("cate", item.get("cate"), "item", item, "num", num);
	}

	/** The role's items, made with the starting ones on first use. */
	static Items items(Map<String, Object> role) {
		synchronized (role) {
			Items items = (Items) role.get("items");
			if (items == null) {
				items = new Items();
				items.bag[0][0] = place(item("pequp", "name", "Kiếm gỗ", "icon", "it_sword.cpng", "type", "hand", "color",
						"green", "grade", 1, "wearcur", 50, "wearmax", 50, "price", 20), 1);
				items.bag[0][1] = place(item("pequp", "name", "Áo vải", "icon", "it_cloth.cpng", "type", "bosom", "color",
						"green", "grade", 1, "wearcur", 40, "wearmax", 40, "price", 15), 1);
				List<Map<String, Object>> effects = new ArrayList<Map<String, Object>>();
				effects.add(GameServer.record("desc", "Hồi 50 sinh lực"));
				items.bag[0][2] = place(item("prop", "name", "Bình máu", "icon", "it_drug.cpng", "type", "drug", "grade", 1,
						"price", 10, "numax", 20, "cnuse", 1, "cntra", 1, "hp", 50, "efcts", effects), 5);
				role.put("items", items);
			}
			return items;
		}
	}

	/** The role's equipment worn, items and bag pages in the role data (2,-4). */
	static void writeItems(GameServer server, DataOutputStream out, Map<String, Object> role) throws IOException {
		Items items = items(role);
		synchronized (items) {
			out.writeShort(items.worn.size());
			for (Map<String, Object> equip : items.worn.values())
				server.records().write(out, "equp", equip);
			List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
			for (int page = 0; page < PAGES; page++) {
				compact(items.bag[page]);
				for (Map<String, Object> place : items.bag[page])
					if (place != null)
						records.add(place);
			}
			out.writeShort(records.size());
			for (Map<String, Object> place : records) {
				out.writeUTF((String) place.get("cate"));
				writeRecord(server, out, place);
			}
			for (int page = 0; page < PAGES; page++)
				writePage(out, page, items.bag[page]);
		}
	}

	/** A page as the client's item list: the page, the count, each place (index, category, id, count). */
	static void writePage(DataOutputStream out, int page, Map<String, Object>[] places) throws IOException {
		int count = 0;
		for (Map<String, Object> place : places)
			if (place != null)
				count++;
		out.writeShort(page);
		out.writeShort(count);
		for (int i = 0; i < places.length; i++)
			if (places[i] != null) {
				out.writeShort(i);
				out.writeUTF((String) places[i].get("cate"));
				out.writeInt(id(places[i]));
				out.writeShort(num(places[i]));
			}
	}

	/**
	 * Moves the places to the front in their order: the client fills a page's list from the count
	 * on with empty places, so a page it reads whole has no gaps.
	 */
	static void compact(Map<String, Object>[] places) {
		int to = 0;
		for (int i = 0; i < places.length; i++)
			if (places[i] != null) {
				Map<String, Object> place = places[i];
				places[i] = null;
				places[to++] = place;
			}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> itemOf(Map<String, Object> place) {
		return (Map<String, Object>) place.get("item");
	}

	static int id(Map<String, Object> place) {
		return ((Number) itemOf(place).get("id")).intValue();
	}

	static int num(Map<String, Object> place) {
		return ((Number) place.get("num")).intValue();
	}

	/** An item record in its category's module ("pequp" is written as "equp"). */
	static void writeRecord(GameServer server, DataOutputStream out, Map<String, Object> place) throws IOException {
		String cate = (String) place.get("cate");
		server.records().write(out, "pequp".equals(cate) ? "equp" : cate, itemOf(place));
	}

	/** A place as an "itmz" record: index, category, count, the item. */
	static void writePlace(GameServer server, DataOutputStream out, int index, Map<String, Object> place)
			throws IOException {
		out.writeShort(index);
		out.writeUTF((String) place.get("cate"));
		out.writeShort(num(place));
		writeRecord(server, out, place);
	}

	/** (7,-2): the amount taken from a bag place. */
	static Packet removal(Session s, int page, int index, Map<String, Object> place, int amount) throws IOException {
		Packet p = s.push(7, -2);
		p.out.writeShort(1);
		p.out.writeByte(page);
		p.out.writeShort(index);
		p.out.writeUTF((String) place.get("cate"));
		p.out.writeInt(id(place));
		p.out.writeShort(amount);
		return p;
	}

	/** (7,-1): a place added to a bag page, as a whole record. */
	static Packet addition(GameServer server, Session s, int page, int index, Map<String, Object> place)
			throws IOException {
		Packet p = s.push(7, -1);
		p.out.writeShort(1);
		p.out.writeByte(1);
		p.out.writeByte(page);
		writePlace(server, p.out, index, place);
		return p;
	}

	/** (2,-2): the role's fields by name (int fields). */
	static Packet fields(Session s, Map<String, Object> role, String... names) {
		Packet p = s.push(2, -2);
		try {
			p.out.writeShort(names.length);
			for (String name : names) {
				p.out.writeUTF(name);
				p.out.writeInt(GameServer.num(role, name));
			}
		} catch (IOException e) {
			// written to memory
		}
		return p;
	}

	/** A text the client shows in a dialog (4,4): a refusal or a result. */
	static void tell(Session s, String text) throws IOException {
		Packet p = s.push(4, 4);
		p.out.writeUTF(text);
		s.send(p);
	}

	static int free(Map<String, Object>[] places) {
		for (int i = 0; i < places.length; i++)
			if (places[i] == null)
				return i;
		return -1;
	}

	static Map<String, Object> placeAt(Map<String, Object>[][] bag, int page, int index) {
		return page >= 0 && page < PAGES && index >= 0 && index < PLACES ? bag[page][index] : null;
	}

	// ------------------------------------------------------------------ equipment and bag

	/** (4,1): the equipment of the bag place is worn; what was worn there goes to that place. */
	static void wear(GameServer server, Session s, int page, int index, int id) throws IOException {
		Items items = items(s.role);
		synchronized (items) {
			Map<String, Object> place = placeAt(items.bag, page, index);
			if (place == null || id(place) != id || !"pequp".equals(place.get("cate"))) {
				tell(s, "Không thể trang bị");
				return;
			}
			Map<String, Object> equip = itemOf(place);
			String code = (String) equip.get("type");
			Map<String, Object> old = items.worn.put(code, equip);
			items.bag[page][index] = old != null ? place(old, 1) : null;
			s.send(removal(s, page, index, place, 1));
			Packet worn = s.push(2, -3);
			worn.out.writeUTF(code);
			worn.out.writeByte(0);
			server.records().write(worn.out, "equp", equip);
			s.send(worn);
			if (old != null)
				s.send(addition(server, s, page, index, items.bag[page][index]));
			s.send(notice(s, page));
		}
	}

	/** (4,2): the worn equipment of the place goes to the first free place of the first page. */
	static void takeOff(GameServer server, Session s, String code) throws IOException {
		Items items = items(s.role);
		synchronized (items) {
			Map<String, Object> equip = items.worn.get(code);
			int index = free(items.bag[0]);
			if (equip == null || index < 0) {
				tell(s, equip == null ? "Không có trang bị" : "Túi đã đầy");
				return;
			}
			items.worn.remove(code);
			items.bag[0][index] = place(equip, 1);
			Packet worn = s.push(2, -3);
			worn.out.writeUTF(code);
			worn.out.writeByte(-1);
			s.send(worn);
			s.send(addition(server, s, 0, index, items.bag[0][index]));
			s.send(notice(s, 0));
		}
	}

	/** (7,2) to the client: the page changed, its list is filled again. */
	static Packet notice(Session s, int page) throws IOException {
		Packet p = s.push(7, 2);
		p.out.writeByte(page);
		return p;
	}

	/**
	 * (4,3) equipment, (5,2) props, (22,1) fabao: the record of an item of that category the role
	 * holds, worn or in the bag or warehouse, or of a shop's goods; cmd 1 when there is none.
	 */
	static void detail(GameServer server, Session s, Packet p, int id, String cate) throws IOException {
		Items items = items(s.role);
		Packet reply = s.reply(p);
		synchronized (items) {
			Map<String, Object> found = null;
			for (Map<String, Object> equip : items.worn.values())
				if (GameServer.num(equip, "id") == id)
					found = place(equip, 1);
			for (Map<String, Object>[] page : items.bag)
				for (Map<String, Object> place : page)
					if (place != null && id(place) == id)
						found = place;
			for (Map<String, Object> place : items.depot)
				if (place != null && id(place) == id)
					found = place;
			if (found == null)
				found = TradeRoutes.goodsPlace(id);
			if (found == null || !cate.equals(found.get("cate"))) {
				reply.cmd = 1;
				s.send(reply);
				return;
			}
			writeRecord(server, reply.out, found);
		}
		s.send(reply);
	}

	/** (5,1): one of the bag place's props is used up; a healing prop gives its "hp" up to the role's most. */
	static void use(GameServer server, Session s, int page, int index, int id) throws IOException {
		Items items = items(s.role);
		synchronized (items) {
			Map<String, Object> place = placeAt(items.bag, page, index);
			if (place == null || id(place) != id || GameServer.num(itemOf(place), "cnuse") != 1) {
				tell(s, "Không thể sử dụng");
				return;
			}
			int num = num(place);
			if (num <= 1)
				items.bag[page][index] = null;
			else
				place.put("num", num - 1);
			s.send(removal(s, page, index, place, 1));
			int heal = GameServer.num(itemOf(place), "hp");
			if (heal > 0) {
				synchronized (server.roles()) {
					s.role.put("hp", Math.min(GameServer.num(s.role, "maxhp"), GameServer.num(s.role, "hp") + heal));
				}
				s.send(fields(s, s.role, "hp"));
			}
		}
	}

	/** (7,1): the amount is dropped from the bag place. */
	static void drop(GameServer server, Session s, int page, int index, String cate, int id, int amount)
			throws IOException {
		Items items = items(s.role);
		synchronized (items) {
			Map<String, Object> place = placeAt(items.bag, page, index);
			if (place == null || id(place) != id || !cate.equals(place.get("cate")) || amount < 1 || amount > num(place)) {
				tell(s, "Không thể bỏ vật phẩm");
				return;
			}
			if (amount == num(place))
				items.bag[page][index] = null;
			else
				place.put("num", num(place) - amount);
			s.send(removal(s, page, index, place, amount));
		}
	}

	/** (7,2): the page's places are moved to the front; the whole page (7,-3), then its notice. */
	static void arrange(GameServer server, Session s, int page) throws IOException {
		Items items = items(s.role);
		synchronized (items) {
			if (page < 0 || page >= PAGES)
				return;
			compact(items.bag[page]);
			Packet p = s.push(7, -3);
			writePage(p.out, page, items.bag[page]);
			s.send(p);
			s.send(notice(s, page));
		}
	}

	// ------------------------------------------------------------------ workshops

	/** The forge level luyện kim stops at. */
	static final int MOST_FORGE = 10;

	/**
	 * (4,6) luyện kim: the equipment of the bag place gains a forge level ("lsxn") for grade² - 2 ×
	 * grade silver (what the workshop shows, at least 0); the field (4,-1), the silver and the
	 * result's text (4,4).
	 */
	static void refine(GameServer server, Session s, int page, int index) throws IOException {
		Items items = items(s.role);
		synchronized (items) {
			Map<String, Object> place = placeAt(items.bag, page, index);
			if (place == null || !"pequp".equals(place.get("cate"))) {
				tell(s, "Không có trang bị");
				return;
			}
			Map<String, Object> equip = itemOf(place);
			int grade = GameServer.num(equip, "grade"), forge = GameServer.num(equip, "lsxn");
			int cost = Math.max(0, grade * grade - 2 * grade), silver = GameServer.num(s.role, "slver");
			if (forge >= MOST_FORGE) {
				tell(s, "Đã luyện kim tối đa");
				return;
			}
			if (cost > silver) {
				tell(s, "Không đủ bạc");
				return;
			}
			equip.put("lsxn", forge + 1);
			synchronized (server.roles()) {
				s.role.put("slver", silver - cost);
			}
			Packet field = s.push(4, -1);
			field.out.writeShort(1);
			field.out.writeInt(GameServer.num(equip, "id"));
			field.out.writeShort(1);
			field.out.writeUTF("lsxn");
			field.out.writeByte(forge + 1);
			s.send(field);
			s.send(fields(s, s.role, "slver"));
			tell(s, "Luyện kim thành công: " + equip.get("name") + " +" + (forge + 1));
		}
	}

	// ------------------------------------------------------------------ warehouse

	/** (7,3): the warehouse's places and money. */
	static void depot(GameServer server, Session s, Packet reply) throws IOException {
		Items items = items(s.role);
		synchronized (items) {
			int count = 0;
			for (Map<String, Object> place : items.depot)
				if (place != null)
					count++;
			reply.out.writeShort(count);
			for (int i = 0; i < PLACES; i++)
				if (items.depot[i] != null)
					writePlace(server, reply.out, i, items.depot[i]);
			reply.out.writeInt(items.depotMoney);
		}
		s.send(reply);
	}

	/** (7,5): the bag place goes whole to the first free warehouse place. */
	static void store(GameServer server, Session s, Packet p, int page, int index) throws IOException {
		Items items = items(s.role);
		synchronized (items) {
			Map<String, Object> place = placeAt(items.bag, page, index);
			int to = free(items.depot);
			if (place == null || to < 0) {
				tell(s, place == null ? "Không có vật phẩm" : "Kho đã đầy");
				return;
			}
			items.bag[page][index] = null;
			items.depot[to] = place;
		}
		s.send(s.reply(p));
	}

	/** (7,4): the warehouse place goes whole to the first free place of the bag's first page. */
	static void takeOut(GameServer server, Session s, Packet p, int page, int index) throws IOException {
		Items items = items(s.role);
		synchronized (items) {
			Map<String, Object> place = index >= 0 && index < PLACES ? items.depot[index] : null;
			int to = free(items.bag[0]);
			if (place == null || to < 0) {
				tell(s, place == null ? "Không có vật phẩm" : "Túi đã đầy");
				return;
			}
			items.depot[index] = null;
			items.bag[0][to] = place;
			s.send(s.reply(p));
			s.send(addition(server, s, 0, to, place));
		}
	}

	/**
	 * (7,9) stores silver, (7,10) takes it out: the amount must be more than 0 and at most what the
	 * role or the warehouse holds; the reply of (7,10) carries the warehouse's money; then the
	 * role's silver (2,-2).
	 */
	static void moveMoney(GameServer server, Session s, Packet p, int amount, boolean store) throws IOException {
		Items items = items(s.role);
		synchronized (items) {
			int silver = GameServer.num(s.role, "slver");
			if (amount <= 0 || amount > (store ? silver : items.depotMoney)) {
				tell(s, store ? "Không đủ bạc" : "Kho không đủ bạc");
				return;
			}
			synchronized (server.roles()) {
				s.role.put("slver", store ? silver - amount : silver + amount);
			}
			items.depotMoney += store ? amount : -amount;
			if (!store) {
				Packet money = s.reply(p);
				money.out.writeInt(items.depotMoney);
				s.send(money);
			}
			s.send(fields(s, s.role, "slver"));
		}
	}
}
