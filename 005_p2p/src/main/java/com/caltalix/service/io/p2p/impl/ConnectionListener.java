package com.caltalix.service.io.p2p.impl;

import com.caltalix.service.io.p2p.Activator;

import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

import org.osgi.service.log.LogService;

public class ConnectionListener extends Thread {

    private volatile Integer port = null;
    private volatile ServerSocket server = null;

    private volatile boolean active = true;

    public void stopListener() {
        active = false;
        try {
            server.close();
        } catch (Exception e) {

        }
    }

    public void run() {
        while (active) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {

            }

            if (port != null && P2PCommunicationService.getInstance().getCryptoService() != null) {
                try {
                    SSLServerSocketFactory serverSocketFactory = P2PCommunicationService.getInstance().getCryptoService().getSSLContext().getServerSocketFactory();
                    server = serverSocketFactory.createServerSocket(port);
                    while (true) {
                        Socket socket = server.accept();
                        Activator.getLog().log(LogService.LOG_INFO, "new connection to " + socket.getInetAddress());
                        MultiServerThread runnable = new MultiServerThread(socket);
                        new Thread(runnable).start();
                    }
                } catch (Exception e) {
                    try {
                        server.close();
                    } catch (Exception e1) {

                    }
                } finally {
                    try {
                        server.close();
                    } catch (Exception e1) {

                    }
                }
            }
        }
    }

    public void setPort(int port) {
        this.port = port;
        try {
            server.close();
        } catch (Exception e) {
        }

        interrupt();
    }

}
