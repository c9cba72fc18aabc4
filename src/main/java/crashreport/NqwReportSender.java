/*
 * Posts each crash report's JSON text as UTF-8 to a receiver address taken from a string resource.
 * Only a 200 answer counts as sent. Any other status, and any I/O or JSON failure, becomes a
 * ReportSenderException, which ACRA receives from send.
 */
package crashreport;

import com.quanovio.coded4walking.R;

import android.content.Context;

import androidx.annotation.NonNull;

import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends each crash report as JSON in an HTTP POST to the report receiver at the address of the string resource
 * crash_report_url. A failed send leaves the report to ACRA, which tries again later.
 */
public class NqwReportSender implements ReportSender {

    @Override
    public void send(@NonNull Context context, @NonNull CrashReportData report) throws ReportSenderException {
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(context.getString(R.string.crash_report_url)).openConnection();
            // Asking for output makes HttpURLConnection send a POST instead of a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The stream is closed before the response is read, which completes the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(report.toJSON().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status sends the request and waits for the answer.
            int status = connection.getResponseCode();
            connection.disconnect();
            // Other success codes also fail here, for example 201 or 204.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ReportSenderException("Report receiver answered " + status);
            }
        } catch (IOException | JSONException e) {
            throw new ReportSenderException("Could not send the report", e);
        }
    }
}
