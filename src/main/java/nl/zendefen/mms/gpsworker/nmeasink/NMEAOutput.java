/*
 * Writes NMEA sentences from the GPS worker's data sources to a configured output stream, one
 * ASCII line per message. The constructor opens the stream, then subscribes this object to each
 * configured sentence, either directly or through a time filter that limits how often messages are
 * passed on. A write failure or an end-of-data notification calls close, which drops every
 * subscription and the stream.
 */
package nl.zendefen.mms.gpsworker.nmeasink;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.framework.observable.decorators.ObservableTimeFilter;
import nl.zendefen.core.io.ioal.OutputFactory;
import nl.zendefen.core.io.ioal.OutputOptions;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;

public class NMEAOutput implements IObserver<NMEAMessage>, AutoCloseable {

	private static final String logtag = "NMEAOutput";
	
	/**
	 * Handles returned by the sources, one per successful subscription; closing them unsubscribes
	 * this output.
	 */
	private final List<AutoCloseable> bindings = new ArrayList<AutoCloseable>();
	private final NMEAOutputOptions options;
	
	private OutputStream output;
	
	public NMEAOutput(NMEAOutputOptions options, GPSWorkerBase.GPSWorkerDataSources sources) throws Exception {
		Objects.requireNonNull(sources);
		this.options = Objects.requireNonNull(options);
		
		openOutput();
		
		for (NMEAOutputOptions.NMEASentenceOptions bindopt : options.getSentences()) {
			Logger.debug(logtag, "Attempting to subscribe this output to " + bindopt.sentence);
			
			IObserver<NMEAMessage> observer = null;
			
			// A positive interval puts an ObservableTimeFilter between the source and this object,
			// so the source feeds the filter and the filter feeds notify; zero or less subscribes
			// this object directly.
			Long interval = bindopt.min_interval_millis;
			if (interval != null && interval > 0) {
				ObservableTimeFilter<NMEAMessage> forwarder = new ObservableTimeFilter<NMEAMessage>(interval);
				observer = forwarder;
				
				forwarder.registerObserver(this);
			}
			else observer = this;
			
			AutoCloseable binding = sources.registerNMEAObserver(bindopt.sentence, observer);
			// A null handle means the sentence could not be subscribed; it is logged and skipped
			// so the remaining sentences still bind.
			if (binding == null) {
				Logger.error(logtag, "Could not register NMEAOutput to sentence source " + bindopt.sentence + "!");
				continue;
			}
			
			bindings.add(binding);
		}
	}

	private void openOutput() throws Exception {
		OutputOptions opts = options.getOutput();
		OutputFactory factory = new OutputFactory();
		
		Logger.debug(logtag, "Attempting to open output " + opts); 
		
		output = factory.createOutput(opts);
	}

	@Override
	public void notify(NMEAMessage data) {
		if (data == null) {
			Logger.error(logtag, "Not going to send null NMEA data to NMEA output");
			return;
		}
		
		// The stream is null after close; opening is retried here, and the message is dropped if
		// that fails.
		if (output == null) {
			try {
				openOutput();
			}
			catch (Exception e) {
				Logger.warning(logtag, "Could not open output for writing NMEA! " + e);
				return;
			}
		}
		
		// Each sentence ends with CR LF and is encoded as US-ASCII, with the checksum included
		// when enable_checksums is set.
		byte[] buff = String.format("%s\r\n", data.toString(options.enable_checksums)).getBytes(StandardCharsets.US_ASCII);
		
		try {
			output.write(buff);
		} catch (IOException e) {
			Logger.error(logtag, "Got exception while sending NMEA to NMEA output! " + e);
			
			// if we can't use this output, close it
			try {
				// Closing also releases every subscription, so no further messages arrive after a
				// failed write.
				close();
			}
			catch (Exception e2) {
				Logger.warning(logtag, "Failed to close output after getting an IOException while writing! " + e2);
			}
		}
	}

	@Override
	public void notifyDone() {
		Logger.debug(logtag, "Got notified that we will no longer be receiving NMEA");
		
		try {
			close();
		}
		catch (Exception e) {
			Logger.error(logtag, "Failed to dispose of resource held by NMEAOutput after receiving end-of-data notification! " + e);
		}
	}
	
	@Override
	public void close() throws Exception {	
		Logger.debug(logtag, "Unbinding from datasources");
		for (AutoCloseable binding : bindings)
			binding.close();
		bindings.clear();
		
		if (output != null) {
			Logger.debug(logtag, "Disposing output");
			output.close();
			output = null;
		}
	}

}
