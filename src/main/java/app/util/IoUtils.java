package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import common.ElevationException;

public abstract class IoUtils {
    protected static String defaultCharset = "UTF-8";
    public static final String httpErrorFormat = "IOUTILS_FAILED_HTTP_CONNECTION: %d";

    // Copy a file
    public static void copyFile(File copied, File copiedInto) throws IOException {
        // copy closes both streams when it ends, including on failure; the source is closed here
        // too when the destination cannot be opened.
        try (FileInputStream inStream = new FileInputStream(copied)) {
            copy(inStream, new FileOutputStream(copiedInto));
        }
    }

    // Copy a stream
    public static void copy(InputStream src, OutputStream dst) throws IOException {
        // Both streams are closed on exit, even on failure, so callers cannot reuse them
        // afterwards.
        try(InputStream in = src; OutputStream out = dst) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    // Delete a file
    public static boolean delete(File target, boolean deleteRoot) {
        // A null or missing target counts as success. Failures of child deletions are not reported
        // directly; with deleteRoot, they show up as the root delete failing on a non-empty
        // directory.
        boolean success = true;

        // Target must exist
        if(target != null && target.exists()) {

            // A root file can be deleted right away
            if(target.isFile())
                success = target.delete();

            else {
                // Delete the directory's contents
                File[] files = target.listFiles();
                if(files != null) {
                    for (File targetFile : files) {
                        delete(targetFile, true);
                    }
                }

                if(deleteRoot)
                    success = target.delete();

                else {
                    // If deleteRoot is false but we were supposed to delete the whole directory,
                    // then this might be a partial failure
                    files = target.listFiles();
                    // With deleteRoot false, success means the directory ended up empty. A null
                    // listing counts as empty.
                    success = (files == null || files.length == 0);
                }
            }
        }

        return success;
    }

    // Downloads a file
    public static void downloadFile(String urlString, File target, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection urlConnection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            // For an error status, getInputStream throws before the target file is opened, so an
            // existing target is left untouched.
            urlConnection = openHttpConnection(urlString, connectTimeout, readTimeout, "GET");

            // download the file
            input = new BufferedInputStream(urlConnection.getInputStream());
            output = new FileOutputStream(target);

            int bytesRead;
            byte[] data = new byte[1024];
            while ((bytesRead = input.read(data)) != -1) {
                output.write(data, 0, bytesRead);
            }
        } finally {
            // Close errors are swallowed. If reading fails midway, a partial file stays at the
            // target.
            if (input != null)
                try {
                    input.close();
                } catch (IOException ignored){}

            if (output != null) {
                // flushing OutputStream writes data into the file:
                try {
                    output.flush();
                } catch (IOException ignored){}
                try {
                    // close the stream
                    output.close();
                } catch (IOException ignored){}
            }

            if(urlConnection != null)
                urlConnection.disconnect();
        }
    }

    // Get the size of the directory / file (in bytes)
    public static double sizeOf(File directory) {
        // A missing path is neither a file nor listable, so it adds 0. Example: files of 10 and 20
        // bytes in nested folders give 30.0.
        if(directory.isFile())
            return directory.length();
        else {
            double length = 0;
            File[] files = directory.listFiles();

            if(files != null)
                for(File file : files)
                    length += sizeOf(file);

            return length;
        }
    }

