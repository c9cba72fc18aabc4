package app.parse;

import app.config.ConfigSource;

import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
 * Turns a configuration source into a list of Uri values.
 */
public interface UriParser {
    List<Uri> parse(Context context, ConfigSource config);
}
