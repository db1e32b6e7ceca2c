/*
 * Starts a Spring context from quartz-registry-test.xml whose Quartz scheduler fires two triggers,
 * and the test relies on their jobs calling tick and cron on the Counter bean, whose counters are
 * then polled with waitFor. The first test calls start on the registry a second time and checks
 * that the scheduler still holds two triggers and that they keep firing. The second test empties
 * the scheduler and builds a registry by hand whose list starts with a bean name that is not a
 * trigger. It then expects start to throw ClassCastException before anything is scheduled.
 */
package de.welreren.spooler.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.quartz.impl.StdScheduler;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Job schedules on Quartz 1.8: the registry puts the triggers it is given by name on the
 * scheduler, and their jobs fire; registering again replaces the triggers instead of failing.
 */
public class QuartzRegistryTest {

    /**
     * Scheduler threads increment these counters while the test thread reads them, hence
     * AtomicInteger.
     */
    public static class Counter {
        public final AtomicInteger ticks = new AtomicInteger(), crons = new AtomicInteger();
        public void tick() { ticks.incrementAndGet(); }
        public void cron() { crons.incrementAndGet(); }
    }

    /**
     * Polls every 20 ms until the count reaches aAtLeast or aMillis have passed, then asserts
     * once, so a timeout fails with the count reached in its message.
     */
    private static void waitFor(AtomicInteger aCount, int aAtLeast, long aMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + aMillis;
        while (aCount.get() < aAtLeast && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("fired " + aCount.get() + " times", aCount.get() >= aAtLeast);
    }

    @Test
    public void registeredTriggersFireTheirJobs() throws Exception {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("de/welreren/spooler/spring/quartz-registry-test.xml");
        try {
            Counter counter = ctx.getBean(Counter.class);
            waitFor(counter.ticks, 3, 5000);
            waitFor(counter.crons, 1, 3000);

            // a second start (e.g. the registry started again) reschedules the known triggers
            ctx.getBean(QuartzRegistry.class).start();
            StdScheduler quartz = (StdScheduler) ctx.getBean("omsQuartzFactory");
            assertEquals(2, quartz.getTriggerNames("DEFAULT").length);
            // The count is taken only after the restart, so the next wait demands two fresh ticks:
            // with 5 before, it waits for 7.
            int before = counter.ticks.get();
            waitFor(counter.ticks, before + 2, 5000);
        }
        finally {
            ctx.close();
        }
    }

    @Test
    public void aNameThatIsNoTriggerStopsTheRegistration() throws Exception {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("de/welreren/spooler/spring/quartz-registry-test.xml");
        try {
            StdScheduler quartz = (StdScheduler) ctx.getBean("omsQuartzFactory");
            quartz.unscheduleJob("tickTrigger", "DEFAULT");
            quartz.unscheduleJob("cronTrigger", "DEFAULT");
            QuartzRegistry registry = new QuartzRegistry();
            registry.setApplicationContext(ctx);
            registry.setQuartz(quartz);
            // The bad name comes first, so the check below can show that the valid trigger after
            // it was not scheduled either.
            registry.setTriggers(Arrays.asList("counter", "tickTrigger"));
            try {
                registry.start();
                fail("a bean that is no trigger must not be registered");
            }
            catch (ClassCastException expected) {
                // registration stops at the first wrong name
            }
            // Both triggers were unscheduled before start, so zero means the failed start put
            // nothing on the scheduler.
            assertEquals(0, quartz.getTriggerNames("DEFAULT").length);
        }
        finally {
            ctx.close();
        }
    }
}
