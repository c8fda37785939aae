/*
 * Plain stand-in for the backend of the 途星 app (com.tu.xing). Accounts, points and records live
 * in memory while it runs; the pictures and the video it hands out are drawn on request. The AI,
 * face and video services behind the real backend are not rebuilt: every answer is computed here
 * from what the request sends. It serves HTTPS with a self-signed key for www.backend.example that it
 * makes with keytool; clients reach it as their proxy, which tunnels each CONNECT to that server.
 * Requests are answered by path only; the host is ignored.
 */
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {
    static final String HOST = "https://www.backend.example";
    /** The key store of the self-signed key, which clients take as their trust store. */
    public static final String KEYS = System.getProperty("backend.keys", "target/backend.p12"), KEYS_PASS = "backend";
    static final String JSON = "application/json; charset=utf-8";
    // Points: what a new account gets, what the daily sign-in adds, and what each tool costs.
    static final int START_POINTS = 100, SIGN_POINTS = 10;
    static final int COST_CHAT = 1, COST_COUPLET = 2, COST_IMAGE = 5, COST_DRAW = 10, COST_SHORT = 3;
    static final int PAGE_SIZE = 10;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern AI_FILE = Pattern.compile("/files/ai/([0-9a-f]{16})\\.png");
    static final Pattern SHORT_IMAGE = Pattern.compile("/files/image/([0-9a-f]{32})-([1-3])\\.png");
    static final Pattern VIDEO = Pattern.compile("/files/video/([0-9a-f]{32})\\.mp4");
    static final Pattern RESOLUTION = Pattern.compile("(\\d{2,4})\\*(\\d{2,4})");

    // Couplet words: the characters of each pair answer each other; FILL pads short lines.
    static final String PAIRS = "天地山水春秋风雨日月东西南北上下来去红绿大小长短高低新旧古今花柳云烟江河福寿金玉龙凤";
    static final String FILL = "福喜安康乐春花月山水云风家和国泰民丰年岁吉祥如意门庭";

    static final String[][] LITTER = {
        {"塑料瓶", "可回收垃圾"}, {"易拉罐", "可回收垃圾"}, {"旧报纸", "可回收垃圾"}, {"玻璃瓶", "可回收垃圾"},
        {"旧衣服", "可回收垃圾"}, {"烟头", "干垃圾"}, {"用过的纸巾", "干垃圾"}, {"陶瓷碎片", "干垃圾"},
        {"苹果核", "湿垃圾"}, {"剩饭剩菜", "湿垃圾"}, {"西瓜皮", "湿垃圾"}, {"茶叶渣", "湿垃圾"},
        {"废电池", "有害垃圾"}, {"过期药品", "有害垃圾"}, {"荧光灯管", "有害垃圾"}};
    static final Map<String, String> ADVICE = Map.of(
        "可回收垃圾", "尽量保持清洁干燥，压扁后投放到可回收物桶。",
        "干垃圾", "沥干水分后投放到干垃圾桶，不要混入可回收物。",
        "湿垃圾", "去除包装袋、沥干水分后投放到湿垃圾桶。",
        "有害垃圾", "轻放，防止破损或泄漏，投放到有害垃圾桶。");

    static final Map<String, User> USERS = new ConcurrentHashMap<>();
    static final Map<String, Task> TASKS = new ConcurrentHashMap<>();
    static final Set<String> DRAWN = ConcurrentHashMap.newKeySet();
    static HttpsServer server;
    static ServerSocket proxy;

    /** One account. Its changing state is guarded by its own lock; pass is volatile so logins can check it. */
    static final class User {
        final String name, mail, time = now();
        volatile String pass;
        int points;
        LocalDate signedIn;
        final List<Map<String, Object>> deplete = new ArrayList<>(), couplets = new ArrayList<>();
        final List<Task> tasks = new ArrayList<>();

        User(String name, String pass, String mail) { this.name = name; this.pass = pass; this.mail = mail; }
    }

    /** One AI drawing: pending until it has been polled once (its id is then in DRAWN), finished after that. */
    record Task(String id, String text, String style, int width, int height, String time) {
        boolean done() { return DRAWN.contains(id); }
    }

    public static synchronized int start(int port) {
        if (server == null) {
            System.setProperty("java.awt.headless", "true");
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true); // lets a JVM that only called start() exit; main() joins to stay
                return t;
            });
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls()));
                proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (IOException | GeneralSecurityException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", Backend::handle);
            server.setExecutor(pool);
            // Started from a daemon thread, the server's dispatcher thread is a daemon too.
            CompletableFuture.runAsync(server::start, pool).join();
            pool.execute(() -> {
                while (true) {
                    Socket client = attempt(proxy::accept, null);
                    if (client != null) pool.execute(() -> tunnel(client, pool));
                }
            });
        }
        return proxy.getLocalPort();
    }

    /** The TLS context of the server, from KEYS, which keytool makes on the first start. */
    public static SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
        if (!Files.exists(Path.of(KEYS))) {
            Files.createDirectories(Path.of(KEYS).toAbsolutePath().getParent());
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.backend.example",
                "-ext", "SAN=dns:www.backend.example", "-storetype", "PKCS12", "-keystore", KEYS, "-storepass", KEYS_PASS)
                .inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(KEYS))) {
            keys.load(in, KEYS_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYS_PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    /** Answers a proxy's CONNECT and then relays the bytes both ways between the client and the server. */
    static void tunnel(Socket client, ExecutorService pool) {
        try (client; Socket to = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            String head = "";
            while (!head.endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head += (char) b;
            }
            if (!head.startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(UTF_8));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
            pool.execute(() -> attempt(() -> {
                in.transferTo(to.getOutputStream());
                to.shutdownOutput(); // the client is done: the server closes, which ends the other direction
                return null;
            }, null));
            to.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) { // either side closed: the tunnel ends
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        Thread.currentThread().join();
    }

    static void handle(HttpExchange ex) {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/user/login.php" -> json(ex, login(p));
                case "/user/register.php" -> json(ex, register(p));
                case "/user/forget.php" -> json(ex, forget(p));
                case "/user/modify.php" -> json(ex, modify(p));
                case "/user/SingIn.php" -> json(ex, signIn(p));
                case "/user/deplete.php" -> json(ex, list(p, "途星明细", u -> u.deplete));
                case "/user/getCouplet.php" -> json(ex, list(p, "对联记录", u -> u.couplets));
                case "/user/getImgAi.php" -> json(ex, list(p, "绘画记录", u -> u.tasks.stream().map(Backend::taskRow).toList()));
                case "/api.php" -> api(ex, p);
                case "/api/ChatAiBot.php" -> chat(ex, p);
                case "/api/Couplet.php" -> json(ex, couplet(p));
                case "/api/ImgToFt.php" -> json(ex, imageTool(p, "人像动漫化", Backend::cartoon));
                case "/api/ImgToCa.php" -> json(ex, imageTool(p, "人脸年龄变化", img -> age(img, parseInt(p.get("age"), 50))));
                case "/api/ImgTxSwap.php" -> json(ex, swap(p));
                case "/api/ImgBdColorize.php" -> json(ex, imageTool(p, "黑白图片上色", Backend::colorize));
                case "/api/ImgBdAi.php" -> json(ex, switch (p.getOrDefault("type", "")) {
                    case "txtImg" -> draw(p);
                    case "getImg" -> poll(p);
                    default -> result("500", "未知的请求类型");
                });
                case "/api/ShortTo.php" -> json(ex, shortTo(p));
                case "/pay/index.php" -> send(ex, 200, "text/html; charset=utf-8", payPage(p).getBytes(UTF_8));
                default -> file(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", ("服务器错误：" + e).getBytes(UTF_8));
            } catch (IOException ignored) { // headers already sent: closing ends the answer
            }
        } finally {
            ex.close();
        }
    }

    // ---- requests and answers ----

    /** Query and form fields; a key without '=' gets "". The Base64 `url` keeps its '+' signs. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        String form = "POST".equals(ex.getRequestMethod()) ? new String(ex.getRequestBody().readAllBytes(), UTF_8) : "";
        Map<String, String> p = new HashMap<>();
        for (String pair : (Objects.toString(ex.getRequestURI().getRawQuery(), "") + "&" + form).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq), false);
            p.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1), key.equals("url")));
        }
        return p;
    }

    static String decode(String s, boolean keepPlus) {
        return attempt(() -> URLDecoder.decode(keepPlus ? s.replace("+", "%2B") : s, UTF_8), s);
    }

    static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, JSON, GSON.toJson(body).getBytes(UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static Map<String, Object> result(String code, String msg, Object... more) {
        Map<String, Object> m = map("code", code, "msg", msg);
        m.putAll(map(more));
        return m;
    }

    static int parseInt(String s, int fallback) { return attempt(() -> Integer.parseInt(s.trim()), fallback); }

    /** What f answers, or the fallback when it throws: for input that may be malformed. */
    static <T> T attempt(Callable<T> f, T fallback) {
        try {
            return f.call();
        } catch (Exception e) {
            return fallback;
        }
    }

    static String now() { return LocalDateTime.now().format(TIME); }

    static byte[] digest(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lowercase hex MD5 of the UTF-8 text, as the app's ToolsUtil.getMd5. */
    static String md5(String s) { return String.format("%032x", new BigInteger(1, digest(s))); }

    /** The app's request sign: md5(md5(md5(text) + kind) + "md5"). */
    static String sign(String text, String kind) { return md5(md5(md5(text) + kind) + "md5"); }

    // ---- accounts and points ----

    static User user(Map<String, String> p) {
        User u = USERS.get(p.getOrDefault("user", ""));
        return u != null && u.pass.equals(p.get("pass")) ? u : null;
    }

    /** Adds (a negative amount takes) points and records the change, newest first. Caller holds u's lock. */
    static void change(User u, String name, int amount) {
        u.points += amount;
        u.deplete.add(0, map("name", name, "isadd", String.valueOf(amount > 0), "time", now(),
                "interglar", String.valueOf(Math.abs(amount))));
    }

    static String signState(User u) { return LocalDate.now().equals(u.signedIn) ? "已签到" : "未签到"; }

    /** Runs work under the account's lock, or answers 300 when user and pass do not match. */
    static Map<String, Object> account(Map<String, String> p, Function<User, Map<String, Object>> work) {
        User u = user(p);
        if (u == null) return result("300", "账号或密码错误，请重新登录");
        synchronized (u) {
            return work.apply(u);
        }
    }

    /** Runs a paid tool: checks the account and its points, then takes the cost if the work answers 200. */
    static Map<String, Object> paid(Map<String, String> p, String name, int cost, Function<User, Map<String, Object>> work) {
        return account(p, u -> {
            if (u.points < cost) return result("400", "途星不足：" + name + "需要 " + cost + " 途星，当前剩余 " + u.points);
            Map<String, Object> r = work.apply(u);
            if ("200".equals(r.get("code"))) change(u, name, -cost);
            return r;
        });
    }

    static Map<String, Object> register(Map<String, String> p) {
        String name = p.getOrDefault("user", ""), pass = p.getOrDefault("pass", ""), mail = p.getOrDefault("mail", "");
        if (name.isBlank() || pass.isEmpty() || mail.isBlank()) return result("400", "请填写用户名、密码和邮箱");
        User u = new User(name, pass, mail.trim());
        change(u, "注册赠送", START_POINTS);
        if (USERS.putIfAbsent(name, u) != null) return result("400", "用户名“" + name + "”已被注册");
        return result("200", "注册成功，赠送 " + START_POINTS + " 途星，请登录");
    }

    static Map<String, Object> login(Map<String, String> p) {
        return account(p, u -> result("200", "登录成功", "mail", u.mail, "time", u.time, "interglar", String.valueOf(u.points),
                "singin", signState(u)));
    }

    static Map<String, Object> forget(Map<String, String> p) {
        String mail = p.getOrDefault("mail", "").trim();
        if (mail.isEmpty()) return result("400", "请输入邮箱账号");
        for (User u : USERS.values()) {
            if (u.mail.equalsIgnoreCase(mail)) return result("200", "找回密码的邮件已发往 " + u.mail + "（账号：" + u.name + "）");
        }
        return result("404", "邮箱 " + mail + " 没有绑定任何账号");
    }

    static Map<String, Object> modify(Map<String, String> p) {
        String password = p.getOrDefault("password", "");
        return account(p, u -> {
            if (password.isEmpty()) return result("500", "新密码不能为空");
            u.pass = password;
            return result("200", "密码修改成功");
        });
    }

    static Map<String, Object> signIn(Map<String, String> p) {
        return account(p, u -> {
            if (LocalDate.now().equals(u.signedIn)) return result("500", "今天已经签到过了");
            u.signedIn = LocalDate.now();
            change(u, "每日签到", SIGN_POINTS);
            return result("200", "签到成功，途星 +" + SIGN_POINTS, "interglar", String.valueOf(u.points), "singin", signState(u));
        });
    }

    /** One page (PAGE_SIZE rows, newest first) of a user's records; a page past the end has no rows. */
    static Map<String, Object> list(Map<String, String> p, String what, Function<User, List<?>> rowsOf) {
        int page = Math.max(1, parseInt(p.get("page"), 1));
        return account(p, u -> {
            List<?> rows = rowsOf.apply(u);
            int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            List<?> data = rows.stream().skip((page - 1L) * PAGE_SIZE).limit(PAGE_SIZE).toList();
            return result("200", data.isEmpty() ? "暂无更多" + what : what + " 第 " + page + "/" + pages + " 页",
                    "data", data, "pages", pages);
        });
    }

    // ---- tools ----

    /** ChatAiBot: one JSON line per step, the text growing to the full answer; the last has done true. */
    static void chat(HttpExchange ex, Map<String, String> p) throws IOException, InterruptedException {
        Map<String, Object> r = paid(p, "chatBot 对话", COST_CHAT, u -> {
            Map<?, ?>[] messages = attempt(() -> GSON.fromJson(p.get("message"), Map[].class), null);
            List<String> asked = new ArrayList<>();
            for (Map<?, ?> m : messages == null ? new Map<?, ?>[0] : messages) {
                if (m != null && "user".equals(m.get("role")) && m.get("content") instanceof String content) asked.add(content);
            }
            if (asked.isEmpty() || asked.get(asked.size() - 1).isBlank()) {
                return result("500", "没有收到问题（message 应为对话的 JSON 数组）");
            }
            return result("200", "回答完成", "text", answer(asked.get(asked.size() - 1).strip(), asked.size()));
        });
        ex.getResponseHeaders().set("Content-Type", JSON);
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        // A refusal is one line with its message as text; an answer grows over eight lines.
        String time = now(), text = (String) r.getOrDefault("text", r.get("msg"));
        int length = text.codePointCount(0, text.length()), steps = "200".equals(r.get("code")) ? 8 : 1;
        for (int i = 1; i <= steps; i++) {
            String part = text.substring(0, text.offsetByCodePoints(0, length * i / steps));
            Map<String, Object> line = map("code", r.get("code"), "msg", i == steps ? r.get("msg") : "回答中", "text", part,
                    "time", time, "done", i == steps);
            out.write((GSON.toJson(line) + "\n").getBytes(UTF_8));
            out.flush();
            if (i < steps) Thread.sleep(60);
        }
    }

    /** A Markdown answer built from the question alone: it quotes it and reports what can be counted in it. */
    static String answer(String question, int turn) {
        Map<Integer, Integer> counts = new HashMap<>();
        question.codePoints().filter(Character::isLetterOrDigit).forEach(c -> counts.merge(c, 1, Integer::sum));
        String top = counts.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(e -> "「" + Character.toString(e.getKey()) + "」（" + e.getValue() + " 次）").orElse("无");
        return "> " + question.replace("\n", "\n> ") + "\n\n"
                + "这是途星后端替身的回答：它不接 AI 服务，只根据你发来的内容作答。\n\n"
                + "- 这是本次对话里你的第 " + turn + " 个问题，共 " + question.codePointCount(0, question.length()) + " 个字符；\n"
                + "- 出现最多的字是" + top + "；\n"
                + "- 倒过来读是：" + new StringBuilder(question).reverse().toString().replace("\n", " ") + "\n";
    }

    /** Couplet: the given words make the first line, their counterparts (see PAIRS) the second. */
    static Map<String, Object> couplet(Map<String, String> p) {
        return paid(p, "智能对联", COST_COUPLET, u -> {
            String text = p.getOrDefault("text", "");
            int[] words = text.codePoints().filter(Character::isLetterOrDigit).limit(11).toArray();
            if (words.length == 0) return result("500", "请输入对联的内容");
            byte[] seed = digest(text);
            StringBuilder up = new StringBuilder(), down = new StringBuilder();
            for (int i = 0; i < Math.max(7, words.length); i++) {
                int c = i < words.length ? words[i] : FILL.charAt((seed[i] & 0xff) % FILL.length());
                int at = PAIRS.indexOf(c);
                int pair = at >= 0 ? PAIRS.charAt(at ^ 1) : FILL.charAt(Math.floorMod(c * 31 + i, FILL.length()));
                up.appendCodePoint(c);
                down.appendCodePoint(pair == c ? FILL.charAt(Math.floorMod(c + 1, FILL.length())) : pair);
            }
            u.couplets.add(0, map("uplink", up.toString(), "allied", down.toString(), "time", now()));
            return result("200", "对联生成成功", "text", "上联：" + up + "\n下联：" + down);
        });
    }

    static Map<String, Object> swap(Map<String, String> p) {
        String gender = p.getOrDefault("gender", "");
        if (!gender.equals("0") && !gender.equals("1")) return result("500", "gender 只能是 0 或 1");
        // "0": toward a warm pink look, "1": toward a cool blue one.
        Color tint = gender.equals("0") ? new Color(255, 105, 180) : new Color(70, 130, 200);
        return imageTool(p, "人脸性别转换", img -> perPixel(img, c -> mix(c, tint.getRGB(), 0.3)));
    }

    /** An image tool: decodes the Base64 `image`, changes it, answers the PNG in Base64. */
    static Map<String, Object> imageTool(Map<String, String> p, String name, Function<BufferedImage, BufferedImage> change) {
        return paid(p, name, COST_IMAGE, u -> {
            byte[] file = attempt(() -> Base64.getMimeDecoder().decode(p.get("image")), new byte[0]);
            BufferedImage in = attempt(() -> ImageIO.read(new ByteArrayInputStream(file)), null);
            String out = in == null ? null : attempt(() -> Base64.getEncoder().encodeToString(png(change.apply(in))), null);
            return out == null ? result("500", "图片无法识别，请上传 PNG 或 JPEG 图片") : result("200", name + "完成", "image", out);
        });
    }

    /** Pixels as RGB, with transparent parts laid over white. */
    static int[] pixels(BufferedImage img) {
        int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        for (int i = 0; i < px.length; i++) px[i] = mix(0xffffff, px[i], (px[i] >>> 24) / 255.0);
        return px;
    }

    static BufferedImage perPixel(BufferedImage img, IntUnaryOperator op) {
        int[] px = pixels(img);
        for (int i = 0; i < px.length; i++) px[i] = op.applyAsInt(px[i]);
        return image(img.getWidth(), img.getHeight(), px);
    }

    static BufferedImage image(int w, int h, int[] px) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    static int rgb(double r, double g, double b) { return clamp(r) << 16 | clamp(g) << 8 | clamp(b); }
    static int clamp(double v) { return (int) Math.max(0, Math.min(255, Math.round(v))); }
    static int luma(int c) { return ((c >> 16 & 255) * 299 + (c >> 8 & 255) * 587 + (c & 255) * 114) / 1000; }
    static int level(int v) { return Math.min(3, v / 64) * 85; }

    /** a * (1 - t) + b * t, channel by channel. */
    static int mix(int a, int b, double t) {
        return rgb((a >> 16 & 255) * (1 - t) + (b >> 16 & 255) * t, (a >> 8 & 255) * (1 - t) + (b >> 8 & 255) * t,
                (a & 255) * (1 - t) + (b & 255) * t);
    }

    /** ImgToFt: four levels per channel, dark outlines where the brightness jumps. */
    static BufferedImage cartoon(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img), out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x], l = luma(c);
                int right = px[y * w + Math.min(x + 1, w - 1)], below = px[Math.min(y + 1, h - 1) * w + x];
                int edge = Math.abs(l - luma(right)) + Math.abs(l - luma(below));
                out[y * w + x] = edge > 40 ? 0x202020 : rgb(level(c >> 16 & 255), level(c >> 8 & 255), level(c & 255));
            }
        }
        return image(w, h, out);
    }

    /** ImgToCa: the older, the greyer and darker; the younger, the lighter. */
    static BufferedImage age(BufferedImage img, int age) {
        double t = Math.max(0, Math.min(100, age)) / 100.0;
        return perPixel(img, c -> {
            int l = luma(c);
            int grey = mix(c, rgb(l * 1.05, l * 0.95, l * 0.8), t);
            return mix(grey, t < 0.5 ? 0xffffff : 0x000000, Math.abs(t - 0.5) * 0.5);
        });
    }

    /** ImgBdColorize: each grey level gets a colour on a navy, green, ochre, cream scale. */
    static BufferedImage colorize(BufferedImage img) {
        int[] stops = {0x141e46, 0x286e5a, 0xc89650, 0xfaebc8};
        return perPixel(img, c -> {
            double at = luma(c) / 255.0 * (stops.length - 1);
            int i = Math.min(stops.length - 2, (int) at);
            return mix(stops[i], stops[i + 1], at - i);
        });
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A picture whose colours and shapes all follow the seeds: a gradient from seed a to seed b, with circles. */
    static byte[] picture(String a, String b, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, colour(digest(a), 255), 0, h, colour(digest(b), 255)));
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 6; i++) {
            byte[] d = digest(a + "|" + b + "|" + i);
            int size = Math.min(w, h) / 8 + (d[0] & 0xff) * Math.min(w, h) / 600;
            int x = ((d[4] & 0xff) << 8 | d[5] & 0xff) % w, y = ((d[6] & 0xff) << 8 | d[7] & 0xff) % h;
            g.setColor(colour(d, 150));
            g.fillOval(x - size / 2, y - size / 2, size, size);
        }
        g.dispose();
        return png(img);
    }

    /** A colour from bytes 1 to 3 of a digest, kept light enough. */
    static Color colour(byte[] d, int alpha) {
        return new Color(96 + (d[1] & 0xff) * 5 / 8, 96 + (d[2] & 0xff) * 5 / 8, 96 + (d[3] & 0xff) * 5 / 8, alpha);
    }

    /** ImgBdAi txtImg: keeps a drawing task for the text, style and resolution; the cost is taken now. */
    static Map<String, Object> draw(Map<String, String> p) {
        return paid(p, "AI绘画", COST_DRAW, u -> {
            String text = p.getOrDefault("text", "").trim(), style = p.getOrDefault("style", "").trim();
            Matcher m = RESOLUTION.matcher(p.getOrDefault("resolution", ""));
            if (text.isEmpty() || style.isEmpty()) return result("500", "请输入创作内容并选择风格");
            if (!m.matches() || Integer.parseInt(m.group(1)) > 2048 || Integer.parseInt(m.group(2)) > 2048) {
                return result("500", "尺寸应为 宽*高，如 1024*1536，每边最多 2048");
            }
            String id = md5(u.name + "|" + u.tasks.size() + "|" + text + "|" + style).substring(0, 16);
            Task t = new Task(id, text, style, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), now());
            u.tasks.add(0, t);
            TASKS.put(id, t);
            return result("200", "任务已提交，正在生成", "taskId", id);
        });
    }

    /** ImgBdAi getImg: the first poll of a task answers 400 (still drawing), later polls the finished picture. */
    static Map<String, Object> poll(Map<String, String> p) {
        Task t = TASKS.get(p.getOrDefault("taskId", ""));
        if (t == null) return result("404", "没有这个绘画任务");
        if (DRAWN.add(t.id())) return result("400", "正在生成中…", "image", "");
        Map<String, Object> r = result("200", "生成成功");
        r.putAll(taskRow(t));
        return r;
    }

    static Map<String, Object> taskRow(Task t) {
        return map("taskId", t.id(), "text", t.text(), "style", t.style(), "resolution", t.width() + "*" + t.height(),
                "image", t.done() ? HOST + "/files/ai/" + t.id() + ".png" : "", "time", t.time(),
                "interglar", String.valueOf(COST_DRAW), "status", String.valueOf(t.done()));
    }

    /** ShortTo: checks the sign of the Base64 link, then hands out a video or pictures derived from it. */
    static Map<String, Object> shortTo(Map<String, String> p) {
        String type = p.getOrDefault("type", "");
        if (!type.equals("video") && !type.equals("Image")) return result("500", "未知的解析类型");
        String link = attempt(() -> new String(Base64.getDecoder().decode(p.get("url").replaceAll("\\s", "")), UTF_8), "");
        if (link.isBlank()) return result("500", "链接缺失或其 Base64 编码有误");
        if (!sign(link, type).equalsIgnoreCase(p.getOrDefault("sing", ""))) return result("403", "签名校验失败，请求被拒绝");
        String id = md5(link);
        if (type.equals("video")) {
            return paid(p, "短视频解析", COST_SHORT, u -> result("200", "解析成功", "url", HOST + "/files/video/" + id + ".mp4"));
        }
        List<String> urls = List.of(1, 2, 3).stream().map(i -> HOST + "/files/image/" + id + "-" + i + ".png").toList();
        return paid(p, "短视频图集解析", COST_SHORT, u -> result("200", "解析成功，共 " + urls.size() + " 张图片", "urls", urls));
    }

    // ---- api.php, billing, files ----

    static JsonObject home() throws IOException {
        String data = Files.readString(Path.of(System.getProperty("backend.data", "stubs/backend/home.json")), UTF_8);
        return JsonParser.parseString(data).getAsJsonObject();
    }

    static void api(HttpExchange ex, Map<String, String> p) throws IOException {
        switch (p.getOrDefault("type", "")) {
            case "data" -> json(ex, home().get("home"));
            case "pay" -> json(ex, home().get("pay"));
            case "litter" -> json(ex, litter(p));
            default -> send(ex, 404, JSON, GSON.toJson(result("404", "未知的 type")).getBytes(UTF_8));
        }
    }

    /** Rows of the table whose name contains the term (or is contained in it); an error object on a wrong sign. */
    static Object litter(Map<String, String> p) {
        String msg = p.getOrDefault("msg", "");
        if (!sign(msg, "litter").equalsIgnoreCase(p.getOrDefault("sing", ""))) return result("403", "签名校验失败");
        String term = msg.trim();
        return Arrays.stream(LITTER).filter(row -> !term.isEmpty() && (row[0].contains(term) || term.contains(row[0])))
                .map(row -> map("name", row[0], "type", row[1], "msg", ADVICE.get(row[1]))).toList();
    }

    /** Billing stand-in: shows the chosen price and says the order is unpaid. It never adds points. */
    static String payPage(Map<String, String> p) throws IOException {
        JsonArray prices = home().getAsJsonArray("pay");
        int id = parseInt(p.get("id"), -1);
        String item = "未知套餐";
        if (id >= 0 && id < prices.size()) {
            JsonObject price = prices.get(id).getAsJsonObject();
            item = price.get("integral").getAsString() + " 途星，￥" + price.get("pay").getAsString();
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>途星充值</title></head><body>"
                + "<h2>订单未支付</h2><p>账号：" + esc(p.getOrDefault("user", "")) + "</p><p>套餐：" + esc(item)
                + "</p><p>支付方式：" + esc(p.getOrDefault("type", "")) + "</p>"
                + "<p>这是后端替身的计费页，不接支付渠道，也不会增加途星。</p></body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void file(HttpExchange ex, String path) throws IOException {
        Matcher m;
        if (path.equals("/files/ad.png")) {
            send(ex, 200, "image/png", picture("途星", "广告", 720, 240));
        } else if ((m = AI_FILE.matcher(path)).matches() && DRAWN.contains(m.group(1))) {
            Task t = TASKS.get(m.group(1));
            send(ex, 200, "image/png", picture(t.text(), t.style(), t.width(), t.height()));
        } else if ((m = SHORT_IMAGE.matcher(path)).matches()) {
            send(ex, 200, "image/png", picture(m.group(1), m.group(1) + "-" + m.group(2), 720, 960));
        } else if ((m = VIDEO.matcher(path)).matches()) {
            send(ex, 200, "video/mp4", video(m.group(1)));
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "404 not found".getBytes(UTF_8));
        }
    }

    /** A stand-in MP4 (not playable): an ftyp box, then an mdat box of 64 KiB of MD5s of the id and a counter. */
    static byte[] video(String id) {
        int size = 64 * 1024;
        ByteBuffer out = ByteBuffer.allocate(32 + size);
        out.putInt(24).put("ftypisom".getBytes(UTF_8)).putInt(0x200).put("isommp41".getBytes(UTF_8));
        out.putInt(8 + size).put("mdat".getBytes(UTF_8));
        for (int i = 0; out.hasRemaining(); i++) out.put(digest(id + i), 0, Math.min(16, out.remaining()));
        return out.array();
    }
}
