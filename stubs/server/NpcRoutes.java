/*
 * Part of the stand-in game server (see GameServer): NPC dialogs and scripts, tasks, the guide.
 * The server holds the NPCs of each map with their menus, two tasks ("Đưa thư": take the letter
 * of the elder to the girl, then hand it in and choose a reward; "Thuốc cho Tiểu Lan": hand in a
 * potion of the bag), a quiz and the guide's script; each role's tasks are kept in its role map
 * under "tasks" (task id to its record), a task done as "done" + its id.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NpcRoutes {
	/**
	 * The NPCs of the start map: the elder gives and takes the task, the girl takes the letter. They
	 * stand on the road's row (4), the elder at (6,4) and the girl at (1,4); the role starts two rows
	 * below, at (4,6), so that its name and the NPCs' do not overlap.
	 */
	static final int ELDER = 9001, GIRL = 9002;
	static final int ELDER_X = 6, ELDER_Y = 4, GIRL_X = 1, GIRL_Y = 4;
	/** The task, its menu entries and the elder's other entries. */
	static final int LETTER = 501;
	static final int MENU_TALK = 1, MENU_TASK = 2, MENU_DELIVER = 3, MENU_QUIZ = 4, MENU_GUIDE = 5, MENU_SHOP = 8, MENU_AUCTION = 9, MENU_LIMITED = 10, MENU_BUYING = 11;
	/** The girl's task: bring her one potion from the bag; handed in for silver. */
	static final int MEDICINE = 502, MENU_MEDICINE = 6, MEDICINE_SILVER = 30;
	static final String POTION = "Bình máu";
	/** The rewards to choose from ("awid"): silver or experience, and the fixed experience. */
	static final int SILVER = 100, EXP = 80, FIXED_EXP = 50;
	/** The quiz: its question, answers and the index of the right one. */
	static final int QUIZ = 7;
	static final String QUESTION = "Thôn này tên là gì?";
	static final String[] ANSWERS = { "Thôn Đào", "Thôn Mai", "Thôn Trúc" };
	static final int RIGHT = 1, QUIZ_SILVER = 20;

	private NpcRoutes() {
	}

	/** Registers this part's routes. */
	static void install(final GameServer server) {
		// (8,1) accept a task: task id
		server.route(8, 1, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				accept(server, s, p, p.in.readInt());
			}
		});
		// (8,2) share a task with the roles on the same map: task id
		server.route(8, 2, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				share(server, s, p, p.in.readInt());
			}
		});
		// (8,3) abandon a task: task id
		server.route(8, 3, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				abandon(server, s, p, p.in.readInt());
			}
		});
		// (8,4) hand in a task: task id, chosen reward, then the items and pets (none asked here)
		server.route(8, 4, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				int id = p.in.readInt();
				int award = p.in.readInt();
				List<int[]> given = new ArrayList<int[]>();
				for (int i = p.in.readShort(); i > 0; i--) {
					int page = p.in.readByte(), index = p.in.readShort();
					p.in.readUTF();
					given.add(new int[] { page, index, p.in.readInt(), p.in.readShort() });
				}
				if (id == MEDICINE)
					handInMedicine(server, s, p, given);
				else
					handIn(server, s, p, id, award);
			}
		});
		// (8,5) the tasks the role may accept
		server.route(8, 5, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				p.in.readInt();
				GameServer.Packet reply = s.reply(p);
				List<Map<String, Object>> open = new ArrayList<Map<String, Object>>();
				if (offered(s.role, LETTER))
					open.add(letter("get"));
				if (offered(s.role, MEDICINE))
					open.add(medicine("get"));
				reply.out.writeByte(open.size());
				for (Map<String, Object> task : open)
					server.records().write(reply.out, "task", task);
				s.send(reply);
			}
		});
		// (8,8) the dialog script of a task: task id, its state as the NPC menu shows it
		server.route(8, 8, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				int id = p.in.readInt();
				String state = p.in.readUTF();
				GameServer.Packet reply = s.reply(p);
				reply.out.writeUTF(id == LETTER ? dialog(state) : id == MEDICINE ? medicineDialog(state) : "");
				s.send(reply);
			}
		});
		// (8,9) a reply chosen in a task's dialog: task id, text; the NPC answers with a script
		server.route(8, 9, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				p.in.readInt();
				String text = p.in.readUTF();
				script(s, "say(\"Lão Trương\", \"Ngươi nói: " + text.replace('"', '\'') + "\", \"\", \"\")\n");
			}
		});
		// (14,5) an NPC menu entry chosen, or the quiz answered: NPC id (the quiz id), entry id
		// (the answer's index)
		server.route(14, 5, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				menu(server, s, p.in.readInt(), p.in.readInt());
			}
		});
	}

	/** The role's tasks in the role data (2,-4). */
	static void writeTasks(GameServer server, DataOutputStream out, Map<String, Object> role) throws IOException {
		Map<Integer, Map<String, Object>> tasks = tasks(role);
		out.writeShort(tasks.size());
		for (Map<String, Object> task : tasks.values())
			server.records().write(out, "task", task);
	}

	/** The NPCs of the role's map (3,-5): the count, then each NPC's record and its menu. */
	static void writeNpcs(GameServer server, DataOutputStream out, Map<String, Object> role) throws IOException {
		if (!GameServer.START_MAP.equals(role.get("map"))) {
			out.writeByte(0);
			return;
		}
		out.writeByte(2);
		server.records().write(out, "npc", GameServer.record("id", ELDER, "name", "Lão Trương", "icon", "", "mapx", ELDER_X,
				"mapy", ELDER_Y, "chan", "left"));
		List<Object[]> menu = new ArrayList<Object[]>();
		menu.add(new Object[] { MENU_TALK, "Trò chuyện", "talk", "say(\"Thôn này yên bình. Hãy giúp ta việc vặt nhé.\")\n" });
		Map<String, Object> task = tasks(role).get(LETTER);
		if (offered(role, LETTER))
			menu.add(taskEntry("get"));
		else if (task != null && "fin".equals(task.get("state")))
			menu.add(taskEntry("over"));
		menu.add(new Object[] { MENU_QUIZ, "Đố vui", "scpt" });
		menu.add(new Object[] { MENU_GUIDE, "Hướng dẫn", "scpt" });
		menu.add(new Object[] { MENU_SHOP, "Cửa hàng", "buy" }); // his shop's goods (TradeRoutes, 14/2)
		menu.add(new Object[] { MENU_AUCTION, "Đấu giá", "pm" }); // the auction's one screen ("pmh")
		// the shop of a limited time, its goods and its buying (TradeRoutes, 14/13)
		menu.add(new Object[] { MENU_LIMITED, "Hàng hiếm", "cscpt", "go(\"psgm\", \"" + MENU_LIMITED + "\")\n" });
		menu.add(new Object[] { MENU_BUYING, "Thu mua", "cscpt", "go(\"psmc\", \"" + MENU_BUYING + "\")\n" });
		writeMenu(out, menu);

		server.records().write(out, "npc", GameServer.record("id", GIRL, "name", "Tiểu Lan", "icon", "", "mapx", GIRL_X,
				"mapy", GIRL_Y, "chan", "right"));
		menu.clear();
		menu.add(new Object[] { MENU_TALK, "Trò chuyện", "talk", "say(\"Tiểu Lan\", \"Ta đang đợi thư của mẹ.\", \"\", \"\")\n" });
		Map<String, Object> potion = tasks(role).get(MEDICINE);
		if (offered(role, MEDICINE))
			menu.add(medicineEntry("get"));
		else if (potion != null && "fin".equals(potion.get("state")))
			menu.add(medicineEntry("over"));
		if (task != null && "nfin".equals(task.get("state")))
			menu.add(deliverEntry());
		writeMenu(out, menu);
	}

	private static void writeMenu(DataOutputStream out, List<Object[]> menu) throws IOException {
		out.writeByte(menu.size());
		for (Object[] entry : menu)
			writeEntry(out, entry);
	}

	/** One menu entry: id, text, type, then a task's id, state and tip, or a script. */
	private static void writeEntry(DataOutputStream out, Object[] entry) throws IOException {
		out.writeInt((Integer) entry[0]);
		out.writeUTF((String) entry[1]);
		out.writeUTF((String) entry[2]);
		for (int i = 3; i < entry.length; i++)
			if (entry[i] instanceof Integer)
				out.writeInt((Integer) entry[i]);
			else
				out.writeUTF((String) entry[i]);
	}

	private static Object[] taskEntry(String state) {
		// the task's id, name and state (Entity.buildMenuItem reads elements 3, 4 and 5 so)
		return new Object[] { MENU_TASK, "Đưa thư", "task", LETTER, "Đưa thư", state };
	}

	private static Object[] medicineEntry(String state) {
		return new Object[] { MENU_MEDICINE, "Thuốc cho Tiểu Lan", "task", MEDICINE, "Thuốc cho Tiểu Lan", state };
	}

	/** Whether the NPC offers the task to the role: not held and not done. */
	static boolean offered(Map<String, Object> role, int task) {
		return tasks(role).get(task) == null && !Boolean.TRUE.equals(role.get("done" + task));
	}

	private static Object[] deliverEntry() {
		return new Object[] { MENU_DELIVER, "Giao thư", "scpt" };
	}

	@SuppressWarnings("unchecked")
	static Map<Integer, Map<String, Object>> tasks(Map<String, Object> role) {
		synchronized (role) {
			Object tasks = role.get("tasks");
			if (tasks == null) {
				tasks = new LinkedHashMap<Integer, Map<String, Object>>();
				role.put("tasks", tasks);
			}
			return (Map<Integer, Map<String, Object>>) tasks;
		}
	}

	/** The task record in a state; the goal done (fnum) once the letter was given. */
	static Map<String, Object> letter(String state) {
		Map<String, Object> elder = GameServer.record("mapid", 1, "mname", "Thôn", "npcid", ELDER, "nname", "Lão Trương",
				"npcx", ELDER_X, "npcy", ELDER_Y);
		Map<String, Object> goal = GameServer.record("id", GIRL, "name", "Giao thư cho Tiểu Lan ", "type", "npc", "fnum",
				"fin".equals(state) ? 1 : 0, "num", 1);
		Map<String, Object> point = GameServer.record("name", "Giao thư cho Tiểu Lan ", "cmpid", 1, "cmpx", GIRL_X, "cmpy", GIRL_Y);
		return GameServer.record("id", LETTER, "name", "Đưa thư", "state", state, "grade", "1",
				"desc", "Mang thư của Lão Trương đến Tiểu Lan.", "zzty", "main", "beac", 0,
				"jpos", list(elder), "fpos", list(elder), "dsts", list(goal), "tkpt", list(point),
				"awds", list(GameServer.record("id", 1, "name", "Kinh nghiệm", "num", FIXED_EXP)),
				"awdc", list(GameServer.record("id", 1, "awid", 1, "name", "Bạc", "num", SILVER, "type", "mony"),
						GameServer.record("id", 2, "awid", 2, "name", "Kinh nghiệm", "num", EXP, "type", "exp")));
	}

	@SafeVarargs
	private static List<Map<String, Object>> list(Map<String, Object>... records) {
		return new ArrayList<Map<String, Object>>(Arrays.asList(records));
	}

	/** The medicine task: the goal is a potion in the bag, handed in to the girl for silver. */
	static Map<String, Object> medicine(String state) {
		Map<String, Object> girl = GameServer.record("mapid", 1, "mname", "Thôn", "npcid", GIRL, "nname", "Tiểu Lan",
				"npcx", GIRL_X, "npcy", GIRL_Y);
		return GameServer.record("id", MEDICINE, "name", "Thuốc cho Tiểu Lan", "state", state, "grade", "1",
				"desc", "Mang một " + POTION + " cho Tiểu Lan.", "zzty", "main", "beac", 0, "jpos", list(girl),
				"fpos", list(girl), "dsts", list(GameServer.record("id", 0, "name", POTION, "type", "prop", "fnum",
						"fin".equals(state) ? 1 : 0, "num", 1)), "tkpt", list(),
				"awds", list(GameServer.record("id", 1, "name", "Bạc", "num", MEDICINE_SILVER)), "awdc", list());
	}

	static String medicineDialog(String state) {
		if ("get".equals(state))
			return "say(\"\", \"Ta bị ốm, ngươi có " + POTION + " không? Mang cho ta một bình.\", \"\", \"ok=Nhận|no=Để sau\")\n";
		return "say(\"\", \"Ngươi mang thuốc đến rồi à?\", \"\", \"ok=Đưa thuốc|no=Để sau\")\n";
	}

	/** The potions in the role's bag. */
	static int potions(Map<String, Object> role) {
		ItemRoutes.Items items = ItemRoutes.items(role);
		int n = 0;
		synchronized (items) {
			for (Map<String, Object>[] page : items.bag)
				for (Map<String, Object> place : page)
					if (place != null && POTION.equals(ItemRoutes.itemOf(place).get("name")))
						n += ItemRoutes.num(place);
		}
		return n;
	}

	/** The elder's dialog for the task in that state: offer, or hand in. */
	static String dialog(String state) {
		if ("get".equals(state))
			return "say(\"\", \"Mang thư này đến Tiểu Lan ở phía tây giúp ta.\", \"\", \"ok=Nhận|no=Để sau\")\n";
		if ("over".equals(state))
			return "say(\"\", \"Cảm ơn ngươi. Hãy chọn phần thưởng.\", \"\", \"ok=Trả nhiệm vụ|no=Để sau\")\n";
		return "say(\"\", \"Thư đã đến tay Tiểu Lan chưa?\")\n";
	}

	/** A script the client runs on the role (2,-14). */
	static void script(GameServer.Session s, String text) throws IOException {
		GameServer.Packet p = s.push(2, -14);
		p.out.writeUTF(text);
		s.send(p);
	}

	private static void menuAdd(GameServer.Session s, int npc, Object[] entry) throws IOException {
		GameServer.Packet p = s.push(14, -2);
		p.out.writeInt(npc);
		writeEntry(p.out, entry);
		s.send(p);
	}

	private static void menuRemove(GameServer.Session s, int npc, int entry) throws IOException {
		GameServer.Packet p = s.push(14, -4);
		p.out.writeInt(npc);
		p.out.writeInt(entry);
		s.send(p);
	}

	private static void state(GameServer.Session s, int task, String state) throws IOException {
		GameServer.Packet p = s.push(8, -1);
		p.out.writeInt(task);
		p.out.writeUTF(state);
		s.send(p);
	}

	/**
	 * A task notice (8,-5): text, the NPC to go to and its place (map 1), the task and its kind;
	 * shown at once (a way to find on this screen size).
	 */
	static void notice(GameServer.Session s, String text, String npc, int x, int y, int task) throws IOException {
		GameServer.Packet p = s.push(8, -5);
		p.out.writeUTF(text);
		p.out.writeUTF(npc);
		p.out.writeInt(1);
		p.out.writeByte(x);
		p.out.writeByte(y);
		p.out.writeInt(task);
		p.out.writeUTF("main");
		p.out.writeByte(1);
		s.send(p);
	}

	/** A refusal of the request: cmd 1 and the text. */
	private static void refuse(GameServer.Session s, GameServer.Packet p, String text) throws IOException {
		GameServer.Packet refused = s.packet(1, p.group, p.sub, p.status);
		refused.out.writeUTF(text);
		s.send(refused);
	}

	static void accept(GameServer server, GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		Map<Integer, Map<String, Object>> tasks = tasks(s.role);
		if (id != LETTER && id != MEDICINE || !offered(s.role, id)) {
			refuse(s, p, "Không thể nhận nhiệm vụ");
			return;
		}
		// the potion's goal is met at once when the bag holds one
		Map<String, Object> task = id == LETTER ? letter("nfin") : medicine(potions(s.role) > 0 ? "fin" : "nfin");
		synchronized (s.role) {
			tasks.put(id, task);
		}
		s.send(s.reply(p));
		GameServer.Packet add = s.push(8, -3);
		server.records().write(add.out, "task", task);
		s.send(add);
		if (id == MEDICINE) {
			menuRemove(s, GIRL, MENU_MEDICINE);
			if ("fin".equals(task.get("state")))
				menuAdd(s, GIRL, medicineEntry("over"));
			return;
		}
		menuRemove(s, ELDER, MENU_TASK);
		menuAdd(s, GIRL, deliverEntry());
		notice(s, "Nhận nhiệm vụ: Đưa thư", "Tiểu Lan", GIRL_X, GIRL_Y, id);
	}

	static void share(GameServer server, GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		Map<String, Object> task = tasks(s.role).get(id);
		if (task == null) {
			refuse(s, p, "Không có nhiệm vụ");
			return;
		}
		int shared = 0;
		List<GameServer.Session> others;
		synchronized (server.sessions) {
			others = new ArrayList<GameServer.Session>(server.sessions);
		}
		for (GameServer.Session other : others)
			if (other != s && other.role != null && other.role.get("map").equals(s.role.get("map"))
					&& offered(other.role, id)) {
				notice(other, s.role.get("name") + " chia sẻ nhiệm vụ: " + task.get("name"), "Lão Trương", ELDER_X, ELDER_Y, id);
				shared++;
			}
		GameServer.Packet reply = s.reply(p);
		reply.out.writeShort(shared);
		s.send(reply);
	}

	static void abandon(GameServer server, GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		Map<Integer, Map<String, Object>> tasks = tasks(s.role);
		Map<String, Object> task;
		synchronized (s.role) {
			task = tasks.remove(id);
		}
		if (task == null) {
			refuse(s, p, "Không có nhiệm vụ");
			return;
		}
		s.send(s.reply(p));
		state(s, id, "none");
		if (id == MEDICINE) {
			if ("fin".equals(task.get("state")))
				menuRemove(s, GIRL, MENU_MEDICINE);
			menuAdd(s, GIRL, medicineEntry("get"));
			return;
		}
		if ("nfin".equals(task.get("state")))
			menuRemove(s, GIRL, MENU_DELIVER);
		else
			menuRemove(s, ELDER, MENU_TASK);
		menuAdd(s, ELDER, taskEntry("get"));
	}

	static void handIn(GameServer server, GameServer.Session s, GameServer.Packet p, int id, int award) throws IOException {
		Map<String, Object> task = tasks(s.role).get(id);
		if (task == null || !"fin".equals(task.get("state")) || award != 1 && award != 2) {
			refuse(s, p, "Chưa thể trả nhiệm vụ");
			return;
		}
		String reward;
		synchronized (s.role) {
			tasks(s.role).remove(id);
			s.role.put("done" + LETTER, Boolean.TRUE);
			long exp = s.role.get("exp") instanceof Number ? ((Number) s.role.get("exp")).longValue() : 0;
			if (award == 1) {
				s.role.put("slver", GameServer.num(s.role, "slver") + SILVER);
				reward = "Bạc x" + SILVER;
			} else {
				exp += EXP;
				reward = "Kinh nghiệm x" + EXP;
			}
			s.role.put("exp", exp + FIXED_EXP);
		}
		s.send(s.reply(p));
		state(s, id, "over");
		menuRemove(s, ELDER, MENU_TASK);
		notice(s, "Hoàn thành Đưa thư, nhận " + reward, "Lão Trương", ELDER_X, ELDER_Y, id);
	}

	/**
	 * (8,4) for the potion: the places given (page, index, item id, count) must hold that many
	 * potions of the role's bag; they leave the bag and the task is done for silver.
	 */
	static void handInMedicine(GameServer server, GameServer.Session s, GameServer.Packet p, List<int[]> given)
			throws IOException {
		Map<String, Object> task = tasks(s.role).get(MEDICINE);
		ItemRoutes.Items items = ItemRoutes.items(s.role);
		int potions = 0;
		synchronized (items) {
			for (int[] g : given) {
				Map<String, Object> place = g[0] >= 0 && g[0] < ItemRoutes.PAGES && g[1] >= 0 && g[1] < ItemRoutes.PLACES
						? items.bag[g[0]][g[1]] : null;
				if (place != null && ItemRoutes.id(place) == g[2] && POTION.equals(ItemRoutes.itemOf(place).get("name"))
						&& g[3] > 0 && ItemRoutes.num(place) >= g[3])
					potions += g[3];
			}
			if (task == null || !"fin".equals(task.get("state")) || potions < 1) {
				refuse(s, p, "Chưa đủ vật phẩm");
				return;
			}
			for (int[] g : given) {
				Map<String, Object> place = items.bag[g[0]][g[1]];
				place.put("num", ItemRoutes.num(place) - g[3]);
				if (ItemRoutes.num(place) == 0)
					items.bag[g[0]][g[1]] = null;
			}
		}
		synchronized (s.role) {
			tasks(s.role).remove(MEDICINE);
			s.role.put("done" + MEDICINE, Boolean.TRUE);
			s.role.put("slver", GameServer.num(s.role, "slver") + MEDICINE_SILVER);
		}
		s.send(s.reply(p));
		state(s, MEDICINE, "over");
		menuRemove(s, GIRL, MENU_MEDICINE);
		notice(s, "Hoàn thành Thuốc cho Tiểu Lan, nhận Bạc x" + MEDICINE_SILVER, "Tiểu Lan", GIRL_X, GIRL_Y, MEDICINE);
	}

	/** (14,5): the entry of the NPC's menu, or the answer of the quiz. */
	static void menu(GameServer server, GameServer.Session s, int npc, int entry) throws IOException {
		if (npc == GIRL && entry == MENU_DELIVER) {
			Map<String, Object> task = tasks(s.role).get(LETTER);
			if (task == null || !"nfin".equals(task.get("state")))
				return;
			synchronized (s.role) {
				task.putAll(letter("fin"));
			}
			GameServer.Packet goal = s.push(8, -2);
			goal.out.writeInt(LETTER);
			goal.out.writeUTF("npc");
			goal.out.writeInt(GIRL);
			goal.out.writeInt(1);
			s.send(goal);
			menuRemove(s, GIRL, MENU_DELIVER);
			menuAdd(s, ELDER, taskEntry("over"));
			state(s, LETTER, "fin");
		} else if (npc == ELDER && entry == MENU_QUIZ) {
			GameServer.Packet quiz = s.push(14, -5);
			quiz.out.writeShort(QUIZ);
			quiz.out.writeShort(1);
			quiz.out.writeInt(1);
			quiz.out.writeUTF(QUESTION);
			quiz.out.writeShort(ANSWERS.length);
			for (String answer : ANSWERS)
				quiz.out.writeUTF(answer);
			s.send(quiz);
		} else if (npc == QUIZ) {
			boolean right = entry == RIGHT;
			if (right)
				synchronized (s.role) {
					s.role.put("slver", GameServer.num(s.role, "slver") + QUIZ_SILVER);
				}
			script(s, "say(\"Lão Trương\", \"" + (right ? "Đúng rồi! Thưởng " + QUIZ_SILVER + " bạc." : "Sai rồi, là "
					+ ANSWERS[RIGHT] + ".") + "\", \"\", \"\")\n");
		} else if (npc == ELDER && entry == MENU_GUIDE) {
			script(s, "string r = guide(\"guid1\", \"Ngươi là người mới?<br/>Ta chỉ cho ngươi cách chơi.\", \"\", "
					+ "\"guid2=Xem nhân vật|guid6=Thực đơn chính|guid7=Cài đặt|no=Để sau\")\nif r != \"no\"\n  go(r)\nendif\n");
		}
	}
}
