/*
 * File system services of a platform. The app uses no members of it yet; the platform still hands
 * out an instance.
 */
package nl.zendefen.core.platform;

public interface IFileSystemApi
{
}
