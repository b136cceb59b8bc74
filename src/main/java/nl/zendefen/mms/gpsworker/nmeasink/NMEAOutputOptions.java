/*
 * Holds the settings for an NMEA output: where to write, whether sentences carry checksums, and
 * which sentences to forward with what minimum interval between them.
 */
package nl.zendefen.mms.gpsworker.nmeasink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.collections.iterables.StreamIterable;
import nl.zendefen.core.io.ioal.OutputOptions;
import nl.zendefen.core.nmea.enums.WellknownSentence;

public class NMEAOutputOptions {
	public static class NMEASentenceOptions {
		public WellknownSentence sentence;
		public Long min_interval_millis;
		
		public NMEASentenceOptions() {
		}
		
		public NMEASentenceOptions(WellknownSentence sentence, long min_interval_millis) {
			this.sentence = Objects.requireNonNull(sentence);
			this.min_interval_millis = min_interval_millis;
		}
	}

	public Boolean enable;
	public Boolean enable_checksums;
	private OutputOptions output;
	private ArrayList<NMEASentenceOptions> sentences;
	
	{
		enable = enable_checksums = true;
		output = new OutputOptions();
		sentences = new ArrayList<NMEASentenceOptions>();
	}
	
	public NMEAOutputOptions() {
	}
	
	public NMEAOutputOptions(OutputOptions output, boolean enable_checksums, 
			// the same forwarding interval is applied to all sentences
			long min_interval_millis, WellknownSentence... sentences) {
		this.output = Objects.requireNonNull(output);
		
		this.enable_checksums = enable_checksums;
		
		// Duplicate sentences are dropped first, so passing the same sentence twice yields a
		// single entry and a single subscription.
		for (WellknownSentence sentence : new StreamIterable<WellknownSentence>(Arrays.stream(sentences).distinct()))
			this.sentences.add(new NMEASentenceOptions(sentence, min_interval_millis));
	}

	public OutputOptions getOutput() {
		// The getters replace a null output or list with an empty default, so callers never
		// receive null even if the field was left null.
		if (output == null)
			output = new OutputOptions();
		return output;
	}

	public List<NMEASentenceOptions> getSentences() {
		if (sentences == null)
			sentences = new ArrayList<NMEASentenceOptions>();
		
		return sentences;
	}
	
	@Override
	public String toString() {
		return output.toString(); 
	}
}
