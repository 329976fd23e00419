package com.tortevia.tictactoenew;

import static com.tortevia.tictactoenew.TestSupport.build;
import static com.tortevia.tictactoenew.TestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tortevia.tictactoenew.restClient.ClientAppLite;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import stubs.gameserver.GameServerStandIn;

/**
 * Online play: the app, started as a user starts it, against the game server stand-in, with a
 * second app ("Bob") that talks to the server over plain HTTP as another installation would.
 */
@RunWith(RobolectricTestRunner.class)
// The app times its waits (60 s for an invitation's answer, 2 min for a move) with
// System.currentTimeMillis(), which Robolectric puts on its fake clock only in instrumented classes.
@Config(instrumentedPackages = "com.tortevia.tictactoenew")
public class OnlinePlayTest {

    private static final String SERVER = System.getProperty("tictactoe.serverUrl");
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static GameServerStandIn standIn;
    private static boolean standInAnswers;

    private final String bob = UUID.randomUUID().toString();
    // Apps of earlier tests may still be listed online for a few seconds: Bob has a name of his own.
    private final String bobName = "Bob " + bob.substring(0, 4);
    private String app;

    @Before
    public void setUp() throws Exception {
        startStandIn();
        // As the splash screen does.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // Bob's app saves its preferences.
        put("clientApps/" + bob, Map.of("clientAppUuid", bob, "nickName", bobName, "unlockedPuzzleLevel", 1, "allPuzzlesSolved", false));
    }

    @Test
    public void appFindsInvitesAndPlaysASetWithAnotherApp() throws Exception {
        ActivityController<GameSettingsActivity> settings = startSettings();
        assertNull(bobPolls());
        ActivityController<GameActivity> offline = play(settings);
        GameActivity offlineGame = offline.get();
        // Each app sees the other online.
        await(() -> TestSupport.text(offlineGame, R.id.playersOnline).matches("\\d+ players? online"));
        await(() -> get("v2/clientApps/").toString().contains(app));

        // The players-online button leads back to the settings screen's online players dialog.
        bobPolls();
        offlineGame.findViewById(R.id.playersOnline).performClick();
        assertTrue(offlineGame.isFinishing());
        offline.pause().stop().destroy();
        shadowOf(settings.get()).receiveResult(offlineGame.getIntent(), 9004, null);
        Dialog players = ShadowDialog.getLatestDialog();
        TextView bobsSlot = await(() -> slotOf(players, bobName));
        bobsSlot.performClick();

        // Bob doesn't answer: the invitation times out after 60 s.
        Dialog wait = invite(players);
        assertEquals("Waiting for " + bobName + " to accept your invitation…", text(wait, R.id.dialogBody));
        await(() -> "No answer: the invitation timed out.".equals(text(wait, R.id.dialogBody)));
        await(() -> bobPolls() == null);
        // Bob declines the next one, then accepts the one after.
        bobAnswersInvitation("DECLINED", "Your invitation was declined.", players);
        bobAnswersInvitation("ACCEPTED", "Invitation accepted! Starting the game…", players);
        GameActivity game = (GameActivity) build(await(() -> shadowOf(settings.get()).getNextStartedActivity())).get();
        GameView board = game.findViewById(R.id.gameView);

        // Bob finds the set the app made, as its acceptor, and its first game; the app moves first.
        JsonNode set = await(() -> get("gameSets/?requesterClientAppUuid=" + app + "&acceptorClientAppUuid=" + bob));
        String setUuid = set.get("gameSetUuid").asText();
        String game1 = await(() -> get("games/?gameSetUuid=" + setUuid + "&gameId=1")).get("gameUuid").asText();
        tap(board, 0);
        bobPlays(game, game1, "0:0,", 3, 1);
        tap(board, 1);
        bobPlays(game, game1, "0:0,3:1,1:0,", 4, 1);
        tap(board, 2);
        assertEquals(Datastore.getInstance().getNickName() + " won!", TestSupport.text(game, R.id.gameStatus));
        await(() -> "CROSS_WINNER".equals(get("games/" + game1).path("gameStatus").asText()));

        // The app makes the set's next game, where Bob (circles) starts.
        String game2 = await(() -> get("games/?gameSetUuid=" + setUuid + "&gameId=2")).get("gameUuid").asText();
        await(() -> game.getCellStates()[0] == -1);
        bobPlays(game, game2, "", 4, 1);
        assertArrayEquals(new int[] {-1, -1, -1, -1, 1, -1, -1, -1, -1}, game.getCellStates());

        // Chat both ways.
        game.findViewById(R.id.chatButton).performClick();
        Dialog chat = ShadowDialog.getLatestDialog();
        ((TextView) chat.findViewById(R.id.chatInput)).setText("hi Bob");
        chat.findViewById(R.id.sendButton).performClick();
        await(() -> get("chatMessages/?gameSetUuid=" + setUuid).toString().contains("hi Bob"));
        put("chatMessages/" + UUID.randomUUID(), Map.of("chatMessageUuid", UUID.randomUUID().toString(),
                "gameSetUuid", setUuid, "clientAppUuid", bob, "message", "hi there", "createTimestamp", Instant.now().getEpochSecond()));
        await(() -> text(chat, R.id.dialogBody).matches("(?s).*hi Bob.*" + bobName + "  \\d\\d:\\d\\d\nhi there.*"));

        // Bob leaves mid-game: the app says so and closes the game.
        tap(board, 0);
        ObjectNode left = await(() -> state(game2, "4:1,0:0,"));
        put("games/" + game2, left.put("gameStatus", "GAME_ABANDONED"));
        await(() -> "Player left".equals(text(ShadowDialog.getLatestDialog(), R.id.dialogTitle)));
        await(game::isFinishing);
    }

