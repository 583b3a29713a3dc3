package ftcore;

import java.util.LinkedHashMap;

/**
 * A protocol message: a message name plus an ordered map of named properties. The name defaults
 * to the simple class name and can be replaced with setName(name) before sending. Setters store the
 * value as given; the typed getters convert what is stored (JSON numbers arrive as Double) and
 * answer null (false for getBoolean) when the property is absent.
 */
public class FTMessage {
    /** The properties in the order they were set. */
    public LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
    /**
     * getClass() is the runtime class, so a RequestUser is named "RequestUser", not "FTMessage".
     */
    private String name = getClass().getSimpleName();

    /** Sets the message name. */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Sets property key to value. */
    public void set(Object value, String key) {
        // Setting an existing key replaces its value but keeps its first place in the order.
        properties.put(key, value);
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public Integer getInt(String key) {
        Object value = properties.get(key);
        // intValue truncates: a stored Double 2.9 gives 2. A String "2" is no Number and gives
        // null.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public Long getLong(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public Double getDouble(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public String getString(String key) {
        Object value = properties.get(key);
        // Any stored type is turned to text, so a Double 3.0 reads as "3.0".
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        // Only a stored Boolean true counts; the String "true" reads as false.
        return Boolean.TRUE.equals(properties.get(key));
    }
}
