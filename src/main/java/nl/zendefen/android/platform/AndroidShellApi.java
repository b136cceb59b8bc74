/*
 * Runs command lines on Android through `sh -c`, or through `su -c` for administrative commands
 * (which needs a rooted device). The caller reads the process streams and waits for its exit.
 */
package nl.zendefen.android.platform;

import java.io.File;
import java.io.IOException;

import nl.zendefen.core.platform.IShellApi;

public class AndroidShellApi implements IShellApi {
	@Override
	public Process runAsAdmin(String cmd, File working_dir) throws IOException {
		return Runtime.getRuntime().exec(new String[] { "su", "-c", cmd }, null, working_dir);
	}

	@Override
	public Process runAsCurrentUser(String cmd, File working_dir) throws IOException {
		return Runtime.getRuntime().exec(new String[] { "sh", "-c", cmd }, null, working_dir);
	}
}
