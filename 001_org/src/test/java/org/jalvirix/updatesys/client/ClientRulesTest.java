/*
 * Tests update client parts on files in a per-test temp folder: the revert journal that
 * BackupFileWriter writes and BackupFileReader reads back, a revert cut off by an interrupt, URL
 * building with a null run type, where PathBuilder puts each state file, and the walk order of
 * FileList. Most tests write a Setup.json into the temp folder and build an UpdateClient from it
 * with a DefaultImplBuilder. The working directory set there is what relative paths resolve
 * against.
 */
package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.client.defaultimpl.UrlFactoryImpl;
import org.jalvirix.updatesys.client.install.BackupFileReader;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolder;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.install.MergeJarFilesAction;
import org.jalvirix.updatesys.client.install.NewFileInstallAction;
import org.jalvirix.updatesys.client.install.ReplaceExistingFileInstallAction;
import org.jalvirix.updatesys.transport.exchange.RunType;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The revert journal and the paths an update client keeps.
 */
public class ClientRulesTest {
    /**
     * This is an instance field, so each test method gets its own folder.
     */
    @TempDir
    File tmp;

    @Test
    public void journalReadsBackTheActionsInOrderAcrossAppends() throws Exception {
        File f = new File(tmp, "revertlist.txt");
        // One action of each of the four kinds, so every line format is read back.
        InstallerAction[] actions = new InstallerAction[] { new NewFileInstallAction("docs"), new ReplaceExistingFileInstallAction("a.txt.updRevertBackup1", "a.txt"), new DeleteFileOrFolder("lib/gone.txt"), new MergeJarFilesAction("lib/app.jar.updRevertBackup1", "lib/app.jar") };
        BackupFileWriter w = new BackupFileWriter(f);
        w.write(actions[0]);
        w.write(actions[1]);
        w.close();
        // The second writer appends, so the reader must see all four actions across both sessions,
        // in the order they were written.
        w = new BackupFileWriter(f, true);
        w.write(actions[2]);
        w.write(actions[3]);
        w.close();
        BackupFileReader r = new BackupFileReader(f);
        for (InstallerAction a : actions) {
            InstallerAction read = r.read();
            // The class check makes sure each kind comes back as its own type, not only as an
            // equal value.
            assertEquals(a.getClass(), read.getClass());
            assertEquals(a, read);
        }
        // Past the last action, read gives null and progress stands at 1.0.
        assertNull(r.read());
        assertEquals(1.0, r.getProgress());
        r.close();
        // A file of unknown lines must make read throw LocalIOException rather than return null.
        IO.writeStringToFile(f, "BROKEN\r\nx\r\n");
        BackupFileReader broken = new BackupFileReader(f);
        assertThrows(LocalIOException.class, () -> broken.read());
        broken.close();
    }

    @Test
    public void interruptedRevertKeepsItsListAndTheNextRevertRestoresTheRest() throws Exception {
        File dir = new File(tmp, "revert");
        // The working directory under the temp folder keeps the reverted files inside it.
        IO.writeStringToFile(new File(dir, "Setup.json"), "{\"applicationidentifier\":\"RevertApp\",\"workingdirectory\":\"" + new File(dir, "app").getAbsolutePath() + "\"}");
        UpdateClient c = new UpdateClient(JsonConfig.create(new File(dir, "Setup").getAbsolutePath(), Setup.class), new DefaultImplBuilder());
        File list = c.getPathBuilder().getBackupFile(c);
        BackupFileWriter w = new BackupFileWriter(list);
        w.write(new NewFileInstallAction("new.txt"));
        w.close();
        IO.writeStringToFile(c.convertRelPath("new.txt"), "new");
        // revert is private, so it is reached through reflection.
        java.lang.reflect.Method revert = UpdateClient.class.getDeclaredMethod("revert");
        revert.setAccessible(true);
        // With the interrupt flag set, the first revert fails, invoke wraps its exception, and the
        // journal must still exist afterwards.
        Thread.currentThread().interrupt();
        assertThrows(java.lang.reflect.InvocationTargetException.class, () -> revert.invoke(c));
        assertTrue(list.exists());
        // A second revert undoes the new file and deletes the journal.
        revert.invoke(c);
        assertFalse(c.convertRelPath("new.txt").exists());
        assertFalse(list.exists());
    }

