/*
 * Shows the disk items of the hosting screen in a bottom sheet where the user can tick items,
 * select all, or act on the list. onCreate looks up the views, loads the list from the host
 * activity into a SelectAdapter, and then wires the buttons. Move and copy open MoveActivity with
 * the list. Delete hands the list back through OnItemClickListener. The selected count is
 * recomputed from the items' select flags by getnum, and the label shows it.
 */
package cn.calsavia.android.ui.disk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.ui.disk.DiskActivity;
import cn.calsavia.android.ui.disk.adapter.SelectAdapter;
import cn.calsavia.android.ui.move.MoveActivity;
import cn.calsavia.android.ui.search.SearchActivity;
import cn.calsavia.android.util.AdaptiveUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectDialog extends Dialog {
    private RecyclerView rvList;
    private SelectAdapter selectAdapter;
    /**
     * Holds the last count made by getnum and is overwritten on every call, so read getnum rather
     * than this field.
     */
    private int num;
    private TextView tvCancel;
    private TextView tvNum;
    private TextView tvSelect;
    /**
     * Starts as an empty list, so the loops below have something to iterate when the host is
     * neither DiskActivity nor SearchActivity; initData replaces it with the host's data.
     */
    private List<DiskBean> list=new ArrayList<>();
    private LinearLayout llRemove;
    private LinearLayout llCopy;
    private LinearLayout llDelete;

    private OnItemClickListener onItemClickListener;
    private Context context;
    /**
     * Must be set before the delete row is tapped, because that handler calls the listener without
     * checking it.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onStart() {
        super.onStart();
       Window window= getWindow();
        window.setGravity(Gravity.BOTTOM);
       window.setBackgroundDrawableResource(R.drawable.dialog_bg);
        window.setWindowAnimations(R.style.BottomDialog_Animation);
       window.getDecorView().setPadding(0,0,0,0);
        // The window is pinned to the bottom at full width and 65% of the screen height; on a
        // display 2000 pixels tall, lp.height becomes 1300.
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT; //宽高可设置具体大小
        lp.height = (int) (dm.heightPixels*0.65);
        window.setAttributes(lp);
        // Called last, when the bottom position and the size are already on the window.
        AdaptiveUtils.applyBottomSheetWindow(getContext(), window);
    }

    public SelectDialog(@NonNull Context context) {
        super(context);
        this.context=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog__select);
        // Order matters: initData fills views that initView looks up, and initListener registers
        // on the selectAdapter that initData creates.
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        selectAdapter.setOnItemClickListener(new SelectAdapter.OnItemClickListener() {
            @Override
            public void onSelectNumClick(int num) {
                tvNum.setText("已选"+num+"项目");
            }

        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        tvSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Marks every item and then hands the same list back so the adapter redraws its
                // checks; the label can use list.size() because every item is now selected.
                for (DiskBean diskBean : list) {
                    diskBean.setSelect(true);
                }
                selectAdapter.setData(list);
                tvNum.setText("已选"+list.size()+"项目");
            }
        });
        llRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Opens MoveActivity with the whole list, selected or not, cast to Serializable, and
              // isMove true; nothing is started when no item is selected.
              if (getnum()>0)  {
                  context.startActivity(new Intent(context, MoveActivity.class).putExtra("bean", (Serializable) list)
                          .putExtra("title","选择移动位置").putExtra("isMove",true)
                  );
                  dismiss();

              }else {
                  Toast.makeText(context, "请选择文件", Toast.LENGTH_SHORT).show();
              }

            }
        });
        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike move and copy, this skips the selection check and passes the whole list
                // to the listener.
                onItemClickListener.onDeleteClick(list);
                dismiss();
            }
        });
        llCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as move, but with a different title and isMove false.
                if (getnum()>0)  {
                    context.startActivity(new Intent(context, MoveActivity.class).putExtra("bean", (Serializable) list)
                            .putExtra("title","选择粘贴位置").putExtra("isMove",false)
                    );
                    dismiss();

                }else {
                    Toast.makeText(context, "请选择文件", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    public int getnum() {
        // Recounts from scratch on each call; with five items of which two are selected, it
        // returns 2.
        num=0;

        for (DiskBean diskBean : list) {
            if(diskBean.isSelect()){
                num++;
            }
        }
        return  num;
    }
    private void initData() {
        // Only these two hosts supply data; from any other context the list stays empty and no
        // adapter is created.
        if(context instanceof DiskActivity){
            list= ((DiskActivity)context).getData();
        }else if(context instanceof SearchActivity){
            list= ((SearchActivity)context).getData();
        }

        // The null check covers a host whose getData returns null.
        if(list!=null&&list.size()>0){
            selectAdapter=new SelectAdapter(context);
            selectAdapter.setData(list);
            rvList.setLayoutManager(new LinearLayoutManager(context));
            rvList.setAdapter(selectAdapter);
            tvNum.setText("已选"+getnum()+"项目");
        }

    }

    private void initView() {
        tvCancel=findViewById(R.id.tv_cancel);
        tvNum=findViewById(R.id.tv_num);
        tvSelect=findViewById(R.id.tv_select);
        rvList=findViewById(R.id.rv_list);
        llRemove=findViewById(R.id.ll_remove);
        llCopy=findViewById(R.id.ll_copy);
        llDelete=findViewById(R.id.ll_delete);
    }

    public interface OnItemClickListener{
        void onDeleteClick(List<DiskBean> list);
 }
}
