/*
 * Answers the library's pay requests from a single instance per JVM: start builds it on the first
 * call, and later calls return that same server whatever arguments they pass. The constructor
 * binds one HTTP and one HTTPS listener, and both route every path to handle. handle decodes the
 * query, appends the path to log and replaces that path's entry in params. It then serves the apk
 * at the plugin path or the text that answer builds. Any other path, or a failure while building
 * the body, gets a 404 with no body, while each body it serves is recorded in answers.
 */
package com.lf.pay.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.lf.controler.tools.MyEncryption;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the pay server (www.payhost.example, pay.example): a billing service, not rebuilt; it takes no money.
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 with the self-signed key stubs/pay.p12 (the JVM's trust store);
 * stubs/hosts points the names here. Each answer is computed from its request's params, and a request that lacks
 * one of the params the library sends gets an empty answer. It keeps what it was asked for the tests to read.
 */
public class PayServer {

    private static PayServer sRunning;

    public final String packageName;
    public final String activityName;
    public final String downUrl;
    private final byte[] mApk;
    /** the paths asked, in order */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** each path's last params and answer */
    public final Map<String, Map<String, String>> params = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    public final Map<String, String> answers = Collections.synchronizedMap(new HashMap<String, String>());

    /** Starts the server once for this JVM, with the pay plugin's config and apk, and gives the running one. */
    public static synchronized PayServer start(String packageName, String activityName, byte[] apk) throws Exception {
        if (sRunning == null) {
            sRunning = new PayServer(packageName, activityName, apk);
        }
        return sRunning;
    }

    private PayServer(String packageName, String activityName, byte[] apk) throws Exception {
        this.packageName = packageName;
        this.activityName = activityName;
        this.downUrl = "http://pay.example/plugin/" + packageName + ".apk";
        mApk = apk;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        log.add(path);
        params.put(path, query);
        byte[] body;
        try {
            body = path.equals("/plugin/" + packageName + ".apk") ? mApk : answer(path, query).getBytes("UTF-8");
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            answers.put(path, new String(body, "UTF-8"));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String answer(String path, Map<String, String> query) throws Exception {
        switch (path) {
            case "/pay/pay_config.json":
                return new JSONObject().put("plugin", new JSONObject().put("package_name", packageName)
                        .put("activity_name", activityName).put("down_ur", downUrl)).toString();
            case "/pay/alipayReturn.json": {
                String order = join(query, "\"", "appKey", "user_id", "subject", "body", "price", "goods_id", "out_trade_no");
                return new JSONObject().put("message", order.isEmpty() ? "" : order + "&sign=\"" + MyEncryption.genMD5(order) + "\"").toString();
            }
            case "/pay/wxAlipayReturn.json": {
                String order = join(query, "", "appKey", "user_id", "body", "detail", "total_fee", "spbill_create_ip", "goods_id", "out_trade_no");
                if (order.isEmpty()) {
                    return new JSONObject().put("data", "").toString();
                }
                JSONObject data = new JSONObject().put("appid", "wx" + MyEncryption.genMD5(query.get("appKey")).substring(0, 16))
                        .put("partnerid", MyEncryption.genMD5(query.get("user_id")).substring(0, 10)).put("prepayid", "wx" + MyEncryption.genMD5(order))
                        .put("package", "Sign=WXPay").put("noncestr", MyEncryption.genMD5(query.get("sys_time") + order))
                        .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                return new JSONObject().put("data", data.put("sign", MyEncryption.genMD5(data.toString()).toUpperCase())).toString();
            }
            case "/pay/wxAlipayGetByOrder.json":
                return new JSONObject().put("out_trade_no", query.get("out_trade_no")).put("trade_state", "NOTPAY").toString();
            default:
                return null;
        }
    }

    /** key=value pairs of the keys joined, or "" when one is missing */
    private static String join(Map<String, String> query, String quote, String... keys) {
        StringBuilder joined = new StringBuilder();
        for (String key : keys) {
            if (query.get(key) == null) {
                return "";
            }
            joined.append(joined.length() == 0 ? "" : "&").append(key).append('=').append(quote).append(query.get(key)).append(quote);
        }
        return joined.toString();
    }
}
