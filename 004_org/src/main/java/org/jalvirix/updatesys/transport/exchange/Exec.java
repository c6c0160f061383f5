/*
 * Holds the settings for one external process run as a storable bean: the command line and its
 * working directory, preconditions that gate the run, the elevation modes to try, regular
 * expressions applied to console output lines to pick up error, status and progress text,
 * exit-code result mappings and a timeout. The class has no logic of its own. Each getter and
 * setter reads or writes one field directly. The rules on values are declared as storage
 * annotations for a validator to evaluate; some are hard failures and some are marked as warnings.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.List;

import org.jalvirix.storage.FailLevel;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAvailableSince;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.StorableLink;
import org.jalvirix.storage.StorableSee;
import org.jalvirix.storage.StorableValidateCondition;
import org.jalvirix.storage.StorableValidateCondition2;
import org.jalvirix.storage.StorableValidateCondition3;
import org.jalvirix.storage.StorableValidateRegex;
import org.jalvirix.storage.StorableValidationLogic;
import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.updatesys.transport.exchange.setup.GenericConditionMatcher;
import org.jalvirix.updatesys.transport.exchange.setup.PreCondition;
import org.jalvirix.utils.duration.TimeSpan;

/**
 * Nothing in this class starts the process, evaluates conditions or applies the patterns; it only
 * carries values for code that does.
 */
@StorableAvailableSince("2022-06-27T17:42+0200")
public class Exec implements Storable {
    /**
     * Has no initializer, so it stays null until set; readers must handle null as well as an empty
     * array.
     */
    @StorableDoc("If you have entries in the repo_*.json.processes list, these processes will get locked and you cannot access, modify, execute, delete them. If you need to work on them, add them to this list")
    private String[]                 allowAccess;

