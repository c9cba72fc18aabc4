/*
 * A checked exception with the usual message and cause constructors, which callers must declare or
 * catch.
 */
package common;

/**
 * The application's checked exception: a load, parse, download or file operation that failed.
 */
public class ElevationException extends Exception {
    public ElevationException() {
        super();
    }

    public ElevationException(String message) {
        super(message);
    }

    public ElevationException(Throwable cause) {
        super(cause);
    }
}
