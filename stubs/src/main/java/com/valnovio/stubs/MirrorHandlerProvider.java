// Stand-in redirect for the game's and Fabric's servers: while the mccustom.mirror property names a
// MirrorServer, every https URL the code opens is opened against that server, path and query kept.
package com.valnovio.stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

public class MirrorHandlerProvider extends URLStreamHandlerProvider {
	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (!protocol.equals("https") || System.getProperty(MirrorServer.PROPERTY) == null) {
			return null;
		}
		return new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				return new URL(System.getProperty(MirrorServer.PROPERTY) + url.getFile()).openConnection();
			}
		};
	}
}
