/*
 * Loads the native JNI library and gathers facts about the environment from system properties. The
 * static initializer runs initialize once, when the class loads. On Android, or when classes come
 * from plain files, that uses System.loadLibrary. Otherwise it extracts the library bundled in the
 * jar into a temp folder, under a name derived from its MD5, reuses an existing copy whose hash
 * matches, and loads it by file path. The native methods only work after that load succeeds. The
 * class also offers a PATH search with PATHEXT support and a lazily cached platform chosen by OS.
 */
package nl.zendefen.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Locale;
import java.util.Set;

import nl.zendefen.core.io.Utils;
import nl.zendefen.core.io.streams.output.HashStream;
import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.IPlatformProvider;
import nl.zendefen.core.utils.Hex;

/**
 * Main API class
 */
public class API {

    public static final String NATIVE_LIB_NAME_BASE = "SmdJavaCoreJni";
    public static final String PLATFORM_PROVIDER_ANDROID = "nl.zendefen.android.platform.AndroidPlatformProvider";
    public static final String PLATFORM_PROVIDER_LINUX = "nl.zendefen.linux.platform.LinuxPlatformProvider";
    public static final String PLATFORM_PROVIDER_WINDOWS = "nl.zendefen.windows.platform.WindowsPlatformProvider";

    private static boolean initialized;
    private static boolean initializing;

    static {
        // Any failure, including an UnsatisfiedLinkError from the load, is rethrown wrapped in
        // RuntimeException, so class initialization fails and the class cannot be used in this
        // JVM.
        try {
            initialize();
        } catch (Throwable ex) {
            System.err.println("Got fatal exception while initializing SmdJavaCore JNI part! " + ex.toString());
            throw new RuntimeException(ex);
        }
    }

    public static String getOSName() {
        return System.getProperty("os.name");
    }

    public static boolean nativeLandIsDebugBuild() {
        // Rests on the native build-info text: any occurrence of "debug", in any case, counts.
        // Locale.ENGLISH keeps the lowercasing independent of the default locale.
        return getNativeBuildInfo().toLowerCase(Locale.ENGLISH).contains("debug");
    }

    public static native String getNativeVersion();

    public static native String getNativeBuildInfo();

    public static native String getNativeBuildDate();

    public static boolean runningOnWindows() {
        // Substring match on os.name, so a value such as "Windows 10" matches; lowercasing here
        // uses the default locale.
        return getOSName().toLowerCase().contains("windows");
    }

