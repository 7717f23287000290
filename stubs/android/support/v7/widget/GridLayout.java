// Stand-in for com.android.support:gridlayout-v7, which no registry serves here:
// the framework's GridLayout under the support library's name, with its inflation constructors.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context) {
        super(context);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
