/*
 * Identifiers of the Applanix POS output groups this code decodes ($GRP frames).
 */
package nl.zendefen.core.gps.applanix.enums;

public enum GroupID {
  VehicleNavigationSolution(1),
  VehicleNavigationPerformance(2),
  PrimaryGNSSStatus(3);

  public final int value;

  GroupID(int value) {
    this.value = value;
  }
}
