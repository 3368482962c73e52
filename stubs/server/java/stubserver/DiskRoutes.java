// Stand-in for the app's backend: the cloud disk (per-user folders and files, quota, md5 dedup), shares by code and
// the file download.
package stubserver;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Folder id 0 is a user's root. Uploaded bytes are kept once per md5 however many files hold them; a file's
 * size counts against its owner's quota. A share code opens its files for {@link #SHARE_SECONDS} seconds.
 */
public class DiskRoutes implements StubServer.Routes, AccountRoutes.ProfileCounts {

    public static final int SHARE_SECONDS = 7 * 24 * 3600;

    public static class Item {
        public int id;
        public int userId;
        public int folderId;
        public boolean folder;
        public String name;
        public String suffix;
        public String originalName;
        public String md5;
        public long size;
        public long created;
    }

    public static class Share {
        public int userId;
        public List<Integer> fileIds = new ArrayList<>();
        public long created;
        public int seconds = SHARE_SECONDS;
    }

    /** The quota of every user, in GB. */
    public long quotaGb = 20;
    public final Map<Integer, Item> items = new LinkedHashMap<>();
    public final Map<String, Share> shares = new LinkedHashMap<>();
    public final Map<String, byte[]> blobs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private StubServer server;

    @Override
    public void register(StubServer s) {
        server = s;
        s.get("/api/wp/list", r -> page(children(r.userId(), r.intParam("folderId", 0)), r));
        s.get("/api/wp/searchList", r -> {
            String key = r.need("keyword").toLowerCase(Locale.ROOT);
            List<Item> found = new ArrayList<>();
            for (Item item : owned(r.userId())) {
                if (item.name.toLowerCase(Locale.ROOT).contains(key)) {
                    found.add(item);
                }
            }
            return page(found, r);
        });
        s.post("/api/wp/folderAdd", r -> {
            int user = r.userId();
            int parent = folderOf(user, r.intParam("parentId", 0));
            String name = r.need("name");
            for (Item item : children(user, parent)) {
                if (item.folder && item.name.equals(name)) {
                    throw new StubServer.Fail("文件夹已存在");
                }
            }
            return Map.of("id", add(user, parent, true, name).id);
        });
        s.post("/api/wp/fileAdd", this::fileAdd);
        s.post("/api/wp/fileRename", r -> {
            item(r.userId(), r.intParam("fileId", 0), false).name = r.need("name");
            return null;
        });
        s.post("/api/wp/folderRename", r -> {
            item(r.userId(), r.intParam("folderId", 0), true).name = r.need("name");
            return null;
        });
        s.post("/api/wp/del", r -> {
            int user = r.userId();
            for (Item item : picked(user, r)) {
                delete(item);
            }
            return null;
        });
        s.post("/api/wp/move", r -> {
            int user = r.userId();
            int target = folderOf(user, r.intParam("targetFolderId", 0));
            for (Item item : picked(user, r)) {
                checkInto(item, target);
                item.folderId = target;
            }
            return null;
        });
        s.post("/api/wp/copy", r -> {
            int user = r.userId();
            int target = folderOf(user, r.intParam("targetFolderId", 0));
            for (Item item : picked(user, r)) {
                checkInto(item, target);
                copy(item, user, target);
            }
            return null;
        });
        s.post("/api/wp/shareAdd", r -> {
            int user = r.userId();
            Share share = new Share();
            share.userId = user;
            share.created = System.currentTimeMillis();
            String ids = r.param("fileIds");
            for (String id : (ids == null || ids.isEmpty() ? r.need("fileId") : ids).split(",")) {
                share.fileIds.add(item(user, Integer.parseInt(id.trim()), false).id);
            }
            String code;
            do {
                code = new BigInteger(20, random).toString(36);
            } while (code.length() != 4 || shares.containsKey(code));
            shares.put(code, share);
            return Map.of("code", code, "expire_time", share.seconds);
        });
        s.get("/api/wp/shareInfo", r -> shareInfo(live(r.need("code"))));
        s.post("/api/wp/fileSave", r -> {
            int user = r.userId();
            int target = folderOf(user, r.intParam("folderId", 0));
            Item file = shared(user, r.intParam("fileId", 0));
            for (Item item : children(user, target)) {
                if (!item.folder && item.md5.equals(file.md5)) {
                    throw new StubServer.Fail("相同文件已存在:" + item.name);
                }
            }
            copy(file, user, target);
            return null;
        });
        s.post("/api/wp/duplicate", r -> {
            long release = 0;
            int groups = 0;
            int files = 0;
            for (List<Item> group : duplicates(r.userId()).values()) {
                groups++;
                files += group.size() - 1;
                release += group.get(0).size * (group.size() - 1);
            }
            return Map.of("total_groups", groups, "total_files", files, "release_size", release);
        });
        s.post("/api/wp/dedup", r -> {
            String md5s = r.param("md5s");
            for (Map.Entry<String, List<Item>> group : duplicates(r.userId()).entrySet()) {
                if (md5s == null || md5s.isEmpty() || md5s.contains(group.getKey())) {
                    for (Item item : group.getValue().subList(1, group.getValue().size())) {
                        items.remove(item.id);
                    }
                }
            }
            return null;
        });
        s.post("/download/download_file", r -> {
            Item file = shared(r.userId(), r.intParam("fid", 0));
            return new StubServer.Raw("application/octet-stream", blobs.get(file.md5));
        });
    }

