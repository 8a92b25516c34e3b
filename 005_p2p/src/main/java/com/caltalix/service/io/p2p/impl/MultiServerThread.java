package com.caltalix.service.io.p2p.impl;

import com.caltalix.core.communication.dto.AddressDTO;
import com.caltalix.core.crypto.api.CipherMode;
import com.caltalix.core.messaging.dto.EventDTO;
import com.caltalix.service.io.p2p.Activator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.osgi.service.log.LogService;

public class MultiServerThread implements Runnable {

    Socket socket;

    private PrintWriter out;

    public MultiServerThread(Socket s) throws IOException {
        this.socket = s;
        // the writer is needed as soon as the thread is started: send() is called from the sender's thread
        out = new PrintWriter(socket.getOutputStream(), true);
    }

    private boolean isRemoteHost(String to) {
        if (to == null) {
            return false;
        }
        String hostAddress = socket.getInetAddress().getHostAddress();
        return to.equals(hostAddress) || to.startsWith(hostAddress + ":");
    }

    public boolean send(String data) {

        out.write(data + "\n");

        out.flush();

        return true;
    }

    @Override
    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                try {

                    System.out.println("in> " + inputLine);
                    EventDTO event = Activator.getMappingService().mapToObject(inputLine, EventDTO.class);

                    AddressDTO sender = P2PCommunicationService.getInstance().getAddress(event.getFrom());

                    if (sender == null || !isRemoteHost(sender.getTo())) {
                        socket.close();
                        Activator.getLog().log(LogService.LOG_WARNING, "Closing connection to " + socket.getInetAddress().getHostAddress() + ", sender: " + sender);
                        return;
                    }

                    // register new connection to existing client
                    P2PCommunicationService.getInstance().setListener(sender, this);

                    if (Activator.getMessagingService() == null) {
                        Activator.getLog().log(LogService.LOG_ERROR, "MessagingService is null");
                    } else {

                        AddressDTO receiver = P2PCommunicationService.getInstance().getAddress(event.getTo());

                        if (receiver != null) {
                            event.setTo(receiver.getIdentifier());
                        }
                        event.setFrom(sender.getIdentifier());

                        String fullTopic = "in.p2p." + event.getTopic();

                        if (!event.getCipherState().equals(CipherMode.PLAIN)) {
                            fullTopic = event.getCipherState().toString().toLowerCase() + "." + fullTopic;
                        }

                        Activator.getLog().log(LogService.LOG_INFO, "Publishing to: " + fullTopic);

                        Activator.getMessagingService().publishMessage(fullTopic, event);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (Exception e1) {

            }
        }

    }

}
