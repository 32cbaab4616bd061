/*
 * Builds rows on the platform dialog item layout, each showing a start icon and an optional end
 * icon beside the option text. Icons are picked by row position from the two lists set up in the
 * constructor.
 */
package app.drarevio;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class IconArrayAdapter extends ArrayAdapter {

    private List leftIcons;
    private List rightIcons;

    public IconArrayAdapter(Context context, String[] options, Integer[] leftIconsArray, Integer[] rightIconsArray) {
        super(context, android.R.layout.select_dialog_item, options);
        leftIcons = Arrays.asList(leftIconsArray);
        if (rightIconsArray != null) {
            rightIcons = Arrays.asList(rightIconsArray);
        } else {
            rightIcons = null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView tv = v.findViewById(android.R.id.text1);
        int iconLeft = (Integer) leftIcons.get(position);
        // Without an end icon list, the end slot gets 0, which leaves it empty. Either list needs
        // an entry for every option position.
        int iconRight = rightIcons != null ? (Integer) rightIcons.get(position) : 0;

        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(iconLeft, 0, iconRight, 0);
        // The 12 dp gap is converted to pixels for the current screen, so at a density of 2 it
        // becomes 24 px.
        tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
        return v;
    }
}
