// Stand-in for the app's backend: note types, notes with pictures, audio and files, comments, likes,
// collections, follows, the follow feed, recommendations, search and comment notifications.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Note categories: 1 note (interpretation), 2 literature (article with a file), 3 a third feed. Notes are
 * listed newest first. A comment with primarys 0 is top level; a reply names its top-level comment in
 * primarys and the comment it answers in reply_comment_id.
 */
public class NotesRoutes implements StubServer.Routes, AccountRoutes.ProfileCounts {

    public static class Type {
        public int id;
        public int category;
        public String name;
        public int parentId;
    }

    public static class Note {
        public int id;
        public int userId;
        public int noteType;
        public int typeId;
        public String title;
        public String content;
        public String keywords;
        public List<String> pictures = new ArrayList<>();
        public String noteFile;
        public String audioKey;
        public String createTime;
        public final Set<Integer> likes = new LinkedHashSet<>();
        public final Set<Integer> collects = new LinkedHashSet<>();
    }

    public static class Comment {
        public int id;
        public int noteId;
        public int userId;
        public String text;
        public int parentId;
        public int primarys;
        public int replyUserId;
        public String createTime;
        /** Listed in the notifications of the one it notifies. */
        public boolean seen;
        public final Set<Integer> likes = new LinkedHashSet<>();
    }

    public final Map<Integer, Type> types = new LinkedHashMap<>();
    public final Map<Integer, Note> notes = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    /** "follower>followed" pairs. */
    public final Set<String> follows = new LinkedHashSet<>();
    /** "userId/noteId" of the articles and audio on a user's shelf. */
    public final Set<String> shelf = new LinkedHashSet<>();
    public final List<String> searchWords = new ArrayList<>();
    /** Files put up for download (the articles of literature notes), by path. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    private StubServer server;
    private int nextId = 1;

    public synchronized Type addType(int category, String name, int parentId) {
        Type type = new Type();
        type.id = nextId++;
        type.category = category;
        type.name = name;
        type.parentId = parentId;
        types.put(type.id, type);
        return type;
    }

    public synchronized Note addNote(int userId, int noteType, int typeId, String title, String content) {
        Note note = new Note();
        note.id = nextId++;
        note.userId = userId;
        note.noteType = noteType;
        note.typeId = typeId;
        note.title = title;
        note.content = content;
        note.createTime = now();
        notes.put(note.id, note);
        return note;
    }

    public synchronized Comment addComment(int noteId, int userId, String text, int primarys, int replyTo) {
        Comment comment = new Comment();
        comment.id = nextId++;
        comment.noteId = noteId;
        comment.userId = userId;
        comment.text = text;
        comment.primarys = primarys;
        comment.parentId = replyTo;
        Comment replied = comments.get(replyTo);
        comment.replyUserId = replied == null ? 0 : replied.userId;
        comment.createTime = now();
        comments.put(comment.id, comment);
        return comment;
    }

    /** Puts up a file for download and answers its path. */
    public synchronized String addFile(String name, byte[] bytes) {
        String path = "/notes/files/" + (files.size() + 1) + "/" + name;
        files.put(path, bytes);
        return path;
    }

    /** A user's follows, fans, notes and the likes and collections of their notes, on their profile. */
    @Override
    public void addCounts(AccountRoutes.User user, JsonObject profile) {
        long following = follows.stream().filter(f -> f.startsWith(user.id + ">")).count();
        long fans = follows.stream().filter(f -> f.endsWith(">" + user.id)).count();
        int likes = notes.values().stream().filter(n -> n.userId == user.id).mapToInt(n -> n.likes.size()).sum();
        profile.addProperty("followCount", following);
        profile.addProperty("attentionSize", following);
        profile.addProperty("fansCount", fans);
        profile.addProperty("fanSize", fans);
        profile.addProperty("likeCount", likes);
        profile.addProperty("attitudesCount", likes);
        profile.addProperty("noteCount", notes.values().stream().filter(n -> n.userId == user.id).count());
        profile.addProperty("collectCount", notes.values().stream().filter(n -> n.collects.contains(user.id)).count());
    }

