package co.pellavio.ontracktrackables.managers;

import co.pellavio.ontracktrackables.entities.TrackableAssistanceStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;

/**
 * Singleton that keeps today's assistance statuses and persists them with Java serialization in
 * the app files directory. The list is null until load() has run.
 */
public class TrackableAssistanceStatusManager {

    private static TrackableAssistanceStatusManager instance = new TrackableAssistanceStatusManager();

    private ArrayList<TrackableAssistanceStatus> trackableAssistanceStatuses;

    private TrackableAssistanceStatusManager() {
    }

    /**
     * Retorna la instancia del administrador de estados de asistencia de trackables.
     *
     * @return La instancia del administrador de estados de asistencia de trackables.
     */
    public static TrackableAssistanceStatusManager getInstance() {
        return instance;
    }

    /**
     * Retorna la lista de estados de asistencia de trackables.
     *
     * @return La lista de estados de asistencia de trackables.
     */
    public ArrayList<TrackableAssistanceStatus> getTrackableAssistanceStatuses() {
        // This returns the live list, not a copy. Changes made by callers are not saved and bypass
        // the lock.
        return trackableAssistanceStatuses;
    }

    /**
     * Carga la lista de estados de asistencia de trackables.
     */
    public void load() {
        File file = new File(ApplicationManager.getContext().getFilesDir(), "trackableAssistanceStatuses.data");
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    // Any failure reading or casting falls through to an empty list. The old file
                    // stays until the next save overwrites it.
                    trackableAssistanceStatuses = (ArrayList<TrackableAssistanceStatus>) is.readObject();
                    is.close();
                } finally {
                    fis.close();
                }

                boolean updateTrackableAssistanceStatus = false;
                Iterator<TrackableAssistanceStatus> trackableAssistanceStatusIterator = trackableAssistanceStatuses.iterator();
                while (trackableAssistanceStatusIterator.hasNext()) {
                    TrackableAssistanceStatus trackableAssistanceStatus = trackableAssistanceStatusIterator.next();
                    // Eliminar los estados que no son de hoy.
                    DateTime now = DateTime.now();
                    // Calendar fields are compared in the default zone, and entries from any other
                    // day are dropped.
                    if (!(now.getYear() == trackableAssistanceStatus.getDate().getYear() && now.getMonthOfYear() == trackableAssistanceStatus.getDate().getMonthOfYear() && now.getDayOfMonth() == trackableAssistanceStatus.getDate().getDayOfMonth())) {
                        trackableAssistanceStatusIterator.remove();
                        updateTrackableAssistanceStatus = true;
                    }
                }
                // The file is rewritten only when entries were pruned.
                if (updateTrackableAssistanceStatus) {
                    save();
                }
            } catch (Exception e) {
                trackableAssistanceStatuses = new ArrayList<TrackableAssistanceStatus>();
            }
        } else {
            trackableAssistanceStatuses = new ArrayList<TrackableAssistanceStatus>();
        }
    }

    /**
     * Almacena el estado de asistencia del trackable.
     *
     * @param routeScheduleId Identificador del horario de recorrido.
     * @param trackableCode Código del trackable.
     */
    public synchronized void saveTrackableAssistanceStatus(int routeScheduleId, String trackableCode) {
        // A duplicate route and code pair is ignored, keeping the original date.
        boolean exists = false;
        for (TrackableAssistanceStatus trackableAssistanceStatus : trackableAssistanceStatuses) {
            if (trackableAssistanceStatus.getRouteScheduleId() == routeScheduleId && trackableAssistanceStatus.getTrackableCode().equals(trackableCode)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            trackableAssistanceStatuses.add(new TrackableAssistanceStatus(routeScheduleId, trackableCode, DateTime.now()));
            save();
        }
    }

    /**
     * Elimina el estado de asistencia de un trackable.
     *
     * @param routeScheduleId Identificador del horario de recorrido.
     * @param trackableCode Código del trackable.
     */
    public synchronized void removeTrackableAssistanceStatus(int routeScheduleId, String trackableCode) {
        boolean modified = false;
        Iterator<TrackableAssistanceStatus> trackableAssistanceStatusIterator = trackableAssistanceStatuses.iterator();
        while (trackableAssistanceStatusIterator.hasNext()) {
            TrackableAssistanceStatus trackableAssistanceStatus = trackableAssistanceStatusIterator.next();
            // Every matching entry is removed, not only the first.
            if (trackableAssistanceStatus.getRouteScheduleId() == routeScheduleId && trackableAssistanceStatus.getTrackableCode().equals(trackableCode)) {
                trackableAssistanceStatusIterator.remove();
                modified = true;
            }
        }
        if (modified) {
            save();
        }
    }

    /**
     * Eliminar todos los estados de asistencia de trackables de un recorrido.
     *
     * @param routeScheduleId Identificador del horario de recorrido.
     */
    public synchronized void removeAllTrackableAssistanceStatusesOfRoute(int routeScheduleId) {
        boolean modified = false;
        Iterator<TrackableAssistanceStatus> trackableAssistanceStatusIterator = trackableAssistanceStatuses.iterator();
        while (trackableAssistanceStatusIterator.hasNext()) {
            TrackableAssistanceStatus trackableAssistantStatus = trackableAssistanceStatusIterator.next();
            if (trackableAssistantStatus.getRouteScheduleId() == routeScheduleId) {
                trackableAssistanceStatusIterator.remove();
                modified = true;
            }
        }
        if (modified) {
            save();
        }
    }

    /**
     * Guarda la lista de estados de asistencia de trackables.
     */
    private synchronized void save() {
        try {
            // The whole file is rewritten each time. An IOException is swallowed, so the file can
            // fall behind the list in memory.
            FileOutputStream fos = new FileOutputStream(new File(ApplicationManager.getContext().getFilesDir(), "trackableAssistanceStatuses.data"));
            try {
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(trackableAssistanceStatuses);
                os.close();
            } finally {
                fos.close();
            }
        } catch (IOException e) {

        }
    }
}
