// Stand-in for the help desk server that the handlers call, which can't be had here: a small working one on localhost, serving just what this code calls.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * A help desk that keeps its requests in memory. Every call must carry the technician key in an
 * authtoken or TECHNICIAN_KEY header. Without the v3 API (--no-v3) it serves only /sdpapi/admin/.
 * Prints a line for each request: method, URI as received, and the apiclient header when sent.
 */
public class HelpDeskServer implements HttpHandler {

    private static final String[] PRIORITIES = {"Low", "Medium", "High", "Urgent"};
    private static final Pattern REQUEST_PATH = Pattern.compile("/api/v3/requests/(\\d+)(/notes)?");

    private final String technicianKey;
    private final boolean v3;
    private final HttpServer server;
    private final Map<Integer, JSONObject> requests = new TreeMap<Integer, JSONObject>();
    private int lastId = 0;

    public HelpDeskServer(int port, String technicianKey, boolean v3) throws IOException {
        this.technicianKey = technicianKey;
        this.v3 = v3;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: HelpDeskServer PORT TECHNICIAN_KEY [--no-v3]");
            System.exit(2);
        }
        HelpDeskServer helpDesk = new HelpDeskServer(Integer.parseInt(args[0]), args[1], !(args.length > 2 && "--no-v3".equals(args[2])));
        System.out.println("Stand-in help desk on http://localhost:" + helpDesk.getPort() + (helpDesk.v3 ? "" : " without the v3 API"));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Headers headers = exchange.getRequestHeaders();
        String apiclient = headers.getFirst("apiclient");
        System.out.println(method + " " + exchange.getRequestURI() + (apiclient == null ? "" : " apiclient: " + apiclient));
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<String, String>();
        readParams(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(method) || "PUT".equals(method)) {
            readParams(read(exchange.getRequestBody()), params);
        }
        String key = headers.containsKey("authtoken") ? headers.getFirst("authtoken") : headers.getFirst("TECHNICIAN_KEY");
        if (!technicianKey.equals(key)) {
            send(exchange, 403, failed("4001", "Invalid technician key").toString(), "application/json");
        } else if (!v3 && path.startsWith("/api/v3/")) {
            send(exchange, 404, "Not Found: " + path, "text/plain");
        } else if ("/sdpapi/admin/priorities".equals(path) && "xml".equalsIgnoreCase(params.get("format"))) {
            send(exchange, 200, XML.toString(priorities(), "API"), "application/xml");
        } else {
            JSONObject answer;
            try {
                JSONObject input = new JSONObject(params.containsKey("input_data") ? params.get("input_data") : "{}");
                answer = answer(method, path, input);
            } catch (JSONException e) {
                answer = failed("4000", "Invalid input_data: " + e.getMessage()).put("http_code", 400);
            }
            int code = answer.has("http_code") ? (Integer) answer.remove("http_code") : 200;
            send(exchange, code, answer.toString(), "application/json");
        }
    }

    /** The JSON answer to a call; http_code in it, when there, is the HTTP code to send it with. */
    private JSONObject answer(String method, String path, JSONObject input) {
        Matcher requestPath = REQUEST_PATH.matcher(path);
        boolean get = "GET".equals(method);
        if (get && ("/api/v3/requests/priority".equals(path) || "/sdpapi/admin/priorities".equals(path))) {
            return priorities();
        } else if (get && "/api/v3/app_resources/build_info".equals(path)) {
            return success().put("result", new JSONObject().put("build_number", "1001").put("product_name", "Stand-in Help Desk"));
        } else if (get && "/api/v3/requests/metainfo".equals(path)) {
            TreeSet<String> fields = new TreeSet<String>();
            for (JSONObject request : requests.values()) {
                fields.addAll(request.keySet());
            }
            return success().put("metainfo", new JSONObject().put("fields", new JSONArray(fields)));
        } else if ("POST".equals(method) && "/api/v3/requests".equals(path)) {
            JSONObject request = input.getJSONObject("request").put("id", String.valueOf(++lastId));
            requests.put(lastId, request);
            return success().put("request", request).put("http_code", 201);
        } else if (!requestPath.matches() || !requests.containsKey(Integer.valueOf(requestPath.group(1)))) {
            return failed("4007", "Invalid URL").put("http_code", 404);
        }
        Integer id = Integer.valueOf(requestPath.group(1));
        JSONObject request = requests.get(id);
        if (requestPath.group(2) != null && "POST".equals(method)) {
            JSONObject note = input.getJSONObject("note");
            request.append("notes", note);
            return success().put("note", note).put("http_code", 201);
        } else if (requestPath.group(2) != null) {
            return failed("4007", "Invalid URL").put("http_code", 404);
        } else if ("PUT".equals(method)) {
            JSONObject fields = input.getJSONObject("request");
            for (String field : fields.keySet()) {
                request.put(field, fields.get(field));
            }
            if (fields.has("closure_info")) {
                request.put("status", new JSONObject().put("name", "Closed"));
            }
        } else if ("DELETE".equals(method)) {
            requests.remove(id);
            return success();
        }
        return success().put("request", request);
    }

    private static JSONObject priorities() {
        JSONArray priorities = new JSONArray();
        for (int i = 0; i < PRIORITIES.length; i++) {
            priorities.put(new JSONObject().put("id", String.valueOf(i + 1)).put("name", PRIORITIES[i]));
        }
        return success().put("priorities", priorities);
    }

    private static JSONObject success() {
        return new JSONObject().put("response_status", new JSONObject().put("status", "success").put("status_code", "2000"));
    }

    private static JSONObject failed(String statusCode, String message) {
        JSONObject messages = new JSONObject().put("status_code", statusCode).put("message", message);
        return new JSONObject().put("response_status", new JSONObject().put("status", "failed").put("status_code", "4000")
                .put("messages", new JSONArray().put(messages)));
    }

    private static void readParams(String encoded, Map<String, String> params) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, String body, String contentType) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
