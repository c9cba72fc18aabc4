/*
 * A strategy that derives a list of Uris from an ACRA configuration.
 */
package app.parse;

import org.acra.config.CoreConfiguration;

import android.content.Context;
import android.net.Uri;

import java.util.List;

public interface UriParser {
    List<Uri> parse(Context context, CoreConfiguration config);
}
