/*
 * Callbacks through which BookReader reports messages, timeouts and lookup results, and sends
 * commands.
 */
package com.milera.twain;

public interface ReaderListener {
    public void onMessage(String message);
    public void onTimeout();
    public void onBookNotFound();
    public void onBookFinished(long id, int status);
    public void sendCommand(String command);
}
