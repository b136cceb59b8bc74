/*
 * Stores configuration bytes into one fixed file and calls the Callback's beforeWrite first and
 * afterWrite last. writeContents checks the byte range, notifies beforeWrite, creates missing
 * parent folders when enabled, overwrites the file and only then notifies afterWrite. Any
 * exception along the way stops the sequence, so afterWrite is skipped even though beforeWrite may
 * already have run. The target file's name serves as both the id and the file name.
 */
package nl.zendefen.mms.configuration.configfiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.IConfigFile;

/**
 * Default implementation for storing a remote configuration file received over the MMS. 
 * 
 * The implementation overwrites the contents of the targeted file on disk and notifies
 * a Callback before and after the contents are written.
 */
public class CallbackConfigFile implements IConfigFile {
	private static final String logtag = "CallbackConfigFile";

	/**
	 * Set to true if folders should be created when saving the configuration file. Defaults to true.
	 */
	private boolean 					create_folders		= true;	
	private final File 					targetFile;
	private final Callback				callback;


	public CallbackConfigFile(File target, Callback callback) {
		this.targetFile	= Objects.requireNonNull(target);
		this.callback	= Objects.requireNonNull(callback);
	}

	@Override
	public String getFileName() {
		return targetFile.getName();
	}

	@Override
	public void writeContents(byte[] contents, int offset, int length) throws Exception {
		Objects.requireNonNull(contents);
		// Rejects ranges that run past the array end: with a 10-byte array, offset 4 and length 6
		// pass, while length 7 gives 7 > 6 and throws.
		if(offset < 0 || length > contents.length-offset)
			throw new IllegalArgumentException("Offset/Length out of range!");

		//Call external callback
		callback.beforeWrite(targetFile, contents, offset, length);

		//Save configuration to disk
		File config_folder = targetFile.getParentFile();
		// getParentFile returns null for a bare file name. In that case no folder is created and
		// the file is written relative to the working directory.
		if(create_folders && config_folder != null && !config_folder.exists()) {
			if(!config_folder.mkdirs())
				throw new IOException("Configuration file parent folder " + config_folder + " does not exist and could not be created!");
		}

		//Overwrite file contents on disk
		try(FileOutputStream fstream = new FileOutputStream(targetFile)) {
			fstream.write(contents, offset, length);
		} catch(IOException e) {
			Logger.error(logtag, "Failed to update configuration file " + targetFile + "! " + e);
			// Rethrowing after logging ensures afterWrite does not run after a failed write.
			throw e;
		}

		//Call external callback
		callback.afterWrite(targetFile, contents, offset, length);
	}

	@Override
	public String getId() {
		return targetFile.getName();
	}
	
	//Getters
	
	/**
	 * Get state of create folder flag
	 * 
	 * @return Boolean create folder flag
	 */
	public boolean getCreateFolder() {
		return create_folders;
	}
	
	public File getTargetFile() {
		return targetFile;
	}
	
	//Setters
	
	/**
	 * Set whether parent folders should be created if they do not exist
	 */
	public void setCreateFolder(boolean create_folder) {
		create_folders = create_folder;
	}
	

	public interface Callback {
		/**
		 * Callback before the configuration file contents are written to disk.
		 * 
		 * @param targetFile
		 * @param contents
		 * @param offset
		 * @param length
		 */
		public void beforeWrite(File targetFile, byte[] contents, int offset, int length);

		/**
		 * Callback ONLY called after the disk contents have been successfully written
		 * 
		 * @param targetFile
		 * @param contents
		 * @param offset
		 * @param length
		 */
		public void afterWrite(File targetFile, byte[] contents, int offset, int length);
	}
}
