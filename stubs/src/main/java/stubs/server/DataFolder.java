// Part of the stand-in HTTP server (see StandInServer): the data folder server-data/ on the class
// path, read from a directory or from inside the stubs jar.
//
//   catalogue/types.json        theme types {"classlist":[{"id","classname"}]}
//   catalogue/faces.json        the faces: id, sn, theme, designer, class (type id), online
//                               (1 free, 2 recommended for download at login, 3 paid), isPay,
//                               commodity_id, price, downnum, usenum, time, system, and
//                               files: another face's sn whose folder it shares (optional)
//   catalogue/faces/<sn>/       a face folder: watchface_config.json and its images, zipped as
//                               <sn>.mh; preview.png is the thumbnail <sn>.png
//   catalogue/ad-url.txt        the web tab's page address
//   catalogue/pay.json          the WeChat merchant: appid, partnerid, key (signs prepay orders)
//   catalogue/link.jpg          the ad image; catalogue/web/ the web tab's pages
//   accounts/accounts.json      uid, token, name, cloud (face ids, free ones only: the data
//                               records no purchase); accounts/avatars/<uid>.png
//   diy/classlist.json          DIY part categories {"classlist":[{"id","classname"}]}
//   diy/parts.json              DIY parts: id, class (category id), theme, designer, usenum, time
//   diy/parts/<id>/             a part's files; thumb.png is its thumbnail; a hand is a
//                               dial-sized (512 px) picture, drawn from the centre up
//   weather/places.json         name, lat, lon, weatherId, weather, temperature, pm25
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

final class DataFolder {

    static final String RESOURCE = "/server-data/catalogue/types.json";

    private final Path root;

    private DataFolder(Path root) {
        this.root = root;
    }

    static DataFolder open() throws IOException {
        URL url = DataFolder.class.getResource(RESOURCE);
        if (url == null) {
            throw new IOException("data folder not on the class path: " + RESOURCE);
        }
        try {
            URI uri = url.toURI();
            Path marker;
            try {
                marker = Paths.get(uri);
            } catch (FileSystemNotFoundException e) {
                // inside a jar: open the jar as a file system first
                FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
                marker = Paths.get(uri);
            }
            return new DataFolder(marker.getParent().getParent());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** A file or folder under the data folder; null for a name that would leave its parent. */
    Path resolve(String relative) {
        for (String part : relative.split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.contains("\\")) {
                return null;
            }
        }
        return root.resolve(relative);
    }

    byte[] bytes(String relative) throws IOException {
        Path path = resolve(relative);
        return path != null && Files.isRegularFile(path) ? Files.readAllBytes(path) : null;
    }

    JsonElement json(String relative) throws IOException {
        byte[] data = bytes(relative);
        if (data == null) {
            throw new IOException("missing data file " + relative);
        }
        return JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
    }

    JsonObject object(String relative) throws IOException {
        return json(relative).getAsJsonObject();
    }

    JsonArray array(String relative) throws IOException {
        return json(relative).getAsJsonArray();
    }

    /** The names of the files in a folder, sorted; empty when there is no such folder. */
    List<String> list(String relative) throws IOException {
        List<String> names = new ArrayList<>();
        Path dir = resolve(relative);
        if (dir == null || !Files.isDirectory(dir)) {
            return names;
        }
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(Files::isRegularFile).forEach(p -> {
                String name = p.getFileName().toString();
                names.add(name.endsWith("/") ? name.substring(0, name.length() - 1) : name);
            });
        }
        Collections.sort(names);
        return names;
    }
}
