/*
 * Holds one download entry parsed from JSON (its address, file name and expected SHA-256) and
 * checks a file, or the part of it from an offset on, against that digest. FileDownloader uses the
 * offset form to check an entry appended to a shared file.
 */
package download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file to download, read from a JSON object: "u" its address (absolute, or relative to the
 * download server setting), "f" its file name, "c" its SHA-256 checksum in hex.
 */
public class FileEntry {

    /**
     * Checks a file against the expected SHA-256 digest.
     */
    public static final class Checksum {
        private final String sha256;

        Checksum(String sha256) {
            this.sha256 = sha256;
        }

        /**
         * False also when the file cannot be read.
         */
        public boolean verify(File file) {
            return verify(file, 0);
        }

        /**
         * Checks the bytes of the file from start on: an entry appended to it.
         */
        public boolean verify(File file, long start) {
            // A read error or a missing algorithm gives false instead of an exception, so callers
            // treat it as a mismatch.
            try (FileInputStream input = new FileInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Skips the bytes before start, for example the entries appended earlier.
                input.getChannel().position(start);
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, count);
                }
                // The digest is printed as a positive number in 64 hex digits, which restores any
                // leading zeros. Case is ignored, so uppercase hex also matches.
                return sha256.equalsIgnoreCase(String.format("%064x", new BigInteger(1, digest.digest())));
            } catch (IOException | NoSuchAlgorithmException e) {
                return false;
            }
        }
    }

    public final String url;
    public final String fileName;
    public final Checksum checksum;

    /**
     * Each of u, f and c is required; a missing key throws JSONException.
     */
    public FileEntry(JSONObject object) throws JSONException {
        this.url = object.getString("u");
        this.fileName = object.getString("f");
        this.checksum = new Checksum(object.getString("c"));
    }
}