    @Test
    public void aPlayerWithNoNickNameIsNamedByTheirTitleAlone() throws Exception {
        ClientAppLite player = JSON.readValue("{\"unlockedPuzzleLevel\":20,\"allPuzzlesSolved\":false}", ClientAppLite.class);
        assertEquals(" Expert", Utils.getOnlinePlayerName(player).toString());
    }

    @Test
    public void appAcceptsAnInvitationPlaysAsAcceptorAndSeesTheOtherDropOff() throws Exception {
        GameActivity game = play(startSettings()).get();
        GameView board = game.findViewById(R.id.gameView);
        await(() -> get("v2/clientApps/").toString().contains(app));

        // Bob invites the app; it accepts in the invitation dialog.
        String invitation = UUID.randomUUID().toString();
        put("gameInvitations/" + invitation, Map.of("gameInvitationUuid", invitation, "requesterClientAppUuid", bob,
                "requestedClientAppUuid", app, "invitationStatus", "PENDING"));
        Dialog invite = await(() -> "Game invitation".equals(text(ShadowDialog.getLatestDialog(), R.id.dialogTitle))
                ? ShadowDialog.getLatestDialog() : null);
        assertEquals(bobName + " invites you to play a game.", text(invite, R.id.dialogBody));
        invite.findViewById(R.id.secondButton).performClick();
        await(() -> "ACCEPTED".equals(get("gameInvitations/" + invitation).path("invitationStatus").asText()));

        // Bob, the requester, makes the set and its first game, where Bob (crosses) starts.
        String setUuid = UUID.randomUUID().toString();
        put("gameSets/" + setUuid, Map.of("gameSetUuid", setUuid, "requesterClientAppUuid", bob, "acceptorClientAppUuid", app,
                "playMode", "TWO_PLAYERS", "gameType", "THREE_CROSS_THREE", "completedGameCount", 0));
        String game1 = bobMakesGame(setUuid, 1);
        bobPlays(game, game1, "", 0, 0);
        tap(board, 3);
        bobPlays(game, game1, "0:0,3:1,", 1, 0);
        tap(board, 4);
        bobPlays(game, game1, "0:0,3:1,1:0,4:1,", 2, 0);
        assertEquals(bobName + " won!", TestSupport.text(game, R.id.gameStatus));

        // The next game, made by Bob, where the app (circles) starts.
        String game2 = bobMakesGame(setUuid, 2);
        await(() -> game.getCellStates()[0] == -1);
        tap(board, 4);
        await(() -> state(game2, "4:1,"));

        // Bob drops off: after 2 minutes without his move the app gives up and says so.
        await(() -> "Connection lost".equals(text(ShadowDialog.getLatestDialog(), R.id.dialogTitle)));
        await(() -> "GAME_ABANDONED".equals(get("games/" + game2).path("gameStatus").asText()));
        await(game::isFinishing);
    }

