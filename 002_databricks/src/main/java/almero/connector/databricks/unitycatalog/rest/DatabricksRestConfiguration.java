package almero.connector.databricks.unitycatalog.rest;

import static almero.connector.jdk.ConnectorBuilders.stringConfig;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

/** Configuration properties of the Unity Catalog REST connector. */
public class DatabricksRestConfiguration {

  /** Whether the lineage of the jobs that write the tables is extracted ({@code true} or {@code false}). */
  public static final StringSourceConnectionConfigurationProperty LINEAGE =
      stringConfig(
          UUID.fromString("4b9e2c71-8d3f-4a56-b1e0-9f7c3d2a6e84"),
          ConfigPropertyKey.of("lineage.enabled"),
          "Lineage enabled");
}
