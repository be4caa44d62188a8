// Stand-in for the rtalk framework's RtalkAppPortal (the maker's code is not here): the base of every
// portal. It connects to the broker, subscribes its channel and its reply address, hands each message to
// passSmToApp on a worker thread of its own, waits for sync replies, and reads typed commands.
package rtalk.portal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;
import rtalk.util.RtalkLoggerInterface;

public abstract class RtalkAppPortal implements RtalkAppPortalInterface, RtalkLoggerInterface {
	protected String _channel;
	public HashMap<String, String> _args = new HashMap<>();
	public RtalkMqttConnector _connection;
	private final ExecutorService _worker = Executors.newSingleThreadExecutor();
	private final ConcurrentHashMap<String, CompletableFuture<SystemMessage>> _syncWaiting = new ConcurrentHashMap<>();

	public abstract void passSmToApp(SystemMessage sm);

	public void initConnection(HashMap<String, String> map) {
		_args = map;
		String node = map.containsKey("nodeId") ? map.get("nodeId")
				: _channel != null ? _channel : getClass().getSimpleName();
		_connection = new RtalkMqttConnector(this, map.getOrDefault("broker", "tcp://localhost:1883"), node);
	}

	public void createConnection(HashMap<String, String> map) {
		if (_connection == null)
			initConnection(map);
		try {
			_connection.connect();
		} catch (Exception e) {
			logError("no broker at " + _args.getOrDefault("broker", "tcp://localhost:1883") + ": " + e);
			return;
		}
		if (_channel != null)
			_connection.subscribeBasic("+/+/" + _channel + "/#", 1);
		_connection.subscribeBasic("+/+/" + _connection.getAddress() + "/#", 1);
		finishConnection(_connection);
	}

	public void finishConnection(RtalkMqttConnector conn) {
	}

	/** called on the MQTT thread: a sync reply goes to its waiter, anything else to the worker thread */
	void receive(SystemMessage sm) {
		if (sm.isSyncReply()) {
			CompletableFuture<SystemMessage> waiter = _syncWaiting.remove(sm.getSyncId());
			if (waiter != null)
				waiter.complete(sm);
			return;
		}
		_worker.execute(() -> {
			try {
				passSmToApp(sm);
			} catch (Exception e) {
				logError(e);
			}
		});
	}

	public boolean sendSmToCell(SystemMessage sm) {
		return _connection != null && sm.send(_connection);
	}

	/** sends sm and waits for the answer made with syncReplyFrom; null when none comes */
	public SystemMessage sendSyncSmToCell(SystemMessage sm, Integer timeoutMs) {
		String id = UUID.randomUUID().toString();
		CompletableFuture<SystemMessage> waiter = new CompletableFuture<>();
		_syncWaiting.put(id, waiter);
		sm.setSyncId(id);
		try {
			if (sendSmToCell(sm))
				return waiter.get(timeoutMs == null ? 10000 : timeoutMs, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			logError("no reply from " + sm.getChannel() + " to " + sm.getApi());
		} finally {
			_syncWaiting.remove(id);
		}
		return null;
	}

	/** an answer to the asker of sm, on the api it named as replyApi, with an omap left open */
	public SystemMessage createAsyncResponse(SystemMessage sm, SmOmap attrs, String channel) {
		String api = (String) attrs.get("replyApi");
		if (api == null)
			return null;
		SystemMessage reply = sm.replyFrom(channel, api, sm.getMessageId());
		String name = (String) attrs.get("replyEvent");
		reply.getPayload().startOmap(name == null ? "reply" : name);
		return reply;
	}

	public void close() {
		if (_connection != null)
			_connection.disconnect();
		_worker.shutdown();
		if ("true".equals(_args.get("standalone")))
			System.exit(0);
	}

	public static HashMap<String, String> parseArgs(String[] args) {
		HashMap<String, String> map = new HashMap<>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq < 0)
				map.put(arg, "true");
			else
				map.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		return map;
	}

	/** typed commands until end of input: quit, ping, set key=value ... */
	public void monitorInput() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		try {
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.equals("quit")) {
					close();
					return;
				} else if (line.equals("ping")) {
					SmCborBuffer reply = new SmCborBuffer();
					reply.startOmap("ping").put("version", getVersion());
					extendPingResponse(reply);
					System.out.println(reply.nextOmap());
				} else if (line.startsWith("set ")) {
					HashMap<String, String> left = handleAdminSet(null, parseArgs(line.substring(4).trim().split("\\s+")));
					System.out.println("set, not taken: " + left);
				} else if (!line.isEmpty())
					System.out.println("commands: quit | ping | set key=value ...");
			}
		} catch (IOException e) {
			logError(e);
		}
	}

	public String getVersion() {
		return "1.0";
	}

	public void extendPingResponse(SmCborBuffer reply) {
	}

	public HashMap<String, String> handleAdminSet(SystemMessage sm, HashMap<String, String> setCmds) {
		return setCmds;
	}

	public void log(String msg) {
		System.out.println(msg);
	}

	public void logVerbose(String msg) {
		if (_args.containsKey("verbose"))
			log(msg);
	}

	public void logError(String msg) {
		System.err.println("ERROR " + msg);
	}

	public void logError(Exception e) {
		logError(e.toString());
	}

	public String getNodeName() {
		return _connection == null ? null : _connection._nodeName;
	}

	public String getFacility() {
		return _args.getOrDefault("facility", "");
	}

	public String getTimeZone() {
		return _args.getOrDefault("tz", "UTC");
	}

	public String getChannel() {
		return _channel;
	}

	public RtalkMqttConnector getConnection() {
		return _connection;
	}
}
