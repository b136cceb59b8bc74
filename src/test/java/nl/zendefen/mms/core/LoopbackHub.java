/*
 * Test transport for HubBase: keeps what the hub sends instead of putting it on a wire, and lets a
 * test deliver events as the MMS hub would, through HubBase's own dispatch table.
 */
package nl.zendefen.mms.core;

import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.zendefen.mms.core.protocol.datastructures.Telemetry;

class LoopbackHub extends HubBase {

	static final class Sent {
		final String event;
		final Object data;
		final EventCallback ack;

		Sent(String event, Object data, EventCallback ack) {
			this.event = event;
			this.data = data;
			this.ack = ack;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> map() {
			return (Map<String, Object>) data;
		}
	}

	final List<Sent> sent = new CopyOnWriteArrayList<>();
	volatile boolean connected = true;

	LoopbackHub(IWorker worker) {
		super(worker);
	}

	@Override
	protected <T extends Map<String, Object> & Serializable> void sendEvent(String namespace, String event, T data, EventCallback callback) {
		sent.add(new Sent(event, data, callback));
	}

	@Override
	protected void sendEvent(String namespace, String event, String data, EventCallback callback) {
		sent.add(new Sent(event, data, callback));
	}

	Object deliver(String event, Object data) {
		return handleIncomingEvent("/", event, data);
	}

	List<Sent> sent(String event) {
		List<Sent> out = new ArrayList<>();
		for(Sent s : sent)
			if(s.event.equals(event))
				out.add(s);
		return out;
	}

	/** The n-th (1-based) event of that name, waiting up to 5 s for it. */
	Sent await(String event, int n) throws InterruptedException {
		for(int i = 0; i < 500; i++) {
			List<Sent> s = sent(event);
			if(s.size() >= n)
				return s.get(n - 1);
			Thread.sleep(10);
		}
		fail("hub never sent " + event + " #" + n);
		return null;
	}

	@Override
	public void disconnect() {
		connected = false;
		stopLogForwarding();
	}

	@Override
	public boolean getIsConnected() {
		return connected;
	}

	@Override
	public void getHubTelemetry(Telemetry telemetry) {
		telemetry.addEntry("Connected", connected, "Loopback");
	}
}
