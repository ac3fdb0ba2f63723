/*
 * Stand-in for the Nimbus web backend, which cannot be had here. It serves the nine calls the app
 * makes (under /ws/) from stubs/data.json: it keeps the students registered through it, checks
 * passwords, finds a tutorial by its code, marks a session completed for a student when its
 * feedback is posted and counts the marks against the correct answers in the data file.
 * Every reply is HTTP 200 with {success, status, message, data}; the status field carries the
 * outcome, as the app reads it.
 *
 * Run on its own: mvn -q test-compile exec:java -Dexec.mainClass=com.obvidor.nimbus.stub.BackendStub
 *   -Dexec.classpathScope=test [-Dexec.args="PORT DATAFILE"]
 */
package com.obvidor.nimbus.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BackendStub {

    private static final String[] PROFILE_FIELDS = {"student_id", "name", "email", "phone", "address",
            "passport_number", "passport_issued_place", "cdc_number", "cdc_issued_place", "position_applied",
            "department_type", "indos_number"};

    private final Gson gson = new Gson();
    private final Path dataFile;
    private final HttpServer server;
    private JsonObject data;
    private final List<String> served = new ArrayList<>();

    public BackendStub(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ws/", this::handle);
        server.start();
    }

    /** The address to give the app as Global.DOMAIN. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The calls answered so far, as "METHOD endpoint[?query]". */
    public synchronized List<String> served() {
        return new ArrayList<>(served);
    }

    /** Forgets every change since the start: the data file is read again. */
    public synchronized void reset() throws IOException {
        served.clear();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, JsonObject.class);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/ws/".length());
        String query = exchange.getRequestURI().getQuery();
        JsonObject body = new JsonObject();
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonElement parsed = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonElement.class);
            if (parsed != null && parsed.isJsonObject()) {
                body = parsed.getAsJsonObject();
            }
        }
        served.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        JsonObject reply;
        switch (path) {
            case "login": reply = login(body); break;
            case "department-list": reply = reply(200, "Departments", data.get("departments")); break;
            case "register": reply = register(body); break;
            case "forgot-password": reply = forgotPassword(body); break;
            case "edit-profile": reply = editProfile(body); break;
            case "session-code": reply = sessionCode(body); break;
            case "question-set": reply = questionSet(param(query, "session_id")); break;
            case "feedback-questions": reply = feedbackQuestions(body); break;
            case "session-feedback": reply = sessionFeedback(body, "1".equals(param(query, "final"))); break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject login(JsonObject body) {
        JsonObject student = find(data.getAsJsonArray("students"), "email", text(body, "user_name"));
        if (student == null || !text(student, "password").equals(text(body, "password"))) {
            return reply(401, "Invalid user name or password", null);
        }
        return reply(200, "Logged in", profile(student));
    }

    private JsonObject register(JsonObject body) {
        JsonArray students = data.getAsJsonArray("students");
        if (find(students, "email", text(body, "email")) != null) {
            return reply(409, "This e-mail address is already registered", null);
        }
        JsonObject student = new JsonObject();
        for (String field : PROFILE_FIELDS) {
            student.addProperty(field, text(body, field));
        }
        int next = 1;
        for (JsonElement other : students) {
            next = Math.max(next, Integer.parseInt(text(other.getAsJsonObject(), "student_id")) + 1);
        }
        student.addProperty("student_id", String.valueOf(next));
        student.addProperty("password", text(body, "password"));
        student.add("completed", new JsonObject());
        students.add(student);
        return reply(200, "Registered", profile(student));
    }

    private JsonObject forgotPassword(JsonObject body) {
        if (find(data.getAsJsonArray("students"), "email", text(body, "email")) == null) {
            return reply(404, "This e-mail address is not registered", null);
        }
        return reply(200, "A link to reset the password has been sent", null);
    }

    private JsonObject editProfile(JsonObject body) {
        JsonObject student = find(data.getAsJsonArray("students"), "student_id", text(body, "student_id"));
        if (student == null) {
            return reply(404, "Unknown student", null);
        }
        String oldPassword = text(body, "old_password");
        if (!oldPassword.isEmpty()) {
            if (!oldPassword.equals(text(student, "password"))) {
                return reply(401, "The current password is wrong", null);
            }
            student.addProperty("password", text(body, "new_password"));
        }
        for (String field : new String[] {"name", "email", "phone", "address"}) {
            student.addProperty(field, text(body, field));
        }
        return reply(200, "Profile updated", profile(student));
    }

    private JsonObject sessionCode(JsonObject body) {
        JsonObject tutorial = find(data.getAsJsonArray("tutorials"), "code", text(body, "code"));
        if (tutorial == null) {
            return reply(402, "Invalid tutorial code", null);
        }
        JsonObject student = find(data.getAsJsonArray("students"), "student_id", text(body, "student_id"));
        JsonArray sessions = new JsonArray();
        for (JsonElement element : tutorial.getAsJsonArray("sessions")) {
            JsonObject session = element.getAsJsonObject();
            JsonObject out = new JsonObject();
            for (String field : new String[] {"session_id", "session_name", "session_timing", "description"}) {
                out.addProperty(field, text(session, field));
            }
            boolean completed = student != null && student.getAsJsonObject("completed").has(text(session, "session_id"));
            out.addProperty("is_completed", completed ? "1" : "0");
            out.add("session_media", session.get("session_media"));
            sessions.add(out);
        }
        JsonObject out = new JsonObject();
        out.add("session_array", sessions);
        out.addProperty("tutorial_id", text(tutorial, "tutorial_id"));
        out.addProperty("tutorial_name", text(tutorial, "tutorial_name"));
        return reply(200, "Sessions", out);
    }

    private JsonObject questionSet(String sessionId) {
        JsonObject session = session(sessionId);
        if (session == null || session.getAsJsonArray("questions").size() == 0) {
            return reply(400, "No questions found", new JsonArray());
        }
        JsonArray questions = new JsonArray();
        for (JsonElement element : session.getAsJsonArray("questions")) {
            questions.add(withAnswers(element.getAsJsonObject(), "question_id"));
        }
        return reply(200, "Questions", questions);
    }

    private JsonObject feedbackQuestions(JsonObject body) {
        JsonObject session = session(text(body, "session_id"));
        if (session == null || session.getAsJsonArray("feedback").size() == 0) {
            // An item without question_text tells the app to ask for a comment alone.
            JsonArray commentOnly = new JsonArray();
            commentOnly.add(new JsonObject());
            return reply(400, "No feedback questions", commentOnly);
        }
        JsonArray questions = new JsonArray();
        for (JsonElement element : session.getAsJsonArray("feedback")) {
            questions.add(withAnswers(element.getAsJsonObject(), "feedback_question_id"));
        }
        return reply(200, "Feedback questions", questions);
    }

    private JsonObject sessionFeedback(JsonObject body, boolean isFinal) {
        JsonObject student = find(data.getAsJsonArray("students"), "student_id", text(body, "student_id"));
        JsonObject session = session(text(body, "session_id"));
        if (student == null || session == null) {
            return reply(404, "Unknown student or session", null);
        }
        if (text(body, "comment").isEmpty()) {
            return reply(400, "A comment is required", null);
        }
        List<String> ids = split(text(body, "question_id"));
        List<String> answers = split(text(body, "question_answer"));
        int marks = 0;
        for (int i = 0; i < Math.min(ids.size(), answers.size()); i++) {
            JsonObject question = find(session.getAsJsonArray("questions"), "question_id", ids.get(i));
            if (question != null && text(question, "answer").equals(answers.get(i))) {
                marks++;
            }
        }
        JsonObject completed = student.getAsJsonObject("completed");
        completed.addProperty(text(session, "session_id"), marks);

        JsonObject out = new JsonObject();
        JsonArray results = new JsonArray();
        int total = 0;
        JsonObject tutorial = tutorialOf(text(session, "session_id"));
        if (isFinal) {
            for (JsonElement element : tutorial.getAsJsonArray("sessions")) {
                JsonObject each = element.getAsJsonObject();
                JsonObject result = new JsonObject();
                int sessionMarks = completed.has(text(each, "session_id")) ? completed.get(text(each, "session_id")).getAsInt() : 0;
                result.addProperty("session_id", Integer.parseInt(text(each, "session_id")));
                result.addProperty("session_name", text(each, "session_name"));
                result.addProperty("total_marks", sessionMarks);
                results.add(result);
                total += sessionMarks;
            }
        }
        out.add("session_result", results);
        out.addProperty("final_result", total);
        out.addProperty("result", !isFinal ? "" : total >= tutorial.get("pass_marks").getAsInt() ? "Pass" : "Fail");
        return reply(200, "Feedback submitted", out);
    }

    private JsonObject session(String sessionId) {
        JsonObject tutorial = tutorialOf(sessionId);
        return tutorial == null ? null : find(tutorial.getAsJsonArray("sessions"), "session_id", sessionId);
    }

    private JsonObject tutorialOf(String sessionId) {
        for (JsonElement tutorial : data.getAsJsonArray("tutorials")) {
            if (find(tutorial.getAsJsonObject().getAsJsonArray("sessions"), "session_id", sessionId) != null) {
                return tutorial.getAsJsonObject();
            }
        }
        return null;
    }

    /** The question with its four options as answer_1 to answer_4, and not its correct answer. */
    private static JsonObject withAnswers(JsonObject question, String idField) {
        JsonObject out = new JsonObject();
        out.add(idField, question.get(idField));
        out.add("question_text", question.get("question_text"));
        JsonArray answers = question.getAsJsonArray("answers");
        for (int i = 0; i < 4; i++) {
            out.add("answer_" + (i + 1), answers.get(i));
        }
        return out;
    }

    private static JsonObject profile(JsonObject student) {
        JsonObject out = new JsonObject();
        for (String field : PROFILE_FIELDS) {
            out.addProperty(field, text(student, field));
        }
        return out;
    }

    private static JsonObject find(JsonArray items, String field, String value) {
        for (JsonElement item : items) {
            if (text(item.getAsJsonObject(), field).equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static List<String> split(String commaSeparated) {
        return commaSeparated.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(commaSeparated.split(","));
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static JsonObject reply(int status, String message, JsonElement payload) {
        JsonObject out = new JsonObject();
        out.addProperty("success", status == 200);
        out.addProperty("status", status);
        out.addProperty("message", message);
        if (payload != null) {
            out.add("data", payload);
        }
        return out;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/data.json");
        BackendStub stub = new BackendStub(port, file);
        System.out.println("Backend stand-in at " + stub.url());
    }
}
