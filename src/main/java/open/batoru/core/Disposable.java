package open.batoru.core;

/**
 * Resource cleanup interface.
 *
 */
public interface Disposable {
    /**
     * Releases what the implementer holds once its owner is finished with it.
     */
    void dispose();
}
