/*
 * Part of the stand-in game server (see GameServer): chat, mail, friends and blacklist. What one
 * role says goes to the roles of its channel that are in the game; mail, friends and the blacklist
 * are kept in each role's map ("mails", "friends", "black"); mail to "GM" is kept in the server's
 * GM box.
 */
package server;

import static server.GameServer.num;

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class SocialRoutes {
	/** Rows of one mail page and of one friend or blacklist page. */
	static final int MAIL_PAGE = 5, FRIEND_PAGE = 5;
	/** The receiver name that sends to the game masters. */
	static final String GM = "GM";

	/** The mail sent to the game masters. */
	static final List<Map<String, Object>> gmBox = new ArrayList<Map<String, Object>>();
	private static int nextMail = 1;

	private SocialRoutes() {
	}

	/** Registers this part's routes. */
	static void install(final GameServer server) {
		// (15,1) a chat line: channel, target (private chat), text
		server.route(15, 1, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				chat(server, s, p, p.in.readUTF(), p.in.readUTF(), p.in.readUTF());
			}
		});
		// (11,1) send a mail: receiver, text, silver given, 0, silver asked, 0, attachments
		server.route(11, 1, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				sendMail(server, s, p);
			}
		});
		// (11,2) a page of the mail list: page (from 0)
		server.route(11, 2, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				mailList(server, s, p, p.in.readShort());
			}
		});
		// (11,3) read, (11,4) delete, (11,6) return to the sender, (11,7) take the attachments: mail id
		for (int sub : new int[] { 3, 4, 6, 7 }) {
			final int kind = sub;
			server.route(11, sub, new GameServer.Route() {
				public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
					onMail(server, s, p, kind, p.in.readInt());
				}
			});
		}
		// (11,5) delete all mail
		server.route(11, 5, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				if (s.role != null)
					synchronized (server.roles()) {
						mails(s.role).clear();
					}
				s.send(s.reply(p));
			}
		});
		// (16,8) a friend page, (16,10) a blacklist page: page (from 0)
		server.route(16, 8, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				s.send(friendPage(server, s, s.reply(p), "friends", p.in.readShort()));
			}
		});
		server.route(16, 10, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				s.send(friendPage(server, s, s.reply(p), "black", p.in.readShort()));
			}
		});
		// (16,1) add a friend by id, (16,12) by name, (16,13) blacklist by name
		server.route(16, 1, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				int id = p.in.readInt();
				Map<String, Object> other;
				synchronized (server.roles()) {
					other = server.roles().get(id);
				}
				addTo(server, s, p, "friends", other, String.valueOf(id));
			}
		});
		server.route(16, 12, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				String name = p.in.readUTF().trim();
				addTo(server, s, p, "friends", byName(server, name), name);
			}
		});
		server.route(16, 13, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				String name = p.in.readUTF().trim();
				addTo(server, s, p, "black", byName(server, name), name);
			}
		});
		// (16,9) remove a friend, (16,11) remove from the blacklist: role id
		server.route(16, 9, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				remove(server, s, p, "friends", p.in.readInt());
			}
		});
		server.route(16, 11, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				remove(server, s, p, "black", p.in.readInt());
			}
		});
	}

	/** The role's messages in the role data (2,-4). */
	static void writeMessages(GameServer server, DataOutputStream out, Map<String, Object> role) throws IOException {
		out.writeShort(0);
	}

	// ------------------------------------------------------------------ chat

	static Map<String, Object> byName(GameServer server, String name) {
		synchronized (server.roles()) {
			for (Map<String, Object> role : server.roles().values())
				if (name.equals(role.get("name")))
					return role;
		}
		return null;
	}

	/** The session of the role while it is in the game, or null. */
	static GameServer.Session online(GameServer server, Map<String, Object> role) {
		synchronized (server.sessions) {
			for (GameServer.Session s : server.sessions)
				if (s.role == role)
					return s;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Map<String, Object> role, String key) {
		Object list = role.get(key);
		if (!(list instanceof List)) {
			list = new ArrayList<Object>();
			role.put(key, list);
		}
		return (List<Object>) list;
	}

	/** A chat line as the client reads it (15,-1): channel, speaker id, name, text, job, sex. */
	static GameServer.Packet line(GameServer.Session to, String tag, Map<String, Object> from, String text) throws IOException {
		GameServer.Packet p = to.push(15, -1);
		p.out.writeUTF(tag);
		p.out.writeInt(from != null ? num(from, "id") : 0);
		p.out.writeUTF(from != null ? String.valueOf(from.get("name")) : "");
		p.out.writeUTF(text);
		p.out.writeUTF(from != null ? String.valueOf(from.get("job")) : "");
		p.out.writeUTF(from != null ? String.valueOf(from.get("sex")) : "");
		return p;
	}

	/** A line of the system channel to this session only (the server's notices). */
	static void notice(GameServer.Session s, String text) throws IOException {
		s.send(line(s, "systm", null, text));
	}

	/**
	 * (15,1): a private line goes to the named role when it is in the game and has not blacklisted
	 * the speaker, and the speaker gets (15,1) with that role's id, job and sex; a line of another
	 * channel goes to every role in the game that shares it (world and the horn "top": all; map:
	 * the same map; gang "factn" and team "group": the same gang or team, as GroupRoutes keeps them).
	 */
	static void chat(GameServer server, GameServer.Session s, GameServer.Packet p, String tag, String target, String text)
			throws IOException {
		Map<String, Object> me = s.role;
		if (me == null || text.trim().length() == 0)
			return;
		if ("prvte".equals(tag)) {
			Map<String, Object> other = byName(server, target.trim());
			GameServer.Session to = other != null ? online(server, other) : null;
			if (other == null)
				notice(s, "Không có nhân vật " + target);
			else if (to == null)
				notice(s, target + " không trực tuyến");
			else if (blocked(server, other, me))
				notice(s, target + " không nhận tin của bạn");
			else {
				to.send(line(to, "prvte", me, text));
				GameServer.Packet reply = s.reply(p);
				reply.out.writeInt(num(other, "id"));
				reply.out.writeUTF(String.valueOf(other.get("job")));
				reply.out.writeUTF(String.valueOf(other.get("sex")));
				s.send(reply);
			}
			return;
		}
		if ("systm".equals(tag) || "chall".equals(tag))
			return;
		String key = "factn".equals(tag) ? "gang" : "group".equals(tag) ? "team" : "map".equals(tag) ? "map" : null;
		Object mine = key == null ? null : "map".equals(key) ? me.get(key) : server.groups.groupOf(key, num(me, "id"));
		if (key != null && mine == null) {
			notice(s, "factn".equals(tag) ? "Bạn chưa có bang hội" : "Bạn chưa có đội ngũ");
			return;
		}
		List<GameServer.Session> all;
		synchronized (server.sessions) {
			all = new ArrayList<GameServer.Session>(server.sessions);
		}
		for (GameServer.Session to : all)
			if (to.role != null && (key == null || mine.equals("map".equals(key) ? to.role.get(key) : server.groups.groupOf(key, num(to.role, "id"))))
					&& !blocked(server, to.role, me))
				to.send(line(to, tag, me, text));
	}

	/** Whether the role has the other on its blacklist. */
	static boolean blocked(GameServer server, Map<String, Object> role, Map<String, Object> other) {
		synchronized (server.roles()) {
			return list(role, "black").contains(other.get("id"));
		}
	}

	// ------------------------------------------------------------------ mail

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> mails(Map<String, Object> role) {
		return (List<Map<String, Object>>) (List<?>) list(role, "mails");
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/**
	 * (11,1): the receiver must be a role (or "GM"), the sender must hold the silver given; the mail
	 * is put first in the receiver's box. The reply (11,1) closes the compose screen; a refusal
	 * comes as a notice.
	 */
	static void sendMail(GameServer server, GameServer.Session s, GameServer.Packet p) throws IOException {
		String to = p.in.readUTF().trim(), text = p.in.readUTF();
		int given = p.in.readInt();
		p.in.readInt();
		int asked = p.in.readInt();
		p.in.readInt();
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = p.in.readShort(); i > 0; i--) {
			Map<String, Object> item = GameServer.record("page", (int) p.in.readByte(), "index", (int) p.in.readShort());
			item.put("cate", p.in.readUTF());
			item.put("id", p.in.readInt());
			item.put("num", (int) p.in.readShort());
			// the item record of the sender's bag place (a pet, page -1, keeps only its id)
			Map<String, Object> place = s.role == null ? null
					: ItemRoutes.placeAt(ItemRoutes.items(s.role).bag, (Integer) item.get("page"), (Integer) item.get("index"));
			item.put("item", place != null ? ItemRoutes.itemOf(place) : GameServer.record("id", item.get("id")));
			items.add(item);
		}
		Map<String, Object> me = s.role;
		if (me == null)
			return;
		Map<String, Object> receiver = GM.equals(to) ? null : byName(server, to);
		String refusal = null;
		synchronized (server.roles()) {
			if (receiver == null && !GM.equals(to))
				refusal = "Không có nhân vật " + to;
			else if (given < 0 || asked < 0 || given > num(me, "slver"))
				refusal = "Không đủ bạc";
			else {
				me.put("slver", num(me, "slver") - given);
				Map<String, Object> mail = GameServer.record("id", nextMail++, "from", me.get("name"), "fromId", me.get("id"),
						"time", now(), "desc", text, "fslver", given, "sslver", asked, "read", 0);
				mail.put("items", items);
				if (receiver == null)
					synchronized (gmBox) {
						gmBox.add(0, mail);
					}
				else
					mails(receiver).add(0, mail);
			}
		}
		if (refusal != null) {
			notice(s, refusal);
			return;
		}
		s.send(s.reply(p));
	}

	/** (11,2): the page, the page count, then per mail its id, read flag, sender and time. */
	static void mailList(GameServer server, GameServer.Session s, GameServer.Packet p, int page) throws IOException {
		GameServer.Packet reply = s.reply(p);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (s.role != null)
			synchronized (server.roles()) {
				list.addAll(mails(s.role));
			}
		int pages = Math.max(1, (list.size() + MAIL_PAGE - 1) / MAIL_PAGE);
		page = Math.max(0, Math.min(page, pages - 1));
		int from = page * MAIL_PAGE, to = Math.min(list.size(), from + MAIL_PAGE);
		reply.out.writeShort(page);
		reply.out.writeShort(pages);
		reply.out.writeShort(to - from);
		for (int i = from; i < to; i++) {
			Map<String, Object> mail = list.get(i);
			reply.out.writeInt(num(mail, "id"));
			reply.out.writeByte(num(mail, "read"));
			reply.out.writeUTF(String.valueOf(mail.get("from")));
			reply.out.writeUTF(String.valueOf(mail.get("time")));
		}
		s.send(reply);
	}

	/** (11,3) read, (11,4) delete, (11,6) return to the sender, (11,7) take the silver and items. */
	@SuppressWarnings("unchecked")
	static void onMail(GameServer server, GameServer.Session s, GameServer.Packet p, int kind, int id) throws IOException {
		Map<String, Object> me = s.role;
		if (me == null)
			return;
		Map<String, Object> mail = null;
		String refusal = null;
		synchronized (server.roles()) {
			for (Map<String, Object> m : mails(me))
				if (num(m, "id") == id)
					mail = m;
			if (mail == null)
				refusal = "Thư không còn";
			else if (kind == 3)
				mail.put("read", 1);
			else if (kind == 4)
				mails(me).remove(mail);
			else if (kind == 6) {
				Map<String, Object> sender = server.roles().get(mail.get("fromId"));
				mails(me).remove(mail);
				if (sender != null) {
					Map<String, Object> back = new java.util.HashMap<String, Object>(mail);
					back.put("id", nextMail++);
					back.put("from", me.get("name"));
					back.put("fromId", me.get("id"));
					back.put("time", now());
					back.put("read", 0);
					back.put("sslver", 0);
					mails(sender).add(0, back);
				}
			} else if (kind == 7) {
				int asked = num(mail, "sslver");
				if (asked > num(me, "slver"))
					refusal = "Không đủ bạc";
				else {
					me.put("slver", num(me, "slver") - asked + num(mail, "fslver"));
					Map<String, Object> sender = server.roles().get(mail.get("fromId"));
					if (sender != null)
						sender.put("slver", num(sender, "slver") + asked);
					list(me, "taken").addAll((List<Object>) mail.get("items"));
					mail.put("fslver", 0);
					mail.put("sslver", 0);
					mail.put("items", new ArrayList<Object>());
				}
			}
		}
		if (refusal != null) {
			notice(s, refusal);
			return;
		}
		GameServer.Packet reply = s.reply(p);
		if (kind == 3)
			writeMail(server, reply.out, mail);
		s.send(reply);
	}

	/** The "mail" record: its fields, then the attachments as a count and "itmz" records. */
	@SuppressWarnings("unchecked")
	static void writeMail(GameServer server, DataOutputStream out, Map<String, Object> mail) throws IOException {
		out.writeInt(num(mail, "id"));
		out.writeUTF(String.valueOf(mail.get("from")));
		out.writeUTF(String.valueOf(mail.get("time")));
		out.writeUTF(String.valueOf(mail.get("desc")));
		out.writeInt(num(mail, "fslver"));
		out.writeInt(num(mail, "sslver"));
		List<Map<String, Object>> items = (List<Map<String, Object>>) mail.get("items");
		out.writeShort(items.size());
		for (int i = 0; i < items.size(); i++)
			ItemRoutes.writePlace(server, out, i, items.get(i));
	}

	// ------------------------------------------------------------------ friends and blacklist

	/**
	 * (16,8)/(16,10): the page, the page count, then per role its id, name, (friends: closeness,
	 * grade, job; blacklist: job, grade), sex and whether it is in the game.
	 */
	static GameServer.Packet friendPage(GameServer server, GameServer.Session s, GameServer.Packet reply, String key, int page)
			throws IOException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (s.role != null)
			synchronized (server.roles()) {
				for (Object id : list(s.role, key)) {
					Map<String, Object> role = server.roles().get(id);
					if (role != null)
						list.add(role);
				}
			}
		int pages = Math.max(1, (list.size() + FRIEND_PAGE - 1) / FRIEND_PAGE);
		page = Math.max(0, Math.min(page, pages - 1));
		int from = page * FRIEND_PAGE, to = Math.min(list.size(), from + FRIEND_PAGE);
		DataOutputStream out = reply.out;
		out.writeShort(page);
		out.writeShort(pages);
		out.writeShort(to - from);
		for (int i = from; i < to; i++) {
			Map<String, Object> role = list.get(i);
			out.writeInt(num(role, "id"));
			out.writeUTF(String.valueOf(role.get("name")));
			if ("friends".equals(key)) {
				out.writeInt(0);
				out.writeShort(num(role, "grade"));
				out.writeUTF(String.valueOf(role.get("job")));
			} else {
				out.writeUTF(String.valueOf(role.get("job")));
				out.writeShort(num(role, "grade"));
			}
			out.writeUTF(String.valueOf(role.get("sex")));
			out.writeByte(online(server, role) != null ? 1 : 0);
		}
		return reply;
	}

	/**
	 * Adds the role to the friends or the blacklist (taking it off the other list); the reply is
	 * followed by a notice of the result.
	 */
	static void addTo(GameServer server, GameServer.Session s, GameServer.Packet p, String key, Map<String, Object> other,
			String asked) throws IOException {
		Map<String, Object> me = s.role;
		if (me == null)
			return;
		String text;
		synchronized (server.roles()) {
			if (other == null)
				text = "Không có nhân vật " + asked;
			else if (other == me)
				text = "Không thể thêm chính mình";
			else if (list(me, key).contains(other.get("id")))
				text = other.get("name") + ("friends".equals(key) ? " đã là bạn bè" : " đã ở trong sổ đen");
			else {
				list(me, key).add(other.get("id"));
				list(me, "friends".equals(key) ? "black" : "friends").remove(other.get("id"));
				text = other.get("name") + ("friends".equals(key) ? " đã được thêm vào danh sách bạn bè" : " đã bị đưa vào sổ đen");
			}
		}
		s.send(s.reply(p));
		notice(s, text);
	}

	static void remove(GameServer server, GameServer.Session s, GameServer.Packet p, String key, int id) throws IOException {
		if (s.role != null)
			synchronized (server.roles()) {
				list(s.role, key).remove(Integer.valueOf(id));
			}
		s.send(s.reply(p));
	}
}
