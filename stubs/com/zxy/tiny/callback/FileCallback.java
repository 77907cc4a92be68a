// Stand-in for the Tiny library's FileCallback: the outcome of a compression, on the main thread.
package com.zxy.tiny.callback;

public interface FileCallback {
    void callback(boolean isSuccess, String outfile, Throwable t);
}
