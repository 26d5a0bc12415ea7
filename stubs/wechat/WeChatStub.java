/*
 * A plain stand-in for the WeChat Pay / OAuth / message API. It is NOT the real service (a billing and
 * sign-in service that is not rebuilt here): a small HTTPS server on this machine that answers the paths
 * 010_weixin calls. The module's URLs stay unchanged; these settings point api.mch.weixin.qq.com and
 * api.weixin.qq.com at it: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8443 (its proxy port: it tunnels
 * those two host names to its HTTPS server and refuses any other) and -Djavax.net.ssl.trustStore=DIR/trust.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Pay paths: parses the XML, refuses a request whose MD5 signature does not match the merchant key,
 * keeps the orders it was given and signs its replies. Every order stays unpaid (order query NOTPAY,
 * refund fails); only test code marks one paid, through order(). refund, transfers and red pack need a client certificate.
 * OAuth / token / template paths: checks the appid secret and the tokens it issued; the basic access
 * tokens, with their end, are also kept in DIR/tokens, so they outlive a restart with the same DIR.
 *
 * At start keytool makes in DIR: server.p12 (its certificate), trust.p12 (that certificate, for the
 * clients) and apiclient_cert.p12 (the merchant's client certificate, password = mchid).
 * Run alone: java stubs/wechat/WeChatStub.java DIR MCHID KEY SECRET
 */
package wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeChatStub {

    public static final String PASSWORD = "changeit";
    public static final int PROXY_PORT = 8443;
    private static final int TOKEN_SECONDS = 7200;
    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList("api.mch.weixin.qq.com:443", "api.weixin.qq.com:443"));

    private final String key;
    private final String secret;
    private volatile String replyKey;
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> refunds = new ConcurrentHashMap<>();
    private final Map<String, String> oauthTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> basicTokens = new ConcurrentHashMap<>();
    private File tokens;
    private HttpsServer server;
    private ServerSocket proxy;

    private WeChatStub(String key, String secret) {
        this.key = key;
        this.secret = secret;
        this.replyKey = key;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), args[1], args[2], args[3]);
        System.out.println("WeChat API stand-in: proxy 127.0.0.1:" + PROXY_PORT + ", certificates in " + args[0]);
    }

    public static WeChatStub start(File dir, String mchid, String key, String secret) throws Exception {
        dir.mkdirs();
        for (String name : Arrays.asList("server.p12", "server.cer", "trust.p12", "apiclient_cert.p12")) {
            new File(dir, name).delete();
        }
        keytool(dir, "-genkeypair", "-alias", "wechat", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=api.mch.weixin.qq.com", "-ext", "SAN=dns:api.mch.weixin.qq.com,dns:api.weixin.qq.com,dns:localhost",
                "-keystore", "server.p12", "-storepass", PASSWORD);
        keytool(dir, "-exportcert", "-alias", "wechat", "-keystore", "server.p12", "-storepass", PASSWORD, "-file", "server.cer");
        keytool(dir, "-importcert", "-noprompt", "-alias", "wechat", "-file", "server.cer", "-keystore", "trust.p12", "-storepass", PASSWORD);
        keytool(dir, "-genkeypair", "-alias", "apiclient", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=" + mchid,
                "-keystore", "apiclient_cert.p12", "-storepass", mchid);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        // any client certificate is taken; the paths that need one only check that it was sent
        TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[]{anyClient}, null);

        WeChatStub stub = new WeChatStub(key, secret);
        stub.tokens = new File(dir, "tokens");
        if (stub.tokens.exists()) {
            for (String line : Files.readAllLines(stub.tokens.toPath())) {
                String[] entry = line.split(" ");
                stub.basicTokens.put(entry[0], Long.parseLong(entry[1]));
            }
        }
        stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParameters = ssl.getDefaultSSLParameters();
                sslParameters.setWantClientAuth(true);
                params.setSSLParameters(sslParameters);
            }
        });
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        stub.proxy = new ServerSocket(PROXY_PORT, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(stub::accept, "wechat-stub-proxy").start();
        return stub;
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread tunnel = new Thread(() -> tunnel(client));
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException e) {
            }
        }
    }

    /** CONNECT host:443 of a WeChat host name: a tunnel to the HTTPS server, anything else 403 */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket target = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            String[] line = head.toString().split(" ");
            if (!"CONNECT".equals(line[0]) || !HOSTS.contains(line[1])) {
                c.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> pipe(in, target));
            up.setDaemon(true);
            up.start();
            pipe(target.getInputStream(), c);
        } catch (IOException e) {
            // the client or the server closed
        }
    }

    private static void pipe(InputStream in, Socket out) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.getOutputStream().write(buffer, 0, n);
            }
            out.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static void keytool(File dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "keytool.log")).start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed, see " + new File(dir, "keytool.log"));
        }
    }

    /** the order as kept (the tests alone mark one paid) */
    public Map<String, String> order(String outTradeNo) {
        return orders.get(outTradeNo);
    }

    /** test only: sign the replies with another key (null: the merchant key) */
    public void replyKey(String replyKey) {
        this.replyKey = null == replyKey ? key : replyKey;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("/sns/") || path.startsWith("/cgi-bin/")) {
                send(exchange, api(path, params(exchange.getRequestURI().getRawQuery() + "&" + body), body)
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> request = parseXml(body);
            Map<String, String> reply = new TreeMap<>();
            reply.put("return_code", "FAIL");
            if (null == request) {
                reply.put("return_msg", "XML format error");
            } else if (!sign(request, key).equals(request.get("sign"))) {
                reply.put("return_msg", "signature error");
            } else if ((path.startsWith("/secapi/") || path.startsWith("/mmpaymkttransfers/")) && !hasClientCert(exchange)) {
                reply.put("return_msg", "client certificate required");
            } else if (path.equals("/pay/downloadbill") && orders.isEmpty()) {
                reply.put("return_msg", "No Bill Exist");
            } else if (path.equals("/pay/downloadbill")) {
                send(exchange, bill(request.get("tar_type")));
                return;
            } else {
                reply.put("return_code", "SUCCESS");
                reply.put("return_msg", "OK");
                reply.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
                pay(path, request, reply);
                reply.putIfAbsent("result_code", "SUCCESS");
                reply.put("sign", sign(reply, replyKey));
            }
            StringBuilder xml = new StringBuilder("<xml>");
            reply.forEach((k, v) -> xml.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
            send(exchange, xml.append("</xml>").toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private void pay(String path, Map<String, String> request, Map<String, String> reply) {
        String outTradeNo = request.getOrDefault("out_trade_no", "");
        Map<String, String> order = orders.get(outTradeNo);
        if (null == order && !request.getOrDefault("transaction_id", "").isEmpty()) {
            order = orders.values().stream().filter(o -> request.get("transaction_id").equals(o.get("transaction_id")))
                    .findFirst().orElse(null);
        }
        for (String name : Arrays.asList("appid", "mch_id", "out_trade_no", "partner_trade_no", "mch_billno")) {
            if (request.containsKey(name)) {
                reply.put(name, request.get(name));
            }
        }
        switch (path) {
            case "/pay/unifiedorder":
                // Only out_trade_no is required here. WeChat Pay also rejects a unified order that
                // lacks body, notify_url, spbill_create_ip or total_fee.
                if (null != order || outTradeNo.isEmpty()) {
                    error(reply, outTradeNo.isEmpty() ? "LACK_PARAMS" : "OUT_TRADE_NO_USED");
                    return;
                }
                order = new ConcurrentHashMap<>();
                order.put("out_trade_no", outTradeNo);
                order.put("total_fee", request.getOrDefault("total_fee", "0"));
                order.put("trade_type", request.getOrDefault("trade_type", ""));
                order.put("trade_state", "NOTPAY");
                orders.put(outTradeNo, order);
                reply.put("trade_type", order.get("trade_type"));
                reply.put("prepay_id", "wx" + System.nanoTime());
                reply.put("code_url", "weixin://wxpay/bizpayurl?pr=" + System.nanoTime());
                return;
            case "/pay/orderquery":
                if (null == order) {
                    error(reply, "ORDERNOTEXIST");
                } else {
                    reply.putAll(order);
                }
                return;
            case "/pay/closeorder":
                if (null == order) {
                    error(reply, "ORDERNOTEXIST");
                } else if (order.containsKey("time_end")) {
                    error(reply, "ORDERPAID");
                } else {
                    order.put("trade_state", "CLOSED");
                }
                return;
            case "/secapi/pay/refund":
                if (null == order || !order.containsKey("time_end")) {
                    error(reply, "TRADE_STATE_ERROR");
                    return;
                }
                Map<String, String> refund = new HashMap<>();
                refund.put("out_refund_no", request.getOrDefault("out_refund_no", ""));
                refund.put("refund_id", "5030" + System.nanoTime());
                refund.put("refund_fee", request.getOrDefault("refund_fee", "0"));
                refunds.put(order.get("out_trade_no"), refund);
                order.put("trade_state", "REFUND");
                reply.putAll(refund);
                reply.put("transaction_id", order.get("transaction_id"));
                reply.put("out_trade_no", order.get("out_trade_no"));
                reply.put("total_fee", order.get("total_fee"));
                reply.put("refund_channel", "ORIGINAL");
                return;
            case "/pay/refundquery":
                Map<String, String> done = null == order ? null : refunds.get(order.get("out_trade_no"));
                if (null == done) {
                    error(reply, "REFUNDNOTEXIST");
                    return;
                }
                reply.put("out_trade_no", order.get("out_trade_no"));
                reply.put("transaction_id", order.get("transaction_id"));
                reply.put("refund_count", "1");
                done.forEach((k, v) -> reply.put(k + "_0", v));
                reply.put("refund_status_0", "SUCCESS");
                return;
            // Transfers and red packs succeed without any check of amount, openid or balance,
            // unlike WeChat Pay.
            case "/mmpaymkttransfers/promotion/transfers":
                reply.put("payment_no", "1000" + System.nanoTime());
                reply.put("payment_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return;
            case "/mmpaymkttransfers/sendredpack":
                reply.put("send_listid", "1000" + System.nanoTime());
                return;
            default:
                error(reply, "NOT_FOUND");
        }
    }

    private static void error(Map<String, String> reply, String code) {
        reply.put("result_code", "FAIL");
        reply.put("err_code", code);
        reply.put("err_code_des", code);
    }

    private byte[] bill(String tarType) throws IOException {
        // The bill has these five columns of its own. WeChat Pay's bill uses a different, wider
        // layout with a summary section.
        StringBuilder text = new StringBuilder("out_trade_no,transaction_id,trade_type,trade_state,total_fee\n");
        orders.values().forEach(o -> text.append(o.get("out_trade_no")).append(',').append(o.getOrDefault("transaction_id", ""))
                .append(',').append(o.get("trade_type")).append(',').append(o.get("trade_state")).append(',')
                .append(o.get("total_fee")).append('\n'));
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        if (!"GZIP".equals(tarType)) {
            return bytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        }
        return out.toByteArray();
    }

    private String api(String path, Map<String, String> params, String body) throws IOException {
        switch (path) {
            case "/sns/oauth2/access_token":
            case "/cgi-bin/token":
                // Any non-empty appid passes with the right secret. WeChat checks that the secret
                // belongs to that appid.
                if (params.getOrDefault("appid", "").isEmpty() || !secret.equals(params.get("secret"))) {
                    return "{\"errcode\":40125,\"errmsg\":\"invalid appsecret\"}";
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                if (path.equals("/cgi-bin/token")) {
                    long end = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
                    basicTokens.put(token, end);
                    Files.write(tokens.toPath(), (token + " " + end + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    return "{\"access_token\":\"" + token + "\",\"expires_in\":" + TOKEN_SECONDS + "}";
                }
                // Any non-empty code works any number of times and yields openid o plus the code.
                // WeChat codes are single-use and expire within minutes.
                if (params.getOrDefault("code", "").isEmpty()) {
                    return "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
                }
                String openid = "o" + params.get("code");
                oauthTokens.put(token, openid);
                return "{\"access_token\":\"" + token + "\",\"expires_in\":" + TOKEN_SECONDS + ",\"refresh_token\":\"r" + token
                        + "\",\"openid\":\"" + openid + "\",\"scope\":\"snsapi_userinfo\"}";
            case "/sns/userinfo":
                if (!params.getOrDefault("openid", "").equals(oauthTokens.get(params.getOrDefault("access_token", "")))) {
                    return "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}";
                }
                return "{\"openid\":\"" + params.get("openid") + "\",\"nickname\":\"stub user\",\"sex\":1,\"province\":\"\","
                        + "\"city\":\"\",\"country\":\"CN\",\"headimgurl\":\"\",\"privilege\":[]}";
            case "/cgi-bin/message/template/send":
                if (basicTokens.getOrDefault(params.getOrDefault("access_token", ""), 0L) < System.currentTimeMillis()) {
                    return "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}";
                }
                // Only non-empty touser and template_id are checked. WeChat also rejects a
                // template_id it does not know.
                if (jsonString(body, "touser").isEmpty()) {
                    return "{\"errcode\":40003,\"errmsg\":\"invalid openid\"}";
                }
                if (jsonString(body, "template_id").isEmpty()) {
                    return "{\"errcode\":40037,\"errmsg\":\"invalid template_id\"}";
                }
                return "{\"errcode\":0,\"errmsg\":\"ok\",\"msgid\":" + System.nanoTime() + "}";
            default:
                return "{\"errcode\":404,\"errmsg\":\"not found\"}";
        }
    }

    private static String jsonString(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static Map<String, String> params(String text) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static Map<String, String> parseXml(String text) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement().getChildNodes();
            Map<String, String> map = new TreeMap<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    map.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
                }
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /** WeChat Pay MD5 signature: sorted non-empty fields without sign, then key=KEY, upper case */
    private static String sign(Map<String, String> map, String key) {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(map).forEach((k, v) -> {
            if (!v.isEmpty() && !"sign".equals(k)) {
                text.append(k).append('=').append(v).append('&');
            }
        });
        text.append("key=").append(key);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean hasClientCert(HttpExchange exchange) {
        try {
            return ((HttpsExchange) exchange).getSSLSession().getPeerCertificates().length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
