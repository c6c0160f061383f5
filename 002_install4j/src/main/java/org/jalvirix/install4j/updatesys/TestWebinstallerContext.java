/*
 * An InstallerContext that does nothing: every setter, registration, navigation and install call
 * is empty or returns false or null, and every lookup returns null or false. Only two methods give
 * a usable value. getProgressInterface hands out a progress object that ignores its calls, and
 * getContentDirectory returns one fixed absolute folder. Code given this context can read no
 * variables, screens, file sets, messages or installation directory.
 */
package org.jalvirix.install4j.updatesys;

import com.install4j.api.actions.Action;
import com.install4j.api.beans.Bean;
import com.install4j.api.beans.ExternalFile;
import com.install4j.api.beans.LocalizedExternalFile;
import com.install4j.api.beans.ScriptProperty;
import com.install4j.api.context.FileInfo;
import com.install4j.api.context.FileOptions;
import com.install4j.api.context.FileSetSetup;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.LauncherSetup;
import com.install4j.api.context.NotSupportedInElevationException;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.RemoteCallable;
import com.install4j.api.context.UninstallMode;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.context.WizardContext;
import com.install4j.api.events.InstallerEventListener;
import com.install4j.api.screens.Screen;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.MissingResourceException;
import java.util.Set;

class TestWebinstallerContext implements InstallerContext {
  public void unregisterResponseFileVariable(String variableName) {
  }

  public void triggerReboot(boolean askUser) {
  }

  /**
   * The value is dropped; getVariable returns null for every name, so nothing set here can be read
   * back.
   */
  public void setVariable(String variableName, Object value) {
  }

  public void setInstallationDirectory(File installationDirectory) {
  }

  public void setErrorOccurred(boolean errorOccurred) {
  }

  /**
   * Neither this method nor runElevated calls the callable; both return null.
   */
  public Serializable runUnelevated(RemoteCallable remoteCallable) {
    return null;
  }

  /**
   * The script is not run, and the result is always null.
   */
  public Object runScript(ScriptProperty scriptProperty, Bean bean, Object[] parameters) throws Exception {
    return null;
  }

  public Serializable runElevated(RemoteCallable remoteCallable, boolean alwaysExecute) {
    return null;
  }

  public void removeInstallerEventListener(InstallerEventListener listener) throws NotSupportedInElevationException {
  }

  /**
   * Uninstall files, and the variable registrations around this method, are not recorded anywhere.
   */
  public void registerUninstallFile(File file) {
  }

  public void registerResponseFileVariable(String variableName) {
  }

  public void registerHiddenVariable(String variableName) {
  }

  /**
   * These flags all report false: no update installation, not unattended, no reboot, no error, not
   * console and not cancelling.
   */
  public boolean isUpdateInstallation() {
    return false;
  }

  public boolean isUnattended() {
    return false;
  }

  public boolean isRebootRequired() {
    return false;
  }

  public boolean isErrorOccurred() {
    return false;
  }

  public boolean isConsole() {
    return false;
  }

  public boolean isCancelling() {
    return false;
  }

  public void initializeLazilyCreatedScreens() {
  }

  /**
   * The file is not copied and false is returned, as in the two shorter overloads; a caller that
   * checks the result sees every install as failed.
   */
  public boolean installFile(File sourceFile, File destFile, FileOptions options, ProgressInterface progressInterface, int fromPercent, int toPercent) throws UserCanceledException {
    return false;
  }

  public boolean installFile(File sourceFile, File destFile, FileOptions options) throws UserCanceledException {
    return false;
  }

  public boolean installFile(File sourceFile, File destFile) throws UserCanceledException {
    return false;
  }

  /**
   * The directory is not installed, and the uninstall mode is ignored.
   */
  public void installDirectory(File directory, UninstallMode uninstallMode) {
  }

  public boolean hasBeenElevated() {
    return false;
  }

  public void handleCriticalException(Throwable e) {
  }

  /**
   * Screen navigation here and in the goBack methods has no effect.
   */
  public void gotoScreen(Screen screen) throws NotSupportedInElevationException {
  }

  public void goForward(int numberOfScreens, boolean checkCondition, boolean executeActions) throws NotSupportedInElevationException {
  }

  public void goBackInHistory(Screen targetScreen) throws NotSupportedInElevationException {
  }

