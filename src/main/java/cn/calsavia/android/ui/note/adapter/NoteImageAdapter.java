package cn.calsavia.android.ui.note.adapter;

import java.util.List;

import cn.calsavia.android.ui.note.model.ImageInfo;

/**
 * The detail screens' picture pager: the same pages as {@link NoteImageAdapter2}.
 */
public class NoteImageAdapter extends NoteImageAdapter2 {

    public NoteImageAdapter(List<ImageInfo> imageInfos) {
        super(imageInfos);
    }
}
