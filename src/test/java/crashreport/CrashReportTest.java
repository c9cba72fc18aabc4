/*
 * Checks ACRA crash reporting end to end against a local ReportReceiver, and the order in which
 * KeyStoreLoader picks a key store source. ACRA hands a handled exception to a scheduled job, so
 * the first test reads that job's extras and runs SendingConductor itself as the job would. The
 * second test builds configurations holding only an HttpSender setting and checks the entry count
 * of each loaded store, null for none, and the ERROR logs of the failing ones.
 */
package crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import app.util.IoUtils;
import keystore.KeyStoreLoader;

import org.acra.ACRA;
import org.acra.config.CoreConfiguration;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.security.KeyStoreFactory;
import org.acra.sender.SendingConductor;
import org.acra.util.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Test
    public void crashReachesTheReceiver() throws Exception {
        // Listens on port 8089 at /reports and is stopped in finally, so the port is free even
        // when an assertion fails.
        ReportReceiver receiver = new ReportReceiver(8089, "/reports");
        try {
            TestApp.startPastIntro();
            ACRA.getErrorReporter().handleException(new IllegalStateException("walk crashed"));
            TestApp.idle();
            // ACRA hands sending to a job; run it as its job service does
            Context context = RuntimeEnvironment.getApplication();
            // Exactly one pending job is expected, the one the crash scheduled.
            JobInfo job = context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
            Bundle extras = new Bundle(job.getExtras());
            // The job carries ACRA's configuration serialized under "acraConfig"; it is
            // deserialized to build the conductor.
            CoreConfiguration config = IOUtils.INSTANCE.deserialize(CoreConfiguration.class, extras.getString("acraConfig"));
            new SendingConductor(context, config).sendReports(false, extras);
            assertEquals(1, receiver.getReports().size());
            // The receiver got one report, and it holds the exception's message.
            assertTrue(receiver.getReports().get(0).contains("walk crashed"));
        } finally {
            receiver.stop();
        }
    }

    /** A key store factory an app would configure; it gives an empty store. */
    public static class EmptyStoreFactory implements KeyStoreFactory {
        @Override
        public KeyStore create(Context context) {
            try {
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with no stream and no password sets up an empty store; without it the
                // store cannot be used.
                store.load(null, null);
                return store;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static KeyStore load(HttpSenderConfigurationBuilder sender) {
        // Only the HttpSender plugin is configured, with the given sources and a local URI.
        CoreConfiguration config = new CoreConfigurationBuilder()
                .withPluginConfigurations(sender.withUri("https://127.0.0.1:8089/reports").build()).build();
        return KeyStoreLoader.instance.load(RuntimeEnvironment.getApplication(), config);
    }

    @Test
    public void keyStoreLoadsFromEachSourceInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "receiver.pem");
        // The asset is copied to a file so the path source has something to read.
        IoUtils.copy(context.getAssets().open("report_receiver.pem"), new FileOutputStream(file));
        String missing = new File(context.getFilesDir(), "none.pem").getPath();
        // No source at all gives no store.
        assertNull(load(new HttpSenderConfigurationBuilder()));
        assertEquals(1, load(new HttpSenderConfigurationBuilder().withCertificatePath(file.getPath())).size());
        assertEquals(1, load(new HttpSenderConfigurationBuilder().withCertificatePath("asset://report_receiver.pem")).size());
        // the factory comes first, then the raw resource, then the path
        assertEquals(0, load(new HttpSenderConfigurationBuilder().withKeyStoreFactoryClass(EmptyStoreFactory.class)
                .withResCertificate(R.raw.report_receiver).withCertificatePath(file.getPath())).size());
        // The raw resource comes before the path, so the missing path is never tried and the store
        // still holds one entry.
        assertEquals(1, load(new HttpSenderConfigurationBuilder().withResCertificate(R.raw.report_receiver)
                .withCertificatePath(missing)).size());
        // a bad path or type is logged and gives none
        assertNull(load(new HttpSenderConfigurationBuilder().withCertificatePath(missing)));
        assertNull(load(new HttpSenderConfigurationBuilder().withCertificatePath("asset://none.pem")));
        assertNull(load(new HttpSenderConfigurationBuilder().withCertificatePath(file.getPath()).withCertificateType("X.999")));
        int logged = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ACRA.LOG_TAG)) {
            logged += item.type == Log.ERROR ? 1 : 0;
        }
        // Only the three failing loads log at ERROR; the successful ones, including the one above
        // with a missing path, add none.
        assertEquals(3, logged);
    }
}
