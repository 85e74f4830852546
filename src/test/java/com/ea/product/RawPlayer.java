package com.ea.product;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * For the job tests: a second player on its own connection to the stand-in server, speaking the
 * client's wire format (frames of one packet, a 20-byte header then the body).
 */
public final class RawPlayer {
	public final Socket socket;
	public final DataOutputStream out;
	private final DataInputStream in;

	public RawPlayer(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		out = new DataOutputStream(socket.getOutputStream());
		in = new DataInputStream(socket.getInputStream());
	}

	/** One packet, its body the values in order: a String as UTF, a Byte, a Short, else an int. */
	public void send(int group, int sub, Object... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(bytes);
		for (Object v : values)
			if (v instanceof String)
				body.writeUTF((String) v);
			else if (v instanceof Byte)
				body.writeByte((Byte) v);
			else if (v instanceof Short)
				body.writeShort((Short) v);
			else
				body.writeInt((Integer) v);
		InGame.send(out, group, sub, bytes.toByteArray());
	}

	/** The body of the next packet (group, sub) the server sends; the others are passed over. */
	public DataInputStream await(int group, int sub) throws IOException {
		while (true) {
			in.readInt();
			byte[] frame = new byte[in.readInt()];
			in.readFully(frame);
			DataInputStream p = new DataInputStream(new ByteArrayInputStream(frame));
			p.readByte();
			int g = p.readByte(), s = p.readByte();
			p.skipBytes(17);
			if (g == group && s == sub)
				return p;
		}
	}

	/** Logs in a new account, creates the role in the first area and enters the game; its id. */
	public int enter(String name) throws IOException {
		send(1, 1, "u" + System.nanoTime(), "pw");
		await(1, 1);
		send(2, 1, 0, 1);
		await(2, 1);
		send(2, 2, "wj", "m", "01", "01", name);
		DataInputStream list = await(2, 1);
		list.readShort();
		list.readShort();
		int id = list.readInt();
		send(2, 4, id);
		await(3, -6);
		return id;
	}

	public void close() throws IOException {
		socket.close();
	}
}
