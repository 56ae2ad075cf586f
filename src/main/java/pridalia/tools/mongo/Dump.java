/*
 * Writes one MongoDB database, or a single collection of it, as text lines to a UTF-8 file that is
 * appended to rather than overwritten. main parses the arguments into static fields and connects
 * using the optional config file. It then calls dumpCol for each chosen collection. dumpCol writes
 * a COL header line holding a serialized Table, which carries the index list from getIndex when
 * -index is given. Unless -nodata is given, dumpCol also writes one DOC line per matching
 * document, sorted by _id. dumpCol and getIndex read MongoDBInst, DBName, Filter and the flags, so
 * main must set them first.
 */
package pridalia.tools.mongo;

import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import pridalia.ubsi.common.JsonCodec;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;

/**
* 导出mongodb数据库到指定文件
*/
public class Dump {

	/**
	 * These prefixes let a reader of the output tell a collection header line from a document
	 * line; each header is also preceded by an extra CRLF, which leaves a blank line before it.
	 */
	final static String COL = "@@:";	// 集合标记
	final static String DOC = "++:";	// 文档标记

	static String OutputFile = null;	// 输出文件名
	static String DBName = null;		// 库名
	static String ColName = null;		// 集合名
	static Document Filter = null;		// 查询条件
	static boolean HasIndex = false;	// 导出索引标记
	static boolean NoData = false;		// 不导出数据

	static MongoUtil.Config MongoDBConfig = null;	// mongodb访问配置
	static MongoClient MongoDBClient = null;		// mongodb访问对象
	static MongoDatabase MongoDBInst = null;		// mongodb数据库对象

	public static void main(String[] args) throws Exception {
		// Flags may appear in any position; every other argument fills output file, database,
		// collection and filter in that order, and positional arguments after the fourth are
		// ignored. For example, "out.txt mydb -index users" sets OutputFile=out.txt, DBName=mydb,
		// HasIndex=true and ColName=users.
		for (int i = 0; i < args.length; i++) {
			if ("-index".equalsIgnoreCase(args[i]))
				HasIndex = true;
			else if ("-nodata".equalsIgnoreCase(args[i]))
				NoData = true;
			else if (OutputFile == null)
				OutputFile = args[i];
			else if (DBName == null)
				DBName = args[i];
			else if (ColName == null)
				ColName = args[i];
			else if (Filter == null)
				Filter = new Document((Map)JsonCodec.fromJson(args[i]));
		}
		// DBName stays null when fewer than two positional arguments were given, so only usage is
		// printed and no connection is made.
		if (DBName == null) {
			System.out.println("\njava " + Dump.class.getName() + " [-index] [-nodata] output_file db_name [collection_name] [query_filter]\n");
			System.out.println("将mongodb数据导出到指定文件中：(仅支持ubsi标准数据类型及json转义语法)");
			System.out.println("\t当前目录下如果没有" + MongoUtil.CONFIG_FILE + ", 则默认localhost:27017");
			System.out.println("\t\t" + MongoUtil.CONFIG_FILE + " 文件格式如下：");
			System.out.println("\t\t{");
			System.out.println("\t\t\t\"servers\": " + MongoUtil.ServerComment + ",");
			System.out.println("\t\t\t\"auth\": " + MongoUtil.AuthComment + "，可以没有");
			System.out.println("\t\t}");
			System.out.println("\t-index参数表示导出表的索引");
			System.out.println("\t-nodata参数表示不导出表的数据");
			System.out.println("\tcollection_name参数如果没有则导出所有表");
			System.out.println("\tquery_filter参数是mongo语法的查询条件，例如：{'no':{'$gte':10}}，注：JSON中的\"应该用'代替，且不能有空格");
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
			// 导出集合
			try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(OutputFile, true), "UTF-8")) {
				List<String> cols = MongoDBInst.listCollectionNames().into(new ArrayList<String>());
				if (ColName != null) {
					// A named collection that is not in the listed names is skipped without any
					// output, so the file gets nothing appended.
					if (cols.contains(ColName))
						dumpCol(osw, ColName);
				} else
					for (String colName : cols)
						dumpCol(osw, colName);
				osw.flush();
			}
		} catch (Exception e) {
			// Errors are only printed; the finally block still closes the client if it was
			// created.
			e.printStackTrace();
		} finally {
			if (MongoDBClient != null)
				MongoDBClient.close();
		}
	}

	/**
	* 索引定义
	*/
	public static class Index {
		public String name;		// 索引名
		/**
		 * Holds field names and their index values alternately, so an index on {a:1, b:-1} becomes
		 * ["a", 1, "b", -1].
		 */
		public List key = new ArrayList();	// 索引字段
	}

	/**
	* 集合定义
	*/
	public static class Table {
		public String db = null;	// 库名
		public String col = null;	// 集合名
		/**
		 * Left null unless -index was given, because dumpCol only fills it when HasIndex is set.
		 */
		public List index = null;	// 索引定义
	}

	/**
	* 导出集合
	*/
	static void dumpCol(OutputStreamWriter osw, String colName) throws Exception {
		// The progress line is built with print calls and ended by the println at the end of the
		// method.
		System.out.print(DBName + "::" + colName);
		// 导出标记
		Table table = new Table();
		table.db = DBName;
		table.col = colName;
		// 导出索引
		MongoCollection col = MongoDBInst.getCollection(colName);
		if (HasIndex) {
			table.index = getIndex(col);
			System.out.print("，索引：" + table.index.size());
		}
		osw.write("\r\n" + COL + JsonCodec.toJson(table).toString() + "\r\n");
		// 导出数据
		long all = col.countDocuments();
		long export = (Filter == null) ? all : col.countDocuments(Filter);
		System.out.print("，共：" + export + "/" + all);
		if (!NoData) {
			System.out.print("，导出：");
			long count = 0;
			FindIterable iter = (Filter == null) ? col.find() : col.find(Filter);
			// Sorting on _id gives the same document order on every run with the same data;
			// try-with-resources closes the cursor even if a write fails.
			try (MongoCursor cursor = iter.sort(new Document("_id", 1)).iterator()) {
				while (cursor.hasNext()) {
					Document doc = (Document)cursor.next();
					osw.write(DOC + JsonCodec.toJson(doc).toString() + "\r\n");
					count++;
				}
			}
			System.out.println(count);
		} else
			System.out.println();
	}

	/**
	* 获取索引定义
	*/
	static List getIndex(MongoCollection col) {
		List res = new ArrayList();
		// Each entry from listIndexes supplies its name and its key document; the key fields are
		// flattened in the order the key document iterates them.
		MongoCursor cursor = col.listIndexes().iterator();
		while (cursor.hasNext()) {
			Document doc = (Document)cursor.next();
			Index index = new Index();
			index.name = doc.getString("name");
			doc = (Document)doc.get("key");
			for (String key : doc.keySet()) {
				index.key.add(key);
				index.key.add(doc.get(key));
			}
			res.add(index);
		}
		cursor.close();
		return res;
	}
}
