package org.gallarel.androidsdk;

public class HomeServerConnectionConfig {
}
