/*
 * Converts objects to JSON text and back with org.json, recursing through messages, maps,
 * collections and arrays. serialize turns the value into org.json values with toJson and prints
 * them; deserialize tokenizes the text, and fromJson rebuilds messages, maps, lists and Doubles.
 * The static TYPES registry, shared by every instance, decides which message class a tagged object
 * becomes.
 */
package app.json;

import com.alsator.template.handlers.InterfaceHandler;
import com.alsator.template.valueObjects.RequestAttendees;
import com.alsator.template.valueObjects.RequestChatbot;
import com.alsator.template.valueObjects.RequestContacts;
import com.alsator.template.valueObjects.RequestContent;
import com.alsator.template.valueObjects.RequestGames;
import com.alsator.template.valueObjects.RequestLikes;
import com.alsator.template.valueObjects.RequestMessages;
import com.alsator.template.valueObjects.RequestPictures;
import com.alsator.template.valueObjects.RequestSessions;
import com.alsator.template.valueObjects.RequestUser;

import ftcore.FTMessage;
import ftcore.FTResponse;
import ftcore.valueObjects.FTResponseResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed JSON both ways. Every FTMessage is written as an object whose TYPE_KEY holds the message
 * name, followed by its properties; read back, TYPE_KEY picks the response class of that simple
 * name (FTResponse when the name is unknown). Maps and lists are plain JSON. Every number reads
 * back as a Double.
 */
public final class JsonSerializer {
    /**
     * Any JSON object carrying this key is read as a message, whatever type the caller asked for.
     */
    public static final String TYPE_KEY = "__type";

    private static final Map<String, Class<? extends FTMessage>> TYPES = new HashMap<>();

    static {
        // Only these classes can be picked by name; a tagged object whose name is not listed here
        // is read as a plain FTResponse.
        Class<?>[] types = {
                FTResponse.class, FTResponseResource.class, InterfaceHandler.RequestList.ResponseList.class,
                RequestAttendees.ResponseAttendees.class, RequestContent.ResponseContent.class,
                RequestChatbot.ResponseChatbot.class, RequestChatbot.ResponseChatbotSession.class, RequestChatbot.ResponseChatbotAnswer.class,
                RequestContacts.ResponseContacts.class, RequestContacts.ResponseContact.class, RequestGames.ResponseGames.class,
                RequestLikes.ResponseLikes.class, RequestLikes.ResponseLike.class,
                RequestMessages.ResponseMessages.class, RequestMessages.ResponseMessage.class, RequestPictures.ResponsePictures.class,
                RequestSessions.ResponseSessions.class, RequestSessions.ResponseSession.class,
                RequestUser.ResponseUser.class, RequestUser.ResponseMetadata.class, RequestUser.ResponseQuestion.class,
                RequestUser.ResponseQuestionAnswer.class, RequestUser.ResponseProject.class};
        for (Class<?> type : types) {
            // Keys are getSimpleName values, e.g. ResponseUser for RequestUser.ResponseUser; the
            // tag must match one exactly, and asSubclass throws during class loading if a listed
            // class is not an FTMessage.
            TYPES.put(type.getSimpleName(), type.asSubclass(FTMessage.class));
        }
    }

    public String serialize(Object value) {
        try {
            Object json = toJson(value);
            // A bare String must be quoted by hand because its toString has no quotes, e.g. hi
            // becomes "hi"; NULL prints as the literal null, and numbers, booleans, objects and
            // arrays print through toString.
            return json == JSONObject.NULL ? "null" : json instanceof String ? JSONObject.quote((String) json) : json.toString();
        } catch (JSONException e) {
            // A JSONException, such as JSONObject.put rejecting a NaN inside a map, is rethrown
            // unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads json; an object without TYPE_KEY becomes an instance of type when type is an FTMessage
     * class, otherwise a map. Malformed json gives null.
     */
    public Object deserialize(String json, Class<?> type) {
        try {
            // nextValue reads only the first JSON value, so any text after it is not checked.
            return fromJson(new JSONTokener(json).nextValue(), type);
        } catch (JSONException | ReflectiveOperationException e) {
            // Reflection failures, such as a message class without an accessible no-argument
            // constructor, also give null, just like malformed JSON.
            return null;
        }
    }

    private static Object toJson(Object value) throws JSONException {
        if (value == null) {
            // Null becomes JSONObject.NULL so that put keeps the key; putting a plain null into a
            // JSONObject removes the mapping instead.
            return JSONObject.NULL;
        }
        if (value instanceof FTMessage) {
            FTMessage message = (FTMessage) value;
            JSONObject object = new JSONObject();
            // The tag goes in first, and the message's properties follow, each converted
            // recursively.
            object.put(TYPE_KEY, message.getName());
            for (Map.Entry<String, Object> entry : message.properties.entrySet()) {
                object.put(entry.getKey(), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings through String.valueOf, e.g. an Integer key 5 is written as
                // "5" and reads back as the string key.
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        // Any other value, e.g. an enum constant, is written as its toString text and reads back
        // as a String.
        return value.toString();
    }

    private static Object fromJson(Object json, Class<?> type) throws ReflectiveOperationException, JSONException {
        // A JSON null inside an object or array becomes a Java null.
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            String name = object.has(TYPE_KEY) ? object.getString(TYPE_KEY) : null;
            Class<? extends FTMessage> messageType = null;
            if (name != null) {
                messageType = TYPES.get(name);
                if (messageType == null) {
                    // An unregistered name such as ResponseFoo still yields a message, a plain
                    // FTResponse, and setName below keeps the original name.
                    messageType = FTResponse.class;
                }
            } else if (type != null && FTMessage.class.isAssignableFrom(type)) {
                messageType = type.asSubclass(FTMessage.class);
            }
            if (messageType != null) {
                FTMessage message = messageType.getDeclaredConstructor().newInstance();
                if (name != null) {
                    message.setName(name);
                }
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals(TYPE_KEY)) {
                        // Each property is converted without a type hint and stored with set,
                        // value first and key second.
                        message.set(fromJson(object.get(key), null), key);
                    }
                }
                return message;
            }
            // The LinkedHashMap keeps keys in the order the JSONObject iterator yields them.
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key), null));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i), null));
            }
            return list;
        }
        if (json instanceof Number) {
            // Every number becomes a Double, e.g. 42 reads back as 42.0, and a long above 2^53
            // loses precision.
            return ((Number) json).doubleValue();
        }
        // Strings and Booleans pass through unchanged.
        return json;
    }
}
