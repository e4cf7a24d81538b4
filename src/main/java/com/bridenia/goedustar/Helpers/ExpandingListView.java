/*
 * A ListView that asks its parent for as much height as its rows need, so it is sized to its whole
 * content rather than scrolling inside a fixed height.
 */
package com.bridenia.goedustar.Helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ExpandingListView extends ListView {
    public ExpandingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandingListView(Context context) {
        super(context);
    }

    public ExpandingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the list grow to the full height of its content
        int size = 0x1FFFFFFF;
        // AT_MOST with a very large size lets ListView add up the heights of all rows and report
        // that total.
        int expandSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
