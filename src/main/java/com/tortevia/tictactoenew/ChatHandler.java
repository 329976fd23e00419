/*
 * Runs an in-game chat: a dialog that shows the message history and sends new messages, plus a
 * poll that pulls the current game set's messages from the REST client every second. Sent and
 * received messages share one list, and a UUID set keeps each message in it once, so a sent
 * message the server returns later is not shown twice. The dialog is rebuilt in full from the list
 * each time. While the dialog is closed, new messages make the activity blink its chat button
 * instead.
 */
package com.tortevia.tictactoenew;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortevia.tictactoenew.restClient.ChatMessage;
import com.tortevia.tictactoenew.restClient.TicTacToeRestClient;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class ChatHandler {

    /**
     * Messages longer than this many characters are cut to their first 1024 before sending.
     */
    private static final int MAX_MESSAGE_LENGTH = 1024;

    private final GameActivity gameActivity;
    private final List<ChatMessage> messages;
    /**
     * Holds the UUIDs of every message in messages; the poll checks it so each message is added
     * only once.
     */
    private final HashSet<UUID> messageUuidSet;
    /**
     * Created with no looper argument, so posted work runs on the thread that built this object.
     */
    private final Handler handler;
    private Dialog chatDialog;
    private boolean stop = true;
    private boolean chatDialogOpen = false;

    public ChatHandler(GameActivity gameActivity) {
        this.gameActivity= gameActivity;
        this.messages = new ArrayList<>();
        this.messageUuidSet = new HashSet<>();
        this.handler = new Handler();
    }

    /**
     * Builds a new dialog on each call. The dialog is not cancelable, so back presses and outside
     * touches do not close it, and only the dismiss button does. Focus is requested in a posted
     * task so that it runs after the current work finishes.
     */
    public void handle() {
        chatDialogOpen = true;
        chatDialog = new Dialog(gameActivity);
        chatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chatDialog.setCancelable(false);
        chatDialog.setContentView(R.layout.chat_dialog);
        populateChatDialogBody();
        EditText chatInput = chatDialog.findViewById(R.id.chatInput);
        chatInput.addTextChangedListener(getTextWatcherForChatInput());
        handler.post(() -> chatInput.requestFocus());

        chatDialog.findViewById(R.id.dismissButton).setOnClickListener((view) -> {
            chatDialog.dismiss();
            chatDialogOpen = false;
        });
        Button chatSendButton = chatDialog.findViewById(R.id.sendButton);
        // Send starts disabled; the text watcher enables it once the input holds more than a lone
        // newline.
        chatSendButton.setEnabled(false);
        chatSendButton.setOnClickListener((view) -> handleSend());
        chatDialog.show();
    }

    private void populateChatDialogBody() {
        SpannableStringBuilder chatMessagesStringBuilder = new SpannableStringBuilder();
        messages.stream().forEach(message -> formatAndAppendChatMessage(message,
                chatMessagesStringBuilder));
        ((TextView) chatDialog.findViewById(R.id.dialogBody)).setText(chatMessagesStringBuilder);
        ScrollView messagesScroll = chatDialog.findViewById(R.id.messagesScroll);
        // Scrolling is posted so it runs after the new text is laid out, which leaves the latest
        // message in view.
        messagesScroll.post(() -> {
            messagesScroll.fullScroll(View.FOCUS_DOWN);
            chatDialog.findViewById(R.id.chatInput).requestFocus();
        });
    }

    private void formatAndAppendChatMessage(ChatMessage chatMessage,
                                            SpannableStringBuilder stringBuilder) {
        // Marks where this message's text starts; for sent messages, the opposite-alignment span
        // begins here.
        int spannableStringBuilderLength = stringBuilder.length();
        boolean isReceivedMessage;
        UUID appUuid = Datastore.getInstance().getAppUuid();
        // Without an app UUID, every message is treated as received and shown without a sender
        // name or time.
        if (appUuid == null) {
            isReceivedMessage = true;
        } else {
            isReceivedMessage = !Datastore.getInstance().getAppUuid().equals(
                    chatMessage.getClientAppUuid());
            // Your own name is the public first name when you are not anonymous and that name is
            // set; otherwise it is the nickname. Received messages show the other online player's
            // nickname.
            String msgSenderName = Datastore.getInstance().getNickName();
            if (!Datastore.getInstance().isStayAnonymous() &&
                    !Datastore.getInstance().getPublicFirstName().isEmpty()) {
                msgSenderName = Datastore.getInstance().getPublicFirstName();
            }
            String msgSenderNameToDisplay;
            if (isReceivedMessage) {
                msgSenderNameToDisplay = Datastore.getInstance().getOtherOnlinePlayer().getNickName();
            } else {
                msgSenderNameToDisplay = msgSenderName +
                        (gameActivity.getResources().getString(R.string.youSuffix));
            }
            stringBuilder.append(msgSenderNameToDisplay);
            stringBuilder.setSpan(new ForegroundColorSpan(Color.YELLOW),
                    stringBuilder.length() - msgSenderNameToDisplay.length(), stringBuilder.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            stringBuilder.append(" ").append(" ");
            stringBuilder.append(chatMessage.getCreateTimestamp().atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("HH:mm")));
            // The last five characters are the HH:mm time just appended, e.g. "14:05", which is
            // shown at 70% size.
            stringBuilder.setSpan(new RelativeSizeSpan(.7f), stringBuilder.length() - 5,
                    stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        stringBuilder.append("\n");
        stringBuilder.append(chatMessage.getMessage());
        stringBuilder.append("\n").append("\n");
        if (!isReceivedMessage) {
            stringBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                    spannableStringBuilderLength, stringBuilder.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private TextWatcher getTextWatcherForChatInput() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handleChatInput();
                // Pressing Enter sends: this branch runs when the text is longer than one
                // character and ends with a newline, so a lone newline in an empty box does not
                // send.
                if (s != null && s.length() > 1
                        && "\n".contains(s.subSequence(s.length()-1, s.length()))) {
                    handleSend();
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        };
    }

    private void handleChatInput() {
        EditText chatInput = chatDialog.findViewById(R.id.chatInput);
        String messageInputString;
        if (chatInput.getText() == null) {
            messageInputString = "";
        } else {
            messageInputString = chatInput.getText().toString();
        }
        chatDialog.findViewById(R.id.sendButton).setEnabled(!messageInputString.isEmpty()
                && !("\n".equals(messageInputString)));
    }

    private void handleSend() {
        EditText chatInput = chatDialog.findViewById(R.id.chatInput);
        if (chatInput.getText() != null) {
            // Newlines are removed before the length cap, so for example 1500 characters of text
            // keep only their first 1024.
            String chatMessageInput = chatInput.getText().toString().replaceAll("\n", "");
            if (chatMessageInput.isEmpty()) {
                return;
            }
            chatMessageInput = chatMessageInput.length() > MAX_MESSAGE_LENGTH
                    ? chatMessageInput.substring(0, MAX_MESSAGE_LENGTH)
                    : chatMessageInput;
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setChatMessageUuid(UUID.randomUUID());
            chatMessage.setGameSetUuid(UUID.fromString(
                    Datastore.getInstance().getGameSetDetails().getUuid()));
            chatMessage.setClientAppUuid(Datastore.getInstance().getAppUuid());
            chatMessage.setMessage(chatMessageInput);
            chatMessage.setCreateTimestamp(Instant.now());
            // The message is added locally and its UUID recorded before saving. That way it shows
            // at once, and the poll skips it when the server returns it.
            messages.add(chatMessage);
            messageUuidSet.add(chatMessage.getChatMessageUuid());
            handler.post(() -> TicTacToeRestClient.getInstance().saveChatMessage(chatMessage));
        }
        populateChatDialogBody();
        // Clearing the input fires the watcher again, which disables Send.
        chatInput.setText("");
        chatInput.requestFocus();
    }

    /**
     * Each run requests the set's messages and schedules the next run one second later, whether or
     * not the request has answered. The loop ends only when stop is set.
     */
    private void pollForMessages() {
        if (stop) {
            return;
        }
        TicTacToeRestClient.getInstance().getChatMessages(
                UUID.fromString(Datastore.getInstance().getGameSetDetails().getUuid()),
                (success, result) -> {
                    if (success && !result.isEmpty()) {
                        int prevSize = messages.size();
                        result.stream().filter(chatMessage ->
                                !messageUuidSet.contains(chatMessage.getChatMessageUuid()))
                                .forEach(chatMessage -> {
                                    messages.add(chatMessage);
                                    messageUuidSet.add(chatMessage.getChatMessageUuid());
                        });
                        // The dialog is refreshed, or the chat button blinked, only when at least
                        // one new message arrived.
                        if (messages.size() > prevSize) {
                            handler.post(() -> {
                                if (chatDialogOpen) {
                                    populateChatDialogBody();
                                } else {
                                    gameActivity.blinkChatButton();
                                }
                            });
                        }
                    }

        });
        handler.postDelayed(() -> pollForMessages(), 1000);
    }

    public void stopPolling() {
        stop = true;
    }

    public void startPolling() {
        if (stop) {
            stop = false;
            handler.post(() -> pollForMessages());
        }
    }

    public boolean isChatDialogOpen() {
        return chatDialogOpen;
    }

    public void dismissChatDialogIfOpen() {
        if (chatDialogOpen) {
            // The flag is cleared at once, while the dismiss itself is posted to the handler.
            handler.post(() -> chatDialog.dismiss());
            chatDialogOpen = false;
        }
    }
}
