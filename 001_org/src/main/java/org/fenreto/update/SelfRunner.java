/*
 * Runs work on a separate thread and hands its failure back to the thread that waits. A subclass
 * implements runit. After start(), run stores any of the listed checked exceptions, or a
 * RuntimeException, in a field instead of letting it end the thread, and waitForIt joins and
 * rethrows that exception with its original type. waitForIt must follow start(), because join on a
 * thread that was never started returns at once and nothing is rethrown.
 */
package org.fenreto.update;

import java.io.IOException;
import java.net.URISyntaxException;

import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.LocalIOException;
import org.jalvirix.updatesys.client.PackageCreateException;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.transport.TransportException;

public abstract class SelfRunner extends Thread {

    /**
     * Written only by the worker thread and read after join, which makes the write visible to the
     * waiting thread.
     */
    private Exception exception;

    public SelfRunner(String name) {
        super(name);
    }

    /**
     * Throwables outside the caught types, such as an Error, are not stored, so waitForIt then
     * returns normally.
     */
    public void run() {
        try {
            runit();
        } catch (LocalIOException e) {
            exception = e;
        } catch (InterruptedException e) {
            exception = e;
        } catch (InstallException e) {
            exception = e;
        } catch (TransportException e) {
            exception = e;
        } catch (PackageCreateException e) {
            exception = e;
        } catch (ServerLockedException e) {
            exception = e;
        } catch (LastChanceException e) {
            exception = e;
        } catch (IOException e) {
            exception = e;
        } catch (URISyntaxException e) {
            exception = e;
        } catch (RuntimeException e) {
            exception = e;
        }
    }

    abstract public void runit() throws InterruptedException, InstallException, LocalIOException, TransportException, PackageCreateException, ServerLockedException, LastChanceException, IOException, URISyntaxException;

    public void waitForIt() throws InterruptedException, InstallException, LocalIOException, TransportException, PackageCreateException, ServerLockedException, LastChanceException, IOException, URISyntaxException {
        // join blocks until run finishes, so the exception field holds its final value before it
        // is checked.
        join();
        if (exception != null) {
            // Each test casts back to a type in this method's throws clause so the exception can
            // be rethrown; when nothing is stored, the method returns normally.
            if (exception instanceof LocalIOException) {
                throw (LocalIOException) exception;
            }
            if (exception instanceof InterruptedException) {
                throw (InterruptedException) exception;
            }
            if (exception instanceof InstallException) {
                throw (InstallException) exception;
            }

            if (exception instanceof TransportException) {
                throw (TransportException) exception;
            }
            if (exception instanceof PackageCreateException) {
                throw (PackageCreateException) exception;
            }
            if (exception instanceof ServerLockedException) {
                throw (ServerLockedException) exception;
            }
            if (exception instanceof LastChanceException) {
                throw (LastChanceException) exception;
            }
            if (exception instanceof IOException) {
                throw (IOException) exception;
            }
            if (exception instanceof URISyntaxException) {
                throw (URISyntaxException) exception;

            }
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;

            }
        }

    }
}
