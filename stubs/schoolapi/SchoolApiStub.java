/*
 * Serves an HTTPS endpoint on the loopback address from one instance. start() loads a PKCS12 key
 * store, reads the data file once, and sends every request through handle(). handle() records the
 * host and path. It serves photo files, answers login by issuing a random key held in a static
 * map, and for any other call looks up the guardian from the Bearer key before answer() routes on
 * the first path segment. JSON answers, failures included, go out with HTTP 200 and a status flag.
 * Only a missing photo gets 404, and an exception thrown while handling gets 500. Every date is
 * written as a day offset from midnight of the day the instance was built.
 */
package schoolapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the school's remote JSON API, which can't be had here. A small HTTPS server on
 * 127.0.0.1:443 that answers the app's calls, under both /api/ and /index.php/api/ (the
 * demonstration API), from the data file stubs/data.json, and serves the photos in stubs/photos.
 * It checks the sign-in and the key, keeps each guardian to their own students, filters by
 * student, period and course, counts the attendance totals and works out the grades. Its school
 * year is laid out around the day it starts. An empty list is answered with status false.
 * Run alone: mvn test-compile exec:java (host names and trust store: see the README).
 */
public class SchoolApiStub {
    /** "host path" of every request, oldest first. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static HttpsServer server;

    private final File folder;
    private final JSONObject data;
    /** Issued keys; they outlive a stop() and start(), as a real server's sessions would. */
    private static final Map<String, JSONObject> keys = new ConcurrentHashMap<>();
    private final Calendar today = Calendar.getInstance();

