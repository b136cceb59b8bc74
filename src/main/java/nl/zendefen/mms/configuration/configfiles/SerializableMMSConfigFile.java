/*
 * Exposes a SerializableBase that was loaded from disk as an IConfigFile, using that loaded file
 * as both its id and its file name. The constructor refuses serializables without a loaded file.
 * writeContents overwrites that file with the given byte range, and this class does not touch the
 * in-memory serializable itself.
 */
package nl.zendefen.mms.configuration.configfiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.mms.core.IConfigFile;

/**
 * Simple implementation of a local configuration file that is exposed over the MMS network.
 * Received contents are written directly to the file the serializable was loaded from.
 */
public class SerializableMMSConfigFile implements IConfigFile {
	private static final String logtag = "SerializableMMSConfigFile";
	
	private final SerializableBase serializable;
	
	public SerializableMMSConfigFile(SerializableBase configfile) {
		Objects.requireNonNull(configfile);
		if(!configfile.isLoadedFromFile()) {
			throw new IllegalArgumentException("Target serializable must have been loaded from disk!");
		}
		serializable = configfile;
	}
	
	

	//Getters
	
	public File getTargetFile() {
		// Builds a new File from the serializable's loaded path on every call, so the id, the file
		// name and the write target all follow whatever path it reports at that moment.
		return new File(serializable.getLoadedFilePath());
	}
	
	@Override
	public String getId() {
		return getTargetFile().getName();
	}
	
	@Override
	public String getFileName() {
		return getTargetFile().getName();
	}

	@Override
	public void writeContents(byte[] contents, int offset, int length) throws IOException {
		Objects.requireNonNull(contents);
		if(offset < 0 || length > contents.length-offset)
			throw new IllegalArgumentException("Offset/Length out of range!");

		File targetFile = getTargetFile();
		Logger.debug(logtag, "Attempting to overwrite config file contents at: " + targetFile.toString());
		
		try(FileOutputStream fstream = new FileOutputStream(targetFile)) {
			fstream.write(contents, offset, length);
			Logger.info(logtag, "Successfully wrote " + length + " bytes to config file at: " + targetFile.toString());
		}
		catch(Exception e) {
			Logger.error(logtag, "Got exception while updating disk contents of config file received over MMS! " + e.getMessage());
			// The exception is logged and then rethrown so the caller still sees the failure.
			throw e;
		}
	}
	
	
	/**
	 * Get the targeted serializable
	 */
	public SerializableBase getTarget() {
		return serializable;
	}
}
