/*
 * Signs files, folders, removed paths and jars with one RSA key pair, then checks that each
 * signature verifies only for the signed content, destination revision, path and key, in both V2
 * and V1 compatibility modes. Signatures are written as sidecar files next to the signed file,
 * which is where verify finds them. A signature made for revision -1 matches any revision.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.jalvirix.utils.IO;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The signatures a package carries: a file or folder (.updateSignature), a removed path (.removed) and a merged jar
 * (.jarSignature), each bound to type, destination revision and path.
 */
public class SignatureTest {
    /**
     * Signs everything; its public key is the one expected to pass.
     */
    private static KeyPair keys;
    /**
     * A second pair whose public key must make verification fail.
     */
    private static KeyPair other;
    /**
     * The folder is static, so all tests share it; names differ per test and per mode to keep the
     * files apart.
     */
    @TempDir
    static File            dir;

    @BeforeAll
    static void init() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keys = kpg.generateKeyPair();
        other = kpg.generateKeyPair();
    }

    /**
     * Writes the text, signs it for revision 5 and path lib/ plus the name, and stores the
     * signature under the file's name plus .updateSignature.
     */
    private static File signed(String name, String text, boolean v1) throws Exception {
        File f = new File(dir, name);
        IO.writeStringToFile(f, text);
        UpdateSignature s = new UpdateSignature(f, 5, "lib/" + name);
        s.setCompatibilityModeV1(v1);
        IO.writeToFile(new File(f.getAbsolutePath() + ".updateSignature"), s.create(keys.getPrivate()));
        return f;
    }

    @Test
    public void fileSignatureV2AndV1MatchOnlyTheSignedContentRevisionPathAndKey() throws Exception {
        for (boolean v1 : new boolean[] { false, true }) {
            // The mode in the name gives each pass its own file and its own sidecar.
            File f = signed("a" + v1 + ".txt", "content", v1);
            new UpdateSignature(f, 5, "lib/" + f.getName()).verify(keys.getPublic());
            // Each of the three checks changes one input: revision 6, path other/, or the other
            // key.
            assertThrows(SignatureViolationException.class, () -> new UpdateSignature(f, 6, "lib/" + f.getName()).verify(keys.getPublic()));
            assertThrows(SignatureViolationException.class, () -> new UpdateSignature(f, 5, "other/" + f.getName()).verify(keys.getPublic()));
            assertThrows(SignatureViolationException.class, () -> new UpdateSignature(f, 5, "lib/" + f.getName()).verify(other.getPublic()));
            // A change of case in a single letter of the content must also fail.
            IO.writeStringToFile(f, "Content");
            assertThrows(SignatureViolationException.class, () -> new UpdateSignature(f, 5, "lib/" + f.getName()).verify(keys.getPublic()));
            // a signature for revision -1 passes for any revision
            UpdateSignature any = new UpdateSignature(f, -1, "lib/" + f.getName());
            any.setCompatibilityModeV1(v1);
            // Overwrites the sidecar with the any-revision signature.
            IO.writeToFile(new File(f.getAbsolutePath() + ".updateSignature"), any.create(keys.getPrivate()));
            new UpdateSignature(f, 5, "lib/" + f.getName()).verify(keys.getPublic());
        }
    }

    @Test
    public void folderSignatureDoesNotPassForAFile() throws Exception {
        File folder = new File(dir, "folder");
        folder.mkdirs();
        // Signed with the path folder/ but verified with folder; the trailing slash does not stop
        // it from passing.
        IO.writeToFile(new File(dir, "folder.updateSignature"), new UpdateSignature(folder, 5, "folder/").create(keys.getPrivate()));
        new UpdateSignature(folder, 5, "folder").verify(keys.getPublic());
        folder.delete();
        IO.writeStringToFile(folder, "now a file");
        // Same path and revision, but a file now stands where the folder was.
        assertThrows(SignatureViolationException.class, () -> new UpdateSignature(folder, 5, "folder").verify(keys.getPublic()));
    }

    @Test
    public void removedFileSignatureIsBoundToPathAndRevision() throws Exception {
        // The signature is text, and verify takes the revision and path as arguments, so both are
        // checked at verify time.
        String sig = new String(new RemovedFile(true, 7, "lib/gone.txt").create(keys.getPrivate()), "UTF-8");
        new RemovedFile(sig).verify(7, "lib/gone.txt", keys.getPublic());
        assertThrows(SignatureViolationException.class, () -> new RemovedFile(sig).verify(7, "lib/other.txt", keys.getPublic()));
        assertThrows(SignatureViolationException.class, () -> new RemovedFile(sig).verify(8, "lib/gone.txt", keys.getPublic()));
    }

    /**
     * Builds a jar with one entry, a/A.txt, holding the given text; calling it again with the same
     * name overwrites the jar.
     */
    private static File jar(String name, String content) throws IOException {
        File f = new File(dir, name);
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(f));
        jos.putNextEntry(new JarEntry("a/A.txt"));
        jos.write(content.getBytes("UTF-8"));
        jos.close();
        return f;
    }

    @Test
    public void jarSignatureV2AndV1MatchOnlyTheSignedEntriesAndRevision() throws Exception {
        for (boolean v1 : new boolean[] { false, true }) {
            final File f = jar("app" + v1 + ".jar", "A");
            JarSignature s = new JarSignature(f, 3, "lib/app.jar");
            s.setCompatibilityModeV1(v1);
            IO.writeToFile(new File(f.getAbsolutePath() + ".jarSignature"), s.create(keys.getPrivate()));
            new JarSignature(f, 3, "lib/app.jar").verify(keys.getPublic());
            assertThrows(SignatureViolationException.class, () -> new JarSignature(f, 4, "lib/app.jar").verify(keys.getPublic()));
            // Only the entry's content changes, from A to B.
            jar(f.getName(), "B");
            assertThrows(SignatureViolationException.class, () -> new JarSignature(f, 3, "lib/app.jar").verify(keys.getPublic()));
            // a signature for revision -1 passes for any revision
            JarSignature any = new JarSignature(f, -1, "lib/app.jar");
            any.setCompatibilityModeV1(v1);
            IO.writeToFile(new File(f.getAbsolutePath() + ".jarSignature"), any.create(keys.getPrivate()));
            new JarSignature(f, 3, "lib/app.jar").verify(keys.getPublic());
        }
    }
}
