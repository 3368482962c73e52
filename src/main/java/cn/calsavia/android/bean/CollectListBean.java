/*
 * Wraps the favourites as CollectNoteBean items under data, which is null until filled.
 */
package cn.calsavia.android.bean;

import java.util.List;

/**
 * 收藏列表，每项只带 note_id，笔记详情由调用方再取
 */
public class CollectListBean {
    private List<CollectNoteBean> data;

    public List<CollectNoteBean> getData() {
        return data;
    }
}
