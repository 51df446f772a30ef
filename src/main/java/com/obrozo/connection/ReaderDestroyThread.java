/*
 * Destroys the shared TgStreamReader instance, if one exists, and clears the reference.
 */
package com.obrozo.connection;

final class ReaderDestroyThread extends Thread {
    public final void run() {
        if (TgStreamReader.instance != null) {
            TgStreamReader.instance.destroy();
            TgStreamReader.instance = null;
        }
    }
}
