/*
 * Produces a coaching message for the move a player is about to make on a 3x3 or 5x5 tic-tac-toe
 * board. getMessage reads the board before the move is placed and splits it into the player's
 * cells, the opponent's cells and the free cells, which are marked -1. It then runs a fixed
 * sequence of checks and returns the text of the first one that applies, or an empty string if
 * none does. Static tables, built once when the class loads, hold the message variants and the
 * recommended replies to each opening. Private helpers test the win lines from Constants for
 * completions, threats, block cells and fork setups. The game type and board width come from the
 * Datastore singleton, so it must already hold the current game.
 */
package com.tortevia.tictactoenew;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances hold no fields of their own; every table is static and shared by all callers.
 */
public class Tutor {

    // tutor messages
    public static final String FIRST_MOVE_BEST_DEFENCE = "FirstMoveBestDefence";
    public static final String FIRST_MOVE_BAD_DEFENCE = "FirstMoveBadDefence";
    public static final String FORK_SETUP_CREATED = "ForkSetupCreated";
    public static final String FORK_SETUP_MISSED = "ForkSetupMissed";
    public static final String VICTORY = "Victory";
    public static final String MISSED_OPPORTUNITY = "MissedOpportunity";
    public static final String THREAT_NOT_NEUTRALIZED = "ThreatNotNeutralized";
    public static final String FORKED = "Forked";
    public static final String FORK_CREATED = "ForkCreated";
    public static final String THREAT_NEUTRALIZED = "ThreatNeutralized";
    public static final String FORK_MISSED = "ForkMissed";
    public static final String COUNTER_FORK_CREATED = "CounterForkCreated";
    public static final String COUNTER_FORK_NOT_BLOCKED = "CounterForkNotBlocked";
    public static final String OPPONENT_FORK_NOT_BLOCKED = "OpponentForkNotBlocked";
    public static final String OPPONENT_FORK_BLOCKED = "OpponentForkBlocked";
    public static final String THREAT_CREATED = "ThreatCreated";
    /**
     * These four are literal labels, not map keys. getMovesMessage puts one of them in front of
     * the list of cell names, using the singular form when exactly one cell remains after the
     * current move is removed.
     */
    public static final String BEST_MOVE = "Best move: ";
    public static final String BEST_MOVES = "Best moves: ";
    public static final String OTHER_GOOD_MOVE = "Other good move: ";
    public static final String OTHER_GOOD_MOVES = "Other good moves: ";

    //map that holds different messages that will be displayed based on the type of message, e.g. positive, negative and other specific details.
    public static Map<String, List<String>> messageTypeVsMessagesMap = new LinkedHashMap<>();

    // number of message variants per message type
    public static int numOfMessages = 2;