    @Override
    public void addCounts(AccountRoutes.User user, com.google.gson.JsonObject profile) {
        profile.addProperty("flieSize", used(user.id));
        profile.addProperty("totalSize", quotaGb);
    }

    /** The bytes the user's files take, as the profile's used size. */
    public long used(int userId) {
        synchronized (server) {
            long sum = 0;
            for (Item item : owned(userId)) {
                sum += item.size;
            }
            return sum;
        }
    }

    /** The user's items in the folder, folders first, each group in the order they were made. */
    public List<Item> children(int userId, int folderId) {
        synchronized (server) {
            List<Item> list = new ArrayList<>();
            for (boolean folders : new boolean[]{true, false}) {
                for (Item item : items.values()) {
                    if (item.userId == userId && item.folderId == folderId && item.folder == folders) {
                        list.add(item);
                    }
                }
            }
            return list;
        }
    }

    private Object fileAdd(StubServer.Request r) throws Exception {
        int user = r.userId();
        StubServer.Upload upload = r.file("file");
        return Map.of("id", addFile(user, folderOf(user, r.intParam("folderId", 0)),
                URLDecoder.decode(upload.filename, StandardCharsets.UTF_8), upload.bytes).id);
    }

    /** Stores an uploaded file in the user's folder; fails when it would pass the quota. */
    public Item addFile(int user, int folder, String filename, byte[] bytes) throws Exception {
        synchronized (server) {
            if (used(user) + bytes.length > quotaGb * 1024 * 1024 * 1024) {
                throw new StubServer.Fail("网盘空间不足");
            }
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
            blobs.putIfAbsent(md5, bytes);
            int dot = filename.lastIndexOf('.');
            Item file = add(user, folder, false, dot > 0 ? filename.substring(0, dot) : filename);
            file.suffix = dot > 0 ? filename.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
            file.originalName = filename;
            file.md5 = md5;
            file.size = bytes.length;
            return file;
        }
    }

    /** Makes a folder or an empty item; the caller fills in a file's fields. */
    public Item add(int user, int folderId, boolean folder, String name) {
        synchronized (server) {
            Item item = new Item();
            item.id = nextId++;
            item.userId = user;
            item.folderId = folderId;
            item.folder = folder;
            item.name = name;
            item.created = System.currentTimeMillis();
            items.put(item.id, item);
            return item;
        }
    }

    private void copy(Item from, int user, int folderId) {
        Item item = add(user, folderId, from.folder, from.name);
        item.suffix = from.suffix;
        item.originalName = from.originalName;
        item.md5 = from.md5;
        item.size = from.size;
        if (from.folder) {
            for (Item child : children(from.userId, from.id)) {
                copy(child, user, item.id);
            }
        }
    }

    private void delete(Item item) {
        if (item.folder) {
            for (Item child : children(item.userId, item.id)) {
                delete(child);
            }
        }
        items.remove(item.id);
    }

    /** A folder cannot go into itself or one of its sub-folders. */
    private void checkInto(Item item, int target) {
        for (int at = target; at != 0; at = items.get(at).folderId) {
            if (at == item.id) {
                throw new StubServer.Fail("不能移动到自身或其子文件夹");
            }
        }
    }

