/*
 * Holds space-padded emoji strings and picks a fallback for the running device. Each emoji is
 * registered in one map with the lowest Android SDK level the code treats as able to draw it, and
 * some are also in a second map with a replacement. getEmojiBasedOnAndroidSDKSupport reads both
 * maps and the device's SDK level, so callers should pass these constants themselves rather than
 * building new strings.
 */
package com.tortevia.tictactoenew;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class EmojiConstants {

    /**
     * Most constants carry one leading and one trailing space so they can be concatenated straight
     * into text; lock has none, so lookups must use it unpadded.
     */
    public static final String leftPointingHand = " 👈 ";
    public static final String downPointingHand = " 👇 ";

    public static final String glowingStar = " \uD83C\uDF1F ";

    public static final String confettiBell = " \uD83C\uDF8A ";
    public static final String smilingFace = " \uD83D\uDE0A ";
    public static final String tortoise = " \uD83D\uDC22 ";
    public static final String rabbit = " \uD83D\uDC07 ";
    public static final String clappingHands = " \uD83D\uDC4F ";
    public static final String thumbsUp = " \uD83D\uDC4D ";
    public static final String trophy = " \uD83C\uDFC6 ";

    public static final String partyPoppers = " \uD83C\uDF89 ";
    public static final String sun = " \uD83C\uDF1E ";
    public static final String crescentMoon = " \uD83C\uDF19 ";
    public static final String sparkles = " \u2728 ";

    public static final String superman = " \uD83E\uDDB8\u200D\u2642\uFE0F ";
    public static final String superwoman = " \uD83E\uDDB8\u200D\u2640\uFE0F ";
    public static final String supervillian = " \uD83E\uDDB9 ";

    public static final String jupiter = " \u2643 ";
    public static final String saturn = " \uD83E\uDE90 ";
    public static final String mars = " \u2642 ";
    public static final String venus = " \u2640 ";
    public static final String woman = " \uD83D\uDC69 ";
    public static final String man = " \uD83D\uDC68 ";

    public static final String robot = " \uD83E\uDD16 ";
    public static final String flexingArm = " \uD83D\uDCAA ";
    public static final String lock = "\uD83D\uDD12";

    public static final String videoGameController = " \uD83C\uDFAE ";

    public static final String classicalBuilding = " 🏛️ ";
    public static final String saturnSymbol = " ♄ ";
    public static final String shruggingMan = " 🤷 ";
    public static final String partyingMan = " 🥳 ";
    public static final String bowAndArrow = " 🏹 ";


    /**
     * Keyed by the exact padded string, so a trimmed or differently padded emoji finds no entry.
     * It is filled once by the static block below when the class loads.
     */
    public static final Map<String, Integer> emojiVsSupportStartAndroidSDKMap = new HashMap<>();

    static {
        // Android SDK 14 (4.0) and above except 24 and 23 and 29 and 26
        emojiVsSupportStartAndroidSDKMap.put(clappingHands, 14);
        emojiVsSupportStartAndroidSDKMap.put(thumbsUp, 14);
        emojiVsSupportStartAndroidSDKMap.put(leftPointingHand, 14);
        emojiVsSupportStartAndroidSDKMap.put(downPointingHand, 14);

        emojiVsSupportStartAndroidSDKMap.put(partyPoppers, 14);
        emojiVsSupportStartAndroidSDKMap.put(confettiBell, 14);
        emojiVsSupportStartAndroidSDKMap.put(smilingFace, 14);

        emojiVsSupportStartAndroidSDKMap.put(flexingArm, 14);
        emojiVsSupportStartAndroidSDKMap.put(videoGameController, 14);
        emojiVsSupportStartAndroidSDKMap.put(rabbit, 14);
        emojiVsSupportStartAndroidSDKMap.put(tortoise, 14);
        emojiVsSupportStartAndroidSDKMap.put(robot, 14);

        emojiVsSupportStartAndroidSDKMap.put(sun, 14);
        emojiVsSupportStartAndroidSDKMap.put(crescentMoon, 14);
        emojiVsSupportStartAndroidSDKMap.put(jupiter, 14);
        emojiVsSupportStartAndroidSDKMap.put(mars, 14);
        emojiVsSupportStartAndroidSDKMap.put(venus, 14);
        emojiVsSupportStartAndroidSDKMap.put(man, 14);
        emojiVsSupportStartAndroidSDKMap.put(woman, 14);

        emojiVsSupportStartAndroidSDKMap.put(saturnSymbol, 14);
        emojiVsSupportStartAndroidSDKMap.put(trophy, 14);
        emojiVsSupportStartAndroidSDKMap.put(sparkles, 14);
        emojiVsSupportStartAndroidSDKMap.put(glowingStar, 14);

        emojiVsSupportStartAndroidSDKMap.put(lock, 14);

        // Every entry above 14 has an alternative below, and none of the entries at 14 do, so the
        // method never replaces those.
        emojiVsSupportStartAndroidSDKMap.put(bowAndArrow, 24);

        emojiVsSupportStartAndroidSDKMap.put(partyingMan, 29);

        emojiVsSupportStartAndroidSDKMap.put(shruggingMan, 26);
        emojiVsSupportStartAndroidSDKMap.put(classicalBuilding, 23);
        emojiVsSupportStartAndroidSDKMap.put(superman, 29);
        emojiVsSupportStartAndroidSDKMap.put(superwoman, 29);
        emojiVsSupportStartAndroidSDKMap.put(supervillian, 29);
        emojiVsSupportStartAndroidSDKMap.put(saturn, 29);
    }

    /**
     * Maps an emoji to what is shown instead on older devices. An alternative is returned as is
     * and not checked again, so it should itself be showable at old levels, as smilingFace, man,
     * woman and saturnSymbol are at level 14.
     */
    public static final Map<String, String> emojiAlternativesMap = new HashMap<>();

    static {
        // An empty alternative drops the emoji, padding included, from the caller's text on
        // devices below its level.
        emojiAlternativesMap.put(bowAndArrow, "");
        emojiAlternativesMap.put(partyingMan, smilingFace);
        emojiAlternativesMap.put(shruggingMan, smilingFace);
        emojiAlternativesMap.put(classicalBuilding, "");
        emojiAlternativesMap.put(superman, man);
        emojiAlternativesMap.put(superwoman, woman);
        emojiAlternativesMap.put(supervillian, man);
        emojiAlternativesMap.put(saturn, saturnSymbol);
    }

    public static String getEmojiBasedOnAndroidSDKSupport(String emoji) {
        // Replacement needs all three conditions: the emoji is known, it has an alternative, and
        // the device level is below its start level. For example partyingMan starts at 29, so SDK
        // 28 returns smilingFace while SDK 29 returns partyingMan; any string missing from either
        // map comes back unchanged. The containsKey checks keep the get from unboxing a null.
        if (emojiVsSupportStartAndroidSDKMap.containsKey(emoji) && emojiAlternativesMap.containsKey(emoji) &&
                Build.VERSION.SDK_INT < emojiVsSupportStartAndroidSDKMap.get(emoji)) {
            emoji = emojiAlternativesMap.get(emoji);
        }
        return emoji;
    }
}