    public boolean follows(int follower, int followed) {
        return follows.contains(follower + ">" + followed);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    @Override
    public void register(StubServer s) {
        server = s;
        s.get("/api/note/type", r -> types.values().stream()
                .filter(t -> t.category == r.intParam("category", 1)).map(t -> type(t, false)).collect(Collectors.toList()));
        s.get("/api/note/type2", this::typeTree);
        s.get("/api/note/type3", this::typeTree);
        s.get("/api/note/list", r -> {
            int typeId = r.intParam("typeId", 0);
            String title = r.param("title");
            if (title != null && !title.isEmpty() && r.intParam("page", 1) == 1) {
                searchWords.add(title);
            }
            return page(r, n -> n.noteType == r.intParam("noteType", n.noteType)
                    && (typeId <= 0 || inType(n.typeId, typeId))
                    && (r.param("userId") == null || String.valueOf(n.userId).equals(r.param("userId")))
                    && (title == null || n.title.contains(title) || n.content.contains(title)));
        });
        s.get("/api/note/info", r -> note(r, need(r.need("noteId"))));
        s.get("/api/note/info2", r -> note(r, need(r.need("noteId"))));
        s.get("/api/note/edit", r -> {
            Note note = own(r, need(r.need("noteId")));
            JsonObject bean = note(r, note);
            JsonArray pictures = new JsonArray();
            for (int i = 0; i < note.pictures.size(); i++) {
                JsonObject p = new JsonObject();
                p.addProperty("path", note.pictures.get(i));
                p.addProperty("sort", i);
                pictures.add(p);
            }
            bean.addProperty("notePicture", pictures.toString());
            bean.addProperty("noteFile", note.noteFile);
            return bean;
        });
        s.post("/api/note/add", r -> {
            Note note = addNote(r.userId(), r.intParam("note_type", 1), r.intParam("note_type_id", 0),
                    r.need("title"), r.params.getOrDefault("content", ""));
            fill(note, r);
            return null;
        });
        s.post("/api/note/edit", r -> {
            Note note = own(r, need(r.need("noteId")));
            note.title = r.need("title");
            note.content = r.params.getOrDefault("content", "");
            note.typeId = r.intParam("note_type_id", note.typeId);
            fill(note, r);
            return null;
        });
        s.post("/api/note/del", r -> {
            Note note = own(r, need(r.need("noteId")));
            notes.remove(note.id);
            comments.values().removeIf(c -> c.noteId == note.id);
            return null;
        });
        s.post("/api/note/uploadImages", r -> upload(r));
        s.post("/api/note/uploadAudioFile", r -> upload(r));
        s.post("/api/note/uploadFileSec", r -> upload(r));
        s.post("/api/note/likeAdd", r -> mark(need(r.need("noteId")).likes, r.userId(), true));
        s.post("/api/note/likeDel", r -> mark(need(r.need("noteId")).likes, r.userId(), false));
        s.post("/api/note/collectAdd", r -> mark(need(r.need("noteId")).collects, r.userId(), true));
        s.post("/api/note/collectDel", r -> mark(need(r.need("noteId")).collects, r.userId(), false));
        s.get("/api/note/myList", r -> {
            int me = r.userId();
            return page(r, n -> n.userId == me && n.noteType == r.intParam("noteType", n.noteType));
        });
        s.get("/api/note/userList", r -> page(r, n -> String.valueOf(n.userId).equals(r.need("userId"))
                && n.noteType == r.intParam("noteType", n.noteType)));
        s.get("/api/note/followList", r -> {
            int me = r.userId();
            return page(r, n -> follows(me, n.userId) && n.noteType == r.intParam("noteType", n.noteType));
        });
        s.get("/api/note/collectList", r -> {
            int me = r.userId();
            JsonObject list = page(r, n -> n.collects.contains(me));
            JsonArray items = new JsonArray();
            for (JsonElement note : list.getAsJsonArray("data")) {
                JsonObject item = new JsonObject();
                item.add("note_id", note.getAsJsonObject().get("id"));
                item.add("note", note);
                items.add(item);
            }
            list.add("data", items);
            return list;
        });
        s.get("/api/comment/list", r -> {
            int noteId = need(r.need("noteId")).id;
            return comments(r, c -> c.noteId == noteId && c.primarys == 0);
        });
        s.get("/api/comment/subList", r -> comments(r, c -> c.primarys == r.intParam("primarys", -1)));
        s.post("/api/comment/add", r -> {
            addComment(need(r.need("notes_literature_id")).id, r.userId(), r.need("comment_text"), 0, 0);
            return null;
        });
        s.post("/api/comment/subAdd", r -> {
            int noteId = need(r.need("notes_literature_id")).id;
            Comment top = comments.get(r.intParam("primarys", 0));
            if (top == null || top.noteId != noteId) {
                throw new StubServer.Fail("评论不存在");
            }
            int replyTo = r.intParam("reply_comment_id", top.id);
            addComment(noteId, r.userId(), r.need("comment_text"), top.id, comments.containsKey(replyTo) ? replyTo : top.id);
            return null;
        });
        s.post("/api/comment/likeAdd", r -> mark(comment(r).likes, r.userId(), true));
        s.post("/api/comment/likeDel", r -> mark(comment(r).likes, r.userId(), false));
        s.post("/api/comment/del", r -> {
            Comment comment = comment(r);
            int me = r.userId();
            if (comment.userId != me && notes.get(comment.noteId).userId != me) {
                throw new StubServer.Fail("无权删除");
            }
            comments.values().removeIf(c -> c.id == comment.id || c.primarys == comment.id);
            return null;
        });
        s.get("/api/comment/beiList", r -> {
            int me = r.userId();
            comments.values().stream().filter(c -> notifies(c, me)).forEach(c -> c.seen = true);
            return comments(r, c -> notifies(c, me));
        });
        s.get("/api/comment/beiRead", r -> {
            int me = r.userId();
            return Map.of("count", comments.values().stream().filter(c -> notifies(c, me) && !c.seen).count());
        });
        s.post("/api/friendships/add", r -> {
            int me = r.userId();
            int friend = r.intParam("friendId", 0);
            if (friend == me || user(friend) == null) {
                throw new StubServer.Fail("用户不存在");
            }
            follows.add(me + ">" + friend);
            return null;
        });
        s.post("/api/friendships/del", r -> {
            follows.remove(r.userId() + ">" + r.intParam("friendId", 0));
            return null;
        });
        s.get("/api/friendships/list", r -> {
            int me = r.userId();
            String nickname = r.param("nickname");
            List<JsonObject> items = new ArrayList<>();
            for (AccountRoutes.User user : users().values()) {
                if (follows(me, user.id) && (nickname == null || String.valueOf(user.nickname).contains(nickname))) {
                    JsonObject item = new JsonObject();
                    item.add("userByFriendId", brief(user));
                    items.add(item);
                }
            }
            return paged(r, items);
        });
        s.get("/api/friendships/recommend", r -> {
            int me = r.userId();
            List<JsonObject> items = new ArrayList<>();
            for (AccountRoutes.User user : users().values()) {
                if (user.id != me && !follows(me, user.id)) {
                    JsonObject item = brief(user);
                    item.addProperty("username", user.username);
                    JsonArray userNotes = new JsonArray();
                    for (Note note : notes.values()) {
                        if (note.userId == user.id) {
                            JsonObject n = new JsonObject();
                            n.add("picture", pictures(note));
                            userNotes.add(n);
                        }
                    }
                    item.add("note", userNotes);
                    items.add(item);
                }
            }
            return paged(r, items);
        });
        s.get("/api/user/info", r -> {
            AccountRoutes.User user = user(r.intParam("userId", 0));
            if (user == null) {
                throw new StubServer.Fail("用户不存在");
            }
            JsonObject bean = s.area(AccountRoutes.class).profile(user);
            bean.addProperty("attentionStatus", follows(r.userId(), user.id));
            return bean;
        });
        s.get("/api/index/recommend", r -> {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (String word : searchWords) {
                counts.merge(word, 1, Integer::sum);
            }
            List<JsonObject> items = new ArrayList<>();
            counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> {
                JsonObject item = new JsonObject();
                item.addProperty("name", e.getKey());
                items.add(item);
            });
            return paged(r, items);
        });
        s.post("/api/audio/add", r -> {
            Note note = need(r.need("noteId"));
            r.userId();
            return Map.of("audio_key", audioKey(note));
        });
        s.post("/api/audio/add-bs", r -> mark(shelf, r.userId() + "/" + need(r.need("noteId")).id, true));
        s.post("/api/article/add-bs", r -> mark(shelf, r.userId() + "/" + need(r.need("noteId")).id, true));
        s.post("/api/article/del-bs", r -> mark(shelf, r.userId() + "/" + r.need("noteId"), false));
        s.post("/api/audio/del-bs", r -> mark(shelf, r.userId() + "/" + r.need("noteId"), false));
        s.get("/notes/files/*", r -> {
            byte[] bytes = files.get(r.path);
            if (bytes == null) {
                throw new StubServer.Fail(404, "文件不存在");
            }
            return new StubServer.Raw("application/octet-stream", bytes);
        });
    }

