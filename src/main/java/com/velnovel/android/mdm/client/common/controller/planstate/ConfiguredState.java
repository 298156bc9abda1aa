/*
 * Marks the plan as configured, reports stats, then hands control to the owner state. Both enter
 * and cancel replace it with a new SharedPlanOwnerState, so neither works until attach has given
 * it a machine, which the machine's setState does.
 */
package com.velnovel.android.mdm.client.common.controller.planstate;

import com.velnovel.android.mdm.client.common.controller.PlanStateController;

public final class ConfiguredState implements PlanState {

	private PlanStateMachine machine;
	
	public ConfiguredState() {}
	
	@Override
	public final int getStateId() {
		return 2;
	}

	@Override
	public final void attach(PlanStateMachine machine) {
		// Keeps the first machine; any later attach call is ignored.
		if (this.machine != null) return;
		
		this.machine = machine;		
	}

	@Override
	public final boolean advance(PlanStateController controller) {
		// Only roles 1 and 2 store the configured flag, while the stats report goes out for every
		// role and advance returns false regardless.
		switch (controller.getSharedPlanRole()) {
			case 1: 
			case 2:
				// mark as configured
				controller.getPlanConfig().setIsConfigured(true);
				controller.savePlanConfig();				
				break;
		}
		// send stats report
		controller.sendStatsReport();
		return false;
	}

	@Override
	public final boolean rollback(PlanStateMachine machine, PlanStateController controller) {		
		return false;
	}

	@Override
	public final void cancel() {
		machine.setState(new SharedPlanOwnerState());
	}

	@Override
	public final boolean isValid(PlanStateController controller) {
		return true;
	}

	@Override
	public final void enter(PlanStateController controller) {
		machine.setState(new SharedPlanOwnerState());
	}
}
