// Stand-in for the platform's account services under apiURL + "/api/v1/" (registration and SMS codes, identity
// checks, profiles and organisation names, the federated organisations' staff search, passwords, app config, push and
// statistics reports, version control, stock list, URL previews, QR codes, voice to text that recognises no speech),
// which no registry serves. Its registerAll adds every platform API (contacts, net disk, channels, applet store, Swan,
// cloud keys, keycloak binding, QQ bridge, licence) to a StubServer.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

public class PlatformApi {

    public static final String PREFIX = "/api/v1/";

    /** Registers the platform APIs and the licence server on the server (the homeserver registers itself). */
    public static void registerAll(StubServer server) {
        PlatformApi platform = new PlatformApi(server);
        server.register(PlatformApi.class, platform);
        platform.register();
        ContactsApi contacts = new ContactsApi(server);
        server.register(ContactsApi.class, contacts);
        contacts.register();
        NetDiskApi netDisk = new NetDiskApi(server);
        server.register(NetDiskApi.class, netDisk);
        netDisk.register();
        ChannelApi channels = new ChannelApi(server);
        server.register(ChannelApi.class, channels);
        channels.register();
        AppletStoreApi applets = new AppletStoreApi(server);
        server.register(AppletStoreApi.class, applets);
        applets.register();
        SwanApi swan = new SwanApi(server);
        server.register(SwanApi.class, swan);
        swan.register();
        CloudKeyApi cloudKey = new CloudKeyApi(server);
        server.register(CloudKeyApi.class, cloudKey);
        cloudKey.register();
        KeycloakBindApi keycloak = new KeycloakBindApi(server);
        server.register(KeycloakBindApi.class, keycloak);
        keycloak.register();
        QQBridgeApi qq = new QQBridgeApi(server);
        server.register(QQBridgeApi.class, qq);
        qq.register();
        LicenceApi.register(server);
    }

    /** What the platform keeps about a user beside the account: the directory profile and the checks made. */
    public static class Profile {
        public String gender;
        public String email;
        public String hotline;
        public String employeeId;
        public String position;
        public boolean initialPass;
        public boolean phoneValidated;
        public final Map<String, String> extras = new LinkedHashMap<>();
        public final Set<Integer> verified = ConcurrentHashMap.newKeySet();
        public final Set<String> tags = ConcurrentHashMap.newKeySet();
    }

    /** A code sent by SMS to a phone, valid for five minutes. */
    static class SmsCode {
        final String phone;
        final String code;
        final long issuedAt = System.currentTimeMillis();

        SmsCode(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }
    }

    /** A slider picture: the gap's place (0..1 of the track) that a code request must hit. */
    static class Slider {
        final String phone;
        final float gap;

        Slider(String phone, float gap) {
            this.phone = phone;
            this.gap = gap;
        }
    }

    static final long SMS_VALID_MS = 5 * 60 * 1000;
    static final long SMS_INTERVAL_MS = 60 * 1000;
    static final Pattern PHONE = Pattern.compile("\\+?\\d{6,15}");

    final StubServer server;
    final SecureRandom random = new SecureRandom();
    final Map<String, Profile> profiles = new ConcurrentHashMap<>();
    final Map<String, SmsCode> smsCodes = new ConcurrentHashMap<>();
    final Map<String, SmsCode> smsTasks = new ConcurrentHashMap<>();
    final Map<String, Slider> sliders = new ConcurrentHashMap<>();
    final Map<String, String> qrCodes = new ConcurrentHashMap<>();
    /** The app configs by appConfigType, as the server's administrators set them. */
    public final Map<String, JsonObject> appConfigs = new ConcurrentHashMap<>();
    /** The newest app version per platform and application (the version control service). */
    public final Map<String, JsonObject> versions = new ConcurrentHashMap<>();
    /** The stock list the keyboard plugin reads. */
    public final List<Map<String, Object>> stocks = new CopyOnWriteArrayList<>();
    /** The reports the app sends: statistics, push activity, web-app clicks, room notices. */
    public final List<JsonElement> reports = new CopyOnWriteArrayList<>();
    /** While set, a statistics upload is kept but answered only once the gate opens, as a slow network answers. */
    public volatile CountDownLatch reportGate;
    final Map<String, String> pushAliases = new ConcurrentHashMap<>();
    /** The other organisations this server federates with: domain -> organisation name. */
    public final Map<String, String> federation = new ConcurrentHashMap<>();
    /** Whether the server asks for passwords encrypted with its RSA key (platform/crypto/public), as a deployment may. */
    public volatile boolean rsa;
    private KeyPair rsaKeys;

