/*
 * Copies values from a JSON file next to the installer into installer variables, so later install
 * steps can read them. The file path is the installer file's absolute path plus ".varfile", so
 * C:\dl\setup.exe looks for C:\dl\setup.exe.varfile. Uninstall and rollback do nothing.
 */
package org.jalvirix.install4j;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.IO;

public class ReadVarFileAction extends AbstractInstallOrUninstallAction {

    @Override
    public boolean install(final InstallerContext context) throws UserCanceledException {
        final Object installerFile = context.getVariable("sys.installerFile");
        final File varfile = new File(new File(installerFile.toString()).getAbsolutePath() + ".varfile");
        // A missing file returns false without logging, while any read or parse failure is logged
        // and also returns false.
        if (varfile.exists()) {
            try {

                final HashMap<String, Object> parameter = JSonStorage.restoreFromString(IO.readFileToString(varfile), new TypeRef<HashMap<String, Object>>() {
                });

                // Each top-level key becomes a variable of the same name and overwrites any
                // earlier value; an empty JSON object sets nothing but still returns true.
                for (final Map.Entry<String, Object> entry : parameter.entrySet()) {
                    context.setVariable(entry.getKey(), entry.getValue());
                }
                return true;
            } catch (final Throwable e) {
                Util.log(e);
                return false;
            }

        } else {
            return false;
        }
    }

    @Override
    public boolean uninstall(final UninstallerContext context) throws UserCanceledException {
        return true;
    }

    @Override
    public void rollback(final InstallerContext context) {

    }
}
