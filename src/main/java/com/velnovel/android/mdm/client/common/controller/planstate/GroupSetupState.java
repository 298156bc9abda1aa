/*
 * Handles a device joining an existing group. advance renames the device and asks to join,
 * rollback clears the shared config and drops back to UnconfiguredState, and enter moves on to
 * ConfiguredState.
 */
package com.velnovel.android.mdm.client.common.controller.planstate;

import com.velnovel.android.mdm.client.common.controller.PlanStateController;

public final class GroupSetupState implements PlanState {

	private PlanStateMachine machine;
	
	public GroupSetupState() {}
	
	@Override
	public final int getStateId() {
		return 1;
	}

	@Override
	public final void attach(PlanStateMachine machine) {
		if (this.machine != null) return;
		
		this.machine = machine;		
	}

	@Override
	public final boolean advance(PlanStateController controller) {
		controller.updateDeviceDisplayName();
		// Advancing does not set a state directly: the join's answer moves the machine on.
		controller.joinAndRegister();
		// True only means the join was requested, not that it succeeded.
		return true;
	}

	@Override
	public final boolean rollback(PlanStateMachine machine, PlanStateController controller) {		
		// The config is cleared before the switch, and the switch goes through the machine passed
		// in rather than the attached one.
		controller.clearSharedPlanConfig();
		machine.setState(new UnconfiguredState());
		return true;
	}

	@Override
	public final void cancel() {
		
	}

	@Override
	public final boolean isValid(PlanStateController controller) {
		// Valid only with a group name that is neither null nor empty.
		return controller.getGroupName() != null && !controller.getGroupName().isEmpty();
	}

	@Override
	public final void enter(PlanStateController controller) {
		machine.setState(new ConfiguredState());
	}
}
