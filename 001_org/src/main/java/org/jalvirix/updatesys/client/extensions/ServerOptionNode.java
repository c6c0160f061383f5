/*
 * Builds a tree of named nodes, each holding a ServerOptions value that it inherits from the nodes
 * above it. Each node is itself a HashMap from a child name to a child node. getOrCreate adds a
 * child that starts out sharing its parent's ServerOptions object. setServerOptions stores a value
 * and pushes it down the tree, merging it under each child's current options: a child's set
 * tristates override the parent's, and parent ID sets are combined. toPath and toString turn the
 * tree into separator-joined paths, each followed by the JSON of that node's options.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.StringUtils;

public class ServerOptionNode extends HashMap<String, ServerOptionNode> {
    
    /**
     * Path segment for this node, used only by toPath.
     */
    private String name;
    private ServerOptions serverOptions;
    /**
     * Null for a root node; toPath stops climbing when it reaches null.
     */
    private ServerOptionNode parent;

    public ServerOptionNode getParent() {
        return parent;
    }
    
    public ServerOptions getServerOptions() {
        return serverOptions;
    }

    public ServerOptionNode(String s) {
        this.name = s;
    }
    
    /**
     * Child values win over parent values. If either side is null, the other side is returned as
     * it is, with no copy. Otherwise the result is a clone of the parent, and each tristate is
     * overwritten only where the child's value is not NOTSET. For example, a parent with mac set
     * and a child with mac NOTSET but linux set gives the parent's mac and the child's linux.
     */
    protected ServerOptions merge(ServerOptions child, ServerOptions parent) {
        if (child == null) {
            return parent;
        }
        if (parent == null) {
            return child;
        }
        ServerOptions ret = clone(parent);
        if (child.getJvm32Bit() != ServerOptions.BooleanTristate.NOTSET) {
            ret.setJvm32Bit(child.getJvm32Bit());
        }
        if (child.getJvm64Bit() != ServerOptions.BooleanTristate.NOTSET) {
            ret.setJvm64Bit(child.getJvm64Bit());
        }
        if (child.getOs32Bit() != ServerOptions.BooleanTristate.NOTSET) {
            ret.setOs32Bit(child.getOs32Bit());
        }
        if (child.getOs64Bit() != ServerOptions.BooleanTristate.NOTSET) {
            ret.setOs64Bit(child.getOs64Bit());
        }
        if (child.getParentIDList()!=null) {
            // summe der parent ids
            if (ret.getParentIDList()==null) {
                // The child's set is copied, so later additions to the merged result never reach
                // back into the child's options.
                ret.setParentIDList(new HashSet<>(child.getParentIDList()));
            } else {
                // When ret's list comes from clone, it is a fresh copy, so this union leaves the
                // parent's set unchanged.
                ret.getParentIDList().addAll(child.getParentIDList());
            }
        }
        if (child.getMac() != ServerOptions.BooleanTristate.NOTSET) {
            ret.setMac(child.getMac());
        }
        if (child.getWindows() != ServerOptions.BooleanTristate.NOTSET) {
            ret.setWindows(child.getWindows());
        }
        if (child.getLinux() != ServerOptions.BooleanTristate.NOTSET) {
            ret.setLinux(child.getLinux());
        }
        return ret;
    }

    /**
     * Copies each non-null field of p into a new object; p itself must not be null. The parent ID
     * list is copied into a new HashSet only when it is non-empty. An empty list leaves the new
     * object's default in place.
     */
    public ServerOptions clone(ServerOptions p) {
        final ServerOptions ret = new ServerOptions();
        if (p.getJvm32Bit() != null) {
            ret.setJvm32Bit(p.getJvm32Bit());
        }
        if (p.getJvm64Bit() != null) {
            ret.setJvm64Bit(p.getJvm64Bit());
        }
        if (p.getLinux() != null) {
            ret.setLinux(p.getLinux());
        }
        if (p.getMac() != null) {
            ret.setMac(p.getMac());
        }
        if (p.getOs32Bit() != null) {
            ret.setOs32Bit(p.getOs32Bit());
        }
        if (p.getOs64Bit() != null) {
            ret.setOs64Bit(p.getOs64Bit());
        }
        if (p.getParentIDList() != null && p.getParentIDList().size() > 0) {
            ret.setParentIDList(new HashSet<>(p.getParentIDList()));
        }
        if (p.getWindows() != null) {
            ret.setWindows(p.getWindows());
        }
        return ret;
    }

    /**
     * A name that already exists returns the existing child. A new child is linked to this node
     * and handed this node's current ServerOptions reference, not a copy, before it is registered
     * under s.
     */
    public ServerOptionNode getOrCreate(String s) {
        ServerOptionNode ret = super.get(s);
        if (ret == null) {
            ret = new ServerOptionNode(s);
            ret.setParent(this);
            ret.setServerOptions(getServerOptions());
            put(s, ret);
        }
        return ret;
    }

    /**
     * Walks the parent links up to the root, putting each name at the front of the list. Every
     * name, the root included, is then written with a leading File.separator. For example, root
     * "a" with child "b" gives "/a/b" on Unix.
     */
    public String toPath() {
        final StringBuilder sb = new StringBuilder();
        final ArrayList<String> path = new ArrayList<String>();
        ServerOptionNode node = this;
        do {
            path.add(0, node.getName());
        } while ((node = node.getParent()) != null);
        for (final String s : path) {
            sb.append(File.separator).append(s);
        }
        return sb.toString();
    }

    /**
     * Writes this node's line, made of the path passed through StringUtils.fillPost with a space
     * and 128, then " = ", the options as JSON and CRLF. It then appends each child's subtree
     * recursively, so the output is depth-first in HashMap iteration order.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.fillPost(toPath(), " ", 128)).append(" = ");
        sb.append(JSonStorage.toString(getServerOptions())).append("\r\n");
        for (final Entry<String, ServerOptionNode> s : entrySet()) {
            sb.append(s.getValue().toString());
        }
        return sb.toString();
    }

    private String getName() {
        return name;
    }

    private void setParent(ServerOptionNode serverOptionNode) {
        this.parent = serverOptionNode;
    }

    /**
     * Every descendant is updated in turn. Each child receives merge(its own options, so) and then
     * passes that merged value on to its own children.
     */
    public void setServerOptions(ServerOptions so) {
        this.serverOptions = so;
        for (final Entry<String, ServerOptionNode> e : entrySet()) {
            e.getValue().setServerOptions(merge(e.getValue().getServerOptions(), so));
        }
    }

}
