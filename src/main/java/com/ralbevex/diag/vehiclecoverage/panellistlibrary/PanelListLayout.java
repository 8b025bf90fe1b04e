/*
 * A RelativeLayout that holds one PanelListAdapter. setAdapter stores the adapter and then calls
 * its initAdapter, so the adapter is set up as soon as it is attached.
 */
package com.ralbevex.diag.vehiclecoverage.panellistlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PanelListLayout extends RelativeLayout {
    private PanelListAdapter adapter;

    public PanelListLayout(Context context) {
        super(context);
    }

    public PanelListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelListLayout(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public PanelListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(PanelListAdapter adapter) {
        this.adapter = adapter;
        // The field is assigned before initAdapter runs. The activity sets headers, rows and
        // widths on the adapter before calling this method.
        adapter.initAdapter();
    }

}
