// Stand-in for the app's backend: each user's website bookmarks, with the import of a text file.
package stubserver;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An imported text file holds one site a line: "name url", "name,url" or a bare url (named by its host). */
public class WebRoutes implements StubServer.Routes {

    public static class Site {
        public int id;
        public transient int userId;
        public String name;
        public String url;
        public int sort;
        public String icoPic;
    }

    public final Map<Integer, Site> sites = new LinkedHashMap<>();
    private int nextId = 1;

    @Override
    public void register(StubServer s) {
        s.get("/api/navigation/list", r -> {
            int me = r.userId();
            List<Site> list = new ArrayList<>();
            for (Site site : sites.values()) {
                if (site.userId == me) {
                    list.add(site);
                }
            }
            list.sort((a, b) -> b.sort - a.sort);
            int limit = Math.max(1, r.intParam("limit", 100));
            int from = Math.min(list.size(), (Math.max(1, r.intParam("page", 1)) - 1) * limit);
            return Map.of("data", list.subList(from, Math.min(list.size(), from + limit)));
        });
        s.post("/api/navigation/add", r -> {
            Site site = new Site();
            site.userId = r.userId();
            fill(site, r);
            add(site);
            return Map.of("id", site.id);
        });
        s.get("/api/navigation/edit", r -> mine(r));
        s.post("/api/navigation/edit", r -> {
            fill(mine(r), r);
            return null;
        });
        s.post("/api/navigation/del", r -> {
            sites.remove(mine(r).id);
            return null;
        });
        s.post("/api/navigation/uploadTxt", r -> {
            int me = r.userId();
            int count = 0;
            for (String line : new String(r.file("file").bytes, StandardCharsets.UTF_8).split("\r?\n")) {
                line = line.trim();
                int cut = Math.max(line.lastIndexOf(' '), Math.max(line.lastIndexOf(','), line.lastIndexOf('\t')));
                String url = line.substring(cut + 1).trim();
                String host = host(url);
                if (host == null) {
                    continue;
                }
                Site site = new Site();
                site.userId = me;
                site.url = url.contains("://") ? url : "https://" + url;
                site.name = cut > 0 ? line.substring(0, cut).trim() : host;
                site.sort = 10;
                site.icoPic = site.url.substring(0, site.url.indexOf("://") + 3) + host + "/favicon.ico";
                add(site);
                count++;
            }
            if (count == 0) {
                throw new StubServer.Fail("文件中没有网址");
            }
            return Map.of("count", count);
        });
    }

    private void add(Site site) {
        site.id = nextId++;
        sites.put(site.id, site);
    }

    private static void fill(Site site, StubServer.Request r) {
        site.name = r.need("name");
        site.url = r.need("url");
        if (host(site.url) == null) {
            throw new StubServer.Fail("网址格式错误");
        }
        site.icoPic = r.param("ico_pic");
        site.sort = r.intParam("sort", 10);
    }

    private static String host(String url) {
        try {
            String host = new URI(url.contains("://") ? url : "https://" + url).getHost();
            return host != null && host.contains(".") ? host : null;
        } catch (Exception e) {
            return null;
        }
    }

    private Site mine(StubServer.Request r) {
        Site site = sites.get(r.intParam("id", 0));
        if (site == null || site.userId != r.userId()) {
            throw new StubServer.Fail("网址不存在");
        }
        return site;
    }
}
