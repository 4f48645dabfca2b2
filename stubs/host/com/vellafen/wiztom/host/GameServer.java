// Stand-in for the game's server, for runs and tests: a small HTTP server on loopback that answers
// what the app asks of gp.game.example (http and https) and sp-img.game.example, from
// stubs/data/gameserver.properties. route() is the run's setting that points those hosts here.
package com.vellafen.wiztom.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GameServer implements Runnable {
	static final String[] HOSTS = {"gp.game.example", "sp-img.game.example"};
	public final Properties data = new Properties();
	/** The image files it serves; a test may take one away. */
	public final Set<String> files = new LinkedHashSet<>();
	/** Purchase data credited by add_coin_sequence_android.php, and ids kept by regist_push_id.php. */
	public final List<String> coins = new ArrayList<>(), pushIds = new ArrayList<>();
	/** Every request's path and query, in order. */
	public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** While set, requests wait: a slow network, so that a run sees each screen. */
	public volatile boolean held;
	private final String storeKey;
	private final ServerSocket socket;

	public GameServer(String storePublicKey) throws IOException {
		storeKey = storePublicKey;
		try (InputStream in = GameServer.class.getResourceAsStream("/gameserver.properties")) {
			data.load(in);
		}
		for (String f : data.getProperty("images").split(";"))
			files.add(f);
		socket = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		route(socket.getLocalPort());
		Thread t = new Thread(this, "game-server");
		t.setDaemon(true);
		t.start();
	}

	public void stop() throws IOException {
		socket.close();
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				while (held)
					Thread.sleep(5);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String target = in.readLine().split(" ")[1];
				requests.add(target);
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {}
				byte[] body = answer(target);
				String head = (body == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK") + "\r\nContent-Length: "
						+ (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n";
				OutputStream out = s.getOutputStream();
				out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				if (body != null)
					out.write(body);
				out.flush();
			} catch (Exception e) {
				// a closed socket ends the loop; a bad request is dropped
			}
		}
	}

	/** The raw query's parameters: the app sends them unencoded, so they are taken as they come. */
	static Map<String, String> query(String target) {
		Map<String, String> q = new HashMap<>();
		int i = target.indexOf('?');
		if (i != -1)
			for (String p : target.substring(i + 1).split("&")) {
				int eq = p.indexOf('=');
				if (eq != -1)
					q.put(p.substring(0, eq), p.substring(eq + 1));
			}
		return q;
	}

	byte[] answer(String target) throws Exception {
		String path = target.split("\\?")[0];
		Map<String, String> q = query(target);
		String prefix = "/dlfiles/" + data.getProperty("image_version").split("\\.")[0] + ".0.0/image/";
		if (path.startsWith(prefix))
			return files.contains(path.substring(prefix.length())) ? ("file:" + path).getBytes(StandardCharsets.UTF_8) : null;
		String text;
		if (path.equals("/game/get_bgm_list.php"))
			text = bgmList(q.get("unique_id"), "1".equals(q.get("req_hash")));
		else if (path.equals("/game/add_coin_sequence_android.php")) {
			text = verify(q.get("json"), q.get("signature")) ? "OK" : "NG:signature";
			if (text.equals("OK"))
				coins.add(q.get("json"));
		} else if (path.equals("/game/regist_push_id.php")) {
			pushIds.add(q.get("session_id") + ":" + q.get("device_id"));
			text = "OK";
		} else
			return null;
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** The list in the form the app parses: '&'-separated, settings '_'-separated, lists ended by "*". */
	String bgmList(String uniqueId, boolean reqHash) throws Exception {
		StringBuilder settings = new StringBuilder(data.getProperty("settings_head"));
		for (String k : new String[] {"tracking_id", "tracking_key", "direct_start", "hide_menu", "sender_id"})
			settings.append('_').append(data.getProperty(k));
		settings.append('_').append(encrypt(storeKey, uniqueId));
		for (String product : data.getProperty("products").split(";"))
			settings.append('_').append(encrypt(product, uniqueId));
		if (reqHash)
			settings.append('_').append(hex(MessageDigest.getInstance("SHA-1").digest(uniqueId.getBytes(StandardCharsets.UTF_8))));
		StringBuilder out = new StringBuilder();
		out.append(data.getProperty("app_version")).append('&').append(data.getProperty("image_version")).append('&')
				.append(data.getProperty("extra_info")).append('&').append(settings).append("&0");
		for (String bgm : data.getProperty("bgm").split(";"))
			out.append('&').append(bgm.replace(',', '&'));
		out.append("&*");
		for (String f : data.getProperty("images").split(";"))
			out.append('&').append(f);
		return out.append("&*").toString();
	}

	/** AES/ECB/PKCS5Padding with the first 16 characters of the device's unique id, in Base64. */
	static String encrypt(String text, String uniqueId) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(uniqueId.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"));
		return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	boolean verify(String json, String signature) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(storeKey))));
			s.update(json.getBytes(StandardCharsets.UTF_8));
			return s.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	/**
	 * Points the game's hosts at the loopback port, for this JVM. The handler builds its loopback
	 * URL from one made before the factory is set, so that it keeps the JDK's own handler.
	 */
	public static synchronized void route(int port) throws IOException {
		System.setProperty("gameserver.port", String.valueOf(port));
		if (System.getProperty("gameserver.routed") != null)
			return;
		final URL loopback = new URL("http://127.0.0.1/");
		final URL jdkHttps = new URL("https://127.0.0.1/");
		URL.setURLStreamHandlerFactory(protocol -> {
			if (!protocol.equals("http") && !protocol.equals("https"))
				return null;
			return new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					for (String host : HOSTS)
						if (host.equals(u.getHost()))
							return new URL(loopback, "http://127.0.0.1:" + System.getProperty("gameserver.port") + u.getFile()).openConnection();
					return new URL(protocol.equals("http") ? loopback : jdkHttps, u.toString()).openConnection();
				}
			};
		});
		System.setProperty("gameserver.routed", "1");
	}
}
