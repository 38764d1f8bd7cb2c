/*
 * Builds a tree from separator-delimited paths, creating each container node on first use and
 * caching it by its path with a trailing separator. reset clears the cache and the item count and
 * registers the root container under the given path. createItem then splits a path into container
 * path and element name, resolves the container through getContainer, and hands both to the
 * subclass hooks newContainer and addItem. Items are counted; containers are not.
 */
package org.welrano.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Not thread safe.
 */
public abstract class PathToTree<C, R, T, I> {

    private final Map<String, T> path2container;
    private final char seperator;
    private R root;
    private C context;
    private int size;

    public PathToTree(char seperator) {
        this.path2container = new HashMap<String, T>();
        this.seperator = seperator;
    }

    public void reset(C context, R rootContainer, String rootPath, T rootItemItem) {
        this.context = context;
        this.root = rootContainer;
        this.size = 0;
        this.path2container.clear();
        put(rootPath, rootItemItem);
    }

    public void reset(String rootPath, T rootItemItem) {
        reset(null, null, rootPath, rootItemItem);
    }

    private void put(String path, T container) {
        this.path2container.put(path, container);
    }

    public void createItem(I itemNode, String path) {
        // Everything up to and including the last separator is the container path: with '/' as
        // separator, "a/b/x" gives "a/b/" and element "x". A path with no separator gets an empty
        // container path and is used whole as the element name.
        String containerPath = path.substring(0, path.lastIndexOf(seperator) + 1);
        String elementName = path.substring(containerPath.length());
        addItem(context, itemNode, getContainer(containerPath), elementName);
        size ++;
    }

    public void createItem(I item, String[] path) {
        // The separator goes between the entries, so {"a","b"} becomes "a/b": container "a/" and
        // element "b".
        createItem(item, String.join(String.valueOf(seperator), path));
    }

    /*
     * Looks up the container registered for the path; if there is none, it is
     * created (together with any missing parent containers) and registered.
     */
    private T getContainer(String path) {
        T container = path2container.get(path);
        if (container == null) {
            // The cache key keeps its trailing separator, matching how container paths are built
            // in createItem.
            String pathToCreate = path;
            // remove seperator
            if (path.length() > 0)
                path = path.substring(0, path.length()-1);
            String containedItem = path.substring(path.lastIndexOf(seperator)+1);

            // For "a/b/" the trimmed path is "a/b", the new container is named "b", and its parent
            // comes from recursing on "a/". Ancestors are therefore created before the child, and
            // the recursion stops at the first path already cached, such as the root path given to
            // reset.
            container = newContainer(root, getContainer(path.substring(0, path.length()-containedItem.length())), containedItem);
            path2container.put(pathToCreate, container);
        }
        return container;
    }

    protected abstract void addItem(C context, I itemNode, T containerNode, String elementName);
    protected abstract T newContainer(R root, T parentContainer, String name);

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
