/*
 * Orders message JSON objects by their "starttime" long, newest first, because obj2 is compared
 * against obj1.
 */
package app.ui;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;

public final class StartTimeComparator implements Comparator {
    public static final StartTimeComparator BY_START_TIME = new StartTimeComparator();

    @Override
    public final int compare(Object obj1, Object obj2) {
        return Long.compare(((JSONObject) obj2).getLong("starttime"), ((JSONObject) obj1).getLong("starttime"));
    }
}
