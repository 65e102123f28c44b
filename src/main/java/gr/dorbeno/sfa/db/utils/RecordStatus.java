package gr.dorbeno.sfa.db.utils;

/**
 * Record states stored in the RecordStatus column as the integers below; those numbers are
 * persisted, so changing them breaks existing rows.
 */
public enum RecordStatus {

    NEW (-1),
    MODIFIED (1),
    OFFLINE_FINAL (2),
    PENDING (3),
    SUBMITTED (6),
    FINAL (7),
    ;

    public static final String STATUS_COLUMN = "RecordStatus";

    private final int _value;

    RecordStatus(int value) {
        _value = value;
    }

    /**
     * Gets the database ID of the RecordStatus.
     * @return the database ID of the RecordStatus
     */
    public int getValue() {
        return _value;
    }

    /**
     * Returns null for any stored number that matches no status, so callers must check.
     */
    public static RecordStatus fromValue(int value) {
        for (RecordStatus status : values()) {
            if (value == status._value) {
                return status;
            }
        }
        return null;
    }
}
