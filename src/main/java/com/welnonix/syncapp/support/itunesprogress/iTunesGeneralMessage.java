/*
 * Progress message that keeps only its text line, which toString returns.
 */
package com.welnonix.syncapp.support.itunesprogress;

public class iTunesGeneralMessage extends iTunesProgressMessage {
    public iTunesGeneralMessage(iTunesProgressMessageType type, String line) {
        super.setRawMessage(line);
    }
}
