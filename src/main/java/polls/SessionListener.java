package polls;

/**
 * Told when the event's polls in the database have been refreshed from the server.
 */
public interface SessionListener {
    void refreshPolls();
}
