package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCARegionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Beacon regions hold one or more beacons that belong in a zone, indexed by their beacon key.
 */
public class BeaconRegion {
  /**
   * Equality and hash depend only on _id, so two regions with the same id but different beacons
   * are equal; a null id makes both throw.
   */
  private boolean _ranged = false;
  private String _id;
  private MOCARegionState _state;
  private Map<String, Beacon> _beacons;
  private List<Beacon> _rangedBeacons;

  /**
   * Construct a beacon region with one beacon inside.
   * @param id The region identifier.
   * @param b The single beacon of this region.
   */
  public BeaconRegion(String id, Beacon b) {
    _id = id;
    _state = MOCARegionState.Unknown;
    _beacons = new HashMap<>();
    _beacons.put(b.getBeaconKey(), b);
    _rangedBeacons = new LinkedList<>();
  }

  /**
   * Construct a beacon region with some beacon given.
   * @param id The region identifier.
   * @param beacons The beacons of this region.
   */
  protected BeaconRegion(String id, List<Beacon> beacons) {
    _id = id;
    _state = MOCARegionState.Unknown;
    // Sized to twice the beacon count plus one so the map does not rehash while filling, e.g. 5
    // beacons give 11 buckets, well above 5 / 0.75.
    _beacons = new HashMap<>(beacons.size()*2+1);
    for (Beacon b : beacons) {
      // Beacons sharing a key collapse to one entry; the last one in the list wins.
      _beacons.put(b.getBeaconKey(), b);
    }
    _rangedBeacons = new LinkedList<>();
  }

  @Override
  public boolean equals(Object o) {
    boolean same = true;
    if (this != o) {
      if (o instanceof BeaconRegion == false) {
        same = false;
      }
      else {
        BeaconRegion region = (BeaconRegion) o;
        if (_id.equals(region._id) == false) {
          same = false;
        }
      }
    }
    return same;
  }

  @Override
  public int hashCode() {
    return _id.hashCode();
  }

  /**
   * Checks if this region is ranged.
   * @return true if ranged, false if not
   */
  public boolean isRanged() {
    return _ranged;
  }

  /**
   * Return signal strenght of one arbitrary beacon. It will be used to estimate if user enters or
   * exits the region. As the region is composed by distinct beacons that share the same
   * <i>uuid</i> there is little sense to check for all beacons when only one is enough to detect
   * state.
   * @return the RSSI of the first beacon, it makes sure of this beacons cannot be empty.
   */
  public double getFirstRssi() {
    // FIXME There may be no data!
    return _beacons.values().iterator().next().getRssi();
  }

  /**
   * Return accuracy value of one arbitrary beacon. It will be used to estimate whether user is
   * in proximity of a zone.
   * @return the accuracy (meters) value of the first beacon, it makes sure of this beacons cannot be empty.
   */
  public double getAccuracy() {
    // Requires at least one beacon: on an empty map iterator().next() throws
    // NoSuchElementException.
    return _beacons.values().iterator().next().getAccuracy();
  }

  /**
   * Mark this region as started for ranged data.
   */
  public void didStartRanging() {
    _ranged = true;
  }

  /**
   * Mark this region as stopped for ranged data
   */
  public void didStopRanging() {
    _ranged = false;
    // Only beacons seen in the last ranging pass are reset, then the list is emptied.
    for (Beacon beacon : _rangedBeacons) {
      beacon.updateState(null);
    }
    _rangedBeacons.clear();
  }

  /**
   * Mark this region that exited. It has effect only on state change.
   * @return true if the state changed, false otherwise
   */
  public boolean didExitRegion() {
    boolean changed = setState(MOCARegionState.Outside);
    if (changed) {
      // Resets every beacon in the region, not only the ranged ones, and only when the state
      // actually changed.
      for (Beacon beacon : _beacons.values()) {
        beacon.updateState(null);
      }
    }
    return changed;
  }

  /**
   * Mark this region that entered. It has effect only on state change.
   * @return true if the state changed, false otherwise
   */
  public boolean didEnterRegion() {
    return setState(MOCARegionState.Inside);
  }

  /**
   * Enter / exit state switch.
   * @param state user state to set to this region
   * @return true if the state changed, false otherwise
   */
  public boolean setState(MOCARegionState state) {
    if (_state != state) {
      MOCARegionState prev = _state;
      _state = state;
      // Called after _state is already set, so an override sees the new state through the fields.
      transitionFrom(prev, state);
      return true;
    }
    return false;
  }

  void transitionFrom(MOCARegionState fromState, MOCARegionState toState) {
  }

  /**
   * Updates the state of the beacons in this region.
   * @param beaconStates the fresh state of the beacons
   * @return true if beacons were ranged before or are ranged now, false otherwise
   */
  public boolean didRangeBeacons(BeaconState[] beaconStates) {
    boolean changed = false;
    int nPrev = _rangedBeacons.size();
    List<Beacon> arr = new ArrayList<>(beaconStates.length);

    // Only beacons ranged in the previous pass are bracketed by beginUpdate/endUpdate; a beacon
    // first seen in this pass gets updateState alone.
    for (Beacon b : _rangedBeacons) {
      b.beginUpdate();
    }

    for (BeaconState bs : beaconStates) {
      Beacon b = _beacons.get(bs.getKey());
      // States whose key is not a beacon of this region are ignored.
      if (b != null) {
        b.updateState(bs);
        arr.add(b);
      }
    }

    for (Beacon b : _rangedBeacons) {
      b.endUpdate();
    }

    _rangedBeacons = arr;

    // False only when both the previous and the current pass found none, e.g. 0 before and 0 now;
    // 2 before and 0 now still returns true.
    if (nPrev != 0 || !arr.isEmpty()) {
      changed = true;
    }
    return changed;
  }
}
