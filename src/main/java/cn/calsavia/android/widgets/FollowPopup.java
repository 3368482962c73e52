/*
 * An attached popup with a single text item that shows the cancel-follow label when the status
 * passed to the constructor is true and the follow label otherwise. Tapping it hands that same
 * status to the listener and then closes the popup. If no listener is set, the tap does nothing
 * and the popup stays open.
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
public class FollowPopup extends AttachPopupView
{
    private onMoreListener onMoreListener;
    private boolean attentionStatus;

    public FollowPopup(@NonNull Context context,boolean follow)
    {
        super(context);
        this.attentionStatus=follow;
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        TextView tvFollow = findViewById(R.id.tvFollow);
        tvFollow.setText(attentionStatus?"取消关注":"关注");
        tvFollow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener receives the status as it was shown, not its inverse, so the caller
                // decides what the toggle does; dismiss runs only inside this check.
                if (onMoreListener!=null) {
                    onMoreListener.onFollow(attentionStatus);
                    dismiss();
                }
            }
        });
    }

    public void setOnMoreListener(FollowPopup.onMoreListener onMoreListener) {
        this.onMoreListener = onMoreListener;
    }

    @Override
    protected int getImplLayoutId()
    {
        return R.layout.popup_follow;
    }

    /**
     * Single callback for the follow item, receiving the status the popup was built with.
     */
    public interface onMoreListener
    {
        void onFollow(boolean follow);
    }
}
