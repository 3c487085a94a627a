// Stand-in for the keep-alive SDK's config: the main and the remote process's parts.
package com.jiubang.commerce.daemon;

public class b_2 {
    final a main;
    final a remote;

    public b_2(a main, a remote) {
        this.main = main;
        this.remote = remote;
    }

    /** One process: its name, its service's and its receiver's class names. */
    public static class a {
        final String process;
        final String service;
        final String receiver;

        public a(String process, String service, String receiver) {
            this.process = process;
            this.service = service;
            this.receiver = receiver;
        }
    }
}
