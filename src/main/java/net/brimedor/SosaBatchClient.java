/*
 * Command-line entry point that configures a SendXmlFile and starts the send. Arguments are read
 * in order by a small state machine: a flag either acts at once or sets nMode so that the next
 * argument becomes its value. Any other argument is taken as the send file name, and the last one
 * wins.
 */
package net.brimedor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SosaBatchClient {

    public static void main(String[] args) {
    int nMode=0;
    SendXmlFile sendFile = new SendXmlFile();
    String sendFilename = "";

    // The default sort name is the start time in MMM dd yyyy HH:mm:ss form; /NOSORT or /SORT
    // replaces it, whichever comes last.
    sendFile.setSortName(getTimeStamp(sortNameDateFormat));

    System.out.printf("Processing command line settings\n");

    sendFile.setReplaceTimeStamps(true);
    boolean bUsage = true;

    for (String strArg : args){
        if (nMode == 0) {
            // Flags match by substring, so a file path containing text such as /IP is read as a
            // flag, and /NOSORT has to be tested before /SORT, which it contains.
            if (strArg.contains("/IP"))
                nMode = 1;
            else if(strArg.contains("/DELAY"))
                nMode = 2;
            else if(strArg.contains("/TUNNEL"))
                nMode = 3;
            else if(strArg.contains("/PORT"))
                nMode = 4;
            else if(strArg.contains("/URL"))
                nMode = 5;
            else if(strArg.contains("/NOTIME")) {
                sendFile.setReplaceTimeStamps(false);
            }

            else if(strArg.contains("/NOSORT")) {
                sendFile.setSortName("");
            }
            else if(strArg.contains("/SORT"))
                nMode = 6;
            else if(strArg.contains("/RECONNECT"))
                nMode = 7;
            else if(strArg.contains("/COUNT"))
                nMode = 8;
            else if (strArg.contains("/?")) {
                // Clearing bUsage stops the usage text from printing a second time when no file
                // name is given.
                bUsage = false;
                usageNotes();
            }
            else
                sendFilename = strArg;
        } else if(nMode == 1) {
            sendFile.setIpAddress(strArg);
            nMode=0;
        } else if(nMode == 2) {
            // Integer.valueOf throws on a non-numeric value, which ends main before anything is
            // sent.
            sendFile.setDelay(Integer.valueOf(strArg));
            nMode=0;
        } else if(nMode == 3) {
            sendFile.setTunnelName(strArg);
            nMode=0;
        } else if(nMode == 4) {
            sendFile.setPort(Integer.valueOf(strArg));
            nMode=0;
        } else if(nMode == 5) {
            sendFile.setUrl(strArg);
            nMode=0;
        } else if(nMode == 6) {
            sendFile.setSortName(strArg);
            nMode=0;
        } else if(nMode == 7) {
            // /RECONNECT both switches reconnection on and takes its delay; no flag enables
            // reconnection without a value.
            sendFile.setIsReconnectRequired(true);
            sendFile.setReconnectDelay( Long.parseLong(strArg));
            nMode=0;
        } else if(nMode == 8) {
            // A count under 1 still sends the whole file.
            sendFile.setSendCount(Integer.valueOf(strArg));
            nMode=0;
        }
    }

    // Without a file name nothing is sent, and the usage text prints unless /? has already shown
    // it.
    if(sendFilename.isEmpty()) {
        if(bUsage)
            usageNotes();
        return;
    }

    sendFile.setSendFilename(sendFilename);
    sendFile.dumpSettings();
    System.out.printf("Configuration complete. Sending file.\n");
    // In socket mode this returns once the send thread starts; main then ends, but the JVM keeps
    // running until that non-daemon thread finishes.
    sendFile.sendFile();

    }
    /**
     * The static initialiser runs when the class loads, so this format is ready before main uses
     * it.
     */
    public static SimpleDateFormat sortNameDateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
    public static String getTimeStamp(SimpleDateFormat formatString) {
      return(formatString.format(new Date()));
    
    }

    private static void usageNotes() {
        System.out.printf("SosaBatchClient Version 1.3 06/24/15\n");
        System.out.printf("Usage:\n");
        System.out.printf("     SosaBatchClient \"c:\\sosa\\extracted_data.xml\" /IP 1.2.3.4 /DELAY 10 /TUNNEL 0089SSB3CT1 /NOSORT /NOTIME /SORT \"mySortName\" /RECONNECT 50 /COUNT 10/?\n");
        System.out.printf("     SosaBatchClient \"C:\\SVP\\config-client\\Configuration_01.xml\" /URL http://localhost:5080/svp-server/sosapost\n");
        System.out.printf(" where:\n");
        System.out.printf("     Send file name is extracted_data.xml (required - cannot be defaulted)\n");
        System.out.printf("     IP: Sosa server address is 1.2.3.4 (default 127.0.0.1)\n");
        System.out.printf("     URL: http address of the server, e.g. http://localhost:5080/svp-server/sosapost. Supercedes IP\n");
        System.out.printf("     DELAY: Delays between boxes is 10ms (default 25ms)\n");
        System.out.printf("     TUNNEL: Tunnel name is set to 0089SSB3CT1 (default tunnel name is not changed)\n");
        System.out.printf("     NOSORT: Sortname is not replaced (default sort name is generated from date / time)\n");
        System.out.printf("     NOTIME: Time stamps are not changed (default is timestamps are changed)\n");
        System.out.printf("     SORT: Sortname is replaced with the sort name provided\n");
        System.out.printf("     RECONNECT: If client is disconnected, it will attempt to reconnect after 50 milliseconds (default is 100 milliseconds)\n");
        System.out.printf("     COUNT: Send ## records then exit(default is send entire file)\n");
        System.out.printf("     /? displays this usage note\n");
    }

}
