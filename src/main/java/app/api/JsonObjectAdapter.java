package app.api;

import e5.g_2;
import e5.j_2;
import e5.k_2;
import e5.l_2;
import e5.p_2;
import e5.q_2;
import e5.s_2;
import e5.t_2;

import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * Lets JSONObject fields go through the shared gson by converting them via their JSON text.
 */
public class JsonObjectAdapter implements t_2<JSONObject>, k_2<JSONObject> {
    @Override
    public JSONObject b(l_2 json, Type type, j_2 context)  {
        JSONObject result;
        try {
            result = (json==null)?null:new JSONObject(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new p_2(e);
        }
        return result;
    }

    @Override
    public l_2 a(JSONObject from, Type type,   s_2 context) {
        return new q_2().b(from.toString()).b();
    }

    public static g_2 registerAdapter(g_2 builder) {
        return builder.c(JSONObject.class, new JsonObjectAdapter());
    }
}
