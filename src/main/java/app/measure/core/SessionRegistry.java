package app.measure.core;

import app.measure.ad.AdSession;

import java.util.ArrayList;
import java.util.Collection;

/** The tracked ad sessions; used on the main thread only. */
public final class SessionRegistry {

    public static SessionRegistry instance = new SessionRegistry();
    /**
     * An ArrayList: a session added twice is held, and walked, twice.
     */
    private final Collection<AdSession> sessions = new ArrayList<>();

    /** The live collection: sessions are registered by adding them to it. */
    public Collection<AdSession> getSessions() {
        return sessions;
    }
}
