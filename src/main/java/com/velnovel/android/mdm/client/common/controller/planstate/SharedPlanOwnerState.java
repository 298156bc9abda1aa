/*
 * Step for a group owner after configuration. advance saves the config and pushes the shared group
 * while the device still owns a configured, unchanged plan, and otherwise moves to FinalState;
 * enter resets the plan and goes straight to FinalState.
 */
package com.velnovel.android.mdm.client.common.controller.planstate;

import com.velnovel.android.mdm.client.common.controller.PlanStateController;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;

public final class SharedPlanOwnerState implements PlanState {

	private PlanStateMachine machine;

	public SharedPlanOwnerState() {}

	@Override
	public final int getStateId() {
		return 3;
	}

	@Override
	public final void attach(PlanStateMachine psm) {
		if (this.machine != null) return;
		
		this.machine = psm;		
	}

	@Override
	public final boolean advance(PlanStateController controller) {
		// The cast assumes a SharedPlanPlanConfig; all three checks must hold, or the machine ends
		// in FinalState.
		if (controller.isConfigured() && ((SharedPlanPlanConfig)controller.getPlanConfig()).getSharedPlanGroup().getAmGroupOwner() && controller.isPlanUnchanged()) {
			// save plan config
			controller.savePlanConfig();
			controller.updateSharedGroup();
		} else {
			machine.setState(new FinalState());
		}
		return true;
	}
	
	@Override
	public final void enter(PlanStateController controller) {
		controller.resetPlan();
		machine.setState(new FinalState());
	}

	@Override
	public final boolean rollback(PlanStateMachine machine, PlanStateController controller) {		
		return false;
	}

	@Override
	public final void cancel() {
	}

	@Override
	public final boolean isValid(PlanStateController controller) {
		return true;
	}
}
