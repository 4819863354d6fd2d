/*
 * Shows the network layer's first failed action and lets the user resend it or drop it.
 * onCreateView binds to the view model and observes its failure-update LiveData. Each emission
 * runs update, which reads the first failed action again and closes the dialog once none is left.
 * The buttons only call the view model, so the shown title changes only through that observer.
 */
package eu.obdalia.primitivevillage.ui.failedaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.networksimple.NetworkAction;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.ui.PVDialog;

/**
 * Dialog showing the first failed network action.
 *
 * Two buttons: Try again, or cancel.
 */
public class FailedActionFragment extends PVDialog {

    private FailedActionViewModel mViewModel;
    private TextView actionTitle;

    public static FailedActionFragment newInstance() {
        return new FailedActionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Scoped to the activity, so every fragment of the same activity that asks for this view
        // model gets one shared instance.
        mViewModel = new ViewModelProvider(requireActivity()).get(FailedActionViewModel.class);

        // The observer is tied to the view's lifecycle, so updates stop when the dialog's view is
        // destroyed and are not delivered to a stale actionTitle.
        mViewModel.getFailedUpdated().observe(getViewLifecycleOwner(),
                updated -> update());

        View view = inflater.inflate(R.layout.failed_action_fragment, container, false);

        actionTitle = view.findViewById(R.id.failedActionActionTitle);

        Button retryBtn = view.findViewById(R.id.failedActionRetry);
        Button cancelBtn = view.findViewById(R.id.failedActionCancel);

        retryBtn.setOnClickListener(e -> mViewModel.retry());
        cancelBtn.setOnClickListener(e -> mViewModel.cancel());

        return view;
    }

    /** Update the dialog with the first failed action. */
    void update() {
        NetworkAction failedAction = mViewModel.getFirstFailed();
        // Null means no failed action remains, for example after retry or cancel emptied the list,
        // so the dialog closes itself.
        if (failedAction == null) {
            dismiss();
            return;
        }

        actionTitle.setText(failedAction.getText(getContext()));
    }
}
