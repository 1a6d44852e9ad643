/*
 * Stand-in for the app's backend server: the answer of every path the app calls (the s parameter
 * of http://api.service.example/index.php), computed from BackendServer's in-memory state, in the
 * envelope the app reads: {"code":"10000","codeMsg":"...","data":...}; the credit-market paths
 * answer {"status":200,"message":"...","result":...}. What the state can't give gets an error code.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.BackendServer.Bike;
import standin.BackendServer.Card;
import standin.BackendServer.Coupon;
import standin.BackendServer.Fence;
import standin.BackendServer.Message;
import standin.BackendServer.Order;
import standin.BackendServer.Record;
import standin.BackendServer.Ride;
import standin.BackendServer.User;

import static standin.BackendServer.FAIL;
import static standin.BackendServer.LACK_MONEY;
import static standin.BackendServer.OK;
import static standin.BackendServer.ORDERED;
import static standin.BackendServer.RELOGIN;
import static standin.BackendServer.SEND_FAIL;
import static standin.BackendServer.UNSERVED;
import static standin.BackendServer.now;

final class BackendPaths {

    static final int PAGE_SIZE = 20;
    static final double NEARBY_METRES = 1000;
    static final long RESERVE_MS = 15 * 60 * 1000L;
    /** Carbon a ride saves, in grams per kilometre (a car's emission avoided). */
    static final int CARBON_G_PER_KM = 200;
    static final String PAGES = "http://app.example";

    /** Paths answered without a logged-in user (no hmac needed). */
    static final Set<String> OPEN = new HashSet<String>(Arrays.asList(
            "/home/login/sendcode.html", "/home/login/login.html", "/home/lock/nearbybike.html",
            "/home/user/fencelist.html", "/home/login/advimg.html", "/home/user/getrelist.html",
            "/home/user/getcardlist.html"));

    /** The credit market: {id, bank id ("0": the row is a bank, "-1": a loan product), name, description}. */
    static final String[][] MARKET = {
            {"1", "0", "招商银行", ""},
            {"2", "0", "中国建设银行", ""},
            {"101", "1", "招商银行信用卡", "在线申请；审核通过后寄卡"},
            {"102", "2", "建设银行信用卡", "在线申请；审核通过后寄卡"},
            {"201", "-1", "信用贷款", "在线申请；审核通过后放款"}};

    private BackendPaths() {
    }

    // ------------------------------------------------------------------ envelope

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static JSONObject ok(Object data) {
        return ok("成功", data);
    }

    static JSONObject ok(String msg, Object data) {
        JSONObject j = o("code", OK, "codeMsg", msg);
        if (data != null) j.put("data", data);
        return j;
    }

    static JSONObject err(String code, String msg) {
        return o("code", code, "codeMsg", msg);
    }

    static JSONObject fail(String msg) {
        return err(FAIL, msg);
    }

    static String money(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    static long cents(String yuan) {
        try {
            return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String secs(long ms) {
        return String.valueOf(ms / 1000);
    }

    static JSONObject page(int index, int total) {
        return o("pageIndex", index, "pageSize", PAGE_SIZE, "totalCount", total,
                "totalPage", Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE));
    }

    static int pageIndex(JSONObject p, String key) {
        try {
            return Math.max(1, Integer.parseInt(String.valueOf(p.get(key)).trim()));
        } catch (RuntimeException e) {
            return 1;
        }
    }

    static <T> List<T> slice(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    /** A paged list answer: {"page":{...},key:[...]} plus extra fields. */
    static JSONObject paged(List<JSONObject> rows, int page, String key, Object... extra) {
        JSONObject d = o("page", page(page, rows.size()), key, new JSONArray(new ArrayList<Object>(slice(rows, page))));
        for (int i = 0; i < extra.length; i += 2) d.put((String) extra[i], extra[i + 1]);
        return d;
    }

    static String status(User u) {
        return !u.deposit || u.refunding ? "1" : u.verified ? "3" : "2";
    }

    static String refundType(User u) {
        return u.refunding ? "2" : u.refunded ? "3" : "1";
    }

    // ------------------------------------------------------------------ dispatch

    static Object answer(BackendServer s, String api, JSONObject p) {
        String path = api.toLowerCase(Locale.ROOT);
        if (path.startsWith("/credit/") || path.startsWith("/loan/")) return market(s, path, p);
        User u = null;
        String hmac = p.getString("hmac");
        if (hmac != null) {
            u = s.usersById.get(p.getString("p1_UserId"));
            if (u == null || u.token.isEmpty() || !hmac.equalsIgnoreCase(BackendServer.hmac(p, u.token)))
                return err(RELOGIN, "登录已失效，请重新登录");
        } else if (!OPEN.contains(path)) {
            return err(RELOGIN, "请先登录");
        }
        switch (path) {
            // ---- account
            case "/home/login/sendcode.html":
                return sendCode(s, p);
            case "/home/login/login.html":
                return login(s, p);
            case "/home/login/logout.html":
                u.token = "";
                return ok("已退出", null);
            case "/home/login/checkid.html":
                return checkId(s, u, p);
            case "/home/login/advimg.html": {
                JSONArray pics = new JSONArray();
                for (String a : s.adverts) pics.add(o("url", PAGES + a));
                return ok(pics.isEmpty() ? "" : pics.toJSONString());
            }
            case "/home/user/getuserstatus.html":
                return ok(o("r1_Status", status(u), "r2_RefundType", refundType(u), "r3_Balance", money(u.balance),
                        "r4_AllRecharge", money(u.allRecharge), "r5_AllGive", money(u.allGive),
                        "r6_AllUse", money(u.allUse), "r7_Foregift", money(u.deposit ? u.foregift : 0),
                        "r10_UserLevel", String.valueOf(u.level)));
            case "/home/user/getuserinfo.html":
                return ok(userInfo(u));
            case "/home/user/updateuserimg.html":
            case "/home/user/updaterepairimg.html": {
                String url = upload(s, u, p.getString("p2_UploadFile"), path.contains("repair") ? "repair" : "user");
                if (url == null) return fail("图片格式错误");
                if (!path.contains("repair")) u.imageUrl = url;
                return ok("上传成功", o("r1_ImageUrl", url));
            }
            case "/home/user/updatenickname.html": {
                String nick = p.getString("p2_Nickname");
                if (nick == null || nick.trim().isEmpty()) return fail("昵称不能为空");
                if (nick.trim().length() > 16) return fail("昵称太长");
                u.nickname = nick.trim();
                return ok("修改成功", null);
            }
            case "/home/user/updatemobile.html":
                return updateMobile(s, u, p);
            case "/home/user/getlaststroke.html": {
                Ride r = u.rides.isEmpty() ? null : u.rides.get(0);
                return ok(r == null ? null : o("r1_BikeNo", r.bike.number, "r2_StartTime", r.start / 1000, "r3_EndTime", r.end / 1000));
            }
            case "/home/user/getstroke.html": {
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (Ride r : u.rides)
                    rows.add(o("routeId", r.logId, "bikeNo", r.bike.number, "startTime", secs(r.start), "endTime", secs(r.end)));
                Bike any = s.bikes.isEmpty() ? null : s.bikes.values().iterator().next();
                return ok(paged(rows, pageIndex(p, "p2_PageIndex"), "r1_RoutesList",
                        "r2_BaseTime", any == null ? 1800 : any.baseSeconds, "r3_Perpice", any == null ? 1.0 : any.price));
            }
            case "/home/user/strokeinfo.html": {
                Ride r = s.ridesById.get(p.getString("p2_RouteId"));
                if (r == null || !r.userId.equals(u.id) || !r.ended) return fail("行程不存在");
                return ok(routeDetail(u, r));
            }
            case "/home/user/mypoints.html": {
                Record last = u.credits.get(u.credits.size() - 1);
                return ok(o("r1_TotalCredit", String.valueOf(u.credit), "r2_EvaluateTime", day(last.time * 1000),
                        "r3_CreditChange", String.valueOf("1".equals(last.type) ? last.amount : -last.amount)));
            }
            case "/home/user/pointslog.html": {
                List<JSONObject> rows = new ArrayList<JSONObject>();
                boolean negative = "1".equals(p.getString("p2_Type"));
                for (int i = u.credits.size() - 1; i >= 0; i--) {
                    Record c = u.credits.get(i);
                    if (negative && "1".equals(c.type)) continue;
                    rows.add(o("type", c.type, "scorc", String.valueOf(c.amount), "remark", c.note, "time", String.valueOf(c.time)));
                }
                return ok(paged(rows, pageIndex(p, "p3_PageIndex"), "r1_CreditList"));
            }
            case "/home/user/couponlist.html": {
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (Coupon c : u.coupons)
                    if (!c.used && c.endTime * 1000 > now())
                        rows.add(o("freeTime", c.freeMinutes + ".00", "endTime", String.valueOf(c.endTime)));
                return ok(paged(rows, pageIndex(p, "p2_PageIndex"), "r1_CouponList"));
            }
            case "/home/user/getmycouponcode.html": {
                int sent = 0;
                for (User x : s.usersById.values()) if (x.usedCodes.contains(u.invitation)) sent++;
                return ok(o("r1_Invitation", u.invitation, "sendnum", String.valueOf(sent)));
            }
            case "/home/user/exchangecoupon.html":
                return exchange(s, u, p.getString("p2_Invitation"));
            case "/home/user/getfaultrepaircate.html": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < s.faults.size(); i++)
                    list.add(o("faultId", String.valueOf(i + 1), "faultName", s.faults.get(i)));
                return ok(o("r1_FaultList", list));
            }
            case "/home/user/faultrepair.html": {
                String no = p.getString("p2_Basenum");
                if (no == null || s.bikes.get(no.trim()) == null) return fail("车辆编号不存在");
                return ok("提交成功", null);
            }
            case "/home/user/refund.html":
                if (!u.deposit || u.refunding) return fail("暂无可退押金");
                if (riding(u)) return err(ORDERED, "您有未结束的行程");
                if (u.balance < 0) return err(LACK_MONEY, "余额不足，请先充值");
                u.refunding = true;
                return ok("退款申请已提交", null);
            case "/home/user/cancelrefund.html":
                if (!u.refunding) return fail("没有进行中的退款");
                u.refunding = false;
                return ok("已取消退款", null);
            case "/home/user/getrelist.html": {
                JSONArray list = new JSONArray();
                for (int[] a : s.rechargeAmounts) list.add(o("renum", a[0], "giftnum", a[1]));
                return ok(list);
            }
            case "/home/user/getcardlist.html": {
                JSONArray list = new JSONArray();
                for (Card c : s.cards)
                    list.add(o("id", c.id, "price", money(c.price), "day", String.valueOf(c.days)));
                return ok(list);
            }
            case "/home/user/getusercard.html": {
                boolean has = u.cardEnd * 1000 > now();
                return ok(o("status", has ? 1 : 0, "info", has ? o("cardstart", String.valueOf(u.cardStart),
                        "cardend", String.valueOf(u.cardEnd)) : null));
            }
            case "/home/user/deposit.html":
                return ok(o("r1_Foregift", money(s.deposits[0]), "r2_VipNum", money(s.deposits[1]), "r3_BonusNum", money(s.deposits[2])));
            case "/home/user/userlevel.html":
                return ok(o("r1_Level", String.valueOf(u.level), "r3_Etime", u.level == 0 ? 0 : u.levelEnd));
            case "/home/user/upgradevip.html": {
                if (!u.deposit || u.refunding) return fail("请先缴纳押金");
                if (u.level != 0) return fail("已是VIP会员");
                long diff = s.deposits[1] - u.foregift;
                if (u.balance < diff) return err(LACK_MONEY, "余额不足，请先充值");
                u.balance -= diff;
                u.allUse += diff;
                u.foregift += diff;
                u.level = 1;
                u.levelEnd = now() / 1000 + 365 * 86400L;
                return ok("升级成功", null);
            }
            case "/home/user/getbonunsinfo.html":
                return ok(bonusInfo(u));
            case "/home/user/getcashdetails.html": {
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (int i = u.bonuses.size() - 1; i >= 0; i--)
                    rows.add(o("price", new BigDecimal(money(u.bonuses.get(i).amount)), "time", u.bonuses.get(i).time));
                return ok(paged(rows, pageIndex(p, "p2_PageIndex"), "r1_DetailList"));
            }
            case "/home/user/cashdetails.html": {
                List<JSONObject> rows = new ArrayList<JSONObject>();
                String month = p.getString("p3_Month");
                for (int i = u.bonuses.size() - 1; i >= 0; i--) {
                    Record b = u.bonuses.get(i);
                    if (monthOf(b.time * 1000) == monthOf(now()) + ("2".equals(month) ? 1 : 0))
                        rows.add(o("price", new BigDecimal(money(b.amount)), "time", b.time));
                }
                return ok(paged(rows, pageIndex(p, "p2_PageIndex"), "r1_DetailList"));
            }
            case "/home/user/getuserbank.html":
                return ok(u.bankCard == null ? null : o("r1_BankCard", u.bankCard, "r2_BankName", u.bankName, "r3_BankUser", u.bankUser));
            case "/home/user/savebank.html": {
                String card = p.getString("p2_BankCard"), name = p.getString("p3_BankName"), user = p.getString("p4_BankUser");
                if (card == null || !card.replace(" ", "").matches("\\d{12,19}")) return fail("银行卡号有误");
                if (name == null || name.trim().isEmpty()) return fail("请选择开户银行");
                if (user == null || user.trim().isEmpty()) return fail("请填写持卡人姓名");
                u.bankCard = card.replace(" ", "");
                u.bankName = name.trim();
                u.bankUser = user.trim();
                return ok("保存成功", null);
            }
            case "/home/user/getpayment.html": {
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (Ride r : u.rides)
                    if (r.settled)
                        rows.add(o("logid", r.logId, "addtime", secs(r.start), "basenum", r.bike.number,
                                "longtime", String.valueOf((r.end - r.start) / 1000), "num", money(r.cost)));
                return ok(paged(rows, pageIndex(p, "p2_PageIndex"), "r1_DetailList"));
            }
            case "/home/user/rechargedetails.html":
                return ok(paged(records(u.recharges), pageIndex(p, "p2_PageIndex"), "r1_DetailList"));
            case "/home/user/refunddetails.html":
                return ok(o("r1_DetailList", new JSONArray(new ArrayList<Object>(slice(records(u.deposits), pageIndex(p, "p2_PageIndex"))))));
            case "/home/user/fencelist.html": {
                JSONArray list = new JSONArray();
                for (Fence f : s.fences) {
                    double[] gcj = gcj02(f.lat, f.lng);
                    list.add(o("latitude", gcj[0], "longitude", gcj[1], "range", f.range));
                }
                return ok(list);
            }
            case "/home/news/getnewslist.html": {
                JSONArray list = new JSONArray();
                for (Message m : s.messages)
                    list.add(o("msgTitle", m.title, "msgIntro", m.content, "imgUrl", "", "detail", m.url));
                return ok(o("r1_MsgList", list));
            }
            case "/home/adopt/adoptbikelist.html":
                return ok(null);
            // ---- bikes, locks and rides
            case "/home/lock/nearbybike.html":
                return nearby(s, u, p);
            case "/home/lock/getbicycleinfo.html": {
                Bike b = s.bikes.get(trim(p.getString("p2_BikeNo")));
                if (b == null) return fail("车辆不存在");
                return ok(o("macaddress", b.mac, "key", b.key, "pass", b.passBytes(), "pureBlue", b.pureBluetooth));
            }
            case "/home/lock/checkopenauth.html": {
                Object refused = refuseUnlock(s, u, bikeOf(s, p.getString("p2_Url")));
                return refused != null ? refused : ok(null);
            }
            case "/home/lock/addlog.html": {
                Bike b = s.bikes.get(trim(p.getString("p2_BikeNo")));
                Object refused = refuseUnlock(s, u, b);
                if (refused != null) return refused;
                return ok(o("data", startRide(s, u, b).logId));
            }
            case "/home/lock/uplogbyopen.html": {
                Ride r = s.ridesById.get(p.getString("p2_LogId"));
                if (r == null || !r.userId.equals(u.id)) return fail("订单不存在");
                if (r.ended) return fail("订单已结束");
                r.opened = true;
                r.start = now();
                r.bike.lockOpen = true;
                return ok(null);
            }
            case "/home/lock/uplogbyclose.html": {
                Ride r = s.ridesById.get(p.getString("p2_LogId"));
                if (r == null || !r.userId.equals(u.id)) return fail("订单不存在");
                if (!r.ended) {
                    double lat = number(p.getString("p4_Lat")), lng = number(p.getString("p5_Lng"));
                    int bat = (int) number(p.getString("p6_Bat"));
                    if (bat > 0) r.bike.battery = bat;
                    endRide(s, r, lat, lng);
                }
                return ok(null);
            }
            case "/home/lock/openlock.html": {
                Bike b = bikeOf(s, p.getString("p2_Url"));
                Object refused = refuseUnlock(s, u, b);
                if (refused != null) return refused;
                if (b.pureBluetooth) return fail("该车仅支持蓝牙开锁");
                startRide(s, u, b).opened = true;
                b.lockOpen = true;
                return ok("开锁指令已发送", null);
            }
            case "/home/lock/checklock.html": {
                Bike b = s.bikes.get(trim(p.getString("p2_Denumber")));
                if (b == null) return fail("车辆不存在");
                return ok(o("r1_Status", b.lockOpen ? 1 : 0));
            }
            case "/home/lock/ridinginfo.html":
                return ok(ridingInfo(u));
            case "/home/lock/geolocation.html": {
                Ride r = u.ride;
                if (r == null || r.ended || !r.opened) return fail("当前没有骑行");
                double lat = number(p.getString("lat")), lng = number(p.getString("lng"));
                if (lat != 0 || lng != 0) {
                    r.track.add(new double[]{lat, lng, now()});
                    r.bike.lat = lat;
                    r.bike.lng = lng;
                }
                return ok(null);
            }
            case "/home/lock/feesettlement.html":
                return settle(s, u);
            case "/home/lock/getgift.html": {
                Ride r = u.rides.isEmpty() ? null : u.rides.get(0);
                long gift = r == null ? 0 : cents(r.bike.gift);
                if (r == null || !r.settled || r.giftTaken || gift <= 0) return fail("暂无可领取的红包");
                r.giftTaken = true;
                u.balance += gift;
                u.allGive += gift;
                u.recharges.add(new Record("6", "2", gift, now() / 1000, ""));
                return ok("领取成功", null);
            }
            // ---- reservations
            case "/home/reservebike/reservebike.html":
                return reserve(s, u, s.bikes.get(trim(p.getString("p2_BikeNo"))));
            case "/home/reservebike/getreserveinfo.html": {
                Bike b = reservation(s, u);
                if (b == null) return fail("暂无预约");
                return ok(o("r1_BikeNo", b.number, "r2_Latitude", String.valueOf(b.lat), "r3_Longitude", String.valueOf(b.lng),
                        "r4_Timestamp", u.reserveUntil / 1000));
            }
            case "/home/reservebike/cancelreserve.html": {
                Bike b = reservation(s, u);
                if (b == null) return fail("暂无预约");
                b.reservedBy = null;
                u.reservedBike = null;
                return ok("已取消预约", null);
            }
            // ---- orders
            case "/home/order/addorder.html":
                return addOrder(s, u, p);
            case "/home/order/checkorder.html": {
                Order order = s.orders.get(p.getString("p2_OrderNo"));
                if (order == null || !order.userId.equals(u.id)) return fail("订单不存在");
                if (!order.paid) return fail("订单未支付");
                return ok(o("p1_Payment", order.way, "p2_Amount", money(order.money), "p3_PayType", String.valueOf(order.type),
                        "p4_PayTime", String.valueOf(order.time)));
            }
            default:
                return err(UNSERVED, "该功能暂未开放");
        }
    }

    // ------------------------------------------------------------------ account

    static Object sendCode(BackendServer s, JSONObject p) {
        String phone = trim(p.getString("p1_Phone")), time = trim(p.getString("p2_Time"));
        if (!phone.matches("1\\d{10}")) return fail("手机号码格式不正确");
        if (time.length() < 3 || !BackendServer.md5Hex(phone + time.charAt(time.length() - 1) + time.charAt(time.length() - 3))
                .equalsIgnoreCase(trim(p.getString("p3_Random"))))
            return err(SEND_FAIL, "发送失败");
        s.smsCodes.put(phone, String.valueOf(100000 + s.random.nextInt(900000)));
        return ok("验证码已发送", null);
    }

    static Object login(BackendServer s, JSONObject p) {
        String phone = trim(p.getString("p1_Phone")), code = trim(p.getString("p2_VerificationCode"));
        if (!phone.matches("1\\d{10}")) return fail("手机号码格式不正确");
        if (code.isEmpty() || !code.equals(s.smsCodes.get(phone))) return fail("验证码错误");
        s.smsCodes.remove(phone);
        User u = s.user(phone);
        u.token = s.randomHex(16);
        return ok("登录成功", o("r1_UserId", u.id, "r2_AccessToken", u.token, "r3_Certification", status(u),
                "r4_Foregift", new BigDecimal(money(s.deposits[0])), "r5_VipNum", new BigDecimal(money(s.deposits[1])),
                "r6_BonusNum", new BigDecimal(money(s.deposits[2]))));
    }

    static Object checkId(BackendServer s, User u, JSONObject p) {
        String name = trim(p.getString("p2_RealName")), id = trim(p.getString("p3_IdCard")).toUpperCase(Locale.ROOT);
        if (name.isEmpty()) return fail("请填写真实姓名");
        if (!validId(id)) return fail("身份证号码有误");
        for (User x : s.usersById.values())
            if (x != u && x.verified && id.equals(x.idCard)) return fail("该身份证已被认证");
        u.idCard = id;
        u.verified = true;
        return ok("认证成功", o("r1_Certification", status(u)));
    }

    /** An 18-character resident ID: 17 digits, a real birth date and the ISO 7064 check character. */
    static boolean validId(String id) {
        if (!id.matches("\\d{17}[\\dX]")) return false;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
            f.setLenient(false);
            Date birth = f.parse(id.substring(6, 14));
            if (birth.getTime() > now()) return false;
        } catch (Exception e) {
            return false;
        }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    static Object updateMobile(BackendServer s, User u, JSONObject p) {
        String phone = trim(p.getString("p2_Mobile")), id = trim(p.getString("p3_IDCard")), code = trim(p.getString("p4_Code"));
        if (!phone.matches("1\\d{10}")) return fail("手机号码格式不正确");
        if (code.isEmpty() || !code.equals(s.smsCodes.get(phone))) return fail("验证码错误");
        if (u.verified && !u.idCard.isEmpty() && !id.equalsIgnoreCase(u.idCard)) return fail("身份证号与实名信息不符");
        User other = s.usersByPhone.get(phone);
        if (other != null && other != u) return fail("该手机号已被注册");
        s.smsCodes.remove(phone);
        s.usersByPhone.remove(u.phone);
        u.phone = phone;
        s.usersByPhone.put(phone, u);
        return ok("修改成功", null);
    }

    static JSONObject userInfo(User u) {
        double km = 0;
        for (Ride r : u.rides) km += r.distance;
        return o("r1_User", o("nickname", u.nickname, "imageUrl", u.imageUrl, "phone", u.phone, "idCard", u.idCard),
                "r2_Money", money(u.balance), "r3_Save", String.valueOf(Math.round(km * CARBON_G_PER_KM)), "r4_Credit", u.credit,
                "r5_Riding", String.valueOf(u.rides.size()));
    }

    static Object exchange(BackendServer s, User u, String code) {
        code = trim(code);
        if (code.isEmpty()) return fail("请输入兑换码");
        if (u.usedCodes.contains(code)) return fail("该兑换码已使用");
        int[] kind = s.couponCodes.get(code);
        if (kind == null) {
            for (User x : s.usersById.values()) if (code.equalsIgnoreCase(x.invitation) && x != u) kind = new int[]{30, 30};
            if (code.equalsIgnoreCase(u.invitation)) return fail("不能使用自己的邀请码");
        }
        if (kind == null) return fail("兑换码无效");
        u.usedCodes.add(code);
        Coupon c = new Coupon();
        c.name = kind[0] + "分钟免费骑行券";
        c.freeMinutes = kind[0];
        c.endTime = now() / 1000 + kind[1] * 86400L;
        u.coupons.add(c);
        return ok("兑换成功", null);
    }

    static JSONObject bonusInfo(User u) {
        long month = 0, yesterday = 0, all = 0;
        Calendar c = Calendar.getInstance();
        int thisMonth = monthOf(now());
        c.add(Calendar.DAY_OF_YEAR, -1);
        String yday = day(c.getTimeInMillis());
        for (Record b : u.bonuses) {
            all += b.amount;
            if (monthOf(b.time * 1000) == thisMonth) month += b.amount;
            if (day(b.time * 1000).equals(yday)) yesterday += b.amount;
        }
        return o("r1_levNum", money(month), "r2_getNum", money(all), "r3_AllBonuns", money(all), "r4_nearNum", money(yesterday));
    }

    static List<JSONObject> records(List<Record> list) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (int i = list.size() - 1; i >= 0; i--) {
            Record r = list.get(i);
            rows.add(o("type", r.type, "payment", r.payment, "amount", money(r.amount), "payTime", String.valueOf(r.time)));
        }
        return rows;
    }

    // ------------------------------------------------------------------ bikes and rides

    static Object nearby(BackendServer s, User u, JSONObject p) {
        double lat = number(p.getString("p2_Latitude")), lng = number(p.getString("p3_Longitude"));
        JSONArray list = new JSONArray();
        for (Bike b : s.bikes.values()) {
            reservationOf(s, b);
            if (b.ridingBy != null || (b.reservedBy != null && (u == null || !b.reservedBy.equals(u.id)))) continue;
            if (metres(lat, lng, b.lat, b.lng) > NEARBY_METRES) continue;
            list.add(o("bikeNo", b.number, "hasGift", b.gift, "destination", b.destination, "latitude", b.lat, "longitude", b.lng));
        }
        return ok(o("r1_BikeList", list));
    }

    /** The bike of a scanned code or typed number: its last 10 characters. */
    static Bike bikeOf(BackendServer s, String url) {
        url = trim(url);
        return url.length() < 10 ? null : s.bikes.get(url.substring(url.length() - 10));
    }

    /** Whether the user is on a ride: its lock opened and it has not ended. */
    static boolean riding(User u) {
        return u.ride != null && u.ride.opened && !u.ride.ended;
    }

    static Object refuseUnlock(BackendServer s, User u, Bike b) {
        if (b == null) return fail("车辆不存在");
        if (riding(u)) return err(ORDERED, "您有未结束的行程");
        if (!"3".equals(status(u))) return fail("请先缴纳押金并完成实名认证");
        if (u.balance < 0) return err(LACK_MONEY, "余额不足，请先充值");
        reservationOf(s, b);
        if (b.ridingBy != null && !b.ridingBy.equals(u.id)) return fail("该车正在使用中");
        if (b.reservedBy != null && !b.reservedBy.equals(u.id)) return fail("该车已被预约");
        return null;
    }

    /** Starts a ride; an earlier one whose lock never opened is dropped, an ended one is settled first. */
    static Ride startRide(BackendServer s, User u, Bike b) {
        if (u.ride != null && !u.ride.ended) {
            u.ride.bike.ridingBy = null;
            s.ridesById.remove(u.ride.logId);
        } else if (u.ride != null && !u.ride.settled) {
            settle(s, u);
        }
        Bike reserved = reservation(s, u);
        if (reserved != null) reserved.reservedBy = null;
        u.reservedBike = null;
        Ride r = new Ride();
        r.logId = s.nextId("L");
        r.userId = u.id;
        r.bike = b;
        r.start = now();
        r.track.add(new double[]{b.lat, b.lng, r.start});
        b.ridingBy = u.id;
        u.ride = r;
        s.ridesById.put(r.logId, r);
        return r;
    }

    static void endRide(BackendServer s, Ride r, double lat, double lng) {
        User u = s.usersById.get(r.userId);
        r.end = now();
        r.ended = true;
        if (lat != 0 || lng != 0) {
            r.bike.lat = lat;
            r.bike.lng = lng;
            r.track.add(new double[]{lat, lng, r.end});
        }
        r.distance = distanceKm(r);
        r.bike.ridingBy = null;
        r.bike.lockOpen = false;
        u.rides.add(0, r);
    }

    static double distanceKm(Ride r) {
        double m = 0;
        for (int i = 1; i < r.track.size(); i++)
            m += metres(r.track.get(i - 1)[0], r.track.get(i - 1)[1], r.track.get(i)[0], r.track.get(i)[1]);
        return Math.round(m / 10) / 100.0;
    }

    /** Cost in cents of a ride up to endMs: started blocks of the bike's base time at its price, less a coupon's free minutes; none with a card. */
    static long cost(User u, Ride r, long endMs, Coupon coupon) {
        if (u.cardEnd * 1000 > endMs && u.cardStart * 1000 <= endMs) return 0;
        long sec = Math.max(0, (endMs - r.start) / 1000 - (coupon == null ? 0 : coupon.freeMinutes * 60L));
        long blocks = (sec + r.bike.baseSeconds - 1) / r.bike.baseSeconds;
        return blocks * Math.round(r.bike.price * 100);
    }

    static int minutes(long ms) {
        return (int) ((ms + 59999) / 60000);
    }

    static JSONObject ridingInfo(User u) {
        Ride r = u.ride;
        if (r == null || r.ended || !r.opened) {
            Ride last = u.rides.isEmpty() ? null : u.rides.get(0);
            return o("r1_Distance", "0", "r2_RideTime", "0", "r3_RideCost", "0.00", "r4_Save", "0", "r5_Status", 0,
                    "r6_BikeNo", last == null ? "" : last.bike.number, "r7_LogId", last == null ? "" : last.logId);
        }
        long t = now();
        double km = distanceKm(r);
        return o("r1_Distance", String.valueOf(km), "r2_RideTime", String.valueOf(minutes(t - r.start)), "r3_RideCost", money(cost(u, r, t, null)),
                "r4_Save", String.valueOf(Math.round(km * CARBON_G_PER_KM)), "r5_Status", 1,
                "r6_BikeNo", r.bike.number, "r7_LogId", r.logId);
    }

    static Object settle(BackendServer s, User u) {
        Ride r = u.ride;
        if (r == null) return fail("暂无行程");
        if (!r.ended) return fail("行程尚未结束");
        if (!r.settled) {
            Coupon best = null;
            if (cost(u, r, r.end, null) > 0)
                for (Coupon c : u.coupons)
                    if (!c.used && c.endTime * 1000 > r.end && (best == null || c.endTime < best.endTime)) best = c;
            r.coupon = best;
            if (best != null) best.used = true;
            r.cost = cost(u, r, r.end, best);
            r.settled = true;
            u.balance -= r.cost;
            u.allUse += r.cost;
            u.credit += 1;
            u.credits.add(new Record("1", "", 1, now() / 1000, "完成骑行"));
        }
        boolean inFence = false;
        for (Fence f : s.fences) if (metres(f.lat, f.lng, r.bike.lat, r.bike.lng) <= f.range) inFence = true;
        JSONObject d = o("r1_Amount", money(r.cost), "r2_RideTime", String.valueOf(minutes(r.end - r.start)),
                "r3_RouteId", r.logId, "r4_Gift", r.giftTaken ? "0" : r.bike.gift, "r5_Balance", money(u.balance),
                "r6_Position", o("latitude", r.bike.lat, "longitude", r.bike.lng), "r7_Destination", r.bike.destination,
                "r8_Range", r.bike.range, "inGeofence", inFence);
        if (r.coupon != null) d.put("tickInfo", r.coupon.name);
        return ok(d);
    }

    static JSONObject routeDetail(User u, Ride r) {
        JSONArray points = new JSONArray();
        for (double[] pt : r.track) points.add(o("latitude", pt[0], "longitude", pt[1]));
        return o("r1_Phone", u.phone, "r2_biekNo", r.bike.number, "r3_RideTime", String.valueOf(minutes(r.end - r.start)),
                "r4_Expense", money(r.cost), "r5_Distance", String.valueOf(r.distance),
                "r6_Save", String.valueOf(Math.round(r.distance * CARBON_G_PER_KM)), "r7_Locations", points);
    }

    /** The bike the user holds reserved, clearing an expired reservation. */
    static Bike reservation(BackendServer s, User u) {
        Bike b = u.reservedBike == null ? null : s.bikes.get(u.reservedBike);
        if (b != null) reservationOf(s, b);
        if (b == null || !u.id.equals(b.reservedBy)) {
            u.reservedBike = null;
            return null;
        }
        return b;
    }

    static void reservationOf(BackendServer s, Bike b) {
        User holder = b.reservedBy == null ? null : s.usersById.get(b.reservedBy);
        if (holder != null && holder.reserveUntil <= now()) {
            b.reservedBy = null;
            holder.reservedBike = null;
        }
    }

    static Object reserve(BackendServer s, User u, Bike b) {
        if (b == null) return fail("车辆不存在");
        if (riding(u)) return err(ORDERED, "您有未结束的行程");
        if (reservation(s, u) != null) return fail("您已有预约的车辆");
        if (!"3".equals(status(u))) return fail("请先缴纳押金并完成实名认证");
        reservationOf(s, b);
        if (b.ridingBy != null) return fail("该车正在使用中");
        if (b.reservedBy != null) return fail("该车已被预约");
        b.reservedBy = u.id;
        u.reservedBike = b.number;
        u.reserveUntil = now() + RESERVE_MS;
        return ok("预约成功", o("r1_Timestamp", u.reserveUntil / 1000));
    }

    // ------------------------------------------------------------------ orders

    static Object addOrder(BackendServer s, User u, JSONObject p) {
        long money = cents(trim(p.getString("p2_Money")));
        int type;
        try {
            type = Integer.parseInt(trim(p.getString("p3_MoneyType")));
        } catch (NumberFormatException e) {
            type = -1;
        }
        String way = trim(p.getString("p4_MoneyWay")), cardId = trim(p.getString("p7_CardId"));
        if (money <= 0) return fail("金额有误");
        if (!"1".equals(way) && !"3".equals(way)) return fail("不支持的支付方式");
        int level = type == 3 ? 0 : type == 12 ? 1 : type == 13 ? 2 : -1;
        if (type == 11) {
            Card card = null;
            for (Card c : s.cards) if (c.id.equals(cardId)) card = c;
            if (card == null) return fail("卡类不存在");
            if (card.price != money) return fail("金额有误");
        } else if (level >= 0) {
            if (s.deposits[level] != money) return fail("金额有误");
        } else if (type != 1) {
            return fail("不支持的订单类型");
        }
        Order order = new Order();
        order.no = s.nextId("P");
        order.userId = u.id;
        order.type = type;
        order.way = way;
        order.cardId = cardId;
        order.money = money;
        order.time = now() / 1000;
        s.orders.put(order.no, order);
        String info;
        if ("1".equals(way)) {
            String biz = o("out_trade_no", order.no, "total_amount", money(money), "subject", "骑行账户",
                    "product_code", "QUICK_MSECURITY_PAY").toJSONString();
            String unsigned = "app_id=standin&biz_content=" + biz + "&charset=utf-8&method=alipay.trade.app.pay"
                    + "&notify_url=" + PAGES + "/notify&sign_type=RSA2&timestamp=" + order.time + "&version=1.0";
            // The sign here is an MD5 hex of the whole string, and timestamp is in epoch seconds;
            // Alipay's RSA2 sign is a Base64 SHA256withRSA signature made with the merchant's
            // private key, and its timestamp reads yyyy-MM-dd HH:mm:ss.
            info = unsigned + "&sign=" + BackendServer.md5Hex(unsigned);
        } else {
            JSONObject wx = o("appid", "wxstandin", "partnerid", "1000000001", "prepayid", "wx" + order.no,
                    "noncestr", s.randomHex(8), "timestamp", String.valueOf(order.time));
            // The sign is an MD5 of this JSON text, and no package field is sent; WeChat Pay signs
            // the fields as key=value pairs sorted by name with the API key appended (MD5, upper
            // case), and its app payment request also carries package Sign=WXPay.
            wx.put("sign", BackendServer.md5Hex(wx.toJSONString()));
            info = wx.toJSONString();
        }
        return ok(o("r1_OrderInfo", info, "r2_OrderNo", order.no));
    }

    /** The effect of a paid order: recharge, deposit and member level, card days. */
    static void applyOrder(BackendServer s, Order order) {
        if (order.applied) return;
        order.applied = true;
        order.time = now() / 1000;
        User u = s.usersById.get(order.userId);
        long t = now() / 1000;
        if (order.type == 1) {
            u.balance += order.money;
            u.allRecharge += order.money;
            u.recharges.add(new Record("1", order.way, order.money, t, order.no));
        } else if (order.type == 11) {
            for (Card c : s.cards) if (c.id.equals(order.cardId)) addCardDays(u, c.days);
        } else {
            int level = order.type == 3 ? 0 : order.type == 12 ? 1 : 2;
            if (u.deposit && !u.refunding && u.level == level && level > 0) {
                u.levelEnd = Math.max(t, u.levelEnd) + 365 * 86400L;
            } else {
                u.deposit = true;
                u.refunding = false;
                u.refunded = false;
                u.foregift = order.money;
                u.level = level;
                u.levelEnd = level == 0 ? 0 : t + 365 * 86400L;
            }
            u.deposits.add(new Record("3", order.way, order.money, t, order.no));
        }
    }

    /** Card days: from now or the end of a running card, through the end of the last day (local time). */
    static void addCardDays(User u, int days) {
        long t = now() / 1000;
        if (u.cardEnd < t) u.cardStart = t;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Math.max(t, u.cardEnd) * 1000 + days * 86400000L);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        u.cardEnd = c.getTimeInMillis() / 1000;
    }

    // ------------------------------------------------------------------ credit market

    static Object market(BackendServer s, String path, JSONObject p) {
        JSONArray list = new JSONArray();
        if (path.equals("/credit/open/apply/card/bank")) {
            for (String[] m : MARKET) if (m[1].equals("0")) list.add(o("bankId", Long.parseLong(m[0]), "name", m[2], "imgUrlPath", ""));
            return credit(200, list);
        }
        if (path.equals("/loan/open/loan/product/price")) {
            for (String[] m : MARKET) if (m[1].equals("-1")) list.add(o("channelId", Long.parseLong(m[0]), "name", m[2], "imgUrlPath", ""));
            return credit(200, list);
        }
        if (path.equals("/credit/open/apply/card/channel")) {
            JSONArray banks = p.getJSONArray("positions");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (String[] m : MARKET)
                for (Object bank : banks == null ? new JSONArray() : banks)
                    if (String.valueOf(bank).equals(m[1]) && !m[1].equals("0"))
                        rows.add(o("stationBankCardChannelId", Long.parseLong(m[0]), "name", m[2], "description", m[3], "imgUrlPath", ""));
            int page = pageIndex(p, "markType");
            return credit(200, new JSONArray(new ArrayList<Object>(slice(rows, page))));
        }
        if (path.startsWith("/credit/open/apply/card/")) {
            String id = path.substring("/credit/open/apply/card/".length());
            for (String[] m : MARKET)
                if (m[0].equals(id) && !m[1].equals("0"))
                    return credit(200, o("bankCard", o("name", m[2], "description", m[3], "imgUrlPath", "")));
            return o("status", 404, "message", "产品不存在");
        }
        if (path.equals("/credit/open/apply/card") || path.equals("/loan/open/loan/apply")) {
            String name = trim(p.getString("realName")), id = trim(p.getString("idCard")).toUpperCase(Locale.ROOT);
            if (name.isEmpty()) return o("status", 400, "message", "请填写姓名");
            if (!validId(id)) return o("status", 400, "message", "身份证号码有误");
            if (path.equals("/credit/open/apply/card")) {
                String mobile = trim(p.getString("mobile"));
                String code = trim(p.getString("smsCode"));
                if (code.isEmpty() || !code.equals(s.smsCodes.get(mobile)))
                    return o("status", 400, "message", "验证码错误");
                s.smsCodes.remove(mobile);
            }
            return credit(200, new JSONObject(true));
        }
        return o("status", 404, "message", "该功能暂未开放");
    }

    static JSONObject credit(int status, Object result) {
        return o("status", status, "message", "成功", "result", result);
    }

    // ------------------------------------------------------------------ files

    /** Stores a Base64 image the app uploaded and answers its URL on app.example, or null. */
    static String upload(BackendServer s, User u, String base64, String kind) {
        if (base64 == null || base64.trim().isEmpty()) return null;
        String b = base64.trim();
        int comma = b.indexOf("base64,");
        if (comma >= 0) b = b.substring(comma + 7);
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(b);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (data.length == 0) return null;
        String path = "/Uploads/" + kind + "/" + u.id + "_" + (++s.seq) + ".jpg";
        s.files.put(path, data);
        return PAGES + path;
    }

    /** The advert image: a plain portrait PNG made on first request. */
    static byte[] advertImage(BackendServer s, String path) {
        try {
            BufferedImage img = new BufferedImage(375, 600, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x2E, 0xA7, 0xE0));
            g.fillRect(0, 0, 375, 600);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            s.files.put(path, out.toByteArray());
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ small helpers

    static String trim(String v) {
        return v == null ? "" : v.trim();
    }

    static double number(String v) {
        try {
            return Double.parseDouble(trim(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** WGS-84 to the GCJ-02 map coordinates the app draws geofences in (the usual published offset formula). */
    static double[] gcj02(double lat, double lng) {
        double a = 6378245.0, ee = 0.00669342162296594323, x = lng - 105.0, y = lat - 35.0, pi = Math.PI;
        double common = (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + common
                + (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + common
                + (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        double rad = lat / 180.0 * pi, magic = 1 - ee * Math.sin(rad) * Math.sin(rad), sqrt = Math.sqrt(magic);
        dLat = dLat * 180.0 / ((a * (1 - ee)) / (magic * sqrt) * pi);
        dLng = dLng * 180.0 / (a / sqrt * Math.cos(rad) * pi);
        return new double[]{lat + dLat, lng + dLng};
    }

    static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(ms));
    }

    /** Months since year 0 of a time, so that consecutive months differ by one. */
    static int monthOf(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }
}
