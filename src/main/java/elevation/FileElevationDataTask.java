/*
 * Loads the points from a file before running the parent's lookup: execute appends each point read
 * by ElevationPoint.fromFile to the shared points list, then defers to ElevationDataTask.execute.
 * A read failure is printed and rethrown as ElevationException, so no request is made.
 */
package elevation;

import common.ElevationException;

import app.geo.ElevationPoint;

import com.quanovio.nqwlibrary.background.AbsNqwRunnableUpdateProgress;

import java.io.File;
import java.io.IOException;

public abstract class FileElevationDataTask extends ElevationDataTask {

    private final File file;

    protected FileElevationDataTask(String dataset, int connectTimeout, int readTimeout, File file) {
        super(dataset, connectTimeout, readTimeout);
        this.file = file;
    }

    @Override
    protected AbsNqwRunnableUpdateProgress execute() throws ElevationException {

        try {
            points.addAll(ElevationPoint.fromFile(file));
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new ElevationException(ex);
        }

        return super.execute();
    }
}
