/*
 * Runs the Restore, Dump, Query and Remove tools end to end through their main methods against an
 * in-memory mongo-java-server on a free local port. start writes mongodb.json with that address
 * before any test, and stop removes it, while a separate client seeds and checks data directly.
 * run swaps System.out and System.in so each tool's report and console answers can be checked.
 * Tests reset the tools' static fields, which persist between calls in one JVM.
 */
package pridalia.tools.mongo;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
* 四个工具通过main()访问进程内的mongo-java-server，由工作目录(target/)下的mongodb.json指定
*/
public class ToolsTest {

	static MongoServer Server;
	static MongoClient Client;

	/**
	 * Lets a tool's static main be passed as a method reference such as Restore::main while still
	 * allowing checked exceptions.
	 */
	interface Main {
		void run(String[] args) throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		Server = new MongoServer(new MemoryBackend());
		// Port 0 picks any free port, and the real port is read back on the next line.
		Server.bind("localhost", 0);
		String addr = "localhost:" + Server.getLocalAddress().getPort();
		// The config holds only servers, so the tools connect without credentials.
		Files.write(Paths.get("mongodb.json"), ("{\"servers\": [\"" + addr + "\"]}").getBytes(StandardCharsets.UTF_8));
		Client = new MongoClient(addr);
	}

	@AfterClass
	public static void stop() {
		Client.close();
		Server.shutdownNow();
		new File("mongodb.json").delete();
	}

	// 运行工具，返回标准输出
	static String run(Main main, String input, String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		// Stdin carries the scripted console answers, e.g. "N\n" to decline Remove's prompt.
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		try {
			main.run(args);
		} finally {
			// Stdout is restored in finally, so a failing tool does not leave later output
			// captured.
			System.setOut(out);
		}
		// This is decoded as UTF-8 to match the PrintStream, so the Chinese report text compares
		// correctly.
		return buf.toString("UTF-8");
	}

	static MongoCollection<Document> seed(String db, Document... docs) {
		// Each test uses its own database name because the server is shared across tests.
		MongoCollection<Document> col = Client.getDatabase(db).getCollection("items");
		col.insertMany(Arrays.asList(docs));
		return col;
	}

	static final String HEAD = "@@:{\"db\":\"r\",\"col\":\"items\",\"index\":[{\"name\":\"_id_\",\"key\":[\"_id\",1]},{\"name\":\"name_1\",\"key\":[\"name\",1]}]}";
	/**
	 * HAT covers every tagged type plus a nested list and map, true and null, so a
	 * restore-then-dump round trip exercises all of JsonCodec.
	 */
	static final String HAT = "++:{\"_id\":1,\"name\":\"帽子\",\"price\":9.5,\"stock\":{\"$t\":\"long\",\"$v\":5000000000},"
			+ "\"tags\":[\"red\",{\"w\":3}],\"img\":{\"$t\":\"bytes\",\"$v\":\"AQID\"},\"ref\":{\"$t\":\"objectid\",\"$v\":\"5f1d7a3b2c9e4a0012345678\"},"
			+ "\"match\":{\"$t\":\"pattern\",\"$v\":\"^H.*T$/2\"},\"sold\":true,\"note\":null}";

	@Test
	public void restoreThenDump() throws Exception {
		// 文档可以跨行
		String dump = HEAD + "\r\n" + HAT.replace(",\"img\"", ",\n  \"img\"") + "\r\n++:{\"_id\":2,\"name\":\"Tie\",\"price\":4.0}\r\n"
				+ "@@:{\"db\":\"r\",\"col\":\"users\"}\r\n++:{\"_id\":\"ann\",\"age\":30}\r\n";
		Files.write(Paths.get("in.dump"), dump.getBytes(StandardCharsets.UTF_8));
		String out = run(Restore::main, "", "in.dump");
		assertTrue(out, out.contains("r::items，索引：2，现有0，导入：2\n\tr::users，现有0，导入：1"));
		// These are the two indexes named in HEAD, _id_ and name_1.
		assertEquals(2, Client.getDatabase("r").getCollection("items").listIndexes().into(new java.util.ArrayList<>()).size());

		new File("out.dump").delete();
		// The filter price > 5 keeps the hat (9.5) and drops Tie (4.0), so one of two documents is
		// exported.
		out = run(Dump::main, "", "-index", "out.dump", "r", "items", "{'price':{'$gt':5}}");
		assertEquals("r::items，索引：2，共：1/2，导出：1\n", out);
		// The dump writes the hat on one line again, exactly matching HAT, which shows the long,
		// bytes, objectid and pattern values round-tripped.
		assertEquals("\r\n" + HEAD + "\r\n" + HAT + "\r\n", new String(Files.readAllBytes(Paths.get("out.dump")), StandardCharsets.UTF_8));
	}

	@Test
	public void query() throws Exception {
		seed("q", new Document("_id", 1).append("n", "a"), new Document("_id", 2).append("n", "b").append("v", 7L));
		// Both are cleared so values left by another test are not reused.
		Query.DBName = Query.ColName = Query.CsvFile = null;
		Query.Filter = null;
		String out = run(Query::main, "", "-sort", "{'_id':-1}", "q", "items", "{'_id':{'$gte':1}}");
		// Sorting _id descending puts document 2 first, and its Long 7 is printed in tagged form
		// with two-space indents.
		assertTrue(out, out.startsWith("{\n  \"_id\": 2,\n  \"n\": \"b\",\n  \"v\": {\n    \"$t\": \"long\",\n    \"$v\": 7\n  }\n}\n{\n  \"_id\": 1,"));
		assertTrue(out, out.contains("q::items，共：2/2，查看：2/1"));
	}

	@Test
	public void queryToCsv() throws Exception {
		seed("c", new Document("_id", 1).append("n", "帽\"子"), new Document("_id", 2).append("m", true));
		Query.DBName = Query.ColName = null;
		Query.Filter = null;
		// SortBy is set directly instead of with -sort, so rows come out as _id 1 then 2.
		Query.SortBy = new Document("_id", 1);
		new File("c.csv").delete();
		run(Query::main, "", "c", "items", "-to", "c.csv");
		List<String> lines = Files.readAllLines(Paths.get("c.csv"), Charset.forName("GBK"));
		// Absent fields are empty cells, values are quoted, and an embedded quote is doubled: 帽"子
		// becomes "帽""子".
		assertEquals(Arrays.asList("_id,m,n", "\"1\",,\"帽\"\"子\"", "\"2\",\"true\","), lines);
	}

	@Test
	public void remove() throws Exception {
		MongoCollection<Document> col = seed("rm", new Document("_id", 1), new Document("_id", 2), new Document("_id", 3));
		String out = run(Remove::main, "N\n", "rm", "items", "{'_id':{'$gt':1}}");
		assertTrue(out, out.contains("rm::items，共：3，删除：2, 是否确定? (Y)"));
		// Answering N leaves all 3 documents, although 2 match _id > 1.
		assertEquals(3, col.countDocuments());

		Remove.DBName = Remove.ColName = null;
		Remove.Filter = new Document();
		run(Remove::main, "Y\n", "rm", "items", "{'_id':{'$gt':1}}");
		// Answering Y deletes the 2 matches, leaving 1.
		assertEquals(1, col.countDocuments());
	}
}
