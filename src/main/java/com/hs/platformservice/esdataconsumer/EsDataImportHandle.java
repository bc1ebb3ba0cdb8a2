/*
 * Serialises a batch of JSON objects into one JSON array string and posts it, inside a protobuf
 * AddRequest, to a search service on the local host. importDataToEs fixes the index name and the
 * id field name and passes the work to addDoc. addDoc builds the request, sends it, and reduces
 * the HTTP status and the protobuf result code to one boolean. Each addDoc call creates and closes
 * its own HTTP client, so calls share no connection state.
 */
package com.hs.platformservice.esdataconsumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hs.search.proto.GeneralSearchProto;
import com.hs.search.proto.ResultResponseProto;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EsDataImportHandle {
    private static final Logger log = LoggerFactory.getLogger(EsDataImportHandle.class);

    /**
     * Sends the whole batch as one JSON array. Returns true only when the search service stored it;
     * addDoc prints failures to standard output instead of throwing.
     */
    static boolean importDataToEs(List<JSONObject> values) throws Exception {

        // For example, two objects with ids 1 and 2 become one array string of the form
        // [{"id":1,...},{"id":2,...}]. The whole batch is logged at info level before it is sent.
        String jsonData = JSON.toJSONString(values);
        log.info("The data to send to ES: " + jsonData);

        return addDoc("gen-search-test", "id", jsonData);
    }

    // Sends the documents as a protobuf AddRequest to the local search service.
    public static boolean addDoc(String index, String idName, String json) throws Exception {
        // The finally block closes this per-call client whether the request succeeds, fails or
        // throws.
        CloseableHttpClient httpClient = HttpClients.createDefault();

        try {
            // The host and port are fixed, so requests only reach a service listening on loopback
            // port 10020.
            URI uri = new URI("http", null, "127.0.0.1", 10020, "/es/add", "", null);
            HttpPost post = new HttpPost(uri);
            GeneralSearchProto.AddRequest.Builder builder = GeneralSearchProto.AddRequest.newBuilder();

            builder.setIndex(index);
            builder.setIdName(idName);
            builder.setDocList(json);

            // The body holds the serialised AddRequest bytes, and the Content-Type header marks
            // them as protobuf.
            post.setEntity(new ByteArrayEntity(builder.build().toByteArray()));
            post.setHeader("Content-Type", "application/x-protobuf");
            HttpResponse response = httpClient.execute(post);

            // Success needs both HTTP 200 and a result code of 0 in the parsed protobuf body. Any
            // other status or code falls through to return false.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                ResultResponseProto.ResultResponse resp = ResultResponseProto.ResultResponse.parseFrom(response.getEntity().getContent());
                if (resp.getCode() == 0) {
                    System.out.println("success");
                    return true;
                } else {
                    System.out.println("\u748b\u51aa\u6564\u6fb6\u8fab\u89e6");
                }
            } else {
                System.out.println(response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            // Exceptions from building, sending or parsing are printed and swallowed. The declared
            // throws clause therefore only comes into play if httpClient.close in the finally
            // block throws.
            System.out.println(e);
        } finally {
            httpClient.close();
        }
        return false;
    }

}