    public static boolean runningOnLinux() {
        return getOSName().toLowerCase().contains("linux");
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /**
     * @return Java runtime version.
     */
    public static String getJavaRuntimeVersion() {
        return System.getProperty("java.runtime.version");
    }

    /**
     * Example: OpenJDK 64-Bit Server VM
     * @return JVM name
     */
    public static String getJVMName() {
        return System.getProperty("java.vm.name");
    }

    /**
     * Example: Oracle Corporation
     * @return JVM vendor
     */
    public static String getJVMVendor() {
        return System.getProperty("java.vm.vendor");
    }

    /**
     * Example: Oracle Corporation
     * @return Java vendor
     */
    public static String getJavaVendor() {
        return System.getProperty("java.vendor");
    }

    /**
     * @return Java vendor url
     */
    public static String getJavaVendorUrl() {
        return System.getProperty("java.vendor.url");
    }

    /**
     * @return the java.home property
     */
    public static String getJavaHomePath() {
        return System.getProperty("java.home");
    }

    /**
     * @return System property "user.home"
     */
    public static String getUserFolder() {
        return System.getProperty("user.home");
    }

    /**
     * Can be used to report some important base environment info about the current java platform
     * @return Java version report
     */
    public static String getJavaVersionReport() {
        // Six properties, one per line; a property that is not set prints as "null".
        String report = "";
        report += "Java " + getJavaVersion();
        report += "\nRuntime " + getJavaRuntimeVersion();
        report += "\nJava vendor: " + getJavaVendor();
        report += "\nJava vendor url: " + getJavaVendorUrl();
        report += "\nJVM " + getJVMName();
        report += "\nJVM vendor: " + getJVMVendor();
        return report;
    }

    public static String getTempFilesPath() {
        return System.getProperty("java.io.tmpdir");
    }

    public static boolean runningOnAndroid() {
        String vendormetainfo = System.getProperty("java.vendor.url");
        String vendormetainfo2 = System.getProperty("java.vm.vendor");
        String vendormetainfo3 = System.getProperty("java.vendor");
        // Any of the three vendor properties containing "android" counts. If one of them is not
        // set, toLowerCase throws NullPointerException.
        return vendormetainfo.toLowerCase().contains("android")
                || vendormetainfo2.toLowerCase().contains("android")
                || vendormetainfo3.toLowerCase().contains("android");
    }

    public static String getPlatformLibrarySuffix() {
        return runningOnWindows() ? ".dll" : ".so";
    }

    public static String getPlatformLibraryPrefix() {
        return runningOnWindows() ? "" : "lib";
    }

    /**
     * Every non-Windows OS gets Unix-style naming, so "SmdJavaCoreJni" becomes
     * "SmdJavaCoreJni.dll" on Windows and "libSmdJavaCoreJni.so" elsewhere.
     */
    private static String getNativeLibraryName(String baseName) {
        String prefix = getPlatformLibraryPrefix();
        String suffix = getPlatformLibrarySuffix();
        return prefix + baseName + suffix;
    }

    private static String getNativeCoreLibraryName() {
        return getNativeLibraryName(NATIVE_LIB_NAME_BASE);
    }

    /**
     * Uses <tmpdir>/ZendeFen/lib. A failed mkdirs is an error only if the folder still does not
     * exist afterwards, since another process may have created it in the meantime. If that folder
     * or its parent is not a real directory owned by the current user and closed to writes by
     * others, a fresh private temp directory is used instead.
     */
    private static File getDLLExtractionFolder() throws IOException {
        File user_folder = new File(getTempFilesPath());
        File extract_folder = new File(user_folder, "ZendeFen/lib");
        if (!extract_folder.exists()) {
            boolean success = extract_folder.mkdirs();
            if (!success) {
                //Edge case on concurrent access
                if (!extract_folder.exists()) {
                    throw new IOException("Failed to create dll extraction directory " + extract_folder);
                }
            }
        }
        if (!isPrivateFolder(extract_folder.getParentFile()) || !isPrivateFolder(extract_folder)) {
            return Files.createTempDirectory("ZendeFen").toFile();
        }
        return extract_folder;
    }

    private static boolean isPrivateFolder(File folder) {
        try {
            Path path = folder.toPath();
            if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }
            UserPrincipal me = path.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByName(System.getProperty("user.name"));
            if (!me.equals(Files.getOwner(path, LinkOption.NOFOLLOW_LINKS))) {
                return false;
            }
            PosixFileAttributeView view = Files.getFileAttributeView(path,
                    PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            if (view == null) {
                return true;
            }
            Set<PosixFilePermission> perms = view.readAttributes().permissions();
            return !perms.contains(PosixFilePermission.GROUP_WRITE)
                    && !perms.contains(PosixFilePermission.OTHERS_WRITE);
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    public static boolean runningFromApk() {
        return runningOnAndroid();
    }

    public static boolean runningFromJar() {
        String our_class_name = "API"+".class";
        // Resolves this class's own .class resource relative to its package; a "jar" URL means it
        // is packaged.
        URL url = API.class.getResource(our_class_name);
        return url != null && url.getProtocol().equals("jar");
    }

    public static boolean runningFromCompiledClassFile() {
        String our_class_name = "API"+".class";
        URL url = API.class.getResource(our_class_name);
        return url != null && url.getProtocol().equals("file");
    }

    public static boolean runningFromArchive() {
        // Anything but a "file" URL counts as an archive, including a null URL or any protocol
        // other than jar.
        return !runningFromCompiledClassFile();
    }

    private static void copyFromArchive(String path, OutputStream stream) throws IOException {
        // The resource stream is closed by try-with-resources; this method never closes the output
        // stream itself.
        try (InputStream archive_stream = API.class.getResourceAsStream(path)) {
            if (archive_stream == null) {
                throw new FileNotFoundException("Could not open archive resource " + path);
            }
            Utils.copyStream(archive_stream, stream);
        }
    }

    /**
     * Reads the bundled /lib/ resource twice, once to hash it and once to write it. The extracted
     * file is named after the hex MD5 of the content, so different builds get different file
     * names, and an identical build maps to the same existing file.
     */
    private static File extractDLL(String dll_name) throws IOException {
        String resource_name = getNativeLibraryName(dll_name);
        String resource_name_with_path = "/lib/" + resource_name;

        System.out.println("Attempting extraction of dll " + resource_name_with_path);
        URL url = API.class.getResource(resource_name_with_path);

        if (url == null) {
            throw new IllegalArgumentException("Could not locate dll " + dll_name + " in"
                    + " archive! Please verify it is bundled with the java application and"
                    + " that you are running from a .jar or .apk");
        }

        //Calculate MD5 so that we can have uniquely named dll based on the exact content
        //we want to extract.
        String hash_str = null;
        System.out.println("Calculating hash of " + resource_name_with_path);
        try (HashStream hash_stream = HashStream.createMD5()) {
            copyFromArchive(resource_name_with_path, hash_stream);
            hash_stream.close();
            // The hash is read only after the whole resource has been copied into the stream and
            // the stream closed.
            byte[] hash = hash_stream.getHash();
            hash_str = Hex.bytesToHex(hash);
        } catch (Exception ex) {
            System.out.println("Failed to calculate hash for " + resource_name_with_path + "! " + ex);
            throw new RuntimeException(ex);
        }

        // The base name is replaced by the digest, giving prefix + hex digest + suffix, e.g.
        // lib<digest>.so on Linux.
        resource_name = getNativeLibraryName(hash_str);
        File extract_folder = getDLLExtractionFolder();
        File dll = new File(extract_folder, resource_name);
        System.out.println("Ensuring existence of " + dll);

        //If the dll already exists it might not be possible to overwrite it.
        //It might be in use
        if (dll.exists()) {
            System.out.println("DLL " + dll + " already exists. Verifying existing hash" +
                    " as it may not be possible to overwrite it");
            try (HashStream hash_stream = HashStream.createMD5();
                    FileInputStream file_strm = new FileInputStream(dll)) {
                Utils.copyStream(file_strm, hash_stream);
                hash_stream.close();
                byte[] actual_hash = hash_stream.getHash();
                String actual_hash_str = Hex.bytesToHex(actual_hash);
                if (hash_str.equals(actual_hash_str)) {
                    System.out.println("Existing dll " + dll + " matches the hash that we expect!" +
                            " Using existing dll without extraction");
                    return dll;
                }
            } catch (Exception ex) {
                System.out.println("Got exception while verifying integrity of existing DLL " + dll);
                System.out.println(ex.toString());
                System.out.println("We will attempt to overwrite the file");
            }
        }

        // A write failure, such as a locked file with different content, is fatal and is rethrown
        // as RuntimeException.
        try (FileOutputStream write_stream = new FileOutputStream(dll)) {
            copyFromArchive(resource_name_with_path, write_stream);
        } catch (Exception ex) {
            System.out.println("Failed to extract dll to " + dll + "! " + ex);
            throw new RuntimeException(ex);
        }

        return dll;
    }

    /**
     * The JVM binds a native library to one class loader. A JVM that hosts several loaders of
     * these classes (the test host's sandboxes) gets "already loaded in another classloader" from
     * the second one; the library is there, so that one error is only reported.
     */
    private static void loadLibrary(String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError ex) {
            if (ex.getMessage() == null || !ex.getMessage().contains("already loaded in another classloader")) {
                throw ex;
            }
            System.out.println("Native library " + name + " is held by another class loader: " + ex.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent callers load the library once; the two flags also make a
     * reentrant call during loading return at once.
     */
    public static synchronized void initialize() throws IOException {
        if (initialized || initializing) {
            return;
        }
        initializing = true;

        String report = getJavaVersionReport();
        System.out.println("Please report the following information along with any other relevant" +
                " details if this software fails to launch");
        System.out.println(report);

        // Android and unpacked class files both rely on the system library path to resolve the
        // base name; only archives take the extraction route.
        if (runningOnAndroid()) {
            loadLibrary(NATIVE_LIB_NAME_BASE);
            initialized = true;
            initializing = false;
            return;
        }

        if (!runningFromArchive()) {
            loadLibrary(NATIVE_LIB_NAME_BASE);
            initialized = true;
            initializing = false;
            return;
        }

        File dll = extractDLL(NATIVE_LIB_NAME_BASE);
        System.out.println("Loading " + NATIVE_LIB_NAME_BASE + " lib from " + dll);
        // Loads by file path rather than by name, so the extracted copy is used regardless of
        // java.library.path.
        System.load(dll.getPath());

        initialized = true;
        initializing = false;
    }

    /**
     * Search PATH for looking up executable name, with additional support for Windows
     * specific Executable extensions (.exe, .bat, etc) taken from the PATHEXT variable.
     * @param executable_name name of the executable for which to search path
     * @return if found, the full path to the executable, otherwise null
     */
    public static String lookupPath(String executable_name) {
        if (executable_name == null || executable_name.isEmpty()) {
            throw new IllegalArgumentException("Cannot perform PATH lookup for empty exe");
        }

        if (executable_name.contains("/")) {
            throw new IllegalArgumentException("Name of executable may not contain /");
        }

        String[] exe_names;
        // Names with a dot are tried as they are. Otherwise the bare name is tried first, then the
        // name plus each PATHEXT entry. For example, "java" with PATHEXT ".EXE;.BAT" tries java,
        // java.EXE and java.BAT.
        if (executable_name.contains(".")) {
            exe_names = new String[1];
            exe_names[0] = executable_name;
        } else {
            String path_ext = System.getenv("PATHEXT");
            String[] exe_extensions = path_ext == null ? new String[0] : path_ext.split(File.pathSeparator);
            exe_names = new String[1+exe_extensions.length];
            exe_names[0] = executable_name;
            for (int i = 1; i <= exe_extensions.length; i++) {
                exe_names[i] = executable_name + exe_extensions[i - 1];
            }
        }

        // Directories are searched in PATH order, and each candidate name is checked within a
        // directory before moving on; the first existing file wins. If PATH is not set, getenv
        // returns null and split throws NullPointerException.
        for (String path : System.getenv("PATH").split(File.pathSeparator)) {
            for (String exe_name : exe_names) {
                String executable_path = path + "/" + exe_name;
                if (new File(executable_path).exists()) {
                    return executable_path;
                }
            }
        }

        // An executable that cannot be found is logged and reported as null rather than thrown.
        Logger.warning("PathSearch", "Cannot find executable "
                + executable_name +" in PATH!");
        return null;
    }

    public static String findJavaBinary() {
        String java_home = getJavaHomePath();
        if (java_home != null && !java_home.isEmpty()) {
            File java = new File(java_home);
            // Builds <java.home>/bin/java, or java.exe on Windows, and falls back to a PATH search
            // for "java" if that file is missing or java.home is empty.
            String[] subfolders = new String[]{"bin", (runningOnWindows() ? "java.exe" : "java")};
            for (String subfolder : subfolders) {
                java = new File(java, subfolder);
            }
            if (java.exists()) {
                return java.getPath();
            }
        }

        return lookupPath("java");
    }

    private static String getPlatformProviderPath() {
        // Android is checked first because Android's os.name is also "Linux". Any other OS yields
        // null, which is passed to getByPath unchanged.
        if (runningOnAndroid()) {
            return PLATFORM_PROVIDER_ANDROID;
        }

        if (runningOnWindows()) {
            return PLATFORM_PROVIDER_WINDOWS;
        }

        if (runningOnLinux()) {
            return PLATFORM_PROVIDER_LINUX;
        }

        return null;
    }

    /**
     * Both are resolved on first use and then reused. If the provider returns a null platform, it
     * is asked again on every call.
     */
    private static IPlatformProvider provider = null;
    private static IPlatform platform = null;

    private static IPlatformProvider getPlatformProvider() {
        if (provider == null) {
            provider = IPlatformProvider.getByPath(getPlatformProviderPath());
        }
        return provider;
    }

    public static IPlatform getPlatform() {
        if (platform == null) {
            platform = getPlatformProvider().getPlatform();
        }
        return platform;
    }
}