    static {
        // Each variant is a string resource id written in decimal, then a colon, then an emoji
        // suffix. getMessage splits at the colon and parses the id back, so the part before the
        // colon must stay a plain integer. Every type gets exactly numOfMessages entries, because
        // the random index is drawn over that range.
        messageTypeVsMessagesMap.put(FIRST_MOVE_BEST_DEFENCE, new ArrayList<>());
        messageTypeVsMessagesMap.get(FIRST_MOVE_BEST_DEFENCE).add(R.string.FIRST_MOVE_BEST_DEFENCE_1 + ": \ud83d\udc4f ");
        messageTypeVsMessagesMap.get(FIRST_MOVE_BEST_DEFENCE).add(R.string.FIRST_MOVE_BEST_DEFENCE_2 + ": \ud83d\udc4d ");

        messageTypeVsMessagesMap.put(FIRST_MOVE_BAD_DEFENCE, new ArrayList<>());
        messageTypeVsMessagesMap.get(FIRST_MOVE_BAD_DEFENCE).add(R.string.FIRST_MOVE_BAD_DEFENCE_1 + ": \ud83d\udc47 ");
        messageTypeVsMessagesMap.get(FIRST_MOVE_BAD_DEFENCE).add(R.string.FIRST_MOVE_BAD_DEFENCE_2 + ": \ud83d\udc47 ");

        messageTypeVsMessagesMap.put(FORK_SETUP_CREATED, new ArrayList<>());
        messageTypeVsMessagesMap.get(FORK_SETUP_CREATED).add(R.string.FORK_SETUP_CREATED_1 + ": \ud83d\udc4f ");
        messageTypeVsMessagesMap.get(FORK_SETUP_CREATED).add(R.string.FORK_SETUP_CREATED_2 + ": \ud83d\udc4d ");

        messageTypeVsMessagesMap.put(FORK_SETUP_MISSED, new ArrayList<>());
        messageTypeVsMessagesMap.get(FORK_SETUP_MISSED).add(R.string.FORK_SETUP_MISSED_1 + ": \ud83d\udc47 ");
        messageTypeVsMessagesMap.get(FORK_SETUP_MISSED).add(R.string.FORK_SETUP_MISSED_2 + ": \ud83d\udc47 ");

        messageTypeVsMessagesMap.put(MISSED_OPPORTUNITY, new ArrayList<>());
        messageTypeVsMessagesMap.get(MISSED_OPPORTUNITY).add(R.string.MISSED_OPPORTUNITY_1 + ": \ud83d\udc47 ");
        messageTypeVsMessagesMap.get(MISSED_OPPORTUNITY).add(R.string.MISSED_OPPORTUNITY_2 + ": \ud83d\udc47 ");

        messageTypeVsMessagesMap.put(THREAT_NOT_NEUTRALIZED, new ArrayList<>());
        messageTypeVsMessagesMap.get(THREAT_NOT_NEUTRALIZED).add(R.string.THREAT_NOT_NEUTRALIZED_1 + ": \ud83d\udc47 ");
        messageTypeVsMessagesMap.get(THREAT_NOT_NEUTRALIZED).add(R.string.THREAT_NOT_NEUTRALIZED_2 + ": \ud83d\udc47 ");

        messageTypeVsMessagesMap.put(FORKED, new ArrayList<>());
        messageTypeVsMessagesMap.get(FORKED).add(R.string.FORKED_1 + ": \ud83e\udd37 ");
        messageTypeVsMessagesMap.get(FORKED).add(R.string.FORKED_2 + ": \ud83e\udd37 ");

        messageTypeVsMessagesMap.put(FORK_CREATED, new ArrayList<>());
        messageTypeVsMessagesMap.get(FORK_CREATED).add(R.string.FORK_CREATED_1 + ": \ud83d\udc4f ");
        messageTypeVsMessagesMap.get(FORK_CREATED).add(R.string.FORK_CREATED_2 + ": \ud83d\udc4d ");

        messageTypeVsMessagesMap.put(FORK_MISSED, new ArrayList<>());
        messageTypeVsMessagesMap.get(FORK_MISSED).add(R.string.FORK_MISSED_1 + ": \ud83d\udc47 ");
        messageTypeVsMessagesMap.get(FORK_MISSED).add(R.string.FORK_MISSED_2 + ": \ud83d\udc47 ");

        messageTypeVsMessagesMap.put(COUNTER_FORK_CREATED, new ArrayList<>());
        messageTypeVsMessagesMap.get(COUNTER_FORK_CREATED).add(R.string.COUNTER_FORK_CREATED_1 + ": \ud83d\udc4f ");
        messageTypeVsMessagesMap.get(COUNTER_FORK_CREATED).add(R.string.COUNTER_FORK_CREATED_2 + ": \ud83d\udc4d ");

        messageTypeVsMessagesMap.put(COUNTER_FORK_NOT_BLOCKED, new ArrayList<>());
        messageTypeVsMessagesMap.get(COUNTER_FORK_NOT_BLOCKED).add(R.string.COUNTER_FORK_NOT_BLOCKED_1 + ": \ud83e\udd37 ");
        messageTypeVsMessagesMap.get(COUNTER_FORK_NOT_BLOCKED).add(R.string.COUNTER_FORK_NOT_BLOCKED_2 + ": \ud83e\udd37 ");

        messageTypeVsMessagesMap.put(OPPONENT_FORK_NOT_BLOCKED, new ArrayList<>());
        messageTypeVsMessagesMap.get(OPPONENT_FORK_NOT_BLOCKED).add(R.string.OPPONENT_FORK_NOT_BLOCKED_1 + ": \ud83d\udc47 ");
        messageTypeVsMessagesMap.get(OPPONENT_FORK_NOT_BLOCKED).add(R.string.OPPONENT_FORK_NOT_BLOCKED_2 + ": \ud83d\udc47 ");

        messageTypeVsMessagesMap.put(OPPONENT_FORK_BLOCKED, new ArrayList<>());
        messageTypeVsMessagesMap.get(OPPONENT_FORK_BLOCKED).add(R.string.OPPONENT_FORK_BLOCKED_1 + ": \ud83d\udc4f ");
        messageTypeVsMessagesMap.get(OPPONENT_FORK_BLOCKED).add(R.string.OPPONENT_FORK_BLOCKED_2 + ": \ud83d\udc4d ");

        messageTypeVsMessagesMap.put(THREAT_CREATED, new ArrayList<>());
        messageTypeVsMessagesMap.get(THREAT_CREATED).add(R.string.THREAT_CREATED_1 + ": \ud83d\udc4d ");
        messageTypeVsMessagesMap.get(THREAT_CREATED).add(R.string.THREAT_CREATED_2 + ": \ud83d\udc4f ");

        messageTypeVsMessagesMap.put(THREAT_NEUTRALIZED, new ArrayList<>());
        messageTypeVsMessagesMap.get(THREAT_NEUTRALIZED).add(R.string.THREAT_NEUTRALIZED_1 + ": \ud83d\udc4f ");
        messageTypeVsMessagesMap.get(THREAT_NEUTRALIZED).add(R.string.THREAT_NEUTRALIZED_2 + ": \ud83d\udc4d ");

        messageTypeVsMessagesMap.put(VICTORY, new ArrayList<>());
        messageTypeVsMessagesMap.get(VICTORY).add(R.string.VICTORY_1 + ": \ud83e\udd73 ");
        messageTypeVsMessagesMap.get(VICTORY).add(R.string.VICTORY_2 + ": \ud83c\udf89  \ud83c\udf8a ");
    }

