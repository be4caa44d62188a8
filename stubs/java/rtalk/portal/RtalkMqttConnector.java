// Stand-in for the rtalk framework's RtalkMqttConnector (the maker's code is not here): one portal's
// connection to the MQTT broker (Eclipse Paho). Its address, nodeName-<random>, is the source of what it
// sends and the channel that replies come back on.
package rtalk.portal;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import rtalk.sm.SystemMessage;

public class RtalkMqttConnector implements MqttCallback {
	public String _nodeName;
	public String _brokerId;
	private String _broker;
	private String _address;
	private MqttClient _client;
	private RtalkAppPortal _portal;

	public RtalkMqttConnector(RtalkAppPortal portal, String broker, String nodeName) {
		_portal = portal;
		_broker = broker;
		_nodeName = nodeName;
	}

	public void connect() throws MqttException {
		_address = _nodeName + "-" + UUID.randomUUID().toString().substring(0, 8);
		_brokerId = _address;
		_client = new MqttClient(_broker, _address, new MemoryPersistence());
		_client.setCallback(this);
		MqttConnectOptions options = new MqttConnectOptions();
		options.setMaxInflight(1000);
		_client.connect(options);
	}

	public String getAddress() {
		return _address;
	}

	public void subscribeBasic(String topic, int qos) {
		try {
			_client.subscribe(topic, qos);
		} catch (Exception e) {
			_portal.logError(e);
		}
	}

	public boolean publish(SystemMessage sm) {
		try {
			_client.publish(sm.getTopic(), sm.toBytes(), 1, false);
			return true;
		} catch (Exception e) {
			_portal.logError(e);
			return false;
		}
	}

	public void disconnect() {
		if (_client == null)
			return;
		try {
			if (_client.isConnected())
				_client.disconnect();
			_client.close();
		} catch (MqttException e) {
			_portal.logError(e);
		}
	}

	public void messageArrived(String topic, MqttMessage message) {
		try {
			_portal.receive(SystemMessage.fromMqtt(topic, message.getPayload()));
		} catch (Exception e) {
			_portal.logError("unreadable message on " + topic + ": " + e);
		}
	}

	public void connectionLost(Throwable cause) {
		_portal.logError("connection lost: " + cause);
	}

	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
