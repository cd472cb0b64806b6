// Stand-in for the Fast Android Networking library's request error. The detail is
// "connectionError" when no answer came from the server, "HTTP <status> <reason>" for an error
// status, and "parseError" when a JSON answer could not be read.
package com.androidnetworking.error;

public class ANError extends Exception {
    private static final long serialVersionUID = 1L;

    private final String errorDetail;

    public ANError(String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
