package com.dalrodex.utils;

import java.io.IOException;

/** A request refused because the device is roaming. */
public class RoamingException extends IOException {

    public RoamingException(String message) {
        super(message);
    }
}
