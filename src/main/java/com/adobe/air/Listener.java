/*
 * Receives packaging progress counts and each message a packager reports.
 */
package com.adobe.air;

public interface Listener
{
    void progress(int completed, int total);

    void message(Message message);
}
