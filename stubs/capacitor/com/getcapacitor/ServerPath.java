/*
 * Stand-in for Capacitor's ServerPath (the real library can't be built here): the folder a bridge
 * serves the web app from.
 */
package com.getcapacitor;

public class ServerPath {
    public enum PathType { BASE_PATH }

    final PathType type;
    final String path;

    public ServerPath(PathType type, String path) {
        this.type = type;
        this.path = path;
    }
}
