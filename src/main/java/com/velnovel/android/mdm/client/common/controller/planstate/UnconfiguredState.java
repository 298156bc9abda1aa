/*
 * First step of plan setup, driven by the shared plan role: role 1 creates a new group, role 2
 * looks one up by PIN, and any other role does nothing. enter sends role 2 to GroupSetupState and
 * role 1 to ConfiguredState, and leaves any other role here.
 */
package com.velnovel.android.mdm.client.common.controller.planstate;

import com.velnovel.android.mdm.client.common.controller.PlanStateController;

public final class UnconfiguredState implements PlanState {
	
	private PlanStateMachine machine;

	public UnconfiguredState() {}
	
	@Override
	public final int getStateId() {
		return 0;
	}

	@Override
	public final void attach(PlanStateMachine machine) {
		if (this.machine != null) return;
		
		this.machine = machine;
	}

	@Override
	public final boolean advance(PlanStateController controller) {
		switch (controller.getSharedPlanRole()) {
			case 1:
				// create group
				if (!controller.updateDeviceDisplayName() || !controller.savePlanConfig()) break;
				controller.createSharedGroup();
				return true;
			case 2:
				// fetch group info
				controller.fetchGroupWithPin();
				return true;
			default:
				break;
		}
		return false;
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
		switch (controller.getSharedPlanRole()) {
			case 1: 
				// Role 1 needs a usage limit above zero or exactly -1, a non-empty group name and
				// a start date; a limit of 0 is rejected.
				return (controller.getPlanConfig().getUsageLimit() > 0L || controller.getPlanConfig().getUsageLimit() == -1L) 
						&& controller.getGroupName() != null && !(controller.getGroupName().isEmpty()) && controller.getStartDate() != null; 
			case 2:
				// A five-character PIN fails and six or more passes; its contents are not checked.
				return controller.getGroupPin() != null && controller.getGroupPin().length() >= 6;
		}
		return false;
	}

	@Override
	public final void enter(PlanStateController controller) {
		switch (controller.getSharedPlanRole()) {
			case 2:
				machine.setState(new GroupSetupState());
				break;
			case 1:
				machine.setState(new ConfiguredState());	
				break;
		}
	}
}
