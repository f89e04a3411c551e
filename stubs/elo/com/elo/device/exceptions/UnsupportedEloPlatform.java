// Stand-in for Elo's device SDK: thrown for a platform the stand-in does not stand for.
package com.elo.device.exceptions;

public class UnsupportedEloPlatform extends Exception {
    public UnsupportedEloPlatform(String message) {
        super(message);
    }
}
