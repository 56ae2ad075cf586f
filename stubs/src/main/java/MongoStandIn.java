// Stand-in for a MongoDB server, which can't be installed here: de.bwaldvogel:mongo-java-server with
// its in-memory backend on localhost. Nothing is kept after it stops.

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    // arguments: [port]，默认27017
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on localhost:" + port + " (Ctrl+C stops it)");
        Thread.currentThread().join();
    }
}
