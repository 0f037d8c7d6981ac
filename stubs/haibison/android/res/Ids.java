/*
 * Stand-in for the haibison res library's Ids, which no registry serves: a new unique int at each call.
 */
package haibison.android.res;

import java.util.concurrent.atomic.AtomicInteger;

public final class Ids {

    private static final AtomicInteger sLastUid = new AtomicInteger();

    public static int newUid() {
        return sLastUid.incrementAndGet();
    }
}
