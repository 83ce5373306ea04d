/*
 * Stand-in for the Siemens phone API (com.siemens.mp.io), served by no registry.
 * This machine has no SMS network: a message sent to a number on a port is delivered to the
 * listener on the same port in this runtime (the last one set, as a port has one owner on a
 * phone). A message with no number or no data fails.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.util.Hashtable;

public class Connection {

    static Hashtable listening = new Hashtable();

    String number;
    String port;
    ConnectionListener listener;

    /** address: "SMS:number:port" */
    public Connection(String address) {
        int first = address.indexOf(':');
        int second = address.indexOf(':', first + 1);
        number = address.substring(first + 1, second);
        port = address.substring(second + 1);
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
        listening.put(port, this);
    }

    public void send(byte[] data) throws IOException {
        if (number.length() == 0 || data == null) {
            throw new IOException("SMS not sent");
        }
        Connection receiver = (Connection) listening.get(port);
        if (receiver != null) {
            receiver.listener.receiveData(data);
        }
    }
}
