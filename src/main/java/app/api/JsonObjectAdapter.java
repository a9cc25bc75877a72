/*
 * Lets Gson read and write org.json JSONObject values by round-tripping them through JSON text.
 * registerAdapter installs it on the builder used by ApiClient.
 */
package app.api;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class JsonObjectAdapter implements JsonSerializer<JSONObject>, JsonDeserializer<JSONObject> {
    @Override
    public JSONObject deserialize(JsonElement json, Type type, JsonDeserializationContext context)  {
        JSONObject result;
        try {
            // If JSONObject cannot parse the element's text, such as when the element is an array,
            // the exception is logged and rethrown as JsonParseException so Gson reports a parse
            // failure.
            result = (json==null)?null:new JSONObject(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new JsonParseException(e);
        }
        return result;
    }

    @Override
    public JsonElement serialize(JSONObject from, Type type,   JsonSerializationContext context) {
        // The JSONObject's text is reparsed into a Gson tree; getAsJsonObject holds because that
        // text is always an object.
        return JsonParser.parseString(from.toString()).getAsJsonObject();
    }

    public static GsonBuilder registerAdapter(GsonBuilder builder) {
        // The builder is returned so the call can be chained.
        return builder.registerTypeAdapter(JSONObject.class, new JsonObjectAdapter());
    }
}
