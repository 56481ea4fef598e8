/*
 * Starts one logcat child process on the first start command and streams its lines into a new log
 * file from a background thread. mLogcat is shared by the start and destroy callbacks, while the
 * reader thread keeps its own reference. Destroying the service kills the process, which ends the
 * reader's loop and closes the file.
 */
package im.tower.android.debug;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import im.tower.android.util.LOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug menu's log recorder: while running, copies the app's logcat lines to
 * log/tower-<start time>.log in the app's external files dir (files dir if there is none).
 */
public class LogService extends Service {

    private static final String TAG = "LogService";

    /**
     * The running logcat process, or null when none is running; it stops a repeated start command
     * from spawning a second reader, and onDestroy clears it so a later start spawns a fresh one.
     */
    private Process mLogcat;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only by start and stop.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mLogcat == null) {
            startLogcat();
        }
        // A service the system recreates after killing it begins with a null mLogcat, so it opens
        // a new file.
        return START_STICKY;
    }

    private void startLogcat() {
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // fallback.
        File dir = getExternalFilesDir("log");
        if (dir == null) {
            dir = new File(getFilesDir(), "log");
        }
        dir.mkdirs();
        // Locale.US keeps the stamp's digits ASCII on any device locale; two starts within one
        // second get the same name and append to one file.
        String name = "tower-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".log";
        final File file = new File(dir, name);
        try {
            // Without -d, logcat keeps running until it is killed, so the reader blocks on it for
            // the life of the service.
            mLogcat = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time" });
        } catch (IOException e) {
            LOG.e(TAG, "logcat", e);
            return;
        }
        // The thread reads this local copy because onDestroy nulls the field.
        final Process logcat = mLogcat;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ends when the service destroys the logcat process
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
                    FileWriter out = new FileWriter(file, true);
                    try {
                        String line;
                        while ((line = in.readLine()) != null) {
                            out.write(line);
                            out.write('\n');
                            // Flushing after each line keeps the file current if the app dies
                            // abruptly.
                            out.flush();
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                } catch (IOException e) {
                    LOG.e(TAG, "write " + file, e);
                }
            }
        }, TAG).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLogcat != null) {
            // Killing the child ends its output stream, which lets the reader thread finish and
            // close the file.
            mLogcat.destroy();
            mLogcat = null;
        }
    }
}
