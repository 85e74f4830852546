/*
 * Part of the stand-in game server (see GameServer): pets and the pet warehouse, skills and
 * shortcuts, life skills. The role map keeps the role's pets ("pets"), those in the warehouse ("dpets"), inner arts with their skills ("xf"), shortcut keys
 * ("keys"), life skills by tag ("pskil") and the materials gathered ("mats"); a new role gets a
 * pet and an inner art of two skills, and learns life skills by studying them.
 */
package server;

import static server.GameServer.num;
import static server.GameServer.list;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class PetSkillRoutes {
	/** The pet's stats that points may raise (PetController "confpt"). */
	static final String[] POINT_STATS = { "strth", "sprit", "habit", "endur", "agil" };
	/** The role's stats of the stats update (2,-7), in Player.attrKeys order. */
	static final String[] ATTR_KEYS = { "grade", "qiane", "exp", "mxexp", "hp", "maxhp", "mp", "maxmp", "strth", "sprit",
			"habit", "endur", "agil", "wlgj", "fsgj", "wlfy", "fsfy", "wlbj", "fsbj", "sd", "mz", "sb", "fk" };
	/** Life skills: tag, name; "pr" produces, the others gather the material named after them. */
	static final String[][] LIFE_SKILLS = { { "sl", "Đốn củi", "Gỗ" }, { "fm", "Đào mỏ", "Quặng" },
			{ "ck", "Câu cá", "Cá" }, { "pr", "Chế tạo", null } };
	/** Products of "pr": id, name, then material and count pairs. */
	static final Object[][] PRODUCTS = { { 9101, "Cần câu", "Gỗ", 1 }, { 9102, "Rìu", "Gỗ", 1, "Quặng", 1 } };
	/** A pet's life when full, and a stat before any point is given. */
	static final int FULL_LIFE = 100, BASE_STAT = 5;
	/** Highest grade of a life skill and of an inner art. */
	static final int MAX_GRADE = 10;
	/** The pets the warehouse keeps for a role. */
	static final int DEPOT_PETS = 3;
	/** Proficiency a gathering round or a product adds. */
	static final int SLD_STEP = 5;

	private static final AtomicInteger ids = new AtomicInteger(70000);

	private PetSkillRoutes() {
	}

	/** Registers this part's routes. */
	static void install(final GameServer server) {
		server.route(13, 2, (s, p) -> renamePet(server, s, p, p.in.readInt(), p.in.readUTF()));
		server.route(13, 3, (s, p) -> setPetState(server, s, p, p.in.readInt(), p.in.readByte()));
		server.route(13, 4, (s, p) -> releasePet(server, s, p, p.in.readInt()));
		server.route(13, 1, (s, p) -> addPetPoints(server, s, p));
		server.route(13, 17, (s, p) -> petService(server, s, p, p.in.readInt(), p.in.readUTF()));
		server.route(13, 20, (s, p) -> petLook(server, s, p, p.in.readInt()));
		server.route(7, 6, (s, p) -> petDepot(server, s, p));
		server.route(7, 7, (s, p) -> movePet(server, s, p, p.in.readInt(), false));
		server.route(7, 8, (s, p) -> movePet(server, s, p, p.in.readInt(), true));
		server.route(6, 1, (s, p) -> useSkill(server, s, p, p.in.readInt()));
		server.route(2, 22, (s, p) -> setShortcuts(server, s, p));
		server.route(6, 2, (s, p) -> lifeSkillList(server, s, p));
		server.route(6, 3, (s, p) -> studyLifeSkill(server, s, p, p.in.readUTF()));
		server.route(2, 12, (s, p) -> forgetLifeSkill(server, s, p, p.in.readUTF()));
		server.route(6, 9, (s, p) -> startGathering(server, s, p, p.in.readUTF()));
		server.route(6, 8, (s, p) -> gatherRound(server, s, p, p.in.readUTF()));
		server.route(6, 5, (s, p) -> productList(server, s, p, p.in.readUTF(), p.in.readUTF(), p.in.readShort()));
		server.route(6, 7, (s, p) -> produce(server, s, p, p.in.readInt()));
		server.route(6, 10, (s, p) -> innerArts(server, s, p));
		server.route(6, 11, (s, p) -> studyInnerArt(server, s, p, p.in.readUTF()));
		server.route(6, 13, (s, p) -> trainingList(server, s, p));
		server.route(6, 14, (s, p) -> trainSkill(server, s, p, p.in.readInt()));
	}

	/** The role's skill groups, special skills and pets in the role data (2,-4). */
	static void writeSkills(GameServer server, DataOutputStream out, Map<String, Object> role) throws IOException {
		synchronized (server.roles()) {
			if (role.get("xf") == null)
				newRole(role);
			List<Map<String, Object>> groups = list(role, "xf");
			out.writeShort(groups.size()); // skill groups
			for (Map<String, Object> group : groups) {
				out.writeUTF((String) group.get("tag"));
				out.writeInt(num(group, "level"));
				List<Map<String, Object>> skills = list(group, "skills");
				out.writeShort(skills.size());
				for (Map<String, Object> skill : skills)
					server.records().write(out, "skil", skill);
			}
			out.writeShort(0); // special skills
			List<Map<String, Object>> pets = list(role, "pets");
			out.writeShort(pets.size()); // pets
			for (Map<String, Object> pet : pets) {
				server.records().write(out, "pet", pet);
				out.writeShort(0); // its equipment
			}
		}
	}

	/** What a new role starts with: an inner art of two skills (of the art's kind, "xf", so not among the others) and one pet. */
	private static void newRole(Map<String, Object> role) {
		List<Map<String, Object>> skills = new ArrayList<Map<String, Object>>();
		skills.add(GameServer.record("id", ids.incrementAndGet(), "name", "Kiếm khí", "icon", "ui_sk_01.cpng", "type", "xf",
				"zylx", "zdjn", "caus", 1, "grade", 1, "mpuse", 10, "useob", "enemy"));
		skills.add(GameServer.record("id", ids.incrementAndGet(), "name", "Hộ thể", "icon", "ui_sk_02.cpng", "type", "xf",
				"zylx", "bdjn", "caus", 1, "grade", 1, "mpuse", 0));
		List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		groups.add(GameServer.record("tag", "xf_jc", "level", 1, "skills", skills));
		role.put("xf", groups);

		List<Map<String, Object>> petSkills = new ArrayList<Map<String, Object>>();
		petSkills.add(GameServer.record("id", ids.incrementAndGet(), "name", "Cắn xé", "icon", "ui_sk_03.cpng", "type", "qt",
				"zylx", "zdjn", "caus", 1, "grade", 1, "mpuse", 5, "useob", "enemy"));
		List<Map<String, Object>> pets = new ArrayList<Map<String, Object>>();
		pets.add(GameServer.record("id", ids.incrementAndGet(), "name", "Sói con", "icon", "ui_pet_01.cpng", "anmt", "mt_pet_01",
				"grade", 1, "batt", 0, "hp", 60, "maxhp", 60, "mp", 20, "maxmp", 20, "mxexp", 100, "qiane", 5, "strth", 5,
				"sprit", 5, "habit", 5, "endur", 5, "agil", 5, "life", 80, "zc", 100, "zcm", 100, "yaol", "10", "cary", 1, "race", "beast", "skils", petSkills));
		role.put("pets", pets);
		role.put("dpets", new ArrayList<Map<String, Object>>());
		role.put("keys", new LinkedHashMap<Integer, Integer>());
		role.put("pskil", new LinkedHashMap<String, Map<String, Object>>());
		role.put("mats", new LinkedHashMap<String, Integer>());
	}

	// ------------------------------------------------------------------ pets

	static Map<String, Object> pet(Map<String, Object> role, int id) {
		for (Map<String, Object> pet : list(role, "pets"))
			if (num(pet, "id") == id)
				return pet;
		return null;
	}

	/** (13,2): a pet's new name, 1 to 5 letters; answered by (13,2) id, name. */
	private static void renamePet(GameServer server, GameServer.Session s, GameServer.Packet p, int id, String name)
			throws IOException {
		name = name.trim();
		synchronized (server.roles()) {
			Map<String, Object> pet = s.role != null ? pet(s.role, id) : null;
			if (pet == null || name.length() == 0 || name.length() > 5) {
				refuse(s, p, pet == null ? "Không có thú nuôi" : "Tên thú nuôi dài từ 1 đến 5 chữ");
				return;
			}
			pet.put("name", name);
		}
		GameServer.Packet reply = s.reply(p);
		reply.out.writeInt(id);
		reply.out.writeUTF(name);
		s.send(reply);
	}

	/** (13,20): a pet's look ("ckyx"): answered by (13,-20) its name and its figure's animation. */
	private static void petLook(GameServer server, GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		GameServer.Packet reply = s.reply(p);
		synchronized (server.roles()) {
			Map<String, Object> pet = s.role != null ? pet(s.role, id) : null;
			if (pet == null) {
				refuse(s, p, "Không có thú nuôi");
				return;
			}
			reply.out.writeUTF((String) pet.get("name"));
			reply.out.writeUTF((String) pet.get("anmt"));
		}
		s.send(reply);
	}

	/**
	 * (13,3): the pet's "batt" flags (bit 0 in battle, bit 1 shown); one pet at a time is in
	 * battle and one shown, so setting a bit clears it on the others. Answered by (13,3) with each
	 * pet changed: count, then id and flags.
	 */
	private static void setPetState(GameServer server, GameServer.Session s, GameServer.Packet p, int id, int batt)
			throws IOException {
		List<Map<String, Object>> changed = new ArrayList<Map<String, Object>>();
		synchronized (server.roles()) {
			Map<String, Object> pet = s.role != null ? pet(s.role, id) : null;
			if (pet == null) {
				refuse(s, p, "Không có thú nuôi");
				return;
			}
			if ((batt & 1) != 0 && num(pet, "life") <= 0) {
				refuse(s, p, "Tuổi thọ bằng 0 không thể xuất chiến");
				return;
			}
			for (Map<String, Object> other : list(s.role, "pets")) {
				int flags = num(other, "batt");
				if (other != pet && (flags & batt & 3) != 0) {
					other.put("batt", flags & ~batt);
					changed.add(other);
				}
			}
			pet.put("batt", batt & 3);
			changed.add(pet);
		}
		GameServer.Packet reply = s.reply(p);
		reply.out.writeByte(changed.size());
		for (Map<String, Object> pet : changed) {
			reply.out.writeInt(num(pet, "id"));
			reply.out.writeByte(num(pet, "batt"));
		}
		s.send(reply);
	}

	/** (13,4): releases a pet, not one in battle; answered by (13,-2) id. */
	private static void releasePet(GameServer server, GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		synchronized (server.roles()) {
			Map<String, Object> pet = s.role != null ? pet(s.role, id) : null;
			if (pet == null || (num(pet, "batt") & 1) != 0) {
				refuse(s, p, pet == null ? "Không có thú nuôi" : "Thú nuôi đang xuất chiến không thể phóng sinh");
				return;
			}
			list(s.role, "pets").remove(pet);
		}
		GameServer.Packet removed = s.push(13, -2);
		removed.out.writeInt(id);
		s.send(removed);
	}

	/** (7,6): the warehouse's pets, then its room. */
	private static void petDepot(GameServer server, GameServer.Session s, GameServer.Packet p) throws IOException {
		GameServer.Packet reply = s.reply(p);
		synchronized (server.roles()) {
			List<Map<String, Object>> kept = s.role != null ? list(s.role, "dpets") : new ArrayList<Map<String, Object>>();
			reply.out.writeShort(kept.size());
			for (Map<String, Object> pet : kept)
				server.records().write(reply.out, "pet", pet);
		}
		reply.out.writeShort(DEPOT_PETS);
		s.send(reply);
	}

	/**
	 * (7,8) puts a pet into the warehouse, not one in battle and while it has room; (7,7) takes one
	 * out while the role has room ("peba"). Answered by the same route, then (13,-2) for the pet
	 * gone from the role's or (13,-1) with the pet come back; a refusal is told by (4,4).
	 */
	private static void movePet(GameServer server, GameServer.Session s, GameServer.Packet p, int id, boolean store)
			throws IOException {
		Map<String, Object> pet = null;
		String refusal = null;
		synchronized (server.roles()) {
			if (s.role != null) {
				List<Map<String, Object>> from = list(s.role, store ? "pets" : "dpets"), to = list(s.role, store ? "dpets" : "pets");
				for (Map<String, Object> each : from)
					if (num(each, "id") == id)
						pet = each;
				if (pet == null)
					refusal = "Không có thú nuôi";
				else if (store && (num(pet, "batt") & 1) != 0)
					refusal = "Thú nuôi đang xuất chiến không thể cất";
				else if (to.size() >= (store ? DEPOT_PETS : num(s.role, "peba")))
					refusal = store ? "Kho thú nuôi đã đầy" : "Không thể mang thêm thú nuôi";
				else {
					from.remove(pet);
					to.add(pet);
				}
			} else
				refusal = "Không có thú nuôi";
		}
		if (refusal != null) {
			ItemRoutes.tell(s, refusal); // as the warehouse tells of its silver
			return;
		}
		s.send(s.reply(p));
		GameServer.Packet moved = s.push(13, store ? -2 : -1);
		if (store)
			moved.out.writeInt(id);
		else
			server.records().write(moved.out, "pet", pet);
		s.send(moved);
	}

	/**
	 * (13,1): pet id, count, then stat name and points; at most the pet's unspent "qiane" in all.
	 * Answered by (13,-4): id, count, then each field changed with its value.
	 */
	private static void addPetPoints(GameServer server, GameServer.Session s, GameServer.Packet p) throws IOException {
		int id = p.in.readInt();
		int count = p.in.readByte();
		Map<String, Integer> added = new LinkedHashMap<String, Integer>();
		int total = 0;
		for (int i = 0; i < count; i++) {
			String stat = p.in.readUTF();
			int points = p.in.readShort();
			if (points <= 0 || !java.util.Arrays.asList(POINT_STATS).contains(stat)) {
				refuse(s, p, "Điểm không hợp lệ");
				return;
			}
			added.put(stat, points);
			total += points;
		}
		GameServer.Packet update = s.push(13, -4);
		synchronized (server.roles()) {
			Map<String, Object> pet = s.role != null ? pet(s.role, id) : null;
			if (pet == null || total > num(pet, "qiane")) {
				refuse(s, p, pet == null ? "Không có thú nuôi" : "Không đủ điểm tiềm năng");
				return;
			}
			pet.put("qiane", num(pet, "qiane") - total);
			for (Map.Entry<String, Integer> e : added.entrySet())
				pet.put(e.getKey(), num(pet, e.getKey()) + e.getValue());
			update.out.writeInt(id);
			update.out.writeShort(added.size() + 1);
			writeField(server, update.out, "pet", pet, "qiane", true);
			for (String stat : added.keySet())
				writeField(server, update.out, "pet", pet, stat, true);
		}
		s.send(update);
		s.send(s.reply(p));
	}

	/**
	 * (13,17): a pet service the picker "ptst" chose for a pet: "shou" brings its life back to
	 * FULL_LIFE, "xd" takes back the points given (each stat to BASE_STAT) into its unspent
	 * points. Answered by (13,-4) with the fields changed.
	 */
	private static void petService(GameServer server, GameServer.Session s, GameServer.Packet p, int id, String tag)
			throws IOException {
		GameServer.Packet update = s.push(13, -4);
		synchronized (server.roles()) {
			Map<String, Object> pet = s.role != null ? pet(s.role, id) : null;
			List<String> changed = new ArrayList<String>();
			if (pet != null && "shou".equals(tag)) {
				pet.put("life", FULL_LIFE);
				changed.add("life");
			} else if (pet != null && "xd".equals(tag)) {
				int back = 0;
				for (String stat : POINT_STATS) {
					back += num(pet, stat) - BASE_STAT;
					pet.put(stat, BASE_STAT);
					changed.add(stat);
				}
				pet.put("qiane", num(pet, "qiane") + back);
				changed.add("qiane");
			} else {
				refuse(s, p, pet == null ? "Không có thú nuôi" : "Không có dịch vụ này");
				return;
			}
			update.out.writeInt(id);
			update.out.writeShort(changed.size());
			for (String key : changed)
				writeField(server, update.out, "pet", pet, key, true);
		}
		s.send(update);
	}

	// ------------------------------------------------------------------ skills

	private static Map<String, Object> skill(Map<String, Object> role, int id) {
		for (Map<String, Object> skill : artSkills(role))
			if (num(skill, "id") == id)
				return skill;
		return null;
	}

	/**
	 * (6,1): uses one of the role's active skills outside battle: it costs its "mpuse" of the
	 * role's mana; answered by the role's stats (2,-7).
	 */
	private static void useSkill(GameServer server, GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		synchronized (server.roles()) {
			Map<String, Object> skill = s.role != null ? skill(s.role, id) : null;
			String refusal = null;
			if (skill == null || num(skill, "caus") == 0)
				refusal = "Không có kĩ năng";
			else if ("bdjn".equals(skill.get("zylx")))
				refusal = "Kĩ năng bị động không thể sử dụng";
			else if (num(s.role, "mp") < num(skill, "mpuse"))
				refusal = "Không đủ pháp lực";
			if (refusal != null) {
				refuse(s, p, refusal);
				return;
			}
			s.role.put("mp", num(s.role, "mp") - num(skill, "mpuse"));
		}
		s.send(s.reply(p));
		s.send(stats(server, s));
	}

	/** The role's stats (2,-7) in Player.attrKeys order, the fields the "role" module holds. */
	static GameServer.Packet stats(GameServer server, GameServer.Session s) throws IOException {
		GameServer.Packet p = s.push(2, -7);
		synchronized (server.roles()) {
			for (String key : ATTR_KEYS)
				writeField(server, p.out, "role", s.role, key, false);
		}
		return p;
	}

	/**
	 * (2,22): the shortcut keys, count, then key and skill id (0: none); a skill the role has not
	 * is refused. Answered by the keys kept (2,-12).
	 */
	@SuppressWarnings("unchecked")
	private static void setShortcuts(GameServer server, GameServer.Session s, GameServer.Packet p) throws IOException {
		int count = p.in.readShort();
		Map<Integer, Integer> keys = new LinkedHashMap<Integer, Integer>();
		for (int i = 0; i < count; i++)
			keys.put(p.in.readInt(), p.in.readInt());
		GameServer.Packet back = s.push(2, -12);
		synchronized (server.roles()) {
			if (s.role == null)
				return;
			Map<Integer, Integer> kept = (Map<Integer, Integer>) s.role.get("keys");
			for (Map.Entry<Integer, Integer> e : keys.entrySet()) {
				int id = e.getValue();
				if (id == 0 || skill(s.role, id) != null && num(skill(s.role, id), "caus") != 0)
					kept.put(e.getKey(), id);
			}
			back.out.writeShort(kept.size());
			for (Map.Entry<Integer, Integer> e : kept.entrySet()) {
				back.out.writeInt(e.getKey());
				back.out.writeInt(e.getValue());
			}
		}
		s.send(s.reply(p));
		s.send(back);
	}

	/** (6,10): the inner arts (6,-10): count, then tag, the exp and silver their next level costs. */
	private static void innerArts(GameServer server, GameServer.Session s, GameServer.Packet p) throws IOException {
		GameServer.Packet reply = s.reply(p);
		synchronized (server.roles()) {
			List<Map<String, Object>> groups = list(s.role, "xf");
			reply.out.writeShort(groups.size());
			for (Map<String, Object> group : groups) {
				reply.out.writeUTF((String) group.get("tag"));
				reply.out.writeInt(artExp(num(group, "level")));
				reply.out.writeInt(artPrice(num(group, "level")));
			}
		}
		s.send(reply);
	}

	static int artExp(int level) {
		return level * 100;
	}

	static int artPrice(int level) {
		return level * 50;
	}

	/** (6,11): an inner art one level up, to MAX_GRADE; answered by (6,-11) tag, level, next costs. */
	private static void studyInnerArt(GameServer server, GameServer.Session s, GameServer.Packet p, String tag)
			throws IOException {
		p.in.readInt(); // the level the client shows
		GameServer.Packet reply = s.reply(p);
		synchronized (server.roles()) {
			Map<String, Object> art = null;
			for (Map<String, Object> group : list(s.role, "xf"))
				if (tag.equals(group.get("tag")))
					art = group;
			if (art == null || num(art, "level") >= MAX_GRADE) {
				refuse(s, p, art == null ? "Không có tâm pháp" : "Tâm pháp đã đạt cấp tối đa");
				return;
			}
			int level = num(art, "level") + 1;
			art.put("level", level);
			reply.out.writeUTF(tag);
			reply.out.writeInt(level);
			reply.out.writeInt(artExp(level));
			reply.out.writeInt(artPrice(level));
		}
		s.send(reply);
	}

	/**
	 * (6,13): the skills of the role's inner arts to train ("fcsk"): the role's silver, count, then
	 * each skill with what its next grade costs (cultivation, experience, silver).
	 */
	private static void trainingList(GameServer server, GameServer.Session s, GameServer.Packet p) throws IOException {
		GameServer.Packet reply = s.reply(p);
		synchronized (server.roles()) {
			List<Map<String, Object>> skills = artSkills(s.role);
			reply.out.writeInt(num(s.role, "slver"));
			reply.out.writeShort(skills.size());
			for (Map<String, Object> skill : skills) {
				server.records().write(reply.out, "skil", skill);
				writeTrainCost(reply.out, num(skill, "grade"));
			}
		}
		s.send(reply);
	}

	/** The skills of the role's inner arts. */
	private static List<Map<String, Object>> artSkills(Map<String, Object> role) {
		List<Map<String, Object>> skills = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> group : list(role, "xf"))
			skills.addAll(list(group, "skills"));
		return skills;
	}

	/** What raising a skill from that grade costs: cultivation, experience and silver. */
	private static void writeTrainCost(DataOutputStream out, int grade) throws IOException {
		out.writeInt(grade * 10);
		out.writeInt(artExp(grade));
		out.writeInt(artPrice(grade));
	}

	/**
	 * (6,14): a skill of the role's inner arts one grade up, to MAX_GRADE (the costs shown are not
	 * taken); answered by (6,-14) the role's silver and the next grade's costs.
	 */
	private static void trainSkill(GameServer server, GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		GameServer.Packet reply = s.reply(p);
		synchronized (server.roles()) {
			Map<String, Object> skill = skill(s.role, id);
			if (skill == null || num(skill, "grade") >= MAX_GRADE) {
				refuse(s, p, skill == null ? "Không có kĩ năng" : "Kĩ năng đã đạt cấp tối đa");
				return;
			}
			skill.put("grade", num(skill, "grade") + 1);
			reply.out.writeInt(num(s.role, "slver"));
			writeTrainCost(reply.out, num(skill, "grade"));
		}
		s.send(reply);
	}

	// ------------------------------------------------------------------ life skills

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> lifeSkills(Map<String, Object> role) {
		return (Map<String, Map<String, Object>>) role.get("pskil");
	}

	/** The life skill of that tag as the role holds it (grade 0: not learnt); null for no such skill. */
	private static Map<String, Object> lifeSkill(Map<String, Object> role, String tag) {
		Map<String, Object> skill = lifeSkills(role).get(tag);
		if (skill != null)
			return skill;
		for (String[] kind : LIFE_SKILLS)
			if (kind[0].equals(tag))
				return GameServer.record("tag", tag, "name", kind[1], "grade", 0, "sld", 0, "msld", 0, "slver",
						cost(1), "exp", cost(1) * 2);
		return null;
	}

	static int cost(int grade) {
		return grade * 100;
	}

	/** (6,2): every life skill (6,-2): count, then "pskil" records. */
	private static void lifeSkillList(GameServer server, GameServer.Session s, GameServer.Packet p) throws IOException {
		GameServer.Packet reply = s.reply(p);
		synchronized (server.roles()) {
			reply.out.writeByte(LIFE_SKILLS.length);
			for (String[] kind : LIFE_SKILLS)
				server.records().write(reply.out, "pskil", lifeSkill(s.role, kind[0]));
		}
		s.send(reply);
	}

	/** (6,3): learns a life skill or raises it a grade, to MAX_GRADE; answered by (6,-3) its record. */
	private static void studyLifeSkill(GameServer server, GameServer.Session s, GameServer.Packet p, String tag)
			throws IOException {
		GameServer.Packet reply = s.reply(p);
		synchronized (server.roles()) {
			Map<String, Object> skill = lifeSkill(s.role, tag);
			if (skill == null || num(skill, "grade") >= MAX_GRADE) {
				refuse(s, p, skill == null ? "Không có kĩ năng" : "Kĩ năng đã đạt cấp tối đa");
				return;
			}
			int grade = num(skill, "grade") + 1;
			skill.put("grade", grade);
			skill.put("msld", grade * 100);
			skill.put("slver", cost(grade + 1));
			skill.put("exp", cost(grade + 1) * 2);
			lifeSkills(s.role).put(tag, skill);
			server.records().write(reply.out, "pskil", skill);
		}
		s.send(reply);
	}

	/** (2,12): forgets a life skill; answered by (2,12). */
	private static void forgetLifeSkill(GameServer server, GameServer.Session s, GameServer.Packet p, String tag)
			throws IOException {
		synchronized (server.roles()) {
			if (lifeSkills(s.role).remove(tag) == null) {
				refuse(s, p, "Chưa học kĩ năng");
				return;
			}
		}
		s.send(s.reply(p));
	}

	private static String material(String tag) {
		for (String[] kind : LIFE_SKILLS)
			if (kind[0].equals(tag))
				return kind[2];
		return null;
	}

	/** (6,9): starts gathering with a learnt gathering skill; answered by (6,-9). */
	private static void startGathering(GameServer server, GameServer.Session s, GameServer.Packet p, String tag)
			throws IOException {
		synchronized (server.roles()) {
			Map<String, Object> skill = lifeSkills(s.role).get(tag);
			if (skill == null || material(tag) == null) {
				refuse(s, p, "Chưa học kĩ năng");
				return;
			}
		}
		s.send(s.reply(p));
	}

	/**
	 * (6,8): a gathering round is done: one material more and SLD_STEP proficiency up to the
	 * grade's most. Answered by (6,-8): 1 and the proficiency, then 1 to go on, 0 once the
	 * proficiency is full.
	 */
	@SuppressWarnings("unchecked")
	private static void gatherRound(GameServer server, GameServer.Session s, GameServer.Packet p, String tag)
			throws IOException {
		GameServer.Packet reply = s.reply(p);
		synchronized (server.roles()) {
			Map<String, Object> skill = lifeSkills(s.role).get(tag);
			String material = material(tag);
			if (skill == null || material == null) {
				refuse(s, p, "Chưa học kĩ năng");
				return;
			}
			Map<String, Integer> mats = (Map<String, Integer>) s.role.get("mats");
			mats.put(material, (mats.containsKey(material) ? mats.get(material) : 0) + 1);
			int sld = Math.min(num(skill, "sld") + SLD_STEP, num(skill, "msld"));
			skill.put("sld", sld);
			reply.out.writeByte(1);
			reply.out.writeInt(sld);
			reply.out.writeByte(sld < num(skill, "msld") ? 1 : 0);
		}
		s.send(reply);
	}

	/** How many of the product the materials make. */
	private static int makeable(Object[] product, Map<String, Integer> mats) {
		int most = Integer.MAX_VALUE;
		for (int i = 2; i + 1 < product.length; i += 2) {
			Integer have = mats.get(product[i]);
			most = Math.min(most, (have != null ? have : 0) / (Integer) product[i + 1]);
		}
		return most;
	}

	private static void writeMaterials(DataOutputStream out, Object[] product, Map<String, Integer> mats)
			throws IOException {
		out.writeByte((product.length - 2) / 2);
		for (int i = 2; i + 1 < product.length; i += 2) {
			Integer have = mats.get(product[i]);
			out.writeUTF((String) product[i]);
			out.writeUTF("ui_mat.cpng");
			out.writeByte(have != null ? Math.min(have, 127) : 0);
			out.writeByte(0); // one count for every grade
			out.writeShort((Integer) product[i + 1]);
		}
	}

	/**
	 * (6,5): skill tag, kind, page offset: the products of a production skill the role has learnt
	 * (6,-5): page, pages, count, then each product with its materials and how many they make.
	 */
	@SuppressWarnings("unchecked")
	private static void productList(GameServer server, GameServer.Session s, GameServer.Packet p, String tag, String kind,
			int page) throws IOException {
		GameServer.Packet reply = s.reply(p);
		synchronized (server.roles()) {
			if (!lifeSkills(s.role).containsKey(tag) || material(tag) != null) {
				refuse(s, p, "Chưa học kĩ năng");
				return;
			}
			Map<String, Integer> mats = (Map<String, Integer>) s.role.get("mats");
			reply.out.writeShort(0);
			reply.out.writeShort(1);
			reply.out.writeShort(PRODUCTS.length);
			for (Object[] product : PRODUCTS) {
				reply.out.writeInt((Integer) product[0]);
				reply.out.writeUTF((String) product[1]);
				reply.out.writeUTF("ui_prd.cpng");
				reply.out.writeShort(num(lifeSkills(s.role).get(tag), "grade"));
				writeMaterials(reply.out, product, mats);
				reply.out.writeByte(0);
				reply.out.writeShort(makeable(product, mats));
			}
		}
		s.send(reply);
	}

	/**
	 * (6,7): product id, grade: makes one from the materials, SLD_STEP proficiency more. Answered by
	 * (6,-7): 1 and the proficiency, then the materials left.
	 */
	@SuppressWarnings("unchecked")
	private static void produce(GameServer server, GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		p.in.readByte(); // the grade: one for every product here
		GameServer.Packet reply = s.reply(p);
		synchronized (server.roles()) {
			Map<String, Object> skill = lifeSkills(s.role).get("pr");
			Map<String, Integer> mats = (Map<String, Integer>) s.role.get("mats");
			Object[] product = null;
			for (Object[] each : PRODUCTS)
				if ((Integer) each[0] == id)
					product = each;
			if (skill == null || product == null || makeable(product, mats) <= 0) {
				refuse(s, p, skill == null || product == null ? "Chưa học kĩ năng" : "Không đủ nguyên liệu");
				return;
			}
			for (int i = 2; i + 1 < product.length; i += 2)
				mats.put((String) product[i], mats.get(product[i]) - (Integer) product[i + 1]);
			String made = (String) product[1];
			mats.put(made, (mats.containsKey(made) ? mats.get(made) : 0) + 1);
			int sld = Math.min(num(skill, "sld") + SLD_STEP, num(skill, "msld"));
			skill.put("sld", sld);
			reply.out.writeByte(1);
			reply.out.writeInt(sld);
			writeMaterials(reply.out, product, mats);
		}
		s.send(reply);
	}

	// ------------------------------------------------------------------ helpers

	/** A refused request: cmd 1 and the text the client shows. */
	private static void refuse(GameServer.Session s, GameServer.Packet p, String text) throws IOException {
		GameServer.Packet refused = s.packet(1, p.group, p.sub, p.status);
		refused.out.writeUTF(text);
		s.send(refused);
	}

	/** Writes one field as key and value, when the module holds it; else nothing. */
	private static void writeField(GameServer server, DataOutputStream out, String module, Map<String, Object> record,
			String key, boolean named) throws IOException {
		String type = server.records().type(module, key);
		if (type == null)
			return;
		if (named)
			out.writeUTF(key);
		RecordWriter.writeValue(out, type, record.get(key));
	}
}
