// Stand-in for the outside utility library: a dialog on the text console (title, lines, a yes/no question).
package org.jalvirix.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;

public class ConsoleDialog {

    private static BufferedReader IN;
    private static Object         SOURCE;
    private final String          title;

    public ConsoleDialog(String title) {
        this.title = title;
    }

    public void start() {
        System.out.println("+---- " + title + " ----");
    }

    public void end() {
        System.out.println("+----");
    }

    public void println(String line) {
        System.out.println("| " + line);
    }

    public void printLines(String text) {
        for (String line : String.valueOf(text).split("\r?\n")) {
            println(line);
        }
    }

    private static synchronized String readLine() {
        try {
            if (IN == null || SOURCE != System.in) {
                SOURCE = System.in;
                IN = new BufferedReader(new InputStreamReader(System.in));
            }
            return IN.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * returns when the user answers y; n cancels, the end of the input closes
     */
    public void waitYesOrNo(int flags, String yes, String no) throws DialogClosedException, DialogCanceledException {
        System.out.println("| [y] " + yes + "  [n] " + no);
        String answer = readLine();
        if (answer == null) {
            throw new DialogClosedException("No answer: " + title);
        }
        if (!answer.trim().toLowerCase().startsWith("y")) {
            throw new DialogCanceledException("Canceled: " + title);
        }
    }

    public void waitToContinue() {
        System.out.println("| Press Enter to continue");
        readLine();
    }
}
