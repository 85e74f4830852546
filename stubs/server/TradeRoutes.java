/*
 * Part of the stand-in game server (see GameServer): NPC shops, the mall and exchange, auction, stalls.
 * The NPC shops sell the goods below for silver and buy back what a role holds at its item's
 * "price"; what is bought goes into the role's bag (ItemRoutes), the silver is the role's "slver".
 * The exchange keeps the roles' offers of gold ("jyb") for silver in its own table (Exchange).
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.GameServer.Packet;
import server.GameServer.Session;
import server.ItemRoutes.Items;

final class TradeRoutes {
	/** The money NPC shops ask for. */
	static final String SILVER = "bạc";
	/** The goods of the NPC shops: each a template of the item and its price in silver. */
	static final List<Object[]> GOODS = new ArrayList<Object[]>();
	static {
		GOODS.add(new Object[] { GameServer.record("name", "Bình máu", "icon", "it_drug.cpng", "type", "drug", "grade", 1,
				"price", 10, "numax", 20, "cnuse", 1, "cntra", 1, "hp", 50), "prop", 25 });
		GOODS.add(new Object[] { GameServer.record("name", "Kiếm sắt", "icon", "it_sword.cpng", "type", "hand", "color",
				"blue", "grade", 5, "wearcur", 80, "wearmax", 80, "price", 40), "pequp", 120 });
	}
	/** The goods' ids, by their place in GOODS. */
	static final int GOODS_ID = 7000;
	/** The seconds that the shop of a limited time stays open (14,13). */
	static final int LIMITED_SECONDS = 3600;
	/** What is left of each goods (of 100) in the shop of a limited time: the stand-in's never runs out. */
	static final int LIMITED_LEFT = 100;
	/** The mall's moneys: gold ("jyb") and the smaller one, a hundredth of it (the client splits such prices). */
	static final String GOLD = "Kim nguyên", SMALL_GOLD = "Bạc nguyên";
	/** The mall's goods, as GOODS, with the money of the price and the tab that lists them; ids from MALL_ID. */
	static final List<Object[]> MALL = new ArrayList<Object[]>();
	static {
		MALL.add(new Object[] { GameServer.record("name", "Bình máu lớn", "icon", "it_drug.cpng", "type", "drug", "grade", 1,
				"price", 30, "numax", 20, "cnuse", 1, "cntra", 1, "hp", 200), "prop", 300, SMALL_GOLD, "mpwdrug" });
		MALL.add(new Object[] { GameServer.record("name", "Áo gấm", "icon", "it_cloth.cpng", "type", "bosom", "color",
				"purpl", "grade", 5, "wearcur", 90, "wearmax", 90, "price", 60), "pequp", 250, SMALL_GOLD, "meqst" });
	}
	static final int MALL_ID = 7100;

	private TradeRoutes() {
	}

	/** Registers this part's routes. */
	static void install(GameServer server) {
		Exchange exchange = new Exchange();
		server.route(14, 6, (s, p) -> exchange.list(server, s, p, p.in.readByte() == 1, p.in.readShort()));
		server.route(14, 7, (s, p) -> exchange.take(server, s, p, p.in.readInt(), p.in.readInt()));
		server.route(14, 8, (s, p) -> exchange.post(server, s, p.in.readByte() == 1, p.in.readInt(), p.in.readInt()));
		server.route(14, 11, (s, p) -> exchange.own(s, p));
		server.route(14, 12, (s, p) -> exchange.revoke(server, s, p, p.in.readInt()));
		server.route(14, 2, (s, p) -> goods(server, s, p, p.in.readInt(), p.in.readInt()));
		server.route(14, 13, (s, p) -> limited(server, s, p));
		server.route(14, 14, (s, p) -> {
			buy(server, s, p.in.readInt(), p.in.readInt(), p.in.readUTF(), p.in.readInt(), p.in.readShort());
			s.send(s.reply(p));
		});
		server.route(14, 15, (s, p) -> {
			int npc = p.in.readInt();
			p.in.readInt(); // the menu entry
			sell(server, s, npc, p.in.readByte(), p.in.readShort(), p.in.readUTF(), p.in.readInt(), p.in.readShort());
			s.send(s.reply(p));
		});
		server.route(14, 3, (s, p) -> buy(server, s, p.in.readInt(), p.in.readInt(), p.in.readUTF(), p.in.readInt(),
				p.in.readShort()));
		server.route(14, 9, (s, p) -> mall(server, s, p, p.in.readUTF()));
		server.route(14, 10, (s, p) -> buyInMall(server, s, p.in.readUTF(), p.in.readUTF(), p.in.readInt(), p.in.readShort()));
		server.route(14, 4, (s, p) -> sell(server, s, p.in.readInt(), p.in.readByte(), p.in.readShort(), p.in.readUTF(),
				p.in.readInt(), p.in.readShort()));
	}

	// ------------------------------------------------------------------ NPC shops

	/** (14,2): the shop's goods as "sitm" records; NPC id, menu entry id. */
	static void goods(GameServer server, Session s, Packet p, int npc, int entry) throws IOException {
		Packet reply = s.reply(p);
		writeGoods(server, reply);
		s.send(reply);
	}

	/**
	 * (14,13): the shop of a limited time (its goods as "psgm" shows them; "psmc" takes the same
	 * answer): NPC id, menu entry id; the goods, the role's silver and the seconds left. (14,14)
	 * buys as (14,3) and (14,15) sells as (14,4), each answered empty, so that the client asks again.
	 */
	static void limited(GameServer server, Session s, Packet p) throws IOException {
		Packet reply = s.reply(p);
		writeGoods(server, reply);
		reply.out.writeInt(GameServer.num(s.role, "slver"));
		reply.out.writeInt(LIMITED_SECONDS);
		s.send(reply);
	}

	private static void writeGoods(GameServer server, Packet reply) throws IOException {
		reply.out.writeShort(GOODS.size());
		for (int i = 0; i < GOODS.size(); i++) {
			Object[] goods = GOODS.get(i);
			@SuppressWarnings("unchecked")
			Map<String, Object> item = (Map<String, Object>) goods[0];
			server.records().write(reply.out, "sitm", GameServer.record("id", GOODS_ID + i, "name", item.get("name"), "icon",
					item.get("icon"), "type", goods[1], "color", item.get("color"), "pnum", goods[2], "pnam", SILVER, "num", LIMITED_LEFT));
		}
	}

	/** The goods of that id (NPC shop or mall) as a bag place (for its detail); null when there are none. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> goodsPlace(int id) {
		List<Object[]> list = id >= MALL_ID ? MALL : GOODS;
		int index = id - (id >= MALL_ID ? MALL_ID : GOODS_ID);
		if (index < 0 || index >= list.size())
			return null;
		Map<String, Object> item = GameServer.record("id", id, "cate", list.get(index)[1]);
		item.putAll((Map<String, Object>) list.get(index)[0]);
		return ItemRoutes.place(item, 1);
	}

	/** What count pieces of a price cost; -1 when the count is not 1 or more, or the sum passes the int range. */
	static long cost(int price, int count) {
		return count < 1 ? -1 : (long) price * count;
	}

	/**
	 * (14,3): buys count pieces of the goods; the role must hold their cost in silver and a free
	 * place on the bag's first page (equipment takes a place a piece).
	 */
	static void buy(GameServer server, Session s, int npc, int entry, String cate, int id, int count) throws IOException {
		int index = id - GOODS_ID;
		if (index < 0 || index >= GOODS.size() || !GOODS.get(index)[1].equals(cate)) {
			ItemRoutes.tell(s, "Không có hàng này");
			return;
		}
		Object[] goods = GOODS.get(index);
		long cost = cost((Integer) goods[2], count);
		Items items = ItemRoutes.items(s.role);
		synchronized (items) {
			int silver = GameServer.num(s.role, "slver");
			int places = "pequp".equals(cate) ? count : 1;
			List<Integer> free = new ArrayList<Integer>();
			for (int i = 0; i < ItemRoutes.PLACES && free.size() < places; i++)
				if (items.bag[0][i] == null)
					free.add(i);
			if (cost < 0 || cost > silver) {
				ItemRoutes.tell(s, "Không đủ bạc");
				return;
			}
			if (free.size() < places) {
				ItemRoutes.tell(s, "Túi đã đầy");
				return;
			}
			synchronized (server.roles()) {
				s.role.put("slver", (int) (silver - cost));
			}
			for (int i = 0; i < places; i++) {
				@SuppressWarnings("unchecked")
				Map<String, Object> template = (Map<String, Object>) goods[0];
				Map<String, Object> item = ItemRoutes.item(cate);
				for (Map.Entry<String, Object> e : template.entrySet())
					item.put(e.getKey(), e.getValue());
				Map<String, Object> place = ItemRoutes.place(item, places == 1 ? count : 1);
				items.bag[0][free.get(i)] = place;
				s.send(ItemRoutes.addition(server, s, 0, free.get(i), place));
			}
			s.send(ItemRoutes.fields(s, s.role, "slver"));
		}
	}

	// ------------------------------------------------------------------ mall

	/** (14,9): the mall's goods of the tab as "sitm" records. */
	static void mall(GameServer server, Session s, Packet p, String tag) throws IOException {
		Packet reply = s.reply(p);
		List<Integer> listed = new ArrayList<Integer>();
		for (int i = 0; i < MALL.size(); i++)
			if (MALL.get(i)[4].equals(tag))
				listed.add(i);
		reply.out.writeShort(listed.size());
		for (int i : listed) {
			Object[] goods = MALL.get(i);
			@SuppressWarnings("unchecked")
			Map<String, Object> item = (Map<String, Object>) goods[0];
			server.records().write(reply.out, "sitm", GameServer.record("id", MALL_ID + i, "name", item.get("name"), "icon",
					item.get("icon"), "type", goods[1], "color", item.get("color"), "pnum", goods[2], "pnam", goods[3]));
		}
		s.send(reply);
	}

	/**
	 * (14,10): buys count pieces of the mall's goods with the role's gold; a price in the smaller
	 * money is paid in gold at 100 to 1, so its cost must come to whole gold.
	 */
	static void buyInMall(GameServer server, Session s, String tag, String cate, int id, int count) throws IOException {
		int index = id - MALL_ID;
		if (index < 0 || index >= MALL.size() || !MALL.get(index)[1].equals(cate)) {
			ItemRoutes.tell(s, "Không có hàng này");
			return;
		}
		Object[] goods = MALL.get(index);
		long cost = cost((Integer) goods[2], count);
		if (SMALL_GOLD.equals(goods[3]))
			cost = cost % 100 == 0 ? cost / 100 : -1;
		Items items = ItemRoutes.items(s.role);
		synchronized (items) {
			int gold = GameServer.num(s.role, "jyb");
			int to = ItemRoutes.free(items.bag[0]);
			if (cost < 0 || cost > gold) {
				ItemRoutes.tell(s, "Không đủ " + GOLD);
				return;
			}
			if (to < 0 || "pequp".equals(cate) && count != 1) {
				ItemRoutes.tell(s, "Túi đã đầy");
				return;
			}
			synchronized (server.roles()) {
				s.role.put("jyb", (int) (gold - cost));
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> template = (Map<String, Object>) goods[0];
			Map<String, Object> item = ItemRoutes.item(cate);
			for (Map.Entry<String, Object> e : template.entrySet())
				item.put(e.getKey(), e.getValue());
			items.bag[0][to] = ItemRoutes.place(item, count);
			s.send(ItemRoutes.addition(server, s, 0, to, items.bag[0][to]));
			s.send(ItemRoutes.fields(s, s.role, "jyb"));
		}
	}

	/** (14,4): sells count pieces of a bag place for its item's price each. */
	static void sell(GameServer server, Session s, int npc, int page, int index, String cate, int id, int count)
			throws IOException {
		Items items = ItemRoutes.items(s.role);
		synchronized (items) {
			Map<String, Object> place = ItemRoutes.placeAt(items.bag, page, index);
			if (place == null || ItemRoutes.id(place) != id || !cate.equals(place.get("cate")) || count < 1
					|| count > ItemRoutes.num(place)) {
				ItemRoutes.tell(s, "Không thể bán");
				return;
			}
			long gain = cost(GameServer.num(ItemRoutes.itemOf(place), "price"), count);
			if (count == ItemRoutes.num(place))
				items.bag[page][index] = null;
			else
				place.put("num", ItemRoutes.num(place) - count);
			synchronized (server.roles()) {
				s.role.put("slver", (int) Math.min(Integer.MAX_VALUE, GameServer.num(s.role, "slver") + gain));
			}
			s.send(ItemRoutes.removal(s, page, index, place, count));
			s.send(ItemRoutes.fields(s, s.role, "slver"));
		}
	}

	// ------------------------------------------------------------------ gold/silver exchange

	/**
	 * The exchange's offers: gold put up for sale (sell) or asked for (buy) at a price in silver a
	 * piece. Posting takes the fee the client shows (a fiftieth of the total, in silver) and holds
	 * what the offer gives (the gold sold, the silver offered) until it is taken or revoked.
	 */
	static final class Exchange {
		/** The offers shown on one page of the listings. */
		static final int PAGE = 10;
		/** Each offer: {id, owner's role, sell (1) or buy (0), price, count}; newest last. */
		final List<int[]> offers = new ArrayList<int[]>();
		int nextId = 1;

		/** The offer of that id; null when there is none. */
		int[] offer(int id) {
			for (int[] o : offers)
				if (o[0] == id)
					return o;
			return null;
		}

		/** (14,6): one page of the offers of a kind: page, pages, then {id, owner's name, price, count, money}. */
		synchronized void list(GameServer server, Session s, Packet p, boolean sell, int page) throws IOException {
			List<int[]> kind = new ArrayList<int[]>();
			for (int[] o : offers)
				if ((o[2] == 1) == sell)
					kind.add(o);
			int pages = (kind.size() + PAGE - 1) / PAGE;
			page = Math.max(0, Math.min(page, pages - 1));
			Packet reply = s.reply(p);
			reply.out.writeShort(page);
			reply.out.writeShort(pages);
			List<int[]> shown = kind.subList(Math.min(kind.size(), page * PAGE), Math.min(kind.size(), page * PAGE + PAGE));
			reply.out.writeShort(shown.size());
			for (int[] o : shown) {
				Map<String, Object> owner;
				synchronized (server.roles()) {
					owner = server.roles().get(o[1]);
				}
				reply.out.writeInt(o[0]);
				reply.out.writeUTF(owner == null ? "" : String.valueOf(owner.get("name")));
				reply.out.writeInt(o[3]);
				reply.out.writeInt(o[4]);
				reply.out.writeUTF(SILVER);
			}
			s.send(reply);
		}

		/**
		 * (14,8): posts an offer of count gold at price silver each: a sale holds the gold, a
		 * purchase the silver of the total; both pay the fee.
		 */
		synchronized void post(GameServer server, Session s, boolean sell, int price, int count) throws IOException {
			long total = cost(price, count), fee = total / 50;
			synchronized (server.roles()) {
				int gold = GameServer.num(s.role, "jyb"), silver = GameServer.num(s.role, "slver");
				String refusal = price < 1 || total < 0 || total > Integer.MAX_VALUE ? "Giá hoặc số lượng không hợp lệ"
						: sell && count > gold ? "Không đủ " + GOLD : fee + (sell ? 0 : total) > silver ? "Không đủ bạc" : null;
				if (refusal != null) {
					ItemRoutes.tell(s, refusal);
					return;
				}
				if (sell)
					s.role.put("jyb", gold - count);
				s.role.put("slver", (int) (silver - fee - (sell ? 0 : total)));
				offers.add(new int[] { nextId++, (Integer) s.role.get("id"), sell ? 1 : 0, price, count });
			}
			s.send(ItemRoutes.fields(s, s.role, "jyb", "slver"));
			ItemRoutes.tell(s, "Đã đăng lên sàn giao dịch");
		}

		/**
		 * (14,7): takes count gold of another's offer: buys the gold for silver from a sale, or sells
		 * the role's gold to a purchase for its silver.
		 */
		synchronized void take(GameServer server, Session s, Packet p, int id, int count) throws IOException {
			int[] o = offer(id);
			Map<String, Object> owner = null;
			synchronized (server.roles()) {
				if (o != null)
					owner = server.roles().get(o[1]);
				long total = o == null ? -1 : cost(o[3], count);
				boolean sell = o != null && o[2] == 1;
				String refusal = o == null || owner == null ? "Không có hàng này"
						: owner == s.role ? "Không thể mua của chính mình" : count < 1 || count > o[4] ? "Không đủ hàng"
								: sell && total > GameServer.num(s.role, "slver") ? "Không đủ bạc"
										: !sell && count > GameServer.num(s.role, "jyb") ? "Không đủ " + GOLD : null;
				if (refusal != null) {
					ItemRoutes.tell(s, refusal);
					return;
				}
				int sign = sell ? 1 : -1;
				s.role.put("jyb", GameServer.num(s.role, "jyb") + sign * count);
				s.role.put("slver", (int) Math.min(Integer.MAX_VALUE, GameServer.num(s.role, "slver") - sign * total));
				owner.put(sell ? "slver" : "jyb", (int) Math.min(Integer.MAX_VALUE,
						GameServer.num(owner, sell ? "slver" : "jyb") + (sell ? total : count)));
				o[4] -= count;
				if (o[4] == 0)
					offers.remove(o);
			}
			s.send(s.reply(p));
			s.send(ItemRoutes.fields(s, s.role, "jyb", "slver"));
			for (Session other : new ArrayList<Session>(server.sessions))
				if (other.role == owner)
					other.send(ItemRoutes.fields(other, owner, "jyb", "slver"));
		}

		/** (14,11): the role's own offers: {id, kind, count, price, money}. */
		synchronized void own(Session s, Packet p) throws IOException {
			List<int[]> mine = new ArrayList<int[]>();
			for (int[] o : offers)
				if (o[1] == GameServer.num(s.role, "id"))
					mine.add(o);
			Packet reply = s.reply(p);
			reply.out.writeShort(mine.size());
			for (int[] o : mine) {
				reply.out.writeInt(o[0]);
				reply.out.writeUTF((o[2] == 1 ? "Bán " : "Mua ") + GOLD);
				reply.out.writeInt(o[4]);
				reply.out.writeInt(o[3]);
				reply.out.writeUTF(SILVER);
			}
			s.send(reply);
		}

		/** (14,12): revokes an own offer: what it held goes back (the fee does not). */
		synchronized void revoke(GameServer server, Session s, Packet p, int id) throws IOException {
			int[] o = offer(id);
			if (o == null || o[1] != GameServer.num(s.role, "id")) {
				ItemRoutes.tell(s, "Không có hàng này");
				return;
			}
			offers.remove(o);
			synchronized (server.roles()) {
				if (o[2] == 1)
					s.role.put("jyb", GameServer.num(s.role, "jyb") + o[4]);
				else
					s.role.put("slver", GameServer.num(s.role, "slver") + o[3] * o[4]);
			}
			s.send(s.reply(p));
			s.send(ItemRoutes.fields(s, s.role, "jyb", "slver"));
		}
	}
}
