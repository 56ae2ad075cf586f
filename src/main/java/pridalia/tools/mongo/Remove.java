/*
 * Deletes the documents that match a filter from one collection, after asking for confirmation on
 * the console. main takes the database, the collection and an optional filter. Without a filter,
 * Filter stays an empty Document, which matches every document. The tool counts all documents and
 * the matching ones, shows both, and proceeds only on an exact "Y" reply. It then runs deleteMany
 * and reports the elapsed time.
 */
package pridalia.tools.mongo;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;

import org.bson.Document;

import pridalia.ubsi.common.JsonCodec;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;

/**
* mongodb数据删除
*/
public class Remove {

	static String DBName = null;	// 库名
	static String ColName = null;	// 集合名
	/**
	 * Starts as an empty Document, which matches everything, so omitting the filter targets the
	 * whole collection.
	 */
	static Document Filter = new Document();	// 查询条件

	static MongoUtil.Config MongoDBConfig = null;	// mongodb访问配置
	static MongoClient MongoDBClient = null;		// mongodb访问对象
	static MongoDatabase MongoDBInst = null;		// mongodb数据库对象

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			// A later argument replaces the filter only while it is still empty, so further
			// arguments are ignored once a non-empty filter is set.
			if (DBName == null)
				DBName = args[i];
			else if (ColName == null)
				ColName = args[i];
			else if (Filter.isEmpty())
				Filter = new Document((Map)JsonCodec.fromJson(args[i]));
		}
		if (ColName == null) {
			System.out.println("\njava " + Remove.class.getName() + " db_name collection_name [query_filter]\n");
			System.out.println("mongodb数据删除：(仅支持ubsi标准数据类型及json转义语法)");
			System.out.println("\t当前目录下如果没有" + MongoUtil.CONFIG_FILE + ", 则默认localhost:27017");
			System.out.println("\t\t" + MongoUtil.CONFIG_FILE + " 文件格式如下：");
			System.out.println("\t\t{");
			System.out.println("\t\t\t\"servers\": " + MongoUtil.ServerComment + ",");
			System.out.println("\t\t\t\"auth\": " + MongoUtil.AuthComment + "，可以没有");
			System.out.println("\t\t}");
			System.out.println("\tquery_filter参数表示查询条件，例如：{'no':{'$gte':10}}，注：JSON中的\"应该用'代替，且不能有空格");
			System.out.println("\t    如果需要使用正则表达式，参考语法：");
			System.out.println("\t    {'$t':'pattern','$v':'^H.*T$/2'} // 0:大小写敏感, 2:大小写不敏感");
			return;
		}
		try {
			// mongodb配置
			MongoDBConfig = (MongoUtil.Config)Util.readJsonFile(new File(MongoUtil.CONFIG_FILE), MongoUtil.Config.class);
			// 连接数据库
			MongoDBClient = MongoUtil.getMongoClient(MongoDBConfig, DBName);
			MongoDBInst = MongoDBClient.getDatabase(DBName);
			MongoCollection col = MongoDBInst.getCollection(ColName);
			// 删除提示
			long total = col.countDocuments();
			// This count is taken before confirmation and is the figure shown both in the prompt
			// and after deletion.
			long removed = col.countDocuments(Filter);
			BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
			System.out.print("\n" + DBName + "::" + ColName + "，共：" + total + "，删除：" + removed + ", 是否确定? (Y) ");
			String str = input.readLine();
			// Only an exact uppercase Y continues; "y", "yes" or end of input (null) returns
			// without deleting, and the finally block still closes the client.
			if (!"Y".equals(str))
				return;
			// 删除
			long time = System.currentTimeMillis();
			col.deleteMany(Filter);
			time = System.currentTimeMillis() - time;
			// removed repeats the count taken before deleteMany, because the result returned by
			// deleteMany is not read.
			System.out.print("\n" + DBName + "::" + ColName + "，共：" + total + "，删除：" + removed + ", 耗时：" + time + "ms");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (MongoDBClient != null)
				MongoDBClient.close();
		}
	}
}
