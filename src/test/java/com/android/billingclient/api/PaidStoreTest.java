/*
 * Tests that the game's supporter features follow what BillingClient reports as owned. A test adds
 * a purchase to BillingClient's static owned lists before the activity starts, and the @After
 * method empties those lists again. With nothing owned, auto mode stays locked and a purchase flow
 * that ends canceled leaves the player unsupported. With the supporter subscription owned, auto
 * mode unlocks and the purchase is queued for the server. The location service then picks up items
 * until auto mode is canceled.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import eu.obdalia.lib.location.TimeControlledForegroundService;
import eu.obdalia.lib.preferences.Preferences;

import eu.obdalia.primitivevillage.GameTestBase;
import eu.obdalia.primitivevillage.MainActivity;
import eu.obdalia.primitivevillage.PVLocationService;
import eu.obdalia.primitivevillage.PVNetwork;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.ui.auto.AutoFragment;
import eu.obdalia.primitivevillage.ui.shop.ShopFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** In this package so that a test can make the store stand-in own a purchase. */
public class PaidStoreTest extends GameTestBase {

    @After
    public void emptyStore() {
        // The lists are static, so without clearing them a purchase added by one test would make
        // later tests start as supporters.
        BillingClient.ownedInApp.clear();
        BillingClient.ownedSubs.clear();
    }

    /** Taps auto mode in the bottom bar. */
    View autoPanel(MainActivity activity) {
        barItem(activity, 4, false).performClick();
        // Lets queued main-thread work run, so the dialog has been shown before it is looked up.
        idle(200);
        return dialog(activity, AutoFragment.class).getView();
    }

    @Test
    public void unpaidStoreKeepsAutoModeAndShopLocked() {
        MainActivity activity = start();
        assertFalse(Db.getInstance().isSupporter());
        View auto = autoPanel(activity);
        assertEquals(View.VISIBLE, auto.findViewById(R.id.autoSupporter).getVisibility());
        // Without the subscription, neither the duration button nor pick-up can be chosen.
        assertFalse(auto.findViewById(R.id.autoTime15).isEnabled());
        assertFalse(auto.findViewById(R.id.autoPickUp).isEnabled());

        auto.findViewById(R.id.autoSupporterButton).performClick();
        idle(200);
        View shop = dialog(activity, ShopFragment.class).getView();
        Button sub = shop.findViewById(R.id.shopSub1);
        // The label must carry BillingClient.PRICE, so the price shown comes from the billing
        // client's product details.
        assertTrue(sub.getText().toString().contains(BillingClient.PRICE));
        assertTrue(sub.isEnabled());
        assertTrue(shop.findViewById(R.id.shopPlanner).isEnabled());
        // The subscription handle is only shown once something is owned.
        assertEquals(View.GONE, shop.findViewById(R.id.shopSubHandle).getVisibility());

        sub.performClick(); // the store's flow ends canceled
        idle(200);
        assertFalse(Db.getInstance().isSupporter());
        // After the canceled flow the button stays usable, so the player can try again.
        assertTrue(sub.isEnabled());
    }

    @Test
    public void paidSubscriptionUnlocksAutoModeAndIsReportedToServer() throws Exception {
        // A purchaseState of 1 with acknowledged true marks the subscription as bought and already
        // acknowledged, so start() finds it on its first query.
        BillingClient.ownedSubs.add(new Purchase("{\"productId\":\"sub_supporter1\",\"purchaseState\":1,"
                + "\"acknowledged\":true,\"purchaseToken\":\"t1\",\"packageName\":\"pv\"}", "sig"));
        PVNetwork network = PVNetwork.getInstance(app);
        List<String> sent = new ArrayList<>();
        // The observer is registered before start(), so each queue update is captured, including
        // actions that would leave the queue before the test could look.
        network.getQueueUpdated().observeForever(t -> network.getQueue().forEach(a -> sent.add(a.getUrlPart())));

        MainActivity activity = start();
        assertTrue(Db.getInstance().isSupporter());
        // Owning the subscription must not also count as buying the planner feature.
        assertFalse(Db.getInstance().getBilling(app).hasBought("feat_planner1"));
        // purchase_subs.php in the queue shows the subscription was reported to the server.
        assertTrue(sent.contains("purchase_subs.php"));
        View auto = autoPanel(activity);
        assertEquals(View.GONE, auto.findViewById(R.id.autoSupporter).getVisibility());
        assertEquals(View.GONE, auto.findViewById(R.id.autoSupporterButton).getVisibility());
        assertTrue(auto.findViewById(R.id.autoTime15).isEnabled());
    }

    @Test
    public void supportersAutoModeServicePicksUpUntilCanceled() throws Exception {
        BillingClient.ownedSubs.add(new Purchase("{\"productId\":\"sub_supporter1\",\"purchaseState\":1,"
                + "\"acknowledged\":true,\"purchaseToken\":\"t1\",\"packageName\":\"pv\"}", "sig"));
        MainActivity activity = village();
        Thread.sleep(5100); // tiles count as in range after five seconds there
        View auto = autoPanel(activity);
        ((CheckBox) auto.findViewById(R.id.autoPickUp)).setChecked(true);
        // Choosing a duration starts auto mode, which swaps in the cancel button.
        auto.findViewById(R.id.autoTime15).performClick();
        assertEquals(View.VISIBLE, auto.findViewById(R.id.autoCancelButton).getVisibility());

        // The click only asks the system to start the service; Robolectric records that intent, so
        // the test builds and starts the service from it.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TimeControlledForegroundService.START, start.getAction());
        // Flags 0 and start id 1, as for the first start command the system would deliver.
        ServiceController<PVLocationService> service = Robolectric.buildService(PVLocationService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // A positive inventory weight shows that the start command picked up items from tiles in
        // range.
        assertTrue(Resource.getWeight(world().getInventory()) > 0);

        auto.findViewById(R.id.autoCancelButton).performClick();
        // Canceling sends a second start intent, which is delivered here as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The default of -1 tells a missing preference apart from one cleared to 0 on cancel.
        assertEquals(0, Preferences.getLongUserPreference(app, "ui", "automode_until", -1));
    }
}