    PlatformApi(StubServer server) {
        this.server = server;
    }

    public Profile profile(String userId) {
        return profiles.computeIfAbsent(userId, k -> new Profile());
    }

    /** The server's domain: the homeserver's name, or the part after ':' of the users' ids. */
    String domain() {
        Homeserver homeserver = Homeserver.of(server);
        if (homeserver instanceof MatrixApi) return ((MatrixApi) homeserver).serverName;
        for (Accounts.Account account : server.accounts.all()) {
            return account.userId.substring(account.userId.indexOf(':') + 1);
        }
        return "localhost";
    }

    Accounts.Account byPhone(String phone) {
        for (Accounts.Account account : server.accounts.all()) {
            if (phone != null && phone.equals(account.phone)) return account;
        }
        return null;
    }

    /** Sends a new code to the phone (the stand-in SMS gateway writes it to the log); null when asked too often. */
    public String issueSmsCode(String phone) {
        SmsCode last = smsCodes.get(phone);
        if (last != null && System.currentTimeMillis() - last.issuedAt < SMS_INTERVAL_MS) return null;
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, new SmsCode(phone, code));
        System.out.println("[stub sms] to " + phone + ": " + code);
        return code;
    }

    /** True when the code is the last one sent to the phone and still valid; a checked code is used up. */
    public boolean checkSmsCode(String phone, String code) {
        SmsCode sent = phone == null ? null : smsCodes.get(phone);
        if (sent == null || code == null || !sent.code.equals(code)) return false;
        if (System.currentTimeMillis() - sent.issuedAt > SMS_VALID_MS) return false;
        smsCodes.remove(phone);
        return true;
    }

    /** The code last sent to a phone (what the phone's owner reads), or null. */
    public String sentSmsCode(String phone) {
        SmsCode sent = smsCodes.get(phone);
        return sent == null ? null : sent.code;
    }

    /** Where the gap of a slider picture lies (0..1 of the track), as its picture shows it; null when there is none. */
    public Float sliderGap(String id) {
        Slider slider = id == null ? null : sliders.get(id);
        return slider == null ? null : slider.gap;
    }

    void register() {
        String p = PREFIX;
        // the main/backup check
        server.open("GET", p + "registry/ruok", call -> Reply.ok(map("status", "ok")));

        // registration (fdc)
        server.open("HEAD", p + "fdc/register/user_id/([^/]+)", call ->
                status(server.accounts.get(userId(call.group(0))) != null ? 200 : 404));
        server.open("HEAD", p + "fdc/register/phone/([^/]+)", call -> status(byPhone(call.group(0)) != null ? 200 : 404));
        server.open("GET", p + "fdc/register/sms", call -> sendCode(call.query.get("phone")));
        server.open("POST", p + "fdc/register/verification/sms/check", call -> {
            JsonElement body = call.json();
            String phone = str(body, "phone", "mobile");
            SmsCode sent = phone == null ? null : smsCodes.get(phone);
            String code = str(body, "verification_code", "code", "verification");
            if (sent == null || !sent.code.equals(code) || System.currentTimeMillis() - sent.issuedAt > SMS_VALID_MS) {
                return Reply.error(400, "FC_WRONG_CODE", "验证码错误");
            }
            return status(200);
        });
        server.open("POST", p + "fdc/register", call -> {
            JsonElement body = call.json();
            return register(str(body, "user_id", "userId", "username"), str(body, "phone", "mobile"),
                    str(body, "password"), str(body, "display_name", "displayName"),
                    str(body, "verification_code", "code"), 200);
        });
        server.open("POST", p + "fdc/users/reset-password/([^/]+)", call -> {
            JsonElement body = call.json();
            return resetPassword(call.group(0), str(body, "verification_code", "code"), str(body, "new_password", "password"));
        });

        // registration (finchat)
        server.open("HEAD", p + "finchat/contact/manager/register/phone/([^/]+)", call ->
                status(byPhone(call.group(0)) != null ? 200 : 404));
        server.open("GET", p + "finchat/contact/manager/register/phone/([^/]+)", call -> sendCode(call.group(0)));
        server.open("POST", p + "finchat/contact/manager/register/verify", call -> {
            JsonElement body = call.json();
            String phone = str(body, "phone", "mobile");
            SmsCode sent = phone == null ? null : smsCodes.get(phone);
            String code = str(body, "code", "verification_code", "verification", "vCode", "captcha");
            if (sent == null || !sent.code.equals(code)) return Reply.error(400, "FC_WRONG_CODE", "验证码错误");
            return status(200);
        });
        server.open("POST", p + "finchat/contact/manager/register", call -> {
            JsonElement body = call.json();
            String username = str(body, "username", "userName", "user_id", "userId", "name");
            String phone = str(body, "phone", "mobile");
            if (phone == null || !PHONE.matcher(phone).matches()) return Reply.error(400, "FC_BAD_PHONE", "手机号码格式有误");
            return register(username, phone, str(body, "password", "pwd"), username,
                    str(body, "code", "vCode", "verification", "verification_code", "captcha"), 201);
        });
        server.open("PUT", p + "finchat/contact/manager/register/changeBySms", call -> {
            JsonElement body = call.json();
            return resetPassword(str(body, "phone", "mobile"), str(body, "code", "vCode", "verification", "verification_code", "captcha"),
                    str(body, "password", "pwd"));
        });
        server.open("POST", p + "provider/reset-password", call -> {
            JsonElement body = call.json();
            Reply reply = resetPassword(str(body, "mobile", "phone"), str(body, "verification"), str(body, "password"));
            if (reply.status != 200) return reply;
            return Reply.ok(map("errcode", "", "error", "", "service", "provider"));
        });
        // the code for an SMS login (the homeserver's login checks it with checkSmsCode)
        server.open("GET", p + "provider/sms", call -> {
            String phone = call.query.get("mobile");
            if (phone == null || byPhone(phone) == null) return Reply.error(404, "FC_NOT_FOUND", "该手机号未注册");
            if (issueSmsCode(phone) == null) return Reply.error(429, "FC_LIMIT_EXCEEDED", "请求过于频繁");
            return Reply.ok(map("errorCode", 0, "error", "", "service", "provider"));
        });
        server.route("GET", p + "swan/manager/staff/([^/]+)/password/_exist", call -> {
            Accounts.Account account = server.accounts.get(call.group(0));
            return Reply.ok(map("exist", account != null && account.password != null && !account.password.isEmpty()));
        });
        server.route("PUT", p + "fsc/users/([^/]+)/password", call -> {
            Accounts.Account account = server.accounts.get(call.group(0));
            if (account == null || account != call.account) return Reply.error(403, "FC_FORBIDDEN", "无权修改");
            JsonElement body = call.json();
            if (!account.password.equals(password(str(body, "oldPassword")))) return Reply.error(400, "FC_WRONG_PASSWORD", "旧密码不正确");
            account.password = password(str(body, "newPassword"));
            profile(account.userId).initialPass = false;
            return status(200);
        });
        server.open("GET", p + "platform/crypto/public", call -> Reply.ok(rsa
                ? map("crypto", true, "publicKey", Base64.getEncoder().encodeToString(rsaKeys().getPublic().getEncoded()))
                : map("crypto", false)));

        // real-name check: slider picture, SMS code, phone validation, verification marks
        server.route("GET", p + "sms/slider", call -> {
            String phone = call.query.get("mobile");
            if (phone == null || !PHONE.matcher(phone).matches()) return Reply.error(400, "FC_BAD_PHONE", "手机号码格式有误");
            String id = UUID.randomUUID().toString().replace("-", "");
            sliders.put(id, new Slider(phone, 0.2f + random.nextFloat() * 0.6f));
            return Reply.ok(map("id", id, "bg", p + "sms/slider/" + id + "/bg.png", "puzzle", p + "sms/slider/" + id + "/puzzle.png"));
        });
        server.open("GET", p + "sms/slider/([^/]+)/(bg|puzzle)\\.png", call -> {
            Slider slider = sliders.get(call.group(0));
            if (slider == null) return Reply.error(404, "FC_NOT_FOUND", "no such picture");
            return new Reply(200, "bg".equals(call.group(1)) ? sliderPicture(slider.gap) : png(40, 40, new Color(0x4285F4)), "image/png");
        });
        server.route("GET", p + "identity/validate/sms", call -> {
            Slider slider = sliders.remove(String.valueOf(call.query.get("sliderid")));
            String phone = call.query.get("mobile");
            float pos;
            try {
                pos = Float.parseFloat(call.query.get("sliderpos"));
            } catch (Exception e) {
                pos = -1;
            }
            if (slider == null || !slider.phone.equals(phone) || Math.abs(pos - slider.gap) > 0.06f) {
                return Reply.ok(map("status", "failed", "expireMS", 0, "taskId", ""));
            }
            String code = issueSmsCode(phone);
            if (code == null) return Reply.error(429, "FC_LIMIT_EXCEEDED", "请求过于频繁");
            String taskId = UUID.randomUUID().toString().replace("-", "");
            smsTasks.put(taskId, smsCodes.get(phone));
            return Reply.ok(map("status", "ok", "expireMS", 60000, "taskId", taskId));
        });
        server.route("POST", p + "identity/validate", call -> {
            JsonElement body = call.json();
            SmsCode task = smsTasks.get(String.valueOf(str(body, "taskId")));
            if (task == null || !checkSmsCode(task.phone, str(body, "code"))) return Reply.error(400, "FC_WRONG_CODE", "验证码错误");
            smsTasks.remove(str(body, "taskId"));
            call.account.phone = task.phone;
            Profile profile = profile(call.account.userId);
            profile.phoneValidated = true;
            profile.verified.add(1);
            return status(200);
        });
        server.route("GET", p + "identity/validate", call -> Reply.ok(map("validated", profile(call.account.userId).phoneValidated)));
        server.route("POST", p + "identity/apply/user", call -> {
            JsonElement body = call.json();
            String userId = firstUserId(body, null);
            if (userId == null) return Reply.error(400, "FC_BAD_REQUEST", "no user");
            Integer type = integer(body, "type", "verifyType");
            Boolean autoPass = bool(body, "autoPass");
            if (type != null && Boolean.TRUE.equals(autoPass)) profile(userId).verified.add(type);
            return status(200);
        });
        server.route("GET", p + "identity/apply/user", call -> {
            List<Integer> codes = new ArrayList<>(profile(String.valueOf(call.query.get("fcid"))).verified);
            return Reply.ok(map("verify", codes));
        });
        server.route("GET", p + "finchat/contact/manager/tags/([^/]+)", call -> {
            Profile profile = profile(call.group(0));
            List<String> tags = new ArrayList<>(profile.tags);
            if (!profile.phoneValidated) tags.add("未绑定");
            return Reply.ok(map("tags", tags));
        });

        // profiles and organisation names
        server.route("GET", p + "fsc/users/([^/]+)/profiles", call -> profileReply(call.group(0)));
        server.route("POST", p + "p2p-server/external", call -> {
            String path = str(call.json(), "path");
            // a call forwarded to a federated organisation's server: its staff search over the users of that domain
            if (path != null && path.contains("/staff/p2p/serarch?filter=")) {
                String filter = java.net.URLDecoder.decode(path.substring(path.indexOf("filter=") + 7), "UTF-8").toLowerCase(Locale.ROOT);
                List<Object> found = new ArrayList<>();
                for (Accounts.Account account : server.accounts.all()) {
                    if (account.userId.endsWith(":" + str(call.json(), "domain")) && ContactsApi.matches(account, filter)) {
                        found.add(map("id", account.userId, "name", name(account), "mobile", account.phone));
                    }
                }
                return Reply.ok(found);
            }
            String userId = firstUserId(call.json(), null);
            if (userId == null || server.accounts.get(userId) == null) return Reply.error(404, "FC_NOT_FOUND", "no such user");
            return profileReply(userId);
        });
        server.route("GET", p + "fsc/tenant", call -> Reply.ok(map("tenant", false, "organizationName", organisation())));
        server.route("GET", p + "p2p-server/federation/config", call ->
                {
                    List<Object> config = list(map("domain", domain(), "name", organisation()));
                    federation.forEach((domain, name) -> config.add(map("domain", domain, "name", name)));
                    return Reply.ok(map("config", config));
                });
        server.route("GET", p + "fsc/users", call -> {
            List<Object> users = new ArrayList<>();
            for (Accounts.Account account : server.accounts.all()) {
                Profile profile = profile(account.userId);
                users.add(map("fcid", account.userId, "name", name(account), "phone", account.phone, "hotline", profile.hotline));
            }
            return Reply.ok(users);
        });
        server.route("GET", p + "platform/apps/([^/]+)/profiles/([^/]+)/avatar", call -> avatar(call.group(1)));

        // app config, version, stocks
        server.route("GET", p + "finchat-control/appConfig/app", call -> {
            String type = String.valueOf(call.query.get("appConfigType"));
            JsonObject info = appConfigs.get(type);
            if (info == null) return Reply.error(404, "FC_NOT_FOUND", "no app config of type " + type);
            return Reply.ok(map("appConfigType", type, "version", 1, "info", info));
        });
        server.open("GET", "/qm/version/control/get", call -> {
            JsonObject version = versions.get(call.query.get("platform") + "/" + call.query.get("application"));
            if (version == null) return Reply.error(404, "FC_NOT_FOUND", "no version");
            return Reply.ok(map("result", version));
        });
        server.route("GET", p + "system/adapter/hq/all", call -> Reply.ok(stocks));

        // reports the app sends
        // the statistics upload needs no login: the app sends it before a login ends too (the body names the user)
        server.open("POST", p + "data-static/report/mobile", call -> {
            Reply reply = keep(call);
            CountDownLatch gate = reportGate;
            if (gate != null) gate.await();
            return reply;
        });
        server.route("POST", p + "finstore/statistic", call -> keep(call));
        server.route("POST", p + "qmPush/mobile/report", call -> {
            String alias = str(call.json(), "alia");
            if (alias != null) pushAliases.put(alias, call.account.userId);
            return keep(call);
        });
        server.route("POST", p + "qmPush/mobile/deleteAlia", call -> {
            String alias = str(call.json(), "alia");
            if (alias != null) pushAliases.remove(alias);
            return status(200);
        });

        // URL preview, audio transcription, QR codes, WeChat mini-program codes, static maps
        server.route("POST", p + "knowledge/inputing", call -> urlPreview(str(call.json(), "url", "content", "text")));
        // voice to text: no speech is recognised here; the "transcript" is the net-disk audio's bytes read as UTF-8
        // text (a test stores the words as the audio). The file is named by its net-disk id or its media's mxc url.
        server.route("GET", p + "platform/transfer", call -> {
            String id = String.valueOf(call.query.get("netdiskId"));
            NetDiskApi disk = server.service(NetDiskApi.class);
            NetDiskApi.File file = disk.files.get(id);
            for (NetDiskApi.File f : disk.files.values()) if (file == null && id.equals(f.url())) file = f;
            byte[] audio = file == null || file.deleted ? null : Homeserver.of(server).media(file.url());
            if (audio == null) return Reply.error(404, "FC_NOT_FOUND", "no such file");
            String text = new String(audio, StandardCharsets.UTF_8).trim();
            return Reply.ok(text.isEmpty() ? list() : list(text));
        });
        server.route("GET", p + "qr/code", call -> Reply.ok(map("code", qrCode(String.valueOf(call.query.get("fcid")), false))));
        server.route("POST", p + "qr/code", call -> Reply.ok(map("code", qrCode(call.account.userId, true))));
        server.route("GET", p + "qr/code/info", call -> {
            String userId = qrCodes.get(String.valueOf(call.query.get("code")));
            if (userId == null) return Reply.error(404, "FC_NOT_FOUND", "二维码已失效");
            return Reply.ok(map("fcid", userId));
        });
        server.route("POST", p + "wechat-service/wxa/share", call -> {
            String senseId = UUID.randomUUID().toString().replace("-", "");
            wxaScenes.put(senseId, call.json());
            return Reply.ok(map("senseId", senseId));
        });
        server.open("GET", p + "wechat-service/wxa/qrcode/share", call -> {
            if (!wxaScenes.containsKey(String.valueOf(call.query.get("senseId")))) return Reply.error(404, "FC_NOT_FOUND", "no scene");
            // The mini-program code is a plain 280 by 280 green square that encodes nothing,
            // unlike a WeChat mini-program code, which is a scannable code for the scene. The
            // scene kept by the share call only decides between this picture and a 404.
            return new Reply(200, png(280, 280, new Color(0x07C160)), "image/png");
        });
        // Every static map is the same plain 400 by 300 beige PNG, and the request's query is
        // ignored. A static map service instead draws the map of the place and size that the query
        // asks for.
        server.open("GET", "/v3/staticmap", call -> new Reply(200, png(400, 300, new Color(0xE8E4D8)), "image/png"));
    }

    final Map<String, JsonElement> wxaScenes = new ConcurrentHashMap<>();

    String organisation() {
        return server.service(ContactsApi.class).organisationName();
    }

    Reply sendCode(String phone) {
        if (phone == null || !PHONE.matcher(phone).matches()) return Reply.error(400, "FC_BAD_PHONE", "请输入正确的手机号");
        if (issueSmsCode(phone) == null) return Reply.error(429, "FC_LIMIT_EXCEEDED", "请求过于频繁，请稍后再试");
        return status(200);
    }

    Reply register(String username, String phone, String password, String displayName, String code, int created) {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return Reply.error(400, "FC_BAD_REQUEST", "用户名和密码不能为空");
        }
        String userId = userId(username);
        if (server.accounts.get(userId) != null || (phone != null && byPhone(phone) != null)) {
            return Reply.error(409, "FC_USER_IN_USE", "该帐号已存在，请更换其他帐号注册");
        }
        if (!checkSmsCode(phone, code)) return Reply.error(400, "FC_WRONG_CODE", "验证码错误");
        Accounts.Account account = server.accounts.add(userId, password);
        account.phone = phone;
        account.displayName = displayName;
        profile(userId).phoneValidated = true;
        profile(userId).verified.add(1);
        return status(created);
    }

    Reply resetPassword(String phone, String code, String password) {
        Accounts.Account account = byPhone(phone);
        if (account == null) return Reply.error(404, "FC_NOT_FOUND", "该手机号未注册");
        if (password == null || password.isEmpty()) return Reply.error(400, "FC_BAD_REQUEST", "密码不能为空");
        if (!checkSmsCode(phone, code)) return Reply.error(400, "FC_WRONG_CODE", "验证码错误");
        account.password = password;
        return status(200);
    }

    /** A full user id from a user name or id. */
    String userId(String name) {
        return name.startsWith("@") ? name : "@" + name + ":" + domain();
    }

    static String name(Accounts.Account account) {
        if (account.displayName != null && !account.displayName.isEmpty()) return account.displayName;
        return account.userId.substring(1, account.userId.indexOf(':'));
    }

    Reply profileReply(String userId) {
        Accounts.Account account = server.accounts.get(userId);
        if (account == null) return Reply.error(404, "FC_NOT_FOUND", "no such user");
        Profile profile = profile(userId);
        ContactsApi.Department department = server.service(ContactsApi.class).departmentOf(userId);
        Map<String, Object> organization = map("type", ContactsApi.BRANCHES, "items",
                department == null ? list() : list(map("id", department.id, "name", department.name)));
        return Reply.ok(map("fcid", userId, "name", name(account), "gender", profile.gender, "mobile", account.phone,
                "hotline", profile.hotline, "email", profile.email, "employeeId", profile.employeeId,
                "position", profile.position, "extras", profile.extras, "initialPass", profile.initialPass,
                "organization", organization, "organizationName", organisation(), "encryptFlag", true, "senior", false));
    }

    /** A user's avatar: a plain square in a colour of the user's own (the platform keeps no pictures). */
    Reply avatar(String userId) {
        return new Reply(200, png(96, 96, new Color(0x3F51B5 ^ (userId.hashCode() & 0x7F7F7F))), "image/png");
    }

    Reply urlPreview(String text) {
        if (text == null) return Reply.error(400, "FC_BAD_REQUEST", "no url");
        Matcher m = Pattern.compile("https?://[^\\s]+").matcher(text);
        if (!m.find()) return Reply.error(404, "FC_NOT_FOUND", "no url");
        String url = m.group();
        String host = url.replaceFirst("https?://", "").split("[/?#]")[0];
        return Reply.ok(map("url", url, "title", host, "description", url, "image", null, "type", "m.url"));
    }

    String qrCode(String userId, boolean reset) {
        if (reset) qrCodes.values().removeIf(userId::equals);
        for (Map.Entry<String, String> e : qrCodes.entrySet()) {
            if (e.getValue().equals(userId)) return e.getKey();
        }
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        qrCodes.put(code, userId);
        return code;
    }

    Reply keep(Call call) {
        reports.add(call.json());
        return status(200);
    }

    static byte[] sliderPicture(float gap) {
        BufferedImage image = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xCFD8DC));
        g.fillRect(0, 0, 300, 150);
        g.setColor(new Color(0x607D8B));
        g.fillRect(Math.round(gap * (300 - 40)), 55, 40, 40);
        g.dispose();
        return encode(image);
    }

    /** A PNG of one solid colour (the stand-in for images that a renderer would draw). */
    static byte[] png(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return encode(image);
    }

    static byte[] encode(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- small helpers the platform APIs share ----

    static Reply status(int status) {
        return new Reply(status, null);
    }

    synchronized KeyPair rsaKeys() throws Exception {
        if (rsaKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsaKeys = generator.generateKeyPair();
        }
        return rsaKeys;
    }

    /** A password as the app sent it: while RSA is on, base64 of its encryption with the server's public key. */
    String password(String sent) throws Exception {
        if (!rsa || sent == null) return sent;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsaKeys().getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** The first of the keys that the body has as a string (the models' JSON names vary between the app's APIs). */
    static String str(JsonElement body, String... keys) {
        if (body == null || !body.isJsonObject()) return null;
        JsonObject o = body.getAsJsonObject();
        for (String key : keys) {
            JsonElement e = o.get(key);
            if (e != null && e.isJsonPrimitive()) return e.getAsString();
        }
        return null;
    }

    static Integer integer(JsonElement body, String... keys) {
        String s = str(body, keys);
        try {
            return s == null ? null : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Boolean bool(JsonElement body, String... keys) {
        String s = str(body, keys);
        return s == null ? null : Boolean.valueOf(s);
    }

    static List<String> strings(JsonElement body, String... keys) {
        List<String> list = new ArrayList<>();
        if (body == null || !body.isJsonObject()) return list;
        for (String key : keys) {
            JsonElement e = body.getAsJsonObject().get(key);
            if (e != null && e.isJsonArray()) {
                for (JsonElement item : (JsonArray) e) if (item.isJsonPrimitive()) list.add(item.getAsString());
                return list;
            }
        }
        return list;
    }

    /** The first user id (a string "@name:domain") among the body's top-level values, other than `except`. */
    static String firstUserId(JsonElement body, String except) {
        return firstWith(body, '@', except);
    }

    /** The first room id (a string "!id:domain") among the body's top-level values. */
    static String firstRoomId(JsonElement body) {
        return firstWith(body, '!', null);
    }

    static String firstWith(JsonElement body, char sigil, String except) {
        if (body == null || !body.isJsonObject()) return null;
        for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                String s = v.getAsString();
                if (s.length() > 1 && s.charAt(0) == sigil && s.indexOf(':') > 0 && !s.equals(except)) return s;
            }
        }
        return null;
    }

    static int intParam(Call call, String name, int fallback) {
        try {
            return Integer.parseInt(call.query.get(name));
        } catch (Exception e) {
            return fallback;
        }
    }

    /** A list Gson can write (the JDK's immutable and sub-lists it cannot, on newer JDKs). */
    @SafeVarargs
    static <T> List<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** Items from..to of a list, clamped to its size. */
    static <T> List<T> slice(List<T> list, int from, int to) {
        from = Math.max(0, Math.min(from, list.size()));
        return new ArrayList<>(list.subList(from, Math.max(from, Math.min(to, list.size()))));
    }

    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
