/*
 * Copies resources bundled with a class (found through getResourceClass) out to a folder on disk,
 * under the resource's file name, when the copy is missing or older than the resource.
 */
package nl.zendefen.core.resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import nl.zendefen.core.Logger;

public abstract class ResourceHelperBase
{
	private static final String logtag = "ResourceHelperBase";

	/**
	 * @return the class whose resources are extracted
	 */
	@SuppressWarnings("rawtypes")
	protected abstract Class getResourceClass();

	/**
	 * @param res_path absolute resource path, e.g. "/config_defaults/xsens.xsa"
	 * @param folder destination folder (created when missing)
	 * @throws FileNotFoundException when the resource does not exist
	 */
	public void extractResourceToFolderIfNewer(String res_path, File folder) throws IOException
	{
		URL url = getResourceClass().getResource(res_path);
		if(url == null) throw new FileNotFoundException("Resource " + res_path + " not found!");

		File target = new File(folder, new File(res_path).getName());
		URLConnection conn = url.openConnection();
		long res_modified = conn.getLastModified();
		if(target.exists() && res_modified <= target.lastModified())
		{
			Logger.debug(logtag, "Not extracting " + res_path + ": " + target + " is up to date");
			conn.getInputStream().close();
			return;
		}

		if(!folder.exists() && !folder.mkdirs()) throw new IOException("Could not create folder " + folder);
		Logger.info(logtag, "Extracting " + res_path + " to " + target);
		try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target))
		{
			in.transferTo(out);
		}
	}
}
