/*
 * Click handler for help rows that opens a confirm-style dialog showing the fixed help_content
 * HTML, with discard and edit buttons. The row position and mode 1 go to the cancel and confirm
 * listeners, which also receive the dialog and the owning ShareActivity.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.R;
import net.evralio.ccnas.ShareActivity;

public final class ShowHtmlDialogListener implements View.OnClickListener{
    public final InfoAdapter adapter;
    public final int position;
    public ShowHtmlDialogListener(InfoAdapter adapter,int i){
        this.adapter=adapter;
        position=i;
    }
    @Override
    public void onClick(View v) {
        final ShareActivity activity= (ShareActivity) adapter.context;
        final String content = UiUtils.getString(R.string.help_content);
        String buttonText = UiUtils.getString(R.string.discard);
        String confirmText = UiUtils.getString(R.string.edit);
        // With no activity, the current BaseActivity instance is used; with neither, no dialog
        // opens.
        BaseActivity context = activity==null?BaseActivity.instance:activity;
        if (context==null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(R.layout.dialog_confirm_edit);
        Dialog dialog = builder.create();
        // The dialog is shown before its views are looked up, because the layout set with setView
        // is inflated only when the dialog is shown.
        dialog.show();
        TextView textView=dialog.findViewById(R.id.confirm_msg);
        // Legacy mode separates HTML block elements with blank lines.
        textView.setText(Html.fromHtml(content,Html.FROM_HTML_MODE_LEGACY));
        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        Button confirmButton = dialog.findViewById(R.id.dialog_confirm_button);
        Button cancelButton = dialog.findViewById(R.id.dialog_cancel_button);
        cancelButton.setText(buttonText);
        confirmButton.setText(confirmText);
        cancelButton.setOnClickListener(new DialogCancelListener(dialog,activity,position,1));
        confirmButton.setOnClickListener(new DialogConfirmListener(dialog,activity,position,1));
    }
}
