/*
 * Looks up the launcher activity at run time from the package manager instead of naming it. It
 * then drives that activity to a resumed, laid-out state, renders its decor view into a bitmap and
 * walks the view tree to print every visible text. Native graphics mode is what makes the drawn
 * pixels real.
 */
package net.cydevex.megatur;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (README): Robolectric, the Android host here, launches the activity that the
 * manifest names as launcher, writes a screenshot to target/start.png and prints the texts shown.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The device's part: granted permissions and a media info provider.
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so a launcher that checks these permissions proceeds as it would on a
        // device that already allows them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> clase = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the decor view has a
        // measured size by the time the bitmap is made.
        Activity activity = Robolectric.buildActivity(clase, launcher).setup().get();

        View pantalla = activity.getWindow().getDecorView();
        // The sizes come from the laid-out window; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(bitmap));
        // Relative path, so the file is written under the working directory's target folder, which
        // must already exist.
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Started " + clase.getSimpleName() + "; screenshot in target/start.png. Texts shown:");
        imprimirTextos(pantalla);
    }

    private static void imprimirTextos(View v) {
        // A view that is hidden or gone is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty EditText prints its hint in brackets, so one with the hint Clave prints
            // [Clave]; any other empty TextView prints nothing.
            String texto = t.getText().length() > 0 ? t.getText().toString()
                    : (t instanceof EditText && t.getHint() != null ? "[" + t.getHint() + "]" : "");
            if (!texto.isEmpty()) {
                System.out.println("  " + texto);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Depth-first recursion, so texts print in the order they appear in the view tree.
                imprimirTextos(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
