/*
 * Part of the stand-in game server (see GameServer): team, gang, master and apprentice, arena teams.
 * The groups the roles form are kept here in memory, one instance a server. No second player is
 * asked: an invitation to a role that exists is taken as accepted at once, and a refused request
 * is answered with cmd 1 and the reason.
 */
package server;

import static server.GameServer.num;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GroupRoutes {
	/** Members a team, a gang, an arena team can hold; rows a page of a paged list. */
	static final int TEAM_SIZE = 5, GANG_SIZE = 30, ARENA_SIZE = 3, PAGE = 5;
	/** The formations every role knows (the global names' "zfpt"). */
	static final String[] FORMATIONS = { "zfpt" };

	/** A team: the member ids, the leader first; the members away; the formation's tag. */
	static final class Team {
		final List<Integer> members = new ArrayList<Integer>();
		final Set<Integer> away = new HashSet<Integer>();
		String formation = "";
	}

	/** A gang: its members and their posts, the requests to join (request id to role id). */
	static final class Gang {
		int id, boss, money = 500000, bid;
		String name, notice = "", aim = "";
		final List<Integer> members = new ArrayList<Integer>();
		final Map<Integer, String> posts = new HashMap<Integer, String>();
		final Map<Integer, String> halls = new HashMap<Integer, String>();
		final Map<Integer, Integer> requests = new java.util.LinkedHashMap<Integer, Integer>();
		String building = "";
		/** The entrusted tasks taken: kind ("ps" business, "hs" escort) to member id to count. */
		final Map<String, Map<Integer, Integer>> tasks = new HashMap<String, Map<Integer, Integer>>();

		int taken(String kind) {
			int n = 0;
			if (tasks.containsKey(kind))
				for (int count : tasks.get(kind).values())
					n += count;
			return n;
		}
	}

	/** An arena team: name, members (leader first) and their scores. */
	static final class Arena {
		String name;
		final List<Integer> members = new ArrayList<Integer>();
		final Map<Integer, Integer> scores = new HashMap<Integer, Integer>();
	}

	private final GameServer server;
	private final Map<Integer, Team> teams = new HashMap<Integer, Team>();
	private final List<Gang> gangs = new ArrayList<Gang>();
	private final List<Arena> arenas = new ArrayList<Arena>();
	/** Apprentice id to master id. */
	private final Map<Integer, Integer> masters = new HashMap<Integer, Integer>();
	private int nextGroup = 1;

	private GroupRoutes(GameServer server) {
		this.server = server;
	}

	/** Registers this part's routes. */
	static void install(GameServer server) {
		final GroupRoutes g = new GroupRoutes(server);
		server.groups = g;
		// team
		server.route(16, 14, (s, p) -> {
			g.sendFormations(s);
			g.sendTeam(s, s.reply(p));
		});
		server.route(16, 15, (s, p) -> g.findTeams(s, p));
		server.route(16, 3, (s, p) -> g.joinTeam(s, p, p.in.readInt(), false));
		server.route(16, 4, (s, p) -> g.joinTeam(s, p, p.in.readInt(), true));
		server.route(16, 5, (s, p) -> g.leaveTeam(s, p, p.in.readInt()));
		server.route(16, 16, (s, p) -> g.teamLeader(s, p, p.in.readInt()));
		server.route(16, 17, (s, p) -> g.teamAway(s, p, true));
		server.route(16, 19, (s, p) -> g.teamAway(s, p, false));
		server.route(16, 18, (s, p) -> g.teamInfo(s, p, p.in.readInt()));
		server.route(16, 40, (s, p) -> g.formation(s, p, p.in.readUTF()));
		// gang
		server.route(12, 1, (s, p) -> g.createGang(s, p, p.in.readUTF().trim()));
		server.route(12, 13, (s, p) -> g.sendGang(s, p));
		server.route(12, 3, (s, p) -> g.gangMembers(s, p, p.in.readShort()));
		server.route(12, 15, (s, p) -> g.gangRequests(s, p, p.in.readShort()));
		server.route(12, 11, (s, p) -> g.gangList(s, s.reply(p), p.in.readShort(), -1));
		server.route(12, 17, (s, p) -> g.gangList(s, s.reply(p), 0, p.in.readInt()));
		server.route(12, 12, (s, p) -> g.applyGang(s, p, p.in.readInt()));
		server.route(12, 14, (s, p) -> g.answerRequest(s, p, p.in.readInt(), p.in.readByte()));
		server.route(12, 24, (s, p) -> g.gangText(s, p, p.in.readByte(), p.in.readUTF()));
		server.route(12, 7, (s, p) -> g.leaveGang(s, p, p.in.readInt()));
		server.route(12, 2, (s, p) -> g.disbandGang(s, p));
		server.route(12, 8, (s, p) -> g.gangPost(s, p, p.in.readInt(), p.in.readUTF(), p.in.readUTF()));
		server.route(12, 19, (s, p) -> g.entrust(s, p, p.in.readInt(), p.in.readUTF(), 1));
		server.route(12, 20, (s, p) -> g.entrust(s, p, p.in.readInt(), p.in.readUTF(), -1));
		server.route(12, 18, (s, p) -> g.entrusted(s, p));
		server.route(12, 30, (s, p) -> g.buildings(s, p));
		server.route(12, 29, (s, p) -> g.build(s, p, p.in.readUTF()));
		server.route(12, 33, (s, p) -> g.bidForm(s, p));
		server.route(12, 34, (s, p) -> g.bid(s, p, p.in.readInt()));
		// master and apprentice
		server.route(16, 29, (s, p) -> g.masterList(s, s.reply(p), p.in.readByte(), p.in.readShort()));
		server.route(16, 33, (s, p) -> g.masterList(s, s.reply(p), 2, p.in.readShort()));
		server.route(16, 32, (s, p) -> g.takeMaster(s, p, p.in.readInt()));
		// arena teams
		server.route(17, 1, (s, p) -> g.createArena(s, p, p.in.readUTF().trim()));
		server.route(17, 2, (s, p) -> g.sendArena(s, s.reply(p)));
		server.route(17, 3, (s, p) -> g.inviteArena(s, p, p.in.readUTF().trim(), p.in.readInt()));
		server.route(17, 4, (s, p) -> g.leaveArena(s, p, id(s)));
		server.route(17, 5, (s, p) -> g.disbandArena(s, p));
		server.route(17, 6, (s, p) -> g.arenaLeader(s, p, p.in.readInt()));
		server.route(17, 10, (s, p) -> g.leaveArena(s, p, p.in.readInt()));
		server.route(17, 8, (s, p) -> g.schedule(s, s.reply(p), p.in.readByte()));
	}

	// ------------------------------------------------------------------ roles

	private static int id(GameServer.Session s) {
		return s.role != null ? ((Number) s.role.get("id")).intValue() : 0;
	}

	private Map<String, Object> role(int id) {
		synchronized (server.roles()) {
			return server.roles().get(id);
		}
	}

	private String name(int id) {
		Map<String, Object> role = role(id);
		return role != null ? String.valueOf(role.get("name")) : "";
	}

	private static String str(Map<String, Object> role, String key) {
		Object v = role != null ? role.get(key) : null;
		return v != null ? v.toString() : "";
	}

	/** The role of that name in the session's area, or null. */
	private Map<String, Object> roleNamed(GameServer.Session s, String name) {
		synchronized (server.roles()) {
			for (Map<String, Object> role : server.roles().values())
				if (name.equals(role.get("name")) && num(role, "area") == s.area)
					return role;
		}
		return null;
	}

	/** The session of the role when it is in the game. */
	private GameServer.Session session(int id) {
		synchronized (server.sessions) {
			for (GameServer.Session s : server.sessions)
				if (id(s) == id)
					return s;
		}
		return null;
	}

	private static void refuse(GameServer.Session s, GameServer.Packet request, String why) throws IOException {
		GameServer.Packet refused = s.packet(1, request.group, request.sub, request.status);
		refused.out.writeUTF(why);
		s.send(refused);
	}

	/** The page header of a paged list (page from 0, page count, rows on the page); returns the first row. */
	private static int page(DataOutputStream out, int page, int total) throws IOException {
		int pages = (total + PAGE - 1) / PAGE;
		page = Math.max(0, Math.min(page, pages - 1));
		out.writeShort(page);
		out.writeShort(pages);
		out.writeShort(Math.max(0, Math.min(PAGE, total - page * PAGE)));
		return page * PAGE;
	}

	// ------------------------------------------------------------------ team (16/x)

	private synchronized Team team(int id) {
		return teams.get(id);
	}

	/** The role's gang ("gang") or team ("team"); null for none. */
	synchronized Object groupOf(String kind, int id) {
		return "gang".equals(kind) ? gangOf(id) : team(id);
	}

	/** (16,14): the members (id, name, state 2 when away, job, grade, pet), the formation. */
	private void sendTeam(GameServer.Session s, GameServer.Packet p) throws IOException {
		int me = id(s);
		List<Integer> members;
		Set<Integer> away;
		String formation;
		synchronized (this) {
			Team team = teams.get(me);
			members = team != null ? new ArrayList<Integer>(team.members) : java.util.Collections.singletonList(me);
			away = team != null ? new HashSet<Integer>(team.away) : new HashSet<Integer>();
			formation = team != null ? team.formation : str(s.role, "zftag");
		}
		p.out.writeShort(members.size());
		for (int id : members) {
			Map<String, Object> role = role(id);
			p.out.writeInt(id);
			p.out.writeUTF(str(role, "name"));
			p.out.writeShort(away.contains(id) ? 2 : 0);
			p.out.writeUTF(str(role, "job"));
			p.out.writeUTF(String.valueOf(num(role, "grade")));
			p.out.writeInt(0);
		}
		p.out.writeUTF(formation);
		s.send(p);
	}

	/** (2,-10): the formations the role knows, which the team's "Trận pháp" chooses from. */
	private void sendFormations(GameServer.Session s) throws IOException {
		GameServer.Packet p = s.push(2, -10);
		p.out.writeShort(FORMATIONS.length);
		for (String tag : FORMATIONS)
			p.out.writeUTF(tag);
		s.send(p);
	}

	/** Every member in the game gets the team anew. */
	private void pushTeam(List<Integer> ids) throws IOException {
		for (int id : ids) {
			GameServer.Session other = session(id);
			if (other != null)
				sendTeam(other, other.push(16, 14));
		}
	}

	/** (16,15): the teams of others with room: leader id, leader name, "members/5", formation. */
	private void findTeams(GameServer.Session s, GameServer.Packet p) throws IOException {
		List<Team> found = new ArrayList<Team>();
		synchronized (this) {
			for (Team team : new java.util.LinkedHashSet<Team>(teams.values()))
				if (!team.members.contains(id(s)) && team.members.size() < TEAM_SIZE)
					found.add(team);
		}
		GameServer.Packet reply = s.reply(p);
		reply.out.writeShort(found.size());
		for (Team team : found) {
			int leader = team.members.get(0);
			reply.out.writeInt(leader);
			reply.out.writeUTF(name(leader));
			reply.out.writeUTF(team.members.size() + "/" + TEAM_SIZE);
			reply.out.writeUTF(team.formation);
		}
		s.send(reply);
	}

	/**
	 * (16,3) join the team of the role, (16,4) invite the role into one's own team; a role alone
	 * leads the team it forms.
	 */
	private void joinTeam(GameServer.Session s, GameServer.Packet p, int target, boolean invite) throws IOException {
		int me = id(s);
		int leader = invite ? me : target, joining = invite ? target : me;
		String refusal = null;
		List<Integer> members = null;
		synchronized (this) {
			Team team = teams.get(leader);
			if (role(target) == null || target == me)
				refusal = "Không có nhân vật";
			else if (teams.get(joining) != null && teams.get(joining).members.size() > 1)
				refusal = "Đã có đội";
			else if (team != null && team.members.size() >= TEAM_SIZE)
				refusal = "Đội đã đủ người";
			else {
				if (team == null) {
					team = new Team();
					team.members.add(leader);
					team.formation = str(role(leader), "zftag");
					teams.put(leader, team);
				}
				team.members.add(joining);
				teams.put(joining, team);
				members = new ArrayList<Integer>(team.members);
			}
		}
		if (refusal != null) {
			refuse(s, p, refusal);
			return;
		}
		s.send(s.reply(p));
		pushTeam(members);
	}

	/** (16,5): one's own id leaves the team, another's is kicked out by the leader. */
	private void leaveTeam(GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		int me = id(s);
		List<Integer> left = new ArrayList<Integer>();
		String refusal = null;
		synchronized (this) {
			Team team = teams.get(me);
			if (team == null || !team.members.contains(id))
				refusal = "Không ở trong đội";
			else if (id != me && team.members.get(0) != me)
				refusal = "Chỉ đội trưởng mới được mời ra";
			else {
				team.members.remove((Integer) id);
				team.away.remove(id);
				teams.remove(id);
				left.addAll(team.members);
				if (team.members.size() == 1) {
					// a team of one is no team
					teams.remove(team.members.get(0));
				}
			}
		}
		if (refusal != null) {
			refuse(s, p, refusal);
			return;
		}
		s.send(s.reply(p));
		left.add(id);
		left.remove((Integer) me);
		pushTeam(left);
	}

	/** (16,16): the leader hands the lead to a member. */
	private void teamLeader(GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		int me = id(s);
		List<Integer> members = null;
		synchronized (this) {
			Team team = teams.get(me);
			if (team != null && team.members.get(0) == me && team.members.contains(id)) {
				team.members.remove((Integer) id);
				team.members.add(0, id);
				members = new ArrayList<Integer>(team.members);
			}
		}
		if (members == null) {
			refuse(s, p, "Chỉ đội trưởng mới được chuyển");
			return;
		}
		s.send(s.reply(p));
		members.remove((Integer) me);
		pushTeam(members);
	}

	/** (16,17) away from the team for a while, (16,19) back. */
	private void teamAway(GameServer.Session s, GameServer.Packet p, boolean away) throws IOException {
		int me = id(s);
		synchronized (this) {
			Team team = teams.get(me);
			if (team != null) {
				if (away)
					team.away.add(me);
				else
					team.away.remove(me);
			}
		}
		s.send(s.reply(p));
	}

	/** (16,18): a text about the team of the role. */
	private void teamInfo(GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		StringBuilder text = new StringBuilder();
		synchronized (this) {
			Team team = teams.get(id);
			List<Integer> members = team != null ? team.members : java.util.Collections.singletonList(id);
			text.append("Đội trưởng: ").append(name(members.get(0))).append(", ").append(members.size()).append("/")
					.append(TEAM_SIZE).append(" người");
			for (int member : members)
				text.append("\n").append(name(member)).append(" Lv").append(num(role(member), "grade"));
		}
		GameServer.Packet reply = s.reply(p);
		reply.out.writeUTF(text.toString());
		s.send(reply);
	}

	/** (16,40): the formation of the team (kept on the role while it has none). */
	private void formation(GameServer.Session s, GameServer.Packet p, String tag) throws IOException {
		synchronized (this) {
			Team team = teams.get(id(s));
			if (team != null)
				team.formation = tag;
		}
		synchronized (server.roles()) {
			s.role.put("zftag", tag);
		}
		s.send(s.reply(p));
	}

	// ------------------------------------------------------------------ gang (12/x)

	private synchronized Gang gangOf(int id) {
		for (Gang gang : gangs)
			if (gang.members.contains(id))
				return gang;
		return null;
	}

	private synchronized Gang gang(int gangId) {
		for (Gang gang : gangs)
			if (gang.id == gangId)
				return gang;
		return null;
	}

	/** (12,1): a new gang of that name, the role its chief. */
	private void createGang(GameServer.Session s, GameServer.Packet p, String name) throws IOException {
		int me = id(s);
		String refusal = null;
		synchronized (this) {
			if (name.length() == 0)
				refusal = "Tên bang trống";
			else if (gangOf(me) != null)
				refusal = "Đã có bang";
			for (Gang gang : gangs)
				if (refusal == null && gang.name.equals(name))
					refusal = "Tên bang đã có";
			if (refusal == null) {
				Gang gang = new Gang();
				gang.id = nextGroup++;
				gang.name = name;
				gang.boss = me;
				gang.members.add(me);
				gang.posts.put(me, "bz");
				gangs.add(gang);
			}
		}
		if (refusal != null)
			refuse(s, p, refusal);
		else
			s.send(s.reply(p));
	}

	/** (12,13): the gang as a "gang" record; cmd 1 for a role in none. */
	private void sendGang(GameServer.Session s, GameServer.Packet p) throws IOException {
		Map<String, Object> record;
		synchronized (this) {
			Gang gang = gangOf(id(s));
			if (gang == null) {
				record = null;
			} else {
				record = GameServer.record("id", gang.id, "name", gang.name, "grade", 1, "boss", name(gang.boss), "num",
						gang.members.size(), "post", gang.posts.get(id(s)), "notice", gang.notice, "aim", gang.aim);
			}
		}
		if (record == null) {
			refuse(s, p, "Chưa vào bang");
			return;
		}
		GameServer.Packet reply = s.reply(p);
		server.records().write(reply.out, "gang", record);
		s.send(reply);
	}

	/**
	 * (12,3): a page of the members (id, name, grade, post, hall), then the counts of entrusted
	 * business and escort tasks taken.
	 */
	private void gangMembers(GameServer.Session s, GameServer.Packet p, int page) throws IOException {
		GameServer.Packet reply = s.reply(p);
		synchronized (this) {
			Gang gang = gangOf(id(s));
			List<Integer> members = gang != null ? gang.members : new ArrayList<Integer>();
			int first = page(reply.out, page, members.size());
			for (int i = first; i < Math.min(first + PAGE, members.size()); i++) {
				int id = members.get(i);
				reply.out.writeInt(id);
				reply.out.writeUTF(name(id));
				reply.out.writeShort(num(role(id), "grade"));
				reply.out.writeUTF(gang.posts.containsKey(id) ? gang.posts.get(id) : "");
				reply.out.writeUTF(gang.halls.containsKey(id) ? gang.halls.get(id) : "");
			}
			reply.out.writeByte(gang != null ? gang.taken("ps") : 0);
			reply.out.writeByte(gang != null ? gang.taken("hs") : 0);
		}
		s.send(reply);
	}

	/** (12,15): a page of the requests to join (request id, role id, name, grade, job). */
	private void gangRequests(GameServer.Session s, GameServer.Packet p, int page) throws IOException {
		GameServer.Packet reply = s.reply(p);
		synchronized (this) {
			Gang gang = gangOf(id(s));
			List<Map.Entry<Integer, Integer>> requests = new ArrayList<Map.Entry<Integer, Integer>>();
			if (gang != null)
				requests.addAll(gang.requests.entrySet());
			int first = page(reply.out, page, requests.size());
			for (int i = first; i < Math.min(first + PAGE, requests.size()); i++) {
				int id = requests.get(i).getValue();
				reply.out.writeInt(requests.get(i).getKey());
				reply.out.writeInt(id);
				reply.out.writeUTF(name(id));
				reply.out.writeShort(num(role(id), "grade"));
				reply.out.writeUTF(str(role(id), "job"));
			}
		}
		s.send(reply);
	}

	/** (12,11) a page of the gangs, (12,17) the gang of that id: id, name, grade, chief, members. */
	private void gangList(GameServer.Session s, GameServer.Packet reply, int page, int gangId) throws IOException {
		synchronized (this) {
			List<Gang> list = new ArrayList<Gang>();
			for (Gang gang : gangs)
				if (gangId < 0 || gang.id == gangId)
					list.add(gang);
			int first = page(reply.out, page, list.size());
			for (int i = first; i < Math.min(first + PAGE, list.size()); i++) {
				Gang gang = list.get(i);
				reply.out.writeInt(gang.id);
				reply.out.writeUTF(gang.name);
				reply.out.writeShort(1);
				reply.out.writeUTF(name(gang.boss));
				reply.out.writeShort(gang.members.size());
			}
		}
		s.send(reply);
	}

	/** (12,12): a request to join the gang, kept until its chief answers it. */
	private void applyGang(GameServer.Session s, GameServer.Packet p, int gangId) throws IOException {
		int me = id(s);
		String refusal = null;
		synchronized (this) {
			Gang gang = gang(gangId);
			if (gang == null)
				refusal = "Không có bang";
			else if (gangOf(me) != null)
				refusal = "Đã có bang";
			else if (gang.requests.containsValue(me))
				refusal = "Đã xin vào bang";
			else
				gang.requests.put(nextGroup++, me);
		}
		if (refusal != null)
			refuse(s, p, refusal);
		else
			s.send(s.reply(p));
	}

	/** (12,14): the chief takes (1) or turns down (0) a request. */
	private void answerRequest(GameServer.Session s, GameServer.Packet p, int requestId, int take) throws IOException {
		String refusal = null;
		synchronized (this) {
			Gang gang = gangOf(id(s));
			Integer id = gang != null && gang.boss == id(s) ? gang.requests.remove(requestId) : null;
			if (id == null)
				refusal = "Không có đơn";
			else if (take == 1 && gangOf(id) != null)
				refusal = "Đã có bang";
			else if (take == 1 && gang.members.size() >= GANG_SIZE)
				refusal = "Bang đã đủ người";
			else if (take == 1) {
				gang.members.add(id);
				gang.posts.put(id, "");
			}
		}
		if (refusal != null)
			refuse(s, p, refusal);
		else
			s.send(s.reply(p));
	}

	/** (12,24): the chief sets the notice (0) or the aim (1). */
	private void gangText(GameServer.Session s, GameServer.Packet p, int which, String text) throws IOException {
		boolean done = false;
		synchronized (this) {
			Gang gang = gangOf(id(s));
			if (gang != null && gang.boss == id(s)) {
				if (which == 0)
					gang.notice = text;
				else
					gang.aim = text;
				done = true;
			}
		}
		if (done)
			s.send(s.reply(p));
		else
			refuse(s, p, "Chỉ bang chủ mới được sửa");
	}

	/** (12,7): one's own id leaves the gang, another's is put out by the chief. */
	private void leaveGang(GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		String refusal = null;
		synchronized (this) {
			Gang gang = gangOf(id(s));
			if (gang == null || !gang.members.contains(id))
				refusal = "Không ở trong bang";
			else if (id == gang.boss)
				refusal = "Bang chủ không thể rời bang";
			else if (id != id(s) && gang.boss != id(s))
				refusal = "Chỉ bang chủ mới được trục xuất";
			else {
				gang.members.remove((Integer) id);
				gang.posts.remove(id);
				gang.halls.remove(id);
			}
		}
		if (refusal != null)
			refuse(s, p, refusal);
		else
			s.send(s.reply(p));
	}

	/** (12,2): the chief disbands the gang. */
	private void disbandGang(GameServer.Session s, GameServer.Packet p) throws IOException {
		boolean done;
		synchronized (this) {
			Gang gang = gangOf(id(s));
			done = gang != null && gang.boss == id(s) && gangs.remove(gang);
		}
		if (done)
			s.send(s.reply(p));
		else
			refuse(s, p, "Chỉ bang chủ mới được giải tán");
	}

	/** (12,8): the chief gives a member a post (hall tag and post tag). */
	private void gangPost(GameServer.Session s, GameServer.Packet p, int id, String hall, String post) throws IOException {
		boolean done = false;
		synchronized (this) {
			Gang gang = gangOf(id(s));
			if (gang != null && gang.boss == id(s) && gang.members.contains(id) && id != gang.boss) {
				gang.posts.put(id, post);
				gang.halls.put(id, hall);
				done = true;
			}
		}
		if (done)
			s.send(s.reply(p));
		else
			refuse(s, p, "Chỉ bang chủ mới được phong chức");
	}

	/** Entrusted tasks of each kind a gang can have at once. */
	static final int TASKS = 6;

	/** (12,19) a member of the gang is entrusted a task of the kind ("ps", "hs"), (12,20) one is taken back. */
	private void entrust(GameServer.Session s, GameServer.Packet p, int id, String kind, int add) throws IOException {
		String refusal = null;
		synchronized (this) {
			Gang gang = gangOf(id(s));
			Map<Integer, Integer> tasks = gang != null ? gang.tasks.get(kind) : null;
			int count = tasks != null && tasks.containsKey(id) ? tasks.get(id) : 0;
			if (gang == null || !gang.members.contains(id) || !"ps".equals(kind) && !"hs".equals(kind))
				refusal = "Không ở trong bang";
			else if (add > 0 && gang.taken(kind) >= TASKS)
				refusal = "Đã đủ " + TASKS + " nhiệm vụ";
			else if (add < 0 && count == 0)
				refusal = "Không có nhiệm vụ";
			else {
				if (tasks == null)
					gang.tasks.put(kind, tasks = new HashMap<Integer, Integer>());
				if (count + add == 0)
					tasks.remove(id);
				else
					tasks.put(id, count + add);
			}
		}
		if (refusal != null)
			refuse(s, p, refusal);
		else
			s.send(s.reply(p));
	}

	/** (12,18): the members entrusted business tasks, then escort tasks (id, name, post, hall, count, grade). */
	private void entrusted(GameServer.Session s, GameServer.Packet p) throws IOException {
		GameServer.Packet reply = s.reply(p);
		synchronized (this) {
			Gang gang = gangOf(id(s));
			for (String kind : new String[] { "ps", "hs" }) {
				Map<Integer, Integer> tasks = gang != null && gang.tasks.containsKey(kind) ? gang.tasks.get(kind)
						: new HashMap<Integer, Integer>();
				reply.out.writeByte(tasks.size());
				for (Map.Entry<Integer, Integer> task : tasks.entrySet()) {
					reply.out.writeInt(task.getKey());
					reply.out.writeUTF(name(task.getKey()));
					reply.out.writeUTF(gang.posts.containsKey(task.getKey()) ? gang.posts.get(task.getKey()) : "");
					reply.out.writeUTF("");
					reply.out.writeShort(task.getValue());
					reply.out.writeShort(num(role(task.getKey()), "grade"));
				}
			}
		}
		s.send(reply);
	}

	/** Buildings a gang can raise; the n-th costs n * 1000 money and n * 100 wood. */
	static final String[] BUILDINGS = { "jyt", "cbg", "ltf" };

	/**
	 * (12,30): the buildings (tag, money, wood, grade), the one being raised, its progress, and the
	 * gang's money and wood.
	 */
	private void buildings(GameServer.Session s, GameServer.Packet p) throws IOException {
		Gang gang = gangOf(id(s));
		if (gang == null) {
			refuse(s, p, "Chưa vào bang");
			return;
		}
		GameServer.Packet reply = s.reply(p);
		reply.out.writeByte(BUILDINGS.length);
		for (int i = 0; i < BUILDINGS.length; i++) {
			reply.out.writeUTF(BUILDINGS[i]);
			reply.out.writeInt(1000 * (i + 1));
			reply.out.writeInt(100 * (i + 1));
			reply.out.writeShort(gang.building.equals(BUILDINGS[i]) ? 1 : 0);
		}
		synchronized (this) {
			reply.out.writeUTF(gang.building);
			reply.out.writeUTF(gang.building.length() > 0 ? "1/10" : "");
		}
		reply.out.writeInt(gang.money);
		reply.out.writeInt(0);
		s.send(reply);
	}

	/** (12,29): the chief starts raising the building of that tag; the funds pay its money. */
	private void build(GameServer.Session s, GameServer.Packet p, String tag) throws IOException {
		boolean done = false;
		synchronized (this) {
			Gang gang = gangOf(id(s));
			int cost = 1000 * (java.util.Arrays.asList(BUILDINGS).indexOf(tag) + 1);
			if (gang != null && gang.boss == id(s) && cost > 0 && gang.money >= cost && gang.building.length() == 0) {
				gang.money -= cost;
				gang.building = tag;
				done = true;
			}
		}
		if (done)
			s.send(s.reply(p));
		else
			refuse(s, p, "Không thể xây");
	}

	/** (12,33): the gang's funds, which a bid may not pass. */
	private void bidForm(GameServer.Session s, GameServer.Packet p) throws IOException {
		Gang gang = gangOf(id(s));
		if (gang == null) {
			refuse(s, p, "Chưa vào bang");
			return;
		}
		GameServer.Packet reply = s.reply(p);
		synchronized (this) {
			reply.out.writeInt(gang.money);
		}
		s.send(reply);
	}

	/** Bids start at this amount (the client's input takes no less). */
	static final int LEAST_BID = 100000;

	/** (12,34): the chief's bid for the gang battle; it must pass the gang's last one, the funds pay the rise. */
	private void bid(GameServer.Session s, GameServer.Packet p, int amount) throws IOException {
		boolean done = false;
		synchronized (this) {
			Gang gang = gangOf(id(s));
			if (gang != null && gang.boss == id(s) && amount >= LEAST_BID && amount > gang.bid
					&& amount - gang.bid <= gang.money) {
				gang.money -= amount - gang.bid;
				gang.bid = amount;
				done = true;
			}
		}
		if (done)
			s.send(s.reply(p));
		else
			refuse(s, p, "Giá không hợp lệ");
	}

	// ------------------------------------------------------------------ master and apprentice (16/29, 16/32, 16/33)

	/**
	 * A page of roles (id, name, grade, job): kind 0 the roles that can be one's master (not one's
	 * apprentice, not oneself), 1 those that can be one's apprentice (without a master), 2 one's
	 * apprentices.
	 */
	private void masterList(GameServer.Session s, GameServer.Packet reply, int kind, int page) throws IOException {
		int me = id(s);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		synchronized (server.roles()) {
			synchronized (this) {
				for (Map<String, Object> role : server.roles().values()) {
					int id = num(role, "id");
					Integer master = masters.get(id);
					if (id == me || num(role, "area") != s.area)
						continue;
					if (kind == 0 ? master == null || master != me : kind == 1 ? master == null : master != null && master == me)
						list.add(role);
				}
			}
		}
		int first = page(reply.out, page, list.size());
		for (int i = first; i < Math.min(first + PAGE, list.size()); i++) {
			reply.out.writeInt(num(list.get(i), "id"));
			reply.out.writeUTF(str(list.get(i), "name"));
			reply.out.writeShort(num(list.get(i), "grade"));
			reply.out.writeUTF(str(list.get(i), "job"));
		}
		s.send(reply);
	}

	/** (16,32): the role becomes one's master. */
	private void takeMaster(GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		int me = id(s);
		String refusal = null;
		synchronized (this) {
			if (role(id) == null || id == me)
				refusal = "Không có nhân vật";
			else if (masters.containsKey(me))
				refusal = "Đã có sư phụ";
			else if (masters.containsKey(id) && masters.get(id) == me)
				refusal = "Là đồ đệ của mình";
			else
				masters.put(me, id);
		}
		if (refusal != null)
			refuse(s, p, refusal);
		else
			s.send(s.reply(p));
	}

	// ------------------------------------------------------------------ arena teams (17/x)

	private synchronized Arena arenaOf(int id) {
		for (Arena arena : arenas)
			if (arena.members.contains(id))
				return arena;
		return null;
	}

	/** (17,1): a new arena team of that name, the role its leader. */
	private void createArena(GameServer.Session s, GameServer.Packet p, String name) throws IOException {
		String refusal = null;
		synchronized (this) {
			if (name.length() == 0)
				refusal = "Tên đội trống";
			else if (arenaOf(id(s)) != null)
				refusal = "Đã có đội";
			for (Arena arena : arenas)
				if (refusal == null && arena.name.equals(name))
					refusal = "Tên đội đã có";
			if (refusal == null) {
				Arena arena = new Arena();
				arena.name = name;
				arena.members.add(id(s));
				arenas.add(arena);
			}
		}
		if (refusal != null)
			refuse(s, p, refusal);
		else
			s.send(s.reply(p));
	}

	/** (17,2): name, the leader's id, the members (id, name, grade, job, score), the total score. */
	private void sendArena(GameServer.Session s, GameServer.Packet p) throws IOException {
		synchronized (this) {
			Arena arena = arenaOf(id(s));
			p.out.writeUTF(arena != null ? arena.name : "");
			// the team is known by its leader's id, which the client compares with its own
			p.out.writeInt(arena != null ? arena.members.get(0) : 0);
			List<Integer> members = arena != null ? arena.members : new ArrayList<Integer>();
			p.out.writeShort(members.size());
			int total = 0;
			for (int id : members) {
				int score = arena.scores.containsKey(id) ? arena.scores.get(id) : 0;
				total += score;
				p.out.writeInt(id);
				p.out.writeUTF(name(id));
				p.out.writeShort(num(role(id), "grade"));
				p.out.writeUTF(str(role(id), "job"));
				p.out.writeInt(score);
			}
			p.out.writeInt(total);
		}
		s.send(p);
	}

	/** (17,3): the role, by name (id -1) or id, joins the leader's arena team. */
	private void inviteArena(GameServer.Session s, GameServer.Packet p, String name, int id) throws IOException {
		Map<String, Object> role = id >= 0 ? role(id) : roleNamed(s, name);
		String refusal = null;
		synchronized (this) {
			Arena arena = arenaOf(id(s));
			if (arena == null || arena.members.get(0) != id(s))
				refusal = "Chỉ đội trưởng mới được mời";
			else if (role == null)
				refusal = "Không có nhân vật";
			else if (arenaOf(num(role, "id")) != null)
				refusal = "Đã có đội";
			else if (arena.members.size() >= ARENA_SIZE)
				refusal = "Đội đã đủ người";
			else
				arena.members.add(num(role, "id"));
		}
		if (refusal != null) {
			refuse(s, p, refusal);
			return;
		}
		s.send(s.reply(p));
		// the team anew: the client asks (17,2) again on (17,9)
		s.send(s.push(17, 9));
	}

	/** (17,4) leaving, (17,10) the leader puts a member out. */
	private void leaveArena(GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		String refusal = null;
		synchronized (this) {
			Arena arena = arenaOf(id(s));
			if (arena == null || !arena.members.contains(id))
				refusal = "Không ở trong đội";
			else if (id != id(s) && arena.members.get(0) != id(s))
				refusal = "Chỉ đội trưởng mới được mời ra";
			else {
				arena.members.remove((Integer) id);
				if (arena.members.isEmpty())
					arenas.remove(arena);
			}
		}
		if (refusal != null)
			refuse(s, p, refusal);
		else
			s.send(s.reply(p));
	}

	/** (17,5): the leader disbands the arena team. */
	private void disbandArena(GameServer.Session s, GameServer.Packet p) throws IOException {
		boolean done;
		synchronized (this) {
			Arena arena = arenaOf(id(s));
			done = arena != null && arena.members.get(0) == id(s) && arenas.remove(arena);
		}
		if (done)
			s.send(s.reply(p));
		else
			refuse(s, p, "Chỉ đội trưởng mới được giải tán");
	}

	/** (17,6): the leader hands the lead to a member. */
	private void arenaLeader(GameServer.Session s, GameServer.Packet p, int id) throws IOException {
		boolean done = false;
		synchronized (this) {
			Arena arena = arenaOf(id(s));
			if (arena != null && arena.members.get(0) == id(s) && arena.members.contains(id)) {
				arena.members.remove((Integer) id);
				arena.members.add(0, id);
				done = true;
			}
		}
		if (done)
			s.send(s.reply(p));
		else
			refuse(s, p, "Chỉ đội trưởng mới được chuyển");
	}

	/**
	 * (17,8): the round's matches (the two team names, the leader's id, state 0 not begun, 1
	 * fighting, 2 over): the arena teams paired in order, the last one alone when they are odd; a round before this one is over, this one
	 * fighting, a later one not begun.
	 */
	private void schedule(GameServer.Session s, GameServer.Packet reply, int round) throws IOException {
		List<String> rows = new ArrayList<String>();
		List<Integer> leaders = new ArrayList<Integer>();
		synchronized (this) {
			for (int i = 0; i < arenas.size(); i += 2) {
				rows.add(arenas.get(i).name + (i + 1 < arenas.size() ? " - " + arenas.get(i + 1).name : ""));
				leaders.add(arenas.get(i).members.get(0));
			}
		}
		reply.out.writeShort(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			reply.out.writeUTF(rows.get(i));
			reply.out.writeInt(leaders.get(i));
			reply.out.writeByte(round < 1 ? 2 : round == 1 ? 1 : 0);
		}
		s.send(reply);
	}
}
