package com.dortaro.moca;

/**
 * This class represents an exception thrown by the MOCA client
 * library.
 */
public class MOCAException extends RuntimeException {

    /**
     * Fixed so the serialized form stays compatible. Change it only for incompatible field
     * changes.
     */
    private static final long serialVersionUID = 3603433645805595685L;

    /**
     * Set by both constructors; never null unless a null code is passed.
     */
    private ErrorCode _error;

    /**
     * Returns MOCA client library error code for the exception.
     */
    public ErrorCode getErrorCode() {
        return _error;
    }

    public MOCAException(ErrorCode error, String msg) {
        // The code is prefixed to the message, e.g. "[Error=InitException] Init SDK failed".
        super("[Error=" + error + "] " + msg);
        _error = error;
    }

    public MOCAException(ErrorCode error, String msg, Throwable cause) {
        super("[Error=" + error + "] " + msg, cause);
        _error = error;
    }

    /**
     * Represents all possible error codes for {@link MOCAException}
     */
    public enum ErrorCode {

        /**
         * Constant names appear verbatim in exception messages, so renaming one changes the
         * message text.
         */
        Unknown, InitException, InvalidConfiguration, InvalidDataType, InvalidJSON,
        InvalidJSONEventExpected, InvalidJSONUserExpected, InvalidJSONInstanceExpected,
        InvalidJSONInvalidEventField, InvalidJSONInvalidUserField, InvalidJSONInvalidInstanceField,
        InvalidJSONUnexpectedDatatype, InvalidJSONInvalidLocation, ServiceStartFailed,
        ServiceStopFailed, NoInternetConnection, HTTPError, AdIdentififerNotAvailable,
        HTTPClientError, HTTPServerError, VariableNotAvailable
    }

}
