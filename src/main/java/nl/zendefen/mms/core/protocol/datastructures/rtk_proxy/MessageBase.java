/*
 * Wraps a string-keyed map as a worker message and stores the sender and recipient ids under two
 * fixed keys, while derived message classes keep their own keys in the same map. The map
 * constructor keeps the caller's map itself, so later changes on either side are shared. The id
 * constructor instead builds a fresh HashMap from two non-null ids. getBackingMap hands out that
 * same live map, while getMapCopyShallow returns a new HashMap whose values are still the shared
 * objects.
 */
package nl.zendefen.mms.core.protocol.datastructures.rtk_proxy;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Base class for all worker message classes
 */
public class MessageBase {

    public static final String
            KEY_WORKER_SOURCE_ID = "source_id",
            KEY_WORKER_DESTINATION_ID = "destination_id";

    /**
     * The backing data structure for serialization
     */
    protected final Map<String, Object> data;

    /**
     * A null value removes the key instead of storing null, so containsKey turns false, while a
     * later get still yields null.
     */
    protected void setOrNullify(String key, Object value){
        if(value == null){
            data.remove(key);
            return;
        }

        data.put(key, value);
    }

    /**
     * Constructs a message
     * @param backingMap a map containing all the data backing this object. Keys in this
     *                   map vary with the derived message class.
     */
    public MessageBase(Map<String, Object> backingMap){
        // The map is kept by reference, not copied, and a null map fails here with
        // NullPointerException.
        data = Objects.requireNonNull(backingMap);
    }

    private static Map<String, Object> mapFromIds(String senderId, String recipientId){
        Map<String, Object> newMap = new HashMap<>();

        newMap.put(KEY_WORKER_SOURCE_ID, Objects.requireNonNull(senderId));
        newMap.put(KEY_WORKER_DESTINATION_ID, Objects.requireNonNull(recipientId));

        return newMap;
    }

    public MessageBase(String senderId, String recipientId){
        this(mapFromIds(senderId, recipientId));
    }

    /**
     * The cast throws ClassCastException if a non-String value was put under this key through the
     * backing map.
     */
    public String getSenderId() { return (String) data.get(KEY_WORKER_SOURCE_ID); }

    public void setSenderId(String id) { setOrNullify(KEY_WORKER_SOURCE_ID, id); }

    public String getRecipientId() { return (String) data.get(KEY_WORKER_DESTINATION_ID); }

    public void setRecipientId(String id) { setOrNullify(KEY_WORKER_DESTINATION_ID, id); }

    /**
     * Creates a shallow copy of this message as a map
     * @return A shallow copy of this message as a map
     */
    public Map<String, Object> getMapCopyShallow(){ return new HashMap<>(data); }

    /**
     * Gets the backing map of this message.
     * @return The backing map of this message
     */
    public Map<String, Object> getBackingMap(){ return data; }
}
