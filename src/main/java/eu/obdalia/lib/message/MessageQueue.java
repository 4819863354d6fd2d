package eu.obdalia.lib.message;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class to handle messages to the user over snack bars.
 */
public class MessageQueue {
    static MessageQueue self;

    /**
     * Held weakly so the static singleton does not keep a finished activity alive. Once cleared,
     * messages wait until setActivity is called again.
     */
    WeakReference<FragmentActivity> actRef;

    ArrayList<Message> queue = new ArrayList<>();

    static String defaultActionText = "OK";
    static View.OnClickListener defaultAction = null;

    static {
        // Make default action which does nothing but close the snackbar.
        defaultAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
    }

    Snackbar visibleSnackBar = null;

    /**
     * Return instance object
     * @return Instance object
     */
    public static MessageQueue getInstance() {
        // First check (no locking)
        if (self != null) {
            return self;
        }

        // Lock for thread safety
        synchronized (MessageQueue.class) {
            // Second check (with locking)
            if (self == null) {
                self = new MessageQueue();
            }
        }
        return self;
    }

    private MessageQueue() {
    }

    /**
     * Remove all queued messages.
     */
    public void clearMessages() {
        queue.clear();
        // Dismissing runs onDismissed, which clears visibleSnackBar and checks the now empty
        // queue.
        if (visibleSnackBar!=null) visibleSnackBar.dismiss();
    }

    /**
     * Shows the message at once if an activity is set and nothing is visible; otherwise it waits
     * in the queue.
     */
    public static void addMessage(Message m) {
        Log.d("MESS", "Add message:" + m);
        MessageQueue self = getInstance();
        self.queue.add(m);
        self.handleMessagesInQueue();
    }

    /**
     * Set activity to which messages will be applied
     * @param act Activity reference
     */
    public void setActivity(FragmentActivity act) {
        actRef = new WeakReference<>(act);
        handleMessagesInQueue();
    }

    /**
     * Set a default action text to be used in all action clicks. If Message class does not contain
     * a specified text this action button text will be used. Default text if not set is 'OK'.
     * @param actionText Text
     */
    public static void setDefaultActionText(String actionText) {
        defaultActionText=actionText;
    }

    /**
     * Set a default action listener to use in all action clicks. If Message class does not contain
     * a specified action this action will be used. Default is no action.
     * @param action Click listener
     */
    public static void setDefaultAction(View.OnClickListener action) {
        defaultAction = action;
    }

    /**
     * Depth-first search for a visible DialogFragment, children before their parent. This attaches
     * the snackbar inside an open dialog rather than the activity content behind it. Returns null
     * if none is found.
     */
    private View findViewSub(FragmentManager fm) {
        List<Fragment> frags = fm.getFragments();
        for(Fragment fragment:frags) {
            // getChildFragmentManager throws IllegalStateException for a fragment that is not
            // attached; such fragments are skipped.
            try {
                View view = findViewSub(fragment.getChildFragmentManager());
                if (view != null) return view;
                if (fragment instanceof DialogFragment) {
                    View fragmentView = fragment.getView();
                    if (fragmentView != null && fragment.isVisible())
                        return fragmentView;
                }
            } catch (IllegalStateException e) {}
        }

        return null;
    }

    private void handleMessagesInQueue() {
        // Messages stay queued until an activity has been set.
        if (actRef == null) return;
        FragmentActivity act = actRef.get();
        if (act == null) return;
        // Only one snackbar is shown at a time. The next message is picked up from the dismiss or
        // detach callback.
        if (visibleSnackBar != null) return;
        if (queue.isEmpty()) return;
        // Get first message in queue
        final Message m = queue.get(0);

        // Search for sub element that we can attach the message to
        View view = findViewSub(act.getSupportFragmentManager());
        if (view==null) view = act.findViewById(android.R.id.content);
        visibleSnackBar = Snackbar.make(view, m.text, m.duration);

        View.OnAttachStateChangeListener viewStateListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                visibleSnackBar = null;
                // Clearing visibleSnackBar here keeps the queue from staying blocked when the
                // anchor leaves the window. The Handler uses the calling thread's looper and
                // checks the queue again after 500 ms.
                new Handler().postDelayed(()->handleMessagesInQueue(), 500);
            }
        };

        view.addOnAttachStateChangeListener(viewStateListener);
        final View anchor = view;

        visibleSnackBar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // Unregisters the detach listener so a later detach of the anchor does not reset
                // the state of a newer snackbar.
                anchor.removeOnAttachStateChangeListener(viewStateListener);
                super.onDismissed(transientBottomBar, event);
                // The message leaves the queue only once its snackbar is dismissed, so it stays at
                // the head while shown. Message has no equals, so this removes that exact object.
                queue.remove(m);
                visibleSnackBar = null;
                handleMessagesInQueue();
            }
        });

        // Every snackbar gets an action button, falling back to the shared default listener and
        // text.
        View.OnClickListener listener = (m.action!=null) ? m.action : defaultAction;
        String text = (m.actionText!=null) ? m.actionText : defaultActionText;
        visibleSnackBar.setAction(text, listener);
        visibleSnackBar.show();
    }
}
