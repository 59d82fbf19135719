/*
 * Routes checkbox changes to one of three screens, chosen by the mode given at construction: 0
 * recalculates prices on BuyVipActivity, 1 toggles the keep-alive setting on SettingActivity, and
 * any other mode stores a per-task option for TaskInfoActivity. The activity passed in must be the
 * type that its mode casts to.
 */
package app.ui;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.core.Config;
import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.BuyVipActivity;
import net.evralio.ccnas.R;
import net.evralio.ccnas.SettingActivity;
import net.evralio.ccnas.TaskInfoActivity;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final BaseActivity activity;
    public final int mode;

    public CheckedChangeListener(BaseActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (mode) {
            case(0):
                // 视图层 最后更新价格
                BuyVipActivity vipactivity =(BuyVipActivity) activity;
                vipactivity.updatePrices();
                break;
            case(1):
                SettingActivity settingActivity = (SettingActivity)activity;
                // The stored flag is inverted: checked saves 0 and unchecked saves 1.
                Config.setValue("app.disPreMode", isChecked ? 0 : 1);
                Config.requestSave("app");
                CheckBox checkBox = settingActivity.findViewById(R.id.checkBoxAutoStart);
                // Turning keep-alive off also unticks the auto-start box, and this happens before
                // updateViews runs.
                if (!isChecked) {
                    checkBox.setChecked(false);
                }
                settingActivity.updateViews();
                if (isChecked) {
                    UiUtils.showMessageResource(R.string.keep_alive_enabled);
                }
                break;
            default:
                // 界面 更新文件移动进程的任务配置
                TaskInfoActivity taskActivity = (TaskInfoActivity) activity;
                // The key embeds the task id, so task 7 gives task.7.deleteOnSynced, which is set
                // to 1 when checked.
                Config.setValue("task." + taskActivity.taskId + ".deleteOnSynced", isChecked ? 1 : 0);
                Config.requestSave("task");
                break;
        }    
    }
}
