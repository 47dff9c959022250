/*
 * Declares an empty Retrofit API interface with no request methods.
 */
package org.gallarel.androidsdk.rest.api;

public interface ChannelApi {
}
