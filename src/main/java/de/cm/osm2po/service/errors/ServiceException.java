package de.cm.osm2po.service.errors;

/**
 * An error the service answers with the status and message of its {@link ErrorEnum}.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorEnum errorEnum;

    public ServiceException(ErrorEnum errorEnum, Object... args) {
        super(String.format(errorEnum.getMessage(), args));
        this.errorEnum = errorEnum;
    }

    public ErrorEnum getErrorEnum() {
        return errorEnum;
    }
}
