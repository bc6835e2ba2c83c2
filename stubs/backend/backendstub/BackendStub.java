// Stand-in for the app's backend web service, which can't be had here. It answers each call on
// localhost with the XML-wrapped JSON array that the screens parse, computed from the request and
// from the data file beside it (stubs/backend/data.txt), which it reads at start and keeps in memory.
// Start: java stubs/backend/backendstub/BackendStub.java [port, default 8089] [data file]
package backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves every call through handle, which is synchronized, so only one request at a time reads or
 * changes tables; UpdateStudent and PostQuestion change the in-memory rows, and those changes last
 * until the process ends but never reach the data file.
 */
public class BackendStub {
    /**
     * Keys of each Login row in answer order: pick copies them into a LinkedHashMap, so json
     * writes them in this order.
     */
    static final String[] LOGIN = {"FacultyName", "FacultyInfoCode", "SchoolName", "SchoolCode", "UdiseCode",
            "LowestClassRange", "HighestClassRange"};
    /**
     * StaffDetails keys; Faculty_Name is filled in from FacultyName just before these are picked.
     */
    static final String[] PROFILE = {"Faculty_Name", "Father_Name", "DOB", "Gender", "CasteCategory_Name",
            "Religion_Name", "MaritalStatus_Name", "Disability", "Qualification_Acad", "Qualification_Prof",
            "ComputerTypingKnowledge_Name", "Cur_Address", "Per_Address", "Disatance", "MobileNo", "EmailID"};
    static final String[] STUDENT = {"SchoolCode", "StudentID", "StudentName", "Gender", "MobileNo", "RollNo"};
    static final String[] QUESTION = {"Date", "ClassName", "SectionName", "Message"};

    /** Each table of the data file: its rows, each row its keys and values. */
    final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    final HttpServer server;

