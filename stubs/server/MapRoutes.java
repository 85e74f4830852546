/*
 * Part of the stand-in game server (see GameServer): the map jobs: entering a map, moving, the navigation aids.
 * The maps it knows (name, id, board version, small map image, where a role lands, the maps next
 * to it) are held below; the role's map and cell are kept in the role's record ("map", "x", "y"),
 * its teleport points under "flys" (slot to {map, x, y}).
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class MapRoutes {
	/** The teleport points a role may keep. */
	static final int FLY_SLOTS = 4;

	/**
	 * A map the server knows: where a role lands, and its portals to the maps next to it (each
	 * {x, y, landing x, landing y}, in the order of "next"; the boards hold the same portals).
	 */
	static final class MapInfo {
		final String name;
		final int id, version, x, y;
		final String[] next;
		final int[][] portals;

		MapInfo(String name, int id, int version, int x, int y, String[] next, int[][] portals) {
			this.name = name;
			this.id = id;
			this.version = version;
			this.x = x;
			this.y = y;
			this.next = next;
			this.portals = portals;
		}
	}

	/** The maps by name (the names the user reads): the town "Mai" ships with the client, the field "Hoang" only the server holds (server/Hoang.bord). */
	static final Map<String, MapInfo> MAPS = new LinkedHashMap<String, MapInfo>();
	static {
		MAPS.put("Mai", new MapInfo("Mai", 1, 1, GameServer.START_X, GameServer.START_Y, new String[] { "Hoang" }, new int[][] { { 8, 4, 3, 5 } }));
		MAPS.put("Hoang", new MapInfo("Hoang", 2, 1, 2, 4, new String[] { "Mai" }, new int[][] { { 1, 5, 7, 3 } }));
	}

	private MapRoutes() {
	}

	/** Registers this part's routes. */
	static void install(final GameServer server) {
		// (3,1) a map change: map id, the map's name, cell, the client's board version
		server.route(3, 1, (s, p) -> {
			p.in.readShort();
			String map = p.in.readUTF();
			changeMap(server, s, map, p.in.readByte(), p.in.readByte());
		});
		// (3,5) fly: map id, the target map's name, cell
		server.route(3, 5, (s, p) -> {
			p.in.readInt();
			changeMap(server, s, p.in.readUTF(), p.in.readUnsignedByte(), p.in.readUnsignedByte());
		});
		// (3,3) the view rectangle: the units on the role's map
		server.route(3, 3, (s, p) -> s.send(units(server, s, s.reply(p))));
		// (3,4) the way to a cell of a map: map id, cell
		server.route(3, 4, (s, p) -> findWay(s, p, p.in.readInt(), p.in.readUnsignedByte(), p.in.readUnsignedByte()));
		// (3,6) a place of the world map: its text (the roles and NPCs on it)
		server.route(3, 6, (s, p) -> {
			String name = p.in.readUTF();
			GameServer.Packet reply = s.reply(p);
			int roles = 0;
			synchronized (server.sessions) {
				for (GameServer.Session other : server.sessions)
					if (other.role != null && name.equals(other.role.get("map")))
						roles++;
			}
			reply.out.writeUTF(MAPS.containsKey(name) ? name + ": " + roles + " người, " + npcs(name).size() + " NPC"
					: "Không có bản đồ " + name);
			s.send(reply);
		});
		// (3,7) the NPCs of a place of the world map: map id, then each NPC's name and cell
		server.route(3, 7, (s, p) -> {
			String name = p.in.readUTF();
			GameServer.Packet reply = s.reply(p);
			List<Object[]> npcs = npcs(name);
			reply.out.writeInt(MAPS.containsKey(name) ? MAPS.get(name).id : -1);
			reply.out.writeShort(npcs.size());
			for (Object[] npc : npcs) {
				reply.out.writeUTF((String) npc[0]);
				reply.out.writeByte((Integer) npc[1]);
				reply.out.writeByte((Integer) npc[2]);
			}
			s.send(reply);
		});
		// (2,15) another role's record, for its unit on the map
		server.route(2, 15, (s, p) -> {
			Map<String, Object> role;
			synchronized (server.roles()) {
				role = server.roles().get(p.in.readInt());
			}
			GameServer.Packet reply = s.reply(p);
			if (role == null)
				reply.cmd = 1;
			else
				server.records().write(reply.out, "srle", role);
			s.send(reply);
		});
		// (2,8) the teleport targets (the maps) and the role's points
		server.route(2, 8, (s, p) -> s.send(flyPoints(server, s, s.reply(p))));
		// (2,9) keep the role's cell as point N: slot, cell
		server.route(2, 9, (s, p) -> {
			int slot = p.in.readInt();
			int x = p.in.readUnsignedByte(), y = p.in.readUnsignedByte();
			GameServer.Packet reply = s.reply(p);
			if (s.role == null || slot < 0 || slot >= FLY_SLOTS) {
				reply.cmd = 1;
				reply.out.writeUTF("Không có vị trí này");
			} else {
				String map;
				synchronized (server.roles()) {
					map = (String) s.role.get("map");
					points(s.role).put(slot, new Object[] { map, x, y });
				}
				reply.out.writeInt(slot);
				reply.out.writeUTF(map);
				reply.out.writeByte(x);
				reply.out.writeByte(y);
			}
			s.send(reply);
		});
		// (2,10) forget point N: slot, its map and cell
		server.route(2, 10, (s, p) -> {
			int slot = p.in.readInt();
			if (s.role != null)
				synchronized (server.roles()) {
					points(s.role).remove(slot);
				}
			GameServer.Packet reply = s.reply(p);
			reply.out.writeInt(slot);
			s.send(reply);
		});
	}

	/** The NPCs of a map ({name, x, y}): those NpcRoutes puts on the start map. */
	static List<Object[]> npcs(String map) {
		List<Object[]> npcs = new ArrayList<Object[]>();
		if (GameServer.START_MAP.equals(map)) {
			npcs.add(new Object[] { "Lão Trương", NpcRoutes.ELDER_X, NpcRoutes.ELDER_Y });
			npcs.add(new Object[] { "Tiểu Lan", NpcRoutes.GIRL_X, NpcRoutes.GIRL_Y });
		}
		return npcs;
	}

	/** The role's teleport points, slot to {map, x, y}. */
	@SuppressWarnings("unchecked")
	static Map<Integer, Object[]> points(Map<String, Object> role) {
		Map<Integer, Object[]> points = (Map<Integer, Object[]>) role.get("flys");
		if (points == null) {
			points = new TreeMap<Integer, Object[]>();
			role.put("flys", points);
		}
		return points;
	}

	/**
	 * After the role (2,-4): its map and place (3,-1), the map's NPCs (3,-5, NpcRoutes), the
	 * stance that shows the main screen (3,-6) and how often a step meets monsters (3,-4).
	 */
	static void enterMap(GameServer server, GameServer.Session s, Map<String, Object> role) throws IOException {
		GameServer.Packet map = s.push(3, -1);
		String name = (String) role.get("map");
		MapInfo info = MAPS.get(name);
		server.records().write(map.out, "map", GameServer.record("id", info != null ? info.id : 1, "name", name, "mapv",
				info != null ? info.version : 1, "mpty", "Hoang".equals(name) ? 8 : 0, "mnmp", name + "_mn"));
		map.out.writeByte(((Number) role.get("x")).intValue());
		map.out.writeByte(((Number) role.get("y")).intValue());
		s.send(map);

		GameServer.Packet buildings = s.push(3, -5);
		NpcRoutes.writeNpcs(server, buildings.out, role);
		s.send(buildings);
		server.sendStance(s);
	}

	/**
	 * Puts the role on the cell of the map: on its own map a new cell (3,-7); on another the
	 * loading screen (3,-8) and the map's entry. An unknown map is refused (3,6 text).
	 */
	static void changeMap(GameServer server, GameServer.Session s, String name, int x, int y) throws IOException {
		MapInfo info = MAPS.get(name);
		if (s.role == null || info == null) {
			GameServer.Packet refused = s.push(3, 6);
			refused.out.writeUTF("Không có bản đồ " + name);
			s.send(refused);
			return;
		}
		boolean same;
		synchronized (server.roles()) {
			same = name.equals(s.role.get("map"));
			s.role.put("map", name);
			s.role.put("x", x);
			s.role.put("y", y);
		}
		if (same) {
			GameServer.Packet cell = s.push(3, -7);
			cell.out.writeByte(x);
			cell.out.writeByte(y);
			s.send(cell);
			return;
		}
		GameServer.Packet loading = s.push(3, -8);
		loading.out.writeUTF(name);
		s.send(loading);
		enterMap(server, s, s.role);
	}

	/**
	 * After a place report (3,0): a role standing next to a portal of its map (it walked into it,
	 * MapElement.fireChange) goes through to the map the portal leads to.
	 */
	static void placed(GameServer server, GameServer.Session s) throws IOException {
		MapInfo info;
		int x, y;
		synchronized (server.roles()) {
			if (s.role == null)
				return;
			info = MAPS.get(s.role.get("map"));
			x = ((Number) s.role.get("x")).intValue();
			y = ((Number) s.role.get("y")).intValue();
		}
		for (int i = 0; info != null && i < info.portals.length; i++) {
			int[] portal = info.portals[i];
			if (Math.abs(portal[0] - x) + Math.abs(portal[1] - y) == 1) {
				changeMap(server, s, info.next[i], portal[2], portal[3]);
				return;
			}
		}
	}

	/**
	 * (3,3): the role's own group first, then every other role on the same map (one group each:
	 * its id, no flight, its cell as the way, itself as the member), then none listed apart.
	 */
	static GameServer.Packet units(GameServer server, GameServer.Session s, GameServer.Packet reply) throws IOException {
		List<Map<String, Object>> roles = new ArrayList<Map<String, Object>>();
		if (s.role != null) {
			roles.add(s.role);
			synchronized (server.sessions) {
				for (GameServer.Session other : server.sessions)
					if (other != s && other.role != null && other.role != s.role && s.role.get("map").equals(other.role.get("map")))
						roles.add(other.role);
			}
		}
		DataOutputStream out = reply.out;
		out.writeByte(roles.size());
		synchronized (server.roles()) {
			for (Map<String, Object> role : roles) {
				out.writeInt(((Number) role.get("id")).intValue());
				out.writeUTF("");
				out.writeByte(1);
				out.writeByte(((Number) role.get("x")).intValue());
				out.writeByte(((Number) role.get("y")).intValue());
				out.writeByte(1);
				out.writeInt(((Number) role.get("id")).intValue());
				out.writeInt(sidePet(role));
				out.writeShort(role.get("stall") != null ? 8 : 0); // its state: 8 with a stall set up (StallRoutes)
			}
		}
		out.writeByte(0);
		return reply;
	}

	/** The id of the role's pet that walks beside it ("batt" bit 2), or -1. */
	static int sidePet(Map<String, Object> role) {
		Object pets = role.get("pets");
		if (pets instanceof List)
			for (Object pet : (List<?>) pets)
				if (pet instanceof Map && (((Number) ((Map<?, ?>) pet).get("batt")).intValue() & 2) != 0)
					return ((Number) ((Map<?, ?>) pet).get("id")).intValue();
		return -1;
	}

	/**
	 * (3,4): the maps to pass from the role's map to the target's (a breadth-first search over
	 * the maps next to each other), then the target cell; cmd 1 when no way leads there.
	 */
	static void findWay(GameServer.Session s, GameServer.Packet p, int mapId, int x, int y) throws IOException {
		MapInfo target = null;
		for (MapInfo info : MAPS.values())
			if (info.id == mapId)
				target = info;
		List<String> way = s.role != null && target != null ? way((String) s.role.get("map"), target.name) : null;
		GameServer.Packet reply = s.reply(p);
		if (way == null) {
			reply.cmd = 1;
			reply.out.writeUTF("Không tìm thấy đường");
		} else {
			reply.out.writeShort(way.size());
			for (String map : way)
				reply.out.writeUTF(map);
			reply.out.writeByte(x);
			reply.out.writeByte(y);
		}
		s.send(reply);
	}

	/** The maps from one to the other, both included; null when none leads there. */
	static List<String> way(String from, String to) {
		Map<String, String> cameFrom = new LinkedHashMap<String, String>();
		LinkedList<String> open = new LinkedList<String>();
		cameFrom.put(from, null);
		open.add(from);
		while (!open.isEmpty()) {
			String map = open.removeFirst();
			if (map.equals(to)) {
				LinkedList<String> way = new LinkedList<String>();
				for (String m = to; m != null; m = cameFrom.get(m))
					way.addFirst(m);
				return way;
			}
			MapInfo info = MAPS.get(map);
			if (info != null)
				for (String next : info.next)
					if (!cameFrom.containsKey(next)) {
						cameFrom.put(next, map);
						open.add(next);
					}
		}
		return null;
	}

	/** (2,8): the maps as targets (their landing cells), then the role's points among FLY_SLOTS. */
	static GameServer.Packet flyPoints(GameServer server, GameServer.Session s, GameServer.Packet reply) throws IOException {
		DataOutputStream out = reply.out;
		out.writeShort(MAPS.size());
		for (MapInfo info : MAPS.values()) {
			out.writeUTF(info.name);
			out.writeByte(info.x);
			out.writeByte(info.y);
		}
		synchronized (server.roles()) {
			Map<Integer, Object[]> points = s.role != null ? points(s.role) : new TreeMap<Integer, Object[]>();
			out.writeShort(points.size());
			out.writeShort(FLY_SLOTS);
			for (Map.Entry<Integer, Object[]> point : points.entrySet()) {
				out.writeInt(point.getKey());
				out.writeUTF((String) point.getValue()[0]);
				out.writeByte((Integer) point.getValue()[1]);
				out.writeByte((Integer) point.getValue()[2]);
			}
		}
		return reply;
	}
}
