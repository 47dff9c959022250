package org.gallarel.androidsdk;

public class RestClient<T> {
}
