package maps;

/**
 * An entry of the map registry (C4wApp.putMap), found by its key.
 */
public interface MapItem {
    String getKey();
}
