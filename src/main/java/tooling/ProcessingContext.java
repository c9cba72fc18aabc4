package tooling;

/**
 * What an annotation processor keeps across its processing rounds.
 */
public class ProcessingContext {
}
