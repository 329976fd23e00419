/*
 * Wraps the game server's REST API in a lazily created singleton so every caller shares one OkHttp
 * client, and that client adds an API key header to each request. Each public method builds a Call
 * from the private Retrofit interface, enqueues it and returns at once. The result arrives later
 * on the main thread. Read methods hand a success flag and the decoded body to a caller-supplied
 * consumer, while most save methods only log the outcome. Some methods build request bodies from
 * the game's details objects or read this app's UUID from Datastore at the moment of the call.
 */
package com.tortevia.tictactoenew.restClient;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.tortevia.tictactoenew.Datastore;
import com.tortevia.tictactoenew.GameDetails;
import com.tortevia.tictactoenew.GameSetDetails;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class TicTacToeRestClient {

    /**
     * Read once, when the class initializes, from a JVM system property, with a fixed fallback.
     * Retrofit rejects a base URL whose path does not end in "/", so a property value without a
     * trailing slash makes the constructor throw IllegalArgumentException. The relative endpoint
     * paths below resolve under this URL.
     */
    private static final String SERVER_URL = System.getProperty("tictactoe.serverUrl", "https://game-server.example:8443/");

    /**
     * Value sent under API_KEY_HEADER by the interceptor in getCustomTrustOkHttpClient on every
     * request.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    private static final String API_KEY_HEADER = "API-KEY";

    /**
     * Proxy generated by Retrofit from the interface at the bottom of the file. Every public
     * method goes through it.
     */
    private final TicTacToeRestApi ticTacToeRestApi;

    /**
     * Written only inside the synchronized block in getInstance, and never reset afterwards.
     */
    private static TicTacToeRestClient ticTacToeRestClient;

    public static TicTacToeRestClient getInstance() {

        // The class lock is taken on every call, not just the first. Two threads racing the first
        // call therefore still get one instance, and so one connection pool and one Jackson
        // mapper.
        synchronized(TicTacToeRestClient.class) {

            if (ticTacToeRestClient == null) {

                ticTacToeRestClient = new TicTacToeRestClient();

            }

        }

        return ticTacToeRestClient;

    }

    /**
     * Private, so getInstance is the only way to obtain a client.
     */
    private TicTacToeRestClient() {

        ObjectMapper mapper = new ObjectMapper();

        // Unknown JSON fields are ignored rather than failing the whole call. The server can then
        // add fields without breaking decoding in onResponse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Lets Jackson read and write java.time values in the model classes.
        mapper.registerModule(new JavaTimeModule());

        Retrofit retrofit = new Retrofit.Builder()

                .baseUrl(SERVER_URL)

                .client(getCustomTrustOkHttpClient().build())

                .addConverterFactory(JacksonConverterFactory.create(mapper))

                // What Retrofit does on a device: callbacks run on the main thread.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)

                .build();

        // Retrofit turns each annotated interface method into a Call factory. Nothing is sent
        // until a Call is enqueued.
        ticTacToeRestApi = retrofit.create(TicTacToeRestApi.class);

    }

    /**
     * Returns the builder unbuilt, so a caller could add settings before building. The constructor
     * builds it straight away.
     */
    public static OkHttpClient.Builder getCustomTrustOkHttpClient() {

        try {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // Bounds only the TCP and TLS connect phase, for example 30 s to reach the host.
            builder.connectTimeout(30, TimeUnit.SECONDS);

            // Bounds the whole call, including connect, writing the body and reading the response.
            // A slow response is cut off at 30 s even after a fast connect, and Retrofit then
            // reports it through onFailure.
            builder.callTimeout(30, TimeUnit.SECONDS);

            // Attach the API key header to every request
            builder.addInterceptor(chain -> {

                // header() replaces any existing header of the same name rather than adding a
                // second one, so each request carries exactly one key value.
                Request.Builder request = chain.request().newBuilder();

                request.header(API_KEY_HEADER, API_KEY);

                return chain.proceed(request.build());

            });

            return builder;

        } catch (Exception e) {

            throw new RuntimeException(e);

        }

    }

    /**
     * Retrofit calls onResponse for any HTTP reply, 4xx and 5xx included. So true here means the
     * server answered, not that it found the app. onFailure is called only for network, timeout or
     * decoding errors.
     */
    public void getClientApp(UUID clientAppUuid, BiConsumer<Boolean, ClientAppLite> responseConsumer) {

        Call<ClientAppLite> call = ticTacToeRestApi.getClientApp(clientAppUuid);

        call.enqueue(new Callback<ClientAppLite>() {

            @Override
            public void onResponse(Call<ClientAppLite> call, Response<ClientAppLite> response) {

                Log.i("TicTacToe", "Successfully fetched client app from server");
                // response.body() is null when the status is not 2xx, so a consumer can receive
                // true together with a null ClientAppLite.
                responseConsumer.accept(true, response.body());

            }

            @Override
            public void onFailure(Call<ClientAppLite> call, Throwable t) {

                Log.w("TicTacToe", "Error fetching client app from server", t);
                responseConsumer.accept(false, null);

            }

        });

    }

    /**
     * On failure the consumer gets an empty list instead of null. A success with a non-2xx status
     * still passes the null body.
     */
    public void getClientApps(BiConsumer<Boolean, List<ClientAppLite>> responseConsumer) {

        Call<List<ClientAppLite>> call = ticTacToeRestApi.getClientApps();

        call.enqueue(new Callback<List<ClientAppLite>>() {

            @Override
            public void onResponse(Call<List<ClientAppLite>> call, Response<List<ClientAppLite>> response) {

                Log.i("TicTacToe", "Successfully fetched client apps from server");
                responseConsumer.accept(true, response.body());

            }

            @Override
            public void onFailure(Call<List<ClientAppLite>> call, Throwable t) {

                Log.w("TicTacToe", "Error fetching client apps from server", t);
                responseConsumer.accept(false, Collections.emptyList());

            }

        });

    }

    /**
     * Fire-and-forget: the body is built by ClientApp.buildClientApp, its own UUID becomes the
     * path segment, and the caller gets no signal of the outcome.
     */
    public void saveAppPreferences() {

        ClientApp clientApp = ClientApp.buildClientApp();

        Call<Void> call = ticTacToeRestApi.updateClientApp(clientApp.getClientAppUuid(), clientApp);

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                Log.i("TicTacToe", "Successfully updated client app with server");

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                Log.w("TicTacToe", "Error updating client app with server", t);

            }

        });

    }

    /**
     * The other app's UUID is sent as requesterClientAppUuid and this app's UUID as
     * acceptorClientAppUuid. Swapping the two arguments asks the server for the reverse pairing.
     */
    public void getGameSet(UUID otherClientAppUuid, UUID thisClientAppUuid, BiConsumer<Boolean, GameSet> responseConsumer) {

        Call<GameSet> call = ticTacToeRestApi.getGameSet(otherClientAppUuid, thisClientAppUuid);

        call.enqueue(new Callback<GameSet>() {

            @Override
            public void onResponse(Call<GameSet> call, Response<GameSet> response) {

                Log.i("TicTacToe", "Successfully fetched game set from server");
                responseConsumer.accept(true, response.body());

            }

            @Override
            public void onFailure(Call<GameSet> call, Throwable t) {

                Log.w("TicTacToe", "Error fetching game set from server", t);
                responseConsumer.accept(false, null);

            }

        });

    }

    /**
     * The body comes from GameSetDetails and its UUID names the resource in the PUT path. true
     * reaches the consumer for any HTTP reply, error statuses included; false only when no usable
     * reply arrived.
     */
    public void saveGameSet(GameSetDetails gameSetDetails, Consumer<Boolean> responseConsumer) {

        GameSet gameSet = GameSet.buildGameSet(gameSetDetails);

        Call<Void> call = ticTacToeRestApi.updateGameSet(gameSet.getGameSetUuid(), gameSet);

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                Log.i("TicTacToe", "Successfully updated game set with server");
                responseConsumer.accept(true);

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                Log.w("TicTacToe", "Error updating game set with server", t);
                responseConsumer.accept(false);

            }

        });

    }

    /**
     * Looks a game up directly by its own UUID in the path.
     */
    public void getGame(UUID gameUuid, BiConsumer<Boolean, Game> responseConsumer) {

        Call<Game> call = ticTacToeRestApi.getGame(gameUuid);

        call.enqueue(new Callback<Game>() {

            @Override
            public void onResponse(Call<Game> call, Response<Game> response) {

                Log.i("TicTacToe", "Successfully fetched game from server");
                responseConsumer.accept(true, response.body());

            }

            @Override
            public void onFailure(Call<Game> call, Throwable t) {

                Log.w("TicTacToe", "Error fetching game from server", t);
                responseConsumer.accept(false, null);

            }

        });

    }

    /**
     * Overload that finds a game by its set and its id within that set, both sent as query
     * parameters, instead of by the game's UUID.
     */
    public void getGame(UUID gameSetUuid, Integer gameId, BiConsumer<Boolean, Game> responseConsumer) {

        Call<Game> call = ticTacToeRestApi.getGame(gameSetUuid, gameId);

        call.enqueue(new Callback<Game>() {

            @Override
            public void onResponse(Call<Game> call, Response<Game> response) {

                Log.i("TicTacToe", "Successfully fetched game from server");
                responseConsumer.accept(true, response.body());

            }

            @Override
            public void onFailure(Call<Game> call, Throwable t) {

                Log.w("TicTacToe", "Error fetching game from server", t);
                responseConsumer.accept(false, null);

            }

        });

    }

    /**
     * The set UUID arrives as a String and goes to Game.buildGame unchanged. Only the built game's
     * UUID is used for the path. No outcome is returned to the caller.
     */
    public void saveGame(String gameSetUuid, GameDetails gameDetails) {

        Game game = Game.buildGame(gameSetUuid, gameDetails);

        Call<Void> call = ticTacToeRestApi.updateGame(game.getGameUuid(), game);

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                Log.i("TicTacToe", "Successfully updated game with server");

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                Log.w("TicTacToe", "Error updating game with server", t);

            }

        });

    }

    /**
     * The counters are packed into a Puzzle, which is PUT under its own UUID. Errors are only
     * logged.
     */
    public void savePuzzle(int puzzleLevel, String puzzleStatus, int undoCount, int hintCount, int playAgainCount) {

        Puzzle puzzleObj = Puzzle.buildPuzzle(puzzleLevel, puzzleStatus, undoCount, hintCount, playAgainCount);

        Call<Void> call = ticTacToeRestApi.updatePuzzle(puzzleObj.getPuzzleUuid(), puzzleObj);

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                Log.i("TicTacToe", "Successfully updated puzzle with server");

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                Log.w("TicTacToe", "Error updating puzzle with server", t);

            }

        });

    }

    /**
     * Fetches one invitation by its UUID. A consumer that needs a real invitation must check both
     * the flag and the body for null.
     */
    public void getGameInvitation(UUID gameInvUuId, BiConsumer<Boolean, GameInvitation> responseConsumer) {

        Call<GameInvitation> call = ticTacToeRestApi.getGameInvitation(gameInvUuId);

        call.enqueue(new Callback<GameInvitation>() {

            @Override
            public void onResponse(Call<GameInvitation> call, Response<GameInvitation> response) {

                Log.i("TicTacToe", "Successfully fetched game invitation from server");
                responseConsumer.accept(true, response.body());

            }

            @Override
            public void onFailure(Call<GameInvitation> call, Throwable t) {

                Log.w("TicTacToe", "Error fetching game invitation from server", t);
                responseConsumer.accept(false, null);

            }

        });

    }

    public void getIncomingGameInvitation(BiConsumer<Boolean, GameInvitation> responseConsumer) {

        // The app UUID is read from Datastore when the method runs. The server is asked for the
        // invitation addressed to that app as requestedClientAppUuid.
        Call<GameInvitation> call = ticTacToeRestApi.getIncomingGameInvitation(Datastore.getInstance().getAppUuid());

        call.enqueue(new Callback<GameInvitation>() {

            @Override
            public void onResponse(Call<GameInvitation> call, Response<GameInvitation> response) {

                Log.i("TicTacToe", "Successfully fetched incoming game invitation from server");
                responseConsumer.accept(true, response.body());

            }

            @Override
            public void onFailure(Call<GameInvitation> call, Throwable t) {

                Log.w("TicTacToe", "Error fetching incoming game invitation from server", t);
                responseConsumer.accept(false, null);

            }

        });

    }

    /**
     * The caller supplies the complete invitation. Its UUID picks the resource, and the whole
     * object is sent as the PUT body.
     */
    public void updateGameInvitation(GameInvitation gameInvitation) {

        Call<Void> call = ticTacToeRestApi.updateGameInvitation(gameInvitation.getGameInvitationUuid(), gameInvitation);

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                Log.i("TicTacToe", "Successfully updated game invitation with server");

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                Log.w("TicTacToe", "Error updating game invitation with server", t);

            }

        });

    }

    /**
     * Uses the message's own UUID as the path key, so resending the same message targets the same
     * resource.
     */
    public void saveChatMessage(ChatMessage chatMessage) {

        Call<Void> call = ticTacToeRestApi.saveChatMessage(chatMessage.getChatMessageUuid(), chatMessage);

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                Log.i("TicTacToe", "Successfully sent the chat message to the server");

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                Log.w("TicTacToe", "Error sending the chat message to the server", t);

            }

        });

    }

    /**
     * Same result rules as getClientApps: an empty list on failure, and possibly a null list on an
     * error status.
     */
    public void getChatMessages(UUID gameSetUuid, BiConsumer<Boolean, List<ChatMessage>> responseConsumer) {

        Call<List<ChatMessage>> call = ticTacToeRestApi.getChatMessages(gameSetUuid);

        call.enqueue(new Callback<List<ChatMessage>>() {

            @Override
            public void onResponse(Call<List<ChatMessage>> call, Response<List<ChatMessage>> response) {

                Log.i("TicTacToe", "Successfully fetched chat messages from server");
                responseConsumer.accept(true, response.body());

            }

            @Override
            public void onFailure(Call<List<ChatMessage>> call, Throwable t) {

                Log.w("TicTacToe", "Error fetching chat messages from server", t);
                responseConsumer.accept(false, Collections.emptyList());

            }

        });

    }

    /**
     * Pairs the user with this app's UUID from Datastore in one wrapper body, because the endpoint
     * takes both in a single POST.
     */
    public void saveUser(User user) {

        UserWithClientAppUuid userWithClientAppUuid = new UserWithClientAppUuid();

        userWithClientAppUuid.setUser(user);

        userWithClientAppUuid.setClientAppUuid(Datastore.getInstance().getAppUuid());

        Call<Void> call = ticTacToeRestApi.saveUser(userWithClientAppUuid);

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                Log.i("TicTacToe", "Successfully saved user to the server");

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                Log.w("TicTacToe", "Error saving user to the server", t);

            }

        });

    }

    /**
     * Sends only this app's UUID, taken from Datastore at call time. The request has no body.
     */
    public void unsubscribeUser() {

        Call<Void> call = ticTacToeRestApi.unsubscribeUser(Datastore.getInstance().getAppUuid());

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                Log.i("TicTacToe", "Successfully unsubscribed the user");

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                Log.w("TicTacToe", "Error unsubscribing user", t);

            }

        });

    }

    /**
     * Paths have no leading slash, so they are appended to the base URL's path instead of
     * replacing it. Only the first two endpoints sit under "v2/". UUID parameters are sent as
     * their toString form.
     */
    private interface TicTacToeRestApi {

        @GET("v2/clientApps/{clientAppUuid}")
        Call<ClientAppLite> getClientApp(@Path("clientAppUuid") UUID clientAppUuid);

        @GET("v2/clientApps/")
        Call<List<ClientAppLite>> getClientApps();

        @PUT("clientApps/{clientAppUuid}")
        Call<Void> updateClientApp(@Path("clientAppUuid") UUID clientAppUuid, @Body ClientApp clientApp);

        @GET("gameSets/")
        Call<GameSet> getGameSet(@Query("requesterClientAppUuid") UUID otherClientAppUuid, @Query("acceptorClientAppUuid") UUID thisClientAppUuid);

        @PUT("gameSets/{gameSetUuid}")
        Call<Void> updateGameSet(@Path("gameSetUuid") UUID gameSetUuid, @Body GameSet gameSet);

        @GET("games/{gameUuid}")
        Call<Game> getGame(@Path("gameUuid") UUID gameUuid);

        @PUT("games/{gameUuid}")
        Call<Void> updateGame(@Path("gameUuid") UUID gameUuid, @Body Game game);

        /**
         * Same Java name as the path-based getGame, told apart only by its parameter types. Both
         * return one Game, not a list.
         */
        @GET("games/")
        Call<Game> getGame(@Query("gameSetUuid") UUID gameSetUuid, @Query("gameId") Integer gameId);

        @PUT("puzzles/{puzzleUuid}")
        Call<Void> updatePuzzle(@Path("puzzleUuid") UUID puzzleUuid, @Body Puzzle puzzle);

        @GET("gameInvitations/{gameInvitationUuid}")
        Call<GameInvitation> getGameInvitation(@Path("gameInvitationUuid") UUID gameInvUuId);

        @GET("gameInvitations/")
        Call<GameInvitation> getIncomingGameInvitation(@Query("requestedClientAppUuid") UUID uuid);

        @PUT("gameInvitations/{gameInvitationUuid}")
        Call<Void> updateGameInvitation(@Path("gameInvitationUuid") UUID gameInvitationUuid, @Body GameInvitation gameInvitation);

        @PUT("chatMessages/{chatMessageUuid}")
        Call<Void> saveChatMessage(@Path("chatMessageUuid") UUID chatMessageId, @Body ChatMessage chatMessage);

        @GET("chatMessages/")
        Call<List<ChatMessage>> getChatMessages(@Query("gameSetUuid") UUID gameSetUuid);

        @POST("users/userWithClientAppUuid")
        Call<Void> saveUser(@Body UserWithClientAppUuid userWithClientAppUuid);

        @PUT("clientApps/{clientAppUuid}/unsubscribe")
        Call<Void> unsubscribeUser(@Path("clientAppUuid") UUID uuid);
    }

}
