package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * ファイルに関するユーティリティです。
 */
public final class FileUtilities {
    /**
     * ディレクトリを再帰的にコピーします。
     *
     * @param list コピーしたファイルを追加するリスト。
     * @param source コピー元ディレクトリ。
     * @param destination コピー先ディレクトリ。
     * @param makeParents 親ディレクトリも作成する場合はtrue。
     * @param overwrite 既存のファイルを上書きする場合はtrue。
     *
     * @return 正常にコピーが完了した場合はtrue。
     */
    public static boolean copyDirectory(ArrayList/*<File>*/ list, File source, File destination, boolean makeParents, boolean overwrite) {
        // Only an existing directory is copied; a missing source or a plain file as source returns
        // false without touching the destination.
        if (source.exists() && source.isDirectory()) {
            if (destination.isDirectory() && overwrite) {
                // When overwrite is set, the existing destination tree is emptied first, and the
                // destination directory itself is removed too, so the next step recreates it.
                deleteTree(destination, false);
            }
            // An existing destination is reused as is; otherwise it must be created here, and a
            // failed mkdir or mkdirs ends the copy with false.
            if (destination.exists() || (makeParents ? destination.mkdirs() : destination.mkdir())) {
                File[] listFiles = source.listFiles();
                // listFiles returns null on an I/O error or when the path is not a directory; that
                // case falls through to false rather than counting as an empty copy.
                if (listFiles != null) {
                    for (File child : listFiles) {
                        if (child.isFile()) {
                            // A file that is not copied, for example because it exists and
                            // overwrite is false, is skipped silently and does not fail the whole
                            // copy.
                            File copied = copyFile(child, destination, makeParents, overwrite);
                            if (copied != null) {
                                list.add(copied);
                            }
                        }
                        else if (child.isDirectory()) {
                            File childDestination = new File(destination, child.getName());
                            // The child directory is created before recursing so that the
                            // recursive call finds an existing destination.
                            if (!childDestination.exists()
                                    && !(makeParents ? childDestination.mkdirs() : childDestination.mkdir())) {
                                return false;
                            }
                            // The first failing subdirectory stops the walk; files already copied
                            // stay on disk and stay in the list.
                            if (!copyDirectory(list, child, childDestination, makeParents, overwrite)) {
                                return false;
                            }
                        }
                    }
                    // Reached even when the source directory is empty.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * ファイルをコピーします。
     *
     * @param source コピー元ファイル。
     * @param destination コピー先ファイル、またはコピー先ディレクトリ。
     * @param makeParents 親ディレクトリも作成する場合はtrue。
     * @param overwrite 既存のファイルを上書きする場合はtrue。
     *
     * @return コピー先ファイル。コピーしなかった場合はnull。
     */
    public static File copyFile(File source, File destination, boolean makeParents, boolean overwrite) {
        // Directories and missing sources are rejected here; copyDirectory handles directories.
        if (!source.isFile()) {
            return null;
        }
        // An existing directory receives the file under the source's name; any other path names
        // the target file itself.
        if (destination.isDirectory()) {
            destination = new File(destination, source.getName());
        }
        // With overwrite false an existing target is left untouched and reported as not copied.
        if (destination.exists() && !overwrite) {
            return null;
        }

        File parent = destination.getParentFile();
        // The parent of a new target file is created when it is missing.
        if (parent != null && !parent.exists()
                && !(makeParents ? parent.mkdirs() : parent.mkdir())) {
            return null;
        }

        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(destination);
            FileChannel inputChannel = input.getChannel();
            FileChannel outputChannel = output.getChannel();
            // transferTo may move fewer bytes than asked, so the loop advances by the returned
            // count until the whole size is written. An empty source writes nothing and still
            // returns the target.
            for (long position = 0L; position < inputChannel.size();
                    position += inputChannel.transferTo(position, inputChannel.size(), outputChannel)) {
            }
            return destination;
        }
        catch (IOException exception) {
            // The target may already exist partly written when an error occurs here; it is not
            // removed.
            return null;
        }
        finally {
            // Each stream is closed on its own so that a failing close on one still lets the other
            // close.
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException exception) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                }
                catch (IOException exception) {
                }
            }
        }
    }

