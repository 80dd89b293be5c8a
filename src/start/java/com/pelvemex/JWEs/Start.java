/*
 * Launches the app under Robolectric to show what it displays rather than to check it. It picks a
 * launcher activity and sets up a ServiceHost before building that activity. For about five
 * seconds it then alternates sleeping, idling the main looper and delivering started services.
 * Finally it lays the window out at 480 x 800, prints the visible texts depth-first, and draws the
 * window into an ARGB bitmap written out as a PNG.
 */
package com.pelvemex.JWEs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: resolves the launcher activity from the manifest
 * (-Dstart=SimpleClassName picks one of several), runs it and the services it starts (ServiceHost)
 * for a few seconds, prints the texts on the screen and saves a PNG of the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Empty when no -Dstart is given, in which case the first resolved launcher activity is
        // kept.
        String wanted = System.getProperty("start", "");
        String name = found.get(0).activityInfo.name;
        // Matching on "." + wanted selects by simple class name. With several matches the last one
        // wins, and with none the first result stays.
        for (ResolveInfo info : found)
            if (!wanted.isEmpty() && info.activityInfo.name.endsWith("." + wanted))
                name = info.activityInfo.name;
        launcher.setClassName(RuntimeEnvironment.getApplication(), name);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // Created before buildActivity so the real-binds property is already set when the activity
        // binds during setup().
        ServiceHost services = new ServiceHost();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher).setup();
        // 50 rounds of 100 ms: real time passes for background threads, and each round runs what
        // they posted plus any services started meanwhile.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            services.run();
        }

        // The decor view is sized explicitly with exact specs, so both the printed texts and the
        // image come from a fixed 480 x 800 layout.
        View window = controller.get().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        System.out.println("== " + name);
        printTexts(window);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window saved as target/start.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped along with its whole subtree, and empty texts are
        // not printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
