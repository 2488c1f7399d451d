package app.measure.session;

/** How the tracker treats a view: walk its children, leave it out, or list it alone. */
public enum ViewRole {
    /**
     * Only this role has its children walked.
     */
    PARENT_VIEW,
    UNDERLYING_VIEW,
    OBSTRUCTION_VIEW
}
