/*
 * Part of the stand-in game server (see GameServer): payment and recharge (always unpaid), settings, exit.
 * No request here ever grants anything paid: a card, an SMS or a call is only recorded as unpaid.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SettingsRoutes {
	/** The amounts one can pay, and the gold (jyb) each amount would buy. */
	static final int[] AMOUNTS = { 10000, 20000, 50000, 100000 };
	static final int GOLD_PER_AMOUNT = 100;
	/** Where the SMS of a payment goes. */
	static final String SMS_NUMBER = "8088";
	static final String UNPAID = "chưa thanh toán";

	private SettingsRoutes() {
	}

	/** Registers this part's routes. */
	static void install(final GameServer server) {
		// (20,1) the pay list of a way: type; the text, then (id, amount, gold, label, parameters)
		server.route(20, 1, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				String type = p.in.readUTF();
				GameServer.Packet reply = s.reply(p);
				DataOutputStream out = reply.out;
				out.writeUTF("Nạp {0} đồng được {1} vàng");
				out.writeShort(AMOUNTS.length);
				for (int i = 0; i < AMOUNTS.length; i++) {
					out.writeShort(i + 1);
					out.writeInt(AMOUNTS[i]);
					out.writeShort(AMOUNTS[i] / GOLD_PER_AMOUNT);
					out.writeUTF(AMOUNTS[i] + " đồng");
					out.writeUTF("url=127.0.0.1/pay/" + type + "/" + AMOUNTS[i]);
				}
				s.send(reply);
			}
		});
		// (20,2) a card: type, id, amount, card number, password; recorded unpaid
		server.route(20, 2, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				p.in.readUTF();
				p.in.readShort();
				int money = p.in.readInt();
				String card = p.in.readUTF();
				p.in.readUTF();
				record(server, s, "Thẻ " + card + " " + money + ": " + UNPAID);
				s.send(s.reply(p));
			}
		});
		// (20,4) the recharge record
		server.route(20, 4, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				List<String> list = records(server, s);
				GameServer.Packet reply = s.reply(p);
				reply.out.writeShort(list.size());
				for (String line : list)
					reply.out.writeUTF(line);
				s.send(reply);
			}
		});
		// (20,6) pay by SMS: amount, phone; the number and text the phone sends, and a notice
		server.route(20, 6, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				String money = p.in.readUTF();
				p.in.readUTF();
				record(server, s, "SMS " + money + ": " + UNPAID);
				GameServer.Packet reply = s.reply(p);
				reply.out.writeUTF(SMS_NUMBER);
				reply.out.writeUTF("NAP " + s.role.get("id") + " " + money);
				reply.out.writeUTF("Tin nhắn nạp " + money + " đồng: " + UNPAID);
				s.send(reply);
			}
		});
		// (20,7) pay by a call: amount, phone; recorded unpaid
		server.route(20, 7, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				String money = p.in.readUTF();
				p.in.readUTF();
				record(server, s, "Tổng đài " + money + ": " + UNPAID);
				s.send(s.reply(p));
			}
		});
		// (2,21) the display preferences: three flags, kept with the role
		server.route(2, 21, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				byte[] prefs = { p.in.readByte(), p.in.readByte(), p.in.readByte() };
				synchronized (server.roles()) {
					s.role.put("prefs", prefs);
				}
			}
		});
		// (2,25) a filter: kind ("chat"), the closed channels; kept and sent again on entry
		server.route(2, 25, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				String kind = p.in.readUTF();
				String data = p.in.readUTF();
				synchronized (server.roles()) {
					s.role.put("filter." + kind, data);
				}
			}
		});
		// (2,23) the automatic care: role hp, mp, pet hp, mp, pet ..., two switches (-1 off);
		// the answer: whether the role's and the pet's care are on, and no forced move
		server.route(2, 23, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				byte[] care = new byte[7];
				p.in.readFully(care);
				synchronized (server.roles()) {
					s.role.put("care", care);
				}
				GameServer.Packet reply = s.reply(p);
				reply.out.writeByte(care[0] >= 0 || care[1] >= 0 ? 1 : 0);
				reply.out.writeByte(0);
				reply.out.writeByte(care[2] >= 0 || care[3] >= 0 ? 1 : 0);
				s.send(reply);
			}
		});
		// (2,14) the role leaves the game: the account's role list follows
		server.route(2, 14, new GameServer.Route() {
			public void handle(GameServer.Session s, GameServer.Packet p) throws IOException {
				s.role = null;
				s.send(s.reply(p));
				s.send(server.roleList(s, s.push(2, 1)));
			}
		});
	}

	/** On entering the game: the kept chat filter (2,-15). */
	static void enter(GameServer server, GameServer.Session s, Map<String, Object> role) throws IOException {
		Object chat;
		synchronized (server.roles()) {
			chat = role.get("filter.chat");
		}
		if (chat == null)
			return;
		GameServer.Packet p = s.push(2, -15);
		p.out.writeUTF("chat");
		p.out.writeUTF((String) chat);
		s.send(p);
	}

	@SuppressWarnings("unchecked")
	static List<String> records(GameServer server, GameServer.Session s) {
		synchronized (server.roles()) {
			List<String> list = (List<String>) s.role.get("payrecords");
			if (list == null)
				s.role.put("payrecords", list = new ArrayList<String>());
			return new ArrayList<String>(list);
		}
	}

	@SuppressWarnings("unchecked")
	static void record(GameServer server, GameServer.Session s, String line) {
		records(server, s);
		synchronized (server.roles()) {
			((List<String>) s.role.get("payrecords")).add(line);
		}
	}
}
