/*
 * Builds a scrollable table inside a PanelListLayout. initAdapter assembles a title, a header row
 * and the caller's ListView, with header and body each in a horizontal scroll view; onScrolled
 * keeps the two at the same offset. The title, header cells and total body width are fixed when
 * initAdapter runs, so those setters must come first. Rows come from the subclass adapter or the
 * inner default adapter, which builds one cell per header column from rowDataList. refreshHandler
 * lets any thread post a new row list for the main thread to show.
 */
package com.ralbevex.diag.vehiclecoverage.panellistlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Table in a PanelListLayout: a header row over the content ListView, both in horizontal scroll
 * views that follow each other. Subclasses may give their own content adapter; null means the
 * default one, which shows rowDataList with one cell per column.
 */
public abstract class PanelListAdapter implements MyHorizontalScrollView.OnHorizontalScrollListener {
    private Context context;
    private PanelListLayout rootLayout;
    private ListView contentListView;
    private MyHorizontalScrollView headerScroll;
    private MyHorizontalScrollView contentScroll;
    private BaseAdapter contentAdapter;

    /**
     * Row index selected once initAdapter attaches the adapter.
     */
    private int initPosition = 0;
    private boolean swipeRefreshEnabled = false;
    private String title = "";
    private List<String> columnDataList = new ArrayList<>();
    private List<List<String>> rowDataList = new ArrayList<>();
    private List<Integer> columnWidthList = new ArrayList<>();
    /**
     * Cell height in pixels for both header and content rows.
     */
    private int rowHeight = 100;

    private final Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages with any other what are ignored. A null obj keeps the current rows but
            // still triggers a redraw.
            if (msg.what == 1) {
                @SuppressWarnings("unchecked")
                List<List<String>> rows = (List<List<String>>) msg.obj;
                if (rows != null) {
                    rowDataList = rows;
                }
                // contentAdapter is assigned in initAdapter, so refresh messages must arrive after
                // it has run. A subclass adapter that does not read rowDataList redraws only its
                // own data.
                contentAdapter.notifyDataSetChanged();
            }
        }
    };

    public PanelListAdapter(Context context, PanelListLayout rootLayout, ListView contentListView) {
        this.context = context;
        this.rootLayout = rootLayout;
        this.contentListView = contentListView;
    }

    /** Returns the content adapter, or null for the default one. */
    protected abstract BaseAdapter getContentAdapter();

    public void setInitPosition(int initPosition) {
        this.initPosition = initPosition;
    }

    public void setSwipeRefreshEnabled(boolean swipeRefreshEnabled) {
        this.swipeRefreshEnabled = swipeRefreshEnabled;
    }

    public void setColumnDataList(List<String> columnDataList) {
        this.columnDataList = columnDataList;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRowDataList(List<List<String>> rowDataList) {
        this.rowDataList = rowDataList;
    }

    public void setColumnWidthList(List<Integer> columnWidthList) {
        this.columnWidthList = columnWidthList;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    /** A message with what 1 and obj a row list shows those rows. */
    public Handler getRefreshHandler() {
        return refreshHandler;
    }

    /** Builds the table views inside the root layout; called by PanelListLayout.setAdapter. */
    void initAdapter() {
        // The body width is the sum of the column widths. For example, three columns with
        // columnWidthList [150, 300] give 150 + 300 + 200 = 650, the third column falling back to
        // 200.
        int tableWidth = 0;
        for (int i = 0; i < columnDataList.size(); i++) {
            tableWidth += columnWidth(i);
        }

        LinearLayout table = new LinearLayout(context);
        table.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        // A null or empty title hides the title row.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        table.addView(titleView);

        headerScroll = new MyHorizontalScrollView(context);
        headerScroll.addView(makeRow(columnDataList));
        table.addView(headerScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A view can have only one parent, so the ListView is detached from where it was inflated
        // before it is wrapped; adding it otherwise would throw.
        ViewGroup parent = (ViewGroup) contentListView.getParent();
        if (parent != null) {
            parent.removeView(contentListView);
        }
        contentScroll = new MyHorizontalScrollView(context);
        // The ListView gets the full table width, so rows are not squeezed to the screen and the
        // scroll view can pan across them.
        contentScroll.addView(contentListView, new ViewGroup.LayoutParams(
                tableWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        table.addView(contentScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        headerScroll.setOnHorizontalScrollListener(this);
        contentScroll.setOnHorizontalScrollListener(this);

        rootLayout.addView(table, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The subclass adapter is requested only here, once per initAdapter call.
        contentAdapter = getContentAdapter();
        if (contentAdapter == null) {
            contentAdapter = new DefaultContentAdapter();
        }
        contentListView.setAdapter(contentAdapter);
        // Set after the adapter, so the position refers to the attached adapter's rows.
        contentListView.setSelection(initPosition);
    }

    /** Keeps the header and the content at the same horizontal offset. */
    @Override
    public void onScrolled(MyHorizontalScrollView scrollView, int l, int t, int oldl, int oldt) {
        // Only the horizontal offset l is passed on. The check skips views that are already at
        // that offset.
        MyHorizontalScrollView other = scrollView == headerScroll ? contentScroll : headerScroll;
        if (other != null && other.getScrollX() != l) {
            other.scrollTo(l, 0);
        }
    }

    private int columnWidth(int column) {
        // Columns beyond the end of columnWidthList use 200 px.
        return column < columnWidthList.size() ? columnWidthList.get(column) : 200;
    }

    private LinearLayout makeRow(List<String> cells) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < columnDataList.size(); i++) {
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            // Rows with fewer cells than header columns get empty cells. Cells beyond the header
            // count are dropped.
            cell.setText(i < cells.size() ? cells.get(i) : "");
            row.addView(cell, new LinearLayout.LayoutParams(columnWidth(i), rowHeight));
        }
        return row;
    }

    private class DefaultContentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rowDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return rowDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds the row anew from the current rowDataList and column settings, so widths or
            // row height changed after initAdapter affect rows drawn later.
            return makeRow(rowDataList.get(position));
        }
    }
}