    private SchoolApiStub(File folder) throws IOException, JSONException {
        this.folder = folder;
        data = new JSONObject(new String(Files.readAllBytes(new File(folder, "data.json").toPath()), StandardCharsets.UTF_8));
        for (int field : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND})
            today.set(field, 0);
    }

    /** Starts the server once per process; the key store comes from -Dstub.keystore. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("stub.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        final SchoolApiStub stub = new SchoolApiStub(new File(System.getProperty("stub.folder", "stubs")));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                stub.send(exchange, 500, "application/json", fail("Server error").toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** Stops listening, as a server that is down; start() brings it back. */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("School API stand-in listening on https://127.0.0.1:443");
    }

    private void handle(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        requests.add(host + " " + path);

        if (path.startsWith("/photos/")) {
            File photo = new File(new File(folder, "photos"), path.substring("/photos/".length()));
            if (photo.isFile()) {
                // A generic type: a JVM host would turn image/* into an image producer, not a stream.
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(photo.toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }

        String call = null;
        for (String prefix : new String[]{"/api/", "/index.php/api/"})
            if (path.startsWith(prefix)) call = path.substring(prefix.length());

        JSONObject answer;
        if (call == null) answer = fail("Unknown call");
        else if (call.startsWith("login")) answer = login(readForm(exchange));
        else {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject guardian = authorization == null ? null : keys.get(authorization.replaceFirst("^Bearer ", ""));
            answer = guardian == null ? fail("Not signed in") : answer(guardian, call.split("/"), "https://" + host + "/photos/");
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        JSONArray guardians = data.getJSONArray("guardians");
        for (int i = 0; i < guardians.length(); i++) {
            JSONObject guardian = guardians.getJSONObject(i);
            if (guardian.getString("username").equals(form.get("username")) && guardian.getString("password").equals(form.get("password"))) {
                String key = UUID.randomUUID().toString();
                keys.put(key, guardian);
                return new JSONObject().put("status", true).put("data", new JSONObject().put("key", key));
            }
        }
        return fail("Incorrect user name or password");
    }

    /** Answers one signed-in call, split at its slashes: e.g. {"schedules", "101", "12"}. */
    private JSONObject answer(JSONObject guardian, String[] call, String photoBase) throws JSONException {
        if (call[0].equals("students") && call.length == 1) {
            JSONArray list = new JSONArray();
            for (JSONObject student : studentsOf(guardian)) {
                String photo = student.getString("photo");
                list.put(copy(student, "student_id", "firstname", "lastname", "gradelevel")
                        .put("bldgname", building(student).getString("bldgname"))
                        .put("pic_path", photo.isEmpty() ? "" : photoBase + photo));
            }
            return result(list);
        }

        // "students/personal/<sid>" is read as "personal/<sid>": every other call is <kind>/<sid>/...
        if (call[0].equals("students")) call = Arrays.copyOfRange(call, 1, call.length);
        JSONObject student = null;
        for (JSONObject s : studentsOf(guardian))
            if (call.length > 1 && String.valueOf(s.getLong("student_id")).equals(call[1])) student = s;
        if (student == null) return fail("No such student");
        String period = call.length > 2 ? call[2] : null;

        switch (call[0]) {
            case "attendance_periods": return periods(student);
            case "personal": return personal(student, guardian.getString("family"));
            case "attendances": return attendance(student, period);
            case "schedules": return schedule(student, period);
            case "grades": return grades(student);
            case "assignments": return call.length > 3 ? result(assignments(student, period, call[3])) : fail("No course");
        }
        return fail("Unknown call");
    }

    private JSONObject periods(JSONObject student) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray periods = data.getJSONArray("periods");
        for (int i = 0; i < periods.length(); i++) {
            JSONObject p = periods.getJSONObject(i);
            list.put(copy(p, "attendprd_id", "termlength_id", "description")
                    .put("startdate", date(p.getInt("start")))
                    .put("enddate", date(p.getInt("end")))
                    .put("bldg_id", student.getInt("bldg_id")));
        }
        return result(list);
    }

    private JSONObject personal(JSONObject student, String family) throws JSONException {
        JSONObject personal = new JSONObject(student.getJSONObject("personal").toString());
        JSONObject building = building(student);
        for (String field : new String[]{"bldgname", "bldgaddress", "bldgphone"})
            personal.put(field, building.getString(field));
        personal.put("family", data.getJSONObject("families").getJSONArray(family));
        return result(new JSONArray().put(personal));
    }

    /** The days within the asked period (the whole year without one), and their totals. */
    private JSONObject attendance(JSONObject student, String periodID) throws JSONException {
        JSONObject period = periodID == null ? null : findPeriod(Long.parseLong(periodID));
        JSONArray days = student.getJSONArray("attendance");
        JSONArray inPeriod = new JSONArray();
        JSONObject mp = totals(), ytd = totals();
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            int d = day.getInt("day");
            boolean counted = period == null || (d >= period.getInt("start") && d <= period.getInt("end"));
            count(ytd, day);
            if (counted) {
                count(mp, day);
                inPeriod.put(new JSONObject().put("caldate", date(d)).put("prdinfo", day.getJSONObject("prdinfo")));
            }
        }
        return result(new JSONObject().put("attnd", inPeriod).put("mp", mp).put("ytd", ytd));
    }

    private static JSONObject totals() throws JSONException {
        return new JSONObject().put("unexcusedAbs", 0).put("excusedAbs", 0).put("unexcusedTdy", 0).put("excusedTdy", 0);
    }

    private static void count(JSONObject totals, JSONObject day) throws JSONException {
        JSONObject prdinfo = day.getJSONObject("prdinfo");
        JSONArray names = prdinfo.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject entry = prdinfo.getJSONObject(names.getString(i));
            String kind = entry.getString("status").equals("A") ? "Abs" : entry.getString("status").equals("T") ? "Tdy" : null;
            if (kind != null) {
                String key = (entry.getInt("excused") > 0 ? "excused" : "unexcused") + kind;
                totals.put(key, totals.getInt(key) + 1);
            }
        }
    }

    /** The student's classes that meet in the asked period (all of them without one). */
    private JSONObject schedule(JSONObject student, String periodID) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject course : coursesOf(student)) {
            if (periodID == null || contains(course.getJSONArray("periods"), Long.parseLong(periodID)))
                list.put(copy(course, "prdname", "class", "staff_name", "starttime", "endtime"));
        }
        return result(list);
    }

    private JSONArray assignments(JSONObject student, String periodID, String courseID) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray assignments = student.getJSONArray("assignments");
        for (int i = 0; i < assignments.length(); i++) {
            JSONObject a = assignments.getJSONObject(i);
            if (!String.valueOf(a.getLong("period")).equals(periodID) || !String.valueOf(a.getLong("course")).equals(courseID))
                continue;
            JSONObject course = findCourse(a.getLong("course"));
            boolean graded = !a.isNull("earned");
            list.put(copy(course, "class", "staff_name")
                    .put("gbassignment_id", a.getLong("id"))
                    .put("category", a.getString("category"))
                    .put("ptsdisplayed", graded ? a.get("earned").toString() : JSONObject.NULL)
                    .put("ptsearned", a.get("earned"))
                    .put("maxptsposs", a.get("max"))
                    .put("datedue", a.isNull("due") ? JSONObject.NULL : date(a.getInt("due")))
                    .put("letter", graded ? letter(a.getDouble("earned"), a.getDouble("max")) : JSONObject.NULL));
        }
        return list;
    }

    /** One row per grading period and course that has assignments, graded from their points. */
    private JSONObject grades(JSONObject student) throws JSONException {
        Map<String, double[]> points = new LinkedHashMap<>();
        JSONArray assignments = student.getJSONArray("assignments");
        for (int i = 0; i < assignments.length(); i++) {
            JSONObject a = assignments.getJSONObject(i);
            double[] sum = points.computeIfAbsent(a.getLong("period") + "/" + a.getLong("course"), k -> new double[2]);
            if (!a.isNull("earned")) {
                sum[0] += a.getDouble("earned");
                sum[1] += a.getDouble("max");
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, double[]> entry : points.entrySet()) {
            String[] ids = entry.getKey().split("/");
            JSONObject period = findPeriod(Long.parseLong(ids[0]));
            double[] sum = entry.getValue();
            list.put(copy(findCourse(Long.parseLong(ids[1])), "course_id", "class", "staff_name")
                    .put("gradingperiod_id", period.getLong("attendprd_id"))
                    .put("gradingPeriodDesc", period.getString("description"))
                    .put("letter", sum[1] > 0 ? letter(sum[0], sum[1]) : JSONObject.NULL));
        }
        return result(list);
    }

    private static String letter(double earned, double max) {
        double percent = earned * 100 / max;
        return percent >= 90 ? "A" : percent >= 80 ? "B" : percent >= 70 ? "C" : percent >= 60 ? "D" : "F";
    }

    private List<JSONObject> studentsOf(JSONObject guardian) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = guardian.getJSONArray("students");
        JSONArray students = data.getJSONArray("students");
        for (int i = 0; i < ids.length(); i++)
            for (int n = 0; n < students.length(); n++)
                if (students.getJSONObject(n).getLong("student_id") == ids.getLong(i)) list.add(students.getJSONObject(n));
        return list;
    }

    private List<JSONObject> coursesOf(JSONObject student) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = student.getJSONArray("courses");
        for (int i = 0; i < ids.length(); i++) list.add(findCourse(ids.getLong(i)));
        return list;
    }

    private static boolean contains(JSONArray ids, long id) throws JSONException {
        for (int i = 0; i < ids.length(); i++)
            if (ids.getLong(i) == id) return true;
        return false;
    }

    private JSONObject building(JSONObject student) throws JSONException {
        return data.getJSONObject("buildings").getJSONObject(String.valueOf(student.getInt("bldg_id")));
    }

    private JSONObject findPeriod(long id) throws JSONException {
        return find(data.getJSONArray("periods"), "attendprd_id", id);
    }

    private JSONObject findCourse(long id) throws JSONException {
        return find(data.getJSONArray("courses"), "course_id", id);
    }

    private static JSONObject find(JSONArray array, String key, long id) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).getLong(key) == id) return array.getJSONObject(i);
        throw new JSONException("No " + key + " " + id);
    }

    private static JSONObject copy(JSONObject from, String... fields) throws JSONException {
        JSONObject to = new JSONObject();
        for (String field : fields) to.put(field, from.get(field));
        return to;
    }

    /** Midnight of the day that lies the given number of days from today, as the API writes it. */
    private String date(int days) {
        Calendar day = (Calendar) today.clone();
        day.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(day.getTime());
    }

    private static JSONObject result(Object data) throws JSONException {
        if (data instanceof JSONArray && ((JSONArray) data).length() == 0) return fail("No records found");
        return new JSONObject().put("status", true).put("data", data);
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("status", false).put("data", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2)
                form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
        }
        return form;
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
