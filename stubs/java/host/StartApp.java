/*
 * The host's start of the app: what Android does when the user taps the launcher icon, done in
 * Robolectric. It registers the stand-in contacts and call-log provider, starts the activity the
 * manifest names as launcher through its launcher intent, lets the main looper run, prints what
 * the screen shows and writes target/start-screen.png. With -Dblocked=<number>,... it first
 * broadcasts CALL_BLOCKED for each number, as the daemon does when it blocks a call.
 * Not a test: run it with mvn test -Dtest=StartApp (see README).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhoneProviderStub.register();

        for (String number : System.getProperty("blocked", "").split(",")) {
            if (number.isEmpty())
                continue;
            context.sendBroadcast(callBlocked(number));
        }
        shadowOf(Looper.getMainLooper()).idle();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== Screen: " + activity.getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
            System.out.println("  row " + (i + 1) + ": " + String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
        System.out.println("  buttons and texts: " + String.join(" | ", texts(activity.getWindow().getDecorView())));

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
            System.out.println("  " + shadowOf((AlertDialog) dialog).getMessage());
            System.out.println("  buttons: " + String.join(" | ", texts(dialog.getWindow().getDecorView())));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: target/start-screen.png");
    }

    /** The broadcast the daemon sends for a blocked call: the number in a Parcel, as "h" and hex digits. */
    public static Intent callBlocked(String number) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString(number);
        StringBuilder hex = new StringBuilder("h");
        for (byte b : parcel.marshall())
            hex.append(String.format("%02x", b));
        return new Intent("fennevio.daemon.phone.CALL_BLOCKED").putExtra("DATA", hex.toString());
    }

    private static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup && !(view instanceof ListView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }
}
