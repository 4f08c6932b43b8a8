/*
 * Holds one lock event as six fields with plain getters and setters, and moves them through a
 * Parcel. writeToParcel writes id, detail, device, name, time and type, and the Parcel constructor
 * reads them back in that same order, so the two must change together. CREATOR hands the platform
 * that constructor.
 */
package tw.com.velvetor.ezlock.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Timestamp;

/**
 * One lock event of the record table. Parcelable, so it travels in the GATT_NEW_RECORD broadcast;
 * writeToParcel and the Parcel constructor keep the same field order. The id is null until the
 * table assigns one, so it travels as a value rather than an int.
 */
public class Record implements Parcelable {

    /**
     * The platform finds this field by its exact name CREATOR when it rebuilds a Record from a
     * Parcel, so it must stay public, static and named this way.
     */
    public static final Creator<Record> CREATOR = new Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel in) {
            return new Record(in);
        }

        @Override
        public Record[] newArray(int size) {
            // The slots start as null and are filled by the platform.
            return new Record[size];
        }
    };

    private Integer eventID;
    private String eventDetail;
    private String eventDevice;
    private String eventName;
    private Timestamp eventTime;
    private String eventType;

    public Record() {
    }

    protected Record(Parcel in) {
        // readValue gives back null when writeValue wrote a null id, so a record not yet in the
        // table keeps its null id.
        eventID = (Integer) in.readValue(Integer.class.getClassLoader());
        eventDetail = in.readString();
        eventDevice = in.readString();
        eventName = in.readString();
        // The time travels as epoch milliseconds, so any nanoseconds below a millisecond are lost
        // on the way.
        eventTime = new Timestamp(in.readLong());
        eventType = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(eventID);
        dest.writeString(eventDetail);
        dest.writeString(eventDevice);
        dest.writeString(eventName);
        // eventTime must be non-null.
        dest.writeLong(eventTime.getTime());
        dest.writeString(eventType);
    }

    public Integer getEventID() {
        return eventID;
    }

    public void setEventID(Integer eventID) {
        this.eventID = eventID;
    }

    public String getEventDetail() {
        return eventDetail;
    }

    public void setEventDetail(String eventDetail) {
        this.eventDetail = eventDetail;
    }

    public String getEventDevice() {
        return eventDevice;
    }

    public void setEventDevice(String eventDevice) {
        this.eventDevice = eventDevice;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Timestamp getEventTime() {
        return eventTime;
    }

    public void setEventTime(Timestamp eventTime) {
        this.eventTime = eventTime;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
}