    /**
     * For each board type, maps the opponent's opening cell to the replies counted as the best
     * defence; an opening missing from the map skips the first-defence check.
     */
    public static Map<GameType, Map<Integer, List<Integer>>> firstMoveBestDefenceMap = new LinkedHashMap<>();

    static {

        firstMoveBestDefenceMap.put(GameType.THREE_CROSS_THREE, new LinkedHashMap<>());
        Map<Integer, List<Integer>> defenceMap = firstMoveBestDefenceMap.get(GameType.THREE_CROSS_THREE);
        // A corner opening on 3x3 is answered only by the centre, so each corner maps to a
        // one-element list.
        for (Integer cornerPosition : Constants.CORNER_POSITIONS_FOR_3x3) {
            defenceMap.put(cornerPosition, Arrays.asList(Constants.CENTER_POSITION_FOR_3x3));
        }
        // A centre opening is answered by any corner, so the whole corner list becomes the reply
        // list.
        defenceMap.put(Constants.CENTER_POSITION_FOR_3x3, Constants.CORNER_POSITIONS_FOR_3x3);
        // Side openings come from a ready-made table in Constants, and putAll adds those entries
        // after the corner and centre entries.
        defenceMap.putAll(Constants.SIDE_POSITION_FIRST_DEFENCE_MAP_3x3);

        firstMoveBestDefenceMap.put(GameType.FIVE_CROSS_FIVE, new LinkedHashMap<>());
        defenceMap = firstMoveBestDefenceMap.get(GameType.FIVE_CROSS_FIVE);
        // The 5x5 table mirrors the 3x3 one on the inner ring: inner corners map to the centre,
        // the centre maps to the inner corners, and inner sides come from Constants.
        for (Integer cornerPosition : Constants.INNER_CORNER_POSITIONS_FOR_5x5) {
            defenceMap.put(cornerPosition, Arrays.asList(Constants.CENTER_POSITION_FOR_5x5));
        }
        defenceMap.put(Constants.CENTER_POSITION_FOR_5x5, Constants.INNER_CORNER_POSITIONS_FOR_5x5);
        defenceMap.putAll(Constants.INNER_SIDE_POSITION_FIRST_DEFENCE_MAP_5x5);

    }

