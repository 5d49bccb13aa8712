// Stand-in for the device's URL content handling: on a device URL.getContent() gives the reply's
// stream whatever its type, while this JVM's own handlers (module java.desktop) turn image
// replies into image producers. install() sets, once per JVM, a factory whose handler gives the
// connection's input stream for every type.
package com.galvevia.browser.stubs;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

public class DeviceContentHandlers {
    private static final ContentHandler STREAM = new ContentHandler() {
        @Override
        public Object getContent(URLConnection connection) throws IOException {
            return connection.getInputStream();
        }
    };

    public static void install() {
        try {
            URLConnection.setContentHandlerFactory(type -> STREAM);
        } catch (Error alreadySet) {
            // The JVM takes one factory; a sandbox that ran before this one set it already.
        }
    }
}
