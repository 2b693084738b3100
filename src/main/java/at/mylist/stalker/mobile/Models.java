/*
 * Plain data holders with final fields for guide entries, channels and portal contents. The
 * Program and Channel constructors normalize null or blank text, so readers of those fields need
 * no null checks.
 */
package at.mylist.stalker.mobile;

import java.util.List;

final class Models {

    static final class Program {
        final long start;
        final long stop;
        final String title;

        Program(long start, long stop, String title) {
            this.start = start;
            this.stop = stop;
            // A null or blank title becomes a default label; otherwise it is trimmed.
            this.title = title == null || title.trim().isEmpty() ? "Передача" : title.trim();
        }
    }

    static final class Channel {
        final String id;
        final String name;
        final String group;
        final String rawLogo;
        final String logo;
        final String logoDebug;
        final String cmd;

        Channel(String id, String name, String group, String rawLogo, String logo, String logoDebug, String cmd) {
            // Null text becomes empty. id is kept untrimmed while the other strings are trimmed,
            // and a blank name or group gets a default label.
            this.id = id == null ? "" : id;
            this.name = name == null || name.trim().isEmpty() ? "Канал" : name.trim();
            this.group = group == null || group.trim().isEmpty() ? "Без категории" : group.trim();
            this.rawLogo = rawLogo == null ? "" : rawLogo.trim();
            this.logo = logo == null ? "" : logo.trim();
            this.logoDebug = logoDebug == null ? "" : logoDebug.trim();
            this.cmd = cmd == null ? "" : cmd.trim();
        }
    }

    static final class PortalData {
        final String label;
        final List<Channel> channels;

        /**
         * The channel list is stored as passed, without copying or null checks.
         */
        PortalData(String label, List<Channel> channels) {
            this.label = label;
            this.channels = channels;
        }
    }
}
