/*
 * An annotation processor whose process returns false in every round, so it claims no annotations
 * and leaves them for other processors; its two fields are set up at construction but not used by
 * process.
 */
package processing;

import tooling.ProcessingContext;
import tooling.ProcessingContextFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;

public class SynchronizedAnnotationProcessor extends AbstractProcessor {
    private final List pendingElements = Collections.synchronizedList(new ArrayList<>()); // Synchronized

    private final ProcessingContext processingContext = ProcessingContextFactory.create();

    @Override
    public boolean process(Set annotations, RoundEnvironment roundEnv) {
        return false;
    }
}
