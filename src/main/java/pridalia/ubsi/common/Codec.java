/*
 * Converts ubsi values to and from a tagged binary form in a Netty ByteBuf, and fills plain
 * objects from decoded maps. encode writes one type byte and then a body, recursing into lists and
 * maps, and decode mirrors each branch in the same order. The two must stay in step, since no
 * field is self-describing beyond the tag. Objects of no listed type are written as maps of their
 * public instance fields, so they decode as LinkedHashMap and toType can rebuild them. fields and
 * unsupported are also used by JsonCodec.
 */
package pridalia.ubsi.common;

import io.netty.buffer.ByteBuf;
import org.bson.types.Binary;
import org.bson.types.ObjectId;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 *  ubsi标准数据类型的二进制编解码，及对象转换
 *
 *  编码格式: 1字节类型 + 内容（int/long/double 大端，长度/个数为 4 字节 int）
 */
public class Codec {

    // 数据类型
    static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 5,
            STRING = 6, BYTES = 7, MAP = 8, LIST = 9, OBJECTID = 10, PATTERN = 11;

    // 解码异常
    public static class DecodeException extends Exception {
        public DecodeException(String message) {
            super(message);
        }
    }

    // 对象的公共实例字段，没有时返回null
    static Map<String, Object> fields(Object obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            // getFields also returns inherited public fields; static ones are skipped so constants
            // are never encoded.
            for (Field f : obj.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) map.put(f.getName(), f.get(obj));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        // Null rather than an empty map marks the object as unsupported, e.g. java.util.Date,
        // which has no public instance fields; an empty Map passed to encode is handled before
        // this and is never looked at here.
        return map.isEmpty() ? null : map;
    }

    // 不支持的数据类型
    static IllegalArgumentException unsupported(Object obj) {
        return new IllegalArgumentException("unsupported data type: " + obj.getClass().getName());
    }

    // 编码
    public static void encode(ByteBuf buf, Object obj) {
        if (obj == null) {
            // Null, true and false carry no body, only the tag.
            buf.writeByte(NULL);
        } else if (obj instanceof Boolean) {
            buf.writeByte((Boolean) obj ? TRUE : FALSE);
        } else if (obj instanceof Integer) {
            buf.writeByte(INT).writeInt((Integer) obj);
        } else if (obj instanceof Long) {
            buf.writeByte(LONG).writeLong((Long) obj);
        } else if (obj instanceof Double) {
            buf.writeByte(DOUBLE).writeDouble((Double) obj);
        } else if (obj instanceof String) {
            writeString(buf.writeByte(STRING), (String) obj);
        } else if (obj instanceof byte[] || obj instanceof Binary) {
            // Binary is unwrapped, so it decodes as a plain byte[].
            byte[] bytes = obj instanceof Binary ? ((Binary) obj).getData() : (byte[]) obj;
            buf.writeByte(BYTES).writeInt(bytes.length).writeBytes(bytes);
        } else if (obj instanceof ObjectId) {
            // An ObjectId is always 12 bytes and is written without a length prefix; decode reads
            // exactly 12.
            buf.writeByte(OBJECTID).writeBytes(((ObjectId) obj).toByteArray());
        } else if (obj instanceof Pattern) {
            // The flags int comes before the pattern text, and decode reads them in that order.
            writeString(buf.writeByte(PATTERN).writeInt(((Pattern) obj).flags()), ((Pattern) obj).pattern());
        } else if (obj instanceof List) {
            buf.writeByte(LIST).writeInt(((List) obj).size());
            for (Object o : (List) obj) encode(buf, o);
        } else {
            // Keys pass through String.valueOf, so a key 1 decodes as "1" and a null key as
            // "null".
            Map<?, ?> map = obj instanceof Map ? (Map) obj : fields(obj);
            if (map == null) throw unsupported(obj);
            buf.writeByte(MAP).writeInt(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                writeString(buf, String.valueOf(e.getKey()));
                encode(buf, e.getValue());
            }
        }
    }

    static void writeString(ByteBuf buf, String str) {
        // The length is the UTF-8 byte count, not the char count: "帽子" writes 6 and then 6 bytes.
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        buf.writeInt(bytes.length).writeBytes(bytes);
    }

    static String readString(ByteBuf buf) {
        // The buffer must hold that many readable bytes, or Netty throws
        // IndexOutOfBoundsException.
        return buf.readCharSequence(buf.readInt(), StandardCharsets.UTF_8).toString();
    }

    // 解码
    public static Object decode(ByteBuf buf) throws DecodeException {
        // Each call consumes exactly one value, nested ones included, and leaves the reader index
        // just after it, so values can be read back to back.
        byte type = buf.readByte();
        switch (type) {
            case NULL: return null;
            case TRUE: return true;
            case FALSE: return false;
            case INT: return buf.readInt();
            case LONG: return buf.readLong();
            case DOUBLE: return buf.readDouble();
            case STRING: return readString(buf);
            case BYTES:
                byte[] bytes = new byte[buf.readInt()];
                buf.readBytes(bytes);
                return bytes;
            case OBJECTID:
                byte[] id = new byte[12];
                buf.readBytes(id);
                return new ObjectId(id);
            case PATTERN:
                int flags = buf.readInt();
                return Pattern.compile(readString(buf), flags);
            case LIST:
                int n = buf.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(decode(buf));
                return list;
            case MAP:
                int size = buf.readInt();
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < size; i++) map.put(readString(buf), decode(buf));
                return map;
            default:
                // An unknown tag is a checked DecodeException, while encode reports bad input with
                // an unchecked IllegalArgumentException.
                throw new DecodeException("unknown data type: " + type);
        }
    }

    // 将map转换为指定类的实例，填充同名的公共字段
    public static Object toType(Object obj, Class cls) throws Exception {
        // cls needs a no-arg constructor, and obj must be a Map. Fields missing from the map keep
        // their initial values, and values are set as decoded, so an int field given a Long makes
        // Field.set throw.
        Object res = cls.getDeclaredConstructor().newInstance();
        Map map = (Map) obj;
        for (Field f : cls.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && map.containsKey(f.getName())) f.set(res, map.get(f.getName()));
        }
        return res;
    }
}