    /**
     * 再帰的にファイルを削除し、削除したファイルをリストに追加します。
     *
     * @param list 削除したファイルを追加するリスト。nullの場合は追加しません。
     * @param file 開始ファイルまたはディレクトリ。
     */
    public static void deleteTreeInto(List/*<File>*/ list, File file) {
        // A path that does not exist adds nothing and deletes nothing.
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (File child : listFiles) {
                        // Children are removed first so the directory is empty when it is deleted
                        // below.
                        deleteTreeInto(list, child);
                    }
                }
                // Only entries that were really deleted are added, so the list may be shorter than
                // the tree when some deletes fail.
                if (deleteRecursive(file, false) && list != null) {
                    list.add(file);
                }
            }
            else if (file.isFile()) {
                if (deleteRecursive(file, false) && list != null) {
                    list.add(file);
                }
            }
        }
    }

    /**
     * 再帰的にファイルを削除します。
     *
     * @param file 開始ファイルまたはディレクトリ。
     * @param retrieveResult 削除したファイルを取得する場合はtrue。
     *
     * @return 削除したファイル、またはnull。
     */
    public static File[] deleteTree(File file, boolean retrieveResult) {
        // The list stays null when no result is wanted, which makes deleteTreeInto skip recording.
        List list = null;
        if (retrieveResult) {
            list = new ArrayList/*<File>*/();
        }

        // This deletes the whole tree under file, including file itself.
        deleteTreeInto(list, file);

        if (list != null) {
            File[] listFiles = new File[list.size()];
            list.toArray(listFiles);
            return listFiles;
        }
        // Null here means no result was asked for, not that nothing was deleted.
        return null;
    }

    /**
     * ファイルを削除します。
     *
     * @param file 削除するファイルまたはディレクトリ。
     * @param recursive 再帰的にファイルを削除する場合はtrue。
     *
     * @return 正常に削除が完了した場合はtrue。
     */
    public static boolean deleteRecursive(File file, boolean recursive) {
        File[] listFiles = null;
        // With recursive false no children are listed, so a non-empty directory fails to delete
        // and false is returned.
        if (recursive) {
            listFiles = file.listFiles();
        }

        if (listFiles != null) {
            for (File child : listFiles) {
                // The first child that cannot be deleted stops the walk; later siblings and the
                // parent are kept.
                if (!deleteRecursive(child, true)) {
                    return false;
                }
            }
        }

        try {
            return file.delete();
        }
        catch (SecurityException exception) {
        }
        // A SecurityException is reported as a plain false.
        return false;
    }

    /**
     * 子ファイルを取得します。
     *
     * @param list 取得結果を追加するリスト。
     * @param file 開始ディレクトリ。
     * @param recursive 再帰的に子ファイルを取得する場合はtrue。
     */
    public static void collectChildren(ArrayList/*<File>*/ list, File file, boolean recursive) {
        // A plain file or an unreadable directory gives null here and adds nothing.
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File child : listFiles) {
                // Directories are added to the list as well as files, each before its own
                // contents.
                list.add(child);
                if (child.isDirectory()) {
                    if (recursive) {
                        collectChildren(list, child, recursive);
                    }
                }
            }
        }
    }

    /**
     * アセットのcontents.zipをファイルにコピーします。
     *
     * @param context アセットを取得するアクティビティ。
     * @param file コピー先ファイル。
     *
     * @exception IOException 読み書きに失敗した場合に発生します。
     */
    public static void copyContentsArchive(Context context, File file) throws IOException {
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        try {
            // The asset must be named exactly contents.zip; a missing asset throws IOException to
            // the caller.
            input = new BufferedInputStream(context.getResources().getAssets().open("contents.zip"), 4096);
            output = new BufferedOutputStream(new FileOutputStream(file), 4096);
            byte[] buffer = new byte[4096];
            while (true) {
                int read = input.read(buffer, 0, 4096);
                // read returns -1 at end of stream; 0 is possible and simply writes nothing.
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.flush();
        }
        finally {
            // Output is closed first so buffered bytes are flushed; an error raised by that close
            // is swallowed, after the flush above has reported any failed write.
            if (output != null) {
                try {
                    output.close();
                }
                catch (IOException exception) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException exception) {
                }
            }
        }
    }
}
