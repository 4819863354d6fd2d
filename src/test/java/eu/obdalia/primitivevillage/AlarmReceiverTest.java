package eu.obdalia.primitivevillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;

import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.TradeOffer;
import eu.obdalia.primitivevillage.data.World;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class AlarmReceiverTest extends GameTestBase {

    static final long MINUTE = 60 * 1000, HOUR = 60 * MINUTE;

    @Test
    public void pauseSetsAlarmWhichNotifiesAndSetsNextResumeCancels() {
        start();
        World world = Db.getInstance().getWorld();
        world.genWorld(app);
        world.setName("Ugg");
        world.addVillagers(1);
        TradeOffer trade = new TradeOffer(-1, new Resource(1, 1), new Resource(2, 1), "me");
        trade.addAccept();
        world.addPendingTrade(trade);
        long now = System.currentTimeMillis();

        controller.pause();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(now + HOUR + MINUTE, alarm.triggerAtTime, 1000);

        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime + 1000);
        alarms.fireAlarm(alarm);
        idle(100);
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Ugg", shadowOf(posted.get(0)).getContentTitle());
        assertEquals(app.getString(R.string.eventTradeDone), shadowOf(posted.get(0)).getContentText());
        assertEquals(now + 2 * HOUR + MINUTE, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);

        controller.resume();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
