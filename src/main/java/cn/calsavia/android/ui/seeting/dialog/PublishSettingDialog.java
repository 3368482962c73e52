/*
 * Bottom sheet built on XPopup's BottomPopupView that offers two publish options and a cancel.
 * XPopup inflates the layout returned by getImplLayoutId, and onCreate then finds the three text
 * views and attaches their handlers. Both publish options open PublishNoteActivity with a
 * different "tab_index" extra, then close the sheet.
 */
package cn.calsavia.android.ui.seeting.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.calsavia.android.R;
import cn.calsavia.android.ui.note.PublishNoteActivity;

import com.lxj.xpopup.core.BottomPopupView;

public class PublishSettingDialog extends BottomPopupView {

    public PublishSettingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        TextView tvNote = findViewById(R.id.tvNote);
        TextView tvDoc = findViewById(R.id.tvDoc);
        TextView tvCancel = findViewById(R.id.tvCancel);
        tvNote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PublishNoteActivity.class);
                // Index 0 is sent for the note option and 1 for the document option below, so
                // PublishNoteActivity can tell which tab was chosen.
                intent.putExtra("tab_index", 0);
                getContext().startActivity(intent);
                // The sheet is dismissed after the activity starts, so it is not still showing
                // when the user comes back.
                dismiss();
            }
        });
        tvDoc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PublishNoteActivity.class);
                intent.putExtra("tab_index", 1);
                getContext().startActivity(intent);
                dismiss();
            }
        });
        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.bottom_view;
    }
}
