/*
 * Stand-in for the Siemens phone API (com.siemens.mp.io), served by no registry.
 * This machine has no SMS network: a message sent to a number on a port is delivered to the
 * listeners on the same port in this runtime. A message with no number or no data fails.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.util.Vector;

public class Connection {

    static Vector listening = new Vector();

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
        listening.removeElement(this);
        if (listener != null) {
            listening.addElement(this);
        }
    }

    public void send(byte[] data) throws IOException {
        if (number.length() == 0 || data == null) {
            throw new IOException("SMS not sent");
        }
        for (int i = 0; i < listening.size(); i++) {
            Connection receiver = (Connection) listening.elementAt(i);
            if (receiver.port.equals(port)) {
                receiver.listener.receiveData(data);
            }
        }
    }
}
