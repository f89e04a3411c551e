// Stand-in for Elo's device SDK: the platform this stand-in is.
package com.elo.device.enums;

public enum EloPlatform {
    PAYPOINT_2
}
