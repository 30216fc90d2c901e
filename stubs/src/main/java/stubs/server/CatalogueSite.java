// Part of the stand-in HTTP server (see StandInServer): the watch face catalogue server
// http://www.watchfaces.example that the phone app's Api/HttpConstant call, and its download host
// http://dl.watchfaces.example. Answers in the shapes of the app's beans: Theme, ThemeList,
// BaseResult<Account>, BaseResult<ThemeList>, BaseResult<WxPayResult>. A request the server
// refuses gets 200 with {"header":{"markid","status"}} and a StatusCode: 2 no data (a page past
// the last), 5 bad parameters (an unknown type, face or account, a wrong token).
//
//   GET  /api/theme/types                       {"classlist":[...]}
//   GET  /api/theme/list?type&online&page       {"page","totalpage","list":[face...]}, 6 a page
//                                               (three rows, more than a phone screen);
//                                               no type: every type; online 1: every face,
//                                               other kinds: the faces of that kind, and no
//                                               paid face in online 2 (downloaded unpaid)
//   GET  /api/ad/url                            the web tab's page address, as text, from
//                                               catalogue/ad-url.txt
//   GET  /web/<file>, /link.jpg                 the web tab's page, the ad image
//   POST /api/theme/download  id                counts a download: body {id, downnum}
//   POST /api/user/login      uid, token        body {uid, name, pic}
//   GET  /api/sync/get?uid                      body {"list":[face...]}: the account's cloud list
//   POST /api/sync/upload     uid, ids          adds the comma list's faces, paid ones too (the
//                                               app uploads a face after its download); body as get
//   POST /api/sync/del        uid, ids          removes them; body as get
//   POST /api/pay/wxprepay    id, commodity_id, devid   body {"data":{appid, partnerid,
//                                               prepayid, packagevalue, noncestr, timestamp, sign}}
//   GET  /upload/<sn>.png                       a face's thumbnail
//   GET  /upload/<sn>.mh                        302 to http://dl.watchfaces.example/mh/<sn>.mh
//   GET  /avatar/<uid>.png                      an account's picture
//   GET  dl.watchfaces.example/mh/<sn>.mh       the face package, a zip of its folder (Range)
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class CatalogueSite implements StandInServer.Site {

    static final String HOST = "www.watchfaces.example";
    static final String DOWNLOAD_HOST = "dl.watchfaces.example";
    static final String BASE = "http://" + HOST;
    static final int PAGE_SIZE = 6;

    static final int STATUS_NORMAL = 1;
    static final int STATUS_NO_DATA = 2;
    static final int STATUS_PARAMS_ERROR = 5;

    /** Zip entries get this fixed time so a package has the same bytes on every request. */
    private static final long ZIP_TIME = 1451606400000L;

    private final DataFolder data;
    private final String types;
    private final Set<String> typeIds = new LinkedHashSet<>();
    private final Map<String, JsonObject> faces = new LinkedHashMap<>();
    private final Map<String, JsonObject> facesBySn = new LinkedHashMap<>();
    private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, byte[]> packages = new ConcurrentHashMap<>();
    private final JsonObject merchant;
    private final AtomicInteger markId = new AtomicInteger();
    private final AtomicInteger orders = new AtomicInteger();

    private static final class Account {
        String uid;
        String token;
        String name;
        final Set<String> cloud = new LinkedHashSet<>();
    }

    CatalogueSite(DataFolder data) throws IOException {
        this.data = data;
        JsonObject typeList = data.object("catalogue/types.json");
        types = typeList.toString();
        for (JsonElement e : typeList.getAsJsonArray("classlist")) {
            typeIds.add(e.getAsJsonObject().get("id").getAsString());
        }
        for (JsonElement e : data.array("catalogue/faces.json")) {
            JsonObject face = e.getAsJsonObject();
            String id = face.get("id").getAsString();
            faces.put(id, face);
            facesBySn.put(face.get("sn").getAsString(), face);
            downloads.put(id, new AtomicInteger(face.has("downnum") ? face.get("downnum").getAsInt() : 0));
        }
        for (JsonElement e : data.array("accounts/accounts.json")) {
            JsonObject obj = e.getAsJsonObject();
            Account account = new Account();
            account.uid = obj.get("uid").getAsString();
            account.token = obj.get("token").getAsString();
            account.name = obj.get("name").getAsString();
            if (obj.has("cloud")) {
                for (JsonElement id : obj.getAsJsonArray("cloud")) {
                    account.cloud.add(id.getAsString());
                }
            }
            accounts.put(account.uid, account);
        }
        merchant = data.object("catalogue/pay.json");
    }

    @Override
    public boolean handle(Call call) throws IOException {
        if (DOWNLOAD_HOST.equals(call.host)) {
            return handleDownload(call);
        }
        String path = call.path;
        switch (path) {
            case "/api/theme/types":
                call.sendJson(types);
                return true;
            case "/api/theme/list":
                themeList(call);
                return true;
            case "/api/ad/url":
                call.sendText(200, new String(data.bytes("catalogue/ad-url.txt"), StandardCharsets.UTF_8).trim());
                return true;
            case "/api/theme/download":
                downloadAdd(call);
                return true;
            case "/api/user/login":
                login(call);
                return true;
            case "/api/sync/get":
            case "/api/sync/upload":
            case "/api/sync/del":
                sync(call, path.substring(path.lastIndexOf('/') + 1));
                return true;
            case "/api/pay/wxprepay":
                prepay(call);
                return true;
            case "/link.jpg":
                return sendDataFile(call, "catalogue/link.jpg");
            default:
                break;
        }
        if (path.startsWith("/web/")) {
            return sendDataFile(call, "catalogue/web/" + path.substring("/web/".length()));
        }
        if (path.startsWith("/avatar/") && path.endsWith(".png")) {
            String uid = path.substring("/avatar/".length(), path.length() - ".png".length());
            return accounts.containsKey(uid) && sendDataFile(call, "accounts/avatars/" + uid + ".png");
        }
        if (path.startsWith("/upload/")) {
            String name = path.substring("/upload/".length());
            int dot = name.lastIndexOf('.');
            JsonObject face = dot < 0 ? null : facesBySn.get(name.substring(0, dot));
            if (face == null) {
                return false;
            }
            if (name.endsWith(".mh")) {
                call.redirect("http://" + DOWNLOAD_HOST + "/mh/" + name);
                return true;
            }
            if (name.endsWith(".png")) {
                return sendDataFile(call, folder(face) + "/preview.png");
            }
        }
        return false;
    }

    private boolean handleDownload(Call call) throws IOException {
        if (!call.path.startsWith("/mh/") || !call.path.endsWith(".mh")) {
            return false;
        }
        String sn = call.path.substring("/mh/".length(), call.path.length() - ".mh".length());
        if (!facesBySn.containsKey(sn)) {
            return false;
        }
        call.sendFile("application/zip", facePackage(sn));
        return true;
    }

    private boolean sendDataFile(Call call, String relative) throws IOException {
        byte[] bytes = data.bytes(relative);
        if (bytes == null) {
            return false;
        }
        call.sendFile(Call.contentType(relative), bytes);
        return true;
    }

    private void themeList(Call call) throws IOException {
        String type = call.param("type");
        int online = parseInt(call.param("online"), 1);
        int page = parseInt(call.param("page"), 1);
        if (type != null && !type.isEmpty() && !typeIds.contains(type)) {
            call.sendJson(status(STATUS_PARAMS_ERROR));
            return;
        }
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject face : faces.values()) {
            boolean typeMatches = type == null || type.isEmpty() || type.equals(face.get("class").getAsString());
            boolean kindMatches = online == 1 || (String.valueOf(online).equals(face.get("online").getAsString())
                    && !(online == 2 && paid(face)));
            if (typeMatches && kindMatches) {
                matching.add(face);
            }
        }
        int totalPage = (matching.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (page < 1 || page > totalPage) {
            call.sendJson(status(STATUS_NO_DATA));
            return;
        }
        JsonArray list = new JsonArray();
        for (JsonObject face : matching.subList((page - 1) * PAGE_SIZE, Math.min(page * PAGE_SIZE, matching.size()))) {
            list.add(faceInfo(face));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("page", String.valueOf(page));
        answer.addProperty("totalpage", totalPage);
        answer.add("list", list);
        call.sendJson(answer);
    }

    /** A face as ThemeList.Info reads it. */
    private JsonObject faceInfo(JsonObject face) {
        JsonObject info = face.deepCopy();
        String id = face.get("id").getAsString();
        String sn = face.get("sn").getAsString();
        info.addProperty("thumbnail", sn + ".png");
        info.addProperty("package", sn + ".mh");
        info.addProperty("downnum", String.valueOf(downloads.get(id).get()));
        info.addProperty("payStatus", "0");
        info.addProperty("status", 1);
        info.addProperty("deleted", 0);
        return info;
    }

    private void downloadAdd(Call call) throws IOException {
        String id = call.param("id");
        AtomicInteger count = id == null ? null : downloads.get(id);
        if (count == null) {
            call.sendJson(status(STATUS_PARAMS_ERROR));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("downnum", String.valueOf(count.incrementAndGet()));
        call.sendJson(ok(body));
    }

    private void login(Call call) throws IOException {
        Account account = accounts.get(String.valueOf(call.param("uid")));
        if (account == null || !account.token.equals(call.param("token"))) {
            call.sendJson(status(STATUS_PARAMS_ERROR));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("uid", account.uid);
        body.addProperty("name", account.name);
        body.addProperty("pic", BASE + "/avatar/" + account.uid + ".png");
        call.sendJson(ok(body));
    }

    private void sync(Call call, String action) throws IOException {
        Account account = accounts.get(String.valueOf(call.param("uid")));
        if (account == null) {
            call.sendJson(status(STATUS_PARAMS_ERROR));
            return;
        }
        JsonArray list = new JsonArray();
        synchronized (account.cloud) {
            if (!"get".equals(action)) {
                String ids = call.param("ids");
                if (ids == null || ids.trim().isEmpty()) {
                    call.sendJson(status(STATUS_PARAMS_ERROR));
                    return;
                }
                for (String id : ids.split(",")) {
                    id = id.trim();
                    if ("upload".equals(action) && faces.containsKey(id)) {
                        account.cloud.add(id);
                    } else if ("del".equals(action)) {
                        account.cloud.remove(id);
                    }
                }
            }
            for (String id : account.cloud) {
                list.add(faceInfo(faces.get(id)));
            }
        }
        JsonObject body = new JsonObject();
        body.add("list", list);
        call.sendJson(ok(body));
    }

    /**
     * An order for a paid face whose commodity matches, signed the way WeChat's app payment
     * documents: MD5 over the sorted fields and the merchant key, upper case.
     */
    private void prepay(Call call) throws IOException {
        JsonObject face = call.param("id") == null ? null : faces.get(call.param("id"));
        String commodity = call.param("commodity_id");
        if (face == null || !paid(face)
                || commodity == null || !commodity.equals(face.get("commodity_id").getAsString())
                || call.param("devid") == null || call.param("devid").isEmpty()) {
            call.sendJson(status(STATUS_PARAMS_ERROR));
            return;
        }
        Map<String, String> fields = new TreeMap<>();
        fields.put("appid", merchant.get("appid").getAsString());
        fields.put("partnerid", merchant.get("partnerid").getAsString());
        // The prepay id is made up here from the current second and a running order count (order 7
        // gives the suffix 000007), and no order reaches WeChat. In WeChat's app payment the
        // merchant's server instead gets the prepay id from WeChat's unified-order call.
        fields.put("prepayid", String.format(Locale.ROOT, "wx%d%06d", System.currentTimeMillis() / 1000, orders.incrementAndGet()));
        fields.put("package", "Sign=WXPay");
        fields.put("noncestr", md5(fields.get("prepayid") + call.param("devid")).substring(0, 16));
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        signed.append("key=").append(merchant.get("key").getAsString());

        JsonObject order = new JsonObject();
        order.addProperty("appid", fields.get("appid"));
        order.addProperty("partnerid", fields.get("partnerid"));
        order.addProperty("prepayid", fields.get("prepayid"));
        order.addProperty("packagevalue", fields.get("package"));
        order.addProperty("noncestr", fields.get("noncestr"));
        order.addProperty("timestamp", fields.get("timestamp"));
        order.addProperty("sign", md5(signed.toString()).toUpperCase(Locale.ROOT));
        JsonObject body = new JsonObject();
        body.add("data", order);
        call.sendJson(ok(body));
    }

    /** The face package: the face folder's files, sorted, at the root of a zip. */
    private byte[] facePackage(String sn) throws IOException {
        byte[] zip = packages.get(sn);
        if (zip != null) {
            return zip;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            String folder = folder(facesBySn.get(sn));
            for (String name : data.list(folder)) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(ZIP_TIME);
                out.putNextEntry(entry);
                out.write(data.bytes(folder + "/" + name));
                out.closeEntry();
            }
        }
        zip = bytes.toByteArray();
        packages.put(sn, zip);
        return zip;
    }

    /** A face's folder under the data folder: its own, or the one named by "files". */
    private static String folder(JsonObject face) {
        return "catalogue/faces/" + (face.has("files") ? face.get("files") : face.get("sn")).getAsString();
    }

    private static boolean paid(JsonObject face) {
        return "1".equals(face.get("isPay").getAsString());
    }

    private JsonObject header(int status) {
        JsonObject header = new JsonObject();
        header.addProperty("markid", String.valueOf(markId.incrementAndGet()));
        header.addProperty("status", status);
        return header;
    }

    private JsonObject status(int status) {
        JsonObject answer = new JsonObject();
        answer.add("header", header(status));
        return answer;
    }

    private JsonObject ok(JsonElement body) {
        JsonObject answer = status(STATUS_NORMAL);
        answer.add("body", body);
        return answer;
    }

    static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format(Locale.ROOT, "%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
