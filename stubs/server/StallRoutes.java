package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.GameServer.Packet;
import server.GameServer.Session;
import server.ItemRoutes.Items;

/**
 * Stand-in server: stalls (16/36-16/39). A role's stall is kept in its role map ("stall": the
 * stall name and its goods, each a bag place of the role with the count and price on sale); what
 * another role buys leaves the owner's bag (ItemRoutes) for the buyer's, and the price in silver
 * ("slver") goes from the buyer to the owner, and the sale is kept in the owner's "sales" (the
 * stall's records, 16/43). Pets on sale are the owner's ("pets", PetSkillRoutes) by id with their
 * price; one bought goes to the buyer's pets while they have room ("peba").
 */
final class StallRoutes {
	private StallRoutes() {
	}

	/** One goods entry of a stall: the owner's bag place, the count on sale and the unit price. */
	static final class Goods {
		int page, index, num, price;
	}

	static final class Stall {
		String name;
		final List<Goods> goods = new ArrayList<Goods>();
		/** The pets on sale: id, price. */
		final Map<Integer, Integer> pets = new LinkedHashMap<Integer, Integer>();
		long time = System.currentTimeMillis();
	}

	static void install(final GameServer server) {
		// (16,36) set up: name, count, then per entry pack, index, cate, item id, count, price (a pet:
		// -1, -1, "pet", its id, 1, price)
		server.route(16, 36, (s, p) -> {
			Stall stall = new Stall();
			stall.name = p.in.readUTF();
			int count = p.in.readShort();
			Items items = ItemRoutes.items(s.role);
			synchronized (items) {
				for (int i = 0; i < count; i++) {
					Goods g = new Goods();
					g.page = p.in.readByte();
					g.index = p.in.readShort();
					String cate = p.in.readUTF();
					int id = p.in.readInt();
					g.num = p.in.readShort();
					g.price = p.in.readInt();
					if (g.page == -1 && "pet".equals(cate) && g.num == 1 && g.price >= 0)
						stall.pets.put(id, g.price);
					Map<String, Object> place = ItemRoutes.placeAt(items.bag, g.page, g.index);
					if (place != null && ItemRoutes.id(place) == id && g.num > 0 && g.num <= ItemRoutes.num(place)
							&& g.price >= 0)
						stall.goods.add(g);
				}
			}
			synchronized (server.roles()) {
				stall.pets.keySet().removeIf(id -> PetSkillRoutes.pet(s.role, id) == null);
				s.role.put("stall", stall);
			}
			Packet reply = s.reply(p);
			reply.out.writeShort(8); // the role's state: the stall bit
			reply.out.writeUTF(stall.name);
			s.send(reply);
		});
		// (16,37) close the stall
		server.route(16, 37, (s, p) -> {
			synchronized (server.roles()) {
				s.role.remove("stall");
			}
			Packet reply = s.reply(p);
			reply.out.writeShort(0);
			s.send(reply);
		});
		// (16,39) look at a role's stall: name, goods (itmz place, price), pets, the stall's time
		server.route(16, 39, (s, p) -> {
			Map<String, Object> owner;
			synchronized (server.roles()) {
				owner = server.roles().get(p.in.readInt());
			}
			Stall stall = owner == null ? null : (Stall) owner.get("stall");
			if (stall == null) {
				ItemRoutes.tell(s, "Sạp hàng đã đóng");
				return;
			}
			Packet reply = s.reply(p);
			Items items = ItemRoutes.items(owner);
			synchronized (items) {
				reply.out.writeUTF(stall.name);
				reply.out.writeByte(stall.goods.size());
				for (int i = 0; i < stall.goods.size(); i++) {
					Goods g = stall.goods.get(i);
					Map<String, Object> place = new java.util.HashMap<String, Object>(items.bag[g.page][g.index]);
					place.put("num", g.num);
					ItemRoutes.writePlace(server, reply.out, i, place);
					reply.out.writeInt(g.price);
				}
			}
			synchronized (server.roles()) {
				stall.pets.keySet().removeIf(id -> PetSkillRoutes.pet(owner, id) == null);
				reply.out.writeByte(stall.pets.size());
				int i = 0;
				for (Map.Entry<Integer, Integer> pet : stall.pets.entrySet()) {
					ItemRoutes.writePlace(server, reply.out, i++,
							GameServer.record("cate", "pet", "item", PetSkillRoutes.pet(owner, pet.getKey()), "num", 1));
					reply.out.writeInt(pet.getValue());
				}
				reply.out.writeLong(stall.time);
			}
			s.send(reply);
		});
		// (16,43) a page (5 a page) of the stall's sales: page, page count, count, (item, count, silver)
		server.route(16, 43, (s, p) -> {
			List<Object[]> sales = sales(s.role);
			Packet reply = s.reply(p);
			synchronized (sales) {
				int pages = (sales.size() + 4) / 5, page = Math.max(0, Math.min(p.in.readShort(), pages - 1));
				reply.out.writeShort(page);
				reply.out.writeShort(pages);
				int from = page * 5, to = Math.min(sales.size(), from + 5);
				reply.out.writeShort(to - from);
				for (Object[] sale : sales.subList(from, to)) {
					reply.out.writeUTF((String) sale[0]);
					reply.out.writeShort((Integer) sale[1]);
					reply.out.writeInt((Integer) sale[2]);
				}
			}
			s.send(reply);
		});
		// (16,38) buy: owner id, the stall's time, goods index, count; index -1: a pet, its id, count 1
		server.route(16, 38, (s, p) -> {
			int owner = p.in.readInt();
			long time = p.in.readLong();
			int index = p.in.readByte();
			if (index == -1 ? buyPet(server, s, owner, p.in.readInt()) : buy(server, s, owner, time, index, p.in.readShort()))
				s.send(s.reply(p)); // the buyer looks at the stall again (route 4134)
		});
	}

