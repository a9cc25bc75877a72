/*
 * Runs a timed battery-drain test. execute records the starting charge level, starts one busy-math
 * thread per CPU that runs until an end time, forces full screen brightness, and can add a GL view
 * and vibration. The last thread to exit posts a message to a main-looper handler, and that
 * handler calls stopTest. stopTest restores the screen, reads the end level, and passes only if
 * the run reached its end time and the drop stayed below the threshold. stop and abort set
 * stopRequested and block until every thread has left the shared list.
 */
package app.test.battery;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.model.Result;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import app.gl.LoadSurfaceView;
import app.testing.TestItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.sysinfo.MiscUtils;

import org.json.JSONObject;

public class BatteryLoadTest extends TestItem {
    /**
     * Levels are whole percents from readBatteryPercent, duration is in seconds copied from
     * Options.testTime, and the threshold is a percent drop.
     */
    public static class BatteryReadings {
        public int startLevel;
        public int endLevel;
        public int duration;
        public int dischargeThreshold;
    }

    /**
     * These defaults hold unless the constructor finds matching keys in the configuration JSON.
     */
    public static class Options {
        public int minStartLevel = 30;
        public int testTime = 60;
        public int dischargeLevel = 5;
        public boolean enable3d = true;
        public boolean enableVibro = false;
    }

    public interface Host {
        FragmentActivity getActivity();

        View getContainer();

        Context getContext();

        void reportResult(boolean passed);

        void setPassEnabled(boolean enabled);
    }

    private class LoadThread extends Thread {
        @Override
        public void run() {
            // The loop ends on an external stop request or once the wall clock passes endTime.
            // endTime is written in startThreads before any thread starts, so every thread sees
            // it.
            while ((BatteryLoadTest.this.stopRequested == false) && (BatteryLoadTest.this.endTime > System.currentTimeMillis())) {
                // Busy work on heavy math to keep the CPU loaded
                double value = StrictMath.atan(1.2345678912345679E8);
                value = StrictMath.tan(value);
                value = StrictMath.atan(value);
                value = StrictMath.tan(value);
                value = StrictMath.atan(value);
                value = StrictMath.tan(value);
                value = StrictMath.atan(value);
                value = StrictMath.tan(value);
                value = StrictMath.atan(value);
                value = StrictMath.tan(value);
                Math.cbrt(value);
            }

            // Removal and the empty check share the list's lock, so only the last exiting thread
            // wakes waitForThreads and posts the stop. arg1 is 1 only when the end time has
            // passed. For example, a 60 s test aborted at 20 s posts 0, and stopTest then records
            // a failure.
            synchronized (BatteryLoadTest.this.threads) {
                BatteryLoadTest.this.threads.remove(this);

                if (BatteryLoadTest.this.threads.isEmpty()) {
                    BatteryLoadTest.this.threads.notifyAll();
                    BatteryLoadTest.this.handler.obtainMessage(MSG_STOP_REQUEST, ((BatteryLoadTest.this.endTime <= System.currentTimeMillis()) ? 1 : 0), 0).sendToTarget();
                }
            }
        }
    }

    private static final int MSG_STOP_REQUEST = 0;

    /**
     * Volatile because the load threads poll it while other threads set it.
     */
    private volatile boolean stopRequested;
    private volatile boolean running;
    private long endTime;

    private final Handler handler;

    private final Host host;
    private final Vibrator vibrator;
    private GLSurfaceView glView;
    /**
     * -1 is the window's "no override" brightness, so restoring before any boost hands brightness
     * back to the system.
     */
    private float savedBrightness = -1.0f;

