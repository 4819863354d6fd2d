/*
 * Shows a shop dialog with a supporter subscription and two one-time feature purchases, each on
 * its own button, plus a button to manage the subscription. Button clicks go to ShopViewModel,
 * which looks up the product details and starts the billing flow. Results come back as purchase
 * and product-detail LiveData, and a change on any of the four streams re-runs update(). update()
 * reads the current state from the view model rather than from the emitted value, so all buttons
 * are rebuilt from the same snapshot each time.
 */
package eu.obdalia.primitivevillage.ui.shop;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.SkuDetails;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.ui.PVDialog;

public class ShopFragment extends PVDialog {

    private ShopViewModel mViewModel;

    Button subButton;
    Button subHandleButton;
    Button plannerButton;
    Button centerButton;

    public static ShopFragment newInstance() {
        return new ShopFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view model is scoped to the activity, so the billing object it wraps is shared with
        // other screens of that activity and outlives this dialog.
        mViewModel = new ViewModelProvider(requireActivity()).get(ShopViewModel.class);
        View view = inflater.inflate(R.layout.shop_fragment, container, false);
        subButton = view.findViewById(R.id.shopSub1);
        subHandleButton = view.findViewById(R.id.shopSubHandle);

        plannerButton = view.findViewById(R.id.shopPlanner);
        centerButton = view.findViewById(R.id.shopSetCenter);

        // These SKU strings must match the ids of the loaded SkuDetails. An id that is not found
        // makes getSkuDetails return null, and its button then stays disabled on the loading text.
        subButton.setOnClickListener((view1) -> {
            mViewModel.launchBillingFlow(getActivity(), "sub_supporter1");
        });
        subHandleButton.setOnClickListener((view1) -> {
            openLink(ShopFragment.this.mViewModel.getHandleSubscriptionLink("sub_supporter1"));
        });

        plannerButton.setOnClickListener((view1) -> {
            mViewModel.launchBillingFlow(getActivity(), "feat_planner1");
        });
        centerButton.setOnClickListener((view1) -> {
            mViewModel.launchBillingFlow(getActivity(), "feat_center1");
        });
        view.findViewById(R.id.shopClose).setOnClickListener((view1) -> dismiss());

        mViewModel.getInAppPurchases().observe(getViewLifecycleOwner(), (val) -> {
            update();
        });
        mViewModel.getSubsPurchases().observe(getViewLifecycleOwner(), (val) -> {
            update();
        });

        mViewModel.getSubsSkuDetails().observe(getViewLifecycleOwner(), (val) -> {
            update();
        });
        mViewModel.getInAppSkuDetails().observe(getViewLifecycleOwner(), (val) -> {
            update();
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes when the dialog returns to the foreground, for example after the billing or
        // subscription-management screen closes, even if no LiveData has emitted.
        update();
    }

    void update() {
        updateButton(subButton, "sub_supporter1", getString(R.string.shopSupporterStart),
                getString(R.string.shopSupporterThanks), R.string.shopPricePerMonth);
        updateButton(plannerButton, "feat_planner1",
                getString(R.string.shopBuyFeature,
                        getString(R.string.shopFeaturePlanner)),
                getString(R.string.shopBuyFeatureThanks,
                        getString(R.string.shopFeaturePlanner)),
                R.string.shopPrice);
        updateButton(centerButton, "feat_center1",
                getString(R.string.shopBuyFeature,
                        getString(R.string.shopFeatureSetCenter)),
                getString(R.string.shopBuyFeatureThanks,
                        getString(R.string.shopFeatureSetCenter)),
                R.string.shopPrice);
        // The manage link is offered only once the subscription is owned.
        subHandleButton.setVisibility(mViewModel.hasBought("sub_supporter1") ?
                View.VISIBLE : View.GONE);
    }

    private void updateButton(Button button, String sku, String buy, String thanks,
                              int priceFormat) {
        // There are three outcomes. If bought, the button shows the thanks text and is disabled.
        // If not bought and there are no details, it shows the buy text over a loading line and is
        // disabled. If not bought and details exist, it shows the buy text over the price
        // formatted into priceFormat and is enabled, so a purchase can start only once its price
        // is known.
        boolean hasBought = mViewModel.hasBought(sku);
        SkuDetails details = mViewModel.getSkuDetails(sku);
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (hasBought)
            text.append(thanks);
        else {
            text.append(buy).append("\n");
            if (details == null)
                text.append(getString(R.string.shopLoadingPrice));
            else
                text.append(getString(priceFormat, details.getPrice()));
        }
        button.setText(text);
        button.setEnabled(!hasBought && details != null);
    }
}
