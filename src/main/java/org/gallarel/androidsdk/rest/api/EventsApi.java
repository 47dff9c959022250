package org.gallarel.androidsdk.rest.api;

public interface EventsApi {
}
