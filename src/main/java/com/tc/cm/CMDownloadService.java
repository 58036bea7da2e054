/*
 * Keeps the catalogue of downloadable metro packages in step with a list file stored under
 * CMData.CM_ROOT. onCreate sets up the ordered map and the date format, then reloadData parses the
 * list XML, updating or creating one CMDownloadData per item and deleting the entries the list no
 * longer names. updateList sends the server the ids and current values of downloaded packages,
 * along with the list's timestamp. When a newer timestamp comes back it replaces the local list
 * file, then calls reloadData on the main thread before notifying the listener. Both paths share
 * downloadDataHashMap and the list file name, whose part after the underscore is its timestamp.
 */
package com.tc.cm;

import android.os.AsyncTask;
import android.util.Xml;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.download.TCDownloadData;
import com.tc.download.TCDownloadService;
import com.tc.net.TCNetUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The download service used to manage all of the downloads to the device.
 * 
 */
public class CMDownloadService extends TCDownloadService {

    public static final String CM_LIST = "https://service.metroguide.example/restsvcs/metrolist/timestamp/";
    public static final String CM_DOWNLOAD = "https://service.metroguide.example/restsvcs/metroguidedown";
    public static final String CM_UPDATE = "https://service.metroguide.example/restsvcs/metroguideupdate";

    private static final String CM_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Built in onCreate, so getFormattedDate must not be called before onCreate has run.
     */
    private SimpleDateFormat simpleDateFormat;

    public CMDownloadService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before reloadData, which fills it; a LinkedHashMap iterates entries in the
        // order their ids were first put, so the list file's order is kept.
        downloadDataHashMap = new LinkedHashMap<Integer, TCDownloadData>();

        simpleDateFormat = new SimpleDateFormat(CM_DATE_FORMAT);

