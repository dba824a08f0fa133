/*
 * Static path and file helpers for the patcher: MD5 hex digests of byte content, a choice between
 * internal and external storage types taken from the Patcher singleton, listings of files and
 * directories, and splitting or normalising path strings around the platform separator. The
 * methods share no state beyond a separator constant. Path helpers return null for a null path.
 * getRoot and getFile split at the same last separator, so for any non-null path their results
 * concatenated rebuild the input.
 */
package com.meldelix.sdk.patch.util;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.Patcher;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PatcherUtil
{
    private static final String FOLDER_DELIMITER = File.separator;

    public static String md5hash(byte[] text)
    {
        String result = "";

        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            // With no MD5 provider the caller gets an empty string rather than an exception.
            return result;
        }

        md.update(text);
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();

        // Each byte widens to a sign-extended int, but masking each nibble with 0xF discards the
        // extra bits: byte 0xAB becomes -85, giving nibbles 0xA and 0xB and the text "ab". Every
        // byte yields exactly two lowercase hex digits, so the 16-byte digest becomes 32
        // characters.
        for (int i : digest)
        {
            sb.append(Integer.toHexString((i >> 4) & 0xF));
            sb.append(Integer.toHexString((i >> 0) & 0xF));
        }

        result = sb.toString();

        return result;
    }

    public static FileAccess.FileType getFileType()
    {
        // Both storage-type getters read the same Patcher flag, so the file and cache locations
        // always sit on the same storage.
        return (Patcher.INSTANCE.isUseExternalStore() ? FileAccess.FileType.EXTERNAL : FileAccess.FileType.INTERNAL);
    }

    public static FileAccess.FileType getCacheType()
    {
        return (Patcher.INSTANCE.isUseExternalStore() ? FileAccess.FileType.EXTERNAL_CACHE : FileAccess.FileType.INTERNAL_CACHE);
    }

    /**
     * Lists only the direct children that are not directories, with no recursion. A null name or a
     * path that is not a directory gives an empty list.
     */
    public static List<String> enumerateFiles(String directoryName)
    {
        List<String> result = new ArrayList<>();

        if (directoryName != null)
        {
            File directory = new File(directoryName);
            if (directory.isDirectory())
            {
                String[] children = directory.list();

                for (String filename: children)
                {
                    String fullPath = directoryName + File.separatorChar + filename;
                    File entry = new File(fullPath);

                    // check to see if the current entry is a directory or not, only care about files...
                    if (!entry.isDirectory())
                    {
                        // add to the result
                        result.add(fullPath);
                    }
                }
            }
        }

        return result;
    }

    public static String getPathRelativeTo(String path, String relativeTo)
    {
        String result = null;

        if (path == null)
        {
            result = null;
        }
        else if (relativeTo == null)
        {
            result = null;
        }
        else if (path.startsWith(relativeTo))
        {
            // Pattern.quote makes regex characters in the prefix match literally. For example,
            // path "/a/b/c.txt" with relativeTo "/a" becomes "/b/c.txt", and then "b/c.txt" once
            // the leading delimiter is stripped.
            String rewrittenPath = path.replaceFirst(Pattern.quote(relativeTo), "");
            if (rewrittenPath == null)
            {
                result = null;
            }
            else
            {
                // strip the leading delimiter
                if (rewrittenPath.startsWith(FOLDER_DELIMITER))
                {
                    rewrittenPath = rewrittenPath.substring(1);
                }
                result = rewrittenPath;
            }
        }
        else
        {
            // A path outside relativeTo is returned unchanged, not null.
            result = path;
        }

        return result;
    }

    public static List<String> enumerateDirectories(String directoryName)
    {
        List<String> result = new ArrayList<>();

        if (directoryName != null)
        {
            File directory = new File(directoryName);
            if (directory.isDirectory())
            {
                String[] children = directory.list();

                for (String filename: children)
                {
                    String fullPath = directoryName + FOLDER_DELIMITER + filename;
                    File entry = new File(fullPath);

                    // check to see if the current entry is a directory or not
                    if (entry.isDirectory())
                    {
                        // add to the result
                        result.add(fullPath);
                        // Recursion makes the result pre-order: each directory is followed at once
                        // by all of its nested subdirectories.
                        List<String> subPaths = enumerateDirectories(fullPath);
                        result.addAll(subPaths);
                    }
                }
            }
        }

        return result;
    }
    
    public static String ensureFolderDelimiterSuffix(String path)
    {
        String result = null;

        if (path == null)
        {
            result = null;
        }
        else if (!path.endsWith(FOLDER_DELIMITER))
        {
            // The method is idempotent, appending at most one delimiter; "a" becomes "a/" and "a/"
            // stays as it is.
            result = path + FOLDER_DELIMITER;
        }
        else
        {
            result = path;
        }

        return result;
    }
    
    public static String ensureFolderDelimiterPrefix(String path)
    {
        String result = null;
        
        if (path == null)
        {
            result = null;
        }
        else if (!path.startsWith(FOLDER_DELIMITER))
        {
            // Adds at most one leading delimiter; a path that already starts with one is kept as
            // it is.
            result = FOLDER_DELIMITER + path;
        }
        else
        {
            result = path;
        }
        
        return result;
    }
    
    public static String getRoot(String path)
    {
        String result = null;
        
        if (path == null)
        {
            result = null;
        }
        else
        {
            int separator = path.lastIndexOf(FOLDER_DELIMITER);

            // no delimiter, so there is no root
            if (separator == -1)
            {
                result = "";
            }
            else
            {
                // this is the root
                result = path.substring(0, separator + 1);
            }
        }

        return result;
    }
    
    public static String getFile(String path)
    {
        String result = null;
     
        if (path == null)
        {
            result = null;
        }
        else
        {
            int separator = path.lastIndexOf(FOLDER_DELIMITER);

            // no delimiter, so the whole path is the file
            if (separator == -1)
            {
                // With no separator, the file name is the whole path and the root is "".
                result = path;
            }
            else if (separator == path.length())
            {
                result = "";
            }
            else
            {
                // this is the file
                result = path.substring(separator + 1, path.length());
            }
        }

        return result;
    }
}
