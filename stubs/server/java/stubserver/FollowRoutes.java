// Stand-in for the app's backend: the fans list. The follows themselves live in NotesRoutes (with /api/friendships
// add, del and list); this reads them there.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FollowRoutes implements StubServer.Routes {

    @Override
    public void register(StubServer s) {
        s.get("/api/friendships/fenList", r -> {
            int me = r.userId();
            String nickname = r.param("nickname");
            NotesRoutes notes = s.area(NotesRoutes.class);
            List<Object> fans = new ArrayList<>();
            for (AccountRoutes.User user : s.area(AccountRoutes.class).users.values()) {
                if (notes.follows(user.id, me) && (nickname == null || String.valueOf(user.nickname).contains(nickname))) {
                    Map<String, Object> brief = new LinkedHashMap<>();
                    brief.put("id", user.id);
                    brief.put("nickname", user.nickname);
                    brief.put("head_pic", user.headPic);
                    fans.add(Map.of("user_id", user.id, "followBack", notes.follows(me, user.id), "userByUserId", brief));
                }
            }
            int limit = Math.max(1, r.intParam("limit", 30));
            int page = Math.max(1, r.intParam("page", 1));
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("total", fans.size());
            bean.put("per_page", limit);
            bean.put("current_page", page);
            bean.put("data", fans.subList(Math.min(fans.size(), (page - 1) * limit), Math.min(fans.size(), page * limit)));
            return bean;
        });
    }
}
