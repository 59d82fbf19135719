/*
 * Checkbox handler whose mode picks the screen. Mode 0 refreshes VIP prices, mode 1 handles the
 * auto-start setting, and any other mode stores a task's sync-delete flag.
 */
package app.ui;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.BuyVipActivity;
import net.evralio.ccnas.R;
import net.evralio.ccnas.SettingActivity;
import net.evralio.ccnas.TaskInfoActivity;
import app.core.Config;

public final class SwitchListener
        implements CompoundButton.OnCheckedChangeListener {
    
    public final BaseActivity activity;
    public final int mode;
    
    public SwitchListener(BaseActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton btn, boolean isCheck) {
        switch (mode) {
            case 0:
                BuyVipActivity vipActivity = (BuyVipActivity) activity;
                vipActivity.updatePrices();
                break;
            case 1:
                SettingActivity settingActivity = (SettingActivity) activity;
                // While app.disPreMode is 1, auto-start cannot be turned on: the box is unchecked,
                // a message is shown and nothing is stored on this call.
                if (isCheck && Config.getInt("app.disPreMode") == 1) {
                    ((CheckBox) settingActivity.findViewById(R.id.checkBoxAutoStart)).setChecked(false);
                    UiUtils.showMessageResource(R.string.disprepao_disables_all);
                    break;
                } else {
                    // Stored as 1 or 0 in app.json. A message is shown only when enabling.
                    Config.setValue("app.autoStart", isCheck ? 1 : 0);
                    Config.requestSave("app");
                    if (isCheck) {
                        UiUtils.showMessageResource(R.string.auto_start_enabled);
                        break;
                    }
                }
                break;
            default:
                TaskInfoActivity taskActivity = (TaskInfoActivity) activity;

                // For taskId 7 this sets task.7.syncDeleteOperate, creating the per-task object if
                // needed, then queues task.json for writing.
                Config.setValue("task." + taskActivity.taskId + ".syncDeleteOperate", isCheck ? 1 : 0);
                Config.requestSave("task");
                break;
        }
    }
}
