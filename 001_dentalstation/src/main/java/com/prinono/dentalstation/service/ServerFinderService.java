/*
 * Declares start, a server flag getter and setter, and removal of callback data.
 */
package com.prinono.dentalstation.service;

public interface ServerFinderService {

    void start();

    boolean isServer();

    void setSever(boolean server);

    void removeCallbackData();
}
