// Stand-in for the app's backend: app versions and their packages, feedback threads, and the help centre (FAQ).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Versions: the latest Android release (appType 1), whose package is built on request as a zip with a binary
 * AndroidManifest.xml naming {@link Version#packageName}, padded to {@link Version#size} bytes. Release 1 is
 * published at start. Feedback: a user's threads, where each reply of the staff counts as unread until the user
 * reads the list. FAQ: categories and articles, an article's reads counted by its detail.
 */
public class SettingsRoutes implements StubServer.Routes {

    public static class Version {
        public String versionCode;
        public String apkUrl;
        public int forceUpdate;
        public String versionContent;
        public String apkLink;
        public transient String packageName = "cn.calsavia.android";
        public transient int size = 3 << 19;
    }

    public static class Reply {
        public int sender_type;
        public String admin_name;
        public String content;
        public String create_time;
    }

    public static class Feedback {
        public int id;
        public int type;
        public String content;
        public String contact;
        public int status;
        public String create_time;
        public List<Reply> replies = new ArrayList<>();
        public transient int userId;
        public transient int unread;
    }

    public static class Category {
        public int id;
        public String name;
    }

    public static class Article {
        public int id;
        public transient int cid;
        public String title;
        public String intro;
        public transient String content;
        public int browse;
        public String update_time;
        public String create_time;
        public String image;
    }

    public Version latest;
    public final Map<Integer, Feedback> threads = new LinkedHashMap<>();
    public final List<Category> categories = new ArrayList<>();
    public final List<Article> articles = new ArrayList<>();

    public SettingsRoutes() {
        publish(1, 0, "首个版本");
    }

    /** Publishes a release; its package is served at the relative apkUrl. */
    public synchronized Version publish(int versionCode, int forceUpdate, String content) {
        Version version = new Version();
        version.versionCode = String.valueOf(versionCode);
        version.apkUrl = "/update/calsavia-" + versionCode + ".apk";
        version.forceUpdate = forceUpdate;
        version.versionContent = content;
        latest = version;
        return version;
    }

    /** A reply of the staff to the thread: it is answered and unread for its user. */
    public synchronized void staffReply(int threadId, String adminName, String content) {
        Feedback thread = threads.get(threadId);
        thread.replies.add(reply(2, adminName, content));
        thread.status = 1;
        thread.unread++;
    }

    public synchronized Category addCategory(String name) {
        Category category = new Category();
        category.id = categories.size() + 1;
        category.name = name;
        categories.add(category);
        return category;
    }

    public synchronized Article addArticle(int cid, String title, String intro, String content) {
        Article article = new Article();
        article.id = articles.size() + 1;
        article.cid = cid;
        article.title = title;
        article.intro = intro;
        article.content = content;
        article.create_time = article.update_time = now();
        articles.add(article);
        return article;
    }

    @Override
    public void register(StubServer s) {
        s.get("/api/index/version", r -> {
            if (!"1".equals(r.need("appType"))) {
                throw new StubServer.Fail("不支持的客户端类型");
            }
            return latest;
        });
        s.get("/update/*", r -> {
            if (latest == null || !r.path.equals(latest.apkUrl)) {
                throw new StubServer.Fail("安装包不存在");
            }
            return new StubServer.Raw("application/vnd.android.package-archive", apk(latest.packageName, latest.size));
        });

        s.post("/api/feedback/submit", r -> {
            int userId = r.userId();
            Feedback thread = new Feedback();
            thread.id = threads.size() + 1;
            thread.userId = userId;
            thread.type = r.intParam("type", 3);
            thread.content = r.need("content");
            thread.contact = r.param("contact");
            thread.create_time = now();
            threads.put(thread.id, thread);
            return null;
        });
        s.get("/api/feedback/myList", r -> {
            List<Feedback> mine = mine(r.userId());
            int limit = r.intParam("limit", 20);
            int from = Math.min(mine.size(), (r.intParam("page", 1) - 1) * limit);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Feedback thread : mine.subList(from, Math.min(mine.size(), from + limit))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", thread.id);
                item.put("type", thread.type);
                item.put("content", thread.content);
                item.put("message_count", 1 + thread.replies.size());
                item.put("has_unread", thread.unread > 0);
                item.put("status", thread.status);
                item.put("create_time", thread.create_time);
                list.add(item);
            }
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("total", mine.size());
            page.put("list", list);
            return page;
        });
        s.get("/api/feedback/unreadCount", r -> {
            int count = 0;
            for (Feedback thread : mine(r.userId())) {
                count += thread.unread;
            }
            return Map.of("count", count);
        });
        s.post("/api/feedback/read", r -> {
            for (Feedback thread : mine(r.userId())) {
                thread.unread = 0;
            }
            return null;
        });
        s.get("/api/feedback/detail", r -> own(r));
        s.post("/api/feedback/reply", r -> {
            Feedback thread = own(r);
            if (thread.status == 2) {
                throw new StubServer.Fail("反馈已关闭");
            }
            thread.replies.add(reply(1, null, r.need("content")));
            thread.status = 0;
            return null;
        });

        s.get("/api/faq/category", r -> categories);
        s.get("/api/faq/list", r -> {
            int cid = r.intParam("cid", 0);
            List<Article> found = new ArrayList<>();
            for (Article article : articles) {
                if (cid == 0 || article.cid == cid) {
                    found.add(article);
                }
            }
            int limit = r.intParam("limit", 20);
            int from = Math.min(found.size(), (r.intParam("page", 1) - 1) * limit);
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("total", found.size());
            page.put("list", found.subList(from, Math.min(found.size(), from + limit)));
            return page;
        });
        s.get("/api/faq/detail", r -> {
            int id = r.intParam("id", 0);
            if (id < 1 || id > articles.size()) {
                throw new StubServer.Fail("文章不存在");
            }
            Article article = articles.get(id - 1);
            article.browse++;
            return Map.of("title", article.title, "content", article.content);
        });
    }

    private List<Feedback> mine(int userId) {
        List<Feedback> mine = new ArrayList<>();
        for (Feedback thread : threads.values()) {
            if (thread.userId == userId) {
                mine.add(0, thread);
            }
        }
        return mine;
    }

    private Feedback own(StubServer.Request r) {
        Feedback thread = threads.get(r.intParam("id", 0));
        if (thread == null || thread.userId != r.userId()) {
            throw new StubServer.Fail("反馈不存在");
        }
        return thread;
    }

    private static Reply reply(int senderType, String adminName, String content) {
        Reply reply = new Reply();
        reply.sender_type = senderType;
        reply.admin_name = adminName;
        reply.content = content;
        reply.create_time = now();
        return reply;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A zip with the binary manifest of the package and a stored filler entry that brings it to about size bytes. */
    static byte[] apk(String packageName, int size) throws IOException {
        // The package is a zip holding only a binary manifest and a zero-filled classes.dex, with
        // no signature, so Android's package installer will not install it, unlike a real release
        // package.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(manifest(packageName));
            zip.closeEntry();
            byte[] filler = new byte[Math.max(0, size - 512)];
            CRC32 crc = new CRC32();
            crc.update(filler);
            ZipEntry entry = new ZipEntry("classes.dex");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(filler.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(filler);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** The compiled (binary XML) form of {@code <manifest package="..."><application/></manifest>}. */
    private static byte[] manifest(String packageName) {
        String[] strings = {"package", "manifest", packageName, "application"};
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        int[] offsets = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            offsets[i] = pool.size();
            byte[] utf8 = strings[i].getBytes(StandardCharsets.UTF_8);
            pool.write(strings[i].length());
            pool.write(utf8.length);
            pool.write(utf8, 0, utf8.length);
            pool.write(0);
        }
        while (pool.size() % 4 != 0) {
            pool.write(0);
        }
        int poolSize = 28 + 4 * strings.length + pool.size();
        int startSize = 16 + 20 + 20;
        int manifestStart = 16 + 20;
        int endSize = 24;
        ByteBuffer b = ByteBuffer.allocate(8 + poolSize + startSize + manifestStart + 2 * endSize).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0x0003).putShort((short) 8).putInt(b.capacity());
        b.putShort((short) 0x0001).putShort((short) 28).putInt(poolSize)
                .putInt(strings.length).putInt(0).putInt(1 << 8).putInt(28 + 4 * strings.length).putInt(0);
        for (int offset : offsets) {
            b.putInt(offset);
        }
        b.put(pool.toByteArray());
        startElement(b, 1, 1);
        b.putInt(-1).putInt(0).putInt(2).putShort((short) 8).put((byte) 0).put((byte) 0x03).putInt(2);
        startElement(b, 3, 0);
        endElement(b, 3);
        endElement(b, 1);
        return b.array();
    }

    private static void startElement(ByteBuffer b, int name, int attributes) {
        b.putShort((short) 0x0102).putShort((short) 16).putInt(16 + 20 + 20 * attributes).putInt(1).putInt(-1);
        b.putInt(-1).putInt(name).putShort((short) 20).putShort((short) 20).putShort((short) attributes)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
    }

    private static void endElement(ByteBuffer b, int name) {
        b.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(name);
    }
}
