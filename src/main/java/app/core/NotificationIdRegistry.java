/*
 * Keeps notification ids in a process-wide in-memory list: add keeps duplicates, and contains
 * compares the autoboxed Integer values.
 */
package app.core;

import java.util.ArrayList;

public class NotificationIdRegistry {

    private static final NotificationIdRegistry INSTANCE = new NotificationIdRegistry();

    private final ArrayList ids = new ArrayList();

    private NotificationIdRegistry() {
    }

    public static NotificationIdRegistry getInstance() {
        return INSTANCE;
    }

    public boolean contains(int id) {
        return ids.contains(id);
    }

    public void add(int id) {
        ids.add(id);
    }
}
