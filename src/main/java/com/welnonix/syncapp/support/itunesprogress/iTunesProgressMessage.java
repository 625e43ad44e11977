/*
 * Turns single lines of text from a progress stream into message objects. buildMessage splits each
 * line at its first colon and picks a path by the prefix. "pit" and "pip" lines become track or
 * playlist counters through processTrackMessageData. "pil:complete" becomes a general message. A
 * line with no colon becomes an Unknown general message. Any other prefixed line gives null, so
 * callers must check the result. toString returns the raw text stored through setRawMessage.
 */
package com.welnonix.syncapp.support.itunesprogress;

import org.apache.commons.text.WordUtils;

public abstract class iTunesProgressMessage {
    public enum iTunesProgressMessageType {
        iTunesCliData,
        iTunesLibraryData,
        iTunesTrackData,
        iTunesPlaylistData,
        iTunesChangeDetected,
        Unknown
    };
    private String rawMessage;

    public static iTunesProgressMessage buildMessage (String line) {
        // The limit of 2 splits only at the first colon, so "pit:3:10:Song" gives "pit" and
        // "3:10:Song".
        String[] msgSplit = line.split(":",2);

        // many of our messages should be split into two parts
        if (msgSplit.length == 2) {
            switch (msgSplit[0]) {
                // track progress (current, total, name)
                // OR
                // track total ("total", count)
                case "pit":
                    // A malformed number in the data throws NumberFormatException, which is not
                    // caught here and reaches the caller.
                    return processTrackMessageData(iTunesProgressMessageType.iTunesTrackData, msgSplit[1]);
                case "pip":
                    // playlist progress
                    return processTrackMessageData(iTunesProgressMessageType.iTunesPlaylistData, msgSplit[1]);
                case "pil":
                    // Only "complete" returns here. Any other "pil" value falls through into
                    // default and ends at the null return.
                    switch (msgSplit[1]) {
                        case "complete":
                            return processDefaultMessageData(iTunesProgressMessageType.iTunesCliData, WordUtils.capitalize(msgSplit[1]));
                    }
                default:
                    break;
            }
        }
        else {
            // A line without a colon is kept whole as an Unknown message.
            return processDefaultMessageData(iTunesProgressMessageType.Unknown, line);
        }

        return null;
    }

    private static iTunesTrackOrPlaylistProgressMessage processTrackMessageData(iTunesProgressMessageType messageType, String data) {
        // a "total" message carries only the total count
        if (data.startsWith("total")) {
            String[] parts = data.split(":",2);
            return new iTunesTrackOrPlaylistProgressMessage(
                    messageType,
                    -1,
                    Integer.parseInt(parts[1]),
                    "Total");
        } else {
            // The limit of 3 lets the name keep its own colons: "3:10:A:B" gives current 3, total
            // 10 and the name "A:B".
            String[] parts = data.split(":",3);
            return new iTunesTrackOrPlaylistProgressMessage(
                    messageType,
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]),
                    parts[2]);
        }
    }

    private static iTunesProgressMessage processDefaultMessageData(iTunesProgressMessageType messageType, String data) {
        return new iTunesGeneralMessage(messageType, data);
    }

    public void setRawMessage(String full) { this.rawMessage = full; }
    public String toString() {
        return rawMessage;
    }

}
