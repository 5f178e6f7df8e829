package almero.connector;

import java.util.Map;
import java.util.Optional;

import almero.connector.exception.InvalidConfigurationException;

/** Stand-in for the scanner SDK: the raw keys and values of a connection. */
public record ConnectionConfiguration(Map<String, String> values) {

    public Optional<String> getStringOptional(String key) {
        return Optional.ofNullable(values.get(key));
    }

    public Optional<Long> getLongOptional(String key) throws InvalidConfigurationException {
        try {
            return getStringOptional(key).map(String::trim).map(Long::valueOf);
        } catch (NumberFormatException e) {
            throw new InvalidConfigurationException("Property " + key + " is not a number: " + values.get(key));
        }
    }
}
