/*
 * Request content holding one SerializableBase object, or a collection of them as a JSON array,
 * serialised up front with the library's Gson settings and sent as application/json.
 */
package nl.zendefen.core.io.network.http.core.content;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Objects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import nl.zendefen.core.utils.json.SerializableBase;

public class JsonContent extends ByteArrayContent {

    /**
     * Serialises through the object's own toJsonString and encodes as UTF-8; a null object throws
     * NullPointerException before the superclass receives any bytes.
     */
    public JsonContent(SerializableBase data, String indent, boolean serializeNulls) throws IOException {
        super(Objects.requireNonNull(data).toJsonString(indent, serializeNulls).getBytes(StandardCharsets.UTF_8));
    }

    public JsonContent(Collection<? extends SerializableBase> data, boolean serializeNulls) {
        super(toArray(data, serializeNulls));
    }

    /**
     * Builds a fresh Gson from the library's default builder on each call, adding serializeNulls
     * only when asked, then wraps each element's JSON tree in one JsonArray. An empty collection
     * gives the two bytes "[]", and a null collection throws NullPointerException.
     */
    private static byte[] toArray(Collection<? extends SerializableBase> data, boolean serializeNulls) {
        GsonBuilder builder = SerializableBase.createDefaultGsonBuilder();
        if (serializeNulls) builder.serializeNulls();
        Gson gson = builder.create();
        JsonArray arr = new JsonArray();
        for (SerializableBase item : Objects.requireNonNull(data)) arr.add(gson.toJsonTree(item));
        return gson.toJson(arr).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getContentType() {
        // The declared charset matches the UTF-8 encoding both constructors use for the bytes.
        return "application/json; charset=utf-8";
    }
}
