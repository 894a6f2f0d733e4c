// Stand-in for the Amazon Appstore SDK's UserDataResponse.
package com.amazon.device.iap.model;

/**
 * Unlike the SDK's UserDataResponse, this stub keeps only the status, with no request id or user
 * data.
 */
public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus status;

    public UserDataResponse(RequestStatus status) {
        this.status = status;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }
}
