/*
 * Lists a book's chapters so the user can pick one to jump to. initView sets up the list. initData
 * then rebuilds the table of contents from a file path in the host activity's intent, reads the
 * page map and current reference from the same intent, flattens the tree into items and attaches
 * the adapter. The adapter reads items, pageMap and current, which initData sets once. A tap calls
 * open, which ends the activity with the chosen position.
 */
package cn.calsavia.android.ui.bookinfo;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.core.mvp.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zenvovel.text.FixedPosition;
import org.zenvovel.toc.TOCTree;
import org.zenvovel.toc.TableOfContents;

/**
 * The contents tab of BookCharacterInfoActivity: every chapter with its page, the current one
 * marked. A tap returns the chapter's position to the reader.
 */
public class TableOfContentsFragment extends BaseFragment {
    private RecyclerView recyclerView;
    /**
     * Flattened chapters in tree iteration order, filled only in initData.
     */
    private final List<TOCTree> items = new ArrayList<>();
    /**
     * Maps a chapter reference to its page number, taken from the intent. It may be null, and then
     * no page numbers show.
     */
    private HashMap<Integer, Integer> pageMap;
    /**
     * Chapter matching the intent's reference; null when no reference was passed, and then no row
     * is marked.
     */
    private TOCTree current;

    @Override
    public void initView() {
        // Must run before initData, which attaches the adapter to this view.
        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initData() {
        final Intent intent = requireActivity().getIntent();
        final TableOfContents toc = TableOfContents.read(
                intent.getStringExtra(String.valueOf(TableOfContents.Key.file_path)));
        // With no readable contents the method stops before attaching an adapter, so the list
        // stays empty.
        if (toc == null) {
            return;
        }
        // A missing extra gives null, which onBindViewHolder handles.
        pageMap = (HashMap<Integer, Integer>) intent.getSerializableExtra(String.valueOf(TableOfContents.Key.page_map));
        final Integer reference = (Integer) intent.getSerializableExtra(String.valueOf(TableOfContents.Key.reference));
        current = reference == null ? null : toc.findTreeByReference(reference);
        // Iterates the whole tree. The Parent check drops the root itself, and entries whose
        // Reference is null or -1 are left out, so every listed row has a reference that open can
        // use.
        for (TOCTree tree : toc.root) {
            if (tree.Parent != null && tree.Reference != null && tree.Reference != -1) {
                items.add(tree);
            }
        }
        recyclerView.setAdapter(new Adapter());
        // indexOf gives -1 when current is null or was filtered out. Index 0 is already at the
        // top, so only a later row scrolls: the 12th item scrolls to position 11.
        final int index = items.indexOf(current);
        if (index > 0) {
            recyclerView.scrollToPosition(index);
        }
    }

    @Override
    public int bandLayout() {
        return R.layout.toc;
    }

    private void open(TOCTree tree) {
        final Intent intent = new Intent();
        // The caller receives the position as a string under the "position" key and must parse it
        // back.
        intent.putExtra("position", new FixedPosition(tree.Reference, 0, 0).toString());
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();
    }

    /** Top-level chapters use toc_item, deeper ones the indented toc_item2. */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // The layout id itself serves as the view type, so onCreateViewHolder can inflate
            // viewType directly.
            return items.get(position).Level <= 1 ? R.layout.toc_item : R.layout.toc_item2;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // An empty anonymous ViewHolder is enough because views are found by id on each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final TOCTree tree = items.get(position);
            final TextView text = holder.itemView.findViewById(R.id.toc_item_text);
            final TextView pageNo = holder.itemView.findViewById(R.id.toc_item_pageno);
            text.setText(tree.Text);
            // A chapter missing from the map, or a null map, shows an empty page number.
            final Integer page = pageMap == null ? null : pageMap.get(tree.Reference);
            pageNo.setText(page == null ? "" : String.valueOf(page));
            // INVISIBLE rather than GONE keeps the icon's space in every row. tree == current
            // compares identity, so the mark appears only if findTreeByReference returned a node
            // of this same toc.
            holder.itemView.findViewById(R.id.toc_item_icon).setVisibility(tree == current ? View.VISIBLE : View.INVISIBLE);
            // Each bind replaces the listener, so a recycled row opens the chapter it now shows.
            holder.itemView.setOnClickListener(v -> open(tree));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
