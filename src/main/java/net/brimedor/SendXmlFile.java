/*
 * Streams an XML record file to a server line by line, rewriting each record before it goes, or
 * hands the whole file to an HTTP post when a URL is set. The setters fill shared fields that must
 * be set before sendFile, which starts a SendFile thread; that thread connects, passes each line
 * through reformatObjectData and writes it between STX and ETX. reformatObjectData works by plain
 * index searches through the findXml and replaceXml helpers, not a parser. oiFifoQueue carries
 * state between records: each objectdata record leaves its oi and new timestamp there, so a later
 * SA record with that oi can take the same time.
 */
package net.brimedor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the records of an XML file over a socket, one record per line,
 * or posts the file to an HTTP URL if one is set.
 */
public class SendXmlFile {

    private String ipAddress;
    private String sendFileName;
    private String httpPostUrl;
    private Thread thread;
    /**
     * Static, so the send thread of every instance assigns and uses this one socket.
     */
    private static Socket clientSocket = null;

    /**
     * Each record is written between these two control characters with no newline after it, so the
     * markers alone delimit records on the wire.
     */
    private final static char STX = 0x02;
    private final static char ETX = 0x03;
    private String tunnelName;
    private String sortName;
    private boolean replaceTimeStamps=true;
    private SendFile sendThread;
    /**
     * Format of new timestamps; its first 19 characters run from year to seconds, which
     * formatSaDateTime relies on.
     */
    public static SimpleDateFormat tokenIdTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    public static SimpleDateFormat formatHHMMSSMMM = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS ");
    private int nSendDelay;
    private int nSendXmlPort = 2008;
    /**
     * Created with room for 100 oi/timestamp pairs; an objectdata record whose SA never arrives is
     * evicted and reported once 100 newer ones are queued.
     */
    private FifoQueue oiFifoQueue;
    /**
     * Set by setTunnelName to exactly 7 characters, the width of the tunnel field in an SA user
     * message.
     */
    private String saTunnelName;
    private boolean isReconnectRequired = false;
    private boolean alreadyReconnected = false;
    private long reconnectDelay = 100;
    /**
     * Any value under 1, including this -1, means no limit: the send loop only stops on a count
     * when it is positive.
     */
    private Integer sendCount = -1;
    
    public SendXmlFile() {
        tunnelName = "";
        sortName = "";
        nSendDelay = 25;
        ipAddress = "127.0.0.1";
        httpPostUrl = "";
        oiFifoQueue = new FifoQueue(100);
    }

    /**
     * With a URL set, only the URL and file are printed, because the HTTP path does not use the
     * socket, tunnel, sort or timestamp settings.
     */
    public void dumpSettings() {
        if (httpPostUrl.isEmpty()) {
            if (tunnelName.isEmpty()) {
                System.out.printf("Tunnel name will not be changed\n");
            } else {
                System.out.printf("Tunnel name will be changed to %s\n", tunnelName);
            }
            if (sortName.isEmpty()) {
                System.out.printf("Sort name will not be changed\n");
            } else {
                System.out.printf("Sort name will be changed to %s\n", sortName);
            }
            if (replaceTimeStamps) {
                System.out.printf("Time stamps will be replaced\n");
            } else {
                System.out.printf("Time stamps will not be replaced\n");
            }

            System.out.printf("Send delay set to %d milliseconds\n", nSendDelay);
            System.out.printf("Server IP address set to %s\n", ipAddress);
            System.out.printf("Server port number set to %d\n", nSendXmlPort);
            System.out.printf("Send count set to %d\n", getSendCount());

        } else {
            System.out.printf("HTTP Post URL set to %s\n", httpPostUrl);
        }
        System.out.printf("Send file name set to %s\n", sendFileName);
    }

    public void setUrl(String strUrl)
    {
        this.httpPostUrl = strUrl;
    }

    public void setPort(int nPort)
    {
        this.nSendXmlPort = nPort;
    }

