/*
 * Keeps one process-wide editing session in static fields: a portal string, a MAC string and a
 * channel list. set replaces all three, turning null into empty, and clear empties them. ready is
 * true only when all three are non-empty.
 */
package at.mylist.stalker.mobile;

import java.util.ArrayList;
import java.util.List;

final class EditorSession {
    static String portal = "";
    static String mac = "";
    static final List<Models.Channel> channels = new ArrayList<>();

    static void set(String newPortal, String newMac, List<Models.Channel> values) {
        portal = newPortal == null ? "" : newPortal;
        mac = newMac == null ? "" : newMac;
        channels.clear();
        // Copies the elements into the shared list, so later changes to the caller's list do not
        // reach the session.
        if (values != null) channels.addAll(values);
    }

    static boolean ready() {
        return !portal.isEmpty() && !mac.isEmpty() && !channels.isEmpty();
    }

    static void clear() {
        portal = ""; mac = "";
        channels.clear();
    }
}
