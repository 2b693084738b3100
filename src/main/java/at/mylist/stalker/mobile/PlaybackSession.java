/*
 * Keeps one process-wide channel list for playback, replaced wholesale by setChannels and read by
 * index. Every method synchronizes on the class, so calls from different threads do not
 * interleave.
 */
package at.mylist.stalker.mobile;

import java.util.ArrayList;
import java.util.List;

final class PlaybackSession {
    private static final List<Models.Channel> CHANNELS = new ArrayList<>();

    private PlaybackSession() {
    }

    static synchronized int setChannels(List<Models.Channel> channels, Models.Channel current) {
        CHANNELS.clear();
        if (channels != null) {
            CHANNELS.addAll(channels);
        }

        // indexOf uses Channel's equals, which Channel does not override, so only the same
        // instance matches.
        int index = current == null ? -1 : CHANNELS.indexOf(current);

        // Текущий канал, которого нет в списке, добавляется в конец сессии.
        if (index < 0 && current != null) {
            CHANNELS.add(current);
            index = CHANNELS.size() - 1;
        }

        return index;
    }

    /**
     * An out-of-range index, including -1, returns null instead of throwing.
     */
    static synchronized Models.Channel get(int index) {
        if (index < 0 || index >= CHANNELS.size()) {
            return null;
        }
        return CHANNELS.get(index);
    }

    static synchronized int size() {
        return CHANNELS.size();
    }

    static synchronized void clear() {
        CHANNELS.clear();
    }
}
