/*
 * Filename filter that rejects exactly one subdirectory name and accepts every other entry,
 * including a plain file with that name.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.io.File;
import java.io.FilenameFilter;

public final class DirectoryNameFilter implements FilenameFilter {
    public final int kind;
    public final Object target;

    public DirectoryNameFilter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean accept(File dir, String name) {
        switch (kind) {
            case 0:
                // Kind 0 compares against the target string. For example, target "v2" drops the
                // directory v2 but keeps a file named v2.
                return (new File(dir, name).isDirectory() && name.equals((String) target)) ? false : true;
            default:
                // Other kinds read the manager's currentDirectoryName on each call, so later
                // changes to it take effect.
                return (new File(dir, name).isDirectory() && name.equals(((ContentsManager) target).currentDirectoryName)) ? false : true;
        }
    }
}
