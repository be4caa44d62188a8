// Stand-in for the rtalk framework's GuruUtilities (the maker's code is not here): the client side of the
// guru object store. Each query is a sync "action" message to channel guru (see rtalk.guru.GuruServer):
// omap OK asks for key values, omap OF for the first matching object.
package rtalk.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

import rtalk.portal.RtalkAppPortalInterface;
import rtalk.sm.SmArray;
import rtalk.sm.SmCborBuffer;
import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;

public class GuruUtilities {

	/**
	 * for each key, the values of the objects matching query (a HashMap or an SmOmap) in the order the
	 * modifier gives (min:date:KEY, limit:N:max:KEY); null when guru does not answer
	 */
	public static HashMap<String, SmArray> guruKeyValues(Object query, ArrayList<String> keys, String modifier,
			RtalkAppPortalInterface portal) {
		SystemMessage sm = new SystemMessage("guru", "action", null, null);
		SmCborBuffer p = sm.getPayload();
		p.startOmap("OK");
		p.put("query", query);
		p.put("keys");
		p.startArray();
		keys.forEach(p::put);
		p.end();
		p.put("modifier", modifier);
		p.end();
		SystemMessage reply = portal.sendSyncSmToCell(sm, null);
		if (reply == null)
			return null;
		SmOmap values = reply.nextOmap();
		HashMap<String, SmArray> map = new HashMap<>();
		keys.forEach(k -> map.put(k, values.getArray(k)));
		return map;
	}

	/** the attributes of the first object matching query, or a null GuruObject */
	public static GuruObject guruObjectKeys(HashMap<String, String> query, RtalkAppPortalInterface portal) {
		return find(query, false, portal);
	}

	/** the first object matching query with its bytes, or a null GuruObject */
	public static GuruObject guruObjectRetrieve(HashMap<String, String> query, RtalkAppPortalInterface portal) {
		return find(query, true, portal);
	}

	private static GuruObject find(HashMap<String, String> query, boolean withBytes, RtalkAppPortalInterface portal) {
		SystemMessage sm = new SystemMessage("guru", "action", null, null);
		sm.getPayload().startOmap("OF");
		sm.getPayload().put("query", query);
		sm.getPayload().put("bytes", Boolean.toString(withBytes));
		sm.getPayload().end();
		GuruObject object = new GuruObject();
		SystemMessage reply = portal.sendSyncSmToCell(sm, null);
		if (reply == null)
			return object;
		SmOmap attributes = reply.nextOmap();
		if (attributes.keys().isEmpty())
			return object;
		object._attributes = new HashMap<>();
		attributes.forEach(object._attributes::put);
		if (withBytes)
			object._bytes = reply.getPayload().getByteArray();
		return object;
	}

	public static String convertTimeZones(String date, String pattern, String fromZone, String toZone) {
		DateTimeFormatter format = DateTimeFormatter.ofPattern(pattern);
		return LocalDateTime.parse(date, format).atZone(ZoneId.of(fromZone)).withZoneSameInstant(ZoneId.of(toZone))
				.format(format);
	}
}
