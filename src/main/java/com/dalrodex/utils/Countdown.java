/*
 * Fixes the deadline from the wall clock at creation; a zero or negative length is expired at
 * once, and expired means remaining has reached zero.
 */
package com.dalrodex.utils;

/**
 * A deadline a number of milliseconds from its creation.
 */
public class Countdown {

    private final long mDeadline;

    public Countdown(long milliseconds) {
        mDeadline = System.currentTimeMillis() + milliseconds;
    }

    /** Milliseconds left, never below zero. */
    public long remaining() {
        return Math.max(0, mDeadline - System.currentTimeMillis());
    }

    public boolean expired() {
        return remaining() == 0;
    }
}
