package com.obvenia.ostrovki.stoimost_avto;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Tells whether the backend (ToolVars.SITE_URL) can be reached, by a TCP connect to its host and port.
 * Call it on a background thread.
 */
public class ToolPortConnect {

    public boolean isOnline() {
        try {
            URL url = new URL(ToolVars.SITE_URL);
            Socket sock = new Socket();
            sock.connect(new InetSocketAddress(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort()), 1500);
            sock.close();
            return true;
        } catch (IOException e) { return false; }
    }
}
