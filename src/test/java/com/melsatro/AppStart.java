/*
 * Renders MainActivity as it starts over the copied music folder, saves the drawn window to
 * target/start.png and prints the tab titles, the first visible list's rows and the mini player
 * panel's two lines. startMain from the base class builds the activity and settles the main looper
 * first, so the list and panel already hold what the background loads produced. firstShown walks
 * the view tree to pick the list that is actually shown, and skips lists that are hidden or have
 * no width.
 */
package com.melsatro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsatro.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: MainActivity under Robolectric over the folder given by -Dfolder (default
 * stubs/audio); writes target/start.png and prints what the screen shows.
 * Run: mvn -q test -Dtest=AppStart -Dfolder=stubs/audio
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = startMain();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels, so the PNG shows the rendered screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the run must start from the project
        // root, where the target folder exists.
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        StringBuilder text = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            text.append(" [").append(tabs.getTabAt(i).getText()).append(']');
        }
        System.out.println(text);
        RecyclerView list = (RecyclerView) firstShown(root, RecyclerView.class);
        // This prints the adapter's full item count, which can be larger than the number of rows
        // printed below, because the loop only walks the child views that are bound.
        System.out.println("Rows shown: " + (list == null ? 0 : list.getAdapter().getItemCount()));
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.textTitle)).getText()
                        + " - " + ((TextView) list.getChildAt(i).findViewById(R.id.textSubtitle)).getText());
            }
        }
        View panel = activity.findViewById(R.id.miniPanel);
        System.out.println("Player panel: " + ((TextView) panel.findViewById(R.id.textTitle)).getText()
                + " - " + ((TextView) panel.findViewById(R.id.textSubtitle)).getText());
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Depth-first pre-order search that checks a view before its children and checks the children
     * in index order. It returns the first match that is of the type, is shown and has a width
     * above 0. It returns null when no view matches.
     */
    private static View firstShown(View view, Class<?> type) {
        if (type.isInstance(view) && view.isShown() && view.getWidth() > 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstShown(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