  public void goBackInHistory(int numberOfScreens) throws NotSupportedInElevationException {
  }

  public void goBack(int numberOfScreens) throws NotSupportedInElevationException {
  }

  public WizardContext getWizardContext() {
    return null;
  }

  public String getVersion() {
    return null;
  }

  /**
   * Returns null rather than an empty set, so a caller must check before iterating; getLaunchers,
   * getInstallationComponents and getFileSets do the same.
   */
  public Set getVariableNames() {
    return null;
  }

  public Object getVariable(String variableName) {
    return null;
  }

  public Screen[] getScreens(Class screenClass) throws NotSupportedInElevationException {
    return null;
  }

  public Screen[] getScreens() {
    return null;
  }

  public Screen getScreenById(String id) throws NotSupportedInElevationException {
    return null;
  }

  public File getResourceDirectory() {
    return null;
  }

  /**
   * Returns a new progress object on each call; that object keeps no reference to this context.
   */
  public ProgressInterface getProgressInterface() {
    return new TestWebinstallerProgress(this);
  }

  /**
   * Both getMessage overloads return null instead of throwing MissingResourceException for an
   * unknown key.
   */
  public String getMessage(String key, Object[] arguments) throws MissingResourceException {
    return null;
  }

  public String getMessage(String key) throws MissingResourceException {
    return null;
  }

  public String getMediaName() {
    return null;
  }

  public String getMediaFileId() {
    return null;
  }

  public Collection getLaunchers() {
    return null;
  }

  public LauncherSetup getLauncherById(String id) {
    return null;
  }

  public String getLanguageId() {
    return null;
  }

  public File getInstallerFile() {
    return null;
  }

  /**
   * Returns null, while getContentDirectory gives a folder, so code that needs a location must use
   * that one.
   */
  public File getInstallationDirectory() {
    return null;
  }

  public Collection getInstallationComponents() {
    return null;
  }

  public InstallationComponentSetup getInstallationComponentById(String id) {
    return null;
  }

  public Screen getFirstScreen(Class screenClass) throws NotSupportedInElevationException {
    return null;
  }

  public Action getFirstAction(Class actionClass, Screen screen) throws NotSupportedInElevationException {
    return null;
  }

  public Collection getFileSets() {
    return null;
  }

  public FileSetSetup getFileSetByName(String name) {
    return null;
  }

  public FileSetSetup getFileSetById(String id) {
    return null;
  }

  /**
   * Returns null, not an empty array.
   */
  public String[] getExtraCommandLineArguments() {
    return null;
  }

  public File getExternalFile(LocalizedExternalFile localizedExternalFile, boolean installedLocation) {
    return null;
  }

  public File getExternalFile(ExternalFile externalFile, boolean installedLocation) {
    return null;
  }

  public FileInfo getDestinationFileInfo(String archivePath) {
    return null;
  }

  public File getDestinationFile(String archivePath) {
    return null;
  }

  /**
   * All destination lookups, by path or by file, return null.
   */
  public File getDestinationFile(File archiveFile) {
    return null;
  }

  public File getContentDirectory() {
    // Returns the same absolute Windows folder on every call and on every machine; nothing checks
    // that it exists.
    return new File("C:\\Users\\jdoe\\AppData\\Local\\JDownloader 2.0_2");
  }

  public String getCompilerVariable(String variableName) {
    return null;
  }

  /**
   * Returns false for any name, which matches the null from getVariable.
   */
  public boolean getBooleanVariable(String variableName) {
    return false;
  }

  public String getApplicationId() {
    return null;
  }

  public String getAddOnApplicationId() {
    return null;
  }

  /**
   * Action lookups by class, screen or id all return null.
   */
  public Action[] getActions(Class actionClass, Screen screen) throws NotSupportedInElevationException {
    return null;
  }

  public Action[] getActions(Screen screen) throws NotSupportedInElevationException {
    return null;
  }

  public Action getActionById(String id) throws NotSupportedInElevationException {
    return null;
  }

  /**
   * Does not end the process; the exit code is dropped.
   */
  public void finish(int exitCode) {
  }

  public void addToClassPath(File file) {
  }

  /**
   * Listeners are not kept, so they are never notified.
   */
  public void addInstallerEventListener(InstallerEventListener listener) throws NotSupportedInElevationException {
  }
}
