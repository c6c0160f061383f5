// Stand-in for the outside utility library: the library's own translated texts (English only).
package org.jalvirix.utils.locale;

public interface _AWU {

    public static final Translation T = new Translation();

    public static class Translation {

        public String proxydialog_title() {
            return "Connection Settings";
        }

        public String DIALOG_MESSAGE_TITLE() {
            return "Message";
        }
    }
}
