package imsdk.storage;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Looks resources up by type and name at runtime, since the library has no generated R class of
 * its own. Styleables are not resources, so their attr arrays are built from the attr ids.
 */
public final class ResourceUtil {

    /** Sorted attr ids of each styleable built by getResIds, keyed by styleable name. */
    private static final HashMap<String, int[]> styleables = new HashMap<String, int[]>();

    private ResourceUtil() {
    }

    /**
     * Returns the id of the named resource, or 0 when there is none. For type "styleable" the name
     * is "Styleable_attr" and the result is that attr's index in the array getResIds returned for
     * the styleable, or -1.
     */
    public static int getResId(Context context, String type, String name) {
        if ("styleable".equals(type)) {
            // The name must contain '_'; without one, substring(0, -1) throws.
            int split = name.indexOf('_');
            // Only styleables already built by getResIds are known; any other gives -1.
            int[] attrs = styleables.get(name.substring(0, split));
            if (attrs == null) {
                return -1;
            }

            int index = Arrays.binarySearch(attrs, getResId(context, "attr", name.substring(split + 1)));
            // binarySearch relies on the array getResIds sorted and gives a negative value when
            // the attr is absent.
            return index < 0 ? -1 : index;
        }

        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Returns the attr array of a styleable for obtainStyledAttributes, from names like
     * "IMChatView_title_bar_visible". The ids are sorted as aapt sorts R.styleable arrays.
     */
    public static int[] getResIds(Context context, String[] names) {
        int[] attrs = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            attrs[i] = getResId(context, "attr", names[i].substring(names[i].indexOf('_') + 1));
        }

        // After sorting, indices follow id order, not the order of names: ids 0x7f010003 and
        // 0x7f010001 end up at 1 and 0.
        Arrays.sort(attrs);
        // The key comes from the first name only, so all names must share one prefix; an empty
        // array throws here.
        styleables.put(names[0].substring(0, names[0].indexOf('_')), attrs);
        return attrs;
    }
}
