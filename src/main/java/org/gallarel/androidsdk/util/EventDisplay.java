package org.gallarel.androidsdk.util;

public class EventDisplay {
}