    /** A comment notifies the author of the note it is on (when top level) and the user it replies to. */
    private boolean notifies(Comment c, int userId) {
        return c.userId != userId && (c.replyUserId == userId || c.primarys == 0 && notes.get(c.noteId).userId == userId);
    }

    private Map<Integer, AccountRoutes.User> users() {
        return server.area(AccountRoutes.class).users;
    }

    private AccountRoutes.User user(int id) {
        return users().get(id);
    }

    private Note need(String noteId) {
        Note note = notes.get(Integer.parseInt(noteId));
        if (note == null) {
            throw new StubServer.Fail("笔记不存在");
        }
        return note;
    }

    private Note own(StubServer.Request r, Note note) {
        if (note.userId != r.userId()) {
            throw new StubServer.Fail("无权操作");
        }
        return note;
    }

    private Comment comment(StubServer.Request r) {
        Comment comment = comments.get(r.intParam("commentId", 0));
        if (comment == null) {
            throw new StubServer.Fail("评论不存在");
        }
        return comment;
    }

    private static <T> Object mark(Set<T> set, T member, boolean on) {
        if (on) {
            set.add(member);
        } else {
            set.remove(member);
        }
        return null;
    }

    /** The signed-in user's id, or 0 for a guest. */
    private int viewer(StubServer.Request r) {
        try {
            return r.userId();
        } catch (StubServer.Fail e) {
            return 0;
        }
    }

