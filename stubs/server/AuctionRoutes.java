/*
 * Part of the stand-in game server (see GameServer): the auction. A role puts up a bag place's
 * pieces with a start price and a buyout price (0: none) in silver; others (or itself) bid
 * above the current bid or buy it out; the seller takes an entry without a bid back. The entries
 * are kept here in memory.
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.GameServer.Packet;
import server.GameServer.Session;
import server.ItemRoutes.Items;

final class AuctionRoutes {
	/** Entries a page. */
	static final int PAGE = 5;
	/** The entries: each {id, seller role, bag place, bid, buyout, bidder role or null, time toggle}. */
	static final List<Object[]> ENTRIES = new ArrayList<Object[]>();
	private static int nextId = 9000;

	private AuctionRoutes() {
	}

	/** Registers this part's routes. */
	static void install(GameServer server) {
		synchronized (ENTRIES) {
			ENTRIES.clear(); // a new server starts without entries
		}
		server.route(10, 1, (s, p) -> putUp(server, s, p, p.in.readUTF(), p.in.readByte(), p.in.readShort(), p.in.readInt(),
				p.in.readShort(), p.in.readUTF(), p.in.readInt(), p.in.readInt(), p.in.readUTF()));
		server.route(10, 2, (s, p) -> page(server, s, p, p.in.readUTF(), p.in.readUTF(), p.in.readUTF(), p.in.readInt()));
		server.route(10, 3, (s, p) -> bid(server, s, p, p.in.readInt(), p.in.readInt()));
		server.route(10, 4, (s, p) -> own(server, s, p));
		server.route(10, 5, (s, p) -> cancel(server, s, p, p.in.readInt()));
	}

	/** The category code of the auction's browse ("wuqi" weapons, "zhb" equipment, "djfl" goods). */
	static String category(Map<String, Object> place) {
		if (!"pequp".equals(place.get("cate")))
			return "djfl";
		return "hand".equals(ItemRoutes.itemOf(place).get("type")) ? "wuqi" : "zhb";
	}

	/** (10,1): takes count pieces of the bag place into a new entry. */
	static void putUp(GameServer server, Session s, Packet p, String cate, int page, int index, int id, int count,
			String money, int start, int buyout, String time) throws IOException {
		Items items = ItemRoutes.items(s.role);
		synchronized (items) {
			Map<String, Object> place = page < 0 ? null : ItemRoutes.placeAt(items.bag, page, index);
			if (place == null || ItemRoutes.id(place) != id || !cate.equals(place.get("cate")) || count < 1
					|| count > ItemRoutes.num(place) || start <= 0 || buyout != 0 && buyout < start) {
				ItemRoutes.tell(s, "Không thể đấu giá");
				return;
			}
			Map<String, Object> sold = place;
			if (count == ItemRoutes.num(place))
				items.bag[page][index] = null;
			else {
				place.put("num", ItemRoutes.num(place) - count);
				sold = ItemRoutes.place(ItemRoutes.itemOf(place), count);
			}
			synchronized (ENTRIES) {
				ENTRIES.add(new Object[] { nextId++, s.role, sold, start, buyout, null, time });
			}
			s.send(ItemRoutes.removal(s, page, index, place, count));
			s.send(s.reply(p));
		}
	}

	private static boolean matches(Object[] entry, String cate1, String cate2, String name) {
		@SuppressWarnings("unchecked")
		Map<String, Object> place = (Map<String, Object>) entry[2];
		if (!name.equals(""))
			return String.valueOf(ItemRoutes.itemOf(place).get("name")).contains(name);
		return (cate1.equals("") || cate1.equals(category(place)))
				&& (cate2.equals("") || cate2.equals(ItemRoutes.itemOf(place).get("type")));
	}

	private static void write(GameServer server, java.io.DataOutputStream out, Object[] entry) throws IOException {
		@SuppressWarnings("unchecked")
		Map<String, Object> place = (Map<String, Object>) entry[2];
		Map<String, Object> item = ItemRoutes.itemOf(place);
		server.records().write(out, "pmmd", GameServer.record("id", entry[0], "itid", ItemRoutes.id(place), "itna",
				item.get("name"), "itnu", ItemRoutes.num(place), "type", place.get("cate"), "jpjg", entry[3], "ykjg", entry[4],
				"time", "twel".equals(entry[6]) ? "12 giờ" : "24 giờ"));
	}

	/** (10,2): a page of the entries of the categories or of the name: page, page count, entries. */
	static void page(GameServer server, Session s, Packet p, String cate1, String cate2, String name, int page)
			throws IOException {
		List<Object[]> found = new ArrayList<Object[]>();
		synchronized (ENTRIES) {
			for (Object[] entry : ENTRIES)
				if (matches(entry, cate1, cate2, name))
					found.add(entry);
		}
		int pages = (found.size() + PAGE - 1) / PAGE;
		page = Math.max(0, Math.min(page, pages - 1));
		Packet reply = s.reply(p);
		reply.out.writeInt(page);
		reply.out.writeShort(pages);
		int from = page * PAGE, to = Math.min(found.size(), from + PAGE);
		reply.out.writeShort(to - from);
		for (int i = from; i < to; i++)
			write(server, reply.out, found.get(i));
		s.send(reply);
	}

	/**
	 * (10,3): a bid above the current bid holds the price of the role's silver (the earlier
	 * bidder's comes back); a price at a non-zero buyout buys the entry: the item goes into the
	 * role's bag and the silver to the seller.
	 */
	@SuppressWarnings("unchecked")
	static void bid(GameServer server, Session s, Packet p, int id, int price) throws IOException {
		Object[] entry = null;
		synchronized (ENTRIES) {
			for (Object[] e : ENTRIES)
				if ((Integer) e[0] == id)
					entry = e;
			if (entry == null) {
				ItemRoutes.tell(s, "Không có vật phẩm này");
				return;
			}
			int buyout = (Integer) entry[4];
			boolean buy = buyout != 0 && price >= buyout;
			if (buy)
				price = buyout;
			else if (price <= (Integer) entry[3]) {
				ItemRoutes.tell(s, "Giá phải cao hơn giá hiện tại");
				return;
			}
			Items items = ItemRoutes.items(s.role);
			synchronized (items) {
				int to = ItemRoutes.free(items.bag[0]);
				synchronized (server.roles()) {
					if (price > GameServer.num(s.role, "slver")) {
						ItemRoutes.tell(s, "Không đủ bạc");
						return;
					}
					if (buy && to < 0) {
						ItemRoutes.tell(s, "Túi đã đầy");
						return;
					}
					Map<String, Object> bidder = (Map<String, Object>) entry[5];
					if (bidder != null)
						bidder.put("slver", GameServer.num(bidder, "slver") + (Integer) entry[3]);
					s.role.put("slver", GameServer.num(s.role, "slver") - price);
					if (buy) {
						Map<String, Object> seller = (Map<String, Object>) entry[1];
						seller.put("slver", GameServer.num(seller, "slver") + price);
						ENTRIES.remove(entry);
					} else {
						entry[3] = price;
						entry[5] = s.role;
					}
				}
				if (buy) {
					items.bag[0][to] = (Map<String, Object>) entry[2];
					s.send(ItemRoutes.addition(server, s, 0, to, items.bag[0][to]));
				}
			}
		}
		s.send(ItemRoutes.fields(s, s.role, "slver"));
		s.send(s.reply(p));
	}

	/** (10,4): the role's own entries. */
	static void own(GameServer server, Session s, Packet p) throws IOException {
		List<Object[]> mine = new ArrayList<Object[]>();
		synchronized (ENTRIES) {
			for (Object[] entry : ENTRIES)
				if (entry[1] == s.role)
					mine.add(entry);
		}
		Packet reply = s.reply(p);
		reply.out.writeShort(mine.size());
		for (Object[] entry : mine)
			write(server, reply.out, entry);
		s.send(reply);
	}

	/** (10,5): the role takes its own entry back into its bag, unless someone has bid on it. */
	@SuppressWarnings("unchecked")
	static void cancel(GameServer server, Session s, Packet p, int id) throws IOException {
		Items items = ItemRoutes.items(s.role);
		synchronized (ENTRIES) {
			Object[] entry = null;
			for (Object[] e : ENTRIES)
				if ((Integer) e[0] == id && e[1] == s.role)
					entry = e;
			if (entry == null) {
				ItemRoutes.tell(s, "Không có vật phẩm này");
				return;
			}
			if (entry[5] != null) {
				ItemRoutes.tell(s, "Đã có người trả giá, không thể hủy");
				return;
			}
			synchronized (items) {
				int to = ItemRoutes.free(items.bag[0]);
				if (to < 0) {
					ItemRoutes.tell(s, "Túi đã đầy");
					return;
				}
				ENTRIES.remove(entry);
				items.bag[0][to] = (Map<String, Object>) entry[2];
				s.send(ItemRoutes.addition(server, s, 0, to, items.bag[0][to]));
			}
		}
		s.send(s.reply(p));
	}
}
