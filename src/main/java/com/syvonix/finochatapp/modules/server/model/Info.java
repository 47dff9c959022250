/*
 * Plain data holder with four public fields and no behavior.
 */
package com.syvonix.finochatapp.modules.server.model;

public class Info {
    public String qq;
    public String bfcid;
    public String token;
    public boolean state;
}
