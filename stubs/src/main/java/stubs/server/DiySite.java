// Part of the stand-in HTTP server (see StandInServer): the DIY parts server of the phone app's
// FaceApi (BASE_URL http://www.facegallery.example/gallery2/) and its part files, which the app
// reads both there and under http://faces.example/clockadmin/upload/<id>/<file>. Answers in the
// shapes of ThemeListResponse, FaceListResponse and FaceInfo.
//
//   GET [/gallery2]/clockadmin/classList.php               {"classlist":[{"id","classname"}]}
//   GET [/gallery2]/clockadmin/list.php?classSelect&page   {"list":[part...],"page","totalpage"},
//                                                          2 a page; an unknown category or a
//                                                          page past the last: an empty list
//   GET [/gallery2]/clockadmin/info.php?id                 {"list":[part],"page":"1","totalpage":"1"}
//   GET [/gallery2]/clockadmin/upload/<id>/<file>          a part's file
// A part's filelist names the files in its folder but its thumbnail (thumb.png).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DiySite implements StandInServer.Site {

    static final String HOST = "www.facegallery.example";
    static final String FILE_HOST = "faces.example";
    static final int PAGE_SIZE = 2;
    static final String THUMBNAIL = "thumb.png";

    private final DataFolder data;
    private final String classList;
    private final Map<String, JsonObject> parts = new LinkedHashMap<>();

    DiySite(DataFolder data) throws IOException {
        this.data = data;
        classList = data.object("diy/classlist.json").toString();
        for (JsonElement e : data.array("diy/parts.json")) {
            JsonObject part = e.getAsJsonObject();
            parts.put(part.get("id").getAsString(), part);
        }
    }

    @Override
    public boolean handle(Call call) throws IOException {
        String path = call.path;
        if (path.startsWith("/gallery2/")) {
            path = path.substring("/gallery2".length());
        }
        switch (path) {
            case "/clockadmin/classList.php":
                call.sendJson(classList);
                return true;
            case "/clockadmin/list.php":
                list(call);
                return true;
            case "/clockadmin/info.php":
                info(call);
                return true;
            default:
                break;
        }
        if (path.startsWith("/clockadmin/upload/")) {
            String[] idAndFile = path.substring("/clockadmin/upload/".length()).split("/");
            if (idAndFile.length != 2 || !parts.containsKey(idAndFile[0])) {
                return false;
            }
            String relative = "diy/parts/" + idAndFile[0] + "/" + idAndFile[1];
            byte[] bytes = data.resolve(relative) == null ? null : data.bytes(relative);
            if (bytes == null) {
                return false;
            }
            call.sendFile(Call.contentType(idAndFile[1]), bytes);
            return true;
        }
        return false;
    }

    private void list(Call call) throws IOException {
        String category = call.param("classSelect");
        int page = CatalogueSite.parseInt(call.param("page"), 1);
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject part : parts.values()) {
            if (part.get("class").getAsString().equals(category)) {
                matching.add(part);
            }
        }
        int totalPage = (matching.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        JsonArray list = new JsonArray();
        if (page >= 1 && page <= totalPage) {
            for (JsonObject part : matching.subList((page - 1) * PAGE_SIZE, Math.min(page * PAGE_SIZE, matching.size()))) {
                list.add(faceInfo(part));
            }
        }
        call.sendJson(answer(list, String.valueOf(page), String.valueOf(totalPage)));
    }

    private void info(Call call) throws IOException {
        JsonObject part = call.param("id") == null ? null : parts.get(call.param("id"));
        JsonArray list = new JsonArray();
        if (part != null) {
            list.add(faceInfo(part));
        }
        call.sendJson(answer(list, "1", part == null ? "0" : "1"));
    }

    private static JsonObject answer(JsonArray list, String page, String totalPage) {
        JsonObject answer = new JsonObject();
        answer.add("list", list);
        answer.addProperty("page", page);
        answer.addProperty("totalpage", totalPage);
        return answer;
    }

    /** A part as FaceInfo reads it. */
    private JsonObject faceInfo(JsonObject part) throws IOException {
        String id = part.get("id").getAsString();
        JsonObject info = part.deepCopy();
        info.addProperty("sn", "diy" + id);
        info.addProperty("thumbnail", THUMBNAIL);
        info.addProperty("package", "diy" + id + ".zip");
        info.addProperty("system", "android wear");
        info.addProperty("online", "1");
        info.addProperty("downnum", "0");
        info.addProperty("isPay", "0");
        info.addProperty("payStatus", "0");
        info.addProperty("commodity_id", "");
        info.addProperty("price", "0");
        JsonArray files = new JsonArray();
        for (String name : data.list("diy/parts/" + id)) {
            if (!THUMBNAIL.equals(name)) {
                files.add(name);
            }
        }
        info.add("filelist", files);
        return info;
    }
}
