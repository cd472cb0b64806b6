/*
 * Holds one chat message in a game: the sender's id, name and image URL, the text and a numeric
 * timestamp.
 */
package com.belvazo.ludo.utils;

public class Message {
    public String gameId;
    public String senderId;
    public String senderName;
    public String imgUrl;
    public String message;
    public long timeStamp;

    @Override
    public String toString() {
        // Prints each field on its own labelled line.
        return String.format("Game Id : %s \nId : %s \nName : %s\nImgUrl : %s\nMessage : %s\nTime Stamp : %s",
                gameId,
                senderId,
                senderName,
                imgUrl,
                message,
                timeStamp+"");
    }

}
