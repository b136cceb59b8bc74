/*
 * Information about the applications installed on the platform: which ZendeFen apps are present
 * and which versions they are.
 */
package nl.zendefen.core.platform;

public interface IAppApi
{
	Iterable<String> getInstalledZendeFenAppNames() throws Exception;

	String getAppVersionName(String app_name) throws Exception;

	/**
	 * @return the version code, or null when it can't be determined
	 */
	Integer getAppVersionCode(String app_name) throws Exception;
}
