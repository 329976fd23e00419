/*
 * Holds the app's settings, puzzle progress, ad and purchase bookkeeping and online-play state in
 * one lazily created singleton. Most fields are saved to a Properties file in the app's files
 * directory, and a per-install UUID is kept in a separate file. init must run before getInstance
 * so that the new instance copies the UUID; init also drops any instance built earlier. Reading
 * fills each field with a default when its key is absent, then adds a random nickname and player
 * names where needed. Writing merges with the saved file so unlocked progress and non-empty names
 * survive, then can trigger a remote save through the REST client.
 */
package com.tortevia.tictactoenew;

import android.content.Context;
import android.util.Log;

import com.tortevia.tictactoenew.restClient.ClientAppLite;
import com.tortevia.tictactoenew.restClient.TicTacToeRestClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class Datastore {
    /**
     * Built on demand by getInstance and set back to null by init, so the next getInstance call
     * builds a fresh instance that copies the current persistedAppUuid.
     */
    private static Datastore s_Instance;
    /**
     * Process-wide switch: while true, isProVersion always reports true and
     * writeAppPreferencesToLocalFile skips the remote save.
     */
    private static boolean sTesting;
    /**
     * Set only by init; the private constructor copies it into appUuid, so it stays null for any
     * instance built before init has run.
     */
    private static String persistedAppUuid;
    /**
     * Pattern for the day prefix of the persisted hint string, whose form is "yyyy-MM-dd:count".
     */
    private final static String dateFormat = "yyyy-MM-dd";

    private String nickName = "";
    private final String appUuid;
    private boolean invisibleOnline = false;
    private boolean playingOnline = false;
    /**
     * True when this device asked for the online game; getPlayerNameForOnline then treats the
     * local user as player1, and otherwise as player2.
     */
    private boolean isOnlinePlayRequester = false;
    /**
     * Opponent for online play; while it is null, getPlayerNameForOnline shows the opponent's
     * player key instead of a nickname.
     */
    private ClientAppLite otherOnlinePlayer;

    private PlayMode playMode;
    private GameType gameType;
    private boolean isExpertPlayer;
    private boolean chatter;
    /**
     * Display names keyed by "player1" and "player2"; used only when not playing online.
     */
    private final Map<String, String> playerNameMap;
    /**
     * Fixed in the constructor to player1 -> 0 and player2 -> 1; the getter returns this same map,
     * so a change made by a caller is seen by every other user of the store.
     */
    private final Map<String, Integer> playerNameKeyVsMarkMap;
    /**
     * Win counts per player key; getWinCount adds a zero entry on first request. Not persisted.
     */
    private final Map<String, BigDecimal> playerNameVsWinCountMap;
    /**
     * Board size, 3 or 5 when set by computeNumberOfLines; the constructor starts it at 5.
     */
    private int numOfLines;
    private GameSetDetails gameSetDetails;
    private boolean backgroundSound;
    private boolean vibrateOnTouch;
    private boolean applauseSound;
    private String gameBackgroundType;
    private int mainAnimationClickCount;
    /**
     * Set to 50 in the constructor and never changed here, since there is no setter.
     */
    private int maxPuzzleLevel;
    private int unlockedPuzzleLevel;
    private boolean allPuzzlesSolved;
    /**
     * Hints left for the current day; saved with the day's date so that a read on a different day
     * resets it to 3.
     */
    private int hintsAvailable;
    private int selectedUnlockedPuzzleLevel;
    /**
     * Millisecond timestamps of the latest ad requests; kept in memory only and never written to
     * the preferences file.
     */
    private long lastAdRequestMadeTimeInMs;
    private long lastBannerAdRequestMadeTimeInMs;

    private boolean proVersion = false;
    private String purchaseToken = "";
    private Instant purchaseTimestamp = Instant.EPOCH;
    private int rateUsDialogLaterClicks = 0;
    private int rateUsDialogRateUsClicks = 0;
    private int likeUsDialogLikeUsClicks = 0;
    private int likeUsDialogShareClicks = 0;
    private boolean subscribed = false;
    private boolean stayAnonymous = false;
    private String publicFirstName = "";
    private String publicPhotoUrl = "";
    private String fcmToken = "";
    private boolean isChild = false;
    private boolean optOutOfPersonalisedAds = false;
    private int interstitialAdShownCount = 0;
    private long adRevenue = 0;


    /**
     * Synchronized so concurrent first calls cannot build two instances; the instance only has a
     * UUID if init ran before this call.
     */
    public static synchronized Datastore getInstance() {
        if (s_Instance == null) {
            s_Instance = new Datastore();
        }
        return s_Instance;
    }

    /**
     * Reuses the saved UUID when the file holds a valid one, otherwise generates one and writes
     * it. persistedAppUuid is set before the instance is cleared so that the next getInstance
     * picks up the new value.
     */
    public static void init(Context context) {
        String appUuid = readAppUuidFromLocalFile(context);
        // An empty result covers a missing file, an empty file, a read error and malformed text;
        // in each case a new UUID is generated and overwrites the file.
        if ("".equals(appUuid)) {
            appUuid = UUID.randomUUID().toString();
            persistAppUuidToLocalFile(context, appUuid);
        }
        persistedAppUuid = appUuid;
        // Drop any instance created before the app uuid was known
        clearStaticInstance();
    }

    private static synchronized void clearStaticInstance() {
        s_Instance = null;
    }

    /**
     * Only the first line of the file is read; anything after it is ignored.
     */
    private static String readAppUuidFromLocalFile(Context context) {
        File appUuidFile = new File(context.getFilesDir(), FileConstants.APP_UUID_FILE_NAME);
        if (appUuidFile.exists()) {
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(appUuidFile))) {
                String appUuid = bufferedReader.readLine();
                if (appUuid != null) {
                    // Check if valid appUuid
                    UUID.fromString(appUuid);
                    return appUuid;
                }
            } catch (IOException e) {
                Log.w("TicTacToe", "Exception reading appUuid");
            } catch (IllegalArgumentException e) {
                Log.w("TicTacToe", "Invalid appUuid");
            }
        }
        return "";
    }

    /**
     * Overwrites the whole file. A failure is only logged, so the next launch finds no valid UUID
     * and generates a different one.
     */
    private static void persistAppUuidToLocalFile(Context context, String appUuid) {
        File appUuidFile = new File(context.getFilesDir(), FileConstants.APP_UUID_FILE_NAME);
        try (FileWriter fileWriter = new FileWriter(appUuidFile)) {
            fileWriter.write(appUuid);
            fileWriter.flush();
        } catch (IOException e) {
            Log.w("TicTacToe", "Exception reading appUuid");
        }
    }

    /**
     * Each key falls back to the constructor's default when absent. If the file does not exist,
     * the fields keep their current values. Only IOException is caught: an unknown enum name, a
     * non-numeric count or an unparsable timestamp throws out of this method.
     */
    public void readAppPreferencesFromLocalFile(Context context) {
        File appPreferencesFile = new File(context.getFilesDir(), FileConstants.APP_PREFERENCES_FILE_NAME);
        if (appPreferencesFile.exists()) {
            try (FileReader fileReader = new FileReader(appPreferencesFile)) {
                Properties properties = new Properties();
                properties.load(fileReader);
                String trueString = Boolean.toString(true);
                this.playMode = PlayMode.valueOf(properties.getProperty("playMode", PlayMode.PUZZLE.toString()));
                this.gameType = GameType.valueOf(properties.getProperty("gameType", GameType.ANY.toString()));
                // Stored as the text "Expert" or "Amateur"; any other value, including a missing
                // key, loads as non-expert.
                this.isExpertPlayer = "Expert".equals(properties.getProperty("phoneSkillLevel", "Amateur"));
                // Cleared first so that keys other than player1 and player2 do not survive a
                // reload.
                this.playerNameMap.clear();
                this.playerNameMap.put("player1", properties.getProperty("player1Name", "player1"));
                this.playerNameMap.put("player2", properties.getProperty("player2Name", "player2"));
                this.chatter = Boolean.valueOf(properties.getProperty("chatter", trueString));
                this.backgroundSound = Boolean.valueOf(properties.getProperty("backgroundSound", trueString));
                this.vibrateOnTouch = Boolean.valueOf(properties.getProperty("vibrateOnTouch", trueString));
                this.applauseSound = Boolean.valueOf(properties.getProperty("applauseSound", trueString));
                this.gameBackgroundType = properties.getProperty("gameBackgroundType", "Any");
                // An unrecognised saved background falls back to "Any", so the value always comes
                // from Constants.GAME_BACKGROUNDS or is "Any".
                if (!Constants.GAME_BACKGROUNDS.contains(this.gameBackgroundType)) {
                    this.gameBackgroundType = "Any";
                }
                this.unlockedPuzzleLevel = Integer.valueOf(properties.getProperty("unlockedPuzzleLevel", "1"));
                this.allPuzzlesSolved = Boolean.valueOf(properties.getProperty("allPuzzlesSolved", Boolean.toString(false)));
                // Each load starts the selected level at the highest unlocked one, so a smaller
                // earlier selection is not restored.
                this.selectedUnlockedPuzzleLevel = unlockedPuzzleLevel;
                // A missing key passes "", which has no colon, so updateHintsAvailable leaves the
                // daily default of 3.
                updateHintsAvailable(properties.getProperty("hintsAvailable", ""));
                this.nickName = properties.getProperty("nickName", "");
                this.invisibleOnline = Boolean.valueOf(properties.getProperty("invisibleOnline", Boolean.toString(false)));
                this.proVersion = Boolean.valueOf(properties.getProperty("proVersion", Boolean.toString(false)));
                this.purchaseToken = properties.getProperty("purchaseToken", "");
                // The text is expected in the ISO-8601 form that Instant.toString writes in
                // writeAppPreferencesToLocalFile; the default parses back to the epoch.
                this.purchaseTimestamp = Instant.parse(properties.getProperty("purchaseTimestamp", Instant.EPOCH.toString()));
                this.rateUsDialogLaterClicks = Integer.valueOf(properties.getProperty("rateUsDialogLaterClicks", "0"));
                this.rateUsDialogRateUsClicks = Integer.valueOf(properties.getProperty("rateUsDialogRateUsClicks", "0"));
                this.likeUsDialogLikeUsClicks = Integer.valueOf(properties.getProperty("likeUsDialogLikeUsClicks", "0"));
                this.likeUsDialogShareClicks = Integer.valueOf(properties.getProperty("likeUsDialogShareClicks", "0"));
                this.subscribed = Boolean.valueOf(properties.getProperty("subscribed", Boolean.toString(false)));
                this.stayAnonymous = Boolean.valueOf(properties.getProperty("stayAnonymous", Boolean.toString(false)));
                this.publicFirstName = properties.getProperty("publicFirstName", "");
                this.publicPhotoUrl = properties.getProperty("publicPhotoUrl", "");
                this.fcmToken = properties.getProperty("fcmToken", "");
                this.isChild = Boolean.valueOf(properties.getProperty("isChild", Boolean.toString(false)));
                this.optOutOfPersonalisedAds = Boolean.valueOf(properties.getProperty("optOutOfPersonalisedAds", Boolean.toString(false)));
                this.interstitialAdShownCount = Integer.valueOf(properties.getProperty("interstitialAdShownCount", "0"));
                this.adRevenue = Long.valueOf(properties.getProperty("adRevenue", "0"));
            } catch (IOException e) {
                Log.w("TicTacToe", "Exception reading app preferences");
            }
        }
        // Runs whether the file existed, loaded or failed, so a fresh install leaves here with a
        // generated nickname and a generated pair of player names.
        setNickNameIfEmpty();
        setPlayerNamesIfDefault();
    }

    /**
     * Same as the two-argument form with the remote save requested.
     */
    public void writeAppPreferencesToLocalFile(Context context) {
        writeAppPreferencesToLocalFile(context, true);
    }

    /**
     * First reads the saved file to get values that must not be lost, then writes the merged
     * properties. The defaults below apply when the file is missing or cannot be read.
     */
    public void writeAppPreferencesToLocalFile(Context context, boolean isRemoteWriteRequired) {
        File appPreferencesFile = new File(context.getFilesDir(), FileConstants.APP_PREFERENCES_FILE_NAME);
        Integer resolvedUnlockedPuzzleLevel = 1;
        Boolean resolvedAllPuzzlesSolved = false;
        String backupPlayer1Name = "player1";
        String backupPlayer2Name = "player2";
        String backupNickName = "";
        String backupPublicFirstName = "";
        String backupPublicPhotoUrl = "";
        String backupFcmToken = "";
        // On a read failure the error is only logged and the defaults above stay, so the merge
        // then takes the in-memory values.
        if (appPreferencesFile.exists()) {
            try (FileReader fileReader = new FileReader(appPreferencesFile)) {
                Properties properties = new Properties();
                properties.load(fileReader);
                resolvedUnlockedPuzzleLevel = Integer.valueOf(properties.getProperty("unlockedPuzzleLevel", "1"));
                resolvedAllPuzzlesSolved = Boolean.valueOf(properties.getProperty("allPuzzlesSolved", Boolean.toString(false)));
                backupPlayer1Name = properties.getProperty("player1Name", "player1");
                backupPlayer2Name = properties.getProperty("player2Name", "player2");
                backupNickName = properties.getProperty("nickName", "");
                backupPublicFirstName = properties.getProperty("publicFirstName", "");
                backupPublicPhotoUrl = properties.getProperty("publicPhotoUrl", "");
                backupFcmToken = properties.getProperty("fcmToken", "");
            } catch (IOException e) {
                Log.w("TicTacToe", "Exception reading app preferences");
            }
        }

        Properties properties = new Properties();
        properties.setProperty("playMode", this.playMode.toString());
        properties.setProperty("gameType", this.gameType.toString());
        String skillLevel = this.isExpertPlayer? "Expert": "Amateur";
        properties.setProperty("phoneSkillLevel", skillLevel);
        // A default name in memory does not overwrite a custom saved one. Example: memory
        // "player1" and file "Ace" writes "Ace"; memory "Bolt" and file "Ace" writes "Bolt"; both
        // default writes "player1". The same rule applies to player2 below.
        String player1NameInMap = this.playerNameMap.getOrDefault("player1", "player1");
        String player1Name = ("player1".equals(player1NameInMap) && (!"player1".equals(backupPlayer1Name)))?
                backupPlayer1Name: player1NameInMap;
        String player2NameInMap = this.playerNameMap.getOrDefault("player2", "player2");
        String player2Name = ("player2".equals(player2NameInMap) && (!"player2".equals(backupPlayer2Name)))?
                backupPlayer2Name: player2NameInMap;
        properties.setProperty("player1Name", player1Name);
        properties.setProperty("player2Name", player2Name);
        properties.setProperty("chatter", Boolean.toString(this.chatter));
        properties.setProperty("backgroundSound", Boolean.toString(this.backgroundSound));
        properties.setProperty("vibrateOnTouch", Boolean.toString(this.vibrateOnTouch));
        properties.setProperty("applauseSound", Boolean.toString(this.applauseSound));
        properties.setProperty("gameBackgroundType", this.gameBackgroundType);

        // Progress on disk never drops. Example: file 7 and memory 4 writes 7; file 7 and memory 9
        // writes 9. Lowering unlockedPuzzleLevel in memory therefore cannot reduce the saved
        // level.
        int unlocked = Math.max(resolvedUnlockedPuzzleLevel, this.unlockedPuzzleLevel);
        properties.setProperty("unlockedPuzzleLevel", Integer.toString(unlocked));
        // Once true on disk, the flag stays true, because setting the field to false still writes
        // true.
        boolean allSolved = resolvedAllPuzzlesSolved || this.allPuzzlesSolved;
        properties.setProperty("allPuzzlesSolved", Boolean.toString(allSolved));
        // Prefixes today's date, so updateHintsAvailable keeps this count only when the file is
        // read on the same day.
        properties.setProperty("hintsAvailable", getHintsAvailableAsString());

        // An empty nickname in memory keeps the saved one, so this path cannot erase a saved
        // nickname. The public name, photo URL and token below follow the same rule.
        String localSavedNickName = "".equals(this.nickName)? backupNickName: this.nickName;
        properties.setProperty("nickName", localSavedNickName);

        properties.setProperty("invisibleOnline", Boolean.toString(this.invisibleOnline));

        properties.setProperty("proVersion", Boolean.toString(this.proVersion));
        properties.setProperty("purchaseToken", this.purchaseToken);
        properties.setProperty("purchaseTimestamp", this.purchaseTimestamp.toString());

        properties.setProperty("rateUsDialogLaterClicks", Integer.toString(this.rateUsDialogLaterClicks));
        properties.setProperty("rateUsDialogRateUsClicks", Integer.toString(this.rateUsDialogRateUsClicks));
        properties.setProperty("likeUsDialogLikeUsClicks", Integer.toString(this.likeUsDialogLikeUsClicks));
        properties.setProperty("likeUsDialogShareClicks", Integer.toString(this.likeUsDialogShareClicks));

        properties.setProperty("subscribed", Boolean.toString(this.subscribed));
        properties.setProperty("stayAnonymous", Boolean.toString(this.stayAnonymous));

        String localSavedPublicFirstName = "".equals(this.publicFirstName)? backupPublicFirstName: this.publicFirstName;
        properties.setProperty("publicFirstName", localSavedPublicFirstName);
        String localSavedPublicPhotoUrl = "".equals(this.publicPhotoUrl)? backupPublicPhotoUrl: this.publicPhotoUrl;
        properties.setProperty("publicPhotoUrl", localSavedPublicPhotoUrl);
        String localSavedFcmToken = "".equals(this.fcmToken)? backupFcmToken: this.fcmToken;
        properties.setProperty("fcmToken", localSavedFcmToken);

        properties.setProperty("isChild", Boolean.toString(this.isChild));
        properties.setProperty("optOutOfPersonalisedAds", Boolean.toString(this.optOutOfPersonalisedAds));
        properties.setProperty("interstitialAdShownCount", Integer.toString(this.interstitialAdShownCount));
        properties.setProperty("adRevenue", Long.toString(this.adRevenue));

        // FileWriter truncates the file, so the merged Properties fully replace the previous
        // contents. A write failure is only logged, and the remote step below still runs.
        try (FileWriter fileWriter = new FileWriter(appPreferencesFile)) {
            properties.store(fileWriter, "");
        } catch (IOException e) {
            Log.w("TicTacToe", "Exception writing app preferences");
        }

        // In testing mode this returns before the remote step, whatever isRemoteWriteRequired
        // says.
        if (isTesting()) {
            return;
        }
        if (isRemoteWriteRequired) {
            // Runs only after the local file has been written, or after the write failed and was
            // logged.
            TicTacToeRestClient.getInstance().saveAppPreferences();
        }
    }

    /**
     * The defaults here match the fallbacks used in readAppPreferencesFromLocalFile. appUuid is
     * final and copied from the static field, so it is fixed for the life of this instance.
     */
    private Datastore(){
        this.nickName = "";
        this.invisibleOnline = false;
        this.playingOnline = false;
        this.isOnlinePlayRequester = false;
        this.playMode = PlayMode.PUZZLE;
        this.gameType = GameType.ANY;
        this.isExpertPlayer = false;
        this.chatter = true;
        this.backgroundSound = true;
        this.vibrateOnTouch = true;
        this.applauseSound = true;
        this.gameBackgroundType = "Any";
        this.playerNameMap = new LinkedHashMap<String, String>();
        this.playerNameKeyVsMarkMap = new LinkedHashMap<String, Integer>();
        this.playerNameVsWinCountMap = new LinkedHashMap<String, BigDecimal>();

        this.numOfLines = 5;
        this.mainAnimationClickCount = 0;
        this.maxPuzzleLevel = 50;
        this.unlockedPuzzleLevel = 1;
        this.allPuzzlesSolved = false;
        this.selectedUnlockedPuzzleLevel = 1;
        this.lastBannerAdRequestMadeTimeInMs = 0;
        this.lastAdRequestMadeTimeInMs = 0;
        this.hintsAvailable = 3;
        this.proVersion = false;
        this.purchaseToken = "";
        this.purchaseTimestamp = Instant.EPOCH;
        this.rateUsDialogLaterClicks = 0;
        this.rateUsDialogRateUsClicks = 0;
        this.likeUsDialogLikeUsClicks = 0;
        this.likeUsDialogShareClicks = 0;
        this.subscribed = false;
        this.stayAnonymous = false;
        this.publicFirstName = "";
        this.publicPhotoUrl = "";
        this.fcmToken = "";
        this.isChild = false;
        this.optOutOfPersonalisedAds = false;
        this.interstitialAdShownCount = 0;
        this.adRevenue = 0;
        this.appUuid = persistedAppUuid;

        // player1 gets mark index 0 and player2 gets 1; these are the only entries this class ever
        // puts in the map.
        this.playerNameKeyVsMarkMap.put("player1", 0);
        this.playerNameKeyVsMarkMap.put("player2", 1);
    }

    public UUID getAppUuid() {
        // Returns null when the instance was built before init set the UUID; otherwise the string
        // was already validated or generated as a UUID by init.
        return appUuid != null? UUID.fromString(appUuid): null;
    }

    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    public boolean isExpertPlayer() {
        return isExpertPlayer;
    }

    public void setIsExpertPlayer(boolean isExpertPlayer) {
        this.isExpertPlayer = isExpertPlayer;
    }

    public boolean isChatter() {
        return this.chatter;
    }

    public void setChatter(boolean chatter) {
        this.chatter = chatter;
    }

    /**
     * Offline, a key missing from the map returns the key itself. For example, after
     * clearPlayerNames, "player1" returns "player1".
     */
    public String getPlayerName(String playerKey) {
        // Online games show nick names instead of the local player names
        if (playingOnline) {
            return getPlayerNameForOnline(playerKey);
        }

        if (!this.playerNameMap.containsKey(playerKey)) {
            return playerKey;
        }
        return this.playerNameMap.get(playerKey);
    }

    /**
     * The local user's name is publicFirstName unless stayAnonymous is set or that name is empty,
     * in which case it is nickName. As requester the local user is player1 and the opponent is
     * player2; otherwise the roles swap. Example: as requester, "player2" gives the opponent's
     * nickname, or "player2" if no opponent is set.
     */
    private String getPlayerNameForOnline(String playerKey) {
        String myNickName = nickName;
        if ((!stayAnonymous) && !"".equals(publicFirstName)) {
            myNickName = publicFirstName;
        }

        if ("player1".equals(playerKey)) {
            if (isOnlinePlayRequester) {
                return myNickName;
            } else {
                String otherPlayersNickName = playerKey;
                if (otherOnlinePlayer != null) {
                    otherPlayersNickName = otherOnlinePlayer.getNickName();
                }
                return otherPlayersNickName;
            }
        } else {
            if (isOnlinePlayRequester) {
                String otherPlayersNickName = playerKey;
                if (otherOnlinePlayer != null) {
                    otherPlayersNickName = otherOnlinePlayer.getNickName();
                }
                return otherPlayersNickName;
            } else {
                return myNickName;
            }
        }
    }

    public void putPlayerName(String playerKey, String playerName) {
        this.playerNameMap.put(playerKey, playerName);
    }

    /**
     * Stores a zero entry on first request, so later calls return that same entry until
     * putWinCount replaces it. The string "0.0" already has a scale of 1.
     */
    public BigDecimal getWinCount(String playerKey) {
        if (!playerNameVsWinCountMap.containsKey(playerKey)) {
            BigDecimal bigDecimal = new BigDecimal("0.0");
            bigDecimal.setScale(1);
            playerNameVsWinCountMap.put(playerKey, bigDecimal);
        }
        return playerNameVsWinCountMap.get(playerKey);
    }

    public void putWinCount(String playerKey, BigDecimal winCount) {
        playerNameVsWinCountMap.put(playerKey, winCount);
    }

    public Map<String, Integer> getPlayerNameKeyVsMarkMap() {
        return playerNameKeyVsMarkMap;
    }

    public int getNumOfLines() {
        return numOfLines;
    }

    public void setNumOfLines(int numOfLines) {
        this.numOfLines = numOfLines;
    }

    /**
     * Derived only from numOfLines: 3 gives THREE_CROSS_THREE, and any other value reports
     * FIVE_CROSS_FIVE.
     */
    public GameType getCurrentGameType() {
        return (3 == numOfLines)? GameType.THREE_CROSS_THREE: GameType.FIVE_CROSS_FIVE;
    }

    /**
     * Clears names and win counts but leaves the mark map. Until names are put again, offline
     * getPlayerName returns the bare keys.
     */
    public void clearPlayerNames() {
        this.playerNameVsWinCountMap.clear();
        this.playerNameMap.clear();
    }

    public GameSetDetails getGameSetDetails() {
        return gameSetDetails;
    }

    public void setGameSetDetails(GameSetDetails gameSetDetails) {
        this.gameSetDetails = gameSetDetails;
    }

    /**
     * For ANY, Math.random() * 10 truncates to 0..9; values 0 to 4 pick 3 lines and 5 to 9 pick 5,
     * so each size has roughly even odds. For a fixed type, THREE_CROSS_THREE gives 3 and any
     * other type gives 5.
     */
    public void computeNumberOfLines() {
        if (this.gameType == GameType.ANY) {
            int randNumber = (int)(Math.random() * 10);
            if (randNumber < 5) {
                this.numOfLines = 3;
            } else {
                this.numOfLines = 5;
            }

        } else {
            this.numOfLines = (this.gameType == GameType.THREE_CROSS_THREE)? 3: 5;
        }
    }

    public boolean isBackgroundSound() {
        return backgroundSound;
    }

    public void setBackgroundSound(boolean backgroundSound) {
        this.backgroundSound = backgroundSound;
    }

    public boolean isVibrateOnTouch() {
        return vibrateOnTouch;
    }

    public void setVibrateOnTouch(boolean vibrateOnTouch) {
        this.vibrateOnTouch = vibrateOnTouch;
    }

    public boolean isApplauseSound() {
        return applauseSound;
    }

    public void setApplauseSound(boolean applauseSound) {
        this.applauseSound = applauseSound;
    }

    public String getGameBackgroundType() {
        return gameBackgroundType;
    }

    public void setGameBackgroundType(String gameBackgroundType) {
        this.gameBackgroundType = gameBackgroundType;
    }

    public int getMainAnimationClickCount() {
        return mainAnimationClickCount;
    }

    public void setMainAnimationClickCount(int mainAnimationClickCount) {
        this.mainAnimationClickCount = mainAnimationClickCount;
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public void setPlayMode(PlayMode playMode) {
        this.playMode = playMode;
    }

    public int getUnlockedPuzzleLevel() {
        return unlockedPuzzleLevel;
    }

    public void setUnlockedPuzzleLevel(int unlockedPuzzleLevel) {
        this.unlockedPuzzleLevel = unlockedPuzzleLevel;
    }

    public int getSelectedUnlockedPuzzleLevel() {
        return selectedUnlockedPuzzleLevel;
    }

    public void setSelectedUnlockedPuzzleLevel(int selectedUnlockedPuzzleLevel) {
        this.selectedUnlockedPuzzleLevel = selectedUnlockedPuzzleLevel;
    }

    public long getLastAdRequestMadeTimeInMs() {
        return lastAdRequestMadeTimeInMs;
    }

    public void setLastAdRequestMadeTimeInMs(long lastAdRequestMadeTimeInMs) {
        this.lastAdRequestMadeTimeInMs = lastAdRequestMadeTimeInMs;
    }

    public long getLastBannerAdRequestMadeTimeInMs() {
        return lastBannerAdRequestMadeTimeInMs;
    }

    public void setLastBannerAdRequestMadeTimeInMs(long lastBannerAdRequestMadeTimeInMs) {
        this.lastBannerAdRequestMadeTimeInMs = lastBannerAdRequestMadeTimeInMs;
    }

    public int getMaxPuzzleLevel() {
        return maxPuzzleLevel;
    }

    public boolean isAllPuzzlesSolved() {
        return allPuzzlesSolved;
    }

    public void setAllPuzzlesSolved(boolean allPuzzlesSolved) {
        this.allPuzzlesSolved = allPuzzlesSolved;
    }

    public int getHintsAvailable() {
        return hintsAvailable;
    }

    /**
     * Uses the device's current date in the yyyy-MM-dd pattern, the same format that
     * updateHintsAvailable compares against.
     */
    public String getHintsAvailableAsString() {
        String dateStr = new SimpleDateFormat(dateFormat).format(new Date());
        return dateStr + ":" + hintsAvailable;
    }

    public void setHintsAvailable(int hintsAvailable) {
        this.hintsAvailable = hintsAvailable;
    }

    /**
     * Starts from 3 and keeps the saved count only when the string is "date:count" with exactly
     * one colon and the date is today. Example: today's date with ":1" gives 1, yesterday's date
     * gives 3, and "5" with no colon gives 3. A non-numeric count throws NumberFormatException.
     */
    private void updateHintsAvailable(String hintsAvailableStr) {
        this.hintsAvailable = 3;
        if (hintsAvailableStr.contains(":")) {
            String[] parts = hintsAvailableStr.split(":");
            if (2 == parts.length) {
                String currentDate = new SimpleDateFormat(dateFormat).format(new Date());
                if (currentDate.equals(parts[0])) {
                    this.hintsAvailable = Integer.valueOf(parts[1]);
                }
            }
        }
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public boolean isPlayingOnline() {
        return playingOnline;
    }

    public void setPlayingOnline(boolean playingOnline) {
        this.playingOnline = playingOnline;
    }

    public boolean isOnlinePlayRequester() {
        return isOnlinePlayRequester;
    }

    public void setOnlinePlayRequester(boolean onlinePlayRequester) {
        this.isOnlinePlayRequester = onlinePlayRequester;
    }

    public ClientAppLite getOtherOnlinePlayer() {
        return otherOnlinePlayer;
    }

    public void setOtherOnlinePlayer(ClientAppLite otherOnlinePlayer) {
        this.otherOnlinePlayer = otherOnlinePlayer;
    }

    /**
     * Keeps the current names only when the map is non-empty and neither entry equals its default
     * key. Otherwise it picks a random key of Constants.PLAYER_NAMES_MAP as player1 and uses that
     * key's mapped value as player2, so the two names are always a matching pair.
     */
    private void setPlayerNamesIfDefault() {
        if (!playerNameMap.isEmpty() && !"player1".equals(playerNameMap.get("player1")) && !"player2".equals(playerNameMap.get("player2"))) {
            return;
        }

        int size = Constants.PLAYER_NAMES_MAP.size();
        // Math.random() is below 1, so the index normally falls between 0 and size-1; the check
        // clamps it in case of rounding.
        int randomNumber = (int)(size * Math.random());
        if (randomNumber > size-1) {
            randomNumber = size-1;
        }

        // The key list follows the iteration order of PLAYER_NAMES_MAP, so the same random index
        // always picks the same key.
        List<String> names = new ArrayList<String>(Constants.PLAYER_NAMES_MAP.keySet());
        String player1Name = names.get(randomNumber);
        String player2Name = Constants.PLAYER_NAMES_MAP.get(player1Name);

        playerNameMap.clear();
        playerNameMap.put("player1", player1Name);
        playerNameMap.put("player2", player2Name);
    }

    /**
     * Leaves a non-empty nickname unchanged. Otherwise it appends a random number from 0 to 999999
     * to a random entry of Constants.nickNames; for example, an entry "Star" with a draw of 42
     * gives "Star42".
     */
    private void setNickNameIfEmpty() {
        if (!"".equals(nickName)) {
            return;
        }

        int randomNumber = (int)(Constants.nickNames.size() * Math.random());
        if (randomNumber >= Constants.nickNames.size()) {
            randomNumber = Constants.nickNames.size() - 1;
        }

        String nickName = Constants.nickNames.get(randomNumber);
        int randomCount = (int)(Math.random() * 1000000);
        this.nickName = nickName + randomCount;

    }

    public boolean isInvisibleOnline() {
        return invisibleOnline;
    }

    public void setInvisibleOnline(boolean invisibleOnline) {
        this.invisibleOnline = invisibleOnline;
    }

    /**
     * In testing mode this reports true whatever the stored flag says; the stored flag is still
     * what gets written to the file.
     */
    public boolean isProVersion() {
        if (isTesting()) {
            return true;
        }
        return proVersion;
    }

    public void setProVersion(boolean proVersion) {
        this.proVersion = proVersion;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public Instant getPurchaseTimestamp() {
        return purchaseTimestamp;
    }

    public void setPurchaseTimestamp(Instant purchaseTimestamp) {
        this.purchaseTimestamp = purchaseTimestamp;
    }

    public int getRateUsDialogLaterClicks() {
        return rateUsDialogLaterClicks;
    }

    public void setRateUsDialogLaterClicks(int rateUsDialogLaterClicks) {
        this.rateUsDialogLaterClicks = rateUsDialogLaterClicks;
    }

    public int getRateUsDialogRateUsClicks() {
        return rateUsDialogRateUsClicks;
    }

    public void setRateUsDialogRateUsClicks(int rateUsDialogRateUsClicks) {
        this.rateUsDialogRateUsClicks = rateUsDialogRateUsClicks;
    }

    public int getLikeUsDialogLikeUsClicks() {
        return likeUsDialogLikeUsClicks;
    }

    public void setLikeUsDialogLikeUsClicks(int likeUsDialogLikeUsClicks) {
        this.likeUsDialogLikeUsClicks = likeUsDialogLikeUsClicks;
    }

    public int getLikeUsDialogShareClicks() {
        return likeUsDialogShareClicks;
    }

    public void setLikeUsDialogShareClicks(int likeUsDialogShareClicks) {
        this.likeUsDialogShareClicks = likeUsDialogShareClicks;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isStayAnonymous() {
        return stayAnonymous;
    }

    public void setStayAnonymous(boolean stayAnonymous) {
        this.stayAnonymous = stayAnonymous;
    }

    public String getPublicFirstName() {
        return publicFirstName;
    }

    public void setPublicFirstName(String publicFirstName) {
        this.publicFirstName = publicFirstName;
    }

    public String getPublicPhotoUrl() {
        return publicPhotoUrl;
    }

    public void setPublicPhotoUrl(String publicPhotoUrl) {
        this.publicPhotoUrl = publicPhotoUrl;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    /**
     * Static, so it applies to every instance, including one rebuilt after init.
     */
    public static boolean isTesting() {
        return sTesting;
    }

    /**
     * Set before any preferences write whose remote save should be skipped, since the write checks
     * the flag after the local file is saved.
     */
    public static void setTesting(boolean sTesting) {
        Datastore.sTesting = sTesting;
    }

    public boolean isChild() {
        return isChild;
    }

    public void setChild(boolean child) {
        isChild = child;
    }

    public boolean isOptOutOfPersonalisedAds() {
        return optOutOfPersonalisedAds;
    }

    public void setOptOutOfPersonalisedAds(boolean optOutOfPersonalisedAds) {
        this.optOutOfPersonalisedAds = optOutOfPersonalisedAds;
    }

    public int getInterstitialAdShownCount() {
        return interstitialAdShownCount;
    }

    public void setInterstitialAdShownCount(int interstitialAdShownCount) {
        this.interstitialAdShownCount = interstitialAdShownCount;
    }

    public long getAdRevenue() {
        return adRevenue;
    }

    public void setAdRevenue(long adRevenue) {
        this.adRevenue = adRevenue;
    }
}
