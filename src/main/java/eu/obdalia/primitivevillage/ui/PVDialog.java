/*
 * Base for the app's dialog fragments. It builds a titleless dialog with an optional window
 * animation chosen by subclasses, and resizes the window to 90% of the display whenever the
 * fragment resumes. openHelp shares an episode number through an activity-scoped HelpViewModel
 * before showing a HelpFragment as a child, and openLink hands a URL to whatever app handles
 * ACTION_VIEW.
 */
package eu.obdalia.primitivevillage.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.primitivevillage.ui.help.HelpFragment;
import eu.obdalia.primitivevillage.ui.help.HelpViewModel;

public abstract class PVDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreateDialog: The system calls this only when creating the layout in a dialog.

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This must run before the dialog's content is set; Android rejects window feature
        // requests made afterwards.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set animations
        int animationRes = getWindowAnimationStyle();
        // 0 is the "none" value from getWindowAnimationStyle, so the window keeps its default
        // animations.
        if (animationRes != 0)
            dialog.getWindow().setWindowAnimations(animationRes);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // Set the size of the dialog to 90% of the screen size
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // Sizing happens here, once the window exists. A 1080x1920 display gives a 972x1728
        // dialog, with the casts truncating fractions.
        window.setLayout((int) (size.x * 0.90), (int) (size.y * 0.90));
        window.setGravity(Gravity.CENTER);

        int padding = ImageUtil.dpToPx(6);
        // Bottom padding is half the others, truncated: if 6 dp is 15 px, the bottom gets 7.
        getView().setPadding(padding, padding, padding, (int) (padding * .5));

        super.onResume();
    }

    /**
     * Override this method to set the animation resource. Default 0 means no animation.
     *
     * @return e.g. android.R.style.Animation_InputMethod
     */
    protected int getWindowAnimationStyle() {
        return 0;
    }

    protected void openHelp(int episode) {
        // Set which episode to show in the ViewModel
        HelpViewModel model = new ViewModelProvider(requireActivity()).get(HelpViewModel.class);
        model.setEpisode(episode);

        FragmentManager fm = getChildFragmentManager();
        // The tag lookup keeps repeated calls from stacking a second help dialog, though the
        // episode above is still updated.
        if (fm.findFragmentByTag(HelpFragment.class.getName()) == null) {
            DialogFragment frag = HelpFragment.newInstance();
            frag.show(fm, HelpFragment.class.getName());
        }
    }

    protected void openLink(String url) {
        final Intent openInBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(openInBrowser);
        } catch (Exception ec) {
            MessageQueue.addMessage(new Message("Your device could not handle web page link: " + url + ", that is a bit odd.", 0));
        }
    }
}
