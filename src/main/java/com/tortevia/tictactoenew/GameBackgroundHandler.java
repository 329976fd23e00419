/*
 * Builds a fixed catalogue of game background themes, each bundling a name, a background drawable,
 * a toolbar colour (both as a drawable and as its raw resource id) and a message background, all
 * resolved through the Context given at construction. The themes are kept in an ordered list and
 * in a map keyed by name. getGameBackgroundParameters reads the chosen theme name from the
 * Datastore singleton. It then either picks a random list entry for "Any" or looks the name up in
 * the map. The themes are inner-class instances, so they read the outer context field and must be
 * built after it is set.
 */
package com.tortevia.tictactoenew;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameBackgroundHandler {
    private Context context;

    public GameBackgroundHandler(Context context) {
        // Context must be assigned before init(), because every GameBackgroundParameters
        // constructor called there loads its drawables through this field.
        this.context = context;
        init();
    }

    private List<GameBackgroundParameters> gameBackgroundParametersList;
    private Map<String, GameBackgroundParameters> gameBackgroundParametersMap;

    private void init() {
        gameBackgroundParametersList = new ArrayList<>();
        gameBackgroundParametersList.add(new GameBackgroundParameters("Cyan Gradient",
                R.drawable.game_background1,
                R.color.cyanPrimaryDark,
                R.drawable.message_background));
        gameBackgroundParametersList.add(new GameBackgroundParameters("Magical Paint",
                R.drawable.magical_paint_background,
                R.color.darkFernGreen,
                R.drawable.message_background4
        ));
        gameBackgroundParametersList.add(new GameBackgroundParameters("Solar Symphony",
                R.drawable.solar_symphony_background,
                R.color.deepSkyBlue,
                R.drawable.message_background5
        ));

        // LinkedHashMap keeps the list's order; a repeated name would overwrite the earlier entry.
        gameBackgroundParametersMap = new LinkedHashMap<>();
        for (GameBackgroundParameters gbp : gameBackgroundParametersList) {
            gameBackgroundParametersMap.put(gbp.getGameBackgroundName(), gbp);
        }
    }

    /**
     * Returns a random theme for "Any"; otherwise it returns the theme whose name equals the
     * stored value, or null when no theme has that name.
     */
    public GameBackgroundParameters getGameBackgroundParameters() {
        if ("Any".equals(Datastore.getInstance().getGameBackgroundType())) {
            // Math.random() lies in [0, 1), so with three themes the product is below 3 and the
            // cast gives 0, 1 or 2; the check below only clamps the index to the last element.
            int randomInt = (int) (Math.random() * gameBackgroundParametersList.size());
            if (randomInt >= gameBackgroundParametersList.size()) {
                randomInt = gameBackgroundParametersList.size() - 1;
            }
            return gameBackgroundParametersList.get(randomInt);
        }
        return gameBackgroundParametersMap.get(Datastore.getInstance().getGameBackgroundType());
    }



    /**
     * Non-static inner class: each instance uses the enclosing handler's context to turn resource
     * ids into Drawables once, at construction.
     */
    public class GameBackgroundParameters {
        private String gameBackgroundName;
        private Drawable backgroundDrawable;
        private Drawable toolBarColor;
        private int toolBarColorId;
        private Drawable messageBackground;
        
        public GameBackgroundParameters(String gameBackgroundName, int backgroundDrawable, int toolBarColor, int messageBackground) {
            this.gameBackgroundName = gameBackgroundName;
            this.backgroundDrawable = context.getDrawable(backgroundDrawable);
            this.toolBarColor = context.getDrawable(toolBarColor);
            this.toolBarColorId = toolBarColor;
            this.messageBackground = context.getDrawable(messageBackground);
        }

        /**
         * Same as the four-argument form, except that isTiled wraps the background in a
         * TileDrawable.
         */
        public GameBackgroundParameters(String gameBackgroundName, int backgroundDrawable, int toolBarColor, int messageBackground, boolean isTiled) {
            this.gameBackgroundName = gameBackgroundName;
            Drawable bgDrawable = context.getDrawable(backgroundDrawable);
            this.backgroundDrawable = isTiled ? new TileDrawable(bgDrawable) : bgDrawable;
            this.toolBarColor = context.getDrawable(toolBarColor);
            this.toolBarColorId = toolBarColor;
            this.messageBackground = context.getDrawable(messageBackground);
        }

        public String getGameBackgroundName() {
            return gameBackgroundName;
        }

        public Drawable getBackgroundDrawable() {
            return backgroundDrawable;
        }

        public Drawable getToolBarColor() {
            return toolBarColor;
        }

        public int getToolBarColorId() {
            return toolBarColorId;
        }

        public Drawable getMessageBackground() {
            return messageBackground;
        }
    }

}
