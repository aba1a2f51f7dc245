// Start command: boots the app under Robolectric, starts an activity, follows the activities it starts, prints and saves the screen.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Arguments (am-like): [-n class] [-a action] [-d data|path] [-t type] [--es key value] [--ez key true|false]
 * [--ei key int] [--el key long]
 * [--media folder] [--png file] [--settle ms] [--qualifiers q] [--log] [--deny].
 * Without -n: com.selneria.jetaudio.MusicBrowserActivity; without -a: MAIN with category LAUNCHER.
 * Without --media: external storage's Music folder. A media folder that does not exist gets the sample library
 * (SampleMedia); the online artwork searches reach the ArtworkServices stand-in. -d takes a URI, or a file path.
 * The storage, audio and notification permissions are granted
 * unless --deny; --settle is the simulated time (default 5000 ms) during which started activities are followed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = MediaStoreStandIn.Scanner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final String PLAYBACK_SERVICE = "com.selneria.jetaudio.MediaPlaybackService";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\u0001", args));
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args", "").split("\u0001");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        String cls = "com.selneria.jetaudio.MusicBrowserActivity", data = null, type = null;
        File media = null, png = new File("target/screen.png");
        int settle = 5000;
        boolean grant = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-n": cls = args[++i]; break;
                case "-a": intent.setAction(args[++i]); break;
                case "-d": data = args[++i]; break;
                case "-t": type = args[++i]; break;
                case "--es": intent.putExtra(args[++i], args[++i]); break;
                case "--ez": intent.putExtra(args[++i], Boolean.parseBoolean(args[++i])); break;
                case "--ei": intent.putExtra(args[++i], Integer.parseInt(args[++i])); break;
                case "--el": intent.putExtra(args[++i], Long.parseLong(args[++i])); break;
                case "--media": media = new File(args[++i]); break;
                case "--png": png = new File(args[++i]); break;
                case "--settle": settle = Integer.parseInt(args[++i]); break;
                case "--qualifiers": RuntimeEnvironment.setQualifiers(args[++i]); break;
                case "--log": ShadowLog.stream = System.out; break;
                case "--deny": grant = false; break;
                case "": break;
                default: throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        if (intent.getAction() == null) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        Uri uri = data == null ? null : data.contains(":") ? Uri.parse(data) : Uri.fromFile(new File(data).getAbsoluteFile());
        intent.setDataAndType(uri, type);
        intent.setClassName(app, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (media == null) {
            media = new File(Environment.getExternalStorageDirectory(), "Music");
        }
        if (!media.exists()) {
            SampleMedia.make(media);
        }
        MediaStoreStandIn.install(app, media);
        System.out.println("media: " + media.getAbsolutePath());
        ArtworkServices.install(new File(app.getCacheDir(), "artwork-services"));
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS);
        }
        bindable(app, PLAYBACK_SERVICE);

        Class.forName(cls);
        launch(intent);
        for (int t = 0; t < settle && !stack.isEmpty(); t += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                launch(next);
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                System.out.println("finished: " + top().getClass().getName());
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        if (stack.isEmpty()) {
            System.out.println("(no activity left)");
            return;
        }
        describe(top(), png);
    }

    /** Lets bindService reach the service named cls (created here), if that class exists. */
    @SuppressWarnings("unchecked")
    private static void bindable(Application app, String cls) {
        Class<? extends Service> c;
        try {
            c = (Class<? extends Service>) Class.forName(cls);
        } catch (ClassNotFoundException e) {
            System.out.println("(no " + cls + ")");
            return;
        }
        Service service = Robolectric.buildService(c).create().get();
        IBinder binder = service.onBind(new Intent(app, c));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, c), binder);
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            System.out.println("started (no component, not followed): " + intent.toUri(0));
            return;
        }
        Class<? extends Activity> c;
        try {
            c = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("started (no such class, not followed): " + intent.toUri(0));
            return;
        }
        System.out.println("started: " + intent.toUri(0));
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            previous.pause();
        }
        stack.add(Robolectric.buildActivity(c, intent).setup());
        if (previous != null) {
            previous.stop();
        }
    }

    /** Prints the top activity, its title, the visible texts and list rows (and dialog, toast); saves a PNG. */
    private static void describe(Activity activity, File png) throws Exception {
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("title: " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        walk(decor, texts);
        System.out.println("texts: " + String.join(" | ", texts));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            walk(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("dialog: " + String.join(" | ", dialogTexts));
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            if (dialog != null && dialog.isShowing()) {
                View d = dialog.getWindow().getDecorView();
                canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
            }
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }
    }

    private static void walk(View v, List<String> texts) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof AbsListView || v instanceof RecyclerView) {
            ViewGroup list = (ViewGroup) v;
            System.out.println("list " + v.getClass().getSimpleName() + " (" + list.getChildCount() + " rows shown):");
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> row = new ArrayList<>();
                walk(list.getChildAt(i), row);
                System.out.println("  " + String.join(" | ", row));
            }
        } else if (v instanceof TextView) {
            CharSequence s = ((TextView) v).getText();
            if (s != null && s.toString().trim().length() > 0) {
                texts.add(s.toString().trim().replace('\n', ' '));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
