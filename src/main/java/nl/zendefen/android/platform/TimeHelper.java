/*
 * Sets the system clock by running a date binary at a fixed absolute path through `su -c`, passing
 * UTC seconds with a fractional part. The call blocks until the process ends and throws with the
 * error output when its exit code is non-zero.
 */
package nl.zendefen.android.platform;

import java.io.File;
import java.util.Locale;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.Utils;

/**
 * Sets the device time on Android by calling the date binary as root.
 */
class TimeHelper {
	private static final String logtag = "TimeHelper";
	private static final File exe_path = new File("/data/data/com.termux/files/usr/bin/date");
	
	/**
	 * Sets the Unix time that denotes the current UTC on the system
	 * @param seconds Seconds since Unix epoch
	 * @param nanos Nano seconds beyond the provided seconds 
	 * @throws Exception Thrown when the system time could not be set
	 */
	public static void setUTCTime(long seconds, long nanos) throws Exception {		
		// Locale.ENGLISH keeps a dot as the decimal separator; for example seconds 1000 and nanos
		// 500000000 format as @1000.500000000.
		String command = String.format(
			Locale.ENGLISH,
			"%s -u -s @%.9f", 
			exe_path.getPath(),
			seconds + ((double) nanos / 1e9)
		);
		
		// The whole date invocation is one argument after -c, so su hands it to a shell as a
		// single command string.
		String[] process_params = new String[] {
			"su",
			"-c",
			command
		};
		
		Logger.debug(logtag, "Calling " + process_params[2]);
		Process proc = Runtime.getRuntime().exec(process_params);
		
		try {
			int err_code = proc.waitFor();
			if(err_code != 0) {
				throw new Exception("Failed to set system time! " + Utils.readAllText(proc.getErrorStream(), 4096, true));
			}
		} finally {
			// Also closes the process's input, output and error streams.
			proc.destroy();
		}
	}
}
