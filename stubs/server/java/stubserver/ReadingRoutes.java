// Stand-in for the app's backend: reading notes of books and articles with their sync, reading records and read reports.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Notes are kept per user and note key, each with the book or article key it belongs to. A sync takes
 * {add, update, delete} and answers the notes and deletes changed at or after its syncTime (seconds), with
 * the server time as the next sync_time. Conflicts go by update time: a change or delete older than the
 * stored note is refused and the stored note is sent back; an add or update older than a delete stays
 * deleted. Article notes carry no update time, so the time they arrive counts. Read reports keep one
 * record per user and read key, the later update time winning.
 */
public class ReadingRoutes implements StubServer.Routes {

    public static final String BOOK = "book_key";
    public static final String ARTICLE = "article_key";

    public static class Note {
        public int userId;
        public String kind;
        public String key;
        public JsonObject fields;
        long changed;

        public long updateTime() {
            return fields.get("update_time").getAsLong();
        }

        public int type() {
            return fields.get("type").getAsInt();
        }
    }

    static class Deleted {
        int userId;
        String kind;
        String noteKey;
        long deleteTime;
        long changed;
    }

    /** What the server knows of a book, article or audio: its title, owner and note id. */
    static class Res {
        String title;
        int ownerId;
        int noteId;
    }

    public final Map<String, Note> notes = new LinkedHashMap<>();
    private final List<Deleted> deleted = new ArrayList<>();
    /** Reading records by user and read key: the report as sent plus res_type and res_key. */
    public final Map<String, JsonObject> reads = new LinkedHashMap<>();
    private final Map<String, Res> resources = new LinkedHashMap<>();
    private StubServer server;

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Tells the server about a book (1), article (2) or audio (3) of the user, as its upload or note would. */
    public synchronized void describe(int resType, String key, String title, int ownerId, int noteId) {
        Res res = new Res();
        res.title = title;
        res.ownerId = ownerId;
        res.noteId = noteId;
        resources.put(resType + ":" + key, res);
    }

    /** A note as another device sends it: the fields of the sync's add items. */
    public synchronized Note put(int userId, String kind, JsonObject fields) {
        if (!fields.has("update_time")) {
            fields.addProperty("update_time", now());
        }
        Note note = new Note();
        note.userId = userId;
        note.kind = kind;
        note.key = fields.get(kind).getAsString();
        note.fields = fields;
        note.changed = now();
        notes.put(userId + "/" + fields.get("note_key").getAsString(), note);
        return note;
    }

    public synchronized Note note(int userId, String noteKey) {
        return notes.get(userId + "/" + noteKey);
    }

    /** Deletes a note as another device's sync does. */
    public synchronized void delete(int userId, String noteKey) {
        Note note = notes.remove(userId + "/" + noteKey);
        if (note != null) {
            tombstone(userId, note.kind, noteKey, now());
        }
    }

    public synchronized JsonObject read(int userId, String readKey) {
        return reads.get(userId + "/" + readKey);
    }

    @Override
    public void register(StubServer s) {
        server = s;
        s.post("/api/booknote/sync", r -> sync(r, BOOK));
        s.post("/api/articlenote/sync", r -> sync(r, ARTICLE));
        s.get("/api/booknote/list", r -> list(r.userId(), BOOK, r.need("bookKey")));
        s.get("/api/articlenote/list", r -> list(r.userId(), ARTICLE, r.need("articleKey")));
        s.get("/api/usernote/mylist-all", this::aggregate);
        s.post("/api/bookread/report", r -> report(r, 1, BOOK));
        s.post("/api/articleread/report", r -> report(r, 2, ARTICLE));
        s.post("/api/audioread/report", r -> report(r, 3, "audio_key"));
        s.get("/api/userread/mylist", this::readList);
        s.post("/api/userread/del", r -> removeReads(r.userId(), List.of(r.need("readKey"))));
        s.post("/api/userread/dels", r -> {
            List<String> keys = new ArrayList<>();
            for (JsonElement key : JsonParser.parseString(r.need("readKeys")).getAsJsonArray()) {
                keys.add(key.getAsString());
            }
            return removeReads(r.userId(), keys);
        });
        s.get("/api/audioread/list", r -> audioReads(r.userId(), r.need("audioKey"), 0));
        s.post("/api/audioread/sync", this::audioSync);
    }

    private synchronized Object removeReads(int userId, List<String> readKeys) {
        for (String key : readKeys) {
            reads.remove(userId + "/" + key);
        }
        return null;
    }