    private List<Item> owned(int user) {
        List<Item> list = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.userId == user) {
                list.add(item);
            }
        }
        return list;
    }

    private Item item(int user, int id, boolean folder) {
        Item item = items.get(id);
        if (item == null || item.userId != user || item.folder != folder) {
            throw new StubServer.Fail(folder ? "文件夹不存在" : "文件不存在");
        }
        return item;
    }

    private int folderOf(int user, int id) {
        return id == 0 ? 0 : item(user, id, true).id;
    }

    /** The folders and files of the request's folderIds and fileIds. */
    private List<Item> picked(int user, StubServer.Request r) {
        List<Item> list = new ArrayList<>();
        for (boolean folder : new boolean[]{true, false}) {
            String ids = r.param(folder ? "folderIds" : "fileIds");
            for (String id : ids == null ? new String[0] : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    list.add(item(user, Integer.parseInt(id.trim()), folder));
                }
            }
        }
        if (list.isEmpty()) {
            throw new StubServer.Fail("请选择文件");
        }
        return list;
    }

    /** The user's own file, or one of a share that is still open. */
    private Item shared(int user, int id) {
        Item item = items.get(id);
        if (item != null && !item.folder && item.userId == user) {
            return item;
        }
        for (Map.Entry<String, Share> e : shares.entrySet()) {
            if (e.getValue().fileIds.contains(id) && items.containsKey(id) && open(e.getValue())) {
                return items.get(id);
            }
        }
        throw new StubServer.Fail("文件不存在");
    }

    private static boolean open(Share share) {
        return System.currentTimeMillis() < share.created + share.seconds * 1000L;
    }

    private Share live(String code) {
        Share share = shares.get(code.trim().toLowerCase(Locale.ROOT));
        if (share == null) {
            throw new StubServer.Fail("提取码错误或资源不存在");
        }
        if (!open(share)) {
            throw new StubServer.Fail("分享已过期");
        }
        return share;
    }

    private Map<String, List<Item>> duplicates(int user) {
        Map<String, List<Item>> groups = new LinkedHashMap<>();
        for (Item item : owned(user)) {
            if (!item.folder) {
                groups.computeIfAbsent(item.md5, k -> new ArrayList<>()).add(item);
            }
        }
        groups.values().removeIf(group -> group.size() < 2);
        return groups;
    }

    private Object page(List<Item> list, StubServer.Request r) {
        int limit = r.intParam("limit", 25);
        int from = Math.min(list.size(), (r.intParam("page", 1) - 1) * limit);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Item item : list.subList(from, Math.min(list.size(), from + limit))) {
            data.add(bean(item));
        }
        return Map.of("data", data);
    }

    private Object shareInfo(Share share) {
        Map<String, Object> map = new LinkedHashMap<>();
        AccountRoutes.User owner = server.area(AccountRoutes.class).users.get(share.userId);
        if (owner != null) {
            Map<String, Object> user = new HashMap<>();
            user.put("nickname", owner.nickname);
            user.put("head_pic", owner.headPic);
            map.put("user", user);
        }
        map.put("update_time", time(share.created));
        map.put("expire_time", share.seconds);
        List<Object> files = new ArrayList<>();
        for (int id : share.fileIds) {
            if (items.containsKey(id)) {
                files.add(Map.of("file", bean(items.get(id))));
            }
        }
        map.put("files", files);
        return Map.of("share", map);
    }

    private static Map<String, Object> bean(Item item) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", item.id);
        map.put("type", item.folder ? "folder" : "file");
        map.put("name", item.folder ? item.name : item.md5 + "." + item.suffix);
        map.put("displayName", item.name);
        map.put("create_time", time(item.created));
        if (!item.folder) {
            map.put("original_name", item.originalName);
            map.put("suffix", item.suffix);
            map.put("size", item.size);
            String size = item.size < 1024 * 1024 ? String.format(Locale.ROOT, "%.1fKB", item.size / 1024.0)
                    : String.format(Locale.ROOT, "%.1fMB", item.size / 1024.0 / 1024.0);
            map.put("sizes", size);
            map.put("displaySize", size);
        }
        return map;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }
}
