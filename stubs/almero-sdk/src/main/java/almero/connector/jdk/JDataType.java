package almero.connector.jdk;

/** Stand-in for the scanner SDK: the data type of a field. */
public enum JDataType {
    Binary,
    Boolean,
    Date,
    Number,
    String,
    Struct,
    Timestamp,
    Unknown
}
