package org.jalvirix.update.exchange;

public class PackageException extends Exception {

    private static final long serialVersionUID = 1L;
    private final ServerError type;

    public PackageException(ServerError type) {
        super(type.name());
        this.type = type;
    }

    public PackageException(String message) {
        super(message);
        this.type = null;
    }

    /**
     * @return the error to answer, or null for an internal error
     */
    public ServerError getType() {
        return type;
    }
}
