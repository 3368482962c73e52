/*
 * An attached popup that offers edit and delete actions; each tap calls the matching
 * onMoreListener method and then dismisses. Without a listener, both taps do nothing and the popup
 * stays open.
 */
package cn.calsavia.android.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.calsavia.android.R;

import com.lxj.xpopup.core.AttachPopupView;

@SuppressLint("ViewConstructor")
public class MorePopup extends AttachPopupView
{

    private onMoreListener onMoreListener;

    public MorePopup(@NonNull Context context)
    {
        super(context);
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        TextView tvEdit = findViewById(R.id.tvEdit);
        TextView tvDelete = findViewById(R.id.tvDelete);
        tvDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // dismiss runs only inside the listener check, so with no listener the popup stays
                // open.
                if (onMoreListener!=null) {
                    onMoreListener.onDelete();
                    dismiss();
                }
            }
        });

        tvEdit.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (onMoreListener!=null) {
                    onMoreListener.onEdit();
                    dismiss();
                }
            }
        });
    }

    public void setOnMoreListener(MorePopup.onMoreListener onMoreListener) {
        this.onMoreListener = onMoreListener;
    }

    @Override
    protected int getImplLayoutId()
    {
        return R.layout.popup_more;
    }

    /**
     * Callbacks for the two menu items; each is followed by dismissing the popup.
     */
    public interface onMoreListener
    {
        void onDelete();
        void onEdit();
    }
}