        reloadData();
    }

    public String getFormattedDate(int timestamp) {
        // The timestamp is in seconds and is cast to long before multiplying by 1000, since an int
        // product overflows for any value above 2147483 (about 25 days); e.g. 86400 becomes
        // 86400000 ms and formats as 1970-01-02 when the default zone is UTC.
        return simpleDateFormat.format(new Date((long) timestamp * 1000));
    }

    private void reloadData() {
        // The name returned by initDefaultList is joined to CM_ROOT to make a full path;
        // updateList makes the same call, so both work on one list file.
        String filePath = CMData.CM_ROOT + TCUtil.initDefaultList(getAssets(), "metrolist_", CMData.CM_ROOT);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            if (inputStream != null) {
                // These values are reset after each item, so an item that lacks a tag gets 0 or
                // null for it, not the previous item's value.
                int id = 0, lastUpdate = 0, orderIndex = 0;
                long size = 0;
                long incrementalSize = 0;
                String name = null, description = null, incrementalPath = null, zipPath = null;
                // Every id read from the file, used after parsing to find map entries that the
                // list no longer contains.
                ArrayList<Integer> metroIds = new ArrayList<Integer>();

                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(inputStream, "UTF-8");
                for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("id".equals(xmlPullParser.getName())) {
                                // The id is recorded as soon as its tag is read, so a later item
                                // with the same id updates the same map entry instead of adding
                                // another.
                                id = Integer.parseInt(xmlPullParser.nextText());
                                metroIds.add(id);
                            }
                            else if ("name".equals(xmlPullParser.getName())) {
                                name = xmlPullParser.nextText();
                            }
                            else if ("lastupdate".equals(xmlPullParser.getName())) {
                                lastUpdate = Integer.parseInt(xmlPullParser.nextText());
                            }
                            else if ("publishNote".equals(xmlPullParser.getName())) {
                                description = xmlPullParser.nextText();
                            }
                            else if ("filesize".equals(xmlPullParser.getName())) {
                                try {
                                    size = Long.parseLong(xmlPullParser.nextText());
                                }
                                catch (NumberFormatException e) {
                                    // A malformed size logs the item name followed by the tag name
                                    // and falls back to 0 rather than abandoning the parse; the
                                    // incremental size and order index use the same fallback.
                                    System.err.println(name + "filesize");
                                    size = 0;
                                }
                            }
                            else if ("incrementalFilesize".equals(xmlPullParser.getName())) {
                                try {
                                    incrementalSize = Long.parseLong(xmlPullParser.nextText());
                                }
                                catch (NumberFormatException e) {
                                    System.err.println(name + "incrementalFilesize");
                                    incrementalSize = 0;
                                }
                            }
                            else if ("orderIndex".equals(xmlPullParser.getName())) {
                                try {
                                    orderIndex = Integer.parseInt(xmlPullParser.nextText());
                                }
                                catch (NumberFormatException e) {
                                    System.err.println(name + "orderIndex");
                                    orderIndex = 0;
                                }
                            }
                            else if ("fullDownload".equals(xmlPullParser.getName())) {
                                zipPath = xmlPullParser.nextText();
                            }
                            else if ("incrementalDownload".equals(xmlPullParser.getName())) {
                                incrementalPath = xmlPullParser.nextText();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Each closing item tag commits the values gathered since the previous
                            // one, so all of an item's tags must appear before its closing tag.
                            if ("item".equals(xmlPullParser.getName())) {
                                // An existing entry is updated in place, so the same object and
                                // any download state it holds survive a reload; a new entry gets
                                // its own folder, e.g. id 12 maps to CM_ROOT + "12/".
                                if (downloadDataHashMap.containsKey(id)) {
                                    ((CMDownloadData) downloadDataHashMap.get(id)).update(id, name, orderIndex,
                                            description, lastUpdate, size, zipPath, incrementalSize, incrementalPath);
                                }
                                else {
                                    downloadDataHashMap.put(id, new CMDownloadData(id, name, orderIndex, description, CMData.CM_ROOT + id + "/", this,
                                            lastUpdate, size, zipPath, incrementalSize, incrementalPath));
                                }
                                id = lastUpdate = orderIndex = 0;
                                size = incrementalSize = 0;
                                name = description = incrementalPath = zipPath = null;
                            }
                            break;
                    }
                }

                // Drop entries that are no longer in the list
                Iterator<Map.Entry<Integer, TCDownloadData>> it = downloadDataHashMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, TCDownloadData> entry = it.next();
                    // The entry's data is deleted from storage before the entry leaves the map;
                    // metroIds.contains is a linear search, so this costs one scan per entry.
                    if (!metroIds.contains(entry.getKey())) {
                        TCDownloadData downloadData = entry.getValue();
                        downloadData.delete();

                        // Removing through the iterator avoids the ConcurrentModificationException
                        // that removing from the map during iteration would raise.
                        it.remove();
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs whether parsing succeeded or not, so the file handle is released on every path.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateList(final TCStatusListener onStatusListener) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String filePath = TCUtil.initDefaultList(getAssets(), "metrolist_", CMData.CM_ROOT);
                // Takes the text after the first underscore, e.g. "metrolist_1400000000" gives
                // "1400000000"; a name with no underscore would throw here.
                String timestamp = filePath.split("_")[1];
                filePath = CMData.CM_ROOT + filePath;

                StringBuilder builder = new StringBuilder();
                builder.append('{');
                // Only downloaded packages are reported, as a JSON object of id to current value,
                // e.g. ids 3 and 5 with values 100 and 200 give {"3":100,"5":200}.
                for (Map.Entry<Integer, TCDownloadData> entry : downloadDataHashMap.entrySet()) {
                    CMDownloadData downloadData = (CMDownloadData) entry.getValue();

                    if (downloadData.isDownloaded()) {
                        builder.append(String.format("\"%1$d\":%2$d,", downloadData.id, downloadData.getCurrent()));
                    }
                }
                // The trailing comma is dropped only when at least one entry was written; with
                // none the result stays "{}".
                if (builder.length() > 1) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                builder.append('}');

                Map<String, Object> params1 = new HashMap<String, Object>();
                params1.put("metros", builder.toString());

                // The current timestamp is appended to the request path; when the stream is null,
                // the call goes straight to onPostExecute, which still reloads and reports.
                InputStream inputStream = TCNetUtil.httpPost2InputStream(CM_LIST + timestamp, params1, false);
                if (inputStream != null) {
                    String path = CMData.CM_ROOT + "temp_metrolist";
                    // The response is written to a temporary file and parsed from disk, so the
                    // same bytes can later become the new list file.
                    TCUtil.inputStream2File(inputStream, path);
                    try {
                        inputStream = new FileInputStream(path);
                        if (inputStream != null) {
                            XmlPullParser xmlPullParser = Xml.newPullParser();
                            try {
                                xmlPullParser.setInput(inputStream, "UTF-8");
                                parseLoop:
                                for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                                    switch (eventType) {
                                        case XmlPullParser.START_TAG:
                                            if ("status".equals(xmlPullParser.getName())) {
                                                String status = xmlPullParser.nextText();
                                                // Any status other than OK discards the response and
                                                // stops parsing, leaving the old list in place.
                                                if (!"OK".equals(status)) {
                                                    TCUtil.deleteFile(path);
                                                    break parseLoop;
                                                }
                                            }
                                            else if ("timestamp".equals(xmlPullParser.getName())) {
                                                String nextTimeStamp = xmlPullParser.nextText();
                                                // An unchanged timestamp means the local list is
                                                // current, so the response is discarded.
                                                if (timestamp.equals(nextTimeStamp)) {
                                                    TCUtil.deleteFile(path);
                                                    break parseLoop;
                                                }
                                                else {
                                                    // A different timestamp replaces the list: the old
                                                    // file is deleted and the temporary one renamed,
                                                    // e.g. a new timestamp 1400086400 yields CM_ROOT +
                                                    // "metrolist_1400086400".
                                                    TCUtil.deleteFile(filePath);
                                                    filePath = CMData.CM_ROOT + "metrolist_" + nextTimeStamp;
                                                    TCUtil.renameFile(path, filePath);
                                                    break parseLoop;
                                                }
                                            }
                                            break;
                                    }
                                }
                            }
                            catch (XmlPullParserException e) {
                                e.printStackTrace();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                            finally {
                                try {
                                    inputStream.close();
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after doInBackground, rereading whichever list file now
                // exists; the listener always gets true, whatever happened in the background.
                reloadData();
                if (onStatusListener != null) {
                    onStatusListener.onTCStatus(true, null);
                }
            }

        }.execute();
    }
}