    private synchronized Object audioSync(StubServer.Request r) {
        int userId = r.userId();
        long since = Long.parseLong(r.need("syncTime"));
        long time = now();
        JsonObject changes = JsonParser.parseString(r.need("localChanges")).getAsJsonObject();
        for (String part : new String[]{"add", "update"}) {
            for (JsonElement item : changes.getAsJsonArray(part)) {
                keepRead(userId, 3, "audio_key", item.getAsJsonObject());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("update_data", audioReads(userId, null, since));
        answer.add("delete_data", new JsonArray());
        answer.addProperty("sync_time", time);
        return answer;
    }

    private synchronized Object sync(StubServer.Request r, String kind) {
        int userId = r.userId();
        long since = Long.parseLong(r.need("syncTime"));
        long time = now();
        JsonObject changes = JsonParser.parseString(r.need("localChanges")).getAsJsonObject();
        List<Note> refused = new ArrayList<>();
        for (String part : new String[]{"add", "update"}) {
            for (JsonElement item : changes.getAsJsonArray(part)) {
                JsonObject fields = item.getAsJsonObject().deepCopy();
                if (!fields.has(kind)) {
                    throw new StubServer.Fail("缺少参数 " + kind);
                }
                if (!fields.has("update_time")) {
                    fields.addProperty("update_time", time);
                }
                String noteKey = fields.get("note_key").getAsString();
                long updateTime = fields.get("update_time").getAsLong();
                Note stored = note(userId, noteKey);
                if (stored != null && stored.updateTime() > updateTime) {
                    refused.add(stored);
                } else if (stored != null || !deletedAfter(userId, kind, noteKey, updateTime)) {
                    put(userId, kind, fields);
                }
            }
        }
        for (JsonElement item : changes.getAsJsonArray("delete")) {
            JsonObject delete = item.getAsJsonObject();
            String noteKey = delete.get("note_key").getAsString();
            long deleteTime = delete.has("delete_time") ? delete.get("delete_time").getAsLong() : time;
            Note stored = note(userId, noteKey);
            if (stored != null && stored.updateTime() > deleteTime) {
                refused.add(stored);
                continue;
            }
            notes.remove(userId + "/" + noteKey);
            tombstone(userId, kind, noteKey, deleteTime);
        }
        JsonArray update = new JsonArray();
        for (Note note : notes.values()) {
            if (note.userId == userId && note.kind.equals(kind) && (note.changed >= since || refused.contains(note))) {
                update.add(note.fields);
            }
        }
        JsonArray delete = new JsonArray();
        for (Deleted d : deleted) {
            if (d.userId == userId && d.kind.equals(kind) && d.changed >= since) {
                JsonObject item = new JsonObject();
                item.addProperty("note_key", d.noteKey);
                item.addProperty("delete_time", d.deleteTime);
                delete.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("update_data", update);
        answer.add("delete_data", delete);
        answer.addProperty("sync_time", time);
        return answer;
    }

    private boolean deletedAfter(int userId, String kind, String noteKey, long updateTime) {
        for (Deleted d : deleted) {
            if (d.userId == userId && d.kind.equals(kind) && d.noteKey.equals(noteKey) && d.deleteTime >= updateTime) {
                return true;
            }
        }
        return false;
    }

    private void tombstone(int userId, String kind, String noteKey, long deleteTime) {
        Deleted d = new Deleted();
        d.userId = userId;
        d.kind = kind;
        d.noteKey = noteKey;
        d.deleteTime = deleteTime;
        d.changed = now();
        deleted.add(d);
    }

    private synchronized JsonArray list(int userId, String kind, String key) {
        JsonArray list = new JsonArray();
        for (Note note : notes.values()) {
            if (note.userId == userId && note.kind.equals(kind) && note.key.equals(key)) {
                list.add(note.fields);
            }
        }
        return list;
    }

    private synchronized Object aggregate(StubServer.Request r) {
        int userId = r.userId();
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (Note note : notes.values()) {
            if (note.userId != userId) {
                continue;
            }
            int resType = note.kind.equals(BOOK) ? 1 : 2;
            JsonObject group = groups.get(resType + ":" + note.key);
            if (group == null) {
                group = new JsonObject();
                group.addProperty("res_type", resType);
                group.addProperty("res_key", note.key);
                group.addProperty("note_num", 0);
                group.addProperty("bookmark_num", 0);
                group.addProperty("update_time", 0);
                group.add("res", res(userId, resType, note.key));
                groups.put(resType + ":" + note.key, group);
            }
            String count = note.type() == 2 ? "bookmark_num" : "note_num";
            group.addProperty(count, group.get(count).getAsInt() + 1);
            group.addProperty("update_time", Math.max(group.get("update_time").getAsLong(), note.updateTime()));
        }
        List<JsonObject> items = new ArrayList<>(groups.values());
        items.sort(Comparator.comparingLong((JsonObject o) -> o.get("update_time").getAsLong()).reversed());
        return page(r, items);
    }

    private JsonObject res(int userId, int resType, String key) {
        Res known = resources.get(resType + ":" + key);
        JsonObject res = new JsonObject();
        if (known != null) {
            res.addProperty("title", known.title);
            res.addProperty("node_id", known.noteId);
            AccountRoutes.User owner = server.area(AccountRoutes.class).users.get(known.ownerId);
            if (owner != null) {
                JsonObject user = new JsonObject();
                user.addProperty("id", owner.id);
                user.addProperty("nickname", owner.nickname);
                user.addProperty("head_pic", owner.headPic);
                res.add("user", user);
            }
        }
        for (JsonObject read : reads.values()) {
            if (read.get("user_id").getAsInt() == userId && read.get("res_type").getAsInt() == resType
                    && read.get("res_key").getAsString().equals(key)) {
                res.addProperty("progress", read.get("progress").getAsString());
            }
        }
        return res;
    }

    private static JsonObject page(StubServer.Request r, List<JsonObject> items) {
        int page = Math.max(1, r.intParam("page", 1));
        int limit = Math.max(1, r.intParam("limit", 20));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(items.size(), page * limit); i++) {
            data.add(items.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", items.size());
        answer.addProperty("per_page", limit);
        answer.addProperty("current_page", page);
        answer.addProperty("last_page", Math.max(1, (items.size() + limit - 1) / limit));
        answer.addProperty("has_more", page * limit < items.size());
        answer.add("data", data);
        return answer;
    }

    private synchronized Object report(StubServer.Request r, int resType, String keyField) {
        keepRead(r.userId(), resType, keyField, JsonParser.parseString(r.need("reportData")).getAsJsonObject());
        return null;
    }

    /** Keeps a read report of a book (1, book_key), article (2, article_key) or audio (3, audio_key). */
    public synchronized void keepRead(int userId, int resType, String keyField, JsonObject report) {
        if (!report.has("read_key") || !report.has(keyField)) {
            throw new StubServer.Fail("缺少参数 read_key/" + keyField);
        }
        String id = userId + "/" + report.get("read_key").getAsString();
        JsonObject stored = reads.get(id);
        long updateTime = report.has("update_time") ? report.get("update_time").getAsLong() : now();
        if (stored != null && stored.get("update_time").getAsLong() > updateTime) {
            return;
        }
        JsonObject read = report.deepCopy();
        read.addProperty("update_time", updateTime);
        read.addProperty("user_id", userId);
        read.addProperty("res_type", resType);
        read.addProperty("res_key", report.get(keyField).getAsString());
        read.addProperty("changed", now());
        reads.put(id, read);
    }

    private synchronized Object readList(StubServer.Request r) {
        int userId = r.userId();
        int type = r.intParam("type", 0);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject read : reads.values()) {
            int resType = read.get("res_type").getAsInt();
            if (read.get("user_id").getAsInt() != userId || (type != 0 && resType != type)) {
                continue;
            }
            JsonObject item = read.deepCopy();
            item.addProperty("progress", read.has("progress") ? read.get("progress").getAsDouble() : 0);
            JsonObject res = res(userId, resType, read.get("res_key").getAsString());
            item.addProperty("note_id", res.has("node_id") ? res.get("node_id").getAsInt() : 0);
            item.add("res", res);
            items.add(item);
        }
        items.sort(Comparator.comparingLong((JsonObject o) -> o.get("update_time").getAsLong()).reversed());
        return page(r, items);
    }

    private synchronized JsonArray audioReads(int userId, String audioKey, long since) {
        JsonArray list = new JsonArray();
        for (JsonObject read : reads.values()) {
            if (read.get("user_id").getAsInt() == userId && read.get("res_type").getAsInt() == 3
                    && (audioKey == null || audioKey.equals(read.get("audio_key").getAsString()))
                    && read.get("changed").getAsLong() >= since) {
                list.add(read);
            }
        }
        return list;
    }
}
