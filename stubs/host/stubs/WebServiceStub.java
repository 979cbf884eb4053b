/*
 * Stand-in for the newsstand's web service (WebService.WEB_SERVICE_URL), which can't be reached
 * here. A small HTTP server on this machine that answers each method the app calls, as a form POST
 * to <base>/<Method>, with the JSON that WebService parses wrapped in
 * <string xmlns="http://tempuri.org/">, and an error as plain text. Its titles, issues, users and
 * notices come from newsstand.json beside it; users registered through RegisterNewUser are kept
 * while it runs. Each page is made a one-page PDF with PDFBox, enciphered with the code of the
 * device that asks for it, and each issue's cover is its first page drawn as a PNG.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class WebServiceStub {

    public static final String PATH = "/v1/WebService/wsPublication.asmx";

    final HttpServer server;
    final JSONObject data;
    /** deviceUniqueId -> {code, user's subscriberUniqueId} of each device that logged in */
    final Map<String, String[]> devices = new HashMap<>();

    public WebServiceStub(int port) throws Exception {
        try (InputStream in = WebServiceStub.class.getResourceAsStream("newsstand.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(PATH + "/", this::method);
        server.createContext("/covers/", this::cover);
        server.start();
    }

    /** The address to give the app as the system property hcknewsstand.webservice. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts out a new version of the issue, as its publisher would: its UpdatedDate becomes that day; returns the day before. */
    public synchronized String republish(int id, String isoDate) throws JSONException {
        String before = issue(id).getString("updated");
        issue(id).put("updated", isoDate);
        return before;
    }

    void method(HttpExchange exchange) {
        try {
            String name = exchange.getRequestURI().getPath().substring(PATH.length() + 1);
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String answer;
            synchronized (this) {
                answer = answer(name, form, host);
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", ("No method " + name).getBytes(StandardCharsets.UTF_8));
            } else {
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">" + answer + "</string>";
                send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The payload for a method, an error text, or null for a method it doesn't know. */
    String answer(String method, Map<String, String> form, String host) throws Exception {
        switch (method) {
            case "GetNotification": {
                JSONArray list = new JSONArray();
                for (JSONObject notice : objects(data.getJSONArray("notices")))
                    list.put(new JSONObject().put("NotificationId", notice.getString("id"))
                            .put("MessageType", notice.getString("type")).put("Message", notice.getString("message")));
                return list.toString();
            }
            case "AuthenticateUser": {
                JSONObject user = user("email", form.get("username"));
                if (user == null || !user.getString("password").equals(form.get("password")))
                    return "Invalid username or password.";
                String code = form.containsKey("deviceCode") ? form.get("deviceCode") : "";
                String deviceId = null;
                JSONArray collection = new JSONArray();
                for (Map.Entry<String, String[]> device : devices.entrySet()) {
                    if (!device.getValue()[1].equals(user.getString("subscriberUniqueId"))) continue;
                    if (device.getValue()[0].equals(code)) deviceId = device.getKey();
                    collection.put(new JSONObject().put("DeviceCode", device.getValue()[0]).put("DeviceUniqueId", device.getKey()));
                }
                if (deviceId == null) {
                    deviceId = "DEV-" + UUID.randomUUID();
                    devices.put(deviceId, new String[]{code, user.getString("subscriberUniqueId")});
                    collection.put(new JSONObject().put("DeviceCode", code).put("DeviceUniqueId", deviceId));
                }
                return new JSONObject().put("Status", "Active").put("DeviceCollection", collection)
                        .put("SubscriberObject", subscriber(user)).toString();
            }
            case "RegisterNewUser": {
                String email = form.get("subscriberEmail");
                if (email == null || email.isEmpty() || form.get("password") == null || form.get("password").isEmpty())
                    return "E-mail and password are required.";
                if (user("email", email) != null) return "This e-mail is already registered.";
                JSONArray users = data.getJSONArray("users");
                users.put(new JSONObject().put("email", email).put("password", form.get("password"))
                        .put("name", form.get("subscriberName")).put("subscriberId", users.length() + 1)
                        .put("subscriberUniqueId", "SUB-" + UUID.randomUUID()).put("subscriberType", "Trial")
                        .put("issues", data.getJSONArray("newUserIssues")));
                return "Success";
            }
            case "GetAllTitles": {
                JSONArray list = new JSONArray();
                for (JSONObject title : objects(data.getJSONArray("titles")))
                    list.put(new JSONObject().put("TitleId", title.getInt("id")).put("TitleName", title.getString("name"))
                            .put("Publisher", title.getString("publisher")).put("ISBN", title.getString("isbn")));
                return list.toString();
            }
            case "GetIssues": {
                JSONArray list = new JSONArray();
                for (JSONObject issue : objects(data.getJSONArray("issues")))
                    if (String.valueOf(issue.getInt("titleId")).equals(form.get("titleId")))
                        list.put(issue(issue, host));
                return list.length() == 0 ? "No issues for this title." : list.toString();
            }
            case "GetSubscriberIssues": {
                JSONObject user = user("subscriberUniqueId", form.get("subscriberUniqueId"));
                if (user == null) return "Unknown subscriber.";
                JSONArray list = new JSONArray();
                JSONArray ids = user.getJSONArray("issues");
                for (int i = 0; i < ids.length(); i++) list.put(issue(issue(ids.getInt(i)), host));
                return list.length() == 0 ? "No subscribed issues." : list.toString();
            }
            case "GetExpiredSubscription": {
                JSONObject user = user("subscriberUniqueId", form.get("subscriberUniqueId"));
                JSONObject expired = user == null ? null : user.optJSONObject("expired");
                if (expired == null) return "{}";
                return new JSONObject().put("PackageId", expired.getString("packageId")).put("PackageName", expired.getString("packageName"))
                        .put("TitleId", expired.getString("titleId")).put("TitleName", expired.getString("titleName"))
                        .put("Message", expired.getString("message")).toString();
            }
            case "GetIssuePage": {
                String[] device = devices.get(form.get("deviceUniqueId"));
                if (device == null) return "Device not registered.";
                JSONObject issue = issue(Integer.parseInt(form.get("issueId")));
                JSONArray subscribed = user("subscriberUniqueId", device[1]).getJSONArray("issues");
                if (issue == null || !contains(subscribed, issue.getInt("id"))) return "Issue not subscribed.";
                int page = Integer.parseInt(form.get("pageNo"));
                if (page < 1 || page > issue.getJSONArray("pages").length()) return "No such page.";
                byte[] pdf = page(issue, page, device[0]);
                return new JSONObject().put("IssueId", issue.getInt("id")).put("IssuePage", page)
                        .put("PDFData", Base64.getEncoder().encodeToString(pdf)).toString();
            }
            default:
                return null;
        }
    }

    JSONObject subscriber(JSONObject user) throws JSONException {
        JSONObject subscriber = new JSONObject().put("SubscriberId", user.getInt("subscriberId"))
                .put("SubscriberName", user.optString("name")).put("Email", user.getString("email"))
                .put("SubscriberUniqueId", user.getString("subscriberUniqueId"))
                .put("ReceivedUpdates", true).put("AgreeToTerms", true).put("DataImported", false)
                .put("SendEmailLoginReminder", false).put("AcceptOffer", false);
        String[] fields = {"SubscriberType", "Title", "JobTitle", "Company", "DeliverTo", "Address1", "Address2", "Address3", "City",
                "Postcode", "State", "Country", "Mobile", "Tel", "Fax", "VendorName", "VendorTel", "AgeGroup", "CreatedDate",
                "CreatedBy", "UpdatedBy", "UpdatedDate", "Website", "ImportComment", "ICPassport"};
        for (String field : fields)
            subscriber.put(field, user.optString(Character.toLowerCase(field.charAt(0)) + field.substring(1)));
        return subscriber;
    }

    JSONObject issue(JSONObject issue, String host) throws JSONException {
        JSONArray categories = new JSONArray();
        for (int i = 0; i < issue.getJSONArray("categories").length(); i++)
            categories.put(new JSONObject().put("CategoryName", issue.getJSONArray("categories").getString(i)));
        return new JSONObject().put("IssueId", issue.getInt("id")).put("TitleId", issue.getInt("titleId"))
                .put("IssueName", issue.getString("name")).put("IssuePubDate", date(issue.getString("published")))
                .put("UpdatedDate", date(issue.getString("updated"))).put("TotalPage", issue.getJSONArray("pages").length())
                .put("Url", "http://" + host + "/covers/" + issue.getInt("id") + ".png")
                .put("SubscriptionUniqueId", "SUBS-" + issue.getInt("id")).put("Category", categories);
    }

    static String date(String isoDate) {
        return "/Date(" + LocalDate.parse(isoDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + ")/";
    }

    /** A page as a one-page PDF: a band in the title's colour with the issue's name, then its text. */
    byte[] page(JSONObject issue, int number, String password) throws Exception {
        JSONArray colour = title(issue.getInt("titleId")).getJSONArray("colour");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(420, 595));
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.setNonStrokingColor(colour.getInt(0), colour.getInt(1), colour.getInt(2));
                content.addRect(0, 515, 420, 80);
                content.fill();
                content.beginText();
                content.setNonStrokingColor(255, 255, 255);
                content.setFont(PDType1Font.HELVETICA_BOLD, 22);
                content.newLineAtOffset(24, 548);
                content.showText(issue.getString("name"));
                content.endText();
                content.beginText();
                content.setNonStrokingColor(0, 0, 0);
                content.setFont(PDType1Font.HELVETICA, 16);
                content.setLeading(22);
                content.newLineAtOffset(24, 470);
                StringBuilder line = new StringBuilder();
                for (String word : issue.getJSONArray("pages").getString(number - 1).split(" ")) {
                    if (line.length() + word.length() > 38) {
                        content.showText(line.toString().trim());
                        content.newLine();
                        line.setLength(0);
                    }
                    line.append(word).append(' ');
                }
                content.showText(line.toString().trim());
                content.newLine();
                content.newLine();
                content.showText("Page " + number);
                content.endText();
            }
            if (password != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy(UUID.randomUUID().toString(), password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    void cover(HttpExchange exchange) {
        try {
            String file = exchange.getRequestURI().getPath().substring("/covers/".length());
            JSONObject issue;
            synchronized (this) {
                issue = issue(Integer.parseInt(file.replace(".png", "")));
            }
            if (issue == null) {
                send(exchange, 404, "text/plain", "No such cover".getBytes(StandardCharsets.UTF_8));
                return;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try (PDDocument doc = PDDocument.load(page(issue, 1, null))) {
                ImageIO.write(new PDFRenderer(doc).renderImage(0, 0.5f), "png", png);
            }
            send(exchange, 200, "image/png", png.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    JSONObject user(String key, String value) throws JSONException {
        for (JSONObject user : objects(data.getJSONArray("users")))
            if (user.getString(key).equals(value)) return user;
        return null;
    }

    JSONObject issue(int id) throws JSONException {
        for (JSONObject issue : objects(data.getJSONArray("issues")))
            if (issue.getInt("id") == id) return issue;
        return null;
    }

    JSONObject title(int id) throws JSONException {
        for (JSONObject title : objects(data.getJSONArray("titles")))
            if (title.getInt("id") == id) return title;
        return null;
    }

    static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++)
            if (ids.getInt(i) == id) return true;
        return false;
    }

    static JSONObject[] objects(JSONArray array) throws JSONException {
        JSONObject[] objects = new JSONObject[array.length()];
        for (int i = 0; i < objects.length; i++) objects[i] = array.getJSONObject(i);
        return objects;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
