/*
 * Contract a daemon class implements so it can be started, shut down and updated.
 */
package com.lantatro.daemon;

public interface SimpleDaemon {
    public abstract void startDaemon();
    public abstract void shutdown();
    public abstract void update();
}
