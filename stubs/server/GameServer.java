/*
 * Stand-in for the game's server, which is not part of the project. It speaks the client's wire
 * format (frames of marker 0x3EA9BDF5 and length holding 16-byte-header packets, cmd -1 batches,
 * replies echoing the request's status, pushes with status -1) on 127.0.0.1, keeps what the client
 * sends (accounts, roles, their places) in memory and answers from it. This class answers the
 * requests of the start: login, area list, role list, create, delete and enter the game, the place
 * reports, the map download and the download of files only the server holds (class path folder
 * "/server/", then the client's own files); the requests of the game's jobs are answered by the
 * route classes beside it, each registering its routes with {@link #route}.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class GameServer implements Runnable {
	public static final int MARKER = 0x3EA9BDF5;
	/** The manifest key that names the server's address, "host:port". */
	public static final String ADDRESS_KEY = "Server-Address";
	public static final String MANIFEST = "src/main/assets/META-INF/MANIFEST.MF";
	/** Roles an account may have in one area. */
	public static final int ROLE_SLOTS = 3;
	/** Where a new role starts: the map the client ships and a tile on it. */
	public static final String START_MAP = "Mai";
	public static final int START_X = 4, START_Y = 6;

	private ServerSocket listener;
	private Thread thread;
	private RecordWriter records;
	private final List<Socket> clients = new ArrayList<Socket>();

	/** Accounts by name; areas in list order; roles by id. */
	private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> areas = new ArrayList<Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> roles = new LinkedHashMap<Integer, Map<String, Object>>();
	private int nextId = 1000;
	/** The connections with their sessions, for what one role sends to others. */
	final List<Session> sessions = new ArrayList<Session>();
	/** The groups the roles form, for the chat of a gang or a team. */
	GroupRoutes groups;
	/** The job routes: (group << 8) + sub to its handler. */
	private final Map<Integer, Route> routes = new HashMap<Integer, Route>();

	/** Answers one request of a job. */
	interface Route {
		void handle(Session s, Packet p) throws IOException;
	}

	public GameServer() {
		MapRoutes.install(this);
		NpcRoutes.install(this);
		BattleRoutes.install(this);
		SocialRoutes.install(this);
		GroupRoutes.install(this);
		RoleRoutes.install(this);
		ItemRoutes.install(this);
		WorkshopRoutes.install(this);
		PetSkillRoutes.install(this);
		TradeRoutes.install(this);
		AuctionRoutes.install(this);
		SettingsRoutes.install(this);
		StallRoutes.install(this);
	}

	/** Registers the handler of the request (group, sub). */
	void route(int group, int sub, Route handler) {
		routes.put((group << 8) + sub, handler);
	}

	RecordWriter records() {
		return records;
	}

	/** The roles by id; lock it while reading or changing it. */
	Map<Integer, Map<String, Object>> roles() {
		return roles;
	}

	/** The role's map and cell as the server keeps them, {map, x, y}; null for no such role. */
	public Object[] roleCell(int id) {
		synchronized (roles) {
			Map<String, Object> role = roles.get(id);
			return role == null ? null : new Object[] { role.get("map"), role.get("x"), role.get("y") };
		}
	}

	/**
	 * Starts listening on 127.0.0.1 at the port (0: any free port) on a daemon thread; returns the
	 * port.
	 */
	public synchronized int start(int port) throws IOException {
		records = new RecordWriter("/modu.pack");
		listener = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
		String address = "127.0.0.1:" + listener.getLocalPort();
		areas.clear();
		areas.add(record("id", 1, "name", "Khu 1", "type", "yslc", "adss", address));
		areas.add(record("id", 2, "name", "Khu 2", "type", "yszc", "adss", address));
		thread = new Thread(this, "GameServer");
		thread.setDaemon(true);
		thread.start();
		return listener.getLocalPort();
	}

	public synchronized void stop() {
		try {
			if (listener != null)
				listener.close();
			synchronized (clients) {
				for (Socket client : clients)
					client.close();
				clients.clear();
			}
		} catch (IOException e) {
			// closing anyway
		}
		listener = null;
	}

	public int getPort() {
		return listener != null ? listener.getLocalPort() : -1;
	}

	/**
	 * The port of the manifest's "Server-Address" (the project's own file); the default when the
	 * file or the key is missing.
	 */
	public static int manifestPort(File manifest, int defValue) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(manifest)) {
			properties.load(in);
		} catch (IOException e) {
			return defValue;
		}
		String address = properties.getProperty(ADDRESS_KEY);
		int colon = address != null ? address.lastIndexOf(':') : -1;
		return colon >= 0 ? Integer.parseInt(address.substring(colon + 1).trim()) : defValue;
	}

	/** Runs the server at the manifest's port until the process ends. */
	public static void main(String[] args) throws Exception {
		int port = new GameServer().start(manifestPort(new File(args.length > 0 ? args[0] : MANIFEST), 8601));
		System.out.println("GameServer on 127.0.0.1:" + port);
		Thread.sleep(Long.MAX_VALUE);
	}

	@Override
	public void run() {
		ServerSocket socket = listener;
		while (socket != null && !socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				synchronized (clients) {
					clients.add(client);
				}
				Thread reader = new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}, "GameServer client");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	// ------------------------------------------------------------------ frames and packets

	/** One packet: the 16-byte header and its body. */
	static final class Packet {
		byte cmd, group, sub, flag;
		int param1, param2;
		short status;
		DataInputStream in;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		int route() {
			return (group << 8) + sub;
		}
	}

	/** What the server knows of one connection: the session, account and role. */
	final class Session {
		final DataOutputStream out;
		final int id = next();
		Socket socket;
		Map<String, Object> account;
		int area;
		Map<String, Object> role;

		Session(DataOutputStream out) {
			this.out = out;
		}

		/** A reply to the request: same route and status, cmd 0. */
		Packet reply(Packet request) {
			return packet(0, request.group, request.sub, request.status);
		}

		Packet packet(int cmd, int group, int sub, int status) {
			Packet p = new Packet();
			p.cmd = (byte) cmd;
			p.group = (byte) group;
			p.sub = (byte) sub;
			p.param2 = id;
			p.status = (short) status;
			return p;
		}

		/** A packet the client did not ask for: status -1. */
		Packet push(int group, int sub) {
			return packet(0, group, sub, -1);
		}

		void send(Packet p) throws IOException {
			p.out.flush();
			byte[] body = p.bytes.toByteArray();
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(packet);
			d.writeByte(p.cmd);
			d.writeByte(p.group);
			d.writeByte(p.sub);
			d.writeByte(p.flag);
			d.writeInt(p.param1);
			d.writeInt(p.param2);
			d.writeShort(p.status);
			d.writeShort(0);
			d.writeInt(body.length);
			d.write(body);
			synchronized (out) {
				out.writeInt(MARKER);
				out.writeInt(packet.size());
				packet.writeTo(out);
				out.flush();
			}
		}
	}

	private void serve(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			Session session = new Session(new DataOutputStream(client.getOutputStream()));
			session.socket = client;
			synchronized (sessions) {
				sessions.add(session);
			}
			while (true) {
				if (in.readInt() != MARKER)
					continue;
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				DataInputStream data = new DataInputStream(new ByteArrayInputStream(frame));
				for (Packet p : readPackets(data))
					handle(session, p);
			}
		} catch (EOFException e) {
			// the client left
		} catch (IOException e) {
			// the connection broke
		} finally {
			synchronized (clients) {
				clients.remove(client);
			}
			synchronized (sessions) {
				for (int i = sessions.size() - 1; i >= 0; i--)
					if (sessions.get(i).socket == client)
						sessions.remove(i);
			}
			try {
				client.close();
			} catch (IOException e) {
				// gone already
			}
		}
	}

	/** The packet of the frame, or the packets of a cmd -1 batch. */
	static List<Packet> readPackets(DataInputStream in) throws IOException {
		List<Packet> list = new ArrayList<Packet>();
		Packet p = new Packet();
		p.cmd = in.readByte();
		p.group = in.readByte();
		p.sub = in.readByte();
		p.flag = in.readByte();
		p.param1 = in.readInt();
		p.param2 = in.readInt();
		p.status = in.readShort();
		in.readShort();
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		p.in = new DataInputStream(new ByteArrayInputStream(body));
		if (p.cmd != -1) {
			list.add(p);
			return list;
		}
		int count = p.in.readInt();
		for (int i = 0; i < count; i++)
			list.addAll(readPackets(p.in));
		return list;
	}

	// ------------------------------------------------------------------ requests

	private void handle(Session s, Packet p) throws IOException {
		switch (p.route()) {
		case 257: // (1,1) login: name, password
			login(s, p, p.in.readUTF(), p.in.readUTF());
			break;
		case 258: // (1,2) a file only the server holds: id, prefix
			download(s, p, p.in.readUTF());
			break;
		case 513: // (2,1) role list: account id, area id
			p.in.readInt();
			s.area = p.in.readInt();
			s.send(roleList(s, s.reply(p)));
			break;
		case 514: // (2,2) create role: job, sex, head, colour, name
			createRole(s, p, p.in.readUTF(), p.in.readUTF(), p.in.readUTF(), p.in.readUTF(), p.in.readUTF());
			break;
		case 532: // (2,20) delete role: role id
			deleteRole(s, p, p.in.readInt());
			break;
		case 516: // (2,4) enter the game: role id, sequence
			enter(s, p, p.in.readInt());
			break;
		case 768: // (3,0) where the role stands: map id, the steps, then its cell (-1,-1: none)
			p.in.readInt();
			p.in.skipBytes(2 * p.in.readUnsignedByte());
			place(s, p.in.readByte(), p.in.readByte());
			MapRoutes.placed(this, s);
			break;
		case 776: // (3,8) the map board: map name
			sendBoard(s, s.reply(p), p.in.readUTF());
			sendStance(s);
			break;
		default:
			Route route = routes.get(p.route());
			if (route != null)
				route.handle(s, p);
			// requests no job serves go unanswered; the client tolerates silence
			break;
		}
	}

	private synchronized int next() {
		return ++nextId;
	}

	private void login(Session s, Packet p, String name, String password) throws IOException {
		boolean registered = false;
		Map<String, Object> account = null;
		name = name.trim();
		if (name.length() > 0) {
			synchronized (accounts) {
				account = accounts.get(name);
				if (account == null) {
					account = record("id", next(), "name", name, "pswd", password);
					accounts.put(name, account);
					registered = true;
				}
			}
		}
		if (account == null || !password.equals(account.get("pswd"))) {
			// a refused login: cmd 1 and the text the client shows
			Packet refused = s.packet(1, p.group, p.sub, p.status);
			refused.out.writeUTF(account == null ? "Tên đăng nhập trống" : "Sai mật khẩu");
			s.send(refused);
			return;
		}
		s.account = account;
		Packet reply = s.reply(p);
		reply.out.writeInt(s.id);
		reply.out.writeByte(registered ? 1 : 0);
		records.write(reply.out, "acct", account);
		s.send(reply);

		Packet list = s.push(1, 5);
		list.out.writeShort(areas.size());
		for (Map<String, Object> area : areas) {
			Map<String, Object> entry = new HashMap<String, Object>(area);
			entry.put("rnum", rolesOf(s.account, ((Number) area.get("id")).intValue()).size());
			records.write(list.out, "area", entry);
		}
		s.send(list);
	}

	private List<Map<String, Object>> rolesOf(Map<String, Object> account, int area) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		synchronized (roles) {
			for (Map<String, Object> role : roles.values())
				if (role.get("acct") == account && ((Number) role.get("area")).intValue() == area)
					list.add(role);
		}
		return list;
	}

	/** (2,1): the slot count, then the account's roles in the area as "srle" records. */
	Packet roleList(Session s, Packet p) throws IOException {
		List<Map<String, Object>> list = rolesOf(s.account, s.area);
		p.out.writeShort(ROLE_SLOTS);
		p.out.writeShort(list.size());
		for (Map<String, Object> role : list)
			records.write(p.out, "srle", role);
		return p;
	}

	private void createRole(Session s, Packet p, String job, String sex, String head, String colour, String name)
			throws IOException {
		String refusal = null;
		if (s.account == null)
			refusal = "Chưa đăng nhập";
		else if (name.trim().length() == 0)
			refusal = "Tên nhân vật trống";
		else if (rolesOf(s.account, s.area).size() >= ROLE_SLOTS)
			refusal = "Đã đủ nhân vật";
		synchronized (roles) {
			for (Map<String, Object> role : roles.values())
				if (refusal == null && name.trim().equals(role.get("name")))
					refusal = "Tên đã có người dùng";
			if (refusal == null) {
				Map<String, Object> role = record("id", next(), "name", name.trim(), "job", job, "sex", sex, "head", head,
						"clot", colour, "grade", 1, "level", 1, "hp", 100, "maxhp", 100, "mp", 50, "maxmp", 50,
						"map", START_MAP, "x", START_X, "y", START_Y);
				role.put("acct", s.account);
				role.put("area", s.area);
				role.put("jyb", ItemRoutes.START_GOLD); // a new role's gold
				role.put("peba", 3); // the pets a role may keep
				roles.put((Integer) role.get("id"), role);
			}
		}
		if (refusal != null) {
			Packet refused = s.packet(1, p.group, p.sub, p.status);
			refused.out.writeUTF(refusal);
			s.send(refused);
			return;
		}
		s.send(s.reply(p));
		s.send(roleList(s, s.push(2, 1)));
	}

	private void deleteRole(Session s, Packet p, int id) throws IOException {
		synchronized (roles) {
			Map<String, Object> role = roles.get(id);
			if (role != null && role.get("acct") == s.account)
				roles.remove(id);
		}
		s.send(s.reply(p));
	}

	/**
	 * (2,4) is answered, then the role (2,-4), its map and place (3,-1), the map's buildings
	 * (3,-5, none) and the stance that shows the main screen (3,-6).
	 */
	private void enter(Session s, Packet p, int id) throws IOException {
		Map<String, Object> role;
		synchronized (roles) {
			role = roles.get(id);
		}
		if (role == null || role.get("acct") != s.account) {
			Packet refused = s.packet(1, p.group, p.sub, p.status);
			refused.out.writeUTF("Không có nhân vật");
			s.send(refused);
			return;
		}
		s.role = role;
		s.send(s.reply(p));

		Packet data = s.push(2, -4);
		DataOutputStream out = data.out;
		out.writeByte(0);
		out.writeByte(0);
		records.write(out, "role", role);
		PetSkillRoutes.writeSkills(this, out, role);
		ItemRoutes.writeItems(this, out, role);
		NpcRoutes.writeTasks(this, out, role);
		RoleRoutes.writeTitles(this, out, role);
		SocialRoutes.writeMessages(this, out, role);
		s.send(data);
		// The role's stats (2,-7): its grade, points and the experience the grade needs.
		s.send(RoleRoutes.stats(this, s));
		MapRoutes.enterMap(this, s, role);
		RoleRoutes.signIn(this, s, role);
		SettingsRoutes.enter(this, s, role);
	}

	/** The role's cell, kept for its next entry into the game. */
	private void place(Session s, int x, int y) {
		if (s.role != null && x >= 0 && y >= 0) {
			synchronized (roles) {
				s.role.put("x", x);
				s.role.put("y", y);
			}
		}
	}

	/** The stance (3,-6), then how often a step meets monsters (3,-4), which the stance resets. */
	void sendStance(Session s) throws IOException {
		Packet p = s.push(3, -6);
		p.out.writeByte(BattleRoutes.meets(s.role) ? 1 : 0);
		s.send(p);
		s.send(BattleRoutes.meetRate(s));
	}

	/** (3,8): the whole ".bord" file; cmd 1 when the server holds none. */
	private void sendBoard(Session s, Packet reply, String map) throws IOException {
		byte[] file = file(map + ".bord");
		if (file == null)
			reply.cmd = 1;
		else
			reply.out.write(file);
		s.send(reply);
	}

	/**
	 * A file the client asked for: the complete file ("/server/" first, then the client's own
	 * files), a ".png" as its length and bytes; cmd 1 when there is none.
	 */
	private void download(Session s, Packet p, String id) throws IOException {
		byte[] file = file(id);
		Packet reply = s.reply(p);
		if (file == null)
			reply.cmd = 1;
		else if (id.endsWith(".png")) {
			reply.out.writeInt(file.length);
			reply.out.write(file);
		} else
			reply.out.write(file);
		s.send(reply);
	}

	static byte[] file(String id) throws IOException {
		if (id.indexOf("..") >= 0)
			return null;
		InputStream in = GameServer.class.getResourceAsStream("/server/" + id);
		if (in == null)
			in = GameServer.class.getResourceAsStream("/" + id);
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}

	/** A record's number under key; 0 where it has none. */
	static int num(Map<String, Object> record, String key) {
		Object value = record != null ? record.get(key) : null;
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/** A record's list of records under key. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> record, String key) {
		return (List<Map<String, Object>>) record.get(key);
	}

	static Map<String, Object> record(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}
}
