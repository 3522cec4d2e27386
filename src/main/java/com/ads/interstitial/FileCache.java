/*
 * Caches interstitial ad objects on disk as serialized, encrypted files whose names join an id, a
 * timestamp and an extension into three parts. writeEntry serializes an ad in memory, encrypts it
 * and writes it out. readEntry reverses those steps and accepts only an allow-listed set of
 * classes. getEntry lists the files for one id in ascending timestamp order and returns the first
 * one that reads back, is within its expiry and has its media cached; it deletes the failing ones
 * and then removes leftover companion files. initCacheDir must run before any path is built,
 * because every path starts from the shared static directory.
 */
package com.ads.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.app.util.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi")
public class FileCache {

    /**
     * Stays null until initCacheDir runs, so getCacheDirPath and every method that builds a path
     * depend on that call happening first.
     */
    private static File cacheDir = null;

    /**
     * Uses the external cache directory only when it exists and the permission check passes;
     * otherwise it falls back to the app's internal cache directory. On API 9 and above, a
     * directory it newly creates is marked executable for all users, not just the owner.
     */
    public static void initCacheDir(Context context) {
        cacheDir = context.getExternalCacheDir();
        int permissionCheck = PackageManager.PERMISSION_DENIED;
        if (cacheDir != null) {
            permissionCheck = context.checkCallingOrSelfPermission(InterstitialAd.decode(""));
        }
        if (cacheDir == null || permissionCheck != PackageManager.PERMISSION_GRANTED) {
            cacheDir = context.getCacheDir();
        }
        File dir = new File(cacheDir + "");
        if (!dir.exists()) {
            dir.mkdirs();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && dir.exists()) {
                dir.setExecutable(true, false);
            }
        }
        cacheDir = dir;
    }

    /**
     * Reads the middle part of a three-part file name as a long. It returns 0, after logging, when
     * the name does not split into exactly three parts or the part does not parse, so callers
     * never see an exception.
     */
    public static long parseTimestamp(File file) {
        long ts = 0;
        String[] parts = file.getName().split("");
        if (parts == null || (parts.length != 3)) {
            DebugLog.logError("", InterstitialAd.decode(""));
        } else {
            String timestamp = parts[1];
            try {
                ts = Long.parseLong(timestamp);
            } catch (Exception ex) {
                DebugLog.logError("", InterstitialAd.decode("") + ex);
            }
        }
        return ts;
    }

    /**
     * Builds the same path as getCacheFile: the cache directory plus a name from buildFileName
     * with the extension given here.
     */
    public static File cacheFileFor(String id, long timestamp) {
        String fileName = buildFileName(id, "", timestamp);
        String cacheDirPath = getCacheDirPath();
        return new File(cacheDirPath, fileName);
    }

    public static InterstitialAd getEntry(final String id) {
        InterstitialAd entry = null;
        String cacheDirPath = getCacheDirPath();
        File cacheDir = new File(cacheDirPath);
        // Accepts only names with exactly three parts whose first part is this id and whose last
        // part is one of the two accepted extensions, so other ads' files are never considered.
        File[] files = cacheDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                String[] parts = name.split("");
                return (parts != null && parts.length == 3) && parts[0].equals(id)
                        && (parts[2].equals("")
                            || parts[2].equals(""));
            }
        });
        if (files != null && files.length != 0) {
            // Sorts ascending by the timestamp part, so the lowest timestamp is tried first; names
            // that fail to parse compare as equal and keep no defined order.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    int result = 0;
                    try {
                        result = Long.compare(Long.parseLong(file1.getName().split("")[1]),
                                Long.parseLong(file2.getName().split("")[1]));
                    } catch (Exception ex) {
                        // names without a parsable timestamp count as equal
                    }
                    return result;
                }
            });
            // Taking the time once ages every file against the same instant.
            long now = System.currentTimeMillis();
            for (File file : files) {
                if (file.isFile() && isEntryFile(file)) {
                    // Age is in whole seconds, for example 90,500 ms since the last write gives
                    // 90, and it is compared directly with getCacheExpiry.
                    long age = (now - file.lastModified()) / 1000;
                    entry = readEntry(file);
                    // An unreadable file is removed together with every file sharing its timestamp
                    // part, and the loop goes on to the next candidate.
                    if (entry == null) {
                        deleteFilesWithKey(file);
                    } else if (age > entry.getCacheExpiry()) {
                        deleteFilesWithKey(file);
                        entry = null;
                    } else if (entry.isMediaUrlPresent() && !AdVideoView.isFileCached(entry, id)) {
                        deleteFilesWithKey(file);
                        entry = null;
                    } else {
                        // The first file that passes all checks wins, so the loop stops here, and
                        // entry is non-null only when this branch was reached.
                        long ts = parseTimestamp(file);
                        entry.setDelayMillis(ts);
                        entry.setCachePolicy(0);
                        break;
                    }
                }
            }
            // Runs on the full sorted list, including names deleted above, so companion files
            // whose entry is gone can be cleared.
            cleanOrphans(files);
            return entry;
        } else {
            return entry;
        }
    }

    public static File getCacheFile(String id, long timestamp) {
        String fileName = buildFileName(id, "", timestamp);
        String cacheDirPath = getCacheDirPath();
        return new File(cacheDirPath, fileName);
    }

    /**
     * Joins id, timestamp and extension with fixed separators; parseTimestamp, getEntry and
     * deleteFilesWithKey all rely on this layout splitting back into exactly three parts.
     */
    public static String buildFileName(String id, String extension, long timestamp) {
        StringBuffer nameBuffer = new StringBuffer(id).append("").append(timestamp + "");
        nameBuffer.append("").append(extension);
        return nameBuffer.toString();
    }

    static String getCacheDirPath() {
        return cacheDir.getAbsolutePath();
    }

    /**
     * Deletes every file in the same directory whose second part, the timestamp field from
     * buildFileName, matches this file's, whatever its id. Returns false only when the name does
     * not have three parts; the results of the individual deletes are ignored.
     */
    public static boolean deleteFilesWithKey(File file) {
        boolean removeFiles = true;
        File cacheDir = new File(file.getParent());
        String[] parts = file.getName().split("");
        if (parts == null || parts.length != 3) {
            removeFiles = false;
        } else {
            final String idKey = parts[1];
            File[] array = cacheDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    String[] parts = name.split("");
                    return parts != null && parts.length == 3 && parts[1].equals(idKey);
                }
            });
            for (File entry : array) {
                entry.delete();
            }
        }
        return removeFiles;
    }

    /**
     * For each non-entry file, rebuilds the matching entry file name from its first two parts. The
     * file is deleted only when the video view does not report it pending and no entry with that
     * name appears in the list or exists on disk.
     */
    private static void cleanOrphans(File[] entries) {
        for (File entry : entries) {
            if (!isEntryFile(entry)) {
                String[] parts = entry.getName().split("");
                String parentKey = parts[0] + "" + parts[1] + "" + "";
                if (parts != null && parts.length == 3) {
                    if (!AdVideoView.isPending(parts[0], parts[1])) {
                        boolean found = false;
                        for (File otherEntry : entries) {
                            if (otherEntry.getName().equals(parentKey)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            File parentFile = new File(entry.getParent() + File.separator + parentKey);
                            if (!parentFile.exists()) {
                                entry.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    static boolean isEntryFile(File entry) {
        return entry.getName().endsWith("");
    }

    /**
     * Returns true only after the encrypted bytes are fully written. A serialization or encryption
     * failure returns false without touching disk, while a failed write also deletes the files
     * sharing this name's timestamp part.
     */
    static boolean writeEntry(File file, InterstitialAd entry) {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] data = null;
        boolean success = false;
        try {
            ObjectOutputStream objectOutput = new ObjectOutputStream(byteBuffer);
            objectOutput.writeObject(entry);
            objectOutput.close();
        } catch (Exception e) {
            DebugLog.logError("", InterstitialAd.decode("") + e);
            return success;
        }
        try {
            data = encrypt(byteBuffer.toByteArray());
        } catch (Exception ex) {
            DebugLog.logError("", InterstitialAd.decode("") + ex);
            return success;
        }
        if (data == null) {
            DebugLog.logError("", InterstitialAd.decode(""));
        } else {
            try {
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(data);
                }
                success = true;
            } catch (Exception ex) {
                DebugLog.logError("", InterstitialAd.decode("") + ex);
                deleteFilesWithKey(file);
            }
        }
        return success;
    }

    /**
     * Any failure, such as an unknown algorithm or a bad key length, is logged and yields null
     * rather than an exception, so callers must check for null.
     */
    @SuppressLint({"TrulyRandom"})
    public static byte[] encrypt(byte[] input, byte[] key, byte[] iv) {
        byte[] result = null;
        try {
            Cipher cipher = Cipher.getInstance(InterstitialAd.decode(""));
            SecretKeySpec keySpec = new SecretKeySpec(key, InterstitialAd.decode(""));
            byte[] ivBytes = new byte[16];
            // The IV is fitted to 16 bytes: a 10-byte IV fills the first 10 bytes and leaves the
            // rest zero, while a 20-byte IV keeps only its first 16.
            System.arraycopy(iv, 0, ivBytes, 0, iv.length > 16 ? 16 : iv.length);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));
            result = cipher.doFinal(input);
        } catch (Exception e) {
            DebugLog.logError("", InterstitialAd.decode("") + e);
        }
        return result;
    }

    /**
     * Reads the whole file into an array sized by its length, decrypts it and deserializes it.
     * Failures return null, and a failed deserialization also deletes the files sharing this
     * name's timestamp part.
     */
    static InterstitialAd readEntry(File path) {
        byte[] dataBytes = new byte[(int) path.length()];
        DataInputStream dis = null;
        byte[] decryptedDataArray = null;
        try {
            dis = new DataInputStream(new FileInputStream(path));
        } catch (FileNotFoundException ex) {
            DebugLog.logError("", InterstitialAd.decode("") + ex);
            return null;
        }
        try {
            dis.readFully(dataBytes);
            dis.close();
        } catch (IOException ex) {
            DebugLog.logError("", InterstitialAd.decode("") + ex);
            try {
                dis.close();
            } catch (IOException closeEx) {
            }
            return null;
        }
        try {
            decryptedDataArray = decrypt(dataBytes);
        } catch (Exception ex) {
            DebugLog.logError("", InterstitialAd.decode("") + ex);
            deleteFilesWithKey(path);
            return null;
        }
        // A null result from decrypt deletes nothing here; getEntry removes such a file once it
        // sees the null entry.
        if (decryptedDataArray == null) {
            DebugLog.logError("", InterstitialAd.decode(""));
            return null;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(decryptedDataArray);
        ObjectInputStream objectInputStream = null;
        InterstitialAd entry;
        // stays false only while an unexpected error is propagating
        boolean handled = false;
        try {
            // only an ad and its map of URLs may be read back
            objectInputStream = new ObjectInputStream(byteStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Any other class name, including those of nested field types, raises
                    // InvalidClassException. That is an IOException, so it is caught below and the
                    // file is deleted.
                    if (!desc.getName().equals(InterstitialAd.class.getName()) && !desc.getName().equals(HashMap.class.getName())) {
                        throw new InvalidClassException(desc.getName());
                    }
                    return super.resolveClass(desc);
                }
            };
            entry = (InterstitialAd) objectInputStream.readObject();
            handled = true;
            return entry;
        } catch (ClassNotFoundException ex) {
            DebugLog.logError("", InterstitialAd.decode("") + ex);
            deleteFilesWithKey(path);
            handled = true;
        } catch (IOException ex) {
            DebugLog.logError("", InterstitialAd.decode("") + ex);
            deleteFilesWithKey(path);
            handled = true;
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException ex) {
                    // The flag only selects which message is logged when closing the stream fails.
                    DebugLog.logError("", (handled ? InterstitialAd.decode("") : InterstitialAd.decode("")) + ex);
                }
            }
        }
        return null;
    }

    /**
     * writeEntry and readEntry depend on this overload and on encrypt(byte[]) to turn cache files
     * to and from plain bytes.
     */
    public static byte[] decrypt(byte[] input) {
        return decrypt(input, "".getBytes(), "".getBytes());
    }

    /**
     * Mirrors encrypt in mode only, including the 16-byte IV fitting; bad padding or a wrong key
     * is logged and returns null.
     */
    public static byte[] decrypt(byte[] input, byte[] key, byte[] iv) {
        byte[] result = null;
        try {
            Cipher cipher = Cipher.getInstance(InterstitialAd.decode(""));
            SecretKeySpec keySpec = new SecretKeySpec(key, InterstitialAd.decode(""));
            byte[] ivBytes = new byte[16];
            System.arraycopy(iv, 0, ivBytes, 0, iv.length > 16 ? 16 : iv.length);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));
            result = cipher.doFinal(input);
        } catch (Exception e) {
            DebugLog.logError("", InterstitialAd.decode("") + e);
        }
        return result;
    }

    /**
     * Used by writeEntry; its output is meant to be read back by decrypt(byte[]) in readEntry.
     */
    public static byte[] encrypt(byte[] input) {
        return encrypt(input, "".getBytes(), "".getBytes());
    }
}
