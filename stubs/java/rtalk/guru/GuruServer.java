// Stand-in for the maker's guru object store server, which can't be had. A portal on channel guru that keeps
// each object as a file in the store folder (store=DIR) with its attributes in a sidecar file NAME.attr
// (key=value lines); a file put there by hand with a sidecar is an object too. Attributes given to every
// object: ri.sys.Cid (the file name unless the sidecar names one) and objPath (the object's file).
// It answers, as sync replies, the "action" messages of RITdbContainer.saveToGuru and ArchiverDefault.save
// (omap OS: attributes, then the bytes or the path of the file) and of GuruUtilities (omaps OK and OF).
package rtalk.guru;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import rtalk.portal.RtalkAppPortal;
import rtalk.sm.SmArray;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;

public class GuruServer extends RtalkAppPortal {
	private File _store;

	public GuruServer(HashMap<String, String> args) {
		_channel = args.getOrDefault("channel", "guru");
		_store = new File(args.getOrDefault("store", "guru-store"));
		_store.mkdirs();
		createConnection(args);
		log("guru store " + _store.getAbsolutePath() + " on channel " + _channel);
	}

	public void passSmToApp(SystemMessage sm) {
		SmOmap request = sm.nextOmap();
		if (!sm.getApi().equals("action") || request == null)
			return;
		SystemMessage reply = sm.syncReplyFrom(_channel, "sync");
		try {
			if (request.getName().equals("OS"))
				store(request, sm.getPayload().getObject(), reply.getPayload());
			else if (request.getName().equals("OK"))
				keyValues(request, reply.getPayload());
			else if (request.getName().equals("OF"))
				find(request, reply.getPayload());
		} catch (IOException e) {
			logError(e);
			return;
		}
		sendSmToCell(reply);
	}

	private void store(SmOmap request, Object content, SmCborBuffer reply) throws IOException {
		String cid = UUID.randomUUID().toString();
		Path file = new File(_store, cid + ".ritdb").toPath();
		if (content instanceof String)
			Files.copy(Path.of((String) content), file);
		else
			Files.write(file, (byte[]) content);
		SmOmap attributes = (SmOmap) request.get("attributes");
		StringBuilder sidecar = new StringBuilder("ri.sys.Cid=" + cid + "\n");
		attributes.forEach((k, v) -> sidecar.append(k).append('=').append(v).append('\n'));
		Files.writeString(Path.of(file + ".attr"), sidecar);
		log("stored " + file.getFileName() + " " + attributes);
		reply.startOmap("stored").put("ri.sys.Cid", cid);
	}

	private void keyValues(SmOmap request, SmCborBuffer reply) throws IOException {
		List<HashMap<String, String>> found = matching((SmOmap) request.get("query"));
		String[] modifier = ((String) request.get("modifier")).split(":");
		String key = modifier[modifier.length - 1];
		Comparator<HashMap<String, String>> order = Comparator.comparing(a -> a.getOrDefault(key, ""));
		found.sort(Arrays.asList(modifier).contains("max") ? order.reversed() : order);
		if (modifier[0].equals("limit"))
			found = found.subList(0, Math.min(found.size(), Integer.parseInt(modifier[1])));
		reply.startOmap("keyValues");
		for (Object k : ((SmArray) request.get("keys")).toList()) {
			reply.put(k);
			reply.startArray();
			for (HashMap<String, String> attributes : found)
				reply.put(attributes.get(k));
			reply.end();
		}
		reply.end();
	}

	private void find(SmOmap request, SmCborBuffer reply) throws IOException {
		List<HashMap<String, String>> found = matching((SmOmap) request.get("query"));
		reply.put(found.isEmpty() ? new HashMap<>() : found.get(0));
		if (!found.isEmpty() && "true".equals(request.get("bytes")))
			reply.put(Files.readAllBytes(Path.of(found.get(0).get("objPath"))));
	}

	/** the attributes of the objects that match every pair of the query: the same value, or a value
	 * within {between~date~FROM~TO} */
	private List<HashMap<String, String>> matching(SmOmap query) throws IOException {
		List<HashMap<String, String>> found = new ArrayList<>();
		File[] sidecars = _store.listFiles((dir, name) -> name.endsWith(".attr"));
		Arrays.sort(sidecars);
		for (File sidecar : sidecars) {
			Properties p = new Properties();
			try (Reader in = new FileReader(sidecar)) {
				p.load(in);
			}
			HashMap<String, String> attributes = new HashMap<>();
			p.forEach((k, v) -> attributes.put((String) k, (String) v));
			String path = sidecar.getPath();
			attributes.put("objPath", new File(path.substring(0, path.length() - 5)).getAbsolutePath());
			attributes.putIfAbsent("ri.sys.Cid", new File(attributes.get("objPath")).getName());
			boolean match = true;
			for (int i = 0; i < query.keys().size(); i++) {
				String want = String.valueOf(query.valueAt(i));
				String have = attributes.get(query.keys().get(i));
				if (want.startsWith("{between~")) {
					String[] range = want.substring(1, want.length() - 1).split("~");
					match &= have != null && have.compareTo(range[2]) >= 0 && have.compareTo(range[3]) <= 0;
				} else
					match &= want.equals(have);
			}
			if (match)
				found.add(attributes);
		}
		return found;
	}

	public static void main(String[] args) {
		HashMap<String, String> startupArgs = parseArgs(args);
		startupArgs.put("standalone", "true");
		new GuruServer(startupArgs).monitorInput();
	}
}
