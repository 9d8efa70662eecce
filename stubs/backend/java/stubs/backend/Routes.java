// Stand-in for the app's backend (and the SMS gateway and WeChat's OAuth server): the endpoints of the in-memory server for runs and tests.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import static stubs.backend.BackendServer.*;

/** Every path the app calls, registered on a BackendServer (a trailing slash does not matter). */
final class Routes {
    private Routes() {
    }

    static void register(BackendServer s) {
        accounts(s);
        weChat(s);
        records(s);
        catalogues(s);
        devices(s);
        reports(s);
    }

    private static void accounts(BackendServer s) {
        s.route("/users/veri_code/create/", true, false, r -> {
            String phone = r.top("phoneNumber");
            if (blank(phone)) return fail(r, 1, "手机号不能为空");
            String code = String.format("%06d", s.random.nextInt(1000000));
            s.codes.put(phone, code);
            s.verified.remove(phone);
            System.out.println("SMS to " + phone + ": " + code);
            return ok(r, null);
        });
        s.route("/users/veri_code/test/", true, false, r -> {
            String phone = r.top("phoneNumber"), code = r.top("vCode");
            if (code == null || !code.equals(s.codes.get(phone))) return fail(r, 2, "验证码错误");
            s.verified.add(phone);
            return ok(r, null);
        });
        s.route("/users/register/", true, false, r -> {
            String phone = first(r.top("mobileNumber"), r.top("username")), pw = r.top("password");
            if (s.userByPhone(phone) != null) return fail(r, 3, "该手机号已注册");
            if (!s.verified.contains(phone)) return fail(r, 4, "请先验证手机号");
            if (blank(pw)) return fail(r, 5, "密码不能为空");
            return ok(r, profile(s.newUser(first(r.top("username"), phone), phone, pw)));
        });
        s.route("/users/login/", true, false, r -> {
            JsonObject u = s.userByPhone(r.top("username"));
            if (u == null) return fail(r, 6, "用户不存在");
            if (str(u, "password") == null || !str(u, "password").equals(r.top("password"))) return fail(r, 7, "密码错误");
            return s.session(r, u);
        });
        s.route("/users/info/pull/", false, true, r -> ok(r, profile(s.users.get(r.uid))));
        s.route("/users/info/push/", false, true, r -> {
            merge(s.users.get(r.uid), r.content());
            return ok(r, null);
        });
        s.route("/users/logout/", false, false, r -> {
            if (r.top("token") != null) s.tokens.remove(r.top("token"));
            return ok(r, null);
        });
        // WeChat login: the account is made on first use of the WeChat ids.
        s.route("/users/wechat/", true, false, r -> {
            JsonObject c = r.content();
            String union = str(c, "unionId"), open = str(c, "openId");
            if (blank(union) && blank(open)) return fail(r, 8, "缺少微信账号");
            JsonObject u = s.userByWeChat(union, open);
            if (u == null) {
                u = s.newUser("wx_" + first(open, union), null, null);
                u.addProperty("membername", first(str(c, "nickname"), "微信用户"));
            }
            merge(u, c);
            return s.session(r, u);
        });
        s.route("/users/wechat/bind/", false, true, r -> {
            JsonObject c = r.content(), u = s.users.get(r.uid);
            if (blank(str(c, "unionId")) && blank(str(c, "openId"))) return fail(r, 8, "缺少微信账号");
            JsonObject other = s.userByWeChat(str(c, "unionId"), str(c, "openId"));
            if (other != null && other != u) return fail(r, 9, "该微信号已绑定其他账号");
            merge(u, c);
            return ok(r, profile(u));
        });
        BackendServer.Handler dict = r -> {
            JsonArray groups = new JsonArray();
            s.seed.getAsJsonObject("dicts").entrySet().forEach(d -> groups.add(obj("type", d.getKey(), "items", dictItems(d.getKey(), d.getValue().getAsJsonObject()))));
            return ok(r, groups);
        };
        s.route("/data/dict/pull_new/", false, false, dict);
        s.route("/data/dict/pull/", false, false, dict);
    }

    /** {"1":"男",...} as DictItem rows {duid, type, key, value, rank}. */
    static JsonArray dictItems(String type, JsonObject map) {
        JsonArray items = new JsonArray();
        map.entrySet().forEach(e -> items.add(obj("duid", type + "_" + e.getKey(), "type", type, "key", e.getKey(),
                "value", e.getValue().getAsString(), "rank", items.size() + 1)));
        return items;
    }

    private static JsonObject wxError(int code, String msg) {
        return obj("errcode", code, "errmsg", msg);
    }

