/*
 * Part of the stand-in game server (see GameServer): rankings, the activity calendar and rewards, other players, the own character.
 */
package server;

import static server.GameServer.num;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class RoleRoutes {
	/** Rows of one ranking page. */
	static final int RANK_PAGE = 10;
	/** The days of the sign-in calendar, and each day's reward. */
	static final String[] SIGN_REWARDS = { "100 bạc", "200 bạc", "Bình máu", "300 bạc", "Bình phép", "500 bạc", "Rương quà" };
	/**
	 * The activities: id, name, lowest grade, players, time, the weekdays (bit 0: Monday), reward, kind.
	 */
	static final Object[][] ACTIVITIES = { { 1, "Tuần tra", 1, "1", "08:00-22:00", 0x7f, "Kinh nghiệm", "Hằng ngày" },
			{ 2, "Săn boss", 10, "5", "20:00-21:00", 0x15, "Trang bị", "Đánh boss" },
			{ 3, "Đấu trường", 20, "2", "19:00-20:00", 0x60, "Danh vọng", "Thi đấu" } };
	/** The activeness: what counts, its goal, the points it gives. */
	static final Object[][] ACTIVENESS = { { "signs", "Đăng nhập", 1, 10 }, { "ranks", "Xem xếp hạng", 3, 10 },
			{ "gifts", "Tặng quà", 1, 20 } };
	/** The activeness rewards: id, name, points needed. */
	static final Object[][] ACTIVE_REWARDS = { { 1, "Túi quà nhỏ", 10 }, { 2, "Túi quà lớn", 40 } };
	/** The rewards by id: tag ("code": taken with its code), name, code. */
	static final Object[][] REWARDS = { { 1, "", "Quà tân thủ", "" }, { 2, "code", "Quà mã thưởng", "VIP2026" } };

	private RoleRoutes() {
	}

	/** Registers this part's routes. */
	static void install(final GameServer server) {
		// (16,44) a ranking page: kind, page (from 0)
		server.route(16, 44, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				String kind = p.in.readUTF();
				count(s.role, "ranks");
				ranking(server, s, p, kind, p.in.readShort());
			}
		});
		// (16,20) the week's activities, in seven groups (Monday first)
		server.route(16, 20, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				GameServer.Packet reply = s.reply(p);
				for (int day = 0; day < 7; day++) {
					List<Object[]> list = new ArrayList<Object[]>();
					for (Object[] a : ACTIVITIES)
						if ((((Integer) a[5]) & (1 << day)) != 0)
							list.add(a);
					reply.out.writeShort(list.size());
					for (Object[] a : list) {
						reply.out.writeInt((Integer) a[0]);
						reply.out.writeUTF((String) a[1]);
						reply.out.writeUTF((String) a[4]);
						reply.out.writeUTF(num(s.role, "grade") >= (Integer) a[2] ? "Có thể" : "Cấp " + a[2]);
						reply.out.writeUTF((String) a[6]);
					}
				}
				s.send(reply);
			}
		});
		// (16,21) one activity: its "acti" record
		server.route(16, 21, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				int id = p.in.readInt();
				for (Object[] a : ACTIVITIES)
					if ((Integer) a[0] == id) {
						GameServer.Packet reply = s.reply(p);
						server.records().write(reply.out, "acti", GameServer.record("id", id, "name", a[1], "type", a[7],
								"grade", a[2], "nop", a[3], "time", a[4], "desc", a[6]));
						s.send(reply);
					}
			}
		});
		// (16,48) the activeness: what was done today, the points, the rewards and their state
		server.route(16, 48, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				GameServer.Packet reply = s.reply(p);
				reply.out.writeShort(ACTIVENESS.length);
				for (Object[] a : ACTIVENESS) {
					reply.out.writeUTF((String) a[1]);
					reply.out.writeShort(Math.min(today(s.role, (String) a[0]), (Integer) a[2]));
					reply.out.writeShort((Integer) a[2]);
					reply.out.writeUTF("+" + a[3]);
				}
				int points = activeness(s.role);
				reply.out.writeShort(points);
				reply.out.writeShort(ACTIVE_REWARDS.length);
				for (Object[] r : ACTIVE_REWARDS) {
					reply.out.writeInt((Integer) r[0]);
					reply.out.writeUTF((String) r[1]);
					reply.out.writeByte(today(s.role, "took" + r[0]) > 0 ? 2 : points >= (Integer) r[2] ? 1 : 0);
				}
				s.send(reply);
			}
		});
		// (16,49) take an activeness reward: id; the answer asks for the activeness again
		server.route(16, 49, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				int id = p.in.readInt();
				for (Object[] r : ACTIVE_REWARDS)
					if ((Integer) r[0] == id && activeness(s.role) >= (Integer) r[2] && today(s.role, "took" + id) == 0)
						count(s.role, "took" + id);
				s.send(s.reply(p));
			}
		});
		// (16,46) the rewards: id, tag, name, state
		server.route(16, 46, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				GameServer.Packet reply = s.reply(p);
				reply.out.writeShort(REWARDS.length);
				for (Object[] r : REWARDS) {
					reply.out.writeInt((Integer) r[0]);
					reply.out.writeUTF((String) r[1]);
					reply.out.writeUTF((String) r[2]);
					reply.out.writeUTF(num(s.role, "reward" + r[0]) > 0 ? "Đã nhận" : "Có thể nhận");
				}
				s.send(reply);
			}
		});
		// (16,47) take a reward: id, code (the reward's code, or empty); the answer asks for the list again
		server.route(16, 47, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				int id = p.in.readInt();
				String code = p.in.readUTF();
				for (Object[] r : REWARDS)
					if ((Integer) r[0] == id && code.trim().equalsIgnoreCase((String) r[3]))
						synchronized (server.roles()) {
							s.role.put("reward" + id, 1);
						}
				s.send(s.reply(p));
			}
		});
		// (16,50) a gift to a role: id, kind ("xh" flowers raise its charm, "egg" eggs lower it), count
		server.route(16, 50, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				int id = p.in.readInt();
				String kind = p.in.readUTF();
				int n = p.in.readInt();
				synchronized (server.roles()) {
					Map<String, Object> role = server.roles().get(id);
					if (role != null && n > 0) {
						role.put(kind, num(role, kind) + n);
						role.put("charm", num(role, "charm") + ("egg".equals(kind) ? -n : n));
					}
				}
				count(s.role, "gifts");
				s.send(s.reply(p));
			}
		});
		// (2,28) a role's profile: id, name, city, charm, flowers, eggs, description
		server.route(2, 28, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				Map<String, Object> role;
				synchronized (server.roles()) {
					role = server.roles().get(p.in.readInt());
				}
				if (role == null)
					return;
				GameServer.Packet reply = s.reply(p);
				reply.out.writeInt(num(role, "id"));
				reply.out.writeUTF(String.valueOf(role.get("name")));
				reply.out.writeUTF(String.valueOf(role.get("map")));
				reply.out.writeInt(num(role, "charm"));
				reply.out.writeInt(num(role, "xh"));
				reply.out.writeInt(num(role, "egg"));
				reply.out.writeUTF("Cấp " + num(role, "grade"));
				s.send(reply);
			}
		});
		// (2,29) a role's picture: none is held (1)
		server.route(2, 29, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				GameServer.Packet reply = s.reply(p);
				reply.out.writeByte(1);
				s.send(reply);
			}
		});
		// (2,11) a role's equipment and looks: no equipment is held here
		server.route(2, 11, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				Map<String, Object> role;
				synchronized (server.roles()) {
					role = server.roles().get(p.in.readInt());
				}
				if (role == null)
					return;
				GameServer.Packet reply = s.reply(p);
				reply.out.writeShort(0);
				reply.out.writeUTF(String.valueOf(role.get("name")));
				reply.out.writeShort(num(role, "grade"));
				reply.out.writeUTF(String.valueOf(role.get("job")));
				reply.out.writeInt(num(role, "id"));
				for (String key : new String[] { "sex", "head", "clot", "wea", "shin" })
					reply.out.writeUTF(role.get(key) != null ? String.valueOf(role.get(key)) : "");
				s.send(reply);
			}
		});
		// (2,5) level up: the experience must reach the next grade; 5 points a grade
		server.route(2, 5, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				String text;
				synchronized (server.roles()) {
					long exp = lnum(s.role, "exp"), max = maxExp(s.role);
					if (exp < max)
						text = "Kinh nghiệm chưa đủ";
					else {
						s.role.put("exp", exp - max);
						s.role.put("grade", num(s.role, "grade") + 1);
						s.role.put("qiane", num(s.role, "qiane") + POINTS_PER_GRADE);
						s.role.put("mxexp", maxExp(s.role));
						text = "Lên cấp " + num(s.role, "grade");
					}
				}
				s.send(stats(server, s));
				GameServer.Packet reply = s.reply(p);
				reply.out.writeUTF(text);
				s.send(reply);
			}
		});
		// (2,16) the role's titles, one page: page, pages, then (id, name, in use, how it was earned)
		server.route(2, 16, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				p.in.readShort();
				List<Object[]> titles = titles(s.role);
				GameServer.Packet reply = s.reply(p);
				reply.out.writeShort(0);
				reply.out.writeShort(1);
				reply.out.writeShort(titles.size());
				for (Object[] t : titles) {
					reply.out.writeInt((Integer) t[0]);
					reply.out.writeUTF((String) t[1]);
					reply.out.writeByte(num(s.role, "title") == (Integer) t[0] ? 1 : 0);
					reply.out.writeUTF((String) t[2]);
				}
				s.send(reply);
			}
		});
		// (2,17) use (1) or put away (0) a title the role has earned: id, use
		server.route(2, 17, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				int id = p.in.readInt();
				boolean use = p.in.readByte() == 1;
				for (Object[] t : titles(s.role))
					if ((Integer) t[0] == id) {
						synchronized (server.roles()) {
							s.role.put("title", use ? id : 0);
						}
						s.send(s.reply(p));
					}
			}
		});
		// (2,18) the role's effects: the title in use gives its own; (id, name, state, description)
		server.route(2, 18, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				GameServer.Packet reply = s.reply(p);
				Object[] effect = null;
				for (Object[] t : titles(s.role))
					if ((Integer) t[0] == num(s.role, "title"))
						effect = t;
				reply.out.writeShort(effect != null ? 1 : 0);
				if (effect != null) {
					reply.out.writeInt((Integer) effect[0]);
					reply.out.writeUTF("Danh hiệu " + effect[1]);
					reply.out.writeUTF("Đang có");
					reply.out.writeUTF((String) effect[2]);
				}
				s.send(reply);
			}
		});
		// (2,19) lose an effect: id; the title that gives it is put away
		server.route(2, 19, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				int id = p.in.readInt();
				synchronized (server.roles()) {
					if (id != 0 && num(s.role, "title") == id) {
						s.role.put("title", 0);
						s.send(s.reply(p));
					}
				}
			}
		});
		// (2,6) spend points: count, then (stat, points); all or none, within the free points
		server.route(2, 6, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				int n = p.in.readByte();
				Map<String, Integer> add = new HashMap<String, Integer>();
				int sum = 0;
				for (int i = 0; i < n; i++) {
					String key = p.in.readUTF();
					int v = p.in.readShort();
					if (v > 0 && java.util.Arrays.asList(STATS).contains(key)) {
						add.put(key, v);
						sum += v;
					}
				}
				synchronized (server.roles()) {
					if (sum <= num(s.role, "qiane")) {
						for (Map.Entry<String, Integer> e : add.entrySet())
							s.role.put(e.getKey(), num(s.role, e.getKey()) + e.getValue());
						s.role.put("qiane", num(s.role, "qiane") - sum);
					}
				}
				s.send(stats(server, s));
				s.send(s.reply(p));
			}
		});
	}

	/** The role's titles in the role data (2,-4). */
	static void writeTitles(GameServer server, DataOutputStream out, Map<String, Object> role) throws IOException {
		out.writeByte(0);
	}

	/** The stats points are spent on, and the points a grade gives. */
	static final String[] STATS = { "strth", "sprit", "habit", "endur", "agil" };
	static final int POINTS_PER_GRADE = 5;

	/** The titles the role has earned: id, name, how. */
	@SuppressWarnings("unchecked")
	static List<Object[]> titles(Map<String, Object> role) {
		List<Object[]> list = new ArrayList<Object[]>();
		list.add(new Object[] { 1, "Tân thủ", "Vào trò chơi" });
		Set<String> days = (Set<String>) role.get("signdays");
		if (days != null && days.size() >= 2)
			list.add(new Object[] { 2, "Chuyên cần", "Đăng nhập 2 ngày" });
		if (num(role, "xh") >= 9)
			list.add(new Object[] { 3, "Hoa khôi", "Nhận 9 hoa" });
		return list;
	}

	/** The experience a grade needs. */
	static long maxExp(Map<String, Object> role) {
		return 100L * num(role, "grade");
	}

	static long lnum(Map<String, Object> role, String key) {
		Object v = role.get(key);
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}

	/** (2,-7) the role's stats (PetSkillRoutes.stats), with the experience its grade needs. */
	static GameServer.Packet stats(GameServer server, GameServer.Session s) throws IOException {
		synchronized (server.roles()) {
			s.role.put("mxexp", maxExp(s.role));
		}
		return PetSkillRoutes.stats(server, s);
	}

	/** Today's date, the key of what is counted by day. */
	static String day() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.DAY_OF_YEAR));
	}

	/** Counts one more of what the role did today. */
	static void count(Map<String, Object> role, String what) {
		if (role == null)
			return;
		synchronized (role) {
			String key = what + "@" + day();
			role.put(key, num(role, key) + 1);
		}
	}

	static int today(Map<String, Object> role, String what) {
		return role == null ? 0 : num(role, what + "@" + day());
	}

	/** The activeness points of today. */
	static int activeness(Map<String, Object> role) {
		int points = 0;
		for (Object[] a : ACTIVENESS)
			if (today(role, (String) a[0]) >= (Integer) a[2])
				points += (Integer) a[3];
		return points;
	}

	/**
	 * On entering the game: the day is signed in, and the sign-in calendar is sent (2,-16): shown
	 * flag, the days with their state (2 reached, 1 today, 0 to come) and reward.
	 */
	@SuppressWarnings("unchecked")
	static void signIn(GameServer server, GameServer.Session s, Map<String, Object> role) throws IOException {
		Set<String> days;
		synchronized (role) {
			days = (Set<String>) role.get("signdays");
			if (days == null)
				role.put("signdays", days = new TreeSet<String>());
			if (today(role, "signs") == 0)
				count(role, "signs");
			days.add(day());
		}
		int today = Math.min(days.size(), SIGN_REWARDS.length) - 1;
		GameServer.Packet p = s.push(2, -16);
		p.out.writeByte(0);
		p.out.writeShort(SIGN_REWARDS.length);
		for (int i = 0; i < SIGN_REWARDS.length; i++) {
			p.out.writeUTF("Ngày " + (i + 1));
			p.out.writeByte(i < today ? 2 : i == today ? 1 : 0);
			p.out.writeUTF(SIGN_REWARDS[i]);
		}
		s.send(p);
	}

	/** The value a ranking of that kind orders the roles by. */
	static int rankValue(Map<String, Object> role, String kind) {
		if ("grade".equals(kind))
			return num(role, "grade") * 100000 + num(role, "exp");
		if ("time".equals(kind))
			return num(role, "online");
		if ("pet".equals(kind))
			return num(role, "strth") + num(role, "sprit") + num(role, "habit") + num(role, "endur") + num(role, "agil");
		return num(role, kind);
	}

	/**
	 * (16,44): the roles (or their pets) the server holds ordered by the kind, one page of them:
	 * kind, page (from 0, as UiEventHandler's pager reads it), page count, rows (id, name, place,
	 * grade, then the kind's own columns).
	 */
	static void ranking(GameServer server, GameServer.Session s, GameServer.Packet p, final String kind, int page)
			throws IOException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		synchronized (server.roles()) {
			if ("pet".equals(kind))
				list.addAll(pets(server));
			else if (!"fgrade".equals(kind) && !"fmoney".equals(kind))
				list.addAll(server.roles().values());
		}
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Integer.compare(rankValue(b, kind), rankValue(a, kind));
			}
		});
		int pages = Math.max(1, (list.size() + RANK_PAGE - 1) / RANK_PAGE);
		page = Math.max(0, Math.min(page, pages - 1));
		int from = page * RANK_PAGE, to = Math.min(list.size(), from + RANK_PAGE);
		GameServer.Packet reply = s.reply(p);
		DataOutputStream out = reply.out;
		out.writeUTF(kind);
		out.writeShort(page);
		out.writeShort(pages);
		out.writeShort(to - from);
		for (int i = from; i < to; i++) {
			Map<String, Object> role = list.get(i);
			out.writeInt(num(role, "id"));
			out.writeUTF(String.valueOf(role.get("name")));
			out.writeShort(i + 1);
			out.writeShort(num(role, "grade"));
			if ("grade".equals(kind))
				out.writeUTF(String.valueOf(role.get("job")));
			else if ("time".equals(kind))
				out.writeUTF(num(role, "online") / 60 + "'");
			else if ("pet".equals(kind)) {
				out.writeUTF(String.valueOf(rankValue(role, kind)));
				out.writeUTF(String.valueOf(role.get("owner")));
			} else
				out.writeInt(num(role, kind));
			if ("charm".equals(kind))
				out.writeInt(num(role, "coin"));
		}
		s.send(reply);
	}

	/** The pets of all roles, each with its owner's name ("owner"). */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> pets(GameServer server) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> role : server.roles().values())
			if (role.get("pets") instanceof List)
				for (Map<String, Object> pet : (List<Map<String, Object>>) role.get("pets")) {
					Map<String, Object> row = new HashMap<String, Object>(pet);
					row.put("owner", role.get("name"));
					list.add(row);
				}
		return list;
	}
}
