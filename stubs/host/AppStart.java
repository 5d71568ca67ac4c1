/*
 * Stand-in for the Android host: starts the app's launcher, WelcomeActivity, in Robolectric as
 * Android would (main looper run, delayed starts followed), with the server stand-in running on
 * 127.0.0.1:8090, and saves a screenshot of what the app shows to target/start.png.
 * Run: mvn -B -ntp test -Dtest=AppStart [-Dconsent=accept]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.miviro.kangfuw.R;
import com.miviro.kangfuw.view.activity.WelcomeActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(8090);
        try {
            Activity top = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            top = follow(top);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ("accept".equals(System.getProperty("consent")) && dialog != null && dialog.isShowing()) {
                dialog.findViewById(R.id.tvDialogSure).performClick();
                top = follow(top);
                dialog = ShadowDialog.getLatestDialog();
            }
            save(top, dialog != null && dialog.isShowing() ? dialog : null);
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper for two seconds at a time and opens each activity started meanwhile. */
    private static Activity follow(Activity top) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            // Each started activity is built and resumed here while the one before stays resumed,
            // unlike Android, which pauses the activity underneath when another comes to the
            // front.
            top = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        return top;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void save(Activity activity, Dialog dialog) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawARGB(120, 0, 0, 0);
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png: " + activity.getClass().getSimpleName() + (dialog != null ? " with a dialog" : ""));
    }
}
