/*
 * Base class for types that are turned into JSON and back with Gson. The static load and parseJson
 * overloads accept streams, readers, bytes, strings, trees, maps and file paths, and all of them
 * end in the shared defaultGson. That instance has the AnnotationExcluder applied in both
 * directions. Loading from a path records the path in loaded_file_path, which lets save(indent,
 * serializeNulls) write back to the same file. Every save variant goes through save(Writer, ...),
 * which uses the overridable getGson(). The tree, map and JSONObject conversions are built on
 * toJsonTree.
 */
package nl.zendefen.core.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Map;

import nl.zendefen.core.Logger;

import org.json.JSONObject;

/**
 * Provides utility methods to easily serialize and de-serialize classes to json objects
 * using Gson.
 */
public class SerializableBase {
  private static final String logtag = "SerializableBase";
  /**
   * Must be declared before defaultGson: static initializers run in textual order, and
   * createGsonInstance reads this field.
   */
  private static final AnnotationExcluder excluder = new AnnotationExcluder();
  private static final Gson defaultGson = createGsonInstance();
  /**
   * The anonymous TypeToken subclass captures the generic Map<String, Object> type so toMap can
   * ask for it at runtime.
   */
  private static final Type type_map = new TypeToken<Map<String, Object>>() {}.getType();

  @Exclude
  private String loaded_file_path;

  /**
   * Creates a GsonBuilder object pre-loaded with the
   * default Gson settings used for the classes in this library.
   * @return GsonBuilder object
   */
  public static GsonBuilder createDefaultGsonBuilder() {
    // The same excluder is used for both directions, so a field is either skipped both when
    // reading and when writing, or not at all.
    return new GsonBuilder()
            .addDeserializationExclusionStrategy(excluder)
            .addSerializationExclusionStrategy(excluder);
  }

  private static Gson createGsonInstance() {
    return createDefaultGsonBuilder().create();
  }

  /**
   * Loads an instance of a configuration class from an input stream.
   * Uses the platform default charset.
   *
   * @throws JsonSyntaxException if json is not a valid representation for an object of type
   *     classOfT
   * @throws JsonIOException if there was a problem reading from the Reader
   * @throw IllegalArgumentException when the reader argument is null
   * @throw IllegalArgumentException when the classOfT parameter is null
   * @return An instance of the specified class filled with the loaded configuration values.
   */
  public static <T extends SerializableBase> T load(InputStream reader, Class<T> classOfT) {
    if (reader == null) {
      throw new IllegalArgumentException("Cannot load configuration from null input stream!");
    }

    // The wrapper uses the platform default charset and is not closed here, so the caller still
    // owns and must close the stream.
    return load(new InputStreamReader(reader), classOfT);
  }

  /**
   * Loads an instance of a configuration class from the specified reader target.
   * The encoding of the reader is important.
   *
   * @throws JsonSyntaxException if json is not a valid representation for an object of type
   *     classOfT
   * @throws JsonIOException if there was a problem reading from the Reader
   * @throw IllegalArgumentException when the reader argument is null
   * @throw IllegalArgumentException when the classOfT parameter is null
   * @param reader Reader to read configuration from
   * @param classOfT Class object of type {@code T}
   * @return An instance of the specified class filled with the loaded configuration values.
   */
  public static <T extends SerializableBase> T load(Reader reader, Class<T> classOfT) {
    if (reader == null) {
      throw new IllegalArgumentException("Cannot read configuration from null reader!");
    }

    if (classOfT == null) {
      throw new IllegalArgumentException("Cannot read configuration of null class type!");
    }

    // Loading always uses defaultGson because there is no instance yet; a subclass override of
    // getGson does not affect loading.
    return defaultGson.fromJson(reader, classOfT);
  }