    private boolean inType(int typeId, int wanted) {
        for (Type t = types.get(typeId); t != null; t = types.get(t.parentId)) {
            if (t.id == wanted) {
                return true;
            }
        }
        return false;
    }

    private Object typeTree(StubServer.Request r) {
        int category = r.intParam("category", 1);
        int parentId = r.intParam("parentId", 0);
        if (parentId > 0 && types.containsKey(parentId)) {
            return List.of(type(types.get(parentId), true));
        }
        return types.values().stream().filter(t -> t.category == category && t.parentId == 0)
                .map(t -> type(t, true)).collect(Collectors.toList());
    }

    private JsonObject type(Type t, boolean tree) {
        JsonObject bean = new JsonObject();
        bean.addProperty("id", t.id);
        bean.addProperty("name", t.name);
        bean.addProperty("parentId", t.parentId);
        if (tree) {
            JsonArray subTypes = new JsonArray();
            for (Type sub : types.values()) {
                if (sub.parentId == t.id) {
                    subTypes.add(type(sub, true));
                }
            }
            bean.add("subTypes", subTypes);
        }
        return bean;
    }

    private void fill(Note note, StubServer.Request r) {
        note.keywords = r.param("keywords");
        note.pictures.clear();
        String pictures = r.param("note_picture");
        if (pictures != null && !pictures.isEmpty()) {
            List<JsonObject> list = new ArrayList<>();
            JsonParser.parseString(pictures).getAsJsonArray().forEach(p -> list.add(p.getAsJsonObject()));
            list.sort((a, b) -> (a.has("sort") ? a.get("sort").getAsInt() : 0) - (b.has("sort") ? b.get("sort").getAsInt() : 0));
            list.forEach(p -> note.pictures.add(p.get("path").getAsString()));
        }
        String file = r.param("note_file");
        note.noteFile = file == null || file.isEmpty() ? null : file;
    }

