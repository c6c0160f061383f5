/*
 * Provides each user-facing text of the updater as a method on one shared Translation object,
 * reached as T.T. Methods with parameters insert the given strings as they stand, so the caller
 * formats hosts, paths, sizes, speeds and times first.
 */
package org.fenreto.update.locale;

/**
 * The updater's texts (English).
 */
public interface T {

    /**
     * Fields of an interface are static and final, so any code that names T can call T.T and all
     * callers share this one instance.
     */
    public static final Translation T = new Translation();

    public static class Translation {

        public String TranslationProxyDialogAuthRequired(String host) {
            return "The proxy server for " + host + " asks for a user name and a password.";
        }

        public String TranslationProxyDialogNoConnection(String host) {
            return "Cannot connect to " + host + ". Please check your internet connection and proxy settings.";
        }

        /**
         * The path is placed inside the sentence as given, so pass the folder in a form the user
         * can read.
         */
        public String close_jd(String path) {
            return "Please close the application in " + path + " to continue the installation.";
        }

        /**
         * Answer pairs: the plain later and now answers go with the download question, and the
         * _install forms go with the install question.
         */
        public String confirmdialog_new_update_available_answer_later() {
            return "Later";
        }

        public String confirmdialog_new_update_available_answer_later_install() {
            return "Install later";
        }

        public String confirmdialog_new_update_available_answer_now() {
            return "Download now";
        }

        public String confirmdialog_new_update_available_answer_now_install() {
            return "Install now";
        }

        /**
         * Asked when a downloaded update waits to be installed;
         * confirmdialog_new_update_available_message asks about downloading instead.
         */
        public String confirmdialog_new_update_available_for_install_message_launcher() {
            return "An update has been downloaded. Do you want to install it now?";
        }

        /**
         * Also the title of the update window, set in its constructor.
         */
        public String confirmdialog_new_update_available_frametitle() {
            return "Update available";
        }

        public String confirmdialog_new_update_available_message() {
            return "A new update is available. Do you want to download it now?";
        }

        public String error_last_chance_connection_message() {
            return "The update recovery could not connect to the update server.";
        }

        public String error_last_chance_connection_title() {
            return "Connection failed";
        }

        public String error_last_chance_message() {
            return "The update recovery failed.";
        }

        public String error_last_chance_title() {
            return "Recovery failed";
        }

        /**
         * Names the path that could not be written; errordialog_cannot_write2 is the form without
         * a path.
         */
        public String errordialog_cannot_write(String path) {
            return "Cannot write " + path + ". Please check your access rights.";
        }

        public String errordialog_cannot_write2() {
            return "Cannot write to the installation folder. Please check your access rights.";
        }

        public String errordialog_defaultio() {
            return "An input/output error occurred.";
        }

        /**
         * The launcher shows this title together with errordialog_message when the update manager
         * cannot be created.
         */
        public String errordialog_frametitle() {
            return "Update error";
        }

        public String errordialog_message() {
            return "An error occurred during the update.";
        }

        public String errordialog_noconnection() {
            return "Cannot connect to the update server. Please check your internet connection.";
        }

        /**
         * Both amounts are inserted as given, e.g. "2 MB" and "500 KB" give "Not enough disk
         * space: 2 MB required, 500 KB missing."
         */
        public String errordialog_not_enough_space(String required, String missing) {
            return "Not enough disk space: " + required + " required, " + missing + " missing.";
        }

        /**
         * The launcher shows this with the text given after -selfupdateerror appended on a new
         * line.
         */
        public String errordialog_selfupdate_failed() {
            return "The update of the updater failed.";
        }

        public String errordialog_server_error() {
            return "The update server answered with an error. Please try again later.";
        }

        public String errordialog_server_locked2() {
            return "The update server is being updated. Please try again in a few minutes.";
        }

        public String errordialog_server_offline() {
            return "The update server is offline. Please try again later.";
        }

        public String guiless_you_are_up2date() {
            return "You are up to date.";
        }

        public String installframe_statusmsg_checkselfupdate() {
            return "Checking for updater updates...";
        }

        public String installframe_statusmsg_complete() {
            return "Update complete";
        }

        public String installframe_statusmsg_connecting_to_server() {
            return "Connecting to the update server...";
        }

        public String installframe_statusmsg_download() {
            return "Downloading...";
        }

        /**
         * "/s" follows the speed, so pass an amount with its unit, e.g. "1.2 MB" and "3 min" give
         * "Downloading at 1.2 MB/s, 3 min left".
         */
        public String installframe_statusmsg_downloadspeed(String speed, String timeleft) {
            return "Downloading at " + speed + "/s, " + timeleft + " left";
        }

        public String installframe_statusmsg_extracting() {
            return "Extracting...";
        }

        public String installframe_statusmsg_finalizing() {
            return "Finalizing...";
        }

        public String installframe_statusmsg_findupdates() {
            return "Looking for updates...";
        }

        public String installframe_statusmsg_installing() {
            return "Installing...";
        }

        public String installframe_statusmsg_interrupted() {
            return "Interrupted";
        }

        public String installframe_statusmsg_prepare() {
            return "Preparing...";
        }

        public String installframe_statusmsg_preparing() {
            return "Preparing the update package...";
        }

        /**
         * eta must read as a duration, e.g. "5 min" gives "About 5 min left".
         */
        public String installframe_statusmsg_preparing_eta(String eta) {
            return "About " + eta + " left";
        }

        public String installframe_statusmsg_reverting() {
            return "Reverting changes...";
        }

        public String installframe_statusmsg_selfupdate() {
            return "Updating the updater...";
        }

        public String installframe_statusmsg_selfupdate_validating() {
            return "Validating the updater...";
        }

        public String installframe_statusmsg_waitingforapplication() {
            return "Waiting for the application to close...";
        }

        /**
         * The form of installframe_statusmsg_waitingforapplication that names the folder.
         */
        public String installframe_statusmsg_waitingforapplication2(String path) {
            return "Waiting for the application in " + path + " to close...";
        }

        public String lit_cancel_install() {
            return "Cancel installation";
        }

        /**
         * The update window sets this as the cancel action's name, which becomes the button text.
         */
        public String literally_cancel() {
            return "Cancel";
        }

        public String literally_close() {
            return "Close";
        }

        public String literally_unknown() {
            return "unknown";
        }
    }
}
