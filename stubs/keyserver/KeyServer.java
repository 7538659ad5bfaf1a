/*
 * Key-server stand-in for SCKM: a real key server can't be had here. It answers the messages that
 * the client sends (908 services, 904 register, 909 download confirm, 907 / 910 key files, 902
 * version 3 key files) from a data file of services and keys, and holds registrations in memory.
 * It reads and writes the frames itself. One request and one reply per connection, served one at
 * a time on the loopback address.
 *
 *   java stubs/keyserver/KeyServer.java <port> <data file>
 *
 * With -Djavax.net.ssl.keyStore=<file> -Djavax.net.ssl.keyStorePassword=<password> it listens
 * with TLS.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLServerSocketFactory;

public class KeyServer {
	// error codes sent in field 701
	static final int ERR_MESSAGE = 1, ERR_SERVICE = 2, ERR_HOST = 3, ERR_KEYTYPE = 4, ERR_LAST_TARGET = 5;
	static final int REFUSED = 4444;
	// key kinds in the bit order of field 3128, and the field that carries each one's count
	static final String[] KINDS = { "category", "group", "user", "grade", "duty" };
	static final int[] COUNT_FIELDS = { 3131, 3130, 3129, 3132, 4220 };
	// 1 MAC, 6 DAC, 8 Grade, 16 Duty
	static final Set<Integer> KEY_TYPES = Set.of(1, 6, 8, 16);
	static final int RECORD = 86;

	record Key(int kind, String id, String name, String keyId, byte[] key) {}

	final Properties data = new Properties();
	final List<String[]> services = new ArrayList<>();
	final List<Key> keys = new ArrayList<>();
	// host address -> service ID -> {StartTime, RequestCycle}
	final Map<String, Map<String, int[]>> registered = new HashMap<>();

	KeyServer(String dataFile) throws IOException {
		try (InputStream is = new FileInputStream(dataFile)) {
			data.load(is);
		}
		for (int n = 1; data.containsKey("service." + n); n++)
			services.add(data.getProperty("service." + n).split(",", 2));
		for (int k = 0; k < KINDS.length; k++) {
			for (int n = 1; data.containsKey(KINDS[k] + "." + n); n++) {
				String[] v = data.getProperty(KINDS[k] + "." + n).split(",");
				keys.add(new Key(1 << k, v[0], v[1], v[2], HexFormat.of().parseHex(v[3])));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		KeyServer server = new KeyServer(args[1]);
		int port = Integer.parseInt(args[0]);
		boolean tls = System.getProperty("javax.net.ssl.keyStore") != null;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket listener = tls ? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, loopback)
				: new ServerSocket(port, 50, loopback);
		System.out.println("KeyServer listening on " + loopback.getHostAddress() + ":" + port + (tls ? " (TLS)" : ""));
		while (true) {
			try (Socket socket = listener.accept()) {
				socket.setSoTimeout(10000);
				server.serve(socket);
			} catch (Exception e) {
				System.out.println("request failed: " + e);
			}
		}
	}

	void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] head = new byte[13]; // signature 7, flags 2, length 4
		in.readFully(head);
		byte[] rest = new byte[le(head, 9)]; // message code and body
		in.readFully(rest);
		int code = le(rest, 0);
		byte[] reply = code == 902 ? keyFileV3(rest) : packet(code, answer(code, fields(rest)));
		socket.getOutputStream().write(reply);
		socket.getOutputStream().flush();
	}

	// ---------------------------------------------------------------- Packet messages

	List<List<Map<Integer, byte[]>>> answer(int code, Map<Integer, byte[]> f) {
		List<List<Map<Integer, byte[]>>> reply = new ArrayList<>();
		reply.add(List.of(Map.of(701, le(0))));
		String host = str(f.get(802));
		if (code == 908) {
			List<Map<Integer, byte[]>> list = new ArrayList<>();
			for (String[] s : services)
				list.add(group(3002, str(s[0]), 3003, str(s[1])));
			reply.add(list);
		} else if (code == 904) {
			String serviceID = str(f.get(3002));
			if (services.stream().noneMatch(s -> s[0].equals(serviceID)))
				return error(code, ERR_SERVICE);
			registered.computeIfAbsent(host, h -> new LinkedHashMap<>())
					.put(serviceID, new int[] { le(f.get(3005), 0), le(f.get(1309), 0) });
			System.out.println("904 registered " + host + " for " + serviceID);
		} else if (code == 909) {
			Map<String, int[]> regs = registered.get(host);
			if (regs == null)
				return error(code, ERR_HOST);
			List<Map<Integer, byte[]>> list = new ArrayList<>();
			for (Map.Entry<String, int[]> r : regs.entrySet()) {
				String name = services.stream().filter(s -> s[0].equals(r.getKey())).findFirst().get()[1];
				list.add(group(3002, str(r.getKey()), 3003, str(name), 3005, le(r.getValue()[0]), 1309, le(r.getValue()[1]),
						133, le(Integer.parseInt(data.getProperty("ValidTime", "0"))),
						3006, str(data.getProperty("UseServiceLinker", "0")), 4127, str(data.getProperty("UseSecPropertyFile", "0"))));
			}
			reply.add(list);
		} else if (code == 907 || code == 910) {
			int type = le(f.get(3128), 0);
			if (!KEY_TYPES.contains(type))
				return error(code, ERR_KEYTYPE);
			List<Key> covered = keys.stream().filter(k -> (k.kind() & type) != 0).toList();
			List<Key> page = covered;
			Map<Integer, byte[]> info = serverInfo(type, covered);
			if (code == 910) {
				String last = str(f.get(4073));
				int start = 0;
				if (!last.isEmpty()) {
					int lastType = le(f.get(4072), 0);
					start = covered.indexOf(covered.stream().filter(k -> k.kind() == lastType && k.id().equals(last))
							.findFirst().orElse(null)) + 1;
					if (start == 0)
						return error(code, ERR_LAST_TARGET);
				}
				int end = Math.min(start + Math.max(le(f.get(137), 0), 1), covered.size());
				page = covered.subList(start, end);
				info = serverInfo(type, page);
				if (!page.isEmpty()) {
					info.put(4073, str(page.get(page.size() - 1).id()));
					info.put(4072, le(page.get(page.size() - 1).kind()));
				}
				info.put(3071, str(end < covered.size() ? "0" : "1"));
			}
			reply.add(List.of(info));
			List<Map<Integer, byte[]>> list = new ArrayList<>();
			for (Key k : page)
				list.add(group(3013, le(k.kind()), 3014, str(k.id()), 3015, str(k.name()), 3059, str(k.keyId()), 603, k.key()));
			reply.add(list);
			System.out.println(code + " key type " + type + ": " + page.size() + " of " + covered.size() + " keys");
		} else {
			return error(code, ERR_MESSAGE);
		}
		return reply;
	}

	List<List<Map<Integer, byte[]>>> error(int code, int errCode) {
		System.out.println(code + " refused with " + errCode);
		return List.of(List.of(Map.of(701, le(errCode))));
	}

	// server ID and name, and the count of each kind that the key type covers
	Map<Integer, byte[]> serverInfo(int type, List<Key> listed) {
		Map<Integer, byte[]> info = group(1526, str(data.getProperty("ServerID", "")), 1527, str(data.getProperty("ServerName", "")));
		for (int k = 0; k < KINDS.length; k++) {
			int kind = 1 << k;
			if ((type & kind) != 0)
				info.put(COUNT_FIELDS[k], le((int) listed.stream().filter(key -> key.kind() == kind).count()));
		}
		return info;
	}

	static Map<Integer, byte[]> group(Object... typeAndValue) {
		Map<Integer, byte[]> group = new LinkedHashMap<>();
		for (int i = 0; i < typeAndValue.length; i += 2)
			group.put((Integer) typeAndValue[i], (byte[]) typeAndValue[i + 1]);
		return group;
	}

	// the request's fields, from every group of every list
	static Map<Integer, byte[]> fields(byte[] rest) {
		Map<Integer, byte[]> f = new HashMap<>();
		int p = 4;
		int lists = le(rest, p);
		p += 4;
		for (int l = 0; l < lists; l++) {
			int groups = le(rest, p + 4);
			p += 8;
			for (int g = 0; g < groups; g++) {
				int count = le(rest, p + 4);
				p += 8;
				for (int i = 0; i < count; i++) {
					int type = le(rest, p + 4), length = le(rest, p + 8);
					byte[] value = new byte[length];
					System.arraycopy(rest, p + 12, value, 0, length);
					f.put(type, value);
					p += 12 + length;
				}
			}
		}
		return f;
	}

	// a list is a count, then for each item its size and the item
	static byte[] packet(int code, List<List<Map<Integer, byte[]>>> lists) {
		ByteArrayOutputStream root = new ByteArrayOutputStream();
		List<byte[]> listBytes = new ArrayList<>();
		for (List<Map<Integer, byte[]>> list : lists) {
			List<byte[]> groups = new ArrayList<>();
			for (Map<Integer, byte[]> group : list) {
				List<byte[]> fields = new ArrayList<>();
				for (Map.Entry<Integer, byte[]> e : group.entrySet()) {
					ByteArrayOutputStream field = new ByteArrayOutputStream();
					field.writeBytes(le(e.getKey()));
					field.writeBytes(le(e.getValue().length));
					field.writeBytes(e.getValue());
					fields.add(field.toByteArray());
				}
				groups.add(sized(fields));
			}
			listBytes.add(sized(groups));
		}
		byte[] body = sized(listBytes);
		root.writeBytes("SFTCAMP".getBytes(StandardCharsets.US_ASCII));
		root.writeBytes(new byte[] { 74, 0 });
		root.writeBytes(le(4 + body.length));
		root.writeBytes(le(code));
		root.writeBytes(body);
		return root.toByteArray();
	}

	static byte[] sized(List<byte[]> items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(le(items.size()));
		for (byte[] item : items) {
			out.writeBytes(le(item.length));
			out.writeBytes(item);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- version 3 key file (902)

	byte[] keyFileV3(byte[] rest) {
		// after the code: flags, version, sequenceNo, command, bodyLength, ... bodyLength is the key type
		int bodyLength = le(rest, 4 + 16);
		boolean big = !KEY_TYPES.contains(bodyLength) && KEY_TYPES.contains(Integer.reverseBytes(bodyLength));
		int type = big ? Integer.reverseBytes(bodyLength) : bodyLength;
		List<Key> covered = KEY_TYPES.contains(type) ? keys.stream().filter(k -> (k.kind() & type) != 0).toList() : List.of();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(ordered(0, big));
		out.writeBytes(ordered(KEY_TYPES.contains(type) ? 0 : REFUSED, big));
		out.writeBytes(ordered(covered.size() * RECORD, big));
		out.writeBytes(ordered(covered.size(), big));
		out.writeBytes(le(type));
		for (int kind : new int[] { 1, 2, 4 })
			out.writeBytes(ordered((int) covered.stream().filter(k -> k.kind() == kind).count(), big));
		out.writeBytes(padded(data.getProperty("ServerID", ""), 28));
		out.writeBytes(padded(data.getProperty("ServerName", ""), 256));
		// a record: kind (4), key (32), target ID (50)
		for (Key k : covered) {
			out.writeBytes(ordered(k.kind(), big));
			out.writeBytes(Arrays.copyOf(k.key(), 32));
			out.writeBytes(padded(k.id(), 50));
		}
		System.out.println("902 key type " + type + (big ? " (byte-swapped)" : "") + ": "
				+ (KEY_TYPES.contains(type) ? covered.size() + " keys" : "refused"));
		return out.toByteArray();
	}

	static byte[] ordered(int value, boolean big) {
		return le(big ? Integer.reverseBytes(value) : value);
	}

	static byte[] padded(String s, int size) {
		return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), size);
	}

	// ---------------------------------------------------------------- encodings

	static byte[] le(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	static int le(byte[] b, int at) {
		if (b == null || b.length < at + 4)
			return 0;
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	static byte[] str(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	static String str(byte[] b) {
		return b == null ? "" : new String(b, StandardCharsets.UTF_16LE);
	}
}
