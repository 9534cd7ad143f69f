/*
 * A no-argument, no-result action, usable as a lambda.
 */
package com.alvero.license;

@FunctionalInterface
public interface Callback {
    void run();
}