    @Test
    public void enumUrlParameterWithoutValueIsSentEmpty() throws Exception {
        File dir = new File(tmp, "url");
        IO.writeStringToFile(new File(dir, "Setup.json"), "{\"applicationidentifier\":\"UrlApp\",\"updateservers\":[\"http://127.0.0.1:1/\"]}");
        UpdateClient c = new UpdateClient(JsonConfig.create(new File(dir, "Setup").getAbsolutePath(), Setup.class), new DefaultImplBuilder());
        // Ids is subclassed only to return null for the run type; the URL must still carry rt with
        // an empty value between other parameters.
        String url = new UrlFactoryImpl(c).createUrl(new Ids(c) {
            public RunType getRtUrlParameter() {
                return null;
            }
        }).toString();
        assertTrue(url.contains("&rt=&"), url);
    }

    @Test
    public void pathsUnderTheStorageBaseAndTheWorkingDirectory() throws Exception {
        File dir = new File(tmp, "paths");
        // The storage base resolves through Application.getResource, outside the temp folder, so
        // state left by earlier runs is deleted first.
        org.jalvirix.utils.Files.deleteRecursiv(Application.getResource("update/versioninfo/PathApp"));
        IO.writeStringToFile(new File(dir, "Setup.json"), "{\"applicationidentifier\":\"PathApp\",\"workingdirectory\":\"" + new File(dir, "app").getAbsolutePath() + "\"}");
        UpdateClient c = new UpdateClient(JsonConfig.create(new File(dir, "Setup").getAbsolutePath(), Setup.class), new DefaultImplBuilder() {
            public PathBuilder createPathbuilder(UpdateClient updateClient) {
                return new DefaultPathBuilder() {
                    // Puts the per-app state under update/versioninfo/PathApp.
                    protected String getStorageBase() {
                        return "update/versioninfo/";
                    }
                };
            }
        });
        PathBuilder pb = c.getPathBuilder();
        File base = Application.getResource("update/versioninfo/PathApp");
        assertEquals(new File(base, "rev"), c.getRevisionFile());
        assertEquals(base, pb.getFilelist(c).getParentFile());
        assertEquals(base, pb.getBackupFile(c).getParentFile());
        assertEquals(base, pb.getFailedCleanupsFile(c).getParentFile());
        // The uid file is not kept per app: it stays at cfg/uid.
        assertEquals(Application.getResource("cfg/uid"), pb.getUIDFile(c));
        File inApp = new File(new File(dir, "app"), "lib/a.txt");
        assertEquals(inApp, c.convertRelPath("lib/a.txt"));
        // convertToRelPath undoes convertRelPath and gives the path with forward slashes.
        assertEquals("lib/a.txt", c.convertToRelPath(inApp));
        // The result is -1 while no rev file exists, and 12 once the file holds 12.
        assertEquals(-1, c.getCurrentRevision());
        IO.writeStringToFile(c.getRevisionFile(), "12");
        assertEquals(12, c.getCurrentRevision());
    }

    @Test
    public void fileListWalksFilesThenFoldersDeepestFirstLeavesOutMissingFilesAndDropsUnsavedChangesOnRevert() throws Exception {
        File dir = new File(tmp, "filelist");
        IO.writeStringToFile(new File(dir, "Setup.json"), "{\"applicationidentifier\":\"ListApp\",\"workingdirectory\":\"" + new File(dir, "app").getAbsolutePath() + "\"}");
        UpdateClient c = new UpdateClient(JsonConfig.create(new File(dir, "Setup").getAbsolutePath(), Setup.class), new DefaultImplBuilder());
        File list = new File(dir, "filelist.txt");
        // A FileList over its own list file; the additions before close are kept, and the later
        // changes are dropped by revert.
        FileList fl = new FileList(c, list, c.getLogger());
        IO.writeStringToFile(c.convertRelPath("a/b/x.txt"), "x");
        fl.addFile(c.convertRelPath("a"));
        fl.addFile(c.convertRelPath("a/b/x.txt"));
        // a/gone.txt does not exist, so it is left out of the walk.
        fl.addFile(c.convertRelPath("a/gone.txt"));
        fl.close();
        fl.addFile(c.convertRelPath("a/b"));
        // This removal comes after close and is undone by revert, so x.txt is still walked.
        fl.removeFile("a/b/x.txt");
        fl.revert();
        final StringBuilder sb = new StringBuilder();
        new FileList(c, list, c.getLogger()).walk(new FileListWalker() {
            public void fileStep(String hash, String path, long timestamp, double percent) {
                sb.append("F:" + path + "=" + hash.length() + "@" + percent + " ");
            }

            public void folderStep(String path) {
                sb.append("D:" + path + " ");
            }
        });
        // Files come first, each with a 64-character hash and its share of progress, then folders,
        // deepest first: a/b before a.
        assertEquals("F:a/b/x.txt=64@1.0 D:a/b D:a ", sb.toString());
    }
}
