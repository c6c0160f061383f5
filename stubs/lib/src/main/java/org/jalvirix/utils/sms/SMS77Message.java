// Stand-in for an outside SMS gateway client: one text message.
package org.jalvirix.utils.sms;

public class SMS77Message {

    public static enum TYPE {
        BASIC,
        QUALITY
    }

    private final String text;
    private final String number;
    private TYPE         type = TYPE.BASIC;

    public SMS77Message(String text, String number) {
        this.text = text;
        this.number = number;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type + " SMS to " + number + ": " + text;
    }
}
