/*
 * An action that fires for a situation through a handler, with an id and an assigned experience.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCAAction;
import com.dortaro.moca.proximity.campaign.Experience;

public interface Action extends MOCAAction {

  public boolean fire(Situation situation, ActionHandler handler);

  String getActionId();

  void assignExperience(Experience experience);

  Experience getExperience();
}
