package com.syvonix.finochat.repository.matrix;

/**
 * Remembers which room of which account is on screen now; both are null when none is.
 */
public class ViewedRoomTracker {

    private static ViewedRoomTracker instance = null;

    private String mViewedRoomId = null;

    private String mMatrixId = null;

    public static synchronized ViewedRoomTracker getInstance() {
        if (instance == null) {
            instance = new ViewedRoomTracker();
        }
        return instance;
    }

    public String getViewedRoomId() {
        return mViewedRoomId;
    }

    public void setViewedRoomId(String roomId) {
        mViewedRoomId = roomId;
    }

    public String getMatrixId() {
        return mMatrixId;
    }

    public void setMatrixId(String matrixId) {
        mMatrixId = matrixId;
    }
}