    private Object upload(StubServer.Request r) {
        r.userId();
        return Map.of("path", server.keep(r, r.file("file")));
    }

    private boolean isAudio(Note note) {
        return note.noteType == 1 && note.noteFile != null;
    }

    private String audioKey(Note note) {
        if (note.audioKey == null) {
            note.audioKey = "audio" + note.id;
        }
        return note.audioKey;
    }

    private JsonArray pictures(Note note) {
        JsonArray list = new JsonArray();
        for (int i = 0; i < note.pictures.size(); i++) {
            JsonObject p = new JsonObject();
            p.addProperty("id", note.id * 100 + i);
            p.addProperty("noteId", note.id);
            p.addProperty("path", note.pictures.get(i));
            p.addProperty("sort", i);
            p.addProperty("width", 300);
            p.addProperty("height", 400);
            list.add(p);
        }
        return list;
    }

    private JsonObject brief(AccountRoutes.User user) {
        JsonObject bean = new JsonObject();
        bean.addProperty("id", user.id);
        bean.addProperty("nickname", user.nickname);
        bean.addProperty("head_pic", user.headPic);
        return bean;
    }

    /** The note as both of the app's beans read it (Note and LNoteSecBean). */
    private JsonObject note(StubServer.Request r, Note note) {
        int me = viewer(r);
        AccountRoutes.User author = user(note.userId);
        JsonObject bean = new JsonObject();
        bean.addProperty("id", note.id);
        bean.addProperty("title", note.title);
        bean.addProperty("content", note.content);
        bean.addProperty("createTime", note.createTime);
        bean.addProperty("userId", note.userId);
        JsonObject user = new JsonObject();
        user.addProperty("id", note.userId);
        if (author != null) {
            user.addProperty("userid", String.valueOf(author.id));
            user.addProperty("username", author.username);
            user.addProperty("nickname", author.nickname);
            user.addProperty("headPic", author.headPic);
            user.addProperty("publishPersonName", author.nickname);
        }
        user.addProperty("isFollow", follows(me, note.userId) ? 1 : 0);
        bean.add("user", user);
        bean.add("pictures", pictures(note));
        bean.addProperty("likesNumber", note.likes.size());
        bean.addProperty("collectNumber", note.collects.size());
        bean.addProperty("commentsNumber", comments.values().stream().filter(c -> c.noteId == note.id).count());
        bean.addProperty("isLiked", note.likes.contains(me) ? "1" : "0");
        bean.addProperty("isCollected", note.collects.contains(me) ? "1" : "0");
        bean.addProperty("favorited", follows(me, note.userId));
        bean.addProperty("isBookshelf", shelf.contains(me + "/" + note.id) ? 1 : 0);
        bean.addProperty("noteTypeInt", note.noteType);
        bean.addProperty("noteTypeId", note.typeId);
        Type type = types.get(note.typeId);
        if (type != null) {
            bean.addProperty("noteTypeName", type.name);
            bean.add("noteType", type(type, false));
        }
        bean.addProperty("isAudio", isAudio(note) ? "Y" : "N");
        if (isAudio(note)) {
            JsonObject info = new JsonObject();
            info.addProperty("id", note.id);
            info.addProperty("tableId", note.id);
            info.addProperty("audioKey", audioKey(note));
            info.addProperty("filePath", note.noteFile);
            info.addProperty("fileName", note.noteFile.substring(note.noteFile.lastIndexOf('/') + 1));
            bean.add("info", info);
            bean.add("audioInfo", info);
        } else if (note.noteFile != null) {
            JsonObject file = new JsonObject();
            file.addProperty("id", note.id);
            file.addProperty("noteId", note.id);
            file.addProperty("name", note.title + note.noteFile.substring(note.noteFile.lastIndexOf('.')));
            file.addProperty("path", note.noteFile);
            file.addProperty("suffix", note.noteFile.substring(note.noteFile.lastIndexOf('.') + 1));
            bean.add("fileSec", file);
            bean.addProperty("articleKey", "article" + note.id);
        }
        return bean;
    }

