/*
 * Terminal state with id 4 that keeps no machine, so it can never switch to another state, and
 * most of its methods do nothing.
 */
package com.velnovel.android.mdm.client.common.controller.planstate;

import com.velnovel.android.mdm.client.common.controller.PlanStateController;

public final class FinalState implements PlanState {

	public FinalState() {}
	
	@Override
	public final int getStateId() {
		return 4;
	}

	@Override
	public final void attach(PlanStateMachine machine) {
	}

	@Override
	public final boolean advance(PlanStateController controller) {
		// Reports success without doing any work, while isValid always answers false.
		return true;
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
		return false;
	}

	@Override
	public final void enter(PlanStateController controller) {
	}
}
