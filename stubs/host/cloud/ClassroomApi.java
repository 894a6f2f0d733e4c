// Stand-in for the Google Classroom v1 REST API (part of the local cloud server, see CloudServer,
// registered with register()): the calls the app makes on the courses the signed-in account
// teaches: courses.list (teacherId=me), courses.students.list, courses.courseWork.list/create,
// courses.courseWork.studentSubmissions.list/patch (updateMask), each with paging (pageSize,
// pageToken, default 30 a page) and partial responses (fields). Publishing course work gives each
// student of the course a submission. Kept in <dir>/classroom/state.json; addCourse and addStudent
// set up the teacher's courses and rosters, as the Classroom web page would.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class ClassroomApi {

    /** Serves https://classroom.googleapis.com/ on the cloud server (starting it if needed). */
    public static void register() throws IOException {
        CloudServer.start();
        CloudServer.addApi("classroom.googleapis.com", ClassroomApi::handle);
    }

    static File file() {
        File dir = new File(CloudServer.dir(), "classroom");
        dir.mkdirs();
        return new File(dir, "state.json");
    }

    static JsonObject load() throws IOException {
        File f = file();
        if (!f.exists()) {
            JsonObject state = new JsonObject();
            state.addProperty("nextId", 1000);
            for (String list : new String[]{"courses", "students", "courseWork", "submissions"}) state.add(list, new JsonArray());
            return state;
        }
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static void save(JsonObject state) throws IOException {
        Files.write(file().toPath(), CloudServer.GSON.toJson(state).getBytes(StandardCharsets.UTF_8));
    }

    static String newId(JsonObject state) {
        long id = state.get("nextId").getAsLong();
        state.addProperty("nextId", id + 1);
        return String.valueOf(id);
    }

    /** A course taught by teacher (an email), in state ACTIVE, ARCHIVED, ...; returns its id. */
    public static synchronized String addCourse(String teacher, String name, String courseState) throws IOException {
        JsonObject state = load();
        JsonObject course = new JsonObject();
        course.addProperty("id", newId(state));
        course.addProperty("name", name);
        course.addProperty("ownerId", teacher);
        course.addProperty("courseState", courseState);
        state.getAsJsonArray("courses").add(course);
        save(state);
        return course.get("id").getAsString();
    }

    /** Enrols a student in a course; returns the student's Classroom user id. */
    public static synchronized String addStudent(String courseId, String givenName, String familyName, String email) throws IOException {
        JsonObject state = load();
        String userId = "1" + newId(state) + "7";
        JsonObject name = new JsonObject();
        if (givenName != null) name.addProperty("givenName", givenName);
        if (familyName != null) name.addProperty("familyName", familyName);
        name.addProperty("fullName", ((givenName == null ? "" : givenName) + " " + (familyName == null ? "" : familyName)).trim());
        JsonObject profile = new JsonObject();
        profile.addProperty("id", userId);
        profile.add("name", name);
        profile.addProperty("emailAddress", email);
        JsonObject student = new JsonObject();
        student.addProperty("courseId", courseId);
        student.addProperty("userId", userId);
        student.add("profile", profile);
        state.getAsJsonArray("students").add(student);
        save(state);
        return userId;
    }

    /** The submissions of a course work, as the server keeps them. */
    public static synchronized JsonArray submissions(String courseWorkId) throws IOException {
        return select(load().getAsJsonArray("submissions"), "courseWorkId", courseWorkId);
    }

    /** The course work of a course, as the server keeps it. */
    public static synchronized JsonArray courseWork(String courseId) throws IOException {
        return select(load().getAsJsonArray("courseWork"), "courseId", courseId);
    }

    static JsonArray select(JsonArray all, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : all) if (value.equals(e.getAsJsonObject().get(key).getAsString())) out.add(e);
        return out;
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String account = CloudServer.googleAccount(ex);
        if (account == null) {
            error(ex, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
            return;
        }
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override;
        Map<String, String> q = CloudServer.query(ex);
        String[] p = CloudServer.path(ex).split("/");   // "", "v1", "courses", id, ...
        JsonObject state = load();
        if (p.length < 3 || !p[1].equals("v1") || !p[2].equals("courses")) {
            error(ex, 404, "NOT_FOUND", "Not found");
            return;
        }
        if (p.length == 3 && method.equals("GET")) {
            // Only teacherId=me is accepted and courseStates is ignored, while the real
            // courses.list also takes studentId or no filter and narrows the list by courseStates.
            if (!"me".equals(q.get("teacherId"))) {
                error(ex, 400, "INVALID_ARGUMENT", "Only teacherId=me is served");
                return;
            }
            page(ex, q, select(state.getAsJsonArray("courses"), "ownerId", account), "courses");
            return;
        }
        JsonArray found = select(state.getAsJsonArray("courses"), "id", p[3]);
        // Only the course's owner gets past this check, where the real API also admits co-teachers
        // and the course's students.
        if (found.size() == 0 || !found.get(0).getAsJsonObject().get("ownerId").getAsString().equals(account)) {
            error(ex, 404, "NOT_FOUND", "Requested entity was not found.");
            return;
        }
        String courseId = p[3];
        if (p.length == 5 && p[4].equals("students") && method.equals("GET")) {
            page(ex, q, select(state.getAsJsonArray("students"), "courseId", courseId), "students");
        } else if (p.length == 5 && p[4].equals("courseWork") && method.equals("GET")) {
            // All course work is listed, drafts included, whereas the real courseWork.list returns
            // only PUBLISHED work unless courseWorkStates asks for other states.
            page(ex, q, select(state.getAsJsonArray("courseWork"), "courseId", courseId), "courseWork");
        } else if (p.length == 5 && p[4].equals("courseWork") && method.equals("POST")) {
            createCourseWork(ex, state, courseId);
        } else if (p.length >= 7 && p[4].equals("courseWork") && p[6].equals("studentSubmissions")) {
            JsonArray submissions = select(select(state.getAsJsonArray("submissions"), "courseId", courseId), "courseWorkId", p[5]);
            if (select(state.getAsJsonArray("courseWork"), "id", p[5]).size() == 0) {
                error(ex, 404, "NOT_FOUND", "Requested entity was not found.");
            } else if (p.length == 7 && method.equals("GET")) {
                page(ex, q, submissions, "studentSubmissions");
            } else if (p.length == 8 && method.equals("PATCH")) {
                patchSubmission(ex, state, select(submissions, "id", p[7]), q.get("updateMask"));
            } else {
                error(ex, 404, "NOT_FOUND", "Not found");
            }
        } else {
            // Every other request, courses.get and courseWork.get among them, ends in a 404 here,
            // though the real API serves those.
            error(ex, 404, "NOT_FOUND", "Not found");
        }
    }

    private static void createCourseWork(HttpExchange ex, JsonObject state, String courseId) throws IOException {
        JsonObject work = JsonParser.parseString(new String(CloudServer.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!work.has("title") || !work.has("workType")) {
            error(ex, 400, "INVALID_ARGUMENT", "title and workType are required");
            return;
        }
        work.addProperty("id", newId(state));
        work.addProperty("courseId", courseId);
        if (!work.has("state")) work.addProperty("state", "DRAFT");
        state.getAsJsonArray("courseWork").add(work);
        if (work.get("state").getAsString().equals("PUBLISHED")) {
            for (JsonElement s : select(state.getAsJsonArray("students"), "courseId", courseId)) {
                JsonObject submission = new JsonObject();
                submission.addProperty("id", "sub" + newId(state));
                submission.addProperty("courseId", courseId);
                submission.addProperty("courseWorkId", work.get("id").getAsString());
                submission.addProperty("userId", s.getAsJsonObject().get("userId").getAsString());
                submission.addProperty("state", "CREATED");
                state.getAsJsonArray("submissions").add(submission);
            }
        }
        save(state);
        CloudServer.sendJson(ex, 200, work);
    }

    /**
     * Grades can be changed on any course work here, while the real API refuses with a permission
     * error unless the same Cloud project created that course work.
     */
    private static void patchSubmission(HttpExchange ex, JsonObject state, JsonArray found, String updateMask) throws IOException {
        if (found.size() == 0) {
            error(ex, 404, "NOT_FOUND", "Requested entity was not found.");
            return;
        }
        if (updateMask == null || updateMask.isEmpty()) {
            error(ex, 400, "INVALID_ARGUMENT", "updateMask is required");
            return;
        }
        JsonObject change = JsonParser.parseString(new String(CloudServer.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject submission = found.get(0).getAsJsonObject();
        for (String field : updateMask.split(",")) {
            field = field.trim();
            if (!field.equals("assignedGrade") && !field.equals("draftGrade")) {
                error(ex, 400, "INVALID_ARGUMENT", "Cannot update " + field);
                return;
            }
            if (change.has(field)) submission.add(field, change.get(field));
            else submission.remove(field);
        }
        save(state);
        CloudServer.sendJson(ex, 200, submission);
    }

    // One page of items (pageSize, default 30; pageToken is the offset), shaped by "fields".
    private static void page(HttpExchange ex, Map<String, String> q, JsonArray items, String listName) throws IOException {
        int size = q.containsKey("pageSize") && Integer.parseInt(q.get("pageSize")) > 0 ? Integer.parseInt(q.get("pageSize")) : 30;
        // The token is the plain offset into the list rather than an opaque string. A token that
        // is not a number throws, and CloudServer answers that with a 500.
        int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        JsonObject response = new JsonObject();
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(items.size(), from + size); i++) page.add(items.get(i));
        if (page.size() > 0) response.add(listName, page);
        if (from + size < items.size()) response.addProperty("nextPageToken", String.valueOf(from + size));
        CloudServer.sendJson(ex, 200, q.containsKey("fields") ? mask(response, q.get("fields")) : response);
    }

    /** A partial response: only the fields named in a mask such as "a(b,c(d)),e" or "a/b". */
    static JsonElement mask(JsonElement value, String fields) {
        if (value.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : value.getAsJsonArray()) out.add(mask(e, fields));
            return out;
        }
        if (!value.isJsonObject()) return value;
        JsonObject in = value.getAsJsonObject(), out = new JsonObject();
        int depth = 0, start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c == ',' && depth == 0) {
                String item = fields.substring(start, i).trim();
                start = i + 1;
                int open = item.indexOf('('), slash = item.indexOf('/');
                String name = open >= 0 ? item.substring(0, open) : slash >= 0 ? item.substring(0, slash) : item;
                String sub = open >= 0 ? item.substring(open + 1, item.length() - 1) : slash >= 0 ? item.substring(slash + 1) : null;
                // A '*' is looked up as a field name and so selects nothing, unlike Google's
                // partial responses, where it selects every field.
                if (!in.has(name)) continue;
                out.add(name, sub == null ? in.get(name) : mask(in.get(name), sub));
            }
        }
        return out;
    }

    private static void error(HttpExchange ex, int code, String status, String message) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        err.addProperty("status", status);
        JsonObject e = new JsonObject();
        e.add("error", err);
        CloudServer.sendJson(ex, code, e);
    }
}