  /**
   * Parses json data from a byte array filled with valid json data,
   * decoded with the platform default charset.
   * @param json Array of JSON data
   * @param type Class of type T
   * @param <T> Type of class to instantiate
   * @throws IOException On error to read/parse the json data
   * @return Instance of specified class
     */
  public static <T extends SerializableBase> T parseJson(byte[] json, Class<T> type) throws IOException {
    if(json == null) throw new IllegalArgumentException("Cannot load json config from null byte array!");

    // Closing a ByteArrayInputStream releases nothing. The try-with-resources is where the
    // declared IOException comes from.
    try( ByteArrayInputStream in = new ByteArrayInputStream(json)) {
      return load(in, type);
    }
  }

  /**
   * Parses json data from a String object using the specified charset.
   * @param json JSON string data
   * @param charset Character set
   * @param type Class of type T
   * @param <T> Type of class to instantiate
   * @throws IOException On error to read/parse the json data
   * @return Instance of specified class
     */
  public static <T extends SerializableBase> T parseJson(String json, Charset charset, Class<T> type) throws IOException {
    if(json == null) throw new IllegalArgumentException("Cannot load json config from null string!");

    // Encodes with the given charset, then hands the bytes to the byte-array overload.
    return parseJson(json.getBytes(charset), type);
  }

  /**
   * Loads an instance of a configuration class from an existing json element.
   *
   * @throws JsonSyntaxException if json is not a valid representation for an object of type
   *     classOfT
   * @return An instance of the specified class filled with the loaded configuration values.
   */
  public static <T extends SerializableBase> T load(JsonElement json, Class<T> classOfT) {
    if (json == null) {
      throw new IllegalArgumentException("Cannot load configuration from null json element!");
    }

    if (classOfT == null) {
      throw new IllegalArgumentException("Cannot load configuration of null class type!");
    }

    return defaultGson.fromJson(json, classOfT);
  }

  /**
   * Loads an instance of a configuration class from an existing data map.
   * @throws JsonSyntaxException if json is not a valid representation for an object of type
   *     classOfT
   * @return An instance of the specified class filled with the loaded configuration values.
   */
  public static <T extends SerializableBase> T load(Map<String, Object> data, Class<T> classOfT) {
    if (data == null) {
      throw new IllegalArgumentException("Cannot load configuration from null data map!");
    }

    if (classOfT == null) {
      throw new IllegalArgumentException("Cannot load configuration of null class type!");
    }

    // The map is first turned into a tree and then bound to the class, so map keys must match the
    // JSON field names Gson uses for that class.
    return load(defaultGson.toJsonTree(data), classOfT);
  }

  /**
   * Loads an instance of a configuration class from the specified file path.
   * The configuration file must be a valid json configuration file, and so on.
   * See Gson documentation for details regarding parsing json files etc.
   *
   * @throws FileNotFoundException when the configuration file could not be found.
   * @return An instance of the specified class filled with the loaded configuration values.
   */
  public static <T extends SerializableBase> T load(String path, Class<T> classOfT) throws IOException {
    if (path == null || path.isEmpty()) {
      throw new IllegalArgumentException("Cannot load configuration from null or empty path!");
    }

    T config;

    // FileReader uses the platform default charset, and try-with-resources closes the file even
    // when parsing throws.
    try (FileReader reader = new FileReader(path)) {
      config = load(reader, classOfT);
      if (config == null) throw new IOException("Configuration file is empty or contains only null: " + path);

      ((SerializableBase) config).loaded_file_path = path;
    }

    return config;
  }

  /**
   * Loads an instance of a configuration class from one of the specified paths.
   * Tries to load the configuration from the first path in the list it finds.
   * If none of the files in the list of paths could be found, throws an IOException.
   * @throws IOException when the configuration file could not be found.
   * @return An instance of the specified class filled with the loaded configuration values.
   */
  public static <T extends SerializableBase> T load(String[] potential_paths, Class<T> classOfT) throws IOException {
    if(potential_paths == null || potential_paths.length == 0) throw new IllegalArgumentException("Cannot load configuration from null or empty paths array");

    // Attempt to load each and every path
    for(String path: potential_paths) {
      if( path == null ) {
        Logger.warning(logtag, "Got null path in list of possible config paths!");
        // Skip null paths
        continue;
      }

      // The first path that exists wins, in array order. Given ["a.json", "b.json"] where only b
      // exists, b is loaded. An existing file that is unreadable or malformed throws instead of
      // falling through to the next path.
      if( new File(path).exists() ) {
        // It is safe to call load directly
        return load(path, classOfT);
      }
    }

    // Throw a 'File Not Found Exception' on failure
    throw new java.io.FileNotFoundException("None of the configuration files could be loaded!");
  }

