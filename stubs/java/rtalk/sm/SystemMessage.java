// Stand-in for the rtalk framework's SystemMessage (the maker's code is not here): one MQTT publish on
// the topic domain/source/channel/api/messageId[/topicExtension]; the body is the CBOR array
// [syncId, isSyncReply, payload items...].
package rtalk.sm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import rtalk.portal.RtalkMqttConnector;

public class SystemMessage {
	private String _channel;
	private String _api;
	private String _messageId;
	private String _source;
	private String _domain = "";
	private String _topicExtension;
	public SmCborBuffer _payload = new SmCborBuffer();
	String _syncId;
	boolean _syncReply = false;
	private SmOmap _ririOmap;

	public SystemMessage(String channel, String api, String messageId, String source) {
		_channel = channel;
		_api = api;
		_messageId = messageId;
		_source = source;
	}

	/** a message read from an MQTT publish */
	public static SystemMessage fromMqtt(String topic, byte[] body) throws IOException {
		String[] level = topic.split("/", 6);
		SystemMessage sm = new SystemMessage(level[2], level[3], level.length > 4 ? level[4] : "", level[1]);
		sm._domain = level[0];
		if (level.length > 5)
			sm._topicExtension = level[5];
		ArrayList<Object> items = SmCborBuffer.decode(body);
		sm._syncId = (String) items.remove(0);
		sm._syncReply = (Boolean) items.remove(0);
		sm._payload._items = items;
		return sm;
	}

	public byte[] toBytes() throws IOException {
		ArrayList<Object> items = new ArrayList<>(Arrays.asList(_syncId, _syncReply));
		items.addAll(_payload._items);
		return SmCborBuffer.encode(items);
	}

	public String getTopic() {
		String topic = String.join("/", part(_domain), part(_source), part(_channel), part(_api), part(_messageId));
		return _topicExtension == null ? topic : topic + "/" + _topicExtension;
	}

	private static String part(String level) {
		return level == null ? "" : level;
	}

	/** publishes this message; a null source becomes the connection's own address. A send ends the payload
	 * written so far, so that the message can carry the next part. */
	public boolean send(RtalkMqttConnector connection) {
		if (_source == null)
			_source = connection.getAddress();
		if (!connection.publish(this))
			return false;
		_payload = new SmCborBuffer();
		_ririOmap = null;
		return true;
	}

	/**
	 * Riri string: ^name opens an omap, +key=value adds a pair, a value ~a~b is an array, a value ^ opens
	 * a nested omap holding the rest of the string's pairs; a string starting with + goes on with the
	 * previous omap; anything else is a plain string.
	 */
	public void addRiriString(String riri) {
		if (!riri.startsWith("^") && !riri.startsWith("+")) {
			_payload.put(riri);
			return;
		}
		String[] parts = riri.split("\\+", -1);
		SmOmap omap = _ririOmap;
		if (riri.startsWith("^") || omap == null) {
			omap = new SmOmap(parts[0].isEmpty() ? "" : parts[0].substring(1));
			_payload.put(omap);
			_ririOmap = omap;
		}
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq < 0)
				continue;
			String key = parts[i].substring(0, eq);
			String value = parts[i].substring(eq + 1);
			if (value.equals("^")) {
				SmOmap nested = new SmOmap(key);
				omap.put(key, nested);
				omap = nested;
			} else if (value.startsWith("~")) {
				SmArray array = new SmArray();
				array._items.addAll(Arrays.asList(value.substring(1).split("~", -1)));
				omap.put(key, array);
			} else
				omap.put(key, value);
		}
	}

	public void add(HashMap<String, String> map) {
		_payload.put(map);
	}

	public SystemMessage replyFrom(String channel, String api, String messageId) {
		SystemMessage reply = new SystemMessage(_source, api, messageId, channel);
		reply._domain = _domain;
		return reply;
	}

	public SystemMessage syncReplyFrom(String channel, String api) {
		SystemMessage reply = replyFrom(channel, api, _messageId);
		reply._syncId = _syncId;
		reply._syncReply = true;
		return reply;
	}

	public boolean isSync() {
		return _syncId != null && !_syncReply;
	}

	public boolean isSyncReply() {
		return _syncReply;
	}

	public String getSyncId() {
		return _syncId;
	}

	public void setSyncId(String syncId) {
		_syncId = syncId;
	}

	public SmOmap nextOmap() {
		return _payload.nextOmap();
	}

	public void rewind() {
		_payload.rewind();
	}

	public SmCborBuffer getPayload() {
		return _payload;
	}

	public String getChannel() {
		return _channel;
	}

	public void setChannel(String channel) {
		_channel = channel;
	}

	public String getApi() {
		return _api;
	}

	public void setApi(String api) {
		_api = api;
	}

	public String getMessageId() {
		return _messageId;
	}

	public void setMessageId(String messageId) {
		_messageId = messageId;
	}

	public String getSource() {
		return _source;
	}

	public String getDomain() {
		return _domain;
	}

	public void setDomain(String domain) {
		_domain = domain;
	}

	public String getTopicExtension() {
		return _topicExtension;
	}

	public void setTopicExtension(String topicExtension) {
		_topicExtension = topicExtension;
	}
}
