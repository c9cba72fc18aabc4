/*
 * Turns the attachment URI strings in an ACRA configuration into Uri objects, in their original
 * order. A string whose parsing throws is logged with the ACRA logger and dropped, so the rest of
 * the list still goes through. The context argument is not used.
 */
package app.parse;

import org.acra.config.CoreConfiguration;
import org.acra.ACRA;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class UriListParser implements UriParser {
    @Override
    public List<Uri> parse(Context context, CoreConfiguration configuration) {
        List<Uri> result = new ArrayList<>();
        Iterable<String> list = configuration.getAttachmentUris();
        for (String uriString : list) {
            Uri uri;
            try {
                uri = Uri.parse(uriString);
            } catch (Exception ex) {
                ACRA.log.e(ACRA.LOG_TAG, "Failed to parse Uri " + uriString, ex);
                uri = null;
            }
            // Entries that cannot be parsed are skipped
            if(uri != null)
                result.add(uri);
        }
        return result;
    }
}
