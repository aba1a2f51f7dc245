// Stand-in for NanoHTTPD 3.x org.nanohttpd.util.IFactory (not served), used over nanohttpd 2.3.1.
package org.nanohttpd.util;

public interface IFactory<T> {

    T create();
}
