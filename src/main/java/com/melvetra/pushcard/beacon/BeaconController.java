/*
 * Contract between the beacon scanning service and the logic that turns matched beacons into a
 * company discount. It covers scan gating, beacon filtering, company tracking and reset after the
 * user leaves.
 */
package com.melvetra.pushcard.beacon;

import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.ComputeResult;
import com.melvetra.pushcard.entities.Result;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;

public interface BeaconController {
    void reset();

    void onPushcardReceived(CompanyDetail companyDetail);

    void onDiscountUpdate(String companyId, String posName);

    void filterBeacons(Collection<Beacon> beacons, ComputeResultListener listener, int minCount);

    void setScanEnabled(boolean enabled);

    boolean isKnownBeacon(String companyId);

    void refreshBeacons();

    void onBeaconSeen(String companyId);

    boolean canRequestDiscount();

    /**
     * Receives the server's compute result for beacons that passed filterBeacons.
     */
    public interface ComputeResultListener {
        void onComputeResult(Result<ComputeResult> result);
    }
}