	@SuppressWarnings("unchecked")
	static List<Object[]> sales(Map<String, Object> role) {
		synchronized (role) {
			if (!role.containsKey("sales"))
				role.put("sales", new ArrayList<Object[]>());
			return (List<Object[]>) role.get("sales");
		}
	}

	/** Whether the goods were bought; a refusal is told to the buyer. */
	static boolean buy(GameServer server, Session s, int ownerId, long time, int index, int count) throws IOException {
		Map<String, Object> owner;
		synchronized (server.roles()) {
			owner = server.roles().get(ownerId);
		}
		Stall stall = owner == null || owner == s.role ? null : (Stall) owner.get("stall");
		if (stall == null || index < 0 || index >= stall.goods.size()) {
			ItemRoutes.tell(s, "Không có hàng này");
			return false;
		}
		Goods g = stall.goods.get(index);
		if (count <= 0 || count > g.num) {
			ItemRoutes.tell(s, "Không đủ hàng");
			return false;
		}
		long cost = (long) g.price * count;
		Items from = ItemRoutes.items(owner), to = ItemRoutes.items(s.role);
		synchronized (server.roles()) {
			if (cost > GameServer.num(s.role, "slver")) {
				ItemRoutes.tell(s, "Không đủ bạc");
				return false;
			}
			int free = ItemRoutes.free(to.bag[0]);
			if (free < 0) {
				ItemRoutes.tell(s, "Túi đã đầy");
				return false;
			}
			Map<String, Object> place = from.bag[g.page][g.index];
			Map<String, Object> item = new java.util.HashMap<String, Object>(ItemRoutes.itemOf(place));
			item.put("id", ItemRoutes.nextId());
			Map<String, Object> bought = ItemRoutes.place(item, count);
			int left = ItemRoutes.num(place) - count;
			if (left > 0)
				place.put("num", left);
			else
				from.bag[g.page][g.index] = null;
			g.num -= count;
			if (g.num == 0)
				stall.goods.remove(index);
			to.bag[0][free] = bought;
			List<Object[]> sales = sales(owner);
			synchronized (sales) {
				sales.add(new Object[] { String.valueOf(item.get("name")), count, (int) cost });
			}
			s.role.put("slver", (int) (GameServer.num(s.role, "slver") - cost));
			owner.put("slver", (int) Math.min(Integer.MAX_VALUE, GameServer.num(owner, "slver") + cost));
			s.send(ItemRoutes.addition(server, s, 0, free, bought));
			s.send(ItemRoutes.fields(s, s.role, "slver"));
			for (Session other : new ArrayList<Session>(server.sessions))
				if (other.role == owner) {
					other.send(ItemRoutes.removal(other, g.page, g.index, place, count));
					other.send(ItemRoutes.fields(other, owner, "slver"));
				}
		}
		return true;
	}

	/** Whether the pet was bought; a refusal is told to the buyer. */
	static boolean buyPet(GameServer server, Session s, int ownerId, int id) throws IOException {
		Map<String, Object> owner, pet;
		int price;
		synchronized (server.roles()) {
			owner = server.roles().get(ownerId);
			Stall stall = owner == null || owner == s.role ? null : (Stall) owner.get("stall");
			pet = stall == null || !stall.pets.containsKey(id) ? null : PetSkillRoutes.pet(owner, id);
			if (pet == null) {
				ItemRoutes.tell(s, "Không có hàng này");
				return false;
			}
			price = stall.pets.get(id);
			if (price > GameServer.num(s.role, "slver")) {
				ItemRoutes.tell(s, "Không đủ bạc");
				return false;
			}
			if (GameServer.list(s.role, "pets").size() >= GameServer.num(s.role, "peba")) {
				ItemRoutes.tell(s, "Không thể mang thêm thú nuôi");
				return false;
			}
			stall.pets.remove(id);
			GameServer.list(owner, "pets").remove(pet);
			pet.put("batt", 0);
			GameServer.list(s.role, "pets").add(pet);
			List<Object[]> sales = sales(owner);
			synchronized (sales) {
				sales.add(new Object[] { String.valueOf(pet.get("name")), 1, price });
			}
			s.role.put("slver", GameServer.num(s.role, "slver") - price);
			owner.put("slver", (int) Math.min(Integer.MAX_VALUE, (long) GameServer.num(owner, "slver") + price));
			Packet added = s.push(13, -1);
			server.records().write(added.out, "pet", pet);
			s.send(added);
			s.send(ItemRoutes.fields(s, s.role, "slver"));
			for (Session other : new ArrayList<Session>(server.sessions))
				if (other.role == owner) {
					Packet removed = other.push(13, -2);
					removed.out.writeInt(id);
					other.send(removed);
					other.send(ItemRoutes.fields(other, owner, "slver"));
				}
		}
		return true;
	}
}
