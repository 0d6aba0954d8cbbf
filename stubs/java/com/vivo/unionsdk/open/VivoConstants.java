/*
 * Stands in for the vivo union SDK (sign-in and billing service): the jumpTo target.
 */
package com.vivo.unionsdk.open;

public class VivoConstants {
    public enum JumpType {
        FORUM
    }
}
