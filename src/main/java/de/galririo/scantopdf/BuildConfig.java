package de.galririo.scantopdf;

/**
 * Enthält Build-Konstanten (Paket, Version, Buildtyp).
 */
public final class BuildConfig {
  /** Wahr, wenn die App im Debug-Modus gebaut wurde. */
  public static final boolean DEBUG = false;
  /** Anwendungs-ID (entspricht dem Paketnamen). */
  public static final java.lang.String APPLICATION_ID = "de.galririo.scantopdf";
  /** Name des Buildtyps. */
  public static final java.lang.String BUILD_TYPE = "release";
  /** Versionsnummer als ganzzahliger Code. */
  public static final int VERSION_CODE = 9;
  /** Sichtbare Versionsbezeichnung. */
  public static final java.lang.String VERSION_NAME = "0.8.0";
}
