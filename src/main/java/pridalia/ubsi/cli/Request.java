/*
 * Pretty-prints a JSON tree to standard output, keeping null members and leaving HTML characters
 * unescaped.
 */
package pridalia.ubsi.cli;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

/**
 *  命令行请求工具
 */
public class Request {

    // 缩进格式输出JSON
    public static void printJson(JsonElement json) {
        System.out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create().toJson(json));
    }
}
