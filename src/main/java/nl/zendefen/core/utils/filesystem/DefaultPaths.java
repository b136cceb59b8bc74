/*
 * Default locations of the app's files. Settings live in the device's shared settings folder
 * (/sdcard/setting), the folder the application keeps its configuration in. Used in field
 * initialisers of configuration classes, so nothing here may throw.
 */
package nl.zendefen.core.utils.filesystem;

import java.io.File;

public final class DefaultPaths
{
	public static final String SETTINGS_FOLDER = "/sdcard/setting";

	private DefaultPaths()
	{
	}

	/**
	 * @return path of the named file in the settings folder
	 */
	public static String getSettingFile(String name)
	{
		return new File(SETTINGS_FOLDER, name).getPath();
	}
}
