package org.gallarel.androidsdk.data;

import org.gallarel.androidsdk.rest.client.RoomsRestClient;

/**
 * Gives the data handler and the rooms the REST client they fetch room data with.
 */
public class DataRetriever {
    private RoomsRestClient mRestClient;

    public RoomsRestClient getRoomsRestClient() {
        return mRestClient;
    }

    public void setRoomsRestClient(RoomsRestClient client) {
        mRestClient = client;
    }
}
