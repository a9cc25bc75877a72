/*
 * Builds a Firebase Realtime Database reference under which one device's logs are stored, keyed by
 * a formatted date and the device's identity. The path is computed once in the constructor, so its
 * date part is the creation date of this instance, not the date of any later write.
 */
package app.logging;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ktx.DatabaseKt;
import com.google.firebase.ktx.Firebase;
import com.obdadex.nsystest.robo_compatible.remote_logging.data.model.DeviceInfo;

import java.text.DateFormat;
import java.util.Date;

public final class LogDataSource {
    private final DeviceInfo deviceInfo;
    private final DateFormat dateFormat;

    private final String path;
    private final DatabaseReference reference;

    public LogDataSource(DeviceInfo deviceInfo, DateFormat databaseDateFormat) {
        this.deviceInfo = deviceInfo;
        this.dateFormat = databaseDateFormat;
        // buildPath reads deviceInfo and dateFormat, so both fields must be assigned before this
        // call.
        this.path = buildPath();

        reference = DatabaseKt.getDatabase(Firebase.INSTANCE)
                .getReference(path);
    }

    private String buildPath() {
        Date today = new Date();
        String datePart = dateFormat.format(today);

        String deviceKey = deviceInfo.getManufacturer() + "-" +
                deviceInfo.getModel() + "-" +
                deviceInfo.getDeviceId();

        return "logs/" + datePart + "/" + deviceKey;
    }


}
