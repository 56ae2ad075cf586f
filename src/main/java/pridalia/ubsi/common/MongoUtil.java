/*
 * Builds a MongoDB client from a Config holding a server list and optional credentials, and
 * prepares collections with their indexes. The client's codec registry reads stored regular
 * expressions as java.util.regex.Pattern, the type Codec and JsonCodec accept, instead of the
 * driver's own regex class.
 */
package pridalia.ubsi.common;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import org.bson.BsonType;
import org.bson.codecs.BsonTypeClassMap;
import org.bson.codecs.DocumentCodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.conversions.Bson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 *  mongodb访问工具
 */
public class MongoUtil {

    public static final String CONFIG_FILE = "mongodb.json";     // 配置文件名
    /**
     * These strings show the JSON shape expected for the servers and auth entries of the config.
     */
    public static final String ServerComment = "[\"localhost:27017\", ...]";
    public static final String AuthComment = "{\"user\": \"用户名\", \"password\": \"密码\", \"db\": \"用户所在的库，默认为db_name\"}";

    // 认证信息
    public static class Auth {
        public String user;
        public String password;
        /**
         * This is the authentication database; null means the dbName passed to getMongoClient.
         */
        public String db;
    }

    // mongodb访问配置
    public static class Config {
        public List<String> servers;        // "host:port"
        public Auth auth;
    }

    // 创建mongodb客户端，没有配置时访问localhost:27017
    public static MongoClient getMongoClient(Config config, String dbName) {
        List<ServerAddress> addrs = new ArrayList<>();
        if (config != null && config.servers != null) {
            // ServerAddress parses each "host:port" string; a bare host uses the driver's default
            // port.
            for (String server : config.servers) addrs.add(new ServerAddress(server));
        }
        // A missing or empty list falls back to the local default.
        if (addrs.isEmpty()) addrs.add(new ServerAddress("localhost", 27017));
        // 正则表达式读出为Pattern（ubsi标准数据类型）
        MongoClientOptions options = MongoClientOptions.builder().codecRegistry(CodecRegistries.fromRegistries(
                CodecRegistries.fromProviders(new DocumentCodecProvider(new BsonTypeClassMap(
                        Collections.singletonMap(BsonType.REGULAR_EXPRESSION, Pattern.class)))),
                MongoClient.getDefaultCodecRegistry())).build();
        // The custom provider is listed first, so its Document codec (regex to Pattern) wins, and
        // the default registry supplies every other codec. Without auth the client connects with
        // no credential.
        if (config == null || config.auth == null) return new MongoClient(addrs, options);
        Auth auth = config.auth;
        // auth.password must be non-null here.
        MongoCredential credential = MongoCredential.createCredential(auth.user,
                auth.db == null ? dbName : auth.db, auth.password.toCharArray());
        return new MongoClient(addrs, credential, options);
    }

    // 创建集合（不存在时）及索引，col = {colName, List<Bson> keys}
    public static void createCollectionAndIndex(MongoDatabase db, Object[] col) {
        String name = (String) col[0];
        // Existing names are listed first because the server rejects createCollection for a name
        // that already exists.
        if (!db.listCollectionNames().into(new ArrayList<String>()).contains(name)) db.createCollection(name);
        MongoCollection collection = db.getCollection(name);
        // col[1] must be a List<Bson> of index key documents, such as those built by Util.toBson.
        for (Bson key : (List<Bson>) col[1]) collection.createIndex(key);
    }
}
