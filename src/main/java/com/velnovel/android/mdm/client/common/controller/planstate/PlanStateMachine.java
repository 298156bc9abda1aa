/*
 * Holds the current plan setup state and forwards each call to it, together with the shared
 * controller. It starts in UnconfiguredState, states in this package move it on through setState,
 * and refresh rebuilds the state from the controller's role and plan config.
 */
package com.velnovel.android.mdm.client.common.controller.planstate;

import com.velnovel.android.mdm.client.common.controller.PlanStateController;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;

public final class PlanStateMachine {

	private PlanStateController controller;	
	private PlanState state;
	
	public PlanStateMachine(PlanStateController controller) {
		this.controller = controller;
		setState(new UnconfiguredState());
	}
	
	protected final void setState(PlanState state) {
		this.state = state;
		// Attaching right away gives the new state the machine it needs for its own later
		// switches.
		this.state.attach(this);
	}
	
	public final boolean advance() {
		return state.advance(controller);
	}
	
	public final boolean retreat() {
		return state.rollback(this, controller);
	}
	
	public final boolean isActive() {
		// Ids 3 and 2 belong to SharedPlanOwnerState and ConfiguredState.
		return state.getStateId() == 3 || state.getStateId() == 2;
	}
	
	public final boolean isValid() {
		return state.isValid(controller);
	}
	
	public final PlanState getState() {
		return state;
	}
	
	public final int getStateId() {
		return state.getStateId();
	}
	
	public final void enter() {
		state.enter(controller);
	}
	
	public final void cancel() {
		state.cancel();
	}
	
	public final void refresh() {
		// Checks run in order and the first match wins; if none matches, the current state is
		// kept. A config already flagged as configured falls back to UnconfiguredState before the
		// finalized check is reached.
		if (controller.getSharedPlanRole() == 0) {
			setState(new UnconfiguredState());
		} else if (controller.isSharedPlanActive()) {
			setState(new SharedPlanOwnerState());					
		}
		else if (controller.getPlanConfig().getIsConfigured() || controller.getPlanConfig().getGroup() == null || controller.getPlanConfig().getGroup().getServerGroupId() == null) {
			setState(new UnconfiguredState());				
		}
		else if (controller.isFinalizedState()) {
			setState(new ConfiguredState());
		} 
		else if (((SharedPlanPlanConfig)controller.getPlanConfig()).getSharedPlanGroup().getServerGroupId() != null) {
			setState(new GroupSetupState());
		}
	}	
}