    private JsonObject page(StubServer.Request r, Predicate<Note> filter) {
        List<JsonObject> items = new ArrayList<>();
        List<Note> list = new ArrayList<>(notes.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            if (filter.test(list.get(i))) {
                items.add(note(r, list.get(i)));
            }
        }
        return paged(r, items);
    }

    private JsonObject comments(StubServer.Request r, Predicate<Comment> filter) {
        int me = viewer(r);
        List<JsonObject> items = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (filter.test(c)) {
                items.add(comment(c, me));
            }
        }
        return paged(r, items);
    }

    private JsonObject comment(Comment c, int me) {
        Note note = notes.get(c.noteId);
        JsonObject bean = new JsonObject();
        bean.addProperty("id", c.id);
        bean.addProperty("content", c.text);
        bean.addProperty("createTime", c.createTime);
        bean.addProperty("likeCount", c.likes.size());
        bean.addProperty("liked", c.likes.contains(me));
        bean.add("user", commentUser(c.userId));
        if (c.primarys != 0 && c.parentId != c.primarys) {
            bean.add("replyUserInfo", commentUser(c.replyUserId));
        }
        bean.addProperty("author", note.userId == c.userId ? "Y" : "N");
        bean.addProperty("commentType", String.valueOf(note.noteType));
        bean.addProperty("notesLiteratureId", c.noteId);
        bean.addProperty("parentId", c.primarys == 0 ? 0 : c.parentId);
        bean.addProperty("primarys", c.primarys);
        if (!note.pictures.isEmpty()) {
            bean.addProperty("pictures", note.pictures.get(0));
        }
        Comment replied = comments.get(c.parentId);
        if (c.primarys != 0 && replied != null) {
            JsonObject quote = new JsonObject();
            quote.addProperty("commentText", replied.text);
            bean.add("repliedComment", quote);
        }
        if (c.primarys == 0) {
            List<Comment> subs = comments.values().stream().filter(s -> s.primarys == c.id).collect(Collectors.toList());
            bean.addProperty("subCommentCount", subs.size());
            if (!subs.isEmpty()) {
                bean.add("firstSubComment", comment(subs.get(0), me));
            }
        }
        return bean;
    }

    private JsonObject commentUser(int userId) {
        AccountRoutes.User user = user(userId);
        JsonObject bean = new JsonObject();
        bean.addProperty("id", userId);
        if (user != null) {
            bean.addProperty("username", user.nickname != null ? user.nickname : user.username);
            bean.addProperty("headPic", user.headPic);
        }
        return bean;
    }

    /** {total, per_page, current_page, last_page, has_more, data} of the 1-based page and limit. */
    private JsonObject paged(StubServer.Request r, List<JsonObject> items) {
        int limit = Math.max(1, r.intParam("limit", 10));
        int page = Math.max(1, r.intParam("page", 1));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(items.size(), page * limit); i++) {
            data.add(items.get(i));
        }
        JsonObject bean = new JsonObject();
        bean.addProperty("total", items.size());
        bean.addProperty("per_page", limit);
        bean.addProperty("current_page", page);
        bean.addProperty("last_page", Math.max(1, (items.size() + limit - 1) / limit));
        bean.addProperty("has_more", page * limit < items.size());
        bean.add("data", data);
        return bean;
    }
}
