/*
 * Serves every request on one HTTP context, and answers them all while holding one lock, so the
 * in-memory maps are changed by one request at a time. A request's JSON comes either from the form
 * field "Request=" or from the multipart part of that name; a body with neither gets 400, and any
 * RuntimeException gets 500. Resource and project-package file requests return raw bytes, and a
 * package is returned only when its Timestamp matches the stored one. Any other message goes to
 * answer, which switches on "__type": login, password reset, package and upload need no user,
 * while every other type needs a user that exists and is not deleted, or it gets status 2. tick
 * stamps each change and each returned Timestamp with a strictly rising value, so attendee and
 * message polls that pass the previous Timestamp receive only rows changed after it.
 */
package com.alsator.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's backend, which is not to be had. Plain Java on the JDK's HttpServer,
 * started in-process on a free loopback port by the tests and the start example (point the app at
 * it with {@code ApiRequestHandler.serverUrlOverride = server.url()}).
 *
 * It speaks the protocol of ApiRequestHandler and its continuations (shared/gaps/network.md §2):
 * a POST whose body is {@code Request=<url-encoded JSON>} (or a multipart upload whose "Request"
 * part is the JSON and whose second part is the file). Every message carries its name under
 * "__type"; a RequestList is answered by a ResponseList with one response per request, in order;
 * the envelope's UserId, ProjectId and LanguageCode apply to sub-requests that carry none.
 * Resources and the project package are answered with their raw bytes (404 when absent).
 *
 * Everything is real logic over an in-memory store seeded with a sample event: users with
 * passwords and tokens, two projects, attendees changed since a timestamp (with deletions), each
 * user's agenda, messages (1:1, feed posts, comments, notifications), likes with global counts,
 * contact requests that become contacts, chatbot sessions and answers, pictures, game points, push
 * tokens, tracking rows, resources by content hash and the project package built by SampleEvent.
 *
 * Status codes: 0 success, 1 token invalid, 2 unknown user, 3 login failed, 4 unknown mail,
 * 5 unknown request, 6 not allowed, 7 unknown project.
 */
public final class StubServer {
    public static final String TYPE_KEY = "__type";

    /** A stored file, named by the hash of its bytes. */
    public static final class Resource {
        public final String hash;
        public final String extension;
        public final byte[] bytes;
        public final Integer width;
        public final Integer height;
        public final String takenOn;

        Resource(String hash, String extension, byte[] bytes, Integer width, Integer height, String takenOn) {
            this.hash = hash;
            this.extension = extension;
            this.bytes = bytes;
            this.width = width;
            this.height = height;
            this.takenOn = takenOn;
        }
    }

    /** A user account with its profile and per-user state. */
    public static final class User {
        public final int id;
        public String identifier;
        public String password;
        public String token;
        public int roleId;
        public boolean confirmed;
        public boolean deleted;
        /** Accepts every contact request sent to this user. */
        public boolean autoAccept;
        public final Map<Integer, String> metadata = new LinkedHashMap<>();
        public final Map<String, String> answers = new LinkedHashMap<>();
        public final Set<Integer> projects = new LinkedHashSet<>();
        public final Set<String> agenda = new LinkedHashSet<>();
        public final Set<Integer> contactRequests = new LinkedHashSet<>();
        public Resource photo;
        public int points;
        public double changedOn;

        User(int id) {
            this.id = id;
        }
    }

    private static final Map<Integer, String> METADATA_NAMES = new LinkedHashMap<>();

    static {
        String[] names = {"1", "FirstName", "2", "LastName", "4", "Salutation", "5", "Mail", "6", "Company", "7", "Job",
                "9", "Categories", "13", "IsMessagesEnabled", "16", "QrCode", "17", "Website", "18", "Phone", "34", "City",
                "35", "IsGamificationEnabled"};
        for (int i = 0; i < names.length; i += 2) {
            METADATA_NAMES.put(Integer.parseInt(names[i]), names[i + 1]);
        }
    }

