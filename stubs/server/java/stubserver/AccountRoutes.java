// Stand-in for the app's backend: users, the SMS codes it issues, sign-in, profile and account security.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SMS scenes: 101 sign-in, 102 register, 103 the account's own number (forgotten password, verify, set
 * password, the old number of a change or bind), 104 the new number of a change, 105 that of a bind. Signing
 * in with a code of 101 or 102 creates the user when the number is new. A code is used once. The profile's
 * counts (notes, fans, ...) come from the areas that keep those things, through {@link ProfileCounts}.
 */
public class AccountRoutes implements StubServer.Routes {

    public static class User {
        public int id;
        public String mobile;
        public String username;
        public String nickname;
        public String headPic;
        public Integer sex = 0;
        public int usernameStatus;
        public String birthday;
        public String occupation;
        public String region;
        public String school;
        public String profile;
        public String backgroundImage;
        public transient String password;
    }

    /** An area that keeps things a user has (notes, fans, ...) adds their counts to the user's profile. */
    public interface ProfileCounts {
        void addCounts(User user, JsonObject profile);
    }

    private static final String[] INFO = {"birthday", "occupation", "region", "school", "profile", "backgroundImage"};

    public final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, String> lastCodes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private StubServer server;
    private int lastId;

    /** The last code sent to the number, or null. */
    public synchronized String smsCode(String mobile) {
        return lastCodes.get(mobile);
    }

