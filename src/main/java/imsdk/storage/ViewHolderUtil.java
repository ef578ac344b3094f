package imsdk.storage;

import android.util.SparseArray;
import android.view.View;

/**
 * View-holder lookups for list rows: the child views found in a row are kept in the row's tag, so
 * a recycled row does not search its tree again.
 */
public final class ViewHolderUtil {

    private ViewHolderUtil() {
    }

    @SuppressWarnings("unchecked")
    public static View get(View row, int id) {
        // The row's tag must be unset or already this map; any other tag type makes the cast
        // throw.
        SparseArray<View> holder = (SparseArray<View>) row.getTag();
        if (holder == null) {
            holder = new SparseArray<View>();
            row.setTag(holder);
        }

        View child = holder.get(id);
        // A view that is not found is not cached: null is returned, and the search repeats on
        // every call.
        if (child == null) {
            child = row.findViewById(id);
            if (child != null) {
                holder.put(id, child);
            }
        }

        return child;
    }
}