    private final HttpServer server;
    private final Object lock = new Object();
    private double lastTick;

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Map<String, Object>> projects = new LinkedHashMap<>();
    private final Map<Integer, byte[]> packages = new HashMap<>();
    private final Map<Integer, String> packageTimestamps = new HashMap<>();
    private final Map<String, Resource> resources = new LinkedHashMap<>();
    /** Messages by Identifier, each stored as it is sent (a ResponseMessage map) plus ChangedOn. */
    public final Map<String, Map<String, Object>> messages = new LinkedHashMap<>();
    /** Likes: target identifier, then user id, then CreatedOn. */
    public final Map<String, Map<Integer, Double>> likes = new LinkedHashMap<>();
    /** Chatbot sessions by user id, then session Identifier; each with its Answers by IdentifierMessage. */
    public final Map<Integer, Map<String, Map<String, Object>>> chatbotSessions = new LinkedHashMap<>();
    public final Map<Integer, List<Resource>> pictures = new LinkedHashMap<>();
    /** Push tokens by "userId/deviceIdentifier". */
    public final Map<String, String> pushTokens = new LinkedHashMap<>();
    public final List<Map<String, Object>> trackings = new ArrayList<>();
    /** Mails the password reset would send: address, then the reset code. */
    public final Map<String, String> passwordResets = new LinkedHashMap<>();

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server with the sample event on a free loopback port. */
    public static StubServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StubServer stub = new StubServer(http);
        stub.seed();
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    /** The address to set as the app's server URL. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A clock in seconds that never returns the same value twice. */
    private double tick() {
        double now = System.currentTimeMillis() / 1000.0;
        lastTick = Math.max(now, lastTick + 0.001);
        return lastTick;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String json;
            byte[] upload = null;
            String uploadName = null;
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).trim();
                Map<String, byte[]> parts = multipart(body, boundary);
                byte[] request = parts.remove("Request");
                json = request == null ? null : new String(request, StandardCharsets.UTF_8);
                for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                    uploadName = part.getKey();
                    upload = part.getValue();
                }
            } else {
                json = null;
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    if (pair.startsWith("Request=")) {
                        json = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
                    }
                }
            }
            if (json == null) {
                send(exchange, 400, "text/plain", "no Request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> request = (Map<String, Object>) Json.parse(json);
            String name = string(request, TYPE_KEY);
            synchronized (lock) {
                if ("RequestResource".equals(name)) {
                    String key = string(request, "HashWithExtension");
                    Resource resource = key == null ? null : resources.get(key.toLowerCase(Locale.ROOT));
                    if (resource == null) {
                        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 200, "application/octet-stream", resource.bytes);
                    }
                    return;
                }
                if ("RequestProjectPackage".equals(name) && Boolean.TRUE.equals(request.get("IsFileRequest"))) {
                    Integer projectId = integer(request, "ProjectId");
                    String timestamp = string(request, "Timestamp");
                    byte[] zip = projectId == null ? null : packages.get(projectId);
                    if (zip == null || !packageTimestamps.get(projectId).equals(timestamp)) {
                        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 200, "application/zip", zip);
                    }
                    return;
                }
                Map<String, Object> response;
                if ("RequestList".equals(name)) {
                    List<Object> responses = new ArrayList<>();
                    Object list = request.get("Requests");
                    if (list instanceof List) {
                        for (Object item : (List<?>) list) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> sub = (Map<String, Object>) item;
                            for (String key : new String[]{"UserId", "ProjectId", "LanguageCode", "DeviceIdentifier"}) {
                                if (sub.get(key) == null) {
                                    sub.put(key, request.get(key));
                                }
                            }
                            responses.add(answer(sub, null, null));
                        }
                    }
                    response = message("ResponseList", 0);
                    response.put("Responses", responses);
                } else {
                    response = answer(request, upload, uploadName);
                }
                send(exchange, 200, "application/json; charset=utf-8", Json.write(response).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The parts of a multipart body by their form-data name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length;
            if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
                break;
            }
            headerStart += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = null;
            int at = headers.indexOf("name=\"");
            if (at >= 0) {
                name = headers.substring(at + 6, headers.indexOf('"', at + 6));
            }
            byte[] content = new byte[next - headerEnd - 4];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            if (name != null) {
                parts.put(name, content);
            }
            start = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    private Map<String, Object> answer(Map<String, Object> request, byte[] upload, String uploadName) {
        String name = string(request, TYPE_KEY);
        Integer userId = integer(request, "UserId");
        Integer projectId = integer(request, "ProjectId");
        User user = userId == null ? null : users.get(userId);
        if (user != null && user.deleted) {
            user = null;
        }
        switch (name == null ? "" : name) {
            case "RequestLogin":
                return login(request, projectId);
            case "RequestPassword":
                return password(request);
            case "RequestProjectPackage":
                return projectPackage(projectId);
            case "RequestResourceUpload":
                return upload(upload, uploadName);
            default:
                break;
        }
        if (user == null) {
            return message("FTResponse", 2);
        }
        switch (name) {
            case "RequestUser":
                return userResponse(user, true);
            case "RequestUserUpdate":
                return updateUser(user, map(request, "User"));
            case "RequestUsers":
                return attendees(user, projectId, number(request, "Timestamp"));
            case "RequestEvents":
                return agenda(user);
            case "RequestEvent":
                return agendaChange(user, map(request, "Event"));
            case "RequestLike":
                return like(user, map(request, "Like"));
            case "RequestLikes":
                return likes(user);
            case "RequestMessage":
                return sendMessage(user, map(request, "Message"));
            case "RequestMessages":
                return pollMessages(user, number(request, "Timestamp"));
            case "RequestContact":
                return contacts(user, request.get("Contacts"));
            case "RequestContacts":
                return contacts(user, null);
            case "RequestChatbotUpdate":
            case "RequestChatbot":
                return chatbot(user, projectId, request);
            case "RequestAction":
                return track(user, request);
            case "RequestPictures":
                return pictures(projectId);
            case "RequestGames":
                return games(user);
            case "RequestPush":
                pushTokens.put(user.id + "/" + string(request, "DeviceIdentifier"), string(request, "Token"));
                return message("FTResponse", 0);
            default:
                return message("FTResponse", 5);
        }
    }

    private Map<String, Object> login(Map<String, Object> request, Integer projectId) {
        String identifier = string(request, "Identifier");
        User user = byIdentifier(identifier);
        String token = string(request, "Token");
        if (token != null) {
            // Token form: a project switch or a deep link; a stale token asks for a new login.
            if (user == null || user.token == null || !user.token.equals(token)) {
                return message("FTResponse", 1);
            }
            if (projectId != null && !user.projects.contains(projectId)) {
                return message("FTResponse", 6);
            }
        } else {
            if (user == null || user.password == null || !user.password.equals(string(request, "Password"))) {
                return message("FTResponse", 3);
            }
            user.token = UUID.randomUUID().toString();
        }
        return userResponse(user, true);
    }

    private Map<String, Object> password(Map<String, Object> request) {
        String mail = string(request, "Mail");
        User user = byIdentifier(mail);
        if (user == null) {
            return message("FTResponse", 4);
        }
        // The mail itself is not sent; the code it would carry is kept for inspection.
        passwordResets.put(user.identifier, UUID.randomUUID().toString().substring(0, 8));
        return message("FTResponse", 0);
    }

    private Map<String, Object> projectPackage(Integer projectId) {
        if (projectId == null || !packages.containsKey(projectId)) {
            return message("FTResponse", 7);
        }
        Map<String, Object> response = message("ResponseContent", 0);
        response.put("Timestamp", packageTimestamps.get(projectId));
        return response;
    }

    private Map<String, Object> upload(byte[] bytes, String name) {
        if (bytes == null) {
            return message("FTResponseResource", 6);
        }
        String extension = null;
        if (name != null && name.lastIndexOf('.') > 0) {
            extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        }
        if (extension == null || extension.isEmpty()) {
            extension = sniffExtension(bytes);
        }
        Resource resource = storeResource(bytes, extension);
        Map<String, Object> response = resource(resource);
        response.put("StatusCode", 0);
        response.put("Name", name);
        return response;
    }

    private Map<String, Object> updateUser(User user, Map<String, Object> data) {
        if (data != null) {
            if (data.get("IsConfirmed") instanceof Boolean) {
                user.confirmed = (Boolean) data.get("IsConfirmed");
            }
            for (Map<String, Object> metadata : maps(data.get("Metadatas"))) {
                Integer id = integer(metadata, "Id");
                String value = string(metadata, "Value");
                if (id != null) {
                    if (value == null || value.isEmpty()) {
                        user.metadata.remove(id);
                    } else {
                        user.metadata.put(id, value);
                    }
                }
            }
            for (Map<String, Object> question : maps(data.get("Questions"))) {
                String identifier = string(question, "Identifier");
                String answer = string(question, "Answer");
                if (identifier != null) {
                    if (answer == null || answer.isEmpty()) {
                        user.answers.remove(identifier);
                    } else {
                        user.answers.put(identifier, answer);
                    }
                }
            }
            Map<String, Object> photo = map(data, "Photo");
            if (photo != null) {
                String hash = string(photo, "Hash");
                Resource resource = hash == null ? null : resources.get(hash.toLowerCase(Locale.ROOT));
                if (resource == null && hash != null) {
                    for (Resource candidate : resources.values()) {
                        if (candidate.hash.equals(hash.toLowerCase(Locale.ROOT))) {
                            resource = candidate;
                        }
                    }
                }
                user.photo = resource;
            }
            user.changedOn = tick();
        }
        return userResponse(user, true);
    }

    private Map<String, Object> attendees(User user, Integer projectId, Double since) {
        Map<String, Object> response = message("ResponseAttendees", 0);
        List<Object> list = new ArrayList<>();
        int project = projectId != null ? projectId : user.projects.isEmpty() ? 0 : user.projects.iterator().next();
        for (User other : users.values()) {
            if (other.projects.contains(project) && (since == null || other.changedOn > since)) {
                if (other.deleted) {
                    Map<String, Object> gone = message("ResponseUser", null);
                    gone.put("Id", other.id);
                    gone.put("IsDeleted", true);
                    list.add(gone);
                } else {
                    list.add(userResponse(other, false));
                }
            }
        }
        response.put("Timestamp", tick());
        response.put("Users", list);
        return response;
    }

    private Map<String, Object> agenda(User user) {
        Map<String, Object> response = message("ResponseSessions", 0);
        List<Object> events = new ArrayList<>();
        for (String identifier : user.agenda) {
            Map<String, Object> event = message("ResponseSession", null);
            event.put("Identifier", identifier);
            events.add(event);
        }
        response.put("Events", events);
        return response;
    }

    private Map<String, Object> agendaChange(User user, Map<String, Object> event) {
        String identifier = event == null ? null : string(event, "Identifier");
        if (identifier == null) {
            return message("FTResponse", 6);
        }
        if (Boolean.TRUE.equals(event.get("IsInAgenda"))) {
            user.agenda.add(identifier);
        } else {
            user.agenda.remove(identifier);
        }
        return message("FTResponse", 0);
    }

    private Map<String, Object> like(User user, Map<String, Object> like) {
        String target = like == null ? null : string(like, "TargetIdentifier");
        if (target == null) {
            return message("FTResponse", 6);
        }
        Map<Integer, Double> byUser = likes.computeIfAbsent(target, k -> new LinkedHashMap<>());
        if (Boolean.FALSE.equals(like.get("IsLike"))) {
            byUser.remove(user.id);
        } else {
            Double createdOn = number(like, "CreatedOn");
            byUser.put(user.id, createdOn != null ? createdOn : tick());
        }
        return message("FTResponse", 0);
    }

    private Map<String, Object> likes(User user) {
        Map<String, Object> response = message("ResponseLikes", 0);
        Map<String, Object> global = new LinkedHashMap<>();
        List<Object> own = new ArrayList<>();
        for (Map.Entry<String, Map<Integer, Double>> entry : likes.entrySet()) {
            int others = 0;
            for (Integer liker : entry.getValue().keySet()) {
                if (liker != user.id) {
                    others++;
                }
            }
            global.put(entry.getKey(), others);
            Double mine = entry.getValue().get(user.id);
            if (mine != null) {
                Map<String, Object> like = message("ResponseLike", null);
                like.put("TargetIdentifier", entry.getKey());
                like.put("CreatedOn", mine);
                own.add(like);
            }
        }
        response.put("LikesGlobal", global);
        response.put("Likes", own);
        return response;
    }

    private Map<String, Object> sendMessage(User user, Map<String, Object> message) {
        String identifier = message == null ? null : string(message, "Identifier");
        if (identifier == null) {
            return message("FTResponse", 6);
        }
        Map<String, Object> stored = messages.get(identifier);
        if (Boolean.TRUE.equals(message.get("IsDeleted"))) {
            // Only the sender deletes a message; the deletion reaches the others by the next poll.
            if (stored == null || integer(stored, "Sender") == null || integer(stored, "Sender") != user.id) {
                return message("FTResponse", 6);
            }
            stored.put("IsDeleted", true);
            stored.put("ChangedOn", tick());
            return outgoing(stored);
        }
        Integer sender = integer(message, "Sender");
        if (sender != null && sender != user.id) {
            return message("FTResponse", 6);
        }
        stored = new LinkedHashMap<>(message);
        stored.put(TYPE_KEY, "ResponseMessage");
        stored.put("Sender", user.id);
        stored.put("SenderRoleId", user.roleId);
        stored.putIfAbsent("VisibleFrom", tick());
        stored.put("IsDeleted", false);
        Map<String, Object> resource = map(stored, "Resource");
        if (resource != null) {
            String hash = string(resource, "Hash");
            for (Resource candidate : resources.values()) {
                if (hash != null && (candidate.hash.equals(hash) || (candidate.hash + "." + candidate.extension).equals(hash))) {
                    stored.put("Resource", resource(candidate));
                }
            }
        }
        stored.put("ChangedOn", tick());
        messages.put(identifier, stored);
        user.points += 10;
        return outgoing(stored);
    }

    private Map<String, Object> pollMessages(User user, Double since) {
        Map<String, Object> response = message("ResponseMessages", 0);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> stored : messages.values()) {
            if ((since == null || number(stored, "ChangedOn") > since) && visible(user, stored)) {
                list.add(outgoing(stored));
            }
        }
        response.put("Timestamp", tick());
        response.put("Messages", list);
        return response;
    }

    /** Sent by or to the user, a feed post, a notification, or a comment on a visible message. */
    private boolean visible(User user, Map<String, Object> message) {
        Integer sender = integer(message, "Sender");
        String receiver = string(message, "Receiver");
        Integer receiverRole = integer(message, "ReceiverRoleId");
        Integer senderRole = integer(message, "SenderRoleId");
        if ((sender != null && sender == user.id) || (receiver != null && receiver.equalsIgnoreCase(user.identifier))) {
            return true;
        }
        if (receiverRole != null && receiverRole == 3) {
            return true;
        }
        if (senderRole != null && senderRole == 4 && receiver == null) {
            return true;
        }
        if (receiverRole != null && receiverRole == 5 && receiver != null && messages.containsKey(receiver)) {
            return visible(user, messages.get(receiver));
        }
        return false;
    }

    private static Map<String, Object> outgoing(Map<String, Object> stored) {
        Map<String, Object> copy = new LinkedHashMap<>(stored);
        copy.remove("ChangedOn");
        copy.put("StatusCode", 0);
        return copy;
    }

    private Map<String, Object> contacts(User user, Object requests) {
        for (Map<String, Object> request : maps(requests)) {
            Integer other = integer(request, "UserId");
            if (other != null && users.containsKey(other) && other != user.id) {
                user.contactRequests.add(other);
            }
        }
        Map<String, Object> response = message("ResponseContacts", 0);
        List<Object> ids = new ArrayList<>();
        for (User other : users.values()) {
            if (other.id != user.id && !other.deleted && isContact(user, other)) {
                ids.add(other.id);
            }
        }
        response.put("Contacts", ids);
        return response;
    }

    /** A request becomes a contact once it is returned or the receiver accepts requests. */
    private static boolean isContact(User a, User b) {
        boolean ab = a.contactRequests.contains(b.id);
        boolean ba = b.contactRequests.contains(a.id);
        return (ab && ba) || (ab && b.autoAccept) || (ba && a.autoAccept);
    }

    private Map<String, Object> chatbot(User user, Integer projectId, Map<String, Object> request) {
        Map<String, Map<String, Object>> sessions = chatbotSessions.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
        for (Map<String, Object> session : maps(request.get("Sessions"))) {
            String identifier = string(session, "Identifier");
            if (identifier == null) {
                continue;
            }
            Map<String, Object> stored = sessions.computeIfAbsent(identifier, k -> new LinkedHashMap<>());
            stored.put("Identifier", identifier);
            stored.put("IdentifierConversation", session.get("IdentifierConversation"));
            stored.put("StartedOn", session.get("StartedOn"));
            stored.put("EndedOn", session.get("EndedOn"));
            stored.put("ProjectId", session.get("ProjectId") != null ? session.get("ProjectId") : projectId);
        }
        Object answers = request.get("Answers");
        if (answers instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) answers).entrySet()) {
                Map<String, Object> stored = sessions.computeIfAbsent(String.valueOf(entry.getKey()), k -> {
                    Map<String, Object> created = new LinkedHashMap<>();
                    created.put("Identifier", k);
                    created.put("ProjectId", projectId);
                    return created;
                });
                @SuppressWarnings("unchecked")
                Map<String, Object> byMessage = (Map<String, Object>) stored.computeIfAbsent("Answers", k -> new LinkedHashMap<String, Object>());
                for (Map<String, Object> answer : maps(entry.getValue())) {
                    byMessage.put(string(answer, "IdentifierMessage"), answer);
                }
            }
        }
        Map<String, Object> response = message("ResponseChatbot", 0);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> stored : sessions.values()) {
            Object project = stored.get("ProjectId");
            if (projectId == null || project == null || ((Number) project).intValue() == projectId) {
                Map<String, Object> session = message("ResponseChatbotSession", null);
                session.put("Identifier", stored.get("Identifier"));
                session.put("IdentifierConversation", stored.get("IdentifierConversation"));
                session.put("StartedOn", stored.get("StartedOn"));
                session.put("EndedOn", stored.get("EndedOn"));
                list.add(session);
            }
        }
        response.put("Sessions", list);
        return response;
    }

    private Map<String, Object> track(User user, Map<String, Object> request) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("UserId", user.id);
        for (String key : new String[]{"ProjectId", "DeviceIdentifier", "CreatedOn", "Action", "TargetIdentifier", "Data"}) {
            row.put(key, request.get(key));
        }
        trackings.add(row);
        user.points += 1;
        return message("FTResponse", 0);
    }

    private Map<String, Object> pictures(Integer projectId) {
        Map<String, Object> response = message("ResponsePictures", 0);
        List<Object> list = new ArrayList<>();
        for (Resource picture : pictures.getOrDefault(projectId, new ArrayList<>())) {
            Map<String, Object> item = resource(picture);
            item.put("Name", picture.hash + "." + picture.extension);
            list.add(item);
        }
        response.put("Pictures", list);
        return response;
    }

    /** Points: the stored base plus what the user did (messages, likes, contacts, tracked actions). */
    private Map<String, Object> games(User user) {
        int likesGiven = 0;
        for (Map<Integer, Double> byUser : likes.values()) {
            if (byUser.containsKey(user.id)) {
                likesGiven++;
            }
        }
        Map<String, Object> response = message("ResponseGames", 0);
        response.put("Points", user.points + 5 * likesGiven + 2 * user.contactRequests.size());
        return response;
    }

    // ---------------------------------------------------------------------------------------
    // Response building

    private Map<String, Object> userResponse(User user, boolean self) {
        Map<String, Object> response = message("ResponseUser", self ? 0 : null);
        response.put("Id", user.id);
        response.put("Identifier", user.identifier);
        response.put("RoleId", user.roleId);
        response.put("IsConfirmed", user.confirmed);
        response.put("IsDeleted", false);
        if (self) {
            response.put("Token", user.token);
        }
        List<Object> metadatas = new ArrayList<>();
        // Every metadata the project defines is named, with the user's value where there is one.
        Map<Integer, String> values = new LinkedHashMap<>();
        METADATA_NAMES.keySet().forEach(id -> values.put(id, null));
        values.putAll(user.metadata);
        for (Map.Entry<Integer, String> entry : values.entrySet()) {
            Map<String, Object> metadata = message("ResponseMetadata", null);
            metadata.put("Id", entry.getKey());
            metadata.put("Name", METADATA_NAMES.getOrDefault(entry.getKey(), "Metadata" + entry.getKey()));
            metadata.put("Value", entry.getValue());
            metadatas.add(metadata);
        }
        response.put("Metadatas", metadatas);
        List<Object> questions = new ArrayList<>();
        for (Map<String, Object> definition : questions(user)) {
            String identifier = string(definition, "Identifier");
            Map<String, Object> question = message("ResponseQuestion", null);
            if (self) {
                question.putAll(definition);
                question.put(TYPE_KEY, "ResponseQuestion");
            } else {
                question.put("Identifier", identifier);
            }
            question.put("Answer", user.answers.get(identifier));
            questions.add(question);
        }
        response.put("Questions", questions);
        if (user.photo != null) {
            response.put("Photo", resource(user.photo));
        }
        if (self) {
            List<Object> list = new ArrayList<>();
            for (Integer projectId : user.projects) {
                Map<String, Object> project = new LinkedHashMap<>(projects.get(projectId));
                project.remove("Questions");
                list.add(project);
            }
            response.put("Projects", list);
        }
        return response;
    }

    /** The profile questions of the user's projects. */
    private List<Map<String, Object>> questions(User user) {
        List<Map<String, Object>> list = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Integer projectId : user.projects) {
            for (Map<String, Object> question : maps(projects.get(projectId).get("Questions"))) {
                if (seen.add(string(question, "Identifier"))) {
                    list.add(question);
                }
            }
        }
        return list;
    }

    private static Map<String, Object> resource(Resource resource) {
        Map<String, Object> map = message("FTResponseResource", null);
        map.put("Hash", resource.hash);
        map.put("Extension", resource.extension);
        map.put("Size", resource.bytes.length);
        map.put("PixelWidth", resource.width);
        map.put("PixelHeight", resource.height);
        map.put("TakenOn", resource.takenOn);
        return map;
    }

    private static Map<String, Object> message(String type, Integer statusCode) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, type);
        if (statusCode != null) {
            map.put("StatusCode", statusCode);
        }
        return map;
    }

    // ---------------------------------------------------------------------------------------
    // Store

    /** Stores bytes under their SHA-1 (lower-case hex) and extension; an image gets its pixel size. */
    public Resource storeResource(byte[] bytes, String extension) {
        String hash;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            hash = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String ext = extension.toLowerCase(Locale.ROOT);
        String key = hash + "." + ext;
        Resource resource = resources.get(key);
        if (resource == null) {
            int[] size = imageSize(bytes);
            String takenOn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            resource = new Resource(hash, ext, bytes, size == null ? null : size[0], size == null ? null : size[1], takenOn);
            resources.put(key, resource);
        }
        return resource;
    }

    /** A stored resource by "hash.ext", or null. */
    public Resource resource(String hashWithExtension) {
        return resources.get(hashWithExtension.toLowerCase(Locale.ROOT));
    }

    public User byIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (User user : users.values()) {
            if (!user.deleted && (identifier.trim().equalsIgnoreCase(user.identifier)
                    || identifier.trim().equalsIgnoreCase(user.metadata.get(5)))) {
                return user;
            }
        }
        return null;
    }

    /** Publishes a new version of a project's content package, as the event's editors do. */
    public void publishPackage(int projectId) throws IOException {
        synchronized (lock) {
            long packageTime = (long) tick();
            packages.put(projectId, SampleEvent.buildPackage(this, projectId, (String) projects.get(projectId).get("Name"), packageTime * 1000));
            packageTimestamps.put(projectId, Long.toString(packageTime));
        }
    }

    /** Removes a user; attendee syncs since then report it with IsDeleted. */
    public void deleteUser(int id) {
        synchronized (lock) {
            User user = users.get(id);
            if (user != null) {
                user.deleted = true;
                user.changedOn = tick();
            }
        }
    }

    /** Width and height of a PNG or JPEG, or null. */
    private static int[] imageSize(byte[] b) {
        if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return new int[]{readInt(b, 16), readInt(b, 20)};
        }
        if (b.length > 4 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            int i = 2;
            while (i + 9 < b.length) {
                if ((b[i] & 0xff) != 0xff) {
                    return null;
                }
                int marker = b[i + 1] & 0xff;
                int length = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                    int height = ((b[i + 5] & 0xff) << 8) | (b[i + 6] & 0xff);
                    int width = ((b[i + 7] & 0xff) << 8) | (b[i + 8] & 0xff);
                    return new int[]{width, height};
                }
                i += 2 + length;
            }
        }
        return null;
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    private static String sniffExtension(byte[] b) {
        if (b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
            return "png";
        }
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "jpg";
        }
        if (b.length > 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F') {
            return "pdf";
        }
        return "bin";
    }

    // ---------------------------------------------------------------------------------------
    // Sample data

    private void seed() throws IOException {
        double now = tick();
        long dayStart = (long) now / 86400 * 86400;

        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("1", "1");
        project(1, "sample-conference", "Sample Conference", "Berlin", dayStart, dayStart + 2 * 86400 - 1, settings);
        project(2, "sample-summit", "Sample Summit", "Lisbon", dayStart + 30 * 86400, dayStart + 31 * 86400 - 1, new LinkedHashMap<>());

        user(1, "anna@example.com", "secret", 0, true, "Anna", "Attendee", "Example Ltd", "Product manager", 1, 2);
        user(2, "bob@example.com", "secret", 0, true, "Bob", "Builder", "Construct AG", "Engineer", 1).autoAccept = true;
        user(3, "carla@example.com", "secret", 0, true, "Carla", "Contact", "Network GmbH", "Sales", 1).autoAccept = true;
        user(4, "new@example.com", "secret", 0, false, null, null, null, null, 1);
        user(10, "ada@example.com", "secret", 0, true, "Ada", "Example", "Example Ltd", "Chief Example Officer", 1);
        user(11, "ben@example.com", "secret", 0, true, "Ben", "Sample", "Sample Inc", "Workshop lead", 1);
        user(20, "feed@example.com", null, 3, true, "Event", "Feed", null, null, 1, 2);
        user(21, "news@example.com", null, 4, true, "Event", "News", null, null, 1, 2);
        user(22, "concierge@example.com", null, 6, true, "Event", "Concierge", null, null, 1, 2).autoAccept = true;
        user(23, "assistant@example.com", null, 8, true, "Event", "Assistant", null, null, 1, 2);
        users.get(1).answers.put("diet", "none");
        users.get(1).answers.put("expectations", "Meet people");
        users.get(11).metadata.put(5, "ben.sample@example.org");
        users.get(2).photo = storeResource(SampleEvent.png(96, 96, 0x5588aa), "png");

        seedMessage("welcome-post", 20, 3, null, 3, "Welcome to the event feed! Share your moments here.", now - 3600, null);
        seedMessage("welcome-comment", 2, 0, "welcome-post", 5, "Glad to be here!", now - 1800, null);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("2", "session-opening");
        seedMessage("notification-keynote", 21, 4, null, 0, "The opening keynote starts at 9:00 in the main hall.", now - 600, data);
        seedMessage("concierge-hello", 22, 6, "anna@example.com", 0, "Hello Anna, how can I help you today?", now - 300, null);
        likes.computeIfAbsent("welcome-post", k -> new LinkedHashMap<>()).put(2, now - 1700);
        likes.get("welcome-post").put(3, now - 1600);

        List<Resource> shots = new ArrayList<>();
        shots.add(storeResource(SampleEvent.png(640, 480, 0x4477bb), "png"));
        shots.add(storeResource(SampleEvent.png(480, 640, 0xbb7744), "png"));
        shots.add(storeResource(SampleEvent.png(640, 480, 0x44bb77), "png"));
        pictures.put(1, shots);

        long packageTime = (long) now;
        for (Map.Entry<Integer, Map<String, Object>> project : projects.entrySet()) {
            packages.put(project.getKey(), SampleEvent.buildPackage(this, project.getKey(), (String) project.getValue().get("Name"),
                    packageTime * 1000));
            packageTimestamps.put(project.getKey(), Long.toString(packageTime));
        }
    }

    private void project(int id, String identifier, String name, String location, long startsOn, long endsOn, Map<String, Object> settings) {
        Map<String, Object> project = message("ResponseProject", null);
        project.put("Id", id);
        project.put("Identifier", identifier);
        project.put("Name", name);
        project.put("Location", location);
        project.put("StartsOn", startsOn);
        project.put("EndsOn", endsOn);
        project.put("Settings", settings);
        List<Object> questions = new ArrayList<>();
        questions.add(question("diet", "Your diet", 2, false, "none", "No preference", "vegetarian", "Vegetarian", "vegan", "Vegan"));
        questions.add(question("topics", "Topics you like", 3, false, "tech", "Technology", "business", "Business", "design", "Design"));
        questions.add(question("expectations", "What do you expect from the event?", 1, true));
        project.put("Questions", questions);
        projects.put(id, project);
    }

    private static Map<String, Object> question(String identifier, String text, int typeId, boolean mandatory, String... answers) {
        Map<String, Object> question = message("ResponseQuestion", null);
        question.put("Identifier", identifier);
        question.put("IsMandatory", mandatory);
        question.put("Text", text);
        question.put("TypeId", typeId);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i + 1 < answers.length; i += 2) {
            Map<String, Object> answer = message("ResponseQuestionAnswer", null);
            answer.put("Identifier", answers[i]);
            answer.put("Text", answers[i + 1]);
            list.add(answer);
        }
        question.put("Answers", list);
        return question;
    }

    private User user(int id, String identifier, String password, int roleId, boolean confirmed, String firstName, String lastName,
                      String company, String job, Integer... projectIds) {
        User user = new User(id);
        user.identifier = identifier;
        user.password = password;
        user.roleId = roleId;
        user.confirmed = confirmed;
        user.token = UUID.randomUUID().toString();
        putMetadata(user, 1, firstName);
        putMetadata(user, 2, lastName);
        putMetadata(user, 5, identifier);
        putMetadata(user, 6, company);
        putMetadata(user, 7, job);
        putMetadata(user, 13, "1");
        putMetadata(user, 16, "USER-" + id);
        user.projects.addAll(List.of(projectIds));
        user.changedOn = tick();
        users.put(id, user);
        return user;
    }

    private static void putMetadata(User user, int id, String value) {
        if (value != null) {
            user.metadata.put(id, value);
        }
    }

    private void seedMessage(String identifier, int sender, int senderRole, String receiver, int receiverRole, String text, double createdOn,
                             Map<String, Object> data) {
        Map<String, Object> message = message("ResponseMessage", null);
        message.put("Identifier", identifier);
        message.put("CreatedOn", createdOn);
        message.put("VisibleFrom", createdOn);
        message.put("Sender", sender);
        message.put("SenderRoleId", senderRole);
        message.put("Receiver", receiver);
        message.put("ReceiverRoleId", receiverRole);
        message.put("Text", text);
        if (data != null) {
            message.put("Data", data);
        }
        message.put("IsDeleted", false);
        message.put("ChangedOn", tick());
        messages.put(identifier, message);
    }

    // ---------------------------------------------------------------------------------------
    // Reading request values

    private static String string(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return Long.toString(((Double) value).longValue());
        }
        return value == null ? null : value.toString();
    }

    private static Integer integer(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Double number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object value) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof Map) {
                    list.add((Map<String, Object>) item);
                }
            }
        }
        return list;
    }

    /** Runs the stand-in until the process is stopped; prints its address. */
    public static void main(String[] args) throws IOException {
        StubServer server = start();
        System.out.println(server.url());
    }
}
