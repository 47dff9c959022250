package org.gallarel.androidsdk.rest.model;

public class PowerLevels {
}
