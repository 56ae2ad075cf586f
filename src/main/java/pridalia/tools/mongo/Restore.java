/*
 * Restores MongoDB collections from the dump text files named on the command line. Each file is
 * read as a series of records that begin with either a collection-declaration prefix or a document
 * prefix, followed by JSON. A declaration points the shared static client, database and collection
 * at a target and creates any declared indexes the collection lacks. Each following document
 * record is upserted into that collection by its _id. ColCount ties the two together: it counts
 * documents since the last declaration and is printed when the next declaration or the end of the
 * file closes that collection.
 */
package pridalia.tools.mongo;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ReplaceOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.JsonCodec;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;

public class Restore {

    static MongoUtil.Config MongoDBConfig = null;                  // MongoDB配置
    /**
     * Created once, on the first declaration, and closed in main's finally block after all files
     * are done.
     */
    static MongoClient      MongoDBClient = null;                  // MongoDB客户端实例
    static MongoDatabase    MongoDBInst = null;                    // MongoDB数据库实例
    /**
     * Set only by processCol and not reset between files, so document records go to whatever
     * collection was declared last, even in an earlier file.
     */
    static MongoCollection  MongoCol = null;                       // MongoCollection实例
    /**
     * -1 means no collection is open for counting; 0 or more is the number of documents upserted
     * into the current collection.
     */
    static int              ColCount = -1;

    // arguments: dump_file1 ...
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("\njava pridalia.tools.mongo.Restore dump_file1 ...\n");
            System.out.println("mongodb数据导入：(仅支持ubsi标准数据类型及json转义语法)");
            System.out.println("\t当前目录下如果没有" + MongoUtil.CONFIG_FILE + ", 则默认localhost:27017");
            System.out.println("\t\t" + MongoUtil.CONFIG_FILE + " 文件格式如下：");
            System.out.println("\t\t{");
            System.out.println("\t\t\t\"servers\": " + MongoUtil.ServerComment + ",");
            System.out.println("\t\t\t\"auth\": " + MongoUtil.AuthComment + "，可以没有");
            System.out.println("\t\t}");
            return;
        }

        try {
            // The config is read once before any file, and any exception stops all remaining
            // files, leaving only the printed stack trace.
            MongoDBConfig = (MongoUtil.Config)Util.readJsonFile(new File(MongoUtil.CONFIG_FILE), MongoUtil.Config.class);

            // 处理全部文件
            for (int i = 0; i < args.length; i++) {
                restore(args[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (MongoDBClient != null) MongoDBClient.close();
        }
    }

    // 数据恢复
    static void restore(String fileName) throws Exception {
        System.out.println("\n" + fileName + "：");

        String strbuf = "";
        String strline;
        // Lines are trimmed and blank ones skipped; a record may span several lines, and a new
        // record is recognized only by a line starting with a prefix directly followed by '{'.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            while ((strline = reader.readLine()) != null) {
                strline = strline.trim();
                if (strline.isEmpty()) continue;

                if (strline.startsWith(Dump.COL + "{") || strline.startsWith(Dump.DOC + "{")) {
                    // 开始一条记录：表字段声明或数据文档
                    // 处理之前的记录
                    if (!strbuf.isEmpty()) process(strbuf);

                    // 保存数据
                    strbuf = strline;
                } else {
                    // 继续上一条数据
                    if (strbuf.isEmpty()) throw new Exception("文件格式非法：" + strline);
                    // The trimmed line is appended with no separator, so whitespace at the line
                    // break is lost.
                    strbuf += strline;
                }
            }
        }

        // 处理最后一条记录
        if (!strbuf.isEmpty()) process(strbuf);
        // Prints the last collection's count and resets to -1 so the next file's first declaration
        // does not print it again.
        if (ColCount >= 0) {
            System.out.println(ColCount);
            ColCount = -1;
        }
    }

    // 处理一条记录
    static void process(String line) throws Exception {
        Map map = (Map)JsonCodec.fromJson(line.substring(Dump.COL.length()));
        if (line.startsWith(Dump.COL)) {
            // 表字段声明
            processCol((Dump.Table)Codec.toType(map, Dump.Table.class));
        } else if (line.startsWith(Dump.DOC)) {         // 写入数据
            processDoc(map);
        }
    }

    static void processCol(Dump.Table table) throws Exception {
        // db and col must both be non-blank; index is optional.
        if (table.db == null || table.col == null || table.db.trim().isEmpty() || table.col.trim().isEmpty()) {
            throw new Exception("表声明非法：" + JsonCodec.toJson(table));
        }

        // 开始一个表声明
        if (MongoDBClient == null) {
            // The client is connected using the first declared database name and then reused for
            // every later database.
            MongoDBClient = MongoUtil.getMongoClient(MongoDBConfig, table.db);      // 连接数据库
        }
        // The database handle is fetched again only when the declared database differs from the
        // current one.
        if (MongoDBInst == null || ! table.db.equals(MongoDBInst.getName())) {
            MongoDBInst = MongoDBClient.getDatabase(table.db);
        }
        MongoCol = MongoDBInst.getCollection(table.col);

        // A count of 0 or more belongs to the previous collection, so it finishes that
        // collection's output line first.
        if (ColCount >= 0) System.out.println(ColCount);
        System.out.print("\t" + table.db + "::" + table.col);
        ColCount = 0;

        // Each index entry is a map with a name and a key list; entries whose name already exists
        // are skipped, and the rest are converted with Util.toBson and passed as a {collection
        // name, index list} pair.
        if (table.index != null) {
            // 创建缺少的表或索引
            int idx_count = table.index.size();
            System.out.print("，索引：" + idx_count);
            if (idx_count > 0) {            // 有索引声明时处理
                List<Bson> new_idx = new ArrayList<>();
                // Existing indexes are compared by name only, so a declared index with a matching
                // name but different keys is not recreated.
                List<Document> cur_idx = (List)MongoCol.listIndexes().into(new ArrayList<>());
                for (Object o : table.index) {
                    String idx_name = (String) ((Map) o).get("name");
                    for (Document doc : cur_idx) {
                        if (doc.getString("name").equals(idx_name)) {
                            idx_name = null;
                            break;
                        }
                    }

                    if (idx_name != null) {
                        new_idx.add(Util.toBson(((List) ((Map) o).get("key")).toArray()));
                    }
                }

                if (new_idx.size() > 0) {
                    MongoUtil.createCollectionAndIndex(MongoDBInst, new Object[]{table.col, new_idx});
                }
            }
        }
        System.out.print("，现有" + MongoCol.countDocuments() + "，导入：");
    }

    // 写入数据
    static void processDoc(Map map) throws Exception {
        // Document records before any declaration are rejected.
        if (MongoCol == null) {
            throw new Exception("表声明缺失!");
        }

        // 保证_id字段
        Object id = map.get("_id");
        // _id is the match key for the upsert, so a stored document with the same _id is replaced
        // entirely and otherwise a new one is inserted.
        if (id == null) {
            throw new Exception("数据_id缺失：" + JsonCodec.toJson(map).toString());
        }

        // 存在时替换，不存在时创建
        MongoCol.replaceOne(new Document("_id", id), map, new ReplaceOptions().upsert(true));

        ColCount += 1;
    }

}
