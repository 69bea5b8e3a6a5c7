// Stand-in for the servers that the app calls and that can't be had here: the ride service
// (https://api.ride.example/RideServices/webresources/services/ACB_*), the platform API
// (R.string.platform_api, basic auth), PubNub's publish endpoint and the S3 bucket. The app
// reaches it as its HTTPS proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<tlsPort>): it
// answers CONNECT, speaks TLS with a certificate of its own for those hosts
// (target/standin-tls.p12, made with keytool; the client trusts it through
// -Djavax.net.ssl.trustStore) and passes the requests on to its plain HTTP server, which also
// serves as an HTTP proxy. Drivers are kept in memory, seeded from stubs/server/data.json; SMS
// messages are printed.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer
{
	static final String SERVICES = "/RideServices/webresources/services/";
	static final String PLATFORM = "/api/";
	/** The stand-in's certificate and key; the client's trust store too (password "standin"). */
	public static final String KEY_STORE = "target/standin-tls.p12";
	static final String[] INFO_KEYS = { "userId", "name", "cellNo", "address", "stateId", "cityId", "vehicleNo",
			"licenceNo", "vehicleType", "driverImage" };

	private final JSONObject data;
	private final JSONArray drivers;
	private final Map<String, String> sms = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final List<JSONObject> published = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> requests = new HashMap<String, JSONObject>();
	private final Map<String, Integer> calls = new HashMap<String, Integer>();
	private String failing;
	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;
	private final ServerSocket tls;
	private final SSLContext ssl;
	private int nextId = 1;

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 && !args[0].isEmpty() ? Integer.parseInt(args[0]) : 8099;
		StandInServer server = start(port);
		System.out.println("Stand-in listening on 127.0.0.1:" + server.tlsPort() + " (plain HTTP on " + server.port()
				+ "); run the app with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + server.tlsPort()
				+ " -Djavax.net.ssl.trustStore=" + KEY_STORE + " -Djavax.net.ssl.trustStorePassword=standin");
	}

	/** Starts the server on the port and its HTTPS proxy on the next one (0: any free ones). */
	public static StandInServer start(int port) throws Exception
	{
		return new StandInServer(port);
	}

	private StandInServer(int port) throws Exception
	{
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
		drivers = data.getJSONArray("drivers");
		for (int i = 0; i < drivers.length(); i++)
		{
			nextId = Math.max(nextId, drivers.getJSONObject(i).getInt("userId") + 1);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		ssl = sslContext();
		tls = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::acceptTunnels);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int port()
	{
		return http.getAddress().getPort();
	}

	/** The HTTPS proxy's port: it answers CONNECT and then serves the same requests over TLS. */
	public int tlsPort()
	{
		return tls.getLocalPort();
	}

	/** Makes the key store with keytool once; every stand-in in this folder uses the same one. */
	private static synchronized SSLContext sslContext() throws Exception
	{
		File store = new File(KEY_STORE);
		if (!store.exists())
		{
			store.getParentFile().mkdirs();
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", KEY_STORE, "-storetype", "PKCS12",
					"-storepass", "standin", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=api.ride.example", "-ext",
					"SAN=dns:api.ride.example,dns:platform.ride.example,dns:s3-us-west-2.amazonaws.com,dns:pubsub.pubnub.com,dns:pubsub-1.pubnub.com")
					.inheritIO().start();
			if (process.waitFor() != 0)
			{
				throw new IllegalStateException("keytool failed");
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
		{
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "standin".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	private void acceptTunnels()
	{
		while (!tls.isClosed())
		{
			try
			{
				Socket client = tls.accept();
				Thread thread = new Thread(() -> tunnel(client));
				thread.setDaemon(true);
				thread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/** CONNECT host:port, then TLS as that host, passed on to the plain server. */
	private void tunnel(Socket client)
	{
		try (Socket socket = client; Socket plain = new Socket("127.0.0.1", port()))
		{
			InputStream in = socket.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n"))
			{
				int b = in.read();
				if (b == -1)
				{
					return;
				}
				head.append((char) b);
			}
			String target = head.toString().split(" ")[1];
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			socket.getOutputStream().flush();
			SSLSocket secure = (SSLSocket) ssl.getSocketFactory().createSocket(socket, target.split(":")[0],
					socket.getPort(), false);
			secure.setUseClientMode(false);
			Thread upstream = new Thread(() -> copy(secure, plain));
			upstream.setDaemon(true);
			upstream.start();
			copy(plain, secure);
		}
		catch (Exception e)
		{
			System.out.println("TLS tunnel closed: " + e);
		}
	}

	private static void copy(Socket from, Socket to)
	{
		try
		{
			from.getInputStream().transferTo(to.getOutputStream());
			if (!(to instanceof SSLSocket))
			{
				to.shutdownOutput();
			}
		}
		catch (Exception e)
		{
			// the other side closed
		}
	}

	/** The last SMS sent to the number (a code or a password), or null. */
	public synchronized String sms(String number)
	{
		for (Map.Entry<String, String> entry : sms.entrySet())
		{
			if (sameNumber(entry.getKey(), number))
			{
				return entry.getValue();
			}
		}
		return null;
	}

	/** A copy of the stored driver with this number, or null. */
	public synchronized JSONObject driver(String number) throws JSONException
	{
		JSONObject driver = byNumber(number, "cellNo");
		return driver == null ? null : new JSONObject(driver.toString());
	}

	/** A stored file (upload or profile image), or null. */
	public synchronized byte[] file(String url)
	{
		return files.get(url.replaceFirst("^https?://", ""));
	}

	/** The parameters of the last call of a ride service method, or null. */
	public synchronized JSONObject lastRequest(String method)
	{
		return requests.get(method);
	}

	/** How many times the ride service method was called. */
	public synchronized int calls(String method)
	{
		return calls.getOrDefault(method, 0);
	}

	/** The next call of the method is carried out, then answered with HTTP 500, as a faulty server does. */
	public synchronized void failNext(String method)
	{
		failing = method;
	}

	/** The PubNub publishes so far: channel and message. */
	public synchronized List<JSONObject> published()
	{
		return new ArrayList<JSONObject>(published);
	}

	private synchronized void handle(HttpExchange exchange)
	{
		try
		{
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
			String path = uri.getPath();
			byte[] body = readAll(exchange.getRequestBody());
			String method = exchange.getRequestMethod();
			if (path.startsWith(SERVICES))
			{
				String query = uri.getRawQuery();
				String params = query != null && query.startsWith("post=")
						? URLDecoder.decode(query.substring(5), "UTF-8")
						: new String(body, StandardCharsets.UTF_8);
				String name = path.substring(SERVICES.length());
				String reply = ride(name, new JSONObject(params.isEmpty() ? "{}" : params)).toString();
				calls.merge(name, 1, Integer::sum);
				if (name.equals(failing))
				{
					failing = null;
					send(exchange, 500, "text/plain", "Internal server error");
					return;
				}
				send(exchange, 200, "application/json", reply);
			}
			else if (path.startsWith(PLATFORM))
			{
				if (!authorized(exchange.getRequestHeaders().getFirst("Authorization")))
				{
					send(exchange, 401, "application/json", "{\"message\":\"Unauthorized\"}");
					return;
				}
				Object reply = platform(path.substring(PLATFORM.length()).split("/"));
				send(exchange, reply == null ? 404 : 200, "application/json", reply == null ? "{}" : reply.toString());
			}
			else if (path.startsWith("/publish/"))
			{
				send(exchange, 200, "application/json", publish(uri.getRawPath()));
			}
			else if (method.equals("PUT"))
			{
				// Any PUT is stored under its host and path with no check of signature or
				// credentials. S3 checks them unless the bucket allows anonymous writes.
				files.put(host + path, body);
				send(exchange, 200, "text/plain", "");
			}
			else if (files.containsKey(host + path))
			{
				// A stored body is always served as image/png, whatever was uploaded. S3 answers
				// with the Content-Type given at upload.
				send(exchange, 200, "image/png", files.get(host + path));
			}
			else
			{
				send(exchange, 404, "text/plain", "Not found");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				send(exchange, 500, "text/plain", e.toString());
			}
			catch (Exception ignored)
			{
			}
		}
	}

	private JSONObject ride(String method, JSONObject p) throws Exception
	{
		requests.put(method, p);
		String cellNo = p.optString("cellNo");
		JSONObject driver;
		switch (method)
		{
			case "ACB_registerDriver":
				driver = byNumber(cellNo, "cellNo");
				if (driver != null && driver.optBoolean("complete"))
				{
					return reply(0, 1, "Mobile number already registered.", null);
				}
				if (driver == null)
				{
					driver = new JSONObject().put("userId", nextId++);
					drivers.put(driver);
				}
				driver.put("cellNo", cellNo).put("password", p.optString("password"));
				sendCode(driver, cellNo, "code");
				return reply(1, 0, "A verification code has been sent to " + cellNo,
						new JSONObject().put("userId", driver.get("userId")));
			case "ACB_approveUser":
				driver = byNumber(cellNo, "cellNo");
				if (driver == null || !p.optString("code").equals(driver.optString("code")))
				{
					return reply(0, 2, "Invalid verification code", null);
				}
				driver.remove("code");
				driver.put("approved", true);
				return reply(1, 0, "Your mobile number is verified", info(driver));
			case "ACB_generateCode":
				return generateCode(cellNo, p.optString("newCellNo"), p.optString("methodType"));
			case "ACB_loginUser":
				driver = byNumber(cellNo, "cellNo");
				if (driver == null || !p.optString("password").equals(driver.optString("password")))
				{
					return reply(0, 4, "Invalid mobile number or password", null);
				}
				if (!driver.optBoolean("complete"))
				{
					return reply(0, 5, "Please complete your registration first", null);
				}
				return reply(1, 0, "Welcome back", info(driver));
			case "ACB_forgotPassword":
				driver = byNumber(cellNo, "cellNo");
				if (driver == null)
				{
					return reply(0, 3, "Mobile number not registered", null);
				}
				String password = String.valueOf(100000 + random.nextInt(900000));
				driver.put("password", password);
				text(driver.getString("cellNo"), password);
				return reply(1, 0, "A new password has been sent to your mobile number", null);
			case "ACB_updateProfileDriver_v3":
				driver = byId(p.optString("userId"));
				if (driver == null || !driver.optBoolean("approved"))
				{
					return reply(0, 6, "Please verify your mobile number first", null);
				}
				copy(p, driver, "name", "address", "stateId", "cityId", "vehicleNo", "licenceNo", "vehicleType",
						"partner", "service");
				driver.put("driverImage", p.optString("profilePicPath"));
				driver.put("complete", true);
				return reply(1, 0, "Your registration is complete", info(driver));
			case "ACB_updateProfileDriver":
				driver = byId(p.optString("userId"));
				if (driver == null)
				{
					return reply(0, 7, "Driver not found", null);
				}
				if (!sameNumber(cellNo, driver.getString("cellNo")))
				{
					if (!sameNumber(cellNo, driver.optString("newCellNo"))
							|| !p.optString("smscode").equals(driver.optString("newCode")))
					{
						return reply(0, 2, "Invalid verification code", null);
					}
					driver.put("cellNo", cellNo);
					driver.remove("newCellNo");
					driver.remove("newCode");
				}
				copy(p, driver, "name", "address", "stateId", "cityId");
				String imageData = p.optString("imageData");
				if (!imageData.isEmpty())
				{
					String url = "https://api.ride.example/RideServices/images/driver_" + driver.get("userId") + "_"
							+ files.size() + ".png";
					files.put(url.substring(8), Base64.getMimeDecoder().decode(imageData));
					driver.put("driverImage", url);
				}
				return reply(1, 0, "Your profile is updated", info(driver));
			case "ACB_getPersonalInfo":
				driver = byId(p.optString("userId"));
				return driver == null ? reply(0, 7, "Driver not found", null) : reply(1, 0, "", info(driver));
			case "ACB_getRemainingCredits":
				driver = byId(p.optString("userId"));
				return driver == null ? reply(0, 7, "Driver not found", null)
						: reply(1, 0, "", new JSONObject().put("credit", driver.optString("credit", "0")));
			case "ACB_getVehicleList":
				JSONArray list = new JSONArray();
				JSONArray vehicles = data.getJSONArray("vehicles");
				for (int i = 0; i < vehicles.length(); i++)
				{
					JSONObject vehicle = vehicles.getJSONObject(i);
					if (vehicle.getString("marketId").equals(p.optString("cityId")))
					{
						list.put(new JSONObject().put("vehicleId", vehicle.get("id")).put("vehicleName", vehicle.get("name")));
					}
				}
				return reply(1, 0, "", list);
			default:
				return reply(0, 99, "Unknown method " + method, null);
		}
	}

	/** methodType 2 sends a code to a new number of a driver (found by the old or the pending number). */
	private JSONObject generateCode(String cellNo, String newCellNo, String methodType) throws Exception
	{
		boolean change = methodType.equals("2");
		JSONObject driver = byNumber(cellNo, "cellNo");
		if (driver == null && change)
		{
			driver = byNumber(newCellNo, "newCellNo");
		}
		if (driver == null)
		{
			return reply(0, 3, "Mobile number not registered", null);
		}
		String number = cellNo;
		String key = "code";
		if (change)
		{
			JSONObject owner = byNumber(newCellNo, "cellNo");
			if (owner != null && owner != driver)
			{
				return reply(0, 1, "Mobile number already registered.", null);
			}
			driver.put("newCellNo", newCellNo);
			number = newCellNo;
			key = "newCode";
		}
		return reply(1, 0, "A new verification code has been sent to " + number, null).put("smscode",
				sendCode(driver, number, key));
	}

	private Object platform(String[] path) throws Exception
	{
		JSONArray result = new JSONArray();
		if (path.length == 1 && path[0].equals("partners"))
		{
			return data.getJSONArray("partners");
		}
		JSONArray services = data.getJSONArray("services");
		if (path.length == 3 && path[0].equals("services") && path[1].equals("partner"))
		{
			for (int i = 0; i < services.length(); i++)
			{
				if (services.getJSONObject(i).getString("partnerId").equals(path[2]))
				{
					result.put(services.getJSONObject(i));
				}
			}
			return result;
		}
		if (path.length == 2 && path[0].equals("markets"))
		{
			for (int i = 0; i < services.length(); i++)
			{
				JSONArray markets = services.getJSONObject(i).getJSONArray("markets");
				for (int j = 0; j < markets.length(); j++)
				{
					if (markets.getJSONObject(j).getString("id").equals(path[1]))
					{
						return markets.getJSONObject(j);
					}
				}
			}
			return null;
		}
		if (path.length == 7 && path[0].equals("vehicles"))
		{
			JSONArray vehicles = data.getJSONArray("vehicles");
			for (int i = 0; i < vehicles.length(); i++)
			{
				JSONObject vehicle = vehicles.getJSONObject(i);
				if (vehicle.getString("partnerId").equals(path[2]) && vehicle.getString("marketId").equals(path[4])
						&& vehicle.getString("serviceId").equals(path[6]))
				{
					result.put(new JSONObject().put("id", vehicle.get("id")).put("name", vehicle.get("name")));
				}
			}
			return result;
		}
		return null;
	}

	/** Path /publish/{pub}/{sub}/{signature}/{channel}/{callback}/{message}. */
	private String publish(String rawPath) throws Exception
	{
		String[] parts = rawPath.split("/");
		String channel = decode(parts[5]);
		JSONObject record = new JSONObject().put("channel", channel).put("message", new JSONObject(decode(parts[7])));
		published.add(record);
		System.out.println("PubNub publish to " + channel + ": " + record.get("message"));
		return "[1,\"Sent\",\"" + System.currentTimeMillis() * 10000 + "\"]";
	}

	private boolean authorized(String header) throws Exception
	{
		if (header == null || !header.startsWith("Basic "))
		{
			return false;
		}
		String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
		for (String list : new String[] { "apiUsers", "partners" })
		{
			JSONArray users = data.getJSONArray(list);
			for (int i = 0; i < users.length(); i++)
			{
				JSONObject user = users.getJSONObject(i);
				if (credentials.equals(user.getString("name") + ":" + user.optString("password", user.optString("apiKey"))))
				{
					return true;
				}
			}
		}
		return false;
	}

	private String sendCode(JSONObject driver, String number, String key) throws JSONException
	{
		String code;
		do
		{
			code = String.valueOf(1000 + random.nextInt(9000));
		}
		while (code.equals(driver.optString(key)));
		driver.put(key, code);
		text(number, code);
		return code;
	}

	private void text(String number, String message)
	{
		sms.put(number, message);
		System.out.println("SMS to " + number + ": " + message);
	}

	private JSONObject info(JSONObject driver) throws JSONException
	{
		JSONObject info = new JSONObject();
		for (String key : INFO_KEYS)
		{
			info.put(key, driver.opt(key) != null ? driver.get(key) : key.endsWith("Id") || key.equals("vehicleType") ? 0 : "");
		}
		info.put("channel_name", "driver_" + driver.get("userId"));
		info.put("server_channel_name", "server_" + driver.get("userId"));
		info.put("onlineStatus", "0");
		return info;
	}

	private JSONObject byNumber(String number, String key) throws JSONException
	{
		for (int i = 0; i < drivers.length(); i++)
		{
			if (sameNumber(number, drivers.getJSONObject(i).optString(key)))
			{
				return drivers.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject byId(String userId) throws JSONException
	{
		for (int i = 0; i < drivers.length(); i++)
		{
			if (drivers.getJSONObject(i).getString("userId").equals(userId))
			{
				return drivers.getJSONObject(i);
			}
		}
		return null;
	}

	/** Numbers match with or without the country code: the shorter one ends the longer. */
	static boolean sameNumber(String a, String b)
	{
		String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
		return x.length() >= 7 && y.length() >= 7 && (x.endsWith(y) || y.endsWith(x));
	}

	private static void copy(JSONObject from, JSONObject to, String... keys) throws JSONException
	{
		for (String key : keys)
		{
			if (!from.optString(key).isEmpty())
			{
				to.put(key, from.getString(key));
			}
		}
	}

	private static JSONObject reply(int code, int errorcode, String message, Object data) throws JSONException
	{
		return new JSONObject().put("code", String.valueOf(code)).put("errorcode", String.valueOf(errorcode))
				.put("message", message).put("data", data == null ? new JSONObject() : data);
	}

	private static String decode(String segment) throws Exception
	{
		return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int len; (len = in.read(buffer)) != -1;)
		{
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws Exception
	{
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
