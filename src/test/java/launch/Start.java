/*
 * Runs as a single Robolectric test that walks the app from its launcher screen through a list of
 * actions given as a system property. Each action finds a view by its resource id name, types or
 * clicks, and idles the main looper for about 2 s. It then moves to any app screen the action
 * started. The final screen's views are printed and drawn to a PNG at a 360 by 640 dp xhdpi size.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start, the host's part: opens the manifest's launcher activity as Android would,
 * does what -Dactions says ("id=text" types, "id" clicks, ';' between, following a screen a click
 * opens), prints the text of each view shown and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (String action : System.getProperty("actions", "").split(";")) {
            // Splits on the first = only, so typed text may itself contain =.
            String[] parts = action.split("=", 2);
            View view = screen.findViewById(app.getResources().getIdentifier(parts[0], "id", app.getPackageName()));
            // An id with no view on the current screen is skipped, including the empty action that
            // an unset property yields.
            if (view == null) {
                continue;
            } else if (parts.length == 2) {
                ((TextView) view).setText(parts[1]);
            } else {
                view.performClick();
            }
            // 40 rounds of a 50 ms sleep plus a looper idle, about 2 s, let background work post
            // its results before the next action.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            // only the app's own screens run here, not the system's (capture prompt, PDF viewer)
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                screen = open(next);
            }
        }
        View root = screen.getWindow().getDecorView();
        print(root);
        // The bitmap takes the decor view's laid-out size, and the target directory must already
        // exist for the write.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Activity open(Intent intent) throws Exception {
        System.out.println("screen: " + intent.getComponent().getShortClassName());
        // Loads the intent's class and builds the activity with that intent, then creates, starts
        // and resumes it as a launch would.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static void print(View view) {
        // Text views give their text and other views their content description. Hidden or empty
        // ones print nothing, but their children are still visited.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (view.isShown() && text != null && text.length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
