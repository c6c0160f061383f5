/*
 * Builds a tree of ServerOptionNode from the manager's map of relative paths to JSON
 * ServerOptions, with one node per path component under a "root" node. Entries whose JSON fails to
 * parse are logged, removed from the manager, and the manager is saved. getServerOption then walks
 * a path down the tree and returns the options of the deepest node that exists along it.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.logging2.LogInterface;

public class CompiledServerOptions extends ServerOptionNode {

    private ServerOptionsManager manager;
    private LogInterface logger;

    public CompiledServerOptions(ServerOptionsManager serverOptionsManager) {
        super("root");
        this.manager = serverOptionsManager;
        this.logger = manager.getUpdateClient().getLogger();
        ArrayList<String> removeList = new ArrayList<String>();
        // Bad keys are collected and removed after the loop, because removing them from getAll()
        // while iterating its entrySet is not allowed.
        for (Map.Entry<String, String> e : serverOptionsManager.getAll().entrySet()) {
            File f = new File(e.getKey());
            try {
                ServerOptions so = JSonStorage.restoreFromString(e.getValue(), UpdateClient.TYPE_SERVEROPTIONS);

                map(f, so);
            } catch (final RuntimeException e1) {
                logger.log(e1);
                logger.info("Bad Json Format: " + e + "");
                removeList.add(e.getKey());
            }
        }

        if (removeList.size() > 0) {
            for (String s : removeList) {
                manager.getAll().remove(s);
            }
            try {
                manager.save();
            } catch (final UnsupportedEncodingException e) {
                logger.log(e);
            } catch (final IOException e) {
                logger.log(e);
            }

        }

    }

    public ServerOptionsManager getManager() {
        return manager;
    }

    /**
     * Walks or creates each node on the path, merging the options with each node's existing
     * options on the way; the result is stored on the last node.
     */
    private void map(File f, ServerOptions so) {
        List<String> path = getPath(f);
        ServerOptionNode node = this;

        for (String s : path) {
            node = node.getOrCreate(s);
            so = merge(so, node.getServerOptions());
        }
        node.setServerOptions(so);
    }

    /**
     * Example: "a/b/c.jar" gives ["a", "b", "c.jar"], since names are prepended while walking up
     * the parents.
     */
    private List<String> getPath(File f) {
        final LinkedList<String> ret = new LinkedList<String>();

        do {
            ret.add(0, f.getName());
            f = f.getParentFile();
        } while (f != null);
        return ret;
    }

    /**
     * Stops at the first missing component, so an unknown file gets the options of its nearest
     * existing ancestor node, possibly the root's.
     */
    public ServerOptions getServerOption(String relativePath) {
        List<String> path = getPath(new File(relativePath));
        ServerOptionNode node = this;
        ServerOptionNode newNode = null;
        for (String s : path) {
            newNode = node.get(s);
            if (newNode == null) {
                break;
            }
            node = newNode;
        }

        return node.getServerOptions();

    }

}
