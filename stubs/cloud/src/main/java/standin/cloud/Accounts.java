/*
 * Stands in for the maker's cloud: accounts and sign-in (the station's RpcUp3dService), own code written from the
 * station's Forest interfaces. Plain in-memory accounts, verification codes, tokens and login devices; the STS
 * routes hand out the S3 stand-in's endpoint and credentials.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static standin.cloud.CloudStandIn.Call;
import static standin.cloud.CloudStandIn.Refused;
import static standin.cloud.CloudStandIn.Router;
import static standin.cloud.CloudStandIn.blank;
import static standin.cloud.CloudStandIn.none;
import static standin.cloud.CloudStandIn.now;
import static standin.cloud.CloudStandIn.ok;

final class Accounts {

    static final class User {
        long userId;
        String account;
        String password;
        String areaCode;
        String phone;
        String email;
        String companyNo;
    }

    private static final class Session {
        long userId;
        long deviceId;
        String deviceName;
        String mac;
        long exp;
    }

    private record Code(String code, long expires) {
    }

    private static final long TOKEN_SECONDS = Long.getLong("cloud.tokenSeconds", 24 * 3600);
    private static final long CODE_SECONDS = 600;

    private final Map<String, User> byAccount = new ConcurrentHashMap<>();
    private final Map<Long, User> byId = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Tokens that ended, with the code to answer them: 505 logged out or replaced, 510 device removed. */
    private final Map<String, Integer> ended = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> companies = new ConcurrentHashMap<>();
    /** company number -> its customers, seeded from the data file when the company is created. */
    private final Map<String, List<JSONObject>> customers = new ConcurrentHashMap<>();
    private final AtomicLong userSeq = new AtomicLong(10000);
    private final AtomicLong deviceSeq = new AtomicLong();
    private final AtomicLong companySeq = new AtomicLong(100);
    private final SecureRandom random = new SecureRandom();
    private final byte[] signKey = new byte[32];

    Accounts() {
        random.nextBytes(signKey);
    }

    void register(Router r) {
        r.post("/account/account/VerificationCode/sendPhoneVerificationCodeV2", c -> {
            JSONObject b = c.obj();
            String phone = b.getString("phone");
            if (blank(phone)) {
                throw new Refused(400, "phone is required");
            }
            issueCode(phone.trim(), "sms", (b.getString("areaCode") == null ? "" : "+" + b.getString("areaCode") + " ") + phone.trim());
            return ok("sent");
        });
        r.get("/account/account/VerificationCode/sendEmailSms/{email}", c -> {
            String email = c.var("email");
            if (blank(email) || !email.contains("@")) {
                throw new Refused(400, "a mail address is required");
            }
            issueCode(key(email), "email", email.trim());
            return ok("sent");
        });
        r.post("/auth/auth/v3/register", c -> {
            JSONObject b = c.obj();
            String account = b.getString("account");
            String password = b.getString("password");
            if (blank(account) || blank(password)) {
                throw new Refused(400, "account and password are required");
            }
            useCode(key(account), b.getString("code"));
            User u = new User();
            u.account = account.trim();
            u.password = password;
            if (u.account.contains("@")) {
                u.email = u.account;
            } else {
                u.phone = u.account;
                u.areaCode = b.getString("areaCode");
            }
            synchronized (byAccount) {
                if (find(u.account) != null) {
                    throw new Refused(409, "account already registered: " + u.account);
                }
                u.userId = userSeq.incrementAndGet();
                byAccount.put(key(u.account), u);
                byId.put(u.userId, u);
            }
            CloudStandIn.log("account registered: " + u.account + " (user " + u.userId + ")");
            return ok("registered");
        });
        // Login and refresh share the path; the grant type tells them apart.
        r.post("/auth/auth/v3/token", c -> {
            JSONObject b = c.obj();
            String grant = b.getString("grantType");
            if ("refresh_token".equals(grant) || (grant == null && b.getString("account") == null)) {
                return refresh(c, b);
            }
            User u = find(b.getString("account"));
            if (u == null || !Objects.equals(u.password, b.getString("password"))) {
                throw new Refused(401, "wrong account or password");
            }
            Session s = new Session();
            s.userId = u.userId;
            s.deviceId = deviceSeq.incrementAndGet();
            s.deviceName = decode(c.header("deviceName"));
            s.mac = c.header("mac");
            String token = issue(s);
            JSONObject t = new JSONObject(true);
            t.put("token", token);
            // The station reads this reply as a string holding the token JSON.
            return ok(t.toJSONString());
        });
        r.post("/auth/auth/v3/logout", c -> {
            Session s = session(c);
            // every token of the session, refreshed ones included
            sessions.forEach((token, other) -> {
                if (other == s) {
                    end(token, 505);
                }
            });
            return ok("logged out");
        });
        r.post("/house/account/updateAccountAndCompany", c -> {
            User u = user(c);
            JSONObject b = c.obj();
            synchronized (byAccount) {
                if (!blank(b.getString("phone"))) {
                    String phone = b.getString("phone").trim();
                    useCode(phone, b.getString("code"));
                    rename(u, u.phone, phone);
                    u.phone = phone;
                    u.areaCode = b.getString("areaCode");
                } else if (!blank(b.getString("email"))) {
                    String email = b.getString("email").trim();
                    useCode(key(email), b.getString("code"));
                    rename(u, u.email, email);
                    u.email = email;
                }
            }
            if (!blank(b.getString("companyName")) && u.companyNo != null) {
                companies.get(u.companyNo).put("companyName", b.getString("companyName"));
            }
            return ok("updated");
        });
        r.post("/auth/auth/updatePasswordByVerificationCode", c -> {
            JSONObject b = c.obj();
            User u = find(b.getString("account"));
            if (u == null) {
                throw new Refused(404, "no such account");
            }
            if (blank(b.getString("password"))) {
                throw new Refused(400, "password is required");
            }
            useCode(key(b.getString("account")), b.getString("code"));
            u.password = b.getString("password");
            return ok("password changed");
        });
        r.get("/house/account/getCompany", c -> {
            User u = user(c);
            return u.companyNo == null ? none("no company") : ok(companies.get(u.companyNo).toJSONString());
        });
        r.get("/account/user/getMyBaseUser", c -> ok(baseUser(user(c))));
        r.post("/house/account/addCompany", c -> {
            User u = user(c);
            String name = c.obj().getString("companyName");
            if (blank(name)) {
                throw new Refused(400, "companyName is required");
            }
            if (u.companyNo != null) {
                throw new Refused(409, "the account has a company already");
            }
            JSONObject company = new JSONObject(true);
            company.put("companyNo", "C" + companySeq.incrementAndGet());
            company.put("companyName", name);
            companies.put(company.getString("companyNo"), company);
            customers.put(company.getString("companyNo"), CloudStandIn.catalogue().getJSONArray("customers").toJavaList(JSONObject.class));
            u.companyNo = company.getString("companyNo");
            return ok("created");
        });
        r.post("/house/account/updateCompanyName", c -> {
            User u = user(c);
            String name = c.obj().getString("companyName");
            if (u.companyNo == null) {
                throw new Refused(404, "the account has no company");
            }
            if (blank(name)) {
                throw new Refused(400, "companyName is required");
            }
            companies.get(u.companyNo).put("companyName", name);
            return ok("updated");
        });
        // The signed-in company's customers, the page and size asked (current counts from 1).
        r.post("/companySaas/saasCustomerManagement/customerPage", c -> {
            User u = user(c);
            List<JSONObject> all = u.companyNo == null ? List.of() : customers.get(u.companyNo);
            JSONObject b = c.obj();
            int size = Math.max(b.getIntValue("size"), 1);
            int from = Math.min(Math.max(b.getIntValue("current") - 1, 0) * size, all.size());
            JSONObject page = new JSONObject(true);
            page.put("records", all.subList(from, Math.min(from + size, all.size())));
            page.put("total", all.size());
            page.put("current", b.getInteger("current"));
            page.put("size", b.getInteger("size"));
            return ok(page.toJSONString());
        });

        r.get("/third/aliyun/oss/tempSts/private", c -> ok(ossSts(false)));
        r.get("/third/aliyun/oss/tempSts/privateAcc", c -> ok(ossSts(false)));
        r.get("/third/aliyun/oss/tempSts", c -> ok(ossSts(false)));
        r.get("/third/aliyun/oss/tempSts/publicAcc", c -> ok(ossSts(false)));
        r.get("/open/aiCrown/tempSts", c -> {
            user(c);
            return ok(ossSts(true));
        });
        r.get("/third/minio/privateSts", c -> {
            user(c);
            CloudStandIn.ensureBucket();
            JSONObject s = new JSONObject(true);
            s.put("accessKey", CloudStandIn.S3_ACCESS_KEY);
            s.put("secretKey", CloudStandIn.S3_SECRET_KEY);
            s.put("sessionToken", "standin-" + UUID.randomUUID());
            s.put("endpoint", CloudStandIn.S3_ENDPOINT);
            s.put("bucket", CloudStandIn.S3_BUCKET);
            return ok(s);
        });

        r.get("/house/account/userContact/{userId}", c -> {
            user(c);
            User u;
            try {
                u = byId.get(Long.valueOf(c.var("userId")));
            } catch (NumberFormatException e) {
                u = null;
            }
            if (u == null) {
                return none("no such user");
            }
            JSONObject contact = new JSONObject(true);
            contact.put("username", u.account);
            contact.put("areaCode", u.areaCode);
            contact.put("phone", u.phone);
            contact.put("email", u.email);
            return ok(contact);
        });
        r.get("/auth/auth/getLoginDevices", c -> {
            User u = user(c);
            List<JSONObject> list = new ArrayList<>();
            sessions.values().stream().distinct().filter(s -> s.userId == u.userId).forEach(s -> {
                JSONObject d = new JSONObject(true);
                d.put("id", s.deviceId);
                d.put("deviceName", s.deviceName);
                d.put("mac", s.mac);
                list.add(d);
            });
            return ok(list);
        });
        r.get("/auth/auth/removeLoginDevice", c -> {
            User u = user(c);
            Long id = c.qLong("id");
            boolean removed = false;
            for (Map.Entry<String, Session> e : sessions.entrySet()) {
                if (e.getValue().userId == u.userId && id != null && e.getValue().deviceId == id) {
                    end(e.getKey(), 510);
                    removed = true;
                }
            }
            return ok(removed);
        });
    }

    /** The signed-in user of a request carrying a token header; 505/510 when the token is unknown, ended or expired. */
    User user(Call c) {
        return byId.get(session(c).userId);
    }

    User byId(Long userId) {
        return userId == null ? null : byId.get(userId);
    }

    static JSONObject baseUser(User u) {
        JSONObject o = new JSONObject(true);
        o.put("userId", u.userId);
        o.put("account", u.account);
        o.put("phone", u.phone);
        o.put("email", u.email);
        o.put("companyNo", u.companyNo);
        return o;
    }

    private Session session(Call c) {
        String token = c.header("token");
        if (blank(token)) {
            throw new Refused(505, "no token");
        }
        Session s = sessions.get(token);
        if (s == null) {
            Integer code = ended.get(token);
            throw new Refused(code == null ? 505 : code, code != null && code == 510 ? "signed out from this device" : "token unknown or ended");
        }
        if (s.exp <= now()) {
            throw new Refused(505, "token expired");
        }
        return s;
    }

    private JSONObject refresh(Call c, JSONObject b) {
        String old = b.getString("refreshToken");
        if (blank(old)) {
            old = b.getString("token");
        }
        if (blank(old)) {
            old = c.header("token");
        }
        Session s = old == null ? null : sessions.get(old);
        if (s == null) {
            Integer code = old == null ? null : ended.get(old);
            throw new Refused(code == null ? 505 : code, "token unknown or ended");
        }
        // The old token stays good while its session lasts, so calls already under way with it still go through.
        String token = issue(s);
        JSONObject t = new JSONObject(true);
        t.put("token", token);
        return ok(t);
    }

    /** A JWT-shaped token (iat/exp in seconds) signed with a key of this process. */
    private String issue(Session s) {
        long iat = now();
        s.exp = iat + TOKEN_SECONDS;
        User u = byId.get(s.userId);
        JSONObject payload = new JSONObject(true);
        payload.put("sub", u.account);
        payload.put("userId", u.userId);
        payload.put("iat", iat);
        payload.put("exp", s.exp);
        payload.put("jti", UUID.randomUUID().toString());
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(payload.toJSONString().getBytes(StandardCharsets.UTF_8));
        String token;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
            token = head + "." + body + "." + b64.encodeToString(mac.doFinal((head + "." + body).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        sessions.put(token, s);
        return token;
    }

    private void end(String token, int code) {
        if (token != null && sessions.remove(token) != null) {
            ended.put(token, code);
        }
    }

    private void issueCode(String key, String channel, String to) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(key, new Code(code, now() + CODE_SECONDS));
        CloudStandIn.send(channel, to, "verification code", "Your verification code is " + code + " (valid 10 minutes).");
    }

    private void useCode(String key, String code) {
        Code c = codes.get(key);
        if (c == null || blank(code) || !c.code.equals(code.trim()) || c.expires < now()) {
            throw new Refused(400, "verification code wrong or expired");
        }
        codes.remove(key);
    }

    User find(String account) {
        return blank(account) ? null : byAccount.get(key(account));
    }

    /** Keeps the sign-in name in step when the phone or mail address it was is changed. */
    private void rename(User u, String old, String now) {
        if (find(now) != null && find(now) != u) {
            throw new Refused(409, "already in use: " + now);
        }
        if (old != null && key(old).equals(key(u.account))) {
            byAccount.remove(key(u.account));
            u.account = now;
            byAccount.put(key(now), u);
        }
    }

    private static String key(String account) {
        String a = account.trim();
        return a.contains("@") ? a.toLowerCase() : a;
    }

    private static String decode(String header) {
        return header == null ? null : URLDecoder.decode(header, StandardCharsets.UTF_8);
    }

    /** Temporary OSS credentials: the S3 stand-in's endpoint, keys and bucket. */
    private static JSONObject ossSts(boolean withRegion) {
        CloudStandIn.ensureBucket();
        JSONObject s = new JSONObject(true);
        s.put("accessKeyId", CloudStandIn.S3_ACCESS_KEY);
        s.put("accessKeySecret", CloudStandIn.S3_SECRET_KEY);
        s.put("securityToken", "standin-" + UUID.randomUUID());
        s.put("expiration", Instant.ofEpochSecond(now() + 3600).toString());
        s.put("regionId", "local");
        s.put("endpoint", CloudStandIn.OSS_ENDPOINT);
        s.put("bucket", CloudStandIn.S3_BUCKET);
        if (withRegion) {
            s.put("region", "local");
        }
        return s;
    }
}
