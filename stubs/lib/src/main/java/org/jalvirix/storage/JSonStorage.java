// Stand-in for the outside utility library: JSON reading and writing of beans, through Jackson.
package org.jalvirix.storage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JSonStorage {

    public static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static JavaType type(Type type) {
        return MAPPER.getTypeFactory().constructType(type);
    }

    /**
     * @return the object stored in file, or def when there is none or it cannot be read
     */
    @SuppressWarnings("unchecked")
    public static <T> T restoreFrom(File file, T def) {
        if (file == null || !file.exists()) {
            return def;
        }
        try {
            return (T) MAPPER.readValue(IO.readFile(file), def.getClass());
        } catch (IOException e) {
            Log.exception(e);
            return def;
        }
    }

    public static <T> T restoreFromString(String json, TypeRef<T> type) {
        try {
            return MAPPER.readValue(json, type(type.getType()));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @return the object of json, or def when json cannot be read
     */
    public static <T> T restoreFromString(String json, TypeRef<T> type, T def) {
        try {
            return MAPPER.readValue(json, type(type.getType()));
        } catch (IOException e) {
            Log.exception(e);
            return def;
        }
    }

    public static void saveTo(File file, Object object) {
        saveTo(file, true, null, serializeToJson(object));
    }

    /**
     * @param plain
     *            this stand-in writes every file plain; key is not used then
     */
    public static void saveTo(File file, boolean plain, byte[] key, String json) {
        try {
            IO.secureWrite(file, json.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.exception(e);
        }
    }

    public static String serializeToJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @return object as indented JSON, for logs and pages
     */
    public static String toString(Object object) {
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } catch (IOException e) {
            return String.valueOf(object);
        }
    }
}
