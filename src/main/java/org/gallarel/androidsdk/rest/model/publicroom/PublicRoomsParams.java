package org.gallarel.androidsdk.rest.model.publicroom;

public class PublicRoomsParams {
}
