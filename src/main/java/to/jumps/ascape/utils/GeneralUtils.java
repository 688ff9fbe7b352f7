package to.jumps.ascape.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.ActionMode;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Small view and screen helpers shared by the screens.
 */
public class GeneralUtils {

    /**
     * Keyed by asset file name only, and read or written only inside the lock in getTypeface.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * Blocks the long-press selection menu (copy, paste) on the field.
     */
    public static void disableTextSelection(EditText editText) {
        // With no long click, a long press brings up no selection handles.
        editText.setLongClickable(false);
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false cancels the action mode, so the copy and paste bar never opens.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    /**
     * Loads a font from the assets once and reuses it afterwards.
     */
    public static Typeface getTypeface(String fontFile, Context context) {
        // The lock keeps two threads from each creating a typeface for the same file.
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(fontFile);
            if (typeface == null) {
                // Created once per file name; later calls get this instance, whatever context they
                // pass.
                typeface = Typeface.createFromAsset(context.getAssets(), fontFile);
                typefaces.put(fontFile, typeface);
            }
            return typeface;
        }
    }

    /**
     * The size of the navigation bar: the part of the real screen the app cannot use.
     */
    public static Point getNavigationBarSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point appSize = new Point();
        Point realSize = new Point();
        display.getSize(appSize);
        display.getRealSize(realSize);
        // A wider real screen means the bar is at the side. Example: real 1920x1080 and app
        // 1794x1080 give 126x1080.
        if (appSize.x < realSize.x) {
            return new Point(realSize.x - appSize.x, appSize.y);
        }
        // Otherwise the bar is at the bottom. Example: app 1080x1794 and real 1080x1920 give
        // 1080x126. With no bar the height is 0.
        return new Point(appSize.x, realSize.y - appSize.y);
    }
}
