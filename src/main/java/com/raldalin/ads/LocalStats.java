/*
 * Keeps ad event counters in a properties file on external storage and turns them into a URL-style
 * query string. Each read or write reloads the whole file through getStatsFile and loadProperties,
 * and writes go back through saveProperties, so the file is the only shared state. The methods
 * that touch it synchronize on the class, which serializes them within one process. Keys starting
 * with b_ hold plain integers, while i_ keys hold comma-separated "type:count" lists updated by
 * incrementEvent through the public record methods. setStatsFileName changes which file all later
 * calls use; until then the name is "default".
 */
package com.raldalin.ads;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public final class LocalStats {

    /**
     * Emits "key=value" pairs joined by '&' for each counter that is set: b_ counters only when
     * above zero, and i_ lists and extra values only when non-empty. For example, b_show=3 and
     * i_show "banner:2" give "b_show=3&i_show=banner:2". A b_ value that is not an integer makes
     * parseInt throw NumberFormatException.
     */
    public static String buildStatsQuery() {
        final StringBuilder sb = new StringBuilder();

        // getProperty reloads the file on each call, so building the query reads the file once per
        // entry.
        int bShow = Integer.parseInt(getProperty("b_show", "0"));

        if (bShow > 0)
            sb.append("" + "b_show=" + bShow).append("&");

        int bOpened = Integer.parseInt(getProperty("b_opened", "0"));
        if (bOpened > 0)
            sb.append("" + "b_opened=" + bOpened).append("&");

        int bClicked = Integer.parseInt(getProperty("b_clicked", "0"));
        if (bClicked > 0)
            sb.append("" + "b_clicked=" + bClicked).append("&");

        final String iShow = getProperty("i_show", "");

        if (!TextUtils.isEmpty(iShow))
            sb.append("" + "i_show=" + iShow).append("&");

        final String iOpened = getProperty("i_opened", "");

        if (!TextUtils.isEmpty(iOpened))
            sb.append("" + "i_opened=" + iOpened).append("&");

        final String iClicked = getProperty("i_clicked", "");

        if (!TextUtils.isEmpty(iClicked))
            sb.append("" + "i_clicked=" + iClicked).append("&");

        final String iCompleted = getProperty("i_completed", "");

        if (!TextUtils.isEmpty(iCompleted))
            sb.append("" + "i_completed=" + iCompleted).append("&");

        final String iSkipped = getProperty("i_skipped", "");

        if (!TextUtils.isEmpty(iSkipped))
            sb.append("" + "i_skipped=" + iSkipped).append("&");

        // Extra values are appended as stored, with no key= prefix added here.
        String extraStat1 = getStatValue("", "");
        if(!TextUtils.isEmpty(extraStat1)) {
        	sb.append("" + extraStat1).append("&");
        }
        
        String extraStat2 = getStatValue("", "");
        if(!TextUtils.isEmpty(extraStat2)) {
        	sb.append("" + extraStat2).append("&");
        }
        
        String extraStat3 = getStatValue("", "");
        if(!TextUtils.isEmpty(extraStat3)) {
        	sb.append("" + extraStat3).append("&");
        }
        
        
        String extraStat4 = getStatValue("", "");
        if(!TextUtils.isEmpty(extraStat4)) {
        	sb.append("" + extraStat4).append("&");
        }
        
        String extraStat5 = getStatValue("", "");
        if(!TextUtils.isEmpty(extraStat5)) {
        	sb.append("" + extraStat5).append("&");
        }
        
        String extraStat6 = getStatValue("", "");
        if(!TextUtils.isEmpty(extraStat6)) {
        	sb.append("" + extraStat6).append("&");
        }
        
        // remove last &
        String statsData = sb.toString();
        // Cutting at the last '&' drops the trailing separator; an empty builder is returned
        // unchanged as "".
        if (!TextUtils.isEmpty(statsData)) {
            statsData = statsData.substring(0, statsData.lastIndexOf("&"));
        }

        return statsData;
    }

    /**
     * Returns the appendKey value when it is non-empty, otherwise the checkKey value, which may
     * itself be "".
     */
    private static String getStatValue(String checkKey, String appendKey) {
        String result = getProperty(checkKey, "");

       String lastAppendValue =  getProperty(appendKey, "");
       
        if (!TextUtils.isEmpty(lastAppendValue)) {
        	result = lastAppendValue;
        }
        return result;
    }

    /**
     * File name inside the joys folder, used by every load and save.
     */
    private static String statsFileName = "default";

    public static void setStatsFileName(String sAppId) {
        statsFileName = sAppId;
    }

    /**
     * Read-modify-write of one key. If loading fails it starts from empty Properties, so the saved
     * file then holds only this key.
     */
    private static synchronized boolean putProperty(Object key, Object value) {
        Properties props = loadProperties();
        if (props == null)
            props = new Properties();

        props.put(key, value);

        return saveProperties(props);
    }

    /**
     * Merges every entry of map over the stored ones, overwriting matching keys; a null or empty
     * map just rewrites the current contents.
     */
    public static synchronized boolean saveMap(HashMap map) {
        Properties props = loadProperties();
        if (props == null)
            props = new Properties();

        if (map != null && !map.isEmpty())
            props.putAll(map);

        return saveProperties(props);
    }

    /**
     * Overwrites the whole file with props and returns false when no file could be obtained or
     * writing failed. The finally block closes the stream only when an exception left it open,
     * because a successful close sets it to null.
     */
    private static synchronized boolean saveProperties(Properties props) {
        boolean hasSaved = false;
        File file = getStatsFile();
        if (file != null) {
            FileOutputStream oStream = null;

            try {
                oStream = new FileOutputStream(file.getAbsolutePath());
                // store also writes a date comment line, which load ignores.
                props.store(oStream, "");
                oStream.close();
                oStream = null;
                hasSaved = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                hasSaved = false;
            } catch (IOException e) {
                e.printStackTrace();
                hasSaved = false;
            } finally {
                if (oStream != null) {
                    try {
                        oStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else
            hasSaved = false;

        return hasSaved;
    }

    /**
     * Removes every stored entry and writes the empty set back.
     */
    public static synchronized boolean clearStats() {
        Properties props = loadProperties();
        if (props != null && !props.isEmpty())
            props.clear();

        return saveProperties(props);
    }

    /**
     * Adds one i_show count for adType and reports whether the file was saved; the other record
     * methods do the same for their own keys.
     */
    public static boolean recordShow(String adType) {
        return incrementEvent("i_show", adType);
    }

    /**
     * For example, with "banner:2,video:1" stored, adType video becomes "banner:2,video:2" in
     * place, while adType native finds no match and ",native:1" is appended. The type name is
     * everything before the last ':' of an entry, trimmed before comparing. The read and the write
     * both run under the class lock.
     */
    private static synchronized boolean incrementEvent(String event, String adType) {
        boolean hasStatsSaved = false;
        String adStats = getProperty(event, "");

        // First event for this key: the list starts as a single "type:1" entry.
        if (adStats.trim().equals("")) {
            adStats = "";
            adStats += adType + ":1";
            hasStatsSaved = putProperty(event, adStats);
        } else {
            String[] splitStats = adStats.split(",");

            int visitCount = 0;
            String updatedAdStats = "";
            if (splitStats != null && splitStats.length > 0) {
                for (int i = 0; i < splitStats.length; i++) {
                    // An entry without ':' makes substring throw StringIndexOutOfBoundsException.
                    final String adRawStats = splitStats[i].substring(0, splitStats[i].lastIndexOf(":"));
                    if (adRawStats.trim().equals(adType)) {
                        visitCount = Integer.parseInt(
                                splitStats[i].substring(splitStats[i].lastIndexOf(":") + 1, splitStats[i].length()));
                        splitStats[i] = "";
                        splitStats[i] += adType + ":" + (visitCount + 1);
                        updatedAdStats = splitStats[i];
                        break;
                    }
                }

                // An empty updatedAdStats means no entry matched; visitCount is still 0 here, so
                // the appended count is 1.
                if (updatedAdStats.trim().equals("")) {
                    adStats = adStats + "," + adType + ":" + (visitCount + 1);
                    hasStatsSaved = putProperty(event, adStats);
                } else {
                    adStats = "";
                    for (int i = 0; i < splitStats.length; i++)
                        adStats += splitStats[i] + ",";

                    // Rejoins the entries and drops the trailing comma.
                    adStats = adStats.substring(0, adStats.lastIndexOf(","));

                    hasStatsSaved = putProperty(event, adStats);
                }
            }
        }

        return hasStatsSaved;
    }

    /**
     * Returns defaultValue when the file is missing, unreadable or empty. Otherwise it returns the
     * stored value or defaultValue, trimmed either way.
     */
    private static synchronized String getProperty(String key, String defaultValue) {
        Properties props = loadProperties();
        String propertyValue = defaultValue;

        if (props != null && !props.isEmpty()) {
            propertyValue = props.getProperty(key, propertyValue).trim();
        }

        return propertyValue;
    }

    /**
     * Returns null rather than an empty set when there is no file or reading fails; a newly
     * created empty file gives empty Properties.
     */
    private static synchronized Properties loadProperties() {
        Properties props = null;
        File file = getStatsFile();

        if (file != null) {
            props = new Properties();

            FileInputStream iStream = null;

            try {
                iStream = new FileInputStream(file.getAbsolutePath());
                props.load(iStream);
                iStream.close();
                iStream = null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                props = null;
            } catch (IOException e) {
                e.printStackTrace();
                props = null;
            } finally {
                if (iStream != null) {
                    try {
                        iStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return props;
    }

    public static boolean recordOpened(String adType) {
        return incrementEvent("i_opened", adType);
    }

    /**
     * The path is the external storage root plus /joys/ and the file name, and the folder and file
     * are created if absent. When storage is not mounted, the root part is empty and the path
     * starts at /joys. Null is returned only if creation throws; a mkdirs or createNewFile that
     * fails without an exception still returns the File.
     */
    private static synchronized File getStatsFile() {
        String storageState = Environment.getExternalStorageState();
        File rootDir = null;

        if (Environment.MEDIA_MOUNTED.equals(storageState))
            rootDir = Environment.getExternalStorageDirectory();

        String dir = new StringBuilder(rootDir != null ? rootDir.toString() : "").append("/joys").toString();
        File folder = new File(dir);

        String fullPath = new StringBuilder(dir + "/").append(statsFileName).toString();

        File statsFile = new File(fullPath);

        try {
            if (!folder.exists())
                folder.mkdirs();

            if (!statsFile.exists())
                statsFile.createNewFile();
        } catch (Exception e) {
            statsFile = null;
            return null;
        }

        return statsFile;
    }

    public static boolean recordClicked(String adType) {
        return incrementEvent("i_clicked", adType);
    }

    public static boolean recordCompleted(String adType) {
        return incrementEvent("i_completed", adType);
    }

    public static boolean recordSkipped(String adType) {
        return incrementEvent("i_skipped", adType);
    }
}