    /**
     * Checks run in priority order and the first match returns, so moving a block changes which
     * message wins. currentMove is not yet on the board, which is why an empty player list means
     * this is the player's first move, and why currentMove still appears among the free cells.
     */
    public String getMessage(int[] board, int currentMove, int playerMarker, int opponentMarker, Resources resources) {
        List<Integer> playerPositions = Utils.getCellPositions(playerMarker, board);
        List<Integer> opponentPositions = Utils.getCellPositions(opponentMarker, board);
        List<Integer> availableSpotsOnBoard = Utils.getCellPositions(-1, board);
        GameType gameType = Datastore.getInstance().getCurrentGameType();

        String message = "";
        // Gives 0 to 9; the later tests on values below 7 show the praise messages for seven of
        // those ten values and stay silent otherwise.
        int randomInt = (int) (Math.random() * 10);

        boolean isFirstMoveByPlayer = playerPositions.isEmpty();

        //handle 1st defence
        if(opponentPositions.size() == 1 && isFirstMoveByPlayer
                && firstMoveBestDefenceMap.get(gameType).containsKey(opponentPositions.get(0))) {
            // The player is answering a single opening move. Taking a listed reply earns praise
            // plus any other listed replies; any other move earns a warning plus the full list.
            List<Integer> goodDefendingMoves = firstMoveBestDefenceMap.get(gameType).get(opponentPositions.get(0));
            Integer tentativeMove = currentMove;
            if (goodDefendingMoves.contains(tentativeMove)) {
                message = getMessage(FIRST_MOVE_BEST_DEFENCE, resources) + getMovesMessage(goodDefendingMoves, tentativeMove, OTHER_GOOD_MOVE, OTHER_GOOD_MOVES);
            } else {
                message = getMessage(FIRST_MOVE_BAD_DEFENCE, resources) + getMovesMessage(goodDefendingMoves, tentativeMove, BEST_MOVE, BEST_MOVES);
            }
            return message;
        }

        List<Integer> moves = new ArrayList<>();
        // One mark each means this is the player's second move, after opening first. The opening
        // tables in Constants give the follow-ups that set up a fork against the opponent's reply.
        if(playerPositions.size() == 1 && opponentPositions.size() == 1) {
            Integer playerCurrentPosition = playerPositions.get(0);
            Integer opponentsLastPosition = opponentPositions.get(0);
            if(Datastore.getInstance().getCurrentGameType() == GameType.THREE_CROSS_THREE) {
                if (Constants.CORNER_POSITIONS_FOR_3x3.contains(playerCurrentPosition)) {
                    if (Constants.CORNER_POSITIONS_FOR_3x3.contains(opponentsLastPosition)) {
                        moves = Constants.CORNER_OPENING_CORNER_DEFENSE_FORK_SETUP_MAP_3x3.get(playerCurrentPosition).get(opponentsLastPosition);
                    } else if (Constants.SIDE_POSITIONS_FOR_3x3.contains(opponentsLastPosition)) {
                        moves = Constants.CORNER_OPENING_SIDE_DEFENSE_FORK_SETUP_MAP_3x3.get(playerCurrentPosition).get(opponentsLastPosition);
                    }
                } else if (Constants.CENTER_POSITION_FOR_3x3.equals(playerCurrentPosition)) {
                    if (Constants.SIDE_POSITIONS_FOR_3x3.contains(opponentsLastPosition)) {
                        moves = Constants.CENTER_OPENING_SIDE_DEFENSE_FORK_SETUP_MAP_3x3.get(opponentsLastPosition);
                    }
                } else if (Constants.SIDE_POSITIONS_FOR_3x3.contains(playerCurrentPosition)) {
                    // Here the side-opening table is consulted only after confirming it has an
                    // entry for the opponent's reply, so uncovered replies leave moves empty.
                    if (Constants.SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_3x3.get(playerCurrentPosition).keySet().contains(opponentsLastPosition)) {
                        moves = Constants.SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_3x3.get(playerCurrentPosition).get(opponentsLastPosition);
                    }
                }
            } else {
                if (Constants.INNER_CORNER_POSITIONS_FOR_5x5.contains(playerCurrentPosition)) {
                    if (Constants.INNER_CORNER_POSITIONS_FOR_5x5.contains(opponentsLastPosition)) {
                        moves = Constants.INNER_CORNER_OPENING_INNER_CORNER_DEFENSE_FORK_SETUP_MAP_5x5.get(playerCurrentPosition).get(opponentsLastPosition);
                    } else if (Constants.INNER_SIDE_POSITIONS_FOR_5x5.contains(opponentsLastPosition)) {
                        moves = Constants.INNER_CORNER_OPENING_INNER_SIDE_DEFENSE_FORK_SETUP_MAP_5x5.get(playerCurrentPosition).get(opponentsLastPosition);
                    }
                } else if (Constants.CENTER_POSITION_FOR_5x5.equals(playerCurrentPosition)) {
                    if(Constants.INNER_SIDE_POSITIONS_FOR_5x5.contains(opponentsLastPosition)) {
                        moves = Constants.CENTER_OPENING_INNER_SIDE_DEFENSE_FORK_SETUP_MAP_5x5.get(opponentsLastPosition);
                    }
                } else if (Constants.INNER_SIDE_POSITIONS_FOR_5x5.contains(playerCurrentPosition)) {
                    if (Constants.INNER_SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_5x5.get(playerCurrentPosition).keySet().contains(opponentsLastPosition)) {
                        moves = Constants.INNER_SIDE_OPENING_BAD_DEFENSE_FORK_SETUP_MAP_5x5.get(playerCurrentPosition).get(opponentsLastPosition);
                    }
                }
            }
            // An empty list means no table covers this pair of opening moves, and evaluation falls
            // through to the general checks below.
            if(moves.size() > 0) {
                if (moves.contains(currentMove)) {
                    message = getMessage(FORK_SETUP_CREATED, resources) + getMovesMessage(moves, currentMove, OTHER_GOOD_MOVE, OTHER_GOOD_MOVES);
                } else {
                    message = getMessage(FORK_SETUP_MISSED, resources) + getMovesMessage(moves, currentMove, BEST_MOVE, BEST_MOVES);
                }
                return message;
            }
        }


        // don't process if victory
        if(anyImmediateCompletion(playerPositions,currentMove)) {
            message = getMessage(VICTORY, resources);
            return message;
        }



        // check if player missed a good immediate victory move
        boolean foundMovesMissed = false;
        moves = new ArrayList<>();
        // Collects every other free cell that would have won immediately. currentMove is excluded
        // because the previous check has already shown it does not win.
        for(Integer freePosition : availableSpotsOnBoard) {
            if(! freePosition.equals(currentMove) && anyImmediateCompletion(playerPositions, freePosition)) {
                moves.add(freePosition);
                foundMovesMissed = true;
            }
        }

        if(foundMovesMissed) {
            message = getMessage(MISSED_OPPORTUNITY,resources) + getMovesMessage(moves, currentMove, BEST_MOVE, BEST_MOVES);
            return message;
        }

        moves.clear();
        boolean opponentAboutToWin = false;
        // Collects the free cells where the opponent could complete a line on their next turn;
        // currentMove is included, since taking one of these cells blocks it.
        for(Integer freePosition : availableSpotsOnBoard) {
            if(anyImmediateCompletion(opponentPositions, freePosition)) {
                opponentAboutToWin = true;
                moves.add(freePosition);
            }
        }
        if(opponentAboutToWin) {
            // Two or more opponent winning cells cannot all be blocked by one move, so only the
            // forked message is shown, with no suggestions.
            if(moves.size() > 1) {
                message = getMessage(FORKED,resources);
                return message;
            } else if(moves.size() == 1 && moves.get(0) != currentMove) {
                message = getMessage(THREAT_NOT_NEUTRALIZED,resources) + getMovesMessage(moves, currentMove, BEST_MOVE, BEST_MOVES);
                return message;
            }
        }

        // check if the move blocks the opponent's immediate win
        boolean counterOpponentThreatMove = anyImmediateCompletion(opponentPositions, currentMove);
        // A fork takes precedence over a plain block; a move that both blocks and forks gets the
        // counter-fork message.
        boolean isForkMove = Utils.isMoveAFork(playerPositions, availableSpotsOnBoard,currentMove);
        if(isForkMove) {
            message = getMessage((counterOpponentThreatMove ? COUNTER_FORK_CREATED : FORK_CREATED),resources);
            return message;
        }

        // A blocking move that is not a fork returns here even when randomInt suppresses the
        // message, so the later fork checks never run for it.
        if(counterOpponentThreatMove) {
            if(randomInt < 7) {
                message = getMessage(THREAT_NEUTRALIZED,resources);
            }
            return message;
        }



        // check if missed a chance to immediately fork the opponent
        boolean missedOpportunityToFork = false;
        moves.clear();
        // Lists every other free cell that would have forked, so the player is shown what they
        // missed.
        for(Integer freeMove : availableSpotsOnBoard) {
            if(freeMove != currentMove && Utils.isMoveAFork(playerPositions, availableSpotsOnBoard, freeMove)) {
                moves.add(freeMove);
                missedOpportunityToFork = true;
            }
        }

        if(missedOpportunityToFork) {
            message = getMessage(FORK_MISSED,resources) + getMovesMessage(moves, currentMove, BEST_MOVE, BEST_MOVES);
            return message;
        }

        // check if the move creates exactly one winning threat
        int desiredExistingCompletion = Constants.getWinStates(Datastore.getInstance().getCurrentGameType()).get(0).size() - 1;
        // Exactly one new threat forces the opponent to block at one known cell. If that forced
        // block is itself a fork for the opponent, the threat has backfired.
        if(getNumberOfImmediateCompletion(playerPositions,availableSpotsOnBoard,currentMove, desiredExistingCompletion) == 1) {
            if(Utils.isMoveAFork(opponentPositions,availableSpotsOnBoard,getPotentialBlockMoveByOpponent(playerPositions,availableSpotsOnBoard,currentMove))) {
                message = getMessage(COUNTER_FORK_NOT_BLOCKED, resources);
                return message;
            } else if(randomInt < 7) {
                message = getMessage(THREAT_CREATED, resources);
                return message;
            }
            // With one threat and randomInt of 7 or more, an empty message is returned and the
            // later checks are skipped.
            return message;
        }

        // check if the opponent can fork in the next move
        int countOfForkPosition = 0;
        int lastForkPosition = -1;
        // Counts the free cells where the opponent could fork next turn and remembers the last
        // such cell.
        for(Integer freeMove : availableSpotsOnBoard) {
            if(Utils.isMoveAFork(opponentPositions, availableSpotsOnBoard, freeMove)) {
                countOfForkPosition ++;
                lastForkPosition = freeMove;
            }
        }
        // With exactly one fork cell, the move is judged against that cell plus every cell the
        // opponent would threaten from it, since occupying any of them disturbs the fork. With two
        // or more fork cells there is no single defence, so this check is skipped.
        if(countOfForkPosition == 1) {
            List<Integer> winningMoves = getWinMoves(opponentPositions, availableSpotsOnBoard, lastForkPosition);
            moves.clear();
            moves.add(lastForkPosition);
            moves.addAll(winningMoves);
            if(! moves.contains(currentMove)) {
                message = getMessage(OPPONENT_FORK_NOT_BLOCKED, resources) + getMovesMessage(moves,currentMove,BEST_MOVE,BEST_MOVES);
                return message;
            } else if(randomInt < 7) {
                // The current move is removed before listing, so only the alternatives are shown
                // as other good moves.
                moves.remove(Integer.valueOf(currentMove));
                message = getMessage(OPPONENT_FORK_BLOCKED,resources) + getMovesMessage(moves,currentMove,OTHER_GOOD_MOVE,OTHER_GOOD_MOVES);
                return message;
            }
        }


        // fork setups are only evaluated on the 5x5 board
        if(Datastore.getInstance().getCurrentGameType() == GameType.FIVE_CROSS_FIVE) {
            // A fork setup is only judged when the opponent has no fork available, because
            // answering that takes priority.
            boolean opponentCanFork = false;
            for (Integer freeMove : availableSpotsOnBoard) {
                if (Utils.isMoveAFork(opponentPositions, availableSpotsOnBoard, freeMove)) {
                    opponentCanFork = true;
                    break;
                }
            }
            if (!opponentCanFork) {  // Possible Fork Setup
                if (isTheMoveAForkSetup(playerPositions, availableSpotsOnBoard, currentMove)) {
                    message = getMessage(FORK_SETUP_CREATED, resources);
                    return message;
                } else {
                    boolean missedForkSetup = false;
                    moves = new ArrayList<>();
                    for (Integer freeMove : availableSpotsOnBoard) {
                        // Every free cell other than currentMove is tested; currentMove has just
                        // been shown not to be a setup.
                        if (freeMove != currentMove) {
                            if (isTheMoveAForkSetup(playerPositions, availableSpotsOnBoard, freeMove)) {
                                missedForkSetup = true;
                                moves.add(freeMove);
                            }
                        }
                    }
                    if (missedForkSetup) {
                        message = getMessage(FORK_SETUP_MISSED, resources) + getMovesMessage(moves, currentMove, BEST_MOVE, BEST_MOVES);
                        return message;
                    }
                }
            }
        }

        // no tutor message
        return message;
    }