    /** New access and refresh tokens for the openid, in WeChat's reply shape. */
    private static JsonObject wxGrant(BackendServer s, String openId) {
        String at = UUID.randomUUID().toString().replace("-", ""), rt = UUID.randomUUID().toString().replace("-", "");
        s.wxTokens.put(at, openId);
        s.wxRefresh.put(rt, openId);
        // A unionid comes back on every grant here, whereas WeChat includes it only for apps
        // linked to an open platform account.
        return obj("access_token", at, "expires_in", 7200, "refresh_token", rt, "openid", openId, "scope", "snsapi_userinfo",
                "unionid", "uWX" + openId.substring(3));
    }

    private static void weChat(BackendServer s) {
        // Any non-empty code is accepted; the openid is a hash of the code, so one code is always one user.
        s.route("/sns/oauth2/access_token", true, false, r -> {
            // This call ignores the appid and secret that WeChat's server checks, and it accepts
            // the same code any number of times, while WeChat lets each code be exchanged only
            // once.
            String code = r.top("code");
            if (blank(code)) return wxError(40029, "invalid code");
            if (!"authorization_code".equals(r.top("grant_type"))) return wxError(40002, "invalid grant_type");
            byte[] h = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
            StringBuilder openId = new StringBuilder("oWX");
            for (int i = 0; i < 12; i++) openId.append(String.format("%02x", h[i]));
            return wxGrant(s, openId.toString());
        });
        s.route("/sns/oauth2/refresh_token", true, false, r -> {
            // WeChat requires an appid on a refresh, but this call never reads one.
            String openId = s.wxRefresh.get(String.valueOf(r.top("refresh_token")));
            return openId == null ? wxError(40030, "invalid refresh_token") : wxGrant(s, openId);
        });
        s.route("/sns/auth", true, false, r -> {
            String openId = s.wxTokens.get(String.valueOf(r.top("access_token")));
            return openId != null && openId.equals(r.top("openid")) ? wxError(0, "ok") : wxError(40001, "invalid credential, access_token is invalid or not latest");
        });
        s.route("/sns/userinfo", true, false, r -> {
            String openId = s.wxTokens.get(String.valueOf(r.top("access_token")));
            if (openId == null || (r.top("openid") != null && !openId.equals(r.top("openid"))))
                return wxError(40001, "invalid credential, access_token is invalid or not latest");
            // Every token gets the same sex, province, city and country and a nickname built from
            // the openid, where WeChat returns the user's own profile.
            return obj("openid", openId, "nickname", "微信用户" + openId.substring(openId.length() - 4), "sex", 1, "province", "广东",
                    "city", "深圳", "country", "中国", "headimgurl", "http://" + r.host() + "/sns/headimg.png", "privilege", new JsonArray(),
                    "unionid", "uWX" + openId.substring(3));
        });
        s.route("/sns/headimg.png", true, false, r -> new Raw(200, "image/png", Reports.avatarPng()));
    }

    /** A record kind's create_or_update, delete and get paths (null = none); get honours the body's time bounds. */
    private static void crud(BackendServer s, String kind, String upsert, String delete, String get) {
        if (upsert != null) s.route(upsert, false, true, r -> ok(r, s.put(kind, r.uid, r.items())));
        if (delete != null) s.route(delete, false, true, r -> ok(r, s.remove(kind, r.uid, r.items())));
        if (get != null) s.route(get, false, true, r -> ok(r, s.list(kind, r.uid, r.from(), r.to())));
    }

    private static void records(BackendServer s) {
        crud(s, "sport", "/sport/api/create_or_update", "/sport/api/delete", "/sport/api/get");
        crud(s, "meal", "/meal/api/create_or_update", "/meal/api/delete", "/meal/api/get");
        crud(s, "medication", "/medication/api/create_or_update/", "/medication/api/delete/", "/medication/api/get/");
        crud(s, "medical_plan", "/medical_plan/api/create_or_update/", "/medical_plan/api/delete/", "/medical_plan/api/get/");
        crud(s, "bloodpressure", "/bloodpressure/api/create_or_update/", "/bloodpressure/api/delete/", "/bloodpressure/api/get/");
        crud(s, "cgm", "/cgms/data/push/", null, "/cgms/data/pull/");
        crud(s, "cgm", "/cgms/data/update/", null, null);
        crud(s, "reference", "/reference/data/push/", "/reference/data/delete/", "/reference/data/pull/");
        crud(s, "reference", "/reference/data/update/", null, null);
        crud(s, "personal_medicine", "/medicant/api/personal/create/", null, "/medicant/api/personal/get/");
        crud(s, "examine", null, "/examine/api/delete/", null);
        // Exams: the upload replies with the server's update time; the download gives the exams changed since one.
        s.route("/examine/api/upload_or_update/", false, true, r -> {
            s.put("examine", r.uid, r.items());
            return merge(ok(r, null), obj("update_time", fmt(new Date(), "yyyy-MM-dd HH:mm:ss")));
        });
        s.route("/examine/api/event/download/", false, true, r -> {
            Long since = millis(r.in("update_time"));
            JsonArray out = new JsonArray();
            for (JsonObject o : s.records("examine", r.uid)) {
                Long t = millis(s.updated.get("examine/" + r.uid + "/" + keyOf(o)));
                if (since == null || t == null || t >= since) out.add(o);
            }
            return ok(r, out);
        });
        s.route("/examine/api/item/download/", false, false, r -> ok(r, s.seed.get("lab_groups").deepCopy()));
        // Glucose targets: form fields in; the user's one target set out (an empty list until saved).
        s.route("/api/managegoal/query", false, true, r -> ok(r, s.list("goal", r.uid, null, null)));
        s.route("/api/managegoal/update", false, true, r -> {
            List<JsonObject> old = s.records("goal", r.uid);
            JsonObject goal = old.isEmpty() ? new JsonObject() : old.get(0);
            for (String k : new String[]{"fasting_low", "fasting_high", "after_meal_low", "after_meal_high"}) {
                try {
                    if (r.top(k) != null) goal.addProperty(k, Double.parseDouble(r.top(k)));
                } catch (NumberFormatException e) {
                    return fail(r, 10, "参数错误：" + k);
                }
            }
            goal.addProperty("duid", "goal");
            s.put("goal", r.uid, List.of(goal));
            return ok(r, null);
        });
    }