  /**
   * Saves the configuration represented by this class instance to the specified Writer.
   * @param writer Destination writer object
   * @param indent Indent settings. See {@link JsonWriter#setIndent} for details.
   * @param serializeNulls Whether fields with null values will be included in the output.
   * @throws IOException
   */
  public void save(Writer writer, String indent, boolean serializeNulls) throws IOException {
    if (writer == null) {
      throw new IllegalArgumentException("Cannot save configuration to null Writer!");
    }

    // Serialization goes through getGson(), so subclasses can override the settings for saving
    // even though loading does not use the override.
    Gson gson = getGson();

    // Gson's JsonWriter.close also closes the wrapped writer, so every save variant closes the
    // destination it was given.
    try (JsonWriter jsonwriter = gson.newJsonWriter(writer)) {
      // An empty indent string produces compact output. These calls override whatever indent and
      // null settings newJsonWriter applied.
      jsonwriter.setIndent(indent);
      jsonwriter.setSerializeNulls(serializeNulls);

      gson.toJson(this, getClass(), jsonwriter);
    }
  }

  /**
   * Saves the configuration represented by this class instance to the specified OutputStream object.
   * Uses the platform default charset.
   * @param stream Destination output stream
   * @param indent Indent settings. See {@link JsonWriter#setIndent} for details.
   * @param serializeNulls Whether fields with null values will be included in the output.
   * @throws IOException
   */
  public void save(OutputStream stream, String indent, boolean serializeNulls) throws IOException {
    if (stream == null) {
      throw new IllegalArgumentException("Cannot save configuration to null OutputStream!");
    }

    // Uses the platform default charset. Closing this writer also closes the caller's stream.
    try(OutputStreamWriter writer = new OutputStreamWriter(stream)) {
      save(writer, indent, serializeNulls);
    }
  }


  /**
   * Saves the configuration represented by this class instance to the specified object using the toJson
   * method from the defaultGson instance.
   * @param path
   * @param append Toggles whether or not to append the data if the file already exists. If false, the target file is overwritten.
   * @param indent
   * @param serializeNulls
   * @throws IOException
   */
  public void save(String path, boolean append, String indent, boolean serializeNulls) throws IOException {
    if (path == null || path.isEmpty()) {
      throw new IllegalArgumentException("Cannot save configuration to null or empty path!");
    }

    Logger.info(logtag, "Attempting to save configuration file: " + path);

    // If no parent directory exists, create it
    File file = new File(path).getParentFile();

    // Create parent directory if necessary
    if (file != null && !file.exists()) {
      Logger.debug(logtag, "Creating parent directory: " + file.getPath());

      // Create directory and check result
      if (!file.mkdirs()) {
        // Thrown before anything is written, so no partial file is created.
        throw new IOException("Creation of parent directory failed!");
      }
    }

    // With append true, a second JSON document is added after the existing content. The path is
    // recorded only if writing completes without an exception.
    try (FileWriter fileWriter = new FileWriter(path, append)) {
      save(fileWriter, indent, serializeNulls);

      this.loaded_file_path = path;
    }
  }

  /**
   * Makes a one-time snapshot of the configuration represented by this class instance to the specified object using the toJson
   * method from the defaultGson instance.
   * @param path
   * @param indent
   * @param serializeNulls
   * @throws IOException
   */
  public void saveSnapshot(String path, String indent, boolean serializeNulls) throws IOException {
    // Backup current path
    String oldLoadedPath = loaded_file_path;

    try {
      // Always overwrites. The finally block puts back the previous path whether the write
      // succeeds or fails, so a snapshot never redirects save(indent, serializeNulls).
      save(path, false, indent, serializeNulls);
    } finally {
      // Restore previous path
      this.loaded_file_path = oldLoadedPath;
    }
  }

