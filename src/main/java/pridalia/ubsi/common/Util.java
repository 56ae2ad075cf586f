/*
 * Small helpers: one loads a UTF-8 JSON file into a Gson-mapped object, and the other builds an
 * ordered BSON Document from a flat key/value array.
 */
package pridalia.ubsi.common;

import com.google.gson.Gson;
import org.bson.Document;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 *  常用工具
 */
public class Util {

    // 读取JSON文件(UTF-8)并转换为指定类的对象，文件不存在时返回null
    public static Object readJsonFile(File file, Class cls) throws Exception {
        if (!file.exists()) return null;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, cls);
        }
    }

    // [name, value, name, value, ...] 转换为有序的Document
    public static Document toBson(Object[] kv) {
        Document doc = new Document();
        // Pairs are read two at a time and an odd trailing element is ignored, so ["a",1,"b"]
        // gives {a:1}. Keys must be Strings.
        for (int i = 0; i + 1 < kv.length; i += 2) doc.append((String) kv[i], kv[i + 1]);
        return doc;
    }
}