    /**
     * Returns the bare type key when resources is null. Otherwise it picks one stored variant at
     * random, looks up the resource id found before the colon, and appends the emoji suffix found
     * after it, passed through EmojiConstants.
     */
    private  String getMessage(final String messageType, Resources resources) {
        // without resources the message type itself is returned
        if(resources == null) {
            return  messageType;
        } else {
            // With numOfMessages of 2 the index is 0 or 1, so each list must hold at least that
            // many entries.
            int randomIndex = (int) (Math.random() * numOfMessages);
            if(randomIndex == numOfMessages) {
                randomIndex --;
            }
            String message = messageTypeVsMessagesMap.get(messageType).get(randomIndex);
            String[] messageParts = message.split(":");
            return resources.getString(Integer.valueOf(messageParts[0])) + EmojiConstants.getEmojiBasedOnAndroidSDKSupport(messageParts[1]);
        }
    }


    /**
     * Works on a copy so the caller's list is left unchanged, and removes currentMove by value. An
     * empty result gives "" so no label is shown. For example, moves [0, 4, 8] with current 4 on
     * 3x3 give two newlines, then the plural label, then "a1 c3 ".
     */
    public static String getMovesMessage(List<Integer> moves, Integer currentMove, String singularDescription, String pluralDescription) {
        List<Integer> tempMoves = new ArrayList<>(moves);
        tempMoves.remove(currentMove);

        if(tempMoves.isEmpty()) {
            return  "";
        }

        StringBuilder message = new StringBuilder();
        message.append("\n\n");

        // The count after removal decides the label, so two suggestions that include the current
        // move still read as singular.
        message.append(tempMoves.size() == 1 ? singularDescription : pluralDescription);
        for(Integer tempMove : tempMoves) {
            message.append(getPositionIdentifier(tempMove)).append(" ");
        }
        return message.toString();
    }