    private static void catalogues(BackendServer s) {
        s.route("/sport/api/get_info", false, false, r -> ok(r, s.seed.get("sport_types").deepCopy()));
        s.route("/food/api/get_type", false, false, r -> ok(r, dictItems("food_type", s.seed.getAsJsonObject("food_types"))));
        s.route("/food/api/get_specific_type", false, false, r -> ok(r, foods(s, "food_type", r.in("food_type"), false)));
        s.route("/food/api/query_food", false, false, r -> ok(r, foods(s, "food_name", r.in("food_name"), true)));
        s.route("/food/api/query_result", false, false, r -> ok(r, null));
        s.route("/medicant/api/common_used/get/", false, false, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject m : medicines(s, r)) if (m.has("common") && m.get("common").getAsBoolean()) out.add(m);
            return ok(r, out);
        });
        // The hierarchy for the two-wheel picker: {"categories":[{"name", "medicines":[...]}]} in seed order.
        s.route("/medicant/api/specific_type/get/", false, false, r -> {
            Map<String, JsonArray> cats = new LinkedHashMap<>();
            for (JsonObject m : medicines(s, r)) cats.computeIfAbsent(str(m, "category"), k -> new JsonArray()).add(m);
            JsonArray categories = new JsonArray();
            cats.forEach((name, list) -> categories.add(obj("name", name, "medicines", list)));
            return ok(r, obj("categories", categories));
        });
        s.route("/medicant/api/query_medicant/", false, false, r -> {
            String q = r.top("medicant_name");
            JsonArray out = new JsonArray();
            if (!blank(q)) for (JsonObject m : medicines(s, null)) if (str(m, "medicant_name").contains(q.trim())) out.add(m);
            return ok(r, out);
        });
    }

    /** The seed's medicines of the type in content.type (1 medicine, 2 insulin, 3 other); all without one. */
    private static List<JsonObject> medicines(BackendServer s, Req r) {
        String t = r == null ? null : str(r.content(), "type");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.seed.getAsJsonArray("medicines")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            if (t == null || m.get("medicant_type").getAsInt() == (int) Double.parseDouble(t)) out.add(m);
        }
        return out;
    }

    private static JsonArray foods(BackendServer s, String field, String value, boolean contains) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.seed.getAsJsonArray("foods")) {
            String v = str(e.getAsJsonObject(), field);
            if (!blank(value) && (contains ? v.contains(value.trim()) : v.equals(value))) out.add(e.deepCopy());
        }
        return out;
    }

    private static void devices(BackendServer s) {
        // The CGM transmitter's monitoring record (status 0 prepared, 1 monitoring, 2 ended).
        s.route("/cgms/device/bind/", false, true, r -> {
            if (r.content() == null) return fail(r, 11, "缺少监测记录");
            return ok(r, s.bucket("monitor", r.uid).get(s.put("monitor", r.uid, r.items()).get(0).getAsString()).deepCopy());
        });
        s.route("/cgms/device/unbind/", false, true, r -> {
            JsonObject rec = r.content();
            if (rec == null || keyOf(rec) == null) return fail(r, 11, "缺少监测记录");
            JsonObject stored = s.bucket("monitor", r.uid).getOrDefault(keyOf(rec), new JsonObject());
            merge(stored, rec);
            stored.addProperty("status", 2);
            if (!stored.has("morniterEndTime")) stored.addProperty("morniterEndTime", fmt(new Date(), "yyyy-MM-dd HH:mm:ss"));
            s.put("monitor", r.uid, List.of(stored));
            return ok(r, null);
        });
        s.route("/cgms/device/info/pull/", false, true, r -> {
            JsonObject current = null;
            for (JsonObject o : s.records("monitor", r.uid)) {
                if ((!o.has("status") || o.get("status").getAsInt() != 2) && (current == null || t(o) >= t(current))) current = o;
            }
            return ok(r, current);
        });
        // Other equipment, keyed by serial number.
        s.route("/device_service/api/device/manufacture/info/get", false, false, r -> ok(r, s.seed.get("equipment_kinds").deepCopy()));
        s.route("/device_service/api/device/info/get", false, true, r -> ok(r, s.list("equipment", r.uid, null, null)));
        s.route("/device_service/api/device/bind", false, true, r -> {
            if (blank(str(r.content(), "device_sn"))) return fail(r, 12, "请输入设备序列号");
            return ok(r, s.put("equipment", r.uid, r.items()));
        });
        s.route("/device_service/api/device/unbind", false, true, r -> {
            if (!s.bucket("equipment", r.uid).containsKey(String.valueOf(str(r.content(), "device_sn")))) return fail(r, 13, "设备未绑定");
            return ok(r, s.remove("equipment", r.uid, r.items()));
        });
        s.route("/api/v1/userlog/create", false, false, r -> ok(r, null));
    }

    private static long t(JsonObject o) {
        Long t = timeOf(o);
        return t == null ? 0 : t;
    }

    private static void reports(BackendServer s) {
        // Libre monitoring records of the report server: plain LibreRecord JSON, not the envelope.
        s.route("/liferay/queryOgmRecord/mobile", false, true, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject o : s.records("libre", r.uid)) if (!o.has("endTime")) out.add(o);
            return out;
        });
        // A new record starts at "from"; an ongoing one moves latestDataTime on; "to" ends it.
        s.route("/liferay/uploadOgmRecord/mobile", false, true, r -> {
            String id = r.top("recordId");
            if (blank(id)) return obj("error", "缺少记录编号");
            JsonObject rec = s.bucket("libre", r.uid).get(id);
            if (rec == null) {
                String start = first(r.top("from"), r.top("latestDataTime"), r.top("to"));
                if (start == null) return obj("error", "缺少开始时间");
                rec = obj("recordId", id, "userId", r.uid, "cgm_type_id", r.top("cgm_type_id"), "deviceSN", r.top("deviceSN"), "startTime", start);
            } else if (rec.has("endTime")) {
                return obj("error", "记录已结束");
            }
            if (r.top("latestDataTime") != null) rec.addProperty("latestDataTime", r.top("latestDataTime"));
            if (r.top("to") != null) rec.addProperty("endTime", r.top("to"));
            s.put("libre", r.uid, List.of(rec));
            return rec.deepCopy();
        });
        s.route("/api/agpService/list", false, true, r -> {
            List<JsonObject> list = s.records("libre", r.uid);
            list.sort((a, b) -> Long.compare(t(b), t(a)));
            JsonArray out = new JsonArray();
            list.forEach(out::add);
            return out;
        });
        s.route("/api/agpService/downReport", false, true, r -> {
            JsonObject rec = s.bucket("libre", r.uid).get(String.valueOf(first(r.top("serviceId"), r.top("recordId"))));
            if (rec == null) return Raw.json(404, fail(r, 404, "报告不存在"));
            return new Raw(200, "application/pdf", Reports.pdf(rec, readings(s, r.uid, rec)));
        });
        // The report page the app's WebView opens (no token: found by record id).
        s.route("/api/agpService/report", true, false, r -> {
            for (String uid : s.usersWith("libre")) {
                JsonObject rec = s.bucket("libre", uid).get(String.valueOf(r.top("recordId")));
                if (rec != null) return new Raw(200, "text/html; charset=utf-8", Reports.html(rec, readings(s, uid, rec)));
            }
            return new Raw(404, "text/html; charset=utf-8", "<html><body><p>报告不存在</p></body></html>".getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The user's readings of the record: those carrying its id, and those within its span; oldest first. */
    static List<JsonObject> readings(BackendServer s, String uid, JsonObject rec) {
        String id = str(rec, "recordId");
        Long from = millis(str(rec, "startTime")), to = millis(first(str(rec, "endTime"), str(rec, "latestDataTime")));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : s.records("cgm", uid)) {
            Long t = timeOf(o);
            if (id.equals(str(o, "moniteringRecordId")) || (t != null && from != null && t >= from && (to == null || t <= to))) out.add(o);
        }
        out.sort((a, b) -> Long.compare(t(a), t(b)));
        return out;
    }
}
