/*
 * Stand-in for com.ibm.ctg.client.JavaGateway of the CICS Transaction Gateway client (ctgclient.jar, not
 * served). No gateway runs here: an ECI call goes to a program registered with register(name, program),
 * which answers in the commarea. A program that is not registered answers ECI_ERR_NO_CICS.
 */
package com.ibm.ctg.client;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JavaGateway {

    /** A CICS program: rewrites the commarea in place and returns the length of its answer. */
    public interface Program {
        int call(byte[] commarea, int outboundLength);
    }

    private static final Map<String, Program> programs = new ConcurrentHashMap<String, Program>();

    private boolean open;

    public static void register(String name, Program program) {
        programs.put(name, program);
    }

    public static void unregister(String name) {
        programs.remove(name);
    }

    public JavaGateway(String url, int port) throws IOException {
        open = true;
    }

    public int flow(ECIRequest request) throws IOException {
        if (!open)
            throw new IOException("JavaGateway is closed");
        Program program = request.Program == null ? null : programs.get(request.Program.trim());
        if (program == null)
            return ECIRequest.ECI_ERR_NO_CICS;
        request.inboundLength = program.call(request.Commarea, request.outboundLength);
        return ECIRequest.ECI_NO_ERROR;
    }

    public void close() throws IOException {
        open = false;
    }
}