    /**
     * Turns a row-major cell index into a column letter and a 1-based row number. For example, 7
     * on a 3-wide board is column 7 % 3 = 1 ("b") and row 7 / 3 + 1 = 3, giving "b3". Only five
     * letters exist, which covers boards up to 5 wide.
     */
    private static String getPositionIdentifier(int position) {
        Map<Integer, String> numToLetterMap = new LinkedHashMap();
        numToLetterMap.put(0, "a");
        numToLetterMap.put(1, "b");
        numToLetterMap.put(2,"c");
        numToLetterMap.put(3,"d");
        numToLetterMap.put(4,"e");

        int columnIndex = position % Datastore.getInstance().getNumOfLines();
        int rowNumber = (position / Datastore.getInstance().getNumOfLines()) + 1;
        return numToLetterMap.get(columnIndex) + rowNumber;
    }


    /**
     * True when adding move to the given cells would fill every cell of at least one win line; the
     * caller's list is copied, never changed.
     */
    private boolean anyImmediateCompletion(List<Integer> moves, Integer move) {
        List<Integer> tempMoves = new ArrayList<>(moves);
        tempMoves.add(move);
        for(List<Integer> line : Constants.getWinStates(Datastore.getInstance().getCurrentGameType())) {
            if(tempMoves.containsAll(line)) {
                return true;
            }
        }
        return false;
    }