    /**
     * Keeps the full name for devicename and token id, plus a 7-character form for SA records: the
     * last 7 characters of a longer name, or a shorter one padded with spaces. For example
     * 0089SSB3CT1 gives SSB3CT1, and T1 gives T1 followed by five spaces.
     */
    public void setTunnelName(String tunnelName) {
        this.tunnelName = tunnelName;
        saTunnelName = tunnelName;
        if(tunnelName.length() > 7) {
            saTunnelName = tunnelName.substring(tunnelName.length()-7);
        }

        if(saTunnelName.length() < 7) {
            saTunnelName = padString(saTunnelName, 7, ' ');
        }
    }

    public void setSortName(String sortName)
    {
        this.sortName = sortName;
    }

    public void setReplaceTimeStamps(boolean replaceTimeStamps) {
        this.replaceTimeStamps = replaceTimeStamps;
    }

    public void setDelay(int nSendDelay) {
        this.nSendDelay = nSendDelay;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setSendFilename(String fileName) {
        sendFileName = fileName;
    }

    /**
     * sendThread is only assigned by the socket branch of sendFile, so that branch has to have run
     * first.
     */
    public void stopSendFile()
    {
        sendThread.endThread();
    }

    public void setIsReconnectRequired(boolean isReconnectRequired) {
        this.isReconnectRequired = isReconnectRequired;
    }

    public void setReconnectDelay(long reconnectDelay) {
        this.reconnectDelay = reconnectDelay;
    }

    /**
     * The socket branch returns at once, because the SendFile constructor starts its thread; it
     * takes nSendDelay and sendCount as they are now, so later setters do not reach it. The HTTP
     * branch posts the file unmodified and synchronously, and only prints a failure.
     */
    public void sendFile() {
        if (httpPostUrl.isEmpty()) {
            sendThread = new SendFile(nSendDelay, sendCount);
        } else {
            URLConnectionReader urlReader = new URLConnectionReader();
            try {
                urlReader.postSosaHttpMessage(httpPostUrl, sendFileName);
            } catch (Exception ex) {
                System.out.println(String.format("HTTP Post threw an exception: %s", ex.getMessage()));
            }
        }
    }

    /**
     * The old tokenid is read from the unmodified input. The new token id is the tunnel or device
     * name, then either the new timestamp (with its milliseconds) or the old date part followed by
     * the old tail after the seconds.
     */
    public String reformatObjectData(String xmlOutputString) {
        String oldTokenId;
        // Read before any replacement, so the old date and milliseconds are still there for the
        // path that keeps timestamps.
        oldTokenId = findXmlTag(xmlOutputString, "<tokenid");
        // With no tunnel name and timestamps kept, only the sort name step below can change the
        // record.
        if (tunnelName.length() != 0 || replaceTimeStamps) {
            String tokenId;
            if (tunnelName.length() != 0) {
                xmlOutputString = replaceXmlTag(xmlOutputString, "<devicename", tunnelName);
                tokenId = tunnelName;

                // Also update the SA record (first 16 characters are constant, next 7 characters are the tunnel name)
                String userMsg = findXmlTag(xmlOutputString, "<usermsg");
                // The fixed offsets need a usermsg of at least 23 characters; substring throws on
                // a shorter SA message.
                if(userMsg.startsWith("SA")) {
                   String headerStr = userMsg.substring(0, 16);
                   String suffixStr = userMsg.substring(23);
                   String newSa = headerStr + saTunnelName + suffixStr;
                   xmlOutputString = replaceXmlTag(xmlOutputString, "<usermsg", newSa);
                }
            } else {
                // Without a tunnel name, the token id is rebuilt on the record's existing device
                // name.
                tokenId = findXmlTag(xmlOutputString, "<devicename");
            }
            if(replaceTimeStamps) {
                String dateString = tokenIdTimeFormat.format(new Date());
                // The name and the new time are joined with no separator between them.
                tokenId = tokenId.concat(dateString);
                xmlOutputString = replaceXmlTag(xmlOutputString, "<timestamp", dateString);
                // Replace the general section timestamp
                xmlOutputString = replaceXmlTag(xmlOutputString,"<general", "<timestamp", dateString);

                // Save the objectdata record OI / timestamp in a FIFO queue
                String objectDataRec = findXmlTag(xmlOutputString, "objectdata");
                if(objectDataRec.length() > 0) {
                    // Find oi in the general section - this is what is stored in SA records.
                    String objectDataObjectIndex = findXmlAttribute(xmlOutputString, "general", "oi=\"");
                    // A full queue evicts its oldest pair; that oi is reported because no SA
                    // record claimed it in time.
                    int deletedOi = oiFifoQueue.offer(objectDataObjectIndex, dateString);
                    if (deletedOi >= 0) {
                        System.out.printf("SA record not found for OI=%d\n", deletedOi);
                    }
                }
                else {
                    // If it's an SA get the timestamp from the queue and update the timestamp in the SA
                    String userMsg = findXmlTag(xmlOutputString, "<usermsg");
                    if(userMsg.startsWith("SA")) {
                        // Characters 23 to 28 follow the 16-character header and the 7-character
                        // tunnel field. The message must be at least 29 characters long, and the
                        // match below needs these six characters to equal the stored oi string
                        // exactly.
                        String saObjectIndex = userMsg.substring(23, 29);
                        String newSaDt       = dateString;
                        // indexOf searches from the front, where offer puts new pairs, so with a
                        // repeated oi the newest objectdata timestamp is used; removing it leaves
                        // older duplicates for later SA records.
                        int nIdx = oiFifoQueue.indexOf(saObjectIndex);
                        if(nIdx >= 0) {
                            newSaDt = oiFifoQueue.returnElement2(nIdx);
                            oiFifoQueue.remove(nIdx);
                        } else {
                            System.out.printf("Objectdata not found for SA OI=%s use current time\n", saObjectIndex);
                        }
                        if(newSaDt.length() > 0) {
                            String record = userMsg.substring(16);
                            String saDt = formatSaDateTime(newSaDt);
                            // The 16-character header is SA plus 14 time digits, so SA + the
                            // 14-digit saDt + the text from index 16 keeps the message length
                            // while replacing the time.
                            String newSa = "SA" + saDt + record;
                            xmlOutputString = replaceXmlTag(xmlOutputString, "<usermsg", newSa);
                        } else {
                            System.out.printf("ObjectdataDt not valid SA OI=%s cannot be updated\n", saObjectIndex);
                        }
                    }
                }


            } else {
                // The 19 characters starting four before the first '-' cover year through seconds.
                // With a seven-character name the '-' is at index 11, so characters 7 to 25 are
                // copied. nDx > 5 requires at least two characters of name ahead of the year.
                if ((tokenId.length() != 0) && (oldTokenId.length() > 22 )) {
                    int nDx = oldTokenId.indexOf("-");
                    if (nDx > 5 ) {
                        tokenId = tokenId.concat(oldTokenId.substring((nDx - 4), (nDx + 15)));
                    }
                }
            }

            if (tokenId.length() != 0) {
                if (!replaceTimeStamps && oldTokenId.length() > 22 ) {
                    // For a time written HH:mm:ss.SSS, the first ':' plus 6 lands on the '.', so
                    // the old milliseconds and anything after them are appended to the old date.
                    int nDx = oldTokenId.indexOf(":");
                    if (nDx > 0) {
                        tokenId = tokenId.concat(oldTokenId.substring(nDx + 6));
                    }
                }
            xmlOutputString = replaceXmlTag(xmlOutputString, "<tokenid", tokenId);
            }
        }
        // The sortname element is tried first. If that leaves the record unchanged, because the
        // element is missing or already holds this name, the sortname attribute of a self-closing
        // sortstate element is rewritten instead.
        if (sortName.length() != 0) {
            String xmlRetString;
            xmlRetString = replaceXmlTag(xmlOutputString, "<sortname", sortName);
            if(xmlRetString.contentEquals(xmlOutputString)) {
                xmlOutputString = replaceXmlAttribute(xmlOutputString, "<sortstate", "sortname=\"", "\"", sortName);
            }
            else {
                xmlOutputString = xmlRetString;
            }

        }
        return xmlOutputString;
    }

    /**
     * Replaces the text of the first tagString element found after tagString1. The text starts one
     * character past the tag name, which is the '>' of a tag without attributes, and ends at the
     * next '</'. A match at index 0 counts as not found, and the input comes back unchanged
     * whenever a search fails.
     */
    public String replaceXmlTag(String sourceString, String tagString1, String tagString, String replaceString) {
        int nDx2;
        String updatedString;

        int nDx1 = sourceString.indexOf(tagString1);
        if (nDx1 < 1) {
            return (sourceString);
        }
        nDx1 = sourceString.indexOf(tagString, nDx1);
        if (nDx1 < 1) {
            return (sourceString);
        }

        nDx2 = sourceString.indexOf("</",nDx1);
        if (nDx2 < nDx1 + 2) {
            return (sourceString);
        }
        updatedString = sourceString.substring(0, nDx1 + tagString.length() + 1);
        updatedString = updatedString.concat(replaceString);
        updatedString = updatedString.concat(sourceString.substring(nDx2));
        return (updatedString);
    }

    /**
     * Same as the anchored form, but it starts from the first tagString in the record. With
     * <tokenid and NEW, <a><tokenid>OLD</tokenid></a> becomes <a><tokenid>NEW</tokenid></a>.
     */
    public String replaceXmlTag(String sourceString, String tagString, String replaceString) {

        int nDx1 = sourceString.indexOf(tagString);
        if (nDx1 < 1) {
            return (sourceString);
        }

        int nDx2 = sourceString.indexOf("</",nDx1);
        if (nDx2 < nDx1 + 2) {
            return (sourceString);
        }

        String updatedString = sourceString.substring(0, nDx1 + tagString.length() + 1);
        updatedString = updatedString.concat(replaceString);
        updatedString = updatedString.concat(sourceString.substring(nDx2));
        return (updatedString);
    }

    /**
     * Works only on a self-closing element: the element runs from tagString to the first '/>'
     * after it, and the value runs from attributeStartString to the next attributeEndString inside
     * that slice. For <sortstate sortname="old"/>, old is swapped for replaceString, and the text
     * before and after the element is reattached unchanged.
     */
    public String replaceXmlAttribute(String sourceString, String tagString, String attributeStartString, String attributeEndString, String replaceString) {
        int nDx1 = sourceString.indexOf(tagString);
        int nDx2;
        if (nDx1 < 1) {
            return (sourceString);
        }
        //Note: combine the 1st and second half so we can generate the new string at the end of the method
        String firstHalf = sourceString.substring(0, nDx1);
        String secondHalf;
        nDx2 = sourceString.indexOf("/>", nDx1);
        if (nDx2 < nDx1 + 2) {
            return (sourceString);
        }
        secondHalf = sourceString.substring(nDx2 + 2);
        String updateString = sourceString.substring(nDx1, nDx2 + 2);
        // Indices from here on are relative to updateString, not sourceString.
        nDx1 = updateString.indexOf(attributeStartString);
        if (nDx1 < 1) {
            return (sourceString);
        }
        nDx2 = updateString.indexOf(attributeEndString, nDx1 + attributeStartString.length());
        if (nDx2 < nDx1 + 2) {
            return (sourceString);
        }
        String updatedString = updateString.substring(0, nDx1 + attributeStartString.length());
        updatedString = updatedString.concat(replaceString);
        updatedString = updatedString.concat(updateString.substring(nDx2));
        return (firstHalf + updatedString + secondHalf);
    }

    /**
     * Returns the text from one character past tagString up to the next '</'. An absent tag gives
     * an empty string, and a tag with no '</' after it gives the whole source.
     */
    public String findXmlTag(String sourceString, String tagString) {
        int nDx1, nDx2;

        nDx1 = sourceString.indexOf(tagString);
        if (nDx1 < 0) {
            return "";
        }

        nDx2 = sourceString.indexOf("</",nDx1);
        if (nDx2 < nDx1 + 1) {
            return (sourceString);
        }

        nDx1 = nDx1 + tagString.length() + 1;
        return(sourceString.substring(nDx1, nDx2));
    }

        /**
         * Narrows the search to the first tagString1 element, between <tagString1 and
         * </tagString1, then returns the characters after tagString up to the next double quote.
         * With general and oi=" this reads 42 from <general oi="42">...</general>. Any failed
         * search returns an empty string.
         */
        public String findXmlAttribute(String sourceString, String tagString1, String tagString) {
        int nDx1, nDx2;
        String startElement;
        String endElement;

        startElement=("<" + tagString1);
        nDx1 = sourceString.indexOf(startElement);
        if (nDx1 < 0) {
            return "";
        }
        endElement = ("</" + tagString1);
        nDx2 = sourceString.indexOf(endElement,nDx1);
        if (nDx2 < 0) {
            return "";
        }
        nDx1 = nDx1 + startElement.length() + 1;
        sourceString = sourceString.substring(nDx1,nDx2);

        nDx1 = sourceString.indexOf(tagString);
        if (nDx1 < 0) {
            return "";
        }
        nDx1 = nDx1 + tagString.length();
        nDx2 = sourceString.indexOf("\"", nDx1);
        if (nDx2 < 0) {
            return "";
        }
        return(sourceString.substring(nDx1, nDx2));
    }

    public String formatSaDateTime(String objectDataDt) {
        // Expected: 2015-01-14T08:04:31 (any trailing milliseconds are dropped)
        // Wanted:   20150114080431
        if(objectDataDt.length() < 19) {
            return("");
        }
        // Removing every '-', 'T' and ':' from these 19 characters leaves 14 digits.
        String saDate = objectDataDt.substring(0, 19);
        saDate = saDate.replace("-","");
        saDate = saDate.replace("T", "");
        saDate = saDate.replace(":", "");
        return(saDate);
    }

    /**
     * Works like findXmlTag, but the tag is looked for only after the first tagString1, so the
     * same tag name in an earlier element is skipped.
     */
    public String findXmlTag(String sourceString, String tagString1, String tagString) {
        int nDx1, nDx2;

        nDx1 = sourceString.indexOf(tagString1);
        if (nDx1 < 0) {
            return "";
        }

        nDx1 = sourceString.indexOf(tagString,nDx1);
        if (nDx1 < 0) {
            return "";
        }

        nDx2 = sourceString.indexOf("</",nDx1);
        if (nDx2 < nDx1 + 1) {
            return (sourceString);
        }

        nDx1 = nDx1 + tagString.length() + 1;
        return(sourceString.substring(nDx1, nDx2));
    }

    public Integer getSendCount() {
        return sendCount;
    }

    /**
     * Must be set before sendFile, which copies the value into the send thread.
     */
    public void setSendCount(Integer sendCount) {
        this.sendCount = sendCount;
    }

    /**
     * Runs the socket send on its own thread. The constructor starts that thread at once, names it
     * after the send file and stores it in the outer thread field so endThread can interrupt it.
     */
    private class SendFile implements Runnable {

        int nSendDelay;
        private boolean runThread = true;
        private boolean socketExceptionOccured = false;
        int sendCount = -1;

        SendFile(int nSendDelay, int sendCount) {
            this.nSendDelay = nSendDelay;
            this.sendCount = sendCount;
            thread = new Thread(this, sendFileName);
            thread.start();
        }

        /**
         * The interrupt cuts the delay sleep short; the exception is caught and printed, that
         * record is still sent, and the loop then stops on runThread.
         */
        public void endThread() {
            runThread = false;
            thread.interrupt();
        }

        public boolean getSocketExceptionOccured() {
            return socketExceptionOccured;
        }

        @Override
        public void run() {
            // The counter and start time feed the sent-per-second rate printed after every record.
            int nSent=0;
            long start = System.currentTimeMillis();
            try {
                 clientSocket = new Socket(Proxy.NO_PROXY);

                 System.out.println(String.format("Connecting to port %d on %s", nSendXmlPort,ipAddress));
                 InetSocketAddress address;
                 address = new InetSocketAddress(ipAddress, nSendXmlPort);
                 clientSocket.connect(address);
                 System.out.println(String.format("Connected to port %d on %s", nSendXmlPort,ipAddress));

                 // Close waits up to 3 seconds for unsent data, and Nagle batching is off, so each
                 // small framed record goes out as soon as it is flushed.
                 clientSocket.setSoLinger(true, 3);
                 clientSocket.setKeepAlive(true);
                 clientSocket.setTcpNoDelay(true);

                 // Get a writer on the socket
                 OutputStreamWriter wr = new OutputStreamWriter(clientSocket.getOutputStream());

                 // Open the file for read access
                 String data;
                 File inputFile = new File(sendFileName);
                 FileReader in;

                 in = new FileReader(inputFile);
                 BufferedReader inputStream;
                 inputStream = new BufferedReader(in);

                 // Read records from the file and send them to the server

                 while (((data = inputStream.readLine()) != null) && runThread && (sendCount <= 0 || nSent < sendCount)) {
                    // Each line is rewritten on its own, so the tag searches see only that line.
                    data = reformatObjectData(data);
                    
                    try {
                        // The delay comes before each write, including the first.
                        Thread.sleep(nSendDelay);
                    } catch ( InterruptedException e ) {
                        System.out.println(String.format("Send thread exception: %s", e.getMessage()));
                    }

                    // Send the record framed by STX / ETX
                    wr.write(STX);
                    wr.write(data);
                    wr.write(ETX);
                    wr.flush();
                    nSent++;
                    float elapsedTimeMillis = System.currentTimeMillis()-start;
                    float elapsedTimeSec = elapsedTimeMillis/1000F;
                    float fPerSec = nSent/elapsedTimeSec;
                    System.out.printf("Sent: %d (%.2f/sec for %.1f seconds)\n", nSent, fPerSec, elapsedTimeSec);
                }

                in.close();

                // Close our connection
                clientSocket.shutdownInput();
                clientSocket.shutdownOutput();
                clientSocket.close();
                if(!runThread) {
                    System.out.println("Send thread terminated by user");
                } else {
                    System.out.println("Send File Complete");
                }
             } catch (SocketException se) {
                socketExceptionOccured = true;
                // Only one reconnect per instance, because alreadyReconnected is never cleared. A
                // SocketException without a reconnect left is printed and ends the thread.
                if(isReconnectRequired && !alreadyReconnected) {
                    alreadyReconnected = true;
                    try {
                        Thread.sleep(reconnectDelay);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(SendXmlFile.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    // Running run again on this thread opens a new socket, reopens the file at its
                    // first line and resets nSent and the timer, so records already sent are sent
                    // again. oiFifoQueue and the rewrite settings keep their state.
                    run();
                } else {
                    System.out.println(String.format("Send File Thread Exception: %s", se.getMessage()));
                }
            } catch (Exception e) {
                // Other failures, such as a missing send file, end the thread after one printed
                // message.
                System.out.println(String.format("Send File Thread Exception: %s", e.getMessage()));
            }
         }
    }
    
    /**
     * Appends chr until str reaches leng characters and returns a string already that long as it
     * is; T1 padded to 7 with spaces gains five.
     */
    public static String padString(String str, int leng, char chr) {
        for (int i = str.length(); i < leng; i++)
            str = str + chr;
        return str;
    }
}
