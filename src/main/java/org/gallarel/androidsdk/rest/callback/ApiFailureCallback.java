package org.gallarel.androidsdk.rest.callback;

import org.gallarel.androidsdk.rest.model.MatrixError;

/**
 * The three ways a request to the server can fail.
 */
public interface ApiFailureCallback {

    /**
     * The request did not reach the server, or its answer did not come back.
     */
    void onNetworkError(Exception e);

    /**
     * The server answered with a Matrix error.
     */
    void onMatrixError(MatrixError e);

    /**
     * Any other failure, for example an answer that could not be read.
     */
    void onUnexpectedError(Exception e);
}