    public synchronized User user(String mobileOrUsername) {
        for (User user : users.values()) {
            if (mobileOrUsername.equals(user.mobile) || mobileOrUsername.equals(user.username)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User addUser(String mobile, String password) {
        User user = new User();
        user.id = ++lastId;
        user.mobile = mobile;
        user.password = password;
        user.nickname = "用户" + mobile.substring(Math.max(0, mobile.length() - 4));
        users.put(user.id, user);
        return user;
    }

    @Override
    public void register(StubServer s) {
        server = s;
        s.post("/api/index/sendSms", this::sendSms);
        s.post("/api/login/login", this::login);
        s.get("/api/user/myInfo", r -> profile(me(r)));
        s.get("/api/user/edit", r -> profile(me(r)));
        s.post("/api/user/edit", this::edit);
        s.post("/api/user/uploadImages", r -> Map.of("path", s.keep(r, r.file("file"))));
        s.post("/api/user/forgetPwd", r -> {
            User user = registered(r.need("mobile"));
            use(r.need("mobile"), r.need("code"), 103);
            user.password = r.need("newPassword");
            return null;
        });
        s.post("/api/user/setPassword", r -> {
            use(own(r), r.need("code"), 103);
            me(r).password = r.need("newPassword");
            return null;
        });
        s.post("/api/user/verifyMobile", r -> {
            use(own(r), r.need("code"), 103);
            return null;
        });
        s.post("/api/user/changeMobile", r -> newMobile(r, 104));
        s.post("/api/user/bindMobile", r -> newMobile(r, 105));
        s.post("/api/login/logout", r -> {
            s.signOut(r.userId(), r.header("token"));
            return null;
        });
        s.post("/api/login/close", r -> {
            int id = r.userId();
            users.remove(id);
            s.signOut(id, null);
            return null;
        });
    }

    private Object sendSms(StubServer.Request r) {
        String mobile = r.need("mobile");
        if (!mobile.matches("1\\d{10}")) {
            throw new StubServer.Fail("手机号格式错误");
        }
        int scene = r.intParam("scene", 0);
        boolean known = user(mobile) != null;
        if (scene == 102 && known) {
            throw new StubServer.Fail("该手机号已注册");
        } else if (scene == 103 && !known) {
            throw new StubServer.Fail("该手机号未注册");
        } else if ((scene == 104 || scene == 105) && known) {
            throw new StubServer.Fail("该手机号已被绑定");
        } else if (scene < 101 || scene > 105) {
            throw new StubServer.Fail("短信场景错误");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        synchronized (this) {
            codes.put(mobile + "/" + scene, code);
            lastCodes.put(mobile, code);
        }
        return null;
    }

    /** Uses up the number's code of one of the scenes; fails when none matches. */
    private synchronized void use(String mobile, String code, int... scenes) {
        for (int scene : scenes) {
            if (code.equals(codes.get(mobile + "/" + scene))) {
                codes.remove(mobile + "/" + scene);
                return;
            }
        }
        throw new StubServer.Fail("验证码错误或已失效");
    }

    private Object login(StubServer.Request r) {
        User user;
        switch (String.valueOf(r.param("scene"))) {
            case "account":
                user = user(r.need("account"));
                if (user == null || user.password == null || !user.password.equals(r.need("password"))) {
                    throw new StubServer.Fail("账号或密码错误");
                }
                break;
            case "code":
                String mobile = r.need("mobile");
                use(mobile, r.need("code"), 101, 102);
                user = user(mobile);
                if (user == null) {
                    user = addUser(mobile, null);
                }
                break;
            default:
                throw new StubServer.Fail("不支持的登录方式");
        }
        JsonObject bean = profile(user);
        bean.addProperty("token", server.signIn(user.id));
        return bean;
    }

    private Object edit(StubServer.Request r) {
        User user = me(r);
        String value = r.param("value");
        switch (r.need("scene")) {
            case "username":
                if (user.usernameStatus == 1) {
                    throw new StubServer.Fail("用户名只能修改一次");
                }
                if (user(value) != null) {
                    throw new StubServer.Fail("用户名已被使用");
                }
                user.username = value;
                user.usernameStatus = 1;
                break;
            case "nickname": user.nickname = value; break;
            case "sex": user.sex = Integer.valueOf(value); break;
            case "birthday": user.birthday = value; break;
            case "occupation": user.occupation = value; break;
            case "region": user.region = value; break;
            case "school": user.school = value; break;
            case "profile": user.profile = value; break;
            case "head_pic": user.headPic = value; break;
            case "background_image": user.backgroundImage = value; break;
            default:
                throw new StubServer.Fail("不支持的修改项");
        }
        return null;
    }

    /** changeMobile / bindMobile: the old number's code (103) and the new number's code of the scene. */
    private Object newMobile(StubServer.Request r, int scene) {
        String newMobile = r.need("new_mobile");
        use(own(r), r.need("code"), 103);
        use(newMobile, r.need("new_code"), scene);
        if (user(newMobile) != null) {
            throw new StubServer.Fail("该手机号已被绑定");
        }
        me(r).mobile = newMobile;
        return null;
    }

    private User me(StubServer.Request r) {
        User user = users.get(r.userId());
        if (user == null) {
            throw new StubServer.Fail("用户不存在");
        }
        return user;
    }

    /** The request's mobile, which must be the signed-in user's own number. */
    private String own(StubServer.Request r) {
        String mobile = r.need("mobile");
        if (!mobile.equals(me(r).mobile)) {
            throw new StubServer.Fail("手机号与当前账号不符");
        }
        return mobile;
    }

    private User registered(String mobile) {
        User user = user(mobile);
        if (user == null) {
            throw new StubServer.Fail("该手机号未注册");
        }
        return user;
    }

    /** The user as the app's LoginBean reads it: the profile fields at the top level and again in info. */
    public JsonObject profile(User user) {
        JsonObject bean = gson.toJsonTree(user).getAsJsonObject();
        JsonObject info = new JsonObject();
        for (String key : INFO) {
            if (bean.has(key)) {
                info.add(key, bean.get(key));
            }
        }
        bean.add("info", info);
        for (StubServer.Routes area : server.areas()) {
            if (area instanceof ProfileCounts) {
                ((ProfileCounts) area).addCounts(user, bean);
            }
        }
        return bean;
    }
}
