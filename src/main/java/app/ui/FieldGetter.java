/*
 * Key extractors for Comparator.comparing. Each shared instance reads one field, chosen by its
 * kind: the device name, file name, task name or a JSON object's integer price. The item passed in
 * must match the kind, or the cast fails.
 */
package app.ui;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.function.Function;

public final class FieldGetter implements Function {

    public static final FieldGetter NAME_KEY = new FieldGetter(0);
    public static final FieldGetter FILE_NAME = new FieldGetter(1);
    public static final FieldGetter TASK_KEY = new FieldGetter(2);
    public static final FieldGetter PRICE_KEY = new FieldGetter(3);

    public final int kind;

    public FieldGetter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object item) {
        switch(kind){
            case(0): return ((DeviceInfo)item).name;
            case(1): return ((File)item).getName();
            case(2): return ((SyncTask)item).taskName;
            default: return ((JSONObject)item).getInteger("price");
        }
    }

}
