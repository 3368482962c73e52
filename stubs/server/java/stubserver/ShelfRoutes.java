// Stand-in for the app's backend: the cloud bookshelf, the user's book records, chunked book uploads and their sync.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each user has book records (by book_key) and shelf entries (by bookshelf_key). A deleted record stays
 * as a tombstone, so a later sync hands it out in delete_data. A sync answers the records another device
 * changed since the caller's syncTime. Conflicts: a change older than the server's copy (update_time) is
 * ignored, and a book record deleted on the server is not brought back by an update. A book file is sent in
 * chunks of {@link #chunkSize} bytes and merged when all have come and its MD5 matches; a file whose hash the
 * server already keeps needs no upload.
 */
public class ShelfRoutes implements StubServer.Routes {

    public static class Book {
        public String bookKey;
        public JsonObject record = new JsonObject();
        public long updateTime;
        public long deleteTime;
        String device;
    }

    public static class Entry {
        public String bookshelfKey;
        public JsonObject record = new JsonObject();
        public long updateTime;
        public long deleteTime;
        String device;
    }

    private static class Session {
        String hash;
        int total;
        final Map<Integer, byte[]> chunks = new TreeMap<>();
    }

    public int chunkSize = 512 * 1024;
    public final Map<Integer, Map<String, Book>> books = new LinkedHashMap<>();
    public final Map<Integer, Map<String, Entry>> shelves = new LinkedHashMap<>();
    /** Merged book files by their MD5: the path they are served at (GET, relative to the host). */
    public final Map<String, String> files = new LinkedHashMap<>();
    /** The bytes of each served book file, by its path. */
    public final Map<String, byte[]> stored = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private StubServer server;
    private long clock;

    /** The server's time in ms; strictly increasing so that each change has its own time. */
    private long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    public synchronized Map<String, Book> books(int userId) {
        return books.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    public synchronized Map<String, Entry> shelf(int userId) {
        return shelves.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    /** Puts a book the user added and uploaded on another device on the user's shelf. */
    public synchronized Book addBook(int userId, String bookKey, String title, String fileName, byte[] bytes) {
        String hash = store(fileName, bytes);
        JsonObject record = new JsonObject();
        record.addProperty("book_key", bookKey);
        record.addProperty("title", title);
        record.addProperty("file_hash", hash);
        record.addProperty("file_name", fileName);
        record.addProperty("file_size", bytes.length);
        record.addProperty("file_path", files.get(hash));
        record.addProperty("sync_policy", 1);
        record.addProperty("sync_status", 2);
        Book book = putBook(userId, record, "another-device");
        putEntry(userId, shelfEntry(userId, book), "another-device");
        return book;
    }

    /** The user deletes the book on another device: its record and shelf entries become tombstones. */
    public synchronized void deleteBook(int userId, String bookKey) {
        Book book = books(userId).get(bookKey);
        book.deleteTime = now();
        book.updateTime = book.deleteTime;
        book.device = "another-device";
        book.record.addProperty("is_delete", 1);
        for (Entry entry : shelf(userId).values()) {
            if (entry.deleteTime == 0 && bookKey.equals(text(entry.record, "res_key"))) {
                delete(entry, "another-device");
            }
        }
    }

    @Override
    public void register(StubServer s) {
        server = s;
        s.get("/api/book/list", r -> live(books(r.userId()).values()));
        s.get("/api/bookshelf/list", r -> {
            List<JsonObject> list = live(shelf(r.userId()).values());
            list.addAll(noteEntries(r.userId()));
            return list;
        });
        s.post("/api/book/upload-init", this::uploadInit);
        s.post("/api/book/upload-chunk", r -> {
            Session session = session(r.need("bookKey"));
            int index = r.intParam("chunkIndex", -1);
            if (index < 0 || index >= session.total) {
                throw new StubServer.Fail("分片序号错误");
            }
            session.chunks.put(index, r.file("file").bytes);
            return Map.of("chunkIndex", index);
        });
        s.post("/api/book/upload-merge", r -> {
            String bookKey = r.need("bookKey");
            Session session = session(bookKey);
            if (session.chunks.size() < session.total) {
                throw new StubServer.Fail("分片未传完");
            }
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (byte[] chunk : session.chunks.values()) {
                whole.write(chunk);
            }
            if (!md5(whole.toByteArray()).equals(r.need("fileHash"))) {
                sessions.remove(bookKey);
                throw new StubServer.Fail("文件校验失败");
            }
            sessions.remove(bookKey);
            store(r.need("fileName"), whole.toByteArray());
            return Map.of("uploadId", bookKey, "filePath", files.get(session.hash), "seconds", false);
        });
        s.get("/books/*", r -> {
            byte[] bytes = stored.get(r.path.substring(1));
            if (bytes == null) {
                throw new StubServer.Fail(404, "文件不存在");
            }
            return new StubServer.Raw("application/octet-stream", bytes);
        });
        s.post("/api/upload/image", r -> {
            String url = s.keep(r, r.file("file"));
            return Map.of("path", path(url), "url", url);
        });
        s.post("/api/book/sync", r -> sync(r, true));
        s.post("/api/bookshelf/sync", r -> sync(r, false));
        s.post("/api/book/add-bs", r -> {
            int userId = r.userId();
            String hash = r.need("fileHash");
            for (Book book : books(userId).values()) {
                if (book.deleteTime == 0 && hash.equals(text(book.record, "file_hash"))) {
                    Entry entry = shelfEntry(userId, book);
                    Entry kept = shelf(userId).get(entry.bookshelfKey);
                    if (kept == null || kept.deleteTime != 0) {
                        putEntry(userId, entry, null);
                    }
                    return Map.of("bookshelf_key", entry.bookshelfKey);
                }
            }
            throw new StubServer.Fail("书籍不存在");
        });
        s.post("/api/book/del-bs", r -> {
            int userId = r.userId();
            String bookKey = r.need("bookKey");
            for (Entry entry : shelf(userId).values()) {
                if (entry.deleteTime == 0 && bookKey.equals(text(entry.record, "res_key"))) {
                    delete(entry, null);
                }
            }
            // an article or audio note on the shelf is named by its res_key too
            for (JsonObject entry : noteEntries(userId)) {
                if (bookKey.equals(text(entry, "res_key"))) {
                    removeEntries(userId, List.of(text(entry, "bookshelf_key")));
                }
            }
            return null;
        });
        s.post("/api/bookshelf/del", r -> {
            removeEntries(r.userId(), List.of(r.need("bookshelfKey")));
            return null;
        });
        s.post("/api/bookshelf/dels", r -> {
            List<String> keys = new ArrayList<>();
            for (JsonElement key : JsonParser.parseString(r.need("bookshelfKeys")).getAsJsonArray()) {
                keys.add(key.getAsString());
            }
            removeEntries(r.userId(), keys);
            return null;
        });
    }

    private Object uploadInit(StubServer.Request r) {
        r.userId();
        String bookKey = r.need("bookKey");
        String hash = r.need("fileHash");
        long size = Long.parseLong(r.need("fileSize"));
        if (files.containsKey(hash)) {
            return Map.of("uploadId", bookKey, "seconds", true, "filePath", files.get(hash), "totalChunks", 0);
        }
        Session session = sessions.get(bookKey);
        if (session == null || !session.hash.equals(hash)) {
            session = new Session();
            session.hash = hash;
            session.total = (int) Math.max(1, (size + chunkSize - 1) / chunkSize);
            sessions.put(bookKey, session);
        }
        return Map.of("uploadId", bookKey, "seconds", false, "totalChunks", session.total,
                "uploadedIndices", new ArrayList<>(session.chunks.keySet()));
    }

    /** Keeps a book file once per content; answers its MD5. */
    private String store(String fileName, byte[] bytes) {
        String hash = md5(bytes);
        int dot = fileName.lastIndexOf('.');
        files.putIfAbsent(hash, "books/" + hash + (dot > 0 ? fileName.substring(dot) : ""));
        stored.put(files.get(hash), bytes);
        return hash;
    }

    private Session session(String bookKey) {
        Session session = sessions.get(bookKey);
        if (session == null) {
            throw new StubServer.Fail("上传会话不存在");
        }
        return session;
    }

    /**
     * The articles and audio the user put on the shelf (kept by {@link NotesRoutes}), as shelf entries
     * keyed "note-{noteId}".
     */
    private List<JsonObject> noteEntries(int userId) {
        NotesRoutes notes = server.area(NotesRoutes.class);
        List<JsonObject> list = new ArrayList<>();
        synchronized (notes) {
            for (String mark : notes.shelf) {
                NotesRoutes.Note note = notes.notes.get(Integer.parseInt(mark.substring(mark.indexOf('/') + 1)));
                if (note == null || !mark.startsWith(userId + "/")) {
                    continue;
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("bookshelf_key", "note-" + note.id);
                boolean audio = note.noteType == 1 && note.noteFile != null;
                entry.addProperty("res_type", audio ? 3 : 2);
                entry.addProperty("res_key", audio ? (note.audioKey == null ? "audio" + note.id : note.audioKey) : "article" + note.id);
                entry.addProperty("noteId", note.id);
                JsonObject res = new JsonObject();
                res.addProperty("title", note.title);
                res.addProperty("cover_path", note.pictures.isEmpty() ? "" : note.pictures.get(0));
                res.addProperty("progress", 0);
                JsonObject owner = new JsonObject();
                owner.addProperty("id", note.userId);
                res.add("user", owner);
                entry.add("res", res);
                list.add(entry);
            }
        }
        return list;
    }

    private void removeEntries(int userId, List<String> keys) {
        NotesRoutes notes = server.area(NotesRoutes.class);
        for (String key : keys) {
            if (key.startsWith("note-")) {
                synchronized (notes) {
                    notes.shelf.remove(userId + "/" + key.substring(5));
                }
            }
            Entry entry = shelf(userId).get(key);
            if (entry != null && entry.deleteTime == 0) {
                delete(entry, null);
            }
        }
    }

    private void delete(Entry entry, String device) {
        entry.deleteTime = now();
        entry.updateTime = entry.deleteTime;
        entry.device = device;
    }

    private Object sync(StubServer.Request r, boolean bookData) {
        int userId = r.userId();
        String device = r.need("deviceId");
        long since = Long.parseLong(r.need("syncTime"));
        JsonObject changes = JsonParser.parseString(r.need("localChanges")).getAsJsonObject();
        for (String kind : new String[]{"add", "update"}) {
            for (JsonElement change : array(changes, kind)) {
                JsonObject record = change.getAsJsonObject();
                if (bookData) {
                    Book kept = books(userId).get(text(record, "book_key"));
                    if (kept != null && (kept.deleteTime != 0 || "update".equals(kind) && olderThan(record, kept.updateTime))) {
                        continue;
                    }
                    putBook(userId, record, device);
                } else {
                    String key = text(record, "bookshelf_key");
                    Entry kept = key == null ? null : shelf(userId).get(key);
                    if (kept != null && olderThan(record, kept.updateTime)) {
                        continue;
                    }
                    Entry entry = kept != null ? kept : new Entry();
                    entry.bookshelfKey = key == null ? md5(userId + ":" + text(record, "res_key")) : key;
                    merge(entry.record, record);
                    putEntry(userId, entry, device);
                }
            }
        }
        for (JsonElement change : array(changes, "delete")) {
            JsonObject record = change.getAsJsonObject();
            if (bookData) {
                Book kept = books(userId).get(text(record, "book_key"));
                if (kept != null && kept.deleteTime == 0) {
                    kept.deleteTime = now();
                    kept.updateTime = kept.deleteTime;
                    kept.device = device;
                    kept.record.addProperty("is_delete", 1);
                }
            } else {
                Entry kept = shelf(userId).get(text(record, "bookshelf_key"));
                if (kept != null && kept.deleteTime == 0 && !olderThan(record, kept.updateTime)) {
                    delete(kept, device);
                }
            }
        }
        List<JsonObject> updates = new ArrayList<>();
        List<Map<String, Object>> deletes = new ArrayList<>();
        if (bookData) {
            for (Book book : books(userId).values()) {
                if (book.updateTime > since && !device.equals(book.device)) {
                    if (book.deleteTime != 0) {
                        deletes.add(Map.of("book_key", book.bookKey, "delete_time", book.deleteTime,
                                "file_hash", String.valueOf(text(book.record, "file_hash"))));
                    } else {
                        updates.add(book.record);
                    }
                }
            }
        } else {
            for (Entry entry : shelf(userId).values()) {
                if (entry.updateTime > since && !device.equals(entry.device)) {
                    if (entry.deleteTime != 0) {
                        deletes.add(Map.of("bookshelf_key", entry.bookshelfKey, "delete_time", entry.deleteTime));
                    } else {
                        updates.add(entry.record);
                    }
                }
            }
        }
        return Map.of("update_data", updates, "delete_data", deletes, "sync_time", now());
    }

    private static boolean olderThan(JsonObject record, long serverTime) {
        return record.has("update_time") && record.get("update_time").getAsLong() < serverTime;
    }

    /** Copies the sent fields over the kept ones; a sent "res" object is merged field by field. */
    private static void merge(JsonObject kept, JsonObject sent) {
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            if ("res".equals(field.getKey()) && field.getValue().isJsonObject() && kept.has("res") && kept.get("res").isJsonObject()) {
                merge(kept.getAsJsonObject("res"), field.getValue().getAsJsonObject());
            } else {
                kept.add(field.getKey(), field.getValue());
            }
        }
    }

    private Book putBook(int userId, JsonObject record, String device) {
        Book book = books(userId).computeIfAbsent(text(record, "book_key"), k -> new Book());
        book.bookKey = text(record, "book_key");
        merge(book.record, record);
        book.record.addProperty("is_delete", 0);
        if (!book.record.has("sync_status")) {
            book.record.addProperty("sync_status", 0);
        }
        book.updateTime = now();
        book.device = device;
        return book;
    }

    private Entry shelfEntry(int userId, Book book) {
        Entry entry = new Entry();
        entry.bookshelfKey = md5(userId + ":" + book.bookKey);
        entry.record.addProperty("bookshelf_key", entry.bookshelfKey);
        entry.record.addProperty("res_type", 1);
        entry.record.addProperty("res_key", book.bookKey);
        JsonObject res = new JsonObject();
        res.addProperty("title", text(book.record, "title"));
        res.addProperty("cover_path", text(book.record, "cover_path"));
        res.addProperty("progress", 0);
        AccountRoutes.User user = server.area(AccountRoutes.class).users.get(userId);
        JsonObject owner = new JsonObject();
        owner.addProperty("id", userId);
        owner.addProperty("nickname", user == null ? "" : user.nickname);
        owner.addProperty("head_pic", user == null ? "" : user.headPic);
        res.add("user", owner);
        entry.record.add("res", res);
        return entry;
    }

    private void putEntry(int userId, Entry entry, String device) {
        entry.updateTime = now();
        entry.deleteTime = 0;
        entry.device = device;
        entry.record.addProperty("bookshelf_key", entry.bookshelfKey);
        entry.record.addProperty("update_time", entry.updateTime);
        shelf(userId).put(entry.bookshelfKey, entry);
    }

    private static List<JsonObject> live(Iterable<?> records) {
        List<JsonObject> list = new ArrayList<>();
        for (Object record : records) {
            if (record instanceof Book && ((Book) record).deleteTime == 0) {
                list.add(((Book) record).record);
            } else if (record instanceof Entry && ((Entry) record).deleteTime == 0) {
                list.add(((Entry) record).record);
            }
        }
        return list;
    }

    private static JsonArray array(JsonObject changes, String name) {
        return changes.has(name) && changes.get(name).isJsonArray() ? changes.getAsJsonArray(name) : new JsonArray();
    }

    private static String text(JsonObject record, String name) {
        return record.has(name) && !record.get(name).isJsonNull() ? record.get(name).getAsString() : null;
    }

    /** The path of a kept file's URL without the leading slash, as the app joins it to its host. */
    private static String path(String url) {
        return url.substring(url.indexOf("/files/") + 1);
    }

    public static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }
}