    /** Fresh install: the consent, the age check (not a child), two players, the game settings. */
    private ActivityController<GameSettingsActivity> startSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.secondButton).performClick();
        consent.findViewById(R.id.firstButton).performClick();
        app = Datastore.getInstance().getAppUuid().toString();
        main.findViewById(R.id.start).performClick();
        PlayModeActivity playMode = (PlayModeActivity) build(shadowOf(main).getNextStartedActivity()).get();
        playMode.findViewById(R.id.twoPlayersButton).performClick();
        @SuppressWarnings("unchecked")
        ActivityController<GameSettingsActivity> settings =
                (ActivityController<GameSettingsActivity>) build(shadowOf(playMode).getNextStartedActivity());
        settings.get().findViewById(R.id._3x3RB).performClick();
        return settings;
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<GameActivity> play(ActivityController<GameSettingsActivity> settings) {
        settings.get().findViewById(R.id.play).performClick();
        return (ActivityController<GameActivity>) build(shadowOf(settings.get()).getNextStartedActivity());
    }

    /** The app invites the selected player (Bob); Bob answers; the wait dialog tells the answer. */
    private void bobAnswersInvitation(String answer, String told, Dialog players) throws Exception {
        Dialog wait = invite(players);
        ObjectNode invitation = (ObjectNode) await(this::bobPolls);
        assertEquals(app, invitation.get("requesterClientAppUuid").asText());
        put("gameInvitations/" + invitation.get("gameInvitationUuid").asText(), invitation.put("invitationStatus", answer));
        await(() -> told.equals(text(wait, R.id.dialogBody)));
    }

    /** The wait dialog comes up once the invitation is sent, which may follow an interstitial ad. */
    private static Dialog invite(Dialog players) {
        players.findViewById(R.id.inviteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Bob's app asks for its invitations, as an app does every 2 s: the server then lists it
     * online for a while. Returns the invitation pending for Bob, if any.
     */
    private JsonNode bobPolls() throws Exception {
        return get("gameInvitations/?requestedClientAppUuid=" + bob);
    }

    private String bobMakesGame(String setUuid, int gameId) throws Exception {
        String gameUuid = UUID.randomUUID().toString();
        put("games/" + gameUuid, Map.of("gameUuid", gameUuid, "gameSetUuid", setUuid, "gameId", gameId,
                "gameType", "THREE_CROSS_THREE", "gameStatus", "GAME_IN_PLAY", "gameState", "", "undoCount", 0));
        return gameUuid;
    }

    /** Once the server has the moves so far, Bob adds his; it then shows on the app's board. */
    private void bobPlays(GameActivity game, String gameUuid, String movesSoFar, int cell, int mark) throws Exception {
        ObjectNode bobsGame = await(() -> state(gameUuid, movesSoFar));
        put("games/" + gameUuid, bobsGame.put("gameState", movesSoFar + cell + ":" + mark + ","));
        await(() -> game.getCellStates()[cell] == mark);
    }

    private ObjectNode state(String gameUuid, String moves) throws Exception {
        JsonNode game = get("games/" + gameUuid);
        return game != null && moves.equals(game.path("gameState").asText()) ? (ObjectNode) game : null;
    }

    private static TextView slotOf(Dialog players, String name) {
        for (int slot : new int[] {R.id.onlinePlayer1, R.id.onlinePlayer2, R.id.onlinePlayer3, R.id.onlinePlayer4}) {
            if (text(players, slot).startsWith(name)) {
                return players.findViewById(slot);
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Runs the app, its clock 200 ms a step, while real round trips to the server finish, until the
     * probe gives a result (not null or false).
     */
    private static <T> T await(Callable<T> probe) throws Exception {
        for (int step = 0; step < 1500; step++) {
            T result = probe.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
        throw new AssertionError("no result after 300 s on the app's clock");
    }

    private static JsonNode get(String path) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(SERVER + path)).build(),
                HttpResponse.BodyHandlers.ofString());
        return response.statusCode() == 200 ? JSON.readTree(response.body()) : null;
    }

    private static void put(String path, Object body) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(SERVER + path))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(204, response.statusCode());
    }

    /**
     * Starts the stand-in once for this class, where the setting points the app. Another sandbox of
     * this run may have started it already: then the port is taken, and what answers must be it.
     */
    private static synchronized void startStandIn() throws Exception {
        if (standInAnswers) {
            return;
        }
        standIn = TestSupport.startStandIn();
        if (standIn == null) {
            assertTrue(get("v2/clientApps/").isArray());
        }
        standInAnswers = true;
    }

    /** Other test classes expect no server there, as with no network. */
    @AfterClass
    public static synchronized void stopStandIn() {
        TestSupport.stopStandIn(standIn);
        standIn = null;
        standInAnswers = false;
    }
}
