package eu.obdalia.lib.message;

import android.view.View;

public class Message {
    CharSequence text;
    int duration;

    /**
     * Both stay null until setAction is called; MessageQueue then uses its default text or
     * listener for whichever one is null.
     */
    String actionText = null;
    View.OnClickListener action = null;

    /**
     * Create new message
     * @param text Message text
     * @param duration Snackbar duration
     */
    public Message(CharSequence text, int duration) {
        this.text = text;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "Message{" +
                "text='" + text + '\'' +
                ", duration=" + duration +
                '}';
    }

    /**
     * Add action to the message.
     * @param action On click listener
     * @param actionText Button text - if null default value will be used. See
     *                   MessageQueue.setDefaultActionText(String).
     */
    public Message setAction(View.OnClickListener action, String actionText) {
        // Returns this so the call can be chained onto the constructor.
        this.action = action;
        this.actionText = actionText;
        return this;
    }
}