    private int getNumberOfImmediateCompletion(List<Integer> moves, List<Integer> availableMoves, int currentMove, int desiredExistingCompletion) {
        int count = 0;
        List<Integer> tempMoves = new ArrayList<>(moves);
        tempMoves.add(currentMove);
        for(List<Integer> line : Constants.getWinStates(Datastore.getInstance().getCurrentGameType())) {
            // Only lines through the new cell matter, so lines that already qualified before the
            // move are not counted again.
            if(! line.contains(currentMove)) {
                continue;
            }
            List<Integer> tempMovesCtrl = new ArrayList<>(line);
            // retainAll leaves the line cells the player would hold; the removeAll copy below
            // leaves the cells still needed, which must all be free, so lines the opponent has
            // touched fail.
            tempMovesCtrl.retainAll(tempMoves);
            List<Integer> tempMovesOtherThanCtrl = new ArrayList<>(line);
            tempMovesOtherThanCtrl.removeAll(tempMoves);
            if(tempMovesCtrl.size() == desiredExistingCompletion && (tempMovesOtherThanCtrl.isEmpty() || availableMoves.containsAll(tempMovesOtherThanCtrl))) {
                count ++;
            }
        }
        return count;
    }


    /**
     * Finds the cell the opponent would have to take to stop the line that currentMove brings one
     * short of completion. It returns the open cell of the first such line in win-state order, or
     * -1 if there is none.
     */
    private int getPotentialBlockMoveByOpponent(List<Integer> moves, List<Integer> availableMoves, Integer currentMove) {
        List<Integer> tempMoves = new ArrayList<>(moves);
        tempMoves.add(currentMove);
        int desiredExistingCompletion = Constants.getWinStates(Datastore.getInstance().getCurrentGameType()).get(0).size() - 1;
        for(List<Integer> line : Constants.getWinStates(Datastore.getInstance().getCurrentGameType())) {
            if (!line.contains(currentMove)) {
                continue;
            }
            List<Integer> tempMovesCtrl = new ArrayList<>(line);
            tempMovesCtrl.retainAll(tempMoves);
            List<Integer> tempMovesOtherThanCtrl = new ArrayList<>(line);
            tempMovesOtherThanCtrl.removeAll(tempMoves);
            // Because the held count equals line length minus one, the cells still needed number
            // exactly one, so get(0) is that block cell.
            if (tempMovesCtrl.size() == desiredExistingCompletion && availableMoves.containsAll(tempMovesOtherThanCtrl)) {
                return tempMovesOtherThanCtrl.get(0);
            }
        }
        return -1;
    }


