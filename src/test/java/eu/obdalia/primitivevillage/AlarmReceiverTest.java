/*
 * Checks how AlarmReceiver schedules event notifications through AlarmManager. Pausing
 * MainActivity with a pending famine and a pending trade schedules one alarm for the nearer event,
 * and resuming cancels it. Firing an alarm once an event's time has passed posts a notification
 * titled with the village name and schedules the following event.
 */
package eu.obdalia.primitivevillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.EventArr;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.TradeOffer;
import eu.obdalia.primitivevillage.data.World;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AlarmReceiverTest extends GameTestBase {

    /**
     * Milliseconds, the unit of the alarm trigger times compared below.
     */
    static final long MINUTE = 60 * 1000, HOUR = 60 * MINUTE;

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void leavingTheAppSetsAlarmForFirstComingEventAndReturningCancelsIt() {
        start();
        World world = Db.getInstance().getWorld();
        world.genWorld(app);
        world.setName("Ugg"); // as founding the village does
        world.addVillagers(1); // eats the 2 food in 2 h: famine
        TradeOffer trade = new TradeOffer(-1, new Resource(1, 1), new Resource(2, 1), "me");
        trade.addAccept(); // a local trade is done in 1 h
        world.addPendingTrade(trade);
        long now = System.currentTimeMillis();

        controller.pause();
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The trade is done in about 1 h and the famine comes in 2 h, so the one alarm targets the
        // trade, at now + 61 minutes within 1 s.
        assertEquals(now + HOUR + MINUTE, alarms().peekNextScheduledAlarm().triggerAtTime, 1000d);

        controller.resume();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void alarmPostsPassedEventsAndSetsNextEvenWithoutGameId() throws Exception {
        long now = System.currentTimeMillis();
        ArrayList<Event> events = new ArrayList<>(Arrays.asList(
                new Event(Event.TRADE_ACCEPT_DONE, now + 2500), new Event(Event.POPULATION_FAMINE, now + HOUR)));
        // A null game id must still schedule the first coming event, now + 2.5 s.
        AlarmReceiver.setAndTriggerComingEvents(app, null, new EventArr("Ugg", events));
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(now + 2500, alarm.triggerAtTime, 1000d);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Sleeps in real time until the first event's time has passed, so that firing the alarm
        // finds that event due.
        Thread.sleep(alarm.triggerAtTime - System.currentTimeMillis() + 10);
        alarms().fireAlarm(alarm);
        idle(100);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Ugg", shadowOf(posted.get(0)).getContentTitle());
        assertEquals(app.getString(R.string.eventTradeDone), shadowOf(posted.get(0)).getContentText());
        // Once the trade event is posted, the next alarm moves to the famine, an hour out.
        assertEquals(now + HOUR, alarms().peekNextScheduledAlarm().triggerAtTime, 1000d);

        AlarmReceiver.cancelUpcomingNotifications(app, null);
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
