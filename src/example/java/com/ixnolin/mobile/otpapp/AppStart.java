/*
 * Drives the app's screens from a scripted list of actions and prints what the front screen shows
 * after every step. start() launches the app and then hands each action to act(), which works on
 * the activity at the end of stack, the one in front. After every action act() calls settle(),
 * which plays the activity manager by taking up the intents the app started and removing
 * activities that finished. It then calls show(), which prints the front activity's views, the
 * latest dialog and any new toast or clipboard text. stack and resumed are shared by settle() and
 * leave(), which keep each controller paused and stopped at most once per resume.
 */
package com.ixnolin.mobile.otpapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, under Robolectric: launches the manifest's launcher activity,
 * then does what the "actions" property lists, separated by ';', as a user would, printing the
 * screen in front after each step. Android's part is played here: each activity that the app
 * starts is brought to the front, and each that finishes is taken away.
 *
 * Actions: tap ID | pin DIGITS | dialog yes|no | grant camera | deny camera | scan TEXT (a camera
 * frame holding a QR code of TEXT) | wait MILLIS | back | sms-cancelled | launch | log LEVEL FOLDER
 * (store the log settings) | logfile (print the log files in the stored folder).
 *
 * A start, not a test: it asserts nothing, and the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Indexed by the digit's value, so in pin '7' - '0' = 7 picks "seventhButton"; a character
     * that is not a digit gives an index out of range, and the action fails.
     */
    private static final String[] DIGIT_BUTTONS = {"zeroButton", "firstButton", "secondButton", "thirdButton",
            "fourthButton", "fifthButton", "sixthButton", "seventhButton", "eighthButton", "ninthButton"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the live activities in start order; the last is the one in front, and act()
     * and show() read only that one.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The part of stack that is resumed now; settle() uses it to find a front activity that needs
     * restarting, and leave() uses it to avoid pausing one twice.
     */
    private final List<ActivityController<? extends Activity>> resumed = new ArrayList<>();
    /**
     * The last toast and clipboard text seen, so that show() prints each only when it changes.
     */
    private CharSequence lastToast;
    private String lastClip;

    @Test
    public void start() throws Exception {
        // The launch runs before any listed action, so the actions begin on whatever screen
        // settle() reaches after following the launcher's redirect.
        act("launch");
        // An unset property gives one empty string, which the check below skips, so only the
        // launch runs.
        for (String action : System.getProperty("actions", "").split(";")) {
            if (!action.trim().isEmpty()) {
                try {
                    // A failing action throws out of act() before settle() and show() run, so no
                    // screen is printed for it; the message is printed and the next action still
                    // runs.
                    act(action.trim());
                } catch (Exception e) {
                    System.out.println("  cannot do that here: " + e);
                }
            }
        }
    }

    private void act(String action) throws Exception {
        System.out.println("> " + action);
        // Only the first space splits, so the argument keeps its own spaces, as scan TEXT needs;
        // log splits its argument again below.
        String[] words = action.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        // Null when no activity is alive; every action that uses top then throws, and start()
        // reports it.
        Activity top = stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        switch (words[0]) {
            case "launch":
                app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                break;
            case "tap":
                // The argument is the name of an R.id field, read by reflection; an unknown name
                // throws NoSuchFieldException, and an id not on the front screen gives a null
                // view, on which tap throws.
                tap(top.findViewById(R.id.class.getField(argument).getInt(null)));
                break;
            case "pin":
                for (char digit : argument.toCharArray()) {
                    tap(top.findViewById(R.id.class.getField(DIGIT_BUTTONS[digit - '0']).getInt(null)));
                }
                break;
            case "dialog":
                MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
                // Only the argument "yes" presses the positive button; any other word presses the
                // negative one.
                dialog.getActionButton("yes".equals(argument) ? DialogAction.POSITIVE : DialogAction.NEGATIVE).performClick();
                break;
            case "grant":
            case "deny":
                // The request code comes from the front activity's last permission request, so the
                // answer is delivered under the code it asked with; an activity that requested
                // nothing leaves nothing to read, and the action fails.
                int requestCode = shadowOf(top).getLastRequestedPermission().requestCode;
                if (words[0].equals("grant")) {
                    // Granting in the shadow application as well makes later permission checks see
                    // the camera as granted; deny leaves the grant state as it was.
                    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
                }
                top.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{
                        words[0].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                break;
            case "scan":
                // Reads the front activity's field named camera, as ScanQRActivity has; that field
                // is set only between its onResume and the release of its camera, so a scan at any
                // other time fails.
                Camera camera = ReflectionHelpers.getField(top, "camera");
                // The frame is built at the camera's preview size because onPreviewFrame reads
                // that same size to interpret the bytes.
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(qrFrame(argument, size.width, size.height));
                break;
            case "wait":
                // The real sleep lets System.currentTimeMillis, which TotpClock reads, move on,
                // while idleFor moves the looper's clock by the same amount and runs the posted
                // work that falls due, such as TotpCountdownTask ticks.
                Thread.sleep(Long.parseLong(argument));
                shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(argument)));
                break;
            case "log":
                // The stored log settings, as the app's own setters keep them.
                OtpSharedPref.getInstance().setLogLevel(words[1].split(" ")[0]);
                // For "log DEBUG logs" the level becomes DEBUG and the folder logs; with no
                // argument words[1] does not exist, and the action fails.
                OtpSharedPref.getInstance().setLogFolder(words[1].split(" ")[1]);
                break;
            case "logfile":
                // The folder name is taken relative to external storage; a folder that does not
                // exist prints nothing.
                File folder = new File(Environment.getExternalStorageDirectory(), OtpSharedPref.getInstance().getLogFolder());
                for (File file : folder.isDirectory() ? folder.listFiles() : new File[0]) {
                    System.out.println("  " + file.getName() + ":");
                    for (String line : Files.readAllLines(file.toPath())) {
                        System.out.println("    " + line);
                    }
                }
                break;
            case "back":
                // When the activity finishes on back, settle() destroys it and resumes the one
                // below.
                top.onBackPressed();
                break;
            case "sms-cancelled":
                ((LockScreen) top).onActivityResult(LockScreen.SMS_READER_REQUEST_CODE, Activity.RESULT_CANCELED, null);
                break;
            default:
                System.out.println("unknown action: " + action);
        }
        // Runs after every action, launch included, so started or finished activities are applied
        // before the screen is printed.
        settle();
        show();
    }

    /** A finger's touch on the view: down, then up. */
    public static void tap(View view) {
        // Both events carry the same down time, the up event 50 ms later, at the view's centre in
        // its own coordinates: (60, 24) for a 120×48 view.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Dispatching straight to the view skips the parent's hit testing, so the touch reaches
        // the view wherever it lies on screen.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** An NV21 camera frame with the QR code of the text in its middle. */
    public static byte[] qrFrame(String text, int width, int height) throws Exception {
        // For a 640×480 preview the code side is 480 * 3 / 4 = 360 pixels, centred with margins of
        // (640 − 360) / 2 = 140 and (480 − 360) / 2 = 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a width×height luma plane followed by interleaved chroma at quarter resolution,
        // half as many bytes again: 640×480 gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 0x80 is neutral chroma, so the bytes after the luma plane, which the loop never writes,
        // describe a colourless image; the loop then overwrites every luma byte.
        java.util.Arrays.fill(frame, (byte) 0x80);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int qx = x - (width - side) / 2;
                int qy = y - (height - side) / 2;
                boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && matrix.get(qx, qy);
                // 0x10 and 0xEB are the video-range black and white luma levels; only the luma
                // plane is written, and that plane is all a luminance source reads.
                frame[y * width + x] = (byte) (dark ? 0x10 : 0xEB);
            }
        }
        return frame;
    }

    /** Brings each started activity to the front and takes finished ones away, as Android does. */
    private void settle() throws Exception {
        // Repeats until a whole pass changes nothing, since one change leads to others: on launch,
        // pass 1 builds LauncherActivity, which starts its next screen and finishes, so it is
        // destroyed; pass 2 builds that screen; pass 3 finds nothing and ends.
        boolean changed = true;
        while (changed) {
            changed = false;
            // Idling first runs posted main-thread work, which may start or finish activities
            // before the checks below.
            shadowOf(app.getMainLooper()).idle();
            // Only one started intent is taken per pass; any others wait for the next pass.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() == null) {
                // Not an activity of the app, such as the system's permission request.
                System.out.println("  asks: " + started.getAction() + " " + started.getExtras());
                changed = true;
            } else if (started != null) {
                // The current front activity is paused and stopped before the new one is created,
                // in the order Android uses.
                if (!stack.isEmpty()) {
                    leave(stack.get(stack.size() - 1));
                }
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
                stack.add(controller);
                // setup() takes the activity through create, start and resume and makes it
                // visible; one that finishes during onCreate is removed by the loop below in the
                // same pass.
                controller.setup();
                resumed.add(controller);
                changed = true;
            }
            // Iterates over a copy because finished controllers are removed from stack inside the
            // loop.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (controller.get().isFinishing()) {
                    // leave() pauses and stops only if the controller is still resumed, so a
                    // finishing activity that is already stopped is just destroyed.
                    leave(controller);
                    controller.destroy();
                    stack.remove(controller);
                    changed = true;
                }
            }
            // An activity uncovered by the removal of the one above it is brought back with
            // restart() and resume(), which run onRestart, onStart and onResume.
            if (!stack.isEmpty() && !resumed.contains(stack.get(stack.size() - 1))) {
                ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
                top.restart().resume();
                resumed.add(top);
                changed = true;
            }
        }
    }

    private void leave(ActivityController<? extends Activity> controller) {
        // remove returns false for a controller that is not resumed, which keeps pause and stop
        // from running twice.
        if (resumed.remove(controller)) {
            controller.pause().stop();
        }
    }

    private void show() {
        if (stack.isEmpty()) {
            System.out.println("(no screen)");
        } else {
            Activity top = stack.get(stack.size() - 1).get();
            // The decor view is printed so that everything in the window appears, not only the
            // content layout.
            System.out.println("== " + top.getClass().getSimpleName() + ": " + top.getTitle());
            print(top.getWindow().getDecorView(), "  ");
        }
        // Only the most recent dialog is looked at, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof MaterialDialog && dialog.isShowing()) {
            MaterialDialog materialDialog = (MaterialDialog) dialog;
            System.out.println("  dialog: " + materialDialog.getTitleView().getText() + " / "
                    + materialDialog.getContentView().getText());
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // A toast equal to the previous one is not printed again, so the same message shown twice
        // in a row appears once.
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("  toast: " + toast);
        }
        lastToast = toast;
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is read, as text.
        String clip = clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
        if (clip != null && !clip.equals(lastClip)) {
            System.out.println("  clipboard: " + clip);
        }
        lastClip = clip;
    }

    private void print(View view, String indent) {
        // A view that is not shown is skipped with all its children, since the return comes before
        // the recursion.
        if (!view.isShown()) {
            return;
        }
        // The top byte 0x7f marks the app's own resource ids, so framework ids and views without
        // an id get no name.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        // Button is tested before TextView because a Button is a TextView; views of other kinds
        // print nothing themselves, but a ViewGroup's children are still visited.
        if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]" + (id != null ? "  #" + id : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText() + (id != null ? "  #" + id : ""));
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            System.out.println(indent + "bar " + bar.getProgress() + "/" + bar.getMax() + "  #" + id);
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The resource id that the shadow drawable was created from names the image; 0 means
            // unknown and prints "?".
            int resId = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println(indent + "image " + (resId > 0 ? view.getResources().getResourceEntryName(resId) : "?"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the parent's indent, so the output is a flat list in layout order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
