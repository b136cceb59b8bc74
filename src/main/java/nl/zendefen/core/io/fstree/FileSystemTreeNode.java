/*
 * Presents a directory tree as read-only tree nodes that hold File values, built lazily. A node
 * lists its directory only when asked for its children, and child nodes are created one at a time
 * as iteration reaches them.
 */
package nl.zendefen.core.io.fstree;

import java.io.File;
import java.util.Iterator;
import java.util.Objects;

import nl.zendefen.core.collections.IReadOnlyCollection;
import nl.zendefen.core.collections.iterators.ArrayIterator;
import nl.zendefen.core.collections.iterators.decorators.ConversionIterator;
import nl.zendefen.core.collections.trees.interfaces.nodes.base.IReadOnlyAbstractTreeNode;

public class FileSystemTreeNode implements IReadOnlyAbstractTreeNode<File> {
    private final File f;
    private static final String[] emptyNames = new String[0];

    public FileSystemTreeNode(File f) {
        this.f = Objects.requireNonNull(f);
    }

    public FileSystemTreeNode(String path) {
        this(new File(path));
    }

    private String[] getChildNames() {
        String[] names = f.list();
        // File.list returns null for a non-directory or on an I/O error, so such a node has no
        // children.
        return (names == null)
                ? emptyNames
                : names;
    }

    @Override
    public IReadOnlyCollection<IReadOnlyAbstractTreeNode<File>> getChildrenAbstract() {
        // The names are read once here, and the returned collection's size and iteration reflect
        // that snapshot, not later changes on disk.
        String[] childNames = getChildNames();

        return new IReadOnlyCollection<>() {
            @Override
            public int getSize() {
                return childNames.length;
            }

            @Override
            public Iterator<IReadOnlyAbstractTreeNode<File>> iterator() {
                // Each call to iterator builds fresh child nodes from the same names.
                return new ConversionIterator<>(
                        new ArrayIterator<>(childNames),
                        (childName) -> new FileSystemTreeNode(new File(f, childName))
                );
            }
        };
    }

    @Override
    public File getValue() {
        return f;
    }
}
