/*
 * Stand-in for the game server that restClient/TicTacToeRestClient talks to; the real server is
 * not part of this project. It answers every endpoint of TicTacToeRestApi over plain HTTP on
 * 127.0.0.1, keeps what the clients send in memory only, and checks nothing the client doesn't
 * send. Point the app at it with -Dtictactoe.serverUrl=http://127.0.0.1:PORT/ .
 */
package stubs.gameserver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class GameServerStandIn {

    // An app is online while it polls for incoming invitations (GameActivity does so every 2 s
    // while not playing online and not invisible); an app silent for longer has gone.
    static final Duration ONLINE_WINDOW = Duration.ofSeconds(10);

    // The inviter waits 60 s for an answer before it gives up, so an older pending invitation is
    // no longer offered to the invited app.
    static final Duration INVITATION_WAIT = Duration.ofSeconds(60);

    // Numbers are kept as sent: Instants come as seconds with nine decimals, scores as 0.0.
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule())
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

    // Each map is keyed by the uuid in the request path and keeps the order of first arrival.
    private final Map<String, ObjectNode> clientApps = new LinkedHashMap<>();
    private final Map<String, ObjectNode> gameSets = new LinkedHashMap<>();
    private final Map<String, ObjectNode> games = new LinkedHashMap<>();
    private final Map<String, ObjectNode> puzzles = new LinkedHashMap<>();
    private final Map<String, ObjectNode> gameInvitations = new LinkedHashMap<>();
    private final Map<String, ObjectNode> chatMessages = new LinkedHashMap<>();
    // Users by the client app uuid that came with them.
    private final Map<String, ObjectNode> users = new HashMap<>();
    private final Map<String, Instant> lastSeen = new HashMap<>();
    private final Map<String, Instant> invitationReceived = new HashMap<>();

    private HttpServer server;

    private static final Pattern UUID_FORM = Pattern.compile("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}");

    public static void main(String[] args) throws IOException {
        int port = new GameServerStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Game server stand-in listening on http://127.0.0.1:" + port + "/");
    }

    /**
     * Starts listening on 127.0.0.1; port 0 picks a free port. Returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonNode answer = null;
        try {
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()), exchange.getRequestBody().readAllBytes());
            status = answer == null ? 404 : answer.isMissingNode() ? 204 : 200;
        } catch (IOException | RuntimeException e) {
            status = 400;
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        if (status == 200) {
            byte[] bytes = mapper.writeValueAsBytes(answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            exchange.sendResponseHeaders(status, -1);
        }
        exchange.close();
    }

    /**
     * Returns the body to send, a missing node for an answer without body, or null for not found.
     */
    private JsonNode answer(String method, String path, Map<String, String> query, byte[] body) throws IOException {
        // The route names each uuid in the path {id}, as TicTacToeRestApi's paths do.
        String id = null;
        StringJoiner route = new StringJoiner("/", method + " ", "");
        for (String segment : path.split("/")) {
            if (UUID_FORM.matcher(segment).matches()) {
                id = uuid(segment);
                route.add("{id}");
            } else if (!segment.isEmpty()) {
                route.add(segment);
            }
        }
        JsonNode none = mapper.missingNode();
        switch (route.toString()) {
            case "GET v2/clientApps/{id}":
                return clientApps.containsKey(id) ? lite(id) : null;
            case "GET v2/clientApps":
                return onlineClientApps();
            case "PUT clientApps/{id}":
                clientApps.put(id, object(body));
                return none;
            case "PUT clientApps/{id}/unsubscribe":
                // The public profile goes until a later sign-in posts it again.
                users.remove(id);
                return none;
            case "GET gameSets":
                // A pair that plays again makes a new set; the one made last is the current one.
                String requester = uuid(query.get("requesterClientAppUuid"));
                String acceptor = uuid(query.get("acceptorClientAppUuid"));
                return last(gameSets, gameSet -> requester.equals(gameSet.path("requesterClientAppUuid").asText())
                        && acceptor.equals(gameSet.path("acceptorClientAppUuid").asText()));
            case "PUT gameSets/{id}":
                gameSets.put(id, object(body));
                return none;
            case "GET games/{id}":
                return games.get(id);
            case "GET games":
                String setOfGame = uuid(query.get("gameSetUuid"));
                int gameId = Integer.parseInt(query.get("gameId"));
                return last(games, game -> setOfGame.equals(game.path("gameSetUuid").asText())
                        && gameId == game.path("gameId").asInt());
            case "PUT games/{id}":
                games.put(id, object(body));
                return none;
            case "PUT puzzles/{id}":
                puzzles.put(id, object(body));
                return none;
            case "GET gameInvitations/{id}":
                return gameInvitations.get(id);
            case "GET gameInvitations":
                return incomingGameInvitation(uuid(query.get("requestedClientAppUuid")));
            case "PUT gameInvitations/{id}":
                gameInvitations.put(id, object(body));
                invitationReceived.putIfAbsent(id, Instant.now());
                return none;
            case "PUT chatMessages/{id}":
                chatMessages.put(id, object(body));
                return none;
            case "GET chatMessages":
                String gameSetUuid = uuid(query.get("gameSetUuid"));
                ArrayNode messages = mapper.createArrayNode();
                chatMessages.values().stream()
                        .filter(message -> gameSetUuid.equals(message.path("gameSetUuid").asText()))
                        .sorted(Comparator.comparing(message -> instant(message.get("createTimestamp")),
                                Comparator.nullsFirst(Comparator.naturalOrder())))
                        .forEach(messages::add);
                return messages;
            case "POST users/userWithClientAppUuid":
                ObjectNode userWithClientAppUuid = object(body);
                users.put(uuid(userWithClientAppUuid.path("clientAppUuid").asText()), (ObjectNode) userWithClientAppUuid.get("user"));
                return none;
            default:
                return null;
        }
    }

    /**
     * Client apps that polled for invitations lately and are not invisible, as ClientAppLite.
     */
    private ArrayNode onlineClientApps() {
        Instant since = Instant.now().minus(ONLINE_WINDOW);
        ArrayNode online = mapper.createArrayNode();
        clientApps.forEach((id, clientApp) -> {
            if (lastSeen.containsKey(id) && lastSeen.get(id).isAfter(since)
                    && !clientApp.path("invisibleOnline").asBoolean(false)) {
                online.add(lite(id));
            }
        });
        return online;
    }

    /**
     * The public part of a client app. As the app shows its own name online, a signed-in user's
     * first name and photo stand in for the nick name unless the app stays anonymous.
     */
    private ObjectNode lite(String id) {
        ObjectNode clientApp = clientApps.get(id);
        ObjectNode user = clientApp.path("stayAnonymous").asBoolean(false) ? null : users.get(id);
        String firstName = user == null ? "" : user.path("firstName").asText("");
        ObjectNode lite = mapper.createObjectNode();
        lite.put("clientAppUuid", id);
        lite.set("nickName", firstName.isEmpty() ? clientApp.get("nickName") : lite.textNode(firstName));
        lite.set("unlockedPuzzleLevel", clientApp.get("unlockedPuzzleLevel"));
        lite.set("allPuzzlesSolved", clientApp.get("allPuzzlesSolved"));
        // The app reads an empty photo url as no photo (ResultView calls isEmpty() on it).
        lite.put("photoUrl", user == null ? "" : user.path("photoUrl").asText(""));
        return lite;
    }

    /**
     * Asking for its invitations is how an app shows it is online. It gets the oldest invitation
     * still pending and not yet given up by the inviter.
     */
    private JsonNode incomingGameInvitation(String requestedClientAppUuid) {
        Instant now = Instant.now();
        lastSeen.put(requestedClientAppUuid, now);
        for (Map.Entry<String, ObjectNode> entry : gameInvitations.entrySet()) {
            ObjectNode invitation = entry.getValue();
            if (requestedClientAppUuid.equals(invitation.path("requestedClientAppUuid").asText())
                    && "PENDING".equals(invitation.path("invitationStatus").asText())
                    && invitationReceived.get(entry.getKey()).plus(INVITATION_WAIT).isAfter(now)) {
                return invitation;
            }
        }
        return null;
    }

    private static JsonNode last(Map<String, ObjectNode> map, Predicate<ObjectNode> filter) {
        JsonNode found = null;
        for (ObjectNode node : map.values()) {
            if (filter.test(node)) {
                found = node;
            }
        }
        return found;
    }

    private ObjectNode object(byte[] body) throws IOException {
        return (ObjectNode) mapper.readTree(body);
    }

    private Instant instant(JsonNode node) {
        return node == null || node.isNull() ? null : mapper.convertValue(node, Instant.class);
    }

    // Uuids are compared in UUID.toString() form, as the client's Jackson writes them.
    private static String uuid(String text) {
        return UUID.fromString(text).toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
