/*
 * Part of the stand-in game server (see GameServer): battles against monsters and players, watching.
 * A battle opens (9,-6; a watcher 9,12) with the round it is at, which the client counts on from,
 * and holds its fighters by slot (0..8 the first side, 9..17 the second; a pet stands four slots
 * behind its owner) with their numbers: life, mana, attack, defence and speed, the role's from its
 * grade, a pet's from its points, a monster's from the table below. Each round waits for
 * the orders of every role in the battle (and its pet), then resolves them in turn (defending and
 * guarding first, then the orders, then the monsters' attacks on the first living fighter of the
 * other side) and sends the records (9,-2) and the fighters' numbers (9,-4) to the fighters and the
 * watchers; a battle whose side is beaten, caught or fled ends (9,-5; watchers 9,13) a moment later,
 * when the client has played the last round.
 */
package server;

import static server.GameServer.num;
import static server.GameServer.list;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BattleRoutes {
	/** The monsters met on the maps: name, look, grade, life, attack, defence, speed, catchable, experience. */
	static final Object[][] MONSTERS = { { "Sói xám", "mt_wolf", 1, 24, 14, 6, 8, 1, 20 },
			{ "Gấu nâu", "mt_bear", 3, 60, 22, 10, 6, 0, 45 } };
	/** The maps where the monsters are met: a step there may meet one (stance 1 on entering, 3,-6). */
	static final String[] MONSTER_MAPS = { "Hoang" };
	/** Of 100 steps on those maps, how many meet monsters (3,-4, sent after the stance). */
	static final int MEET_RATE = 50;
	/** How long the client takes to play the last round before the battle ends (ms). */
	static long endDelay = 2500;
	/** Mana a catch costs (the client asks for at least this much). */
	static final int CATCH_MP = 10;

	private final GameServer server;
	private final List<Battle> battles = new ArrayList<Battle>();
	private int nextMonster = 500000;

	private BattleRoutes(GameServer server) {
		this.server = server;
	}

	/** One fighter of a battle and its numbers. */
	static final class Fighter {
		int slot, mark; // mark: 0 role, 1 pet, 2 monster
		Map<String, Object> record;
		GameServer.Session session;
		int hp, maxhp, mp, maxmp, attack, defence, speed, exp;
		boolean defending, gone;
		int guard = -1; // the slot of the fighter guarding this one

		boolean alive() {
			return !gone && hp > 0;
		}
	}

	/** One battle: its fighters, the orders of the round, and who watches. */
	static final class Battle {
		final Fighter[] slots = new Fighter[18];
		final Map<Integer, byte[]> orders = new LinkedHashMap<Integer, byte[]>();
		final List<GameServer.Session> watchers = new ArrayList<GameServer.Session>();
		short round = 1; // the round being fought (the client counts from it)
		boolean over;
	}

	/** Registers this part's routes. */
	static void install(GameServer server) {
		final BattleRoutes b = new BattleRoutes(server);
		server.route(9, 1, (s, p) -> b.encounter(s));
		for (int sub = 2; sub <= 9; sub++) {
			final int order = sub;
			server.route(9, sub, (s, p) -> b.order(s, p, order));
		}
		server.route(9, 10, (s, p) -> b.challenge(s, p.in.readInt()));
		server.route(9, 12, (s, p) -> b.watch(s, p.in.readInt()));
		server.route(9, 13, (s, p) -> b.leaveWatching(s));
	}

	// ------------------------------------------------------------------ starting

	/** Whether the role's map has monsters to meet. */
	static boolean meets(Map<String, Object> role) {
		for (String map : MONSTER_MAPS)
			if (role != null && map.equals(role.get("map")))
				return true;
		return false;
	}

	/** (3,-4): of 100 steps on the role's map, how many meet monsters (the stance 3,-6 alone gives 3). */
	static GameServer.Packet meetRate(GameServer.Session s) throws IOException {
		GameServer.Packet p = s.push(3, -4);
		p.out.writeInt(meets(s.role) ? MEET_RATE : 0);
		return p;
	}

	/** (9,1): the role meets the monsters of its grade; the battle opens with (9,-6). */
	private void encounter(GameServer.Session s) throws IOException {
		if (s.role == null || battleOf(s) != null)
			return;
		Battle battle = new Battle();
		int grade = num(s.role, "grade");
		Object[] kind = MONSTERS[0];
		for (Object[] m : MONSTERS)
			if ((Integer) m[2] <= grade)
				kind = m;
		addRole(battle, s, 0);
		Fighter monster = new Fighter();
		monster.slot = 9;
		monster.mark = 2;
		monster.hp = monster.maxhp = (Integer) kind[3];
		monster.attack = (Integer) kind[4];
		monster.defence = (Integer) kind[5];
		monster.speed = (Integer) kind[6];
		monster.exp = (Integer) kind[8];
		synchronized (this) {
			monster.record = GameServer.record("id", ++nextMonster, "name", kind[0], "anmt", kind[1], "grade", kind[2],
					"cbz", kind[7], "cgrad", kind[2]);
		}
		battle.slots[9] = monster;
		open(battle);
	}

	/** (9,10): the role challenges another role of its map; both open the battle. */
	private void challenge(GameServer.Session s, int roleId) throws IOException {
		GameServer.Session other = sessionOf(roleId);
		if (s.role == null || other == null || other == s || battleOf(s) != null || battleOf(other) != null
				|| !String.valueOf(s.role.get("map")).equals(String.valueOf(other.role.get("map"))))
			return;
		Battle battle = new Battle();
		addRole(battle, s, 0);
		addRole(battle, other, 9);
		open(battle);
	}

	/** The role (and its pet in battle) at the slot, with its numbers from its grade. */
	private void addRole(Battle battle, GameServer.Session s, int slot) {
		Fighter f = new Fighter();
		int grade = Math.max(1, num(s.role, "grade"));
		f.slot = slot;
		f.session = s;
		f.record = s.role;
		f.hp = Math.max(1, num(s.role, "hp"));
		f.maxhp = num(s.role, "maxhp");
		f.mp = num(s.role, "mp");
		f.maxmp = num(s.role, "maxmp");
		f.attack = 10 + 5 * grade;
		f.defence = 4 + 2 * grade;
		f.speed = 8 + 2 * grade;
		battle.slots[slot] = f;
		List<Map<String, Object>> pets = list(s.role, "pets");
		if (pets != null)
			for (Map<String, Object> pet : pets)
				if ((num(pet, "batt") & 1) != 0)
					battle.slots[slot + 4] = pet(pet, s, slot + 4);
	}

	private static Fighter pet(Map<String, Object> pet, GameServer.Session s, int slot) {
		Fighter f = new Fighter();
		f.slot = slot;
		f.mark = 1;
		f.session = s;
		f.record = pet;
		f.hp = Math.max(1, num(pet, "hp"));
		f.maxhp = num(pet, "maxhp");
		f.mp = num(pet, "mp");
		f.maxmp = num(pet, "maxmp");
		f.attack = 6 + num(pet, "strth");
		f.defence = 2 + num(pet, "endur");
		f.speed = 5 + num(pet, "agil");
		return f;
	}

	private void open(Battle battle) throws IOException {
		synchronized (battles) {
			battles.add(battle);
		}
		for (GameServer.Session s : sessions(battle, false)) {
			GameServer.Packet p = s.push(9, -6);
			p.out.writeShort(battle.round);
			p.out.writeByte(1); // the server resolves the rounds
			writeFighters(battle, p.out);
			s.send(p);
		}
	}

	/** The fighters as the client reads them: count, then slot, mark and record; the two sides' names. */
	private void writeFighters(Battle battle, DataOutputStream out) throws IOException {
		List<Fighter> list = new ArrayList<Fighter>();
		for (Fighter f : battle.slots)
			if (f != null && !f.gone)
				list.add(f);
		out.writeShort(list.size());
		for (Fighter f : list) {
			out.writeShort(f.slot);
			out.writeByte(f.mark);
			server.records().write(out, f.mark == 0 ? "brle" : f.mark == 1 ? "bpet" : "mnst", values(f));
		}
		out.writeUTF("");
		out.writeUTF("");
	}

	private static Map<String, Object> values(Fighter f) {
		Map<String, Object> values = new HashMap<String, Object>(f.record);
		values.put("hp", f.hp);
		values.put("maxhp", f.maxhp);
		values.put("mp", f.mp);
		values.put("maxmp", f.maxmp);
		return values;
	}

	// ------------------------------------------------------------------ watching

	/** (9,12): watching the battle of a role, opened with (9,12). */
	private void watch(GameServer.Session s, int roleId) throws IOException {
		GameServer.Session other = sessionOf(roleId);
		Battle battle = other != null ? battleOf(other) : null;
		if (battle == null || battleOf(s) != null)
			return;
		synchronized (battles) {
			battle.watchers.add(s);
		}
		GameServer.Packet p = s.push(9, 12);
		p.out.writeInt(roleId);
		p.out.writeShort(battle.round);
		writeFighters(battle, p.out);
		s.send(p);
	}

	/** (9,13): the watcher leaves; answered by (9,13), which closes its battle screen. */
	private void leaveWatching(GameServer.Session s) throws IOException {
		synchronized (battles) {
			for (Battle battle : battles)
				battle.watchers.remove(s);
		}
		s.send(s.push(9, 13));
	}

	// ------------------------------------------------------------------ rounds

	/** (9,2..9): an order of the role (side byte 0) or its pet (1); the round runs when all are in. */
	private void order(GameServer.Session s, GameServer.Packet p, int kind) throws IOException {
		Battle battle = battleOf(s);
		if (battle == null || battle.over)
			return;
		Fighter role = roleOf(battle, s);
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		int side = kind == 5 || kind == 7 ? 0 : p.in.readByte();
		rest.write(kind);
		for (int c; (c = p.in.read()) >= 0;)
			rest.write(c);
		Fighter actor = role != null ? battle.slots[role.slot + 4 * side] : null;
		if (actor == null || !actor.alive())
			return;
		synchronized (battle) {
			battle.orders.put(actor.slot, rest.toByteArray());
			for (Fighter f : battle.slots)
				if (f != null && f.alive() && f.mark != 2 && !battle.orders.containsKey(f.slot))
					return;
		}
		round(battle);
	}

	private void round(Battle battle) throws IOException {
		List<byte[]> records = new ArrayList<byte[]>();
		Map<Integer, byte[]> orders;
		synchronized (battle) {
			// two last orders arriving together run the round once
			if (battle.orders.isEmpty())
				return;
			orders = new LinkedHashMap<Integer, byte[]>(battle.orders);
			battle.orders.clear();
			battle.round++;
		}
		// defending and guarding take effect before any blow
		for (Map.Entry<Integer, byte[]> e : orders.entrySet()) {
			Fighter f = battle.slots[e.getKey()];
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(e.getValue()));
			int kind = in.readByte();
			if (f == null)
				continue;
			if (kind == 8) {
				f.defending = true;
				records.add(record(11, f.slot));
			} else if (kind == 6) {
				Fighter target = battle.slots[in.readByte()];
				if (target != null && target.alive() && target != f)
					target.guard = f.slot;
			}
		}
		for (Map.Entry<Integer, byte[]> e : orders.entrySet()) {
			Fighter f = battle.slots[e.getKey()];
			if (f == null || !f.alive() || battle.over)
				continue;
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(e.getValue()));
			int kind = in.readByte();
			if (kind == 2)
				attack(battle, f, battle.slots[in.readByte()], records);
			else if (kind == 3) // a skill: its id, then the target
				skill(battle, f, in.readInt(), battle.slots[in.readShort()], records);
			else if (kind == 4) // a prop: its bag, index, id, then the target
				prop(battle, f, in.readShort(), in.readShort(), in.readInt(), battle.slots[in.readShort()], records);
			else if (kind == 5)
				capture(battle, f, battle.slots[in.readByte()], records);
			else if (kind == 7)
				callPet(battle, f, in.readInt(), records);
			else if (kind == 9)
				escape(battle, f, records);
			ended(battle);
		}
		// the monsters strike the first living fighter of the other side
		for (Fighter m : battle.slots)
			if (m != null && m.mark == 2 && m.alive() && !battle.over) {
				Fighter target = null;
				for (int i = m.slot < 9 ? 9 : 0, end = i + 9; i < end && target == null; i++)
					if (battle.slots[i] != null && battle.slots[i].alive())
						target = battle.slots[i];
				if (target != null)
					attack(battle, m, target, records);
				ended(battle);
			}
		for (Fighter f : battle.slots)
			if (f != null) {
				f.defending = false;
				f.guard = -1;
			}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeShort(records.size());
		for (byte[] r : records)
			out.write(r);
		ByteArrayOutputStream numbers = new ByteArrayOutputStream();
		DataOutputStream n = new DataOutputStream(numbers);
		List<Fighter> present = new ArrayList<Fighter>();
		for (Fighter f : battle.slots)
			if (f != null && !f.gone)
				present.add(f);
		n.writeShort(present.size());
		for (Fighter f : present) {
			n.writeShort(f.slot);
			n.writeInt(f.hp);
			n.writeInt(f.maxhp);
			n.writeInt(f.mp);
			n.writeInt(f.maxmp);
		}
		for (GameServer.Session s : sessions(battle, true)) {
			GameServer.Packet p = s.push(9, -2);
			p.out.write(body.toByteArray());
			s.send(p);
			GameServer.Packet q = s.push(9, -4);
			q.out.write(numbers.toByteArray());
			s.send(q);
		}
		if (battle.over)
			finish(battle);
	}

	/** The damage of a blow: the attack less half the defence, at least 1; halved on a defender. */
	static int damage(Fighter attacker, Fighter target) {
		int damage = Math.max(1, attacker.attack - target.defence / 2);
		return target.defending ? Math.max(1, damage / 2) : damage;
	}

	private void attack(Battle battle, Fighter f, Fighter target, List<byte[]> records) throws IOException {
		if (target == null || !target.alive())
			target = firstEnemy(battle, f);
		if (target == null)
			return;
		Fighter guard = target.guard >= 0 ? battle.slots[target.guard] : null;
		int hit = damage(f, guard != null && guard.alive() ? guard : target);
		if (guard != null && guard.alive()) {
			// the guard takes the blow in the target's place
			guard.hp = Math.max(0, guard.hp - hit);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeByte(10);
			out.writeShort(guard.slot);
			out.writeShort(target.slot);
			out.writeInt(-hit);
			records.add(b.toByteArray());
			hit = 0;
		}
		target.hp = Math.max(0, target.hp - hit);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(0);
		out.writeShort(f.slot);
		out.writeShort(1);
		out.writeShort(target.slot);
		out.writeByte(0);
		out.writeInt(-hit);
		out.writeByte(0);
		out.writeInt(0);
		out.writeUTF("");
		records.add(b.toByteArray());
	}

	/**
	 * A skill of the fighter (the role's inner arts, a pet's "skils") costs its "mpuse" of mana and
	 * strikes with that much more than a blow; without the skill or the mana the fighter strikes a
	 * plain blow.
	 */
	private void skill(Battle battle, Fighter f, int id, Fighter target, List<byte[]> records) throws IOException {
		Map<String, Object> skill = null;
		List<Map<String, Object>> groups = list(f.record, "xf");
		if (groups != null)
			for (Map<String, Object> group : groups)
				for (Map<String, Object> s : list(group, "skills"))
					if (num(s, "id") == id)
						skill = s;
		List<Map<String, Object>> own = list(f.record, "skils");
		if (own != null)
			for (Map<String, Object> s : own)
				if (num(s, "id") == id)
					skill = s;
		int cost = skill != null && num(skill, "caus") != 0 ? num(skill, "mpuse") : -1;
		if (cost < 0 || f.mp < cost) {
			attack(battle, f, target, records);
			return;
		}
		f.mp -= cost;
		f.attack += cost;
		try {
			attack(battle, f, target, records);
		} finally {
			f.attack -= cost;
		}
	}

	/** A prop of the role's bag (one is used up) heals its target by the prop's "hp". */
	private void prop(Battle battle, Fighter f, int page, int index, int id, Fighter target, List<byte[]> records)
			throws IOException {
		Map<String, Object> role = f.mark == 0 ? f.record : f.session.role;
		ItemRoutes.Items items = ItemRoutes.items(role);
		int hp;
		synchronized (items) {
			Map<String, Object> place = ItemRoutes.placeAt(items.bag, page, index);
			if (place == null || ItemRoutes.id(place) != id || GameServer.num(ItemRoutes.itemOf(place), "cnuse") != 1)
				return;
			hp = GameServer.num(ItemRoutes.itemOf(place), "hp");
			if (ItemRoutes.num(place) <= 1)
				items.bag[page][index] = null;
			else
				place.put("num", ItemRoutes.num(place) - 1);
		}
		heal(battle, f, target, hp, records);
	}

	/** The target (the fighter itself when it is gone) gains the life, up to its most. */
	private void heal(Battle battle, Fighter f, Fighter target, int hp, List<byte[]> records) throws IOException {
		if (target == null || !target.alive())
			target = f;
		int gain = Math.min(target.maxhp - target.hp, hp);
		target.hp += gain;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(1);
		out.writeShort(f.slot);
		out.writeShort(target.slot);
		out.writeByte(2);
		out.writeShort(target.slot);
		out.writeShort(1);
		out.writeUTF("hp");
		out.writeInt(gain);
		records.add(b.toByteArray());
	}

	/**
	 * A catch takes the monster when it is catchable, of the catcher's grade or lower and wounded to
	 * half its life or less; it costs mana either way. A caught monster becomes the role's pet
	 * (13,-1).
	 */
	private void capture(Battle battle, Fighter f, Fighter target, List<byte[]> records) throws IOException {
		if (target == null || target.mark != 2 || !target.alive())
			return;
		f.mp = Math.max(0, f.mp - CATCH_MP);
		boolean caught = num(target.record, "cbz") != 0 && num(target.record, "cgrad") <= num(f.record, "grade")
				&& target.hp * 2 <= target.maxhp;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(9);
		out.writeShort(f.slot);
		out.writeShort(target.slot);
		out.writeByte(caught ? 1 : 0);
		records.add(b.toByteArray());
		if (!caught)
			return;
		target.gone = true;
		Map<String, Object> pet = GameServer.record("id", target.record.get("id"), "name", target.record.get("name"),
				"icon", "ui_pet_01", "anmt", target.record.get("anmt"), "grade", target.record.get("grade"), "batt", 0, "hp",
				target.maxhp, "maxhp", target.maxhp, "mp", 0, "maxmp", 0, "mxexp", 100, "strth", target.attack - 6, "endur",
				target.defence - 2, "agil", target.speed - 5, "life", 100, "cary", 1);
		synchronized (server.roles()) {
			List<Map<String, Object>> pets = list(f.record, "pets");
			if (pets == null) {
				pets = new ArrayList<Map<String, Object>>();
				f.record.put("pets", pets);
			}
			pets.add(pet);
		}
		GameServer.Packet p = f.session.push(13, -1);
		server.records().write(p.out, "pet", pet);
		f.session.send(p);
	}

	/** Calling a pet of the role into the battle, behind the role (a pet standing there leaves). */
	private void callPet(Battle battle, Fighter f, int petId, List<byte[]> records) throws IOException {
		Map<String, Object> record = null;
		List<Map<String, Object>> pets = list(f.record, "pets");
		if (pets != null)
			for (Map<String, Object> pet : pets)
				if (num(pet, "id") == petId)
					record = pet;
		if (record == null || f.mark != 0)
			return;
		Fighter old = battle.slots[f.slot + 4];
		if (old != null)
			old.record.put("batt", num(old.record, "batt") & ~1);
		record.put("batt", num(record, "batt") | 1);
		Fighter pet = pet(record, f.session, f.slot + 4);
		battle.slots[f.slot + 4] = pet;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(12);
		out.writeShort(f.slot);
		out.writeByte(1);
		server.records().write(out, "bpet", values(pet));
		records.add(b.toByteArray());
	}

	/** An escape succeeds when the fighter is as quick as every living enemy; the role takes its pet along. */
	private void escape(Battle battle, Fighter f, List<byte[]> records) throws IOException {
		boolean away = true;
		for (Fighter e : battle.slots)
			if (e != null && e.alive() && (e.slot < 9) != (f.slot < 9) && e.speed > f.speed)
				away = false;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(8);
		out.writeShort(f.slot);
		out.writeByte(away ? 1 : 0);
		records.add(b.toByteArray());
		if (away) {
			f.gone = true;
			Fighter pet = f.mark == 0 ? battle.slots[f.slot + 4] : null;
			if (pet != null)
				pet.gone = true;
		}
	}

	private static byte[] record(int type, int slot) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(type);
		out.writeShort(slot);
		return b.toByteArray();
	}

	private static Fighter firstEnemy(Battle battle, Fighter f) {
		for (int i = f.slot < 9 ? 9 : 0, end = i + 9; i < end; i++)
			if (battle.slots[i] != null && battle.slots[i].alive())
				return battle.slots[i];
		return null;
	}

	/** A battle is over when a side has no living fighter left on the field. */
	private static void ended(Battle battle) {
		boolean first = false, second = false;
		for (Fighter f : battle.slots)
			if (f != null && f.alive()) {
				first |= f.slot < 9;
				second |= f.slot >= 9;
			}
		battle.over = !first || !second;
	}

	/**
	 * The roles keep their life (at least 1) and mana; the winners share the beaten monsters'
	 * experience. The stats go out (2,-7), then the end (9,-5; watchers 9,13) once the last round
	 * has played.
	 */
	private void finish(final Battle battle) throws IOException {
		synchronized (battles) {
			battles.remove(battle);
		}
		int exp = 0;
		for (Fighter f : battle.slots)
			if (f != null && f.mark == 2 && f.hp <= 0)
				exp += f.exp;
		synchronized (server.roles()) {
			for (Fighter f : battle.slots)
				if (f != null && f.mark != 2) {
					f.record.put("hp", Math.max(1, f.hp));
					f.record.put("mp", f.mp);
					if (f.mark == 0 && f.alive())
						f.record.put("exp", num(f.record, "exp") + exp);
				}
		}
		final List<GameServer.Session> fighters = sessions(battle, false);
		final List<GameServer.Session> watchers = new ArrayList<GameServer.Session>(battle.watchers);
		Thread later = new Thread(() -> {
			try {
				Thread.sleep(endDelay);
				for (GameServer.Session s : fighters) {
					s.send(s.push(9, -5));
					s.send(PetSkillRoutes.stats(server, s));
				}
				for (GameServer.Session s : watchers)
					s.send(s.push(9, 13));
			} catch (Exception e) {
				// the client left
			}
		}, "battle end");
		later.setDaemon(true);
		later.start();
	}

	// ------------------------------------------------------------------ lookups

	private Battle battleOf(GameServer.Session s) {
		synchronized (battles) {
			for (Battle battle : battles)
				for (Fighter f : battle.slots)
					if (f != null && f.session == s && !f.gone)
						return battle;
		}
		return null;
	}

	private static Fighter roleOf(Battle battle, GameServer.Session s) {
		for (Fighter f : battle.slots)
			if (f != null && f.session == s && f.mark == 0)
				return f;
		return null;
	}

	/** The sessions of the battle's roles, and its watchers too when asked. */
	private static List<GameServer.Session> sessions(Battle battle, boolean watchers) {
		List<GameServer.Session> list = new ArrayList<GameServer.Session>();
		for (Fighter f : battle.slots)
			if (f != null && f.mark == 0 && f.session != null && !list.contains(f.session))
				list.add(f.session);
		if (watchers)
			list.addAll(battle.watchers);
		return list;
	}

	private GameServer.Session sessionOf(int roleId) {
		synchronized (server.sessions) {
			for (GameServer.Session s : server.sessions)
				if (s.role != null && num(s.role, "id") == roleId)
					return s;
		}
		return null;
	}
}
