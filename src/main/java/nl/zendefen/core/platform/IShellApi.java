/*
 * Runs command lines through the platform's shell, either as the current user or with
 * administrative rights.
 */
package nl.zendefen.core.platform;

import java.io.File;
import java.io.IOException;

public interface IShellApi
{
	/**
	 * @param working_dir folder to run in, or null for the current one
	 */
	Process runAsAdmin(String cmd, File working_dir) throws IOException;

	/**
	 * @param working_dir folder to run in, or null for the current one
	 */
	Process runAsCurrentUser(String cmd, File working_dir) throws IOException;
}
