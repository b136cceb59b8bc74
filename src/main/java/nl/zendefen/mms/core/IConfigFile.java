/*
 * A configuration file of a worker that the hub may replace through "update_configuration". The
 * id is what the hub names the file by (configuration_file.name).
 */
package nl.zendefen.mms.core;

public interface IConfigFile {

	public String getId();

	public String getFileName();

	public void writeContents(byte[] contents, int offset, int length) throws Exception;
}
