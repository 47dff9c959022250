package org.gallarel.androidsdk.rest.model.publicroom;

/**
 * The body of a public rooms request.
 */
public class PublicRoomsParams {
    // the most rooms to give, 0 for all
    public Integer limit;
}
