/*
 * Three possible outcomes of parsing, kept package-private behind ParsedRef's query methods.
 */
package almero.connector.commons.itemidentifier;

enum ParseStatus {
    SUPPORTED,
    IGNORED,
    INVALID
}