  /**
   * Creates a json-formatted byte array based on this object.
   * Data is written in the platform default charset.
   * @param indent Indentation mode
   * @param serializeNulls Serialize null values
   * @return Byte array of json data
     */
  public byte[] toJsonBytes(String indent, boolean serializeNulls) throws IOException {
    try(ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      // The writer has to be closed, which flushes its encoded bytes, before toByteArray reads
      // them; that is why it has its own inner try.
      try(Writer writer = new OutputStreamWriter(out)) {
        save(writer, indent, serializeNulls);
      } catch(IOException e) {
        throw e;
      }

      return out.toByteArray();
    }
  }

  /**
   * Creates a json string based on this object.
   * @param indent Indentation mode
   * @param serializeNulls Serialize null values
   * @return Configuration as a string
   * @throws IOException Passed exception
   */
  public String toJsonString(String indent, boolean serializeNulls) throws IOException {
    Writer writer = null;

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      writer = new OutputStreamWriter(out);
      save(writer, indent, serializeNulls);

      // save has already closed the writer through JsonWriter, which flushed it. toString decodes
      // using the platform default charset. The close in finally runs on a writer that is already
      // closed.
      return out.toString();
    } finally {
      if(writer != null) {
        try {
          writer.close();
        }catch (IOException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Gets a Json tree representation of this object.
   * On successful completion, the instance return is guaranteed to be not-null.
   * @return New JsonObject instance.
   */
  public JsonObject toJsonObject() {
    // The cast relies on the object serializing to a JSON object, which Gson does for a plain
    // class instance.
    return (JsonObject) getGson().toJsonTree(this);
  }

  /**
   * Dumps this object into a map, using the default gson instance.
   * @return Map instance containing all the fields and their corresponding values.
   */
  public Map<String, Object> toMap() {
    // Round-trips through the tree. With the default Gson settings, numbers come back as Double
    // and nested objects come back as maps.
    return getGson().fromJson(toJsonObject(), type_map);
  }

  /**
   * Dumps this object into a JSONObject, using the org.JSONObject method call paired with the toMap() method.
   * @return JSONObject.
   */
  public JSONObject toLegacyJsonObject() {
    return new JSONObject(this.toMap());
  }

  /**
   * Saves this object to the same path where it was instantiated.
   * @throws IOException
   */
  public void save(String indent, boolean serializeNulls) throws UnsupportedOperationException, IOException {
    // A path exists only after load(String, ...), save(String, ...) or setLoadedFilePath. An empty
    // string is treated the same as null.
    if(loaded_file_path == null || loaded_file_path.isEmpty()) {
      throw new UnsupportedOperationException("This configuration was not loaded from a configuration file so it cannot be saved without explicitly specifying a destination path!");
    }

    // Overwrites the file rather than appending to it.
    save(loaded_file_path, false, indent, serializeNulls);
  }

  /**
   * Whether or not this object was loaded from a configuration file.
   * @return True when this object is attached to a file
   */
  public boolean isLoadedFromFile() {
    return loaded_file_path != null && !loaded_file_path.isEmpty();
  }

  /**
   * Returns the default Gson instance for this class.
   * It is possible to override this method and provide custom
   * GSON settings if the defaults do not suffice.
   * @return The default JSON GSON instance.
   */
  protected Gson getGson() {
    return defaultGson;
  }

  /**
   * Gets the path of the loaded file.
   * @return Loaded file path
   */
  public String getLoadedFilePath() {
    return loaded_file_path;
  }

  /**
   * Overrides the loaded file path.
   * If set to null or empty, isLoadedFromFile() will return false and followup calls to save(); will result in an exception.
   * @param path file path
   */
  public void setLoadedFilePath(String path) {
    // Not validated. Null or empty detaches the object from its file, and the next save(indent,
    // serializeNulls) then throws.
    this.loaded_file_path = path;
  }
}
