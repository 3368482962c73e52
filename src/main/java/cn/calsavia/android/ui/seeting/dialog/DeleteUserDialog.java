/*
 * Shows a rounded dialog that asks for a password before an account is deleted. onCreate inflates
 * the layout and wires the button, and onStart sizes the window each time it is shown. A tap
 * passes the trimmed password to the registered listener and closes the dialog, but only when the
 * password has at least 6 characters.
 */
package cn.calsavia.android.ui.seeting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.calsavia.android.R;
import cn.calsavia.android.util.AdaptiveUtils;

public class DeleteUserDialog extends Dialog {
    private Context mContext;
    private OnItemClickListener onItemClickListener;
    private EditText etDiskname;
    private Button btNew;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public DeleteUserDialog(Context context) {
        super(context);
        this.mContext = context;
    }


    @Override
    protected void onStart() {
        super.onStart();
        Window window = this.getWindow();
        // A transparent background is set first and then replaced by the rounded-corner shape just
        // below, so the window's visible background is that shape.
        window.setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.getWindow().setBackgroundDrawableResource(R.drawable.shape_message_dialog_corner);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The width comes from AdaptiveUtils at a 0.75 ratio, and the height of -2 is
        // WindowManager.LayoutParams.WRAP_CONTENT, so the dialog grows to fit its layout.
        attributes.width = AdaptiveUtils.dialogWidthByRatio(this.getContext(), 0.75F);
        attributes.height = -2;
        window.setAttributes(attributes);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_deleteuser);

        // initView has to run before initListener, because the listener is attached to btNew,
        // which is still null until findViewById fills it.
        this.initView();
        this.initListener();

    }

    private void initListener() {
        btNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is trimmed before the length check, so "  12345 " becomes "12345" (5
                // characters), shows the short-password toast and leaves the dialog open.
                String name = etDiskname.getText().toString().trim();
                if (name.length() < 6) {
                    Toast.makeText(mContext, "密码不足6位", Toast.LENGTH_SHORT).show();
                } else {
                    // The listener is optional: without one, a valid password still closes the
                    // dialog and nothing else happens.
                    if (onItemClickListener != null) {
                        onItemClickListener.OnItemClick(name);
                    }
                    dismiss();
                }
            }
        });
    }

    private void initView() {
        etDiskname = findViewById(R.id.et_password);
        btNew = findViewById(R.id.bt_delete);

    }

    public interface OnItemClickListener {
        void OnItemClick(String name);
    }


}
