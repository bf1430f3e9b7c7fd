// Stand-in for the monitoring program's HTTP helper, which can't be had here: a small working replacement on HttpURLConnection.
package com.manageengine.eum.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Sends one HTTP request and answers a map: "responsecode" (the HTTP code as a String) and
 * "htmlresponse" (the body); when no answer came, "responsecode" "0" with "errorCode" "5301"
 * (connection refused) or "5110" (closed with no answer), or "responsecode" "613" (read timed out).
 */
public class URLDatacollectorUtil {

    private HashMap<String, String> headers = new HashMap<String, String>();
    private String method = "G";
    private Map<String, String> params = new HashMap<String, String>();
    private boolean encoded = false;

    /** No caller shows what the flag does; it is kept and nothing acts on it. */
    public URLDatacollectorUtil(boolean flag) {
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /** True when the parameter values are already URL-encoded. */
    public void encodedPostPayload(boolean encoded) {
        this.encoded = encoded;
    }

    /** method: G, P, U or D; G and D send the parameters in the query, P and U as a form body. */
    public void setFormSubmissionData(String method, Map<String, String> params) {
        this.method = method;
        this.params = params;
    }

    public HashMap<String, Object> getData(String host, int port, boolean ssl, String user, String password, String urlPath,
            boolean proxyRequired, Properties proxyProps) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(param.getKey()).append('=')
                    .append(encoded ? param.getValue() : URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        boolean inBody = "P".equals(method) || "U".equals(method);
        if (!inBody && form.length() > 0) {
            urlPath += (urlPath.contains("?") ? "&" : "?") + form;
        }
        URL url = new URL(ssl ? "https" : "http", host, port, urlPath);
        HttpURLConnection conn;
        if (proxyRequired) {
            conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(proxyProps.getProperty("host"), Integer.parseInt(proxyProps.getProperty("port")))));
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod("P".equals(method) ? "POST" : "U".equals(method) ? "PUT" : "D".equals(method) ? "DELETE" : "GET");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        HashMap<String, Object> responseMap = new HashMap<String, Object>();
        try {
            if (inBody) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            responseMap.put("responsecode", String.valueOf(code));
            responseMap.put("htmlresponse", read(code >= 400 ? conn.getErrorStream() : conn.getInputStream()));
        } catch (ConnectException e) {
            responseMap.put("responsecode", "0");
            responseMap.put("errorCode", "5301");
        } catch (SocketTimeoutException e) {
            responseMap.put("responsecode", "613");
        } catch (SocketException e) {
            responseMap.put("responsecode", "0");
            responseMap.put("errorCode", "5110");
        } finally {
            conn.disconnect();
        }
        return responseMap;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
