// Stand-in for the programme's web server (the PHP API behind serverAPIHandler): a small HTTPS server
// on 127.0.0.1 with the calls of BRIEF.md "Sync", its tables in memory, seeded from stubs/server-seed.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    private final Map<String, List<JSONObject>> mTables = new HashMap<>();
    private final Map<String, String> mImages = new HashMap<>();
    private HttpsServer mServer;
    private String msKey, msNewUrl;
    private int miLatest;

    public static ApiServer start(int port, String seedPath) throws Exception {
        ApiServer s = new ApiServer();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        s.msKey = seed.getString("apiKey");
        s.miLatest = seed.getInt("latestVersion");
        s.msNewUrl = seed.getString("newVersionUrl");
        JSONObject tables = seed.getJSONObject("tables");
        for (Iterator<String> it = tables.keys(); it.hasNext(); ) {
            String sTable = it.next();
            JSONArray ja = tables.getJSONArray(sTable);
            for (int i = 0; i < ja.length(); i++) s.rows(sTable).add(ja.getJSONObject(i));
        }
        JSONObject images = seed.optJSONObject("images");
        if (images != null) {
            for (Iterator<String> it = images.keys(); it.hasNext(); ) {
                String k = it.next();
                s.mImages.put(k, images.getString(k));
            }
        }
        // the PKCS12 file made by the build serves as key store here and as trust store in the app
        char[] pwd = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pwd);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pwd);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.mServer.createContext("/api/api.php", s::handle);
        s.mServer.start();
        return s;
    }

    public String url() {
        return "https://localhost:" + mServer.getAddress().getPort() + "/api/api.php";
    }

    public String apiKey() {
        return msKey;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** live list of the rows held for a table (made empty when new) */
    public synchronized List<JSONObject> rows(String table) {
        return mTables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    public synchronized void setLatestVersion(int code, String url) {
        miLatest = code;
        msNewUrl = url;
    }

    public synchronized void approve(String nhUUID, int bApproved) {
        for (JSONObject r : rows("rptNewHousehold")) {
            if (nhUUID.equals(r.optString("nhUUID"))) put(r, "bApproved", bApproved);
        }
    }

    /** a stored photo: key "pID:version", or "D:-1:index" for a new household's photo */
    public synchronized byte[] image(String key) {
        String s = mImages.get(key);
        return s == null ? null : Base64.getMimeDecoder().decode(s);
    }

    private static void put(JSONObject r, String k, Object v) {
        try {
            r.put(k, v);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static void params(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) return;
        for (String p : s.split("&")) {
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) {
        int code = 200;
        String sOut;
        try {
            Map<String, String> p = new HashMap<>();
            params(ex.getRequestURI().getRawQuery(), p);
            boolean bPost = "POST".equals(ex.getRequestMethod());
            if (bPost) params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            synchronized (this) {
                if (!msKey.equals(p.get("A"))) {
                    code = 403;
                    sOut = "ERROR key";
                } else {
                    sOut = answer(p, bPost);
                    if (sOut == null) {
                        code = 404;
                        sOut = "ERROR not found";
                    } else if (sOut.startsWith("ERROR unknown")) {
                        code = 400;
                    }
                }
            }
        } catch (Exception e) {
            code = 500;
            sOut = "ERROR " + e;
        }
        try (OutputStream os = ex.getResponseBody()) {
            byte[] b = sOut.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            if (b.length > 0) os.write(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String answer(Map<String, String> p, boolean bPost) throws Exception {
        String sD = p.getOrDefault("D", "");
        switch (p.getOrDefault("R", "")) {
            case "test":
                return "OK";
            case "checkver":
                return Integer.parseInt(p.getOrDefault("V", "0")) >= miLatest ? "OK" : "NEW:" + msNewUrl;
            case "pwdReset": {
                // LID is the user's loginPID (ChangePwd sends the "loginPID" pref)
                int n = 0;
                for (JSONObject r : rows("tblLogin")) {
                    if (String.valueOf(r.opt("loginPID")).equals(p.get("LID"))) {
                        put(r, "loginPWD", p.get("PWD"));
                        put(r, "loginPwdreminder", p.get("RMD"));
                        put(r, "loginOneUsePwd", "");
                        put(r, "_ts", now());
                        n++;
                    }
                }
                return n > 0 ? "OK" : "ERROR no such login";
            }
            case "hh_approvals": {
                StringBuilder sb = new StringBuilder();
                for (JSONObject r : rows("rptNewHousehold")) {
                    if (sD.equals(r.optString("nhMachineID"))) {
                        sb.append(r.optString("nhUUID")).append(',').append(r.opt("bApproved")).append('\n');
                    }
                }
                return sb.toString();
            }
            case "download": {
                String sT = p.getOrDefault("T", ""), sS = p.get("S");
                if (!sT.startsWith("tbl") || !mTables.containsKey(sT)) return "ERROR unknown table " + sT;
                JSONArray ja = new JSONArray();
                for (JSONObject r : rows(sT)) {
                    if (sS == null || r.optString("_ts").compareTo(sS) >= 0) ja.put(r);
                }
                return ja.toString();
            }
            case "upload": {
                String sT = p.getOrDefault("T", "");
                if (!bPost || !sT.startsWith("rpt")) return "ERROR unknown upload " + sT;
                JSONArray ja = new JSONArray(p.getOrDefault("DATA", "[]"));
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject r = ja.getJSONObject(i);
                    if (sT.equals("rptNewHousehold") && r.optString("nhMachineID").isEmpty()) put(r, "nhMachineID", sD);
                    rows(sT).add(r);
                }
                return "OK " + ja.length();
            }
            case "image": {
                String sP = p.getOrDefault("P", "");
                String sKey = (sP.startsWith("-") ? sD + ":" : "") + sP + ":" + p.getOrDefault("V", "");
                if (!bPost) return mImages.get(sKey);
                if (!p.containsKey("IMG")) return "ERROR no IMG";
                mImages.put(sKey, p.get("IMG"));
                return "OK";
            }
            default:
                return "ERROR unknown request";
        }
    }

    public static void main(String[] a) throws Exception {
        ApiServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 0, a.length > 1 ? a[1] : "stubs/server-seed.json");
        System.out.println(s.url() + " key " + s.apiKey());
    }
}
