/*
 * Maps ubsi values to Gson trees and back. Types JSON lacks (Long, byte arrays, ObjectId, Pattern)
 * are written as two-key {"$t","$v"} objects and recognised on the way back, so Long and Integer
 * survive as different types. toJson and fromJson both recurse through lists and maps. Other
 * objects are written as maps of their public instance fields via Codec.fields and read back as
 * LinkedHashMap.
 */
package pridalia.ubsi.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.bson.types.Binary;
import org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 *  ubsi标准数据类型的JSON编解码
 *
 *  JSON没有的类型用转义语法表示：{"$t":"类型","$v":值}，类型为 long/bytes/objectid/pattern
 */
public class JsonCodec {

    // 转义对象
    static JsonObject typed(String type, JsonElement value) {
        JsonObject json = new JsonObject();
        json.addProperty("$t", type);
        json.add("$v", value);
        return json;
    }

    // 对象转换为JSON
    public static JsonElement toJson(Object obj) {
        if (obj == null) return JsonNull.INSTANCE;
        if (obj instanceof Boolean) return new JsonPrimitive((Boolean) obj);
        // These stay plain numbers because fromJson tells them apart by a decimal point or
        // exponent, so 3.0 prints as "3.0" and 5 as 5.
        if (obj instanceof Integer || obj instanceof Double) return new JsonPrimitive((Number) obj);
        if (obj instanceof String) return new JsonPrimitive((String) obj);
        // Long is tagged because a small value such as 5 would otherwise read back as Integer: 5L
        // gives {"$t":"long","$v":5}.
        if (obj instanceof Long) return typed("long", new JsonPrimitive((Long) obj));
        if (obj instanceof byte[] || obj instanceof Binary) {
            byte[] bytes = obj instanceof Binary ? ((Binary) obj).getData() : (byte[]) obj;
            return typed("bytes", new JsonPrimitive(Base64.getEncoder().encodeToString(bytes)));
        }
        if (obj instanceof ObjectId) return typed("objectid", new JsonPrimitive(((ObjectId) obj).toHexString()));
        if (obj instanceof Pattern) {
            Pattern p = (Pattern) obj;
            // Text and flags are joined by '/'. "a/b" with flags 2 gives "a/b/2", and fromTyped
            // splits at the last '/', so slashes inside the pattern survive.
            return typed("pattern", new JsonPrimitive(p.pattern() + "/" + p.flags()));
        }
        if (obj instanceof List) {
            JsonArray json = new JsonArray();
            for (Object o : (List) obj) json.add(toJson(o));
            return json;
        }
        Map<?, ?> map = obj instanceof Map ? (Map) obj : Codec.fields(obj);
        if (map == null) throw Codec.unsupported(obj);
        JsonObject json = new JsonObject();
        for (Map.Entry<?, ?> e : map.entrySet()) json.add(String.valueOf(e.getKey()), toJson(e.getValue()));
        return json;
    }

    // JSON字符串转换为对象（可以用'代替"）
    public static Object fromJson(String str) {
        // Text that Gson cannot parse throws JsonSyntaxException.
        return fromJson(JsonParser.parseString(str));
    }

    static Object fromJson(JsonElement json) {
        if (json.isJsonNull()) return null;
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray()) list.add(fromJson(e));
            return list;
        }
        if (json.isJsonObject()) {
            JsonObject obj = json.getAsJsonObject();
            // Only an object with exactly these two keys counts as typed; {"$t":…,"$v":…,"x":1}
            // stays a map.
            if (obj.size() == 2 && obj.has("$t") && obj.has("$v")) return fromTyped(obj.get("$t").getAsString(), obj.get("$v"));
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) map.put(e.getKey(), fromJson(e.getValue()));
            return map;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        String num = p.getAsString();
        // Any '.', 'e' or 'E' gives a Double: "1E3" becomes 1000.0.
        if (num.contains(".") || num.contains("e") || num.contains("E")) return Double.parseDouble(num);
        try {
            // Otherwise Integer, falling back to Long when the value is out of int range:
            // "5000000000" becomes 5000000000L.
            return Integer.parseInt(num);
        } catch (NumberFormatException e) {
            return Long.parseLong(num);
        }
    }

    // 转义对象
    static Object fromTyped(String type, JsonElement value) {
        switch (type) {
            case "long": return value.getAsLong();
            case "bytes": return Base64.getDecoder().decode(value.getAsString());
            case "objectid": return new ObjectId(value.getAsString());
            case "pattern":
                String v = value.getAsString();
                int n = v.lastIndexOf('/');
                // Without a '/' the default flags are used. Text after the last '/' must be an
                // integer, or Integer.parseInt throws.
                return n < 0 ? Pattern.compile(v) : Pattern.compile(v.substring(0, n), Integer.parseInt(v.substring(n + 1)));
            default:
                // An unknown $t value is refused rather than kept as a map.
                throw new IllegalArgumentException("unknown data type: " + type);
        }
    }
}
