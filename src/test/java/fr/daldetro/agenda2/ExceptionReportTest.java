/*
 * Drives the app's crash path end to end in Robolectric. With the update server stopped,
 * StartActivity's update fails with a refused connection. The installed handler then starts
 * ExceptionActivity and kills the process. The test checks the screen's text, the preview of the
 * report, that Send posts the report to the server, and that Exit finishes and kills. The update
 * server's state is shared by every step: it is stopped first and restarted only before Send.
 */
package fr.daldetro.agenda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ExceptionReportTest {

    @Test
    public void refusedUpdateOpensTheExceptionScreenWhoseSendPostsTheReport() throws Exception {
        UpdateServer.stop(); // the update host refuses connections: not a network error for StartActivity
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = null;
        // The failing update runs off the main thread, so this polls up to 100 times at 100 ms and
        // idles the main looper each round so posted work runs. If no activity starts in that
        // time, next stays null and the test fails on the following line.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(ExceptionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid())); // the installed handler ends the process

        // Built from the very intent the handler started, so the screen gets whatever report data
        // the handler put in it.
        ActivityController<ExceptionActivity> screen = Robolectric.buildActivity(ExceptionActivity.class, next).setup();
        ExceptionActivity activity = screen.get();
        assertEquals(activity.getString(R.string.exception_text),
                ((TextView) activity.findViewById(android.R.id.message)).getText().toString());
        activity.findViewById(R.id.button_preview).performClick();
        String preview = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(preview, preview.contains("APPLICATION_STACKTRACE: java.net.ConnectException: Connection refused"));
        assertTrue(preview, preview.contains("APPLICATION_PACKAGE: fr.daldetro.agenda2"));

        // The server must be up again before Send, or the post would be refused like the update
        // was.
        UpdateServer.ensureRunning();
        activity.findViewById(R.id.button_send).performClick();
        // Same polling budget as above, about 10 s, ending as soon as the screen is finishing.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) { // finishes once the report is sent
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reads the stored reports back from the server, proving the post arrived with the stack
        // trace and the token field.
        try (InputStream in = new URL("http://exceptions.example/reports").openStream()) {
            String reports = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(reports, reports.contains("APPLICATION_STACKTRACE: java.net.ConnectException: Connection refused"));
            assertTrue(reports, reports.contains("SECURITY_TOKEN: YOUR_SECURITY_TOKEN"));
        }

        // Forgets the kill recorded by the first crash, so the final assertion proves that Exit
        // itself killed the process.
        ShadowProcess.clearKilledProcesses();
        // A second screen from the same intent, since the first one is already finishing.
        ExceptionActivity again = Robolectric.buildActivity(ExceptionActivity.class, next).setup().get();
        again.findViewById(R.id.button_exit).performClick();
        assertTrue(again.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
    }
}