    public BackendStub(int port, Path data) throws IOException {
        List<Map<String, String>> rows = null;
        String[] keys = null;
        // Blank lines and lines starting with # are skipped.
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("@")) {
                String[] header = line.substring(1).split(" ", 2);
                keys = header[1].split("\\|");
                rows = new ArrayList<>();
                // A second header with the same table name replaces the earlier table.
                tables.put(header[0], rows);
            } else {
                // The limit of -1 keeps trailing empty values, so "a||" gives three values; a row
                // with fewer values than keys throws, and extra values are dropped.
                String[] values = line.split("\\|", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < keys.length; i++) row.put(keys[i], values[i]);
                rows.add(row);
            }
        }
        // Bound to the loopback address only, so only clients on this machine reach it; backlog 0
        // leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * First argument is the port, second the data file; each falls back to its default when
     * absent.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new BackendStub(port, Paths.get(args.length > 1 ? args[1] : "stubs/backend/data.txt")).start();
        System.out.println("Backend stand-in on http://localhost:" + port + "/");
    }

    public BackendStub start() {
        server.start();
        return this;
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        // Query parameters are read first and form-body ones after, so a key sent in both takes
        // the body's value.
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        int status = 200;
        String body;
        try {
            // The call is the last path segment, so "/Service.asmx/Login" answers as "Login".
            body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
                    + json(answer(path.substring(path.lastIndexOf('/') + 1), params)) + "</string>";
        } catch (RuntimeException e) {
            // Any RuntimeException becomes a 500 whose body is the exception text: an unknown
            // call, a missing number parameter, an unknown table or a missing key.
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    List<Map<String, String>> answer(String call, Map<String, String> p) {
        switch (call) {
            case "Login":
                // Both user ID and password must match; otherwise the answer is the empty array
                // "[]".
                return pick(rows("staff", "UserID", p.get("UserID"), "Password", p.get("Password")), LOGIN);
            case "ForgetPassword":
                // An unknown user gets an empty array and a known one a single Column1 message.
                return rows("staff", "UserID", p.get("UserID")).isEmpty() ? new ArrayList<>()
                        : column1("Password sent to the registered mobile number");
            case "CheckVersion":
                return pick(rows("app"), "AppVersion");
            case "StaffDetails": {
                List<Map<String, String>> staff = rows("staff", "SchoolCode", p.get("SchoolCode"),
                        "FacultyInfoCode", p.get("FacultyInfoCode"));
                // rows returns the table's own maps, so this writes Faculty_Name into the stored
                // staff rows, not into copies.
                for (Map<String, String> row : staff) row.put("Faculty_Name", row.get("FacultyName"));
                return pick(staff, PROFILE);
            }
            case "GetClasses": {
                // The range is inclusive: LowestClass 6 and HighestClass 8 keep class codes 6, 7
                // and 8.
                int lowest = Integer.parseInt(p.get("LowestClass"));
                int highest = Integer.parseInt(p.get("HighestClass"));
                List<Map<String, String>> classes = new ArrayList<>();
                for (Map<String, String> row : rows("classes")) {
                    int code = Integer.parseInt(row.get("Class_Code"));
                    if (code >= lowest && code <= highest) classes.add(row);
                }
                return pick(classes, "Class_Name", "Class_Code");
            }
            case "GetSections":
                return pick(rows("sections"), "Secion_Name", "Secion_Code");
            case "GetStreams":
                return pick(rows("streams"), "Stream_Name", "Stream_Code");
            case "GetStudents":
                return pick(rows("students", "SchoolCode", p.get("SchoolCode"), "ClassCode", p.get("ClassCode"),
                        "SectionCode", p.get("SectionCode"), "StreamCode", p.get("StreamCode")), STUDENT);
            case "UpdateStudent": {
                List<Map<String, String>> students = rows("students", "StudentID", p.get("StudentID"));
                if (students.isEmpty()) return column1("Student not found");
                // Only the first student with that ID is changed.
                students.get(0).put("MobileNo", p.get("MobileNo"));
                return column1("Update Successfully !!!");
            }
            case "PostQuestion": {
                List<Map<String, String>> classes = rows("classes", "Class_Code", p.get("ClassCode"));
                List<Map<String, String>> sections = rows("sections", "Secion_Code", p.get("SectionCode"));
                // Both codes must name an existing class and section, since the question stores
                // their names rather than the codes.
                if (classes.isEmpty() || sections.isEmpty()) return column1("Invalid class or section");
                Map<String, String> question = new LinkedHashMap<>();
                question.put("SchoolCode", p.get("SchoolCode"));
                question.put("Date", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
                question.put("ClassName", classes.get(0).get("Class_Name"));
                question.put("SectionName", sections.get(0).get("Secion_Name"));
                question.put("Message", p.get("Message"));
                tables.get("questions").add(question);
                return column1("Question Posted Successfully");
            }
            case "ViewQuestion": {
                List<Map<String, String>> questions = rows("questions", "SchoolCode", p.get("SchoolCode"));
                // Questions are appended as posted, so reversing the found list puts the newest
                // first; the table itself keeps its order.
                Collections.reverse(questions);
                return pick(questions, QUESTION);
            }
            default:
                throw new UnsupportedOperationException("No such call: " + call);
        }
    }

    /** The rows of the table whose values match each key and value pair given. */
    List<Map<String, String>> rows(String table, String... keysAndValues) {
        // With no pairs every row matches; a pair whose value is null (a parameter not sent)
        // matches no row.
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : tables.get(table)) {
            boolean match = true;
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // All pairs are checked, and a row lacking one of the keys throws instead of
                // failing the match.
                match &= row.get(keysAndValues[i]).equals(keysAndValues[i + 1]);
            }
            if (match) found.add(row);
        }
        return found;
    }

    /**
     * Copies only the keys named, in their order, into new maps, so changes to the answer never
     * touch the tables; a key the row lacks is copied as null.
     */
    static List<Map<String, String>> pick(List<Map<String, String>> rows, String... keys) {
        List<Map<String, String>> picked = new ArrayList<>();
        for (Map<String, String> row : rows) {
            Map<String, String> copy = new LinkedHashMap<>();
            for (String key : keys) copy.put(key, row.get(key));
            picked.add(copy);
        }
        return picked;
    }

    /**
     * Wraps one message as a single row with the one key Column1, which json writes as
     * [{"Column1":"..."}].
     */
    static List<Map<String, String>> column1(String text) {
        return pick(Arrays.asList(Collections.singletonMap("Column1", text)), "Column1");
    }

    /**
     * Splits form-encoded text on & and each pair at its first =; a pair with no = gets an empty
     * value, so "a=1&b" gives a=1 and b="", and URLDecoder turns + into a space.
     */
    static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    static String json(List<Map<String, String>> rows) {
        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> row : rows) {
            // The builder holds only "[" until the first row is written, so a length over 1 means
            // a comma is needed.
            json.append(json.length() > 1 ? ",{" : "{");
            boolean first = true;
            for (Map.Entry<String, String> entry : row.entrySet()) {
                json.append(first ? "" : ",").append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
                first = false;
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < ' ') quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }
}