    // Append the content of multiple files into one
    public static void appendFiles(ArrayList inputFiles, File outputFile) throws IOException {
        // The output is opened in append mode, so its existing content is kept. Every element must
        // be a File, or a ClassCastException is thrown.
        if(!inputFiles.isEmpty()) {
            FileInputStream fIn = null;
            final int CHUNK_SIZE = 1024 ;        // we'll read in one kB at a time
            byte[] chunk = new byte[CHUNK_SIZE];
            FileOutputStream output = null;

            try {
                // Open output
                output = new FileOutputStream(outputFile, true);

                // Copy input into output
                for(Object inputFile : inputFiles) {
                    fIn = new FileInputStream((File) inputFile);
                    // we need to know how may bytes were read to write them to the byte array
                    int len;
                    while ( (len = fIn.read(chunk, 0, CHUNK_SIZE)) > 0) {
                        output.write(chunk,0, len);
                    }

                    try {
                        fIn.close();
                    } catch (IOException ignored) {}
                }
            } finally {
                // This closes the last input a second time after a normal run, which has no
                // effect; it matters only when a copy throws.
                if(fIn != null) {
                    try {
                        fIn.close();
                    } catch (IOException ignored) {
                    }
                }
                if(output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    // Get the checksum of a file
    public static String checksum(File file, String algorithm) throws IOException, NoSuchAlgorithmException {
        // Each digest byte becomes two lowercase hex digits, so SHA-256 gives 64 characters.
        // Locale.ENGLISH keeps the digits ASCII.
        MessageDigest md = MessageDigest.getInstance(algorithm);
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }

        } finally {
            if(input != null)
                try {
                    input.close();
                } catch (IOException ignored) {}
        }
        StringBuilder result = new StringBuilder();
        for (byte b : md.digest()) {
            result.append(String.format(Locale.ENGLISH, "%02x", b));
        }
        return result.toString();
    }

    public static HttpURLConnection openHttpConnection(String urlString, int connectTimeout, int readTimeout, String requestMethod) throws IOException {
        // A malformed URL throws MalformedURLException. A non-HTTP scheme fails the cast to
        // HttpURLConnection in openUrlConnection.
        URL url = new URL(urlString);
        return openUrlConnection(url, connectTimeout, readTimeout, requestMethod);
    }

    // Open an HTTP url connection
    public static HttpURLConnection openUrlConnection(URL url, int connectTimeout, int readTimeout, String requestMethod) throws IOException {
        HttpURLConnection urlConnection;
        // openConnection does not connect yet, so timeouts and the method can still be set.
        // Timeouts are in milliseconds, and 0 means wait forever.
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(connectTimeout);
        urlConnection.setReadTimeout(readTimeout);
        urlConnection.setRequestMethod(requestMethod);
        return urlConnection;
    }

    // Return the content of a web page, given its URL
    public static String fetchString(String urlString, int connectTimeout, int readTimeout) throws ElevationException, IOException {
        HttpURLConnection urlConnection = null;
        String result;

        try {
            urlConnection = openHttpConnection(urlString, connectTimeout, readTimeout, "GET");
            urlConnection.connect();

            // Check HTTP status
            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200, including other 2xx codes, throws with the numeric code
            // as the message.
            if(responseCode != HttpURLConnection.HTTP_OK)
                throw new ElevationException(Integer.toString(responseCode));

            // Read content
            result = readToString(urlConnection.getInputStream(), true);
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    // Convert the contents of a file into single string
    public static String readFile(File file, int lineDelimiter) throws IOException {
        return readStream(new FileInputStream(file), lineDelimiter);
    }

    // Convert the contents of an input stream into a single string
    public static String readStream(InputStream stream, int lineDelimiter) throws IOException {
        BufferedReader reader = null;

        StringBuilder fileContents = new StringBuilder() ;
        String newline = null ;

        // lineDelimiter 1 joins lines with CRLF and 2 with "<br>". Any other value joins them with
        // nothing between.
        if (lineDelimiter == 1) {
            newline = "\r\n" ;
        } else if (lineDelimiter == 2) {
            newline = "<br>" ;
        }

        try(InputStream streamReader = stream) {
            reader = new BufferedReader(new InputStreamReader(streamReader, defaultCharset));
            String nextLine;

            while ((nextLine = reader.readLine()) != null) {
                fileContents.append(nextLine);
                if (newline != null) {
                    fileContents.append(newline);
                }
            }
        } finally {

            if(reader != null)
                try {
                    reader.close();
                } catch (IOException ignored) {}
        }

        String result = fileContents.toString() ;
        if (newline != null) {
            // Every line gets a delimiter, so the last one found is always the trailing one.
            // Example: lines "a" and "b" with 1 give "a\r\nb".
            int last = result.lastIndexOf(newline);
            if (last > -1) {
                result = result.substring(0, last);
            }
        }
        return result;
    }

    // Convert the contents of an input stream to a string
    public static String readToString(InputStream input, boolean closeAfterRead) throws IOException {
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // This reader uses the platform default charset, unlike readStream, which uses
            // defaultCharset.
            bufferedReader = new BufferedReader(new InputStreamReader(input));
            String nextLine;

            while ((nextLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(nextLine);
            }
        } finally {
            if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
            if(closeAfterRead) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
        return stringBuilder.toString();
    }

    // Extract the content of a zip archive into a target location
    public static void unzip(File source, File target) throws ElevationException, IOException {
        // extractZip closes the stream too; this also closes it when extractZip fails before.
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(source))) {
            extractZip(input, target);
        }
    }

    // Extract the content of a zip archive into a target location
    private static void extractZip(ZipInputStream zipIn, File destination) throws ElevationException, IOException {
        if(!destination.exists())
            if (!destination.mkdirs())
                throw new ElevationException();

        // Canonical paths resolve ".." and symbolic links, so an entry like "../x" is caught by
        // the prefix check below.
        String destinationPath = destination.getCanonicalPath();

        // iterates over entries in the zip file
        try (ZipInputStream ignored = zipIn) {
            ZipEntry entry;
            while((entry = zipIn.getNextEntry()) != null) {
                String filePath = new File(destination, entry.getName()).getCanonicalPath();

                // Entries must stay inside the destination directory
                if (!filePath.equals(destinationPath) && !filePath.startsWith(destinationPath + File.separator))
                    throw new ElevationException();

                if (entry.isDirectory()) {
                    // If the entry is a directory, make it
                    File dir = new File(filePath);
                    if(!dir.exists() && !dir.mkdirs())
                        throw new ElevationException();

                } else {
                    // if the entry is a file, extracts it

                    // Make sure the destination of the file exists
                    File destinationFile = new File(filePath).getParentFile();
                    // Parents are created here because archives may list files without separate
                    // directory entries.
                    if(destinationFile != null && !destinationFile.exists())
                        if (!destinationFile.mkdirs())
                            throw new ElevationException();

                    // Extract the file
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
                    byte[] bytesIn = new byte[4096];
                    int read;
                    try {
                        // read returns -1 at the end of the current entry, not the end of the archive.
                        while ((read = zipIn.read(bytesIn)) > 0) {
                            bos.write(bytesIn, 0, read);
                        }
                    } finally {
                        // close flushes first, and closes the file even when that flush fails.
                        try {
                            bos.close();
                        } catch (IOException ignoredClose) {}
                    }
                }
            }
        }
    }

    // Write a string into a file
    public static void writeString(File dest, String contents, boolean append) throws IOException {
        FileWriter fw = null;

        try {
            // FileWriter uses the platform default charset, not defaultCharset.
            fw = new FileWriter(dest, append);
            fw.write(contents);
            fw.flush();
        } finally {
            if(fw != null) {
                try {
                    fw.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // Create compressed archive
    public static void zipFiles(Collection filesToZip, File destination) throws IOException {
        try(ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destination)))) {
            // Top-level items are stored by name only. Two inputs with the same name give a
            // duplicate entry, which ZipOutputStream rejects with ZipException.
            for (File file : (Collection<File>) filesToZip) {
                addToZip(file, null, zipStream);
            }
        }
    }

    // Compress a file to an archive element
    private static void addToZip(File file, String parentPath, ZipOutputStream zipStream) throws IOException {
        // Create the zip path for the file
        String zipPath = ((parentPath != null)) ? (parentPath + "/" + file.getName()) : file.getName();

        if(file.isDirectory()) {
            File[] subFiles = file.listFiles();

            // If the directory is empty, then it needs to be indicated
            if(subFiles == null || subFiles.length == 0) {
                // The trailing "/" marks a directory entry; without it, an empty folder would be
                // lost. Non-empty folders get no entry of their own.
                zipStream.putNextEntry(new ZipEntry(zipPath + "/"));
            } else {
                // Repeat on sub-directories / files
                for(File subFile : subFiles) {
                    addToZip(subFile, zipPath, zipStream);
                }
            }
        }
        else {
            // putNextEntry closes the previous entry before starting this one.
            zipStream.putNextEntry(new ZipEntry(zipPath));

            int len;
            BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file), 1024);
            byte[] buffer = new byte[1024];

            try {
                while ((len = origin.read(buffer, 0, 1024)) != -1) {
                    zipStream.write(buffer, 0, len);
                }
            } finally {
                try {
                    origin.close();
                } catch (IOException ignored) {}
            }
        }
    }
}
