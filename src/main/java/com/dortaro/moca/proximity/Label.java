package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCARegionState;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Label implements MOCALabel {
  private String id;
  private String name;
  private String color;
  private Long createdAt;
  private Long updatedAt;
  private ProximityEventListener listener;
  private MOCARegion currentRegion;
  private Date currentStateTime;

  private MOCARegionState currentState = MOCARegionState.Unknown;
  private MOCARegionState previousState = MOCARegionState.Unknown;

  public Long getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(Long updatedAt) {
    this.updatedAt = updatedAt;
  }

  @Override
  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public Long getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Long createdAt) {
    this.createdAt = createdAt;
  }

  public static Label fromJson(JSONObject json) throws JSONException {
    Label label = new Label();
    label.setId(json.getString("labelId"));
    label.setCreatedAt(json.getLong("createdAt"));
    label.setUpdatedAt(json.getLong("updatedAt"));

    // Name and labelId are required and throw JSONException if missing; a missing color gives an
    // empty string, not null.
    JSONObject cfgObj = json.getJSONObject("config");

    label.setName(cfgObj.getString("name"));
    label.setColor(cfgObj.optString("color"));

    return label;
  }


  @Override
  public boolean equals(Object o) {
    boolean same = true;
    if (this != o) {
      if (o != null && getClass() == o.getClass()) {
        Label label = (Label) o;

        // Labels are equal by id alone, and two labels with null ids are equal.
        if (id != null ? !id.equals(label.id) : label.id != null) same = false;
      }
      else {
        same = false;
      }
    }
    return same;
  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }

  /**
   * Get the unique label id.
   * @return the id of the label
   */
  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  protected void didEnterLabel(MOCARegion r) {
    updateState(r, MOCARegionState.Inside);
  }

  protected void didExitLabel(MOCARegion r) {
    updateState(r, MOCARegionState.Outside);
  }

  public MOCARegionState getCurrentState() {
    return currentState;
  }

  public MOCARegionState getPreviousState() {
    return previousState;
  }

  public ProximityEventListener getListener() {
    return listener;
  }

  public void setListener(ProximityEventListener listener) {
    this.listener = listener;
  }

  /**
   * Get the current region of the label
   * @return region in which currently the user is
   */
  public MOCARegion getCurrentRegion() {
    return currentRegion;
  }

  private void updateState(MOCARegion region, MOCARegionState newState) {
    MOCARegionState prev = currentState;

    // The region is recorded even when the state stays the same.
    currentRegion = region;

    if (newState != currentState) {
      // previousState takes the old current state only on a change, so a second region of the
      // label reporting the same state (a beacon after its zone) keeps the transition for the
      // exit trigger.
      previousState = currentState;
      currentStateTime = new Date();
      currentState = newState;

      // Enter fires whenever the state becomes Inside, exit when it leaves Inside; the listener
      // is optional.
      if (listener != null) {
        if (newState == MOCARegionState.Inside) {
          listener.didEnterLabel(this, region);
        }
        else if (prev == MOCARegionState.Inside &&
            newState != MOCARegionState.Inside) {
          listener.didExitLabel(this, region);
        }
      }

    }
  }

  public void setPreviousState(MOCARegionState previousState) {
    this.previousState = previousState;
  }
}
