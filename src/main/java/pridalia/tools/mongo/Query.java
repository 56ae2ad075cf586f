/*
 * Reads a page of documents from one collection, then either prints each one as JSON or writes
 * them all to a GBK-encoded CSV file. main parses the options into static fields, connects using
 * the config file, and counts both all documents and the documents that match. It then runs find
 * with sort, skip and limit. Without -to, each document is printed as it arrives. With -to, the
 * documents and the union of their field names are buffered and passed to toCsv. toCsv reads
 * CsvFile from the static field. The run ends with a summary of counts and elapsed time.
 */
package pridalia.tools.mongo;

import com.google.gson.Gson;
import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

import pridalia.ubsi.cli.Request;
import pridalia.ubsi.common.JsonCodec;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;

/**
* mongodb数据查询
*/
public class Query {

	static String DBName = null;	// 库名
	static String ColName = null;	// 集合名
	static Document Filter = null;	// 查询条件
	static Document SortBy = new Document("_id", 1);	// 排序方式
	static int Skip = 0;		// 跳过的记录数
	static int Limit = 100;		// 获取的记录数
	static String CsvFile = null;	// 导出CSV文件

	static MongoUtil.Config MongoDBConfig = null;	// mongodb访问配置
	static MongoClient MongoDBClient = null;		// mongodb访问对象
	static MongoDatabase MongoDBInst = null;		// mongodb数据库对象

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			// Each option flag takes the next argument as its value and advances i past it, so the
			// value must directly follow the flag; the remaining arguments fill database,
			// collection and filter in order.
			if ("-sort".equalsIgnoreCase(args[i]))
				SortBy = new Document((Map)JsonCodec.fromJson(args[++i]));
			else if ("-skip".equalsIgnoreCase(args[i]))
				Skip = Integer.parseInt(args[++i]);
			else if ("-limit".equalsIgnoreCase(args[i]))
				Limit = Integer.parseInt(args[++i]);
			else if ("-to".equalsIgnoreCase(args[i]))
				CsvFile = args[++i];
			else if (DBName == null)
				DBName = args[i];
			else if (ColName == null)
				ColName = args[i];
			else if (Filter == null)
				Filter = new Document((Map)JsonCodec.fromJson(args[i]));
		}
		// Both database and collection are required; with fewer than two positional arguments only
		// the usage text is printed.
		if (ColName == null) {
			System.out.println("\njava " + Query.class.getName() + " [-sort sort_by] [-skip n] [-limit n] db_name collection_name [query_filter] [-to csv_file]\n");
			System.out.println("mongodb数据查询：(仅支持ubsi标准数据类型及json转义语法)");
			System.out.println("\t当前目录下如果没有" + MongoUtil.CONFIG_FILE + ", 则默认localhost:27017");
			System.out.println("\t\t" + MongoUtil.CONFIG_FILE + " 文件格式如下：");
			System.out.println("\t\t{");
			System.out.println("\t\t\t\"servers\": " + MongoUtil.ServerComment + ",");
			System.out.println("\t\t\t\"auth\": " + MongoUtil.AuthComment + "，可以没有");
			System.out.println("\t\t}");
			System.out.println("\t-sort参数表示排序方式，sort_by是JSON格式，默认{'_id':1}");
			System.out.println("\t-skip参数表示跳过的记录数，默认" + Skip);
			System.out.println("\t-limit参数表示获取的记录数，默认" + Limit);
			System.out.println("\t-to参数表示将数据导出到指定的CSV文件(GBK编码)");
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
			// 查询数据
			int count = 0;
			long time = System.currentTimeMillis();
			MongoCollection col = MongoDBInst.getCollection(ColName);
			long all = col.countDocuments();
			long show = (Filter == null) ? all : col.countDocuments(Filter);
			FindIterable iter = (Filter == null) ? col.find() : col.find(Filter);
			// With the defaults this returns the first 100 documents by ascending _id; with -skip
			// 200 -limit 50 it returns the 201st through 250th documents in sort order.
			iter.sort(SortBy).skip(Skip).limit(Limit);
			List<Document> csv_data = new ArrayList<>();	// csv缓存数据
			// The union of all keys becomes the column set, so a document lacking a field gets an
			// empty cell in that column.
			Set<String> csv_field = new HashSet<>();		// csv字段集合，由于可能字段不统一，所以先读取所有数据才能确定，因此也得占用大量内存
			try (MongoCursor cursor = iter.iterator()) {
				while (cursor.hasNext()) {
					Document doc = (Document)cursor.next();
					if (CsvFile == null)
						Request.printJson(JsonCodec.toJson(doc));
					else {
						csv_data.add(doc);
						csv_field.addAll(doc.keySet());
					}
					count++;
				}
			}
			// When no documents came back, the field set is empty and toCsv returns without
			// creating the file.
			if (CsvFile != null)
				toCsv(csv_field, csv_data);
			time = System.currentTimeMillis() - time;
			// count/(Skip+1) shows how many documents were returned and the 1-based position of
			// the first one; for example, 50 results after -skip 200 prints 50/201.
			System.out.println("\n" + DBName + "::" + ColName + "，共：" + show + "/" + all + "，查看：" + count + "/" + (Skip + 1) + "，耗时：" + time + "ms");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (MongoDBClient != null)
				MongoDBClient.close();
		}
	}

	/**
	* 导出CSV文件(GBK编码)
	*/
	static void toCsv(Set<String> fields, List<Document> datas) throws Exception {
		// No field names means nothing was buffered, so no file is opened or created.
		if (fields.isEmpty())
			return;
		try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(CsvFile), "GBK")) {
			Object[] flist = fields.toArray();
			// Sorting fixes the column order, and the header and every row use this same array, so
			// the cells line up with their headers.
			Arrays.sort(flist);	// 字段定义排序

			// CSV文件头
			StringBuffer sb = new StringBuffer((String)flist[0]);
			for (int i = 1; i < flist.length; i++)
				sb.append(",").append(flist[i]);
			sb.append("\r\n");
			osw.write(sb.toString());
			// CSV文件内容，字段值先用json格式表示，然后对其中的\"转为""，整个内容外部再加""
			Gson gson = new Gson();
			for (Document doc : datas) {
				// One buffer is reused, so it must be cleared before each row.
				sb.setLength(0);
				for (int i = 0; i < flist.length; i++) {
					// A missing or null value appends nothing, which leaves the cell empty between
					// its separators; the last column ends with CRLF instead of a comma.
					Object v = doc.get(flist[i]);
					if (v != null) {
						// For a string value He said "hi", Gson gives "He said \"hi\"". Stripping
						// the outer quotes and turning \" into "" yields He said ""hi"", which is
						// then wrapped in quotes. Other JSON escapes stay as Gson wrote them.
						String s = gson.toJson(v);
						if (s.charAt(0) == '\"')
							s = s.substring(1, s.length() - 1);
						s = s.replaceAll("\\\\\"", "\"\"");
						sb.append("\"" + s + "\"");
					}
					sb.append((i == flist.length - 1) ? "\r\n" : ",");
				}
				osw.write(sb.toString());
			}
		}
	}
}