    private final Options options = new Options();
    private BatteryReadings readings;
    /**
     * The list's own monitor also serves for wait/notifyAll between the threads and
     * waitForThreads.
     */
    private final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());

    public BatteryLoadTest(Host host, Configuration.Test configuration){
        super("Battery","BatteryLoad","Load", App.getInstance().getString(R.string.test_battery_load));

        this.host = host;

        // Bound to the main looper so stopTest, which touches views and the window, runs on the UI
        // thread whichever load thread finished last.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if(MSG_STOP_REQUEST == message.what) {
                    BatteryLoadTest.this.stopTest(0 != message.arg1);
                }
            }
        };

        // Missing keys, or a null configuration or options object, keep the defaults.
        if (null != configuration) {
            JSONObject testOptions = configuration.options;

            if (null != testOptions) {
                options.testTime = testOptions.optInt("TestTime", options.testTime);
                options.minStartLevel = testOptions.optInt("MinStartLevel", options.minStartLevel);
                options.dischargeLevel = testOptions.optInt("DisChargeLevel", options.dischargeLevel);
                options.enable3d = testOptions.optBoolean("Enable3d", options.enable3d);
                options.enableVibro = testOptions.optBoolean("EnableVibro", options.enableVibro);
            }
        }

        vibrator = (Vibrator)host.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Enabling saves the current brightness before setting 1.0. Disabling writes the saved value
     * back, so calls must pair true then false.
     */
    private void setScreenBoost(boolean enabled) {
        Activity activity = host.getActivity();

        if ((null == activity) || activity.isFinishing()) {
            return;
        }

        Window window = activity.getWindow();

        if (null == window) {
            return;
        }

        WindowManager.LayoutParams params = window.getAttributes();

        if (enabled) {
            savedBrightness = params.screenBrightness;
        }

        params.screenBrightness = enabled ? 1.0f : savedBrightness;

        window.setAttributes(params);
    }

    private void stopTest(boolean testFinished) {
        vibrator.cancel();

        removeOverlay();
        setScreenBoost(false);

        running = false;

        // readings is set by startThreads before any thread can trigger this path.
        readings.endLevel = readBatteryPercent();

        int discharge = readings.startLevel - readings.endLevel;
        // The comparison is strict. For a start of 80% and an end of 76%, the drop is 4, which
        // passes with threshold 5. A drop of exactly 5 fails, and so does any run that did not
        // reach its end time.
        boolean passed = testFinished && (discharge < readings.dischargeThreshold);

        Result result = new Result(passed ? eResult.Passed : eResult.Failed);

        // Detail extras are attached only for runs that reached their end time.
        if (testFinished) {
            result.putExtra("TestTime", "" + readings.duration, R.string.test_battery_load_test_time, DateUtils.formatElapsedTime(readings.duration));
            result.putExtra("DisChargeLevel", "" + readings.dischargeThreshold, R.string.test_battery_load_discharge_threshold, readings.dischargeThreshold + "%");
            result.putExtra("StartLevel", "" + readings.startLevel, R.string.test_battery_load_start_level, readings.startLevel + "%");
            result.putExtra("EndLevel", "" + readings.endLevel, R.string.test_battery_load_end_level, readings.endLevel + "%");
            result.putExtra("RealDisChargeLevel", "" + discharge, R.string.test_battery_load_result_discharge, discharge + "%");
        }

        setResult(result);

        host.reportResult(passed);
    }

    /**
     * Undoes showOverlay by bringing the spinner back, centring the controls and disabling pass.
     */
    private void removeOverlay() {
        if (null == glView) {
            return;
        }

        ViewGroup container = (ViewGroup)host.getContainer();

        if (null != container) {
            container.removeView(glView);
            View spinner = container.findViewById(R.id.spinner);

            if (null != spinner) {
                spinner.setVisibility(View.VISIBLE);
            }

            View controls = container.findViewById(R.id.controls);

            if (null != controls) {
                ((LinearLayout)controls).setGravity(Gravity.CENTER);
            }
        }

        glView = null;
        host.setPassEnabled(false);
    }

    private void startThreads(int cpus) {
        // Converts seconds to milliseconds. For example, 60 s gives now + 60000.
        endTime = System.currentTimeMillis() + (options.testTime * 1000);
        readings = new BatteryReadings();
        readings.duration = options.testTime;
        readings.startLevel = readBatteryPercent();
        readings.dischargeThreshold = options.dischargeLevel;

        // All threads are added before any is started, so an early-finishing thread cannot see an
        // empty list and post the stop too soon.
        for(int i=0; cpus!=i; i++){
            Thread thread = new LoadThread();

            thread.setPriority(Thread.NORM_PRIORITY);
            thread.setName("BatteryLoad-" + i);

            threads.add(thread);
        }

        for(Thread thread : threads){
            thread.start();
        }
    }

    /**
     * The GL view is shown only when enable3d is set, the device reports GLES 2.0 or higher, and
     * the API level is 23 or more. Otherwise the test still runs without it.
     */
    private void showOverlay() {
        if (false == options.enable3d) {
            return;
        }

        if (false == supportsGlEs2()) {
            return;
        }

        if (false == isApiAtLeast23()) {
            return;
        }

        // removeOverlay disables pass, and it is re-enabled a few steps later, once a container
        // exists.
        if (glView != null) {
            removeOverlay();
        }

        ViewGroup container = (ViewGroup)host.getContainer();

        if (null == container) {
            return;
        }

        host.setPassEnabled(true);

        glView = new LoadSurfaceView(host.getContext());

        // Index 0 places the GL view beneath the container's other children.
        container.addView(glView, 0);
        View spinner = container.findViewById(R.id.spinner);

        if (null != spinner) {
            spinner.setVisibility(View.GONE);
        }

        View controls = container.findViewById(R.id.controls);

        if (null != controls) {
            ((LinearLayout)controls).setGravity(Gravity.BOTTOM);
        }
    }

    private boolean isApiAtLeast23() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    private boolean supportsGlEs2() {
        ActivityManager activityManager = (ActivityManager)host.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        int version = activityManager.getDeviceConfigurationInfo().reqGlEsVersion;

        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means 2.0.
        return version >= 0x20000;
    }

    private int readBatteryPercent() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver, registerReceiver only returns the last sticky battery broadcast
        // and registers nothing.
        Intent batteryStatus = App.getInstance().registerReceiver(null, filter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int maxLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer division scales the level to a percent. For example, level 3 of scale 4 gives
        // 300 / 4 = 75.
        return (level * 100) / maxLevel;
    }

    /**
     * Blocks the caller until every load thread has exited. The thread that exits last still posts
     * the stop message, so stopTest runs afterwards on the main looper.
     */
    public void waitForThreads() {
        stopRequested = true;

        setScreenBoost(false);

        try {
            synchronized (threads) {
                while (!threads.isEmpty()) {
                    threads.wait();
                }
            }

            running = false;
        } catch (InterruptedException e) {
            // If interrupted, running keeps its value and the result is set to Failed.
            e.printStackTrace();
            setResult(eResult.Failed);
        }
    }

    @Override
    public void stop() {
        super.stop();
        waitForThreads();
        threads.clear();
    }

    /**
     * Nothing happens at start; the load begins in execute.
     */
    @Override
    public boolean start() {
        return true;
    }

    @Override
    public void abort() {
        super.abort();
        waitForThreads();
    }

    @Override
    public Boolean execute() {
        // A second execute while running is ignored, so threads are not started twice.
        if (running) {
            return true;
        }

        try {
            setResult(new Result(eResult.Unknown));
            stopRequested = false;
            // Threads start before the brightness and overlay steps. If a later step throws,
            // setting stopRequested makes the started threads exit, and execute returns false.
            startThreads(MiscUtils.getCpuCount());
            setScreenBoost(true);
            showOverlay();

            if (options.enableVibro) {
                // The pattern gives 0 ms off and 1000 ms on, and repeat index 0 loops it until
                // stopTest cancels it.
                vibrator.vibrate(new long[]{0, 1000}, 0);
            }

            running = true;
        } catch (Exception e) {
            e.printStackTrace();
            stopRequested = true;
        }

        return running;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Wall-clock milliseconds, as from System.currentTimeMillis.
     */
    public long getEndTime() {
        return endTime;
    }

    public boolean isRunning() {
        return running;
    }
}
