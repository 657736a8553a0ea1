/*
 * Copies an AltBeacon Beacon's three identifiers as strings, plus its estimated distance. equals
 * and hashCode include the distance, compared with Double.compare and hashed from its bit pattern.
 * Two readings of the same beacon at different distances are therefore unequal and usually hash
 * differently.
 */
package com.melvetra.pushcard.entities;

import org.altbeacon.beacon.Beacon;

public class BeaconInfo {

    public String uuid;
    public String major;
    public String minor;
    public double distance;

    public BeaconInfo(Beacon beacon) {
        this.uuid = beacon.getId1().toString();
        this.major = beacon.getId2().toString();
        this.minor = beacon.getId3().toString();
        this.distance = beacon.getDistance();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconInfo that = (BeaconInfo) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the doubleToLongBits hash below.
        if (Double.compare(that.distance, distance) != 0) return false;
        if (!uuid.equals(that.uuid)) return false;
        if (!major.equals(that.major)) return false;
        return minor.equals(that.minor);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = uuid.hashCode();
        result = 31 * result + major.hashCode();
        result = 31 * result + minor.hashCode();
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "uuid: " + uuid + ", major: " + major + ", minor: " + minor + ", distance: " + distance;
    }
}
