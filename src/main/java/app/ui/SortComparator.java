/*
 * Orders fastjson objects: mode 0 by time, newest first, and any other mode by sortidx ascending.
 */
package app.ui;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;

public final class SortComparator
        implements Comparator {
    
    public static final SortComparator BY_TIME_DESC = new SortComparator(0);
    public static final SortComparator BY_SORT_INDEX = new SortComparator(1);
    public final int mode;
    
    public SortComparator(int mode) {
        this.mode = mode;
    }
    
    @Override
    public int compare(Object object1, Object object2) {
        switch (mode) {
            case 0:
                JSONObject obj1 = (JSONObject) object1;
                JSONObject obj2 = (JSONObject) object2;
                // The arguments are swapped to sort descending: times 5 and 9 give compare(9, 5) =
                // 1, so 9 sorts first. Both objects must carry time, or unboxing fails.
                return Integer.compare(obj2.getInteger("time"), obj1.getInteger("time"));
                
            default:
                JSONObject obj3 = (JSONObject) object1;
                JSONObject obj4 = (JSONObject) object2;
                return obj3.getInteger("sortidx").compareTo(obj4.getInteger("sortidx"));
        }
    }
}