    /**
     * Lists the cells that would complete a line if the given player also held currentMove. In
     * each line through currentMove, the player's cells and currentMove are removed, and a single
     * remaining free cell is a winning follow-up.
     */
    private List<Integer> getWinMoves(List<Integer> moves, List<Integer> availableMoves, Integer currentMove) {
        List<Integer> winningMoves = new ArrayList<>();
        List<Integer> tempMoves;
        for(List<Integer> line : Constants.getWinStates(Datastore.getInstance().getCurrentGameType())) {
            if(line.contains(currentMove)) {
                tempMoves = new ArrayList<>(line);
                tempMoves.removeAll(moves);
                tempMoves.remove(currentMove);
                // Lines that still contain a cell of the other player keep that cell after
                // removeAll; it is not free, so containsAll rejects the line.
                if(tempMoves.size() == 1 && availableMoves.containsAll(tempMoves)) {
                    winningMoves.add(tempMoves.get(0));
                }
            }
        }
        return winningMoves;
    }


    /**
     * A move counts as a fork setup when at least four lines through it would hold exactly two of
     * the player's cells with the rest free, and, with the move in place, more than one free cell
     * would then be a fork.
     */
    private boolean isTheMoveAForkSetup(List<Integer> moves, List<Integer> availableMoves, Integer currentMove) {
        if(getNumberOfImmediateCompletion(moves,availableMoves,currentMove, 2) < 4) {
            return false;
        }
        List<Integer> tempMoves = new ArrayList<>(moves);
        tempMoves.add(currentMove);
        List<Integer> tempAvailableMoves = new ArrayList<>(availableMoves);
        // The move is taken off the free list before scanning, so it cannot be counted as its own
        // follow-up fork cell.
        tempAvailableMoves.remove(currentMove);
        int numForkSpots = 0;
        for(Integer freePos : tempAvailableMoves) {
            if(Utils.isMoveAFork(tempMoves,tempAvailableMoves,freePos)) {
                numForkSpots ++;
            }
        }
        if(numForkSpots > 1) {
            return true;
        } else {
            return false;
        }
    }

}