    /**
     * Three rules stack here. The first rejects null. The second fails on an empty array or any
     * null or empty entry. The third is only a warning: it fails when any entry holds a
     * percent-delimited token other than the names listed in its own pattern.
     */
    @StorableValidateCondition(value = "{§ne:null}", description = "Must not be null")
    @StorableValidateCondition2(value = "{§or:[{§eq:[]},{§exists:true,§ne:null,§in:[null,\"\"]}]}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "cmd must contain at least one entry, but no empty or null entries")
    @StorableValidateCondition3(value = "{§any:{§regex:\".*\\\\%[\\\\w_\\\\d]+\\\\%.*\",§not:{§regex:\".*(\\\\%javabinary\\\\%|\\\\%selftest\\\\%|\\\\%connectpath\\\\%|\\\\%filepath\\\\%|\\\\%fileparentpath\\\\%).*\"}}}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "Unknown %replacer%. Please check for typos", level = FailLevel.WARNING)
    @StorableDoc("The commandline. Each parameter should be an array entry.\r\n" + //
            "Do not use cmd /c for *.bat files, but simple [\".%DYNLINK/mybat.bat\",\"param1\"].\r\n" + //
            "Execute Connect-Service packages like an *.exe [\".%DYNLINK/package.zip\"]. Parameters are not allowed for Connect-Service packages.  You can use dynamic link replacer, and further replacers like %fileparentpath%, %filepath% (ClientOptions) and %connectpath%,%selftest%,%javabinary%,%jre%,%jre_w%")
    @StorableExample("[\".%MY_APP/install.bat\"]")
    private String[]                 cmd;

    /**
     * Stays null until set, so an Exec with no conditions carries null rather than an empty array.
     */
    @StorableDoc("Execute only if the conditions resolve to true. The conditions are matched against an instance of ExecuteConditionMatcher. Alternativly, a match against a filepath is possible: {\"§file\":{\"§options\":{\"path\":\".%CONNECT\"},\"directory\":true}}")
    @StorableLink(labels = { "Matches against ExecuteConditionMatcher", "Supports FileLink" }, hrefs = { "https://docs.example/projects/connect-system-documentation/wiki/ExecuteConditionMatcher", "https://docs.example/projects/connect-system-documentation/wiki/FileLink" })
    @StorableSee(GenericConditionMatcher.class)
    private PreCondition[]           conditions;

    /**
     * Defaults to a one-element array holding NONE, so an instance whose elevation is never set
     * still lists one mode. Its rule cross-checks the first cmd entry through parent.cmd[0]
     * whenever CONNECT_SERVICE is among the modes, which ties this field to cmd index 0.
     */
    @StorableDoc("Allowed Execution Modes. The modes are tried one after another, until the process could get started.CONNECT_SERVIVE works only for signed Connect-Service Packages")
    @StorableValidateCondition(value = "{§any:{§eq:CONNECT_SERVICE},§parent.cmd[0]:{$not:{§regex:\"(?i).*\\\\.zip$\"}}}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "If you select CONNECT_SERVICE, you have to launch a zip Connect Service package in the cmd property.")
    @StorableSee(ElevationMode.class)
    private ElevationMode[]          elevation  = { ElevationMode.NONE };

    /**
     * Checked only for being a valid regular expression, and null passes. The example shows the
     * expected shape: a prefix followed by one capture group that holds the message text.
     */
    @StorableDoc("A regular expression that is used on each console out line to find the final errormessage.")
    @StorableValidateRegex(message = "Must be a valid regular expression with a matcher group", nullAllowed = true)
    @StorableExample("\"^error=(.+)\"")
    private String                   errorPattern;

    /**
     * No validation is declared here, so null is accepted.
     */
    @StorableDoc("Localized display message to display while the process is executed - might get used in the UI")
    private LocaleMap                message;

    /**
     * Same regex check as errorPattern, and null is allowed.
     */
    @StorableDoc("A regular expression that is used on each console out line to find statusmessages")
    @StorableValidateRegex(message = "Must be a valid regular expression with a matcher group", nullAllowed = true)
    @StorableExample("\"^status=(.+)\"")
    private String                   messagePattern;

    @StorableDoc("Localized display name of the process - might get used in the UI")
    private LocaleMap                name;

    /**
     * The captured group must read as a number from -1 to 100, with -1 meaning indeterminate. The
     * example's -? in the capture is what lets -1 match.
     */
    @StorableDoc("A regular expression that is used on each console out line to find progress numbers")
    @StorableValidateRegex(message = "Must be a valid regular expression with a matcher group. The progress musst be in format -1[.0] > 100[.0], while -1 is indeterminated", nullAllowed = true)
    @StorableExample("\"^progress=(-?\\\\d+)\"")
    private String                   progressPattern;

    /**
     * A List keeps the mapping order that the doc's first-match rule relies on. Its check is
     * declared at WARNING level rather than as a hard failure.
     */
    @StorableDoc("Define how Connect has to handle different exitcodes. Connect will evaluate the mappings one after another and trigger the first matching action.*Note:* executionSuccessExitCodeRegex and executionSuccessRegex are evaluated first. If you want to use the mapping only, set them to .*(Accept all)")
    @StorableValidateCondition(level = FailLevel.WARNING, value = "{§or:[{§ne:null},{§size:0}]}", description = "If null or empty, Connect will continue the installation even if the process fails.\r\n" + //
            "Define proper resultMapping to trigger an appropriate action instead.")
    private java.util.List<ExecuteResultMapping> resultMapping;

    /**
     * Null by default. It is typed as a TimeSpan rather than a raw millisecond count, so the units
     * come from that type.
     */
    @StorableDoc("Timeout in ms. If the process did not return after this timeout, Connect will kill it and show an installation error")
    private TimeSpan                 timeout    = null;

    /**
     * Null and the empty string are treated differently here: the second rule fails on exactly "",
     * while null passes it. The third rule warns on unknown percent tokens, and its list of
     * accepted names also includes jre and jre_w.
     */
    @StorableDoc("The working directory for the process. All relative paths are relative to this property. The default value depends on the context. ClientOptions: the parent of the ClientOption file. Rest: :%CONNECT. You can use dynamic link replacer, and further replacers like %fileparentpath%, %filepath% (ClientOptions) and %connectpath%,%selftest%,%javabinary%,%jre%,%jre_w%.")
    @StorableValidateCondition2(value = "{§eq:\"\"}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "An empty string as working directory \"\" will get resolved to the Connect Installation directory. Use .%CONNECT instead. Use null to use the referenced parent directory (e.g. in ClientOptions).")
    @StorableValidateCondition3(value = "{§regex:\".*\\\\%[\\\\w_\\\\d]+\\\\%.*\",§not:{§regex:\".*(\\\\%javabinary\\\\%|\\\\%selftest\\\\%|\\\\%connectpath\\\\%|\\\\%filepath\\\\%|\\\\%jre\\\\%|\\\\%jre_w\\\\%|\\\\%fileparentpath\\\\%).*\"}}", logic = StorableValidationLogic.FAIL_ON_MATCH, description = "Unknown %replacer%. Please check for typos", level = FailLevel.WARNING)
    private String                   workingDirectory;

    /**
     * Array getters return the field itself, not a copy, so writing into the returned array
     * changes this object.
     */
    public String[] getAllowAccess() {
        return allowAccess;
    }

    public String[] getCmd() {
        return cmd;
    }

    public PreCondition[] getConditions() {
        return conditions;
    }

    public ElevationMode[] getElevation() {
        return elevation;
    }

    public String getErrorPattern() {
        return errorPattern;
    }

    public LocaleMap getMessage() {
        return message;
    }

    public String getMessagePattern() {
        return messagePattern;
    }

    public LocaleMap getName() {
        return name;
    }

    public String getProgressPattern() {
        return progressPattern;
    }

    public java.util.List<ExecuteResultMapping> getResultMapping() {
        return resultMapping;
    }

    public TimeSpan getTimeout() {
        return timeout;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * Setters store whatever reference they are given, null included; none of the annotation rules
     * are checked at assignment time.
     */
    public void setAllowAccess(final String[] allowAccess) {
        this.allowAccess = allowAccess;
    }

    public void setCmd(final String[] cmd) {
        this.cmd = cmd;
    }

    public void setConditions(final PreCondition[] conditions) {
        this.conditions = conditions;
    }

    /**
     * Passing null here replaces the NONE default with null.
     */
    public void setElevation(final ElevationMode[] modes) {
        this.elevation = modes;
    }

    public void setErrorPattern(final String errorPattern) {
        this.errorPattern = errorPattern;
    }

    public void setMessage(final LocaleMap message) {
        this.message = message;
    }

    public void setMessagePattern(final String messagePattern) {
        this.messagePattern = messagePattern;
    }

    public void setName(final LocaleMap name) {
        this.name = name;
    }

    public void setProgressPattern(final String progressPattern) {
        this.progressPattern = progressPattern;
    }

    public void setResultMapping(final java.util.List<ExecuteResultMapping> resultMapping) {
        this.resultMapping = resultMapping;
    }

    public void setTimeout(final TimeSpan timeout) {
        this.timeout = timeout;
    }

    public void setWorkingDirectory(final String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

}
