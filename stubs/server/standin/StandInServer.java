/*
 * Stand-in for the maker's outside services, which cannot be had here: the web API
 * (ServerUrl + api/nebula/..., JSON bodies, answers {code, message, data}), the Aliyun OSS object
 * store (GET/PUT/HEAD of objects, path-style /bucket/key, files under FOLDER/bucket/key) and the
 * public-IP look-up (/cityjson). Loopback only. Licence calls are always refused; the SN store
 * starts empty and only a test's or a try's own call (putSn, or POST /standin/sn) fills it.
 * SMTP is GreenMail (served), started here too when SMTP-PORT is given.
 * Start: java standin.StandInServer PORT FOLDER [SMTP-PORT]
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a loopback HTTP server whose single handler routes each request: POSTs whose path contains
 * api/nebula/ are answered from in-memory accounts and an SN store, wrapped in a code/message/data
 * envelope. POST /standin/sn adds an SN record, and /cityjson echoes the caller's own address.
 * Every other path is treated as a file-backed object store under the folder. Accounts, the SN
 * store and the received bodies are shared between requests through the synchronized api, putSn
 * and received methods.
 */
public class StandInServer {
    private final HttpServer server;
    private final File folder;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, JSONObject> snStore = new LinkedHashMap<>();
    private final List<String[]> received = new ArrayList<>();
    private int nextId = 1;

    public StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts an SN record (fields as the getsnlist/getsninfor answers carry them) into the SN store. */
    public synchronized void putSn(JSONObject record) {
        snStore.put(record.getString("sn"), record);
    }

    /** The bodies received on a device/report path, e.g. "tablet/addtablet", oldest first. */
    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> list = new ArrayList<>();
        for (String[] r : received) if (r[0].equals(path)) list.add(JSON.parseObject(r[1]));
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            int api = path.indexOf("api/nebula/");
            if (api >= 0 && method.equals("POST")) {
                JSONObject answer = api(path.substring(api + "api/nebula/".length()), JSON.parseObject(body(ex)));
                send(ex, 200, "application/json", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/standin/sn") && method.equals("POST")) {
                putSn(JSON.parseObject(body(ex)));
                send(ex, 200, "application/json", "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/cityjson")) {
                // This is the address of the loopback caller, not a public IP as the real look-up
                // would report.
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                String text = "var returnCitySN = {\"cip\": \"" + ip + "\", \"cid\": \"00\", \"cname\": \"LOOPBACK\"};";
                send(ex, 200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            } else {
                object(ex, path, method);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject api(String call, JSONObject req) {
        switch (call) {
            case "user/register": {
                String email = req.getString("email");
                if (accounts.containsKey(email)) return envelope(3033, "account exists", null);
                JSONObject user = new JSONObject(req);
                user.put("id", nextId++);
                user.put("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                accounts.put(email, user);
                return envelope(0, "ok", user);
            }
            case "user/loginnew": {
                JSONObject user = accounts.get(req.getString("userEmail"));
                if (user == null || !user.getString("password").equals(req.getString("userPassword")))
                    return envelope(3000, "wrong e-mail or password", null);
                return envelope(0, "ok", user);
            }
            case "tablet/addtablet":
            case "app/update":
            case "other/addsug":
            case "dev/uploadicid":
            case "vehicle/getvehicledl":
                received.add(new String[]{call, req.toJSONString()});
                try {
                    Files.write(new File(folder, "received.log").toPath(), (call + " " + req.toJSONString() + "\n")
                            .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return envelope(0, "ok", null);
            case "terminal/register":
            case "dev/replace":
                return envelope(1001, "refused", null);
            case "dev/diaglicense":
            case "dev/getvehicleauthlist":
            case "dev/getvehicleauthredl":
            case "dev/setvehicleauthredl":
                return envelope(1007, "refused", null);
            case "dev/getsnlist": {
                JSONObject user = accounts.get(req.getString("email"));
                if (user == null || !user.getString("password").equals(req.getString("password")))
                    return envelope(1101, "no such account", null);
                JSONArray list = new JSONArray();
                for (JSONObject sn : snStore.values())
                    if (req.getString("email").equals(sn.getString("email"))) list.add(sn);
                return envelope(0, "ok", list);
            }
            case "dev/getsninfor": {
                JSONObject sn = snStore.get(req.getString("sn"));
                return sn == null ? envelope(1101, "no such SN", null) : envelope(0, "ok", sn);
            }
            default:
                return envelope(404, "unknown call " + call, null);
        }
    }

    private static JSONObject envelope(int code, String message, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("message", message);
        o.put("data", data);
        return o;
    }

    // object store: path-style /bucket/key under folder/bucket/key
    private void object(HttpExchange ex, String path, String method) throws IOException {
        File file = new File(folder, path.substring(1));
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            ossError(ex, 403, "AccessDenied", path);
            return;
        }
        if (method.equals("PUT")) {
            byte[] data = body(ex).getBytes(StandardCharsets.ISO_8859_1);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            ex.getResponseHeaders().set("ETag", etag(data));
            // Every reply carries this same request id, whereas Aliyun OSS gives each request its
            // own id.
            ex.getResponseHeaders().set("x-oss-request-id", "standin");
            send(ex, 200, null, new byte[0]);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            if (!file.isFile()) {
                ossError(ex, 404, "NoSuchKey", path);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            ex.getResponseHeaders().set("ETag", etag(data));
            ex.getResponseHeaders().set("x-oss-request-id", "standin");
            // Every object reports this same fixed Last-Modified time, unlike Aliyun OSS, which
            // reports when the object was last written.
            ex.getResponseHeaders().set("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                ex.sendResponseHeaders(200, -1);
                ex.close();
            } else {
                send(ex, 200, "application/octet-stream", data);
            }
        } else {
            // A DELETE also ends up here and leaves the file in place, whereas Aliyun OSS deletes
            // the object on DELETE.
            ossError(ex, 405, "MethodNotAllowed", path);
        }
    }

    private static void ossError(HttpExchange ex, int status, String code, String path) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + code + ": " + path + "</Message>\n  <RequestId>standin</RequestId>\n  <HostId>127.0.0.1</HostId>\n</Error>\n";
        ex.getResponseHeaders().set("x-oss-request-id", "standin");
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
        } else {
            send(ex, status, "application/xml", data);
        }
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", b & 0xff));
            return sb.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        return buf.toString(ex.getRequestURI().getPath().contains("api/nebula/") || ex.getRequestURI().getPath().startsWith("/standin/")
                ? "UTF-8" : "ISO-8859-1");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in server on http://127.0.0.1:" + s.getPort() + "/ (objects in " + args[1] + ")");
        if (args.length > 2) {
            new GreenMail(new ServerSetup(Integer.parseInt(args[2]), "127.0.0.1", "smtp"))
                    .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication()).start();
            System.out.println("SMTP (GreenMail) on 127.0.0.1:" + args[2]);
        }
    }
}
