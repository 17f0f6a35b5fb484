/*
 * In-memory store of download items for DownloadService. A map from id to item holds every known
 * item, and a separate ordered list of ids is the wait line that next takes from the front.
 * Construction loads saved items from the database, so the database must be initialised before
 * this class is first used. Each item gets a notification id from a counter that only goes up,
 * both on load and on every successful push.
 */
package com.dormenix.agentapp.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class DownloadableQueue {
    private HashMap<String, Downloadable> mapOfDownloadables = new HashMap<>(10);
    private List<String> listOfWaits = new ArrayList<>(10);
    private int lastNotificationId;

    DownloadableQueue() {
        List<Downloadable> downloadables = DownLoadDataBase.getInstance().getDownloadables();
        for (Downloadable downloadable : downloadables) {
            // Items restored on load are numbered 1, 2, 3 in database order.
            downloadable.setNotificationId(++lastNotificationId);
            // 下载中(1)或等待中(0)的任务恢复为已暂停(2)
            if (downloadable.getStatus() == 1 || downloadable.getStatus() == 0) {
                downloadable.setStatus(2);
            }
            mapOfDownloadables.put(downloadable.getId(), downloadable);
        }
    }

    boolean push(Downloadable downloadable) {
        String id = downloadable.getId();
        // Rejects empty ids and ids already waiting. For an id already in the map, the stored
        // object stays, while the new number and status go onto the passed object.
        if (id.isEmpty() || listOfWaits.contains(id)) {
            return false;
        }
        downloadable.setNotificationId(++lastNotificationId);
        // 0: 等待中
        downloadable.setStatus(0);
        listOfWaits.add(id);
        if (!mapOfDownloadables.containsKey(id)) {
            mapOfDownloadables.put(id, downloadable);
        }
        return true;
    }

    /**
     * FIFO: with waits [a, b] it returns a's item and leaves [b]; it returns null when nothing
     * waits.
     */
    Downloadable next() {
        if (listOfWaits.size() > 0) {
            String id = listOfWaits.get(0);
            listOfWaits.remove(0);
            return mapOfDownloadables.get(id);
        }
        return null;
    }

    void pause(String id) {
        // The String argument selects remove(Object), so an id that is not waiting leaves the list
        // unchanged.
        listOfWaits.remove(id);
        Downloadable downloadable = mapOfDownloadables.get(id);
        if (downloadable != null) {
            // 2: 已暂停
            downloadable.setStatus(2);
        }
    }

    void resume(String id) {
        Downloadable downloadable = mapOfDownloadables.get(id);
        if (downloadable == null) {
            return;
        }
        // The contains check keeps each id at most once in the wait list.
        if (!listOfWaits.contains(id)) {
            listOfWaits.add(id);
        }
        // 非下载中(1)的任务置为等待中(0)
        if (downloadable.getStatus() != 1) {
            downloadable.setStatus(0);
        }
    }

    void remove(String id) {
        listOfWaits.remove(id);
        mapOfDownloadables.remove(id);
    }

    Downloadable getDownloadable(String id) {
        return mapOfDownloadables.get(id);
    }

    List<Downloadable> getListOfDownloadables() {
        // A fresh list on each call, in HashMap order rather than queue order; its items are the
        // live shared objects.
        return new ArrayList<>(mapOfDownloadables.values());
    }
}
