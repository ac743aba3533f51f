/*
 * Checks two properties of the context providers. First, every provider returns its own default
 * context when asked for the default key, whichever constructor built it or whether it is a clone.
 * Second, a thread that asks for the surrounding context info does not see info another thread has
 * pushed, even when the two threads' ids leave the same remainder under a given modulus. The
 * second test uses two latches. They keep the buyer's info pushed until the other thread has
 * looked, and only then let the buyer pop it.
 */
package pt.ist.dap.implementation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.context.ContextInfoManager;
import pt.ist.dap.context.ContextProvider;
import pt.ist.dap.implementation.simple.LogContextProvider;
import pt.ist.dap.implementation.simple.SimpleContextProvider;
import pt.ist.dap.implementation.simple.SimpleInfo;
import pt.ist.dap.implementation.stationary.StationaryContextData;
import pt.ist.dap.implementation.stationary.StationaryContextProvider;
import pt.ist.dap.implementation.stationary.StationaryFlatContextProvider;

/**
 * The context providers, as a host holds one per kind of statistics.
 */
public class ContextProvidersTest {

    /**
     * The key used to ask for the default context. getContext with it must return the very object
     * that getDefaultContext returns.
     */
    private static final ContextInfo DEFAULT = new SimpleInfo("default", "default");

    @Test
    public void eachProviderKeepsTheDefaultContextOfItsOwnMap() {
        // Four providers are built over fresh maps and four with only the null argument, so both
        // kinds of constructor are covered.
        ContextProvider[] providers = {
            new SimpleContextProvider(new HashMap<ContextInfo, Context>(), null),
            new StationaryContextProvider(new HashMap<ContextInfo, Context>(), new HashMap<ContextInfo, StationaryContextData>(), null),
            new StationaryFlatContextProvider(new HashMap<ContextInfo, Context>(), new HashMap<ContextInfo, StationaryContextData>(), null),
            new LogContextProvider(new HashMap<ContextInfo, Context>(), null),
            new SimpleContextProvider(null), new StationaryContextProvider(null), new StationaryFlatContextProvider(null),
            new LogContextProvider(null)};
        // a provider made later has a default context of its own
        new SimpleContextProvider(null);
        new StationaryContextProvider(null);
        new StationaryFlatContextProvider(null);
        new LogContextProvider(null);

        for (ContextProvider provider : providers) {
            assertNotNull(provider.getDefaultContext());
            // assertSame rather than assertEquals: the lookup must hand back the identical default
            // object, not an equal one.
            assertSame(provider.getContext(DEFAULT), provider.getDefaultContext());
        }
        // Index 4 is the SimpleContextProvider built from null alone. Its clone must map DEFAULT
        // to the clone's own default context.
        ContextProvider clone = (ContextProvider) providers[4].clone();
        assertSame(clone.getContext(DEFAULT), clone.getDefaultContext());
    }

    @Test
    public void threadsWhoseIdsShareASlotKeepTheirOwnContexts() throws Exception {
        // Each row holds a provider, the modulus used below to pick a thread whose id collides
        // with the buyer's, and the prefix the other thread's surrounding info must start with.
        Object[][] providers = {{new SimpleContextProvider(null), 20, "outerContext"}, {new StationaryContextProvider(null), 50, "outerContext"},
            {new StationaryFlatContextProvider(null), 50, "default_default"}};
        for (Object[] p : providers) {
            final ContextInfoManager provider = (ContextInfoManager) p[0];
            // entered opens once the buyer has pushed its info. seen holds the buyer back from
            // popping until the other thread has finished looking.
            final CountDownLatch entered = new CountDownLatch(1), seen = new CountDownLatch(1);
            Thread buyer = new Thread(() -> {
                provider.addContextInfo(new SimpleInfo("tpcw_Shop", "buy"));
                entered.countDown();
                try {
                    seen.await();
                } catch (InterruptedException ex) {
                    return;
                }
                // Balances the addContextInfo above, once the test thread has released seen.
                provider.removeContextInfo();
            });
            // A one-element array lets the lambda pass its result back to the test thread.
            final String[] surrounding = new String[1];
            Runnable look = () -> surrounding[0] = provider.getSurroundingContextInfo().toString();
            // a thread whose id falls in the same slot as the buyer's
            Thread other;
            // Creates unstarted threads until one has the same id remainder as the buyer. For
            // example, with modulus 20 and buyer id 41, a thread with id 61 ends the loop.
            do {
                other = new Thread(look);
            } while (other.getId() % (Integer) p[1] != buyer.getId() % (Integer) p[1]);
            // The order matters. The buyer pushes before the other thread starts, and the other
            // thread is joined before seen opens, so the look happens while the buyer's info is
            // still pushed.
            buyer.start();
            entered.await();
            other.start();
            other.join();
            seen.countDown();
            buyer.join();
            // The failure message names the provider class and the info that was seen, so a
            // failing row can be identified.
            assertTrue(p[0].getClass().getSimpleName() + " " + surrounding[0], surrounding[0].startsWith((String) p[2]));
        }
    }
}
