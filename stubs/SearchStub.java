// Stand-in for the search service, which can't be had here: answers POST /es/add on 127.0.0.1:10020
// and keeps each index's documents in memory. Run it on the project's classpath (stubs/start.sh does).
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hs.search.proto.GeneralSearchProto.AddRequest;
import com.hs.search.proto.ResultResponseProto.ResultResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchStub {

    private static final Logger log = LoggerFactory.getLogger(SearchStub.class);
    private static final Map<String, Map<String, JSONObject>> indices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 10020), 0);
        server.createContext("/es/add", exchange -> {
            int code = add(AddRequest.parseFrom(exchange.getRequestBody()));
            byte[] body = ResultResponse.newBuilder().setCode(code).build().toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    // 0: all stored, 1: doc_list is not a JSON array of objects, 2: a document lacks the id field.
    static synchronized int add(AddRequest request) {
        List<JSONObject> docs;
        try {
            docs = Objects.requireNonNull(JSON.parseArray(request.getDocList(), JSONObject.class));
        } catch (Exception e) {
            log.error("doc_list is not a JSON array of objects: " + e);
            return 1;
        }
        Map<String, JSONObject> index = indices.computeIfAbsent(request.getIndex(), name -> new ConcurrentHashMap<>());
        for (JSONObject doc : docs) {
            Object id = doc == null ? null : doc.get(request.getIdName());
            if (id == null) {
                log.error("Index " + request.getIndex() + ": document lacks " + request.getIdName() + ": " + doc);
                return 2;
            }
            index.put(String.valueOf(id), doc);
            log.info("Index " + request.getIndex() + ": stored id " + id + ", now " + index.size() + " documents");
        }
        return 0;
    }
}
